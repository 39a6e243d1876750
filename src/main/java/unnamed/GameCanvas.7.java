/*
 * Full-screen canvas for a 320x240 multiplayer game: it paints every layer of the screen and
 * reacts to numbered network events. paint() builds each frame in order: background or scene,
 * transition mask, menu and status panels, chat and score overlays, then the status lines, the
 * error banner and the debug view. handleEvent() receives each event with a Hashtable payload. It
 * maps the payload's actor number to a 1-based player slot through battleTimers, updates the
 * static per-player arrays and session flags, and queues dialogs that later frames show. Join,
 * quit and activate events run while holding lock2, and matchmaking replies run while holding
 * lock, so paint and the network side see consistent slot data.
 */
package unnamed;

import torriVex.TorriVex;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every clip and fill uses the fixed 320x240 screen size, and x 160 and y 120 serve as the screen
 * centre.
 */
public final class GameCanvas extends FullScreenCanvas implements Runnable, GameListener {

    public static int pendingAction;
    /**
     * menuLabels holds one row per gameMode. Element 0 is the title drawn at hudY, and elements 1
     * and up are string keys passed through translate() as menu entries.
     */
    public static int scrollOffset;
    public static String[][] menuLabels;
    public static byte gameMode;
    /**
     * actionCode is the index into the current menuLabels row of the entry that gets a highlight
     * backdrop.
     */
    public static byte actionCode;
    public static byte levelIndex;
    /**
     * lastKey chooses the menu layout: 0 or 3 lists entries top down, 4 lists them bottom up, and
     * any other value draws no entries.
     */
    public static byte lastKey;
    public static boolean paused = false;
    public static byte animStep = 0;
    /**
     * listX and listY are where the first menu entry is drawn.
     */
    private static int listX;
    private static int listY;
    private static int listHeight;
    private static int listWidth;
    /**
     * cameraStep is the left x of the menu box, and bonusPoints is padding added on both sides of
     * listWidth.
     */
    private static int cameraStep;
    private static int bonusPoints;
    /**
     * pendingCount is extra spacing added to lineHeight between menu rows, and menuPadding is the
     * anchor for top-down entries.
     */
    private static int pendingCount;
    private static int menuPadding;
    public static byte gameMode3;
    public static byte gameState;
    public static boolean paused2 = false;
    public static Font font;
    public static int fontHeight;
    /**
     * bannerHeight is the row spacing of the debug lines in paint().
     */
    public static int bannerHeight = 8;
    public static int lineHeight;
    public static TorriVex midlet;
    public static long startTime;
    public static long lastTime;
    public static long elapsedTime;
    public static long frameTime;
    public static long clockTicks;
    public static int debugCounter;
    public static String separator = " ";
    public static boolean autoPlay = false;
    public static boolean paused3 = false;
    public static byte statusCode = 0;
    public static InfoScreen audioMixer;
    public Vector messages;
    public static boolean messageListShown = false;
    public int lastMenuCode;
    public static boolean initialized;
    public PhotonClient connector;
    public GameSession neutronGame;
    public String[] playerNames;
    public static boolean connected = false;
    public String playerName = "";
    public static byte aiLevel = 0;
    public static byte activeSlots = 0;
    /**
     * playerCount bounds the slot search in findPlayerNumber and the player rows in
     * drawPlayerMenu. A join raises it only while allowJoin is false.
     */
    public static byte playerCount = 4;
    public static boolean isHost;
    public static boolean isLoggedIn = false;
    public static Vector debugLines;
    public byte debugMode = 0;
    /**
     * Indexed by player slot minus one. Used for the name text of a player who is still live.
     */
    public final static int activeColors[] = { 0x55BBFF, 0xFF00, 0xFF0000, 0xFFFF00 };
    public final static int borderColors[] = { 187, 43520, 11141120, 11184640 };	// darker shade of each active color
    /**
     * Per-player arrays with four slots, indexed by the 1-based player number minus one.
     */
    public static byte[] playerStatus = new byte[4];
    public static boolean[] playerReady;
    public static boolean[] frozen = new boolean[4];
    public static int[] idleCounters = new int[4];
    public static int[] playerTimer = new int[4];
    /**
     * currentMap is compared with localPlayerNo and used to index playerNames, so here it holds a
     * 1-based player number.
     */
    public static byte currentMap = 1;
    public static int bonusCount = 0;
    public static Unit[] units;
    public static int panelWidth;
    public static byte localPlayerNo;
    public static byte[] turnOrder;
    public static int credits = 0;
    public static int captureBase = 0;
    public static int capturesSoFar = 0;
    public static int selectedLevel;
    public static Image backgroundImage3;
    public static Image statusIcon;
    public static Image iconImage;
    public static boolean transitionActive = false;
    public static int fadeAlpha = 0;
    public static int animMode;
    public static int transitionWidth;
    public static int transitionHeight;
    public static boolean bonusActive = false;
    public static boolean allowInput = true;
    public TextRenderer dialog;
    public GameScreen backdrop;
    public String hudText = "";
    public String statusText;
    public String backLabel;
    public static boolean isConnecting = true;
    public static boolean isTickRunning = true;
    public boolean isStatusShown = false;
    public boolean isAltStatusShown = false;
    public boolean cooldownActive = false;
    public static int stageIndex;
    public static boolean fadeOut;
    public static int offsetY;
    public String[] difficultyLabels = { "", "0", "0", "0" };
    public static byte delay;
    public static byte soundMode;
    public boolean chatPending = false;
    public static Vector invitationList;
    public static boolean[] enabledTeams;
    public static boolean allowJoin;
    public static boolean isAborted;
    public int abortCount;
    public int bestScore;
    public int bestKills;
    public static boolean cleared;
    public static boolean hasPendingEnd;
    public static boolean abortMatchmaking;
    public static boolean matchmakingAborted;
    public static String pendingAsid;
    /**
     * Monitor held while handling activate, quit, event 4 and join events, so slot lookups and
     * playerNames edits happen together.
     */
    public static final Object lock2;
    public static boolean invitePending;
    public static boolean hasSentGlobalWar;
    /**
     * Guards invitePending and the matchmaking flags while a match reply is handled.
     */
    public static Object lock;
    public static int bottomPanelY;
    public static int statusIconY;
    public static boolean autoStart;
    /**
     * Holds each slot's actor number. findPlayerNumber searches it, and a nonzero entry marks the
     * slot as taken when player rows are drawn.
     */
    public static int[] battleTimers;
    public boolean sceneEnabled = true;
    public static boolean needsClose;
    public static byte errorState;
    public static Graphics currentGraphics;
    public static LanguageLoader strings;
    public static boolean inviteMode;
    public static boolean isQuitting;
    public static SoundPlayer soundPlayer;
    public static boolean bonusPending;
    public static boolean chatFlash;
    public static int hudY;

