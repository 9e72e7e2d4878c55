package unnamed;

public final class PendingDataException extends RecordStoreHandle {

	/**
	 * Store name is "PendingDataStore" followed by what appendToName adds for name.
	 */
	public PendingDataException(String name) {
		super("PendingDataStore");
		appendToName(name);
	}
}
