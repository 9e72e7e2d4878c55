/*
 * Part of the stand-in for the client's backend server, not the real one. Plain files under the
 * data folder. Names are relative paths with '/' (e.g. "mail/bob.txt"); ".." and absolute
 * names are refused. Writes go to a temporary file that then replaces the old one.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DataFolder {
    private final File root;

    public DataFolder(File root) throws IOException {
        this.root = root;
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("cannot create " + root);
        }
    }

    public File file(String name) throws IOException {
        if (name.startsWith("/") || name.startsWith("\\") || name.contains("..") || name.indexOf(':') >= 0) {
            throw new IOException("bad data file name: " + name);
        }
        return new File(this.root, name);
    }

    /** Null when the file does not exist. */
    public synchronized byte[] readBytes(String name) throws IOException {
        File f = this.file(name);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    public synchronized void writeBytes(String name, byte[] data) throws IOException {
        File f = this.file(name);
        File parent = f.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        File tmp = new File(parent, f.getName() + ".tmp");
        Files.write(tmp.toPath(), data);
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Empty when the file does not exist. */
    public List<String> readLines(String name) throws IOException {
        byte[] data = this.readBytes(name);
        List<String> lines = new ArrayList<String>();
        if (data != null) {
            for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
                if (line.length() > 0) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    public void writeLines(String name, List<String> lines) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        this.writeBytes(name, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    public boolean delete(String name) throws IOException {
        return this.file(name).delete();
    }

    /** Names of the entries of a sub folder ("" = the data folder itself), sorted. */
    public String[] list(String folder) throws IOException {
        String[] names = (folder.length() == 0 ? this.root : this.file(folder)).list();
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }
}
