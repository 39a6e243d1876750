/*
 * An enemy unit on an 8-pixel tile grid that, through repeated update(delta) calls, picks a
 * defender or building, walks to it tile by tile and then strikes what it finds there. The int
 * state selects the work: 4 chooses a new task every 700 ms, 1 moves, and 3 strikes every 700 ms,
 * while update does nothing in 2 (no targets left) or 5 (a PathThread is running). Movement first
 * tries greedy single steps through planMove and tryMove, and when those fail it starts a
 * PathThread and, with pathPending set, walks the waypoints array through followWaypoints. Tile
 * coordinates jump to the next tile at once, pixel coordinates glide after them, and arrive()
 * snaps them back onto the grid. The occupied tile is written with 82 in the shared
 * GameCanvas.attackGrid and cleared to 0 on leaving, and doneUnits and doneBuildings record
 * targets already handled until reset() empties them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Actor {
    /**
     * 1-based index into GameCanvas.buttonImages used by draw; the constructor sets 3, and in
     * multiplayer it is also what sendBaseDestroyed reports.
     */
    public byte frame = 0;
    public Building targetBuilding;
    public Defender targetUnit;
    public boolean moving = false;
    /**
     * moveAccumX carries leftover milliseconds between updates for whichever state's timer runs
     * (700 ms or 300 ms), and moveAccumY does the same for the 200 ms animation timer; every new
     * step and every arrival reset moveAccumX to 0.
     */
    public int moveAccumX, moveAccumY;
    /**
     * animStep cycles 0..2 and animOffset is animStep * 18, the vertical shift of the sprite row
     * that draw shows.
     */
    public byte animStep = 0;
    public int animOffset = 0;
    /**
     * Direction codes as tryMove sets them: 4 up, 5 up-right, 6 right, 7 down-right, 0 down, 1
     * down-left, 2 left, 3 up-left; draw also uses the code as the sprite column.
     */
    public int direction = 2;
    /**
     * When true, a stopped unit in state 1 walks the waypoints instead of greedy stepping;
     * requestPath sets it and setTarget clears it.
     */
    public boolean pathPending = false;
    /**
     * Read as x,y byte pairs, two entries per tile, starting at waypointIndex.
     */
    public byte[] waypoints;
    public int waypointIndex = 0;
    /**
     * Indexed [row][column]; marks tiles already put on findPath's open list and is cleared at
     * both exits of findPath.
     */
    public boolean[][] visited;
    public byte team;
    public int state;
    /**
     * Units and buildings already chosen, or found lost or destroyed; the find methods skip them,
     * chooseNextTask compares their sizes, and reset empties both.
     */
    public Vector doneUnits, doneBuildings;
    /**
     * Starting length of the five parallel node arrays; findPath grows them by 70 when nearly full
     * and keeps the larger arrays for later searches.
     */
    public int nodeCapacity = GameCanvas.nodeListSize;
    /**
     * Index i across tilePosX, tilePosY, parents, weights and steps describes one search node: its
     * tile, its parent's index, its ranking weight and its step count from the start.
     */
    public byte[] tilePosX = new byte[nodeCapacity];
    public byte[] tilePosY = new byte[nodeCapacity];
    public int[] parents = new int[nodeCapacity];
    public byte[] weights = new byte[nodeCapacity];
    public byte[] steps = new byte[nodeCapacity];

    /**
     * Starts inactive with one hitpoint and a freshly sized visited grid; state is set to 4 before
     * reset so reset leaves it at 4.
     */
    public Enemy(int x, int y, GameCanvas gameCanvas, byte teamId) {
        super(gameCanvas);
        active = false;
        pixelX = x;
        pixelY = y;
        width = 14;
        height = 18;
        team = teamId;
        frame = 3;
        visited = new boolean[GameCanvas.mapRows][GameCanvas.mapColumns];
        hitpoints = 1;
        doneUnits = new Vector();
        doneBuildings = new Vector();
        // Snaps the given pixels down onto the grid (x = 21 gives tileX 2 and pixelX 16); it must
        // run before the attackGrid write, which indexes by tileY and tileX.
        updateTiles();
        state = 4;
        // Puts the 82 mark on the start tile, the same mark tryMove and followWaypoints carry
        // along as the unit moves.
        GameCanvas.attackGrid[tileY][tileX] = 82;
        reset();
    }

    /**
     * Lets every defender and building be picked again; a unit in state 3 keeps attacking, any
     * other state returns to 4.
     */
    public final void reset() {
        moving = false;
        doneBuildings.removeAllElements();
        doneUnits.removeAllElements();
        if (state != 3)
            state = 4;
    }

    /**
     * Integer division truncates, so pixels 0..7 map to tile 0; the byte cast limits tile
     * coordinates to 127.
     */
    private final void updateTiles() {
        tileY = (byte) (pixelY / 8);
        tileX = (byte) (pixelX / 8);
        pixelX = 8 * tileX;
        pixelY = 8 * tileY;
    }

    /**
     * The clip opens a 14x18 window at (pixelX-3, pixelY-10) on screen, and the image is shifted
     * left by direction * 14 and up by animOffset so that window shows column direction, row
     * animStep; anchor 20 is Graphics.TOP | LEFT. Example: direction 6 and animStep 1 draw the
     * image 84 px left and 18 px up.
     */
    public final void draw(Graphics g, int offsetX, int offsetY) {
        g.setClip((pixelX - offsetX) - 3, (pixelY - offsetY) - 10, 14, 18);
        // With abortCount nonzero, the clip is intersected with a rectangle taken from GameCanvas
        // fields, so the sprite shows only inside both.
        if (GameCanvas.abortCount != 0)
            g.clipRect(GameCanvas.clipX, GameCanvas.abortCount, GameCanvas.mapHeightCells, GameCanvas.viewHeight);
        g.drawImage(GameCanvas.buttonImages[frame - 1], ((pixelX - offsetX) - 3) + -direction * 14, (pixelY - offsetY) - 10 + -animOffset, 20);
    }

    /**
     * Dispatches on state; states 2 and 5 match no case and do nothing, and a RuntimeException is
     * printed and swallowed so one bad tick does not escape to the caller.
     */
    public final void update(int delta) {
        int ticks;
        try {
            switch (state) {
                case 4:
                    // Whole 700 ms periods become ticks and the remainder stays in moveAccumX.
                    // Example: moveAccumX 500 and delta 300 give ticks 1 and leave moveAccumX at
                    // 100.
                    ticks = (delta + moveAccumX) / 700;
                    moveAccumX += delta - ticks * 700;
                    if (ticks > 0) {
                        chooseNextTask();
                    }
                    break;

                case 1:
                    if (moving) {
                        // ticks is the number of pixels moved on each axis, one per 300 ms; from
                        // moveAccumX 0, a delta of 650 moves 2 px and keeps 50 ms.
                        ticks = (delta + moveAccumX) / 300;
                        moveAccumX += delta - ticks * 300;
                        int animTicks = (delta + moveAccumY) / 200;
                        moveAccumY += delta - animTicks * 200;
                        animStep += animTicks;
                        // Past 2 the step wraps to 0, giving offsets 0, 18, 36; a jump of several
                        // steps in one update also lands on 0.
                        if (animStep > 2) {
                            animStep = 0;
                            animOffset = 0;
                        } else {
                            animOffset = animStep * 18;
                        }
                        if (ticks > 0) {
                            // tileX and tileY already hold the new tile; each axis closes in on
                            // its target pixel and arrive() runs once an axis reaches or passes
                            // it, snapping both axes.
                            if (targetPixelX > pixelX) {
                                pixelX += ticks;
                                if (targetPixelX <= pixelX)
                                    arrive();
                            } else if (targetPixelX < pixelX) {
                                pixelX -= ticks;
                                if (targetPixelX >= pixelX)
                                    arrive();
                            }
                            if (targetPixelY > pixelY) {
                                pixelY += ticks;
                                if (targetPixelY <= pixelY)
                                    arrive();
                            } else if (targetPixelY < pixelY) {
                                pixelY -= ticks;
                                if (targetPixelY >= pixelY)
                                    arrive();
                            }
                        }
                    } else {
                        // Either branch may move tileX and tileY to the next tile, and the target
                        // pixels are computed only afterwards so they point at that new tile; if
                        // no step was taken they equal the current tile.
                        if (pathPending) {
                            followWaypoints();
                        } else {
                            planMove();
                        }
                        targetPixelX = tileX << 3;
                        targetPixelY = tileY << 3;
                    }
                    break;

                case 3:
                    ticks = (delta + moveAccumX) / 700;
                    moveAccumX += delta - ticks * 700;
                    if (ticks > 0) {
                        System.out.println("ATTACKING DESTINATION");
                        // A building target is served first; the break after a building strike
                        // means a unit target is hit only once the building is destroyed and
                        // cleared, and if a unit target remains, state 1 resumes movement.
                        if (targetBuilding != null) {
                            targetBuilding.receiveAttack();
                            if (targetBuilding.destroyed) {
                                targetBuilding = null;
                                if (targetUnit != null) {
                                    state = 1;
                                } else {
                                    state = 4;
                                }
                            }
                            break;

                        }
                        // When the defender is lost the enemy returns to choosing a task, and in
                        // multiplayer the loss is also reported with this enemy's frame value.
                        if (targetUnit != null) {
                            targetUnit.receiveHit();
                            if (targetUnit.lost) {
                                targetUnit = null;
                                state = 4;
                                if (GameCanvas.isMultiplayer) {
                                    canvas.sendBaseDestroyed(frame);
                                }
                            }
                            break;
                        }
                        // Neither target set: back to 4 so a new task is chosen.
                        state = 4;

                    }
                    break;
            }
        } catch (RuntimeException e) {
            System.out.println("Exception in Enemy.update: " + e);
        }
    }

    /**
     * Snaps the pixels onto the current tile and stops; on a tile the canvas reports as marked,
     * findTarget may switch to state 3, which the following idle() keeps, and if the destination
     * is not reached yet state stays 1 and the next update plans another step.
     */
    private final void arrive() {
        pixelX = 8 * tileX;
        pixelY = 8 * tileY;
        moving = false;
        moveAccumX = 0;
        if (canvas.isMarked(tileX, tileY))
            findTarget();
        if (atTarget())
            idle();
    }

    public final void chooseNextTask() {
        // Standing on a water cell lets the enemy look for targets even when the two GameCanvas
        // counters below are zero.
        boolean onWater = canvas.getTileValue(tileX, tileY) == GameCanvas.cellWater;

        canvas.countUnitStates();
        // Units are tried before buildings, and only while fewer than maxUnitTargets units sit in
        // doneUnits.
        if ((onWater || GameCanvas.inactiveCount != 0) && doneUnits.size() < GameCanvas.maxUnitTargets) {
            findNearestUnit();
        } else {
            canvas.updateTargetCounts();
            // doneBuildings gets every destroyed or already chosen building, so once it is as
            // large as cannonsOwned this branch is skipped.
            if ((onWater || GameCanvas.pagePlacement != 0) && doneBuildings.size() != GameCanvas.cannonsOwned.size())
                findNearestBuilding();
            else {
                // update has no case for 2, so the enemy stops acting until its state is changed
                // elsewhere.
                state = 2;
                animOffset = 0;
            }
        }
    }

    /**
     * For each of the eight codes, a free tile gets the old grid mark cleared, the tile shifted by
     * one, direction set to the code and backDirection set to the opposite code, (dir + 4) % 8,
     * which planMove avoids; any other code leaves moved false.
     */
    public final boolean tryMove(int dir) {
        boolean moved = false;

        switch (dir) {
            default:
                break;

            case 4:
                if (isTileFree(4)) {
                    GameCanvas.attackGrid[tileY][tileX] = 0;
                    tileY--;
                    direction = 4;
                    backDirection = 0;
                    moved = true;
                }
                break;

            case 5:
                if (isTileFree(5)) {
                    GameCanvas.attackGrid[tileY][tileX] = 0;
                    tileY--;
                    tileX++;
                    direction = 5;
                    backDirection = 1;
                    moved = true;
                }
                break;

            case 6:
                if (isTileFree(6)) {
                    GameCanvas.attackGrid[tileY][tileX] = 0;
                    tileX++;
                    direction = 6;
                    backDirection = 2;
                    moved = true;
                }
                break;

            case 7:
                if (isTileFree(7)) {
                    GameCanvas.attackGrid[tileY][tileX] = 0;
                    tileY++;
                    tileX++;
                    direction = 7;
                    backDirection = 3;
                    moved = true;
                }
                break;

            case 0:
                if (isTileFree(0)) {
                    GameCanvas.attackGrid[tileY][tileX] = 0;
                    tileY++;
                    direction = 0;
                    backDirection = 4;
                    moved = true;
                }
                break;

            case 1:
                if (isTileFree(1)) {
                    GameCanvas.attackGrid[tileY][tileX] = 0;
                    tileY++;
                    tileX--;
                    direction = 1;
                    backDirection = 5;
                    moved = true;
                }
                break;

            case 2:
                if (isTileFree(2)) {
                    GameCanvas.attackGrid[tileY][tileX] = 0;
                    tileX--;
                    direction = 2;
                    backDirection = 6;
                    moved = true;
                }
                break;

            case 3:
                if (isTileFree(3)) {
                    GameCanvas.attackGrid[tileY][tileX] = 0;
                    tileY--;
                    tileX--;
                    direction = 3;
                    backDirection = 7;
                    moved = true;
                }
                break;
        }
        // After a step the pixel glide starts, the new tile gets the 82 mark, and a tile within 2
        // of the player's tile on both axes, a 5x5 square, raises the alarm. Example: player tile
        // (10,10): entering (12,8) raises it, (13,10) does not.
        if (moved) {
            moving = true;
            moveAccumX = 0;
            GameCanvas.attackGrid[tileY][tileX] = 82;
            int playerTileX = GameCanvas.playerInfo.posX >> 3;

            int playerTileY = GameCanvas.playerInfo.posY >> 3;
            if (tileX >= playerTileX - 2 && tileX <= playerTileX + 2 && tileY >= playerTileY - 2 && tileY <= playerTileY + 2)
                GameCanvas.playerInfo.raiseAlarm();
        }
        return moved;
    }

    /**
     * Already there means idle; otherwise state 1 with pathPending cleared, so the next stopped
     * update uses greedy planMove rather than stale waypoints.
     */
    public final void setTarget(int x, int y) {
        destTileX = x;
        destTileY = y;
        if (destTileX == tileX && destTileY == tileY)
            idle();
        else {
            state = 1;
            pathPending = false;
        }
    }

    // Best-first search over the tile grid; returns the path as x,y pairs from start to goal, or null.
    public final byte[] findPath(byte startX, byte startY, byte goalX, byte goalY) {
        Vector vector = new Vector();
        // Position of the chosen node inside the vector, needed to remove it after the scan.
        int bestPos = 0;
        tilePosX[0] = startX;
        tilePosY[0] = startY;
        parents[0] = 0;
        weights[0] = 0;
        steps[0] = 0;
        int nodeCount = 1;
        // The open list holds Integer indices into the parallel arrays; node 0 is the start with
        // weight 0.
        vector.addElement(new Integer(0));
        while (true) {
            int size;
            if ((size = vector.size()) == 0) {
                clearVisited();
                return null;
            }
            // 666 is above any byte weight, so the first scanned node always qualifies, and strict
            // < keeps the earliest of equal weights.
            int bestWeight = 666;
            int best = 0;
            for (int pos = 0; pos < size; pos++) {
                int node = ((Integer) vector.elementAt(pos)).intValue();
                if (weights[node] < bestWeight) {
                    best = node;
                    bestWeight = weights[node];
                    bestPos = pos;
                }
            }

            byte x = tilePosX[best];
            byte y = tilePosY[best];
            byte step = steps[best];
            // The goal is tested when a node is picked, not when it is added.
            if (x == goalX && y == goalY) {
                // Counting stops at index 0, so the start tile is left out of the path. Example:
                // start (5,5), node 1 (6,5) with parent 0, node 2 (7,5) with parent 1 as goal:
                // length 1, path {6,5,7,5}.
                int length = 0;
                for (int parent = parents[best]; parent != 0; parent = parents[parent])
                    length++;

                // The path is filled back to front, goal in the last pair and each parent before
                // it; when start equals goal, length is 0 and the path is that single pair.
                byte[] path = new byte[2 * length + 2];
                int pathPos = 2 * length;
                path[pathPos] = x;
                path[pathPos + 1] = y;
                pathPos -= 2;
                for (int parent = parents[best]; parent != 0; parent = parents[parent]) {
                    path[pathPos] = tilePosX[parent];
                    path[pathPos + 1] = tilePosY[parent];
                    pathPos -= 2;
                }
                // Cleared on success as on failure, so the next search on this Enemy starts with
                // no visited tiles.
                clearVisited();
                return path;
            }

            // Each expansion adds at most 8 nodes, so growing when fewer than 8 slots remain keeps
            // the writes below in bounds; only the first nodeCount entries are copied and the new
            // arrays replace the fields.
            if (tilePosX.length - nodeCount < 8) {
                System.out.println("NODELIST VERGR\u00d6\u00dfERN !! tilePosX.length=" + tilePosX.length);
                byte abyte5[] = new byte[tilePosX.length + 70];
                System.arraycopy(tilePosX, 0, abyte5, 0, nodeCount);
                tilePosX = abyte5;
                abyte5 = new byte[tilePosY.length + 70];
                System.arraycopy(tilePosY, 0, abyte5, 0, nodeCount);
                tilePosY = abyte5;
                int ai[] = new int[parents.length + 70];
                System.arraycopy(parents, 0, ai, 0, nodeCount);
                parents = ai;
                abyte5 = new byte[weights.length + 70];
                System.arraycopy(weights, 0, abyte5, 0, nodeCount);
                weights = abyte5;
                abyte5 = new byte[steps.length + 70];
                System.arraycopy(steps, 0, abyte5, 0, nodeCount);
                steps = abyte5;
                System.out.println("NODELIST VERGR\u00d6\u00dfERT ! tilePosX.length=" + tilePosX.length);
            }
            // The expanded node leaves the open list but keeps its entries in the arrays, which
            // later parent links still need.
            vector.removeElementAt(bestPos);
            byte nx;
            byte ny;
            byte nextStep;
            byte tileType;

            // PRIO 1: UP
            nx = x;
            ny = (byte) (y - 1);
            nextStep = (byte) (step + 1);
            // Passable tiles for the search are 1..29 and 51..62 and not occupied; 30..45 block
            // here as in followWaypoints. Each accepted tile is marked visited at once, so it
            // enters the open list only once per search.
            if (ny >= 0 && !visited[ny][nx] && !canvas.isOccupied(nx, ny)
                    && ((tileType = canvas.getTileValue(nx, ny)) >= 1 && tileType < 30
                            || tileType >= 51 && tileType <= 62)) {
                tilePosX[nodeCount] = nx;
                tilePosY[nodeCount] = ny;
                parents[nodeCount] = best;
                // Weight is the Chebyshev distance to the goal plus the steps so far, cast to
                // byte. Example: node (6,5), goal (9,7), step 1 gives max(3,2) + 1 = 4.
                weights[nodeCount] = (byte) ((byte) Math.max(Math.abs(nx - goalX), Math.abs(ny - goalY)) + nextStep);
                steps[nodeCount] = nextStep;
                vector.addElement(new Integer(nodeCount));
                nodeCount++;
                visited[ny][nx] = true;
            }

            // PRIO 2: UP RIGHT
            nx = (byte) (x + 1);
            ny = (byte) (y - 1);
            nextStep = (byte) (step + 1);
            // The other seven neighbours read canvas.tileMap directly and check bounds against
            // mapColumns and mapRows; this fixed neighbour order decides which equal-weight node
            // is added first and so wins ties.
            if (nx < GameCanvas.mapColumns && ny >= 0 && !visited[ny][nx] && !canvas.isOccupied(nx, ny)
                    && ((tileType = canvas.tileMap[ny][nx]) >= 1 && tileType < 30
                            || tileType >= 51 && tileType <= 62)) {
                tilePosX[nodeCount] = nx;
                tilePosY[nodeCount] = ny;
                parents[nodeCount] = best;
                weights[nodeCount] = (byte) ((byte) Math.max(Math.abs(nx - goalX), Math.abs(ny - goalY)) + nextStep);
                steps[nodeCount] = nextStep;
                vector.addElement(new Integer(nodeCount));
                nodeCount++;
                visited[ny][nx] = true;
            }

            // PRIO 3: RIGHT
            nx = (byte) (x + 1);
            ny = y;
            nextStep = (byte) (step + 1);
            if (nx < GameCanvas.mapColumns && !visited[ny][nx] && !canvas.isOccupied(nx, ny)
                    && ((tileType = canvas.tileMap[ny][nx]) >= 1 && tileType < 30
                            || tileType >= 51 && tileType <= 62)) {
                tilePosX[nodeCount] = nx;
                tilePosY[nodeCount] = ny;
                parents[nodeCount] = best;
                weights[nodeCount] = (byte) ((byte) Math.max(Math.abs(nx - goalX), Math.abs(ny - goalY)) + nextStep);
                steps[nodeCount] = nextStep;
                vector.addElement(new Integer(nodeCount));
                nodeCount++;
                visited[ny][nx] = true;
            }

            // PRIO 4: DOWN RIGHT
            nx = (byte) (x + 1);
            ny = (byte) (y + 1);
            nextStep = (byte) (step + 1);
            if (nx < GameCanvas.mapColumns && ny < GameCanvas.mapRows && !visited[ny][nx]
                    && !canvas.isOccupied(nx, ny)
                    && ((tileType = canvas.tileMap[ny][nx]) >= 1 && tileType < 30
                            || tileType >= 51 && tileType <= 62)) {
                tilePosX[nodeCount] = nx;
                tilePosY[nodeCount] = ny;
                parents[nodeCount] = best;
                weights[nodeCount] = (byte) ((byte) Math.max(Math.abs(nx - goalX), Math.abs(ny - goalY)) + nextStep);
                steps[nodeCount] = nextStep;
                vector.addElement(new Integer(nodeCount));
                nodeCount++;
                visited[ny][nx] = true;
            }

            // PRIO 5: DOWN
            nx = x;
            ny = (byte) (y + 1);
            nextStep = (byte) (step + 1);
            if (ny < GameCanvas.mapRows && !visited[ny][nx] && !canvas.isOccupied(nx, ny)
                    && ((tileType = canvas.tileMap[ny][nx]) >= 1 && tileType < 30
                            || tileType >= 51 && tileType <= 62)) {
                tilePosX[nodeCount] = nx;
                tilePosY[nodeCount] = ny;
                parents[nodeCount] = best;
                weights[nodeCount] = (byte) ((byte) Math.max(Math.abs(nx - goalX), Math.abs(ny - goalY)) + nextStep);
                steps[nodeCount] = nextStep;
                vector.addElement(new Integer(nodeCount));
                nodeCount++;
                visited[ny][nx] = true;
            }

            // PRIO 6: DOWN LEFT
            nx = (byte) (x - 1);
            ny = (byte) (y + 1);
            nextStep = (byte) (step + 1);
            if (nx >= 0 && ny < GameCanvas.mapRows && !visited[ny][nx] && !canvas.isOccupied(nx, ny)
                    && ((tileType = canvas.tileMap[ny][nx]) >= 1 && tileType < 30
                            || tileType >= 51 && tileType <= 62)) {
                tilePosX[nodeCount] = nx;
                tilePosY[nodeCount] = ny;
                parents[nodeCount] = best;
                weights[nodeCount] = (byte) ((byte) Math.max(Math.abs(nx - goalX), Math.abs(ny - goalY)) + nextStep);
                steps[nodeCount] = nextStep;
                vector.addElement(new Integer(nodeCount));
                nodeCount++;
                visited[ny][nx] = true;
            }

            // PRIO 7: LEFT
            nx = (byte) (x - 1);
            ny = y;
            nextStep = (byte) (step + 1);
            if (nx >= 0 && !visited[ny][nx] && !canvas.isOccupied(nx, ny)
                    && ((tileType = canvas.tileMap[ny][nx]) >= 1 && tileType < 30
                            || tileType >= 51 && tileType <= 62)) {
                tilePosX[nodeCount] = nx;
                tilePosY[nodeCount] = ny;
                parents[nodeCount] = best;
                weights[nodeCount] = (byte) ((byte) Math.max(Math.abs(nx - goalX), Math.abs(ny - goalY)) + nextStep);
                steps[nodeCount] = nextStep;
                vector.addElement(new Integer(nodeCount));
                nodeCount++;
                visited[ny][nx] = true;
            }

            // PRIO 8: UP LEFT
            nx = (byte) (x - 1);
            ny = (byte) (y - 1);
            nextStep = (byte) (step + 1);
            if (nx >= 0 && ny >= 0 && !visited[ny][nx] && !canvas.isOccupied(nx, ny)
                    && ((tileType = canvas.tileMap[ny][nx]) >= 1 && tileType < 30
                            || tileType >= 51 && tileType <= 62)) {
                tilePosX[nodeCount] = nx;
                tilePosY[nodeCount] = ny;
                parents[nodeCount] = best;
                weights[nodeCount] = (byte) ((byte) Math.max(Math.abs(nx - goalX), Math.abs(ny - goalY)) + nextStep);
                steps[nodeCount] = nextStep;
                vector.addElement(new Integer(nodeCount));
                nodeCount++;
                visited[ny][nx] = true;
            }
        }
    }

    /**
     * Resets the whole map, as findPath searches the whole map.
     */
    private final void clearVisited() {
        for (int i = 0; i < GameCanvas.mapRows; i++) {
            for (int j = 0; j < GameCanvas.mapColumns; j++)
                visited[i][j] = false;

        }

    }

    /**
     * Moves one tile along the path: reads the pair at waypointIndex, sets direction, shifts the
     * tile and its grid mark, and starts the pixel glide that update then carries out.
     */
    public final synchronized void followWaypoints() {
        if (waypoints != null && waypoints.length > waypointIndex) {
            byte x = waypoints[waypointIndex];
            byte y = waypoints[waypointIndex + 1];
            byte tileType = canvas.getTileValue(x, y);
            // STATIC OBJECT FOUND >>> STOP & TRY OTHER DIRECTION
            if (tileType >= 30 && tileType <= 45 || canvas.isOccupied(x, y)) {
                // startPathThread overwrites this 4 with 5 at once; pathPending stays true, so
                // once the unit is back in state 1 it follows waypoints again rather than stepping
                // greedily.
                state = 4;
                startPathThread();
                return;
            }
            // The direction follows the signs of dx and dy with tryMove's codes; x == tileX with y
            // < tileY is caught first, so the second test in effect means x > tileX, and a
            // waypoint equal to the current tile matches no branch and keeps the old direction.
            if (x == tileX && y < tileY) {
                direction = 4;
            } else if (x >= tileX && y < tileY) {
                direction = 5;
            } else if (x > tileX && y == tileY) {
                direction = 6;
            } else if (x > tileX && y > tileY) {
                direction = 7;
            } else if (x == tileX && y > tileY) {
                direction = 0;
            } else if (x < tileX && y > tileY) {
                direction = 1;
            } else if (x < tileX && y == tileY) {
                direction = 2;
            } else if (x < tileX && y < tileY) {
                direction = 3;
            }
            // Same grid-mark and alarm bookkeeping as tryMove, but using /8 on the player
            // position.
            GameCanvas.attackGrid[tileY][tileX] = 0;
            tileX = x;
            tileY = y;
            waypointIndex += 2;
            moving = true;
            moveAccumX = 0;
            GameCanvas.attackGrid[tileY][tileX] = 82;
            int playerTileX = GameCanvas.playerInfo.posX / 8;

            int playerTileY = GameCanvas.playerInfo.posY / 8;
            if (tileX >= playerTileX - 2 && tileX <= playerTileX + 2 && tileY >= playerTileY - 2 && tileY <= playerTileY + 2)
                GameCanvas.playerInfo.raiseAlarm();
        } else {
            // No pair left, or no array at all: idle keeps state 3 or sets 4.
            System.out.println("WAYPOINTS AM ENDE ! waypoints.length=" + (waypoints == null ? 0 : waypoints.length)
                    + "  waypointIndex=" + waypointIndex);
            idle();
        }
    }

    /**
     * Compares tiles only; pixel position does not matter.
     */
    public final boolean atTarget() {
        return destTileX == tileX && destTileY == tileY;
    }

    /**
     * State 3 is kept so an attack begun by findTarget on arrival is not cancelled.
     */
    public final void idle() {
        if (state != 3)
            state = 4;
    }

    /**
     * Tries the first preferred direction unconditionally and the second and third only if they
     * differ from backDirection, the opposite of the last greedy step, so the unit does not step
     * straight back; if all three are blocked it falls back to a path search.
     */
    public final void planMove() {
        if (atTarget()) {
            idle();
            return;
        }

        updatePreferredDirections();
        if (tryMove(preferredDirections[0]))
            return;
        if (backDirection != preferredDirections[1] && tryMove(preferredDirections[1]))
            return;
        if (backDirection != preferredDirections[2] && tryMove(preferredDirections[2]))
            return;
        requestPath();
    }

    /**
     * Buildings are checked before defenders and the first live one covering the current tile
     * wins, switching to state 3; with no match state is left unchanged.
     */
    private final void findTarget() {
        int buildingCount = GameCanvas.cannonsOwned.size();
        for (int idx = 0; idx < buildingCount; idx++) {

            Building building;
            building = (Building) GameCanvas.cannonsOwned.elementAt(idx);
            if (building.coversTile(tileX, tileY) && !building.destroyed) {
                targetBuilding = building;
                state = 3;
                return;
            }

        }

        int unitCount = GameCanvas.castleList.size();
        for (int idx = 0; idx < unitCount; idx++) {
            Defender defender;
            defender = (Defender) GameCanvas.castleList.elementAt(idx);
            if (defender.occupiesTile(tileX, tileY) && !defender.lost) {
                targetUnit = defender;
                state = 3;
                return;
            }
        }
    }

    /**
     * Sets pathPending before starting the thread; startPathThread then leaves the enemy in state
     * 5.
     */
    public final void requestPath() {
        pathPending = true;
        startPathThread();
    }

    /**
     * Names the neighbour tile in the given direction and rejects it if it lies off the map, has
     * tile value 30..45 or 50, or is occupied; findPath accepts only 1..29 and 51..62, so greedy
     * steps can enter values such as 0 or 46 that the search never uses.
     */
    public final boolean isTileFree(int dir) {
        byte checkX = -1;
        byte checkY = -1;
        try {
            switch (dir) {
                default:
                    // For an unknown code the message is built and discarded, checkX and checkY
                    // stay -1, and the bounds test below returns false.
                    new StringBuffer().append("tileIsFree() ERROR! direction=").append(dir).toString();
                    break;

                case 4:
                    checkY = (byte) (tileY - 1);
                    checkX = tileX;
                    break;

                case 5:
                    checkY = (byte) (tileY - 1);
                    checkX = (byte) (tileX + 1);
                    break;

                case 6:
                    checkX = (byte) (tileX + 1);
                    checkY = tileY;
                    break;

                case 7:
                    checkY = (byte) (tileY + 1);
                    checkX = (byte) (tileX + 1);
                    break;

                case 0:
                    checkY = (byte) (tileY + 1);
                    checkX = tileX;
                    break;

                case 1:
                    checkY = (byte) (tileY + 1);
                    checkX = (byte) (tileX - 1);
                    break;

                case 2:
                    checkX = (byte) (tileX - 1);
                    checkY = tileY;
                    break;

                case 3:
                    checkY = (byte) (tileY - 1);
                    checkX = (byte) (tileX - 1);
                    break;
            }
            // NICHT AUSM FELD !
            if (checkX < 0 || checkY < 0 || checkY >= GameCanvas.mapRows || checkX >= GameCanvas.mapColumns)
                return false;
            // STATIC OBJECT FOUND >>> TRY OTHER WAY
            byte tileType = canvas.tileMap[checkY][checkX];
            if (tileType >= 30 && tileType <= 45 || tileType == 50 || canvas.isOccupied(checkX, checkY))
                return false;
        } catch (RuntimeException e) {
            new StringBuffer().append("EXCEPTION! checkTileX=").append(checkX).append(" ctY=").append(checkY)
                    .append(" tilePosX=").append(tileX).append(" tilePosY=").append(tileY).toString();
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Picks the nearest live defender of this enemy's team that has not been handled and walks
     * toward its tile.
     */
    public final void findNearestUnit() {
        int count = GameCanvas.castleList.size();
        int nearestDistance = 999999;
        Defender defender = null;
        for (int idx = 0; idx < count; idx++) {

            Defender candidate;
            candidate = (Defender) GameCanvas.castleList.elementAt(idx);
            // LOST UNIT ?
            if (candidate.lost && !doneUnits.contains(candidate)) {
                doneUnits.addElement(candidate);
                continue;
            }
            // Only defenders whose ownerTeam equals this enemy's team are candidates.
            if (candidate.ownerTeam != team || candidate.lost || doneUnits.contains(candidate))
                continue;
            // Chebyshev distance in pixels, with strict < keeping the first of equal distances.
            // Example: unit (40,16), enemy (16,8) gives max(24,8) = 24.
            int distance = Math.max(Math.abs(candidate.unitX - pixelX),
                    Math.abs(candidate.unitY - pixelY));
            if (distance < nearestDistance) {
                nearestDistance = distance;
                defender = candidate;
            }
        }

        // The chosen unit joins doneUnits at once, so it is picked at most once until reset; with
        // no candidate nothing changes and state 4 retries after the next 700 ms.
        if (defender != null) {
            doneUnits.addElement(defender);
            setTarget(defender.unitX / 8, defender.unitY / 8);
        }
    }

    /**
     * Same nearest-first choice as findNearestUnit but over all buildings, with no team filter.
     */
    public final void findNearestBuilding() {
        int count = GameCanvas.cannonsOwned.size();
        int nearestDistance = 999999;
        Building nearestBuilding = null;
        for (int idx = 0; idx < count; idx++) {
            Building candidate;
            candidate = (Building) GameCanvas.cannonsOwned.elementAt(idx);
            if (candidate.destroyed && !doneBuildings.contains(candidate)) {
                doneBuildings.addElement(candidate);
                continue;
            }
            if (doneBuildings.contains(candidate))
                continue;
            int distance = Math.max(Math.abs(candidate.buildingX - pixelX),
                    Math.abs(candidate.buildingY - pixelY));
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestBuilding = candidate;
            }
        }
        if (nearestBuilding != null) {
            doneBuildings.addElement(nearestBuilding);
            setTarget(
                    nearestBuilding.buildingX / 8,
                    nearestBuilding.buildingY / 8);
        }
    }

    /**
     * The hit box runs from pixelX-3 to pixelX+11 and pixelY-8 to pixelY+8 inclusive; at pixel
     * (16,24) it accepts x 13..27 and y 16..32.
     */
    public final boolean checkHit(int x, int y) {

        if (x >= (pixelX - 3)
                && x <= (pixelX + 11)
                && y >= (pixelY - 8)
                && y <= (pixelY + 8)) {
            System.out.println(new StringBuffer().append("ENEMY HIT ! hitpoints=").append(hitpoints).toString());
            takeDamage(x, y);
            return true;
        }
        return false;
    }

    /**
     * With one starting hitpoint the first hit kills; the explosion fires only when the count
     * reaches exactly 0, so later hits just drive it negative. x and y are not used.
     */
    public final void takeDamage(int x, int y) {
        hitpoints--;
        if (hitpoints == 0) {
            active = false;
            dead = true;
            canvas.spawnExplosion(pixelX, pixelY, 2, null);
        }
    }

    public final void startPathThread() {
        // State 5 makes update() do nothing while the thread works, and each call replaces
        // worker.
        state = 5;
        // The thread gets the current tile, the destination tile and 666 as its last argument, and
        // runs at the lowest thread priority.
        worker = new PathThread(canvas, this, tileX, tileY, destTileX, destTileY, 666);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    public Thread worker;
}
