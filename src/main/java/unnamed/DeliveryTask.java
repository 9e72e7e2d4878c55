package unnamed;

public final class DeliveryTask implements Runnable {

	public P2pMessage input;
	public ProtocolHandler handler;
	public ContentSink sink;

	public DeliveryTask(ProtocolHandler handler, P2pMessage input, ContentSink sink) {
		this.handler = handler;
		this.input = input;
		this.sink = sink;
	}

	/**
	 * Hands byte field 0, string fields 0 and 3, and the sink to the handler, on whichever
	 * thread runs this task.
	 */
	public final void run() {
		handler.onMessage(
				input.getByte((byte) 0),
				input.getString((byte) 0),
				input.getString((byte) 3),
				sink
		);
	}
}
