/*
 * Plays one game from the main menu to the end of a run, one test after another in name order,
 * each starting on the screen the previous one left, so none of them can run alone or reordered.
 * Helpers read the battle controller's private fields by reflection and wait on them. playRow
 * jumps to any row by setting the saved-game fields before choosing Continue. Keys go to the live
 * game loop, so each check waits for a state rather than assuming it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game: story pages, the tutorial, battles won and lost, artifacts, the in-game menu and
 * the end of the run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * The one running game, started once in start and shared by every test.
     */
    private static GameScreen game;
    /**
     * Set when the bout in c begins and read in d to work out the expected time bonus.
     */
    private static long battleStart;

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMenu("GMIDlet.jad");
        game = Phone.game;
    }

    /**
     * The battle controller, which can be null outside a bout.
     */
    private static Object controller() throws Exception {
        return Phone.get(game, "battle");
    }

    /**
     * Reads an int field of the battle controller, such as state, selection or selectedIndex.
     */
    private static int battle(String field) throws Exception {
        return ((Integer) Phone.get(controller(), field)).intValue();
    }

    /** Waits for the tutorial's message, with the hero idle so that keys turn its pages. */
    private static void message(final int index) throws Exception {
        Phone.waitFor("message " + index, () -> battle("selectedIndex") == index && GameScreen2.hero.getActionType() == 0);
    }

    /** Turns the pages of the open message until another one, or none, shows. */
    private static void closeMessage() throws Exception {
        // Records the open message's index so the loop stops as soon as FIRE has moved past it.
        // The cap of ten presses keeps a stuck message from looping forever, and the caller's next
        // wait then fails, printing the screen.
        int open = battle("selectedIndex");
        for (int i = 0; i < 10 && battle("selectedIndex") == open; i++) {
            Phone.press(Phone.FIRE);
        }
    }

    private static void toBattleState(final int state) throws Exception {
        // State 6 and a non-null controller are checked before the field is read, since get would
        // fail on a null owner.
        Phone.waitFor("battle state " + state, () -> game.stateId == 6 && controller() != null && battle("state") == state);
    }

    /** From the main menu, continues the game at the given row, as a saved game would. */
    private static void playRow(int row) throws Exception {
        // With gameStarted set to 1, the main menu's first press opens menu 1, whose Continue
        // resumes at levelIndex.
        GameScreen.gameStarted = 1;
        GameScreen.levelIndex = row;
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, Phone.menu());
        Phone.press(Phone.LEFT_SOFT);
        // A row may open on a story page (state 7) or straight into battle (state 6), so either
        // one counts.
        Phone.waitFor("row " + row, () -> GameScreen.levelIndex == row && (game.stateId == 6 || game.stateId == 7));
    }

    @Test
    public void a_newGameTurnsTheStoryPages() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the story", () -> game.stateId == 7);
        assertEquals(0, GameScreen.levelIndex);
        String page = Phone.screen();
        // UP turns back a page, so after FIRE and UP the screen must match this first page
        // exactly. Two DOWN presses then go forward past it.
        assertTrue(page, page.contains("\nWake up, Prince! Your uncle\n") && page.endsWith("bank 7 1\nNext\nMenu\n"));
        Phone.press(Phone.FIRE);
        String more = Phone.screen();
        assertFalse(more, more.contains("Wake up"));
        Phone.press(Phone.UP);
        assertEquals(page, Phone.screen());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        page = Phone.screen();
        assertTrue(page, page.contains("\nMaster Aldo? Then I will not") && page.contains("bank 23 0\n"));
    }

    @Test
    public void b_tutorialJudgesEachLaneTheComboAndTheBlock() throws Exception {
        // Two FIRE presses finish the story pages and open the tutorial bout in battle state 1.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        toBattleState(1);
        // Each lane key answers the tutorial's current request, and reaching the expected next
        // message index shows the key was judged right. The indices waited for jump from 3 to 5
        // and from 5 to 8.
        message(0);
        assertTrue(Phone.screen().contains("Draw your sword, Prince."));
        closeMessage();
        message(1);
        closeMessage();
        Phone.press(Phone.RIGHT);
        message(2);
        closeMessage();
        Phone.press(Phone.UP);
        message(3);
        closeMessage();
        Phone.press(Phone.RIGHT);
        message(5);
        closeMessage();
        Phone.press(Phone.DOWN);
        message(8);
        // While selection stays 4, the combo lesson is retried up to ten times. Each try strikes
        // UP and then presses RIGHT shortly after the strike reaches action type 10, because the
        // timing can miss.
        for (int tries = 0; tries < 10 && battle("selection") == 4; tries++) {
            closeMessage();
            Phone.press(Phone.UP);
            Phone.waitFor("the end of the strike", () -> GameScreen2.hero.getActionType() == 10);
            Thread.sleep(120);
            Phone.press(Phone.RIGHT);
            Phone.waitFor("the combo judged", () -> battle("selectedIndex") >= 0);
        }
        message(9);
        closeMessage();
        // While selection stays 5, each try waits for the opponent's attack (action type 8) or an
        // already judged result. LEFT blocks only if nothing has been judged yet.
        for (int tries = 0; tries < 10 && battle("selection") == 5; tries++) {
            Phone.waitFor("an attack", () -> GameScreen2.hero.opponent.getActionType() == 8 || battle("selectedIndex") >= 0);
            if (battle("selectedIndex") < 0) {
                Phone.press(Phone.LEFT);
                Phone.waitFor("the block judged", () -> battle("selectedIndex") >= 0);
            }
            // A judged block that still leaves the lesson open shows a message, which must be
            // closed before the next try.
            if (battle("selection") == 5) {
                closeMessage();
            }
        }
        message(11);
        Phone.press(Phone.FIRE);
        // FIRE on message 11 ends the tutorial and opens the story of row 2.
        Phone.waitFor("the next row", () -> game.stateId == 7 && GameScreen.levelIndex == 2);
    }

    @Test
    public void c_battleStrikesBothWaysAndShowsBarsAndCombo() throws Exception {
        // Two FIRE presses leave the row 2 story and start the bout of row 3 in battle state 0,
        // whose start time is kept for d.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        toBattleState(0);
        battleStart = System.currentTimeMillis();
        assertEquals(3, GameScreen.levelIndex);
        final BattleUnit hero = GameScreen2.hero;
        boolean comboMeter = false;
        // Strikes DOWN until the opponent, which starts at 40 health, has been hit and the combo
        // meter frame (bank 9, frame 13) has been seen during an action of type 8 or above. Twenty
        // tries bound the loop.
        for (int tries = 0; tries < 20 && (hero.opponent.health == 40 || !comboMeter); tries++) {
            Phone.waitFor("the hero idle", () -> hero.getActionType() == 0);
            Phone.press(Phone.DOWN);
            if (hero.getActionType() >= 8) {
                comboMeter = Phone.screen().contains("bank 9 13\n");
            }
        }
        assertTrue(comboMeter);
        assertTrue(hero.opponent.health < 40);
        // The opponent must strike back and take the hero below its 60 starting health. The screen
        // then shows both fighters' banks and the bar frames of banks 8 and 9.
        Phone.waitFor("the opponent's blow", () -> hero.health < 60);
        String screen = Phone.screen();
        assertTrue(screen, screen.contains("bank 2 ") && screen.contains("bank 3 ") && screen.contains("bank 8 1\n") && screen.contains("bank 9 1\n"));
    }

    @Test
    public void d_winShowsTheScoreBoxAndGoesOn() throws Exception {
        // The typed code #56* knocks the opponent out, and the bout goes to the score box, battle
        // state 3.
        Phone.type("#56*");
        toBattleState(3);
        // The time bonus is 200 less the seconds the bout took.
        int bonus = 200 - (int) ((System.currentTimeMillis() - battleStart) / 1000);
        // Worked case: a bout of 12 seconds gives 200 - 12 = 188, so any scoreDelta from 186 to
        // 190 passes. The two-point slack covers the time between the knock-out and this reading.
        int delta = battle("scoreDelta");
        assertTrue(delta + " near " + bonus, Math.abs(delta - bonus) <= 2);
        assertTrue(Phone.screen().contains("Score +" + delta + "\nOK\nMenu\n"));
        // OK on the score box leads on to the story of row 4.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the next row", () -> game.stateId == 7 && GameScreen.levelIndex == 4);
    }

    @Test
    public void e_inGameMenuContinuesTogglesSoundListsInstructionsAndAsksToQuit() throws Exception {
        // The pause menu lists Sound as off, because toMenu answered No to the sound question.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("Paused\nContinue\nbank 26 0\nSound\noff\nInstructions\nQuit\nSelect\nBack\n", Phone.screen());
        // DOWN moves to Sound, and each select toggles it: on, then off again.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(GameCanvas.isSoundOn());
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(GameCanvas.isSoundOn());
        // Instructions opens its text, and RIGHT_SOFT goes back to the list.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.screen().startsWith("Instructions\nLead the young prince"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("Quit to the main menu?\nYes\nNo\n", Phone.screen());
        // No returns to the list at Quit, and DOWN from that last row wraps to Continue at 0.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.cursor());
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.screen().endsWith("Next\nMenu\n"));
        // Quitting from a story page leaves levelIndex at the row being played, 4.
        Phone.quit();
        assertEquals(4, GameScreen.levelIndex);
    }

    @Test
    public void f_artifactIsAwardedOnceAndQuittingAWonBoutTakesItsBonusBack() throws Exception {
        // Keeps the defence digit so that the award can be checked as a rise of exactly one.
        int defence = GameScreen.scoreDigits[1];
        // The first win at row 9 shows Defence +1. After OK, the award screen shows artifact tile
        // 0 with its name, and unlockThreshold is 0.
        playRow(9);
        Phone.type("#56*");
        toBattleState(3);
        assertTrue(Phone.screen().contains("Defence +1\n"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(defence + 1, GameScreen.scoreDigits[1]);
        assertEquals(0, GameScreen.unlockThreshold);
        String award = Phone.screen();
        assertTrue(award, award.contains("artifact 0\nAmulet of Dawn\n"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the next row", () -> game.stateId == 7 && GameScreen.levelIndex == 10);
        Phone.quit();
        // A second win at row 9 goes from the score box straight to the row 10 story, with no
        // award screen between.
        playRow(9);
        Phone.type("#56*");
        toBattleState(3);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the next row", () -> game.stateId == 7 && GameScreen.levelIndex == 10);
        assertEquals(0, GameScreen.unlockThreshold);
        Phone.quit();
        // Third win: the score rises at the score box, and quitting before OK takes that rise
        // back.
        int score = GameScreen.currentScore;
        playRow(9);
        Phone.type("#56*");
        toBattleState(3);
        assertTrue(GameScreen.currentScore > score);
        Phone.quit();
        assertEquals(score, GameScreen.currentScore);
    }

    @Test
    public void g_lostBoutIsRetriedOrGivenUp() throws Exception {
        // A set score lets the result of a given-up run be checked in GameCanvas.scores.
        GameScreen.currentScore = 3000;
        playRow(3);
        toBattleState(0);
        // Dropping the hero to 1 health lets the opponent's next blow lose the bout, which reaches
        // battle state 6.
        GameScreen2.hero.health = 1;
        toBattleState(6);
        assertTrue(Phone.screen().contains("You lost. Try again?\nYes\nNo\n"));
        // Yes restarts the bout with the hero at 60 plus the third bonus digit and the opponent
        // back at 40.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, battle("state"));
        assertEquals(60 + GameScreen.scoreDigits[2], GameScreen2.hero.health);
        assertEquals(40, GameScreen2.hero.opponent.health);
        GameScreen2.hero.health = 1;
        toBattleState(6);
        // No ends the run: the score page shows 3000, and that score is entered at index 2 of
        // GameCanvas.scores.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.screen().contains("Score: 3000\nNext\n"));
        assertEquals(3000, GameCanvas.scores[2]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", () -> game.stateId == 5);
    }

    @Test
    public void h_lastRowClosesWithTheScoreAndEndsTheRun() throws Exception {
        // Row 54 is played as the last row. FIRE turns its pages until the closing score shows,
        // with twenty presses as the bound.
        GameScreen.currentScore = 3200;
        playRow(54);
        for (int i = 0; i < 20 && !Phone.screen().contains("Score: 3200\n"); i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> game.stateId == 5);
        // The end of the run clears the saved-game fields. 3200 enters the table above the 3000
        // from g, which moves down to index 3.
        assertEquals(0, GameScreen.gameStarted);
        assertEquals(-1, GameScreen.levelIndex);
        assertEquals(3200, GameCanvas.scores[2]);
        assertEquals(3000, GameCanvas.scores[3]);
    }
}
