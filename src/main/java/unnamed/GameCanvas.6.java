/*
 * Drives the game's menu system. It keeps the current menu page, highlighted entry and layout in
 * static fields. handleSelect runs the action for the highlighted entry on the current page, and
 * goBack picks the parent page for the current one. Both move between pages through changeScreen.
 * Before switching, changeScreen saves the outgoing page, alignment and spacing into the last*
 * fields, then lays out the new page's entries and sets per-page flags. Network-bound actions are
 * marked with busy, and goBack and the abort paths read busy, linkRetries and abortsCount under
 * the shared lock.
 */
package unnamed;

import torriVex.TorriVex;
import java.util.Vector;

/**
 * Full-screen canvas that owns menu navigation and layout. Nearly all navigation state is static,
 * so every instance works on the same current page.
 */
public final class GameCanvas extends FullScreenCanvas implements Runnable, GameListener {
    public static int counter;
    public static boolean buyMode = false;
    public static int position;
    /**
     * Labels for each menu page, indexed by gameMode. changeScreen measures widths only from index
     * 1 up and counts length - 1 rows, so entry 0 of each row is not laid out as a selectable
     * entry.
     */
    public static String[][] menuLabels;
    /**
     * Index of the current menu page. It selects the row of menuLabels and the branch taken in
     * handleSelect, goBack and changeScreen.
     */
    public static byte gameMode;
    /**
     * Highlighted entry on the current page, counted from 1. changeScreen resets it to 1, and
     * pages 15 and 16 subtract 1 to get a profile slot.
     */
    public static byte actionCode;
    /**
     * Page goBack returns to. changeScreen first stores the outgoing gameMode here, and goBack may
     * then overwrite it with a fixed parent page.
     */
    public static byte lastKey;
    public static byte lastCommand;
    public static byte lastMenuAlign;
    public static byte lastCellSize;
    public static byte gameState;
    public static byte menuAlign;
    public static byte cellSize;
    public static boolean paused = false;
    /**
     * listX, listY, listHeight and listWidth are the menu block's position and size, recomputed by
     * every changeScreen call.
     */
    private static int listX;
    private static int listY;
    private static int listHeight;
    private static int listWidth;
    private static int cameraStep;
    /**
     * Margin from the screen edge, used as the left x for left-aligned menus and subtracted from
     * the centred and bottom positions.
     */
    private static int bonusPoints;
    /**
     * Extra gap between rows: the per-row spare height scaled by cellSize percent.
     */
    private static int pendingCount;
    private static int menuPadding;
    public static byte gameMode3;
    public static byte infoType;
    public static int lineHeight;
    public static TorriVex midlet;
    public static long timestamp;
    /**
     * Set to 60 when page 3 opens and raised by 50 per use of the cost entry on page 12, which
     * also writes its decimal text into separator.
     */
    public static int accruedCost = 0;
    public static String separator = " ";
    public static boolean autoPlay = false;
    public static boolean paused3 = false;
    public static Connection connection;
    public static int level;
    public boolean autoAlpha = true;
    public static String lastMessage;
    public Vector dialogQueue;
    public static boolean confirmShown;
    public static boolean stateChanged;
    public static boolean selectPending;
    public ServerConnector connector;
    public GameClient gameClient;
    public String[] playerNames;
    public static boolean confirmOpen;
    public String playerName = "";
    public String password = "";
    public static boolean cursorMode = true;
    public static boolean isHost;
    public static boolean isLoggedIn = false;
    public static boolean isSessionActive = false;
    /**
     * Difficulty chosen together with the mission in the page-14 handler: 0 for missions 0 and 1,
     * 1 for mission 5, 2 for mission 9.
     */
    public static int difficulty3 = 0;
    public static Vector armies;
    public static byte roundState;
    public static byte menuState;
    private static int tickCount;
    public static boolean scoreboardShown = false;
    public static int selectedIndex;
    public TextRenderer dialog;
    public TextRenderer alertScreen;
    /**
     * Six costs indexed by costIndex. Page 33 shows entries 0 to 4 with a "WN" label, while index
     * 5 shows a different text and no cost.
     */
    public static int[] unitCosts = new int[6];
    public byte costIndex;
    public static byte activeUnitId;
    public boolean isStatusShown = false;
    public boolean isAltStatusShown = false;
    public static boolean inputLocked;
    public static int offsetY;
    public static boolean gameFinished;
    /**
     * Parallel to profileDescriptions and indexed by currentMap2. A slot equal to "......" is
     * treated as empty and leads to the name or login form instead of a login.
     */
    public static String[] profileNames;
    public static String[] profileDescriptions;
    public static byte currentMap2;
    public static boolean cheatEnabled;
    public static boolean awaitingScores;
    /**
     * Charges indexed by activeUnitId - 1. Page 33 reports them as "n of 3", with an extra line
     * when the value is exactly 3.
     */
    public byte[] gateCharges;
    public static boolean lockedOut;
    public boolean lobbyShown = false;
    /**
     * Toggled between 0 and 1 by the first entry on page 6. Only the switch to 1 also calls
     * audioMixer.setEnabled(1).
     */
    public static byte difficultyLevel;
    public String[] buddyNames;
    public byte buddySlot;
    public static Vector logLines;
    /**
     * Cleared to -1 in its first three slots whenever page 19 or 24 is opened.
     */
    public static int[] selectedUnits;
    public static boolean allowJoin;
    public static boolean isAborted;
    public int abortCount;
    public static boolean abortMatchmaking;
    public static boolean buddyListRequested;
    public static boolean invitePending;
    public static boolean hasSentGlobalWar;
    /**
     * Set right after a join request is sent. If the player backs out of a waiting page while it
     * is still set, goBack counts the attempt in linkRetries.
     */
    public static boolean busy;
    public static int abortsCount;
    public static int linkRetries;
    /**
     * Monitor guarding busy, linkRetries, abortsCount, isSessionActive and the abort decision on
     * page 28, which are shared with code running outside the menu handlers.
     */
    public static Object lock;
    public boolean refreshMenu = true;
    public static LanguageLoader strings;
    public static AudioMixer audioMixer;
    public static boolean bonusPending;
    public static boolean fadeOut;

