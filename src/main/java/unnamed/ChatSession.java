/*
 * Holds one conversation with a contact and its ChatScreen, and links itself as contact.session.
 * The unread flag keeps ChatContactsList in step: the session moves to the front when unread and
 * is removed once read. sendMessage sends either direct packets by route or an IM_SERVICE
 * ChatPacket, depending on contact.content. close unlinks the contact and then nulls it, so
 * methods that read contact must not run after it.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ChatSession {

	public ChatContact contact;
	public boolean unread;
	public int state;
	public int pendingCount;

	private ChatScreen screen;

	/**
	 * contact must be non-null; the screen is built before the back-link is set.
	 */
	public ChatSession(ChatContact contact) {
		unread = false;
		state = 0;
		pendingCount = 0;
		this.contact = contact;
		screen = new ChatScreen(this);
		contact.session = this;
	}

	/**
	 * Always use this setter rather than the field, so the list position follows the flag.
	 */
	public final void setUnread(boolean unread) {
		this.unread = unread;
		if (unread) {
			ChatContactsList.getInstance().bringToFront(this);
		} else {
			ChatContactsList.getInstance().removeSession(this);
		}
	}

	/**
	 * Contact byte 1 nonzero (online) adds a start-time marker; otherwise the screen shows offline
	 * info.
	 */
	public final void start() {
		if (contact.getByte((byte) 1) != 0) {
			screen.appendMessage(ChatScreen.ACTION_MARKER,
					new StringBuffer().append(LocalizedStrings.getString("STARTED_AT")).append(": ")
							.append(DateTimeFormat.formatDateTimeNoDay(System
									.currentTimeMillis())).toString());
		} else {
			screen.showOfflineInfo();
		}
	}

	/**
	 * contact is nulled last, because the listener notification still reads contact.content.
	 * onChatEnded fires only for contacts that have content.
	 */
	public final void close() {
		screen.clearLines();
		if (contact != null)
			contact.session = null;

		ContactInterface listener = (ContactInterface) Registry.get("ContactInterface");
		if (listener != null) {
			listener.onChatClosed();
			if (contact != null && contact.content != null)
				listener.onChatEnded(contact.content);
		}
		contact = null;
	}

	/**
	 * History is saved only when the screen shows its end command.
	 */
	public final void detach() {
		if (screen.endCommandShown) {
			ChatHistoryWriter.getInstance().save(this);
		}
	}

	public final void closeScreen() {
		screen.goBack();
	}

	/**
	 * Unread wins over connection state. A null or offline contact gets the gray icon.
	 */
	public final Image getIcon() {
		if (unread)
			return Resources.getImage(ChatIcons.chatIconScaled);
		if (contact == null || contact.getByte((byte) 1) == 0)
			return Resources.getGrayImage(ChatIcons.chatIcon);
		else
			return Resources.getImage(ChatIcons.chatIcon);
	}

	public final Vector getMessages() {
		return screen.lines;
	}

	public final Vector getPendingSegments() {
		return screen.pending;
	}

	public final void refresh() {
		screen.setTitle(contact.getName());
	}

	/**
	 * A message that arrives while the screen is visible does not mark the session unread or
	 * reorder the list.
	 */
	public final void receiveMessage(String s) {
		if (!screen.isShown())
			setUnread(true);
		screen.appendMessage(contact.getName(), s);
	}

	public final void show() {
		setUnread(false);
		screen.showScreen();
	}

	/**
	 * The screen is notified only on a change from its current online flag. Byte 1 is updated only
	 * for contacts with content.
	 */
	public final void setConnected(boolean flag) {
		if (flag && !screen.online)
			screen.notifyOnline();
		else if (!flag && screen.online)
			screen.notifyOffline();
		if (contact != null && contact.content != null)
			if (flag)
				contact.setByte((byte) 1, (byte) 1);
			else
				contact.setByte((byte) 1, (byte) 0);
	}

	private void sendPacket(P2pMessage packet) {
		MORANGE.instance.network.sendOrSave(packet.toBytes(), 0);
	}

	/**
	 * Route 0 sends the same packet twice: once with byte 1 = 1, then with byte 1 = 2. This works
	 * because each send serializes the packet before the byte changes. Route 1 sends only 1, route
	 * 2 only 2, and any other route sends nothing.
	 */
	public final void sendMessage(String text) {
		P2pMessage packet = new P2pMessage();
		packet.setString((byte) 2, ".chat");

		if (contact.content != null) {

			int route = contact.route;
			packet.setString((byte) 1, contact.getString((byte) 0));
			packet.extension = new ByteArrayWritable(StringUtil
					.toUtf8Bytes(text));
			if (route == 0) {
				packet.setByte((byte) 1, (byte) 1);
				sendPacket(packet);
				packet.setByte((byte) 1, (byte) 2);
				sendPacket(packet);
			} else if (route == 1) {
				packet.setByte((byte) 1, (byte) 1);
				sendPacket(packet);
			} else if (route == 2) {
				packet.setByte((byte) 1, (byte) 2);
				sendPacket(packet);
			}
		} else {
			// Body order is account contact, target contact, then text, wrapped as a type-1
			// ChatPacket addressed to IM_SERVICE.
			Vector body = new Vector();
			body.addElement(contact.account.contact);
			body.addElement(contact);
			body.addElement(text);
			ChatPacket chatPacket = new ChatPacket((byte) 1, body);
			packet.setByte((byte) 1, (byte) 0);
			packet.setString((byte) 1, "IM_SERVICE");
			try {
				packet.extension = chatPacket;
			} catch (Exception e) {
				MORANGE.instance.logScreen.log((new StringBuffer())
						.append("Chat.packetToBytes: ").append(e).toString());
				return;
			}
			sendPacket(packet);
		}
	}
}
