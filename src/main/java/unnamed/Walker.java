/*
 * Controls one map unit that walks tile by tile toward castles of its group or toward towers, then
 * works on the one it stands on. update dispatches on state: idle (4) rechecks targets every 700
 * ms, busy (3) ticks the tower or castle target, and moving (1) slides the pixel position toward
 * the next tile and picks a following tile on arrival. Greedy steps are tried first; when all
 * fail, beginPath hands the search to a GeneratorThread and the walker waits in state 5. Each step
 * clears the old tile in GameCanvas.collisionGrid and writes 82 into the new one. findPath reuses
 * the node arrays and visited grid held on the instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Position, target, health and direction fields not declared here (left, top, tileX, targetX,
 * reverseDirection, directions, game) come from Mover.
 */
public final class Walker extends Mover
{
	/**
	 * Only the thread from the latest startThread call is kept here; each call replaces the
	 * reference.
	 */
	public Thread		worker;

	/**
	 * chooseNearestCastle only targets castles whose playerNo equals this value.
	 */
	public byte 		group;
	/**
	 * The constructor sets this to 3; paint uses playerNo-1 as the image index, and it is passed
	 * to sendCastleLost.
	 */
	public byte 		playerNo				= 0;

	// 1 moving, 2 finished, 3 busy with a target, 4 idle, 5 waiting for the path thread
	public int			state;
	
	/**
	 * Set by beginPath so the not-moving branch of state 1 follows waypoints instead of greedy
	 * steps; setGoal clears it.
	 */
	public boolean 	pathPending			= false;
	
	/**
	 * Set by findTarget; while non-null, state 3 counts it down before any castle target is
	 * ticked.
	 */
	public Tower 		towerTarget;
	/**
	 * The castle chosen by chooseNearestCastle, remembered so skipNearestCastle can ignore it
	 * later.
	 */
	public Castle 	nearestTarget;
	public Castle 	castleTarget;

	/**
	 * Parallel node arrays for findPath: node i sits at (nodeX[i], nodeY[i]) and stores its parent
	 * index, its cost (steps plus distance to the goal) and its steps from the start. Node 0 is
	 * always the start.
	 */
	public int[] nodeParent;
	public byte[] nodeCost;
	public byte[] nodeSteps;

	/**
	 * Indexed [row][column]; a tile is marked when it is first added to the open list, so each
	 * search adds a tile at most once.
	 */
	public boolean[][] visited;
	
	public boolean 	moving				= false;

	/**
	 * Milliseconds left over from earlier update calls, so the 700, 300 and 200 ms intervals build
	 * up across short frames.
	 */
	public int slowAccum,fastAccum;

	/**
	 * Walk frame 0..2; animOffset is 18 * animStep, the vertical pixel offset of that frame in the
	 * sprite image.
	 */
	public byte 		animStep			= 0;
	public int 		animOffset			= 0;

	/**
	 * Direction 0..7 using tryStep's numbering, also the 14-px column of the sprite image drawn by
	 * paint.
	 */
	public int 		facing 			= 2;

	/**
	 * Path as x,y byte pairs; waypointIndex points at the next pair's x and advances by 2.
	 */
	public byte[] waypoints;
	public int waypointIndex			= 0;
	
	/**
	 * Castles and towers left out of target selection until reset clears them.
	 */
	public Vector ignoredCastles;
	public Vector ignoredTowers;

	public byte[] nodeX;
	public byte[] nodeY;
	/**
	 * Starting capacity of the node arrays; findPath grows them by 70 when nearly full.
	 */
	public int nodeCount;
	
	public Walker(int px, int py, GameCanvas parent, byte type)
	{
		// Walkers start disabled and with health 1, so one touch in onTouch kills them.
		super(parent);
		
		enabled		= false;
	
		left 		= px;
		top 		= py;
		width 	= 14;
		height 	= 18;
		group 	= type;

		playerNo = 3;

		// Sized to the whole map, so neighbour coordinates index it directly.
		visited	= new boolean[GameCanvas.mapRows][GameCanvas.mapCols];
		
		health		= 1;
		
		ignoredCastles 	= new Vector();
		ignoredTowers 	= new Vector();
		
		alignToTile();

		state = 4;

		// Marks the starting tile as occupied; tryStep and followWaypoints move this mark along
		// with the walker.
		GameCanvas.collisionGrid[tileY][tileX] = 82;
		
		// Capacity is the local tile count plus twice the column span and twice the row span; e.g.
		// 100 tiles, span 10 columns and 8 rows gives 100 + 20 + 16 = 136.
		nodeCount =  GameCanvas.localTileCount +  ((GameCanvas.maxCol-GameCanvas.minCol)<<1) + ((GameCanvas.maxRow-GameCanvas.minRow)<<1);  

		nodeX = new byte	[nodeCount];
		nodeY = new byte	[nodeCount];
		nodeParent 	= new int	[nodeCount];
		nodeCost	= new byte	[nodeCount];
		nodeSteps 	= new byte	[nodeCount]; 
		
		reset();
	}

	/**
	 * Stops the current move and empties both ignore lists, so every castle and tower can be
	 * chosen again. A walker in state 3 keeps working on its target; any other state becomes idle.
	 */
	public final void reset()
	{
		moving = false;
		ignoredTowers.removeAllElements();
		ignoredCastles.removeAllElements();
		
		if (state != 3)
		{
			state = 4;
		}	
	}
	
