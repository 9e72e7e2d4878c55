package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The payload of the ".cntc" channel: a type byte, then contact records (ContactEntry.writeTo).
 * Types: 1 add or update, 2 remove, 3 sync (no body going out), 4 presence, 5 the own e-mail
 * address (no body going out; coming in, a short string that becomes item 0).
 */
public final class SyncPayload implements ContentSink {
	/** The fields sent with each contact: type, address, name, the three numbers, friend. */
	private static final byte[] fieldIds = { 1, 2, 3, 4, 5, 6, 8 };

	public byte type;
	private Vector items;
	public Vector parsedItems;

	public SyncPayload(byte type, Vector items) {
		this.type = type;
		this.items = items;
	}

	public SyncPayload(P2pMessage message) throws IOException {
		readFrom(message.input);
	}

	/** Type 5 reads one string; every other type reads contacts until the stream is exhausted. */
	private void readFrom(InputStream stream) throws IOException {
		type = (byte) stream.read();
		parsedItems = new Vector();
		if (type == 5) {
			parsedItems.addElement(StringUtil.decodeUtf8(Util.readShortBytes(stream)));
			return;
		}
		while (stream.available() > 0) {
			ContactEntry contact = new ContactEntry(-1);
			contact.readFrom(stream);
			parsedItems.addElement(contact);
		}
	}

	public final void writeTo(OutputStream stream) throws IOException {
		stream.write(type);
		if (items == null)
			return;
		for (int i = 0; i < items.size(); i++)
			((ContactEntry) items.elementAt(i)).writeTo(stream, fieldIds);
	}
}
