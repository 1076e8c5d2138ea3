/*
 * Runs one game session, started once for the class, through a save, a tied score and a typed
 * name, and checks GameScreen's static fields and the savegame record. The tests run in name
 * order, and each later test uses the menus, save record and high-score table the earlier ones
 * leave behind. toTheMainMenu and gameOverWith bring the game to a known point before each step.
 * gameOverWith ends a day on the last life with a forced score, so the game-over page follows, and
 * the name entry too when the score is high enough.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rules of the saved game and the high scores: the save record read back field by field, a score too low for the table, the multi-tap name. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveAndScoreRulesTest {
    /**
     * The three tests share this one session, so each leaves the game at the menus for the next.
     */
    @BeforeClass
    public static void start() {
        Phone.startToMainMenu();
    }

    private static void toTheMainMenu() {
        // Backs out one menu level per soft-right press until the root; at the main menu already
        // it presses nothing.
        while (GameScreen.menuDepth > 0) {
            Phone.press(Phone.SOFT_RIGHT);
        }
    }

    /** A new game in world 1 lost on its last life with the score; waits for the game-over page and leaves it. */
    private static void gameOverWith(int score) {
        toTheMainMenu();
        Phone.newGameInWorld(20);
        Phone.fireUntil(1);
        // Ending the day at once on the last life leads to the page awaited below (state 9,
        // message 4); the score set here is the one the table compares.
        GameScreen.lives = 1;
        GameScreen.totalScore = score;
        GameScreen.dayTime = GameScreen.dayLength;
        Phone.waitFor("the game-over page", () -> GameScreen.gameState == 9 && GameScreen.messageId == 4, 15000);
        // Fire leaves the page; the name entry or the menus follow, depending on the score.
        Phone.press(Phone.FIRE);
    }

    @Test
    public void aSaveRecordIsReadBackFieldByField() throws Exception {
        toTheMainMenu();
        Phone.newGameInWorld(20);
        Phone.fireUntil(1);
        // The sum pays for both flagged kinds in the shop, and the saved score checked below
        // equals it.
        GameScreen.money = 100000;
        Phone.winTheDay();
        Phone.fireUntil(10);
        // The two kinds saved as flags are bought; the levels of the others set as if bought.
        for (int kind = 6; kind <= 7; kind++) {
            // Shop entries are three ints each, the first being the kind; right steps the
            // selection, at most 20 times, until an offer of that kind is selected, and soft-right
            // buys it.
            for (int i = 0; i < 20 && GameScreen.shopEntries[3 * GameScreen.shopSelection] != kind; i++) {
                Phone.press(Phone.RIGHT);
            }
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitFor("the purchase", () -> GameScreen.purchaseTime == -1, 5000);
        }
        // The levels are set directly rather than bought, so the record must carry exactly these
        // values, the -1s included.
        setLevels(new int[] {0, 2, 1, 1, 0, -1, 1, -1, 0, 2, 2, 3});
        GameScreen.lives = 3;
        int money = GameScreen.money;
        // Closing the shop starts level 2 and writes the record read below.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("level 2 on the board", () -> GameScreen.gameState == 1, 10000);

        // Layout: level, score and money as big-endian ints, lives as one byte, then exactly 14
        // bytes, since the next read must hit the end.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("savegame")));
        assertEquals(2, in.readInt());
        assertEquals(100000, in.readInt());
        assertEquals(money, in.readInt());
        assertEquals(3, in.readByte());
        byte[] saved = new byte[14];
        in.readFully(saved);
        assertEquals(-1, in.read());
        // The bytes are the levels up to the dispenser (0,2,1 ovens, 1,0,-1 icing, 1,-1,0,2
        // toppings, 2 dispenser), then the two flags as 1,1, then walk speed 3.
        assertArrayEquals(new byte[] {0, 2, 1, 1, 0, -1, 1, -1, 0, 2, 2, 1, 1, 3}, saved);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.select(12);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the menus", () -> !GameScreen.inGame && GameScreen.menuStack[GameScreen.menuDepth] == 1, 10000);
        // Zeroing the levels before Continue means every restored value must come from the record,
        // not from memory.
        setLevels(new int[12]);
        Phone.select(0);
        // Item 0 is Continue; the level intro (state 5) shows that the restore has run.
        Phone.waitFor("the level intro", () -> GameScreen.inGame && GameScreen.gameState == 5, 10000);
        assertEquals(2, GameScreen.level);
        assertEquals(100000, GameScreen.totalScore);
        assertEquals(money, GameScreen.money);
        assertEquals(3, GameScreen.lives);
        assertArrayEquals(new int[][] {{0, 2, 1}, {1, 0, -1}, {1, -1, 0, 2, 2, 3}}, levels());
        int flagged = 0;
        // The flags come back as station slots of kinds 6 and 7, two such slots in all.
        for (int kind : GameScreen.slotKinds) {
            if (kind == 6 || kind == 7) {
                flagged++;
            }
        }
        assertEquals("the two kinds saved as flags restored", 2, flagged);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.select(12);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the menus", () -> !GameScreen.inGame, 10000);
    }

    /** The upgrade levels in record order: ovens, icing, toppings with their upgrades, dispenser, walk speed. */
    private static int[][] levels() {
        return new int[][] {GameScreen.ovenLevel, GameScreen.icingLevel, {GameScreen.toppingLevel[0], GameScreen.toppingUpgradeLevel[0],
            GameScreen.toppingLevel[1], GameScreen.toppingUpgradeLevel[1], GameScreen.dispenserLevel, GameScreen.walkSpeedLevel}};
    }

    private static void setLevels(int[] v) {
        System.arraycopy(v, 0, GameScreen.ovenLevel, 0, 3);
        System.arraycopy(v, 3, GameScreen.icingLevel, 0, 3);
        GameScreen.toppingLevel[0] = v[6];
        GameScreen.toppingUpgradeLevel[0] = v[7];
        GameScreen.toppingLevel[1] = v[8];
        GameScreen.toppingUpgradeLevel[1] = v[9];
        GameScreen.dispenserLevel = v[10];
        GameScreen.walkSpeedLevel = v[11];
    }

    @Test
    public void bAScoreEqualToTheTenthDoesNotEnterTheTable() {
        toTheMainMenu();
        Phone.select(Phone.item(1, 5));
        // The copies are taken while the high-score item is open, for comparison after the game.
        int[] scores = GameScreen.scoreData.clone();
        String[] names = GameScreen.scoreNames.clone();
        // A score equal to the tenth entry is not higher than it, so no name is asked and the game
        // returns to menu 1 rather than the table.
        gameOverWith(scores[9]);
        Phone.waitFor("the menus", () -> !GameScreen.inGame, 10000);
        assertTrue("no name asked", !GameScreen.textInputActive && !GameScreen.newHighScore);
        assertEquals("the menus after a game, not the table", 1, GameScreen.menuStack[GameScreen.menuDepth]);
        assertArrayEquals(scores, GameScreen.scoreData);
        assertArrayEquals(names, GameScreen.scoreNames);
    }

    @Test
    public void cANameTypedByMultiTapAndKeptAsTheNextDefault() {
        // 30000 is expected at index 0, so it must outrank every entry the table holds at this
        // point.
        gameOverWith(30000);
        Phone.waitFor("the name entry", () -> GameScreen.textInputActive, 5000);
        // '7' cycles P Q R S 7 and wraps; the right key ends the letter; a second ends it too.
        for (int i = 0; i < 5; i++) {
            // Digits are passed as their characters, which are the MIDP key codes of the number
            // keys; five taps walk P, Q, R, S and land on 7.
            Phone.press('7');
        }
        assertEquals("7", GameScreen.inputText);
        Phone.press('7');
        assertEquals("P", GameScreen.inputText);
        Phone.press(Phone.RIGHT);
        Phone.press('7');
        // A pause of over a second closes the letter, so the next tap starts a third P.
        Phone.pause(1100);
        Phone.press('7');
        assertEquals("PPP", GameScreen.inputText);
        // A different key closes the current letter, so each key adds its first letter: A, D, G,
        // J, M.
        for (char key : "23456".toCharArray()) {
            Phone.press(key);
        }
        assertEquals("PPPADGJM", GameScreen.inputText);
        // At eight letters a new one replaces the last; '*' deletes.
        Phone.press('8');
        assertEquals("PPPADGJT", GameScreen.inputText);
        // Once the star removes the T, OK stores seven letters.
        Phone.press('*');
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the high scores", () -> !GameScreen.inGame && GameScreen.menuStack[GameScreen.menuDepth] == 5, 10000);
        assertEquals("PPPADGJ", GameScreen.scoreNames[0]);
        assertEquals(30000, GameScreen.scoreData[0]);

        // The next entry starts from that name; OK keeps it.
        gameOverWith(25000);
        Phone.waitFor("the name entry", () -> GameScreen.textInputActive, 5000);
        assertEquals("PPPADGJ", GameScreen.inputText);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the high scores", () -> !GameScreen.inGame && GameScreen.menuStack[GameScreen.menuDepth] == 5, 10000);
        // 25000 ranks just below the 30000 entered before it, so it lands at index 1.
        assertEquals("PPPADGJ", GameScreen.scoreNames[1]);
        assertEquals(25000, GameScreen.scoreData[1]);
    }
}
