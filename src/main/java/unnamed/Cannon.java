package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One short effect on the map: a splash (kind 0), an explosion (1), a fallen grunt (2), a crater or
 * a captured castle (3), a points text (4), a wall tile blown up (5) or a sunk ship (6). The strip
 * images hold square frames as high as the image; each frame shows for FRAME_TIME ms, and a
 * text rises for TEXT_TIME ms.
 */
public final class Cannon {
    public static final int FRAME_TIME = 100;
    public static final int TEXT_TIME = 1000;

    public GameCanvas game;
    public int kind;
    public int x,
            y;
    // drawn while active, ticked while playing
    public boolean active,
            playing,
            ready;
    public String message;
    public int time;

    public Cannon(GameCanvas game) {
        this.game = game;
    }

    public final void enqueue(int x, int y, int kind) {
        this.x = x;
        this.y = y;
        this.kind = kind;
        time = 0;
        active = true;
        playing = true;
    }

    private final Image image() {
        switch (kind) {
            case 0:
                return GameCanvas.waterImage;
            case 1:
            case 6:
                return GameCanvas.smokeImage;
            case 2:
                return GameCanvas.soldierImage;
            case 3:
                return GameCanvas.bulletImage;
            case 5:
                return GameCanvas.heartImage;
        }
        return null;
    }

    private final int duration() {
        Image img = image();
        if (img == null) return TEXT_TIME;
        return img.getWidth() / img.getHeight() * FRAME_TIME;
    }

    public final void tick(int dt) {
        time += dt;
        if (time >= duration()) {
            playing = false;
            active = false;
        }
    }

    public final void render(Graphics g, int offsetX, int offsetY) {
        int sx = x - offsetX,
                sy = y - offsetY;
        Image img = image();
        if (img == null) {
            if (message != null) {
                g.setClip(GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight);
                game.dialog.drawString(g, message, sx, sy - time * 16 / TEXT_TIME, 17);
            }
            return;
        }
        int size = img.getHeight();
        int frame = Math.min(time / FRAME_TIME, img.getWidth() / size - 1);
        g.setClip(sx - size / 2, sy - size / 2, size, size);
        g.clipRect(GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(img, sx - size / 2 - frame * size, sy - size / 2, Graphics.LEFT | Graphics.TOP);
    }
}
