/*
 * Part of the stand-in for the client's backend server, not the real one. One client TCP
 * connection: frames of a 4-byte big-endian length plus body in both directions. The first
 * frame is the 140-byte login frame; a 1-byte body is a control byte ('P' ping from the client,
 * 'D' kick from the server); other bodies are [P2P] frames, handed to Server.route.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public final class Session implements Runnable {
    /** Control bytes of 1-byte frames. */
    public static final byte PING = 'P';
    public static final byte ACCEPTED = 'P';
    public static final byte REFUSED = 'D';
    public static final byte KICK = 'D';
    public static final byte MAINTENANCE = 'M';
    /** The device kind in the login frame (b1 of the frames meant for it): a phone. */
    public static final byte PHONE = 2;

    private static final int MAX_FRAME = 16 * 1024 * 1024;
    private static final int BANNER_LENGTH = 12;
    private static final int LOGIN_KEY = 0x5A;

    private final Server server;
    private final Socket socket;
    private final DataOutputStream out;
    private final String peer;
    private volatile String user;
    private volatile boolean closing;

    Session(Server server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        this.peer = socket.getRemoteSocketAddress().toString();
    }

    public Server server() {
        return this.server;
    }

    /** The logged-in user name; null before login. */
    public String user() {
        return this.user;
    }

    public void run() {
        Server.log("connect " + this.peer);
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(this.socket.getInputStream()));
            if (this.login(this.readFrame(in))) {
                while (true) {
                    byte[] body = this.readFrame(in);
                    if (!this.closing) {
                        this.handle(body);
                    }
                }
            }
            while (true) {
                this.readFrame(in);
            }
        } catch (IOException e) {
            Server.log("disconnect " + this.peer + " " + (this.user == null ? "" : this.user + " ")
                    + (this.closing ? "closed" : e.toString()));
        } finally {
            try {
                this.socket.close();
            } catch (IOException e) {
                // already closed
            }
            this.server.removeSession(this);
        }
    }

    private byte[] readFrame(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 1 || length > MAX_FRAME) {
            throw new IOException("bad frame length " + length);
        }
        byte[] body = new byte[length];
        in.readFully(body);
        return body;
    }

    /**
     * Login frame: 12-byte banner, encoded password, the device kind (PHONE; no other kind logs in
     * here), user name, zero padding. Returns true when the user was accepted.
     */
    private boolean login(byte[] body) throws IOException {
        int sep = -1;
        for (int i = BANNER_LENGTH; i < body.length && sep < 0; i++) {
            if (body[i] == PHONE) {
                sep = i;
            }
        }
        String password = sep < 0 ? null : decodePassword(body, BANNER_LENGTH, sep);
        String name = null;
        if (sep >= 0) {
            int end = sep + 1;
            while (end < body.length && body[end] != 0) {
                end++;
            }
            name = Wire.utf8(Arrays.copyOfRange(body, sep + 1, end));
        }
        if (this.server.isMaintenance()) {
            Server.log("login " + name + " from " + this.peer + ": maintenance");
            this.sendControl(MAINTENANCE);
            this.closeGracefully();
            return false;
        }
        if (password == null || name.length() == 0 || !this.server.users().check(name, password)) {
            Server.log("login " + name + " from " + this.peer + ": refused");
            this.sendControl(REFUSED);
            this.closeGracefully();
            return false;
        }
        this.user = name;
        this.sendControl(ACCEPTED);
        Server.log("login " + name + " from " + this.peer + ": accepted");
        this.server.addSession(this);
        return true;
    }

    /** Mirror of the client's LoginEncoder: hex pairs of UTF-8 bytes XOR a key. Null if malformed. */
    static String decodePassword(byte[] body, int from, int to) {
        if ((to - from) % 2 != 0) {
            return null;
        }
        byte[] data = new byte[(to - from) / 2];
        for (int i = 0; i < data.length; i++) {
            int hi = Character.digit(body[from + 2 * i], 16);
            int lo = Character.digit(body[from + 2 * i + 1], 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            data[i] = (byte) ((hi << 4 | lo) ^ LOGIN_KEY);
        }
        return Wire.utf8(data);
    }

    private void handle(byte[] body) {
        if (body.length == 1) {
            if (body[0] == PING) {
                Server.log("ping " + this.user);
            } else {
                Server.log("control byte " + body[0] + " from " + this.user + " ignored");
            }
            return;
        }
        Frame frame;
        try {
            frame = Frame.parse(body);
        } catch (IOException e) {
            Server.log("bad [P2P] header from " + this.user + ": " + e);
            return;
        }
        if (frame == null) {
            Server.log("unknown frame from " + this.user + " (" + body.length + " bytes) dropped");
            return;
        }
        this.server.route(this, frame);
    }

    /** Sends one frame; on a write error the connection is closed and false returned. */
    public boolean send(Frame frame) {
        try {
            return this.sendBody(frame.toBytes());
        } catch (IOException e) {
            Server.log("cannot encode frame for " + this.user + ": " + e);
            return false;
        }
    }

    public boolean sendControl(byte control) {
        return this.sendBody(new byte[] {control});
    }

    private boolean sendBody(byte[] body) {
        synchronized (this.out) {
            if (this.closing) {
                return false;
            }
            try {
                this.out.writeInt(body.length);
                this.out.write(body);
                this.out.flush();
                return true;
            } catch (IOException e) {
                Server.log("write to " + this.user + " failed: " + e);
            }
        }
        this.closeGracefully();
        return false;
    }

    /** Sends a kick ('D') and closes. */
    public void kick() {
        this.sendControl(KICK);
        this.closeGracefully();
    }

    /**
     * Takes the user offline at once, ends the output so the client still reads what was sent,
     * and closes the socket when the client closes or after 5 seconds.
     */
    public void closeGracefully() {
        synchronized (this.out) {
            if (this.closing) {
                return;
            }
            this.closing = true;
        }
        this.server.removeSession(this);
        try {
            this.socket.shutdownOutput();
        } catch (IOException e) {
            // the reader ends on its own
        }
        this.server.timer().schedule(new Runnable() {
            public void run() {
                try {
                    Session.this.socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }, 5, TimeUnit.SECONDS);
    }

    /** Closes the socket at once, without sending anything. */
    public void closeNow() {
        this.closing = true;
        try {
            this.socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public String toString() {
        return (this.user == null ? "?" : this.user) + "@" + this.peer;
    }
}
