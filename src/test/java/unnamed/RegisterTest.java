package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

	static Server server;
	static MORANGE app;

	@BeforeClass
	public static void start() throws Exception {
		server = Phone.server();
		server.operator("adduser bob@chat.example other");
		app = Phone.start();
		ConfigStore.saveValue("DO_NOT_SHOW_TIPS", "1");
	}

	static void awaitState(final int state) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.network.state == state;
			}
		});
	}

	@Test
	public void a_registerNowChecksTheFormAndRegisters() throws Exception {
		Phone.button(Phone.text("REGISTER_NOW"));
		assertTrue(Phone.form() instanceof RegistrationForm);
		Phone.command(Phone.text("OK"));
		assertEquals(Phone.text("PLEASE_INPUT_USERNAME_AND_PASSWORD"), Phone.alert());
		Phone.command(Phone.text("CONTINUE"));
		Phone.type(Phone.text("USERNAME"), "bob");
		Phone.type(Phone.text("PASSWORD"), "secret");
		Phone.type(Phone.text("EMAIL"), "bob@mail.example");
		Phone.command(Phone.text("OK"));
		Phone.awaitDialog("USERNAME_EXISTS");
		Phone.button(Phone.text("OK"));
		// the form again, filled in
		assertTrue(Phone.form() instanceof RegistrationForm);
		Phone.type(Phone.text("USERNAME"), "ann");
		Phone.command(Phone.text("OK"));
		Phone.awaitDialog("REGISTRATION_SUCCEEDED");
		awaitState(1);
		assertTrue(server.isOnline("ann@chat.example"));
		assertEquals("ann@chat.example", app.username);
		assertTrue(app.loginController.visible);
	}

	@Test
	public void b_goOfflineLogsOutAndGoOnlineLogsIn() throws Exception {
		Phone.awaitScreen(app.loginController);
		app.loginController.hideForm();
		Phone.command(Phone.text("GO_OFFLINE"));
		awaitState(0);
		assertEquals("1", ConfigStore.loadValue("OFFLINEMODE"));
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return !server.isOnline("ann@chat.example");
			}
		});
		Phone.command(Phone.text("GO_ONLINE"));
		awaitState(1);
		assertTrue(server.isOnline("ann@chat.example"));
	}
}
