package unnamed;

/**
 * Callback that receives a time value.
 */
public interface TimeListener
{
	/** Default bytes shared by implementations that have none of their own. */
	byte[] DEFAULT_BYTES = new byte[0];

	public void onTime(long time);
}
