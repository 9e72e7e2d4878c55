/*
 * Writes its stored byte array, whole, to the given output stream each time writeTo is called.
 */
package unnamed;

import java.io.OutputStream;

public final class ByteArrayWritable implements StreamWritable
{

	private byte[] data;

	public ByteArrayWritable(byte[] data)
	{
		this.data = data;
	}

	public final void writeTo(OutputStream out) throws Exception
	{
		out.write(data);
	}

}
