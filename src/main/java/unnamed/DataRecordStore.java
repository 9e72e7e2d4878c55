/*
 * Persists each item as a pair of records: a header in one record store and its payload in
 * another, both named from a base name plus an account id. An item whose record ids are zero or
 * less is not stored yet, so updateRecord falls back to adding it. Adding writes the data record
 * before the header, so the header bytes can carry the new data id. When a store is full, records
 * at the end of the caller's buffer list are deleted one at a time and the add is retried. If
 * nothing is left to delete, an alert is shown instead.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.rms.RecordStoreFullException;

/**
 * Stores each item as a header record and a data record in two separate record stores. The header
 * id is read from item.getHeaderId() and the data id from item.getDataId().
 */
public final class DataRecordStore {
	private RecordStoreHandle headerStore;
	private RecordStoreHandle dataStore;

	/**
	 * The suffixes hdr and dat keep the two stores apart, and the account id makes both stores per
	 * account.
	 */
	public DataRecordStore(String name, String accountId) {
		this.headerStore = new RecordStoreHandle(name + "hdr");
		this.dataStore = new RecordStoreHandle(name + "dat");
		this.headerStore.appendToName(accountId);
		this.dataStore.appendToName(accountId);
	}

	public final synchronized boolean updateRecordHeader(DataBuffer item) {
		boolean success = true;
		byte[] header;
		
		openHeaderStore();
		try {
			header = item.getHeaderBytes();
			this.headerStore.setRecord(item.getHeaderId(), header);
		} catch (Exception e) {
			MORANGE.instance.logScreen.log("updateRecordHeader: " + e);
			success = false;
		}
		// The store is closed whether or not the write failed.
		closeHeaderStore();
		
		return success;
	}

	public final synchronized int updateRecord(DataBuffer item, Vector dataBuffers) {
		byte[] data;

		// An item that was never stored has no header id, so it is added instead.
		if (item.getHeaderId() <= 0) {
			return addRecord(item, dataBuffers);
		}

		byte[] header;

		header = item.getHeaderBytes();
		data = item.getDataBytes();
		try {
			// Data is written before the header; only a full store is handled here.
			this.dataStore.setRecord(item.getDataId(), data);
			this.headerStore.setRecord(item.getHeaderId(), header);
		} catch (RecordStoreFullException e) {
			MORANGE.instance.logScreen.log("updateRecord: " + e+" ("+data.length+" bytes)");
			
			// drop the stale record and store it anew
			deleteRecord(item);
			// Re-adds the already serialized data under fresh ids and returns the new header id,
			// or -1 if no space could be found.
			return retryAddRecord(item, data, dataBuffers);
			
		}
		return item.getHeaderId();
	}

	public final synchronized int[] getRecordIds() {
		return this.headerStore.getAllRecordIds();
	}
	
	/**
	 * Evicts one buffer: scans dataBuffers from the end, skips null entries and exceptBuffer,
	 * deletes the first eligible buffer's records and removes it from the list. For example, with
	 * [a, b, item] and item excepted, b is evicted. Returns false for a null or empty list, a list
	 * holding only exceptBuffer, or no eligible entry.
	 */
	private boolean freeUpSpace(Vector dataBuffers, DataBuffer exceptBuffer){
		if (dataBuffers == null || dataBuffers.isEmpty()) {
			return false;
		}
		if (dataBuffers.size() == 1 && dataBuffers.elementAt(0) == exceptBuffer) {
			return false;
		}
		DataBuffer buffer = null;
		int index = dataBuffers.size() - 1;
		while ((buffer = ((DataBuffer) dataBuffers.elementAt(index))) == null
				|| buffer == exceptBuffer) {
			// The scan stops at index 0 even if that entry is ineligible; the check below then
			// rejects it.
			if (index == 0) {
				break;
			}
			index--;
		}
		if (buffer != null && buffer != exceptBuffer) {
			try { MORANGE.instance.logScreen.log("freeUpSpace before: "+this.dataStore.getSize()); } catch (Exception e2) {}
			deleteRecord(buffer);
			try { MORANGE.instance.logScreen.log("freeUpSpace after: "+this.dataStore.getSize()); } catch (Exception e2) {}
			dataBuffers.removeElementAt(index);
			MORANGE.instance.logScreen.log("Deleted record at "+buffer.getHeaderId()+" to free up space.");
			return true;
		}
		return false;
	}
	
