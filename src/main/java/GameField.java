/*
 * Runs one match-three board on a 9 x 9 grid whose outer ring is a border, for timed rounds and
 * for three-stage bonus levels. update drives a state machine. State 3 loads images and level data
 * once through loadGameField and resetGame, state 4 plays the round frame by frame, and state 5
 * totals the score or moves to the next bonus stage. During play, boardValues mirrors the Chip
 * objects in cells. findMatches marks runs in markedCells, update removes the marked chips and
 * fires bonuses and totems, and dropChips fills the gaps, repeating until no run remains. paint
 * draws the same state, and pointerPressed and keyPressed feed cell picks into selectCell.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameField {

    /**
     * While true, update returns at once and keyPressed ignores moves. releaseGameField sets it
     * for its whole run, so an update call made while images are being nulled touches nothing.
     */
    private boolean releasing = false;
    /**
     * Set at the end of a load that finished, handed to Game.saveProgress when the field is
     * released, and then cleared.
     */
    private boolean loaded = false;
    /**
     * Progress marker that loadGameField writes before each step. When loading throws, the
     * exception text is appended, so the last stage reached can still be read.
     */
    private static String loadStage = "";
    /**
     * True only inside loadGameField. resetGame reads it: while loading with no restart requested,
     * timed-mode interior cells start empty (value 1), and border cells take their freeze or lock
     * level from Game.savedCells.
     */
    private boolean loading = false;
    boolean flagA2, flagB, flagC2, flagD2, flagE, flagF2, flagG2, flagH, flagI, flagJ, flagK, flagL, flagM, flagN, flagO, flagP;
    private boolean needsRefresh = false;
    /**
     * Half the width of sand_bar.png, which is the width of each of its two halves, and its full
     * height, both cached at load for the super meter drawing in paint.
     */
    private short sandBarHalfWidth, sandBarHeight;
    /**
     * Super meter in whole units. findMatches adds 10 per scoring pass in timed mode and starts
     * super mode at 120, and update takes 1 away per second once the meter stops rising, so twelve
     * scoring passes with no decay between them fill it.
     */
    private int superMeter = 0;
    /**
     * Displayed meter in 16.16 fixed point. update moves it toward superMeter << 16 at 1000 units
     * per ms, so a 10-unit gain (655360) takes about 655 ms to show in full.
     */
    private int shownMeter = 0;
    /**
     * Milliseconds since the meter last lost a unit; findMatches zeroes it on every scoring pass
     * in timed mode.
     */
    private int decayTimer = 0;
    private boolean superActive = false;
    /**
     * Milliseconds that super mode has run. update ends super mode, emptying both meters, once
     * this exceeds the duration in seconds times 1000.
     */
    private short superTimer = 0;
    /**
     * Super mode length in seconds, indexed by bonusLevels[7] 0..3; a level of -1 uses 10 seconds
     * instead.
     */
    private byte[] superDurations = {12, 15, 17, 20};
    private boolean meterRising = false;
    boolean resourcesReady = false;
    /**
     * Screen state advanced by update. 0, 1 and 2 open prompt screens through Game.openScreen, 3
     * loads or resets the board, 4 is play, and 5 ends a round or a bonus stage. paint draws only
     * in state 4.
     */
    byte state = 3;
    private boolean active = false;
    /**
     * Cell values indexed [row][col]. Rows and columns 0 and 8 hold -1 as a border. The interior
     * uses 1 for an empty cell, 10..14 for the random colours, 15 and 16 for the extra colours of
     * bonus stages, and 17 for a chip that takes part in no run. Other codes (0, 2..9) are treated
     * apart by selectCell and findMatches. update copies a chip's type back in here whenever the
     * chip reports typeChanged.
     */
    private byte[][] boardValues = new byte[9][9];
    /**
     * Per column, the row that update checks on each still frame. A chip of value 2..7 or 9 there
     * is marked for removal. In timed mode resetGame leaves 7, the row above the bottom border,
     * for columns 1..7, and -1 for the border columns.
     */
    private byte[] columnBlockRow = new byte[9];
    /**
     * Chip per [row][col]. dropChips moves references between cells, and resetGame,
     * buildLevelBoard and dropChips create new chips.
     */
    Chip[][] cells = new Chip[9][9];
    /**
     * Cells queued for removal. findMatches, bonus chips, totems, endingRun and the bottom-row
     * check set entries. update then turns each entry into a dying chip and later into an empty
     * cell.
     */
    private boolean[][] markedCells = new boolean[9][9];
    /**
     * Milliseconds without a key or tap, shared by every instance. update opens the menu at 20000,
     * and pointerPressed and keyPressed reset it.
     */
    private static int idleTime = 0;
    private byte baseTypes = 3;
    private byte comboBonus = 2;
    private byte maxBonusStack = 12;
    /**
     * dropChips compares these two to allow a type 9 chip; resetGame zeroes both.
     */
    private byte blastCount;
    private byte blastLimit;
    private boolean boardDirty = false;
    /**
     * Picked cells as col, row, col, row. selectCell fills it two bytes at a time, and -1 in the
     * first pair means nothing is picked.
     */
    private byte[] selection = new byte[4];
    /**
     * Swap progress. 1 asks update to start the two moveTo animations, 2 waits for them to finish,
     * and 3 means the arrays hold the swapped chips and findMatches has judged the move.
     */
    private byte swapPhase = 0;
    /**
     * Set while a swap that made no run is being played back, so the second pass through phase 3
     * clears the selection instead of swapping again.
     */
    private boolean swapReturning = false;
    /**
     * Bytes used in selection: 0 when nothing is picked, 2 when one chip is picked, 4 when two
     * adjacent chips are ready to swap.
     */
    private int selectedCount = 0;
    private Chip tempCell;
    /**
     * Rebuilt on every play frame as the OR of all chip update results plus any new match, refill
     * or effect. Most input and board steps wait for it to be false.
     */
    private boolean animating = false;
    static boolean spareFlag = false;
    private boolean fieldReady = false;
    /**
     * Per-row offsets in 16.16 fixed point, drawn again every 10 s by update. Row 3, for one, gets
     * -(87 << 16) plus a random shift of -20..19 pixels.
     */
    private int[] scrollOffsets = new int[9];
    private int animSpeed = 17738;
    private int idleClock = 0;
    private int blinkTimer = 0;
    private byte blinkFrame = 0;
    /**
     * Sweeps from -3801088 to 3801088 at 10000 units per ms while a chip is picked, then jumps
     * back, so one sweep takes about 760 ms.
     */
    private int pulseValue = -3801088;
    /**
     * Height in pixels of the splash strip centred on y 152. The intro opens it 10 per frame, and
     * the round-end splash opens and closes it by delta.
     */
    private short splashHeight = 0;
    private boolean panelRetracting = false;
    private boolean introPlaying = false;
    private int introTimer = 0;
    /**
     * Starts at -10, so the splash text appears after about 130 ms of accumulated delta and is
     * then pinned at 120.
     */
    private short splashTextDelay = -10;
    private boolean splashTextShown = false;
    private Image[] splashImages = null;
    private byte countdownFrame = 0;
    private short splashTextClock = 0;
    private boolean stageLabelShown = false;
    private boolean countdownSoundPlayed = false;
    private boolean roundEndPending = false;
    /**
     * 0 when idle. 1 is set by update when a still board has no hint pairs. 2 holds while a timed
     * board scatters, before refillBoard rebuilds it.
     */
    private byte refillRequest = 0;
    private byte arrowFrame = 0;
    private short arrowTimer = 0;
    private boolean hintRequested = false;
    private boolean arrowShowing = false;
    private boolean arrowFlip = false;
    private short arrowShowTime = 0;
    private short idleDuration = 0;
    /**
     * Twenty x, y points of a trail that update shifts along the hint rectangle; index 0 is the
     * head.
     */
    private short[] arrowPath = new short[40];
    /**
     * Corners of the hint arrow path in pixels, computed from the packed hint pair.
     */
    private short[] arrowEnds = new short[4];
    private short arrowSubTick = 0;
    private Image helpArrow = null;
    private Image scoreFont;
    private short digitWidth, digitHeight;
    private Image[] gameImages = new Image[18];
    private Image sandBar = null;
    private Image sandLight = null;
    private Image[] crystalImages = null;
    /**
     * Colour index of each collected crystal in arrival order, sized crystalCapacity and drawn
     * stacked in the crystal bar.
     */
    private byte[] crystalRow;
    /**
     * Bar height per crystal slot in 16.16: the bar image height << 16 divided by crystalCapacity.
     */
    private int crystalStep = 0;
    /**
     * Height the crystal stack scrolls toward. It starts at 250 << 16 (16384000) and drops by one
     * crystalStep for each crystal after the first.
     */
    private int crystalTarget = 0;
    /**
     * Current stack position in 16.16. update lowers it toward crystalTarget by crystalSpeed units
     * per ms while crystalFilling is set.
     */
    private int crystalLevel = 0;
    /**
     * 1000 units per ms in 16.16 is about 15 pixels per second.
     */
    private short crystalSpeed = 1000;
    private boolean crystalChimePending = false;
    private boolean crystalFilling = false;
    /**
     * Number of starting crystal chips, indexed by bonusLevels[6] 0..3; a level of -1 places 4
     * instead.
     */
    private byte[] startCrystalCounts = {5, 6, 7, 8};
    /**
     * Chip types in sprite order. paint looks up a type's column in chips.png with indexOf, so
     * type 12 uses column 2.
     */
    private byte[] chipColors = { 10, 11, 12, 13, 14, 15, 16, 17};
    private boolean gameStarted;
    /**
     * Round score shared statically with the rest of the game. resetGame zeroes it, and state 5
     * copies it to Game.roundScore.
     */
    static int score = 0;
    /**
     * Crystals collected this round. Beyond crystalCapacity they still count toward the score, but
     * they no longer enter crystalRow or the bar.
     */
    private static short crystalCount = 0;
    /**
     * Crystal score multiplier, crystalCount / 5 + 1: the 5th crystal makes it 2 and the 10th
     * makes it 3. Within a round update only raises it, and resetGame sets it back to 1.
     */
    private static byte scoreMultiplier = 1;
    private static int matchedChipCount = 0;
    private static byte superCount = 0;
    private static byte crystalMax = 5;
    /**
     * Flat list of five Integers per flying crystal: x and y in 16.16, the pixel distances to
     * (224, 262) used as speeds, and the colour index.
     */
    private Vector flyingCrystals;
    /**
     * Shuffles left this round; resetGame restores 2.
     */
    private byte shuffleLeft;
    /**
     * Factor applied to each scoring pass of a cascade. findMatches raises it before scoring, so
     * the first run of a move already scores twice its base, and it resets to 1 when a pass finds
     * nothing.
     */
    private byte chainLevel;
    /**
     * Crystals waiting to be put back. Each removed crystal chip adds one, and dropChips gives
     * that many new timed-mode colour chips a crystal, so the count on the board is restored as
     * the board refills.
     */
    private byte pendingMarks;
    private Vector renderList;
    int timeLeft;
    int timeTotal;
    /**
     * Next hint pair to show; update cycles it through hintPairs, wrapping at the end.
     */
    private byte hintIndex;
    /**
     * Integers packed as in findMatches, each a pair of neighbouring cells whose swap would make a
     * run. findMatches rebuilds the list on every call. An empty list on a still board triggers a
     * refill.
     */
    private Vector hintPairs;
    private boolean arrowHorizontal;
    /**
     * Parallel lists, one entry per score popup: the points gained, the position packed as (x <<
     * 16) + y, and the milliseconds left, starting at 2000. update and paint index all three
     * alike.
     */
    private Vector scorePops;
    private Vector scorePositions;
    private Vector scoreTimers;
    private int popOffset;
    private int badgeOffset;
    /**
     * comboIndex at the moment each run ended. paint draws it as a multiplier badge when it is
     * above 1.
     */
    private Vector popMultipliers;
    /**
     * Scoring passes in the current cascade, plus 1. update resets it to 1 when a pass finds
     * nothing, and the round clock only runs while it is below 3.
     */
    private byte comboIndex;
    /**
     * Points gained in the current cascade; reaching 100000 sets achievement 7.
     */
    private int popTotal;
    /**
     * One 49-byte interior per bonus stage, read from bonus_levels_new.bin.
     */
    private byte[][] levelData;
    /**
     * Move goal per bonus stage, shown as moveCount/bonusGoal.
     */
    private byte[] stageGoals;
    static boolean bonusMode = false;
    boolean levelWon;
    private byte bonusGoal;
    byte stageIndex;
    private byte savedIndex;
    /**
     * Up to 20 undo snapshots, each a pair of 9 x 9 arrays: [0] holds the board values and [1] the
     * chip bonus codes. savedIndex points at the newest one, or is -1 when there is none.
     */
    private byte[][][][] savedStates;
    private boolean saveRequested;
    private byte moveCount;
    /**
     * 1 steers the cursor on the board. 2 parks it on the bottom HUD, where fire opens the menu.
     */
    private byte inputMode;
    private byte cursorCol;
    private byte cursorRow;
    /**
     * Cursor target and position in 16.16 pixels, aimed at (4 + 29 * col, 33 + 29 * row). Drawn 19
     * pixels up and to the left, the 37-pixel cursor then centres on the 29-pixel cell at 18 + 29
     * * (col - 1).
     */
    private int cursorTargetX;
    private int cursorTargetY;
    private int cursorX;
    private int cursorY;
    /**
     * Velocity per ms, set to a hundredth of the remaining distance, so each glide takes about 100
     * ms.
     */
    private int cursorVelX;
    private int cursorVelY;
    private boolean cursorMoving;
    private boolean cursorArriving;
    /**
     * Type of the chip last picked. When two owned totems match at once, findMatches targets the
     * one of this colour.
     */
    private byte lastSwapValue;
    /**
     * Window in ms for counting crystal breaks: 10 breaks inside 5000 ms set achievement 1.
     */
    private short breakWindowTimer;
    private byte breakCount;
    private boolean crystalBroken;
    private short achievementTimer;
    static byte extraState = 0;
    static byte noMedalCount = 0;
    private boolean endingRun;
    private static boolean verticalMatch = false;
    private boolean chainBonus;
    private boolean forceLevelEnd;
    private boolean skipLevelRequest;
    private boolean allHintsActive;
    private short allHintsTimer;
    private Image[] bonusIcons;
    private Image[] bonusWorkIcons;
    /**
     * Frames in each bonus icon strip; paint divides each icon width by this count.
     */
    private byte[] bonusFrameCounts;
    private byte[] bonusFrames;
    private short bonusAnimTimer;
    private boolean hasSpecialChips;
    private boolean spawnSpecialPending;
    private boolean spawnSpecialBig;
    private boolean bonusTriggered;
    private byte lastBonusType;
    private byte chipsBlasted;
    private int bonusWave;
    private boolean orangeFromBonus;
    /**
     * Blast shapes read row by row around a bonus 0 chip: [0] a 3 x 3 plus, [1] a 5 x 5 diamond,
     * and [2] a 5 x 5 square without its corners.
     */
    private boolean[][] bonusPatterns;
    /**
     * Upgrade level per bonus, copied from Game.ownedBonuses at load, with -1 treated as absent.
     * Indices 0..5 are the chip bonuses, 6 the starting crystals, 7 the super length, and 8 the
     * crystal capacity and rate.
     */
    private byte[] bonusLevels;
    /**
     * Upgrade level per totem, copied from Game.ownedTotems. A value of -1 hides the totem in
     * paint and keeps findMatches from targeting it.
     */
    private byte[] totemLevels;
    /**
     * Values 3, 5, 7 and 10, picked by an upgrade level. They are the seconds added by totem 1 and
     * bonus 5, the seconds the all-hints bonus lasts, and the chain bonus score factor.
     */
    private byte[] bonusMultipliers;
    private Image[] blastImages;
    private Image[] totemImages;
    private Image totemEffect;
    /**
     * Colour index (type - 10) for each totem index; indexOf maps a colour back to its totem. Type
     * 10 (colour 0) belongs to totem 2, and type 14 to totem 0.
     */
    private byte[] colorMap;
    private short totemFrameWidth;
    /**
     * Totem whose glow is building, or -1 when there is none. findMatches picks it and update
     * fires it.
     */
    private byte targetTotem;
    private byte totemFrame;
    private int totemTimer;
    private boolean totemReady;
    private boolean totemShaking;
    private short shakeTimer;
    private boolean totemActive;
    private Image workTotemEffect;
    private Image fieldCellImage;
    private Image orangeTotem;
    private byte orangeFrame;
    private short orangeTimer;
    private boolean orangeMode;
    private int orangeOffset;
    /**
     * Cells recoloured by totem 2, packed as row | col << 8; null while idle.
     */
    private short[] whiteTotemCells;
    private short whiteTimer;
    private byte whiteFrame;
    private boolean whiteActive;
    private Image whiteTotemVol;
    private Image multiplierImage;
    private boolean crystalMarkRequest;
    /**
     * Crystal chips blasted by totem 4, packed as row << 8 | col.
     */
    private Vector blastedCrystals;
    /**
     * Cells chosen to receive new crystals, packed as row << 8 | col. They show the mark animation
     * before the crystals are set.
     */
    private Vector crystalMarkCells;
    private byte crystalMarkFrame;
    private boolean crystalMarking;
    private short crystalMarkTimer;
    static Image chestImage = null;
    static Image chestCover = null;
    static Image backDecoration = null;
    static Image starAnimation = null;
    static Image resultElements = null;
    static Image scoreBar = null;
    static Image scoreMark = null;
    static Image medalAnimation = null;
    static Image medalImage = null;
    static Image gemImage = null;
    /**
     * Six drift points in 16.16. Only the y of point 0 shifts the drawn blast images.
     */
    private int[][] blastPoints;
    private int blastDriftSpeed;
    private int blastSpread;
    private int blastTick;
    private int blastTick2;
    private long blastTime;
    private byte lastRemovedType;
    /**
     * Flat triples per removed chip: x, y and colour index, for the blast animation.
     */
    private Vector removedEffects;
    private byte blastPhase;
    /**
     * Slots in the crystal bar, 5 * (crystalMax - 1), set by resetGame.
     */
    private short crystalCapacity;

    /**
     * Sets defaults only. Images are loaded later by loadGameField when update reaches state 3.
     * The cursor starts on cell (4, 4), which is (120, 149) in pixels.
     */
    public GameField() {
        this.gameStarted = false;
        this.flyingCrystals = new Vector();
        this.shuffleLeft = 2;
        this.chainLevel = 1;
        this.pendingMarks = 0;
        this.renderList = new Vector();
        this.timeLeft = 0;
        this.timeTotal = 0;
        this.hintIndex = 0;
        this.hintPairs = new Vector();
        this.arrowHorizontal = false;
        this.scorePops = new Vector();
        this.scorePositions = new Vector();
        this.scoreTimers = new Vector();
        this.popMultipliers = new Vector();
        this.comboIndex = 1;
        this.popTotal = 0;
        this.levelWon = false;
        this.bonusGoal = 0;
        this.stageIndex = 0;
        this.savedIndex = -1;
        // Twenty undo slots; the inner arrays are created when a snapshot is stored.
        this.savedStates = new byte[20][2][][];
        this.saveRequested = false;
        this.moveCount = 0;
        this.inputMode = 1;
        this.cursorCol = 4;
        this.cursorRow = 4;
        this.cursorTargetX = 29 * this.cursorCol + 4 << 16;
        this.cursorTargetY = 29 * this.cursorRow + 33 << 16;
        this.cursorX = this.cursorTargetX;
        this.cursorY = this.cursorTargetY;
        this.cursorMoving = false;
        this.cursorArriving = false;
        this.lastSwapValue = 0;
        this.breakWindowTimer = 0;
        this.breakCount = 0;
        this.crystalBroken = false;
        this.achievementTimer = 0;
        this.endingRun = false;
        this.chainBonus = false;
        this.forceLevelEnd = false;
        this.skipLevelRequest = false;
        this.allHintsActive = false;
        this.allHintsTimer = 0;
        this.bonusIcons = null;
        this.bonusWorkIcons = null;
        this.bonusFrameCounts = new byte[]{2, 8, 1, 6, 8, 8};
        this.bonusFrames = new byte[]{0, 0, 0, 0, 0, 0};
        this.bonusAnimTimer = 0;
        this.hasSpecialChips = false;
        this.spawnSpecialPending = false;
        this.spawnSpecialBig = false;
        this.bonusTriggered = false;
        this.lastBonusType = -1;
        this.chipsBlasted = 0;
        this.bonusWave = 0;
        this.orangeFromBonus = false;
        this.bonusPatterns = new boolean[][]{new boolean[]{false, true, false, true, true, true, false, true, false}, new boolean[]{false, false, true, false, false, false, true, true, true, false, true, true, true, true, true, false, true, true, true, false, false, false, true, false, false}, new boolean[]{false, true, true, true, false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, false, true, true, true, false}};
        this.bonusLevels = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.totemLevels = new byte[]{0, 0, 0, 0, 0};
        this.bonusMultipliers = new byte[]{3, 5, 7, 10};
        this.blastImages = null;
        this.totemImages = null;
        this.totemEffect = null;
        this.colorMap = new byte[]{4, 2, 0, 1, 3};
        this.totemFrameWidth = 0;
        this.targetTotem = -1;
        this.totemFrame = 0;
        this.totemTimer = 0;
        this.totemReady = false;
        this.totemShaking = false;
        this.shakeTimer = 0;
        this.totemActive = false;
        this.workTotemEffect = null;
        this.fieldCellImage = null;
        this.orangeTotem = null;
        this.orangeFrame = 0;
        this.orangeTimer = 0;
        this.orangeMode = false;
        this.orangeOffset = 0;
        this.whiteTotemCells = null;
        this.whiteTimer = 0;
        this.whiteFrame = 0;
        this.whiteActive = false;
        this.whiteTotemVol = null;
        this.multiplierImage = null;
        this.crystalMarkRequest = false;
        this.blastedCrystals = new Vector();
        this.crystalMarkCells = new Vector();
        this.crystalMarkFrame = 0;
        this.crystalMarking = false;
        this.crystalMarkTimer = 0;
        this.blastPoints = new int[6][2];
        this.blastDriftSpeed = 316757;
        this.blastSpread = 316757;
        this.blastTick = 1;
        this.blastTick2 = 1;
        this.blastTime = 0L;
        this.lastRemovedType = 0;
        this.removedEffects = new Vector();
        this.blastPhase = 0;
        this.crystalCapacity = 0;
    }

    // Returns the index of the value, or the array length when it is absent.
    private static int indexOf(byte[] values, byte value) {
        int index = 0;
        int length = values.length;
        boolean found = false;
        while (index < length && !found) {
            if (values[index] == value) {
                found = true;
                continue;
            }
            index++;
        }
        return index;
    }

    /**
     * Frees the field after a level. It clears every image reference, including the static ones
     * the result screen draws, stores progress, empties the board and waits 500 ms after asking
     * for a garbage collection. It ends in state 3 with resourcesReady false, so the next update
     * reloads everything through loadGameField.
     */
    final void releaseGameField() {
        System.out.println("release game field");
        releasing = true;
        this.active = false;
        this.resourcesReady = false;
        this.fieldReady = false;
        this.scoreFont = null;
        this.gameImages[0] = null;
        this.gameImages[1] = null;
        this.gameImages[2] = null;
        this.gameImages[3] = null;
        this.gameImages[4] = null;
        this.gameImages[5] = null;
        this.gameImages[6] = null;
        this.gameImages[7] = null;
        this.gameImages[8] = null;
        this.gameImages[9] = null;
        this.gameImages[10] = null;
        this.gameImages[11] = null;
        this.gameImages[12] = null;
        this.gameImages[13] = null;
        this.gameImages[14] = null;
        this.gameImages[15] = null;
        this.gameImages[16] = null;
        this.gameImages[17] = null;

        int index;
        for (index = 0; index < this.blastImages.length; ++index) {
            this.blastImages[index] = null;
        }

        this.blastImages = null;

        for (index = 0; index < this.totemImages.length; ++index) {
            this.totemImages[index] = null;
        }

        this.totemImages = null;
        this.totemEffect = null;
        this.workTotemEffect = null;
        this.fieldCellImage = null;
        this.whiteTotemVol = null;
        this.orangeTotem = null;

        for (index = 0; index < this.bonusIcons.length; ++index) {
            this.bonusIcons[index] = null;
        }

        this.bonusIcons = null;

        for (index = 0; index < this.bonusWorkIcons.length; ++index) {
            this.bonusWorkIcons[index] = null;
        }

        this.bonusWorkIcons = null;

        for (index = 0; index < this.crystalImages.length; ++index) {
            this.crystalImages[index] = null;
        }

        this.crystalImages = null;
        chestImage = null;
        chestCover = null;
        backDecoration = null;
        starAnimation = null;
        resultElements = null;
        scoreBar = null;
        scoreMark = null;
        medalAnimation = null;
        medalImage = null;
        this.sandBar = null;
        this.helpArrow = null;
        this.splashImages[0] = null;
        this.splashImages[1] = null;
        this.splashImages = null;
        this.multiplierImage = null;
        this.flyingCrystals.removeAllElements();
        this.hintPairs.removeAllElements();
        Game.restartRequested = false;
        System.out.println("update data");
        // Progress is saved with the loaded flag before the flag is cleared, so the save receives
        // whether this field had finished loading.
        Game.saveProgress(this.loaded);
        this.loaded = false;

        for (int col = 0; col < 9; ++col) {
            for (int row = 0; row < 9; ++row) {
                this.cells[row][col] = null;
            }
        }

        // The collection request and the pause give the platform a chance to reclaim the images
        // before the next level loads them again; an interruption is ignored.
        try {
            System.gc();
            Thread.sleep(500L);
        } catch (Exception e) {
        }

        this.state = 3;
        releasing = false;
    }

    /**
     * Loads every image and, in bonus mode, the stage layouts, then builds the first board through
     * resetGame. Game.loadingStep advances the loading screen between steps. Any exception stops
     * the load part way, prints it and appends its text to loadStage. loaded then stays false, and
     * resetGame and the rest of the setup may not have run.
     */
    private void loadGameField() {
        try {
            System.out.println("load game field");
            loadStage = "1";
            loading = true;
            Game.loadingFinished = false;
            loadStage = "2";
            // Chip reads this grid geometry: the top-left interior cell sits at (18, 47), and
            // cells are 29 pixels square, the same numbers paint and the input handlers use.
            Chip.originX = 18;
            Chip.originY = 47;
            Chip.cellWidth = 29;
            Chip.cellHeight = 29;
            Game.loadingStep();
            loadStage = "3";
            this.gameImages[0] = Image.createImage("/chips.png");
            Game.loadingStep();
            loadStage = "4";
            Game.loadingStep();
            loadStage = "5";
            Game.loadingStep();
            loadStage = "6";
            Game.loadingStep();
            loadStage = "7";
            this.gameImages[11] = Image.createImage("/chips_die.png");
            Game.loadingStep();
            loadStage = "8";
            this.gameImages[4] = Image.createImage("/chips_back.png");
            Game.loadingStep();
            this.gameImages[5] = Image.createImage("/field_cell_for_light.png");
            Game.loadingStep();
            this.gameImages[6] = Image.createImage("/plate_top.png");
            Game.loadingStep();
            this.gameImages[7] = Image.createImage(bonusMode ? "/hud_down_bonus.png" : "/hud_down.png");
            Game.loadingStep();
            this.gameImages[8] = Image.createImage("/cursor.png");
            Game.loadingStep();
            Game.loadingStep();
            this.scoreFont = Image.createImage("/score_font.png");
            // score_font.png holds 13 glyphs side by side; drawNumber uses glyphs 0..9 and glyph
            // 12.
            this.digitWidth = (short) (this.scoreFont.getWidth() / 13);
            this.digitHeight = (short) this.scoreFont.getHeight();
            Game.loadingStep();
            this.gameImages[16] = Image.createImage("/crystal_mult_mark.png");
            this.gameImages[17] = Image.createImage("/crystall_bar.png");

            this.blastImages = new Image[8];
            this.blastImages[4] = Image.createImage("/broken_chips/blast_blue.png");
            this.blastImages[3] = Image.createImage("/broken_chips/blast_green.png");
            this.blastImages[2] = Image.createImage("/broken_chips/blast_orange.png");
            this.blastImages[1] = Image.createImage("/broken_chips/blast_red.png");
            this.blastImages[0] = Image.createImage("/broken_chips/blast_white.png");
            this.blastImages[5] = Image.createImage("/broken_chips/blast_purple.png");
            this.blastImages[6] = Image.createImage("/broken_chips/blast_yellow.png");
            this.blastImages[7] = Image.createImage("/broken_chips/blast_block.png");
            this.totemImages = new Image[5];
            this.totemImages[0] = Image.createImage("/totems/totem_head_blue_small.png");
            this.totemImages[1] = Image.createImage("/totems/totem_head_orange_small.png");
            this.totemImages[2] = Image.createImage("/totems/totem_head_white_small.png");
            this.totemImages[3] = Image.createImage("/totems/totem_head_red_small.png");
            this.totemImages[4] = Image.createImage("/totems/totem_head_green_small.png");
            this.totemEffect = Image.createImage("/totems/effect_totems.png");
            this.totemFrameWidth = (short) (this.totemEffect.getWidth() / 4);
            this.workTotemEffect = Image.createImage("/totems/work_totem_effect.png");
            this.fieldCellImage = Image.createImage("/totems/field_cell.png");
            this.whiteTotemVol = Image.createImage("/totems/white_totem_vol_1.png");
            this.orangeTotem = Image.createImage("/totems/orange_totem.png");
            this.sandBar = Image.createImage("/sand_bar.png");
            this.sandLight = Image.createImage("/sand_light.png");
            this.sandBarHalfWidth = (short) (this.sandBar.getWidth() >> 1);
            this.sandBarHeight = (short) this.sandBar.getHeight();
            this.helpArrow = Image.createImage("/arrow_help.png");
            // The chest image is chosen by the number of thresholds for the viewed level minus 2,
            // so a level with 2 thresholds uses chests/0.png and the small cover.
            byte chestSize = (byte) (MenuScreen.levelThresholds[(MenuScreen.viewedWorld << 3) + MenuScreen.viewedLevel].size() - 2);
            chestImage = Image.createImage("/chests/" + chestSize + ".png");
            chestCover = Image.createImage("/chests/" + (chestSize == 0 ? "chest_small_cover.png" : "chest_big_cover.png"));
            backDecoration = Image.createImage("/back_decoration.png");
            starAnimation = Image.createImage("/star_animation.png");
            resultElements = Image.createImage("/result_elements.png");
            scoreBar = Image.createImage("/score_bar.png");
            scoreMark = Image.createImage("/score_mark.png");
            medalAnimation = Image.createImage("/medal_animation.png");
            medalImage = Image.createImage("/chests/medal.png");
            this.crystalImages = new Image[5];

            for (int index = 0; index < 5; ++index) {
                this.crystalImages[index] = Image.createImage("/crystals/" + index + ".png");
            }

            this.bonusIcons = new Image[6];

            for (int index = 0; index < this.bonusIcons.length; ++index) {
                this.bonusIcons[index] = Image.createImage("/bonuses/" + index + ".png");
            }

            this.bonusWorkIcons = new Image[6];
            this.bonusWorkIcons[0] = Image.createImage("/bonuses/work_0.png");
            this.bonusWorkIcons[3] = Image.createImage("/bonuses/work_3.png");

            // Levels are copied element by element, so the changes resetGame makes to bonusLevels
            // in bonus mode stay in this field.
            for (int index = 0; index < this.bonusLevels.length; ++index) {
                this.bonusLevels[index] = Game.ownedBonuses[index];
            }

            for (int index = 0; index < this.totemLevels.length; ++index) {
                this.totemLevels[index] = Game.ownedTotems[index];
            }

            this.splashImages = new Image[2];
            this.splashImages[0] = Image.createImage("/splash_tail.png");
            this.splashImages[1] = Image.createImage("/numbers.png");
            this.multiplierImage = Image.createImage("/multipler.png");
            Game.loadingStep();
            Game.loadingStep();
            Game.loadingStep();
            Game.loadingStep();
            Game.loadingStep();
            this.gameImages[2] = null;
            Game.loadingStep();
            if (bonusMode) {
                this.stageIndex = Game.bonusStage;
                // bonus_levels_new.bin holds a level count byte, then for each level 49 bytes (the
                // 7 x 7 interior, row by row) and a goal byte. A stage sits at 3 * bonusLevelIdx +
                // stageIndex.
                DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/bonus_levels_new.bin"));
                byte levelCount = stream.readByte();
                this.levelData = new byte[levelCount][49];
                this.stageGoals = new byte[levelCount];

                for (int level = 0; level < levelCount; ++level) {
                    stream.read(this.levelData[level]);
                    this.stageGoals[level] = stream.readByte();
                }

                // Each bonus level has three stages, so stage 2 of bonus level 1 uses record 3 * 1
                // + 2 = 5 and its goal.
                this.bonusGoal = this.stageGoals[3 * Game.bonusLevelIdx + this.stageIndex];
                stream.close();
            }

            // resetGame runs while loading is still true. Unless a restart was requested, a timed
            // first board therefore starts with empty interior cells, which dropChips fills from
            // above.
            this.resetGame();
            Game.loadingStep();
            // Rows 1..7 get -(row * 29) pixels plus a random shift of -14..14, in 16.16.
            for (int row = 1; row < 8; ++row) {
                this.scrollOffsets[row] = -(row * 29 << 16) + (-14 + Game.random(29) << 16);
            }

            // Only a load that got this far clears the restart flag and marks the field loaded.
            Game.restartRequested = false;
            loading = false;
            this.loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
            loadStage += e.toString();
        }
    }

    // Replaces the centre chip of every three-in-a-row left on a fresh board.
    private void breakStartingRuns() {
        if (this.findMatches(false)) {
            byte center = 0;
            byte before = 0;
            byte after = 0;
            byte replacement = 14;

            for (int row = 1; row < 8; ++row) {
                for (int col = 1; col < 8; ++col) {
                    // A marked cell counts as a run centre when both of its neighbours along one
                    // line are marked. It is then given the lowest type from 10 upward that
                    // differs from itself and from its two neighbours across that line.
                    if (this.markedCells[row][col]) {
                        if (this.markedCells[row - 1][col] && this.markedCells[row + 1][col]) {
                            center = this.cells[row][col].type;
                            before = this.cells[row][col - 1].type;
                            after = this.cells[row][col + 1].type;
                            replacement = 10;
                        } else if (this.markedCells[row][col - 1] && this.markedCells[row][col + 1]) {
                            center = this.cells[row][col].type;
                            before = this.cells[row - 1][col].type;
                            after = this.cells[row + 1][col].type;
                            replacement = 10;
                        }

                        if (replacement == 10) {
                            // Example: a centre of 12 with side neighbours 10 and 11 tries 10, 11
                            // and 12 and settles on 13. At most three values are skipped, so the
                            // result always lies in 10..13.
                            for (; center == replacement || before == replacement || after == replacement; ++replacement) {
                            }

                            this.cells[row][col].type = replacement;
                            this.boardValues[row][col] = replacement;
                            // Unmarking the replaced cell stops the next cell in the same line
                            // from also being taken as a centre. In a vertical run over rows 2..5,
                            // row 3 is replaced, and row 4 no longer has a marked cell above it.
                            this.markedCells[row][col] = false;
                            // Putting 14 back means the next cell is replaced only if it, too, is
                            // found to be a centre.
                            replacement = 14;
                        }
                    }
                }
            }

            // Clearing every mark keeps these detection marks from being read later by update as
            // removals.
            for (int row = 1; row < 8; ++row) {
                for (int col = 1; col < 8; ++col) {
                    this.markedCells[row][col] = false;
                }
            }
        }
    }

    /**
     * Starts the scatter before a timed refill. Every chip in a column gets a 7-row fall and the
     * same random delay of 200..249 ms, so the columns leave at slightly different times.
     * refillBoard then rebuilds the board once update sees the animation end.
     */
    private void scatterCells() {
        for (int col = 0; col < 9; ++col) {
            int delay = 200 + Game.random(50);

            for (int row = 0; row < 9; ++row) {
                this.cells[row][col].setFallDistance(7);
                this.cells[row][col].delay = (short) delay;
            }
        }
    }

    /**
     * Rebuilds a timed board after a scatter. Colour cells 10..14 get new random colours, and
     * every chip is re-initialised 7 rows above its cell and dropped back with 250 ms of delay per
     * column (2000 ms for column 8), keeping its lock and freeze levels. breakStartingRuns then
     * breaks any runs the new colours made.
     */
    private void refillBoard() {
        for (int col = 0; col < 9; ++col) {
            for (int row = 0; row < 9; ++row) {
                byte lockLevel = this.cells[row][col].lockLevel;
                byte freezeLevel = this.cells[row][col].freezeLevel;
                if (this.boardValues[row][col] >= 10 && this.boardValues[row][col] <= 14) {
                    this.boardValues[row][col] = (byte) (10 + Game.random(5));
                }

                this.cells[row][col].init(this.boardValues[row][col], col, row - 7, freezeLevel);
                this.cells[row][col].setFallDistance(7);
                this.cells[row][col].delay = (short) (col * 250);
                this.cells[row][col].lockLevel = lockLevel;
            }
        }

        this.breakStartingRuns();
    }

    /**
     * Swaps each colour chip with a random interior cell, retrying until neither chip would sit
     * next to its own colour in its new place, and swaps the crystal flags along with them. The
     * chip at the scanned cell is re-initialised 7 rows up and falls back in. boardDirty then asks
     * update to look for runs, and sound 7 plays.
     */
    private void shuffleColourChips() {
        for (int col = 1; col < 8; ++col) {
            for (int row = 1; row < 8; ++row) {
                byte freezeLevel = this.cells[row][col].freezeLevel;
                if (this.boardValues[row][col] >= 10 && this.boardValues[row][col] <= 14) {
                    int otherCol;
                    int otherRow;
                    do {
                        otherCol = Game.random(7) + 1;
                        // Positions fall in 1..7. Neighbours in row or column 0 or 8 are border
                        // cells holding -1, which never equals a colour.
                        otherRow = Game.random(7) + 1;
                    } while (this.boardValues[row][col] == this.boardValues[otherRow - 1][otherCol] || this.boardValues[row][col] == this.boardValues[otherRow + 1][otherCol] || this.boardValues[row][col] == this.boardValues[otherRow][otherCol - 1] || this.boardValues[row][col] == this.boardValues[otherRow][otherCol + 1] || this.boardValues[otherRow][otherCol] == this.boardValues[row - 1][col] || this.boardValues[otherRow][otherCol] == this.boardValues[row + 1][col] || this.boardValues[otherRow][otherCol] == this.boardValues[row][col - 1] || this.boardValues[otherRow][otherCol] == this.boardValues[row][col + 1]);

                    byte value = this.boardValues[row][col];
                    this.boardValues[row][col] = this.boardValues[otherRow][otherCol];
                    this.boardValues[otherRow][otherCol] = value;
                    boolean hasCrystal = this.cells[row][col].hasCrystal;
                    this.cells[row][col].init(this.boardValues[row][col], col, row - 7, freezeLevel);
                    this.cells[row][col].hasCrystal = this.cells[otherRow][otherCol].hasCrystal;
                    this.cells[otherRow][otherCol].hasCrystal = hasCrystal;
                    this.cells[row][col].setFallDistance(7);
                    this.cells[row][col].delay = (short) (col * 250);
                }
            }
        }

        this.boardDirty = true;
        Game.playSound(7);
    }

    /**
     * Lays out a bonus stage from levelData and drops it in with col * 250 ms of delay per column.
     * Codes 0..6 become types 10..16, 15 an empty cell, and 20 type 17. Codes 24..30 give a colour
     * with bonus 0 and 31..37 a colour with bonus 2, so code 26 gives type 12 with bonus 0. Any
     * other code keeps the cell's previous value.
     */
    private void buildLevelBoard() {
        for (int col = 0; col < 9; ++col) {
            for (int row = 0; row < 9; ++row) {
                int bonus = -1;
                if (this.cells[row][col] != null) {
                    this.cells[row][col] = null;
                }

                if (row != 0 && col != 0 && row != 8 && col != 8) {
                    // stageIndex 3 ends the bonus level, and the interior keeps its old values.
                    if (this.stageIndex != 3) {
                        byte code;
                        // The index col - 1 + (row - 1) * 7 walks the 7 x 7 record row by row, so
                        // row 3, column 5 reads byte 18.
                        switch (code = this.levelData[3 * Game.bonusLevelIdx + this.stageIndex][col - 1 + (row - 1) * 7]) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                this.boardValues[row][col] = (byte) (code + 10);
                                break;
                            case 15:
                                this.boardValues[row][col] = 1;
                                break;
                            case 20:
                                this.boardValues[row][col] = 17;
                                break;
                            case 24:
                            case 25:
                            case 26:
                            case 27:
                            case 28:
                            case 29:
                            case 30:
                                this.boardValues[row][col] = (byte) (code + 10 - 24);
                                bonus = 0;
                                break;
                            case 31:
                            case 32:
                            case 33:
                            case 34:
                            case 35:
                            case 36:
                            case 37:
                                bonus = 2;
                                this.boardValues[row][col] = (byte) (code + 10 - 31);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    this.boardValues[row][col] = -1;
                }

                this.cells[row][col] = new Chip();
                this.cells[row][col].init(this.boardValues[row][col], col, row - 7, (byte) 0);
                if (bonus >= 0) {
                    this.cells[row][col].bonus = (byte) bonus;
                    this.hasSpecialChips = true;
                }

                this.cells[row][col].setFallDistance(7);
                this.cells[row][col].delay = (short) (col * 250);
            }
        }

        this.boardDirty = true;
    }

    /**
     * Puts back the snapshot at savedIndex. Values and bonus codes are copied in, and each chip is
     * re-initialised at its own row rather than row - 7, so nothing falls. Callers lower
     * savedIndex and moveCount first, and only while savedIndex is above 0, so the snapshot stored
     * when the stage settled first stays in place.
     */
    private void restoreSavedBoard() {
        for (int col = 0; col < 9; ++col) {
            for (int row = 0; row < 9; ++row) {
                this.boardValues[row][col] = this.savedStates[this.savedIndex][0][row][col];
                this.cells[row][col].init(this.boardValues[row][col], col, row, (byte) 0);
                this.cells[row][col].bonus = this.savedStates[this.savedIndex][1][row][col];
            }
        }
    }

    /**
     * Starts a round or a bonus stage. It clears the score, meters, bonuses and effect lists,
     * sizes the crystal bar, rebuilds the board, recentres the cursor, sets the clock and queues
     * the intro splash. Bonus stages take their board from levelData, count the clock up from 0
     * and request a first undo snapshot. Timed rounds fill the interior with random colours (or
     * leave it empty on a first load), break runs, scatter crystals and start with 60000 ms.
     */
    final void resetGame() {
        this.gameStarted = false;
        score = 0;
        System.out.println("gamePoints == 0");
        crystalCount = 0;
        superCount = 0;
        this.needsRefresh = false;
        this.selectedCount = 0;
        this.selection[0] = -1;
        this.selection[1] = -1;
        this.swapPhase = 0;
        this.allHintsActive = false;
        this.superMeter = 0;
        this.shownMeter = 0;
        this.decayTimer = 0;
        this.superActive = false;
        this.superTimer = 0;
        this.meterRising = false;
        crystalCount = 0;
        // Example: a bonusLevels[8] of -1 gives crystalMax 5 and a 20-slot bar, and level 0 gives
        // 6 and 25 slots. crystalStep divides by crystalCapacity, so the capacity has to stay
        // above 0.
        crystalMax = (byte) (5 + this.bonusLevels[8] + 1);
        this.crystalCapacity = (short) (5 * (crystalMax - 1));
        this.shuffleLeft = 2;
        this.crystalRow = new byte[this.crystalCapacity];
        this.crystalStep = Math.abs((this.gameImages[17].getHeight() << 16) / this.crystalCapacity);
        this.crystalTarget = 16384000;
        // The stack starts one crystal image height below y 250 and is raised into view as
        // crystals arrive.
        this.crystalLevel = 250 + this.crystalImages[0].getHeight() << 16;
        this.targetTotem = -1;
        this.crystalFilling = false;
        for (int index = 0; index < this.bonusFrames.length; index++) {
            this.bonusFrames[index] = 0;
        }
        this.hasSpecialChips = false;
        this.spawnSpecialPending = false;
        this.bonusAnimTimer = 0;
        this.chipsBlasted = 0;
        this.lastBonusType = -1;
        scoreMultiplier = 1;
        this.scorePops.removeAllElements();
        this.scorePositions.removeAllElements();
        this.scoreTimers.removeAllElements();
        this.popMultipliers.removeAllElements();
        this.removedEffects.removeAllElements();
        this.flyingCrystals.removeAllElements();
        this.popTotal = 0;
        this.blastLimit = 0;
        this.blastCount = 0;
        // Same code decoding as buildLevelBoard, applied here without its stageIndex 3 exception.
        if (bonusMode) {
            for (int col = 0; col < 9; col++) {
                for (int row = 0; row < 9; row++) {
                    int bonus = -1;
                    if (this.cells[row][col] != null) {
                        this.cells[row][col] = null;
                    }
                    if (row != 0 && col != 0 && row != 8 && col != 8) {
                        byte code;
                        switch (code = this.levelData[3 * Game.bonusLevelIdx + this.stageIndex][col - 1 + (row - 1) * 7]) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                this.boardValues[row][col] = (byte) (code + 10);
                                break;
                            case 15:
                                this.boardValues[row][col] = 1;
                                break;
                            case 20:
                                this.boardValues[row][col] = 17;
                                break;
                            case 24:
                            case 25:
                            case 26:
                            case 27:
                            case 28:
                            case 29:
                            case 30:
                                this.boardValues[row][col] = (byte) (code + 10 - 24);
                                bonus = 0;
                                break;
                            case 31:
                            case 32:
                            case 33:
                            case 34:
                            case 35:
                            case 36:
                            case 37:
                                bonus = 2;
                                this.boardValues[row][col] = (byte) (code + 10 - 31);
                                break;
                            default:
                                break;
                        }
                    } else {
                        this.boardValues[row][col] = -1;
                    }
                    this.cells[row][col] = new Chip();
                    this.cells[row][col].init(this.boardValues[row][col], col, row - 7, (byte) 0);
                    if (bonus >= 0) {
                        this.cells[row][col].bonus = (byte) bonus;
                        this.hasSpecialChips = true;
                    }
                    this.cells[row][col].setFallDistance(7);
                    this.cells[row][col].delay = (short) (col * 250);
                }
            }
            this.levelWon = false;
            this.savedIndex = -1;
            // Bonus stages fix their own upgrades. Bonus 2 then clears every chip of its colour,
            // and bonus 0 blasts the 3 x 3 plus, except on stage 0 of bonus level 4 and stage 1 of
            // bonus level 6, where it blasts the 5 x 5 square without corners.
            this.bonusLevels[2] = 1;
            this.saveRequested = true;
            this.bonusLevels[0] = 0;
            this.bonusLevels[2] = 1;
            if (Game.bonusLevelIdx == 4 && this.stageIndex == 0 || Game.bonusLevelIdx == 6 && this.stageIndex == 1) {
                this.bonusLevels[0] = 3;
            }
            this.moveCount = 0;
        } else {
            // Every interior value is set to 1 just below, so each interior cell takes the first
            // branch and each border cell takes the last one.
            for (int col = 0; col < 9; col++) {
                boolean columnOpen = true;
                for (int row = 0; row < 9; row++) {
                    if (this.cells[row][col] != null) {
                        this.cells[row][col] = null;
                    }
                    if (row != 0 && col != 0 && row != 8 && col != 8) {
                        this.boardValues[row][col] = 1;
                    } else {
                        this.boardValues[row][col] = -1;
                    }
                    this.cells[row][col] = new Chip();
                    if (this.boardValues[row][col] == 1) {
                        columnOpen = true;
                        // On a first load without a restart, the cell stays empty so dropChips
                        // fills the board from above; otherwise a random colour 10..14 is placed.
                        if (!Game.restartRequested && this.loading) {
                            this.cells[row][col].init(this.boardValues[row][col], col, row - 7, (byte) 0);
                        } else {
                            this.boardValues[row][col] = (byte) (10 + Game.random(5));
                            this.cells[row][col].init(this.boardValues[row][col], col, row - 7, (byte) 0);
                        }
                    } else if (this.boardValues[row][col] >= 18) {
                        columnOpen = true;
                        byte freezeLevel = this.boardValues[row][col];
                        this.boardValues[row][col] = (byte) (10 + Game.random(5));
                        this.cells[row][col].init(this.boardValues[row][col], col, row - 7, freezeLevel);
                    } else {
                        // columnOpen closes at the first border cell found after open cells. For
                        // columns 1..7, row 0 records -1, the interior reopens it, and row 8
                        // records 7, the bottom interior row. Border columns keep -1.
                        if (this.boardValues[row][col] == 0 && columnOpen) {
                            columnOpen = false;
                            this.columnBlockRow[col] = (byte) (row - 1);
                        }
                        if (this.boardValues[row][col] == -1 && columnOpen) {
                            columnOpen = false;
                            this.columnBlockRow[col] = (byte) (row - 1);
                        }
                        if (!Game.restartRequested && this.loading) {
                            this.cells[row][col].init(this.boardValues[row][col], col, row - 7, (byte) 0);
                            if (this.boardValues[row][col] == 2) {
                                // During a first load, border cells take their lock or freeze
                                // level from Game.savedCells at row * 9 + col.
                                this.cells[row][col].lockLevel = Game.savedCells[row * 9 + col];
                            } else {
                                this.cells[row][col].freezeLevel = Game.savedCells[row * 9 + col];
                            }
                        } else {
                            this.cells[row][col].init(this.boardValues[row][col], col, row - 7, (byte) 0);
                        }
                    }
                    this.cells[row][col].setFallDistance(7);
                    this.cells[row][col].delay = (short) (col * 250);
                }
            }
            // On a first load the interior is still empty (type 1), so findMatches finds no run
            // and nothing changes here.
            this.breakStartingRuns();
            byte[] position = new byte[2];
            // Crystal chips at the start: 4 without the upgrade, otherwise 5-8 from startCrystalCounts
            // by bonusLevels[6]. Each lands on a cell that has none.
            if (this.bonusLevels[6] == -1) {
                for (int index = 0; index < 4; index++) {
                    do {
                        position[0] = (byte) (Game.random(7) + 1);
                        position[1] = (byte) (Game.random(7) + 1);
                    } while (this.cells[position[0]][position[1]].hasCrystal);
                    this.cells[position[0]][position[1]].hasCrystal = true;
                }
            } else {
                for (int index = 0; index < this.startCrystalCounts[this.bonusLevels[6]]; index++) {
                    do {
                        position[0] = (byte) (Game.random(7) + 1);
                        position[1] = (byte) (Game.random(7) + 1);
                    } while (this.cells[position[0]][position[1]].hasCrystal);
                    this.cells[position[0]][position[1]].hasCrystal = true;
                }
            }
        }
        this.cursorCol = 4;
        this.cursorRow = 4;
        this.cursorTargetX = 4 + 29 * this.cursorCol << 16;
        this.cursorTargetY = 33 + 29 * this.cursorRow << 16;
        this.cursorX = this.cursorTargetX;
        this.cursorY = this.cursorTargetY;
        this.inputMode = 1;
        // Timed rounds count down from 60000 ms, and bonus stages count up from 0 to show the
        // elapsed time.
        this.timeLeft = bonusMode ? 0 : 60000;
        this.timeTotal = bonusMode ? 0 : 60000;
        this.boardDirty = true;
        this.animating = true;
        System.out.println(this.timeTotal);
        this.arrowShowTime = 0;
        this.arrowShowing = false;
        this.arrowFlip = false;
        // With introPlaying set, the next update calls play the splash and skip every board step.
        this.introPlaying = true;
        this.roundEndPending = false;
        this.introTimer = 0;
        this.splashTextDelay = -10;
        this.splashTextShown = false;
        this.countdownFrame = 0;
        this.splashTextClock = 0;
        this.splashHeight = 0;
        this.panelRetracting = false;
        idleTime = 0;
        this.active = true;
        Game.restartRequested = false;
        Game.saveProgress(true);
    }

    // Hint pairs are packed as (col1 << 24) + (row1 << 16) + (col2 << 8) + row2.
    private boolean findMatches(boolean apply) {
        // When apply is false the method only detects runs. breakStartingRuns uses it this way
        // on a fresh board: cells are marked and nothing is scored. Hint pairs and pending score
        // pops are cleared on every call regardless.
        verticalMatch = false;
        byte longestVertical = 0;
        byte longestHorizontal = 0;
        byte[] matchedTotems = {-2, -2};
        this.hintIndex = 0;
        this.hintPairs.removeAllElements();
        boolean found = false;
        // One pass over the interior checks each cell as the middle of a vertical run of three and
        // of a horizontal one. A longer run shows up as several overlapping middles, so a run of
        // five along a row lifts horizontalRun to 3 before it ends.
        for (int row = 1; row < 8; row++) {
            for (int col = 1; col < 8; col++) {
                this.markedCells[row][col] = false;
            }
        }
        byte[] lineCounts = new byte[7];
        byte[] verticalRuns = new byte[7];
        int popY = 0;
        int popX = 0;
        for (int row = 1; row < 8; row++) {
            int horizontalRun = 0;
            for (int col = 1; col < 8; col++) {
                byte value;
                // Only values 10 and up are checked. Empty and border cells (1, -1) never start a
                // run, and 17 is excluded from both directions.
                if ((value = this.boardValues[row][col]) >= 10) {
                    if (this.boardValues[row - 1][col] == value && this.boardValues[row + 1][col] == value && value != 17) {
                        this.markedCells[row][col] = true;
                        this.markedCells[row - 1][col] = true;
                        this.markedCells[row + 1][col] = true;
                        found = true;
                        // verticalRuns counts consecutive vertical middles per column, going down
                        // the rows. The count is read and cleared at the first cell below that is
                        // not a middle.
                        verticalRuns[col - 1]++;
                        verticalMatch = true;
                        if (longestVertical < verticalRuns[col - 1]) {
                            longestVertical = verticalRuns[col - 1];
                        }
                        // Adds 3 per middle, so the chips that overlapping middles share are
                        // counted again: a run of four adds 6.
                        matchedChipCount += 3;
                        // Colours are collected as totems only in timed mode and on the pass that
                        // judges a player's swap (swapPhase above 0). matchedTotems keeps up to
                        // two distinct totems, with -2 marking an empty slot.
                        if (!bonusMode && this.swapPhase > 0 && (matchedTotems[0] != this.targetTotem || matchedTotems[1] != this.targetTotem)) {
                            byte totem = (byte) indexOf(this.colorMap, (byte) (value - 10));
                            if (matchedTotems[0] == -2 && matchedTotems[0] != totem) {
                                matchedTotems[0] = totem;
                            } else if (matchedTotems[1] == -2 && matchedTotems[0] != totem && matchedTotems[1] != totem) {
                                matchedTotems[1] = totem;
                            }
                        }
                        // A bonus 1 chip in the run sets chainBonus. That multiplies this pass and
                        // later ones by bonusMultipliers[bonusLevels[1]] until update clears the
                        // flag on a still board.
                        if (this.cells[row][col].bonus == 1 || this.cells[row - 1][col].bonus == 1 || this.cells[row + 1][col].bonus == 1) {
                            this.chainBonus = true;
                        }
                    } else {
                        // The else branch looks for near misses. addHints gets a pair of same
                        // coloured neighbours and the cell beyond them, and it records swaps that
                        // would bring a third chip of that colour there.
                        if (row < 7 && this.boardValues[row - 1][col] == value) {
                            this.addHints(value, (byte) col, (byte) row, (byte) col, (byte) (row + 1));
                        }
                        if (row > 0 && this.boardValues[row + 1][col] == value) {
                            this.addHints(value, (byte) col, (byte) row, (byte) col, (byte) (row - 1));
                        }
                        // Gap pattern: the cells above and below share a colour, so sliding a chip
                        // of that colour in from the left or the right would complete a vertical
                        // run through this cell.
                        if (row > 0 && row < 7 && this.boardValues[row - 1][col] == this.boardValues[row + 1][col] && this.boardValues[row + 1][col] >= 10
                                && this.cells[row][col].freezeLevel == 0 && this.boardValues[row + 1][col] != 17) {
                            byte other = this.boardValues[row + 1][col];
                            if (col > 0 && this.boardValues[row][col - 1] == other && this.cells[row][col - 1].freezeLevel == 0
                                    && !this.hintPairs.contains(new Integer((col - 1 << 24) + (row << 16) + (col << 8) + row))) {
                                this.hintPairs.addElement(new Integer((col - 1 << 24) + (row << 16) + (col << 8) + row));
                            }
                            if (col < 7 && this.boardValues[row][col + 1] == other && this.cells[row][col + 1].freezeLevel == 0
                                    && !this.hintPairs.contains(new Integer((col << 24) + (row << 16) + (col + 1 << 8) + row))) {
                                this.hintPairs.addElement(new Integer((col << 24) + (row << 16) + (col + 1 << 8) + row));
                            }
                        }
                        // A vertical run that has just ended above this cell puts the popup over
                        // its middle. Example: at row 5 after one middle (rows 2..4), popY = 47 +
                        // 145 - 43 = 149, and popX is the column's left edge.
                        if (verticalRuns[col - 1] > 0) {
                            popY = 47 + row * 29 - 29 * (verticalRuns[col - 1] + 2) / 2;
                            popX = 18 + col * 29 - 29;
                            if (!bonusMode) {
                                this.popMultipliers.addElement(new Byte(this.comboIndex));
                            }
                        }
                        // lineCounts is indexed by middles + 2, which is the run length. Index 2
                        // counts every cell outside a run, and indices 3..6 count runs of that
                        // length.
                        lineCounts[verticalRuns[col - 1] + 2]++;
                        verticalRuns[col - 1] = 0;
                    }
                    if (this.boardValues[row][col - 1] == value && this.boardValues[row][col + 1] == value && value != 17) {
                        this.markedCells[row][col] = true;
                        this.markedCells[row][col - 1] = true;
                        this.markedCells[row][col + 1] = true;
                        found = true;
                        horizontalRun++;
                        matchedChipCount += 3;
                        if (longestHorizontal < horizontalRun) {
                            longestHorizontal = (byte) horizontalRun;
                        }
                        if (!bonusMode && this.swapPhase > 0 && (matchedTotems[0] != this.targetTotem || matchedTotems[1] != this.targetTotem)) {
                            byte totem = (byte) indexOf(this.colorMap, (byte) (value - 10));
                            if (matchedTotems[0] == -2 && matchedTotems[0] != totem) {
                                matchedTotems[0] = totem;
                            } else if (matchedTotems[1] == -2 && matchedTotems[0] != totem && matchedTotems[1] != totem) {
                                matchedTotems[1] = totem;
                            }
                        }
                        if (this.cells[row][col].bonus == 1 || this.cells[row][col - 1].bonus == 1 || this.cells[row][col + 1].bonus == 1) {
                            this.chainBonus = true;
                        }
                    } else {
                        if (col < 7 && this.boardValues[row][col - 1] == value) {
                            this.addHints(value, (byte) col, (byte) row, (byte) (col + 1), (byte) row);
                        }
                        if (col > 0 && this.boardValues[row][col + 1] == value) {
                            this.addHints(value, (byte) col, (byte) row, (byte) (col - 1), (byte) row);
                        }
                        if (col > 0 && col < 7 && this.boardValues[row][col - 1] == this.boardValues[row][col + 1] && this.boardValues[row][col + 1] >= 10
                                && this.cells[row][col].freezeLevel == 0 && this.boardValues[row][col + 1] != 17) {
                            byte other = this.boardValues[row][col + 1];
                            if (row > 0 && this.boardValues[row - 1][col] == other && this.cells[row - 1][col].freezeLevel == 0
                                    && !this.hintPairs.contains(new Integer((col << 24) + (row - 1 << 16) + (col << 8) + row))) {
                                this.hintPairs.addElement(new Integer((col << 24) + (row - 1 << 16) + (col << 8) + row));
                            }
                            if (row < 7 && this.boardValues[row + 1][col] == other && this.cells[row + 1][col].freezeLevel == 0
                                    && !this.hintPairs.contains(new Integer((col << 24) + (row << 16) + (col << 8) + (row + 1)))) {
                                this.hintPairs.addElement(new Integer((col << 24) + (row << 16) + (col << 8) + (row + 1)));
                            }
                        }
                        // A horizontal run ending just left of this cell puts the popup on the row
                        // centre, above the run's middle. Only the last run to end in the scan
                        // decides the position used below.
                        if (horizontalRun > 0) {
                            popY = 47 + row * 29 - 14;
                            popX = 18 + col * 29 - 29 * (horizontalRun + 2) / 2;
                            if (!bonusMode) {
                                this.popMultipliers.addElement(new Byte(this.comboIndex));
                            }
                        }
                        lineCounts[horizontalRun + 2]++;
                        horizontalRun = 0;
                    }
                }
            }
        }
        if (found && apply) {
            Game.vibrate();
            Game.playSound(0);
            // In bonus mode a matched move of two picked chips counts toward the stage goal shown
            // as moveCount/bonusGoal. It also queues an undo snapshot.
            if (bonusMode && this.selectedCount == 4) {
                this.saveRequested = true;
                this.moveCount++;
            }
            // On a swap pass that collected a totem, a run of four or more in a line requests a
            // new bonus chip, and a run of five or more requests a big one, which may be of bonus
            // 1, 2, 4 or 5.
            if (matchedTotems[0] != -2 && !bonusMode) {
                if (longestVertical > 1 || longestHorizontal > 1) {
                    this.spawnSpecialPending = true;
                }
                if (longestVertical > 2 || longestHorizontal > 2) {
                    this.spawnSpecialBig = true;
                }
                // A match in another colour retargets the totem and restarts its glow. When two
                // owned totems matched, the colour of the chip the player picked (lastSwapValue)
                // decides. A totemLevels entry of -1 is treated as not available, and with nothing
                // available the target becomes -1. Matching the current target again sets
                // totemReady, which update fires once the board settles.
                if (matchedTotems[0] != this.targetTotem && matchedTotems[1] != this.targetTotem) {
                    byte newTotem;
                    if (matchedTotems[1] != -2) {
                        if (this.totemLevels[matchedTotems[0]] != -1 && this.totemLevels[matchedTotems[1]] != -1) {
                            newTotem = (byte) indexOf(this.colorMap, (byte) (this.lastSwapValue - 10));
                        } else if (this.totemLevels[matchedTotems[0]] == -1) {
                            if (this.totemLevels[matchedTotems[1]] != -1) {
                                newTotem = matchedTotems[1];
                            } else {
                                newTotem = -1;
                            }
                        } else {
                            newTotem = matchedTotems[0];
                        }
                    } else {
                        if (this.totemLevels[matchedTotems[0]] == -1) {
                            newTotem = -1;
                        } else {
                            newTotem = matchedTotems[0];
                        }
                    }
                    this.targetTotem = newTotem;
                    this.totemReady = false;
                    this.totemFrame = 0;
                    if (this.orangeMode) {
                        this.shakeTimer = 0;
                        this.totemShaking = false;
                    }
                } else {
                    this.totemReady = true;
                    Game.totemCharges++;
                }
            }
            // Example: a single run of three gives lineScore 3 and a base of 100. On the first
            // pass chainLevel becomes 2, which gives 200 points. A run of four gives a base of
            // 200, so 400. Each bonus counted in chipsBlasted adds 700 to the base.
            int lineScore = 0;
            for (int length = 3; length < 7; length++) {
                lineScore += length * lineCounts[length];
            }
            this.chainLevel++;
            int baseScore = Math.max(lineScore - 2, 1) * 100 + this.chipsBlasted * 700;
            int gained = baseScore * this.chainLevel;
            if (this.chainBonus) {
                gained *= this.bonusMultipliers[this.bonusLevels[1]];
            }
            // Super mode doubles the pass after any chain bonus factor has been applied.
            if (this.superActive) {
                gained <<= 1;
                System.out.println("Super game!");
            }
            score += gained;
            this.comboIndex++;
            if (!bonusMode) {
                this.scorePops.addElement(new Integer(gained));
                this.scorePositions.addElement(new Integer((popX << 16) + popY));
                this.scoreTimers.addElement(new Integer(2000));
                this.popTotal += gained;
                if (this.popTotal >= 100000) {
                    Game.achievements[7] = true;
                }
                // Each scoring pass adds 10 to the meter. Reaching 120 starts super mode and
                // counts it in Game.superModeCount and in this round's superCount. That sets
                // achievement 2 at 100 in total and achievement 6 on a second start in one round.
                this.superMeter += 10;
                if (this.superMeter >= 120 && !this.superActive) {
                    this.superActive = true;
                    Game.vibrate();
                    Game.playSound(8);
                    Game.superModeCount++;
                    superCount++;
                    if (Game.superModeCount >= 100 && !Game.achievements[2]) {
                        Game.achievements[2] = true;
                    }
                    if (superCount > 1 && !Game.achievements[6]) {
                        Game.achievements[6] = true;
                    }
                }
                this.decayTimer = 0;
                this.meterRising = true;
            }
            // The fifth scoring pass in one cascade, which lifts comboIndex to 6, sets achievement
            // 15.
            if (this.comboIndex == 6) {
                Game.achievements[15] = true;
            }
            if (!bonusMode) {
                Game.bestMoveScore = gained > Game.bestMoveScore ? gained : Game.bestMoveScore;
            }
        } else {
            // A pass without runs, or any call with apply false, resets chainLevel to 1 and
            // popTotal to 0.
            if (!apply) {
                this.scorePops.removeAllElements();
                this.scorePositions.removeAllElements();
                this.scoreTimers.removeAllElements();
                this.popMultipliers.removeAllElements();
            }
            this.popTotal = 0;
            this.chainLevel = 1;
        }
        // boardDirty is cleared on every call, and update sets it again when chips drop or the
        // board changes.
        this.boardDirty = false;
        return found;
    }

    /**
     * Draws value with score_font glyphs from left to right, starting at x and vertically centred
     * on y. Below 10000 every digit is drawn, as in 4321. From 10000 up, only the digits above the
     * hundreds are drawn, followed by glyph 12, so 123456 shows 123 and 45678 shows 45.
     */
    private void drawNumber(Graphics graphics, int x, int y, int value, boolean reservedFlag, boolean reservedFlag2) {
        int drawX = x;
        boolean compact = false;
        if (value >= 100000) {
            graphics.drawRegion(this.scoreFont, this.digitWidth * (value / 100000), 0, this.digitWidth, this.digitHeight, 0, x, y - (this.digitHeight >> 1), 0);
            drawX = x + this.digitWidth;
            value %= 100000;
            compact = true;
        }
        if (value >= 10000 || compact) {
            graphics.drawRegion(this.scoreFont, this.digitWidth * (value / 10000), 0, this.digitWidth, this.digitHeight, 0, drawX, y - (this.digitHeight >> 1), 0);
            drawX += this.digitWidth;
            value %= 10000;
            compact = true;
        }
        if (value >= 1000 || value == 0 || compact) {
            graphics.drawRegion(this.scoreFont, this.digitWidth * (value / 1000), 0, this.digitWidth, this.digitHeight, 0, drawX, y - (this.digitHeight >> 1), 0);
            drawX += this.digitWidth;
            value %= 1000;
        }
        if ((value >= 100 || value == 0) && !compact) {
            graphics.drawRegion(this.scoreFont, this.digitWidth * (value / 100), 0, this.digitWidth, this.digitHeight, 0, drawX, y - (this.digitHeight >> 1), 0);
            drawX += this.digitWidth;
            value %= 100;
        }
        if ((value >= 10 || value == 0) && !compact) {
            graphics.drawRegion(this.scoreFont, this.digitWidth * (value / 10), 0, this.digitWidth, this.digitHeight, 0, drawX, y - (this.digitHeight >> 1), 0);
            drawX += this.digitWidth;
        }
        if (!compact) {
            graphics.drawRegion(this.scoreFont, this.digitWidth * (value % 10), 0, this.digitWidth, this.digitHeight, 0, drawX, y - (this.digitHeight >> 1), 0);
            return;
        }
        // Large values end with the thousands sign glyph.
        graphics.drawRegion(this.scoreFont, this.digitWidth * 12, 0, this.digitWidth, this.digitHeight, 0, drawX, y - (this.digitHeight >> 1), 0);
    }

    /**
     * Given a same coloured pair ending next to (targetCol, targetRow), records each neighbour of
     * the target cell that holds the colour, except the pair's own cell, as a swap that completes
     * a run. The target must have a value of 2 or more, not 8 or 9, and must not be frozen. The
     * neighbour must be unfrozen and not 8, 9 or 17. Duplicates are skipped, and the cell with the
     * smaller column or row is stored first.
     */
    private void addHints(byte color, byte col, byte row, byte targetCol, byte targetRow) {
        if (this.boardValues[targetRow][targetCol] >= 2 && this.cells[targetRow][targetCol].freezeLevel <= 0 && this.boardValues[targetRow][targetCol] != 9 && this.boardValues[targetRow][targetCol] != 8) {
            if (targetCol > 0 && targetCol - 1 != col && this.boardValues[targetRow][targetCol - 1] == color && this.cells[targetRow][targetCol - 1].freezeLevel == 0 && this.boardValues[targetRow][targetCol - 1] != 9
                    && this.boardValues[targetRow][targetCol - 1] != 8 && this.boardValues[targetRow][targetCol - 1] != 17
                    && !this.hintPairs.contains(new Integer((targetCol - 1 << 24) + (targetRow << 16) + (targetCol << 8) + targetRow))) {
                this.hintPairs.addElement(new Integer((targetCol - 1 << 24) + (targetRow << 16) + (targetCol << 8) + targetRow));
            }
            if (targetCol < 7 && targetCol + 1 != col && this.boardValues[targetRow][targetCol + 1] == color && this.cells[targetRow][targetCol + 1].freezeLevel == 0 && this.boardValues[targetRow][targetCol + 1] != 9
                    && this.boardValues[targetRow][targetCol + 1] != 8 && this.boardValues[targetRow][targetCol + 1] != 17
                    && !this.hintPairs.contains(new Integer((targetCol << 24) + (targetRow << 16) + (targetCol + 1 << 8) + targetRow))) {
                this.hintPairs.addElement(new Integer((targetCol << 24) + (targetRow << 16) + (targetCol + 1 << 8) + targetRow));
            }
            if (targetRow > 0 && targetRow - 1 != row && this.boardValues[targetRow - 1][targetCol] == color && this.cells[targetRow - 1][targetCol].freezeLevel == 0 && this.boardValues[targetRow - 1][targetCol] != 9
                    && this.boardValues[targetRow - 1][targetCol] != 8 && this.boardValues[targetRow - 1][targetCol] != 17
                    && !this.hintPairs.contains(new Integer((targetCol << 24) + (targetRow - 1 << 16) + (targetCol << 8) + targetRow))) {
                this.hintPairs.addElement(new Integer((targetCol << 24) + (targetRow - 1 << 16) + (targetCol << 8) + targetRow));
            }
            if (targetRow < 7 && targetRow + 1 != row && this.boardValues[targetRow + 1][targetCol] == color && this.cells[targetRow + 1][targetCol].freezeLevel == 0 && this.boardValues[targetRow + 1][targetCol] != 9
                    && this.boardValues[targetRow + 1][targetCol] != 8 && this.boardValues[targetRow + 1][targetCol] != 17
                    && !this.hintPairs.contains(new Integer((targetCol << 24) + (targetRow << 16) + (targetCol << 8) + (targetRow + 1)))) {
                this.hintPairs.addElement(new Integer((targetCol << 24) + (targetRow << 16) + (targetCol << 8) + (targetRow + 1)));
            }
        }
    }

    // Moves chips down into emptied cells and spawns new ones on top.
    private boolean dropChips() {
        boolean moved = false;
        // Each column is scanned from the bottom up. emptyRows queues the rows still to fill,
        // lowest first, with first..count marking the part that is waiting. A falling chip takes
        // the lowest waiting row, and its old row joins the end of the queue.
        for (int col = 1; col < 8; col++) {
            short delay = 0;
            byte[] emptyRows = new byte[7];
            byte first = 0;
            byte count = 0;
            for (int row = 8; row > 0; row--) {
                if (this.boardValues[row][col] == 1) {
                    emptyRows[count++] = (byte) row;
                }
                // Example: rows 7 and 6 are empty and a chip sits at row 5. That chip falls 2 rows
                // into row 7 and row 5 is queued, so the chip at row 4 then falls into row 6.
                if (this.boardValues[row][col] > 1 && count - first > 0) {
                    // A chip with freezeLevel 45 or more stays put and blocks the fall. The empty
                    // cells below it get fresh empty chips, and the queue restarts above it.
                    if (this.cells[row][col].freezeLevel >= 45) {
                        System.out.println("element state freeze");
                        for (int index = first; index < count; index++) {
                            byte emptyRow = emptyRows[index];
                            this.cells[emptyRow][col] = null;
                            this.cells[emptyRow][col] = new Chip();
                            this.boardValues[emptyRow][col] = 1;
                            this.cells[emptyRow][col].init(this.boardValues[emptyRow][col], col, emptyRow, (byte) 0);
                        }
                        count = 0;
                        first = 0;
                    } else {
                        byte targetRow = emptyRows[first];
                        // The chip is placed by its own column field; boardValues for the cells it
                        // leaves and enters is not written here.
                        int chipColumn = this.cells[row][col].column;
                        this.cells[targetRow][chipColumn] = null;
                        this.cells[targetRow][chipColumn] = this.cells[row][col];
                        Chip chip = this.cells[targetRow][chipColumn];
                        // Fallen chips get delays of 0, 45, 90 ms and so on, from the bottom up.
                        chip.setFallDistance(emptyRows[first++] - this.cells[row][col].row);
                        this.cells[targetRow][chipColumn].delay = delay;
                        delay += 45;
                        moved = true;
                        emptyRows[count++] = (byte) row;
                    }
                }
            }
            // Rows still queued get new chips that start missing rows higher and fall in from
            // above the board. Example: with three rows left after two chips fell (delay 90), the
            // new chips get 225, 180 and 135 ms, lowest row first.
            if (count - first > 0) {
                int missing = count - first;
                short spawnDelay = (short) (delay + missing * 45);
                for (int index = first; index < count; index++) {
                    byte emptyRow = emptyRows[index];
                    this.cells[emptyRow][col] = null;
                    this.cells[emptyRow][col] = new Chip();
                    // A new chip becomes type 9 only when blastCount exceeds blastLimit and a 1 in
                    // 50 draw hits, and each such chip raises blastLimit. Bonus stages drop type 0
                    // chips instead of colours.
                    if (this.blastCount > this.blastLimit && Game.random(50) == 0) {
                        this.cells[emptyRow][col].init((byte) 9, col, emptyRow - missing, (byte) 0);
                        this.blastLimit++;
                    } else if (bonusMode) {
                        this.cells[emptyRow][col].init((byte) 0, col, emptyRow - missing, (byte) 0);
                    } else {
                        this.cells[emptyRow][col].init((byte) (10 + Game.random(5)), col, emptyRow - missing, (byte) 0);
                        if (this.pendingMarks > 0) {
                            this.cells[emptyRow][col].hasCrystal = true;
                            this.pendingMarks--;
                        }
                    }
                    this.cells[emptyRow][col].setFallDistance(missing);
                    this.cells[emptyRow][col].delay = spawnDelay;
                    spawnDelay -= 45;
                }
                moved = true;
            }
        }
        // True when anything fell or spawned. update stores the result in boardDirty, so
        // findMatches runs again once the chips settle.
        return moved;
    }

    /**
     * Records a tap or key press in selection as col,row pairs. selectedCount 2 means one chip is
     * picked and 4 means a swap is ready. Picking is refused while chips move, during endingRun,
     * totem, white or crystal mark effects, and during a bonus 0 or 3. It is also refused on frozen or
     * empty cells, on values 0, 8 and 9, and on 2-7 unless cheats are on.
     */
    private void selectCell(byte col, byte row, boolean fromPointer) {
        if (!this.animating && this.cells[row][col].type != 9 && this.cells[row][col].type != 8 && this.cells[row][col].type != 0) {
            if (!this.endingRun && !this.totemActive && !this.whiteActive && !this.crystalMarking && (!this.bonusTriggered || this.lastBonusType != 0 && this.lastBonusType != 3)) {
                if (this.cells[row][col].freezeLevel <= 0 && this.cells[row][col].type != 1) {
                    if (!Game.cheatsEnabled && this.cells[row][col].type >= 2 && this.cells[row][col].type <= 7) {
                        return;
                    }
                    if (this.selectedCount > 3) {
                        return;
                    }
                    // Picking the first chip again cancels the selection.
                    if (this.selection[0] == col && this.selection[1] == row) {
                        this.swapPhase = 0;
                        this.selectedCount = 0;
                        this.arrowFrame = 0;
                        this.arrowTimer = 0;
                        this.selection[0] = -1;
                        this.selection[1] = -1;
                        return;
                    }
                    this.selection[this.selectedCount++] = col;
                    this.selection[this.selectedCount++] = row;
                    this.cursorCol = col;
                    this.cursorRow = row;
                    this.cursorTargetX = 29 * this.cursorCol << 16;
                    this.cursorTargetY = 29 * this.cursorRow << 16;
                    if (this.selectedCount == 4) {
                        this.idleDuration = 0;
                        // Only orthogonal neighbours, at a Manhattan distance of 1, start a swap.
                        // Any other second pick is dropped and the first chip stays picked.
                        if (Math.abs(this.selection[0] - this.selection[2]) + Math.abs(this.selection[1] - this.selection[3]) == 1) {
                            this.swapPhase = 1;
                            this.arrowFrame = 0;
                            this.arrowTimer = 0;
                            return;
                        }
                        this.selectedCount = 2;
                    }
                }
            }
            return;
        }
        System.out.println("element warp");
    }

    /**
     * Called once per frame with the elapsed milliseconds. In state 4 it advances every timer and
     * animation, then resolves swaps, removals, matches, totems, bonuses, drops and refills in
     * that order, and ends with round-end, achievement and tutorial checks. Most board steps wait
     * for animating and boardDirty to be false, so the board changes only between animations.
     * State 3 passes on to 4 and state 5 back to 3.
     */
    final void update(long delta) {
        if (releasing) {
            return;
        }
        // States 0..2 form a chain of prompt screens opened through Game.openScreen, each one
        // skipped when Game.skipPrompts is set.
        if (this.state == 0) {
            if (!Game.skipPrompts && Game.restartRequested) {
                this.active = false;
                Game.openScreen((byte) 1, (byte) 0);
                this.state = 2;
            } else {
                this.state = 3;
            }
        } else if (this.state == 1) {
            if (Game.skipPrompts) {
                this.state = 3;
            } else {
                this.active = false;
                Game.openScreen((byte) 2, (byte) 0);
                this.state = 2;
            }
        } else if (this.state == 2) {
            if (Game.skipPrompts) {
                this.state = 3;
            } else {
                this.active = false;
                Game.openScreen((byte) 5, (byte) 0);
                this.state = 3;
            }
        } else if (this.state == 3) {
            // The first visit loads the resources, and loadGameField already calls resetGame;
            // later visits only reset the board.
            if (!this.resourcesReady) {
                Game.showLoading((byte) 20);
                this.loadGameField();
                Game.loadingStep();
                this.resourcesReady = true;
                this.state = 4;
            } else {
                this.state = 4;
                this.resetGame();
            }
        } else if (this.state == 4) {
            // Cursor positions are 16.16 fixed point.
            if (this.cursorArriving) {
                if (!this.cursorMoving) {
                    // Velocity is fixed when the glide starts. Each axis is clamped at the target,
                    // so the cursor stops exactly on it and the glide then ends.
                    int distanceX = this.cursorTargetX - this.cursorX;
                    this.cursorVelY = (this.cursorTargetY - this.cursorY) / 100;
                    this.cursorVelX = distanceX / 100;
                    this.cursorMoving = true;
                } else {
                    this.cursorY = (int) (this.cursorY + this.cursorVelY * delta);
                    this.cursorX = (int) (this.cursorX + this.cursorVelX * delta);
                    if (this.cursorVelX < 0) {
                        this.cursorX = this.cursorX < this.cursorTargetX ? this.cursorTargetX : this.cursorX;
                    } else if (this.cursorVelX > 0) {
                        this.cursorX = this.cursorX > this.cursorTargetX ? this.cursorTargetX : this.cursorX;
                    }
                    if (this.cursorVelY < 0) {
                        this.cursorY = this.cursorY < this.cursorTargetY ? this.cursorTargetY : this.cursorY;
                    } else if (this.cursorVelY > 0) {
                        this.cursorY = this.cursorY > this.cursorTargetY ? this.cursorTargetY : this.cursorY;
                    }
                    if (this.cursorTargetX == this.cursorX && this.cursorTargetY == this.cursorY) {
                        this.cursorMoving = false;
                        this.cursorArriving = false;
                    }
                }
            }
            // Each popup's 2000 ms timer runs down. An expired popup is removed from the three
            // parallel lists, and every multiplier badge is dropped with it.
            if (this.scorePops.size() > 0) {
                for (int index = 0; index < this.scorePops.size(); index++) {
                    int timer = (Integer) this.scoreTimers.elementAt(index);
                    int remaining = (int) (timer - delta);
                    if (remaining < 0) {
                        this.scorePops.removeElementAt(index);
                        this.scorePositions.removeElementAt(index);
                        this.scoreTimers.removeElementAt(index);
                        this.popMultipliers.removeAllElements();
                    } else {
                        this.scoreTimers.setElementAt(new Integer(remaining), index);
                    }
                }
            }
            // A hint arrow starts after 4000 ms without animation, or on request, and never in
            // bonus mode. It cycles through hintPairs one pair per showing via hintIndex.
            if (this.hintPairs.size() > 0 && !this.arrowShowing && !this.animating && (this.hintRequested || this.idleDuration >= 4000) && !bonusMode) {
                int pair = (Integer) this.hintPairs.elementAt(this.hintIndex);
                byte nextIndex;
                if (this.hintIndex + 1 < this.hintPairs.size()) {
                    nextIndex = (byte) (this.hintIndex + 1);
                } else {
                    nextIndex = 0;
                }
                this.hintIndex = nextIndex;
                // Pair fields are read back with the packing used by findMatches: bits 24..31 and
                // 16..23 give the first cell, bits 8..15 and 0..7 the second.
                this.arrowEnds[0] = (short) (18 + 29 * ((pair >> 24) - 1));
                this.arrowEnds[1] = (short) (47 + 29 * ((pair >> 16 & 0xff) - 1));
                this.arrowEnds[2] = (short) (47 + 29 * ((pair >> 8 & 0xff) - 1));
                this.arrowEnds[3] = (short) (76 + 29 * ((pair & 0xff) - 1));
                // arrowHorizontal is false when both cells share a column.
                if (pair >> 24 == (pair >> 8 & 0xff)) {
                    this.arrowHorizontal = false;
                } else {
                    this.arrowHorizontal = true;
                }
                // The whole trail starts collapsed on the first corner.
                for (int index = 0; index < 20; index++) {
                    this.arrowPath[2 * index] = this.arrowEnds[0];
                    this.arrowPath[2 * index + 1] = this.arrowEnds[1];
                }
                this.arrowShowTime = 0;
                this.arrowShowing = true;
                this.arrowFlip = false;
            } else if (this.arrowShowing) {
                // Any animation hides the arrow. Otherwise it shows for 4000 ms, after which the
                // idle count restarts.
                if (this.animating) {
                    this.arrowShowing = false;
                    this.hintRequested = false;
                }
                if (this.arrowShowTime > 4000) {
                    this.idleDuration = 0;
                    this.hintRequested = false;
                    this.arrowShowing = false;
                } else {
                    this.arrowShowTime = (short) (this.arrowShowTime + delta);
                }
            }
            if (!this.gameStarted && !this.animating) {
                this.gameStarted = true;
            }
            // idleDuration counts still time once the first settle has happened; gameStarted also
            // lets the clock run further down.
            if (this.gameStarted && !this.animating) {
                this.idleDuration = (short) (this.idleDuration + delta);
            } else {
                this.idleDuration = 0;
            }
            // subTick gains 174 units per second, so a 50 ms frame adds 8. Each 4 units shift the
            // trail one point and move its head up to 4 pixels around the corner rectangle, and
            // remainingStep carries what is left past a corner onto the next edge.
            if (this.arrowShowing) {
                int step = (int) (delta * 174L) / 1000;
                this.arrowSubTick += step;
                int remainingStep = 4;
                while (this.arrowSubTick > 4) {
                    this.arrowSubTick -= 4;
                    for (int index = 19; index > 0; index--) {
                        this.arrowPath[2 * index] = this.arrowPath[2 * (index - 1)];
                        this.arrowPath[2 * index + 1] = this.arrowPath[2 * (index - 1) + 1];
                    }
                    if (this.arrowPath[1] == this.arrowEnds[1]) {
                        if (this.arrowPath[0] + remainingStep < this.arrowEnds[2]) {
                            this.arrowPath[0] += remainingStep;
                        } else {
                            remainingStep -= this.arrowEnds[2] - this.arrowPath[0];
                            this.arrowPath[0] = this.arrowEnds[2];
                        }
                    }
                    if (this.arrowPath[0] == this.arrowEnds[2]) {
                        if (this.arrowPath[1] + remainingStep < this.arrowEnds[3]) {
                            this.arrowPath[1] += remainingStep;
                        } else {
                            remainingStep -= this.arrowEnds[3] - this.arrowPath[1];
                            this.arrowPath[1] = this.arrowEnds[3];
                        }
                    }
                    if (this.arrowPath[1] == this.arrowEnds[3]) {
                        if (this.arrowPath[0] - remainingStep > this.arrowEnds[0]) {
                            this.arrowPath[0] -= remainingStep;
                        } else {
                            remainingStep -= this.arrowPath[0] - this.arrowEnds[0];
                            this.arrowPath[0] = this.arrowEnds[0];
                        }
                    }
                    if (this.arrowPath[0] == this.arrowEnds[0]) {
                        if (this.arrowPath[1] - remainingStep > this.arrowEnds[1]) {
                            this.arrowPath[1] -= remainingStep;
                        } else {
                            remainingStep -= this.arrowPath[1] - this.arrowEnds[1];
                            this.arrowPath[1] = this.arrowEnds[1];
                        }
                    }
                }
            }
            // A board without moves is rebuilt. Bonus stages count this as a failed stage: the
            // round-end splash shows and the layout is rebuilt. Timed rounds clear the pick,
            // scatter the chips and refill once they have left (refillRequest 2).
            if (this.refillRequest == 1) {
                if (bonusMode) {
                    this.roundEndPending = true;
                    this.buildLevelBoard();
                    this.savedIndex = -1;
                    this.saveRequested = true;
                    this.refillRequest = 0;
                    System.out.println("refill");
                } else {
                    this.selectedCount = 0;
                    this.selection[0] = -1;
                    this.selection[1] = -1;
                    this.arrowTimer = 0;
                    this.fieldReady = false;
                    this.refillRequest = 2;
                    this.scatterCells();
                }
            }
            // Every 10000 ms the row offsets are drawn again with shifts of -20..19 pixels, and
            // fieldReady is cleared.
            if (this.idleClock < 10000) {
                this.idleClock = (int) (this.idleClock + delta);
            } else {
                for (int row = 1; row < 8; row++) {
                    this.scrollOffsets[row] = -(row * 29 << 16) + (-20 + Game.random(40) << 16);
                }
                this.fieldReady = false;
                this.idleClock = 0;
            }
            // While one chip is picked, arrowFrame steps once per 50 ms and wraps at 12.
            if (this.arrowTimer > 50) {
                this.arrowFrame += this.arrowTimer / 50;
                this.arrowTimer %= 50;
                this.arrowFrame = this.arrowFrame < 12 ? this.arrowFrame : (byte) (this.arrowFrame % 12);
            } else if (this.selectedCount == 2) {
                this.arrowTimer = (short) (this.arrowTimer + delta);
            }
            // blinkFrame cycles through 0..5, stepping once the timer passes 150 ms.
            if (this.blinkTimer > 150) {
                if (this.blinkFrame == 5) {
                    this.blinkFrame = 0;
                } else {
                    this.blinkFrame++;
                }
                this.blinkTimer = 0;
            } else {
                this.blinkTimer = (int) (this.blinkTimer + delta);
            }
            if (this.selectedCount == 2 || this.selectedCount == 4) {
                this.pulseValue = (int) (this.pulseValue + delta * 10000L);
                if (this.pulseValue > 3801088) {
                    this.pulseValue = -3801088;
                }
            }
            // During the start splash the panel opens 10 pixels per frame and its text appears
            // after 120 ms. Play is frozen by the return below. The splash ends after 2000 ms, or
            // 3000 ms in bonus mode.
            if (this.introPlaying) {
                if (this.splashHeight < 101 && !this.panelRetracting) {
                    this.splashHeight += 10;
                } else if (this.splashTextDelay > 0 && this.panelRetracting) {
                    this.splashHeight = (short) (this.splashHeight - delta);
                }
                if (!this.splashTextShown) {
                    this.splashTextDelay = (short) (this.splashTextDelay + delta);
                }
                if (this.splashTextDelay >= 120 && this.introTimer < 1000) {
                    this.splashTextShown = true;
                    this.splashTextDelay = 120;
                }
                // Bonus stages show the instruction text first and the stage label after 1000 ms,
                // and retract after 2000 ms. Timed rounds play three countdown frames 500 ms apart
                // and retract after the third.
                if (this.splashTextShown) {
                    if (bonusMode) {
                        if (this.splashTextClock > 1000) {
                            this.stageLabelShown = true;
                        }
                        if (this.splashTextClock > 2000) {
                            this.splashTextClock = 0;
                            this.splashTextShown = false;
                            this.panelRetracting = true;
                        }
                        this.splashTextClock = (short) (this.splashTextClock + delta);
                    } else {
                        if (!this.countdownSoundPlayed) {
                            Game.playSound(14);
                            this.countdownSoundPlayed = true;
                        }
                        if (this.splashTextClock > 500) {
                            this.countdownFrame++;
                            this.splashTextClock = 0;
                        } else {
                            this.splashTextClock = (short) (this.splashTextClock + delta);
                        }
                        if (this.countdownFrame == 3) {
                            this.countdownFrame = 0;
                            this.splashTextClock = 0;
                            this.splashTextShown = false;
                            this.panelRetracting = true;
                        }
                    }
                }
                this.introTimer = (int) (this.introTimer + delta);
                if (this.introTimer > (bonusMode ? 3000 : 2000)) {
                    this.introPlaying = false;
                    this.panelRetracting = false;
                    this.splashHeight = 0;
                    this.stageLabelShown = false;
                    this.introTimer = 0;
                    this.countdownSoundPlayed = false;
                }
                return;
            }
            // The round-end splash opens by delta pixels per ms, shows its text after about 130
            // ms, starts closing at 1500 ms and finishes after 2000 ms. Timed rounds then start
            // endingRun and show message 22. Bonus stages set the intro flag and go to state 5,
            // which either sets up the next stage or closes the level.
            if (!this.animating && this.roundEndPending) {
                if (this.splashHeight < 101 && !this.panelRetracting) {
                    this.splashHeight = (short) (this.splashHeight + delta);
                } else if (this.splashTextDelay > 0 && this.panelRetracting) {
                    this.splashHeight = (short) (this.splashHeight - delta);
                }
                if (!this.splashTextShown) {
                    this.splashTextDelay = (short) (this.splashTextDelay + delta);
                }
                if (this.splashTextDelay >= 120 && this.introTimer < 1000) {
                    this.splashTextShown = true;
                    this.splashTextDelay = 120;
                }
                if (this.introTimer >= 1500) {
                    this.splashTextShown = false;
                    this.panelRetracting = true;
                }
                if (this.introTimer > 2000) {
                    this.roundEndPending = false;
                    this.panelRetracting = false;
                    this.introTimer = 0;
                    this.splashTextDelay = -10;
                    if (!bonusMode) {
                        this.endingRun = true;
                        this.splashHeight = 0;
                        Game.showMessage((short) 22, 10000, (byte) 0);
                        Game.messageText = null;
                        Game.messageVisible = false;
                    } else {
                        this.introPlaying = true;
                        this.state = 5;
                    }
                }
                this.introTimer = (int) (this.introTimer + delta);
                return;
            }
            // During endingRun every chip that still carries a bonus is marked on every frame, so
            // all leftover bonuses fire before the results.
            if (this.endingRun && !bonusMode) {
                for (int row = 8; row > 0; row--) {
                    for (int col = 0; col < 9; col++) {
                        if (this.cells[row][col].bonus != -1 && this.boardValues[row][col] != 1) {
                            this.markedCells[row][col] = true;
                        }
                    }
                }
            }
            // animating is rebuilt from scratch by the chip updates and the steps below.
            this.animating = false;
            // Phase 1 starts both chips moving toward each other's cell. The arrays are swapped
            // only once they stop, in phase 2 below.
            if (this.swapPhase == 1) {
                this.cells[this.selection[1]][this.selection[0]].moveTo(this.selection[2], this.selection[3]);
                this.cells[this.selection[3]][this.selection[2]].moveTo(this.selection[0], this.selection[1]);
                this.swapPhase = 2;
            }
            // Bottom-up pass over every cell. A marked chip either survives (its mark is dropped),
            // has finished (its removal is processed and the cell emptied), or is told to start
            // dying. Every chip's own update then runs and feeds animating.
            for (int row = 8; row > 0; row--) {
                for (int col = 0; col < 9; col++) {
                    if (this.markedCells[row][col]) {
                        if (this.cells[row][col].survives) {
                            System.out.println("survive");
                            this.markedCells[row][col] = false;
                            this.cells[row][col].survives = false;
                        } else if (this.cells[row][col].destroyed) {
                            // lastRemovedType is the colour index, type - 10. Types 1 and 0 give
                            // -9 and -10 and get no blast image or flying crystal.
                            this.lastRemovedType = (byte) (this.cells[row][col].type - 10);
                            if (this.lastRemovedType != -9 && this.lastRemovedType != -10) {
                                this.removedEffects.addElement(new Integer(this.cells[row][col].x));
                                this.removedEffects.addElement(new Integer(this.cells[row][col].y));
                                this.removedEffects.addElement(new Byte(this.lastRemovedType));
                            }
                            if (this.cells[row][col].hasCrystal) {
                                // A crystal chip adds to crystalCount. While the bar has room, the
                                // chip stores its colour, may raise the multiplier and launches a
                                // flying crystal toward (224, 262). The break counters for the
                                // achievements are fed here as well.
                                crystalCount++;
                                this.achievementTimer = 0;
                                if (crystalCount <= this.crystalCapacity) {
                                    this.crystalRow[crystalCount - 1] = this.lastRemovedType;
                                    byte multiplier;
                                    if ((multiplier = (byte) (crystalCount / 5 + 1)) > scoreMultiplier) {
                                        scoreMultiplier = multiplier;
                                        Game.playSound(6);
                                    }
                                    if (this.lastRemovedType != -9 && this.lastRemovedType != -10) {
                                        int centerX = this.cells[row][col].x + 14;
                                        int centerY = this.cells[row][col].y + 14;
                                        // The speeds are the pixel distances to (224, 262), and
                                        // update moves each crystal by speed * delta * 70 in
                                        // 16.16. Every crystal therefore takes about 936 ms (65536
                                        // / 70) to arrive, wherever it starts.
                                        this.flyingCrystals.addElement(new Integer(centerX << 16));
                                        this.flyingCrystals.addElement(new Integer(centerY << 16));
                                        this.flyingCrystals.addElement(new Integer(224 - centerX));
                                        this.flyingCrystals.addElement(new Integer(262 - centerY));
                                        this.flyingCrystals.addElement(new Integer(this.lastRemovedType));
                                        if (crystalCount > 1) {
                                            this.crystalTarget -= this.crystalStep;
                                        }
                                    }
                                    this.breakCount++;
                                    this.crystalBroken = true;
                                    this.crystalChimePending = true;
                                }
                                this.cells[row][col].hasCrystal = false;
                                this.pendingMarks++;
                            }
                            // Effects by bonus code: 0 blasts a pattern around the chip chosen by
                            // bonusLevels[0], 2 clears a colour, 3 blasts lines, 4 shows all
                            // hints, and 5 adds time. Code 1 acts only through chainBonus in
                            // findMatches. Bonuses 4 and 5 do nothing during endingRun.
                            if (this.cells[row][col].bonus != -1 && this.boardValues[row][col] != 1) {
                                switch (this.cells[row][col].bonus) {
                                    case 0: {
                                        int patternIndex = 0;
                                        switch (this.bonusLevels[0]) {
                                            case 0:
                                                for (int r = row - 1; r < row + 2; r++) {
                                                    for (int c = col - 1; c < col + 2; c++) {
                                                        // Pattern cells that fall outside the interior are
                                                        // skipped but still advance patternIndex, which
                                                        // keeps the shape aligned.
                                                        if (c > 0 && c < 8 && r > 0 && r < 8) {
                                                            this.markedCells[r][c] |= this.bonusPatterns[0][patternIndex];
                                                        }
                                                        patternIndex++;
                                                    }
                                                }
                                                break;
                                            case 1:
                                                for (int r = row - 1; r < row + 2; r++) {
                                                    for (int c = col - 1; c < col + 2; c++) {
                                                        if (c > 0 && c < 8 && r > 0 && r < 8) {
                                                            this.markedCells[r][c] = true;
                                                        }
                                                    }
                                                }
                                                break;
                                            case 2:
                                                for (int r = row - 2; r < row + 3; r++) {
                                                    for (int c = col - 2; c < col + 3; c++) {
                                                        if (c > 0 && c < 8 && r > 0 && r < 8) {
                                                            this.markedCells[r][c] |= this.bonusPatterns[1][patternIndex];
                                                        }
                                                        patternIndex++;
                                                    }
                                                }
                                                break;
                                            case 3:
                                                for (int r = row - 2; r < row + 3; r++) {
                                                    for (int c = col - 2; c < col + 3; c++) {
                                                        if (c > 0 && c < 8 && r > 0 && r < 8) {
                                                            this.markedCells[r][c] |= this.bonusPatterns[2][patternIndex];
                                                        }
                                                        patternIndex++;
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    case 2: {
                                        Vector sameColor = new Vector();
                                        byte color = this.cells[row][col].type;
                                        for (int r = 8; r > 0; r--) {
                                            for (int c = 0; c < 9; c++) {
                                                if (this.cells[r][c].type == color || this.bonusLevels[2] > 1 && this.cells[r][c].type == 17) {
                                                    sameColor.addElement(new Integer(r << 8 | c & 0xff));
                                                }
                                            }
                                        }
                                        // Below level 1, only the first two thirds in scan order
                                        // are removed, so 9 same coloured chips give 6. At level 3
                                        // the last one removed becomes a bonus 0 chip, so its
                                        // removal fires a blast as well.
                                        byte removeCount = (byte) (this.bonusLevels[2] > 0 ? sameColor.size() : 2 * sameColor.size() / 3);
                                        for (int index = 0; index < removeCount; index++) {
                                            int packed = (Integer) sameColor.elementAt(index);
                                            this.markedCells[packed >> 8][packed & 0xff] = true;
                                            if (this.bonusLevels[2] == 3 && index == removeCount - 1) {
                                                this.cells[packed >> 8][packed & 0xff].bonus = 0;
                                            }
                                        }
                                        break;
                                    }
                                    case 3:
                                        // Line levels: 0 takes the column above the chip, 1 the
                                        // whole row, 2 both of these, and 3 the whole column and
                                        // row.
                                        switch (this.bonusLevels[3]) {
                                            case 0:
                                                for (int r = row - 1; r > 0; r--) {
                                                    this.markedCells[r][col] = true;
                                                }
                                                break;
                                            case 1:
                                                for (int c = 1; c < 8; c++) {
                                                    this.markedCells[row][c] = true;
                                                }
                                                break;
                                            case 2:
                                                for (int r = row - 1; r > 0; r--) {
                                                    this.markedCells[r][col] = true;
                                                }
                                                for (int c = 1; c < 8; c++) {
                                                    this.markedCells[row][c] = true;
                                                }
                                                break;
                                            case 3:
                                                for (int r = 7; r > 0; r--) {
                                                    this.markedCells[r][col] = true;
                                                }
                                                for (int c = 1; c < 8; c++) {
                                                    this.markedCells[row][c] = true;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 4:
                                        if (!this.endingRun) {
                                            this.allHintsActive = true;
                                        }
                                        break;
                                    case 5:
                                        if (!this.endingRun) {
                                            this.orangeMode = true;
                                            this.orangeFromBonus = true;
                                            this.timeLeft += this.bonusMultipliers[this.bonusLevels[5]] * 1000;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Bonus types 0 and 3 stay in lastBonusType until update clears it
                                // after the animations end. selectCell stays blocked for that
                                // time, and paint keeps their blast images.
                                if (this.lastBonusType != 0 && this.lastBonusType != 3) {
                                    this.lastBonusType = this.cells[row][col].bonus;
                                }
                                this.bonusTriggered = true;
                                this.chipsBlasted++;
                                Game.bonusesUsed++;
                                this.totemActive = false;
                            }
                            // blastedCrystals lists the crystal chips that totem 4 marked. Removing
                            // one of them requests a new crystal placement. The list is emptied
                            // after the first removal checked, matched or not.
                            if (!this.blastedCrystals.isEmpty()) {
                                for (int index = 0; index < this.blastedCrystals.size(); index++) {
                                    short packed;
                                    if ((packed = ((Short) this.blastedCrystals.elementAt(index)).shortValue()) >> 8 == row
                                            && (packed & 0xff) == col) {
                                        this.crystalMarkRequest = true;
                                        break;
                                    }
                                }
                                this.blastedCrystals.removeAllElements();
                            }
                            // The cell becomes empty (1) for dropChips, and its mark and bonus are
                            // cleared.
                            this.boardValues[row][col] = 1;
                            this.cells[row][col].type = 1;
                            this.cells[row][col].destroyed = false;
                            this.markedCells[row][col] = false;
                            this.cells[row][col].bonus = -1;
                        } else {
                            this.cells[row][col].dying = true;
                        }
                    }
                    // A chip that changed its own type is copied back into boardValues, keeping
                    // the two in step.
                    if (this.cells[row][col].typeChanged) {
                        this.cells[row][col].typeChanged = false;
                        this.boardValues[row][col] = this.cells[row][col].type;
                    }
                    this.animating = this.cells[row][col].update(delta) || this.animating;
                }
            }
            // The refill waits until the scatter animation has finished and any message has
            // closed.
            if (!Game.messageVisible && !this.animating && this.refillRequest == 2) {
                this.refillBoard();
                this.animating = true;
                this.refillRequest = 0;
            }
            // Crystal marks play 5 frames of 40 ms each, after which the chosen cells receive
            // their crystals.
            if (this.crystalMarking) {
                this.crystalMarkTimer = (short) (this.crystalMarkTimer + delta);
                if (this.crystalMarkTimer > 40) {
                    this.crystalMarkFrame++;
                    this.crystalMarkTimer = 0;
                }
                if (this.crystalMarkFrame == 5) {
                    this.crystalMarkFrame = 0;
                    this.crystalMarkTimer = 0;
                    for (int index = 0; index < this.crystalMarkCells.size(); index++) {
                        short packed = (Short) this.crystalMarkCells.elementAt(index);
                        this.cells[packed >> 8][packed & 0xff].hasCrystal = true;
                    }
                    this.crystalMarkCells.removeAllElements();
                    this.crystalMarking = false;
                }
            }
            // Picks totemLevels[4] cells from rows and columns drawn as Game.random(6) + 1, to be
            // shown by the crystal mark animation.
            if (this.crystalMarkRequest) {
                byte[] position = new byte[2];
                // A spot is retried until it holds no crystal, is neither dying nor destroyed, and
                // has not been picked already.
                int duplicate = 0;
                short[] chosen = new short[this.totemLevels[4]];
                int placed = 1;
                while (placed <= this.totemLevels[4]) {
                    while (true) {
                        position[0] = (byte) (Game.random(6) + 1);
                        position[1] = (byte) (Game.random(6) + 1);
                        duplicate = 0;
                        for (int index = 0; index < chosen.length; index++) {
                            if (position[0] == chosen[index] >> 8 && position[1] == (chosen[index] & 0xff)) {
                                duplicate = 1;
                                break;
                            }
                        }
                        if (!this.cells[position[0]][position[1]].destroyed && !this.cells[position[0]][position[1]].dying && (!this.cells[position[0]][position[1]].hasCrystal && duplicate == 0)) {
                            this.crystalMarkCells.addElement(new Short((short) (position[0] << 8 | position[1])));
                            // chosen is indexed by crystalMarkCells.size() - 1, so the list has to
                            // be empty when a request starts; the marking step empties it when it
                            // finishes.
                            chosen[this.crystalMarkCells.size() - 1] = (short) (position[0] << 8 | position[1]);
                            placed++;
                            break;
                        }
                    }
                }
                this.crystalMarkRequest = false;
                this.crystalMarking = true;
            }
            // Once the swap animation ends, the two chips trade places in cells and boardValues,
            // and phase 3 lets findMatches judge the move.
            if (!this.animating && this.swapPhase == 2) {
                this.tempCell = this.cells[this.selection[1]][this.selection[0]];
                this.cells[this.selection[1]][this.selection[0]] = this.cells[this.selection[3]][this.selection[2]];
                this.cells[this.selection[3]][this.selection[2]] = this.tempCell;
                this.cells[this.selection[1]][this.selection[0]].swapping = false;
                this.cells[this.selection[3]][this.selection[2]].swapping = false;
                this.boardValues[this.selection[1]][this.selection[0]] = this.cells[this.selection[1]][this.selection[0]].type;
                this.boardValues[this.selection[3]][this.selection[2]] = this.cells[this.selection[3]][this.selection[2]].type;
                this.boardDirty = true;
                this.swapPhase = 3;
            }
            // A scoring pass keeps animating true and restarts the blast timing. A pass without
            // runs ends the cascade count.
            if (!this.animating && this.boardDirty) {
                this.animating = this.findMatches(true);
                if (!this.animating) {
                    this.comboIndex = 1;
                } else {
                    this.resetBlastEffects();
                }
            }
            // Phase 3 either reverses a swap that made no run, by trading the selection halves and
            // returning to phase 1, or clears the selection after a scoring swap or after the
            // reverse swap.
            if (this.swapPhase == 3) {
                if (!this.animating && !this.swapReturning) {
                    // No match: swap the chips back.
                    this.cursorCol = this.selection[0];
                    this.cursorRow = this.selection[1];
                    this.cursorMoving = false;
                    this.cursorArriving = false;
                    this.cursorTargetX = 4 + 29 * this.cursorCol << 16;
                    this.cursorTargetY = 33 + 29 * this.cursorRow << 16;
                    this.cursorArriving = true;
                    this.swapPhase = 1;
                    byte firstCol = this.selection[0];
                    this.selection[0] = this.selection[2];
                    this.selection[2] = firstCol;
                    byte firstRow = this.selection[1];
                    this.selection[1] = this.selection[3];
                    this.selection[3] = firstRow;
                    this.swapReturning = true;
                } else {
                    this.swapPhase = 0;
                    this.selectedCount = 0;
                    this.selection[3] = -1;
                    this.selection[2] = -1;
                    this.selection[1] = -1;
                    this.selection[0] = -1;
                    this.swapReturning = false;
                }
            }
            // A chip of value 2..7 or 9 that reaches the row given by columnBlockRow is marked for
            // removal once the board is still.
            if (!this.animating && !this.swapReturning) {
                for (int col = 1; col < 8; col++) {
                    if (this.columnBlockRow[col] != -1) {
                        byte bottom = this.boardValues[this.columnBlockRow[col]][col];
                        if (bottom >= 2 && bottom <= 7 || bottom == 9) {
                            this.markedCells[this.columnBlockRow[col]][col] = true;
                        }
                    }
                }
            }
            if (!this.removedEffects.isEmpty()) {
                this.updateBlastEffects(delta);
            }
            // Each frame rebuilds the list from a copy. Crystals still left of x 224 and above y
            // 262 (14680064 and 17170432 in 16.16) move on, and each crystal that arrives starts
            // the bar fill.
            if (!this.flyingCrystals.isEmpty()) {
                Integer[] values = new Integer[this.flyingCrystals.size()];
                this.flyingCrystals.copyInto(values);
                this.flyingCrystals.removeAllElements();
                for (int index = 0; index < values.length; index += 5) {
                    int posX = values[index];
                    int posY = values[index + 1];
                    int speedX = values[index + 2];
                    int speedY = values[index + 3];
                    int newX = (int) (posX + speedX * delta * 70L);
                    int newY = (int) (posY + speedY * delta * 70L);
                    if (newX < 14680064 && newY < 17170432) {
                        this.flyingCrystals.addElement(new Integer(newX));
                        this.flyingCrystals.addElement(new Integer(newY));
                        this.flyingCrystals.addElement(new Integer(speedX));
                        this.flyingCrystals.addElement(new Integer(speedY));
                        this.flyingCrystals.addElement(values[index + 4]);
                    } else {
                        this.crystalFilling = true;
                    }
                }
            }
            // The stack slides toward crystalTarget, and on arrival the chime plays once for the
            // crystals that came in.
            if (this.crystalFilling) {
                if (this.crystalLevel - delta * this.crystalSpeed > this.crystalTarget) {
                    this.crystalLevel = (int) (this.crystalLevel - delta * this.crystalSpeed);
                } else {
                    this.crystalLevel = this.crystalTarget;
                    this.crystalFilling = false;
                    if (this.crystalChimePending) {
                        this.crystalChimePending = false;
                        Game.playSound(2);
                    }
                }
            }
            // The target totem's glow plays frames 0..3, one per 100 ms.
            if (this.targetTotem != -1 && this.totemFrame < 3) {
                if (this.totemTimer < 100) {
                    this.totemTimer = (int) (this.totemTimer + delta);
                } else {
                    this.totemTimer = 0;
                    this.totemFrame++;
                }
            }
            if (!this.animating && this.totemActive) {
                this.totemActive = false;
            }
            // After firing, the totem shakes for 1000 ms and then loses its target, so the next
            // matched colour picks a new one.
            if (this.totemShaking) {
                if (this.shakeTimer < 1000) {
                    this.shakeTimer = (short) (this.shakeTimer + delta);
                } else {
                    this.shakeTimer = 0;
                    this.totemShaking = false;
                    this.targetTotem = -1;
                }
            }
            if (!this.animating && this.bonusTriggered) {
                this.bonusTriggered = false;
                this.lastBonusType = -1;
            }
            if (!this.animating && !this.crystalMarking) {
                this.boardDirty = this.dropChips();
            }
            if (!this.animating && !this.boardDirty && this.chainBonus) {
                this.chainBonus = false;
            }
            // A charged totem fires only on a still board with no bonus running. totemActive
            // switches the die images to the totem effect, and totemShaking starts the 1 s shake.
            if (this.totemReady && !this.animating && !this.boardDirty && !this.bonusTriggered) {
                this.totemReady = false;
                this.totemActive = true;
                this.totemShaking = true;
                // used records the picked centres and has 5 slots. totemLevels[0] must therefore
                // stay below 5 and totemLevels[3] below 4.
                short[][] used = new short[5][2];
                switch (this.targetTotem) {
                    case 0:
                        // Totem 0 blasts totemLevels[0] + 1 plus shapes at distinct centres. The
                        // centre is Game.random(5) + 2, and the arms reach the neighbouring rows
                        // and columns.
                        for (int index = 0; index < this.totemLevels[0] + 1; index++) {
                            boolean duplicate;
                            byte row;
                            byte col;
                            do {
                                duplicate = false;
                                row = (byte) (Game.random(5) + 2);
                                col = (byte) (Game.random(5) + 2);
                                for (int previous = 0; previous < index; previous++) {
                                    if (used[previous][0] == row && used[previous][1] == col) {
                                        duplicate = true;
                                    }
                                }
                            } while (duplicate);
                            used[index][0] = (short) row;
                            used[index][1] = (short) col;
                            this.markedCells[row][col] = true;
                            this.markedCells[row][col - 1] = true;
                            this.markedCells[row][col + 1] = true;
                            this.markedCells[row - 1][col] = true;
                            this.markedCells[row + 1][col] = true;
                        }
                        Game.playSound(9);
                        break;
                    case 1:
                        this.orangeMode = true;
                        // Totem 1 adds 3, 5, 7 or 10 seconds, depending on totemLevels[1].
                        this.timeLeft += this.bonusMultipliers[this.totemLevels[1]] * 1000;
                        Game.playSound(11);
                        break;
                    case 2: {
                        byte color = (byte) (10 + Game.random(5));
                        // Totem 2 turns 2 * totemLevels[2] + 4 cells into one colour. Cells are
                        // packed here as row | col << 8, the reverse of the other packed cells,
                        // and paint reads them the same way.
                        this.whiteTotemCells = new short[2 * this.totemLevels[2] + 4];
                        this.whiteActive = true;
                        for (int index = 0; index < 2 * this.totemLevels[2] + 4; index++) {
                            byte row;
                            byte col;
                            // Only cells not already of the chosen colour are taken, so each pick
                            // changes a chip and no cell is picked twice.
                            do {
                                row = (byte) (Game.random(7) + 1);
                                col = (byte) (Game.random(7) + 1);
                            } while (this.boardValues[row][col] == color);
                            this.whiteTotemCells[index] = (short) (row | col << 8);
                            this.boardValues[row][col] = color;
                            this.cells[row][col].type = color;
                        }
                        Game.playSound(13);
                        break;
                    }
                    case 3:
                        // Totem 3 blasts totemLevels[3] + 2 distinct 2 x 2 squares whose top-left
                        // is Game.random(6) + 1.
                        for (int index = 0; index < this.totemLevels[3] + 2; index++) {
                            boolean duplicate;
                            byte row;
                            byte col;
                            do {
                                duplicate = false;
                                row = (byte) (Game.random(6) + 1);
                                col = (byte) (Game.random(6) + 1);
                                for (int previous = 0; previous < index; previous++) {
                                    if (used[previous][0] == row && used[previous][1] == col) {
                                        duplicate = true;
                                    }
                                }
                            } while (duplicate);
                            used[index][0] = (short) row;
                            used[index][1] = (short) col;
                            this.markedCells[row][col] = true;
                            this.markedCells[row + 1][col] = true;
                            this.markedCells[row][col + 1] = true;
                            this.markedCells[row + 1][col + 1] = true;
                        }
                        Game.playSound(12);
                        break;
                    case 4:
                        // Totem 4 blasts every crystal chip and records each one in blastedCrystals,
                        // which leads to a new crystal placement.
                        for (int row = 7; row > 0; row--) {
                            for (int col = 1; col < 8; col++) {
                                if (this.cells[row][col].hasCrystal) {
                                    this.blastedCrystals.addElement(new Short((short) (row << 8 | col)));
                                    this.markedCells[row][col] = true;
                                }
                            }
                        }
                        Game.playSound(10);
                        break;
                    default:
                        break;
                }
            }
            // The orange totem plays four 100 ms frames. The added seconds then float up until
            // orangeOffset passes 3801088, which takes about 1270 ms at 3000 units per ms.
            if (this.orangeMode) {
                if (this.orangeTimer > 100) {
                    this.orangeFrame++;
                    this.orangeTimer = 0;
                } else {
                    this.orangeTimer = (short) (this.orangeTimer + delta);
                }
                if (this.orangeFrame > 3) {
                    this.orangeOffset = (int) (this.orangeOffset + delta * 3000L);
                }
                if (this.orangeOffset > 3801088) {
                    this.orangeMode = false;
                    this.orangeFromBonus = false;
                    this.orangeFrame = 0;
                    this.orangeOffset = 0;
                    this.orangeTimer = 0;
                }
            }
            // whiteFrame advances by at least one frame per 40 ms. After frame 8 the recoloured
            // cells are released, and boardDirty makes findMatches check the new colours.
            if (this.whiteActive) {
                if (this.whiteTimer > 40) {
                    this.whiteFrame = (byte) (this.whiteFrame + (1L + delta / 40L));
                    this.whiteTimer = 0;
                } else {
                    this.whiteTimer = (short) (this.whiteTimer + delta);
                }
                if (this.whiteFrame > 8) {
                    this.whiteActive = false;
                    this.whiteFrame = 0;
                    this.whiteTotemCells = null;
                    this.whiteTimer = 0;
                    this.boardDirty = true;
                }
            }
            // A requested bonus chip lands on a random interior cell that has no bonus. Bonus 0 or
            // 3 is chosen when owned, and a big request then chooses among owned 1, 2, 4 and 5,
            // replacing the first choice. If no candidate is owned, nothing is placed.
            if (this.spawnSpecialPending && !this.animating && !this.boardDirty && !bonusMode) {
                byte[] position = new byte[2];
                do {
                    position[0] = (byte) Game.random(7);
                    position[1] = (byte) Game.random(7);
                } while (this.cells[position[0] + 1][position[1] + 1].bonus != -1);
                byte bonus = -1;
                boolean chosen = false;
                Vector options = new Vector();
                if (this.bonusLevels[0] != -1) {
                    options.addElement(new Byte((byte) 0));
                }
                if (this.bonusLevels[3] != -1) {
                    options.addElement(new Byte((byte) 3));
                }
                if (options.size() != 0) {
                    bonus = (Byte) options.elementAt(Game.random(options.size()));
                    chosen = true;
                    options.removeAllElements();
                }
                if (this.spawnSpecialBig) {
                    if (this.bonusLevels[1] != -1) {
                        options.addElement(new Byte((byte) 1));
                    }
                    if (this.bonusLevels[2] != -1) {
                        options.addElement(new Byte((byte) 2));
                    }
                    if (this.bonusLevels[4] != -1) {
                        options.addElement(new Byte((byte) 4));
                    }
                    if (this.bonusLevels[5] != -1) {
                        options.addElement(new Byte((byte) 5));
                    }
                    if (options.size() != 0) {
                        bonus = (Byte) options.elementAt(Game.random(options.size()));
                        chosen = true;
                    }
                }
                if (chosen) {
                    this.cells[position[0] + 1][position[1] + 1].bonus = bonus;
                    this.hasSpecialChips = true;
                }
                this.spawnSpecialPending = false;
                this.spawnSpecialBig = false;
            }
            // Bonus icons animate every 80 ms, each one looping over its own frame count.
            if (this.hasSpecialChips) {
                if (this.bonusAnimTimer < 80) {
                    this.bonusAnimTimer = (short) (this.bonusAnimTimer + delta);
                } else {
                    for (int index = 0; index < this.bonusFrames.length; index++) {
                        this.bonusFrames[index]++;
                        if (this.bonusFrames[index] >= this.bonusFrameCounts[index]) {
                            this.bonusFrames[index] = 0;
                        }
                    }
                    this.bonusAnimTimer = 0;
                }
            }
            if (this.allHintsActive) {
                // The hint arrows on every pair last 3, 5, 7 or 10 seconds, depending on bonusLevels[4].
                if (this.allHintsTimer > this.bonusMultipliers[this.bonusLevels[4]] * 1000) {
                    this.allHintsActive = false;
                    this.allHintsTimer = 0;
                } else {
                    this.allHintsTimer = (short) (this.allHintsTimer + delta);
                }
            }
            // bonusWave slides the bonus 2 icon at 7000 units per ms and wraps after three icon
            // widths.
            this.bonusWave = (int) (this.bonusWave + delta * 7000L);
            if (this.bonusWave >> 16 > 3 * this.bonusIcons[2].getWidth()) {
                this.bonusWave = 0;
            }
            // The shown meter rises toward superMeter at 1000 units per ms and falls back at the
            // same rate after decay.
            if (this.meterRising) {
                this.shownMeter = (int) (this.shownMeter + delta * 1000L);
                if (this.shownMeter > this.superMeter << 16) {
                    this.shownMeter = this.superMeter << 16;
                    this.meterRising = false;
                }
            } else if (this.shownMeter > this.superMeter << 16) {
                this.shownMeter = (int) (this.shownMeter - delta * 1000L);
                if (this.shownMeter < this.superMeter << 16) {
                    this.shownMeter = this.superMeter << 16;
                }
            }
            // Once the rise is done, the meter loses one unit per 1000 ms.
            if (this.decayTimer > 1000 && !this.meterRising) {
                this.decayTimer = 0;
                if (this.superMeter > 0) {
                    this.superMeter--;
                }
            } else {
                this.decayTimer = (int) (this.decayTimer + delta);
            }
            if (this.superActive) {
                byte duration = this.bonusLevels[7] == -1 ? (byte) 10 : this.superDurations[this.bonusLevels[7]];
                if (this.superTimer > duration * 1000) {
                    this.superTimer = 0;
                    this.superMeter = 0;
                    this.shownMeter = 0;
                    this.superActive = false;
                } else {
                    this.superTimer = (short) (this.superTimer + delta);
                }
            }
            // A bonus stage is won when no type 10..16 is left on a still board, or on a forced
            // end. stageIndex 3 marks the level as done, and Game.bonusStage then goes back to 0.
            if (bonusMode && !this.boardDirty && !this.animating) {
                this.removedEffects.removeAllElements();
                boolean cleared = true;
                for (int row = 8; row > 0; row--) {
                    for (int col = 0; col < 9; col++) {
                        if (this.cells[row][col].type >= 10 && this.cells[row][col].type <= 16) {
                            cleared = false;
                        }
                    }
                }
                if (cleared || this.forceLevelEnd) {
                    this.stageIndex++;
                    Game.bonusStage = this.stageIndex;
                    if (this.stageIndex == 3) {
                        Game.bonusStage = 0;
                    }
                    this.savedIndex = -1;
                    this.roundEndPending = true;
                    this.levelWon = true;
                    this.forceLevelEnd = false;
                }
                if (this.saveRequested) {
                    // Stores the board so the move can be undone.
                    this.savedIndex++;
                    // Snapshot arrays exist only for indices 0..19, so at most 20 snapshots fit in
                    // one stage.
                    this.savedStates[this.savedIndex][0] = new byte[9][9];
                    this.savedStates[this.savedIndex][1] = new byte[9][9];
                    for (int row = 0; row < 9; row++) {
                        for (int col = 0; col < 9; col++) {
                            this.savedStates[this.savedIndex][0][row][col] = this.boardValues[row][col];
                            this.savedStates[this.savedIndex][1][row][col] = this.cells[row][col].bonus;
                        }
                    }
                    this.saveRequested = false;
                    System.out.println("add back move");
                }
            }
            // No hint pairs on a still board means no move is left, which requests a refill on the
            // next frame.
            if (!this.boardDirty && !this.animating && this.hintPairs.size() == 0 && !this.swapReturning) {
                this.refillRequest = 1;
            }
            // The clock runs only after the first settle, while at most one scoring pass has run
            // in the current cascade, and not during the orange totem's first four frames. Timed
            // rounds stop at 0.
            if (this.gameStarted && this.comboIndex < 3 && (!this.orangeMode || this.orangeFrame >= 4)) {
                this.timeLeft = (int) (bonusMode ? this.timeLeft + delta : (this.timeLeft - delta < 0L ? 0L : this.timeLeft - delta));
            }
            // endingRun waits for every effect to finish, then state 5 shows the results.
            if (this.endingRun && !this.totemReady && !this.totemShaking && !this.animating && !this.boardDirty && !this.bonusTriggered && this.flyingCrystals.isEmpty() && this.removedEffects.isEmpty()) {
                this.endingRun = false;
                this.state = 5;
            }
            // A timed round ends when the clock reads 0 and the board and all effects are still.
            if (this.timeLeft == 0 && !bonusMode && !this.totemReady && !this.totemShaking && !this.animating && !this.boardDirty && !this.bonusTriggered && this.flyingCrystals.isEmpty() && this.removedEffects.isEmpty()) {
                this.roundEndPending = true;
            }
            // Every 5000 ms the break count is checked and restarted.
            if (this.breakWindowTimer > 5000) {
                this.breakWindowTimer = 0;
                if (this.breakCount >= 10) {
                    Game.achievements[1] = true;
                }
                this.breakCount = 0;
            } else {
                this.breakWindowTimer = (short) (this.breakWindowTimer + delta);
            }
            // achievementTimer restarts on each crystal break. Past 30000 ms it sets achievement
            // 10 on a frame where crystalBroken is clear, and otherwise clears crystalBroken.
            if (this.achievementTimer > 30000 && !Game.achievements[10]) {
                if (!this.crystalBroken) {
                    Game.achievements[10] = true;
                }
                this.crystalBroken = false;
            } else {
                this.achievementTimer = (short) (this.achievementTimer + delta);
            }
            // Each tutorial message waits until no message is visible and the chips are still, and
            // is shown once, as recorded in Game.hintsShown. Most of them also need
            // Game.gamesPlayed to be 0.
            if (!this.introPlaying) {
                if (!Game.messageVisible && !this.animating && !Game.hintsShown[11] && this.targetTotem == 3) {
                    Game.showMessage((short) 52, 10000, (byte) 0);
                    Game.hintsShown[11] = true;
                }
                if (!Game.messageVisible && !this.animating && !Game.hintsShown[12] && this.targetTotem == 3) {
                    Game.showMessage((short) 53, 10000, (byte) 0);
                    Game.hintsShown[12] = true;
                }
                if (this.hasSpecialChips && !Game.messageVisible && !this.animating && !Game.hintsShown[7] && Game.gamesPlayed == 0 && score > 0) {
                    Game.showMessage((short) 48, 10000, (byte) 0);
                    Game.hintsShown[7] = true;
                }
                if (!Game.messageVisible && !this.animating && !Game.hintsShown[3] && Game.gamesPlayed == 0 && score > 0) {
                    Game.showMessage((short) 44, 10000, (byte) 0);
                    Game.hintsShown[3] = true;
                }
                if (!Game.messageVisible && !this.animating && !Game.hintsShown[4] && Game.gamesPlayed == 0) {
                    Game.showMessage((short) 45, 10000, (byte) 0);
                    Game.hintsShown[4] = true;
                }
                if (!Game.messageVisible && !this.animating && !Game.hintsShown[5] && Game.gamesPlayed == 0) {
                    Game.showMessage((short) 46, 10000, (byte) 0);
                    Game.hintsShown[5] = true;
                }
                if (!Game.messageVisible && !this.animating && !Game.hintsShown[13] && Game.gamesPlayed == 0 && bonusMode) {
                    Game.showMessage((short) 54, 10000, (byte) 0);
                    Game.hintsShown[13] = true;
                }
                if (!Game.messageVisible && !this.animating && !Game.hintsShown[14] && Game.gamesPlayed == 0 && bonusMode) {
                    Game.showMessage((short) 146, 10000, (byte) 0);
                    Game.hintsShown[14] = true;
                }
                if (!Game.messageVisible && !this.animating && !Game.hintsShown[15] && Game.gamesPlayed == 0 && bonusMode) {
                    Game.showMessage((short) 202, 10000, (byte) 0);
                    Game.hintsShown[15] = true;
                }
            }
            Game.timeLeft = this.timeLeft;
            // 20000 ms without input opens the menu. idleTime is static, and the input handlers
            // reset it.
            if ((idleTime = (int) (idleTime + delta)) >= 20000) {
                idleTime = 0;
                Game.canvas.openMenu();
            }
        }
        // State 5 wraps up. Bonus stages move to the next stage or close the level, and timed
        // rounds total the score.
        if (this.state == 5) {
            if (bonusMode) {
                // After stage 3 the level is done. Bonus progress is stored, the next bonus level
                // is selected, a won level adds a star, and the field is released for the menu and
                // the shop.
                if (this.stageIndex == 3) {
                    Game.lastBonusProgress = Game.bonusProgress;
                    Game.bonusProgress = 0;
                    Game.canvas.menu.cursorIndex = 0;
                    this.state = 3;
                    Game.bonusLevelIdx++;
                    Game.bonusRunPending = false;
                    Game.bonusStage = 0;
                    MenuScreen.openShopAfterLevel = true;
                    if (this.levelWon) {
                        Game.starCount++;
                        Game.stars++;
                        MenuScreen.applyStarUnlocks(Game.starCount);
                    }
                    this.releaseGameField();
                    return;
                }
                // Otherwise the next stage's goal is read, and state 3 rebuilds the board through
                // resetGame with the intro splash.
                this.bonusGoal = this.stageGoals[3 * Game.bonusLevelIdx + this.stageIndex];
                this.introPlaying = true;
                this.roundEndPending = false;
                this.introTimer = 0;
                this.splashTextDelay = -10;
                this.splashTextShown = false;
                this.splashHeight = 0;
                this.panelRetracting = false;
                this.stageLabelShown = true;
                this.state = 3;
                return;
            }
            Game.messageVisible = false;
            Game.roundScore = score;
            if (Game.cheatsEnabled && this.skipLevelRequest) {
                Game.roundScore = score + 1200000 * (Game.hardMode ? 2 : 1);
                this.skipLevelRequest = false;
            }
            short[] crystalRates = {300, 500, 600, 700, 800};
            // The crystal score is crystals * rate * multiplier, where the rate of 300..800 is
            // picked by bonusLevels[8] + 1. Example: 12 crystals at rate 300 with multiplier 3
            // give 10800.
            Game.crystalScore = crystalCount * crystalRates[this.bonusLevels[8] + 1] * scoreMultiplier;
            int total = Game.roundScore + Game.crystalScore;
            // Lifetime totals feed achievements: 10000000 points (5), 2500 crystals (8) and 100000
            // matched chips (4). A single round of 500000 sets achievement 14.
            Game.totalScore += (long) total;
            Game.totalCrystals += crystalCount;
            Game.totalMatches += matchedChipCount;
            if (Game.totalScore >= 10000000L) {
                Game.achievements[5] = true;
            }
            if (Game.totalCrystals >= 2500) {
                Game.achievements[8] = true;
            }
            if (total >= 500000) {
                Game.achievements[14] = true;
            }
            if (Game.totalMatches >= 100000) {
                Game.achievements[4] = true;
            }
            if (total > Game.bestScore) {
                Game.bestScore = total;
            }
            Game.canvas.showResults();
            this.state = 3;
        }
    }

    /**
     * Blast effects stay in phase 0 until 200 ms and in phase 1 until 400 ms. In phase 2 the
     * points drift down blastDriftSpeed * delta / 50 (316757 is about 4.8 pixels per 50 ms). At 700
     * ms all effects are cleared.
     */
    private void updateBlastEffects(long delta) {
        int step = this.blastDriftSpeed * (int) delta / 50;
        if (this.blastPhase == 2) {
            for (int index = 0; index < this.blastPoints.length; index++) {
                this.blastPoints[index][1] += step;
            }
        }
        this.blastTick++;
        this.blastTick2++;
        this.blastTime += delta;
        if (this.blastTime > 200L && this.blastPhase == 0 || this.blastTime > 400L && this.blastPhase == 1) {
            this.blastPhase++;
        }
        if (this.blastTime > 700L) {
            this.resetBlastEffects();
        }
    }

    /**
     * Restarts blast timing and drift and drops the listed effects. update calls it on each
     * scoring pass, and updateBlastEffects calls it after 700 ms.
     */
    private void resetBlastEffects() {
        this.blastTick = 1;
        this.blastTick2 = 1;
        this.blastTime = 0L;
        for (int index = 0; index < this.blastPoints.length; index++) {
            // The six points spread sideways, centred on index 3; point 0 sits at -3 *
            // blastSpread.
            this.blastPoints[index][0] = (index - this.blastPoints.length / 2) * this.blastSpread;
            this.blastPoints[index][1] = 0;
        }
        this.blastPhase = 0;
        this.removedEffects.removeAllElements();
    }

    /**
     * Draws state 4 only, back to front: cell backgrounds, the super frame, chips with their
     * crystals, bonus icons and dying frames, flying crystals, the totem plate, recolour effects,
     * the crystal bar, blasts, hint arrows, the bottom HUD with time and score, the super meter,
     * splashes, the cursor and score popups. It reads what update left and writes only popOffset
     * and badgeOffset. A failing popup draw ends the frame early, and any other exception is
     * printed.
     */
    final void paint(Graphics graphics) {
        try {
            if (!this.active) {
                return;
            }
            if (this.state != 4) {
                return;
            }
            graphics.setClip(0, 0, 240, 304);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 304);
            // Clips to the 7 x 7 interior: 203 = 7 * 29 pixels from (18, 47).
            graphics.setClip(18, 47, 203, 203);
            for (int col = 1; col < 8; col++) {
                for (int row = 7; row > 0; row--) {
                    // Cell backgrounds. Values 2..7 always get the plain tile. Other cells above 0
                    // get the tile too, and while their chip is dying also the target totem's
                    // field image or the chips_back tile at x 87, unless a bonus is playing.
                    if (this.boardValues[row][col] >= 2 && this.boardValues[row][col] <= 7) {
                        graphics.drawRegion(this.gameImages[4], 0, 0, 29, 29, 0, 18 + (col - 1) * 29, 47 + (row - 1) * 29, 20);
                    } else if (this.boardValues[row][col] > 0) {
                        if (!this.cells[row][col].dying && !this.cells[row][col].destroyed) {
                            graphics.drawRegion(this.gameImages[4], 0, 0, 29, 29, 0, 18 + (col - 1) * 29, 47 + (row - 1) * 29, 20);
                        } else {
                            graphics.drawRegion(this.gameImages[4], 0, 0, 29, 29, 0, 18 + (col - 1) * 29, 47 + (row - 1) * 29, 20);
                            if (this.totemActive) {
                                graphics.drawRegion(this.fieldCellImage, 0, this.targetTotem * 29, 29, 29, 0, 18 + (col - 1) * 29, 47 + (row - 1) * 29, 20);
                            } else if (!this.bonusTriggered) {
                                graphics.drawRegion(this.gameImages[4], 87, 0, 29, 29, 0, 18 + (col - 1) * 29, 47 + (row - 1) * 29, 20);
                            }
                        }
                    } else if (bonusMode) {
                        graphics.drawRegion(this.gameImages[4], 0, 0, 29, 29, 0, 18 + (col - 1) * 29, 47 + (row - 1) * 29, 20);
                    }
                }
            }
            // Super mode frames the board with edge tiles from chips_back at x 29, turned by the
            // MIDP transforms 2 (mirror), 5 (rotate 90) and 7 (mirror and rotate 90), and with
            // corner tiles from x 58.
            if (this.superActive) {
                for (int index = 0; index < 7; index++) {
                    graphics.drawRegion(this.gameImages[4], 29, 0, 29, 29, 0, 18, 47 + index * 29, 20);
                    graphics.drawRegion(this.gameImages[4], 29, 0, 29, 29, 2, 192, 47 + index * 29, 20);
                    graphics.drawRegion(this.gameImages[4], 29, 0, 29, 29, 5, 18 + index * 29, 47, 20);
                    graphics.drawRegion(this.gameImages[4], 29, 0, 29, 29, 7, 18 + index * 29, 221, 20);
                }
                graphics.drawRegion(this.gameImages[4], 58, 0, 29, 29, 5, 18, 47, 20);
                graphics.drawRegion(this.gameImages[4], 58, 0, 29, 29, 3, 192, 47, 20);
                graphics.drawRegion(this.gameImages[4], 58, 0, 29, 29, 0, 18, 221, 20);
                graphics.drawRegion(this.gameImages[4], 58, 0, 29, 29, 2, 192, 221, 20);
            }
            for (int col = 1; col < 8; col++) {
                for (int row = 7; row > 0; row--) {
                    Chip chip = this.cells[row][col];
                    int x = chip.x;
                    int y = chip.y;
                    byte type = chip.type;
                    // colorIndex picks the chip's sprite column and its crystal image. Bonus 2
                    // draws its sliding icon clipped to the cell under an overlay, and other
                    // bonuses draw their current frame centred on the chip.
                    if (type >= 10) {
                        int colorIndex = indexOf(this.chipColors, type);
                        if (!chip.destroyed) {
                            graphics.drawRegion(this.gameImages[0], colorIndex * 29, 0, 29, 29, 0, x, y, 20);
                            if (chip.hasCrystal) {
                                graphics.drawImage(this.crystalImages[colorIndex], x + 14, y + 14, 3);
                            }
                            if (chip.bonus != -1) {
                                if (chip.bonus == 2) {
                                    graphics.setClip(x, y, 29, 29);
                                    graphics.drawImage(this.bonusIcons[2], x + (this.bonusWave >> 16), y, 24);
                                    graphics.drawRegion(this.gameImages[5], colorIndex * 29, 0, 29, 29, 0, x, y, 20);
                                    graphics.setClip(0, 0, 240, 304);
                                } else {
                                    short frameWidth = (short) (this.bonusIcons[chip.bonus].getWidth() / this.bonusFrameCounts[chip.bonus]);
                                    graphics.drawRegion(this.bonusIcons[chip.bonus], this.bonusFrames[chip.bonus] * frameWidth, 0, frameWidth,
                                            this.bonusIcons[chip.bonus].getHeight(), 0, x + 14 - (frameWidth >> 1),
                                            y + 14 - (this.bonusIcons[chip.bonus].getHeight() >> 1), 0);
                                }
                            }
                        }
                        // A dying chip shows frame dieFrame of a 29-pixel strip: the target
                        // totem's row of the totem effect, a bonus 0 or 3 blast rotated 90
                        // degrees, or the plain die strip, rotated when the last run was vertical.
                        if (chip.dying && chip.dieFrame != 5) {
                            Image dieImage;
                            int sourceY;
                            int transform;
                            if (this.totemActive) {
                                dieImage = this.workTotemEffect;
                                sourceY = this.targetTotem * 29;
                                transform = 0;
                            } else if (this.bonusTriggered && (this.lastBonusType == 0 || this.lastBonusType == 3)) {
                                dieImage = this.bonusWorkIcons[this.lastBonusType];
                                sourceY = 0;
                                transform = 5;
                            } else {
                                dieImage = this.gameImages[11];
                                sourceY = 0;
                                if (verticalMatch) {
                                    transform = 5;
                                } else {
                                    transform = 0;
                                }
                            }
                            graphics.drawRegion(dieImage, chip.dieFrame * 29, sourceY, 29, 29, transform, 18 + (col - 1) * 29, 47 + (row - 1) * 29, 20);
                        }
                    }
                }
            }
            graphics.setClip(0, 0, 240, 304);
            if (!this.flyingCrystals.isEmpty()) {
                for (int index = 0; index < this.flyingCrystals.size(); index += 5) {
                    graphics.drawImage(this.crystalImages[((Integer) this.flyingCrystals.elementAt(index + 4)).intValue()],
                            ((Integer) this.flyingCrystals.elementAt(index)).intValue() >> 16,
                            ((Integer) this.flyingCrystals.elementAt(index + 1)).intValue() >> 16, 0);
                }
            }
            graphics.drawImage(this.gameImages[6], 0, 0, 0);
            // The glow frame of the target totem sits in its own fifth of the plate width.
            if (this.targetTotem != -1) {
                int slotWidth = this.gameImages[6].getWidth() / 5;
                graphics.drawRegion(this.totemEffect, this.totemFrame * this.totemFrameWidth, 0, this.totemFrameWidth, this.totemEffect.getHeight(), 0, slotWidth * this.targetTotem, 0, 0);
            }
            for (int index = 0; index < this.totemImages.length; index++) {
                int slotWidth = this.gameImages[6].getWidth() / 5;
                byte shakeX = 0;
                byte shakeY = 0;
                // The fired totem jitters up to 2 pixels each frame, with both axes sharing one
                // random sign.
                if (this.totemShaking && this.targetTotem == index) {
                    byte sign = (byte) (Game.random(2) == 1 ? 1 : -1);
                    shakeX = (byte) (Game.random(3) * sign);
                    shakeY = (byte) (Game.random(3) * sign);
                }
                // Totems with totemLevels -1 are hidden, and in bonus mode all of them are.
                if (this.totemLevels[index] != -1 && !bonusMode) {
                    graphics.drawImage(this.totemImages[index], index * slotWidth + slotWidth / 2 + shakeX, this.gameImages[6].getHeight() / 2 + shakeY, 3);
                }
            }
            if (this.whiteActive) {
                for (int index = 0; index < this.whiteTotemCells.length; index++) {
                    byte row = (byte) this.whiteTotemCells[index];
                    byte col = (byte) (this.whiteTotemCells[index] >> 8);
                    graphics.drawRegion(this.whiteTotemVol, this.whiteFrame * 29, 0, 29, 29, 0, this.cells[row][col].x, this.cells[row][col].y, 20);
                }
            }
            // The crystal bar is drawn right-aligned at x 240 with its bottom at y 250. Crystals
            // are clipped to it and stacked at crystalLevel + i * crystalStep.
            graphics.drawImage(this.gameImages[17], 240, 250, 40);
            short barCenter = (short) (240 - (this.gameImages[17].getWidth() >> 1));
            graphics.setClip(240 - this.gameImages[17].getWidth(), 47, this.gameImages[17].getWidth(), this.gameImages[17].getHeight());
            for (int index = 0; index < (crystalCount < this.crystalCapacity ? crystalCount : this.crystalCapacity); index++) {
                graphics.drawImage(this.crystalImages[this.crystalRow[index]], barCenter, this.crystalLevel + this.crystalStep * index >> 16, 33);
            }
            graphics.setClip(0, 0, 240, 304);
            // crystalMax - 1 marks are spaced evenly up the bar, so crystalMax 6 gives 5 marks.
            byte markStep = (byte) ((this.gameImages[17].getHeight() - this.gameImages[16].getHeight()) / (crystalMax - 1));
            for (int index = 1; index < crystalMax; index++) {
                graphics.drawImage(this.gameImages[16], 240, 250 - index * markStep, 40);
            }
            if (!this.removedEffects.isEmpty()) {
                for (int index = 0; index < this.removedEffects.size(); index += 3) {
                    int effectX = (Integer) this.removedEffects.elementAt(index);
                    int effectY = (Integer) this.removedEffects.elementAt(index + 1);
                    byte effectType = (Byte) this.removedEffects.elementAt(index + 2);
                    // Each blast uses a 48 x 40 frame picked by blastPhase, centred on the removed
                    // chip and shifted down by the drift of point 0.
                    graphics.drawRegion(this.blastImages[effectType], this.blastPhase * 48, 0, 48, 40, 0, effectX + 14 - 24,
                            effectY + 14 + (this.blastPoints[0][1] >> 16) - 20, 0);
                }
            }
            // The single hint arrow points right between horizontal neighbours and is rotated 90
            // degrees for vertical ones. allHintsActive draws one arrow the same way for every
            // hint pair.
            if (this.arrowShowing) {
                if (this.arrowHorizontal) {
                    graphics.drawRegion(this.helpArrow, 0, 0, this.helpArrow.getWidth() / 2, this.helpArrow.getHeight(), 0,
                            this.arrowEnds[0] + 29 - (this.helpArrow.getWidth() >> 2), this.arrowEnds[1] + 14 - (this.helpArrow.getHeight() >> 1), 0);
                } else {
                    graphics.drawRegion(this.helpArrow, 0, 0, this.helpArrow.getWidth() / 2, this.helpArrow.getHeight(), 5,
                            this.arrowEnds[0] + 14 - (this.helpArrow.getWidth() >> 2) + 8, this.arrowEnds[1] + 29 - (this.helpArrow.getHeight() >> 1) - 8, 0);
                }
            }
            if (this.allHintsActive) {
                short[] arrowPosition = new short[2];
                for (int index = 0; index < this.hintPairs.size(); index++) {
                    int pair = ((Integer) this.hintPairs.elementAt(index)).intValue();
                    boolean horizontal = pair >> 24 != (pair >> 8 & 0xff);
                    arrowPosition[0] = (short) (18 + 29 * ((pair >> 24) - 1));
                    arrowPosition[1] = (short) (47 + 29 * ((pair >> 16 & 0xff) - 1));
                    if (horizontal) {
                        graphics.drawRegion(this.helpArrow, 0, 0, this.helpArrow.getWidth() / 2, this.helpArrow.getHeight(), 0,
                                arrowPosition[0] + 29 - (this.helpArrow.getWidth() >> 2), arrowPosition[1] + 14 - (this.helpArrow.getHeight() >> 1), 0);
                    } else {
                        graphics.drawRegion(this.helpArrow, 0, 0, this.helpArrow.getWidth() / 2, this.helpArrow.getHeight(), 5,
                                arrowPosition[0] + 14 - (this.helpArrow.getWidth() >> 2), arrowPosition[1] + 29 - (this.helpArrow.getHeight() >> 1), 0);
                    }
                }
            }
            graphics.drawImage(this.gameImages[7], 0, 304 - this.gameImages[7].getHeight(), 0);
            if (this.crystalMarking) {
                for (int index = 0; index < this.crystalMarkCells.size(); index++) {
                    short packed = (Short) this.crystalMarkCells.elementAt(index);
                    byte row = (byte) (packed >> 8);
                    graphics.drawRegion(this.workTotemEffect, this.crystalMarkFrame * 29, 116, 29, 29, 0, 18 + ((byte) packed - 1) * 29,
                            47 + (row - 1) * 29, 0);
                }
            }
            // The time reads minutes, tens of seconds and seconds, so 75000 ms shows 1:15. While
            // the orange effect plays, the added seconds rise from y 250 before the time is drawn.
            if (this.orangeMode) {
                short frameWidth = (short) (this.orangeTotem.getWidth() / 4);
                if (this.orangeFrame < 4) {
                    graphics.drawRegion(this.orangeTotem, this.orangeFrame * frameWidth, 0, frameWidth, this.orangeTotem.getHeight(), 0, 0, 250, 20);
                } else {
                    byte bonusSeconds = this.orangeFromBonus ? this.bonusMultipliers[this.bonusLevels[5]] : this.bonusMultipliers[this.totemLevels[1]];
                    this.drawNumber(graphics, frameWidth >> 1, 250 - (this.orangeOffset >> 16), bonusSeconds, false, false);
                    TextRenderer.defaultFont.drawText(graphics, 0,
                            this.timeLeft / 60000 + ":" + this.timeLeft / 1000 % 60 / 10 + this.timeLeft / 1000 % 60 % 10, 38, 269, 0);
                }
            } else {
                TextRenderer.defaultFont.drawText(graphics, 0,
                        this.timeLeft / 60000 + ":" + this.timeLeft / 1000 % 60 / 10 + this.timeLeft / 1000 % 60 % 10, bonusMode ? 26 : 38, 269, 0);
            }
            // Bonus stages show the label text, the moves made and the goal; timed rounds show the
            // score and the crystal multiplier.
            if (bonusMode) {
                TextRenderer.defaultFont.drawText(graphics, 0,
                        TextLoader.load(144, Game.textBundle) + " " + this.moveCount + "/" + this.bonusGoal, 120, 269, 0);
            } else {
                TextRenderer.defaultFont.drawText(graphics, 0, String.valueOf(score), 120, 269, 0);
                TextRenderer.defaultFont.drawText(graphics, 0, "X" + scoreMultiplier, 201, 269, 0);
            }
            if (!bonusMode) {
                if (!this.superActive) {
                    // Filled height is shownMeter * sandBarHeight / 120 >> 16. At meter 60 with a
                    // 200-pixel bar, 100 pixels fill from the bottom. The right half of sand_bar
                    // is the fill and the left half the frame.
                    graphics.setClip(0, 47 + this.sandBarHeight - (this.shownMeter * this.sandBarHeight / 120 >> 16), this.sandBarHalfWidth, this.shownMeter * this.sandBarHeight / 120 >> 16);
                    graphics.drawRegion(this.sandBar, this.sandBarHalfWidth, 0, this.sandBarHalfWidth, this.sandBarHeight, 0, 0, 47, 0);
                    if (this.meterRising) {
                        graphics.drawImage(this.sandLight, 0 + (this.sandBarHalfWidth >> 1), 47 + this.sandBarHeight - (this.shownMeter * this.sandBarHeight / 120 >> 16), 17);
                    }
                    graphics.setClip(0, 0, 240, 304);
                }
                // The frame half of the sand bar is drawn over the fill.
                graphics.drawRegion(this.sandBar, 0, 0, this.sandBarHalfWidth, this.sandBarHeight, 0, 0, 47, 0);
            } else {
                graphics.drawRegion(this.sandBar, 0, 0, this.sandBarHalfWidth, this.sandBarHeight, 0, 0, 47, 0);
            }
            if (this.introPlaying) {
                // The splash strip opens from the middle line at y 152 and is splashHeight pixels
                // tall.
                graphics.setClip(0, 152 - this.splashHeight / 2, 240, this.splashHeight);
                // splash_tail is tiled across the screen on the middle line, using anchor 6 (left
                // edge, vertical centre).
                for (int x = 0; x < 240; x += this.splashImages[0].getWidth()) {
                    graphics.drawImage(this.splashImages[0], x, 152, 6);
                }
                if (this.splashTextShown) {
                    if (bonusMode) {
                        if (this.stageLabelShown) {
                            TextRenderer.defaultFont.drawText(graphics, 0,
                                    TextLoader.load(78, Game.textBundle) + ": " + (this.stageIndex + 1) + "/3", 120, 152 + (TextRenderer.defaultFont.lineHeight(0) >> 1), 0);
                        } else {
                            MenuScreen.drawWrappedText(graphics, 120, 152 + (TextRenderer.defaultFont.lineHeight(0) >> 1), 145, 0, 0, false, 240, TextRenderer.defaultFont.lineHeight(0) >> 1);
                        }
                    } else {
                        short frameWidth = (short) (this.splashImages[1].getWidth() / 3);
                        // numbers.png has 3 frames, drawn last to first as countdownFrame goes from 0
                        // to 2.
                        graphics.drawRegion(this.splashImages[1], (2 - this.countdownFrame) * frameWidth, 0, frameWidth, this.splashImages[1].getHeight(), 0, 120 - (frameWidth >> 1),
                                152 - (this.splashImages[1].getHeight() >> 1), 0);
                    }
                }
                graphics.setClip(0, 0, 240, 304);
            }
            // The round-end splash shows text 147 for a failed bonus stage, 76 for a won one, and
            // text 12 in timed rounds.
            if (!this.animating && this.roundEndPending) {
                graphics.setClip(0, 152 - this.splashHeight / 2, 240, this.splashHeight);
                for (int x = 0; x < 240; x += this.splashImages[0].getWidth()) {
                    graphics.drawImage(this.splashImages[0], x, 152, 6);
                }
                if (this.splashTextShown) {
                    if (bonusMode) {
                        MenuScreen.drawWrappedText(graphics, 120, 152 + (TextRenderer.defaultFont.lineHeight(0) >> 1), !this.levelWon ? 147 : 76, 0, 0, false, 240, TextRenderer.defaultFont.lineHeight(0) >> 1);
                    } else {
                        MenuScreen.drawWrappedText(graphics, 120, 152 + (TextRenderer.defaultFont.lineHeight(1) >> 1), 12, 1, 0, false, 240, TextRenderer.defaultFont.lineHeight(0) >> 1);
                    }
                }
                graphics.setClip(0, 0, 240, 304);
            }
            // The cursor's second 37-pixel frame shows while a chip is picked.
            if (!this.introPlaying && !this.roundEndPending) {
                if (this.selectedCount != 2 && this.selectedCount != 4) {
                    graphics.drawRegion(this.gameImages[8], 0, 0, 37, 37, 0, (this.cursorX >> 16) - 19, (this.cursorY >> 16) - 19, 0);
                } else {
                    graphics.drawRegion(this.gameImages[8], 37, 0, 37, 37, 0, (this.cursorX >> 16) - 19, (this.cursorY >> 16) - 19, 0);
                }
            }
            // Popups rise 58 pixels over their 2000 ms and badges rise 29. The badge frame is the
            // combo index minus 2, out of 8 frames.
            try {
                for (int index = 0; index < this.scorePops.size(); index++) {
                    this.popOffset = 58 * (2000 - ((Integer) this.scoreTimers.elementAt(index)).intValue()) / 2000;
                    this.drawNumber(graphics, ((Integer) this.scorePositions.elementAt(index)).intValue() >> 16,
                            (((Integer) this.scorePositions.elementAt(index)).intValue() & 0xffff) - this.popOffset,
                            ((Integer) this.scorePops.elementAt(index)).intValue(), false, false);
                    if (((Byte) this.popMultipliers.elementAt(index)).byteValue() > 1) {
                        this.badgeOffset = 29 * (2000 - ((Integer) this.scoreTimers.elementAt(index)).intValue()) / 2000;
                        short frameWidth = (short) (this.multiplierImage.getWidth() / 8);
                        graphics.drawRegion(this.multiplierImage, (((Byte) this.popMultipliers.elementAt(index)).byteValue() - 2) * frameWidth, 0, frameWidth, this.multiplierImage.getHeight(),
                                0, ((Integer) this.scorePositions.elementAt(index)).intValue() >> 16,
                                (((Integer) this.scorePositions.elementAt(index)).intValue() + 5 & 0xffff) - this.badgeOffset, 20);
                    }
                }
            } catch (Exception e) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a tap at (x, y) in screen pixels. In state 5 it closes the results and counts a game
     * played. In state 4 it ignores taps while the cursor glides, during splashes and, in bonus
     * stages, while the board moves. Board taps pick a cell. The bottom HUD is split into thirds:
     * left shuffles (in bonus stages it restarts the stage), middle asks for a hint (in bonus
     * stages it undoes a move), and right opens the menu.
     */
    final void pointerPressed(int x, int y) {
        if (this.state == 5) {
            Game.canvas.showResults();
            Game.gamesPlayed++;
            this.state = 3;
            return;
        }
        if (this.state == 4) {
            idleTime = 0;
            if (this.cursorArriving) {
                return;
            }
            if (this.introPlaying || this.roundEndPending || bonusMode && (this.animating || this.boardDirty)) {
                return;
            }
            // With cheats on, the strip above the board (y below 47) works as keys. x below 48
            // ends the round with the skip bonus, and the spans 96..144, 144..192 and 192..240 act
            // as keys 1, 9 and 3.
            if (Game.cheatsEnabled && x < 48 && y < 47) {
                this.roundEndPending = true;
                this.skipLevelRequest = true;
                return;
            }
            if (Game.cheatsEnabled && x > 96 && x < 144 && y < 47) {
                this.keyPressed(49, 0);
                return;
            }
            if (Game.cheatsEnabled && x > 192 && x < 240 && y < 47) {
                this.keyPressed(51, 0);
                return;
            }
            if (Game.cheatsEnabled && x > 144 && x < 192 && y < 47) {
                this.keyPressed(57, 0);
                return;
            }
            // The cell comes from col = 1 + (x - 18) / 29, so x 100 gives column 3; rows work the
            // same way from y 47.
            if (x > 18 && x < 221 && y > 47 && y < 250) {
                int col = 1 + (x - 18) / 29;
                int row = 1 + (y - 47) / 29;
                this.selectCell((byte) col, (byte) row, false);
                this.cursorTargetX = 4 + 29 * this.cursorCol << 16;
                this.cursorTargetY = 33 + 29 * this.cursorRow << 16;
                this.cursorArriving = true;
                // Records the tapped chip's type unless this tap completed a swap.
                if (this.selectedCount != 4) {
                    this.lastSwapValue = this.cells[row][col].type;
                }
            }
            if (y > 304 - this.gameImages[7].getHeight()) {
                if (x < 80) {
                    if (bonusMode) {
                        this.resetGame();
                        return;
                    }
                    if (this.shuffleLeft > 0 && !this.animating) {
                        this.shuffleColourChips();
                        this.shuffleLeft--;
                    }
                    return;
                }
                if (x > 80 && x < 160) {
                    if (!bonusMode) {
                        this.hintRequested = true;
                        return;
                    }
                    if (this.savedIndex > 0) {
                        this.moveCount--;
                        this.savedIndex--;
                        this.restoreSavedBoard();
                        return;
                    }
                } else if (x > 160) {
                    Game.canvas.openMenu();
                }
            }
        }
    }

    // Moves the cursor to the next non-empty cell, wrapping around the board.
    private void moveCursor(int direction) {
        short col = (short) this.cursorCol;
        short row = (short) this.cursorRow;
        short steps = 0;
        // Directions are 0 left, 1 up, 2 right, 3 down. The scan skips cells of value 0 or below
        // and wraps from 0 to 8 or from 8 to 0, for at most 8 steps. Example: moving left from
        // column 1 visits columns 0 and 8, both border, and stops on column 7.
        if (direction == 0) {
            col--;
            for (; this.boardValues[row][col] <= 0 && steps < 8; col = col > 0 ? (short) (col - 1) : (short) 8, steps++) {
            }
            this.cursorCol = (byte) col;
            this.cursorRow = (byte) row;
        }
        if (direction == 1) {
            row--;
            for (; this.boardValues[row][col] <= 0 && steps < 8; row = row > 0 ? (short) (row - 1) : (short) 8, steps++) {
            }
            this.cursorCol = (byte) col;
            this.cursorRow = (byte) row;
        }
        if (direction == 2) {
            col++;
            for (; this.boardValues[row][col] <= 0 && steps < 8; col = col < 8 ? (short) (col + 1) : (short) 0, steps++) {
            }
            this.cursorCol = (byte) col;
            this.cursorRow = (byte) row;
        }
        if (direction == 3) {
            short nextRow;
            for (nextRow = (short) (row + 1); this.boardValues[nextRow][col] <= 0 && steps < 8; nextRow = nextRow < 8 ? (short) (nextRow + 1) : (short) 0, steps++) {
            }
            this.cursorCol = (byte) col;
            this.cursorRow = (byte) nextRow;
        }
    }

    /**
     * Handles a key during play. In state 5 any key closes the results. In state 4 with inputMode
     * 1, * shuffles (restarts in bonus stages), # asks for a hint (undoes in bonus stages), arrows
     * or 2/4/6/8 move the cursor or, with one chip picked, pick its neighbour, and fire or 5 picks
     * the cursor cell. Nothing is accepted during splashes, during a swap, or once a timed round
     * reaches 0.
     */
    final void keyPressed(int keyCode, int gameAction) {
        if (!this.introPlaying && !this.roundEndPending) {
            if (this.state == 5) {
                Game.canvas.showResults();
                this.state = 3;
                return;
            }
            if (this.state == 4) {
                idleTime = 0;
                // The right soft key opens the menu, unless the cursor is gliding or a bonus board
                // is moving.
                if (keyCode == Game.rightSoftKey) {
                    if (this.cursorArriving || bonusMode && (this.boardDirty || this.animating)) {
                        return;
                    }
                    Game.canvas.openMenu();
                }
                if (this.cursorArriving) {
                    return;
                }
                if (releasing || this.introPlaying || this.roundEndPending || !bonusMode && this.timeLeft == 0) {
                    return;
                }
                if (this.inputMode == 1) {
                    if (this.swapPhase > 0) {
                        return;
                    }
                    if (42 == keyCode) {
                        if (bonusMode && !this.bonusTriggered && !this.boardDirty && !this.animating) {
                            this.resetGame();
                            return;
                        }
                        if (this.shuffleLeft > 0 && !this.animating) {
                            this.gameStarted = true;
                            this.shuffleColourChips();
                            this.shuffleLeft--;
                        }
                        return;
                    }
                    if (35 == keyCode) {
                        if (bonusMode && !this.bonusTriggered && !this.boardDirty && !this.animating) {
                            if (this.savedIndex > 0) {
                                this.moveCount--;
                                this.savedIndex--;
                                this.restoreSavedBoard();
                            }
                        } else {
                            this.hintRequested = true;
                        }
                    }
                    if (Game.cheatsEnabled && 55 == keyCode) {
                        this.roundEndPending = true;
                        this.skipLevelRequest = true;
                        return;
                    }
                    // Cheat keys 1 and 3 end the round with the skip bonus and rebuild star, chest
                    // and bonus level progress up to the viewed level; key 1 also jumps to level 7
                    // of the world first.
                    if (Game.cheatsEnabled && 49 == keyCode) {
                        this.roundEndPending = true;
                        this.skipLevelRequest = true;
                        Game.stars = 0;
                        Game.starCount = 0;
                        Game.levelIdx = 7;
                        MenuScreen.viewedLevel = 7;
                        MenuScreen.viewedChestCount = Game.chestTotal = (byte) MenuScreen.levelThresholds[(MenuScreen.viewedWorld << 3) + MenuScreen.viewedLevel].size();
                        Game.chestOpened = new boolean[Game.chestTotal];
                        for (int index = 0; index < Game.chestTotal - 1; index++) {
                            Game.chestOpened[index] = true;
                        }
                        MenuScreen.viewedStarState = Game.chestStates[(MenuScreen.viewedWorld << 3) + MenuScreen.viewedLevel];
                        for (int index = 0; index < (MenuScreen.viewedWorld << 3) + MenuScreen.viewedLevel; index++) {
                            Game.stars++;
                            MenuScreen.applyStarUnlocks(++Game.starCount);
                        }
                        short passedBonusLevels;
                        for (passedBonusLevels = 0; passedBonusLevels < Game.canvas.menu.worldEndLevels.length && (MenuScreen.viewedWorld << 3) + MenuScreen.viewedLevel > Game.canvas.menu.worldEndLevels[passedBonusLevels]; passedBonusLevels++) {
                            Game.bonusLevelIdx++;
                        }
                        for (int index = 0; index < passedBonusLevels; index++) {
                            Game.stars++;
                            MenuScreen.applyStarUnlocks(++Game.starCount);
                        }
                        return;
                    }
                    if (Game.cheatsEnabled && 51 == keyCode) {
                        this.roundEndPending = true;
                        this.skipLevelRequest = true;
                        Game.stars = 0;
                        Game.starCount = 0;
                        MenuScreen.viewedChestCount = Game.chestTotal = (byte) MenuScreen.levelThresholds[(MenuScreen.viewedWorld << 3) + MenuScreen.viewedLevel].size();
                        Game.chestOpened = new boolean[Game.chestTotal];
                        for (int index = 0; index < Game.chestTotal - 1; index++) {
                            Game.chestOpened[index] = true;
                        }
                        MenuScreen.viewedStarState = Game.chestStates[(MenuScreen.viewedWorld << 3) + MenuScreen.viewedLevel];
                        for (int index = 0; index < (MenuScreen.viewedWorld << 3) + MenuScreen.viewedLevel; index++) {
                            Game.stars++;
                            MenuScreen.applyStarUnlocks(++Game.starCount);
                        }
                        short passedBonusLevels;
                        for (passedBonusLevels = 0; passedBonusLevels < Game.canvas.menu.worldEndLevels.length && (MenuScreen.viewedWorld << 3) + MenuScreen.viewedLevel > Game.canvas.menu.worldEndLevels[passedBonusLevels]; passedBonusLevels++) {
                            Game.bonusLevelIdx++;
                        }
                        for (int index = 0; index < passedBonusLevels; index++) {
                            Game.stars++;
                            MenuScreen.applyStarUnlocks(++Game.starCount);
                        }
                        return;
                    }
                    if (Game.cheatsEnabled && bonusMode && 57 == keyCode) {
                        this.forceLevelEnd = true;
                    }
                    // With one chip picked, a direction picks that neighbour to form a swap.
                    // Otherwise the cursor moves and any pick is dropped. The 1..7 limits keep the
                    // neighbour inside the interior.
                    if (1 == gameAction || 50 == keyCode) {
                        if (this.selectedCount == 2 && this.cursorRow > 1) {
                            this.selectCell(this.cursorCol, (byte) (this.cursorRow - 1), false);
                        } else {
                            this.moveCursor(1);
                            this.selection[0] = -1;
                            this.selection[1] = -1;
                            this.selectedCount = 0;
                        }
                    }
                    if (6 == gameAction || 56 == keyCode) {
                        if (this.selectedCount == 2 && this.cursorRow < 7) {
                            this.selectCell(this.cursorCol, (byte) (this.cursorRow + 1), false);
                        } else {
                            this.moveCursor(3);
                            this.selection[0] = -1;
                            this.selection[1] = -1;
                            this.selectedCount = 0;
                        }
                    }
                    if (2 == gameAction || 52 == keyCode) {
                        if (this.selectedCount == 2 && this.cursorCol > 1) {
                            this.selectCell((byte) (this.cursorCol - 1), this.cursorRow, false);
                        } else {
                            this.moveCursor(0);
                            this.selection[0] = -1;
                            this.selection[1] = -1;
                            this.selectedCount = 0;
                        }
                    }
                    if (5 == gameAction || 54 == keyCode) {
                        if (this.selectedCount == 2 && this.cursorCol < 7) {
                            this.selectCell((byte) (this.cursorCol + 1), this.cursorRow, false);
                        } else {
                            this.selection[0] = -1;
                            this.selection[1] = -1;
                            this.selectedCount = 0;
                            this.moveCursor(2);
                        }
                    }
                    if (gameAction == 8 || keyCode == 53) {
                        if (this.cursorArriving) {
                            return;
                        }
                        this.selectCell(this.cursorCol, this.cursorRow, false);
                        this.lastSwapValue = this.cells[this.cursorRow][this.cursorCol].type;
                    }
                    // Every key that gets this far restarts the glide to the cursor cell.
                    this.cursorMoving = false;
                    this.cursorArriving = false;
                    this.cursorTargetX = 4 + 29 * this.cursorCol << 16;
                    this.cursorTargetY = 33 + 29 * this.cursorRow << 16;
                    this.cursorArriving = true;
                    return;
                }
                // In inputMode 2 the cursor aims at a point near the bottom right, half the HUD
                // height in from the right and bottom edges.
                if (this.inputMode == 2) {
                    if (1 == gameAction || 50 == keyCode) {
                        this.inputMode = 1;
                        this.cursorMoving = false;
                        this.cursorArriving = false;
                        this.cursorTargetX = 4 + 29 * this.cursorCol << 16;
                        this.cursorTargetY = 33 + 29 * this.cursorRow << 16;
                        this.cursorArriving = true;
                        return;
                    }
                    if (gameAction == 8 || keyCode == 53) {
                        if (this.cursorArriving) {
                            return;
                        }
                        Game.canvas.openMenu();
                    }
                    this.cursorMoving = false;
                    this.cursorMoving = false;
                    this.cursorArriving = false;
                    this.cursorTargetX = 240 - (this.gameImages[7].getHeight() >> 1) << 16;
                    this.cursorTargetY = 304 - (this.gameImages[7].getHeight() >> 1) << 16;
                    this.cursorArriving = true;
                }
            }
        }
    }
}
