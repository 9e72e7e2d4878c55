/*
 * Models one email: indexed strings, bytes and a long date kept by the base item, plus sender,
 * reply-to and recipient contacts, a body and attachments. The full record is read by the stream
 * constructor or setDataBytes and written by writeTo or getDataBytes. The list header goes through
 * getHeaderBytes and setHeaderBytes. String 2 holds a recipient summary that readFields, setFrom,
 * setTo, setCc and setBcc recompute: the sender for received mail, the To list otherwise. onOpen
 * asks the email screen to load the full record, and onClose drops the body and recipient lists
 * again. The status byte drives the labels, the icons and the isReceived and isPending checks.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Has two byte forms: the full record (writeTo/readFields) and a shorter header record
 * (getHeaderBytes/setHeaderBytes). Each reader must follow its writer's field order.
 */
public final class Email extends SelectableItem implements DataBuffer {
	/**
	 * Also serves as the header id. onOpen loads record data only when it is above zero.
	 */
	public int id = -1;
	/**
	 * -1 means unset, and getDataId then falls back to id.
	 */
	private int dataId = -1;

	public EmailContact from, replyTo;
	private Vector toRecipients, ccRecipients, bccRecipients;
	
	public EmailBody body;
	public Vector attachments;
	
	private String dateText = null;

	/**
	 * Index counts for the base item's fields: strings 0 to 3, bytes 0 to 2 and long 0, which are
	 * the indexes used below.
	 */
	public final byte stringCount() {
		return 4;
	}

	public final byte byteCount() {
		return 3;
	}

	public final byte longCount() {
		return 1;
	}

	public Email(final int aId) {
		this.id = aId;
	}

	public Email(final InputStream is) {
		readFields(is);
		addRef();
	}
	
	private void readFields(final InputStream is) {
		try {
			// Read order: mailbox, message id, subject, date, byte 1, from, replyTo, then To, CC
			// and BCC lists, body, attachments. writeTo writes the same order.
			setString((byte) 3, StringUtil.decodeUtf8(Util.readShortBytes(is)));
			setString((byte) 0, StringUtil.decodeUtf8(Util.readShortBytes(is)));
			setString((byte) 1, StringUtil.decodeUtf8(Util.readBytes16(is)));
			// The date is stored in seconds and is widened to long before scaling. For example,
			// 3,000,000 seconds becomes 3,000,000,000 ms, which is past the int range.
			setLong((byte) 0, ((long) Util.readInt32(is)) * 1000l);
			setByte((byte) 1, (byte) is.read());
			
			setFrom(new EmailContact(is));
			replyTo = new EmailContact(is);
			
			byte total;
			
			toRecipients = null;
			// Each list stays null unless its count byte is positive. writeRecipients writes 0 for
			// a null list, so null round-trips to null.
			if ((total = (byte) is.read()) > 0) {
				toRecipients = new Vector();
			}
			for (int i = 0; i < total; ++i) {
				toRecipients.addElement(new EmailContact(is));
			}
			
			ccRecipients = null;
			if ((total = (byte) is.read()) > 0) {
				ccRecipients = new Vector();
			}
			for (int i = 0; i < total; ++i) {
				ccRecipients.addElement(new EmailContact(is));
			}
			
			bccRecipients = null;
			if ((total = (byte) is.read()) > 0) {
				bccRecipients = new Vector();
			}
			for (int i = 0; i < total; ++i) {
				bccRecipients.addElement(new EmailContact(is));
			}

			// Recomputed here because setFrom ran before the recipient lists were read, so its
			// summary could not use them.
			setString((byte) 2, getRecipientSummary());
			
			body = new EmailBody(is);
			
			attachments = null;
			if ((total = (byte) is.read()) > 0) {
				attachments = new Vector();
			}
			for (int i = 0; i < total; ++i) {
				attachments.addElement(new EmailAttachment(is));
			}
			
			// total now holds the attachment count. Keeping it in byte 2 lets getDefaultIcon and
			// the header record use it without the list.
			setByte((byte) 2, total);
		} catch (Exception e) {
			MORANGE.instance.logScreen.log("Email.fromBytes: " + e);
		}
	}

	/**
	 * Writes a count byte followed by each contact, or a single 0 for null, which is what
	 * readFields expects.
	 */
	private void writeRecipients(final OutputStream os, final Vector recipients) throws Exception {
		if (recipients == null) {
			os.write(0);
		} else {
			os.write(recipients.size());
			
			for (int i = 0; i < recipients.size(); ++i) {
				((EmailContact) recipients.elementAt(i)).writeTo(os);
			}
		}
	}
	