	/**
	 * Integer division snaps the pixel position to the 8-px tile grid; e.g. left 45 gives tileX 5
	 * and left 40.
	 */
	private final void alignToTile()
	{
		tileY = (byte) (top/8);
		tileX = (byte) (left/8);
		left = tileX*8;
		top = tileY*8;
	}

		
	/**
	 * Clips to the 14x18 frame box above and left of the tile and shifts the sprite image by
	 * facing*14 and animOffset, so only one frame shows. Anchor 20 is Graphics.TOP|Graphics.LEFT.
	 */
	public final void paint(Graphics g, int viewX, int viewY)
	{	
		g.setClip(left-viewX-3, top-viewY-10, 14,18);

		// A non-zero vertical offset also limits drawing to the screen area.
		if (GameCanvas.offsetY != 0)
		{
			g.clipRect(GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight);	
		}
			
		g.drawImage 	(GameCanvas.playerImages[playerNo-1], left - viewX - facing*14 - 3, top - viewY - 10 - animOffset ,20);
	}	

	
	/**
	 * ticks is the elapsed time in milliseconds. slowAccum is shared by the idle, busy and moving
	 * branches. Runtime exceptions are printed and swallowed, so they never leave this method.
	 */
	public final void update(int ticks)
	{
		try
		{
			switch (state)
			{
				case 4:
										
				// Example: slowAccum 600 and ticks 150 give 750, so tickStep is 1 and slowAccum
				// becomes 600 + 150 - 700 = 50.
				int timeChanged = ticks + slowAccum;
				int tickStep = (timeChanged / 700);
				slowAccum = slowAccum + ticks - (tickStep*700);
				
				if (tickStep > 0)
				{
					checkTargets();	
				}	
			break;		

				// At most one unit of work per call, whatever tickStep is. A tower target is
				// handled before any castle target.
				case 3:
				
				timeChanged = ticks + slowAccum;
				tickStep = (timeChanged / 700);
				slowAccum = slowAccum + ticks - (tickStep*700);
				
				if (tickStep > 0)
				{
					if (towerTarget != null)
					{
						towerTarget.countDown();

						// A destroyed tower sends the walker back to moving if a castle target is
						// still set; otherwise it goes idle.
						if (towerTarget.destroyed)
						{
							towerTarget = null;

							if (castleTarget != null)
							{
								state = 1;
							}
							else
							{
								state = 4;
							}	
						}
					}
					else if (castleTarget != null)
					{				
						castleTarget.tick();
						// A captured castle ends the work; in multiplayer games the loss is also
						// reported with playerNo.
						if (castleTarget.captured)
						{
							castleTarget = null;
							state = 4;

							if(GameCanvas.isMultiplayer)
							{
								game.sendCastleLost(playerNo);
							}	
						}	
					}
					else
					{
						state = 4;	
					}	
				}	
			break;

				case 1:
					
					// The walk frame advances every 200 ms and the position by one pixel per 300
					// ms on each axis. Example: ticks 650 with slowAccum 0 gives tickStep 2 and
					// slowAccum 50, so the walker moves 2 px.
					if (moving)
					{
					
						tickStep = (ticks + fastAccum)/200;

						fastAccum = fastAccum + ticks - (tickStep*200);

						animStep += tickStep;
					
						// Frames cycle 0, 1, 2; stepping past 2 (e.g. 2 + 1 = 3) restarts at frame
						// 0 with offset 0.
						if (animStep > 2)
						{
							animStep = 0;
							animOffset = 0;
						}
						else
						{	
							animOffset = 18 * animStep; 
						}	
				
						tickStep = (ticks + slowAccum)/300;
						slowAccum = slowAccum + ticks - (tickStep*300);
					
					
						if (tickStep > 0)
						{
							// Each axis moves on its own, so diagonal steps move in x and y at
							// once; overshooting the target is corrected when onArrive snaps to
							// the tile.
							if (nextLeft > left)
							{
								left += tickStep;

								if (nextLeft <= left)
								{
									onArrive();
								}
							
							}
							else if (nextLeft < left)
							{
								left -= tickStep;

								if (nextLeft >= left)
								{
									onArrive();
								}
								
							}
															
							if (nextTop > top)
							{
								top += tickStep;
								
								if (nextTop <= top)
								{
									onArrive();
								}	
								
							}
							else if (nextTop < top)
							{
								top -= tickStep;
								
								if (nextTop >= top)
								{
									onArrive();							
								}	
								
							}
									
						}		
					}
					else
					{
						// Both branches may move tileX/tileY to the next tile; the pixel target is
						// then set to that tile. When no step happened, the target equals the
						// current tile's position.
						if (pathPending)
						{
							followWaypoints();
						}
						else
						{
							decideMove();
						}	
					
						nextLeft = (tileX<<3);
						nextTop = (tileY<<3);
					}
				
			break;	
			}
		}
		catch (RuntimeException e) { System.out.println("Exception in Walker.update: " + e); }
	}


	/**
	 * Snaps to the exact tile position and clears moving, so the next update chooses another tile.
	 * On a tile for which game.isBlocked is true, findTarget may switch to state 3, which setIdle
	 * then leaves in place.
	 */
	private final void onArrive()
	{
		left = 8 * tileX;
		top = 8 * tileY;
		
		moving = false;
		
		slowAccum = 0;
		
		if (game.isBlocked(tileX,tileY))
		{
			findTarget();	
		}	
					
		if (atGoal() )
		{
			setIdle();
		}
	}	
	
