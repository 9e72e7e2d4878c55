/*
 * Holds one contact as seven strings and two bytes, and stores it in two formats. The first is a
 * tagged stream (readFrom/writeTo) that carries string 0, a count, and then id-prefixed fields.
 * The second is a DataOutputStream header (getHeaderBytes/setHeaderBytes) for the record store,
 * whose data record carries only the shared scratch bytes. The bits of byte 0 give the online
 * state, which drives getIcon, compareByPriority and the sort order.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class ContactEntry extends SelectableItem implements DataBuffer {

	/**
	 * Header record id; getDataId falls back to it while offset is -1.
	 */
	public int position;
	/**
	 * Data record id, -1 until it is set or read from the header; it is saved inside the header
	 * bytes.
	 */
	private int offset = -1;
	/**
	 * When set, getIcon first asks the registered ChatInterface store for this object's image.
	 */
	public Object chatSession;

	public final byte stringCount() {
		return 7;
	}

	public final byte byteCount() {
		return 2;
	}

	public ContactEntry(int position) {
		this.position = -1;
		this.position = position;
	}

	private void readField(InputStream in) throws Exception {
		// Each field starts with its id byte: ids 1-6 fill strings 1-6, and ids 7-8 fill bytes
		// 0-1. An unknown id, or -1 at end of stream, matches no case and reads nothing more.
		byte fieldId = (byte) in.read();
		switch (fieldId) {
		case 1: // '\001'
			// Id 1 carries a single byte, kept as its decimal string, so 200 becomes "200".
			setString((byte) 1, String.valueOf(in.read()));
			break;

		case 2: // '\002'
			setString((byte) 2, StringUtil.decodeUtf8(Util.readShortBytes(in)));
			break;

		case 3: // '\003'
			setString((byte) 3, StringUtil.decodeUtf8(Util.readShortBytes(in)));
			break;

		case 4: // '\004'
			setString((byte) 4, StringUtil.decodeUtf8(Util.readShortBytes(in)));
			break;

		case 5: // '\005'
			setString((byte) 5, StringUtil.decodeUtf8(Util.readShortBytes(in)));
			break;

		case 6: // '\006'
			setString((byte) 6, StringUtil.decodeUtf8(Util.readShortBytes(in)));
			break;

		case 7: // '\007'
			setByte((byte) 0, (byte) in.read());
			break;

		case 8: // '\b'
			setByte((byte) 1, (byte) in.read());
			break;
		}
	}

	private void writeField(OutputStream out, byte fieldId) throws Exception {
		out.write(fieldId);
		switch (fieldId) {
		case 1: // '\001'
			// An empty string 1 goes out as 0; otherwise its number is parsed and cut to the low 8
			// bits, so "300" is written as 44. A non-numeric value throws, and writeTo logs it.
			if (StringUtil.isEmpty(getString((byte) 1)))
				out.write(0);
			else
				out.write(Integer.valueOf(getString((byte) 1)).intValue() & 0xff);
			break;

		case 2: // '\002'
			Util.writeShortBytes(out, StringUtil.toUtf8Bytes(getString((byte) 2)));
			break;

		case 3: // '\003'
			Util.writeShortBytes(out, StringUtil.toUtf8Bytes(getString((byte) 3)));
			break;

		case 4: // '\004'
			Util.writeShortBytes(out, StringUtil.toUtf8Bytes(getString((byte) 4)));
			break;

		case 5: // '\005'
			Util.writeShortBytes(out, StringUtil.toUtf8Bytes(getString((byte) 5)));
			break;

		case 6: // '\006'
			Util.writeShortBytes(out, StringUtil.toUtf8Bytes(getString((byte) 6)));
			break;

		case 7: // '\007'
			out.write(getByte((byte) 0));
			break;

		case 8: // '\b'
			out.write(getByte((byte) 1));
			break;
		}
	}

	public final void readFrom(InputStream in) {
		try {
			setString((byte) 0, StringUtil.decodeUtf8(Util.readShortBytes(in)));
			// The count byte gives how many tagged fields follow; at end of stream read returns -1
			// and the loop does not run.
			for (int i = in.read(); i > 0; i--)
				readField(in);

		} catch (Exception e) {
			MORANGE.instance.logScreen.log((new StringBuffer())
					.append("Contact.fromBytes: ").append(e).toString());
		}
	}

	public final void writeTo(OutputStream out, byte fieldIds[]) {
		try {
			Util.writeShortBytes(out, StringUtil.toUtf8Bytes(getString((byte) 0)));
			// A null id list writes a count of 0, so only string 0 is carried.
			if (fieldIds == null) {
				out.write(0);
			} else {
				out.write(fieldIds.length & 0xff);
				for (int i = 0; i < fieldIds.length; i++)
					writeField(out, fieldIds[i]);

			}
		} catch (Exception e) {
			MORANGE.instance.logScreen.log((new StringBuffer())
					.append("Contact.toBytes: ").append(e).toString());
		}
	}

	/**
	 * Bit value 2 of byte 0; isOnline reads bit value 1, so a byte 0 of 3 sets both.
	 */
	public final boolean isComputerOnline() {
		return (getByte((byte) 0) & 2) != 0;
	}

	public final boolean isOnline() {
		return (getByte((byte) 0) & 1) != 0;
	}

	/**
	 * Refreshes only when ContactScreen holds this exact object and is shown.
	 */
	public final void refreshContactScreen() {
		if (ContactScreen.getInstance().contact == this
				&& ContactScreen.getInstance().isShown())
			ContactScreen.getInstance().refresh();
	}

	public final String getDisplayName() {
		String s;
		// String 3 wins when it is not empty; otherwise string 2 is used.
		if (StringUtil.isEmpty(s = getString((byte) 3)))
			s = getString((byte) 2);
		return s;
	}

	public final boolean isApproved() {
		return getByte((byte) 1) != 0;
	}

	public final boolean hasDetails() {
		return !StringUtil.isEmpty(getString((byte) 2))
				|| !StringUtil.isEmpty(getString((byte) 3))
				|| !StringUtil.isEmpty(getString((byte) 4))
				|| !StringUtil.isEmpty(getString((byte) 6))
				|| !StringUtil.isEmpty(getString((byte) 5));
	}

	public final boolean hasPositiveId() {
		try {
			// An empty, non-numeric, zero or negative string 1 gives false.
			if (Integer.parseInt(getString((byte) 1)) > 0)
				return true;
		} catch (Exception e) {
		}
		return false;
	}

	// buffer
	public final void setHeaderId(int i) {
		position = i;
	}

	public final int getHeaderId() {
		return position;
	}

	public final void setDataId(int i) {
		offset = i;
	}

	public final int getDataId() {
		return offset != -1 ? offset : position;
	}

	public final void setHeaderBytes(byte bytes[]) {
		if (bytes == null) {
			return;
		}
		// Reads the fields in the order getHeaderBytes writes them. Each read is guarded by
		// available(), so a shorter record leaves the later fields as they were.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		try {
			if (in.available() > 0)
				setString((byte) 0, in.readUTF());
			if (in.available() > 0)
				setString((byte) 1, in.readUTF());
			if (in.available() > 0)
				setString((byte) 2, in.readUTF());
			if (in.available() > 0)
				setString((byte) 3, in.readUTF());
			if (in.available() > 0)
				setString((byte) 4, in.readUTF());
			if (in.available() > 0)
				setString((byte) 5, in.readUTF());
			if (in.available() > 0)
				setString((byte) 6, in.readUTF());
			// Byte 0 is not in the header, so the online bits are not restored from the store.
			if (in.available() > 0)
				offset = in.readInt();
			if (in.available() > 0)
				setByte((byte) 1, in.readByte());
		} catch (Exception e) {
			MORANGE.instance.logScreen.log((new StringBuffer())
					.append("Contact.setHeaderBytes: ").append(e).toString());
		}
	}

	public final byte[] getHeaderBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeUTF(getString((byte) 0));
			out.writeUTF(getString((byte) 1));
			out.writeUTF(getString((byte) 2));
			out.writeUTF(getString((byte) 3));
			out.writeUTF(getString((byte) 4));
			out.writeUTF(getString((byte) 5));
			out.writeUTF(getString((byte) 6));
			out.writeInt(offset);
			out.writeByte(getByte((byte) 1));
			out.flush();
			out.close();
		} catch (Exception e) {
			MORANGE.instance.logScreen.log((new StringBuffer())
					.append("Contact.getHeaderBytes: ").append(e).toString());
		}
		return bytes.toByteArray();
	}

	public final void setDataBytes(byte bytes[]) {
		if (bytes == null) {
			return;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		try {
			// The data record carries nothing of the contact: reading only skips the scratch-sized
			// block that getDataBytes writes.
			if (in.available() > 0)
				in.skip(DataBuffer.scratch.length);

		} catch (Exception e) {
			MORANGE.instance.logScreen.log((new StringBuffer())
					.append("Contact.setDataBytes: ").append(e).toString());
		}
	}

	public final byte[] getDataBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.write(DataBuffer.scratch);
			out.flush();
			out.close();
		} catch (Exception e) {
			MORANGE.instance.logScreen.log((new StringBuffer())
					.append("Contact.getDataBytes: ").append(e).toString());
		}
		return bytes.toByteArray();
	}

	public final int compareByPriority(SelectableItem o) {
		ContactEntry other = (ContactEntry) o;
		// Either status bit counts as online. Online contacts sort first, then each group sorts by
		// display name ignoring case, so an online "bob" comes before an offline "Al" (-1).
		int a = !isOnline() && !isComputerOnline() ? 0 : 1;
		int b = !other.isOnline() && !other.isComputerOnline() ? 0 : 1;
		if (a == b)
			return StringUtil.compareIgnoreCase(getDisplayName(), other.getDisplayName());
		if (a != 0 && b == 0)
			return -1;
		else
			return 1;
	}

	public final Image getIcon() {
		Image image = null;
		if (chatSession != null) {
			ResourceStore store = (ResourceStore) Registry.get("ChatInterface");
			if (store != null)
				image = store.getImage(chatSession);
		}
		// Falls back when there is no session image or it is the blank image. A positive id not
		// yet approved shows the unapproved icon; otherwise the shared icon shows in colour when
		// online and grey when offline.
		if (image == null || image == Resources.blankImage)
			if (hasPositiveId() && !isApproved())
				image = Resources.getImage(IconResources.unapprovedIcon);
			else if (isComputerOnline() || isOnline())
				image = Resources.getImage(IconResources.sharedContactIcon);
			else
				image = Resources.getGrayImage(IconResources.sharedContactIcon);
		return image;
	}

	public final int getBadgeCount(int fieldIndex) {
		return 0;
	}

	/**
	 * Only field 1 has text; every other index gives the empty string.
	 */
	public final String getText(int fieldIndex) {
		if (fieldIndex == 1)
			return getDisplayName();
		else if (fieldIndex == 2)
			return "";
		return "";
	}

	public final boolean handleAction(SelectableItem o, int op) {
		boolean flag = false;
		if (!(o instanceof ContactEntry)) {
			return flag;
		}
		ContactEntry other = (ContactEntry) o;
		// Op 2 matches on string 0, op 3 on string 2 and op 4 on string 3; any other op, or a
		// non-ContactEntry, gives false.
		switch (op) {
		case 2: // '\002'
			flag = StringUtil.equalsNonEmpty(other.getString((byte) 0), getString((byte) 0));
			break;

		case 3: // '\003'
			flag = StringUtil.equalsNonEmpty(other.getString((byte) 2), getString((byte) 2));
			break;

		case 4: // '\004'
			flag = StringUtil.equalsNonEmpty(other.getString((byte) 3), getString((byte) 3));
			break;
		}
		return flag;
	}

	public final boolean visit(SearchQuery query) {
		if (SearchQuery.isEmpty(query)) {
			return true;
		}
		String searchText = query.textValue;
		String fieldText = getText(1);
		// Only the display name is lower-cased; the query text is used as given.
		if (fieldText.toLowerCase().indexOf(searchText) >= 0) {
			return true;
		}
		return false;
	}

}
