/*
 * Part of the stand-in for the client's backend server, not the real one. Payload of a ".cmd."
 * frame, the client's UpdateInfo layout: short name, u8 count, count x (short key, b32 value).
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Command {
    public final String name;
    public final Map<String, String> values = new LinkedHashMap<String, String>();

    public Command(String name) {
        this.name = name;
    }

    public static Command parse(byte[] payload) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(payload);
        Command command = new Command(Wire.readShort(in));
        int count = Wire.readU8(in);
        for (int i = 0; i < count; i++) {
            String key = Wire.readShort(in);
            command.values.put(key, Wire.utf8(Wire.readB32(in)));
        }
        return command;
    }

    public Command put(String key, String value) {
        this.values.put(key, value);
        return this;
    }

    public String get(String key) {
        return this.values.get(key);
    }

    /** The client reads the count as a signed byte, so at most 127 values. */
    public byte[] toBytes() throws IOException {
        if (this.values.size() > 127) {
            throw new IOException("too many values: " + this.values.size());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Wire.writeShort(out, this.name);
        out.write(this.values.size());
        for (Map.Entry<String, String> e : this.values.entrySet()) {
            Wire.writeShort(out, e.getKey());
            Wire.writeB32(out, Wire.utf8(e.getValue()));
        }
        return out.toByteArray();
    }

    public String toString() {
        return this.name + " " + this.values;
    }
}
