import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

/**
 * Starts the game in MicroEmulator's headless device, once per test JVM, and drives it with keys
 * queued to the game thread as the phone would send them.
 */
final class Midlet {
    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int FIRE = Canvas.FIRE;

    interface Condition {
        boolean holds();
    }

    static void start() throws Exception {
        if (Game.canvas == null) {
            org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "SimpleMidlet"});
        }
        await("the menu", () -> Game.canvas != null && Game.canvas.menu != null && Game.canvas.menu.active);
    }

    static void await(String what, Condition condition) throws Exception {
        for (int i = 0; i < 300 && !condition.holds(); i++) {
            Thread.sleep(50);
        }
        assertTrue("waited for " + what + ", screen " + Game.currentScreen + " state " + Game.canvas.menu.screenState, condition.holds());
    }

    // presses and releases a game action's key, and waits for the game thread to take it
    static void press(int action) throws Exception {
        key(Game.canvas.getKeyCode(action));
    }

    // a key first closes any tip on screen, as on the phone
    static void key(int keyCode) throws Exception {
        for (int i = 0; i < 10 && Game.messageVisible; i++) {
            Game.canvas.keyPressed(0);
            Thread.sleep(150);
        }
        Game.canvas.keyPressed(keyCode);
        Game.canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    // the headless device does not paint by itself; soft keys confirm from paint
    static void paint(int times) throws Exception {
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 304);
        for (int i = 0; i < times; i++) {
            Game.canvas.paint(screen.getGraphics());
            Thread.sleep(100);
        }
    }

    static void menuState(int state) throws Exception {
        await("menu state " + state + " (now " + Game.canvas.menu.screenState + ")", () -> Game.currentScreen != 1 && Game.canvas.menu.screenState == state);
    }

    // from a first start: the language choice, then no music, to the main menu
    static void toMainMenu() throws Exception {
        start();
        menuState(1);
        press(DOWN);
        press(FIRE);
        menuState(2);
        press(FIRE);
        menuState(3);
    }

    // reads, or given a value writes, a private field of an object, or a static one of a class
    static Object field(Object owner, String name, Object... value) {
        try {
            Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            if (value.length > 0) {
                field.set(owner, value[0]);
            }
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
