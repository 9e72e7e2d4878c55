/*
 * Stand-in for the files service of the client's backend server, not the real one. Frames to
 * "SERVER" on the channel ".file" (the client's FileBrowser): a u8-length command, then u16-length
 * arguments; the reply echoes the command and carries what the client's FileRequestPacket reads.
 *
 * Each user's space is the folder files/USER of the data folder. Shares are lines
 * "OWNER<TAB>FOLDER<TAB>USER" in file-shares.txt, written by "ln FOLDER USER". The user's computer
 * (a desktop program that can't be had) is the folder named by --computer, served as drive "C:"
 * while Server.isComputerOnline(user).
 *
 * Paths: "OWNER\REL\..." in a space (no '/' or ':', so the client counts them as kind 1), a bare
 * name for a file at the top of the asking user's own space (e.g. an e-mail attachment), and
 * "C:/REL/..." on the computer (kind 2).
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FileService implements Service {
    public static final String CHANNEL = ".file";
    static final String SHARES = "file-shares.txt";
    static final String DRIVE = "C:";
    /** Modes of the get and ln replies. */
    static final int DONE = 0, INVALID_FILE = 1, NOT_FOUND = 2, DENIED = 3, FAILED = 4;

    private final Server server;

    public FileService(Server server) {
        this.server = server;
    }

    public void onFrame(Session from, Frame frame) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(frame.payload);
        String command = Wire.readShort(in);
        List<String> args = new ArrayList<String>();
        while (in.available() > 0) {
            args.add(Wire.readB16(in));
        }
        String user = from.user();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Wire.writeShort(out, command);
        if (command.equalsIgnoreCase("ls -root")) {
            this.roots(user, out);
        } else if (command.equalsIgnoreCase("ls") && args.size() >= 1) {
            this.list(user, args.get(0), out);
        } else if ((command.equalsIgnoreCase("get -c") || command.toLowerCase().startsWith("getpartial"))
                && args.size() >= 1) {
            this.get(user, args.get(0), out);
        } else if (command.equalsIgnoreCase("ln") && args.size() >= 2) {
            out.write(this.link(user, args.get(0), args.get(1)));
        }
        Server.log("files " + command + " " + args + " from " + user);
        from.send(frame.reply(Server.SERVER, user, out.toByteArray()));
    }

    /** Raw (pack 0), then per root: path, owner, owner's name (short), name (b16; empty = the space). */
    private void roots(String user, OutputStream out) throws IOException {
        out.write(0);
        root(out, user + "\\", user, user, "");
        for (String[] share : this.shares()) {
            if (share[2].equals(user)) {
                root(out, share[0] + "\\" + share[1].replace('/', '\\'), share[0], share[0], new File(share[1]).getName());
            }
        }
        if (this.server.isComputerOnline(user)) {
            root(out, DRIVE + "/", user, user, DRIVE);
        }
    }

    private static void root(OutputStream out, String path, String owner, String ownerName, String name) throws IOException {
        Wire.writeShort(out, path);
        Wire.writeShort(out, owner);
        Wire.writeShort(out, ownerName);
        Wire.writeB16(out, name);
    }

    /** Raw (pack 0), then per entry: path, flags (1 = folder), modified (s), size, name (b16), the folder's path. */
    private void list(String user, String path, OutputStream out) throws IOException {
        out.write(0);
        File folder = this.resolve(user, path);
        File[] children = folder == null ? null : folder.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        String prefix = path.endsWith("\\") || path.endsWith("/") ? path : path + (path.startsWith(DRIVE) ? "/" : "\\");
        for (File child : children) {
            if (child.getName().endsWith(".tmp")) {
                continue;
            }
            Wire.writeShort(out, prefix + child.getName());
            out.write(child.isDirectory() ? 1 : 0);
            Wire.writeI32(out, (int) (child.lastModified() / 1000));
            Wire.writeI32(out, child.isDirectory() ? 0 : (int) child.length());
            Wire.writeB16(out, child.getName());
            Wire.writeShort(out, path);
        }
    }

    /** The mode, then for DONE raw (pack 0) and the file's bytes. */
    private void get(String user, String path, OutputStream out) throws IOException {
        int mode = this.access(user, path);
        File file = mode == DONE ? this.resolve(user, path) : null;
        if (mode == DONE && (file == null || file.isDirectory())) {
            mode = INVALID_FILE;
        } else if (mode == DONE && !file.isFile()) {
            mode = NOT_FOUND;
        }
        out.write(mode);
        if (mode == DONE) {
            out.write(0);
            out.write(Files.readAllBytes(file.toPath()));
        }
    }

    /** Shares a folder of the user's own space with another user; the reply is the mode alone. */
    private int link(String user, String path, String other) throws IOException {
        String[] split = split(user, path);
        if (split == null || split[0].equals(DRIVE)) {
            return INVALID_FILE;
        }
        if (!split[0].equals(user)) {
            return DENIED;
        }
        File folder = this.resolve(user, path);
        if (split[1].length() == 0 || folder.isFile()) {
            return INVALID_FILE;
        }
        if (!folder.isDirectory() || !this.server.users().exists(other)) {
            return NOT_FOUND;
        }
        List<String> lines = this.server.data().readLines(SHARES);
        String line = user + "\t" + split[1] + "\t" + other;
        if (!lines.contains(line)) {
            lines.add(line);
            this.server.data().writeLines(SHARES, lines);
        }
        return DONE;
    }

    private List<String[]> shares() throws IOException {
        List<String[]> list = new ArrayList<String[]>();
        for (String line : this.server.data().readLines(SHARES)) {
            String[] share = line.split("\t");
            if (share.length == 3) {
                list.add(share);
            }
        }
        return list;
    }

    /** [owner or "C:", path below it with '/']; null for a path that can't be one. */
    private static String[] split(String user, String path) {
        String owner;
        String rel;
        if (path.startsWith(DRIVE)) {
            owner = DRIVE;
            rel = path.substring(DRIVE.length());
        } else if (path.indexOf('\\') > 0) {
            owner = path.substring(0, path.indexOf('\\'));
            rel = path.substring(path.indexOf('\\') + 1).replace('\\', '/');
        } else {
            owner = user;
            rel = path;
        }
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        boolean space = !owner.equals(DRIVE);
        if (rel.contains("..") || rel.indexOf(':') >= 0 || space && (path.indexOf('/') >= 0 || path.indexOf(':') >= 0)) {
            return null;
        }
        return new String[] {owner, rel};
    }

    /** DONE when the user may read the path: own space, a folder shared with the user, the computer while online. */
    private int access(String user, String path) throws IOException {
        String[] split = split(user, path);
        if (split == null) {
            return INVALID_FILE;
        }
        if (split[0].equals(DRIVE)) {
            return this.server.isComputerOnline(user) ? DONE : FAILED;
        }
        if (split[0].equals(user)) {
            return DONE;
        }
        for (String[] share : this.shares()) {
            if (share[0].equals(split[0]) && share[2].equals(user)
                    && (split[1].equals(share[1]) || split[1].startsWith(share[1] + "/"))) {
                return DONE;
            }
        }
        return DENIED;
    }

    /** For the other stand-in services (e.g. e-mail attachments): the file a client path names, if the user may read it; else null. */
    public static File file(Server server, String user, String path) throws IOException {
        return new FileService(server).resolve(user, path);
    }

    /** The file or folder a path names, if the user may read it; else null. */
    private File resolve(String user, String path) throws IOException {
        if (this.access(user, path) != DONE) {
            return null;
        }
        String[] split = split(user, path);
        if (split[0].equals(DRIVE)) {
            return new File(this.server.computerFolder(), split[1]);
        }
        return this.server.data().file("files/" + split[0] + (split[1].length() == 0 ? "" : "/" + split[1]));
    }
}
