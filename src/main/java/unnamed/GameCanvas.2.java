/*
 * Runs a MIDP game's main loop, its menus and its directional input. One thread in run() repeats
 * frames: it ticks the per-second timers (countdown, selection timeout, delay, per-player
 * cooldowns, messages and idle times), turns the input flags into handler calls, updates the game
 * or idle logic and repaints. keyPressed and keyReleased only set static flags, so the handlers
 * run on the loop thread and not on the event thread. init() must build the static menus table
 * from texts lookups before the loop or the menu code reads it. gameState picks how countdownOver,
 * moveUp and moveDown behave, and pendingAction picks the screen that performPendingAction opens.
 */
package unnamed;

import torriVex.TorriVex;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Most state is static and so shared by every instance. The loop reads and writes it from its own
 * thread while key events set the input flags from the event thread.
 */
public final class GameCanvas extends BaseCanvas implements Runnable, CanvasListener
{
    public int selectedItem;
    public int scrollOffset;
    /**
     * Starting value for ticks, copied back by resetTicks().
     */
    public static int startTicks;
    public static int textColor;
    public static boolean demoVersion = false;
    public static String[][] menus;
    public static byte menuState;
    public static byte menuLevel;
    public static byte menuColumn;
    public static byte menuIndex;
    public static byte menuScroll;
    public static boolean menuOpen = false;
    private static int frameIndex;
    private static int animationStep;
    private static byte sceneId;
    public static byte gameState;
    public static boolean soundLoaded = false;
    public static int scrollX;
    public static int scrollY;
    public static TorriVex midlet;
    public static long frameStart;
    public static long frameEnd;
    public static long lastSecond;
    public static long frameDuration;
    public static long sleepTime;
    public static int frameDelta;
    public static int fps;
    public static int frameCounter;
    /**
     * Target frame length in milliseconds. At 20 the loop aims for about 50 frames per second, and
     * resetDelta substitutes it for a measured delta.
     */
    public static int frameTime = 20;
    /**
     * Counted in whole seconds by the per-second block of run(). When it reaches 0 with
     * selectionMode and autoSelect set, the selection is confirmed automatically.
     */
    public static int selectionTimeout = 0;
    public static boolean autoSelect = true;
    /**
     * Seconds left while countdownActive, and seconds elapsed in multiplayer otherwise.
     * countdownOver sets it to -1, which stops countdownText from being refreshed.
     */
    public static int countdown = 0;
    public static byte pendingAction;
    public static String countdownText = " ";
    public static boolean selectionMode = false;
    public static boolean paused = false;
    public static int score;
    public static int bestScore;
    public static int delayTimer = 0;
    public static int bonusPoints;
    public static int ticks;
    public Vector pendingItems;
    public static boolean helpShown = false;
    /**
     * Minimum milliseconds between key-repeat passes in run().
     */
    public int repeatInterval = 50;
    public long lastRepeat;
    /**
     * Set to 101 by a fresh tap. In menus, held keys do not repeat until frameDelta has worn it
     * down below 1.
     */
    public int repeatDelay;
    /**
     * The Held flags stay true from press to release and drive key repeat.
     */
    public static boolean leftHeld;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean rightHeld;
    public static boolean firePressed;
    public static boolean selectPressed;
    public static boolean leftSoftPressed;
    public static boolean rightSoftPressed;
    /**
     * The Tapped flags mark a press that has not been handled yet. They are set only by keyPressed
     * and cleared by the matching move method.
     */
    public static boolean leftTapped;
    public static boolean rightTapped;
    public static boolean downTapped;
    public static boolean upTapped;
    /**
     * When false the loop keeps running but does no frame work. stopped ends the loop.
     */
    public static boolean active = true;
    public static boolean stopped = false;
    public GameSession session;
    public static boolean networkActive;
    public static boolean idleCheck = false;
    public static boolean letterControls = true;
    public static byte connectedPlayers = 0;
    public static byte turnsPerRound = 0;
    public static byte playerCount = 4;
    public static boolean multiplayer;
    public static boolean throttled = false;
    public byte selectedOption = 0;
    public int screenHeight;
    public static boolean[] playerReady;
    /**
     * The per-player arrays have four slots, indexed by player number minus one.
     */
    public static byte[] playerStatus = new byte[4];
    public static boolean[] playerActive;
    public static boolean[] playerDone = new boolean[4];
    public static int[] idleSeconds = new int[4];
    public static int[] timeLeft = new int[4];
    public static int turnsTaken;
    public static int levelIndex = 0;
    public static Cursor cursor;
    public static byte cursorMode;
    public static byte cursorFrame;
    public static int introLength;
    public static int marginX;
    public static int marginY;
    private static int blinkInterval = 500;
    public static boolean demoActive;
    public static byte localPlayer;
    public static byte currentPlayer;
    public static int minY;
    public static int maxY;
    public static int spawnCount = 0;
    public static boolean spawnPending = false;
    public static boolean animating = false;
    public static boolean introRunning = false;
    public static boolean timerShown = false;
    public static boolean redrawNeeded = true;
    public boolean roundOver;
    public DialogBox dialog;
    public byte menuDepth;
    public boolean resetDelta = false;
    public String backLabel;
    public static boolean demoMode = false;
    public boolean cooldownActive = false;
    /**
     * Per-player cooldown in seconds. The all-zero check in run() reads indices 0 to 3, so this
     * needs at least four entries.
     */
    public byte[] cooldowns;
    public int inputLength;
    public static boolean menuReady;
    public static int pendingCount;
    public static boolean bonusTimerActive;
    public static byte inputState;
    public static boolean selectionMade;
    public boolean refreshPending = false;
    public static String[] playerNames;
    public static boolean cheatsEnabled;
    public boolean gameCompleted = false;
    public boolean countdownActive = false;
    public static byte soundMode;
    /**
     * The array starts with null elements. run() calls delete on each entry up to playerCount, so
     * each must hold a StringBuffer before messagesActive is set.
     */
    public StringBuffer[] messages = new StringBuffer[4];
    public boolean messagesActive = false;
    public int[] messageTimes = new int[4];
    public static boolean[] playerJoined;
    /**
     * Guards the multiplayer timers (cooldowns, messages, idle and time-left counters) while run()
     * updates them each second.
     */
    public static final Object lock = new Object();
    public static int lastKeyCode;
    public static boolean timeoutsPaused;
    public boolean demoOnStart = true;
    public static byte loadState;
    public static boolean fastMode;
    public static Localization texts;
    public static Sound enclosedSound;
    public static boolean statusDirty;
    public static boolean chatDirty;
    public static int bonusTime;

