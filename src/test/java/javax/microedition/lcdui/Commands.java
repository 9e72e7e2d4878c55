package javax.microedition.lcdui;

import java.util.Vector;

/** Test access to the commands and listener of a Displayable, as a user sees them. */
public final class Commands {

	public static Vector of(Displayable d) {
		return d.getCommands();
	}

	public static CommandListener listener(Displayable d) {
		return d.getCommandListener();
	}
}
