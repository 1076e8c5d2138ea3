import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules of a level's end: a balance one short of the target loses, gives back the day's money and a life, and replays the level. */
public class LevelRulesTest {
    @Test
    public void oneShortOfTheTargetLosesALifeAndReplaysTheLevel() {
        Phone.startToMainMenu();
        Phone.newGameInWorld(20);
        Phone.fireUntil(1);
        GameScreen.salesTotal = GameScreen.levelTable[1];
        // Sales at the target less one lost make a balance of target - 1.
        GameScreen.lostMoney = 1;
        GameScreen.money = 40;
        GameScreen.dayTime = GameScreen.dayLength;
        Phone.waitFor("the level lost", () -> GameScreen.gameState == 9, 5000);
        assertEquals("the day's money given back", 0, GameScreen.money);
        Phone.waitFor("the day's summary", () -> GameScreen.messageId == 2, 15000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level again", () -> GameScreen.gameState == 5, 5000);
        // One life gone from four; the level stays 1.
        assertEquals(3, GameScreen.lives);
        assertEquals(1, GameScreen.level);
    }
}
