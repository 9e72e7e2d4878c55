/*
 * Part of the stand-in for the client's backend server, not the real one. One e-mail in the
 * client's Email wire layout (as the client's Email.writeTo): short mailbox, short id, b16 subject,
 * i32 date in seconds, u8 (unused), from and reply-to contacts, To, Cc and Bcc lists (u8 count +
 * contacts), the body (i32 full size in characters, i32 0, b32 UTF-8 text) and the attachments
 * (u8 count + short id, short name, i32 size). A contact is short address + short name. The mail
 * service keeps each mail in this layout as one file.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class Mail {
    public String mailbox = "";
    public String id = "";
    public String subject = "";
    public int date;
    public int unused;
    /** Contacts are {address, name}. */
    public String[] from = {"", ""};
    public String[] replyTo = {"", ""};
    public List<String[]> to = new ArrayList<String[]>();
    public List<String[]> cc = new ArrayList<String[]>();
    public List<String[]> bcc = new ArrayList<String[]>();
    public int bodySize;
    public String body = "";
    /** Attachments are {id, name, size}. */
    public List<String[]> attachments = new ArrayList<String[]>();

    public static Mail read(InputStream in) throws IOException {
        Mail m = new Mail();
        m.mailbox = Wire.readShort(in);
        m.id = Wire.readShort(in);
        m.subject = Wire.readB16(in);
        m.date = Wire.readI32(in);
        m.unused = Wire.readU8(in);
        m.from = readContact(in);
        m.replyTo = readContact(in);
        m.to = readContacts(in);
        m.cc = readContacts(in);
        m.bcc = readContacts(in);
        m.bodySize = Wire.readI32(in);
        Wire.readI32(in);
        m.body = Wire.utf8(Wire.readB32(in));
        int n = Wire.readU8(in);
        for (int i = 0; i < n; i++) {
            String id = Wire.readShort(in);
            String name = Wire.readShort(in);
            m.attachments.add(new String[] {id, name, String.valueOf(Wire.readI32(in))});
        }
        return m;
    }

    public static Mail parse(byte[] data) throws IOException {
        return read(new ByteArrayInputStream(data));
    }

    /** The mail with the first bodyLimit characters of its body (all of it when shorter). */
    public void write(OutputStream out, int bodyLimit) throws IOException {
        Wire.writeShort(out, this.mailbox);
        Wire.writeShort(out, this.id);
        Wire.writeB16(out, this.subject);
        Wire.writeI32(out, this.date);
        out.write(this.unused);
        writeContact(out, this.from);
        writeContact(out, this.replyTo);
        writeContacts(out, this.to);
        writeContacts(out, this.cc);
        writeContacts(out, this.bcc);
        writeBody(out, this.body.length(), this.body.substring(0, Math.min(bodyLimit, this.body.length())));
        count(out, this.attachments);
        for (String[] a : this.attachments) {
            Wire.writeShort(out, a[0]);
            Wire.writeShort(out, a[1]);
            Wire.writeI32(out, Integer.parseInt(a[2]));
        }
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        this.write(out, Integer.MAX_VALUE);
        return out.toByteArray();
    }

    public static void writeBody(OutputStream out, int size, String text) throws IOException {
        Wire.writeI32(out, size);
        Wire.writeI32(out, 0);
        Wire.writeB32(out, Wire.utf8(text));
    }

    /** The To, Cc and Bcc addresses. */
    public List<String> recipients() {
        List<String> all = new ArrayList<String>();
        for (List<String[]> list : java.util.Arrays.asList(this.to, this.cc, this.bcc)) {
            for (String[] c : list) {
                all.add(c[0]);
            }
        }
        return all;
    }

    public static String addresses(List<String[]> contacts) {
        StringBuilder sb = new StringBuilder();
        for (String[] c : contacts) {
            sb.append(sb.length() > 0 ? ", " : "").append(c[0]);
        }
        return sb.toString();
    }

    private static String[] readContact(InputStream in) throws IOException {
        return new String[] {Wire.readShort(in), Wire.readShort(in)};
    }

    private static List<String[]> readContacts(InputStream in) throws IOException {
        List<String[]> list = new ArrayList<String[]>();
        int n = Wire.readU8(in);
        for (int i = 0; i < n; i++) {
            list.add(readContact(in));
        }
        return list;
    }

    private static void writeContact(OutputStream out, String[] c) throws IOException {
        Wire.writeShort(out, c[0]);
        Wire.writeShort(out, c[1]);
    }

    private static void writeContacts(OutputStream out, List<String[]> list) throws IOException {
        count(out, list);
        for (String[] c : list) {
            writeContact(out, c);
        }
    }

    /** The client reads counts as signed bytes. */
    private static void count(OutputStream out, List<?> list) throws IOException {
        if (list.size() > 127) {
            throw new IOException("too many entries: " + list.size());
        }
        out.write(list.size());
    }
}