	/**
	 * Castles are preferred. The walker falls back to towers when it is off its own territory with
	 * openCastles at 0, or when every castle is ignored. It finishes (state 2) when the same test
	 * also fails for towers. openCastles and inactiveTowerCount are read right after countCastles
	 * and countMarkers are called.
	 */
	public final void checkTargets()
	{				
		final boolean playerTile = ( game.getCellType(tileX, tileY) == GameCanvas.ownTerritoryCode);
		
		game.countCastles();

		if ((!playerTile && GameCanvas.openCastles == 0) || ignoredCastles.size() == GameCanvas.castles.size())
		{
			game.countMarkers();			
			
			if ((!playerTile && GameCanvas.inactiveTowerCount == 0) || ignoredTowers.size() == GameCanvas.unitList.size())
			{
				state = 2;
				animOffset = 0;
			}	
			else
			{	
				chooseNearestTower();	
			}	
		}
		else
		{	
			chooseNearestCastle();
		}	
	}

	/**
	 * Directions with y growing downward: 0 down, 1 down-left, 2 left, 3 up-left, 4 up, 5
	 * up-right, 6 right, 7 down-right. reverseDirection is (d + 4) mod 8. Only the tile changes
	 * here; update slides the pixel position afterwards.
	 */
	public final boolean tryStep(int direction)
	{			
		boolean moveOK = false;
		
		switch(direction)
		{
			case 0: if (canStep(0))
			{	
				GameCanvas.collisionGrid[tileY][tileX] = 0;
				tileY += 1;
				
				facing = 0;
				reverseDirection = 4;
				moveOK = true;
			}
			break;

			case 1: if (canStep(1))
			{				
				GameCanvas.collisionGrid[tileY][tileX] = 0;
				tileY += 1;
				tileX -= 1;

				facing = 1;
				reverseDirection = 5;
				moveOK = true;
			}
			break;

			case 2: if (canStep(2))
			{				
				GameCanvas.collisionGrid[tileY][tileX] = 0;
				tileX -= 1;

				facing = 2;	
				reverseDirection = 6;
				moveOK = true;
			}	
			break;

			case 3: if (canStep(3))
			{	
				GameCanvas.collisionGrid[tileY][tileX] = 0;
				tileY -= 1;
				tileX -= 1;

				facing = 3;
				reverseDirection = 7;
				moveOK = true;
			}
			break;

			case 4: if (canStep(4))
			{				
				GameCanvas.collisionGrid[tileY][tileX] = 0;
				tileY -= 1;

				facing = 4;
				reverseDirection = 0;
				moveOK = true;		
			}
			break;

			case 5: if (canStep(5))
			{				
				GameCanvas.collisionGrid[tileY][tileX] = 0;
				tileY -= 1;
				tileX += 1;

				facing = 5;	
				reverseDirection = 1;
				moveOK = true;
			}
			break;

			case 6: if (canStep(6))
			{				
				GameCanvas.collisionGrid[tileY][tileX] = 0;
				tileX += 1;

				facing = 6;
				reverseDirection = 2;
				moveOK = true;
			}
			break;

			case 7: if (canStep(7))
			{

				GameCanvas.collisionGrid[tileY][tileX] = 0;
				tileY += 1;
				tileX += 1;

				facing = 7;
				reverseDirection = 3;
				moveOK = true;
			}
			break;
		}
		
		// A successful step starts the move and restarts the 300 ms accumulator. The cursor is
		// refreshed when the new tile lies within 2 tiles of the cursor's tile (posX >> 3).
		if (moveOK)
		{

			moving = true;

			slowAccum = 0;
				
			GameCanvas.collisionGrid[tileY][tileX] = 82;

			int playerTileX = GameCanvas.cursor.posX >> 3;
			int playerTileY = GameCanvas.cursor.posY >> 3;	
			if (tileX >= playerTileX -2) 	
			{
			if (tileX <= playerTileX +2) 	
			{
			if (tileY >= playerTileY -2)	
			{
			if (tileY <= playerTileY +2)	
			{
				GameCanvas.cursor.update();
			}
			}
			}
			}
		
		}
		
		return moveOK;
	}

	/**
	 * A goal equal to the current tile idles at once. Otherwise the walker moves with greedy
	 * steps, because pathPending is cleared.
	 */
	public final void setGoal(int x, int y)
	{
		targetX = x; 
		targetY = y;

		if (targetX == tileX && targetY == tileY)
		{
			setIdle();
		}
		else
		{
			state = 1;	
			pathPending = false;
		}	
	}	


