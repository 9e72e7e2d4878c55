/*
 * Stand-in for the IM networks behind the backend server (recipient "IM_SERVICE", channel
 * ".chat"), not the real service: the networks can't be had, so this is the network. It keeps a
 * directory of IM accounts (network type, id, password), each user's list of accounts and each
 * account's friends as plain files in the data folder, and the logged-in accounts in memory.
 *
 * Body of every frame: [u8 type] + payload. A contact record (CC, the client's ChatContact):
 * short id, u8 count, then tagged fields: 1 short password, 2 u8 network type, 3 u8 online,
 * 4 short name.
 *   6 list                    -> 6 [CC]* (the user's accounts)
 *   9 add [CC + password]     -> 9 [u8 0 ok | 1 known id, other password | 2 failed]
 *  11 delete [CC]             -> logs the account out, drops it from the user's list
 *   4 login [CC]              -> 4 [u8 0 ok | 1 not the user's], then 2 [self][online friends]
 *   5 logout [CC]
 *   3 offline contacts [CC]   -> 3 [self][all friends]
 *  12/13 add/remove friend [CC][short id] -> 7 [self][friend] after an add
 *   1 message [own CC][peer CC][b32 text] -> to the peer's connection: 1 [own][peer][b32 text]
 * Presence: 7 [self][account] to every logged-in account that has the account as a friend.
 * Kick: 10 [CC][u8 1] to the connection where an account was logged in before.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class ImService implements Service, UserListener {
    public static final String NAME = "IM_SERVICE";
    private static final String CHANNEL = ".chat";
    private static final String ACCOUNTS = "im/accounts.txt";

    private final Server server;
    /** "type:id" of each logged-in account, with the connection it is logged in on. */
    private final Map<String, Session> online = new ConcurrentHashMap<String, Session>();

    public ImService(Server server) {
        this.server = server;
        server.addUserListener(this);
    }

    /** A contact record; -1 and null for the fields it does not carry. */
    static final class Cc {
        String id = "";
        String password;
        String name;
        int type = -1;
        int online = -1;

        static Cc read(InputStream in) throws IOException {
            Cc cc = new Cc();
            cc.id = Wire.readShort(in);
            for (int n = Wire.readU8(in); n > 0; n--) {
                int field = Wire.readU8(in);
                if (field == 1) {
                    cc.password = Wire.readShort(in);
                } else if (field == 2) {
                    cc.type = Wire.readU8(in);
                } else if (field == 3) {
                    cc.online = Wire.readU8(in);
                } else if (field == 4) {
                    cc.name = Wire.readShort(in);
                } else {
                    throw new IOException("unknown contact field " + field);
                }
            }
            return cc;
        }

        static void write(ByteArrayOutputStream out, String id, int type, boolean online) throws IOException {
            Wire.writeShort(out, id);
            out.write(3);
            out.write(2);
            out.write(type);
            out.write(3);
            out.write(online ? 1 : 0);
            out.write(4);
            // the stand-in's display name: the id up to its '@'
            Wire.writeShort(out, id.indexOf('@') > 0 ? id.substring(0, id.indexOf('@')) : id);
        }
    }

    private static String key(int type, String id) {
        return type + ":" + id;
    }

    public void onFrame(Session from, Frame frame) throws IOException {
        InputStream in = new ByteArrayInputStream(frame.payload);
        int type = Wire.readU8(in);
        Cc account = type == 6 ? null : Cc.read(in);
        switch (type) {
            case 6:
                this.list(from, frame);
                break;
            case 9:
                this.reply(from, frame, 9, this.add(from.user(), account));
                break;
            case 11:
                this.logout(from, account);
                this.removeLine(lists(from.user()), account.type + "\t" + account.id);
                break;
            case 4:
                this.login(from, frame, account);
                break;
            case 5:
                this.logout(from, account);
                break;
            case 3:
                if (this.online.get(key(account.type, account.id)) == from) {
                    this.push(from, this.roster(3, account, true));
                }
                break;
            case 12:
            case 13:
                this.friend(from, account, Wire.readShort(in), type == 12);
                break;
            case 1:
                this.message(from, account, Cc.read(in), Wire.readB32(in));
                break;
            default:
                Server.log("im: type " + type + " not handled");
        }
    }

    private static String lists(String user) {
        return "im/lists/" + user + ".txt";
    }

    private static String friends(int type, String id) {
        return "im/friends/" + type + "/" + id + ".txt";
    }

    private void list(Session from, Frame frame) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(6);
        for (String line : this.server.data().readLines(lists(from.user()))) {
            String[] f = line.split("\t");
            Cc.write(out, f[1], Integer.parseInt(f[0]), false);
        }
        from.send(frame.reply(NAME, from.user(), out.toByteArray()));
    }

    /** Registers a new id, or checks the password of a known one; then lists it for the user. */
    private synchronized int add(String user, Cc account) throws IOException {
        if ((account.type != 1 && account.type != 2) || account.id.length() == 0
                || account.password == null || account.password.length() == 0
                || (account.id + account.password).matches(".*[\t\n\r].*")) {
            return 2;
        }
        List<String> accounts = this.server.data().readLines(ACCOUNTS);
        String prefix = account.type + "\t" + account.id + "\t";
        String known = null;
        for (String line : accounts) {
            if (line.startsWith(prefix)) {
                known = line.substring(prefix.length());
            }
        }
        if (known == null) {
            accounts.add(prefix + account.password);
            this.server.data().writeLines(ACCOUNTS, accounts);
        } else if (!known.equals(account.password)) {
            return 1;
        }
        List<String> mine = this.server.data().readLines(lists(user));
        if (!mine.contains(account.type + "\t" + account.id)) {
            mine.add(account.type + "\t" + account.id);
            this.server.data().writeLines(lists(user), mine);
        }
        return 0;
    }

    private synchronized void removeLine(String file, String line) throws IOException {
        List<String> lines = this.server.data().readLines(file);
        if (lines.remove(line)) {
            this.server.data().writeLines(file, lines);
        }
    }

    private void login(final Session from, Frame frame, final Cc account) throws IOException {
        if (!this.server.data().readLines(lists(from.user())).contains(account.type + "\t" + account.id)) {
            this.reply(from, frame, 4, 1);
            return;
        }
        final Session before = this.online.put(key(account.type, account.id), from);
        if (before != null && before != from) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(10);
            Cc.write(out, account.id, account.type, false);
            out.write(1);
            this.push(before, out.toByteArray());
        }
        this.reply(from, frame, 4, 0);
        // the roster a moment later: the client handles each message on a thread of its own
        this.server.timer().schedule(new Runnable() {
            public void run() {
                try {
                    if (ImService.this.online.get(key(account.type, account.id)) == from) {
                        ImService.this.push(from, ImService.this.roster(2, account, false));
                    }
                    if (before == null) {
                        ImService.this.presence(account.type, account.id, true);
                    }
                } catch (IOException e) {
                    Server.log("im roster: " + e);
                }
            }
        }, 300, TimeUnit.MILLISECONDS);
    }

    private void logout(Session from, Cc account) throws IOException {
        if (this.online.remove(key(account.type, account.id), from)) {
            this.presence(account.type, account.id, false);
        }
    }

    /** [type][self] + the friends: the online ones, or all with offline. */
    private byte[] roster(int type, Cc account, boolean offline) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        Cc.write(out, account.id, account.type, true);
        for (String friend : this.server.data().readLines(friends(account.type, account.id))) {
            boolean on = this.online.containsKey(key(account.type, friend));
            if (on || offline) {
                Cc.write(out, friend, account.type, on);
            }
        }
        return out.toByteArray();
    }

    /** Tells every logged-in account that has this one as a friend. */
    private void presence(int type, String id, boolean on) throws IOException {
        for (Map.Entry<String, Session> e : new ArrayList<Map.Entry<String, Session>>(this.online.entrySet())) {
            String other = e.getKey().substring(e.getKey().indexOf(':') + 1);
            if (e.getKey().startsWith(type + ":")
                    && this.server.data().readLines(friends(type, other)).contains(id)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(7);
                Cc.write(out, other, type, true);
                Cc.write(out, id, type, on);
                this.push(e.getValue(), out.toByteArray());
            }
        }
    }

    private void friend(Session from, Cc account, String id, boolean add) throws IOException {
        if (id.length() == 0 || id.matches(".*[\t\n\r].*")
                || !this.server.data().readLines(lists(from.user())).contains(account.type + "\t" + account.id)) {
            return;
        }
        if (!add) {
            this.removeLine(friends(account.type, account.id), id);
            return;
        }
        synchronized (this) {
            List<String> list = this.server.data().readLines(friends(account.type, account.id));
            if (!list.contains(id)) {
                list.add(id);
                this.server.data().writeLines(friends(account.type, account.id), list);
            }
        }
        if (this.online.get(key(account.type, account.id)) == from) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(7);
            Cc.write(out, account.id, account.type, true);
            Cc.write(out, id, account.type, this.online.containsKey(key(account.type, id)));
            this.push(from, out.toByteArray());
        }
    }

    /** From a logged-in account to where the peer is logged in; dropped when the peer is not. */
    private void message(Session from, Cc own, Cc peer, byte[] text) throws IOException {
        Session to = this.online.get(key(own.type, peer.id));
        if (this.online.get(key(own.type, own.id)) != from || to == null) {
            Server.log("im message from " + own.id + " to " + peer.id + ": not online, dropped");
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        Cc.write(out, own.id, own.type, true);
        Cc.write(out, peer.id, own.type, true);
        Wire.writeB32(out, text);
        this.push(to, out.toByteArray());
    }

    private void reply(Session from, Frame frame, int type, int result) {
        from.send(frame.reply(NAME, from.user(), new byte[] {(byte) type, (byte) result}));
    }

    private void push(Session to, byte[] payload) {
        Frame frame = new Frame();
        frame.sender = NAME;
        frame.recipient = to.user();
        frame.channel = CHANNEL;
        frame.payload = payload;
        to.send(frame);
    }

    public void userOnline(Session session) {
    }

    /** The accounts logged in on a connection that went away are logged out. */
    public void userOffline(Session session) {
        for (Map.Entry<String, Session> e : new ArrayList<Map.Entry<String, Session>>(this.online.entrySet())) {
            if (e.getValue() == session && this.online.remove(e.getKey(), session)) {
                int colon = e.getKey().indexOf(':');
                try {
                    this.presence(Integer.parseInt(e.getKey().substring(0, colon)), e.getKey().substring(colon + 1), false);
                } catch (IOException ex) {
                    Server.log("im presence: " + ex);
                }
            }
        }
    }
}