    /**
     * Runs the action for the highlighted entry (actionCode) on the current page (gameMode). A
     * pending lastMessage takes priority on every page except 3 when autoAlpha is off: the message
     * is shown instead of the menu action, and actionCode is left unchanged.
     */
    public final void handleSelect() {
        if (!autoAlpha && lastMessage != null && gameMode != 3) {
            // On page 14 in buyMode the pending message is replaced by the no-account notice.
            if (buyMode && (gameMode == 14)) {
                showNoAccountNotice();
            } else {
                queueDialog(lastMessage, alertScreen, 0, true, false);
            }
        } else {
            // Each case is a page number, and the inner switch picks the entry; unhandled pages or
            // entries do nothing apart from resetting actionCode.
            switch (gameMode) {
                case 0:
                    switch (actionCode) {
                        case 1:
                            // The reset runs after changeScreen, so page 1 is already current when
                            // the game state is cleared.
                            changeScreen((byte) 1, (byte) 0, (byte) 0, (byte) 10);
                            resetGameState();
                            break;
                        case 2:
                            changeScreen((byte) 4, (byte) 0, (byte) 0, (byte) 10);
                            break;
                        case 3:
                            changeScreen((byte) 6, (byte) 0, (byte) 0, (byte) 10);
                            break;
                        case 4:
                            // In buyMode this entry asks the platform to open an external page and
                            // only logs a failure; otherwise it shows the translated "HAB" text.
                            if (buyMode) {
                                try {
                                    midlet.platformRequest("http://mobile-portal.example/wap/index.wml");
                                } catch (Exception ex) {
                                    System.out.println("Wap link exception: " + ex.toString());
                                }
                            } else {
                                queueDialog(strings.translate("HAB"), alertScreen, 0, true, false);
                            }
                            break;
                        case 5:
                            midlet.notifyDestroyed();
                            break;
                    }
                    break;
                case 1:
                    switch (actionCode) {
                        case 1:
                            changeScreen((byte) 16, (byte) 0, (byte) 0, (byte) 10);
                            break;
                        case 2:
                            changeScreen((byte) 1, (byte) 0, (byte) 0, (byte) 10);
                            // Queues five help dialogs in order over page 1; each later one pairs
                            // a heading key with its help text.
                            queueDialog(strings.translate("HM1"), alertScreen, 0, false, false);
                            queueDialog(strings.translate("GRM") + "\n" + strings.translate("HM2"), alertScreen, 0, false, false);
                            queueDialog(strings.translate("GRD") + "\n" + strings.translate("HM3"), alertScreen, 0, false, false);
                            queueDialog(strings.translate("INB") + "\n" + strings.translate("HM4"), alertScreen, 0, false, false);
                            queueDialog(strings.translate("HM5"), alertScreen, 0, false, false);
                            break;
                    }
                    break;
                case 2:
                    switch (actionCode) {
                        case 1:
                            startGlobalWar();
                            break;
                        case 2:
                            startMultiplayerGame2();
                            break;
                        case 3:
                            // Inviting a buddy first resets the game and enables joining, so the
                            // invite starts from a clean state.
                            resetGame();
                            allowJoin = true;
                            inviteBuddy();
                            break;
                        case 4:
                            changeScreen((byte) 19, (byte) 0, (byte) 0, (byte) 10);
                            // The game list is requested only once per session. buddyListRequested
                            // stays true, so reopening page 19 does not send the request again.
                            if (!buddyListRequested) {
                                connector.sendGetGameList();
                                buddyListRequested = true;
                            }
                            gameMode3 = 4;
                            break;
                        case 5:
                            changeScreen((byte) 8, (byte) 0, (byte) 0, (byte) 10);
                            break;
                    }
                    break;
                case 3:
                    switch (actionCode) {
                        case 1:
                            // Entry 1 on page 3 acts only when autoAlpha is on; the opening check
                            // already skips the message path for page 3, so nothing else happens
                            // here.
                            if (autoAlpha) {
                                changeScreen((byte) 30, (byte) 0, (byte) 0, (byte) 10);
                                queueSendConfirm();
                            }
                    }
                    break;
                case 4:
                    switch (actionCode) {
                        case 1:
                            // Continuing with a profile goes to the mission page 14 only when a
                            // slot is selected and not the "......" marker; otherwise it goes to
                            // profile selection on page 15.
                            if (currentMap2 >= 0 && !profileNames[currentMap2].equals("......")) {
                                changeScreen((byte) 14, (byte) 0, (byte) 0, (byte) 10);
                            } else {
                                changeScreen((byte) 15, (byte) 0, (byte) 0, (byte) 10);
                            }
                            break;
                        case 2:
                            changeScreen((byte) 15, (byte) 0, (byte) 0, (byte) 10);
                            break;
                        case 3:
                            changeScreen((byte) 7, (byte) 0, (byte) 0, (byte) 10);
                            showHighscoreTable(formatScoreboard(), 3);
                            break;
                        case 4:
                            // The key help text is built from translated labels joined with fixed
                            // key names, each line giving one key pair joined by the translated
                            // "OR".
                            queueDialog(strings.translate("HSP") + "\n" + strings.translate("KF1") + " - " + "Cursor" + " " + strings.translate("OR") + " " + "F" + "\n" + strings.translate("KF2") + " - " + "O" + " " + strings.translate("OR") + " " + "Q", alertScreen, 0, false, false);
                            break;
                    }
                    break;
                case 6:
                    switch (actionCode) {
                        case 1:
                            // Toggles between 0 and 1; updateSoundLabels then refreshes the option
                            // texts to match the new value.
                            if (difficultyLevel == 1) {
                                difficultyLevel = 0;
                            } else {
                                difficultyLevel = 1;
                                audioMixer.setEnabled(1);
                            }
                            updateSoundLabels();
                            break;
                        case 2:
                            cursorMode = !cursorMode;
                            updateSoundLabels();
                            // Reopening page 6 rebuilds its layout with the changed option labels;
                            // the sound toggle above does not reopen the page.
                            changeScreen((byte) 6, (byte) 0, (byte) 0, (byte) 10);
                            break;
                        case 3:
                            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
                            break;
                    }
                    break;
                case 8:
                    switch (actionCode) {
                        case 1:
                            startSingle();
                            break;
                        case 2:
                            changeScreen((byte) 10, (byte) 0, (byte) 0, (byte) 10);
                            gameMode3 = 4;
                            // The session string is set before sendJoinGame so the request goes to
                            // the multiplayer session, and busy marks the request as pending for
                            // goBack.
                            connector.sessionData = "hts://TorriVex-multi";
                            connector.sendJoinGame(playerName, -5, 10, "{p}. {un} - {s}", "", 0);
                            busy = true;
                            break;
                    }
                    break;
                case 11:
                    switch (actionCode) {
                        case 1:
                            // The confirmation is shown whenever there is no connection or its
                            // state is anything other than 1; in state 1 nothing happens.
                            if (connection == null) {
                                showYesNoConfirm();
                            } else if (connection.state != 1) {
                                showYesNoConfirm();
                            }
                            break;
                        case 2:
                            changeScreen((byte) 12, (byte) 0, (byte) 0, (byte) 10);
                            break;
                    }
                    break;
                // Page 12 holds test actions that change score, money, troop states and speed
                // directly; most return to the menu view with resetMenuView.
                case 12:
                    switch (actionCode) {
                        case 1:
                            startRound(0, true);
                            resetMenuView();
                            break;
                        case 2:
                            addBounty(500, false);
                            resetMenuView();
                            break;
                        case 3:
                            accruedCost += 50;
                            // Stores the new total as text in separator, e.g. 60 + 50 gives "110".
                            separator = (new Integer(accruedCost)).toString();
                            break;
                        case 4:
                            addBounty2();
                            break;
                        case 5:
                            lockedOut = !lockedOut;
                            setMessageLines("cheatNoMissionCheck " + lockedOut, 3);
                            break;
                        case 6:
                            gameFinished = !gameFinished;
                            // The toggle flips gameFinished and then applies either markTroopsDone
                            // or assignDefaultStates, showing a status line for each.
                            if (gameFinished) {
                                markTroopsDone();
                                setMessageLines("ALL CANNONS HIGH SPEED", 2);
                            } else {
                                assignDefaultStates();
                                setMessageLines("ALL CANNONS NORMAL SPEED", 2);
                            }
                            break;
                        case 7:
                            addScore(5000);
                            break;
                        case 8:
                            showGameOver();
                            resetMenuView();
                            break;
                        case 9:
                            Bomb bomb;
                            // Sets mode 3 on every element of armies, each read as a Bomb.
                            for (int i = 0; i < GameCanvas.armies.size(); i++) {
                                bomb = (Bomb) GameCanvas.armies.elementAt(i);
                                bomb.mode = 3;
                            }
                            break;
                    }
                    break;
                case 14:
                    switch (actionCode) {
                        // Each entry pairs a starting mission with a difficulty; the last two are
                        // blocked by the no-account notice in buyMode.
                        case 1:
                            difficulty3 = 0;
                            startMission(0);
                            break;
                        case 2:
                            difficulty3 = 0;
                            startMission(1);
                            break;
                        case 3:
                            if (buyMode) {
                                showNoAccountNotice();
                            } else {
                                difficulty3 = 1;
                                startMission(5);
                            }
                            break;
                        case 4:
                            if (buyMode) {
                                showNoAccountNotice();
                            } else {
                                difficulty3 = 2;
                                startMission(9);
                            }
                            break;
                    }
                    break;
                case 15:
                    // actionCode is counted from 1, so entry 1 selects profile slot 0.
                    currentMap2 = (byte) (actionCode - 1);
                    if (!profileNames[currentMap2].equals("......")) {
                        playerName = profileNames[currentMap2];
                        password = profileDescriptions[currentMap2];
                        // Cheat menus are enabled only when the stored name equals this exact
                        // fixed string; initCheatMenus runs for every non-empty slot with the flag
                        // already set.
                        cheatEnabled = playerName.equals("[Ch3AT0R!]");
                        initCheatMenus();
                        changeScreen((byte) 14, (byte) 0, (byte) 0, (byte) 10);
                    } else {
                        midlet.showNameForm();
                    }
                    break;
                case 16:
                    currentMap2 = (byte) (actionCode - 1);
                    // On the multiplayer profile page the fixed cheat name is not logged in;
                    // queueMessage is shown instead, and every other slot goes through
                    // selectProfile with cheats switched off.
                    if (profileNames[currentMap2].equals("[Ch3AT0R!]")) {
                        queueMessage();
                    } else {
                        selectProfile();
                        cheatEnabled = false;
                    }
                    break;
                case 20:
                    switch (actionCode) {
                        case 1:
                            gameMode3 = 4;
                            changeScreen((byte) 21, (byte) 0, (byte) 0, (byte) 10);
                            connector.sessionData = "hts://TorriVex-single";
                            // Same join request as startSingle, but for the selected buddy slot;
                            // the format string includes the level field only for the single
                            // session.
                            connector.sendJoinGame(buddyNames[buddySlot], -5, 10, "{p}. {un} - {s} Lvl {cl0}", "", 0);
                            busy = true;
                            break;
                        case 2:
                            gameMode3 = 4;
                            changeScreen((byte) 22, (byte) 0, (byte) 0, (byte) 10);
                            connector.sessionData = "hts://TorriVex-multi";
                            connector.sendJoinGame(buddyNames[buddySlot], -5, 10, "{p}. {un} - {s}", "", 0);
                            busy = true;
                            break;
                        case 3:
                            changeScreen((byte) 23, (byte) 0, (byte) 0, (byte) 10);
                            queueDeleteConfirm();
                            break;
                    }
                    break;
                case 31:
                    switch (actionCode) {
                        case 1:
                            System.out.println("Game.menuSelection() ingameOptions item 1 infoqueuesize before: " + dialogQueue.size());
                            changeScreen((byte) 13, (byte) 0, (byte) 0, (byte) 10);
                            queueSendPrompt();
                            break;
                        case 2:
                            autoPlay = true;
                            if (connection == null) {
                                showYesNoConfirm();
                            } else if (connection.state != 1) {
                                showYesNoConfirm();
                            }
                            break;
                        case 3:
                            changeScreen((byte) 12, (byte) 0, (byte) 0, (byte) 10);
                            break;
                    }
                    break;
            }
            // Resets the highlight to the first entry after any menu action, including actions
            // that did not change the page.
            actionCode = (byte) 1;
        }
    }

