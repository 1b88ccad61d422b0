import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;

/**
 * Sound requests (GameState.playSound -> GameScreens.playTrack -> SoundPlayer) in a plain
 * JVM: the media API may have no sound device here, so the checks look at currentTrack and
 * lastTrackTime, and at SoundPlayer not throwing.
 */
public class SoundTest {

    @Before
    public void setUp() {
        GameState.loadSounds("/1", 0, 1);
        GameScreens.setAudioEnabled(true, true);
        GameState.currentTrack = -1;
        GameState.lastTrackTime = 0;
    }

    @Test
    public void effectWithin1350msOfAnotherIsDropped() {
        GameState.playSound(5);
        assertEquals(5, GameState.currentTrack);
        long stamp = GameState.lastTrackTime;
        GameState.playSound(13);
        assertEquals(5, GameState.currentTrack);
        assertEquals(stamp, GameState.lastTrackTime);
        // Once the 1350 ms have passed the next effect plays.
        GameState.lastTrackTime -= 1400L;
        GameState.playSound(13);
        assertEquals(13, GameState.currentTrack);
    }

    @Test
    public void musicIsNotStartedWhileMusicIsOff() {
        GameScreens.setAudioEnabled(false, true);
        GameScreens.playTrack(0, 0, false);
        assertEquals(-1, GameState.currentTrack);
        assertEquals(0, GameState.lastTrackTime);
        GameScreens.setAudioEnabled(true, true);
        GameScreens.playTrack(0, 0, false);
        assertEquals(0, GameState.currentTrack);
    }

    @Test
    public void everySoundIdHasAWavAndBadSoundsDoNotThrow() {
        for (int id = 0; id < 32; id++) {
            byte[] wav = (byte[]) GameState.soundData[id];
            assertTrue("id " + id, wav.length > 44 && new String(wav, 0, 4).equals("RIFF"));
        }
        GameState.soundData[6] = new byte[] { 1, 2, 3 };
        SoundPlayer.play(0, 6, 1, 100, 6);
        SoundPlayer.play(1, 99, 1, 100, 99);
        GameState.soundData = null;
        SoundPlayer.play(0, 5, 1, 100, 5);
        SoundPlayer.stopAll();
        SoundPlayer.release(0);
        SoundPlayer.release(1);
        assertFalse(SoundPlayer.isPlaying(0));
    }

    @Test
    public void anEffectAskedWhileTheLevelEndSoundPlaysIsDropped() throws Exception {
        GameState.playSound(30);
        // Channel 0 gets a player that reports itself started, as while the sound plays (the host
        // may have no sound device).
        Object started = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { javax.microedition.media.Player.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getState") ? Integer.valueOf(javax.microedition.media.Player.STARTED) : null;
                    }
                });
        Field players = SoundPlayer.class.getDeclaredField("players");
        players.setAccessible(true);
        ((Object[]) players.get(null))[0] = started;
        GameState.lastTrackTime -= 1400L;
        long stamp = GameState.lastTrackTime;
        GameState.playSound(13);
        assertEquals(30, GameState.currentTrack);
        assertEquals(stamp, GameState.lastTrackTime);
        // A sound of the same rank, game over, does play.
        GameState.playSound(31);
        assertEquals(31, GameState.currentTrack);
        SoundPlayer.release(0);
    }
}
