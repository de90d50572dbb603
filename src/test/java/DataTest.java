import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

public class DataTest {
    /**
     * levels_new.bin as the menu reads it: 40 levels of 2 to 5 rising medal thresholds, a star
     * score of 0 or above the last, a world end every eight levels. A round of steady play reaches
     * every target: the last medal is at most 15 (thousand points), the star score at most 20, and
     * the last medal rises from world to world. It is read after the menu's
     * images (and font 0 after Game's), so a missing image fails here too.
     */
    @Test
    public void levelsGiveEachLevelItsMedalsAndEachWorldItsEnd() throws Exception {
        Midlet.start();
        assertTrue(TextRenderer.defaultFont.lineHeight(0) > 0 && TextRenderer.defaultFont.lineHeight(1) > 0);
        short[] starScores = (short[]) Midlet.field(MenuScreen.class, "levelStarScores");
        int[] worldTop = new int[5];
        for (int level = 0; level < 40; level++) {
            Vector thresholds = MenuScreen.levelThresholds[level];
            assertNotNull("level " + level, thresholds);
            assertTrue("level " + level, thresholds.size() >= 2 && thresholds.size() <= 5);
            int last = 0;
            for (int i = 0; i < thresholds.size(); i++) {
                int threshold = ((Short) thresholds.elementAt(i)).shortValue();
                assertTrue("level " + level + " medal " + i, threshold > last);
                last = threshold;
            }
            assertTrue("level " + level, last <= 15 && starScores[level] <= 20);
            assertTrue("level " + level, starScores[level] == 0 || starScores[level] > last);
            worldTop[level >> 3] = Math.max(worldTop[level >> 3], last);
            assertTrue("level " + level, level < 8 || last >= worldTop[(level >> 3) - 1]);
        }
        assertEquals(new Short((short) 10), MenuScreen.levelThresholds[0].lastElement());
        assertArrayEquals(new byte[]{7, 15, 23, 31, 39}, Game.canvas.menu.worldEndLevels);
    }

    /**
     * bonus_levels_new.bin as the field reads it in a bonus run, after all its images: 3 stages
     * per world end, of known codes, each with 3 chips of a colour to match and a goal of moves.
     */
    @Test
    public void bonusStagesHoldBoardsToMatch() throws Exception {
        Midlet.start();
        GameField field = Game.canvas.gameField;
        GameField.bonusMode = true;
        Method load = GameField.class.getDeclaredMethod("loadGameField");
        load.setAccessible(true);
        load.invoke(field);
        GameField.bonusMode = false;
        assertEquals(Boolean.TRUE, Midlet.field(field, "loaded"));
        byte[][] stages = (byte[][]) Midlet.field(field, "levelData");
        byte[] goals = (byte[]) Midlet.field(field, "stageGoals");
        assertEquals(3 * Game.canvas.menu.worldEndLevels.length, stages.length);
        for (int stage = 0; stage < stages.length; stage++) {
            // chips of colours 0 to 6; 24 to 30 and 31 to 37 carry a bonus
            int[] colours = new int[7];
            int most = 0;
            for (int i = 0; i < 49; i++) {
                int code = stages[stage][i];
                assertTrue("stage " + stage + " code " + code, code >= 0 && code <= 6 || code == 15 || code == 20
                        || code >= 24 && code <= 37);
                if (code <= 6 || code >= 24) {
                    most = Math.max(most, ++colours[code <= 6 ? code : (code - 24) % 7]);
                }
            }
            assertTrue("stage " + stage, most >= 3);
            assertTrue("stage " + stage, goals[stage] >= 1);
        }
    }
}
