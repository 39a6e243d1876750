/*
 * Draws the in-game overlays of a 320 by 240 canvas and builds the dialog records behind them. The
 * overlays are a per-player score panel, a player status list, a centred message box, and a
 * scrolling info screen with up to two buttons. All paint methods share static layout state: font
 * metrics, offsets and the four-slot player arrays. setMessageLines must run before
 * paintMessageList, because it sets gridCols, contentWidth and messageHeight. Each dialog builder
 * fills an AudioMixer with labels, message, renderer, counter and mode, then either appends it
 * through enqueueDialog or inserts it at the front of dialogQueue. paintInfoScreen chooses its
 * layout from the mode of the static audioMixer.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly every field is static, so the paint and dialog methods all read and write one shared
 * copy. Per-player arrays have four slots indexed by zero-based player number. localPlayerNo is
 * one-based, since it is compared with index plus one.
 */
public final class GameCanvas extends BaseCanvas implements Runnable, GameListener {

    public static int frameCount;
    public static int tickCount;
    public static String[][] menuLabels;
    /**
     * A value of 3 makes the plain message list left-aligned instead of centred on x 160.
     */
    public static byte gameMode;
    public static byte levelIndex;
    public static byte lastCommand;
    public static byte actionCode;
    public static boolean paused = false;
    private static int listHeight;
    private static int pendingCount;
    public static byte subState;
    /**
     * Zero selects the plain full-width message list and keeps hideNotify from calling
     * handleMenuAction; any other value gives the boxed dialog style.
     */
    public static byte gameState;
    public static Font font;
    /**
     * fontHeight spaces the rows of the score panels and the plain message list drawn with font;
     * lineHeight spaces rows drawn through a TextRenderer.
     */
    public static int fontHeight;
    public static int lineHeight;
    public static long startTime;
    /**
     * Printed as the countdown number beside the dialog buttons while the current audioMixer has a
     * positive counter.
     */
    public static int autoSelectTimer = 0;
    public static int accruedCost = 0;
    public static String separator = " ";
    /**
     * Index into the whole list, not the visible window, of the row drawn with a highlight
     * backdrop.
     */
    public static byte actionState = 0;
    // 1 = left button of a two-button dialog is selected
    public static byte dialogMode = 1;
    /**
     * Index of the item shown in the first visible row; row i of the info screen shows item
     * readyCount + i.
     */
    public static int readyCount = 0;
    public String[] currentLabels;
    public static AudioMixer audioMixer;
    /**
     * Number of rows the info screen draws, starting at item readyCount.
     */
    public static int pendingAttacks;
    /**
     * Width of the info frame's content area.
     */
    public static int infoWidth;
    /**
     * Height of the info frame's content; the button row is drawn just below it at contentY +
     * score.
     */
    public static int score;
    /**
     * Top-left corner of the info screen content; paintInfoFrame draws the frame around it.
     */
    public static int contentX;
    public static int contentY;
    public static int dialogIndex = 0;
    /**
     * Left x of the boxed message dialog, set by setMessageLines so the box is centred on x 160.
     */
    public static int gridCols;
    /**
     * Widest message line plus two spaces of padding, set by setMessageLines.
     */
    public static int contentWidth;
    public static int messageHeight;
    /**
     * Top y of the message list in both paint styles.
     */
    public static int turnDelay;

    // holds lines of text
    public Vector messages3;
    /**
     * Opacity passed to drawPanel by drawBackdrop while autoAlpha is true; otherwise drawBackdrop
     * uses a fixed 100.
     */
    public static int brightness;
    public boolean autoAlpha = true;
    public static boolean gameOver = false;
    public Vector dialogQueue;
    public static boolean running = true;
    /**
     * A null connection counts as offline, and hideNotify then clears running.
     */
    public Connection connection;
    public String[] playerNames;
    public static boolean showSplash = false;
    public static boolean mainMenu;
    /**
     * Height of the score panel in rows; the panel matches the drawn rows when this equals the
     * number of enabled players.
     */
    public static byte visibleRows = 0;
    // total number of players in game
    public static byte playerCount = 4;
    public static boolean inMenu;

