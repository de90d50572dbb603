import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest {
    /**
     * Opening the last chest of world 5 starts its bonus run; '*' restarts a stage, and skipping
     * the run from its pause menu gives no star. The shop and the level view follow, then the
     * final score screen, whose new game starts world 1 again in hard mode.
     */
    @Test
    public void lastWorldEndsOnTheFinalScoreThenAHardNewGame() throws Exception {
        BonusTest.openLastChestOfWorld(4);
        int starCount = Game.starCount;
        BonusTest.assertStage(0);
        String start = BonusTest.board();
        BonusTest.swap(5, 4, 6, 4);
        Midlet.await("a still board", BonusTest::settled);
        assertNotEquals(start, BonusTest.board());
        Midlet.key('*');
        Midlet.await("the stage restarted", () -> BonusTest.settled() && start.equals(BonusTest.board()));
        // pause, then skip
        Midlet.key(Game.rightSoftKey);
        Midlet.menuState(22);
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.FIRE);
        Midlet.menuState(18);
        assertFalse(GameField.bonusMode);
        assertEquals(5, Game.bonusLevelIdx);
        assertEquals(starCount, Game.starCount);
        Midlet.key(Game.rightSoftKey);
        Midlet.paint(7);
        Midlet.menuState(14);
        Midlet.await("the final score", () -> (Long) Midlet.field(Game.canvas.menu, "finalScore") > 0 && BonusTest.menuIdle());
        assertTrue(Game.gameCompleted);
        assertEquals(Game.totalScore + 500000L * Game.starCount + 30000000L, Midlet.field(Game.canvas.menu, "finalScore"));
        // the final screen offers a new game, in hard mode from world 1
        Midlet.press(Midlet.FIRE);
        Midlet.menuState(25);
        Midlet.press(Midlet.FIRE);
        Midlet.menuState(16);
        assertTrue(Game.hardMode);
        assertEquals(0, Game.worldIdx);
        assertEquals(0, Game.levelIdx);
        assertEquals(0, Game.starCount);
        BonusTest.intoFirstLevelOf(0);
    }
}
