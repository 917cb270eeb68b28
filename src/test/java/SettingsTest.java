/*
 * Exercises the settings screen, the star key and the name entry grid with handset keys. The
 * checks cover the wrapping of the settings list, sound toggling and its timestamp, and star being
 * ignored while paused. They also check the grid's wrap in both directions, deleting letters, and
 * that only a changed name is confirmed and saved to the "HIGHSCORESH" record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class SettingsTest {
    private GameCanvas game;

    @Before
    public void startAtTheMenu() {
        game = Handset.start();
    }

    @Test
    public void settingsMoveWrapRedrawAndToggleSound() {
        Handset.choose(3);
        Handset.enters(5);
        assertEquals(0, GameCanvas.settingIndex);
        // The keys go to keyPressed in one event-thread run, with redrawNeeded cleared before
        // each, so every key must flag a redraw itself.
        Handset.run(() -> {
            GameCanvas.previousMenuIndex = GameCanvas.menuIndex;
            // From setting 0, up wraps to 1 and down wraps back, so the list cycles over two
            // entries.
            int[] expected = {1, 0, 1};
            int[] keys = {GameCanvas.KEY_UP, GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN};
            for (int i = 0; i < keys.length; i++) {
                game.redrawNeeded = false;
                game.keyPressed(GameCanvas.keyCodes[keys[i] * 3]);
                assertEquals(expected[i], GameCanvas.settingIndex);
                assertTrue(game.redrawNeeded);
            }
        });
        // Up returns to setting 0, where fire toggles sound and stamps soundToggleTime.
        Handset.press(GameCanvas.KEY_UP);
        boolean sound = MusicPlayer.enabled;
        long before = System.currentTimeMillis();
        Handset.press(GameCanvas.KEY_FIRE);
        assertEquals(!sound, MusicPlayer.enabled);
        assertTrue(GameCanvas.soundToggleTime >= before);
        Handset.press(GameCanvas.KEY_BACK);
        Handset.enters(0);
    }

    @Test
    public void theSoundKeyTogglesSoundUnlessPaused() {
        boolean sound = MusicPlayer.enabled;
        long before = System.currentTimeMillis();
        Handset.pressCode(GameCanvas.KEY_STAR);
        assertEquals(!sound, MusicPlayer.enabled);
        assertTrue(GameCanvas.soundToggleTime >= before);

        // While paused, star leaves the sound as it was, and fire ends the pause.
        Handset.run(() -> game.hideNotify());
        Handset.pressCode(GameCanvas.KEY_STAR);
        assertEquals(!sound, MusicPlayer.enabled);
        Handset.press(GameCanvas.KEY_FIRE);
        assertFalse(game.paused);
    }

    @Test
    public void nameEntryPicksDeletesAndSavesOnlyAChangedName() {
        Handset.choose(3);
        Handset.enters(5);
        Handset.press(GameCanvas.KEY_DOWN);
        Handset.press(GameCanvas.KEY_FIRE);
        Handset.enters(10);
        // The grid wraps: left from column 0 gives 6 and right returns to 0; up from row 0 gives 4
        // and down returns to 0.
        Handset.press(GameCanvas.KEY_LEFT);
        assertEquals(6, GameCanvas.charColumn);
        Handset.press(GameCanvas.KEY_RIGHT);
        assertEquals(0, GameCanvas.charColumn);
        Handset.press(GameCanvas.KEY_UP);
        assertEquals(4, GameCanvas.charRow);
        Handset.press(GameCanvas.KEY_DOWN);
        assertEquals(0, GameCanvas.charRow);
        // Leaving with no change confirms nothing and creates no record store.
        Handset.press(GameCanvas.KEY_BACK);
        Handset.enters(5);
        assertFalse(game.nameConfirmed);
        assertFalse(Utils.recordStoreExists("HIGHSCORESH"));

        Handset.press(GameCanvas.KEY_FIRE);
        Handset.enters(10);
        for (int i = 0; i < 6; i++) {
            Handset.press(GameCanvas.KEY_FIRE);
        }
        // Six presses on the first cell turn the starting "-" into "-AAAAA".
        assertEquals("-AAAAA", game.highScoreNames[0]);
        Handset.press(GameCanvas.KEY_UP);
        // Up then left reaches the delete cell, which removes the last letter.
        Handset.press(GameCanvas.KEY_LEFT);
        Handset.press(GameCanvas.KEY_FIRE);
        assertEquals("-AAAA", game.highScoreNames[0]);
        Handset.press(GameCanvas.KEY_BACK);
        Handset.enters(5);
        assertTrue(game.nameConfirmed);
        Handset.run(() -> {
            game.highScoreNames[0] = "";
            // Reloading restores the edited name, so the confirmed change was saved.
            game.loadHighScores();
        });
        assertEquals("-AAAA", game.highScoreNames[0]);
        Handset.press(GameCanvas.KEY_BACK);
        Handset.enters(0);
    }
}
