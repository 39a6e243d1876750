/*
 * Runs the per-frame logic of a game screen: it turns raw tick counts into smooth brightness
 * pulses, screen fades, deal/spawn overlay animations and view scrolling, and builds the
 * end-of-round text shown in dialogs. Each time-based update divides the elapsed ticks by a fixed
 * rate and carries the leftover in a remainder field, so the pace stays even across frames of
 * uneven length. When a fade or overlay animation reaches its end it hands control on
 * (advanceStage, dispatchState), and advanceStage picks the next step from gameState and the
 * fade's direction. update2 is the input and idle step: it consumes one-shot key flags, cycles
 * animStep and, while autoStart is set, walks the player marker around the content area as the
 * view follows it. Nearly all state is static, so every instance shares it.
 */
package unnamed;
import java.util.Vector;

public final class GameCanvas extends BaseCanvas implements Runnable, GameListener {
    public int act_commd;
    public int retries;
    public static int num;
    public static String[][] strA;
    public static byte gameMode;
    public static byte actionCode;
    public static byte lastCommand;
    public static byte animStep = 0;
    private static int pendingCount;
    private static byte lastState;
    public static byte menuRow;
    public static byte gameState;
    public static int updateIndex;
    public static long currentTime;
    public static long frameEnd;
    public static long startTime;
    public static long clockTicks;
    public static int frameTicks;
    public static boolean autoPlay = false;
    public static boolean paused = false;
    public static byte itemsLeft = 0;
    public Vector vMessageQueue;
    public static int brightness;
    /**
     * Leftover tick from halving frameTicks; it carries into the next call so odd tick counts are
     * not lost.
     */
    public static int brightnessRemainder;
    public static boolean brightRising = true;
    public Vector vMessageQueue2;
    public int defaultDelay = 50;
    public long lastFrameTime;
    public static boolean fireHeld;
    public static boolean isPendingLobbyUpdate;
    public static boolean isPaused;
    public static boolean isInputLocked;
    public static boolean hasPendingCommand;
    public static boolean downPressed;
    public static boolean isCursorVisible;
    public String[] aryName;
    public String playerName = "";
    public static boolean cursorMode = true;
    public static boolean isHost;
    public static boolean redrawOnSelect = false;
    public int cursorX;
    public int contentHeight;
    public static int bonusCount = 0;
    public static Marker player;
    public static Building[] cityArray;
    public static byte activeState;
    public static int scrollX;
    public static int scrollY;
    public static int g_scrWidth;
    public static int g_scrHeight;
    public static int tileWidth;
    public static int tileHeight;
    private static int lastEventId;
    private static int cacheCounter;
    /**
     * Ticks needed per scrolled pixel on each axis; moveScroller recomputes these, and 100 is the
     * value used while the axis is already on target.
     */
    private static int speedX = 100;
    private static int speedY = 100;
    private static int remainderX = 0;
    private static int remainderY = 0;
    /**
     * Numerator of the scroll-speed formula: speed = maxTicks / distance, so a larger distance
     * gives fewer ticks per pixel.
     */
    private static int maxTicks = 500;
    public static byte tm;
    public static byte playerSlot;
    public static byte[] slotBytes;
    public static boolean dealing = false;
    public static boolean isSpawning = false;
    public static int fadeValue = 0;
    public static int divisor = 2;
    public static int accumulator;
    public static int animMode;
    public static int overlayInset;
    public static int overlaySize;
    public static boolean fading = false;
    public static boolean fadeIn = false;
    public static int alpha = 0;
    public static int alphaRemainder2;
    public Screen dialog;
    public Screen confirmScreen;
    public static byte INT;
    public static int elapsedGameHours;
    public static int gameLevel;
    public static int stageIndex;
    public static boolean redrawNeeded;
    public int[] scores;
    public static byte delay;
    public static boolean bonusRound;
    public boolean hasShownHint = false;
    public int abortCount;
    public int bestScore;
    public int bestKills;
    public boolean autoStart = true;
    public static Translator strings;

    /**
     * Moves brightness at half the tick rate and bounces it between 0 and 255. For example, with
     * frameTicks 5 and a remainder of 0 it adds 2 and keeps 1, and the next 5-tick frame adds 3
     * and leaves 0.
     */
    public final void updateBrightness() {
        int ticks = (frameTicks + brightnessRemainder) / 2;
        brightnessRemainder += frameTicks - ticks * 2;
        if (brightRising) {
            brightness += ticks;
            // Hitting the top clamps to 255 and turns the direction round, so the next call starts
            // counting down.
            if (brightness > 254) {
                brightness = 255;
                brightRising = false;
                return;
            }
        } else {
            brightness -= ticks;
            if (brightness < 1) {
                brightness = 0;
                brightRising = true;
            }
        }
    }

