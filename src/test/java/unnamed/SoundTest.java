/*
 * Checks sound through the game's shared static state: a SoundPlayer's state numbers from creation
 * to close, the stage track coming back after an effect, silence and no shake with sound off,
 * pause and resume, and the music ending at game over. Each test finds the playing track by
 * reading MusicPlayer's private static field by reflection. The @After method turns sound and
 * music back on and stops playback, so every test starts from the same static settings.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

public class SoundTest {
    /** The track MusicPlayer is playing, or null. */
    private static SoundPlayer playing() throws Exception {
        // currentTrack is private and static, so it is read by reflection with null as the
        // instance; getDeclaredField throws if the field is renamed.
        Field f = MusicPlayer.class.getDeclaredField("currentTrack");
        f.setAccessible(true);
        SoundPlayer track = (SoundPlayer) f.get(null);
        // Only a track in state 3, the state start2 reaches in the first test, counts as playing;
        // a stopped or closed track gives null.
        return track != null && track.getState() == 3 ? track : null;
    }

    @After
    public void soundOn() {
        // These flags are static, so without this reset the sound-off test would leave later tests
        // silent.
        MusicPlayer.setEnabled(true);
        MusicPlayer.setMusicEnabled(true);
        MusicPlayer.stop();
    }

    @Test
    public void aTrackGoesThroughThePlayerStates() {
        Game.main();
        SoundPlayer track = SoundPlayer.create("/standard/sound.mid");
        assertEquals(0, track.getState());
        track.realize2();
        assertEquals(1, track.getState());
        track.prefetch2();
        assertEquals(2, track.getState());
        track.start2();
        assertEquals(3, track.getState());
        // stop2 returns to state 2, the prefetched state, not to 0 or 1.
        track.stop2();
        assertEquals(2, track.getState());
        track.close2();
        assertEquals(4, track.getState());
        assertNull("no player for a WAV-less unknown type", SoundPlayer.create("/x.ogg"));
    }

    @Test
    public void theStageMusicGoesOnAfterAnEffect() throws Exception {
        GameScreen g = Game.scene();
        Game.ticks(g, 4);
        assertEquals("/m0.mid", playing().sourceUrl);
        // Effect 12 replaces the stage music for the next four ticks; ten ticks later /m0.mid
        // plays again.
        g.playSound(12, 0);
        Game.ticks(g, 4);
        assertEquals("/s12.mid", playing().sourceUrl);
        Game.ticks(g, 10);
        assertEquals("/m0.mid", playing().sourceUrl);
    }

    @Test
    public void soundOffPlaysNothingAndDoesNotShake() throws Exception {
        MusicPlayer.setMusicEnabled(false);
        MusicPlayer.setEnabled(false);
        GameScreen g = Game.scene();
        // musicToggle reads 0 when sound was turned off before the scene was built, and 1
        // otherwise, as the next test checks.
        assertEquals(0, GameScreen.musicToggle);
        // shakeLength is static, so it is zeroed first; a shake left by another test would
        // otherwise decide this check.
        GameScreen.shakeLength = 0;
        Game.ticks(g, 20);
        g.playSound(12, 0);
        g.player.die();
        Game.ticks(g, 4);
        assertNull(playing());
        assertEquals(0, GameScreen.shakeLength);
    }

    @Test
    public void withSoundOnAHitShakesTheView() {
        GameScreen g = Game.scene();
        assertEquals(1, GameScreen.musicToggle);
        GameScreen.shakeLength = 0;
        Game.ticks(g, 20);
        g.player.die();
        assertEquals(4, GameScreen.shakeLength);
    }

    @Test
    public void pauseStopsTheMusicAndResumeGoesOn() throws Exception {
        GameScreen g = Game.scene();
        Game.ticks(g, 4);
        Browser.pause();
        assertNull(playing());
        Browser.resume();
        Browser.destroy();
        Game.ticks(g, 4);
        assertEquals("/m0.mid", playing().sourceUrl);
    }

    @Test
    public void gameOverSilencesTheMusic() throws Exception {
        GameScreen g = Game.scene();
        Game.ticks(g, 20);
        // With one life left this death ends the game, so after 20 ticks only /s23.mid plays and
        // the scene's music is null.
        g.stage.lives = 1;
        g.player.die();
        Game.ticks(g, 20);
        assertEquals("only the death sound", "/s23.mid", playing().sourceUrl);
        assertNull(g.music);
    }
}
