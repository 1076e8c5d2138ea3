import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** High scores: the table with its default entries; resetting them after the confirmation. */
public class HighScoresTest {
    @Test
    public void showsTheDefaultTableAndResetsItAfterConfirmation() {
        Phone.startToMainMenu();
        Phone.select(Phone.item(1, 5));
        assertEquals(5, GameScreen.menuStack[GameScreen.menuDepth]);
        assertEquals(0, GameScreen.scoreTable);
        assertEquals(20000, GameScreen.scoreData[0]);
        assertEquals(1000, GameScreen.scoreData[9]);
        assertEquals("Jill", GameScreen.scoreNames[0]);
        Phone.press(Phone.SOFT_RIGHT);

        // A played table: the best score changed, then reset from the options (item 7).
        GameScreen.scoreData[0] = 99999;
        Phone.select(Phone.item(1, 4));
        Phone.select(7);
        assertTrue("the reset asks first", GameScreen.confirmActive);
        // Nothing is reset before the confirmation.
        assertEquals(99999, GameScreen.scoreData[0]);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(!GameScreen.confirmActive);
        assertEquals(20000, GameScreen.scoreData[0]);
        // The record's first int is the best score, so the reset is written through.
        assertEquals(20000, Phone.readInt(Phone.record("4200"), 0));
    }
}