    /**
     * Header parts are drawn only when gameState is 0. After that, if autoPlay is false, the menu
     * entries of menuLabels[gameMode] are drawn as a list.
     */
    public final void drawPlayerMenu(Graphics g) {   // draw in game player-menu (per demand) , also draws popup menus

        if (gameState == 0) {
            // if connected, draw connection status
            if (((isLoggedIn && playerName != null) && (gameMode != 3 || (gameMode == 3 && !autoPlay)))
                    ||  (gameMode == 14 && !autoPlay && playerName != null))
            {
                dialog.drawText(g, playerName, 320, lineHeight, 24);
            }

            if (gameMode == 3 && !autoPlay) {
                // iconImage is a strip of square frames as tall as the image. Offset 0 shows the
                // first frame and offset -avatarSize shows the second. With a height of 16, player
                // 2's row starts at y = 16 + lineHeight.
                int avatarSize = (iconImage.getHeight());
                int yBase = lineHeight;
                try {
                    for (byte i = 1; i <= playerCount; i++) {
                        String myFields = "P" + i + ": " + playerNames[i - 1];

                        // Black text drawn one pixel right and down serves as a shadow under the
                        // colored name drawn after it.
                        g.setColor(0);
                        g.drawString(myFields, (avatarSize ) + 4, (avatarSize * (i - 1)) + yBase + 1,
                                20);

                        // The clip is limited to one avatar square so only the chosen frame of the
                        // strip appears.
                        g.setClip(0, (avatarSize * (i - 1)) + yBase, avatarSize, avatarSize);
                        // A player counts as live when the slot has an actor number, the team is
                        // enabled and the player is not frozen. Live players get the first frame
                        // and the bright color; others get the second frame and the border color.
                        if (battleTimers[i - 1] != 0 && enabledTeams[i - 1]&& !frozen[i-1]) {
                            g.drawImage(iconImage, 0, (avatarSize * (i - 1)) + yBase,
                                    20);
                            g.setColor(activeColors[i - 1]);
                        } else {
                            g.drawImage(iconImage, 0 - avatarSize, (avatarSize * (i - 1)) + yBase,
                                    20);
                            g.setColor(borderColors[i - 1]);
                        }
                        // The full-screen clip is restored before the colored name is drawn to the
                        // right of the avatar.
                        g.setClip(0, 0, 320, 240);
                        g.drawString(myFields, avatarSize + 3, (avatarSize * (i - 1)) + yBase,
                                20);
                    }

                } catch (RuntimeException ex) {
                }

                // Bottom panel two lines tall (128 is 0x000080), with centered yellow status text
                // (anchor 17 = TOP|HCENTER).
                g.setColor(128);
                g.fillRect(0, bottomPanelY, 320, lineHeight * 2);

                g.setColor(255, 255, 0);
                if (isQuitting) {
                    dialog.drawText(g, strings.translate("PWT"), 160, bottomPanelY,
                            17);
                } else if (connected && neutronGame.state == 1) {
                    if (activeSlots == 1) {
                        dialog.drawText(g, strings.translate("WAI"), 160, bottomPanelY,
                                17);
                    } else if (activeSlots >= 2 && activeSlots < 4
                            && localPlayerNo == currentMap) {
                        dialog.drawText(g, strings.translate("SOW") + "...", 160, bottomPanelY,
                                17);
                    } else if (localPlayerNo != 1) {
                        dialog.drawText(g, strings.translate("WT4") + " " + playerNames[currentMap - 1],
                                160, bottomPanelY, 17);
                    } else if (localPlayerNo == 1 && aiLevel == 4) {
                        dialog.drawText(g, strings.translate("STG") + "...", 160,
                                bottomPanelY, 17);
                    }
                } else if (connected && neutronGame.state != 1) {
                    if (isConnecting)
                        dialog.drawText(g, strings.translate("STG") + "...", 160,
                                bottomPanelY, 17);
                    else
                        dialog.drawText(g, strings.translate("PWT"), 160, bottomPanelY,
                                17);

                } else if (!connected) {
                    dialog.drawText(g, strings.translate("PWT"), 160, bottomPanelY,
                            17);
                }

                // The animated status icon appears only while offline or while the session is in
                // state 1.
                if ((!connected)
                        || (connected && neutronGame.state == 1)) {
                    drawStatusIcon(g);
                }
            }

            // In modes other than 3, gameMode3 values 1 to 4 each choose a status key for the
            // bottom panel. Other values leave text null.
            if ((gameMode != 3) && (gameMode3 != 0)) {
                String text = null;
                switch (gameMode3) {
                case 1:
                    text = strings.translate("LGI");
                    break;
                case 2:
                    text = strings.translate("LGO");
                    break;
                case 3:
                    text = strings.translate("WAI");
                    break;
                case 4:
                    text = strings.translate("PWT");
                    break;
                default:
                    break;
                }
                g.setColor(128);
                g.fillRect(0, bottomPanelY, 320, lineHeight << 1);
                g.setColor(255, 255, 0);
                dialog.drawText(g, text, 160, bottomPanelY,
                        17);

                drawStatusIcon(g);
            }

            // The title is element 0 of the mode's label row.
            if (gameMode != 3 || autoPlay == true)
            {
                dialog.drawText(g, menuLabels[gameMode][0], 160, hudY,
                        17);
            }

        }

        // During autoPlay the menu list is never drawn, even when drawPlayerMenu is called because
        // paused is set.
        if (autoPlay == true)
            return;

        int t;

        int x = listX;
        int y = listY;

        // The box is drawn only when the mode has entries besides its title. Its width is
        // listWidth plus twice bonusPoints, so 100 and 8 give 116.
        if (menuLabels[gameMode].length > 1) {
            backdrop.drawOverlay(g, cameraStep, listY, listWidth + (bonusPoints * 2), listHeight, 0,
                    120);

            g.setColor(16777215);

            g.drawRect(cameraStep, listY, listWidth + (bonusPoints * 2), listHeight);
        }
        switch (lastKey) {
        case 0:
        case 3:
            // entries listed top down
            for (t = 1; t < menuLabels[gameMode].length; t++)
            {
                String test = strings.translate(menuLabels[gameMode][t]);

                // The highlight is always centered on x 160, whatever listX is. A 60-pixel entry
                // gets a backdrop at x 130 that is 61 wide.
                if (t == actionCode)
                {
                   drawBackdrop(g, 160 - (dialog.measureText(test) >> 1), y, dialog
                            .measureText(test) + 1, lineHeight);
                }

                dialog.drawText(g, test, x, y, menuPadding);
                // Each row steps down by pendingCount + lineHeight.
                y += pendingCount + lineHeight;
            }
            break;
        case 4:
            // entries listed bottom up
            for (t = menuLabels[gameMode].length - 1; t >= 1; t--)
            {
                String test = strings.translate(menuLabels[gameMode][t]);

                if (t == actionCode)
                {
                    drawBackdrop(g, 160 - (dialog.measureText(test) >> 1), y, dialog
                            .measureText(test) + 1, lineHeight);
                }

                dialog.drawText(g, strings.translate(menuLabels[gameMode][t]), x, y, 20);
                y -= pendingCount + lineHeight;
            }
            break;
        default:
            break;
        }

    }

