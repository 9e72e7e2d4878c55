package unnamed;

import java.io.OutputStream;

/**
 * Response that writes no content.
 */
public final class EmptyWritable implements Response {
	/**
	 * Writes nothing and leaves the stream untouched.
	 */
	public final void writeTo(OutputStream out) throws Exception { }
}
