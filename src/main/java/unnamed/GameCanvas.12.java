/*
 * Runs a four-team tile play field on a canvas. It loads a byte tile map from a resource, turns
 * the teams' castle tiles into Castle objects, places waves of Bomb units on free spawn points,
 * and paints tiles, icons, castles and towers into one shared back buffer. update(int) is the
 * per-frame driver: it advances timers, fades and animations, then either replays queued tower
 * commands (host) or moves local units (non-host), and opens the next round once nothing is moving
 * or queued. Nearly all state is static and shared, and tileMap and backBuffer double as locks so
 * map edits and drawing do not interleave. loadMap must run before collectSpawns and renderMap,
 * which read the sizes it sets.
 */
package unnamed;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends BaseCanvas
  implements Runnable, GameListener
{
  public int stateValue;
  public static int globalCounter;
  public static String[][] textTable;
  private static int internalCounter;
  public static byte gameMode3;
  public static byte gameState;
  public static boolean paused2 = false;
  public static int bannerHeight = 8;
  public static long startTime;
  public static long elapsedTime;
  public static long lastTime;
  public static String separator = " ";
  public static boolean paused3 = false;
  public static byte levelNumber = 1;
  public static int score;
  public static int extraScore;
  public static boolean gameOver = false;
  public Vector dialogQueue;
  public static boolean soundOn;
  public static boolean isDefending;
  public static boolean isDone;
  public String[] playerNames;
  public static boolean gameOver2;
  public String serverUrl = "cns2://a=torrivex;b=None-DE";
  public static byte playerCount = 4;
  public static boolean isHost;
  /**
   * Indexed by team number minus one (tile 10 uses index 0). drawTile takes the colour from this
   * table when a cell's column and row have equal parity and from borderColors otherwise, which
   * gives each team's territory a checkerboard.
   */
  public static final int[] highlightColors = { 22015, 65280, 16711680, 16776960 };
  public static final int[] borderColors = { 187, 43520, 11141120, 11184640 };
  public int cursorX;
  public int contentHeight;
  /**
   * Cell codes stored as [row][column]. From the shown code: 1 and 20..23 paint as ground, 10..13
   * are team territory, 30..45 use wall frames, 51..62 use icon frames, and -1 is a temporary mark
   * that scanTiles resets to emptyCell.
   */
  public byte[][] tileMap;
  public static int turnCount;
  public static int attackCount = 0;
  public static int cycleCount = 0;
  public boolean isLoaded = false;
  public boolean firstTick = true;
  public static Marker player;
  public static Vector levels;
  public static Vector cannonList;
  public static Vector unitList;
  public static Vector[] cannonsPerPlayer;
  /**
   * Ticked each action frame; while any entry is playing, hasActiveGate returns true and the next
   * round is held back.
   */
  public static Cannon[] cannons;
  public static Vector effectList2;
  public static Vector armies;
  /**
   * Array copy of armies, rebuilt at the end of placeUnits; update and hasPendingEvents iterate
   * this copy rather than the Vector.
   */
  public static Bomb[] armyArray;
  public static Vector activeArmies;
  public static Walker[] cityArray;
  public static Vector allPieces;
  /**
   * One flat Integer list per player. update consumes it in groups: tower index, x, y, and for
   * type-1 towers ten more target values.
   */
  public static Vector[] cityQueues;
  public static long lastCommandTime;
  public static byte lastWave;
  public static byte focusState;
  public static int mapCols;
  public static int mapRows;
  public static boolean hintShown;
  public static byte localPlayerNo;
  /**
   * minCol, minRow, maxCol and maxRow bound the scanTiles rectangle, inclusive at both ends.
   */
  public static byte minCol;
  public static byte minRow;
  public static byte maxCol;
  public static byte maxRow;
  public static byte emptyCell;
  /**
   * Created once at 400x400 pixels and used as the lock for every draw into graphics.
   */
  public static Image backBuffer;
  public static Image iconSheet;
  public static Image highlightImage;
  public static Image[] tileImages = new Image[4];
  public static Image defaultTile;
  public static Image overlayImage;
  public static Image gridImage;
  public static Graphics graphics;
  public Vector markers;
  public boolean isGameFinished;
  public TextRenderer dialog;
  public TextRenderer alertScreen;
  /**
   * Read only while hintShown; a cell value v selects tileImages[v - 1].
   */
  public static byte[][] mapGrid;
  /**
   * pulseLevel swings between 50 and 255, and pulseRemainder carries leftover time between frames.
   */
  public boolean pulseUp = true;
  public int pulseLevel = 50;
  public int pulseRemainder = 0;
  public boolean cooldownActive = false;
  /**
   * Goes from 0 to 254 and back while cooldownActive is set.
   */
  public int alphaLevel;
  public int alphaRemainder;
  public boolean alphaUp = false;
  /**
   * Spawn lists hold pixel coordinates as flat Integer pairs x0, y0, x1, y1 and so on, so an even
   * index always starts a pair.
   */
  public static Vector baseSpawns;
  public static Vector exitPoints;
  public static Vector itemPoints;
  public static boolean flagSet;
  public static byte delay;
  public boolean specialUnitSeen = false;
  public boolean specialUnitAlert = false;
  public Cannon intro;
  /**
   * Counts units placed by placeUnits; placement stops once it reaches 15.
   */
  public static byte alarmCounter;
  public boolean eventFlag = false;
  /**
   * Indexed by team number minus one; collectSpawns creates castles only for teams set here.
   */
  public static boolean[] enabledTeams;
  /**
   * Held while a tower's five followers get new targets, so the group is changed as a whole.
   */
  public static final Object lock2;
  public String bannerText;
  public static int countdown;
  public static byte fillMarker;
  public static LanguageLoader strings;
  
  /**
   * Builds the path from both arguments; for example (2, 5) reads "/maps/2_5.map". The bytes after
   * the two-byte header fill tileMap row by row. On any exception the message is printed and the
   * method returns, leaving whatever has been read so far.
   */
  public final void loadMap(int paramInt1, int paramInt2)
  {
    Object localObject = null;
    String str = "/maps/" + paramInt1 + "_" + paramInt2 + ".map";
    try
    {
      if ((localObject = getClass().getResourceAsStream(str)) == null) {
        throw new Exception("File '" + str + "' does not exist");
      }
      // The grid is cleared before reading, so cells outside the new width and height do not keep
      // values from the previous map.
      clearGrid(tileMap);
      // the map file starts with its width and height in tiles
      mapCols = ((InputStream)localObject).read();
      mapRows = ((InputStream)localObject).read();
      // Tiles are 8 pixels square, so a 40-column map is 320 pixels wide. These two sizes become
      // the clip rectangle for drawing.
      cursorX = (mapCols * 8);
      contentHeight = (mapRows * 8);
      for (int i = 0; i < mapRows; i++) {
        for (int j = 0; j < mapCols; j++)
        {
          byte b = (byte)((InputStream)localObject).read();
          tileMap[i][j] = b;
        }
      }
      if (localObject != null) {
        ((InputStream)localObject).close();
      }
      localObject = null;
    }
    catch (Exception localException)
    {
      System.out.println("Error reading tilemap file: " + localException);
      localObject = null;
    }
  }
  
  /**
   * Rebuilds levels from the castle tiles in tileMap, holding the tileMap lock so scanTiles cannot
   * run at the same time.
   */
  public final void collectSpawns()
  {
    levels.removeAllElements();
    int i = 0;
    // Counts every castle tile of the local player, even when that team is disabled.
    focusState = 0;
    synchronized (tileMap)
    {
      for (int j = 0; j < mapRows; j++) {
        for (int k = 0; k < mapCols; k++) {
          // tiles 20..23 are the castle spots of teams 1..4
          if ((tileMap[j][k] >= 20) && (tileMap[j][k] <= 23))
          {
            switch (tileMap[j][k])
            {
            case 20: 
              i = 1;
              break;
            case 21: 
              i = 2;
              break;
            case 22: 
              i = 3;
              break;
            case 23: 
              i = 4;
            }
            if (i == localPlayerNo) {
              focusState = ((byte)(focusState + 1));
            }
            // Tiles of disabled teams stay at 20..23; drawTile still paints them as ground.
            if (enabledTeams[(i - 1)])
            {
              // Rewritten to plain ground so the castle is not created a second time on a later
              // scan, while drawTile paints the same ground colour.
              tileMap[j][k] = 1;
              // Tile to pixel is a shift by 3; for example column 5, row 3 becomes (40, 24).
              Castle localCastle = new Castle(this, k << 3, j << 3);
              localCastle.imageIndex = ((byte)i);
              // Reserves the castle's 2x2 tiles through markRegion.
              markRegion((byte)k, (byte)j, (byte)2, (byte)2);
              levels.addElement(localCastle);
            }
          }
        }
      }
    }
  }
  
  /**
   * createWaveTemplate gives four counts, one per unit kind 0..3. Kinds are handled in order.
   * Points come from baseSpawns first; when that list runs out, exitPoints and then itemPoints are
   * added. The loop ends when every count is zero, 15 units exist, or all three lists are used up.
   */
  public final void placeUnits()
  {
    if (alarmCounter == 15) {
      return;
    }
    byte[] arrayOfByte = (byte[])createWaveTemplate();
    Vector localVector = new Vector();
    // which spawn list has been added last: 0 base spawns, 1 exit points, 2 item points
    int i = 0;
    for (int k = 0; k < baseSpawns.size(); k++) {
      localVector.addElement(baseSpawns.elementAt(k));
    }
    byte b1 = 0;
    int k = 0;
    while (((arrayOfByte[0] > 0) || (arrayOfByte[1] > 0) || (arrayOfByte[2] > 0) || (arrayOfByte[3] > 0)) && (alarmCounter < 15) && (k == 0))
    {
      // The kind moves on by at most one step per pass; the next pass moves again if this count is
      // also zero.
      if (arrayOfByte[b1] == 0) {
        b1 = (byte)(b1 + 1);
      }
      if ((b1 <= 3) && (localVector.isEmpty())) {
        if (i == 0)
        {
          for (int m = 0; m < exitPoints.size(); m++) {
            localVector.addElement(exitPoints.elementAt(m));
          }
          i = 1;
        }
        else if (i == 1)
        {
          for (int n = 0; n < itemPoints.size(); n++) {
            localVector.addElement(itemPoints.elementAt(n));
          }
          i = 2;
        }
        else
        {
          // All three point lists have been added and used, so placement stops even if counts
          // remain.
          k = 1;
        }
      }
      if ((!localVector.isEmpty()) && (arrayOfByte[b1] > 0) && (b1 <= 3))
      {
        // the list holds x,y pairs, so pick an even index
        int m = randomInRange(0, localVector.size() - 1);
        if (m % 2 != 0) {
          m--;
        }
        int i1 = ((Integer)localVector.elementAt(m)).intValue();
        // Both values are removed before the blocked check, so a blocked spot is dropped for this
        // wave rather than retried.
        localVector.removeElementAt(m);
        int i2 = ((Integer)localVector.elementAt(m)).intValue();
        localVector.removeElementAt(m);
        // The pixel position is turned into a tile (divide by 8) and checked against the footprint
        // of this kind.
        if (!isBlocked((byte)(i1 / 8), (byte)(i2 / 8), Bomb.getWidth(b1), Bomb.getHeight(b1)))
        {
          Entity localBomb = new Bomb(i1, i2, b1, this);
          // After cycle 3, each extra cycle adds 1 to the speed; for example, cycleCount 5 adds 2.
          if (cycleCount > 3) {
            localBomb.moveSpeed += cycleCount - 3;
          }
          armies.addElement(localBomb);
          alarmCounter = ((byte)(alarmCounter + 1));
          arrayOfByte[b1] = ((byte)(arrayOfByte[b1] - 1));
          if ((b1 == 2) && (!specialUnitSeen)) {
            specialUnitAlert = true;
          }
        }
      }
    }
    // The copy is rebuilt even when no unit was added.
    armyArray = new Bomb[armies.size()];
    armies.copyInto(armyArray);
  }
  
  /**
   * Repaints the whole map into backBuffer: the grid background (until the first round starts),
   * then each cell's highlight, base tile, wall frame and icon frame, and finally castles and
   * towers on top.
   */
  public final void renderMap()
  {
    boolean bool = hintShown;
    if (backBuffer == null) {
      backBuffer = Image.createImage(400, 400);
    }
    synchronized (backBuffer)
    {
      graphics = backBuffer.getGraphics();
      graphics.setClip(0, 0, cursorX, contentHeight);
      int k = 0;
      int m = 0;
      int n = 0;
      int i1 = 0;
      int i2 = 0;
      int i3 = 0;
      int i4 = 0;
      // isLoaded is set by startRound, so the 64-pixel grid image appears only before the first
      // round.
      if (!isLoaded) {
        for (int i5 = 0; i5 < contentHeight; i5 += 64) {
          for (int i6 = 0; i6 < cursorX; i6 += 64) {
            graphics.drawImage(gridImage, i6, i5, 20);
          }
        }
      }
      for (int i5 = 0; i5 < mapRows; i5++)
      {
        n = 0;
        for (int i6 = 0; i6 < mapCols; i6++)
        {
          byte b = tileMap[i5][i6];
          i2 = i6 << 3;i3 = i5 << 3;
          // The highlight image is placed at the top-left of the cell's 32x32 block, and the clip
          // shows only this cell. For example, cell column 5, row 2 places the image at (32, 0)
          // clipped to (40, 16, 8, 8).
          if ((bool == true) && (b >= 1) && (b <= 45))
          {
            graphics.setClip(i2, i3, 8, 8);
            graphics.drawImage(highlightImage, n, m, 20);
          }
          drawTile(i6, i5);
          if ((b >= 30) && (b <= 45))
          {
            i1 = tileOffsetX(b);
            if (hintShown)
            {
              if (mapGrid[i5][i6] >= 0) {
                drawSprite(tileImages[(mapGrid[i5][i6] - 1)], i1, i2, i3, 8, 8);
              }
            }
            else {
              drawSprite(defaultTile, i1, i2, i3, 8, 8);
            }
          }
          if ((b >= 51) && (b <= 62))
          {
            // Maps codes 51..62 to frames 0..11; for example, 55 gives frame 4, which is drawn
            // from x 32 of iconSheet.
            switch (b)
            {
            case 51: 
              i1 = 0;
              break;
            case 52: 
              i1 = 1;
              break;
            case 53: 
              i1 = 2;
              break;
            case 54: 
              i1 = 3;
              break;
            case 55: 
              i1 = 4;
              break;
            case 56: 
              i1 = 5;
              break;
            case 57: 
              i1 = 6;
              break;
            case 58: 
              i1 = 7;
              break;
            case 59: 
              i1 = 8;
              break;
            case 60: 
              i1 = 9;
              break;
            case 61: 
              i1 = 10;
              break;
            case 62: 
              i1 = 11;
            }
            drawSprite(iconSheet, i1 << 3, i2, i3, 8, 8);
          }
          // the highlight image covers blocks of 4x4 tiles
          if ((i6 + 1) % 4 == 0) {
            n += 32;
          }
        }
        if ((i5 + 1) % 4 == 0) {
          m += 32;
        }
      }
      // Drawn after all tiles so castles and towers sit on top of the terrain.
      for (int i5 = 0; i5 < levels.size(); i5++)
      {
        Castle localCastle = (Castle)levels.elementAt(i5);
        localCastle.render(graphics, 0, 0);
      }
      for (int i5 = 0; i5 < cannonList.size(); i5++)
      {
        Tower localTower = (Tower)cannonList.elementAt(i5);
        localTower.render(graphics, 0, 0);
      }
    }
  }
  
  /**
   * Paints one cell into backBuffer through the static graphics, so renderMap must have set
   * graphics first. Codes it does not handle leave the cell as it is.
   */
  public final void drawTile(int paramInt1, int paramInt2)
  {
    byte b = tileMap[paramInt2][paramInt1];
    int i = paramInt1 << 3;
    int j = paramInt2 << 3;
    synchronized (backBuffer)
    {
      // In hint mode only territory tiles 10..13 change; they show icon frame 12 (x 96). The clip
      // is left to drawSprite.
      if (hintShown)
      {
        if ((b >= 10) && (b <= 13)) {
          drawSprite(iconSheet, 96, i, j, 8, 8);
        }
      }
      else
      {
        // The clip is reset because an earlier drawSprite call may have narrowed it to one cell.
        graphics.setClip(0, 0, cursorX, contentHeight);
        switch (b)
        {
        case 10: 
          // Equal column and row parity picks the highlight colour, so neighbouring cells
          // alternate.
          if (paramInt1 % 2 == paramInt2 % 2) {
            graphics.setColor(highlightColors[0]);
          } else {
            graphics.setColor(borderColors[0]);
          }
          graphics.fillRect(i, j, 8, 8);
          break;
        case 11: 
          if (paramInt1 % 2 == paramInt2 % 2) {
            graphics.setColor(highlightColors[1]);
          } else {
            graphics.setColor(borderColors[1]);
          }
          graphics.fillRect(i, j, 8, 8);
          break;
        case 12: 
          if (paramInt1 % 2 == paramInt2 % 2) {
            graphics.setColor(highlightColors[2]);
          } else {
            graphics.setColor(borderColors[2]);
          }
          graphics.fillRect(i, j, 8, 8);
          break;
        case 13: 
          if (paramInt1 % 2 == paramInt2 % 2) {
            graphics.setColor(highlightColors[3]);
          } else {
            graphics.setColor(borderColors[3]);
          }
          graphics.fillRect(i, j, 8, 8);
          break;
        // Ground and castle spots share one two-tone checker, whichever team the castle belongs
        // to.
        case 1: 
        case 20: 
        case 21: 
        case 22: 
        case 23: 
          if (paramInt1 % 2 == paramInt2 % 2) {
            graphics.setColor(5066061);
          } else {
            graphics.setColor(5921370);
          }
          graphics.fillRect(i, j, 8, 8);
        }
      }
    }
  }
  
  /**
   * Gives the x offset of a wall frame in an 8-pixel-wide strip. Codes outside 30..45 return 0,
   * the same as 31.
   */
  public final int tileOffsetX(byte paramByte)
  {
    int i = 0;
    switch (paramByte)
    {
    case 31: 
      i = 0;
      break;
    case 32: 
      i = 8;
      break;
    case 33: 
      i = 16;
      break;
    case 34: 
      i = 24;
      break;
    case 35: 
      i = 32;
      break;
    case 36: 
      i = 40;
      break;
    case 37: 
      i = 48;
      break;
    case 38: 
      i = 56;
      break;
    // 39 and 40 take their frames in swapped order (72, then 64).
    case 39: 
      i = 72;
      break;
    case 40: 
      i = 64;
      break;
    case 41: 
      i = 80;
      break;
    case 42: 
      i = 88;
      break;
    case 43: 
      i = 96;
      break;
    case 44: 
      i = 104;
      break;
    case 45: 
      i = 112;
      break;
    case 30: 
      i = 120;
    }
    return i;
  }
  
  /**
   * Copies one frame of a strip: the first int is the source x, the next four are the destination
   * rectangle.
   */
  public final void drawSprite(Image paramImage, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    graphics.setClip(paramInt2, paramInt3, paramInt4, paramInt5);
    // The image is moved left by the source offset and clipped to the destination, so only that
    // frame shows. Anchor 20 is TOP|LEFT.
    graphics.drawImage(paramImage, paramInt2 - paramInt1, paramInt3, 20);
  }
  
  /**
   * Over the inclusive bounds rectangle, repaints every cell equal to emptyCell and adds its
   * column and row to markers as a Byte pair. markers is not cleared here, so pairs build up until
   * the next use.
   */
  public final void scanTiles()
  {
    byte b = minCol;
    int i = minRow;
    synchronized (tileMap)
    {
      for (int j = i; j <= maxRow; j++)
      {
        for (int k = b; k <= maxCol; k++) {
          if (tileMap[j][k] == emptyCell)
          {
            fillMarker = emptyCell;
            drawTile(k, j);
            markers.addElement(new Byte((byte)k));
            markers.addElement(new Byte((byte)j));
          }
        }
        b = minCol;
      }
      // cells marked with -1 are reset to the empty cell value
      for (int m = (int)minRow; m <= maxRow; m++) {
        for (int n = (int)minCol; n <= maxCol; n++) {
          if (tileMap[m][n] == -1) {
            tileMap[m][n] = emptyCell;
          }
        }
      }
    }
  }
  
  /**
   * Reads markers two entries at a time (column, then row), so it needs an even number of entries.
   */
  public final void processMarks()
  {
    // Cleared before the claims so each pass starts from a clean set.
    clearMarkedCells();
    int j = 0;
    int k = 0;
    for (j = 0; j < markers.size(); j += 2) {
      tryClaimCell(((Byte)markers.elementAt(j)).byteValue(), ((Byte)markers.elementAt(j + 1)).byteValue());
    }
  }
  
  /**
   * Per-frame step. The argument is the time since the last frame, and nothing at all runs while
   * paused3 is set.
   */
  public final void update(int paramInt)
  {
    if (!paused3)
    {
      moveScroller(paramInt);
      if (gameState != 4) {
        player.animate(paramInt);
      }
      int i;
      // Bounces between 0 and 254 at one level per time unit; for example, at 240 rising with a
      // step of 30 it clamps at 254 and then starts to fall.
      if (cooldownActive)
      {
        i = (paramInt + this.alphaRemainder) / 1;
        this.alphaRemainder += paramInt - i * 1;
        if (alphaUp)
        {
          this.alphaLevel += i;
          if (this.alphaLevel >= 254)
          {
            this.alphaLevel = 254;
            alphaUp = false;
          }
        }
        else
        {
          this.alphaLevel -= i;
          if (this.alphaLevel <= 0)
          {
            this.alphaLevel = 0;
            alphaUp = true;
          }
        }
      }
      i = effectList2.size();
      for (int j = 0; j < i; j++)
      {
        AnimatedSprite localAnimatedSprite = (AnimatedSprite)effectList2.elementAt(j);
        localAnimatedSprite.advanceFrame(paramInt);
      }
      // Castles are redrawn into the buffer only on frames where stepCount reports at least one
      // step, and only those flipped and not captured.
      i = Castle.stepCount(paramInt);
      if (i > 0)
      {
        int k = levels.size();
        for (int m = 0; m < k; m++)
        {
          Castle localCastle = (Castle)levels.elementAt(m);
          if ((localCastle.flipped) && (!localCastle.captured)) {
            // Takes the buffer lock because renderMap may be drawing into the same graphics.
            synchronized (backBuffer)
            {
              localCastle.render(graphics, 0, 0);
            }
          }
        }
      }
      if (gameState == 3)
      {
        int n = cityArray.length;
        for (int i1 = 0; i1 < n; i1++)
        {
          Walker localWalker = cityArray[i1];
          if (localWalker.active) {
            localWalker.update(paramInt);
          }
        }
      }
      // delay 3 also plays the intro Cannon. When it stops in state 34, the translated message is
      // queued; a non-host resets turn input, and the host calls onLocalDefeat.
      if (delay == 4) {
        countEdges();
      } else if (delay == 3)
      {
        countEdges();
        if (intro.playing)
        {
          intro.tick(paramInt);
          if ((!intro.playing) && (gameState == 34))
          {
            queueDialog(strings.translate("VIT"), this.dialog, 0, true, false);
            if (!isHost)
            {
              if (lastWave == focusState) {
                queueDialog("ALL YOUR BASE ARE BELONG TO US!", this.dialog, 0, true, false);
              }
              resetTurnInput();
            }
            else
            {
              onLocalDefeat();
            }
          }
        }
      }
      // Runs only while armies are active in states 3, 4 or 12. The pulse rises twice as fast as
      // it falls; for example, a step of 20 adds 40 going up and takes 20 going down, within
      // 50..255.
      if ((activeArmies.size() > 0) && ((gameState == 4) || (gameState == 3) || (gameState == 12)))
      {
        i = (paramInt + this.pulseRemainder) / 1;
        this.pulseRemainder += paramInt - i * 1;
        if (pulseUp)
        {
          this.pulseLevel += i << 1;
          if (this.pulseLevel >= 255)
          {
            this.pulseLevel = 255;
            pulseUp = false;
          }
        }
        else
        {
          this.pulseLevel -= i;
          if (this.pulseLevel <= 50)
          {
            this.pulseLevel = 50;
            pulseUp = true;
          }
        }
      }
      // Movement and command replay run in delay 4 or state 20.
      if ((delay == 4) || (gameState == 20))
      {
        if (isHost) {
          try
          {
            // each queue holds: tower index, x, y and, for type 1, five more x,y pairs
            for (int i2 = 0; i2 < playerCount; i2++) {
              // lastCommandTime is shared by all players, so at most one command is replayed every
              // 200 ms across the whole queue set.
              if ((cityQueues[i2].size() > 2) && (System.currentTimeMillis() - lastCommandTime > 200L))
              {
                lastCommandTime = System.currentTimeMillis();
                int i3 = ((Integer)cityQueues[i2].elementAt(0)).intValue();
                Tower localTower = (Tower)cannonsPerPlayer[i2].elementAt(i3);
                // A command is taken only when the tower's view is idle; otherwise it stays at the
                // head and is tried again next frame.
                switch (localTower.type)
                {
                case 0: 
                case 2: 
                  if (localTower.view.idle)
                  {
                    localTower.setPosition(((Integer)cityQueues[i2].elementAt(1)).intValue(), ((Integer)cityQueues[i2].elementAt(2)).intValue());
                    cityQueues[i2].removeElementAt(0);
                    cityQueues[i2].removeElementAt(0);
                    cityQueues[i2].removeElementAt(0);
                  }
                  break;
                // The five followers start at the tower's new tile and head to their own targets,
                // read from values 3..12.
                case 1: 
                  if (localTower.view.idle)
                  {
                    int i5 = ((Integer)cityQueues[i2].elementAt(1)).intValue();
                    int i6 = ((Integer)cityQueues[i2].elementAt(2)).intValue();
                    int i7 = 3;
                    synchronized (lock2)
                    {
                      for (int i8 = 0; i8 < 5; i8++)
                      {
                        Follower localFollower = localTower.view.members[i8];
                        localFollower.tileX = i5;
                        localFollower.tileY = i6;
                        localFollower.setTarget(((Integer)cityQueues[i2].elementAt(i7)).intValue(), ((Integer)cityQueues[i2].elementAt(i7 + 1)).intValue());
                        localFollower.visible = false;
                        i7 += 2;
                      }
                      localTower.setPosition(i5, i6);
                      // Removes the 13 values of the type-1 command: index, x, y and five x,y
                      // pairs.
                      for (int i8 = 0; i8 < 13; i8++) {
                        cityQueues[i2].removeElementAt(0);
                      }
                    }
                  }
                  break;
                }
              }
            }
          }
          catch (Exception localException1) {}
        } else {
          // Non-host path. Active bombs update only in state 4; otherwise only their health bars
          // advance. Leaders, and for kind 1 all five members, move while visible.
          int i9 = armyArray.length;
          for (int i4 = 0; i4 < i9; i4++)
          {
            Bomb localBomb = armyArray[i4];
            if ((localBomb.active) && (gameState == 4)) {
              localBomb.update(paramInt);
            } else if (localBomb.hasHealthBar) {
              localBomb.healthBar.takeTicks(paramInt);
            }
            Follower localLeader = localBomb.agent.leader;
            if (localLeader.visible) {
              localLeader.move(paramInt);
            }
            if (localBomb.kind == 1) {
              for (int i5 = 0; i5 < 5; i5++)
              {
                Follower localMember = localBomb.agent.members[i5];
                if (localMember.visible) {
                  localMember.move(paramInt);
                }
              }
            }
          }
        }
        // Every tower aims and moves its visible followers on both host and non-host. An exception
        // here is printed, and the loop goes on with the next tower.
        int i10 = cannonList.size();
        for (int i11 = 0; i11 < i10; i11++)
        {
          Tower localTower2 = (Tower)cannonList.elementAt(i11);
          localTower2.aim();
          Follower localLeader2 = ((Tower)cannonList.elementAt(i11)).view.leader;
          if (localLeader2.visible) {
            localLeader2.move(paramInt);
          }
          try
          {
            if (localTower2.type == 1) {
              for (int i1 = 0; i1 < 5; i1++)
              {
                Follower localFollower2 = localTower2.view.members[i1];
                if (localFollower2.visible) {
                  localFollower2.move(paramInt);
                }
              }
            }
          }
          catch (Exception localException2)
          {
            System.out.println("RampartGameCanvas.cycle() Exception: " + localException2);
            localException2.printStackTrace();
          }
        }
        // Any cannon still playing keeps hasActiveGate true, which delays startRound below.
        int i12 = cannons.length;
        for (int i13 = 0; i13 < i12; i13++)
        {
          Cannon localCannon = cannons[i13];
          if (localCannon.playing) {
            localCannon.tick(paramInt);
          }
        }
        // The round closes once no unit or follower is moving, no command is queued and no cannon
        // is playing.
        if ((this.isGameFinished) && (!hasPendingEvents()) && (!hasActiveGate()))
        {
          // The flag is cleared first, so startRound fires only once per finished game.
          this.isGameFinished = false;
          startRound();
        }
      }
    }
  }
  
  /**
   * Marks the map as loaded, which ends the grid background in renderMap. Then it either shows the
   * purchase prompt, when eventFlag is set, or begins the next wave.
   */
  private final void startRound()
  {
    this.isLoaded = true;
    this.firstTick = false;
    flagSet = false;
    if (this.eventFlag)
    {
      showPurchasePrompt();
      return;
    }
    beginNextWave();
  }
  
  /**
   * On the host, each stored Walker plays as its own attack step, one per call. When none remain,
   * the round moves to repair.
   */
  private final void beginNextWave()
  {
    if ((isHost) && (allPieces.size() > 0))
    {
      gameState = 24;
      delay = 24;
      startRound(3, true);
      Walker localWalker = (Walker)allPieces.firstElement();
      // frame and group are player numbers starting at 1, so they index playerNames after
      // subtracting 1.
      setMessageLines(playerNames[(localWalker.frame - 1)] + " " + strings.translate("ATX") + " " + playerNames[(localWalker.group - 1)], 0);
      player.targetX = localWalker.left;
      player.targetY = ((Entity)localWalker).top;
      localWalker.active = true;
      player.mode = 1;
      player.onPhase = 200;
      player.offPhase = 200;
      // Removed so the next call takes the next stored attack.
      allPieces.removeElement(localWalker);
    }
    else
    {
      setMessageLines(strings.translate("RPR"), 0);
      // After four attacks, each repair phase shortens countdown by 5 but never below 5; for
      // example, 12 becomes 7, then 5, then stays 5.
      if (attackCount >= 4)
      {
        countdown -= 5;
        if (countdown < 5) {
          countdown = 5;
        }
        queueSuddenTimeout();
      }
      else
      {
        beginSession(500, 1, (byte)22);
      }
    }
  }
  
  /**
   * True while any entry of cannons is still playing.
   */
  private final boolean hasActiveGate()
  {
    for (int i = 0; i < cannons.length; i++) {
      if (cannons[i].playing) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * The host checks its own towers and queued commands; other clients check unitList and the
   * copied armies. In both cases anything visible, not idle or still queued counts as pending.
   */
  private final boolean hasPendingEvents()
  {
    Object localObject;
    int i;
    if (isHost)
    {
      for (i = 0; i < cannonList.size(); i++)
      {
        localObject = (Tower)cannonList.elementAt(i);
        if (((Tower)localObject).view.leader.visible) {
          return true;
        }
        if ((((Tower)localObject).type == 1) && (((Tower)localObject).view.state != 0)) {
          return true;
        }
      }
      for (i = 0; i < cityQueues.length; i++) {
        if (cityQueues[i].size() > 0) {
          return true;
        }
      }
      return false;
    }
    // Non-host path: a visible leader or a non-zero group state in towers or armies keeps the
    // round open.
    for (i = 0; i < unitList.size(); i++)
    {
      localObject = (Tower)unitList.elementAt(i);
      if (((Tower)localObject).view.leader.visible) {
        return true;
      }
      if ((((Tower)localObject).type == 1) && (((Tower)localObject).view.state != 0)) {
        return true;
      }
    }
    for (i = 0; i < armyArray.length; i++)
    {
      if (armyArray[i].agent.leader.visible) {
        return true;
      }
      if (armyArray[i].agent.state != 0) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Draws the banner strip at the bottom of a 320x240 area.
   */
  public final void drawBanner(Graphics paramGraphics)
  {
    // The black strip, bannerHeight pixels tall, is filled only while paused2 is set; the text is
    // drawn either way.
    if (paused2)
    {
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 240 - bannerHeight, 320, bannerHeight);
    }
    // Anchor 17 is TOP|HCENTER, so the text is centred at x 160 just above the bottom edge.
    this.alertScreen.drawText(paramGraphics, this.bannerText, 160, 240 - bannerHeight, 17);
  }
}
