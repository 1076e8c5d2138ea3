import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] shortData;
    public static int[] intData = new int[419];
    public static int textOutlineColor;
    public static int selectedItem = -1;
    public static String[] texts = new String[319];
    public static Graphics graphics;
    public static int lastEventTime;
    public static int selection;
    public static int menuState;
    public static byte[] slotIcons;
    public static int progressCount;
    public static int gameTick;

    // Draws one page of the slot panel centred at centerX: a framed window with a title
    // and a 3 x 4 grid of labelled slots. The panel size follows the height of font 1024.
    private static void paintSlotPage(int page, int centerX) {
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
        // gridY is the y of the first row of slot labels. The three 24-pixel rows, plus the 2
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
        textOutlineColor = 16719863;
        String title;
        // The title is anchored bottom-centre (33) 4 pixels above the first label row. It uses the
        // outline colour set just above, so that assignment must come first.
        drawText(1024, (title = texts[42 + page]).toUpperCase(), centerX, gridY - 4, 33);
        int slot = 0;
        int highlightSlot;
        int highlightOn;
        // This chooses which slot, by its index across all pages, is highlighted, and whether it
        // is shown this frame. For the first 1800 ticks after lastEventTime, slot progressCount -
        // 2 is lit steadily. After that the highlight moves to progressCount - 1. With no
        // selection (-1), it blinks: starting 2400 ticks after the event, for 1400 ticks, lit for
        // the first 200 of every 400. That gives 4 lit phases (0, 400, 800, 1200). Outside that
        // window, or while menuState is 1, it stays lit. With a selection made after 1800 ticks,
        // it is off. If progressCount is 0 or 1, the index is negative and no slot matches.
        if (gameTick >= lastEventTime + 1800) {
            highlightSlot = progressCount - 1;
            highlightOn = 0;
            if (selection == -1) {
                highlightOn = 1;
                int blinkStart = lastEventTime + 1800 + 400 + 200;
                if (menuState != 1 && gameTick >= blinkStart && gameTick < blinkStart + 1400) {
                    int blinkVisible = 0;
                    if ((gameTick - blinkStart) % 400 < 200) {
                        blinkVisible = 1;
                    }
                    highlightOn = blinkVisible;
                }
            }
        } else {
            highlightOn = 1;
            highlightSlot = progressCount - 2;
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
                // Slots are numbered page * 12 + slot, so page 1 holds indices 12 to 23. The
                // highlight and icon tests use this global index.
                if (page * 12 + slot == highlightSlot && highlightOn != 0) {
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
                // Labels are indexed by the per-page slot number, 0 to 11, not the global one.
                // Every page therefore shows the same twelve labels from texts[156] on.
                drawText(0, texts[156 + slot],
                        cellX + (((((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131)
                        * 3 / 4 > 128 ? 175 - fontHeight(1024) - 5
                        : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3
                        / 4) < 96 ? 96
                        : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3
                        / 4 > 128 ? 175 - fontHeight(1024) - 5
                        : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3
                        / 4) - 8) / 4 >> 1), gridY, 17);
                // Icons appear only for slots before progressCount - 2. The slot at that index is
                // the one highlighted during the first phase, so it has no icon yet. slotIcons
                // must hold at least progressCount - 2 entries.
                if (page * 12 + slot < progressCount - 2) {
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
                    iconX += 0;
                    iconY += 0;
                    drawSprite(317 + slotIcons[page * 12 + slot], iconX, iconY, 3, 0);
                }
                cellX += ((((131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3
                        / 4 > 128 ? 175 - fontHeight(1024) - 5
                        : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3
                        / 4) < 96 ? 96
                        : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3
                        / 4 > 128 ? 175 - fontHeight(1024) - 5
                        : (131 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 96) / 2 : 131) * 3
                        / 4) - 8) / 4;
                slot++;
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
}
