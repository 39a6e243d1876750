/*
 * Runs one player's view of a grid-based siege game: it draws the scrolled map and every unit
 * layer each frame, resolves where shots land, places wall pieces, and works out the territory
 * each player has enclosed. Almost all state is static and shared: the tile grid `map`, the
 * ownership grid `playerMap`, unit lists and arrays, and scroll and screen geometry. `drawScene`
 * reads that state and `updateUnit` changes it as projectiles finish. Piece placement
 * (`tryLaunch`, `runBuildStep`) writes wall tiles and redraws regions. `buildGrid` then uses the
 * two flood fills to recompute each player's owned area and grid bounds. Access to `map` by the
 * grid-walking methods is guarded by synchronizing on the array itself, because path-finding and
 * refresh threads are started from here.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//### CLASS FORMING THE CANVAS BASE FOR FINAL SIEGE
public final class GameCanvas extends FullScreenCanvas implements Runnable, GameListener {

	public int					retries;
	public static int			counter;
	public static String[][]	menuLabels;
	private static int			soundOn;
	private static int			soundLevel;
	private static byte			subState;
	public static byte			menuIndex;
	public static byte			gameState;
	public static long			startTime;
	public static long			lastTime;
	public static long			pauseTime;
	public static String		separator						= " ";
	public static AudioMixer	audioMixer;
	public static int			selection;
	public static int			lastKey;
	public static boolean		paused;
	public static boolean		firstRun						= true;
	public NetClient			connector;
	public static boolean		connected;
	public static long			lastUpdate;
	public String				serverUrl						= "cns2://a=torrivex;b=None-DE";
	public static byte			playerCount						= 4;
	public static boolean		isHost;
	public int					contentHeight;
	public byte[][]				map;
	public boolean[][]			blockedCells;
	public static boolean[]		notPlaying;
	public static boolean[]		isPlayerKO;
	public static byte			currentMap						= 1;
	public static int			levelNum						= 0;
	public static Piece			player;
	public static Vector		levels;
	public static Vector		cannonList;
	public static Vector		updateList;
	public static Cannon[]		cannons;
	public static Vector		effectList2;
	public static Bomb[]		armyArray;
	public static Vector		attackList;
	public static Soldier[]		cityArray;
	public static byte			cannons_count2;
	public static byte			phase;
	/**
	 * Pixel scroll of the view within `backBuffer`. `drawScene` keeps `scrollY` within 0 to
	 * `contentHeight - screenHeight` when no hit flash is showing.
	 */
	public static int			scrollX;
	public static int			scrollY;
	public static int			screenWidth;
	public static int			screenHeight;
	public static int			mapCols;
	public static int			mapRows;
	public static byte			pieceType						= 0;
	public static byte			difficulty						= 0;
	public static byte			localPlayer;
	public static byte			minCol;
	public static byte			minRow;
	public static byte			maxCol;
	public static byte			maxRow;

	//### GRID BOUNDS OF THE AREA OCCUPIED BY EACH PLAYER
	public static byte[]		areaMinXs;
	public static byte[]		areaMaxXs;
	public static byte[]		areaMinYs;
	public static byte[]		areaMaxYs;

	public static int			areaMinPx;
	public static int			areaMaxPx;
	public static int			areaMinYPx;
	public static int			areaMaxYPx;
	public static int			playerCount2;
	public static int			menuSelection					= 0;
	public static int			curTilesOfstLevel;
	public static Marker		selectedList;
	public static boolean		dirty;
	public static int			buildStep						= 0;
	public static byte			wallOffsetX;
	public static byte			wallOffsetY;
	public static Image			backBuffer;
	public static Image			spriteSheet;
	public static Image			iconSheet;
	public static Image			cannonImage;
	public static Image			hitImage;
	public static Image			backgroundImage2;
	public static boolean		hitFlash						= false;
	public static boolean		dealing							= false;
	public static int			animMode;
	public static int			overlayInset;
	public static int			overlaySize;
	public Vector				markers;
	public Vector				removeQueue;
	public boolean				isGameFinished;
	public TextRenderer			dialog;
	public boolean				wallBuilt						= false;
	/**
	 * Owning player number for each map cell, indexed `[row][col]` and filled by `buildGrid`.
	 * `filterSingleWalls2` uses it to limit its work to one player's cells.
	 */
	public static byte[][]		playerMap;
	/**
	 * Parallel arrays of pending 16x16 marker sprites, with `markerCount` entries valid.
	 * `drawScene` draws them once and then resets the count to zero, so they only appear on the
	 * frame after they are queued.
	 */
	private static int[]		markerX;
	private static int[]		markerY;
	private static int[]		markerFrame;
	private static byte			markerCount;
	public static byte[][]		collisionGrid;
	public static int			offsetX;
	public static int			offsetY;
	public static boolean		isGameOver;
	public static byte			delay;
	public Cannon				intro;
	public static byte			alarmCounter;
	public static byte			alliesCount;
	public static byte			alliesNeeded;
	public byte[]				gateCharges;
	public boolean				eventFlag						= false;
	public String[]				textLines;
	/**
	 * Cell value that the two flood fills swap with -1. `buildGrid` sets it before each fill so
	 * the clear and mark passes agree.
	 */
	public static byte			fillMarker;
	public static int			startDelay;
	
	
	/**
	 * Paints one frame in back-to-front order: background, early walkers, effects, soldiers or
	 * bombs, walker formations, bomb formations, cannons and markers, `intro`, the status overlay
	 * and finally the placement piece. Each layer is culled against a view rectangle that reaches
	 * 36 pixels above and left of the screen.
	 */
	public final void drawScene(Graphics g) {
		
		//### SHOULD WE SHOW ANY ANIMATION ON START?
		if(!dealing) {
			
			// setting clip for canvas
			g.setClip(offsetX, offsetY, screenWidth, screenHeight);
			
		} else if(dealing && animMode == 1) {
			
			// clip to the overlay around the screen centre
			g.setClip(160 - overlayInset, 120 - overlaySize, 2 * overlayInset, 2 * overlaySize);
			
		}
		
		//### BACKGROUND RELATED
		if(hitFlash) {
			
			// A hit flash replaces the background with a white fill for exactly one frame. It also
			// nudges `scrollY` by 3 pixels, down while more than 5 pixels of content remain below,
			// otherwise up, which gives a shake effect.
			g.setColor(0xff, 0xff, 0xff);
			g.fillRect(offsetX, offsetY, screenWidth, screenHeight);
			
			hitFlash = false;
			
			if(contentHeight - scrollY - screenHeight > 5) {
				
				scrollY += 3;
				
			} else {
				
				scrollY -= 3;
				
			}
			
		} else {
			
			//### UPDATE THE BACKGROUND AS NEEDED AND DRAW THE IMAGE
			if(scrollY + screenHeight > contentHeight) {
				
				scrollY = contentHeight - screenHeight;
				
			}
			
			if(scrollY < 0) {
				
				scrollY = 0;
				
			}
			
			// The background is drawn at negative scroll offsets, so the screen origin shows map
			// pixel (`scrollX`, `scrollY`).
			g.drawImage(backBuffer, offsetX - scrollX, offsetY - scrollY, Graphics.TOP | Graphics.LEFT);
			
		}
		
		{
			
			int i;
			Walker auxWalker;
			// Culling window in map pixels. Extending it 36 pixels up and left lets sprites
			// anchored just off-screen, whose bodies still overlap the view, be drawn.
			final int viewX = scrollX - 36;
			final int viewY = scrollY - 36;
			final int viewWidth = screenWidth + 36;
			final int viewHeight = screenHeight + 36;
			
			{
				int walkerCount = cannonList.size();
				
				for(int walkerIndex = 0; walkerIndex < walkerCount; ++walkerIndex) {
					
					auxWalker = (Walker)cannonList.elementAt(walkerIndex);
					// Only the local player's walkers are drawn here, and only when `delay` is 4
					// or 24, so they sit beneath the soldier layers. The loop further down draws
					// the heads and formations of every walker.
					if((delay == 4 || delay == 24) && auxWalker.owner == localPlayer && isPointInRect(auxWalker.x, auxWalker.y, viewX, viewY, viewWidth, viewHeight)) {
						
						// The paint offset `scrollX - offsetX` turns map coordinates into screen
						// coordinates: screen = map - scroll + offset.
						auxWalker.paint(g, scrollX - offsetX, scrollY - offsetY);
						
					}
					
				}
				
			}
			
			{
				
				final int pm_size = effectList2.size();
				for(i = 0; i < pm_size; i++) {
					
					AuxWalker aux_w;
					if(isPointInRect((aux_w = (AuxWalker)effectList2.elementAt(i)).x, aux_w.y, viewX, viewY, viewWidth, viewHeight))
						
						((AuxWalker)effectList2.elementAt(i)).paint(g, scrollX - offsetX, scrollY - offsetY);
					
				}
				
			}
			
			//### DRAW THE FOOT SOLDIERS IF NOT THE HOST!
			if(!isHost) {
				
				// On a non-host view, the fixed bomb array is drawn as a ground layer; `enabled`
				// decides which slots are live.
				final int bombCount = armyArray.length;
				for(i = 0; i < bombCount; ++i) {
					
					Bomb bomb;
					if((bomb = armyArray[i]).enabled && isPointInRect(bomb.left, ((Mover)bomb).top, viewX, viewY, viewWidth, viewHeight)) {
						
						// The clip is reset before each bomb because a bomb draw may leave a
						// narrower clip in place.
						g.setClip(offsetX, offsetY, screenWidth, screenHeight);
						bomb.draw(g, scrollX - offsetX, scrollY - offsetY);
						
					}
					
				}
				
			}
			
			//### DRAW THE ATTACKING SOLDIERS
			if(isHost) {
				
				// The host draws soldiers from the dynamic `attackList`, and other views draw the
				// fixed `cityArray`. Only one of the two collections is ever painted in a frame.
				int attackCount = attackList.size();
				
				for(i = 0; i < attackCount; ++i) {
					
					Soldier soldier2;
					if((soldier2 = (Soldier)attackList.elementAt(i)).enabled && isPointInRect(soldier2.left, ((Mover)soldier2).top, viewX, viewY, viewWidth, viewHeight)) {
						
						soldier2.paint(g, scrollX - offsetX, scrollY - offsetY);
						
					}
					
				}
				
			} else {
				
				for(int cityCount = cityArray.length, cityIndex = 0; cityIndex < cityCount; ++cityIndex) {
					
					Soldier soldier;
					if((soldier = cityArray[cityIndex]).enabled && isPointInRect(soldier.left, ((Mover)soldier).top, viewX, viewY, viewWidth, viewHeight)) {
					
						soldier.paint(g, scrollX - offsetX, scrollY - offsetY);
					
					}
				
				}
			
			}
			
			//### DRAW THE CANNONS AND FORMATIONS
			for(int walkerCount = cannonList.size(), walkerIndex = 0; walkerIndex < walkerCount; ++walkerIndex) {
				
				Walker walker;
				if((walker = (Walker)cannonList.elementAt(walkerIndex)).view.head.visible && isPointInRect(walker.view.head.left, walker.view.head.top, viewX, viewY, viewWidth, viewHeight)) {
					
					walker.view.head.paint(g, scrollX - offsetX, scrollY - offsetY);
					
				}
				
				// Walkers of type 1 carry a five-member formation that is drawn after the head.
				// Each member is culled and checked for visibility on its own.
				if(walker.type == 1)
				
					for(int memberIndex = 0; memberIndex < 5; ++memberIndex) {
						
						Follower member;
						if((member = walker.view.members[memberIndex]).visible && isPointInRect(member.left, member.top, viewX, viewY, viewWidth, viewHeight)) {
							
							member.paint(g, scrollX - offsetX, scrollY - offsetY);
							
						}
						
					}
				
			}
			
			if(!isHost) {
				
				int bombCount = armyArray.length;
				
				// Bomb formations are drawn only when `delay` is 4. Type 1 bombs add their five
				// members before the head, so the head ends up on top.
				if(delay == 4) {
					
					for(int bombIndex = 0; bombIndex < bombCount; ++bombIndex) {
						
						Bomb bomb;
						if((bomb = armyArray[bombIndex]).kind == 1)
						
							for(int memberIndex = 0; memberIndex < 5; ++memberIndex) {
								
								Follower member;
								if((member = bomb.agent.members[memberIndex]).visible && isPointInRect(member.left, member.top, viewX, viewY, viewWidth, viewHeight)) {
									
									member.paint(g, scrollX - offsetX, scrollY - offsetY);
									
								}
								
							}
						
						Follower head;
						if((head = bomb.agent.head).visible && isPointInRect(head.left, head.top, viewX, viewY, viewWidth, viewHeight)) {
							
							head.paint(g, scrollX - offsetX, scrollY - offsetY);
							
						}
						
					}
					
				}
				
			}
			
			//### DRAW THE CANNONS
			if(delay == 4 || delay == 20) {
				
				int cannonCount = cannons.length;
				
				for(int cannonIndex = 0; cannonIndex < cannonCount; ++cannonIndex) {
					
					Cannon cannon;
					if((cannon = cannons[cannonIndex]).active && isPointInRect(cannon.x, cannon.y, viewX, viewY, viewWidth, viewHeight)) {
						
						cannon.render(g, scrollX - offsetX, scrollY - offsetY);
						
					}
					
				}
				
				// Each marker is clipped to a 16x16 cell and the strip image is shifted left by
				// `frame * 16`. For example, frame 2 draws the image 32 pixels left so that its
				// third cell fills the clip. `clipRect` then limits the result to the screen area.
				if(markerCount > 0) {
					
					for(int markerIndex = 0; markerIndex < markerCount; ++markerIndex) {
						
						if(isPointInRect(markerX[markerIndex], markerY[markerIndex], viewX, viewY, viewWidth, viewHeight)) {
							
							g.setClip(markerX[markerIndex] - scrollX + offsetX, markerY[markerIndex] - scrollY + offsetY, 16, 16);
							g.clipRect(offsetX, offsetY, screenWidth, screenHeight);
							g.drawImage(cannonImage, markerX[markerIndex] - scrollX + offsetX - markerFrame[markerIndex] * 16, markerY[markerIndex] - scrollY + offsetY, Graphics.TOP | Graphics.LEFT);
							
						}
						
					}
					
					// Markers are consumed once they are drawn, so callers must queue them again
					// for each frame they should stay visible.
					markerCount = 0;
				}
				
			}
			
			if(intro.active && isPointInRect(intro.x, intro.y, viewX, viewY, viewWidth, viewHeight)) {
				
				intro.render(g, scrollX - offsetX, scrollY - offsetY);
				
			}
			
			//### DRAW THE STATUS OVERLAY IN STATES 4, 12 AND 3
			if(gameState == 4 || gameState == 12 || gameState == 3) {
				
				// The status overlay is drawn after units but before the placement piece, so the
				// piece stays visible over it.
				paintStatus(g);
				
			}
			
			//### DRAW THE PLACEMENT PIECE
			if(isPointInRect(player.x, player.y, viewX, viewY, viewWidth, viewHeight)) {
				
				player.render(g, scrollX - offsetX, scrollY - offsetY);
				
			}
			
		}
		
	}
	
	/**
	 * Registers a new walker in both the update list and the draw list and increments
	 * `cannons_count2`. Removing a walker must undo all three steps to keep them in step.
	 */
	public final void addWall(Walker wall) {

		cannons_count2++;

		updateList.addElement(wall);

		cannonList.addElement(wall);

	}
	
	/**
	 * Recomputes every wall tile (types 30 to 34) inside one player's bounding box from its
	 * same-owner neighbours. A neighbour value of `playerNo + 9` counts as connected, so for
	 * player 2 that value is 11. A wall with no such neighbour turns back into plain ground (1);
	 * otherwise it becomes the player's connected-wall value. Each changed tile is redrawn, then
	 * the whole map region is re-rendered.
	 */
	public final void filterSingleWalls2(int playerNo) {

		new StringBuffer("filterSingleWalls() ").append(playerNo).toString();

		byte tyCrnt, txCrnt;

		synchronized(this.map) {
			
			// Bounds come from `buildGrid`, so that method must have run for this player first.
			// Player numbers are 1-based while the bounds arrays are 0-based.
			for(tyCrnt = areaMinYs[playerNo - 1]; tyCrnt <= areaMaxYs[playerNo - 1]; ++tyCrnt) {
				
				for(txCrnt = areaMinXs[playerNo - 1]; txCrnt <= areaMaxXs[playerNo - 1]; ++txCrnt) {
					
					byte cellType;
					
					// The outer check limits the work to cells this player owns that currently
					// hold a wall-piece type.
					if(playerMap[tyCrnt][txCrnt] == playerNo && (cellType = this.getCellType(txCrnt, tyCrnt)) >= 30 && cellType <= 34) {
						
						// -1 means "no same-owner neighbour", which can never equal `playerNo + 9`
						// for a positive player number.
						byte left = -1;
						byte right = -1;
						byte up = -1;
						byte down = -1;
						
						if(txCrnt > 0 && playerMap[tyCrnt][txCrnt - 1] == playerNo) 
						{
						
							left = this.map[tyCrnt][txCrnt - 1];
						
						}
						
						if(txCrnt < mapCols - 2 && playerMap[tyCrnt][txCrnt + 1] == playerNo) 
						{
						
							right = this.map[tyCrnt][txCrnt + 1];
						
						}
						
						if(tyCrnt > 0 && playerMap[tyCrnt - 1][txCrnt] == playerNo) 
						{
						
							up = this.map[tyCrnt - 1][txCrnt];
						
						}
						
						if(tyCrnt < mapRows - 2 && playerMap[tyCrnt + 1][txCrnt] == playerNo) 
						{
						
							down = this.map[tyCrnt + 1][txCrnt];
						
						}
						
						// a wall tile with no neighbouring wall of the same player is cleared
						if(up != playerNo + 9 && down != playerNo + 9 && left != playerNo + 9 && right != playerNo + 9) 
						{
					
							this.map[tyCrnt][txCrnt] = 1;
							
					
						} 
						
						else 
						{
							
							this.map[tyCrnt][txCrnt] = (byte)(playerNo + 9);
							
						}
						
						this.drawTile(txCrnt, tyCrnt);
					
					}
					
				}
				
			}
			
		}

		this.renderRegion(0, 0, mapCols, mapRows);

	}
	
	/**
	 * Resolves a unit that has finished its flight at pixel (`x`, `y`). The first part works out,
	 * from `kind`, what happens to the unit's owner formation, including choosing the next target.
	 * The second part runs hit tests against soldiers and bombs and applies tile damage. The unit
	 * is hidden first, so it never draws again after it is resolved.
	 */
	public final void updateUnit(Follower unit) {
		
		// The tile under the impact is read before anything changes, so later damage is based on
		// the original cell. A value of 127 skips all hit handling.
		byte castleType = this.getTileType(unit.x, unit.y);
		int hitType = 0;
		
		unit.visible = false;
		
		// Under these conditions, a non-host view moves frame 5 on to frame 50.
		if(unit.frame == 5 && !isHost && !eventFlag && !isGameOver && startDelay == 0) {
			
			unit.frame = 50;
			
		}
		
		switch(unit.kind) {
			
			case 0 :
			
				unit.owner.changed = true;
				
				if(unit.owner.playerNo == localPlayer && !dirty) {
					
					this.selectNextTarget();
				
				}
				
				break;
			
			case 1 :
			
				// Formation 4 is refilled rather than marked changed: all five members become
				// visible again and the count goes back to 5. Owner -1 differs from real players
				// only in that it never triggers target selection.
				if(unit.owner.playerNo == -1) {
					
					if(unit.owner.formation != 4) {
						
						unit.owner.changed = true;
					
					} else {
					
						for(int memberIndex = 0; memberIndex < 5; ++memberIndex) {
							
							unit.owner.members[memberIndex].visible = true;
							
						}
					
					unit.owner.count = 5;
					
					}
				
				} else {
					
					if(unit.owner.formation != 4) {
						
						unit.owner.changed = true;
					
						if(!dirty) {
						
							this.selectNextTarget();
						
						}
					
					} else {
					
					for(int memberIndex = 0; memberIndex < 5; ++memberIndex) {
						
						unit.owner.members[memberIndex].visible = true;
						
					}

					unit.owner.count = 5;
				
					}
				
				}
				
				break;
			
			case 2 :
			
				unit.owner.changed = true;
				if(unit.owner.playerNo == localPlayer && !dirty) {
				
				this.selectNextTarget();
				
				}
				
				// Kind 2 spreads fire only onto unblocked tiles. The radius is 20 on a non-host
				// view and 15 on the host, and owner -1 always uses 20 with owner 0.
				if(!this.isBlocked(unit.tileX2, unit.tileY2)) {
				
					if(unit.owner.playerNo == -1) {
					
						addFire(unit.x, unit.y, unit.tileX2, unit.tileY2, (byte)0, (byte)20);
					
					} else {
					
					int bombRadius;
					
					if(!isHost) {
					
						bombRadius = 20;
					
					} else {
					
						bombRadius = 15;
					
					}
					
					addFire(unit.x, unit.y, unit.tileX2, unit.tileY2, unit.owner.playerNo, (byte)bombRadius);
					}
					
				}
				break;
				
			case 4 : {
			
				// Kind 4 removes one member from its formation. When the count reaches zero, the
				// whole formation is marked changed.
				for(int memberIndex = 0; memberIndex < 5; ++memberIndex) 
					
				{
					
					Follower thisFollower;
					
					if((thisFollower = unit.owner.members[memberIndex]) == unit) 
						{
					
							thisFollower.visible = false;
					
						}
					
				}

			--unit.owner.count;
			
				if(unit.owner.count == 0) 
					{

					unit.owner.changed = true;
				
					if(unit.owner.playerNo == localPlayer && !dirty) 
						{
					
						this.selectNextTarget();
				
						}
				}
			
			}
			break;
				
			default :
			
			break;
			
		}
		
		{
			
			if(castleType != 127) 
				{
			
					Soldier soldier;
				
					// Type 50 under the impact makes hitType 3, which later draws a crater and
					// queues message 3 without any wall damage.
					if(castleType == 50) 
					{
				
						hitType = 3;
						hitFlash = false;
				
					}
					
					for(int attackIndex = 0; attackIndex < attackList.size(); ++attackIndex) 
						{
					
							// A soldier hit overrides type 3 with hitType 2 and starts a flash. If
							// the soldier was `pressed`, the counters, score and collision cell
							// are updated as well.
							if((soldier = (Soldier)attackList.elementAt(attackIndex)).enabled && soldier.hitTest(unit.x, unit.y)) 
							{
								
								hitType = 2;
								hitFlash = true;
						
								if(soldier.pressed) 
								{
									
									--alliesCount;
							
									this.addScore(100);
									
									if(isHost && soldier.frame == localPlayer) 
										{
								
										--this.gateCharges[soldier.group - 1];
							
										}
									
									// Collision value 81 is left unchanged; any other value under
									// the soldier is cleared to 0.
									if(collisionGrid[((Mover)soldier).tileY][soldier.tileX] != 81) 
									{
								
									collisionGrid[((Mover)soldier).tileY][soldier.tileX] = 0;
									
									}
								
								}
								
								if(!isHost) 
									{
								
									// Non-host views check after each soldier hit whether the
									// level-end condition now holds.
									this.checkLevelEnd();
							
									}
								
							}
							
						}
					
					if(!isHost) 
					{
							
						for(int bombIndex = 0; bombIndex < armyArray.length; ++bombIndex) 
							{
							
							Bomb auxiliary;
						
							// A bomb hit sets hitType 1, which skips the tile-damage branch below.
							// Kind 2 units deal 3 damage, and a pressed bomb that has not reached
							// its end has a patch stamped over it.
							if((auxiliary = armyArray[bombIndex]).enabled && auxiliary.hitTest(unit.x, unit.y)) 
								{
								
								hitType = 1;
								hitFlash = true;
						
								this.queueMessage(unit.x, unit.y, 0, null);
						
								if(unit.kind == 2) 
									{
							
									auxiliary.takeDamage(3);
						
									}
								
								if(auxiliary.pressed && !auxiliary.reachedEnd) 
										{
							
											this.drawSprite(backgroundImage2, 0, auxiliary.left, ((Mover)auxiliary).top, 40, 36);
									
										}
								
							}
							
						}
					
					}
					
					if(hitType == 3) 
					{
				
						this.queueMessage(unit.x, unit.y, 3, null);
				
					}
					
					if(hitType == 3) 
					{
				
						this.drawSprite(hitImage, randomInRange(0, 2) * 17, unit.x - 8, unit.y - 5, 17, 10);
				
					} 
					
					else if(hitType == 0 || hitType == 2) {
					
						if(!this.isBlocked(unit.tileX2, unit.tileY2)) 
							{
					
								this.drawSprite(hitImage, randomInRange(0, 2) * 17, unit.x - 8, unit.y - 5, 17, 10);
					
							}
						
						// Tile types 30 to 45 are damageable. The tile is redrawn by stamping the
						// icon-sheet patch at offset 96 and then the tile's sprite at its 8x8
						// cell, after which the cell becomes ground (1).
						if(castleType >= 30 && castleType <= 45) 
							{
						
								this.queueMessage(unit.x, unit.y, 5, null);
						
								byte tileX = unit.tileX2;
								byte tileY = unit.tileY2;
					
								int ind = this.tileImageOffset(castleType);
					
								this.drawSprite(iconSheet, 96, tileX * 8, tileY * 8, 8, 8);
								this.drawSprite(spriteSheet, ind, tileX * 8, tileY * 8, 8, 8);
							
								this.setCellType(tileX, tileY, (byte)1);
								
								if(unit.owner.playerNo == localPlayer) 
									{
							
										hitFlash = true;
									}
							
								if(isHost) 
									{
							
										// On the host, destroying a tile adds 5 to the firing
										// player's counter.
										this.addToCounter(unit.owner.playerNo, 5);
							
									}
						
								// The early return means a tile hit never also queues the generic
								// message 0.
								return;
							} 
							
						this.queueMessage(unit.x, unit.y, 0, null);
				
				}
			
			}
		
		}
	
	}
	
	public final void checkLevelEnd() {
		
		// The level ends only when `alarmCounter` is zero and `alliesCount` has reached exactly
		// `alliesNeeded`, and it then starts the second round.
		if(alarmCounter == 0 && alliesCount == alliesNeeded) {
			
			isGameFinished = true;
			
            startRound2();
			
		}
		
	}
	
	// select the current level and restart the build animation
	public final void loadNextLevel() {
		
		this.clearMessages();
		
		selectedList = (Marker)levels.elementAt(curTilesOfstLevel);
		buildStep = 0;
		// Setting `buildStep` to 0 with state 10 makes the next `runBuildStep` call start its
		// outline from the beginning around the selected marker.
		gameState = 10;
		
	}
	
	// place the current piece on the map if it fits
	public final boolean tryLaunch() {
		
		// Nothing is written unless the piece's `fits` flag is set, so the caller must update that
		// flag before launching.
		if(!player.fits) {
			
			return false;
		}
		
		// Subtraction binds tighter than the shift, so this is `(x - 8) / 8`, the tile under the
		// top-left of the 3x3 shape. For example, `player.x` 40 gives tile 4.
		int tx = player.x - 8 >> 3;
		int ty = player.y - 8 >> 3;
		
		for(byte row = 0; row < 3; row++) {
			
			for(byte col = 0; col < 3; col++) {
				
				// The shape is chosen by `pieceType` and by `difficulty`, which `nextPlayerSide`
				// uses as a rotation index. Only set cells become wall type 30.
				if(Piece.shapes[pieceType][difficulty][row][col]) {
					
					this.setCellType(tx + col, ty + row, (byte)30);
					
					if(!isHost) {
						
						this.addPoint(tx + col, ty + row);
						
					}
					
				}
				
			}
			
		}
		
		//### MARK THE MAP DIRTY
		this.renderRegion(tx - 1, ty - 1, 5, 5);
		
		// Path-finding runs on its own minimum-priority thread and reads the map while play goes
		// on. This is why the grid methods lock on `map`.
		Thread pathFinder;
		(pathFinder = new PathFinder(this, player.x, player.y, pieceType, difficulty)).setPriority(Thread.MIN_PRIORITY);
		pathFinder.start();
		
		this.enableButtons();
		
		return true;
	}
	
	public final void nextPlayerSide() {
		
		// Cycles 0 to 3 and wraps, so 3 becomes 0, then refreshes on a separate thread.
		difficulty++;
		
		if(difficulty == 4) {
			
			difficulty = 0;
			
		}
		
		RefreshThread refreshThread = new RefreshThread(this);
		refreshThread.start();
		
	}
	
	public final byte getTileType(int x, int y) {
		
		// Pixel coordinates map to 8-pixel tiles, so x 37 becomes column 4.
		return this.getCellTypeSafe((byte)(x >> 3), (byte)(y >> 3));
		
	}
	
	// move the piece to the currently selected level marker
	public final void syncPlayerToLevel() {
		
		Marker leveldata = (Marker)levels.elementAt(curTilesOfstLevel);
		
		player.x = leveldata.x;
		player.y = leveldata.y;
		
	}
	
	public final void moveToSpawn(Marker level) {
		
		player.x = level.x;
		player.y = level.y;
		
	}
	
	// change the level to be displayed
	public final void selectLevel(boolean previous) {
		
		// Steps through the markers in the chosen direction, wrapping at both ends, until it
		// reaches one whose `imageIndex` equals `localPlayer`. At least one such marker must
		// exist, or the loop never ends.
		do {
			
			if(previous) {
				
				curTilesOfstLevel--;
				
				if(curTilesOfstLevel == -1) {
					
					curTilesOfstLevel = levels.size() - 1;
					
				}
				
			} else {
				
				curTilesOfstLevel++;
				
				if(curTilesOfstLevel == levels.size()) {
					
					curTilesOfstLevel = 0;
					
				}
				
			}
			
		} while(((Marker)levels.elementAt(curTilesOfstLevel)).imageIndex != localPlayer);
		
	}
	
	/**
	 * Each call advances one step of a wall outline drawn around the selected marker and places
	 * two tiles that mirror each other about `tileX + 0.5`. The offsets start at (1,-3); steps 1
	 * to 3 move x to 4, steps 4 to 10 move y to 4, and steps 11 to 13 bring x back to 1. This
	 * traces the right half of a rectangle that is mirrored to the left.
	 */
	public final void runBuildStep() {
		
		if(buildStep == 0) {
			
			wallOffsetX = 1;
			wallOffsetY = -3;
			
		}
		
		if(buildStep >= 1 && buildStep < 4) {
			
			wallOffsetX++;
			
		}
		
		if(buildStep >= 4 && buildStep < 11) {
			
			wallOffsetY++;
			
		}
		
		if(buildStep >= 11 && buildStep < 14) {
			
			wallOffsetX--;
			
		}
		
		// At step 14 the outline closes with offsets (1,4). The cell left of the marker is claimed
		// and recorded, and control passes on through `advanceTurn` and `runMatchLogic`.
		if(buildStep == 14) {
			
			this.tryClaimCell((byte)(selectedList.tileX - 1), selectedList.tileY);
			
			this.markers.addElement(new Byte((byte)(selectedList.tileX - 1)));
			this.markers.addElement(new Byte(selectedList.tileY));
			this.wallBuilt = true;
			
			this.advanceTurn();
			this.runMatchLogic();
			
		}
		
	//### SET THE MAP
	this.setCellType(selectedList.tileX + wallOffsetX, selectedList.tileY + wallOffsetY, (byte)30);
	// Mirror cell: for offset x 3 this is `tileX - 2`, paired with `tileX + 3`.
	this.setCellType(selectedList.tileX - wallOffsetX + 1, selectedList.tileY + wallOffsetY, (byte)30);
	
	//### RENDER THE BACKGROUND
	this.renderRegion(selectedList.tileX - 6, selectedList.tileY - 6, 12, 12);
	
	if(!isHost) {
			
		this.addPoint(selectedList.tileX + wallOffsetX, selectedList.tileY + wallOffsetY);
		this.addPoint(selectedList.tileX - wallOffsetX + 1, selectedList.tileY + wallOffsetY);
		
	}
	
	buildStep++;
	
}
	
	/**
	 * Coordinates are queued as consecutive x, y Integer pairs, so readers must always take two
	 * elements at a time.
	 */
	public final void addPoint(int x, int y) {
		
		this.removeQueue.addElement(new Integer(x));
		this.removeQueue.addElement(new Integer(y));
		
	}
	
	/**
	 * Recursive four-way fill that turns each connected cell equal to `fillMarker` into -1.
	 * Out-of-range cells and types 51 to 62 stop the spread, and recursion depth can reach the
	 * size of the region. Re-entering the `map` monitor on the same thread is allowed because Java
	 * locks are reentrant.
	 */
	public final void floodFillClear(byte x, byte y) {
		
		synchronized(this.map) {
			
			//### IF THE CELL HAS REACHED THE EDGE OF THE MAP OR THERE IS AN OBSTACLE IN THE PATH, RETURN FROM THE CALL!
			if(x < 0 || x > mapCols - 1 || y < 0 || y > mapRows - 1 || (this.map[y][x] >= 51 && this.map[y][x] <= 62)) {
				
				return;
				
			}
			
			if(this.map[y][x] == fillMarker) {
				
				this.map[y][x] = -1;
				
				this.floodFillClear((byte)(x - 1), y);
				this.floodFillClear((byte)(x + 1), y);
				this.floodFillClear(x, (byte)(y - 1));
				this.floodFillClear(x, (byte)(y + 1));
				
			}
			
		}
		
	}
	
	/**
	 * Inverse of `floodFillClear`: it turns the connected -1 cells back into `fillMarker`, with
	 * the same barriers.
	 */
	public final void floodFillMark(byte x, byte y) {
		
		synchronized(this.map) {
			
			//### IF THE CELL HAS REACHED THE EDGE OF THE MAP OR THERE IS AN OBSTACLE IN THE PATH, RETURN FROM THE CALL!
			if(x < 0 || x > mapCols - 1 || y < 0 || y > mapRows - 1 || (this.map[y][x] >= 51 && this.map[y][x] <= 62)) {
				
				return;
				
			}
			
			if(this.map[y][x] == -1) {
				
				this.map[y][x] = fillMarker;
				
				this.floodFillMark((byte)(x - 1), y);
				this.floodFillMark((byte)(x + 1), y);
				this.floodFillMark(x, (byte)(y - 1));
				this.floodFillMark(x, (byte)(y + 1));
				
			}
			
		}
		
	}
	
	/**
	 * Computes the area and grid bounds of each player still in the game
	 */
	public final void buildGrid() 
		{
		
			// For each player not knocked out, the area reachable from that player's marker is
			// found by turning it to -1. The map is scanned to record ownership and bounds, and
			// the cells are then restored.
			this.clearGrid(playerMap);
		
			areaMinXs = new byte[playerCount];
			areaMaxXs = new byte[playerCount];
			areaMinYs = new byte[playerCount];
			areaMaxYs = new byte[playerCount];
		
			byte playerNo;
		
			for(playerNo = 1; playerNo <= playerCount; ++playerNo) 
				{
			
				if(!isPlayerKO[playerNo - 1]) 
					{
					
						Marker aux_bd = this.findLevel(playerNo);
			
						byte area = aux_bd.tileX;
						byte area2 = aux_bd.tileY;
					
						fillMarker = 1;
					
						this.floodFillClear(area, area2);
					
						// The bounds start at the marker's own tile and grow as each -1 cell is
						// found.
						areaMinXs[playerNo - 1] = area;
						areaMinYs[playerNo - 1] = area2;
						areaMaxXs[playerNo - 1] = area;
						areaMaxYs[playerNo - 1] = area2;
					
						if(playerNo == localPlayer) 
							{
			
							// The local player's tile count starts at 1 and adds one for each cell
							// found in the scan.
							playerCount2 = 1;
				
							}
					
					    synchronized(this.map) 
					    {
						
						    for(byte i = 0; i < mapRows; ++i) 
							{
						
							    for(byte j = 0; j < mapCols; ++j) 
								{
					    
									if(this.map[i][j] == -1) 
									{
							
										playerMap[i][j] = playerNo;
								
										areaMinXs[playerNo - 1] = (byte)Math.min(j, areaMinXs[playerNo - 1]);
										areaMinYs[playerNo - 1] = (byte)Math.min(i, areaMinYs[playerNo - 1]);
										areaMaxXs[playerNo - 1] = (byte)Math.max(j, areaMaxXs[playerNo - 1]);
										areaMaxYs[playerNo - 1] = (byte)Math.max(i, areaMaxYs[playerNo - 1]);
							
										if(playerNo == localPlayer) 
											{
								
											playerCount2++;
								
											}
								
									}
							
								}
						    
							}
					    
					    }
					
					if(playerNo == localPlayer) {
						
						minCol = areaMinXs[playerNo - 1];
						maxCol = areaMaxXs[playerNo - 1];
						minRow = areaMinYs[playerNo - 1];
						maxRow = areaMaxYs[playerNo - 1];
					
						// Grid bounds become pixels at 8 per tile. Columns 3 to 10 give
						// `areaMinPx` 24 and `areaMaxPx` 80, which is the left edge of the last
						// tile.
						areaMaxPx = maxCol * 8;
						areaMinPx = minCol * 8;
						areaMaxYPx = maxRow * 8;
						areaMinYPx = minRow * 8;
					
					}
					
				fillMarker = 1;
					
				this.floodFillMark(area, area2);
				
			}
			
		}
		
		System.out.println(new StringBuffer().append("playerAreaNoOfTiles=").append(playerCount2).toString());
		
	}
	
	/**
	 * Linear search for the first marker whose `imageIndex` equals the player number. If no marker
	 * matches, `elementAt` throws once the index passes the end of the vector.
	 */
	private final Marker findLevel(int playerNo) {
		
		Marker level;
		int index = 0;
		
		do {
			
			level = (Marker)levels.elementAt(index);
			++index;
			
		} while(level.imageIndex != playerNo);
		
		return level;
		
	}
}
