/*
 * Bridges the contact list and the chat module. It registers under the id returned by getId and
 * routes incoming chat messages to the sender's session in the store registered as ChatInterface.
 * It also turns detail records into new contacts on ContactsScreen.
 */
package unnamed;

import Main.MORANGE;

public final class ContactModule implements ContactInterface {
	public static ContactModule instance;

	public ContactModule() {
		Registry.register(this);
	}

	/**
	 * Repeat calls return early and keep the first instance.
	 */
	public static final void init() {
		if (instance != null) {
			return;
		}

		instance = new ContactModule();
	}

	public final String getId() {
		return "ContactInterface";
	}

	/**
	 * The sender is matched by username in string slot 2; an unknown sender or a missing chat
	 * module is only logged, and the message is dropped. Code 2 gives session type 2, and any
	 * other code gives type 1. The first message creates and stores the session, marked online if
	 * either presence bit is set; later messages update the type and add the content.
	 */
	public final void onMessage(byte code, String username, String content) {
		final ResourceStore chatList = (ResourceStore)Registry.get("ChatInterface");
		
		if (chatList == null) {
			MORANGE.instance.logScreen.log("Contact: Chat module not exists. Cannot process incoming chat request.");
			return;
		}
		
		final ContactEntry template = new ContactEntry(-1);
		template.setString((byte) 2, username);
		final ContactEntry contact = (ContactEntry)ContactsScreen.getInstance().findItem(template);
		
		if (contact == null) {
			MORANGE.instance.logScreen.log("Unknown chat request from: " + username);
			return;
		}
		
		final int type = code == 2 ? 2 : 1; 
		Object session = contact.chatSession;
		
		if (session == null) {
			boolean online = contact.isOnline() | contact.isComputerOnline();
			
			session = chatList.createResource(username, contact.getDisplayName(), (byte)type, online, contact);
			contact.chatSession = session;
			chatList.putString(session, content);
			
			return;
		}

		chatList.putByte(session, (byte)type);
		chatList.putString(session, content);
	}
	
	public final void onChatClosed() {
		ContactScreen.getInstance().refresh();
	}
	
	/**
	 * Clearing the session makes the next message from this contact create a new one.
	 */
	public final void onChatEnded(Object data) {
		((ContactEntry)data).chatSession = null;
	}

	/**
	 * Fills the slots ContactScreen reads: 3 shown as the name, 2 email, 4 mobile, 6 office, 5
	 * home.
	 */
	public final void onDetails(String morangeId, String email, String home, String office, String mobile) {
		final ContactEntry contact = new ContactEntry(-1);
		contact.setString((byte) 3, morangeId);
		contact.setString((byte) 2, email);
		contact.setString((byte) 5, home);
		contact.setString((byte) 6, office);
		contact.setString((byte) 4, mobile);
		
		ContactsScreen.getInstance().addContact(contact);
	}

	public final boolean hasContact(String username) {
		final ContactEntry contact = ContactsScreen.getInstance().findContact(username);
		
		if (contact == null) {
			return false;
		}
		
		return true;
	}

	/**
	 * False means no contacts were present and nothing was shown.
	 */
	public final boolean showContactPicker(ItemCallback callback) {
		if (ContactsScreen.getInstance().hasContent()) {
			ContactsScreen.getInstance().handle(callback);
			return true;
		}
		
		return false;
	}
}
