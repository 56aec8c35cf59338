/*
 * Checks the prompt shown at start-up when the record store cannot be written. An empty plain file
 * is put where MicroEmulator keeps the suite's record store folder, and the game is started with
 * file-backed storage. Both answers are then tried: No first, and Yes after a restart, which must
 * lead on to a new game.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * A phone that can't save (its record store folder is a plain file): the start asks whether to go
 * on without saving.
 */
public class NoRoomToSaveTest {

    /**
     * Goes from a fresh start through the splash screens and the language picker to the prompt,
     * which must be state 0 with the cursor at 4.
     */
    private static void toPrompt() throws Exception {
        Phone.start("GMIDlet.jad", "--rms", "file");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the language picker", () -> Phone.game.stateId == 2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the no-room prompt", () -> Phone.game.stateId == 0 && Phone.cursor() == 4);
        assertTrue(Phone.screen().contains("No available space\nto save, continue\nwithout saving?\n"));
    }

    @Test
    public void noEndsTheGameAndYesPlaysOnWithoutSaving() throws Exception {
        File home = new File("target/phone-full");
        File store = new File(home, ".microemulator/suite-null");
        store.getParentFile().mkdirs();
        new FileOutputStream(store).close();
        System.setProperty("user.home", home.getAbsolutePath());
        toPrompt();
        // Only hands the No key over, without the waits in press, because this answer ends the
        // game loop, and restart then waits for that end.
        Phone.game.keyPressed(Phone.RIGHT_SOFT);
        Phone.restart();
        toPrompt();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the sound question", () -> Phone.game.stateId == 4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.game.stateId == 5);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("a story page of a new game", () -> Phone.game.stateId == 7 && GameScreen.levelIndex == 0);
    }
}
