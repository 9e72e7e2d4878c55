package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.CommandListener;

/**
 * Class used to display the help screen.
 */
public final class HelpScreen extends AppController implements CommandListener {
	
	public static HelpScreen instance;
	
	/**
	 * There can only be one instance of this class, so keep a reference.
	 */
	public HelpScreen() {
		// Every construction replaces the shared instance.
		instance = this;
	}
	
	/**
	 * If there is no instance yet, will call the constructor, which will set
	 * the instance of this class.
	 *
	 * @return The singleton instance of this class.
	 */
	public static final synchronized HelpScreen getInstance() {
		if (instance == null) new HelpScreen();
		return instance;
	}
	
	/**
	 * Load the text and show the screen.
	 *
	 * @param resourceName Name of the text resource.
	 */
	public final void loadHelpText(String resourceName) {
		// The text is loaded before the screen is shown, so the screen opens with the new content.
		loadResource(resourceName);
		super.showScreen();
	}
	
	/**
	 * Load a text resource.
	 *
	 * @param name Resource to load.
	 */
	private void loadResource(String name) {
		// Clears the previous text before new text is read.
		super.clearLines();
		InputStream in = getClass().getResourceAsStream(name);
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(in, "UTF-8");
		} catch (Exception e) {
			// Falls back to the platform default encoding when UTF-8 is not supported.
			reader = new InputStreamReader(in);
		}
		
		try {
			StringBuffer text = new StringBuffer();
			// read returns -1 at the end of the stream, which becomes 0xFFFF when cast to char and
			// ends the loop.
			for (char c; (c = (char)reader.read()) != (char)-1; )
				text.append(c);
			addText(text.toString());
		} catch (Exception e) {
			MORANGE.instance.logScreen.log("initHelpText: "+e);
		}
		try {
			reader.close();
		} catch (Exception e) {
		}
	}

}