	/**
	 * release() is in finally, so it pairs with retain() even when writing fails.
	 */
	public final void writeTo(final OutputStream os) {
		retain();

		try {
			Util.writeShortBytes(os, StringUtil.toUtf8Bytes(getString((byte) 3)));
			Util.writeShortBytes(os, StringUtil.toUtf8Bytes(getString((byte) 0)));
			Util.writeBytes16(os, StringUtil.toUtf8Bytes(getString((byte) 1)));
			// Whole seconds are written and milliseconds are dropped; for example, 5999 ms writes
			// 5.
			Util.writeInt32(os, (int) (getLong((byte) 0) / 1000l));
			
			os.write(getByte((byte) 1));
			
			// readFields always reads two contacts, so a null one is written as an empty
			// placeholder to keep the later fields aligned.
			if (from == null) {
				EmailContact.writeEmpty(os);
			} else {
				from.writeTo(os);
			}
			
			if (replyTo == null) {
				EmailContact.writeEmpty(os);
			} else {
				replyTo.writeTo(os);
			}
			
			writeRecipients(os, toRecipients);
			writeRecipients(os, ccRecipients);
			writeRecipients(os, bccRecipients);
			
			// A body is always read back, so null writes an empty body instead of skipping it.
			if (body == null) {
				EmailBody.writeEmptyTo(os);
			} else {
				body.writeTo(os);
			}
			
			if (attachments == null) {
				os.write(0);
			} else {
				os.write(attachments.size());
				
				for (int i = 0; i < attachments.size(); ++i) {
					((EmailAttachment) attachments.elementAt(i)).writeTo(os);
				}
			}
		} catch (Exception e) {
			MORANGE.instance.logScreen.log("Email.toBytes: " + e);
		} finally {
			release();
		}
	}

	public final int getHeaderId() {
		return id;
	}

	public final void setHeaderId(final int aPosition) {
		this.id = aPosition;
	}

	public final void setDataId(final int dataId) {
		this.dataId = dataId;
	}
	
	/**
	 * dataId takes over once it is set to anything but -1; until then id is used.
	 */
	public final int getDataId() {
		return (dataId == -1) ? id : dataId;
	}
	
	/**
	 * Fields are read in the order getHeaderBytes writes them. Each read is guarded, so a shorter record
	 * leaves the remaining fields unchanged.
	 */
	public final void setHeaderBytes(final byte[] bytes) {
		// A null array leaves every field unchanged.
		if (bytes == null) return;
		
		final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
		
		try {
			if (dis.available() > 0) setByte((byte) 0, dis.readByte());
			if (dis.available() > 0) setLong((byte) 0, dis.readLong());
			if (dis.available() > 0) setString((byte) 2, dis.readUTF());
			if (dis.available() > 0) setString((byte) 1, dis.readUTF());
			if (dis.available() > 0) dataId = dis.readInt();
			if (dis.available() > 0) setString((byte) 0, dis.readUTF());
			if (dis.available() > 0) setByte((byte) 2, dis.readByte());
			if (dis.available() > 0) setString((byte) 3, dis.readUTF());
		} catch (Exception e) {
			MORANGE.instance.logScreen.log("Email.setHeaderBytes: " + e);
		}
	}
	
	/**
	 * Writes status byte, date, summary, subject, the raw dataId (-1 included), message id,
	 * attachment count and mailbox. If a write throws, the error is logged and the bytes written
	 * so far are returned, and setHeaderBytes reads as far as they go.
	 */
	public final byte[] getHeaderBytes() {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);
		
		try {
			dos.writeByte(getByte((byte) 0));
			dos.writeLong(getLong((byte) 0));
			dos.writeUTF(getString((byte) 2));
			dos.writeUTF(getString((byte) 1));
			dos.writeInt(dataId);
			dos.writeUTF(getString((byte) 0));
			dos.writeByte(getByte((byte) 2));
			dos.writeUTF(getString((byte) 3));
			
			dos.flush();
			dos.close();
		} catch (Exception e) {
			MORANGE.instance.logScreen.log("Email.getHeaderBytes: " + e);
		}
		