    /**
     * Advances the screen fade at half the tick rate, as updateBrightness does, and calls
     * advanceStage once alpha reaches 0 on a fade-in or 255 on a fade-out.
     */
    public final void stepFade(int ticks) {
        int i = (ticks + alphaRemainder2) / 2;
        alphaRemainder2 += ticks - i * 2;
        if (fadeIn) {
            alpha -= i;
            if (alpha <= 0) {
                alpha = 0;
                advanceStage();
                return;
            }
        } else {
            alpha += i;
            if (alpha >= 255) {
                alpha = 255;
                advanceStage();
            }
        }
    }

    /**
     * A fade-in starts fully covered (255) and counts down to 0.
     */
    private void startFadeIn() {
        fading = true;
        fadeIn = true;
        alpha = 255;
    }

    /**
     * A fade-out starts clear (0) and counts up to 255.
     */
    private void startFadeOut() {
        fading = true;
        fadeIn = false;
        alpha = 0;
    }

    /**
     * Builds the status line from INT (1 to 5): a translated prefix, elapsedGameHours, then a
     * translated suffix. Any other INT gives an empty string, and in case 4 a gameLevel outside 0
     * to 2 leaves the suffix empty.
     */
    private String getStatusText() {
        String gameOver = "";
        switch (INT) {
            case 1: {
                gameOver = new StringBuffer().append(strings.translate("MI1")).append(" ").append(elapsedGameHours).append(" ").append(strings.translate("MRO")).toString();
                break;
            }
            case 2: {
                gameOver = new StringBuffer().append(strings.translate("MI5")).append(" ").append(elapsedGameHours).append(" ").append(strings.translate("MI9")).toString();
                break;
            }
            case 3: {
                gameOver = new StringBuffer().append(strings.translate("MI6")).append(" ").append(elapsedGameHours).append(" ").append(strings.translate("CRE")).toString();
                break;
            }
            case 4: {
                String mi7 = "";
                switch (gameLevel) {
                    case 0: {
                        mi7 = strings.translate("WN1");
                        break;
                    }
                    case 1: {
                        mi7 = strings.translate("WN2P");
                        break;
                    }
                    case 2: {
                        mi7 = strings.translate("WN3P");
                        break;
                    }
                }
                gameOver = new StringBuffer().append(strings.translate("MI7")).append(" ").append(elapsedGameHours).append(" ").append(mi7).toString();
                break;
            }
            case 5: {
                gameOver = new StringBuffer().append(strings.translate("MI2")).append(" ").append(elapsedGameHours).append(" ").append(strings.translate("MI4")).toString();
                break;
            }
        }
        return gameOver;
    }

    public final void queueMessage() {
        AudioMixer msg;
        (msg = new AudioMixer()).message = strings.translate("\nOnline cheating is evil !\n\n");
        msg.buttonLabel = strings.translate("Sir, yes, Sir!");
        msg.kind = 0;
        msg.screen = dialog;
        vMessageQueue2.addElement(msg);
        // showCurrentDialog is called only when this entry is the sole one, that is when the queue
        // was empty before it was added.
        if (vMessageQueue2.size() == 1) {
            showCurrentDialog();
        }
    }

