/*
 * Holds most game and session state in static fields and drives it from menu, dialog and
 * map-cursor logic. updateMenu applies the automatic action of the current gameState, such as
 * sliding the player marker left or cycling the active player. handleMenuAction2 then carries out
 * the choice made in the current dialog, keyed by audioMixer.actionId and the yes/no value in
 * dialogMode. Dialogs are built as AudioMixer items and queued, the invite list is kept in step
 * between invitationList and the -1-marked selectedUnits array, and scrollUp/scrollDown move a
 * window over a dialog's list. moveUnitStep walks the marker around 8-pixel map cells using
 * directionOrder and isAdjacentOwned.
 */
package unnamed;

import torriVex.TorriVex;
import java.util.Vector;
import javax.microedition.lcdui.Font;

/**
 * Main game canvas for <em>Final Siege</em>.
 */
public final class GameCanvas extends BaseCanvas  implements Runnable, GameListener {

	public int lastMenuCode;

	public static int buyMode3;

	public static boolean buyMode = false;

	/** Labels of the menu pages. */
	public static String[][] menuLabels;

	public static byte gameMode;

	public static byte builtCount;

	public static byte level;

	public static boolean paused = false;

	private static int listX;

	private static int offsetY;

	public static byte gameMode3;

	public static byte gameState;

	public static boolean paused2 = false;

	public static Font font;

	public static TorriVex midlet;

	public static long clockTicks;

	public static long frameEnd;

	public static long currentTime;

	public static int attackRoll;

	public static String separator = " ";

	public static boolean autoPlay = false;

	public static boolean paused3 = false;

	/**
	 * Index of the selected list entry, kept in 0..itemTotal-1 by the scroll methods;
	 * handleMenuAction2 uses it as the chosen buddy, chat target or score row.
	 */
	public static byte actionState = 0;

	/**
	 * 1 selects the first (yes) button and 2 the other; toggleMenuState flips between them and
	 * handleMenuAction2 tests these values.
	 */
	public static byte dialogMode = 1;

	/**
	 * Index of the first visible line in a scrollable dialog; scrollUp and scrollDown keep it
	 * between 0 and itemTotal minus pendingAttacks.
	 */
	public static int readyCount = 0;

	/**
	 * The dialog currently on screen; its actionId selects the branch in handleMenuAction2, and
	 * its arrow flags are updated while scrolling.
	 */
	public static AudioMixer audioMixer;

	/**
	 * Number of list lines shown at once in the scroll window.
	 */
	public static int pendingAttacks;

	public static int itemTotal;

	public Vector eventQueue;

	public static int brightness;

	public Vector dialogQueue;

	public int cursorRow;

	public static boolean soundOn;

	public static boolean isDefending;

	public static boolean downHeld;

	public static boolean isDone;

	public static boolean isInputLocked;

    // --- Multiplayer fields ---
    public PhotonClient connector;
    public Connection connection;
    public String[] playerNames;
    public static boolean connected = false;
    public static long lastPingMs;

	/** Player name. */
	public String playerName = "";

	/** Player password. */
	public String password = "";

	public String linkText = null;

	public static byte aiLevel = 0;

    public static byte playerCount = 4;
    public static boolean isHost;
    public static boolean[] playerEliminated;
    /**
     * Indexed by player number minus one, like frozen, playerReady and gateCharges.
     */
    public static byte[] playerStatus = new byte[4];
    public static boolean[] playerReady;
    public static boolean[] frozen = new boolean[4];

	public static Marker player;

	public static Unit[] units;

	public static byte phaseCode;

	public static byte stepCode;

	public static byte modeCode;

    public static int tileWidth;

	public static int mapCols;

	public static int mapRows;

    /** Id of the player who is local to this machine. */
    public static byte localPlayerNo;

	public static byte[] areaMinYs;

    public static int areaMinPx;

    /** Amount of money owned by the player. */
	public static int money;

	public static int captureBase = 0;

	public static int buildStep = 0;

	public TextRenderer dialog;

	public byte costIndex;

	public boolean dirty = false;

