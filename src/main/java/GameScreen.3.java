import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	public static short[][] shortTables;

	public static int[] gameValues = new int[419];

	public static int stateValue;

	public static int[] intTable;

	public static byte[][] byteTables;

	public static Font defaultFont = Font.getFont(0, 0, 8);

	public static int textColor;

	public static int offsetValue = 0;

	public static int screenHeight = 176;

	public static int keyValue;

	public static int animTick;

	public static int tickCount;

	public static boolean backspaceFlag;

	public static int modeValue;

	public static boolean optionFlag;

	public static int stepValue;

	public static byte[] menuFlags;

	// menu tables: screen entries from 464, screen index from 519, items (4 shorts each) from 529
	public static short[] menuData;

	public static int[] valueTable;

	public static boolean statusFlag;

	public static boolean modeFlag;

	public static boolean hideOverlay;

	public static String[] labels = new String[319];

	public static int[] slotValues = new int[20];

	public static boolean repaintRequested;

	public static Graphics graphics;

	public static boolean frameShown;

	public static ByteArrayOutputStream byteOut;

	public static DataOutputStream recordWriter;

	public static ByteArrayInputStream byteIn;

	public static DataInputStream recordReader;

	public static boolean gameStarted;

	public static boolean refreshLocked;

	public static boolean suspended;

	public static boolean firstFrame;

	public static boolean fullRepaint;

	public static Thread gameThread;

	public static GameScreen instance;

	public static boolean menuDrawn;

	public static boolean infoScreenActive;

	public static boolean textPageMode;

	public static int[] menuStack = new int[5];

	public static int[] cursorStack = new int[5];

	public static int[] visibleItems = new int[8];

	public static int menuDepth;

	public static int cursor;

	public static int itemCount;

	public static int menuType;

	public static int menuParam;

	public static int scrollTop;

	public static int textScroll;

	public static int visibleRows;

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

	public static int timerTicks;

	public static int titleTicks;

	
	/**
	 * Rebuilds the top menu's state from menuData. Type 0 collects items whose state is not 2
	 * (hidden), type 1 lays out text, and type 2 is a custom screen.
	 */
	private static void renderCurrentItem() {
		int id = menuStack[menuDepth];
		short a = menuData[519 + id];
		menuType = menuData[464 + a];
		menuParam = menuData[464 + (a + 1)];
		itemCount = 0;
		scrollTop = 0;
		if (menuType == 0) {
			int firstItemY = -1;
			for (int a1 = 3; a1 < menuData[464 + (a + 2)] + 3; a1++) {
				short c;
				if ((c = menuData[464 + (a + a1)]) != -1 && menuData[529 + (c * 4 + 2)] != 2) {
					visibleItems[itemCount] = c;
					if (firstItemY == -1 && menuData[529 + (c * 4 + 2)] == 0) {
						firstItemY = itemCount;
					}
					itemCount++;
				}
			}
			// If the kept cursor lands on a disabled item, it moves to the first enabled one. The
			// state is read using cursor as an item id, not as a visible position.
			if (menuData[529 + (cursor * 4 + 2)] != 0 && firstItemY > -1) {
				cursor = firstItemY;
			}
		} else if (menuType == 1) {
			String s = "";
			short i = menuData[464 + (a + 2)];
			short b = menuData[464 + (a + 3)];
			switch (i) {
				case 1:
					s = labels[b];
					if (id == 3) {
						s = s + "\n\n" + labels[56];
					}
					break;
				case 2:
					if (b < 256) s = buildScoreText(b);
					break;
				default:
					break;
			}
			// The text area is 124 wide and runs from y 46 down to just above the soft-key row,
			// leaving 3 pixels of gap.
			layoutWrappedText(0, s, 124, 175 - fontHeight(1024) - 3 - 46, false);
			textScroll = 0;
			itemCount++;
		} else if (menuType == 2) {
			setupCustomMenu(id);
		}
		checkStartPrompt(id);
	}

	
	/**
	 * Saves the current cursor so popState can return to it. The stack holds 5 levels and depth is
	 * not checked.
	 */
	private static void pushState(int a) {
		if (menuDepth >= 0) {
			cursorStack[menuDepth] = cursor;
		}
		menuDepth++;
		menuStack[menuDepth] = a;
		cursor = 0;
		renderCurrentItem();
	}

	
	/**
	 * Needs menuDepth to be at least 1 first; the cursor from the parent level is restored.
	 */
	private static void popState() {
		menuDepth--;
		cursor = cursorStack[menuDepth];
		renderCurrentItem();
	}

	
	private static int absValue(int a) {
		if (a < 0) {
			return -a;
		}
		return a;
	}

	
	private static void drawScrollArrows(boolean t, boolean b) {
		if (hideOverlay) {
			return;
		}
		// The arrow height is half the soft-key row height. Shift binds weaker than subtraction,
		// so this is (176 - rowTop) >> 1.
		int h = 176 - (175 - fontHeight(1024)) >> 1;
		int y = 176 - h;
		int size = h;
		y--;
		graphics.setColor(540784);
		if (t) {
			fillTriangle(67 - size, y - 1, 67, y - h - 1, 67 + size, y - 1);
		}
		if (b) {
			fillTriangle(67 - size, y + 1, 67, y + h + 1, 67 + size, y + 1);
		}
	}

	
	private static void drawSoftKeys(int l, int r) {
		if (hideOverlay) {
			return;
		}
		textColor = 3158064;
		graphics.setColor(16777215);
		if (l != -1) {
			drawFlaggedText(1024, labels[l], 4, 175 - fontHeight(1024), 20);
		}
		if (r != -1) {
			drawFlaggedText(1024, labels[r], 128, 175 - fontHeight(1024), 24);
		}
	}

	
	private static void drawMenu() {
		setClipRect(0, 0, 132, 176);
		if (textPageMode) {
			drawTitle();
			int y = 0;
			graphics.setColor(540784);
			drawWrappedLines(0, 4, 46, pageIndex * linesPerPage);
			boolean t = false;
			if (pageIndex > 0) t = true;
			boolean b = false;
			if (pageIndex < pageCount - 1) b = true;
			drawScrollArrows(t, b);
			drawSoftKeys(2, 3);
			return;
		}
		if (infoScreenActive) {
			drawTimerRing();
			drawSoftKeys(53, -1);
			return;
		}
		menuDrawn = true;
		drawTitle();
		int y = 46;
		int l = -1;
		int selry = 0;
		boolean t = false, b = false;
		int r;
		if (menuDepth > 0) {
			r = 6;
		} else if (gameStarted) {
			r = 9;
		} else {
			r = 8;
		}
		switch (menuType) {
			case 0:
				// Shows at most visibleRows items starting at scrollTop, one font line apart.
				for (int i = scrollTop; i < itemCount && i - scrollTop < visibleRows; i++) {
					int a1 = visibleItems[i] * 4;
					short kind = menuData[529 + a1];
					short ref = menuData[529 + (a1 + 1)];
					short state = menuData[529 + (a1 + 2)];
					short textId = menuData[529 + (a1 + 3)];
					String text = labels[textId];
					int color = 540784;
					if (kind == 4) {
						String prefix = text + " : ";
						if (menuFlags[ref] == 1) text = prefix + labels[10];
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
							l = 7;
						} else if (kind == 5) {
							int t1 = 0;
							if (menuFlags[ref] != 0) t1 = 1;
							l = t1 + 10;
						} else l = 5;
					}
					textColor = 0;
					graphics.setColor(color);
					drawFlaggedText(0, text, 66, y, 17);
					y += fontHeight(0);
				}
				if (scrollTop > 0) {
					t = true;
				}
				if (scrollTop < itemCount - visibleRows) {
					b = true;
				}
				drawScrollArrows(t, b);
				drawSoftKeys(l, r);
				return;
			case 1:
				graphics.setColor(540784);
				drawWrappedLines(0, 4, 46, textScroll);
				if (textScroll > 0) {
					t = true;
				}
				if (textScroll < maxScroll) {
					b = true;
				}
				drawScrollArrows(t, b);
				drawSoftKeys(-1, r);
				return;
			case 2:
				drawScoreBar(menuStack[menuDepth]);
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
				int j = -1;
				for (int l = 0; l < 10; l++) {
					if (scoreData[l + 10 * 4] == customOrderValue1) {
						j = l;
					}
				}
				if (j == -1) {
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
					if (j < i) {
						break;
					}
					if (j > i) {
						// Only the rows between the new slot and the old entry for the same custom
						// value move down; the old entry's row is overwritten, so the table never
						// holds that value twice.
						for (int k = j - 1; k >= i; k--) {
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

		int idx = 1;
		int oscore = -1;

		// equal custom scores share a rank number
		for (int k = 0; k < 10; k++) {
			// Rank numbers are 1-based. Tied custom scores reuse the rank of the first entry in
			// the tie, so ranks 1, 2, 2, 4 are possible. Entries without a custom value always get
			// their own position.
			if (scoreData[k] == oscore && scoreData[k + 10 * 4] != 0) {
				scoreData[k + 10] = idx;
			} else {
				scoreData[k + 10] = k + 1;
				idx = k + 1;
				oscore = scoreData[k];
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
				byteIn = new ByteArrayInputStream(data);
				recordReader = new DataInputStream(byteIn);
				// The read order must match saveScores: all 50 ints, then all 20 strings.
				for (int i = 0; i < scoreData.length; i++) {
					scoreData[i] = recordReader.readInt();
				}
				for (int i = 0; i < scoreNames.length; i++) {
					scoreNames[i] = recordReader.readUTF();
				}
				byteIn = null;
				recordReader = null;
				return true;
			}
			catch (Exception localException) {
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
		boolean done = false;
		try {
			byteOut = new ByteArrayOutputStream();
			recordWriter = new DataOutputStream(byteOut);
			for (int i = 0; i < scoreData.length; i++) {
				recordWriter.writeInt(scoreData[i]);
			}
			for (int i = 0; i < scoreNames.length; i++) {
				recordWriter.writeUTF(scoreNames[i]);
			}
			byte[] data = byteOut.toByteArray();
			byteOut = null;
			recordWriter = null;

			return writeRecord(new StringBuffer("420").append(scoreTable).toString(), data);
		}
		catch (Exception localException) {
		}
		return done;
	}

	
	private static void resetAllScores() {
		// resetScoreTable changes scoreTable, so the current table number is saved first and
		// restored afterwards.
		int t = scoreTable;
		for (int i = 0; i < 1; i++) {
			resetScoreTable(i);
		}
		scoreTable = t;
	}

	
	private static void resetScoreTable(int table) {
		if (scoreData == null) {
			scoreData = new int[10 * 5];
			scoreNames = new String[10 * 2];
		}
		scoreTable = table;

		for (int i = 0; i < 10; i++) {
			scoreData[i + 10] = i + 1;
			scoreData[i] = getScoreForRank(i);
			scoreData[i + 10 * 2] = getDefaultLevel();
			scoreNames[i] = getPlayerName();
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
		int textOff = 0;
		int caretBuffer = -1;
		int lastSpace = -1;
		int lastLine = 17;
		// Only 150 lines are kept, and the layout loop does not check lineCount against that
		// limit, so callers must keep texts short enough.
		for (int ii = 0; ii < 150; ii++) {
			lineTexts[ii] = null;
			lineValues[ii] = null;
		}
		System.gc();

		lineWidth = width;
		linesPerPage = height / fontHeight(font);
		if (linesPerPage < 1) {
			linesPerPage = 1;
		}
		lineCount = 0;
		String lStr = null;
		int lastColor = -1;
		int printable = 0;
		int modifier = (int) System.currentTimeMillis();
		layoutReady = false;
		for (; textOff < text.length(); textOff++) {
			// While layout runs, the screen is redrawn about every 250 ms, unless a started game
			// has locked refreshing.
			if ((!gameStarted || !refreshLocked && gameStarted)
					&& (int) (System.currentTimeMillis() - modifier) > 250) {
				refreshScreen();
				modifier = (int) System.currentTimeMillis();
			}
			int nextLine = 1;
			int wBreak = 0;
			int textEnd = textOff;
			int nextCtrl = -1;
			char replaceChar;
			if ((replaceChar = text.charAt(textOff)) != '\n') {
				if (replaceChar == '\u0014') {
					nextCtrl = 20;
				} else if (replaceChar == '\u0016') {
					nextCtrl = 17;
				} else if (replaceChar == '\u0015') {
					if (lastLine == 20 && lastColor < 0) {
						lStr = text.substring(caretBuffer + 1, textOff);
						lastColor = textOff;
						nextLine = 0;
						replaceChar = ' ';
					} else {
						nextCtrl = 24;
					}
				} else {
					printable = 1;
					nextLine = 0;
				}
			}
			// A control character seen before any printable text on the line only changes the
			// anchor. caretBuffer moves past it so it never shows up in the line text.
			if (printable == 0 && nextCtrl != -1) {
				lastLine = nextCtrl;
				nextLine = 0;
				nextCtrl = -1;
				caretBuffer++;
			} else if (nextLine == 0
					&& stringWidth(font, text.substring(caretBuffer + 1, textOff + 1)) >= lineWidth) {
				nextLine = 1;
				if (lastColor >= 0) {
					textEnd = lastColor;
					lastColor = -1;
					nextCtrl = 24;
				} else if (lastSpace != -1) {
					textEnd = lastSpace;
				} else {
					// With no space to break at, the word is cut before the current character.
					// wBreak backs caretBuffer up by one so that character starts the next line.
					textEnd = textOff - 1;
					wBreak = 1;
				}
			}
			if (replaceChar == ' ') {
				lastSpace = textOff;
			}
			if (nextLine == 0 && textOff == text.length() - 1) {
				nextLine = 1;
				textEnd = text.length();
			}
			if (nextLine != 0) {
				if (lastColor >= 0) {
					lineTexts[lineCount] = lStr;
					lineValues[lineCount] = text.substring(lastColor + 1, textEnd);
					lineAnchors[lineCount] = -65535;
					lastColor = -1;
				} else {
					lineTexts[lineCount] = text.substring(caretBuffer + 1, textEnd);
					lineAnchors[lineCount] = lastLine;
				}
				caretBuffer = textEnd;
				// textOff jumps to the break point and the loop's increment moves past it, so a
				// breaking space or newline is dropped from both lines.
				textOff = textEnd;
				if (wBreak != 0) {
					caretBuffer--;
				}
				lineCount++;
				lastSpace = -1;
				printable = 0;
				if (nextCtrl != -1) {
					lastLine = nextCtrl;
				}
				int t;
				if ((t = stringWidth(font, lineTexts[lineCount - 1])) > maxLineWidth) maxLineWidth = t;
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
		hideOverlay = false;
		System.gc();
	}

	
	private static void drawWrappedLines(int font, int x, int y, int firstLine) {
		if (!layoutReady) {
			return;
		}
		for (int i = firstLine; (i < firstLine + linesPerPage) && (i < lineCount); i++) {
			if (i >= 0 && i < 150) {
				int label = lineAnchors[i];
				int x1 = x;
				boolean hasValue = false;
				// Anchor -65535 marks a label/value line: the label is drawn with anchor 20 and
				// the value right-anchored one lineWidth further on.
				if (label == -65535) {
					label = 20;
					hasValue = true;
				}
				// Anchor bit 1 centres the line and bit 8 right-aligns it within lineWidth; anchor
				// 17 has bit 1 set and anchor 24 has bit 8 set.
				if ((label & 1) != 0) {
					x1 = x + (lineWidth >> 1);
				}
				if ((label & 8) != 0) {
					x1 = x + lineWidth;
				}
				drawFlaggedText(font, lineTexts[i], x1, y, label);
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
		int boxH;
		// Text shorter than the box is centred vertically.
		if ((boxH = lineCount * fontHeight(font)) < boxHeight) {
			textY += (boxHeight >> 1) - (boxH >> 1);
		}
		// Flags 4 and 8 shrink the box height to the text, but only for single-page text. Flags 1
		// and 2 shrink the width to the widest line.
		if (flags != 0) {
			if (pageCount == 1) {
				int rH = h - marginY * 2 - boxH;
				if (((flags & 4) != 0) && ((flags & 8) != 0)) {
					boxY += rH >> 1;
					boxHeight -= rH;
				} else if ((flags & 4) != 0) {
					textY = boxY + boxHeight - boxH;
					boxY = textY;
					boxHeight = boxH;
				} else if ((flags & 8) != 0) {
					textY = boxY;
					boxHeight = boxH;
				}
			}
			int r = w - marginX * 2 - maxLineWidth;
			if (((flags & 1) != 0) && ((flags & 2) != 0)) {
				boxX += r >> 1;
				boxWidth -= r;
			} else if ((flags & 1) != 0) {
				boxX += r >> 1;
				boxWidth -= r >> 1;
			} else if ((flags & 2) != 0) {
				boxWidth -= r >> 1;
			}
		}
		boxX -= marginX;
		boxY -= marginY;
		boxWidth += marginX * 2;
		boxHeight += marginY * 2;
		boxFont = font;
		boxScroll = 0;
	}

	
	private static boolean moveCursorVertical(int way) {
		if (way == 2 && ++boxScroll > maxScroll) {
			boxScroll = maxScroll;
			return false;
		}
		if (way == 4 && --boxScroll < 0) {
			boxScroll = 0;
			return false;
		}
		return true;
	}

	
	private static boolean moveCursorHorizontal(int way) {
		// Paging forward is refused only when it would pass the last line; the last page may then
		// show fewer lines than linesPerPage.
		if (way == 1 && (boxScroll += linesPerPage) > maxScroll + linesPerPage - 1) {
			boxScroll -= linesPerPage;
			return false;
		}
		if (way == 3 && (boxScroll -= linesPerPage) < 0) {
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
	 * text so far. refreshLocked is cleared meanwhile and restored at the end.
	 */
	private static String textInput(String header, String defaultText, int mode, int maxLength) {
		keyChars = loadBlock(0, 0, 51, (byte[]) null);
		keyCharOffsets = loadBlock(0, 51, 11, (byte[]) null);
		inputMaxLength = maxLength;
		inputText = (defaultText == null) ? "" : defaultText;
		charCycle = 0;
		textInputActive = true;
		inputDone = false;
		lastKeySlot = -1;
		lastKeyTime = animTick;
		boolean lowered = refreshLocked;
		refreshLocked = false;
		initLevel();
		firstFrame = true;
		fullRepaint = true;
		inputEdited = false;
		for (; (!inputDone) && gameThread != null; firstFrame = false) {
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
			updateFrame();
			drawFrame();
			if (gameThread == null) {
				break;
			}
			instance.paintScreen();
			// Waits until the frame has been shown and no further repaint was asked for.
			do {
				repaintRequested = false;
				try {
					Thread.yield();
				}
				catch (Exception ex) {
				}
			} while (!frameShown || repaintRequested);
		}

		keyChars = null;
		keyCharOffsets = null;
		textInputActive = false;
		refreshLocked = lowered;
		return inputText;
	}

	
	// multi-tap entry: repeated presses of one key within a second cycle through its characters
	private static void handleKey(int key) {
		if (matchesKey(key, 1)) {
			lastKeySlot = -1;
			return;
		}
		int idx;
		if ((idx = keyToSlot(key)) != -1) {
			initTextInput();
			if ((lastKeySlot == idx) && (animTick - lastKeyTime < 1000)) {
				// The cycle wraps after the key's character count, taken from the gap between
				// consecutive offsets, and the new character replaces the last one.
				if (++charCycle == keyCharOffsets[idx + 1] - keyCharOffsets[idx]) {
					charCycle = 0;
				}
				if (inputText.length() > 0) {
					inputText = inputText.substring(0, inputText.length() - 1);
				}
				inputText += (char) keyChars[keyCharOffsets[idx] + charCycle];
			}
			else if ((lastKeySlot != idx) || (animTick - lastKeyTime >= 1000)) {
				charCycle = 0;
				// At the length limit, the last character is replaced instead of appended.
				if (inputText.length() == inputMaxLength) {
					inputText = inputText.substring(0, inputText.length() - 1);
				}
				inputText += (char) keyChars[keyCharOffsets[idx] + charCycle];
			}
			lastKeyTime = animTick;
			lastKeySlot = idx;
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
				backspaceFlag = true;
			}
			lastKeyTime = animTick;
			lastKeySlot = -1;
		}
	}

	}
