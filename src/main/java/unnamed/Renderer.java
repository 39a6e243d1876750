/*
 * Declares filled triangle and pentagon drawing with a colour (the pentagon also takes alpha),
 * plus a timed vibration.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Renderer {
	public void fillTriangle(Graphics g,int x1,int y1,int x2,int y2,int x3,int y3,int color);
	public void fillPentagon(Graphics g,int x,int y,int width,int height,int color,int alpha);
	public void vibrate(int duration);
}
