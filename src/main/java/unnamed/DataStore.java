package unnamed;

/**
 * Callers check the boolean results of writeBytes and isReady.
 */
public interface DataStore {
	public String formatString(String text, int maxLen);
	
	public String getString(String keyId);
	
	public boolean writeBytes(byte[] data, int ofs, int len);
	
	public boolean isReady();
}
