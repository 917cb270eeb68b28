/*
 * Starts the game and checks, from the states start() recorded, that it went through 8 and 11 to
 * the menu. It then checks the loaded strings and empty high score slots, and that menu keys wrap
 * at both ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughTheSplashToTheMenuWhoseKeysWrap() {
        GameCanvas game = Handset.start();

        assertEquals(47, GameData.strings.length);
        // From the first 8 on, the recorded states must be exactly 8, 11, 0.
        assertEquals(Arrays.asList(8, 11, 0), Handset.statesSeen.subList(Handset.statesSeen.indexOf(8), Handset.statesSeen.size()));
        int[] noRanks = new int[11];
        Arrays.fill(noRanks, -1);
        assertArrayEquals(noRanks, game.highScoreRanks);
        assertEquals("-", game.highScoreNames[10]);
        assertTrue(GameData.strings[31], GameData.strings[31].startsWith("Press 5 "));

        assertEquals(1, GameCanvas.menuIndex);
        // The menu opens on item 1; up wraps from 0 to 6 and down from 6 back to 0.
        Handset.press(GameCanvas.KEY_UP);
        assertEquals(0, GameCanvas.menuIndex);
        Handset.press(GameCanvas.KEY_UP);
        assertEquals(6, GameCanvas.menuIndex);
        Handset.press(GameCanvas.KEY_DOWN);
        assertEquals(0, GameCanvas.menuIndex);
    }
}
