/*
 * Tracks a cursor position in map pixels and shows whether the footprint under it can be placed in
 * the current `GameCanvas.gameState`, drawing a matching overlay. `update()` recomputes `fits` and
 * `blocked` from the `GameCanvas` grids and the board's cell queries; in state 3 it also chooses
 * `mode` and `animPeriod`. `update(int)` then advances the blink, the colour pulse or the frame
 * cycle by elapsed ticks. `paint` only reads `fits`, `blocked`, `intensity`, `frame` and
 * `blinkOn`, so each move should be followed by `update()` before the next paint. Map pixels
 * become screen pixels by subtracting the offsets passed to `paint`.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Highlight and indicator graphic for hovered, placed, and target tiles.
 * Handles blinking/flashing/animated overlays and animated placement effects.
 */
public final class Marker {
    /** Values of {@link #mode}: blink cycle, color pulse, frame cycle. */
    static final int HOVER_BLINK = 1;
    /**
     * update() picks HOVER_BLOCKED when the trap footprint fails, so update(int) pulses
     * `intensity`. It picks HOVER_HALO when the footprint fits, so `frame` cycles through four
     * marker-image frames.
     */
    static final int HOVER_BLOCKED = 2;
    static final int HOVER_HALO = 3;

    /** Marker position in map pixels. */
    public int posX;
    public int posY;

    /** Owning `GameCanvas`, queried for tile state. */
    public GameCanvas board;

    /**
     * Trap footprint masks by [shape][rotation][row][col].
     * Shared across marker instances and rebuilt by every constructor.
     */
    public static boolean[][][][] shapes;

    /** Footprint cells of the trap preview that cannot be placed. */
    public boolean[][] blocked;

    /** Cached placement validity flag used by multiple states. */
    public boolean fits;

    /** Draws the extra prompt frame once, on the first paint. */
    public boolean showTapAnimation = true;

    /** Divisor and carried remainder for {@link #takeTicks(int)}. */
    public int tickDivisor;
    /**
     * For non-negative ticks this stays within 0..tickDivisor-1, because takeTicks adds back
     * whatever its whole steps did not use.
     */
    public int tickRemainder;

    /** Ticks per animation step, used by {@link #update(int)}. */
    public int animPeriod = 3;

    /** Color channel that pulses between 80 and 255. */
    public int intensity = 255;

    /** Ticks carried over between animation steps. */
    public int animRemainder;

    /** Pulse direction: true while the intensity is rising. */
    public boolean rising = false;

    /** Effect sprite used by marker placement prompts. */
    public Image sprite;

    /** Blink countdown in blink mode, animation frame in frame-cycle mode. */
    public int frame = 0;

    /** Current animation mode, one of the HOVER_* values. */
    public int mode = HOVER_BLINK;

    /** Blink phase: the blinking frames are drawn only while this is set. */
    public boolean blinkOn = true;

    /** Blink phase lengths used when the blink countdown runs out. */
    public int onPhase;
    public int offPhase;

