import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start: the sound question, the splash, the loading screen, the main menu. */
public class StartTest {
    @Test
    public void startAsksForSoundThenShowsTheSplashAndTheMainMenu() {
        Phone.start();
        Phone.waitFor("the sound question", () -> GameScreen.confirmActive, 20000);
        // The question is asked before the game loop starts taking keys.
        Phone.pause(1000);
        // Sound is asked as confirmation 9. Yes sets settings[0] at once, checked right after the
        // press.
        assertEquals(9, GameScreen.confirmAction);
        assertEquals("sound is off until the player says yes", 0, GameScreen.settings[0]);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, GameScreen.settings[0]);
        Phone.waitFor("the splash", () -> GameScreen.introStarted, 5000);
        // The splash ends by itself and the menus are loaded behind the loading screen.
        Phone.waitFor("the main menu", () -> !GameScreen.introScreenActive && GameScreen.menuDrawn, 40000);
        assertEquals(0, GameScreen.menuDepth);
        assertEquals(0, GameScreen.menuStack[0]);
        assertEquals(0, GameScreen.menuType);
        assertTrue(GameScreen.imagesLoaded && GameScreen.resourcesReady);
        // Waits for a paint after the menus, not just for the flags.
        Phone.waitFor("a painted frame", () -> GameScreen.paintDone, 2000);
        // The thread runs on after the menus are shown.
        assertTrue("the game thread runs on", GameScreen.gameThread.isAlive());
    }
}
