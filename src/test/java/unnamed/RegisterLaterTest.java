package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Main.MORANGE;

import org.junit.Test;

import standin.Server;

/** Register later: a local "!" login, then an unregistered account from the server. */
public class RegisterLaterTest {

	@Test
	public void registerLaterGetsAnAccountThatTheNextStartUses() throws Exception {
		final Server server = Phone.server();
		final MORANGE app = Phone.start();
		Phone.button(Phone.text("REGISTER_LATER"));
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.network.state == 1;
			}
		});
		final String user = ConfigStore.loadValue("UNREGISTERED_USERNAME");
		assertTrue(user.startsWith("!") && server.isOnline(user));
		assertEquals(user, app.username);
		// the next start: Register later again logs in with the saved account
		Phone.command(Phone.text("GO_OFFLINE"));
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return !server.isOnline(user);
			}
		});
		app.username = "";
		app.password = "";
		ConfigStore.saveValue("OFFLINEMODE", "0");
		app.loginUnregistered();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return server.isOnline(user) && user.equals(app.username);
			}
		});
	}
}
