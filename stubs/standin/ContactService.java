/*
 * Part of the stand-in for the client's backend server, not the real one. The contacts service
 * on channel ".cntc" (frames to "SERVER"): a contact list per user, kept in the data file
 * "contacts/USER.txt", one contact a line of tab-separated columns (id, type, address, name,
 * mobile, home, office, friend; '\' escapes tab, line break and itself).
 *
 * Payload: a type byte, then contact records as the client's ContactEntry writes them: the id as a
 * short string, a field count, then each field as an id byte and a value (1 type byte; 2 address,
 * 3 name, 4 mobile, 5 home, 6 office as short strings; 7 presence byte; 8 friend byte).
 *   1 add/update: stores each record (matched by id, then address) and answers type 1 with the
 *     stored records, now with their ids. A record whose address is another user's name puts
 *     the sender into that user's list as a contact that user has not approved yet.
 *   2 remove: removes the matching records and answers type 2 with them.
 *   3 sync: answers type 3 with every contact plus the user's own entry (address = the user name;
 *     presence bit 2 while the user's computer is online).
 *   5 own address: answers type 5 with the e-mail address given at registration (short string).
 * Presence: bit 1 while the listed user is online and has the viewer in its own list as a friend.
 * Changes are pushed as type 4 records of the id and the presence field only (the own entry with
 * its address) to the users online that list the user.
 * The user's computer keeps its address book in the same list: types 1 and 2 to the user's own
 * name (Server.computer) are applied and answered alike but tell no other user.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class ContactService implements Service, UserListener {
    public static final String CHANNEL = ".cntc";
    private static final int ADD = 1;
    private static final int REMOVE = 2;
    private static final int SYNC = 3;
    private static final int PRESENCE = 4;
    private static final int ADDRESS = 5;
    private static final String FOLDER = "contacts/";
    /** Contact type of a contact added by a user id (the client's "3"). */
    private static final String BY_ID = "3";

    private final Server server;

    public ContactService(Server server) {
        this.server = server;
        server.addUserListener(this);
    }

    /** One contact; strings[0..6] are the client's string fields s0..s6. */
    private static final class Entry {
        final String[] strings = {"", "", "", "", "", "", ""};
        int friend;
        /** Fields present in a received record (bit = field id). */
        int present;

        String id() {
            return this.strings[0];
        }

        String address() {
            return this.strings[2];
        }
    }

    public synchronized void onFrame(Session from, Frame frame) throws IOException {
        if (frame.payload.length == 0) {
            return;
        }
        int type = frame.payload[0] & 0xff;
        InputStream in = new ByteArrayInputStream(frame.payload, 1, frame.payload.length - 1);
        String user = from.user();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        if (type == SYNC) {
            for (Entry e : this.load(user)) {
                writeRecord(out, e, this.presence(user, e));
            }
            this.writeOwnEntry(out, user);
            from.send(frame.reply(Server.SERVER, user, out.toByteArray()));
        } else if (type == ADDRESS) {
            Wire.writeShort(out, this.server.users().address(user));
            from.send(frame.reply(Server.SERVER, user, out.toByteArray()));
        } else if (type == ADD || type == REMOVE) {
            List<Entry> list = this.load(user);
            List<String> touched = new ArrayList<String>();
            while (in.available() > 0) {
                Entry record = readRecord(in);
                Entry e = find(list, record);
                if (type == REMOVE) {
                    if (e != null) {
                        list.remove(e);
                        touched.add(e.address());
                        writeRecord(out, e, -1);
                    }
                    continue;
                }
                if (e == null) {
                    e = new Entry();
                    e.strings[0] = nextId(list);
                    list.add(e);
                }
                for (int i = 1; i < e.strings.length; i++) {
                    if ((record.present & 1 << i) != 0) {
                        e.strings[i] = record.strings[i];
                    }
                }
                if ((record.present & 1 << 8) != 0) {
                    e.friend = record.friend;
                }
                touched.add(e.address());
                writeRecord(out, e, this.presence(user, e));
            }
            this.save(user, list);
            this.server.sendToUser(user, frame.reply(Server.SERVER, user, out.toByteArray()));
            for (String other : touched) {
                if (Server.SERVER.equals(frame.recipient)) {
                    this.tell(user, other, type == ADD);
                }
            }
        }
    }

    /**
     * After user changed its entry of other: other gets user into its list when user added it and
     * it does not list user yet, else user's presence as other sees it now.
     */
    private void tell(String user, String other, boolean add) throws IOException {
        if (other.equalsIgnoreCase(user) || !this.server.users().exists(other)) {
            return;
        }
        List<Entry> list = this.load(other);
        Entry back = findAddress(list, user);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (back == null && !add) {
            return;
        }
        if (back == null) {
            back = new Entry();
            back.strings[0] = nextId(list);
            back.strings[1] = BY_ID;
            back.strings[2] = user;
            back.strings[3] = user;
            list.add(back);
            this.save(other, list);
            out.write(ADD);
            writeRecord(out, back, this.presence(other, back));
        } else {
            out.write(PRESENCE);
            writePresence(out, back, this.presence(other, back));
        }
        this.send(other, out.toByteArray());
    }

    /** Bit 1 when the contact is a user online that lists viewer as a friend. */
    private int presence(String viewer, Entry e) throws IOException {
        if (e.address().length() == 0 || !this.server.isOnline(e.address())) {
            return 0;
        }
        Entry back = findAddress(this.load(e.address()), viewer);
        return back != null && back.friend != 0 ? 1 : 0;
    }

    private void writeOwnEntry(ByteArrayOutputStream out, String user) throws IOException {
        Wire.writeShort(out, "");
        out.write(2);
        out.write(2);
        Wire.writeShort(out, user);
        out.write(7);
        out.write(this.server.isComputerOnline(user) ? 2 : 0);
    }

    /** Pushes the user's presence to the users online that list it. */
    private synchronized void pushPresence(String user) {
        try {
            for (String name : this.server.data().list(FOLDER)) {
                String other = name.endsWith(".txt") ? name.substring(0, name.length() - 4) : "";
                if (other.length() > 0 && !other.equals(user) && this.server.isOnline(other)) {
                    Entry e = findAddress(this.load(other), user);
                    if (e != null) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        out.write(PRESENCE);
                        writePresence(out, e, this.presence(other, e));
                        this.send(other, out.toByteArray());
                    }
                }
            }
        } catch (IOException e) {
            Server.log("contacts: presence of " + user + " not pushed: " + e);
        }
    }

    private void send(String user, byte[] payload) {
        Frame frame = new Frame();
        frame.sender = Server.SERVER;
        frame.recipient = user;
        frame.channel = CHANNEL;
        frame.payload = payload;
        this.server.sendToUser(user, frame);
    }

    public void userOnline(Session session) {
        if (this.server.sessions(session.user()).size() == 1) {
            this.pushPresence(session.user());
        }
    }

    public void userOffline(Session session) {
        if (!this.server.isOnline(session.user())) {
            this.pushPresence(session.user());
        }
    }

    public void computerChanged(String user, boolean online) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(PRESENCE);
            this.writeOwnEntry(out, user);
            this.send(user, out.toByteArray());
        } catch (IOException e) {
            Server.log("contacts: own entry of " + user + " not pushed: " + e);
        }
    }

    // records

    private static Entry readRecord(InputStream in) throws IOException {
        Entry e = new Entry();
        e.strings[0] = Wire.readShort(in);
        for (int n = Wire.readU8(in); n > 0; n--) {
            int field = Wire.readU8(in);
            if (field == 1) {
                e.strings[1] = String.valueOf(Wire.readU8(in));
            } else if (field >= 2 && field <= 6) {
                e.strings[field] = Wire.readShort(in);
            } else if (field == 7) {
                Wire.readU8(in);
            } else if (field == 8) {
                e.friend = Wire.readU8(in);
            } else {
                throw new IOException("unknown contact field " + field);
            }
            e.present |= 1 << field;
        }
        return e;
    }

    /** The whole record; presence -1 leaves the presence field out. */
    private static void writeRecord(ByteArrayOutputStream out, Entry e, int presence) throws IOException {
        Wire.writeShort(out, e.id());
        out.write(presence < 0 ? 7 : 8);
        out.write(1);
        out.write(e.strings[1].length() == 0 ? 0 : Integer.parseInt(e.strings[1]) & 0xff);
        for (int i = 2; i <= 6; i++) {
            out.write(i);
            Wire.writeShort(out, e.strings[i]);
        }
        if (presence >= 0) {
            out.write(7);
            out.write(presence);
        }
        out.write(8);
        out.write(e.friend);
    }

    private static void writePresence(ByteArrayOutputStream out, Entry e, int presence) throws IOException {
        Wire.writeShort(out, e.id());
        out.write(1);
        out.write(7);
        out.write(presence);
    }

    private static Entry find(List<Entry> list, Entry record) {
        if (record.id().length() > 0) {
            for (Entry e : list) {
                if (e.id().equals(record.id())) {
                    return e;
                }
            }
        }
        return record.address().length() == 0 ? null : findAddress(list, record.address());
    }

    private static Entry findAddress(List<Entry> list, String address) {
        for (Entry e : list) {
            if (e.address().equalsIgnoreCase(address)) {
                return e;
            }
        }
        return null;
    }

    private static String nextId(List<Entry> list) {
        int max = 0;
        for (Entry e : list) {
            try {
                max = Math.max(max, Integer.parseInt(e.id()));
            } catch (NumberFormatException ignored) {
                // ids are numbers
            }
        }
        return String.valueOf(max + 1);
    }

    // the data file

    private List<Entry> load(String user) throws IOException {
        List<Entry> list = new ArrayList<Entry>();
        for (String line : this.server.data().readLines(FOLDER + user + ".txt")) {
            String[] cols = line.split("\t", -1);
            Entry e = new Entry();
            for (int i = 0; i < e.strings.length && i < cols.length; i++) {
                e.strings[i] = unescape(cols[i]);
            }
            e.friend = cols.length > 7 ? Integer.parseInt(cols[7]) : 0;
            list.add(e);
        }
        return list;
    }

    private void save(String user, List<Entry> list) throws IOException {
        List<String> lines = new ArrayList<String>();
        for (Entry e : list) {
            StringBuilder sb = new StringBuilder();
            for (String s : e.strings) {
                sb.append(escape(s)).append('\t');
            }
            lines.add(sb.append(e.friend).toString());
        }
        this.server.data().writeLines(FOLDER + user + ".txt", lines);
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
