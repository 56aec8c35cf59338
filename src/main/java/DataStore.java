import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's banks, each by number: text banks (levelCache) from /text__<language>.txt, number
 * tables from /tables.txt, and image banks (sprites) from /bank<id>.png cut into the frames that
 * /banks.txt gives. In those files a line "@<id>" starts bank id, each later line is one entry
 * of it (a string, or a row of numbers) and a line starting with "//" is a comment. A bank is
 * asked for, then loaded with the others by reload; one read before that is loaded at once.
 */
public final class DataStore {

    // Text banks 0-36; number tables and image banks 0-38.
    private static final int TEXTS = 37;
    private static final int BANKS = 39;
    // Image banks from 28 on stay loaded: nextLevel releases the ones below.
    private static final int RESIDENT = 28;
    private static final int TEXT = 1;
    private static final int TABLE = 2;
    private static final int IMAGE = 4;
    private static DataStore instance;

    public String[][] levelCache = new String[TEXTS][];
    public Image[] sprites = new Image[BANKS];
    public int loadedCount;
    public int totalCount;
    private short[][][] tables = new short[BANKS][][];
    // Per image bank: frame width and height, hot spot x and y, then each animation's frame count.
    private short[][] frames = new short[BANKS][];
    private int[] asked = new int[BANKS];
    private int mode;
    private boolean counting;

    public static DataStore getInstance() {
        if (instance == null) {
            instance = new DataStore();
        }
        return instance;
    }

    // init: reads the frames of every image bank and loads the resident ones.
    public void init() {
        Vector[] rows = read("/banks.txt", -1, BANKS);
        for (int id = 0; id < BANKS; id++) {
            if (rows[id] != null) {
                frames[id] = numbers((String) rows[id].elementAt(0));
                if (id >= RESIDENT) {
                    select(id);
                }
            }
        }
        load(IMAGE);
    }

    // save: frees the memory of the banks dropped so far.
    public void save() {
        System.gc();
    }

    // setMode(1): play, where preload asks for the image bank of its id as well as the text.
    public void setMode(int mode) {
        this.mode = mode;
    }

    // commit: starts the loading bar's count; each reload repaints it until every bank is in.
    public void commit() {
        loadedCount = 0;
        totalCount = 0;
        counting = true;
    }

    public void request(int id) {
        if (levelCache[id] == null) {
            ask(id, TEXT);
        }
    }

    public void preload(int id) {
        request(id);
        if (mode == 1) {
            select(id);
        }
    }

    public void prepare(int id) {
        if (tables[id] == null) {
            ask(id, TABLE);
        }
    }

    public void select(int id) {
        if (sprites[id] == null) {
            ask(id, IMAGE);
        }
    }

    private void ask(int id, int kind) {
        if ((asked[id] & kind) == 0) {
            asked[id] |= kind;
            totalCount++;
        }
    }

    public void reload() {
        for (int kind = TEXT; kind <= IMAGE; kind <<= 1) {
            load(kind);
            if (counting) {
                GameCanvas.getInstance().repaintNow();
            }
        }
        counting = counting && loadedCount < totalCount;
    }

    // Drops bank id of every kind.
    public void unload(int id) {
        if (id < TEXTS) {
            levelCache[id] = null;
        }
        tables[id] = null;
        sprites[id] = null;
        asked[id] = 0;
    }

    private void load(int kind) {
        Vector[] rows = null;
        for (int id = 0; id < BANKS; id++) {
            if ((asked[id] & kind) == 0) {
                continue;
            }
            // The file is read once, at the first bank asked for.
            if (rows == null && kind == TEXT) {
                rows = read(new StringBuffer().append("/text__").append(Settings.langCodes[Settings.langIndex]).append(".txt").toString(), TEXT, TEXTS);
            } else if (rows == null && kind == TABLE) {
                rows = read("/tables.txt", TABLE, BANKS);
            }
            asked[id] &= ~kind;
            loadedCount++;
            if (kind == IMAGE) {
                sprites[id] = ImageLoader.load(new StringBuffer().append("/bank").append(id).append(".png").toString());
            } else if (rows[id] != null && kind == TEXT) {
                levelCache[id] = new String[rows[id].size()];
                rows[id].copyInto(levelCache[id]);
            } else if (rows[id] != null) {
                tables[id] = new short[rows[id].size()][];
                for (int i = 0; i < tables[id].length; i++) {
                    tables[id][i] = numbers((String) rows[id].elementAt(i));
                }
            }
        }
    }