	// best-first search over the tile grid; returns the path as x,y byte pairs, or null
	public final byte[] findPath(byte startPosX, byte startPosY, byte endPosX, byte endPosY)
	{	
		int i,j;
		Vector open 				= new Vector(); // list of nodes open to be explored 
		
		int nodeListIndex 				= 0; 
		
		int lowestFIndex 					= 0;
		// 666 is above any byte cost (at most 127), so the first open node always replaces it.
		int lowestFValue 					= 666;
		int exploreIndex 					= 0;
		int lowestOpenPos 					= 0;

		nodeX 		[nodeListIndex]		= startPosX;
		nodeY 		[nodeListIndex]		= startPosY;
		nodeParent		[nodeListIndex]		= 0;
		nodeCost			[nodeListIndex]	= 0;
		nodeSteps			[nodeListIndex]	= 0;	
				
		open.addElement(new Integer(nodeListIndex));
		nodeListIndex++;

		while(true)
		{
		
			if (open.size() == 0) {
				break;
			}

			/* find the node with the currently lowest F value */
			lowestFValue = 666;
			lowestFIndex = 0;
			for (i = 0; i < open.size(); i++)
			{
				exploreIndex = ((Integer)open.elementAt(i)).intValue(); 
				if (nodeCost[exploreIndex] < lowestFValue) 
				{
					lowestFIndex = exploreIndex;
					lowestFValue = nodeCost[exploreIndex];
					lowestOpenPos = i;
				}
			}
			
			// node with lowest F value is considered explored 
			byte exploreTileX = nodeX[lowestFIndex];
			byte exploreTileY = nodeY[lowestFIndex];
			byte exploreSteps= nodeSteps[lowestFIndex];
			
			// goal reached: rebuild the path from the parent links
			if (exploreTileX == endPosX && exploreTileY == endPosY) 
			{
				// Counts the parents between the goal and node 0; the start tile is left out of
				// the path. Example: goal node 5, parent 3, whose parent is 0, gives pathLength 1
				// and an array of 4 bytes. Node 3's tile is stored at 0..1 and the goal at 2..3.
				int pathLength = 0;
				j = nodeParent[lowestFIndex];
				while(j != 0)
				{
					j = nodeParent[j];
					pathLength++;
				}

				byte[] path = new byte[pathLength * 2 + 2];
				
				int pathPos = pathLength * 2;
				path[pathPos] = exploreTileX;
				path[pathPos + 1] = exploreTileY;
				pathPos -= 2;
				
				for (j = nodeParent[lowestFIndex]; j != 0; j = nodeParent[j])
				{
					path[pathPos] = nodeX[j];
					path[pathPos + 1] = nodeY[j];
					pathPos -= 2;
				}	
				
				// The visited grid belongs to the instance, so it must be cleared before the next
				// search.
				clearVisited();
	
				return path;
			}
			
							
				// One expansion adds at most 8 nodes, so fewer than 8 free slots triggers growth.
				// Each array grows by 70 and keeps its first nodeListIndex entries; the larger
				// arrays stay for later searches.
				if (nodeX.length - nodeListIndex < 8)
				{
				
					System.out.println("NODELIST VERGR\u00d6\u00dfERN !! tilePosX.length="+nodeX.length+"        "+this);
					
					byte[] nodeXtmp 	= new byte [nodeX		.length+70];	
					System.arraycopy(nodeX		, 0, nodeXtmp	, 0, nodeListIndex);
					nodeX=nodeXtmp;
					
					byte[] nodeYtmp 	= new byte [nodeY	.length+70];	
					System.arraycopy(nodeY		, 0, nodeYtmp	, 0, nodeListIndex);
					nodeY=nodeYtmp;
					
					int[] nodeParentTmp		= new int [nodeParent	.length+70];
					System.arraycopy(nodeParent		, 0, nodeParentTmp	, 0, nodeListIndex);
					nodeParent=nodeParentTmp;
					
					byte[] nodeCostTmp	= new byte 	[nodeCost	.length+70];
					System.arraycopy(nodeCost		, 0, nodeCostTmp	, 0, nodeListIndex);
					nodeCost=nodeCostTmp;
					
					byte[] nodeStepsTmp = new byte [nodeSteps	.length+70];
					System.arraycopy(nodeSteps		, 0, nodeStepsTmp	, 0, nodeListIndex);
					nodeSteps=nodeStepsTmp;
					
					System.out.println("NODELIST VERGR\u00d6\u00dfERT ! tilePosX.length="+nodeX.length);
				
				}	
			int curClosestNode = lowestFIndex;
			byte currentNodeX = exploreTileX;
			byte currentNodeY = exploreTileY;
			byte currentNodeStepsFromStart = (byte)(exploreSteps + 1);
				
				// The explored node leaves the open list but stays in the node arrays, because its
				// index is a parent link.
				open.removeElementAt(lowestOpenPos);
				
				// up
				byte neighbourTileX = currentNodeX;
				byte neighbourTileY = (byte)(currentNodeY -1);
				if (neighbourTileY >=GameCanvas.minRow) 
				{
					if(!visited[neighbourTileY][neighbourTileX])
					{
						if (!game.isOnFire(neighbourTileX, neighbourTileY))
						{
							// This neighbour's cell comes from game.getCellType; the other seven
							// read game.tileMap directly.
							byte neighbourCell = game.getCellType(neighbourTileX, neighbourTileY); 
							if ((neighbourCell >= 1 && neighbourCell < 30) || (neighbourCell >= 51 && neighbourCell <= 62))
							{
								// The estimate is the larger of the x and y distances to the goal,
								// since diagonal steps cost the same as straight ones. Example: a
								// neighbour 3 columns and 5 rows away at step 2 gets cost 5 + 2 =
								// 7.
								int newH = Math.max(Math.abs(neighbourTileX - endPosX), Math.abs(neighbourTileY - endPosY));
								byte newF = (byte) (newH + currentNodeStepsFromStart);
											
								nodeX[nodeListIndex] 	 	= neighbourTileX;
								nodeY[nodeListIndex] 	 	= 	neighbourTileY;
								nodeParent[nodeListIndex]	= curClosestNode;
								nodeCost[nodeListIndex] 	= 	newF;
								nodeSteps[nodeListIndex] 	=	currentNodeStepsFromStart;
									
									
								open.addElement(new Integer(nodeListIndex));
								nodeListIndex++;

								visited[neighbourTileY][neighbourTileX] = true;
									
							}	
						} 
					}	
				
				}	
					
				
				// up right
				neighbourTileX = (byte)(currentNodeX + 1);
				neighbourTileY = (byte)(currentNodeY - 1);
				if (neighbourTileX < GameCanvas.maxCol + 1) 
				{
				if (neighbourTileY >=GameCanvas.minRow) 
				{
					if(!visited[neighbourTileY][neighbourTileX])
					{
						if (!game.isOnFire(neighbourTileX, neighbourTileY))
						{
							byte neighbourCell = game.tileMap[neighbourTileY][neighbourTileX]; 
							if ((neighbourCell >= 1 && neighbourCell < 30) || (neighbourCell >= 51 && neighbourCell <= 62))
							{
								int newH = Math.max(Math.abs(neighbourTileX - endPosX), Math.abs(neighbourTileY - endPosY));
								byte newF = (byte) (newH + currentNodeStepsFromStart);
											
								nodeX[nodeListIndex] 	 	= neighbourTileX;
								nodeY[nodeListIndex] 	 	= 	neighbourTileY;
								nodeParent[nodeListIndex]	= curClosestNode;
								nodeCost[nodeListIndex] 	= 	newF;
								nodeSteps[nodeListIndex] 	=	currentNodeStepsFromStart;
									
									
								open.addElement(new Integer(nodeListIndex));
								nodeListIndex++;

								visited[neighbourTileY][neighbourTileX] = true;
									
							}	
						} 
					}	
				}	
				}	
				
				// right
				neighbourTileX = (byte)(currentNodeX + 1);
				neighbourTileY = currentNodeY;
				if (neighbourTileX < GameCanvas.maxCol + 1) 
				{
					if(!visited[neighbourTileY][neighbourTileX])
					{
						if (!game.isOnFire(neighbourTileX, neighbourTileY))
						{
							byte neighbourCell = game.tileMap[neighbourTileY][neighbourTileX]; 
							if ((neighbourCell >= 1 && neighbourCell < 30) || (neighbourCell >= 51 && neighbourCell <= 62))
							{
								int newH = Math.max(Math.abs(neighbourTileX - endPosX), Math.abs(neighbourTileY - endPosY));
								byte newF = (byte) (newH + currentNodeStepsFromStart);
											
								nodeX[nodeListIndex] 	 	= neighbourTileX;
								nodeY[nodeListIndex] 	 	= 	neighbourTileY;
								nodeParent[nodeListIndex]	= curClosestNode;
								nodeCost[nodeListIndex] 	= 	newF;
								nodeSteps[nodeListIndex] 	=	currentNodeStepsFromStart;
									
									
								open.addElement(new Integer(nodeListIndex));
								nodeListIndex++;

								visited[neighbourTileY][neighbourTileX] = true;
									
							}	
						} 
					}	
				}	
					
				
				// down right
				neighbourTileX = (byte)(currentNodeX + 1);
				neighbourTileY = (byte)(currentNodeY + 1);
				if (neighbourTileX < GameCanvas.maxCol + 1) 
				{
				if (neighbourTileY < GameCanvas.maxRow + 1) 
				{
					if(!visited[neighbourTileY][neighbourTileX])
					{
						if (!game.isOnFire(neighbourTileX, neighbourTileY))
						{
							byte neighbourCell = game.tileMap[neighbourTileY][neighbourTileX]; 
							if ((neighbourCell >= 1 && neighbourCell < 30) || (neighbourCell >= 51 && neighbourCell <= 62))
							{
								int newH = Math.max(Math.abs(neighbourTileX - endPosX), Math.abs(neighbourTileY - endPosY));
								byte newF = (byte) (newH + currentNodeStepsFromStart);
											
								nodeX[nodeListIndex] 	 	= neighbourTileX;
								nodeY[nodeListIndex] 	 	= 	neighbourTileY;
								nodeParent[nodeListIndex]	= curClosestNode;
								nodeCost[nodeListIndex] 	= 	newF;
								nodeSteps[nodeListIndex] 	=	currentNodeStepsFromStart;
									
									
								open.addElement(new Integer(nodeListIndex));
								nodeListIndex++;

								visited[neighbourTileY][neighbourTileX] = true;
									
							}	
						} 
					}	
				}	
				}	
				
				// down
				neighbourTileX = currentNodeX;
				neighbourTileY = (byte)(currentNodeY + 1);
				if (neighbourTileY < GameCanvas.maxRow + 1) 
				{
					if(!visited[neighbourTileY][neighbourTileX])
					{
						if (!game.isOnFire(neighbourTileX, neighbourTileY))
						{
							byte neighbourCell = game.tileMap[neighbourTileY][neighbourTileX]; 
							if ((neighbourCell >= 1 && neighbourCell < 30) || (neighbourCell >= 51 && neighbourCell <= 62))
							{
								int newH = Math.max(Math.abs(neighbourTileX - endPosX), Math.abs(neighbourTileY - endPosY));
								byte newF = (byte) (newH + currentNodeStepsFromStart);
											
								nodeX[nodeListIndex] 	 	= neighbourTileX;
								nodeY[nodeListIndex] 	 	= 	neighbourTileY;
								nodeParent[nodeListIndex]	= curClosestNode;
								nodeCost[nodeListIndex] 	= 	newF;
								nodeSteps[nodeListIndex] 	=	currentNodeStepsFromStart;
									
									
								open.addElement(new Integer(nodeListIndex));
								nodeListIndex++;

								visited[neighbourTileY][neighbourTileX] = true;
									
							}	
						} 
					}	
				}	
					
				
				// down left
				neighbourTileX = (byte)(currentNodeX - 1);
				neighbourTileY = (byte)(currentNodeY + 1);
				if (neighbourTileX >=GameCanvas.minCol) 
				{
				if (neighbourTileY < GameCanvas.maxRow + 1) 
				{
					if(!visited[neighbourTileY][neighbourTileX])
					{
						if (!game.isOnFire(neighbourTileX, neighbourTileY))
						{
							byte neighbourCell = game.tileMap[neighbourTileY][neighbourTileX]; 
							if ((neighbourCell >= 1 && neighbourCell < 30) || (neighbourCell >= 51 && neighbourCell <= 62))
							{
								int newH = Math.max(Math.abs(neighbourTileX - endPosX), Math.abs(neighbourTileY - endPosY));
								byte newF = (byte) (newH + currentNodeStepsFromStart);
											
								nodeX[nodeListIndex] 	 	= neighbourTileX;
								nodeY[nodeListIndex] 	 	= 	neighbourTileY;
								nodeParent[nodeListIndex]	= curClosestNode;
								nodeCost[nodeListIndex] 	= 	newF;
								nodeSteps[nodeListIndex] 	=	currentNodeStepsFromStart;
									
									
								open.addElement(new Integer(nodeListIndex));
								nodeListIndex++;

								visited[neighbourTileY][neighbourTileX] = true;
									
							}	
						} 
					}	
				}	
				}	

				// left
				neighbourTileX = (byte)(currentNodeX - 1);
				neighbourTileY = currentNodeY;
				if (neighbourTileX >=GameCanvas.minCol) 
				{
					if(!visited[neighbourTileY][neighbourTileX])
					{
						if (!game.isOnFire(neighbourTileX, neighbourTileY))
						{
							byte neighbourCell = game.tileMap[neighbourTileY][neighbourTileX]; 
							if ((neighbourCell >= 1 && neighbourCell < 30) || (neighbourCell >= 51 && neighbourCell <= 62))
							{
								int newH = Math.max(Math.abs(neighbourTileX - endPosX), Math.abs(neighbourTileY - endPosY));
								byte newF = (byte) (newH + currentNodeStepsFromStart);
											
								nodeX[nodeListIndex] 	 	= neighbourTileX;
								nodeY[nodeListIndex] 	 	= 	neighbourTileY;
								nodeParent[nodeListIndex]	= curClosestNode;
								nodeCost[nodeListIndex] 	= 	newF;
								nodeSteps[nodeListIndex] 	=	currentNodeStepsFromStart;
									
									
								open.addElement(new Integer(nodeListIndex));
								nodeListIndex++;

								visited[neighbourTileY][neighbourTileX] = true;
									
							}	
						} 
					}	
				}	
					
				
				// up left
				neighbourTileX = (byte)(currentNodeX - 1);
				neighbourTileY = (byte)(currentNodeY - 1);
				if (neighbourTileX >=GameCanvas.minCol) 
				{
				if (neighbourTileY >=GameCanvas.minRow) 
				{
					if(!visited[neighbourTileY][neighbourTileX])
					{
						if (!game.isOnFire(neighbourTileX, neighbourTileY))
						{
							byte neighbourCell = game.tileMap[neighbourTileY][neighbourTileX]; 
							if ((neighbourCell >= 1 && neighbourCell < 30) || (neighbourCell >= 51 && neighbourCell <= 62))
							{
								int newH = Math.max(Math.abs(neighbourTileX - endPosX), Math.abs(neighbourTileY - endPosY));
								byte newF = (byte) (newH + currentNodeStepsFromStart);
											
								nodeX[nodeListIndex] 	 	= neighbourTileX;
								nodeY[nodeListIndex] 	 	= 	neighbourTileY;
								nodeParent[nodeListIndex]	= curClosestNode;
								nodeCost[nodeListIndex] 	= 	newF;
								nodeSteps[nodeListIndex] 	=	currentNodeStepsFromStart;
									
									
								open.addElement(new Integer(nodeListIndex));
								nodeListIndex++;

								visited[neighbourTileY][neighbourTileX] = true;
									
							}	
						} 
					}	
				}	
				}	
		}

		// The open list ran empty, so no path reaches the goal.
		clearVisited();
		
		return null;
	}

