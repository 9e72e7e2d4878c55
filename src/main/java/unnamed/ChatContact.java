package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * An IM contact or an IM account's own record. Strings: 0 id, 1 password (accounts only), 3 name.
 * Bytes: 0 network type, 1 online (also the add result). On the wire: the id, then a count of
 * tagged fields (1 password, 2 type, 3 online, 4 name); type, online and name always go, the
 * password only when asked for.
 */
public final class ChatContact extends SelectableItem {

	private static final byte[] defaultFields = { 2, 3, 4 };

	public ChatAccount account;
	public ChatSession session;
	/** The address-book contact of a contact chatted with through the service user. */
	public Object content;
	/** Route of such a contact: 1 or 2, 0 both. */
	public int route;

	public final byte stringCount() {
		return 4;
	}

	public final byte byteCount() {
		return 2;
	}

	public final void setAccount(ChatAccount account) {
		this.account = account;
	}

	public final void setContent(Object content, byte route) {
		this.content = content;
		this.route = route;
	}

	public final String getName() {
		String s;
		if (StringUtil.isEmpty(s = getString((byte) 3)))
			s = getString((byte) 0);
		return s;
	}

	public final boolean isOnline() {
		return getByte((byte) 1) != 0;
	}

	private void readField(InputStream in) throws Exception {
		byte fieldId = (byte) in.read();
		switch (fieldId) {
		case 1:
			setString((byte) 1, StringUtil.decodeUtf8(Util.readShortBytes(in)));
			break;

		case 2:
			setByte((byte) 0, (byte) in.read());
			break;

		case 3:
			setByte((byte) 1, (byte) in.read());
			break;

		case 4:
			setString((byte) 3, StringUtil.decodeUtf8(Util.readShortBytes(in)));
			break;
		}
	}

	private void writeField(OutputStream out, byte fieldId) throws Exception {
		out.write(fieldId);
		switch (fieldId) {
		case 1:
			Util.writeShortBytes(out, StringUtil.toUtf8Bytes(getString((byte) 1)));
			break;

		case 2:
			out.write(getByte((byte) 0));
			break;

		case 3:
			out.write(getByte((byte) 1));
			break;

		case 4:
			Util.writeShortBytes(out, StringUtil.toUtf8Bytes(getString((byte) 3)));
			break;
		}
	}

	public final void readFromStream(InputStream in) {
		try {
			setString((byte) 0, StringUtil.decodeUtf8(Util.readShortBytes(in)));
			for (int i = in.read(); i > 0; i--)
				readField(in);

		} catch (Exception e) {
			MORANGE.instance.logScreen.log("ChatContact.fromBytes: " + e);
		}
	}

	public final void writeToStream(OutputStream out, byte extraIds[]) {
		try {
			Util.writeShortBytes(out, StringUtil.toUtf8Bytes(getString((byte) 0)));
			int extra = extraIds == null ? 0 : extraIds.length;
			out.write((defaultFields.length + extra) & 0xff);
			for (int i = 0; i < defaultFields.length; i++)
				writeField(out, defaultFields[i]);
			for (int i = 0; i < extra; i++)
				writeField(out, extraIds[i]);
		} catch (Exception e) {
			MORANGE.instance.logScreen.log("ChatContact.toBytes: " + e);
		}
	}

	/** The session's icon while a chat is open, else the network's icon, grey when offline. */
	public final Image getIcon() {
		if (session != null)
			return session.getIcon();
		return getDefaultIcon();
	}

	public final Image getDefaultIcon() {
		if (getByte((byte) 0) < 0 || getByte((byte) 0) >= ChatAccount.icons.length)
			return Resources.blankImage;
		return isOnline() ? ChatAccount.icons[getByte((byte) 0)] : ChatAccount.grayIcons[getByte((byte) 0)];
	}

	public final String getText(int fieldIndex) {
		if (fieldIndex == 1)
			return getName();
		return "";
	}

	/**
	 * Mode 2: the same id in the same account. Mode 3: a contact chatted with through the service
	 * user, by id; IM contacts never match it.
	 */
	public final boolean handleAction(SelectableItem o, int op) {
		if (!(o instanceof ChatContact))
			return false;
		ChatContact other = (ChatContact) o;
		switch (op) {
		case 2:
			return other.account == account && StringUtil.equalsNonEmpty(other.getString((byte) 0), getString((byte) 0));

		case 3:
			return content != null && StringUtil.equalsNonEmpty(other.getString((byte) 0), getString((byte) 0));
		}
		return false;
	}

	/** Online contacts first, then by name. */
	public final int compareByPriority(SelectableItem o) {
		ChatContact other = (ChatContact) o;
		if (isOnline() != other.isOnline())
			return isOnline() ? -1 : 1;
		return StringUtil.compareIgnoreCase(getName(), other.getName());
	}

	/** All contacts for ChatContactsList.allChats, those of one account for an account, else by name. */
	public final boolean visit(SearchQuery query) {
		if (SearchQuery.isEmpty(query))
			return true;
		if (query.value == ChatContactsList.allChats)
			return true;
		if (query.value instanceof ChatAccount)
			return account == query.value;
		String searchText = query.textValue;
		return searchText != null && getName().toLowerCase().indexOf(searchText) >= 0;
	}
}
