import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Options: sound and vibration toggled, shown as on/off, saved in the options record. */
public class OptionsTest {
    @Test
    public void togglesSoundAndVibrationAndSavesThem() {
        Phone.startToMainMenu();
        Phone.select(Phone.item(1, 4));
        assertEquals(4, GameScreen.menuStack[GameScreen.menuDepth]);
        byte vibration = GameScreen.settings[1];

        Phone.select(Phone.item(4, 0));
        // Sound starts on, so one select turns it off.
        assertEquals("sound switched off", 0, GameScreen.settings[0]);
        Phone.select(Phone.item(4, 1));
        assertEquals(1 - vibration, GameScreen.settings[1]);
        // The options record is what the next start reads back.
        byte[] saved = Phone.record("ropt");
        // Eight bytes; byte 0 is sound, byte 1 vibration.
        assertEquals(8, saved.length);
        assertEquals(0, saved[0]);
        assertEquals(1 - vibration, saved[1]);

        Phone.select(Phone.item(4, 0));
        assertEquals(1, GameScreen.settings[0]);
        // Each toggle rewrites the record.
        assertEquals(1, Phone.record("ropt")[0]);
    }
}
