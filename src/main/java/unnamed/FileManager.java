package unnamed;

/**
 * Callers check the boolean results of writeBytes and close.
 */
public interface FileManager {
	public String chooseDirectory(String dir, int neededBytes);
	
	public String createFile(String fileName);
	
	public boolean writeBytes(byte[] data, int ofs, int len);
	
	public boolean close();
}
