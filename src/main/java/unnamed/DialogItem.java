package unnamed;

/**
 * One queued modal box: its text, up to two soft-key labels, the font it is drawn with, the kind
 * that handleDialogAction acts on and the seconds before it answers by itself. The head of the
 * canvas's dialogQueue is shown by paintInfoScreen.
 */
public final class DialogItem {
	public String text;
	public String leftLabel;
	public String rightLabel;
	public TextRenderer renderer;
	public int kind;
	// Seconds before the selected button answers by itself; 0 waits for a key
	public int timeout;
	// The button selected at first: 1 left, 2 right
	public byte selectedButton;
	public boolean centered;
	// May be pushed back behind a new prompt
	public boolean displaceable = true;
	public boolean alignTop;
	public boolean scrollable;
	public boolean upArrowVisible;
	public boolean downArrowVisible;
	// 1-based player slot, for the kick prompt
	public byte slot;
	// Room or player name the answer needs
	public String extraText;
}
