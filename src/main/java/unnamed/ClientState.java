package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The network state shared by the client, its requests and the canvas. PhotonClient only queues
 * OperationRequests in outgoing; update, called by the game loop every frame, hands the head of
 * the queue to a worker thread that posts it and passes the reply to the listener callback of its
 * operation, one request at a time and in order. While active and idle it polls with pollRequest
 * (operation 22) and hands each event the server queued for this session to handleEvent.
 */
public final class ClientState extends Thread {

	// Keys of the request and reply fields; the server uses the same values
	public static final Byte originalNameKey = new Byte((byte) 1),
			originalPasswordKey = new Byte((byte) 2),
			actorNameKey = new Byte((byte) 3),
			nameKey = new Byte((byte) 4),
			passwordKey = new Byte((byte) 5),
			serialKey = new Byte((byte) 6),
			extraDataKey = new Byte((byte) 7),
			resultCodeKey = new Byte((byte) 8),
			userTypeKey = new Byte((byte) 9),
			roomNameKey = new Byte((byte) 10),
			formatKey = new Byte((byte) 11),
			gameNameKey = new Byte((byte) 12),
			slotsKey = new Byte((byte) 13),
			maxSlotsKey = new Byte((byte) 14),
			inviteesKey = new Byte((byte) 15),
			skillKey = new Byte((byte) 16),
			timeoutKey = new Byte((byte) 17),
			tableKey = new Byte((byte) 18),
			playerTypeKey = new Byte((byte) 19),
			playerNamesKey = new Byte((byte) 20),
			firstRankKey = new Byte((byte) 21),
			rowCountKey = new Byte((byte) 22),
			secondaryKey = new Byte((byte) 23),
			maxPlayersKey = new Byte((byte) 24),
			slotKey = new Byte((byte) 25),
			dataKey = new Byte((byte) 26);

	// Buddy types sent with operation 45: removed, added
	public static final Byte buddyRemoved = new Byte((byte) 0),
			buddyAdded = new Byte((byte) 1);

	// Milliseconds between two polls
	public static final int POLL_TIME = 500;

	public static PhotonClient client;
	public static GameListener listener;
	public static Vector outgoing = new Vector();
	public static boolean sending;
	public static OperationRequest pollRequest;
	public static short randomSeed;
	public static short requestCounter;
	// Milliseconds without an answer to the polls before the connection counts as lost
	public static int connectionTimeout = 10000;
	public static boolean active;
	public static long lastPoll;
	public static long lastAnswer;
	public static boolean pollFailed;
	public static Object[] pending;

	private OperationRequest operation;

	private ClientState(OperationRequest operation) {
		this.operation = operation;
	}

	public static final void setActive(boolean on) {
		active = on;
		pollFailed = false;
		lastAnswer = System.currentTimeMillis();
	}

	/**
	 * The store's answer to a purchase (the offer list when data is given, else the purchase
	 * itself), handed to the listener by the next update, once the caller has shown its page.
	 */
	public static final void onEvent(int code, Object data) {
		pending = new Object[] {new Integer(code), data};
	}

	public static final void update() {
		if (pending != null) {
			Object[] answer = pending;
			pending = null;
			if (answer[1] == null) listener.onResubscribeReturn(((Integer) answer[0]).intValue());
			else listener.onGameListReturn(((Integer) answer[0]).intValue(), (String[]) answer[1]);
		}
		if (sending) return;
		if (!outgoing.isEmpty()) {
			sending = true;
			new ClientState((OperationRequest) outgoing.elementAt(0)).start();
		} else if (active && pollRequest != null && System.currentTimeMillis() - lastPoll >= POLL_TIME) {
			sending = true;
			lastPoll = System.currentTimeMillis();
			new ClientState(pollRequest).start();
		}
	}

