import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable
{
    public static short[][] shortTables;
    public static int[] values = new int[419];
    public static int[] intTable;
    public static PlayerListener playerListener = new PlayerListener()
    {
        public final void playerUpdate(Player player, String event, Object data)
        {
        }
    };
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int textOutlineColor;
    public static int pendingAction = -1;
    public static int menuSelection;
    public static int menuCount;
    public static int menuOffset;
    public static boolean isPaused;
    public static String[] texts = new String[319];
    public static int[] counters = new int[20];
    public static boolean isSoundOn;
    public static Graphics graphics;
    public static boolean isRunning = false;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int cursorX;
    public static int cursorY;
    public static int cursorWidth;
    public static int cursorHeight;
    public static int keyCode;
    public static int keyState;
    public static int keyHeld;
    public static int keyRepeat;
    public static Random random;
    public static int[] floatingScores;
    public static int floatingScoreNext;
    public static String floatingScoreLabel;
    public static int floatingScoreLabelIndex;
    public static int[] particles;
    public static int particleNext;
    public static int particleLifetime;
    public static int resultEndTime;
    public static int resultStartTime;
    public static int scrollStartTime;
    public static int scrollPosition;
    public static int scrollDirection;
    public static int leftMarkerX;
    public static int rightMarkerX;
    public static int currentStage;
    public static int resultSlot;
    public static int scrollSpeed;
    public static int scrollAcceleration;
    public static int sparkPending;
    public static byte[] stageResults;
    public static int stageNumber;
    public static int currentTime;
    public static int frameDelta;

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
        // Only the expiry field is cleared, since a slot whose expiry is not after currentTime is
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
        floatingScores[floatingScoreNext * 4] = x;
        floatingScores[floatingScoreNext * 4 + 1] = y;
        floatingScores[floatingScoreNext * 4 + 2] = value;
        floatingScores[floatingScoreNext * 4 + 3] = currentTime + 900;
        // There are 12 slots in a ring, so the thirteenth score overwrites the oldest.
        if (++floatingScoreNext == 12)
        {
            floatingScoreNext = 0;
        }
    }

    private static void addLabeledFloatingScore(int x, int y, int value, String label)
    {
        floatingScoreLabelIndex = floatingScoreNext;
        addFloatingScore(x, y, value);
        floatingScoreLabel = label;
    }

    private static void drawFloatingScores()
    {
        for (int slot = 0; slot < 12; slot++)
        {
            if (floatingScores[slot * 4 + 3] > currentTime)
            {
                int x = floatingScores[slot * 4];
                // The score rises 22 pixels over its 900 ms life.
                int y = floatingScores[slot * 4 + 1] - 22 + 22 * (floatingScores[slot * 4 + 3] - currentTime) / 900;
                drawNumber(floatingScores[slot * 4 + 2], x, y, 59, 3, 69);
                if (slot == floatingScoreLabelIndex)
                {
                    textOutlineColor = 6048540;
                    graphics.setColor(16372232);
                    y -= 4;
                    drawText(1024, floatingScoreLabel, x, y, 33);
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
        particles[7 * index + 5] = currentTime + lifetime;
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
        particles[7 * index + 5] = currentTime + lifetime;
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
                particles[7 * particle] += frameDelta * particles[7 * particle + 2];
                if (particles[7 * particle + 6] >= 0)
                {
                    // Sprite particles fall with gravity 1 per ms², dots with 5. Each step adds
                    // v*dt + g*dt²/2, then raises the velocity by g*dt.
                    particles[7 * particle + 1] += frameDelta * particles[7 * particle + 3] + (frameDelta * frameDelta >> 1);
                    particles[7 * particle + 3] += frameDelta;
                }
                else
                {
                    particles[7 * particle + 1] += frameDelta * particles[7 * particle + 3] + (5 * frameDelta * frameDelta >> 1);
                    particles[7 * particle + 3] += frameDelta * 5;
                }
                // A slot stays live through the frame in which it expires and is freed on the next
                // update. An expiry of -1 marks a free slot, so currentTime + lifetime must never
                // equal -1.
                if (currentTime > particles[7 * particle + 5])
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
                int remaining = particles[7 * particle + 5] - currentTime;
                if (particles[7 * particle + 6] >= 0)
                {
                    int spriteFrame;
                    // The sprite frame cycles through 12 frames every 2000 ms, starting at the
                    // stored base frame.
                    drawSprite(spriteFrame = particles[7 * particle + 6] + 12 * (currentTime % 2000) / 2000, x, y, 3, 0);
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
        resultEndTime = 0;
    }

    // Centre x of a slot in a grid of 4 columns
    private static int slotCenterX(int slot)
    {
        // Deeply nested layout arithmetic from fixed screen constants (132 wide, 175 bottom) and
        // the font height. It must stay consistent with slotCenterY, drawGround and
        // drawStageTransition, which repeat the same sub-expressions.
        return 66 - (((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4
                > 128 ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) < 96
                ? 96
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4 > 128
                ? 175 - fontHeight(1024) - 5
                : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3 / 4) / 2
                + 4 + slot % 4 * (((((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2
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

    // Centre y of a slot in a grid of 4 columns and rows 24 pixels high
    private static int slotCenterY(int slot)
    {
        // Same panel geometry as drawGround. The row is slot / 4 with a 24-pixel pitch, and text
        // is centred vertically in each row by the font height.
        return (175 - fontHeight(1024)
                - (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) >> 1) - 4
                + (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) - 72 - 2
                + slot / 4 * 24 + fontHeight(0) + (24 - fontHeight(0) >> 1);
    }

    private static void updateStageTransition()
    {
        if (scrollStartTime != -1 && currentTime >= scrollStartTime)
        {
            int moved = 0;
            scrollSpeed += frameDelta * scrollAcceleration;
            // The speed never drops below 256 units per ms, so a negative acceleration can slow
            // the scroll but never stall it before it reaches its target.
            if (scrollSpeed < 256)
            {
                scrollSpeed = 256;
            }
            int distance = frameDelta * scrollSpeed;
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
                // currentStage+1 the scroll decelerates. Reaching the target snaps exactly onto
                // it, starts the result display, and backdates resultStartTime by 2400 ms so the
                // blink and spark timings below have already passed.
                if ((targetPixels = 132 * (currentStage + 1)) - scrollPixels < 66)
                {
                    scrollAcceleration = -1;
                    if (scrollPixels >= targetPixels)
                    {
                        scrollPosition = targetPixels * 131072 / 14;
                        scrollStartTime = -1;
                        resultEndTime = currentTime + 2000;
                        resultStartTime = currentTime - 2400;
                    }
                }
            }
        }
        // The spark burst fires in a 150 ms window starting 2200 ms after resultStartTime. Several
        // frames may fall inside this window, and each one adds a burst into the 40-slot ring.
        if (scrollDirection != 1 && stageNumber > 1 && currentTime >= resultStartTime + 1800 && sparkPending == 1)
        {
            sparkPending = 0;
        }
        if (scrollDirection != 1 && stageNumber > 1 && currentTime >= resultStartTime + 1800 + 400 && currentTime <= resultStartTime + 1800 + 400 + 150)
        {
            int centerX = slotCenterX(resultSlot);
            int centerY = slotCenterY(resultSlot);
            sparkPending = 0;
            int sparkCount = 6;
            // stageResults holds the previous stage's result at index stageNumber - 2. Result 0
            // gives 20 sparks, 1 gives 12, and any other value gives 6.
            if (stageResults[stageNumber - 2] == 1)
            {
                sparkCount = 12;
            }
            else if (stageResults[stageNumber - 2] == 0)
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
                int squared;
                int vertical = scaledSqrt(squared = speed * speed - horizontal * horizontal) >> 1;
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
        if (scrollDirection == 1 && currentTime >= scrollStartTime && scrollStartTime != -1)
        {
            drawBackground(-scrollPixels);
            drawStage(0, 66 - scrollPixels);
            drawStage(1, 66 - scrollPixels + 132);
            drawStage(2, 66 - scrollPixels + 264);
            drawStage(3, 66 - scrollPixels + 396);
            drawGround(-scrollPixels);
        }
        else if (scrollDirection == 2 && currentTime >= scrollStartTime)
        {
            if (scrollStartTime != -1)
            {
                drawBackground(-scrollPixels);
                drawGround(-scrollPixels);
                drawStage(currentStage, 66 - scrollPixels + currentStage * 132);
                drawStage(currentStage + 1, 66 - scrollPixels + (currentStage + 1) * 132);
                drawResultMark(scrollPixels);
            }
            else
            {
                drawBackground(-scrollPixels);
                drawGround(-scrollPixels);
                drawStage(currentStage + 1, 66);
                drawResultMark(scrollPixels);
            }
        }
        else
        {
            drawBackground(-scrollPixels);
            drawGround(-scrollPixels);
            drawStage(currentStage, 66);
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
        if (stageNumber > 1 && currentTime < resultStartTime + 1800)
        {
            int visible = 1;
            if (currentTime < resultStartTime + 800)
            {
                int elapsed = currentTime - resultStartTime;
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
                if (stageResults[stageNumber - 2] == 0)
                {
                    message = texts[143];
                }
                else if (stageResults[stageNumber - 2] == 1)
                {
                    message = texts[142];
                }
                else
                {
                    message = texts[141];
                }
                int width = textWidth(1025, message);
                int height = fontHeight(1025);
                int centerY = slotCenterY(4);
                // The height is rounded up to even so the panel and text halves centre on the same
                // pixel.
                if (height % 2 == 1)
                {
                    height++;
                }
                drawPanel(66, centerY, width * 5 >> 2, height * 6 >> 2);
                graphics.setColor(1289471);
                textOutlineColor = 17370;
                drawText(1025, message, 66, slotCenterY(4) - (height >> 1), 17);
            }
        }
        drawSoftKeys(32, 35);
    }

    private static void drawResultMark(int scrollPixels)
    {
        if (stageNumber < 2)
        {
            return;
        }
        if (currentTime < resultStartTime + 1800)
        {
            return;
        }
        drawParticles();
        int visible = 1;
        // The mark blinks for 400 ms after 1800 ms. This blink follows the absolute time, not the
        // elapsed time.
        if (currentTime < resultStartTime + 1800 + 400)
        {
            int ignored = 0;
            int blinkOn = 0;
            if (currentTime % 400 < 200)
            {
                blinkOn = 1;
            }
            visible = blinkOn;
        }
        if (visible != 0)
        {
            int centerX = slotCenterX(resultSlot);
            int centerY = slotCenterY(resultSlot);
            int markX = centerX + (currentStage * 132 - scrollPixels);
            markX += 0;
            centerY += 0;
            // The sprite frame is 317 plus the stored result, so results must stay within the
            // frames that follow 317.
            drawSprite(317 + stageResults[stageNumber - 2], markX, centerY, 3, 0);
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
}
