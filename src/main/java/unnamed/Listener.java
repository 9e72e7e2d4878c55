package unnamed;

/**
 * Receives the text that a TextInputBox accepted.
 */
public interface Listener {

	public void onResult(String text);

}
