import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] mapTiles;
    public static byte[] tileBytes = new byte[18588];
    public static int[] buffer = new int[419];

    public static int frameTimer;

    public static int[] tempBuffer;
    public static Player soundPlayer;
    public static Font titleFont = Font.getFont(64, 1, 0);

    public static Font smallFont = Font.getFont(0, 0, 8);

    public static int currentColor;

    public static int selectedIndex2 = -1;

    public static int cursorX = 0;

    public static int cursorY = 0;

    public static int screenWidth = 132;

    public static int screenHeight = 176;

    public static int animFrame2;

    public static int maxLevel;

    public static int scrollStep;
    public static int bonus2;
    public static int levelCount;
    public static int startLevel;
    public static int lastKey;
    public static int[] buttonStates = new int[4];

    public static byte[] flagData;
    public static boolean soundOn;
    public static int currentWorld;
    public static String[] labels = new String[319];
    public static boolean[] flagTable = new boolean[188];
    public static boolean[] unlocked = new boolean[20];
    public static int menuIndex = 0;
    public static Graphics graphics;
    public static boolean redraw;
    public static boolean stateFlag;
    public static boolean modeFlag;
    public static boolean soundMuted;
    public static boolean gameOver;
    public static boolean paintPending;
    public static int counter;
    public static boolean bonusActive;
    public static boolean sceneChanged;

    public static int comboCount;

    public static int[] powerLevels = new int[5];

    public static int[] itemCounts = new int[5];
    public static int[] effectTimers = new int[8];
    public static int coins2;

    public static int cursor;

    public static int animTick;

    public static int itemType;

    public static int lastIndex;

    public static String[] entryValues = new String[150];

    public static int boxY;
    public static int reserved;

    public static int textX;

    public static int textY;

    public static int levelIndex;

    public static int boxWidth;

    public static int boxHeight2;
    public static int lifeTimer;
    public static int msgLimit;
    public static int bossPhase;
    public static int moveSpeed;
    public static int jumpHeight;
    public static int hitCount3;
    public static int ammo;
    public static int charIndex;

    public static byte[] levelData;
    public static byte[] mapData;
    public static int introTimer;
    public static int currentMessageIndex;
    public static int animFrame;
    public static int animTimer;
    public static int nextSpawnTime;

    public static int lastEventTime;

    public static int shotTarget;

    public static int cameraSpeed;

    public static int levelMode;

    public static int buttonTop;

    public static int buttonBottom;

    public static int laneIndex;
    public static int colIndex;
    public static int speed;
    public static int acceleration;
    public static int bonusFlag;
    public static byte[] cellFlags;

    public static int popupDeadline;

    public static int pathHead;

    public static int pathCapacity;

    public static int elapsedTicks2;

    public static boolean waitRunning;
    public static int money;
    public static int previousSlot;
    public static int currentSlot;
    public static int carried;
    public static boolean animating;
    public static int lastInputTime;
    public static int columnIndex;
    public static int blinkFrame;
    public static int blinkIndex;
    public static int backdropOffset;
    public static int cloudOffset;
    public static int charCount;
    public static int lastIcon;

    public static boolean animating2;
    public static short[] curve;

    public static int noneId;
    public static int[] slotKinds;
    public static int[] slotValues;

    public static short[] statTable;

    public static boolean[] slotDirty;

    public static int[] slotData;

    public static int col;
    public static int gridY;

    public static int deadline;
    public static int emptyMarker;

    // Each pair occupies two consecutive entries in these arrays.
    public static int[] pairCards;
    public static int[] pairCardData;

    public static int[] pairCardExtra;
    public static int[] triggerIds;
    public static int[] triggerSources;

    public static int[] activeTarget;
    public static int[] triggerData;

    public static int[] triggerExtra;

    public static int[] bridgeIds;

    public static int[] bridgeSources;

    public static int[] bridgeStates;
    public static int[] bridgeData;
    public static int[] bridgeExtra;
    public static int[] orbIds;

    public static int[] orbSources;
    public static int[] orbStates;
    public static int[] orbData;
    public static int[] orbExtra;
    public static int[] doorValues;

    public static boolean bossAlive;

    public static int baseIcon;

    public static int pendingCount;

    public static boolean attackLocked;

    public static int animStart;

    public static int animIcon;
    public static int endTarget;

    public static int cursorSlot;

    public static int[] itemTypes;

    public static int[] itemStages;
    public static int[] itemCounters;

    public static int[] itemStartTimes;

    public static int[] itemEndTimes;

    public static int[] itemSources;

    public static int[] itemFlags;

    public static short[] glyphTable;

    public static int cancelTick;

    public static int dropState;

    public static int difficulty;

    public static boolean active;
    public static int costTotal;
    public static short[] enemyTable;
    public static int levelNumber;
    public static int now;
    public static int deltaTime;
    public static String infoText;

    private static void initLevel(int mode) {

        nextSpawnTime = -1;

        lastEventTime = now;

        // Levels from 2 upward map to twelve columns per lane, so level 14 gives lane 1 and column
        // 0. Level 1 gives lane 0 and column -1, because Java division truncates toward zero.
        laneIndex = (levelNumber - 2) / 12;
        colIndex = (levelNumber - 2) % 12;
        speed = 0;
        // Lane 2 gives (2 * 132 << 17) / 14 = 2471643, in fixed point with 17 fractional bits.
        cameraSpeed = (laneIndex * 132 << 17) / (14 + 0);
        if (mode == 1) {


            shotTarget = now;
            cameraSpeed = 3707465;
            acceleration = 1;
            buttonTop = 124;
            buttonBottom = 396;
            bonusFlag = 0;

        } else if (mode == 2) {


            // Past level 48 a mode 2 request is treated as mode 0, and that 0 is what gets stored
            // in levelMode below.
            if (levelNumber > 48) {
                mode = 0;
                shotTarget = -1;
                nextSpawnTime = now + 5000;
            } else {


                // The first shot comes 4200 ms after level start.
                shotTarget = now + 1800 + 400 + 2000;
                acceleration = 1;

            }

        } else {

            shotTarget = -1;

            nextSpawnTime = now + 5000;

        }

        if (laneIndex == 0) {

            buttonTop = 124;

        } else {
            buttonTop = 140;
        }

        if (laneIndex < 3) {
            buttonBottom = 388;
        } else {

            buttonBottom = 384;
        }

        levelMode = mode;
        // Level 1 and mode 1 leave cellFlags alone; otherwise the entry for levelNumber - 2 holds
        // 0 when costTotal is zero or less, 1 up to 100, and 2 above that.
        if (levelNumber > 1 && mode != 1) {

            if (costTotal <= 0) {

                cellFlags[levelNumber - 2] = 0;

                // bonusFlag is raised only when there is no cost, and only on this path.
                bonusFlag = 1;

            } else if (costTotal <= 100) {
                cellFlags[levelNumber - 2] = 1;
            } else {

                cellFlags[levelNumber - 2] = 2;

            }

        }

    }

    private static void markNow() {

        nextSpawnTime = now;

    }

    private static void handleKeys(int state) {
        if (hasKeyMask(state, 262152)) {
            markNow();
        }
        if (isKeyHeld(131072) && boxHeight2 > 0) {
            moveCursorVertical(4);
        }
        if (isKeyHeld(131074) && boxHeight2 < lastIndex) {
            moveCursorVertical(2);
        }
    }

    private static void drawGrid(int startX) {
        for (int y = 0; y < 176; y += 13) {
            for (int x = startX; x < 132; x += 13) {
                // Columns that lie fully to the left of the screen are skipped, so a negative
                // startX scrolls the grid.
                if (x + 13 >= 0) {
                    drawSprite(20, x, y, 20, 0);
                }
            }
        }
    }

    private static void clearPopupDeadline() {
        popupDeadline = 0;
    }

    private static void checkPopup() {
        // -1 means the popup waits for a key instead of timing out.
        if (popupDeadline == -1) {
            return;
        }
        if (now >= popupDeadline) {
            dismissPopup();
        }
    }

    private static void drawMenu2() {
        for (int y = 0; y < 176; y += 13) {
            for (int x = 0; x < 132; x += 13) {
                drawSprite(20, x, y, 20, 0);
            }
        }
        graphics.setColor(0);
        // Centres a picture 47 pixels tall together with a text box whose height is a whole number
        // of small-font lines plus 4, inside the area above the soft keys. The next blocks work
        // out this same value again, so all of them must change together.
        int rootY = (175 - fontHeight(1024)) / 2 - (47 + ((175 - fontHeight(1024) - 47 - 4 - 2 - 2) / fontHeight(0) * fontHeight(0) + 4)) / 2;
        graphics.fillRect(35, rootY - 2, 63, 51);
        int rootY1 = (175 - fontHeight(1024)) / 2 - (47 + ((175 - fontHeight(1024) - 47 - 4 - 2 - 2) / fontHeight(0) * fontHeight(0) + 4)) / 2;
        drawSprite(pathHead, 66, rootY1, 17, 0);
        int rootY2 = (175 - fontHeight(1024)) / 2 - (47 + ((175 - fontHeight(1024) - 47 - 4 - 2 - 2) / fontHeight(0) * fontHeight(0) + 4)) / 2;
        graphics.setColor(16777200);
        graphics.fillRect(4, rootY2 + 47 + 1, 124, (175 - fontHeight(1024) - 47 - 4 - 2 - 2) / fontHeight(0) * fontHeight(0) + 4);
        int rootY3 = (175 - fontHeight(1024)) / 2 - (47 + ((175 - fontHeight(1024) - 47 - 4 - 2 - 2) / fontHeight(0) * fontHeight(0) + 4)) / 2;
        graphics.setColor(0);
        graphics.drawRect(4, rootY3 + 47 + 1, 123, (175 - fontHeight(1024) - 47 - 4 - 2 - 2) / fontHeight(0) * fontHeight(0) + 4);
        graphics.setColor(0);
        drawWrappedLines(boxWidth, textX, textY, boxHeight2);
        drawSoftKeys(32, 35);
        // Arrows are drawn only when scrolling up or down is possible; each side is lit
        // separately.
        if (boxHeight2 > 0 || boxHeight2 < lastIndex) {
            boolean leftOn = false;
            if (boxHeight2 > 0) {
                leftOn = true;
            }
            boolean rightOn = false;
            if (boxHeight2 < lastIndex) {
                rightOn = true;
            }
            drawScrollArrows(leftOn, rightOn);
        }
    }

    private static void showIntroPopup() {
        String label;
        loadImageGroup(7);
        if (levelNumber <= 1) {

            // The first-level popup stays up until it is dismissed; later levels close it after 3
            // seconds.
            popupDeadline = -1;

            label = labels[37];
            pathHead = 396;

        } else {
            popupDeadline = now + 3000;


            label = labels[312];
            pathHead = 397;

        }

        int rootY = (175 - fontHeight(1024)) / 2 - (47 + ((175 - fontHeight(1024) - 47 - 4 - 2 - 2) / fontHeight(0) * fontHeight(0) + 4)) / 2;
        drawTextWithBox(0, label, 4, rootY + 47 + 1, 124, (175 - fontHeight(1024) - 47 - 4 - 2 - 2) / fontHeight(0) * fontHeight(0) + 4, 2, 2, 15, true);

    }

    private static void dismissPopup() {
        // Popup 397 moves on to 398 with no timeout; any other popup is marked for dismissal right
        // now, through a deadline that has already passed.
        if (pathHead == 397) {
            pathHead = 398;
            popupDeadline = -1;
        } else {
            popupDeadline = now;

        }
    }

    private static void handleMenuKeys(int state) {
        if (hasKeyMask(state, 262152)) {
            dismissPopup();
        }
        if (isKeyHeld(131072) && boxHeight2 > 0) {
            moveCursorVertical(4);
        }
        if (isKeyHeld(131074) && boxHeight2 < lastIndex) {
            moveCursorVertical(2);
        }
    }

    private static void startWait(int ticks) {
        pathCapacity = ticks;

        elapsedTicks2 = 0;

        waitRunning = false;
    }

    /**
     * Time counts only while waitRunning is set; startWait clears it, so the caller has to start
     * it.
     */
    private static void tickWait() {
        if (waitRunning) {

            elapsedTicks2 += deltaTime;

        }
    }

    /**
     * Brings value into 0..period-1, so -1 with period 5 gives 4. The period must be positive, or
     * the loops never end, and each pass costs one step per period of distance.
     */
    private static int wrapIndex(int value, int period) {

        while (value < 0) {
            value += period;
        }

        while (value >= period) {
            value -= period;
        }

        return value;

    }

    private static void loadRoute() {
        curve = loadShortTable(0, 4014, 140, (short[]) null);
    }

    private static void selectSlot(int slot) {
        currentSlot = slot;
        carried = emptyMarker;
        blinkFrame = 176;
        lastInputTime = 0;
        columnIndex = now + 5000;

        animating2 = false;
        // enterSlot sets animating2, lastIcon and previousSlot; the steps that follow read
        // lastIcon, so they must come after this call.
        enterSlot(slot);
        charCount = lastIcon;
        // Each route entry is two shorts, so icon n reads curve[2n] and curve[2n+1]; the value is
        // shifted left 18 bits and divided by 14, so a raw 7 gives (7 << 18) / 14 = 131072.
        backdropOffset = (curve[lastIcon << 1] << 18) / (14 + 0);
        cloudOffset = (curve[(lastIcon << 1) + 1] << 18) / (14 + 0);

        // Cleared after enterSlot because enterSlot does not touch animating, while blinkIndex is
        // written there and set again here.
        animating = false;
        blinkIndex = 0;
    }

    private static int activeSlot() {
        if (!animating2) {
            return currentSlot;
        }
        return noneId;

    }

    private static boolean selectionChanged() {
        boolean changed = false;
        if (carried != emptyMarker) {
            changed = true;
        }

        return changed;
    }

    private static boolean canSelectNext() {
        boolean can = false;
        // A new selection is allowed only after 5 seconds without input, with nothing carried, no
        // animation, and a selectable active slot.
        if (now - lastInputTime > 5000 && carried == emptyMarker && !animating && activeSlot() != noneId) {
            can = true;
        }

        return can;
    }

    private static void loadSlots() {
        noneId = -1;
        slotKinds = new int[18];
        slotValues = new int[18];
        slotDirty = new boolean[18];
        slotData = new int[18];
        for (int i = 0; i < 18; i++) {
            resetSlot(i);
        }
        statTable = loadShortTable(0, 3094, 280, (short[]) null);
    }

    /**
     * Returns the first free slot, one whose kind is -1, or -1 when all 18 slots are in use.
     * Duplicates are not checked; use findSlot for that.
     */
    private static int addSlot(int kind, int value) {
        for (int i = 0; i < 18; i++) {
            if (slotKinds[i] == -1) {
                resetSlot(i);
                slotKinds[i] = kind;
                slotValues[i] = value;

                return i;
            }
        }

        return -1;
    }

    private static void resetSlot(int index) {
        slotKinds[index] = -1;
        slotValues[index] = -1;
        slotDirty[index] = false;
        slotData[index] = -1;
    }

    private static int findSlot(int kind, int value) {
        for (int i = 0; i < 18; i++) {
            if (slotKinds[i] == kind && slotValues[i] == value) {
                return i;
            }
        }
        return noneId;

    }

    // Records hold seven shorts: key, level, then five values.
    private static int lookupEnemyValue(int key, int level, int field) {
        for (int i = 0; i < statTable.length; i += 7) {
            if (statTable[i] == key && statTable[i + 1] == level) {
                switch (field) {


                    case 0:
                        return statTable[i + 2] * 1000;

                    case 1:
                        return statTable[i + 3];
                    case 2:
                        return statTable[i + 4];
                    case 3:
                        return statTable[i + 5];
                    case 4:
                        return statTable[i + 6];

                }

                return -1;
            }
        }

        return -1;
    }

    private static void resetGrid() {

        col = 2;

        gridY = 2;

        deadline = 0;

    }

    /**
     * The grid cursor wraps on a 5 by 5 board and records the time of the move.
     */
    private static void moveGrid(int dx, int dy) {
        col += dx;
        col = wrapIndex(col, 5);

        gridY += dy;
        gridY = wrapIndex(gridY, 5);
        deadline = now;
    }

    private static int findGridIndex() {
        for (int i = 0; i < 18; i++) {
            if (col == getStateCategory(i) && gridY == getStateWeight(i)) {
                return i;
            }
        }

        return noneId;
    }

    private static void initPairs() {
        emptyMarker = -1;
        pairCards = new int[100];
        pairCardData = new int[100];
        pairCardExtra = new int[100];
        for (int i = 0; i < 50; i++) {
            resetPair(i);
        }
    }

    private static int addPair(int value) {
        for (int i = 0; i < 50; i++) {
            // A pair is free when its first card entry is -1; entry 2i holds the first card and
            // entry 2i+1 the second.
            if (pairCards[i << 1] == -1) {
                resetPair(i);

                pairCards[i << 1] = value;

                return i;
            }
        }

        return -1;
    }

    private static void resetPair(int index) {
        for (int offset = 0; offset < 2; offset++) {
            pairCards[index << 1 | offset] = -1;

            pairCardData[index << 1 | offset] = -1;

            pairCardExtra[index << 1 | offset] = -1;

        }

    }

    private static boolean pairsEqual(int first, int second) {
        for (int k = 0; k < 2; k++) {
            if (pairCards[first << 1 | k] != pairCards[second << 1 | k] || pairCardData[first << 1 | k] != pairCardData[second << 1 | k] || pairCardExtra[first << 1 | k] != pairCardExtra[second << 1 | k]) {
                return false;
            }
        }
        return true;

    }

    private static int countPairCards(int pair) {
        int count = 0;
        for (int k = 0; k < 2; k++) {

            if (pairCards[pair << 1 | k] != -1) {
                count++;
            }

        }

        return count;
    }

    /**
     * Puts pair to's first card into pair from's second position and then clears pair to; from's
     * first card stays as it was.
     */
    private static void movePairCard(int from, int to) {

        pairCards[from << 1 | 1] = pairCards[to << 1 | 0];
        pairCardData[from << 1 | 1] = pairCardData[to << 1 | 0];
        pairCardExtra[from << 1 | 1] = pairCardExtra[to << 1 | 0];

        resetPair(to);

    }

    private static void initTriggers() {
        triggerIds = new int[3];
        triggerSources = new int[3];
        activeTarget = new int[3];
        triggerData = new int[3];
        triggerExtra = new int[3];
        for (int i = 0; i < 3; i++) {
            resetTrigger(i);
        }
    }

    /**
     * Overwrites whatever sits at the index; the caller picks the slot, and the index must be
     * 0..2.
     */
    private static int addTrigger(int index, int value) {


        resetTrigger(index);

        triggerIds[index] = value;

        return index;
    }

    private static void resetTrigger(int index) {

        triggerIds[index] = -1;

        triggerSources[index] = emptyMarker;

        activeTarget[index] = emptyMarker;

    }

    private static void initBridges() {
        bridgeIds = new int[3];
        bridgeSources = new int[3];
        bridgeStates = new int[3];
        bridgeData = new int[3];
        bridgeExtra = new int[3];
        for (int i = 0; i < 3; i++) {
            resetBridge(i);
        }
    }

    private static int addBridge(int index, int value) {

        resetBridge(index);

        bridgeIds[index] = value;

        return index;
    }

    private static void resetBridge(int index) {

        bridgeIds[index] = -1;

        bridgeSources[index] = emptyMarker;

        bridgeStates[index] = -1;

    }

    private static void initOrbs() {
        orbIds = new int[2];
        orbSources = new int[2];
        // orbStates holds four entries but only two orbs are used; resetOrb clears entries 0 and 1
        // only.
        orbStates = new int[4];
        orbData = new int[2];
        orbExtra = new int[2];
        for (int i = 0; i < 2; i++) {
            resetOrb(i);
        }
    }

    private static int addOrb(int index, int value) {


        resetOrb(index);

        orbIds[index] = value;

        return index;

    }

    private static void resetOrb(int index) {

        orbIds[index] = -1;

        orbSources[index] = emptyMarker;

        orbStates[index] = -1;

    }

    /**
     * A door at -1 reports 1; a door set to v reports 2 + v.
     */
    private static int doorState(int index) {
        if (doorValues[index] == -1) {
            return 1;
        }
        return 2 + doorValues[index];
    }

    private static void initDoors() {
        doorValues = new int[2];
        for (int i = 0; i < 2; i++) {
            resetDoor(i);
        }
    }

    private static int setDoor(int index, int value) {


        doorValues[index] = value;
        return index;

    }

    private static void resetDoor(int index) {

        doorValues[index] = -1;

    }

    private static void clearJumpLock() {
        bossAlive = false;
    }

    private static int resetJumpLockValue() {
        bossAlive = false;
        return 0;

    }

    private static void resetPendingMove() {

        baseIcon = -1;

        pendingCount = 0;
    }

    private static int setPendingMove(int icon) {

        baseIcon = icon;

        pendingCount = 0;

        attackLocked = false;
        return 0;
    }

    private static void clearPendingMove() {

        baseIcon = -1;

    }

    private static void resetSwap() {
        animStart = 0;
        animIcon = emptyMarker;
    }

    private static int resetSwapValue() {
        animStart = 0;
        animIcon = emptyMarker;
        return 0;

    }

    private static void markLastHit() {
        endTarget = emptyMarker;
    }

    private static boolean hitRecently() {
        boolean hit = false;
        if (endTarget != emptyMarker) {
            hit = true;
        }

        return hit;
    }

    private static int markLastHitValue() {
        endTarget = emptyMarker;
        return 0;


    }

    private static void clearHintItem() {
        cursorSlot = 0;
    }

    private static int setHintItem(int value) {
        cursorSlot = value;
        return 0;

    }

    private static void resetHintItem() {
        cursorSlot = 0;
    }

    private static int countActiveItems() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (itemStages[i] != 0) {
                count++;
            }
        }

        return count;
    }

    private static int computeAlpha(int index, int value) {
        // Items are drawn fully opaque while active and difficulty is 21 or less, so the timing
        // arrays are never read in that case.
        if (active && difficulty <= 21) {
            return 255;
        }
        int alpha;
        // The fade is the elapsed share of the item's span scaled to 256: with start 0, end 4000
        // and value 1000, alpha = 255 - (1000 << 8) / 4000 = 191. The span must not be zero, or
        // the division throws.
        if ((alpha = 255 - ((value - itemStartTimes[index] << 8) / (itemEndTimes[index] - itemStartTimes[index]))) < 0) {
            alpha = 0;
        }
        if (alpha > 255) {
            alpha = 255;
        }

        return alpha;
    }

    private static void initItems() {
        itemTypes = new int[4];
        itemStages = new int[4];
        itemCounters = new int[4];
        itemEndTimes = new int[4];
        itemSources = new int[4];
        itemFlags = new int[4];
        itemStartTimes = new int[4];
        glyphTable = loadShortTable(0, 3374, 640, (short[]) null);
        for (int i = 0; i < 4; i++) {
            resetItem(i);
        }
    }

    private static int addItem(int type) {
        for (int i = 0; i < 4; i++) {
            if (itemStages[i] == 0) {
                resetItem(i);
                itemTypes[i] = type;
                itemStartTimes[i] = now;
                // The end time is now plus glyph field 0 times glyph field 2 in seconds, read from
                // the item's eight-short glyph record; for example 3 * (1000 * 2) gives now +
                // 6000.
                itemEndTimes[i] = now + glyphTable[itemTypes[i] << 3] * (1000 * glyphTable[(itemTypes[i] << 3) + 2]);

                return i;
            }
        }

        return -1;
    }

    private static void resetItem(int index) {

        itemTypes[index] = -1;

        itemStages[index] = 0;

        itemCounters[index] = 0;

        itemEndTimes[index] = 0;

        itemSources[index] = emptyMarker;

        itemFlags[index] = 0;

    }

    /**
     * Copies every field from to into from, then clears to, which works as a move toward the front
     * of the array.
     */
    private static void moveItem(int from, int to) {


        itemTypes[from] = itemTypes[to];

        itemStages[from] = itemStages[to];

        itemCounters[from] = itemCounters[to];

        itemEndTimes[from] = itemEndTimes[to];

        itemSources[from] = itemSources[to];

        itemFlags[from] = itemFlags[to];
        itemStartTimes[from] = itemStartTimes[to];


        resetItem(to);

    }

    private static void chargeItem(int index, int amount) {
        // Items at stage 4 or higher are never recharged.
        if (itemStages[index] >= 4) {
            return;
        }

        // Shifts both ends of the window by amount times field 2 in seconds, keeping its length,
        // then clamps the start to now and the end to at most five periods ahead.
        int delta = 1000 * glyphTable[(itemTypes[index] << 3) + 2] * amount;

        itemStartTimes[index] += delta;
        if (itemStartTimes[index] > now) {
            itemStartTimes[index] = now;
        }

        itemEndTimes[index] += delta;
        int limit = 5 * (1000 * glyphTable[(itemTypes[index] << 3) + 2]);
        if (itemEndTimes[index] - now > limit) {
            itemEndTimes[index] = now + limit;


        }

    }

    private static void initGame() {

        money = 0;

        loadSlots();
        initPairs();
        initTriggers();
        initBridges();
        initOrbs();
        clearJumpLock();
        // The emptyMarker sentinel is still 0 here, so this and the next two steps store 0 into
        // animIcon and endTarget; initPairs sets emptyMarker to -1 first and initAllSlots resets
        // these fields again once the sentinel is valid.
        resetSwap();
        resetPendingMove();
        initItems();
        resetGrid();
        markLastHit();
        loadRoute();

        clearHintItem();
        initDoors();

        // Runs last because it relies on noneId, emptyMarker, curve and the slot, pair, trigger,
        // bridge and item arrays set up by the steps above.
        initAllSlots();

    }

    private static void initAllSlots() {
        for (int i = 0; i < 18; i++) {
            resetSlot(i);
        }

        for (int i = 0; i < 50; i++) {
            resetPair(i);
        }

        for (int i = 0; i < 3; i++) {
            resetTrigger(i);
        }

        for (int i = 0; i < 3; i++) {
            resetBridge(i);
        }

        for (int i = 0; i < 4; i++) {
            resetItem(i);
        }

        for (int i = 0; i < 2; i++) {
            resetDoor(i);
            resetDoor(i);
        }

        resetHintItem();
        clearPendingMove();
        int newSlot;

        // The call resets the swap state and passes its 0 as the slot value, giving a kind 5 slot
        // with value 0; that slot then becomes the selected one.
        selectSlot(newSlot = addSlot(5, resetSwapValue()));

        setHintItem(0);
        assignSlot(1, 0);
        assignSlot(2, 0);

        money = 0;


    }

    private static void enterSlot(int slot) {
        previousSlot = activeSlot();
        currentSlot = slot;
        lastInputTime = now;

        blinkIndex = 0;
        animating2 = true;

        int kind = slotKinds[slot];

        int value = slotValues[slot];

        // Kinds not listed here, and kind 8, leave lastIcon as it was; kind 8 also turns the
        // animation off again.
        switch (kind) {


            case 1:
                if (value == 0) {
                    lastIcon = 2;
                } else if (value == 1) {
                    lastIcon = 1;
                } else {
                    lastIcon = 3;
                }
                break;

            case 2:
                if (value == 0) {
                    lastIcon = 9;
                } else if (value == 1) {

                    lastIcon = 10;

                } else {
                    lastIcon = 8;
                }
                break;
            case 3:
                int offset = 0;

                if (value == 0) {
                    offset = 1;
                }
                lastIcon = 7 - offset;

                break;
            case 0:
                lastIcon = 11 + value;
                break;
            case 4:


                lastIcon = 4;

                break;

            case 5:

                lastIcon = 5;

                break;

            case 6:
                lastIcon = 0;
                break;

            case 8:

                animating2 = false;

                break;
        }
    }

    private static int hintDelay() {
        if (cursorSlot <= 0) {
            return 1000;
        }
        // Field 0 is in ms, so dividing by 10 gives a tenth of that period; a cursorSlot of zero
        // or less uses 1000 instead.
        return lookupEnemyValue(8, cursorSlot, 0) / 10;
    }

    private static void clearDrop() {
        cancelTick = 0;
        dropState = -1;
    }

    private static void updateDrop() {
        // A negative cancelTick turns this off, and the drop is cleared only once now reaches the
        // tick.
        if (cancelTick < 0 || now < cancelTick) {
            return;
        }

        dropState = -1;
    }

}
