/*
 * Part of the stand-in for the client's backend server, not the real one. "EMAIL_SERVICE" on
 * channel ".mail": the real server fronts outside mail servers, which can't be had, so this is the
 * mail system itself: mailboxes by address. Payloads are the client's ControlPacket: a flag byte
 * (0), a type, then its fields (see Mail for the e-mail layout).
 *
 * Requests: 1 [mail] send, 2 [short ref][mail] send a reply or forward (the original, found by its
 * id in the user's mailboxes, is quoted below the text), 3 [short mailbox][short id][i32 from]
 * [i32 length] the full body, 4 [short mailbox][short id] delete, 5 list accounts, 6 [account] add,
 * 7 [account] delete. An account is short address, u8 field count, fields (1 u8 server type,
 * 2..4 short server, user, password, 5 u8 status).
 * Answers: 1/2 [u8 0 delivered, 1 an attachment not found, 2 a recipient without mailbox],
 * 3 [short mailbox][short id][body], 5 [account]*, 6 [account with its status: 0 ok, 2 the address
 * has another password]; pushes: 101 [mail] with at most PUSH_BODY characters of the body.
 *
 * Data files (under "mail/"): mailboxes.txt ("address TAB password"), accounts/USER.txt (the
 * user's addresses), box/ADDRESS/ID (one mail each, full body), pending/USER.txt ("address TAB id"
 * of mail not yet pushed: pushed when the user next lists the accounts). An attachment to send is
 * a path of the files service in the sender's files space; delivered, it is copied to the top of
 * the files space (files/USER) of every user holding the mailbox, under a new bare name that is the
 * attachment's id in the mail (the files service serves a bare name from there).
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class MailService implements Service {
    public static final String NAME = "EMAIL_SERVICE";
    public static final String CHANNEL = ".mail";
    /** Characters of the body a push carries; the rest comes with request 3. */
    public static final int PUSH_BODY = 1024;

    private final Server server;
    private final DataFolder data;
    private final AtomicInteger counter = new AtomicInteger();

    public MailService(Server server) {
        this.server = server;
        this.data = server.data();
    }

    public synchronized void onFrame(Session from, Frame frame) throws IOException {
        InputStream in = new ByteArrayInputStream(frame.payload);
        Wire.readU8(in);
        int type = Wire.readU8(in);
        String user = from.user();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(type);
        switch (type) {
            case 1:
            case 2: {
                String ref = type == 2 ? Wire.readShort(in) : null;
                out.write(this.send(user, Mail.read(in), ref));
                break;
            }
            case 3: {
                String box = Wire.readShort(in);
                String id = Wire.readShort(in);
                int offset = Wire.readI32(in);
                int length = Wire.readI32(in);
                Mail mail = this.accounts(user).contains(key(box)) ? this.load(box, id) : null;
                if (mail == null) {
                    Server.log("mail: " + user + " asked for unknown mail " + box + " " + id);
                    return;
                }
                Wire.writeShort(out, box);
                Wire.writeShort(out, id);
                int start = Math.max(0, Math.min(offset, mail.body.length()));
                int end = length <= 0 ? mail.body.length() : Math.min(mail.body.length(), start + length);
                Mail.writeBody(out, mail.body.length(), mail.body.substring(start, end));
                break;
            }
            case 4: {
                String box = Wire.readShort(in);
                String id = Wire.readShort(in);
                if (this.accounts(user).contains(key(box))) {
                    this.data.delete(this.mailFile(box, id));
                }
                return;
            }
            case 5:
                for (String address : this.accounts(user)) {
                    writeAccount(out, address, 0);
                }
                from.send(frame.reply(NAME, user, out.toByteArray()));
                this.pushPending(user);
                return;
            case 6: {
                String[] account = readAccount(in);
                writeAccount(out, account[0], this.addAccount(user, account[0], account[1]));
                break;
            }
            case 7: {
                String address = readAccount(in)[0];
                List<String> accounts = this.accounts(user);
                accounts.remove(key(address));
                this.data.writeLines(this.accountsFile(user), accounts);
                return;
            }
            default:
                Server.log("mail: unknown request " + type + " from " + user);
                return;
        }
        from.send(frame.reply(NAME, user, out.toByteArray()));
    }

    /** Request 6: a new address gets a mailbox with this password; a known one must match it. */
    private int addAccount(String user, String address, String password) throws IOException {
        String key = key(address);
        String known = null;
        List<String> boxes = this.data.readLines("mail/mailboxes.txt");
        for (String line : boxes) {
            if (line.startsWith(key + "\t")) {
                known = line.substring(key.length() + 1);
            }
        }
        if (known == null) {
            boxes.add(key + "\t" + password);
            this.data.writeLines("mail/mailboxes.txt", boxes);
        } else if (!known.equals(password)) {
            return 2;
        }
        List<String> accounts = this.accounts(user);
        if (!accounts.contains(key)) {
            accounts.add(key);
            this.data.writeLines(this.accountsFile(user), accounts);
        }
        return 0;
    }

    /** Requests 1 and 2: delivers a copy to every recipient with a mailbox; returns the status. */
    private int send(String user, Mail mail, String ref) throws IOException {
        List<String[]> attachments = new ArrayList<String[]>();
        List<byte[]> contents = new ArrayList<byte[]>();
        String prefix = this.newId();
        for (String[] a : mail.attachments) {
            File file = FileService.file(this.server, user, a[0]);
            if (file == null || !file.isFile()) {
                return 1;
            }
            contents.add(Files.readAllBytes(file.toPath()));
            String bare = prefix + "-" + attachments.size() + "-" + a[1].replaceAll("[\\\\/:]", "_");
            attachments.add(new String[] {bare, a[1], String.valueOf(file.length())});
        }
        String sender = mail.mailbox.length() > 0 ? mail.mailbox : user;
        String text = mail.body;
        Mail original = ref == null ? null : this.findOriginal(user, mail.mailbox, ref);
        if (original != null) {
            text += "\n\n--- Original message ---\nFrom: " + original.from[0] + "\nTo: " + Mail.addresses(original.to)
                    + (original.cc.isEmpty() ? "" : "\nCc: " + Mail.addresses(original.cc))
                    + "\nDate: " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(original.date * 1000L))
                    + "\nSubject: " + original.subject + "\n\n" + original.body;
        }
        int status = 0;
        Set<String> done = new LinkedHashSet<String>();
        for (String address : mail.recipients()) {
            if (!done.add(key(address))) {
                continue;
            }
            if (!this.hasMailbox(address)) {
                status = 2;
                continue;
            }
            Mail copy = new Mail();
            copy.mailbox = key(address);
            copy.id = this.newId();
            copy.subject = mail.subject;
            copy.date = (int) (System.currentTimeMillis() / 1000);
            copy.from = new String[] {sender, ""};
            copy.to = mail.to;
            copy.cc = mail.cc;
            copy.body = text;
            copy.attachments = attachments;
            this.data.writeBytes(this.mailFile(copy.mailbox, copy.id), copy.toBytes());
            this.deliver(copy, contents);
        }
        Server.log("mail from " + sender + " (" + user + ") to " + done + ": status " + status);
        return status;
    }

    /**
     * Gives the attachments to the users holding the mail's mailbox and pushes the mail to them, or
     * keeps it for their next list.
     */
    private void deliver(Mail mail, List<byte[]> contents) throws IOException {
        for (String user : this.data.list("mail/accounts")) {
            user = user.substring(0, user.length() - 4);
            List<String> accounts = this.data.readLines("mail/accounts/" + user + ".txt");
            if (!accounts.contains(mail.mailbox)) {
                continue;
            }
            String name = java.net.URLDecoder.decode(user, "UTF-8");
            for (int i = 0; i < contents.size(); i++) {
                this.data.writeBytes("files/" + name + "/" + mail.attachments.get(i)[0], contents.get(i));
            }
            if (this.push(name, mail) == 0) {
                List<String> pending = this.data.readLines(this.pendingFile(name));
                pending.add(mail.mailbox + "\t" + mail.id);
                this.data.writeLines(this.pendingFile(name), pending);
            }
        }
    }

    private void pushPending(String user) throws IOException {
        List<String> pending = this.data.readLines(this.pendingFile(user));
        this.data.delete(this.pendingFile(user));
        for (String line : pending) {
            String[] p = line.split("\t", 2);
            Mail mail = this.load(p[0], p[1]);
            if (mail != null) {
                this.push(user, mail);
            }
        }
    }

    private int push(String user, Mail mail) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(101);
        mail.write(out, PUSH_BODY);
        Frame frame = new Frame();
        frame.sender = NAME;
        frame.recipient = user;
        frame.channel = CHANNEL;
        frame.payload = out.toByteArray();
        return this.server.sendToUser(user, frame);
    }

    /** The mail ref in the sending mailbox, else in any of the user's mailboxes. */
    private Mail findOriginal(String user, String mailbox, String ref) throws IOException {
        List<String> boxes = this.accounts(user);
        boxes.add(0, key(mailbox));
        for (String box : boxes) {
            Mail mail = box.length() == 0 ? null : this.load(box, ref);
            if (mail != null) {
                return mail;
            }
        }
        return null;
    }

    private Mail load(String box, String id) throws IOException {
        byte[] bytes = this.data.readBytes(this.mailFile(box, id));
        return bytes == null ? null : Mail.parse(bytes);
    }

    private boolean hasMailbox(String address) throws IOException {
        for (String line : this.data.readLines("mail/mailboxes.txt")) {
            if (line.startsWith(key(address) + "\t")) {
                return true;
            }
        }
        return false;
    }

    /** The user's addresses (keys), in the order added. */
    private List<String> accounts(String user) throws IOException {
        return this.data.readLines(this.accountsFile(user));
    }

    private String accountsFile(String user) throws UnsupportedEncodingException {
        return "mail/accounts/" + name(user) + ".txt";
    }

    private String pendingFile(String user) throws UnsupportedEncodingException {
        return "mail/pending/" + name(user) + ".txt";
    }

    private String mailFile(String box, String id) throws UnsupportedEncodingException {
        return "mail/box/" + name(key(box)) + "/" + name(id);
    }

    private String newId() {
        return "m" + Long.toString(System.currentTimeMillis(), 36) + "x" + this.counter.incrementAndGet();
    }

    /** Addresses are compared without case and surrounding blanks. */
    private static String key(String address) {
        return address.trim().toLowerCase();
    }

    /** A value as one safe file name. */
    private static String name(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8").replace(".", "%2E").replace("*", "%2A");
    }

    /** Address and password of an account. */
    private static String[] readAccount(InputStream in) throws IOException {
        String[] account = {Wire.readShort(in), ""};
        int count = Wire.readU8(in);
        for (int i = 0; i < count; i++) {
            int field = Wire.readU8(in);
            if (field == 1 || field == 5) {
                Wire.readU8(in);
            } else {
                String value = Wire.readShort(in);
                if (field == 4) {
                    account[1] = value;
                }
            }
        }
        return account;
    }

    private static void writeAccount(ByteArrayOutputStream out, String address, int status) throws IOException {
        Wire.writeShort(out, address);
        out.write(1);
        out.write(5);
        out.write(status);
    }
}
