/*
 * Callback interface that hands one UpdateInfo to a handler.
 */
package unnamed;

public interface CommandHandler {

	public abstract void onCommand(UpdateInfo updateInfo);
}
