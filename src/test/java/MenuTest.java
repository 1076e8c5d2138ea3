/*
 * Drives the menus with key presses through Phone and reads GameScreen's static menu state after
 * each press. Down and then up must restore the cursor, and on a text page each arrow press moves
 * textScroll by one line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu and its submenus: moving, selecting, back; a text page scrolled. */
public class MenuTest {
    @Test
    public void movesSelectsScrollsAHelpPageAndGoesBack() {
        Phone.startToMainMenu();
        int first = GameScreen.cursor;
        Phone.press(Phone.DOWN);
        assertTrue("the cursor moved", GameScreen.cursor != first);
        Phone.press(Phone.UP);
        assertEquals(first, GameScreen.cursor);

        Phone.select(Phone.item(1, 6));
        assertEquals(1, GameScreen.menuDepth);
        assertEquals(6, GameScreen.menuStack[1]);
        assertEquals("a text page", 1, GameScreen.menuType);
        assertTrue("the help text is longer than a page", GameScreen.maxScroll > 0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Two downs from the top take the scroll 0 → 1 → 2, and one up takes it back to 1.
        assertEquals(2, GameScreen.textScroll);
        Phone.press(Phone.UP);
        assertEquals(1, GameScreen.textScroll);

        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("back at the main menu", 0, GameScreen.menuDepth);
        assertEquals(0, GameScreen.menuType);
    }
}