    // s2[1] holds the number of winners, s2[2..5] the rank of each of the four players
    public final void showWinners(byte[] s2) {
        // Ranks are 1-based, and tm is the local player's 1-based slot, so it is compared with
        // index + 1.
        byte noOfWinners = s2[1];
        byte[] wht = new byte[4];
        wht[0] = s2[2];
        wht[1] = s2[3];
        wht[2] = s2[4];
        wht[3] = s2[5];
        System.out.println(new StringBuffer().append("noOfWinners=").append(noOfWinners).toString());
        StringBuffer str;
        (str = new StringBuffer()).append(strings.translate("GAO"));
        str.append("\n");
        if (noOfWinners == 1) {
            int winnerId;
            // Scans for the player with rank 1; with one winner, that index names the winner.
            for (winnerId = 0; wht[winnerId] != 1; winnerId++) {}
            if (winnerId + 1 == tm) {
                str.append(strings.translate("YWI"));
            } else {
                str.append(new StringBuffer().append(aryName[winnerId]).append(" ").append(strings.translate("ITW")).toString());
            }
        } else {
            str.append("DRW");
        }
        System.out.println(str.toString());
        str.append("\n\n");
        // The outer loop walks ranks 1 to 4 and the inner loop walks players, so lines come out in
        // rank order and tied players share a number. For wht {2,1,4,3} the order is player 1,
        // player 0, player 3, player 2, and a rank outside 1 to 4 is never listed.
        int ii = 1;
        while (ii <= 4) {
            int j = 0;
            while (j < 4) {
                if (ii == wht[j]) {
                    str.append(new StringBuffer().append(ii).append(". ").append(aryName[j]).append("  ").append(scores[j]).toString());
                    str.append("\n");
                }
                ++j;
            }
            ++ii;
        }
        AudioMixer msg;
        // The other button label is used only when the local player is the single rank-1 winner;
        // on a draw everyone gets the plain label.
        if (wht[tm - 1] == 1 && noOfWinners == 1) {
            (msg = new AudioMixer()).buttonLabel = strings.translate("CC6");
        } else {
            (msg = new AudioMixer()).buttonLabel = strings.translate("OK");
        }
        msg.extra = null;
        msg.message = strings.translate(str.toString());
        msg.screen = dialog;
        msg.style = 0;
        msg.kind = 29;
        msg.modal = true;
        msg.blocking = true;
        enqueueDialog(msg);

    }

    /**
     * nProgrMode 1 or 2 names the winning slot, and any other value is treated as a draw.
     * computeResources gets mode 2 when the winner is the current unit, 0 when the winner is
     * another slot, and 1 on a draw.
     */
    public final void showOutcome(int nProgrMode, boolean b) {
        delay = 16;
        StringBuffer str;
        // The old bestKills is saved before it is overwritten, so the summary can show it as "old
        // => new".
        int val  = this.bestKills;
        (str = new StringBuffer()).append(strings.translate("GAO"));
        str.append("\n");
        if (nProgrMode == 1 || nProgrMode == 2) {
            if (nProgrMode == tm) {
                str.append(strings.translate("YWI"));
            } else {
                str.append(new StringBuffer().append(aryName[nProgrMode - 1]).append(" ").append(strings.translate("ITW")).toString());
            }
            if (currentUnitIndex() == nProgrMode) {
                this.bestKills = computeResources(this.bestKills, bestScore, 2);
            } else {
                this.bestKills = computeResources(this.bestKills, bestScore, 0);
            }
        } else {
            str.append("DRAW!");
            this.bestKills = computeResources(this.bestKills, bestScore, 1);
        }
        str.append("\n\n");
            str.append(strings.translate("LEA"));
            str.append("\n\n");
            // The local line shows bestScore => abortCount, while the opponent line below uses
            // currentUnitIndex() - 1 as its index into aryName.
            str.append(new StringBuffer().append(playerName).append(": ").append(bestScore).append(" => ").append(abortCount).toString());
            str.append("\n");
            str.append(new StringBuffer().append(aryName[currentUnitIndex() - 1]).append(": ").append(val).append(" => ").append(this.bestKills).toString());
        AudioMixer msg;
        if (tm == nProgrMode) {
            (msg = new AudioMixer()).buttonLabel = strings.translate("CC6");
        } else {
            (msg = new AudioMixer()).buttonLabel = strings.translate("OK");
        }

        msg.extra = null;
        msg.message = strings.translate(str.toString());
        msg.screen = dialog;
        msg.style = 0;
        msg.kind = 30;
        msg.modal = true;
        msg.blocking = true;
        enqueueDialog(msg);
    }

