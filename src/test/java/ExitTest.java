/*
 * The game thread is captured before exit, because the static field is null once shutdown has run,
 * which the test asserts. The right soft key opens confirmation action 5 and the left soft key
 * answers it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit, after its confirmation, ends the program. */
public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidlet() {
        Phone.startToMainMenu();
        Thread game = GameScreen.gameThread;
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("exit asks first", GameScreen.confirmActive);
        assertEquals(5, GameScreen.confirmAction);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the game loop to end", () -> !game.isAlive(), 5000);
        assertNull(GameScreen.gameThread);
        assertTrue("the host no longer runs the game", !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
    }
}
