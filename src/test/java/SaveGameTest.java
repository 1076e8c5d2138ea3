import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Saved game: saved after a level and when the shop closes; Continue restores it; a new game deletes it. */
public class SaveGameTest {
    @Test
    public void savesAfterALevelAndTheShopContinuesAndANewGameDeletesIt() {
        Phone.startToMainMenu();
        // Item 0 is Continue. The third int of its entry is 2 while no save exists.
        assertEquals("no Continue without a save", 2, GameScreen.resourceIndex[529 + 2]);
        Phone.newGameInWorld(20);
        Phone.fireUntil(1);
        // The level is won with 700 earned: the day ended at once, the target reached.
        GameScreen.money = 700;
        Phone.winTheDay();
        byte[] saved = Phone.record("savegame");
        // settings[6] is 1 while a save exists.
        assertEquals(1, GameScreen.settings[6]);
        // Ints at offsets 0, 4 and 8 are level, score and money.
        assertEquals("the save points at the next level", 2, Phone.readInt(saved, 0));
        assertEquals(700, Phone.readInt(saved, 4));
        assertEquals(700, Phone.readInt(saved, 8));

        // The shop before level 2: the first offer bought, then closed, which saves again.
        Phone.fireUntil(10);
        assertEquals("the first offer: a second oven", 1, GameScreen.shopEntries[0]);
        Phone.press(Phone.SOFT_RIGHT);
        int left = GameScreen.money;
        // -1 means not owned, and buying sets level 0.
        assertTrue("bought", left < 700 && GameScreen.ovenLevel[1] == 0);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("level 2 on the board", () -> GameScreen.gameState == 1, 10000);
        saved = Phone.record("savegame");
        assertEquals(2, Phone.readInt(saved, 0));
        assertEquals("the score, not the money", 700, Phone.readInt(saved, 4));
        assertEquals(left, Phone.readInt(saved, 8));

        // Leave to the main menu, then Continue.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.select(12);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the menus", () -> !GameScreen.inGame && GameScreen.menuStack[GameScreen.menuDepth] == 1, 10000);
        // Cleared, so only loading the save can restore them.
        GameScreen.money = 0;
        GameScreen.ovenLevel[1] = -1;
        Phone.select(0);
        Phone.waitFor("the game", () -> GameScreen.inGame, 10000);
        assertEquals(2, GameScreen.level);
        assertEquals(700, GameScreen.totalScore);
        assertEquals(left, GameScreen.money);
        assertEquals(4, GameScreen.lives);
        assertEquals("the oven bought", 0, GameScreen.ovenLevel[1]);

        // A new game deletes the save: Continue is hidden again.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.select(12);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the menus", () -> !GameScreen.inGame && GameScreen.menuStack[GameScreen.menuDepth] == 1, 10000);
        Phone.select(1);
        assertTrue("a new game over a save asks first", GameScreen.confirmActive);
        Phone.press(Phone.SOFT_LEFT);
        Phone.select(20);
        // The new game clears the save flag, both in the settings and in byte 6 of the ropt
        // record.
        assertEquals(0, GameScreen.settings[6]);
        assertEquals(0, Phone.record("ropt")[6]);
        assertEquals("Continue hidden", 2, GameScreen.resourceIndex[529 + 2]);
    }
}
