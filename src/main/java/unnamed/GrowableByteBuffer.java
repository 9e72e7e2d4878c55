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
	 * The new capacity is four thirds of the requested offset, for example offset 30 gives 40
	 * bytes.
	 */
	private void grow(int size)
	{
		size *= 4;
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
