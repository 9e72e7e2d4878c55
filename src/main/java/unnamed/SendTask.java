package unnamed;

public final class SendTask implements Runnable {

	public P2pMessage input;
	public ProtocolHandler transport;
	public ContentSink sink;

	public SendTask(ProtocolHandler transport, P2pMessage input, ContentSink sink) {
		this.transport = transport;
		this.input = input;
		this.sink = sink;
	}

	/**
	 * Hands byte field 0, string fields 0 and 3, and the sink to the transport, on whichever
	 * thread runs this task.
	 */
	public final void run() {
		transport.onMessage(
				input.getByte((byte) 0),
				input.getString((byte) 0),
				input.getString((byte) 3),
				sink
		);
	}
}
