package unnamed;

// A thread that generates the walking path for a walker,
// so that path finding does not block the UI.
public final class GeneratorThread extends Thread {
    public Walker generator;
    public int startX,
            startY,
            endX,
            endY;

    public GeneratorThread(GameCanvas game, Walker spawn, int startX, int startY, int endX, int endY, int direction) {
        generator = spawn;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    public final void run() {
        // Mark the walker as generating.
        generator.state = 5;

        // Make the path.
        generator.waypoints = generator.findPath((byte) startX, (byte) startY, (byte) endX, (byte) endY);
        generator.waypointIndex = 0;

        // No path was found.
        if (generator.waypoints == null) {
            generator.skipNearestMob();
            return;
        }

        // We're ready for movement.
        generator.state = 1;
    }
}
