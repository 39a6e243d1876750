/*
 * Wraps Nokia UI calls for a Renderer: vibration through DeviceControl, and polygon fills
 * through DirectGraphics, which take ARGB colours. The DirectGraphics is fetched lazily from the
 * first Graphics passed in and then reused, so later calls draw through that first context even
 * when another Graphics is given.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class LoadingState implements Renderer
{
	private DirectGraphics directGraphics;

	public LoadingState(MIDlet midlet)
	{
	}

	public final void vibrate(int duration)
	{
		try
		{
			// Frequency 100 and duration in ms; a RuntimeException from the device is swallowed.
			DeviceControl.startVibra(100, duration);
			return;
		}
		catch(RuntimeException e)
		{
			return;
		}
	}

	public final void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int color)
	{
		if(this.directGraphics == null)
		{
			this.directGraphics = DirectUtils.getDirectGraphics(graphics);
		}
		this.directGraphics.fillPolygon(new int[]
		{x1, x2, x3}, 0, new int[]
		{y1, y2, y3}, 0, 3, color);
	}

	public final void fillPentagon(Graphics graphics, int x, int y, int width, int height, int color, int alpha)
	{
		if(this.directGraphics == null)
		{
			this.directGraphics = DirectUtils.getDirectGraphics(graphics);
		}
		// Puts alpha in the top byte; for example, alpha 128 with colour 0xFF0000 gives
		// 0x80FF0000. The shape's right edge runs one pixel lower than its left.
		this.directGraphics.fillPolygon(new int[]
		{x, x + width, x + width, x + width - 1, x}, 0, new int[]
		{y, y, y + height + 1, y + height, y + height}, 0, 5, (alpha << 24) + color);
	}
}
