import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The level's end: the target reached at closing time wins; the next level's stage map, opening message and shop follow. */
public class LevelEndTest {
    @Test
    public void theTargetReachedAtClosingWinsAndTheNextLevelFollows() {
        Phone.startToMainMenu();
        Phone.newGameInWorld(20);
        Phone.fireUntil(1);
        // Closing time before the first customer, with the day's takings at the target.
        Phone.winTheDay();
        // Winning keeps all four lives.
        assertEquals(4, GameScreen.lives);
        Phone.waitFor("the day's summary", () -> GameScreen.messageId == 1, 10000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the stage map", () -> GameScreen.gameState == 6, 5000);
        assertEquals(2, GameScreen.level);
        Phone.waitFor("the opening message", () -> GameScreen.gameState == 5, 15000);
        assertEquals(0, GameScreen.messageId);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the shop", () -> GameScreen.gameState == 10, 5000);
        // The left soft key leaves the shop.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("level 2 on the board", () -> GameScreen.gameState == 1, 5000);
        assertEquals(2, GameScreen.level);
        // levelTable has four values a level; the first, times 1000, is the day's length, so level
        // 1 reads [0] and level 2 reads [4].
        assertEquals(GameScreen.levelTable[4] * 1000, GameScreen.dayLength);
    }
}
