/*
 * Runs the whole game on one thread: run loads the saved records and the shared images, then loops
 * update, repaint and a sleep of about 33 ms per frame. Key and pointer callbacks only queue
 * events, and update drains that queue first, so the play field and the menu see input only on the
 * game thread. Almost all state lives in static fields that both screens read and write. Two
 * RecordStore records, "settings" and "progress", persist part of that state, and the save and
 * load methods must write and read their fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The one canvas of the game and the state both screens share. run calls update of the current
 * screen (currentScreen 1 is the play field, any other value the menu) and repaints; paint draws
 * that screen, then the loading display and the message box over it. Keys and taps go to the
 * current screen, or close the message box first.
 */
public final class Game extends Canvas implements Runnable {
    static Game canvas = null;
    static SimpleMidlet midlet = null;
    MenuScreen menu = null;
    GameField gameField = null;

    static byte worldIdx = 0;
    static byte levelIdx = 0;
    static byte bonusLevelIdx = 0;
    static byte bonusStage = 0;
    /**
     * Index into languageCodes; -1 until the player or the locale has chosen one.
     */
    static byte language = -1;
    // 0 off, 1 the menu track plays
    static byte musicState = 0;
    static byte chestTotal = 0;
    static byte currentScreen = 0;
    static byte previousScreen = 0;
    static byte gamesPlayed = 0;
    static byte shopPhase = 0;
    static short starCount = 0;
    static short stars = 0;
    static short arrowWidth = 0;
    static short arrowHeight = 0;
    static short buttonPartWidth = 0;
    static short buttonPartHeight = 0;
    static short headerHeight = 0;
    static short headerFrameWidth = 0;
    static int roundScore = 0;
    static int crystalScore = 0;
    static int bestScore = 0;
    static int bestMoveScore = 0;
    static int totalCrystals = 0;
    static int totalMatches = 0;
    static int superModeCount = 0;
    static int totemCharges = 0;
    static int bonusesUsed = 0;
    static int medalsWon = 0;
    static int timeLeft = 0;
    static int bonusProgress = 0;
    static int lastBonusProgress = 0;
    /**
     * Achievement list scroll speed per ms, 16.16 fixed point.
     */
    static int scrollSpeed = 9830;
    static int fontCount = 2;
    static int leftSoftKey = -6;
    static int rightSoftKey = -7;
    static long totalScore = 0L;
    static boolean hardMode = false;
    static boolean soundOn = true;
    static boolean gameCompleted = false;
    static boolean pendingTransition = false;
    static boolean levelStarted = false;
    static boolean bonusRunPending = false;
    static boolean levelChestsOpened = false;
    static boolean medalEveryRound = false;
    static boolean musicChanged = false;
    static boolean messageVisible = false;
    static boolean restartRequested = false;
    static boolean skipPrompts = false;
    static boolean loadingFinished = false;
    static boolean cheatsEnabled = false;
    static boolean debugMode = false;
    static boolean[] achievements = null;
    static boolean[] chestOpened = null;
    // one flag per tip, index = text id - 41
    static boolean[] hintsShown = new boolean[16];
    static byte[] chestStates = null;
    // shop levels and their limits; -1 is not available
    static byte[] ownedTotems = {-1, -1, -1, -1, -1};
    static byte[] ownedBonuses = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static byte[] totemCounts = {-1, -1, -1, -1, -1};
    static byte[] bonusCounts = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static byte[] savedCells = new byte[81];
    // top-left corner of each world's door on the main menu
    static short[][] doorPositions = {{20, 150}, {70, 110}, {130, 110}, {180, 150}, {100, 190}};
    static String[] languageCodes = {"en", "ru", "es", "pt", "hi", "zh", "vi", "ar"};
    static byte[] musicOptions = {0, 1};
    // sheet and character map of each font, in the font folder
    static String[] fontSpecs = {"font_0.png", "font_0.bin", "font_1.png", "font_1.bin"};
    static byte[] fontLetterSpacing = {1, 1};
    static byte[] fontSpaceWidth = {4, 5};
    static String[] textBundle = null;
    static String messageText = null;
    static Image[] backdropTiles = new Image[4];
    static Image buttonImage = null;
    static Image arrowsImage = null;
    static Image headerImage = null;

