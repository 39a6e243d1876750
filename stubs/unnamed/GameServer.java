/*
 * GameServer: a plain stand-in for the TorriVex game server, for local runs and the tests; the
 * real server cannot be had. It listens on 127.0.0.1 (one port, --port, default 8642) and answers
 * the game's HTTP POSTs in OperationRequest's wire format: accounts (login, register), logout,
 * the ping, the buddy list, the score tables "TorriVex-single" and "TorriVex-multi", the skill
 * value and the per-session event queue that operation 22 drains. Everything is kept in memory
 * and answered from what the clients sent. An account named with --expired gets return code 116
 * at login (the subscription prompt); nothing here sells anything.
 *
 *     mvn -q compile && java -cp target/classes unnamed.GameServer [--port 8642] [--expired name]...
 *
 * Request: 15 header bytes, a two-byte sequence, 0xFF, the operation byte, a two-byte field count,
 * then per field a key byte and a tagged value. Reply: a boolean error flag, then either an error
 * text or a two-byte field count and the fields, always with the return code under key 8.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class GameServer implements HttpHandler {

	// Field keys: the values of ClientState's keys of the same names
	static final byte originalNameKey = 1, originalPasswordKey = 2, actorNameKey = 3, nameKey = 4,
			passwordKey = 5, serialKey = 6, extraDataKey = 7, resultCodeKey = 8, userTypeKey = 9,
			roomNameKey = 10, queryKey = 11, gameNameKey = 12, slotsKey = 13, maxSlotsKey = 14,
			teamsKey = 15, flagsKey = 16, timeoutKey = 17, sessionKey = 18, playerTypeKey = 19,
			playerNamesKey = 20, gameIdKey = 21, roomIdKey = 22, secondaryKey = 23,
			maxPlayersKey = 24, slotKey = 25, dataKey = 26;

	// Return codes
	static final int OK = 0, PARAMETER_OUT_OF_RANGE = 62, UNKNOWN_USER = 101, WRONG_PASSWORD = 102,
			NAME_TAKEN = 103, NO_SESSION = 105, NO_ENTRY = 114, EXPIRED = 116, NO_ROWS = 118,
			BUDDY_FAILED = 123;

	// Buddy flags in the list: online
	static final byte ONLINE = 0x02;

	static final class Account {
		String name, password;
		int id, skill;
		// the buddies, Accounts
		Vector buddies = new Vector();
		Session session;
	}

	static final class Session {
		byte[] key;
		Account account;
		// Hashtables, each with the event code under "Code"
		Vector events = new Vector();
	}

	static final class Table {
		// true: a submission adds to the entry (ratings); false: the entry keeps the best score
		boolean adds;
		// Rows {Account, Long score, String[] custom values}, best first
		Vector rows = new Vector();
	}

	private HttpServer server;
	private Random random = new Random();
	private int lastId;
	// lower-case name -> Account
	private Hashtable accounts = new Hashtable();
	// hex key -> Session
	private Hashtable sessions = new Hashtable();
	// table name -> Table
	private Hashtable tables = new Hashtable();
	// lower-case names of accounts treated as expired
	private Vector expired = new Vector();
	// actor names given out to phones
	private Vector actors = new Vector();

	/**
	 * Starts a server on 127.0.0.1 at port (0: a free one).
	 */
	public static GameServer start(int port, String[] expiredNames) throws IOException {
		GameServer game = new GameServer();
		for (int i = 0; i < expiredNames.length; i++) game.expired.addElement(expiredNames[i].toLowerCase());
		Table single = new Table(), multi = new Table();
		multi.adds = true;
		game.tables.put("TorriVex-single", single);
		game.tables.put("TorriVex-multi", multi);
		game.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		game.server.createContext("/", game);
		game.server.start();
		return game;
	}

	public final int port() {
		return server.getAddress().getPort();
	}

	public final void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = 8642;
		Vector names = new Vector();
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--expired")) names.addElement(args[i + 1]);
			else throw new IllegalArgumentException("unknown setting " + args[i]);
		}
		String[] expiredNames = new String[names.size()];
		names.copyInto(expiredNames);
		GameServer game = start(port, expiredNames);
		System.out.println("GameServer: http://127.0.0.1:" + game.port() + "/router/");
	}

	public final void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			DataInputStream in = new DataInputStream(exchange.getRequestBody());
			byte[] header = new byte[15];
			in.readFully(header);
			if (header[0] != 0x45 || header[1] != 0x47 || header[2] != 0x4E) throw new IOException("not a game request");
			in.readShort();
			in.readByte();
			int operation = in.readByte();
			Hashtable fields = readTable(in, in.readShort(), true);
			Hashtable reply = new Hashtable();
			synchronized (this) {
				reply.put(new Byte(resultCodeKey), new Integer(answer(operation, fields, reply)));
			}
			out.writeBoolean(false);
			out.writeShort(reply.size());
			Enumeration keys = reply.keys();
			while (keys.hasMoreElements()) {
				Byte key = (Byte) keys.nextElement();
				out.writeByte(key.byteValue());
				write(out, reply.get(key), true);
			}
		} catch (Exception e) {
			// The client reports an error reply as 41
			bytes.reset();
			out.writeBoolean(true);
			out.writeUTF(e.toString());
		}
		byte[] body = bytes.toByteArray();
		exchange.sendResponseHeaders(200, body.length);
		OutputStream stream = exchange.getResponseBody();
		stream.write(body);
		stream.close();
	}

	/**
	 * Answers one operation: puts the reply fields and returns the return code.
	 */
	private int answer(int operation, Hashtable fields, Hashtable reply) {
		if (operation == 47 || operation == 62) return logIn(fields, reply, operation == 62);
		byte[] key = (byte[]) fields.get(new Byte(dataKey));
		Session session = key == null ? null : (Session) sessions.get(hex(key));
		if (session == null) return NO_SESSION;
		switch (operation) {
			case 0:
				return OK;
			case 20:
				sessions.remove(hex(session.key));
				session.account.session = null;
				return OK;
			case 22:
				reply.put(new Byte(extraDataKey), session.events);
				session.events = new Vector();
				return OK;
			case 44:
				return buddyList(session.account, reply);
			case 45:
				return setBuddy(session.account, (String) fields.get(new Byte(nameKey)),
						((Byte) fields.get(new Byte(userTypeKey))).byteValue(), reply);
			case 36:
				session.account.skill = ((Integer) fields.get(new Byte(flagsKey))).intValue();
				return OK;
			case 2:
				return submitScore(session.account, fields, reply);
			case 8:
			case 10:
				return scores(operation, fields, reply);
			default:
				throw new IllegalArgumentException("unknown operation " + operation);
		}
	}

	// Login (47) and register (62); a good one opens a session and queues event 50
	private int logIn(Hashtable fields, Hashtable reply, boolean register) {
		String name = (String) fields.get(new Byte(nameKey));
		String password = (String) fields.get(new Byte(passwordKey));
		Account account = (Account) accounts.get(name.toLowerCase());
		if (register) {
			if (account != null) return NAME_TAKEN;
			account = new Account();
			account.name = name;
			account.password = password;
			account.id = ++lastId;
			accounts.put(name.toLowerCase(), account);
		} else if (account == null) {
			return UNKNOWN_USER;
		} else if (!account.password.equals(password)) {
			return WRONG_PASSWORD;
		}
		if (expired.contains(name.toLowerCase())) return EXPIRED;

		// A phone without an actor name of ours gets one
		String actor = (String) fields.get(new Byte(actorNameKey));
		if (!actors.contains(actor)) {
			actor = "actor" + (actors.size() + 1);
			actors.addElement(actor);
		}
		if (account.session != null) sessions.remove(hex(account.session.key));
		Session session = new Session();
		session.key = new byte[8];
		random.nextBytes(session.key);
		session.account = account;
		account.session = session;
		sessions.put(hex(session.key), session);

		int buddiesOnline = 0;
		for (int i = 0; i < account.buddies.size(); i++) {
			if (((Account) account.buddies.elementAt(i)).session != null) buddiesOnline++;
		}
		Hashtable event = event(50);
		event.put("NumOnline", new Integer(sessions.size()));
		event.put("NumBudOn", new Byte((byte) buddiesOnline));
		event.put("Skill", new Integer(account.skill));
		session.events.addElement(event);

		reply.put(new Byte(dataKey), session.key);
		reply.put(new Byte(actorNameKey), actor);
		return OK;
	}

	private static Hashtable event(int code) {
		Hashtable event = new Hashtable();
		event.put("Code", new Integer(code));
		return event;
	}

	private int buddyList(Account account, Hashtable reply) {
		String[] names = new String[account.buddies.size()];
		byte[] flags = new byte[names.length];
		for (int i = 0; i < names.length; i++) {
			Account buddy = (Account) account.buddies.elementAt(i);
			names[i] = buddy.name;
			flags[i] = buddy.session != null ? ONLINE : 0;
		}
		reply.put(new Byte(playerNamesKey), names);
		reply.put(new Byte(userTypeKey), flags);
		return OK;
	}

	// Type 1 adds the buddy, 0 removes it; an unknown name comes back as {name, "101"} under 123
	private int setBuddy(Account account, String name, byte type, Hashtable reply) {
		Account buddy = (Account) accounts.get(name.toLowerCase());
		if (type == 1) {
			if (buddy == null) {
				reply.put(new Byte(playerNamesKey), new String[] {name, Integer.toString(UNKNOWN_USER)});
				return BUDDY_FAILED;
			}
			if (!account.buddies.contains(buddy)) account.buddies.addElement(buddy);
			return OK;
		}
		if (type == 0) {
			account.buddies.removeElement(buddy);
			return OK;
		}
		return PARAMETER_OUT_OF_RANGE;
	}

	// The table named after "://" in the session field
	private Table table(Hashtable fields) {
		String name = (String) fields.get(new Byte(sessionKey));
		return (Table) tables.get(name.substring(name.indexOf("://") + 3));
	}

	private int submitScore(Account account, Hashtable fields, Hashtable reply) {
		Table table = table(fields);
		if (table == null) return PARAMETER_OUT_OF_RANGE;
		long score = ((Long) fields.get(new Byte(timeoutKey))).longValue();
		String[] custom = (String[]) fields.get(new Byte(playerNamesKey));
		Object[] row = find(table, account);
		if (row == null) {
			row = new Object[] {account, new Long(score), custom};
		} else {
			table.rows.removeElement(row);
			long old = ((Long) row[1]).longValue();
			if (table.adds) row[1] = new Long(old + score);
			else if (score > old) row[1] = new Long(score);
			if (table.adds || score > old) row[2] = custom;
		}
		// Behind the rows with a better or equal score
		int i = 0;
		while (i < table.rows.size() && ((Long) ((Object[]) table.rows.elementAt(i))[1]).longValue() >= ((Long) row[1]).longValue()) i++;
		table.rows.insertElementAt(row, i);
		reply.put(new Byte(roomNameKey), row[1].toString());
		return OK;
	}

	private static Object[] find(Table table, Account account) {
		for (int i = 0; i < table.rows.size(); i++) {
			Object[] row = (Object[]) table.rows.elementAt(i);
			if (row[0] == account) return row;
		}
		return null;
	}

	// 8: count rows from a rank; 10: count rows from a user's rank plus an offset. Rows in the format asked for;
	// 114 when the user has no entry, 118 when the table is empty
	private int scores(int operation, Hashtable fields, Hashtable reply) {
		Table table = table(fields);
		if (table == null) return PARAMETER_OUT_OF_RANGE;
		int first;
		if (operation == 8) {
			first = ((Integer) fields.get(new Byte(gameIdKey))).intValue();
		} else {
			Account account = (Account) accounts.get(((String) fields.get(new Byte(nameKey))).toLowerCase());
			Object[] row = account == null ? null : find(table, account);
			if (row == null) return NO_ENTRY;
			first = table.rows.indexOf(row) + 1 + ((Integer) fields.get(new Byte(slotKey))).intValue();
		}
		int count = ((Integer) fields.get(new Byte(roomIdKey))).intValue();
		// Paging past the end shows the last page
		if (first > table.rows.size()) first = table.rows.size() - count + 1;
		if (first < 1) first = 1;
		String format = (String) fields.get(new Byte(queryKey));
		Vector lines = new Vector();
		for (int rank = first; rank < first + count && rank <= table.rows.size(); rank++) {
			lines.addElement(format(format, (Object[]) table.rows.elementAt(rank - 1), rank));
		}
		if (lines.isEmpty()) return NO_ROWS;
		String[] rows = new String[lines.size()];
		lines.copyInto(rows);
		reply.put(new Byte(playerNamesKey), rows);
		return OK;
	}

	// {p} or {p,width} rank, {un} name, {s} score, {clN} custom value N, {i} account id; others empty
	private static String format(String format, Object[] row, int rank) {
		StringBuffer line = new StringBuffer();
		int at = 0, open;
		while ((open = format.indexOf('{', at)) >= 0 && format.indexOf('}', open) > 0) {
			int close = format.indexOf('}', open);
			line.append(format.substring(at, open));
			String token = format.substring(open + 1, close);
			String[] custom = (String[]) row[2];
			if (token.equals("p")) {
				line.append(rank);
			} else if (token.startsWith("p,")) {
				String number = Integer.toString(rank);
				for (int i = number.length(); i < Integer.parseInt(token.substring(2)); i++) line.append(' ');
				line.append(number);
			} else if (token.equals("un")) {
				line.append(((Account) row[0]).name);
			} else if (token.equals("s")) {
				line.append(row[1]);
			} else if (token.startsWith("cl")) {
				int n = Integer.parseInt(token.substring(2));
				if (custom != null && n < custom.length) line.append(custom[n]);
			} else if (token.equals("i")) {
				line.append(((Account) row[0]).id);
			}
			at = close + 1;
		}
		line.append(format.substring(at));
		return line.toString();
	}

	private static String hex(byte[] key) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < key.length; i++) text.append(Integer.toHexString((key[i] & 0xFF) | 0x100).substring(1));
		return text.toString();
	}

	// The tags of OperationRequest: s String, a String[], x byte[], n int[], i int, l long, k short,
	// b byte, o boolean, h Hashtable (tagged keys and values), v Vector (one tag for all elements)

	private static Hashtable readTable(DataInputStream in, int count, boolean byteKeys) throws IOException {
		Hashtable table = new Hashtable();
		for (int i = 0; i < count; i++) {
			Object key = byteKeys ? new Byte(in.readByte()) : read(in, in.readByte());
			table.put(key, read(in, in.readByte()));
		}
		return table;
	}

	private static Object read(DataInputStream in, int tag) throws IOException {
		int length;
		switch (tag) {
			case 's':
				return in.readUTF();
			case 'a':
				String[] strings = new String[in.readShort()];
				for (int i = 0; i < strings.length; i++) strings[i] = in.readUTF();
				return strings;
			case 'x':
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				return bytes;
			case 'n':
				int[] ints = new int[in.readInt()];
				for (int i = 0; i < ints.length; i++) ints[i] = in.readInt();
				return ints;
			case 'i':
				return new Integer(in.readInt());
			case 'l':
				return new Long(in.readLong());
			case 'k':
				return new Short(in.readShort());
			case 'b':
				return new Byte(in.readByte());
			case 'o':
				return new Boolean(in.readBoolean());
			case 'h':
				return readTable(in, in.readShort(), false);
			case 'v':
				Vector vector = new Vector();
				length = in.readShort();
				int elementTag = length > 0 ? in.readByte() : 0;
				for (int i = 0; i < length; i++) vector.addElement(read(in, elementTag));
				return vector;
			default:
				throw new IOException("unknown tag " + tag);
		}
	}

	private static void write(DataOutputStream out, Object value, boolean tagged) throws IOException {
		if (value instanceof String) {
			if (tagged) out.writeByte('s');
			out.writeUTF((String) value);
		} else if (value instanceof String[]) {
			String[] strings = (String[]) value;
			if (tagged) out.writeByte('a');
			out.writeShort(strings.length);
			for (int i = 0; i < strings.length; i++) out.writeUTF(strings[i]);
		} else if (value instanceof byte[]) {
			byte[] bytes = (byte[]) value;
			if (tagged) out.writeByte('x');
			out.writeInt(bytes.length);
			out.write(bytes);
		} else if (value instanceof int[]) {
			int[] ints = (int[]) value;
			if (tagged) out.writeByte('n');
			out.writeInt(ints.length);
			for (int i = 0; i < ints.length; i++) out.writeInt(ints[i]);
		} else if (value instanceof Integer) {
			if (tagged) out.writeByte('i');
			out.writeInt(((Integer) value).intValue());
		} else if (value instanceof Long) {
			if (tagged) out.writeByte('l');
			out.writeLong(((Long) value).longValue());
		} else if (value instanceof Short) {
			if (tagged) out.writeByte('k');
			out.writeShort(((Short) value).shortValue());
		} else if (value instanceof Byte) {
			if (tagged) out.writeByte('b');
			out.writeByte(((Byte) value).byteValue());
		} else if (value instanceof Boolean) {
			if (tagged) out.writeByte('o');
			out.writeBoolean(((Boolean) value).booleanValue());
		} else if (value instanceof Hashtable) {
			Hashtable table = (Hashtable) value;
			if (tagged) out.writeByte('h');
			out.writeShort(table.size());
			Enumeration keys = table.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				write(out, key, true);
				write(out, table.get(key), true);
			}
		} else if (value instanceof Vector) {
			Vector vector = (Vector) value;
			if (tagged) out.writeByte('v');
			out.writeShort(vector.size());
			for (int i = 0; i < vector.size(); i++) write(out, vector.elementAt(i), i == 0);
		} else {
			throw new IllegalArgumentException("no tag for " + value);
		}
	}
}
