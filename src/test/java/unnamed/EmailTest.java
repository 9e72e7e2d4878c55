/*
 * Drives the email panel through the UI while a second client, logged in as bob, talks to the mail
 * service directly. bobAsk sends one request frame and reads the next .mail frame as its answer.
 * bobReceives reads the pushes that arrive when ann's mail reaches a mailbox that bob holds. Tests
 * run in name order and share the static app, list and bob connection, so each relies on what
 * earlier ones left, such as the account from a and the Hello mail from b. The test named k
 * therefore runs last, after j.
 */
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
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Server;

/**
 * E-mail run as a user runs it: ann on the phone, bob as a second client (Peer) on the stand-in's
 * mail service. Bob's mailbox is bob@mail.example, ann's ann@mail.example.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmailTest {

	/**
	 * Mailbox addresses; the chat accounts that log in use separate addresses.
	 */
	static final String ANN = "ann@mail.example", BOB = "bob@mail.example";
	static Server server;
	static MORANGE app;
	static Peer bob;
	static EmailScreen list;

	@BeforeClass
	public static void start() throws Exception {
		server = Phone.server();
		server.operator("adduser ann@chat.example secret");
		server.operator("adduser bob@chat.example secret");
		// Files that the attachment steps in test j send from ann and forward from bob.
		server.data().writeBytes("files/ann@chat.example/report.txt", "the report".getBytes("UTF-8"));
		server.data().writeBytes("files/bob@chat.example/notes.txt", "from bob".getBytes("UTF-8"));
		// the files viewer keeps what it opens on the phone: MicroEmulator's file system under user.home
		System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toFile().getPath());
		// The file system implementation passed here is what test j's Files browser lists and
		// opens.
		app = Phone.start(new String[] { "--impl", "org.microemu.cldc.file.FileSystem" });
		ConfigStore.saveValue("DO_NOT_SHOW_TIPS", "1");
		// State 1 must be reached before bob logs in and before any request to the mail service.
		Phone.login("ann", "secret");
		Phone.awaitState(1);
		list = EmailScreen.getInstance();
		bob = Peer.login("bob@chat.example", "secret");
		// A type-6 request with an address and a password, answered with byte 1 equal to 0, makes
		// that mailbox exist. Test a relies on this when it uses bob's address with another
		// password.
		assertEquals(0, bobRequest(6, account(BOB, "bobpw")).getByte((byte) 1));
	}

	/** Bob's request to the mail service; returns the first item of the answer. */
	static Object bobAsk(int type, Object item, String id) throws Exception {
		Vector v = new Vector();
		// A null item sends an empty item list.
		if (item != null) v.addElement(item);
		bob.send("EMAIL_SERVICE", ".mail", (byte) 0, id, new ControlPacket((byte) type, v));
		// The answer is the next .mail frame bob gets, and only its first item is returned; an
		// empty answer makes elementAt throw.
		return new ControlPacket(bob.receive(".mail")).items.elementAt(0);
	}

	static EmailAccount bobRequest(int type, EmailAccount account) throws Exception {
		// The request id is "r" plus the type, so repeated requests of one type share an id.
		return (EmailAccount) bobAsk(type, account, "r" + type);
	}

	static EmailAccount account(String address, String password) {
		EmailAccount a = new EmailAccount(-1);
		a.setString((byte) 0, address);
		a.setString((byte) 3, password);
		return a;
	}

	static Vector contacts(String address) {
		Vector v = new Vector();
		EmailContact c = new EmailContact();
		c.setString((byte) 0, address);
		v.addElement(c);
		return v;
	}

	/** Bob sends a mail from his mailbox; returns the status answered. */
	static int bobSends(String to, String cc, String subject, String text) throws Exception {
		return bobSends(BOB, to, cc, subject, text);
	}

	static int bobSends(String box, String to, String cc, String subject, String text) throws Exception {
		return bobSends(box, to, cc, subject, text, null);
	}

	static int bobSends(String box, String to, String cc, String subject, String text, Vector attachments) throws Exception {
		Email mail = new Email(-1);
		mail.attachments = attachments;
		mail.setString((byte) 3, box);
		// The same "b" plus subject string is used as the mail's field 0 and as the request id.
		mail.setString((byte) 0, "b" + subject);
		mail.setString((byte) 1, subject);
		mail.setTo(contacts(to));
		// A null cc leaves the Cc unset; bob's sends in test e use it to add a recipient with no
		// mailbox.
		if (cc != null) mail.setCc(contacts(cc));
		mail.body = new EmailBody();
		mail.body.body = text;
		// The service answers a send with a Byte status: 0 in most tests, and 2 when one recipient
		// has no mailbox.
		return ((Byte) bobAsk(1, mail, "b" + subject)).intValue();
	}

	/** The next mail pushed to bob. */
	static Email bobReceives() throws Exception {
		ControlPacket push = new ControlPacket(bob.receive(".mail"));
		// The mask reads the signed type byte as 0 to 255; anything but 101 means the next frame
		// was not a pushed mail.
		assertEquals(101, push.type & 0xFF);
		return (Email) push.items.elementAt(0);
	}

	static void openList() throws Exception {
		// Shows the main menu first, so Fire opens the list wherever the previous test ended.
		app.mainMenu.showScreen();
		app.mainMenu.selectItem(app.mainMenu.items.indexOf(list));
		Phone.key(Canvas.FIRE);
		Phone.awaitScreen(list);
	}

	static Email mail(String subject) {
		for (int i = 0; i < list.allItems.size(); i++) {
			Email e = (Email) list.allItems.elementAt(i);
			// Matches on field 1, the subject, and returns the first of equal subjects.
			if (e.getString((byte) 1).equals(subject)) return e;
		}
		return null;
	}

	static Email awaitMail(final String subject) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return mail(subject) != null;
			}
		});
		return mail(subject);
	}

	static void awaitStatus(final Email e, final int status) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// Compares field 0, the mail's status byte, until it reaches the expected value.
				return e.getByte((byte) 0) == status;
			}
		});
	}

	/** Moves the list's selection to the mail and opens it. */
	static void open(Email e) throws Exception {
		select(e);
		Phone.key(Canvas.FIRE);
	}

	static void select(Email e) throws Exception {
		// Index -1, when the mail is not visible, presses no keys, and the assertion then fails
		// unless the first row is the mail.
		int index = list.visibleItems.indexOf(e);
		// Resets to the top so the DOWN presses move from a known row, the way a user would move.
		list.setScrollOffset(0);
		list.setSelectedRow(0);
		for (int i = 0; i < index; i++) Phone.key(Canvas.DOWN);
		assertSame(e, list.getSelectedItem());
	}

	/** The mail view once it shows its lines. */
	static DisplayEmail awaitView() throws Exception {
		final DisplayEmail view = DisplayEmail.getInstance();
		Phone.awaitScreen(view);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// Waits until nothing is pending and at least one line is laid out, so the text
				// checks do not run on an empty view.
				return view.getPendingCount() == 0 && view.getLineCount() > 0;
			}
		});
		return view;
	}

	static String lines(AppController screen) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < screen.lines.size(); i++) {
			Object line = screen.lines.elementAt(i);
			// Only Segment lines carry text; each is cut from start to end of its shared text.
			if (line instanceof Segment) {
				Segment s = (Segment) line;
				sb.append(s.text.substring(s.start, s.end)).append('\n');
			}
		}
		return sb.toString();
	}

	/** The text of the item with this label on the form as shown. */
	static String field(String label) throws Exception {
		// Phone.form waits for the form, then the navigator's items are searched by label.
		Phone.form();
		for (int i = 0; i < Screen.navigator.size(); i++) {
			if (label.equals(Screen.navigator.get(i).getLabel())) {
				Object item = Screen.navigator.get(i);
				// A TextField gives its entered text and anything else is read as a StringItem;
				// null means no item has the label, as test j expects after clearing attachments.
				return item instanceof TextField ? ((TextField) item).getString() : ((StringItem) item).getText();
			}
		}
		return null;
	}

	/**
	 * With contacts to pick from, a composer without a recipient opens the contact picker first:
	 * picks the contact with this address (any, if the picker comes, when null); then the form.
	 */
	static void pick(final String address) throws Exception {
		final ContactsScreen contacts = ContactsScreen.getInstance();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// && binds tighter than ||. With an address, only the picker ends the wait; with
				// null, the form shown directly also ends it.
				return address == null && MORANGE.instance.display.getCurrent() == Screen.navigator || contacts.isShown();
			}
		});
		// Without a picker the form is already up, so nothing is picked.
		if (!contacts.isShown()) return;
		contacts.setScrollOffset(0);
		// Row 0 when any contact will do; otherwise the row of the contact with the address.
		contacts.setSelectedRow(address == null ? 0 : contacts.visibleItems.indexOf(contacts.findContact(address)));
		Phone.keypad(Canvas.FIRE);
		Phone.form();
	}

	static void compose(String to, String subject) throws Exception {
		Phone.command(Phone.text("COMPOSE"));
		// The picker may or may not come, depending on whether contacts exist yet, so any contact
		// is taken and the To field is overwritten below.
		pick(null);
		Phone.type(Phone.text("TO"), to);
		Phone.type(Phone.text("SUBJECT"), subject);
	}

	@Test
	public void a_accountsAddChecksTheFieldsAndTheServerAnswer() throws Exception {
		openList();
		Phone.command(Phone.text("ACCOUNT_LIST"));
		EmailAccounts accounts = EmailAccounts.getInstance();
		Phone.awaitScreen(accounts);
		Phone.command(Phone.text("ADD_ACCOUNT"));
		// OK on an empty form brings the address alert first; after an address is typed, the
		// password alert comes.
		Phone.command(Phone.text("OK"));
		assertEquals(Phone.text("PLEASE_INPUT_EMAIL_ADDRESS"), Phone.alert());
		Phone.command(Phone.text("CONTINUE"));
		Phone.type(Phone.text("EMAIL_ADDRESS"), BOB);
		Phone.command(Phone.text("OK"));
		assertEquals(Phone.text("PLEASE_INPUT_PASSWORD"), Phone.alert());
		Phone.command(Phone.text("CONTINUE"));
		// bob's address with another password: the status, then the form again with the server fields
		Phone.type(Phone.text("PASSWORD"), "guess");
		// Bob's mailbox was created in setup with another password, so the server refuses this
		// login.
		Phone.command(Phone.text("OK"));
		Phone.awaitDialog("LOGIN_NOT_OK");
		Phone.button(Phone.text("OK"));
		// After the refusal the form comes back with the address kept and a server address field
		// added.
		assertEquals(BOB, field(Phone.text("EMAIL_ADDRESS")));
		assertNotNull(field(Phone.text("SERVER_ADDRESS")));
		// A refused account is not added to the list.
		assertEquals(0, accounts.allItems.size());
		Phone.type(Phone.text("EMAIL_ADDRESS"), ANN);
		Phone.type(Phone.text("PASSWORD"), "annpw");
		Phone.command(Phone.text("OK"));
		Phone.awaitDialog("STATUS_OK");
		Phone.button(Phone.text("OK"));
		assertEquals(1, accounts.allItems.size());
		assertEquals(ANN, ((EmailAccount) accounts.allItems.elementAt(0)).getString((byte) 0));
	}

	/** The texts of the main menu's rows for the email panel. */
	static Vector rows() throws Exception {
		// Selecting the email panel makes Phone.rows read its rows.
		app.mainMenu.selectItem(app.mainMenu.items.indexOf(list));
		return Phone.rows();
	}

	@Test
	public void b_receivedMailIsListedUnreadAndShownOnTheMainMenu() throws Exception {
		app.mainMenu.showScreen();
		// Status 0: ann's mailbox exists since the account added in test a.
		assertEquals(0, bobSends(ANN, null, "Hello", "Hi Ann"));
		Email hello = awaitMail("Hello");
		// A new mail starts with status byte 0, which test c sees change to 1 when it is read.
		assertEquals(0, hello.getByte((byte) 0));
		assertEquals(ANN, hello.getString((byte) 3));
		assertEquals(BOB, hello.getText(1));
		Vector rows = rows();
		// Before the list has been seen, the menu shows a new-mail notice, the newest mail and
		// COMPOSE.
		assertEquals(Phone.text("YOU_HAVE_NEW_EMAIL"), rows.elementAt(0));
		assertEquals(BOB + ": Hello", rows.elementAt(1));
		assertEquals(Phone.text("COMPOSE"), rows.elementAt(2));
		assertNotNull(list.getImage());
		// once the list was seen: the unread count
		openList();
		Phone.command(Phone.text("BACK"));
		Phone.awaitScreen(app.mainMenu);
		// After the list has been seen once, the first row becomes the unread count.
		assertEquals("1 " + StringUtil.pluralize(Phone.text("UNREAD_EMAIL"), 1), rows().elementAt(0));
	}

	@Test
	public void c_readingMarksReadAndShowMoreFetchesTheFullBody() throws Exception {
		// the first unread mail on the main menu opens it (after the menu's tick that refreshes the rows)
		rows();
		// Waits past the menu's refresh tick, so the rows that the key presses move over are the
		// refreshed ones.
		Thread.sleep(600);
		Phone.key(Canvas.DOWN);
		Phone.key(Canvas.DOWN);
		Phone.key(Canvas.FIRE);
		DisplayEmail view = awaitView();
		Email hello = mail("Hello");
		// Opening the mail changes its status byte from 0 to 1, and the menu row then reports no
		// unread mail.
		assertEquals(1, hello.getByte((byte) 0));
		assertTrue(lines(view).indexOf("Hi Ann") >= 0);
		assertEquals(Phone.text("NO_UNREAD_EMAILS"), rows().elementAt(0));
		// a long body comes in part
		StringBuffer text = new StringBuffer();
		while (text.length() < 3000) text.append("word ");
		// The loop appends "word " 600 times, giving 3000 characters before THEEND, 3006 in all,
		// enough for only part of the body to be sent at first.
		assertEquals(0, bobSends(ANN, null, "Long", text + "THEEND"));
		Email longMail = awaitMail("Long");
		openList();
		open(longMail);
		awaitView();
		assertTrue(lines(view).indexOf(Phone.text("SUBJECT") + ": Long") >= 0);
		// The end marker is missing until the rest of the body is fetched.
		assertFalse(lines(view).indexOf("THEEND") >= 0);
		Phone.command(Phone.text("SHOW_MORE"));
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				DisplayEmail view = DisplayEmail.getInstance();
				// Both must hold: the full text has arrived and the SHOW_MORE command is gone.
				return lines(view).indexOf("THEEND") >= 0 && find(view.commands, "SHOW_MORE") == null;
			}
		});
		Phone.command(Phone.text("BACK"));
		Phone.awaitScreen(list);
	}

	static Object find(Vector commands, String key) {
		for (int i = 0; i < commands.size(); i++) {
			javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) commands.elementAt(i);
			// Labels are compared with the localised text of the key.
			if (c.getLabel().equals(Phone.text(key))) return c;
		}
		return null;
	}

	@Test
	public void d_sendDeliversOrFailsAndResendRetries() throws Exception {
		compose(BOB, "Report");
		Phone.command(Phone.text("SEND"));
		Phone.awaitScreen(list);
		// The sent mail reaches status 3 once bob has it.
		awaitStatus(awaitMail("Report"), 3);
		// Bob's copy names ann as sender and bob's mailbox in field 3.
		Email got = bobReceives();
		assertEquals("Report", got.getString((byte) 1));
		assertEquals(ANN, got.getFromAddress());
		assertEquals(BOB, got.getString((byte) 3));
		// no mailbox for this address
		compose("nobody@mail.example", "Lost");
		Phone.command(Phone.text("SEND"));
		Email lost = awaitMail("Lost");
		// A recipient with no mailbox leaves the mail at status 7.
		awaitStatus(lost, 7);
		// no recipient
		compose("", "Nobody");
		Phone.command(Phone.text("SEND"));
		// An empty recipient is refused with an alert before anything is stored, so no mail named
		// Nobody appears.
		assertEquals(Phone.text("PLEASE_FILL_IN_RECIPIENT_ADDRESS"), Phone.alert());
		Phone.command(javax.microedition.lcdui.Alert.DISMISS_COMMAND.getLabel());
		Phone.command(Phone.text("BACK"));
		Phone.awaitScreen(list);
		assertNull(mail("Nobody"));
		// the mailbox exists now: Resend delivers
		assertEquals(0, bobRequest(6, account("nobody@mail.example", "pw")).getByte((byte) 1));
		// Selecting the failed mail in the list offers RESEND, which moves it to status 3 now that
		// the mailbox exists.
		select(lost);
		Phone.command(Phone.text("RESEND"));
		awaitStatus(lost, 3);
		assertEquals("Lost", bobReceives().getString((byte) 1));
	}

	@Test
	public void e_replyReplyAllAndForward() throws Exception {
		openList();
		Email hello = mail("Hello");
		open(hello);
		awaitView();
		Phone.command(Phone.text("REPLY"));
		assertEquals(BOB, field(Phone.text("TO")));
		assertEquals(Phone.text("RE") + ": Hello", field(Phone.text("SUBJECT")));
		Phone.command(Phone.text("SEND"));
		Email reply = bobReceives();
		assertEquals(Phone.text("RE") + ": Hello", reply.getString((byte) 1));
		// retain is called before the body is read; the original text must appear after a quoted
		// lead-in, not at the start.
		reply.retain();
		assertTrue(reply.body.body.indexOf("Hi Ann") > 0);
		// The replied-to mail's status byte becomes 2.
		awaitStatus(hello, 2);
		// a mail with a Cc offers Reply all: to the sender and the other recipients, with the Cc
		// (carol has no mailbox: ann still gets it)
		assertEquals(2, bobSends(ANN, "carol@mail.example", "Team", "All of us"));
		// Bob's send above returned 2 because one Cc recipient has no mailbox, and ann's copy
		// still arrives.
		open(awaitMail("Team"));
		awaitView();
		Phone.command(Phone.text("REPLY_ALL"));
		// Reply all puts the sender first, then the other To recipients, joined by ';', and keeps
		// the Cc.
		assertEquals(BOB + ";" + ANN, field(Phone.text("TO")));
		assertEquals("carol@mail.example", field(Phone.text("CC")));
		Phone.command(Phone.text("BACK"));
		Phone.awaitScreen(DisplayEmail.getInstance());
		// The first BACK leaves the reply form for the mail view, and the second leaves the view
		// for the list.
		Phone.command(Phone.text("BACK"));
		select(hello);
		// forward from the list: the recipient is picked from the contacts (bob is one since ann wrote to him)
		Phone.command(Phone.text("FORWARD"));
		// Forward has no recipient, so the picker opens; bob is there because writing to him saved
		// him as a contact.
		pick(BOB);
		assertEquals(BOB, field(Phone.text("TO")));
		Phone.command(Phone.text("SEND"));
		Email forward = bobReceives();
		assertEquals(Phone.text("FW") + ": Hello", forward.getString((byte) 1));
		forward.retain();
		assertTrue(forward.body.body.indexOf("Hi Ann") > 0);
	}

	@Test
	public void f_draftIsSavedReopenedAndSent() throws Exception {
		openList();
		compose(BOB, "Plan");
		// SAVE stores the mail with status 4 without sending it.
		Phone.command(Phone.text("SAVE"));
		Email draft = awaitMail("Plan");
		assertEquals(4, draft.getByte((byte) 0));
		Phone.command(Phone.text("BACK"));
		Phone.awaitScreen(list);
		// A draft opens straight into the composer with its fields restored, not into the mail
		// view.
		open(draft);
		assertEquals(BOB, field(Phone.text("TO")));
		assertEquals("Plan", field(Phone.text("SUBJECT")));
		Phone.command(Phone.text("SEND"));
		assertEquals("Plan", bobReceives().getString((byte) 1));
		// Sending replaces the draft object in the list with a new entry, the mail of the same
		// subject awaited below.
		assertFalse(list.allItems.contains(draft));
		awaitStatus(mail("Plan"), 3);
	}

	@Test
	public void g_deleteAsksAndRemovesTheMailHereAndOnTheServer() throws Exception {
		Phone.awaitScreen(list);
		Email hello = mail("Hello");
		// The server keeps each mail under the mailbox folder, with the escaped address, and the
		// mail's field 0 as file name.
		String stored = "mail/box/ann%40mail%2Eexample/" + hello.getString((byte) 0);
		assertNotNull(server.data().readBytes(stored));
		open(hello);
		awaitView();
		Phone.command(Phone.text("DELETE"));
		Phone.awaitDialog("CONFIRM_DELETION");
		Phone.button(Phone.text("YES"));
		Phone.awaitScreen(list);
		assertNull(mail("Hello"));
		// Removal on the server is asynchronous, so the stored bytes are polled until they are
		// gone.
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return server.data().readBytes(stored) == null;
			}
		});
	}

	@Test
	public void h_settingsAreSavedAndTheMaxCountTrimsTheList() throws Exception {
		Phone.command(Phone.text("SETTINGS"));
		ChoiceGroup alerts = (ChoiceGroup) Phone.form().getItem(0);
		// The first choice is cleared and the third set; the stored flags below show how the
		// choices map to settings.
		alerts.setSelectedIndex(0, false);
		alerts.setSelectedIndex(2, true);
		Phone.type(Phone.text("MAX_EMAIL_COUNT"), "3");
		Phone.command(Phone.text("OK"));
		Phone.awaitScreen(list);
		assertEquals("0", ConfigStore.loadValue(EmailScreen.bringToForegroundKey));
		assertEquals("1", ConfigStore.loadValue(EmailScreen.enableVibrationKey));
		assertEquals("1", ConfigStore.loadValue(EmailScreen.enableBacklightKey));
		assertEquals("3", ConfigStore.loadValue(EmailScreen.maxEmailCountKey));
		assertFalse(EmailScreen.bringToForeground);
		assertTrue(EmailScreen.enableBacklight);
		// The list has more than 3 mails when the maximum is lowered, so nothing is trimmed until
		// the next mail arrives.
		assertTrue(list.allItems.size() > 3);
		assertEquals(0, bobSends(ANN, null, "Newest", "n"));
		awaitMail("Newest");
		// the trim follows the add
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// Adding Newest trims the list down to the new maximum of 3.
				return list.allItems.size() == 3;
			}
		});
	}

	/**
	 * Runs after every other test in name order, so removing the only account does not affect
	 * them.
	 */
	@Test
	public void k_accountDeleteRemovesItHereAndOnTheServer() throws Exception {
		openList();
		Phone.command(Phone.text("ACCOUNT_LIST"));
		final EmailAccounts accounts = EmailAccounts.getInstance();
		Phone.awaitScreen(accounts);
		// DELETE on the account list, Fire on the selected account, then DELETE and YES remove it.
		Phone.command(Phone.text("DELETE"));
		Phone.key(Canvas.FIRE);
		Phone.command(Phone.text("DELETE"));
		Phone.button(Phone.text("YES"));
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				// Both the phone's list and the server's account file for ann's chat login must
				// end up empty.
				return accounts.allItems.isEmpty()
						&& server.data().readLines("mail/accounts/ann%40chat%2Eexample.txt").isEmpty();
			}
		});
	}

	@Test
	public void i_theSenderIsSavedToContactsAndRecipientsArePicked() throws Exception {
		final String dave = "dave@mail.example";
		// Dave's mailbox is created first so that bob can send from it, since bob's client may
		// send from any mailbox.
		assertEquals(0, bobRequest(6, account(dave, "pw")).getByte((byte) 1));
		assertEquals(0, bobSends(dave, ANN, null, "Dave here", "d"));
		openList();
		open(awaitMail("Dave here"));
		awaitView();
		// Dave is no contact until the sender is saved from the open mail.
		assertNull(ContactsScreen.getInstance().findContact(dave));
		Phone.command(Phone.text("SAVE_SENDER"));
		Phone.awaitDialog("CONTACT_SAVED");
		Phone.button(Phone.text("OK"));
		assertNotNull(ContactsScreen.getInstance().findContact(dave));
		Phone.command(Phone.text("BACK"));
		Phone.awaitScreen(list);
		Phone.command(Phone.text("COMPOSE"));
		// With contacts present, COMPOSE opens the picker, and dave's row is picked by address.
		pick(dave);
		assertEquals(dave, field(Phone.text("TO")));
		// the form picked into takes keys
		Phone.keypad(Canvas.DOWN);
		// After picking, the form must be current and take keys, not the picker.
		assertSame(Screen.navigator, app.display.getCurrent());
		Phone.command(Phone.text("ADD_CC"));
		// ADD_CC opens the picker again, and the pick fills the Cc field.
		pick(BOB);
		assertEquals(BOB, field(Phone.text("CC")));
		Phone.type(Phone.text("SUBJECT"), "Picked");
		Phone.command(Phone.text("SEND"));
		// bob holds both mailboxes
		assertEquals("Picked", bobReceives().getString((byte) 1));
		// Bob holds both the dave and bob mailboxes, so one mail produces two pushes.
		assertEquals("Picked", bobReceives().getString((byte) 1));
	}

	/** Opens the row with this name in the Files screen. */
	static void openFile(final String name) throws Exception {
		final FileBrowser files = FileBrowser.getInstance();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// Waits until the browser shows a selection and a row with the name, so the loop
				// below finds the row.
				if (!files.isShown() || files.getSelectedItem() == null) return false;
				for (int i = 0; i < files.visibleItems.size(); i++)
					if (((FileEntry) files.visibleItems.elementAt(i)).getText(1).equals(name)) return true;
				return false;
			}
		});
		// Starts from the top row and presses DOWN until the named row is selected.
		files.setScrollOffset(0);
		files.setSelectedRow(0);
		while (!((FileEntry) files.getSelectedItem()).getText(1).equals(name)) Phone.key(Canvas.DOWN);
		// keypad is used for Fire here, as in pick.
		Phone.keypad(Canvas.FIRE);
	}

	@Test
	public void j_attachmentsGoOutFromFilesAndReceivedOnesOpenInFiles() throws Exception {
		openList();
		compose(BOB, "With file");
		Phone.command(Phone.text("ADD_ATTACHMENT"));
		// The root folder row is opened first, then the file inside it.
		openFile(Phone.text("MOSPACE"));
		openFile("report.txt");
		assertEquals("report.txt", field(Phone.text("ATTACHMENT")));
		// Commands.of lists the form's commands; CLEAR_ATTACHMENTS is there only while an
		// attachment is listed.
		assertNotNull(find(javax.microedition.lcdui.Commands.of(Screen.navigator), "CLEAR_ATTACHMENTS"));
		// cleared from the emulator's Menu list, the line and the command go at once
		Phone.menu(Phone.text("CLEAR_ATTACHMENTS"));
		// Clearing removes the attachment line and the clear command at once.
		assertNull(field(Phone.text("ATTACHMENT")));
		assertNull(find(javax.microedition.lcdui.Commands.of(Screen.navigator), "CLEAR_ATTACHMENTS"));
		Phone.command(Phone.text("ADD_ATTACHMENT"));
		openFile(Phone.text("MOSPACE"));
		openFile("report.txt");
		int lines = 0;
		for (int i = 0; i < Screen.navigator.size(); i++)
			if (Phone.text("ATTACHMENT").equals(Screen.navigator.get(i).getLabel())) lines++;
		// Adding the same file again after clearing shows a single attachment line.
		assertEquals(1, lines);
		Phone.command(Phone.text("SEND"));
		Email got = bobReceives();
		assertEquals("With file", got.getString((byte) 1));
		EmailAttachment att = (EmailAttachment) got.attachments.elementAt(0);
		assertEquals("report.txt", att.getString((byte) 1));
		// "the report" is 10 bytes in UTF-8, the size sent as int field 0.
		assertEquals(10, att.getInt((byte) 0));
		// The attachment's field 0 names the copy stored in bob's files folder, with the same
		// bytes.
		assertEquals("the report", new String(server.data().readBytes("files/bob@chat.example/" + att.getString((byte) 0)), "UTF-8"));
		awaitStatus(mail("With file"), 3);
		// bob's file reaches ann and opens from the mail's attachment list
		Vector files = new Vector();
		// "from bob" is 8 bytes, the size given with the attachment.
		files.addElement(new EmailAttachment("notes.txt", "notes.txt", 8));
		assertEquals(0, bobSends(BOB, ANN, null, "For you", "see the file", files));
		open(awaitMail("For you"));
		awaitView();
		Phone.command(Phone.text("ATTACHMENTS"));
		openFile("notes.txt");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// The file opens in a viewer whose first lines are the file's text.
				return Phone.screen() instanceof AppController && lines((AppController) Phone.screen()).startsWith("from bob");
			}
		});
		// forwarded, the mail takes its attachment along
		openList();
		select(mail("For you"));
		Phone.command(Phone.text("FORWARD"));
		pick(BOB);
		// Forwarding a mail that has an attachment lists it on the new form.
		assertEquals("notes.txt", field(Phone.text("ATTACHMENT")));
	}
}