    /**
     * A load failure is only reported: the dialog is shown, loadState becomes 0 and the menus are
     * still built, so the rest of init runs either way.
     */
    public final void init() {
        try {
            loadAssets();
            loadSettings();
        } catch (Exception ex) {
            showDialog(new StringBuffer().append(texts.getText("ERR")).append("\n").append(texts.getText("ELD")).toString(), dialog, 0, true,
                    false);
            loadState = 0;
        }
        // The 35 slots are indexed by menu id. Ids without an assignment below stay null.
        menus = new String[35][];
        if (demoVersion) {
            menus[0] = new String[]{texts.getText("MM"), texts.getText("MPG"), texts.getText("SPG"), texts.getText("STX"), texts.getText("BUY"),
                    texts.getText("QT")};
        } else {
            menus[0] = new String[]{texts.getText("MM"), texts.getText("MPG"), texts.getText("SPG"), texts.getText("STX"), texts.getText("ABT"),
                    texts.getText("QT")};
        }
        menus[1] = new String[]{texts.getText("MPG"), texts.getText("SEP"), texts.getText("HLP")};
        menus[2] = new String[]{texts.getText("LGD"), texts.getText("GRM"), texts.getText("GRD"), texts.getText("INB"), texts.getText("BUL"),
                texts.getText("HSS")};
        menus[3] = new String[]{texts.getText("LOB"), texts.getText("CHT")};
        menus[4] = new String[]{texts.getText("SPG"), texts.getText("STG"), texts.getText("PFS"), texts.getText("HSS"), texts.getText("HLP")};
        // Slot 0 is the title. Slots 1 and 2 are filled by updateOptionLabels, which must run
        // after this array exists.
        menus[6] = new String[3];
        menus[6][0] = texts.getText("STX");
        menus[7] = new String[]{texts.getText("HSS")};
        menus[8] = new String[]{texts.getText("HSS"), texts.getText("SCS"), texts.getText("LEA")};
        menus[9] = new String[]{texts.getText("SCS")};
        menus[10] = new String[]{texts.getText("LEA")};
        menus[14] = new String[]{texts.getText("SEL"), texts.getText("LE1"), texts.getText("LE2"), texts.getText("LE3"), texts.getText("LE4")};
        menus[17] = new String[]{texts.getText(" ")};
        menus[18] = new String[]{texts.getText(" ")};
        menus[32] = new String[]{texts.getText(" ")};
        // Menus 15 and 16 hold a title and four player slots. updatePlayerMenus fills the slots,
        // so playerNames must be set first.
        menus[15] = new String[5];
        menus[16] = new String[5];
        menus[15][0] = texts.getText("SEP");
        menus[16][0] = texts.getText("SEP");
        updatePlayerMenus();
        updateGameMenus();
        // These entries are literal strings, not texts lookups, unlike the other menus.
        menus[12] = new String[]{" ", "END_ROUND", "MONEY", "TIME_BONUS", "SPAWN_TANKS", "NO_MISSION_CHECK",
                "HIGH_SPEED_CANNONS", "POINTS BONUS", "MISSION ACCOMPLISHED", "TANKSPEED"};
        menus[13] = new String[]{" "};
        menus[19] = new String[]{texts.getText("BUL")};
        menus[20] = new String[]{" ", texts.getText("SCS"), texts.getText("LEA"), texts.getText("RMV")};
        menus[21] = new String[]{texts.getText("SCS")};
        menus[22] = new String[]{texts.getText("LEA")};
        menus[23] = new String[]{" "};
        menus[24] = new String[]{texts.getText("SLB")};
        menus[29] = new String[]{texts.getText("SPA")};
        menus[28] = new String[]{texts.getText("GRD")};
        menus[30] = new String[]{" "};
        menus[25] = new String[]{" "};
        menus[33] = new String[]{" "};
        menus[34] = new String[]{" "};
        // updateOptionLabels writes into menus[6], so it has to come after that array is created
        // above.
        initTables();
        updateOptionLabels();
        menuState = 0;
        menuLevel = 1;
        menuIndex = 0;
        menuScroll = 0;
        resetTicks();
        sceneId = 6;
        // The demo is set up before the first screen change, so the start screen opens with the
        // demo's game, players and cursor already in place.
        if (demoOnStart) {
            startDemo();
        }
        changeScreen((byte) 0, (byte) 0, (byte) 0, (byte) 10);
        finishInit();
        updateBackLabel();
    }

