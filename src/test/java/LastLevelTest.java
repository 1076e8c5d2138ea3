/*
 * Winning level 47 leads to its shop, which raises the level to 48 and saves it to the "savegame"
 * record. Winning 48 clears settings[6], moves the level to 49 and shows the ending in state 7,
 * first with picture 397 and then 398. A key then returns to the main menu with the level reset to
 * 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** After the last level (48): the save deleted, the ending's two pictures, the game's end and the menus. */
public class LastLevelTest {
    @Test
    public void theLastLevelWonShowsTheEndingAndGoesBackToTheMenus() {
        Phone.startToMainMenu();
        Phone.newGameInWorld(20);
        Phone.fireUntil(1);
        // Played up to level 47 and won it; its shop saves level 48.
        GameScreen.level = 47;
        Phone.winTheDay();
        Phone.fireUntil(10);
        assertEquals(48, GameScreen.level);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("level 48 on the board", () -> GameScreen.gameState == 1, 10000);
        assertEquals(48, Phone.readInt(Phone.record("savegame"), 0));
        assertEquals(1, GameScreen.settings[6]);

        Phone.winTheDay();
        assertEquals("no save after the last level", 0, GameScreen.settings[6]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the ending", () -> GameScreen.gameState == 7, 15000);
        assertEquals(49, GameScreen.level);
        assertEquals(397, GameScreen.popupImage);
        Phone.waitFor("the second picture", () -> GameScreen.popupImage == 398, 5000);
        Phone.pause(500);
        assertEquals("it waits for a key", 7, GameScreen.gameState);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the menus", () -> !GameScreen.inGame, 5000);
        assertTrue(!GameScreen.gameStarted);
        assertEquals(1, GameScreen.level);
        assertEquals(0, GameScreen.menuStack[0]);
        assertEquals(1, GameScreen.menuStack[GameScreen.menuDepth]);
        // Item 2's record field 2 equal to 2 is the same value that
        // menusAndLabelsStayInTheirTables treats as an item that is not shown.
        assertEquals("no Continue", 2, GameScreen.resourceIndex[529 + 2]);
    }
}
