/*
 * Ties the game canvas to its network session: the result callbacks for login, game creation,
 * buddy lists and buddy requests switch screens through changeScreen, queue dialogs and reset
 * gameMode3 to 0 when a request is settled or set it to 4 after one is sent. The game-creation
 * handler and the general result handler hold the shared lock, and the win/abort check holds
 * lock3, so a callback on another thread cannot interleave with them. Chat text is kept in a
 * ten-line history plus one timed notification per player, which drawNotifications paints. A
 * signed fixed-point library with 24 fractional bits supports computeResources, which turns two
 * ratings and an outcome into a new rating clamped to 1..2000.
 */
package unnamed;

import torriVex.TorriVex;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullScreenCanvas implements Runnable, GameListener {
    public static int screenWidth;
    public static int screenHeight;
    public static String[][] menuLabels;
    public static byte gameMode;
    public static byte previousScreen;
    public static byte transitionStep;
    public static byte transitionDelay;
    private static int lastEventId;
    private static int bannerHeight;
    public static byte gameMode3;
    public static byte gameState;
    public static Font font;
    public static int fontHeight;
    public static int lineGap = 8;
    public static TorriVex midlet;
    public static long currentTime;
    public static long frameEnd;
    public static long startTime;
    public static long clockTicks;
    public static int cycleCount;
    public static String separator = " ";
    public static int dialogIndex = 0;
    public Vector messages;
    public PhotonClient connector;
    public Connection connection;
    public String[] playerNames;
    public static boolean inGame = false;
    public String playerName = "";
    public static byte activeSlots = 0;
    public static byte playerCount = 4;
    public static boolean sessionOpen;
    public static boolean connected = false;
    /**
     * Per-player text colours, indexed by 0-based player number; drawNotifications reads entries
     * 0..playerCount-1, so playerCount must not exceed 4.
     */
    public static final int[] activeColors = {5618687, 65280, 16711680, 16776960};
    public static boolean[] alive;
    public static boolean[] playerReady;
    public static boolean hasStarted = false;
    public static int mapNumber = 1;
    public static int points = 0;
    public static Bomb[] armyArray;
    public static Walker[] cityArray;
    public static byte builtCount;
    public static int pendingCount;
    private static int menuPadding;
    public static boolean gcPending = false;
    public static boolean hasSave = false;
    public static byte localPlayerNo;
    public static byte[] areaMinYs;
    public static Castle camera;
    public static Image[] images = new Image[4];
    public static Image backgroundImage;
    public TextRenderer dialog;
    public TextRenderer alertScreen;
    public boolean alertVisible = false;
    public static int stageIndex;
    public int[] scores;
    public static byte delay;
    public static int[] highScores;
    public static String[] scoreNames;
    public static boolean awaitingScores;
    public byte buddyReturn;
    public String[] buddyNames;
    public byte[] buddyFlags;
    /**
     * Chat history, newest line at index 0; addChatMessage keeps it at no more than 10 lines.
     */
    public Vector chatLines2 = new Vector(10);
    public StringBuffer[] chatLines = new StringBuffer[4];
    public boolean chatPending = false;
    /**
     * Countdown per player for the notification in chatLines; a slot only accepts a new
     * notification while its value is 0.
     */
    public int[] chatTimers = new int[4];
    public int scrollOffset = 0;
    public static boolean[] enabledTeams;
    public static boolean allowJoin;
    public static boolean isAborted;
    public int abortCount;
    /**
     * Held by updateGameState for its whole check, so the slot counts and flags it reads stay
     * consistent during one evaluation.
     */
    public static final Object lock3;
    public static boolean buddyListRequested;
    public static boolean invitePending;
    public static boolean hasSentGlobalWar;
    public static boolean busy;
    /**
     * Number of game-creation replies still to be thrown away; handleNewGameReturn decrements it
     * once per reply it cancels.
     */
    public static int abortsCount;
    /**
     * Held by handleReturnCode and handleNewGameReturn so two server replies are never handled at
     * the same time.
     */
    public static Object lock;
    public static boolean eventBusy;
    public int actionCount = 0;
    public static LanguageLoader strings;
    public static final Random random;
    public static final long[] powerTable;

    /**
     * Builds ten lines of "rank. padding score  name" from highScores and scoreNames, which must
     * each hold at least ten entries. The padding is 80 divided by the pixel width of "X" in the
     * dialog font, so a font where "X" is 8 pixels wide gives 10 spaces; ranks below 9 also get
     * one leading space.
     */
    public final String formatScoreboard() {
        StringBuffer stringBuffer = new StringBuffer();
        int i = 80 / this.dialog.stringWidth("X");
        System.out.println(new StringBuffer().append("noOfSpaces=").append(i).toString());
        for (int i2 = 0; i2 < 10; i2++) {
            if (i2 + 1 < 9) {
                stringBuffer.append(" ");
            }
            stringBuffer.append(new StringBuffer().append(new Integer(i2 + 1).toString()).append(".").toString());
            for (int i3 = 0; i3 < i; i3++) {
                stringBuffer.append(" ");
            }
            stringBuffer.append(new StringBuffer().append(highScores[i2]).append("  ").toString());
            stringBuffer.append(scoreNames[i2]);
            stringBuffer.append("\n");
        }
        return stringBuffer.toString();
    }

    /**
     * Submits scores[0] with stageIndex as its only extra value; sessionData is set first so the
     * submission goes to the same single-player value that navigateLeaderboard uses when gameMode
     * is 9.
     */
    public final void openSinglePlayerHomepage() {
        String[] strArr = new String[1];
        strArr[0] = Integer.toString(stageIndex);
        this.connector.sessionData = "hts://TorriVex-single";
        this.connector.submitScore(this.scores[0], (byte) 0, strArr, "{cl0}");
    }

    /**
     * Decides whether a two-slot match has ended, and returns true whenever activeSlots is 0 or 1
     * and false for any other count. With one slot left, the local player wins when gameState is
     * 1, or when it is not marked ready, has built at least one item, and either gameState is not
     * 3 or cityArray is empty. playerReady and alive are indexed by 1-based player numbers minus
     * one.
     */
    public final boolean updateGameState() {
        synchronized (lock3) {
            if (activeSlots == 1) {
                if (!playerReady[localPlayerNo - 1] && builtCount >= 1 && gameState == 3 && cityArray.length == 0
                        || !playerReady[localPlayerNo - 1] && builtCount >= 1 && gameState != 3 || gameState == 1) {
                    // The game state is sent only if the match never started, before the win is
                    // shown.
                    if (!hasStarted) {
                        sendGameState();
                    }
                    onLocalWin();
                    return true;
                }
                // In an aborted match where the local player is ready, the opponent wins if still
                // alive; the connection is then ended and the timer reset.
                if (isAborted && playerReady[localPlayerNo - 1] && alive[currentUnitIndex() - 1]) {
                    showOutcome(currentUnitIndex(), false);
                    clearSelection();
                    this.connection.end();
                    resetTimer();
                }
                return true;
            }
            // No active slots means the match is over without a winner; finishGame runs before the
            // timer reset and the connection end.
            if (activeSlots == 0) {
                finishGame(false);
                resetTimer();
                this.connection.end();
                return true;
            }
            return false;
        }
    }

    public final void resetTimer() {
        delay = (byte) 16;
        beginSession(700, 1, (byte) 33);
    }

    /**
     * Dispatches the server result code of the last request; eventBusy is cleared before the
     * switch so every code, including unknown ones, releases the busy flag.
     */
    public final void handleReturnCode(int returnCode, byte returnCode2) {
        synchronized (lock) {
            eventBusy = false;
            switch (returnCode) {
                // Success: image sets are swapped as needed, then either the pending score
                // submission is sent (and the method returns without changing screen) or the menu
                // screen 2 opens and pinging starts.
                case 0:
                    connected = true;
                    if (gcPending) {
                        unloadSinglePlayerImages();
                    }
                    if (!hasSave) {
                        loadMultiplayerImages();
                    }
                    if (awaitingScores) {
                        openSinglePlayerHomepage();
                        return;
                    } else {
                        gameMode3 = (byte) 0;
                        changeScreen((byte) 2, (byte) 0, (byte) 0, (byte) 10);
                        startPing();
                        return;
                    }
                case 67:
                    changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
                    return;
                case 101:
                    gameMode3 = (byte) 0;
                    queueLoginConfirm();
                    return;
                case 102:
                    gameMode3 = (byte) 0;
                    queueLoginFullDetails();
                    return;
                case 103:
                    gameMode3 = (byte) 0;
                    queueLoginError();
                    return;
                case 105:
                    changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
                    return;
                case 116:
                case 117:
                    queueSaveConfirm();
                    return;
                case 119:
                    gameMode3 = (byte) 0;
                    queueUserNameError();
                    return;
                case 120:
                    gameMode3 = (byte) 0;
                    queuePasswordError();
                    return;
                case 122:
                    queueSaveError();
                    return;
                case 202:
                    // Dialog 3 is queued before the game is reset, so the message survives the
                    // reset.
                    queueDialog(strings.getText("COP"), this.dialog, 3, true, false);
                    gameMode = (byte) 0;
                    sessionOpen = false;
                    resetGame(false);
                    return;
                case 203:
                    queueDialog(strings.getText("NAD"), this.dialog, 0, true, false);
                    gameMode3 = (byte) 0;
                    changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
                    return;
                default:
                    new StringBuffer().append("UNKNOWN RETURNCODE: ").append(returnCode).toString();
                    return;
            }
        }
    }

    /**
     * Replies that arrive while abortsCount is above zero are cancelled and counted down instead
     * of handled; one abort consumes exactly one reply. Any handled reply ends by resetting
     * gameMode3 to 0.
     */
    public final void handleNewGameReturn(int i, String[] strArr) {
        new StringBuffer().append("newActiveGameReturn: ").append(i).toString();
        synchronized (lock) {
            if (abortsCount == 0) {
                hasSentGlobalWar = false;
                switch (i) {
                    case 0:
                        // On success the connector's callback becomes the active connection, so
                        // connection is only valid after a code 0 reply.
                        this.connection = this.connector.callback;
                        inGame = true;
                        applyPhaseRules();
                        processRecords();
                        markLocalActive();
                        // In an aborted-match flow the game starts only once both slots are
                        // active, and screen change and player count are skipped.
                        if (isAborted) {
                            if (activeSlots == 2) {
                                System.out.println("newActiveGameReturn() noOfActivePlayers == 2 neutronGame.start()");
                                this.connection.start();
                            }
                            break;
                        }
                        if (gameMode != 3) {
                            changeScreen((byte) 3, (byte) 0, (byte) 0, (byte) 10);
                        }
                        // The player count is taken from the connection before the records are
                        // processed a second time, so that pass sees the final count.
                        playerCount = (byte) this.connection.getPlayerCount();
                        processRecords();
                        break;
                    case 108:
                        changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
                        clearGameSession();
                        break;
                    case 111:
                        changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
                        clearGameSession();
                        break;
                    case 113:
                        queueDialog(strings.getText("END"), this.dialog, 5, true, false);
                        changeScreen((byte) 2, (byte) 0, (byte) 0, (byte) 10);
                        clearGameSession();
                        break;
                    case 123:
                        // Entries come in pairs: player name, then that player's return code.
                        for (int i2 = 0; i2 < strArr.length; i2++) {
                            System.out.println(strArr[i2]);
                            if (i2 % 2 == 1) {
                                String stringBuffer;
                                switch (Integer.parseInt(strArr[i2])) {
                                    case 101:
                                        stringBuffer = new StringBuffer().append(strings.getText("ERR")).append("\n").append(strings.getText("PLR")).append(" ").append(strArr[i2 - 1]).append(strings.getText("BU4")).toString();
                                        break;
                                    case 111:
                                        stringBuffer = new StringBuffer().append(strings.getText("ERR")).append("\n").append(strings.getText("PLR")).append(" ").append(strArr[i2 - 1]).append("\n").append(strings.getText("BU2")).toString();
                                        break;
                                    case 124:
                                        stringBuffer = new StringBuffer().append(strings.getText("ERR")).append("\n").append(strings.getText("PLR")).append(" ").append(strArr[i2 - 1]).append(strings.getText("BU3")).toString();
                                        break;
                                    default:
                                        stringBuffer = "UNKNWON RETURNCODE";
                                        break;
                                }
                                queueDialog(stringBuffer, this.dialog, 0, true, false);
                            }
                        }
                        changeScreen((byte) 2, (byte) 0, (byte) 0, (byte) 10);
                        clearGameSession();
                        break;
                    default:
                        System.out.println("ERROR! UNKNOWN RC");
                        break;
                }
                gameMode3 = (byte) 0;
            } else {
                abortsCount--;
                this.connector.callback.cancel();
            }
        }
    }

    /**
     * On success stores the buddy names and flags and, only in gameMode 19 or 24, refreshes the
     * notice and soft keys. buddyListRequested is cleared only on success, so after an error it
     * keeps its value. gameMode3 is reset for every code.
     */
    public final void handleBuddyGetListReturn(int returnCode, byte b, byte b2, String[] buddyNames, byte[] buddyFlags, String[] strArr2, String[] strArr3) {
        switch (returnCode) {
            case 0:
                this.buddyReturn = b;
                this.buddyNames = buddyNames;
                this.buddyFlags = buddyFlags;
                if (gameMode == 19 || gameMode == 24) {
                    showNoBagNotice();
                    updateSoftKeys();
                }
                buddyListRequested = false;
                break;
            default:
                System.out.println(new StringBuffer().append("ERROR in Game.buddyGetListReturn(). ReturnCode: ").append(returnCode).toString());
                break;
        }
        gameMode3 = (byte) 0;
    }

    /**
     * Only acts in gameMode 19; other modes ignore the reply, and codes other than 0 and 123 leave
     * gameMode3 unchanged.
     */
    public final void handleBuddySetReturn(int returnCode, String requestBuddyName, byte requestBuddyType, String userId, String typeText, String[] args) {
        if (gameMode == 19) {
            switch (returnCode) {
                case 0:
                    // buddyListRequested stops repeated successes from sending a second list
                    // request before the first reply arrives.
                    if (!buddyListRequested) {
                        this.connector.sendGetGameList();
                        buddyListRequested = true;
                    }
                    gameMode3 = (byte) 4;
                    break;
                case 62:
                    System.out.println("Game.buddySetReturn(). ReturnCode: PARAMETER_OUT_OF_RANGE");
                    break;
                case 123:
                    changeScreen((byte) 25, (byte) 0, (byte) 0, (byte) 10);
                    // args[0] holds the contact name and args[1] a numeric code, parsed with
                    // Integer.valueOf; codes other than 111, 124 and 101 queue no dialog.
                    int intValue = Integer.valueOf(args[1]).intValue();
                    if (intValue == 111) {
                        queueContactBlocked(args[0]);
                    } else if (intValue == 124) {
                        queueContactDenied(args[0]);
                    } else if (intValue == 101) {
                        queueContactRetry(args[0]);
                    }
                    gameMode3 = (byte) 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Wraps the message to 310 pixels and inserts its lines at the front in reverse, so they keep
     * their order at the top; for lines a, b, c the history starts a, b, c. When it holds 10 lines
     * the last one is dropped before each insert.
     */
    public final void addChatMessage(String playerName, String message) {
        String[] strArr = wrapText(new StringBuffer().append("\n").append(playerName).append(": ").append(message).toString(), 310, this.alertScreen);
        for (int i = strArr.length; i > 0; i--) {
            if (this.chatLines2.size() == 10) {
                this.chatLines2.removeElementAt(this.chatLines2.size() - 1);
            }
            this.chatLines2.insertElementAt(strArr[i - 1], 0);
        }
    }

    /**
     * Ignored while the player's previous notification is still counting down; otherwise starts a
     * countdown of 5 and appends the text, so whatever the buffer already holds stays in front of
     * it. chatLines[playerIndex] must already be non-null.
     */
    public final void showNotification(int playerIndex, String msg) {
        if (this.chatTimers[playerIndex] == 0) {
            this.chatPending = true;
            this.chatTimers[playerIndex] = 5;
            this.chatLines[playerIndex].append(msg);
        }
    }

    /**
     * Each active notification gets its own row: player i is drawn at y = 240 - (i + 2) *
     * fontHeight, so with fontHeight 15 player 0 is at 210 and player 1 at 195. A black copy
     * offset by one pixel is drawn first as a shadow, then the player's colour on top; anchor 20
     * is TOP | LEFT.
     */
    public final void drawNotifications(Graphics graphics) {
        graphics.setFont(font);
        for (int i = 0; i < playerCount; i++) {
            if (this.chatTimers[i] > 0) {
                int i2 = 240 - ((i + 2) * fontHeight);
                graphics.setClip(0, 0, 320, 240);
                String stringBuffer = this.chatLines[i].toString();
                graphics.setColor(0);
                graphics.drawString(new StringBuffer().append(this.playerNames[i]).append(": ").append(stringBuffer).toString(), 1, i2 + 1, 20);
                graphics.setColor(activeColors[i]);
                graphics.drawString(new StringBuffer().append(this.playerNames[i]).append(": ").append(stringBuffer).toString(), 0, i2, 20);
            }
        }
    }

    /**
     * Moves rating i toward a result against rating i2: expected = 1 / (1 + 24^((i2 - i) / 400))
     * and the new value is i + 24 * (score - expected), where type 0, 1 and 2 give scores 0, 0.5
     * and 1. For i = i2 = 1000 the expected score is 0.5, so a type 2 result gives 1012 and type 0
     * gives 988. Other types score 0.
     */
    public final int computeResources(int i, int i2, int type) {
        long j = 0L;
        switch (type) {
            case 0:
                j = 0L;
                break;
            case 1:
                j = parseFixed("0.5");
                break;
            case 2:
                j = toFixed(1L);
                break;
            default:
                break;
        }
        long fixed1 = toFixed((long) i);
        long fixed2 = toFixed((long) i2);
        long base = toFixed(24L);
        long value = fixed1 + fixedMultiply(base, fixedSubtract(j, fixedDivide(toFixed(1L), fixedAdd(toFixed(1L), fixedPow(base, fixedDivide(fixedSubtract(fixed2, fixed1), toFixed(400L)))))));
        // The rounded result is clamped to 1..2000.
        int i3 = (int) fixedRound(value);
        if (i3 < 1) {
            i3 = 1;
        }
        if (i3 > 2000) {
            i3 = 2000;
        }
        return i3;
    }

    /**
     * Starts a two-player match: with abortCount 0 a new game is created, otherwise an existing
     * one is joined with abortCount as the last argument and invitePending set. Screen 28 opens in
     * both cases.
     */
    private final void startMultiplayerGame2() {
        clearGameSession();
        gameMode3 = (byte) 4;
        enabledTeams[0] = true;
        allowJoin = false;
        isAborted = true;
        if (this.abortCount == 0) {
            this.connector.sessionData = "hts://TorriVex-multi";
            this.connector.createGame(this.playerName, 0, 1, "{s}", "", 0);
        } else {
            invitePending = true;
            this.connector.joinGame(2, 2, this.playerName, this.abortCount);
        }
        changeScreen((byte) 28, (byte) 0, (byte) 0, (byte) 10);
    }

    /**
     * Returns the opponent's 1-based player number in a two-player match: 2 when the local player
     * is 1, otherwise 1.
     */
    public final int currentUnitIndex() {
        int i = 1;
        if (localPlayerNo == 1) {
            i = 2;
        }
        return i;
    }

    /**
     * Requests ten leaderboard rows starting 10 before (i == 1) or 10 after actionCount; the start
     * is kept at 1 or more, and a start above 1000 becomes 990, so 995 moving forward asks for
     * rows 990 to 999. actionCount is not changed here.
     */
    public final void navigateLeaderboard(int i) {
        int position;
        if (i == 1) {
            position = this.actionCount - 10;
            if (position < 1) {
                position = 1;
            }
        } else {
            position = this.actionCount + 10;
            if (position > 1000) {
                position = 990;
            }
        }
        if (gameMode == 9) {
            this.connector.sessionData = "hts://TorriVex-single";
            this.connector.requestHighScores(position, 10, "{p}. {un} - {s} Lvl {cl0}", "", 0);
        } else {
            this.connector.sessionData = "hts://TorriVex-multi";
            this.connector.requestHighScores(position, 10, "{p}. {un} - {s}", "", 0);
        }
        busy = true;
        clearMenuPending();
        gameMode3 = (byte) 4;
    }

    // Fixed-point values use 24 fractional bits (16777216 == 1.0).
    public static final long toFixed(long j) {
        return j << 24;
    }

    /**
     * Parses optional sign, integer digits and up to 8 fractional digits (extra digits are
     * dropped, fewer are padded with zeros). Without a dot the fraction text is "-1", which makes
     * the +1 term zero. For "0.5": (50000001 << 24) / 100000000 = 8388608, exactly 0.5; for "-2.5"
     * the positive value is built and then negated.
     */
    public static final long parseFixed(String str) {
        int i = 0;
        if (str.charAt(0) == '-') {
            i = 1;
        }
        String substring = "-1";
        int indexOf = str.indexOf(46);
        if (indexOf >= 0) {
            substring = str.substring(indexOf + 1, str.length());
            while (substring.length() < 8) {
                substring = new StringBuffer().append(substring).append("0").toString();
            }
            if (substring.length() > 8) {
                substring = substring.substring(0, 8);
            }
        } else {
            indexOf = str.length();
        }
        long j = 0L;
        if (i != indexOf) {
            j = Long.parseLong(str.substring(i, indexOf));
        }
        long j3 = (j << 24) + ((Long.parseLong(substring) + 1L) << 24) / 100000000L;
        if (i == 1) {
            j3 = -j3;
        }
        return j3;
    }

    /**
     * Rounds half away from zero to a whole number: 0.5 is added to the magnitude and the fraction
     * shifted off, so 2.5 gives 3 and -2.5 gives -3.
     */
    public static final long fixedRound(long j) {
        if (j < 0L) {
            return -(roundToPrecision(-j, 0) >> 24);
        }
        return roundToPrecision(j, 0) >> 24;
    }

    /**
     * Adds 5 / 10^(i+1) toward the sign of j, which is 0.5 for i = 0 and 0.05 for i = 1;
     * truncation is left to the caller.
     */
    public static final long roundToPrecision(long j, int i) {
        long j3 = 10L;
        for (int i2 = 0; i2 < i; i2++) {
            j3 *= 10L;
        }
        long half = fixedDivide(toFixed(5L), toFixed(j3));
        if (j < 0L) {
            half = -half;
        }
        return j + half;
    }

    public static final long fixedMax(long a, long b) {
        if (a >= b) {
            return a;
        }
        return b;
    }

    /**
     * Splits both operands into integer and fraction parts and sums the four partial products, so
     * a full 48-bit fraction product never forms. When either fraction is zero a plain integer
     * multiply is used. Large operands are shifted right, lowering precision, until they fit, and
     * the result is shifted back to 24 bits. Trace for 1.5 * 2.5: 2 + 0.25 + 0.5 + 1 = 3.75.
     */
    public static final long fixedMultiply(long j, long j2) {
        int signFlag = 0;
        int shift = 24;
        long mask = 16777215L;
        if ((j & mask) == 0L) {
            return (j >> 24) * j2;
        }
        if ((j2 & mask) == 0L) {
            return j * (j2 >> 24);
        }
        if (j < 0L && j2 > 0L || j > 0L && j2 < 0L) {
            signFlag = 1;
        }
        if (j < 0L) {
            j = -j;
        }
        if (j2 < 0L) {
            j2 = -j2;
        }
        for (; fixedMax(j, j2) >= 1L << (63 - shift); shift--) {
            j >>= 1;
            j2 >>= 1;
            mask >>= 1;
        }
        long low = (j & mask) * (j2 & mask) >> shift;
        long finalV = (((j >> shift) * (j2 >> shift) << shift) + low + ((j & ~mask) * (j2 & mask) >> shift) + ((j & mask) * (j2 & ~mask) >> shift)) << (24 - shift);
        // A negative magnitude here means the product wrapped past the long range.
        if (finalV < 0L) {
            throw new ArithmeticException("Overflow");
        }
        if (signFlag != 0) {
            return -finalV;
        }
        return finalV;
    }

    /**
     * Division by exactly 1.0 returns j unchanged, and a whole-number divisor uses plain integer
     * division, so a zero divisor throws ArithmeticException. Otherwise j is shifted left by up to
     * 24 bits before dividing, losing low bits when operands are large: 1.0 / 1.5 gives 11184810,
     * about 0.6667.
     */
    public static final long fixedDivide(long j, long j2) {
        int i = 0;
        int i2 = 24;
        if (j2 == 16777216L) {
            return j;
        }
        if ((j2 & 0xffffffL) == 0L) {
            return j / (j2 >> 24);
        }
        if (j < 0L && j2 > 0L || j > 0L && j2 < 0L) {
            i = 1;
        }
        if (j < 0L) {
            j = -j;
        }
        if (j2 < 0L) {
            j2 = -j2;
        }
        while (fixedMax(j, j2) >= 1L << (63 - i2)) {
            j >>= 1;
            j2 >>= 1;
            i2--;
        }
        long j4 = ((j << i2) / j2) << (24 - i2);
        if (i != 0) {
            return -j4;
        }
        return j4;
    }

    public static final long fixedAdd(long j, long j2) {
        return j + j2;
    }

    public static final long fixedSubtract(long j, long j2) {
        return j - j2;
    }

    public static final long fixedAbs(long j) {
        if (j < 0L) {
            return -j;
        }
        return j;
    }

    /**
     * Multiplies powerTable[4] once for every four whole units of the exponent and
     * powerTable[remainder] once more. A negative exponent is evaluated on its magnitude and then
     * inverted with fixedDivide.
     */
    public static final long fixedExp(long j) {
        if (j == 0L) {
            return 16777216L;
        }
        int i = j < 0L ? 1 : 0;
        long fixedAbs = fixedAbs(j);
        int i2 = (int) (fixedAbs >> 24);
        long j4 = 16777216L;
        for (int i3 = 0; i3 < i2 / 4; i3++) {
            j4 = fixedMultiply(j4, powerTable[4] >> 0);
        }
        if (i2 % 4 > 0) {
            j4 = fixedMultiply(j4, powerTable[i2 % 4] >> 0);
        }
        long j5 = fixedAbs & 0xffffffL;
        if (j5 > 0L) {
            long unit = 16777216L;
            long sum = 0L;
            long term = 0L;
            int step = 0;
            long fraction = 0L + unit / 1L;
            fixedMultiply(unit, j5);
            j4 = fixedMultiply(j4, fraction);
        }
        if (i != 0) {
            j4 = fixedDivide(16777216L, j4);
        }
        return j4;
    }

    /**
     * Throws for zero or negative input. Values below 1.0 use ln(x) = -ln(1/x); for ln(4), the
     * value is halved twice to 1.0, the series term is zero, and the result is 2 * ln(2), about
     * 1.386.
     */
    public static final long fixedLog(long value) {
        if (value <= 0L) {
            throw new ArithmeticException("Bad Input");
        }
        long previousTerm = 0L;
        int loopCounter = 0;
        // Halve until the value is below 2.0, counting the halvings.
        while (value >= 33554432L) {
            value >>= 1;
            loopCounter++;
        }
        // 11629080 is ln(2) in fixed point.
        long j5 = loopCounter * 11629080L;
        long series = 0L;
        if (value < 16777216L) {
            return -fixedLog(fixedDivide(16777216L, value));
        }
        long x = value - 16777216L;
        // Series for ln(1 + x).
        for (int i = 1; i < 20; i++) {
            long j8;
            if (previousTerm == 0L) {
                j8 = x;
            } else {
                j8 = fixedMultiply(previousTerm, x);
            }
            if (j8 == 0L) {
                break;
            }
            // Terms alternate in sign and are divided by their index; the loop stops early once
            // x^i underflows to 0.
            series += (i % 2 != 0 ? 1L : -1L) * j8 / i;
            previousTerm = j8;
        }
        return j5 + series;
    }

    /**
     * Raises j to a fixed-point exponent: whole units by repeated multiplication, the fraction as
     * exp(ln(j) * fraction), and a negative exponent by taking the reciprocal at the end. A zero
     * base yields 0. For exponent 0 the result is 1.0, since the fraction term is exp(0).
     */
    public static final long fixedPow(long j, long j2) {
        int i = j2 < 0L ? 1 : 0;
        long result = 16777216L;
        long fixedAbs = fixedAbs(j2);
        int i2 = (int) fixedAbs >> 24;
        while (i2-- > 0) {
            result = fixedMultiply(result, j);
        }
        if (result < 0L) {
            throw new ArithmeticException("Overflow");
        }
        long fixedLog;
        if (j != 0L) {
            fixedLog = fixedMultiply(result, fixedExp(fixedMultiply(fixedLog(j), fixedAbs & 0xffffffL)));
        } else {
            fixedLog = 0L;
        }
        if (i != 0) {
            return fixedDivide(16777216L, fixedLog);
        }
        return fixedLog;
    }

    /**
     * Finds the largest power of 100 not above i, then builds the integer square root one decimal
     * digit per pair of input digits, keeping the largest digit whose square still fits. For 144:
     * the top pair 1 gives 1, then 10..12 are tried against 144, giving 12. Zero returns 0.
     */
    public static final int intSqrt(int i) {
        int i4 = 0;
        int i3 = 1;
        for (int i2 = i; i2 > 0; i2 = i / i3) {
            i4 = i3;
            i3 *= 100;
        }
        int i5 = 0;
        int unusedDigit = 0;
        // Digit-by-digit square root, two decimal digits at a time.
        for (; i4 > 0; i4 /= 100) {
            int i6 = i / i4;
            int start = 10 * i5;
            for (int i2 = start; i2 < start + 10 && i2 * i2 <= i6; i2++) {
                i5 = i2;
            }
        }
        return i5;
    }

    /**
     * Bounds are inclusive on both sides, so x2 = 10 with width 5 accepts x from 10 through 15.
     */
    public static final boolean isPointInRect(int x1, int y1, int x2, int y2, int width, int height) {
        if (x1 < x2) {
            return false;
        }
        if (x1 > x2 + width) {
            return false;
        }
        if (y1 < y2) {
            return false;
        }
        if (y1 > y2 + height) {
            return false;
        }
        return true;
    }

    /**
     * Returns a value from i to i2 inclusive, for example 3..5 from nextInt modulo 3 plus 3; i2
     * must be at least i, since a range size of zero throws ArithmeticException.
     */
    public static final int randomInRange(int i, int i2) {
        return Math.abs(random.nextInt()) % (i2 - i + 1) + i;
    }
}
