import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] tileMap;
    public static boolean started = false;
    public static int[] obj = new int[419];
    public static int[] valueTable;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String s, Object o) {}
    };
    public static Player musicPlayer;
    public static Font boldFont = Font.getFont(64, 1, 8);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int textColor;
    public static int selectedIndex2 = -1;
    public static Graphics lastGraphics = null;
    public static int refreshCounter;
    public static String[] labels = new String[319];
    public static int viewOffset = 0;
    public static Graphics g;
    public static boolean keyLocked;
    public static boolean paused;
    public static int[] effectTimers = new int[8];
    public static int stage;
    public static int maxScroll;
    public static String[] entryValues = new String[150];
    public static boolean redrawPending;
    public static int textX;
    public static int textY;
    public static int boxWidth;
    public static int scrollPos;
    public static int money;
    public static int nextFrameTime;
    public static int blinkFrame;
    public static int blinkIndex;
    public static int walkerX;
    public static int walkerY;
    public static int pathIndex;
    public static int targetPathIndex;
    public static boolean walking;
    public static int restFrame;
    public static short[] curve;
    public static int noneId;
    public static int[] slotKinds;
    public static int[] slotLinks;
    public static int emptyMarker;
    public static int[] slotExtras;
    public static int[] slotAddons;
    public static int[] slotLevels;
    public static int[] firstItemLevels;
    public static int[] secondItemLevels;
    public static int[] slotBaseLevels;
    public static int[] effectSlots;
    public static int[] effectKinds;
    public static int[] effectEndTimes;
    public static int[] slotUpgradeLevels;
    public static boolean cooldownActive;
    public static int cooldownEnd;
    public static int wobbleItemLevel;
    public static int pendingCount;
    public static int wobbleStart;
    public static int wobbleEnd;
    public static boolean wobbling;
    public static int pendingSlotTime;
    public static int pendingSlot;
    public static int bonusLevel;
    public static int[] itemIds;
    public static int[] itemStates;
    public static short[] itemData;
    public static int accentIcon;
    public static int accumTotal;
    public static int accumStep;
    public static int accumRate;
    public static int accumLimit;
    public static int accumBonus;
    public static int frameCount;
    public static int dialogType;
    public static int slotRight;
    public static int dialogLines;
    public static int dialogY;
    public static int dialogStart;
    public static int dialogStep;
    public static int fundsExpense;
    public static int lastSoundTime;
    public static int selectedIndex;
    public static int optionCount;
    public static boolean shopClosed;
    public static int[] shopOptions;
    public static int alertTime;
    public static int pendingTime;
    public static int displayedMoney;
    public static int slideStartTime;
    public static int previousIndex;
    public static int now;
    public static int deltaTime;

    private static void drawSlotEffect(int type) {
        if (!isEffectActive(type)) {
            return;
        }
        if (effectSlots[type] == emptyMarker) {
            return;
        }
        if (now > effectEndTimes[type] - 700) {
            // In the last 700 ms of an effect the slot's top filled level is overwritten with the
            // effect kind; countFilledLevels must be at least 1 here or the index falls into the
            // previous slot's pair.
            slotLevels[effectSlots[type] * 2 + countFilledLevels(effectSlots[type]) - 1] = effectKinds[type];
        }
        else if (now > lastSoundTime) {
            int cloudY = 112 - 17;
            int cloudX = 56 + 38 + 17;
            if (type == 0) {
                cloudY -= 16;
                cloudX -= 4;
            }
            int targetX = cloudX + 9;
            int targetY = cloudY + 4;
            int particleX = cloudX + (6 + nextRandom() % 9);
            int particleY = cloudY + nextRandom() % 8;
            int effectC1 = 16777215;
            int effectC2 = 16777215;
            switch (effectKinds[type]) {
                case 0:
                    effectC1 = 16763904;
                    effectC2 = 16596992;
                    break;
                case 1:
                    effectC1 = 16674129;
                    effectC2 = 16702810;
                    break;
                case 2:
                    effectC1 = 14821139;
                    effectC2 = 14821139;
                    break;
                case 3:
                    effectC1 = 16776166;
                    effectC2 = 2105376;
                    break;
                default:
                    break;
            }
            spawnArcParticle(particleX, particleY, targetX, targetY, 700, (nextRandom() & 1) == 0 ? effectC1 : effectC2);
        }
        // Setting the kind to -1 marks the effect finished; this runs after the level write so the
        // last frame still applies the kind.
        if (now > effectEndTimes[type]) {
            effectKinds[type] = -1;
        }
    }

    private static void startWobble() {
        wobbleStart = now;
        wobbleEnd = now + lookupItemValue(4, wobbleItemLevel, 0);
        wobbling = true;
    }

    private static int getWobbleProgress() {
        // Returns elapsed wobble time scaled to 0..256 (256 at wobbleEnd); e.g. 150 ms into a 600
        // ms wobble gives (150 << 8) / 600 = 64. Divides by zero if wobbleEnd equals wobbleStart,
        // so callers must only use it after startWobble with a positive duration.
        return ((now - wobbleStart) << 8) / (wobbleEnd - wobbleStart);
    }

    private static void finishWobble() {
        if (wobbling && now > wobbleEnd) {
            // Completing a wobble adds four pending units exactly once, because wobbling is
            // cleared in the same step.
            pendingCount += 4;
            wobbling = false;
        }
    }

    private static void startCooldown() {
        // A cooldown already running is not restarted, so items are charged once per cooldown.
        if (cooldownActive) {
            return;
        }

        cooldownActive = true;
        cooldownEnd = now + lookupItemValue(6, 0, 0);
        for (int i = 0; i < 4; i++) {
            // Items in states 0, 4 and 5 are skipped; bit 0 of byte 6 in the item's 8-entry data
            // record picks the charge argument.
            if (itemStates[i] != 0 && itemStates[i] != 4 && itemStates[i] != 5) {
                chargeItem(i, (itemData[(itemIds[i] << 3) + 6] & 1) != 0 ? 1 : 0);
            }
        }
    }
    private static void endCooldown() {
        if (cooldownActive && now > cooldownEnd) {
            cooldownActive = false;
        }
    }
    private static void commitPendingSlot() {
        // The pending slot is only charged and reset once it has waited more than one second;
        // emptyMarker means nothing is pending.
        if (pendingSlot == emptyMarker || now <= pendingSlotTime + 1000) {
            return;
        }

        int cost = computeSlotCost(pendingSlot);
        fundsExpense += cost;
        money -= cost;
        // Money is floored at zero, but fundsExpense still records the full cost.
        if (money < 0) {
            money = 0;
        }

        resetSlot(pendingSlot);
        pendingSlot = emptyMarker;
    }

    /**
     * Each slot owns two entries in every per-slot array (index slot * 2 + k). Extras and addons
     * cost 15 each; a level costs 12 + 5 * level, so a slot with one extra and levels 0 and 2
     * costs 15 + 12 + 22 = 49.
     */
    private static int computeSlotCost(int slot) {
        int cost = 0;
        for (int k = 0; k < 2; k++) {
            if (slotExtras[slot * 2 + k] != -1) {
                cost += 15;
            }
            if (slotAddons[slot * 2 + k] != -1) {
                cost += 15;
            }
            if (slotLevels[slot * 2 + k] != -1) {
                cost += 12 + 5 * slotLevels[slot * 2 + k];
            }
        }
        return cost;
    }

    private static void updatePathMotion() {
        boolean frameDue = now > nextFrameTime;
        // The idle blink animation only advances while canSelectNext holds, cycling through 40
        // curve entries every 200 ms.
        if (frameDue && canSelectNext()) {
            nextFrameTime = now + 200;
            if (++blinkIndex >= 40) {
                blinkIndex = 0;
            }
            blinkFrame = 176 + curve[30 + blinkIndex];
        }

        if (!canSelectNext() && !walking) {
            blinkFrame = 176;
        }
        if (walking) {
            int runnerIndex = pathIndex;
            int remaining = deltaTime * walkSpeed();
            // Walk backwards when the target is more than 8 points ahead, or up to 8 points
            // behind, so the walker takes the shorter way round the 15-point loop.
            boolean reverse = targetPathIndex - pathIndex > 8 || targetPathIndex - pathIndex < 0 && targetPathIndex - pathIndex > -8;
            int frameLeft = 176;
            int frameRight = 176;
            int stepDx = 0;
            int stepDy = 0;

            // Walk along the closed 15-point path by the distance covered this frame.
            while (remaining > 0) {
                // Path points are stored as small coordinates and scaled by 18724 into the
                // walker's fixed-point units.
                int targetX = curve[runnerIndex << 1] * 18724;
                int targetY = curve[(runnerIndex << 1) + 1] * 18724;

                stepDx = targetX - walkerX;
                stepDy = targetY - walkerY;

                // Straight horizontal or vertical segments use the plain difference; only diagonal
                // ones need the approximation, and the sign is dropped below.
                int segmentDistance = stepDx == 0
                    ? stepDy
                    : stepDy == 0 ? stepDx : approxDistance(walkerX, walkerY, targetX, targetY);
                if (segmentDistance < 0) {
                    segmentDistance = -segmentDistance;
                }

                // A zero-length segment is treated as reached, which avoids dividing by zero and
                // moves on to the next point.
                if (segmentDistance != 0 && remaining <= segmentDistance) {
                    // Scale down first so the products do not overflow.
                    if (segmentDistance >= 262144) {
                        walkerX += remaining * (stepDx >> 14) / (segmentDistance >> 14);
                        walkerY += remaining * (stepDy >> 14) / (segmentDistance >> 14);
                    } else if (segmentDistance >= 16384) {
                        walkerX += remaining * (stepDx >> 10) / (segmentDistance >> 10);
                        walkerY += remaining * (stepDy >> 10) / (segmentDistance >> 10);
                    } else {
                        walkerX += remaining * stepDx / segmentDistance;
                        walkerY += remaining * stepDy / segmentDistance;
                    }
                    remaining = 0;
                    continue;
                }

                walkerX = targetX;
                walkerY = targetY;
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
                    restFrame = blinkFrame;
                    walking = false;
                    remaining = 0;
                }
            }

            pathIndex = runnerIndex;

            // Facing is taken from the last segment: vertical movement wins over horizontal, and
            // each direction has a four-frame range.
            if (walking) {
                if (stepDy > 0) {
                    frameLeft = 198;
                    frameRight = 201;
                } else if (stepDy < 0) {
                    frameLeft = 194;
                    frameRight = 197;
                } else if (stepDx > 0) {
                    frameLeft = 190;
                    frameRight = 193;
                } else if (stepDx < 0) {
                    frameLeft = 186;
                    frameRight = 189;
                }

                // Entering a new direction restarts at its first frame instead of continuing
                // another direction's cycle.
                if (blinkFrame < frameLeft || blinkFrame > frameRight) {
                    blinkFrame = frameLeft;
                    nextFrameTime = now + 100;
                } else if (frameDue) {
                    if (++blinkFrame > frameRight) {
                        blinkFrame = frameLeft;
                    }
                    nextFrameTime = now + 100;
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
        shopOptions = null;
    }

    private static void initOptions() {
        // The option buffer is reused across openings; 60 ints hold 20 options of three entries
        // each (type, subtype, line index or -1).
        if (shopOptions == null) {
            shopOptions = new int[60];
        }
        selectedIndex = 0;
        optionCount = 0;
        shopClosed = true;
    }

    private static void buildOptions() {
        optionCount = 0;
        // Rebuild all valid purchase options from current slot state.
        for (int i = 0; i < 18; i++) {
            // Types 3 and 9 are per-line options and are added in the second pass with their line
            // number.
            if (i != 9 && i != 3) {
                for (int j = 0; j < 4; j++) {
                    if (isOptionAvailable(i, j) && lookupItemValue(i, j, 1) > 0) {
                        shopOptions[3 * optionCount] = i;
                        shopOptions[3 * optionCount + 1] = j;
                        shopOptions[3 * optionCount + 2] = -1;
                        optionCount++;
                    }
                }
            }
        }

        int counter = 0;
        for (int k = 0; k < 18; k++) {
            if (slotKinds[k] != 3) {
                continue;
            }
            int slotIndex = slotLinks[k];
            // Upgrade level 2 is the last stage, so the line offers its next base level instead,
            // and nothing once that reaches 2.
            if (slotUpgradeLevels[slotIndex] == 2) {
                if (slotBaseLevels[slotIndex] < 2) {
                    shopOptions[3 * optionCount] = 3;
                    shopOptions[3 * optionCount + 1] = slotBaseLevels[slotIndex] + 1;
                    shopOptions[3 * optionCount + 2] = counter;
                    optionCount++;
                }
            } else {
                shopOptions[3 * optionCount] = 9;
                shopOptions[3 * optionCount + 1] = slotUpgradeLevels[slotIndex] + 1;
                shopOptions[3 * optionCount + 2] = counter;
                optionCount++;
            }
            counter++;
        }

	// Fewer than two lines exist, so the option to buy a new line at level 0 is offered.
	if (counter < 2) {
	    shopOptions[3 * optionCount] = 3;
	    shopOptions[3 * optionCount + 1] = 0;
	    shopOptions[3 * optionCount + 2] = counter;
	    optionCount++;
	}
    }

    private static void updateAlert() {
        if (displayedMoney > money) {
            // The displayed balance counts down towards the real one by its gap per second, at
            // least 11 per frame and never a multiple of 10, so the last digit keeps changing; it
            // is clamped so it never undershoots.
            int dMoney = (displayedMoney - money) * deltaTime / 1000;
            if (dMoney < 11) {
                dMoney = 11;
            }
            if (dMoney % 10 == 0) {
                dMoney++;
            }
            displayedMoney -= dMoney;
            if (displayedMoney < money) {
                displayedMoney = money;
            }
        }
        // A delayed rebuild re-lists options after a purchase and keeps the selection in range;
        // backdating slideStartTime by 500 ms skips the slide animation.
        if (pendingTime > 0 && now > pendingTime) {
            buildOptions();
            if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }
            pendingTime = -1;
            selectOption(0);
            slideStartTime = now - 500;
        }
        if (alertTime > 0) {
            if (now > alertTime + 2000) {
                alertTime = -1;
            }
        }
    }

    private static void drawOptionsPanel() {
        if (shopClosed) {
            return;
        }
        int purchaseCost = lookupItemValue(shopOptions[3 * selectedIndex], shopOptions[3 * selectedIndex + 1], 1);
        for (int y = 0; y < 176; y += 13) {
            for (int x = 0; x < 132; x += 13) {
                drawSprite(20, x, y, 20, 0);
            }
        }
        fontHeight(0);
        drawVerticalGradient(32, fontHeight(0) + 5, 68, 41, 9117710, 14549508, 8);
        drawSprite(32, 29, fontHeight(0), 20, 0);
        drawSprite(31, 28, 8 + fontHeight(0), 20, 0);
        drawSprite(33, 104, 8 + fontHeight(0), 24, 0);
        drawSprite(34, 29, 8 + fontHeight(0) + 37, 20, 0);
        if (now >= slideStartTime && now < slideStartTime + 500) {
            // Chooses slide direction, including wrap-around between the first and last options.
            boolean negativeScroll = (selectedIndex != 0 && previousIndex > selectedIndex) || (selectedIndex == 0 && previousIndex == 1) || (previousIndex == 0 && selectedIndex != 1);
            int dt = 68 * (now - slideStartTime) / 500;
            if (negativeScroll) {
                drawOptionCard(previousIndex, 66 + dt);
            } else {
                drawOptionCard(previousIndex, 66 - dt);
            }
            dt = 68 - dt;
            if (negativeScroll) {
                drawOptionCard(selectedIndex, 66 - dt);
            } else {
                drawOptionCard(selectedIndex, 66 + dt);
            }

        } else {
            drawOptionCard(selectedIndex, 66);
        }
        if (alertTime != -1 && now > alertTime) {
            int alertPopupHeight = 35;
            setClipRect(0, fontHeight(0) + 51 - 4 - alertPopupHeight, 132, alertPopupHeight);
            // The alert grows over its first 300 ms, holds, then shrinks over 300 ms from 1700 ms;
            // updateAlert clears it after 2000 ms.
            if (now < alertTime + 300) {
                alertPopupHeight = 35 * (now - alertTime) / 300;
            } else if (now > alertTime + 1700) {
                alertPopupHeight = 35 * (300 - (now - alertTime - 1700)) / 300;
            }
            if (alertPopupHeight - 14 > 0) {
                g.setColor(0);
                g.fillRect(38 + 4, fontHeight(0) + 51 - 4 - alertPopupHeight + 14, 49, alertPopupHeight - 14);
                g.setColor(15062992);
                g.fillRect(39 + 4, fontHeight(0) + 51 - 4 - alertPopupHeight + 14, 47, (alertPopupHeight - 14) - 1);
            }
            if (alertPopupHeight - 14 > 2) {
                g.setColor(15326422);
                g.drawLine(40 + 4, fontHeight(0) + 51 - 4 - alertPopupHeight + 14, 40 + 4, (fontHeight(0) + 51 - 4) - 2);
            }
            drawSprite(30, 62 + 4, (fontHeight(0) + 51 - 4) - alertPopupHeight, 17, 0);
            g.setColor(3516207);
            int len = 23;
            drawFlaggedText(0, labels[133], 66, (fontHeight(0) + 41 - alertPopupHeight) + len, 17);
            setClipRect(0, 0, 132, 176);
        }
        g.setColor(16766736);
        textColor = 0;
        // The title slides up during the first 250 ms of a selection change and back down over the
        // next 250 ms.
        if (now >= slideStartTime && now < slideStartTime + 250) {
            int dt = now - slideStartTime;
            int dy = 2 * fontHeight(512) * dt / 250;
            drawFlaggedText(512, getStageName(), 66, 0 - dy, 17);
        } else if (now >= slideStartTime && now < slideStartTime + 500) {
            int dt = (now - slideStartTime) - 250;
            int dy = 2 * fontHeight(512) * (250 - dt) / 250;
            drawFlaggedText(512, getStageName(), 66, 0 - dy, 17);
        } else {
            drawFlaggedText(512, getStageName(), 66, 0, 17);
        }
        textColor = 10083839;
        g.setColor(5279601);
        // The money label is centred using the width of a four-digit sample, so its position does
        // not shift as the amount counts down.
        int centerCostX = 66 - (textWidth(1024, formatText(labels[134], "1000", 1)) >> 1);
        drawFlaggedText(1024, formatText(labels[134], "" + displayedMoney, 1), centerCostX, fontHeight(0) + 51, 20);
        drawOptionFrame();
        int q11 = fontHeight(0) * 2 + 2;
        drawVerticalGradient(4, (q11 + 51), 124, ((175 - fontHeight(1024)) - (q11 + 51)) - 2, 9117710, 14549508, 8);
        g.setColor(16767264);
        g.drawRect(4, (q11 + 51) - 1, 124, ((175 - fontHeight(1024)) - (q11 + 51)) - 1);
        g.setColor(16777215);
        if (now < slideStartTime || now >= slideStartTime + 500) {
            drawWrappedLines(boxWidth, textX, textY, scrollPos);
        }
        // The buy soft key is only offered when the current option is affordable.
        drawSoftKeys(132, purchaseCost <= money ? 131 : -1);
        paused = false;
        // Arrows are skipped when no scrolling is possible in either direction.
        if (scrollPos <= 0 && scrollPos >= maxScroll) {
            return;
        }
        boolean up = false;
        if (scrollPos > 0) {
            up = true;
        }
        boolean down = false;
        if (scrollPos < maxScroll) {
            down = true;
        }
        drawScrollArrows(up, down);
    }

    private static String getStageName() {
        int nameId = lookupItemValue(shopOptions[3 * selectedIndex], shopOptions[3 * selectedIndex + 1], 2);
        String result = labels[nameId];
        int type = shopOptions[3 * selectedIndex];
        if (type == 3 || type == 9) {
            int lineArg = shopOptions[3 * selectedIndex + 2];
            // Line options append the one-based line number to their name.
            result = formatText(labels[49], result, 1);
            result = formatText(result, "" + (lineArg + 1), 2);
        }
        return result;
    }

    private static void drawOptionCard(int optionIndex, int x) {
        int y = fontHeight(0) + 25 + 2;
        setClipRect(32, y - 20, 68, 41);
        int xm = 0;
        int ym = 0;
        int xba = 0;
        int yba = 0;
        int showRightIcon = 1;
        int subtype = shopOptions[3 * optionIndex + 1];
        int type = shopOptions[3 * optionIndex];
        int iconImage = lookupItemValue(type, subtype, 4);
        switch (type) {
            case 1:
                xm = 2;
                ym = 4;
                xba = 19;
                yba = 18;
                break;
            case 7:
                xm = 1;
                ym = 1;
                xba = 13;
                yba = 6;
                break;
            case 2:
                xm = 2;
                ym = 0x6;
                xba = 15;
                yba = 0xa;
                break;
            case 6:
                xm = 1;
                ym = 0x3;
                xba = 0xb;
                yba = 12;
                break;
            case 4:
                xm = 1;
                ym = 1;
                xba = 0xb;
                yba = 7;
                drawSprite(0x70, x + 6 - 1, y, 20, 0);
                break;
            case 8:
                xm = 18;
                ym = 13;
                xba = -1;
                yba = -1;
                break;
            case 3:
                xm = 3;
                ym = 2;
                xba = 16;
                yba = 14;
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
                showRightIcon = 0;
                break;
            default:
                break;
        }

        drawSprite(iconImage, x, y, 3, 0);

        if (showRightIcon != 0) {
            // Blink / highlight decorations around selected side icons.
            int firstX = x - (imageWidth(iconImage) / 2) + xm;
            int firstY = y - (imageHeight(iconImage) / 2) + ym;
            // Sparkle frames 0-11 play over 2000 ms of each 4000 ms cycle; the second sparkle runs
            // 1500 ms out of phase and is hidden when xba is negative.
            int rs = (now % 4000) * 12 / 2000;
            if (rs < 12) {
                drawSprite(8 + rs, firstX, firstY, 3, 0);
            }
            int secondX = x - (imageWidth(iconImage) / 2) + xba;
            int secondY = y - (imageHeight(iconImage) / 2) + yba;
            rs = ((now + 1500) % 4000) * 12 / 2000;
            if (rs < 12 && xba >= 0) {
                drawSprite(8 + rs, secondX, secondY, 3, 0);
            }
        }
        setClipRect(0, 0, 132, 176);
    }

    private static void drawOptionFrame() {
        // Side arrows are only drawn when there is more than one option to scroll to.
        if (optionCount <= 1) {
            return;
        }
        int w = 8;
        int y1 = 25 + fontHeight(0) - w;
        int y2 = y1 + 2 * w;
        g.setColor(0);
        fillTriangle(20, y1 + 1, 20 - w, y1 + w + 1, 20, y2 + 1); // left arrow shadow
        g.setColor(540784);
        fillTriangle(20 + 1, y1, 20 + 1 - w, y1 + w, 20 + 1, y2); // left arrow
        g.setColor(0);
        fillTriangle(110, y1 + 1, 110 + w, y1 + w + 1, 110, y2 + 1); // right arrow shadow
        g.setColor(540784);
        fillTriangle(110 + 1, y1, 110 + 1 + w, y1 + w, 110 + 1, y2); // right arrow
    }

    private static void resetOptions() {
        buildOptions();
        selectedIndex = 0;
        previousIndex = 0;
        displayedMoney = money;
        slideStartTime = 0;
        // With no options the panel stays closed, and selectOption is not called, since it would
        // index an empty list.
        if (optionCount <= 0) {
            shopClosed = true;
            return;
        }
        shopClosed = false;
        alertTime = -1;
        pendingTime = -1;
        selectOption(0);
    }

    private static boolean isOptionAvailable(int type, int subtype) {
        switch (type) {
            case 2:
                for (int k = 0; k < 3; k++) {
                    // A subtype is available if it starts an empty slot (level -1) or is exactly
                    // one above an owned level.
                    if ((subtype == 0 && secondItemLevels[k] == -1) || subtype == secondItemLevels[k] + 1) {
                        return true;
                    }
                }
                break;
            case 1:
                for (int l = 0; l < 3; l++) {
                    if ((subtype == 0 && firstItemLevels[l] == -1) || subtype == firstItemLevels[l] + 1) {
                        return true;
                    }
                }
                break;
            case 6:
                if (findSlot(6, 0) == noneId) {
                    return true;
                }
                break;
            case 4:
                if ((subtype == 0 && wobbleItemLevel == -1) || subtype == wobbleItemLevel + 1) {
                    return true;
                }
                break;
            case 7:
                if (findSlot(7, 0) == noneId) {
                    return true;
                }
                break;
            case 3:
                for (int i1 = 0; i1 < 2; i1++) {
                    if ((subtype == 0 && slotBaseLevels[i1] == -1) || subtype == slotBaseLevels[i1] + 1) {
                        return true;
                    }
                }
                break;
            case 9:
                for (int j1 = 0; j1 < 2; j1++) {
                    // Upgrades are offered only for lines that exist.
                    if (findSlot(3, j1) != noneId) {
                        if ((subtype == 0 && slotUpgradeLevels[j1] == -1) || subtype == slotUpgradeLevels[j1] + 1) {
                            return true;
                        }
                    }
                }
                break;
            case 8:
                if (subtype == bonusLevel + 1) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private static void selectOption(int direction) {
        slideStartTime = now;
        previousIndex = selectedIndex;
        selectedIndex += direction;
        // The selection wraps at both ends of the option list.
        if (selectedIndex < 0) {
            selectedIndex = optionCount - 1;
        }
        if (selectedIndex >= optionCount) {
            selectedIndex = 0;
        }
        int tn = lookupItemValue(shopOptions[3 * selectedIndex], shopOptions[3 * selectedIndex + 1], 3);
        int priceCost = lookupItemValue(shopOptions[3 * selectedIndex], shopOptions[3 * selectedIndex + 1], 1);
        String costStr = formatText(labels[135], "" + priceCost, 1);
        String description = labels[tn];
        costStr = formatText(labels[137], costStr, 1);
        costStr = formatText(costStr, description, 2);
        // The description box is vertically centred in the area between the money line and the
        // soft keys, with its height rounded down to whole text lines plus 8 pixels of padding.
        drawBoxedText(0, costStr, 4,
                fontHeight(0) + 51 + 2 + fontHeight(0) + (175 - fontHeight(1024) - 2 - (fontHeight(0) + 51 + 2 + fontHeight(0))) / 2
                - (fontHeight(0) * ((175 - fontHeight(1024) - 2 - (fontHeight(0) + 51 + 2 + fontHeight(0))) / fontHeight(0)) + 8) / 2, 124,
                fontHeight(0) * ((175 - fontHeight(1024) - 2 - (fontHeight(0) + 51 + 2 + fontHeight(0))) / fontHeight(0)) + 8, 4, 4, 15, true);
    }
}