    /**
     * Returns the lines of each bank of the file that is asked for as kind (every bank for -1).
     */
    private Vector[] read(String path, int kind, int count) {
        Vector[] rows = new Vector[count];
        String text;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            text = new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return rows;
        }
        Vector bank = null;
        for (int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
            if (line.startsWith("@")) {
                int id = Integer.parseInt(line.substring(1).trim());
                bank = id < count && (kind < 0 || (asked[id] & kind) != 0) ? (rows[id] = new Vector()) : null;
            } else if (bank != null && !line.startsWith("//")) {
                bank.addElement(line);
            }
        }
        return rows;
    }

    private static short[] numbers(String line) {
        Vector v = new Vector();
        for (int start = 0, end; start < line.length(); start = end + 1) {
            end = line.indexOf(' ', start);
            if (end < 0) {
                end = line.length();
            }
            if (end > start) {
                v.addElement(line.substring(start, end));
            }
        }
        short[] row = new short[v.size()];
        for (int i = 0; i < row.length; i++) {
            row[i] = Short.parseShort((String) v.elementAt(i));
        }
        return row;
    }

    /**
     * Returns a copy of text bank id, so a caller may change its entries.
     */
    public String[] readStrings(int id) {
        if (levelCache[id] == null) {
            ask(id, TEXT);
            load(TEXT);
        }
        String[] copy = new String[levelCache[id].length];
        System.arraycopy(levelCache[id], 0, copy, 0, copy.length);
        return copy;
    }

    public short[][] readLevel(int id) {
        if (tables[id] == null) {
            ask(id, TABLE);
            load(TABLE);
        }
        return tables[id];
    }

    private Image image(int id) {
        if (sprites[id] == null) {
            ask(id, IMAGE);
            load(IMAGE);
        }
        return sprites[id];
    }

    public int frameCount(int bank, int anim) {
        return frames[bank][4 + anim];
    }

    /**
     * Draws frame of anim of bank with its hot spot at x, y; frames past the count wrap around.
     */
    public void drawFrame(Graphics g, int bank, int anim, int frame, int x, int y) {
        draw(g, bank, anim, frame, x, y, Sprite.TRANS_NONE);
    }

    public void drawTile(Graphics g, int bank, int anim, int frame, int x, int y) {
        drawFrame(g, bank, anim, frame, x, y);
    }

    public void drawFrameMirrored(Graphics g, int bank, int anim, int frame, int x, int y) {
        draw(g, bank, anim, frame, x, y, Sprite.TRANS_MIRROR);
    }

    private void draw(Graphics g, int bank, int anim, int frame, int x, int y, int transform) {
        short[] f = frames[bank];
        int w = f[0];
        int hotX = transform == Sprite.TRANS_NONE ? f[2] : w - f[2];
        g.drawRegion(image(bank), frame % f[4 + anim] * w, anim * f[1], w, f[1], transform, x - hotX, y - f[3], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Makes bank id from bank baseId with each colour from[i] turned into to[i].
     */
    public void applyPalette(int id, int baseId, int[] from, int[] to) {
        Image base = image(baseId);
        int w = base.getWidth();
        int h = base.getHeight();
        int[] rgb = new int[w * h];
        base.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int p = 0; p < rgb.length; p++) {
            for (int i = 0; i < from.length; i++) {
                if ((rgb[p] & 0xffffff) == from[i]) {
                    rgb[p] = rgb[p] & 0xff000000 | to[i];
                    break;
                }
            }
        }
        sprites[id] = Image.createRGBImage(rgb, w, h, true);
    }
}