    /**
     * Creates marker helper: caches sprite sheet and static trap-shape masks
     * for trap footprint checks.
     */
    public Marker(int x, int y, GameCanvas boardRef) {
        posX = x;
        posY = y;
        board = boardRef;
        // With 12, takeTicks yields one step for every 12 ticks.
        tickDivisor = 12;
        shapes = new boolean[9][4][3][3];
        blocked = new boolean[3][3];
        // Shape 0 is a single centre cell in all four rotations. The other shapes turn about that
        // centre from one rotation to the next.
        shapes[0][0] = new boolean[][]{
                {false, false, false}, {false, true, false}, {false, false, false}};
        shapes[0][1] = new boolean[][]{
                {false, false, false}, {false, true, false}, {false, false, false}};
        shapes[0][2] = new boolean[][]{
                {false, false, false}, {false, true, false}, {false, false, false}};
        shapes[0][3] = new boolean[][]{
                {false, false, false}, {false, true, false}, {false, false, false}};
        shapes[1][0] = new boolean[][]{
                {false, false, false}, {true, true, true}, {false, false, false}};
        shapes[1][1] = new boolean[][]{
                {false, true, false}, {false, true, false}, {false, true, false}};
        shapes[1][2] = new boolean[][]{
                {false, false, false}, {true, true, true}, {false, false, false}};
        shapes[1][3] = new boolean[][]{
                {false, true, false}, {false, true, false}, {false, true, false}};
        shapes[2][0] = new boolean[][]{
                {false, true, false}, {true, true, false}, {false, false, false}};
        shapes[2][1] = new boolean[][]{
                {false, true, false}, {false, true, true}, {false, false, false}};
        shapes[2][2] = new boolean[][]{
                {false, false, false}, {false, true, true}, {false, true, false}};
        shapes[2][3] = new boolean[][]{
                {false, false, false}, {true, true, false}, {false, true, false}};
        shapes[3][0] = new boolean[][]{
                {false, true, false}, {true, true, true}, {false, false, false}};
        shapes[3][1] = new boolean[][]{
                {false, true, false}, {false, true, true}, {false, true, false}};
        shapes[3][2] = new boolean[][]{
                {false, false, false}, {true, true, true}, {false, true, false}};
        shapes[3][3] = new boolean[][]{
                {false, true, false}, {true, true, false}, {false, true, false}};
        shapes[4][0] = new boolean[][]{
                {true, false, true}, {true, true, true}, {false, false, false}};
        shapes[4][1] = new boolean[][]{
                {false, true, true}, {false, true, false}, {false, true, true}};
        shapes[4][2] = new boolean[][]{
                {false, false, false}, {true, true, true}, {true, false, true}};
        shapes[4][3] = new boolean[][]{
                {true, true, false}, {false, true, false}, {true, true, false}};
        shapes[5][0] = new boolean[][]{
                {false, true, true}, {true, true, false}, {false, false, false}};
        shapes[5][1] = new boolean[][]{
                {false, true, false}, {false, true, true}, {false, false, true}};
        shapes[5][2] = new boolean[][]{
                {false, false, false}, {false, true, true}, {true, true, false}};
        shapes[5][3] = new boolean[][]{
                {true, false, false}, {true, true, false}, {false, true, false}};
        shapes[6][0] = new boolean[][]{
                {false, true, true}, {false, true, false}, {true, true, false}};
        shapes[6][1] = new boolean[][]{
                {true, false, false}, {true, true, true}, {false, false, true}};
        shapes[6][2] = new boolean[][]{
                {false, true, true}, {false, true, false}, {true, true, false}};
        shapes[6][3] = new boolean[][]{
                {true, false, false}, {true, true, true}, {false, false, true}};
        shapes[7][0] = new boolean[][]{
                {false, true, false}, {false, true, false}, {false, true, true}};
        shapes[7][1] = new boolean[][]{
                {false, false, false}, {true, true, true}, {true, false, false}};
        shapes[7][2] = new boolean[][]{
                {true, true, false}, {false, true, false}, {false, true, false}};
        shapes[7][3] = new boolean[][]{
                {false, false, true}, {true, true, true}, {false, false, false}};
        shapes[8][0] = new boolean[][]{
                {false, false, false}, {false, true, true}, {false, false, false}};
        shapes[8][1] = new boolean[][]{
                {false, false, false}, {false, true, false}, {false, true, false}};
        shapes[8][2] = new boolean[][]{
                {false, false, false}, {true, true, false}, {false, false, false}};
        shapes[8][3] = new boolean[][]{
                {false, true, false}, {false, true, false}, {false, false, false}};
        try {
            // Any exception while loading is swallowed, leaving `sprite` null; state 4 is the only
            // paint path that draws it.
            sprite = GameCanvas.loadImageFromPack(29);
        } catch (Exception ignored) {
        }
    }

