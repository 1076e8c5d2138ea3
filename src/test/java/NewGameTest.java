/*
 * Walks a new game from the main menu, through the intro picture, the stage map and the opening
 * message, to the board. It then steps the tutorial by key presses, checking tutorialStep after
 * each. The picture, map and message each wait for a key, so every stage is reached by pressing
 * the left soft key and then polling gameState.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game from the main menu: level 1, the intro picture, the stage map, the target, the tutorial's first steps. */
public class NewGameTest {
    @Test
    public void newGameShowsIntroMapAndTargetThenTheTutorialAdvancesByKeys() {
        Phone.startToMainMenu();
        Phone.select(18);
        Phone.select(1);
        Phone.waitFor("the intro picture", () -> GameScreen.gameState == 7, 10000);
        assertEquals(1, GameScreen.level);
        assertEquals(4, GameScreen.lives);
        assertEquals(0, GameScreen.money);
        // A deadline of -1 means the picture has no timeout and stays until a key is pressed.
        assertEquals("the first picture waits for a key", -1, GameScreen.popupDeadline);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the stage map", () -> GameScreen.gameState == 6, 5000);
        assertEquals("the opening map", 1, GameScreen.scrollDirection);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the opening message", () -> GameScreen.gameState == 5, 5000);
        assertEquals("the target message", 0, GameScreen.messageId);
        // levelTable[0] is in seconds; the day length is kept in milliseconds, so it is multiplied
        // by 1000.
        assertEquals(GameScreen.levelTable[0] * 1000, GameScreen.dayLength);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the board", () -> GameScreen.gameState == 1, 5000);
        assertTrue(GameScreen.tutorialActive);
        assertEquals(0, GameScreen.tutorialStep);

        Phone.press(Phone.FIRE);
        assertEquals("fire moves on from the welcome", 1, GameScreen.tutorialStep);
        Phone.press(Phone.FIRE);
        // On this step the second fire only closes the message and does not advance tutorialStep.
        assertTrue("fire closes the step's message", !GameScreen.tutorialMessageShown);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("fire on the oven", 2, GameScreen.tutorialStep);
        assertEquals("the bases", 1, GameScreen.dialogType);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("the first base is baking", 3, GameScreen.tutorialStep);
        // The oven's baking pair is polled rather than asserted, with -1 meaning that nothing is
        // baking yet.
        Phone.waitFor("the baking", () -> GameScreen.ovenBakingPair[0] != -1, 5000);
    }
}
