/*
 * Runs a full-screen game on a Nokia canvas. startGame shows the canvas and starts a thread whose
 * run loop keeps frames near frameTime, passes key input to onUpdate, advances states through
 * updateState and setState, and repaints through drawState. Apart from the '#' cheat codes, the
 * key callbacks just record actions in pressedAction, releasedAction and heldKey, and the loop
 * consumes and clears them. Sound flags and resume timing coordinate music across pause, hide and
 * resume on the loop thread. Progress, the score table and a volume byte persist in one record of
 * a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameCanvas extends FullCanvas
        implements Runnable {

    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static GameScreen instance = null;
    /**
     * Target length of one loop iteration in milliseconds. startGame sets it to 150, and run uses
     * half of it for paint waits and caps overrun repayment at a fifth of it.
     */
    protected long frameTime;
    public static GMIDlet midlet;
    public String version;

    public static final GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
        }
        return instance;
    }

    public static GMIDlet getMidlet() {
        return midlet;
    }

    /**
     * The first call, while the loop is not running, sets up input, shows the canvas and starts
     * the loop thread. Any later call, such as startApp running again after pauseApp, only clears
     * stale input and may schedule music.
     */
    public final void startGame(GMIDlet midlet) {
        try {
            if (!running) {
                this.midlet = midlet;
                this.frameTime = 150L;
                this.needsRepaint = true;
                this.pressedAction = -1;
                this.releasedAction = -1;
                this.heldKey = -1;
                this.holding = false;
                this.version = midlet.getAppProperty("MIDlet-Version");
                Display.getDisplay(midlet).setCurrent(this);
                running = true;
                resumed = false;
                painting = false;
                // The new thread runs run() until running turns false, and then it ends the
                // MIDlet.
                Thread thread = new Thread(this);
                thread.start();
                return;
            }
            // On resume, if sound is on and music was requested, schedules its replay one
            // second later.
            if (!isPlaying() && soundOn && musicRequested) {
                resumeTime = System.currentTimeMillis() + 1000L;
                resumePending = true;
            }
            needsRepaint = true;
            pressedAction = -1;
            releasedAction = -1;
            heldKey = -1;
            holding = false;
            resumed = false;
        } catch (RuntimeException e) {
            return;
        }
    }

    public GameCanvas() {
        running = false;
        // Long.MAX_VALUE means no delayed music replay is scheduled.
        resumeTime = Long.MAX_VALUE;
        stopSoundPending = false;
        resumePending = false;
        useGameActions = true;
        // Holds up to the three keys typed after '#' for the cheat codes in keyPressed.
        codeKeys = (new StringBuffer(3));
    }

    public abstract boolean isPlaying();

    public void pause() {
        // Cancels any scheduled replay. Stopping the sound is left to the loop thread through
        // stopSoundPending.
        resumeTime = Long.MAX_VALUE;
        if (!isPlaying() && soundOn) {
            stopSoundPending = true;
        }
    }

    public final void stopGame() {
        running = false;
    }

    /**
     * Marks hidden so the delayed replay waits, and so the next input replays the music.
     */
    protected final void hideNotify() {
        hidden = true;
        pause();
    }

    protected final void showNotify() {
    }

    public final void run() {

        // Screen size is read once here and shared through static fields with paint and drawState.
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Enters the boot state -1, which updateState replaces with state 0 on the first
        // iteration.
        setState(-1);
        int paintDelay = 0;
        do {
            if (!running) {
                break;
            }
            try {
                // While a paint is in progress, waits up to three half-frames (75 ms each at 150
                // ms frames) before running the frame anyway.
                if (painting && paintDelay < 3) {
                    paintDelay++;
                    Thread.sleep(frameTime / 2L);
                } else {
                    // Replays the music once the one-second resume delay has passed, but only
                    // while the canvas is visible.
                    if (resumePending && System.currentTimeMillis() > resumeTime && !hidden) {
                        resumeTime = Long.MAX_VALUE;
                        playMusic(musicSlot);
                        resumePending = false;
                    }
                    if (stopSoundPending) {
                        SoundPlayer.stop();
                        stopSoundPending = false;
                    }
                    // lastTime holds the wake-up time planned at the end of the previous frame, so
                    // this difference is the oversleep, taken modulo the frame and added as debt.
                    // Example: planned 1000 and woke at 1030, so 30 ms is added. On the first
                    // frame lastTime is 0 and nothing is added.
                    if (lastTime > 0L) {
                        lastTime = System.currentTimeMillis() - lastTime;
                        lastTime %= frameTime;
                    }
                    accumulator = (int) (accumulator + lastTime);
                    lastTime = System.currentTimeMillis();
                    paintDelay = 0;
                    // Once the key is released, the next hold starts again from a fresh press.
                    if (heldKey == -1) {
                        holding = false;
                    }
                    // A press runs through this branch and is then cleared, so it is handled once.
                    // The next frame takes the else branch to set holding, and later frames come
                    // back here for as long as the key stays down, so onUpdate runs every frame of
                    // a hold.
                    if (holding && heldKey != -1 || pressedAction != -1 || releasedAction != -1) {
                        // The first input after the canvas was hidden replays the music,
                        // unless the game is idle.
                        if (hidden && !isPlaying()) {
                            playMusic(musicSlot);
                            hidden = false;
                        }
                        onUpdate();
                        pressedAction = -1;
                        releasedAction = -1;
                    } else if (heldKey != -1) {
                        holding = true;
                        onUpdate();
                    }
                    updateState();
                    if (needsRepaint) {
                        needsRepaint = false;
                        repaintNow();
                    }
                    // Sleep for the rest of the frame, paying back accumulated overrun
                    // but never sleeping less than 10 ms.
                    lastTime = System.currentTimeMillis() - lastTime;
                    lastTime %= frameTime;
                    // Example with 150 ms frames: 40 ms of work leaves remain 110. An accumulator
                    // of 50 is capped at 30, so the loop sleeps 80 and 20 stays owed.
                    long remain = frameTime - lastTime;
                    long sleepTime;
                    // Work that nearly fills the frame still sleeps 10 ms, and the shortfall is
                    // added as debt. With remain 5, 5 ms is added.
                    if (remain < 10L) {
                        sleepTime = 10L;
                        accumulator = (int) (accumulator + (10L - remain));
                    } else {
                        long accum = accumulator;
                        if (accum > frameTime / 5L) {
                            accum = frameTime / 5L;
                        }
                        // Repays only what keeps the sleep at 10 ms. Remain 25 with accum 30
                        // sleeps 10 and pays back 15.
                        if (remain - accum < 10L) {
                            sleepTime = 10L;
                            accum = remain - 10L;
                        } else {
                            sleepTime = remain - accum;
                        }
                        accumulator = (int) (accumulator - accum);
                    }
                    // Stores the planned wake-up time for the oversleep check at the start of the
                    // next frame.
                    lastTime = System.currentTimeMillis() + sleepTime;
                    Thread.sleep(sleepTime);
                }
            } catch (Exception e) {
            }
        } while (true);
        // Reached after stopGame or the '57*' code clears running.
        midlet.notifyDestroyed();
    }

    protected final void paint(Graphics g) {
        try {
            // run reads this flag to hold back the next frame while drawing.
            painting = true;
            // The clip is reset to the full screen before and after drawState, so a clip left by
            // one drawing does not carry into the next.
            g.setClip(0, 0, screenWidth, screenHeight);
            drawState(g);
            g.setClip(0, 0, screenWidth, screenHeight);
        } catch (RuntimeException e) {
            return;
        } finally {
            painting = false;
        }
        
    }

    protected final void keyPressed(int keyCode) {
        try {
        // '#' starts a three-key cheat sequence
        if (codeEntry) {
            // Key codes are stored as characters. The MIDP digit and star codes equal their
            // characters, so pressing 3, 3, * builds "33*". Keys typed during entry still go on to
            // mapKey as normal input.
            codeKeys.append((char) keyCode);
            if (codeKeys.length() == 3) {
                String cheat = codeKeys.toString();
                if (cheat.equals("33*")) {
                    cheatEnabled = !cheatEnabled;
                } else if (cheat.equals("56*")) {
                    // Sets the opponent's health to -1 and its action to 4, then drops the pending
                    // press.
                    if (GameScreen2.hero.opponent != null) {
                        GameScreen2.hero.opponent.health = -1;
                        GameScreen2.hero.opponent.setAction(4);
                        pressedAction = -1;
                    }
                } else if (cheat.equals("44*")) {
                    viewingBanks = !viewingBanks;
                    if (viewingBanks) {
                        instance.startBankViewer(6);
                    }
                } else if (cheat.equals("57*")) {
                    try {
                        // Deletes the saved record store and then stops the loop, which ends the
                        // MIDlet.
                        RecordStore.deleteRecordStore("caspian_java");
                    } catch (RecordStoreException e) {
                    }
                    running = false;
                }
                // Any three keys end the entry, whether or not they match a code.
                codeKeys.setLength(0);
                codeEntry = false;
            }
        } else if (keyCode == KEY_POUND) {
            codeEntry = true;
        }
        int action = mapKey(keyCode);
        // An unmapped key (action 0) does not overwrite a press the loop has not yet handled. Any
        // other press becomes both the pending press and the held key.
        if (pressedAction == -1 || action != 0) {
            heldKey = pressedAction = action;
        }
          
        } catch (RuntimeException e) {
            return;
        }
        
    }

    protected final void keyReleased(int keyCode) {
        try {
        int action = mapKey(keyCode);
        // Same rule as keyPressed. The held key is cleared only when the released action matches
        // it, so releasing another key leaves a hold in place.
        if (releasedAction == -1 || action != 0) {
            releasedAction = action;
            if (heldKey == action) {
                heldKey = -1;
            }
        }

        } catch (RuntimeException e) {
            return;
        }
    }

    /**
     * Action codes: 1 and 2 for the soft keys, 3 up, 4 down, 5 left, 6 right, 7 fire, 8 star, 9
     * pound, 10 to 19 for digits 0 to 9, and 0 for anything else.
     */
    private int mapKey(int keyCode) {
        int action;
        // These are the Nokia left and right soft keys. Other keys go through MIDP game actions.
        if (keyCode == -6) {
            action = 1;
        } else if (keyCode == -7) {
            action = 2;
        } else {
            int key = getGameAction(keyCode);
            switch (key) {
                case UP:
                    action = 3;
                    break;

                case DOWN:
                    action = 4;
                    break;

                case RIGHT:
                    action = 6;
                    break;

                case LEFT:
                    action = 5;
                    break;

                case FIRE:
                    // Key code -10 gives no action even when the device reports it as FIRE.
                    if (keyCode == -10) {
                        action = 0;
                    } else {
                        action = 7;
                    }
                    break;

                default:
                    action = 0;
                    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                        action = 10 + (keyCode - KEY_NUM0);
                    } else if (keyCode == KEY_STAR) {
                        action = 8;
                    } else if (keyCode == KEY_POUND) {
                        action = 9;
                    }
                    break;

            }
        }
        // keyCodeAction gives digits, star and pound their own codes even when the device maps
        // them to game actions. If KEY_NUM5 maps to FIRE, action is 7 but this is 15.
        int keyCodeAction = action;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            keyCodeAction = 10 + (keyCode - KEY_NUM0);
        } else if (keyCode == KEY_STAR) {
            keyCodeAction = 8;
        } else if (keyCode == KEY_POUND) {
            keyCodeAction = 9;
        }
        // useGameActions is set true in the constructor and never changed in this class, so the
        // game-action result is returned.
        if (useGameActions) {
            return action;
        } else {
            return keyCodeAction;
        }
    }

    public final void setState(int id) {
        // -2 marks a state change in progress, so a paint arriving meanwhile matches neither the
        // old nor the new state in drawState. The old state's onReset and a garbage collection run
        // before the new state's onEnter.
        currentState = -2;
        onReset();
        System.gc();
        stateId = id;
        onEnter();
        currentState = stateId;
        needsRepaint = true;
    }

    protected void onEnter() {
    }

    protected void onReset() {
    }

    protected void onUpdate() {
    }

    protected void updateState() {
        switch (stateId) {
            // Boot state: moves to state 0 on the first loop iteration.
            case -1: 
                setState(0);
                break;
        }
    }

    protected void drawState(Graphics g) {
        switch (currentState) {
            case -1: 
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;

        }
    }

    public static void playMusic(int slot) {
        // musicRequested is never cleared in this class, so later resumes can replay the last
        // slot.
        musicRequested = true;
        GameCanvas.musicSlot = slot;
        SoundPlayer.play(slot);
    }

    public static void stopSounds() {
        SoundPlayer.stop();
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    public final void setSoundOn(boolean soundOn) {
        GameCanvas.soundOn = soundOn;
        if (!soundOn) {
            SoundPlayer.stop();
        } else if (isPlaying()) {
            // musicSlot keeps its old value around the sound preview.
            int oldSlot = musicSlot;
            // Plays slot 0 straight through SoundPlayer rather than playMusic, so this call does
            // not set musicRequested.
            SoundPlayer.play(0);
            musicSlot = oldSlot;
        }
    }

    /**
     * Reads the single record in the same field order saveScores writes. It returns false when the
     * record loads, and true when the store is missing or unreadable, in which case defaults are
     * set and saved.
     */
    public final  boolean loadScores() {

        RecordStore rs = null;
        boolean reset = true;
        try {
            rs = RecordStore.openRecordStore("caspian_java", false);
            // Record 1 is the first id that RMS assigns in a new store, which is the record
            // saveScores adds.
            DataInputStream dstr = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            GameScreen.gameStarted = dstr.readByte();
            GameScreen.sessionScore = dstr.readInt();
            GameScreen.levelIndex = dstr.readInt();
            GameScreen.currentScore = dstr.readInt();
            GameScreen.unlockThreshold = dstr.readShort();
            GameScreen.scoreDigits[0] = dstr.readShort();
            GameScreen.scoreDigits[1] = dstr.readShort();
            GameScreen.scoreDigits[2] = dstr.readShort();
            Settings.volume = dstr.readByte();
            // Read as a signed byte, so the -1 from resetScores comes back as -1.
            newScoreRank = dstr.readByte();
            for (int i = 0; i < 5; i++) {
                scores[i] = dstr.readInt();
                names[i] = dstr.readUTF();
            }

            reset = false;
        } catch (Exception e) {
            resetScores();
            saveScores();
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return reset;

    }

    public final void saveScores() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bstr = new ByteArrayOutputStream();
            DataOutputStream dstr = new DataOutputStream(bstr);

            dstr.writeByte(GameScreen.gameStarted);
            dstr.writeInt(GameScreen.sessionScore);
            dstr.writeInt(GameScreen.levelIndex);
            dstr.writeInt(GameScreen.currentScore);
            dstr.writeShort(GameScreen.unlockThreshold);
            dstr.writeShort(GameScreen.scoreDigits[0]);
            dstr.writeShort(GameScreen.scoreDigits[1]);
            dstr.writeShort(GameScreen.scoreDigits[2]);
            dstr.writeByte(Settings.volume);
            // write stores only the low byte of newScoreRank, which matches the readByte in
            // loadScores.
            dstr.write(newScoreRank);
            for (int i = 0; i < 5; i++) {
                dstr.writeInt(scores[i]);
                dstr.writeUTF(names[i]);
            }

            bstr.close();
            dstr.close();
            byte bData[] = bstr.toByteArray();
            // Opens or creates the store. A new, empty store gets the record added, and an
            // existing one has record 1 overwritten.
            rs = RecordStore.openRecordStore("caspian_java", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bData, 0, bData.length);
            } else {
                rs.setRecord(1, bData, 0, bData.length);
            }
        } catch (Exception e) {
            // The game goes on without saving; the start shows the no-room prompt of state 0.
            saveFailed = true;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Restores the default progress values and score table, with each name copied into a new
     * String.
     */
    private static void resetScores() {
        GameScreen.scoreDigits[0] = 0;
        GameScreen.scoreDigits[1] = 0;
        GameScreen.scoreDigits[2] = 0;
        GameScreen.unlockThreshold = -1;
        GameScreen.gameStarted = 0;
        Settings.volume = 0;
        newScoreRank = -1;
        for (int i = 0; i < 5; i++) {
            scores[i] = defaultScores[i];
            names[i] = new String(defaultNames[i]);
        }

    }

    /**
     * Writes i big-endian into bytes[off] through bytes[off+3]; 0x01020304 becomes 1, 2, 3, 4.
     */
    public static void writeInt(int i, byte bytes[], int off) {
        bytes[off] = (byte) ((-16777216 & i) >> 24);
        bytes[off + 1] = (byte) ((0xff0000 & i) >> 16);
        bytes[off + 2] = (byte) ((65280 & i) >> 8);
        bytes[off + 3] = (byte) (0xff & i);
    }

    public static int readInt(byte bytes[], int off) {
        // Reverses writeInt. Masking with 255 undoes byte sign extension, so a stored byte of -1
        // contributes 255.
        return (255 & bytes[off]) << 24 | (255 & bytes[off + 1]) << 16 | (255 & bytes[off + 2]) << 8 | 255 & bytes[off + 3];
    }

    public final void repaintNow() {
        // serviceRepaints makes the caller wait until the pending paint has run.
        repaint();
        serviceRepaints();
    }
    /**
     * Holds either the planned wake-up time or an elapsed time, depending on the point reached in
     * run.
     */
    private long lastTime;
    /**
     * Milliseconds of overrun still to be paid back through shorter sleeps.
     */
    private int accumulator;
    private boolean running;
    private boolean resumed;
    private boolean painting;
    private boolean hidden;
    /**
     * Time after which run replays the music, or Long.MAX_VALUE when no replay is due.
     */
    private long resumeTime;
    /**
     * Set by pause so that the loop thread, not the caller, stops the sound.
     */
    boolean stopSoundPending;
    boolean saveFailed;
    private boolean resumePending;
    public boolean needsRepaint;
    public int pressedAction;
    public int releasedAction;
    /**
     * Action of the key currently held down, or -1 when none is.
     */
    public int heldKey;
    /**
     * True once a held key has lasted a full frame after its press.
     */
    private boolean holding;
    private boolean useGameActions;
    /**
     * stateId is the state being entered or run. currentState is what drawState draws, and it is
     * -2 while a change is in progress.
     */
    public int stateId;
    private int currentState;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean soundOn = false;
    private static boolean musicRequested = false;
    /**
     * Last slot passed to playMusic, or -1 before the first call.
     */
    private static int musicSlot = -1;
    private static final int defaultScores[] = {
        3500, 3250, 3000, 2750, 2500
    };
    private static final String defaultNames[] = {
        "Caspian", "Petr", "Lucy", "Trumpkin", "Edmund"
    };
    public static int newScoreRank;
    public static int scores[] = new int[5];
    public static String names[] = new String[5];
    private StringBuffer codeKeys;
    private boolean codeEntry;
    private static boolean cheatEnabled;
    public static boolean viewingBanks;


}
