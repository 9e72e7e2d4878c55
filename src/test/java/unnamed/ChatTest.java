/*
 * These JUnit tests run in name order, and each one starts from the screens and server data the
 * previous one left. start creates two server users, seeds the IM account files, starts the phone
 * app, logs in and opens a raw peer connection for the second user. The helpers find accounts and
 * contacts by id and poll with Phone.waitFor, because replies arrive on other threads. The tests
 * cover loading and refreshing accounts, adding and deleting accounts, logging in and out, friends
 * and presence, chatting, settings, smileys, history, properties, e-mail, removing a friend and a
 * forced disconnect.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Main.MORANGE;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Server;

/** The chat panel against the stand-in's IM service, with a second user (bob) on a raw connection. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

	/**
	 * ANN and BOB are server logins; MY and FRIEND are account ids on IM network type 1.
	 */
	static final String ANN = "ann@chat.example", BOB = "bob@chat.example";
	static final String MY = "ann@msn.example", FRIEND = "bob@msn.example";
	/**
	 * Static, because every test works on the same running app and server.
	 */
	static Server server;
	static MORANGE app;
	static ChatAccountsList accounts;
	static ChatContactsList contacts;
	static ImPeer bob;
	static ChatAccount bobAccount;

	@BeforeClass
	public static void start() throws Exception {
		server = Phone.server();
		server.operator("adduser " + ANN + " secret");
		server.operator("adduser " + BOB + " secret");
		// ann has one IM account on the server already
		server.data().writeLines("im/accounts.txt", Arrays.asList("1\t" + MY + "\tmypw"));
		// Each line is a type and an account id, tab-separated, listing the accounts the server
		// reports for the user.
		server.data().writeLines("im/lists/" + ANN + ".txt", Arrays.asList("1\t" + MY));
		app = Phone.start();
		ConfigStore.saveValue("DO_NOT_SHOW_TIPS", "1");
		Phone.login("ann", "secret");
		// State 1 is the online state that the go-offline and go-online steps also wait for.
		Phone.awaitState(1);
		accounts = ChatAccountsList.getInstance();
		contacts = ChatContactsList.getInstance();
		bob = new ImPeer(BOB, "secret");
	}

	/**
	 * Returns null when no account has the id, so tests can assert that an account is gone.
	 */
	static ChatAccount account(String id) {
		for (int i = 0; i < accounts.allItems.size(); i++) {
			ChatAccount a = (ChatAccount) accounts.allItems.elementAt(i);
			if (a.contact.getString((byte) 0).equals(id)) return a;
		}
		return null;
	}

	static ChatContact contact(String id) {
		for (int i = 0; i < contacts.allItems.size(); i++) {
			ChatContact c = (ChatContact) contacts.allItems.elementAt(i);
			if (c.getString((byte) 0).equals(id)) return c;
		}
		return null;
	}

	static void waitSize(final ItemListScreen list, final int size) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return list.allItems.size() == size;
			}
		});
	}

	/** Moves the selection of the shown list to the item, with the keys. */
	static void select(ItemListScreen list, SelectableItem item) {
		// After LEFT, DOWN is pressed once for each position in the shown rows; the assert checks
		// the item was reached.
		Phone.key(Canvas.LEFT);
		for (int i = list.visibleItems.indexOf(item); i > 0; i--) Phone.key(Canvas.DOWN);
		assertSame(item, list.getSelectedItem());
	}

	static void textInput(String text) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// The input box appears asynchronously after the command, so this waits for it.
				return app.display.getCurrent() instanceof TextInputBox;
			}
		});
		final TextInputBox box = (TextInputBox) app.display.getCurrent();
		box.setString(text);
		// OK as the soft key gives it: on the display's event thread
		Phone.onEventThread(new Runnable() {
			public void run() {
				box.commandAction(box.okCommand, box);
			}
		});
	}

	/** All text of the lines a chat or history screen draws. */
	static String text(AppController screen) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < screen.lines.size(); i++)
			if (screen.lines.elementAt(i) instanceof Segment) sb.append(((Segment) screen.lines.elementAt(i)).text).append('|');
		return sb.toString();
	}

	static void awaitText(final AppController screen, final String text) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return text(screen).indexOf(text) >= 0;
			}
		});
	}

	static void awaitStatus(final ChatAccount account, final int status) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return account.status == status;
			}
		});
	}

	static void awaitContact(final String id, final boolean listed) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return (contact(id) != null) == listed;
			}
		});
	}

	static void awaitOnline(final boolean online) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return contact(FRIEND) != null && contact(FRIEND).isOnline() == online;
			}
		});
	}

	@Test
	public void a_accountListLoadsAtLoginAndRefreshReloadsIt() throws Exception {
		// The account list is fetched at login, so this waits for it before opening the panel.
		waitSize(accounts, 1);
		MainMenu menu = app.mainMenu;
		menu.selectItem(menu.items.indexOf(accounts));
		Phone.key(Canvas.FIRE);
		Phone.awaitScreen(accounts);
		assertEquals("ann", account(MY).getText(1));
		// Rewriting the server file and refreshing replaces the list; the second rewrite restores
		// it for the later tests.
		server.data().writeLines("im/lists/" + ANN + ".txt", Arrays.asList("2\tann@gmail.example"));
		Phone.command(Phone.text("REFRESH_LIST"));
		// the account the server no longer lists is dropped, the new one added
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return account(MY) == null && account("ann@gmail.example") != null;
			}
		});
		server.data().writeLines("im/lists/" + ANN + ".txt", Arrays.asList("1\t" + MY));
		Phone.command(Phone.text("REFRESH_LIST"));
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return account(MY) != null && accounts.allItems.size() == 1;
			}
		});
	}

	@Test
	public void b_addAccountChecksTheFormAndShowsTheServersAnswer() throws Exception {
		// The peer holds FRIEND with password bobpw, so adding that id with another password is
		// refused.
		bob.logIn(1, FRIEND, "bobpw");
		Phone.command(Phone.text("ADD_ACCOUNT"));
		Phone.type(Phone.text("USERNAME"), FRIEND);
		Phone.type(Phone.text("PASSWORD"), "wrong");
		Phone.command(Phone.text("OK"));
		// No account type is chosen yet, so the form is refused before anything is sent.
		assertEquals(Phone.text("PLEASE_SELECT_ACCOUNT_TYPE"), Phone.alert());
		Phone.command(Phone.text("CONTINUE"));
		((ChoiceGroup) Phone.form().getItem(0)).setSelectedIndex(1, true);
		Phone.type(Phone.text("PASSWORD"), "");
		Phone.command(Phone.text("OK"));
		assertEquals(Phone.text("PLEASE_INPUT_USERNAME_AND_PASSWORD"), Phone.alert());
		Phone.command(Phone.text("CONTINUE"));
		// bob's id with another password: refused, and the form comes back
		Phone.type(Phone.text("PASSWORD"), "wrong");
		Phone.command(Phone.text("OK"));
		Phone.awaitDialog("LOGIN_NOT_OK");
		Phone.button(Phone.text("OK"));
		Phone.type(Phone.text("USERNAME"), "ann2@msn.example");
		Phone.type(Phone.text("PASSWORD"), "pw2");
		Phone.command(Phone.text("OK"));
		Phone.awaitDialog("REGISTRATION_SUCCEEDED");
		Phone.button(Phone.text("OK"));
		// The seeded account and the newly added one.
		assertEquals(2, accounts.allItems.size());
		assertNull(account(FRIEND));
		assertTrue(server.data().readLines("im/lists/" + ANN + ".txt").contains("1\tann2@msn.example"));
	}

	@Test
	public void c_deleteAccountAfterConfirmation() throws Exception {
		Phone.awaitScreen(accounts);
		// DELETE is given twice: once before FIRE ticks the account and once to delete it.
		Phone.command(Phone.text("DELETE"));
		select(accounts, account("ann2@msn.example"));
		Phone.key(Canvas.FIRE);
		Phone.command(Phone.text("DELETE"));
		Phone.button(Phone.text("YES"));
		waitSize(accounts, 1);
		// Deletion reaches the server file asynchronously, so this waits for it.
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return !server.data().readLines("im/lists/" + ANN + ".txt").contains("1\tann2@msn.example");
			}
		});
	}

	@Test
	public void d_logInAndOut() throws Exception {
		ChatAccount my = account(MY);
		select(accounts, my);
		Phone.key(Canvas.FIRE);
		Phone.awaitScreen(contacts);
		// Status 2 shows as ONLINE in text 2; after the confirmed logout it reads OFFLINE at once.
		awaitStatus(my, 2);
		assertEquals(Phone.text("ONLINE"), my.getText(2));
		Phone.command(Phone.text("LOGOUT"));
		Phone.button(Phone.text("YES"));
		assertEquals(Phone.text("OFFLINE"), my.getText(2));
		Phone.awaitScreen(accounts);
		// FIRE on the still selected account logs in again; the following tests need it online.
		Phone.key(Canvas.FIRE);
		awaitStatus(my, 2);
	}

	@Test
	public void e_friendsPresenceAndOfflineContacts() throws Exception {
		Phone.command(Phone.text("ADD_FRIEND"));
		textInput(FRIEND);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				// Friends are stored per network type and account id.
				return server.data().readLines("im/friends/1/" + MY + ".txt").contains(FRIEND);
			}
		});
		// bob is online: listed and online; he logs out: dropped from the list
		awaitOnline(true);
		// Kind 5 for the peer's account is its logout, which drops it from the online-only list.
		bob.send(5, ImPeer.account(1, FRIEND, null), null, null);
		awaitContact(FRIEND, false);
		Phone.command(Phone.text("GET_OFFLINE_CONTACTS"));
		Phone.button(Phone.text("YES"));
		// listed offline; awaited, as a presence update re-sorts the list by taking the contact out
		// and putting it back, so the drop above may be seen before bob's offline state arrives
		awaitOnline(false);
		// bob logs in again: the listed contact goes online
		bobAccount = bob.logIn(1, FRIEND, "bobpw");
		awaitOnline(true);
	}

	@Test
	public void f_addingAFriendTwiceIsRefused() throws Exception {
		Phone.command(Phone.text("ADD_FRIEND"));
		textInput(FRIEND);
		Phone.awaitDialog("YOU_ALREADY_HAVE_THIS_FRIEND");
		Phone.button(Phone.text("OK"));
		// The refused add leaves only the one contact.
		assertEquals(1, contacts.allItems.size());
	}

	@Test
	public void g_chatBothWaysWithUnreadMarkAndMainMenuPreview() throws Exception {
		Phone.awaitScreen(contacts);
		select(contacts, contact(FRIEND));
		Phone.key(Canvas.FIRE);
		final ChatScreen chat = (ChatScreen) Phone.screen();
		awaitText(chat, Phone.text("STARTED_AT"));
		Phone.command(Phone.text("WRITE"));
		textInput("hello bob");
		// Item 0 of the received packet is the sending contact, and item 2 is the text.
		ChatPacket got = bob.receive(1);
		assertEquals(MY, ((ChatContact) got.items.elementAt(0)).getString((byte) 0));
		assertEquals("hello bob", got.items.elementAt(2));
		// Own lines start with " < " and the peer's lines with " > ".
		awaitText(chat, " < hello bob");
		bob.say(bobAccount, MY, "hi ann");
		awaitText(chat, " > hi ann");
		// an answer longer than the rest of the page: the view follows it to its last line
		final String tale = new String(new char[100]).replace("\0", "once upon ");
		bob.say(bobAccount, MY, tale);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// An offset of line count minus visible lines means the last line is at the
				// bottom.
				return chat.getLineCount() > chat.visibleLines && chat.scrollOffset == chat.getLineCount() - chat.visibleLines;
			}
		});
		// back on the main menu: an answer marks the chat unread and shows in the panel's first row
		Phone.command(Phone.text("BACK"));
		Phone.awaitScreen(contacts);
		Phone.command(Phone.text("BACK"));
		Phone.command(Phone.text("BACK"));
		Phone.awaitScreen(app.mainMenu);
		bob.say(bobAccount, MY, "still there?");
		final ChatContact friend = contact(FRIEND);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return accounts.needsAttention();
			}
		});
		// While a chat is unread, the friend's icon is the scaled chat icon.
		assertSame(Resources.getImage(ChatIcons.chatIconScaled), friend.getIcon());
		// The preview joins the name, ": " and the line, hence the double space before ">".
		assertEquals("bob:  > still there?", Phone.rows().elementAt(0));
		for (int i = 0; i < 10; i++) bob.say(bobAccount, MY, tale);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// One earlier answer plus ten more gives 11 queued while the chat is not shown.
				return chat.getPendingCount() >= 11;
			}
		});
		Phone.key(Canvas.DOWN);
		Phone.key(Canvas.FIRE);
		Phone.awaitScreen(chat);
		// an answer that arrives while the queued ones are still being laid out comes after them
		chat.appendMessage(FRIEND, "last");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return chat.getPendingCount() == 0;
			}
		});
		assertEquals(" > last", ((Segment) chat.lines.lastElement()).text);
		awaitText(chat, "still there?");
		// the lines from before going back are still there
		assertTrue(text(chat).indexOf(" > hi ann") >= 0);
		// shown: read
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return !accounts.needsAttention();
			}
		});
		Phone.command(Phone.text("END_CHAT"));
		// Ending the chat clears the contact's session.
		assertNull(friend.session);
	}

	static void openPanel() throws Exception {
		Phone.awaitScreen(app.mainMenu);
		app.mainMenu.selectItem(app.mainMenu.items.indexOf(accounts));
		Phone.key(Canvas.FIRE);
		Phone.awaitScreen(accounts);
	}

	static ChatScreen openChat() throws Exception {
		select(accounts, account(MY));
		Phone.key(Canvas.FIRE);
		Phone.awaitScreen(contacts);
		// The contacts are reloaded when the account logs in, so this waits for the friend to be
		// online.
		awaitOnline(true);
		select(contacts, contact(FRIEND));
		Phone.key(Canvas.FIRE);
		return (ChatScreen) Phone.screen();
	}

	@Test
	public void h_settingsAreKeptAndAutoLoginLogsInAtLogin() throws Exception {
		openPanel();
		Phone.command(Phone.text("SETTINGS"));
		ChoiceGroup options = (ChoiceGroup) Phone.form().getItem(0);
		// Option 0 is vibration, 1 auto login and 2 saving history, as the stored values below
		// show.
		assertTrue(options.isSelected(0));
		options.setSelectedIndex(0, false);
		options.setSelectedIndex(1, true);
		options.setSelectedIndex(2, true);
		Phone.command(Phone.text("OK"));
		assertEquals("0", ConfigStore.loadValue("CHAT_ENABLE_VIBRATION"));
		assertEquals("1", ConfigStore.loadValue("CHAT_AUTO_LOGIN"));
		assertEquals("1", ConfigStore.loadValue("CHAT_SAVE_HISTORY"));
		Phone.awaitScreen(accounts);
		Phone.command(Phone.text("BACK"));
		Phone.command(Phone.text("GO_OFFLINE"));
		Phone.awaitState(0);
		// Going offline also takes the IM account offline; auto login then brings it back to 2
		// without selecting it.
		assertEquals(0, account(MY).status);
		Phone.command(Phone.text("GO_ONLINE"));
		Phone.awaitState(1);
		awaitStatus(account(MY), 2);
	}

	@Test
	public void i_smileyPickedFromTheStripIsSentAsItsCode() throws Exception {
		openPanel();
		ChatScreen chat = openChat();
		Phone.command(Phone.text("SMILEYS"));
		assertTrue(Phone.screen() instanceof SelectionDialog);
		Phone.key(Canvas.DOWN);
		Phone.key(Canvas.FIRE);
		Phone.awaitScreen(chat);
		// The smiley goes out as its text code and is echoed as an own line.
		assertEquals(":D", bob.receive(1).items.elementAt(2));
		awaitText(chat, " < :D");
	}

	@Test
	public void j_finishedChatIsSavedToHistory() throws Exception {
		// Ends the chat from the previous test; it is saved because history saving was turned on
		// in the settings test.
		Phone.command(Phone.text("END_CHAT"));
		Phone.awaitScreen(contacts);
		Phone.command(Phone.text("BACK"));
		Phone.command(Phone.text("HISTORY"));
		ChatHistoryScreen history = ChatHistoryScreen.getInstance();
		Phone.awaitScreen(history);
		assertEquals(1, history.allItems.size());
		assertEquals(FRIEND, history.getSelectedItem().getText(1));
		Phone.key(Canvas.FIRE);
		awaitText(ChatHistory.getInstance(), " < :D");
		Phone.command(Phone.text("BACK"));
		Phone.awaitScreen(history);
		Phone.command(Phone.text("BACK"));
	}

	@Test
	public void k_propertiesShowNameAndId() throws Exception {
		Phone.awaitScreen(accounts);
		select(accounts, account(MY));
		Phone.key(Canvas.FIRE);
		Phone.awaitScreen(contacts);
		select(contacts, contact(FRIEND));
		Phone.command(Phone.text("PROPERTIES"));
		String text = Phone.text(Phone.awaitDialog());
		assertTrue(text, text.indexOf(Phone.text("NAME") + ": bob") >= 0);
		assertTrue(text, text.indexOf(Phone.text("ID") + ": " + FRIEND) >= 0);
		Phone.button(Phone.text("OK"));
	}

	@Test
	public void k_writeEmailToAContactWithAnAddress() throws Exception {
		Phone.awaitScreen(contacts);
		Phone.command(Phone.text("WRITE_EMAIL"));
		Screen composer = Phone.form();
		assertEquals(Phone.text("TO"), composer.getItem(0).getLabel());
		assertEquals(FRIEND, ((javax.microedition.lcdui.TextField) composer.getItem(0)).getString());
		Phone.command(Phone.text("BACK"));
		Phone.awaitScreen(contacts);
	}

	@Test
	public void l_removeFriendAfterConfirmation() throws Exception {
		// As with accounts: DELETE, FIRE on the only contact, DELETE, then confirm.
		Phone.command(Phone.text("DELETE"));
		Phone.key(Canvas.FIRE);
		Phone.command(Phone.text("DELETE"));
		Phone.button(Phone.text("YES"));
		awaitContact(FRIEND, false);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return !server.data().readLines("im/friends/1/" + MY + ".txt").contains(FRIEND);
			}
		});
	}

	@Test
	public void m_accountLoggedInElsewhereIsDisconnectedByServer() throws Exception {
		// the account list on show tells it
		Phone.command(Phone.text("BACK"));
		Phone.awaitScreen(accounts);
		// The peer logs into the user's own IM account, so the server drops the user's session on
		// it.
		bob.logIn(1, MY, "mypw");
		// Reads the first row renderer of the account list by reflection and waits for its detail
		// text.
		final Object row = ((Object[]) Phone.field(ItemListScreen.class, accounts, "rows"))[0];
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.text("DISCONNECTED_BY_SERVER").equals(Phone.field(row.getClass(), row, "detail"));
			}
		});
	}
}
