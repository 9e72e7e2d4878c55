package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

/**
 * The application's settings: string values by key, one record per key in one record store.
 * The values are read once and kept; openStore/closeStore keep the store open over a batch and
 * nest like RecordStoreHandle.open/close.
 */
public final class ConfigStore {

	private static final RecordStoreHandle store = new RecordStoreHandle("ConfigStore");
	private static Hashtable values;
	private static Hashtable recordIds;

	private ConfigStore() {
	}

	public static final synchronized void openStore() {
		store.open();
	}

	public static final synchronized void closeStore() {
		store.close();
	}

	private static void loadAll() {
		if (values != null) return;
		values = new Hashtable();
		recordIds = new Hashtable();
		int[] ids = store.getAllRecordIds();
		for (int i = 0; ids != null && i < ids.length; i++) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(ids[i])));
				String key = in.readUTF();
				values.put(key, in.readUTF());
				recordIds.put(key, new Integer(ids[i]));
			} catch (Exception e) {
				// an unreadable record is skipped
			}
		}
	}

	/**
	 * Returns "" for a key that was never saved.
	 */
	public static final synchronized String loadValue(String key) {
		loadAll();
		return StringUtil.nullToEmpty((String) values.get(key));
	}

	/**
	 * An empty value counts as absent, so the default is returned for it too.
	 */
	public static final String loadValueOrDefault(String key, String defaultValue) {
		return StringUtil.defaultIfEmpty(loadValue(key), defaultValue);
	}

	public static final synchronized void saveValue(String key, String value) {
		loadAll();
		value = StringUtil.nullToEmpty(value);
		values.put(key, value);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(key);
			out.writeUTF(value);
			byte[] record = Util.toBytesAndClose(bytes);
			Integer id = (Integer) recordIds.get(key);
			if (id == null || !store.setRecord(id.intValue(), record)) {
				recordIds.put(key, new Integer(store.addRecord(record)));
			}
		} catch (Exception e) {
			MORANGE.instance.logScreen.log("ConfigStore: " + e);
		}
	}
}