	public String statusText;

	public static boolean isConnecting = true;

	public static boolean isTickRunning = true;

	public static byte[][] mapGrid;

    /**
     * One-based number of the active player; updateMenu wraps it from 0 back to playerCount, and
     * per-player arrays are indexed with it minus one.
     */
    public static byte activeUnitId;
    /** Order in which the eight neighbour directions are tried. */
    public static final byte[] directionOrder = { 4, 5, 6, 7, 0, 1, 2, 3 };
    /** Current direction index within directionOrder for cursor movement. */
    public int attackCooldown = 0;
    /** Direction of the last step: true = forward, false = backward. */
    public boolean lastDirectionFlag = false;

	public static boolean fadeOut;

	public static int pendingCount;

	public static boolean bonusActive;

	public static byte delay;

	public static String[] profileDescriptions;

	public static byte currentMap2;

	public static boolean lobbyJoined;

	public static boolean awaitingScores;

	/**
	 * Per-player counts compared against 3 and shown as "n of 3" in the status message.
	 */
	public byte[] gateCharges;

	public boolean wantsResume = false;

	public byte buddyCount;

	public String[] buddyNames;

	public byte[] buddyFlags;

	public byte buddySlot;

	public String[] messageTexts;

	/**
	 * Names of invited buddies as Strings; the invite toggle adds at most three.
	 */
	public static Vector invitationList;

	/**
	 * Buddy indexes chosen for invitation, with -1 marking a free slot.
	 */
	public static int[] selectedUnits;

	public String[][] scoreRows;

	public boolean hasLink = false;

	public byte selectedEntry;

	public static boolean allowJoin;

	public int bestScore;

	public int abortCount;

	public int bestKills;

	/**
	 * Guards the bestScore/abortCount update in handleMenuAction2.
	 */
	public static final Object lock3;

	public static boolean hasSentGlobalWar;

	public static int abortsCount;

	/**
	 * Guards increments of abortsCount.
	 */
	public static Object lock;

	public static int extraCounter;

	public int actionCount = 0;

	public static boolean needsClose;

	// Language strings
	public static LanguageLoader strings;

	public static boolean inviteMode;

	public static boolean chatFlash;

	public static int startDelay;

	/** Runs the automatic action of the current game state. */
    private final void updateMenu() {
		// A pending input lock is consumed once: cursorRow is set to 101 and the flag cleared, so
		// the next call does not repeat it.
		if (isInputLocked) {
			cursorRow = 101;
			isInputLocked = false;
		}
		// While any pause flag or autoPlay is set, no state action runs; only autoPlay flips the
		// dialog selection on each call.
		if (paused || autoPlay || paused3) {
			if (autoPlay) {
				toggleMenuStateReset();
			}
		} else {
			switch (gameState) {
				case 1:
					soundOn = false;
					exitRound();
					break;
				case 2:
					// Only costIndex below 3 moves the marker; 3 and above leave it unchanged.
					if (costIndex < 3) {
						// Moves one cell (8 pixels) left, but never once posX is at or left of
						// areaMinPx: with areaMinPx 32, posX 40 becomes 32 and then stops.
						if (player.posX > areaMinPx) {
							player.posX -= 8;
							// The redraw runs on its own thread at minimum priority so the game
							// loop keeps its share of time.
							RefreshThread thread = new RefreshThread(this);
							thread.setPriority(1);
							thread.start();
						}
					} else if (costIndex == 3) {
					}
					break;
				case 3:
					if (player.posX > areaMinPx) {
						player.posX -= 8;
						new RefreshThread(this).start();
					}
					break;
				case 11:
				case 12:
				case 13:
				case 18:
				case 19:
				case 20:
				case 23:
						// These states fall through into case 4 only when the marker is at least
						// tileWidth from the left edge; otherwise nothing happens.
						if (player.posX < tileWidth) {
							return;
						}
				case 4:
						// Moves left by the amount takeTicks returns for attackRoll, clamped so
						// posX stays at least 1. For example, posX 10 with a result of 12 gives 1,
						// since 10 - 12 is not positive.
						int temp = player.takeTicks(attackRoll);
						if (player.posX - temp > 0) {
							player.posX -= temp;
						} else {
							player.posX = 1;
						}
						break;
				case 5:
						// Steps to the previous player, wrapping 1 to playerCount: with four
						// players, 1 becomes 4.
						activeUnitId--;
						if (activeUnitId == 0) {
							activeUnitId = playerCount;
						}
						// The local player and ready players are skipped by recursing, which
						// decrements again; after the recursion returns, this call continues with
						// the updated activeUnitId.
						if (activeUnitId == localPlayerNo || playerReady[activeUnitId - 1]) {
							updateMenu();
						}
						moveCursorToTargetPlayerArea2();
						// A player whose count has reached 3 gets an extra fourth line in the
						// message.
						if (gateCharges[activeUnitId - 1] == 3) {
							setMessageLines(strings.translate("STV") + "\n" + playerNames[activeUnitId - 1] + "\n" + strings.translate("TRA") + " " + gateCharges[activeUnitId - 1] + " " + strings.translate("OF") + " " + 3 + "\n" + strings.translate("MTR"), 0);
						} else {
							setMessageLines(strings.translate("STV") + "\n" + playerNames[activeUnitId - 1] + "\n" + strings.translate("TRA") + " " + gateCharges[activeUnitId - 1] + " " + strings.translate("OF") + " " + 3, 0);
						}
						soundOn = false;
						break;
				case 6:
						// The backward step is taken only when none of the three blocking flags is
						// set, but the redraw is started either way.
						if (!isDone && !downHeld && !isDefending) {
							moveUnitStep(false);
						}
						new RefreshThread(this).start();
						break;
				default:
						break;
			}
		}
	}

