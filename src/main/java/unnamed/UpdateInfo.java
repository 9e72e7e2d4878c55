package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class UpdateInfo implements ContentSink {
    public String name;
    private Hashtable values = new Hashtable();

    public UpdateInfo(String name) {
        this.name = name;
    }

    public UpdateInfo(P2pMessage message) throws Exception {
        readFrom(message.input);
    }

    public final void set(String key, String val) {
        values.put(key, val);
    }

    public final String get(String key) {
        return (String)values.get(key);
    }

    /**
     * Wire layout: UTF-8 name with a short length, one count byte, then that many pairs of key
     * (short length) and value (32-bit length). The count is a signed byte, so above 127 no pairs
     * are read.
     */
    public final void readFrom(InputStream input) throws Exception {
        name = StringUtil.decodeUtf8(Util.readShortBytes(input));
        byte b, i = (byte)input.read();
        for (b = 0; b < i; b++) {
            String key = StringUtil.decodeUtf8(Util.readShortBytes(input));
            String val = StringUtil.decodeUtf8(Util.readBytes32(input));
            values.put(key, val);
        }
    }

    public final void writeTo(OutputStream output) throws Exception {
        Util.writeShortBytes(output, StringUtil.toUtf8Bytes(name));
        // Only the low 8 bits of the size are written, which matches the single count byte
        // readFrom expects.
        output.write(values.size());
        for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
            String key = (String)keys.nextElement();
            String val = (String)values.get(key);
            Util.writeShortBytes(output, StringUtil.toUtf8Bytes(key));
            Util.writeBytes32(output, StringUtil.toUtf8Bytes(val));
        }
    }
}
