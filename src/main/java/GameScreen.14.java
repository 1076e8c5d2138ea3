import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/*
 * Game canvas. This part holds the menu backgrounds, the title caption,
 * the high score table and the high score name entry screen.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	public static short[][] tileMap;

	public static int[] indexTable;

	public static int[] buffer;

	public static int frameCounter;

	public static int[] tempBuffer;

	public static Font smallFont;

	public static int textColor;

	public static int clipX;

	public static int animTick2;

	public static boolean backspaceFlag;

	public static boolean modeFlag;

	public static int lastKey;

	public static byte[] entryFlags;

	public static short[] layoutTable;

	public static String[] labels;

	public static Graphics graphics;

	public static ByteArrayOutputStream outBuffer;

	public static DataOutputStream recordWriter;

	public static ByteArrayInputStream inBuffer;

	public static DataInputStream recordReader;

	public static GameMidlet midlet;

	public static Thread gameThread;

	public static GameScreen instance;

	public static boolean suppressTitle;

	public static int[] itemIds;

	public static int itemSlot;

	public static int cursorX;

	public static int clearLineY;

	public static int[] scoreDigits;

	public static String[] labels2;

	public static int labelCount;

	public static int labelIndex;

	public static int maxScroll;

	public static int stepCount;

	public static int textX;

	public static int textY;

	public static int levelIndex;

	public static int boxWidth;

	public static int boxHeight2;

	public static String currentName;

	public static boolean secondaryFlag;

	public static int lastTypeTime;

	public static boolean[] boolBuffer;

	public static int[] auxValues;

	public static int accumB;

	public static boolean active;

	public static int animPhaseA;

	public static int animPhaseB;

	public static int animPhaseC;

	public static int animPhaseD;

	public static int displayCounter;

	public static int cursorPos;

	public static boolean eventPlayed;

	public static int nameWidth;

	public static String infoText;

	public static boolean newHighScore;

	public static int fadeStartTick;

	public static int fadeEndTick;

	public static int flashTick;

	public static boolean showMenuFrame;

	public static int colorF1;

	public static int colorF2;

	public static int nextFadeTick;

	public static int colorT1;

	public static int colorT2;

	static {
		buffer = new int[419];
		smallFont = Font.getFont(0, 0, 8);
		clipX = 0;
		labels = new String[319];
		itemIds = new int[5];
	}

	private static void drawTimerRing() {
		int var1;
		// Sprites 27, 28 and 29 mark the three stages: before fadeStartTick, between the two
		// ticks, and after fadeEndTick.
		if (animTick2 >= fadeEndTick) {
			fillCornerGradient(0, 0, 132, 176, colorF1, colorF2, 12);
			drawSprite(29, 66, 88, 3, 0);
			// five sprites cycling through a 12-frame animation, two frames apart
			var1 = 12 * (animTick2 % 2000) / 2000;
			drawSprite(8 + var1, 46, 91, 3, 0);
			var1 = (var1 + 2) % 12;
			drawSprite(8 + var1, 38, 112, 3, 0);
			var1 = (var1 + 2) % 12;
			drawSprite(8 + var1, 96, 99, 3, 0);
			var1 = (var1 + 2) % 12;
			drawSprite(8 + var1, 64, 108, 3, 0);
			var1 = (var1 + 2) % 12;
			drawSprite(8 + var1, 82, 101, 3, 0);
		} else {
			fillCornerGradient(0, 0, 132, 176, colorF1, colorF2, 12);
			if (animTick2 >= fadeStartTick) {
				drawSprite(28, 66, 88, 3, 0);
			} else {
				drawSprite(27, 66, 88, 3, 0);
			}
		}
	}

	private static void updateFade() {
		boolean var1 = false;
		if (animTick2 >= flashTick) {
			var1 = true;
		}
		boolean var2 = var1;
		if (animTick2 >= fadeEndTick) {
			// The second colour pair is taken up only while the first target is still active, so
			// this switch happens once, when the end tick is first reached.
			if (colorT1 == 14737408) {
				colorF1 = colorT1;
				colorF2 = colorT2;
				colorT1 = 16776960;
				colorT2 = 15626496;
				nextFadeTick = animTick2 + 250;
			}
		} else if (animTick2 >= fadeStartTick && colorT1 == 321499) {
			colorF1 = colorT1;
			colorF2 = colorT2;
			colorT1 = 14737408;
			colorT2 = 11571200;
			nextFadeTick = animTick2 + 250;
		}
		// The blend steps at most once every 250 ticks, so a fade advances at a fixed pace
		// whatever the frame rate.
		if (animTick2 > nextFadeTick) {
			// move the current colours 56/256 of the way towards the target colours
			colorF1 = (((((colorT1 & 16711935) * 56 + (colorF1 & 16711935) * 200) & -16711936)
					| ((((colorT1 & 65280) * 56 + (colorF1 & 65280) * 200)) & 16711680)) >> 8);
			colorF2 = (((((colorT2 & 16711935) * 56 + (colorF2 & 16711935) * 200) & -16711936)
					| ((((colorT2 & 65280) * 56 + (colorF2 & 65280) * 200)) & 16711680)) >> 8);
			nextFadeTick = animTick2 + 250;
		}
		// Once the flash tick is reached a key press derived from layoutTable[18] is injected
		// every frame, letting the screen leave without user input.
		if (var2) {
			instance.keyPressed(layoutTable[18] - 63);
		}
	}

	/**
	 * Tiles the background over the whole screen. With the menu frame enabled it
	 * either draws the decorated panel (returning false) or, for items 3, 5, 6, 7
	 * and 8, the framed panel, returning true so a caption can be drawn at the top.
	 */
	private static boolean drawHeader() {
		int var0 = 0;
		int var1 = 0;
		int var2 = 0;
		for (var0 = 0; var0 < 176; var0 += 13) {
			for (var1 = 0; var1 < 132; var1 += 13) {
				drawSprite(20, var1, var0, 20, 0);
			}
		}
		if (!showMenuFrame) {
			return false;
		}
		if (showMenuFrame && itemIds[itemSlot] != 8 && itemIds[itemSlot] != 6 && itemIds[itemSlot] != 7
				&& itemIds[itemSlot] != 5 && itemIds[itemSlot] != 3) {
			drawSprite(0, 66, 1, 17, 0);

			/* Left side */

			for (var0 = 11; var0 >= 0; var0 -= 18) {
				drawSprite(7, var0, 45, 40, 0);
			}

			/* Right side */

			for (var0 = 121; var0 < 132; var0 += 18) {
				drawSprite(7, var0, 45, 36, 0);
			}

			graphics.setColor(16776794);
			graphics.fillRect(0, 45, 132, 116);

			// The caption strip is cleared twice, before and after the animated sprites, so the
			// sprites drawn in between cannot cover the caption line.
			if (!suppressTitle) {
				graphics.setColor(16777215);
				graphics.fillRect(0, clearLineY, 132, clearLineY + fontHeight(0) - clearLineY);
			}

			for (var0 = 0; var0 < 132; var0 += 18) {
				drawSprite(6, var0, 174, 36, 0);
			}

			// Four sprites run a five-frame cycle each second, offset by one frame; at tick 400
			// var2 is 2 and they show frames 2, 3, 4 and 0.
			var2 = 5 * (animTick2 % 1000) / 1000;

			drawSprite(1 + var2, 26, 6, 33, 0);

			drawSprite(1 + (var2 + 1) % 5, 36, 9, 33, 0);

			drawSprite(1 + (var2 + 2) % 5, 97, 12, 33, 0);

			drawSprite(1 + (var2 + 3) % 5, 107, 5, 33, 0);

			if (!suppressTitle) {
				graphics.setColor(16777215);
				graphics.fillRect(0, clearLineY, 132, clearLineY + fontHeight(0) - clearLineY);
			}

			return false;
		}
		// The framed panel ends three pixels above the soft key text at the bottom of the
		// 176-pixel screen.
		var0 = 175 - fontHeight(1024) - 3;
		// Two offset shadow panels are drawn first, the outer one at offset 4 and then offset 2,
		// so the main panel drawn after them lies on top.
		for (var1 = 2; var1 > 0; --var1) {
			graphics.setColor(16777215);
			graphics.fillRect(1 + 2 * var1, 3 + 2 * var1, 130, var0 - 3);
			graphics.setColor(241130);
			graphics.drawRect(1 + 2 * var1, 3 + 2 * var1, 129, var0 - 3);
		}
		fillVerticalGradient(1, 3, 130, 43, 16777215, 11459583, 8);
		graphics.setColor(11459583);
		graphics.fillRect(1, 46, 130, var0 - 46);
		graphics.setColor(241130);
		graphics.drawRect(1, 3, 129, var0 - 3);
		drawSprite(21, 7, 7, 20, 0);
		drawSprite(21, 125, 7, 24, 0);
		return true;
	}

	private static void drawTitle() {
		String var1;
		boolean var2 = drawHeader();
		if (!suppressTitle && var2) {
			var1 = labels[cursorX];
			// Items 0 and 3 always use the caption in labels[46] rather than the one picked by
			// cursorX.
			if (itemIds[itemSlot] == 0 || itemIds[itemSlot] == 3) {
				var1 = labels[46];
			}
			graphics.setColor(16772710);
			textColor = 3158064;
			drawFlaggedText(1025, var1, 66, 11, 17);
		}
	}

	private static void onKeyStateChange(int var0) {
		// Key 4 loads a level and moves to phase 1 only on release and only once, because active
		// is cleared first.
		if (var0 == 4 && entryFlags[4] == 0) {
			if (active) {
				active = false;
				loadLevel();
				setPhase(1);
			}
		}
		// eventPlayed makes the event play once per press of key 0; it is reset when the key is
		// released.
		if (var0 == 0) {
			if (entryFlags[0] == 0) {
				eventPlayed = false;
			} else if (!eventPlayed) {
				playEvent(0, 0);
				eventPlayed = true;
			}
		}
	}

	private static void drawScoreBar(int var0) {
		boolean var1 = false;
		boolean var2 = false;
		if (var0 == 5) {
			graphics.setColor(540784);
			drawWrappedLines(0, 4, 46, cursorPos);
			var2 = false;
			if (cursorPos > 0) {
				var2 = true;
			}
			var1 = false;
			// The down arrow shows only while lines remain below the visible window of labelCount
			// lines.
			if (cursorPos + labelCount < labelIndex) {
				var1 = true;
			}
			drawScrollArrows(var2, var1);
			// After a new high score the right soft key label changes from 6 to 35.
			drawSoftKeys(-1, newHighScore ? 35 : 6);
		}
	}

	private static void handleSelectKey(int var0, int var1) {
		if (var1 == 5) {
			if (matchKey(var0, 59)) {
				newHighScore = false;
				runAction(13, 1);
			} else if (matchKey(var0, 131088)) {
				// Scrolling is clamped to 0..maxScroll, so extra presses at either end have no
				// effect.
				++cursorPos;
				if (cursorPos > maxScroll) {
					cursorPos = maxScroll;
				}
			} else if (matchKey(var0, 131086)) {
				--cursorPos;
				if (cursorPos < 0) {
					cursorPos = 0;
				}
			}
		}
	}

	private static void checkStartPrompt(int var0) {
		if (var0 == 0) {
			if (!eventPlayed) {
				if (entryFlags[0] == 1) {
					playEvent(0, 0);
					eventPlayed = true;
				}
			}
		}
	}

	private static void startNewGame(int var0) {
		if (var0 == 5) {
			loadScores(0);
			cursorPos = 0;
			// The text box height is the space between the header at 46 and the soft key row.
			textInput(0, decodeName(), 124, 175 - fontHeight(1024) - 3 - 46, true);
		}
	}

	private static String defaultPlayerName() {
		return "Jill";
	}

	private static int initialScore() {
		return 0;
	}

	/** Default high score for the given table rank (0 is the top entry). */
	private static int defaultScore(int var0) {
		switch (var0) {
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
	private static String decodeName() {
		StringBuffer buffer = new StringBuffer();
		// Ranks 0..9 each fill placeholder 1 from scoreDigits[rank + 10], placeholder 2 with the
		// name, and placeholder 3 with the score in scoreDigits[rank].
		for (int var0 = 0; var0 < 10; var0++) {
			buffer.append(fillPlaceholder(
					fillPlaceholder(
							fillPlaceholder(labels[48], new StringBuffer().append(scoreDigits[var0 + 10]).toString(), 1),
							new StringBuffer().append(labels2[var0]).toString(), 2),
					new StringBuffer().append(scoreDigits[var0]).toString(), 3));
		}
		return buffer.toString();
	}

	private static String loadHighScoreName() {
		String var0 = "";
		byte[] var1;
		if ((var1 = readRecord("hsname")) != null) {
			try {
				inBuffer = new ByteArrayInputStream(var1);
				recordReader = new DataInputStream(inBuffer);
				var0 = recordReader.readUTF();
				// The streams are cleared after use so the static fields hold no record data
				// between calls.
				inBuffer = null;
				recordReader = null;
			} catch (Exception var2) {
				// an unreadable record leaves the name empty
			}
		}
		return var0;
	}

	private static void saveHighScoreName(String var0) {
		try {
			outBuffer = new ByteArrayOutputStream();
			recordWriter = new DataOutputStream(outBuffer);
			recordWriter.writeUTF(var0);
			byte[] var1 = outBuffer.toByteArray();
			outBuffer = null;
			recordWriter = null;
			writeRecord("hsname", var1);
		} catch (Exception var2) {
			// the name is simply not stored
		}
	}

	private static void onGameOver(int var0) {
		loadScores(0);
		newHighScore = false;
		// A score only enters the table when it beats the tenth entry; an equal score does not.
		if (var0 > scoreDigits[9]) {
			infoText = loadHighScoreName();
			// The stored name is built from labels[28] and the last saved name, using limits 32
			// and 8.
			String var1 = joinField(labels[28], infoText, 32, 8);
			insertScore(0, var1, var0, 0, 0, null);
			// The name is saved before saveScores so the next entry starts from it.
			saveHighScoreName(var1);
			setScreen(5);
			newHighScore = true;
			saveScores();
		}
	}

	private static void drawNameEntry() {
		int var0 = 0;
		int var2 = 0;
		for (var0 = 0; var0 < 176; var0 += 13) {
			for (var2 = 0; var2 < 132; var2 += 13) {
				drawSprite(20, var2, var0, 20, 0);
			}
		}
		var2 = nameWidth;
		var0 = 66 - (var2 >> 1) + 3;
		// A name wider than 130 pixels is clipped to the screen width and drawn from x = 3 instead
		// of centred.
		if (var2 > 130) {
			var2 = 130;
			var0 = 3;
		}
		int var9 = fontHeight(0);
		int var4 = 66 - (var2 >> 1);
		String var6 = currentName;
		new StringBuffer().append(displayCounter).toString();
		graphics.setColor(540784);
		drawFlaggedText(0, labels[28], 66, 11, 17);
		int var8;
		// The entry box never sits above y = 79, even with a small font.
		if ((var8 = 11 + var9 + (var9 >> 3)) < 79) {
			var8 = 79;
		}
		int var5 = var8 + 9 - (var9 >> 1);
		graphics.setColor(16777079);
		graphics.fillRect(var4, var8, var2 - 1, 17);
		graphics.setColor(4737088);
		graphics.drawRect(var4, var8, var2 - 1, 17);
		graphics.setColor(540784);
		drawFlaggedText(0, var6, var0, var5, 20);
		String var7;
		int var10;
		int var12;
		// underline the next free position, or the last typed character while it is fresh or the name is full
		if ((var10 = (var7 = currentName).length()) < 8 && (var10 <= 0 || animTick2 - lastTypeTime > 1000)) {
			var12 = textWidth(0, "_");
		} else {
			var12 = textWidth(0, var7.substring(var10 - 1, var10));
			var7 = var7.substring(0, var10 - 1);
		}
		int var13 = var0 + textWidth(0, var7);
		int var11 = var5 + var9;
		graphics.drawLine(var13, var11, var13 + var12, var11);
		drawSoftKeys(33, 31);
	}

	public GameScreen() {
		super(false);
	}

	public GameScreen(GameMidlet var1) {
		super(false);
		midlet = var1;
		instance = this;
		// Full screen mode is set before the thread is created, so the canvas size is final before
		// run starts.
		setFullScreenMode(true);
		gameThread = new Thread(this);
	}
}