    /**
     * Renders marker overlays aligned to the current game state.
     * The state determines color/intensity style and blinking behavior.
     */
    public final void paint(Graphics g, int offsetX, int offsetY) {
        // Each call starts from the play-area clip. Cases 2 and 3 replace it with setClip, while
        // case 4 intersects with it through clipRect and so stays inside the play area.
        g.setClip(GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int screenX;
        int screenY;
        switch (GameCanvas.gameState) {
            case 1:
                // The box is drawn only in the visible blink phase. drawRect covers width+1
                // pixels, so the inner red outline spans 8 px before the marker to 24 px after it.
                // For example, a screen x of 50 covers 42..74, with black outlines one pixel
                // outside and one pixel inside.
                if (blinkOn) {
                    screenX = posX - offsetX;
                    screenY = posY - offsetY;
                    g.setColor(0xFF0000);
                    g.drawRect(screenX - 8, screenY - 8, 32, 32);
                    g.drawRect(screenX - 8 - 1, screenY - 8 - 1, 34, 34);
                    g.setColor(0);
                    g.drawRect(screenX - 8 - 2, screenY - 8 - 2, 36, 36);
                    g.drawRect(screenX - 8 + 1, screenY - 8 + 1, 30, 30);
                }
                break;

            case 24:
                if (blinkOn) {
                    // The box here is 24 by 32 and sits 8 px to the left of the marker and 16 px
                    // above it.
                    screenX = posX - offsetX - 8;
                    screenY = posY - offsetY - 16;
                    g.setColor(0xFF0000);
                    g.drawRect(screenX, screenY, 24, 32);
                    g.drawRect(screenX - 1, screenY - 1, 26, 34);
                    g.setColor(0);
                    g.drawRect(screenX - 2, screenY - 2, 28, 36);
                    g.drawRect(screenX + 1, screenY + 1, 22, 30);
                }
                break;

            case 2:
                // Only cost indices 0..2 get a preview; any other index draws nothing.
                switch (board.costIndex) {
                    case 0:
                    case 1:
                    case 2: {
                        screenX = posX - offsetX;
                        screenY = posY - offsetY;
                        // These are the footprint sizes in pixels; update() walks the same size in
                        // 8-pixel cells.
                        byte width = Tower.widthOf(board.costIndex);
                        byte height = Tower.heightOf(board.costIndex);
                        if (fits) {
                            // The clip keeps the frame image inside the footprint. The border is 2
                            // px thick with `intensity` as its green channel, and the side strips
                            // stop 2 px short because the bottom strip covers that part.
                            g.setClip(screenX, screenY, width, height);
                            g.drawImage(board.frameImages[board.costIndex], screenX, screenY, Graphics.TOP | Graphics.LEFT);
                            g.setColor(80, intensity, 80);
                            g.fillRect(screenX, screenY, width, 2);
                            g.fillRect(screenX, screenY + height - 2, width, 2);
                            g.fillRect(screenX, screenY, 2, height - 2);
                            g.fillRect(screenX + width - 2, screenY, 2, height - 2);
                            break;
                        } else {
                            // Red frame with a thick cross over the blocked area.
                            g.setColor(intensity, 80, 80);
                            g.fillRect(screenX, screenY, width, 2);
                            g.fillRect(screenX, screenY + height - 2, width, 2);
                            g.fillRect(screenX, screenY, 2, height - 2);
                            g.fillRect(screenX + width - 2, screenY, 2, height - 2);
                            // Three adjacent lines give each diagonal a width of 3 px: first
                            // top-left to bottom-right, then bottom-left to top-right.
                            g.drawLine(screenX, screenY + 1, screenX + width - 2, screenY + height - 1);
                            g.drawLine(screenX, screenY, screenX + width - 1, screenY + height - 1);
                            g.drawLine(screenX + 1, screenY, screenX + width - 1, screenY + height - 2);
                            g.drawLine(screenX, screenY + height - 2, screenX + width - 2, screenY);
                            g.drawLine(screenX, screenY + height - 1, screenX + width - 1, screenY);
                            g.drawLine(screenX + 1, screenY + height - 1, screenX + width - 1, screenY + 1);
                            break;
                        }
                    }
                    default:
                        break;
                }
                break;

            case 6:
                // A single 8-pixel cell gets a double outline, green when it fits and red when it
                // does not. The lit channel comes from `intensity`.
                screenX = posX - offsetX;
                screenY = posY - offsetY;
                if (fits) {
                    g.setColor(80, intensity, 80);
                    g.drawRect(screenX, screenY, 8, 8);
                    g.drawRect(screenX - 1, screenY - 1, 9, 9);
                } else {
                    g.setColor(intensity, 80, 80);
                    g.drawRect(screenX, screenY, 8, 8);
                    g.drawRect(screenX - 1, screenY - 1, 9, 9);
                }
                break;

            case 3:
                // Drawing starts one cell up and one cell left, so mask row 1, column 1 lands on
                // the marker's cell. This mirrors the -1 applied to col and row in update().
                screenX = posX - offsetX - 8;
                screenY = posY - offsetY - 8;
                for (byte row = 0; row < 3; row++) {
                    for (byte col = 0; col < 3; col++) {
                        if (shapes[GameCanvas.localPlayer][GameCanvas.difficulty][row][col]) {
                            // A blocked cell gets a red fill tinted by `intensity`. Otherwise, if
                            // the whole footprint fits, the animated image is drawn. If neither
                            // holds, a fixed red outline marks a clear cell in a footprint that
                            // fails somewhere else.
                            if (blocked[row][col]) {
                                g.setColor(0, 0, 0);
                                g.drawRect(screenX, screenY, 8, 8);
                                g.setColor(intensity, 0, 0);
                                g.fillRect(screenX + 1, screenY + 1, 7, 7);
                            } else if (fits) {
                                g.setClip(screenX - 1, screenY - 1, 10, 10);
                                // The image is a horizontal strip of 10-pixel frames, and the
                                // 10x10 clip shows one of them. frame 2, for example, shifts the
                                // strip 20 px left.
                                g.drawImage(GameCanvas.markerImage, screenX - 1 - frame * 10, screenY - 1, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.setColor(0, 0, 0);
                                g.drawRect(screenX, screenY, 8, 8);
                                g.setColor(255, 0, 0);
                                g.drawRect(screenX + 1, screenY + 1, 7, 7);
                            }
                        }
                        screenX += 8;
                    }
                    screenX = posX - offsetX - 8;
                    screenY += 8;
                }
                g.setColor(255, 0, 0);
                // The 4-pixel dot starts 2 px into the middle 8-pixel cell, which centres it
                // there.
                g.fillArc(posX - offsetX + 2, posY - offsetY + 2, 4, 4, 0, 360);
                break;

            case 4:
                screenX = posX - offsetX - 10;
                screenY = posY - offsetY - 10;
                g.clipRect(screenX, screenY, 21, 21);
                // `cursorFrame` slides the sprite strip under the 21x21 clip to choose which part
                // shows.
                g.drawImage(sprite, screenX - GameCanvas.cursorFrame, screenY, Graphics.TOP | Graphics.LEFT);
                // The first state-4 paint also draws the strip shifted by 84 px. It then clears
                // the flag, so later paints skip this.
                if (showTapAnimation) {
                    g.drawImage(sprite, screenX - 84, screenY, Graphics.TOP | Graphics.LEFT);
                    showTapAnimation = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Updates fit/blocked status under the marker for the current state.
     * Editor checks a single 8x8 tile; trap placement checks a 3x3 cell mask.
     */
    public final synchronized void update() {
        // The method is synchronized on the marker, so two calls to it never interleave their
        // writes to `blocked` and `fits`.
        byte col;
        byte row;
        switch (GameCanvas.gameState) {
            case 3:
                // Moves to the top-left cell of a 3x3 block centred on the marker's tile. For
                // example, posX 40 and posY 24 give tile (5,3), so columns 4..6 and rows 2..4 are
                // checked.
                col = (byte) ((posX >> 3) - 1);
                row = (byte) ((posY >> 3) - 1);
                // Clearing is needed because the loop below only ever sets cells to true.
                for (byte i = 0; i < 3; i++) for (byte j = 0; j < 3; j++) blocked[i][j] = false;
                // `cellCol` is reset to the left column on each new row, while `cellRow` moves
                // down one.
                for (byte i = 0, cellCol = col, cellRow = row; i < 3; i++, cellCol = col, cellRow++) {
                    for (byte j = 0; j < 3; j++, cellCol++) {
                        if (shapes[GameCanvas.localPlayer][GameCanvas.difficulty][i][j]) {
                            // The bounds test comes first, and `continue` skips the lookups below,
                            // so they only run for cells inside minCol..maxCol and minRow..maxRow.
                            // A cell not marked with localPlayerNo also fails here.
                            if (cellCol < GameCanvas.minCol || cellCol > GameCanvas.maxCol || cellRow < GameCanvas.minRow || cellRow > GameCanvas.maxRow || GameCanvas.mapGrid[cellRow][cellCol] != GameCanvas.localPlayerNo) {
                                blocked[i][j] = true;
                                continue;
                            }
                            // Each of the remaining tests runs in turn, and any one of them is
                            // enough to mark the cell blocked.
                            if (board.getCellType(cellCol, cellRow) >= 30) {
                                blocked[i][j] = true;
                            }
                            if (board.isBlocked(cellCol, cellRow)) {
                                blocked[i][j] = true;
                            }
                            if (board.isOnFire(cellCol, cellRow)) {
                                blocked[i][j] = true;
                            }
                            if (GameCanvas.collisionGrid[cellRow][cellCol] == 82) {
                                blocked[i][j] = true;
                            }
                        }
                    }
                }
                // Cells outside the mask are always false in `blocked`, so only mask cells decide
                // `fits`.
                boolean allClear = true;
                for (byte i = 0; i < 3; i++) for (byte j = 0; j < 3; j++) allClear &= !blocked[i][j];
                fits = allClear;
                // A fitting footprint steps the halo frame once every 50 ticks. A failing one
                // pulses the colour one step per tick.
                if (fits) {
                    mode = HOVER_HALO;
                    animPeriod = 50;
                } else {
                    mode = HOVER_BLOCKED;
                    animPeriod = 1;
                }
                break;

            case 2:
                // `fits` is cleared first so that the early return below leaves it false.
                fits = false;
                col = (byte) (posX >> 3);
                row = (byte) (posY >> 3);
                // The footprint's pixel size is turned into cells. For example, 16 by 24 px is
                // checked as 2 columns by 3 rows, starting at the marker's tile.
                for (byte i = 0; i < Tower.heightOf(board.costIndex) >> 3; i++) {
                    for (byte j = 0; j < Tower.widthOf(board.costIndex) >> 3; j++) {
                        // The first failing cell returns at once with animPeriod 1. `mode` is not
                        // changed here.
                        if (board.tileMap[row][col] != GameCanvas.ownTerritoryCode || board.isBlocked(col, row) || board.isOnFire(col, row)) {
                            animPeriod = 1;
                            return;
                        }
                        col++;
                    }
                    row++;
                    col = (byte) (posX >> 3);
                }
                // Reaching this line means every cell of the footprint was checked and none
                // failed.
                fits = true;
                animPeriod = 3;
                break;

            case 6:
                fits = false;
                col = (byte) (posX >> 3);
                row = (byte) (posY >> 3);
                // Only the single tile under the marker is tested: it fails on collision value 82
                // or when it is on fire.
                fits = GameCanvas.collisionGrid[row][col] == 82 || board.isOnFire(col, row) ? false : true;
                break;

            default:
                break;
        }
    }

    /**
     * Converts frame ticks into whole steps of {@code tickDivisor} ticks,
     * carrying the remainder to the next call.
     */
    public final int takeTicks(int ticks) {
        // Worked example: with divisor 12, remainder 5 and 20 ticks, steps = 25 / 12 = 2. The
        // remainder then becomes 5 + 20 - 24 = 1, which carries into the next call.
        int steps = (ticks + tickRemainder) / tickDivisor;
        tickRemainder += ticks - steps * tickDivisor;
        return steps;
    }

    /**
     * Advances marker animation based on the current mode timing.
     */
    public final void update(int ticks) {
        // Steps are counted the same way as in takeTicks. For example, period 50, remainder 30 and
        // 45 ticks give 1 step and a remainder of 25. Blink mode ignores steps and uses the raw
        // ticks instead.
        int steps = (ticks + animRemainder) / animPeriod;
        animRemainder += ticks - steps * animPeriod;
        switch (mode) {
            case HOVER_BLINK:
                // The countdown drops by raw ticks. When it goes below zero the phase flips and
                // the countdown reloads with that phase's length, so frame 3 with 5 ticks reaches
                // -2 and toggles.
                frame -= ticks;
                if (frame < 0) {
                    blinkOn = !blinkOn;
                    if (blinkOn) frame = onPhase;
                    else frame = offPhase;
                }
                break;
            case HOVER_BLOCKED:
                // The pulse moves by `steps`, is clamped to 80..255 and turns round at each end.
                // With animPeriod 1, one sweep from 80 to 255 takes 175 ticks.
                if (rising) {
                    intensity += steps;
                    if (intensity >= 255) {
                        intensity = 255;
                        rising = false;
                    }
                } else {
                    intensity -= steps;
                    if (intensity <= 80) {
                        intensity = 80;
                        rising = true;
                    }
                }
                break;
            case HOVER_HALO:
                // Large tick counts can push `frame` to 4 or past it, and any such value wraps to
                // 0. That keeps the strip offset in paint within frames 0..3.
                frame += steps;
                if (frame >= 4) frame = 0;
                break;
            default:
                break;
        }
    }
}
