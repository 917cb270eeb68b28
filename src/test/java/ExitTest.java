/*
 * Checks that the last menu item ends the MIDlet and that the sound setting, switched off with the
 * star key beforehand, was saved and comes back from loadSettings.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEndsTheMidletAndSavesTheSettings() {
        GameCanvas game = Handset.start();
        Handset.pressCode(GameCanvas.KEY_STAR);
        assertFalse(MusicPlayer.enabled);
        Handset.choose(6);
        long end = System.currentTimeMillis() + 10000;
        while (!GameMidlet.destroyed && System.currentTimeMillis() < end) {
            Handset.sleep(20);
        }
        assertTrue(GameMidlet.destroyed);

        // Sound is turned on first, so only loading the saved setting can make it off again.
        MusicPlayer.setEnabled(true);
        game.loadSettings();
        assertFalse(MusicPlayer.enabled);
    }
}
