package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * The list of the user's email accounts, kept on the server and mirrored in RMS. Requests: 5 lists
 * the accounts, 6 adds one (AddAccountForm waits for the reply), 7 deletes one.
 */
public final class EmailAccounts extends ItemListScreen {
	public static EmailAccounts instance;

	/** Accounts waiting for their add reply, by request id. */
	public Hashtable pendingRequests = new Hashtable();

	private EmailAccounts() {
		super(LocalizedStrings.getString("ACCOUNT_LIST"), 2, -1, 1);
		instance = this;

		newCommand = new Command(LocalizedStrings.getString("ADD_ACCOUNT"), Command.SCREEN,
			newCommand.getPriority());

		updateCommands();
	}

	public static final synchronized EmailAccounts getInstance() {
		if (instance == null) new EmailAccounts();
		return instance;
	}

	public final SelectableItem loadItem(int row) {
		return new EmailAccount(row);
	}

	public final void onModeChanged(boolean hasSelection) {
	}

	public final boolean handleCommand(Command c, Displayable d) {
		return false;
	}

	/**
	 * Removes the account from the list and the store; with syncToServer the server deletes it
	 * too.
	 */
	public final void onItemUpdated(SelectableItem item, boolean syncToServer) {
		if (!(item instanceof EmailAccount)) return;

		deleteRecord((DataBuffer) item);
		removeItem(item);
		if (syncToServer) {
			Vector items = new Vector();
			items.addElement(item);
			sendRequest((byte) 7, items, null, 1);
		}
	}

	public final void onItemSelected(SelectableItem item) {
		if (!(item instanceof EmailAccount)) return;
		AddAccountForm.create().setAccount((EmailAccount) item);
	}

	public final void onNewItem() {
		AddAccountForm.create().show();
	}

	public final void sendRequest(byte type, Vector items, String id, int mode) {
		MORANGE.instance.network.sendPacket(id, "EMAIL_SERVICE", (byte) 0, ".mail", mode,
			new ControlPacket(type, items));
	}

	/** After a login: asks the server for the account list. */
	public final void onLoggedIn() {
		sendRequest((byte) 5, null, null, 0);
	}

	/** Replies 5 (the account list) and 6 (the result of an add). */
	public final void onResponse(byte serviceType, String service, String instanceId, ContentSink res) {
		ControlPacket packet = (ControlPacket) res;
		Vector items = packet.items;
		if (packet.type == 5) {
			if (store != null) store.openStores();
			// Accounts the server no longer has go; the others are kept.
			for (int i = 0; i < allItems.size(); i++) {
				EmailAccount account = (EmailAccount) allItems.elementAt(i);
				boolean found = false;
				for (int j = 0; j < items.size() && !found; j++) {
					found = account.handleAction((SelectableItem) items.elementAt(j), 2);
				}
				if (!found) {
					onItemUpdated(account, false);
					i--;
				}
			}
			for (int i = 0; i < items.size(); i++) {
				EmailAccount account = (EmailAccount) items.elementAt(i);
				if (findItem(account) == null) insertItem(account);
			}
			if (store != null) store.closeStores();
			updateRows();
		} else if (packet.type == 6) {
			EmailAccount account = (EmailAccount) pendingRequests.remove(instanceId);
			if (account == null) return;
			account.setByte((byte) 1, ((EmailAccount) items.elementAt(0)).getByte((byte) 1));
			if (account.getByte((byte) 1) == 0) {
				insertItem(account);
			}
			synchronized (account) {
				account.notifyAll();
			}
			updateRows();
		}
	}
}
