package unnamed;

import javax.microedition.lcdui.Graphics;

// An animated sprite at a map position.
public final class AnimatedSprite {
    public int x,
           y;
    public byte tileX,
            tileY,
            owner;
    public int frame, subTick, turnsAlive;

    // Generate a new AnimatedSprite with coordinate position X, Y
    public AnimatedSprite(GameCanvas game, int x, int y) {
        turnsAlive = 0;
        frame = 0;
        owner = -1;
        this.x = x;
        this.y = y;
        tileX = (byte) (x >> 3);
        tileY = (byte) (y >> 3);
    }

    // Draws the current animation frame to the screen.
    public final void render(Graphics g, int offsetX, int offsetY) {
        g.setClip(x - offsetX - 4, y - offsetY - 10 + 2, 8, 10);
        g.clipRect(GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(GameCanvas.fireImage, x - offsetX - 4 - frame * 8, y - offsetY
                - 10 + 2, Graphics.LEFT | Graphics.TOP);
    }

    // Advances the animation by one frame per 200 msec of elapsed time.
    public final void advanceFrame(int dt) {
        int newFrames = (dt + subTick) / 200;
        subTick += dt - newFrames * 200;
        frame += newFrames;
        if (frame >= 6) {
            frame = 0;
        }
    }

    // Snaps the position to the tile grid.
    public final void snap() {
        x = ((x + 8) / 8) * 8;
        x -= 4;
        y = ((y + 8) / 8) * 8;
        y -= 4;
    }

    // Set the coordinate location X, Y of the AnimatedSprite.
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        tileX = (byte) (x / 8);
        tileY = (byte) (y / 8);
        turnsAlive = 0;
    }
}
