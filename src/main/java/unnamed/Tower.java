package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Tower{
    
    public GameCanvas game;
    
    public Turret body;
    
    // Location of the tower (top left-hand corner)
    public int posX,posY;
    
    // width and height of the tower
    public int width, height;

    // What type of tower, gun, missile, or freeze tower
    public byte type;
    // Control mode of the tower, compared with GameCanvas.manualMode
    public byte mode;
    
    // only active towers follow the target
    public boolean active = true;
    
    // hp
    public byte timer;
    public boolean destroyed = false;
    
    // graphical representation
	public int frame;
    
    // byte array describing all the cells that this tower is covering
    public byte[] cells;
    
    
    
    
    public Tower(GameCanvas game, int posX, int posY, byte type, byte mode){
        this.posX     = posX;
        this.posY     = posY;
        this.type     = type; // Type of weapon
        this.mode     = mode;
        
        byte cellX= (byte)(posX>>3);
		byte cellY= (byte)(posY>>3);

		this.game=game;
		body=new Turret(game,posX,posY,type,mode);

		int i;

        switch(type){
        case 0:
        	width = 16;
            height = 16;
            timer = 3;
            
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
            timer = 3;
            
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
            timer = 3;
            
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
		if(active)
        if(GameCanvas.viewX+176 >= posX
        		&& GameCanvas.viewX < posX+width
        		&& GameCanvas.viewY < posY+height
        		&& GameCanvas.viewY+221 >= posY) {
        	body.turnTo(GameCanvas.target.x, GameCanvas.target.y);
		}
    	} catch (RuntimeException re) {
    		re.printStackTrace();
    	}
    }
    
    public final void render(Graphics g,int ox,int oy){
        g.setClip(posX-ox,posY-oy,width,height);
    	if(GameCanvas.clipY>0&&g!=GameCanvas.bufferGraphics) g.clipRect(GameCanvas.clipX,GameCanvas.clipY,GameCanvas.clipWidth,GameCanvas.clipHeight);
    	
    	if(!destroyed)
    		frame = body.direction;
    	else
    		frame = 8;
    	
        switch(type){
	        case 0:
	        	g.drawImage(GameCanvas.gunTowerImage, 
	        			posX-ox-frame*width,posY-oy,
	        			Graphics.LEFT|Graphics.TOP);
	            break;
	        case 1:
	        	g.drawImage(GameCanvas.missileTowerImage, 
	        		posX-ox-frame*width,posY-oy,
	    			Graphics.LEFT|Graphics.TOP);
	        	break;
	        case 2:
	        	g.drawImage(GameCanvas.freezeTowerImage, 
	        		posX-ox-frame*width,posY-oy,
	    			Graphics.LEFT|Graphics.TOP);
	        break;
        }
        
    }
    
    public final boolean hasCell(byte x,byte y){
        for(int i=0;i<cells.length;i+=2) if(cells[i]==x && cells[i+1]==y) return true;
        return false;
    }
    
    public final void countDown(){
        timer--;
        if(timer==0) destroy();
    }
    
    private final void destroy(){
        game.explosions.spawn(posX+8,posY+8,1);
        body.active = false;
        
        destroyed = true;
        
        for(int i=0;i<cells.length;i+=2){
            byte x = cells[i];
            byte y = cells[i+1];
            game.redrawCell(x,y);
            
        }
        render(GameCanvas.bufferGraphics,0,0);
        
        
        if(GameCanvas.online)GameCanvas.destroyedTowers.addElement(new Integer(GameCanvas.towers.indexOf(this)));
    }
    
    public final void aimAt(int targetx,int targety){
        
  		if (mode!=GameCanvas.manualMode) body.turnTo(targetx,targety);

  		// place the muzzle according to the turret direction
		switch(body.direction){
        case 0:
        	body.muzzleX=posX+(width>>1);
        	body.muzzleY=posY+height;
            break;
        case 1:
        	body.muzzleX=posX+5;
        	body.muzzleY=posY+height-3;
            break;
        case 2:
        	body.muzzleX=posX;
        	body.muzzleY=posY+(height>>1);
            break;
        case 3:
        	body.muzzleX=posX+5;
        	body.muzzleY=posY+5;
            break;
        case 4:
        	body.muzzleX=posX+(width>>1);
        	body.muzzleY=posY;
            break;
        case 5:
        	body.muzzleX=posX+width-3;
        	body.muzzleY=posY+3;
            break;
        case 6:
        	body.muzzleX=posX+width;
        	body.muzzleY=posY+(height>>1);
            break;
        case 7:
        	body.muzzleX=posX+width;
        	body.muzzleY=posY+height-5;
            break;
        }
        
        if (mode!=GameCanvas.manualMode) {
            byte x;
            byte y;
            for(int i=cells.length,j=0;j<i;j+=2){
                x=cells[j];
                y=cells[j+1];
                game.redrawCell(x,y);
            }
            render(GameCanvas.bufferGraphics,0,0);
        }
        
        body.shoot(targetx,targety);
		
    } 
    
    
}
