/*
 * Checks what is kept across starts when the record store lives in files under a user.home inside
 * target. The record written by saveScores must read back value by value. Continue after an exit
 * and restart must resume at the saved row, and New game must ask first and then reset. Typed key
 * codes flip the cheat, open a text viewer, knock out the opponent and delete the record. The
 * tests run in name order on one shared game, which exitAndRestart replaces, so each test begins
 * where the last one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The saved record, read back at the next start as in the README's window (a record store in
 * files), continue and new game, and the key codes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedGameTest {

    /**
     * The game now running; exitAndRestart swaps in the new one.
     */
    private static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        // A user.home under target keeps the record store out of the real home folder, and
        // deleting the record file makes this a first start.
        File home = new File("target/phone-home");
        System.setProperty("user.home", home.getAbsolutePath());
        new File(home, ".microemulator/suite-null/caspian_java.rs").delete();
        Phone.toMenu("GMIDlet.jad", "--rms", "file");
        game = Phone.game;
    }

    /**
     * RIGHT_SOFT on the main menu asks to exit. LEFT_SOFT is only handed over, without the waits
     * in press, because it ends the game loop that restart waits for. toMenu copes with the
     * language picker being shown or skipped.
     */
    private static void exitAndRestart() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        game.keyPressed(Phone.LEFT_SOFT);
        Phone.restart();
        Phone.toMenu("GMIDlet.jad", "--rms", "file");
        game = Phone.game;
    }

    private static void toStory(int row) throws Exception {
        Phone.waitFor("the story of row " + row, () -> game.stateId == 7 && GameScreen.levelIndex == row);
    }

    @Test
    public void a_recordReadsBackFieldByField() throws Exception {
        // Gives every field the record holds a distinct value, so a swapped field would show up in
        // the checks below.
        GameScreen.gameStarted = 1;
        GameScreen.sessionScore = 11;
        GameScreen.levelIndex = 12;
        GameScreen.currentScore = 1300;
        GameScreen.unlockThreshold = 2;
        GameScreen.scoreDigits[0] = 3;
        GameScreen.scoreDigits[1] = 4;
        GameScreen.scoreDigits[2] = 5;
        Settings.volume = 6;
        GameCanvas.newScoreRank = -1;
        GameCanvas.scores[4] = 700;
        GameCanvas.names[4] = "Ann";
        game.saveScores();
        // Zeroes the fields, so each value checked after loadScores can only have come from the
        // record.
        GameScreen.gameStarted = GameScreen.sessionScore = GameScreen.levelIndex = GameScreen.currentScore = 0;
        GameScreen.unlockThreshold = GameScreen.scoreDigits[0] = GameScreen.scoreDigits[1] = GameScreen.scoreDigits[2] = 0;
        Settings.volume = 0;
        GameCanvas.newScoreRank = 0;
        GameCanvas.scores[4] = 0;
        GameCanvas.names[4] = "";
        assertFalse(game.loadScores());
        assertEquals(1, GameScreen.gameStarted);
        assertEquals(11, GameScreen.sessionScore);
        assertEquals(12, GameScreen.levelIndex);
        assertEquals(1300, GameScreen.currentScore);
        assertEquals(2, GameScreen.unlockThreshold);
        assertEquals(3, GameScreen.scoreDigits[0]);
        assertEquals(4, GameScreen.scoreDigits[1]);
        assertEquals(5, GameScreen.scoreDigits[2]);
        assertEquals(6, Settings.volume);
        assertEquals(-1, GameCanvas.newScoreRank);
        assertEquals(700, GameCanvas.scores[4]);
        assertEquals("Ann", GameCanvas.names[4]);
        // Saving again with gameStarted at 0 leaves a record with no game in progress, so the
        // first LEFT_SOFT in b starts a new game.
        GameScreen.gameStarted = 0;
        game.saveScores();
    }

    @Test
    public void b_continueAfterARestartReplaysTheSavedRow() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        toStory(0);
        // Four FIRE presses pass the row 0 story into the tutorial, and #56* ends it at the score
        // box, state 3.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("the tutorial", () -> game.stateId == 6);
        Phone.type("#56*");
        Phone.waitFor("the score box", () -> ((Integer) Phone.get(Phone.get(game, "battle"), "state")).intValue() == 3);
        Phone.press(Phone.LEFT_SOFT);
        toStory(2);
        Phone.quit();
        exitAndRestart();
        // After the restart, levelIndex 2 has come back from the record, so the menu offers
        // Continue and New game, and Continue resumes at row 2.
        assertEquals(2, GameScreen.levelIndex);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, Phone.menu());
        assertTrue(Phone.screen().contains("Continue\nbank 26 0\nNew game\n"));
        Phone.press(Phone.LEFT_SOFT);
        toStory(2);
    }

    @Test
    public void c_newGameAsksThenStartsOverWithoutTheBonusDigits() throws Exception {
        Phone.quit();
        // A non-zero defence digit, which New game must clear.
        GameScreen.scoreDigits[1] = 2;
        Phone.press(Phone.LEFT_SOFT);
        // DOWN moves to New game. RIGHT_SOFT declines the question and returns to menu 1, and the
        // next two LEFT_SOFT presses choose New game again and accept it.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.screen().contains("Start a new game? The current\n"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.menu());
        assertTrue(Phone.screen().contains("New game\n"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        toStory(0);
        assertEquals(0, GameScreen.scoreDigits[1]);
    }

    @Test
    public void d_keyCodesFlipTheCheatKnockOutPageThroughTheTextAndDeleteTheRecord() throws Exception {
        // Each code is typed as the key codes of its characters, and #33* must flip cheatEnabled
        // whatever value it held.
        boolean cheat = ((Boolean) Phone.get(GameCanvas.class, "cheatEnabled")).booleanValue();
        Phone.type("#33*");
        assertNotEquals(cheat, Phone.get(GameCanvas.class, "cheatEnabled"));
        // #44* opens a viewer that starts at the tutorial's first line. FIRE pages through it
        // until it closes, at most 400 presses, ending at viewer bank 36.
        Phone.type("#44*");
        assertTrue(GameCanvas.viewingBanks);
        assertTrue(Phone.screen().contains("Draw your sword, Prince."));
        for (int i = 0; i < 400 && GameCanvas.viewingBanks; i++) {
            Phone.press(Phone.FIRE);
        }
        assertFalse(GameCanvas.viewingBanks);
        assertEquals(36, ((Integer) Phone.get(game, "viewerBank")).intValue());
        Phone.quit();
        // Continue at row 3 leads into battle, where #56* sets the opponent's health to -1.
        GameScreen.levelIndex = 3;
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the battle", () -> game.stateId == 6 && GameScreen2.hero.getActionType() == 0);
        Phone.type("#56*");
        assertEquals(-1, GameScreen2.hero.opponent.health);
        Phone.quit();
        // #57 followed by * deletes the record and ends the game, so the last key is only handed
        // over and restart waits for the end.
        Phone.type("#57");
        game.keyPressed('*');
        Phone.restart();
        try {
            // Opening without create must throw RecordStoreNotFoundException; reaching the next
            // line means the record survived.
            RecordStore.openRecordStore("caspian_java", false);
            throw new AssertionError("the record is still there");
        } catch (javax.microedition.rms.RecordStoreNotFoundException expected) {
        }
        // With no record left, a new start shows the language picker again.
        Phone.start("GMIDlet.jad", "--rms", "file");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the language picker of a first start", () -> Phone.game.stateId == 2);
    }
}
