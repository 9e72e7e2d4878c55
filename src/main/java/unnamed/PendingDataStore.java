/*
 * Record store handle built on the fixed base name "PendingDataStore", then given name via
 * appendToName.
 */
package unnamed;

public final class PendingDataStore extends RecordStoreHandle {

	public PendingDataStore(String name) {
		super("PendingDataStore");
		appendToName(name);
	}
}
