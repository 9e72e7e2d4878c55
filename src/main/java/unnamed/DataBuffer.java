package unnamed;

/**
 * An item DataRecordStore keeps as a header record and a data record, with the ids of both. scratch
 * is one array shared by every user.
 */
public interface DataBuffer {

	static final byte[] scratch = new byte[1];

	void setHeaderId(int i);

	int getHeaderId();

	int getDataId();

	void setDataId(int i);

	void setHeaderBytes(byte[] buf);

	byte[] getHeaderBytes();

	void setDataBytes(byte[] bytes);

	byte[] getDataBytes();

}
