/*
 * Keeps a queue of pending dialog entries (AudioMixer objects) and shows the entry at its head.
 * Each queue method fills an entry with translated text, soft key labels, a renderer, a numeric
 * kind, a timeout and flags. Most then insert it at the head and call showCurrentDialog.
 * enqueueDialog instead appends it and shows it only if the queue was empty. showCurrentDialog
 * makes the head the static audioMixer, recomputes soft key state through updateSoftKeys for the
 * current gameMode, then wraps the text and sets the box position and size around the point (160,
 * 120). clearMenuPending drops the head and either shows the next entry or resets the dialog
 * flags, so the two always alternate around the shared static fields.
 */
package unnamed;

import torriVex.TorriVex;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Most fields are static, so every dialog method reads and writes one shared set of layout and
 * flag values. Only the queues, the text arrays, the names and the renderers belong to the
 * instance.
 */
public final class GameCanvas extends BaseCanvas implements Runnable, GameListener {

    /**
     * Copied into coinCount when updateSoftKeys runs with gameMode 3.
     */
    public static int playerCount2;
    /**
     * Top of the area dialogs may use; with contentBottom it gives the number of lines that fit,
     * (contentBottom - contentY) / lineHeight.
     */
    public static int contentY;
    public static int contentBottom;
    public static String[][] menuLabels;
    /**
     * Selects the branch in updateSoftKeys that decides isConnecting, isTickRunning, statusText
     * and backLabel.
     */
    public static byte gameMode;
    public static byte focusState;
    public static byte actionState;
    public static byte animStep = 0;
    private static int listY;
    private static int player;
    public static byte lastCommand;
    /**
     * Any non-zero value makes showCurrentDialog set autoPlay on a client that is not the host.
     */
    public static byte gameState;
    public static Font font;
    /**
     * Pixel height of one dialog line; every line count and box height in showCurrentDialog is
     * measured in it.
     */
    public static int lineHeight;
    public static TorriVex midlet;
    public static long currentTime;
    public static long timerBase;
    public static int spareCount;
    /**
     * Seconds left before the shown entry is chosen automatically; loaded from the entry's timeout
     * whenever that timeout is non-zero.
     */
    public static int autoSelectTimer = 0;
    /**
     * False while a dialog with timeout 0 is shown, so only entries with a timeout are chosen
     * automatically; set back to true once the queue is empty.
     */
    public static boolean autoSelectEnabled = true;
    /**
     * True from the moment showCurrentDialog lays out an entry until the queue runs empty.
     */
    public static boolean dialogVisible = false;
    /**
     * Set only for a client that is not the host when a dialog appears during a non-zero
     * gameState; cleared when the last dialog closes.
     */
    public static boolean autoPlay = false;
    public static byte actionState2 = 0;
    /**
     * Copy of the shown entry's mode, taken each time showCurrentDialog selects a new head.
     */
    public static byte dialogMode = 1;
    /**
     * Reset to 0 whenever a new head is shown or the head is removed.
     */
    public static int readyCount = 0;
    /**
     * Lines currently laid out for the shown entry, either wrapped text or one of the list arrays.
     */
    public String[] dialogLines;
    /**
     * Entry now on screen: always the head of dialogQueue, or null when the queue is empty.
     */
    public static AudioMixer audioMixer;
    /**
     * Number of lines that fit in the box, reduced by one when a left label needs a row.
     */
    public static int visibleLineCount;
    /**
     * Total lines of the shown entry; when larger than visibleLineCount the entry is made
     * scrollable.
     */
    public static int lineCount;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int dialogX;
    public static int dialogY;
    public static int menuTimer = 0;
    public static int coinCount;
    public Vector messageList;
    public static int pendingAttacks;
    public static boolean gameOver = false;
    /**
     * Ordered entries waiting to be shown; index 0 is the one on screen, and clearMenuPending
     * removes from there.
     */
    public Vector dialogQueue;
    public static boolean isReconnecting;
    /**
     * Indexed by player number minus one, so player 1 is element 0.
     */
    public String[] playerNames;
    public String playerName = "";
    public String password = "";
    public static boolean isHost;
    public int cursorX;
    /**
     * Indexed by player number minus one; a true flag makes a timeout warning for that player
     * (kind 31) close as soon as it reaches the head.
     */
    public static boolean[] frozen = new boolean[4];
    /**
     * Indexed by player number minus one; queueTimeoutWarning prints the player's entry followed
     * by the translated SEC label.
     */
    public static int[] gold = new int[4];
    public static int mapNumber = 1;
    public static int cycleCount = 0;
    public static byte actionCode;
    public static int score;
    public static byte[] areaMinYs;
    public static int mapRows;
    public static int buildStep = 0;
    /**
     * Half its width is added to list dialogs so each buddy name has room for the icon.
     */
    public static Image iconImage;
    /**
     * Renderer used by most entries for wrapping text and measuring string widths.
     */
    public TextRenderer dialog;
    /**
     * Renderer used by the send, notice and help entries (kinds 10, 11, 35, 36).
     */
    public TextRenderer alertScreen;
    public static byte menuState2;
    public String statusText;
    public String backLabel;
    /**
     * Set by updateSoftKeys per gameMode; true in the modes that also set a statusText label.
     */
    public static boolean isConnecting = true;
    /**
     * Set by updateSoftKeys per gameMode; false only in modes 0, 11, 12, 13, 18, 23, 31 and 32.
     */
    public static boolean isTickRunning = true;
    public boolean isStatusShown = false;
    public boolean isAltStatusShown = false;
    /**
     * Set instead of needsClose when a dialog opens or the queue empties while delay is 0 or 16.
     */
    public static boolean fadeOut;
    /**
     * Chooses the closing path: 0 or 16 sets fadeOut, any other value sets needsClose.
     */
    public static byte delay;
    /**
     * For kind 6, 0 shows the entry's wrapped text and any other value shows buddyNames as a list.
     */
    public byte listMode;
    public String[] buddyNames;
    /**
     * Index into buddyNames of the buddy named in the delete confirmation.
     */
    public byte buddySlot;
    public String[] messageTexts;
    /**
     * Line count for the send dialogs (kinds 10 and 35) comes from this vector's size.
     */
    public Vector chatLines2 = new Vector(10);
    /**
     * Must be non-null in gameMode 24, where its size decides whether the STG label is offered.
     */
    public static Vector invitationList;
    public String[] currentLabels;
    /**
     * Chooses between the TOP and YUR labels while a kind 42 entry is shown in modes 9 and 10.
     */
    public boolean isNameVisible = true;
    public static boolean needsClose;
    /**
     * Seconds printed by queueSuddenTimeout; read when the entry is built, so later changes do not
     * update the text.
     */
    public static int countdown;
    /**
     * Every label and message text passes through translate with a short key.
     */
    public static LanguageLoader strings;

