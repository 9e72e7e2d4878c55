/*
 * Stand-in for the client's backend server, not the real one. Written from the client code so
 * the client can be run and tested: login on TCP (plain socket, no SSL), [P2P] routing between
 * users and to services, the server ".cmd." commands, HTTP registration (see Registration) and
 * operator commands on stdin. Accounts and settings live as plain files in the data folder.
 *
 * Usage: java -cp target/classes standin.Server DATA_DIR [--bind ADDR] [--computer DIR]
 * Binds 127.0.0.1 unless --bind names another address; the client's ports are 4008 and 8080.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public final class Server {
    /** Recipient of frames for the server itself; the sender name of its own frames. */
    public static final String SERVER = "SERVER";
    public static final String COMMAND_CHANNEL = ".cmd.";
    /** b1 of a frame for the user's computer. */
    public static final byte COMPUTER = 1;
    /** Recipients that are services, never relayed as user names even while unregistered. */
    public static final String[] SERVICE_NAMES = {"IM_SERVICE", "EMAIL_SERVICE"};
    private static final String VERSION_FILE = "version.txt";

    private final DataFolder data;
    private final Users users;
    private final Map<String, Service> services = new ConcurrentHashMap<String, Service>();
    private final Map<String, Service> channels = new ConcurrentHashMap<String, Service>();
    private final List<UserListener> listeners = new CopyOnWriteArrayList<UserListener>();
    private final Map<String, List<Session>> online = new LinkedHashMap<String, List<Session>>();
    private final ScheduledExecutorService timer;
    private volatile boolean maintenance;
    private volatile String latestVersion;
    private volatile String updateUrl;
    private volatile File computerFolder;
    private final java.util.Set<String> computersOff = ConcurrentHashMap.newKeySet();
    private ServerSocket tcp;
    private ServerSocket http;

    public Server(File dataDir) throws IOException {
        this.data = new DataFolder(dataDir);
        this.users = new Users(this.data);
        this.timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "timer");
                t.setDaemon(true);
                return t;
            }
        });
        List<String> version = this.data.readLines(VERSION_FILE);
        if (version.size() == 2) {
            this.latestVersion = version.get(0);
            this.updateUrl = version.get(1);
        }
        this.registerServices();
    }

    /**
     * Registration point for the services. Frames to a user name are relayed, frames to
     * "SERVER" on ".cmd." are handled here; everything else goes to what is registered below,
     * or is logged and dropped.
     */
    private void registerServices() {
        this.registerChannel(FileService.CHANNEL, new FileService(this));
        registerChannel(ContactService.CHANNEL, new ContactService(this));
        registerService("IM_SERVICE", new ImService(this));
        this.registerService(MailService.NAME, new MailService(this));
    }

    /** Frames whose recipient (s1) is this name; a name other than SERVICE_NAMES hides a user of that name. */
    public void registerService(String recipient, Service service) {
        this.services.put(recipient, service);
    }

    /** Frames to "SERVER" on this channel (s2). */
    public void registerChannel(String channel, Service service) {
        this.channels.put(channel, service);
    }

    public void addUserListener(UserListener listener) {
        this.listeners.add(listener);
    }

    public DataFolder data() {
        return this.data;
    }

    public Users users() {
        return this.users;
    }

    /** Daemon scheduler for delayed work (must not block long). */
    public ScheduledExecutorService timer() {
        return this.timer;
    }

    /**
     * The folder that stands in for every user's computer (the desktop program can't be had); null
     * when none was named at start (--computer DIR).
     */
    public File computerFolder() {
        return this.computerFolder;
    }

    public void setComputerFolder(File folder) {
        this.computerFolder = folder;
    }

    /** While a computer folder is named, each user's computer is online unless the operator turned it off. */
    public boolean isComputerOnline(String user) {
        return this.computerFolder != null && !this.computersOff.contains(user);
    }

    public void setComputerOnline(String user, boolean online) {
        if (online ? this.computersOff.remove(user) : this.computersOff.add(user)) {
            for (UserListener listener : this.listeners) {
                try {
                    listener.computerChanged(user, online);
                } catch (RuntimeException e) {
                    log("listener error: " + e);
                }
            }
        }
    }

    public boolean isMaintenance() {
        return this.maintenance;
    }

    public synchronized boolean isOnline(String user) {
        return this.online.containsKey(user);
    }

    /** Names of the users online now. */
    public synchronized List<String> onlineUsers() {
        return new ArrayList<String>(this.online.keySet());
    }

    /** The live logged-in connections of a user, newest last; empty if offline. */
    public synchronized List<Session> sessions(String user) {
        List<Session> list = this.online.get(user);
        return list == null ? new ArrayList<Session>() : new ArrayList<Session>(list);
    }

    /** Sends a frame to every live connection of the user; returns how many got it. */
    public int sendToUser(String user, Frame frame) {
        int sent = 0;
        for (Session session : this.sessions(user)) {
            if (session.send(frame)) {
                sent++;
            }
        }
        return sent;
    }

    /** Sends a server ".cmd." frame (origin 0, sender "SERVER") to every connection of the user. */
    public int sendCommand(String user, Command command) throws IOException {
        Frame frame = new Frame();
        frame.sender = SERVER;
        frame.recipient = user;
        frame.channel = COMMAND_CHANNEL;
        frame.payload = command.toBytes();
        int sent = this.sendToUser(user, frame);
        log("cmd to " + user + " (" + sent + " connections): " + command);
        return sent;
    }

    void addSession(Session session) {
        synchronized (this) {
            List<Session> list = this.online.get(session.user());
            if (list == null) {
                list = new ArrayList<Session>();
                this.online.put(session.user(), list);
            }
            list.add(session);
        }
        for (UserListener listener : this.listeners) {
            try {
                listener.userOnline(session);
            } catch (RuntimeException e) {
                log("listener error: " + e);
            }
        }
    }

    /** Safe to call more than once; listeners hear only the first call of a logged-in session. */
    void removeSession(Session session) {
        synchronized (this) {
            List<Session> list = this.online.get(session.user());
            if (list == null || !list.remove(session)) {
                return;
            }
            if (list.isEmpty()) {
                this.online.remove(session.user());
            }
        }
        log("offline " + session);
        for (UserListener listener : this.listeners) {
            try {
                listener.userOffline(session);
            } catch (RuntimeException e) {
                log("listener error: " + e);
            }
        }
    }

    /** Routes one [P2P] frame from a logged-in connection by its recipient (s1). */
    void route(Session from, Frame frame) {
        log("frame from " + from.user() + ": " + frame);
        try {
            Service service;
            if (SERVER.equals(frame.recipient)) {
                if (COMMAND_CHANNEL.equals(frame.channel)) {
                    this.command(from, Command.parse(frame.payload));
                    return;
                }
                service = this.channels.get(frame.channel);
            } else {
                service = this.services.get(frame.recipient);
                if (service == null && !Arrays.asList(SERVICE_NAMES).contains(frame.recipient)) {
                    this.relay(from, frame);
                    return;
                }
            }
            if (service == null) {
                log("no service for " + frame.recipient + " " + frame.channel + ", dropped");
                return;
            }
            service.onFrame(from, frame);
        } catch (IOException | RuntimeException e) {
            log("error handling frame from " + from.user() + ": " + e);
        }
    }

    /**
     * To another user: sender = the sending user, origin = the sender's kind. b1 names the device:
     * kind PHONE goes to the user's connections (all phones), a frame to the sender's own name to
     * its other connections, not back to the sending one; kind 1 to the user's computer.
     */
    private void relay(Session from, Frame frame) throws IOException {
        frame.sender = from.user();
        frame.origin = frame.kind;
        if (frame.kind == COMPUTER) {
            this.computer(from, frame);
            return;
        }
        int sent = 0;
        for (Session session : this.sessions(frame.recipient)) {
            if (session != from && frame.kind == Session.PHONE && session.send(frame)) {
                sent++;
            }
        }
        log(sent == 0 ? "relay to " + frame.recipient + " kind " + frame.kind + ": no such connection, dropped"
                : "relay to " + frame.recipient + " (" + sent + " connections)");
    }

    /**
     * The user's computer, which the stand-in plays: it keeps the user's address book, so a
     * ".cntc" frame to the user's own name goes to the contacts service. What a desktop program
     * does with anything else (e.g. a chat message) can't be had: logged and dropped.
     */
    private void computer(Session from, Frame frame) throws IOException {
        if (ContactService.CHANNEL.equals(frame.channel) && frame.recipient.equals(from.user())) {
            this.channels.get(ContactService.CHANNEL).onFrame(from, frame);
        } else {
            log("to " + frame.recipient + "'s computer: " + frame.channel + " dropped");
        }
    }

    private void command(Session from, Command command) throws IOException {
        log("cmd from " + from.user() + ": " + command);
        if ("Logout".equals(command.name)) {
            from.closeGracefully();
        } else if ("ReportMIDletVersion".equals(command.name)) {
            String version = this.latestVersion;
            String local = command.get("localVersion");
            if (version != null && local != null && compareVersions(local, version) < 0) {
                Frame frame = new Frame();
                frame.sender = SERVER;
                frame.recipient = from.user();
                frame.channel = COMMAND_CHANNEL;
                frame.payload = new Command("OnUpdateMIDlet").put("url", this.updateUrl).toBytes();
                from.send(frame);
                log("update " + local + " -> " + version + " offered to " + from);
            }
        } else {
            log("unknown command " + command.name + ", dropped");
        }
    }

    /** Dotted numbers compared part by part; a missing or non-numeric part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? number(pa[i]) : 0;
            long y = i < pb.length ? number(pb[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static long number(String s) {
        int end = 0;
        while (end < s.length() && end < 18 && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(s.substring(0, end));
    }

    /** One operator command line; returns a message for the operator. */
    public String operator(String line) throws IOException {
        String[] w = line.trim().split("\\s+", 4);
        String cmd = w[0];
        if (cmd.equals("kick") && w.length == 2) {
            List<Session> list = this.sessions(w[1]);
            for (Session session : list) {
                session.kick();
            }
            return "kicked " + w[1] + " (" + list.size() + " connections)";
        }
        if (cmd.equals("maintenance") && w.length == 2 && (w[1].equals("on") || w[1].equals("off"))) {
            this.maintenance = w[1].equals("on");
            if (this.maintenance) {
                for (String user : this.onlineUsers()) {
                    this.sendCommand(user, new Command("OnDisconnected").put("reason", "2"));
                    for (Session session : this.sessions(user)) {
                        session.closeGracefully();
                    }
                }
            }
            return "maintenance " + w[1];
        }
        if (cmd.equals("message") && w.length == 4) {
            int sent = this.sendCommand(w[1], new Command("OnServerMessage").put("Title", w[2]).put("Msg", w[3]));
            return sent == 0 ? w[1] + " is not online" : "message sent";
        }
        if (cmd.equals("version") && w.length == 3) {
            this.latestVersion = w[1];
            this.updateUrl = w[2];
            List<String> lines = new ArrayList<String>();
            lines.add(w[1]);
            lines.add(w[2]);
            this.data.writeLines(VERSION_FILE, lines);
            return "latest version " + w[1] + " at " + w[2];
        }
        if (cmd.equals("adduser") && w.length == 3) {
            return this.users.add(w[1], w[2]) ? "added " + w[1] : "cannot add " + w[1];
        }
        if (cmd.equals("computer") && w.length == 3 && (w[2].equals("on") || w[2].equals("off"))) {
            this.setComputerOnline(w[1], w[2].equals("on"));
            return w[1] + "'s computer " + (this.isComputerOnline(w[1]) ? "online" : "offline");
        }
        return "commands: kick USER | maintenance on|off | message USER TITLE TEXT | version V URL"
                + " | adduser NAME PASSWORD | computer USER on|off";
    }

    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss.SSS");

    public static synchronized void log(String message) {
        System.out.println(TIME.format(new Date()) + " " + message);
        System.out.flush();
    }

    /** Opens the client's ports, 4008 and 8080, on this address and starts accepting. */
    public void start(InetAddress address) throws IOException {
        this.tcp = new ServerSocket();
        this.tcp.setReuseAddress(true);
        this.tcp.bind(new InetSocketAddress(address, 4008));
        this.http = new ServerSocket();
        this.http.setReuseAddress(true);
        this.http.bind(new InetSocketAddress(address, 8080));
        Thread accept = new Thread(new Runnable() {
            public void run() {
                while (!Server.this.tcp.isClosed()) {
                    try {
                        Socket client = Server.this.tcp.accept();
                        Thread t = new Thread(new Session(Server.this, client), "session");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        if (!Server.this.tcp.isClosed()) {
                            log("accept failed: " + e);
                        }
                    }
                }
            }
        }, "accept");
        accept.setDaemon(true);
        accept.start();
        new Registration(this, this.http).start();
        log("listening on " + address.getHostAddress() + " tcp 4008 http 8080"
                + ", data " + this.data.file("").getPath() + ", " + this.users.count() + " users");
    }

    /** Reads operator command lines until the end of the stream. */
    public void console(InputStream in) throws IOException {
        BufferedReader console = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            if (line.trim().length() > 0) {
                try {
                    log(this.operator(line));
                } catch (IOException e) {
                    log("operator command failed: " + e);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length % 2 != 1) {
            System.err.println("usage: java standin.Server DATA_DIR [--bind ADDR] [--computer DIR]");
            System.exit(2);
        }
        String bind = "127.0.0.1";
        File computer = null;
        for (int i = 1; i < args.length; i += 2) {
            if (args[i].equals("--bind")) {
                bind = args[i + 1];
            } else if (args[i].equals("--computer")) {
                computer = new File(args[i + 1]);
            } else {
                System.err.println("unknown option " + args[i]);
                System.exit(2);
            }
        }
        Server server = new Server(new File(args[0]));
        server.setComputerFolder(computer);
        server.start(InetAddress.getByName(bind));
        server.console(System.in);
        log("stdin closed, operator commands off");
        Thread.currentThread().join();
    }
}
