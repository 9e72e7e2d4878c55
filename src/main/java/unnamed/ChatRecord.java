/*
 * Holds one chat history entry, with a sender and timestamp as its header and an ordered list of
 * message strings as its data. Each part is written to and read from bytes with DataOutputStream
 * and DataInputStream; each setter reads exactly the layout its matching getter writes. The
 * list-item methods show the sender and a short date, match records by sender and filter searches
 * on the sender text. getDataId returns the header index unless setDataId has set an override.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * 聊天记录
 * 
 */
public final class ChatRecord extends SelectableItem implements DataBuffer {

	public int index;

	private int overrideIndex;

	public String sender;

	public long timestamp;

	public Vector messages;

	{
		// The constructor always replaces index; overrideIndex stays -1 until setDataId is called.
		index = -1;
		overrideIndex = -1;
	}

	public ChatRecord(int index) {
		messages = new Vector();
		this.index = index;
	}

	public final void addMessage(String value) {
		messages.addElement(value);
	}

	public final void clearMessages() {
		messages.removeAllElements();
	}

	public final void setHeaderId(int newPosition) {
		index = newPosition;
	}

	public final int getHeaderId() {
		return index;
	}

	/**
	 * Sets the value that getDataId returns in place of index. -1 means no override.
	 */
	public final void setDataId(int newPosition) {
		overrideIndex = newPosition;
	}

	public final int getDataId() {
		if (overrideIndex == -1) {
			return index;
		}
		return overrideIndex;
	}

	public final void setHeaderBytes(byte[] buffer) {
		if (buffer == null) {
			return;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(
				buffer));
		try {
			// Each field is read only while bytes remain, so an empty buffer leaves both fields as
			// they were, and a buffer holding only the name keeps the old timestamp.
			if (in.available() > 0) {
				sender = in.readUTF();
			}
			if (in.available() > 0) {
				timestamp = in.readLong();
			}
		} catch (Exception ex) {
			// A truncated or malformed buffer is logged rather than thrown, and any field read
			// before the error keeps its new value.
			MORANGE.instance.logScreen
					.log("ChatRecord.setHeaderBytes: " + ex);
		}
	}

	/**
	 * Writes the header in the same layout setHeaderBytes reads.
	 */
	public final byte[] getHeaderBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		try {
			// A null sender makes writeUTF throw before anything is written, so the error is
			// logged and an empty array is returned.
			dos.writeUTF(sender);
			dos.writeLong(timestamp);
			dos.flush();
			dos.close();
		} catch (Exception ex) {
			MORANGE.instance.logScreen
					.log("ChatRecord.getHeaderBytes: " + ex);
		}
		return out.toByteArray();
	}

	public final void setDataBytes(byte[] buffer) {
		if (buffer == null) {
			return;
		}
		// Old messages are dropped first, so the list holds only what this buffer decodes, even
		// when decoding stops partway.
		clearMessages();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(
				buffer));
		try {
			if (in.available() > 0) {
				// The layout is an int count followed by that many UTF strings; for example, count
				// 2 followed by "hi" and "ok" gives two messages in that order. A count of zero or
				// less gives an empty list.
				int size = in.readInt();
				while (size > 0) {
					String message = in.readUTF();
					addMessage(message);
					size--;
				}
			}
		} catch (Exception ex) {
			MORANGE.instance.logScreen.log("ChatRecord.setDataBytes: " + ex);
		}
	}

	public final byte[] getDataBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		try {
			// The count is written first so that setDataBytes knows how many strings follow.
			dos.writeInt(messages.size());
			for (int index = 0; index < messages.size(); index++) {
				String message = (String) messages.elementAt(index);
				dos.writeUTF(message);
			}
			dos.flush();
			dos.close();
		} catch (Exception ex) {
			MORANGE.instance.logScreen.log("ChatRecord.getDataBytes: " + ex);
		}
		return out.toByteArray();
	}

	public final int getPriority() {
		return 0;
	}

	public final Image getIcon() {
		return Resources.blankImage;
	}

	public final int getBadgeCount(int field) {
		return 0;
	}

	/**
	 * Field 1 is the sender and field 3 is the timestamp as a short date; field 2 and any other
	 * field give an empty string.
	 */
	public final String getText(int field) {
		String text;
		switch (field) {
		case 3:
			text = DateTimeFormat.formatDateShort(timestamp);
			break;
		case 2:
			text = "";
			break;
		case 1:
			text = sender;
			break;
		default:
			text = "";
		}
		return text;
	}

	public final boolean handleAction(SelectableItem item, int action) {
		if (!(item instanceof ChatRecord)) {
			return false;
		}
		ChatRecord record = (ChatRecord) item;
		boolean same;
		switch (action) {
		// Action 2 is the only action handled: two records match when StringUtil.equalsNonEmpty
		// holds for their senders.
		case 2:
			same = StringUtil.equalsNonEmpty(record.sender, sender);
			break;
		default:
			same = false;
		}
		return same;
	}

	public final boolean visit(SearchQuery query) {
		// A null or empty query matches every record.
		if (SearchQuery.isEmpty(query)) {
			return true;
		}
		boolean match;
		String queryText = query.textValue;
		String text = getText(1);
		// Only the sender is lowercased, so the query text must already be in lower case to match;
		// for example, sender "Bob" matches "bo" but not "Bo".
		if (text.toLowerCase().indexOf(queryText) >= 0) {
			match = true;
		} else {
			match = false;
		}
		return match;
	}
}