	public final int retryAddRecord(DataBuffer item, byte[] data, Vector dataBuffers) {
		int index;
		// Old ids are cleared so that both records are created afresh.
		item.setDataId(-1);
		item.setHeaderId(-1);
		while (true) {
			try {				
				// A data record added on an earlier pass stays; only the header is retried.
				if (item.getDataId() <= 0) {
					index = this.dataStore.addRecord(data);
					item.setDataId(index);
				}

				{
					// The header is taken again now that it holds the new data id.
					index = this.headerStore.addRecord(item.getHeaderBytes());
					item.setHeaderId(index);
				}
			} catch (RecordStoreFullException e) {
				MORANGE.instance.logScreen.log("addRecord: " + e+ " ("+data.length+" bytes)");
				// Each successful eviction retries the add. The loop ends once the header is
				// stored or nothing more can be evicted.
				if (freeUpSpace(dataBuffers, item)) {
					continue;
				} else {
					ProgressScreen.getInstance().showScreen();
					ProgressScreen.getInstance().showDialog(LocalizedStrings.getString("ALERT"), LocalizedStrings.getString("STORE_FULL"), 1);
					// After the break the header id is still -1, and that value is returned to
					// report the failure.
					break;
				}
			}
			return item.getHeaderId();
		}
		return item.getHeaderId();
	}
	
	/**
	 * Same as retryAddRecord, except that it serializes the data itself and shows the store-full
	 * alert on the current screen.
	 */
	public final synchronized int addRecord(DataBuffer item, Vector dataBuffers) {
		byte[] data = item.getDataBytes();

		int index;

		item.setDataId(-1);
		item.setHeaderId(-1);
		while (true) {
			try {				
				// A data record added on an earlier pass stays; only the header is retried.
				if (item.getDataId() <= 0) {
					index = this.dataStore.addRecord(data);
					item.setDataId(index);
				}

				{
					index = this.headerStore.addRecord(item.getHeaderBytes());
					item.setHeaderId(index);
				}
			} catch (RecordStoreFullException e) {
				MORANGE.instance.logScreen.log("addRecord: " + e+ " ("+data.length+" bytes)");
				if (freeUpSpace(dataBuffers, item)) {
					continue;
				} else {
					BaseScreen.canvas.currentScreen.showDialog(LocalizedStrings.getString("ALERT"), LocalizedStrings.getString("STORE_FULL"), 1);
					break;
				}
			}
			return item.getHeaderId();
		}
		return item.getHeaderId();
	}

	/**
	 * Returns false if the item has no header id or the read throws; the store is closed in both
	 * cases.
	 */
	public final synchronized boolean loadRecordHeader(DataBuffer item) {
		if (item.getHeaderId() <= 0) {
			return false;
		}

		boolean success = true;
		openHeaderStore();
		try {
			byte[] header = this.headerStore.getRecord(item.getHeaderId());
			item.setHeaderBytes(header);
		} catch (Exception e) {
			success = false;
			MORANGE.instance.logScreen.log("DataRecordStore.loadRecordHeader: " + e);
		}
		closeHeaderStore();

		return success;
	}

	/**
	 * Returns false if the item has no data id or the read throws; the store is closed in both
	 * cases.
	 */
	public final synchronized boolean loadRecordData(DataBuffer item) {
		if (item.getDataId() <= 0) {
			return false;
		}
		boolean success = true;
		openDataStore();
		try {
			byte[] data = this.dataStore.getRecord(item.getDataId());
			item.setDataBytes(data);
		} catch (Exception e) {
			success = false;
			MORANGE.instance.logScreen.log("DataRecordStore.loadRecordData: " + e);
		}
		closeDataStore();
		return success;
	}

	/**
	 * True only when the header record was deleted and, if the item has a data id, the data record
	 * as well. An item without a header id yields false even if its data is deleted.
	 */
	public final synchronized boolean deleteRecord(DataBuffer item) {
		boolean success = false;
		if (item.getHeaderId() > 0) {
			success = this.headerStore.deleteRecord(item.getHeaderId());
		}
		if (item.getDataId() > 0) {
			success = (success) && (this.dataStore.deleteRecord(item.getDataId()));
		}
		return success;
	}

	public final synchronized void closeHeaderStore() {
		this.headerStore.close();
	}

	public final synchronized void openHeaderStore() {
		this.headerStore.open();
	}

	public final synchronized void openDataStore() {
		this.dataStore.open();
	}

	public final synchronized void closeDataStore() {
		this.dataStore.close();
	}

	public final synchronized void openStores() {
		openHeaderStore();
		openDataStore();
	}

	public final synchronized void closeStores() {
		closeHeaderStore();
		closeDataStore();
	}
}