    /**
     * Shows text as a kind 8 notice with no soft key labels, no timeout and modal false. It goes
     * to the head, so it covers any entry already shown.
     */
    public final void queueNotice(String text) {
        AudioMixer item = new AudioMixer();
        item.leftLabel = null;
        item.rightLabel = null;
        item.screen = dialog;
        item.text = text;
        item.timeout = 0;
        item.kind = 8;
        item.modal = false;
        // Inserting at index 0 pushes the entry that was showing back to index 1; it shows again
        // only after clearMenuPending removes this one.
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Builds text as the quoted name plus the LI1 message, for example "'name' " followed by the
     * translation, and shows it at once as kind 37.
     */
    public final void queueContactError(String name) {
        AudioMixer item;
        (item = new AudioMixer()).screen = dialog;
        item.text = new StringBuffer().append("'").append(name).append("' ").append(strings.translate("LI1"))
                .toString();
        item.timeout = 0;
        item.kind = 37;
        item.modal = false;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Same layout as queueContactError, with the BU2 message and kind 38.
     */
    public final void queueContactBlocked(String name) {
        AudioMixer item;
        (item = new AudioMixer()).screen = dialog;
        item.text = new StringBuffer().append("'").append(name).append("' ").append(strings.translate("BU2"))
                .toString();
        item.timeout = 0;
        item.kind = 38;
        item.modal = false;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Modal BME message with one OK key. Kind is left at the entry's default, so the final switch
     * in updateSoftKeys decides selection from that default.
     */
    public final void queueOkDialog() {
        AudioMixer item;
        (item = new AudioMixer()).text = strings.translate("BME");
        item.leftLabel = strings.translate("OK");
        item.screen = dialog;
        item.timeout = 0;
        item.modal = true;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Quoted name plus the BU3 message, shown at once as kind 39.
     */
    public final void queueContactDenied(String name) {
        AudioMixer item;
        (item = new AudioMixer()).screen = dialog;
        item.text = new StringBuffer().append("'").append(name).append("' ").append(strings.translate("BU3"))
                .toString();
        item.timeout = 0;
        item.kind = 39;
        item.modal = false;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Quoted name, the BU4 message, a space and the TRY message, shown as kind 40.
     */
    public final void queueContactRetry(String name) {
        AudioMixer item;
        (item = new AudioMixer()).screen = dialog;
        item.text = (new StringBuffer()).append("'").append(name).append("' ").append(strings.translate("BU4"))
                .append(" ").append(strings.translate("TRY")).toString();
        item.timeout = 0;
        item.kind = 40;
        item.modal = false;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * player is 1-based; the text includes playerNames[player - 1] and gold[player - 1], and slot
     * keeps the number for the frozen check in showCurrentDialog.
     */
    public final void queueTimeoutWarning(int player) {
        AudioMixer item;
        (item = new AudioMixer()).leftLabel = strings.translate("WAIT");
        item.rightLabel = strings.translate("KCK");
        item.text = (new StringBuffer()).append(strings.translate("TO1")).append(" ").append(this.playerNames[player - 1])
                .append("\n").append(strings.translate("TO2")).append(" ").append(gold[player - 1]).append(" ")
                .append(strings.translate("SEC")).append("!\n").append(strings.translate("TO4")).toString();
        item.screen = this.dialog;
        item.modal = true;
        // Mode 1 is copied into dialogMode when the entry is shown.
        item.mode = 1;
        // A timeout of 10 turns on auto selection with autoSelectTimer set to 10 when this entry
        // reaches the head.
        item.timeout = 10;
        // Not displaceable, so a later queueInfoPrompt is placed behind it instead of in front.
        item.displaceable = false;
        item.kind = 31;
        item.slot = (byte) player;
        // Appended rather than inserted, so the warning waits behind entries already queued and is
        // shown at once only on an empty queue.
        this.enqueueDialog(item);
    }

    /**
     * Y/N prompt naming name, with extra stored on the entry. It is inserted ahead of every
     * displaceable entry but behind the run of non-displaceable entries at the head.
     */
    public final void queueInfoPrompt(String name, String extra) {
        AudioMixer item;
        (item = new AudioMixer()).leftLabel = strings.translate("Y");
        item.rightLabel = strings.translate("N");
        item.text = (new StringBuffer()).append(strings.translate("IN1")).append("\n").append(name).append(" !").append("\n")
                .append(strings.translate("IN2")).toString();
        item.screen = this.dialog;
        item.timeout = 0;
        item.displaceable = false;
        item.kind = 13;
        item.extraText = extra;
        // Locked so the scan and the insert see the same queue contents.
        synchronized (this.dialogQueue) {
            // Insert behind any entries at the head of the queue that must not be displaced
            int index;
            // The loop stops at the first displaceable entry. With queue [warning (not
            // displaceable), notice], index ends at 1 and the prompt goes between them.
            for (index = 0; index < this.dialogQueue.size()
                    && !((AudioMixer) this.dialogQueue.elementAt(index)).displaceable; ++index) {
                AudioMixer other;
                System.out.println((new StringBuffer()).append("undisplacable ism found in queue at index=").append(index)
                        .append(" , type=").append((other = (AudioMixer) this.dialogQueue.elementAt(index)).kind).toString());
            }
            // Diagnostic output of the queue size and the chosen index.
            System.out.println((new StringBuffer()).append("vecInfoScreenQueue=").append(this.dialogQueue.size())
                    .append("   inserting Infoscreen at index=").append(index).toString());
            this.dialogQueue.insertElementAt(item, index);
            // Only when the prompt became the head does the screen change; otherwise the current
            // head stays visible.
            if (index == 0) {
                this.showCurrentDialog();
            }

        }
    }

    /**
     * Y/N prompt naming the player from currentUnitIndex, which is 1-based like the other player
     * indexes. The 20-second timeout turns on auto selection.
     */
    public final void queueReconnectPrompt() {
        AudioMixer item;
        (item = new AudioMixer()).leftLabel = strings.translate("Y");
        item.rightLabel = strings.translate("N");
        item.text = (new StringBuffer()).append(strings.translate("RE1")).append("\n")
                .append(this.playerNames[this.currentUnitIndex() - 1]).append("\n").append(strings.translate("RE2")).toString();
        item.screen = this.dialog;
        item.mode = 2;
        item.timeout = 20;
        item.kind = 14;
        // Appended, but showCurrentDialog is still called. That re-lays out whatever is at the
        // head, which is this prompt only if the queue was empty.
        this.dialogQueue.addElement(item);
        this.showCurrentDialog();
    }

    /**
     * Kind 10 uses alertScreen and takes its lines from chatLines2 rather than from text, so no
     * text is set.
     */
    public final void queueSendPrompt() {
        AudioMixer item;
        (item = new AudioMixer()).leftLabel = strings.translate("SEN");
        item.screen = this.alertScreen;
        item.timeout = 0;
        item.kind = 10;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Kind 11 notice whose lines come from messageTexts; it has no labels and no timeout.
     */
    public final void queueSendNotice() {
        AudioMixer item;
        (item = new AudioMixer()).screen = this.alertScreen;
        item.timeout = 0;
        item.kind = 11;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Same as queueSendPrompt but kind 35 and mode 1; both share the chatLines2 layout.
     */
    public final void queueSendConfirm() {
        AudioMixer item;
        (item = new AudioMixer()).leftLabel = strings.translate("SEN");
        item.screen = this.alertScreen;
        item.mode = 1;
        item.timeout = 0;
        item.kind = 35;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Kind 36 shares the messageTexts layout with kind 11.
     */
    public final void showHelp() {
        AudioMixer item;
        (item = new AudioMixer()).screen = this.alertScreen;
        item.timeout = 0;
        item.kind = 36;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Appended through enqueueDialog, so the LDI message waits for any dialog already showing.
     */
    public final void queueLoadDialog() {
        AudioMixer item;
        (item = new AudioMixer()).leftLabel = strings.translate("OK");
        item.rightLabel = null;
        item.text = strings.translate("LDI");
        item.screen = this.dialog;
        item.timeout = 0;
        item.kind = 32;
        this.enqueueDialog(item);
    }

    /**
     * Text is the RRB message followed by buddyNames[buddySlot]; buddySlot must index a valid name
     * when this is called.
     */
    public final void queueDeleteConfirm() {
        AudioMixer item;
        (item = new AudioMixer()).leftLabel = strings.translate("Y");
        item.rightLabel = strings.translate("N");
        item.text = (new StringBuffer()).append(strings.translate("RRB")).append("\n")
                .append(this.buddyNames[this.buddySlot]).toString();
        item.screen = this.dialog;
        item.timeout = 0;
        item.kind = 7;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Text is built once from countdown, for example the SUD message, "\n", then "30 " and the SEC
     * label for a countdown of 30. The 5-second timeout enables auto selection.
     */
    public final void queueSuddenTimeout() {
        AudioMixer item;
        (item = new AudioMixer()).leftLabel = strings.translate("OK");
        item.rightLabel = null;
        item.text = (new StringBuffer()).append(strings.translate("SUD")).append("\n")
                .append(Integer.toString(countdown)).append(" ").append(strings.translate("SEC")).append("\n").toString();
        item.screen = this.dialog;
        item.timeout = 5;
        item.kind = 15;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Y/N question with the SU2 message, kind 16.
     */
    public final void queueSaveConfirm() {
        AudioMixer item;
        (item = new AudioMixer()).leftLabel = strings.translate("Y");
        item.rightLabel = strings.translate("N");
        item.text = strings.translate("SU2");
        item.screen = this.dialog;
        item.timeout = 0;
        item.kind = 16;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Kind 17 has no text; showCurrentDialog lays it out from currentLabels and sizes the box to
     * the widest label.
     */
    public final void queueSaveNotice() {
        AudioMixer item;
        (item = new AudioMixer()).screen = this.dialog;
        item.timeout = 0;
        item.kind = 17;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Y/N question with the SU1 message and mode 1, kind 18.
     */
    public final void queueSaveRetry() {
        AudioMixer item;
        (item = new AudioMixer()).leftLabel = strings.translate("Y");
        item.rightLabel = strings.translate("N");
        item.text = strings.translate("SU1");
        item.screen = this.dialog;
        item.mode = 1;
        item.timeout = 0;
        item.kind = 18;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * OK-only message with SU3, kind 19.
     */
    public final void queueSaveFailed() {
        AudioMixer item;
        (item = new AudioMixer()).leftLabel = strings.translate("OK");
        item.text = strings.translate("SU3");
        item.screen = this.dialog;
        item.timeout = 0;
        item.kind = 19;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * OK-only message, the SU4 message followed by the TRY message, kind 20.
     */
    public final void queueSaveError() {
        AudioMixer item;
        (item = new AudioMixer()).leftLabel = strings.translate("OK");
        item.text = (new StringBuffer()).append(strings.translate("SU4")).append(" ").append(strings.translate("TRY")).toString();
        item.screen = this.dialog;
        item.timeout = 0;
        item.kind = 20;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Shows PhotonClient.appId and PhotonClient.region under translated labels, with one OK key,
     * as kind 21.
     */
    public final void queueUserInfo() {
        AudioMixer item;
        (item = new AudioMixer()).leftLabel = strings.translate("OK");
        item.text = (new StringBuffer())
                .append(strings.translate("SU6")).append(":\n")
                .append(": ").append(PhotonClient.appId).append("\n")
                .append(strings.translate("SU8")).append(": ").append(PhotonClient.region).toString();
        item.screen = this.dialog;
        item.timeout = 0;
        item.kind = 21;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * OK-only message with DCO, kind 47.
     */
    public final void queueDcoNotice() {
        AudioMixer item;
        (item = new AudioMixer()).leftLabel = strings.translate("OK");
        item.text = strings.translate("DCO");
        item.screen = this.dialog;
        item.timeout = 0;
        item.kind = 47;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Quotes the stored playerName between the USN and LI1 messages, then adds TRY, kind 24.
     */
    public final void queueUserNameError() {
        AudioMixer item;
        (item = new AudioMixer()).leftLabel = strings.translate("OK");
        item.text = (new StringBuffer()).append(strings.translate("USN")).append(" '")
                .append(this.playerName).append("' ").append(strings.translate("LI1")).append(" ")
                .append(strings.translate("TRY")).toString();
        item.screen = this.dialog;
        item.timeout = 0;
        item.kind = 24;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Same pattern as queueUserNameError but quotes password under the PWD label, kind 46.
     */
    public final void queuePasswordError() {
        AudioMixer item;
        (item = new AudioMixer()).leftLabel = strings.translate("OK");
        item.text = (new StringBuffer()).append(strings.translate("PWD")).append(" '")
                .append(this.password).append("' ").append(strings.translate("LI1")).append(" ")
                .append(strings.translate("TRY")).toString();
        item.screen = this.dialog;
        item.timeout = 0;
        item.kind = 46;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Quoted playerName followed by the LI2 and TRY messages, kind 25.
     */
    public final void queueLoginError() {
        AudioMixer item;
        (item = new AudioMixer()).leftLabel = strings.translate("OK");
        item.text = (new StringBuffer()).append("'").append(this.playerName).append("' ")
                .append(strings.translate("LI2")).append(" ").append(strings.translate("TRY")).toString();
        item.screen = this.dialog;
        item.timeout = 0;
        item.kind = 25;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Y/N question with the quoted playerName and the LI3 message, kind 26.
     */
    public final void queueLoginConfirm() {
        AudioMixer item;
        (item = new AudioMixer()).leftLabel = strings.translate("Y");
        item.rightLabel = strings.translate("N");
        item.text = (new StringBuffer()).append("'").append(this.playerName).append("' ")
                .append(strings.translate("LI3")).toString();
        item.screen = this.dialog;
        item.timeout = 0;
        item.kind = 26;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Y/N question listing the LI4 message and the current playerName and password on separate
     * lines, kind 27.
     */
    public final void openOptions() {
        AudioMixer item;
        (item = new AudioMixer()).leftLabel = strings.translate("Y");
        item.rightLabel = strings.translate("N");
        item.text = (new StringBuffer()).append(strings.translate("LI4")).append("\n")
                .append(strings.translate("USN")).append(": ")
                .append(this.playerName).append("\n").append(strings.translate("PWD")).append(": ")
                .append(this.password).toString();
        item.screen = this.dialog;
        item.timeout = 0;
        item.kind = 27;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Like openOptions with the LI2 message as an extra first line, kind 28.
     */
    public final void queueLoginFullDetails() {
        AudioMixer item;
        (item = new AudioMixer()).leftLabel = strings.translate("Y");
        item.rightLabel = strings.translate("N");
        item.text = (new StringBuffer()).append(strings.translate("LI2")).append("\n")
                .append(strings.translate("LI4")).append("\n")
                .append(strings.translate("USN")).append(": ")
                .append(this.playerName).append("\n").append(strings.translate("PWD")).append(": ")
                .append(this.password).toString();
        item.screen = this.dialog;
        item.timeout = 0;
        item.kind = 28;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Y/N question with the RLO message; mode is set to 0 explicitly, kind 41.
     */
    public final void queueRelogConfirm() {
        AudioMixer item;
        (item = new AudioMixer()).leftLabel = strings.translate("Y");
        item.rightLabel = strings.translate("N");
        item.text = strings.translate("RLO");
        item.screen = this.dialog;
        item.mode = 0;
        item.timeout = 0;
        item.kind = 41;
        this.dialogQueue.insertElementAt(item, 0);
        this.showCurrentDialog();
    }

    /**
     * Appends item and shows it at once only if it is now the sole entry. Otherwise it appears
     * after the entries ahead of it are removed by clearMenuPending.
     */
    public final void enqueueDialog(AudioMixer item) {
        this.dialogQueue.addElement(item);
        if (this.dialogQueue.size() == 1) {
            this.showCurrentDialog();
        }

    }

    /**
     * Closes the shown entry. It removes index 0, resets readyCount and actionState2, and then
     * either shows the next entry or, on an empty queue, resets the dialog flags and soft keys.
     * Calling it on an empty queue skips the removal and takes the reset path.
     */
    public final void clearMenuPending() {
        synchronized (this.dialogQueue) {
            if (this.dialogQueue.size() > 0) {
                this.dialogQueue.removeElementAt(0);
            }

            readyCount = 0;
            actionState2 = 0;
            // Another queued entry becomes the head, so showing it replaces the dialog without
            // closing the screen.
            if (this.dialogQueue.size() > 0) {
                this.showCurrentDialog();
            } else {
                autoPlay = false;
                dialogVisible = false;
                autoSelectEnabled = true;
                // Cleared before updateSoftKeys so that method skips its per-entry checks and
                // selection clearing.
                audioMixer = null;
                this.updateSoftKeys();
                // Same rule as in showCurrentDialog: delay 0 or 16 sets fadeOut, anything else
                // sets needsClose.
                if (delay == 0) {
                    fadeOut = true;
                } else if (delay == 16) {
                    fadeOut = true;
                } else {
                    needsClose = true;
                }
            }
        }
    }

    /**
     * Sets soft key state from gameMode, then looks at the shown entry's kind. For the listed
     * kinds it returns and keeps the selection; for any other kind, and only when an entry is
     * shown, it calls clearSelection. Modes 0, 18, 23 and 32 change only the two flags, so the
     * earlier labels stay.
     */
    public final void updateSoftKeys() {
        switch (gameMode) {
            case 0:
                isConnecting = false;
                isTickRunning = false;
                break;
            case 1:
            case 4:
            case 6:
            case 8:
            case 28:
                statusText = " ";
                isConnecting = false;
                backLabel = strings.translate("BCK");
                isTickRunning = true;
                break;
            case 2:
                isConnecting = false;
                backLabel = strings.translate("LOT");
                isTickRunning = true;
                break;
            // In mode 3 the selection is cleared while a dialog is visible. Otherwise
            // updateStartState runs; the final switch may still clear the selection for the shown
            // entry's kind.
            case 3:
                coinCount = playerCount2;
                this.statusText = strings.translate("STG");
                backLabel = strings.translate("BCK");
                if (dialogVisible) {
                    this.clearSelection();
                    break;
                }
                this.updateStartState();
                break;
            case 9:
            case 10:
                // Only a kind 42 entry turns on isConnecting in these modes, with TOP or YUR
                // chosen by isNameVisible.
                if (audioMixer != null && audioMixer.kind == 42) {
                    isConnecting = true;
                    if (this.isNameVisible) {
                        this.statusText = strings.translate("TOP");
                    } else {
                        this.statusText = strings.translate("YUR");
                    }
                } else {
                    isConnecting = false;
                }
                backLabel = strings.translate("BCK");
                isTickRunning = true;
                break;
            case 11:
            case 12:
            case 13:
            case 31:
                isConnecting = true;
                isTickRunning = false;
                statusText = strings.translate("CAN");
                break;
            case 15:
                statusText = strings.translate("EDT");
                isConnecting = true;
                isTickRunning = true;
                break;
            case 16:
                statusText = strings.translate("EDT");
                isConnecting = true;
                isTickRunning = true;
                break;
            case 18:
            case 32:
                isConnecting = false;
                isTickRunning = false;
                break;
            case 19: // MENU_PAGE_MAIN_BUDDY_LIST
                // The ADB label and isConnecting are set only while a kind 6 entry is shown.
                // Otherwise isConnecting keeps its previous value.
                if (audioMixer != null && audioMixer.kind == 6) {
                    System.out.println("menuChange()MENU_PAGE_MAIN_BUDDY_LIST softKeyleft enabled");
                    statusText = strings.translate("ADB");
                    isConnecting = true;
                }
                backLabel = strings.translate("BCK");
                isTickRunning = true;
                break;
            case 23:
                isConnecting = false;
                isTickRunning = false;
                break;
            case 24:
                // invitationList must be non-null here; with no invitations the STG label is not
                // set.
                if (invitationList.size() > 0) {
                    isConnecting = true;
                    statusText = strings.translate("STG");
                } else {
                    isConnecting = false;
                }
                isTickRunning = true;
                backLabel = strings.translate("BCK");
                break;
            case 25:
                isConnecting = false;
                isTickRunning = true;
                break;
            case 30:
                isConnecting = false;
                backLabel = strings.translate("BCK");
                isTickRunning = true;
                break;
            case 33:
                isConnecting = true;
                isTickRunning = true;
                statusText = strings.translate("MEN");
                backLabel = strings.translate("STS");
                break;
            case 34:
                isConnecting = false;
                isTickRunning = true;
                backLabel = strings.translate("CAN");
                break;
            default:
                isConnecting = false;
                isTickRunning = true;
                break;
        }
        // Runs after the mode switch, so in mode 3 clearSelection can run twice for the same
        // dialog.
        if (audioMixer != null) {
            switch (audioMixer.kind) {
                case 3:
                case 6:
                case 8:
                case 9:
                case 10:
                case 11:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 42:
                case 43:
                    return;
                default:
                    this.clearSelection();
                    break;
            }
        }
    }

    /**
     * Lays out the head entry. It copies the mode, resets readyCount, updates soft keys, wraps or
     * assigns the lines, then sizes and places the box. It also sets the auto-select timer and the
     * closing flag. On an empty queue it clears audioMixer and dialogVisible instead.
     */
    public final void showCurrentDialog() {
        synchronized (this.dialogQueue) {
            if (this.dialogQueue.size() > 0) {
                if (!isHost && gameState != 0) {
                    autoPlay = true;
                }

                // The head stays in the queue; only clearMenuPending removes it.
                audioMixer = (AudioMixer) this.dialogQueue.firstElement();
                dialogMode = audioMixer.mode;
                readyCount = 0;
                int maxWidth = 0;
                // Called after audioMixer is set, because its last switch reads the new entry's
                // kind.
                this.updateSoftKeys();
                switch (audioMixer.kind) {
                    case 2:
                    case 29:
                    case 30:
                        this.clearMessages();
                        break;
                    case 31:
                        // slot is 1-based, so slot 2 checks frozen[1]. A warning for a frozen
                        // player is removed at once through clearMenuPending, which shows the next
                        // entry or resets the dialog state.
                        if (frozen[audioMixer.slot - 1]) {
                            this.clearMenuPending();
                        }
                        break;
                    default:
                        break;
                }
                // Lay out the dialog's lines and box size for the current entry
                switch (audioMixer.kind) {
                    case 6:
                        // With listMode 0 the box is as wide as the first wrapped line, not the
                        // widest one.
                        if (this.listMode == 0) {
                            this.dialogLines = wrapText(audioMixer.text, 310, audioMixer.screen);
                            dialogWidth = audioMixer.screen.stringWidth(this.dialogLines[0]);
                        } else {
                            this.dialogLines = this.buddyNames;
                            lineCount = this.dialogLines.length;
                            for (int index = 0; index < lineCount; index++) {
                                int width;
                                if ((width = audioMixer.screen.stringWidth(this.dialogLines[index])) > maxWidth) {
                                    maxWidth = width;
                                }
                            }
                            // Example: icon width 16, lineHeight 20, widest name 100 gives 8 + 20
                            // + 100 = 128, so dialogX = 160 - 64 = 96.
                            dialogWidth = (iconImage.getWidth() >> 1) + lineHeight + maxWidth;
                        }
                        lineCount = this.dialogLines.length;
                        visibleLineCount = (contentBottom - contentY) / lineHeight;
                        dialogX = 160 - (dialogWidth >> 1);
                        break;
                    case 10:
                    case 35:
                        lineCount = this.chatLines2.size();
                        // One row is kept free below the chat lines. With contentY 20,
                        // contentBottom 220 and lineHeight 20 this gives 10 - 1 = 9 visible lines.
                        visibleLineCount = (contentBottom - contentY) / lineHeight - 1;
                        dialogWidth = 310;
                        dialogX = 5;
                        break;
                    case 11:
                    case 36:
                        this.dialogLines = this.messageTexts;
                        lineCount = this.dialogLines.length;
                        visibleLineCount = (contentBottom - contentY) / lineHeight;
                        // At 320 wide the centring gives dialogX = 0, the full width.
                        dialogWidth = 320;
                        dialogX = 160 - (dialogWidth >> 1);
                        break;
                    case 17:
                        this.dialogLines = this.currentLabels;
                        lineCount = this.dialogLines.length;
                        visibleLineCount = (contentBottom - contentY) / lineHeight;
                        for (int index = 0; index < lineCount; index++) {
                            int width;
                            // Measured with the dialog renderer, whatever screen the entry names.
                            if ((width = this.dialog.stringWidth(this.dialogLines[index])) > maxWidth) {
                                maxWidth = width;
                            }
                        }
                        dialogWidth = maxWidth;
                        dialogX = 160 - (dialogWidth >> 1);
                        break;
                    default:
                        // Wrapped to 310 pixels and placed at x 5, which leaves a 5-pixel margin
                        // on each side of a 320-wide area.
                        this.dialogLines = wrapText(audioMixer.text, 310, audioMixer.screen);
                        lineCount = this.dialogLines.length;
                        // One line is reserved for the left soft key label
                        if (audioMixer.leftLabel != null) {
                            visibleLineCount = (contentBottom - contentY) / lineHeight - 1;
                        } else {
                            visibleLineCount = (contentBottom - contentY) / lineHeight;
                        }
                        dialogWidth = 310;
                        dialogX = 5;
                        break;
                }
                // Center the box vertically when all lines fit, otherwise fill the content area
                if (visibleLineCount >= lineCount && !audioMixer.alignTop) {
                    if (audioMixer.leftLabel != null) {
                        // Multiplication binds tighter than the shift. Three lines of 20 pixels
                        // with a left label give 120 - (80 >> 1) = 80, and a height of 60.
                        dialogY = 120 - ((lineCount + 1) * lineHeight >> 1);
                    } else {
                        dialogY = 120 - (lineCount * lineHeight >> 1);
                    }
                    dialogHeight = lineCount * lineHeight;
                } else {
                    // When lines overflow, the box starts at contentY and is only as tall as the
                    // visible rows.
                    dialogY = contentY;
                    dialogHeight = visibleLineCount * lineHeight;
                }
                // These flags are only ever set true here; an entry keeps them once it has
                // overflowed.
                if (lineCount > visibleLineCount) {
                    audioMixer.scrollable = true;
                    audioMixer.scrollbarVisible = true;
                }
                // A timeout of 0 means the entry waits for the user; any other value starts the
                // countdown from that value, such as 10 for a timeout warning.
                if (audioMixer.timeout == 0) {
                    autoSelectEnabled = false;
                } else {
                    autoSelectEnabled = true;
                    autoSelectTimer = audioMixer.timeout;
                }
                // With a non-zero delay and either status view shown, the menu is switched before
                // the dialog becomes visible.
                if (delay != 0 && (this.isAltStatusShown || this.isStatusShown)) {
                    this.switchMenu((byte) 33, (byte) 0, (byte) 0, (byte) 10);
                }
                dialogVisible = true;
                // Mirrors the closing rule in clearMenuPending, so opening and closing use the
                // same flag for a given delay.
                if (delay != 0 && delay != 16) {
                    needsClose = true;
                } else {
                    fadeOut = true;
                }
            } else {
                // Reached only on an empty queue; updateSoftKeys then sees no entry and skips
                // clearSelection.
                audioMixer = null;
                dialogVisible = false;
                this.updateSoftKeys();
            }
        }
    }
}
