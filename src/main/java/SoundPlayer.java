import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's sounds and music on the MIDP media API, one player a channel. Sound id N is
 * entry N of GameState.soundData, a WAV file. A sound that fails to load or play is skipped:
 * no call here throws.
 */
final class SoundPlayer {

    // The media player type is named in full: the game has a Player class of its own.
    private static final javax.microedition.media.Player[] players = new javax.microedition.media.Player[2];

    /**
     * Plays sound id on the channel, replacing what the channel held. loops is the play count
     * (-1 = endless), volume 0-100. priority is decided by the caller (GameScreens.playTrack).
     */
    static void play(int channel, int id, int loops, int volume, int priority) {
        release(channel);
        Object[] data = GameState.soundData;
        if (data == null || id < 0 || id >= data.length || !(data[id] instanceof byte[]))
            return;
        try {
            javax.microedition.media.Player player = Manager.createPlayer(new ByteArrayInputStream((byte[]) data[id]), "audio/x-wav");
            if (player == null)
                return;
            players[channel] = player;
            player.realize();
            player.prefetch();
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null)
                control.setLevel(volume);
            // 1 is the default; set only another count.
            if (loops != 1)
                player.setLoopCount(loops);
            player.start();
            System.out.println("sound: play id " + id);
        } catch (Throwable e) {
            release(channel);
        }
    }

    static void stop(int channel) {
        javax.microedition.media.Player player = players[channel];
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) {
            }
        }
    }

    static void stopAll() {
        for (int i = 0; i < players.length; i++)
            stop(i);
    }

    /** Stops the channel and frees its player. */
    static void release(int channel) {
        javax.microedition.media.Player player = players[channel];
        players[channel] = null;
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
        }
    }

    static boolean isPlaying(int channel) {
        javax.microedition.media.Player player = players[channel];
        try {
            return player != null && player.getState() == javax.microedition.media.Player.STARTED;
        } catch (Throwable e) {
            return false;
        }
    }
}
