/*
 * Builds the single history list through getInstance and loads each row as a ChatRecord by its
 * index. An update of any row deletes it, and a selected record opens by its sender in
 * ChatHistory.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Singleton list of the saved chats (ChatRecord), one per sender. Opening one shows
 * its messages; Delete removes it from the store.
 */
public final class ChatHistoryScreen extends ItemListScreen {

	public static ChatHistoryScreen instance;

	private ChatHistoryScreen() {
		super(LocalizedStrings.getString("HISTORY"), 2, 0, 1);
		// The constructor stores itself, so getInstance only has to trigger construction and never
		// assigns instance.
		instance = this;
		newCommand = null;
		updateCommands();
		updateRows();
	}

	public static final synchronized ChatHistoryScreen getInstance() {
		if (instance == null) new ChatHistoryScreen();
		return instance;
	}

	public final SelectableItem loadItem(int i) {
		return new ChatRecord(i);
	}

	public final boolean handleCommand(Command c, Displayable d) {
		return false;
	}

	/**
	 * The delete flag is not read: the record leaves the store first, then the list.
	 */
	public final void onItemUpdated(SelectableItem item, boolean delete) {
		deleteRecord((DataBuffer) item);
		removeItem(item);
	}

	public final void onItemSelected(SelectableItem item) {
		if (item instanceof ChatRecord)
			ChatHistory.getInstance().show(((ChatRecord) item).sender);
	}

	public final void onNewItem() {
	}

	public final void onModeChanged(boolean hasSelection) {
	}
}
