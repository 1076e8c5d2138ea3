import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rule of a customer kept waiting: out of patience, they leave and the refund counts against the day. */
public class CustomerRulesTest {
    @Test
    public void aCustomerKeptWaitingLeavesAndCostsTheRefund() {
        Phone.startToMainMenu();
        Phone.newGameInWorld(20);
        Phone.fireUntil(1);
        Phone.waitFor("the first customer", () -> GameScreen.customerState[0] == 1, 10000);
        // Waited out: the patience window ends now.
        GameScreen.patienceEnd[0] = GameScreen.gameTime;
        Phone.waitFor("the customer leaving", () -> GameScreen.customerState[0] == 6, 3000);
        // The refund of 50 counts in lostMoney while money stays 0, so sales + tips - lost - waste
        // comes to -50.
        assertEquals(50, GameScreen.lostMoney);
        assertEquals(0, GameScreen.money);
        assertEquals(-50, GameScreen.salesTotal + GameScreen.tipsTotal - GameScreen.lostMoney - GameScreen.wasteCost);
    }
}