	/**
	 * Clears only the window between the min and max rows and columns, the same bounds that
	 * findPath can mark.
	 */
	private final void clearVisited()
	{
		for (int j = GameCanvas.minRow; j <= GameCanvas.maxRow; j++)
		{
			for (int i = GameCanvas.minCol; i <= GameCanvas.maxCol; i++)
			{
				visited[j][i] = false;
			}
		}	
	}
	
	/**
	 * Takes the next waypoint pair. With no pairs left it goes idle. A next tile of type 30..45 or
	 * on fire starts a new search; startThread then replaces state 4 with 5.
	 */
	public final  synchronized void followWaypoints()
	{	
		if (waypoints == null || waypoints.length <= waypointIndex)
		{	
			System.out.println("WAYPOINTS AM ENDE ! waypoints.length="+(waypoints == null ? 0 : waypoints.length)+"  waypointIndex="+waypointIndex);
		
			setIdle(); 
		}
		else
		{				
			byte cX = waypoints[waypointIndex];
			byte cY = waypoints[waypointIndex+1];
			
			byte checkCell = game.getCellType(cX,cY);
							
			if ((checkCell >= 30 && checkCell <= 45) || game.isOnFire(cX,cY))
			{
				state = 4;
				startThread();
			}
			else
			{	
				// Chooses facing with the same direction numbers as tryStep, from the sign of the
				// x and y difference to the waypoint.
				if (cX == tileX && cY < tileY)
				{
					facing = 4;
				}
				else if  (cX >= tileX && cY < tileY)
				{
					facing = 5;
				}	
				else if (cX > tileX && cY == tileY)
				{
					facing = 6;
				}
				else if (cX > tileX && cY > tileY)
				{
					facing = 7;
				}
				else if (cX == tileX && cY > tileY)
				{
					facing = 0;
				}
				else if (cX < tileX && cY > tileY)
				{
					facing = 1;
				}
				else if (cX < tileX && cY == tileY)
				{
					facing = 2;
				}
				else if (cX < tileX && cY < tileY)
				{
					facing = 3;
				}
				// The walker jumps to the waypoint tile without canStep, moving its occupancy mark
				// and starting the pixel slide.
				GameCanvas.collisionGrid[tileY][tileX] = 0;
		
				tileX = cX;
				tileY = cY;

				waypointIndex = waypointIndex+2;
				moving = true;
				slowAccum = 0;

				GameCanvas.collisionGrid[tileY][tileX] = 82;

				int playerTileX = GameCanvas.cursor.posX / 8;
				int playerTileY = GameCanvas.cursor.posY / 8;	
				if (tileX >= playerTileX -2) 	
				{
				if (tileX <= playerTileX +2) 	
				{
				if (tileY >= playerTileY -2)	
				{
				if (tileY <= playerTileY +2)	
				{
					GameCanvas.cursor.update();
				}
				}
				}
				}
				
			}	
		}
	}

