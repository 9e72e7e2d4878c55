/*
 * Runs the contact list as a single shared screen. Contacts live in the inherited item list and
 * record store, and changes are mirrored to a server over the ".cntc" channel. Server packets pass
 * through readMessage and onMessage into processResponse, which inserts, updates or removes local
 * entries. Presence changes go through refreshItem, which keeps pendingChanges ordered for the
 * summary rows that fillRows writes into the vector given to setItems. Phone import runs in
 * runTask, which blocks on a lock while onPhoneContact merges each record. The commands shown
 * depend on selection mode and on whether a picker callback is waiting.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ContactsScreen extends ItemListScreen implements ContentView,
		ItemHandler, ProtocolHandler, Listener, ImageSource, PhoneContactListener {
	public static ContactsScreen instance;
	/**
	 * Sentinel compared by identity. It travels as the data of the import confirmation dialog and
	 * then as the task argument to runTask.
	 */
	private static final Object importTask = new Object();
	private MORANGE app;
	private Command writeEmailCommand;
	private Command callCommand;
	private Command selectCommand;
	private Command spacerCommand;
	private Command addFriendCommand;
	private Command importCommand;
	/**
	 * Callback waiting for a chosen contact. While non-null the screen is in picker mode: Select
	 * replaces Delete and FIRE picks. pickContact and goBack both clear it.
	 */
	private ItemCallback contactPicker;
	private Vector listItems;
	/**
	 * Online contacts ordered by most recent change, newest at the end. refreshItem removes an
	 * item before re-adding it, so there are no duplicates.
	 */
	private Vector pendingChanges = new Vector();
	/**
	 * Set when the server reports an approved contact. While true, getImage returns the indicator
	 * and dispose opens the screen. load resets it.
	 */
	private boolean hasNewItems = false;
	/**
	 * Non-null only during an import in runTask. It maps both e-mail and name to existing
	 * contacts.
	 */
	private Hashtable contactIndex;
	/**
	 * addedCount and updatedCount are reset at the start of each import and reported in its
	 * summary.
	 */
	private int addedCount;
	private int updatedCount;

	private ContactsScreen() {
		super(LocalizedStrings.getString("CONTACTS"), 1, -1, 1);
		// Assigned before the rest of setup. getInstance is synchronized but reentrant, so a
		// nested call on this thread returns this object rather than building a second one.
		instance = this;
		app = MORANGE.instance;
		listItems = null;
		super.defaultCommand = new Command(LocalizedStrings.getString("OPEN"),
				Command.SCREEN, 1);
		writeEmailCommand = new Command(LocalizedStrings
				.getString("WRITE_EMAIL"), Command.SCREEN, 2);
		callCommand = new Command(LocalizedStrings.getString("CALL"),
				Command.SCREEN, 3);
		// These priorities sit just below Back. If Back has priority 10, the spacer gets 7, Add
		// friend 8 and Import 9, so they are ordered before Back.
		spacerCommand = new Command("-", Command.SCREEN, super.backCommand
				.getPriority() - 3);
		addFriendCommand = new Command(LocalizedStrings
				.getString("ADD_FRIEND"), Command.SCREEN,
				super.backCommand.getPriority() - 2);
		// Stays null when the device has no PIM support, so the import option is never offered.
		importCommand = PimSupport.isSupported() ? new Command(LocalizedStrings
				.getString("IMPORT"), Command.SCREEN,
				super.backCommand.getPriority() - 1) : null;
		selectCommand = new Command(LocalizedStrings.getString("SELECT"),
				Command.SCREEN, 0);
		updateCommands();
		updateRows();
		// Registers for incoming ".cntc" packets, the same channel that sendUpdate and onLoggedIn
		// send on.
		app.network.dispatcher.registerProcessor(".cntc", this);
		Registry.register(this);
		ContactModule.init();
		ContactScreen.getInstance();
		BaseScreen.addStatusIcon(this);
	}

	public static final synchronized ContactsScreen getInstance() {
		if (instance == null)
			new ContactsScreen();
		return instance;
	}

	/**
	 * Rebuilds an entry from a stored record id. Entries created in memory elsewhere use -1
	 * instead.
	 */
	public final SelectableItem loadItem(int recordId) {
		return new ContactEntry(recordId);
	}

	/**
	 * Receives one imported record. Any null field drops the whole record. With the index, field 3
	 * is looked up first, then field 2. Without it, findItem decides. A match takes the imported
	 * fields (its server id, type and flags stay) and is batched; otherwise a new contact is inserted.
	 */
	public final void onPhoneContact(String name, String email, String mobile,
			String office, String home) {
		if (name == null || email == null || mobile == null
				|| office == null || home == null)
			return;

		ContactEntry newItem = new ContactEntry(-1);
		// The field slots are 3 name, 2 e-mail, 4 mobile, 6 office and 5 home. onModeChanged,
		// pickContact and the index in runTask read the same slots.
		newItem.setString((byte) 3, name);
		newItem.setString((byte) 2, email);
		newItem.setString((byte) 4, mobile);
		newItem.setString((byte) 6, office);
		newItem.setString((byte) 5, home);
		ContactEntry item = null;
		if (contactIndex == null)
			item = (ContactEntry) findItem(newItem);
		else {
			if (!StringUtil.isEmpty(name))
				item = (ContactEntry) contactIndex.get(name);
			if (item == null && !StringUtil.isEmpty(email))
				item = (ContactEntry) contactIndex.get(email);
		}

		if (item == null) {
			insertItem(newItem);
			addedCount++;
		} else {
			item.copyMasked(newItem);
			saveRecord(item, true);
			updatedCount++;
		}
		// Shows a running total. For example, 3 added plus 2 updated displays "(5)".
		setProgressText(LocalizedStrings.getString("IMPORTING_PHONE_CONTACTS")
				+ " (" + (addedCount + updatedCount) + ")");
	}

	/**
	 * Only the import confirmation is handled here: it is recognised by identity with the importTask
	 * sentinel, and every other command goes to the superclass. The order is: build the name
	 * index, open the stores, start the import, block on pimLock, close the stores, then drop the
	 * index.
	 */
	public final void runTask(Object command) {
		if (command != importTask) {
			super.runTask(command);
			return;
		}
		if (!PimSupport.isSupported())
			return;

		// A fresh lock for each import, so a notify left over from an earlier run cannot release
		// this one.
		Object pimLock = new Object();
		ContactImporter importer = PimSupport.createImporter();
		if (importer == null)
			return;

		addedCount = 0;
		updatedCount = 0;
		// Collecting garbage first makes the free-memory check below reflect memory that is
		// actually usable.
		System.gc();
		// index existing contacts by e-mail and name only when memory allows
		if (Runtime.getRuntime().freeMemory() > super.allItems.size() * 100) {
			// The budget is about 100 bytes per contact: 500 contacts need more than 50000 free
			// bytes. Otherwise contactIndex stays null and onPhoneContact falls back to findItem.
			contactIndex = new Hashtable();
			for (int i = 0; i < super.allItems.size(); i++) {
				ContactEntry contact = (ContactEntry) super.allItems.elementAt(i);
				String email = contact.getString((byte) 2);
				String name = contact.getString((byte) 3);
				if (!StringUtil.isEmpty(email))
					contactIndex.put(email, contact);
				// Name is put after e-mail under the same table. If one contact's name equals
				// another's e-mail, the name entry wins.
				if (!StringUtil.isEmpty(name))
					contactIndex.put(name, contact);
			}
		}
		// The stores stay open for the whole import so every insert or save from onPhoneContact
		// writes into them. Both the failure path and the normal path close them.
		super.store.openStores();
		importer.setCallback(this, pimLock);
		showProgress(LocalizedStrings.getString("PREPARING"));
		boolean success = importer.openList();
		clearProgress();
		// On failure the setup is undone before the error text is shown, looked up from
		// statusMessages by the importer's status.
		if (!success) {
			super.store.closeStores();
			contactIndex = null;
			showDialog(LocalizedStrings.getString("ERROR"), Util.getStringAt(
					ContactImporter.statusMessages, importer.getStatus()), 1);
			return;
		}
		showWaiting(LocalizedStrings.getString("IMPORTING_PHONE_CONTACTS"), null,
				pimLock);
		// Blocks this thread until something notifies pimLock. pimLock is handed both to the
		// importer and to the progress alert. The reader starts while the lock is held, so its
		// notify cannot come before the wait.
		synchronized (pimLock) {
			importer.startReading();
			try {
				pimLock.wait();
			} catch (Exception e) {
			}
		}
		super.store.closeStores();
		if (contactIndex != null) {
			contactIndex.clear();
			contactIndex = null;
		}
		// Reading stops only after the stores are closed and the index is dropped. Rows are then
		// rebuilt so imported contacts appear.
		importer.stopReading();
		clearProgress();
		updateRows();
		// The summary has three lines: status, then for example "4 items added", then " 2 items
		// updated".
		StringBuffer sb = new StringBuffer();
		sb.append(Util.getStringAt(ContactImporter.statusMessages, importer.getStatus()))
				.append('\n');
		sb.append(addedCount).append(' ').append(
				LocalizedStrings.getString("ITEMS_ADDED")).append('\n');
		sb.append(' ').append(updatedCount).append(' ').append(
				LocalizedStrings.getString("ITEMS_UPDATED"));
		showDialog(LocalizedStrings.getString("INFORMATION"), sb.toString(), 1);
	}

	/**
	 * Selection mode hides the list-wide commands. When on is true outside selection mode, the
	 * per-contact commands follow the selected contact: in picker mode Delete goes and Select
	 * appears only if there is an e-mail; otherwise Write e-mail needs a registered e-mail handler
	 * and an address, and Call needs at least one of the three phone slots.
	 */
	public final void onModeChanged(boolean on) {
		if (super.inSelectionMode) {
			removeCommand(spacerCommand);
			removeCommand(addFriendCommand);
			removeCommand(importCommand);
		} else {
			addCommand(spacerCommand);
			addCommand(addFriendCommand);
			addCommand(importCommand);
		}
		if (on && !super.inSelectionMode) {
			ContactEntry contact = getSelectedContact();
			if (contactPicker != null) {
				removeCommand(super.deleteCommand);
				if (!StringUtil.isEmpty(contact.getString((byte) 2)))
					addCommand(selectCommand);
				return;
			}
			removeCommand(selectCommand);
			if (Registry.get("EmailInterface") != null) {
				if (!StringUtil.isEmpty(contact.getString((byte) 2)))
					addCommand(writeEmailCommand);
				else
					removeCommand(writeEmailCommand);
			}
			if (StringUtil.isEmpty(contact.getString((byte) 4))
					&& StringUtil.isEmpty(contact.getString((byte) 6))
					&& StringUtil.isEmpty(contact.getString((byte) 5)))
				removeCommand(callCommand);
			else
				addCommand(callCommand);
		} else {
			removeCommand(selectCommand);
			removeCommand(writeEmailCommand);
			removeCommand(callCommand);
		}
	}

	public final ContactEntry getSelectedContact() {
		return (ContactEntry) getSelectedItem();
	}

	/**
	 * Enters picker mode. The list is retitled and shown over the picker's own screen when the
	 * picker is a screen type; commands are then recomputed.
	 */
	public final void handle(ItemCallback picker) {
		setListTitle(LocalizedStrings.getString("SELECT_A_CONTACT"));
		contactPicker = picker;
		if (picker instanceof BaseScreen)
			showScreenWith((BaseScreen) picker);
		else if (picker instanceof Screen)
			showScreenWith((Screen) picker);
		else
			showScreen();
		updateCommands();
	}

	/**
	 * Needs a selected contact that has an e-mail. The picker receives a vector of [e-mail, name]
	 * and is cleared before going back. Returning false lets onKey fall back to default key
	 * handling.
	 */
	private boolean pickContact() {
		ContactEntry contact;
		if ((contact = getSelectedContact()) == null)
			return false;
		if (StringUtil.isEmpty(contact.getString((byte) 2)))
			return false;
		if (contactPicker != null) {
			Vector result = new Vector();
			result.addElement(contact.getString((byte) 2));
			result.addElement(contact.getString((byte) 3));
			contactPicker.onItemAction(this, result);
			contactPicker = null;
		}
		goBack();
		return true;
	}

	/**
	 * The dialog carries importTask, so confirming produces the IconCommand that handleCommand
	 * matches.
	 */
	private void promptImport() {
		showDialog(LocalizedStrings.getString("CONFIRMATION"),
				LocalizedStrings.getString("IMPORT_PHONE_CONTACTS_PROMPT"),
				12, importTask);
	}

	/**
	 * Resets the title and the picker so the next opening shows the plain list.
	 */
	public final void goBack() {
		setListTitle(LocalizedStrings.getString("CONTACTS"));
		contactPicker = null;
		updateCommands();
		super.goBack();
	}

	public final void load() {
		super.load();
		hasNewItems = false;
	}

	public final void showScreen() {
		super.showScreen();
		if (super.allItems.isEmpty() && PimSupport.isSupported()
				&& !ConfigStore.loadValue("CNTC_ASKED_FOR_IMPORT").equals("1")) {
			promptImport();
			ConfigStore.saveValue("CNTC_ASKED_FOR_IMPORT", "1");
		}
	}

	public final void onResult(String email) {
		if (StringUtil.isEmpty(email))
			return;
		if (email.indexOf('@') < 0)
			email += "@chat.example";

		ContactEntry item = new ContactEntry(-1);
		item.setString((byte) 2, email);
		item.setString((byte) 3, email);
		item.setString((byte) 1, String.valueOf(3));
		item.setByte((byte) 1, (byte) 1);
		insertItem(item);
		syncAdd(item);
		showDialog(LocalizedStrings.getString("ADD_FRIEND"), LocalizedStrings
				.getString("FRIEND_ADDED"), 1);
	}

	/**
	 * Returns false for commands it does not own so the caller can handle them. Add friend counts
	 * as handled even when checkOnline fails.
	 */
	public final boolean handleCommand(Command command, Displayable d) {
		boolean handled = false;
		if (command == writeEmailCommand) {
			sendEmail(getSelectedContact());
			handled = true;
		} else if (command == callCommand) {
			openContact(getSelectedContact());
			handled = true;
		} else if (command == selectCommand) {
			pickContact();
			handled = true;
		} else if (command instanceof IconCommand) {
			IconCommand iconCmd = (IconCommand) command;
			// An icon command of kind 2 carrying the importTask sentinel is the confirmed import prompt.
			if (iconCmd.kind == 2 && iconCmd.data == importTask) {
				runWithTask(importTask);
				handled = true;
			}
		} else if (command == importCommand) {
			promptImport();
			handled = true;
		} else if (command == addFriendCommand) {
			if (checkOnline())
				new TextInputBox(LocalizedStrings.getString("INPUT_A_MORANGE_ID"),
						"", 100).setListener(this);
			handled = true;
		}
		return handled;
	}

	/**
	 * Removes the contact from the store, the list and pendingChanges. A removal is sent only when
	 * deleted is true and string slot 0 is set. processResponse passes false for server removals,
	 * so they are not echoed back.
	 */
	public final void onItemUpdated(SelectableItem item, boolean deleted) {
		if (item == null || !(item instanceof ContactEntry))
			return;
		ContactEntry contact = (ContactEntry) item;
		deleteRecord(contact);
		removeItem(contact);
		pendingChanges.removeElement(contact);
		if (deleted && !StringUtil.isEmpty(contact.getString((byte) 0)))
			syncRemove(contact);
	}

	public final void onItemSelected(SelectableItem item) {
		if (item == null || !(item instanceof ContactEntry))
			return;
		ContactEntry contact = (ContactEntry) item;
		clearMarks();
		ContactScreen.getInstance().showAndRefresh(contact);
	}

	public final void sendEmail(ContactEntry contact) {
		if (contact == null)
			return;
		ResultCallback handler = (ResultCallback) Registry
				.get("EmailInterface");
		if (handler == null)
			return;
		// Only the address and name go to the e-mail handler; the other four arguments are null.
		handler.onResult(contact.getString((byte) 2), contact
				.getString((byte) 3), null, null, null, null);
		if (isShown())
			clearMarks();
	}

	/**
	 * The chat resource is created once and cached on contact.chatSession, so later calls reuse it.
	 */
	public final void openChat(ContactEntry contact) {
		if (contact == null)
			return;
		ResourceStore target = (ResourceStore) Registry.get("ChatInterface");
		if (target == null)
			return;
		Object session;
		if ((session = contact.chatSession) == null) {
			// The online flag passed is set if either presence flag is set.
			session = target.createResource(contact.getString((byte) 2),
					contact.getDisplayName(), (byte) 0, contact.isOnline()
							| contact.isComputerOnline(), contact);
			contact.chatSession = session;
			target.removeItem(session);
			target.deleteItem(session);
			target.putBoolean(session, contact.isOnline() | contact.isComputerOnline());
		} else {
			target.removeItem(session);
		}
	}

	public final void callNumber(String phone) {
		// Dials through a "tel:" request. Any exception, including an unsupported request, shows
		// the not-supported dialog.
		try {
			((MIDlet) app).platformRequest("tel:" + phone);
		} catch (Exception e) {
			showDialog(LocalizedStrings.getString("ERROR"), LocalizedStrings
					.getString("FUNCTION_NOT_SUPPORTED_BY_DEVICE"), 1);
		}
	}

	/**
	 * handleCommand routes the call command here. It opens the contact's detail screen rather than
	 * dialling.
	 */
	public final void openContact(ContactEntry contact) {
		if (contact == null)
			return;
		onItemSelected(contact);
		clearMarks();
	}

	/**
	 * In picker mode FIRE picks, and a failed pick falls through to the
	 * default key handling.
	 */
	public final boolean onKey(int keycode) {
		int action = getGameAction(keycode);
		if (action == Canvas.FIRE && contactPicker != null
				&& pickContact())
			return true;
		return super.onKey(keycode);
	}

	public final void onNewItem() {
		// A null entry opens the edit form blank for a new contact.
		ContactEditForm.create().load((ContactEntry) null);
		clearMarks();
	}

	/**
	 * Wraps one contact in a sync payload, using type 1 for add and 2 for remove. Contacts with a
	 * positive id go to "SERVER" with byte 0; others go to the own username with byte 1.
	 */
	private void sendUpdate(ContactEntry contact, byte type) {
		Vector items = new Vector();
		items.addElement(contact);
		SyncPayload message = new SyncPayload(type, items);
		if (contact.hasPositiveId())
			app.network.sendPacket(null, "SERVER",
					(byte) 0, ".cntc",
					1, message);
		else
			app.network.sendPacket(null, MORANGE.instance.username,
					(byte) 1, ".cntc",
					1, message);
	}

	public final void syncAdd(ContactEntry contact) {
		sendUpdate(contact, (byte) 1);
	}

	public final void syncRemove(ContactEntry contact) {
		sendUpdate(contact, (byte) 2);
	}

	public final void markAndSync(ContactEntry contact) {
		contact.setByte((byte) 1, (byte) 1);
		syncAdd(contact);
		saveRecord(contact, false);
	}

	public final ContactEntry addContact(ContactEntry contact) {
		// Returns the existing match, or null after inserting and syncing a new contact. Callers
		// must treat null as "newly added".
		ContactEntry item = (ContactEntry) findItem(contact);
		if (item == null) {
			insertItem(contact);
			syncAdd(contact);
		}
		return item;
	}

	/**
	 * Finds contact by email address.
	 */
	public final ContactEntry findContact(String email) {
		if (StringUtil.isEmpty(email))
			return null;
		// Linear scan with a case-insensitive comparison; the first match wins.
		for (int i = 0; i < super.allItems.size(); i++) {
			ContactEntry contact = (ContactEntry) super.allItems.elementAt(i);
			if (StringUtil.equalsIgnoreCase(contact.getString((byte) 2), email))
				return contact;
		}
		return null;
	}

	/**
	 * Removing before adding keeps pendingChanges free of duplicates and moves this contact to its
	 * end. fillRows lists that end first.
	 */
	private void refreshItem(ContactEntry item) {
		ResourceStore target;
		Object session;
		if ((target = (ResourceStore) Registry.get("ChatInterface")) != null
				&& (session = item.chatSession) != null)
			target.putBoolean(session, item.isOnline() || item.isComputerOnline());
		pendingChanges.removeElement(item);
		// Only contacts that are now online re-enter the list; offline contacts simply drop out.
		if ((item.isComputerOnline() || item.isOnline()) && !pendingChanges.contains(item)) {
			pendingChanges.addElement(item);
		}
		removeItem(item);
		addItem(item);
		item.refreshContactScreen();
		fillRows();
	}

	public final void onLoggedIn() {
		// Payload type 3 is sent on each login. Type 5 asks for the user's own e-mail only when
		// none is cached under "EMAIL_" plus the username; onMessage stores the reply.
		SyncPayload request = new SyncPayload((byte) 3, null);
		app.network.sendPacket(null, "SERVER", (byte) 0,
				".cntc", 0, request);
		if (StringUtil.isEmpty(ConfigStore.loadValue("EMAIL_"+MORANGE.instance.username))) {
			SyncPayload message = new SyncPayload((byte) 5, null);
			app.network.sendPacket(null, "SERVER", (byte) 0,
				".cntc", 0, message);
		}
	}

	public final void onDisconnected() {
		// Online contacts are collected first because refreshItem removes and re-adds items in
		// allItems, which would disturb an index loop over it.
		Vector changed = new Vector();
		for (int i = 0; i < super.allItems.size(); i++) {
			ContactEntry item = (ContactEntry) super.allItems.elementAt(i);
			if (item.isComputerOnline() || item.isOnline())
				changed.addElement(item);
		}
		for (int i = 0; i < changed.size(); i++) {
			ContactEntry item = (ContactEntry) changed.elementAt(i);
			// Clearing status byte 0 before refreshItem marks the contact as no longer online.
			item.setByte((byte) 0, (byte) 0);
			refreshItem(item);
		}
		fillRows();
	}

	public final boolean isLoaded() {
		return true;
	}

	public final Image getAvatar() {
		return Resources.getImage(IconResources.contactIconMain);
	}

	public final String getTitle() {
		return LocalizedStrings.getString("CONTACTS");
	}

	public final String getId() {
		return "SmartListContacts";
	}

	public final void setItems(Vector items) {
		listItems = items;
	}

	/**
	 * Row rules: unfinished progress text takes row 0 alone. An empty list shows "no contact".
	 * Otherwise pending contacts fill rows newest first, followed by a count row when there are
	 * none or a "show more" row. With 4 rows and 5 pending, rows 0 to 2 hold the three newest and
	 * row 3 is "show more".
	 */
	public final void fillRows() {
		Vector items;
		if ((items = listItems) == null)
			return;
		MenuItem.resetAll(items);
		if (!progressCancelled && !StringUtil.isEmpty(progressText)) {
			MenuItem.itemAt(items, 0).set(progressText, null, null, this,
					0);
			return;
		}
		int size = super.visibleItems.size();
		if (size == 0) {
			MenuItem.itemAt(items, 0).set(LocalizedStrings.getString("NO_CONTACT"),
					null, null, this, 0);
			return;
		}
		int index = 0;
		// newest pending changes first, keeping the last row free
		for (int i = pendingChanges.size() - 1; i >= 0 && index < items.size() - 1; i--) {
			ContactEntry item = (ContactEntry) pendingChanges.elementAt(i);
			MenuItem.itemAt(items, index++).set(item.getText(1),
					item.getIcon(), item, this, 0);
		}
		if (index == 0)
			MenuItem.itemAt(items, 0).set(size + " "
					+ StringUtil.pluralize(LocalizedStrings.getString("CONTACT"), size), null, null, this,
					0);
		else
			MenuItem.itemAt(items, index).set(LocalizedStrings.getString("SHOW_MORE"), null,
					null, this, 1);
	}

	public final boolean hasContent() {
		if (super.visibleItems.size() > 0)
			return true;
		return false;
	}

	public final boolean needsAttention() {
		return super.loading;
	}

	public final void openUserStores(String string) {
		super.setStore(new DataRecordStore("MoContact", string));
	}

	/**
	 * Rows without a contact (progress, count, show more) open the full list; contact rows open
	 * that contact's detail screen.
	 */
	public final void openRow(MenuItem item) {
		Object action;
		if ((action = item.action) == null) {
			showScreen();
			return;
		}
		if (action instanceof ContactEntry)
			onItemSelected((ContactEntry) action);
	}

	public final Image getImage() {
		if (hasNewItems)
			return Resources.getImage(IconResources.contactIndicator);
		return null;
	}

	public final void dispose() {
		if (hasNewItems)
			showScreen();
	}

	/**
	 * Stores stay open for the batch. Each item is checked first against the user's own address,
	 * which only starts or stops the file interface. Other items are matched to a local entry with
	 * findItem.
	 */
	private void processResponse(SyncPayload message) {
		byte messageType = message.type;
		Vector items = message.parsedItems;
		super.store.openStores();
		for (int i = 0; i < items.size(); i++) {
			ContactEntry item = (ContactEntry) items.elementAt(i);
			if (StringUtil
					.equalsIgnoreCase(item.getString((byte) 2), MORANGE.instance.username)) {
				FilesInterface filesScreen;
				if ((filesScreen = (FilesInterface) Registry
						.get("FilesInterface")) != null) {
					if (item.isComputerOnline())
						filesScreen.onStart();
					else
						filesScreen.onStop();
				}
			} else {
				ContactEntry local = (ContactEntry) findItem(item);
				// Type 2 removes the local entry without syncing back.
				if (messageType == 2) {
					if (local != null) {
						onItemUpdated(local, false);
					}
				} else if (local == null) {
					// Unknown contacts are added only when they carry details. Approved ones with
					// flag 1 raise the new-item indicator.
					if (item.hasDetails()) {
						insertItem(item);
						if (isShown())
							updateRows();
						if (item.isSet((byte) 1) && item.isApproved()) {
							hasNewItems = true;
						}
					}
				} else {
					if (item.hasDetails()
							&& item.isSet((byte) 1)
							&& item.isApproved()) {
						// A server approval of a contact not yet approved locally is confirmed and
						// synced back.
						if (!local.isApproved()) {
							markAndSync(local);
						} else {
							hasNewItems = true;
						}
					}
					// The old status is captured before copying. Full details replace the entry; a
					// status-only item updates byte 0 only.
					byte oldStatus = local.getByte((byte) 0);
					if (item.hasDetails()) {
						local.copyFrom(item);
					} else {
						if (item.isSet((byte) 0)) {
							local.setByte((byte) 0,
									item.getByte((byte) 0));
						}
					}
					byte newStatus;
					if ((newStatus = local.getByte((byte) 0)) != oldStatus)
						refreshItem(local);
					if (item.hasDetails()) {
						saveRecord(local, false);
						// A detail change without a status change still repositions the entry and
						// refreshes its detail screen; refreshItem already did this when the
						// status changed.
						if (newStatus == oldStatus) {
							removeItem(local);
							addItem(local);
							local.refreshContactScreen();
						}
					}
					if (isShown())
						updateRows();
				}
			}
		}
		super.store.closeStores();
		MORANGE.instance.mainMenu.updateFocus(false, false);
	}

	public final ContentSink readMessage(P2pMessage message) throws IOException {
		// Accepts messages whose byte 0 is 0, or whose string 0 matches the current user, compared
		// case-insensitively. Returns null for all others.
		if (message.getByte((byte) 0) != 0
				&& !StringUtil.equalsIgnoreCase(message.getString((byte) 0), MORANGE.instance.username))
			return null;
		return new SyncPayload(message);
	}

	public final void onMessage(byte messageType, String from, String id,
			ContentSink message) {
		// Error replies stop here. Type 5 carries the user's own e-mail, which is cached. All
		// other types are merged by processResponse, and any exception is logged rather than
		// thrown.
		if (!Util.checkError(message, this))
			return;
		try {
			SyncPayload syncMessage = (SyncPayload) message;
			if (syncMessage.type == 5) {
				Vector items = syncMessage.parsedItems;
				if (!items.isEmpty()) {
					String email;
					if (!StringUtil.isEmpty(email = (String) items.elementAt(0)))
						ConfigStore.saveValue("EMAIL_"+MORANGE.instance.username, email);
				}
			} else {
				processResponse((SyncPayload) message);
			}
		} catch (Exception e) {
			MORANGE.instance.logScreen.log("processContact: " + e);
		}
	}
}
