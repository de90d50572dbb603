import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    /**
     * A first start asks the language and the music, then each main menu entry opens its screen.
     */
    @Test
    public void firstStartReachesTheMainMenuWhoseEntriesOpen() throws Exception {
        Midlet.toMainMenu();
        assertEquals(0, Game.language);
        assertEquals(0, Game.musicState);
        int[] opened = {7, 21, 18, 4, 5, 11, 6};
        for (int entry = 0; entry < opened.length; entry++) {
            if (entry > 0) {
                Midlet.press(Midlet.RIGHT);
            }
            Midlet.press(Midlet.FIRE);
            Midlet.menuState(opened[entry]);
            if (opened[entry] == 7 || opened[entry] == 21) {
                Midlet.press(Midlet.DOWN);
                Midlet.press(Midlet.DOWN);
            }
            if (opened[entry] == 18) {
                // the shop's arrows buy and sell; its right soft key leaves
                Midlet.key(Game.rightSoftKey);
                Midlet.paint(7);
            } else {
                Midlet.press(Midlet.FIRE);
            }
            Midlet.menuState(3);
        }
        // Exit, then Yes
        Midlet.press(Midlet.FIRE);
        Midlet.menuState(6);
        Midlet.press(Midlet.UP);
        Midlet.press(Midlet.FIRE);
        Midlet.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Game.midlet);
        assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