	public final void showUploadHighscoreInfo() {
		System.out.println("infoScreenUplaodHighscore()");
		// Built as a two-button dialog with actionId 12, so case 12 of handleMenuAction2 handles
		// the answer: yes sets awaitingScores, no sets wantsResume, and both lead to the same
		// screen change.
		AudioMixer dialogItem = new AudioMixer();
		dialogItem.yesLabel = strings.translate("Y");
		dialogItem.noLabel = strings.translate("N");
		dialogItem.caption = strings.translate("ULH");
		dialogItem.renderer = dialog;
		dialogItem.buttonCount = 2;
		dialogItem.selected = 0;
		dialogItem.actionId = 12;
		enqueueDialog(dialogItem);
	}

    /**
	 * Dispatches the action of the current dialog or menu after a choice
	 * or selection; {@code dialogMode == 1} means "yes".
	 */
	public final void handleMenuAction2() {
		// Most branches call clearMenuPending; those that do not, such as the case 3 group, case 6
		// and case 42, leave the dialog pending.
		switch (audioMixer.actionId) {
		case 0:
			clearMenuPending();
			if (gameState != 0 && delay != 16) {
				needsClose = true;
			}
			return;
		case 1:
			if (dialogMode == 1) {
				// Before the host requests the next stage or a client switches screen, queued
				// dialogs, view, selection and messages are all cleared.
				dialogQueue.removeAllElements();
				resetMenuView();
				clearSelection();
				clearMessages();
				if (isHost) {
					requestNextStage();
				} else {
					dirty = true;
					delay = 23;
					changeScreen(500, 1, (byte) 28);
				}
				break;
			}
			resetMenuView();
			break;
		case 2:
		case 47:
			clearMenuPending();
			if (!isHost) {
				if (!lobbyJoined) {
					openLobby();
					break;
				}
				changeScreen(500, 1, (byte) 28);
				break;
			}
			if (aiLevel == 2 && delay != 16) {
				setMessageLines(strings.translate("PWT"), 0);
				break;
			}
			break;
		case 3:
		case 8:
		case 9:
		case 37:
		case 38:
		case 39:
		case 40:
		case 43:
			return;
		case 4:
			if (gameMode == 16 && dialogMode == 1) {
				profileDescriptions[currentMap2] = "......";
				midlet.showLoginForm();
			} else if (gameMode == 15 && dialogMode == 1) {
				profileDescriptions[currentMap2] = "......";
				midlet.showNameForm();
			}
			isConnecting = true;
			isTickRunning = true;
			clearMenuPending();
			break;
		case 5:
			dirty = true;
			clearMenuPending();
			if (!buyMode) {
				showUploadHighscoreInfo();
			} else {
				wantsResume = true;
				changeScreen(500, 1, (byte) 28);
			}
			break;
		case 6:
			switch (gameMode) {
			case 19:
				if (buddyCount > 0) {
					buddySlot = actionState;
					menuLabels[20][0] = buddyNames[buddySlot];
					changeScreen((byte) 20, (byte) 0, (byte) 0, (byte) 10);
					autoPlay = false;
				}
				break;
			case 24:
				// Toggle buddy for invite list
				if (buddyCount > 0) {
					byte slot;
					// A buddy not already in selectedUnits is added, and one already present is
					// removed, so each confirm toggles membership.
					if ((slot = findSlot((int) actionState)) < 0) {
						System.out.println("MENU_PAGE_MAIN_BUDDY_INVITE Buddy: " + buddyNames[readyCount] + " ingame: " + ((buddyFlags[actionState] & 8) > 0));
						// Adding needs fewer than three invites, flag bit 8 clear (logged as
						// in-game) and flag bit 2 set; each failed test shows its own message
						// instead.
						if (invitationList.size() < 3) {
								if ((buddyFlags[actionState] & 8) <= 0) {
								if ((buddyFlags[actionState] & 2) > 0) {
									addLogLine(buddyNames[actionState]);
									int i;
									// Finds the first free (-1) slot in selectedUnits for the new
									// buddy index.
									for (i = 0; i < selectedUnits.length && selectedUnits[i] != -1; ++i) {
									}
									selectedUnits[i] = actionState;
									setMessageLines(inviteCountText(), 2);
									// The first invite sets isConnecting and the status text;
									// removing the last one clears isConnecting.
									if (invitationList.size() == 1) {
										isConnecting = true;
										statusText = strings.translate("STG");
									}
								} else {
									setMessageLines(buddyNames[actionState] + " " + strings.translate("BOF"), 3);
								}
							} else {
								setMessageLines(buddyNames[actionState] + " " + strings.translate("BIG"), 3);
							}
						} else {
							setMessageLines(strings.translate("PMR"), 3);
						}
					} else {
						selectedUnits[slot] = -1;
						removeInvite(buddyNames[actionState]);
						if (invitationList.size() == 0) {
							isConnecting = false;
						}
						setMessageLines(inviteCountText(), 3);
					}
					if (pendingCount > 0) {
						chatFlash = true;
					}
				}
				break;
			default:
				break;
			}
			break;
		case 7:
			if (dialogMode == 1) {
				connector.isPasswordValid(buddyNames[buddySlot], ClientState.connecting);
				clearMenuPending();
				clearMenuPending();
				changeScreen((byte) 19, (byte) 0, (byte) 0, (byte) 10);
				gameMode3 = 4;
			} else {
				clearMenuPending();
				autoPlay = false;
				changeScreen((byte) 20, (byte) 0, (byte) 0, (byte) 10);
			}
			break;
		case 10:
			clearMenuPending();
			queueSendNotice();
			break;
		case 24:
		case 25:
		case 46:
			clearMenuPending();
			changeScreen((byte) 1, (byte) 0, (byte) 0, (byte) 10);
			break;
		case 13:
			if (dialogMode == 1) {
				String roomName = audioMixer.name;
				// Every queued dialog after index 0 that carries a name is sent before the queue
				// is emptied. All of this happens under the queue's lock so other threads cannot
				// change the queue mid-loop.
				synchronized(dialogQueue) {
					for (int i = 1; i < dialogQueue.size(); ++i) {
						AudioMixer dialogItem = (AudioMixer) dialogQueue.elementAt(i);
						if (dialogItem.name != null) {
							connector.sendChatMessage(dialogItem.name);
						}
					}
					dialogQueue.removeAllElements();
					clearMenuPending();
				}
				// roomName was read before the queue was cleared, so it is still available here.
				connector.sendRoomName(roomName);
				allowJoin = true;
				changeScreen((byte)32, (byte) 0, (byte) 0, (byte) 10);
				gameMode3 = 4;
				inviteMode = true;
			} else {
				connector.sendChatMessage(audioMixer.name);
				clearMenuPending();
			}
			updateSoftKeys();
			break;
		case 11:
			switch (actionState) {
			case 0:
				midlet.showMessageForm();
				resetMenuView();
				break;
			default:
				sendTarget(actionState);
				byte target = actionState;
				resetMenuView();
				handleChatMessage(localPlayerNo, messageTexts[target]);
			}
			break;
		case 14:
			if (dialogMode == 1) {
				synchronized(lock3) {
					// The previous bestScore is kept in abortCount so the amount sent is the
					// increase: a bestScore of 500 recomputed to 650 sends 150.
					abortCount = bestScore;
					bestScore = computeResources(bestScore, bestKills, 0);
					connector.sessionData = "hts://TorriVex-multi";
					connector.sendStartGame(bestScore - abortCount, (byte) 0, new String[0], "");
					sendEndTurn();
					prepareTurn();
				}
			} else {
				// The declining side sends a one-byte request with value 7, resets the round, then
				// flushes the connection.
				byte[] request = new byte[1];
				request[0] = 7;
				connection.send(request);
				resetRound();
				fadeOut = true;
				connection.flush();
			}
			clearMenuPending();
			break;
		case 15:
			clearMenuPending();
			changeScreen(1000, 1, (byte) 22);
			break;
		case 12:
			clearMenuPending();
			if (dialogMode == 1) {
				awaitingScores = true;
				changeScreen(500, 1, (byte) 28);
			} else {
				wantsResume = true;
				changeScreen(500, 1, (byte) 28);
			}
			break;
		case 16:
			if (dialogMode == 1) {
				if (hasLink) {
					changeScreen((byte) 29, (byte) 0, (byte) 0, (byte) 10);
					clearMenuPending();
					queueSaveNotice();
				} else {
					clearMenuPending();
					connector.sendChatMessage("{i}${b}${t}${p:0.00}${c}", linkText);
					changeScreen((byte) 29, (byte) 0, (byte) 0, (byte) 10);
					gameMode3 = 4;
				}
			} else {
				clearMenuPending();
				changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
			}
			break;
		case 17:
			selectedEntry = actionState;
			clearMenuPending();
			queueSaveRetry();
			break;
		case 18:
			if (dialogMode == 1) {
				clearMenuPending();
				connector.onJoinFailed(scoreRows[selectedEntry][0], scoreRows[selectedEntry][1]);
				gameMode3 = 4;
			} else {
				clearMenuPending();
				changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
			}
			break;
		case 19:
			clearMenuPending();
			logIn();
			break;
		case 20:
			clearMenuPending();
			break;
		case 21:
			clearMenuPending();
			changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
			break;
		case 22:
			clearMenuPending();
			changeScreen((byte) 1, (byte) 0, (byte) 0, (byte) 10);
			break;
		case 23:
			clearMenuPending();
			if (dialogMode == 1) {
				// An open connection is closed and dropped; without one, abortsCount is
				// incremented under its lock instead.
				if (connected) {
					connection.disconnect();
					connected = false;
					connection = null;
				} else {
					synchronized(lock) {
						abortsCount++;
					}
				}
				dirty = true;
				restoreMission();
				gameState = 0;
				delay = 0;
				changeScreen((byte) 2, (byte) 0, (byte) 0, (byte) 10);
				resetGame();
			}
			break;
		case 26:
			if (dialogMode == 1) {
				clearMenuPending();
				openOptions();
			} else {
				clearMenuPending();
				changeScreen((byte) 1, (byte) 0, (byte) 0, (byte) 10);
			}
			break;
		case 27:
			if (dialogMode == 1) {
				clearMenuPending();
				gameMode3 = (byte) 1;
				resetGameState();
				connector.sendChatMessage(playerName, password, linkText);
			} else {
				clearMenuPending();
				changeScreen((byte) 1, (byte) 0, (byte) 0, (byte) 10);
			}
			break;
		case 28:
			if (dialogMode == 1) {
				logIn();
			} else {
				changeScreen((byte) 1, (byte) 0, (byte) 0, (byte) 10);
			}
			clearMenuPending();
			break;
		case 29:
			advanceUnit();
			clearMenuPending();
			break;
		case 30:
			int unitIndex = currentUnitIndex();
			// currentUnitIndex is one-based, hence the subtraction. A frozen unit, or one with
			// status 8, ends the session and resets the game before advancing.
			if (frozen[unitIndex - 1] || playerStatus[unitIndex - 1] == 8) {
				connection.disconnect();
				dirty = true;
				changeScreen(1000, 1, (byte) 28);
				changeScreen((byte) 2, (byte) 0, (byte) 0, (byte) 10);
				resetGame();
				advanceUnit();
				clearMenuPending();
				break;
			}

			advanceUnit();
			clearMenuPending();
			break;
		case 31:
			// This branch acts on dialogMode 2, the second button, rather than the usual value 1.
			if (dialogMode == 2) {
				sendValue(audioMixer.value);
				markPlayerDone(audioMixer.value);
				clearMenuPending();
				if (aiLevel == 1) {
					continueGame();
				}
			} else {
				clearMenuPending();
			}
			break;
		case 32:
			clearMenuPending();
			midlet.showLoginForm();
			break;
		case 34:
			if (dialogMode == 1) {
				bonusActive = true;
				startDelay = 10;
				// Moves 120 from money into captureBase, so their sum is unchanged: money 300 and
				// captureBase 0 become 180 and 120.
				money -= 120;
				captureBase += 120;
				updateStatusText();
				showBuyMenu();
			}
			clearMenuPending();
			break;
		case 35:
			clearMenuPending();
			showHelp();
			break;
		case 36:
			switch (actionState) {
			case 0:
				midlet.showMessageForm();
				clearMenuPending();
				break;
			default:
				sendTarget(actionState);
				byte target = actionState;
				clearMenuPending();
				goBack();
				handleChatMessage(localPlayerNo, messageTexts[target]);
			}
			break;
		case 41:
			if (dialogMode == 1) {
				logOut();
			} else {
				isTickRunning = true;
			}
			clearMenuPending();
			break;
		case 42:
			if (dialogMode == 1) {
				// Yes navigates with 1 unless actionCount is exactly 1; every other path uses 666.
				if (actionCount != 1) {
					navigateLeaderboard(1);
					break;
				}
				navigateLeaderboard(666);
				break;
			}
			navigateLeaderboard(666);
			break;
		case 45:
			clearMenuPending();
			if (connected) {
				connection.disconnect();
				connected = false;
				connection = null;
			}
			dirty = true;
			restoreMission();
			clearMessages();
			clearSelection();
			delay = 0;
			changeScreen(500, 1, (byte) 28);
			break;
		case 48:
			clearMenuPending();
			if (dialogMode == 1) {
				resetGameState();
				logIn();
			} else {
				// Declining drops host and score-waiting state and deactivates the canvas.
				gameMode = 0;
				isHost = false;
				awaitingScores = false;
				setActive(false);
			}
			break;
		default:
			// Unlisted action ids just close the dialog and refresh the soft keys.
			clearMenuPending();
			updateSoftKeys();
		}
	}

