package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Header of a [P2P] frame, followed on the wire by a payload.
 * <p>
 * Strings: 0 sender or service (filled in by the server), 1 recipient ("SERVER", a service name
 * or a user name), 2 channel (".cmd.", ".chat", ...), 3 correlation id (echoed back).
 * Bytes: 0 is 0 for a frame from the server or a service, otherwise the frame was relayed from a
 * user and holds that user's byte 1; 1 is the delivery kind.
 * <p>
 * Header layout: strings 0..3, each as a 1-byte length plus UTF-8 (empty for null), then byte 0
 * and byte 1. A string longer than 255 UTF-8 bytes does not fit the length byte.
 */
public final class P2pMessage extends BitFieldRecord {
    private static final byte[] tagBytes = "[P2P]".getBytes();

    /**
     * Payload written after the header by toBytes; null writes none.
     */
    public StreamWritable extension;
    /**
     * Stream positioned at the payload of a received frame; its available() is the payload
     * length left.
     */
    public InputStream input;

    public final byte stringCount() {
        return 4;
    }

    public final byte byteCount() {
        return 2;
    }

    public P2pMessage() {
    }

    /**
     * Reads exactly the header from a stream positioned just after the tag and keeps the stream
     * in input, so the payload can be read from there.
     */
    public P2pMessage(InputStream in) throws IOException {
        byte i;
        for(i = 0; i < 4; ++i) {
            this.setString(i, StringUtil.decodeUtf8(Util.readShortBytes(in)));
        }
        this.setByte((byte)0, (byte)in.read());
        this.setByte((byte)1, (byte)in.read());
        this.input = in;
    }

    /**
     * The whole frame body: tag, header and payload, without the length prefix. Returns null if
     * the payload cannot be written.
     */
    public final byte[] toBytes() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(tagBytes);
            byte i;
            for(i = 0; i < 4; ++i) {
                Util.writeShortBytes(out, StringUtil.toUtf8Bytes(this.getString(i)));
            }
            out.write(this.getByte((byte)0));
            out.write(this.getByte((byte)1));
            if(this.extension != null) {
                this.extension.writeTo(out);
            }
            return Util.toBytesAndClose(out);
        } catch (Exception e) {
            return null;
        }
    }
}
