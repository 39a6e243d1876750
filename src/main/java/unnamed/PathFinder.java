package unnamed;

// Checks, off the game loop, which area the wall piece just placed at x, y encloses.
public final class PathFinder extends Thread {
    public GameCanvas game;
    public int x,
            y;
    public byte shape,
            rotation;

    public PathFinder(GameCanvas game, int x, int y, byte shape, byte rotation) {
        this.game = game;
        this.x = x;
        this.y = y;
        this.shape = shape;
        this.rotation = rotation;
    }

    public final void run() {
        game.highlightReachable(x >> 3, y >> 3, shape, rotation);
    }
}
