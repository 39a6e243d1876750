/*
 * Hosts the midlet: it creates the single game canvas on first start and shows text-entry forms
 * for naming a profile, logging in, adding a buddy and typing a chat message. Each show method
 * builds fresh OK and Cancel commands and a fresh input field in the shared static fields, then
 * makes its form current. commandAction matches commands by identity, so it only reacts to the
 * pair built by the most recent show call. It picks its branch by which form is on screen, writes
 * results into the canvas's static profile arrays or sends them through its connector or
 * connection, and hands the display back to the canvas after OK or Cancel.
 */
package torriVex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ClientState;
import unnamed.GameCanvas;

public class TorriVex extends MIDlet implements CommandListener {

    public Display display = Display.getDisplay(this);
    public static GameCanvas game;
    public Runtime runtime = Runtime.getRuntime();
    /**
     * Replaced by every show method, so commandAction compares incoming commands against whichever
     * pair was built last.
     */
    public static Command okCommand;
    public static Command cancelCommand;
    /**
     * usernameField is reused by all four forms and holds a profile name, buddy name or message
     * text, depending on which form was shown last; passwordField is only created by
     * showLoginForm.
     */
    public static TextField usernameField, passwordField;
    public static Form nameForm, loginForm, addBuddyForm, messageForm;

