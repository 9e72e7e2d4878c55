package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * The one Form behind every Screen. It shows the items, title and commands of its current model
 * and passes commands and item changes on to it.
 */
public final class ChatFormView extends Form implements CommandListener, ItemStateListener, Runnable {

	/** The Screen whose content is shown. */
	public Screen model;

	/**
	 * Display.setCurrent takes effect later, on the display's event queue. From setModel or show
	 * until the form is on screen (at most a second), the model counts as shown.
	 */
	private long pending;

	public ChatFormView(String title) {
		super(title);
		setCommandListener(this);
		setItemStateListener(this);
	}

	/** True when the form is on the display, or about to be, and shows the given screen. */
	public final boolean isShowing(Screen screen) {
		return model == screen && (pending > 0 || MORANGE.instance.display.getCurrent() == this);
	}

	public final synchronized void run() {
		if (MORANGE.instance.display.getCurrent() == this || System.currentTimeMillis() - pending > 1000) {
			pending = 0;
		} else if (pending > 0) {
			MORANGE.instance.display.callSerially(this);
		}
	}

	public final boolean isShowingModel(Screen screen) {
		return model == screen;
	}

	/** Replaces the form's content with the given screen's. */
	public final synchronized void setModel(Screen screen) {
		if (model != null) {
			for (int i = 0; i < model.commands.size(); i++) {
				removeCommand((Command) model.commands.elementAt(i));
			}
		}
		deleteAll();
		model = screen;
		if (screen == null) return;
		showing();
		setTitle(screen.title);
		for (int i = 0; i < screen.items.size(); i++) {
			Object obj = screen.items.elementAt(i);
			if (obj instanceof String) {
				append((String) obj);
			} else {
				append((Item) obj);
			}
		}
		for (int i = 0; i < screen.commands.size(); i++) {
			addCommand((Command) screen.commands.elementAt(i));
		}
	}

	/** The model counts as shown from now until the form is on screen (at most a second). */
	private synchronized void showing() {
		if (pending == 0) MORANGE.instance.display.callSerially(this);
		pending = System.currentTimeMillis();
	}

	/**
	 * Shows the given screen in the form and puts the form on the display, unless it counts as
	 * shown already: the emulator hides a form set current twice.
	 */
	public final void show(Screen screen) {
		if (isShowing(screen)) return;
		if (model != screen) setModel(screen);
		else showing();
		MORANGE.instance.display.setCurrent(this);
	}

	/**
	 * A command chosen on the form means the form is on screen or about to be: the emulator's Menu
	 * list sets the form current, which takes effect later, and calls this at once.
	 */
	public final void commandAction(Command c, Displayable d) {
		showing();
		if (model instanceof CommandListener) {
			((CommandListener) model).commandAction(c, d);
		}
	}

	public final void itemStateChanged(Item item) {
		if (model instanceof ItemStateListener) {
			((ItemStateListener) model).itemStateChanged(item);
		}
	}
}
