/*
 * Runs one GameCanvas.cursor.update() call on its own thread, then ends.
 */
package unnamed;

public final class UpdateThread extends Thread {

    public UpdateThread(GameCanvas canvas) {
    }

    @Override
    public final void run() {
        GameCanvas.cursor.update();
    }
}
