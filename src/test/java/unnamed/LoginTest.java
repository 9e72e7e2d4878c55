/*
 * Drives the phone's login paths against a local server with one account, ann. The tests run in
 * name order on one started app, so later tests build on earlier ones. The a tests and b end back
 * at the welcome wizard. c logs in and goes offline, leaving ann saved as the default user; d logs
 * in with the offline option, and e clears the in-memory credentials and relies on that saved user
 * to log in automatically.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Main.MORANGE;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Server;

/** Logging in from the welcome wizard, automatically, and offline. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

	static final String ANN = "ann@chat.example";
	static Server server;
	static MORANGE app;

	@BeforeClass
	public static void start() throws Exception {
		server = Phone.server();
		server.operator("adduser " + ANN + " secret");
		app = Phone.start();
		ConfigStore.saveValue("DO_NOT_SHOW_TIPS", "1");
	}

	@Test
	public void a_debugUserNameOffersTheDebugLog() throws Exception {
		Phone.button(Phone.text("LOGIN"));
		// The name #debug# makes the form offer a Debug command that opens the log screen.
		Phone.type(Phone.text("USERNAME"), "#debug#");
		Phone.command("Debug");
		Phone.awaitScreen(app.logScreen);
		Phone.command(Phone.text("BACK"));
		Phone.type(Phone.text("USERNAME"), "ann");
		// Cancelling the login form returns to the welcome wizard dialog.
		Phone.command(Phone.text("CANCEL"));
		Phone.awaitDialog("WIZARD_INFO");
	}

	@Test
	public void a_wrongPasswordShowsLoginFailedAndTheWizardAgain() throws Exception {
		Phone.login("ann", "wrong");
		Phone.awaitDialog("LOGIN_FAILED");
		Phone.button(Phone.text("OK"));
		assertEquals(Phone.text("WELCOME"), Phone.awaitDialog("WIZARD_INFO").title);
		// A refused password leaves ann offline on the server.
		assertFalse(server.isOnline(ANN));
	}

	@Test
	public void b_maintenanceGetsTheMaintenanceAnswer() throws Exception {
		server.operator("maintenance on");
		Phone.login("ann", "secret");
		Phone.awaitDialog("DISCONNECTED_BY_MAINTENANCE");
		Phone.button(Phone.text("OK"));
		Phone.awaitDialog("WIZARD_INFO");
		server.operator("maintenance off");
	}

	@Test
	public void c_rightPasswordGoesOnline() throws Exception {
		Phone.login("ann", "secret");
		Phone.awaitState(1);
		assertTrue(server.isOnline(ANN));
		assertEquals(ANN, app.username);
		Phone.command(Phone.text("GO_OFFLINE"));
		Phone.awaitState(0);
		// The full address stays saved as DEFAULT_USER after going offline, which test e depends
		// on.
		assertEquals(ANN, ConfigStore.loadValue("DEFAULT_USER"));
	}

	@Test
	public void d_workOfflineMakesNoConnection() throws Exception {
		app.showLoginScreen();
		Phone.type(Phone.text("USERNAME"), "ann");
		Screen form = Phone.form();
		((LoginScreen) form).itemStateChanged(form.getItem(0));
		ChoiceGroup options = (ChoiceGroup) form.getItem(2);
		assertEquals(3, options.size());
		options.setSelectedIndex(2, true);
		Phone.type(Phone.text("PASSWORD"), "secret");
		Phone.command(Phone.text("OK"));
		Phone.awaitScreen(app.mainMenu);
		// The half-second pause gives any connection attempt time to appear before the offline
		// checks.
		Thread.sleep(500);
		assertEquals("1", ConfigStore.loadValue("OFFLINEMODE"));
		assertEquals(0, app.network.state);
		assertFalse(server.isOnline(ANN));
	}

	@Test
	public void e_autoLoginOnTheNextStart() throws Exception {
		// what the next start finds: no one in memory, the saved default user, online mode
		app.username = "";
		app.password = "";
		ConfigStore.saveValue("OFFLINEMODE", "0");
		app.loginSaved();
		Phone.awaitState(1);
		assertTrue(server.isOnline(ANN));
	}
}