    // player colors
    public static final int[] activeColors = {0x0055bbff, 0x0000ff00, 0x00ff0000, 0x00ffff00};
    /**
     * Per-player status code, turned into text by getLabelForKey.
     */
    public static byte[] playerStatus = new byte[4];
    /**
     * A true entry hides that player's timer in the score panel.
     */
    public static boolean[] playerReady;
    /**
     * Below 30, the score panel shows the player's difficultyLabels entry instead of the timer.
     */
    public static int[] gold = new int[4];
    public static int[] playerTimer = new int[4];
    public static boolean hasStarted = false;
    private static int eventCounter;
    public static byte localPlayerNo;
    /**
     * Strip of 10-pixel frames; clipping to a 10 by 10 square and shifting the image picks one
     * frame.
     */
    public static Image markerImage;
    /**
     * Used as a horizontal strip of square frames, each as wide as the image is high;
     * paintInfoScreen clips to one square and shifts the image to pick a frame.
     */
    public static Image iconImage;
    public static int divisor = 2;
    /**
     * When true, paintMessageList skips the box and outline and instead covers each non-empty line
     * with a panel of opacity alpha.
     */
    public static boolean fading = false;
    public static int alpha = 0;
    public TextRenderer dialog;
    public TextRenderer alertScreen;
    public GameScreen backdrop;
    /**
     * Only players whose entry is positive are listed by paintPlayerStats.
     */
    public byte[] cooldowns;
    /**
     * Grey level, the same for red, green and blue, of the status text in paintPlayerStats.
     */
    public int alphaLevel;
    public static boolean fadeOut;
    /**
     * Margins from the right and bottom edges of the 320 by 240 area, used by both score panels.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * One entry per player slot, shown in place of the timer while that player's gold is below 30.
     */
    public String[] difficultyLabels = {"", "0", "0", "0"};
    /**
     * Its measured width is the padding unit between the score panel columns.
     */
    public String blankText = " ";
    public byte buddyCount;
    public String[] buddyNames;
    /**
     * Bits 2 and 8 choose which icon frame paintInfoScreen draws for a buddy row.
     */
    public byte[] buddyFlags;
    /**
     * Rows shown by the info screen in modes 10 and 35.
     */
    public Vector chatLines = new Vector(10);
    /**
     * Only ever raised and never reset in this file; holds the largest left edge recorded by
     * paintPlayerStats.
     */
    public int maxLabelX = 0;
    /**
     * Follows the same rule for paintScoreTable's left edge less one padding unit.
     */
    public int xToDraw = 0;
    /**
     * The first three entries are compared with buddy row indexes; a match draws an extra icon
     * frame over that row.
     */
    public static int[] selectedUnits;
    /**
     * A false entry removes that player from the score panel and closes the gap its row would
     * leave.
     */
    public static boolean[] enabledTeams;
    public int actionCount = 0;
    public static LanguageLoader strings;
    /**
     * Set by setMessageLines when the dialog narrows while offsetY is positive.
     */
    public static boolean bonusPending;

