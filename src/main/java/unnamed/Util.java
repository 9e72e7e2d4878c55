/*
 * Gathers static helpers for hit tests and clip checks, shadowed text and rounded bars, unique
 * ids, and a big-endian binary format of 16- and 32-bit integers and byte arrays with one-, two-
 * or four-byte length prefixes. The packed readers take a leading flag byte that marks gzip data,
 * which is inflated through GzipInflater and logged through MORANGE.instance.logScreen. The other
 * helpers copy and search Vectors, convert bytes to unsigned values, trigger garbage collection
 * and turn content sink results into error dialogs.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Util {

	private static int counter = 0;

	/**
	 * Edges are inclusive: a point at objX+objW or objY+objH still counts as inside.
	 */
	public final static boolean contains(int x, int y,
			int objX, int objY, int objW, int objH) {

		if (x < objX ||
			x > objX+objW ||
			y < objY ||
			y > objY+objH)
			return false;

		return true;
	}

	/**
	 * An object ending exactly at the clip's left or top edge is hidden, while one starting
	 * exactly at the right or bottom edge still counts as visible.
	 */
	public final static boolean isVisible(Graphics g,
			int objX, int objY, int objW, int objH) {

		int clipX = g.getClipX();
		if(objX + objW <= clipX) {
			return false;
		}

		if(objX > clipX + g.getClipWidth()) {
			return false;
		}

		int clipY = g.getClipY();
		if(objY + objH <= clipY) {
			return false;
		}

		if(objY > clipY + g.getClipHeight()) {
			return false;
		}

		return true;
	}

	/**
	 * Joins the current milliseconds and a counter raised on each call, with no separator; millis
	 * 5000 and counter 3 give "50003".
	 */
	public final static String nextId() {
		++Util.counter;
		return String.valueOf(System.currentTimeMillis()) + Util.counter;
	}

	public final static void drawShadowString(String str, Graphics g,
                                              Font f, int x, int y) {

		g.setFont(f);

		// The grey copy is drawn one pixel down and right first, so the white text covers it.
		g.setColor(0x555555);
		g.drawString(str, x+1, y+1, Graphics.LEFT | Graphics.TOP);

		g.setColor(0xffffff);
		g.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
	}

	public final static void drawShadowSubstring(String str, int o, int l, Graphics g,
			  Font f, int x, int y) {

			g.setFont(f);

			g.setColor(0x555555);
			g.drawSubstring(str, o, l, x+1, y+1, Graphics.LEFT | Graphics.TOP);

			g.setColor(0xffffff);
			g.drawSubstring(str, o, l, x, y, Graphics.LEFT | Graphics.TOP);
		}

	/**
	 * Arguments are passed in fillRoundRect order (x, y, width, height, arc width, arc height).
	 * The rect then fills the bottom arcHeight rows, so only the top corners stay rounded.
	 */
	public final static void fillRoundBar(Graphics g,
                                          int x, int y,
                                          int width, int height,
                                          int arcWidth, int arcHeight) {
		g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);

		g.fillRect(x, y+height-arcHeight, width, arcHeight);
	}

	public final static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Reads in 512-byte blocks until read returns 0 or -1.
        byte[] block = new byte[512];
        int count = 0;
        while ((count = in.read(block)) > 0) {
            baos.write(block, 0, count);
        }
        return toBytesAndClose(baos);
	}

	public final static GrowableByteBuffer readPacked(InputStream in) throws IOException {
		GrowableByteBuffer buffer = null;

		// check if compressed
		byte c = (byte) in.read();
		// A leading zero byte means the rest is raw data sized by available(). Any other value
		// means the rest is gzip data, logged as compressed size -> inflated size.
		if (c == 0) {
			// uncompressed
			buffer = new GrowableByteBuffer(in.available());
			in.read(buffer.bytes, 0, buffer.length);
		} else {
			// compressed
			int size = in.available();

			buffer = GzipInflater.inflate(in);

			MORANGE.instance.logScreen.log(size + "->" + buffer.length);
		}

		return buffer;
	}

	public final static InputStream readMaybePacked(InputStream in) throws IOException {

		// check if compressed
		byte c = (byte) in.read();
		// Unlike readPacked, raw data is not copied: the same stream is returned, already past the
		// flag byte.
		if (c == 0) {
			// uncompressed
			return in;
		}

		// compressed
		int size = in.available();

		GrowableByteBuffer buffer = GzipInflater.inflate(in);

		MORANGE.instance.logScreen.log(size + "->" + buffer.length);

		return new ByteArrayInputStream(buffer.bytes, 0, buffer.length);
	}

	/**
	 * The format is one length byte followed by the data; a length of 0 or end of stream (-1)
	 * yields null.
	 */
	public final static byte[] readShortBytes(InputStream in) throws IOException {

		int size = in.read();
		if (size <= 0) {
			return null;
		}

		byte[] data = new byte[size];
		in.read(data);

		return data;
	}

	public final static void writeShortBytes(OutputStream out,
                                             byte[] data) throws IOException {
		if (data == null || data.length == 0) {
			out.write(0);
		} else {
			// The data must be at most 255 bytes, since write(int) keeps only the low eight bits
			// of the length.
			out.write(data.length);
			out.write(data);
		}
	}

	/**
	 * The format is a four-byte length followed by the data; a length of zero or below yields
	 * null.
	 */
	public final static byte[] readBytes32(InputStream in) throws IOException {

		int size = readInt32(in);
		if (size <= 0) {
			return null;
		}

		return readUpTo(in, size);
	}

	/**
	 * Stops early at end of stream, so the result can be shorter than size.
	 */
	private static byte[] readUpTo(InputStream in, int size) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(size, 512));
		byte[] block = new byte[512];
		int remaining = size;
		while (remaining > 0) {
			int count = in.read(block, 0, Math.min(remaining, block.length));
			if (count < 0) {
				break;
			}
			baos.write(block, 0, count);
			remaining -= count;
		}
		return toBytesAndClose(baos);
	}

	public final static void writeBytes32(OutputStream out,
                                          byte[] data) throws IOException {
		if (data == null || data.length == 0) {
			writeInt32(out, 0);
		} else {
			writeInt32(out, data.length);
			out.write(data);
		}
	}

	/**
	 * The format is a two-byte length of 1..65535 followed by the data; zero gives null.
	 */
	public final static byte[] readBytes16(InputStream in) throws IOException {

		int size = readInt16(in);
		if (size <= 0) {
			return null;
		}

		byte[] data = new byte[size];
		in.read(data);

		return data;
	}

	public final static void writeBytes16(OutputStream out,
                                          byte[] data) throws IOException {
		if (data == null || data.length == 0) {
			writeInt16(out, 0);
		} else {
			writeInt16(out, data.length);
			out.write(data);
		}
	}



	/**
	 * Reads big-endian: bytes 00 00 01 02 give 258. Any byte missing when available() reports 0 is
	 * taken as zero.
	 */
	public final static int readInt32(InputStream i) throws IOException {
		byte b1, b2, b3, b4;
		b1=b2=b3=b4=0;

		if(i.available()>0) b1 =(byte) i.read();
		if(i.available()>0) b2 =(byte) i.read();
		if(i.available()>0) b3 =(byte) i.read();
		if(i.available()>0) b4 =(byte) i.read();

		int value = (((b1 & 0xff) << 24) | ((b2 & 0xff) << 16) |
		((b3 & 0xff) << 8) | b4 & 0xff);

		return value;
	}

	/**
	 * Writes the most significant byte first, matching readInt32.
	 */
	public final static void writeInt32(OutputStream i, int val) throws IOException {
		byte b1, b2, b3, b4;
		b1 = (byte)(0xff & (val >> 24));
		i.write(b1);
		b2 = (byte)(0xff & (val >> 16));
		i.write(b2);
		b3 = (byte)(0xff & (val >> 8));
		i.write(b3);
		b4 = (byte)(0xff & val);
		i.write(b4);
	}

	public final static int readInt16(InputStream i) throws IOException {
		byte b1, b2;
		b1=b2=0;

		if(i.available()>0) b1 =(byte) i.read();
		if(i.available()>0) b2 =(byte) i.read();

		int value = ((b1 & 0xff) << 8) | b2 & 0xff;

		return value;
	}

	public final static void writeInt16(OutputStream i, int val) throws IOException {
		byte b1, b2;
		b1 = (byte)(0xff & (val >> 8));
		i.write(b1);
		b2 = (byte)(0xff & val);
		i.write(b2);
	}

	public final static byte[] toBytesAndClose(ByteArrayOutputStream s) throws IOException {
		byte[] bs;

		bs = s.toByteArray();
		s.close();

		return bs;
	}

	/**
	 * Replaces dest's contents with src's element references; if either vector is null, nothing
	 * changes.
	 */
	public final static void copyVector(Vector src, Vector dest) {

		if (src == null || dest == null) {
			return;
		}

		dest.removeAllElements();

		for (int i = 0; i < src.size(); ++i) {
			dest.addElement(src.elementAt(i));
		}
	}

	/**
	 * Matches with element.equals(obj) and skips null elements, so searching for null returns -1.
	 */
	public final static int indexOf(Vector vec, Object obj) {
		if (vec == null) {
			return -1;
		}

		for (int i = 0; i < vec.size(); ++i) {

			Object element = vec.elementAt(i);

			if (element == null) {
				continue;
			}

			if (!element.equals(obj)) {
				continue;
			}

			return i;
		}

		return -1;
	}

	/**
	 * Maps -128..-1 to 128..255; -1 gives 255.
	 */
	public final static int unsigned(byte b) {

		int res = b;

		if(b < 0)
			res += 256;

		return res;
	}

    /**
     * Runs System.gc when free heap is below mem, and returns mem unchanged.
     */
    public final static int gcIfLowMemory(int mem) {

	    if(mem > Runtime.getRuntime().freeMemory()) {
	        System.gc();
	    }

	    return mem;
	}

	/**
	 * The two special sinks show their error dialog and return false. Any other non-null sink
	 * returns true, and null returns false with no dialog.
	 */
	public final static boolean checkError(ContentSink sink, BaseScreen screen) {
		if (sink == ContentSink.defaultSink) {
			screen.prepareForAlert();
			screen
					.showDialog(LocalizedStrings.getString("ERROR"),
							LocalizedStrings
									.getString("P2PERROR_OUT_OF_MEMORY"),
							1);
			return false;
		}

		if (sink == ContentSink.nullSink) {
			screen.prepareForAlert();
			screen.showDialog(LocalizedStrings.getString("ERROR"),
					LocalizedStrings.getString("P2PERROR_TRANSMISSION_FAILURE"),
					1);
			return false;
		}

		if(sink != null) {
		    return true;
		}

		return false;
	}

    /**
     * Indexes out of range, negative or past the end, return null instead of throwing.
     */
    public final static Object getAt(Object[] obj, int i) {
        if (i < 0 || i >= obj.length) {
            return null;
        }

        return obj[i];
    }

    public final static String getStringAt(String[] obj, int i) {
        return StringUtil.nullToEmpty((String) getAt(obj, i));
    }
}
