/*
 * Encodes and decodes chat packets carried inside a P2pMessage. Outgoing packets are built from a
 * type and a values vector and serialized by writeTo. Incoming ones are parsed by the P2pMessage
 * constructor into items. When message byte 0 is 0 the body is read as a typed record by readFrom;
 * otherwise the whole body is taken as UTF-8 text. Reading fills items and writing reads values,
 * and each direction has its own layout for each type number.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ChatPacket implements ContentSink {
    public byte type;
    private Vector values;
    public Vector items;

    /**
     * values is only read by writeTo and must hold what its type expects: for example, type 1
     * needs two ChatContacts and a String at indexes 0 to 2.
     */
    public ChatPacket(byte type, Vector values) {
        this.type = 0;
        this.type = type;
        this.values = values;
    }

    public ChatPacket(P2pMessage message) throws IOException {
        this.type = 0;
        if(message.getByte((byte)0) == 0) {
            this.readFrom(message.input);
        } else {
            ContactInterface listener;
            // With no ContactInterface registered the text body is never read and items stays
            // null.
            if((listener = (ContactInterface)Registry.get("ContactInterface")) != null) {
                String text = "";

                try {
                    text = StringUtil.decodeUtf8(Util.readAll(message.input));
                } catch (Exception e) {
                    // A read or decode failure is only logged, so items then holds the empty
                    // string.
                    MORANGE.instance.logScreen.log(
                            "ChatPacket" + ": " + e);
                }

                this.items = new Vector();
                this.items.addElement(text);
            }

        }
    }

    public final void readFrom(InputStream stream) throws IOException {
        // At end of stream read returns -1, which becomes type -1; that matches no case and leaves
        // items empty.
        this.type = (byte)stream.read();
        this.items = new Vector();
        ChatContact first;
        ChatContact contact;
        switch(this.type) {
            case 1:
                (first = new ChatContact()).readFromStream(stream);
                this.items.addElement(first);
                (contact = new ChatContact()).readFromStream(stream);
                this.items.addElement(contact);
                String text = StringUtil.decodeUtf8(Util.readBytes32(stream));
                this.items.addElement(text);
                break;
            case 2:
            case 3:
            case 6:
            case 7:
                // Reads contacts until available reports 0, so this depends on the stream knowing
                // how many bytes remain in the message.
                while(stream.available() > 0) {
                    (contact = new ChatContact()).readFromStream(stream);
                    this.items.addElement(contact);
                }
                break;
            case 4:
            case 9:
                byte value = (byte)stream.read();
                this.items.addElement(new Byte(value));
                break;
            case 5:
                break;
            case 8:
                break;
            case 10:
                (contact = new ChatContact()).readFromStream(stream);
                // The contact is wrapped in a ChatAccount, and a flag byte follows it.
                this.items.addElement(new ChatAccount(contact));
                byte flag = (byte)stream.read();
                this.items.addElement(new Byte(flag));
                break;
            case 12:
            case 13:
                // Types 12 and 13 discard the rest of the body, leaving items empty.
                stream.skip(stream.available());
        }

    }

    public final void writeTo(OutputStream stream) throws IOException {
        // The type byte goes first, the same byte readFrom takes as its type.
        stream.write(this.type);
        switch(this.type) {
            case 1:
                ChatContact first = (ChatContact)this.values.elementAt(0);
                first.writeToStream(stream, null);
                ChatContact second = (ChatContact)this.values.elementAt(1);
                second.writeToStream(stream, null);
                Util.writeBytes32(stream, StringUtil.toUtf8Bytes((String)this.values.elementAt(2)));
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 11:
                // These types need a ChatAccount at index 0 and write only its contact.
                ChatAccount account = (ChatAccount)this.values.elementAt(0);
                account.contact.writeToStream(stream, null);
                break;
            // Type 6 and any unlisted type write nothing after the type byte.
            case 6:
            default:
                break;
            case 9:
                account = (ChatAccount)this.values.elementAt(0);
                // Type 9 passes a one-byte array holding 1 as the second argument of
                // writeToStream.
                account.contact.writeToStream(stream, new byte[]{(byte)1});
                break;
            case 12:
            case 13:
                account = (ChatAccount)this.values.elementAt(0);
                account.contact.writeToStream(stream, null);
                // After the contact, the String at index 1 is written with writeShortBytes.
                Util.writeShortBytes(stream, StringUtil.toUtf8Bytes((String)this.values.elementAt(1)));
        }

    }
}