    // -- GUI methods --
    // animated score panel
    public final void paintScoreTable(Graphics g) {
        // Works in two passes over the enabled players. The first finds the widest status label,
        // name and value text, so every row lines up in fixed columns. The second draws each row.
        // Columns run name, value, label from left to right, ending flush at 320 - offsetX.
        String label;
        int factor,maxValue1=0,maxValue2=0,maxValue3=0;
        int i;
        
        int points = font.stringWidth(blankText);

        g.setFont(font);

        for (i = 0; i < playerCount; i++) {
            // players not playing are not shown
            if (enabledTeams[i]) {

                label = getLabelForKey(playerStatus[i]);

                // compute maximum label width, seconds count or difficulty and player name width.
                factor = font.stringWidth(label);
                int c = font.stringWidth(playerNames[i]);
                int valueWidth;

                if (gold[i] < 30) {
                    valueWidth = font.stringWidth(difficultyLabels[i]);
                } else {
                    valueWidth = font.stringWidth(Integer.toString(playerTimer[i]));
                }

                if (maxValue3<valueWidth)
                    maxValue3=valueWidth;

                if (maxValue1<c)
                    maxValue1= c ;

                if (maxValue2<factor)
                    maxValue2= factor ;
            }
        }

        // left edge of the panel
        int labelx = 320 - offsetX -maxValue2 - maxValue1-points*2 -maxValue3 -1;

        // top edge of the panel
        int labely = 240 - offsetY - (visibleRows+1) * fontHeight;

        // Example: offsetX 10, widest label 40, name 50, value 20, padding 4. Then labelx =
        // 320-10-40-50-8-20-1 = 191, factor2 = 118, valueK = 270 and valueL = 246. Names end at
        // 242, values start at 246, and labels start at 270 and end by 310.
        int factor2 = maxValue2 + maxValue1 + maxValue3 + points*2;

        int valueK = (320 - offsetX - maxValue2);
        int valueL = (valueK-points-maxValue3);

        // xToDraw only grows, so it keeps the largest such edge seen across frames.
        if (labelx-points > xToDraw)
            xToDraw = labelx-points;

        // translucent panel background
        backdrop.drawPanel(g, labelx,labely, factor2, visibleRows * fontHeight, 0, 120);


        // frame the background
        g.setColor(0);
        // The outline sits one pixel outside the panel on every side; the panel spans visibleRows
        // rows ending one fontHeight above 240 - offsetY.
        g.drawRect(labelx-1, labely-1, factor2+1, visibleRows * fontHeight + 1);

        int rowOffset = 0;

        for (i = 0; i < playerCount; i++) {
            if (enabledTeams[i]) {

                // Rows stack upward from the bottom: y = 240 - offsetY - (i + 2 - rowOffset) *
                // fontHeight, where rowOffset counts the disabled players already passed. Example
                // with fontHeight 12, offsetY 0 and player 1 disabled: player 0 lands at 216 and
                // player 2 at 240 - 3*12 = 204, taking player 1's row.
                label = getLabelForKey(playerStatus[i]);

                // skipped players do not take a row
                int visualHeight = (240 - offsetY - (i+2 - rowOffset) * fontHeight);

                // draw the player name with a shadow
                g.setColor(0);
                // Each text is drawn twice, black at the target point and then in colour one pixel
                // up and left, which gives a drop shadow.
                g.drawString(playerNames[i], valueL-points, visualHeight, Graphics.TOP | Graphics.RIGHT);
                g.setColor(activeColors[i]);
                g.drawString(playerNames[i], valueL-points-1, visualHeight-1, Graphics.TOP | Graphics.RIGHT);


                // Below 30 gold, the white difficulty label fills the value column. Otherwise a
                // red timer is shown only for other players who are not ready, and the column
                // stays empty for the local player.
                if (gold[i] < 30) { 

                    g.setColor(0);
                    g.drawString(difficultyLabels[i], valueL, visualHeight, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0x00ffffff);
                    g.drawString(difficultyLabels[i], valueL-1, visualHeight-1, Graphics.TOP | Graphics.LEFT);
                } else if (i+1 != localPlayerNo && !playerReady[i]) {				

                    String p = new Integer(playerTimer[i]).toString();

                    g.setColor(0);
                    g.drawString(p, valueL, visualHeight, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0x00ff0000);
                    g.drawString(p, valueL-1, visualHeight-1, Graphics.TOP | Graphics.LEFT);
                }

                g.setColor(0);
                g.drawString(blankText, valueL, visualHeight, Graphics.TOP | Graphics.RIGHT);

                g.drawString(blankText, valueK, visualHeight, Graphics.TOP | Graphics.RIGHT);

                // draw the player label	
                g.setColor(0);
                
                g.drawString(label, valueK, visualHeight, Graphics.TOP | Graphics.LEFT);
                g.setColor(activeColors[i]);
                g.drawString(label, valueK-1, visualHeight-1, Graphics.TOP | Graphics.LEFT);
                
            } else {
                // Counting skipped players keeps the enabled rows contiguous.
                ++rowOffset;
            }
        }
    }

    // static score panel
    public final void paintPlayerStats(Graphics g) {
        String state;
        // Lists each player with a positive cooldowns entry, right-aligned at 320 - offsetX: the
        // status label sits at the edge with the name and " : " just to its left. Rows use the
        // score panel's bottom-up formula but do not close gaps for skipped players.
        int factor, sI=0;

        g.setFont(font);
        
        for (sI = 0; sI < playerCount; sI++) {
            if(cooldowns[sI]>0){
                state = getLabelForKey(playerStatus[sI]);

                // compute label width
                factor = font.stringWidth(state);

                // draw the player name
                g.setColor(0);
                g.drawString(playerNames[sI]+" : ", (320-offsetX)-factor, (240-offsetY)-(sI+2)*fontHeight, Graphics.TOP | Graphics.RIGHT);

                g.setColor(activeColors[sI]);
                g.drawString(playerNames[sI]+" : ",(320-offsetX)-factor-1, (240-offsetY)-(sI+2)*fontHeight-1, Graphics.TOP | Graphics.RIGHT);

                // draw the player label
                g.setColor(0);
                g.drawString(state, (320-offsetX), (240-offsetY)-(sI+2)*fontHeight, Graphics.TOP | Graphics.RIGHT);

                g.setColor(alphaLevel, alphaLevel, alphaLevel);
                g.drawString(state, (320-offsetX)-1, (240-offsetY)-(sI+2)*fontHeight-1, Graphics.TOP | Graphics.RIGHT);

                // check if score panel's background should be extended
                factor = font.stringWidth(playerNames[sI]+" :  ") + factor;
                // The left edge is measured with two trailing spaces, one more than is drawn;
                // maxLabelX keeps the largest value seen.
                if ((320-offsetX)-factor > maxLabelX)
                    maxLabelX = (320-offsetX)-factor;

            }
        }
    }