    /**
     * Logs in with the selected multiplayer profile when both its name and password are set and
     * the connector accepts them. An empty slot opens the login form, and any other failure queues
     * the load dialog. resetGameState runs first in all three cases.
     */
    private final void selectProfile() {
        System.out.println("mpProfileSelected()");
        resetGameState();
        if ((!profileNames[currentMap2].equals("......")) && (!profileDescriptions[currentMap2].equals("......")) && (connector.isPasswordValid(profileNames[currentMap2], profileDescriptions[currentMap2]))) {
            playerName = profileNames[currentMap2];
            password = profileDescriptions[currentMap2];
            logIn2();
        } else if (profileNames[currentMap2].equals("......")) {
            midlet.showLoginForm();
        } else {
            queueLoadDialog();
        }
    }

    /**
     * Opens waiting page 9 and sends a join request for the single-player session under the
     * current player name, marking it busy until answered.
     */
    private final void startSingle() {
        changeScreen((byte) 9, (byte) 0, (byte) 0, (byte) 10);
        gameMode3 = 4;
        connector.sessionData = "hts://TorriVex-single";
        connector.sendJoinGame(playerName, -5, 10, "{p}. {un} - {s} Lvl {cl0}", "", 0);
        busy = true;
    }

    /**
     * Returns to in-game page 33 with both pause flags cleared. fadeOut is set only while offsetY
     * is positive.
     */
    public final void resetMenuView() {
        paused = false;
        paused3 = false;
        changeScreen((byte) 33, (byte) 0, (byte) 0, (byte) 10);
        clearMenuPending();
        if (offsetY > 0) {
            fadeOut = true;
        }
    }

