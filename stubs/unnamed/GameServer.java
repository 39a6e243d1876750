/*
 * GameServer: a plain stand-in for the TorriVex game server, for local runs and the tests; the
 * real server cannot be had. It listens on 127.0.0.1 (one port, --port, default 8642) and answers
 * the game's HTTP POSTs in OperationRequest's wire format: accounts (login, register), logout,
 * the ping, the buddy list, the score tables "TorriVex-single" and "TorriVex-multi", the skill
 * value, the per-session event queue that operation 22 drains, and the online games: invitations,
 * Global War, ranked matchmaking, join, decline, start, the relayed data and chat lines, finish
 * and leave. Everything is kept in memory and answered from what the clients sent. An account named with --expired gets return code 116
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
			roomNameKey = 10, formatKey = 11, gameNameKey = 12, slotsKey = 13, maxSlotsKey = 14,
			inviteesKey = 15, skillKey = 16, timeoutKey = 17, tableKey = 18, playerTypeKey = 19,
			playerNamesKey = 20, firstRankKey = 21, rowCountKey = 22, secondaryKey = 23,
			maxPlayersKey = 24, slotKey = 25, dataKey = 26;

	// Return codes
	static final int OK = 0, PARAMETER_OUT_OF_RANGE = 62, UNKNOWN_USER = 101, WRONG_PASSWORD = 103,
			NAME_TAKEN = 103, NO_SESSION = 105, NO_GAME = 108, NOT_AVAILABLE = 111, GAME_ENDED = 113,
			NO_ENTRY = 114, EXPIRED = 116, NO_ROWS = 118, BUDDY_FAILED = 123, BUSY = 124;

	// Buddy flags in the list: online, in a game
	static final byte ONLINE = 0x02, IN_GAME = 0x08;

	// Operations of a running game (Connection's START, SEND, TEXT, FINISH, LEAVE)
	static final int START = 70, SEND = 71, TEXT = 72, FINISH = 73, LEAVE = 74;

	static final class Account {
		String name, password;
		int id, skill;
		// the buddies, Accounts
		Vector buddies = new Vector();
		Session session;
		// the game joined or hosted, until it is left
		Game game;
	}

	static final class Game {
		String asid, name;
		// most players (slotsKey), fewest to play (maxSlotsKey); 1 open, 2 running, 3 finished
		int slots, fewest, state = 1, lastActor;
		// Members {Account, Integer actor number, Integer type 1 playing or 2 invited, no team}
		Vector members = new Vector();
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
	// ASID -> Game
	private Hashtable games = new Hashtable();
	private int lastGame;
	// Ranked requests waiting for an opponent: {Account, Long time queued}
	private Vector queue = new Vector();
	// Seconds the last paired request waited: the estimate given to the next one
	private int lastWait;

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
				leave(session.account);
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
				session.account.skill = ((Integer) fields.get(new Byte(skillKey))).intValue();
				return OK;
			case 2:
				return submitScore(session.account, fields, reply);
			case 8:
			case 10:
				return scores(operation, fields, reply);
			case 24:
				return invite(session.account, fields, reply);
			case 26:
				return globalWar(session.account, fields, reply);
			case 18:
				return join(session.account, (String) fields.get(new Byte(roomNameKey)), fields, reply);
			case 31:
				return decline(session.account, (String) fields.get(new Byte(roomNameKey)));
			case 43:
				session.account.skill = ((Integer) fields.get(new Byte(skillKey))).intValue();
				return matchmaking(session.account, reply);
			case 38:
				return abortMatchmaking(session.account);
			case START:
			case SEND:
			case TEXT:
			case FINISH:
			case LEAVE:
				return play(operation, session.account, (String) fields.get(new Byte(roomNameKey)), fields.get(new Byte(extraDataKey)));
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
			flags[i] = (byte) ((buddy.session != null ? ONLINE : 0) | (buddy.game != null && buddy.game.state != 3 ? IN_GAME : 0));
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
		String name = (String) fields.get(new Byte(tableKey));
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
			first = ((Integer) fields.get(new Byte(firstRankKey))).intValue();
		} else {
			Account account = (Account) accounts.get(((String) fields.get(new Byte(nameKey))).toLowerCase());
			Object[] row = account == null ? null : find(table, account);
			if (row == null) return NO_ENTRY;
			first = table.rows.indexOf(row) + 1 + ((Integer) fields.get(new Byte(slotKey))).intValue();
		}
		int count = ((Integer) fields.get(new Byte(rowCountKey))).intValue();
		// Paging past the end shows the last page
		if (first > table.rows.size()) first = table.rows.size() - count + 1;
		if (first < 1) first = 1;
		String format = (String) fields.get(new Byte(formatKey));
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

	// {p} or {p,width} rank, {un} name, {s} score, {clN} custom value N, {i} or {ui} account id,
	// {n} actor number and {k} type of a game member; others empty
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
			} else if (token.equals("i") || token.equals("ui")) {
				line.append(((Account) row[0]).id);
			} else if (token.equals("n") || token.equals("k")) {
				line.append(row[token.equals("n") ? 3 : 4]);
			}
			at = close + 1;
		}
		line.append(format.substring(at));
		return line.toString();
	}

	// A new open game with the asking account as its first member, actor 1
	private Game open(Account host, Hashtable fields, String name) {
		Game game = new Game();
		game.asid = "G" + (++lastGame);
		game.name = name;
		game.slots = ((Integer) fields.get(new Byte(slotsKey))).intValue();
		game.fewest = ((Integer) fields.get(new Byte(maxSlotsKey))).intValue();
		games.put(game.asid, game);
		if (host != null) add(game, host, 1);
		return game;
	}

	private static Object[] add(Game game, Account account, int type) {
		Object[] member = new Object[] {account, new Integer(++game.lastActor), new Integer(type)};
		game.members.addElement(member);
		account.game = game;
		return member;
	}

	private static Object[] member(Game game, Account account) {
		for (int i = 0; game != null && i < game.members.size(); i++) {
			Object[] member = (Object[]) game.members.elementAt(i);
			if (member[0] == account) return member;
		}
		return null;
	}

	// Pushes an event of the game to every member but one (null: to all) that is still logged in
	private static void push(Game game, Account but, Hashtable event) {
		event.put("ASID", game.asid);
		for (int i = 0; i < game.members.size(); i++) {
			Account account = (Account) ((Object[]) game.members.elementAt(i))[0];
			if (account != but && account.session != null) account.session.events.addElement(event);
		}
	}

	private static Hashtable event(int code, Object[] member) {
		Hashtable event = event(code);
		event.put("ActorNr", member[1]);
		return event;
	}

	// The reply to 18, 24 and 26: ASID, own actor number, slots and one record per member in the format asked
	private static int entered(Game game, Account account, Hashtable fields, Hashtable reply) {
		String format = (String) fields.get(new Byte(formatKey));
		String[] rows = new String[game.members.size()];
		for (int i = 0; i < rows.length; i++) {
			Object[] member = (Object[]) game.members.elementAt(i);
			Account other = (Account) member[0];
			rows[i] = format(format, new Object[] {other, new Long(other.skill), null, member[1], member[2]}, 0);
		}
		reply.put(new Byte(roomNameKey), game.asid);
		reply.put(new Byte(slotKey), member(game, account)[1]);
		reply.put(new Byte(maxSlotsKey), new Integer(game.slots));
		reply.put(new Byte(playerNamesKey), rows);
		return OK;
	}

	// 24: the invitees must exist (101), be online (111) and in no game (124); each gets event 51
	private int invite(Account host, Hashtable fields, Hashtable reply) {
		String[] names = (String[]) fields.get(new Byte(inviteesKey));
		Vector failed = new Vector();
		for (int i = 0; i < names.length; i++) {
			Account buddy = (Account) accounts.get(names[i].toLowerCase());
			int code = buddy == null ? UNKNOWN_USER : buddy.session == null ? NOT_AVAILABLE : buddy.game != null ? BUSY : OK;
			if (code != OK) {
				failed.addElement(names[i]);
				failed.addElement(Integer.toString(code));
			}
		}
		if (!failed.isEmpty()) {
			String[] pairs = new String[failed.size()];
			failed.copyInto(pairs);
			reply.put(new Byte(playerNamesKey), pairs);
			return BUDDY_FAILED;
		}
		leave(host);
		Game game = open(host, fields, (String) fields.get(new Byte(gameNameKey)));
		for (int i = 0; i < names.length; i++) {
			Account buddy = (Account) accounts.get(names[i].toLowerCase());
			add(game, buddy, 2);
			buddy.game = null;
			Hashtable event = event(51);
			event.put("ASID", game.asid);
			event.put("Username", host.name);
			buddy.session.events.addElement(event);
		}
		return entered(game, host, fields, reply);
	}

	// 26: joins the first open game of that name with room left, or opens one
	private int globalWar(Account account, Hashtable fields, Hashtable reply) {
		String name = (String) fields.get(new Byte(gameNameKey));
		Enumeration all = games.elements();
		while (all.hasMoreElements()) {
			Game game = (Game) all.nextElement();
			if (game.name.equals(name) && game.state == 1 && game.members.size() < game.slots) {
				return join(account, game.asid, fields, reply);
			}
		}
		leave(account);
		return entered(open(account, fields, name), account, fields, reply);
	}

	// 18: an invitee takes its place, anyone else gets the next actor number; the others get event 5
	private int join(Account account, String asid, Hashtable fields, Hashtable reply) {
		Game game = (Game) games.get(asid);
		if (game == null) return NO_GAME;
		if (game.state != 1) return GAME_ENDED;
		Object[] member = member(game, account);
		if (member == null && game.members.size() >= game.slots) return NOT_AVAILABLE;
		if (account.game != game) leave(account);
		if (member == null) member = add(game, account, 1);
		member[2] = new Integer(1);
		account.game = game;
		Hashtable event = event(5, member);
		event.put("Username", account.name);
		event.put("Skill", new Integer(account.skill));
		event.put("Type", member[2]);
		push(game, account, event);
		return entered(game, account, fields, reply);
	}

	// 31: an invitee says no; the others see it leave (event 2)
	private int decline(Account account, String asid) {
		Game game = (Game) games.get(asid);
		Object[] member = member(game, account);
		if (member != null && account.game != game) {
			game.members.removeElement(member);
			push(game, account, event(2, member));
			if (game.members.isEmpty()) games.remove(asid);
		}
		return OK;
	}

	// 43: queues the request with the rating it carries; two queued requests make a game of two and each gets event 52
	private int matchmaking(Account account, Hashtable reply) {
		for (int i = 0; i < queue.size(); i++) {
			if (((Object[]) queue.elementAt(i))[0] == account) queue.removeElementAt(i);
		}
		reply.put(new Byte(timeoutKey), new Integer(lastWait));
		if (queue.isEmpty()) {
			queue.addElement(new Object[] {account, new Long(System.currentTimeMillis())});
			return OK;
		}
		Object[] waiting = (Object[]) queue.elementAt(0);
		queue.removeElementAt(0);
		lastWait = (int) ((System.currentTimeMillis() - ((Long) waiting[1]).longValue()) / 1000);
		Hashtable fields = new Hashtable();
		fields.put(new Byte(slotsKey), new Integer(2));
		fields.put(new Byte(maxSlotsKey), new Integer(2));
		Game game = open(null, fields, "RANKED");
		Account[] pair = new Account[] {(Account) waiting[0], account};
		for (int i = 0; i < 2; i++) {
			Hashtable event = event(52);
			event.put("ASID", game.asid);
			if (pair[i].session != null) pair[i].session.events.addElement(event);
		}
		return OK;
	}

	// 38: 0 while the request still waits, otherwise it was matched already
	private int abortMatchmaking(Account account) {
		for (int i = 0; i < queue.size(); i++) {
			if (((Object[]) queue.elementAt(i))[0] == account) {
				queue.removeElementAt(i);
				return OK;
			}
		}
		return NOT_AVAILABLE;
	}

	// The operations of a member in its game: start (event 4 to all), data (8) and chat lines (7) to
	// the others, finish, leave (event 2 to the others)
	private int play(int operation, Account account, String asid, Object data) {
		Game game = (Game) games.get(asid);
		Object[] member = member(game, account);
		if (member == null) return NO_GAME;
		switch (operation) {
			case START:
				game.state = 2;
				push(game, null, event(4, member));
				break;
			case SEND:
			case TEXT:
				Hashtable event = event(operation == SEND ? 8 : 7, member);
				event.put("Data", data);
				push(game, account, event);
				break;
			case FINISH:
				game.state = 3;
				break;
			case LEAVE:
				if (account.game == game) leave(account);
				break;
		}
		return OK;
	}

	// Takes the account out of its game; the others get event 2, an empty game is dropped
	private void leave(Account account) {
		Game game = account.game;
		account.game = null;
		Object[] member = member(game, account);
		if (member == null) return;
		game.members.removeElement(member);
		push(game, account, event(2, member));
		if (game.members.isEmpty()) games.remove(game.asid);
		// what the game queued for him and he has not fetched goes with him
		if (account.session == null) return;
		Vector events = account.session.events;
		for (int i = events.size() - 1; i >= 0; i--) {
			if (game.asid.equals(((Hashtable) events.elementAt(i)).get("ASID"))) events.removeElementAt(i);
		}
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