    // translates a status ID to a string label
    public final String getLabelForKey(int status) {
        // Maps a status code to text through the language table. Codes 2, 3 and 4 share one entry,
        // and 6 or anything outside 0..11 yields "???".
        String label;

        switch (status) {
            case 0:
                label = strings.get("PS8");
                break;
            case 1:
                label = strings.get("PS4");
                break;
            case 2:
            case 3:
            case 4:
                label = strings.get("PS9");
                break;
            case 5:
                label = strings.get("PS3");
                break;	
            case 7:
                label = strings.get("PS7");
                break;
            case 8:
                label = strings.get("PS5");
                break;
            case 9:
                label = strings.get("PS6");
                break;
            case 10:
                label = strings.get("PS2");
                break;
            case 11:
                label = strings.get("PS1");
                break;
            default:
                label = "???";
                break;
        }

        return label;
    }

    // -- auxiliary methods for GUI updates --

    public final void drawBackdrop(Graphics g, int x, int y, int w, int h) {

        //clip and fill the selection bar
        g.setClip(x, y, w, h);

        // autoAlpha picks between the variable brightness and a fixed opacity of 100. The clip set
        // above stays in effect for whatever the caller draws next.
        if (autoAlpha) {
            backdrop.drawPanel(g, x, y, w, h, 0x00ffffff, brightness);
            return;
        }
        backdrop.drawPanel(g, x, y, w, h, 0x00ffffff, 100);
    }

    // component overriding

    public final void showNotify() {
        // Called when the canvas becomes visible; sets running and requests a fade through
        // fadeOut.
        System.out.println("--Game showNotify()--");
        running = true;
        fadeOut = true;
    }


    /**
     * Called when the canvas is hidden. Offline games stop running, flags are always reset, and
     * during play (gameState non-zero) outside menus and pause handleMenuAction is invoked.
     */
    public final void hideNotify() {
        System.out.println("--Game hideNotify()--");

        // check if we are disconnected from network
        if (connection == null) {
            running = false;
        }

        resetFlags();

        if (gameState != 0 && !inMenu && !paused) {
            handleMenuAction();
        }
    }

    // dialogs

    public final void setMessageLines(String text, int messageIndex) {

        // The list is cleared, refilled from text by splitLines, then measured. gameOver is set to
        // true on every call.
        synchronized (messages3) {
            messages3.removeAllElements();

            // split parameter "text" to lines
            splitLines(text, messages3);

            dialogIndex = messageIndex;

            gameOver = true;
            int oldWidth = contentWidth;
            contentWidth = 0;        

            for (int i = 0; i < messages3.size(); i++) {
                int width = dialog.measureWidth((String) messages3.elementAt(i));

                if (width > contentWidth) {
                    contentWidth = width;
                }
            }

            // calculate dialog position on canvas
            gridCols = 160 - (contentWidth >> 1);

            // compensate spaces
            gridCols -= dialog.measureWidth(" ");
            contentWidth += dialog.measureWidth("  ");

            // Box height is one lineHeight per line, empty lines included.
            messageHeight = lineHeight * messages3.size();

            // oldWidth is compared with the new padded width.
            if ((oldWidth > contentWidth) && (offsetY > 0)) {
                bonusPending = true;
            }
        }
    }

