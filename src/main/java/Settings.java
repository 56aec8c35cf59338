import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's fonts and the settings that GameScreen reads from /lang and the saved record.
 * Font 0 is the large font of menu titles and entries, font 1 the small one of everything else.
 */
public final class Settings {

    public static String[] langCodes;
    public static int langIndex;
    public static int langCount;
    public static String portalUrl;
    public static byte volume;
    // cache[0] is font 0, which only the menus use: play drops it and load brings it back.
    public static Font[] cache = new Font[2];
    private static final int[] SIZES = {Font.SIZE_LARGE, Font.SIZE_SMALL};
    private static final int[] STYLES = {Font.STYLE_BOLD, Font.STYLE_PLAIN};
    private static final int TEXT_COLOR = 0xffffff;

    public static void init(Class owner) {
        cache[1] = font(1);
        load(owner);
    }

    public static void load(Class owner) {
        cache[0] = font(0);
    }

    private static Font font(int f) {
        return cache[f] != null ? cache[f] : Font.getFont(Font.FACE_SYSTEM, STYLES[f], SIZES[f]);
    }

    public static int fontHeight(int f) {
        return font(f).getHeight();
    }

    public static int textWidth(int f, String s) {
        return font(f).stringWidth(s);
    }

    /**
     * Draws s in font f. The anchor may lack a horizontal or a vertical part (1, 3 and 4 are
     * passed); a missing part counts as LEFT or TOP. VCENTER centres the line on y.
     */
    public static void drawText(Graphics g, int f, String s, int x, int y, int anchor) {
        Font font = font(f);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= font.stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.getBaselinePosition();
        }
        int color = g.getColor();
        g.setFont(font);
        g.setColor(TEXT_COLOR);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
    }
}
