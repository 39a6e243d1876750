/*
 * Runs one touch target that sits on a 4 by 4 block of 8-pixel tiles in GameCanvas.collisionGrid,
 * marks that block with 80, and slides pixel by pixel from tile to tile. update drives everything:
 * while the bomb is not sliding it calls move, which either chases directions[0..2] when charging
 * or wanders inside a five-direction fan, pausing during rushes and after turns. step moves the
 * reserved block and sets a pixel target, and snapToGrid ends the slide. Touches and absorbed 81
 * tiles lower health through takeDamage, which removes the bomb at zero. Meanwhile a Squad
 * shot is launched from the bomb's edge toward queued or random points.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Bomb extends Mover
{
	// Tile offsets (x, y) for the eight movement directions
	public static final byte[][] DIRECTIONS = {{0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}, {1, 0}, {1, 1}};
	/**
	 * Milliseconds per pixel of sliding; takeDamage doubles it once the bomb falls to half health.
	 */
	public int moveDelay = 100;
	/**
	 * Leftover milliseconds carried between update calls, shared by the slide and by the 300 ms
	 * charge roll; step and snapToGrid reset it.
	 */
	public int moveRemainder;
	public int direction = 4;
	public byte kind = 0;
	/**
	 * Set by reachExit; once true, update no longer moves the bomb.
	 */
	public boolean reachedExit = false;
	public boolean burning;
	public int frame = 0;
	public Squad shot;
	public byte state;
	public boolean moving = false;
	/**
	 * chargeChance, turnChance and rushChance are percentages compared against a roll of 1 to 100.
	 */
	public int chargeChance;
	public int turnChance;
	public int rushChance;
	/**
	 * Once true, move chases directions instead of wandering; nothing in this class clears it.
	 */
	public boolean charging = false;
	public boolean rushing = false;
	public long lastRushTime;
	public int rushBaseDelay = 2000;
	public int rushCooldown = 3000;
	public int rushDuration;
	public int rushDelayStep = 1000;
	public int rushDelayRange = 3;
	public long lastTurnTime;
	public int turnCooldown = 1000;
	public boolean blocked = false;
	/**
	 * Five neighbouring directions around the starting heading; wander only picks from these.
	 */
	public byte[] directionCycle = new byte[5];
	public int cycleIndex;
	public byte coreSize;
	/**
	 * Inset of the central hit box in onTouch, computed from coreSize: (32 - 8) / 2 = 12
	 * pixels on each side.
	 */
	public byte margin;
	public int startHealth;
	public AnimatedSprite flames;
	/**
	 * Number of 81 tiles absorbed during the current step; snapToGrid turns it into damage.
	 */
	public int claimedTiles = 0;
	/**
	 * x, y tile pairs of absorbed tiles, handed to game.removeFire by clearTrail.
	 */
	public byte[] trail = new byte[10];

	public Bomb(int x, int y, byte kind, GameCanvas game)
	{
		super(game);
		left = x;
		top = y;
		tileX = (byte)(left / 8);
		tileY = (byte)(top / 8);
		this.kind = kind;
		state = 0;
		switch(kind)
		{
			case 0:
				height = 30;
				width = 32;
				heightInTiles = 4;
				widthInTiles = 4;
				startHealth = 2;
				moveDelay = 110;
				chargeChance = 10;
				turnChance = 20;
				rushChance = 3;
				coreSize = 8;
				break;
			case 1:
				height = 30;
				width = 32;
				heightInTiles = 4;
				widthInTiles = 4;
				startHealth = 2;
				moveDelay = 140;
				chargeChance = 7;
				turnChance = 10;
				rushChance = 5;
				coreSize = 8;
				break;
			case 2:
				height = 30;
				width = 32;
				heightInTiles = 4;
				widthInTiles = 4;
				startHealth = 2;
				moveDelay = 140;
				chargeChance = 7;
				turnChance = 10;
				rushChance = 5;
				coreSize = 8;
				break;
			case 3:
				height = 30;
				width = 32;
				heightInTiles = 4;
				widthInTiles = 4;
				startHealth = 3;
				// Gets faster as GameCanvas.cycleCount rises: 0 gives 80 ms per pixel, 3 gives 50,
				// and 7 or more is held at 10.
				moveDelay = Math.max(80 - GameCanvas.cycleCount * 10, 10);
				charging = true;
				chargeChance = 100;
				turnChance = 0;
				rushChance = 0;
				coreSize = 8;
				break;
			default:
				break;
		}
		// From here on, health counts down from startHealth.
		health = startHealth;
		margin = (byte)((width - coreSize) / 2);
		shot = new Squad(game, left, top, kind, (byte) - 1);
		pickSpawnTile();
		computeDirections();
		direction = directions[0];
		shot.direction = direction;
		cycleIndex = directionCycle.length / 2;
		// Build a cycle of five neighbouring directions centred on the initial one
		byte facing = (byte)directions[0];
		// Backs up two steps with wrap-around. For example, an initial heading of 1 becomes 0 and
		// then 7, so the loop below fills 7, 0, 1, 2, 3 and the initial heading sits at cycleIndex
		// 2.
		for(int i = 0; i < 2; i++)
		{
			facing--;
			if(facing == -1)
			{
				facing = 7;
			}
		}
		for(int i = 0; i < directionCycle.length; i++)
		{
			directionCycle[i] = facing;
			facing++;
			if(facing == 8)
			{
				facing = 0;
			}
		}
		// Needs tileX, tileY and the footprint size to be set first.
		claimTiles();
		flames = new AnimatedSprite(game, left, top);
	}
	public final void draw(Graphics g, int viewX, int viewY)
	{
		// Clips to one 32-pixel frame, then shifts each strip image left by the frame index times
		// the width so only that frame shows; anchor 20 is TOP | LEFT.
		g.clipRect(left - viewX, top - viewY, width, height);
		frame = direction;
		switch(kind)
		{
			case 0:
				g.drawImage(GameCanvas.tileImage, left - viewX - frame * width, top - viewY, 20);
				// The second layer takes its frame from the shot's direction, so it turns on its
				// own; kind 3 has no such layer.
				g.drawImage(GameCanvas.backgroundImage, left - viewX - shot.direction * width, top - viewY, 20);
				break;
			case 1:
				g.drawImage(GameCanvas.doorImage, left - viewX - frame * width, top - viewY, 20);
				g.drawImage(GameCanvas.currentBackground, left - viewX - shot.direction * width, top - viewY, 20);
				break;
			case 2:
				g.drawImage(GameCanvas.iconImage2, left - viewX - frame * width, top - viewY, 20);
				g.drawImage(GameCanvas.bannerImage, left - viewX - shot.direction * width, top - viewY, 20);
				break;
			case 3:
				g.drawImage(GameCanvas.hudImage, left - viewX - frame * width, top - viewY, 20);
				break;
		}
		if(burning)
		{
			flames.render(g, viewX, viewY);
		}
	}
	public final void update(int ticks)
	{
		switch(state)
		{
			case 0:
				// A new shot is sent only while the previous one is idle and the game is in state
				// 4.
				if(shot.idle && GameCanvas.gameState == 4)
				{
					sendShot();
				}
				if(!reachedExit)
				{
					if(moving)
					{
						// Counts the whole pixels earned this frame and carries the rest over. For
						// example, with moveDelay 110, a carry of 80 and ticks 50, 130 / 110
						// gives 1 pixel and the carry becomes 80 + 50 - 110 = 20.
						int movementUnits = (ticks + moveRemainder) / moveDelay;
						moveRemainder += ticks - movementUnits * moveDelay;
						if(movementUnits > 0)
						{
							// Moves toward the pixel target set by step; reaching or passing it on
							// either axis snaps to the tile.
							if(nextLeft > left)
							{
								left += movementUnits;
								if(nextLeft <= left)
								{
									snapToGrid();
								}
							}
							else if(nextLeft < left)
							{
								left -= movementUnits;
								if(nextLeft >= left)
								{
									snapToGrid();
								}
							}
							if(nextTop > top)
							{
								top += movementUnits;
								if(nextTop <= top)
								{
									snapToGrid();
								}
							}
							else if(nextTop < top)
							{
								top -= movementUnits;
								if(nextTop >= top)
								{
									snapToGrid();
								}
							}
						}
						byte cellType;
						// Tile types 51 to 62 under the bomb's centre count as an exit.
						if((cellType = game.getTileType(left + width / 2, top + height / 2)) >= 51 && cellType <= 62)
						{
							reachExit();
						}
					}
					else if(rushing)
					{
						// A rush holds the bomb still until rushDuration has passed, because move
						// returns early while rushing.
						if(System.currentTimeMillis() - lastRushTime > rushDuration)
						{
							rushing = false;
							move();
						}
					}
					else
					{
						// The charge roll happens only once per full 300 ms, but move is still
						// tried every frame.
						int elapsed = (ticks + moveRemainder) / 300;
						moveRemainder += ticks - elapsed * 300;
						if(elapsed > 0 && GameCanvas.randomInRange(1, 100) <= chargeChance)
						{
							charging = true;
						}
						move();
					}
				}
		}
		if(burning)
		{
			flames.x = left + (width >> 1);
			flames.y = top + (height >> 1);
			flames.advanceFrame(ticks);
		}
	}
	public final void pickSpawnTile()
	{
		// Retries random cells in the allowed rectangle until one belongs to the local player; at
		// least one such cell must exist, or the loop never ends.
		do
		{
			targetX = GameCanvas.randomInRange(GameCanvas.minCol, GameCanvas.maxCol);
			targetY = GameCanvas.randomInRange(GameCanvas.minRow, GameCanvas.maxRow);
		}
		while(GameCanvas.mapGrid[targetY][targetX] != GameCanvas.localPlayerNo);
	}
	public final void wander()
	{
		// Random walk of one slot. Going below 0 bounces to 1 and going past the end stays on the
		// last slot, so index 0 moving down goes to 1 and index 4 moving up stays at 4.
		if(GameCanvas.randomInRange(0, 1) == 0)
		{
			cycleIndex--;
		}
		else
		{
			cycleIndex++;
		}
		if(cycleIndex < 0)
		{
			cycleIndex = 1;
		}
		else if(cycleIndex >= directionCycle.length)
		{
			cycleIndex = directionCycle.length - 1;
		}
		direction = directionCycle[cycleIndex];
	}
	public final void onTouch(int x, int y)
	{
		// A touch inside the central box scores points and deals 2 damage; any other touch deals
		// 1.
		if(x >= left + margin && x <= left + width - margin && y >= top + margin && y <= top + height - margin)
		{
			game.setMessageLines(GameCanvas.strings.translate("CRH"), 2);
			int distance;
			int points;
			// Manhattan distance from the centre picks the points. For example, 4 pixels right and
			// 1 down gives 5, which earns 75.
			if((distance = Math.abs(left + (width >> 1) - x) + Math.abs(top + (height >> 1) - y)) < 3)
			{
				points = 150;
			}
			else if(distance < 5)
			{
				points = 100;
			}
			else if(distance < 7)
			{
				points = 75;
			}
			else
			{
				points = 50;
			}
			game.addScore(points);
			game.addBounty((byte)5, true);
			game.updateStatusText();
			game.queueMessage(left + (width >> 1), top + (height >> 1), 4, (new Integer(points)).toString());
			takeDamage(2);
		}
		else
		{
			takeDamage(1);
		}
	}
	public final void takeDamage(int amount)
	{
		health -= amount;
		// killed makes the kill run only once, even if more damage arrives.
		if(health <= 0 && !killed)
		{
			enabled = false;
			burning = false;
			killed = true;
			GameCanvas.alarmCounter--;
			game.addScore(100);
			game.checkLevelEnd();
			// Damage above 1, from a centre hit or from several absorbed tiles, shows message 6
			// instead of 1.
			if(amount > 1)
			{
				game.queueMessage(left + (width >> 1), top + (height >> 1), 6, null);
			}
			else
			{
				game.queueMessage(left + (width >> 1), top + (height >> 1), 1, null);
			}
			releaseTiles();
			clearTrail();
		}
		else if(!burning && health <= startHealth >> 1)
		{
			// Runs the first time health falls to half or below; startHealth 2 and 3 both give a
			// threshold of 1. It shows the flames and halves the speed, and burning keeps
			// it from repeating.
			burning = true;
			moveDelay <<= 1;
		}
	}
	public final void reachExit()
	{
		reachedExit = true;
		if((!GameCanvas.bonusRound || GameCanvas.stageIndex != 1 || GameCanvas.bonusCount != 1) && GameCanvas.alliesCount != 12 && !game.eventFlag)
		{
			Walker grunt = new Walker(left + (width >> 1), top + (height >> 1), game, GameCanvas.localPlayerNo);
			GameCanvas.attackList.addElement(grunt);
			GameCanvas.activeArmies.addElement(grunt);
			GameCanvas.alliesCount++;
			GameCanvas.pendingEvent++;
		}
	}
	public final void sendShot()
	{
		// Kind 3 never sends a shot.
		if(kind != 3)
		{
			int posX = 0;
			int posY = 0;
			if(game.removeQueue.size() > 1)
			{
				// The queue holds x, y pairs; pick an even index
				int index;
				// The queue holds tile pairs. For example, size 6 with a roll of 3 gives index 2;
				// removing at 2 twice takes x and then the y that shifted into its place, and the
				// shift by 3 turns tiles into pixels.
				if((index = GameCanvas.randomInRange(0, game.removeQueue.size() - 1)) % 2 != 0)
				{
					index--;
				}
				posX = ((Integer)game.removeQueue.elementAt(index)).intValue() << 3;
				game.removeQueue.removeElementAt(index);
				posY = ((Integer)game.removeQueue.elementAt(index)).intValue() << 3;
				game.removeQueue.removeElementAt(index);
			}
			else
			{
				posX = GameCanvas.randomInRange(GameCanvas.areaMinPx, GameCanvas.areaMaxPx);
				posY = GameCanvas.randomInRange(GameCanvas.areaMinYPx, GameCanvas.areaMaxYPx);
			}
			shot.updateDirection(posX, posY);
			// The launch point is on the bomb's edge facing the shot's new direction; for
			// example, direction 4 starts at the top centre.
			switch(shot.direction)
			{
				case 0:
					shot.x = left + (width >> 1);
					shot.y = top + height;
					break;
				case 1:
					shot.x = left + 5;
					shot.y = top + height - 3;
					break;
				case 2:
					shot.x = left;
					shot.y = top + (height >> 1);
					break;
				case 3:
					shot.x = left + 5;
					shot.y = top + 5;
					break;
				case 4:
					shot.x = left + (width >> 1);
					shot.y = top;
					break;
				case 5:
					shot.x = left + width - 3;
					shot.y = top + 3;
					break;
				case 6:
					shot.x = left + width;
					shot.y = top + (height >> 1);
					break;
				case 7:
					shot.x = left + width;
					shot.y = top + height - 5;
					break;
			}
			shot.advance(posX, posY);
		}
	}
	public static final byte getWidth(byte kind)
	{
		// Static sizes matching the constructor, without needing an instance; getHeight does the
		// same with 30. Unknown kinds give 0.
		int width = 0;
		switch(kind)
		{
			case 0:
			case 3:
				width = 32;
				break;
			case 1:
			case 2:
				width = 32;
				break;
		}
		return (byte)width;
	}
	public static final byte getHeight(byte kind)
	{
		int height = 0;
		switch(kind)
		{
			case 0:
			case 3:
				height = 30;
				break;
			case 1:
			case 2:
				height = 30;
				break;
		}
		return (byte)height;
	}
	// Marks the covered tiles as occupied (80); tiles already marked 81 are remembered in the trail
	public final void claimTiles()
	{
		int i = 0;
		// Covers heightInTiles rows by widthInTiles columns from tileX, tileY; there is no bounds check
		// here, because canMove checks the map edge before step shifts the tile.
		for(byte y = 0; y < heightInTiles; y++)
		{
			for(byte x = 0; x < widthInTiles; x++)
			{
				if(GameCanvas.collisionGrid[tileY + y][tileX + x] == 81)
				{
					// Absorption is capped at current health; past that cap an 81 tile is left
					// unchanged.
					if(claimedTiles < health)
					{
						claimedTiles++;
						trail[i] = (byte)(tileX + x);
						i++;
						trail[i] = (byte)(tileY + y);
						i++;
						GameCanvas.collisionGrid[tileY + y][tileX + x] = 80;
					}
				}
				else
				{
					GameCanvas.collisionGrid[tileY + y][tileX + x] = 80;
				}
			}
		}
	}
	public final void releaseTiles()
	{
		for(byte y = 0; y < heightInTiles; y++)
		{
			for(byte x = 0; x < widthInTiles; x++)
			{
				// Only tiles marked 80 are cleared, so any other value stays on the grid.
				if(GameCanvas.collisionGrid[tileY + y][tileX + x] == 80)
				{
					GameCanvas.collisionGrid[tileY + y][tileX + x] = 0;
				}
			}
		}
	}
	private final void snapToGrid()
	{
		left = 8 * tileX;
		top = 8 * tileY;
		moving = false;
		moveRemainder = 0;
		// Each absorbed tile costs one health at the end of the slide, with message 3 and a hit
		// flash.
		if(claimedTiles > 0)
		{
			takeDamage(claimedTiles);
			game.queueMessage(left + (width >> 1), top + (height >> 1), 3, null);
			GameCanvas.hitFlash = true;
		}
		claimedTiles = 0;
		clearTrail();
	}
	public final boolean canMove(int direction)
	{
		// Checks only the row or column the block would enter, plus the map edge; tiles marked 80
		// block the way while 81 tiles can be entered. Diagonal moves check both the new edge row
		// and the new edge column.
		switch(direction)
		{
			case 0:
				if(tileY + heightInTiles >= GameCanvas.mapRows)
				{
					return false;
				}
				for(int i = 0; i < widthInTiles; i++)
				{
					if(GameCanvas.collisionGrid[tileY + heightInTiles][tileX + i] == 80)
					{
						return false;
					}
				}
				break;
			case 1:
				if(tileY + heightInTiles >= GameCanvas.mapRows || tileX - 1 < 0)
				{
					return false;
				}
				for(int i = 0; i < widthInTiles; i++)
				{
					if(GameCanvas.collisionGrid[tileY + heightInTiles][tileX - 1 + i] == 80)
					{
						return false;
					}
				}
				for(int i = 0; i < heightInTiles - 1; i++)
				{
					if(GameCanvas.collisionGrid[tileY + 1 + i][tileX - 1] == 80)
					{
						return false;
					}
				}
				break;
			case 2:
				if(tileX - 1 < 0)
				{
					return false;
				}
				for(int i = 0; i < heightInTiles; i++)
				{
					if(GameCanvas.collisionGrid[tileY + i][tileX - 1] == 80)
					{
						return false;
					}
				}
				break;
			case 3:
				if(tileY - 1 < 0 || tileX - 1 < 0)
				{
					return false;
				}
				for(int i = 0; i < widthInTiles; i++)
				{
					if(GameCanvas.collisionGrid[tileY - 1][tileX - 1 + i] == 80)
					{
						return false;
					}
				}
				for(int i = 0; i < heightInTiles - 1; i++)
				{
					if(GameCanvas.collisionGrid[tileY + i][tileX - 1] == 80)
					{
						return false;
					}
				}
				break;
			case 4:
				if(tileY - 1 < 0)
				{
					return false;
				}
				for(int i = 0; i < widthInTiles; i++)
				{
					if(GameCanvas.collisionGrid[tileY - 1][tileX + i] == 80)
					{
						return false;
					}
				}
				break;
			case 5:
				if(tileY - 1 < 0 || tileX + widthInTiles >= GameCanvas.mapCols)
				{
					return false;
				}
				for(int i = 0; i < widthInTiles; i++)
				{
					if(GameCanvas.collisionGrid[tileY - 1][tileX + 1 + i] == 80)
					{
						return false;
					}
				}
				for(int i = 0; i < heightInTiles - 1; i++)
				{
					if(GameCanvas.collisionGrid[tileY + i][tileX + heightInTiles] == 80)
					{
						return false;
					}
				}
				break;
			case 6:
				if(tileX + widthInTiles >= GameCanvas.mapCols)
				{
					return false;
				}
				for(int i = 0; i < heightInTiles; i++)
				{
					if(GameCanvas.collisionGrid[tileY + i][tileX + widthInTiles] == 80)
					{
						return false;
					}
				}
				break;
			case 7:
				if(tileY + heightInTiles >= GameCanvas.mapRows || tileX + widthInTiles >= GameCanvas.mapCols)
				{
					return false;
				}
				for(int i = 0; i < widthInTiles; i++)
				{
					if(GameCanvas.collisionGrid[tileY + heightInTiles][tileX + 1 + i] == 80)
					{
						return false;
					}
				}
				for(int i = 0; i < heightInTiles - 1; i++)
				{
					if(GameCanvas.collisionGrid[tileY + 1 + i][tileX + widthInTiles] == 80)
					{
						return false;
					}
				}
				break;
		}
		return true;
	}
	public final void move()
	{
		if(charging)
		{
			// When blocked, the previous direction list is kept instead of being recomputed.
			if(!blocked)
			{
				computeDirections();
			}
			if(canMove(directions[0]))
			{
				direction = directions[0];
				step();
				blocked = false;
				return;
			}
			// The second and third choices are skipped when they equal reverseDirection, the reverse of
			// the last step.
			if(reverseDirection != directions[1] && canMove(directions[1]))
			{
				direction = directions[1];
				step();
				blocked = false;
				return;
			}
			if(reverseDirection == directions[2] || !canMove(directions[2]))
			{
				blocked = true;
				return;
			}
			direction = directions[2];
			step();
			blocked = false;
			return;
		}
		if(System.currentTimeMillis() - lastRushTime > rushCooldown && GameCanvas.randomInRange(1, 100) <= rushChance)
		{
			rushing = true;
			lastRushTime = System.currentTimeMillis();
			// A rush lasts 2000 + 1000 × a roll of 0 to 3 ms; for example, a roll of 2 gives 4000.
			rushDuration = rushBaseDelay + rushDelayStep * GameCanvas.randomInRange(0, rushDelayRange);
		}
		// Returns while rushing, and for turnCooldown ms after a turn unless the bomb is blocked.
		if(rushing || System.currentTimeMillis() - lastTurnTime <= turnCooldown && !blocked)
		{
			return;
		}
		if(GameCanvas.randomInRange(1, 100) <= turnChance)
		{
			wander();
			lastTurnTime = System.currentTimeMillis();
		}
		// Refuses the reverse of the last step or a blocked cell; setting blocked lets the next
		// call skip the turn cooldown.
		if(reverseDirection == direction || !canMove(direction))
		{
			blocked = true;
			return;
		}
		step();
		blocked = false;
	}
	public final void step()
	{
		// Frees the old block before shifting and claims the new one at once, so the target tiles
		// stay reserved during the slide.
		releaseTiles();
		tileX += DIRECTIONS[direction][0];
		tileY += DIRECTIONS[direction][1];
		claimTiles();
		nextLeft = tileX * 8;
		nextTop = tileY * 8;
		// reverseDirection holds the reverse heading; for example, 2 gives 6 and 6 gives 2.
		if(direction < 4)
		{
			reverseDirection = direction + 4;
		}
		else
		{
			reverseDirection = direction - 4;
		}
		moving = true;
		moveRemainder = 0;
	}
	public final void clearTrail()
	{
		// Passes each stored pair to game.removeFire and zeroes it, leaving an empty record for
		// the next claim.
		for(int i = 0; i < trail.length && trail[i] != 0; i += 2)
		{
			game.removeFire(trail[i], trail[i + 1]);
			trail[i] = 0;
			trail[i + 1] = 0;
		}
	}
}
