package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * The Files screen: the roots (the user's space, folders shared by others and the user's computer
 * while it is online), the folders opened from them, and the attachments of an e-mail. Requests
 * and replies are FileRequestPackets on the ".file" channel, answered by the server. A file that
 * is opened comes down whole, is shown as its type implies and is saved on the phone when the file
 * API is there.
 */
public final class FileBrowser extends ItemListScreen implements ContentView, ItemHandler, ProtocolHandler {
	public static final String CHANNEL = ".file";
	private static FileBrowser instance;
	private MORANGE app;
	/** The root entries from the last "ls -root" reply. */
	private Vector roots = new Vector();
	/** The folders opened from a root, the one shown last; empty while the roots are shown. */
	private Vector folders = new Vector();
	/** Entries asked for, by request id. */
	private Hashtable pending = new Hashtable();
	private ItemCallback picker;
	private Vector rows;
	/** Where the last file was saved on the phone. */
	private String saveDir;
	private boolean showingRoots;

	private FileBrowser() {
		super(LocalizedStrings.getString("files"), 2, -1, 1);
		instance = this;
		app = MORANGE.instance;
		super.newCommand = null;
		super.deleteCommand = null;
		setIcon(Resources.getImage(IconTable.appIcon));
		updateCommands();
		app.network.dispatcher.registerProcessor(CHANNEL, this);
		FilesBridge.init();
	}

	public static final synchronized FileBrowser getInstance() {
		if (instance == null)
			new FileBrowser();
		return instance;
	}

	/** Asks the server for the roots; the reply replaces them. */
	public final void reloadRoot() {
		request("ls -root", null, null);
	}

	/** The roots on the user's computer go away; a folder open on it goes back to the roots. */
	public final void removeRemoteEntries() {
		for (int i = roots.size() - 1; i >= 0; i--) {
			if (((FileEntry) roots.elementAt(i)).getKind() == 2)
				roots.removeElementAt(i);
		}
		if (showingRoots || (!folders.isEmpty() && ((FileEntry) folders.elementAt(0)).getKind() == 2))
			showRoots();
		refreshMenu();
	}

	/** The attachment picker: a file opened next goes to the callback as [path, name, size]. */
	public final void handle(ItemCallback callback) {
		picker = callback;
		showRoots();
		if (callback instanceof BaseScreen || callback instanceof Screen)
			showScreenWith(callback);
		else
			showScreen();
	}

	/** Shows the given entries (e.g. the attachments of an e-mail) under this title. */
	public final void showSearchResults(String title, Vector entries) {
		folders.removeAllElements();
		showingRoots = false;
		setRowType(1);
		setListTitle(title);
		addItems(entries);
		showScreen();
	}

	private void showRoots() {
		folders.removeAllElements();
		showingRoots = true;
		setRowType(2);
		setListTitle(LocalizedStrings.getString("files"));
		addItems(roots);
	}

	private void refreshMenu() {
		MORANGE.instance.mainMenu.updateFocus(false, false);
	}

	/** Sends a command to the server; entry is what the reply is for. */
	private void request(String command, String arg, FileEntry entry) {
		String id = Util.nextId();
		Vector args = null;
		if (arg != null) {
			args = new Vector();
			args.addElement(arg);
			pending.put(id, entry);
		}
		app.network.sendPacket(id, "SERVER", (byte) 0, CHANNEL, 0, new FileRequestPacket((byte) 0, command, args));
	}

	public final void onItemSelected(SelectableItem item) {
		FileEntry entry = (FileEntry) item;
		if (entry == null)
			return;
		if (entry.getString((byte) 1).equals("..")) {
			folders.removeElementAt(folders.size() - 1);
			if (folders.isEmpty())
				showRoots();
			else
				open((FileEntry) folders.lastElement(), "ls");
		} else if (entry.isFolder()) {
			open(entry, "ls");
		} else if (picker != null) {
			Vector result = new Vector();
			result.addElement(entry.getString((byte) 0));
			result.addElement(entry.getString((byte) 1));
			result.addElement(new Integer(entry.getInt((byte) 0)));
			ItemCallback callback = picker;
			goBack();
			callback.onItemAction(this, result);
		} else {
			open(entry, "get -c");
		}
	}

	private void open(FileEntry entry, String command) {
		if (!checkOnline())
			return;
		showProgress(LocalizedStrings.getString("LOADING"));
		request(command, entry.getString((byte) 0), entry);
	}

