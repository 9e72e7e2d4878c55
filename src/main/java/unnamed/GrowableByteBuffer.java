package unnamed;

public final class GrowableByteBuffer {
	public byte[] bytes;
	public int length;

	public GrowableByteBuffer(int size)
	{
		byte[] data = new byte[Util.gcIfLowMemory(size)];
		this.bytes = data;
		this.length = size;
	}

	/**
	 * The new capacity is four thirds of the requested offset plus one, for example offset 30 gives
	 * 41 bytes and offset 0 gives 1.
	 */
	private void grow(int size)
	{
		size = (size + 1) * 4;
		size /= 3;
		byte[] data = new byte[Util.gcIfLowMemory(size)];
		System.arraycopy(bytes, 0, data, 0, bytes.length);
		this.bytes = data;
	}

	public final void setByte(int offset, byte value)
	{
		if(offset >= bytes.length)
		{
			grow(offset);
			length = offset + 1;
		}
		bytes[offset] = value;
	}

	public final byte getByte(int offset)
	{
		return bytes[offset];
	}
}
