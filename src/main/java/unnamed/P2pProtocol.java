/*
 * Registers itself with the given channel when it is built, and turns input carrying the "[P2P]"
 * tag into P2pMessage objects, first logging how many bytes are available.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;

/**
 * An instance of this class handles
 * the <code>[P2P]</code> message type.
 */

public final class P2pProtocol
        implements BinaryCodec {
    private static final byte[] tagBytes = "[P2P]".getBytes();

    public P2pProtocol(Communicator channel) {
        channel.addHandler(this);
    }

    public final byte[] getTag() {
        return tagBytes;
    }

    public final Object decode(InputStream in) throws IOException {
        MORANGE
                .instance.logScreen.log(">> [P2P] " + in.available() +
                                         " bytes.");
        return new P2pMessage(in);
    }
}
