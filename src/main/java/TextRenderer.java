import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text with bitmap fonts. Each font is a glyph sheet and a character map: an unsigned byte
 * line height, a short glyph count, then per glyph its char, short x, short y and unsigned byte
 * width on the sheet. A character the map lacks is drawn as a space.
 */
public final class TextRenderer {
    static TextRenderer defaultFont = new TextRenderer();
    private Image[] sheets = new Image[Game.fontCount];
    private int[] heights = new int[Game.fontCount];
    // per font: the characters in map order, and x, y, width of each
    private String[] characters = new String[Game.fontCount];
    private short[][] glyphs = new short[Game.fontCount][];
    private int[] letterSpacing = new int[Game.fontCount];
    private int[] spaceWidth = new int[Game.fontCount];

    // all fonts share one renderer
    static TextRenderer fontFor(int font) {
        return defaultFont;
    }

    final void setFont(int font, Image sheet, byte[] map, int letterSpacing, int spaceWidth) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(map));
        heights[font] = in.readUnsignedByte();
        int count = in.readShort();
        StringBuffer chars = new StringBuffer();
        short[] places = new short[count * 3];
        for (int i = 0; i < count; i++) {
            chars.append(in.readChar());
            places[3 * i] = in.readShort();
            places[3 * i + 1] = in.readShort();
            places[3 * i + 2] = (short) in.readUnsignedByte();
        }
        characters[font] = chars.toString();
        glyphs[font] = places;
        sheets[font] = sheet;
        this.letterSpacing[font] = letterSpacing;
        this.spaceWidth[font] = spaceWidth;
    }

    final int lineHeight(int font) {
        return heights[font];
    }

    private int charWidth(int font, char c) {
        int index = characters[font] == null ? -1 : characters[font].indexOf(c);
        return (index == -1 ? spaceWidth[font] : glyphs[font][3 * index + 2]) + letterSpacing[font];
    }

    final int textWidth(int font, String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += charWidth(font, text.charAt(i));
        }
        return width;
    }

    /**
     * Splits text into lines no wider than maxWidth, breaking at spaces and at line breaks; a word
     * wider than maxWidth stands on its own line.
     */
    final Vector wrap(int font, String text, int maxWidth) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = "";
            String[] words = split(text.substring(start, end));
            for (int i = 0; i < words.length; i++) {
                String longer = line.length() == 0 ? words[i] : line + " " + words[i];
                if (line.length() > 0 && textWidth(font, longer) > maxWidth) {
                    lines.addElement(line);
                    line = words[i];
                } else {
                    line = longer;
                }
            }
            lines.addElement(line);
            start = end + 1;
        }
        return lines;
    }

    private static String[] split(String text) {
        Vector words = new Vector();
        int start = 0;
        for (int space; (space = text.indexOf(' ', start)) != -1; start = space + 1) {
            if (space > start) {
                words.addElement(text.substring(start, space));
            }
        }
        if (start < text.length()) {
            words.addElement(text.substring(start));
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    /**
     * Draws one line whose bottom is y: anchor 0 centres it on x, 1 starts it at x, 2 ends it at x.
     */
    final void drawText(Graphics g, int font, String text, int x, int y, int anchor) {
        if (sheets[font] == null) {
            return;
        }
        int left = anchor == 0 ? x - textWidth(font, text) / 2 : anchor == 2 ? x - textWidth(font, text) : x;
        int top = y - heights[font];
        for (int i = 0; i < text.length(); i++) {
            int index = characters[font].indexOf(text.charAt(i));
            if (index != -1 && glyphs[font][3 * index + 2] > 0) {
                g.drawRegion(sheets[font], glyphs[font][3 * index], glyphs[font][3 * index + 1], glyphs[font][3 * index + 2],
                        heights[font], 0, left, top, Graphics.TOP | Graphics.LEFT);
            }
            left += charWidth(font, text.charAt(i));
        }
    }
}
