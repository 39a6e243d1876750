/*
 * Implements each GameListener callback by appending a short line of text to calls, so a test can
 * compare the order and arguments of callbacks as one string. take returns the list's toString and
 * empties it, so the next check sees only new calls. For example, a login and then a ping with
 * code 0 give "[login 0, ping 0]".
 */
package unnamed;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/** A GameListener that writes down each callback with its arguments. */
public final class RecordingListener implements GameListener {

    public final Vector calls = new Vector();

    private void add(String call) {
        calls.addElement(call);
    }

    public String take() {
        String all = calls.toString();
        calls.removeAllElements();
        return all;
    }

    public void handleEvent(int code, Hashtable data) {
        // Copying the Hashtable into a TreeMap prints keys in sorted order, so the text does not
        // depend on hash order.
        add("event " + code + " " + new java.util.TreeMap(data));
    }

    public void onGameStateChange(int state, int cause) {
        add("state " + state + " " + cause);
    }

    public void handleReturnCode(int rc, byte b) {
        // Only the return code is written; the byte argument is dropped.
        add("login " + rc);
    }

    public void onLogoutReturn(int rc) {
        add("logout " + rc);
    }

    public void onSubmitScoreReturn(int rc, String info) {
        add("status " + rc + " " + info);
    }

    public void onScoresReturn(int rc, String[] rows) {
        add("scores " + rc + " " + Arrays.asList(rows));
    }

    public void handleNewGameReturn(int rc, String[] rows) {
        add("game " + rc);
    }

    public void onGameListReturn(int rc, String[] list) {
        add("offers " + rc);
    }

    public void onResubscribeReturn(int rc) {
        add("renew " + rc);
    }

    public void onPingReturn(int rc) {
        add("ping " + rc);
    }

    public void handleBuddyGetListReturn(int rc, byte count, byte b, String[] names, byte[] flags, String[] a, String[] c) {
        // Of the list reply, only rc, count, names and flags are recorded, and flags is printed as
        // numbers.
        add("buddies " + rc + " " + count + " " + Arrays.asList(names) + " " + Arrays.toString(flags));
    }

    public void handleBuddySetReturn(int rc, String name, byte type, String id, String text, String[] args) {
        // A null args array is written as null instead of a list.
        add("buddy " + rc + " " + name + " " + type + " " + (args == null ? null : Arrays.asList(args)));
    }

    public void showSecondsWait(int rc, short seconds) {
        add("wait " + rc + " " + seconds);
    }

    public void onAbortMatchmakingReturn(int type, boolean ok) {
        add("abort " + type + " " + ok);
    }
}
