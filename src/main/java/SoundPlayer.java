import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Minimal audio manager.
 * Plays media clips or short tones (via {@link Manager#playTone}) from the table loaded by
 * {@link #loadSounds}. Only one player is kept alive at a time.
 */
public final class SoundPlayer implements PlayerListener {

    // Singleton instance (used as a PlayerListener).
    private static final SoundPlayer instance = new SoundPlayer();

    // Sound table: per slot either a clip's raw bytes or a tone triad.
    protected static Object[] sounds;

    // MIME subtypes for audio clips, indexed by the last byte of each clip.
    private static final String[] mimeTypes = {"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};

    // Active player and which sound is currently playing.
    private static Player currentPlayer;
    /**
     * -1 means nothing is playing.
     */
    private static int playingIndex = -1;

    public final void playerUpdate(Player p, String event, Object data) {
    }

    /**
     * Stops and releases the currently playing clip, if any.
     */
    public static final void stop() {
        if (playingIndex < 0 || currentPlayer == null) {
            playingIndex = -1;
            return;
        }

        // Each call has its own try block, so a failing stop still lets deallocate and close run.
        try {
            currentPlayer.stop();
        } catch (Exception e) {
        }
        try {
            currentPlayer.deallocate();
        } catch (Exception e) {
        }
        try {
            currentPlayer.close();
        } catch (Exception e) {
        }

        currentPlayer = null;
        playingIndex = -1;
    }

    /**
     * Plays the sound at the given index (loops indefinitely for indices 0–1, plays once otherwise).
     * Does nothing when sound is disabled in settings.
     */
    public static final void play(int ind) {
        if (!GameCanvas.soundOn) {
            return;
        }

        try {
            if (sounds == null || ind < 0 || ind >= sounds.length || sounds[ind] == null) {
                if (playingIndex >= 0) {
                    stop();
                }
                return;
            }

            // A looping sound (0 or 1) that is already running is left
            // alone; anything else, a finished clip too, replaces the current player.
            if (playingIndex >= 0 && currentPlayer != null) {
                if (playingIndex == ind && ind >= 0 && ind <= 1 && currentPlayer.getState() == Player.STARTED) {
                    // Same looping sound is already playing; do nothing.
                    return;
                }
                stop();
            }

            if (sounds[ind] instanceof byte[]) {
                byte[] clip = (byte[]) sounds[ind];

                // The last byte is not audio. It indexes mimeTypes, so a trailing 1 gives
                // "audio/x-wav".
                InputStream is = new ByteArrayInputStream(clip, 0, clip.length - 1);
                Player p = null;
                try {
                    p = Manager.createPlayer(is, new StringBuffer().append("audio/").append(mimeTypes[clip[clip.length - 1]]).toString());
                    p.realize();
                    p.prefetch();
                    p.addPlayerListener(instance);

                    int loopCount = 1;
                    // Sounds 0 and 1 loop forever (-1). All others play once.
                    if (ind >= 0 && ind <= 1) {
                        loopCount = -1;
                    }
                    p.setLoopCount(loopCount);

                    p.getControl("VolumeControl");
                    p.start();
                    // The player is recorded only after start succeeds. If createPlayer threw, p
                    // is null and the inner catch absorbs the failed close.
                    playingIndex = ind;
                    currentPlayer = p;
                } catch (Exception e) {
                    try {
                        p.close();
                    } catch (Exception closeError) {
                    }
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }

            } else {
                // Tone sound is stored as three shorts: [note/freq, duration, volume].
                short[] tone = (short[]) sounds[ind];

                try {
                    Manager.playTone(tone[0], tone[1], tone[2]);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the sound table from the given record stream.
     * Supports both raw media clips and tone records.
     */
    public static final void loadSounds(DataInputStream dis) {
        Object task = null;
        try {
            // The table has only two slots. A row naming any other slot is read and skipped.
            sounds = new Object[2];

            int count = dis.readShort();

            while (count-- > 0) {
                try {
                    switch (dis.readByte()) {
                        case 4: // Media clip (payload + trailing MIME tag index).
                            // One extra byte holds the trailing MIME tag.
                            task = new byte[dis.readShort() + 1];
                            dis.readFully((byte[]) task);
                            break;
                        case 5: // Tone triad.
                            task = new short[3];
                            ((short[]) task)[0] = (short) dis.readByte();
                            ((short[]) task)[1] = dis.readShort();
                            ((short[]) task)[2] = (short) dis.readByte();
                            break;
                        default:
                            // An unknown record type ends loading, and entries read before it are
                            // kept.
                            return;
                    }

                    // Several slots can share the same clip or tone object.
                    int rowCount = dis.readShort();
                    while (rowCount-- > 0) {
                        int slot = dis.readByte();
                        if (slot >= 0 && slot < sounds.length) {
                            sounds[slot] = task;
                        }
                    }
                    // The trailing short is read and discarded.
                    dis.readShort();
                } catch (Exception e) {
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so checked exceptions escape without a throws
        // clause.
        throw (T) thrown;
    }
}
