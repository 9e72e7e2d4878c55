/*
 * Callback that receives a single int index through onIndex.
 */
package unnamed;

public interface IntCallback {

	public void onIndex(int i);
}
