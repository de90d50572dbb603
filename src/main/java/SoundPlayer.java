import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Prepares one MMAPI player per sound, in sound id order, for Game.playSound and Game.playTrack.
 * A sound whose player cannot be made (a phone without audio) stays silent.
 */
public final class SoundPlayer {
    private static SoundPlayer shared = null;
    private static Vector players = new Vector();
    // media time in microseconds that every playback starts from
    static long startTime = 0L;
    private String contentType = "audio/x-wav";
    private int volume = 100;

    /**
     * The shared player list. contentType null keeps WAV, startMs is where playback starts and
     * volumeCut lowers the volume from 100.
     */
    static SoundPlayer open(String contentType, int startMs, int volumeCut) {
        if (shared == null) {
            shared = new SoundPlayer();
        }
        if (contentType != null) {
            shared.contentType = contentType;
        }
        startTime = startMs * 1000L;
        shared.volume = 100 - volumeCut;
        return shared;
    }

    // prefetches the next sound id's player, looping loopCount times
    final void prepare(byte[] data, int loopCount) {
        Player player = null;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), contentType);
            player.realize();
            player.setLoopCount(loopCount);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.prefetch();
        } catch (Exception e) {
            System.out.println("no sound " + players.size() + ": " + e);
            player = null;
        }
        players.addElement(player);
    }

    static Player player(int id) {
        return id >= 0 && id < players.size() ? (Player) players.elementAt(id) : null;
    }
}
