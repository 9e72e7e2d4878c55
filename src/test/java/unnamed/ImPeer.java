package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Test helper: a second user's IM client, speaking ChatPacket to "IM_SERVICE" on ".chat" over a
 * raw Peer connection.
 */
public final class ImPeer {

	public final Peer peer;

	public ImPeer(String user, String password) throws IOException {
		peer = Peer.login(user, password);
	}

	/** An IM account record: network type, id and, when not null, the password. */
	public static ChatAccount account(int type, String id, String password) {
		ChatContact contact = new ChatContact();
		contact.setByte((byte) 0, (byte) type);
		contact.setString((byte) 0, id);
		if (password != null) contact.setString((byte) 1, password);
		return new ChatAccount(contact);
	}

	public void send(int type, Object value, Object second, String id) throws IOException {
		Vector values = new Vector();
		if (value != null) values.addElement(value);
		if (second != null) values.addElement(second);
		peer.send("IM_SERVICE", ".chat", (byte) 0, id, new ChatPacket((byte) type, values));
	}

	/** Sends a message from the account to the peer id. */
	public void say(ChatAccount own, String to, String text) throws IOException {
		ChatContact peerContact = new ChatContact();
		peerContact.setString((byte) 0, to);
		Vector values = new Vector();
		values.addElement(own.contact);
		values.addElement(peerContact);
		values.addElement(text);
		peer.send("IM_SERVICE", ".chat", (byte) 0, null, new ChatPacket((byte) 1, values));
	}

	/** The next packet of this type (others are skipped). */
	public ChatPacket receive(int type) throws IOException {
		while (true) {
			ChatPacket packet = new ChatPacket(peer.receive(".chat"));
			if (packet.type == type) return packet;
		}
	}

	/** Adds the account and logs it in; fails unless both are accepted. */
	public ChatAccount logIn(int type, String id, String password) throws IOException {
		ChatAccount account = account(type, id, password);
		send(9, account, null, "a");
		if (((Byte) receive(9).items.elementAt(0)).byteValue() != 0) throw new AssertionError("add refused");
		send(4, account, null, "b");
		if (((Byte) receive(4).items.elementAt(0)).byteValue() != 0) throw new AssertionError("login refused");
		return account;
	}
}