    /**
     * Draws one 16x16 frame centered on x 160. Each animStep shifts the strip 16 pixels left, so
     * step 2 draws it at x 120 and its third frame shows through the clip.
     */
    public final void drawStatusIcon(Graphics g) {
        g.setClip(152, statusIconY, 16, 16);

        g.drawImage(statusIcon, 152 - (animStep * 16), statusIconY, 20);
        g.setClip(0, 0, 320, 240);

    }

    /**
     * playerNo is 1-based, from 1 to 4. The idle counter is cleared and the timer reloaded to 60.
     */
    public final void resetPlayerTimer(int playerNo) {
        idleCounters[playerNo - 1] = 0;
        playerTimer[playerNo - 1] = 60;
    }

    /** Handle player events */
    public final void handleEvent(int eventType, Hashtable data) {
        // Any incoming event clears autoStart.
        autoStart = false;
        switch (eventType) {

        // Activate is handled only while the session is in state 1. Player records are refreshed,
        // and an aborted session restarts once exactly two slots are active.
        case 0: {
            synchronized (lock2) {
                if (neutronGame != null && neutronGame.state == 1) {
                    ((Integer) data.get("ActorNr")).intValue();

                    processRecords();

                    if (isAborted && activeSlots == 2) {
                        System.out.println("EV_ACTIVATE noOfActivePlayers == 2 neutronGame.start()");
                        neutronGame.start();
                    }
                }
            }
            return;
        }

        case 1:
            return;

        case 2: {
            synchronized (lock2) {
                // The actor number is mapped to a slot. -1 means the actor is in no slot, and the
                // quit is then ignored.
                byte playerNo = findPlayerNumber((byte) ((Integer) data.get("ActorNr")).intValue());

                System.out.println("eventAction - EV_QUIT from Player " + playerNo);

                if (playerNo != -1)
                {
                    // A quit during a running match (state 2, delay not 16) sets the player's
                    // status to 8 and the score to 0. The player is then marked defeated if not
                    // yet ready, or finished otherwise.
                    if (neutronGame != null && neutronGame.state == 2 && delay != 16) {
                    	playerStatus[playerNo - 1] = 8;
                        setScore(playerNo, 0);
                        if (playerReady[playerNo - 1] == false)
                            markPlayerDefeated(playerNo, true);
                        else {
                            if (playerStatus[playerNo] != 11)
                                markPlayerFinished(playerNo);
                        }
                    } else if (neutronGame != null
                            && (neutronGame.state == 3
                                    || neutronGame.state == 1 ||
                            delay == 16)) {
                        // Outside a running match the quit is only announced, with a different key
                        // for a disabled team when the local player is player 1.
                        if (isAborted) {
                            queueDialog(playerNames[playerNo - 1] + " "
                                    + strings.translate("LTG"), dialog,
                                    4, true, false);
                        } else if (enabledTeams[playerNo - 1] == false && localPlayerNo == 1) {
                            queueDialog(playerNames[playerNo - 1] + " "
                                    + strings.translate("IN3"), dialog,
                                    4, true, false);
                        } else if (enabledTeams[playerNo - 1])
                            queueDialog(playerNames[playerNo - 1] + " "
                                    + strings.translate("LTG"), dialog,
                                    4, true, false);
                        // In modes 3 and 30 the slot's name becomes the "......" placeholder
                        // before records are reprocessed, and invitations close when aiLevel is 1
                        // and nothing more is awaited.
                        if (gameMode == 3
                                || gameMode == 30) {
                            if (inviteMode == true) {
                                System.out.println("player: " + playerNames[playerNo - 1]
                                        + " removed from Invitation List: "
                                        + removeInvite(playerNames[playerNo - 1])
                                        + " List size: " + invitationList.size());
                                playerNames[playerNo - 1] = "......";
                                processRecords();

                                if (invitationList.size() == 0 && aiLevel == 1) {
                                    closeInvitations();
                                }
                            } else {
                                playerNames[playerNo - 1] = "......";      // EV_QUIT
                                processRecords();
                                if (aiLevel == 1 && neutronGame.state == 3)
                                    closeInvitations();
                            }

                        }

						// The next paint() clears the screen to black and resets the pending
						// redraw flags.
						fadeOut = true;
                    }
                }
            }
            return;
        }

        case 3: {
            ((Integer) data.get("ActorNr")).intValue();
            return;
        }

        case 4: {
            synchronized (lock2) {
                byte actorNo = (byte) ((Integer) data.get("ActorNr")).intValue();
                byte playerNo = findPlayerNumber(actorNo);

                // Without an abort, the game starts unless delay is 18. After an abort it starts
                // only if not yet cleared, or if cleared and the event came from another actor
                // while on the menu layer.
                if (!(isAborted)) {
                    if (delay != 18) {
                        isQuitting = false;
                        startMultiplayerGame3();
                    }
                } else if (!cleared || (cleared && actorNo != localPlayerNo && gameState == 0))
                {
                    startMultiplayerGame3();
                    hasPendingEnd = true;
                    if (!cleared) {
                        // The cost of the current unit's actor sets bestKills. updateScore() then
                        // sends the change in resources before the result dialog is queued.
                        bestKills = neutronGame.getCost(battleTimers[currentUnitIndex() - 1]);
                        updateScore();
                        queueDialog(strings.translate("MFO") + "\n"
                                + playerNames[currentUnitIndex() - 1] + " - "
                                + bestKills, dialog,
                                8, true, false);
                        advanceRound2();
                    } else {
                        queueReconnectPrompt();
                    }
                }
            }
            return;
        }

        case 5: {
            synchronized (lock2) {
                byte actorNo = (byte) ((Integer) data.get("ActorNr")).intValue();

                // On join, playerCount grows only while allowJoin is false.
                if (!allowJoin)
                    playerCount++;

                processRecords();

                // The slot is looked up after processRecords(), then its idle timer is reset and
                // the local side is marked active.
                byte playerNo = findPlayerNumber(actorNo);
                resetPlayerTimer(playerNo);  // EV_JOIN
                markLocalActive(); // EV_JOIN

                if (aiLevel == 2) {
                    advanceRound2();
                }
            }
            return;
        }

        // chat message from a player
        case 7: {
            byte fromPlayerNo = findPlayerNumber((byte) ((Integer) data.get("ActorNr")).intValue());
            resetPlayerTimer(fromPlayerNo);
            String msgText = (String) data.get("Data");

            handleChatMessage(fromPlayerNo, msgText);
            return;
        }

        case 8: {
            byte fromPlayerNo = findPlayerNumber((byte) ((Integer) data.get("ActorNr")).intValue());
            resetPlayerTimer(fromPlayerNo);

            Object dta = data.get("Data");

            handleMessage(dta, fromPlayerNo);
            return;
        }

        // The casts fix the payload types: NumOnline is an Integer, NumBudOn is a Byte, and Skill
        // is an Integer.
        case 50: {

            if (gameMode == 2) {
                queueDialog(strings.translate("LGD") + "\n" + "\n"
                        + strings.translate("POL")
                        + " "
                        + ((Integer) data.get("NumOnline")).intValue()
                        + "\n"
                        + strings.translate("BOL")
                        + " "
                        + ((Byte) data.get("NumBudOn")).byteValue(), dialog,
                        0, true, false);
            }

            // A Skill of zero or below sends room state 600 and a start request with value 600 and
            // no names.
            if (((Integer) data.get("Skill")).intValue() <= 0) {
                connector.sendRoomState(600);
                connector.sessionData = "hts://TorriVex-multi";
                connector.sendStartGame(600L, (byte) 0, new String[0], "");
            }

            break;
        }

        case 51: {
            String currIrcId = (String) data.get("ASID");
            // With delay 0 and no session, a prompt for the inviting user is queued. Otherwise the
            // ASID is answered straight away through sendChatMessage.
            boolean noActiveGame = delay == 0 & neutronGame == null;
            if (noActiveGame) {
                queueInfoPrompt((String) data.get("Username"), currIrcId);
                advanceRound2();
                return;
            }
            connector.sendChatMessage(currIrcId);
            return;
        }

        case 52: {
                            synchronized (lock) {
                                invitePending = false;

                                // While matchmaking is being aborted, only the first match is
                                // answered and flags the abort as done; later ASIDs are kept in
                                // pendingAsid. Without an abort, the room name is sent instead.
                                if (abortMatchmaking) {
                                    System.out.println("EV_MATCH abortMatchmaking = true");
                                    if (matchmakingAborted)
                                        pendingAsid = (String) data.get("ASID");
                                    else {
                                        connector.sendChatMessage((String) data.get("ASID"));
                                        abortMatchmaking = false;
                                        matchmakingAborted = true;
                                        pendingAsid = null;
                                    }
                                } else {
                                    connector.sendRoomName((String) data.get("ASID"));
                                    hasSentGlobalWar = true;
                                }
                            }

            return;
        }

        // Event codes not listed are ignored.
        default:
            break;
        }
    }

