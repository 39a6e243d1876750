/*
 * Runs a multiplayer grid game drawn with the MIDP lcdui Graphics: players claim cells of a map,
 * place towers and castle markers, and exchange their state as byte messages. Almost all state is
 * static and shared. The cells grid is guarded by synchronizing on cells, and the rectangle
 * minCol..maxCol, minRow..maxRow bounds every scan of the local player's area. highlightReachable
 * seeds tryClaimCell, which runs the recursive isConnectedTo and then repaintMarkedCells. endTurn
 * sends the local state through sendGameState, loadGameState applies each received message, and
 * checkAllDone moves on once every enabled player is finished.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable, GameListener
{
public int cursorRow;
public int retries;
public static int counter;
public static String[][] textTable;
public static byte selection;
public static byte subState;
public static byte menuIndex;
private static int tickCounter;
public static byte gameState;
public static long timestamp;
public static byte option;
public static boolean paused = false;
public static int frameCount;
public static boolean soundOn;
public PhotonClient client;
public Connection connection;
public static boolean connected;
public static long startTime;
public String connectionUrl = "cns2://a=torrivex;b=None-DE";
public static byte playerCount = 4;
public static boolean isHost;
/**
 * Neighbour deltas indexed 0..7. isConnectedTo reads dx at one index and dy at another and steps
 * the two indices in opposite directions, so the pair circles the eight neighbours, starting at
 * (-1,-1) when both indices are 0.
 */
public static final byte[] edgeOffsets = {
    -1, -1, -1, 0, 1, 1, 1, 0
};
public byte startX = 0;
public byte startY = 0;
/**
 * Cell types indexed [row][col]; every access in this class synchronizes on the array.
 * highlightReachable skips types 30 and above, and isConnectedTo fills through type 1 and fails on
 * emptyCell.
 */
public byte[][] cells;
/**
 * Temporary flags set by isConnectedTo. repaintMarkedCells turns each flagged cell into emptyCell
 * and clears the flag, while clearMarkedCells drops the flags after a failed search.
 */
public boolean[][] marked;
public static boolean[] alive;
public static boolean[] joined;
/**
 * Per-player status indexed by player number minus one; endTurn sets 2 for the local player and
 * playIntro sets 5.
 */
public static byte[] playerStatus = new byte[4];
public static boolean[] playerReady;
public static boolean hasStarted = false;
public static int bonusCount = 0;
public static int mapNumber = 1;
public static int powerLevel = 0;
public static int cycleCount = 0;
public boolean isLoaded = false;
public static Marker player;
public static Vector levels;
public static Vector cannonList;
public static Vector unitList;
/**
 * Towers of each player in the order they were added; the used-cannon indices in a state message
 * are positions in these lists.
 */
public static Vector[] cannonsPerPlayer;
public static Vector effectList2;
/**
 * Towers placed since the last sendGameState, which sends them and then empties the list.
 */
public static Vector messages;
/**
 * Integer indices of used cannons waiting to be sent.
 */
public static Vector messages2;
/**
 * Integer indices into levels of captured castles waiting to be sent.
 */
public static Vector newWallIds;
public static Vector attackList;
public static Vector allPieces;
public static byte builtCount;
public static byte phase;
public static int roundTime;
public static int mapCols;
public static int mapRows;
/**
 * 5x5 scratch grid for highlightReachable, indexed [row][col], with the target cell at [2][2].
 */
private static boolean[][] shapeMask;
public static byte localPlayer = 0;
/**
 * 1-based number of the local player. Per-player arrays are indexed with localPlayerNo - 1, and
 * mapGrid stores these numbers as the owner of each cell.
 */
public static byte localPlayerNo;
/**
 * Inclusive bounds of the area that every scan of the local player's cells covers.
 */
public static byte minCol;
public static byte minRow;
public static byte maxCol;
public static byte maxRow;
public static int ownedCellCount;
/**
 * Cell type written into every cell a successful claim covers.
 */
public static byte emptyCell;
public static int money;
public static int spent = 0;
public static boolean boardDirty;
public static Image backBuffer;
public static Image iconSheet;
public static Image bufferImage;
public static Graphics graphics;
public static int fadeValue = 0;
public static int scrollOffset;
public Screen alertScreen;
public static int[] unitCosts = new int[6];
public byte costIndex;
public boolean dirty = false;
/**
 * Owner player number of each cell, indexed [row][col].
 */
