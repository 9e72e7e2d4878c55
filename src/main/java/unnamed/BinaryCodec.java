package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoder for one kind of incoming message. Communicator.readMessage picks the first registered
 * codec whose tag equals the first 5 bytes of a frame body.
 */
public interface BinaryCodec {
    /**
     * The 5-byte tag that starts every frame body this codec handles.
     */
    public byte[] getTag();

    /**
     * Called with the live stream positioned just after the tag; available() is the number of
     * body bytes left in the frame.
     */
    public Object decode(InputStream in) throws IOException;
}
