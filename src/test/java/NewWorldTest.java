import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new world every 12 levels: level 13 brings world 2's backdrop group, loaded and drawn. */
public class NewWorldTest {
    @Test
    public void level13LoadsAndDrawsTheSecondWorld() {
        Phone.startToMainMenu();
        Phone.newGameInWorld(20);
        Phone.fireUntil(1);
        assertEquals(0, GameScreen.backgroundStyle);
        // Played up to level 12 and closing with its target reached.
        GameScreen.level = 12;
        Phone.winTheDay();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the stage map", () -> GameScreen.gameState == 6, 5000);
        assertEquals(13, GameScreen.level);
        assertEquals("the map moves on to the next world", 2, GameScreen.scrollDirection);
        // A longer wait, as the new world's image group loads first.
        Phone.waitFor("the opening message", () -> GameScreen.gameState == 5, 20000);
        assertEquals(1, GameScreen.backgroundStyle);
        assertEquals("world 2 is open in the world menu", 2, GameScreen.settings[7]);
        // Group 6 starts at slot resourceIndex[46], so the backdrop slot must be at or past it.
        int firstImage = GameScreen.resourceIndex[40 + 6];
        assertTrue("group 6 loaded", GameScreen.images[firstImage] != null);
        assertTrue("the backdrop drawn is in it", GameScreen.resourceIndex[49 + GameScreen.sideImage] >= firstImage);
        assertTrue(GameScreen.images[GameScreen.resourceIndex[49 + GameScreen.sideImage]] != null);
        // The loop waits for each frame to be painted, so time goes on only while the backdrop draws.
        int time = GameScreen.gameTime;
        Phone.waitFor("frames painted", () -> GameScreen.gameTime > time + 500, 5000);
    }
}
