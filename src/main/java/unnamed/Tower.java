/*
 * Models one gun emplacement on an 8-pixel tile grid. The constructor sizes it by type and records
 * the grid cells it covers. tick and aimAt turn its Squad toward a point, and render draws the
 * sprite-strip frame chosen by that Squad's direction. Hits go through countDown, which on the
 * third call repaints the covered tiles and draws the wreck frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Tower{
    
    public GameCanvas game;
    
    /**
     * Created with the tower's position, type and owner; its direction, 0 to 7, picks both the
     * sprite frame and the muzzle point in aimAt.
     */
    public Squad shot;
    
    // Location of the tower (top left-hand corner)
    public int posX,posY;
    
    // width and height of the tower
    public int width, height;

    // What type of tower, gun, missile, or freeze tower
    public byte type;
    // Owner of the tower, compared with GameCanvas.localPlayerNo
    public byte playerNo;
    
    // only active towers follow the target
    public boolean active = true;
    
    // hp
    public byte health;
    /**
     * Once set, render shows frame 8 instead of a direction frame.
     */
    public boolean destroyed = false;
    
    // graphical representation
	public int frame;
    
    // byte array describing all the cells that this tower is covering
    public byte[] cells;
    
    
    
    
    public Tower(GameCanvas game, int posX, int posY, byte type, byte playerNo){
        this.posX     = posX;
        this.posY     = posY;
        this.type     = type; // Type of weapon
        this.playerNo     = playerNo;
        
        // Cells are 8 pixels wide, so a tower at (40, 16) starts in cell (5, 2); cell indices must
        // fit in a byte, which holds for positions below 1024.
        byte cellX= (byte)(posX>>3);
		byte cellY= (byte)(posY>>3);

		this.game=game;
		shot=new Squad(game,posX,posY,type,playerNo);

		int i;

        // Any type other than 0 to 2 leaves width, height and health at zero and cells null.
        switch(type){
        case 0:
        	width = 16;
            height = 16;
            health = 3;
            
            // Type 0 covers 2 by 2 cells, stored as x,y pairs, so 8 bytes.
            cells = new byte[8];
            i = 0;
            cells[i++] = cellX; cells[i++] = cellY;
            cells[i++] = (byte)(cellX+1); cells[i++] = cellY;
            cells[i++] = cellX; cells[i++] = (byte)(cellY+1);
            cells[i++] = (byte)(cellX+1); cells[i++] = (byte)(cellY+1);
            
        	break;
        	
        case 1:
        	width = 24;
            height = 24;
            health = 3;
            
            // Types 1 and 2 are 24 pixels square, covering 3 by 3 cells as 9 x,y pairs.
            cells = new byte[18];
            i = 0;
            cells[i++] = cellX; cells[i++] = cellY;
            cells[i++] = (byte)(cellX+1); cells[i++] = cellY;
            cells[i++] = (byte)(cellX+2); cells[i++] = cellY;    
            cells[i++] = cellX; cells[i++] = (byte)(cellY+1);
            cells[i++] = (byte)(cellX+1); cells[i++] = (byte)(cellY+1);
            cells[i++] = (byte)(cellX+2); cells[i++] = (byte)(cellY+1);
            cells[i++] = cellX; cells[i++] = (byte)(cellY+2);
            cells[i++] = (byte)(cellX+1); cells[i++] = (byte)(cellY+2);
            cells[i++] = (byte)(cellX+2); cells[i++] = (byte)(cellY+2);

        	break;
        	
        case 2:
        	width = 24;
            height = 24;
            health = 3;
            
            cells = new byte[18];
            i = 0;
            cells[i++] = cellX; cells[i++] = cellY;
            cells[i++] = (byte)(cellX+1); cells[i++] = cellY;
            cells[i++] = (byte)(cellX+2); cells[i++] = cellY;    
            cells[i++] = cellX; cells[i++] = (byte)(cellY+1);
            cells[i++] = (byte)(cellX+1); cells[i++] = (byte)(cellY+1);
            cells[i++] = (byte)(cellX+2); cells[i++] = (byte)(cellY+1);
            cells[i++] = cellX; cells[i++] = (byte)(cellY+2);
            cells[i++] = (byte)(cellX+1); cells[i++] = (byte)(cellY+2);
            cells[i++] = (byte)(cellX+2); cells[i++] = (byte)(cellY+2);
            
        }
        
    }
    
	/**
	 * Gives the same sizes the constructor sets, so a tower can be sized before one is built;
	 * unknown types give 0.
	 */
	public static final byte widthOf(byte type){
        if(type==0) return 16;
        else if(type==1) return 24;
        else if(type==2) return 24;
        return 0;
    }
    
	public static final byte heightOf(byte type){
        if(type==0) return 16;
        else if(type==1) return 24;
        else if(type==2) return 24;
        return 0;
    }
    
    public final void tick(){
    	try {
		// Aims only while the tower's box overlaps a 320 by 240 area starting at the scroll
		// position, following the cursor.
		if(active)
        if(GameCanvas.scrollX+320 >= posX
        		&& GameCanvas.scrollX < posX+width
        		&& GameCanvas.scrollY < posY+height
        		&& GameCanvas.scrollY+240 >= posY) {
        	shot.updateDirection(GameCanvas.cursor.posX, GameCanvas.cursor.posY);
		}
    	} catch (RuntimeException re) {
    		// A runtime error is printed and swallowed, so the caller's loop carries on.
    		re.printStackTrace();
    	}
    }
    
    public final void render(Graphics g,int ox,int oy){
        // Clips to the tower's on-screen box; when drawing to another Graphics while a vertical
        // offset is set, the clip is also narrowed to the screen area.
        g.setClip(posX-ox,posY-oy,width,height);
    	if(GameCanvas.offsetY>0&&g!=GameCanvas.graphics) g.clipRect(GameCanvas.offsetX,GameCanvas.offsetY,GameCanvas.screenWidth,GameCanvas.screenHeight);
    	
    	if(!destroyed)
    		frame = shot.direction;
    	else
    		frame = 8;
    	
        // Each image is a horizontal strip of equal frames, and shifting it left by frame*width
        // puts that frame under the clip. For example, type 1 facing direction 3 draws the strip
        // at posX-ox-72, showing its pixels 72 to 95.
        switch(type){
	        case 0:
	        	g.drawImage(game.frameImages[0], 
	        			posX-ox-frame*width,posY-oy,
	        			Graphics.LEFT|Graphics.TOP);
	            break;
	        case 1:
	        	g.drawImage(game.frameImages[1], 
	        		posX-ox-frame*width,posY-oy,
	    			Graphics.LEFT|Graphics.TOP);
	        	break;
	        case 2:
	        	g.drawImage(game.frameImages[2], 
	        		posX-ox-frame*width,posY-oy,
	    			Graphics.LEFT|Graphics.TOP);
	        break;
        }
        
    }
    
    public final boolean hasCell(byte x,byte y){
        // Scans the x,y pairs, 4 or 9 of them depending on type.
        for(int i=0;i<cells.length;i+=2) if(cells[i]==x && cells[i+1]==y) return true;
        return false;
    }
    
    public final void countDown(){
        // Health starts at 3, so the third hit destroys the tower; later calls push health below
        // zero and do not destroy it again.
        health--;
        if(health==0) destroy();
    }
    
    private final void destroy(){
        // The message is anchored 8 pixels into the tower.
        game.queueMessage(posX+8,posY+8,1,null);
        shot.idle = false;
        
        destroyed = true;
        
        // Repaints the ground under every covered cell, then draws the wreck frame over it on the
        // canvas graphics with no scroll offset.
        for(int i=0;i<cells.length;i+=2){
            byte x = cells[i];
            byte y = cells[i+1];
            game.drawTile(x,y);
            
        }
        render(GameCanvas.graphics,0,0);
        
        
        // In multiplayer, the tower's index in the unit list is recorded.
        if(GameCanvas.isMultiplayer)GameCanvas.usedCannonIds.addElement(new Integer(GameCanvas.unitList.indexOf(this)));
    }
    
    public final void aimAt(int targetX,int targetY){
        
  		// Remote towers are turned here toward the target; the local player's tower is turned by
  		// tick, following the cursor.
  		if (playerNo!=GameCanvas.localPlayerNo) shot.updateDirection(targetX,targetY);

  		// place the muzzle according to the turret direction
		switch(shot.direction){
        // Direction 0 puts the muzzle at bottom centre, 2 at left middle, 4 at top centre and 6 at
        // right middle, with odd directions near the corners between; a 24-pixel tower facing 0
        // gets (posX+12, posY+24).
        case 0:
        	shot.x=posX+(width>>1);
        	shot.y=posY+height;
            break;
        case 1:
        	shot.x=posX+5;
        	shot.y=posY+height-3;
            break;
        case 2:
        	shot.x=posX;
        	shot.y=posY+(height>>1);
            break;
        case 3:
        	shot.x=posX+5;
        	shot.y=posY+5;
            break;
        case 4:
        	shot.x=posX+(width>>1);
        	shot.y=posY;
            break;
        case 5:
        	shot.x=posX+width-3;
        	shot.y=posY+3;
            break;
        case 6:
        	shot.x=posX+width;
        	shot.y=posY+(height>>1);
            break;
        case 7:
        	shot.x=posX+width;
        	shot.y=posY+height-5;
            break;
        }
        
        // For remote towers, clears the old turret frame by repainting the covered tiles, then
        // draws the new one.
        if (playerNo!=GameCanvas.localPlayerNo) {
            byte x;
            byte y;
            for(int i=cells.length,j=0;j<i;j+=2){
                x=cells[j];
                y=cells[j+1];
                game.drawTile(x,y);
            }
            render(GameCanvas.graphics,0,0);
        }
        
        // Passes the target to the Squad only after the muzzle point above is set.
        shot.advance(targetX,targetY);
		
    } 
    
    
}
