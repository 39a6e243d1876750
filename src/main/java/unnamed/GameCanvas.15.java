/*
 * Runs the match flow of a tile-based siege game for up to four players, shared through many
 * static fields that the phase methods read and rewrite. Phase starters such as beginFirePhase,
 * beginRepairPhase, startTurnPhase and startRound2 set gameState, start the turn timer and post
 * status text or tutorial dialogs. evaluateRound ends a round: it recounts territory, castles and
 * towers, scores them, and then either schedules the next session step or routes into defeat.
 * Defeat and victory paths hold the static lock while they update the per-player arrays, which are
 * indexed by player number minus one. The send methods write short byte messages to the
 * connection.
 */
package unnamed;

import java.util.Vector;

public final class GameCanvas extends BaseCanvas implements Runnable, GameListener
{
	public int retries;
	public static int sessionCount;
	public static boolean buyMode = false;
	public static String[][] textTable;
	public static byte gameMode;
	public static byte actionCode;
	public static byte menuIndex;
	private static int scrollX;
	private static int scrollY;
	private static int scrollSpeed;
	private static int frameCount;
	private static int blinkCount;
	public static byte gameState;
	public static int tileSize = 8;
	public static int viewOffset;
	public static long lastTick;
	public static long frameTime;
	public static byte nextState;
	public static String statusText = " ";
	public static boolean paused = false;
	public static int bonusCount = 0;
	public static int scrollOffset;
	public static int screenOffset;
	public static int phaseCounter = 0;
	public boolean isDone = true;
	public static String lastMessage;
	public static boolean menuOpen = false;
	public static boolean vibrationEnabled;
	public static boolean soundEnabled;
	public static boolean firstStart = true;
	public ScoreClient connector;
	public Connection connection;
	public String[] playerNames;
	public static boolean connected = false;
	public static boolean waitingForServer;
	public static long remainingTime;
	public String playerName = "";
	public static byte readyPlayers = 0;
	public static byte activeSlots = 0;
	public static boolean isHost;
	public byte selectedIndex = 0;
	public byte[][] tileMap;
	public boolean[][] markedTiles;
	public static int playerTotal;
	public static boolean[] playerJoined;
	public static boolean[] playerLeft;
	/**
	 * Indexed by player number minus one. markPlayerDefeated tests the values 1 and 8, and
	 * localPlayerDefeated writes 1.
	 */
	public static byte[] playerStatus = new byte[4];
	public static boolean[] playerReady;
	public static boolean[] playerTimedOut = new boolean[4];
	public static int[] playerKills = new int[4];
	/**
	 * Per-player timers. resetMatch fills them with 60, and resetLocalTimer puts the local slot
	 * back to 30 after each message this class sends.
	 */
	public static int[] playerTimer = new int[4];
	public static byte turnNumber = 1;
	public static boolean[][] visitedTiles;
	public static int bonusTiles;
	public static boolean rematchOffered = false;
	public static int roundNumber = 0;
	public static int turnCounter = 0;
	public static Marker player;
	public static Vector castles;
	public static Vector allTowers;
	public static Vector unitList;
	public static Vector effectList2;
	public static Vector walkerList;
	public static Walker[] walkers;
	public static Vector renderList;
	public static Vector attackList;
	public static SpriteUnit[] attackArray;
	public static Vector[] acquireList;
	public static byte activeState;
	public static byte deadUnits;
	public static byte ownEnclosedCastles;
	public static byte ownOpenCastles;
	public static byte ownEliminatedCastles;
	public static int viewWidth;
	public static int mapCols;
	public static int mapRows;
	public static boolean defeatPending;
	public static byte animationStep = 0;
	public static byte localPlayerNo;
	public static byte minCol;
	public static byte minRow;
	public static byte maxCol;
	public static byte maxRow;
	public static byte[] mapData;
	public static byte emptyCell;
	public static int bonusValue;
	public static int totalKills = 0;
	public static int killsAtRoundStart = 0;
	public static int destroyedCastles = 0;
	public static int territoryScore = 0;
	public static boolean turnActive = false;
	public static int fadeValue = 0;
	public static boolean buildActive = false;
	public static boolean allowInput = true;
	public Vector shots;
	public boolean placementDone;
	public Dialog dialog;
	public Dialog tutorialDialog;
	public boolean roundEnded = false;
	public static byte goalType;
	public static int goalAmount;
	public static int goalUnitType;
	public static int stageIndex;
	public static byte[][] matrix;
	public static int bannerHeight;
	public int[] playerPoints;
	public int[] playerBonus;
	public String[] playerScoreTexts = {"", "0", "0", "0"};
	public static boolean flagSet;
	public static byte delay;
	public static int[] highScores;
	public static String[] scoreNames;
	public static boolean tutorialMode;
	public boolean captureHintShown = false;
	public boolean hasShownHint = false;
	public boolean hintPending = false;
	public static byte currentMap2;
	public static byte grantedPoints;
	public static byte grantedCredits;
	public static boolean goalBlocked;
	public boolean eventFlag = false;
	public static int[][] bonusTable;
	public boolean buildMode = false;
	public Vector pendingMessages = new Vector<>(10);
	public static Vector messageQueue;
	public static int[] opponentSlots;
	public static boolean[] playerConfirmed;
	public static boolean onlineMatch;
	public int currentSkill;
	public int startSkill;
	public int opponentSkill;
	public static boolean rankedGame;
	public static boolean opponentConfirmedRematch;
	public static final Object lock;
	public static int highlightIndex;
	public static int[] playerRanks;
	public static boolean newHighscore;
	public static Texts strings;
	public static boolean resultSent;
	public static boolean chatFlash;