    public final void startApp() throws MIDletStateChangeException {

        // Created once, so a later startApp after a pause keeps the existing canvas and its state.
        if (game == null) {
            // the canvas makes itself current while it loads
            game = new GameCanvas(this);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void commandAction(Command c, Displayable s) {

        // Branches on the displayed form rather than on s, so a command arriving while none of
        // these forms is current has no effect.
        if (display.getCurrent() == nameForm) {

            if (c == cancelCommand) {
                // Cancel sets the shared running flag back to true before the canvas returns and
                // leaves the profile name unchanged.
                GameCanvas.running = true;
                display.setCurrent(game);
                return;
            }

            if (c == okCommand) {
                // The name is stored lowercased in the selected profile's slot; for example,
                // typing Alice stores alice.
                GameCanvas.profileNames[GameCanvas.profileIndex] = usernameField.getString().toLowerCase();
                // One reserved name queues a notice dialog and is replaced by a fixed marker name,
                // which is the name that then gets saved.
                if (GameCanvas.profileNames[GameCanvas.profileIndex].equals("bdytumulto")) {
                    game.queueDialog("INGAME CHEAT MENU ACTIVATED!", game.dialog, 0, true, false);
                    GameCanvas.profileNames[GameCanvas.profileIndex] = "[Ch3AT0R!]";
                }

                game.updatePlayerMenus();
                game.changeScreen(GameCanvas.gameMode, (byte) 0, (byte) 0, (byte) 10);
                // If saving fails, the name stays in memory and an error dialog is queued on the
                // canvas; the canvas is made current in both cases.
                try {
                    GameCanvas.saveProfiles();
                } catch (Exception e) {
                    display.setCurrent(game);
                    game.queueDialog(GameCanvas.strings.translate("ERR") + "\n" + GameCanvas.strings.translate("ESD"), game.dialog, 0, true, false);
                }
                display.setCurrent(game);
                return;

            }
        } else if (display.getCurrent() == loginForm) {

            if (c == okCommand) {

                // Only a pair the connector accepts is copied into both the profile arrays and the
                // canvas's live playerName and password; otherwise nothing is stored.
                if (game.connector.isPasswordValid(usernameField.getString(), passwordField.getString())) {

                    GameCanvas.profileNames[GameCanvas.profileIndex] = usernameField.getString().toLowerCase();
                    GameCanvas.profilePasswords[GameCanvas.profileIndex] = passwordField.getString();
                    game.playerName = GameCanvas.profileNames[GameCanvas.profileIndex];
                    game.password = GameCanvas.profilePasswords[GameCanvas.profileIndex];

                    game.updatePlayerMenus();
                    game.changeScreen(GameCanvas.gameMode, (byte) 0, (byte) 0, (byte) 10);
                    try {
                        GameCanvas.saveProfiles();
                    } catch (Exception e) {
                        display.setCurrent(game);
                        game.queueDialog(GameCanvas.strings.translate("ERR") + "\n" + GameCanvas.strings.translate("ESD"), game.dialog, 0, true, false);
                    }
                    display.setCurrent(game);
                    return;
                }
                // Rejected credentials queue a dialog on the canvas and return to it without
                // saving anything.
                game.queueLoadDialog();
                display.setCurrent(game);
                return;
            }

            if (c == cancelCommand) {
                GameCanvas.running = true;
                display.setCurrent(game);
                return;
            }

        } else if (display.getCurrent() == addBuddyForm) {

            if (c == okCommand) {

                String name = usernameField.getString().toLowerCase();

                // Rejects invalid names and the player's own name, compared case-insensitively;
                // for example, entering Bob while the profile is bob takes the error branch.
                if (game.connector.isNameValid(name) && !name.equals(GameCanvas.profileNames[GameCanvas.profileIndex].toLowerCase())) {
                    // The request uses the text exactly as typed, not the lowercased copy used for
                    // the checks.
                    game.connector.sendSetBuddy(usernameField.getString(), ClientState.buddyAdded);
                    game.clearMenuPending();
                    // Records 4 as the pending request and clears the connecting flag once the
                    // request has been sent.
                    GameCanvas.pendingRequest = 4;
                    GameCanvas.isConnecting = false;

                } else {
                    game.clearMenuPending();
                    game.queueContactError(usernameField.getString());
                    game.changeScreen((byte) 25, (byte) 0, (byte) 0, (byte) 10);
                }

                display.setCurrent(game);
                return;
            }

            if (c == cancelCommand) {
                GameCanvas.running = true;
                display.setCurrent(game);
                return;
            }

        } else if (display.getCurrent() == messageForm) {
            String message;
            if (c == okCommand) {

                message = usernameField.getString();
                // An empty message sends nothing; in mode 30 it only switches to screen 3.
                if (message.equals("")) {
                    if (GameCanvas.gameMode == 30) {
                        game.changeScreen((byte) 3, (byte) 0, (byte) 0, (byte) 10);
                    }

                } else {
                    game.connection.sendText(message);

                    // The sent text is also appended to the local chat under the player's own
                    // name.
                    game.addChatMessage(game.playerName, usernameField.getString());
                    if (GameCanvas.gameMode == 30) {
                        game.queueSendConfirm();
                    } else {
                        // Outside mode 30 the text is shown as a notification for the local
                        // player, whose number is one-based, so player 1 uses index 0.
                        game.showNotification(GameCanvas.localPlayerNo - 1, message);
                    }
                }
                display.setCurrent(game);
                return;
            }

            if (c == cancelCommand) {
                GameCanvas.running = true;
                display.setCurrent(game);
                if (GameCanvas.gameMode == 30) {
                    game.changeScreen((byte) 3, (byte) 0, (byte) 0, (byte) 10);
                }
                return;
            }

        }
    }

    public final void showLoginForm() {

        okCommand = new Command(GameCanvas.strings.translate("OK"), Command.OK, 1);
        cancelCommand = new Command(GameCanvas.strings.translate("CAN"), Command.CANCEL, 1);

        loginForm = new Form(GameCanvas.strings.translate("ENP"));

        String profileName = GameCanvas.profileNames[GameCanvas.profileIndex];
        // Six dots mark an unnamed profile slot, so the field starts blank instead of showing
        // them.
        if (profileName.equals("......")) {
            profileName = "";
        }

        // Both fields accept at most 10 characters with no input constraint.
        usernameField = new TextField(GameCanvas.strings.translate("USN") + ": ", profileName, 10, TextField.ANY);
        passwordField = new TextField(GameCanvas.strings.translate("PWD") + ": ", "", 10, TextField.ANY);

        loginForm.addCommand(okCommand);
        loginForm.addCommand(cancelCommand);
        loginForm.append(usernameField);
        loginForm.append(passwordField);
        loginForm.append(GameCanvas.strings.translate("LI5"));
        loginForm.setCommandListener(this);

        display.setCurrent(loginForm);
    }

    public final void showNameForm() {

        okCommand = new Command(GameCanvas.strings.translate("OK"), Command.OK, 1);
        cancelCommand = new Command(GameCanvas.strings.translate("CAN"), Command.CANCEL, 1);

        nameForm = new Form(GameCanvas.strings.translate("ENN"));

        String profileName = GameCanvas.profileNames[GameCanvas.profileIndex];
        if (profileName.equals("......")) {
            profileName = "";
        }

        usernameField = new TextField(GameCanvas.strings.translate("USN") + ": ", profileName, 10, TextField.ANY);
        nameForm.addCommand(okCommand);
        nameForm.addCommand(cancelCommand);
        nameForm.append(usernameField);
        nameForm.setCommandListener(this);

        display.setCurrent(nameForm);

    }

    public final void showAddBuddyForm() {

        okCommand = new Command(GameCanvas.strings.translate("OK"), Command.OK, 1);
        cancelCommand = new Command(GameCanvas.strings.translate("CAN"), Command.CANCEL, 1);

        addBuddyForm = new Form(GameCanvas.strings.translate("ENI"));

        // Null initial text leaves the field empty, so no profile name is prefilled here.
        usernameField = new TextField(GameCanvas.strings.translate("USN") + ": ", null, 10, TextField.ANY);

        addBuddyForm.addCommand(okCommand);
        addBuddyForm.addCommand(cancelCommand);
        addBuddyForm.append(usernameField);
        addBuddyForm.append(GameCanvas.strings.translate("LI5"));
        addBuddyForm.setCommandListener(this);

        display.setCurrent(addBuddyForm);
    }

    public final void showMessageForm() {

        okCommand = new Command(GameCanvas.strings.translate("OK"), Command.OK, 1);
        cancelCommand = new Command(GameCanvas.strings.translate("CAN"), Command.CANCEL, 1);

        messageForm = new Form(GameCanvas.strings.translate("TYP"));

        // An unlabeled field of up to 200 characters holds the message; it is stored in
        // usernameField, which is where commandAction reads it.
        usernameField = new TextField("", null, 200, TextField.ANY);

        messageForm.addCommand(okCommand);
        messageForm.addCommand(cancelCommand);
        messageForm.append(usernameField);
        messageForm.setCommandListener(this);

        display.setCurrent(messageForm);
    }
}