	public final boolean atGoal()
	{	
		if (targetX == tileX && targetY == tileY)
		{
			return true;
		}		
		else
		{	
			return false;	
		}	
	}	


	/**
	 * State 3 is kept, so arriving at the goal does not cancel work on a target.
	 */
	public final void setIdle()
	{
		if (state != 3)
		{
			state = 4;
		}	
	}

	/**
	 * Tries up to three candidate directions that computeDirections leaves in directions. The
	 * second and third are skipped when they equal reverseDirection, the way the walker just came.
	 * When all fail, a path search is started.
	 */
	public final void decideMove()    
	{
		if (atGoal())
		{
			setIdle();
			return;
		}

		computeDirections();
			
		if (tryStep(directions[0]))
		{
			return;
		}
		if (reverseDirection != directions[1] && tryStep(directions[1]))
		{
			return;
		}	
		if (reverseDirection != directions[2] && tryStep(directions[2]))
		{
			return;
		}	

		beginPath();
	}
	
	// starts work on a tower or castle standing on the current tile
	private final void findTarget()
	{
		int towerCount = GameCanvas.unitList.size();
		
		for (int i = 0; i < towerCount; i++)
		{
			Tower n = (Tower)(GameCanvas.unitList.elementAt(i));
			
			if (n.hasCell(tileX,tileY))
			{
				if  (n.destroyed == false)
				{			
					towerTarget = n;
					state = 3;

					return;
				}		
			}	
		}	
		
		int castleCount = GameCanvas.castles.size();
		
		for (int i = 0; i < castleCount; i++)
		{
			Castle m = (Castle)(GameCanvas.castles.elementAt(i));
			
			if (m.isAt(tileX,tileY))
			{
				if  (m.captured == false)
				{			
					castleTarget = m;
					state = 3;

					return;
				}		
			}	
		}	
	}	


