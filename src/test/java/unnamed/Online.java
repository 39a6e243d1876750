package unnamed;

import torriVex.TorriVex;

/**
 * Drives the online pages of the real MIDlet against a GameServer started on a free loopback
 * port: the client is pointed at it with setServerUrl once the Multiplayer page created it.
 */
public final class Online {

    public static GameServer server;
    public static String url;

    public static GameCanvas start(String[] expired) throws Exception {
        server = GameServer.start(0, expired);
        url = "http://127.0.0.1:" + server.port() + "/router/";
        return open();
    }

    /** Starts the MIDlet and opens the Multiplayer page, the client pointed at url. */
    public static GameCanvas open() {
        GameCanvas game = Emulator.game();
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.gameMode == 0 && GameCanvas.running;
            }
        });
        Emulator.press(Emulator.FIRE);
        game.connector.setServerUrl(url());
        return game;
    }

    public static String url() {
        return url;
    }

    public static void waitFor(Emulator.Condition condition) {
        waitFor(condition, 8000);
    }

    public static void waitFor(Emulator.Condition condition, long millis) {
        if (!Emulator.waitFor(condition, millis)) throw new AssertionError("timed out");
    }

    public static void waitForPage(final int page) {
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.gameMode == page;
            }
        });
    }

    /** Waits for a dialog of this kind and returns its text. */
    public static String waitForDialog(final int kind) {
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                DialogItem shown = GameCanvas.currentDialog;
                return shown != null && shown.kind == kind;
            }
        });
        return GameCanvas.currentDialog.text;
    }

    /** Answers the shown two-button dialog: yes or no. */
    public static void answer(boolean yes) {
        Emulator.press(Emulator.RIGHT);
        if (yes != (GameCanvas.dialogMode == 1)) Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
    }

    /** Types into the shown form and presses its OK command. */
    public static void submit(String name, String password) {
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.midlet.display.getCurrent() != TorriVex.game;
            }
        });
        TorriVex.usernameField.setString(name);
        if (password != null) TorriVex.passwordField.setString(password);
        GameCanvas.midlet.commandAction(TorriVex.okCommand, GameCanvas.midlet.display.getCurrent());
    }

    /** From page 1: fills profile slot 1 with the login form and logs in with it. */
    public static void logIn(String name, String password) {
        Emulator.press(Emulator.FIRE);
        waitForPage(16);
        Emulator.press(Emulator.FIRE);
        submit(name, password);
        backOnCanvas();
        Emulator.press(Emulator.FIRE);
    }

    /** From the main menu, or a notice whose OK leads to page 1: the profile page 16. */
    public static void profiles() {
        Emulator.press(Emulator.FIRE);
        waitForPage(1);
        Emulator.press(Emulator.FIRE);
        waitForPage(16);
    }

    public static void backOnCanvas() {
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.midlet.display.getCurrent() == TorriVex.game;
            }
        });
    }

    /** Waits for the online home page and closes the "logged in" notice. */
    public static void home() {
        waitForPage(2);
        waitForDialog(0);
        Emulator.press(Emulator.FIRE);
    }

    /** Opens an account on the stand-in from outside the game, as another phone would. */
    public static int register(String name, String password) {
        OperationRequest request = new OperationRequest(url(), null, (byte) 62);
        request.setField(ClientState.nameKey, name);
        request.setField(ClientState.passwordKey, password);
        request.setField(ClientState.actorNameKey, "");
        return request.execute();
    }

    /** Another phone logs in: the session key. */
    public static byte[] session(String name, String password) {
        OperationRequest login = new OperationRequest(url(), null, (byte) 47);
        login.setField(ClientState.nameKey, name);
        login.setField(ClientState.passwordKey, password);
        login.setField(ClientState.actorNameKey, "");
        login.execute();
        return (byte[]) login.getField(ClientState.dataKey);
    }

    /** Another phone: logs in (registering first) and submits a score to a table. */
    public static void score(String name, String table, long score) {
        register(name, "pass1");
        OperationRequest submit = new OperationRequest(url(), session(name, "pass1"), (byte) 2);
        submit.setField(ClientState.tableKey, "hts://" + table);
        submit.setField(ClientState.timeoutKey, new Long(score));
        submit.setField(ClientState.playerNamesKey, new String[] {"3"});
        if (submit.execute() != 0) throw new AssertionError("score " + name);
    }

    /** alice (here) opens a Global War game and bobby (the peer) joins it: both on the lobby page. */
    public static Peer globalWar() throws Exception {
        start(new String[0]);
        register("alice", "secret1");
        register("bobby", "secret1");
        Peer bob = new Peer("bob");
        logIn("alice", "secret1");
        home();
        Emulator.press(Emulator.FIRE);
        waitForPage(3);
        bob.online("logIn bobby secret1");
        bob.online("home");
        bob.press(Emulator.FIRE);
        bob.until("gameMode", "3");
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.activeSlots == 2;
            }
        });
        return bob;
    }
}