		return baos.toByteArray();
	}
	
	public final void setDataBytes(final byte[] bytes) {
		// readFields catches and logs its own errors, so a bad record leaves the fields read
		// before the failure set.
		if (bytes == null) return;

		try {
			readFields(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			MORANGE.instance.logScreen.log("Email.setDataBytes: " + e);
		}
	}
	
	public final byte[] getDataBytes() {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeTo(baos);
		return baos.toByteArray();
	}
	
	/**
	 * Stored emails have a positive id, and only those ask the email screen to load their full
	 * record.
	 */
	public final void onOpen() {
		if (id > 0) {
			EmailScreen.getInstance().loadRecordData(this);
		}
	}
	
	/**
	 * from, replyTo, attachments and the header fields stay, so the list row and the cached
	 * summary in string 2 still show.
	 */
	public final void onClose() {
		body = null;
		toRecipients = null;
		ccRecipients = null;
		bccRecipients = null;
	}
	
	/**
	 * The reply-to address wins when it is present and not empty; otherwise the sender's address
	 * is used.
	 */
	public final String getReplyAddress() {
		if (from == null && replyTo == null) {
			return "";
		} else if (replyTo == null || replyTo.isEmpty()) {
			return from.getString((byte) 0);
		} else {
			return replyTo.getString((byte) 0);
		}
	}
	
	public final String getFromName() {
		if (from == null) {
			return "";
		}
		
		return from.getDisplayAddress();
	}
	
	/**
	 * Returns the text after the first tab in the message id. For example, "m1\tflag" gives
	 * "flag", and an id with no tab gives "".
	 */
	public final String getHeaderSuffix() {
		final String messageId = getString((byte) 0);
		final int tabIndex = messageId.indexOf('\t');
		if (tabIndex >= 0 && tabIndex <= messageId.length() - 1) {
			return messageId.substring(tabIndex + 1);
		}
		
		return "";
	}
	
	/**
	 * Replaces anything after the first tab, or appends a tab when there is none. For example,
	 * "m1\told" with "new" becomes "m1\tnew", and "m1" becomes "m1\tnew".
	 */
	public final void setHeaderSuffix(final String suffix) {
		String messageId = getString((byte) 0);
		int tabIndex = messageId.indexOf('\t');
		if (tabIndex >= 0 && tabIndex < messageId.length()) {
			messageId = messageId.substring(0, tabIndex);
		}
		
		setString((byte) 0, messageId + '\t' + suffix);
	}
	
	/**
	 * Joins display forms with ","; DisplayEmail's reply-all check looks for that separator. The
	 * getters below join the plain address in string 0.
	 */
	public final String getToDisplayAddresses() {
		final Vector recipients = toRecipients;
		
		if (recipients == null) {
			return "";
		}
		
		final Vector addresses = new Vector();
		for (int i = 0; i < recipients.size(); ++i) {
			addresses.addElement(((EmailContact) recipients.elementAt(i)).getDisplayAddress());
		}
		
		return StringUtil.join(addresses, ",");
	}
	
	public final String getToAddresses() {
		final Vector addresses = new Vector();
		
		final Vector recipients = toRecipients;
		if (recipients == null) {
			return "";
		}
		
		for (int i = 0; i < recipients.size(); ++i) {
			addresses.addElement(((EmailContact) recipients.elementAt(i)).getString((byte) 0));
		}
		
		return StringUtil.join(addresses, ",");
	}
	
	public final String getCcAddresses() {
		final Vector recipients = new Vector();
		
		final Vector cc = ccRecipients;
		if (cc == null) {
			return "";
		}
		
		for (int i = 0; i < cc.size(); ++i) {
			recipients.addElement(((EmailContact) cc.elementAt(i)).getString((byte) 0));
		}
		
		return StringUtil.join(recipients, ",");
	}
	
	public final String getBccAddresses() {
		final Vector recipients = new Vector();
		
		final Vector bcc = this.bccRecipients;
		if (bcc == null) {
			return "";
		}
		
		for (int i = 0; i < bcc.size(); ++i) {
			recipients.addElement(((EmailContact) bcc.elementAt(i)).getString((byte) 0));
		}
		
		return StringUtil.join(recipients, ",");
	}
	
	public final String getFromAddress() {
		if (from == null) {
			return "";
		}
		
		return from.getString((byte) 0);
	}
	
	/**
	 * Status codes 0 to 7 each have a label; any other value gives "".
	 */
	public final String getStatusText() {
		switch (getByte((byte) 0)) {
		case 0:
			return LocalizedStrings.getString("UNREAD");
		case 1:
			return LocalizedStrings.getString("READ");
		case 2:
			return LocalizedStrings.getString("REPLIED");
		case 3:
			return LocalizedStrings.getString("DELIVERED");
		case 4:
			return LocalizedStrings.getString("DRAFT");
		case 5:
			return LocalizedStrings.getString("SENT_TO_SERVER");
		case 6:
			return LocalizedStrings.getString("SENDING_FAILED_ATTACHMENT_ERROR");
		case 7:
			return LocalizedStrings.getString("SENDING_FAILED");
		default:
			return "";
		}
	}
	
	public final Image getStatusIcon() {
		switch (getByte((byte) 0)) {
		case 0:
			return Resources.getImage(EmailIcons.unreadIcon);
		case 1:
			return Resources.getImage(EmailIcons.readIcon);
		case 2:
			return Resources.getImage(EmailIcons.repliedIcon);
		case 3:
			return Resources.getImage(EmailIcons.deliveredIcon);
		case 4:
			return Resources.getImage(EmailIcons.draftIcon);
		case 5:
			return Resources.getImage(EmailIcons.sentIcon);
		case 6:
		case 7:
			return Resources.getImage(EmailIcons.failedIcon);
		default:
			return Resources.squareImage16;
		}
	}
	
	/**
	 * Statuses 0, 1 and 2 count as received. That choice picks the summary, and in DisplayEmail
	 * the reply and save-sender commands.
	 */
	public final boolean isReceived() {
		final byte status = getByte((byte) 0);
		// read, unread or replied
		if (status == 1
			|| status == 0
			|| status == 2) {
			return true;
		}
		
		return false;
	}
	
	public final boolean isPending() {
		final byte status = getByte((byte) 0);
		// sent to server or sending failed
		if (status == 5
			|| status == 7
			|| status == 6) {
			return true;
		}
		
		return false;
	}
	
	public final void setFrom(final EmailContact contact) {
		this.from = contact;
		setString((byte) 2, getRecipientSummary());
	}
	
	public final void setTo(final Vector contacts) {
		this.toRecipients = contacts;
		setString((byte) 2, getRecipientSummary());
	}
	
	public final void setCc(final Vector contacts) {
		this.ccRecipients = contacts;
		setString((byte) 2, getRecipientSummary());
	}
	
	public final void setBcc(final Vector contacts) {
		this.bccRecipients = contacts;
		setString((byte) 2, getRecipientSummary());
	}
	
	public final String getRecipientSummary() {
		if (isReceived()) {
			return getFromName();
		}

		return getToDisplayAddresses();
	}

	/**
	 * The date in whole seconds, so a newer email gets a larger priority.
	 */
	public final int getPriority() {
		return (int) (getLong((byte) 0) / 1000l);
	}
	
	public final Image getIcon() {
		return getStatusIcon();
	}
	
	public final Image getDefaultIcon() {
		final byte attachments = getByte((byte) 2);
		if (attachments > 0) {
			return Resources.getImage(EmailIcons.attachmentIcon);
		}
		
		return super.getDefaultIcon();
	}
	
	/**
	 * Same-day emails show only the time, and others a short date. getText computes this once,
	 * when first asked, and keeps it in dateText.
	 */
	private void computeDateText() {
		final long now = System.currentTimeMillis();
		final long date = getLong((byte) 0);
		if (DateTimeFormat.sameDay(now, date)) {
			dateText = DateTimeFormat.formatTime(date);
		} else {
			dateText = DateTimeFormat.formatDateShort(date);
		}
	}
	
	public final int getBadgeCount(final int aIndex) {
		return 0;
	}
	
	/**
	 * Column 1 is the summary, 2 the subject and 3 the date. Any other index gives "".
	 */
	public final String getText(final int index) {
		if (index == 1) {
			return getString((byte) 2);
		}

		if (index == 2) {
			return getString((byte) 1);
		}
		
		if (index == 3) {
			if (dateText == null) computeDateText();
			return dateText;
		}
		
		return "";
	}
	
	/**
	 * Only action 2 can match. It needs another Email whose message id passes
	 * StringUtil.equalsNonEmpty and whose mailbox passes StringUtil.equalsIgnoreCase.
	 */
	public final boolean handleAction(final SelectableItem another, final int action) {
		if (!(another instanceof Email)) {
			return false;
		}

		final Email other = (Email) another;
		
		switch (action) {
		case 2:
			final String messageId = getString((byte) 0), otherMessageId = other.getString((byte) 0);
			final String mailbox = getString((byte) 3), otherMailbox = other.getString((byte) 3);
			if (StringUtil.equalsNonEmpty(otherMessageId, messageId)
				&& StringUtil.equalsIgnoreCase(mailbox, otherMailbox)) {
				return true;
			}
			
			return false;
		default:
			return false;
		}
	}
	
	/**
	 * An empty query matches everything. Otherwise the summary and subject are joined, lowercased
	 * and searched for the query text as given.
	 */
	public final boolean visit(final SearchQuery query) {
		if (SearchQuery.isEmpty(query)) {
			return true;
		}

		final String searchText = query.textValue;
		final String searchInText = getText(1) + getText(2);
	
		if (searchInText.toLowerCase().indexOf(searchText) >= 0) {
			return true;
		}
		
		return false;
	}
}