    // backdrop with dialog messages
    public final void paintMessageList(Graphics g) {

        synchronized (messages3) {
            // Non-zero gameState draws the boxed dialog style with the dialog renderer; zero draws
            // the plain full-width style with font.
            if (gameState != 0) {
                if (!fading) {
                    // paint backdrop
                    backdrop.drawPanel(g, gridCols, turnDelay, contentWidth, messageHeight,  0, 120);

                    g.setColor(0x00000000);
                    g.drawRect(gridCols-1, turnDelay-1, contentWidth+1, messageHeight+1);
                }

                int lc = messages3.size();

                // paint messages
                for (int i = 0; i < lc; i++) {
                    dialog.drawString(g, (String) messages3.elementAt(i), 160, turnDelay + i*lineHeight,
                                Graphics.TOP | Graphics.HCENTER);

                    // During a fade, the overlay is drawn after the text, so alpha controls how
                    // much of each non-empty line shows through; empty lines get no overlay.
                    if (fading && ((String) messages3.elementAt(i)).length() != 0) {

                        backdrop.drawPanel(g,  gridCols, turnDelay + (lineHeight * i), contentWidth, lineHeight,  0, alpha);
                    }
                }
            } else {
                int nl = messages3.size();

                g.setFont(font);

                g.setColor(0);
                // Resetting the clip to the whole area lets the black strip span the full width
                // whatever clip earlier drawing left.
                g.setClip(0,0,320,240);
                g.fillRect(0, turnDelay, 320, nl*fontHeight);

                for (int i = 0; i < nl; i++) {

                    // The white copy is drawn first, one pixel up (and one pixel left when
                    // left-aligned), then the grey copy over it at the base position.
                    if (gameMode == 3) {
                        g.setColor(0x00ffffff);

                        g.drawString((String) messages3.elementAt(i), 
                                        0, 
                                        turnDelay - 1 + i * fontHeight, 
                                        Graphics.TOP | Graphics.LEFT);
                                        
                        g.setColor(0x00888888);

                        g.drawString((String) messages3.elementAt(i), 
                                        1, 
                                        turnDelay  + i * fontHeight, 
                                        Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setColor(0x00ffffff);

                        g.drawString((String) messages3.elementAt(i), 
                                        159, 
                                        turnDelay - 1 + i * fontHeight, 
                                        Graphics.TOP | Graphics.HCENTER);

                        g.setColor(0x00888888);

                        g.drawString((String) messages3.elementAt(i), 
                                        160, 
                                        turnDelay + i * fontHeight, 
                                        Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
        }
    }

    public final void paintInfoFrame(Graphics g) {
        // clipRect only narrows the current clip, so a smaller clip left by earlier drawing still
        // applies. Colour 170 is the RGB value 0x0000AA. The fill reaches one pixel beyond the
        // content on every side, and the outline one pixel further.
        g.clipRect(0, 0, 320, 240);
        g.setColor(170);
        g.fillRect(contentX-1, contentY-1, infoWidth+2, score+2);
        g.setColor(0x00000000);
        g.drawRect(contentX-2, contentY-2, infoWidth+3, score+3);
    }


    // info screen
    public final void paintInfoScreen(Graphics g) {
        // All drawing sits in one try block, so an exception from any step ends this frame's
        // drawing and is only logged, never passed on. The layout is chosen by the static
        // audioMixer's mode.
        try {
            switch (audioMixer.mode) {
                // With no buddies, only the first label is shown, centred. Otherwise each visible
                // row gets an icon and its label.
                case 6: {

                    paintInfoFrame(g);

                    if (buddyCount == 0) {
                        audioMixer.renderer.drawString(g, currentLabels[0], 
                                160, contentY, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }

                    int fontHeightOffset = iconImage.getHeight();

                    for (int i = 0; i < pendingAttacks; i++) {
                        int it = readyCount + i;

                        if (it == actionState && buddyNames.length > 0) {
                            drawBackdrop(g, contentX, contentY + i * lineHeight, infoWidth, lineHeight);
                        }

                        // buddyFlags is indexed under the bound of currentLabels, so it must be at
                        // least as long.
                        if (it < currentLabels.length) {
           
                            // the icon image is a strip; the clip selects one frame
                            g.setClip(contentX, contentY + i * lineHeight, fontHeightOffset, fontHeightOffset);

                            // Shifting the strip left by k times its height shows frame k. Bit 2
                            // with bit 8 gives frame 3, bit 2 alone gives frame 0, and bit 2 clear
                            // gives frame 1.
                            if ((buddyFlags[it] & 2) > 0) {
                                if ((buddyFlags[it] & 8) > 0) {
                                    g.drawImage(iconImage, contentX-(fontHeightOffset*3), contentY + i * lineHeight,
                                                Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.drawImage(iconImage, contentX, contentY + i * lineHeight,
                                                Graphics.TOP | Graphics.LEFT);
                                }
                            } else {
                                g.drawImage(iconImage, contentX-fontHeightOffset, contentY + i * lineHeight,
                                            Graphics.TOP | Graphics.LEFT);
                            }

                            // Selected rows get frame 2 drawn over the same square.
                            if (selectedUnits[0] == it || selectedUnits[1] == it || selectedUnits[2] == it) {
               
                                g.setClip(contentX, contentY + i * lineHeight, fontHeightOffset, fontHeightOffset);
                                g.drawImage(iconImage, contentX - (fontHeightOffset<<1), contentY + i * lineHeight,
                                                Graphics.TOP | Graphics.LEFT);
                            }

                            // Example: icons 10 pixels high and a lineHeight of 12 put the text 17
                            // pixels right of contentX.
                            audioMixer.renderer.drawString(g, currentLabels[it], 
                                    contentX + (fontHeightOffset >> 1) + lineHeight, contentY + i * lineHeight,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    break;
                }
                // Chat view: lines from chatLines, then a dark strip holding the left label as a
                // single button that is always highlighted.
                case 10:
                case 35: {

                    paintInfoFrame(g);

                    // draw list contents
                    for (int i = 0; i < pendingAttacks; i++) {
                        int it = readyCount + i;

                        if (it < chatLines.size()) {
                            audioMixer.renderer.drawString(g, (String) chatLines.elementAt(it), contentX, contentY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    // The strip spans the full 320-pixel width, not just the frame.
                    g.setColor(0, 0, 30);
                    g.fillRect(0, contentY + score, 320, lineHeight);

                    drawBackdrop(g, 160 - (dialog.measureWidth(audioMixer.leftLabel) >> 1), contentY + score, 
                                    dialog.measureWidth(audioMixer.leftLabel)+2, lineHeight);

                    dialog.drawString(g, audioMixer.leftLabel, 160, contentY + score,
                                Graphics.TOP | Graphics.HCENTER);

                    break;
                }
                // Selection lists in which the actionState row is highlighted; case 17 below draws
                // the same way.
                case 11:
                case 36:
                    // draw selection contents
                    paintInfoFrame(g);

                    for (int i = 0; i < pendingAttacks; i++) {
                        int it = readyCount + i;

                        if (it == actionState) {
                            drawBackdrop(g, contentX, contentY + i * lineHeight, infoWidth, lineHeight);
                        }

                        if (it < currentLabels.length) {
                            audioMixer.renderer.drawString(g, currentLabels[it], contentX, contentY + i * lineHeight, 
                                        Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    break;
                case 17:

                    paintInfoFrame(g);

                    for (int i = 0 ; i < pendingAttacks; i++) {
                        int j = readyCount + i;

                        if (j == actionState)

                            drawBackdrop(g, contentX, contentY + i*lineHeight, infoWidth, lineHeight);

                        if (j < currentLabels.length)

                            audioMixer.renderer.drawString(g, currentLabels[j], contentX, contentY + i*lineHeight, 

                                            Graphics.TOP | Graphics.LEFT);
                    }

                    break;
                // Plain list text, centred or left-aligned as audioMixer.centered says, followed
                // by zero, one or two buttons.
                default:
                    // draw list contents
                    paintInfoFrame(g);

                    for (int i = 0; i < pendingAttacks; i++) {
                        int it = readyCount + i;

                        if (it < currentLabels.length) {
                            if (audioMixer.centered) 
                                audioMixer.renderer.drawString(g, currentLabels[it], 160, contentY + (i*lineHeight), Graphics.TOP | Graphics.HCENTER);
                            else audioMixer.renderer.drawString(g, currentLabels[it], contentX, contentY + i*lineHeight, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    if (audioMixer.leftLabel != null && audioMixer.rightLabel == null) { // single centered button

                        g.setColor(80);
                        g.fillRect(contentX, contentY + score, infoWidth, lineHeight);

                        // The highlight is 2 pixels wider than the label and centred on x 160.
                        drawBackdrop(g, 160 - (dialog.measureWidth(audioMixer.leftLabel) >> 1), contentY + score, dialog.measureWidth(audioMixer.leftLabel)+2, lineHeight);

                        dialog.drawString(g, audioMixer.leftLabel, 
                                        160, contentY + score, 
                                        Graphics.TOP | Graphics.HCENTER);

                    } else if (audioMixer.rightLabel != null) {
                        // two buttons, centered in the left and right halves

                        g.setColor(80);
                        g.fillRect(contentX, contentY + score, infoWidth, lineHeight);

                        int k1 = dialog.measureWidth(audioMixer.leftLabel) >> 1;	// center in the left half
                        int k2 = dialog.measureWidth(audioMixer.rightLabel) >> 1;	// center in the right half

                        if (dialogMode == 1) // left half selected				
                            drawBackdrop(g, 80 - k1,  contentY + score, dialog.measureWidth(audioMixer.leftLabel)+2, lineHeight);
                        else drawBackdrop(g, 240 - k2, contentY + score, dialog.measureWidth(audioMixer.rightLabel)+2, lineHeight);

                        // Buttons are centred on x 80 and x 240. Example: a 30-pixel left label
                        // gives k1 = 15, so it is drawn from x 65 and its highlight spans 65 to
                        // 97.
                        dialog.drawString(g, audioMixer.leftLabel, 
                                        80 - k1, contentY + score, 
                                        Graphics.TOP | Graphics.LEFT);

                        dialog.drawString(g, audioMixer.rightLabel,
                                        240 - k2, contentY + score,
                                        Graphics.TOP | Graphics.LEFT);
                    }

                    // paint the count-down
                    if (audioMixer.counter > 0 && audioMixer.leftLabel != null) {

                        // With two buttons, the count sits centred between them. With one, it
                        // starts at 160 plus the label width, half a label width past the button's
                        // right edge; a 30-pixel label puts it at x 190, while the button ends at
                        // 175.
                        if (audioMixer.rightLabel != null) {
                            dialog.drawString(g, new Integer(autoSelectTimer).toString(), 160, contentY + score, Graphics.TOP | Graphics.HCENTER);
                        } else dialog.drawString(g, new Integer(autoSelectTimer).toString(), 160 + dialog.measureWidth(audioMixer.leftLabel) , contentY + score, Graphics.TOP | Graphics.LEFT);

                    }

                    break;
            }

            // Corner markers: clipping to a 10 by 10 square picks one frame of markerImage. The
            // top-right marker shows the frame 40 pixels into the strip, and the bottom-right
            // marker shows the first frame.
            if (audioMixer.hasIcons) {
                if (audioMixer.iconLeft) {
                    g.setClip(contentX + infoWidth -10, contentY, 10, 10);
                    g.drawImage(markerImage, contentX+infoWidth - 10-40, contentY, Graphics.TOP | Graphics.LEFT);
                }

                if (audioMixer.iconRight) {
                    g.setClip(contentX + infoWidth - 10, contentY + score - 10, 10, 10);
                    g.drawImage(markerImage, contentX + infoWidth - 10, contentY + score - 10, Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (Exception ex) {
            System.out.println("Game.renderInfoScreen exception: " + ex);
            ex.printStackTrace();
        }
    }

    // info screen without buttons
    public final void showHighscoreTable(String text, int messageIndex) {

        System.out.println("infoScreenHighscoreTable()");

        // Builds a button-less, left-aligned dialog whose mode is the caller's messageIndex, and
        // queues it through enqueueDialog without calling showCurrentDialog.
        AudioMixer mixer = new AudioMixer();

        // nothing can be selected here
        mixer.leftLabel = null;
        mixer.rightLabel = null;

        mixer.renderer = dialog;
        mixer.message = text;	
        mixer.counter = 0;
        mixer.mode = messageIndex;
        mixer.centered = false;
        enqueueDialog(mixer);
    }

    // customize up/down arrow dialogs
    public final void showUpDownPrompt(String text) {
        System.out.println("infoScreenHighscoreTable()");

        AudioMixer mixer = new AudioMixer();

        // only offer the steps that stay inside the range
        if (actionCount == 1) {
            // The looked-up text has the digits 10 appended. Example: with actionCount 995, 995 +
            // 10 = 1005 is at least 1000, so only the up label is set and the dialog has one
            // button.
            mixer.leftLabel = strings.get("DWN") + 10;
        } else if (actionCount + 10 >= 1000) {
            mixer.leftLabel = strings.get("UP") + 10;
        } else {
            mixer.leftLabel = strings.get("UP") + 10;
            mixer.rightLabel = strings.get("DWN") + 10;
        }

        // Unlike the other builders, this one queues the dialog and then shows the current dialog
        // at once.
        mixer.style = 1;

        mixer.renderer = dialog;

        mixer.message = text;
        mixer.counter = 0;
        mixer.centered = false;
        mixer.mode = 42;

        enqueueDialog(mixer);

        showCurrentDialog();
    }

    // appends a notice to the dialog queue, shown at once if it is the only one
    public final void queueDialog(String text, TextRenderer renderer, int timeOut, boolean center, boolean disable) {
        // text is a key looked up in strings, not literal text. disable drops the OK button, and
        // timeOut becomes the countdown counter.
        AudioMixer mixer = new AudioMixer();
        if (disable) {
            mixer.leftLabel = null;
        } else {
            mixer.leftLabel = strings.get("OK");
        }
        mixer.rightLabel = null;
        mixer.message = strings.get(text);
        mixer.renderer = renderer;
        mixer.counter = timeOut;
        mixer.mode = 0;
        mixer.centered = center;
        dialogQueue.addElement(mixer);
        // A size of 1 means the queue was empty before this call, so nothing else is showing;
        // otherwise the notice waits its turn.
        if (dialogQueue.size() == 1) {
            showCurrentDialog();
        }
    }

    // yes/no question placed in front of the dialog queue
    public final void showYesNoConfirm() {

        // Inserting at index 0 puts the question ahead of everything already queued, and
        // showCurrentDialog is called at once.
        AudioMixer mixer = new AudioMixer();

        mixer.leftLabel = strings.get("Y");
        mixer.rightLabel = strings.get("N");

        mixer.message = strings.get("RQG");
        mixer.renderer = dialog;
        mixer.style = 2;
        mixer.counter = 0;
        mixer.mode = 1;
        dialogQueue.insertElementAt(mixer, 0);
        showCurrentDialog();
    }

    // yes/no question
    public final void showConfirmLeave() {

        // Appended after any queued dialogs, yet showCurrentDialog is called right away.
        AudioMixer mixer = new AudioMixer();
        mixer.leftLabel = strings.get("Y");
        mixer.rightLabel = strings.get("N");
        mixer.message = strings.get("RLL");
        mixer.renderer = dialog;
        mixer.style = 2;
        mixer.counter = 0;
        mixer.mode = 23;
        enqueueDialog(mixer);
        showCurrentDialog();
    }

    // notice with an OK button and a count-down
    public final void showTimedOkNotice() {

        // A counter of 5 starts a countdown that paintInfoScreen prints beside the OK button.
        AudioMixer mixer = new AudioMixer();
        mixer.leftLabel = strings.get("OK");
        mixer.message = strings.get("RTM");
        mixer.renderer = dialog;
        mixer.counter = 5;
        mixer.mode = 45;
        enqueueDialog(mixer);
        showCurrentDialog();
    }

    /**
     * Two-button question appended through enqueueDialog and shown at once.
     */
    public final void showRestartPrompt() {

        AudioMixer mixer = new AudioMixer();
        mixer.leftLabel = strings.get("Y");
        mixer.rightLabel = strings.get("N");
        mixer.message = strings.get("RBH");
        mixer.renderer = dialog;
        mixer.style = 2;
        mixer.counter = 0;
        mixer.mode = 34;
        enqueueDialog(mixer);
        showCurrentDialog();
    }


    public final void showNoAccountNotice(){
        // The looked-up text goes to queueDialog with no timeout, centred, and with an OK button.
        queueDialog(strings.get("NAID"), dialog, 0, true, false);
    }

    /**
     *Two-button dialog drawn with the alert renderer.
     */
    public final void showReplayPrompt() {
        // Queued only; unlike the yes/no prompts above, it does not call showCurrentDialog.
        AudioMixer mixer = new AudioMixer();
        mixer.leftLabel = strings.get("Y");
        mixer.rightLabel = strings.get("CAN");
        mixer.message = strings.get("REP");
        mixer.renderer = alertScreen;
        mixer.style = 2;
        mixer.counter = 0;
        mixer.mode = 4;
        enqueueDialog(mixer);
    }


    public final void showDefeatDialog() {

        // Single-button dialog queued without being shown at once.
        AudioMixer mixer = new AudioMixer();
        mixer.message = strings.get("DEF");
        mixer.leftLabel = strings.get("OJE");
        mixer.rightLabel = null;
        mixer.renderer = dialog;
        mixer.style = 1;
        mixer.counter = 0;
        mixer.mode = 2;
        enqueueDialog(mixer);
    }

    /**
     *Shows the given text with an OK button.
     */
    public final void showOkMessage(String s) {

        // s is shown as given and is not looked up as a key, unlike queueDialog's text.
        AudioMixer mixer = new AudioMixer();
        mixer.message = s;
        mixer.leftLabel = strings.get("OK");
        mixer.rightLabel = null;
        mixer.renderer = dialog;
        mixer.style = 1;
        mixer.counter = 0;
        mixer.mode = 5;
        enqueueDialog(mixer);
    }

    /**
     * Button-less notice with the name placed in front of the looked-up text, pushed to the front
     * of the queue and shown at once.
     */
    public final void showNotOwnedNotice(String name) {

        AudioMixer mixer = new AudioMixer();
        mixer.leftLabel = null;
        mixer.rightLabel = null;
        mixer.renderer = dialog;
        mixer.message = name + " " + strings.get("NOS");
        mixer.counter = 0;
        mixer.mode = 9;
        mixer.centered = false;
        dialogQueue.insertElementAt(mixer, 0);
        showCurrentDialog();
    }

    /**
     * Two labels with style 1, queued without being shown at once.
     */
    public final void showRetryPrompt() {

        AudioMixer mixer = new AudioMixer();
        mixer.leftLabel = strings.get("Y");
        mixer.rightLabel = strings.get("N");
        mixer.message = strings.get("TRY");
        mixer.renderer = dialog;
        mixer.style = 1;
        mixer.counter = 0;
        mixer.mode = 48;
        enqueueDialog(mixer);
    }


    /**
     * Same pattern as showNotOwnedNotice, under mode 43.
     */
    public final void showNoRoomNotice(String name) {

        AudioMixer mixer = new AudioMixer();
        mixer.leftLabel = null;
        mixer.rightLabel = null;
        mixer.renderer = dialog;
        mixer.message = name + " " + strings.get("NOR");
        mixer.counter = 0;
        mixer.mode = 43;
        mixer.centered = false;
        dialogQueue.insertElementAt(mixer, 0);
        showCurrentDialog();
    }

    /**
     * Mode 6 is the value paintInfoScreen lays out as the buddy list. The message text is set here
     * only when buddyCount is 0, and the notice goes to the front of the queue.
     */
    public final void showNoBagNotice() {

        AudioMixer mixer = new AudioMixer();
        mixer.renderer = dialog;
        if (buddyCount == 0) {
            mixer.message = strings.get("NOB");
        } 
        mixer.style = 1;
        mixer.counter = 0;

        mixer.mode = 6;
        dialogQueue.insertElementAt(mixer, 0);
        showCurrentDialog();
    }

}