    /**
     * Rebuilds menus 11 and 31 from the current language and cheat flag. With cheatsEnabled, menu
     * 11 gets a third entry, so call this again after toggling cheats.
     */
    public final void updateGameMenus() {
        if (!cheatsEnabled) {
            menus[11] = new String[]{" ", texts.getText("QT")};
        } else {
            menus[11] = new String[]{" ", texts.getText("QT"), "-=[CHEAT]=-"};
        }
        menus[31] = new String[]{" ", texts.getText("CHT"), texts.getText("QT")};
    }

    private final void loadEnclosedSound() {
        SoundLoader loader;
        // Keeps the loaded sound in a static field, so it lasts beyond this call.
        enclosedSound = (loader = Sounds.getLoader(midlet)).load("/snd/enclosed.wav", "audio/X-wav");
    }

    /**
     * Rewrites entries 1 and 2 of menus[6] from soundMode and letterControls. Call it after either
     * changes, or the options menu shows stale text.
     */
    public final void updateOptionLabels() {
        if (soundMode == 1) {
            menus[6][1] = new StringBuffer().append(texts.getText("SND")).append(": ").append(texts.getText("ON")).toString();
        } else {
            menus[6][1] = new StringBuffer().append(texts.getText("SND")).append(": ").append(texts.getText("OFF")).toString();
        }
        // With letterControls the label lists the letter keys "O,Q". Otherwise it lists
        // "Cursor,F".
        if (letterControls) {
            menus[6][2] = new StringBuffer().append(texts.getText("TBR")).append(": ").append("O").append(",").append("Q")
                    .toString();
            return;
        }
        menus[6][2] = new StringBuffer().append(texts.getText("TBR")).append(": ").append("Cursor").append(",").append("F")
                .toString();
    }