	/**
	 * Compares each entry with equals and removes only the first match, returning whether one was
	 * found; any later duplicates remain.
	 */
	public final boolean removeInvite(String inviteName) {
		for (int i = 0; i < invitationList.size(); i++) {
			String entry = (String) invitationList.elementAt(i);
			if (entry.equals(inviteName)) {
				invitationList.removeElementAt(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Linear search that returns the slot holding the given unit index, or -1 when it is absent;
	 * the byte result covers at most 127 slots.
	 */
	public final byte findSlot(int unit) {
		for (byte slot = 0; slot < selectedUnits.length; slot++) {
			if (selectedUnits[slot] == unit) {
				return slot;
			}
		}
		return -1;
	}

	public final void sendInvites() {
		// Copies the invite names into an array in list order. The player count passed is the
		// invite count plus one, so two invites give 3.
		String[] names = new String[invitationList.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = (String) invitationList.elementAt(i);
		}
		connector.sendJoinRoomWithTeams(names, invitationList.size() + 1, 2, playerName);
		// Records that invitations went out and puts the flow into invite mode.
		hasSentGlobalWar = true;
		gameMode3 = 4;
		inviteMode = true;
	}

	/** Builds the "Players invited: N" text for the multiplayer invite feed. */
	public final String inviteCountText() {
		// Reads the list size at call time, so callers must update invitationList before building
		// the text.
		return strings.translate("NPI") + " " + invitationList.size();
	}

	/** Scroll up one line; adjust scroll flags if at edges. */
	public final void scrollUp() {
		// The window and the selection move up independently, and each stops at 0. The up arrow
		// hides when the window reaches the top, and any upward window move shows the down arrow
		// again.
		if (readyCount > 0) {
			readyCount--;
			if (audioMixer.scrollable) {
				audioMixer.downArrowVisible = true;
			}
		}
		if (audioMixer.scrollable && readyCount == 0) {
			audioMixer.upArrowVisible = false;
		}
		if (actionState > 0) {
			actionState--;
		}
	}

	/** Scroll down one line; adjust scroll flags if at edges. */
	public final void scrollDown() {
		// The window moves only while its last line is before the end. With itemTotal 10 and
		// pendingAttacks 4, readyCount stops at 6, where the down arrow hides.
		if (readyCount + pendingAttacks < itemTotal) {
			readyCount++;
			if (audioMixer.scrollable) {
				audioMixer.upArrowVisible = true;
			}
		}
		if (audioMixer.scrollable && readyCount + pendingAttacks == itemTotal) {
			audioMixer.downArrowVisible = false;
		}
		// The selection stops at the last item, itemTotal - 1.
		if (actionState < itemTotal - 1) {
			actionState++;
		}
	}

	/** Switches the dialog selection between its two buttons. */
	public final void toggleMenuState() {
		// Differs from toggleMenuStateReset only in clearing isDone instead of soundOn; both reset
		// brightness to 255.
		isDone = false;

		if (dialogMode == 1) {
			dialogMode = 2;
		} else {
			dialogMode = 1;
		}

		brightness = 255;
	}

	/** Switches the dialog selection between its two buttons. */
	public final void toggleMenuStateReset() {
		soundOn = false;

		if (dialogMode == 1) {
			dialogMode = 2;
		} else {
			dialogMode = 1;
		}

		brightness = 255;
	}

	/**
	 * Moves the marker to a neighbouring 8-pixel cell. When forward differs from the last
	 * direction, it turns exactly around and moves without checking the cell. Otherwise it rotates
	 * from a start offset, testing neighbours until one is accepted. The chosen index and
	 * direction are stored for the next call.
	 */
	private final void moveUnitStep(boolean forward) {
		int step = 0;
		if (forward == !lastDirectionFlag) {
			step = 1;
		}
		int column = player.posX / 8;
		int row = player.posY / 8;
		int newRow = row;
		int newColumn = column;
		int spare = 0;
		int dirIndex = attackCooldown;
		if (step != 0) {
			// Four steps around the eight-entry ring give the opposite direction: index 1 (code 5,
			// up-right) becomes 5 (code 1, down-left).
			for (int i = 0; i < 4; i++) {
				if (++dirIndex == directionOrder.length) {
					dirIndex = 0;
				}
			}
			byte dirCode;
			switch (dirCode = directionOrder[dirIndex]) {
			case 0:
				newRow = row + 1;
				newColumn = column;
				break;
			case 1:
				newRow = row + 1;
				newColumn = column - 1;
				break;
			case 2:
				newRow = row;
				newColumn = column - 1;
				break;
			case 3:
				newRow = row - 1;
				newColumn = column - 1;
				break;
			case 4:
				newRow = row - 1;
				newColumn = column;
				break;
			case 5:
				newRow = row - 1;
				newColumn = column + 1;
				break;
			case 6:
				newRow = row;
				newColumn = column + 1;
				break;
			case 7:
				newRow = row + 1;
				newColumn = column + 1;
				break;
			default:
				break;
			}

			player.posX = newColumn * 8;
			player.posY = newRow * 8;
			attackCooldown = dirIndex;
			lastDirectionFlag = forward;
			return;
		}
		// Forward adds 5 and then steps up, so its first try is two indices behind the previous
		// one. Backward adds 3 and then steps down, so its first try is two ahead. From index 0,
		// forward first tries 6 and backward first tries 2.
		if (forward) {
			for (int i = 0; i < 5; i++) {
				if (++dirIndex == directionOrder.length) {
					dirIndex = 0;
				}
			}
		} else {
			for (int i = 0; i < 3; i++) {
				if (++dirIndex == directionOrder.length) {
					dirIndex = 0;
				}
			}
		}
		// Turn around the current cell until a suitable neighbour cell is found
		while (true) {
			if (forward) {
				if (++dirIndex == directionOrder.length) {
					dirIndex = 0;
				}
			} else if (--dirIndex < 0) {
				dirIndex = 7;
			}
			byte dirCode;
			switch (dirCode = directionOrder[dirIndex]) {
			case 0:
				newRow = row + 1;
				newColumn = column;
				break;
			case 1:
				newRow = row + 1;
				newColumn = column - 1;
				break;
			case 2:
				newRow = row;
				newColumn = column - 1;
				break;
			case 3:
				newRow = row - 1;
				newColumn = column - 1;
				break;
			case 4:
				newRow = row - 1;
				newColumn = column;
				break;
			case 5:
				newRow = row - 1;
				newColumn = column + 1;
				break;
			case 6:
				newRow = row;
				newColumn = column + 1;
				break;
			case 7:
				newRow = row + 1;
				newColumn = column + 1;
				break;
			default:
				break;
			}
			byte cellType;
			// A cell value of 127 is never accepted.
			if ((cellType = getCellTypeSafe(newColumn, newRow)) == 127) {
				continue;
			}
			// Cell types 51 to 62 are accepted when they touch a cell owned by the active player.
			if (cellType >= 51 && cellType <= 62 && isAdjacentOwned(activeUnitId, newColumn, newRow)) {
				break;
			}
			// Otherwise a cell is accepted when it lies on the last row, or when it has type 1 and
			// lies in column 0, row 0 or the last column.
			if ((cellType != 1 || newColumn != 0 && newRow != 0 && newColumn != mapCols - 1) && newRow != mapRows - 1) {
				continue;
			}
			break;
		}
		player.posX = newColumn * 8;
		player.posY = newRow * 8;
		attackCooldown = dirIndex;
		lastDirectionFlag = forward;
	}

	/** Whether one of the cells around (x, y) belongs to the given owner. */
	private final boolean isAdjacentOwned(int owner, int x, int y) {
		// mapGrid is indexed row first. The guards use > 1 and < size - 2, so neighbours in row 0,
		// column 0, the last row and the last column are never examined; for y = 1, for example,
		// the row above is skipped.
		if (y > 1 && mapGrid[y - 1][x] == owner || y > 1 && x < mapCols - 2 && mapGrid[y - 1][x + 1] == owner
				|| x < mapCols - 2 && mapGrid[y][x + 1] == owner
				|| x < mapCols - 2 && y < mapRows - 2 && mapGrid[y + 1][x + 1] == owner
				|| y < mapRows - 2 && mapGrid[y + 1][x] == owner
				|| x > 1 && y < mapRows - 2 && mapGrid[y + 1][x - 1] == owner || x > 1 && mapGrid[y][x - 1] == owner
				|| x > 1 && y > 1 && mapGrid[y - 1][x - 1] == owner) {
			return true;
		}
		return false;
	}

}
