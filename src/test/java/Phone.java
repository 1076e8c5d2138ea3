import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Test helper: starts the game as the program joins it (GameMidlet in MicroEmulator's Headless
 * host, in this JVM, record stores in memory) and presses the phone's keys through the canvas's
 * own handlers. GameScreen is all static, so each test class runs in a JVM of its own.
 */
public final class Phone {
    /**
     * Key codes as the canvas receives them. The soft keys and arrows are negative. Digit keys and
     * '*' are passed as their own characters, for example press('7').
     */
    public static final int SOFT_LEFT = -1;
    public static final int SOFT_RIGHT = -4;
    public static final int UP = -59;
    public static final int DOWN = -60;
    public static final int LEFT = -61;
    public static final int RIGHT = -62;
    public static final int FIRE = -26;

    private Phone() {
    }

    /** Starts the MIDlet and waits until the game thread runs. */
    public static void start() {
        // Record stores live in memory, so every test JVM starts with no save and default options.
        // Tests rely on this, for example Continue being hidden at first.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--device", "device/device.xml", "GameMidlet"});
        waitFor("the game thread", () -> GameScreen.gameThread != null && GameScreen.gameThread.isAlive(), 10000);
    }

    /** Starts the game, answers the sound question and waits for the main menu. */
    public static void startToMainMenu() {
        start();
        waitFor("the sound question", () -> GameScreen.confirmActive, 20000);
        // The question is asked before the game loop starts taking keys.
        pause(1000);
        press(SOFT_LEFT);
        waitFor("the splash", () -> GameScreen.introStarted, 10000);
        press(FIRE);
        waitFor("the main menu", () -> !GameScreen.introScreenActive && GameScreen.menuDepth == 0 && GameScreen.menuStack[0] == 0 && GameScreen.menuDrawn, 40000);
    }

    /** Presses and releases one key, each time waiting until the game loop has taken it. */
    public static void press(int keyCode) {
        GameScreen.instance.keyPressed(keyCode);
        // The release is queued only after the press has left the queue, so each event gets its
        // own turn. A null game thread also ends the wait, so a key that stops the game does not
        // time out.
        waitFor("the key press to be taken", () -> GameScreen.keyQueueCount == 0 || GameScreen.gameThread == null, 5000);
        GameScreen.instance.keyReleased(keyCode);
        waitFor("the key release to be taken", () -> GameScreen.keyQueueCount == 0 || GameScreen.gameThread == null, 5000);
        pause(100);
    }

    /** In the list menu shown, moves the cursor down to the item and selects it. */
    public static void select(int item) {
        // Presses down at most eight times, and not at all if the cursor is already on the item.
        // An item not reached by then fails below.
        for (int i = 0; i < 8 && GameScreen.visibleItems[GameScreen.cursor] != item; i++) {
            press(DOWN);
        }
        if (GameScreen.visibleItems[GameScreen.cursor] != item) {
            throw new AssertionError("item " + item + " is not in menu " + GameScreen.menuStack[GameScreen.menuDepth]);
        }
        press(SOFT_LEFT);
    }

    /** The first item of the given kind and reference in the menu tables of resource i. */
    public static int item(int kind, int ref) {
        for (int item = 0; item < 24; item++) {
            // Each of the 24 menu items takes four ints starting at index 529: kind, reference,
            // then a state. Item 5 starts at 549. The lowest matching item is returned.
            if (GameScreen.resourceIndex[529 + item * 4] == kind && GameScreen.resourceIndex[529 + item * 4 + 1] == ref) {
                return item;
            }
        }
        throw new AssertionError("no item of kind " + kind + " with reference " + ref);
    }

    /**
     * From the main menu: the tutorial switched off in the options if on, then Play, New game
     * and the world item (20..23) in the world menu; waits until the game runs.
     */
    public static void newGameInWorld(int worldItem) {
        // settings[4] is 1 while the tutorial is on. The options item switches it, and the right
        // soft key leaves the options.
        if (GameScreen.settings[4] == 1) {
            select(item(1, 4));
            select(item(4, 4));
            press(SOFT_RIGHT);
        }
        select(item(1, 1));
        select(1);
        // Over an existing save, New game asks first. Yes goes on.
        if (GameScreen.confirmActive) {
            press(SOFT_LEFT);
        }
        select(worldItem);
        waitFor("the game", () -> GameScreen.inGame, 10000);
    }

    /** In play, closes the day with the takings at the level's target and waits for the win. */
    public static void winTheDay() {
        // levelTable has four ints per level, with the target at offset 1. Level 2 reads index 5.
        // Setting the clock to the day length ends the day on the next pass.
        GameScreen.salesTotal = GameScreen.levelTable[4 * (GameScreen.level - 1) + 1];
        GameScreen.dayTime = GameScreen.dayLength;
        waitFor("the level won", () -> GameScreen.gameState == 3 && GameScreen.messageId != -1, 15000);
    }

    /** In a game, presses fire (dismiss, skip) until the game reaches the state. */
    public static void fireUntil(int state) {
        // The condition presses fire itself, at most once per poll. The 30 s limit covers all of
        // those presses.
        waitFor("game state " + state, () -> {
            if (GameScreen.gameState != state) {
                press(FIRE);
            }
            return GameScreen.gameState == state;
        }, 30000);
    }

    /** The big-endian int at the offset of a record. */
    public static int readInt(byte[] record, int offset) {
        // The & 255 stops sign extension. Bytes 0, 0, 2, 188 give 700.
        return ((record[offset] & 255) << 24) | ((record[offset + 1] & 255) << 16) | ((record[offset + 2] & 255) << 8) | (record[offset + 3] & 255);
    }

    /** Record 1 of a record store, as the game reads it, or null. */
    public static byte[] record(String store) {
        try {
            // false means a missing store throws. Every exception, including a missing record 1,
            // returns null.
            javax.microedition.rms.RecordStore records = javax.microedition.rms.RecordStore.openRecordStore(store, false);
            try {
                return records.getRecord(1);
            } finally {
                records.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the condition holds, or fails the test naming what did not come. */
    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one that already holds never fails.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(50);
        }
    }
}
