import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The shop before level 2: its offers, a purchase refused without money, an upgrade bought and used in the level. */
public class ShopTest {
    /** Column col of the station table's row for this kind and level. */
    static int stat(int kind, int level, int col) {
        // 20 rows of seven ints: kind, level, then the stats. Column 2 is the bake time in seconds
        // and column 3 the price.
        for (int i = 0; i < 140; i += 7) {
            if (GameScreen.statTable[i] == kind && GameScreen.statTable[i + 1] == level) {
                return GameScreen.statTable[i + col];
            }
        }
        throw new AssertionError("no station row " + kind + "," + level);
    }

    @Test
    public void anOvenUpgradeIsBoughtAndBakesFasterInTheNextLevel() {
        Phone.startToMainMenu();
        Phone.newGameInWorld(20);
        Phone.fireUntil(1);
        Phone.winTheDay();
        Phone.fireUntil(10);
        // A new game owns oven 0 and icing 0: a second oven is offered first, then oven 0's level 1.
        assertEquals(1, GameScreen.shopEntries[0]);
        assertEquals(0, GameScreen.shopEntries[1]);
        assertEquals(1, GameScreen.shopEntries[3]);
        assertEquals(1, GameScreen.shopEntries[4]);
        // winTheDay sets only the takings, so the shop opens with no money.
        assertEquals(0, GameScreen.money);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("no oven without money", -1, GameScreen.ovenLevel[1]);

        GameScreen.money = 500;
        Phone.press(Phone.RIGHT);
        // The selection moves on the game thread, so the wait comes before buying.
        Phone.waitFor("the next offer", () -> GameScreen.shopSelection == 1, 3000);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, GameScreen.ovenLevel[0]);
        assertEquals(500 - stat(1, 1, 3), GameScreen.money);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("level 2 on the board", () -> GameScreen.gameState == 1, 5000);
        assertEquals(1, GameScreen.ovenLevel[0]);

        // Oven 0 (column 2, row 0) bakes in the level-1 oven's time.
        Phone.press(Phone.UP);
        // Two steps up from the starting row 2 reach row 0.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // The bases dialog takes a choice 200 ms after it opened.
        Phone.pause(300);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the baking", () -> GameScreen.ovenBakingPair[0] != -1, 10000);
        // The stat is in seconds and the times in ms: a stat of 8 must give 8000.
        assertEquals(stat(1, 1, 2) * 1000, GameScreen.ovenEndTime[0] - GameScreen.ovenStartTime[0]);
    }
}