	public final void run() {
		try {
			if (operation == pollRequest) {
				operation.results.clear();
				poll(operation.execute());
			} else {
				int rc = operation.execute();
				outgoing.removeElement(operation);
				// Transport failures reach the callbacks as "connection problem"
				if (rc == 40 || rc == 41 || rc == 42) rc = 202;
				dispatch(operation, rc);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		sending = false;
	}

	private static final void poll(int rc) {
		long now = System.currentTimeMillis();
		if (rc == 0) {
			lastAnswer = now;
			pollFailed = false;
			Vector events = (Vector) pollRequest.getField(extraDataKey);
			for (int i = 0; events != null && i < events.size(); i++) {
				Hashtable event = (Hashtable) events.elementAt(i);
				int code = ((Integer) event.get("Code")).intValue();
				// Codes below 50 belong to a game: handed on only while the client is in one
				if (code < 50 && client.connection == null) continue;
				if (client.connection != null) client.connection.update(code, event);
				listener.handleEvent(code, event);
			}
		} else if (rc == 40 || rc == 41 || rc == 42 || rc == 203) {
			if (now - lastAnswer >= connectionTimeout) {
				setActive(false);
				listener.onGameStateChange(200, rc);
			} else if (!pollFailed) {
				pollFailed = true;
				listener.onGameStateChange(0, rc);
			}
		} else {
			// The server no longer knows the session
			setActive(false);
			listener.onGameStateChange(202, rc);
		}
	}

	private static final void dispatch(OperationRequest reply, int rc) {
		String[] rows = (String[]) reply.getField(playerNamesKey);
		switch (reply.command) {
			case 0:
				listener.onPingReturn(rc);
				break;
			case 47:
			case 62:
				if (rc == 0) {
					client.sessionKey = (byte[]) reply.getField(dataKey);
					pollRequest.setField(dataKey, client.sessionKey);
					client.handleLoginReply(reply);
					setActive(true);
				}
				listener.handleReturnCode(rc, (byte) 0);
				break;
			case 20:
				listener.onLogoutReturn(rc);
				break;
			case 44:
				if (rows == null) rows = new String[0];
				listener.handleBuddyGetListReturn(rc, (byte) rows.length, (byte) 0, rows, (byte[]) reply.getField(userTypeKey), new String[0], new String[0]);
				break;
			case 45:
				listener.handleBuddySetReturn(rc, (String) reply.fields.get(nameKey), ((Byte) reply.fields.get(userTypeKey)).byteValue(), null, null, rows);
				break;
			case 8:
			case 10:
				listener.onScoresReturn(rc, rows == null ? new String[0] : rows);
				break;
			case 2:
				listener.onSubmitScoreReturn(rc, (String) reply.getField(roomNameKey));
				break;
			case 43:
				Integer wait = (Integer) reply.getField(timeoutKey);
				listener.showSecondsWait(rc, (short) (wait == null ? 0 : wait.intValue()));
				break;
			case 38:
				listener.onAbortMatchmakingReturn(0, rc == 0);
				break;
			case 18:
			case 24:
			case 26:
				if (rc == 0) {
					client.connection = new Connection((String) reply.getField(roomNameKey),
							((Integer) reply.getField(slotKey)).intValue(),
							((Integer) reply.getField(maxSlotsKey)).intValue(), rows);
				}
				listener.handleNewGameReturn(rc, rows);
				break;
		}
	}

	/**
	 * The actor name the server gave this phone at its first login, or "" before that.
	 */
	public static final String loadPlayerName() {
		try {
			RecordStore store = RecordStore.openRecordStore("client", true);
			String name = "";
			if (store.getNumRecords() > 0) name = new String(store.getRecord(1), "UTF-8");
			store.closeRecordStore();
			return name.length() == 0 ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	public static final void saveName(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore("client", true);
			byte[] data = name.getBytes("UTF-8");
			if (store.getNumRecords() > 0) store.setRecord(1, data, 0, data.length);
			else store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("ClientState.saveName: " + e);
		}
	}
}
