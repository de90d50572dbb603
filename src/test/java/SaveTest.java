/*
 * Checks that the game's saved state survives a reload. saved() flattens every saved static of
 * Game into one string, and forget() puts first-start values back, so a test can set values, drive
 * the menu with keys, take a snapshot, forget, call Game.loadSaved() and compare the strings.
 * Because forget() runs before each load, a match shows the values came back from storage and were
 * not simply left in memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// the second test ends the MIDlet
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    // everything that is saved, in one line
    private static String saved() {
        // A single string lets one assertion cover every saved field, and Arrays.toString compares
        // the arrays by their contents.
        return Game.language + " " + Game.musicState + " " + Game.soundOn + " " + Game.hardMode + " " + Game.worldIdx + " "
                + Game.levelIdx + " " + Game.bonusLevelIdx + " " + Game.gameCompleted + " " + Game.bonusStage + " " + Game.chestTotal + " "
                + Arrays.toString(Game.chestOpened) + Arrays.toString(Game.chestStates) + Arrays.toString(Game.achievements) + " "
                + Game.medalsWon + Arrays.toString(Game.hintsShown) + " " + Game.starCount + " " + Game.stars
                + Arrays.toString(Game.ownedTotems) + Arrays.toString(Game.ownedBonuses) + Arrays.toString(Game.totemCounts)
                + Arrays.toString(Game.bonusCounts) + " " + Game.bonusRunPending + " " + Game.levelChestsOpened + " " + Game.gamesPlayed + " "
                + Game.totalScore + " " + Game.bestScore + " " + Game.bestMoveScore + " " + Game.totalCrystals + " "
                + Game.totalMatches + " " + Game.superModeCount + " " + Game.totemCharges;
    }

    // the values of a first start, as a new run of the program has them before it loads
    private static void forget() {
        Game.language = -1;
        Game.musicState = 0;
        Game.soundOn = true;
        Game.hardMode = false;
        Game.resetProgress();
        Game.achievements = null;
        Game.medalsWon = 0;
        Game.hintsShown = new boolean[16];
        Game.gamesPlayed = 0;
        Game.totalScore = Game.bestScore = 0;
        Game.totalMatches = 0;
    }

    /**
     * Play > New game > Yes goes back to world 1 level 1 with no stars or shop levels, keeps the
     * achievements and statistics, and saves that.
     */
    @Test
    public void a_newGameStartsAgainAndKeepsAchievementsAndStatistics() throws Exception {
        // These values differ from a new game's, so the asserts below can show that each one was
        // reset or kept.
        Midlet.toMainMenu();
        Game.worldIdx = 2;
        Game.levelIdx = 5;
        Game.starCount = Game.stars = 3;
        Game.ownedTotems[1] = 1;
        Game.achievements[2] = true;
        Game.totalScore = 777;
        // Play opens menu state 7, DOWN and FIRE pick New game (state 8), and UP and FIRE answer
        // Yes, which leads to state 15.
        Midlet.press(Midlet.FIRE);
        Midlet.menuState(7);
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.FIRE);
        Midlet.menuState(8);
        Midlet.press(Midlet.UP);
        Midlet.press(Midlet.FIRE);
        Midlet.menuState(15);
        // The snapshot is taken after the new game has been saved, so the reload must give back
        // exactly this state.
        String started = saved();
        forget();
        Game.loadSaved();
        assertEquals(started, saved());
        assertEquals(0, Game.worldIdx + Game.levelIdx + Game.starCount + Game.stars);
        assertEquals(-1, Game.ownedTotems[1]);
        assertTrue(Game.achievements[2]);
        assertEquals(777, Game.totalScore);
        // Leaves state 15 for the main menu (state 3).
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.FIRE);
        Midlet.menuState(3);
    }

    /**
     * Quitting saves options and progress; a new start reads back every value, and a failed
     * level load (saveProgress(false)) writes nothing over it.
     */
    @Test
    public void b_quittingKeepsEverythingForTheNextStart() throws Exception {
        Midlet.start();
        Midlet.menuState(3);
        Game.hardMode = true;
        Game.worldIdx = 1;
        Game.levelIdx = 4;
        Game.chestOpened = new boolean[]{true, false, true};
        Game.chestStates[3] = 1;
        Game.starCount = Game.stars = 2;
        Game.ownedBonuses[4] = 2;
        Game.bonusCounts[4] = 3;
        Game.hintsShown[6] = true;
        Game.bestScore = 45600;
        Game.totalMatches = 321;
        // The snapshot is taken before quitting, so it holds exactly what the quit must save.
        String played = saved();
        // LEFT and FIRE reach the quit question (state 6), and UP and FIRE confirm it.
        Midlet.press(Midlet.LEFT);
        Midlet.press(Midlet.FIRE);
        Midlet.menuState(6);
        Midlet.press(Midlet.UP);
        Midlet.press(Midlet.FIRE);
        Midlet.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Game.midlet);
        // This change and the save after it must not reach storage, or the final comparison fails.
        Game.worldIdx = 3;
        Game.saveProgress(false);
        forget();
        // This proves forget() changed something, so the equality that follows cannot pass on
        // values still held in memory.
        assertNotEquals(played, saved());
        Game.loadSaved();
        assertEquals(played, saved());
    }
}
