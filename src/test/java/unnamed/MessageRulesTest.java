/*
 * Checks the rules the online jobs rely on without any server. Connection parses "$$"-separated
 * player rows and applies join, leave and state events to them. The send methods queue requests
 * whose last entry sent() prints, and handleMessage reads byte messages into chat, frozen players,
 * winners and refunds. The tests share one static GameCanvas whose connector is never polled.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the online jobs rest on: the player records of a game and their events, the byte
 * messages as they are sent and as handleMessage reads them, the rating formula.
 */
public class MessageRulesTest {

    /**
     * Shared by all tests, so a test that changes static GameCanvas state must set back what the
     * tests after it read.
     */
    static GameCanvas game;

    @BeforeClass
    public static void client() {
        game = Emulator.game();
        // nothing polls or sends: the requests stay queued
        game.connector = new PhotonClient(GameCanvas.midlet, "cns2://a=torrivex;b=None-DE", null, "Rookie", "Rookie", game);
    }

    /**
     * Builds a minimal event that carries only the acting player's number under ActorNr.
     */
    static Hashtable event(int actor) {
        Hashtable event = new Hashtable();
        event.put("ActorNr", new Integer(actor));
        return event;
    }

    /** The last queued request: its operation and the data it carries. */
    static String sent() {
        // Reads the newest queued request. A byte payload prints as a list, so an option send
        // appears as "71 [11, 2]".
        OperationRequest request = (OperationRequest) ClientState.outgoing.lastElement();
        Object data = request.fields.get(ClientState.extraDataKey);
        return request.command + " " + (data instanceof byte[] ? java.util.Arrays.toString((byte[]) data) : data);
    }

    /**
     * Replaces the match with fresh player rows for the given local actor, then lets
     * processRecords apply them with joining allowed.
     */
    static void players(int local, String[] rows) {
        game.resetMatch();
        game.connection = new Connection("G7", local, 4, rows);
        GameCanvas.allowJoin = true;
        game.processRecords();
    }

    @Test
    public void recordsAndTheirEvents() {
        // Each row holds actor, name, rating and type, in that order. For example,
        // "1$$alice$$612$$2$$1$$" gives nameAt(1) alice, ratingAt(1) 612 and typeAt(1) 2.
        Connection game = new Connection("G7", 3, 4, new String[] {"3$$carla$$700$$1$$3$$", "1$$alice$$612$$2$$1$$"});
        assertEquals(2, game.count());
        // nextActor walks actors in ascending number: 0 gives 1, 1 gives 3, and -1 follows the
        // last.
        assertEquals(1, game.nextActor(0));
        assertEquals(3, game.nextActor(1));
        assertEquals(-1, game.nextActor(3));
        assertEquals("alice", game.nameAt(1));
        assertEquals(612, game.ratingAt(1));
        assertEquals(2, game.typeAt(1));
        assertEquals(3, game.localActor);

        Hashtable join = event(2);
        join.put("Username", "bobby");
        join.put("Skill", new Integer(588));
        join.put("Type", new Integer(1));
        // Event 5 adds bobby as actor 2, who now follows actor 1.
        game.update(5, join);
        assertEquals(2, game.nextActor(1));
        assertEquals(588, game.ratingAt(2));
        // Event 0 changes actor 1's type from 2 to 1; event 2 removes actor 3, and event 4 sets
        // state 2.
        game.update(0, event(1));
        assertEquals(1, game.typeAt(1));
        game.update(2, event(3));
        assertEquals(-1, game.nextActor(2));
        game.update(4, event(1));
        assertEquals(2, game.state);
    }

