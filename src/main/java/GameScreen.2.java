import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    public static short[][] mapTiles;

    public static byte[] rawPixels = new byte[18588];
    public static int[] buffer = new int[419];
    public static int frameCounter;
    public static int bufferHeight;
    public static boolean[] soundLoaded;

    public static boolean soundReady = false;

    public static Font boldFont = Font.getFont(64, 1, 8);
    public static Font fontMedium = Font.getFont(64, 1, 0);
    public static Font fontLarge = Font.getFont(64, 1, 16);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int textColor;
    public static int lastFontStyle = -1;
    public static int selectedIndex2 = -1;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 132;
    public static int screenHeight = 176;

    public static int animFrame2;
    public static int animTick2;
    public static int mode;
    public static int counter;
    public static boolean backspaceFlag;
    public static int combo;
    public static boolean flagD;
    public static int scoreDelta;
    public static int bonus2;
    public static int counterR;
    public static int counterS;
    public static int startTime;
    public static int[] buttonStates = new int[4]; // Stores times of previous frame ticks

    public static byte[] entryFlags;
    public static byte[] flagData;
    public static short[] layoutTable;
    public static int[] dataOffsets;
    public static boolean flagE;
    public static boolean flagF;

    public static boolean flagG;
    public static int counterU;
    public static DataInputStream resourceStream;
    public static String[] labels = new String[319];    // UTF strings
    public static int[] cursorStack = new int[20];    // Input command queue buffer
    public static boolean[] flagTable = new boolean[188];  // Held state per key

    public static boolean[] flagData2 = new boolean[20]; // Pressed (true) or released (false) per queued key
    public static int coins = 0;               // Number of queued key events
    public static boolean flagH;
    public static Graphics graphics;                     // Graphics of the current paint

    public static boolean flagI = false;

    public static boolean redraw;
    public static DataInputStream recordReader;
    public static boolean flagK;
    public static boolean flagL;
    public static boolean flagM;
    public static boolean busy;
    public static boolean flagO;
    public static boolean paused;
    public static GameMidlet midlet;
    public static Thread gameThread;                     // Game loop thread; null stops the loop
    public static GameScreen instance;

    public static boolean flagQ = false;

    public static int counterW;
    public static Object lock = new Object(); // Monitor for Object.wait() / notify()
    public static boolean bonusActive;
    public static boolean flagS;
    public static boolean flagT;
    public static boolean flagU;
    public static boolean flagV;
    public static boolean flagW;
    public static int comboCount;
    public static String pendingText;
    public static int[] itemIds = new int[5];
    public static int[] menuItems = new int[8];

    public static int coins2;
    public static int cursor;
    public static int animTick;
    public static int itemType;
    public static int cursorX;
    public static int cursorY;
    public static int elapsedTicks;
    public static int currentPhase;
    public static int colWidth;
    public static int gridCols;
    public static int gridRows;
    public static int hitCount;
    public static int hitCount2;
    public static int bestStreak;
    public static int maxScroll;
    public static int boxY;
    public static int textX;
    public static int msgLimit;
    public static int bossPhase;
    public static int moveSpeed;
    public static String nameA;
    public static boolean flagY;
    public static int[] startTicks;
    public static int damageDealt;
    public static int bossSpawnTime;
    public static int passedCount;
    public static int lastSoundTime;
    public static int startAmount;
    public static int optionCount;
    public static int pendingTime;
    public static int animPhaseB;
    public static int animPhaseD;
    public static int savedValue;

    /**
     * Updates all timing / frame counters.
     */
    private static void updateFrameTiming() {
        animFrame2++;
        bonus2 = animTick2;

        // ---- Delta‑Time (frame‑rate independent timing) ----
        scoreDelta = (int) System.currentTimeMillis() - startTime;
        int deltaTime    = scoreDelta - bonus2;   // ms since last frame

        // Instant framerate by analyzing stored time differences
        for (int k = 0; k < 3; k++) {

            // Shifts the last four frame times left so that slot 3 always holds the newest; slot 0
            // drops out.
            buttonStates[k] = buttonStates[k + 1];
        }
        buttonStates[3] = scoreDelta;
        // counterR counts filled slots up to the four in buttonStates, so the first frames average
        // over fewer samples and the read at 4 - counterR never goes below index 0.
        if (counterR < 4) counterR++;

        if (counterR > 1) {
            // Average milliseconds per frame over the stored window: newest minus the oldest valid
            // entry, divided by the gaps between them. With counterR at 4 and times 0, 30, 60, 90
            // this gives (90 - 0) / 3 = 30.
            counterS = (scoreDelta - buttonStates[4 - counterR]) / (counterR - 1);
        } else {
            counterS = 0;
        }

        counter = animTick2;
        animTick2 += counterS; // estimate next frame time

        // Move the estimate a quarter of the way towards the measured time
        animTick2 += (scoreDelta - animTick2) >> 2;

        // counter becomes the step the smoothed clock advanced this frame, used as the game time
        // step below.
        counter = animTick2 - counter;

        // Safety clamp to prevent huge time spikes (pauses, assignment, etc.)
        if (deltaTime < -1000 || deltaTime > 1000) {
            counter = 10; // fallback to fixed step
        }
        // The smoothing can pull the clock backwards; a negative step is cut to zero.
        if (counter < 0) counter = 0;

        // Accumulate only when actual game logic runs (not in menus)
        if (flagL && !flagD) {
            // Game time advances only while in the game and not while flagD is set.
            mode += counter;
        }

        // Flip the blink flag every 300 ms
        if (animTick2 - combo > 300) {
            backspaceFlag = !backspaceFlag;
            combo = animTick2;
        }
    }

    /**
     * Retrieves persistent options array.
     */
    private static void loadOptions() {
        entryFlags = readRecord("ropt");
        // Anything other than an 8 byte record, including a missing store, is replaced by
        // defaults, so entryFlags is never null after this.
        if (entryFlags == null || entryFlags.length != 8) {
            entryFlags = new byte[8]; int i;
            for (i = 0; i < 8; i++) { entryFlags[i] = 0; }
            entryFlags[0] = 1; // sound
            entryFlags[1] = 1; // vibration
        }
    }

    /**
     * Stores options lookup arrays using RMS.
     */
    private static void saveOptions() {
        writeRecord("ropt", entryFlags);
    }

    /**
     * Loads core digital structures locally.
     */
    private static void loadTables() {
        int i;
        try {
            // Layout of resource "i": 12 flag bytes, then 0x271 shorts, then 28 ints, read in that
            // order.
            openResource("i", 0);
            flagData = new byte[0xC];
            readFully(0, 0xC, flagData);
            layoutTable = new short[0x271];
            for (i = 0; i < 0x271; i++) {
                layoutTable[i] = resourceStream.readShort();
            }
            dataOffsets = new int[0x1C];
            for (i = 0; i < 28; i++) {
                dataOffsets[i] = resourceStream.readInt();
            }
            closeResource();
        } catch (IOException ioe) {}
    }

    /**
     * Draws the loading box, the name entry, the menu or the game.
     */
    private static void renderFrame() {
        String s;
        int j;

        if (flagM) {
            if (flagG) {
                s = labels[19];
                j = 0;
                // Shows one to three dots, cycling each time the box is painted.
                while (j < 1 + (counterU % 3)) {
                    s = (new StringBuffer()).append(s).append('.').toString();
                    j++;
                }
                counterU++;
                // The box width is measured against the label with three dots, the widest form, so
                // it keeps its size while the dots change. k adds a quarter as margin.
                int i2 = textWidth(0, (new StringBuffer()).append(labels[0x13]).append("...").toString());
                int k = i2 + (i2 >> 2);
                int l = boldFont.getHeight();
                int j2 = (0x58 - (l >> 1)) - l;
                graphics.setColor(0);
                // Black copy one pixel left and two down, drawn first, as a shadow behind the box.
                graphics.fillRect(66 - (k >> 1) - 1, j2 + 2, k, l << 1);
                graphics.setColor(0x71A1AB);
                graphics.fillRect(66 - (k >> 1), j2, k, l << 1);
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(66 - (k >> 1), j2, k, l << 1);
                graphics.setColor(0xFFFFFF);
                drawFlaggedText(0, s, 66 - (textWidth(0, (new StringBuffer()).append(labels[0x13]).append("...").toString()) >> 1), 0x58, 0x24);
                flagG = false;
            } else {
                drawLoadingScreen();
            }
            return;
        }
        if (flagY) {
            drawNameEntry();
            return;
        }
        if (!flagL) {
            drawMenu();
        } else {
            ammoCount();
        }
    }

    /**
     * Updates the timing while loading, once the game is initialised.
     */
    private static void tickAndSync(int id, int dur) {
        if (!flagE) return;

        updateFrameTiming();

        checkTimeout();
        paused = true;
    }

    /**
     * Requests a repaint of the loading box and waits for it.
     */
    private static void requestFrame() {
        flagG = true;
        waitForRedraw();
    }

    // =========================================================================
    // PAUSE / RESUME
    // =========================================================================

    public final synchronized void hideNotify() {
        if (flagT && !flagU) {
            // The key code from layoutTable[18] has 63 subtracted so that keyPressed, which adds
            // 63 back, queues that table value as the key.
            instance.keyPressed(layoutTable[18] - 63);
        }
        paused = true;
        stopSound();
        busy = true;
    }

    public final synchronized void showNotify() {
        initLevel();
        paused = true;
        flagO = true;
        if (flagT && !flagU) {
            instance.keyPressed(layoutTable[18] - 63);
        }
        busy = false;

        // Reset the scene on the next loop pass when resuming a game
        if (flagL) {
            flagQ = true;
        }
    }

    // =========================================================================
    // RMS FILE HANDLING
    // =========================================================================

    /**
     * Reads the first record of a record store, or null.
     */
    private static byte[] readRecord(String s1) {
        RecordStore recordstore = null;
        byte[] data = null;
        // Only record 1 is read. Opening with false does not create the store, so a missing store
        // gives null.
        try { recordstore = RecordStore.openRecordStore(s1, false); data = recordstore.getRecord(1); }
        catch (Exception ex) {}
        try { if (recordstore != null) recordstore.closeRecordStore(); }
        catch (Exception ex) {}
        return data;
    }

    private static boolean writeRecord(String s1, byte[] data) {
        RecordStore recordstore = null;
        boolean ok = true;
        try {
            recordstore = RecordStore.openRecordStore(s1, true);
            ByteArrayOutputStream baos;
            (baos = new ByteArrayOutputStream()).write(data, 0, data.length);
            byte[] bytes = baos.toByteArray();
            // Keeps a single record: adds record 1 to an empty store and overwrites it after that.
            if (recordstore.getNumRecords() == 0) recordstore.addRecord(bytes, 0, bytes.length);
            else recordstore.setRecord(1, bytes, 0, bytes.length);
        } catch (Exception ex) { ok = false; }
        try { if (recordstore != null) recordstore.closeRecordStore(); }
        catch (Exception ex) {}
        return ok;
    }

    // =========================================================================
    // RESOURCE LOADER
    // =========================================================================

    /**
     * Closes the current resource stream.
     */
    private static void closeResource() {
        if (resourceStream != null) {
            try { resourceStream.close(); } catch (Exception ex) {}
            resourceStream = null;
        }
    }

    /**
     * Opens a resource and skips to the given offset.
     */
    private static void openResource(String s, long offset) {
        try {
            tickAndSync(4, (int) offset);
            closeResource();
            DataInputStream fis = new DataInputStream(
                    instance.getClass().getResourceAsStream("/" + s));
            long remaining = offset;
            while (remaining > 0L) remaining -= fis.skip(remaining);
            resourceStream = fis;
        } catch (Exception ex) {}
    }

    /**
     * Reads len bytes from the resource stream into buf at j.
     */
    private static void readFully(int j, int len, byte[] buf) throws IOException {
        int read;
        while (len > 0) {
            // read returns -1 at end of stream, which would make len grow and the loop never end.
            // Callers must ask only for bytes the resource holds.
            read = resourceStream.read(buf, j, len);
            j += read; len -= read;
        }
    }

    private static void skipBytes(long len) throws IOException {
        while (len > 0L) len -= resourceStream.skip(len);
    }

    /**
     * Reads raw bytes
     */
    private static byte[] loadByteBlock(int resource, int offset, int size, byte[] buffer) {
        // The caller's buffer is reused when it is large enough. The returned array may be longer
        // than size.
        if (buffer == null || buffer.length < size) buffer = new byte[size];
        try { openResource(new StringBuffer("b").append(resource).toString(), offset);
            readFully(0, size, buffer); closeResource(); }
        catch (IOException ioe) {}
        return buffer;
    }

    /**
     * Loads shorts array
     */
    private static short[] loadShortBlock(int resource, int offset, int count, short[] outData) {
        // count is in bytes, so it holds count >> 1 shorts; an odd last byte is not read.
        if (outData == null || outData.length < (count >> 1)) outData = new short[count >> 1];
        try {
            openResource(new StringBuffer("b").append(resource).toString(), offset);
            int i;
            for (i = 0; i < (count >> 1); i++) outData[i] = resourceStream.readShort();
            closeResource();
            return outData;
        } catch (Exception ex) {}
        return outData;
    }

    /**
     * Vibrates when vibration is enabled in the options.
     */
    private static void vibrate(int duration) {
        if (entryFlags[1] != 0) GameMidlet.display.vibrate(duration);
    }

    /**
     * Loads all labels unless the needed one is already loaded.
     */
    private static void loadLabels(int whichBlock) {
        // All 0x13F labels are loaded together. layoutTable[35 + whichBlock] is the label index
        // used to see whether they are already in memory.
        if (labels[layoutTable[35 + whichBlock]] != null) return;
        try {
            openResource("l", dataOffsets[0]);
            int i = 0;
            while (i < 0x13F) { labels[i] = resourceStream.readUTF(); i++; }
            closeResource();
        } catch (Exception ex) {}
    }

    /**
     * Replaces the token "%replaceIdx" in string with replacement.
     */
    private static String replaceToken(String string, String replacement, int replaceIdx) {
        int offset; String s2;
        if ((offset = string.indexOf((new StringBuffer("%").append(replaceIdx)).toString())) == -1) return string;
        // Drops two characters for the token, so only single digit indices, %0 to %9, are replaced
        // whole. Only the first occurrence is replaced.
        s2 = string.substring(0, offset) + replacement + string.substring(offset + 2, string.length());
        return s2;
    }

    /**
     * Clears the key queue and all held keys.
     */
    private static void initLevel() {
        coins = 0;
        for (int i = 0; i < 0xBC; i++) flagTable[i] = false;
    }

    // =========================================================================
    // KEY INPUT — called from the OS on the MIDP event thread
    // =========================================================================

    /**
     * Queues a key press.
     */
    public final synchronized void keyPressed(int keyCode) {
        // Timestamp used to calculate idle duration and force a safety wake-up
        counterW = (int) System.currentTimeMillis();
        // Notify the monitor object to exit any pending wait() call and resume execution
        synchronized (lock) {
            // Wakes the game loop from its idle wait in run() as soon as a key is pressed.
            lock.notifyAll();
        }

        // Ignore key codes outside the handled range
        if ((keyCode + 63 >= 0xBC) | (keyCode < -63)) return;

        flagH = true;
        // The queue holds 20 entries; at 19 it is dropped entirely rather than overflowing, and
        // this also clears the held flags.
        if (coins >= 0x13) initLevel();   // full clearance of pending keys
        keyCode += 63;                    // normalize to internal positive domain
        // A key already held gives no new press event, so repeats of that key are ignored until it
        // is released.
        if (isKeyHeld(keyCode)) return;  // suppress key auto-repeat
        cursorStack[coins] = keyCode;       // enqueue normalized key code
        flagData2[coins] = true;            // flag key as "pressed"
        coins++;
    }

    public final void keyReleased(int keyCode) {
        // Ignore key codes outside the handled range
        if ((keyCode + 63 >= 0xBC) | (keyCode < -63)) return;

        flagH = true;
        // Same overflow guard as keyPressed. Release events are not filtered, so every release is
        // queued.
        if (coins >= 0x13) initLevel(); // full clearance of pending keys
        keyCode += 63;
        cursorStack[coins] = keyCode;      // enqueue normalized key code
        flagData2[coins] = false; // flag key as "released"
        coins++;
    }

    // =========================================================================
    // KEY DISPATCH — runs on the Game Loop thread, processes batched key queue
    // =========================================================================

    /**
     * Dispatches the queued key events and empties the queue.
     */
    private static void processKeys() {
        int i = 0;
        while (i < coins) {
            int key = cursorStack[i];
            if (flagData2[i]) {
                // Held state is set here on the game thread, not in keyPressed, so isKeyHeld sees
                // the press only after dispatch.
                flagTable[key] = true;
                if (flagY) { handleKey(key); }
                else if (!flagL) { handleInput(key); }
                else { handleKeyState(key); }
            } else {
                if (flagTable[key]) flagTable[key] = false;
            }
            i++;
        }
        coins = 0;
    }

    /**
     * Tells whether a key, or any key of a packed key list (count << 16 | table index), is held.
     */
    private static boolean isKeyHeld(int keyCode) {
        int i;
        // Codes below 0x10000 are single keys. Above that, the high half is the count and the low
        // half is the start index into layoutTable, so 0x20010 means entries 16 and 17.
        if (keyCode < 0x10000) return flagTable[keyCode];
        for (i = 0; i < (keyCode >> 16); i++)
            if (flagTable[layoutTable[(keyCode & 0xFFFF) + i]]) return true;
        return false;
    }

    /**
     * Tells whether keyCode equals matchCode or is in its packed key list.
     */
    private static boolean matchesKey(int keyCode, int matchCode) {
        int i;
        if (matchCode < 0x10000) return keyCode == matchCode;
        for (i = 0; i < (matchCode >> 16); i++)
            if (layoutTable[(matchCode & 0xFFFF) + i] == keyCode) return true;
        return false;
    }

    /**
     * Maps a normalized key code to a digit 0..9, or -1.
     */
    private static int keyToDigit(int keyCode) {
        int digit;
        // Normalized codes 111..120 map to digits 0..9; after the +63 shift these are raw codes
        // 48..57, the character codes of '0'..'9'.
        return ((digit = keyCode - 111) >= 0 && digit <= 9) ? digit : -1;
    }

    // =========================================================================
    // RENDERING & FRAME ORCHESTRATION
    // =========================================================================

    /**
     * Requests a repaint and waits until it is serviced.
     */
    private void requestRedraw() {
        redraw = false;
        flagI = true;
        repaint();
        // serviceRepaints blocks until paint has run, so redraw is true again when this returns,
        // unless paint was skipped.
        serviceRepaints();
    }

    public final synchronized void paint(Graphics g) {
        // The font style is reset every paint so that the first text drawn sets its font again.
        lastFontStyle = -1;
        // Paints only when requested through requestRedraw; system repaints are ignored, and the
        // previous frame stays on screen.
        if (!flagI) return;
        flagI = false;

        graphics = g;
        renderFrame();
        redraw = true;
    }

    /**
     * Repaints the loading box and waits until painting is done.
     */
    private static void waitForRedraw() {
        // While a paint is still pending, nothing is requested and no wait is made.
        if (!redraw) return;
        flagO = false;
        flagM = true;
        instance.requestRedraw();
        // Busy waits on the paint, which sets redraw, so the loading box shows while loading runs
        // on this thread.
        do {
            try { Thread.yield(); }
            catch (Exception ex) {}
        } while (!redraw);
        flagM = false;
        paused = true;
    }

    // =========================================================================
    // THREAD ENTRY POINT
    // =========================================================================

    /**
     * Loads options, sounds, labels and images once.
     */
    private static void initGame() {
        if (flagE) return;
        resetTimer();
        loadOptions();
        loadSoundGroup(0);
        initState();
        startNewGame();
        loadLabels(0);
        // flagE is set after labels load, so tickAndSync starts timing only from the image loading
        // onwards.
        flagE = true;
        loadImageGroup(0);
        flagF = true;
    }

    /**
     * Game loop. While hidden it sleeps; when idle outside the game it waits
     * for a key press for up to 10 seconds.
     */
    public final void run() {
        flagE = false;
        hitCount2 = -1;
        redraw = true;
        loadTables();
        initGame();     // load core tables, sound, images, etc.
        flagK = false; flagL = false; flagM = false;
        flagO = false; paused = true; flagY = false;
        flagG = false; busy = false;
        refreshScene(); // push initial state
        initLevel();    // reset input queues & flags

        while (true) {
            if (gameThread == null) return;
            bonusActive = false;

            // --- hidden: sleep until shown again ---
            while (true) {
                // busy is set by hideNotify and cleared by showNotify, so the loop polls every 100
                // ms while hidden.
                if (!busy) break;
                try { Thread.sleep(0x64); } catch (Exception ex) {}   // 100 ms
                if (gameThread == null) return;
            }

            // --- reset the scene after resume ---
            if (flagQ) {
                resetScene();
                flagQ = false;
            }

            updateFrameTiming();
            processKeys();

            if (gameThread == null) return;

            // --- name entry screen ---
            if (flagY) { paused = false; flagO = true; }
            else if (flagL) {
                // --- in-game state ---
                if (!slotFrames()) {
                    if (gameThread == null) return;
                    clearTutorialFlag();
                    resetCounters2();
                    flagK = false; flagL = false; paused = true; flagO = false;
                    refreshScene();
                    initLevel();
                }
            } else {
                // updateScene returning false, through flagS, starts the game. On the first start
                // the game is set up; later starts show nameA when it is set.
                if (!updateScene()) {
                    if (gameThread == null) return;
                    flagO = false; paused = true; flagL = true;
                    if (!flagK) {
                        clearPendingText();
                        resetCounters2();
                        flagK = true;
                        updateFade();
                    } else if (nameA != null) {
                        layoutWrappedText(msgLimit, nameA, bossPhase, moveSpeed, false);
                    }
                    initLevel();
                }
            }

            if (gameThread == null) return;

            if (flagO) {
                instance.requestRedraw();
                do {
                    flagH = false;
                    try { Thread.yield(); } catch (Exception ex) {}
                } while (!redraw || flagH);
                flagO = false;
            } else {
                if (gameThread == null) return;
                try { Thread.yield(); } catch (Exception ex) {}
            }

            // --- idle / sleep logic ---
            // Outside the game, when the idle flag is set and no key was pressed
            // for 10 s, wait up to 10 s or until a key press.
            boolean hasBonus = bonusActive;
            // Compares wrapped int milliseconds, as keyPressed stores counterW the same way.
            boolean timedOut = (counterW + 10000 < (int) System.currentTimeMillis());
            // Non-short-circuit & evaluates all three; only outside the game, with bonusActive
            // set, and after 10 s without a key.
            if (!flagL & hasBonus & timedOut) {
                synchronized (lock) {
                    try { lock.wait(10000L); }
                    catch (Exception ie) { counterW = (int) System.currentTimeMillis(); }
                }
            }
        }
    }

    /**
     * Stops the game loop and the sound and saves the options.
     */
    public static void shutdown() {
        // Clearing gameThread makes run() return at its next check.
        gameThread = null;
        stopSound();
        saveOptions();
    }

    private static void notifyDestroy() {
        midlet.exit();
    }

    /**
     * Leaves the game and rebuilds the menu.
     */
    private static void resetScene() {
        stopSound();
        flagL = false;
        paused = true;
        refreshScene();
    }

    // =========================================================================
    // STATE INITIALIZATION & MANAGEMENT
    // =========================================================================

    /**
     * Resets the menu state.
     */
    private static void initState() {
        flagT = true; elapsedTicks = -1; flagV = false;
        flagW = false; cursorX = -1; currentPhase = -1; gridRows = -1; flagU = false;
    }

    private static void setElapsed(int amount) {
        elapsedTicks = amount;
    }

    /**
     * Builds the menu for the current state.
     */
    private static void refreshScene() {
        if (flagT) {
            // The first screen disables sound and asks through the item 9 confirmation whether to
            // enable it.
            loadImageGroup(1); loadLabels(1); entryFlags[0] = 0; canUseItem(9); return;
        }
        // Number of menu lines fitting in the area under the header and above the footer;
        // updateScene scrolls cursorY to keep cursor within it.
        gridCols = (175 - fontHeight(1024) - 3 - 46) / fontHeight(0);
        flagS = false; clearSelection();
        if (flagK) {
            // currentPhase is consumed once; without it the menu opens at state 2.
            if (currentPhase != -1) { pushState(currentPhase); currentPhase = -1; }
            else pushState(2);
            stopSound(); return;
        }
        loadLabels(2);
        if (!flagW) { beginPlay(); flagW = true; }
        pushState(0);
        // elapsedTicks, set through setElapsed, opens a nested state once and is then cleared.
        if (elapsedTicks != -1) { pushState(elapsedTicks); elapsedTicks = -1; }
    }

    // =========================================================================
    // UPDATE — tick state machine animations & logic
    // =========================================================================

    private static void clearPendingText() {
        pendingText = null;
    }

    /**
     * Updates the menu; returns false when the game is to start.
     */
    private static boolean updateScene() {
        int lineHeight;
        if (flagT) {
            if (!flagU) {
                if (!flagV) { initIntro(); flagV = true; }
                updateIntro();
            }
            flagO = true;
            return true;
        }
        if (flagS) return false;
        while (cursorY > cursor) cursorY--;
        while (cursorY + gridCols <= cursor) cursorY++;
        if (itemType == 0) {
            lineHeight = fontHeight(0);
            // Highlight line y: 0x2E pixels of header plus one line height per visible row above
            // the cursor.
            gridRows = 0x2E + (cursor - cursorY) * lineHeight;
        } else {
            gridRows = -1;
        }
        if (flagU) gridRows = -1;
        flagO = true;
        return true;
    }

    /**
     * Returns false and opens a confirmation when the item needs one.
     */
    private static boolean canUseItem(int idx) {
        // Each action has four shorts starting at 0x211: type, data (1 asks for confirmation), a
        // skip flag for the cursor, and a label index.
        short restricted = layoutTable[0x211 + (idx * 4 + 1)];
        if (!flagU && restricted == 1) {
            flagU = true; comboCount = idx;
            pendingText = getLevelName(comboCount);
            if (pendingText == null)
                pendingText = replaceToken(labels[4], labels[layoutTable[0x211 + (idx * 4 + 3)]], 1);
            layoutWrappedText(0, pendingText, 0x7C, 175 - fontHeight(1024) - 3 - 46, false); hitCount = 0; return false;
        }
        return true;
    }

    private static void applyAction(int id, int mode) {
        short type, data; data = layoutTable[0x211 + (id * 4 + 1)]; type = layoutTable[0x211 + id * 4];
        if ((type == 1) && (mode == 1)) pushState(data);
        if ((type == 4) && (mode == 1)) {
            // Toggles the option byte between 0 and 1 and saves it right away.
            entryFlags[data] = (byte)(1 - entryFlags[data]);
            saveOptions();
            if (data == 0) stopSound();
            if (data == 1) { if (entryFlags[1] != 0) vibrate(0xD2); }
            onKeyStateChange(data);
        }
        if ((type == 2) && (mode == 1) && canUseItem(id)) handleAction(id);
        if ((type == 3) && (mode == 1) && canUseItem(id)) checkPopup(id);
    }

    /**
     * Runs a menu action.
     */
    private static void handleAction(int id) {
        if (id == 11) flagS = true;
        if (id == 5) notifyDestroy();
        if (id == 13) popState();
        // Confirming runs the stored action; flagU is cleared only afterwards, so canUseItem does
        // not ask again.
        if (id == 14) { applyAction(comboCount, 1); flagU = false; }
        if (id == 15) flagU = false;
        if (id == 7) resetAllScores();
        if (id == 9) entryFlags[0] = 1;
    }

    // =========================================================================
    // INPUT HANDLING
    // =========================================================================

    /**
     * Handles a key press in the menu.
     */
    private static void handleInput(int keyCode) {
        int prog;
        int next;

        if (flagU) {
            if (matchesKey(keyCode, 0x40012)) applyAction(14, 1);
            if (matchesKey(keyCode, 0x3B)) applyAction(15, 1);
            if (matchesKey(keyCode, 0x2000E)) { if (--hitCount < 0) hitCount = 0; }
            // hitCount is kept in 0..bestStreak - 1 while the confirmation is open.
            if (matchesKey(keyCode, 0x20010)) { if (++hitCount >= (bestStreak - 1)) hitCount = bestStreak - 1; }
            return;
        }
        if (flagT) {
            if (flagV) { if (matchesKey(keyCode, 0x50018)) { flagT = false; refreshScene(); initLevel(); } }
            return;
        }
        prog = 0;
        switch (itemType) {
            case 0:
                if (matchesKey(keyCode, 0x2000E)) prog = -1;
                if (matchesKey(keyCode, 0x20010)) prog = 1;
                // Moves past items whose skip flag is non-zero, wrapping at both ends. If every
                // item is skipped this never ends.
                while (prog != 0) {
                    backspaceFlag = true; combo = animTick2; cursor += prog;
                    if (cursor < 0) cursor = animTick - 1;
                    if (cursor >= animTick) cursor = 0;
                    if ((next = layoutTable[0x211 + (menuItems[cursor] * 4 + 2)]) == 0) break;
                }
                prog = menuItems[cursor];
                if (matchesKey(keyCode, 0x40012) || matchesKey(keyCode, 0x2001D) || matchesKey(keyCode, 0x2001F)) {
                    next = 1;
                    // mode 1 is the select key, 2 and 3 the two other key lists; applyAction acts
                    // only on mode 1.
                    if (!matchesKey(keyCode, 0x40012)) { if (matchesKey(keyCode, 0x2001D)) next = 2; else if (matchesKey(keyCode, 0x2001F)) next = 3; }
                    applyAction(prog, next);
                }
                break;
            case 1:
                if (matchesKey(keyCode, 0x20010)) colWidth++;
                if (matchesKey(keyCode, 0x2000E)) colWidth--;
                if (colWidth > maxScroll) colWidth = maxScroll;
                if (colWidth < 0) colWidth = 0;
                break;
            case 2:
                handleKey2(keyCode, itemIds[coins2]);
                if (matchesKey(keyCode, 0x2000E) || matchesKey(keyCode, 0x20010)) {
                    backspaceFlag = true; combo = animTick2;
                } return;
        }
        if (matchesKey(keyCode, 0x3B)) {
            // Back at the top level either leaves the game (11) or exits (5); deeper levels pop
            // one state.
            if (coins2 == 0) { if (flagK) applyAction(11, 1); else applyAction(5, 1); }
            else applyAction(0xD, 1);
        }
    }

    private static void clearSelection() {
        coins2 = -1;
    }
}
