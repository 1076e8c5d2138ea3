import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
	public static short[][] shortTables;
	public static byte[] resourceBuffer = new byte[18588];
	public static int[] soundIds;
	public static int[] imageOffsets = new int[419];
	public static int pressedKey;
	public static int inputMode;
	public static Player musicPlayer;
	public static Font boldFont = Font.getFont(64, 1, 0);
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static int lineHeight;
	public static int requestedScreen = -1;
	public static int screenX = 0;
	public static int screenY = 0;

	// Screen dimensions
	public static int screenWidth = 132;
	public static int screenHeight = 176;

	public static int currentTime;
	public static int frameDelta;
	public static int frameStart;
	public static int frameCount;
	public static int keyState;
	public static int keysReleased;

	// Persistent settings record
	public static byte[] settings;
	public static short[] menuData;
	public static boolean soundsLoaded;
	public static boolean imagesLoaded;
	public static int inputDelay;
	public static String[] texts = new String[319];
	public static boolean[] menuFlags = new boolean[20];
	public static int menuDepth = 0;
	public static Graphics graphics;
	public static boolean isPaused;
	public static ByteArrayOutputStream saveStream;
	public static DataOutputStream saveStreamData;
	public static ByteArrayInputStream loadStream;
	public static DataInputStream loadStreamData;
	public static boolean musicReady;
	public static boolean vibrationEnabled;
	public static boolean needsRepaint;
	public static boolean fullRepaint;
	public static boolean menuClosed;
	public static int[] softKeys = new int[5];
	public static int boardWidth;
	public static int boardHeight;
	public static int boardOffsetX;
	public static int boardOffsetY;
	public static int tileSize;
	public static int cursorX;
	public static int cursorY;
	public static int comboCount;
	public static int[] tileTypes;
	public static int matchCount;
	public static int fallCount;
	public static int listMax;
	public static int listTop;
	public static int listVisible;
	public static int scrollOffset;
	public static int dropSpeed;
	public static int swapTimer;
	public static int listIndex;
	public static byte[] boardCells;
	public static byte[] cellStates;
	public static int transitionEndTime;
	public static int musicTrack;
	public static int transitionType;
	public static int transitionStep;
	public static int messageY;
	public static int titleEndTime;
	public static int timerStart;
	public static int timerLength;
	public static int timerLeft;
	public static boolean levelStarted;
	public static int money;
	public static int selectedSlot;

	// Slot types
	public static int[] slotTypes;
	// Slot indexes
	public static int[] slotIndexes;
	// Slot clip animation
	public static boolean[] slotDirty;
	// Slot values
	public static int[] slotOldValues;
	public static int[] slotFrames;
	public static int[] slotStates;
	public static int[] slotTimers;
	public static int[] primaryUpgrades;
	public static int[] secondaryUpgrades;
	public static int[] weaponLevels;
	public static int[] toolLevels;
	public static int specialUpgrade;
	public static int effectX;
	public static int effectY;
	public static int effectTimer;
	public static int counterLevel;
	public static int messageEndTime;
	public static int messageId;
	public static int hintX;
	public static int hintY;
	public static int hintTimer;
	public static int world;
	public static int worldBackground;
	public static int activeEffect;
	public static int effectParam;
	public static int effectFrame;
	public static int cursorTimer;
	public static int cursorFrame;
	public static int swapTargetX;
	public static boolean tutorialActive;
	public static boolean tutorialSkipped;
	public static int tutorialNextStep;
	public static int tutorialStep;
	public static int swapTargetY;
	public static boolean tutorialWaiting;
	public static int scoreMultiplier;
	public static int chainLength;
	public static int bestChain;
	public static int clearedTiles;
	public static int bonusTimer;
	public static int bonusValue;
	public static int shakeTimer;
	public static int shakeOffset;
	public static int flashTimer;
	public static int flashColor;
	public static int levelTime;
	public static int levelStartMoney;
	public static int shopSelection;
	public static int shopItemCount;
	public static boolean shopClosed;
	// Shop entries as triples of type, value and index
	public static int[] shopEntries;
	public static int purchaseTime;
	public static int purchaseEndTime;
	public static int progressBar;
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
	public static int lastLoadTime;
	public static int loadStep;
	public static int loadAnimStart;
	public static int menuScroll;
	public static boolean menuMusicStarted;
	public static int menuWidth;
	public static boolean loadPending;
	public static int splashLogoEnd;
	public static int splashTitleEnd;
	public static int splashEnd;
	public static boolean resourcesReady;
	public static int introColor;
	public static int introColorDelta;
	public static int splashBlinkTime;
	public static int introColorStart;
	public static int introColorEnd;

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
		if ((price = getPrice(type, value, 1)) <= money || free) {
			if (!free) {
				money -= price;
			}
			if (type == 9) {
				int index = shopEntries[3 * shopSelection + 2];
				toolLevels[index] = value;
			} else if (type == 3 && value > 0) {
				int index = shopEntries[3 * shopSelection + 2];
				// The weapon's old level is stored in the first matching slot before weaponLevels
				// is overwritten, so the slot can animate from old to new value; the order of
				// these two steps matters.
				for (int slot = 0; slot < 18; slot++) {
					if (slotTypes[slot] == 3 && slotIndexes[slot] == index) {
						slotOldValues[slot] = weaponLevels[index];
						slotDirty[slot] = true;
						break;
					}
				}
				weaponLevels[index] = value;
			} else {
				int slot;
				// The slot that is already selected is not marked dirty.
				if ((slot = findSlot(type, value)) != selectedSlot) {
					slotDirty[slot] = true;
				}
			}
			playSound(1, 1);
			purchaseTime = gameTime;
			purchaseEndTime = gameTime + 2000;
		}
		// Runs even when nothing was bought, so an empty shop closes on any buy attempt.
		if (shopItemCount <= 0) {
			shopClosed = true;
		}
	}

	private static void handleShopInput(int key) {
		if (isKeyPressed(key, 62)) {
			shopClosed = true;
		}
		if (isKeyPressed(key, 59)) {
			buySelectedItem(false);
		}
		if (isKeyDown(131076) && shopItemCount > 1) {
			moveShopSelection(-1);
		}
		if (isKeyDown(131078) && shopItemCount > 1) {
			moveShopSelection(1);
		}
		if (isKeyDown(131072) && listIndex > 0) {
			scrollList(4);
		}
		if (isKeyDown(131074) && listIndex < listMax) {
			scrollList(2);
		}
	}

	private static void resetLifeBar() {
		lifeLostTime = -1;
		progressBar = 0;
	}

	// Moves the progress bar a quarter of the way towards the current score
	private static void updateProgressBar() {
		int target;
		// Target width is 34 pixels at exactly the level's target score, capped at 36 so a higher
		// score slightly overfills the bar; levelTable entry 4 * (level - 1) + 1 must not be zero.
		if ((target = 34 * getLevelScore() / levelTable[4 * (level - 1) + 1]) > 36) {
			target = 36;
		}
		int step = 0;
		// Step is a quarter of the gap, at least 1 pixel, so the bar eases in and still reaches
		// the target; a gap of 10 moves 2, a gap of 3 moves 1.
		if (progressBar < target && (step = target - progressBar >> 2) == 0) {
			step = 1;
		}
		// Arithmetic shift of a negative gap rounds toward minus infinity, so a gap of -1 to -3
		// gives -1 rather than 0 and the bar can still shrink; the check to -1 covers a gap of
		// exactly -4..-1 only when the shift yields 0, which it never does for negatives.
		if (progressBar > target && (step = target - progressBar >> 2) == 0) {
			step = -1;
		}
		progressBar += step;
		if (progressBar < 0) {
			progressBar = 0;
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
			drawImage(123, x, 176, 36, 0);
		}
		graphics.setColor(9906217);
		graphics.drawLine(0, 159, 132, 159);
		if (!tutorialActive) {
			drawImage(306, 44, 168, 20, 0);
			for (int x = 48; x < 76; x += 4) {
				drawImage(307, x + 0, 168, 20, 0);
			}
			drawImage(308, 80, 168, 24, 0);
			// The clip width equals progressBar, so the filled bar images drawn over the empty
			// ones show only up to the current progress; the clip is reset to the full screen
			// afterwards.
			setClip(44, 168, progressBar, 6);
			drawImage(303, 44, 168, 20, 0);
			for (int x = 48; x < 76; x += 4) {
				drawImage(304, x + 0, 168, 20, 0);
			}
			drawImage(305, 80, 168, 24, 0);
		}
		setClip(0, 0, 132, 176);
		if (!tutorialActive) {
			int score;
			if ((score = getLevelScore()) < 0) {
				score = 0;
			}
			drawImage(58, 4, 176, 36, 0);
			drawNumber(score, 12, 175, 48, 36, -1);
		}
		drawImage(122, 130, 174, 40, 0);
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
						drawImage(117, x + 0, 175, 40, 0);
						drawImage(115, x + dropX + 0, 175 + dropY, 40, 0);
					} else {
						// For the first 250 ms the life stays full, then it alternates every 250
						// ms between full and empty until the drop starts.
						if (gameTime > lifeLostTime + 250 && gameTime % 500 < 250) {
							image = 117;
						}
						drawImage(image, x + 0, 175, 40, 0);
					}
				} else {
					drawImage(image, x + 0, 175, 40, 0);
				}
				life++;
				x += 7;
			}
			return;
		}
	}

	private static void loadLevelData() {
		resetLevel();
		levelTable = loadShorts(0, 62, 3032, (short[]) null);
		loadBoard();
		loadTiles();
		loadEffects();
		loadBackground();
		loadTimer();
	}

	private static void resetLevelState() {
		resetBoard();
		resetMessage();
		resetEffects();
		clearActiveEffect();
		resetLifeBar();
		resetCursor();
		resetSelection();
		resetTimer();
		resetMatches();
		resetHints();
		resetCountdown();
		resetPopups();
	}

	private static void initGame() {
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
	 * then lives, three primary, three secondary, two interleaved weapon/tool pairs, special,
	 * bonus flag, extra flag and counter level as bytes.
	 */
	private static void saveGame(int savedLevel, int score, int savedLives) {
		// The save flag is cleared first and only set again after the record is written, so a
		// failed write leaves no half-valid save advertised; any exception is swallowed.
		settings[6] = 0;
		try {
			saveStream = new ByteArrayOutputStream();
			saveStreamData = new DataOutputStream(saveStream);
			saveStreamData.writeInt(savedLevel);
			saveStreamData.writeInt(score);
			saveStreamData.writeInt(money);
			saveStreamData.writeByte(savedLives);
			for (int index = 0; index < 3; index++) {
				saveStreamData.writeByte(primaryUpgrades[index]);
			}
			for (int index = 0; index < 3; index++) {
				saveStreamData.writeByte(secondaryUpgrades[index]);
			}
			for (int index = 0; index < 2; index++) {
				saveStreamData.writeByte(weaponLevels[index]);
				saveStreamData.writeByte(toolLevels[index]);
			}
			saveStreamData.writeByte(specialUpgrade);
			DataOutputStream bonusOut = saveStreamData;
			int bonusMissing = 0;
			if (findSlotByType(6, 0) == -1) {
				bonusMissing = 1;
			}
			// Writes 1 when a slot of type 6 exists and 0 when it does not; type 7 below follows
			// the same rule.
			bonusOut.writeByte(1 - bonusMissing);
			DataOutputStream extraOut = saveStreamData;
			int extraMissing = 0;
			if (findSlotByType(7, 0) == -1) {
				extraMissing = 1;
			}
			extraOut.writeByte(1 - extraMissing);
			saveStreamData.writeByte(counterLevel);
			byte[] data = saveStream.toByteArray();
			saveStream = null;
			saveStreamData = null;
			writeRecord("savegame", data);
			settings[6] = 1;
			settings[3] = (byte) savedLevel;
			saveSettings();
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
				loadStream = new ByteArrayInputStream(data);
				loadStreamData = new DataInputStream(loadStream);
				level = loadStreamData.readInt();
				totalScore = loadStreamData.readInt();
				money = loadStreamData.readInt();
				lives = loadStreamData.readByte();
				for (int slot = 0; slot < 18; slot++) {
					clearSlot(slot);
				}
				// The base slot of type 5 is always added, whatever the record holds.
				addSlot(5, makeBaseSlot());
				for (int index = 0; index < 3; index++) {
					byte value;
					// A negative byte marks an item that is not owned, so no slot is added for it.
					if ((value = loadStreamData.readByte()) >= 0) {
						addSlot(1, makePrimarySlot(index, value));
					}
				}
				for (int index = 0; index < 3; index++) {
					byte value;
					if ((value = loadStreamData.readByte()) >= 0) {
						addSlot(2, makeSecondarySlot(index, value));
					}
				}
				for (int index = 0; index < 2; index++) {
					byte value;
					if ((value = loadStreamData.readByte()) >= 0) {
						addSlot(3, makeWeaponSlot(index, value));
					}
					byte toolValue;
					if ((toolValue = loadStreamData.readByte()) >= 0) {
						addSlot(9, makeToolSlot(index, toolValue));
					}
				}
				byte value;
				if ((value = loadStreamData.readByte()) >= 0) {
					addSlot(4, makeSpecialSlot(value));
				}
				if (loadStreamData.readByte() == 1) {
					addSlot(6, makeBonusSlot());
				}
				if (loadStreamData.readByte() == 1) {
					addSlot(7, makeExtraSlot());
				}
				addSlot(8, makeCounterSlot(loadStreamData.readByte()));
				loadStream = null;
				loadStreamData = null;
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	private static void deleteSave() {
		settings[6] = 0;
		updateContinueItem();
		saveSettings();
	}

	private static void startGame() {
		gameTime = 0;
		gameTimeStep = 0;
		gameStopped = false;
		fullRepaint = true;
		loadImages(2);
		loadSounds(3);
		setInputMode(1);
		resetLevelState();
		// Levels 2 to 48 resume at the level-intro state in their world of 12 levels; level 1 or
		// anything outside that range starts over from the title.
		if (level > 1 && level <= 48) {
			setWorld((level - 1) / 12);
			setGameState(5);
			return;
		}
		setWorld(0);
		resetProgress();
		setGameState(7);
	}

	private static void endGame() {
		submitScore(totalScore);
		resetProgress();
		gameStopped = true;
	}

	private static void resetProgress() {
		totalScore = 0;
		level = 1;
		lives = 4;
		gameState = 0;
		resetSlots();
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

	private static void handleGameInput(int key) {
		if (gameState == 10) {
			handleShopInput(key);
			return;
		}
		if (isKeyPressed(key, 59)) {
			openPauseMenu();
			return;
		}
		if (gameState == 1) {
			if (tutorialActive && tutorialWaiting && !isHintShown()) {
				if (isKeyPressed(key, 262152)) {
					if (listIndex < listMax) {
						nextTutorialPage(1);
					} else if (tutorialNextStep != -1) {
						advanceTutorial();
					} else {
						tutorialWaiting = false;
					}
					playClickSound();
				}
				if (isKeyPressed(key, 131072) && listIndex > 0) {
					scrollList(4);
				}
				if (isKeyPressed(key, 131074) && listIndex < listMax) {
					scrollList(2);
				}
				return;
			}
			if (isHintShown() && isKeyPressed(key, 327704)) {
				advanceTutorial();
				return;
			}
			if (activeEffect >= 0) {
				handleEffectInput(key);
			} else {
				if (isHintBlocking()) {
					if (!isKeyPressed(key, 131072)) {
						return;
					}
					advanceTutorial();
				}
				if (isKeyPressed(key, 131076)) {
					moveCursor(-1, 0);
				} else if (isKeyPressed(key, 131078)) {
					moveCursor(1, 0);
				} else if (isKeyPressed(key, 131072)) {
					moveCursor(0, -1);
				} else if (isKeyPressed(key, 131074)) {
					moveCursor(0, 1);
				} else if (isKeyPressed(key, 112)) {
					moveCursor(-1, -1);
				} else if (isKeyPressed(key, 114)) {
					moveCursor(1, -1);
				} else if (isKeyPressed(key, 118)) {
					moveCursor(-1, 1);
				} else if (isKeyPressed(key, 120)) {
					moveCursor(1, 1);
				} else if (isKeyPressed(key, 131084)) {
					useSlot(getSelectedSlot());
				}
			}
			return;
		}
		if (gameState == 7) {
			handleTitleInput(key);
			return;
		}
		if (gameState == 6) {
			handleTransitionInput(key);
			return;
		}
		if (gameState == 5 || gameState == 3 || gameState == 9) {
			handleMessageInput(key);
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
				updateEffects();
				updateProgressBar();
				updateCursor();
				if (isLevelOver()) {
					finishLevel();
					// The level is won when the level score reaches the target score in the second
					// value of the level's four-entry row.
					if (getLevelScore() >= levelTable[4 * (level - 1) + 1]) {
						setGameState(3);
						break;
					}
					setGameState(9);
				}
				break;
			case 3:
				if (isBoardSettled()) {
					if (messageId == -1) {
						showMessage(0, 1);
					}
					updateMessage();
					if (messageEndTime != -1 && gameTime >= messageEndTime || messageId == -1) {
						level++;
						byte unlockedWorlds;
						// Each block of 12 levels unlocks one more world; reaching level 13 gives
						// 13 / 12 + 1 = 2 worlds. Settings are saved only when the count grows.
						if ((unlockedWorlds = (byte) (level / 12 + 1)) > settings[7]) {
							settings[7] = unlockedWorlds;
							saveSettings();
						}
						setGameState(6);
					}
				}
				break;
			case 5:
				updateMessage();
				if (messageEndTime != -1 && gameTime >= messageEndTime || messageId == -1) {
					// After level 1 the shop opens between the intro message and play; level 1
					// goes straight to the board and may start the tutorial.
					if (level > 1) {
						setGameState(10);
						break;
					}
					setGameState(1);
					startLevel();
					if (level == 1 && settings[4] == 1 && !tutorialSkipped) {
						startTutorial();
					}
				}
				break;
			case 6:
				updateTransition();
				if (transitionEndTime != -1 && gameTime >= transitionEndTime) {
					if (level > 48) {
						setGameState(7);
						break;
					}
					setGameState(5);
				}
				break;
			case 7:
				updateTitle();
				if (titleEndTime != -1 && gameTime >= titleEndTime) {
					if (level > 48) {
						setGameState(11);
						break;
					}
					setGameState(6);
				}
				break;
			case 9:
				if (isBoardSettled()) {
					if (messageId == -1) {
						if (lives <= 1) {
							showMessage(0, 4);
						} else {
							showMessage(0, 2);
						}
					}
					updateMessage();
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
				updateShop();
				if (shopClosed) {
					saveGame(level, money, lives);
					startLevel();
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
					levelStarted = true;
				}
				break;
			case 2:
				deleteSave();
				endGame();
				break;
			case 3:
				showEffect(4, -1);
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
					setWorld((level - 1) / 12);
				}
				if (level != settings[3]) {
					settings[3] = (byte) level;
					saveSettings();
				}
				showMessage(levelTable[4 * (level - 1) + 1], 0);
				startTimer(levelTable[4 * (level - 1)] * 1000);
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
				startTitle();
				break;
			case 9:
				showEffect(5, -1);
				// A failed level gives back no money earned during it.
				money = levelStartMoney;
				saveGame(level, totalScore, lives - 1);
				startLifeLost();
				break;
			case 10:
				openShop();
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

	private static void resetLoading() {
		lastLoadTime = 0;
		loadStep = 0;
		loadAnimStart = -1;
	}

	// Loads the next step at most every 400 ms
	private static void updateLoading() {
		// The first check also fires when currentTime has gone back below lastLoadTime, so a clock
		// reset does not stall loading.
		if (lastLoadTime > currentTime || currentTime - lastLoadTime > 400) {
			loadStep++;
			loadNextStep();
			lastLoadTime = currentTime;
		}
	}

	private static void drawLoading() {
		if (imagesLoaded) {
			for (int y = 0; y < 176; y += 13) {
				for (int x = 0; x < 132; x += 13) {
					drawImage(20, x, y, 20, 0);
				}
			}
		} else {
			graphics.setColor(7446955);
			graphics.fillRect(0, 0, 132, 176);
		}
		String text = texts[19];
		// Shows one to three dots, cycling with each load step.
		int dots = loadStep % 3;
		for (int dot = 0; dot <= dots; dot++) {
			text = new StringBuffer().append(text).append('.').toString();
		}
		graphics.setColor(2775432);
		drawString(0, text, 4, 175 - fontHeight(1024), 20);
		if (imagesLoaded && resourcesReady) {
			if (loadAnimStart == -1) {
				loadAnimStart = loadStep;
			}
			// A 7-step cycle: steps 1 to 4 switch the actor's parts one by one and step 6 hides
			// it, giving a blink at the end of each cycle.
			int animStep = (loadStep - loadAnimStart) % 7;
			int actor = createActor(0);
			if (animStep > 0) {
				slotStates[actor * 2] = 0;
			}
			if (animStep > 1) {
				slotFrames[actor * 2 + 1] = 1;
			}
			if (animStep > 2) {
				slotStates[actor * 2 + 1] = 1;
			}
			if (animStep > 3) {
				slotTimers[actor * 2 + 1] = 0;
			}
			if (animStep != 6) {
				drawActor(actor, 66, 88, true, -1, false);
			}
			updateActor(actor);
			return;
		}
	}

	private static void initMenu() {
		menuScroll = 0;
		menuMusicStarted = false;
		resourcesReady = false;
		menuWidth = stringWidth(0, "w");
		menuWidth *= 10;
	}

	private static void onLoadingDone() {
		updateContinueItem();
		resourcesReady = true;
		loadPending = false;
	}

	// Enables the continue menu item only when a save exists
	private static void updateContinueItem() {
		if (settings[6] == 1) {
			// Index 531 and bit 0 of index 534 are the continue item's entries in menuData; 0 with
			// the bit set enables it, 2 with the bit cleared disables it.
			menuData[531] = 0;
			short flags = menuData[534];
			menuData[534] = (short) (flags | 1);
			return;
		}
		menuData[531] = 2;
		short flags = menuData[534];
		menuData[534] = (short) (flags & ~1);
	}

	private static String getSoftKeyLabel(int key) {
		if (key == 1) {
			return texts[62];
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
			closeMenu(0);
			menuMusicStarted = false;
			// When settings[4] is 1 a new game always starts at level 1 without the world choice.
			if (settings[4] != 1) {
				// Lock the worlds that are not unlocked yet
				for (int world = 0; world < 4; world++) {
					short[] data = menuData;
					// Each menu entry holds four shorts from offset 529; entries 20 to 23 are the
					// world choices and their third short is the lock flag, 1 when locked.
					int index = 529 + ((20 + world) * 4 + 2);
					int unlocked = 0;
					if (settings[7] > world) {
						unlocked = 1;
					}
					data[index] = (short) (1 - unlocked);
				}
				openMenu(9);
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
			closeMenu(0);
			menuMusicStarted = false;
			loadGame();
			menuClosed = true;
		}
		if (command == 12) {
			menuClosed = true;
			stopGame();
		}
		if (command == 11) {
			closeMenu(0);
			menuMusicStarted = false;
			menuClosed = true;
		}
	}

	private static void startSplash() {
		// Menu music starts once per menu visit and only when settings[0] is 1.
		if (!menuMusicStarted && settings[0] == 1) {
			playSound(0, 0);
			menuMusicStarted = true;
		}
		splashLogoEnd = currentTime;
		splashTitleEnd = currentTime;
		splashEnd = currentTime;
		// The splash phases run 2000 ms each for logo and title, with 3000 ms more before the
		// splash ends: logo at +2000, title at +4000, end at +7000.
		splashLogoEnd += 2000;
		splashTitleEnd += 2000;
		splashEnd += 2000;
		splashTitleEnd += 2000;
		splashEnd += 2000;
		splashEnd += 3000;
		introColor = 4226703;
		introColorDelta = 14668;
		introColorStart = 321499;
		introColorEnd = 297602;
		splashBlinkTime = currentTime + 250;
	}
}