    private static Random randomizer = new Random();
    private static int loadingTotal = 0;
    private static int loadingDone = 0;
    private static boolean loadingShown = false;
    private static int messageTimer = 0;
    private static Player trackPlayer = null;
    private boolean running = false;
    private Vector input = new Vector();

    Game() {
        setFullScreenMode(true);
        canvas = this;
    }

    // 0 to n - 1
    static int random(int n) {
        // The unsigned shift clears the sign bit, so the remainder is never negative; with
        // nextInt() = -7 the shifted value is a large positive int, and % n lands in 0..n-1. n
        // must be positive, and zero throws ArithmeticException.
        return (randomizer.nextInt() >>> 1) % n;
    }

    /**
     * Shows the loading display of steps steps until the current update returns.
     */
    static void showLoading(byte steps) {
        // loadingShown is cleared at the end of every Game.update, so the bar lasts only while the
        // update that called this is still running.
        loadingTotal = steps;
        loadingDone = 0;
        loadingShown = true;
        repaintNow();
    }

    static void loadingStep() {
        // Outside a showLoading call this does nothing, and counting stops at loadingTotal so the
        // bar never grows past its frame.
        if (loadingShown && loadingDone < loadingTotal) {
            loadingDone++;
            repaintNow();
        }
    }

    private static void repaintNow() {
        if (canvas != null) {
            // serviceRepaints blocks until paint has run, so the bar advances during a long
            // update. While loadingShown is set, paint draws only the bar and touches no screen
            // state.
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * The phone's own screens that the game asks for (intro, prompts) have no content of their own
     * here; the caller goes on at its next update.
     */
    static void openScreen(byte screen, byte arg) {
    }

    /**
     * Shows text textId in a box over the screen until a key, a tap or time ms end it.
     */
    static void showMessage(short textId, int time, byte type) {
        // TextLoader.load throws IllegalArgumentException for a null bundle or an unknown id; the
        // catch then leaves the previous message text and visibility as they were.
        try {
            messageText = TextLoader.load(textId, textBundle);
            messageTimer = time;
            messageVisible = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void closeMessage() {
        messageVisible = false;
        messageText = null;
    }

    static void playSound(int id) {
        if (soundOn) {
            // SoundPlayer.player returns null for an id outside the prepared list or for a sound
            // whose player failed, and start skips null, so such sounds stay silent.
            start(SoundPlayer.player(id), 1);
        }
    }

    // loops the track while music is on
    static void playTrack(int id) {
        // Tracks play only while musicState is 1; the previous track is stopped first so two never
        // loop together.
        if (musicState == 1) {
            stopAudio();
            trackPlayer = SoundPlayer.player(id);
            start(trackPlayer, -1);
        }
    }

    private static void start(Player player, int loops) {
        try {
            if (player != null) {
                // Stopping and resetting the media time restarts a player that may still be
                // playing, so every call begins at SoundPlayer.startTime. Any MMAPI exception is
                // swallowed so a sound failure cannot end the game loop.
                player.stop();
                player.setLoopCount(loops);
                player.setMediaTime(SoundPlayer.startTime);
                player.start();
            }
        } catch (Exception e) {
        }
    }

    static void stopAudio() {
        try {
            if (trackPlayer != null) {
                trackPlayer.stop();
            }
        } catch (Exception e) {
        }
        // Cleared even when stop threw, so the next playTrack starts from a clean state.
        trackPlayer = null;
    }

    static void vibrate() {
        if (midlet != null) {
            // Skipped until startApp has set midlet; the vibration lasts 200 ms.
            Display.getDisplay(midlet).vibrate(200);
        }
    }

    /**
     * The settings record: language, music state, sound and hard mode.
     */
    static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // This is a four-value record (byte, byte, boolean, boolean), read back in the same
            // order by loadSaved.
            out.writeByte(language);
            out.writeByte(musicState);
            out.writeBoolean(soundOn);
            out.writeBoolean(hardMode);
            writeRecord("settings", bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The progress record: world and level, bonus run, chests, stars, shop, achievements, tips and
     * statistics. Nothing is written when ok is false.
     */
    static void saveProgress(boolean ok) {
        if (!ok) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Field order here must match loadSaved exactly; a record stored in a different layout
            // would be read out of step, and the reads would fail or yield wrong values.
            out.writeByte(worldIdx);
            out.writeByte(levelIdx);
            out.writeByte(bonusLevelIdx);
            out.writeBoolean(gameCompleted);
            out.writeByte(bonusStage);
            out.writeByte(chestTotal);
            // Arrays carry a short length prefix, so a null array is stored as -1 and loads back
            // as null.
            writeFlags(out, chestOpened);
            writeBytes(out, chestStates);
            writeFlags(out, achievements);
            out.writeInt(medalsWon);
            writeFlags(out, hintsShown);
            out.writeShort(starCount);
            out.writeShort(stars);
            writeBytes(out, ownedTotems);
            writeBytes(out, ownedBonuses);
            writeBytes(out, totemCounts);
            writeBytes(out, bonusCounts);
            out.writeBoolean(bonusRunPending);
            out.writeBoolean(levelChestsOpened);
            out.writeByte(gamesPlayed);
            out.writeLong(totalScore);
            out.writeInt(bestScore);
            out.writeInt(bestMoveScore);
            out.writeInt(totalCrystals);
            out.writeInt(totalMatches);
            out.writeInt(superModeCount);
            out.writeInt(totemCharges);
            writeRecord("progress", bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new game's progress, stars and shop; achievements, tips and statistics stay.
     */
    static void resetProgress() {
        worldIdx = 0;
        levelIdx = 0;
        bonusLevelIdx = 0;
        gameCompleted = false;
        bonusStage = 0;
        chestTotal = 0;
        chestOpened = null;
        chestStates = null;
        starCount = 0;
        stars = 0;
        // totemCounts is indexed with ownedTotems' length, and bonusCounts with ownedBonuses'
        // length, so each pair must be equally long, as the initial 5 and 9 element arrays are.
        for (int i = 0; i < ownedTotems.length; i++) {
            ownedTotems[i] = totemCounts[i] = -1;
        }
        for (int i = 0; i < ownedBonuses.length; i++) {
            ownedBonuses[i] = bonusCounts[i] = -1;
        }
        bonusRunPending = false;
        levelChestsOpened = false;
    }

    // reads both records; a missing record leaves the first-run values
    static void loadSaved() {
        // If reading throws partway, the fields read before the failure keep their loaded values
        // and the rest keep their previous ones.
        try {
            DataInputStream in = readRecord("settings");
            if (in != null) {
                language = in.readByte();
                musicState = in.readByte();
                soundOn = in.readBoolean();
                hardMode = in.readBoolean();
            }
            in = readRecord("progress");
            if (in != null) {
                worldIdx = in.readByte();
                levelIdx = in.readByte();
                bonusLevelIdx = in.readByte();
                gameCompleted = in.readBoolean();
                bonusStage = in.readByte();
                chestTotal = in.readByte();
                // The loaded arrays replace the defaults whole; a saved null, or a hintsShown
                // shorter than 16, replaces the initial array with that value.
                chestOpened = readFlags(in);
                chestStates = readBytes(in);
                achievements = readFlags(in);
                medalsWon = in.readInt();
                hintsShown = readFlags(in);
                starCount = in.readShort();
                stars = in.readShort();
                ownedTotems = readBytes(in);
                ownedBonuses = readBytes(in);
                totemCounts = readBytes(in);
                bonusCounts = readBytes(in);
                bonusRunPending = in.readBoolean();
                levelChestsOpened = in.readBoolean();
                gamesPlayed = in.readByte();
                totalScore = in.readLong();
                bestScore = in.readInt();
                bestMoveScore = in.readInt();
                totalCrystals = in.readInt();
                totalMatches = in.readInt();
                superModeCount = in.readInt();
                totemCharges = in.readInt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeRecord(String name, byte[] data) throws Exception {
        // Opening with create true makes the store on first use. Its first added record gets id 1,
        // so later saves overwrite id 1. The store is closed even when writing fails.
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    private static DataInputStream readRecord(String name) throws Exception {
        // On a first run this creates an empty store, and the method returns null, which loadSaved
        // treats as no saved data.
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() == 0) {
                return null;
            }
            // The stream wraps bytes already copied out by getRecord, so it stays readable after
            // the store is closed in the finally block.
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } finally {
            store.closeRecordStore();
        }
    }

    // a length of -1 stands for null
    private static void writeFlags(DataOutputStream out, boolean[] flags) throws IOException {
        // The length is stored as a short, so arrays longer than 32767 do not round-trip.
        out.writeShort(flags == null ? -1 : flags.length);
        for (int i = 0; flags != null && i < flags.length; i++) {
            out.writeBoolean(flags[i]);
        }
    }

    private static boolean[] readFlags(DataInputStream in) throws IOException {
        short length = in.readShort();
        // A negative length yields null, and the loop then runs zero times.
        boolean[] flags = length < 0 ? null : new boolean[length];
        for (int i = 0; i < length; i++) {
            flags[i] = in.readBoolean();
        }
        return flags;
    }

    private static void writeBytes(DataOutputStream out, byte[] values) throws IOException {
        out.writeShort(values == null ? -1 : values.length);
        if (values != null) {
            out.write(values);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        short length = in.readShort();
        byte[] values = length < 0 ? null : new byte[length];
        if (values != null) {
            in.readFully(values);
        }
        return values;
    }

    /**
     * Loads what the screens share (font 0, the backdrop tiles, the button), then updates and
     * repaints the current screen about 30 times a second.
     */
    public final void run() {
        try {
            loadSaved();
            backdropTiles[0] = Image.createImage("/backdrop_tile.png");
            backdropTiles[1] = Image.createImage("/backdrop_top.png");
            backdropTiles[2] = Image.createImage("/backdrop_side.png");
            backdropTiles[3] = Image.createImage("/backdrop_title.png");
            buttonImage = Image.createImage("/button.png");
            // The button sheet holds three parts across and two down; a 150x60 sheet gives 50x30
            // parts.
            buttonPartWidth = (short) (buttonImage.getWidth() / 3);
            buttonPartHeight = (short) (buttonImage.getHeight() >> 1);
            // A name without a dot selects the /font/ folder, so the next two loads read
            // /font/font_0.png and /font/font_0.bin.
            TextLoader.load("font");
            // Only font 0 is set up here.
            TextRenderer.fontFor(0).setFont(0, TextLoader.loadImage(fontSpecs[0]), TextLoader.load(fontSpecs[1]),
                    fontLetterSpacing[0], fontSpaceWidth[0]);
        } catch (Exception e) {
            // A failing resource leaves later assets unloaded, but the loop below still starts.
            e.printStackTrace();
        }
        // Until menu is assigned, paint shows only the loading bar.
        menu = new MenuScreen();
        gameField = new GameField();
        long last = System.currentTimeMillis();
        running = true;
        while (running) {
            long now = System.currentTimeMillis();
            // Wall-clock milliseconds since the previous pass; the first pass gets roughly zero.
            long elapsed = now - last;
            last = now;
            update(elapsed);
            repaint();
            serviceRepaints();
            try {
                // The sleep is 33 ms minus the time this pass took, but at least 5 ms. Work of 20
                // ms sleeps 13 ms; work of 40 ms sleeps 5 ms.
                Thread.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    final void update(long elapsed) {
        // Input is drained first, so a key that closes the message box does so before the timer
        // and the screens update.
        handleInput();
        // The timer only counts down while the box is visible; the compound assignment narrows the
        // long elapsed time to int.
        if (messageVisible && (messageTimer -= elapsed) <= 0) {
            closeMessage();
        }
        if (currentScreen == 1) {
            // the message box holds the round until it closes
            if (!messageVisible) {
                gameField.update(elapsed);
            }
            // A finished bonus level has released the field and cleared bonusRunPending: the menu
            // takes over and its state 27 reloads it.
            if (GameField.bonusMode && !bonusRunPending && !gameField.resourcesReady && currentScreen == 1) {
                previousScreen = 1;
                currentScreen = 0;
                // Unlike handToMenu, this leaves active false and keeps the cursor index.
                menu.active = false;
                menu.screenState = 27;
            }
        }
        // a menu state the field has just handed over to is updated before it is painted
        if (currentScreen != 1) {
            menu.update(elapsed);
        }
        // Clearing this here is what ends a loading display started during this update.
        loadingShown = false;
    }

    final void stop() {
        running = false;
    }

    /**
     * Pauses play into the pause menu, state 22 in a bonus run and 9 otherwise.
     */
    final void openMenu() {
        // pendingTransition is set only on this path, not when results are shown.
        pendingTransition = true;
        handToMenu(GameField.bonusMode ? (byte) 22 : (byte) 9);
    }

    // hands the round just ended to the result screen
    final void showResults() {
        handToMenu((byte) 10);
    }

    private void handToMenu(byte state) {
        previousScreen = 1;
        currentScreen = 0;
        menu.screenState = state;
        // Every hand-over from the field starts the menu state with cursor index 0.
        menu.cursorIndex = 0;
        menu.active = true;
    }

    protected final void paint(Graphics g) {
        // The clip is reset because the message box below narrows it to 240x304.
        g.setClip(0, 0, getWidth(), getHeight());
        if (loadingShown || menu == null) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0x806020);
            g.drawRect(40, 150, 160, 10);
            g.setColor(0xf0c040);
            // The inner bar is at most 157 px and scales with progress: 3 of 6 steps draws 78 px.
            // The zero check avoids a division by zero before any showLoading.
            g.fillRect(42, 152, loadingTotal == 0 ? 0 : 157 * loadingDone / loadingTotal, 7);
            return;
        }
        try {
            if (currentScreen == 1) {
                gameField.paint(g);
            } else {
                menu.paint(g);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (messageVisible && messageText != null) {
            // The box is laid out for a 240x304 area: 220 px wide at x 10, text wrapped to 200 px
            // and centred on x 120, and the box centred on y 152.
            g.setClip(0, 0, 240, 304);
            Vector lines = TextRenderer.defaultFont.wrap(0, messageText, 200);
            int lineHeight = TextRenderer.defaultFont.lineHeight(0) + 2;
            // With 3 lines and a font height of 12, lineHeight is 14 and height is 3*14+16 = 58,
            // so top is 152-29 = 123.
            int height = lines.size() * lineHeight + 16;
            int top = 152 - height / 2;
            g.setColor(0x202040);
            g.fillRect(10, top, 220, height);
            g.setColor(0xf0c040);
            g.drawRect(10, top, 219, height - 1);
            for (int i = 0; i < lines.size(); i++) {
                // drawText places a line by its bottom edge, so line i ends at top + 8 + (i + 1) *
                // lineHeight.
                TextRenderer.defaultFont.drawText(g, 0, (String) lines.elementAt(i), 120, top + 8 + (i + 1) * lineHeight, 0);
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        // Event types: 0 key pressed, 1 key released, 2 tap. A tap carries x and y.
        queueInput(0, keyCode, 0);
    }

    protected final void keyReleased(int keyCode) {
        queueInput(1, keyCode, 0);
    }

    protected final void pointerPressed(int x, int y) {
        queueInput(2, x, y);
    }

    // input waits for the game thread, so handlers never run during an update
    private void queueInput(int type, int a, int b) {
        // Callbacks arrive on the platform's event thread, so adding and removing events both lock
        // the vector.
        synchronized (input) {
            input.addElement(new int[]{type, a, b});
        }
    }

    private void handleInput() {
        while (true) {
            int[] event;
            synchronized (input) {
                if (input.isEmpty()) {
                    return;
                }
                // Events are taken oldest first.
                event = (int[]) input.elementAt(0);
                input.removeElementAt(0);
            }
            // With the box visible, any press or tap only closes it and is consumed. Releases pass
            // through, so the menu still sees the release of a key whose press it received
            // earlier.
            if (event[0] != 1 && messageVisible) {
                closeMessage();
                continue;
            }
            int action = 0;
            try {
                // getGameAction throws for key codes it does not map, and the action then stays 0;
                // taps never ask for one.
                action = event[0] == 2 ? 0 : getGameAction(event[1]);
            } catch (Exception e) {
            }
            if (event[0] == 0 && currentScreen == 1) {
                gameField.keyPressed(event[1], action);
            } else if (event[0] == 0) {
                menu.onKeyPressed(event[1], action);
            } else if (event[0] == 1 && currentScreen != 1) {
                menu.onKeyReleased(event[1], action);
            } else if (event[0] == 2 && currentScreen == 1) {
                gameField.pointerPressed(event[1], event[2]);
            } else if (event[0] == 2) {
                menu.onPointerPressed(event[1], event[2]);
            }
        }
    }
}
