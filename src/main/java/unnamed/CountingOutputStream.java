/*
 * Forwards every write to another stream and adds the byte count to the public count field. close
 * only flushes, so the wrapped stream stays open until closeUnderlying is called.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class CountingOutputStream extends OutputStream
{

	public int count;
	public OutputStream out;

	public CountingOutputStream(OutputStream out)
	{
		this.out = out;
		this.count = 0;
	}

	public final void write(int b) throws IOException
	{
		out.write(b);
		this.count++;
	}

	public final void write(byte[] b) throws IOException {
		// The whole array is forwarded in one call and counted once here by its length.
		out.write(b);
		this.count += b.length;
	}

	public final void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		this.count += len;
	}

	public final void flush() throws IOException {
		out.flush();
	}

	public final void close() throws IOException {
		out.flush();
	}

	public final void closeUnderlying() throws IOException {
		out.close();
	}
}