    /**
     * Leaves the current page. Each case may set lastKey to a fixed parent page, run side effects,
     * or turn off the page change (showPrevious) or the pending-state clear (clearPending). Pages
     * without a case, or cases that leave lastKey alone, return to the page saved by the last
     * changeScreen. applyPhaseRules always runs last.
     */
    public final void goBack() {
        gameMode3 = 0;
        boolean showPrevious = true;
        boolean clearPending = true;
        switch (gameMode) {
            case 0:
                lastKey = 0;
                break;
            case 1:
                lastKey = 0;
                break;
            case 2:
                // Backing out of page 2 asks for confirmation instead of leaving, so no page
                // change or pending clear happens here.
                queueRelogConfirm();
                clearPending = showPrevious = false;
                break;
            case 3:
                clearPending = showPrevious = false;
                showConfirmLeave();
                break;
            case 4:
                lastKey = 0;
                break;
            case 6:
                lastKey = 0;
                // Leaving the options page saves the settings; a failure shows the error dialog
                // but still returns to page 0.
                try {
                    saveSettings();
                } catch (Exception ex) {
                    queueDialog(strings.translate("ERR") + "\n" + strings.translate("ESD"), dialog, 0, true, false);
                }
                break;
            case 7:
                lastKey = 4;
                break;
            case 8:
                lastKey = 2;
                break;
            case 9:
                gameMode3 = 0;
                lastKey = 8;
                // Backing out of a waiting page while a join is still busy counts one more retry
                // under the lock; the page change happens whatever the busy state.
                synchronized (lock) {
                    if (busy) {
                        linkRetries++;
                    }
                }
                break;
            case 10:
                gameMode3 = 0;
                lastKey = 8;
                synchronized (lock) {
                    if (busy) {
                        linkRetries++;
                    }
                }
                break;
            case 14:
                lastKey = 4;
                break;
            case 15:
                lastKey = 4;
                break;
            case 16:
                lastKey = 1;
                break;
            case 17:
                synchronized (lock) {
                    // Acts only while no session is active; it turns the client state off and goes
                    // back to 16, or, if scores were being awaited, to page 0 as logged out. With
                    // an active session, lastKey keeps the page saved by changeScreen.
                    if (!isSessionActive) {
                        ClientState.setActive(false);
                        System.out.println("menuback() MENU_PAGE_MAIN_LOGGING_IN");
                        if (!awaitingScores) {
                            lastKey = 16;
                        } else {
                            awaitingScores = false;
                            lastKey = 0;
                            isLoggedIn = false;
                        }
                    }
                }
                break;
            case 19:
                lastKey = 2;
                gameMode3 = 0;
                break;
            case 20:
                lastKey = 19;
                // Page 20 turns autoPlay on but turns off clearPending, so the pending state is
                // kept on the way back to 19.
                autoPlay = true;
                clearPending = false;
                break;
            case 21:
                lastKey = 20;
                gameMode3 = 0;
                synchronized (lock) {
                    if (busy) {
                        linkRetries++;
                    }
                    // In the listed connection states, backing out also clears the pending menu
                    // state and turns autoPlay off.
                    switch (connection.state) {
                        case 8:
                        case 9:
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                        case 43:
                            clearMenuPending();
                            autoPlay = false;
                            break;
                    }
                }
                break;
            case 22:
                lastKey = 20;
                gameMode3 = 0;
                synchronized (lock) {
                    if (busy) {
                        linkRetries++;
                    }
                    switch (connection.state) {
                        case 8:
                        case 9:
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                        case 43:
                            clearMenuPending();
                            autoPlay = false;
                            break;
                    }
                }
                break;
            case 24:
                synchronized (lock) {
                    lastKey = 2;
                    // The abort is counted only if the global war request was already sent.
                    if (hasSentGlobalWar) {
                        abortsCount++;
                    }
                }
                break;
            case 25:
                lastKey = 19;
                clearMenuPending();
                showNoBagNotice();
                clearPending = false;
                break;
            case 28:
                synchronized (lock) {
                    clearPending = false;
                    isAborted = false;
                    lastKey = 2;
                    gameMode3 = 0;
                    resetGame();
                    // The abort path depends on progress: with no earlier abort only a retry is
                    // counted, with an invite pending the room is left, after the global war
                    // request an abort is counted, and otherwise the client quits. The game is
                    // reset first in every case.
                    if (abortCount == 0) {
                        linkRetries++;
                    } else if (invitePending) {
                        connector.sendLeaveRoom();
                        abortMatchmaking = true;
                        System.out.println("menuBack() MENU_PAGE_MAIN_RANKED_GAME Game Abortion über abortMatchmaking()");
                    } else if (hasSentGlobalWar) {
                        abortsCount++;
                        System.out.println("menuBack() MENU_PAGE_MAIN_RANKED_GAME Game Abortion noOfGameAborts: " + abortsCount);
                    } else {
                        gameClient.quit();
                        System.out.println("menuBack() MENU_PAGE_MAIN_RANKED_GAME Game Abortion per quit()");
                    }
                }
                break;
            case 29:
                lastKey = 0;
                break;
            case 30:
                System.out.println("menuback() MENU_PAGE_MAIN_LOBBY_CHAT");
                lastKey = 3;
                break;
            case 32:
                lastKey = 2;
                break;
            case 33:
                lastKey = 34;
                break;
            case 34:
                lastKey = 33;
                break;
        }
        // Pending state is cleared only when autoPlay is on and the case did not turn off
        // clearPending.
        if (autoPlay && clearPending) {
            clearMenuPending();
        }
        if (showPrevious) {
            // return to the page stored by the last changeScreen call
            changeScreen(lastKey, lastCommand, lastMenuAlign, lastCellSize);
        }
        applyPhaseRules();
    }

