/*
 * Starts the game once, then calls GameScreen's private static drawing methods through reflection
 * while holding the lock on GameScreen.instance. Each case sets the shared static fields the
 * method reads (resourceStream, graphics, images[418]) before the call. images[418] and
 * resourceStream are put back before the lock is released.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The drawing rules the start rests on: image blocks as loadImageBlock decodes them, and the corner
 * gradient of the splash. Each case holds the canvas's lock, so no frame is painted meanwhile.
 */
public class DrawingRulesTest {
    @BeforeClass
    public static void start() {
        Phone.startToMainMenu();
    }

    /**
     * Looks the method up by its exact parameter types and invokes it with a null receiver, so it
     * only works for static methods.
     */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = GameScreen.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    @Test
    public void aBlockOfPalette255HoldsOneArgbColourPerFourBytes() throws Exception {
        // 2x1 pixels, palette 255: opaque red, then fully transparent; no transforms.
        byte[] block = {0, 2, 0, 1, (byte) 255, (byte) 255, (byte) 255, 0, 0, 0, 0, 0, 0, 0};
        int[] rgb = new int[2];
        synchronized (GameScreen.instance) {
            Image kept = GameScreen.images[418];
            GameScreen.resourceStream = new DataInputStream(new ByteArrayInputStream(block));
            // The return value is the next free slot: one slot for the image plus zero transforms
            // gives 418 + 1.
            assertEquals(419, call("loadImageBlock", new Class<?>[] {int.class}, 418));
            Image image = GameScreen.images[418];
            GameScreen.images[418] = kept;
            GameScreen.resourceStream = null;
            assertEquals(2, image.getWidth());
            image.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        }
        assertEquals(0xFFFF0000, rgb[0]);
        // Only the alpha of the second pixel is checked.
        assertEquals(0, rgb[1] >>> 24);
    }

    @Test
    public void theCornerGradientAwayFromTheOriginIsTheSameGradientMoved() throws Exception {
        Class<?>[] types = {int.class, int.class, int.class, int.class, int.class, int.class, int.class};
        Image atOrigin = Image.createImage(132, 176);
        Image moved = Image.createImage(132, 176);
        int[] expected = new int[40 * 40];
        int[] actual = new int[40 * 40];
        synchronized (GameScreen.instance) {
            GameScreen.graphics = atOrigin.getGraphics();
            // The same arguments are used at two origins, and the 40 by 40 region read from (40,
            // 60) must equal the one read from (0, 0), so the gradient depends only on the offset
            // within its rectangle.
            call("fillCornerGradient", types, 0, 0, 40, 40, 0xFF0000, 0x0000FF, 12);
            GameScreen.graphics = moved.getGraphics();
            call("fillCornerGradient", types, 40, 60, 40, 40, 0xFF0000, 0x0000FF, 12);
        }
        atOrigin.getRGB(expected, 0, 40, 0, 0, 40, 40);
        moved.getRGB(actual, 0, 40, 40, 60, 40, 40);
        assertArrayEquals(expected, actual);
    }
}
