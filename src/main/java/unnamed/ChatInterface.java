package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ChatInterface implements ResourceStore {

	public static ChatInterface instance;

	public ChatInterface() {
		Registry.register(this);
	}

	/**
	 * Creates the single instance once, and later calls do nothing. The constructor registers with
	 * Registry, so each construction registers again.
	 */
	public static final void init() {
		if (instance != null) {
			return;
		}
		instance = new ChatInterface();
	}

	public final String getId() {
		return "ChatInterface";
	}

	/**
	 * Looks for a contact whose handleAction with action 3 accepts the lookup. If one is found,
	 * its session is returned (a new one if its last was closed) and nothing is added. Otherwise the lookup is added to the chat
	 * list and wrapped in a new ChatSession.
	 */
	public final Object createResource(String id, String name, byte route,
			boolean online, Object addressBookContact) {
		ChatContact lookup = new ChatContact();
		// string field 0 = user id, 3 = display name
		lookup.setString((byte) 0, id);
		lookup.setString((byte) 3, name);
		Vector contacts = ChatContactsList.getInstance().allItems;
		ChatContact existing = null;
		for (int index = 0; index < contacts.size(); index++) {
			ChatContact value = (ChatContact) contacts.elementAt(index);
			if (value.handleAction(lookup, 3)) {
				existing = value;
				break;
			}
		}
		if (existing == null) {
			lookup.setContent(addressBookContact, route);
			lookup.setByte((byte) 1, online ? (byte) 1 : (byte) 0);
			ChatContactsList.getInstance().addItem(lookup);
			return new ChatSession(lookup);
		}
		return existing.session != null ? existing.session : new ChatSession(existing);
	}

	/**
	 * Each resource passed to these methods is cast to ChatSession, so it must be one.
	 */
	public final void putString(Object resource, String content) {
		((ChatSession) resource).receiveMessage(content);
	}

	public final void putBoolean(Object resource, boolean connected) {
		((ChatSession) resource).setConnected(connected);
	}

	public final void putByte(Object resource, byte route) {
		((ChatSession) resource).contact.route = route;
	}

	public final Image getImage(Object resource) {
		return ((ChatSession) resource).getIcon();
	}

	public final boolean isLoaded(Object resource) {
		return ((ChatSession) resource).unread;
	}

	public final void removeItem(Object resource) {
		((ChatSession) resource).show();
	}

	public final void deleteItem(Object resource) {
		((ChatSession) resource).start();
	}
}
