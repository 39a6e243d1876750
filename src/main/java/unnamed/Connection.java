package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One online game as the server announced it: its id (ASID), the local actor number, the slots
 * and a record per member (actor number, name, rating, type 1 playing or 2 without a team). The
 * reply to the join and create operations builds it, and the poll events 0, 2, 4 and 5 keep it
 * up to date. Its own operations go out through ClientState's queue like every other request.
 */
public final class Connection {

	// Operations of a running game: start it, relay data or a chat line, finish, leave
	public static final byte START = 70, SEND = 71, TEXT = 72, FINISH = 73, LEAVE = 74;

	public String asid;
	// 1 open, 2 running, 3 finished
	public int state = 1;
	public int localActor;
	public int maxSlots;
	// String[] {actor number, name, rating, type}, by actor number
	public Vector records = new Vector();

	public Connection(String asid, int localActor, int maxSlots, String[] rows) {
		this.asid = asid;
		this.localActor = localActor;
		this.maxSlots = maxSlots;
		for (int i = 0; rows != null && i < rows.length; i++) {
			Vector parts = new Vector();
			int start = 0, end;
			String row = rows[i] + "$";
			while ((end = row.indexOf('$', start)) >= 0) {
				if (end > start) parts.addElement(row.substring(start, end));
				start = end + 1;
			}
			String[] record = new String[4];
			for (int j = 0; j < 4; j++) record[j] = j < parts.size() ? (String) parts.elementAt(j) : "0";
			add(record);
		}
	}

	private final void add(String[] record) {
		remove(Integer.parseInt(record[0]));
		int n = Integer.parseInt(record[0]), i = 0;
		while (i < records.size() && Integer.parseInt(((String[]) records.elementAt(i))[0]) < n) i++;
		records.insertElementAt(record, i);
	}

	private final void remove(int actor) {
		String[] record = find(actor);
		if (record != null) records.removeElement(record);
	}

	private final String[] find(int actor) {
		for (int i = 0; i < records.size(); i++) {
			String[] record = (String[]) records.elementAt(i);
			if (Integer.parseInt(record[0]) == actor) return record;
		}
		return null;
	}

	/**
	 * Takes in a poll event before the canvas handles it.
	 */
	public final void update(int code, Hashtable event) {
		Integer actor = (Integer) event.get("ActorNr");
		switch (code) {
			case 0:
				String[] record = find(actor.intValue());
				if (record != null) record[3] = "1";
				break;
			case 2:
				remove(actor.intValue());
				break;
			case 4:
				state = 2;
				break;
			case 5:
				add(new String[] {actor.toString(), (String) event.get("Username"), event.get("Skill").toString(), event.get("Type").toString()});
				break;
		}
	}

	public final int count() {
		return records.size();
	}

	public final int getPlayerCount() {
		return records.size();
	}

	// The first actor number above actor, or -1 after the last one
	public final int nextActor(int actor) {
		for (int i = 0; i < records.size(); i++) {
			int n = Integer.parseInt(((String[]) records.elementAt(i))[0]);
			if (n > actor) return n;
		}
		return -1;
	}

	public final int typeAt(int actor) {
		String[] record = find(actor);
		return record == null ? 0 : Integer.parseInt(record[3]);
	}

	public final String nameAt(int actor) {
		String[] record = find(actor);
		return record == null ? "" : record[1];
	}

	public final int ratingAt(int actor) {
		String[] record = find(actor);
		return record == null ? 0 : Integer.parseInt(record[2]);
	}

	private final void queue(byte operation, Object data) {
		OperationRequest request = new OperationRequest(ClientState.client.serverUrl, ClientState.client.sessionKey, operation);
		request.setField(ClientState.roomNameKey, asid);
		if (data != null) request.setField(ClientState.extraDataKey, data);
		ClientState.outgoing.addElement(request);
	}

	public final void start() {
		queue(START, null);
	}

	public final void send(byte[] data) {
		queue(SEND, data);
	}

	public final void sendText(String text) {
		queue(TEXT, text);
	}

	public final void end() {
		state = 3;
		queue(FINISH, null);
	}

	public final void disconnect() {
		state = 3;
		queue(LEAVE, null);
		// the client has left: no more events of this game reach the canvas
		if (ClientState.client.connection == this) ClientState.client.connection = null;
	}
}
