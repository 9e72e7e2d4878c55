/*
 * Declares a single method that writes an object's content to an output stream.
 */
package unnamed;

import java.io.OutputStream;

public interface StreamWritable {
    public void writeTo(OutputStream os) throws Exception;

}
