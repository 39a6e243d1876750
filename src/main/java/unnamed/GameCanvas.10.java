/*
 * Acts as the game screen and as the listener for a multiplayer server connection. It logs in and
 * out through the connector, reacts to server return codes for logout, scores, game lists,
 * resubscribe, pings and connection state, and rebuilds the per-player slot arrays from the
 * Connection's record list. It then resets and starts a match and drives round transitions through
 * gameState, animMode and divisor. Most state is static and shared between network callbacks and
 * the game loop: lock3 guards slot building and start-state decisions, and lock guards score and
 * request replies. Senders set gameMode3 to a nonzero value (1 login, 2 logout, 4 buddy list), and
 * reply handlers put it back to 0.
 */
package unnamed;

import torriVex.TorriVex;
import java.util.Vector;
import javax.microedition.lcdui.StringItem;

public final class GameCanvas extends FullScreenCanvas implements Runnable,
        GameListener {

    public static int playerCount2;

    public static String[][] menuLabels;

    /**
     * Selects how onScoresReturn and showSecondsWait react: 9 and 10 show the score list, 21 and
     * 22 work on the selected buddy, and 28 takes the first score as a number. Zeroed on logout
     * and on connection loss.
     */
    public static byte gameMode;

    public static byte actionCode;
    public static byte moveLimit;
    public static byte lastKey;
    public static boolean paused = false;

    private static int pendingCount;
    private static int menuPadding;
    public static byte gameMode3;
    public static byte gameState;
    public static boolean paused2 = false;
    public static TorriVex game;
    public static long startTime;
    public static long clockTicks;
    public static int accruedCost = 0;
    public static byte currentPlayer;
    public static String separator = " ";
    public static AudioMixer audioMixer;
    public static int itemTotal;

    public static int coinCount;

    public static int brightness;
    public static int brightVelocity;
    public int lastMenuCode;
    public static boolean soundOn;

    public static boolean actionHeld;
    public static boolean isPaused;

    public PhotonClient connector;
    public Connection connection;

    public String[] playerNames;
    public static boolean needsRedraw;

    /**
     * Flag, ob Verbindung zum Mulitplayer Server besteht oder nicht
     */
    public static boolean connected = false;

    public static boolean gameOver2;
    public static long lastPingMs;
    public static long elapsedTicks;

    /**
     * User/Player Name fuer Multiplayer
     */
    public String playerName = "";
    /**
     * Pass des Users
     */
    public String password = "";
    public String linkText = null;

    public static boolean cursorMode = true;
    public static byte aiLevel = 0;

    /**
     * Number of records of type 1 that processRecords placed in a slot, counting neither frozen
     * nor type-2 records.
     */
    public static byte activeSlots = 0;
    /**
     * Number of player slots processRecords fills. It is 2 when isAborted is set, the connection's
     * maxSlots when allowJoin is set, and otherwise 4.
     */
    public static byte playerCount = 4;
    public static boolean isHost;

    /**
     * true=Login OK false=Neu einloggen
     */
    public static boolean isLoggedIn = false;
    public static boolean isSessionActive = false;

    public byte joinState = 0;
    public int cursorX;

    /**
     * Per-slot status indexed by player number minus one. processRecords writes 0 for an active
     * record and 11 for a frozen one, and runMatchLogic writes 2 for the local player.
     */
    public static byte[] playerStatus = new byte[4];
    public static boolean[] playerReady;
    /**
     * A slot marked here is shown as "......" by processRecords even when its record is active.
     */
    public static boolean[] frozen = new boolean[4];

    public static byte currentMap = 1;

    public static int bonusCount = 0;

    public static int attackCount = 0;
    public boolean firstTick = true;

    public static Marker player;
    public static Vector messages;
    public static Vector attackList;
    public static byte builtCount;
    public static byte level;

    public static byte focusState;

    public static int tileWidth;
    public static int tileHeight;

    public static boolean hintShown;

    /**
     * One-based slot of the local player, found by processRecords from connection.first. It is -1
     * when that record is in no slot.
     */
    public static byte localPlayerNo;
    public static int money;
    public static int credits = 0;
    public static int captureBase = 0;
    public static int capturesSoFar = 0;

    public static Castle camera;
    public static int bitmapIndex;

    public static boolean dealing = false;
    public static boolean isSpawning = false;
    public static int fadeValue = 0;
    public static int divisor = 2;
    public static int animMode;

    public static int overlayInset;
    public static int overlaySize;
    public static boolean bonusActive = false;
    public static boolean allowInput = true;
    public TextRenderer dialog;
    public TextRenderer alertScreen;
    public static int[] unitCosts = new int[6];

    public byte costIndex;
    public static byte endPhase;
    public boolean dirty = false;
    public String statusText;
    public static boolean isConnecting = true;
    public static boolean isTickRunning = true;

    public static byte gameMode2;
    public static int maxScore;
    public static int stageIndex;
    public static boolean fadeOut;
    public int[] scores;
    public int[] bonuses;
    public static boolean gameFinished;

    public static byte delay;
    public static boolean bonusRound;
    public boolean gotWarning1 = false;
    public boolean gotWarning2 = false;
    public boolean gotWarning3 = false;

    public Cannon intro;
    public static boolean cheatEnabled;
    public static boolean awaitingScores;
    public boolean bonusAwarded = false;
    public String[] buddyNames;

    public byte buddySlot;

    /**
     * True only for slots holding an active, non-frozen record. startMultiplayerGame3 treats every
     * other slot as already ready.
     */
    public static boolean[] enabledTeams;

    public String[][] scoreRows;

    public String[] menuLabels2;
    public boolean hasLink = false;

    public static boolean allowJoin;
    public static boolean isAborted;
    public int abortCount;
    public int bestScore;
    public int bestKills;
    public static boolean abortMatchmaking;
    public static boolean matchmakingAborted;

    public static String pendingAsid;
    /**
     * Guards slot rebuilding, start-state decisions and match setup so that they never interleave.
     */
    public static final Object lock3 = new Object();
    public static boolean buddyListRequested;
    public static boolean invitePending;
    public static boolean busy;
    /**
     * Number of upcoming score replies that onScoresReturn drops, counting down by one per reply.
     */
    public static int linkRetries;

    public static Object lock;
    public static boolean eventBusy;

    /**
     * Holds the Connection record id assigned to each slot, or 0 when the slot has no record.
     */
    public static int[] battleTimers;
    public int actionCount = 0;

    public boolean autoStart = true;

    public static int countdown;

    public static int defaultAiState;

    public static LanguageLoader strings;

    public static boolean inviteMode;

    /**
     * Checks the name first and then the password, both through the connector. A failure reports
     * code 119 or 120 through handleReturnCode and changes no login state.
     */
    public final void logIn2() {
        System.out.println("logIn()");

        // pruefen, dass Name und Passwort ok sind...
        if (!this.connector.isNameValid(this.playerName)) {
            this.handleReturnCode(119, (byte) 0);
            return;
        }
        if (!this.connector.isPasswordValid(this.playerName, this.password)) {
            this.handleReturnCode(120, (byte) 0);
            return;
        }

        this.connector.joinGame(this.playerName, this.password, this.linkText);
        // Marked logged in as soon as the join is sent, without waiting for a reply.
        // onLogoutReturn code 0 and connection state 200 clear it again.
        isLoggedIn = true;
        // With autoStart off, startMultiplayerGame3 calls startGame directly instead of showing
        // the P4W message and the timed session.
        this.autoStart = false;
        changeScreen((byte) 17, (byte) 0, (byte) 0, (byte) 10);
        this.gameMode3 = 1;

        System.out.println("// -- logIn ende");
    }

    /**
     * Sends the leave message, switches to screen 18, resets the game and zeroes the abort and
     * best-result counters. isLoggedIn stays set until onLogoutReturn gets code 0.
     */
    public final void endGame() {
        System.out.println("logOut() gameState=" + gameState);

        this.connector.sendLeave();

        changeScreen((byte) 18, (byte) 0, (byte) 0, (byte) 10);
        this.gameMode3 = 2;

        resetGame();

        this.abortCount = 0;
        this.bestScore = this.bestKills = 0;

    }

    /**
     * Switches to screen 24 and marks the request kind as 4.
     */
    public final void inviteBuddy() {
        System.out.println("inviteBuddySelected()");

        changeScreen((byte) 24, (byte) 0, (byte) 0, (byte) 10);

        // Liste nur einmal abrufen
        if (!buddyListRequested) {
            this.connector.sendGetGameList();
            buddyListRequested = true;
        }

        this.gameMode3 = 4;
    }

    /**
     * Decides under lock3 whether the client must wait for a start signal (isConnecting true, with
     * the STG text) or may go on.
     */
    public final void updateStartState() {
        synchronized (lock3) {
            isTickRunning = true;
            // Because && binds tighter than ||, this reads A || (B1 && B2). A is the first
            // parenthesis, B1 is the connection/aiLevel/allowJoin group and B2 is the final group.
            // Example: with a connection present, aiLevel 3 and allowJoin false, B1 is false, so
            // only A can end the wait.
            if ((localPlayerNo != currentMap && !isAborted && accruedCost > 0 && ((!connected) || (this.connection.state == 1)))
                    || (this.connection == null || aiLevel <= 1 || allowJoin)
                            && (!allowJoin || activeSlots <= 1 || this.connection == null)) {
                this.isConnecting = false;
            } else {
                // Auf startGame warten
                this.statusText = strings.translate("STG");
                this.isConnecting = true;
            }
        }
    }

    /**
     * Clears both the waiting flag and the tick flag. startMultiplayerGame3 calls this before it
     * resets a match.
     */
    public final void clearSelection() {
        this.isConnecting = false;
        this.isTickRunning = false;
    }

    /**
     * Maps the Connection's records onto player slots 1..playerCount under lock3, then locates the
     * local player. With no connection it returns and leaves every array as it was.
     */
    public final void processRecords(){
        if(this.connection == null){
            return;
        }

        synchronized(lock3){
            // The walk starts at the record after id 0 and follows nextItem. It remembers the
            // first id so that it can tell when the list has come back round.
            int firstSlot = this.connection.nextItem(0);
            int slot = firstSlot;
            int slotNo = 1;
            int fillIndex = 0;

            try{
                // Starts as the total record count. Every frozen slot met lowers it by one.
                aiLevel = (byte)this.connection.count();
                activeSlots = 0x00;

                if(isAborted){
                    playerCount = 2;
                } else if(allowJoin){
                    playerCount = (byte)this.connection.maxSlots;
                } else {
                    playerCount = 4;
                }

                // Stops at -1, when all slots are used, or when the walk returns to firstSlot. The
                // slotNo == 1 term lets the first step pass even though slot equals firstSlot at
                // that point.
                while((slot != -1) && (slotNo <= playerCount) && (((slotNo > 1) && (slot != firstSlot)) || (slotNo == 1))){
                    int type = this.connection.typeAt(slot);

                    battleTimers[slotNo-1] = 0;
                    // Example with four slots and records A (type 1, local), B (type 2) and C
                    // (type 1): slot 1 holds A, slot 2 holds B with its team disabled, and slot 3
                    // holds C and gets resetPlayerTimer(3). The fill loop blanks slot 4, leaving
                    // activeSlots at 2.
                    switch(type){
                        case 1:
                            if(!frozen[-1 + slotNo]){
                                enabledTeams[slotNo-1] = true;
                                playerStatus[slotNo-1] = 0;
                                playerNames[slotNo-1] = this.connection.nameAt(slot);
                                battleTimers[slotNo-1] = slot;

                                // The local record, connection.first, is the only active one whose
                                // timer is not reset.
                                if(slot != this.connection.first){
                                    resetPlayerTimer(slotNo);
                                }
                                activeSlots++;
                                slotNo++;
                            } else {
                                enabledTeams[slotNo-1] = false;
                                playerStatus[slotNo-1] = 11;
                                playerNames[slotNo-1] = "......";
                                battleTimers[slotNo-1] = 0;
                                aiLevel--;
                                slotNo++;
                            }
                            break;

                        // A type-2 record keeps its name and record id but gets no team. It is not
                        // counted in activeSlots.
                        case 2:
                            playerNames[slotNo-1] = this.connection.nameAt(slot);
                            enabledTeams[slotNo - 1] = false;
                            battleTimers[slotNo-1] = slot;
                            slotNo++;
                            break;

                        // slotNo does not advance here, so the next record overwrites this slot.
                        default:
                            System.out.println("UNKNOWN RC");
                            playerNames[slotNo-1] = new String();
                            enabledTeams[slotNo-1] = false;
                            battleTimers[slotNo-1] = 0;
                            break;
                    }
                    slot = this.connection.nextItem(slot);
                }

                // Blanks every slot after the last filled one, so names and ids left from an
                // earlier pass do not survive.
                for(fillIndex = slotNo; fillIndex <= playerCount;
                        fillIndex++){
                    playerNames[fillIndex-1] = new String();
                    enabledTeams[fillIndex-1] = false;
                    battleTimers[fillIndex-1] = 0;
                }

                localPlayerNo = findPlayerNumber(this.connection.first);
                if(localPlayerNo == -1){
                    // The local record is not in any slot, so the client leaves the session.
                    // Otherwise only the soft keys are refreshed.
                    this.leaveSession(true);
                } else {
                    updateSoftKeys();
                }
            } catch(RuntimeException e){
            }
        }
    }

    /**
     * Logout-Vorgang bestaetigt
     * 
     * @param returnCode
     */
    public final void onLogoutReturn(int returnCode) {
        // Code 0 clears login and session state, marks the canvas dirty, drops host status,
        // deactivates ClientState and leaves the session. Every other code changes no state.
        switch (returnCode) {
        case 0:
            System.out.println("logoutReturn.RC_OK");

            isLoggedIn = false;
            isSessionActive = false;

            this.dirty = true;

            gameMode = 0;
            isHost = false;

            ClientState.setActive(false);
            leaveSession(false);
            break;

        default:
            new StringBuffer().append("logoutReturn.unknown RC: ")
                    .append(returnCode).toString();
        }
    }

    /**
     * Fuer Leaderbord...
     * 
     * @param returnCode
     * @param scores
     */
    public final void onScoresReturn(int returnCode, String[] scores) {
        // Runs under lock. While linkRetries is positive, each reply only decrements it and is
        // otherwise dropped.
        System.out.println("getScoresByreturn() ReturnCode=" + returnCode);
        synchronized (lock) {
            if (linkRetries == 0) {
                busy = false;

                switch (returnCode) {
                case 0:
                    // Joins all entries with a trailing newline each, for the list prompts below.
                    StringBuffer scoreBuffer = new StringBuffer();
                    for (int i = 0; i < scores.length; i++) {
                        scoreBuffer.append(scores[i]);
                        scoreBuffer.append("\n");
                    }

                    switch (gameMode) {
                    case 28:
                        // In mode 28 the first entry must be a plain integer. It becomes both
                        // abortCount and bestScore and is then sent with the player name in the
                        // room properties.
                        this.abortCount = Integer.valueOf(scores[0])
                                .intValue();

                        this.bestScore = abortCount;

                        this.invitePending = true;
                        this.connector.sendRoomProperties(2, 2,
                                this.playerName, this.abortCount);
                        break;

                    default:
                        // Keeps only the part of the first entry before its first '.'. For example
                        // "42.5" gives 42.
                        this.actionCount = Integer.valueOf(
                                scores[0].substring(0, scores[0].indexOf(".")))
                                .intValue();

                        switch (gameMode) {
                        case 9:
                        case 10:
                            gameMode3 = 0;

                            if (this.awaitingScores) {
                                String peerName = "";
                                // Entries are read as "<prefix> <name> - <score> Lvl...". For "3.
                                // Bob - 1200 Lvl 4", the name runs from just after the first space
                                // to " - " and gives "Bob". The score runs from three characters
                                // past that up to " Lvl" and gives "1200". The loop ends once the
                                // player's own name has been read.
                                for (int i = 0; i < scores.length
                                        && !this.playerName.equals(peerName); i++) {
                                    String score = scores[i];
                                    int dashPos = score.indexOf(" - ");
                                    peerName = score.substring(
                                            score.indexOf(" ") + 1, dashPos);
                                    String otherScore = score.substring(
                                            dashPos + 3, score.indexOf(" Lvl"));

                                    // nur der eigene Eintrag zaehlt
                                    if (this.playerName.equals(peerName)) {
                                        // Equal to the local result: ISC is shown with the stored
                                        // record. Different: the local score (YSC) is shown next
                                        // to the stored record (YRE).
                                        if (this.scores[this.localPlayerNo - 1] == Integer
                                                .parseInt(otherScore)) {
                                            queueDialog(
                                                    strings.translate("ISC")
                                                            + "\n\n"
                                                            + strings
                                                                    .translate("YRE")
                                                            + ": " + otherScore,
                                                    this.alertScreen, 0, false,
                                                    false);
                                        } else {
                                            queueDialog(
                                                    strings.translate("YSC")
                                                            + ": "
                                                            + String.valueOf(this.scores[this.localPlayerNo - 1])
                                                            + "\n"
                                                            + strings
                                                                    .translate("YRE")
                                                            + ": " + otherScore,
                                                    this.alertScreen, 0, false,
                                                    false);
                                        }
                                    }
                                }
                                // Cleared after one comparison, so later score replies only show
                                // the list.
                                this.awaitingScores = false;
                            }

                            showUpDownPrompt(scoreBuffer.toString());
                            break;

                        case 21:
                        case 22:
                            queueNotice(scoreBuffer.toString());
                            break;

                        default:
                            break;
                        }
                        updateSoftKeys();

                        this.gameMode3 = 0;
                        break;
                    }
                    break;

                // Codes 60, 68 and 118 only end the pending request. No message is shown.
                case 60:
                    this.gameMode3 = 0;
                    break;

                case 68:
                    this.gameMode3 = 0;
                    break;

                case 111:
                    switch (gameMode) {
                    case 21:
                    case 22:
                        // In the buddy modes, code 111 names the buddy chosen by buddySlot.
                        queueContactBlocked(this.buddyNames[this.buddySlot]);
                        break;

                    default:
                        break;
                    }

                    this.gameMode3 = 0;
                    break;

                case 114:

                    // Code 114 shows the notice for the player's own name in modes 9 and 10, and
                    // for the selected buddy in modes 21 and 22.
                    switch (gameMode) {
                    case 9:
                        showNotOwnedNotice(this.playerName);
                        break;

                    case 10:
                        showNoRoomNotice(this.playerName);
                        break;

                    case 21:
                        showNotOwnedNotice(this.buddyNames[this.buddySlot]);
                        break;

                    case 22:
                        showNoRoomNotice(this.buddyNames[this.buddySlot]);
                        break;

                    default:
                        break;
                    }
                    this.gameMode3 = 0;

                    break;

                case 118:
                    this.gameMode3 = 0;
                    break;

                default:
                    break;
                }
            } else {
                linkRetries--;
            }
        }
    }

    /**
     * gameOver2 marks a ping in flight, so a second call before the reply sends nothing. The send
     * time is kept in elapsedTicks for onPingReturn.
     */
    public final void startPing() {
        if (!this.gameOver2) {
            this.gameOver2 = true;

            elapsedTicks = System.currentTimeMillis();
            connector.sendPing();
        }
    }

    /**
     * Only a successful reply while scores are awaited starts single-player play. Every other case
     * is ignored.
     */
    public final void onStatusReturn(int returnCode, String statex) {
        switch (returnCode) {
        case 0:
            if (this.awaitingScores) {
                startSingle();
            }
            break;

        default:
            break;
        }
    }

    /**
     * @param returnCode
     *            : Der Rueckgabewert
     * @param gameList
     *            : Enthaelt die Daten, durch "$" getrennt
     */
    public final void onGameListReturn(int returnCode, String[] gameList) {
        // Code 0 parses every entry. The listed error codes return to screen 0, and any other code
        // does nothing.
        switch (returnCode) {
        case 0:
            this.scoreRows = new String[gameList.length][2];
            this.menuLabels2 = new String[gameList.length];

            this.hasLink = true;

            // Each entry is split on '$'. Field 0 and field 1 fill scoreRows, and fields 2, 3 and
            // the rest form the menu label. For example "a$b$c$d$e" gives {"a","b"} and "c <DFO>
            // de". There is no separator between field 3 and the remainder.
            for (int i = 0; i < gameList.length; i++) {
                int ofDollar = 0;
                int scoreKeeper = 0;

                ofDollar = gameList[i].indexOf("$");
                scoreRows[i][0] = gameList[i].substring(0, ofDollar);

                scoreKeeper = 1 + ofDollar;
                ofDollar = gameList[i].indexOf("$", scoreKeeper);
                scoreRows[i][1] = gameList[i].substring(scoreKeeper, ofDollar);

                scoreKeeper = 1 + ofDollar;
                ofDollar = gameList[i].indexOf("$", scoreKeeper);
                menuLabels2[i] = gameList[i].substring(scoreKeeper, ofDollar);
                menuLabels2[i] = new StringBuffer().append(menuLabels2[i])
                        .append(" ").append(strings.translate("DFO"))
                        .append(" ").toString();

                scoreKeeper = 1 + ofDollar;
                ofDollar = gameList[i].indexOf("$", scoreKeeper);

                menuLabels2[i] = new StringBuffer()
                        .append(menuLabels2[i]).append(gameList[i].substring(scoreKeeper,ofDollar)).toString();

                scoreKeeper = 1 + ofDollar;
                menuLabels2[i] = new StringBuffer()
                        .append(menuLabels2[i]).append(gameList[i].substring(scoreKeeper,gameList[i].length()))
                        .toString();
            }

            queueSaveNotice();
            this.gameMode3 = 0;
            break;

        case 101:
            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
            break;

        case 105:
            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
            break;

        case 116:
            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
            break;

        case 403:
            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
            break;

        default:
            break;
        }
    }

    /**
     * @param returnCode
     */
    public final void onResubscribeReturn(int returnCode) {
        // gameMode3 is reset before the code is examined, so the pending request ends whatever the
        // result. Code 0 queues queueSaveFailed and 404 queues queueUserInfo.
        this.gameMode3 = 0;
        System.out.println("resubscribeReturn()");
        switch (returnCode) {
        case 0:
            queueSaveFailed();
            break;

        case 67:
            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
            break;

        case 300:
            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
            break;

        case 301:
            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
            break;

        case 401:
            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
            break;

        case 403:
            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
            break;

        case 404:
            queueUserInfo();
            break;

        case 409:
            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
            break;

        case 412:
            changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
            break;

        default:
            break;
        }
    }

    /**
     * @param connectorState
     * @param causes
     */
    public final void onGameStateChange(int connectorState, int causes) {
        // State 0 shows COP, sets eventBusy and sends a ping. onPingReturn clears eventBusy again,
        // but elapsedTicks is not updated by this path.
        switch (connectorState) {
        case 0:
            this.queueDialog(strings.translate("COP"), this.dialog,
                    3, true, false);
            eventBusy = true;

            if (this.connector != null) {
                this.connector.sendPing();
            }
            break;

        // State 200 drops the connection: connected and connection are cleared, ClientState goes
        // inactive, score waiting stops, login and session flags are reset and the session is
        // left.
        case 200:

            this.queueDialog(strings.translate("COL"), this.dialog, 0,
                    true, false);
            this.connected = false;
            this.connection = null;

            ClientState.setActive(false);
            this.needsRedraw = false;

            this.awaitingScores = false;
            if (isSessionActive) {
                isSessionActive = false;
                isLoggedIn = false;
            }
            gameMode = 0;
            isHost = false;
            this.leaveSession(false);
            break;

        // State 202 shows COF and a retry prompt, then falls into the empty default.
        case 202:
            this.gameMode3 = 0;
            this.queueDialog(strings.translate("COF"), this.dialog, 0,
                    true, false);
            showRetryPrompt();

        default:
            break;
        }
    }

    // "MI8" "MI3"
    private final String getStatusText2() {
        // Builds "<remaining> MI8" for gameMode2 1 to 4 and "<builtCount> MI3" for 5. Any other
        // mode gives an empty string. Example for mode 3: maxScore 10, credits 7 and captureBase 2
        // give 10 - (7 - 2) = 5.
        String util = "";
        switch (this.gameMode2) {
        case 1:
            util = new StringBuffer().append(this.maxScore + 1 - bonusCount).append(" ")
                    .append(strings.translate("MI8")).toString();
            break;

        case 2:
            util = new StringBuffer().append(this.maxScore - capturesSoFar).append(" ")
                    .append(strings.translate("MI8")).toString();
            break;

        case 3:
            util = new StringBuffer().append(this.maxScore - (credits - captureBase)).append(" ")
                    .append(strings.translate("MI8")).toString();
            break;

        case 4:
            util = new StringBuffer().append(this.maxScore - countCapturedTargets()).append(" ")
                    .append(strings.translate("MI8")).toString();
            break;

        case 5:
            util = new StringBuffer().append(builtCount).append(" ")
                    .append(strings.translate("MI3")).toString();
            break;
        }

        return util;
    }

    /**
     * @param pingTime
     */
    public final void onPingReturn(int pingTime) {
        // The round trip is measured locally from the time startPing stored, and the pingTime
        // argument is not used. Example: sent at 1000 ms and answered at 1180 ms gives 180.
        lastPingMs = System.currentTimeMillis() - elapsedTicks;
        new StringBuffer().append("pingReturn() pingTime=")
                .append(lastPingMs).toString();
        // Clearing the in-flight flag allows the next startPing call to send again.
        this.gameOver2 = false;

        eventBusy = false;

    }

    public final void showSecondsWait(int code, short seconds) {

        // Only mode 28 shows the wait. Zero seconds shows the SEM text and other values show "<n>
        // SEC". The same seconds value is also passed on to queueDialog.
        if (GameCanvas.gameMode == 28) {
            String dialogText;
            if (seconds == 0) {
                dialogText = strings.translate("SEM");
            } else {
                dialogText = new StringBuffer().append(Integer.toString(seconds)).append(" ")
                        .append(strings.translate("SEC")).toString();
            }

            this.queueDialog(new StringBuffer().append(strings.translate("AWT")).append("\n")
                    .append(dialogText).toString(), this.dialog, seconds, true,
                    false);
        }
    }

    /**
     * @param requestType
     */
    public final void finishRequest(int requestType, boolean status) {
        // Only request type 0 is handled. A failure with no invite pending sends pendingAsid as a
        // chat message and then clears it along with abortMatchmaking. A failure with an invite
        // pending clears only matchmakingAborted, and a success clears abortMatchmaking.
        synchronized (lock) {

            switch (requestType) {
            case 0:

                if (!status) {
                    if (!invitePending) {
                        this.connector.sendChatMessage(pendingAsid);
                        abortMatchmaking = false;
                        pendingAsid = null;
                    } else {
                        matchmakingAborted = false;
                    }
                } else {
                    abortMatchmaking = false;
                }
                break;
            }
        }
    }

    /**
     * Neues Spiel initialisieren...fuer Multiplayer Spiele...
     */
    public final void startMultiplayerGame3() {
        // The whole match setup runs under lock3, so processRecords and updateStartState wait
        // until it finishes, including the mixer wait below.
        synchronized (lock3) {
            try {
                clearSelection();
                changeScreen((byte) 33, (byte) 0, (byte) 0, (byte) 10);
                GameCanvas.paused = false;
                this.gameMode3 = 0;
                // gameState 18 and delay 18 mark the setup phase. finishRound later starts the
                // next round for any delay other than 16.
                gameState = 18;

                delay = 0x12;

                fadeOut = true;

                allowInput = false;
                this.intro.ready = false;

                // Warten, bis der Mixer freigegeben ist
                while (audioMixer != null) {
                    clearMenuPending();
                }

                isHost = true;

                bonusRound = false;
                gameFinished = false;

                cheatEnabled = false;

                coinCount = 20;
                inviteMode = false;

                resetCounters();

                money = 0;

                this.attackCount = 0;

                defaultAiState = 60;
                countdown = 30;
                // Active teams must report ready and have their bonuses cleared. Disabled slots
                // count as ready from the start, so only real players are waited on.
                for (int i = 0; i < playerCount; i++) {
                    if (this.enabledTeams[i]) {
                        playerReady[i] = false;
                        this.bonuses[i] = 0;
                    } else {
                        playerReady[i] = true;
                    }
                }

                firstTick = true;

                endPhase = 5;

                // Unit prices for indices 0 to 4. runMatchLogic compares money against entries 0,
                // 1 and 2.
                unitCosts[0] = 20;
                unitCosts[1] = 30;
                unitCosts[2] = 60;
                unitCosts[3] = 50;
                unitCosts[4] = 120;

                // The GAS line is appended only while the message form is the screen on display.
                if (game.display.getCurrent() == TorriVex.messageForm) {
                    TorriVex.messageForm.append(new StringItem(" ", strings
                            .translate("GAS")));
                }

                // With autoStart off, as left by logIn2, the game starts at once. Otherwise the
                // P4W message shows during an 800 ms session of animation mode 1.
                if (!autoStart) {
                    startGame();
                } else {
                    setMessageLines(strings.translate("P4W"), 0);
                    beginSession(800, 1, (byte) 27);
                }
            } catch (Exception e) {
                new StringBuffer().append("startMultiplayerGame() exception: ")
                        .append(e).toString();
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts an opening transition: gameState 23 with isSpawning set. Mode 2 fades from 255 and
     * mode 1 grows an overlay from 0. divisor is timeSpan per step with integer division, so 500
     * ms over 255 levels gives 1, and 500 over tileWidth 16 gives 31.
     */
    public final void beginRound(int timeSpan, int animationEffect,
            byte animationDelay) {
        animMode = animationEffect;
        gameState = 23;
        isSpawning = true;
        bonusActive = false;

        currentPlayer = animationDelay;

        if (animMode == 2) {
            fadeValue = 0xFF;
            divisor = timeSpan / 255;
        } else if (animMode == 1) {
            overlayInset = 0;
            overlaySize = 0;
            divisor = timeSpan / tileWidth;
        }

        dealing = true;
    }

    /**
     * Same transition as beginRound, but isSpawning is false and bonusAwarded is cleared. Mode 1
     * starts with the overlay at full tile size, and mode 2 keeps the current fadeValue instead of
     * setting it to 255.
     */
    public final void beginSession(int timeSpan, int animationEffect,
            byte animationDelay) {
        gameState = 23;
        animMode = animationEffect;
        isSpawning = false;
        bonusAwarded = false;
        bonusActive = false;
        currentPlayer = animationDelay;

        if (animMode == 2) {
            divisor = timeSpan / 255;
        } else if (animMode == 1) {
            overlayInset = tileWidth;
            overlaySize = tileHeight;
            divisor = timeSpan / tileWidth;
        }

        dealing = true;
    }

    /**
     * Ends a round: it snaps to the grid, marks the canvas dirty and realigns the attackers. It
     * then filters the local player's walls, renders the map on first use, re-enables input and
     * starts the next transition unless delay is 16.
     */
    public final void finishRound() {

        snapToGrid();
        
        this.dirty = true;
        for (int i = 0; i < attackList.size(); i++) {
            // Every element of attackList must be an Attacker, since it is cast. Pixel positions
            // are tile positions times 8, so tile 3 becomes 24.
            Mover mover = (Attacker) attackList.elementAt(i);
            mover.left = mover.tileX * 8;
            mover.top = mover.tileY * 8;
        }

        filterSingleWalls2(localPlayerNo);

        if (!hintShown) {
            // hintShown is static, so renderMap runs only on the first finished round after it was
            // last cleared.
            hintShown = true;
            renderMap();
        }

        allowInput = true;
        if (delay != 16) {
            beginRound(500, 1, (byte) 2);
        }
    }

    /**
     * Puts the player marker 16 pixels left of and 8 above the camera and snaps it. posX is then
     * set again after the snap, so only the snapped y value is kept.
     */
    public final void runMatchLogic() {
        player.posX = camera.x - 16;
        player.posY = camera.y - 8;
        snapToGrid();

        gameState = 2;
        playerStatus[localPlayerNo - 1] = 2;

        player.posX = camera.x - 16;
        player.mode = 2;

        // Only the host starts the 25-tick round. The other clients clear the bonus flags.
        new RefreshThread(this).start();
        if (isHost) {
            startRound(25, true);
        } else {
            bonusActive = false;
            bonusAwarded = false;
        }

        costIndex = 5;
        showBuyMenu();
        // In bonus rounds, stage 1 shows T4 and T5 at bonusCount 1, and T6 at bonusCount 3.
        if (bonusRound) {
            if (stageIndex == 1) {
                switch (bonusCount) {
                case 1:
                    queueDialog(strings.translate("T4"), this.alertScreen, 0,
                            false, false);
                    queueDialog(strings.translate("T5"), this.alertScreen, 0,
                            false, false);
                    break;

                case 3:
                    queueDialog(strings.translate("T6"), this.alertScreen, 0,
                            false, false);
                    break;
                }
            }
            // Each warning flag makes its message appear once, when money first reaches 30
            // (unitCosts[1]), 60 (unitCosts[2]) or 120.
            if (!gotWarning1
                    && money >= unitCosts[1]) {
                gotWarning1 = true;
                queueDialog(strings.translate("T18"), this.alertScreen, 0,
                        false, false);
            }
            if (!this.gotWarning2
                    && money >= unitCosts[2]) {
                this.gotWarning2 = true;
                queueDialog(strings.translate("T19"), this.alertScreen, 0,
                        false, false);
            }

            if (!this.gotWarning3
                    && money >= 120) {
                this.gotWarning3 = true;
                queueDialog(strings.translate("T20"), this.alertScreen, 0,
                        false, false);
            }
        }

        // Reads as (money below unitCosts[0]) or (no open square and money below 50). Money 15
        // ends the turn because 15 - 20 < 0. Money 40 with no open square also ends it.
        if (money
                - unitCosts[0] < 0
                || !hasOpenSquare()
                && money < 50) {
            // The host ends the turn directly. A non-host shows NWA, moves to gameState 11 and
            // runs a 1500 ms overlay session instead.
            if (isHost) {
                endTurn();
            } else {
                setMessageLines(strings.translate("NWA"), 0);
                fadeValue = 0;

                gameState = 11;

                player.timeUnit = 2;
                beginSession(1500, 1, (byte) 30);
            }
        }
    }

}
