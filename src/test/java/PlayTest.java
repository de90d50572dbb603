import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays on the one game of this JVM. The round test comes first and reaches the field from the
 * main menu with keys; the rule tests hold the game thread off the field behind a tip, as the
 * game's own tips do, lay out the chips they need and run the field's frames by hand.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    // rows 1 to 5 of each laid-out board: a spare move in columns 6 and 7 keeps it from being dealt
    // again when the chips below have no move left
    private static final String SPARE = "......4......4.....4...............";

    /**
     * Play, Continue and the level's Play open a round, and the hinted swap made with the cursor
     * keys scores.
     */
    @Test
    public void aRoundOpensFromTheMenuAndAMoveOnTheKeysScores() throws Exception {
        GameField field = play();
        int hint = (Integer) ((Vector) Midlet.field(field, "hintPairs")).firstElement();
        int col = hint >> 24;
        int row = hint >> 16 & 0xff;
        int score = GameField.score;
        for (int c = (Byte) Midlet.field(field, "cursorCol"); c != col; c += c < col ? 1 : -1) {
            cursorKey(field, c < col ? Midlet.RIGHT : Midlet.LEFT);
        }
        for (int r = (Byte) Midlet.field(field, "cursorRow"); r != row; r += r < row ? 1 : -1) {
            cursorKey(field, r < row ? Midlet.DOWN : Midlet.UP);
        }
        cursorKey(field, Midlet.FIRE);
        cursorKey(field, (hint >> 8 & 0xff) > col ? Midlet.RIGHT : Midlet.DOWN);
        Midlet.await("the move to score", () -> GameField.score > score);
    }

    /**
     * A swap that lines up nothing goes back. Three in a row clear for 200; four clear for 400 and,
     * with a bonus bought, leave a bonus chip.
     */
    @Test
    public void aSwapGoesBackUnlessItLinesUpThreeOrFourWhichPlaceABonusChip() throws Exception {
        GameField field = play();
        byte[] bought = (byte[]) Midlet.field(field, "bonusLevels");
        bought[0] = 0;
        board(field, ".......", ".......");
        String before = Arrays.deepToString((byte[][]) Midlet.field(field, "boardValues"));
        assertEquals(Arrays.asList(), swap(field, 1, 7, Midlet.RIGHT));
        assertEquals(before, Arrays.deepToString((byte[][]) Midlet.field(field, "boardValues")));
        board(field, "..0....", "00.....");
        assertEquals(200, (int) swap(field, 3, 6, Midlet.DOWN).get(0));
        assertEquals(0, bonusChips(field));
        board(field, "..0....", "00.0...");
        assertEquals(400, (int) swap(field, 3, 6, Midlet.DOWN).get(0));
        assertEquals(1, bonusChips(field));
        bought[0] = Game.ownedBonuses[0];
    }

    /**
     * Chips that fall into line after a match score a second pass, at a higher chain than the first.
     */
    @Test
    public void chipsThatFallIntoLineScoreAHigherPass() throws Exception {
        GameField field = play();
        board(field, ".10....", "0011...");
        List<Integer> passes = swap(field, 3, 6, Midlet.DOWN);
        assertEquals(200, (int) passes.get(0));
        assertTrue("passes " + passes, passes.size() > 1 && passes.get(1) > passes.get(0));
    }

    /**
     * Five crystals broken in a new round double the multiplier. When the time runs out the results
     * show the round's score and the crystals at 300 times the multiplier, then a new round starts.
     */
    @Test
    public void crystalsRaiseTheMultiplierThatTheResultsPayWhenTheTimeRunsOut() throws Exception {
        GameField field = play();
        // a new round, as Restart deals it
        field.resetGame();
        board(field, "..a....", "aa.aa..");
        assertEquals((byte) 1, Midlet.field(GameField.class, "scoreMultiplier"));
        assertEquals(600, (int) swap(field, 3, 6, Midlet.DOWN).get(0));
        assertEquals((byte) 2, Midlet.field(GameField.class, "scoreMultiplier"));
        // the last millisecond; a key closes the tip
        field.timeLeft = 1;
        Game.canvas.keyPressed(0);
        Midlet.menuState(10);
        assertEquals(GameField.score, Game.roundScore);
        assertEquals((Short) Midlet.field(GameField.class, "crystalCount") * 300 * 2, Game.crystalScore);
        play();
        assertEquals(0, GameField.score);
    }

    /**
     * 20 s without a key, or the right soft key, pause the round. Help and Options return to the
     * pause menu, which holds the clock; Continue runs it on, Restart deals a new round and Main
     * menu leaves.
     */
    @Test
    public void thePauseMenuOpensOnTheSoftKeyOrAfter20sIdleAndItsEntriesWork() throws Exception {
        GameField field = play();
        // a key, then 20 s without one
        field.keyPressed(0, 0);
        step(field, 19900);
        assertEquals(1, Game.currentScreen);
        step(field, 200);
        Midlet.menuState(9);
        // Help, then back; Options, then OK
        int left = field.timeLeft;
        keys(Midlet.DOWN, Midlet.DOWN, Midlet.FIRE);
        Midlet.menuState(5);
        keys(Midlet.FIRE);
        Midlet.menuState(9);
        keys(Midlet.DOWN, Midlet.FIRE);
        Midlet.menuState(4);
        keys(Midlet.FIRE);
        Midlet.menuState(9);
        assertEquals(left, field.timeLeft);
        // Continue
        keys(Midlet.UP, Midlet.UP, Midlet.UP, Midlet.FIRE);
        Midlet.await("the clock to run on", () -> Game.currentScreen == 1 && field.timeLeft < left);
        // Restart, then Yes
        Midlet.key(Game.rightSoftKey);
        Midlet.menuState(9);
        keys(Midlet.DOWN, Midlet.FIRE);
        Midlet.menuState(6);
        keys(Midlet.UP, Midlet.FIRE);
        Midlet.await("a new round", () -> Game.currentScreen == 1 && field.timeLeft == 60000);
        // Main menu, then Yes, once the new round has begun
        Midlet.await("its start", () -> !(Boolean) Midlet.field(field, "introPlaying"));
        Midlet.key(Game.rightSoftKey);
        Midlet.menuState(9);
        keys(Midlet.UP, Midlet.FIRE);
        Midlet.menuState(6);
        keys(Midlet.UP, Midlet.FIRE);
        Midlet.menuState(3);
    }

    /**
     * World 1's fourth level has no star to earn: a round that scores past its last medal fills
     * the result bar and gives that medal.
     */
    @Test
    public void theResultsOfALevelWithNoStarGiveItsLastMedal() throws Exception {
        if (Game.canvas == null) {
            Midlet.toMainMenu();
        }
        Midlet.menuState(3);
        Game.levelIdx = 3;
        Game.chestOpened = new boolean[Game.chestTotal = 3];
        // Play, Continue, and the world map's Continue where it shows
        while (Game.canvas.menu.screenState != 17) {
            Midlet.await("the menu", BonusTest::menuIdle);
            Midlet.press(Midlet.FIRE);
        }
        while (MenuScreen.viewedLevel < 3) {
            Midlet.await("the level view", BonusTest::menuIdle);
            Midlet.press(Midlet.RIGHT);
        }
        GameField field = play();
        GameField.score = 11000;
        field.timeLeft = 1;
        Game.canvas.keyPressed(0);
        Midlet.menuState(10);
        Midlet.await("the last medal", () -> BonusTest.is(Game.canvas.menu, "medalFlying") && !BonusTest.is(Game.canvas.menu, "medalAnimating"));
        assertEquals((byte) 2, Midlet.field(Game.canvas.menu, "newMedalIndex"));
    }

    // into a round from wherever the game is: a first start, a menu on the way, the results or play
    private static GameField play() throws Exception {
        if (Game.canvas == null) {
            Midlet.toMainMenu();
        }
        for (int i = 0; i < 30 && Game.currentScreen != 1; i++) {
            Midlet.press(Midlet.FIRE);
        }
        GameField field = Game.canvas.gameField;
        Midlet.await("the field", () -> Game.currentScreen == 1 && field.state == 4);
        // Held behind a tip: a key release passes the tip by, and once the game thread has taken it
        // it keeps off the field until a key closes the tip.
        Game.showMessage((short) 22, 60000, (byte) 0);
        Game.canvas.keyReleased(0);
        Midlet.await("the game thread", () -> ((Vector) Midlet.field(Game.canvas, "input")).isEmpty());
        // a player who has seen every tip, on a full clock
        Arrays.fill(Game.hintsShown, true);
        field.timeLeft = 60000;
        settle(field);
        return field;
    }

    // the cursor takes a key only once it has glided to its cell
    private static void cursorKey(GameField field, int action) throws Exception {
        Midlet.await("the cursor", () -> !(Boolean) Midlet.field(field, "cursorArriving"));
        Midlet.press(action);
    }

    private static void keys(int... actions) throws Exception {
        for (int action : actions) {
            Midlet.press(action);
        }
    }

    /**
     * Lays out rows 1 to 5 from SPARE and then the two rows given. A digit is colour 10 + digit, a
     * letter the colour of its place in the alphabet with a crystal, and '.' the background: 15,
     * 16 and 17 on diagonals, which line up no three even when some columns fall.
     */
    private static void board(GameField field, String row6, String row7) {
        byte[][] values = (byte[][]) Midlet.field(field, "boardValues");
        String chips = SPARE + row6 + row7;
        for (int row = 1; row < 8; row++) {
            for (int col = 1; col < 8; col++) {
                char chip = chips.charAt(row * 7 + col - 8);
                int colour = chip == '.' ? 5 + (row + col) % 3 : chip >= 'a' ? chip - 'a' : chip - '0';
                values[row][col] = (byte) (10 + colour);
                field.cells[row][col].init(values[row][col], col, row, (byte) 0);
                field.cells[row][col].hasCrystal = chip >= 'a';
            }
        }
        Midlet.field(field, "boardDirty", true);
        settle(field);
    }

    // picks the chip at (col, row) with FIRE, swaps it by a direction key and settles the field
    private static List<Integer> swap(GameField field, int col, int row, int direction) {
        Midlet.field(field, "cursorCol", (byte) col);
        Midlet.field(field, "cursorRow", (byte) row);
        for (int action : new int[]{Midlet.FIRE, direction}) {
            // the cursor glides to its cell before it takes the next key
            step(field, 300);
            field.keyPressed(0, action);
        }
        assertEquals("the swap starts", (byte) 1, Midlet.field(field, "swapPhase"));
        return settle(field);
    }

    private static int bonusChips(GameField field) {
        int count = 0;
        for (Chip[] row : field.cells) {
            for (Chip chip : row) {
                count += chip.bonus != -1 ? 1 : 0;
            }
        }
        return count;
    }

    // runs the field's frames by hand, 33 ms each, while the round is on screen
    private static void step(GameField field, int ms) {
        for (int t = 0; t < ms && Game.currentScreen == 1; t += 33) {
            field.update(33);
        }
    }

    // runs frames until the field rests; returns what each scoring pass gained
    private static List<Integer> settle(GameField field) {
        List<Integer> passes = new ArrayList<>();
        for (int t = 0; t < 30000 && !still(field); t += 33) {
            int score = GameField.score;
            field.update(33);
            if (GameField.score > score) {
                passes.add(GameField.score - score);
            }
        }
        assertTrue("the field rests", still(field));
        return passes;
    }

    private static boolean still(GameField field) {
        String[] busy = {"introPlaying", "animating", "boardDirty", "roundEndPending", "spawnSpecialPending",
                "cursorArriving"};
        for (String flag : busy) {
            if ((Boolean) Midlet.field(field, flag)) {
                return false;
            }
        }
        return field.state == 4 && (Byte) Midlet.field(field, "swapPhase") == 0 && (Byte) Midlet.field(field, "refillRequest") == 0;
    }
}