	public final void beginPath ()
	{	
		pathPending = true;
		startThread();
	}	

	/**
	 * Uses the same direction-to-offset mapping as tryStep. A tile is enterable when it is on the
	 * map, its cell is outside 30..45 and not 50, and it is not on fire. This is wider than
	 * findPath's 1..29 and 51..62. An unknown direction leaves -1 and yields false.
	 */
	public final boolean canStep(int direction)
	{
		byte checkTileX = -1;
		byte checkTileY = -1;

		try {
 	
			switch(direction)
			{
				case 0: 
					checkTileY =  (byte)(tileY +1);
					checkTileX =   tileX;
				break;
				case 1: 
					checkTileY =  (byte)(tileY +1);
					checkTileX =  (byte)(tileX -1);
				break;
				case 2:
					checkTileX =	(byte)(tileX	-1);
					checkTileY =	tileY;
				break;
				case 3:
					checkTileY =	(byte)(tileY -1);
					checkTileX =	(byte)(tileX -1);
				break;	
				case 4: 
					checkTileY =	(byte)(tileY -1);
					checkTileX =	tileX;
				break;
				case 5: 
					checkTileY =	(byte)(tileY -1);
					checkTileX =	(byte)(tileX +1);
				break;
				case 6:
					checkTileX =	(byte)(tileX	+1);
					checkTileY =	tileY;
				break;
				case 7:
					checkTileY =	(byte)(tileY +1);
					checkTileX =	(byte)(tileX +1);
				break;
			
				default:
				break;
			}

			if((checkTileX >= 0) && (checkTileY >= 0) && (checkTileY < GameCanvas.mapRows) && (checkTileX < GameCanvas.mapCols))
			{
				byte checkCell = game.tileMap[checkTileY][checkTileX]; 
				if  (((checkCell < 30 ||  checkCell > 45) && checkCell != 50) && !game.isOnFire(checkTileX,checkTileY) )
				{
					return true;
				}	
			}	
		
			return false;
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			return true;
		}
	}	

