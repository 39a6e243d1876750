/*
 * Drives a round-based siege game's round lifecycle on one shared, mostly static state.
 * startMission or setupRound resets the level through resetLevel and chooseMapType. prepareTurn,
 * showStatus/launchAttack, endTurn2, startLevel and beginBattle then move gameState through its
 * phases, with showVictory and showDefeat ending it. The host and client paths branch throughout
 * on isHost. The host starts rounds and marks players that are not ready. The client tallies
 * money, credits and the best scores kept in bonusTable. Methods that touch per-player slots or
 * ready flags hold the shared lock.
 */
package unnamed;

import torriVex.TorriVex;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable, GameListener
{
	/**
	 * Base layout width and height; resetLevel centers a smaller playfield inside them and
	 * restores them when the playfield fills the screen.
	 */
	private static final int SCALE3_X = 320;
	private static final int SCALE3_Y = 240;

	/**
	 * Passed to beginRound at the end of setupRound.
	 */
	private static final int REPLAY_DELAY = 500;

	private static final byte PLAY_MODE = 1;

	/**
	 * Size of the ring of cannons slots that queueMessage cycles through; messageIndex wraps to 0
	 * on reaching it.
	 */
	private static final byte MAX_MSG = 20;

	public int retries;
	public static int globalValue;
	public static boolean buyMode = false;
	public static String[][] textTable;
	public static byte optionByte;
	public static byte statusByte;
	public static byte settingByte;
	public static boolean optionFlag = false;
	private static int hiddenCount;
	private static int hiddenTotal;
	private static int hiddenIndex;
	public static byte gameState;
	public static TorriVex midlet;
	public static long startTime;
	public static long lastTime;
	public static long savedTime;
	public static int frameBudget = 20;
	public static byte displayMode = 0;
	public static int selectionIndex;
	public static int frameCount;
	public static int coinCount;
	public static int tickCount;
	public boolean autoAlpha = true;
	public static boolean soundOn;
	public static boolean isDefending;
	public static boolean downHeld;
	public static boolean isDone;
	public static boolean fireHeld;
	public static boolean isInputLocked;
	public static boolean hasPendingCommand;
	public static boolean downPressed;
	public static boolean isCursorVisible;

	public NetClient connector;
	public Connection connection;

	public String[] playerNames;

	public static boolean needsRedraw;
	public static boolean waitFlag;

	public String playerName2 = "Player";
	public String opponentName = "Player";
	public String serverUrl = "cns2://a=YOUR_APP_ID;b=None-DE";

	public static byte aiLevel = 0;
	public static byte playerCount = 4;
	public static boolean isHost;
	public byte replayCount = 0;

	public int tileWidth;
	public int contentHeight;
	public byte[][] tileMap;
	public boolean[][] blockedGrid;
	// send buffer for frame events
	public static byte[] commandQueue;
	public static int bufferSize;
	public static int bufferPos;

	public static boolean[] alive;
	public static boolean[] playerEliminated;
	public static byte[] playerStatus = new byte[4];
	public static boolean[] playerReady;
	public static byte currentMap = 1;
	public static boolean[][] occupied;
	public static int completedRounds;
	public static boolean hasStarted = false;
	public static int roundNumber = 0;
	public static int mapNumber = 1;
	public static int attackCount = 0;
	public static int difficulty = 0;
	public static int currentDifficulty = 0;
	public boolean roundActive = false;
	public boolean firstTick = true;
	public static Marker player;

	public static Vector levels;
	public static Vector cannonList;
	public static Vector unitList;
	public static Vector[] cannonsPerPlayer;
	public static Cannon[] cannons;
	public static Vector effectList2;
	public static Vector armies;
	public static Bomb[] armyArray;
	public static Vector activeArmies;
	public static Vector messages;
	public static Vector messages2;
	public static Vector newWallIds;
	public static Vector attackList;
	public static Building[] cityArray;
	public static Vector allPieces;
	public static Vector[] cityQueues;

	public static byte activeState;
	public static byte builtCount;
	public static byte level;
	public static int screenWidth;
	public static int screenHeight;
	public static int halfScreenWidth;
	public static int tileHeight;
	private static int cacheCounter;
	public static int mapRows;

	public static boolean mapPrepared;
	public static boolean skipIntro = false;
	public static boolean hasSave = false;
	public static byte eventCounter = 0;
	public static byte localPlayerNo;

	public static int money;
	public static int credits = 0;
	public static int captureBase = 0;
	public static int scoreGained = 0;
	public static int pointsGained = 0;

	public static int pendingAction;
	public static boolean boardDirty;
	public static int bitmapIndex;
	public static int turnIndex;
	public static int messageIndex;
	public static boolean isWaiting = false;
	public static Image backgroundImage;
	public static boolean hitFlash = false;
	public static boolean dealing = false;
	public static boolean bonusActive = false;
	public static boolean allowInput = true;
	public Vector removeQueue;

	public Screen dialog;
	public Screen alertScreen;

	public static int[] unitCosts = new int[6];
	public byte costIndex;
	public static byte endPhase;
	public boolean dirty = false;
	public String hudText = "";
	public static byte[][] mapGrid;
	public static byte activeUnitId;
	public static boolean introActive = false;
	public static Vector effectList;
	public int attackCooldown = 0;
	public boolean lastDirectionFlag = false;
	public byte[] gateCharges;

	public static byte gameMode2;
	public static int maxScore;
	public static int bonusKind;
	public static int stageIndex;
	public static boolean fadeOut;
	public static byte[][] collisionGrid;
	public static int offsetX;
	public static int offsetY;
	public int[] scores;
	/**
	 * Display strings kept in step with scores by setScore, addScore and addToCounter; slot 0
	 * starts empty, the rest start at "0".
	 */
	public String[] scoreLabels = { "", "0", "0", "0" };

	public static boolean flagSet;
	public static boolean gameFinished;
	public static byte delay;
	public static boolean bonusRound;
	public boolean gotWarning1 = false, gotWarning2 = false, gotWarning3 = false, hasShownWarning = false, hasShownHint = false;
	public static byte currentMap2;

	public static final byte[] missionTypeTable;
	public static final int[] missionTargetTable;

	public static byte alarmCounter;
	public static byte alliesCount;
	public static byte pendingEvent;
	public static byte[] cannonCounts;
	public byte[] slotLevels;
	public boolean eventFlag = false;

	// best score per map and difficulty
	public static int[][] bonusTable;
	public boolean bonusAwarded = false;

	public static boolean[] enabledTeams;

	public static boolean allowJoin;
	public static boolean isAborted;
	/**
	 * Guards per-player status, ready flags and slot levels in endTurn2, launchAttack and
	 * showStatus.
	 */
	public static final Object lock;
	public static boolean gameOver;
	public boolean autoStart = true;
	public static byte errorState;
	public static int countdown;
	public static int defaultAiState;
	public static TextResources strings;
	public static boolean bonusPending;

	/**
	 * Polls isWaiting every 100 ms, so the calling thread blocks until another thread clears it.
	 * The send buffer is then sized by countActiveUnits and gets its header byte 2, with bufferPos
	 * left at 1 so frame events follow it. On the host in state 0 the buffer is flushed at once.
	 * Each unit's footprint is read as (x, y) byte pairs, so a footprint of length 6 redraws three
	 * tiles.
	 */
	public final void startLevel()
	{
		delay = 4;
		dirty = true;
		bitmapIndex = 0;
		turnIndex = 0;
		effectList.removeAllElements();

		while (isWaiting)
		{
			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException e)
			{
				// ignore
			}
		}

		// The board is marked dirty unless this is state 0 of a normal round.
		if (activeState == 0 && !eventFlag)
			boardDirty = false;
		else
			boardDirty = true;

		bufferSize = countActiveUnits();

		commandQueue = new byte[bufferSize];
		commandQueue[0] = 2;
		bufferPos = 1;

		if (isHost && activeState == 0)
			flushSendBuffer();

		if (mapPrepared == false)
		{
			mapPrepared = true;
			renderMap();
		}

		// Client only: armies still in play join activeArmies. Kind 3 armies that reached the end
		// are set to state 2 before dead units are removed.
		if (!isHost)
		{
			Bomb army = null;
			for (int i = 0; i < armies.size(); i++)
			{
				army = (Bomb) armies.elementAt(i);
				if (army.inPlay)
				{
					activeArmies.addElement(army);

					if (army.kind == 3 && army.reachedEnd)
					{
						army.state = 2;
					}
				}
			}

			removeDeadUnits();
			pendingEvent = 0;
		}
		else
		{
			countUnits();
			renderMap();
		}

		Tower unit = null;

		// Once the flag is set or the game is finished, every unit's action state becomes 5;
		// otherwise it becomes defaultAiState.
		if (flagSet || gameFinished)
		{
			markTroopsDone();
		}
		else
		{
			assignDefaultStates();
		}

		// redraw every tile covered by a unit
		for (int i = 0; i < unitList.size(); i++)
		{
			unit = (Tower) unitList.elementAt(i);
			byte[] footprint = unit.footprint;
			for (int k = 0; k < footprint.length; k += 2)
			{
				drawTile(footprint[k], footprint[k + 1]);
			}
		}
	}

	private final void markTroopsDone()
	{
		for (int i = 0; i < unitList.size(); i++)
		{
			Tower unit = (Tower) unitList.elementAt(i);
			unit.view.game.actionState = 5;
		}
	}

	private final void assignDefaultStates()
	{
		for (int i = 0; i < unitList.size(); i++)
		{
			Tower unit = (Tower) unitList.elementAt(i);
			unit.view.game.actionState = defaultAiState;
		}
	}

	private final void showVictory()
	{
		gameState = 31;
		delay = 31;
		allowInput = false;
		// The credit line shows builtCount times 20, for example 3 built gives "+ 60"; this method
		// only displays that amount.
		setMessageLines(strings.translate("YSS") + " "
						+ roundNumber + "\n\n"
			+ strings.translate("POI") + " "
			+ "+ " + pointsGained + "\n" + strings.translate("CRE") + " " + "+ " + (builtCount * 20), 0);
		fadeOut = true;
		startFadeIn();
		bonusActive = false;
	}

	private final void showDefeat()
	{
		clearMessages();
		gameState = 30;
		delay = 30;
		allowInput = false;

		// The detailed defeat text appears only outside bonus rounds and after stage 1; otherwise
		// the message area stays cleared.
		if (!bonusRound && stageIndex > 1)
		{
			setMessageLines(strings.translate("SIE") + " " + roundNumber + "\n\n" + getStatusText() + "\n\n" + getStatusText2(), 0);
		}

		fadeOut = true;
		startFadeIn();
		bonusActive = false;
	}

	/**
	 * Computes the send-buffer size as one header byte plus 5 bytes per active unit, with 20 more
	 * for type 1. Example: two active units, one of type 1, gives 1 + 5 + 5 + 20 = 31. With no
	 * active units the buffer holds only the header.
	 */
	private final int countActiveUnits()
	{
		int count = 0;
		Tower unit = null;

		count++;

		for (int j = 0; j < unitList.size(); j++)
		{
			unit = (Tower) unitList.elementAt(j);

			if (unit.active)
			{
				count += 5;

				if (unit.type == 1)
				{
					count += 20;
				}
			}
		}
		return count;
	}

	public final void endTurn2()
	{
		centerCamera();
		bitmapIndex = 0;

		selectNextTarget();

		if (bonusRound && stageIndex == 1)
		{
			switch (roundNumber)
			{
				case 1:
					queueDialog(strings.translate("T8"), alertScreen, 0, false, false);
					queueDialog(strings.translate("T9"), alertScreen, 0, false, false);
					break;

				case 2:
					queueDialog(strings.translate("T10"), alertScreen, 0, false, false);
					break;

				default:
					break;
			}
		}
		clearMessages();

		if (!flagSet)
		{
			setMessageLines(strings.translate("F1"),2);
		}
		else
		{
			// A different message is shown only when randomInRange returns 1.
			int rand = randomInRange(1, 20);
			if (rand != 1)
			{
				setMessageLines(strings.translate("F2"),2);
			}
			else
			{
				setMessageLines("BODY TUMULTO !!!", 2);
			}
		}

		// Host: under the lock it counts the attack, restarts a 30-tick round, and drops enabled
		// teams that are not ready by setting status 7 and clearing their alive flag.
		if (isHost)
		{
			synchronized (lock)
			{
				attackCount++;
				hasStarted = false;
				startRound(30, true);
				for (int i = 0; i < playerCount; i++)
				{
					if (enabledTeams[i] && !playerReady[i])
					{
						playerStatus[i] = (byte) 7;
						alive[i] = false;
						playerEliminated[i] = false;
					}
				}
			}
		}
		else
		{
			// Client countdown: 20 in an event round past state 0, 5 in an event round at state 0,
			// otherwise 30.
			if (eventFlag)
			{
				if (activeState > 0)
				{
					startRound(20, true);
				}
				else
				{
					startRound(5, true);
				}
			}
			else
			{
				startRound(30, true);
			}
		}
		gameState = 4;
		delay = 4;
		player.timeUnit = 12;
		player.period = 3;
	}

	public final void beginBattle()
	{
		resetFlags();
		snapToGrid();
		dealing = false;
		if (bonusRound && stageIndex == 1)
		{
			switch (roundNumber)
			{
				case 1:
					queueDialog(strings.translate("T11"), alertScreen, 0, false, false);
					queueDialog(strings.translate("T12"), alertScreen, 0, false, false);
					break;

				case 3:
					queueDialog(strings.translate("T25"), alertScreen, 0, false, false);
					break;

				default:
					break;
			}
		}
		if (bonusRound && alliesCount > 0 && !hasShownWarning)
		{
			hasShownWarning = true;
			queueDialog(strings.translate("T21"), alertScreen, 0, false, false);
			queueDialog(strings.translate("T22"), alertScreen, 0, false, false);
		}
		setMessageLines(strings.translate("GO"),2);

		try
		{
			// Only the client derives countdown from difficulty (0 gives 40, 1 gives 35, higher
			// gives 30). The host reuses whatever countdown already holds.
			if (!isHost)
			{
				switch (currentDifficulty)
				{
					case 0:
						countdown = 40;
						break;
					case 1:
						countdown = 35;
						break;
					default:
						countdown = 30;
						break;
				}
			}

			startRound(countdown, true);

			gameState = 3;
			delay = 3;

			// The host marks enabled teams that are not ready as status 9, except those already at
			// status 5. It then resets completedRounds and plays the intro only if something was
			// built.
			if (isHost)
			{
				for (int i = 0; i < playerCount; i++)
				{
					if (enabledTeams[i] && !playerReady[i] && playerStatus[i] != 5)
					{
						playerStatus[i] = 9;
					}
				}

				completedRounds = 0;
				if (builtCount > 0)
				{
					playIntro();
				}
			}

			startTimerThread();

			eventCounter = 0;
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
	}

	private final void resetFlags()
	{
		downHeld = false;
		downPressed = false;
		fireHeld = false;
		isDefending = false;
		isCursorVisible = false;
		soundOn = false;
		isInputLocked = false;
		isDone = false;
		hasPendingCommand = false;
	}

	/**
	 * Requests a collection before loading images so that memory released by earlier screens can
	 * be reclaimed first.
	 */
	public final void cleanup()
	{
		System.gc();
		if (!skipIntro)
		{
			loadSinglePlayerImages();
		}
		applyHighlight();
	}

	public final void setupRound()
	{
		dirty = true;
		delay = 18;

		eventFlag = false;

		// Host path: the player count is read from the connection only when the session was
		// neither aborted nor open to joining. The level is then reset for that many players on
		// map 1 with 50 starting money.
		if (isHost)
		{
			processRecords();
			applyHighlight();

			if (isAborted == false && allowJoin == false)
				playerCount = (byte)connection.readPlayerCount();

			if (!mapPrepared)
			{
				mapPrepared = true;
			}

			resetLevel(playerCount, 1);
			addBounty(50, false);
			slotLevels = new byte[playerCount];

			frameBudget = 20;

			setMessageLines(strings.translate("P4W"), 0);
		}
		else
		{
			if (hasSave)
			{
				unloadMultiplayerImages();
			}

			if (firstTick)
			{
				cleanup();
			}

			new StringBuffer().append("currentDifficulty=").append(currentDifficulty).append("  difficulty=").append(difficulty).append("  mapNo=").append(mapNumber).append("  paybackRound=").append(eventFlag).toString();

			// With buyMode on, a return to map 1 after the first tick shows a notice and leaves
			// early. That skips the level reset and the list clearing below.
			if (buyMode && mapNumber == 1 && !firstTick)
			{
				queueDcoNotice();
				clearMessages();
				return;
			}

			if (!mapPrepared)
			{
				mapPrepared = true;
				renderMap();
			}

			resetLevel(1, mapNumber);

			// Difficulty raised on map 1: money resets to 50 and 25 more is given with credits.
			// For difficulties up to 2 the score is compared with
			// bonusTable[currentMap2][currentDifficulty - 1], so difficulty 2 reads column 1. A
			// better score replaces it and is saved, and a failed save only shows an error dialog.
			if (!eventFlag && mapNumber == 1 && currentDifficulty > difficulty)
			{
				if (currentDifficulty <= 2)
				{
					// best score stored for this difficulty
					int best = bonusTable[currentMap2][currentDifficulty - 1];
					queueDialog(strings.translate("CAS") + "\n\n" + strings.translate("YSC") + " "
									+ scores[localPlayerNo - 1] + "\n" + strings.translate("YRE") + " " + best,
								alertScreen, 0, true, false);
					money = 0;
					addBounty(50, false);
					addBounty(25, true);
					if (best < scores[localPlayerNo - 1])
					{
						if (best == 0)
						{
							queueDialog(strings.translate("NLU") + "\n" + strings.translate("PBS"), alertScreen, 0, true, false);
						}
						else
						{
							queueDialog(strings.translate("ISC") + "\n" + strings.translate("PBS"), alertScreen, 0, true, false);
						}
						bonusTable[currentMap2][currentDifficulty - 1] = scores[localPlayerNo - 1];
						try
						{
							saveSavegames();
						}
						catch (Exception e)
						{
							queueDialog(strings.translate("ERR") + "\n" + strings.translate("ESD"), dialog, 0, true,
										false);
							errorState = 0;
						}
					}
				}
				else
				{
					// Above difficulty 2 money is topped up to 50 only when it is below 50, then
					// 25 is added with credits.
					if (money < 50)
					{
						money = 0;
						addBounty(50, false);
					}
					addBounty(25, true);
				}
			}
			else if (!eventFlag && mapNumber == 1 && currentDifficulty == difficulty)
			{
				money = 0;
				addBounty(50, false);
				if (currentDifficulty > 0)
					addBounty(25, true);
			}
			else if (!eventFlag && mapNumber != 1)
			{
				addBounty(25, true);
			}

			frameBudget = 20;

			pendingAction = 0;
			selectLevel(false);
			syncPlayerToLevel();
			if (!bonusRound || stageIndex != 1)
			{
				setMessageLines(strings.translate("LVL") + " " + stageIndex + "\n\n" + strings.translate("MO") + "\n"
									+ getStatusText(), 0);
			}
		}

		messages2.removeAllElements();
		newWallIds.removeAllElements();

		effectList.removeAllElements();
		messages.removeAllElements();
		builtCount = 0;
		level = 0;

		// Sized playerCount + 1 so the array can be indexed directly by 1-based player number.
		cannonCounts = new byte[playerCount + 1];

		player.mode = PLAY_MODE;
		player.onPhase = 50;
		player.offPhase = 150;

		updateScrollFromState();
		centerCamera();

		allowInput = true;
		beginRound(REPLAY_DELAY, 1, (byte) 18);
	}

	public final void prepareTurn()
	{
		// Host starts a 10-tick round. The client clears its bonus flags and re-raises
		// bonusPending when the playfield is vertically offset.
		pendingAction = 0;
		selectLevel(false);
		syncPlayerToLevel();
		clearMessages();
		gameState = 1;

		if (isHost)
		{
			startRound(10, true);
		}
		else
		{
			bonusActive = false;
			bonusAwarded = false;
			if (offsetY > 0)
				bonusPending = true;
		}

		if (bonusRound && stageIndex == 1)
		{
			queueDialog(strings.translate("T3"), alertScreen, 0, false, false);
		}
		setMessageLines(strings.translate("SYC"),3);
		resetFlags();
	}

	public final void launchAttack()
	{
		synchronized (lock)
		{
			// activeUnitId is 1-based. The attack starts only while that slot's level is below 3.
			if (slotLevels[activeUnitId - 1] < 3)
			{
				locateSelection();

				attackCooldown = 0;
				gameState = 6;
				lastDirectionFlag = true;
				processTurnState();
				player.mode = 2;
				player.period = 3;
				setMessageLines(strings.translate("DTR"), 0);
			}
		}
	}

	/**
	 * Scans mapGrid for the first cell holding activeUnitId, treating the first index as the row.
	 * It then steps left within that row until the tile value lies in 51..62; on the first or last
	 * row it stops at once. Positions are in pixels at 8 per tile, so row 3, column 5 gives posX
	 * 40 and posY 24.
	 */
	public final void locateSelection()
	{
		moveCursorToTargetPlayerArea2();

		for (int mapX = 0; mapX < mapGrid.length; mapX++)
		{
			for (int mapY = 0; mapY < mapGrid[mapX].length; mapY++)
			{
				if (mapGrid[mapX][mapY] == activeUnitId)
				{
					// Holds the tileMap monitor so the scan does not interleave with other code
					// locking the same array.
					synchronized (tileMap)
					{
						byte cache = tileMap[mapX][mapY];

						// step left until a tile in the range 51..62 is reached
						while ((cache < 51 || cache > 62) && (mapX != 0 && mapX != mapRows - 1))
						{
							mapY--;
							cache = tileMap[mapX][mapY];
						}
					}
					player.posX = mapY * 8;
					player.posY = mapX * 8;

					return;
				}
			}
		}
	}

	public final void showStatus()
	{
		synchronized (lock)
		{
			// Chooses the next slot first, so the text below describes that slot.
			findNextFreeSlot();
			moveCursorToTargetPlayerArea2();
			if (slotLevels[activeUnitId - 1] == 3)
			{
				setMessageLines(strings.translate("STV")
						+ "\n" + playerNames[activeUnitId - 1]
						+ "\n" + strings.translate("TRA")
						+ " " + slotLevels[activeUnitId - 1]
						+ " " + strings.translate("OF")
						+ " " + 3
						+ "\n" + strings.translate("MTR"), 0);
			}
			else
			{
				setMessageLines(strings.translate("STV") + "\n" + playerNames[activeUnitId - 1] + "\n"
									+ strings.translate("TRA") + " " + slotLevels[activeUnitId - 1] + " "
									+ strings.translate("OF") + " " + 3, 0);
			}
			gameState = 5;
		}
	}

	/**
	 * Picks the lowest 1-based slot that is neither ready nor the local player. Example: local
	 * player 1 and slot 2 ready gives slot 3. At least one such slot must exist within
	 * playerReady.
	 */
	private final void findNextFreeSlot()
	{
		byte slot = 1;

		while (playerReady[slot - 1] || slot == localPlayerNo)
		{
			slot++;
		}

		activeUnitId = slot;
	}

	/**
	 * Sets up a single-player client session with fixed unit costs and end phase 5. When
	 * difficulty is above 0, the stored best score for this map and difficulty is added to the
	 * local score. Mission 0 runs as stage 1 with bonusRound on and every hint flag cleared.
	 * autoStart decides between an immediate setupRound and a delayed session start into state 27.
	 */
	public final void startMission(int missionNo)
	{
		delay = 18;
		coinCount = 20;
		firstTick = true;
		clearSelection();
		isHost = false;
		localPlayerNo = 1;
		aiLevel = 1;
		playerCount = 1;
		money = 0;
		enabledTeams[0] = true;
		currentDifficulty = difficulty;
		countdown = 30;
		defaultAiState = 50;
		resetCounters();
		gameFinished = false;
		if (difficulty > 0)
		{
			addScore(bonusTable[currentMap2][difficulty - 1]);
		}

		endPhase = 5;
		unitCosts[0] = 25;
		unitCosts[1] = 60;
		unitCosts[2] = 60;
		unitCosts[3] = 50;
		unitCosts[4] = 120;
		unitCosts[5] = 0;
		stageIndex = missionNo;

		if (missionNo == 0)
		{
			bonusRound = true;
			gotWarning1 = false;
			gotWarning2 = false;
			gotWarning3 = false;
			hasShownWarning = false;
			hasShownHint = false;
			stageIndex = 1;
		}
		else
		{
			bonusRound = false;
		}

		mapNumber = 1;
		changeScreen((byte) 33, (byte) 0, (byte) 0, (byte) 10);

		if (!autoStart)
		{
			setupRound();
		}
		else
		{
			beginSession(1000, 1, (byte) 27);
		}
	}

	/**
	 * Clears round counters, lists and grids, then reloads the map. The host empties all four
	 * per-player queues. The client clears its armies and picks the mission type and target.
	 */
	public final void resetLevel(int numPlayers, int mapNumber)
	{
		roundNumber = 0;
		scoreGained = 0;
		credits = 0;
		captureBase = 0;
		hasStarted = false;
		roundActive = false;
		loadMap(numPlayers, mapNumber);

		unitList.removeAllElements();
		cannonList.removeAllElements();
		attackList.removeAllElements();
		activeArmies.removeAllElements();

		gateCharges = new byte[8];

		effectList2.removeAllElements();
		if (allPieces == null)
			allPieces = new Vector(3);
		else
			allPieces.removeAllElements();

		costIndex = 0;
		clearBooleanGrid(occupied);
		clearBooleanGrid(blockedGrid);
		clearGrid(collisionGrid);
		collectSpawns();

		if (!introActive)
		{
			buildGrid();
		}

		if (isHost)
		{
			messages.removeAllElements();
			for (int i = 0; i < 4; i++)
			{
				cityQueues[i].removeAllElements();
				cannonsPerPlayer[i].removeAllElements();
			}
		}
		else
		{
			removeQueue.removeAllElements();
			armies.removeAllElements();
			chooseMapType();
			collectMarkers();
			alarmCounter = 0;
			alliesCount = 0;
		}

		cityArray = new Building[0];
		armyArray = new Bomb[0];

		if (aiLevel != 0)
			levels.size();
		activeState = 0;
		System.gc();
		renderMap();

		// center the playfield when it is smaller than the screen
		if (screenWidth > tileWidth)
		{
			offsetX = (SCALE3_X - tileWidth) / 2;
			screenWidth = tileWidth;
			halfScreenWidth = screenWidth / 2;
		}
		else
		{
			offsetX = 0;
			screenWidth = SCALE3_X - offsetX * 2;
			halfScreenWidth = screenWidth / 2;
		}
		// Example: screenHeight 240 and contentHeight 200 give offsetY 20, screenHeight 200 and
		// tileHeight 100.
		if (screenHeight > contentHeight)
		{
			offsetY = (screenHeight - contentHeight) / 2;
			screenHeight = contentHeight;
			tileHeight = screenHeight / 2;
		}
		else
		{
			offsetY = 0;
			screenHeight = SCALE3_Y - offsetY * 2;
			tileHeight = screenHeight / 2;
		}
	}

	/**
	 * Difficulty 0 reads type and target from the mission tables by stageIndex - 1, so stageIndex
	 * must be at least 1. In buyMode, stage 4 is forced to type 3 with target 60.
	 */
	private final void chooseMapType()
	{
		if (currentDifficulty == 0)
		{
			gameMode2 = missionTypeTable[stageIndex - 1];
			maxScore = missionTargetTable[stageIndex - 1];
			bonusKind = 2;
			if (buyMode && stageIndex == 4)
			{
				gameMode2 = 3;
				maxScore = 60;
			}
		}
		else
		{
			// Higher difficulties choose a random type, except that difficulty 1 on map 1 always
			// uses type 4. Only type 4 rewrites bonusKind; the other types keep its previous
			// value.
			gameMode2 = (byte) randomInRange(1, 5);
			if (currentDifficulty == 1 && mapNumber == 1)
			{
				gameMode2 = 4;
			}
			switch (gameMode2)
			{
				case 1:
					switch (currentDifficulty)
					{
						case 1:
							maxScore = 4;
							break;
						case 2:
							maxScore = 5;
							break;
						default:
							maxScore = 6;
							break;
					}
					break;
				case 2:
					// Example: stage 3 gives 3300 for type 2 and 75 for type 3.
					maxScore = 3000 + stageIndex * 100;
					break;
				case 3:
					maxScore = 60 + stageIndex * 5;
					break;
				case 4:
					bonusKind = randomInRange(1, 2);
					switch (bonusKind)
					{
						case 1:
						case 2:
							switch (currentDifficulty)
							{
							case 0:
								maxScore = 2;
								break;
							case 1:
								maxScore = 3;
								break;
							default:
								maxScore = 4;
								break;
							}
							break;
					}
					break;
				case 5:
					switch (currentDifficulty)
					{
						case 1:
						case 2:
							// Difficulties 1 and 2 need one level fewer than the number loaded.
							maxScore = levels.size() - 1;
							break;
						default:
							maxScore = levels.size();
							break;
					}
					break;
			}
		}
	}

	/**
	 * Player numbers are 1-based; the label string is rebuilt so it matches the stored score.
	 */
	public final void setScore(int playerNo, int counter)
	{
		scores[playerNo - 1] = counter;
		scoreLabels[playerNo - 1] = new Integer(scores[playerNo - 1]).toString();
	}

	/**
	 * Money always grows by amount, and credits grow too only when addScore is true. The HUD text
	 * is rebuilt after each change.
	 */
	public final void addBounty(int amount, boolean addScore)
	{
		money += amount;
		if (addScore)
		{
			credits += amount;
		}

		updateStatusText();
	}

	public final void addScore(int score)
	{
		scores[localPlayerNo - 1] += score;
		scoreGained += score;
		scoreLabels[localPlayerNo - 1] = new Integer(scores[localPlayerNo - 1]).toString();
	}

	public final void addToCounter(int playerNo, int val)
	{
		scores[playerNo - 1] += val;
		scoreLabels[playerNo - 1] = new Integer(scores[playerNo - 1]).toString();
	}

	public final void updateStatusText()
	{
		hudText = "$ " + new Integer(money).toString();
		// A vertically offset playfield also raises bonusPending whenever the money text changes.
		if (offsetY > 0)
			bonusPending = true;
	}

	public final void resetCounters()
	{
		for (int i = 0; i < 4; i++)
		{
			scores[0] = 0;
			scoreLabels[0] = "0";
		}
	}

	public final void resetGameState()
	{
		Animation.frameDelay = 10000;

		// The network client is created once; later calls only clear its outgoing queue.
		if (this.connector == null)
			this.connector = new NetClient(midlet, serverUrl, null, playerName2, opponentName, this);
		else
			this.connector.clearOutgoing(true);

		needsRedraw = true;
	}

	/**
	 * Reuses cannons as a ring of 20 slots, so cannons must hold at least MAX_MSG entries and the
	 * 21st message overwrites the first.
	 */
	public final void queueMessage(int x, int y, int kind, String msg)
	{
		Cannon t = cannons[messageIndex];

		// kind 4 carries a text message
		if (kind == 4)
		{
			t.message = msg;
		}

		t.enqueue(x, y, kind);

		messageIndex++;

		if (messageIndex == MAX_MSG)
		{
			messageIndex = 0;
		}
	}

}
