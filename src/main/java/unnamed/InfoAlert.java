/*
 * Shows an information alert with a Continue command; it stays up until Continue is chosen, then
 * the display switches to the screen passed in.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class InfoAlert extends Alert implements CommandListener {
	private MORANGE owner;
	private Displayable returnScreen;
	private Command continueCommand;

	public InfoAlert(MORANGE midlet, String message, Displayable nextScreen)
	{
		super(LocalizedStrings.getString("INFORMATION"), message, null, AlertType.INFO);
		this.owner = midlet;
		this.returnScreen = nextScreen;
		this.continueCommand = new Command(LocalizedStrings.getString("CONTINUE"), Command.OK, 1);
		addCommand(continueCommand);
		setCommandListener(this);
		// With no timeout, only the Continue command leaves the alert.
		setTimeout(Alert.FOREVER);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if(command == continueCommand)
			Display.getDisplay(owner).setCurrent(returnScreen);
	}
}
