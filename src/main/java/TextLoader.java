import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads the text bundles and the files of the resource folders. A bundle is UTF-8 text, one
 * "id=text" line a text, "\n" a line break inside it; lines starting with '#' are comments.
 */
public final class TextLoader {
    private static String folder = "";

    /**
     * Reads bundle /name in the given encoding; element id is text id, null where it has none.
     */
    static String[] load(String name, String encoding) throws IOException {
        String content = new String(read("/" + name), encoding);
        Vector texts = new Vector();
        int start = 0;
        while (start < content.length()) {
            int end = content.indexOf('\n', start);
            if (end == -1) {
                end = content.length();
            }
            String line = content.substring(start, end).trim();
            start = end + 1;
            int equals = line.indexOf('=');
            if (line.startsWith("#") || equals < 1) {
                continue;
            }
            int id = Integer.parseInt(line.substring(0, equals));
            if (texts.size() <= id) {
                texts.setSize(id + 1);
            }
            texts.setElementAt(unescape(line.substring(equals + 1)), id);
        }
        String[] bundle = new String[texts.size()];
        texts.copyInto(bundle);
        return bundle;
    }

    private static String unescape(String text) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
                result.append('\n');
                i++;
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Text id of the bundle; throws when the bundle has none.
     */
    static String load(int id, String[] bundle) {
        if (bundle == null || id < 0 || id >= bundle.length || bundle[id] == null) {
            throw new IllegalArgumentException("no text " + id);
        }
        return bundle[id];
    }

    /**
     * A name without a dot selects that resource folder and returns null; a file name returns the
     * bytes of that file in the selected folder.
     */
    static byte[] load(String name) throws IOException {
        if (name.indexOf('.') == -1) {
            folder = "/" + name + "/";
            return null;
        }
        return read(folder + name);
    }

    // an image of the selected folder
    static Image loadImage(String name) throws IOException {
        return Image.createImage(folder + name);
    }

    private static byte[] read(String path) throws IOException {
        InputStream in = TextLoader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no resource " + path);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
