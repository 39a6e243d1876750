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

	public abstract void onGameStateChange(int state, int returnCode);

	public abstract void handleReturnCode(int argument, byte returnCode);

	public abstract void onLogoutReturn(int returnCode);

	public abstract void onSubmitScoreReturn(int returnCode, String score);

	public abstract void onScoresReturn(int returnCode, String rows[]);

	public abstract void handleNewGameReturn(int returnCode, String records[]);

	public abstract void onGameListReturn(int argument, String userId[]);

	public abstract void onResubscribeReturn(int argument);

	public abstract void onPingReturn(int returnCode);

	public abstract void handleBuddyGetListReturn(int returnCode, byte count, byte tunnelType, String names[], byte flags[], String clientInfo[], String groupList[]);

	public abstract void handleBuddySetReturn(int returnCode, String buddyName, byte type, String value, String password, String rows[]);

	public abstract void showSecondsWait(int returnCode, short seconds);

	public abstract void onAbortMatchmakingReturn(int requestType, boolean succeeded);
}
