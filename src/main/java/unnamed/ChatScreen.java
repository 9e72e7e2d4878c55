/*
 * Shows one chat session as a scrolling message screen whose commands follow the contact's
 * presence. Online adds the write, smiley and dash commands and a colored title icon; offline
 * removes them and grays the icon. Typed text and picked smileys both end in onResult, which shows
 * the line locally and sends it through the session. The end-chat command appears only once a
 * message has gone either way. Until then, goBack discards the session; after it, the session is
 * left open.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class ChatScreen extends AppController implements Listener, ResultListener {
	/**
	 * Sender value compared by identity that marks status lines such as presence changes; its
	 * content is never used.
	 */
	public static final Object ACTION_MARKER = new Object();
	private static Command writeCommand = new Command(LocalizedStrings.getString("WRITE"), Command.SCREEN, 0);
	private static Command smileyCommand = new Command(LocalizedStrings.getString("SMILEYS"), Command.SCREEN, 1);
	private static Command dashCommand = new Command("-", Command.SCREEN, 2);
	private static Command endChatCommand = new Command(LocalizedStrings.getString("END_CHAT"), Command.SCREEN, 3);
	private static Command historyCommand = new Command(LocalizedStrings.getString("HISTORY"), Command.SCREEN, 4);
	private ChatSession session;
	public boolean online = true;
	public boolean endCommandShown = false;
	public final void updateCommands() {
		// The contact counts as online if the contacts list still finds it or the contact itself
		// reports online.
		if ((ChatContactsList.getInstance().findItem(this.session.contact) != null) || (this.session.contact.isOnline())) {
			showOnlineCommands();
			return;
		}
		showOfflineCommands();
	}
	/**
	 * Detaches the session, removes it from the contacts list and then closes it, in that order.
	 */
	private void closeChat() {
		this.session.detach();
		ChatContactsList.getInstance().removeSession(this.session);
		this.session.close();
	}
	/**
	 * Does nothing unless the screen is shown. A chat with no exchanged message, and so no end
	 * command yet, is closed here; otherwise its session stays open.
	 */
	public final void goBack() {
		if (!isShown()) {
			return;
		}
		super.waitAndGoBack();
		if (!this.endCommandShown) {
			closeChat();
		}
		ContactInterface contacts = (ContactInterface)Registry.get("ContactInterface");
		if (contacts != null) {
			contacts.onChatClosed();
		}
	}
	private void showEndCommand() {
		if (this.endCommandShown) {
			return;
		}
		this.endCommandShown = true;
		addCommand(endChatCommand);
	}
	public ChatScreen(ChatSession session) {
		super(session.contact.getName(), Resources.getImage(ChatIcons.chatIcon), true, true);
		addCommand(historyCommand);
		this.session = session;
		updateCommands();
	}
	public final void load() {
		this.session.setUnread(false);
	}
	public final void notifyOffline() {
		if (isShown()) {
			appendMessage(ACTION_MARKER, this.session.contact.getName() + " " + LocalizedStrings.getString("IS_OFFLINE"));
		}
		showOfflineCommands();
	}
	public final void notifyOnline() {
		if (isShown()) {
			appendMessage(ACTION_MARKER, this.session.contact.getName() + " " + LocalizedStrings.getString("IS_ONLINE"));
		}
		showOnlineCommands();
	}
	public final void showOfflineCommands() {
		this.online = false;
		removeCommand(writeCommand);
		removeCommand(smileyCommand);
		removeCommand(dashCommand);
		setTitle(((BaseScreen) this).title, Resources.getGrayImage(ChatIcons.chatIcon));
		repaint();
	}
	public final void showOnlineCommands() {
		this.online = true;
		addCommand(writeCommand);
		System.gc();
		// Smileys are offered only if free memory after a collection exceeds 14 × 14 × 10 bytes
		// per emoticon offset and the smiley sheet loaded as a real image. For example, 20 offsets
		// need more than 39,200 bytes.
		if (Runtime.getRuntime().freeMemory() > EMOTICON_OFFSETS.length * 14 * 14 * 10 && Resources.getImage(Resources.smileysKey) != Resources.blankImage) {
			addCommand(smileyCommand);
		}
		addCommand(dashCommand);
		setTitle(((BaseScreen) this).title, Resources.getImage(ChatIcons.chatIcon));
		repaint();
	}
	/**
	 * sender null adds a plain line, ACTION_MARKER a status line, and the literal "" passed by
	 * onResult an outgoing line. Any other object is an incoming message.
	 */
	public final void appendMessage(Object sender, String message) {
		if (sender == null) {
			super.add(message, 0, 13421772, null);
		} else if (sender == ACTION_MARKER) {
			super.add(". " + message, 0, 34816, null);
		} else if (sender == "") {
			super.add(" < " + message, 0, 13421772, null);
		} else {
			super.add(" > " + message, 0, 255, null);
		}
		repaint();
		// Only lines sent to or received from the contact reveal the end-chat command; plain and
		// status lines do not.
		if ((sender != null) && (sender != ACTION_MARKER)) {
			showEndCommand();
		}
	}
	public final void commandAction(Command c, Displayable d) {
		closeDialog();
		if (c == writeCommand) {
			openWriteDialog();
		} else if (c == endChatCommand) {
			closeChat();
			this.session = null;
			
			ContactInterface contacts = (ContactInterface)Registry.get("ContactInterface");
			if (contacts != null) {
				contacts.onChatClosed();
			}
			// super.goBack is called rather than goBack, because the override would run closeChat
			// a second time.
			super.goBack();
		} else if (c == historyCommand) {
			ChatHistory.getInstance().show(this.session.contact.getString((byte) 0));
		} else {
			if (c == smileyCommand) {
				showSmileyPicker();
			} else {
				super.commandAction(c, d);
			}
		}
	}
	public final void openWriteDialog() {
		TextInputBox box = new TextInputBox(LocalizedStrings.getString("WRITE_TO") + " " + this.session.contact.getName(), null, 500);
		// Results from the box arrive through this screen's Listener implementation.
		box.setListener(this);
	}
	public final void showOfflineInfo() {
		showDialog(LocalizedStrings.getString("INFORMATION"), this.session.contact.getName() + " " + LocalizedStrings.getString("IS_OFFLINE"), 1);
	}
	public final boolean onKey(int key) {
		int action = getGameAction(key);
		// FIRE opens the write box only while the contact is online.
		if (action == Canvas.FIRE) {
			if (!this.online) {
				showOfflineInfo();
				return false;
			}
			openWriteDialog();
			return true;
		}
		return super.onKey(key);
	}
	public final void onFinished() {
	}
	public final void onResult(String text) {
		// Sending reveals the end-chat command before the local echo and the network send.
		showEndCommand();
		appendMessage("", text);
		scrollToEnd();
		this.session.sendMessage(text);
	}
	public final void handleResult(Vector icons) {
		if (icons.isEmpty()) {
			return;
		}
		// Only the first selected icon is used. Its title is the emoticon text, which is then sent
		// like typed text.
		onResult(((TitledImage) icons.elementAt(0)).title);
	}
	private void showSmileyPicker() {
		Vector smileys = new Vector();
		for (int i = 0; i < EMOTICONS.length; i++) {
			// Cuts cell i from the smiley sheet, which lays 14×14 icons left to right; for
			// example, the third emoticon is the cell at x = 28.
			Image smiley = Image.createImage(Resources.getImage(Resources.smileysKey), i * 14, 0, 14, 14, 0);
			smileys.addElement(new TitledImage(EMOTICONS[i], smiley));
		}
		SelectionDialog dialog = new SelectionDialog(this, LocalizedStrings.getString("SELECT_A_SMILEY"), 1, smileys, false, false);
		dialog.showScreen();
	}
}