    /**
     * Every message is first added to the chat log under the sender's name. fromPlayerNo is
     * 1-based.
     */
    public final void handleChatMessage(byte fromPlayerNo, String msgText) {
        addChatMessage(playerNames[fromPlayerNo - 1], msgText);

        // During autoPlay, an info screen of type 10 or 35 is closed by the message and replaced
        // by screen 13 or 30. Other types leave the screen as it is.
        if (autoPlay == true) {

            System.out.println("Game.eventaction() txtmsg infoSActive: " + autoPlay + "iFtype: " + audioMixer.type  );

            if (audioMixer.type == 10) {
                paused = false;
                changeScreen((byte) 13, (byte) 0, (byte) 0, (byte) 10);
                clearMenuPending();
                return;
            }
            if (audioMixer.type == 35) {
                changeScreen((byte) 30, (byte) 0, (byte) 0, (byte) 10);
                queueSendConfirm();
                clearMenuPending();
                return;
            }

        } else {
            // In mode 3 the message shows as message lines with argument 5. Elsewhere it becomes a
            // notification for the 0-based slot.
            if (gameMode == 3) {
                setMessageLines(playerNames[fromPlayerNo - 1] + ": "
                        + msgText, 5);
                return;
            }
            showNotification(fromPlayerNo - 1, msgText);
        }
    }

