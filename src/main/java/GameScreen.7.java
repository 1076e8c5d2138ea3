import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] tileMap;
    public static byte[] rawPixels = new byte[18588];
    public static int[] tempBuffer;
    public static int[] indexTable = new int[419];
    public static int stepCount;
    public static int[] buffer;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int charCount;
    public static int animTick2;
    public static boolean stateFlag;
    public static String[] labels = new String[319];
    public static Graphics graphics;
    public static boolean paused;
    public static boolean started = false;
    public static boolean visible;
    public static boolean resumed;
    public static int cursorX;
    public static int cursorY;
    public static int boxX;
    public static int boxY;
    public static int scrollRow;
    public static int[] enemyTypes;
    public static int laneIndex;
    public static int maxScroll;
    public static int[] enemyX = new int[150];
    public static int colIndex;
    public static int lineTop;
    public static int textX;
    public static int textY;
    public static int boxWidth;
    public static int boxHeight2;
    public static int[] enemyY;
    public static int[] scoreDigits;
    public static int currentSlot;
    public static int columnIndex;
    public static int bonusFlag;
    public static int colWidth;
    public static int textColor;
    public static int labelCount;
    public static int previousSlot;
    public static int lastInputTime;
    public static int blinkFrame;
    public static int blinkIndex;
    public static int backdropOffset;
    public static int cloudOffset;
    public static int carried;
    public static boolean animating;
    public static int textHeight;
    public static int animIcon;
    public static int dialogStart;
    public static int elapsedTicks;
    public static int expireTick;
    public static int recallCounter;
    public static int columnBlink;
    public static int[] slotKinds;
    public static int[] slotParams;
    public static int deadline;
    public static int emptyMarker;
    public static int[] typeOneValues;
    public static int[] typeTwoValues;
    public static int[] typeThreeValues;
    public static int pendingCount;
    public static int messageTimer;
    public static int endTarget;
    public static int cancelTick;
    public static int displayMode;
    // Path entries: slot index and its action code, at most 20
    public static int[] pathNodes;
    public static int[] pathArgs;
    public static int pathLength;
    public static int swayOffset;
    public static int dayPhase;
    public static int dayPhaseShifted;
    public static boolean overlayShown;
    public static boolean clockShown;
    public static int currentPhase;
    public static int baseIcon;
    public static int accentIcon;
    public static int trimIcon;
    public static int detailIcon;
    public static int cornerIcon;
    public static int propIcon;
    public static int decorIcon;
    public static int frameCount;
    public static int menuTick;
    public static boolean active;
    public static int speed;
    public static boolean autoAdvance;
    public static int fundsExpense;
    public static int money;
    public static int costTotal;
    public static int bonus;
    public static int displayCounter;
    public static int levelNumber;
    public static int gameState;
    public static int now;
    public static int lastPhaseTick;

    private static void drawInfoPanel(int flag, int level) {
        cancelTick = -1;
        displayMode = level;
        int x = 24;
        int achY = 22;
        int w = 128;
        int anchor = 11;
        int y = 175 - fontHeight(0x400);
        // fontHeight(0x400) is used as the bottom text line height; y marks where the text box
        // must end above the soft key row.
        String textToDraw = "";
        int eventId1;
        int eventId2;
        // Levels run in blocks of twelve; each block picks its own sound events here and its own
        // header in drawScene.
        if (levelNumber > 36) {
            eventId1 = 8;
            eventId2 = 4;
        } else if (levelNumber > 24) {
            eventId1 = 9;
            eventId2 = 5;
        } else if (levelNumber > 12) {
            eventId1 = 10;
            eventId2 = 6;
        } else {
            eventId1 = 7;
            eventId2 = 3;
        }
        if (level == 0) {
            String costStr = composeText(labels[314], new StringBuffer().append(flag).toString(), 1);
            // Label tables are indexed by levelNumber - 1, so levelNumber must start at 1; 168 +
            // 47 reaches the last entry for level 48.
            String level2 = labels[168 + levelNumber - 1];
            anchor = 15;
            textToDraw = composeText(composeText(labels[41], costStr, 1), level2, 2);
            x = 0;
            w = 132;
            if (levelNumber > 36) {
                achY = 22 + 7;
                y = 175 - fontHeight(0x400);
            } else if (levelNumber > 24) {
                achY = 22 + 5;
                y = 175 - fontHeight(0x400);
            } else if (levelNumber > 12) {
                achY = 22 - 4;
                y = 175 - fontHeight(0x400);
            } else {
                achY = 22;
                y = 175 - fontHeight(0x400);
            }
            playEvent(eventId1, 1);
        } else if (level == 1) {
            // Net result shown on the summary screen: income plus bonus less both kinds of
            // spending, so it can be negative.
            int score = bonus + money - costTotal - fundsExpense;
            String time = labels[216 + levelNumber - 1];
            String desc = composeText(labels[38], new StringBuffer().append(fundsExpense).toString(), 1);
            desc = composeText(desc, new StringBuffer().append(money).toString(), 2);
            desc = composeText(desc, new StringBuffer().append(costTotal).toString(), 3);
            desc = composeText(desc, new StringBuffer().append(bonus).toString(), 4);
            desc = composeText(desc, new StringBuffer().append(score).toString(), 5);
            desc = composeText(desc, new StringBuffer().append(displayCounter).toString(), 6);
            String desc2 = composeText(labels[39], time, 1);
            textToDraw = composeText(desc2, desc, 2);
            playEvent(eventId2, 1);
        } else if (level == 2) {
            int score = bonus + money - costTotal - fundsExpense;
            String time = labels[264 + levelNumber - 1];
            String desc = composeText(labels[38], new StringBuffer().append(fundsExpense).toString(), 1);
            desc = composeText(desc, new StringBuffer().append(money).toString(), 2);
            desc = composeText(desc, new StringBuffer().append(costTotal).toString(), 3);
            desc = composeText(desc, new StringBuffer().append(bonus).toString(), 4);
            desc = composeText(desc, new StringBuffer().append(score).toString(), 5);
            desc = composeText(desc, new StringBuffer().append(displayCounter).toString(), 6);
            String desc2 = composeText(labels[39], time, 1);
            textToDraw = composeText(desc2, desc, 2);
            playEvent(eventId2, 1);
        } else if (level == 3) {
            textToDraw = labels[312];
        } else if (level == 4) {
            textToDraw = labels[313];
        }
        // The box height is y - achY; achY shifts per level block so the text clears each header's
        // art.
        drawTextWithBox(0, textToDraw, x, achY, w - x, y - achY, 4, 5, anchor, true);
    }

    private static void drawHeaderTop() {
        int w = 132;
        graphics.setColor(9830185);
        graphics.fillRect(0, 0, w, 30);
        int height2 = 146;
        fillVerticalGradient(0, 30, w, height2, 9830185, 14415931, 24);
        graphics.setColor(6881244);
        graphics.fillRect(0, 0, w, 2);
        graphics.setColor(2537522);
        graphics.drawLine(0, 2, w, 2);
        drawSprite(130, 0, 0, 16 | 4, 0);
        drawSprite(131, 29, 0, 16 | 4, 0);
        graphics.setColor(808375);
        // The modulo reuses the twelve level titles in each block.
        String text = labels[144 + (levelNumber - 1) % 12];
        int midX = 80;
        int tw = textWidth(0, text);
        // keep the centred title inside the right edge
        if (80 + (tw >> 1) > 130) {
            midX = w - (tw >> 1) - 2;
        }
        drawFlaggedText(0, text, midX, 10, 1 | 16);
    }

    private static void drawHeaderMid() {
        int w = 132;
        graphics.setColor(11926064);
        graphics.fillRect(0, 0, w, 176);
        int height = 157;
        fillVerticalGradient(0, 19, w, height, 11926064, 14415931, 24);
        drawSprite(128, 132, 0, 16 | 8, 0);
        graphics.setColor(808375);
        drawFlaggedText(0, labels[144 + (levelNumber - 1) % 12], 4, 9, 16 | 4);
    }

    private static void drawHeaderLow() {
        int w = 132;
        fillVerticalGradient(0, 0, w, 176, 12254767, 5826304, 24);
        drawSprite(127, 132, 0, 16 | 8, 0);
        graphics.setColor(808375);
        drawFlaggedText(0, labels[144 + (levelNumber - 1) % 12], 4, 4, 16 | 4);
    }

    private static void drawHeaderHigh() {
        int w = 132;
        graphics.setColor(13434676);
        graphics.fillRect(0, 0, w, 29);
        int height = 147;
        fillVerticalGradient(0, 29, w, height, 13434676, 8577285, 24);
        drawSprite(129, 0, 0, 16 | 4, 0);
        graphics.setColor(808375);
        String text = labels[144 + (levelNumber - 1) % 12];
        int midX = 85;
        int tw = textWidth(0, text);
        if (85 + (tw >> 1) > 130) {
            midX = w - (tw >> 1) - 2;
        }
        drawFlaggedText(0, text, midX, 7, 1 | 16);
    }

    private static void drawBackgroundGrid() {
        int w = 132;
        graphics.setColor(15463419);
        graphics.fillRect(0, 0, w, 176);
        graphics.setColor(11587578);
        // Ruled lines follow the text line pitch so each row of wrapped text sits on a line.
        for (int y = lineTop + 5 - 2; y < (175 - fontHeight(0x400)); y += fontHeight(0)) {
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

    private static void drawScene() {
        boolean drawKeys = false;
        // cancelTick of -1 means the panel has not been dismissed, so soft keys and scroll arrows
        // are still shown.
        if (cancelTick == -1) {
            drawKeys = true;
        }
        if (displayMode == 0) {
            if (levelNumber > 36) {
                drawHeaderHigh();
            } else if (levelNumber > 24) {
                drawHeaderLow();
            } else if (levelNumber > 12) {
                drawHeaderMid();
            } else {
                drawHeaderTop();
            }
        } else {
            drawBackgroundGrid();
        }
        graphics.setColor(808375);
        drawWrappedLines(boxWidth, textX, textY, boxHeight2);
        if (drawKeys) {
            drawSoftKeys(32, 35);
            boolean up = false;
            // Arrows show only in the directions where scrolling is possible, with boxHeight2 as
            // the current scroll and maxScroll as its limit.
            if (boxHeight2 > 0) {
                up = true;
            }
            boolean down = false;
            if (boxHeight2 < maxScroll) {
                down = true;
            }
            drawScrollArrows(up, down);
        }
    }

    private static void handleKeyInput(int keyState) {
        // Once dismissed, input is ignored as soon as now reaches the dismissal tick.
        if (cancelTick != -1) {
            if (now >= cancelTick) {
                return;
            }
        }
        if (displayMode == -1) {
            return;
        }
        if (isKeyDown(keyState, 0x20000)) {
            moveCursorVertical(4);
        } else if (isKeyDown(keyState, 0x20002)) {
            moveCursorVertical(2);
        } else if (isKeyDown(keyState, 0x40008)) {
            // Records the dismissal time instead of closing at once; drawScene then stops drawing
            // the keys.
            cancelTick = now;
        }
    }

    private static void clearPathBuffers() {
        pathNodes = null;
        pathArgs = null;
    }

    /**
     * Arrays are created only on first use and reused afterwards, so this clears the path by
     * zeroing pathLength without wiping old contents.
     */
    private static void allocPathBuffers() {
        if (pathNodes == null) {
            pathNodes = new int[20];
        }
        if (pathArgs == null) {
            pathArgs = new int[20];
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
        return pathArgs[index];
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
        pathArgs[pathLength] = action;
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
            pathArgs[i] = pathArgs[i + 1];
            i++;
        }
        pathLength--;
    }

    /**
     * Scans from the newest entry backwards and returns the latest entry whose action is -3 on a
     * slot of kind 1, 2, 3 or 7, or -1 when none exists.
     */
    private static int findLastMoveIndex() {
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
    private static int findLastStopIndex() {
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
     * A stop recorded after the latest move cancels it, so the result is emptyMarker; with no move
     * and no stop at all, any carried value is returned.
     */
    private static int computeTargetValue() {
        int lastMove = findLastMoveIndex();
        int lastStop = findLastStopIndex();
        if (lastMove != -1) {
            // When both indexes exist, a stop at a later position than the move wins; equal
            // indexes cannot happen since one entry has one action.
            if (lastStop > lastMove) {
                return emptyMarker;
            }
            int node = getPathNode(lastMove);
            switch (slotKinds[node]) {
            case 1:
                // slotParams selects an entry in the value table for the slot kind, so it must lie
                // inside that table.
                return typeOneValues[slotParams[node]];
            case 2:
                return typeTwoValues[slotParams[node]];
            case 3:
                return typeThreeValues[slotParams[node]];
            case 7:
                return endTarget;
            default:
                return emptyMarker;
            }
        } else {
            if (lastStop == -1) {
                if (carried != emptyMarker) {
                    return carried;
                }
            }
        }
        return emptyMarker;
    }

    /**
     * Starts from the current animating state and replays the path in order: action -7 on a kind 4
     * slot turns it on, and action -6 on a kind 0 or kind 5 slot turns it off, so the last such
     * entry decides.
     */
    private static boolean isFlagActive() {
        boolean status = animating;
        for (int i = 0; i < pathLength; i++) {
            int slot = getPathNode(i);
            if (slotKinds[slot] == 4) {
                if (getPathArg(i) == -7) {
                    status = true;
                }
            }
            if (status == true) {
                if (slotKinds[slot] == 0 && getPathArg(i) == -6) {
                    status = false;
                }
            }
            if (status == true) {
                if (slotKinds[slot] == 5 && getPathArg(i) == -6) {
                    status = false;
                }
            }
        }
        return status;
    }

    /**
     * Each -7 action on a kind 4 slot uses up one pending move; the result can be negative if the
     * path holds more of them than pendingCount.
     */
    private static int countRemainingMoves() {
        int count = pendingCount;
        int i = 0;
        while (i < pathLength) {
            int s = getPathNode(i);
            if (slotKinds[s] == 4 && getPathArg(i) == -7) {
                count--;
            }
            i++;
        }
        return count;
    }

    /**
     * Starts true when an end target is set, then each kind 7 entry overrides it: -3 clears it, -4
     * or -5 sets it, so only the last such entry counts.
     */
    private static boolean isDirectionChanged() {
        boolean loop = false;
        if (endTarget != emptyMarker) {
            loop = true;
        }
        boolean dir = loop;
        int i = 0;
        while (i < pathLength) {
            int s = getPathNode(i);
            if (slotKinds[s] == 7) {
                if (getPathArg(i) == -3) {
                    dir = false;
                } else if (getPathArg(i) == -4 || getPathArg(i) == -5) {
                    dir = true;
                }
            }
            i++;
        }
        return dir;
    }

    /**
     * True when some kind 1 slot whose parameter equals targetSlot has a -3 action in the path.
     */
    private static boolean hasPendingEvent(int targetSlot) {
        for (int i = 0; i < pathLength; i++) {
            int slot = getPathNode(i);
            if (slotKinds[slot] == 1) {
                if (slotParams[slot] == targetSlot) {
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

    private static void resetPhaseState() {
        frameCount = 0;
        currentPhase = -1;
    }

    /**
     * lastPhaseTick is only updated on a real change, and the image group is only reloaded then,
     * so calling this every frame with the same phase stays cheap.
     */
    private static void setPhase(int phase) {
        boolean hasChanged = false;
        if (currentPhase != phase) {
            hasChanged = true;
            lastPhaseTick = animTick2;
        }
        // A phase outside 0 to 3, including -1 from resetPhaseState, is still stored but leaves
        // the icon numbers as they were.
        currentPhase = phase;
        switch (phase) {
        case 3:
            baseIcon = 349;
            accentIcon = 350;
            trimIcon = 351;
            detailIcon = 353;
            cornerIcon = 352;
            propIcon = 358;
            decorIcon = 362;
            if (hasChanged == true) {
                loadImageGroup(4);
            }
            break;
        case 2:
            baseIcon = 364;
            accentIcon = 365;
            trimIcon = 366;
            detailIcon = 368;
            cornerIcon = 367;
            propIcon = 374;
            decorIcon = 378;
            if (hasChanged == true) {
                loadImageGroup(5);
            }
            break;
        case 1:
            baseIcon = 380;
            accentIcon = 381;
            trimIcon = 382;
            detailIcon = 384;
            cornerIcon = 383;
            propIcon = 390;
            decorIcon = 394;
            if (hasChanged == true) {
                loadImageGroup(6);
            }
            break;
        case 0:
            baseIcon = 330;
            accentIcon = 331;
            trimIcon = 332;
            detailIcon = 334;
            cornerIcon = 333;
            propIcon = 337;
            decorIcon = 335;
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
                drawMenu2();
            } else if (gameState == 6) {
                drawStage();
            } else if (displayMode != -1) {
                drawScene();
            } else {
                clockShown = false;
                overlayShown = false;
                swayOffset = 0;
                // Elapsed time is in the same units as now; with integer division each half of the
                // 1400 cycle holds one value for most of its span, e.g. phase 300 gives 600/700 -
                // 1 = -1 and phase 1000 gives 1 - 600/700 = 1.
                int elapsed = now - deadline;
                // after 10 seconds the offset swings between -1 and 1
                if (elapsed >= 10000) {
                    int phase = elapsed % 1400;
                    if (phase >= 700) {
                        swayOffset = 1 - ((phase % 700) * 2 / 700);
                    } else {
                        swayOffset = ((phase * 2) / 700) - 1;
                    }
                }
                // Maps now over a 4000 period onto 0 to 23 in steps of two: e.g. now % 4000 = 3000
                // gives 36000 / 2000 = 18.
                dayPhase = (12 * (now % 4000)) / 2000;
                // The same hour shifted by six and wrapped, so 18 becomes 0.
                dayPhaseShifted = (dayPhase + 6) % 24;
                drawMainScreen();
                drawSlots();
                drawParticles();
                if (currentPhase == 0) {
                    drawSprite(0x158, 0, 0xa1, 32 | 4, 0);
                }
                drawSideBar();
                drawPanel();
                drawMessages();
                // The lower menu is hidden only while active and autoAdvance are both set.
                if (active == true && autoAdvance == true) {
                } else {
                    drawMenu3();
                }
                if (active) {
                    drawHud();
                }
                paused = false;
            }
        }
        // Soft keys are redrawn once after a pause; the main screen path above clears the flag
        // first, so it never redraws them there.
        if (paused == true) {
            paused = false;
            drawSoftKeys(-1, 35);
        }
    }

    private static int getStateCategory(int slotIndex) {
        int k = slotKinds[slotIndex];
        switch (k) {
        case -1:
            return -1;
        case 0:
            return 0;
        case 1:
            if (slotParams[slotIndex] == 0) {
                return 2;
            } else if (slotParams[slotIndex] == 1) {
                return 1;
            }
            return 3;
        case 2:
            if (slotParams[slotIndex] == 0) {
                return 2;
            } else if (slotParams[slotIndex] == 1) {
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

    private static int getStateWeight(int slotIndex) {
        int k = slotKinds[slotIndex];
        switch (k) {
        case -1:
            return -1;
        case 0:
            return (5 - slotParams[slotIndex] - 1);
        case 1:
            return 0;
        case 2:
            return 4;
        case 3:
            return (2 + slotParams[slotIndex]);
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
        int sidebarX = 106 + imageWidth(accentIcon);
        if (currentPhase == 2) {
            sidebarX -= 2;
        }
        if (currentPhase == 3) {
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

    private static void drawStageZeroScenery() {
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

    private static void drawStageOneSky() {
        fillVerticalGradient(0, 0, 132, 41, 6086635, 13301240, 8);
        // One pass of 294 pixels takes 240 * 294 time units, so x grows one pixel every 240 units.
        int period = 240 * 294;
        // clouds scroll across a 294 pixel wide strip
        int x = 294 * (now % period) / period;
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

    private static void drawStageOneGround() {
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

    private static void drawStageTwoSky() {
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

    private static void drawStageTwoGround() {
        drawSprite(369, 17, 67, 32 | 4, 0);
        for (int x = 30; x < 132; x += 21) {
            drawSprite(370, x, 67, 32 | 4, 0);
        }
    }

    private static void drawStageThreeSky() {
        fillVerticalGradient(0, 0, 132, 63, 0, 262325, 24);
        for (int x = -31; x < 132; x += 42) {
            drawSprite(356, x, 59, 32 | 4, 0);
        }
        for (int x = -43; x < 132; x += 42) {
            drawSprite(357, x, 19, 32 | 4, 0);
        }
    }

    private static void drawStageThreeGround() {
        drawSprite(354, 11, 67, 32 | 4, 0);
        for (int x = 19; x < 132; x += 6) {
            drawSprite(355, x, 67, 32 | 4, 0);
        }
    }

}
