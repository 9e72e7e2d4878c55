/*
 * Part of the stand-in for the client's backend server, not the real one. One [P2P] frame body:
 * the tag "[P2P]", the header (strings 0..3 as short, then bytes 0 and 1, the client's
 * P2pMessage layout) and the payload up to the end of the frame.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class Frame {
    public static final byte[] TAG = {'[', 'P', '2', 'P', ']'};

    /** s0: sender user or service; set by the server. */
    public String sender = "";
    /** s1: "SERVER", a service name or a user name. */
    public String recipient = "";
    /** s2: channel, e.g. ".cmd.", ".chat", ".mail", ".cntc". */
    public String channel = "";
    /** s3: correlation id, echoed in replies. */
    public String id = "";
    /** b0: 0 = from the server or a service, else relayed from a user (= that user's kind). */
    public byte origin;
    /** b1: delivery kind. */
    public byte kind;
    public byte[] payload = new byte[0];

    /** Null when the body is not a [P2P] frame; throws when the header is cut short. */
    public static Frame parse(byte[] body) throws IOException {
        if (body.length < TAG.length || !Arrays.equals(Arrays.copyOf(body, TAG.length), TAG)) {
            return null;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(body, TAG.length, body.length - TAG.length);
        Frame frame = new Frame();
        frame.sender = Wire.readShort(in);
        frame.recipient = Wire.readShort(in);
        frame.channel = Wire.readShort(in);
        frame.id = Wire.readShort(in);
        frame.origin = (byte) Wire.readU8(in);
        frame.kind = (byte) Wire.readU8(in);
        frame.payload = Wire.readRest(in);
        return frame;
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(TAG);
        Wire.writeShort(out, this.sender);
        Wire.writeShort(out, this.recipient);
        Wire.writeShort(out, this.channel);
        Wire.writeShort(out, this.id);
        out.write(this.origin);
        out.write(this.kind);
        out.write(this.payload);
        return out.toByteArray();
    }

    /**
     * A reply from a service to this request: origin 0, sender = the service, recipient = the
     * requesting user, same channel, same id.
     */
    public Frame reply(String service, String user, byte[] payload) {
        Frame frame = new Frame();
        frame.sender = service;
        frame.recipient = user;
        frame.channel = this.channel;
        frame.id = this.id;
        frame.payload = payload == null ? new byte[0] : payload;
        return frame;
    }

    public String toString() {
        return "[P2P] s0=" + this.sender + " s1=" + this.recipient + " s2=" + this.channel
                + " s3=" + this.id + " b0=" + this.origin + " b1=" + this.kind
                + " payload=" + this.payload.length;
    }
}
