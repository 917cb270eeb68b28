/*
 * Drives the menu with handset keys through Handset, checking that each item opens its own state
 * and that back returns to state 0. It also checks scrolling in the table and in the help text. It
 * checks wrapText's line data directly: the line count, a break after a hyphen, and a line width
 * that leaves out the space at the break.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    private GameCanvas game;

    @Before
    public void startAtTheMenu() {
        game = Handset.start();
    }

    @Test
    public void fireOpensEachItemsScreen() {
        // screens[i] is the state that item i opens; items 0 and 1 both lead to state 2, and only
        // item 0 is expected to set gameFinished.
        int[] screens = {2, 2, 4, 5, 6, 7};
        for (int item = 0; item < screens.length; item++) {
            Handset.choose(item);
            Handset.enters(screens[item]);
            assertEquals(item == 0, game.gameFinished);
            Handset.press(GameCanvas.KEY_BACK);
            Handset.enters(0);
        }
    }

    @Test
    public void theTableScrollsWithinItsTenSlots() {
        Handset.choose(2);
        Handset.enters(4);
        int[] keys = {GameCanvas.KEY_UP, GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN,
                GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_UP};
        // The scroll stays at 0 on up, climbs by one per down and stops at 5, so the seventh key
        // leaves it at 5 and the last up gives 4.
        int[] scroll = {0, 1, 2, 3, 4, 5, 5, 4};
        for (int i = 0; i < keys.length; i++) {
            Handset.press(keys[i]);
            assertEquals(scroll[i], GameCanvas.tableScroll);
        }
        Handset.press(GameCanvas.KEY_BACK);
        Handset.enters(0);
    }

    @Test
    public void helpScrollsItsTextAndHelpAndAboutGoBack() {
        Handset.choose(4);
        Handset.enters(6);
        short[] text = game.helpLayout;
        assertTrue(text[8] > 0);
        int down = GameCanvas.keyCodes[GameCanvas.KEY_DOWN * 3];
        // The key is held rather than pressed and released, so the text keeps moving until offset
        // helpLayout[7] reaches the value in helpLayout[8].
        Handset.run(() -> game.keyPressed(down));
        Handset.waitFor("the end of the text", () -> game.helpLayout[7] == text[8]);
        Handset.run(() -> game.keyReleased(down));
        int up = GameCanvas.keyCodes[GameCanvas.KEY_UP * 3];
        Handset.run(() -> game.keyPressed(up));
        Handset.waitFor("the top of the text", () -> game.helpLayout[7] == 0);
        Handset.run(() -> game.keyReleased(up));
        Handset.press(GameCanvas.KEY_BACK);
        Handset.enters(0);

        Handset.choose(5);
        Handset.enters(7);
        Handset.press(GameCanvas.KEY_BACK);
        Handset.enters(0);
    }

    @Test
    public void wrappedTextKeepsEveryLineCharacterAndWidth() {
        Font font = GameCanvas.textFont;
        String lines = "";
        for (int i = 0; i < 30; i++) {
            lines += "a\n";
        }
        // Index 1 of wrapText's result holds the line count, 30 for thirty newline-ended lines.
        assertEquals(30, Utils.wrapText(lines, font, Utils.makeRect(0, 0, 100, 100))[1]);

        String hyphen = "aaaa-bbbb";
        // The box is one pixel narrower than "aaaa-b", so the break falls after the hyphen; each
        // line takes three shorts from index 9: start, end and width.
        short[] data = Utils.wrapText(hyphen, font, Utils.makeRect(0, 0, font.stringWidth("aaaa-b") - 1, 100));
        assertEquals("aaaa-", hyphen.substring(data[9], data[10]));
        assertEquals("bbbb", hyphen.substring(data[12], data[13]));

        data = Utils.wrapText("aaaa bbbb", font, Utils.makeRect(0, 0, font.stringWidth("aaaa bb") - 1, 100));
        // The first line's width, data[11], measures "aaaa" without the space where it broke.
        assertEquals(font.stringWidth("aaaa"), data[11]);
    }
}
