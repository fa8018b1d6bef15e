/*
 * Checks MusicPlayer's volume steps and track loading; Phone's quiet() runs before each test, and
 * its get helper reads the player's private fields by name.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;

/** The music player's volume steps and track switching. */
public class RulesMusicTest {

    @Before
    public void stopLoop() {
        quiet();
    }

    @Test
    public void volumeIsClampedAndStepsRound() {
        MusicPlayer music = new MusicPlayer();
        // 7 is above the top index and settles on 3, whose next step wraps to 0; -2 settles on 0,
        // whose next step is 1.
        music.setVolume(7);
        assertEquals(3, music.volumeIndex);
        assertEquals(0, music.nextVolumeIndex());
        music.setVolume(-2);
        assertEquals(0, music.volumeIndex);
        assertEquals(1, music.nextVolumeIndex());
    }

    @Test
    public void tracksLoadOnceAndRestartOnlyWhenForced() {
        MusicPlayer music = new MusicPlayer();
        // At the player's starting volume no player is made; after setVolume(2) the same call
        // loads track 0 and marks it playing.
        music.playTrack(0, false);
        assertNull(get(music, "player"));
        music.setVolume(2);
        music.playTrack(0, false);
        Object first = get(music, "player");
        assertNotNull(first);
        assertEquals(Integer.valueOf(0), get(music, "playingTrack"));
        // Forcing a restart of the loaded track keeps the same player object, while switching to
        // track 1 builds a new one and closes the first.
        music.playTrack(0, true);
        assertSame(first, get(music, "player"));
        music.playTrack(1, false);
        assertNotSame(first, get(music, "player"));
        assertEquals(Integer.valueOf(1), get(music, "loadedTrack"));
        assertEquals(javax.microedition.media.Player.CLOSED, ((javax.microedition.media.Player) first).getState());
        music.stopPlayback();
        assertEquals(Integer.valueOf(-1), get(music, "playingTrack"));
        music.unload();
        assertNull(get(music, "player"));
        assertEquals(Integer.valueOf(-1), get(music, "loadedTrack"));
    }
}
