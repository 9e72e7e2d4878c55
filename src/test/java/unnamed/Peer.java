package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

/**
 * Test helper: a second user on the stand-in server, speaking the client's protocol over its own
 * socket with the client's own P2pMessage and LoginEncoder (the MIDlet must be running, since
 * StringUtil reads its properties).
 */
public final class Peer {

	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;
	private final Vector received = new Vector();
	public final String user;

	private Peer(String user, Socket socket) throws IOException {
		this.user = user;
		this.socket = socket;
		this.in = new DataInputStream(socket.getInputStream());
		this.out = new DataOutputStream(socket.getOutputStream());
	}

	/** Logs in; the reply byte is 'P', 'D' or 'M'. */
	public static Peer login(String user, String password, byte[] reply) throws IOException {
		Peer peer = new Peer(user, new Socket(Phone.HOST, 4008));
		byte[] frame = new byte[140];
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write("MORANGE.V.03".getBytes());
		body.write(LoginEncoder.encode(password));
		body.write(2);
		body.write(user.getBytes("UTF-8"));
		System.arraycopy(body.toByteArray(), 0, frame, 0, body.size());
		peer.write(frame);
		reply[0] = peer.readFrame()[0];
		return peer;
	}

	/** Logs in and fails unless accepted. */
	public static Peer login(String user, String password) throws IOException {
		byte[] reply = new byte[1];
		Peer peer = login(user, password, reply);
		if (reply[0] != 'P') throw new AssertionError("login refused: " + (char) reply[0]);
		return peer;
	}

	private synchronized void write(byte[] body) throws IOException {
		out.writeInt(body.length);
		out.write(body);
		out.flush();
	}

	private byte[] readFrame() throws IOException {
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		return body;
	}

	/** Sends a [P2P] frame like Communicator.sendPacket. */
	public void send(String recipient, String channel, byte kind, String id, StreamWritable payload) throws IOException {
		P2pMessage message = new P2pMessage();
		message.setString((byte) 3, id);
		message.setString((byte) 2, channel);
		message.setString((byte) 1, recipient);
		message.setByte((byte) 1, kind);
		message.extension = payload;
		write(message.toBytes());
	}

	/**
	 * The next [P2P] frame on this channel (earlier frames of other channels are kept), with its
	 * payload in input; 1-byte control frames come back as a message on channel "control" with
	 * the byte in b0.
	 */
	public P2pMessage receive(String channel) throws IOException {
		for (int i = 0; i < received.size(); i++) {
			P2pMessage m = (P2pMessage) received.elementAt(i);
			if (m.getString((byte) 2).equals(channel)) {
				received.removeElementAt(i);
				return m;
			}
		}
		socket.setSoTimeout(15000);
		while (true) {
			byte[] body = readFrame();
			P2pMessage m;
			if (body.length == 1) {
				m = new P2pMessage();
				m.setString((byte) 2, "control");
				m.setByte((byte) 0, body[0]);
			} else {
				ByteArrayInputStream bytes = new ByteArrayInputStream(body, 5, body.length - 5);
				m = new P2pMessage(bytes);
			}
			if (m.getString((byte) 2).equals(channel)) return m;
			received.addElement(m);
		}
	}

	public void close() throws IOException {
		socket.close();
	}
}
