/*
 * Part of the stand-in for the client's backend server, not the real one. Readers and writers
 * for the client's field encodings (see the client's Util): short = 1-byte length + bytes,
 * b16 = 2-byte length + bytes, b32 = 4-byte length + bytes, i32 = 4 bytes; all big-endian,
 * strings UTF-8, length 0 = empty.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class Wire {
    private Wire() {
    }

    public static byte[] utf8(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    public static String utf8(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    public static int readU8(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public static int readI32(InputStream in) throws IOException {
        return new DataInputStream(in).readInt();
    }

    public static void writeI32(OutputStream out, int v) throws IOException {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    public static byte[] readBytes(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        new DataInputStream(in).readFully(b);
        return b;
    }

    public static String readShort(InputStream in) throws IOException {
        return utf8(readBytes(in, readU8(in)));
    }

    /** Throws if the UTF-8 form is longer than 255 bytes. */
    public static void writeShort(OutputStream out, String s) throws IOException {
        byte[] b = utf8(s);
        if (b.length > 255) {
            throw new IOException("short string too long: " + b.length);
        }
        out.write(b.length);
        out.write(b);
    }

    public static String readB16(InputStream in) throws IOException {
        int n = readU8(in) << 8 | readU8(in);
        return utf8(readBytes(in, n));
    }

    public static void writeB16(OutputStream out, String s) throws IOException {
        byte[] b = utf8(s);
        if (b.length > 65535) {
            throw new IOException("b16 string too long: " + b.length);
        }
        out.write(b.length >>> 8);
        out.write(b.length);
        out.write(b);
    }

    public static byte[] readB32(InputStream in) throws IOException {
        int n = readI32(in);
        return n <= 0 ? new byte[0] : readBytes(in, n);
    }

    public static void writeB32(OutputStream out, byte[] b) throws IOException {
        writeI32(out, b == null ? 0 : b.length);
        if (b != null) {
            out.write(b);
        }
    }

    /** Everything left in the stream. */
    public static byte[] readRest(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] block = new byte[4096];
        int n;
        while ((n = in.read(block)) > 0) {
            out.write(block, 0, n);
        }
        return out.toByteArray();
    }
}
