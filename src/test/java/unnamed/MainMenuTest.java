package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The core screens, run as a user runs them, without a server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

	/**
	 * These are shared by every test: Phone.start launches the MIDlet only once per JVM, so these
	 * stay the same objects for the whole class.
	 */
	static MORANGE app;
	static MainMenu menu;

	@BeforeClass
	public static void startApp() throws Exception {
		// Returns only after the progress screen is done and the main menu is shown.
		app = Phone.start();
		menu = app.mainMenu;
	}

	@Test
	public void a_firstStartShowsTheWelcomeWizard() throws Exception {
		// The wizard is a dialog over the current screen, and awaitDialog polls for it for up to
		// 15 seconds.
		Dialog wizard = Phone.awaitDialog();
		assertEquals(Phone.text("WELCOME"), wizard.title);
		assertEquals(3, wizard.buttons.size());
		// a panel per COMPONENTS entry, in its order, then About
		Object[] panels = { ChatAccountsList.getInstance(), ContactsScreen.getInstance(), EmailScreen.getInstance(),
				FileBrowser.getInstance(), ProgressScreen.getInstance() };
		// Vector.equals compares element by element, so the count and the order of the panels must
		// both match exactly.
		assertEquals(java.util.Arrays.asList(panels), menu.items);
	}

	@Test
	public void b_registerLaterLogsInLocallyAndShowsTipsOnce() throws Exception {
		// Choosing Register later closes the wizard, but the menu becomes visible only once the
		// login finishes, hence the wait.
		Phone.button(Phone.text("REGISTER_LATER"));
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return menu.visible;
			}
		});
		// No server is running, so the login is local and the username is the single character
		// "!".
		assertEquals("!", app.username);
		assertEquals(Phone.text("TIPS"), Phone.awaitDialog().title);
		Phone.button(Phone.text("NOT_AGAIN"));
		// Not again is stored as "1", and a newly built MainMenu reads that value and opens no
		// dialog.
		assertEquals("1", ConfigStore.loadValue("DO_NOT_SHOW_TIPS"));
		// the next start builds a new menu: no tips any more
		MainMenu next = new MainMenu(app);
		next.setVisible(true);
		assertNull(next.current);
	}

	@Test
	public void c_leftAndRightSwitchPanelsAndFireOpensOne() throws Exception {
		// Starting from the first panel makes the key moves below relative to a known index.
		menu.selectItem(0);
		int count = menu.items.size();
		Phone.key(Canvas.RIGHT);
		// Right moves one panel forward. The expression 1 % count keeps the expectation right even
		// for a single panel, where Right would wrap back to index 0.
		assertSame(menu.items.elementAt(1 % count), menu.currentItem());
		Phone.key(Canvas.LEFT);
		Phone.key(Canvas.LEFT);
		// Pressing Left twice from index 1 goes to 0 and then wraps to count - 1. With five panels
		// that is index 4, the ProgressScreen that Fire opens.
		assertSame(menu.items.elementAt(count - 1), menu.currentItem());
		Phone.key(Canvas.FIRE);
		// Fire makes the selected panel the canvas's current screen, and a second Fire on it
		// returns to the menu.
		assertSame(ProgressScreen.getInstance(), Phone.screen());
		Phone.key(Canvas.FIRE);
		assertSame(menu, Phone.screen());
	}

	@Test
	public void d_settingsAutoLoginSavesTheDefaultUser() throws Exception {
		// Clearing the default user means the assertion below can pass only if saving the form
		// writes it.
		ConfigStore.saveValue("DEFAULT_USER", "");
		Phone.command(Phone.text("SETTINGS"));
		// The auto-login choice is the form's first item, and selecting index 0 turns it on.
		ChoiceGroup autoLogin = (ChoiceGroup) Phone.form().getItem(0);
		autoLogin.setSelectedIndex(0, true);
		Phone.command(Phone.text("OK"));
		assertEquals("!", ConfigStore.loadValue("DEFAULT_USER"));
	}

	@Test
	public void e_helpShowsTheHelpTextAndScrolls() throws Exception {
		Phone.command(Phone.text("HELP"));
		final HelpScreen help = HelpScreen.getInstance();
		// Help text is laid out asynchronously. The wait holds until the screen is shown, nothing
		// is pending, and there are more lines than fit, so a Down key has room to scroll.
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return help.isShown() && help.getPendingCount() == 0 && help.getLineCount() > help.visibleLines;
			}
		});
		// the [C] title line is centred (align bit 16), plain lines are not
		assertEquals(16, ((Segment) help.lines.elementAt(0)).align & 16);
		assertEquals(0, ((Segment) help.lines.lastElement()).align);
		// each line fits the width it was wrapped to
		for (int i = 0; i < help.getLineCount(); i++) {
			Segment line = (Segment) help.lines.elementAt(i);
			// Each segment is measured with the shared font over its own range and must be at most
			// screenWidth - 2 pixels wide.
			assertTrue(line.text.substring(line.start, line.end), Resources.font.substringWidth(line.text, line.start, line.length()) <= BaseScreen.screenWidth - 2);
		}
		Phone.key(Canvas.DOWN);
		// One Down moves the scroll offset from 0 to 1, which the wait above made possible.
		assertEquals(1, help.scrollOffset);
		Phone.command(Phone.text("BACK"));
		assertSame(menu, Phone.screen());
	}

	@Test
	public void e_theClockChangesOnlyWithTheMinute() {
		// Counted from zero, the span from 60000 to 119999 ms is all minute 1, and 120000 ms is
		// the first millisecond of minute 2.
		assertTrue(DateTimeFormat.sameMinute(60000, 119999));
		assertFalse(DateTimeFormat.sameMinute(119999, 120000));
	}

	@Test
	public void f_aboutShowsTheAboutScreen() throws Exception {
		// About is offered from the last panel, so that panel is selected first.
		menu.selectItem(menu.items.size() - 1);
		Phone.command(Phone.text("ABOUT"));
		assertSame(ProgressScreen.getInstance(), Phone.screen());
		// About reuses the ProgressScreen under its own title, and Fire leaves it.
		assertEquals(Phone.text("ABOUT"), ProgressScreen.getInstance().getTitle());
		Phone.key(Canvas.FIRE);
		assertSame(menu, Phone.screen());
	}

	@Test
	public void g_keySequenceOpensTheDebugLog() throws Exception {
		// Twelve game-action keys are pressed one after another on the menu, and the test expects
		// this exact order to open the log screen.
		int[] sequence = { Canvas.UP, Canvas.UP, Canvas.DOWN, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT,
				Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.LEFT, Canvas.DOWN, Canvas.RIGHT };
		for (int i = 0; i < sequence.length; i++) Phone.key(sequence[i]);
		final DebugScreen log = app.logScreen;
		Phone.awaitScreen(log);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return log.getPendingCount() == 0 && log.getLineCount() > 0;
			}
		});
		assertTrue(log.getLineCount() > 0);
		// Clear empties the log at once, so the count is 0 straight after the command.
		Phone.command("Clear");
		assertEquals(0, log.getLineCount());
		// Info replaces the log with another screen. Back returns to the log, and a second Back
		// returns to the menu.
		Phone.command("Info");
		assertTrue(Phone.screen() != log);
		Phone.command(Phone.text("BACK"));
		Phone.awaitScreen(log);
		Phone.command(Phone.text("BACK"));
		Phone.awaitScreen(menu);
	}

	@Test
	public void h_componentSelectionReportsTheChosenItems() throws Exception {
		Vector items = new Vector();
		items.addElement(new LabeledItem("chat"));
		items.addElement(new LabeledItem("email"));
		((SelectableItem) items.elementAt(1)).selected = true;
		// A one-element array lets the anonymous listener store the vector it receives.
		final Vector[] result = new Vector[1];
		SelectionDialog dialog = new SelectionDialog(new ResultListener() {
			public void handleResult(Vector v) {
				result[0] = v;
			}
			public void onFinished() {
			}
		}, Phone.text("SELECT_COMPONENTS"), 2, items, true, true);
		// as at a start with little memory, before any panel is loaded
		Vector panels = menu.items;
		// The real panels are put back after the paint check and before OK, so the later tests see
		// them again.
		menu.items = new Vector();
		dialog.showScreen();
		// the left soft key opens its command menu, which paints with the Select key
		BaseScreen.canvas.keyPressed(-6);
		// The canvas is painted into an offscreen image, and one pixel is sampled on the bottom
		// text row, 5 pixels past the width of the Select label. The wait ends once that pixel,
		// with its alpha byte masked off, has the secondary colour.
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				Image shot = Image.createImage(BaseScreen.screenWidth, BaseScreen.screenHeight);
				BaseScreen.canvas.paint(shot.getGraphics());
				int[] pixel = new int[1];
				shot.getRGB(pixel, 0, 1, Resources.font.stringWidth(Phone.text("SELECT")) + 5, shot.getHeight() - Resources.fontHeight / 2, 1, 1);
				return (pixel[0] & 0xFFFFFF) == Resources.colorSecondary;
			}
		});
		menu.items = panels;
		BaseScreen.canvas.keyPressed(-7);
		Phone.command(Phone.text("OK"));
		// OK hands the listener the selected items only, which here is the single email item.
		assertEquals(1, result[0].size());
		assertEquals("email", ((LabeledItem) result[0].elementAt(0)).name);
		assertSame(menu, Phone.screen());
	}

	@Test
	public void i_exitAsksFirst() throws Exception {
		// Exit asks first: No leaves no dialog on the menu and does not ask the network to stop.
		Phone.command(Phone.text("EXIT"));
		Phone.button(Phone.text("NO"));
		assertNull(menu.current);
		assertFalse(app.network.stopRequested);
	}

	@Test
	public void j_exitYesEndsTheMidlet() throws Exception {
		Phone.command(Phone.text("EXIT"));
		// Yes sets stopRequested at once, but the MIDlet ends asynchronously, so the wait polls
		// the emulator until its current MIDlet is no longer this app.
		Phone.button(Phone.text("YES"));
		assertTrue(app.network.stopRequested);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return org.microemu.MIDletBridge.getCurrentMIDlet() != app;
			}
		});
	}
}
