import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {
    @BeforeClass
    public static void mainMenu() throws Exception {
        Midlet.toMainMenu();
    }

    /**
     * Options, language one step right, OK: every main menu entry reads in Russian, and the
     * settings record keeps the choice.
     */
    @Test
    public void languageChosenInOptionsSwitchesTheTextsAndIsSaved() throws Exception {
        String[] before = Game.textBundle;
        open(3, 4);
        // the cursor starts on OK; three up is the language selector
        for (int i = 0; i < 3; i++) {
            Midlet.press(Midlet.UP);
        }
        Midlet.press(Midlet.RIGHT);
        softKey(Game.leftSoftKey, 3);
        assertEquals(1, Game.language);
        // Play, Records, Shop, Options, Help, Credits, Exit
        for (int id : new int[]{23, 84, 85, 26, 70, 234, 27}) {
            String text = TextLoader.load(id, Game.textBundle);
            assertTrue(text, text.trim().length() > 0 && !text.equals(TextLoader.load(id, before)));
            assertEquals(TextLoader.load(id, TextLoader.load("CoA_MTF_ru", "UTF-8")), text);
        }
        RecordStore settings = RecordStore.openRecordStore("settings", false);
        assertEquals(1, settings.getRecord(1)[0]);
        settings.closeRecordStore();
    }

    /**
     * Help pages turn both ways and show n/7, the credits scroll up and start again, and the
     * achievements list follows '8' and '2'.
     */
    @Test
    public void helpCreditsAndAchievementsMove() throws Exception {
        open(4, 5);
        // from Back the cursor moves onto the page arrows
        Midlet.press(Midlet.LEFT);
        for (int page = 0; page <= 7; page++) {
            assertTrue("page " + (page % 7 + 1), shows((page % 7 + 1) + "/7"));
            Midlet.press(Midlet.RIGHT);
        }
        Midlet.press(Midlet.LEFT);
        Midlet.press(Midlet.LEFT);
        assertTrue(shows("7/7"));
        softKey(Game.rightSoftKey, 3);

        open(5, 11);
        // paint measures the text
        Midlet.paint(1);
        int top = field("creditsScroll");
        Thread.sleep(500);
        assertTrue(field("creditsScroll") < top);
        // from just above its end the text starts again at the bottom of the view
        Midlet.field(Game.canvas.menu, "creditsScroll", (2 - field("creditsHeight")) << 16);
        Midlet.await("the credits to restart", () -> field("creditsScroll") >> 16 > 150);
        Midlet.press(Midlet.FIRE);
        Midlet.menuState(3);

        open(1, 21);
        Midlet.press(Midlet.FIRE);
        Midlet.menuState(19);
        hold(56, 700);
        int down = field("scrollOffset") >> 16;
        assertTrue("scrolled to " + down, down < -50);
        hold(50, 1500);
        // back at the top, give or take the last frame's step
        assertTrue(Math.abs(field("scrollOffset") >> 16) <= 8);
        softKey(Game.rightSoftKey, 21);
        softKey(Game.rightSoftKey, 3);
    }

    /**
     * wrap breaks at spaces and line breaks into lines within the width, keeping every word; a
     * word too wide stands alone.
     */
    @Test
    public void wrapKeepsEveryWordWithinTheWidth() throws Exception {
        TextRenderer font = TextRenderer.defaultFont;
        String text = "Swap two neighbouring chips to make a line of three or more of one colour";
        Vector lines = font.wrap(0, text, 100);
        assertTrue(lines.size() > 3);
        for (Object line : lines) {
            assertTrue((String) line, font.textWidth(0, (String) line) <= 100);
        }
        assertEquals(text, String.join(" ", lines));
        assertArrayEquals(new Object[]{"a", "neighbouring", "b", "c"}, font.wrap(0, "a neighbouring b\nc", 30).toArray());
    }

    /**
     * drawText puts the line's bottom on y and centres it on x (anchor 0), starts it at x (1) or
     * ends it at x (2).
     */
    @Test
    public void drawTextAnchorsTheLine() throws Exception {
        int height = TextRenderer.defaultFont.lineHeight(0);
        int width = TextRenderer.defaultFont.textWidth(0, "Chips");
        for (int anchor = 0; anchor < 3; anchor++) {
            Image image = Image.createImage(240, 304);
            TextRenderer.defaultFont.drawText(image.getGraphics(), 0, "Chips", 120, 100, anchor);
            int[] pixels = pixels(image);
            int left = 240, right = -1, top = 304, bottom = -1;
            for (int i = 0; i < pixels.length; i++) {
                if (pixels[i] != -1) {
                    left = Math.min(left, i % 240);
                    right = Math.max(right, i % 240);
                    top = Math.min(top, i / 240);
                    bottom = Math.max(bottom, i / 240);
                }
            }
            int start = anchor == 0 ? 120 - width / 2 : anchor == 1 ? 120 : 120 - width;
            assertTrue("anchor " + anchor, top >= 100 - height && bottom < 100);
            assertTrue("anchor " + anchor, left >= start && left - start < 3 && right < start + width && start + width - right < 4);
        }
    }

    // from the main menu, the entry's screen
    private static void open(int entry, int state) throws Exception {
        while (Game.canvas.menu.buttonLayout[3][0][1] != entry) {
            Midlet.press(Midlet.RIGHT);
        }
        Midlet.press(Midlet.FIRE);
        Midlet.menuState(state);
    }

    // soft keys confirm from paint
    private static void softKey(int keyCode, int state) throws Exception {
        Midlet.key(keyCode);
        Midlet.paint(7);
        Midlet.menuState(state);
    }

    // the glyphs are opaque: drawing the page number again over the screen changes nothing
    private static boolean shows(String page) {
        Image screen = Image.createImage(240, 304);
        Game.canvas.paint(screen.getGraphics());
        Image again = Image.createImage(240, 304);
        again.getGraphics().drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
        TextRenderer.defaultFont.drawText(again.getGraphics(), 0, page, 120, 237, 0);
        return java.util.Arrays.equals(pixels(screen), pixels(again));
    }

    private static int[] pixels(Image image) {
        int[] pixels = new int[240 * 304];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 304);
        return pixels;
    }

    // holds a key down for ms on the game thread
    private static void hold(int keyCode, int ms) throws Exception {
        Game.canvas.keyPressed(keyCode);
        Thread.sleep(ms);
        Game.canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    // a number MenuScreen keeps to itself
    private static int field(String name) {
        return ((Number) Midlet.field(Game.canvas.menu, name)).intValue();
    }
}
