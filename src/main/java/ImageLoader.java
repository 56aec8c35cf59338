import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads resource images, cuts them into cells, and wraps and draws text in the fonts of
 * Settings.
 */
public final class ImageLoader {

    /**
     * Returns null when the resource is missing or does not decode.
     */
    public static Image load(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Breaks s at spaces into lines no wider than width in font f. A word wider than width
     * stands on a line of its own.
     */
    public static String[] wrapText(String s, int width, int f) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf(' ', start);
            if (end < 0) {
                end = s.length();
            }
            String word = s.substring(start, end);
            String joined = line.length() == 0 ? word : (new StringBuffer()).append(line).append(' ').append(word).toString();
            if (line.length() != 0 && Settings.textWidth(f, joined) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            start = end + 1;
        }
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor, int f) {
        Settings.drawText(g, f, s, x, y, anchor);
    }

    /**
     * Draws cell (col, row) of img cut into cols x rows equal cells, its top left at x, y.
     */
    public static void drawFrame(Graphics g, Image img, int x, int y, int cols, int rows, int col, int row) {
        int w = img.getWidth() / cols;
        int h = img.getHeight() / rows;
        g.drawRegion(img, col * w, row * h, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
