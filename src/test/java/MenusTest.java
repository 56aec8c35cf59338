/*
 * Tests run in name order on one game started once. The first leads from the splashes to the main
 * menu, and each later test opens one entry with open and comes back with back, which checks that
 * menu 0 is showing again. Phone.menu gives the id of the current menu screen, Phone.cursor its
 * highlighted entry and Phone.screen its drawn text, one string per line. The last test exits,
 * saves and reads the scores back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A first start, the main menu and each of its screens, and the exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    private static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("GMIDlet.jad");
        game = Phone.game;
    }

    /**
     * Presses DOWN at most seven times, once per main menu entry, so an entry that is never
     * reached cannot loop forever. LEFT_SOFT then selects it.
     */
    private static void open(int entry) throws Exception {
        assertEquals(0, Phone.menu());
        for (int i = 0; i < 7 && Phone.cursor() != entry; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);
    }

    private static void back() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.menu());
    }

    @Test
    public void a_startGoesFromTheSplashesThroughLanguageAndSoundToTheMenu() throws Exception {
        // The first FIRE moves the cursor of the opening screens from 0 to 1.
        assertEquals(0, Phone.cursor());
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.cursor());
        Phone.press(Phone.FIRE);
        Phone.waitFor("the language splash", () -> game.stateId == 1);
        Phone.waitFor("the language picker", () -> game.stateId == 2);
        assertEquals(2, Settings.langCount);
        // LEFT_SOFT takes the first language, English.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the sound question", () -> game.stateId == 4);
        assertTrue(Phone.screen().contains("Turn the sound on?"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> game.stateId == 5);
        assertFalse(GameCanvas.isSoundOn());
        String menu = Phone.screen();
        assertTrue(menu, menu.contains("\nPlay\nbank 26 0\nHigh scores\nHelp\nMore games\nOptions\nInstructions\nAbout\n"));
        assertTrue(menu, menu.endsWith("Select\nExit\n"));
        // UP from Play wraps to the last entry, 6, and DOWN wraps back to 0.
        Phone.press(Phone.UP);
        assertEquals(6, Phone.cursor());
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.cursor());
    }

    @Test
    public void b_highScoresShowTheTableAndAnEmptyNameAsAMark() throws Exception {
        open(1);
        assertEquals(6, Phone.menu());
        String table = Phone.screen();
        assertTrue(table, table.contains("1. Caspian\n3500\n2. Petr\n3250\n3. Lucy\n3000\n4. Trumpkin\n2750\n5. Edmund\n2500\n"));
        // A new score takes the first slot it beats, and the rest move down.
        GameScreen.insertScore(3100);
        // 3100 beats 3000 but not 3250, so it takes rank 2 (zero-based), the third slot. Its empty
        // name shows as "---".
        assertEquals(2, GameCanvas.newScoreRank);
        table = Phone.screen();
        assertTrue(table, table.contains("2. Petr\n3250\n3. ---\n3100\n4. Lucy\n3000\n5. Trumpkin\n2750\n"));
        // An equal score stays below the one already there.
        GameScreen.insertScore(3000);
        // The tied 3000 lands after Lucy, in fifth place, and Edmund's 2500 drops off the table.
        assertTrue(Phone.screen().contains("4. Lucy\n3000\n5. ---\n3000\n"));
        back();
        assertEquals(1, Phone.cursor());
    }

    @Test
    public void c_helpPagesTurnAndShowTheArtifactsWon() throws Exception {
        open(2);
        assertEquals(9, Phone.menu());
        String page = Phone.screen();
        // LEFT on the first page leaves it unchanged, and six RIGHTs reach the crown's page.
        assertTrue(page, page.endsWith("\nAmulet of Dawn\nbank 38 0\nBack\n"));
        Phone.press(Phone.LEFT);
        assertEquals(page, Phone.screen());
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.RIGHT);
        }
        page = Phone.screen();
        assertTrue(page, page.endsWith("\nCrown of the West\nbank 38 1\nBack\n"));
        // A threshold of 5 shows the artifact's number and text. It is put back to -1 so that
        // later tests see the default.
        GameScreen.unlockThreshold = 5;
        page = Phone.screen();
        assertTrue(page, page.contains("bank 38 1\nartifact 5\nThe crown of the rightful king.\n"));
        GameScreen.unlockThreshold = -1;
        back();
    }

    @Test
    public void d_optionsTurnTheSoundOnAndOff() throws Exception {
        open(4);
        assertEquals(5, Phone.menu());
        assertTrue(Phone.screen().contains("Sound: off\n"));
        // LEFT_SOFT turns the sound on, and FIRE on the same row turns it off again.
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(GameCanvas.isSoundOn());
        assertTrue(Phone.screen().contains("Sound: on\n"));
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas.isSoundOn());
        assertTrue(Phone.screen().contains("Sound: off\n"));
        back();
    }

    @Test
    public void e_instructionsAndAboutArePagedAndAboutEndsWithTheVersion() throws Exception {
        open(5);
        assertEquals(7, Phone.menu());
        String first = Phone.screen();
        assertTrue(first, first.contains("\nInstructions\nLead the young prince"));
        // One DOWN turns to a page without the first line. About needs four DOWNs to reach its
        // last page, which ends with the version.
        Phone.press(Phone.DOWN);
        String second = Phone.screen();
        assertTrue(second, second.contains("\nInstructions\n") && !second.contains("Lead the young prince"));
        back();
        open(6);
        assertEquals(8, Phone.menu());
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        assertTrue(Phone.screen().endsWith("\n\n1.0.0\nBack\n"));
        back();
    }

    @Test
    public void f_exitAsksThenSavesAndEnds() throws Exception {
        // RIGHT_SOFT on the menu asks to exit, and RIGHT_SOFT again answers No. The second
        // question is answered Yes through keyPressed after scores[0] is set to 4000. Clearing
        // scores[0] before loadScores shows that the 4000 came back from the save.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("Exit the game?\nYes\nNo\n", Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.screen().contains("\nPlay\n"));
        Phone.press(Phone.RIGHT_SOFT);
        GameCanvas.scores[0] = 4000;
        game.keyPressed(Phone.LEFT_SOFT);
        Phone.waitForEnd();
        GameCanvas.scores[0] = 0;
        assertFalse(game.loadScores());
        assertEquals(4000, GameCanvas.scores[0]);
    }
}
