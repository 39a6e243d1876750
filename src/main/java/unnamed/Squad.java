/*
 * Moves a group tile by tile behind a leader Follower; type 1 squads also carry five followers
 * that scatter around the leader's target using a ring of random offsets. advance sets the
 * leader's target, adds a muzzle flash and, for the local multiplayer squad, retargets all
 * followers, while updateDirection picks one of eight facings from the motion.
 */
package unnamed;

// A squad of units: a leader and, for leader squads, five followers.
public final class Squad {
    public int x,
            y;
    public GameCanvas game;
    public byte type;
    public int direction;
    public boolean idle;
    public Follower leader;
    public byte playerNo,
            state,
            lastMember;
    public byte[] offsets;     // Array used by leader nodes to track members.
    public Follower[] followers;
    /**
     * Index of the next (x, y) pair in offsets; it stays even, since it only grows by 2 and wraps
     * to 0.
     */
    public int offsetIndex;

    // Initialize a squad at coordinate position X, Y
    public Squad(GameCanvas game, int x, int y, byte type, byte playerNo) {
        offsetIndex = 0;
        idle = true;
        direction = 4;
        state = 0;
        lastMember = 0;
        this.type = type;
        this.x = x;
        this.y = y;
        this.game = game;
        this.playerNo = playerNo;
        leader = new Follower(game, this, type);
        leader.visible = false;
        if (type == 1) {
            followers = new Follower[5];
            for (int f = 0; f < 5; f++) {
                followers[f] = new Follower(game, this, (byte) 4);
            }
            // Twenty bytes hold ten offset pairs, each value from randomInRange(2, 24) and negated
            // when randomInRange(0, 1) returns 1.
            offsets = new byte[20];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = (byte) GameCanvas.randomInRange(2, 24);
                if (GameCanvas.randomInRange(0, 1) == 1) {
                    offsets[i] *= -1;
                }
            }
            offsetIndex = 0;
        }
    }

    /**
     * Example: offsets -5 and 12 with a leader target of (100, 60) place the member hidden at
     * (100, 60) heading for (95, 72).
     */
    public final void moveMember(int f) {
        Follower member = followers[f];
        member.x = leader.targetX;
        member.y = leader.targetY;
        int xp = leader.targetX + offsets[offsetIndex];
        int yp = leader.targetY + offsets[offsetIndex + 1];
        offsetIndex += 2;
        if (offsetIndex >= 20) {
            offsetIndex = 0;
        }
        member.setTarget(xp, yp);
        member.visible = false;
    }

    // Advance to the next tile.
    public final void advance(int tx, int ty) {
        idle = false;
        leader.setTarget(tx, ty);
        // Draw "rank and file" image where each character starts to move.
        int xp = x,
                yp = y;
        // Each facing picks an offset from the squad position; west (2) gives (x - 16, y - 8), and
        // south-east (7) leaves it unchanged.
        switch (direction) {
            case 0:
                xp -= 8;
                break;
            case 1:
                xp -= 16;
                break;
            case 2:
                xp -= 16;
                yp -= 8;
                break;
            case 3:
                xp -= 16;
                yp -= 16;
                break;
            case 4:
                xp -= 8;
                yp -= 16;
                break;
            case 5:
                yp -= 16;
                break;
            case 6:
                yp -= 8;
                break;
            default:
                break;
        }
        game.addMuzzleFlash(xp, yp, direction);
        leader.visible = true;
        if (type == 1) {
            // Only the local player's squad retargets its followers in multiplayer; single-player
            // sets lastMember to -1, and a remote squad keeps its value.
            if (GameCanvas.isMultiplayer && GameCanvas.localPlayerNo == playerNo) {
                for (int f = 0; f < 5; f++) {
                    moveMember(f);
                }
                lastMember = 4;
            } else {
                if (!GameCanvas.isMultiplayer) {
                    lastMember = -1;
                }
            }
        }
    }

    // Called to update the facing of the unit, based on the direction of motion.
    // Sets the direction (integer from 0 to 7)
    public final void updateDirection(int targetX, int targetY) {
        int slope, dx, dy;
        // dx is doubled before the integer slope dx / dy is taken, and a flat move gets slope
        // 1000, so it lands on east or west.
        dx = (targetX - x) << 1;
        dy = targetY - y;
        if (dy == 0) {
            slope = 1000;
        } else {
            slope = dx / dy;
        }
        // Example: 3 right and 4 down gives dx 6, dy 4, slope 1, so south-east (7); 10 right and 2
        // up gives slope -10, so east (6).
        if (dy <= 0 && slope == 0) {
            direction = 4;        // North
        } else if (dy < 0 && dx > 0 && slope < 0 && slope > -5) {
            direction = 5;        // Northeast
        } else if (dx > 0 && Math.abs(slope) >= 5) {
            direction = 6;        // East
        } else if (dy > 0 && dx > 0 && slope <= 5 && slope > 0) {
            direction = 7;        // Southeast
        } else if (dy > 0 && slope == 0) {
            direction = 0;        // South
        } else if (dy < 0 && dx < 0 && slope <= 5 && slope > 0) {
            direction = 3;        // Northwest
        } else if (dy > 0 && dx < 0 && Math.abs(slope) < 5) {
            direction = 1;        // Southwest
        } else {
            direction = 2;     // West
        }
    }
}
