/*
 * Drives the contacts panel through the UI while other accounts log in as Peer clients and
 * exchange .cntc frames with the server. Setup seeds the server's per-user contact files and a
 * phone book, then starts the app once. The tests run in name order and share the static app, list
 * and bob fields, so each one starts from the screen and the contacts that the earlier tests left.
 * Polling helpers (awaitContact, awaitOnline, open) wait on the list, because server replies
 * change it asynchronously.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Server;

/** The contacts panel against the stand-in's contacts service, as a user runs it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {

	static final String ANN = "ann@chat.example";
	static final String BOB = "bob@chat.example";
	static Server server;
	static MORANGE app;
	static ContactsScreen list;
	static Peer bob;

	/**
	 * Dee and eve exist on the server but are in no one's list yet; they are added later through a
	 * friend request and an incoming request. Eve's address also appears in the phone book, for
	 * the import in test h.
	 */
	@BeforeClass
	public static void start() throws Exception {
		server = Phone.server();
		server.operator("adduser " + BOB + " pw");
		server.operator("adduser dee@chat.example pw");
		server.operator("adduser eve@chat.example pw");
		// what the server already has: ann's own contact Carl (her computer keeps it), ann and bob are friends
		server.data().writeLines("contacts/" + ANN + ".txt", Arrays.asList("2\t0\t\tCarl\t+15550301\t\t\t0",
				"1\t3\t" + BOB + "\tBob\t+15550101\t\t\t1"));
		// Seeded in the same tab-separated form that test d later compares against, so the whole
		// server record can be checked as one string.
		server.data().writeLines("contacts/" + BOB + ".txt", Arrays.asList("1\t3\t" + ANN + "\t" + ANN + "\t\t\t\t1"));
		java.io.File book = java.io.File.createTempFile("phonebook", ".txt");
		java.nio.file.Files.write(book.toPath(), "NAME=Eve;Adams|TEL;MOBILE=+15550401|EMAIL=eve@chat.example\n".getBytes("UTF-8"));
		System.setProperty("microedition.pim.version", "1.0");
		System.setProperty("microedition.pim.file", book.getPath());
		// The PIM properties must already be set here, so the import in test h reads the temporary
		// phone book.
		app = Phone.start();
		ConfigStore.saveValue("DO_NOT_SHOW_TIPS", "1");
		list = ContactsScreen.getInstance();
	}

	/**
	 * Linear search by display name; it returns null when no entry shows that name, which the
	 * await helpers treat as absent.
	 */
	static ContactEntry contact(String name) {
		for (int i = 0; i < list.allItems.size(); i++) {
			ContactEntry c = (ContactEntry) list.allItems.elementAt(i);
			if (c.getDisplayName().equals(name)) return c;
		}
		return null;
	}

	/**
	 * Polls until the contact's presence in the list equals the expected flag, so the same helper
	 * waits for both an add and a removal.
	 */
	static void awaitContact(final String name, final boolean present) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return (contact(name) != null) == present;
			}
		});
	}

	/**
	 * A missing contact never satisfies the condition, so this also waits for the entry to appear.
	 */
	static void awaitOnline(final String name, final boolean online) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return contact(name) != null && contact(name).isOnline() == online;
			}
		});
	}

	/** The text of a main-menu row of the contacts panel. */
	static String row(int i) throws Exception {
		// Selecting the contacts panel first makes Phone.rows read this panel's rows rather than
		// another panel's.
		app.mainMenu.selectItem(app.mainMenu.items.indexOf(list));
		return (String) Phone.rows().elementAt(i);
	}

	/** Selects the list row of this contact and presses Fire. */
	static void open(final String name) throws Exception {
		Phone.awaitScreen(list);
		// a reply being applied takes the contact out of the list and puts it back
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// The selection is set again on every poll, because a reply that removes and
				// reinserts the entry can undo it; the loop ends once the selected item is the
				// current entry of that name.
				list.setSelectedRow(list.visibleItems.indexOf(contact(name)));
				return list.getSelectedItem() == contact(name);
			}
		});
		Phone.key(Canvas.FIRE);
		Phone.awaitScreen(ContactScreen.getInstance());
	}

	/** The rows of the contact screen as "title: text". */
	static String rows() {
		StringBuffer sb = new StringBuffer();
		Vector items = ContactScreen.getInstance().allItems;
		for (int i = 0; i < items.size(); i++) {
			BaseLabeledItem item = (BaseLabeledItem) items.elementAt(i);
			// Column 1 is the row's title and column 2 its text, giving lines such as "NAME: Dan".
			sb.append(item.getText(1)).append(": ").append(item.getText(2)).append('\n');
		}
		return sb.toString();
	}

	/**
	 * List.toString renders the lines as "[first, second]", so one stored record compares as
	 * "[record]".
	 */
	static String serverList(String user) throws IOException {
		return server.data().readLines("contacts/" + user + ".txt").toString();
	}

	/** The next .cntc frame bob gets, parsed as the client parses it. */
	static SyncPayload receive(Peer peer) throws IOException {
		// Takes the next .cntc frame for that peer, so the frames must be read in the order they
		// were sent.
		return new SyncPayload(peer.receive(".cntc"));
	}

	@Test
	public void a_registeringSyncsTheListAndShowsOnlineContactsOnTheMenu() throws Exception {
		Phone.button(Phone.text("REGISTER_NOW"));
		Phone.type(Phone.text("USERNAME"), "ann");
		Phone.type(Phone.text("PASSWORD"), "secret");
		Phone.type(Phone.text("EMAIL"), "ann@mail.example");
		Phone.command(Phone.text("OK"));
		// State 1 is the online state that the later GO_OFFLINE and GO_ONLINE steps move from and
		// back to.
		Phone.awaitState(1);
		awaitOnline("Bob", false);
		// With no contact online, the first menu row is the count: 2 here, for Carl and Bob.
		assertEquals("2 " + StringUtil.pluralize(Phone.text("CONTACT"), 2), row(0));
		bob = Peer.login(BOB, "pw");
		awaitOnline("Bob", true);
		// With a contact online, the name takes the first row, and SHOW_MORE follows.
		assertEquals("Bob", row(0));
		assertEquals(Phone.text("SHOW_MORE"), row(1));
		// the own e-mail address given at registration
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// The address typed at registration is stored under a key made from the user's
				// chat address.
				return ConfigStore.loadValue("EMAIL_" + ANN).equals("ann@mail.example");
			}
		});
		// Closing bob's connection must bring the menu back to the count row.
		bob.close();
		awaitOnline("Bob", false);
		assertEquals("2 " + StringUtil.pluralize(Phone.text("CONTACT"), 2), row(0));
	}

	@Test
	public void b_openingAContactShowsItsRows() throws Exception {
		Phone.awaitScreen(app.mainMenu);
		// Dismisses any dialog left on the main menu, so that Fire opens the list.
		app.mainMenu.closeDialog();
		app.mainMenu.selectItem(app.mainMenu.items.indexOf(list));
		Phone.key(Canvas.FIRE);
		open("Bob");
		ContactScreen screen = ContactScreen.getInstance();
		assertEquals("Bob", screen.listTitle);
		assertEquals("Bob", screen.nameItem.getText(2));
		assertEquals(BOB, screen.emailItem.getText(2));
		assertEquals("+15550101", screen.mobileItem.getText(2));
		// no office or home number
		assertNotNull(screen.chatItem);
		// Name, email, mobile and chat: the office and home rows are left out when the numbers are
		// empty.
		assertEquals(4, screen.allItems.size());
		assertTrue(screen.allItems.contains(screen.emailItem) && screen.allItems.contains(screen.mobileItem));
	}

	@Test
	public void c_callingANumberFromTheContact() throws Exception {
		ContactScreen screen = ContactScreen.getInstance();
		screen.setSelectedRow(screen.visibleItems.indexOf(screen.mobileItem));
		// Collects the texts of messages the emulator shows, so the tel: request can be seen
		// without a real dialer.
		final Vector shown = new Vector();
		org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				shown.addElement(text);
			}
		});
		Phone.key(Canvas.FIRE);
		// the emulator takes the tel: request and tells the user: no error shown
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return shown.contains("MIDlet requests that the device handle the following URL: tel:+15550101");
			}
		});
		// A failed platform request would show a dialog or leave the screen.
		assertNull(Phone.dialog());
		assertSame(screen, Phone.screen());
		Phone.command(Phone.text("BACK"));
	}

	@Test
	public void d_newEditAndDeleteContactsThenGoOfflineAndOnline() throws Exception {
		Phone.awaitScreen(list);
		// Dan starts as an own contact with a mobile number; the server's answer later gives him
		// the id that the edit and delete need.
		Phone.command(Phone.text("NEW"));
		Phone.type(Phone.text("NAME"), "Dan");
		Phone.type(Phone.text("MOBILE"), "+15550199");
		Phone.command(Phone.text("SAVE"));
		awaitContact("Dan", true);
		// the answer gives Dan its id, which an edit and a delete are sent with
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// Field 0 holds the server id; until it is non-empty, an edit could not name the
				// entry on the server.
				return contact("Dan") != null && contact("Dan").getString((byte) 0).length() > 0;
			}
		});
		open("Dan");
		Phone.command(Phone.text("EDIT"));
		assertEquals("Dan", ((javax.microedition.lcdui.TextField) Phone.form().getItem(0)).getString());
		Phone.type(Phone.text("NAME"), "Dan Smith");
		Phone.command(Phone.text("SAVE"));
		// back on the contact, refreshed
		Phone.awaitScreen(ContactScreen.getInstance());
		assertEquals("Dan Smith", ContactScreen.getInstance().listTitle);
		// The rename replaces the entry shown under the old name instead of adding a second one.
		assertNull(contact("Dan"));
		// delete an own contact from the contact screen
		Phone.command(Phone.text("BACK"));
		open("Carl");
		Phone.command(Phone.text("DELETE"));
		Phone.button(Phone.text("YES"));
		awaitContact("Carl", false);
		// the server has the deletion before the phone goes offline, which drops what is still queued
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return serverList(ANN).indexOf("Carl") < 0;
			}
		});
		// offline and online: the sync (with bob, who came online meanwhile) gives the list back as left
		Phone.awaitScreen(list);
		Phone.command(Phone.text("BACK"));
		// Going offline drops unsent requests, which is why Carl's deletion was awaited on the
		// server first.
		Phone.command(Phone.text("GO_OFFLINE"));
		Phone.awaitState(0);
		// Bob logs in while the phone is offline, so his presence has to arrive with the sync that
		// follows GO_ONLINE.
		bob = Peer.login(BOB, "pw");
		Phone.command(Phone.text("GO_ONLINE"));
		awaitOnline("Bob", true);
		assertNull(contact("Carl"));
		assertNull(contact("Dan"));
		// The renamed contact keeps the mobile number typed when it was created.
		assertEquals("+15550199", contact("Dan Smith").getString((byte) 4));
		bob.close();
		// delete a server contact from the list: the server drops it too
		Phone.key(Canvas.FIRE);
		Phone.awaitScreen(list);
		// DELETE is pressed on the list, then on Bob's row once Fire has opened it, and YES
		// confirms.
		Phone.command(Phone.text("DELETE"));
		list.setSelectedRow(list.visibleItems.indexOf(contact("Bob")));
		Phone.key(Canvas.FIRE);
		Phone.command(Phone.text("DELETE"));
		Phone.button(Phone.text("YES"));
		awaitContact("Bob", false);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				// Only the renamed contact, now carrying server id 3, is left in ann's server
				// file; Bob's record was removed with the deletion.
				return serverList(ANN).equals("[3\t0\t\tDan Smith\t+15550199\t\t\t0]");
			}
		});
	}

	@Test
	public void e_addAFriendByIdWhoAcceptsThenBothSeePresence() throws Exception {
		// Dee must be connected to receive the request frame that the add produces.
		Peer dee = Peer.login("dee@chat.example", "pw");
		Phone.command(Phone.text("ADD_FRIEND"));
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.display.getCurrent() instanceof TextInputBox;
			}
		});
		((TextInputBox) app.display.getCurrent()).setString("dee");
		// Only the user name "dee" is typed; the request that dee receives still names ann by her
		// full chat address.
		Phone.command(Phone.text("OK"));
		Phone.awaitDialog("FRIEND_ADDED");
		Phone.button(Phone.text("OK"));
		// dee gets the request: ann, not approved yet, with ann online
		SyncPayload request = receive(dee);
		// Type 1 is the frame that carries the request; its first item is ann's entry as dee sees
		// it.
		assertEquals(1, request.type);
		ContactEntry ann = (ContactEntry) request.parsedItems.elementAt(0);
		assertEquals(ANN, ann.getString((byte) 2));
		assertFalse(ann.isApproved());
		assertTrue(ann.isOnline());
		// the reply gave ann's entry its server id; dee is not shown online before accepting
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return contact("dee@chat.example") != null && contact("dee@chat.example").getString((byte) 0).length() > 0;
			}
		});
		// An unaccepted friend shows offline, even though dee is connected.
		assertFalse(contact("dee@chat.example").isOnline());
		// Dee accepts by echoing ann's entry with byte 1 set to 1, in a type-1 frame addressed to
		// the server.
		ann.setByte((byte) 1, (byte) 1);
		Vector v = new Vector();
		v.addElement(ann);
		dee.send("SERVER", ".cntc", (byte) 0, "", new SyncPayload((byte) 1, v));
		awaitOnline("dee@chat.example", true);
		dee.close();
		// Presence tracks dee's connection once the friendship is approved both ways.
		awaitOnline("dee@chat.example", false);
	}

	@Test
	public void f_aFriendRequestIsAcceptedOnTheContact() throws Exception {
		Peer eve = Peer.login("eve@chat.example", "pw");
		ContactEntry ann = new ContactEntry(-1);
		// Field 1 is set to "3", with ann's address and byte 1 set to 1: eve's side approves ann
		// before ann has answered.
		ann.setString((byte) 1, "3");
		ann.setString((byte) 2, ANN);
		ann.setByte((byte) 1, (byte) 1);
		Vector v = new Vector();
		v.addElement(ann);
		eve.send("SERVER", ".cntc", (byte) 0, "", new SyncPayload((byte) 1, v));
		awaitContact("eve@chat.example", true);
		// a request: online (eve approved ann), not a friend yet
		assertTrue(contact("eve@chat.example").isOnline());
		open("eve@chat.example");
		// An unaccepted request puts the accept row first, instead of the contact's name row.
		assertTrue(rows().startsWith(Phone.text("NEW_FRIEND") + ": " + Phone.text("ADD_AS_FRIEND")));
		Phone.command(Phone.text("ADD_AS_FRIEND"));
		Phone.button(Phone.text("YES"));
		// After accepting, the screen is rebuilt with the normal rows, starting with the name.
		assertTrue(rows().startsWith(Phone.text("NAME")));
		assertTrue(contact("eve@chat.example").isApproved());
		// eve now sees ann online
		SyncPayload reply = receive(eve);
		while (reply.type != 4) reply = receive(eve);
		// Frames are skipped until type 4, whose first item is ann's entry, now shown online to
		// eve.
		assertTrue(((ContactEntry) reply.parsedItems.elementAt(0)).isOnline());
		eve.close();
		awaitOnline("eve@chat.example", false);
		// Returns to the list, where test g's BACK is pressed.
		Phone.command(Phone.text("BACK"));
	}

	@Test
	public void g_goingOfflineClearsThePresenceShown() throws Exception {
		Peer eve = Peer.login("eve@chat.example", "pw");
		awaitOnline("eve@chat.example", true);
		// A contact with no name shows its address as the menu row.
		assertEquals("eve@chat.example", row(0));
		Phone.awaitScreen(list);
		Phone.command(Phone.text("BACK"));
		Phone.awaitScreen(app.mainMenu);
		// Going offline must clear every online flag, even though eve's connection stays open.
		Phone.command(Phone.text("GO_OFFLINE"));
		Phone.awaitState(0);
		awaitOnline("eve@chat.example", false);
		// The count is now 3: Dan Smith, dee and eve.
		assertEquals("3 " + StringUtil.pluralize(Phone.text("CONTACT"), 3), row(0));
		eve.close();
	}

	@Test
	public void h_importingAPhoneContactUpdatesTheMatchingServerContact() throws Exception {
		// The list still opens from the main menu after test g left it there.
		Phone.key(Canvas.FIRE);
		Phone.awaitScreen(list);
		Phone.command(Phone.text("IMPORT"));
		Phone.button(Phone.text("YES"));
		// The summary is awaited through its ITEMS_UPDATED text, because this import adds nothing.
		String text = Phone.text(Phone.awaitDialog("ITEMS_UPDATED"));
		assertTrue(text, text.indexOf("1 " + Phone.text("ITEMS_UPDATED")) >= 0);
		Phone.button(Phone.text("OK"));
		ContactEntry eve = contact("Eve Adams");
		// Eve's server entry matches the phone-book entry by address, so it takes the phone-book
		// name and number.
		assertEquals("+15550401", eve.getString((byte) 4));
		// still the server's contact, so a delete reaches the server
		assertEquals("5", eve.getString((byte) 0));
		assertTrue(eve.hasPositiveId() && eve.isApproved());
	}

	@Test
	public void i_writeEmailFromAContactOpensTheComposerToItsAddress() throws Exception {
		open("Eve Adams");
		ContactScreen screen = ContactScreen.getInstance();
		// The email row's title is the write action, and Fire on it opens the composer.
		assertEquals(Phone.text("WRITE_EMAIL"), screen.emailItem.getText(1));
		screen.setSelectedRow(screen.visibleItems.indexOf(screen.emailItem));
		Phone.key(Canvas.FIRE);
		// the account choice comes first, then the recipient
		Screen composer = Phone.form();
		// Item 0 is the account choice, so the recipient field is item 1, prefilled with the
		// contact's address.
		assertEquals(Phone.text("TO"), composer.getItem(1).getLabel());
		assertEquals("eve@chat.example", ((javax.microedition.lcdui.TextField) composer.getItem(1)).getString());
		// BACK from the composer returns to the contact, and a second BACK returns to the list.
		Phone.command(Phone.text("BACK"));
		Phone.awaitScreen(screen);
		Phone.command(Phone.text("BACK"));
	}

	/** Writes a chat message on the chat screen shown. */
	static void write(String text) throws Exception {
		// Waits for the text box because WRITE opens it asynchronously; OK then sends the text.
		Phone.command(Phone.text("WRITE"));
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.display.getCurrent() instanceof TextInputBox;
			}
		});
		((TextInputBox) app.display.getCurrent()).setString(text);
		Phone.command(Phone.text("OK"));
	}

	@Test
	public void j_chatWithAnOnlineFriendReachesThemAndShowsTheAnswer() throws Exception {
		Phone.awaitScreen(list);
		Phone.command(Phone.text("BACK"));
		// Test i ended on the list, so BACK reaches the main menu, where GO_ONLINE is offered.
		Phone.command(Phone.text("GO_ONLINE"));
		Phone.awaitState(1);
		Peer eve = Peer.login("eve@chat.example", "pw");
		awaitOnline("Eve Adams", true);
		Phone.key(Canvas.FIRE);
		open("Eve Adams");
		ContactScreen screen = ContactScreen.getInstance();
		screen.setSelectedRow(screen.visibleItems.indexOf(screen.chatItem));
		Phone.key(Canvas.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.screen() instanceof ChatScreen;
			}
		});
		final ChatScreen chat = (ChatScreen) Phone.screen();
		write("hi eve");
		// The chat frame carries the sender in field 0 and the UTF-8 text as its body.
		P2pMessage said = eve.receive(".chat");
		assertEquals(ANN, said.getString((byte) 0));
		assertEquals("hi eve", StringUtil.decodeUtf8(Util.readAll(said.input)));
		// Eve answers to ann's address, and the reply must appear as a Segment line on the open
		// chat screen.
		eve.send(ANN, ".chat", (byte) 2, "", new ByteArrayWritable(StringUtil.toUtf8Bytes("hi ann")));
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// Checks every Segment line, because other lines on the chat screen are not text.
				for (int i = 0; i < chat.lines.size(); i++)
					if (chat.lines.elementAt(i) instanceof Segment
							&& ((Segment) chat.lines.elementAt(i)).text.indexOf("hi ann") >= 0) return true;
				return false;
			}
		});
		// one copy of each message: the next that eve gets is the next that ann wrote
		write("bye eve");
		// If "hi eve" had been delivered twice, this read would return the duplicate instead of
		// the new message.
		assertEquals("bye eve", StringUtil.decodeUtf8(Util.readAll(eve.receive(".chat").input)));
		eve.close();
	}
}
