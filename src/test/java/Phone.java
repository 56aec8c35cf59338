import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts GMIDlet in MicroEmulator headless, presses the phone's keys and reads what the game draws.
 */
final class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    static GameScreen game;

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Starts the game as the README does, with the JAD at the path given from the project folder
     * and MicroEmulator's own arguments before it.
     */
    static void start(String jad, String... args) throws Exception {
        String[] all = new String[args.length + 5];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "--appclassloader";
        all[args.length + 1] = "system";
        all[args.length + 2] = "--propertiesjad";
        all[args.length + 3] = jad;
        all[args.length + 4] = "GMIDlet";
        org.microemu.app.Headless.main(all);
        game = null;
        // The first frame takes a key in the white start state -1, which drops it, and only then
        // enters state 0, whose set-up fills buttonWidths. So a key is pressed only after that.
        waitFor("the game to enter its first state", () -> (game = (GameScreen) get(GameCanvas.class, "instance")) != null && get(game, "buttonWidths") != null);
    }

    /**
     * Starts the game and goes through the splash screens, the language picker (taking the first
     * language) and the sound question (no) to the main menu.
     */
    static void toMenu(String jad, String... args) throws Exception {
        start(jad, args);
        press(FIRE);
        press(FIRE);
        waitFor("the language picker or the sound question", () -> game.stateId == 2 || game.stateId == 4);
        if (game.stateId == 2) {
            press(LEFT_SOFT);
        }
        waitFor("the sound question", () -> game.stateId == 4);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> game.stateId == 5);
    }

    /** Waits until the game loop has ended and the MIDlet was destroyed. */
    static void waitForEnd() throws Exception {
        waitFor("the game to end", () -> {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (int i = 0; i < stack.length; i++) {
                    if (stack[i].getClassName().equals("GameCanvas") && stack[i].getMethodName().equals("run")) {
                        return false;
                    }
                }
            }
            return true;
        });
    }

    /** Waits for the game to end, then drops its canvas, as a new start on the phone would. */
    static void restart() throws Exception {
        waitForEnd();
        Field canvas = GameCanvas.class.getDeclaredField("instance");
        canvas.setAccessible(true);
        canvas.set(null, null);
    }

    /** Quits a game under way through the in-game menu, back to the main menu. */
    static void quit() throws Exception {
        press(RIGHT_SOFT);
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        waitFor("the main menu", () -> game.stateId == 5);
    }

    static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + (game == null ? "" : "; the screen shows:\n" + screen()));
            }
            Thread.sleep(10);
        }
    }

    /**
     * Presses and releases a key, waits until the game has taken both, then lets a frame pass.
     */
    static void press(int key) throws Exception {
        game.keyPressed(key);
        waitFor("the key press to be taken", () -> game.pressedAction == -1);
        game.keyReleased(key);
        waitFor("the key release to be taken", () -> game.releasedAction == -1);
        Thread.sleep(150);
    }

    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    static Object get(Object owner, String name) throws Exception {
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        for (; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static int menu() throws Exception {
        return ((Integer) get(game, "menuState")).intValue();
    }

    static int cursor() throws Exception {
        return ((Integer) get(game, "menuIndex")).intValue();
    }

    /**
     * What the game draws now, a line each: the strings, "bank <id> <anim>" for frames of an image
     * bank (once for a run of the same) and "artifact <n>" for a tile of the artifacts image.
     */
    static String screen() {
        final StringBuffer out = new StringBuffer();
        Graphics g = new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                out.append(s).append('\n');
            }

            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
                Image[] banks = DataStore.getInstance().sprites;
                for (int id = 0; id < banks.length; id++) {
                    String frame = "bank " + id + " " + sy / h + "\n";
                    if (banks[id] == img && !out.toString().endsWith(frame)) {
                        out.append(frame);
                    }
                }
                if (img == GameScreen.artifactsImage) {
                    out.append("artifact ").append(sx / w).append('\n');
                }
            }

            public void drawImage(Image img, int x, int y, int anchor) {
            }

            public void setClip(int x, int y, int w, int h) {
            }

            public int getClipX() {
                return 0;
            }

            public int getClipY() {
                return 0;
            }

            public int getClipWidth() {
                return GameCanvas.screenWidth;
            }

            public int getClipHeight() {
                return GameCanvas.screenHeight;
            }

            public void setColor(int c) {
            }

            public int getColor() {
                return 0;
            }

            public void setFont(Font f) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void drawRect(int x, int y, int w, int h) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }
        };
        game.drawState(g);
        return out.toString();
    }
}
