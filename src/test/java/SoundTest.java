/*
 * Follows the slot that SoundPlayer reports as playing while one game, started with sound turned
 * on, moves through the main menu, a story page and the in-game menu. Along the way the game is
 * paused and resumed through pauseApp, hideNotify and startApp. Slot 0 plays in the menus, slot 1
 * plays in play, and -1 means silence. The tests run in name order on the same game. The last test
 * builds /snd-style bytes in memory, checks which slot each record fills, and restores the shipped
 * table afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Which clip plays as the game goes from the menus into play and back, through pauses and
 * resumes, and how /snd is read.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

    /**
     * The one running game, shared by every test.
     */
    private static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("GMIDlet.jad");
        game = Phone.game;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the language picker", () -> game.stateId == 2);
        // FIRE picks the first language, and LEFT_SOFT answers yes to the sound question, so the
        // menu music starts.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the sound question", () -> game.stateId == 4);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", () -> game.stateId == 5);
    }

    private static int slot() throws Exception {
        // playingIndex is read by reflection; -1 means no clip plays.
        return ((Integer) Phone.get(SoundPlayer.class, "playingIndex")).intValue();
    }

    private static void waitForSlot(final int slot) throws Exception {
        Phone.waitFor("slot " + slot + " to play", () -> slot() == slot);
    }

    @Test
    public void a_menuPlaysSlotZeroAndOptionsTurnItOffAndOn() throws Exception {
        // Four DOWN presses reach the entry where the first two FIRE presses turn the music off
        // and a third turns it straight back on.
        assertEquals(0, slot());
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(-1, slot());
        Phone.press(Phone.FIRE);
        assertEquals(0, slot());
        // RIGHT_SOFT goes back to the main menu, where b starts.
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void b_playSwitchesToSlotOneAndPauseOpensTheMenuWithoutSound() throws Exception {
        // Brings the cursor back to row 0, with seven presses as the bound.
        for (int i = 0; i < 7 && Phone.cursor() != 0; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the story", () -> game.stateId == 7);
        waitForSlot(1);
        // pauseApp stops the clip and opens the in-game menu. After startApp it stays silent,
        // still -1 after 1.5 s, until FIRE continues play with slot 1.
        GameCanvas.midlet.pauseApp();
        waitForSlot(-1);
        assertTrue(((Boolean) Phone.get(game, "inGameMenu")).booleanValue());
        GameCanvas.midlet.startApp();
        Thread.sleep(1500);
        assertEquals(-1, slot());
        Phone.press(Phone.FIRE);
        waitForSlot(1);
        // hideNotify also stops the clip, and the next key brings slot 1 back.
        game.hideNotify();
        waitForSlot(-1);
        Phone.press(Phone.FIRE);
        waitForSlot(1);
        // In the in-game menu, UP goes from Continue to Quit, and two LEFT_SOFT presses choose it
        // and confirm, back to the menu music.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", () -> game.stateId == 5);
        waitForSlot(0);
    }

    @Test
    public void ba_pauseAfterAQuitOpensTheInGameMenuAtItsFirstLevel() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the story", () -> game.stateId == 7);
        // Pausing after a quit must open the in-game menu at its first level, not at the quit
        // question used last.
        GameCanvas.midlet.pauseApp();
        Phone.waitFor("the in-game menu", () -> ((Boolean) Phone.get(game, "inGameMenu")).booleanValue());
        GameCanvas.midlet.startApp();
        String screen = Phone.screen();
        assertTrue(screen, screen.contains("Paused\nContinue\n"));
        assertFalse(screen, screen.contains("Quit to the main menu?"));
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", () -> game.stateId == 5);
    }

    @Test
    public void c_menuMusicReturnsASecondAfterResumingOrAtTheFirstKey() throws Exception {
        // Worked timing on the main menu: after pauseApp and startApp, the music is still off at
        // 0.5 s and then comes back by itself. After hideNotify and startApp, it is still off at
        // 1.5 s, and only the DOWN key brings slot 0 back.
        GameCanvas.midlet.pauseApp();
        waitForSlot(-1);
        GameCanvas.midlet.startApp();
        Thread.sleep(500);
        assertEquals(-1, slot());
        waitForSlot(0);
        game.hideNotify();
        waitForSlot(-1);
        GameCanvas.midlet.startApp();
        Thread.sleep(1500);
        assertEquals(-1, slot());
        Phone.press(Phone.DOWN);
        waitForSlot(0);
    }

    /**
     * Builds a count-prefixed table. Each record is a type byte, then a clip for type 4 or three
     * tone values otherwise, then a slot count with one byte per slot, then a trailing short 0.
     * r[0] is the type and the rest of r are the slots.
     */
    private static DataInputStream snd(int[][] records) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(records.length);
        for (int i = 0; i < records.length; i++) {
            int[] r = records[i];
            out.writeByte(r[0]);
            if (r[0] == 4) {
                out.writeShort(2);
                out.write(new byte[] {7, 8, 0});
            } else {
                out.writeByte(60);
                out.writeShort(200);
                out.writeByte(80);
            }
            out.writeShort(r.length - 1);
            for (int j = 1; j < r.length; j++) {
                out.writeByte(r[j]);
            }
            out.writeShort(0);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void d_sndHoldsClipsAndTonesBySlot() throws Exception {
        // The shipped table is kept and put back in finally, so a failing check cannot leave the
        // rest of the run with this test's table.
        Object[] shipped = SoundPlayer.sounds;
        try {
            SoundPlayer.loadSounds(snd(new int[][] {{4, 0}, {5, 1}}));
            assertArrayEquals(new byte[] {7, 8, 0}, (byte[]) SoundPlayer.sounds[0]);
            assertArrayEquals(new short[] {60, 200, 80}, (short[]) SoundPlayer.sounds[1]);
            // A slot past the table is skipped, and the records after it still load; an unknown
            // type ends the table.
            SoundPlayer.loadSounds(snd(new int[][] {{5, 1, 2, 0}, {4, 0}}));
            assertArrayEquals(new byte[] {7, 8, 0}, (byte[]) SoundPlayer.sounds[0]);
            assertArrayEquals(new short[] {60, 200, 80}, (short[]) SoundPlayer.sounds[1]);
            // Type 9 is unknown, so the {5, 0} record after it is never read and slot 0 stays
            // null.
            SoundPlayer.loadSounds(snd(new int[][] {{4, 1}, {9}, {5, 0}}));
            assertNull(SoundPlayer.sounds[0]);
            assertArrayEquals(new byte[] {7, 8, 0}, (byte[]) SoundPlayer.sounds[1]);
        } finally {
            SoundPlayer.sounds = shipped;
        }
    }
}
