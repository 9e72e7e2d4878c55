package unnamed;

/**
 * Callback that receives a time value.
 */
public interface TimeListener
{
	public void onTime(long time);
}
