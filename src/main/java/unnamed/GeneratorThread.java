package unnamed;

// A thread that generates the walking path for a walker,
// so that path finding does not block the UI.
public final class GeneratorThread extends Thread {
    public Walker walker;
    public int startX,
            startY,
            endX,
            endY;

    public GeneratorThread(GameCanvas game, Walker walker, int startX, int startY, int endX, int endY, int direction) {
        this.walker = walker;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    public final void run() {
        // Mark the walker as generating.
        walker.state = 5;

        // Make the path.
        walker.waypoints = walker.findPath((byte) startX, (byte) startY, (byte) endX, (byte) endY);
        walker.waypointIndex = 0;

        // No path was found.
        if (walker.waypoints == null) {
            walker.skipNearestCastle();
            return;
        }

        // We're ready for movement.
        walker.state = 1;
    }
}