    /**
     * Dispatch table keyed on gameState and fade direction. In state 30 a fade-in starts round
     * mode 3 and a fade-out shows the score. In state 31 a fade-in starts round mode 5, and a
     * fade-out either ends the game or advances the turn and then finishes the round. In state 32
     * a fade-in starts round mode 5 and a fade-out starts the battle. In any other state the only
     * effect is that fading is cleared.
     */
    private void advanceStage() {
        // Cleared before dispatching, so the fade counts as finished even if a handler below
        // starts something new.
        fading = false;
        if (gameState == 30 && fadeIn) {
            startRound(3, false);
            return;
        }
        if (gameState == 30 && !fadeIn) {
            clearMessages();
            redrawNeeded = true;
            showScore();
            return;
        }
        if (gameState == 31 && fadeIn) {
            startRound(5, false);
            // The extra dialog appears only in a bonus round, on stage 1, while bonusCount is
            // exactly 1.
            if (bonusRound && stageIndex == 1 && bonusCount == 1) {
                queueDialog(strings.translate("T32"), confirmScreen, 0, false, false);
            }
            return;
        }
        if (gameState == 31 && !fadeIn) {
            clearMessages();
            redrawNeeded = true;
            // The win check comes first, so advanceTurn and finishRound run only when the game
            // continues.
            if (isWinConditionMet()) {
                showGameOver();
                return;
            }
            advanceTurn();
            finishRound();
            return;
        }
        if (gameState == 32 && fadeIn) {
            startRound(5, false);
            if (bonusRound && !hasShownHint) {
                queueDialog(new StringBuffer().append(strings.translate("MAC")).append("\n").append(strings.translate("T26")).toString(), confirmScreen, 0, false, true);
            }
        } else if (gameState == 32 && !fadeIn) {
            startBattle();
        }
    }

    /**
     * Converts ticks to animation steps at 1 per divisor ticks, carrying the remainder; for
     * example, divisor 2, ticks 7 and accumulator 0 give 3 steps and leave 1. Nothing changes on a
     * call that yields 0 steps.
     */
    public final void updateAnimation(int ticks) {
        int i = (ticks + accumulator) / divisor;
        accumulator += ticks - i * divisor;
        if (i > 0) {
            if (animMode == 2) {
                // isSpawning picks the direction: a fade toward 0 when it is true, toward 255 when
                // it is false. dispatchState fires once when the end is reached.
                if (isSpawning) {
                    fadeValue -= i;
                    if (fadeValue <= 0) {
                        fadeValue = 0;
                        dispatchState();
                    }
                } else {
                    fadeValue += i;
                    if (fadeValue >= 255) {
                        fadeValue = 255;
                        dispatchState();
                    }
                }
                return;
            } else if (animMode == 1) {
                if (isSpawning) {
                    overlayInset += i;
                    overlaySize += i;
                    // Width and height are clamped on their own, because they may reach their
                    // limits on different frames; dispatch waits until both have reached the full
                    // tile size.
                    if (overlayInset >= tileWidth) {
                        overlayInset = tileWidth;
                    }
                    if (overlaySize >= tileHeight) {
                        overlaySize = tileHeight;
                    }
                    if (overlayInset == tileWidth && overlaySize == tileHeight) {
                        dealing = false;
                        dispatchState();
                    }
                } else {
                    overlayInset -= i;
                    overlaySize -= i;
                    if (overlayInset <= 0) {
                        overlayInset = 0;
                    }
                    if (overlaySize <= 0) {
                        overlaySize = 0;
                    }
                    // In the shrinking case both values must reach 0 before dealing is cleared and
                    // the next state is dispatched.
                    if (overlayInset == 0 && overlaySize == 0) {
                        dealing = false;
                        dispatchState();
                    }
                }
            }
        }
    }

    /**
     * Steps back through the entries of strA[gameMode] and wraps from 1 to the last index, so
     * index 0 is never selected; with 4 entries, going back from 1 gives 3.
     */
    public final void selectPrevious() {
        actionCode--;
        if (actionCode < 1) {
            actionCode = (byte) (strA[gameMode].length - 1);
        }
        // Resets the pulse to full so the newly chosen entry starts fully lit.
        brightness = 255;
        stepFade2();
        if (redrawOnSelect) {
            redrawNeeded = true;
        }
    }

    /**
     * Steps forward and wraps from the last index back to 1, mirroring selectPrevious.
     */
    public final void selectNext() {
        actionCode++;
        if (actionCode > strA[gameMode].length - 1) {
            actionCode = 1;
        }
        brightness = 255;
        stepFade2();
        if (redrawOnSelect) {
            redrawNeeded = true;
        }
    }

