package unnamed;

import Main.MORANGE;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Wraps a RecordStore with open counting, so that open and close calls
 * can be nested, and adds convenience functions such as getAllRecordIds.
 */
public class RecordStoreHandle {
	
	private RecordStore store;
	private int openCount;
	private String storeName;
	
	public RecordStoreHandle(String storeName) {
		this.storeName = storeName;
		openCount = 0;
	}
	
	/**
	 * Open the datastore, incrementing the opencount.
	 * If an exception occurs during a new open, it returns straight away.
	 *
	 * @return True if the store is now open or was already open.
	 */
	public final synchronized boolean open() {
		// The count rises even when the store is already open, so every successful open needs its
		// own close.
		openCount += 1;
				
		if (isOpen()) return true;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			return true;
		} catch (Exception e) {
			// A failed open gives its count back, so close must not be called after it.
			openCount--;
			MORANGE.instance.logScreen.log("openStore: "+e+" ("+storeName+")");
			return false;
		}
	}
	
	/**
	 * Checks whether the datastore is open.
	 *
	 * @return Whether the datastore is currently open.
	 */
	public final synchronized boolean isOpen() {
		if (store != null) return true;
		else return false;
	}
	
	/**
	 * If the open count has reached zero, this closes the store.
	 *
	 */
	public final synchronized void close() {
		// A close with nothing open is ignored. The store is closed only when the count reaches
		// zero.
		if (openCount == 0 && !isOpen()) return;
		
		openCount -= 1;
		if (openCount > 0) return;
		else if (openCount < 0) openCount = 0;
			
		if (!isOpen()) return;
		
		try {
			store.closeRecordStore();
			store=null;
		} catch (Exception e) {
			MORANGE.instance.logScreen.log("closeStore: "+e);
		}
	}
	
	/**
	 * Autocloses the datastore after it is finished; returns null
	 * if exception occurs.
	 *
	 * @return RecordEnumeration containing all record IDs.
	 */
	public final RecordEnumeration enumerateRecords() {
		if (open() == false) return null;
		RecordEnumeration re = null;
		try {
			re = store.enumerateRecords(null,null,false);
		} catch (Exception e) {
			MORANGE.instance.logScreen.log("enumerateRecords: "+e);
		}
		close();
		return re;
	}
	
	/**
	 * Append a suffix to the store name.
	 * If the store name is too long, it will be truncated.
	 *
	 * @param suff Suffix to append.
	 */
	public final void appendToName(String suff) {
		// For an offline user the name is left unchanged.
		if (MORANGE.isOfflineUser(suff)) return;
		storeName += "_" + suff;
		// MIDP record store names allow at most 32 characters. Longer names are cut to their first
		// 31.
		if (storeName.length() > 32) storeName = storeName.substring(0, 31);
	}
	
	/**
	 * Get all record IDs in this store.
	 *
	 * @return Array of all record IDs in this store.
	 */
	public final synchronized int[] getAllRecordIds() {
		// This open keeps the count above zero, so the close inside enumerateRecords leaves the
		// store open while the enumeration is read.
		if (!open()) return null;
		
		RecordEnumeration re = enumerateRecords();
		if (re == null) {
			close();
			return null;
		}
		int i = 0;
		int[] ids = new int[re.numRecords()];
		
		while (re.hasNextElement()) {
			try {
				int rID = re.nextRecordId();
				ids[i++] = rID;
			} catch (Exception e) {
				MORANGE.instance.logScreen.log("getAllRecordIds: "+e);
			}
		}
		
		close();

		return ids;
	}

	/**
	 * Deletes record with given id.
	 *
	 * @param id Record ID
	 * @return Whether the record was deleted.
	 */
	public final synchronized boolean deleteRecord(int id) {
		if (!open()) return false;
		boolean ret = false;
		try {
			store.deleteRecord(id);
			ret = true;
		} catch (Exception e) {
			MORANGE.instance.logScreen.log("mOrangeRecordStore.deleteRecord: "+e);
		}
		close();
		return ret;
	}
	
	/**
	 * Reads a record; returns null if an exception occurs.
	 *
	 * @param id Record ID
	 * @return Byte array containing the record with given id, null if not found.
	 */
	public final synchronized byte[] getRecord(int id) {
		if (!open()) return null;
		byte[] ret = null;
		try {
			ret = store.getRecord(id);
		} catch (Exception e) {
			MORANGE.instance.logScreen.log("mOrangeRecordStore.getRecord: "+e);
		}
		close();
		return ret;
	}
	
	/**
	 * Replaces a record.
	 *
	 * @param id Record ID
	 * @param data New record data
	 * @return Whether the update was successful
	 */
	public final synchronized boolean setRecord(int id, byte[] data)
			throws RecordStoreFullException {
		if (!open()) return false;
		boolean ret = false;
		try {
			store.setRecord(id, data, 0, data.length);
			ret = true;
		} catch (RecordStoreFullException e) {
			// A full store is rethrown to the caller. Other failures are logged and return false.
			throw e;
		} catch (Exception e) {
			MORANGE.instance.logScreen.log("setRecord: "+e);
		} finally {
			close();
		}
		return ret;
	}
	
	/**
	 * Adds a record to this record store; automatically opens and closes the record
	 * store before and after the operation.
	 * Returns -1 if it fails; a full store throws RecordStoreFullException.
	 *
	 * @param data Data to be added to record store.
	 * @return Record ID, or -1 if failure occurred.
	 */
	public final synchronized int addRecord(byte[] data)
		throws RecordStoreFullException {
		if (!open()) return -1;
		int ret = -1;
		try {
			return store.addRecord(data, 0, data.length);
		} catch (RecordStoreFullException e) {
			MORANGE.instance.logScreen.log("addRecord: "+e);
			// A full store is logged and rethrown; the finally block still closes the store.
			throw e;
		} catch (Exception e) {
			MORANGE.instance.logScreen.log("addRecord: "+e);
		} finally {
			close();
		}
		return ret;
	}

	/**
	 * Get the size of this store.
	 * 
	 * @return Size of store in bytes.
	 */
	public final synchronized int getSize() throws Exception {
		if (!open()) return -1;
		int size = store.getSize();
		close();
		return size;
	}
}
