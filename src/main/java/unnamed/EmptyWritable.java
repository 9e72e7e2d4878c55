package unnamed;

import java.io.OutputStream;

/**
 * ContentSink that writes no content.
 */
public final class EmptyWritable implements ContentSink {
	/**
	 * Writes nothing and leaves the stream untouched.
	 */
	public final void writeTo(OutputStream out) throws Exception { }
}
