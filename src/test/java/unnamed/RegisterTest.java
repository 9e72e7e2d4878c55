/*
 * Runs the MIDlet against a local server from Phone.server and checks registration, going offline
 * and online, and sending data that was queued while offline. It also checks the server's notice,
 * kick, maintenance countdown and update offer. A second account, bob, is added on the server
 * before the start; it makes the name bob already taken, and bob logs in as a Peer on its own
 * socket to receive what the client sends. The tests run in name order and share one app and one
 * server, so each starts from the state the previous one left. For example, ann is registered in a
 * and is the login every later test reuses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Main.MORANGE;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Server;

/** Registration, going on- and offline, and what the server does to a logged-in client. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegisterTest {

	/**
	 * Created once: server() starts one server per JVM, backed by a temporary data directory.
	 */
	static Server server;
	static MORANGE app;

	@BeforeClass
	public static void start() throws Exception {
		server = Phone.server();
		server.operator("adduser bob@chat.example other");
		app = Phone.start();
		// Stored as "1", the same value Not again writes, before any login in this class.
		ConfigStore.saveValue("DO_NOT_SHOW_TIPS", "1");
	}

	@Test
	public void a_registerNowChecksTheFormAndRegisters() throws Exception {
		Phone.button(Phone.text("REGISTER_NOW"));
		assertTrue(Phone.form() instanceof RegistrationForm);
		// the wizard is gone from behind the form
		assertNull(Phone.dialog());
		// OK on the empty form is refused with an alert asking for both fields, and Continue
		// returns to the form.
		Phone.command(Phone.text("OK"));
		assertEquals(Phone.text("PLEASE_INPUT_USERNAME_AND_PASSWORD"), Phone.alert());
		Phone.command(Phone.text("CONTINUE"));
		Phone.type(Phone.text("USERNAME"), "bob");
		Phone.type(Phone.text("PASSWORD"), "se&c%ret");
		Phone.type(Phone.text("EMAIL"), "bob@mail.example");
		Phone.command(Phone.text("OK"));
		// The name bob is taken, so the dialog text contains USERNAME_EXISTS. After OK the form
		// keeps the other fields, so only the name is typed again.
		Phone.awaitDialog("USERNAME_EXISTS");
		Phone.button(Phone.text("OK"));
		// the form again, filled in
		assertTrue(Phone.form() instanceof RegistrationForm);
		Phone.type(Phone.text("USERNAME"), "ann");
		Phone.command(Phone.text("OK"));
		Phone.awaitDialog("REGISTRATION_SUCCEEDED");
		Phone.awaitState(1);
		assertTrue(server.isOnline("ann@chat.example"));
		assertEquals("ann@chat.example", app.username);
		assertTrue(app.mainMenu.visible);
		// the password as typed logs in elsewhere too
		Peer.login("ann@chat.example", "se&c%ret").close();
	}

	@Test
	public void b_goOfflineLogsOutAndGoOnlineLogsIn() throws Exception {
		Phone.awaitScreen(app.mainMenu);
		// Closes whatever dialog registration left over the menu before the Go offline command is
		// picked.
		app.mainMenu.closeDialog();
		Phone.command(Phone.text("GO_OFFLINE"));
		Phone.awaitState(0);
		// Going offline is remembered as OFFLINEMODE "1". The server drops the session after the
		// client does, hence the wait.
		assertEquals("1", ConfigStore.loadValue("OFFLINEMODE"));
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return !server.isOnline("ann@chat.example");
			}
		});
		Phone.command(Phone.text("GO_ONLINE"));
		Phone.awaitState(1);
		assertTrue(server.isOnline("ann@chat.example"));
	}

	@Test
	public void c_dataSavedOfflineIsSentAfterTheNextLogin() throws Exception {
		Peer bob = Peer.login("bob@chat.example", "other");
		Phone.command(Phone.text("GO_OFFLINE"));
		Phone.awaitState(0);
		// While offline, the packet to bob is not sent but stored as one record in the
		// PendingDataStore kept for this username.
		app.network.sendPacket(null, "bob@chat.example", (byte) 2, ".chat", 1, new UpdateInfo("hello"));
		assertEquals(1, new PendingDataStore(app.username).getAllRecordIds().length);
		Phone.command(Phone.text("GO_ONLINE"));
		// receive waits up to 15 s for a frame on channel .chat and keeps frames of other
		// channels. The string at key 0 must be ann, and the store must be empty once the packet
		// is sent.
		P2pMessage message = bob.receive(".chat");
		assertEquals("ann@chat.example", message.getString((byte) 0));
		assertEquals("hello", new UpdateInfo(message).name);
		assertEquals(0, new PendingDataStore(app.username).getAllRecordIds().length);
		bob.close();
	}

	@Test
	public void d_serverMessageIsShown() throws Exception {
		Phone.awaitState(1);
		// The operator message carries a title, Notice, and then the text, and the client shows it
		// on an AppController screen with that title.
		server.operator("message ann@chat.example Notice The server restarts at noon");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.screen() instanceof AppController && "Notice".equals(Phone.screen().title);
			}
		});
		AppController shown = (AppController) Phone.screen();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.screen() != null && ((AppController) Phone.screen()).getLineCount() > 0;
			}
		});
		assertEquals("The server restarts at noon", ((Segment) shown.lines.elementAt(0)).text);
		Phone.command(Phone.text("BACK"));
	}

	@Test
	public void e_theDebugScreenCountsBytesInAndOut() throws Exception {
		app.logScreen.showScreen();
		// its status line: [free memory/iBYTES IN/oBYTES OUT], the login frame alone 140 bytes out
		final String[] counts = new String[1];
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				counts[0] = (String) Phone.field(BaseScreen.class, app.logScreen, "statusText");
				return counts[0] != null;
			}
		});
		// Splitting on [, / and ] turns "[1000/i300/o500]" into "", "1000", "i300" and "o500".
		// substring(1) drops the i or o, so the test checks 300 > 0 bytes in and 500 > 140 bytes
		// out.
		String[] parts = counts[0].split("[\\[/\\]]");
		assertTrue(counts[0], Long.parseLong(parts[2].substring(1)) > 0 && Long.parseLong(parts[3].substring(1)) > 140);
		Phone.command(Phone.text("BACK"));
	}

	@Test
	public void f_aLostConnectionResetsAndLogsInAgain() throws Exception {
		// Closes ann's session from the server side. The client notices only on its next write, so
		// the wait keeps sending a Ping to SERVER until a new session, distinct from the closed
		// one, exists.
		final standin.Session session = (standin.Session) server.sessions("ann@chat.example").get(0);
		session.closeNow();
		// the client finds out when it next writes
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				app.network.sendPacket(null, "SERVER", (byte) 0, ".cmd.", 0, new UpdateInfo("Ping"));
				return !server.sessions("ann@chat.example").isEmpty()
						&& server.sessions("ann@chat.example").get(0) != session;
			}
		});
		Phone.awaitState(1);
	}

	@Test
	public void g_kickDisconnects() throws Exception {
		Phone.awaitState(1);
		server.operator("kick ann@chat.example");
		// Kick shows the kick-out dialog and leaves the client offline at state 0, and OK then
		// dismisses it.
		Phone.awaitDialog("DISCONNECTED_BY_KICKOUT");
		Phone.awaitState(0);
		Phone.button(Phone.text("OK"));
	}

	@Test
	public void h_maintenanceCountsDown() throws Exception {
		// The client goes back online first, since the kick left it at state 0.
		Phone.command(Phone.text("GO_ONLINE"));
		Phone.awaitState(1);
		server.operator("maintenance on");
		final Dialog countdown = Phone.awaitDialog("DISCONNECTED_BY_MAINTENANCE");
		Phone.awaitState(0);
		final String first = Phone.text(countdown);
		// The countdown dialog's text changes as time passes, and the wait holds until it differs
		// from the first reading.
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return !Phone.text(countdown).equals(first);
			}
		});
		// Maintenance is switched off again before Cancel, so the next test can log in.
		server.operator("maintenance off");
		Phone.button(Phone.text("CANCEL"));
	}

	@Test
	public void i_anOlderVersionGetsTheUpdateOffer() throws Exception {
		// The server advertises version 9.0.0 with a download link. After login the client offers
		// it, and the dialog's lines joined with their spaces removed equal the link.
		server.operator("version 9.0.0 http://localhost:8080/client.jad");
		Phone.command(Phone.text("GO_ONLINE"));
		Dialog offer = Phone.awaitDialog();
		assertEquals("http://localhost:8080/client.jad", Phone.text(offer).replaceAll(" ", ""));
		Phone.button(Phone.text("YES"));
		// Yes asks the network to stop, the same flag the exit test in the menu tests checks.
		assertTrue(app.network.stopRequested);
	}
}
