/*
 * Tests run in name order on one game started once, so each begins where the one before left the
 * screens. a picks German at the first start, and b switches back to English through the options.
 * c reads hand-made /lang files into fresh copies of the GameScreen class and checks the language
 * codes, the portal URL and the menu. d leaves through the portal entry, which ends the game.
 * loadLanguage builds each /lang as a short count, that many UTF codes, then UTF key and value
 * pairs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The language picker of a first start, the options' language row, the portal entry, and the
 * rules by which /lang is read.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest {

    private static GameScreen game;
    /**
     * The game's URL as these tests expect it from the jad: the portal URL falls back to it and
     * carries it, encoded, as its url parameter.
     */
    private static final String JAD_URL = "http://localhost/games/gmidlet";

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("GMIDlet.jad");
        game = Phone.game;
    }

    @Test
    public void a_firstStartPicksTheLanguageOfTheMenus() throws Exception {
        // Two presses pass the opening screens, and the picker then appears as stateId 2, with one
        // image for each of the two codes.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the language picker", () -> game.stateId == 2);
        assertArrayEquals(new String[] {"en", "de"}, Settings.langCodes);
        assertEquals(2, ((Object[]) Phone.get(game, "langImages")).length);
        // The presses end on index 1, which is "de" in langCodes, so the sound question that
        // follows is in German.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        assertEquals(1, ((Integer) Phone.get(game, "savedMenuIndex")).intValue());
        Phone.press(Phone.FIRE);
        Phone.waitFor("the sound question", () -> game.stateId == 4);
        assertTrue(Phone.screen().contains("Ton einschalten?"));
        // Declining the sound leads to the German main menu. "bank 26 0" is the line the screen
        // dump gives for an image drawn between the entries.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> game.stateId == 5);
        assertTrue(Phone.screen().contains("\nSpielen\nbank 26 0\nBestenliste\nHilfe\nMehr Spiele\nOptionen\nAnleitung\nInfo\nWählen\nEnde\n"));
    }

    @Test
    public void b_optionsLanguageRowChangesAllText() throws Exception {
        // Four DOWNs from Play reach Options, the entry MenusTest opens as 4.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.screen().contains("Optionen\nTon: aus\nSprache: Deutsch\n"));
        // The second row is the language. FIRE moves it from Deutsch (index 1) to English (index
        // 0), and the options title and rows change with it.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, Settings.langIndex);
        assertTrue(Phone.screen().contains("Options\nSound: off\nLanguage: English\n"));
        // Back on the main menu, one DOWN reaches Instructions, which now open in English.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.screen().contains("\nInstructions\nLead the young prince"));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.screen().contains("\nPlay\n"));
    }

    @Test
    public void d_portalEntryShowsTheNoticeAndHandsTheUrlToThePhone() throws Exception {
        // Collects the text of each message the emulator shows. The expected one ends in the
        // portal URL, with JAD_URL encoded as its url parameter (":" as %3A, "/" as %2F).
        final StringBuffer messages = new StringBuffer();
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> messages.append(text));
        for (int i = 0; i < 7 && Phone.cursor() != 3; i++) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.screen().contains("Visit our portal for more games?"));
        // LEFT_SOFT accepts the notice. The game then ends, and the phone's message arrives after
        // that.
        game.keyPressed(Phone.LEFT_SOFT);
        Phone.waitForEnd();
        Phone.waitFor("the phone's message", () -> messages.length() > 0);
        assertTrue(messages.toString(), messages.toString().endsWith(": http://localhost/portal?game=gmidlet&url=http%3A%2F%2Flocalhost%2Fgames%2Fgmidlet"));
    }

    /** GameScreen, loaded again so that it reads the given /lang. */
    private static final class LangLoader extends ClassLoader {
        private final byte[] lang;

        LangLoader(byte[] lang) {
            super(LanguageTest.class.getClassLoader());
            this.lang = lang;
        }

        /**
         * Only GameScreen is defined anew from its class bytes, so each loader gives a fresh copy
         * of it. Every other class, Settings included, comes from the parent and is shared, which
         * lets the test read what the copy stored in Settings.
         */
        protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.equals("GameScreen")) {
                return super.loadClass(name, resolve);
            }
            try {
                // The whole class file is read in one go, taking available() as its length.
                DataInputStream in = new DataInputStream(getParent().getResourceAsStream("GameScreen.class"));
                byte[] code = new byte[in.available()];
                in.readFully(code);
                return defineClass(name, code, 0, code.length);
            } catch (java.io.IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }

        /**
         * Only the resource named "lang" is replaced; every other resource comes from the parent.
         */
        public InputStream getResourceAsStream(String name) {
            return name.equals("lang") ? new ByteArrayInputStream(lang) : super.getResourceAsStream(name);
        }
    }

    private static void loadLanguage(String[] codes, String portal) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(codes.length);
        for (int i = 0; i < codes.length; i++) {
            out.writeUTF(codes[i]);
        }
        out.writeUTF("other");
        out.writeUTF("value");
        out.writeUTF("portalURL");
        out.writeUTF(portal);
        // Set to a marker first, so each assert sees what this call stored and not what the call
        // before left.
        Settings.portalUrl = "unset";
        Class screen = new LangLoader(bytes.toByteArray()).loadClass("GameScreen");
        Method load = screen.getDeclaredMethod("loadLanguage");
        load.setAccessible(true);
        // Runs the private loadLanguage on a new instance of the fresh class.
        load.invoke(screen.getDeclaredConstructor().newInstance());
    }

    @Test
    public void c_langDropsCodesWithoutTextAndBuildsThePortalUrl() throws Exception {
        // "xx" has no text and is dropped, so langCount is 2. The array keeps its length of 3,
        // with "de" in both of its last two slots.
        loadLanguage(new String[] {"en", "xx", "de"}, "http://localhost/plain");
        assertEquals(2, Settings.langCount);
        assertArrayEquals(new String[] {"en", "de", "de"}, Settings.langCodes);
        assertEquals("http://localhost/plain", Settings.portalUrl);
        // The value after "|" gains "&url=" and the encoded JAD_URL, since it already has a query.
        // With no "|" or a blank value, JAD_URL itself is used, and an unknown property gives
        // null.
        loadLanguage(new String[] {"en"}, "jad:Portal-URL|http://localhost/p?a=1");
        assertEquals("http://localhost/p?a=1&url=http%3A%2F%2Flocalhost%2Fgames%2Fgmidlet", Settings.portalUrl);
        loadLanguage(new String[] {"en"}, "jad:Portal-URL");
        assertEquals(JAD_URL, Settings.portalUrl);
        loadLanguage(new String[] {"en"}, "jad:Portal-URL| ");
        assertEquals(JAD_URL, Settings.portalUrl);
        loadLanguage(new String[] {"en"}, "jad:No-Such-Property|http://localhost/p");
        assertNull(Settings.portalUrl);
        // With no portal URL the menu drops "More games". The cursor then jumps from entry 2 to 4
        // and back, skipping 3.
        String menu = Phone.screen();
        assertTrue(menu, menu.contains("\nHigh scores\nHelp\nOptions\n"));
        for (int i = 0; i < 7 && Phone.cursor() != 2; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.DOWN);
        assertEquals(4, Phone.cursor());
        Phone.press(Phone.UP);
        assertEquals(2, Phone.cursor());
        // A value padded to 90 characters is not used, and JAD_URL is taken instead.
        StringBuffer prefix = new StringBuffer("http://localhost/");
        while (prefix.length() < 90) {
            prefix.append('p');
        }
        loadLanguage(new String[] {"en"}, "jad:Portal-URL|" + prefix);
        assertEquals(JAD_URL, Settings.portalUrl);
        Method encode = GameScreen.class.getDeclaredMethod("urlEncode", String.class);
        encode.setAccessible(true);
        // A space becomes "+", "/" and "~" are escaped, "-", "_" and "." stay, and é becomes the
        // single escape %E9.
        assertEquals("a+b%2Fc-_.%7E%E9", encode.invoke(null, "a b/c-_.~\u00e9"));
        // Puts back both languages and the portal URL that d, which runs next, expects.
        loadLanguage(new String[] {"en", "de"}, "jad:Portal-URL|http://localhost/portal?game=gmidlet");
    }
}
