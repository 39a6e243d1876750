/*
 * Abstract full-screen canvas base whose subclasses must implement paint.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class FullScreenCanvas extends FullCanvas{

	public abstract void paint(Graphics g);
}