	public final void beginFirePhase()
	{
		// The host waits 3 seconds before the fire phase and the other players wait 5. The message
		// line below also differs by role.
		turnActive = false;
		gameState = 12;
		if (isHost)
		{
			startTurnTimer(3, true);
		} else
		{
			startTurnTimer(5, true);
		}
		// Tutorial hints for the current stage
		if (tutorialMode)
		{
			switch (stageIndex)
			{
				case 1:
					switch (roundNumber)
					{
						case 1:
							queueDialog(strings.translate("T7"), tutorialDialog, 0, false, false);
							break;
						case 2:
							queueDialog(strings.translate("T23"), tutorialDialog, 0, false, false);
							queueDialog(strings.translate("T24"), tutorialDialog, 0, false, false);
							break;
						default:
							break;
					}
					break;
				case 2:
					if (roundNumber == 1 && !eventFlag)
					{
						queueDialog(strings.translate("T29"), tutorialDialog, 0, false, false);
					}
					break;
				case 3:
					if (roundNumber == 1 && !eventFlag)
					{
						queueDialog(strings.translate("T31"), tutorialDialog, 0, false, false);
					}
					break;
				case 4:
					if (hintPending)
					{
						queueDialog(strings.translate("T30"), tutorialDialog, 0, false, false);
						hasShownHint = true;
						hintPending = false;
					}
					break;
				case 5:
					if (roundNumber == 1 && !eventFlag)
					{
						queueDialog(strings.translate("T36"), tutorialDialog, 0, false, false);
						queueDialog(strings.translate("T37"), tutorialDialog, 0, false, false);
					}
					break;
				default:
					break;
			}
			// This runs after the per-stage switch, so when eventFlag is set the capture hint is
			// queued after any stage hint, and only once per canvas because captureHintShown stays
			// true.
			if (eventFlag && !captureHintShown)
			{
				queueDialog(strings.translate("T27"), tutorialDialog, 0, false, false);
				captureHintShown = true;
			}
		}
		if (isHost)
		{
			setMessageLines(strings.translate("PTS"), 3);
		} else
		{
			setMessageLines(strings.translate("GTR"), 3);
		}
		// phaseCounter restarts at zero on every fire phase, whatever value the previous phase
		// left behind.
		phaseCounter = 0;
	}

