/*
 * Part of the stand-in for the client's backend server, not the real one. The accounts, kept
 * in the data file "users.txt", one "name TAB password" line each, rewritten on every change.
 * The e-mail address given at registration (the form's "ae") is kept in "addresses.txt", one
 * "name TAB address" line each.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Users {
    private static final String FILE = "users.txt";
    private static final String ADDRESSES = "addresses.txt";
    private final DataFolder data;
    private final Map<String, String> passwords = new LinkedHashMap<String, String>();
    private final Map<String, String> addresses = new LinkedHashMap<String, String>();

    public Users(DataFolder data) throws IOException {
        this.data = data;
        for (String line : data.readLines(FILE)) {
            int tab = line.indexOf('\t');
            if (tab > 0) {
                this.passwords.put(line.substring(0, tab), line.substring(tab + 1));
            }
        }
        for (String line : data.readLines(ADDRESSES)) {
            int tab = line.indexOf('\t');
            if (tab > 0) {
                this.addresses.put(line.substring(0, tab), line.substring(tab + 1));
            }
        }
    }

    /** The e-mail address the user registered with; "" when none was given. */
    public synchronized String address(String name) {
        String address = this.addresses.get(name);
        return address == null ? "" : address;
    }

    /** Keeps the registration's e-mail address; an empty or unstorable one is not kept. */
    public synchronized void setAddress(String name, String address) throws IOException {
        if (!valid(address)) {
            return;
        }
        this.addresses.put(name, address);
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<String, String> e : this.addresses.entrySet()) {
            lines.add(e.getKey() + "\t" + e.getValue());
        }
        this.data.writeLines(ADDRESSES, lines);
    }

    public synchronized boolean exists(String name) {
        return this.passwords.containsKey(name);
    }

    public synchronized boolean check(String name, String password) {
        String stored = this.passwords.get(name);
        return stored != null && stored.equals(password);
    }

    /**
     * False if the name is taken or either value is empty or holds a tab or line break, which
     * the file cannot keep.
     */
    public synchronized boolean add(String name, String password) throws IOException {
        if (!valid(name) || !valid(password) || this.passwords.containsKey(name)) {
            return false;
        }
        this.passwords.put(name, password);
        try {
            this.save();
        } catch (IOException e) {
            this.passwords.remove(name);
            throw e;
        }
        return true;
    }

    public synchronized int count() {
        return this.passwords.size();
    }

    private void save() throws IOException {
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<String, String> e : this.passwords.entrySet()) {
            lines.add(e.getKey() + "\t" + e.getValue());
        }
        this.data.writeLines(FILE, lines);
    }

    private static boolean valid(String s) {
        return s != null && s.length() > 0 && s.indexOf('\t') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0;
    }
}
