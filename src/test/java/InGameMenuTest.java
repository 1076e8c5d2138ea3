import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The in-game menu (resume, an option, leave to the main menu) and the pause when the canvas is hidden. */
public class InGameMenuTest {
    @Test
    public void opensResumesPausesWhileHiddenAndLeavesToTheMainMenu() {
        Phone.startToMainMenu();
        Phone.newGameInWorld(20);
        Phone.fireUntil(1);
        // Half a second of play so the day has run before the menu opens.
        Phone.pause(500);

        // The menu soft key stops the day and shows in-game menu 2.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(!GameScreen.inGame);
        assertEquals(2, GameScreen.menuStack[GameScreen.menuDepth]);
        int day = GameScreen.dayTime;
        byte vibration = GameScreen.settings[1];
        Phone.select(Phone.item(4, 1));
        // Vibration is 0 or 1, so a toggle gives 1 - vibration.
        assertEquals("an option changed from the game", 1 - vibration, GameScreen.settings[1]);
        Phone.pause(500);
        assertEquals("the day stands still in the menu", day, GameScreen.dayTime);
        // Item 11 resumes the day.
        Phone.select(11);
        assertTrue(GameScreen.inGame);
        assertEquals(1, GameScreen.gameState);
        Phone.waitFor("the day going on", () -> GameScreen.dayTime > day, 5000);

        // Hidden: the game sleeps; shown again: it opens the in-game menu, then resumes.
        GameMidlet.display.setCurrent(new Form("other"));
        Phone.waitFor("the pause", () -> GameScreen.suspended, 5000);
        int hidden = GameScreen.dayTime;
        // A second hidden with the day unchanged shows the loop sleeping.
        Phone.pause(1000);
        assertEquals(hidden, GameScreen.dayTime);
        GameMidlet.display.setCurrent(GameScreen.instance);
        Phone.waitFor("the in-game menu", () -> !GameScreen.inGame && GameScreen.menuStack[GameScreen.menuDepth] == 2, 5000);
        assertEquals(hidden, GameScreen.dayTime);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("back at the top resumes", GameScreen.inGame);
        assertEquals(1, GameScreen.gameState);

        // Leave to the main menu after the confirmation.
        Phone.press(Phone.SOFT_RIGHT);
        // Item 12 leaves the game and asks first.
        Phone.select(12);
        assertTrue(GameScreen.confirmActive);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the main menu", () -> !GameScreen.inGame && !GameScreen.gameStarted, 10000);
        // Stack bottom 0 with menu 1 on top is the main menu.
        assertEquals(0, GameScreen.menuStack[0]);
        assertEquals(1, GameScreen.menuStack[GameScreen.menuDepth]);
    }
}