	public final void beginRepairPhase(boolean useRemainingTime)
	{
		// A negative remainingTime shortens the timer, for example -1000 ms gives 5 + (-2) = 3
		// seconds. A positive value is clamped back to 5, for example 1500 ms gives 8, which
		// becomes 5.
		int seconds = 5;
		if (useRemainingTime)
		{
			seconds = 5 + (int) (2L * remainingTime / 1000L);
		}
		if (seconds > 5)
		{
			seconds = 5;
		}
		if (isHost)
		{
			startTurnTimer(seconds, true);
			setMessageLines(strings.translate("P4W"), 0);
		} else
		{
			startTurnTimer(5, true);
			// The stage 1 tutorial replaces the 5-second timer just started with a 10-second one,
			// so the player has time to read the two dialogs.
			if (tutorialMode && stageIndex == 1)
			{
				queueDialog(strings.translate("T1"), tutorialDialog, 0, false, false);
				queueDialog(strings.translate("T2"), tutorialDialog, 0, false, false);
				startTurnTimer(10, true);
			}
			if (tutorialMode && roundNumber == 0)
			{
				switch (stageIndex)
				{
					case 2:
						queueDialog(strings.translate("T33"), tutorialDialog, 0, false, false);
						break;
					case 3:
						queueDialog(strings.translate("T35"), tutorialDialog, 0, false, false);
						break;
					case 4:
						queueDialog(strings.translate("T34"), tutorialDialog, 0, false, false);
						break;
					default:
						break;
				}
			}
		}
		gameState = 18;
		player.timeUnit = 2;
	}

	public final void startRound2()
	{
		gameState = 19;
		player.timeUnit = 2;

		setMessageLines(strings.translate("CFI"), 2);

		countUnits();

		// The send buffer is flushed only by a host with more than one player. A single-player
		// host keeps whatever is buffered.
		if (isHost && playerTotal > 1)
			flushSendBuffer();
	}

	public final void countCastles()
	{
		// The lock is held on markedTiles while getAreaOwner reads territory, so ownership changes
		// guarded by the same object cannot interleave with the counts.
		synchronized (markedTiles)
		{
			ownEnclosedCastles = 0;
			ownOpenCastles = 0;
			ownEliminatedCastles = 0;
			// Every castle gets its enclosed flag refreshed. Only castles owned by localPlayerNo
			// feed the three counters, and an eliminated castle counts as eliminated whether or
			// not it is enclosed.
			for (int i = 0; i < castles.size(); i++)
			{
				Castle castle = (Castle) castles.elementAt(i);
				// A castle counts as enclosed when its area carries its owner's territory code
				if (getAreaOwner(castle.col, castle.row) == castle.owner + 9)
				{
					castle.enclosed = true;
					if (localPlayerNo == castle.owner)
					{
						if (!castle.eliminated)
						{
							ownEnclosedCastles++;
						} else
						{
							ownEliminatedCastles++;
						}
					}
				} else
				{
					castle.enclosed = false;
					if (localPlayerNo == castle.owner)
					{
						if (!castle.eliminated)
						{
							ownOpenCastles++;
						} else
						{
							ownEliminatedCastles++;
						}
					}
				}
			}
		}
	}

	public final void startBattle()
	{
		// countMarkers runs first so the tower active flags are current before placeUnits and
		// startLevel use them.
		countMarkers();
		eventFlag = true;
		flagSet = true;
		placeUnits();
		startLevel();
		showScore();
	}

	public final void showPurchasePrompt()
	{
		// The 1000 score and 20 bounty are granted only when neither grantedPoints nor
		// grantedCredits is positive. In that case the session step waits 3000 ms instead of 2000
		// ms.
		if (grantedPoints <= 0 && grantedCredits <= 0)
		{
			// The condition reduces to !buyMode || stageIndex < 5. In buy mode from stage 5 on,
			// the text and the reward are skipped, but the session step still starts.
			if (!buyMode || buyMode && stageIndex < 5)
			{
				setMessageLines(strings.translate("PRO") + "\n\n" + strings.translate("FLA") + "\n"
						+ strings.translate("BO") + " " + Integer.toString(1000) + "\n" + "$ "
						+ Integer.toString(20), 0);
				addScore(1000);
				addBounty(20, false);
			}
			fadeValue = 0;
			beginSession(3000, 1, (byte) 27);
			return;
		}
		if (!buyMode || buyMode && stageIndex < 5)
		{
			setMessageLines(strings.translate("PRO") + "\n\n", 0);
		}
		fadeValue = 0;
		beginSession(2000, 1, (byte) 27);
	}

