package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Commands;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.ui.CommandManager;

/**
 * Test helper: runs the MIDlet in MicroEmulator inside the test JVM (one start per JVM; Surefire
 * forks a JVM per test class) and acts as the user on it.
 */
public final class Phone {

	public interface Condition {
		boolean holds() throws Exception;
	}

	private static boolean started;
	private static standin.Server server;

	/**
	 * The loopback address the tests run on: 127.0.0.1, or the system property standin.host (another
	 * 127.x address, so that test runs can share the machine).
	 */
	static final String HOST = System.getProperty("standin.host", "127.0.0.1");

	/** The stand-in server on this machine's loopback, on the ports the client uses. */
	public static synchronized standin.Server server() throws Exception {
		if (server == null) {
			java.io.File data = java.nio.file.Files.createTempDirectory("standin").toFile();
			server = new standin.Server(data);
			server.start(java.net.InetAddress.getByName(HOST));
		}
		return server;
	}

	/** Starts the MIDlet with the given extra emulator arguments and waits for the main menu. */
	public static synchronized MORANGE start(String[] extra) throws Exception {
		if (!started) {
			started = true;
			java.io.File jad = java.io.File.createTempFile("client", ".jad");
			String properties = new String(java.nio.file.Files.readAllBytes(new java.io.File("client.jad").toPath()), "UTF-8");
			java.nio.file.Files.write(jad.toPath(), properties.replace("SERVER: localhost", "SERVER: " + HOST).getBytes("UTF-8"));
			String[] base = { "--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad.getPath() };
			String[] args = new String[base.length + extra.length + 1];
			System.arraycopy(base, 0, args, 0, base.length);
			System.arraycopy(extra, 0, args, base.length, extra.length);
			args[args.length - 1] = "Main.MORANGE";
			Headless.main(args);
		}
		waitFor(new Condition() {
			public boolean holds() {
				return MORANGE.instance != null && ProgressScreen.getInstance().done
						&& MORANGE.instance.mainMenu.isShown();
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

	/** Waits for the network state: 0 offline, 1 logged in, 2 connecting. */
	public static void awaitState(final int state) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return MORANGE.instance.network.state == state;
			}
		});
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

	/**
	 * Presses and releases the key of a game action as the keypad does: the display's event thread
	 * hands it to what is shown. Returns once that thread has handled it; an exception there ends
	 * the thread, and this times out.
	 */
	public static void keypad(int gameAction) throws Exception {
		DisplayAccess keypad = MIDletBridge.getMIDletAccess().getDisplayAccess();
		int code = BaseScreen.canvas.getKeyCode(gameAction);
		keypad.keyPressed(code);
		keypad.keyReleased(code);
		onEventThread(null);
	}

	/** Runs the action (if any) on the display's event thread, as the emulator runs keys and commands, and waits for it. */
	public static void onEventThread(final Runnable action) throws Exception {
		final boolean[] done = new boolean[1];
		MORANGE.instance.display.callSerially(new Runnable() {
			public void run() {
				if (action != null) action.run();
				done[0] = true;
			}
		});
		waitFor(new Condition() {
			public boolean holds() {
				return done[0];
			}
		});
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
	 * Picks the command with this label from what the display shows (a canvas screen's menu, or
	 * the commands of a form, alert or text box), once it has it.
	 */
	public static void command(final String label) throws Exception {
		final Object[] found = new Object[3];
		waitFor(new Condition() {
			public boolean holds() {
				Displayable shown = MORANGE.instance.display.getCurrent();
				if (shown == BaseScreen.canvas) {
					found[0] = screen();
					found[1] = find(screen().commands, label);
				} else if (shown != null) {
					found[0] = Commands.listener(shown);
					found[1] = find(Commands.of(shown), label);
				}
				found[2] = shown;
				return found[1] != null;
			}
		});
		((CommandListener) found[0]).commandAction((Command) found[1], (Displayable) found[2]);
	}

	/**
	 * Picks the form's command with this label from the emulator's own Menu list, as a user does:
	 * the list sets the form current (which takes effect later) and calls its commandAction at once.
	 */
	public static void menu(String label) throws Exception {
		form();
		onEventThread(new Runnable() {
			public void run() {
				CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
			}
		});
		waitFor(new Condition() {
			public boolean holds() {
				return MORANGE.instance.display.getCurrent() instanceof List;
			}
		});
		final List menu = (List) MORANGE.instance.display.getCurrent();
		for (int i = 0; i < menu.size(); i++) {
			if (label.equals(menu.getString(i))) menu.setSelectedIndex(i, true);
		}
		onEventThread(new Runnable() {
			public void run() {
				Commands.listener(menu).commandAction(List.SELECT_COMMAND, menu);
			}
		});
	}

	/** The text of the alert shown, once one is. */
	public static String alert() throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return MORANGE.instance.display.getCurrent() instanceof Alert;
			}
		});
		return ((Alert) MORANGE.instance.display.getCurrent()).getString();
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

	/** Logs in from the welcome wizard's Login button with the login form. */
	public static void login(String user, String password) throws Exception {
		button(text("LOGIN"));
		type(text("USERNAME"), user);
		type(text("PASSWORD"), password);
		command(text("OK"));
	}

	/** Types text into the text field with this label on the shown form, telling the form as typing does. */
	public static void type(String label, String text) throws Exception {
		form();
		for (int i = 0; i < Screen.navigator.size(); i++) {
			Item item = Screen.navigator.get(i);
			if (item instanceof TextField && label.equals(item.getLabel())) {
				((TextField) item).setString(text);
				Screen.navigator.itemStateChanged(item);
				return;
			}
		}
		throw new AssertionError("no field " + label);
	}

	/** The text lines of a dialog, joined with spaces. */
	public static String text(Dialog dialog) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < dialog.lines.size(); i++) {
			Segment line = (Segment) dialog.lines.elementAt(i);
			sb.append(i > 0 ? " " : "").append(line.text.substring(line.start, line.end));
		}
		return sb.toString();
	}

	/** Waits for a dialog whose text contains the text of this key, and returns it. */
	public static Dialog awaitDialog(final String key) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				Dialog d = dialog();
				return d != null && text(d).indexOf(text(key)) >= 0;
			}
		});
		return dialog();
	}

	public static String text(String key) {
		return LocalizedStrings.getString(key);
	}

	/** A private field of the client that the display draws (a menu row's text, a screen's status line). */
	public static Object field(Class type, Object o, String name) throws Exception {
		java.lang.reflect.Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The texts of the main menu's rows, as the menu draws them (null for an empty row). */
	public static Vector rows() throws Exception {
		Vector rows = (Vector) field(MainMenu.class, MORANGE.instance.mainMenu, "rows"), texts = new Vector();
		for (int i = 0; i < rows.size(); i++) texts.addElement(field(MenuItem.class, rows.elementAt(i), "wrappedText"));
		return texts;
	}
}