    @Test
    public void messagesAsSentAndAsRead() {
        players(1, new String[] {"1$$alice$$600$$1$$1$$", "2$$bobby$$600$$1$$2$$"});
        // Names fill four slots, and empty strings stand in for unused slots.
        assertEquals("[alice, bobby, , ]", Peer.value("playerNames"));
        game.sendOption((byte) 2);
        // Each game message queues operation 71 with its code first in the bytes, while plain text
        // goes as operation 72.
        assertEquals("71 [11, 2]", sent());
        game.sendResult(2);
        assertEquals("71 [9, 2]", sent());
        game.sendEndTurn();
        assertEquals("71 [6]", sent());
        game.sendPass();
        assertEquals("71 [10]", sent());
        game.connection.sendText("Hi!");
        assertEquals("72 Hi!", sent());

        // 11: a canned line from player 2; 12: player 2 took a castle of the local player
        game.handleMessage(new byte[] {11, 2}, (byte) 2);
        // A line from player 2 lands in chatLines[1], one below the sender number.
        assertEquals("Good luck!", game.chatLines[1].toString());
        game.chatTimers[1] = 0;
        game.chatLines[1].setLength(0);
        // Code 12 shows its line only when the second byte names the local actor, here 1.
        game.handleMessage(new byte[] {12, 2}, (byte) 2);
        assertEquals("", game.chatLines[1].toString());
        game.handleMessage(new byte[] {12, 1}, (byte) 2);
        assertEquals("I took your castle!", game.chatLines[1].toString());
        assertEquals("[, bobby: I took your castle!, , bobby: Good luck!]", game.chatHistory.toString());

        // 9: a player kicked; a number out of range is ignored
        game.handleMessage(new byte[] {9, 5}, (byte) 2);
        // Number 5 is out of range and changes nothing; number 2 freezes only index 1.
        game.handleMessage(new byte[] {9, 2}, (byte) 1);
        assertArrayEquals(new boolean[] {false, true, false, false}, GameCanvas.frozen);

        // 1: the winners, ranks by player
        game.handleMessage(new byte[] {1, 1, 2, 1, 0, 0}, (byte) 2);
        Online.waitForDialog(29);
        assertEquals("Game over\nbobby wins!\n\n1. bobby  0\n2. alice  0\n", GameCanvas.currentDialog.text);

        // 7: the ranked opponent declines the rematch; the booked loss is given back
        GameCanvas.isAborted = true;
        game.abortCount = 588;
        game.bestScore = 600;
        game.handleMessage(new byte[] {7}, (byte) 2);
        assertEquals(600, game.abortCount);
        OperationRequest refund = (OperationRequest) ClientState.outgoing.elementAt(ClientState.outgoing.size() - 2);
        assertEquals(new Long(12), refund.fields.get(ClientState.timeoutKey));
        assertEquals("73 null", sent());
    }

    @Test
    public void aReadyPlayerFourQuitsARunningGame() {
        players(2, new String[] {"1$$alice$$600$$1$$1$$", "2$$bobby$$600$$1$$2$$", "3$$carla$$600$$1$$3$$", "4$$dora$$600$$1$$4$$"});
        game.connection.state = 2;
        GameCanvas.delay = 0;
        // The ready fourth player leaving a running game (state 2) ends with status 8 in slot 3.
        GameCanvas.playerReady[3] = true;
        game.handleEvent(2, event(4));
        assertEquals(8, GameCanvas.playerStatus[3]);
    }

    @Test
    public void theOpponentsRematchStartsTheDuelAfterAClearedAbort() {
        players(5, new String[] {"2$$alice$$600$$1$$2$$", "5$$bobby$$600$$1$$5$$"});
        GameCanvas.isAborted = true;
        GameCanvas.cleared = true;
        GameCanvas.gameState = 0;
        GameCanvas.hasPendingEnd = false;
        game.handleEvent(4, event(2));
        // The abort flag is reset at once, and the flags and dialog are cleared at the end, so
        // later tests share no leftover state.
        GameCanvas.isAborted = false;
        assertTrue(GameCanvas.hasPendingEnd);
        assertEquals(14, GameCanvas.currentDialog.kind);
        game.clearMenuPending();
        GameCanvas.gameState = 0;
        GameCanvas.delay = 0;
    }

    @Test
    public void ratingFormula() {
        // Equal ratings of 600 give 588, 600 or 612 for results 0, 1 and 2. A win from 1000
        // against 1100 gives 1017, while a win from 600 against 400 gives only 604. The last two
        // cases stay inside 1..2000: 5 drops only to 1 and 1995 rises only to 2000.
        assertEquals(588, game.computeRating(600, 600, 0));
        assertEquals(600, game.computeRating(600, 600, 1));
        assertEquals(612, game.computeRating(600, 600, 2));
        assertEquals(1017, game.computeRating(1000, 1100, 2));
        assertEquals(604, game.computeRating(600, 400, 2));
        assertEquals(1, game.computeRating(5, 5, 0));
        assertEquals(2000, game.computeRating(1995, 1995, 2));
    }
}
