/*
 * Moves one sprite in a straight line toward a target and draws it with a lift taken from
 * waveTable. setTarget fixes the start, a direction quadrant, a normalized step and the total
 * distance. move then advances fineX and fineY, kept at eight times x and y, and calls
 * updateUnit on the canvas once the target is reached or passed. paint picks the lift by the share
 * of the path still to go.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// tile specific follower
public final class Follower {

	public Follower(GameCanvas listener, Squad owner, byte kind) {

		this.owner = owner;
		this.kind = kind;
		this.listener = listener;
		initOffset();

	}

	/**
	 * Sets how far paint shifts the image left, which chooses the 5-pixel-wide part that shows
	 * through the clip; other kinds keep 0.
	 */
	private final void initOffset() {
		switch (kind) {
			case 1:
				offset = 15;
				break;
			case 2:
				offset = 10;
				break;
			case 0:
			case 4:
				offset = 5;
				break;
		}
	}
	public Squad owner;
	public int offset = 0;
	public byte kind;
	// state
	public boolean visible = true;
	public int x, y;
	public byte	direction;
	// moving
	public byte	targetTileX, targetTileY;
	public int 	fineX, fineY,
		targetX, targetY;
	public int 	stepX, stepY,
		distance = 1, speedDivisor = GameCanvas.defaultAiState;
	public int scale = 1,
		fineTargetX, fineTargetY;
	public GameCanvas listener;

// depth waves
	public static final byte[] waveTable = {
		 0,  2,  4,  6,  8,  10,  13,  15,  16,  18,  20,  22,  24,  26,  27,  29,  31,  32,  34,  35,  36,  38,
		 39,  40,  42,  43,  44,  45,  46,  47,  48,  49,  50,  51,  51,  52,  53,  53,  54,  54,  55,  55,  56,
		 56,  56,  57,  57,  57,  57,  57,  57,  57,  57,  57,  57,  57,  56,  56,  56,  55,  55,  54,  54,  53,
		 53,  52,  51,  51,  50,  49,  48,  47,  46,  45,  44,  43,  42,  40,  39,  38,  36,  35,  34,  32,  31,
		 29,  27,  26,  24,  22,  20,  18,  16,  15,  13,  10,   8,   6,   4,   2,   0
	};

	/**
	 * Draws twice through a 5 by 5 clip limited to the screen: first the image's leftmost columns,
	 * then the columns at offset, raised by waveTable[range]/scale. A RuntimeException just ends
	 * this frame's drawing.
	 */
	public final void paint(Graphics g, int windowX, int windowY) {
		try {
			int paintX = (x - windowX - 3), paintY = (y - windowY - 3),
				range;
			// If intSqrt gives 5 on a move of distance 10, range is 5*101/10 = 50; the clamp below
			// keeps larger values at the last index.
			range =  GameCanvas.intSqrt((targetX - x)*(targetX - x) + (targetY - y)*(targetY - y))*waveTable.length/distance;

			if (range >= waveTable.length) range = waveTable.length-1;
			g.setClip(paintX, paintY, 5, 5);
			g.clipRect(GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.drawImage(GameCanvas.shellImage, paintX, paintY, 0x14);

			g.setClip(paintX, paintY-waveTable[range]/scale, 5, 5);
			g.clipRect(GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.drawImage(GameCanvas.shellImage, paintX-offset, paintY-waveTable[range]/scale, 0x14);
		} catch (RuntimeException re) {
			return;
		}

	}

	public int remainderX, remainderY;
	/**
	 * Time short of a whole step of speedDivisor units carries over: with divisor 5, a delta of 12
	 * makes two steps and keeps 2, and a later delta of 3 then makes one more step.
	 */
	public final void move(int timeDelta) {
		// calculate the new position
		int steps = (timeDelta + remainderX)/speedDivisor;
		remainderX += (timeDelta - steps*speedDivisor);
		fineX += steps*stepX;

		steps = (timeDelta + remainderY)/speedDivisor;
		remainderY += (timeDelta - steps*speedDivisor);
		fineY += steps*stepY;

		x = (fineX) >> 3;
		y = (fineY) >> 3;

		// A kind 1 follower also advances owner.lastMember and calls moveMember on each move until
		// it reaches 4.
		if (kind == 1)
		if (owner.lastMember < 4)
			owner.moveMember(++owner.lastMember);

		// notify the listener once the target has been reached or passed
		switch (direction) {
			// Directions 0 to 3 wait while the sprite is short of the target on both axes and
			// notify once either axis passes it; direction 4 notifies on the first move.
			case -1:
			break;
			case 0:
				if (x >= targetX && y >= targetY) return;
				listener.updateUnit(this); return;
			case 1:
				if (x <= targetX && y >= targetY) return;
				listener.updateUnit(this); return;
			case 2:
				if (x <= targetX && y <= targetY) return;
				listener.updateUnit(this); return;
			case 3:
				if (x >= targetX && y <= targetY) return;
				listener.updateUnit(this); return;
			case 4: listener.updateUnit(this); return;
			default:
		}
	}



	public final void setTarget(int targetX, int targetY) {

		this.targetX = targetX;
		this.targetY = targetY;
		targetTileX = (byte)(targetX >> 3);
		targetTileY = (byte)(targetY >> 3);

		// Every kind but 4 restarts from the owner's position, and the shift below drops any
		// sub-tile offset.
		if (kind != 4) {
			x = owner.x;
			y = owner.y;
		}
		fineX = (x << 3);
		fineY = (y << 3);

		direction = -1;
		if (owner.playerNo != -1 && targetX == x && targetY == y) {
			direction = 4;
		} else
		if (targetX <= x && targetY <= y) {// 0
			direction = 0;
		} else if (targetX > x && targetY <= y) { // 1
			direction = 1;
		} else if (targetX <= x && targetY > y) { // 3
			direction = 3;
		} else if (targetX >= x && targetY > y) { // 2
			direction = 2;
		}

		fineTargetX = (targetX << 3);
		fineTargetY = (targetY << 3);

		stepX = fineTargetX - fineX;
		stepY = fineTargetY - fineY;
		// delta normalization
		int r = GameCanvas.intSqrt(((stepX * stepX)>>3) + ((stepY * stepY)>>3)); // distance to target, 1/8 unit
		if (r == 0) r = 1;
		stepX = (stepX << 3) / r;
		stepY = (stepY << 3) / r;

		distance = GameCanvas.intSqrt((targetX - x)*(targetX - x) + (targetY - y)*(targetY - y));
		if (distance == 0) distance = 1;

	// extra depth
		scale = 400 / distance;
		if (speedDivisor == 5 && owner.playerNo == 1) scale += 4;
		if (scale == 0) scale = 1;
	}

}
