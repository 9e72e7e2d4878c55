/*
 * Runs the phone-book import end to end. A temporary phone-book file is named through system
 * properties before the app starts. The contacts list is then opened from the main menu, the
 * import offer is accepted, and the summary dialog and the imported entries are checked. A second
 * import from the list's command must match the same two entries rather than add them again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Main.MORANGE;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The phone-book import from the PIM stand-in, offered once on an empty list. */
public class ContactsImportTest {

	static MORANGE app;

	@BeforeClass
	public static void start() throws Exception {
		// Two entries: the first has a split name, two numbers and an address; the second, after a
		// line starting with '#', has no name at all.
		File book = File.createTempFile("phonebook", ".txt");
		Files.write(book.toPath(), ("NAME=Gus;Grant|TEL;MOBILE=+15550301|TEL;WORK=+15550303|EMAIL=gus@example.org\n"
				+ "# no name\nTEL;HOME=+15550302|EMAIL=nn@example.org\n").getBytes("UTF-8"));
		// Both properties are set before Phone.start, so the app started there sees the temporary
		// file.
		System.setProperty("microedition.pim.version", "1.0");
		System.setProperty("microedition.pim.file", book.getPath());
		app = Phone.start();
		ConfigStore.saveValue("DO_NOT_SHOW_TIPS", "1");
	}

	/**
	 * Reads the summary dialog's text, then dismisses it with OK so that later steps find no
	 * dialog open.
	 */
	static String summary() throws Exception {
		String text = Phone.text(Phone.awaitDialog("ITEMS_ADDED"));
		Phone.button(Phone.text("OK"));
		return text;
	}

	@Test
	public void theEmptyListOffersTheImportOnceAndTheImportCommandUpdates() throws Exception {
		Phone.button(Phone.text("REGISTER_LATER"));
		Phone.awaitScreen(app.mainMenu);
		ContactsScreen list = ContactsScreen.getInstance();
		app.mainMenu.selectItem(app.mainMenu.items.indexOf(list));
		Phone.key(Canvas.FIRE);
		Phone.awaitDialog("IMPORT_PHONE_CONTACTS_PROMPT");
		Phone.button(Phone.text("YES"));
		String text = summary();
		assertTrue(text, text.indexOf("2 " + Phone.text("ITEMS_ADDED")) >= 0);
		assertTrue(text, text.indexOf("0 " + Phone.text("ITEMS_UPDATED")) >= 0);
		assertEquals(2, list.allItems.size());
		ContactEntry gus = (ContactEntry) list.findItem(named("Gus Grant", "gus@example.org"));
		assertEquals("+15550301", gus.getString((byte) 4));
		assertEquals("+15550303", gus.getString((byte) 6));
		// the contact without a name shows its address
		ContactEntry nameless = (ContactEntry) list.findItem(named("", "nn@example.org"));
		assertEquals("nn@example.org", nameless.getDisplayName());
		assertEquals("+15550302", nameless.getString((byte) 5));
		// asked once only
		Phone.command(Phone.text("BACK"));
		Phone.awaitScreen(app.mainMenu);
		Phone.key(Canvas.FIRE);
		Phone.awaitScreen(list);
		// Gives a second offer time to appear, so the null check below would catch it.
		Thread.sleep(300);
		assertNull(Phone.dialog());
		// The same two entries match the existing ones, so the counts flip to 0 added and 2
		// updated, and the size stays 2.
		Phone.command(Phone.text("IMPORT"));
		Phone.button(Phone.text("YES"));
		text = summary();
		assertTrue(text, text.indexOf("0 " + Phone.text("ITEMS_ADDED")) >= 0);
		assertTrue(text, text.indexOf("2 " + Phone.text("ITEMS_UPDATED")) >= 0);
		assertEquals(2, list.allItems.size());
	}

	/**
	 * Builds an unsaved probe entry with id -1, carrying only a name and an address, for findItem
	 * to match against the list.
	 */
	static ContactEntry named(String name, String email) {
		ContactEntry c = new ContactEntry(-1);
		c.setString((byte) 3, name);
		c.setString((byte) 2, email);
		return c;
	}
}
