/*
 * Stores a message body as two 32-bit integers from the record's integer slots followed by the
 * body string as UTF-8 bytes written with Util.writeBytes32. readFrom and writeTo use the same
 * field order, so any change has to be made to both, and also to writeEmptyTo, which writes three
 * zero 32-bit values.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;

public final class EmailBody extends BitFieldRecord {
    public String body;

    /**
     * Reserves the two integer slots that readFrom fills and writeTo writes out.
     */
    public final byte intCount() {
        return 2;
    }

    public EmailBody() {

    }

    public EmailBody(InputStream input) {
        readFrom(input);
    }

    public final void readFrom(InputStream input) {
        try {
            // Slots 0 and 1 are stored in the order they are read, matching writeTo.
            int totalSize = Util.readInt32(input);
            setInt((byte) 0, totalSize);
            int signature = Util.readInt32(input);
            setInt((byte) 1, signature);
            byte[] rawData = Util.readBytes32(input);
            body = StringUtil.decodeUtf8(rawData);
        }
        catch (Exception e) {
            MORANGE.instance.logScreen.log("EmailBody.fromBytes: " + e);
        }
    }

    public static final void writeEmptyTo(OutputStream output) {
        try {
            Util.writeInt32(output, 0);
            Util.writeInt32(output, 0);
            Util.writeInt32(output, 0);
        }
        catch (Exception e) {
            MORANGE.instance.logScreen.log("EmailBody.emptyToBytes: " + e);
        }
    }

    public final void writeTo(OutputStream output) {
        try {
            Util.writeInt32(output, getInt((byte) 0));
            Util.writeInt32(output, getInt((byte) 1));
            byte[] utf8Data = StringUtil.toUtf8Bytes(body);
            Util.writeBytes32(output, utf8Data);
        }
        catch (Exception e) {
            MORANGE.instance.logScreen.log("EmailBody.toBytes: " + e);
        }
    }
}