	/**
	 * Synchronized on the canvas. A tower is active when its cell equals emptyCell. Towers flagged
	 * placed, which clearOwnership sets for removed players, are left out of both activeState and
	 * deadUnits.
	 */
	public final synchronized void countMarkers()
	{
		int size = unitList.size();
		activeState = 0;
		deadUnits = 0;
		for (int i = 0; i < size; i++)
		{
			Tower tower = (Tower) unitList.elementAt(i);
			if (getCellType(tower.posX, tower.posY) == emptyCell)
			{
				tower.active = true;
				if (!tower.placed)
				{
					activeState++;
				}
			} else
			{
				tower.active = false;
				if (!tower.placed)
				{
					deadUnits++;
				}
			}
		}
	}

	public final boolean hasEnclosedCastles()
	{
		// Both recounts run as a side effect, so callers also get fresh castle and tower counters,
		// not just the boolean.
		countCastles();
		countMarkers();
		if (ownEnclosedCastles > 0)
		{
			return true;
		}
		return false;
	}

	public final boolean isGoalReached()
	{
		// goalBlocked overrides every goal type. An unknown goalType never reports the goal as
		// reached.
		if (goalBlocked)
		{
			return false;
		}
		switch (goalType)
		{
			case 1:
				if (roundNumber >= goalAmount)
				{
					return true;
				}
				break;
			case 2:
				if (destroyedCastles >= goalAmount)
				{
					return true;
				}
				break;
			case 3:
				// Only kills made since killsAtRoundStart count. For example, totalKills 12 and a
				// start value of 9 give 3 toward goalAmount.
				if (totalKills - killsAtRoundStart >= goalAmount)
				{
					return true;
				}
				break;
			case 4:
				// This relies on tower active flags from the last countMarkers call, which this
				// method does not refresh. Case 5, by contrast, recounts castles itself.
				if (countActiveGoalTowers() >= goalAmount)
				{
					return true;
				}
				break;
			case 5:
				countCastles();
				if (ownEnclosedCastles >= goalAmount)
				{
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	public final int countActiveGoalTowers()
	{
		int count = 0;
		for (int i = 0; i < unitList.size(); i++)
		{
			Tower tower = (Tower) unitList.elementAt(i);
			if (tower.active && tower.type == goalUnitType)
			{
				count++;
			}
		}
		return count;
	}

	public final void closeSession()
	{
		// The connection is closed before the session step 28 is scheduled 1500 ms later.
		connection.close();
		beginSession(1500, 1, (byte) 28);
	}

	public final void localPlayerDefeated()
	{
		synchronized (lock)
		{
			System.out.println("localPlayerDefeated()");

			// The status is set to 1, the player is marked ready and activeSlots drops by one
			// before sendGameState and the defeat dialog. onLocalDefeat then runs only if
			// updateGameState returns false.
			delay = 20;

			gameState = 20;

			startTurnTimer(-1, true);

			// localPlayerNo is 1-based. A value of 0 would index -1 here and throw.
			playerReady[localPlayerNo - 1] = true;

			playerStatus[localPlayerNo - 1] = 1;

			activeSlots--;

			sendGameState();
			showDefeatDialog();

			if (!updateGameState())
			{
				onLocalDefeat();
			}
		}
	}

	public final void applyPhaseRules()
	{
		switch (gameMode)
		{
			case 3:
				// In gameMode 3 the phase can finish only once connected is true.
				isDone = connected;
				return;

			case 14:

				// Action codes 3 and above map to bonusTable column actionCode - 3. In buy mode,
				// or when that bonus is 0, the phase is blocked (isDone = false) with an
				// explanatory message.
				if (actionCode > 2 && (buyMode || bonusTable[currentMap2][actionCode - 3] == 0))
				{
					if (buyMode)
					{
						isDone = false;
						lastMessage = strings.translate("FVO");
						setMessageLines(lastMessage, 0);
					} else if (bonusTable[currentMap2][actionCode - 3] == 0)
					{
						isDone = false;
						lastMessage = strings.translate("LNU");
						setMessageLines(lastMessage, 0);
					}
				} else
				{
					isDone = true;
					switch (actionCode)
					{
						case 0:
						case 1:
							setMessageLines(strings.translate("SFL") + "\n" + strings.translate("IGH"), 2);
							break;
						case 2:
							setMessageLines(strings.translate("SFL"), 2);
							break;
						default:
							// The number shown is (actionCode - 2) * 4 + 1, for example 5 for code
							// 3 and 9 for code 4. The bonus from the table follows it.
							setMessageLines(strings.translate("CFL") + " " + ((actionCode - 2) * 4 + 1) + "\n"
									+ strings.translate("SWI") + " " + bonusTable[currentMap2][actionCode - 3] + " "
									+ strings.translate("POI"), 0);
							break;
					}
				}
				// With a banner showing, chatFlash is set and the method returns at once. isDone
				// keeps whatever value the branch above assigned.
				if (bannerHeight > 0)
				{
					chatFlash = true;
					return;
				}
				break;
			default:
				isDone = true;
				break;
		}
	}

	public final void localPlayerWon()
	{
		synchronized (lock)
		{
			System.out.println("localPlayerWon()");
			delay = 16;
			if (onlineMatch)
			{
				if (opponentConfirmedRematch)
				{
					System.out.println("opponentConfirmedRematch=" + opponentConfirmedRematch
							+ "  --> lokaler Spieler bekommt Punkte f\u00fcr Sieg");
					// skillChange undoes any deduction already applied to currentSkill, so
					// pointsToAdd equals new skill minus current skill. For example, start 1000,
					// current 990 and a new 1015 give 10 + 15 = 25.
					int skillChange = startSkill - currentSkill;
					currentSkill = calculateSkill(startSkill, opponentSkill, 2);
					connector.target = "hts://TorriVex-multi";
					int pointsToAdd = skillChange + (currentSkill - startSkill);
					connector.sendData(pointsToAdd, (byte) 0, new String[0], "");
					System.out.println("pointsToAdd: " + pointsToAdd);
					queueDialog(strings.translate("YWI"), dialog, 0, true, false);
					announceWinner(localPlayerNo, false);
				} else
				{
					System.out.println("opponentConfirmedRematch=" + opponentConfirmedRematch
							+ "  --> Skill des lokalen Spielers auf Ursprungsstand zur\u00fccksetzen");
					queueDialog(playerNames[opponentIndex() - 1] + " " + strings.translate("RE3"), dialog,
							0, true, false);
					connector.target = "hts://TorriVex-multi";
					// When the opponent has not confirmed, the sent amount restores the skill to
					// startSkill. For example, start 1000 and current 990 send +10.
					connector.sendData(startSkill - currentSkill, (byte) 0, new String[0], "");
					System.out.println("pointsToAdd: " + (startSkill - currentSkill));
					currentSkill = startSkill;
					resetRanking();
					connection.reset();
					offerRematch();
				}
			} else
			{
				queueDialog(strings.translate("YWI"), dialog, 0, true, false);
				endGame(true);
			}
			// finishMatch, connection.reset and offerRematch run after either branch, so in the
			// unconfirmed online case the reset and the rematch offer happen a second time.
			finishMatch();
			connection.reset();
			offerRematch();
		}
	}

	public final void markPlayerDefeated(int playerNo, boolean announce)
	{
		synchronized (lock)
		{
			// The defeated player's castles and towers are flagged through clearOwnership, and
			// activeSlots drops, before deciding who to notify.
			removePlayer(playerNo);
			playerReady[playerNo - 1] = true;
			activeSlots--;
			clearOwnership(playerNo);
			// If the local player is still in play, only one slot remains and announce is set, the
			// local player is treated as the winner. Online, this happens only once the opponent
			// has confirmed the rematch. Otherwise a rematch is offered.
			if (!playerReady[localPlayerNo - 1] && activeSlots == 1 && announce)
			{
				queueDialog(playerNames[playerNo - 1] + " " + strings.translate("LTG"), dialog, 4, true, false);
				if (onlineMatch)
				{
					if (opponentConfirmedRematch)
					{
						localPlayerWon();
					} else
					{
						offerRematch();
					}
				} else
				{
					localPlayerWon();
				}
			} else if (playerReady[localPlayerNo - 1])
			{
				if (playerStatus[playerNo - 1] == 1)
				{
					queueDialog(playerNames[playerNo - 1] + " " + strings.translate("WDF"), dialog, 0, true, false);
				} else if (playerStatus[playerNo - 1] == 8)
				{
					queueDialog(playerNames[playerNo - 1] + " " + strings.translate("LTG"), dialog, 0, true, false);
				}
				updateGameState();
			} else
			{
				if (playerStatus[playerNo - 1] == 1)
				{
					setMessageLines(playerNames[playerNo - 1] + " " + strings.translate("WDF"), 3);
				} else if (playerStatus[playerNo - 1] == 8)
				{
					setMessageLines(playerNames[playerNo - 1] + " " + strings.translate("LTG"), 3);
				}
				if (!updateGameState())
				{
					nextTurn();
				}
			}
		}
	}

	private final void clearOwnership(int playerNo)
	{
		for (int i = 0; i < castles.size(); i++)
		{
			Castle castle = (Castle) castles.elementAt(i);
			// Castles are flagged eliminated and towers flagged placed rather than removed from
			// their lists, so later counts skip them while the objects stay on the map.
			if (castle.owner == playerNo)
			{
				castle.eliminated = true;
			}
		}
		for (int i = 0; i < allTowers.size(); i++)
		{
			Tower tower = (Tower) allTowers.elementAt(i);
			if (tower.owner == playerNo)
			{
				tower.placed = true;
			}
		}
	}

	public final void startTurnPhase()
	{
		// In the first tutorial stage, a player who reaches round 1 without an enclosed castle
		// gets a 20-second retry. gameState is left unchanged.
		if (tutorialMode && stageIndex == 1 && roundNumber == 1 && ownEnclosedCastles == 0)
		{
			queueDialog(strings.translate("T28"), tutorialDialog, 0, false, false);
			cancelTimer();
			startTurnTimer(20, true);
			return;
		}
		setMessageLines(strings.translate("TUP"), 0);
		// The timer started here is 2 seconds with false as its second argument, unlike the other
		// phase starters. nextState 29 records the state to follow.
		startTurnTimer(2, false);
		gameState = 11;
		player.timeUnit = 2;
		nextState = 29;
	}

	public final void evaluateRound()
	{
		roundEnded = true;
		// Pending shots are discarded before capture and territory are recomputed, so no shot
		// lands after scoring.
		shots.removeAllElements();
		updateCaptures();
		refreshTerritory();
		scoreTerritory();
		if (isHost)
		{
			// A host without an enclosed castle is defeated at once. Otherwise the host waits for
			// opponents only while updateGameState reports false.
			if (!hasEnclosedCastles())
			{
				localPlayerDefeated();
				return;
			}
			if (!updateGameState())
			{
				beginSession(500, 1, (byte) 26);
				waitForOpponents();
				return;
			}
		} else
		{
			// In round 0 a non-host always goes on to session step 26. Afterwards, having no
			// enclosed castle loses the round.
			if (roundNumber > 0)
			{
				if (hasEnclosedCastles())
				{
					beginSession(500, 1, (byte) 31);
					return;
				}
				loseRound();
				return;
			}
			beginSession(500, 1, (byte) 26);
		}
	}

	private void showGameOver()
	{
		gameState = 32;

		allowInput = false;

		stopResources();

		setMessageLines(strings.translate("MAC") + "\n\n" + strings.translate("FS"), 0);

		startFadeIn();
	}

	/**
	 * Counts the tiles of the local player within the current map bounds.
	 */
	public final int countOwnTiles()
	{
		// Only cells equal to emptyCell inside minCol..maxCol by minRow..maxRow are counted, both
		// bounds inclusive.
		int currentOwnCount = 0;

		int x = minCol;
		int y = minRow;

		synchronized (tileMap)
		{
			for (; y <= maxRow; y++)
			{
				for (; x <= maxCol; x++)
				{
					if (tileMap[y][x] == emptyCell)
					{
						currentOwnCount++;
					}
				}
				// x is reset after each row because the inner loop leaves it past maxCol.
				x = minCol;
			}
		}
		return currentOwnCount;
	}

	public final void scoreTerritory()
	{
		// Each counted tile is worth 5 points, for example 40 tiles give 200, while enclosed
		// castles add nothing to the score. Castles pay a bounty of 20 each instead, so 2 castles
		// give 40.
		territoryScore = countOwnTiles() * 5 + ownEnclosedCastles * 0;
		addScore(territoryScore);
		addBounty(ownEnclosedCastles * 20, true);
	}

	public final void onLocalDefeat()
	{
		cancelTimer();
		player.timeUnit = 2;
		gameState = 20;
		clearOwnership(localPlayerNo);
		// defeatPending is only ever raised here. loadingFinished lowers it again.
		if (!defeatPending)
		{
			defeatPending = true;
		}
		updateWarningIcons();
	}

	public final void loseRound()
	{
		buildMode = false;
		buildActive = false;
		cancelTimer();
		showDefeatDialog();
	}

	public final void checkHighscore()
	{
		// highScores is kept in descending order, so the last entry is the lowest. A tie with the
		// lowest score does not qualify.
		int points = playerPoints[localPlayerNo - 1];
		if (highScores[highScores.length - 1] < points)
		{
			int index = highScores.length - 1;
			int rank;
			if (highScores[0] < points)
			{
				rank = 0;
			} else
			{
				// The search walks up from the bottom while entries are lower. For example, with
				// [100,80,60,40] and 70 it stops at index 1, giving rank 2, shown to the player as
				// 3.
				for (; highScores[index] < points && index > 0; index--)
				{
				}
				rank = index + 1;
			}
			newHighscore = true;
			showHighscoreMessage(points + " " + strings.translate("POI") + " !\n" + strings.translate("ENT") + " "
					+ (rank + 1));
			// Shift lower entries down to make room for the new one
			int slot = highScores.length - 1;
			int shiftedScore = 0;
			String shiftedName = null;
			// Entries from rank down are moved one slot lower and the last one drops off. The
			// example above becomes [100,80,70,60].
			for (; slot > rank; slot--)
			{
				if (slot > 0)
				{
					shiftedScore = highScores[slot - 1];
					shiftedName = scoreNames[slot - 1];
				}
				highScores[slot] = shiftedScore;
				scoreNames[slot] = shiftedName;
			}
			highScores[rank] = points;
			scoreNames[rank] = playerName;
			saveHighscores();
			return;
		}
		showHighscoreMessage(points + " " + strings.translate("POI") + " !\n" + strings.translate("FTE"));
	}

	public final void resetMatch()
	{
		readyPlayers = 0;
		activeSlots = 0;
		turnCounter = 0;
		turnNumber = 1;
		opponentSlots[0] = -1;
		opponentSlots[1] = -1;
		opponentSlots[2] = -1;
		messageQueue.removeAllElements();
		onlineMatch = false;
		rankedGame = false;
		for (int i = 0; i < 4; i++)
		{
			playerNames[i] = "";
			playerReady[i] = false;
			playerPoints[i] = 0;
			playerScoreTexts[i] = "0";
			playerBonus[i] = 0;
			playerConfirmed[i] = false;
			playerJoined[i] = false;
			playerLeft[i] = false;
			playerKills[i] = 0;
			playerTimer[i] = 60;
			playerTimedOut[i] = false;
			playerRanks[i] = 0;
			playerStatus[i] = 0;
		}
		pendingMessages.removeAllElements();
		resultSent = false;
		// onlineMatch was just cleared, so resetRematch leaves startSkill unchanged here and only
		// clears the rematch flags.
		resetRematch();
	}

	public final void resetRematch()
	{
		if (onlineMatch)
		{
			startSkill = currentSkill;
		}
		opponentConfirmedRematch = false;
		rematchOffered = false;
	}

	public final void loadingFinished()
	{
		roundEnded = true;
		delay = 3;
		placementDone = false;

		// Every effect sprite is snapped before the next loop reads its x and y.
		for (int i = 0; i < effectList2.size(); i++)
		{
			((AnimatedSprite) effectList2.elementAt(i)).snap();
		}

		for (int i = 0; i < effectList2.size(); i++)
		{
			AnimatedSprite temp = (AnimatedSprite) effectList2.elementAt(i);

			// Pixel positions are divided by 8 into tile indices, and the cell is stamped 81. This
			// stamp protects the cell from the zeroing in the next loop.
			matrix[(byte) (temp.y / 8)][(byte) (temp.x / 8)] = 81;
		}

		// Keep only the local player's attackers that are still in play
		for (int i = 0; i < attackList.size(); i++)
		{
			SpriteUnit attackPoint = (SpriteUnit) attackList.elementAt(i);
			if (attackPoint.removed || attackPoint.attackType != localPlayerNo)
			{
				attackList.removeElement(attackPoint);
				renderList.removeElement(attackPoint);
				if (matrix[((MapObject) attackPoint).rowPos][attackPoint.colPos] != 81)
				{
					matrix[((MapObject) attackPoint).rowPos][attackPoint.colPos] = 0;
				}
				// After a removal the next element shifts into slot i, so the index steps back to
				// avoid skipping it.
				i--;
			}
		}

		for (int i = 0; i < walkerList.size(); i++)
		{
			Walker temp = (Walker) walkerList.elementAt(i);
			if (temp.state == 2 && temp.kind == 3 && !temp.done)
			{
				temp.reachExit();
			}
		}

		// attackArray is rebuilt only after filtering, so it holds just the local player's
		// remaining attackers in list order.
		attackArray = new SpriteUnit[attackList.size()];
		attackList.copyInto(attackArray);

		if (isHost)
		{
			// The host clears every acquire list. Other players instead drop finished walkers and
			// make all remaining attackers visible again.
			for (int i = 0; i < acquireList.length; i++)
			{
				acquireList[i].removeAllElements();
			}
		} else
		{
			for (int i = 0; i < walkerList.size(); i++)
			{
				Walker temp = (Walker) walkerList.elementAt(i);
				if (temp.done)
				{
					walkerList.removeElement(temp);
					temp = null;
					i--;
				}
				renderList.removeElement(temp);
			}
			for (int i = 0; i < attackList.size(); i++)
			{
				MapObject object = (SpriteUnit) attackList.elementAt(i);
				if (!object.visible)
				{
					object.visible = true;
				}
			}
		}

		resetAttackers();
		// Territory is rebuilt before the counts, because countMarkers and countCastles read the
		// new cells.
		rebuildTerritory();
		countMarkers();
		countCastles();
		if (defeatPending)
		{
			defeatPending = false;
		}
		clearForeignTerritory();
		updateWarningIcons();
		renderRegion(0, 0, mapCols, mapRows);
		renderMap();
		scheduleEvent(2000, 1, (byte) 3);
	}

	public final void clearForeignTerritory()
	{
		synchronized (tileMap)
		{
			for (int y = 0; y < mapRows; y++)
			{
				for (int x = 0; x < mapCols; x++)
				{
					byte cell = tileMap[y][x];
					// Territory codes 10..13 that are not the local player's become plain ground
					if (cell >= 10 && cell <= 13 && cell != emptyCell)
					{
						tileMap[y][x] = 1;
					}
				}
			}
		}
	}

	public final void resetLocalTimer()
	{
		synchronized (lock)
		{
			// The write holds the shared lock, so it cannot interleave with the defeat and victory
			// paths that also hold it.
			playerTimer[localPlayerNo - 1] = 30;
		}
	}

	public final void sendEndTurn()
	{
		// A single-byte message with code 6. Like sendPass and sendResult, it resets the local
		// timer after sending, while sendOption does not.
		byte[] message = new byte[1];
		message[0] = 6;
		connection.send(message);
		resetLocalTimer();
	}

	public final void sendPass()
	{
		byte[] message = new byte[1];
		message[0] = 10;
		connection.send(message);
		resetLocalTimer();
	}

	public final void sendOption(byte option)
	{
		byte[] message = new byte[2];
		message[0] = 11;
		message[1] = option;
		connection.send(message);
	}

	public final void sendResult(int value)
	{
		byte[] message = new byte[2];
		message[0] = 9;
		// The value is cast to a byte, so anything outside -128..127 wraps, for example 200 is
		// sent as -56.
		message[1] = (byte) value;
		connection.send(message);
		resetLocalTimer();
	}
}