	/**
	 * Candidates must be uncaptured, have playerNo equal to group, and be unenclosed unless the
	 * walker stands on its own territory. Other castles are added to ignoredCastles once, since
	 * ones already there go to the first branch. Distance is the larger pixel difference; e.g.
	 * castle at (100,40) and walker at (20,40) gives 80. The goal tile is the castle's pixel
	 * position divided by 8.
	 */
	public final void chooseNearestCastle()
	{
		int distance;
		int lowestDistance = 999999;

		Castle nearestCastle = null;

		int castleCount = GameCanvas.castles.size();
		final boolean playerTile = ( game.getCellType(tileX, tileY) == GameCanvas.ownTerritoryCode);

		nearestTarget = null;
				
			for (int i = 0; i < castleCount; i++)
			{
				Castle n = (Castle)(GameCanvas.castles.elementAt(i));
				if  ((!n.captured && n.playerNo == group && (!n.enclosed || playerTile)) || ignoredCastles.contains(n))
				{
					if (n.playerNo == group)				
					{	
						if (ignoredCastles.contains(n))
						{
							continue;
						}	
						else
						{
							distance = Math.max(Math.abs(n.x - left) , Math.abs(n.y - top));
							if (distance < lowestDistance)
							{
								lowestDistance = distance;
								nearestCastle = n;
							}	
						}		
					}	
				}
				else
				{	
					ignoredCastles.addElement(n);
				}	
			}
		
			if (nearestCastle != null)
			{
				nearestTarget = nearestCastle;
				setGoal(nearestTarget.x / 8, nearestTarget.y /8 );
			}
	}	


	
	/**
	 * Destroyed towers are put in ignoredTowers the first time they are seen. The nearest
	 * remaining tower by larger pixel difference becomes the goal. With none left, the state is
	 * not changed.
	 */
	public final void chooseNearestTower()
	{
		int distance = 3;
		int lowestDistance = 999999;

		Tower nearestTower = null;
		
		int towerCount = GameCanvas.unitList.size();
			for (int i = 0; i < towerCount; i++)
			{
				Tower n = (Tower)(GameCanvas.unitList.elementAt(i));
				if  (n.destroyed && !ignoredTowers.contains(n))
				{
					ignoredTowers.addElement(n);								
				}
				else 
				{
					if (ignoredTowers.contains(n))
					{
						continue;
					}	
					else
					{
						distance = Math.max(Math.abs(n.posX - left) , Math.abs(n.posY - top));
						if (distance < lowestDistance )
						{	
							lowestDistance = distance;
							nearestTower = n;
						}	
					}
				}	
			}	
				
			if (nearestTower != null )
			{	
				setGoal(nearestTower.posX / 8, nearestTower.posY /8 );
			}		
	}	


	/**
	 * Hit box runs from left-3 to left+11 and from top-8 to top+8, inclusive.
	 */
	public final boolean hitTest(int px, int py)
	{
		if (  (px >= left-3) &&
			(px <= left+11) &&
			(py >= top-8) &&
			(py <= top+8) )
		{
			onTouch(px, py);
			return true;
		}
		return false;
	}

	/**
	 * Health starts at 1, so the first touch disables the walker, flags it killed and queues
	 * message code 2 at its position.
	 */
	public final void onTouch(int px, int py)
	{
		health--;
				
		if (health == 0)
		{
			enabled = false;
			killed = true;
			
			game.queueMessage(left,top,2,null);
		}
	}
	
	
	/**
	 * State 5 marks the wait for the path thread, which gets the current tile, the target tile and
	 * 666. Minimum priority keeps the search from competing with the game loop.
	 */
	public final void startThread ()
	{	
		state = 5;
		worker = new GeneratorThread (game, this, tileX, tileY, targetX, targetY, 666);
		worker.setPriority(Thread.MIN_PRIORITY);
		worker.start();
	}	
	

	/**
	 * Ignoring the last chosen castle makes the next checkTargets pick a different one or fall
	 * back to towers.
	 */
	public final void skipNearestCastle()
	{
		if (nearestTarget != null)
		{
			ignoredCastles.addElement(nearestTarget);
		}
		
		state = 4;
	}	
}
