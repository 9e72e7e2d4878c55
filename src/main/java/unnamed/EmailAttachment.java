package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * One attachment of an email: string 0 = the file's id on the server (or the path of a file picked
 * from Files), string 1 = file name, int 0 = size in bytes. Written as two short byte strings and a
 * 32-bit size.
 */
public final class EmailAttachment extends BitFieldRecord {

	public final byte stringCount() {
		return 2;
	}

	public final byte intCount() {
		return 1;
	}

	public EmailAttachment(String id, String name, int size) {
		setString((byte) 0, id);
		setString((byte) 1, name);
		setInt((byte) 0, size);
	}

	public EmailAttachment(InputStream is) {
		try {
			setString((byte) 0, StringUtil.decodeUtf8(Util.readShortBytes(is)));
			setString((byte) 1, StringUtil.decodeUtf8(Util.readShortBytes(is)));
			setInt((byte) 0, Util.readInt32(is));
		} catch (Exception e) {
			MORANGE.instance.logScreen.log("EmailAttachment.fromBytes: " + e);
		}
	}

	public final void writeTo(OutputStream os) throws Exception {
		Util.writeShortBytes(os, StringUtil.toUtf8Bytes(getString((byte) 0)));
		Util.writeShortBytes(os, StringUtil.toUtf8Bytes(getString((byte) 1)));
		Util.writeInt32(os, getInt((byte) 0));
	}
}
