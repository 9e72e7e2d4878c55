package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * One address of an email: string 0 = address, string 1 = display name. Written as two short
 * byte strings (address, name); an empty contact is two zero lengths.
 */
public final class EmailContact extends BitFieldRecord {

	public final byte stringCount() {
		return 2;
	}

	public EmailContact() {
	}

	public EmailContact(InputStream is) {
		try {
			setString((byte) 0, StringUtil.decodeUtf8(Util.readShortBytes(is)));
			setString((byte) 1, StringUtil.decodeUtf8(Util.readShortBytes(is)));
		} catch (Exception e) {
			MORANGE.instance.logScreen.log("EmailContact.fromBytes: " + e);
		}
	}

	public final void writeTo(OutputStream os) throws Exception {
		Util.writeShortBytes(os, StringUtil.toUtf8Bytes(getString((byte) 0)));
		Util.writeShortBytes(os, StringUtil.toUtf8Bytes(getString((byte) 1)));
	}

	public static final void writeEmpty(OutputStream os) throws Exception {
		os.write(0);
		os.write(0);
	}

	public final boolean isEmpty() {
		return StringUtil.isEmpty(getString((byte) 0));
	}

	/** "name <address>" when a name is known, else the address. */
	public final String getDisplayAddress() {
		String name = getString((byte) 1);
		if (StringUtil.isEmpty(name)) {
			return getString((byte) 0);
		}
		return name + " <" + getString((byte) 0) + ">";
	}
}
