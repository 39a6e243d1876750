/*
 * Thread whose run makes one call to GameCanvas.cursor.update(); the constructor ignores its
 * canvas argument.
 */
package unnamed;

final public class RefreshThread extends Thread
{

	public RefreshThread(GameCanvas canvas)
	{
		
	}
	
	public final void run()
	{
		GameCanvas.cursor.update();	
	}	
}
