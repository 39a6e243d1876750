package unnamed;

import torriVex.TorriVex;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullScreenCanvas implements Runnable, GameListener {
	public static int globalValue;
	public static boolean buyMode = false;
	public static String[][] stringTable;
	public static byte gameMode;
	public static byte actionCode;
	public static byte levelIndex;
	public static byte moveLimit;
	public static byte cellSize;
	public static byte lastKey;
	public static boolean paused = false;
	public static byte animStep = 0;
	private static int pendingCount;
	private static byte lastState;
	public static byte gameMode3;
	public static byte gameState;
	public static boolean paused2 = false;
	public static int bannerHeight = 8;
	public static TorriVex midlet;
	public static long currentTime;
	public static long frameEnd;
	public static long startTime;
	public static long clockTicks;
	public static int attackRoll;
	public static int accruedCost = 0;
	public static boolean autoPlay = false;
	public static boolean paused3 = false;
	public static int gridCols;
	public static int coinCount;
	public Vector messages3;
	public boolean autoAlpha = true;
	public static boolean gameOver = false;
	public int lastMenuCode;
	public static boolean soundOn;
	public static boolean isDefending;
	public static boolean downHeld;
	public static boolean isDone;
	public static boolean fireHeld;
	public static boolean actionHeld;
	public static boolean isPendingLobbyUpdate;
	public static boolean isPaused;
	public static boolean hasPendingCommand;
	public static boolean downPressed;
	public static boolean isCursorVisible;

	public PhotonClient connector;
	public Connection connection;
	public String[] playerNames;

	public static boolean gameOver2;
	public static long lastPingMs;
	public String playerName = "";
	public static boolean cursorMode = true;
	public static byte activeSlots = 0;
	public static byte playerCount = 4;
	public static boolean isHost;
	public int cursorX;
	public static byte[] commandQueue;
	public static int bufferPos;
	public static boolean[] alive;
	public static boolean[] playerEliminated;
	public static byte[] playerStatus = new byte[4];
	public static boolean[] playerReady;
	public static boolean[] frozen = new boolean[4];
	public static byte currentMap = 1;
	public static int completedRounds;
	public boolean isLoaded = false;

	public static Marker player;
	public static Vector unitList;
	public static Vector[] cannonsPerPlayer;
	public static Bomb[] armyArray;
	public static Vector attackList;
	public static Vector allPieces;
	public static Vector[] cityQueues;
	public static byte activeState;
	public static byte level;
	public static int tileWidth;
	public static byte localPlayerNo;
	public static byte[] areaMinXs;
	public static byte[] areaMaxXs;
	public static byte[] areaMinYs;
	public static byte[] areaMaxYs;
	public static int areaMaxPx;

	public static int money;
	public static int pendingAction;
	public static boolean boardDirty;
	public static int bitmapIndex;
	public static int turnIndex;
	public static Graphics graphics;

	public static int fadeValue = 0;
	public static int divisor = 2;

	public static boolean fading = false;

	public boolean isGameFinished;

	public TextRenderer dialog;
	public TextRenderer alertScreen;

	public static int[] unitCosts = new int[6];

	public byte costIndex;

	public static byte endPhase;

	public static boolean isConnecting = true;

	public static boolean isTickRunning = true;

	public int savedCursorX;
	public int savedCursorY;

	public static byte activeUnitId;
	public static Vector effectList;
	public static int stageIndex;
	public static boolean fadeOut;
	public static int offsetY;

	public static boolean flagSet;
	public static byte delay;

	public static boolean bonusRound;
	public static String[] profileNames;
	public static String[] profileDescriptions;

	public static byte currentMap2;
	public byte[] gateCharges;

	public static int[][] bonusTable;
	public String[] buddyNames;
	public String[] messageTexts;
	public static boolean[] enabledTeams;
	public static boolean allowJoin;
	public static boolean isAborted;
	public int abortCount;
	public int bestScore;
	public static boolean hasPendingEnd;

	public static final Object lock3;
	public static final Object lock2;

	public static boolean hasSentGlobalWar;

	public static boolean busy;

	public boolean isNameVisible = true;

	public static LanguageLoader strings;

	public static boolean isQuitting;
	public static boolean chatFlash;

	private final void processTurnState() {
		if (hasPendingCommand) {
			lastMenuCode = 101;
			hasPendingCommand = false;
		}
		if (paused || autoPlay || paused3) {
			if (autoPlay) {
				toggleMenuState();
			}
			return;
		}
		switch (gameState) {
			case 1:
				isDone = false;
				increasePower();
				return;
			case 2:
				if (costIndex < 3) {
					if (player.posX < areaMaxPx - 8) {
						player.posX += 8;
						Thread thread;
						(thread = new RefreshThread(this)).setPriority(1);
						thread.start();
					}
				} else if (costIndex == 3) {
				}
				return;
			case 3:
				if (player.posX <= areaMaxPx - 8) {
					player.posX += 8;
					new RefreshThread(this).start();
					break;
				}
				break;
			case 6:
				if (!soundOn && !downHeld && !isDefending) {
					moveUnitStep(true);
				}
				new RefreshThread(this).start();
				break;
			case 11:
			case 12:
			case 13:
			case 18:
			case 19:
			case 20:
			case 23:
				if (player.posX > cursorX - tileWidth) break;
			case 4:
				int step = player.takeTicks(attackRoll);
				if (player.posX + step < cursorX) {
					player.posX += step;
					break;
				}
				player.posX = cursorX - 1;
				break;
			case 5:
				if (++activeUnitId > playerCount) {
					activeUnitId = 1;
				}
				if (activeUnitId == localPlayerNo || playerReady[activeUnitId - 1]) {
					processTurnState();
				}
				moveCursorToTargetPlayerArea2();
				if (gateCharges[activeUnitId - 1] == 3) {
					setMessageLines(strings.translate("STV") + "\n"
							+ playerNames[activeUnitId - 1] + "\n"
							+ strings.translate("TRA") + " "
							+ gateCharges[activeUnitId - 1] + " "
							+ strings.translate("OF") + " "
							+ 3 + "\n"
							+ strings.translate("MTR"), 0);
				} else {
					setMessageLines(strings.translate("STV") + "\n"
							+ playerNames[activeUnitId - 1] + "\n"
							+ strings.translate("TRA") + " "
							+ gateCharges[activeUnitId - 1] + " "
							+ strings.translate("OF") + " "
							+ 3, 0);
				}
				isDone = false;
				break;
		}
	}

	private final void updateGameState2() {
		if (paused || autoPlay || paused3) {
			if (paused && !autoPlay) {
				handleSelect();
			} else if (autoPlay) {
				handleMenuAction2();
			}
		} else {
			switch (gameState) {
				case 1:
					loadNextLevel();
					break;
				case 2:
					switch (costIndex) {
						case 0:
						case 1:
						case 2:
							if (buyMode && costIndex != 0) {
								if (!isHost) {
									showNoAccountNotice();
								}
								break;
							} else if (placeCannon(player.posX, player.posY, costIndex)) {
								updateStatusText();
								if (bonusRound && stageIndex == 1) {
									if (!isLoaded && unitList.size() == 1) {
										queueDialog(strings.translate("T15"), alertScreen, 0, false, false);
										queueDialog(strings.translate("T16"), alertScreen, 0, false, false);
										break;
									}
								}
							}
							break;
						case 3:
							if (!buyMode) {
								accruedCost += 10;
								if (activeSlots == 2) {
									findNextFreeSlot();
									launchAttack();
								} else {
									showStatus();
								}
								updateStatusText();
							}
							break;
						case 4:
							if (buyMode) {
								showNoAccountNotice();
								break;
							}
							showRestartPrompt();
							break;
						case 5:
							if (bonusRound) {
								if (unitList.size() == 0) {
									queueDialog(strings.translate("T17"), alertScreen, 0, false, true);
									showBuyMenu();
									break;
								}
							}
							endTurn();
							break;
					}
					break;
				case 3:
					actionHeld = false;
					if (!cursorMode) {
						nextPlayerSide();
						break;
					}
					if (!tryLaunch()) {
					}
					break;
				case 4:
					if (boardDirty) {
						Tower tower = (Tower) unitList.elementAt(bitmapIndex);
						player.pending = true;
						tower.setPosition(player.posX, player.posY);
						if (isHost) {
							// pack the unit index and its target tiles and pixel offsets for sending
							turnIndex++;
							commandQueue[bufferPos] = (byte) bitmapIndex;
							bufferPos++;
							commandQueue[bufferPos] = tower.view.leader.targetTileX;
							bufferPos++;
							commandQueue[bufferPos] = (byte) (tower.view.leader.targetX - tower.view.leader.targetTileX * 8);
							bufferPos++;
							commandQueue[bufferPos] = tower.view.leader.targetTileY;
							bufferPos++;
							commandQueue[bufferPos] = (byte) (tower.view.leader.targetY - tower.view.leader.targetTileY * 8);
							bufferPos++;
							if (tower.type == 1) {
								for (int i = 0; i < 5; i++) {
									Follower follower = tower.view.members[i];
									commandQueue[bufferPos] = follower.targetTileX;
									bufferPos++;
									commandQueue[bufferPos] = (byte) (follower.targetX - (follower.targetTileX << 3));
									bufferPos++;
									commandQueue[bufferPos] = follower.targetTileY;
									bufferPos++;
									commandQueue[bufferPos] = (byte) (follower.targetY - (follower.targetTileY << 3));
									bufferPos++;
								}
							}
							if (turnIndex == activeState) {
								flushSendBuffer();
								turnIndex = 0;
							}
						}
						if (++bitmapIndex == unitList.size()) {
							bitmapIndex = 0;
						}
						selectNextTarget();
					}
					break;
				case 5:
					if (gateCharges[activeUnitId - 1] < 3) {
						launchAttack();
					}
					break;
				case 6:
					placeUnit();
					break;
				case 18:
					if (!isHost) {
						onCountdownOver();
					}
					break;
				case 20:
					setMessageLines(strings.translate("SPE"), 2);
					break;

				case 30:
				case 31:
				case 32:
					if (!fading) {
						onCountdownOver();
					}
					break;
			}
		}
		fireHeld = false;
	}

	public final void placeUnit() {
		if (!player.fits) return;

		Walker walker = new Walker(player.posX, player.posY, this, activeUnitId);
		Mover mover = walker;
		walker.frame = localPlayerNo;
		attackList.addElement(mover);
		allPieces.addElement(mover);
		effectList.addElement(mover);
		gateCharges[activeUnitId - 1]++;
		graphics.setClip(mover.left, mover.top, mover.width, mover.height);
		graphics.setColor(255, 0, 0);
		graphics.fillRect(mover.left, mover.top, 7, 7);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(mover.left, mover.top, 7, 7);
		money -= unitCosts[costIndex];
		updateStatusText();
		gameState = 2;
		player.posX = savedCursorX;
		player.posY = savedCursorY;
		if (money >= 50) {
			costIndex = 2;
			showBuyMenu();
			return;
		}
		if (money >= unitCosts[0]) {
			costIndex = 0;
			setMessageLines(strings.translate("WN1") + "\n" + unitCosts[0] + " $", 0);
			new RefreshThread(this).start();
			return;
		}
		endTurn();
	}

	private final void showBuyMenu() {
		switch (gameState) {
			case 2:
				actionHeld = false;
				do {
					costIndex++;
					if (!isHost && costIndex == 3) {
						costIndex++;
					}
					if (isHost && costIndex == 3 && activeSlots == 2) {
						findNextFreeSlot();
						if (gateCharges[activeUnitId - 1] == 3) {
							costIndex++;
						}
					}
					if (costIndex == 4 && (flagSet || isHost)) {
						costIndex++;
					}
					if (costIndex > endPhase) {
						costIndex = 0;
					}
				} while (money - unitCosts[costIndex] < 0);
				switch (costIndex) {
					case 0:
						setMessageLines(strings.translate("WN1") + "\n" + unitCosts[0] + " $", 0);
						Thread thread;
						(thread = new RefreshThread(this)).setPriority(1);
						thread.start();
						break;
					case 1:
						if (buyMode) {
							setMessageLines(strings.translate("WN2") + "\n" + strings.translate("FVO"), 0);
						} else {
							setMessageLines(strings.translate("WN2") + "\n" + unitCosts[1] + " $", 0);
							Thread thread2;
							(thread2 = new RefreshThread(this)).setPriority(1);
							thread2.start();
						}
						break;
					case 2:
						if (buyMode) {
							setMessageLines(strings.translate("WN3") + "\n" + strings.translate("FVO"), 0);
						} else {
							setMessageLines(strings.translate("WN3") + "\n" + unitCosts[2] + " $", 0);
							Thread thread3;
							(thread3 = new RefreshThread(this)).setPriority(1);
							thread3.start();
						}
						break;
					case 3:
						if (!isHost) {
							showBuyMenu();
						} else if (buyMode) {
							setMessageLines(strings.translate("WN4") + "\n" + strings.translate("FVO"), 0);
						} else {
							savedCursorX = player.posX;
							savedCursorY = player.posY;
							setMessageLines(strings.translate("WN4") + "\n" + 50 + " $", 0);
						}
						break;
					case 4:
						if (buyMode) {
							setMessageLines(strings.translate("WN5") + "\n" + strings.translate("FVO"), 0);
						} else {
							setMessageLines(strings.translate("WN5") + "\n" + 120 + " $", 0);
						}
						break;
					case 5:
						setMessageLines(strings.translate("QPP"), 0);
						break;
				}
				return;
			case 3:
				actionHeld = false;
				if (cursorMode) {
					nextPlayerSide();
					return;
				} else if (!tryLaunch()) {
					return;
				}
				break;
			case 4:
				player.timeUnit = 3;
				return;
			case 5:
			case 6:
				gameState = 2;
				player.posX = savedCursorX;
				player.posY = savedCursorY;
				costIndex = 0;
				setMessageLines(strings.translate("WN1") + " " + unitCosts[0], 0);
				new RefreshThread(this).start();
				break;
		}
	}

	private final void moveCursorToTargetPlayerArea2() {
		System.out.println("moveCursorToTargetPlayerArea() targetPlayerNo=" + activeUnitId);
		player.posX = (areaMinXs[activeUnitId - 1] + (areaMaxXs[activeUnitId - 1] - areaMinXs[activeUnitId - 1]) / 2) * 8;
		player.posY = (areaMinYs[activeUnitId - 1] + (areaMaxYs[activeUnitId - 1] - areaMinYs[activeUnitId - 1]) / 2) * 8;
	}

	private final void handleMenuAction() {
		isPendingLobbyUpdate = false;
		if (isConnecting) {
			switch (gameMode) {
				case 3:
					synchronized (lock3) {
						if (isAborted) {
							if (gameState == 0) {
								updateScore();
								sendEndTurn();
								startMultiplayerGame3();
							}
						} else {
							fadeOut = true;
							isConnecting = false;
							isQuitting = true;
						}
						connection.release();
					}
					break;
				case 9:
				case 10:
					if (gameMode == 9) {
						connector.sessionData = "hts://TorriVex-single";
						if (isNameVisible) {
							connector.sendFindGame(1, 10, "{p}. {un} - {s} Lvl {cl0}", "", 0);
						} else {
							connector.sendJoinGame(playerName, -5, 10, "{p}. {un} - {s} Lvl {cl0}", "", 0);
						}
					} else {
						connector.sessionData = "hts://TorriVex-multi";
						if (isNameVisible) {
							connector.sendFindGame(1, 10, "{p}. {un} - {s}", "", 0);
						} else {
							connector.sendJoinGame(playerName, -5, 10, "{p}. {un} - {s}", "", 0);
						}
					}
					isNameVisible = !isNameVisible;
					busy = true;
					clearMenuPending();
					gameMode3 = 4;
					updateSoftKeys();
					break;
				case 11:
				case 12:
				case 13:
				case 31:
					if (paused) {
						resetMenuView();
					}
					break;
				case 15:
				case 16:
					if (!autoPlay) {
						currentMap2 = (byte) (actionCode - 1);

						System.out.println("profileSelected=" + currentMap2);
						System.out.println("profileNames[profileSelected]=" + profileNames[currentMap2]);
						if (profileDescriptions[currentMap2].equals("......")) {
							if (bonusTable[currentMap2][0] <= 0) {
								if (gameMode == 15) {
									midlet.showNameForm();
									break;
								}
								midlet.showLoginForm();
								break;
							}
						}
						showReplayPrompt();
					}
					break;
				case 19:
					if (buddyNames.length <= 30) {
						midlet.showNewAccountForm();
						break;
					}
					queueOkDialog();
					break;
				case 24:
					clearMenuPending();
					sendInvites();
					break;
				case 33:
					if (!paused) {
						if (isHost && gameMode != 31) {
							changeScreen((byte) 31, (byte) 0, (byte) 0, (byte) 10);
						} else if (!isHost && gameMode != 11) {
							changeScreen((byte) 11, (byte) 0, (byte) 0, (byte) 10);
						}
						if (!isHost) {
							paused3 = true;
						}
						paused = true;
						if (gameState == 30 || gameState == 31 || gameState == 32) {
							fadeOut = true;
						}
						if (offsetY > 0) {
							chatFlash = true;
							break;
						}
					}
					break;
			}
		}
	}

	private final void processPendingTick() {
		isPaused = false;
		if (isTickRunning) {
			goBack();
		}
	}

	public final void handleMessage(Object data, byte playerNo) {
		if (data instanceof byte[]) {
			byte[] bytes = (byte[]) data;
			if (bytes.length == 0) {
				return;
			}
			switch (bytes[0]) {
				case 0:
					if (delay == 16) {
						return;
					}
					loadGameState((byte[]) data, playerNo);
					synchronized (lock3) {
						alive[playerNo - 1] = true;
						if (playerReady[playerNo - 1]) {
							playerStatus[playerNo - 1] = 1;
							markPlayerDefeated(playerNo, false);
						} else {
							updateGameState();
						}
						if (delay != 16) {
							if (delay == 13 && activeSlots > 2) {
								renderMap();
							}
							if (!playerReady[playerNo - 1]) {
								playerStatus[playerNo - 1] = 2;
								markPlayerFinished(playerNo);
							}
							if (!playerReady[localPlayerNo - 1]) {
								markPlayerDone2(playerNo);
								return;
							}
							renderMap();
						}
						return;
					}
				case 1:
					showWinners(bytes);
					resetTimer();
					return;
				case 2:
					int i = 1;
					while (i < bytes.length) {
						if (i + 4 >= bytes.length || bytes[i] < 0 || bytes[i] >= cannonsPerPlayer[playerNo - 1].size()) {
							return;
						}
						boolean hasMembers = ((Tower) cannonsPerPlayer[playerNo - 1].elementAt(bytes[i])).type == 1;
						if (hasMembers && i + 24 >= bytes.length) {
							return;
						}
						cityQueues[playerNo - 1].addElement(new Integer(bytes[i]));
						cityQueues[playerNo - 1].addElement(new Integer(bytes[i + 1] * 8 + bytes[i + 2]));
						cityQueues[playerNo - 1].addElement(new Integer(bytes[i + 3] * 8 + bytes[i + 4]));
						if (hasMembers) {
							i += 5;
							synchronized (lock2) {
								for (int j = 0; j < 5; j++) {
									cityQueues[playerNo - 1].addElement(new Integer(bytes[i] * 8 + bytes[i + 1]));
									cityQueues[playerNo - 1].addElement(new Integer(bytes[i + 2] * 8 + bytes[i + 3]));
									i += 4;
								}
							}
						} else {
							i += 5;
						}
					}
					if (!playerReady[localPlayerNo - 1] || playerStatus[playerNo - 1] == 7) {
						return;
					}
					playerStatus[playerNo - 1] = 7;
					markPlayerFinished(playerNo);
					return;
				case 3:
					playerStatus[playerNo - 1] = 3;
					if (playerReady[localPlayerNo - 1]) {
						markPlayerFinished(playerNo);
						return;
					}
					playerEliminated[playerNo - 1] = true;
					checkReadyToStart();
					return;
				case 4:
					playerStatus[playerNo - 1] = 5;
					if (isLoaded) {
						markPlayerFinished(playerNo);
						return;
					}
					return;
				case 6:
					playerStatus[playerNo - 1] = 4;
					if (!playerReady[localPlayerNo - 1]) {
						completedRounds++;
						if (completedRounds == activeSlots) {
							isGameFinished = true;
							return;
						}
						return;
					}
					renderMap();
					markPlayerFinished(playerNo);
					return;
				case 7:
					connector.sendRoomState(bestScore);
					connector.sessionData = "hts://TorriVex-multi";
					connector.sendStartGame(bestScore - abortCount, (byte) 0, new String[0], "");
					abortCount = bestScore;
					queueDialog(playerNames[currentUnitIndex() - 1] + " " + strings.translate("RE3"), dialog, 5, true, false);
					connection.reset();
					resetTimer();
					return;
				case 8:
					playerStatus[playerNo - 1] = 10;
					markPlayerFinished(playerNo);
					if (!isAborted) {
						return;
					}

					hasPendingEnd = true;
					return;
				case 9:
					if (bytes.length < 2 || bytes[1] < 1 || bytes[1] > frozen.length) {
						return;
					}
					if (!frozen[bytes[1] - 1]) {
						markPlayerDone(bytes[1]);
						return;
					}
					return;
				case 10:
					return;
				case 11:
					if (bytes.length < 2 || bytes[1] < 0 || bytes[1] >= messageTexts.length) {
						return;
					}
					onStatusReturn(playerNo, messageTexts[bytes[1]]);
					return;
				case 12:
					if (bytes.length > 1 && bytes[1] == localPlayerNo) {
						onStatusReturn(playerNo, strings.translate("TDB"));
						return;
					}
					return;
			}
			return;
		}
		return;
	}

	public final void clearMessages() {
		messages3.removeAllElements();
		gameOver = false;
	}

	public final void markPlayerDone(int playerNo) {
		synchronized (lock3) {
			frozen[playerNo - 1] = true;
			playerStatus[playerNo - 1] = 11;
			if (gameState != 0) {
				markPlayerFinished(playerNo);
				if (!playerReady[playerNo - 1]) {
					markPlayerDefeated(playerNo, true);
				}
				if (gameState == 19 && completedRounds == activeSlots) {
					isGameFinished = true;
				}
			} else if ((gameState == 0 && (gameMode == 3)) || gameMode == 30) {
				processRecords();
			}
			if (playerNo == localPlayerNo) {
				resetGame(true);
			}
		}
	}

	public final void splitLines(String text, Vector lines) {
		String rest = text;
		int index = text.indexOf("\n");
		while (index != -1) {
			lines.addElement(rest.substring(0, index));
			index = (rest = rest.substring(index + 1)).indexOf("\n");
		}
		lines.addElement(rest);
	}

	public final void checkReadyToStart() {
		synchronized (lock3) {
			if (delay == 13) {
				boolean ready = true;
				for (int i = 0; i < playerCount; i++) {
					if (!playerEliminated[i] && !playerReady[i] && enabledTeams[i]) {
						ready = false;
					}
				}
				if (ready) {
					clearMessages();
					fadeValue = 0;
					gameState = 11;
					player.timeUnit = 2;
					beginSession(1000, 1, (byte) 21);
				}
			}
		}
	}

	public final void startGlobalWar() {
		gameMode3 = 3;
		allowJoin = false;
		playerCount = 1;
		try {
			connector.sendUpdateRoom(4, 2, "GLOBAL_WAR");
			hasSentGlobalWar = true;
		} catch (IllegalStateException ex) {
			changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
			return;
		}
		changeScreen((byte) 3, (byte) 0, (byte) 0, (byte) 10);
	}
}
