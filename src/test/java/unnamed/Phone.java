package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator inside the test JVM (one start per JVM; Surefire
 * forks a JVM per test class) and acts as the user on it.
 */
public final class Phone {

	public interface Condition {
		boolean holds() throws Exception;
	}

	private static boolean started;

	/** Starts the MIDlet with the given extra emulator arguments and waits for the main menu. */
	public static synchronized MORANGE start(String[] extra) throws Exception {
		if (!started) {
			started = true;
			String[] base = { "--appclassloader", "system", "--rms", "memory", "--propertiesjad", "client.jad" };
			String[] args = new String[base.length + extra.length + 1];
			System.arraycopy(base, 0, args, 0, base.length);
			System.arraycopy(extra, 0, args, base.length, extra.length);
			args[args.length - 1] = "Main.MORANGE";
			Headless.main(args);
		}
		waitFor(new Condition() {
			public boolean holds() {
				return MORANGE.instance != null && ProgressScreen.getInstance().done
						&& MORANGE.instance.loginController.isShown();
			}
		});
		return MORANGE.instance;
	}

	public static MORANGE start() throws Exception {
		return start(new String[0]);
	}

	public static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}

	public static BaseScreen screen() {
		return BaseScreen.canvas.currentScreen;
	}

	/** Presses and releases the key of a game action, e.g. Canvas.FIRE. */
	public static void key(int gameAction) {
		int code = BaseScreen.canvas.getKeyCode(gameAction);
		BaseScreen.canvas.keyPressed(code);
		BaseScreen.canvas.keyReleased(code);
	}

	/** The dialog shown over the current screen, or null. */
	public static Dialog dialog() {
		return screen().current instanceof Dialog ? (Dialog) screen().current : null;
	}

	/** Waits for a dialog on the current screen and returns it. */
	public static Dialog awaitDialog() throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return dialog() != null;
			}
		});
		return dialog();
	}

	/** Selects the dialog button with this label and presses Fire. */
	public static void button(String label) throws Exception {
		Dialog dialog = awaitDialog();
		for (int i = 0; i < dialog.buttons.size(); i++) {
			if (label.equals(((Command) dialog.buttons.elementAt(i)).getLabel())) {
				dialog.selectedIndex = i;
				key(Canvas.FIRE);
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	private static Command find(Vector commands, String label) {
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (label.equals(c.getLabel())) return c;
		}
		return null;
	}

	/**
	 * Picks the command with this label from the menu of the shown canvas screen or form, once
	 * one of them has it.
	 */
	public static void command(final String label) throws Exception {
		final Object[] found = new Object[2];
		waitFor(new Condition() {
			public boolean holds() {
				Object shown = MORANGE.instance.display.getCurrent();
				if (shown == Screen.navigator) {
					found[0] = Screen.navigator.model;
					found[1] = find(Screen.navigator.model.commands, label);
				} else if (shown == BaseScreen.canvas) {
					found[0] = screen();
					found[1] = find(screen().commands, label);
				}
				return found[1] != null;
			}
		});
		Object from = found[0] instanceof Screen ? (Object) Screen.navigator : BaseScreen.canvas;
		((CommandListener) found[0]).commandAction((Command) found[1], (javax.microedition.lcdui.Displayable) from);
	}

	/** Waits until the canvas shows this screen. */
	public static void awaitScreen(final BaseScreen expected) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return MORANGE.instance.display.getCurrent() == BaseScreen.canvas && screen() == expected;
			}
		});
	}

	/** The form shown, once it is on the display. */
	public static Screen form() throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return MORANGE.instance.display.getCurrent() == Screen.navigator;
			}
		});
		return Screen.navigator.model;
	}

	/** Types text into the text field with this label on the shown form. */
	public static void type(String label, String text) throws Exception {
		Screen form = form();
		for (int i = 0; i < form.getItemCount(); i++) {
			Item item = form.getItem(i);
			if (item instanceof TextField && label.equals(item.getLabel())) {
				((TextField) item).setString(text);
				return;
			}
		}
		throw new AssertionError("no field " + label);
	}

	public static String text(String key) {
		return LocalizedStrings.getString(key);
	}
}
