/*
 * Plays one session that raises the highest world reached, checks which world items the world menu
 * opens, starts a game in world 2 and then starts the tutorial. Levels are skipped by setting the
 * level and winning the day. settings[7] holds the worlds reached: 1 at start, 2 once level 13 is
 * reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The world choice: worlds unlocked by reaching them and kept in the options; a world's first level and money; the tutorial game. */
public class WorldChoiceTest {
    /**
     * Reads the third int of the item's four-int row in the menu table; the asserts read 0 as open
     * and 1 as locked.
     */
    private static int state(int item) {
        return GameScreen.resourceIndex[529 + item * 4 + 2];
    }

    /**
     * Ends the game through item 12 and its confirmation, then opens New game; a save is present,
     * so a question comes first and is answered yes, and the world menu (9) must follow.
     */
    private static void leaveToTheMenus() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.select(12);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the menus", () -> !GameScreen.inGame && GameScreen.menuStack[GameScreen.menuDepth] == 1, 10000);
        Phone.select(1);
        if (GameScreen.confirmActive) {
            Phone.press(Phone.SOFT_LEFT);
        }
        assertEquals("the world menu", 9, GameScreen.menuStack[GameScreen.menuDepth]);
    }

    @Test
    public void unlocksAWorldByReachingItAndStartsThereWithItsMoney() {
        Phone.startToMainMenu();
        assertEquals(1, GameScreen.settings[7]);
        Phone.newGameInWorld(20);
        Phone.fireUntil(1);
        // Played up to level 11 and won it: level 12 is still in world 1.
        GameScreen.level = 11;
        Phone.winTheDay();
        Phone.fireUntil(6);
        assertEquals(12, GameScreen.level);
        assertEquals(1, GameScreen.settings[7]);
        // Level 12 won: level 13 is reached.
        Phone.fireUntil(10);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("level 12 on the board", () -> GameScreen.gameState == 1, 10000);
        Phone.winTheDay();
        Phone.fireUntil(6);
        assertEquals(13, GameScreen.level);
        // Reaching level 13 opens world 2, and this is stored at once in byte 7 of the options
        // record.
        assertEquals(2, GameScreen.settings[7]);
        assertEquals("kept in the options record", 2, Phone.record("ropt")[7]);

        leaveToTheMenus();
        assertEquals("world 1 open", 0, state(20));
        assertEquals("world 2 open", 0, state(21));
        assertEquals("world 3 locked", 1, state(22));
        assertEquals(1, state(23));
        Phone.select(21);
        Phone.waitFor("the game", () -> GameScreen.inGame, 10000);
        assertEquals(13, GameScreen.level);
        assertEquals("world 2 art", 1, GameScreen.backgroundStyle);
        // World 2 starts with nine times level 13's target, the second int of row 12 of the
        // four-int level table, which is the same entry winTheDay uses as the target.
        int money = GameScreen.levelTable[4 * 12 + 1] * 9;
        assertTrue(money > 0);
        assertEquals(money, GameScreen.money);
        assertEquals(money, GameScreen.totalScore);
        assertEquals(4, GameScreen.lives);
        Phone.fireUntil(10);
        assertEquals("the shop opens with it", money, GameScreen.money);

        // The tutorial item starts level 1 with the tutorial switched on.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("level 13 on the board", () -> GameScreen.gameState == 1, 10000);
        leaveToTheMenus();
        // Item 19 switches the tutorial setting on and starts level 1 with no money, whatever
        // world has been reached.
        Phone.select(19);
        assertEquals(1, GameScreen.settings[4]);
        Phone.fireUntil(1);
        assertEquals(1, GameScreen.level);
        assertEquals(0, GameScreen.money);
        assertTrue(GameScreen.tutorialActive);
    }
}