	public final ContentSink readMessage(P2pMessage message) throws IOException {
		return new FileRequestPacket(message);
	}

	public final void onMessage(byte kind, String sender, String id, ContentSink content) {
		if (!Util.checkError(content, this))
			return;
		FileRequestPacket packet = (FileRequestPacket) content;
		if (StringUtil.equalsIgnoreCase(packet.command, "ls -root")) {
			roots = packet.entries;
			if (showingRoots)
				showRoots();
			refreshMenu();
			return;
		}
		FileEntry entry = (FileEntry) pending.remove(id);
		if (entry == null)
			return;
		clearProgress();
		if (StringUtil.equalsIgnoreCase(packet.command, "ls")) {
			showFolder(entry, packet.entries);
		} else if (packet.mode != 0) {
			showDialog(entry.getString((byte) 1), packet.getStatusName(), 1);
		} else {
			showFile(entry, (GrowableByteBuffer) packet.entries.elementAt(0));
		}
	}

	private void showFolder(FileEntry folder, Vector entries) {
		int at = folders.indexOf(folder);
		if (at >= 0)
			folders.setSize(at + 1);
		else
			folders.addElement(folder);
		showingRoots = false;
		FileEntry parent = new FileEntry();
		parent.setName("..");
		parent.setString((byte) 2, folder.getString((byte) 0));
		parent.setByte((byte) 0, (byte) 1);
		entries.addElement(parent);
		setRowType(1);
		setListTitle(folder.getString((byte) 1));
		addItems(entries);
	}

	/** Saves the file on the phone when the file API is there, then shows it as its type implies. */
	private void showFile(FileEntry entry, GrowableByteBuffer data) {
		String saved = null;
		FileManager store;
		if (FileSupport.isFileApiAvailable() && (store = FileSupport.createFileManager()) != null
				&& (saveDir = store.chooseDirectory(saveDir, data.length)) != null
				&& (saved = store.createFile(entry.getString((byte) 1))) != null) {
			boolean written = store.writeBytes(data.bytes, 0, data.length);
			if (!store.close() || !written)
				saved = null;
		}
		AppController viewer = new AppController(entry.getString((byte) 1), entry.getIcon(), false, false);
		if (entry.getType() == 1) {
			viewer.addText(StringUtil.decodeUtf8(data.bytes, 0, data.length));
		} else if (entry.getType() == 2) {
			viewer.addImage(JpegLoader.decodeJpeg(data.bytes, 0, data.length));
		}
		viewer.addText(entry.getText(3));
		if (saved != null)
			viewer.addText(saved);
		viewer.showScreen();
	}

	public final void goBack() {
		picker = null;
		super.goBack();
	}

	public final boolean handleCommand(Command c, Displayable d) {
		return false;
	}

	public final void onItemUpdated(SelectableItem item, boolean delete) {
	}

	public final void onNewItem() {
	}

	public final void onModeChanged(boolean hasSelection) {
	}

	public final String getId() {
		return "SmartListFiles";
	}

	public final void openUserStores(String user) {
		roots.removeAllElements();
		showRoots();
	}

	public final void onLoggedIn() {
		reloadRoot();
	}

	public final void onDisconnected() {
		roots.removeAllElements();
		if (showingRoots)
			showRoots();
		refreshMenu();
	}

	public final boolean needsAttention() {
		return false;
	}

	public final boolean hasContent() {
		return !roots.isEmpty();
	}

	public final boolean isLoaded() {
		return true;
	}

	public final void setItems(Vector rows) {
		this.rows = rows;
	}

	/** One row per root. */
	public final void fillRows() {
		Vector items;
		if ((items = rows) == null)
			return;
		MenuItem.resetAll(items);
		if (roots.isEmpty()) {
			MenuItem.itemAt(items, 0).set(LocalizedStrings.getString("NO_ITEM_IN_LIST"), null, null, this, 0);
			return;
		}
		for (int i = 0; i < roots.size() && i < items.size(); i++) {
			FileEntry entry = (FileEntry) roots.elementAt(i);
			MenuItem.itemAt(items, i).set(entry.getText(1), entry.getIcon(), entry, this, 0);
		}
	}

	public final void openRow(MenuItem row) {
		showRoots();
		showScreen();
		if (row.action instanceof FileEntry)
			onItemSelected((FileEntry) row.action);
	}

	public final Image getAvatar() {
		return Resources.getImage(IconTable.appIcon);
	}

	public final String getTitle() {
		return LocalizedStrings.getString("files");
	}
}
