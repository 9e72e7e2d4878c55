package unnamed;

/**
 * Buffer with a movable position. scratch is one array shared by every user.
 */
public interface DataBuffer {

	static final byte[] scratch = new byte[1];

	void setPosition(int i);

	int length();

	int position();

	void writeByte(int i);

	void readFully(byte[] buf);

	byte[] readAll();

	void setBytes(byte[] bytes);

	byte[] getBytes();

}
