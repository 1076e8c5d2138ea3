import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable
{

	public static short[][] shortTables;
	public static int[] valueTable;
	public static int[] stateData = new int[419];
	public static int[] extraValues;

	public static PlayerListener playerListener = new PlayerListener()
	{
		public final void playerUpdate(final Player player, final String event, final Object data)
		{
		}
	};

	public static Player player;
	public static int pendingIndex = -1;
	public static int queuedIndex = -1;
	public static int clipX = 0;
	public static int clipY = 0;
	public static int clipWidth = 132;
	public static int clipHeight = 176;
	public static int frameCount;
	public static int gameState;
	public static int nextState;
	public static int menuIndex;
	public static int menuCount;
	public static byte[] resourceData;
	public static int loadProgress;
	public static String[] texts = new String[319];
	public static int messageCount = 0;
	public static Graphics graphics;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static boolean paused;
	public static boolean running;
	public static boolean repaintNeeded;
	public static boolean menuActive;
	public static boolean dialogActive;
	public static boolean levelLoaded;
	public static boolean gameOver;
	public static int[] itemIds = new int[5];
	public static int[] itemCounts = new int[5];
	public static int[] effectTimers = new int[8];
	public static int cursorX;
	public static int cursorY;
	public static int cursorState;
	public static int scrollOffset;
	public static int scrollLimit;
	public static int keyCode;
	public static int keyRepeat;
	public static int lastKeyTime;
	public static int keyHoldTime;
	public static int[] lineWidths = new int[150];
	public static String[] textLines = new String[150];
	public static boolean waitingForInput;
	public static byte[] mapData;
	public static byte[] cellFlags;
	public static int[] spriteOffsets;
	public static String infoText;
	public static int[] spriteSizes;
	public static byte[] levelData;
	public static int money;
	public static int carried;
	public static boolean animating;
	public static boolean busy;
	public static int noneId;
	public static int[] slotKinds;
	public static int[] slotIndices;
	public static int[] previousLevels;
	public static int deadline;
	public static int emptyMarker;
	public static int[] pairBase;
	public static int[] pairColor;
	public static int[] pairExtra;
	public static int[] targetLevel;
	public static int[] finishedTarget;
	public static int[] activeTarget;
	public static int[] targetStart;
	public static int[] targetEnd;
	public static int[] effectLevel;
	public static int[] effectPair;
	public static int[] effectColor;
	public static int[] effectStart;
	public static int[] effectEnd;
	public static int[] slowLevel;
	public static int[] slowPair;
	public static int[] slowValue;
	public static int[] slowStart;
	public static int[] slowEnd;
	public static int[] doorLevel;
	public static boolean bossAlive;
	public static int baseIcon;
	public static int cursorSlot;
	public static int extraLevel;
	public static int[] customerType;
	public static int[] customerState;
	public static int[] orderTime;
	public static int[] stateTime;
	public static int[] customerOrder;
	public static int[] customerPayment;
	public static short[] glyphTable;
	public static int waveIndex;
	public static boolean active;
	public static int deadlineAlt;
	public static int lostMoney;
	public static int damageDealt;
	public static int fundsExpense;
	public static int bonus;
	public static int bossSpawnTime;
	public static int remaining;
	public static int passedCount;
	public static int particleDelayUntil;
	public static short[] enemyTable;
	public static int levelNumber;
	public static int now;
	public static int deltaTime;
	public static String titleText;

	/**
	 * Advances the customer seated at this slot by its state. States 1 and 2 only charge items.
	 * State 3 settles a matching carried order. State 5 pays out and frees the order. Each
	 * glyphTable row holds 8 shorts per customer type, so (type << 3) + k reads field k of that
	 * row.
	 */
	private static void updateTower(final int slot)
	{
		int customer = slotIndices[slot];
		switch (customerState[customer])
		{
			case 1:
				// A pending animation consumes this update: the customer is charged the type's
				// field-4 amount and the state stays unchanged.
				if (animating)
				{
					animating = false;
					chargeItem(customer, (int) glyphTable[(customerType[customer] << 3) + 4]);
				}
				else
				{
					// The order becomes ready after field 1 of the type row, counted in seconds.
					// For example, field 1 = 3 gives now + 3000 ms.
					customerState[customer] = 2;
					orderTime[customer] = now + 1000 * glyphTable[(customerType[customer] << 3) + 1];
					chargeItem(customer, 1);
				}
				break;
			case 2:
				if (animating)
				{
					animating = false;
					chargeItem(customer, (int) glyphTable[(customerType[customer] << 3) + 4]);
				}
				break;
			case 3:
				if (!selectionChanged())
				{
					if (animating)
					{
						animating = false;
						chargeItem(customer, (int) glyphTable[(customerType[customer] << 3) + 4]);
					}
					break;
				}
				if (pairsEqual(customerOrder[customer], carried))
				{
					// The reward grows in steps of 50 alpha. For example, alpha 120 and field 3 =
					// 10 give (1 + 2) * 10 = 30 on top of the order's slot cost.
					final int reward = (1 + computeAlpha(customer, now) / 50) * glyphTable[(customerType[customer] << 3) + 3] * 1;
					customerPayment[customer] = computeSlotCost(customerOrder[customer]) + reward;
					// The carried pair is freed and replaced by emptyMarker. This keeps the same
					// pair from being delivered twice.
					resetPair(carried);
					carried = emptyMarker;
					customerState[customer] = 4;
					stateTime[customer] = now + 2000;
					break;
				}
				break;
			case 4:
				break;
			// Payout is skipped while active is set, but the order is still freed and the customer
			// still moves to state 6.
			case 5:
				if (!active)
				{
					money += customerPayment[customer];
					final int cost = computeSlotCost(customerOrder[customer]);
					// The tip is whatever the payment holds beyond the slot cost. Tips of 5 or
					// more get the texts[140] caption; smaller ones get a plain queued number.
					final int tip = customerPayment[customer] - cost;
					bonus += tip;
					damageDealt += cost;
					// Screen position of this seat. Seats with a higher index sit higher and
					// further left. For customer 0: left = 17 + 4 * 3 = 29, top = 54 + 4 * 14 =
					// 110, and yPos = 110 + (124 - 110) / 2 = 117.
					final int left = 17 + (5 - customer - 1) * 3 + 0;
					final int top = 54 + (5 - customer - 1) * 14;
					final int yPos = top + (54 + (5 - customer) * 14 - top >> 1);
					final int xCenter = left + (17 + (5 - customer - 1) * 3 + (5 - customer - 1) / 2 + 20 - left >> 1);
					if (tip >= 5)
					{
						showMessage(xCenter, yPos, cost + tip, texts[140]);
					}
					else
					{
						queueMessage(xCenter, yPos, cost + tip);
					}
				}
				resetPair(customerOrder[customer]);
				customerOrder[customer] = emptyMarker;
				customerState[customer] = 6;
				stateTime[customer] = now;
				// The boss is triggered at most once, because bossSpawnTime stays -1 until set. It
				// fires when the balance reaches field 1 of this level's 4-short row in
				// enemyTable. levelNumber is 1-based.
				if (bossSpawnTime == -1 && computeBalance() >= enemyTable[4 * (levelNumber - 1) + 1])
				{
					bossSpawnTime = now;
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
	private static void updateUnit(final int customer)
	{
		if (isFinished() && customerState[customer] < 4)
		{
			// While isFinished() holds, deadlines of customers below state 4 are pushed forward by
			// the frame time, so they do not run down during that period.
			final int[] array = stateTime;
			final int index = customer;
			array[index] += deltaTime;
		}
		if (customerState[customer] == 4)
		{
			if (now > stateTime[customer])
			{
				customerState[customer] = 5;
			}
			return;
		}
		if (customerState[customer] == 6)
		{
			// A departed customer stays visible for 700 ms before its seat can be compacted.
			if (now < stateTime[customer] + 700)
			{
				return;
			}
			// Compaction waits while any later seat is still on the path or is in state 4 or 5.
			// Shifting seats then would move a customer who is being served or paid.
			int next = customer + 1;
			while (next < 4)
			{
				int found;
				if ((found = findSlot(0, next)) != -1 && containsPathNode(found) || customerState[next] == 4 || customerState[next] == 5)
				{
					break;
				}
				++next;
			}
			if (next != 4)
			{
				return;
			}
			resetItem(customer);
			// The customers above this seat slide down one place each, keeping their order, so
			// occupied seats stay contiguous from 0.
			int target = customer;
			int source = customer + 1;
			while (source < 4)
			{
				if (customerState[source] != 0)
				{
					moveItem(target, source);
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
			if (customerState[customer] == 2 && now > orderTime[customer])
			{
				customerState[customer] = 3;
				int pair = -1;
				// While active is set, every new order is a fixed pair with base 3 and color 2.
				if (active)
				{
					final int unusedA = 0;
					final int unusedB = 0;
					pair = addPair(3);
					pairColor[pair * 2] = 2;
				}
				else if (hitRecently() && nextRandom() % 4 == 0
						&& (levelNumber > 10 || pairBase[cursorSlot * 2 + 1] == -1))
				{
					// The order copies the pair at cursorSlot, both halves. A missing color is
					// replaced with a random one from 0 to 3.
					pair = addPair(pairBase[cursorSlot * 2]);
					for (int k = 0; k < 2; ++k)
					{
						pairBase[pair * 2 + k] = pairBase[cursorSlot * 2 + k];
						pairColor[pair * 2 + k] = pairColor[cursorSlot * 2 + k];
						pairExtra[pair * 2 + k] = pairExtra[cursorSlot * 2 + k];
					}
					if (pairColor[pair * 2] == -1)
					{
						final int color = nextRandom() % 4;
						pairColor[pair * 2] = color;
					}
				}
				if (pair == -1)
				{
					// Field 5 of the type row caps the order size. The part count runs from 2 to
					// field5 (inclusive), so field 5 must be at least 2 or the modulo divides by
					// zero. Counts of 4 or more add a second half; counts of 3 or 5 may add an
					// extra on the first or second half.
					final int parts = 2 + nextRandom() % ((int) (glyphTable[(customerType[customer] << 3) + 5] - 1));
					final int base = nextRandom() % 4;
					final int color = nextRandom() % 4;
					pair = addPair(base);
					pairColor[pair * 2] = color;
					if (parts >= 4)
					{
						final int secondBase = nextRandom() % 4;
						pairBase[pair * 2 + 1] = secondBase;
						final int secondColor = nextRandom() % 4;
						pairColor[pair * 2 + 1] = secondColor;
					}
					if (findSlot(3, 0) >= 0)
					{
						int choices = 1;
						if (doorLevel[0] != -1)
						{
							// With door level d, extras range over 0 to d + 1. A missing door (-1)
							// allows only 0.
							choices = 1 + (doorLevel[0] + 1);
						}
						final int extra = nextRandom() % choices;
						if (parts == 3)
						{
							pairExtra[pair * 2] = extra;
						}
						else if (parts == 5)
						{
							pairExtra[pair * 2 + 1] = extra;
						}
					}
				}
				if (pair >= 0)
				{
					customerOrder[customer] = pair;
				}
			}
			final int alpha = computeAlpha(customer, now);
			final int previousAlpha = computeAlpha(customer, now - deltaTime);
			// Stage 25 fires once, on the frame where alpha drops from above 64 to 64 or below. It
			// is skipped if this same frame also passes below 24.
			if ((previousAlpha <= 24 || alpha > 24) && previousAlpha > 64 && alpha <= 64)
			{
				setStage(25, findSlot(0, customer));
			}
			if ((customerState[customer] == 3 || customerState[customer] == 2 || customerState[customer] == 1) && alpha <= 0)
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
	 * Spawns the next scripted customer. Entries start at enemyTable[192] as (type,
	 * delay-in-seconds) pairs. After every group of field 3 of the level row, the script index
	 * rewinds by one group and a 20 s pause is added.
	 */
	private static void spawnNextWave()
	{
		short type;
		final int slot = addItem(type = enemyTable[192 + 2 * passedCount]);
		customerState[slot] = 1;
		addSlot(0, slot);
		--remaining;
		++passedCount;
		deadlineAlt = now;
		if (remaining % enemyTable[4 * (levelNumber - 1) + 3] == 0)
		{
			passedCount -= enemyTable[4 * (levelNumber - 1) + 3];
			deadlineAlt += 20000;
		}
		deadlineAlt += 1000 * enemyTable[192 + 2 * passedCount + 1];
		for (int i = 0; i < 4; ++i)
		{
			if (i != slot && customerState[i] != 0 && customerState[i] != 4 && customerState[i] != 5)
			{
				// Types 28 to 31 test bit 2 of field 6, and types 32 to 35 test bit 4. Every other
				// waiting customer is charged +1 if the bit is set and -1 if not. Other types
				// affect no one.
				if (type >= 28 && type <= 31)
				{
					chargeItem(i, (glyphTable[(customerType[i] << 3) + 6] & 2) != 0 ? 1 : -1);
				}
				else
				{
					if (type < 32 || type > 35)
					{
						continue;
					}
					chargeItem(i, (glyphTable[(customerType[i] << 3) + 6] & 4) != 0 ? 1 : -1);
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
			if (pairBase[customer * 2 + i] != emptyMarker)
			{
				refund += 25;
			}
		}
		return refund;
	}

	/**
	 * Queues path actions for a tapped slot. A negative entry encodes the action, such as -4
	 * deliver, -5 link, -3 collect, or -6 flagged. If nothing was queued, the slot itself becomes
	 * a path node. The first entry is entered immediately unless it is a boss slot (kind 6).
	 */
	private static void planSlotActions(final int slot)
	{
		deadline = now;
		if (active && stageKind() == -1 && !needsSetup())
		{
			advancePhase();
			return;
		}
		if (active)
		{
			if (needsSetup())
			{
				return;
			}
			if (!matchesStage(slot))
			{
				return;
			}
			if (busy || getPathLength() > 0)
			{
				return;
			}
			if (isFirstStage())
			{
				advancePhase();
			}
		}
		if (slot == noneId)
		{
			return;
		}
		final int computeTargetValue = computeTargetValue();
		final int pathLength = getPathLength();
		// This holds when nothing is carried and no flag is set, meaning the player's hands are
		// free to collect a finished result.
		final boolean b = computeTargetValue == emptyMarker && !isFlagActive();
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
						if (computeTargetValue != emptyMarker)
						{
							if (pairsEqual(computeTargetValue, customerOrder[customer]))
							{
								pushPathEntry(slot, -4);
							}
							break;
						}
						if (isFlagActive())
						{
							pushPathEntry(slot, -6);
						}
						break;
					}
					if (state == 1)
					{
						if (isFlagActive())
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
						if (isFlagActive())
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
					if (b && finishedTarget[station] != emptyMarker)
					{
						pushPathEntry(slot, -3);
						break handled;
					}
					if (activeTarget[station] == emptyMarker && finishedTarget[station] == emptyMarker)
					{
						showDialog(1, slot);
						return;
					}
					break handled;
				}
				case 2:
				{
					final int station = slotIndices[slot];
					if (b && effectPair[station] != emptyMarker && !hasEffect(station))
					{
						pushPathEntry(slot, -3);
						break handled;
					}
					if (computeTargetValue != emptyMarker)
					{
						if (effectPair[station] != emptyMarker)
						{
							if (canLink(effectPair[station], computeTargetValue))
							{
								// A carried pair whose last half has no color yet must first go
								// through the color dialog; nothing is queued until then.
								if (pairColor[computeTargetValue * 2 + countPairCards(computeTargetValue) - 1] == -1)
								{
									showDialog(2, slot);
									return;
								}
								pushPathEntry(slot, -5);
							}
						}
						else
						{
							if (pairColor[computeTargetValue * 2 + countPairCards(computeTargetValue) - 1] == -1)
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
					if (b && slowPair[station] != emptyMarker && !isSlowed(station))
					{
						pushPathEntry(slot, -3);
						break handled;
					}
					if (computeTargetValue != emptyMarker)
					{
						if (slowPair[station] != emptyMarker)
						{
							if (canLink(slowPair[station], computeTargetValue))
							{
								if (pairExtra[computeTargetValue * 2 + countPairCards(computeTargetValue) - 1] == -1)
								{
									showDialog(3, slot);
									return;
								}
								pushPathEntry(slot, -5);
							}
						}
						else
						{
							if (pairExtra[computeTargetValue * 2 + countPairCards(computeTargetValue) - 1] == -1)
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
					if (b && countRemainingMoves() > 0)
					{
						pushPathEntry(slot, -7);
					}
					break handled;
				}
				case 5:
					break;
				case 6:
				{
					if (!bossAlive)
					{
						pushPathEntry(slot, -10);
					}
					break handled;
				}
				case 7:
				{
					if (computeTargetValue == emptyMarker && selectionChanged2())
					{
						pushPathEntry(slot, -3);
						break handled;
					}
					if (computeTargetValue != emptyMarker)
					{
						if (selectionChanged2())
						{
							if (canLink(cursorSlot, computeTargetValue))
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
			if (computeTargetValue != emptyMarker)
			{
				pushPathEntry(slot, -4);
			}
			else if (isFlagActive())
			{
				pushPathEntry(slot, -6);
			}
		}
		// Comparing the path length with its value before the switch tells whether any action was
		// queued.
		if (pathLength == getPathLength())
		{
			pushPathNode(slot);
		}
		if (pathLength == 0 && getPathLength() > 0 && slotKinds[getPathNode(0)] != 6)
		{
			enterSlot(getPathNode(0));
		}
	}

	/**
	 * With level 0, creates a new station of the kind if the per-kind limit allows (for example 3
	 * triggers or 1 base). Otherwise it upgrades the first station of that kind whose level is
	 * exactly level - 1. Returns noneId when nothing changed. Kind 8 only records extraLevel.
	 */
	private static int assignSlot(final int kind, final int level)
	{
		int unused = 0;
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
				return noneId;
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
			int result = noneId;
			if (count < limit)
			{
				int unusedIndex = 0;
				int created;
				switch (kind)
				{
					case 1:
						created = addTrigger(count, level);
						break;
					case 2:
						created = addBridge(count, level);
						break;
					case 3:
						created = addOrb(count, level);
						break;
					case 4:
						created = setPendingMove(level);
						break;
					case 6:
						created = resetJumpLockValue();
						break;
					case 7:
						created = markLastHitValue();
						break;
					case 9:
						created = setDoor(count, level);
						break;
					default:
						return noneId;
				}
				result = addSlot(kind, created);
			}
			return result;
		}
		if (kind == 8)
		{
			extraLevel = level;
			return noneId;
		}
		for (int j = 0; j < 18; ++j)
		{
			if (slotKinds[j] == kind)
			{
				final int station = slotIndices[j];
				switch (kind)
				{
					case 1:
						if (targetLevel[station] == level - 1)
						{
							previousLevels[j] = targetLevel[station];
							targetLevel[station] = level;
							return j;
						}
						break;
					case 2:
						if (effectLevel[station] == level - 1)
						{
							previousLevels[j] = effectLevel[station];
							effectLevel[station] = level;
							return j;
						}
						break;
					case 3:
						if (slowLevel[station] == level - 1)
						{
							previousLevels[j] = slowLevel[station];
							slowLevel[station] = level;
							return j;
						}
						break;
					case 4:
						if (baseIcon == level - 1)
						{
							previousLevels[j] = baseIcon;
							baseIcon = level;
							return j;
						}
						break;
					case 9:
						if (doorLevel[station] == level - 1)
						{
							doorLevel[station] = level;
							return j;
						}
						break;
					default:
						break;
				}
			}
		}
		return noneId;
	}

	private static boolean canLink(final int first, final int second)
	{
		if (first != emptyMarker && second != emptyMarker)
		{
			boolean b = false;
			// Linking requires two single-half pairs where the first has a color and no extra. The
			// second pair's contents are not checked.
			if (countPairCards(first) == 1 && countPairCards(second) == 1 && pairColor[first * 2] != -1 && pairExtra[first * 2] == -1)
			{
				b = true;
			}
			return b;
		}
		return false;
	}

	private static boolean tryLink(final int first, final int second)
	{
		if (canLink(first, second))
		{
			movePairCard(first, second);
			return true;
		}
		return false;
	}

	private static void playEffect(final int first, final int second)
	{
		moveGrid(first, second);
	}

	private static void startTarget(final int station, final int base)
	{
		if (activeTarget[station] != emptyMarker)
		{
			return;
		}
		final int addPair = addPair(base);
		activeTarget[station] = addPair;
		targetStart[station] = now;
		targetEnd[station] = now + lookupEnemyValue(1, targetLevel[station], 0);
	}

	private static boolean hasActiveTarget(final int station)
	{
		boolean b = false;
		if (activeTarget[station] != emptyMarker)
		{
			b = true;
		}
		return b;
	}

	private static int targetProgress(final int station)
	{
		// Progress is 8-bit fixed point: 0 at the start and 256 at the end. For example, 500 ms
		// into a 2000 ms run gives 64. It stays above 256 past the end.
		return (now - targetStart[station] << 8) / (targetEnd[station] - targetStart[station]);
	}

	private static void updateTarget(final int station)
	{
		if (!hasActiveTarget(station))
		{
			return;
		}
		// An expired target replaces the finished one. The older finished pair is charged and
		// released first, unless an event is pending for the station, in which case the swap
		// waits.
		if (now > targetEnd[station])
		{
			if (finishedTarget[station] != emptyMarker)
			{
				if (hasPendingEvent(station))
				{
					return;
				}
				releaseTarget(station);
			}
			finishedTarget[station] = activeTarget[station];
			activeTarget[station] = emptyMarker;
		}
	}

	private static void releaseTarget(final int station)
	{
		int pair;
		if ((pair = finishedTarget[station]) != emptyMarker)
		{
			final int computeSlotCost = computeSlotCost(pair);
			fundsExpense += computeSlotCost;
			money -= computeSlotCost;
			if (money < 0)
			{
				money = 0;
			}
			resetPair(pair);
			finishedTarget[station] = emptyMarker;
		}
	}

	private static void startEffect(final int station, final int pair, final int color)
	{
		if (effectPair[station] == emptyMarker)
		{
			effectPair[station] = pair;
		}
		effectColor[station] = color;
		effectStart[station] = now;
		effectEnd[station] = now + lookupEnemyValue(2, effectLevel[station], 0);
	}

	private static boolean hasEffect(final int station)
	{
		boolean b = false;
		if (effectColor[station] != -1)
		{
			b = true;
		}
		return b;
	}

	private static int effectProgress(final int station)
	{
		return (now - effectStart[station] << 8) / (effectEnd[station] - effectStart[station]);
	}

	private static void updateEffect(final int station)
	{
		if (!hasEffect(station))
		{
			return;
		}
		if (effectPair[station] == emptyMarker)
		{
			return;
		}
		// The color is written into the pair's last half during the final 500 ms, before the
		// effect ends.
		if (now > effectEnd[station] - 500)
		{
			pairColor[effectPair[station] * 2 + countPairCards(effectPair[station]) - 1] = effectColor[station];
		}
		// Particles are spawned only after the first 250 ms and only when particleDelayUntil has
		// passed. The column is 61, 84 or 107 for stations 1, 0 and 2, with a horizontal jitter of
		// ±11.
		if (now > effectStart[station] + 250 && now > particleDelayUntil)
		{
			int a = 50;
			if (station == 0)
			{
				a += 23;
			}
			else if (station == 2)
			{
				a += 46;
			}
			a += 11;
			final int endX = a - 11 + nextRandom() % 23;
			int rgb = 0;
			switch (effectColor[station])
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
			spawnArcParticle(a, 106, endX, 118, 500, rgb);
		}
		if (now > effectEnd[station])
		{
			effectColor[station] = -1;
		}
	}

	private static void startSlow(final int station, final int pair, final int value)
	{
		if (slowPair[station] == emptyMarker)
		{
			slowPair[station] = pair;
		}
		slowValue[station] = value;
		slowStart[station] = now;
		slowEnd[station] = now + lookupEnemyValue(3, slowLevel[station], 0);
	}

	private static boolean isSlowed(final int station)
	{
		boolean b = false;
		if (slowValue[station] != -1)
		{
			b = true;
		}
		return b;
	}

	private static int slowProgress(final int station)
	{
		return (now - slowStart[station] << 8) / (slowEnd[station] - slowStart[station]);
	}

}