    public final void resetTicks() {
        ticks = startTicks;
    }

    public final void updateBackLabel() {
        backLabel = texts.getText("BCK");
    }

    /**
     * Menu slot index shows player index - 1. For example, slot 2 becomes "2: " followed by
     * playerNames[1]. playerNames needs at least four entries.
     */
    public final void updatePlayerMenus() {
        for (int index = 1; index < 5; index++) {
            menus[15][index] = new StringBuffer().append(index).append(": ").append(playerNames[index - 1]).toString();
            menus[16][index] = new StringBuffer().append(index).append(": ").append(playerNames[index - 1]).toString();
        }
    }

    /**
     * Forces a four-player multiplayer setup with local player 1 for setupGame, then restores the
     * previous multiplayer flag and clears demoMode. demoActive stays true afterwards.
     */
    public final void startDemo() {
        boolean wasMultiplayer = multiplayer;
        demoActive = true;
        localPlayer = 1;
        playerCount = 4;
        multiplayer = true;
        demoMode = true;
        setupGame(4, 1);
        multiplayer = wasMultiplayer;
        demoMode = false;
        // The demo cursor starts at the top-left margin with speed 50.
        cursor.speed = 50;
        sceneId = 6;
        cursor.x = marginX;
        cursor.y = marginY;
    }

