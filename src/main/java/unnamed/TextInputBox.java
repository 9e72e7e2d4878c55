/*
 * A text-entry screen with OK and Back that remembers what was shown before it and returns there
 * on either command. On OK it passes the typed text to its listener. setListener both stores the
 * listener and shows the box, so a caller builds the box and calls it once.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextInputBox extends TextBox implements CommandListener {
	public Command okCommand;
	public Command backCommand;
	public Object previousDisplay;
	public Listener listener;
	
	public TextInputBox(String title, String text, int maxSize) {
		// Constraints 0 is TextField.ANY, which allows any text.
		this(title, text, maxSize, 0);
	}
	
	public TextInputBox(String title, String text, int maxSize, int constraints) {
		super(title, text, maxSize, constraints);
		okCommand = new Command(LocalizedStrings.getString("OK"), Command.OK, 0);
		backCommand = new Command(LocalizedStrings.getString("BACK"), Command.BACK, 1);
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			// The previous display is restored before the listener runs, so any screen the
			// listener shows is not then overwritten.
			goBack();
			if (listener != null)
				listener.onResult(getString());
		} else if (c == backCommand) {
			goBack();
		}
	}
	
	public final void setListener(Listener listener) {
		this.listener = listener;
		show();
	} 

	public final void show() {
		Displayable current;
		// Showing twice would otherwise record this box as its own previous display.
		if ((current = MORANGE.instance.display.getCurrent()) == this)
			return;
		previousDisplay = current;
		if (previousDisplay instanceof GameScreenCanvas)
			previousDisplay = BaseScreen.canvas.currentScreen;
		MORANGE.instance.display.setCurrent(this);
	}

	public final void goBack() {
		// A null previous display falls back to the main menu. The reference is cleared afterward
		// so a later call cannot return to a stale screen.
		if (previousDisplay == null) {
			MORANGE.instance.mainMenu.showScreenWith(null);
		} else if (previousDisplay instanceof Displayable) {
			MORANGE.instance.display.setCurrent((Displayable) previousDisplay);
		} else if (previousDisplay instanceof BaseScreen) {
			BaseScreen.canvas.setScreen((BaseScreen) previousDisplay, 0);
			MORANGE.instance.display.setCurrent(BaseScreen.canvas);
		}
		previousDisplay = null;
	}
}
