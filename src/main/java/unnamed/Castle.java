/*
 * Models a capturable castle two tiles square that draws a pulsing animation while enclosed and,
 * once tick() finishes its countdown, capture() redraws it into the back buffer and either ends
 * the round or selects the local player's next uncaptured castle. The animation state is static,
 * so one updateOffset call per frame drives every castle together.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// A castle on the board that can be captured.
public final class Castle {
    public int x, y;
    public byte playerNo;
    public boolean enclosed,
            captured = false;
    public GameCanvas game;
    /**
     * Tile coordinates are pixel coordinates divided by 8, so the 16-pixel castle spans two tiles
     * each way.
     */
    public byte tileX, tileY, ticksLeft;
    public static int timeRemainder = 0, frameOffset = 0;
    public static boolean increasing = true;

    // Initialize a new castle.
    public Castle(GameCanvas game, int x, int y) {
        this.x = x;
        this.y = y;
        this.game = game;
        tileX = (byte) (x / 8);
        tileY = (byte) (y / 8);
        captured = false;
        // Starting at 1 means the first tick() captures the castle.
        ticksLeft = 1;
    }

    /**
     * Turns elapsed milliseconds into whole 160 ms steps and carries the remainder, moving the
     * shared offset 16 pixels per step and reversing once it reaches 64 going up or drops below 0
     * going down. For example, a remainder of 100 plus dt 250 gives 350, so 2 steps with 30
     * carried.
     */
    public static final int updateOffset(int dt) {
        timeRemainder += dt;
        int steps = timeRemainder / 160;
        timeRemainder -= steps * 160;
        if (increasing) {
            frameOffset += steps * 16;
            if (frameOffset >= 64) {
                increasing = false;
            }
        } else {
            frameOffset -= steps * 16;
            if (frameOffset < 0) {
                increasing = true;
            }
        }
        return steps;
    }

    // This method is for drawing the castle to the screen.
    // Param offsetX, offsetY are the offsets due to the game screen's scrolling.
    public final void render(Graphics g, int offsetX, int offsetY) {
        try {
            g.setClip(x - offsetX, y - offsetY, 16, 16);
            // The extra clip to the game view applies only to screen graphics, not to back-buffer
            // drawing, and only when the view is offset vertically.
            if (GameCanvas.offsetY > 0 && g != GameCanvas.graphics) {
                g.clipRect(GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            if (!captured) {
                if (enclosed) {
                    // Shifting the sheet left by frameOffset shows a different 16-pixel frame
                    // inside the clip.
                    g.drawImage(GameCanvas.images[playerNo - 1], x - offsetX - frameOffset, y - offsetY, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(GameCanvas.images[playerNo - 1], x - offsetX, y - offsetY, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                g.drawImage(GameCanvas.castleImage, x - offsetX, y - offsetY, Graphics.LEFT | Graphics.TOP);
            }
        } catch (Exception e) {
            System.out.println("Exception in Castle.render: " + e);
            e.printStackTrace();
            for (int i = 0; i < GameCanvas.images.length; i++) {
                System.out.println("arCastleImages[" + i + "]: " + GameCanvas.images[i]);
            }
        }
    }

    public final String toString() {
        return super.toString() + "  tilePosX=" + tileX + "   tilePosY=" + tileY;
    }

    // Test whether a particular tile is within this castle.
    public final boolean isAt(byte tx, byte ty) {
        // Example: a castle at tile (10, 5) covers tiles 10 to 11 across and 5 to 6 down.
        if (tx >= tileX && tx <= tileX + 1 && ty >= tileY && ty <= tileY + 1) {
            return true;
        }
        return false;
    }

    public final void tick() {
        ticksLeft--;
        if (ticksLeft == 0) {
            capture();
        }
    }

    public final void capture() {
        captured = true;
        game.intro.enqueue(x + 8, y + 8, 3);
        game.countCastles();
        // The tile redraws and the castle draw all happen under the back-buffer lock, so they are
        // applied as one update.
        synchronized (GameCanvas.backBuffer) {
            // Draw the castle background tiles.
            game.drawTile(tileX, tileY);
            game.drawTile(tileX + 1, tileY);
            game.drawTile(tileX, tileY + 1);
            game.drawTile(tileX + 1, tileY + 1);
            // Draw the captured castle to the back-buffer.
            render(GameCanvas.graphics, 0, 0);
        }
        if (GameCanvas.isMultiplayer) {
            GameCanvas.newWallIds.addElement(new Integer(GameCanvas.castles.indexOf(this)));
        }
        // The round ends when every own castle is captured, or in a single-player mission of type
        // 5 once fewer than missionTarget own castles remain uncaptured.
        if (GameCanvas.capturedCastles == GameCanvas.ownCastles
                || (!GameCanvas.isMultiplayer && GameCanvas.missionType == 5
                && GameCanvas.ownCastles - GameCanvas.capturedCastles < GameCanvas.missionTarget)) {
            game.moveToSpawn(this);
            GameCanvas.gameState = 34;
        } else {
            // Find the next uncaptured castle owned by the local player.
            GameCanvas.castleIndex = 0;
            // Scans from index 0, wrapping at the end, until it finds a castle that is both
            // uncaptured and owned by the local player.
            while (((Castle) GameCanvas.castles.elementAt(GameCanvas.castleIndex)).captured == true
                    || ((Castle) GameCanvas.castles.elementAt(GameCanvas.castleIndex)).playerNo != GameCanvas.localPlayerNo) {
                GameCanvas.castleIndex++;
                if (GameCanvas.castleIndex == GameCanvas.castles.size()) {
                    GameCanvas.castleIndex = 0;
                }
            }
        }
    }
}