    /**
     * Starts the backdrop timer with 2000 and plays sound 1 only when soundMode is 1.
     */
    public final void advanceRound2() {
        backdrop.startTimer(2000);
        if (soundMode == 1) {
            soundPlayer.play(1);
        }
    }

    /**
     * The old total is kept in bestScore and only the change is sent. A total of 100 that
     * computeResources raises to 130 sends 30.
     */
    public final void updateScore() {
        bestScore = abortCount;
        abortCount = computeResources(abortCount, bestKills, 0);

        connector.sessionData = "hts://TorriVex-multi";
        connector.sendStartGame(abortCount - bestScore, (byte) 0, new String[0], "");
    }

    public final void paint(Graphics g) {

        // Until paused2 is set, only a black screen with the centered background (anchor 3 =
        // HCENTER|VCENTER) and any error banner is drawn.
        if (!(paused2)) {
            if (backgroundImage3 != null) {
                g.setColor(0);
                g.fillRect(0, 0, 320, 240);
                g.setClip(0, 0, 320, 240);
                g.drawImage(backgroundImage3, 160, 120, 3);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, 320, 240);
            }
            if (errorState != 0) {
                drawBanner(g);
            }
            return;
        }

        currentGraphics = g;

        // A fade wipes the whole screen and cancels the strip clears and the one-shot scene
        // redraw.
        if (fadeOut) {
            currentGraphics.setColor(0);
            currentGraphics.setClip(0, 0, 320, 240);
            currentGraphics.fillRect(0, 0, 320, 240);
            fadeOut = needsClose = bonusPending = chatFlash = false;
        } else {
            // These clear black strips offsetY tall at the top or bottom edge. With offsetY 20
            // that is rows 0 to 19 or rows 220 to 239. Each flag lasts one frame.
            if (bonusPending) {
                bonusPending = false;
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, 0, 320, offsetY);
            }

