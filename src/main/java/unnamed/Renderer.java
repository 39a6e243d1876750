package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Renderer {
	public void paintCell(Graphics g,int width,int height,int sx,int sy,int w,int h,int x_offset);
	public void paintOverlay(Graphics g,int color,int size,int alpha,int x_offset,int xmod,int width);
	public void setFocus(int f);
}
