import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    // what the game asked of the players, as "id method argument"
    private final Vector calls = new Vector();

    /**
     * This machine has no audio device, so the players the game prepared are null; each is swapped
     * for one that records what it is asked.
     */
    private void recordPlayers() throws Exception {
        Vector players = (Vector) Midlet.field(SoundPlayer.class, "players");
        assertEquals("one player slot per sound", SimpleMidlet.soundCount, players.size());
        for (int i = 0; i < players.size(); i++) {
            final int id = i;
            players.setElementAt(Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[]{Player.class}, (proxy, method, args) -> {
                calls.addElement(id + " " + method.getName() + (method.getName().equals("setLoopCount") ? " " + args[0] : ""));
                Class type = method.getReturnType();
                return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : type == boolean.class ? (Object) false : null;
            }), i);
        }
    }

    /**
     * The options' music switch starts the menu track looped and stops it; the sound switch lets
     * effects play or keeps them quiet.
     */
    @Test
    public void musicAndSoundFollowTheOptions() throws Exception {
        Midlet.toMainMenu();
        recordPlayers();
        // main menu > options, which opens on OK, two steps before the music row
        for (int action : new int[]{Midlet.RIGHT, Midlet.RIGHT, Midlet.RIGHT, Midlet.FIRE, Midlet.DOWN, Midlet.DOWN, Midlet.RIGHT}) {
            Midlet.press(action);
        }
        assertEquals(1, Game.musicState);
        Midlet.await("the menu track", () -> calls.contains("5 start"));
        assertEquals("5 setLoopCount -1", calls.elementAt(calls.indexOf("5 start") - 2));
        calls.removeAllElements();
        Midlet.press(Midlet.LEFT);
        assertEquals(0, Game.musicState);
        assertEquals("5 stop", calls.firstElement());
        Game.playSound(7);
        Midlet.await("a sound", () -> calls.contains("7 start"));

        calls.removeAllElements();
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.RIGHT);
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.FIRE);
        Midlet.menuState(3);
        assertEquals(false, Game.soundOn);
        Game.playSound(7);
        Thread.sleep(300);
        assertEquals("nothing plays with music and sound off", 0, calls.size());
    }
}
