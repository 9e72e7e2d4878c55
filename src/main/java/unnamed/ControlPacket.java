/*
 * Encodes and decodes mail control packets. writeTo emits a zero byte, the type and the values
 * that type needs. readFrom, which the P2pMessage constructor uses, unwraps the body through
 * readMaybePacked and parses it into items. Read and write give their type numbers different
 * layouts.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ControlPacket implements ContentSink {
    public byte type;
    private Vector values;
    public Vector items;

    /**
     * values is read only by writeTo and must hold the types it expects for this type.
     */
    public ControlPacket(byte type, Vector values) {
        this.type = type;
        this.values = values;
    }

    public ControlPacket(P2pMessage msg) throws IOException {
        this.readFrom(msg.input);
    }

    public final void readFrom(InputStream stream) throws IOException {
        InputStream in = Util.readMaybePacked(stream);
        // At end of stream the type becomes -1 and items stays empty.
        this.type = (byte)in.read();
        this.items = new Vector();
        switch (this.type) {
            case 1:
            case 2:
                // Types 1 and 2 carry one byte, stored as a Byte.
                byte value = (byte) in.read();
                this.items.addElement(new Byte(value));
                break;
            case 3:
                // Type 3 holds two strings prefixed by readShortBytes, then an EmailBody read from
                // what follows.
                String first = StringUtil.decodeUtf8(Util.readShortBytes(in));
                String second = StringUtil.decodeUtf8(Util.readShortBytes(in));
                this.items.addElement(first);
                this.items.addElement(second);
                this.items.addElement(new EmailBody(in));
                break;
            case 5:
            case 6:
                // Reads accounts until the unwrapped stream reports no bytes left.
                while(in.available() > 0) {
                    this.items.addElement(new EmailAccount(in));
                }
                break;
            case 101:
                // Type 101 carries a single Email.
                this.items.addElement(new Email(in));
                break;
            default:
                break;
        }

    }

    /**
     * A zero byte precedes the type. Type 1 needs an email in values, 2 a string and an email, 3
     * two strings and two Integers, and 4 two strings. Types 6 and 7 need an account, and only 6
     * writes it with its header fields.
     */
    public final void writeTo(OutputStream stream) throws IOException {
        stream.write(0);
        stream.write(this.type);
        Email email;
        switch (this.type) {
            case 1:
                email = (Email) this.values.elementAt(0);
                email.writeTo(stream);
                break;
            case 2:
                Util.writeShortBytes(stream, StringUtil.toUtf8Bytes((String) this.values.elementAt(0)));
                email = (Email) this.values.elementAt(1);
                email.writeTo(stream);
                break;
            case 3:
                Util.writeShortBytes(stream, StringUtil.toUtf8Bytes((String) this.values.elementAt(0)));
                Util.writeShortBytes(stream, StringUtil.toUtf8Bytes((String) this.values.elementAt(1)));
                // Both numbers are written with writeInt32.
                Util.writeInt32(stream, ((Integer) this.values.elementAt(2)).intValue());
                Util.writeInt32(stream, ((Integer) this.values.elementAt(3)).intValue());
                break;
            case 4:
                Util.writeShortBytes(stream, StringUtil.toUtf8Bytes((String) this.values.elementAt(0)));
                Util.writeShortBytes(stream, StringUtil.toUtf8Bytes((String) this.values.elementAt(1)));
                break;
            // Type 5 writes only the zero byte and the type.
            case 5:
                break;
            case 6:
                EmailAccount account = (EmailAccount)this.values.elementAt(0);
                account.toBytes(stream, EmailAccount.headerFields);
                break;
            case 7:
                account = (EmailAccount)this.values.elementAt(0);
                account.toBytes(stream, null);
                break;
            default:
                break;
        }

    }
}
