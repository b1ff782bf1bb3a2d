import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Needs the sound device's stand-in (ALSA_CONFIG_PATH, see README.md): without a device the
 * intro never ends.
 */
public class MusicTest {

    @Test
    public void introThenLoopingThemeThenSilenceOnTitle() {
        Phone.start();
        Phone.startLevel();
        // The intro, track 10, starts with the level.
        assertEquals(10, GameView.currentMusic);
        Phone.waitFor(() -> GameView.currentMusic == 11);
        Phone.press(-6);
        Phone.waitFor(() -> GameCanvas.gameState == 17 && GameCanvas.tickCounter > 0);
        // Going back to the title stops the music.
        assertEquals(-1, GameView.currentMusic);
        Phone.stop();
    }

}
