package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The font the canvas draws its texts with, made by the factory's createFont.
 */
public interface TextRenderer {

    public void load(String dataFile, int imageId, int charWidth, int extraSpacing);

    public int getLineHeight();

    public int measureWidth(String str);

    public void drawString(Graphics g, String str, int x, int y, int align);
}
