package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontWriter implements TextRenderer {

	public Image image;
	
	public int  defaultWidth;
	public int spacing;
	
	public Hashtable glyphs;
	public int glyphCount;
	public int glyphHeight;
	public int imageHeight;
	


	/**
	 * Loads the font image and the glyph table.
	 * 
	 * @param dataFile resource name of the glyph data file
	 * @param imageId id of the font image
	 * @param charWidth width used for characters that are not in the table
	 * @param extraSpacing space added after each glyph
	 */
	public final void load(String dataFile, int imageId, int charWidth, int extraSpacing)
	{
		System.out.println("initializing FontWriter " + dataFile);
		
		
		defaultWidth = charWidth;
		spacing = extraSpacing;
		glyphs = null;
		
		int totalWidth = 0; // this will be the combined width of all chars
		Image img = null;
		
		try {
			
			img = GameCanvas.loadImageFromPack(imageId);
			
			img.getWidth();
			imageHeight = img.getHeight();
			this.image = img;
		} catch (Exception ex) {
			System.out.println("Error creating image: " + ex);
		}
		
		glyphHeight = imageHeight;
		glyphCount = 0; // init
		
		glyphs = new Hashtable(glyphCount);
		
		
		try {
			InputStream is = getClass().getResourceAsStream(dataFile);
			
			if (is==null) throw (new Exception("File does not exist"));
			
			// each entry: char (2 bytes), x offset in the image (2 bytes), width (1 byte)
			int lowByte = 0;
			int	highByte = 0;
			while (is.available()> 0 ){
				int glyphBox[] = new int[3];
				lowByte = is.read();
				highByte = is.read();
				char c = (char) (highByte*256 + lowByte);
				glyphBox[0] = is.read();
				highByte = is.read(); glyphBox[0] += highByte*256;
				glyphBox[1] = 0;
				int glyphWidth = is.read();
				glyphBox[2] = glyphWidth;
				glyphs.put(new Character(c), glyphBox);
				totalWidth += glyphWidth;
				glyphCount++;
			}
			if (is!=null) is.close();
		} catch (Exception ex) {
			System.out.println("Error reading font data file: " + ex);
		} //try
		
		
		if (glyphCount > 0)
			defaultWidth = totalWidth / glyphCount;
		
	}
		
	
	/**
	 * Gets the height of the glyph represented by the image
	 */
	public final int getLineHeight(){
		return glyphHeight;
	}
	
	
	/**
	 * Draws a aligned text.
	 * 
	 * @param g the graphics to draw on
	 * @param text the text to be drawn
	 * @param x x position
	 * @param y y position
	 * @param align anchor of the text
	 */
	public final void drawString(Graphics g, String text, int x, int y, int align)
	{
		switch(align){
		case Graphics.RIGHT: 
			case Graphics.RIGHT|Graphics.TOP:
				x-=measureWidth(text);
			break;
			case Graphics.HCENTER: 
				case Graphics.HCENTER|Graphics.TOP:
	    		x-=measureWidth(text)>>1;
				break;
	    }
		drawText(g,text,x,y);
	}
	
	
	/**
	 * Draws text on the given point.
	 * 
	 * @param g the graphics to draw on
	 * @param text the text to be drawn
	 * @param x x position
	 * @param y y position
	 */
	public final void drawText(Graphics g, String text, int x, int y)
	{
		int posx = x;
		for (int i=0; i<text.length(); i++) {
			posx += drawChar(g, text.charAt(i), posx,y); // take into account all char widths
		}
		
		g.setClip(0,0,176,221);    		
	} 
	
	/**
	 * Measures the width of a string.
	 * 
	 * @param strInput the text
	 * @return width of the given text.
	 */
	public final int measureWidth(String strInput)
	{
		int totalWidth = 0; 
		int width = 0;
		for (int i=0; i<strInput.length(); i++) {
			totalWidth += getCharWidth(strInput.charAt(i));
		}
		
		if (totalWidth > 0) width = totalWidth;
			
		return width;
	
	} 
		
		
	/**
	 * Gets the width of a char.
	 * 
	 * @param chr the char to be measured
	 * @return width of the given char.
	 */
	public final int getCharWidth(char chr){
		int[] glyphBox;
		glyphBox = (int[]) glyphs.get(new Character(chr));
		if (glyphBox!=null)
			return glyphBox[2] + spacing;
		else
			return defaultWidth;
	}

	
	
	/**
	 * Draws character at position (X and Y).
	 * 
	 * @param g the graphics to draw on
	 * @param chr character to be drawn
	 * @param x image x
	 * @param y image y
	 */
	public final int drawChar(Graphics g, char chr, int x, int y) {
		int[] glyphBox;
		glyphBox = (int[]) glyphs.get(new Character(chr));
		if (glyphBox!=null) {
			g.setClip(x, y, glyphBox[2], glyphHeight);
		
			g.drawImage(image, x - glyphBox[0], y - glyphBox[1], Graphics.LEFT | Graphics.TOP);
			return glyphBox[2] + spacing;
		}
		else
			return defaultWidth;
	}
	
}