    /**
     * Appends one line to the shared log, without any length limit.
     */
    public final  void addLogLine(String text) {
        logLines.addElement(text);
    }

    /**
     * Switches to menu page page with alignment code1, vertical placement type and row spacing
     * flag (a percentage). The outgoing values are saved first for goBack. It then lays out the
     * entries and applies per-page flags. Any exception stops the remaining steps without being
     * reported.
     */
    public final void changeScreen(byte page, byte code1, byte type, byte flag) {
        try {
            // remember the current page so goBack can return to it
            lastKey = gameMode;
            lastCommand = gameState;
            lastMenuAlign = menuAlign;
            lastCellSize = cellSize;
            gameMode = page;
            gameState = code1;
            menuAlign = type;
            cellSize = flag;
            // A new page always starts with its first entry highlighted and no messages.
            actionCode = (byte) 1;
            clearMessages();
            applyPhaseRules();

            // lay out the menu entries on the 240 pixel high screen
            int dY;
            // Spare height is split evenly per entry and scaled by cellSize percent. With
            // lineHeight 20, five labels and cellSize 10: spacing 240 - 100 = 140, dY 28, gap 28 *
            // 10 / 100 = 2, listHeight 4 * (2 + 20) = 88.
            int spacing = 240 - menuLabels[gameMode].length * lineHeight;
            dY = spacing / menuLabels[gameMode].length;
            pendingCount = dY * cellSize / 100;
            listWidth = 0;
            listHeight = (menuLabels[gameMode].length - 1) * (pendingCount + lineHeight);
            for (int i = 1; i < menuLabels[gameMode].length; i++) {
                int w = dialog.measureWidth(menuLabels[gameMode][i]);
                if (w > listWidth) {
                    listWidth = w;
                }
            }
            // Alignment 1 places the list at the left margin. Alignment 0 centres it on x 160, so
            // a list 100 wide with a margin of 0 gives cameraStep 160 - 50 - 0 = 110. Other values
            // keep the previous listX.
            if (code1 == (byte) 1) {
                listX = bonusPoints;
                cameraStep = 0;
                menuPadding = 20;
            } else {
                if (code1 == (byte) 0) {
                    int centerX = 160;
                    listX = centerX;
                    cameraStep = listX - (listWidth >> 1) - bonusPoints;
                    menuPadding = 17;
                }
                // Placement 0 centres vertically on y 120 (88 high gives listY 76), 4 puts it one
                // line above the bottom margin, 3 puts it at the top margin. Other values keep the
                // previous listY.
                switch (type) {
                    case 0:
                        listY = 120 - (listHeight >> 1);
                        break;
                    case 4:
                        listY = 240 - lineHeight - bonusPoints;
                        break;
                    case 3:
                        listY = bonusPoints;
                        break;
                }
            }
            updateSoftKeys();
            // An active session locks input before the per-page rules run. Pages 11, 12, 13, 31
            // and 34, and page 33 for most info types, then unlock it again.
            if (isSessionActive) {
                inputLocked = true;
            }
            if (offsetY > 0) {
                bonusPending = true;
            }
            switch (gameMode) {
                case 0:
                case 1:
                case 7:
                case 16:
                    refreshMenu = true;
                    break;
                case 3:
                    // applyPhaseRules runs a second time here, after the layout, for the lobby
                    // page, which also locks input and sets accruedCost to 60.
                    applyPhaseRules();
                    inputLocked = true;
                    accruedCost = 60;
                    lobbyShown = true;
                    break;
                case 11:
                case 12:
                case 13:
                case 31:
                    inputLocked = false;
                    break;
                case 17:
                    inputLocked = true;
                    break;
                case 19:
                case 24:
                    selectedUnits[0] = -1;
                    selectedUnits[1] = -1;
                    selectedUnits[2] = -1;
                    break;
                case 33:
                    // Opening page 33 hides the status view of the local side (host or guest),
                    // while page 34 below shows it.
                    if (isHost) {
                        isStatusShown = false;
                    } else {
                        isAltStatusShown = false;
                    }
                    if (offsetY > 0) {
                        fadeOut = true;
                    }
                    switch (infoType) {
                        case 2:
                            switch (costIndex) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    // costIndex picks both the label key and the cost; costIndex 2
                                    // shows the "WN3" text and unitCosts[2] followed by " $".
                                    setMessageLines(strings.translate("WN" + (costIndex + 1)) + "\n" + unitCosts[costIndex] + " $", 0);
                                    break;
                                case 5:
                                    setMessageLines(strings.translate("QPP"), 0);
                                    break;
                            }
                            break;
                        case 5:
                            // activeUnitId is counted from 1, so it indexes gateCharges and
                            // playerNames at activeUnitId - 1; a value of 3 adds the "MTR" line.
                            if (gateCharges[activeUnitId - 1] == 3) {
                                setMessageLines(strings.translate("STV") + "\n" + playerNames[activeUnitId - 1] + "\n" + strings.translate("TRA") + " " + gateCharges[activeUnitId - 1] + " " + strings.translate("OF") + " " + 3 + "\n" + strings.translate("MTR"), 0);
                            } else {
                                setMessageLines(strings.translate("STV") + "\n" + playerNames[activeUnitId - 1] + "\n" + strings.translate("TRA") + " " + gateCharges[activeUnitId - 1] + " " + strings.translate("OF") + " " + 3, 0);
                            }
                            break;
                        case 6:
                            setMessageLines(strings.translate("DTR"), 0);
                            break;
                    }
                    // Input stays locked on page 33 only for info types 30, 31 and 32; every other
                    // type unlocks it.
                    if (infoType != 30 && infoType != 31 && infoType != 32) {
                        inputLocked = false;
                    } else {
                        inputLocked = true;
                    }
                    break;
                case 34:
                    if (isHost) {
                        isStatusShown = true;
                    } else {
                        isAltStatusShown = true;
                    }
                    if (offsetY > 0) {
                        fadeOut = true;
                    }
                    inputLocked = false;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }
}