            if (chatFlash) {
                chatFlash = false;
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, 240 - offsetY, 320, offsetY);
            }
        }

        // With delay neither 0 nor 16, the scene is redrawn every frame while input is allowed and
        // autoPlay is off. Otherwise it is redrawn once when needsClose is set.
        if ((delay != 0) && (delay != 16)) {
            try {
                if (autoPlay == false && allowInput == true) {
                    drawScene(currentGraphics);
                } else if (needsClose == true) {
                    needsClose = false;

                    drawScene(currentGraphics);
                }
            } catch (RuntimeException ex) {
            }
            currentGraphics.setClip(0, 0, 320, 240);
            // HUD line: separator centered, the local player's difficulty label at the right for
            // non-hosts, hudText at the left.
            if (bonusActive)
                dialog.drawText(currentGraphics, separator, 160, hudY,
                        17);
            if (!isHost)
                dialog.drawText(currentGraphics, difficultyLabels[localPlayerNo - 1],
                        320, hudY,  24);
            dialog.drawText(currentGraphics, hudText, 0, hudY,
                    20);
        } else {
            // With delay 0 or 16, the scene is drawn unless in mode 3, autoPlay, scene disabled or
            // paused3.
            if (gameMode != 3 && autoPlay != true
                    && sceneEnabled == true
                    && paused3 == false) {
                drawScene(currentGraphics);
            }
        }

        if (transitionActive) {
            switch (animMode) {
            // Four black rectangles leave an open window centered on the screen. transitionWidth
            // 40 and transitionHeight 30 leave x 120 to 199 and y 90 to 149 visible.
            case 1:
                // black frame around a centered open window
                currentGraphics.setColor(0);
                currentGraphics.setClip(0, 0, 320, 240);
                currentGraphics.fillRect(0, 0, 320, 120 - transitionHeight);
                currentGraphics.fillRect(0, 120 - transitionHeight, 160 - transitionWidth, transitionHeight << 1);
                currentGraphics.fillRect(160 + transitionWidth, 120 - transitionHeight, 320 - (160 - transitionWidth),
                        transitionHeight << 1);
                currentGraphics.fillRect(0, 120 + transitionHeight, 320, 120 - transitionHeight);
                break;
            case 2:
                // Mode 2 covers the whole screen with one backdrop overlay whose strength comes
                // from fadeAlpha.
                backdrop.drawOverlay(currentGraphics, 0, 0, 320, 240, 0, fadeAlpha);
                break;
            default:
                break;
            }
        }

        // The menu layer is drawn on the menu screen, or in game while paused.
        if (gameState == 0 || paused) {

            drawPlayerMenu(currentGraphics);
        }

        // During autoPlay, notifications are always drawn but the message list only on the menu
        // layer.
        if (autoPlay == true) {

            drawNotifications(currentGraphics);
            if (gameState == 0 && messageListShown)
                paintMessageList(currentGraphics);
        } else if (messageListShown) {
            paintMessageList(currentGraphics);
        }

        if (chatPending) {
            paintInfoScreen(currentGraphics);
        }

        // Score panels appear only in game and not paused: host panels by isStatusShown or
        // cooldownActive, the others' panel by isAltStatusShown.
        if (gameState != 0 && !paused) {
            if (isHost) {

                if (isStatusShown)
                    paintScoreTable(currentGraphics);
                else if (cooldownActive)
                    paintPlayerStats(currentGraphics);
            } else if (isAltStatusShown)
                drawStatsPanel(currentGraphics);
        }

        currentGraphics.setClip(0, 0, 320, 240);
        currentGraphics.setFont(font);

        // Shadowed text: black one pixel up, then white one pixel right, at the bottom-left
        // corner. backLabel uses the same scheme at the bottom-right corner.
        if (isConnecting) {
            currentGraphics.setColor(0);
            currentGraphics.drawString(statusText, 0, 240 - fontHeight - 1,
                    20);

            currentGraphics.setColor(16777215);
            currentGraphics.drawString(statusText, 0 + 1, 240 - fontHeight,
                    20);
        }

        if (isTickRunning) {
            currentGraphics.setColor(0);
            currentGraphics.drawString(backLabel, 319, 240 - fontHeight - 1,
                    24);
            currentGraphics.setColor(16777215);
            currentGraphics.drawString(backLabel, 320, 240 - fontHeight, 24);
        }

        // The banner is drawn after everything else, so it stays on top.
        if (errorState != 0) {
            drawBanner(currentGraphics);
        }

        // Debug view 1 dims the screen, lists debugLines bannerHeight apart, and shows free memory
        // at the top right and debugCounter at the top left. View 2 shows only clockTicks,
        // centered on a black box.
        if (debugMode == 1) {
            currentGraphics.setClip(0, 0, 320, 240);
            backdrop.drawOverlay(currentGraphics, 0, 0, 320, 240 , 0, 100);
            currentGraphics.setColor(255, 255, 255);
            for (int i = 0; i < debugLines.size(); i++) {
                currentGraphics.drawString((String) debugLines
                        .elementAt(i), 0,
                        i * bannerHeight, 20);
            }
            currentGraphics.setColor(255, 0, 0);
            currentGraphics.setFont(font);

            currentGraphics.drawString(new Long(midlet.runtime.freeMemory())
                    .toString(), 320, 0, 24);
            currentGraphics.drawString(new Integer(debugCounter)
                    .toString(), 0, 0, 20);
        } else if (debugMode == 2) {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(150, 0, 20, fontHeight);

            currentGraphics.setColor(65280);
            currentGraphics.drawString(new Long(clockTicks).toString(), 160, 0,
                    17);
        }
    }

        /**
         * Linear search over the first playerCount slots of battleTimers. With {5, 9, 0, 0}, actor
         * 9 gives player 2. An unknown actor gives -1.
         */
        public final byte findPlayerNumber(int actorNo) {
            for (byte i = 0; i < playerCount; i++)
                if (battleTimers[i] == actorNo)
                    return (byte) (i + 1);

            return -1;
        }

    /**
     * Panel at x 1, y 120, panelWidth - 2 wide and five font lines tall, with a black border one
     * pixel outside it. The rows are level and stage count, status text, balance and captures.
     */
    public final void drawStatsPanel(Graphics g) {
        int w = panelWidth - 2;
        int h = 5 * fontHeight;

        backdrop.drawOverlay(g, 1, 120, w, h, 0, 120);
        g.setColor(0);
        g.drawRect(0, 119, w + 1, h + 1);

        g.setColor(16777215);
        g.drawString(strings.translate("LVL") + " " + stageIndex + " , "
                + strings.translate("SIE") + " " + bonusCount, 160, 120,
                17);
        int y = 120 + fontHeight;

        g.drawString(getStatusText(), 160, y, 17);
        y += fontHeight;

        // The balance is credits minus captureBase. A non-negative value gets an explicit plus: 50
        // and 30 show "+20". A negative value carries its own sign: 20 and 30 show "-10".
        if ((credits - captureBase) >= 0) {
            g.drawString(strings.translate("BAL")
                    + " : +" + (credits - captureBase), 160, y, 17);
        } else {
            g.drawString(strings.translate("BAL") + " : "
                    + (credits - captureBase), 160, y, 17);
        }
        y += fontHeight;

        g.drawString(
                strings.translate("MI9") + " : "
                        + capturesSoFar, 160, y, 17);
    }
}
