import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BonusTest {
    /**
     * Opening the last chest of world 1 starts the bonus run: its three stages are cleared by
     * swaps (with an undo and a pause on the way), the won run gives a star, the shop and the
     * level view follow, the key flies to world 2's door and play goes on at its first level.
     */
    @Test
    public void wonBonusRunGivesAStarAndTheKeyOpensWorldTwo() throws Exception {
        openLastChestOfWorld(0);
        GameField field = Game.canvas.gameField;
        int starCount = Game.starCount;
        int stars = Game.stars;
        assertStage(0);
        swap(2, 7, 3, 7);
        Midlet.await("stage 2", () -> field.stageIndex == 1 && settled());
        assertStage(1);
        String start = board();
        swap(4, 5, 4, 6);
        Midlet.await("a still board", BonusTest::settled);
        assertNotEquals(start, board());
        Midlet.key('#');
        Midlet.await("the move undone", () -> start.equals(board()));
        swap(4, 5, 4, 6);
        Midlet.await("a still board", BonusTest::settled);
        swap(4, 7, 5, 7);
        Midlet.await("stage 3", () -> field.stageIndex == 2 && settled());
        assertStage(2);
        // the bonus pause menu, and back to the stage
        Midlet.key(Game.rightSoftKey);
        Midlet.menuState(22);
        Midlet.press(Midlet.FIRE);
        Midlet.await("the stage again", BonusTest::settled);
        swap(5, 7, 6, 7);
        Midlet.await("a still board", BonusTest::settled);
        swap(6, 5, 7, 5);
        Midlet.menuState(18);
        assertFalse(GameField.bonusMode);
        assertEquals(1, Game.bonusLevelIdx);
        assertEquals(starCount + 1, Game.starCount);
        assertEquals(stars + 1, Game.stars);
        // leaving the shop shows the level view, whose coin and key flights end on the world map
        Midlet.key(Game.rightSoftKey);
        Midlet.paint(7);
        Midlet.await("the key at world 2's door", () -> Game.canvas.menu.screenState == 16 && Game.worldIdx == 1 && menuIdle());
        assertEquals(0, Game.levelIdx);
        int[] key = (int[]) Midlet.field(Game.canvas.menu, "keyPos");
        short[] door = Game.doorPositions[1];
        Image doorImage = Game.canvas.menu.lockedDoorImages[1];
        assertTrue((key[0] >> 16) + "," + (key[1] >> 16), (key[0] >> 16) > door[0] && (key[0] >> 16) <= door[0] + doorImage.getWidth()
                && (key[1] >> 16) >= door[1] && (key[1] >> 16) <= door[1] + doorImage.getHeight());
        intoFirstLevelOf(1);
        assertEquals(60000, field.timeLeft);
    }

    // from the world map, Continue and the level view's Play open the world's first level
    static void intoFirstLevelOf(int world) throws Exception {
        GameField field = Game.canvas.gameField;
        Midlet.press(Midlet.FIRE);
        Midlet.menuState(17);
        Midlet.await("the level view", BonusTest::menuIdle);
        Midlet.press(Midlet.FIRE);
        Midlet.await("world " + (world + 1) + "'s first level", () -> Game.currentScreen == 1 && field.state == 4 && !GameField.bonusMode);
        assertEquals(world, MenuScreen.viewedWorld);
        assertEquals(0, MenuScreen.viewedLevel);
    }

    // Plays the world's last level, all chests but the last open: the round scores the last
    // chest's threshold and its clock runs out, and the result screen opens that chest.
    static void openLastChestOfWorld(int world) throws Exception {
        Midlet.toMainMenu();
        Arrays.fill(Game.hintsShown, true);
        Game.worldIdx = (byte) world;
        Game.levelIdx = 7;
        Game.bonusLevelIdx = (byte) world;
        Vector thresholds = MenuScreen.levelThresholds[world * 8 + 7];
        Game.chestTotal = (byte) thresholds.size();
        Game.chestOpened = new boolean[Game.chestTotal];
        Arrays.fill(Game.chestOpened, 0, Game.chestTotal - 1, true);
        // Play, Continue, then left from the world's first level to its last, and play it
        Midlet.press(Midlet.FIRE);
        Midlet.menuState(7);
        Midlet.press(Midlet.FIRE);
        Midlet.menuState(17);
        Midlet.press(Midlet.LEFT);
        Midlet.await("the last level", BonusTest::menuIdle);
        Midlet.press(Midlet.FIRE);
        Midlet.await("the round", BonusTest::playing);
        GameField.score = (Short) thresholds.lastElement() * 1000;
        Game.canvas.gameField.timeLeft = 0;
        Midlet.menuState(10);
        Midlet.await("the last medal", () -> is(Game.canvas.menu, "medalFlying") && !is(Game.canvas.menu, "medalAnimating"));
        Midlet.press(Midlet.FIRE);
        Midlet.await("the bonus run", () -> GameField.bonusMode && settled());
        assertTrue(Game.chestOpened[Game.chestTotal - 1]);
    }

    // the board holds stage `stage` of bonus level Game.bonusLevelIdx from the bonus file
    static void assertStage(int stage) throws Exception {
        assertEquals(stage, Game.canvas.gameField.stageIndex);
        byte[] codes = new byte[49];
        try (DataInputStream in = new DataInputStream(BonusTest.class.getResourceAsStream("/bonus_levels_new.bin"))) {
            in.skipBytes(1 + 50 * (3 * Game.bonusLevelIdx + stage));
            in.readFully(codes);
        }
        byte[][] board = (byte[][]) Midlet.field(Game.canvas.gameField, "boardValues");
        for (int i = 0; i < 49; i++) {
            byte value = board[1 + i / 7][1 + i % 7];
            if (codes[i] == 15) {
                assertTrue("cell " + i + " empty", value <= 1);
            } else {
                assertEquals("cell " + i, codes[i] == 20 ? 17 : codes[i] + 10, value);
            }
        }
    }

    // taps two neighbouring cells (column, row from 1) and waits for the move to count
    static void swap(int col1, int row1, int col2, int row2) throws Exception {
        GameField field = Game.canvas.gameField;
        int moves = (Byte) Midlet.field(field, "moveCount");
        int stage = field.stageIndex;
        tap(col1, row1);
        Midlet.await("a picked chip", () -> (Integer) Midlet.field(field, "selectedCount") == 2 && !is(field, "cursorArriving"));
        tap(col2, row2);
        Midlet.await("the move", () -> (Byte) Midlet.field(field, "moveCount") > moves || field.stageIndex != stage);
    }

    static void tap(int col, int row) {
        Game.canvas.pointerPressed(18 + 29 * col - 15, 47 + 29 * row - 15);
    }

    static String board() {
        return Arrays.deepToString((byte[][]) Midlet.field(Game.canvas.gameField, "boardValues"));
    }

    // the field plays: its opening is over and no tip holds it
    static boolean playing() {
        GameField field = Game.canvas.gameField;
        return Game.currentScreen == 1 && field.state == 4 && !Game.messageVisible && !is(field, "introPlaying");
    }

    // a bonus stage plays, nothing on it moves, and its undo snapshot is taken
    static boolean settled() {
        GameField field = Game.canvas.gameField;
        return playing() && (Byte) Midlet.field(field, "swapPhase") == 0 && !is(field, "roundEndPending") && !is(field, "animating")
                && !is(field, "boardDirty") && !is(field, "cursorArriving") && !is(field, "saveRequested");
    }

    // no menu animation holds the keys
    static boolean menuIdle() {
        for (String flag : new String[]{"chestSliding", "unlockAnimating", "goldFlying", "keyFlying", "keyToDoor", "medalAnimating", "finalBarFilling"}) {
            if (is(Game.canvas.menu, flag)) {
                return false;
            }
        }
        return true;
    }

    static boolean is(Object owner, String name) {
        return (Boolean) Midlet.field(owner, name);
    }
}
