package unnamed;

/**
 * Shows the saved messages of one sender's ChatRecord.
 */
public final class ChatHistory extends AppController {

	public static ChatHistory instance;

	private ChatHistory() {
		super(LocalizedStrings.getString("HISTORY"), null, true, false);
	}

	public static final synchronized ChatHistory getInstance() {
		if (instance == null) instance = new ChatHistory();
		return instance;
	}

	/** The record of this sender, its messages read from the store; nothing when there is none. */
	public final void show(String sender) {
		ChatRecord lookup = new ChatRecord(-1);
		lookup.sender = sender;
		ChatRecord record = (ChatRecord) ChatHistoryScreen.getInstance().findItem(lookup);
		if (record == null) {
			BaseScreen.canvas.currentScreen.showDialog(LocalizedStrings.getString("HISTORY"), LocalizedStrings.getString("NO_ITEM_IN_LIST"), 1);
			return;
		}
		ChatHistoryScreen.getInstance().loadRecordData(record);
		clearLines();
		setTitle(sender + " " + DateTimeFormat.formatDateTimeNoDay(record.timestamp));
		showScreen();
		for (int i = 0; i < record.messages.size(); i++)
			addText((String) record.messages.elementAt(i));
	}
}
