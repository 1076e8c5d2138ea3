import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] shapes;
    public static boolean started = false;
    public static int[] data = new int[419];
    public static int[] buffer;
    public static Player player;
    public static Font font = Font.getFont(0, 0, 8);
    public static int selected = -1;
    public static int counter;
    public static int mode;
    public static int state;
    public static String[] labels = new String[319];
    public static boolean[] options = new boolean[20];
    public static Graphics graphics;
    public static boolean paused;
    public static boolean visible;
    public static int dayLength;
    public static int dayTime;
    public static int heldItem;
    public static boolean holdingCoin;
    public static int playerSprite;
    public static int playerX;
    public static int playerY;
    public static int markerSprite;
    public static int throwSprite;
    public static short[] offsets;
    public static int emptySlot;
    public static int[] dialogData;
    public static int[] slotOverrides;
    public static int rowPhase;
    public static int row;
    public static int noItem;
    public static int[] frameBases;
    public static int[] frameVariants;
    public static int[] frameTops;
    public static int[] listLevels;
    public static int[] listItems;
    public static int[] listStartTimes;
    public static int[] listEndTimes;
    public static boolean showBasicOverlay;
    public static int counterValue;
    public static int counterLevel;
    public static int coinCount;
    public static int coinLimit;
    public static int coinTime;
    public static boolean showCounterGauge;
    public static int throwTime;
    public static int thrownItem;
    public static int noteItem;
    public static int[] slotStates;
    public static int[] slotStartTimes;
    public static int[] slotTimes;
    public static int[] slotItems;
    public static int slot;
    public static int secondSlot;
    public static boolean cursorDrawn;
    public static boolean markerDrawn;
    public static int noteSprite;
    public static int dialogType;
    public static int dialogStep;
    public static int dialogArg;
    public static int dialogStart;
    public static int dialogRows;
    public static int dialogTop;
    public static int dialogRowHeight;
    public static int dialogEnd;
    public static int attempts;
    public static int now;
    public static String message;

    private static void drawSlot(int slot, boolean large) {
        // A slot is drawn only when its state is 3, or when its state is 1 and 800 ms have passed
        // since its slot time.
        if (slotStates[slot] == 3 || slotStates[slot] == 1 && now > slotTimes[slot] + 800) {
            int baseX = 17 + (5 - slot - 1) * 3 + 0;
            int baseY = 54 + (5 - slot - 1) * 14;
            int spare0 = 0;
            int spare1 = 0;
            int spare2 = 0;
            int spare3 = 0;
            // midY sits halfway between this slot's top row and the row below it. For slot 0,
            // baseY is 110 and the next row is 124, so midY is 117.
            int midY = baseY + (54 + (5 - slot) * 14 - baseY >> 1);
            // x is the midpoint between the row's left edge and its right edge. For slot 0, baseX
            // is 29 and the far edge is 29 + 2 + 20 = 51, giving 40.
            int x = baseX + (17 + (5 - slot - 1) * 3 + (5 - slot - 1) / 2 + 20 - baseX >> 1);
            int y = midY - slot * 2;
            int alpha = computeAlpha(slot, now);
            boolean showBanner = true;
            if (alpha < 24) {
                // blink while the slot is still fading in
                showBanner = now % 512 > 256;
            }
            int index = findSlot(0, slot);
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
                    // The banner is revealed from the bottom up as alpha falls. At alpha 0 it is
                    // 33*255>>8 = 32 pixels tall, and at alpha 255 it has no height.
                    drawBanner(x, y + 17, 33 * (255 - alpha) >> 8, 173);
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
                    drawBanner(x, y + 12, 23 * (255 - alpha) >> 8, 171);
                }
                markX = x + 14;
                markY = y - 11;
                x += 2;
            }
            // Restores the full-screen clip that drawBanner narrowed, before the slot contents are
            // drawn.
            setClipRect(0, 0, 132, 176);
            if (slotStates[slot] == 3) {
                drawSlotFrames(slotItems[slot], x, y + spriteHeight(baseSprite) * 5 / 16, large,
                        slotStartTimes[slot], false);
            } else if (slotStates[slot] == 1) {
                if (large) {
                    drawSprite(175, x, y, 3, 0);
                } else {
                    drawSprite(174, x, y, 3, 0);
                }
            }
            if (index == findGridIndex()) {
                drawSprite(121, cursorX, cursorY, 40, 0);
                cursorDrawn = true;
            }
            if (isMarked(index)) {
                drawSprite(114, markX, markY, 24, 0);
            }
        }
    }

    private static void drawSlotFrames(int item, int x, int y, boolean large,
                                       int startTime, boolean withCoin) {
        // Each layer of the item appears one second after the previous one. Every base and every
        // top adds 1000 ms to the reveal time.
        int revealTime = startTime + 1000;
        if (withCoin) {
            drawSprite(113, x, y + 1, 33, 0);
        }
        for (int part = 0; part < 2; part++) {
            int base = frameBases[item * 2 + part];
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
            if (startTime < 0 || now > revealTime) {
                int variant = frameVariants[item * 2 + part];
                if (variant != -1) {
                    sprite += (variant + 1) * 3;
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
            int top = frameTops[item * 2 + part];
            if (top != -1) {
                if (startTime < 0 || now > revealTime) {
                    int topSprite;
                    if (large) topSprite = 299;
                    else topSprite = 295;
                    topSprite += top;
                    if (topSprite == 299)
                        topSprite = 26;
                    drawSprite(topSprite, x, y - spriteHeight(sprite) * 2 / 3, 33, 0);
                }
                revealTime += 1000;
            }
            // Each next layer is stacked half a sprite height above the one before it.
            y -= spriteHeight(sprite) >> 1;
            // The loop stops at the first layer whose reveal time has not yet arrived, so layers
            // higher up stay hidden.
            if (startTime >= 0 && now < revealTime)
                return;
        }
    }

    private static void drawBasicPanel() {
        int index = findSlot(6, 0);
        if (index == emptySlot || isHidden(index))
            return;
        if (index == findGridIndex()) drawActiveCursor();
        drawSprite(90, 23, 48, 20, 0);
        if (showBasicOverlay) drawSprite(91, 25, 54, 20, 0);
        if (isMarked(index)) drawSprite(114, 31, 51, 3, 0);
        if (index == findGridIndex()) {
            // Slot numbers below 12 are shown as digit-style sprites starting at 8. Values of 12
            // or more draw nothing.
            if (slot < 12)
                drawSprite(8 + slot, 24, 51, 3, 0);
            if (secondSlot < 12)
                drawSprite(8 + secondSlot, 34, 60, 3, 0);
        }
    }

    private static void drawCounterPanel() {
        int index = findSlot(4, 0);
        if (index == emptySlot || isHidden(index))
            return;
        int sprite = spriteFor(4, hasOverride(index) ? slotOverrides[index] : counterLevel, 4);
        drawSprite(sprite, 99, 50, 20, 0);
        if (showCounterGauge) drawGauge(99, 47, counterGaugeValue());
        if (index == findGridIndex()) {
            if (slot < 12)
                drawSprite(8 + slot, 100, 51, 3, 0);
            if (secondSlot < 12)
                drawSprite(8 + secondSlot, 110, 57, 3, 0);
            drawActiveCursor();
        }
        if (coinCount > 0) {
            int elapsed = now - coinTime;
            // 2200 ms after coinTime, all coins rest in their final two-per-row stack.
            if (elapsed >= 2200) {
                int coinX = 106;
                int coinY = 60;
                for (int coin = 0; coin < coinCount; coin++) {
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
                drawSprite(82 + counterLevel, 99 + spriteWidth(sprite), 52, 24, 0);
                if (elapsed > 1000) {
                    elapsed -= 1000;
                    // After a 1000 ms delay, one more coin appears every 300 ms. At elapsed 1650,
                    // 650 ms past the delay, 3 coins are shown.
                    int shown = 1 + elapsed / 300;
                    int spare = 0;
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
        if (isMarked(index))
            drawSprite(114, 107, 51, 3, 0);
        if (index == findGridIndex()) drawRightMarker();
    }

    private static void drawNotePanel() {
        drawSprite(noteSprite, 66, 80, 20, 0);
        if (row == 2 && rowPhase == 2) {
            drawCursor(false, false);
            drawActiveCursor();
        }
        int index = findSlot(7, 0);
        if (index == emptySlot || isHidden(index))
            return;
        drawSprite(118, 70, 77, 20, 0);
        if (hasNoteItem())
            drawSlotFrames(noteItem, 77, 85, false, -1, false);
        if (isMarked(index))
            drawSprite(114, 79, 79, 3, 0);
        if (index == findGridIndex()) {
            if (slot < 12)
                drawSprite(8 + slot, 71, 78, 3, 0);
            if (secondSlot < 12)
                drawSprite(8 + secondSlot, 83, 83, 3, 0);
        }
    }

    private static void drawListPanel() {
        for (int i = 0; i < 2; i++) {
            int index = findSlot(3, i);
            if (index == emptySlot || isHidden(index))
                continue;
            int x = 111;
            int y = 95;
            if (i == 0) {
                y -= 16;
                x -= 4;
            }
            int sprite = spriteFor(3, hasOverride(index) ? slotOverrides[index] : listLevels[i], 4);
            drawSprite(sprite, x, y, 20, 0);
            if (index == findGridIndex()) {
                if (listItems[i] == noItem) {
                    if (slot < 12) {
                        drawSprite(8 + slot, x + 3, y + 2, 3, 0);
                    }
                    if (secondSlot < 12) {
                        drawSprite(8 + secondSlot, x + 16, y + 14, 3, 0);
                    }
                }
                drawActiveCursor();
            }
            if (listItems[i] != noItem)
                drawSlotFrames(listItems[i], x + 8, y + 9, false, -1, false);
            if (isListActive(i))
                drawGauge(x + 2, y + 12, listProgress(i));
            // The indicator keeps showing for 400 ms after a list item finishes, so its closing
            // animation can play.
            if (isListActive(i) || listItems[i] != noItem && now - listEndTimes[i] < 400) {
                x += spriteWidth(sprite) / 2;
                y -= spriteHeight(sprite) / 2 - 2;
                int sinceStart = now - listStartTimes[i];
                int sinceEnd = now - listEndTimes[i];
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
            if (isMarked(index))
                drawSprite(114, x + 9 + 2, y + 8 - 4, 3, 0);
            if (index == findGridIndex()) drawRightMarker();
        }
    }

    private static void drawSelectorIcon() {
        // player position is kept in fixed point
        int x = 66 + (playerX * 14 >> 18);
        int y = 80 + (playerY * 14 >> 18);
        if (row < 4 && rowPhase >= 1) {
            int rowY = 54 + row * 14;
            // Row cursors that lie above the player's feet are drawn before the player so that the
            // player overlaps them. This applies only if they were not already drawn this frame.
            if (rowY < y + 17) {
                if (!cursorDrawn) {
                    drawCursor(false, false);
                    drawActiveCursor();
                }
                if (rowY + 14 < y + 17 && !markerDrawn) {
                    drawCursor(false, true);
                    drawRightMarker();
                }
            }
        }
        int sprite = playerSprite;
        // The held item is drawn under the player sprite for these facing frames and on top of it
        // for the others.
        boolean behind = (sprite >= 186 && sprite <= 189
                || sprite >= 194 && sprite <= 197);
        int left = x + 6 - (spriteWidth(sprite) >> 1);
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
        } else if (heldItem != noItem) {
            if (behind)
                drawSlotFrames(heldItem, left + handX, y + handY, false, -1, true);
            if (sprite == 176) sprite = 185;
            else sprite += 16;
            drawSprite(sprite, left, y, 20, 0);
            if (!behind)
                drawSlotFrames(heldItem, left + handX, y + handY, false, -1, true);
        } else drawSprite(sprite, left, y, 20, 0);
    }

    private static void drawFlyingIcon() {
        if (now >= throwTime && now < throwTime + 1000) {
            int elapsed = now - throwTime;
            int startX = 66 + offsets[10];
            int startY = 80 + offsets[11];
            int endX = 126;
            if (throwSprite >= 194 && throwSprite <= 197) {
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
                if (thrownItem != noItem) {
                    drawSlotFrames(thrownItem, startX + dx, startY + dy, false, -1, false);
                } else
                    drawSprite(112, startX + dx, startY + dy, 3, 0);
                setClipRect(0, 0, 132, 176);
                drawSprite(88, 106, 80, 36, 0);
            }
        }
        int index = findSlot(5, 0);
        if (isMarked(index))
            drawSprite(114, 114, 68, 3, 0);
        if (index == findGridIndex()) {
            if (slot < 12)
                drawSprite(8 + slot, 106, 69, 3, 0);
            if (secondSlot < 12)
                drawSprite(8 + secondSlot, 117, 72, 3, 0);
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
        int spare = 0;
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
            fillTriangle(originX + width, originY - height * (width - edgeX) / width,
                    originX - width * (height - edgeY) / height, originY + height,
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
            total += spriteWidth(digitSprite + value % 10);
        } while ((value /= 10) > 0);
        return total;
    }

    private static void drawNumber(int value, int x, int y, int digitSprite, int anchor,
                                   int suffixSprite) {
        int width = measureNumber(value, digitSprite);
        if (suffixSprite >= 0) width += spriteWidth(suffixSprite);
        // These anchor values turn the given x into a right edge, because the digits are drawn
        // right to left from there.
        if (anchor == 3 || anchor == 33 || anchor == 17)
            x += width >> 1;
        else if (anchor == 6 || anchor == 36 || anchor == 20)
            x += width;
        if (anchor == 3 || anchor == 6 || anchor == 10)
            y -= spriteHeight(digitSprite) >> 1;
        else if (anchor == 33 || anchor == 36 || anchor == 40)
            y -= spriteHeight(digitSprite);
        // digits are drawn right to left
        do {
            int sprite = digitSprite + value % 10;
            drawSprite(sprite, x, y, 24, 0);
            x -= spriteWidth(sprite);
        } while ((value /= 10) > 0);
        if (suffixSprite >= 0) drawSprite(suffixSprite, x, y, 24, 0);
    }

    private static void drawCompass(int x, int y) {
        drawSprite(309, x, y, 20, 0);
        int angle = 0;
        if (dayLength != 0) angle = dayTime * 360 / dayLength;
        // The day fraction is turned into a heading rounded to 15 degrees. At a quarter day, angle
        // 90 gives heading 0.
        int heading = 90 - (angle + 8) / 15 * 15;
        if (heading < 0) heading += 360;
        int needle = -1;
        int transform = 0;
        // A transform mirrors or rotates the needle sprites for the other quadrants, so only one
        // quadrant's worth of sprites is needed.
        if (heading > 270) transform = 1;
        else if (heading >= 180) transform = 2;
        else if (heading > 90) transform = 3;
        // Headings of 90 and 270 use their own needle sprite rather than a rotated one.
        if (heading == 90 || heading == 270) needle = 316;
        else
            switch (heading % 90) {
                case 0:
                    needle = 310;
                    break;
                case 15:
                    needle = 311;
                    break;
                case 30:
                    needle = 312;
                    break;
                case 45:
                    needle = 313;
                    break;
                case 60:
                    needle = 314;
                    break;
                case 75:
                    needle = 315;
                    break;
                default:
                    break;
            }
        if (heading != 0 && heading < 270) {
            if (heading >= 180) {
                y += 4;
                x -= 4;
            } else if (heading > 90) x -= 4;
        } else y += 4;
        drawSprite(needle, x + 10 - 1, y + 4, 20, transform);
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

    private static void showDialog(int type, int arg) {
        dialogType = type;
        dialogStep = 0;
        dialogArg = arg;
        dialogStart = now;
        if (type == 4) {
            drawTextWithBox(1024, labels[318], 0, 0, 132, 176, 8, 8, 15, true);
            // Timed dialogs set dialogEnd. For types 3 and the other untimed ones it is -1, and
            // they stay until dismissed.
            dialogEnd = now + 3000;
            return;
        }
        if (type == 7) {
            drawTextWithBox(1024, labels[63], 0, 0, 132, 176, 8, 8, 15, true);
            dialogEnd = now + 3000;
            return;
        }
        if (type == 5) {
            drawTextWithBox(1024, labels[317], 0, 0, 132, 176, 8, 8, 15, true);
            dialogEnd = now + 2500;
            return;
        }
        if (type == 6) {
            String text;
            if (attempts > 2) {
                // From the third attempt on, the count of earlier attempts is put into the label
                // text.
                text = formatLabel(labels[138], new StringBuffer().append(attempts - 1).toString(), 1);
            } else text = labels[139];
            drawTextWithBox(1024, text, 0, 0, 132, 176, 8, 8, 15, true);
            dialogEnd = now + 2500;
            return;
        }
        if (type == 3) {
            int rows = rowCount(dialogData[dialogArg]);
            dialogRows = rows + 1;
            // The rows are centered in a five-row area of 16-pixel rows starting at 36. For 2 rows
            // plus one, the top is (2*16 >> 1) + 36 = 52.
            dialogTop = ((5 - dialogRows) * 16 >> 1) + 36;
            dialogRowHeight = 18;
            dialogEnd = -1;
            return;
        }
        dialogRows = 5;
        dialogTop = 36;
        dialogRowHeight = 16;
        dialogEnd = -1;
    }
}