public static byte[][] mapGrid;
public static Vector effectList;
public boolean needRepaint = false;
/**
 * Per-player countdown, set to 3 by markPlayerFinished.
 */
public byte[] cooldowns;
public static byte gameMode2;
public static int bonusKind;
public static int stageIndex;
public static byte[][] collisionGrid;
public int[] scores;
public int[] powerLevels;
public static byte nextState;
public static boolean bonusRound;
public boolean firstCastleBuilt = false;
public static byte[] cannonCounts;
public static byte difficulty4;
public static boolean[] enabledTeams;
public static final Object stateLock;
public static LanguageLoader strings;
public static Action audio;
/**
 * Image offsets read from the header of /img/img.dat on the first loadImageFromPack call and kept
 * for later calls; a zero entry means no image at that index.
 */
public static int[] imageOffsets;

    /**
     * Sends the local player's state to the others.
     * Sections are closed by -101; -111 flags a player that is already done.
     */
    public final void sendGameState() {
        hasStarted = true;
        System.gc();
        // The buffer is sized for the largest possible message: three bytes per owned cell, new
        // tower, castle marker and unused marker, one byte per used cannon and captured castle,
        // plus the score and section ends. The copy at the end trims it to the bytes actually
        // written.
        int size = 3 * ownedCellCount
                + 3 * messages.size()
                + 3 * effectList.size()
                + messages2.size()
                + newWallIds.size()
                + 3 * attackList.size()
                + 4
                + 6;
        byte gamemode[] = new byte[size];

        int index = 0;

        // Byte 0 stays 0; loadGameState starts reading at index 1.
        gamemode[index] = 0;
        index++;
        // The score goes out big-endian in four bytes, so 300 is sent as 0, 0, 1, 44.
        gamemode[index] = (byte) ((scores[localPlayerNo - 1] & 0xff000000) >> 24);
        index++;
        gamemode[index] = (byte) ((scores[localPlayerNo - 1] & 0x00ff0000) >> 16);
        index++;
        gamemode[index] = (byte) ((scores[localPlayerNo - 1] & 0x0000ff00) >> 8);
        index++;
        gamemode[index] = (byte) (scores[localPlayerNo - 1] & 0x000000ff);
        index++;
        gamemode[index] = -101; // score - done
        index++;

        // owned cells that are empty or built on
        synchronized (cells) {
            // Each owned cell that is emptyCell or has a type from 30 to 45 is sent as row, column
            // and type.
            for (int i = minRow; i <= maxRow; i++) {
                for (int p = minCol; p <= maxCol; p++) {
                    byte cell = cells[i][p];
                    if (mapGrid[i][p] == localPlayerNo && (cell == emptyCell || cell >= 30 && cell <= 45)) {
                        gamemode[index] = (byte) i;
                        gamemode[index + 1] = (byte) p;
                        gamemode[index + 2] = cell;
                        index += 3;
                    }
                }
            }
        }

        gamemode[index] = -101; // cells - done
        index++;
        // A ready player sends only the score and cells followed by -111, so the receiver sets its
        // ready flag and reads no further.
        if (playerReady[localPlayerNo - 1]) {
            gamemode[index] = -111; // done-flag
            index++;
        } else {
            // The level is sent plus one, and the same value is stored for the local player.
            gamemode[index] = (byte) (powerLevel + 1);
            powerLevels[localPlayerNo - 1] = (byte) (powerLevel + 1);
            index++;

            // Messages: newly placed cannons
            for (int i = 0; i < messages.size(); i++) {
                Tower c = (Tower) messages.elementAt(i);
                gamemode[index] = c.type;
                // Pixel positions are sent as tile numbers (divided by 8); loadGameState shifts
                // them back.
                gamemode[index + 1] = (byte) (c.posX >> 3);
                gamemode[index + 2] = (byte) (c.posY >> 3);
                index += 3;
            }
            messages.removeAllElements();

            gamemode[index] = -101; // Messages - done
            index++;

            // Castle marker
            for (int i = 0; i < effectList.size(); i++) {
                Walker c = (Walker) effectList.elementAt(i);
                gamemode[index] = c.tileX;
                gamemode[index + 1] = ((GridPiece) c).tileY;
                gamemode[index + 2] = c.group;
                index += 3;
            }

            gamemode[index] = -101; // Castle-Marker - done
            index++;

            // used cannons
            for (int i = 0; i < messages2.size(); i++) {
                gamemode[index] = ((Integer) messages2.elementAt(i)).byteValue();
                index++;
            }
            messages2.removeAllElements();

            gamemode[index] = -101; // used cannons - done
            index++;

            // captured castles
            for (int i = 0; i < newWallIds.size(); i++) {
                gamemode[index] = ((Integer) newWallIds.elementAt(i)).byteValue();
                index++;
            }

            newWallIds.removeAllElements();

            gamemode[index] = -101; // captured castles - done
            index++;

            // Castle markers of this player that weren't used.
            for (int i = 0; i < attackList.size(); i++) {
                Walker c;
                if (!(c = (Walker) attackList.elementAt(i)).pressed && c.group == localPlayerNo) {
                    gamemode[index] = c.tileX;
                    gamemode[index + 1] = ((GridPiece) c).tileY;
                    gamemode[index + 2] = c.frame;
                    index += 3;
                }
            }

            gamemode[index] = -101; // unused castle markers - done
            index++;

        }

        byte[] gamemode2 = new byte[index];
        gamemode2[0] = 0;
        for (int i = 1; i < index; i++) {
            gamemode2[i] = gamemode[i];
        }

        // The trimmed copy holds exactly index bytes, so the receiver sees the array end right
        // after the last section.
        connection.send(gamemode2);

        markLocalActive();

    }

    /**
     * Applies one message from player group (1-based) in the order sendGameState writes it. Every
     * section ends at a -101 byte or at the array end. A truncated triple, an out-of-range index
     * or a missing section makes it return early, keeping whatever was already applied. For
     * example, a ready player's message of score, cells and -111 updates the cells and sets
     * playerReady, but leaves the tower lists untouched.
     */
    public final void loadGameState(byte gameState[], byte group) {

        if (gameState.length < 6) {
            return;
        }

        filterSingleWalls2(group);

        int index = 1;

        // score
        setPlayerScore(group, ((gameState[1] & 255) << 24) + ((gameState[2] & 255) << 16) + ((gameState[3] & 255) << 8) + (gameState[4] & 255));
        index += 4;

        // score - done
        index++;

        // cells
        for (; hasEntry(gameState, index); index += 3) {
            if (index + 2 >= gameState.length) {
                return;
            }
            // Bytes are signed, so any negative row or column is rejected by the range check
            // below.
            int row = gameState[index];
            int col = gameState[index + 1];
            if (row < 0 || row >= cells.length || col < 0 || col >= cells[row].length) {
                return;
            }
            setCellType(col, row, gameState[index + 2]);
        }
        if (index >= gameState.length) {
            return;
        }

        // cells - done
        index++;

        if (index < gameState.length && gameState[index] == -111) {
            // done - flag
            playerReady[group - 1] = true;
            return;
        }

        if (index >= gameState.length) {
            return;
        }
        // The raw value is stored, that is, the sender's powerLevel plus one.
        powerLevels[group - 1] = gameState[index];
        index++;

        // new cannons
        for (; hasEntry(gameState, index); index += 3) {
            if (index + 2 >= gameState.length) {
                return;
            }
            Tower c;
            byte cType = gameState[index];
            if (cType < 0 || cType >= unitCosts.length) {
                return;
            }
            // Tile numbers back to pixels: tile 5 becomes x = 40.
            int x = gameState[index + 1] << 3;
            int y = gameState[index + 2] << 3;

            // Received towers start inactive and go into cannonList and the sender's per-player
            // list. The order of that list defines the indices the used-cannon section refers to.
            c = new Tower(this, x, y, cType, group);

            c.owner = group;
            c.active = false;

            cannonList.addElement(c);
            new StringBuffer().append("cannon added at x=").append(x).append("  y=").append(y).toString();
            cannonsPerPlayer[group - 1].addElement(c);
        }
        if (index >= gameState.length) {
            return;
        }

        index++;

        // Castle - Marker.
        for (; hasEntry(gameState, index); index += 3) {
            if (index + 2 >= gameState.length) {
                return;
            }
            // The sent third byte goes to the Walker constructor, while frame records the sending
            // player's number.
            Walker c = new Walker(gameState[index] * 8, gameState[index + 1] * 8, this, gameState[index + 2]);
            c.frame = group;
            attackList.addElement(c);
            allPieces.addElement(c);
        }
        if (index >= gameState.length) {
            return;
        }
        index++;

        // used cannons
        for (; hasEntry(gameState, index); index++) {
            int cannon = gameState[index];
            if (cannon < 0 || cannon >= cannonsPerPlayer[group - 1].size()) {
                return;
            }
            // Each index picks a tower of the sender added by earlier messages and sets its placed
            // flag.
            Tower c = (Tower) cannonsPerPlayer[group - 1].elementAt(cannon);
            c.placed = true;
        }
        if (index >= gameState.length) {
            return;
        }

        index++;

        // captured castles
        for (; hasEntry(gameState, index); index++) {
            int castle = gameState[index];
            if (castle < 0 || castle >= levels.size()) {
                return;
            }
            Castle c = (Castle) levels.elementAt(castle);
            c.captured = true;
        }
        if (index >= gameState.length) {
            return;
        }

        index++;

        // unused castle markers
        for (; hasEntry(gameState, index); index += 3) {
            if (index + 2 >= gameState.length) {
                return;
            }
            // Unused markers get the sender as group and the sent frame. A marker is skipped if
            // effectList already holds one on the same tile.
            Walker c = new Walker(gameState[index] * 8, gameState[index + 1] * 8, this, group);
            c.frame = gameState[index + 2];
            // only add it if it isn't on effectList yet.
            boolean addable = true;
            for (int i = 0; i < effectList.size(); i++) {
                GridPiece b;
                if ((b = (Walker) effectList.elementAt(i)).tileX == c.tileX && b.tileY == ((GridPiece) c).tileY) {
                    addable = false;
                }
            }
            if (addable) {
                attackList.addElement(c);
            }
        }
    }

    /**
     * True while index is inside data and not on a -101 section end; every section loop of
     * loadGameState stops on this test.
     */
    private static boolean hasEntry(byte[] data, int index) {
        return index < data.length && data[index] != -101;
    }

    /**
     * Starts the 3-step countdown for player p (1-based) and requests a repaint.
     */
    public final void markPlayerFinished(int p) {
        needRepaint = true;
        cooldowns[p - 1] = 3;
    }

    public final void clearMarkedCells() {
        for (int y = minRow; y <= maxRow; y++) {
            for (int x = minCol; x <= maxCol; x++) {
                marked[y][x] = false;
            }
        }
    }

    /**
     * Marks the 5x5 neighbourhood of the given cell around the given shape
     * and tries to claim the marked cells.
     */
    public final void highlightReachable(int col, int row, byte shape, byte orientation) {
        synchronized (marked) {
            // The window spans columns col-2..col+2 and rows row-2..row+2, so window index hx maps
            // to column col - 2 + hx.
            int colMin = 0;
            int rowMin = 0;
            int colMax = 4;
            int rowMax = 4;
            int hx;
            int hy;
            clearBooleanGrid(shapeMask);

            // narrow the window at the borders of the area
            if (col == minCol) {
                colMin = 2;
            }
            if (col == minCol + 1) {
                colMin = 1;
                System.out.println("colMin = 1");
            }
            if (col == maxCol) {
                colMax = 2;
            }
            if (col == maxCol - 1) {
                colMax = 3;
            }
            if (row == minRow) {
                rowMin = 2;
            }
            if (row == minRow + 1) {
                rowMin = 1;
            }
            if (row == maxRow) {
                rowMax = 2;
            }
            if (row == maxRow - 1) {
                rowMax = 3;
            }
            // mark cells next to the shape
            for (hy = rowMin; hy <= rowMax; hy++) {
                for (hx = colMin; hx <= colMax; hx++) {
                    if (hy >= 2 && hx >= 2 && Marker.shapes[shape][orientation][hy - 2][hx - 2]) {
                        shapeMask[hy][hx] = true;
                    } else if (hy >= 2 && hx != 0 && hx != 4 && Marker.shapes[shape][orientation][hy - 2][hx - 1]) {
                        shapeMask[hy][hx] = true;
                    } else if (hy >= 2 && hx <= 2 && Marker.shapes[shape][orientation][hy - 2][hx]) {
                        shapeMask[hy][hx] = true;
                    } else if (hx >= 2 && hy != 4 && hy != 0 && Marker.shapes[shape][orientation][hy - 1][hx - 2]) {
                        shapeMask[hy][hx] = true;
                    } else if (hx < 3 && hy != 0 && hy != 4 && Marker.shapes[shape][orientation][hy - 1][hx]) {
                        shapeMask[hy][hx] = true;
                    } else if (hy <= 2 && hx >= 2 && Marker.shapes[shape][orientation][hy][hx - 2]) {
                        shapeMask[hy][hx] = true;
                    } else if (hy <= 2 && hx != 0 && hx != 4 && Marker.shapes[shape][orientation][hy][hx - 1]) {
                        shapeMask[hy][hx] = true;
                    } else if (hy <= 2 && hx <= 2 && Marker.shapes[shape][orientation][hy][hx]) {
                        shapeMask[hy][hx] = true;
                    }
                }
            }
            // drop cells whose type is 30 or above
            for (hy = rowMin; hy <= rowMax; hy++) {
                for (hx = colMin; hx <= colMax; hx++) {
                    // Window cell (hx, hy) stands for map cell (col - 2 + hx, row - 2 + hy).
                    if (getCellType(col - 2 + hx, row - 2 + hy) >= 30) {
                        shapeMask[hy][hx] = false;
                    }
                }
            }
            boolean cont;

            // thin out connected runs of marked cells, keeping only their last cell
            for (hy = rowMin; hy <= rowMax; hy++) {
                for (hx = colMin; hx <= colMax; hx++) {
                    int lastX = hx;
                    int lastY = hy;
                    cont = false;
                    // The walk clears each cell it leaves, preferring right, down, left, then up.
                    // Three marked cells in a row keep only the rightmost, so tryClaimCell runs
                    // once per run rather than once per cell.
                    while (cont == false && shapeMask[lastY][lastX]) {
                        if (lastX < colMax && shapeMask[lastY][lastX + 1]) { // Move to right neighbour.
                            shapeMask[lastY][lastX] = false;
                            lastX++;
                        } else if (lastY < rowMax && shapeMask[lastY + 1][lastX]) { // Move to bottom neighbour.
                            shapeMask[lastY][lastX] = false;
                            lastY++;
                        } else if (lastX > colMin && shapeMask[lastY][lastX - 1]) { // Move to left neighbour.
                            shapeMask[lastY][lastX] = false;
                            lastX--;
                        } else if (lastY > rowMin && shapeMask[lastY - 1][lastX]) { // Move to top neighbour.
                            shapeMask[lastY][lastX] = false;
                            lastY--;
                        } else {
                            cont = true;
                        }
                    }
                }
            }

            // apply
            for (hy = rowMin; hy <= rowMax; hy++) {
                for (hx = colMin; hx <= colMax; hx++) {
                    // Each surviving cell seeds one claim attempt at its map position.
                    if (shapeMask[hy][hx]) {
                        tryClaimCell((byte) (col - 2 + hx), (byte) (row - 2 + hy));

                    }
                }
            }
        }
    }

    /**
     * Only a cell owned by the local player with type 1 or emptyCell qualifies. On success the
     * flood's marks become emptyCell through repaintMarkedCells. On failure the partial marks are
     * cleared so they cannot leak into the next attempt.
     */
    public final boolean tryClaimCell(byte col, byte row) {
        byte old = getCellType(col, row);
        if (mapGrid[row][col] == localPlayerNo && (old == 1 || old == emptyCell)) {
            // start the search from the nearer edge
            if (col - minCol <= maxCol - col) {
                startX = 0;
            } else {
                startX = 4;
            }

            if (row - minRow <= maxRow - row) {
                startY = 0;
            } else {
                startY = 4;
            }
            if (isConnectedTo(col, row)) {
                repaintMarkedCells();
                return true;

            }
            clearMarkedCells();
        }
        return false;

    }

    /**
     * Takes (col, row) while the array is indexed [row][col].
     */
    public final void setCellType(int col, int row, byte type) {
        synchronized (cells) {
            cells[row][col] = type;
        }
    }

    /**
     * Returns 127 for any position outside the whole map; isConnectedTo treats that value as
     * leaving the area.
     */
    public final byte getCellTypeSafe(int x, int y) {

        if (x >= mapCols || x < 0 || y >= mapRows || y < 0) {
            return 127;
        }
        synchronized (cells) {
            return cells[y][x];
        }

    }

    /**
     * Has no bounds check, so callers must pass coordinates inside the map.
     */
    public final byte getCellType(int x, int y) {
        synchronized (cells) {
            return cells[y][x];
        }
    }

    /**
     * Converts every marked cell of the area to emptyCell and redraws it, moving paintX and paintY
     * 8 pixels per cell in step with the loops.
     */
    public final void repaintMarkedCells() {
        int paintX = minCol << 3;   // screen x of cell at col minCol
        int paintY = minRow << 3;
        synchronized (cells) {

            Graphics gc = graphics;

            for (byte row = minRow; row <= maxRow; row++) {
                for (byte col = minCol; col <= maxCol; col++) {


                    if (marked[row][col]) {

                        marked[row][col] = false;   // clear temporary mark.
                        cells[row][col] = emptyCell;

                        if (gameState != 10) {
                            // Cells alternate between the colours held in cursorRow and retries in
                            // a checkerboard; (0,0) and (1,1) take the first.
                            if (col % 2 == row % 2) {
                                gc.setColor(cursorRow);
                            } else {
                                gc.setColor(retries);
                            }

                            synchronized (backBuffer) {
                                gc.setClip(paintX, paintY, 8, 8);
                                graphics.fillRect(paintX, paintY, 8, 8);
                            }

                        } else {
                            // In gameState 10 the cell is drawn from iconSheet instead of being
                            // filled.
                            drawSprite(iconSheet, 96, paintX, paintY, 8, 8);
                        }

                        // Towers covering the cell and local castles at it are drawn again over
                        // the fresh fill.
                        if (isBlocked(col, row)) {
                            int v = unitList.size();
                            for (int i = 0; i < v; i++) {
                                Tower c;
                                if ((c = (Tower) unitList.elementAt(i)).occupiesCell(col, row)) {
                                    synchronized (backBuffer) {
                                        c.render(graphics, 0, 0);
                                    }
                                }
                            }
                            int l = levels.size();
                            for (int i = 0; i < l; i++) {
                                Castle castle;

                                if ((castle = (Castle) levels.elementAt(i)).imageIndex == localPlayerNo && castle.isAt(col, row)) {
                                    synchronized (backBuffer) {
                                        graphics.setClip(castle.x, castle.y, 16, 16);
                                        castle.render(graphics, 0, 0);
                                    }
                                    // The first time a castle is reached while not captured, it is
                                    // flipped and counted in builtCount. firstCastleBuilt is set
                                    // only when this is the first such castle and isLoaded is set.
                                    if (!castle.flipped && !castle.captured) {
                                        if (builtCount == 0 && isLoaded) {
                                            firstCastleBuilt = true;
                                        }
                                        castle.flipped = true;
                                        builtCount++;
                                        if (difficulty4 == 1) {
                                            audio.play(1);
                                        }
                                    }
                                }
                            }
                        }


                    }
                    paintX += 8;

                }
                paintX = minCol << 3;
                paintY += 8;
            }
        }

    }

    /**
     * When isHost is set, sends the single byte 4 and returns, first giving the local player
     * status 5 if loaded. Otherwise it queues two dialogs on the first bonus stage.
     */
    public final void playIntro() {
        if (isHost) {
            if (isLoaded) {
                playerStatus[localPlayerNo - 1] = 5;
            }
            byte blockstart[] = new byte[1];
            blockstart[0] = 4;
            connection.send(blockstart);
            return;
        }
        if (bonusRound && stageIndex == 1 && bonusCount == 1) {
            queueDialog(strings.translate("T13"), alertScreen, 0, false, false);
            queueDialog(strings.translate("T14"), alertScreen, 0, false, false);
        }
    }

    /**
     * Picks a random localPlayer value, then starts a RefreshThread on this canvas.
     */
    public final void startTimerThread() {
        localPlayer = (byte) randomInt(0, 8);
        new RefreshThread(this).start();
    }

    /**
     * Follows the surrounding cells of the given one and marks it;
     * fails when the search reaches an empty cell or leaves the player's area.
     */
    public final boolean isConnectedTo(byte x, byte y) {
        byte cellID;

        // A position outside the map (127) or a cell owned by another player ends the search with
        // false.
        if ((cellID = getCellTypeSafe(x, y)) != 127 && mapGrid[y][x] == localPlayerNo) {
            // Already-marked cells count as reached, which keeps the recursion from revisiting
            // cells.
            if (marked[y][x]) {
                return true;
            }
            if (cellID == emptyCell) {
                return false;
            }
            // Any owned type other than 1 and emptyCell stops the walk and counts as a border,
            // returning true.
            if (cellID == 1) {
                int outerX = startX;
                int outerY = startY;
                marked[y][x] = true;

                // Nine steps visit the eight neighbours clockwise and then the first one again.
                // With both indices at 0 the offsets are (-1,-1), (0,-1), (1,-1), (1,0), (1,1),
                // (0,1), (-1,1), (-1,0), (-1,-1). One failing neighbour fails the whole search and
                // leaves the earlier marks for the caller to clear.
                for (int i = 0; i <= 8; i++) {
                    if (!isConnectedTo((byte) (x + edgeOffsets[outerX]), (byte) (y + edgeOffsets[outerY]))) {
                        return false;
                    }
                    if (--outerX == -1) {
                        outerX = 7;
                    }
                    if (++outerY == 8) {
                        outerY = 0;
                    }

                }
            }
            return true;
        }
        return false;
    }

    /**
     * places a cannon on player's board.
     */
    public final boolean placeCannon(int mouseX, int mouseY, byte type) {
        // player.fits must be set beforehand. It is reset at the end unless the placement ends the
        // turn.
        if (!player.fits) {
            return false;
        }
        Tower c;

        c = new Tower(this, mouseX, mouseY, type, localPlayerNo);

        addWall(c);

        // The tower's pixel rectangle is converted to tiles, so a 16x16 tower at (24, 40) covers
        // 2x2 tiles starting at column 3, row 5.
        markRegion((byte) (c.posX >> 3), (byte) (c.posY >> 3),
                (byte) (c.width >> 3), (byte) (c.height >> 3));

        c.render(graphics, 0, 0);

        // only the host collects new cannons for the next state message
        if (isHost) {
            messages.addElement(c);
        }

        money -= unitCosts[type];
        spent += unitCosts[type];

        updateStatusText();

        boardDirty = true;

        if (!isHost && gameMode2 == 4 && bonusKind == c.type && isWinConditionMet()) {

            beginSession(500, 1, (byte) 32); // game has been won.

        } else {
            // Beyond lacking money for the cheapest type, the turn also ends when hasOpenSquare
            // fails and money is under 120 without isHost or under 50 with it. For example, 100
            // money with no open square ends a turn when isHost is clear.
            if (money - unitCosts[0] < 0 || (!hasOpenSquare() && ((!isHost && money - 120 < 0) || (isHost && money - 50 < 0)))) // not enough money or no free space to occupy
            {
                endTurn();
                return true;
            }
            if (money - unitCosts[costIndex] < 0) {
                // current type is no longer affordable, fall back to the default one
                costIndex = 0;
                setMessageLines(strings.translate("WN1") + "  " + unitCosts[0], 0);
                Thread thread = new RefreshThread(this);
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
        }

        player.fits = false;
        return true;
    }

    /**
     * With isHost set, the state change, the send and the done-marking all run under stateLock.
     * Otherwise the canvas moves to state 11 and starts a session.
     */
    public final void endTurn() {
        clearMessages();
        if (isHost) {
            synchronized (stateLock) {
                gameState = 13;
                nextState = 13;
                startRound(0, true);

                setMessageLines(strings.translate("WAI"), 0);

                player.timeUnit = 2;
                sendGameState();
                playerStatus[localPlayerNo - 1] = 2;
                markPlayerDone2(localPlayerNo);
            }
            return;
        }
        fadeValue = 0;
        gameState = 11;
        player.timeUnit = 2;
        beginSession(500, 1, (byte) 30);
    }

    /**
     * Sets the done flag (alive) of the 1-based player and rechecks whether everyone is finished.
     */
    public final void markPlayerDone2(int player) {
        alive[player - 1] = true;
        checkAllDone();
    }

    /**
     * A player counts as done if its alive flag is set, it is ready, or its team is disabled. Only
     * when all playerCount players are done does it call sendSurrender and checkReadyToStart.
     */
    public final void checkAllDone() {
        boolean allDone = true;
        for (int i = 0; i < playerCount; i++) {
            if (!alive[i] && !playerReady[i] && enabledTeams[i]) {
                allDone = false;
            }
        }
        if (allDone) {
            sendSurrender();
            checkReadyToStart();
        }
    }

    public static final Image loadImageFromPack(int index) {
        byte buffer[] = null;
        int length = 0;
        int len = 0;
        int next = index + 1;
        try {

            // retrieve the image data as byte array from the resources

            InputStream is = new LanguageLoader().getClass().getResourceAsStream("/img/img.dat");
            DataInputStream dis = new DataInputStream(is);

            // The header holds an entry count, an index count, and then for each entry one index
            // byte followed by a four-byte offset.
            if (imageOffsets == null) {
                byte numEntries = dis.readByte();
                byte numIndices = dis.readByte();
                imageOffsets = new int[numIndices + 1];
                for (int i = 0; i < numEntries; i++) {
                    byte entry = dis.readByte();
                    imageOffsets[entry] = dis.readInt();
                }

                // On the first call the stream has already consumed 2 + 5 bytes per entry (17 for
                // three entries), which skipBytes subtracts. On later calls len is 0, so the full
                // offset is skipped on the freshly opened stream.
                len = 2 + (numEntries * 5);
            }

            dis.skipBytes(imageOffsets[index] - len);

            // the image ends where the next present entry begins
            while ((length = imageOffsets[next]) == 0) {
                next++;
            }

            length -= imageOffsets[index];

            buffer = new byte[length];
            len = dis.read(buffer, 0, length);

        } catch (Exception e) {
            try {
                // On any failure the image is loaded instead from a separate PNG named by its
                // index.
                return Image.createImage("/img/" + index + ".png");
            } catch (Exception et) {
                e.printStackTrace();
            }

        }
        try {

            // A short read also yields null, because read reports fewer bytes than length.
            if (len != length || buffer == null) {
                // no data on loading, return null
                return null;
            }
            return Image.createImage(buffer, 0, length);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void advanceTurn() {
        dirty = true;
        bonusCount++;

        // c2 is how many turns the effectList2 sprites last: 1 when isHost is set or during cycles
        // 0 and 1, and 2 from cycle 2 on.
        int c2;
        if (isHost) {
            c2 = 1;
        } else {
            switch (cycleCount) {
                case 0:
                    c2 = 1;
                    break;
                case 1:
                    c2 = 1;
                    break;
                default:
                    c2 = 2;
                    break;
            }
        }

        int i = 0;
        // After a removal, i is not advanced, so the element shifted into slot i is not skipped.
        // Each expiring sprite frees its collisionGrid cell and lowers cannonCounts at its
        // direction value.
        while (i < effectList2.size()) {
            AnimatedSprite c = (AnimatedSprite) effectList2.elementAt(i);
            c.animFrame++;
            if (c.animFrame >= c2) {
                cannonCounts[c.direction]--;
                collisionGrid[c.tileY][c.tileX] = 0;
                effectList2.removeElementAt(i);
                continue;
            }
            i++;
        }

        for (int j = 0; j < attackList.size(); j++) {
            Walker c;
            c = (Walker) attackList.elementAt(j);
            c.update();
        }

        if (!isHost) {
            placeUnits();
        }
    }

    /**
     * mapNumber runs from 1 to 4 and then wraps to 1 while cycleCount rises. For example, from 4
     * it becomes 1, and once cycleCount reaches 2, sprites last longer in advanceTurn when isHost
     * is clear.
     */
    public final void advanceRound() {
        stageIndex++;
        if (mapNumber + 1 > 4) {
            mapNumber = 1;
            cycleCount++;
            return;
        }
        mapNumber++;
    }

}
