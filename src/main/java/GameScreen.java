import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] palettes;
    public static boolean palettesLoaded = false;
    public static byte[] pixelBuffer = new byte[18588];
    public static int[] rgbBuffer;
    public static Image[] images = new Image[419];
    public static int[] imageTransforms = new int[419];
    public static int decodeWidth;
    public static int decodeHeight;
    public static int[] transformBuffer;
    public static boolean[] soundGroupLoaded;
    public static int currentSound;
    public static byte[][] soundData;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player eventPlayer, String event, Object eventData) {
        }
    };
    public static Player player;
    public static boolean soundReady = false;
    public static Font fontSmallBold = Font.getFont(64, 1, 8);
    public static Font fontMediumBold = Font.getFont(64, 1, 0);
    public static Font fontLargeBold = Font.getFont(64, 1, 16);
    // ── Font ─────────────────────────────────────────────────────────────────
    public static Font fontSystemSmall = Font.getFont(0, 0, 8);
    public static int outlineColor;
    public static int cachedFontId = -1;
    public static int cachedFontTick = -1;
    public static Graphics cachedFontGraphics = null;
    public static int clipX = 0;
    public static int clipY = 0;
    // Screen dimensions
    public static int clipWidth = 132;
    public static int clipHeight = 176;
    public static int frameCounter;
    public static int elapsedMillis;
    public static int playTime;
    public static int frameDelta;
    public static boolean blinkOn;
    public static int lastBlinkTime;
    public static boolean playTimePaused;
    public static int rawElapsedMillis;
    public static int prevElapsedMillis;
    public static int frameSampleCount;
    public static int avgFrameMillis;
    public static int startMillis;
    // Stores times of previous frame ticks
    public static int[] frameTimes = new int[4];
    // Persistent settings record
    public static byte[] settings;
    public static byte[] soundTypes;
    // menu tables: screen entries from 464, screen index from 519, items (4 shorts each) from 529
    public static short[] resourceIndex;
    public static int[] resourceInfo;
    public static boolean coreDataLoaded;
    public static boolean imagesLoaded;
    public static boolean loadingBoxPending;
    public static int loadingDotCounter;
    public static DataInputStream resourceStream;
    // UTF strings
    // ── String labels table ──────────────────────────────────────────────────
    public static String[] labels = new String[319];
    // Input command queue buffer
    public static int[] keyQueue = new int[20];
    // Held state per key
    public static boolean[] keyHeld = new boolean[188];
    // Pressed (true) or released (false) per queued key
    public static boolean[] keyQueuePressed = new boolean[20];
    // Number of queued key events
    public static int keyQueueCount = 0;
    public static boolean keyEventPending;
    // Graphics of the current paint
    public static Graphics graphics;
    public static boolean paintRequested = false;
    public static boolean paintDone;
    public static ByteArrayOutputStream recordBytesOut;
    public static DataOutputStream recordOut;
    public static ByteArrayInputStream recordBytesIn;
    public static DataInputStream recordIn;
    public static boolean gameStarted;
    public static boolean inGame;
    public static boolean loadingScreenActive;
    public static boolean suspended;
    public static boolean needsRepaint;
    public static boolean fullRepaint;
    public static GameMidlet midlet;
    // Game loop thread; null stops the loop
    public static Thread gameThread;
    public static GameScreen instance;
    public static boolean resumeResetPending = false;
    public static int lastKeyPressTime;
    // Monitor for Object.wait() / notify()
    public static Object lock = new Object();
    public static boolean menuDrawn;
    public static boolean menuClosed;
    public static boolean introScreenActive;
    public static boolean confirmActive;
    public static boolean introStarted;
    public static boolean menuStarted;
    public static int confirmAction;
    public static String confirmText;
    public static int[] menuStack = new int[5];
    public static int[] cursorStack = new int[5];
    public static int[] visibleItems = new int[8];
    public static int menuDepth;
    public static int cursor;
    public static int itemCount;
    public static int menuType;
    public static int menuTitleLabel;
    public static int scrollTop;
    public static int pendingMenuState;
    public static int pendingGameMenuState;
    public static int textScroll;
    public static int visibleRows;
    public static int highlightY;
    public static int pageIndex;
    public static int scoreTable;
    // 10 entries each: score, rank, level, time, custom order value
    public static int[] scoreData;
    // 10 entries each: name, custom text
    public static String[] scoreNames;
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    public static int maxScroll;
    public static int[] lineAnchors = new int[150];
    public static String[] lineTexts = new String[150];
    public static String[] lineValues = new String[150];
    public static boolean layoutReady;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textX;
    public static int textY;
    public static int maxLineWidth;
    public static int boxFont;
    public static int boxScroll;
    public static int lineWidth;
    public static int savedFont;
    public static int savedWidth;
    public static int savedHeight;
    public static String savedText;
    public static String inputText;
    public static boolean textInputActive;
    public static int inputMaxLength;
    public static int lastKeySlot;
    public static int lastKeyTime;
    public static int charCycle;
    public static byte[] keyCharOffsets;
    public static byte[] keyChars;
    public static boolean inputDone;
    public static boolean inputEdited;
    public static Random random;
    public static int[] floatingScores;
    public static int floatingScoreNext;
    public static String floatingScoreLabel;
    public static int floatingScoreLabelIndex;
    public static int[] particles;
    public static int particleNext;
    public static int particleLifetime;
    public static int transitionEndTime;
    public static int resultStartTime;
    public static int scrollStartTime;
    public static int scrollPosition;
    public static int scrollDirection;
    public static int leftMarkerX;
    public static int rightMarkerX;
    public static int currentMapPage;
    public static int resultCell;
    public static int scrollSpeed;
    public static int scrollAcceleration;
    public static int sparkPending;
    public static byte[] stageResults;
    public static int popupDeadline;
    public static int popupImage;
    public static int dayLength;
    public static int dayTime;
    public static boolean dayClockRunning;
    public static int money;
    public static int previousSlot;
    public static int currentSlot;
    public static int carriedItem;
    public static boolean holdingCoin;
    public static int lastMoveTime;
    public static int nextFrameTime;
    public static int playerSprite;
    public static int idleAnimIndex;
    public static int playerX;
    public static int playerY;
    public static int pathIndex;
    public static int targetPathIndex;
    public static boolean walking;
    public static int restFrame;
    public static short[] routeCurve;
    public static int noSlot;
    // Slot types
    public static int[] slotKinds;
    // Slot indexes
    public static int[] slotIndices;
    public static short[] statTable;
    // Slot blink animation
    public static boolean[] slotUpgraded;
    // Slot values
    public static int[] slotPreviousLevels;
    public static int gridCol;
    public static int gridRow;
    public static int lastCursorTime;
    public static int noItem;
    // Each pair occupies two consecutive entries in these arrays.
    public static int[] itemLayerBases;
    public static int[] itemLayerColors;
    public static int[] itemLayerToppings;
    public static int[] ovenLevel;
    public static int[] ovenFinishedPair;
    public static int[] ovenBakingPair;
    public static int[] ovenStartTime;
    public static int[] ovenEndTime;
    public static int[] icingLevel;
    public static int[] icingPair;
    public static int[] icingColor;
    public static int[] icingStartTime;
    public static int[] icingEndTime;
    public static int[] toppingLevel;
    public static int[] toppingPair;
    public static int[] toppingKind;
    public static int[] toppingStartTime;
    public static int[] toppingEndTime;
    public static int[] toppingUpgradeLevel;
    public static boolean cooldownActive;
    public static int cooldownEnd;
    public static int dispenserLevel;
    public static int dispenserStock;
    public static int dispenserRefillStart;
    public static int dispenserRefillEnd;
    public static boolean dispenserRefilling;
    public static int trashTime;
    public static int trashedPair;
    public static int displayCasePair;
    public static int displayCaseHoldEnd;
    public static int walkSpeedLevel;
    public static int[] customerType;
    public static int[] customerState;
    public static int[] orderReadyTime;
    public static int[] patienceStart;
    public static int[] patienceEnd;
    public static int[] customerOrder;
    public static int[] customerPayment;
    public static short[] customerTypeData;
    public static int messageEndTime;
    public static int messageId;
    // Path entries: slot index and its action code, at most 20
    public static int[] pathNodes;
    public static int[] pathActions;
    public static int pathLength;
    public static int cursorBounce;
    public static int sparkleFrame1;
    public static int sparkleFrame2;
    public static boolean upperMarkerDrawn;
    public static boolean lowerMarkerDrawn;
    public static int backgroundStyle;
    public static int sideImage;
    public static int sideAccentImage;
    public static int centerPanelImage;
    public static int frontImage;
    public static int floorTileImage;
    public static int cursorImage;
    public static int ovenFrameImage;
    public static int frameCount;
    public static int dialogType;
    public static int dialogSelection;
    public static int dialogSlot;
    public static int dialogConfirmTime;
    public static int dialogRows;
    public static int dialogTop;
    public static int dialogRowHeight;
    public static int dialogEndTime;
    public static int tutorialStep;
    public static boolean tutorialActive;
    public static boolean tutorialFinished;
    public static boolean tutorialWaitForSetup;
    public static int tutorialAutoAdvanceTime;
    public static int tutorialPointerBlinkTime;
    public static int tutorialPointerSlot;
    public static boolean tutorialMessageShown;
    public static int tutorialStepStartTime;
    public static int nextCustomerTime;
    public static int lostMoney;
    public static int salesTotal;
    public static int wasteCost;
    public static int tipsTotal;
    public static int targetReachedTime;
    public static int customersRemaining;
    public static int spawnScriptIndex;
    public static int levelLoadTime;
    public static boolean levelTimeUp;
    public static int nextParticleTime;
    public static int levelStartMoney;
    public static int shopSelection;
    public static int shopItemCount;
    public static boolean shopClosed;
    // Shop entries as triples of type, value and index
    public static int[] shopEntries;
    public static int purchaseTime;
    public static int purchaseEndTime;
    public static int shopDisplayedMoney;
    public static int shopSlideStartTime;
    public static int shopPreviousSelection;
    public static int progressBarWidth;
    public static int lifeLostTime;
    // Four values per level: time limit in seconds, target score, ...
    public static short[] levelTable;
    public static boolean gameStopped;
    public static int totalScore;
    public static int level;
    public static int lives;
    public static int gameState;
    public static int gameTime;
    public static int gameTimeStep;
    public static int lastLoadStepTime;
    public static int loadStep;
    public static int loadAnimStart;
    public static int scoreListScroll;
    public static boolean menuMusicStarted;
    public static int nameBoxWidth;
    public static String highScoreName;
    public static boolean newHighScore;
    public static int splashLogoEndTime;
    public static int splashTitleEndTime;
    public static int splashEndTime;
    public static boolean resourcesReady;
    public static int splashColorA;
    public static int splashColorB;
    public static int splashFadeStepTime;
    public static int splashTargetColorA;
    public static int splashTargetColorB;
    private static void loadPalettes() {
        // Palettes load once per run; if the read fails, the flag stays false and the next image
        // load tries again.
        if (palettesLoaded == true) {
            return;
        }
        try {
            openResource("p", 0L);
            // The count is stored as one byte; negative values are mapped back to 0..255 by adding
            // 256.
            int count = resourceStream.readByte();
            if (count < 0) {
                count += 256;
            }
            palettes = new short[count][];
            for (int i = 0; i < count; i++) {
                int size = resourceStream.readByte();
                if (size < 0) {
                    size += 256;
                }
                palettes[i] = new short[size];
                // Slot 0 of each palette is never read from the stream and stays 0, because color
                // index 0 is decoded as transparent and never looks up its entry.
                for (int j = 1; j < size; j++) {
                    palettes[i][j] = resourceStream.readShort();
                }
            }
            palettesLoaded = true;
            return;
        } catch (Exception ex) {
            return;
        }
    }
    
    /**
     * Copies rgbBuffer into transformBuffer mirrored, with width and height unchanged. The
     * destination starts at the corner the first source pixel lands on and moves by step per
     * pixel; rowSkip corrects the index at each row end.
     */
    private static void flipPixels(boolean hFlip, boolean vFlip) {
        int step = 1;
        int srcIdx = 0;
        int rowSkip = 0;
        int dstIdx = 0;
        if (hFlip) {
            step = -1;
            dstIdx = 0 + (decodeWidth - 1);
            // For a horizontal mirror only, each row is written right to left. After a row the
            // index sits one before that row's start, so adding 2*width lands on the last pixel of
            // the next row. Example: width 4 starts at 3, ends at -1, then moves to 7.
            if (!vFlip) {
                rowSkip = decodeWidth * 2;
            }
        }
        if (vFlip) {
            dstIdx += decodeWidth * (decodeHeight - 1);
            // For a vertical mirror only, rows are written forward starting from the bottom row.
            // Subtracting 2*width moves from the end of one row to the start of the row above.
            if (!hFlip) {
                rowSkip = -decodeWidth * 2;
            }
        }
        // When both mirrors apply, the step is -1 and rowSkip is 0, so the buffer is simply
        // written in reverse, which is a 180-degree turn.
        for (int i = 0; i < decodeHeight; ++i) {
            for (int j = 0; j < decodeWidth; ++j) {
                transformBuffer[dstIdx] = rgbBuffer[srcIdx];
                dstIdx += step;
                ++srcIdx;
            }
            dstIdx += rowSkip;
        }
    }
    
    /**
     * Writes each source row into a destination column, so the result is decodeHeight wide and
     * decodeWidth tall. The caller must create the image with the dimensions swapped.
     */
    private static void rotatePixels(boolean hFlip, boolean vFlip) {
        int step = decodeHeight;
        // By default a source row goes down a destination column with stride decodeHeight.
        // Afterwards the index is past the end, so this rowSkip returns it to the top of the next
        // column. Example: w=3, h=2 visits 0,2,4 and then lands on 1.
        int rowSkip = -decodeWidth * decodeHeight + 1;
        int dstIdx = 0;
        int srcIdx = 0;
        if (hFlip && vFlip) {
            step = -decodeHeight;
            rowSkip = decodeHeight * decodeWidth - 1;
            // With both flags set, destination columns are filled from the last cell backwards.
            dstIdx = 0 + (decodeWidth * decodeHeight - 1);
        } else if (hFlip) {
            rowSkip = -decodeHeight * decodeWidth - 1;
            // With hFlip only, filling starts at the top of the rightmost destination column and
            // moves left one column per source row.
            dstIdx = 0 + (decodeHeight - 1);
        } else if (vFlip) {
            rowSkip = decodeHeight * decodeWidth + 1;
            step = -decodeHeight;
            // With vFlip only, filling starts at the bottom of the leftmost column and moves
            // upward.
            dstIdx = 0 + decodeHeight * (decodeWidth - 1);
        }
        for (int i = 0; i < decodeHeight; ++i) {
            for (int j = 0; j < decodeWidth; ++j) {
                transformBuffer[dstIdx] = rgbBuffer[srcIdx];
                dstIdx += step;
                ++srcIdx;
            }
            dstIdx += rowSkip;
        }
    }
    
    /**
     * Maps a transform code to a pixel operation. It returns true when the result has width and
     * height swapped. Unknown codes, including 0, leave transformBuffer untouched.
     */
    private static boolean applyTransform(int transform) throws Exception {
        boolean swapped = false;
        switch (transform) {
            case 3: {
                rotatePixels(false, true);
                swapped = true;
                break;
            }
            case 6: {
                rotatePixels(false, false);
                swapped = true;
                break;
            }
            case 1: {
                rotatePixels(true, false);
                swapped = true;
                break;
            }
            case 7: {
                rotatePixels(true, true);
                swapped = true;
                break;
            }
            case 2: {
                flipPixels(true, true);
                break;
            }
            case 4: {
                flipPixels(true, false);
                break;
            }
            case 5: {
                flipPixels(false, true);
                break;
            }
        }
        return swapped;
    }
    
    // Each transform entry describes the image right after it; 15 ends the list.
    private static int findImageIndex(int groupIdx, int transform) {
        // Group base entries sit at offset 49 of resourceIndex. Transform 0 returns the base image
        // directly.
        int slot = resourceIndex[49 + groupIdx];
        if (transform != 0) {
            int entry;
            do {
                entry = imageTransforms[slot];
                // Hitting the terminator 15 returns that slot, which holds the last transformed
                // image of the group. If the requested transform is missing, that image is used
                // instead of failing.
                if (entry == 15) {
                    return slot;
                }
                // The slot moves past the matching entry, because each image is stored one slot
                // after its transform code.
                slot++;
            } while (entry != transform);
        }
        return slot;
    }
    
    private static int imageHeight(int groupIdx) {
        int index = findImageIndex(groupIdx, 0);
        if (images[index] == null) {
            return 0;
        }
        return images[index].getHeight();
    }
    
    private static int imageWidth(int groupIdx) {
        int index = findImageIndex(groupIdx, 0);
        if (images[index] == null) {
            return 0;
        }
        return images[index].getWidth();
    }
    
    /**
     * Loads every image of group index from stream "g<index>". A non-null first slot means the
     * group is already loaded. The group range runs up to the next group's start at offset
     * 40+index+1.
     */
    private static void loadImageGroup(int index) {
        int startIdx = resourceIndex[40 + index];
        loadPalettes();
        if (images[startIdx] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(index).toString(), 0L);
            int i = startIdx;
            while (i < resourceIndex[40 + (index + 1)]) {
                tickAndSync(2, i);
                i = loadImageBlock(i);
            }
            closeResource();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static int loadImageBlock(int startIdx) {
        try {
            int w = resourceStream.readUnsignedShort();
            int h = resourceStream.readUnsignedShort();
            int paletteIdx = resourceStream.readUnsignedByte();
            // Palette index 255 marks four bytes per pixel, one ARGB colour each, with no palette.
            int len = (paletteIdx == 255) ? (w * 4) : w;
            // The number of bytes read must fit in pixelBuffer's 18588 bytes.
            readFully(0, len * h + 5 - 5, pixelBuffer);
            boolean hasTrans = false;
            rgbBuffer = new int[w * h];
            decodeWidth = w;
            decodeHeight = h;
            // transformBuffer aliases rgbBuffer until a transform allocates its own array.
            // Transforms therefore always read from the untransformed base pixels.
            transformBuffer = rgbBuffer;
            for (int i = 0; i < w * h; i++) {
                if (paletteIdx == 255) {
                    int c = (pixelBuffer[i * 4] & 255) << 24 | (pixelBuffer[i * 4 + 1] & 255) << 16
                            | (pixelBuffer[i * 4 + 2] & 255) << 8 | pixelBuffer[i * 4 + 3] & 255;
                    if (c >>> 24 != 255) {
                        hasTrans = true;
                    }
                    rgbBuffer[i] = c;
                    continue;
                }
                int colorIdx = pixelBuffer[i] & 255;
                int v = palettes[paletteIdx][colorIdx];
                int c = 0;
                // Color index 0 becomes a fully transparent pixel, and the image is then created
                // with alpha processing.
                if (colorIdx != 0) {
                    // RGB565 palette entry to opaque ARGB
                    int r = (v << 3) & 0xF8;
                    int g = (v << 5) & 0xFC00;
                    int b = (v << 8) & 0xF80000;
                    c = (r | g | b | 0xFF000000);
                } else {
                    hasTrans = true;
                }
                rgbBuffer[i] = c;
            }
            images[startIdx] = Image.createRGBImage(rgbBuffer, w, h, hasTrans);
            // Only the low 4 bits hold the transform count, so a group has at most 15 transformed
            // variants.
            int transformCount = resourceStream.readByte() & 15;
            if (transformCount > 0) {
                for (int i = 0; i < transformCount; i++) {
                    transformBuffer = new int[w * h];
                    byte transform = resourceStream.readByte();
                    boolean swapped = applyTransform(transform);
                    if (!swapped) {
                        images[startIdx + 1] = Image.createRGBImage(transformBuffer, w, h, hasTrans);
                    } else {
                        // Rotations swap the dimensions, so the image is created h wide and w
                        // tall.
                        images[startIdx + 1] = Image.createRGBImage(transformBuffer, h, w, hasTrans);
                    }
                    // The code is stored in the slot before its image, which is the layout
                    // findImageIndex expects.
                    imageTransforms[startIdx] = transform;
                    ++startIdx;
                    transformBuffer = null;
                }
                // Ends the list. With no transforms, no terminator is written, so findImageIndex
                // must only be asked for transform 0 on such images.
                imageTransforms[startIdx] = 15;
            }
        } catch (Exception ex) {
        }
        rgbBuffer = null;
        // Returns the next free slot after the base image and its variants. On a read error this
        // still advances by one.
        ++startIdx;
        return startIdx;
    }

    private static void drawSprite(int groupIdx, int x, int y, int anchor, int transform) {
        int w = imageWidth(groupIdx);
        int h = imageHeight(groupIdx);
        // Codes 1, 3, 6 and 7 are the rotating transforms, whose images are stored with swapped
        // sides. Anchoring must use the rotated size.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int tmp = w;
            w = h;
            h = tmp;
        }
        int px = x - anchorOffsetX(anchor, w);
        int py = y - anchorOffsetY(anchor, h);
        int index = findImageIndex(groupIdx, transform);
        graphics.drawImage(images[index], px, py, 0);
    }
    
    private static void resetSoundState() {
        player = null;
        currentSound = -1;
        // Two sound groups and 11 blob slots. The flags are reset explicitly even though new
        // arrays start false.
        soundGroupLoaded = new boolean[2];
        soundData = new byte[11][];
        for (int i = 0; i < 2; i++) {
            soundGroupLoaded[i] = false;
        }
        soundReady = true;
    }

    private static void loadSoundGroup(int index) {
        if (!soundReady) {
            resetSoundState();
        }
        if (soundGroupLoaded[index]) {
            return;
        }
        // Per-group start and count come from offsets 450 and 448. The stream offset comes from
        // resourceInfo[4+start].
        short start = resourceIndex[450 + index];
        short count = resourceIndex[448 + index];
        int offset = resourceInfo[4 + start];
        try {
            openResource("s", offset);
            int i = start;
            while (i < (start + count)) {
                tickAndSync(3, i);
                byte soundType = soundTypes[i];
                int size = resourceInfo[16 + i];
                switch (soundType) {
                    case 1:
                    // Only MIDI (1) and tone sequences (11) are kept in memory. Every other type
                    // is skipped by its size to keep the stream aligned.
                    case 11: {
                        short blobIdx = resourceIndex[452 + i];
                        // Sounds that share a blob index are read only once. Later entries that
                        // use the same blob are consumed without re-reading.
                        if (soundData[blobIdx] == null) {
                            soundData[blobIdx] = new byte[size];
                            readFully(0, size, soundData[blobIdx]);
                        }
                    }
                    break;
                    default: {
                        skipBytes(size);
                    }
                }
                ++i;
            }
            soundGroupLoaded[index] = true;
            return;
        } catch (Exception ex) {
            return;
        }
    }
    
    private static void playMidi(int midiIdx, String type, int loops) {
        stopSound();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(soundData[midiIdx]), type);
            player.prefetch();
            player.addPlayerListener(playerListener);
            if (loops != 1) {
                // Loop count 0 means loop forever, which maps to -1. A value of 1 keeps the player
                // default of a single play.
                if (loops == 0) {
                    loops = -1;
                }
                player.setLoopCount(loops);
            }
            player.start();
            return;
        } catch (Exception ex) {
            return;
        }
    }
    
    private static void playTone(int blobIdx) {
        stopSound();
        try {
            player = Manager.createPlayer("device://tone");
            player.realize();
            ToneControl tc = (ToneControl) player.getControl("ToneControl");
            tc.setSequence(soundData[blobIdx]);
            player.start();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void playEvent(int soundIdx, int loops) {
        byte type = soundTypes[soundIdx];
        // Nothing plays when settings[0] is 0 or the entry has type 0. Otherwise the previous
        // sound is stopped first.
        if (settings[0] == 0 || type == 0) {
            return;
        }
        stopSound();
        short blobIdx = resourceIndex[452 + soundIdx];
        switch (type) {
            case 1: {
                playMidi(blobIdx, "audio/midi", loops);
            }
            break;
            case 11: {
                playTone(blobIdx);
            }
            break;
        }
        // currentSound is set even if the player could not be created, so stopSound may later call
        // stop on a null player. That exception is swallowed.
        currentSound = soundIdx;
    }
    
    private static void stopIfCurrent(int soundIdx) {
        if (soundIdx == currentSound) {
            stopSound();
        }
    }

    private static void stopSound() {
        // soundReady is checked because player and state do not exist until resetSoundState has
        // run.
        if (currentSound == -1 || !soundReady) {
            return;
        }
        try {
            player.stop();
            player.close();
        } catch (Exception ex) {
        }
        player = null;
        currentSound = -1;
    }

    private static int anchorOffsetX(int anchor, int width) {
        // Bit 1 centers horizontally and bit 8 aligns right, matching the Graphics HCENTER and
        // RIGHT constants. Center wins if both are set.
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    private static int anchorOffsetY(int anchor, int height) {
        // Bit 2 centers vertically and bit 32 aligns to the bottom, matching VCENTER and BOTTOM.
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 32) != 0) {
            return height;
        }
        return 0;
    }

    /**
     * The low 7 bits pick the font. Bit 512 draws a drop shadow down and to the left, and bit 1024
     * draws a four-way outline, both in outlineColor, before the text itself.
     */
    private static void drawFlaggedText(int flags, String text, int x, int y, int anchor) {
        setFont(graphics, flags & 127);
        int oldColor = graphics.getColor();
        graphics.setColor(outlineColor);
        if ((flags & 512) != 0) {
            graphics.drawString(text, x - 1, y + 1, anchor);
        }
        if ((flags & 1024) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(oldColor);
        graphics.drawString(text, x, y, anchor);
    }

    private static int textWidth(int flags, String text) {
        Font f = getFont(flags);
        return f.stringWidth(text);
    }

    private static Font getFont(int flags) {
        switch (flags & 127) {
            case 16:
                return fontSystemSmall;
            case 1:
                return fontMediumBold;
            case 0:
                return fontSmallBold;
            case 2:
                return fontLargeBold;
            default:
                // Unknown font ids return null, and Graphics.setFont(null) then selects the
                // default font.
                return null;
        }
    }
    
    private static void setFont(Graphics g, int flags) {
        int fontId = flags & 127;
        // The cached font is refreshed when the Graphics, the font id or frameCounter changes, so
        // resetting frameCounter forces a new setFont.
        if (cachedFontGraphics != g || cachedFontTick != frameCounter || cachedFontId != fontId) {
            cachedFontGraphics = g;
            cachedFontTick = frameCounter;
            cachedFontId = fontId;
            g.setFont(getFont(fontId));
        }
    }
    
    private static int fontHeight(int flags) {
        switch (flags & 127) {
            case 0: {
                return fontSmallBold.getHeight();
            }
            case 1: {
                return fontMediumBold.getHeight();
            }
            case 2: {
                return fontLargeBold.getHeight();
            }
            case 16: {
                return fontSystemSmall.getHeight();
            }
            default: {
                return -1;
            }
        }
    }
    
    private static void setClipRect(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void fillHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        // The width is x2-x1, so the right end point is excluded and a zero-length span draws
        // nothing.
        graphics.fillRect(x1, y, x2 - x1, 1);
    }
    
    /**
     * Vertices are sorted by y with three swaps so that y1<=y2<=y3. The triangle is then filled as
     * a top half (edges 1-2 and 1-3) and a bottom half (edges 2-3 and 1-3).
     */
    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        if (y2 < y1) {
            int tmp = y1;
            y1 = y2;
            y2 = tmp;
            tmp = x2;
            x2 = x1;
            x1 = tmp;
        }
        if (y3 < y2) {
            int tmp = y3;
            y3 = y2;
            y2 = tmp;
            tmp = x3;
            x3 = x2;
            x2 = tmp;
        }
        if (y2 < y1) {
            int tmp = y2;
            y2 = y1;
            y1 = tmp;
            tmp = x2;
            x2 = x1;
            x1 = tmp;
        }
        // The triangle is skipped when it lies entirely above the screen or below row 176.
        if (y3 < 0 || y1 > 176) {
            return;
        }
        int dy12 = y2 - y1;
        int dy13 = y3 - y1;
        int dy23 = y3 - y2;
        int slope12 = 0;
        int slope13 = 0;
        int slope23 = 0;
        // edge slopes in 8.8 fixed point
        if (dy12 != 0) {
            // Example: x from 0 to 10 over 4 rows gives (10<<8)/4=640, which is 2.5 pixels per
            // row.
            slope12 = ((x2 - x1) << 8) / dy12;
        }
        if (dy13 != 0) {
            slope13 = ((x3 - x1) << 8) / dy13;
        }
        if (dy23 != 0) {
            slope23 = ((x3 - x2) << 8) / dy23;
        }
        int offset12 = 0;
        int offset13 = 0;
        for (int row = y1; row < y2; ++row) {
            fillHLine(x1 + (offset12 >> 8), row, x1 + (offset13 >> 8));
            offset12 += slope12;
            offset13 += slope13;
        }
        int offset23 = 0;
        for (int row = y2; row < y3; ++row) {
            // offset13 carries over from the top half, so the long edge stays continuous across
            // both halves.
            fillHLine(x2 + (offset23 >> 8), row, x1 + (offset13 >> 8));
            offset23 += slope23;
            offset13 += slope13;
        }
    }

    private static void resetTimer() {
        startMillis = (int) System.currentTimeMillis();
        elapsedMillis = 0;
        rawElapsedMillis = 0;
        prevElapsedMillis = 0;
        resetFrameTiming();
    }
    
    private static void resetFrameTiming() {
        frameCounter = 0;
        frameSampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        playTimePaused = false;
        // elapsedMillis is measured against startMillis. It is 0 right after resetTimer and later
        // reflects time since the last timer reset.
        elapsedMillis = (int) System.currentTimeMillis() - startMillis;
        for (int i = 0; i < 4; i++) {
            frameTimes[i] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }
    
    /**
     * Updates all timing / frame counters.
     */
    private static void updateFrameTiming() {
        frameCounter++;
        prevElapsedMillis = elapsedMillis;

        // ---- Delta‑Time (frame‑rate independent timing) ----
        rawElapsedMillis = (int) System.currentTimeMillis() - startMillis;
        int deltaTime    = rawElapsedMillis - prevElapsedMillis;   // ms since last frame

        // Instant framerate by analyzing stored time differences
        for (int k = 0; k < 3; k++) {

            // Shifts the last four frame times left so that slot 3 always holds the newest; slot 0
            // drops out.
            frameTimes[k] = frameTimes[k + 1];
        }
        frameTimes[3] = rawElapsedMillis;
        // frameSampleCount counts filled slots up to the four in frameTimes, so the first frames average
        // over fewer samples and the read at 4 - frameSampleCount never goes below index 0.
        if (frameSampleCount < 4) frameSampleCount++;

        if (frameSampleCount > 1) {
            // Average milliseconds per frame over the stored window: newest minus the oldest valid
            // entry, divided by the gaps between them. With frameSampleCount at 4 and times 0, 30, 60, 90
            // this gives (90 - 0) / 3 = 30.
            avgFrameMillis = (rawElapsedMillis - frameTimes[4 - frameSampleCount]) / (frameSampleCount - 1);
        } else {
            avgFrameMillis = 0;
        }

        frameDelta = elapsedMillis;
        elapsedMillis += avgFrameMillis; // estimate next frame time

        // Move the estimate a quarter of the way towards the measured time
        elapsedMillis += (rawElapsedMillis - elapsedMillis) >> 2;

        // frameDelta becomes the step the smoothed clock advanced this frame, used as the game time
        // step below.
        frameDelta = elapsedMillis - frameDelta;

        // Safety clamp to prevent huge time spikes (pauses, assignment, etc.)
        if (deltaTime < -1000 || deltaTime > 1000) {
            frameDelta = 10; // fallback to fixed step
        }
        // The smoothing can pull the clock backwards; a negative step is cut to zero.
        if (frameDelta < 0) frameDelta = 0;

        // Accumulate only when actual game logic runs (not in menus)
        if (inGame && !playTimePaused) {
            // Game time advances only while in the game and not while playTimePaused is set.
            playTime += frameDelta;
        }

        // Flip the blink flag every 300 ms
        if (elapsedMillis - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = elapsedMillis;
        }
    }

    /**
     * Retrieves persistent options array.
     */
    private static void loadOptions() {
        settings = readRecord("ropt");
        // Anything other than an 8 byte record, including a missing store, is replaced by
        // defaults, so settings is never null after this.
        if (settings == null || settings.length != 8) {
            settings = new byte[8]; int i;
            for (i = 0; i < 8; i++) { settings[i] = 0; }
            settings[0] = 1; // sound
            settings[1] = 1; // vibration
        }
    }

    /**
     * Stores the options array using RMS.
     */
    private static void saveOptions() {
        writeRecord("ropt", settings);
    }

    /**
     * Loads the core data tables.
     */
    private static void loadTables() {
        int i;
        try {
            // Layout of resource "i": 12 type bytes, then 0x271 shorts, then 28 ints, read in that
            // order.
            openResource("i", 0);
            soundTypes = new byte[0xC];
            readFully(0, 0xC, soundTypes);
            resourceIndex = new short[0x271];
            for (i = 0; i < 0x271; i++) {
                resourceIndex[i] = resourceStream.readShort();
            }
            resourceInfo = new int[0x1C];
            for (i = 0; i < 28; i++) {
                resourceInfo[i] = resourceStream.readInt();
            }
            closeResource();
        } catch (IOException ioe) {}
    }

    /**
     * Draws the loading box, the name entry, the menu or the game.
     */
    private static void renderFrame() {
        String text;
        int j;

        if (loadingScreenActive) {
            if (loadingBoxPending) {
                text = labels[19];
                j = 0;
                // Shows one to three dots, cycling each time the box is painted.
                while (j < 1 + (loadingDotCounter % 3)) {
                    text = (new StringBuffer()).append(text).append('.').toString();
                    j++;
                }
                loadingDotCounter++;
                // The box width is measured against the label with three dots, the widest form, so
                // it keeps its size while the dots change. width adds a quarter as margin.
                int labelWidth = textWidth(0, (new StringBuffer()).append(labels[0x13]).append("...").toString());
                int width = labelWidth + (labelWidth >> 2);
                int lineHeight = fontSmallBold.getHeight();
                int top = (0x58 - (lineHeight >> 1)) - lineHeight;
                graphics.setColor(0);
                // Black copy one pixel left and two down, drawn first, as a shadow behind the box.
                graphics.fillRect(66 - (width >> 1) - 1, top + 2, width, lineHeight << 1);
                graphics.setColor(0x71A1AB);
                graphics.fillRect(66 - (width >> 1), top, width, lineHeight << 1);
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(66 - (width >> 1), top, width, lineHeight << 1);
                graphics.setColor(0xFFFFFF);
                drawFlaggedText(0, text, 66 - (textWidth(0, (new StringBuffer()).append(labels[0x13]).append("...").toString()) >> 1), 0x58, 0x24);
                loadingBoxPending = false;
            } else {
                drawLoading();
            }
            return;
        }
        if (textInputActive) {
            drawNameEntry();
            return;
        }
        if (!inGame) {
            drawMenu();
        } else {
            updateFrame();
        }
    }

    /**
     * Updates the timing while loading, once the game is initialised.
     */
    private static void tickAndSync(int phase, int position) {
        if (!coreDataLoaded) return;

        updateFrameTiming();

        updateLoading();
        fullRepaint = true;
    }

    /**
     * Requests a repaint of the loading box and waits for it.
     */
    private static void requestLoadingBox() {
        loadingBoxPending = true;
        waitForRedraw();
    }

    // =========================================================================
    // PAUSE / RESUME
    // =========================================================================

    public final synchronized void hideNotify() {
        if (introScreenActive && !confirmActive) {
            // The key code from resourceIndex[18] has 63 subtracted so that keyPressed, which adds
            // 63 back, queues that table value as the key.
            instance.keyPressed(resourceIndex[18] - 63);
        }
        fullRepaint = true;
        stopSound();
        suspended = true;
    }

    public final synchronized void showNotify() {
        clearKeys();
        fullRepaint = true;
        needsRepaint = true;
        if (introScreenActive && !confirmActive) {
            instance.keyPressed(resourceIndex[18] - 63);
        }
        suspended = false;

        // Reset the scene on the next loop pass when resuming a game
        if (inGame) {
            resumeResetPending = true;
        }
    }

    // =========================================================================
    // RMS FILE HANDLING
    // =========================================================================

    /**
     * Reads the first record of a record store, or null.
     */
    private static byte[] readRecord(String name) {
        RecordStore recordstore = null;
        byte[] data = null;
        // Only record 1 is read. Opening with false does not create the store, so a missing store
        // gives null.
        try { recordstore = RecordStore.openRecordStore(name, false); data = recordstore.getRecord(1); }
        catch (Exception ex) {}
        try { if (recordstore != null) recordstore.closeRecordStore(); }
        catch (Exception ex) {}
        return data;
    }

    private static boolean writeRecord(String name, byte[] data) {
        RecordStore recordstore = null;
        boolean ok = true;
        try {
            recordstore = RecordStore.openRecordStore(name, true);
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
    private static void openResource(String name, long offset) {
        try {
            tickAndSync(4, (int) offset);
            closeResource();
            DataInputStream stream = new DataInputStream(
                    instance.getClass().getResourceAsStream("/" + name));
            long remaining = offset;
            while (remaining > 0L) remaining -= stream.skip(remaining);
            resourceStream = stream;
        } catch (Exception ex) {}
    }

    /**
     * Reads len bytes from the resource stream into buf at offset.
     */
    private static void readFully(int offset, int len, byte[] buf) throws IOException {
        int read;
        while (len > 0) {
            // read returns -1 at end of stream, which would make len grow and the loop never end.
            // Callers must ask only for bytes the resource holds.
            read = resourceStream.read(buf, offset, len);
            offset += read; len -= read;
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
    private static short[] loadShortBlock(int resource, int offset, int size, short[] outData) {
        // size is in bytes, so it holds size >> 1 shorts; an odd last byte is not read.
        if (outData == null || outData.length < (size >> 1)) outData = new short[size >> 1];
        try {
            openResource(new StringBuffer("b").append(resource).toString(), offset);
            int i;
            for (i = 0; i < (size >> 1); i++) outData[i] = resourceStream.readShort();
            closeResource();
            return outData;
        } catch (Exception ex) {}
        return outData;
    }

    /**
     * Vibrates when vibration is enabled in the options.
     */
    private static void vibrate(int duration) {
        if (settings[1] != 0) GameMidlet.display.vibrate(duration);
    }

    /**
     * Loads all labels unless the needed one is already loaded.
     */
    private static void loadLabels(int whichBlock) {
        // All 0x13F labels are loaded together. resourceIndex[35 + whichBlock] is the label index
        // used to see whether they are already in memory.
        if (labels[resourceIndex[35 + whichBlock]] != null) return;
        try {
            openResource("l", resourceInfo[0]);
            int i = 0;
            while (i < 0x13F) { labels[i] = resourceStream.readUTF(); i++; }
            closeResource();
        } catch (Exception ex) {}
    }

    /**
     * Replaces the token "%replaceIdx" in string with replacement.
     */
    private static String replaceToken(String string, String replacement, int replaceIdx) {
        int offset;
        if ((offset = string.indexOf((new StringBuffer("%").append(replaceIdx)).toString())) == -1) return string;
        // Drops two characters for the token, so only single digit indices, %0 to %9, are replaced
        // whole. Only the first occurrence is replaced.
        return string.substring(0, offset) + replacement + string.substring(offset + 2, string.length());
    }

    /**
     * Clears the key queue and all held keys.
     */
    private static void clearKeys() {
        keyQueueCount = 0;
        for (int i = 0; i < 0xBC; i++) keyHeld[i] = false;
    }

    // =========================================================================
    // KEY INPUT — called from the OS on the MIDP event thread
    // =========================================================================

    /**
     * Queues a key press.
     */
    public final synchronized void keyPressed(int keyCode) {
        // Timestamp used to calculate idle duration and force a safety wake-up
        lastKeyPressTime = (int) System.currentTimeMillis();
        // Notify the monitor object to exit any pending wait() call and resume execution
        synchronized (lock) {
            // Wakes the game loop from its idle wait in run() as soon as a key is pressed.
            lock.notifyAll();
        }

        // Ignore key codes outside the handled range
        if ((keyCode + 63 >= 0xBC) | (keyCode < -63)) return;

        keyEventPending = true;
        // The queue holds 20 entries; at 19 it is dropped entirely rather than overflowing, and
        // this also clears the held flags.
        if (keyQueueCount >= 0x13) clearKeys();   // full clearance of pending keys
        keyCode += 63;                    // normalize to internal positive domain
        // A key already held gives no new press event, so repeats of that key are ignored until it
        // is released.
        if (isKeyHeld(keyCode)) return;  // suppress key auto-repeat
        keyQueue[keyQueueCount] = keyCode;       // enqueue normalized key code
        keyQueuePressed[keyQueueCount] = true;            // flag key as "pressed"
        keyQueueCount++;
    }

    public final void keyReleased(int keyCode) {
        // Ignore key codes outside the handled range
        if ((keyCode + 63 >= 0xBC) | (keyCode < -63)) return;

        keyEventPending = true;
        // Same overflow guard as keyPressed. Release events are not filtered, so every release is
        // queued.
        if (keyQueueCount >= 0x13) clearKeys(); // full clearance of pending keys
        keyCode += 63;
        keyQueue[keyQueueCount] = keyCode;      // enqueue normalized key code
        keyQueuePressed[keyQueueCount] = false; // flag key as "released"
        keyQueueCount++;
    }

    // =========================================================================
    // KEY DISPATCH — runs on the Game Loop thread, processes batched key queue
    // =========================================================================

    /**
     * Dispatches the queued key events and empties the queue.
     */
    private static void processKeys() {
        int i = 0;
        while (i < keyQueueCount) {
            int key = keyQueue[i];
            if (keyQueuePressed[i]) {
                // Held state is set here on the game thread, not in keyPressed, so isKeyHeld sees
                // the press only after dispatch.
                keyHeld[key] = true;
                if (textInputActive) { handleKey(key); }
                else if (!inGame) { handleInput(key); }
                else { handleGameInput(key); }
            } else {
                if (keyHeld[key]) keyHeld[key] = false;
            }
            i++;
        }
        keyQueueCount = 0;
    }

    /**
     * Tells whether a key, or any key of a packed key list (count << 16 | table index), is held.
     */
    private static boolean isKeyHeld(int keyCode) {
        int i;
        // Codes below 0x10000 are single keys. Above that, the high half is the count and the low
        // half is the start index into resourceIndex, so 0x20010 means entries 16 and 17.
        if (keyCode < 0x10000) return keyHeld[keyCode];
        for (i = 0; i < (keyCode >> 16); i++)
            if (keyHeld[resourceIndex[(keyCode & 0xFFFF) + i]]) return true;
        return false;
    }

    /**
     * Tells whether keyCode equals matchCode or is in its packed key list.
     */
    private static boolean matchesKey(int keyCode, int matchCode) {
        int i;
        if (matchCode < 0x10000) return keyCode == matchCode;
        for (i = 0; i < (matchCode >> 16); i++)
            if (resourceIndex[(matchCode & 0xFFFF) + i] == keyCode) return true;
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
        paintDone = false;
        paintRequested = true;
        repaint();
        // serviceRepaints blocks until paint has run, so paintDone is true again when this returns,
        // unless paint was skipped.
        serviceRepaints();
    }

    public final synchronized void paint(Graphics g) {
        // The font style is reset every paint so that the first text drawn sets its font again.
        cachedFontId = -1;
        // Paints only when requested through requestRedraw; system repaints are ignored, and the
        // previous frame stays on screen.
        if (!paintRequested) return;
        paintRequested = false;

        graphics = g;
        renderFrame();
        paintDone = true;
    }

    /**
     * Repaints the loading box and waits until painting is done.
     */
    private static void waitForRedraw() {
        // While a paint is still pending, nothing is requested and no wait is made.
        if (!paintDone) return;
        needsRepaint = false;
        loadingScreenActive = true;
        instance.requestRedraw();
        // Busy waits on the paint, which sets paintDone, so the loading box shows while loading runs
        // on this thread.
        do {
            try { Thread.yield(); }
            catch (Exception ex) {}
        } while (!paintDone);
        loadingScreenActive = false;
        fullRepaint = true;
    }

    // =========================================================================
    // THREAD ENTRY POINT
    // =========================================================================

    /**
     * Loads options, sounds, labels and images once.
     */
    private static void initGame() {
        if (coreDataLoaded) return;
        resetTimer();
        loadOptions();
        loadSoundGroup(0);
        initState();
        initGameData();
        loadLabels(0);
        // coreDataLoaded is set after labels load, so tickAndSync starts timing only from the image loading
        // onwards.
        coreDataLoaded = true;
        loadImageGroup(0);
        imagesLoaded = true;
    }

    /**
     * Game loop. While hidden it sleeps; when idle outside the game it waits
     * for a key press for up to 10 seconds.
     */
    public final void run() {
        coreDataLoaded = false;
        scoreTable = -1;
        paintDone = true;
        loadTables();
        initGame();     // load core tables, sound, images, etc.
        gameStarted = false; inGame = false; loadingScreenActive = false;
        needsRepaint = false; fullRepaint = true; textInputActive = false;
        loadingBoxPending = false; suspended = false;
        refreshScene(); // push initial state
        clearKeys();    // reset input queues & flags

        while (true) {
            if (gameThread == null) return;
            menuDrawn = false;

            // --- hidden: sleep until shown again ---
            while (true) {
                // suspended is set by hideNotify and cleared by showNotify, so the loop polls every 100
                // ms while hidden.
                if (!suspended) break;
                try { Thread.sleep(0x64); } catch (Exception ex) {}   // 100 ms
                if (gameThread == null) return;
            }

            // --- reset the scene after resume ---
            if (resumeResetPending) {
                resetScene();
                resumeResetPending = false;
            }

            updateFrameTiming();
            processKeys();

            if (gameThread == null) return;

            // --- name entry screen ---
            if (textInputActive) { fullRepaint = false; needsRepaint = true; }
            else if (inGame) {
                // --- in-game state ---
                if (!updateGame()) {
                    if (gameThread == null) return;
                    clearTutorialFlag();
                    resetFrameTiming();
                    gameStarted = false; inGame = false; fullRepaint = true; needsRepaint = false;
                    refreshScene();
                    clearKeys();
                }
            } else {
                // updateScene returning false, through menuClosed, starts the game. On the first start
                // the game is set up; later starts show savedText when it is set.
                if (!updateScene()) {
                    if (gameThread == null) return;
                    needsRepaint = false; fullRepaint = true; inGame = true;
                    if (!gameStarted) {
                        clearPendingText();
                        resetFrameTiming();
                        gameStarted = true;
                        startGame();
                    } else if (savedText != null) {
                        layoutWrappedText(savedFont, savedText, savedWidth, savedHeight, false);
                    }
                    clearKeys();
                }
            }

            if (gameThread == null) return;

            if (needsRepaint) {
                instance.requestRedraw();
                do {
                    keyEventPending = false;
                    try { Thread.yield(); } catch (Exception ex) {}
                } while (!paintDone || keyEventPending);
                needsRepaint = false;
            } else {
                if (gameThread == null) return;
                try { Thread.yield(); } catch (Exception ex) {}
            }

            // --- idle / sleep logic ---
            // Outside the game, when the idle flag is set and no key was pressed
            // for 10 s, wait up to 10 s or until a key press.
            boolean menuShown = menuDrawn;
            // Compares wrapped int milliseconds, as keyPressed stores lastKeyPressTime the same way.
            boolean timedOut = (lastKeyPressTime + 10000 < (int) System.currentTimeMillis());
            // Non-short-circuit & evaluates all three; only outside the game, with menuDrawn
            // set, and after 10 s without a key.
            if (!inGame & menuShown & timedOut) {
                synchronized (lock) {
                    try { lock.wait(10000L); }
                    catch (Exception ie) { lastKeyPressTime = (int) System.currentTimeMillis(); }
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
        inGame = false;
        fullRepaint = true;
        refreshScene();
    }

    // =========================================================================
    // STATE INITIALIZATION & MANAGEMENT
    // =========================================================================

    /**
     * Resets the menu state.
     */
    private static void initState() {
        introScreenActive = true; pendingMenuState = -1; introStarted = false;
        menuStarted = false; menuTitleLabel = -1; pendingGameMenuState = -1; highlightY = -1; confirmActive = false;
    }

    private static void setPendingMenuState(int state) {
        pendingMenuState = state;
    }

    /**
     * Builds the menu for the current state.
     */
    private static void refreshScene() {
        if (introScreenActive) {
            // The first screen disables sound and asks through the item 9 confirmation whether to
            // enable it.
            loadImageGroup(1); loadLabels(1); settings[0] = 0; canUseItem(9); return;
        }
        // Number of menu lines fitting in the area under the header and above the footer;
        // updateScene scrolls scrollTop to keep cursor within it.
        visibleRows = (175 - fontHeight(1024) - 3 - 46) / fontHeight(0);
        menuClosed = false; clearMenuStack();
        if (gameStarted) {
            // pendingGameMenuState is consumed once; without it the menu opens at state 2.
            if (pendingGameMenuState != -1) { pushState(pendingGameMenuState); pendingGameMenuState = -1; }
            else pushState(2);
            stopSound(); return;
        }
        loadLabels(2);
        if (!menuStarted) { onLoadingDone(); menuStarted = true; }
        pushState(0);
        // pendingMenuState, set through setPendingMenuState, opens a nested state once and is then cleared.
        if (pendingMenuState != -1) { pushState(pendingMenuState); pendingMenuState = -1; }
    }

    // =========================================================================
    // UPDATE — tick state machine animations & logic
    // =========================================================================

    private static void clearPendingText() {
        confirmText = null;
    }

    /**
     * Updates the menu; returns false when the game is to start.
     */
    private static boolean updateScene() {
        int lineHeight;
        if (introScreenActive) {
            if (!confirmActive) {
                if (!introStarted) { startSplash(); introStarted = true; }
                updateFade();
            }
            needsRepaint = true;
            return true;
        }
        if (menuClosed) return false;
        while (scrollTop > cursor) scrollTop--;
        while (scrollTop + visibleRows <= cursor) scrollTop++;
        if (menuType == 0) {
            lineHeight = fontHeight(0);
            // Highlight line y: 0x2E pixels of header plus one line height per visible row above
            // the cursor.
            highlightY = 0x2E + (cursor - scrollTop) * lineHeight;
        } else {
            highlightY = -1;
        }
        if (confirmActive) highlightY = -1;
        needsRepaint = true;
        return true;
    }

    /**
     * Returns false and opens a confirmation when the item needs one.
     */
    private static boolean canUseItem(int idx) {
        // Each action has four shorts starting at 0x211: type, data (1 asks for confirmation), a
        // skip flag for the cursor, and a label index.
        short needsConfirm = resourceIndex[0x211 + (idx * 4 + 1)];
        if (!confirmActive && needsConfirm == 1) {
            confirmActive = true; confirmAction = idx;
            confirmText = getConfirmText(confirmAction);
            if (confirmText == null)
                confirmText = replaceToken(labels[4], labels[resourceIndex[0x211 + (idx * 4 + 3)]], 1);
            layoutWrappedText(0, confirmText, 0x7C, 175 - fontHeight(1024) - 3 - 46, false); pageIndex = 0; return false;
        }
        return true;
    }

    private static void applyAction(int id, int mode) {
        short type, data; data = resourceIndex[0x211 + (id * 4 + 1)]; type = resourceIndex[0x211 + id * 4];
        if ((type == 1) && (mode == 1)) pushState(data);
        if ((type == 4) && (mode == 1)) {
            // Toggles the option byte between 0 and 1 and saves it right away.
            settings[data] = (byte)(1 - settings[data]);
            saveOptions();
            if (data == 0) stopSound();
            if (data == 1) { if (settings[1] != 0) vibrate(0xD2); }
            onSettingToggled(data);
        }
        if ((type == 2) && (mode == 1) && canUseItem(id)) handleAction(id);
        if ((type == 3) && (mode == 1) && canUseItem(id)) handleMenuCommand(id);
    }

    /**
     * Runs a menu action.
     */
    private static void handleAction(int id) {
        if (id == 11) menuClosed = true;
        if (id == 5) notifyDestroy();
        if (id == 13) popState();
        // Confirming runs the stored action; confirmActive is cleared only afterwards, so canUseItem does
        // not ask again.
        if (id == 14) { applyAction(confirmAction, 1); confirmActive = false; }
        if (id == 15) confirmActive = false;
        if (id == 7) resetAllScores();
        if (id == 9) settings[0] = 1;
    }

    // =========================================================================
    // INPUT HANDLING
    // =========================================================================

    /**
     * Handles a key press in the menu.
     */
    private static void handleInput(int keyCode) {
        int step;
        int mode;

        if (confirmActive) {
            if (matchesKey(keyCode, 0x40012)) applyAction(14, 1);
            if (matchesKey(keyCode, 0x3B)) applyAction(15, 1);
            if (matchesKey(keyCode, 0x2000E)) { if (--pageIndex < 0) pageIndex = 0; }
            // pageIndex is kept in 0..pageCount - 1 while the confirmation is open.
            if (matchesKey(keyCode, 0x20010)) { if (++pageIndex >= (pageCount - 1)) pageIndex = pageCount - 1; }
            return;
        }
        if (introScreenActive) {
            if (introStarted) { if (matchesKey(keyCode, 0x50018)) { introScreenActive = false; refreshScene(); clearKeys(); } }
            return;
        }
        step = 0;
        switch (menuType) {
            case 0:
                if (matchesKey(keyCode, 0x2000E)) step = -1;
                if (matchesKey(keyCode, 0x20010)) step = 1;
                // Moves past items whose skip flag is non-zero, wrapping at both ends. If every
                // item is skipped this never ends.
                while (step != 0) {
                    blinkOn = true; lastBlinkTime = elapsedMillis; cursor += step;
                    if (cursor < 0) cursor = itemCount - 1;
                    if (cursor >= itemCount) cursor = 0;
                    if (resourceIndex[0x211 + (visibleItems[cursor] * 4 + 2)] == 0) break;
                }
                if (matchesKey(keyCode, 0x40012) || matchesKey(keyCode, 0x2001D) || matchesKey(keyCode, 0x2001F)) {
                    mode = 1;
                    // mode 1 is the select key, 2 and 3 the two other key lists; applyAction acts
                    // only on mode 1.
                    if (!matchesKey(keyCode, 0x40012)) { if (matchesKey(keyCode, 0x2001D)) mode = 2; else if (matchesKey(keyCode, 0x2001F)) mode = 3; }
                    applyAction(visibleItems[cursor], mode);
                }
                break;
            case 1:
                if (matchesKey(keyCode, 0x20010)) textScroll++;
                if (matchesKey(keyCode, 0x2000E)) textScroll--;
                if (textScroll > maxScroll) textScroll = maxScroll;
                if (textScroll < 0) textScroll = 0;
                break;
            case 2:
                handleScoreListKey(keyCode, menuStack[menuDepth]);
                if (matchesKey(keyCode, 0x2000E) || matchesKey(keyCode, 0x20010)) {
                    blinkOn = true; lastBlinkTime = elapsedMillis;
                } return;
        }
        if (matchesKey(keyCode, 0x3B)) {
            // Back at the top level either leaves the game (11) or exits (5); deeper levels pop
            // one state.
            if (menuDepth == 0) { if (gameStarted) applyAction(11, 1); else applyAction(5, 1); }
            else applyAction(0xD, 1);
        }
    }

    private static void clearMenuStack() {
        menuDepth = -1;
    }
	/**
	 * Rebuilds the top menu's state from resourceIndex. Type 0 collects items whose state is not 2
	 * (hidden), type 1 lays out text, and type 2 is a custom screen.
	 */
	private static void loadCurrentMenu() {
		int id = menuStack[menuDepth];
		short menuBase = resourceIndex[519 + id];
		menuType = resourceIndex[464 + menuBase];
		menuTitleLabel = resourceIndex[464 + (menuBase + 1)];
		itemCount = 0;
		scrollTop = 0;
		if (menuType == 0) {
			int firstEnabled = -1;
			for (int i = 3; i < resourceIndex[464 + (menuBase + 2)] + 3; i++) {
				short item;
				if ((item = resourceIndex[464 + (menuBase + i)]) != -1 && resourceIndex[529 + (item * 4 + 2)] != 2) {
					visibleItems[itemCount] = item;
					if (firstEnabled == -1 && resourceIndex[529 + (item * 4 + 2)] == 0) {
						firstEnabled = itemCount;
					}
					itemCount++;
				}
			}
			// If the kept cursor lands on a disabled item, it moves to the first enabled one.
			if (resourceIndex[529 + (visibleItems[cursor] * 4 + 2)] != 0 && firstEnabled > -1) {
				cursor = firstEnabled;
			}
		} else if (menuType == 1) {
			String text = "";
			short source = resourceIndex[464 + (menuBase + 2)];
			short param = resourceIndex[464 + (menuBase + 3)];
			switch (source) {
				case 1:
					text = labels[param];
					if (id == 3) {
						text = text + "\n\n" + labels[56];
					}
					break;
				case 2:
					if (param < 256) text = buildScoreText(param);
					break;
				default:
					break;
			}
			// The text area is 124 wide and runs from y 46 down to just above the soft-key row,
			// leaving 3 pixels of gap.
			layoutWrappedText(0, text, 124, 175 - fontHeight(1024) - 3 - 46, false);
			textScroll = 0;
			itemCount++;
		} else if (menuType == 2) {
			setupCustomMenu(id);
		}
		startMenuMusic(id);
	}

	
	/**
	 * Saves the current cursor so popState can return to it. The stack holds 5 levels and depth is
	 * not checked.
	 */
	private static void pushState(int state) {
		if (menuDepth >= 0) {
			cursorStack[menuDepth] = cursor;
		}
		menuDepth++;
		menuStack[menuDepth] = state;
		cursor = 0;
		loadCurrentMenu();
	}

	
	/**
	 * Needs menuDepth to be at least 1 first; the cursor from the parent level is restored.
	 */
	private static void popState() {
		menuDepth--;
		cursor = cursorStack[menuDepth];
		loadCurrentMenu();
	}

	
	private static int absValue(int a) {
		if (a < 0) {
			return -a;
		}
		return a;
	}

	
	private static void drawScrollArrows(boolean up, boolean down) {
		if (loadingBoxPending) {
			return;
		}
		// The arrow height is half the soft-key row height. Shift binds weaker than subtraction,
		// so this is (176 - rowTop) >> 1.
		int h = 176 - (175 - fontHeight(1024)) >> 1;
		int y = 176 - h;
		y--;
		graphics.setColor(540784);
		if (up) {
			fillTriangle(67 - h, y - 1, 67, y - h - 1, 67 + h, y - 1);
		}
		if (down) {
			fillTriangle(67 - h, y + 1, 67, y + h + 1, 67 + h, y + 1);
		}
	}

	
	private static void drawSoftKeys(int left, int right) {
		if (loadingBoxPending) {
			return;
		}
		outlineColor = 3158064;
		graphics.setColor(16777215);
		if (left != -1) {
			drawFlaggedText(1024, labels[left], 4, 175 - fontHeight(1024), 20);
		}
		if (right != -1) {
			drawFlaggedText(1024, labels[right], 128, 175 - fontHeight(1024), 24);
		}
	}

	
	private static void drawMenu() {
		setClipRect(0, 0, 132, 176);
		if (confirmActive) {
			drawTitle();
			graphics.setColor(540784);
			drawWrappedLines(0, 4, 46, pageIndex * linesPerPage);
			boolean up = false;
			if (pageIndex > 0) up = true;
			boolean down = false;
			if (pageIndex < pageCount - 1) down = true;
			drawScrollArrows(up, down);
			drawSoftKeys(2, 3);
			return;
		}
		if (introScreenActive) {
			drawSplash();
			drawSoftKeys(53, -1);
			return;
		}
		menuDrawn = true;
		drawTitle();
		int y = 46;
		int left = -1;
		boolean up = false, down = false;
		int right;
		if (menuDepth > 0) {
			right = 6;
		} else if (gameStarted) {
			right = 9;
		} else {
			right = 8;
		}
		switch (menuType) {
			case 0:
				// Shows at most visibleRows items starting at scrollTop, one font line apart.
				for (int i = scrollTop; i < itemCount && i - scrollTop < visibleRows; i++) {
					int itemBase = visibleItems[i] * 4;
					short kind = resourceIndex[529 + itemBase];
					short ref = resourceIndex[529 + (itemBase + 1)];
					short state = resourceIndex[529 + (itemBase + 2)];
					short textId = resourceIndex[529 + (itemBase + 3)];
					String text = labels[textId];
					int color = 540784;
					if (kind == 4) {
						String prefix = text + " : ";
						if (settings[ref] == 1) text = prefix + labels[10];
						else
							text = prefix + labels[11];
					}
					// State 1 items are greyed and never set a left soft key, even under the
					// cursor.
					if (state == 1) {
						color = 11184810;
					} else if (i == cursor) {
						color = 540784;
						if (kind == 4) {
							left = 7;
						} else if (kind == 5) {
							int enabled = 0;
							if (settings[ref] != 0) enabled = 1;
							left = enabled + 10;
						} else left = 5;
					}
					outlineColor = 0;
					graphics.setColor(color);
					drawFlaggedText(0, text, 66, y, 17);
					y += fontHeight(0);
				}
				if (scrollTop > 0) {
					up = true;
				}
				if (scrollTop < itemCount - visibleRows) {
					down = true;
				}
				drawScrollArrows(up, down);
				drawSoftKeys(left, right);
				return;
			case 1:
				graphics.setColor(540784);
				drawWrappedLines(0, 4, 46, textScroll);
				if (textScroll > 0) {
					up = true;
				}
				if (textScroll < maxScroll) {
					down = true;
				}
				drawScrollArrows(up, down);
				drawSoftKeys(-1, right);
				return;
			case 2:
				drawScoreList(menuStack[menuDepth]);
				break;
			default:
				break;
		}
	}

	
	/**
	 * Returns the 0-based slot the new score took, or -1 when it beats none of the 10 stored
	 * scores. A nonzero customOrderValue1 keeps at most one entry per value: that entry moves up,
	 * or the insert is skipped when it already ranks higher.
	 */
	private static int insertScore(int table, String name, int score, int level,
			int customOrderValue1, String customOrderValue2) {
		if (scoreTable != table || scoreData == null) {
			loadScores(table);
		}

		int rank = -1;
		int i = 0;
		while (i < 10) {
			if (score <= scoreData[i]) {
				i++;
				continue;
			}
			if (customOrderValue1 == 0) {
				// Shifting from slot 8 down to i moves every column down one row and drops the old
				// tenth entry.
				for (int k = 8; k >= i; k--) {
					for (int l = 0; l < 5; l++) {
						scoreData[k + 1 + 10 * l] = scoreData[k + 10 * l];
					}
					for (int l = 0; l < 2; l++) {
						scoreNames[k + 1 + 10 * l] = scoreNames[k + 10 * l];
					}
				}
			} else {
				int existing = -1;
				for (int l = 0; l < 10; l++) {
					if (scoreData[l + 10 * 4] == customOrderValue1) {
						existing = l;
					}
				}
				if (existing == -1) {
					for (int k = 8; k >= i; k--) {
						for (int l = 0; l < 5; l++) {
							scoreData[k + 1 + 10 * l] = scoreData[k + 10 * l];
						}
						for (int l = 0; l < 2; l++) {
							scoreNames[k + 1 + 10 * l] = scoreNames[k + 10 * l];
						}
					}
				} else {
					// the same custom entry already ranks higher
					if (existing < i) {
						break;
					}
					if (existing > i) {
						// Only the rows between the new slot and the old entry for the same custom
						// value move down; the old entry's row is overwritten, so the table never
						// holds that value twice.
						for (int k = existing - 1; k >= i; k--) {
							for (int l = 0; l < 5; l++) {
								scoreData[k + 1 + 10 * l] = scoreData[k + 10 * l];
							}
							for (int l = 0; l < 2; l++) {
								scoreNames[k + 1 + 10 * l] = scoreNames[k + 10 * l];
							}
						}
					}
				}
			}

			scoreData[i] = score;
			// This rank is a placeholder; the loop below rewrites every rank.
			scoreData[i + 10] = i;
			scoreData[i + 10 * 2] = level;
			scoreData[i + 10 * 3] = (int) (System.currentTimeMillis() / 1000L);
			scoreData[i + 10 * 4] = customOrderValue1;
			scoreNames[i] = name;
			scoreNames[i + 10] = ((customOrderValue2 == null) ? "" : customOrderValue2);

			rank = i;
			break;
		}

		if (rank < 0) {
			return -1;
		}

		int prevRank = 1;
		int prevScore = -1;

		// equal custom scores share a rank number
		for (int k = 0; k < 10; k++) {
			// Rank numbers are 1-based. Tied custom scores reuse the rank of the first entry in
			// the tie, so ranks 1, 2, 2, 4 are possible. Entries without a custom value always get
			// their own position.
			if (scoreData[k] == prevScore && scoreData[k + 10 * 4] != 0) {
				scoreData[k + 10] = prevRank;
			} else {
				scoreData[k + 10] = k + 1;
				prevRank = k + 1;
				prevScore = scoreData[k];
			}
		}

		saveScores();

		return rank;
	}

	
	/**
	 * The record name is "420" followed by the table number. Returns false only when no record
	 * exists; the table is then filled with defaults and saved.
	 */
	private static boolean loadScores(int table) {
		if (scoreData == null) {
			scoreData = new int[10 * 5];
			scoreNames = new String[10 * 2];
		}
		scoreTable = table;
		byte[] data;
		if ((data = readRecord(new StringBuffer("420").append(scoreTable).toString())) != null) {
			try {
				recordBytesIn = new ByteArrayInputStream(data);
				recordIn = new DataInputStream(recordBytesIn);
				// The read order must match saveScores: all 50 ints, then all 20 strings.
				for (int i = 0; i < scoreData.length; i++) {
					scoreData[i] = recordIn.readInt();
				}
				for (int i = 0; i < scoreNames.length; i++) {
					scoreNames[i] = recordIn.readUTF();
				}
				recordBytesIn = null;
				recordIn = null;
				return true;
			}
			catch (Exception ex) {
			}
			return true;
		}
		resetScoreTable(table);
		return false;
	}

	
	/**
	 * A negative scoreTable means no table is loaded, so nothing is written.
	 */
	private static boolean saveScores() {
		if (scoreTable < 0) {
			return false;
		}
		try {
			recordBytesOut = new ByteArrayOutputStream();
			recordOut = new DataOutputStream(recordBytesOut);
			for (int i = 0; i < scoreData.length; i++) {
				recordOut.writeInt(scoreData[i]);
			}
			for (int i = 0; i < scoreNames.length; i++) {
				recordOut.writeUTF(scoreNames[i]);
			}
			byte[] data = recordBytesOut.toByteArray();
			recordBytesOut = null;
			recordOut = null;

			return writeRecord(new StringBuffer("420").append(scoreTable).toString(), data);
		}
		catch (Exception ex) {
		}
		return false;
	}

	
	private static void resetAllScores() {
		// resetScoreTable changes scoreTable, so the current table number is saved first and
		// restored afterwards.
		int savedTable = scoreTable;
		for (int i = 0; i < 1; i++) {
			resetScoreTable(i);
		}
		scoreTable = savedTable;
	}

	
	private static void resetScoreTable(int table) {
		if (scoreData == null) {
			scoreData = new int[10 * 5];
			scoreNames = new String[10 * 2];
		}
		scoreTable = table;

		for (int i = 0; i < 10; i++) {
			scoreData[i + 10] = i + 1;
			scoreData[i] = defaultScore(i);
			scoreData[i + 10 * 2] = initialScore();
			scoreNames[i] = defaultPlayerName();
			scoreData[i + 10 * 4] = 0;
			scoreData[i + 10 * 3] = (int) (System.currentTimeMillis() / 1000L);
			scoreNames[i + 10] = "";
		}

		saveScores();
	}

	
	private static String buildScoreText(int table) {
		if (scoreTable != table) {
			loadScores(table);
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			buffer.append('\u0014');
			buffer.append(scoreData[i + 10]);
			buffer.append(' ');
			buffer.append(scoreNames[i]);
			buffer.append('\u0015');
			buffer.append(scoreData[i]);
		}
		return buffer.toString();
	}

	
	// \u0014, \u0015 and \u0016 switch the line anchor; \u0015 after \u0014 starts a right-aligned value
	private static void layoutWrappedText(int font, String text, int width, int height, boolean save) {
		if (save) {
			savedFont = font;
			savedText = text;
			savedWidth = width;
			savedHeight = height;
		}
		int pos = 0;
		int lastBreak = -1;
		int lastSpace = -1;
		int anchor = 17;
		// Only 150 lines are kept, and the layout loop does not check lineCount against that
		// limit, so callers must keep texts short enough.
		for (int i = 0; i < 150; i++) {
			lineTexts[i] = null;
			lineValues[i] = null;
		}
		System.gc();

		lineWidth = width;
		linesPerPage = height / fontHeight(font);
		if (linesPerPage < 1) {
			linesPerPage = 1;
		}
		lineCount = 0;
		String labelText = null;
		int valueSep = -1;
		int printableSeen = 0;
		int lastFrameTime = (int) System.currentTimeMillis();
		layoutReady = false;
		for (; pos < text.length(); pos++) {
			// While layout runs, the screen is redrawn about every 250 ms, unless a started game
			// has locked refreshing.
			if ((!gameStarted || !inGame && gameStarted)
					&& (int) (System.currentTimeMillis() - lastFrameTime) > 250) {
				requestLoadingBox();
				lastFrameTime = (int) System.currentTimeMillis();
			}
			int breakLine = 1;
			int cutWord = 0;
			int lineEnd = pos;
			int nextAnchor = -1;
			char ch;
			if ((ch = text.charAt(pos)) != '\n') {
				if (ch == '\u0014') {
					nextAnchor = 20;
				} else if (ch == '\u0016') {
					nextAnchor = 17;
				} else if (ch == '\u0015') {
					if (anchor == 20 && valueSep < 0) {
						labelText = text.substring(lastBreak + 1, pos);
						valueSep = pos;
						breakLine = 0;
						ch = ' ';
					} else {
						nextAnchor = 24;
					}
				} else {
					printableSeen = 1;
					breakLine = 0;
				}
			}
			// A control character seen before any printable text on the line only changes the
			// anchor. lastBreak moves past it so it never shows up in the line text.
			if (printableSeen == 0 && nextAnchor != -1) {
				anchor = nextAnchor;
				breakLine = 0;
				nextAnchor = -1;
				lastBreak++;
			} else if (breakLine == 0
					&& textWidth(font, text.substring(lastBreak + 1, pos + 1)) >= lineWidth) {
				breakLine = 1;
				if (valueSep >= 0) {
					lineEnd = valueSep;
					valueSep = -1;
					nextAnchor = 24;
				} else if (lastSpace != -1) {
					lineEnd = lastSpace;
				} else {
					// With no space to break at, the word is cut before the current character.
					// cutWord backs lastBreak up by one so that character starts the next line.
					lineEnd = pos - 1;
					cutWord = 1;
				}
			}
			if (ch == ' ') {
				lastSpace = pos;
			}
			if (breakLine == 0 && pos == text.length() - 1) {
				breakLine = 1;
				lineEnd = text.length();
			}
			if (breakLine != 0) {
				if (valueSep >= 0) {
					lineTexts[lineCount] = labelText;
					lineValues[lineCount] = text.substring(valueSep + 1, lineEnd);
					lineAnchors[lineCount] = -65535;
					valueSep = -1;
				} else {
					lineTexts[lineCount] = text.substring(lastBreak + 1, lineEnd);
					lineAnchors[lineCount] = anchor;
				}
				lastBreak = lineEnd;
				// pos jumps to the break point and the loop's increment moves past it, so a
				// breaking space or newline is dropped from both lines.
				pos = lineEnd;
				if (cutWord != 0) {
					lastBreak--;
				}
				lineCount++;
				lastSpace = -1;
				printableSeen = 0;
				if (nextAnchor != -1) {
					anchor = nextAnchor;
				}
				int w;
				if ((w = textWidth(font, lineTexts[lineCount - 1])) > maxLineWidth) maxLineWidth = w;
			}
		}
		pageCount = 0;
		// This rounds up: 7 lines at 3 per page gives 3 pages, and 0 lines gives 0 pages.
		while (pageCount * linesPerPage < lineCount) {
			pageCount++;
		}
		// maxScroll goes negative when all lines fit on one page. The scroll methods clamp against
		// it, so neither direction moves then.
		maxScroll = lineCount - linesPerPage;
		layoutReady = true;
		loadingBoxPending = false;
		System.gc();
	}

	
	private static void drawWrappedLines(int font, int x, int y, int firstLine) {
		if (!layoutReady) {
			return;
		}
		for (int i = firstLine; (i < firstLine + linesPerPage) && (i < lineCount); i++) {
			if (i >= 0 && i < 150) {
				int anchor = lineAnchors[i];
				int x1 = x;
				boolean hasValue = false;
				// Anchor -65535 marks a label/value line: the label is drawn with anchor 20 and
				// the value right-anchored one lineWidth further on.
				if (anchor == -65535) {
					anchor = 20;
					hasValue = true;
				}
				// Anchor bit 1 centres the line and bit 8 right-aligns it within lineWidth; anchor
				// 17 has bit 1 set and anchor 24 has bit 8 set.
				if ((anchor & 1) != 0) {
					x1 = x + (lineWidth >> 1);
				}
				if ((anchor & 8) != 0) {
					x1 = x + lineWidth;
				}
				drawFlaggedText(font, lineTexts[i], x1, y, anchor);
				if (hasValue) {
					drawFlaggedText(font, lineValues[i], x1 + lineWidth, y, 24);
				}
				y += fontHeight(font);
			}
		}
	}

	
	private static void drawTextWithBox(int font, String text, int x, int y, int w, int h, int marginX,
			int marginY, int flags, boolean save) {
		maxLineWidth = 0;
		layoutWrappedText(font, text, w - marginX * 2, h - marginY * 2, save);
		boxX = x + marginX;
		boxY = y + marginY;
		boxWidth = w - marginX * 2;
		boxHeight = h - marginY * 2;
		textX = boxX;
		textY = boxY;
		int textHeight;
		// Text shorter than the box is centred vertically.
		if ((textHeight = lineCount * fontHeight(font)) < boxHeight) {
			textY += (boxHeight >> 1) - (textHeight >> 1);
		}
		// Flags 4 and 8 shrink the box height to the text, but only for single-page text. Flags 1
		// and 2 shrink the width to the widest line.
		if (flags != 0) {
			if (pageCount == 1) {
				int spareHeight = h - marginY * 2 - textHeight;
				if (((flags & 4) != 0) && ((flags & 8) != 0)) {
					boxY += spareHeight >> 1;
					boxHeight -= spareHeight;
				} else if ((flags & 4) != 0) {
					textY = boxY + boxHeight - textHeight;
					boxY = textY;
					boxHeight = textHeight;
				} else if ((flags & 8) != 0) {
					textY = boxY;
					boxHeight = textHeight;
				}
			}
			int spareWidth = w - marginX * 2 - maxLineWidth;
			if (((flags & 1) != 0) && ((flags & 2) != 0)) {
				boxX += spareWidth >> 1;
				boxWidth -= spareWidth;
			} else if ((flags & 1) != 0) {
				boxX += spareWidth >> 1;
				boxWidth -= spareWidth >> 1;
			} else if ((flags & 2) != 0) {
				boxWidth -= spareWidth >> 1;
			}
		}
		boxX -= marginX;
		boxY -= marginY;
		boxWidth += marginX * 2;
		boxHeight += marginY * 2;
		boxFont = font;
		boxScroll = 0;
	}

	
	private static boolean scrollBoxByLine(int direction) {
		if (direction == 2 && ++boxScroll > maxScroll) {
			boxScroll = maxScroll;
			return false;
		}
		if (direction == 4 && --boxScroll < 0) {
			boxScroll = 0;
			return false;
		}
		return true;
	}

	
	private static boolean scrollBoxByPage(int direction) {
		// Paging forward is refused only when it would pass the last line; the last page may then
		// show fewer lines than linesPerPage.
		if (direction == 1 && (boxScroll += linesPerPage) > maxScroll + linesPerPage - 1) {
			boxScroll -= linesPerPage;
			return false;
		}
		if (direction == 3 && (boxScroll -= linesPerPage) < 0) {
			boxScroll += linesPerPage;
			return false;
		}
		return true;
	}

	
	private static void initTextInput() {
		if (!inputEdited) {
			inputEdited = true;
			inputText = "";
		}
	}

	
	/**
	 * Runs its own frame loop until input is confirmed or the game thread stops, and returns the
	 * text so far. inGame is cleared meanwhile and restored at the end.
	 */
	private static String textInput(String header, String defaultText, int mode, int maxLength) {
		keyChars = loadByteBlock(0, 0, 51, null);
		keyCharOffsets = loadByteBlock(0, 51, 11, null);
		inputMaxLength = maxLength;
		inputText = (defaultText == null) ? "" : defaultText;
		charCycle = 0;
		textInputActive = true;
		inputDone = false;
		lastKeySlot = -1;
		lastKeyTime = elapsedMillis;
		boolean wasInGame = inGame;
		inGame = false;
		clearKeys();
		needsRepaint = true;
		fullRepaint = true;
		inputEdited = false;
		for (; (!inputDone) && gameThread != null; needsRepaint = false) {
			while (suspended) {
				try {
					Thread.sleep(100L);
				}
				catch (Exception ex) {
				}
				if (gameThread == null) {
					break;
				}
			}
			updateFrameTiming();
			processKeys();
			if (gameThread == null) {
				break;
			}
			instance.requestRedraw();
			// Waits until the frame has been shown and no further repaint was asked for.
			do {
				keyEventPending = false;
				try {
					Thread.yield();
				}
				catch (Exception ex) {
				}
			} while (!paintDone || keyEventPending);
		}

		keyChars = null;
		keyCharOffsets = null;
		textInputActive = false;
		inGame = wasInGame;
		return inputText;
	}

	
	// multi-tap entry: repeated presses of one key within a second cycle through its characters
	private static void handleKey(int key) {
		if (matchesKey(key, 1)) {
			lastKeySlot = -1;
			return;
		}
		int digit;
		if ((digit = keyToDigit(key)) != -1) {
			initTextInput();
			if ((lastKeySlot == digit) && (elapsedMillis - lastKeyTime < 1000)) {
				// The cycle wraps after the key's character count, taken from the gap between
				// consecutive offsets, and the new character replaces the last one.
				if (++charCycle == keyCharOffsets[digit + 1] - keyCharOffsets[digit]) {
					charCycle = 0;
				}
				if (inputText.length() > 0) {
					inputText = inputText.substring(0, inputText.length() - 1);
				}
				inputText += (char) keyChars[keyCharOffsets[digit] + charCycle];
			}
			else if ((lastKeySlot != digit) || (elapsedMillis - lastKeyTime >= 1000)) {
				charCycle = 0;
				// At the length limit, the last character is replaced instead of appended.
				if (inputText.length() == inputMaxLength) {
					inputText = inputText.substring(0, inputText.length() - 1);
				}
				inputText += (char) keyChars[keyCharOffsets[digit] + charCycle];
			}
			lastKeyTime = elapsedMillis;
			lastKeySlot = digit;
			return;
		}
		if (matchesKey(key, 262162)) {
			inputDone = true;
			return;
		}
		if (matchesKey(key, 131105)) {
			initTextInput();
			if (inputText.length() > 0) {
				inputText = inputText.substring(0, inputText.length() - 1);
				charCycle = 0;
				blinkOn = true;
			}
			lastKeyTime = elapsedMillis;
			lastKeySlot = -1;
		}
	}

    private static int nextRandom()
    {
        if (random == null)
        {
            random = new Random();
        }
        return absValue(random.nextInt());
    }

    private static void clearFloatingScores()
    {
        floatingScores = null;
        floatingScoreLabel = null;
        floatingScoreLabelIndex = -1;
    }

    private static void resetFloatingScores()
    {
        floatingScoreNext = 0;
        if (floatingScores == null)
        {
            floatingScores = new int[48];
        }
        // Only the expiry field is cleared, since a slot whose expiry is not after gameTime is
        // never drawn.
        for (int slot = 0; slot < 12; slot++)
        {
            floatingScores[slot * 4 + 3] = 0;
        }
        floatingScoreLabel = null;
        floatingScoreLabelIndex = -1;
    }

    // Each floating score takes 4 ints: x, y, value and expiry time
    private static void addFloatingScore(int x, int y, int value)
    {
        // A score that reuses the labeled slot does not take its label.
        if (floatingScoreNext == floatingScoreLabelIndex)
        {
            floatingScoreLabelIndex = -1;
        }
        floatingScores[floatingScoreNext * 4] = x;
        floatingScores[floatingScoreNext * 4 + 1] = y;
        floatingScores[floatingScoreNext * 4 + 2] = value;
        floatingScores[floatingScoreNext * 4 + 3] = gameTime + 900;
        // There are 12 slots in a ring, so the thirteenth score overwrites the oldest.
        if (++floatingScoreNext == 12)
        {
            floatingScoreNext = 0;
        }
    }

    private static void addLabeledFloatingScore(int x, int y, int value, String label)
    {
        int slot = floatingScoreNext;
        addFloatingScore(x, y, value);
        floatingScoreLabelIndex = slot;
        floatingScoreLabel = label;
    }

    private static void drawFloatingScores()
    {
        for (int slot = 0; slot < 12; slot++)
        {
            if (floatingScores[slot * 4 + 3] > gameTime)
            {
                int x = floatingScores[slot * 4];
                // The score rises 22 pixels over its 900 ms life.
                int y = floatingScores[slot * 4 + 1] - 22 + 22 * (floatingScores[slot * 4 + 3] - gameTime) / 900;
                drawNumber(floatingScores[slot * 4 + 2], x, y, 59, 3, 69);
                if (slot == floatingScoreLabelIndex)
                {
                    outlineColor = 6048540;
                    graphics.setColor(16372232);
                    y -= 4;
                    drawFlaggedText(1024, floatingScoreLabel, x, y, 33);
                }
            }
        }
    }

    // Approximate square root of value * 256 by Newton's method
    private static int scaledSqrt(int value)
    {
        int guess = value;
        while (true)
        {
            if (guess == 0)
            {
                guess = 1;
            }
            // Newton step on value * 256: next = (guess + value*256/guess) / 2. It stops once two
            // guesses differ by less than 256, so the result is close, not exact. Example: value
            // 100 converges near 160, since 160*160 = 25600. A guess of zero is bumped to 1 to
            // avoid dividing by zero.
            int next = guess + (value << 8) / guess >> 1;
            if (guess - next < 256 && next - guess < 256)
            {
                return next;
            }
            guess = next;
        }
    }

    private static void clearParticles()
    {
        particles = null;
    }

    private static void initParticles()
    {
        if (particles == null)
        {
            particles = new int[280];
        }
        resetParticles();
    }

    private static void resetParticles()
    {
        particleNext = 0;
        for (int particle = 0; particle < 40; particle++)
        {
            particles[7 * particle + 5] = -1;
        }
    }

    // Each particle takes 7 ints: x, y, velocity x, velocity y, color, expiry time and sprite frame (-1 for a dot)
    private static void addSpriteParticle(int x, int y, int velocityX, int velocityY, int lifetime, int spriteFrame)
    {
        int index = particleNext;
        // Screen x becomes fixed point around the centre (66, 80). One pixel is 262144/14 units,
        // so the 2^18 scale here matches the ">> 18" in drawParticles. Example: x = 80 gives 14 *
        // 262144 / 14 = 262144, which draws back at 66 + 1*14 = 80.
        int fixedX = (x - 66) * 262144 / 14;
        int fixedY = (y - 80) * 262144 / 14;
        particles[7 * index] = fixedX;
        particles[7 * index + 1] = fixedY;
        particles[7 * index + 5] = gameTime + lifetime;
        particles[7 * index + 2] = velocityX;
        particles[7 * index + 3] = velocityY;
        particles[7 * index + 6] = spriteFrame;
        if (++particleNext >= 40)
        {
            particleNext = 0;
        }
        particleLifetime = lifetime;
    }

    private static void addArcParticle(int fromX, int fromY, int toX, int toY, int lifetime, int color)
    {
        int index = particleNext;
        int fixedFromX = (fromX - 66) * 262144 / 14;
        int fixedFromY = (fromY - 80) * 262144 / 14;
        int fixedToX = (toX - 66) * 262144 / 14;
        int fixedToY = (toY - 80) * 262144 / 14;
        particles[7 * index] = fixedFromX;
        particles[7 * index + 1] = fixedFromY;
        particles[7 * index + 5] = gameTime + lifetime;
        // Velocity is set so the particle covers the from-to distance in `lifetime` ms. The extra
        // -5*lifetime/2 on y cancels the downward pull of 5 per ms per ms that updateParticles
        // applies to dot particles, so the arc still ends at the target. A lifetime of zero would
        // divide by zero.
        int velocityX = (fixedToX - fixedFromX) / lifetime;
        int velocityY = (fixedToY - fixedFromY) / lifetime - 5 * lifetime / 2;
        particles[7 * index + 2] = velocityX;
        particles[7 * index + 3] = velocityY;
        particles[7 * index + 4] = color;
        particles[7 * index + 6] = -1;
        if (++particleNext >= 40)
        {
            particleNext = 0;
        }
        particleLifetime = lifetime;
    }

    private static void updateParticles()
    {
        for (int particle = 0; particle < 40; particle++)
        {
            if (particles[7 * particle + 5] != -1)
            {
                particles[7 * particle] += gameTimeStep * particles[7 * particle + 2];
                if (particles[7 * particle + 6] >= 0)
                {
                    // Sprite particles fall with gravity 1 per ms², dots with 5. Each step adds
                    // v*dt + g*dt²/2, then raises the velocity by g*dt.
                    particles[7 * particle + 1] += gameTimeStep * particles[7 * particle + 3] + (gameTimeStep * gameTimeStep >> 1);
                    particles[7 * particle + 3] += gameTimeStep;
                }
                else
                {
                    particles[7 * particle + 1] += gameTimeStep * particles[7 * particle + 3] + (5 * gameTimeStep * gameTimeStep >> 1);
                    particles[7 * particle + 3] += gameTimeStep * 5;
                }
                // A slot stays live through the frame in which it expires and is freed on the next
                // update. An expiry of -1 marks a free slot, so gameTime + lifetime must never
                // equal -1.
                if (gameTime > particles[7 * particle + 5])
                {
                    particles[7 * particle + 5] = -1;
                }
            }
        }
    }

    private static void drawParticles()
    {
        for (int particle = 0; particle < 40; particle++)
        {
            if (particles[7 * particle + 5] != -1)
            {
                // Fixed point back to pixels around (66, 80). Multiplying by 14 before ">> 18"
                // overflows int once a coordinate is far from the centre. That is about ±21 pixels
                // times 2^18/14 times 14 against 2^31, which allows roughly 8000 pixels of travel.
                int x = 66 + (particles[7 * particle] * 14 >> 18);
                int y = 80 + (particles[7 * particle + 1] * 14 >> 18);
                graphics.setColor(particles[7 * particle + 4]);
                int remaining = particles[7 * particle + 5] - gameTime;
                if (particles[7 * particle + 6] >= 0)
                {
                    // The sprite frame cycles through 12 frames every 2000 ms, starting at the
                    // stored base frame.
                    drawSprite(particles[7 * particle + 6] + 12 * (gameTime % 2000) / 2000, x, y, 3, 0);
                }
                else if (remaining < particleLifetime >> 2)
                {
                    graphics.fillRect(x, y, 1, 1);
                }
                else if (remaining < particleLifetime >> 1)
                {
                    graphics.fillRect(x, y, 2, 2);
                }
                else
                {
                    graphics.fillRect(x, y, 3, 3);
                }
            }
        }
    }

    private static void clearStageResults()
    {
        stageResults = null;
    }

    private static void resetStageResults()
    {
        if (stageResults == null)
        {
            stageResults = new byte[48];
        }
        for (int stage = 0; stage < 48; stage++)
        {
            stageResults[stage] = 0;
        }
        transitionEndTime = 0;
    }

    // Centre x of a cell in a grid of 4 columns
    private static int cellCenterX(int cell)
    {
        // Deeply nested layout arithmetic from fixed screen constants (132 wide, 175 bottom) and
        // the font height. It must stay consistent with cellCenterY, drawGround and
        // drawStageMapPage, which repeat the same sub-expressions.
        return 66 - (((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4
                > 128 ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) < 96
                ? 96
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4 > 128
                ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) / 2
                + 4 + cell % 4 * (((((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2
                : 131) * 3 / 4 > 128 ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) < 96
                ? 96
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4 > 128
                ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) - 8)
                / 4) + (((((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3
                / 4 > 128 ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) < 96
                ? 96
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4 > 128
                ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) - 8)
                / 4 >> 1);
    }

    // Centre y of a cell in a grid of 4 columns and rows 24 pixels high
    private static int cellCenterY(int cell)
    {
        // Same panel geometry as drawGround. The row is cell / 4 with a 24-pixel pitch, and text
        // is centred vertically in each row by the font height.
        return (175 - fontHeight(1024)
                - (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) >> 1) - 4
                + (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) - 72 - 2
                + cell / 4 * 24 + fontHeight(0) + (24 - fontHeight(0) >> 1);
    }

    private static void updateStageTransition()
    {
        if (scrollStartTime != -1 && gameTime >= scrollStartTime)
        {
            scrollSpeed += gameTimeStep * scrollAcceleration;
            // The speed never drops below 256 units per ms, so a negative acceleration can slow
            // the scroll but never stall it before it reaches its target.
            if (scrollSpeed < 256)
            {
                scrollSpeed = 256;
            }
            int distance = gameTimeStep * scrollSpeed;
            if (scrollDirection == 1)
            {
                scrollPosition -= distance;
                int scrollPixels;
                // scrollPosition is fixed point with 131072/14 units per pixel. Example: 132
                // pixels corresponds to 132*131072/14 = 1235849.
                if ((scrollPixels = scrollPosition * 14 >> 17) < 132)
                {
                    scrollAcceleration = -1;
                }
                else if (scrollPixels < 264)
                {
                    scrollAcceleration = 0;
                }
                // Scrolling back ends clamped at position 0, and scrollStartTime = -1 marks the
                // scroll as finished.
                if (scrollPixels <= 0)
                {
                    scrollPosition = 0;
                    scrollStartTime = -1;
                }
            }
            else
            {
                scrollPosition += distance;
                int scrollPixels = scrollPosition * 14 >> 17;
                int targetPixels;
                // Each stage is 132 pixels wide. Within the last 66 pixels before stage
                // currentMapPage+1 the scroll decelerates. Reaching the target snaps exactly onto
                // it, starts the result display, and backdates resultStartTime by 2400 ms so the
                // blink and spark timings below have already passed.
                if ((targetPixels = 132 * (currentMapPage + 1)) - scrollPixels < 66)
                {
                    scrollAcceleration = -1;
                    if (scrollPixels >= targetPixels)
                    {
                        scrollPosition = (targetPixels * 131072 + 13) / 14;
                        scrollStartTime = -1;
                        transitionEndTime = gameTime + 2000;
                        resultStartTime = gameTime - 2400;
                    }
                }
            }
        }
        // The spark burst fires in a 150 ms window starting 2200 ms after resultStartTime. Several
        // frames may fall inside this window, and each one adds a burst into the 40-slot ring.
        if (scrollDirection != 1 && level > 1 && gameTime >= resultStartTime + 1800 && sparkPending == 1)
        {
            sparkPending = 0;
        }
        if (scrollDirection != 1 && level > 1 && gameTime >= resultStartTime + 1800 + 400 && gameTime <= resultStartTime + 1800 + 400 + 150)
        {
            int centerX = cellCenterX(resultCell);
            int centerY = cellCenterY(resultCell);
            sparkPending = 0;
            int sparkCount = 6;
            // stageResults holds the previous stage's result at index level - 2. Result 0
            // gives 20 sparks, 1 gives 12, and any other value gives 6.
            if (stageResults[level - 2] == 1)
            {
                sparkCount = 12;
            }
            else if (stageResults[level - 2] == 0)
            {
                sparkCount = 20;
            }
            for (int spark = 0; spark < sparkCount; spark++)
            {
                // A random speed of 80..139 is split into horizontal and vertical parts with h² +
                // v² = speed². scaledSqrt returns the root scaled by 16, and ">> 1" makes it 8x,
                // matching horizontal << 3. Bits 1 and 0 of one random value choose the signs.
                int speed = 80 + nextRandom() % 60;
                int horizontal = nextRandom() % speed;
                int vertical = scaledSqrt(speed * speed - horizontal * horizontal) >> 1;
                int velocityX = horizontal << 3;
                int signBits;
                if (((signBits = nextRandom()) & 2) == 0)
                {
                    velocityX = -velocityX;
                }
                if ((signBits & 1) == 0)
                {
                    vertical = -vertical;
                }
                addSpriteParticle(centerX, centerY, velocityX, vertical, 3000, 8);
            }
        }
        updateParticles();
    }

    private static void drawStageTransition()
    {
        int scrollPixels = scrollPosition * 14 >> 17;
        // While scrolling back, all four stages are drawn side by side 132 pixels apart. While
        // scrolling forward, only the current and next stage are drawn.
        if (scrollDirection == 1 && gameTime >= scrollStartTime && scrollStartTime != -1)
        {
            drawGrid(-scrollPixels);
            drawStageMapPage(0, 66 - scrollPixels);
            drawStageMapPage(1, 66 - scrollPixels + 132);
            drawStageMapPage(2, 66 - scrollPixels + 264);
            drawStageMapPage(3, 66 - scrollPixels + 396);
            drawGround(-scrollPixels);
        }
        else if (scrollDirection == 2 && gameTime >= scrollStartTime)
        {
            if (scrollStartTime != -1)
            {
                drawGrid(-scrollPixels);
                drawGround(-scrollPixels);
                drawStageMapPage(currentMapPage, 66 - scrollPixels + currentMapPage * 132);
                drawStageMapPage(currentMapPage + 1, 66 - scrollPixels + (currentMapPage + 1) * 132);
                drawResultMark(scrollPixels);
            }
            else
            {
                drawGrid(-scrollPixels);
                drawGround(-scrollPixels);
                drawStageMapPage(currentMapPage + 1, 66);
                drawResultMark(scrollPixels);
            }
        }
        else
        {
            drawGrid(-scrollPixels);
            drawGround(-scrollPixels);
            drawStageMapPage(currentMapPage, 66);
            drawResultMark(scrollPixels);
        }
        int leftX;
        // Markers shift by an eighth of their distance from centre, giving parallax against the
        // scroll.
        int leftParallax = ((leftX = leftMarkerX - scrollPixels) - 66) / 8;
        drawSprite(324, leftX + leftParallax, 175 - fontHeight(1024) + 1, 33, 0);
        int rightX;
        int rightParallax = ((rightX = rightMarkerX - scrollPixels) - 66) / 8;
        drawSprite(325, rightX + rightParallax, 175 - fontHeight(1024) + 1, 33, 0);
        drawSprite(325, rightX + rightParallax + 25 + 1, 175 - fontHeight(1024) + 1, 33, 0);
        // The result message blinks at 200 ms on and off for its first 800 ms, stays shown until
        // 1800 ms, then gives way to the result mark.
        if (level > 1 && gameTime < resultStartTime + 1800)
        {
            int visible = 1;
            if (gameTime < resultStartTime + 800)
            {
                int elapsed = gameTime - resultStartTime;
                int blinkOn = 0;
                if (elapsed % 400 < 200)
                {
                    blinkOn = 1;
                }
                visible = blinkOn;
            }
            if (visible != 0)
            {
                String message;
                if (stageResults[level - 2] == 0)
                {
                    message = labels[143];
                }
                else if (stageResults[level - 2] == 1)
                {
                    message = labels[142];
                }
                else
                {
                    message = labels[141];
                }
                int width = textWidth(1025, message);
                int height = fontHeight(1025);
                int centerY = cellCenterY(4);
                // The height is rounded up to even so the panel and text halves centre on the same
                // pixel.
                if (height % 2 == 1)
                {
                    height++;
                }
                drawBackdrop(66, centerY, width * 5 >> 2, height * 6 >> 2);
                graphics.setColor(1289471);
                outlineColor = 17370;
                drawFlaggedText(1025, message, 66, cellCenterY(4) - (height >> 1), 17);
            }
        }
        drawSoftKeys(32, 35);
    }

    private static void drawResultMark(int scrollPixels)
    {
        if (level < 2)
        {
            return;
        }
        if (gameTime < resultStartTime + 1800)
        {
            return;
        }
        drawParticles();
        int visible = 1;
        // The mark blinks for 400 ms after 1800 ms. This blink follows the absolute time, not the
        // elapsed time.
        if (gameTime < resultStartTime + 1800 + 400)
        {
            int blinkOn = 0;
            if (gameTime % 400 < 200)
            {
                blinkOn = 1;
            }
            visible = blinkOn;
        }
        if (visible != 0)
        {
            int centerX = cellCenterX(resultCell);
            int centerY = cellCenterY(resultCell);
            int markX = centerX + (currentMapPage * 132 - scrollPixels);
            // The sprite frame is 317 plus the stored result, so results must stay within the
            // frames that follow 317.
            drawSprite(317 + stageResults[level - 2], markX, centerY, 3, 0);
        }
    }

    private static void drawGround(int offset)
    {
        int groundY;
        // The ground line sits just below the stage area, clamped between y 136 and the top of the
        // bottom text band.
        if ((groundY = (175 - fontHeight(1024)
                - (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) >> 1) - 4
                + (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) + 6 + 4)
                > 175 - fontHeight(1024) - 1)
        {
            groundY = 175 - fontHeight(1024) - 1;
        }
        if (groundY < 136)
        {
            groundY = 136;
        }
        fillVerticalGradient(0, groundY, 132, 176 - groundY, 13994805, 16494159, 8);
        graphics.setColor(10172930);
        graphics.drawLine(0, groundY, 132, groundY);
        graphics.setColor(13994805);
        // Perspective lines repeat every 24 pixels from the scroll offset and slant outward in
        // proportion to their distance from centre x 66.
        for (int lineX = offset; lineX < 132; lineX += 24)
        {
            graphics.drawLine(lineX, groundY + 1, lineX + (lineX - 66 >> 1), 176);
        }
        int gap = 2;
        // The horizontal lines are spaced at doubling gaps of 2, 4, 8 and so on down to the bottom
        // edge at 176.
        while (groundY < 176)
        {
            groundY += gap;
            fillHLine(0, groundY, 132);
            gap *= 2;
        }
    }
    // Draws one page of the stage map centred at centerX: a framed window with a title
    // and a 3 x 4 grid of labelled cells. The panel size follows the height of font 1024.
    private static void drawStageMapPage(int page, int centerX) {
        // The page is skipped only when it lies wholly off a 132-pixel-wide area. A 66-pixel
        // half-width is assumed here, not the computed panel width. With page slides, a page whose
        // centre is within 66 pixels of either edge is still drawn.
        if (centerX - 66 > 132) {
            return;
        }
        if (centerX + 66 < 0) {
            return;
        }
        // Three offset copies are drawn, shifted 6, 4 and then 2 pixels right and down. Each later
        // one covers most of the one before, leaving a stepped shadow below and right of the
        // panel. The panel body is painted after this loop, so it sits on top.
        for (int layer = 3; layer > 0; layer--) {
            graphics.setColor(16777215);
            // Let F = fontHeight(1024) and A = 170 - F. The panel height H is 131 when A >= 131.
            // Otherwise H is halfway between A and 96: A - (A - 96) / 2. The width W is H * 3 / 4,
            // replaced by A if that exceeds 128, and raised to 96 if below 96. The top edge is
            // ((175 - F - H) >> 1) - 4. Example, F = 16: A = 154, H = 131, W = 98, top = 10.
            // Example, F = 45: A = 125, H = 111, and 83 is raised to W = 96. Every inline copy of
            // this expression must stay identical, or the frame, grid and corners drift apart.
            graphics.fillRect(centerX - ((((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131)
                    * 3 / 4 > 128 ? 175 - fontHeight(1024) - 5
                    : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4)
                    < 96 ? 96
                    : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4
                    > 128 ? 175 - fontHeight(1024) - 5
                    : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4)
                    >> 1) + 2 * layer,
                    (175 - fontHeight(1024)
                    - (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) >> 1) - 4
                    + 2 * layer,
                    ((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4
                    > 128 ? 175 - fontHeight(1024) - 5
                    : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4)
                    < 96 ? 96
                    : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4
                    > 128 ? 175 - fontHeight(1024) - 5
                    : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4,
                    131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131);
            graphics.setColor(241130);
            graphics.drawRect(centerX - ((((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131)
                    * 3 / 4 > 128 ? 175 - fontHeight(1024) - 5
                    : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4)
                    < 96 ? 96
                    : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4
                    > 128 ? 175 - fontHeight(1024) - 5
                    : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4)
                    >> 1) + 2 * layer,
                    (175 - fontHeight(1024)
                    - (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) >> 1) - 4
                    + 2 * layer,
                    ((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4
                    > 128 ? 175 - fontHeight(1024) - 5
                    : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4)
                    < 96 ? 96
                    : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4
                    > 128 ? 175 - fontHeight(1024) - 5
                    : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4,
                    131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131);
            graphics.setColor(241130);
            // This third rectangle is only 2 pixels tall and lies 3 pixels above each shadow copy.
            // It gives the shadow a top edge line.
            graphics.drawRect(centerX - ((((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131)
                    * 3 / 4 > 128 ? 175 - fontHeight(1024) - 5
                    : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4)
                    < 96 ? 96
                    : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4
                    > 128 ? 175 - fontHeight(1024) - 5
                    : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4)
                    >> 1) + 2 * layer,
                    (175 - fontHeight(1024)
                    - (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) >> 1) - 4
                    + 2 * layer - 3,
                    ((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4
                    > 128 ? 175 - fontHeight(1024) - 5
                    : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4)
                    < 96 ? 96
                    : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4
                    > 128 ? 175 - fontHeight(1024) - 5
                    : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4,
                    2);
        }
        int gridY;
        // gridY is the y of the first row of cell labels. The three 24-pixel rows, plus the 2
        // pixel gap, end at the panel bottom (top + H - 72 - 2). The gradient stops one title font
        // height above that, at gradientBottom. With F = 16: gridY = 10 + 131 - 74 = 67 and
        // gradientBottom = 51.
        int gradientBottom = (gridY = (175 - fontHeight(1024)
                - (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) >> 1) - 4
                + (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) - 72 - 2)
                - fontHeight(1024);
        // The gradient fills the title area from the panel top down to gradientBottom. The flat
        // fillRect below then paints the rest, using the last colour the gradient helper left set.
        // Reordering these two calls changes that colour.
        fillVerticalGradient(centerX - ((((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4 > 128
                ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) < 96
                ? 96
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4 > 128
                ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) >> 1),
                (175 - fontHeight(1024)
                - (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) >> 1) - 4,
                ((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4 > 128
                ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) < 96
                ? 96
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4 > 128
                ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4,
                gradientBottom - ((175 - fontHeight(1024)
                - (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) >> 1) - 4),
                16776959, 16756220, 8);
        graphics.fillRect(centerX - ((((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131)
                * 3 / 4 > 128 ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) < 96
                ? 96
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4 > 128
                ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) >> 1),
                gradientBottom,
                ((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4 > 128
                ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) < 96
                ? 96
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4 > 128
                ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4,
                (175 - fontHeight(1024)
                - (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) >> 1) - 4
                + (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) - gradientBottom);
        graphics.setColor(241130);
        graphics.drawRect(centerX - ((((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131)
                * 3 / 4 > 128 ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) < 96
                ? 96
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4 > 128
                ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) >> 1),
                (175 - fontHeight(1024)
                - (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) >> 1) - 4,
                ((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4 > 128
                ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) < 96
                ? 96
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4 > 128
                ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4,
                131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131);
        graphics.setColor(241130);
        // This inner border is shifted 1 right and 1 up, with height 2. Drawn after the main
        // frame, it thickens the top edge.
        graphics.drawRect(centerX - ((((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131)
                * 3 / 4 > 128 ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) < 96
                ? 96
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4 > 128
                ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) >> 1)
                + 1,
                (175 - fontHeight(1024)
                - (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) >> 1) - 4 - 1,
                ((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4 > 128
                ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) < 96
                ? 96
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4 > 128
                ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4, 2);
        // The page sprite is vertically centred (anchor 3) midway between half the panel top and
        // the middle of the title band. It uses a different sprite per page (320 + page).
        drawSprite(320 + page, centerX,
                ((175 - fontHeight(1024)
                - (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) >> 1) - 4)
                / 2 + (gridY - fontHeight(1024) >> 1), 3, 0);
        graphics.setColor(636662);
        outlineColor = 16719863;
        // The title is anchored bottom-centre (33) 4 pixels above the first label row. It uses the
        // outline colour set just above, so that assignment must come first.
        drawFlaggedText(1024, labels[42 + page].toUpperCase(), centerX, gridY - 4, 33);
        int cell = 0;
        int highlightCell;
        int highlightOn;
        // This chooses which cell, by its index across all pages, is highlighted, and whether it
        // is shown this frame. For the first 1800 ms after resultStartTime, cell level -
        // 2 is lit steadily. After that the highlight moves to level - 1. Once the scroll has
        // ended (scrollStartTime -1), it blinks: starting 2400 ms after resultStartTime, for 1400
        // ms, lit for the first 200 of every 400. That gives 4 lit phases (0, 400, 800, 1200).
        // Outside that window, or while scrollDirection is 1, it stays lit. While the scroll still
        // runs after 1800 ms, it is off. If level is 0 or 1, the index is negative and no cell matches.
        if (gameTime >= resultStartTime + 1800) {
            highlightCell = level - 1;
            highlightOn = 0;
            if (scrollStartTime == -1) {
                highlightOn = 1;
                int blinkStart = resultStartTime + 1800 + 400 + 200;
                if (scrollDirection != 1 && gameTime >= blinkStart && gameTime < blinkStart + 1400) {
                    int blinkVisible = 0;
                    if ((gameTime - blinkStart) % 400 < 200) {
                        blinkVisible = 1;
                    }
                    highlightOn = blinkVisible;
                }
            }
        } else {
            highlightOn = 1;
            highlightCell = level - 2;
        }
        for (int row = 0; row < 3; row++) {
            // Each row starts 4 pixels inside the panel's left edge. The four columns share W - 8,
            // so each cell is (W - 8) / 4 wide. With W = 98 that is 22, with a 20-pixel filled
            // box.
            int cellX = centerX - ((((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131)
                    * 3 / 4 > 128 ? 175 - fontHeight(1024) - 5
                    : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4)
                    < 96 ? 96
                    : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4
                    > 128 ? 175 - fontHeight(1024) - 5
                    : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4)
                    >> 1) + 4;
            for (int column = 0; column < 4; column++) {
                // Cells are numbered page * 12 + cell, so page 1 holds indices 12 to 23. The
                // highlight and icon tests use this global index.
                if (page * 12 + cell == highlightCell && highlightOn != 0) {
                    graphics.setColor(15466414);
                } else {
                    graphics.setColor(11141038);
                }
                // The cell box starts 12 pixels below the label baseline row and is 12 tall. The
                // label above it is anchored top-centre (17) at gridY.
                graphics.fillRect(cellX + 2, gridY + 12,
                        ((((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3
                        / 4 > 128 ? 175 - fontHeight(1024) - 5
                        : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3
                        / 4) < 96 ? 96
                        : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3
                        / 4 > 128 ? 175 - fontHeight(1024) - 5
                        : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3
                        / 4) - 8) / 4 - 2, 12);
                graphics.setColor(0);
                // Labels are indexed by the per-page cell number, 0 to 11, not the global one.
                // Every page therefore shows the same twelve labels from labels[156] on.
                drawFlaggedText(0, labels[156 + cell],
                        cellX + (((((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131)
                        * 3 / 4 > 128 ? 175 - fontHeight(1024) - 5
                        : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3
                        / 4) < 96 ? 96
                        : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3
                        / 4 > 128 ? 175 - fontHeight(1024) - 5
                        : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3
                        / 4) - 8) / 4 >> 1), gridY, 17);
                // Icons appear only for cells before level - 2. The cell at that index is
                // the one highlighted during the first phase, so it has no icon yet. stageResults
                // must hold at least level - 2 entries.
                if (page * 12 + cell < level - 2) {
                    int iconX = cellX + (((((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2
                            : 131) * 3 / 4 > 128 ? 175 - fontHeight(1024) - 5
                            : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131)
                            * 3 / 4) < 96 ? 96
                            : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131)
                            * 3 / 4 > 128 ? 175 - fontHeight(1024) - 5
                            : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131)
                            * 3 / 4) - 8) / 4 >> 1);
                    // The icon is centred (anchor 3) in the 24-pixel row, below the small-font
                    // label line.
                    int iconY = gridY + fontHeight(0) + (24 - fontHeight(0) >> 1);
                    drawSprite(317 + stageResults[page * 12 + cell], iconX, iconY, 3, 0);
                }
                cellX += ((((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3
                        / 4 > 128 ? 175 - fontHeight(1024) - 5
                        : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3
                        / 4) < 96 ? 96
                        : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3
                        / 4 > 128 ? 175 - fontHeight(1024) - 5
                        : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3
                        / 4) - 8) / 4;
                cell++;
            }
            gridY += 24;
        }
        // Corner ornaments use the same sprite at the top-left (anchor 20) and top-right (anchor
        // 24). Each is inset 4 pixels from the panel edges.
        drawSprite(21, centerX - ((((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4
                > 128 ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) < 96
                ? 96
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4 > 128
                ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) >> 1)
                + 4,
                (175 - fontHeight(1024)
                - (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) >> 1) - 4 + 4,
                20, 0);
        drawSprite(21, centerX + ((((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4
                > 128 ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) < 96
                ? 96
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4 > 128
                ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) >> 1)
                - 4,
                (175 - fontHeight(1024)
                - (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) >> 1) - 4 + 4,
                24, 0);
    }
    private static void startTransition(int mode) {

        transitionEndTime = -1;

        resultStartTime = gameTime;

        // Levels from 2 upward map to twelve columns per lane, so level 14 gives lane 1 and column
        // 0. Level 1 gives lane 0 and column -1, because Java division truncates toward zero.
        currentMapPage = (level - 2) / 12;
        resultCell = (level - 2) % 12;
        scrollSpeed = 0;
        // Lane 2 gives ((2 * 132 << 17) + 13) / 14 = 2471644, in fixed point with 17 fractional
        // bits; rounding up makes it convert back to exactly 264 pixels.
        scrollPosition = ((currentMapPage * 132 << 17) + 13) / 14;
        if (mode == 1) {


            scrollStartTime = gameTime;
            scrollPosition = 3707465;
            scrollAcceleration = 1;
            leftMarkerX = 124;
            rightMarkerX = 396;
            sparkPending = 0;

        } else if (mode == 2) {


            // Past level 48 a mode 2 request is treated as mode 0, and that 0 is what gets stored
            // in scrollDirection below.
            if (level > 48) {
                mode = 0;
                scrollStartTime = -1;
                transitionEndTime = gameTime + 5000;
            } else {


                // The scroll starts 4200 ms after the transition starts.
                scrollStartTime = gameTime + 1800 + 400 + 2000;
                scrollAcceleration = 1;

            }

        } else {

            scrollStartTime = -1;

            transitionEndTime = gameTime + 5000;

        }

        if (currentMapPage == 0) {

            leftMarkerX = 124;

        } else {
            leftMarkerX = 140;
        }

        if (currentMapPage < 3) {
            rightMarkerX = 388;
        } else {

            rightMarkerX = 384;
        }

        scrollDirection = mode;
        // Level 1 and mode 1 leave stageResults alone; otherwise the entry for level - 2 holds
        // 0 when lostMoney is zero or less, 1 up to 100, and 2 above that.
        if (level > 1 && mode != 1) {

            if (lostMoney <= 0) {

                stageResults[level - 2] = 0;

                // sparkPending is raised only when there is no cost, and only on this path.
                sparkPending = 1;

            } else if (lostMoney <= 100) {
                stageResults[level - 2] = 1;
            } else {

                stageResults[level - 2] = 2;

            }

        }

    }

    private static void endTransition() {

        transitionEndTime = gameTime;

    }

    private static void handleStageMapKeys(int key) {
        if (matchesKey(key, 262152)) {
            endTransition();
        }
        if (isKeyHeld(131072) && boxScroll > 0) {
            scrollBoxByLine(4);
        }
        if (isKeyHeld(131074) && boxScroll < maxScroll) {
            scrollBoxByLine(2);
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
        if (gameTime >= popupDeadline) {
            dismissPopup();
        }
    }

    private static void drawPopup() {
        for (int y = 0; y < 176; y += 13) {
            for (int x = 0; x < 132; x += 13) {
                drawSprite(20, x, y, 20, 0);
            }
        }
        graphics.setColor(0);
        // Centres a picture 47 pixels tall together with a text box whose height is a whole number
        // of small-font lines plus 4, inside the area above the soft keys. The next blocks work
        // out this same value again, so all of them must change together.
        int pictureY = (175 - fontHeight(1024)) / 2 - (47 + ((175 - fontHeight(1024) - 47 - 4 - 2 - 2) / fontHeight(0) * fontHeight(0) + 4)) / 2;
        graphics.fillRect(35, pictureY - 2, 63, 51);
        int pictureY1 = (175 - fontHeight(1024)) / 2 - (47 + ((175 - fontHeight(1024) - 47 - 4 - 2 - 2) / fontHeight(0) * fontHeight(0) + 4)) / 2;
        drawSprite(popupImage, 66, pictureY1, 17, 0);
        int pictureY2 = (175 - fontHeight(1024)) / 2 - (47 + ((175 - fontHeight(1024) - 47 - 4 - 2 - 2) / fontHeight(0) * fontHeight(0) + 4)) / 2;
        graphics.setColor(16777200);
        graphics.fillRect(4, pictureY2 + 47 + 1, 124, (175 - fontHeight(1024) - 47 - 4 - 2 - 2) / fontHeight(0) * fontHeight(0) + 4);
        int pictureY3 = (175 - fontHeight(1024)) / 2 - (47 + ((175 - fontHeight(1024) - 47 - 4 - 2 - 2) / fontHeight(0) * fontHeight(0) + 4)) / 2;
        graphics.setColor(0);
        graphics.drawRect(4, pictureY3 + 47 + 1, 123, (175 - fontHeight(1024) - 47 - 4 - 2 - 2) / fontHeight(0) * fontHeight(0) + 4);
        graphics.setColor(0);
        drawWrappedLines(boxFont, textX, textY, boxScroll);
        drawSoftKeys(32, 35);
        // Arrows are drawn only when scrolling up or down is possible; each side is lit
        // separately.
        if (boxScroll > 0 || boxScroll < maxScroll) {
            boolean upOn = false;
            if (boxScroll > 0) {
                upOn = true;
            }
            boolean downOn = false;
            if (boxScroll < maxScroll) {
                downOn = true;
            }
            drawScrollArrows(upOn, downOn);
        }
    }

    private static void showStoryPopup() {
        String label;
        loadImageGroup(7);
        if (level <= 1) {

            // The first-level popup stays up until it is dismissed; later levels close it after 3
            // seconds.
            popupDeadline = -1;

            label = labels[37];
            popupImage = 396;

        } else {
            popupDeadline = gameTime + 3000;


            label = labels[312];
            popupImage = 397;

        }

        int pictureY = (175 - fontHeight(1024)) / 2 - (47 + ((175 - fontHeight(1024) - 47 - 4 - 2 - 2) / fontHeight(0) * fontHeight(0) + 4)) / 2;
        drawTextWithBox(0, label, 4, pictureY + 47 + 1, 124, (175 - fontHeight(1024) - 47 - 4 - 2 - 2) / fontHeight(0) * fontHeight(0) + 4, 2, 2, 15, true);

    }

    private static void dismissPopup() {
        // Popup 397 moves on to 398 with no timeout; any other popup is marked for dismissal right
        // now, through a deadline that has already passed.
        if (popupImage == 397) {
            popupImage = 398;
            popupDeadline = -1;
        } else {
            popupDeadline = gameTime;

        }
    }

    private static void handlePopupKeys(int key) {
        if (matchesKey(key, 262152)) {
            dismissPopup();
        }
        if (isKeyHeld(131072) && boxScroll > 0) {
            scrollBoxByLine(4);
        }
        if (isKeyHeld(131074) && boxScroll < maxScroll) {
            scrollBoxByLine(2);
        }
    }

    private static void setDayClock(int length) {
        dayLength = length;

        dayTime = 0;

        dayClockRunning = false;
    }

    /**
     * Time counts only while dayClockRunning is set; setDayClock clears it, so the caller has to start
     * it.
     */
    private static void tickDayClock() {
        if (dayClockRunning) {

            dayTime += gameTimeStep;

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
        routeCurve = loadShortBlock(0, 4014, 140, null);
    }

    private static void placePlayerAt(int slot) {
        currentSlot = slot;
        carriedItem = noItem;
        playerSprite = 176;
        lastMoveTime = 0;
        nextFrameTime = gameTime + 5000;

        walking = false;
        // enterSlot sets walking, targetPathIndex and previousSlot; the steps that follow read
        // targetPathIndex, so they must come after this call.
        enterSlot(slot);
        pathIndex = targetPathIndex;
        // Each route entry is two shorts, so point n reads routeCurve[2n] and routeCurve[2n+1]; the
        // value is shifted left 18 bits and divided by 14, so a raw 7 gives (7 << 18) / 14 = 131072.
        playerX = (routeCurve[targetPathIndex << 1] << 18) / 14;
        playerY = (routeCurve[(targetPathIndex << 1) + 1] << 18) / 14;

        // Cleared after enterSlot because enterSlot does not touch holdingCoin, while idleAnimIndex is
        // written there and set again here.
        holdingCoin = false;
        idleAnimIndex = 0;
    }

    private static int activeSlot() {
        if (!walking) {
            return currentSlot;
        }
        return noSlot;

    }

    private static boolean isCarrying() {
        boolean carrying = false;
        if (carriedItem != noItem) {
            carrying = true;
        }

        return carrying;
    }

    private static boolean isPlayerIdle() {
        boolean idle = false;
        // The player counts as idle only after 5 seconds without input, with nothing carried, no
        // coin held, and an active slot.
        if (gameTime - lastMoveTime > 5000 && carriedItem == noItem && !holdingCoin && activeSlot() != noSlot) {
            idle = true;
        }

        return idle;
    }

    private static void loadSlots() {
        noSlot = -1;
        slotKinds = new int[18];
        slotIndices = new int[18];
        slotUpgraded = new boolean[18];
        slotPreviousLevels = new int[18];
        for (int i = 0; i < 18; i++) {
            resetSlot(i);
        }
        statTable = loadShortBlock(0, 3094, 280, null);
    }

    /**
     * Returns the first free slot, one whose kind is -1, or noSlot when all 18 slots are in use.
     * Duplicates are not checked; use findSlot for that.
     */
    private static int addSlot(int kind, int value) {
        for (int i = 0; i < 18; i++) {
            if (slotKinds[i] == -1) {
                resetSlot(i);
                slotKinds[i] = kind;
                slotIndices[i] = value;

                return i;
            }
        }

        return noSlot;
    }

    private static void resetSlot(int index) {
        slotKinds[index] = -1;
        slotIndices[index] = -1;
        slotUpgraded[index] = false;
        slotPreviousLevels[index] = -1;
    }

    private static int findSlot(int kind, int value) {
        for (int i = 0; i < 18; i++) {
            if (slotKinds[i] == kind && slotIndices[i] == value) {
                return i;
            }
        }
        return noSlot;

    }

    // Records hold seven shorts: kind, level, then five values.
    private static int lookupStat(int kind, int level, int field) {
        for (int i = 0; i < statTable.length; i += 7) {
            if (statTable[i] == kind && statTable[i + 1] == level) {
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

    private static void resetGridCursor() {

        gridCol = 2;

        gridRow = 2;

        lastCursorTime = 0;

    }

    /**
     * The grid cursor wraps on a 5 by 5 board and records the time of the move.
     */
    private static void moveGridCursor(int dx, int dy) {
        gridCol += dx;
        gridCol = wrapIndex(gridCol, 5);

        gridRow += dy;
        gridRow = wrapIndex(gridRow, 5);
        lastCursorTime = gameTime;
    }

    private static int findCursorSlot() {
        for (int i = 0; i < 18; i++) {
            if (gridCol == getSlotColumn(i) && gridRow == getSlotRow(i)) {
                return i;
            }
        }

        return noSlot;
    }

    private static void initPairs() {
        noItem = -1;
        itemLayerBases = new int[100];
        itemLayerColors = new int[100];
        itemLayerToppings = new int[100];
        for (int i = 0; i < 50; i++) {
            resetPair(i);
        }
    }

    private static int addPair(int base) {
        for (int i = 0; i < 50; i++) {
            // A pair is free when its first layer entry is -1; entry 2i holds the first layer and
            // entry 2i+1 the second.
            if (itemLayerBases[i << 1] == -1) {
                resetPair(i);

                itemLayerBases[i << 1] = base;

                return i;
            }
        }

        return -1;
    }

    private static void resetPair(int pair) {
        for (int offset = 0; offset < 2; offset++) {
            itemLayerBases[pair << 1 | offset] = -1;

            itemLayerColors[pair << 1 | offset] = -1;

            itemLayerToppings[pair << 1 | offset] = -1;

        }

    }

    private static boolean pairsEqual(int first, int second) {
        for (int k = 0; k < 2; k++) {
            if (itemLayerBases[first << 1 | k] != itemLayerBases[second << 1 | k] || itemLayerColors[first << 1 | k] != itemLayerColors[second << 1 | k] || itemLayerToppings[first << 1 | k] != itemLayerToppings[second << 1 | k]) {
                return false;
            }
        }
        return true;

    }

    private static int countPairLayers(int pair) {
        int count = 0;
        for (int k = 0; k < 2; k++) {

            if (itemLayerBases[pair << 1 | k] != -1) {
                count++;
            }

        }

        return count;
    }

    /**
     * Puts pair source's first layer into pair target's second position and then clears pair
     * source; target's first layer stays as it was.
     */
    private static void linkPairs(int target, int source) {

        itemLayerBases[target << 1 | 1] = itemLayerBases[source << 1 | 0];
        itemLayerColors[target << 1 | 1] = itemLayerColors[source << 1 | 0];
        itemLayerToppings[target << 1 | 1] = itemLayerToppings[source << 1 | 0];

        resetPair(source);

    }

    private static void initOvens() {
        ovenLevel = new int[3];
        ovenFinishedPair = new int[3];
        ovenBakingPair = new int[3];
        ovenStartTime = new int[3];
        ovenEndTime = new int[3];
        for (int i = 0; i < 3; i++) {
            resetOven(i);
        }
    }

    /**
     * Overwrites whatever sits at the index; the caller picks the oven, and the index must be
     * 0..2.
     */
    private static int addOven(int station, int stationLevel) {


        resetOven(station);

        ovenLevel[station] = stationLevel;

        return station;
    }

    private static void resetOven(int station) {

        ovenLevel[station] = -1;

        ovenFinishedPair[station] = noItem;

        ovenBakingPair[station] = noItem;

    }

    private static void initIcingStations() {
        icingLevel = new int[3];
        icingPair = new int[3];
        icingColor = new int[3];
        icingStartTime = new int[3];
        icingEndTime = new int[3];
        for (int i = 0; i < 3; i++) {
            resetIcingStation(i);
        }
    }

    private static int addIcingStation(int station, int stationLevel) {

        resetIcingStation(station);

        icingLevel[station] = stationLevel;

        return station;
    }

    private static void resetIcingStation(int station) {

        icingLevel[station] = -1;

        icingPair[station] = noItem;

        icingColor[station] = -1;

    }

    private static void initToppingStations() {
        toppingLevel = new int[2];
        toppingPair = new int[2];
        // toppingKind holds four entries but only two topping stations are used; resetToppingStation clears
        // entries 0 and 1 only.
        toppingKind = new int[4];
        toppingStartTime = new int[2];
        toppingEndTime = new int[2];
        for (int i = 0; i < 2; i++) {
            resetToppingStation(i);
        }
    }

    private static int addToppingStation(int station, int stationLevel) {


        resetToppingStation(station);

        toppingLevel[station] = stationLevel;

        return station;

    }

    private static void resetToppingStation(int station) {

        toppingLevel[station] = -1;

        toppingPair[station] = noItem;

        toppingKind[station] = -1;

    }

    /**
     * A topping station at -1 reports 1; a station set to v reports 2 + v.
     */
    private static int countToppingKinds(int station) {
        if (toppingUpgradeLevel[station] == -1) {
            return 1;
        }
        return 2 + toppingUpgradeLevel[station];
    }

    private static void initToppingUpgrades() {
        toppingUpgradeLevel = new int[2];
        for (int i = 0; i < 2; i++) {
            resetToppingUpgrade(i);
        }
    }

    private static int setToppingUpgrade(int station, int upgradeLevel) {


        toppingUpgradeLevel[station] = upgradeLevel;
        return station;

    }

    private static void resetToppingUpgrade(int station) {

        toppingUpgradeLevel[station] = -1;

    }

    private static void clearCooldown() {
        cooldownActive = false;
    }

    private static int addCooldownBooster() {
        cooldownActive = false;
        return 0;

    }

    private static void resetDispenser() {

        dispenserLevel = -1;

        dispenserStock = 0;
    }

    private static int addDispenser(int stationLevel) {

        dispenserLevel = stationLevel;

        dispenserStock = 0;

        dispenserRefilling = false;
        return 0;
    }

    private static void clearDispenser() {

        dispenserLevel = -1;

    }

    private static void resetTrashBin() {
        trashTime = 0;
        trashedPair = noItem;
    }

    private static int addTrashBin() {
        trashTime = 0;
        trashedPair = noItem;
        return 0;

    }

    private static void clearDisplayCase() {
        displayCasePair = noItem;
    }

    private static boolean hasDisplayCasePair() {
        boolean hit = false;
        if (displayCasePair != noItem) {
            hit = true;
        }

        return hit;
    }

    private static int addDisplayCase() {
        displayCasePair = noItem;
        return 0;


    }

    private static void clearWalkSpeedLevel() {
        walkSpeedLevel = 0;
    }

    private static int setWalkSpeedLevel(int speedLevel) {
        walkSpeedLevel = speedLevel;
        return 0;

    }

    private static void resetWalkSpeedLevel() {
        walkSpeedLevel = 0;
    }

    private static int countCustomers() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (customerState[i] != 0) {
                count++;
            }
        }

        return count;
    }

    private static int computePatience(int customer, int time) {
        // Customers are drawn fully opaque while the tutorial is active at step 21 or less, so the
        // timing arrays are never read in that case.
        if (tutorialActive && tutorialStep <= 21) {
            return 255;
        }
        int patience;
        // The fade is the elapsed share of the customer's span scaled to 256: with start 0, end
        // 4000 and time 1000, patience = 255 - (1000 << 8) / 4000 = 191. The span must not be zero, or
        // the division throws.
        if ((patience = 255 - ((time - patienceStart[customer] << 8) / (patienceEnd[customer] - patienceStart[customer]))) < 0) {
            patience = 0;
        }
        if (patience > 255) {
            patience = 255;
        }

        return patience;
    }

    private static void initCustomers() {
        customerType = new int[4];
        customerState = new int[4];
        orderReadyTime = new int[4];
        patienceEnd = new int[4];
        customerOrder = new int[4];
        customerPayment = new int[4];
        patienceStart = new int[4];
        customerTypeData = loadShortBlock(0, 3374, 640, null);
        for (int i = 0; i < 4; i++) {
            resetCustomer(i);
        }
    }

    private static int addCustomer(int type) {
        for (int i = 0; i < 4; i++) {
            if (customerState[i] == 0) {
                resetCustomer(i);
                customerType[i] = type;
                patienceStart[i] = gameTime;
                // The end time is now plus type field 0 times type field 2 in seconds, read from
                // the customer's eight-short type record; for example 3 * (1000 * 2) gives now +
                // 6000.
                patienceEnd[i] = gameTime + customerTypeData[customerType[i] << 3] * (1000 * customerTypeData[(customerType[i] << 3) + 2]);

                return i;
            }
        }

        return -1;
    }

    private static void resetCustomer(int customer) {

        customerType[customer] = -1;

        customerState[customer] = 0;

        orderReadyTime[customer] = 0;

        patienceEnd[customer] = 0;

        customerOrder[customer] = noItem;

        customerPayment[customer] = 0;

    }

    /**
     * Copies every field from source into target, then clears source, which works as a move toward
     * the front of the array.
     */
    private static void moveCustomer(int target, int source) {


        customerType[target] = customerType[source];

        customerState[target] = customerState[source];

        orderReadyTime[target] = orderReadyTime[source];

        patienceEnd[target] = patienceEnd[source];

        customerOrder[target] = customerOrder[source];

        customerPayment[target] = customerPayment[source];
        patienceStart[target] = patienceStart[source];


        resetCustomer(source);

    }

    private static void addPatience(int customer, int amount) {
        // Customers in state 4 or higher are never recharged.
        if (customerState[customer] >= 4) {
            return;
        }

        // Shifts both ends of the window by amount times field 2 in seconds, keeping its length,
        // then clamps the start to now and the end to at most five periods ahead.
        int delta = 1000 * customerTypeData[(customerType[customer] << 3) + 2] * amount;

        patienceStart[customer] += delta;
        if (patienceStart[customer] > gameTime) {
            patienceStart[customer] = gameTime;
        }

        patienceEnd[customer] += delta;
        int limit = 5 * (1000 * customerTypeData[(customerType[customer] << 3) + 2]);
        if (patienceEnd[customer] - gameTime > limit) {
            patienceEnd[customer] = gameTime + limit;


        }

    }

    private static void initBoard() {

        money = 0;

        loadSlots();
        initPairs();
        initOvens();
        initIcingStations();
        initToppingStations();
        clearCooldown();
        // The noItem sentinel is still 0 here, so this and the next two steps store 0 into
        // trashedPair and displayCasePair; initPairs sets noItem to -1 first and initAllSlots resets
        // these fields again once the sentinel is valid.
        resetTrashBin();
        resetDispenser();
        initCustomers();
        resetGridCursor();
        clearDisplayCase();
        loadRoute();

        clearWalkSpeedLevel();
        initToppingUpgrades();

        // Runs last because it relies on noSlot, noItem, curve and the slot, pair, oven,
        // icing and customer arrays set up by the steps above.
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
            resetOven(i);
        }

        for (int i = 0; i < 3; i++) {
            resetIcingStation(i);
        }

        for (int i = 0; i < 4; i++) {
            resetCustomer(i);
        }

        for (int i = 0; i < 2; i++) {
            resetToppingUpgrade(i);
            resetToppingUpgrade(i);
        }

        resetWalkSpeedLevel();
        clearDispenser();

        // The call resets the bin state and passes its 0 as the slot value, giving a kind 5 slot
        // with value 0; that slot then becomes the selected one.
        placePlayerAt(addSlot(5, addTrashBin()));

        setWalkSpeedLevel(0);
        assignSlot(1, 0);
        assignSlot(2, 0);

        money = 0;


    }

    private static void enterSlot(int slot) {
        previousSlot = activeSlot();
        currentSlot = slot;
        lastMoveTime = gameTime;

        idleAnimIndex = 0;
        walking = true;

        int kind = slotKinds[slot];

        int index = slotIndices[slot];

        // Kinds not listed here, and kind 8, leave targetPathIndex as it was; kind 8 also turns
        // walking off again.
        switch (kind) {


            case 1:
                if (index == 0) {
                    targetPathIndex = 2;
                } else if (index == 1) {
                    targetPathIndex = 1;
                } else {
                    targetPathIndex = 3;
                }
                break;

            case 2:
                if (index == 0) {
                    targetPathIndex = 9;
                } else if (index == 1) {

                    targetPathIndex = 10;

                } else {
                    targetPathIndex = 8;
                }
                break;
            case 3:
                int offset = 0;

                if (index == 0) {
                    offset = 1;
                }
                targetPathIndex = 7 - offset;

                break;
            case 0:
                targetPathIndex = 11 + index;
                break;
            case 4:


                targetPathIndex = 4;

                break;

            case 5:

                targetPathIndex = 5;

                break;

            case 6:
                targetPathIndex = 0;
                break;

            case 8:

                walking = false;

                break;
        }
    }

    private static int walkSpeed() {
        if (walkSpeedLevel <= 0) {
            return 1000;
        }
        // Field 0 is in ms, so dividing by 10 gives a tenth of that period; a walkSpeedLevel of zero
        // or less uses 1000 instead.
        return lookupStat(8, walkSpeedLevel, 0) / 10;
    }

    private static void clearLevelMessage() {
        messageEndTime = 0;
        messageId = -1;
    }

    private static void updateLevelMessage() {
        // A negative messageEndTime turns this off, and the message is cleared only once now reaches
        // the tick.
        if (messageEndTime < 0 || gameTime < messageEndTime) {
            return;
        }

        messageId = -1;
    }

    private static void showLevelMessage(int target, int mode) {
        messageEndTime = -1;
        messageId = mode;
        int left = 24;
        int top = 22;
        int right = 128;
        int anchor = 11;
        int bottom = 175 - fontHeight(0x400);
        // fontHeight(0x400) is used as the bottom text line height; bottom marks where the text box
        // must end above the soft key row.
        String textToDraw = "";
        int introSound;
        int endSound;
        // Levels run in blocks of twelve; each block picks its own sound events here and its own
        // header in drawLevelMessage.
        if (level > 36) {
            introSound = 8;
            endSound = 4;
        } else if (level > 24) {
            introSound = 9;
            endSound = 5;
        } else if (level > 12) {
            introSound = 10;
            endSound = 6;
        } else {
            introSound = 7;
            endSound = 3;
        }
        if (mode == 0) {
            String targetText = replaceToken(labels[314], new StringBuffer().append(target).toString(), 1);
            // Label tables are indexed by level - 1, so level must start at 1; 168 +
            // 47 reaches the last entry for level 48.
            String levelText = labels[168 + level - 1];
            anchor = 15;
            textToDraw = replaceToken(replaceToken(labels[41], targetText, 1), levelText, 2);
            left = 0;
            right = 132;
            if (level > 36) {
                top = 22 + 7;
                bottom = 175 - fontHeight(0x400);
            } else if (level > 24) {
                top = 22 + 5;
                bottom = 175 - fontHeight(0x400);
            } else if (level > 12) {
                top = 22 - 4;
                bottom = 175 - fontHeight(0x400);
            } else {
                top = 22;
                bottom = 175 - fontHeight(0x400);
            }
            playEvent(introSound, 1);
        } else if (mode == 1) {
            // Net result shown on the summary screen: income plus bonus less both kinds of
            // spending, so it can be negative.
            int balance = tipsTotal + salesTotal - wasteCost - lostMoney;
            String remark = labels[216 + level - 1];
            String figures = replaceToken(labels[38], new StringBuffer().append(lostMoney).toString(), 1);
            figures = replaceToken(figures, new StringBuffer().append(salesTotal).toString(), 2);
            figures = replaceToken(figures, new StringBuffer().append(wasteCost).toString(), 3);
            figures = replaceToken(figures, new StringBuffer().append(tipsTotal).toString(), 4);
            figures = replaceToken(figures, new StringBuffer().append(balance).toString(), 5);
            figures = replaceToken(figures, new StringBuffer().append(totalScore).toString(), 6);
            String message = replaceToken(labels[39], remark, 1);
            textToDraw = replaceToken(message, figures, 2);
            playEvent(endSound, 1);
        } else if (mode == 2) {
            int balance = tipsTotal + salesTotal - wasteCost - lostMoney;
            String remark = labels[264 + level - 1];
            String figures = replaceToken(labels[38], new StringBuffer().append(lostMoney).toString(), 1);
            figures = replaceToken(figures, new StringBuffer().append(salesTotal).toString(), 2);
            figures = replaceToken(figures, new StringBuffer().append(wasteCost).toString(), 3);
            figures = replaceToken(figures, new StringBuffer().append(tipsTotal).toString(), 4);
            figures = replaceToken(figures, new StringBuffer().append(balance).toString(), 5);
            figures = replaceToken(figures, new StringBuffer().append(totalScore).toString(), 6);
            String message = replaceToken(labels[39], remark, 1);
            textToDraw = replaceToken(message, figures, 2);
            playEvent(endSound, 1);
        } else if (mode == 3) {
            textToDraw = labels[312];
        } else if (mode == 4) {
            textToDraw = labels[313];
        }
        // The box height is bottom - top; top shifts per level block so the text clears each header's
        // art.
        drawTextWithBox(0, textToDraw, left, top, right - left, bottom - top, 4, 5, anchor, true);
    }

    private static void drawWorldZeroHeader() {
        int w = 132;
        graphics.setColor(9830185);
        graphics.fillRect(0, 0, w, 30);
        int height = 146;
        fillVerticalGradient(0, 30, w, height, 9830185, 14415931, 24);
        graphics.setColor(6881244);
        graphics.fillRect(0, 0, w, 2);
        graphics.setColor(2537522);
        graphics.drawLine(0, 2, w, 2);
        drawSprite(130, 0, 0, 16 | 4, 0);
        drawSprite(131, 29, 0, 16 | 4, 0);
        graphics.setColor(808375);
        // The modulo reuses the twelve level titles in each block.
        String text = labels[144 + (level - 1) % 12];
        int midX = 80;
        int tw = textWidth(0, text);
        // keep the centred title inside the right edge
        if (80 + (tw >> 1) > 130) {
            midX = w - (tw >> 1) - 2;
        }
        drawFlaggedText(0, text, midX, 10, 1 | 16);
    }

    private static void drawWorldOneHeader() {
        int w = 132;
        graphics.setColor(11926064);
        graphics.fillRect(0, 0, w, 176);
        int height = 157;
        fillVerticalGradient(0, 19, w, height, 11926064, 14415931, 24);
        drawSprite(128, 132, 0, 16 | 8, 0);
        graphics.setColor(808375);
        drawFlaggedText(0, labels[144 + (level - 1) % 12], 4, 9, 16 | 4);
    }

    private static void drawWorldTwoHeader() {
        int w = 132;
        fillVerticalGradient(0, 0, w, 176, 12254767, 5826304, 24);
        drawSprite(127, 132, 0, 16 | 8, 0);
        graphics.setColor(808375);
        drawFlaggedText(0, labels[144 + (level - 1) % 12], 4, 4, 16 | 4);
    }

    private static void drawWorldThreeHeader() {
        int w = 132;
        graphics.setColor(13434676);
        graphics.fillRect(0, 0, w, 29);
        int height = 147;
        fillVerticalGradient(0, 29, w, height, 13434676, 8577285, 24);
        drawSprite(129, 0, 0, 16 | 4, 0);
        graphics.setColor(808375);
        String text = labels[144 + (level - 1) % 12];
        int midX = 85;
        int tw = textWidth(0, text);
        if (85 + (tw >> 1) > 130) {
            midX = w - (tw >> 1) - 2;
        }
        drawFlaggedText(0, text, midX, 7, 1 | 16);
    }

    private static void drawNotepad() {
        int w = 132;
        graphics.setColor(15463419);
        graphics.fillRect(0, 0, w, 176);
        graphics.setColor(11587578);
        // Ruled lines follow the text line pitch so each row of wrapped text sits on a line.
        for (int y = boxY + 5 - 2; y < (175 - fontHeight(0x400)); y += fontHeight(0)) {
            graphics.drawLine(0, y, w, y);
        }
        graphics.setColor(16761024);
        graphics.drawLine(20, 0, 20, 176);
        fontHeight(0);
        int y = 175 - fontHeight(0x400);
        // Sprites are stacked upward every 21 pixels from the bottom text line and stop before
        // reaching the header.
        while (y > 21) {
            drawSprite(125, 0, y, 32 | 4, 0);
            y -= 21;
        }
        drawSprite(126, 68, 13, 1 | 2, 0);
    }

    private static void drawLevelMessage() {
        boolean drawKeys = false;
        // messageEndTime of -1 means the panel has not been dismissed, so soft keys and scroll arrows
        // are still shown.
        if (messageEndTime == -1) {
            drawKeys = true;
        }
        if (messageId == 0) {
            if (level > 36) {
                drawWorldThreeHeader();
            } else if (level > 24) {
                drawWorldTwoHeader();
            } else if (level > 12) {
                drawWorldOneHeader();
            } else {
                drawWorldZeroHeader();
            }
        } else {
            drawNotepad();
        }
        graphics.setColor(808375);
        drawWrappedLines(boxFont, textX, textY, boxScroll);
        if (drawKeys) {
            drawSoftKeys(32, 35);
            boolean up = false;
            // Arrows show only in the directions where scrolling is possible, with boxScroll as
            // the current scroll and maxScroll as its limit.
            if (boxScroll > 0) {
                up = true;
            }
            boolean down = false;
            if (boxScroll < maxScroll) {
                down = true;
            }
            drawScrollArrows(up, down);
        }
    }

    private static void handleLevelMessageKey(int keyState) {
        // Once dismissed, input is ignored as soon as now reaches the dismissal tick.
        if (messageEndTime != -1) {
            if (gameTime >= messageEndTime) {
                return;
            }
        }
        if (messageId == -1) {
            return;
        }
        if (matchesKey(keyState, 0x20000)) {
            scrollBoxByLine(4);
        } else if (matchesKey(keyState, 0x20002)) {
            scrollBoxByLine(2);
        } else if (matchesKey(keyState, 0x40008)) {
            // Records the dismissal time instead of closing at once; drawLevelMessage then stops drawing
            // the keys.
            messageEndTime = gameTime;
        }
    }

    private static void clearPathBuffers() {
        pathNodes = null;
        pathActions = null;
    }

    /**
     * Arrays are created only on first use and reused afterwards, so this clears the path by
     * zeroing pathLength without wiping old contents.
     */
    private static void allocPathBuffers() {
        if (pathNodes == null) {
            pathNodes = new int[20];
        }
        if (pathActions == null) {
            pathActions = new int[20];
        }
        pathLength = 0;
    }

    private static int getPathLength() {
        return pathLength;
    }

    private static int getPathNode(int index) {
        return pathNodes[index];
    }

    private static int getPathArg(int index) {
        return pathActions[index];
    }

    /**
     * A plain node entry uses action -2, which none of the searches below match.
     */
    private static void pushPathNode(int slotIndex) {
        pushPathEntry(slotIndex, -2);
    }

    /**
     * Appends are dropped once 20 entries are held, so callers must not assume a push always
     * lands.
     */
    private static void pushPathEntry(int slotIndex, int action) {
        if (pathLength >= 20) {
            return;
        }
        pathNodes[pathLength] = slotIndex;
        pathActions[pathLength] = action;
        pathLength++;
    }

    /**
     * Shifts every later entry down one slot and shrinks the length; the caller must pass an index
     * below pathLength, since the method checks no bounds and pathLength goes negative on an empty
     * path.
     */
    private static void removePathNode(int index) {
        int i = index;
        // The copy always runs to slot 19 regardless of pathLength, so stale entries past the end
        // move down too; only indexes below pathLength are ever read.
        while (i < 19) {
            pathNodes[i] = pathNodes[i + 1];
            pathActions[i] = pathActions[i + 1];
            i++;
        }
        pathLength--;
    }

    /**
     * Scans from the newest entry backwards and returns the latest entry whose action is -3 on a
     * slot of kind 1, 2, 3 or 7, or -1 when none exists.
     */
    private static int findLastCollectIndex() {
        for (int i = pathLength - 1; i >= 0; i--) {
            int node = getPathNode(i);
            switch (slotKinds[node]) {
            case 1:
            case 2:
            case 3:
                if (getPathArg(i) == -3) {
                    return i;
                }
                break;
            case 7:
                if (getPathArg(i) == -3) {
                    return i;
                }
                break;
            }
        }
        return -1;
    }

    /**
     * Scans backwards for the latest stopping entry; which actions count depends on the slot kind.
     */
    private static int findLastDeliverIndex() {
        for (int i = pathLength - 1; i >= 0; i--) {
            int node = getPathNode(i);
            switch (slotKinds[node]) {
            case 0:
                if (getPathArg(i) == -4) {
                    return i;
                }
                break;
            // Kinds 2, 3 and 5 have no break after their check, so a miss falls through into the
            // kind 7 test; the second test can only repeat part of the first, so the outcome
            // matches stopping here.
            case 2:
            case 3:
            case 5:
                // A non-negative action counts as a stop for these kinds as well as -4 and -5.
                if (getPathArg(i) == -4 || getPathArg(i) == -5 || getPathArg(i) >= 0) {
                    return i;
                }
            case 7:
                if (getPathArg(i) == -4 || getPathArg(i) == -5) {
                    return i;
                }
                break;
            }
        }
        return -1;
    }

    /**
     * A stop recorded after the latest move cancels it, so the result is noItem; with no move
     * and no stop at all, any carried value is returned.
     */
    private static int computeCarriedPairAfterPath() {
        int lastMove = findLastCollectIndex();
        int lastStop = findLastDeliverIndex();
        if (lastMove != -1) {
            // When both indexes exist, a stop at a later position than the move wins; equal
            // indexes cannot happen since one entry has one action.
            if (lastStop > lastMove) {
                return noItem;
            }
            int node = getPathNode(lastMove);
            switch (slotKinds[node]) {
            case 1:
                // slotIndices selects an entry in the value table for the slot kind, so it must lie
                // inside that table.
                return ovenFinishedPair[slotIndices[node]];
            case 2:
                return icingPair[slotIndices[node]];
            case 3:
                return toppingPair[slotIndices[node]];
            case 7:
                return displayCasePair;
            default:
                return noItem;
            }
        } else {
            if (lastStop == -1) {
                if (carriedItem != noItem) {
                    return carriedItem;
                }
            }
        }
        return noItem;
    }

    /**
     * Starts from the current coin-holding state and replays the path in order: action -7 on a kind 4
     * slot turns it on, and action -6 on a kind 0 or kind 5 slot turns it off, so the last such
     * entry decides.
     */
    private static boolean isCoinHeldAfterPath() {
        boolean holding = holdingCoin;
        for (int i = 0; i < pathLength; i++) {
            int slot = getPathNode(i);
            if (slotKinds[slot] == 4) {
                if (getPathArg(i) == -7) {
                    holding = true;
                }
            }
            if (holding == true) {
                if (slotKinds[slot] == 0 && getPathArg(i) == -6) {
                    holding = false;
                }
            }
            if (holding == true) {
                if (slotKinds[slot] == 5 && getPathArg(i) == -6) {
                    holding = false;
                }
            }
        }
        return holding;
    }

    /**
     * Each -7 action on a kind 4 slot uses up one unit of stock; the result can be negative if the
     * path holds more of them than dispenserStock.
     */
    private static int countStockAfterPath() {
        int stock = dispenserStock;
        int i = 0;
        while (i < pathLength) {
            int slot = getPathNode(i);
            if (slotKinds[slot] == 4 && getPathArg(i) == -7) {
                stock--;
            }
            i++;
        }
        return stock;
    }

    /**
     * Starts true when the display case holds a pair, then each kind 7 entry overrides it: -3 clears
     * it, -4 or -5 sets it, so only the last such entry counts.
     */
    private static boolean isDisplayCaseFullAfterPath() {
        boolean filled = false;
        if (displayCasePair != noItem) {
            filled = true;
        }
        int i = 0;
        while (i < pathLength) {
            int slot = getPathNode(i);
            if (slotKinds[slot] == 7) {
                if (getPathArg(i) == -3) {
                    filled = false;
                } else if (getPathArg(i) == -4 || getPathArg(i) == -5) {
                    filled = true;
                }
            }
            i++;
        }
        return filled;
    }

    /**
     * True when some kind 1 slot whose parameter equals oven has a -3 action in the path.
     */
    private static boolean isOvenCollectPlanned(int oven) {
        for (int i = 0; i < pathLength; i++) {
            int slot = getPathNode(i);
            if (slotKinds[slot] == 1) {
                if (slotIndices[slot] == oven) {
                    if (getPathArg(i) == -3) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean containsPathNode(int slotIndex) {
        for (int i = 0; i < pathLength; i++) {
            if (pathNodes[i] == slotIndex) {
                return true;
            }
        }
        return false;
    }

    private static void resetWorldArt() {
        frameCount = 0;
        backgroundStyle = -1;
    }

    /**
     * lastLoadStepTime is only updated on a real change, and the image group is only reloaded then,
     * so calling this every frame with the same phase stays cheap.
     */
    private static void setWorldArt(int phase) {
        boolean hasChanged = false;
        if (backgroundStyle != phase) {
            hasChanged = true;
            lastLoadStepTime = elapsedMillis;
        }
        // A phase outside 0 to 3, including -1 from resetWorldArt, is still stored but leaves
        // the icon numbers as they were.
        backgroundStyle = phase;
        switch (phase) {
        case 3:
            sideImage = 349;
            sideAccentImage = 350;
            centerPanelImage = 351;
            frontImage = 353;
            floorTileImage = 352;
            cursorImage = 358;
            ovenFrameImage = 362;
            if (hasChanged == true) {
                loadImageGroup(4);
            }
            break;
        case 2:
            sideImage = 364;
            sideAccentImage = 365;
            centerPanelImage = 366;
            frontImage = 368;
            floorTileImage = 367;
            cursorImage = 374;
            ovenFrameImage = 378;
            if (hasChanged == true) {
                loadImageGroup(5);
            }
            break;
        case 1:
            sideImage = 380;
            sideAccentImage = 381;
            centerPanelImage = 382;
            frontImage = 384;
            floorTileImage = 383;
            cursorImage = 390;
            ovenFrameImage = 394;
            if (hasChanged == true) {
                loadImageGroup(6);
            }
            break;
        case 0:
            sideImage = 330;
            sideAccentImage = 331;
            centerPanelImage = 332;
            frontImage = 334;
            floorTileImage = 333;
            cursorImage = 337;
            ovenFrameImage = 335;
            if (hasChanged == true) {
                loadImageGroup(3);
            }
            break;
        case -1:
        default:
            break;
        }
    }

    private static void updateFrame() {
        frameCount++;
        if (gameState != 0) {
            if (gameState == 10) {
                drawOptionsPanel();
            } else if (gameState == 7) {
                drawPopup();
            } else if (gameState == 6) {
                drawStageTransition();
            } else if (messageId != -1) {
                drawLevelMessage();
            } else {
                lowerMarkerDrawn = false;
                upperMarkerDrawn = false;
                cursorBounce = 0;
                // Elapsed time is in the same units as now; with integer division each half of the
                // 1400 cycle holds one value for most of its span, e.g. phase 300 gives 600/700 -
                // 1 = -1 and phase 1000 gives 1 - 600/700 = 1.
                int elapsed = gameTime - lastCursorTime;
                // after 10 seconds the offset swings between -1 and 1
                if (elapsed >= 10000) {
                    int phase = elapsed % 1400;
                    if (phase >= 700) {
                        cursorBounce = 1 - ((phase % 700) * 2 / 700);
                    } else {
                        cursorBounce = ((phase * 2) / 700) - 1;
                    }
                }
                // Maps now over a 4000 period onto 0 to 23 in steps of two: e.g. now % 4000 = 3000
                // gives 36000 / 2000 = 18.
                sparkleFrame1 = (12 * (gameTime % 4000)) / 2000;
                // The same hour shifted by six and wrapped, so 18 becomes 0.
                sparkleFrame2 = (sparkleFrame1 + 6) % 24;
                drawMainScreen();
                drawCustomers();
                drawParticles();
                if (backgroundStyle == 0) {
                    drawSprite(344, 0, 161, 32 | 4, 0);
                }
                drawSideBar();
                drawHud();
                drawFloatingScores();
                // The lower menu is hidden only while active and tutorialMessageShown are both set.
                if (tutorialActive == true && tutorialMessageShown == true) {
                } else {
                    drawDialog();
                }
                if (tutorialActive) {
                    drawTutorial();
                }
                fullRepaint = false;
            }
        }
        // Soft keys are redrawn once after a pause; the main screen path above clears the flag
        // first, so it never redraws them there.
        if (fullRepaint == true) {
            fullRepaint = false;
            drawSoftKeys(-1, 35);
        }
    }

    private static int getSlotColumn(int slotIndex) {
        int k = slotKinds[slotIndex];
        switch (k) {
        case -1:
            return -1;
        case 0:
            return 0;
        case 1:
            if (slotIndices[slotIndex] == 0) {
                return 2;
            } else if (slotIndices[slotIndex] == 1) {
                return 1;
            }
            return 3;
        case 2:
            if (slotIndices[slotIndex] == 0) {
                return 2;
            } else if (slotIndices[slotIndex] == 1) {
                return 1;
            }
            return 3;
        case 3:
            return 4;
        case 4:
            return 4;
        case 5:
            return 4;
        case 6:
            return 0;
        case 7:
            return 2;
        case 8:
        case 9:
            return -1;
        }
        return -1;
    }

    private static int getSlotRow(int slotIndex) {
        int k = slotKinds[slotIndex];
        switch (k) {
        case -1:
            return -1;
        case 0:
            return (5 - slotIndices[slotIndex] - 1);
        case 1:
            return 0;
        case 2:
            return 4;
        case 3:
            return (2 + slotIndices[slotIndex]);
        case 4:
            return 0;
        case 5:
            return 1;
        case 6:
            return 0;
        case 7:
            return 2;
        case 8:
        case 9:
            return -1;
        }
        return -1;
    }

    private static void drawSideBar() {
        int sidebarX = 106 + imageWidth(sideAccentImage);
        if (backgroundStyle == 2) {
            sidebarX -= 2;
        }
        if (backgroundStyle == 3) {
            sidebarX -= 3;
        }
        int sidebarWidth = 132 - sidebarX;
        // A wide accent icon can leave no room for the sidebar, in which case nothing is drawn.
        if (sidebarWidth <= 0) {
            return;
        }
        int top = 0;
        int h = 176;
        fillHorizontalGradient(sidebarX, top, sidebarWidth, h, 11534304, 1866838, sidebarWidth);
        fillHorizontalGradient(0, top, sidebarWidth, h, 1866838, 11534304, sidebarWidth);
        // Integer division first: a width of 20 gives 20 / 8 * 2 = 4.
        int stripeWidth = sidebarWidth / 8 * 2;
        fillHorizontalGradient(sidebarX, top, stripeWidth, h, 11534304, 1866838, sidebarWidth);
        fillHorizontalGradient(sidebarWidth - stripeWidth, top, stripeWidth, h, 1866838, 11534304, sidebarWidth);
    }

    private static void fillSceneBackground() {
        graphics.setColor(8764612);
        graphics.fillRect(0, 0, 132, 161);
    }

    private static void drawWorldZeroScenery() {
        fillHorizontalGradient(116, 0, 22, 110, 8764612, 7973553, 8);
        graphics.setColor(7908018);
        graphics.drawLine(110, 0, 110, 63);
        for (int x = 110; x >= 0; x -= 19) {
            drawSprite(343, x, 63, 32 | 8, 0);
        }
        drawSprite(342, -2, 35, 16 | 4, 0);
        int x = -1;
        // staggered column, shifting right by 2 each row
        for (int y = 63; y < 136; y += 12) {
            drawSprite(341, x, y, 16 | 4, 0);
            x += 2;
        }
        drawSprite(345, 21, 41, 32 | 4, 0);
        drawSprite(347, 52, 20, 2 | 4, 0);
        drawSprite(347, 71, 24, 2 | 4, 0);
        drawSprite(348, 115, 40, 16 | 4, 0);
        drawSprite(346, 8, 32, 32 | 1, 0);
    }

    private static void drawWorldOneSky() {
        fillVerticalGradient(0, 0, 132, 41, 6086635, 13301240, 8);
        // One pass of 294 pixels takes 240 * 294 time units, so x grows one pixel every 240 units.
        int period = 240 * 294;
        // clouds scroll across a 294 pixel wide strip
        int x = 294 * (gameTime % period) / period;
        // Each cloud is offset along the strip and wrapped by 294, so clouds leaving one side
        // reappear on the other.
        drawSprite(389, x % 294, 30, 32 | 8, 0);
        x += 31;
        drawSprite(389, x % 294, 32, 32 | 8, 0);
        x += 62;
        drawSprite(389, x % 294, 30, 32 | 8, 0);
        x += 46;
        drawSprite(389, x % 294, 28, 32 | 8, 0);
        x += 62;
        drawSprite(389, x % 294, 30, 32 | 8, 0);
    }

    private static void drawWorldOneGround() {
        drawSprite(386, -2, 63, 32 | 4, 0);
        for (int x = 19; x < 132; x += 18) {
            drawSprite(387, x, 63, 32 | 4, 0);
        }
        int x = -1;
        for (int y = 63; y < 136; y += 12) {
            drawSprite(385, x, y, 16 | 4, 0);
            x += 2;
        }
    }

    private static void drawWorldTwoSky() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, 63);
        for (int x = 0; x < 132; x += 13) {
            drawSprite(371, x, 31, 32 | 4, 0);
        }
        drawSprite(373, 66, 40, 32 | 8, 0);
        // The same sprite drawn four times with different anchors and transforms meets at one
        // point to build a symmetric shape.
        drawSprite(373, 66, 40, 16 | 8, 5);
        drawSprite(373, 66, 40, 32 | 4, 4);
        drawSprite(373, 66, 40, 16 | 4, 2);
        drawSprite(372, 66, 40, 32 | 1, 0);
    }

    private static void drawWorldTwoGround() {
        drawSprite(369, 17, 67, 32 | 4, 0);
        for (int x = 30; x < 132; x += 21) {
            drawSprite(370, x, 67, 32 | 4, 0);
        }
    }

    private static void drawWorldThreeSky() {
        fillVerticalGradient(0, 0, 132, 63, 0, 262325, 24);
        for (int x = -31; x < 132; x += 42) {
            drawSprite(356, x, 59, 32 | 4, 0);
        }
        for (int x = -43; x < 132; x += 42) {
            drawSprite(357, x, 19, 32 | 4, 0);
        }
    }

    private static void drawWorldThreeGround() {
        drawSprite(354, 11, 67, 32 | 4, 0);
        for (int x = 19; x < 132; x += 6) {
            drawSprite(355, x, 67, 32 | 4, 0);
        }
    }

    private static void drawMainScreen() {
        int clockX = 105;
        if (backgroundStyle == 0) {
            fillSceneBackground();
            clockX = 87;
        }
        else if (backgroundStyle == 1) {
            drawWorldOneSky();
        }
        else if (backgroundStyle == 2) {
            drawWorldTwoSky();
        }
        else {
            drawWorldThreeSky();
        }

        int rowStartX = 36;
        int rowStep = 3;
        int tileW = imageWidth(floorTileImage);
        int tileH = imageHeight(floorTileImage);
        if (backgroundStyle == 3) {
            rowStep = 2;
        }
        if (backgroundStyle == 1) {
            rowStartX = 2 + tileW;
        }
        int y;
        for (y = 63; y < 161; y += tileH) {
            for (int x = rowStartX; x >= 0; x -= tileW) {
                drawSprite(floorTileImage, x, y, 24, 0);
            }
            rowStartX += rowStep;
        }

        int rowX = rowStartX - rowStep;
        int minY = 63 + imageHeight(floorTileImage);
        for (; y >= minY; y -= tileH) {
            for (int x = rowX; x < 132; x += tileW) {
                drawSprite(floorTileImage, x, y, 36, 0);
            }
            rowX -= rowStep;
        }

        drawSprite(frontImage, 38, 63, 20, 0);
        drawCursor(true, false);
        drawCursor(true, true);
        if (backgroundStyle == 0) {
            drawWorldZeroScenery();
        }
        else if (backgroundStyle == 1) {
            drawWorldOneGround();
        }
        else if (backgroundStyle == 2) {
            drawWorldTwoGround();
        }
        else {
            drawWorldThreeGround();
        }

        drawSprite(sideImage, 99, 58, 20, 0);
        drawDispenser();
        if (backgroundStyle == 2) {
            drawSprite(89, 99 + imageWidth(sideImage), 58 + imageHeight(sideImage), 40, 0);
            drawSprite(sideAccentImage, 104, 80, 20, 0);
        }
        else if (backgroundStyle == 3) {
            drawSprite(89, 99 + imageWidth(sideImage) - 1, 58 + imageHeight(sideImage), 40, 0);
            drawSprite(sideAccentImage, 103, 80, 20, 0);
        }
        else {
            drawSprite(89, 99 + imageWidth(sideImage), 58 + imageHeight(sideImage), 40, 0);
            drawSprite(sideAccentImage, 106, 80, 20, 0);
        }

        drawOvens();
        drawSprite(329, 21, 58, 20, 0);

        int iconX = 20;
        for (int iconY = 63; iconY < 110; iconY += 16) {
            drawSprite(328, iconX, iconY, 20, 0);
            iconX += 4;
        }

        drawCooldownBooster();
        int panelOverPlayer = 0;
        int playerScreenX;
        // The panel counts as overlapped only when both tests hold; playerX and playerY
        // are scaled by 14 and shifted right 18 bits, so each unit of offset moves the test point
        // 14/262144 pixels. When panelOverPlayer is set the note panel is drawn after the flying
        // icon so it covers it; otherwise it is drawn first and the icon covers the panel.
        if ((playerScreenX = 66 + (playerX * 14 >> 18)) + 12 >= 66 && playerScreenX < 66 + imageWidth(centerPanelImage) && 80 + (playerY * 14 >> 18) + 35 < 80 + (imageHeight(centerPanelImage) >> 1)) {
            panelOverPlayer = 1;
        }

        int playerAtBin = 0;
        if (targetPathIndex == 5 && !walking) {
            playerAtBin = 1;
        }

        // The flag decides draw order: when it is set, the selector and list panel go after the
        // flying icon so they sit above it, otherwise before it.
        if (playerAtBin == 0) {
            drawPlayer();
            drawToppingStations();
        }

        if (panelOverPlayer == 0) {
            drawDisplayCase();
        }

        drawTrashBin();
        if (playerAtBin != 0) {
            drawPlayer();
            drawToppingStations();
        }

        if (panelOverPlayer != 0) {
            drawDisplayCase();
        }

        drawSprite(327, 32, 110, 20, 0);
        for (int x = 41; x < 130; x += 12) {
            drawSprite(326, x, 110, 20, 0);
        }

        drawIcingStations();
        if (!upperMarkerDrawn) {
            int pending = 0;
            int gridIndex;
            if ((gridIndex = findCursorSlot()) != noSlot) {
                if (slotKinds[gridIndex] == 0 && isActionable(slotIndices[gridIndex])) {
                    pending = 1;
                }
            }

            if (pending == 0) {
                drawCursor(false, false);
                drawActiveCursor();
            }
        }

        if (!lowerMarkerDrawn) {
            drawCursor(false, true);
            drawLowerMarker();
        }

        if (!tutorialActive) {
            int showTargetBanner = 0;
            // The target notice shows for 3000 ticks after targetReachedTime; a negative reached
            // time means no notice, and while it shows the overrun banner is suppressed.
            if (targetReachedTime >= 0 && gameTime < targetReachedTime + 3000) {
                showTargetBanner = 1;
            }

            if (dayTime >= dayLength) {
                int offset = 0;
                // Within the first second of overrun the clock slides by up to 21 pixels; for
                // example 500 ticks over gives (-500)*21/1000 = -10.
                if (dayLength - dayTime > -1000) {
                    drawDayClock(clockX, (dayLength - dayTime) * 21 / 1000);
                }
                else if (showTargetBanner == 0) {
                    // banner slides up out of view during the second after the overrun
                    int height = fontHeight(1024) + 4;
                    // Between one and two seconds over, the offset grows from 0 to the full banner
                    // height; at 1500 over it is (2000-1500)*height/1000, half the height. Past
                    // two seconds the offset stays 0.
                    if (dayLength - dayTime > -2000) {
                        offset = (2000 + (dayLength - dayTime)) * height / 1000;
                    }

                    int w = textWidth(1024, labels[64]);
                    int boxX = 66 - (w >> 1);
                    int textY = 2 - offset;
                    graphics.setColor(0xffda45);
                    graphics.fillRect(boxX - 2, -offset, w + 4, height);
                    graphics.setColor(0x800000);
                    graphics.drawRect(boxX - 2, -offset, w + 4, height - 1);
                    outlineColor = 0xffd020;
                    graphics.setColor(0x800000);
                    drawFlaggedText(1024, labels[64], boxX, textY, 20);
                }
            }
            else {
                int offset = 0;
                // During the first second the clock enters from above: at 0 ticks the offset is
                // -21 and it reaches 0 at 1000.
                if (dayTime < 1000) {
                    offset = -((1000 - dayTime) * 21) / 1000;
                }

                drawDayClock(clockX, offset);
            }

            if (showTargetBanner != 0) {
                int w1 = textWidth(1024, labels[315]);
                int w2 = textWidth(1024, labels[316]);
                int bannerWidth = w1;
                if (w1 < w2) {
                    bannerWidth = w2;
                }

                int height = 2 * fontHeight(1024);
                drawBackdrop(66, height >> 1, bannerWidth * 5 / 4, height);
                outlineColor = 0xfffc00;
                graphics.setColor(0x0f7be2);
                drawFlaggedText(1024, labels[315], 66, 0, 17);
                drawFlaggedText(1024, labels[316], 66, fontHeight(1024), 17);
                int w3 = textWidth(1024, labels[316]);
                drawSprite(116, 66 - w3 / 2 - 4, fontHeight(0), 24, 0);
                drawSprite(116, 66 + w3 / 2 + 4, fontHeight(0), 20, 0);
            }
        }
    }

    /**
     * Draws cursor halves in one of two layers. Tier 1 cells draw in the behind pass and tier 2 in
     * the front pass, so each cell's cursor is drawn exactly once per frame when both passes run.
     */
    private static void drawCursor(boolean behind, boolean lowerHalf) {
        if (tutorialActive && tutorialMessageShown) {
            return;
        }

        // Cells are laid out on a slanted grid: each row shifts right 3 pixels plus half the
        // column index, and each column is 20 pixels wide; row 0 column 0 sits at (17, 54).
        int baseX = 17 + gridRow * 3 + gridRow * gridCol / 2 + gridCol * 20;
        int baseY = 54 + gridRow * 14;
        int tier;
        // Columns outside 1..3 are always front; the row 2, column 2 cell is the only one that
        // differs between passes.
        if (gridCol < 1 || gridCol > 3) {
            tier = 2;
        }
        else if (gridRow != 3 && gridRow != 1 && gridRow != 0) {
            if (gridRow == 2) {
                if (gridCol == 2) {
                    tier = 2 - (behind ? 1 : 0);
                }
                else {
                    tier = 1;
                }
            }
            else {
                tier = 2;
            }
        }
        else {
            tier = 1;
        }

        if (behind && tier != 1) {
            return;
        }

        if (!behind && tier == 1) {
            return;
        }

        int gridIndex;
        int kind;
        // Kinds 2, 3 and 4 get no cursor; a missing grid index yields kind -1, which does get one.
        if ((kind = (gridIndex = findCursorSlot()) >= 0 ? slotKinds[gridIndex] : -1) != 2 && kind != 4 && kind != 3) {
            int dy = tier == 2 ? 1 : 8;
            if (!lowerHalf) {
                // The upper half is skipped for row 1 at column 4.
                if (gridRow != 1 || gridCol != 4) {
                    if (tier == 1) {
                        drawSprite(cursorImage, baseX + 0 - cursorBounce, baseY + dy - cursorBounce, 20, 0);
                        drawSprite(cursorImage + 1, baseX + 0 + cursorBounce + 21, baseY + dy - cursorBounce, 24, 0);
                    }
                    else {
                        drawSprite(136, baseX + 0 - cursorBounce, baseY + dy - cursorBounce, 20, 0);
                        drawSprite(137, baseX + 0 + cursorBounce + 21, baseY + dy - cursorBounce, 24, 0);
                    }
                }

                return;
            }

            // The lower half is anchored to the next row's coordinates, so its sprites hang from
            // the bottom edge of the cell.
            int baseX2 = 17 + (gridRow + 1) * 3 + (gridRow + 1) * gridCol / 2 + gridCol * 20;
            int baseY2 = 54 + (gridRow + 1) * 14;
            if (tier == 1) {
                drawSprite(cursorImage + 2, baseX2 + 0 - cursorBounce - 1, baseY2 + dy + cursorBounce, 36, 0);
                drawSprite(cursorImage + 3, baseX2 + 0 + cursorBounce + 21, baseY2 + dy + cursorBounce, 40, 0);
            }
            else {
                drawSprite(138, baseX2 + 0 - cursorBounce, baseY2 + dy + cursorBounce, 36, 0);
                drawSprite(139, baseX2 + 0 + cursorBounce + 21, baseY2 + dy + cursorBounce, 40, 0);
            }
        }
    }

    private static void drawActiveCursor() {
        if (tutorialActive && tutorialMessageShown) {
            return;
        }

        drawUpperMarker(true);
    }

    private static void drawUpperMarker(boolean withPointer) {
        if (tutorialActive && tutorialMessageShown) {
            return;
        }

        // Drawing the upper marker sets upperMarkerDrawn, which drawMainScreen reads to avoid
        // drawing the plain cursor over it.
        drawSprite(132, 17 + gridRow * 3 + gridRow * gridCol / 2 + gridCol * 20 - cursorBounce, 54 + gridRow * 14 - cursorBounce, 20, 0);
        drawSprite(133, 17 + gridRow * 3 + gridRow * (gridCol + 1) / 2 + (gridCol + 1) * 20 + cursorBounce, 54 + gridRow * 14 - cursorBounce, 24, 0);
        if (withPointer) {
            drawPointer();
        }

        upperMarkerDrawn = true;
    }

    private static void drawLowerMarker() {
        if (tutorialActive && tutorialMessageShown) {
            return;
        }

        drawSprite(134, 17 + (gridRow + 1) * 3 + (gridRow + 1) * gridCol / 2 + gridCol * 20 - cursorBounce, 54 + (gridRow + 1) * 14 + cursorBounce, 36, 0);
        drawSprite(135, 17 + (gridRow + 1) * 3 + (gridRow + 1) * (gridCol + 1) / 2 + (gridCol + 1) * 20 + cursorBounce, 54 + (gridRow + 1) * 14 + cursorBounce, 40, 0);
        // lowerMarkerDrawn tells drawMainScreen the lower marker is already drawn this frame.
        lowerMarkerDrawn = true;
    }

    private static void drawPointer() {
        if (tutorialActive && tutorialMessageShown) {
            return;
        }

        int offsetX = 8;
        int offsetY = 5;
        // Column 0 pulls the pointer 4 left and 8 up relative to other columns.
        if (gridCol == 0) {
            offsetX -= 4;
            offsetY -= 8;
        }

        drawSprite(121, 17 + gridRow * 3 + gridRow * gridCol / 2 + gridCol * 20 + offsetX, 54 + gridRow * 14 + offsetY, 40, 0);
    }

    /**
     * Returns true while the slot should be shown during its blink; slots without the slotUpgraded
     * flag are always treated as shown here. Calling it after 3000 ticks has a side effect: it
     * clears the flag and spawns particles once.
     */
    private static boolean isUpgradeShown(int slot) {
        if (!slotUpgraded[slot]) {
            return true;
        }

        int timeCopy = dayTime;
        // On slow frames (over 150 ticks) in the first two seconds, blinking alternates per frame
        // instead of by time, so it stays visible.
        if (gameTimeStep > 150 && dayTime < 2000) {
            boolean result = false;
            if (frameCount % 2 == 0) {
                result = true;
            }

            return result;
        }

        // First second: visible in two 250-tick windows; second second: four 125-tick windows, so
        // the blink speeds up.
        if (timeCopy < 1000) {
            boolean result = false;
            if (timeCopy > 250 && timeCopy < 500 || timeCopy > 750 && timeCopy < 1000) {
                result = true;
            }

            return result;
        }

        if (dayTime < 2000) {
            timeCopy -= 1000;
            boolean result = false;
            if (timeCopy > 125 && timeCopy < 250 || timeCopy > 375 && timeCopy < 500 || timeCopy > 625 && timeCopy < 750 || timeCopy > 875 && timeCopy < 1000) {
                result = true;
            }

            return result;
        }

        // Third second toggles every 100 ticks.
        if (dayTime < 3000) {
            boolean result = false;
            if (dayTime / 100 % 2 == 1) {
                result = true;
            }

            return result;
        }

        // blinking is over: clear the flag and burst particles from the slot
        slotUpgraded[slot] = false;
        int cx = 17 + getSlotRow(slot) * 3 + getSlotRow(slot) * getSlotColumn(slot) / 2 + getSlotColumn(slot) * 20 + 10;
        int cy = 54 + getSlotRow(slot) * 14 + 7;
        for (int particle = 0; particle < 10; particle++) {
            // Each particle gets a radius of 80-139; dx is taken below it and the vertical speed
            // is half of the remaining leg, so with radius 100 and dx 60, half is sqrt(6400)/2 =
            // 40.
            int radius = 80 + nextRandom() % 60;
            int dx = nextRandom() % radius;
            int vy = scaledSqrt(radius * radius - dx * dx) >> 1;
            int vx = dx << 3;
            int rnd;
            // Separate random bits pick the horizontal and vertical sign so the burst spreads in
            // all four quadrants.
            if (((rnd = nextRandom()) & 2) == 0) {
                vx = -vx;
            }

            if ((rnd & 1) == 0) {
                vy = -vy;
            }

            addSpriteParticle(cx, cy, vx, vy, 3000, 8);
        }

        return true;
    }

    private static boolean isHiddenSlot(int slot) {
        boolean result = false;
        // A slot with an override of -1 is not drawn once its blink is done; isUpgradeShown may have
        // cleared the flag during this check.
        if (slotPreviousLevels[slot] == -1 && slotUpgraded[slot] && !isUpgradeShown(slot)) {
            result = true;
        }

        return result;
    }

    private static boolean showsPreviousLevel(int slot) {
        boolean result = false;
        if (slotUpgraded[slot] && slotPreviousLevels[slot] != -1 && !isUpgradeShown(slot)) {
            result = true;
        }

        return result;
    }

    private static void drawOvens() {
        int oven;
        int slotIdx;
        int stationLevel;
        int x;
        // Two passes: frames and gauges for every column first, then items and markers, so markers
        // are never covered by a later column's frame.
        for (oven = 0; oven < 3; oven++) {
            if ((slotIdx = findSlot(1, oven)) != noSlot && !isHiddenSlot(slotIdx)) {
                stationLevel = showsPreviousLevel(slotIdx) ? slotPreviousLevels[slotIdx] : ovenLevel[oven];
                x = 40;
                if (oven == 0) {
                    x += 19;
                }
                else if (oven == 2) {
                    x += 38;
                }

                int imageIdx = lookupStat(1, stationLevel, 4);
                drawSprite(ovenFrameImage, x, 71, 36, 0);
                drawSprite(ovenFrameImage + 1, x + 4, 77, 36, 0);
                drawSprite(imageIdx, x, 77, 36, 0);
                if (isBaking(oven)) {
                    drawGauge(x + 2, 43, bakeProgress(oven));
                }
            }
        }

        for (oven = 0; oven < 3; oven++) {
            if ((slotIdx = findSlot(1, oven)) != noSlot && !isHiddenSlot(slotIdx)) {
                x = 40;
                if (oven == 0) {
                    x += 19;
                }
                else if (oven == 2) {
                    x += 38;
                }

                if (slotIdx == findCursorSlot()) {
                    if (sparkleFrame1 < 12) {
                        drawSprite(8 + sparkleFrame1, x + 2, 45, 3, 0);
                    }

                    if (sparkleFrame2 < 12) {
                        drawSprite(8 + sparkleFrame2, x + 19, 59, 3, 0);
                    }

                    drawActiveCursor();
                }

                if (ovenFinishedPair[oven] != noItem) {
                    if (gameTime >= ovenEndTime[oven] && gameTime < ovenEndTime[oven] + 500) {
                        // A new top item drops into place over 500 ticks, moving from 8 pixels
                        // above and 2 left to its rest position.
                        int dy = -8 + 8 * (gameTime - ovenEndTime[oven]) / 500;
                        int dx = -2 + 2 * (gameTime - ovenEndTime[oven]) / 500;
                        drawPair(ovenFinishedPair[oven], x + 11 + dx, 66 + dy, false, -1, false);
                        drawSprite(73 + ovenLevel[oven], x + 2, 48, 20, 0);
                    }
                    else {
                        drawPair(ovenFinishedPair[oven], x + 11, 66, false, -1, false);
                    }
                }

                if (containsPathNode(slotIdx)) {
                    drawSprite(114, x + 9 + 2 + 1, 55, 3, 0);
                }

                if (slotIdx == findCursorSlot()) {
                    drawLowerMarker();
                }
            }
        }
    }

    private static void drawIcingStations() {
        int station;
        int slotIdx;
        int stationLevel;
        int x;
        for (station = 0; station < 3; station++) {
            if ((slotIdx = findSlot(2, station)) != noSlot && !isHiddenSlot(slotIdx)) {
                stationLevel = showsPreviousLevel(slotIdx) ? slotPreviousLevels[slotIdx] : icingLevel[station];
                x = 50;
                if (station == 0) {
                    x += 23;
                }
                else if (station == 2) {
                    x += 46;
                }

                int imageIdx;
                drawSprite(imageIdx = lookupStat(2, stationLevel, 4), x, 110, 20, 0);
                if (slotIdx == findCursorSlot()) {
                    if (icingPair[station] == noItem) {
                        if (sparkleFrame1 < 12) {
                            drawSprite(8 + sparkleFrame1, x + 2, 116, 3, 0);
                        }

                        if (sparkleFrame2 < 12) {
                            drawSprite(8 + sparkleFrame2, x + 15, 120, 3, 0);
                        }
                    }

                    drawActiveCursor();
                }

                if (icingPair[station] != noItem) {
                    drawPair(icingPair[station], x + 11, 121, false, -1, false);
                }

                if (isIcing(station)) {
                    drawGauge(x + 4, 122, icingProgress(station));
                }

                // The bubble stays for 500 ticks after an effect ends while an item is present.
                if (isIcing(station) || icingPair[station] != noItem && gameTime - icingEndTime[station] < 500) {
                    int color = icingColor[station];
                    int px = x + imageWidth(imageIdx) - 1;
                    int py = 110 + imageHeight(imageIdx) * 2 / 3;
                    int sinceStart = gameTime - icingStartTime[station];
                    int sinceEnd = gameTime - icingEndTime[station];
                    int frame;
                    // Frames 0-4 grow in during the first 500 ticks, run back down after the end
                    // time, and otherwise alternate 5 and 6 every 200 ticks.
                    if (sinceStart >= 0 && sinceStart < 500) {
                        frame = sinceStart / 100;
                    }
                    else if (sinceEnd >= 0 && sinceEnd < 500) {
                        frame = (500 - sinceEnd) / 100;
                    }
                    else {
                        frame = 5 + (sinceStart + 100) % 400 / 200;
                    }

                    drawSprite(92 + frame, px, py, 40, 0);
                    if (sinceStart > 500 && sinceEnd <= 0) {
                        drawSprite(99 + 2 * color + sinceStart % 400 / 200, px - 12, py - 12, 17, 0);
                    }
                }

                if (containsPathNode(slotIdx)) {
                    drawSprite(114, x + 11 + 2, 112, 3, 0);
                }

                if (slotIdx == findCursorSlot()) {
                    drawLowerMarker();
                }
            }
        }
    }

    private static void drawCustomers() {
        int activeCustomer = -1;
        int customer;
        // Lanes are drawn from 3 down to 0 so nearer lanes overlap farther ones.
        for (customer = 3; customer >= 0; customer--) {
            int slotIdx;
            if ((slotIdx = findSlot(0, customer)) != noSlot) {
                drawCustomer(customer, slotIdx);
                if (isActionable(customer)) {
                    if (slotIdx == findCursorSlot()) {
                        activeCustomer = customer;
                    }
                    else {
                        drawOrderBubble(customer, false);
                    }
                }
            }
        }

        // the selected lane is drawn last so it stays on top
        if (activeCustomer >= 0) {
            drawOrderBubble(activeCustomer, true);
        }

        if (gridCol == 1 && gridRow > 0) {
            drawPointer();
        }
    }

    private static boolean isActionable(int customer) {
        int state = customerState[customer];
        boolean result = false;
        // Lane states 2, 5 and 6 cannot be acted on.
        if (state != 5 && state != 6 && state != 2) {
            result = true;
        }

        return result;
    }

    private static void drawCustomer(int customer, int slotIdx) {
        if (customerState[customer] != 0) {
            // Lane n is placed at grid row 5-n, so lane 3 sits in row 2.
            int baseX = 17 + (5 - customer) * 3 + 0;
            int baseY = 54 + (5 - customer) * 14;
            if (customerState[customer] != 5 && customerState[customer] != 6) {
                drawCustomerIcon(customer, baseX - 5, baseY - 8);
            }

            if (slotIdx == findCursorSlot()) {
                drawUpperMarker(!isActionable(customer));
            }

            if (customerState[customer] != 6) {
                int nextX = 17 + (5 - customer - 1) * 3 + 0;
                int nextY;
                // The label sits midway between this lane's row and the row above it.
                int labelY = (nextY = 54 + (5 - customer - 1) * 14) + (54 + (5 - customer) * 14 - nextY >> 1);
                int labelX = nextX + (17 + (5 - customer - 1) * 3 + (5 - customer - 1) / 2 + 20 - nextX >> 1);
                if (customerState[customer] == 4) {
                    // In state 4 the item shows until the last 1000 ticks before patienceEnd, then a
                    // fixed sprite replaces it.
                    if (patienceEnd[customer] - gameTime > 1000) {
                        drawPair(customerOrder[customer], labelX + 2, labelY + 7, false, -1, false);
                    }
                    else {
                        drawSprite(120, labelX + 2, labelY, 3, 0);
                    }

                    if (containsPathNode(slotIdx)) {
                        drawSprite(114, labelX, labelY, 20, 0);
                    }
                }
                else if (customerState[customer] == 5) {
                    drawSprite(111, labelX + 2, labelY, 3, 0);
                    if (containsPathNode(slotIdx)) {
                        drawSprite(114, labelX, labelY, 20, 0);
                    }
                }
            }

            if (slotIdx == findCursorSlot()) {
                drawLowerMarker();
            }
        }
    }

    private static void drawCustomerIcon(int customer, int x, int y) {
        int iconId;
        if ((iconId = customerTypeData[(customerType[customer] << 3) + 7]) == -1) {
            // no icon of its own: take the next type that has one, skipping types 24-27
            int scan = customerType[customer];
            // The scan wraps from 39 to 0; it never ends if no type outside 24-27 has an icon.
            while (customerTypeData[(scan << 3) + 7] == -1 || scan >= 24 && scan <= 27) {
                if (++scan > 39) {
                    scan = 0;
                }
            }

            iconId = customerTypeData[(scan << 3) + 7];
        }

        // The +2 icon variant is used when patience is under 24 in states below 4; otherwise
        // state 2 uses the +1 variant.
        if (computePatience(customer, gameTime) < 24 && customerState[customer] < 4) {
            iconId += 2;
        }
        else if (customerState[customer] == 2) {
            iconId++;
        }

        int iconY = y - imageHeight(iconId) / 2;
        int iconX;
        // The icon is right-aligned to x and clamped so it never starts left of the screen edge.
        if ((iconX = x - imageWidth(iconId)) < 0) {
            iconX = 0;
        }

        if (customerType[customer] >= 24 && customerType[customer] <= 27) {
            int phase;
            int wobble;
            // Types 24-27 bob with a 4000-tick period between -2 and +2 pixels; at phase 1000 the
            // offset is -2+(1000*2/1000) = 0.
            if ((phase = gameTime % 4000) > 2000) {
                wobble = -2 + (phase - 2000) * 2 / 1000;
            }
            else {
                wobble = -2 + (2000 - phase) * 2 / 1000;
            }

            if (wobble > 2) {
                wobble = 2;
            }

            if (wobble < -2) {
                wobble = -2;
            }

            iconY += wobble;
        }

        drawSprite(iconId, iconX, iconY, 20, 0);
    }
    private static void drawOrderBubble(int customer, boolean large) {
        // A slot is drawn only when its state is 3, or when its state is 1 and 800 ms have passed
        // since its slot time.
        if (customerState[customer] == 3 || customerState[customer] == 1 && gameTime > patienceStart[customer] + 800) {
            int baseX = 17 + (5 - customer - 1) * 3 + 0;
            int baseY = 54 + (5 - customer - 1) * 14;
            // midY sits halfway between this slot's top row and the row below it. For customer 0,
            // baseY is 110 and the next row is 124, so midY is 117.
            int midY = baseY + (54 + (5 - customer) * 14 - baseY >> 1);
            // x is the midpoint between the row's left edge and its right edge. For customer 0,
            // baseX is 29 and the far edge is 29 + 2 + 20 = 51, giving 40.
            int x = baseX + (17 + (5 - customer - 1) * 3 + (5 - customer - 1) / 2 + 20 - baseX >> 1);
            int y = midY - customer * 2;
            int patience = computePatience(customer, gameTime);
            boolean showBanner = true;
            if (patience < 24) {
                // blink while patience is low
                showBanner = gameTime % 512 > 256;
            }
            int index = findSlot(0, customer);
            int cursorX;
            int cursorY;
            int baseSprite;
            int markX;
            int markY;
            if (large) {
                cursorX = x - 7;
                cursorY = y - 12;
                baseSprite = 172;
                drawSprite(172, x, y, 3, 0);
                if (showBanner) {
                    // The banner is revealed from the bottom up as patience falls. At patience 0 it
                    // is 33*255>>8 = 32 pixels tall, and at patience 255 it has no height.
                    drawBanner(x, y + 17, 33 * (255 - patience) >> 8, 173);
                }
                markX = x + 20 - 2;
                markY = y - 16 + 2;
                x += 4;
            } else {
                cursorX = x - 4;
                cursorY = y - 8;
                baseSprite = 170;
                drawSprite(170, x, y, 3, 0);
                if (showBanner) {
                    drawBanner(x, y + 12, 23 * (255 - patience) >> 8, 171);
                }
                markX = x + 14;
                markY = y - 11;
                x += 2;
            }
            // Restores the full-screen clip that drawBanner narrowed, before the slot contents are
            // drawn.
            setClipRect(0, 0, 132, 176);
            if (customerState[customer] == 3) {
                drawPair(customerOrder[customer], x, y + imageHeight(baseSprite) * 5 / 16, large,
                        orderReadyTime[customer], false);
            } else if (customerState[customer] == 1) {
                if (large) {
                    drawSprite(175, x, y, 3, 0);
                } else {
                    drawSprite(174, x, y, 3, 0);
                }
            }
            if (index == findCursorSlot()) {
                drawSprite(121, cursorX, cursorY, 40, 0);
                upperMarkerDrawn = true;
            }
            if (containsPathNode(index)) {
                drawSprite(114, markX, markY, 24, 0);
            }
        }
    }

    private static void drawPair(int item, int x, int y, boolean large,
                                       int startTime, boolean withTray) {
        // Each layer of the item appears one second after the previous one. Every base and every
        // top adds 1000 ms to the reveal time.
        int revealTime = startTime + 1000;
        if (withTray) {
            drawSprite(113, x, y + 1, 33, 0);
        }
        for (int part = 0; part < 2; part++) {
            int base = itemLayerBases[item * 2 + part];
            // A frame base of -1 ends the item's layers early, so an item can have one layer or
            // two.
            if (base == -1) {
                return;
            }
            int sprite;
            if (part == 0) {
                if (large) sprite = 218;
                else sprite = 219;
            } else if (part == 1) {
                if (large) sprite = 219;
                else sprite = 220;
            } else sprite = 220 + part;
            sprite += base * 15;
            // A negative startTime means the item is shown complete, without the timed reveal.
            if (startTime < 0 || gameTime > revealTime) {
                int color = itemLayerColors[item * 2 + part];
                if (color != -1) {
                    sprite += (color + 1) * 3;
                }
            }
            revealTime += 1000;
            // These particular computed sprite numbers are drawn with different sprite indices
            // instead.
            if (sprite == 234) sprite = 24;
            else if (sprite == 240) sprite = 25;
            else if (sprite == 218) sprite = 22;
            else if (sprite == 221) sprite = 23;
            drawSprite(sprite, x, y, 33, 0);
            int topping = itemLayerToppings[item * 2 + part];
            if (topping != -1) {
                if (startTime < 0 || gameTime > revealTime) {
                    int topSprite;
                    if (large) topSprite = 299;
                    else topSprite = 295;
                    topSprite += topping;
                    if (topSprite == 299)
                        topSprite = 26;
                    drawSprite(topSprite, x, y - imageHeight(sprite) * 2 / 3, 33, 0);
                }
                revealTime += 1000;
            }
            // Each next layer is stacked half a sprite height above the one before it.
            y -= imageHeight(sprite) >> 1;
            // The loop stops at the first layer whose reveal time has not yet arrived, so layers
            // higher up stay hidden.
            if (startTime >= 0 && gameTime < revealTime)
                return;
        }
    }

    private static void drawCooldownBooster() {
        int index = findSlot(6, 0);
        if (index == noSlot || isHiddenSlot(index))
            return;
        if (index == findCursorSlot()) drawActiveCursor();
        drawSprite(90, 23, 48, 20, 0);
        if (cooldownActive) drawSprite(91, 25, 54, 20, 0);
        if (containsPathNode(index)) drawSprite(114, 31, 51, 3, 0);
        if (index == findCursorSlot()) {
            // Sparkle frames below 12 are shown as sparkle sprites starting at 8. Values of 12
            // or more draw nothing.
            if (sparkleFrame1 < 12)
                drawSprite(8 + sparkleFrame1, 24, 51, 3, 0);
            if (sparkleFrame2 < 12)
                drawSprite(8 + sparkleFrame2, 34, 60, 3, 0);
        }
    }

    private static void drawDispenser() {
        int index = findSlot(4, 0);
        if (index == noSlot || isHiddenSlot(index))
            return;
        int sprite = lookupStat(4, showsPreviousLevel(index) ? slotPreviousLevels[index] : dispenserLevel, 4);
        drawSprite(sprite, 99, 50, 20, 0);
        if (dispenserRefilling) drawGauge(99, 47, getRefillProgress());
        if (index == findCursorSlot()) {
            if (sparkleFrame1 < 12)
                drawSprite(8 + sparkleFrame1, 100, 51, 3, 0);
            if (sparkleFrame2 < 12)
                drawSprite(8 + sparkleFrame2, 110, 57, 3, 0);
            drawActiveCursor();
        }
        if (dispenserStock > 0) {
            int elapsed = gameTime - dispenserRefillEnd;
            // 2200 ms after dispenserRefillEnd, all coins rest in their final two-per-row stack.
            if (elapsed >= 2200) {
                int coinX = 106;
                int coinY = 60;
                for (int coin = 0; coin < dispenserStock; coin++) {
                    drawSprite(112, coinX, coinY, 20, 0);
                    // Coins are laid out in pairs: even coins step 7 pixels left, and odd coins
                    // start a new row 4 pixels lower at x 108.
                    if ((coin & 1) == 0) coinX -= 7;
                    else {
                        coinX = 108;
                        coinY += 4;
                    }
                }
            } else {
                drawSprite(82 + dispenserLevel, 99 + imageWidth(sprite), 52, 24, 0);
                if (elapsed > 1000) {
                    elapsed -= 1000;
                    // After a 1000 ms delay, one more coin appears every 300 ms. At elapsed 1650,
                    // 650 ms past the delay, 3 coins are shown.
                    int shown = 1 + elapsed / 300;
                    int coinX = 106;
                    int coinY = 60;
                    for (int coin = 0; coin < shown; coin++) {
                        // the last coin slides in from the counter
                        if (coin == shown - 1) {
                            elapsed %= 300;
                            // This interpolates from the counter at (102, 58) to the coin's
                            // resting spot over 300 ms.
                            coinX = 102 + (coinX - 102) * elapsed / 300;
                            coinY = 58 + (coinY - 58) * elapsed / 300;
                        }
                        drawSprite(112, coinX, coinY, 20, 0);
                        if ((coin & 1) == 0) coinX -= 7;
                        else {
                            coinX = 108;
                            coinY += 4;
                        }
                    }
                }
            }
        }
        if (containsPathNode(index))
            drawSprite(114, 107, 51, 3, 0);
        if (index == findCursorSlot()) drawLowerMarker();
    }

    private static void drawDisplayCase() {
        drawSprite(centerPanelImage, 66, 80, 20, 0);
        if (gridRow == 2 && gridCol == 2) {
            drawCursor(false, false);
            drawActiveCursor();
        }
        int index = findSlot(7, 0);
        if (index == noSlot || isHiddenSlot(index))
            return;
        drawSprite(118, 70, 77, 20, 0);
        if (hasDisplayCasePair())
            drawPair(displayCasePair, 77, 85, false, -1, false);
        if (containsPathNode(index))
            drawSprite(114, 79, 79, 3, 0);
        if (index == findCursorSlot()) {
            if (sparkleFrame1 < 12)
                drawSprite(8 + sparkleFrame1, 71, 78, 3, 0);
            if (sparkleFrame2 < 12)
                drawSprite(8 + sparkleFrame2, 83, 83, 3, 0);
        }
    }

    private static void drawToppingStations() {
        for (int i = 0; i < 2; i++) {
            int index = findSlot(3, i);
            if (index == noSlot || isHiddenSlot(index))
                continue;
            int x = 111;
            int y = 95;
            if (i == 0) {
                y -= 16;
                x -= 4;
            }
            int sprite = lookupStat(3, showsPreviousLevel(index) ? slotPreviousLevels[index] : toppingLevel[i], 4);
            drawSprite(sprite, x, y, 20, 0);
            if (index == findCursorSlot()) {
                if (toppingPair[i] == noItem) {
                    if (sparkleFrame1 < 12) {
                        drawSprite(8 + sparkleFrame1, x + 3, y + 2, 3, 0);
                    }
                    if (sparkleFrame2 < 12) {
                        drawSprite(8 + sparkleFrame2, x + 16, y + 14, 3, 0);
                    }
                }
                drawActiveCursor();
            }
            if (toppingPair[i] != noItem)
                drawPair(toppingPair[i], x + 8, y + 9, false, -1, false);
            if (isToppingBusy(i))
                drawGauge(x + 2, y + 12, toppingProgress(i));
            // The indicator keeps showing for 400 ms after a topping finishes, so its closing
            // animation can play.
            if (isToppingBusy(i) || toppingPair[i] != noItem && gameTime - toppingEndTime[i] < 400) {
                x += imageWidth(sprite) / 2;
                y -= imageHeight(sprite) / 2 - 2;
                int sinceStart = gameTime - toppingStartTime[i];
                int sinceEnd = gameTime - toppingEndTime[i];
                int frame;
                // The first 400 ms after the start plays frames 0 to 1, and the 400 ms after the
                // end plays them in reverse. Otherwise frames 2 and 3 alternate every 200 ms.
                if (sinceStart >= 0 && sinceStart < 400)
                    frame = sinceStart / 200;
                else if (sinceEnd >= 0 && sinceEnd < 400)
                    frame = (400 - sinceEnd) / 200;
                else frame = 2 + sinceStart % 400 / 200;
                drawSprite(107 + frame, x, y, 17, 0);
            }
            if (containsPathNode(index))
                drawSprite(114, x + 9 + 2, y + 8 - 4, 3, 0);
            if (index == findCursorSlot()) drawLowerMarker();
        }
    }

    private static void drawPlayer() {
        // player position is kept in fixed point
        int x = 66 + (playerX * 14 >> 18);
        int y = 80 + (playerY * 14 >> 18);
        if (gridRow < 4 && gridCol >= 1) {
            int rowY = 54 + gridRow * 14;
            // Row cursors that lie above the player's feet are drawn before the player so that the
            // player overlaps them. This applies only if they were not already drawn this frame.
            if (rowY < y + 17) {
                if (!upperMarkerDrawn) {
                    drawCursor(false, false);
                    drawActiveCursor();
                }
                if (rowY + 14 < y + 17 && !lowerMarkerDrawn) {
                    drawCursor(false, true);
                    drawLowerMarker();
                }
            }
        }
        int sprite = playerSprite;
        // The held item is drawn under the player sprite for these facing frames and on top of it
        // for the others.
        boolean behind = (sprite >= 186 && sprite <= 189
                || sprite >= 194 && sprite <= 197);
        int left = x + 6 - (imageWidth(sprite) >> 1);
        int handX;
        int handY;
        if (sprite >= 194 && sprite <= 197) {
            handX = 10;
            handY = 10;
        } else if (sprite >= 190 && sprite <= 193) {
            handX = 9;
            handY = 11;
        } else {
            handX = -1;
            handY = 11;
        }
        if (holdingCoin) {
            if (handX < 0) handX++;
            else handX--;
            if (behind)
                drawSprite(112, left + handX, y + handY, 33, 0);
            // The holding variant of a sprite is 16 further on, except 176, which maps to 185.
            if (sprite == 176) sprite = 185;
            else sprite += 16;
            drawSprite(sprite, left, y, 20, 0);
            if (!behind)
                drawSprite(112, left + handX, y + handY, 33, 0);
        } else if (carriedItem != noItem) {
            if (behind)
                drawPair(carriedItem, left + handX, y + handY, false, -1, true);
            if (sprite == 176) sprite = 185;
            else sprite += 16;
            drawSprite(sprite, left, y, 20, 0);
            if (!behind)
                drawPair(carriedItem, left + handX, y + handY, false, -1, true);
        } else drawSprite(sprite, left, y, 20, 0);
    }

    private static void drawTrashBin() {
        if (gameTime >= trashTime && gameTime < trashTime + 1000) {
            int elapsed = gameTime - trashTime;
            int startX = 66 + routeCurve[10];
            int startY = 80 + routeCurve[11];
            int endX = 126;
            if (restFrame >= 194 && restFrame <= 197) {
                startX += 10;
                startY += 10;
                endX -= 10;
            } else {
                startX--;
                startY += 11;
                endX += 6;
            }
            // falling arc towards the target
            int dy = elapsed * (71 - startY) / 1000 + (elapsed * elapsed - elapsed * 1000 / 2) / 2000;
            int dx = (endX - startX) * elapsed / 1000;
            // Once the item has fallen more than 20 pixels below the target line, it is no longer
            // drawn.
            if (dy <= 71 - startY + 20) {
                // The item is clipped to the upper 80 rows so it disappears behind the lower
                // scene.
                setClipRect(0, 0, 132, 80);
                if (trashedPair != noItem) {
                    drawPair(trashedPair, startX + dx, startY + dy, false, -1, false);
                } else
                    drawSprite(112, startX + dx, startY + dy, 3, 0);
                setClipRect(0, 0, 132, 176);
                drawSprite(88, 106, 80, 36, 0);
            }
        }
        int index = findSlot(5, 0);
        if (containsPathNode(index))
            drawSprite(114, 114, 68, 3, 0);
        if (index == findCursorSlot()) {
            if (sparkleFrame1 < 12)
                drawSprite(8 + sparkleFrame1, 106, 69, 3, 0);
            if (sparkleFrame2 < 12)
                drawSprite(8 + sparkleFrame2, 117, 72, 3, 0);
        }
    }

    private static void drawGauge(int x, int y, int value) {
        drawSprite(119, x, y, 20, 0);
        graphics.setColor(10482910);
        // The value runs from 0 to 256 and fills up to 11 pixels. A value of 128 fills 5.
        graphics.fillRect(x + 1, y + 1, 11 * value >> 8, 1);
    }

    private static void fillVerticalGradient(int x, int y, int width, int height,
                                             int fromColor, int toColor, int steps) {
        if (height <= 0)
            return;
        if (steps <= 0)
            steps = 1;
        // Capping steps at the height keeps bandHeight at least one pixel. For example, a height
        // of 10 with 40 steps becomes 10 one-pixel bands.
        if (steps > height)
            steps = height;
        // Integer division can leave leftover rows. The final fill from y to bottom covers them,
        // so the whole height is always painted.
        int bandHeight = height / steps;
        // The weight grows by 256/steps per band, so it never quite reaches 256. The last band is
        // painted with toColor outright and also takes the rounding remainder of the height.
        int weightStep = 256 / steps;
        int bottom = y + height;
        int weight = 0;
        for (int band = 0; band < steps - 1; band++) {
            // blend red/blue and green channels separately
            graphics.setColor(((fromColor & 0xff00ff) * (256 - weight) + (toColor & 0xff00ff) * weight & ~0xff00ff
                    | (fromColor & 0xff00) * (256 - weight) + (toColor & 0xff00) * weight & 0xff0000) >> 8);
            graphics.fillRect(x, y, width, bandHeight);
            y += bandHeight;
            weight += weightStep;
        }
        graphics.setColor(toColor);
        graphics.fillRect(x, y, width, bottom - y);
    }

    private static void fillHorizontalGradient(int x, int y, int width, int height,
                                               int fromColor, int toColor, int steps) {
        if (width <= 0)
            return;
        if (steps <= 0)
            steps = 1;
        if (steps > width)
            steps = width;
        // Same scheme as the vertical gradient but along x. Steps are capped at the width, and the
        // last band absorbs any leftover columns.
        int bandWidth = width / steps;
        int weightStep = 256 / steps;
        int right = x + width;
        int weight = 0;
        for (int band = 0; band < steps - 1; band++) {
            graphics.setColor(((fromColor & 0xff00ff) * (256 - weight) + (toColor & 0xff00ff) * weight & ~0xff00ff
                    | (fromColor & 0xff00) * (256 - weight) + (toColor & 0xff00) * weight & 0xff0000) >> 8);
            graphics.fillRect(x, y, bandWidth, height);
            x += bandWidth;
            weight += weightStep;
        }
        graphics.setColor(toColor);
        graphics.fillRect(x, y, right - x, height);
    }

    private static void fillCornerGradient(int x, int y, int width, int height,
                                           int fromColor, int toColor, int steps) {
        if (height <= 0)
            return;
        if (width <= 0)
            return;
        if (steps <= 0)
            steps = 1;
        if (steps > height)
            steps = height;
        // The bands advance twice as fast as a single diagonal would. After about steps/2 bands
        // the triangles have crossed the whole rectangle, and the clip set just above keeps them
        // inside it.
        int stepY = 2 * height / steps;
        int stepX = 2 * width / steps;
        int weightStep = 256 / steps;
        int originY = y;
        int originX = x;
        setClipRect(x, y, width, height);
        graphics.setColor(fromColor);
        // The corner triangle at the origin is drawn in fromColor first. Each later triangle
        // reaches out from the far corner and paints over part of what the earlier ones covered.
        fillTriangle(x, y, x + stepX + 1, y, x, y + stepY + 1);
        int weight = 0 + weightStep;
        int edgeX = x + stepX;
        int edgeY = y + stepY;
        // The first and last bands are drawn outside this loop, so only steps - 2 blended bands
        // are drawn here.
        for (int band = 0; band < steps - 2; band++) {
            graphics.setColor(((fromColor & 0xff00ff) * (256 - weight) + (toColor & 0xff00ff) * weight & ~0xff00ff
                    | (fromColor & 0xff00) * (256 - weight) + (toColor & 0xff00) * weight & 0xff0000) >> 8);
            fillTriangle(originX + width, originY - height * (originX + width - edgeX) / width,
                    originX - width * (originY + height - edgeY) / height, originY + height,
                    originX + width, originY + height);
            edgeX += stepX;
            edgeY += stepY;
            weight += weightStep;
        }
        graphics.setColor(toColor);
        fillTriangle(edgeX, originY + height, originX + width, edgeY,
                originX + width, originY + height);
        // The clip is put back to the full 132x176 screen, which every drawing routine here
        // assumes after it returns.
        setClipRect(0, 0, 132, 176);
    }

    /**
     * Digits are measured by their actual sprite widths. A value of 0 still counts one digit.
     */
    private static int measureNumber(int value, int digitSprite) {
        int total = 0;
        do {
            total += imageWidth(digitSprite + value % 10);
        } while ((value /= 10) > 0);
        return total;
    }

    private static void drawNumber(int value, int x, int y, int digitSprite, int anchor,
                                   int suffixSprite) {
        int width = measureNumber(value, digitSprite);
        if (suffixSprite >= 0) width += imageWidth(suffixSprite);
        // These anchor values turn the given x into a right edge, because the digits are drawn
        // right to left from there.
        if (anchor == 3 || anchor == 33 || anchor == 17)
            x += width >> 1;
        else if (anchor == 6 || anchor == 36 || anchor == 20)
            x += width;
        if (anchor == 3 || anchor == 6 || anchor == 10)
            y -= imageHeight(digitSprite) >> 1;
        else if (anchor == 33 || anchor == 36 || anchor == 40)
            y -= imageHeight(digitSprite);
        // digits are drawn right to left
        do {
            int sprite = digitSprite + value % 10;
            drawSprite(sprite, x, y, 24, 0);
            x -= imageWidth(sprite);
        } while ((value /= 10) > 0);
        if (suffixSprite >= 0) drawSprite(suffixSprite, x, y, 24, 0);
    }

    private static void drawDayClock(int x, int y) {
        drawSprite(309, x, y, 20, 0);
        int angle = 0;
        if (dayLength != 0) angle = dayTime * 360 / dayLength;
        // The day fraction is turned into a hand angle rounded to 15 degrees. At a quarter day,
        // angle 90 gives hand angle 0.
        int handAngle = 90 - (angle + 8) / 15 * 15;
        if (handAngle < 0) handAngle += 360;
        int handSprite = -1;
        int transform = 0;
        // A transform mirrors or rotates the hand sprites for the other quadrants, so only one
        // quadrant's worth of sprites is needed.
        if (handAngle > 270) transform = 1;
        else if (handAngle >= 180) transform = 2;
        else if (handAngle > 90) transform = 3;
        // Hand angles of 90 and 270 use their own hand sprite rather than a rotated one.
        if (handAngle == 90 || handAngle == 270) handSprite = 316;
        else
            switch (handAngle % 90) {
                case 0:
                    handSprite = 310;
                    break;
                case 15:
                    handSprite = 311;
                    break;
                case 30:
                    handSprite = 312;
                    break;
                case 45:
                    handSprite = 313;
                    break;
                case 60:
                    handSprite = 314;
                    break;
                case 75:
                    handSprite = 315;
                    break;
                default:
                    break;
            }
        if (handAngle != 0 && handAngle < 270) {
            if (handAngle >= 180) {
                y += 4;
                x -= 4;
            } else if (handAngle > 90) x -= 4;
        } else y += 4;
        drawSprite(handSprite, x + 10 - 1, y + 4, 20, transform);
    }

    private static void drawBanner(int x, int y, int height, int sprite) {
        // The clip exposes only the height rows above y, so the banner shows as a strip growing
        // upward.
        setClipRect(0, y - height, 132, height);
        drawSprite(sprite, x, y, 33, 0);
        setClipRect(0, 0, 132, 176);
    }

    private static void resetDialog() {
        dialogType = -1;
    }

    private static void showDialog(int type, int slot) {
        dialogType = type;
        dialogSelection = 0;
        dialogSlot = slot;
        dialogConfirmTime = gameTime;
        if (type == 4) {
            drawTextWithBox(1024, labels[318], 0, 0, 132, 176, 8, 8, 15, true);
            // Timed dialogs set dialogEndTime. For types 3 and the other untimed ones it is -1, and
            // they stay until dismissed.
            dialogEndTime = gameTime + 3000;
            return;
        }
        if (type == 7) {
            drawTextWithBox(1024, labels[63], 0, 0, 132, 176, 8, 8, 15, true);
            dialogEndTime = gameTime + 3000;
            return;
        }
        if (type == 5) {
            drawTextWithBox(1024, labels[317], 0, 0, 132, 176, 8, 8, 15, true);
            dialogEndTime = gameTime + 2500;
            return;
        }
        if (type == 6) {
            String text;
            if (lives > 2) {
                // From the third attempt on, the count of earlier attempts is put into the label
                // text.
                text = replaceToken(labels[138], new StringBuffer().append(lives - 1).toString(), 1);
            } else text = labels[139];
            drawTextWithBox(1024, text, 0, 0, 132, 176, 8, 8, 15, true);
            dialogEndTime = gameTime + 2500;
            return;
        }
        if (type == 3) {
            int rows = countToppingKinds(slotIndices[dialogSlot]);
            dialogRows = rows + 1;
            // The rows are centered in a five-row area of 16-pixel rows starting at 36. For 2 rows
            // plus one, the top is (2*16 >> 1) + 36 = 52.
            dialogTop = ((5 - dialogRows) * 16 >> 1) + 36;
            dialogRowHeight = 18;
            dialogEndTime = -1;
            return;
        }
        dialogRows = 5;
        dialogTop = 36;
        dialogRowHeight = 16;
        dialogEndTime = -1;
    }
    /**
     * Once the dialog deadline has passed, any dialog other than type 5 closes and the method
     * returns true. A type-5 dialog instead opens dialog 7 when lives is at most 1, otherwise
     * dialog 6, and the method returns false.
     */
    private static boolean checkDialogTimeout()
    {
        if(gameTime>dialogEndTime)
        {
            if(dialogType!=5)
            {

                dialogType=-1;
                return true;

            }
            else
            if(lives<=1)
            {
                showDialog(7,0);
            }
            else
            {
                showDialog(6,0);
            }
        }
        return false;
    }

    private static void drawBackdrop(int cx,int cy,int w,int h)
    {
        // Rounds the inner width up to a whole number of 6-pixel tiles, e.g. w=90 gives
        // 6*((90-7)/6)=78, then the 12 added below makes 90; w=91 gives 84+12=96. Height is
        // handled the same way.
        w=6*((w-6-6+6-1)/6);
        h=6*((h-6-6+6-1)/6);
        w+=12;
        h+=12;
        // Turns the centre point into the top-left corner. This uses the size after rounding, so
        // the frame stays centred even when it grew.
        cx=cx-(w>>1);
        cy=cy-(h>>1);
        graphics.setColor(16645586);
        // The fill is inset 3 pixels on every side, so the edge and corner sprites drawn after it
        // cover its border.
        graphics.fillRect(cx+3,cy+3,w-6,h-6);
        // The top and bottom edge tiles start 6 pixels in from each corner and stop 6 pixels
        // before the far corner. The corner sprites drawn last fill those gaps.
        for(int i=cx+6;i<(cx+w)-6;i+=6)
        {
            drawSprite(282,i,cy,20,0);
            drawSprite(283,i,cy+h,36,0);
        }
        for(int i=cy+6;i<(cy+h)-6;i+=6)
        {
            drawSprite(284,cx,i,20,0);
            drawSprite(285,cx+w,i,24,0);
        }
        // Corners are drawn after the edges so they sit on top. The anchors 20, 24, 36 and 40 are
        // the Graphics TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT combinations.
        drawSprite(278,cx,cy,20,0);
        drawSprite(279,cx+w,cy,24,0);
        drawSprite(280,cx,cy+h,36,0);
        drawSprite(281,cx+w,cy+h,40,0);
    }

    /**
     * Types 4 and above are shown as a framed, scrollable text box. Types 1 to 3 are shown as a
     * row of 16-pixel icons centred at y 87, with the last icon always sprite 294. Any other
     * positive type draws only the frame.
     */
    private static void drawDialog(){
        if(dialogType>0)
        {
            if(dialogType>=4)
            {
                drawBackdrop(boxX+(boxWidth>>1),boxY+(boxHeight>>1),boxWidth,boxHeight);
                graphics.setColor(299230);

                outlineColor=16776846;

                drawWrappedLines(boxFont,textX,textY,boxScroll);
            }
            else
            {
                drawBackdrop(76,87,90,36);
                int y=0;
                int iconX=0;
                int x=0;
                if(dialogType==1)
                {
                    iconX=36;
                    x=36;
                    for(y=0;y<dialogRows-1;y++)
                    {
                        // Each icon is centred in its 16-pixel cell using its own image width.
                        drawSprite(286+y,iconX+(16-imageWidth(286+y))/2,87,6,0);
                        iconX+=16;
                    }
                    drawSprite(294,iconX+(16-imageWidth(294))/2,87,6,0);
                }
                else
                if(dialogType==2)
                {
                    iconX=36;
                    x=36;
                    for(y=0;y<dialogRows-1;y++)
                    {
                        // The width is taken from sprite 289+y while sprite 290+y is drawn. Keep
                        // both indices in step when changing them.
                        drawSprite(290+y,iconX+(16-imageWidth(289+y))/2,87,6,0);
                        iconX+=16;
                    }
                    drawSprite(294,iconX+(16-imageWidth(294))/2,87,6,0);
                }
                else
                if(dialogType==3)
                {
                    int icon;
                    // center the row of options for the current option count
                    iconX=x=((5-dialogRows)*16>>1)+36;
                    for(y=0;y<dialogRows-1;y++)
                    {
                        // In type 3 the first option is always sprite 26. Later options come from
                        // 299+y.
                        if(y==0)
                        {
                            icon=26;
                        }
                        else
                        {
                            icon=299;
                        }
                        if(y==0)
                        {
                            drawSprite(icon,iconX+(16-imageWidth(icon))/2,87,6,0);
                        }
                        else
                        {
                            drawSprite(icon+y,iconX+(16-imageWidth(icon+y))/2,87,6,0);
                        }
                        iconX+=16;
                    }
                    drawSprite(294,iconX+(16-imageWidth(294))/2,87,6,0);
                }
                else
                {
                    return;
                }
                graphics.setColor(33023);
                // x holds the left edge of the row, so the highlight moves 16 pixels per option.
                // The inner rectangle is 16 wide and the outer one adds a 1-pixel border around
                // it.
                x=x+dialogSelection*16;
                y=87-(dialogRowHeight>>1);
                graphics.drawRect(x,y,15,dialogRowHeight-1);
                graphics.setColor(128);
                graphics.drawRect(x-1,y-1,17,dialogRowHeight+1);
            }
        }
    }

    /**
     * Left and right step through the dialogRows options and wrap around at both ends. Text
     * dialogs (type 4 and above) ignore these keys.
     */
    private static void handleDialogInput(int keyState)
    {
        if(dialogType>0)
        {
            if(dialogType>=4)
            {
                return;
            }
            if(!(matchesKey(keyState,131076)))
            {

            }
            else
            {
                dialogSelection--;
                if(dialogSelection<0)
                {
                    dialogSelection=dialogRows-1;
                }
            }
            if(!(matchesKey(keyState,131078)))
            {

            }
            else
            {
                dialogSelection++;
                if(dialogSelection>=dialogRows)
                {
                    dialogSelection=0;
                }
            }
            // Confirm is rate-limited to one press every 200 ticks of gameTime, measured from the last
            // accepted press. The dialog closes only if confirmSelection returns true.
            if(matchesKey(keyState,131084))
            {
                if(gameTime>=dialogConfirmTime+200)
                {
                    dialogConfirmTime=gameTime;
                    if(!confirmSelection())
                    {

                    }
                    else
                    {
                        dialogType=-1;
                    }
                }
            }
        }
    }

    /**
     * While the tutorial is active, only the option isExpectedChoice expects is accepted. Any
     * other choice returns false and leaves the dialog open. Choosing the last option
     * (dialogRows-1) adds no path entry.
     */
    private static boolean confirmSelection()
    {
        if(!tutorialActive||isExpectedChoice())
        {

        }
        else
        {
            return false;
        }
        // The path length is captured before the push so that the first node added to an empty
        // path is entered at once. A path that already had nodes keeps its current target.
        int pathLen=getPathLength();
        if(dialogType==1)
        {
            if(dialogSelection==dialogRows-1)
            {

            }
            else
            {
                pushPathEntry(dialogSlot,dialogSelection);
            }
        }
        else
        if(dialogType==2)
        {
            if(dialogSelection==dialogRows-1)
            {

            }
            else
            {
                pushPathEntry(dialogSlot,dialogSelection);
            }
        }
        else
        if(dialogType==3)
        {
            if(dialogSelection==dialogRows-1)
            {

            }
            else
            {
                pushPathEntry(dialogSlot,dialogSelection);
            }
        }
        if(pathLen==0)
        {
            if(getPathLength()>0)
            {
                enterSlot(getPathNode(0));
            }
        }
        if(tutorialActive)
        {
            advanceTutorial();
        }
        return true;
    }

    /**
     * Sets the tutorial step to the idle value 26 and leaves tutorialMessageShown set, so the message box is
     * shown.
     */
    private static void resetTutorial()
    {
        tutorialStep=26;
        tutorialActive=false;
        tutorialFinished=false;
        tutorialMessageShown=true;
        tutorialAutoAdvanceTime=-1;
        tutorialPointerBlinkTime=0;
        tutorialPointerSlot=noSlot;
    }

    private static void startTutorial()
    {
        tutorialStep=0;
        tutorialActive=true;
        tutorialFinished=false;
        showTutorialText();
        // The first step advances by itself after 3000 ticks of gameTime.
        tutorialAutoAdvanceTime=gameTime+3000;
        tutorialPointerBlinkTime=0;
        tutorialPointerSlot=noSlot;
        tutorialStepStartTime=gameTime;
    }

    /**
     * Steps 1 to 24 form the tutorial. Going past 24 ends it. Reaching exactly 25 reloads
     * the level and switches to game state 1, and any later value only sets dayClockRunning.
     */
    private static void advanceTutorial()
    {
        if(!tutorialActive)
        {
            return;
        }
        tutorialStep++;
        tutorialStepStartTime=gameTime;
        if(tutorialStep>24)
        {

            tutorialActive=false;
            tutorialFinished=true;
            // The two tutorialStep==25 checks must stay in this order so the event sound plays
            // before the level reloads.
            if(tutorialStep==25)
            {
                playEvent(11,1);
            }
            if(tutorialStep==25)
            {
                settings[4]=0;
                settings[5]=1;
                saveOptions();
                loadLevel();
                setGameState(1);
            }
            else
            if(tutorialStep>25)
            {
                dayClockRunning=true;
            }
            return;
        }
        showTutorialText();
        tutorialAutoAdvanceTime=-1;
        // tutorialPointerSlot holds the slot to point at for this step, which can be noSlot.
        tutorialPointerSlot=findSlot(tutorialSlotKind(),0);
        boolean waitFlag=false;
        // These steps wait until needsSetup reports false. Steps 7, 8, 14 and 24 advance by
        // timeout instead.
        if(tutorialStep==3||tutorialStep==11||tutorialStep==17||tutorialStep==6||tutorialStep==22||tutorialStep==23||tutorialStep==20)
        {
            waitFlag=true;
        }
        tutorialWaitForSetup=waitFlag;
        if(tutorialStep==7||tutorialStep==8||tutorialStep==14||tutorialStep==24)
        {
            tutorialAutoAdvanceTime=gameTime+3000;
        }
    }

    /**
     * Several conditions below can all call advanceTutorial in one tick, so a single update can skip
     * more than one step.
     */
    private static void updateTutorial()
    {
        if(tutorialActive&&!tutorialMessageShown)
        {
            if(tutorialWaitForSetup&&!needsSetup())
            {
                advanceTutorial();
            }
            if(tutorialAutoAdvanceTime>=0&&gameTime>tutorialAutoAdvanceTime)
            {
                advanceTutorial();
            }
            if(tutorialStep==1||tutorialStep==15)
            {
                if(matchesTutorialSlot(activeSlot()))
                {
                    advanceTutorial();
                }
            }
            // The pointer hint is hidden until tutorialPointerBlinkTime is passed, so it blinks in 500-tick
            // intervals.
            if(gameTime>tutorialPointerBlinkTime+500)
            {
                tutorialPointerBlinkTime=gameTime+500;
            }
        }
    }

    private static void drawTutorial()
    {
        if(tutorialMessageShown)
        {
            drawBackdrop(boxX+(boxWidth>>1),boxY+(boxHeight>>1),boxWidth,boxHeight);
            graphics.setColor(344972);
            drawWrappedLines(boxFont,textX,textY,boxScroll);
        }
        int offset=0;
        drawSprite(122,130,174,0x28,0);
        if(!isPointerStep()||tutorialMessageShown||gameTime<=tutorialPointerBlinkTime||tutorialPointerSlot==noSlot)
        {

        }
        else
        {
            // Places the pointer from the slot's grid column and row. For column 1 and row 2:
            // offset=6+(2*2)/2=8, x=17+8+40=65, y=54+28=82. The pointer is clamped so its 13-pixel
            // width stays inside 132.
            int x=getSlotColumn(tutorialPointerSlot);
            int y=getSlotRow(tutorialPointerSlot);
            offset=y*3+(y*(x+1))/2;
            x=17+offset+(x+1)*20;
            y=54+y*14;
            if(x+13>132)
            {
                x=119;
            }
            drawSprite(124,x,y,0x24,0);
        }
        if(!tutorialMessageShown)
        {

        }
        else
        {
            boolean canUpArrow=false;
            if(boxScroll>0)
            {
                canUpArrow=true;
            }
            boolean canDownArrow=false;
            if(boxScroll<maxScroll)
            {
                canDownArrow=true;
            }
            drawScrollArrows(canUpArrow,canDownArrow);
            drawSoftKeys(34,-1);
        }
    }

    private static void showTutorialText()
    {
        // Each step's message is stored at labels[85+tutorialStep], so tutorialStep must stay within
        // the label range. The idle value 26 maps to 111.
        String remark=labels[85+tutorialStep];
        fontHeight(0);
        fontHeight(0);
        // The text is laid out just above the bottom edge of the 176-pixel screen, using the
        // current font height.
        drawTextWithBox(0,remark,0,2,132,175-fontHeight(1024)-2,8,11,15,true);
        tutorialMessageShown=true;
    }

    private static boolean needsTutorialCustomer()
    {
        boolean res=false;
        if(tutorialStep==5&&countCustomers()==0)
        {
            res=true;
        }
        return res;
    }

    private static boolean isFindStationStep()
    {
        boolean res=false;
        if(tutorialStep==1||tutorialStep==15)
        {
            res=true;
        }
        return res;
    }

    /**
     * These are the options the tutorial expects: option 0 at step 2, option 3 at step 10 and option
     * 2 at step 16. Every other step rejects menu choices while the tutorial is active.
     */
    private static boolean isExpectedChoice()
    {
        if(tutorialStep==2)
        {
            boolean res=false;
            if(dialogSelection==0)
            {
                res=true;
            }
            return res;
        }
        else
        if(tutorialStep==10)
        {
            boolean res=false;
            if(dialogSelection==3)
            {
                res=true;
            }
            return res;
        }
        else
        if(tutorialStep==16)
        {
            boolean res=false;
            if(dialogSelection==2)
            {
                res=true;
            }
            return res;
        }
        return false;
    }

    /**
     * Returns true while the step's setup is still pending. Steps with no case here never block.
     */
    private static boolean needsSetup()
    {
        switch(tutorialStep)
        {
            case 3: case 11:
                if(ovenLevel[0]!=-1)
                {
                    if(ovenFinishedPair[0]==-1)
                    {
                        return true;
                    }
                }
                break;
            case 6:
                if(customerState[0]!=3)
                {
                    return true;
                }
                break;
            case 17:
                if(icingLevel[0]==-1)
                {
                    return true;
                }
                else
                if(icingPair[0]==-1)
                {
                    return true;
                }
                else
                if(gameTime<icingEndTime[0])
                {
                    return true;
                }
                break;
            case 20:
                if(customerState[0]!=5)
                {
                    return true;
                }
                break;
            case 24:
                if(customerState[0]!=0)
                {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Maps the step to the slot type it points at. Steps 0, 25 and above return noSlot.
     */
    private static int tutorialSlotKind()
    {
        if(tutorialStep>=1&&tutorialStep<=4||tutorialStep>=10&&tutorialStep<=14)
        {
            return 1;
        }
        else
        if(tutorialStep>=5&&tutorialStep<=8||tutorialStep>=19&&tutorialStep<=24)
        {
            return 0;
        }
        else
        if(tutorialStep==9)
        {
            return 5;
        }
        else
        if(tutorialStep>=15&&tutorialStep<=18)
        {
            return 2;
        }
        else
        {
            return noSlot;
        }
    }

    private static boolean isPointerStep()
    {
        boolean res=false;
        if(tutorialStep==1||tutorialStep==5||tutorialStep==9||tutorialStep==10||tutorialStep==15||tutorialStep==19||tutorialStep>24)
        {
            res=true;
        }
        return res;
    }

    private static boolean matchesTutorialSlot(int slotIdx)
    {
        if(slotIdx==noSlot)
        {
            boolean res=false;
            if(tutorialSlotKind()==noSlot)
            {
                res=true;
            }
            return res;
        }
        else
        {
            boolean res=false;
            int slotType=slotKinds[slotIdx];
            int stepType;
            if((stepType=tutorialSlotKind())==-1)
            {
                res=true;
            }
            else
            if(slotType==stepType)
            {
                res=true;
            }
            return res;
        }
    }

    private static boolean isPressUpStep()
    {
        boolean res=false;
        if(tutorialStep==13)
        {
            res=true;
        }
        return res;
    }

    /**
     * Only moves forward. Asking for a step earlier than the current one is ignored.
     */
    private static void setTutorialStep(int step,int slot)
    {
        if(tutorialStep<=step)
        {
            dayClockRunning=false;
            tutorialStep=step;
            tutorialPointerSlot=slot;
            tutorialActive=true;
            tutorialAutoAdvanceTime=gameTime+6000;
            drawTextWithBox(0,labels[85+tutorialStep],0,0,132,88,2,2,8,true);
            dayClockRunning=false;
        }
    }

    private static boolean isPatienceHintShown()
    {
        boolean res=false;
        if(tutorialActive&&tutorialStep>24)
        {
            res=true;
        }
        return res;
    }

    private static void resetCounters()
    {
        nextCustomerTime=0;
        customersRemaining=0;
        spawnScriptIndex=0;
        levelStartMoney=0;
    }

    private static void loadLevel()
    {
        // Only the first 18 slots exist. Type-0 slots are reset; other types are reset through the
        // oven, icing and topping arrays below.
        for(int i=0;i<18;i++)
        {
            if(slotKinds[i]==0)
            {
                resetSlot(i);
            }
        }
        for(int i=0;i<4;i++)
        {
            resetCustomer(i);
        }
        for(int i=0;i<50;i++)
        {
            resetPair(i);
        }
        for(int i=0;i<3;i++)
        {
            ovenFinishedPair[i]=noItem;
            ovenBakingPair[i]=noItem;
        }
        for(int i=0;i<3;i++)
        {
            icingPair[i]=noItem;
            icingColor[i]=-1;
        }
        for(int i=0;i<2;i++)
        {
            toppingKind[i]=-1;
            toppingPair[i]=noItem;
        }
        dispenserStock=0;
        cooldownActive=false;
        displayCasePair=noItem;
        dispenserRefilling=false;
        holdingCoin=false;
        carriedItem=noItem;
        // Money carries over between levels and is cleared only on level 1. levelStartMoney records it
        // so the level's balance can be measured.
        if(level==1){
            money=0;
        }
        levelStartMoney=money;
        lostMoney=0;
        salesTotal=0;
        wasteCost=0;
        tipsTotal=0;
        targetReachedTime=-1;
        levelTimeUp=false;
        nextParticleTime=0;
        // levelTable holds 4 entries per level starting at index 0: the opening time in seconds at
        // +0, the maximum customer count at +2 and the customer count at +3.
        customersRemaining=levelTable[4*(level-1)+3];
        spawnScriptIndex=0;
        // spawnScriptIndex counts the customers of all earlier levels. For level 3 it is
        // levelTable[3]+levelTable[7].
        for(int i=1;i<level;i++)
        {
            spawnScriptIndex+=levelTable[4*(i-1)+3];
        }
        levelLoadTime=gameTime;
        // From index 0xc0 there is one pair per global customer, and its second value is the delay in
        // seconds before that customer. The level's first delay is chosen by spawnScriptIndex.
        nextCustomerTime=levelLoadTime+1000*levelTable[0xc0+2*spawnScriptIndex+1];
        if(findSlot(4,0)!=noSlot)
        {
            startRefill();
        }
        setDayClock(levelTable[4*(level-1)]*1000);
        if(!tutorialActive)
        {
            dayClockRunning=true;
        }
        lastCursorTime=gameTime+1000;
    }

    /**
     * Charges the running cost of the display case item and of every item placed in an oven, icing
     * station or topping station. Money is clamped at 0, but wasteCost still counts the full cost.
     */
    private static void applyCosts()
    {
        int cost;
        if(displayCasePair!=noItem)
        {
            cost=computePairCost(displayCasePair);
            wasteCost+=cost;
            money-=cost;
            if(money<0)
            {
                money=0;
            }
        }
        for(int i=0;i<18;i++)
        {
            int station=slotIndices[i];
            int pair=noItem;
            if(slotKinds[i]==1)
            {
                pair=ovenFinishedPair[station];
            }
            else
            if(slotKinds[i]==2)
            {
                pair=icingPair[station];
            }
            else
            if(slotKinds[i]==3)
            {
                pair=toppingPair[station];
            }
            if(pair!=noItem)
            {
                cost=computePairCost(pair);
                wasteCost+=cost;
                money-=cost;
                if(money<0)
                {
                    money=0;
                }
            }
        }
    }

    /**
     * After the target is reached, advancing is blocked for 3000 ticks. After that the level is over
     * when nothing is active and either the day is over or, with the target reached, every customer
     * has come.
     */
    private static boolean isLevelOver()
    {
        if(gameTime<targetReachedTime+3000)
        {
            return false;
        }
        boolean res=false;
        if(!tutorialActive&&countCustomers()==0)
        {
            if(dayTime>=dayLength||customersRemaining<=0&&targetReachedTime>0)
            {
                res=true;
            }
        }
        return res;
    }

    private static int computeBalance()
    {
        // The net result of the level. It can be negative.
        return salesTotal+tipsTotal-lostMoney-wasteCost;
    }

    /**
     * The order matters. Path motion and phase checks run first, then the stations, then the
     * customers, then spawning and the path head. A change made here is seen by later steps in the
     * same tick.
     */
    private static void updateBoard()
    {
        updatePathMotion();
        if(tutorialActive&&!tutorialMessageShown)
        {
            updateTutorial();
        }
        else
        if(!levelTimeUp&&dayTime>=dayLength)
        {
            levelTimeUp=true;
        }
        for(int i=0;i<3;i++)
        {
            if(ovenLevel[i]!=-1)
            {
                if(isBaking(i))
                {
                    updateOven(i);
                }
            }
        }
        for(int j=0;j<3;j++)
        {
            if(icingLevel[j]!=-1)
            {
                if(isIcing(j))
                {
                    updateIcing(j);
                }
            }
        }
        for(int k=0;k<2;k++)
        {
            if(toppingLevel[k]!=-1)
            {
                if(isToppingBusy(k))
                {
                    updateTopping(k);
                }
            }
        }
        finishRefill();
        endCooldown();
        chargeTrashedPair();
        for(int i=0;i<4;i++)
        {
            if(customerState[i]!=0)
            {
                updateCustomer(i);
            }
        }
        if(tutorialActive)
        {
            if(needsTutorialCustomer())
            {
                spawnNextCustomer();
            }
        }
        else
        if(countCustomers()<levelTable[4*(level-1)+2]&&dayTime<dayLength&&gameTime>nextCustomerTime){
            spawnNextCustomer();
        }
        if(getPathLength()>0&&walking)
        {
            int slot=getPathNode(0);
            if(slotKinds[slot]==1)
            {
                // Only even-numbered ovens start while the walker is still moving.
                if((slotIndices[slot]&1)==0)
                {
                    if(getPathArg(0)>=0)
                    {
                        int oven=slotIndices[slot];
                        // Converts curve positions to the same fixed-point scale as playerX
                        // (262144 per 14 units). The head oven starts only once the walker lines
                        // up and it lies less than 355766 units ahead.
                        int ovenX=routeCurve[4+oven]*262144/14;
                        int ovenY=routeCurve[5]*262144/14;
                        int dx=ovenX-playerX;
                        if(playerY==ovenY&&dx>0&&dx<355766)
                        {
                            startBaking(oven,getPathArg(0));
                        }
                    }
                }
            }
        }
        if(getPathLength()>0)
        {
            if(!walking)
            {
                int slot=getPathNode(0);
                // A path argument of -2 means the node is passed without acting on it. The node is
                // still removed below.
                if(getPathArg(0)!=-2)
                {
                    switch(slotKinds[slot])
                    {
                        case 0:
                            serveCustomer(slot);
                            break;
                        case 1:
                            int oven=slotIndices[slot];
                            // Argument -3 picks the oven's item up when the hand is empty. Any
                            // other value starts a job with that argument.
                            if(getPathArg(0)==-3)
                            {
                                if(!(isCarrying()))
                                {
                                    if(!holdingCoin)
                                    {
                                        carriedItem=ovenFinishedPair[oven];
                                        ovenFinishedPair[oven]=noItem;
                                    }
                                }
                            }
                            else
                            {
                                startBaking(oven,getPathArg(0));
                            }
                            break;
                        case 2:
                            int station;
                            if(!(isIcing(station=slotIndices[slot])))
                            {
                                if(getPathArg(0)>=0)
                                {
                                    if(isCarrying())
                                    {
                                        if(icingPair[station]!=noItem)
                                        {
                                            // When both the hand and the station hold items, they
                                            // are combined through tryLink. The hand is cleared
                                            // only when the link succeeds.
                                            if(tryLink(icingPair[station],carriedItem))
                                            {
                                                startIcing(station,icingPair[station],getPathArg(0));
                                                carriedItem=noItem;
                                            }
                                        }
                                        else
                                        {
                                            startIcing(station,carriedItem,getPathArg(0));
                                            carriedItem=noItem;
                                        }
                                    }
                                    else
                                    {
                                        if(icingPair[station]!=noItem)
                                        {
                                            startIcing(station,icingPair[station],getPathArg(0));
                                        }
                                    }
                                }
                                else
                                {
                                    if(isCarrying())
                                    {
                                        if(icingPair[station]!=noItem)
                                        {
                                            if(tryLink(icingPair[station],carriedItem))
                                            {
                                                carriedItem=noItem;
                                            }
                                        }
                                        else
                                        {
                                            icingPair[station]=carriedItem;
                                            carriedItem=noItem;
                                        }
                                    }
                                    else
                                    if(!holdingCoin)
                                    {
                                        carriedItem=icingPair[station];
                                        icingPair[station]=noItem;
                                    }
                                }
                            }
                            break;
                        case 3:
                            if(!(isToppingBusy(station=slotIndices[slot])))
                            {
                                if(getPathArg(0)>=0)
                                {
                                    if(isCarrying())
                                    {
                                        if(toppingPair[station]!=noItem)
                                        {
                                            if(tryLink(toppingPair[station],carriedItem))
                                            {
                                                startTopping(station,toppingPair[station],getPathArg(0));
                                                carriedItem=noItem;
                                            }
                                        }
                                        else
                                        {
                                            startTopping(station,carriedItem,getPathArg(0));
                                            carriedItem=noItem;
                                        }
                                    }
                                    else
                                    {
                                        // With an empty hand and a non-negative argument, the station
                                        // starts with carriedItem as it is. The icing branch
                                        // above only starts from its own stored item.
                                        startTopping(station,carriedItem,getPathArg(0));
                                    }
                                }
                                else
                                {
                                    if(isCarrying())
                                    {
                                        if(toppingPair[station]!=noItem)
                                        {
                                            if(tryLink(toppingPair[station],carriedItem))
                                            {
                                                carriedItem=noItem;
                                            }
                                        }
                                        else
                                        {
                                            toppingPair[station]=carriedItem;
                                            carriedItem=noItem;
                                        }
                                    }
                                    else
                                    if(!holdingCoin)
                                    {
                                        carriedItem=toppingPair[station];
                                        toppingPair[station]=noItem;
                                    }
                                }
                            }
                            break;
                        case 4:
                            if(!(isCarrying()))
                            {
                                if(!holdingCoin)
                                {
                                    holdingCoin=true;
                                    // Each pickup uses one coin. When the count reaches zero,
                                    // startRefill runs.
                                    dispenserStock--;
                                }
                            }
                            if(dispenserStock==0)
                            {
                                startRefill();
                            }
                            break;
                        case 5:
                            if(isCarrying())
                            {
                                trashedPair=carriedItem;
                                carriedItem=noItem;
                                trashTime=gameTime;
                            }
                            else
                            if(holdingCoin)
                            {
                                holdingCoin=false;
                                trashTime=gameTime;
                            }
                            break;
                        case 6:
                            startCooldown();
                            break;
                        case 7:
                            if(isCarrying())
                            {
                                if(!hasDisplayCasePair())
                                {
                                    displayCasePair=carriedItem;
                                    carriedItem=noItem;
                                    displayCaseHoldEnd=gameTime+lookupStat(7,0,0);
                                }
                            }
                            else
                            if(!(isCarrying()))
                            {
                                if(hasDisplayCasePair())
                                {
                                    if(!holdingCoin)
                                    {
                                        if(gameTime>displayCaseHoldEnd)
                                        {
                                            carriedItem=displayCasePair;
                                            displayCasePair=noItem;
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            ;
                    }
                }
                // The head node is always consumed after acting. The next one is entered straight
                // away, except type-6 slots, which are not entered automatically.
                removePathNode(0);
                if(getPathLength()>0)
                {
                    if(slotKinds[getPathNode(0)]!=6)
                    {
                        enterSlot(getPathNode(0));
                    }
                }
                if(tutorialActive)
                {
                    if(!(needsSetup()))
                    {
                        advanceTutorial();
                    }
                }
            }
        }
        if(gameTime>nextParticleTime)
        {
            nextParticleTime=gameTime+200;
        }
    }

	/**
	 * Advances the customer seated at this slot by its state. States 1 and 2 only charge items.
	 * State 3 settles a matching carried order. State 5 pays out and frees the order. Each
	 * customerTypeData row holds 8 shorts per customer type, so (type << 3) + k reads field k of that
	 * row.
	 */
	private static void serveCustomer(final int slot)
	{
		int customer = slotIndices[slot];
		switch (customerState[customer])
		{
			case 1:
				// A carried coin consumes this update: the customer is charged the type's
				// field-4 amount and the state stays unchanged.
				if (holdingCoin)
				{
					holdingCoin = false;
					addPatience(customer, customerTypeData[(customerType[customer] << 3) + 4]);
				}
				else
				{
					// The order becomes ready after field 1 of the type row, counted in seconds.
					// For example, field 1 = 3 gives now + 3000 ms.
					customerState[customer] = 2;
					orderReadyTime[customer] = gameTime + 1000 * customerTypeData[(customerType[customer] << 3) + 1];
					addPatience(customer, 1);
				}
				break;
			case 2:
				if (holdingCoin)
				{
					holdingCoin = false;
					addPatience(customer, customerTypeData[(customerType[customer] << 3) + 4]);
				}
				break;
			case 3:
				if (!isCarrying())
				{
					if (holdingCoin)
					{
						holdingCoin = false;
						addPatience(customer, customerTypeData[(customerType[customer] << 3) + 4]);
					}
					break;
				}
				if (pairsEqual(customerOrder[customer], carriedItem))
				{
					// The reward grows in steps of 50 patience. For example, patience 120 and field 3 =
					// 10 give (1 + 2) * 10 = 30 on top of the order's pair cost.
					final int reward = (1 + computePatience(customer, gameTime) / 50) * customerTypeData[(customerType[customer] << 3) + 3] * 1;
					customerPayment[customer] = computePairCost(customerOrder[customer]) + reward;
					// The carried pair is freed and replaced by noItem. This keeps the same
					// pair from being delivered twice.
					resetPair(carriedItem);
					carriedItem = noItem;
					customerState[customer] = 4;
					patienceEnd[customer] = gameTime + 2000;
					break;
				}
				break;
			case 4:
				break;
			// Payout is skipped during the tutorial, but the order is still freed and the customer
			// still moves to state 6.
			case 5:
				if (!tutorialActive)
				{
					money += customerPayment[customer];
					final int cost = computePairCost(customerOrder[customer]);
					// The tip is whatever the payment holds beyond the pair cost. Tips of 5 or
					// more get the labels[140] caption; smaller ones get a plain queued number.
					final int tip = customerPayment[customer] - cost;
					tipsTotal += tip;
					salesTotal += cost;
					// Screen position of this seat. Seats with a higher index sit higher and
					// further left. For customer 0: left = 17 + 4 * 3 = 29, top = 54 + 4 * 14 =
					// 110, and yPos = 110 + (124 - 110) / 2 = 117.
					final int left = 17 + (5 - customer - 1) * 3 + 0;
					final int top = 54 + (5 - customer - 1) * 14;
					final int yPos = top + (54 + (5 - customer) * 14 - top >> 1);
					final int xCenter = left + (17 + (5 - customer - 1) * 3 + (5 - customer - 1) / 2 + 20 - left >> 1);
					if (tip >= 5)
					{
						addLabeledFloatingScore(xCenter, yPos, cost + tip, labels[140]);
					}
					else
					{
						addFloatingScore(xCenter, yPos, cost + tip);
					}
				}
				resetPair(customerOrder[customer]);
				customerOrder[customer] = noItem;
				customerState[customer] = 6;
				patienceEnd[customer] = gameTime;
				// The target event is triggered at most once, because targetReachedTime stays -1 until set. It
				// fires when the balance reaches field 1 of this level's 4-short row in
				// levelTable. level is 1-based.
				if (targetReachedTime == -1 && computeBalance() >= levelTable[4 * (level - 1) + 1])
				{
					targetReachedTime = gameTime;
					playEvent(2, 1);
					break;
				}
				break;
		}
	}

	/**
	 * Per-frame timing for one customer. It covers the leaving delay (state 4 to 5), removing a
	 * departed customer (state 6), order creation (state 2 to 3), and timeout with a refund
	 * penalty.
	 */
	private static void updateCustomer(final int customer)
	{
		if (isPatienceHintShown() && customerState[customer] < 4)
		{
			// While isPatienceHintShown() holds, deadlines of customers below state 4 are pushed forward by
			// the frame time, so they do not run down during that period.
			patienceEnd[customer] += gameTimeStep;
		}
		if (customerState[customer] == 4)
		{
			if (gameTime > patienceEnd[customer])
			{
				customerState[customer] = 5;
			}
			return;
		}
		if (customerState[customer] == 6)
		{
			// A departed customer stays visible for 700 ms before its seat can be compacted.
			if (gameTime < patienceEnd[customer] + 700)
			{
				return;
			}
			// Compaction waits while any later seat is still on the path or is in state 4 or 5.
			// Shifting seats then would move a customer who is being served or paid.
			int next = customer + 1;
			while (next < 4)
			{
				int found;
				if ((found = findSlot(0, next)) != noSlot && containsPathNode(found) || customerState[next] == 4 || customerState[next] == 5)
				{
					break;
				}
				++next;
			}
			if (next != 4)
			{
				return;
			}
			resetCustomer(customer);
			// The customers above this seat slide down one place each, keeping their order, so
			// occupied seats stay contiguous from 0.
			int target = customer;
			int source = customer + 1;
			while (source < 4)
			{
				if (customerState[source] != 0)
				{
					moveCustomer(target, source);
					++target;
				}
				++source;
			}
			// Customer-type slots (kind 0) whose customer now has a negative type were left empty
			// by the shift and are cleared. All 18 slots are scanned.
			for (int j = 0; j < 18; ++j)
			{
				if (slotKinds[j] == 0 && customerType[slotIndices[j]] < 0)
				{
					resetSlot(j);
				}
			}
			return;
		}
		else
		{
			if (customerState[customer] == 2 && gameTime > orderReadyTime[customer])
			{
				customerState[customer] = 3;
				int pair = -1;
				// During the tutorial, every new order is a fixed pair with base 3 and color 2.
				if (tutorialActive)
				{
					pair = addPair(3);
					itemLayerColors[pair * 2] = 2;
				}
				else if (hasDisplayCasePair() && nextRandom() % 4 == 0
						&& (level > 10 || itemLayerBases[displayCasePair * 2 + 1] == -1))
				{
					// The order copies the pair at displayCasePair, both halves. A missing color is
					// replaced with a random one from 0 to 3.
					pair = addPair(itemLayerBases[displayCasePair * 2]);
					for (int k = 0; k < 2; ++k)
					{
						itemLayerBases[pair * 2 + k] = itemLayerBases[displayCasePair * 2 + k];
						itemLayerColors[pair * 2 + k] = itemLayerColors[displayCasePair * 2 + k];
						itemLayerToppings[pair * 2 + k] = itemLayerToppings[displayCasePair * 2 + k];
					}
					if (itemLayerColors[pair * 2] == -1)
					{
						final int color = nextRandom() % 4;
						itemLayerColors[pair * 2] = color;
					}
				}
				if (pair == -1)
				{
					// Field 5 of the type row caps the order size. The part count runs from 2 to
					// field5 (inclusive), so field 5 must be at least 2 or the modulo divides by
					// zero. Counts of 4 or more add a second half; counts of 3 or 5 may add an
					// extra on the first or second half.
					final int parts = 2 + nextRandom() % (customerTypeData[(customerType[customer] << 3) + 5] - 1);
					final int base = nextRandom() % 4;
					final int color = nextRandom() % 4;
					pair = addPair(base);
					itemLayerColors[pair * 2] = color;
					if (parts >= 4)
					{
						final int secondBase = nextRandom() % 4;
						itemLayerBases[pair * 2 + 1] = secondBase;
						final int secondColor = nextRandom() % 4;
						itemLayerColors[pair * 2 + 1] = secondColor;
					}
					if (findSlot(3, 0) >= 0)
					{
						int choices = 1;
						if (toppingUpgradeLevel[0] != -1)
						{
							// With upgrade level d, extras range over 0 to d + 1. A missing upgrade (-1)
							// allows only 0.
							choices = 1 + (toppingUpgradeLevel[0] + 1);
						}
						final int extra = nextRandom() % choices;
						if (parts == 3)
						{
							itemLayerToppings[pair * 2] = extra;
						}
						else if (parts == 5)
						{
							itemLayerToppings[pair * 2 + 1] = extra;
						}
					}
				}
				if (pair >= 0)
				{
					customerOrder[customer] = pair;
				}
			}
			final int patience = computePatience(customer, gameTime);
			final int previousPatience = computePatience(customer, gameTime - gameTimeStep);
			// Step 25 fires once, on the frame where patience drops from above 64 to 64 or below. It
			// is skipped if this same frame also passes below 24.
			if ((previousPatience <= 24 || patience > 24) && previousPatience > 64 && patience <= 64)
			{
				setTutorialStep(25, findSlot(0, customer));
			}
			if ((customerState[customer] == 3 || customerState[customer] == 2 || customerState[customer] == 1) && patience <= 0)
			{
				// The penalty is clamped so money never goes negative. lostMoney still records the
				// full refund.
				money -= calcRefund(customer);
				if (money < 0)
				{
					money = 0;
				}
				lostMoney += calcRefund(customer);
				if (customerState[customer] == 3)
				{
					resetPair(customerOrder[customer]);
				}
				customerState[customer] = 6;
			}
			return;
		}
	}

	/**
	 * Spawns the next scripted customer. Entries start at levelTable[192] as (type,
	 * delay-in-seconds) pairs. After every group of field 3 of the level row, the script index
	 * rewinds by one group and a 20 s pause is added.
	 */
	private static void spawnNextCustomer()
	{
		short type;
		final int customer = addCustomer(type = levelTable[192 + 2 * spawnScriptIndex]);
		customerState[customer] = 1;
		addSlot(0, customer);
		--customersRemaining;
		++spawnScriptIndex;
		nextCustomerTime = gameTime;
		if (customersRemaining % levelTable[4 * (level - 1) + 3] == 0)
		{
			spawnScriptIndex -= levelTable[4 * (level - 1) + 3];
			nextCustomerTime += 20000;
		}
		nextCustomerTime += 1000 * levelTable[192 + 2 * spawnScriptIndex + 1];
		for (int i = 0; i < 4; ++i)
		{
			if (i != customer && customerState[i] != 0 && customerState[i] != 4 && customerState[i] != 5)
			{
				// Types 28 to 31 test bit 2 of field 6, and types 32 to 35 test bit 4. Every other
				// waiting customer is charged +1 if the bit is set and -1 if not. Other types
				// affect no one.
				if (type >= 28 && type <= 31)
				{
					addPatience(i, (customerTypeData[(customerType[i] << 3) + 6] & 2) != 0 ? 1 : -1);
				}
				else
				{
					if (type < 32 || type > 35)
					{
						continue;
					}
					addPatience(i, (customerTypeData[(customerType[i] << 3) + 6] & 4) != 0 ? 1 : -1);
				}
			}
		}
	}

	/**
	 * The base refund is 50. Only the second half (index 1) is checked, so the result is always 50
	 * or 75.
	 */
	private static int calcRefund(final int customer)
	{
		int refund = 50;
		for (int i = 1; i < 2; ++i)
		{
			if (itemLayerBases[customer * 2 + i] != noItem)
			{
				refund += 25;
			}
		}
		return refund;
	}

	/**
	 * Queues path actions for a tapped slot. A negative entry encodes the action, such as -4
	 * deliver, -5 link, -3 collect, or -6 flagged. If nothing was queued, the slot itself becomes
	 * a path node. The first entry is entered immediately unless it is a cooldown slot (kind 6).
	 */
	private static void planSlotActions(final int slot)
	{
		lastCursorTime = gameTime;
		if (tutorialActive && tutorialSlotKind() == noSlot && !needsSetup())
		{
			advanceTutorial();
			return;
		}
		if (tutorialActive)
		{
			if (needsSetup())
			{
				return;
			}
			if (!matchesTutorialSlot(slot))
			{
				return;
			}
			if (walking || getPathLength() > 0)
			{
				return;
			}
			if (isFindStationStep())
			{
				advanceTutorial();
			}
		}
		if (slot == noSlot)
		{
			return;
		}
		final int plannedItem = computeCarriedPairAfterPath();
		final int pathLengthBefore = getPathLength();
		// This holds when nothing is carried and no flag is set, meaning the player's hands are
		// free to collect a finished result.
		final boolean handsFree = plannedItem == noItem && !isCoinHeldAfterPath();
		handled:
		{
			switch (slotKinds[slot])
			{
				case 0:
				{
					final int customer = slotIndices[slot];
					final int state;
					if ((state = customerState[customer]) == 3)
					{
						if (plannedItem != noItem)
						{
							if (pairsEqual(plannedItem, customerOrder[customer]))
							{
								pushPathEntry(slot, -4);
							}
							break;
						}
						if (isCoinHeldAfterPath())
						{
							pushPathEntry(slot, -6);
						}
						break;
					}
					if (state == 1)
					{
						if (isCoinHeldAfterPath())
						{
							pushPathEntry(slot, -6);
							break;
						}
						pushPathEntry(slot, -9);
						break;
					}
					if (state == 5)
					{
						pushPathEntry(slot, -8);
						break;
					}
					if (state == 2)
					{
						if (isCoinHeldAfterPath())
						{
							pushPathEntry(slot, -6);
						}
						break;
					}
					if (state != 4 && state != 6)
					{
						break;
					}
					// Customers in state 4 or 6 skip the generic fallback, since they accept
					// nothing.
					break handled;
				}
				case 1:
				{
					final int station = slotIndices[slot];
					if (handsFree && ovenFinishedPair[station] != noItem)
					{
						pushPathEntry(slot, -3);
						break handled;
					}
					if (ovenBakingPair[station] == noItem && ovenFinishedPair[station] == noItem)
					{
						showDialog(1, slot);
						return;
					}
					break handled;
				}
				case 2:
				{
					final int station = slotIndices[slot];
					if (handsFree && icingPair[station] != noItem && !isIcing(station))
					{
						pushPathEntry(slot, -3);
						break handled;
					}
					if (plannedItem != noItem)
					{
						if (icingPair[station] != noItem)
						{
							if (canLink(icingPair[station], plannedItem))
							{
								// A carried pair whose last half has no color yet must first go
								// through the color dialog; nothing is queued until then.
								if (itemLayerColors[plannedItem * 2 + countPairLayers(plannedItem) - 1] == -1)
								{
									showDialog(2, slot);
									return;
								}
								pushPathEntry(slot, -5);
							}
						}
						else
						{
							if (itemLayerColors[plannedItem * 2 + countPairLayers(plannedItem) - 1] == -1)
							{
								showDialog(2, slot);
								return;
							}
							pushPathEntry(slot, -4);
						}
					}
					break handled;
				}
				case 3:
				{
					final int station = slotIndices[slot];
					if (handsFree && toppingPair[station] != noItem && !isToppingBusy(station))
					{
						pushPathEntry(slot, -3);
						break handled;
					}
					if (plannedItem != noItem)
					{
						if (toppingPair[station] != noItem)
						{
							if (canLink(toppingPair[station], plannedItem))
							{
								if (itemLayerToppings[plannedItem * 2 + countPairLayers(plannedItem) - 1] == -1)
								{
									showDialog(3, slot);
									return;
								}
								pushPathEntry(slot, -5);
							}
						}
						else
						{
							if (itemLayerToppings[plannedItem * 2 + countPairLayers(plannedItem) - 1] == -1)
							{
								showDialog(3, slot);
								return;
							}
							pushPathEntry(slot, -4);
						}
					}
					break handled;
				}
				case 4:
				{
					if (handsFree && countStockAfterPath() > 0)
					{
						pushPathEntry(slot, -7);
					}
					break handled;
				}
				case 5:
					break;
				case 6:
				{
					if (!cooldownActive)
					{
						pushPathEntry(slot, -10);
					}
					break handled;
				}
				case 7:
				{
					if (plannedItem == noItem && isDisplayCaseFullAfterPath())
					{
						pushPathEntry(slot, -3);
						break handled;
					}
					if (plannedItem != noItem)
					{
						if (isDisplayCaseFullAfterPath())
						{
							if (canLink(displayCasePair, plannedItem))
							{
								pushPathEntry(slot, -5);
							}
						}
						else
						{
							pushPathEntry(slot, -4);
						}
					}
					break handled;
				}
				default:
					break handled;
			}
			// Kind 5, and customer states that break out of the switch without queueing, fall back
			// to a plain deliver or flagged action.
			if (plannedItem != noItem)
			{
				pushPathEntry(slot, -4);
			}
			else if (isCoinHeldAfterPath())
			{
				pushPathEntry(slot, -6);
			}
		}
		// Comparing the path length with its value before the switch tells whether any action was
		// queued.
		if (pathLengthBefore == getPathLength())
		{
			pushPathNode(slot);
		}
		if (pathLengthBefore == 0 && getPathLength() > 0 && slotKinds[getPathNode(0)] != 6)
		{
			enterSlot(getPathNode(0));
		}
	}

	/**
	 * With level 0, creates a new station of the kind if the per-kind limit allows (for example 3
	 * ovens or 1 dispenser). Otherwise it upgrades the first station of that kind whose level is
	 * exactly level - 1. Returns noSlot when nothing changed. Kind 8 only records walkSpeedLevel.
	 */
	private static int assignSlot(final int kind, final int level)
	{
		int limit;
		switch (kind)
		{
			case 1:
				limit = 3;
				break;
			case 2:
				limit = 3;
				break;
			case 3:
				limit = 2;
				break;
			case 4:
				limit = 1;
				break;
			case 6:
				limit = 1;
				break;
			case 7:
				limit = 1;
				break;
			case 8:
				limit = 1;
				break;
			case 9:
				limit = 2;
				break;
			default:
				return noSlot;
		}
		int count = 0;
		for (int i = 0; i < 18; ++i)
		{
			if (slotKinds[i] == kind)
			{
				++count;
			}
		}

		if (level == 0)
		{
			int result = noSlot;
			if (count < limit)
			{
				int created;
				switch (kind)
				{
					case 1:
						created = addOven(count, level);
						break;
					case 2:
						created = addIcingStation(count, level);
						break;
					case 3:
						created = addToppingStation(count, level);
						break;
					case 4:
						created = addDispenser(level);
						break;
					case 6:
						created = addCooldownBooster();
						break;
					case 7:
						created = addDisplayCase();
						break;
					case 9:
						created = setToppingUpgrade(count, level);
						break;
					default:
						return noSlot;
				}
				result = addSlot(kind, created);
			}
			return result;
		}
		if (kind == 8)
		{
			walkSpeedLevel = level;
			return noSlot;
		}
		for (int j = 0; j < 18; ++j)
		{
			if (slotKinds[j] == kind)
			{
				final int station = slotIndices[j];
				switch (kind)
				{
					case 1:
						if (ovenLevel[station] == level - 1)
						{
							slotPreviousLevels[j] = ovenLevel[station];
							ovenLevel[station] = level;
							return j;
						}
						break;
					case 2:
						if (icingLevel[station] == level - 1)
						{
							slotPreviousLevels[j] = icingLevel[station];
							icingLevel[station] = level;
							return j;
						}
						break;
					case 3:
						if (toppingLevel[station] == level - 1)
						{
							slotPreviousLevels[j] = toppingLevel[station];
							toppingLevel[station] = level;
							return j;
						}
						break;
					case 4:
						if (dispenserLevel == level - 1)
						{
							slotPreviousLevels[j] = dispenserLevel;
							dispenserLevel = level;
							return j;
						}
						break;
					case 9:
						if (toppingUpgradeLevel[station] == level - 1)
						{
							toppingUpgradeLevel[station] = level;
							return j;
						}
						break;
					default:
						break;
				}
			}
		}
		return noSlot;
	}

	private static boolean canLink(final int first, final int second)
	{
		if (first != noItem && second != noItem)
		{
			boolean linkable = false;
			// Linking requires two single-half pairs where the first has a color and no extra. The
			// second pair's contents are not checked.
			if (countPairLayers(first) == 1 && countPairLayers(second) == 1 && itemLayerColors[first * 2] != -1 && itemLayerToppings[first * 2] == -1)
			{
				linkable = true;
			}
			return linkable;
		}
		return false;
	}

	private static boolean tryLink(final int first, final int second)
	{
		if (canLink(first, second))
		{
			linkPairs(first, second);
			return true;
		}
		return false;
	}

	private static void moveCursor(final int dx, final int dy)
	{
		moveGridCursor(dx, dy);
	}

	private static void startBaking(final int station, final int base)
	{
		if (ovenBakingPair[station] != noItem)
		{
			return;
		}
		ovenBakingPair[station] = addPair(base);
		ovenStartTime[station] = gameTime;
		ovenEndTime[station] = gameTime + lookupStat(1, ovenLevel[station], 0);
	}

	private static boolean isBaking(final int station)
	{
		boolean baking = false;
		if (ovenBakingPair[station] != noItem)
		{
			baking = true;
		}
		return baking;
	}

	private static int bakeProgress(final int station)
	{
		// Progress is 8-bit fixed point: 0 at the start and 256 at the end. For example, 500 ms
		// into a 2000 ms run gives 64. It stays above 256 past the end.
		return (gameTime - ovenStartTime[station] << 8) / (ovenEndTime[station] - ovenStartTime[station]);
	}

	private static void updateOven(final int station)
	{
		if (!isBaking(station))
		{
			return;
		}
		// An expired baking pair replaces the finished one. The older finished pair is charged and
		// released first, unless an event is pending for the station, in which case the swap
		// waits.
		if (gameTime > ovenEndTime[station])
		{
			if (ovenFinishedPair[station] != noItem)
			{
				if (isOvenCollectPlanned(station))
				{
					return;
				}
				discardOvenPair(station);
			}
			ovenFinishedPair[station] = ovenBakingPair[station];
			ovenBakingPair[station] = noItem;
		}
	}

	private static void discardOvenPair(final int station)
	{
		int pair;
		if ((pair = ovenFinishedPair[station]) != noItem)
		{
			final int cost = computePairCost(pair);
			wasteCost += cost;
			money -= cost;
			if (money < 0)
			{
				money = 0;
			}
			resetPair(pair);
			ovenFinishedPair[station] = noItem;
		}
	}

	private static void startIcing(final int station, final int pair, final int color)
	{
		if (icingPair[station] == noItem)
		{
			icingPair[station] = pair;
		}
		icingColor[station] = color;
		icingStartTime[station] = gameTime;
		icingEndTime[station] = gameTime + lookupStat(2, icingLevel[station], 0);
	}

	private static boolean isIcing(final int station)
	{
		boolean icing = false;
		if (icingColor[station] != -1)
		{
			icing = true;
		}
		return icing;
	}

	private static int icingProgress(final int station)
	{
		return (gameTime - icingStartTime[station] << 8) / (icingEndTime[station] - icingStartTime[station]);
	}

	private static void updateIcing(final int station)
	{
		if (!isIcing(station))
		{
			return;
		}
		if (icingPair[station] == noItem)
		{
			return;
		}
		// The color is written into the pair's last half during the final 500 ms, before the
		// icing ends.
		if (gameTime > icingEndTime[station] - 500)
		{
			itemLayerColors[icingPair[station] * 2 + countPairLayers(icingPair[station]) - 1] = icingColor[station];
		}
		// Particles are spawned only after the first 250 ms and only when nextParticleTime has
		// passed. The column is 61, 84 or 107 for stations 1, 0 and 2, with a horizontal jitter of
		// ±11.
		if (gameTime > icingStartTime[station] + 250 && gameTime > nextParticleTime)
		{
			int columnX = 50;
			if (station == 0)
			{
				columnX += 23;
			}
			else if (station == 2)
			{
				columnX += 46;
			}
			columnX += 11;
			final int endX = columnX - 11 + nextRandom() % 23;
			int rgb = 0;
			switch (icingColor[station])
			{
				case 0:
					rgb = 13545456;
					break;
				case 1:
					rgb = 7611904;
					break;
				case 2:
					rgb = 16723758;
					break;
				case 3:
					rgb = 16710131;
					break;
				default:
					break;
			}
			addArcParticle(columnX, 106, endX, 118, 500, rgb);
		}
		if (gameTime > icingEndTime[station])
		{
			icingColor[station] = -1;
		}
	}

	private static void startTopping(final int station, final int pair, final int topping)
	{
		if (toppingPair[station] == noItem)
		{
			toppingPair[station] = pair;
		}
		toppingKind[station] = topping;
		toppingStartTime[station] = gameTime;
		toppingEndTime[station] = gameTime + lookupStat(3, toppingLevel[station], 0);
	}

	private static boolean isToppingBusy(final int station)
	{
		boolean busy = false;
		if (toppingKind[station] != -1)
		{
			busy = true;
		}
		return busy;
	}

	private static int toppingProgress(final int station)
	{
		return (gameTime - toppingStartTime[station] << 8) / (toppingEndTime[station] - toppingStartTime[station]);
	}

    private static void updateTopping(int station) {
        if (!isToppingBusy(station)) {
            return;
        }
        if (toppingPair[station] == noItem) {
            return;
        }
        if (gameTime > toppingEndTime[station] - 700) {
            // In the last 700 ms of a topping run the pair's top filled layer is overwritten with the
            // topping kind; countPairLayers must be at least 1 here or the index falls into the
            // previous pair.
            itemLayerToppings[toppingPair[station] * 2 + countPairLayers(toppingPair[station]) - 1] = toppingKind[station];
        }
        else if (gameTime > nextParticleTime) {
            int cloudY = 112 - 17;
            int cloudX = 56 + 38 + 17;
            if (station == 0) {
                cloudY -= 16;
                cloudX -= 4;
            }
            int targetX = cloudX + 9;
            int targetY = cloudY + 4;
            int particleX = cloudX + (6 + nextRandom() % 9);
            int particleY = cloudY + nextRandom() % 8;
            int rgb1 = 16777215;
            int rgb2 = 16777215;
            switch (toppingKind[station]) {
                case 0:
                    rgb1 = 16763904;
                    rgb2 = 16596992;
                    break;
                case 1:
                    rgb1 = 16674129;
                    rgb2 = 16702810;
                    break;
                case 2:
                    rgb1 = 14821139;
                    rgb2 = 14821139;
                    break;
                case 3:
                    rgb1 = 16776166;
                    rgb2 = 2105376;
                    break;
                default:
                    break;
            }
            addArcParticle(particleX, particleY, targetX, targetY, 700, (nextRandom() & 1) == 0 ? rgb1 : rgb2);
        }
        // Setting the kind to -1 marks the topping finished; this runs after the layer write so the
        // last frame still applies the kind.
        if (gameTime > toppingEndTime[station]) {
            toppingKind[station] = -1;
        }
    }

    private static void startRefill() {
        dispenserRefillStart = gameTime;
        dispenserRefillEnd = gameTime + lookupStat(4, dispenserLevel, 0);
        dispenserRefilling = true;
    }

    private static int getRefillProgress() {
        // Returns elapsed refill time scaled to 0..256 (256 at dispenserRefillEnd); e.g. 150 ms into a 600
        // ms refill gives (150 << 8) / 600 = 64. Divides by zero if dispenserRefillEnd equals dispenserRefillStart,
        // so callers must only use it after startRefill with a positive duration.
        return ((gameTime - dispenserRefillStart) << 8) / (dispenserRefillEnd - dispenserRefillStart);
    }

    private static void finishRefill() {
        if (dispenserRefilling && gameTime > dispenserRefillEnd) {
            // Completing a refill adds four units of stock exactly once, because refilling is
            // cleared in the same step.
            dispenserStock += 4;
            dispenserRefilling = false;
        }
    }

    private static void startCooldown() {
        // A cooldown already running is not restarted, so customers are charged once per cooldown.
        if (cooldownActive) {
            return;
        }

        cooldownActive = true;
        cooldownEnd = gameTime + lookupStat(6, 0, 0);
        for (int i = 0; i < 4; i++) {
            // Customers in states 0, 4 and 5 are skipped; bit 0 of field 6 in the customer's 8-entry data
            // record picks the charge argument.
            if (customerState[i] != 0 && customerState[i] != 4 && customerState[i] != 5) {
                addPatience(i, (customerTypeData[(customerType[i] << 3) + 6] & 1) != 0 ? 1 : 0);
            }
        }
    }
    private static void endCooldown() {
        if (cooldownActive && gameTime > cooldownEnd) {
            cooldownActive = false;
        }
    }
    private static void chargeTrashedPair() {
        // The trashed pair is only charged and reset once it has waited more than one second;
        // noItem means nothing is pending.
        if (trashedPair == noItem || gameTime <= trashTime + 1000) {
            return;
        }

        int cost = computePairCost(trashedPair);
        wasteCost += cost;
        money -= cost;
        // Money is floored at zero, but wasteCost still records the full cost.
        if (money < 0) {
            money = 0;
        }

        resetPair(trashedPair);
        trashedPair = noItem;
    }

    /**
     * Each pair owns two entries in every per-layer array (index pair * 2 + k). Bases and colors
     * cost 15 each; a topping costs 12 + 5 * kind, so a pair with one base and toppings 0 and 2
     * costs 15 + 12 + 22 = 49.
     */
    private static int computePairCost(int pair) {
        int cost = 0;
        for (int k = 0; k < 2; k++) {
            if (itemLayerBases[pair * 2 + k] != -1) {
                cost += 15;
            }
            if (itemLayerColors[pair * 2 + k] != -1) {
                cost += 15;
            }
            if (itemLayerToppings[pair * 2 + k] != -1) {
                cost += 12 + 5 * itemLayerToppings[pair * 2 + k];
            }
        }
        return cost;
    }

    private static void updatePathMotion() {
        boolean frameDue = gameTime > nextFrameTime;
        // The idle blink animation only advances while isPlayerIdle holds, cycling through 40
        // curve entries every 200 ms.
        if (frameDue && isPlayerIdle()) {
            nextFrameTime = gameTime + 200;
            if (++idleAnimIndex >= 40) {
                idleAnimIndex = 0;
            }
            playerSprite = 176 + routeCurve[30 + idleAnimIndex];
        }

        if (!isPlayerIdle() && !walking) {
            playerSprite = 176;
        }
        if (walking) {
            int runnerIndex = pathIndex;
            int remaining = gameTimeStep * walkSpeed();
            // Walk backwards when the target is more than 8 points ahead, or up to 8 points
            // behind, so the walker takes the shorter way round the 15-point loop.
            boolean reverse = targetPathIndex - pathIndex > 8 || targetPathIndex - pathIndex < 0 && targetPathIndex - pathIndex > -8;
            int firstFrame = 176;
            int lastFrame = 176;
            int stepDx = 0;
            int stepDy = 0;

            // Walk along the closed 15-point path by the distance covered this frame.
            while (remaining > 0) {
                // Path points are stored as small coordinates and scaled by 18724 into the
                // walker's fixed-point units.
                int targetX = routeCurve[runnerIndex << 1] * 18724;
                int targetY = routeCurve[(runnerIndex << 1) + 1] * 18724;

                stepDx = targetX - playerX;
                stepDy = targetY - playerY;

                // Straight horizontal or vertical segments use the plain difference; only diagonal
                // ones need the approximation, and the sign is dropped below.
                int segmentDistance = stepDx == 0
                    ? stepDy
                    : stepDy == 0 ? stepDx : approxDistance(playerX, playerY, targetX, targetY);
                if (segmentDistance < 0) {
                    segmentDistance = -segmentDistance;
                }

                // A zero-length segment is treated as reached, which avoids dividing by zero and
                // moves on to the next point.
                if (segmentDistance != 0 && remaining <= segmentDistance) {
                    // Scale down first so the products do not overflow.
                    if (segmentDistance >= 262144) {
                        playerX += remaining * (stepDx >> 14) / (segmentDistance >> 14);
                        playerY += remaining * (stepDy >> 14) / (segmentDistance >> 14);
                    } else if (segmentDistance >= 16384) {
                        playerX += remaining * (stepDx >> 10) / (segmentDistance >> 10);
                        playerY += remaining * (stepDy >> 10) / (segmentDistance >> 10);
                    } else {
                        playerX += remaining * stepDx / segmentDistance;
                        playerY += remaining * stepDy / segmentDistance;
                    }
                    remaining = 0;
                    continue;
                }

                playerX = targetX;
                playerY = targetY;
                remaining -= segmentDistance;
                // On reaching the target point the current frame becomes the rest frame and
                // walking stops, even if distance remains.
                if (runnerIndex != targetPathIndex) {
                    if (reverse) {
                        if (--runnerIndex < 0) {
                            runnerIndex = 14;
                        }
                    } else if (++runnerIndex == 15) {
                        runnerIndex = 0;
                    }
                } else {
                    restFrame = playerSprite;
                    walking = false;
                    remaining = 0;
                }
            }

            pathIndex = runnerIndex;

            // Facing is taken from the last segment: vertical movement wins over horizontal, and
            // each direction has a four-frame range.
            if (walking) {
                if (stepDy > 0) {
                    firstFrame = 198;
                    lastFrame = 201;
                } else if (stepDy < 0) {
                    firstFrame = 194;
                    lastFrame = 197;
                } else if (stepDx > 0) {
                    firstFrame = 190;
                    lastFrame = 193;
                } else if (stepDx < 0) {
                    firstFrame = 186;
                    lastFrame = 189;
                }

                // Entering a new direction restarts at its first frame instead of continuing
                // another direction's cycle.
                if (playerSprite < firstFrame || playerSprite > lastFrame) {
                    playerSprite = firstFrame;
                    nextFrameTime = gameTime + 100;
                } else if (frameDue) {
                    if (++playerSprite > lastFrame) {
                        playerSprite = firstFrame;
                    }
                    nextFrameTime = gameTime + 100;
                }
            }
        }
    }

    // Octagonal approximation of the distance between two points.
    private static int approxDistance(int x1, int y1, int x2, int y2) {
        int dx = x2 > x1 ? x2 - x1 : x1 - x2;
        int dy = y2 > y1 ? y2 - y1 : y1 - y2;

        int minVal = dx < dy ? dx : dy;
        int maxVal = dx < dy ? dy : dx;

        // Approximates sqrt(dx^2 + dy^2) in 1/1024 units; for dx = 3, dy = 4 it gives (441 * 3 +
        // 1007 * 4 - 160) >> 10 = 4. The correction applies unless one axis is at least 16 times
        // the other.
        int sum = 441 * minVal + 1007 * maxVal;
        if (maxVal < (minVal << 4)) {
            sum -= 40 * maxVal;
        }

        return sum >> 10;
    }
    private static void clearOptions() {
        shopEntries = null;
    }

    private static void initOptions() {
        // The option buffer is reused across openings; 60 ints hold 20 options of three entries
        // each (type, subtype, line index or -1).
        if (shopEntries == null) {
            shopEntries = new int[60];
        }
        shopSelection = 0;
        shopItemCount = 0;
        shopClosed = true;
    }

    private static void buildOptions() {
        shopItemCount = 0;
        // Rebuild all valid purchase options from current slot state.
        for (int i = 0; i < 18; i++) {
            // Types 3 and 9 are per-line options and are added in the second pass with their line
            // number.
            if (i != 9 && i != 3) {
                for (int j = 0; j < 4; j++) {
                    if (isOptionAvailable(i, j) && lookupStat(i, j, 1) > 0) {
                        shopEntries[3 * shopItemCount] = i;
                        shopEntries[3 * shopItemCount + 1] = j;
                        shopEntries[3 * shopItemCount + 2] = -1;
                        shopItemCount++;
                    }
                }
            }
        }

        int line = 0;
        for (int k = 0; k < 18; k++) {
            if (slotKinds[k] != 3) {
                continue;
            }
            int slotIndex = slotIndices[k];
            // Upgrade level 2 is the last stage, so the line offers its next base level instead,
            // and nothing once that reaches 2.
            if (toppingUpgradeLevel[slotIndex] == 2) {
                if (toppingLevel[slotIndex] < 2) {
                    shopEntries[3 * shopItemCount] = 3;
                    shopEntries[3 * shopItemCount + 1] = toppingLevel[slotIndex] + 1;
                    shopEntries[3 * shopItemCount + 2] = line;
                    shopItemCount++;
                }
            } else {
                shopEntries[3 * shopItemCount] = 9;
                shopEntries[3 * shopItemCount + 1] = toppingUpgradeLevel[slotIndex] + 1;
                shopEntries[3 * shopItemCount + 2] = line;
                shopItemCount++;
            }
            line++;
        }

	// Fewer than two lines exist, so the option to buy a new line at level 0 is offered.
	if (line < 2) {
	    shopEntries[3 * shopItemCount] = 3;
	    shopEntries[3 * shopItemCount + 1] = 0;
	    shopEntries[3 * shopItemCount + 2] = line;
	    shopItemCount++;
	}
    }

    private static void updateOptionsPanel() {
        if (shopDisplayedMoney > money) {
            // The displayed balance counts down towards the real one by its gap per second, at
            // least 11 per frame and never a multiple of 10, so the last digit keeps changing; it
            // is clamped so it never undershoots.
            int dMoney = (shopDisplayedMoney - money) * gameTimeStep / 1000;
            if (dMoney < 11) {
                dMoney = 11;
            }
            if (dMoney % 10 == 0) {
                dMoney++;
            }
            shopDisplayedMoney -= dMoney;
            if (shopDisplayedMoney < money) {
                shopDisplayedMoney = money;
            }
        }
        // A delayed rebuild re-lists options after a purchase and keeps the selection in range;
        // backdating shopSlideStartTime by 500 ms skips the slide animation.
        if (purchaseEndTime > 0 && gameTime > purchaseEndTime) {
            buildOptions();
            if (shopSelection >= shopItemCount) {
                shopSelection = 0;
            }
            purchaseEndTime = -1;
            selectOption(0);
            shopSlideStartTime = gameTime - 500;
        }
        if (purchaseTime > 0) {
            if (gameTime > purchaseTime + 2000) {
                purchaseTime = -1;
            }
        }
    }

    private static void drawOptionsPanel() {
        if (shopClosed) {
            return;
        }
        int purchaseCost = lookupStat(shopEntries[3 * shopSelection], shopEntries[3 * shopSelection + 1], 1);
        for (int y = 0; y < 176; y += 13) {
            for (int x = 0; x < 132; x += 13) {
                drawSprite(20, x, y, 20, 0);
            }
        }
        fontHeight(0);
        fillVerticalGradient(32, fontHeight(0) + 5, 68, 41, 9117710, 14549508, 8);
        drawSprite(32, 29, fontHeight(0), 20, 0);
        drawSprite(31, 28, 8 + fontHeight(0), 20, 0);
        drawSprite(33, 104, 8 + fontHeight(0), 24, 0);
        drawSprite(34, 29, 8 + fontHeight(0) + 37, 20, 0);
        if (gameTime >= shopSlideStartTime && gameTime < shopSlideStartTime + 500) {
            // Chooses slide direction, including wrap-around between the first and last options.
            boolean negativeScroll = (shopSelection != 0 && shopPreviousSelection > shopSelection) || (shopSelection == 0 && shopPreviousSelection == 1) || (shopPreviousSelection == 0 && shopSelection != 1);
            int dt = 68 * (gameTime - shopSlideStartTime) / 500;
            if (negativeScroll) {
                drawOptionCard(shopPreviousSelection, 66 + dt);
            } else {
                drawOptionCard(shopPreviousSelection, 66 - dt);
            }
            dt = 68 - dt;
            if (negativeScroll) {
                drawOptionCard(shopSelection, 66 - dt);
            } else {
                drawOptionCard(shopSelection, 66 + dt);
            }

        } else {
            drawOptionCard(shopSelection, 66);
        }
        if (purchaseTime != -1 && gameTime > purchaseTime) {
            int alertPopupHeight = 35;
            setClipRect(0, fontHeight(0) + 51 - 4 - alertPopupHeight, 132, alertPopupHeight);
            // The alert grows over its first 300 ms, holds, then shrinks over 300 ms from 1700 ms;
            // updateOptionsPanel clears it after 2000 ms.
            if (gameTime < purchaseTime + 300) {
                alertPopupHeight = 35 * (gameTime - purchaseTime) / 300;
            } else if (gameTime > purchaseTime + 1700) {
                alertPopupHeight = 35 * (300 - (gameTime - purchaseTime - 1700)) / 300;
            }
            if (alertPopupHeight - 14 > 0) {
                graphics.setColor(0);
                graphics.fillRect(38 + 4, fontHeight(0) + 51 - 4 - alertPopupHeight + 14, 49, alertPopupHeight - 14);
                graphics.setColor(15062992);
                graphics.fillRect(39 + 4, fontHeight(0) + 51 - 4 - alertPopupHeight + 14, 47, (alertPopupHeight - 14) - 1);
            }
            if (alertPopupHeight - 14 > 2) {
                graphics.setColor(15326422);
                graphics.drawLine(40 + 4, fontHeight(0) + 51 - 4 - alertPopupHeight + 14, 40 + 4, (fontHeight(0) + 51 - 4) - 2);
            }
            drawSprite(30, 62 + 4, (fontHeight(0) + 51 - 4) - alertPopupHeight, 17, 0);
            graphics.setColor(3516207);
            drawFlaggedText(0, labels[133], 66, (fontHeight(0) + 41 - alertPopupHeight) + 23, 17);
            setClipRect(0, 0, 132, 176);
        }
        graphics.setColor(16766736);
        outlineColor = 0;
        // The title slides up during the first 250 ms of a selection change and back down over the
        // next 250 ms.
        if (gameTime >= shopSlideStartTime && gameTime < shopSlideStartTime + 250) {
            int dt = gameTime - shopSlideStartTime;
            int dy = 2 * fontHeight(512) * dt / 250;
            drawFlaggedText(512, getOptionName(), 66, 0 - dy, 17);
        } else if (gameTime >= shopSlideStartTime && gameTime < shopSlideStartTime + 500) {
            int dt = (gameTime - shopSlideStartTime) - 250;
            int dy = 2 * fontHeight(512) * (250 - dt) / 250;
            drawFlaggedText(512, getOptionName(), 66, 0 - dy, 17);
        } else {
            drawFlaggedText(512, getOptionName(), 66, 0, 17);
        }
        outlineColor = 10083839;
        graphics.setColor(5279601);
        // The money label is centred using the width of a four-digit sample, so its position does
        // not shift as the amount counts down.
        int moneyX = 66 - (textWidth(1024, replaceToken(labels[134], "1000", 1)) >> 1);
        drawFlaggedText(1024, replaceToken(labels[134], "" + shopDisplayedMoney, 1), moneyX, fontHeight(0) + 51, 20);
        drawOptionArrows();
        int boxTopOffset = fontHeight(0) * 2 + 2;
        fillVerticalGradient(4, (boxTopOffset + 51), 124, ((175 - fontHeight(1024)) - (boxTopOffset + 51)) - 2, 9117710, 14549508, 8);
        graphics.setColor(16767264);
        graphics.drawRect(4, (boxTopOffset + 51) - 1, 124, ((175 - fontHeight(1024)) - (boxTopOffset + 51)) - 1);
        graphics.setColor(16777215);
        if (gameTime < shopSlideStartTime || gameTime >= shopSlideStartTime + 500) {
            drawWrappedLines(boxFont, textX, textY, boxScroll);
        }
        // The buy soft key is only offered when the current option is affordable.
        drawSoftKeys(132, purchaseCost <= money ? 131 : -1);
        fullRepaint = false;
        // Arrows are skipped when no scrolling is possible in either direction.
        if (boxScroll <= 0 && boxScroll >= maxScroll) {
            return;
        }
        boolean up = false;
        if (boxScroll > 0) {
            up = true;
        }
        boolean down = false;
        if (boxScroll < maxScroll) {
            down = true;
        }
        drawScrollArrows(up, down);
    }

    private static String getOptionName() {
        int nameId = lookupStat(shopEntries[3 * shopSelection], shopEntries[3 * shopSelection + 1], 2);
        String result = labels[nameId];
        int type = shopEntries[3 * shopSelection];
        if (type == 3 || type == 9) {
            int lineArg = shopEntries[3 * shopSelection + 2];
            // Line options append the one-based line number to their name.
            result = replaceToken(labels[49], result, 1);
            result = replaceToken(result, "" + (lineArg + 1), 2);
        }
        return result;
    }

    private static void drawOptionCard(int optionIndex, int x) {
        int y = fontHeight(0) + 25 + 2;
        setClipRect(32, y - 20, 68, 41);
        int firstDx = 0;
        int firstDy = 0;
        int secondDx = 0;
        int secondDy = 0;
        int showSparkles = 1;
        int subtype = shopEntries[3 * optionIndex + 1];
        int type = shopEntries[3 * optionIndex];
        int iconImage = lookupStat(type, subtype, 4);
        switch (type) {
            case 1:
                firstDx = 2;
                firstDy = 4;
                secondDx = 19;
                secondDy = 18;
                break;
            case 7:
                firstDx = 1;
                firstDy = 1;
                secondDx = 13;
                secondDy = 6;
                break;
            case 2:
                firstDx = 2;
                firstDy = 6;
                secondDx = 15;
                secondDy = 10;
                break;
            case 6:
                firstDx = 1;
                firstDy = 3;
                secondDx = 11;
                secondDy = 12;
                break;
            case 4:
                firstDx = 1;
                firstDy = 1;
                secondDx = 11;
                secondDy = 7;
                drawSprite(112, x + 6 - 1, y, 20, 0);
                break;
            case 8:
                firstDx = 18;
                firstDy = 13;
                secondDx = -1;
                secondDy = -1;
                break;
            case 3:
                firstDx = 3;
                firstDy = 2;
                secondDx = 16;
                secondDy = 14;
                if (subtype == 0) {
                    drawSprite(230, x - 18, y + 6, 3, 0);
                    drawSprite(231, x - 18, y, 3, 0);
                    drawSprite(26, x - 18, y - 6, 3, 0);
                    x += 10;
                }
                break;
            case 9:
                drawSprite(230, x, y + 6, 3, 0);
                drawSprite(231, x, y, 3, 0);
                y -= 6;
                showSparkles = 0;
                break;
            default:
                break;
        }

        drawSprite(iconImage, x, y, 3, 0);

        if (showSparkles != 0) {
            // Blink / highlight decorations around the option's icon.
            int firstX = x - (imageWidth(iconImage) / 2) + firstDx;
            int firstY = y - (imageHeight(iconImage) / 2) + firstDy;
            // Sparkle frames 0-11 play over 2000 ms of each 4000 ms cycle; the second sparkle runs
            // 1500 ms out of phase and is hidden when secondDx is negative.
            int frame = (gameTime % 4000) * 12 / 2000;
            if (frame < 12) {
                drawSprite(8 + frame, firstX, firstY, 3, 0);
            }
            int secondX = x - (imageWidth(iconImage) / 2) + secondDx;
            int secondY = y - (imageHeight(iconImage) / 2) + secondDy;
            frame = ((gameTime + 1500) % 4000) * 12 / 2000;
            if (frame < 12 && secondDx >= 0) {
                drawSprite(8 + frame, secondX, secondY, 3, 0);
            }
        }
        setClipRect(0, 0, 132, 176);
    }

    private static void drawOptionArrows() {
        // Side arrows are only drawn when there is more than one option to scroll to.
        if (shopItemCount <= 1) {
            return;
        }
        int w = 8;
        int y1 = 25 + fontHeight(0) - w;
        int y2 = y1 + 2 * w;
        graphics.setColor(0);
        fillTriangle(20, y1 + 1, 20 - w, y1 + w + 1, 20, y2 + 1); // left arrow shadow
        graphics.setColor(540784);
        fillTriangle(20 + 1, y1, 20 + 1 - w, y1 + w, 20 + 1, y2); // left arrow
        graphics.setColor(0);
        fillTriangle(110, y1 + 1, 110 + w, y1 + w + 1, 110, y2 + 1); // right arrow shadow
        graphics.setColor(540784);
        fillTriangle(110 + 1, y1, 110 + 1 + w, y1 + w, 110 + 1, y2); // right arrow
    }

    private static void resetOptions() {
        buildOptions();
        shopSelection = 0;
        shopPreviousSelection = 0;
        shopDisplayedMoney = money;
        shopSlideStartTime = 0;
        // With no options the panel stays closed, and selectOption is not called, since it would
        // index an empty list.
        if (shopItemCount <= 0) {
            shopClosed = true;
            return;
        }
        shopClosed = false;
        purchaseTime = -1;
        purchaseEndTime = -1;
        selectOption(0);
    }

    private static boolean isOptionAvailable(int type, int subtype) {
        switch (type) {
            case 2:
                for (int k = 0; k < 3; k++) {
                    // A subtype is available if it starts an empty slot (level -1) or is exactly
                    // one above an owned level.
                    if ((subtype == 0 && icingLevel[k] == -1) || subtype == icingLevel[k] + 1) {
                        return true;
                    }
                }
                break;
            case 1:
                for (int l = 0; l < 3; l++) {
                    if ((subtype == 0 && ovenLevel[l] == -1) || subtype == ovenLevel[l] + 1) {
                        return true;
                    }
                }
                break;
            case 6:
                if (findSlot(6, 0) == noSlot) {
                    return true;
                }
                break;
            case 4:
                if ((subtype == 0 && dispenserLevel == -1) || subtype == dispenserLevel + 1) {
                    return true;
                }
                break;
            case 7:
                if (findSlot(7, 0) == noSlot) {
                    return true;
                }
                break;
            case 3:
                for (int line = 0; line < 2; line++) {
                    if ((subtype == 0 && toppingLevel[line] == -1) || subtype == toppingLevel[line] + 1) {
                        return true;
                    }
                }
                break;
            case 9:
                for (int line = 0; line < 2; line++) {
                    // Upgrades are offered only for lines that exist.
                    if (findSlot(3, line) != noSlot) {
                        if ((subtype == 0 && toppingUpgradeLevel[line] == -1) || subtype == toppingUpgradeLevel[line] + 1) {
                            return true;
                        }
                    }
                }
                break;
            case 8:
                if (subtype == walkSpeedLevel + 1) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private static void selectOption(int direction) {
        shopSlideStartTime = gameTime;
        shopPreviousSelection = shopSelection;
        shopSelection += direction;
        // The selection wraps at both ends of the option list.
        if (shopSelection < 0) {
            shopSelection = shopItemCount - 1;
        }
        if (shopSelection >= shopItemCount) {
            shopSelection = 0;
        }
        int descriptionId = lookupStat(shopEntries[3 * shopSelection], shopEntries[3 * shopSelection + 1], 3);
        int priceCost = lookupStat(shopEntries[3 * shopSelection], shopEntries[3 * shopSelection + 1], 1);
        String costStr = replaceToken(labels[135], "" + priceCost, 1);
        String description = labels[descriptionId];
        costStr = replaceToken(labels[137], costStr, 1);
        costStr = replaceToken(costStr, description, 2);
        // The description box is vertically centred in the area between the money line and the
        // soft keys, with its height rounded down to whole text lines plus 8 pixels of padding.
        drawTextWithBox(0, costStr, 4,
                fontHeight(0) + 51 + 2 + fontHeight(0) + (175 - fontHeight(1024) - 2 - (fontHeight(0) + 51 + 2 + fontHeight(0))) / 2
                - (fontHeight(0) * ((175 - fontHeight(1024) - 2 - (fontHeight(0) + 51 + 2 + fontHeight(0))) / fontHeight(0)) + 8) / 2, 124,
                fontHeight(0) * ((175 - fontHeight(1024) - 2 - (fontHeight(0) + 51 + 2 + fontHeight(0))) / fontHeight(0)) + 8, 4, 4, 15, true);
    }
	// Buys the selected shop entry; when free is set the price is not paid
	private static void buySelectedItem(boolean free) {
		// A purchase already in progress blocks another until purchaseTime returns to -1.
		if (purchaseTime != -1) {
			return;
		}
		int type = shopEntries[3 * shopSelection];
		int value = shopEntries[3 * shopSelection + 1];
		int price;
		// Price is only checked, not paid, when free is set; a price above money buys nothing and
		// plays no sound.
		if ((price = lookupStat(type, value, 1)) <= money || free) {
			if (!free) {
				money -= price;
			}
			if (type == 9) {
				int index = shopEntries[3 * shopSelection + 2];
				toppingUpgradeLevel[index] = value;
			} else if (type == 3 && value > 0) {
				int index = shopEntries[3 * shopSelection + 2];
				// The station's old level is stored in the first matching slot before toppingLevel
				// is overwritten, so the slot can animate from old to new value; the order of
				// these two steps matters.
				for (int slot = 0; slot < 18; slot++) {
					if (slotKinds[slot] == 3 && slotIndices[slot] == index) {
						slotPreviousLevels[slot] = toppingLevel[index];
						slotUpgraded[slot] = true;
						break;
					}
				}
				toppingLevel[index] = value;
			} else {
				int slot;
				// The slot that is already selected is not marked dirty.
				if ((slot = assignSlot(type, value)) != noSlot) {
					slotUpgraded[slot] = true;
				}
			}
			playEvent(1, 1);
			purchaseTime = gameTime;
			purchaseEndTime = gameTime + 2000;
		}
		// Runs even when nothing was bought, so an empty shop closes on any buy attempt.
		if (shopItemCount <= 0) {
			shopClosed = true;
		}
	}

	private static void handleShopInput(int key) {
		if (matchesKey(key, 62)) {
			shopClosed = true;
		}
		if (matchesKey(key, 59)) {
			buySelectedItem(false);
		}
		if (isKeyHeld(131076) && shopItemCount > 1) {
			selectOption(-1);
		}
		if (isKeyHeld(131078) && shopItemCount > 1) {
			selectOption(1);
		}
		if (isKeyHeld(131072) && boxScroll > 0) {
			scrollBoxByLine(4);
		}
		if (isKeyHeld(131074) && boxScroll < maxScroll) {
			scrollBoxByLine(2);
		}
	}

	private static void resetLifeBar() {
		lifeLostTime = -1;
		progressBarWidth = 0;
	}

	// Moves the progress bar a quarter of the way towards the current score
	private static void updateProgressBar() {
		int target;
		// Target width is 34 pixels at exactly the level's target score, capped at 36 so a higher
		// score slightly overfills the bar; levelTable entry 4 * (level - 1) + 1 must not be zero.
		if ((target = 34 * computeBalance() / levelTable[4 * (level - 1) + 1]) > 36) {
			target = 36;
		}
		int step = 0;
		// Step is a quarter of the gap, at least 1 pixel, so the bar eases in and still reaches
		// the target; a gap of 10 moves 2, a gap of 3 moves 1.
		if (progressBarWidth < target && (step = target - progressBarWidth >> 2) == 0) {
			step = 1;
		}
		// Arithmetic shift of a negative gap rounds toward minus infinity, so a gap of -1 to -3
		// gives -1 rather than 0 and the bar can still shrink; the check to -1 covers a gap of
		// exactly -4..-1 only when the shift yields 0, which it never does for negatives.
		if (progressBarWidth > target && (step = target - progressBarWidth >> 2) == 0) {
			step = -1;
		}
		progressBarWidth += step;
		if (progressBarWidth < 0) {
			progressBarWidth = 0;
		}
		// The life-lost animation runs 3000 ms of blinking plus 1000 ms of falling; after that the
		// marker is cleared so drawHud draws plain lives again.
		if (gameTime > lifeLostTime + 3000 + 1000) {
			lifeLostTime = -1;
		}
	}

	private static void startLifeLost() {
		lifeLostTime = gameTime;
	}

	private static void drawHud() {
		for (int x = 0; x < 132; x += 18) {
			drawSprite(123, x, 176, 36, 0);
		}
		graphics.setColor(9906217);
		graphics.drawLine(0, 159, 132, 159);
		if (!tutorialActive) {
			drawSprite(306, 44, 168, 20, 0);
			for (int x = 48; x < 76; x += 4) {
				drawSprite(307, x + 0, 168, 20, 0);
			}
			drawSprite(308, 80, 168, 24, 0);
			// The clip width equals progressBarWidth, so the filled bar images drawn over the empty
			// ones show only up to the current progress; the clip is reset to the full screen
			// afterwards.
			setClipRect(44, 168, progressBarWidth, 6);
			drawSprite(303, 44, 168, 20, 0);
			for (int x = 48; x < 76; x += 4) {
				drawSprite(304, x + 0, 168, 20, 0);
			}
			drawSprite(305, 80, 168, 24, 0);
		}
		setClipRect(0, 0, 132, 176);
		if (!tutorialActive) {
			int score;
			if ((score = computeBalance()) < 0) {
				score = 0;
			}
			drawSprite(58, 4, 176, 36, 0);
			drawNumber(score, 12, 175, 48, 36, -1);
		}
		drawSprite(122, 130, 174, 40, 0);
		if (!tutorialActive) {
			int x = 94;
			int life = 0;
			while (life < 4) {
				int image = 115;
				if (life < 4 - lives) {
					image = 117;
				}
				// Only the life at index 4 - lives is animated, the one that is lost next; before
				// lifeLostTime is reached it is drawn normally.
				if (life == 4 - lives && lifeLostTime != -1 && gameTime > lifeLostTime) {
					if (gameTime >= lifeLostTime + 3000) {
						// The lost life falls off the screen
						int elapsed = gameTime - (lifeLostTime + 3000);
						// Drop offset in pixels from the ms elapsed since the 3000 ms blink ended:
						// (18*t - 500*t + t*t) / 2000, so it rises first and falls after about 241
						// ms; at t = 1000 it is (18000 - 500000 + 1000000) / 2000 = 259, below the
						// screen.
						int dropY = (2 * elapsed * 9 - elapsed * 500 + elapsed * elapsed) / 2000;
						// Horizontal drift of 66 pixels to the left per second; at t = 500 the
						// life has moved 33 pixels left.
						int dropX = -66 * elapsed / 1000;
						drawSprite(117, x + 0, 175, 40, 0);
						drawSprite(115, x + dropX + 0, 175 + dropY, 40, 0);
					} else {
						// For the first 250 ms the life stays full, then it alternates every 250
						// ms between full and empty until the drop starts.
						if (gameTime > lifeLostTime + 250 && gameTime % 500 < 250) {
							image = 117;
						}
						drawSprite(image, x + 0, 175, 40, 0);
					}
				} else {
					drawSprite(image, x + 0, 175, 40, 0);
				}
				life++;
				x += 7;
			}
			return;
		}
	}

	private static void loadLevelData() {
		resetCounters();
		levelTable = loadShortBlock(0, 62, 3032, null);
		initBoard();
		initOptions();
		initParticles();
		resetBackground();
		resetDayClock();
	}

	// No world backdrop is chosen until a game sets its phase.
	private static void resetBackground() {
		resetWorldArt();
	}

	// The day clock stands still, with no day length, until a level starts it.
	private static void resetDayClock() {
		setDayClock(0);
	}

	private static void resetLevelState() {
		resetWorldArt();
		clearLevelMessage();
		resetParticles();
		resetDialog();
		resetLifeBar();
		resetGridCursor();
		allocPathBuffers();
		resetTimer();
		resetFloatingScores();
		resetTutorial();
		resetStageResults();
		clearPopupDeadline();
	}

	private static void initGameData() {
		resourcesReady = false;
		totalScore = 0;
		level = 1;
		lives = 4;
		gameState = 0;
		resetLoading();
		initMenu();
		level = settings[3];
		if (level < 1) {
			settings[3] = 1;
			settings[4] = 1;
			settings[7] = 1;
			level = 1;
		}
		loadLevelData();
	}

	/**
	 * Record layout, which loadGame must read back in the same order: level, score, money as ints,
	 * then lives, three oven, three icing, two interleaved topping/upgrade pairs, dispenser,
	 * cooldown flag, display case flag and walk speed level as bytes.
	 */
	private static void saveGame(int savedLevel, int score, int savedLives) {
		// The save flag is cleared first and only set again after the record is written, so a
		// failed write leaves no half-valid save advertised; any exception is swallowed.
		settings[6] = 0;
		try {
			recordBytesOut = new ByteArrayOutputStream();
			recordOut = new DataOutputStream(recordBytesOut);
			recordOut.writeInt(savedLevel);
			recordOut.writeInt(score);
			recordOut.writeInt(money);
			recordOut.writeByte(savedLives);
			for (int index = 0; index < 3; index++) {
				recordOut.writeByte(ovenLevel[index]);
			}
			for (int index = 0; index < 3; index++) {
				recordOut.writeByte(icingLevel[index]);
			}
			for (int index = 0; index < 2; index++) {
				recordOut.writeByte(toppingLevel[index]);
				recordOut.writeByte(toppingUpgradeLevel[index]);
			}
			recordOut.writeByte(dispenserLevel);
			int cooldownMissing = 0;
			if (findSlot(6, 0) == noSlot) {
				cooldownMissing = 1;
			}
			// Writes 1 when a slot of type 6 exists and 0 when it does not; type 7 below follows
			// the same rule.
			recordOut.writeByte(1 - cooldownMissing);
			int displayCaseMissing = 0;
			if (findSlot(7, 0) == noSlot) {
				displayCaseMissing = 1;
			}
			recordOut.writeByte(1 - displayCaseMissing);
			recordOut.writeByte(walkSpeedLevel);
			byte[] data = recordBytesOut.toByteArray();
			recordBytesOut = null;
			recordOut = null;
			writeRecord("savegame", data);
			settings[6] = 1;
			settings[3] = (byte) savedLevel;
			saveOptions();
		} catch (Exception e) {}
		updateContinueItem();
	}

	private static void loadGame() {
		resetProgress();
		byte[] data;
		// Nothing is loaded unless the settings flag says a save exists; on a read error the state
		// stays partly loaded with slots already cleared.
		if (settings[6] == 1 && (data = readRecord("savegame")) != null) {
			try {
				recordBytesIn = new ByteArrayInputStream(data);
				recordIn = new DataInputStream(recordBytesIn);
				level = recordIn.readInt();
				totalScore = recordIn.readInt();
				money = recordIn.readInt();
				lives = recordIn.readByte();
				for (int slot = 0; slot < 18; slot++) {
					resetSlot(slot);
				}
				// The base slot of type 5 is always added, whatever the record holds.
				addSlot(5, addTrashBin());
				for (int index = 0; index < 3; index++) {
					byte value;
					// A negative byte marks a station that is not owned, so no slot is added for it.
					if ((value = recordIn.readByte()) >= 0) {
						addSlot(1, addOven(index, value));
					}
				}
				for (int index = 0; index < 3; index++) {
					byte value;
					if ((value = recordIn.readByte()) >= 0) {
						addSlot(2, addIcingStation(index, value));
					}
				}
				for (int index = 0; index < 2; index++) {
					byte value;
					if ((value = recordIn.readByte()) >= 0) {
						addSlot(3, addToppingStation(index, value));
					}
					byte upgradeValue;
					if ((upgradeValue = recordIn.readByte()) >= 0) {
						addSlot(9, setToppingUpgrade(index, upgradeValue));
					}
				}
				byte value;
				if ((value = recordIn.readByte()) >= 0) {
					addSlot(4, addDispenser(value));
				}
				if (recordIn.readByte() == 1) {
					addSlot(6, addCooldownBooster());
				}
				if (recordIn.readByte() == 1) {
					addSlot(7, addDisplayCase());
				}
				addSlot(8, setWalkSpeedLevel(recordIn.readByte()));
				recordBytesIn = null;
				recordIn = null;
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	private static void deleteSave() {
		settings[6] = 0;
		updateContinueItem();
		saveOptions();
	}

	private static void startGame() {
		gameTime = 0;
		gameTimeStep = 0;
		gameStopped = false;
		fullRepaint = true;
		loadImageGroup(2);
		loadLabels(3);
		setPendingMenuState(1);
		resetLevelState();
		// Levels 2 to 48 resume at the level-intro state in their world of 12 levels; level 1 or
		// anything outside that range starts over from the title.
		if (level > 1 && level <= 48) {
			setWorldArt((level - 1) / 12);
			setGameState(5);
			return;
		}
		setWorldArt(0);
		resetProgress();
		setGameState(7);
	}

	private static void endGame() {
		onGameOver(totalScore);
		resetProgress();
		gameStopped = true;
	}

	private static void resetProgress() {
		totalScore = 0;
		level = 1;
		lives = 4;
		gameState = 0;
		initAllSlots();
	}

	private static void clearTutorialFlag() {
		if (settings[5] == 1) {
			settings[4] = 0;
		}
	}

	private static void stopGame() {
		gameStopped = true;
		gameState = 0;
	}

	// Key feedback in the tutorial: the short one-shot sound 1.
	private static void playClickSound() {
		playEvent(1, 1);
	}

	private static void handleGameInput(int key) {
		if (gameState == 10) {
			handleShopInput(key);
			return;
		}
		if (matchesKey(key, 59)) {
			resetScene();
			return;
		}
		if (gameState == 1) {
			if (tutorialActive && tutorialMessageShown && !isPatienceHintShown()) {
				if (matchesKey(key, 262152)) {
					if (boxScroll < maxScroll) {
						scrollBoxByPage(1);
					} else if (tutorialAutoAdvanceTime != -1) {
						advanceTutorial();
					} else {
						tutorialMessageShown = false;
					}
					playClickSound();
				}
				if (matchesKey(key, 131072) && boxScroll > 0) {
					scrollBoxByLine(4);
				}
				if (matchesKey(key, 131074) && boxScroll < maxScroll) {
					scrollBoxByLine(2);
				}
				return;
			}
			if (isPatienceHintShown() && matchesKey(key, 327704)) {
				advanceTutorial();
				return;
			}
			if (dialogType >= 0) {
				handleDialogInput(key);
			} else {
				if (isPressUpStep()) {
					if (!matchesKey(key, 131072)) {
						return;
					}
					advanceTutorial();
				}
				if (matchesKey(key, 131076)) {
					moveGridCursor(-1, 0);
				} else if (matchesKey(key, 131078)) {
					moveGridCursor(1, 0);
				} else if (matchesKey(key, 131072)) {
					moveGridCursor(0, -1);
				} else if (matchesKey(key, 131074)) {
					moveGridCursor(0, 1);
				} else if (matchesKey(key, 112)) {
					moveGridCursor(-1, -1);
				} else if (matchesKey(key, 114)) {
					moveGridCursor(1, -1);
				} else if (matchesKey(key, 118)) {
					moveGridCursor(-1, 1);
				} else if (matchesKey(key, 120)) {
					moveGridCursor(1, 1);
				} else if (matchesKey(key, 131084)) {
					planSlotActions(findCursorSlot());
				}
			}
			return;
		}
		if (gameState == 7) {
			handlePopupKeys(key);
			return;
		}
		if (gameState == 6) {
			handleStageMapKeys(key);
			return;
		}
		if (gameState == 5 || gameState == 3 || gameState == 9) {
			handleLevelMessageKey(key);
		}
	}

	private static boolean updateGame() {
		if (gameStopped) {
			return false;
		}
		// A long frame advances game time by at most 200 ms, so a stall does not skip whole timers
		// or animations.
		gameTimeStep = frameDelta;
		if (gameTimeStep > 200) {
			gameTimeStep = 200;
		}
		gameTime += gameTimeStep;
		needsRepaint = true;
		switch (gameState) {
			case 0:
				setGameState(7);
				break;
			case 1:
				updateBoard();
				updateParticles();
				updateProgressBar();
				tickDayClock();
				if (isLevelOver()) {
					applyCosts();
					// The level is won when the level score reaches the target score in the second
					// value of the level's four-entry row.
					if (computeBalance() >= levelTable[4 * (level - 1) + 1]) {
						setGameState(3);
						break;
					}
					setGameState(9);
				}
				break;
			case 3:
				if (checkDialogTimeout()) {
					if (messageId == -1) {
						showLevelMessage(0, 1);
					}
					updateLevelMessage();
					if (messageEndTime != -1 && gameTime >= messageEndTime || messageId == -1) {
						level++;
						byte unlockedWorlds;
						// Each block of 12 levels unlocks one more world; reaching level 13 gives
						// (13 - 1) / 12 + 1 = 2 worlds. Settings are saved only when the count grows.
						if ((unlockedWorlds = (byte) ((level - 1) / 12 + 1)) > settings[7]) {
							settings[7] = unlockedWorlds;
							saveOptions();
						}
						setGameState(6);
					}
				}
				break;
			case 5:
				updateLevelMessage();
				if (messageEndTime != -1 && gameTime >= messageEndTime || messageId == -1) {
					// After level 1 the shop opens between the intro message and play; level 1
					// goes straight to the board and may start the tutorial.
					if (level > 1) {
						setGameState(10);
						break;
					}
					setGameState(1);
					loadLevel();
					if (level == 1 && settings[4] == 1 && !tutorialFinished) {
						startTutorial();
					}
				}
				break;
			case 6:
				updateStageTransition();
				if (transitionEndTime != -1 && gameTime >= transitionEndTime) {
					if (level > 48) {
						setGameState(7);
						break;
					}
					setGameState(5);
				}
				break;
			case 7:
				checkPopup();
				if (popupDeadline != -1 && gameTime >= popupDeadline) {
					if (level > 48) {
						setGameState(11);
						break;
					}
					setGameState(6);
				}
				break;
			case 9:
				if (checkDialogTimeout()) {
					if (messageId == -1) {
						if (lives <= 1) {
							showLevelMessage(0, 4);
						} else {
							showLevelMessage(0, 2);
						}
					}
					updateLevelMessage();
					if (messageEndTime != -1 && gameTime >= messageEndTime || messageId == -1) {
						// Lives are decremented here, after the message; the save made on entering
						// state 9 already stored lives - 1.
						if (--lives <= 0) {
							setGameState(2);
							break;
						}
						setGameState(5);
					}
				}
				break;
			case 10:
				updateOptionsPanel();
				if (shopClosed) {
					saveGame(level, totalScore, lives);
					loadLevel();
					setGameState(1);
					fullRepaint = true;
				}
				break;
			default:
				break;
		}
		return true;
	}

	private static void setGameState(int newState) {
		switch (newState) {
			case 1:
				if (!tutorialActive) {
					dayClockRunning = true;
				}
				break;
			case 2:
				deleteSave();
				endGame();
				break;
			case 3:
				showDialog(4, -1);
				// Only money earned during this level is added to the total score.
				totalScore += money - levelStartMoney;
				if (level >= 48) {
					deleteSave();
					break;
				}
				// The save points at the next level, since the win already counts; after the last
				// level (48) the save is deleted instead.
				saveGame(level + 1, totalScore, lives);
				break;
			case 5:
				// The world changes only on the first level of each block of 12: levels 1, 13, 25
				// and 37.
				if ((level - 1) % 12 == 0) {
					setWorldArt((level - 1) / 12);
				}
				if (level != settings[3]) {
					settings[3] = (byte) level;
					saveOptions();
				}
				showLevelMessage(levelTable[4 * (level - 1) + 1], 0);
				setDayClock(levelTable[4 * (level - 1)] * 1000);
				break;
			case 6:
				if (level == 1) {
					startTransition(1);
					break;
				}
				if ((level - 1) % 12 == 0) {
					startTransition(2);
					break;
				}
				startTransition(0);
				break;
			case 7:
				showStoryPopup();
				break;
			case 9:
				showDialog(5, -1);
				// A failed level gives back no money earned during it.
				money = levelStartMoney;
				saveGame(level, totalScore, lives - 1);
				startLifeLost();
				break;
			case 10:
				resetOptions();
				break;
			case 11:
				endGame();
				break;
			default:
				break;
		}
		// gameState is set after the entry actions, so they still see the previous state.
		gameState = newState;
	}

	private static void prepareResources() {
		loadResources();
	}

	// Loads the sound group that the start-up leaves out.
	private static void loadResources() {
		loadSoundGroup(1);
	}

	private static void resetLoading() {
		lastLoadStepTime = 0;
		loadStep = 0;
		loadAnimStart = -1;
	}

	// Loads the next step at most every 400 ms
	private static void updateLoading() {
		// The first check also fires when elapsedMillis has gone back below lastLoadStepTime, so a clock
		// reset does not stall loading.
		if (lastLoadStepTime > elapsedMillis || elapsedMillis - lastLoadStepTime > 400) {
			loadStep++;
			waitForRedraw();
			lastLoadStepTime = elapsedMillis;
		}
	}

	private static void drawLoading() {
		if (imagesLoaded) {
			for (int y = 0; y < 176; y += 13) {
				for (int x = 0; x < 132; x += 13) {
					drawSprite(20, x, y, 20, 0);
				}
			}
		} else {
			graphics.setColor(7446955);
			graphics.fillRect(0, 0, 132, 176);
		}
		String text = labels[19];
		// Shows one to three dots, cycling with each load step.
		int dots = loadStep % 3;
		for (int dot = 0; dot <= dots; dot++) {
			text = new StringBuffer().append(text).append('.').toString();
		}
		graphics.setColor(2775432);
		drawFlaggedText(0, text, 4, 175 - fontHeight(1024), 20);
		if (imagesLoaded && resourcesReady) {
			if (loadAnimStart == -1) {
				loadAnimStart = loadStep;
			}
			// A 7-step cycle: steps 1 to 4 switch the pair's layers one by one and step 6 hides
			// it, giving a blink at the end of each cycle.
			int animStep = (loadStep - loadAnimStart) % 7;
			int pair = addPair(0);
			if (animStep > 0) {
				itemLayerColors[pair * 2] = 0;
			}
			if (animStep > 1) {
				itemLayerBases[pair * 2 + 1] = 1;
			}
			if (animStep > 2) {
				itemLayerColors[pair * 2 + 1] = 1;
			}
			if (animStep > 3) {
				itemLayerToppings[pair * 2 + 1] = 0;
			}
			if (animStep != 6) {
				drawPair(pair, 66, 88, true, -1, false);
			}
			resetPair(pair);
			return;
		}
	}

	private static void initMenu() {
		scoreListScroll = 0;
		menuMusicStarted = false;
		resourcesReady = false;
		nameBoxWidth = textWidth(0, "w");
		nameBoxWidth *= 10;
	}

	private static void onLoadingDone() {
		updateContinueItem();
		resourcesReady = true;
		newHighScore = false;
	}

	// Enables the continue menu item only when a save exists
	private static void updateContinueItem() {
		if (settings[6] == 1) {
			// Index 531 and bit 0 of index 534 are the continue item's entries in resourceIndex; 0 with
			// the bit set enables it, 2 with the bit cleared disables it.
			resourceIndex[531] = 0;
			resourceIndex[534] = (short) (resourceIndex[534] | 1);
			return;
		}
		resourceIndex[531] = 2;
		resourceIndex[534] = (short) (resourceIndex[534] & ~1);
	}

	private static String getConfirmText(int item) {
		if (item == 1) {
			return labels[62];
		}
		return null;
	}

	private static void startNewGame(int startLevel, int startScore) {
		deleteSave();
		resetProgress();
		level = startLevel;
		totalScore = startScore;
		money = startScore;
		lives = 4;
		menuClosed = true;
	}

	private static void handleMenuCommand(int command) {
		if (command == 1) {
			stopIfCurrent(0);
			menuMusicStarted = false;
			// When settings[4] is 1 a new game always starts at level 1 without the world choice.
			if (settings[4] != 1) {
				// Lock the worlds that are not unlocked yet
				for (int world = 0; world < 4; world++) {
					// Each menu entry holds four shorts from offset 529; entries 20 to 23 are the
					// world choices and their third short is the lock flag, 1 when locked.
					int index = 529 + ((20 + world) * 4 + 2);
					int unlocked = 0;
					if (settings[7] > world) {
						unlocked = 1;
					}
					resourceIndex[index] = (short) (1 - unlocked);
				}
				pushState(9);
			} else {
				startNewGame(1, 0);
			}
		}
		if (command == 19) {
			settings[4] = 1;
			startNewGame(1, 0);
		}
		if (command >= 20 && command <= 23) {
			int startLevel;
			// Starting in world w (0 to 3) begins at level 12w + 1 with score and money equal to
			// nine times that level's target score times w; world 0 starts with 0.
			startNewGame(startLevel = (command - 20) * 12 + 1, levelTable[4 * (startLevel - 1) + 1] * 9 * (command - 20));
		}
		if (command == 0) {
			stopIfCurrent(0);
			menuMusicStarted = false;
			loadGame();
			menuClosed = true;
		}
		if (command == 12) {
			menuClosed = true;
			stopGame();
		}
		if (command == 11) {
			stopIfCurrent(0);
			menuMusicStarted = false;
			menuClosed = true;
		}
	}

	private static void startSplash() {
		// Menu music starts once per menu visit and only when settings[0] is 1.
		if (!menuMusicStarted && settings[0] == 1) {
			playEvent(0, 0);
			menuMusicStarted = true;
		}
		splashLogoEndTime = elapsedMillis;
		splashTitleEndTime = elapsedMillis;
		splashEndTime = elapsedMillis;
		// The splash phases run 2000 ms each for logo and title, with 3000 ms more before the
		// splash ends: logo at +2000, title at +4000, end at +7000.
		splashLogoEndTime += 2000;
		splashTitleEndTime += 2000;
		splashEndTime += 2000;
		splashTitleEndTime += 2000;
		splashEndTime += 2000;
		splashEndTime += 3000;
		splashColorA = 4226703;
		splashColorB = 14668;
		splashTargetColorA = 321499;
		splashTargetColorB = 297602;
		splashFadeStepTime = elapsedMillis + 250;
	}
/*
 * Game canvas. This part holds the menu backgrounds, the title caption,
 * the high score table and the high score name entry screen.
 */
	private static void drawSplash() {
		int frame;
		// Sprites 27, 28 and 29 mark the three stages: before splashLogoEndTime, between the two
		// ticks, and after splashTitleEndTime.
		if (elapsedMillis >= splashTitleEndTime) {
			fillCornerGradient(0, 0, 132, 176, splashColorA, splashColorB, 12);
			drawSprite(29, 66, 88, 3, 0);
			// five sprites cycling through a 12-frame animation, two frames apart
			frame = 12 * (elapsedMillis % 2000) / 2000;
			drawSprite(8 + frame, 46, 91, 3, 0);
			frame = (frame + 2) % 12;
			drawSprite(8 + frame, 38, 112, 3, 0);
			frame = (frame + 2) % 12;
			drawSprite(8 + frame, 96, 99, 3, 0);
			frame = (frame + 2) % 12;
			drawSprite(8 + frame, 64, 108, 3, 0);
			frame = (frame + 2) % 12;
			drawSprite(8 + frame, 82, 101, 3, 0);
		} else {
			fillCornerGradient(0, 0, 132, 176, splashColorA, splashColorB, 12);
			if (elapsedMillis >= splashLogoEndTime) {
				drawSprite(28, 66, 88, 3, 0);
			} else {
				drawSprite(27, 66, 88, 3, 0);
			}
		}
	}

	private static void updateFade() {
		boolean splashOver = false;
		if (elapsedMillis >= splashEndTime) {
			splashOver = true;
		}
		if (elapsedMillis >= splashTitleEndTime) {
			// The second colour pair is taken up only while the first target is still active, so
			// this switch happens once, when the end tick is first reached.
			if (splashTargetColorA == 14737408) {
				splashColorA = splashTargetColorA;
				splashColorB = splashTargetColorB;
				splashTargetColorA = 16776960;
				splashTargetColorB = 15626496;
				splashFadeStepTime = elapsedMillis + 250;
			}
		} else if (elapsedMillis >= splashLogoEndTime && splashTargetColorA == 321499) {
			splashColorA = splashTargetColorA;
			splashColorB = splashTargetColorB;
			splashTargetColorA = 14737408;
			splashTargetColorB = 11571200;
			splashFadeStepTime = elapsedMillis + 250;
		}
		// The blend steps at most once every 250 ticks, so a fade advances at a fixed pace
		// whatever the frame rate.
		if (elapsedMillis > splashFadeStepTime) {
			// move the current colours 56/256 of the way towards the target colours
			splashColorA = (((((splashTargetColorA & 16711935) * 56 + (splashColorA & 16711935) * 200) & -16711936)
					| ((((splashTargetColorA & 65280) * 56 + (splashColorA & 65280) * 200)) & 16711680)) >> 8);
			splashColorB = (((((splashTargetColorB & 16711935) * 56 + (splashColorB & 16711935) * 200) & -16711936)
					| ((((splashTargetColorB & 65280) * 56 + (splashColorB & 65280) * 200)) & 16711680)) >> 8);
			splashFadeStepTime = elapsedMillis + 250;
		}
		// Once the splash end time is reached a key press derived from resourceIndex[18] is injected
		// every frame, letting the screen leave without user input.
		if (splashOver) {
			instance.keyPressed(resourceIndex[18] - 63);
		}
	}

	/**
	 * Tiles the background over the whole screen. With the menu frame enabled it
	 * either draws the decorated panel (returning false) or, for menus 3, 5, 6, 7
	 * and 8, the framed panel, returning true so a caption can be drawn at the top.
	 */
	private static boolean drawMenuBackground() {
		int pos = 0;
		int offset = 0;
		int frame = 0;
		for (pos = 0; pos < 176; pos += 13) {
			for (offset = 0; offset < 132; offset += 13) {
				drawSprite(20, offset, pos, 20, 0);
			}
		}
		if (!resourcesReady) {
			return false;
		}
		if (resourcesReady && menuStack[menuDepth] != 8 && menuStack[menuDepth] != 6 && menuStack[menuDepth] != 7
				&& menuStack[menuDepth] != 5 && menuStack[menuDepth] != 3) {
			drawSprite(0, 66, 1, 17, 0);

			/* Left side */

			for (pos = 11; pos >= 0; pos -= 18) {
				drawSprite(7, pos, 45, 40, 0);
			}

			/* Right side */

			for (pos = 121; pos < 132; pos += 18) {
				drawSprite(7, pos, 45, 36, 0);
			}

			graphics.setColor(16776794);
			graphics.fillRect(0, 45, 132, 116);

			// The caption strip is cleared twice, before and after the animated sprites, so the
			// sprites drawn in between cannot cover the caption line.
			if (!confirmActive) {
				graphics.setColor(16777215);
				graphics.fillRect(0, highlightY, 132, highlightY + fontHeight(0) - highlightY);
			}

			for (pos = 0; pos < 132; pos += 18) {
				drawSprite(6, pos, 174, 36, 0);
			}

			// Four sprites run a five-frame cycle each second, offset by one frame; at tick 400
			// frame is 2 and they show frames 2, 3, 4 and 0.
			frame = 5 * (elapsedMillis % 1000) / 1000;

			drawSprite(1 + frame, 26, 6, 33, 0);

			drawSprite(1 + (frame + 1) % 5, 36, 9, 33, 0);

			drawSprite(1 + (frame + 2) % 5, 97, 12, 33, 0);

			drawSprite(1 + (frame + 3) % 5, 107, 5, 33, 0);

			if (!confirmActive) {
				graphics.setColor(16777215);
				graphics.fillRect(0, highlightY, 132, highlightY + fontHeight(0) - highlightY);
			}

			return false;
		}
		// The framed panel ends three pixels above the soft key text at the bottom of the
		// 176-pixel screen.
		pos = 175 - fontHeight(1024) - 3;
		// Two offset shadow panels are drawn first, the outer one at offset 4 and then offset 2,
		// so the main panel drawn after them lies on top.
		for (offset = 2; offset > 0; --offset) {
			graphics.setColor(16777215);
			graphics.fillRect(1 + 2 * offset, 3 + 2 * offset, 130, pos - 3);
			graphics.setColor(241130);
			graphics.drawRect(1 + 2 * offset, 3 + 2 * offset, 129, pos - 3);
		}
		fillVerticalGradient(1, 3, 130, 43, 16777215, 11459583, 8);
		graphics.setColor(11459583);
		graphics.fillRect(1, 46, 130, pos - 46);
		graphics.setColor(241130);
		graphics.drawRect(1, 3, 129, pos - 3);
		drawSprite(21, 7, 7, 20, 0);
		drawSprite(21, 125, 7, 24, 0);
		return true;
	}

	private static void drawTitle() {
		String caption;
		boolean framed = drawMenuBackground();
		if (!confirmActive && framed) {
			caption = labels[menuTitleLabel];
			// Menus 0 and 3 always use the caption in labels[46] rather than the one picked by
			// menuTitleLabel.
			if (menuStack[menuDepth] == 0 || menuStack[menuDepth] == 3) {
				caption = labels[46];
			}
			graphics.setColor(16772710);
			outlineColor = 3158064;
			drawFlaggedText(1025, caption, 66, 11, 17);
		}
	}

	private static void onSettingToggled(int setting) {
		// Clearing setting 4 loads a level and moves to state 1 only during the tutorial and only
		// once, because tutorialActive is cleared first.
		if (setting == 4 && settings[4] == 0) {
			if (tutorialActive) {
				tutorialActive = false;
				loadLevel();
				setGameState(1);
			}
		}
		// menuMusicStarted makes the event play once per switching on of setting 0; it is reset when
		// the setting is switched off.
		if (setting == 0) {
			if (settings[0] == 0) {
				menuMusicStarted = false;
			} else if (!menuMusicStarted) {
				playEvent(0, 0);
				menuMusicStarted = true;
			}
		}
	}

	private static void drawScoreList(int menu) {
		boolean down = false;
		boolean up = false;
		if (menu == 5) {
			graphics.setColor(540784);
			drawWrappedLines(0, 4, 46, scoreListScroll);
			up = false;
			if (scoreListScroll > 0) {
				up = true;
			}
			down = false;
			// The down arrow shows only while lines remain below the visible window of linesPerPage
			// lines.
			if (scoreListScroll + linesPerPage < lineCount) {
				down = true;
			}
			drawScrollArrows(up, down);
			// After a new high score the right soft key label changes from 6 to 35.
			drawSoftKeys(-1, newHighScore ? 35 : 6);
		}
	}

	private static void handleScoreListKey(int key, int menu) {
		if (menu == 5) {
			if (matchesKey(key, 59)) {
				newHighScore = false;
				applyAction(13, 1);
			} else if (matchesKey(key, 131088)) {
				// Scrolling is clamped to 0..maxScroll, so extra presses at either end have no
				// effect.
				++scoreListScroll;
				if (scoreListScroll > maxScroll) {
					scoreListScroll = maxScroll;
				}
			} else if (matchesKey(key, 131086)) {
				--scoreListScroll;
				if (scoreListScroll < 0) {
					scoreListScroll = 0;
				}
			}
		}
	}

	private static void startMenuMusic(int menu) {
		if (menu == 0) {
			if (!menuMusicStarted) {
				if (settings[0] == 1) {
					playEvent(0, 0);
					menuMusicStarted = true;
				}
			}
		}
	}

	private static void setupCustomMenu(int menu) {
		if (menu == 5) {
			loadScores(0);
			scoreListScroll = 0;
			// The text box height is the space between the header at 46 and the soft key row.
			layoutWrappedText(0, buildScoreTableText(), 124, 175 - fontHeight(1024) - 3 - 46, true);
		}
	}

	private static String defaultPlayerName() {
		return "Jill";
	}

	private static int initialScore() {
		return 0;
	}

	/** Default high score for the given table rank (0 is the top entry). */
	private static int defaultScore(int rank) {
		switch (rank) {
			case 0:
				return 20000;
			case 1:
				return 15000;
			case 2:
				return 10000;
			case 3:
				return 5000;
			case 4:
				return 4000;
			case 5:
				return 3000;
			case 6:
				return 2500;
			case 7:
				return 2000;
			case 8:
				return 1500;
			case 9:
				return 1000;
			default:
				return 0;
		}
	}

	/** Builds the ten high score table lines from the line template in labels[48]. */
	private static String buildScoreTableText() {
		StringBuffer buffer = new StringBuffer();
		// Ranks 0..9 each fill placeholder 1 from scoreData[rank + 10], placeholder 2 with the
		// name, and placeholder 3 with the score in scoreData[rank].
		for (int rank = 0; rank < 10; rank++) {
			buffer.append(replaceToken(
					replaceToken(
							replaceToken(labels[48], new StringBuffer().append(scoreData[rank + 10]).toString(), 1),
							new StringBuffer().append(scoreNames[rank]).toString(), 2),
					new StringBuffer().append(scoreData[rank]).toString(), 3));
		}
		return buffer.toString();
	}

	private static String loadHighScoreName() {
		String name = "";
		byte[] data;
		if ((data = readRecord("hsname")) != null) {
			try {
				recordBytesIn = new ByteArrayInputStream(data);
				recordIn = new DataInputStream(recordBytesIn);
				name = recordIn.readUTF();
				// The streams are cleared after use so the static fields hold no record data
				// between calls.
				recordBytesIn = null;
				recordIn = null;
			} catch (Exception e) {
				// an unreadable record leaves the name empty
			}
		}
		return name;
	}

	private static void saveHighScoreName(String name) {
		try {
			recordBytesOut = new ByteArrayOutputStream();
			recordOut = new DataOutputStream(recordBytesOut);
			recordOut.writeUTF(name);
			byte[] data = recordBytesOut.toByteArray();
			recordBytesOut = null;
			recordOut = null;
			writeRecord("hsname", data);
		} catch (Exception e) {
			// the name is simply not stored
		}
	}

	private static void onGameOver(int score) {
		loadScores(0);
		newHighScore = false;
		// A score only enters the table when it beats the tenth entry; an equal score does not.
		if (score > scoreData[9]) {
			highScoreName = loadHighScoreName();
			// The stored name is built from labels[28] and the last saved name, using limits 32
			// and 8.
			String name = textInput(labels[28], highScoreName, 32, 8);
			insertScore(0, name, score, 0, 0, null);
			// The name is saved before saveScores so the next entry starts from it.
			saveHighScoreName(name);
			setPendingMenuState(5);
			newHighScore = true;
			saveScores();
		}
	}

	private static void drawNameEntry() {
		int nameX = 0;
		int entryWidth = 0;
		for (nameX = 0; nameX < 176; nameX += 13) {
			for (entryWidth = 0; entryWidth < 132; entryWidth += 13) {
				drawSprite(20, entryWidth, nameX, 20, 0);
			}
		}
		entryWidth = nameBoxWidth;
		nameX = 66 - (entryWidth >> 1) + 3;
		// A name wider than 130 pixels is clipped to the screen width and drawn from x = 3 instead
		// of centred.
		if (entryWidth > 130) {
			entryWidth = 130;
			nameX = 3;
		}
		int lineHeight = fontHeight(0);
		int entryX = 66 - (entryWidth >> 1);
		new StringBuffer().append(totalScore).toString();
		graphics.setColor(540784);
		drawFlaggedText(0, labels[28], 66, 11, 17);
		int entryY;
		// The entry box never sits above y = 79, even with a small font.
		if ((entryY = 11 + lineHeight + (lineHeight >> 3)) < 79) {
			entryY = 79;
		}
		int nameY = entryY + 9 - (lineHeight >> 1);
		graphics.setColor(16777079);
		graphics.fillRect(entryX, entryY, entryWidth - 1, 17);
		graphics.setColor(4737088);
		graphics.drawRect(entryX, entryY, entryWidth - 1, 17);
		graphics.setColor(540784);
		drawFlaggedText(0, inputText, nameX, nameY, 20);
		String typed;
		int length;
		int underlineWidth;
		// underline the next free position, or the last typed character while it is fresh or the name is full
		if ((length = (typed = inputText).length()) < 8 && (length <= 0 || elapsedMillis - lastKeyTime > 1000)) {
			underlineWidth = textWidth(0, "_");
		} else {
			underlineWidth = textWidth(0, typed.substring(length - 1, length));
			typed = typed.substring(0, length - 1);
		}
		int underlineX = nameX + textWidth(0, typed);
		int underlineY = nameY + lineHeight;
		graphics.drawLine(underlineX, underlineY, underlineX + underlineWidth, underlineY);
		drawSoftKeys(33, 31);
	}

	public GameScreen() {
		super(false);
	}

	public GameScreen(GameMidlet gameMidlet) {
		super(false);
		midlet = gameMidlet;
		instance = this;
		// Full screen mode is set before the thread is created, so the canvas size is final before
		// run starts.
		setFullScreenMode(true);
		gameThread = new Thread(this);
	}
}