    /**
     * One frame per pass: measure the delta, run the per-second work, handle input, update,
     * repaint, then sleep out the rest of frameTime.
     */
    public final void run() {
        System.out.println("gameloop DEMO_ON");
        try {
            while (!stopped) {
                if (active) {
                    // The delta spans from the previous frame's start to its end, including its
                    // sleep. With no sleep interrupted it is close to frameTime.
                    frameDelta = (int) (frameEnd - frameStart);
                    if (resetDelta) {
                        frameDelta = frameTime;
                        resetDelta = false;
                    }
                    frameStart = System.currentTimeMillis();
                    // once per second
                    if (frameStart - lastSecond > 1000L) {
                        lastSecond = System.currentTimeMillis();
                        fps = frameCounter;
                        frameCounter = 0;
                        // While paused, the countdown, selection timeout and delay timer stop, but
                        // the automatic selection check below still runs.
                        if (!paused) {
                            if (selectionTimeout > 0) {
                                selectionTimeout--;
                            }
                            if (countdownActive) {
                                countdown--;
                                // At zero the text is set to "0" first. countdownOver then sets
                                // countdown to -1, so the refresh below is skipped and "0" stays
                                // shown.
                                if (countdown <= 0) {
                                    countdownActive = false;
                                    countdown = 0;
                                    countdownText = new Integer(countdown).toString();
                                    countdownOver();
                                }
                                // The bonus time only drops while a countdown is running during
                                // gameState 4.
                                if (bonusTimerActive && gameState == 4 && bonusTime > 0) {
                                    bonusTime--;
                                }
                            } else if (multiplayer) {
                                countdown++;
                            }
                            if (timerShown && pendingCount > 0) {
                                statusDirty = true;
                            }
                            if (countdown >= 0) {
                                countdownText = new Integer(countdown).toString();
                            }
                            // When the delay runs out, delayedAction fires exactly once, because
                            // delayTimer stays at 0 afterwards.
                            if (delayTimer > 0) {
                                delayTimer--;
                                if (delayTimer <= 0) {
                                    delayedAction();
                                    if (menuState == 24) {
                                        menuReady = true;
                                    }
                                }
                            }
                        }
                        if (selectionMode && !menuOpen && !selectionMade && autoSelect && selectionTimeout <= 0) {
                            System.out.println("AUTOMATISCHE AUSWAHL, ZEIT UM!");
                            confirmSelection();
                        }
                        // All multiplayer bookkeeping below runs while holding lock.
                        if (multiplayer) {
                            synchronized (lock) {
                                if (cooldownActive) {
                                    for (int player = 0; player < playerCount; player++) {
                                        if (cooldowns[player] > 0) {
                                            cooldowns[player]--;
                                        }
                                    }
                                    // cooldownActive is cleared only once all four slots are zero,
                                    // whatever playerCount is.
                                    if (cooldowns[0] == 0 && cooldowns[1] == 0 && cooldowns[2] == 0 && cooldowns[3] == 0) {
                                        cooldownActive = false;
                                    }
                                }
                                // An expired message is emptied, and messagesActive stays true
                                // while any player still has time left.
                                if (messagesActive) {
                                    boolean anyShown = false;
                                    for (int player = 0; player < playerCount; player++) {
                                        if (messageTimes[player] > 0) {
                                            messageTimes[player]--;
                                            anyShown = true;
                                        } else {
                                            messages[player].delete(0, messages[player].length());
                                            if (pendingCount > 0) {
                                                chatDirty = true;
                                            }
                                        }
                                    }
                                    messagesActive = anyShown;
                                }
                                // count down the idle time of the other players
                                if (idleCheck && session.state != 1 && connectedPlayers > 1 && !timeoutsPaused) {
                                    for (int player = 0; player < playerCount; player++) {
                                        if (playerJoined[player] && !playerDone[player] && player != localPlayer - 1 && playerStatus[player] != 8) {
                                            idleSeconds[player]++;
                                            timeLeft[player]--;
                                            // At zero, a player active in a running game is
                                            // dropped and removed. Otherwise the player is warned
                                            // and given another 30 seconds.
                                            if (timeLeft[player] <= 0) {
                                                if (gameState != 0 && playerActive[player]) {
                                                    dropPlayer(player + 1);
                                                    removePlayer(player + 1);
                                                } else {
                                                    warnPlayer(player + 1);
                                                    timeLeft[player] = 30;
                                                }
                                            }
                                        }
                                    }
                                    // The local player's own timer triggers at below zero, one
                                    // second later than the others. From 1 it goes to 0 with no
                                    // action, then to -1 and localTimeout.
                                    timeLeft[localPlayer - 1]--;
                                    if (timeLeft[localPlayer - 1] < 0) {
                                        localTimeout();
                                    }
                                }
                            }
                        }
                    } else {
                        frameCounter++;
                    }
                    if (networkActive) {
                        ClientState.update();
                    }
                    if (refreshPending) {
                        refresh();
                        refreshPending = false;
                    }
                    if (menuOpen || gameState == 0 || selectionMode) {
                        updateMenu();
                    }
                    // Input states 0 and 16 skip input handling and the game update, and run
                    // updateIdle instead.
                    if (inputState != 0 && inputState != 16) {
                        // The fire, select and soft-key flags are not cleared in this loop.
                        if (firePressed) {
                            confirmSelection();
                        }
                        if (selectPressed) {
                            onSelect();
                        }
                        if (leftSoftPressed) {
                            onLeftSoft();
                        }
                        if (rightSoftPressed) {
                            onRightSoft();
                        }
                        // Each tapped direction moves once right away. The move method clears the
                        // tap flag and sets repeatDelay, and lastRepeat restarts the repeat
                        // interval.
                        if (leftTapped) {
                            moveLeft();
                            lastRepeat = frameStart;
                        }
                        if (rightTapped) {
                            moveRight();
                            lastRepeat = frameStart;
                        }
                        if (upTapped) {
                            moveUp();
                            lastRepeat = frameStart;
                        }
                        if (downTapped) {
                            moveDown();
                            lastRepeat = frameStart;
                        }
                        // key repeat while a direction is held
                        if (frameStart - lastRepeat > repeatInterval) {
                            lastRepeat = System.currentTimeMillis();
                            if (gameState == 10 && !paused) {
                                stepReplay();
                            }
                            // In menus the first repeat waits out repeatDelay. With repeatDelay
                            // 101 and a delta of 20, it takes six passes (81, 61, 41, 21, 1, -19)
                            // before held keys move. From gameState 4 on, with no menu open, held
                            // keys move on every pass.
                            if (repeatDelay > 0 && (gameState < 4 || menuOpen)) {
                                repeatDelay -= frameDelta;
                            } else {
                                if (leftHeld) {
                                    moveLeft();
                                }
                                if (rightHeld) {
                                    moveRight();
                                }
                                if (upHeld) {
                                    moveUp();
                                }
                                if (downHeld) {
                                    moveDown();
                                }
                            }
                        }
                        updateGame(frameDelta);
                    } else {
                        updateIdle(frameDelta);
                    }
                    if (animating && !paused) {
                        animate(frameDelta);
                    }
                    if (introRunning && !paused) {
                        updateIntro(frameDelta);
                    }
                    ((Canvas) this).repaint();
                    ((Canvas) this).serviceRepaints();
                    // Sleeps for whatever is left of frameTime. A 7 ms frame at frameTime 20
                    // sleeps 13 ms.
                    frameDuration = System.currentTimeMillis() - frameStart;
                    sleepTime = frameTime - frameDuration;
                    // Throttled mode always sleeps at least 20 ms. Otherwise the sleep is at least
                    // 1 ms, and fastMode forces exactly 1 ms.
                    if (throttled && !fastMode) {
                        if (sleepTime < 20L) {
                            sleepTime = 20L;
                        }
                    } else if (sleepTime < 1L || fastMode) {
                        sleepTime = 1L;
                    }
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ex) {
                        active = false;
                    }
                    frameEnd = System.currentTimeMillis();
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Clears animating, then opens the screen chosen by pendingAction. Values not listed do
     * nothing more.
     */
    public final void performPendingAction() {
        animating = false;
        switch (pendingAction) {
            case 0: {
                returnToMenu(false);
                break;
            }
            case 1: {
                showStartScreen();
                return;
            }
            case 2: {
                showSinglePlayer();
                return;
            }
            case 3: {
                showOptions();
                return;
            }
            case 12: {
                showScores();
                return;
            }
            case 18: {
                // Only local player 1 starts the round with true. Every other player passes false.
                if (localPlayer == 1) {
                    startRound(true);
                    return;
                }
                startRound(false);
                return;
            }
            case 21: {
                closeDialogs();
                showPoints();
                return;
            }
            case 22: {
                showLevelSelect();
                return;
            }
            case 26: {
                resetMenu();
                showMenu();
                return;
            }
            case 27: {
                showHelp();
                return;
            }
            case 28: {
                showAbout();
                return;
            }
            case 30: {
                closeDialogs();
                showChat();
                return;
            }
            case 31: {
                showLobbyMenu();
                return;
            }
            case 32: {
                showBuyScreen();
                return;
            }
            case 33: {
                showMainScreen();
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Sets inputState to 4 and shows the points message. In single player a completed game shows a
     * two-line text for 3000 ms, and other cases use 1500 ms.
     */
    private final void showPoints() {
        inputState = 4;
        redrawNeeded = true;
        if (!multiplayer) {
            if (gameCompleted) {
                showMessage(new StringBuffer().append(texts.getText("WN5")).append("\n").append(texts.getText("ACT")).toString(), 0);
                closeDialog(3000, 1, (byte) 12);
                return;
            }
            showMessage(texts.getText("PTS"), 0);
            closeDialog(1500, 1, (byte) 12);
            return;
        }
        showMessage(texts.getText("PTS"), 0);
        // inputState was set to 4 above, so the close is scheduled unless showMessage has set it
        // to 16.
        if (inputState != 16) {
            closeDialog(1500, 1, (byte) 12);
        }
    }

    public final void countdownOver() {
        new StringBuffer().append("countDownOver() , gameState=").append(gameState).toString();
        // -1 marks the countdown as finished, so the per-second loop stops refreshing
        // countdownText.
        countdown = -1;
        switch (gameState) {
            case 0: {
                countdownActive = false;
                leaveTitle();
                return;
            }
            case 1: {
                countdownActive = false;
                timerShown = false;
                leaveLobby();
                return;
            }
            case 2:
            case 5: {
                nextPhase();
                return;
            }
            case 3: {
                endSelection();
                return;
            }
            case 4: {
                // In multiplayer each expiry passes the turn and counts it. roundOver is set only
                // when turnsTaken reaches turnsPerRound, so with 8 turns per round only the eighth
                // expiry ends the round.
                if (multiplayer) {
                    endTurn();
                    nextPlayer();
                    turnsTaken++;
                    playerStatus[localPlayer - 1] = 4;
                    if (turnsTaken == turnsPerRound) {
                        roundOver = true;
                        return;
                    }
                    break;
                }
                // In single player every expiry ends the turn and the round.
                endTurn();
                roundOver = true;
                return;
            }
            case 6: {
                finishPlacement();
                nextPhase();
                return;
            }
            case 11: {
                // In gameState 11, pendingAction 4 starts the battle and 29 starts the spawn. Any
                // other value does nothing.
                switch (pendingAction) {
                    case 4:
                        startBattle();
                        return;
                    case 29:
                        startSpawn();
                        return;
                    default:
                        return;
                }
            }
            case 12: {
                startBattle();
                return;
            }
            case 18: {
                showStartScreen();
                return;
            }
            case 24: {
                closeResults();
                return;
            }
            case 30:
            case 31:
            case 32: {
                countdownActive = false;
                timerShown = false;
                leaveChat();
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Only sets flags for run() to act on. Codes -6 and -7 are checked before mapping to game
     * actions, and set the left and right soft-key flags.
     */
    public final void keyPressed(int keyCode) {
        // soft keys
        if (keyCode == -6) {
            leftSoftPressed = true;
            return;
        }
        if (keyCode == -7) {
            rightSoftPressed = true;
            return;
        }
        switch (((Canvas) this).getGameAction(keyCode)) {
            // Directions set both the held flag, for repeat, and the tapped flag, for one
            // immediate move.
            case 1: {
                upHeld = true;
                upTapped = true;
                return;
            }
            case 2: {
                leftHeld = true;
                leftTapped = true;
                return;
            }
            case 5: {
                rightHeld = true;
                rightTapped = true;
                return;
            }
            case 6: {
                downHeld = true;
                downTapped = true;
                return;
            }
            case 8: {
                firePressed = true;
                return;
            }
            // Game actions 9 to 12 all set selectPressed.
            case 9:
            case 10: {
                selectPressed = true;
                return;
            }
            case 11: {
                selectPressed = true;
                return;
            }
            case 12: {
                selectPressed = true;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Clears only the held flags. Tapped flags are cleared by the move methods, and soft-key
     * releases are ignored.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode == -6) {
            return;
        }
        if (keyCode == -7) {
            return;
        }
        switch (((Canvas) this).getGameAction(keyCode)) {
            case 1: {
                upHeld = false;
                return;
            }
            case 2: {
                leftHeld = false;
                return;
            }
            case 5: {
                rightHeld = false;
                return;
            }
            case 6: {
                downHeld = false;
                return;
            }
            case 8: {
                return;
            }
            case 9:
            case 10:
            case 11:
            case 12: {
                // In gameState 4, releasing a select key sets the cursor speed to 12 and clears
                // selectPressed. In other states selectPressed stays set after release.
                if (gameState == 4) {
                    cursor.speed = 12;
                    selectPressed = false;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * A tap sets repeatDelay to 101 ms before the first repeat. The movement then depends on
     * gameState, or the call goes to the open menu or the selection.
     */
    private final void moveUp() {
        if (upTapped) {
            repeatDelay = 101;
            upTapped = false;
        }
        if (!menuOpen && !selectionMode && !paused) {
            switch (gameState) {
                // In gameState 1, upHeld is cleared so a held key changes the selection only once
                // per press.
                case 1: {
                    changeSelection(true);
                    updateSelection();
                    upHeld = false;
                    break;
                }
                // Moves up 8 pixels while above minY and menuDepth is below 3. A low-priority
                // RefreshThread is then started so the refresh runs in the background.
                case 2: {
                    if (menuDepth < 3) {
                        if (cursor.y > minY) {
                            cursor.y -= 8;
                            Thread thread;
                            (thread = new RefreshThread(this)).setPriority(1);
                            thread.start();
                        }
                        break;
                    }
                    if (menuDepth == 3) {}
                    break;
                }
                case 3: {
                    if (cursor.y > minY) {
                        cursor.y -= 8;
                        new RefreshThread(this).start();
                    }
                    break;
                }
                // These states refuse to move when the cursor is already above marginY. Otherwise
                // they fall through to the free movement of state 4.
                case 11:
                case 12:
                case 13:
                case 18:
                case 19:
                case 20:
                case 23: {
                    if (cursor.y < marginY) {
                        return;
                    }
                }
                // falls through to move the cursor
                case 4: {
                    // The step comes from cursor.step(frameDelta). If it would reach 0 or less, y
                    // clamps to 1. For example, y 5 with step 12 becomes 1.
                    int step = cursor.step(frameDelta);
                    if (cursor.y - step > 0) {
                        cursor.y -= step;
                    } else {
                        cursor.y = 1;
                    }
                    break;
                }
                // In gameState 5, up acts as left and stops repeating.
                case 5: {
                    upHeld = false;
                    moveLeft();
                    break;
                }
                // In gameState 6, up acts as left only when no other direction is held.
                case 6: {
                    if (!rightHeld && !downHeld && !leftHeld) {
                        moveLeft();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }
        // With a menu open and no selection running, up goes to the menu. In selection mode it
        // goes to the selection. When paused with neither, nothing moves.
        if (menuOpen && !selectionMode) {
            menuUp();
            return;
        }
        if (selectionMode) {
            selectionUp();
        }
    }

    /**
     * Does the same as moveUp downward: the 101 ms repeat delay on a tap, then movement by
     * gameState or routing to the menu or selection.
     */
    private final void moveDown() {
        if (downTapped) {
            repeatDelay = 101;
            downTapped = false;
        }
        if (!menuOpen && !selectionMode && !paused) {
            switch (gameState) {
                case 1: {
                    changeSelection(false);
                    updateSelection();
                    downHeld = false;
                    break;
                }
                case 2: {
                    // Moves down 8 pixels only while y is below maxY - 8, so with maxY 100 it
                    // stops at y 92 or below.
                    if (menuDepth < 3 && cursor.y < maxY - 8) {
                        cursor.y += 8;
                        Thread thread;
                        (thread = new RefreshThread(this)).setPriority(1);
                        thread.start();
                    }
                    break;
                }
                case 3: {
                    // Unlike gameState 2, this allows y equal to maxY - 8. With maxY 100, y 92
                    // moves to 100.
                    if (cursor.y <= maxY - 8) {
                        cursor.y += 8;
                        new RefreshThread(this).start();
                    }
                    break;
                }
                case 11:
                case 12:
                case 13:
                case 18:
                case 19:
                case 20:
                // These states stop when the cursor is already below screenHeight - marginY.
                // Otherwise they fall through to state 4.
                case 23: {
                    if (cursor.y > screenHeight - marginY) {
                        return;
                    }
                }
                // falls through to move the cursor
                case 4: {
                    // A step that would reach screenHeight clamps y to screenHeight - 1, the last
                    // visible row.
                    int step = cursor.step(frameDelta);
                    if (cursor.y + step < screenHeight) {
                        cursor.y += step;
                    } else {
                        cursor.y = screenHeight - 1;
                    }
                    break;
                }
                // In gameState 5, down acts as right and stops repeating.
                case 5: {
                    downHeld = false;
                    moveRight();
                    break;
                }
                case 6: {
                    if (!upHeld && !downHeld && !leftHeld) {
                        moveRight();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }
        if (menuOpen && !selectionMode) {
            menuDown();
            return;
        }
        if (selectionMode) {
            selectionDown();
        }
    }
}
