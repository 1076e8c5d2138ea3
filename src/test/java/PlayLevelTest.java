import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Playing a level: a customer arrives, orders; the cake is baked, iced, carried and served; the payment, tip, bar and clock. */
public class PlayLevelTest {
    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            Phone.press(key);
        }
    }

    @Test
    public void aCustomerIsServedAndPays() {
        Phone.startToMainMenu();
        Phone.newGameInWorld(20);
        Phone.fireUntil(1);
        Phone.waitFor("the first customer", () -> GameScreen.customerState[0] == 1, 10000);
        // The grid cursor starts at column 2, row 2; seat 0 is column 0, row 4.
        press(Phone.LEFT, 2);
        press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the order", () -> GameScreen.customerState[0] == 3, 15000);
        int order = GameScreen.customerOrder[0];
        // Oven 0: column 2, row 0.
        press(Phone.RIGHT, 2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // There are two entries per order, and the first layer's entry is at order * 2. The
        // dialog's cursor moves right that many places from the first base.
        press(Phone.RIGHT, GameScreen.itemLayerBases[order * 2]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the baked base", () -> GameScreen.ovenFinishedPair[0] != -1, 15000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the base carried", () -> GameScreen.carriedItem != -1, 10000);
        // Icing 0: column 2, row 4.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        press(Phone.RIGHT, GameScreen.itemLayerColors[order * 2]);
        Phone.press(Phone.FIRE);
        // A set pair alone is not enough. The wait also needs the game clock past the icing's end
        // time.
        Phone.waitFor("the icing", () -> GameScreen.icingPair[0] != -1 && GameScreen.gameTime > GameScreen.icingEndTime[0], 15000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the cake carried", () -> GameScreen.carriedItem != -1, 10000);
        press(Phone.LEFT, 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the customer to pay", () -> GameScreen.customerState[0] == 5, 15000);
        // Nothing is paid until fire is pressed at the paying customer.
        assertEquals(0, GameScreen.money);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the payment", () -> GameScreen.money > 0, 10000);
        // A one-layer cake is worth 30, the tip (1 + patience left / 50) times the type's tip unit.
        assertEquals(30, GameScreen.salesTotal);
        // Eight ints per customer type, with the tip unit at offset 3. The type comes from
        // levelTable[192]. With 1 + patience / 50 the tip is 1 to 6 units: patience 120 gives 3.
        int tipUnit = GameScreen.customerTypeData[GameScreen.levelTable[192] * 8 + 3];
        assertTrue("tip " + GameScreen.tipsTotal, GameScreen.tipsTotal >= tipUnit && GameScreen.tipsTotal <= 6 * tipUnit && GameScreen.tipsTotal % tipUnit == 0);
        assertEquals(GameScreen.salesTotal + GameScreen.tipsTotal, GameScreen.money);
        Phone.waitFor("the progress bar", () -> GameScreen.progressBarWidth > 0, 2000);
        assertTrue("the clock runs", GameScreen.dayTime > 10000 && GameScreen.dayTime < GameScreen.dayLength);
    }
}
