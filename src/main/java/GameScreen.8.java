import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {

    public static short[][] tileMap;
    public static boolean isBusy = false;
    public static int[] buffer = new int[0x1a3];
    public static int[] tempBuffer;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String s, Object obj) {
        }

    };
    public static Player musicPlayer;

    // ── Font ─────────────────────────────────────────────────────────────────
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int textColor;

    public static int selectedIndex2 = -1;
    public static int animFrame2;
    public static int animTick2;
    public static int mode;
    public static boolean flagG;

    // ── String labels table ──────────────────────────────────────────────────
    public static String[] labels = new String[0x13f];
    public static boolean[] achievements = new boolean[20];
    public static Graphics graphics;
    public static boolean bonusActive;
    public static boolean flagS;
    public static boolean flagU;
    public static boolean flagV;
    public static int pathCapacity;
    public static int elapsedTicks2;
    public static int currentSlot;
    public static int carried;
    public static int lastInputTime;
    public static int columnIndex;
    public static int blinkFrame;
    public static int blinkIndex;
    public static int backdropOffset;
    public static int cloudOffset;
    public static int charCount;
    public static int lastIcon;
    public static boolean hideLeft;
    public static int cursorIcon;
    public static int noneId;
    public static int[] slotKinds;
    public static int[] slotLanes;
    public static boolean[] boolBuffer;
    public static int[] overrideValues;
    public static int gridY;
    public static int col;
    public static int deadline;
    public static int emptyMarker;
    public static int[] topValues;
    public static int[] topItems;
    public static int[] topItemTimes;
    public static int[] bottomValues;
    public static int[] bottomItems;
    public static int[] bottomBubbleTypes;
    public static int[] bottomStartTimes;
    public static int[] bottomEndTimes;
    public static int cooldownEnd;
    public static int baseIcon;
    public static int pendingCount;
    public static int lastTick;
    public static int startTime;
    public static int[] itemTypes;
    public static int[] laneStates;
    public static int[] laneTimes;
    public static int[] laneItems;
    public static short[] glyphTable;
    public static int cursorBounce;
    public static int sparkleFrame1;
    public static int sparkleFrame2;
    public static boolean upperMarkerDrawn;
    public static boolean clockShown;
    public static int backgroundStyle;
    public static int sideImage;
    public static int accentIcon;
    public static int panelImage;
    public static int frontImage;
    public static int tileImage;
    public static int cursorImage;
    public static int topFrameImage;
    public static int frameCount;
    public static boolean active;
    public static boolean autoAdvance;
    public static int bossSpawnTime;
    public static int now;
    public static int deltaTime;

    private static void drawMainScreen() {
        int compassY = 105;
        if (backgroundStyle == 0) {
            drawPanelBackground();
            compassY = 87;
        }
        else if (backgroundStyle == 1) {
            drawSkyBand();
        }
        else if (backgroundStyle == 2) {
            drawDarkPanel();
        }
        else {
            drawFarBackdrop();
        }

        int startY = 36;
        int rowStep = 3;
        int tileW = imageWidth(tileImage);
        int tileH = imageHeight(tileImage);
        if (backgroundStyle == 3) {
            rowStep = 2;
        }
        if (backgroundStyle == 1) {
            startY = 2 + tileW;
        }
        int y;
        for (y = 63; y < 161; y += tileH) {
            for (int x = startY; x >= 0; x -= tileW) {
                drawSprite(tileImage, x, y, 24, 0);
            }
            startY += rowStep;
        }

        int rowX = startY - rowStep;
        int minY = 63 + imageHeight(tileImage);
        for (; y >= minY; y -= tileH) {
            for (int x = rowX; x < 132; x += tileW) {
                drawSprite(tileImage, x, y, 36, 0);
            }
            rowX -= rowStep;
        }

        drawSprite(frontImage, 38, 63, 20, 0);
        drawCursor(true, false);
        drawCursor(true, true);
        if (backgroundStyle == 0) {
            drawMenuIcons();
        }
        else if (backgroundStyle == 1) {
            drawTreeRow();
        }
        else if (backgroundStyle == 2) {
            drawBuildingRow();
        }
        else {
            drawCloudRow();
        }

        drawSprite(sideImage, 99, 58, 20, 0);
        drawSideOverlay();
        if (backgroundStyle == 2) {
            drawSprite(89, 99 + imageWidth(sideImage), 58 + imageHeight(sideImage), 40, 0);
            drawSprite(accentIcon, 104, 80, 20, 0);
        }
        else if (backgroundStyle == 3) {
            drawSprite(89, 99 + imageWidth(sideImage) - 1, 58 + imageHeight(sideImage), 40, 0);
            drawSprite(accentIcon, 103, 80, 20, 0);
        }
        else {
            drawSprite(89, 99 + imageWidth(sideImage), 58 + imageHeight(sideImage), 40, 0);
            drawSprite(accentIcon, 106, 80, 20, 0);
        }

        drawTopRow();
        drawSprite(329, 21, 58, 20, 0);

        int iconX = 20;
        for (int iconY = 63; iconY < 110; iconY += 16) {
            drawSprite(328, iconX, iconY, 20, 0);
            iconX += 4;
        }

        drawBasicPanel();
        int hitFlag = 0;
        int hitY;
        // The panel counts as overlapped only when both tests hold; backdropOffset and cloudOffset
        // are scaled by 14 and shifted right 18 bits, so each unit of offset moves the test point
        // 14/262144 pixels. When hitFlag is set the note panel is drawn after the flying icon so
        // it covers it; otherwise it is drawn first and the icon covers the panel.
        if ((hitY = 66 + (backdropOffset * 14 >> 18)) + 12 >= 66 && hitY < 66 + imageWidth(panelImage) && 80 + (cloudOffset * 14 >> 18) + 35 < 80 + (imageHeight(panelImage) >> 1)) {
            hitFlag = 1;
        }

        int flag = 0;
        if (lastIcon == 5 && !hideLeft) {
            flag = 1;
        }

        // The flag decides draw order: when it is set, the selector and list panel go after the
        // flying icon so they sit above it, otherwise before it.
        int flagCopy = flag;
        if (flag == 0) {
            drawSelectorIcon();
            drawListPanel();
        }

        if (hitFlag == 0) {
            drawNotePanel();
        }

        drawFlyingIcon();
        if (flagCopy != 0) {
            drawSelectorIcon();
            drawListPanel();
        }

        if (hitFlag != 0) {
            drawNotePanel();
        }

        drawSprite(327, 32, 110, 20, 0);
        for (int x = 41; x < 130; x += 12) {
            drawSprite(326, x, 110, 20, 0);
        }

        drawBottomRow();
        if (!upperMarkerDrawn) {
            int pending = 0;
            int gridIndex;
            if ((gridIndex = findGridIndex()) != noneId) {
                if (slotKinds[gridIndex] == 0 && isActionable(slotLanes[gridIndex])) {
                    pending = 1;
                }
            }

            if (pending == 0) {
                drawCursor(false, false);
                drawActiveCursor();
            }
        }

        if (!clockShown) {
            drawCursor(false, true);
            drawRightMarker();
        }

        if (!active) {
            int timerFlag = 0;
            // The boss notice shows for 3000 ticks after bossSpawnTime; a negative spawn time
            // means no notice, and while it shows the overrun banner is suppressed.
            if (bossSpawnTime >= 0 && now < bossSpawnTime + 3000) {
                timerFlag = 1;
            }

            int showTimer = timerFlag;
            if (elapsedTicks2 >= pathCapacity) {
                int offset = 0;
                // Within the first second of overrun the compass slides by up to 21 pixels; for
                // example 500 ticks over gives (-500)*21/1000 = -10.
                if (pathCapacity - elapsedTicks2 > -1000) {
                    drawCompass(compassY, (pathCapacity - elapsedTicks2) * 21 / 1000);
                }
                else if (showTimer == 0) {
                    // banner slides up out of view during the second after the overrun
                    int height = fontHeight(1024) + 4;
                    // Between one and two seconds over, the offset grows from 0 to the full banner
                    // height; at 1500 over it is (2000-1500)*height/1000, half the height. Past
                    // two seconds the offset stays 0.
                    if (pathCapacity - elapsedTicks2 > -2000) {
                        offset = (2000 + (pathCapacity - elapsedTicks2)) * height / 1000;
                    }

                    int w = textWidth(1024, labels[64]);
                    int boxX = 66 - (w >> 1);
                    int textY = 2 - offset;
                    graphics.setColor(0xffda45);
                    graphics.fillRect(boxX - 2, -offset, w + 4, height);
                    graphics.setColor(0x800000);
                    graphics.drawRect(boxX - 2, -offset, w + 4, height - 1);
                    textColor = 0xffd020;
                    graphics.setColor(0x800000);
                    drawFlaggedText(1024, labels[64], boxX, textY, 20);
                }
            }
            else {
                int offset = 0;
                // During the first second the compass enters from above: at 0 ticks the offset is
                // -21 and it reaches 0 at 1000.
                if (elapsedTicks2 < 1000) {
                    offset = -((1000 - elapsedTicks2) * 21) / 1000;
                }

                drawCompass(compassY, offset);
            }

            if (showTimer != 0) {
                int w1 = textWidth(1024, labels[315]);
                int w2 = textWidth(1024, labels[316]);
                int offset = w1;
                if (w1 < w2) {
                    offset = w2;
                }

                int height = 2 * fontHeight(1024);
                drawPanel(66, height >> 1, offset * 5 / 4, height);
                textColor = 0xfffc00;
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
    private static void drawCursor(boolean behind, boolean flag) {
        if (active && autoAdvance) {
            return;
        }

        // Cells are laid out on a slanted grid: each row shifts right 3 pixels plus half the
        // column index, and each column is 20 pixels wide; row 0 column 0 sits at (17, 54).
        int baseX = 17 + col * 3 + col * gridY / 2 + gridY * 20;
        int baseY = 54 + col * 14;
        int unusedA = 0;
        int tier;
        // Columns outside 1..3 are always front; the row 2, column 2 cell is the only one that
        // differs between passes.
        if (gridY < 1 || gridY > 3) {
            tier = 2;
        }
        else if (col != 3 && col != 1 && col != 0) {
            if (col == 2) {
                if (gridY == 2) {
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
        if ((kind = (gridIndex = findGridIndex()) >= 0 ? slotKinds[gridIndex] : -1) != 2 && kind != 4 && kind != 3) {
            int dy = tier == 2 ? 1 : 8;
            if (!flag) {
                // The upper half is skipped for row 1 at column 4.
                if (col != 1 || gridY != 4) {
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
            int baseX2 = 17 + (col + 1) * 3 + (col + 1) * gridY / 2 + gridY * 20;
            int baseY2 = 54 + (col + 1) * 14;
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
        if (active && autoAdvance) {
            return;
        }

        drawLeftMarker(true);
    }

    private static void drawLeftMarker(boolean withPointer) {
        if (active && autoAdvance) {
            return;
        }

        // Drawing the upper marker sets upperMarkerDrawn, which drawMainScreen reads to avoid
        // drawing the plain cursor over it.
        drawSprite(132, 17 + col * 3 + col * gridY / 2 + gridY * 20 - cursorBounce, 54 + col * 14 - cursorBounce, 20, 0);
        drawSprite(133, 17 + col * 3 + col * (gridY + 1) / 2 + (gridY + 1) * 20 + cursorBounce, 54 + col * 14 - cursorBounce, 24, 0);
        if (withPointer) {
            drawPointer();
        }

        upperMarkerDrawn = true;
    }

    private static void drawRightMarker() {
        if (active && autoAdvance) {
            return;
        }

        drawSprite(134, 17 + (col + 1) * 3 + (col + 1) * gridY / 2 + gridY * 20 - cursorBounce, 54 + (col + 1) * 14 + cursorBounce, 36, 0);
        drawSprite(135, 17 + (col + 1) * 3 + (col + 1) * (gridY + 1) / 2 + (gridY + 1) * 20 + cursorBounce, 54 + (col + 1) * 14 + cursorBounce, 40, 0);
        // clockShown tells drawMainScreen the lower marker is already drawn this frame.
        clockShown = true;
    }

    private static void drawPointer() {
        if (active && autoAdvance) {
            return;
        }

        int offsetX = 8;
        int offsetY = 5;
        // Column 0 pulls the pointer 4 left and 8 up relative to other columns.
        if (gridY == 0) {
            offsetX -= 4;
            offsetY -= 8;
        }

        drawSprite(121, 17 + col * 3 + col * gridY / 2 + gridY * 20 + offsetX, 54 + col * 14 + offsetY, 40, 0);
    }

    /**
     * Returns true while the slot should be hidden during its blink; slots without the boolBuffer
     * flag are always treated as hidden here. Calling it after 3000 ticks has a side effect: it
     * clears the flag and spawns particles once.
     */
    private static boolean isFlashing(int slot) {
        if (!boolBuffer[slot]) {
            return true;
        }

        int timeCopy = elapsedTicks2;
        // On slow frames (over 150 ticks) in the first two seconds, blinking alternates per frame
        // instead of by time, so it stays visible.
        if (deltaTime > 150 && elapsedTicks2 < 2000) {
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

        if (elapsedTicks2 < 2000) {
            timeCopy -= 1000;
            boolean result = false;
            if (timeCopy > 125 && timeCopy < 250 || timeCopy > 375 && timeCopy < 500 || timeCopy > 625 && timeCopy < 750 || timeCopy > 875 && timeCopy < 1000) {
                result = true;
            }

            return result;
        }

        // Third second toggles every 100 ticks.
        if (elapsedTicks2 < 3000) {
            boolean result = false;
            if (elapsedTicks2 / 100 % 2 == 1) {
                result = true;
            }

            return result;
        }

        // blinking is over: clear the flag and burst particles from the slot
        boolBuffer[slot] = false;
        int cx = 17 + getStateWeight(slot) * 3 + getStateWeight(slot) * getStateCategory(slot) / 2 + getStateCategory(slot) * 20 + 0xa;
        int cy = 54 + getStateWeight(slot) * 14 + 7;
        for (int particle = 0; particle < 10; particle++) {
            // Each particle gets a radius of 80-139; dx is taken below it and the vertical speed
            // is half of the remaining leg, so with radius 100 and dx 60, half is sqrt(6400)/2 =
            // 40.
            int radius = 80 + nextRandom() % 60;
            int dx = nextRandom() % radius;
            int dySq;
            int half = sqrt(dySq = radius * radius - dx * dx) >> 1;
            int vx = dx << 3;
            int rnd;
            // Separate random bits pick the horizontal and vertical sign so the burst spreads in
            // all four quadrants.
            if (((rnd = nextRandom()) & 2) == 0) {
                vx = -vx;
            }

            if ((rnd & 1) == 0) {
                half = -half;
            }

            spawnParticle(cx, cy, vx, half, 3000, 8);
        }

        return true;
    }

    private static boolean isHiddenSlot(int slot) {
        boolean result = false;
        // A slot with an override of -1 is not drawn once its blink is done; isFlashing may have
        // cleared the flag during this check.
        if (overrideValues[slot] == -1 && boolBuffer[slot] && !isFlashing(slot)) {
            result = true;
        }

        return result;
    }

    private static boolean isActiveSlot(int slot) {
        boolean result = false;
        if (boolBuffer[slot] && overrideValues[slot] != -1 && !isFlashing(slot)) {
            result = true;
        }

        return result;
    }

    private static void drawTopRow() {
        int column;
        int slotIdx;
        int value;
        int x;
        int unusedA;
        int unusedB;
        // Two passes: frames and gauges for every column first, then items and markers, so markers
        // are never covered by a later column's frame.
        for (column = 0; column < 3; column++) {
            if ((slotIdx = findSlot(1, column)) != noneId && !isHiddenSlot(slotIdx)) {
                value = isActiveSlot(slotIdx) ? overrideValues[slotIdx] : topValues[column];
                x = 40;
                unusedA = 0;
                unusedB = 0;
                if (column == 0) {
                    x += 19;
                }
                else if (column == 2) {
                    x += 38;
                }

                int imageIdx = lookupEnemyValue(1, value, 4);
                drawSprite(topFrameImage, x, 71, 36, 0);
                drawSprite(topFrameImage + 1, x + 4, 77, 36, 0);
                drawSprite(imageIdx, x, 77, 36, 0);
                if (hasActiveTarget(column)) {
                    drawGauge(x + 2, 43, targetProgress(column));
                }
            }
        }

        for (column = 0; column < 3; column++) {
            if ((slotIdx = findSlot(1, column)) != noneId && !isHiddenSlot(slotIdx)) {
                x = 40;
                if (column == 0) {
                    x += 19;
                }
                else if (column == 2) {
                    x += 38;
                }

                if (slotIdx == findGridIndex()) {
                    if (sparkleFrame1 < 12) {
                        drawSprite(8 + sparkleFrame1, x + 2, 45, 3, 0);
                    }

                    if (sparkleFrame2 < 12) {
                        drawSprite(8 + sparkleFrame2, x + 19, 59, 3, 0);
                    }

                    drawActiveCursor();
                }

                if (topItems[column] != emptyMarker) {
                    if (now >= topItemTimes[column] && now < topItemTimes[column] + 500) {
                        // A new top item drops into place over 500 ticks, moving from 8 pixels
                        // above and 2 left to its rest position.
                        int dy = -8 + 8 * (now - topItemTimes[column]) / 500;
                        int dx = -2 + 2 * (now - topItemTimes[column]) / 500;
                        drawSlotFrames(topItems[column], x + 11 + dx, 66 + dy, false, -1, false);
                        drawSprite(73 + topValues[column], x + 2, 48, 20, 0);
                    }
                    else {
                        drawSlotFrames(topItems[column], x + 11, 66, false, -1, false);
                    }
                }

                if (containsPathNode(slotIdx)) {
                    drawSprite(114, x + 9 + 2 + 1, 55, 3, 0);
                }

                if (slotIdx == findGridIndex()) {
                    drawRightMarker();
                }
            }
        }
    }

    private static void drawBottomRow() {
        int column;
        int slotIdx;
        int value;
        int x;
        for (column = 0; column < 3; column++) {
            if ((slotIdx = findSlot(2, column)) != noneId && !isHiddenSlot(slotIdx)) {
                value = isActiveSlot(slotIdx) ? overrideValues[slotIdx] : bottomValues[column];
                x = 50;
                if (column == 0) {
                    x += 23;
                }
                else if (column == 2) {
                    x += 46;
                }

                int imageIdx;
                drawSprite(imageIdx = lookupEnemyValue(2, value, 4), x, 110, 20, 0);
                if (slotIdx == findGridIndex()) {
                    if (bottomItems[column] == emptyMarker) {
                        if (sparkleFrame1 < 12) {
                            drawSprite(8 + sparkleFrame1, x + 2, 116, 3, 0);
                        }

                        if (sparkleFrame2 < 12) {
                            drawSprite(8 + sparkleFrame2, x + 15, 120, 3, 0);
                        }
                    }

                    drawActiveCursor();
                }

                if (bottomItems[column] != emptyMarker) {
                    drawSlotFrames(bottomItems[column], x + 11, 121, false, -1, false);
                }

                if (hasEffect(column)) {
                    drawGauge(x + 4, 122, effectProgress(column));
                }

                // The bubble stays for 500 ticks after an effect ends while an item is present.
                if (hasEffect(column) || bottomItems[column] != emptyMarker && now - bottomEndTimes[column] < 500) {
                    int phase = bottomBubbleTypes[column];
                    int px = x + imageWidth(imageIdx) - 1;
                    int py = 110 + imageHeight(imageIdx) * 2 / 3;
                    int t1 = now - bottomStartTimes[column];
                    int t2 = now - bottomEndTimes[column];
                    int unusedC = 0;
                    int frame;
                    // Frames 0-4 grow in during the first 500 ticks, run back down after the end
                    // time, and otherwise alternate 5 and 6 every 200 ticks.
                    if (t1 >= 0 && t1 < 500) {
                        frame = t1 / 100;
                    }
                    else if (t2 >= 0 && t2 < 500) {
                        frame = (500 - t2) / 100;
                    }
                    else {
                        frame = 5 + (t1 + 100) % 400 / 200;
                    }

                    drawSprite(92 + frame, px, py, 40, 0);
                    if (t1 > 500 && t2 <= 0) {
                        drawSprite(99 + 2 * phase + t1 % 400 / 200, px - 12, py - 12, 17, 0);
                    }
                }

                if (containsPathNode(slotIdx)) {
                    drawSprite(114, x + 11 + 2, 112, 3, 0);
                }

                if (slotIdx == findGridIndex()) {
                    drawRightMarker();
                }
            }
        }
    }

    private static void drawSlots() {
        int activeSlot = -1;
        int slot;
        // Lanes are drawn from 3 down to 0 so nearer lanes overlap farther ones.
        for (slot = 3; slot >= 0; slot--) {
            int slotIdx;
            if ((slotIdx = findSlot(0, slot)) != noneId) {
                drawSlot(slot, slotIdx);
                if (isActionable(slot)) {
                    if (slotIdx == findGridIndex()) {
                        activeSlot = slot;
                    }
                    else {
                        drawLaneHighlight(slot, false);
                    }
                }
            }
        }

        // the selected lane is drawn last so it stays on top
        if (activeSlot >= 0) {
            drawLaneHighlight(activeSlot, true);
        }

        if (gridY == 1 && col > 0) {
            drawPointer();
        }
    }

    private static boolean isActionable(int slot) {
        int kind = laneStates[slot];
        boolean result = false;
        // Lane states 2, 5 and 6 cannot be acted on.
        if (kind != 5 && kind != 6 && kind != 2) {
            result = true;
        }

        return result;
    }

    private static void drawSlot(int slot, int slotIdx) {
        if (laneStates[slot] != 0) {
            // Lane n is placed at grid row 5-n, so lane 3 sits in row 2.
            int baseX = 17 + (5 - slot) * 3 + 0;
            int baseY = 54 + (5 - slot) * 14;
            if (laneStates[slot] != 5 && laneStates[slot] != 6) {
                drawItemIcon(slot, baseX - 5, baseY - 8);
            }

            if (slotIdx == findGridIndex()) {
                drawLeftMarker(!isActionable(slot));
            }

            if (laneStates[slot] != 6) {
                int nextX = 17 + (5 - slot - 1) * 3 + 0;
                int nextY;
                // The label sits midway between this lane's row and the row above it.
                int labelY = (nextY = 54 + (5 - slot - 1) * 14) + (54 + (5 - slot) * 14 - nextY >> 1);
                int labelX = nextX + (17 + (5 - slot - 1) * 3 + (5 - slot - 1) / 2 + 20 - nextX >> 1);
                if (laneStates[slot] == 4) {
                    // In state 4 the item shows until the last 1000 ticks before laneTimes, then a
                    // fixed sprite replaces it.
                    if (laneTimes[slot] - now > 1000) {
                        drawSlotFrames(laneItems[slot], labelX + 2, labelY + 7, false, -1, false);
                    }
                    else {
                        drawSprite(120, labelX + 2, labelY, 3, 0);
                    }

                    if (containsPathNode(slotIdx)) {
                        drawSprite(114, labelX, labelY, 20, 0);
                    }
                }
                else if (laneStates[slot] == 5) {
                    drawSprite(111, labelX + 2, labelY, 3, 0);
                    if (containsPathNode(slotIdx)) {
                        drawSprite(114, labelX, labelY, 20, 0);
                    }
                }
            }

            if (slotIdx == findGridIndex()) {
                drawRightMarker();
            }
        }
    }

    private static void drawItemIcon(int slot, int x, int y) {
        int iconId;
        if ((iconId = glyphTable[(itemTypes[slot] << 3) + 7]) == -1) {
            // no icon of its own: take the next type that has one, skipping types 24-27
            int start;
            int scan = start = itemTypes[slot];
            int unusedD = 0;
            // The scan wraps from 39 to 0; it never ends if no type outside 24-27 has an icon.
            while (glyphTable[(scan << 3) + 7] == -1 || scan >= 24 && scan <= 27) {
                if (++scan > 39) {
                    scan = 0;
                }
            }

            iconId = glyphTable[(scan << 3) + 7];
        }

        int alpha;
        // The +2 icon variant is used when alpha is under 24 in states below 4; otherwise state 2
        // uses the +1 variant.
        if ((alpha = computeAlpha(slot, now)) < 24 && laneStates[slot] < 4) {
            iconId += 2;
        }
        else if (laneStates[slot] == 2) {
            iconId++;
        }

        int iconY = y - imageHeight(iconId) / 2;
        int iconX;
        // The icon is right-aligned to x and clamped so it never starts left of the screen edge.
        if ((iconX = x - imageWidth(iconId)) < 0) {
            iconX = 0;
        }

        if (itemTypes[slot] >= 24 && itemTypes[slot] <= 27) {
            int phase;
            int wobble;
            // Types 24-27 bob with a 4000-tick period between -2 and +2 pixels; at phase 1000 the
            // offset is -2+(1000*2/1000) = 0.
            if ((phase = now % 4000) > 2000) {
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
}
