import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game over on the last life: the name typed by multi-tap, the high score table showing it, kept in its record. */
public class GameOverTest {
    @Test
    public void theLastLifeLostAsksTheNameAndShowsItInTheTable() {
        Phone.startToMainMenu();
        Phone.newGameInWorld(20);
        Phone.fireUntil(1);
        // The last life, 3000 won in earlier levels, and a day that ends below the target.
        GameScreen.lives = 1;
        GameScreen.totalScore = 3000;
        // dayTime at dayLength ends the day on the next step.
        GameScreen.dayTime = GameScreen.dayLength;
        Phone.waitFor("the game-over page", () -> GameScreen.gameState == 9 && GameScreen.messageId == 4, 15000);
        // settings[6] is the save flag; it drops to 0 only after the name is entered.
        assertEquals("the save is kept until the game ends", 1, GameScreen.settings[6]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the name entry", () -> GameScreen.textInputActive, 5000);
        assertEquals("no name stored yet", "", GameScreen.inputText);

        // '2' = A; '5' three times = L; '9' = W, deleted again.
        Phone.press('2');
        Phone.press('5');
        Phone.press('5');
        Phone.press('5');
        Phone.press('9');
        assertEquals("ALW", GameScreen.inputText);
        // The right soft key deletes the last letter; the left one finishes the entry.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_LEFT);

        Phone.waitFor("the high scores", () -> !GameScreen.inGame && GameScreen.menuStack[GameScreen.menuDepth] == 5, 10000);
        assertTrue(GameScreen.newHighScore);
        assertEquals(0, GameScreen.settings[6]);
        assertEquals("AL", GameScreen.scoreNames[6]);
        assertEquals(3000, GameScreen.scoreData[6]);
        assertEquals(7, GameScreen.scoreData[16]);
        // 2500 now at row 7 shows the rows below the new score shifted down by one.
        assertEquals("Jill", GameScreen.scoreNames[5]);
        assertEquals(2500, GameScreen.scoreData[7]);

        // The next start reads the table from its record.
        Phone.press(Phone.SOFT_RIGHT);
        // With both tables dropped, opening high scores must read them back from the record.
        GameScreen.scoreData = null;
        GameScreen.scoreNames = null;
        Phone.select(Phone.item(1, 5));
        assertEquals("AL", GameScreen.scoreNames[6]);
        assertEquals(3000, GameScreen.scoreData[6]);
    }
}
