/*
 * Wraps a ChatContact so it can be shown as a selectable list item and stored as a DataBuffer
 * record. Only the header part carries content (the serialized contact); the data part is empty.
 * The status field indexes statusNames, and setStatus copies "online or not" into contact byte 1.
 * getIcon reads that byte, and contact byte 0 selects the icon, so both rendering and storage
 * depend on the contact being set.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class ChatAccount extends SelectableItem implements DataBuffer {

	/**
	 * Indexed by contact byte 0, with index 0 blank. This set is used when contact byte 1 is
	 * nonzero.
	 */
	public static Image[] icons = {
			Resources.blankImage,
			Resources.getImage(ChatIcons.msnIcon),
			Resources.getImage(ChatIcons.googleIcon),

		};

	/**
	 * Same order as icons; used when contact byte 1 is 0.
	 */
	public static Image[] grayIcons = {
			Resources.blankImage,
			Resources.getGrayImage(ChatIcons.msnIcon),
			Resources.getGrayImage(ChatIcons.googleIcon),

		};

	public static final String[] types = {
			LocalizedStrings.getString("ACCOUNT_TYPE"),
			LocalizedStrings.getString("MSN"),
			LocalizedStrings.getString("GOOGLE")

		};

	/**
	 * Indexed by status through Util.getStringAt; only index 2 counts as online in setStatus.
	 */
	public static final String[] statusNames = {
			LocalizedStrings.getString("OFFLINE"),
			LocalizedStrings.getString("LOGIN_IN_PROGRESS"),
			LocalizedStrings.getString("ONLINE"),
			LocalizedStrings.getString("LOGIN_FAILED"),
			LocalizedStrings.getString("DISCONNECTED_BY_SERVER")
		};

	public static final String[] registrationResults = {
			LocalizedStrings.getString("REGISTRATION_SUCCEEDED"),
			LocalizedStrings.getString("LOGIN_NOT_OK"),
			LocalizedStrings.getString("REGISTRATION_FAILED")
		};

	public int position;
	/**
	 * A value of -1 means no data id has been set, so getDataId falls back to position.
	 */
	private int offset;
	public ChatContact contact;
	public int status;
	public boolean showOfflineContacts;

	public ChatAccount(int position) {
		offset = -1;
		status = 0;
		showOfflineContacts = false;
		this.position = -1;
		this.position = position;
	}

	/**
	 * position stays -1 until setHeaderId assigns one.
	 */
	public ChatAccount(ChatContact contact) {
		this.position = -1;
		offset = -1;
		status = 0;
		showOfflineContacts = false;
		this.contact = contact;
	}

	/**
	 * Only status 2 sets contact byte 1 to 1; every other status sets it to 0. For example, status
	 * 3 gives 0, so getIcon picks the gray icon.
	 */
	public final void setStatus(int status) {
		this.status = status;
		if (contact != null)
			if (status == 2)
				contact.setByte((byte) 1, (byte) 1);
			else
				contact.setByte((byte) 1, (byte) 0);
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

	/**
	 * Example: with offset -1 and position 4, the result is 4.
	 */
	public final int getDataId() {
		return offset != -1 ? offset : position;
	}

	/**
	 * Null input keeps the current contact. Otherwise contact is replaced before parsing, so a
	 * read that fails leaves a partly filled new contact; the error is only logged.
	 */
	public final void setHeaderBytes(byte data[]) {
		if (data == null) {
			return;
		}
		ByteArrayInputStream bytes = new ByteArrayInputStream(data);
		try {
			contact = new ChatContact();
			contact.readFromStream(bytes);
		} catch (Exception exception) {
			MORANGE.instance.logScreen.log((new StringBuffer())
					.append("ChatAccount.setHeaderBytes: ").append(exception).toString());
		}
	}

	/**
	 * Returns an empty array when there is no contact. On error, it logs and returns whatever
	 * bytes were already written. The contact writes straight into bytes, not through out.
	 */
	public final byte[] getHeaderBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			if (contact != null)
				contact.writeToStream(bytes, null);
			out.flush();
			out.close();
		} catch (Exception exception) {
			MORANGE.instance.logScreen.log((new StringBuffer())
					.append("ChatAccount.getHeaderBytes: ").append(exception).toString());
		}
		return bytes.toByteArray();
	}

	/**
	 * The data part carries nothing: input here is discarded, and getDataBytes returns the shared
	 * DataBuffer.scratch.
	 */
	public final void setDataBytes(byte data[]) {
	}

	public final byte[] getDataBytes() {
		return DataBuffer.scratch;
	}

	// rendering
	public final int getPriority() {
		return 0;
	}

	/**
	 * Uses squareImage16 when there is no contact or byte 0 is at or past icons.length. Example:
	 * byte 0 = 1 and byte 1 = 0 gives grayIcons[1].
	 */
	public final Image getIcon() {
		if (contact == null)
			return Resources.squareImage16;
		if (contact.getByte((byte) 0) >= icons.length)
			return Resources.squareImage16;
		if (contact.getByte((byte) 1) != 0)
			return icons[contact.getByte((byte) 0)];
		else
			return grayIcons[contact.getByte((byte) 0)];
	}

	public final int getBadgeCount(int fieldIndex) {
		return 0;
	}

	/**
	 * Field 1 needs a non-null contact. Field 2 maps status to a name. Any other field gives an
	 * empty string.
	 */
	public final String getText(int fieldIndex) {
		if (fieldIndex == 1)
			return contact.getName();
		if (fieldIndex == 2)
			return Util.getStringAt(statusNames, status);
		if (fieldIndex == 3)
			return "";
		else
			return "";
	}

	/**
	 * Only action 2 can return true. It needs both contacts non-null, equal byte 0, and
	 * StringUtil.equalsNonEmpty on string field 0. Non-ChatAccount items give false.
	 */
	public final boolean handleAction(SelectableItem o, int action) {
		boolean flag = false;
		if (!(o instanceof ChatAccount))
			return flag;
		ChatAccount other = (ChatAccount) o;
		switch (action) {
		case 2: // '\002'
			if (other.contact.getByte((byte) 0) == contact.getByte((byte) 0) && StringUtil.equalsNonEmpty(other.contact.getString((byte) 0), contact.getString((byte) 0)))
				flag = true;
			break;
		}
		return flag;
	}

	/**
	 * Orders by contact name with String.compareTo, which is case-sensitive. Passing another item
	 * type throws ClassCastException.
	 */
	public final int compareByPriority(SelectableItem anotherItem) {
		ChatAccount other = (ChatAccount) anotherItem;
		return contact.getName().compareTo(other.contact.getName());
	}

	/**
	 * An empty query matches everything. Otherwise the lowercased name is searched for the query
	 * text as is. Example: name "Alice" matches "ali" but not "Ali".
	 */
	public final boolean visit(SearchQuery query) {
		if (SearchQuery.isEmpty(query))
			return true;
		String searchText = query.textValue;
		String fieldText = getText(1);
		if (fieldText.toLowerCase().indexOf(searchText) >= 0)
			return true;
		return false;
	}
}
