/*
 * Holds the shared state of a moving unit: pixel bounds, tile position, a target and three
 * preferred directions. Subclasses supply onTouch, which hitTest calls when a point falls inside
 * the bounds, and computeDirections turns the gap between the current tile and the target into an
 * ordered choice of steps.
 */
package unnamed;

public abstract class Mover {
    public int left;
    public int top;
    public byte width;
    public byte height;
    public byte tileX;
    public byte tileY;
    public byte widthInTiles;
    public byte heightInTiles;
    public int targetX;
    public int targetY;
    public boolean enabled = true;
    public boolean killed = false;
    public GameCanvas game;
    public int health = 2;
    public int reverseDirection = 0;
    public int nextLeft;
    public int nextTop;
    /**
     * Three directions in preference order, rewritten in full by each computeDirections call.
     */
    public int[] directions = new int[3];
    public Mover(GameCanvas canvas) {
        game = canvas;
    }
    /**
     * Bounds are inclusive on both edges, so left 10 with width 8 answers hits for x from 10 to
     * 18.
     */
    public boolean hitTest(int x, int y) {
        if (x >= left && x <= left + width && y >= top && y <= top + height) {
            onTouch(x, y);
            return true;
        }
        return false;
    }
    public abstract void onTouch(int x, int y);
    // Fills directions with the preferred directions towards the target,
    // using 0 = south, 2 = west, 4 = north, 6 = east and odd values for diagonals.
    public final void computeDirections() {
        for (int i = 0; i < directions.length; i++) {
            directions[i] = 0;
        }
        int diffTilesX = Math.abs(tileX - targetX);
        int diffTilesY = Math.abs(tileY - targetY);
        boolean diagonalFirst = false;
        // Integer division puts the diagonal first whenever the larger difference is under twice
        // the smaller: 5 and 3 give 5/3 = 1, but 5 and 2 give 2, and a zero difference never does.
        if (Math.min(diffTilesX, diffTilesY) > 0 && Math.max(diffTilesX, diffTilesY) / Math.min(diffTilesX, diffTilesY) == 1) {
            diagonalFirst = true;
        }
        // The axis with the larger difference comes first, horizontal on a tie; a target at or
        // beyond the current tile picks east (6) or south (0).
        if (diffTilesX >= diffTilesY) {
            if (tileX <= targetX) {
                directions[0] = 6;
            } else {
                directions[0] = 2;
            }
            if (tileY <= targetY) {
                directions[1] = 0;
            } else {
                directions[1] = 4;
            }
        } else {
            if (tileY <= targetY) {
                directions[0] = 0;
            } else {
                directions[0] = 4;
            }
            if (tileX <= targetX) {
                directions[1] = 6;
            } else {
                directions[1] = 2;
            }
        }
        // Example: tile (10, 10) with target (13, 8) gives differences 3 and 2, east then north,
        // and since 3/2 = 1 it becomes north-east (5), east, north.
        if (diagonalFirst) {
            if (directions[0] == 4 && directions[1] == 6) {
                directions[0] = 5;
                directions[1] = 4;
                directions[2] = 6;
            } else if (directions[0] == 6 && directions[1] == 4) {
                directions[0] = 5;
                directions[1] = 6;
                directions[2] = 4;
            } else if (directions[0] == 4 && directions[1] == 2) {
                directions[0] = 3;
                directions[1] = 4;
                directions[2] = 2;
            } else if (directions[0] == 2 && directions[1] == 4) {
                directions[0] = 3;
                directions[1] = 2;
                directions[2] = 4;
            } else if (directions[0] == 0 && directions[1] == 6) {
                directions[0] = 7;
                directions[1] = 0;
                directions[2] = 6;
            } else if (directions[0] == 6 && directions[1] == 0) {
                directions[0] = 7;
                directions[1] = 6;
                directions[2] = 0;
            } else if (directions[0] == 0 && directions[1] == 2) {
                directions[0] = 1;
                directions[1] = 0;
                directions[2] = 2;
            } else if (directions[0] == 2 && directions[1] == 0) {
                directions[0] = 1;
                directions[1] = 2;
                directions[2] = 0;
            }
        } else {
            // Otherwise the diagonal between the two axis moves is the third choice; a target on
            // the current tile yields east, south, south-east (6, 0, 7).
            if (directions[0] == 4 && directions[1] == 6) {
                directions[2] = 5;
            } else if (directions[0] == 6 && directions[1] == 4) {
                directions[2] = 5;
            } else if (directions[0] == 4 && directions[1] == 2) {
                directions[2] = 3;
            } else if (directions[0] == 2 && directions[1] == 4) {
                directions[2] = 3;
            } else if (directions[0] == 0 && directions[1] == 6) {
                directions[2] = 7;
            } else if (directions[0] == 6 && directions[1] == 0) {
                directions[2] = 7;
            } else if (directions[0] == 0 && directions[1] == 2) {
                directions[2] = 1;
            } else if (directions[0] == 2 && directions[1] == 0) {
                directions[2] = 1;
            }
        }
    }
}
