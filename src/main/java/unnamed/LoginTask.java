package unnamed;

import Main.MORANGE;

/**
 * Logs a user in on the server: connects, sends the login, and on success starts the reader and
 * writer threads, reports to the components and sends what was saved while offline. A failed login
 * shows why.
 */
public final class LoginTask implements Runnable {

	private MORANGE app;
	private String user;
	private String password;

	public LoginTask(MORANGE app, String user, String password) {
		this.app = app;
		this.user = user;
		this.password = password;
	}

	public final void run() {
		Communicator network = app.network;
		// state 2: connecting
		network.state = 2;
		app.mainMenu.onUpdate();
		byte result = 4;
		try {
			network.openConnection();
			result = network.login(user, password);
		} catch (Exception e) {
			app.logScreen.logException(e);
		}
		if (result == 0) {
			ConfigStore.saveValue("PASSWORD_" + user, password);
			if (!user.equals(app.username)) app.applyLogin(user, password);
			network.start();
			app.resumeComponents();
			network.sendSaved(user);
			app.mainMenu.onUpdate();
			return;
		}
		network.reset();
		app.mainMenu.onUpdate();
		String message;
		if (result == 2) {
			message = "LOGIN_FAILED";
		} else if (result == 3) {
			message = "DISCONNECTED_BY_MAINTENANCE";
		} else {
			message = "UANBLE_TO_CONNECT_TO_SERVER";
		}
		MainMenu menu = app.mainMenu;
		menu.clearProgress();
		Dialog dialog = menu.showDialog(LocalizedStrings.getString("ERROR"), LocalizedStrings.getString(message), 1);
		// Nobody is logged in yet: once the message is closed, the welcome wizard comes back.
		if (!menu.visible) {
			while (menu.current == dialog) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
			if (menu.current == null) menu.showWelcome();
		}
	}
}
