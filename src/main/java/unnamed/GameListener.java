/*
 * Declares the callbacks an implementer must provide: a general handleEvent that takes a message
 * code and a Hashtable payload, and one hook for each kind of returned result. Every hook takes an
 * int argument first, followed by that result's data, such as strings, string arrays, a byte code,
 * a short time or a completion flag.
 */
package unnamed;

import java.util.Hashtable;

public abstract interface GameListener
{
	public abstract void handleEvent(int messageCode, Hashtable data);

	public abstract void onGameStateChange(int argument, int statusCode);

	public abstract void handleReturnCode(int argument, byte returnCode);

	public abstract void onLogoutReturn(int argument);

	public abstract void onStatusReturn(int argument, String gameInfo);

	public abstract void onScoresReturn(int argument, String query[]);

	public abstract void handleNewGameReturn(int argument, String stringTuple[]);

	public abstract void onGameListReturn(int argument, String userId[]);

	public abstract void onResubscribeReturn(int argument);

	public abstract void onPingReturn(int argument);

	public abstract void handleBuddyGetListReturn(int argument, byte langCode, byte tunnelType, String query[], byte networkState[], String clientInfo[], String groupList[]);

	public abstract void handleBuddySetReturn(int argument, String userName, byte gender, String value, String password, String id[]);

	public abstract void showSecondsWait(int argument, short time);

	public abstract void finishRequest(int argument, boolean finished);
}
