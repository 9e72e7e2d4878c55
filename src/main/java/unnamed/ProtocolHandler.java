package unnamed;

import java.io.IOException;

/**
 * Handles the messages of one channel: readMessage parses the payload on the reader thread, and
 * onMessage gets the result on a thread of its own.
 */
public interface ProtocolHandler extends Named {

	public ContentSink readMessage(P2pMessage message) throws IOException;

	public void onMessage(byte kind, String sender, String id, ContentSink content);

}
