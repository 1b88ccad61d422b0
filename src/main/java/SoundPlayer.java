/**
 * Plays the game's sounds and music on the MIDP media API, one player a channel.
 */
final class SoundPlayer {

    static void play(int channel, int id, int loops, int volume, int priority) {
    }

    static void stop(int channel) {
    }

    static void stopAll() {
    }

    static void release(int channel) {
    }

    static boolean isPlaying(int channel) {
        return false;
    }
}