    public final void update2(int len) {
        // Each one-shot key flag is cleared before it is handled, so each press acts only once.
        // autoPlay decides whether a key moves the menu selection or scrolls.
        if (isCursorVisible) {
            isCursorVisible = false;
            if (!autoPlay) {
                selectPrevious();
            } else {
                scrollUp();
            }
        }
        if (downPressed) {
            downPressed = false;
            if (!autoPlay) {
                selectNext();
            } else {
                scrollDown();
            }
        }
        if (isInputLocked) {
            isInputLocked = false;
            if (autoPlay) {
                toggleMenuStateReset();
            }
        }

        if (hasPendingCommand) {
            hasPendingCommand = false;
            if (autoPlay) {
                toggleMenuState();
            }
        }
        if (fireHeld) {
            fireHeld = false;
            if (!autoPlay) {
                handleSelect();
            } else {
                handleMenuAction2();
            }
        }
        // These two flags are not cleared here, so their handlers run on every frame for as long
        // as they stay set.
        if (isPendingLobbyUpdate) {
            handleMenuAction();
        }

        if (isPaused) {
            processPendingTick();
        }
        // Once more than three default delays (150 ms at the default of 50) have passed since
        // lastFrameTime, animStep moves on and cycles 0 to 7.
        if (currentTime - lastFrameTime > defaultDelay * 3) {
            lastFrameTime = System.currentTimeMillis();
            if (++animStep == 8) {
                animStep = 0;
            }
        }
        if (autoStart && !paused) {
            moveScroller(len);
            // walk the marker around the edges of the content area
            switch (lastState) {
                case 0: {
                    if (player.posY < contentHeight - tileHeight) {
                        player.posY += player.takeTicks(len);
                    } else {
                        player.posY = contentHeight - tileHeight;
                        lastState = 2;
                    }
                    break;
                }
                case 2: {
                    if (player.posX > tileWidth) {
                        player.posX -= player.takeTicks(len);
                    } else {
                        player.posX = tileWidth;
                        lastState = 4;
                    }
                    break;
                }
                case 4: {
                    if (player.posY > tileHeight) {
                        player.posY -= player.takeTicks(len);
                    } else {
                        player.posY = tileHeight;
                        lastState = 6;
                    }
                    break;
                }
                case 6: {
                    if (player.posX < cursorX - tileWidth) {
                        player.posX += player.takeTicks(len);
                    } else {
                        player.posX = cursorX - tileWidth;
                        lastState = 0;
                    }
                    break;
                }
            }
        }
    }

    // Moves the view toward the marker, faster the closer it is, clamped to the content bounds
    public final void moveScroller(int ticks) {
        // The view aims to keep the marker one tile in from its left and top edges. Ticks per
        // pixel are maxTicks divided by the distance, with a floor of 4, so a distant marker is
        // followed faster: a distance of 10 gives 50 ticks per pixel, while 250 gives 2, raised to
        // 4.
        int deltaX = player.posX - scrollX - tileWidth;
        int deltaY = player.posY - scrollY - tileHeight;
        try {
            if (deltaX != 0) {
                speedX = maxTicks / Math.abs(deltaX);
                if (speedX != 0) {
                    if (speedX < 4) {
                        speedX = 4;
                    }
                    // Same carry scheme as the other timers: with 40 ticks and speed 50, the first
                    // frame moves 0 pixels and keeps 40, and the next moves 1 and keeps 30.
                    lastEventId = (ticks + remainderX) / speedX;
                    remainderX += ticks - lastEventId * speedX;
                }
            } else {
                speedX = 100;
            }
            if (deltaY != 0) {
                speedY = maxTicks / Math.abs(deltaY);
                if (speedY != 0) {
                    if (speedY < 4) {
                        speedY = 4;
                    }
                    cacheCounter = (ticks + remainderY) / speedY;
                    remainderY += ticks - cacheCounter * speedY;
                }
            } else {
                speedY = 100;
            }
        } catch (RuntimeException ex) {
        }
        if (deltaX > 0) {
            scrollX += lastEventId;
            // cursorX acts as the content width here, so scrollX stays between 0 and cursorX -
            // g_scrWidth.
            if (scrollX > cursorX - g_scrWidth) {
                scrollX = cursorX - g_scrWidth;
            }
        }
        if (deltaX < 0) {
            scrollX -= lastEventId;
            if (scrollX < 0) {
                scrollX = 0;
            }
        }
        if (deltaY > 0) {
            scrollY += cacheCounter;
            // scrollY is held between 0 and contentHeight - g_scrHeight, so the view never shows
            // space below the content.
            if (scrollY > contentHeight - g_scrHeight) {
                scrollY = contentHeight - g_scrHeight;
            }
        }
        if (deltaY < 0) {
            scrollY -= cacheCounter;
            if (scrollY < 0) {
                scrollY = 0;
            }
        }
    }
}
