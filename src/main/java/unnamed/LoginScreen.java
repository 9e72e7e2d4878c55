/*
 * Login form that restores the last username and the SSL choice, checks that both credentials are
 * filled in, and stores the login options in ConfigStore. It then starts the login on a new thread
 * once the main menu is shown. A username without '@' gets a fixed domain suffix before it is
 * saved or used as a key, and the suffix is removed again for display. Edits to the username
 * update the form as the user types: a special name adds a Debug command, and a stored password
 * for the user adds a work-offline choice.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class LoginScreen extends Screen implements CommandListener, ItemStateListener, Runnable {

	private Command debugCommand;

	private MORANGE midlet;
	private TextField usernameField, passwordField;
	private ChoiceGroup optionsGroup;

	/**
	 * Handed from submitLogin to run on the new thread; both are set before the thread starts.
	 */
	private String pendingUser;
	private String pendingPassword;

	public LoginScreen() {
		super(Resources.appName);
		midlet = MORANGE.instance;
		// Added to the form only while itemStateChanged sees the special username.
		debugCommand =  new Command("Debug", Command.SCREEN, 0);

		addCommand(okCommand);
		addCommand(cancelCommand);
		usernameField = new TextField(LocalizedStrings.getString("USERNAME"), null, 50, TextField.ANY | TextField.NON_PREDICTIVE);
		passwordField = new TextField(LocalizedStrings.getString("PASSWORD"), "", 25, TextField.PASSWORD | TextField.NON_PREDICTIVE);
		optionsGroup = new ChoiceGroup("", Choice.MULTIPLE);
		optionsGroup.append(LocalizedStrings.getString("AUTO_LOGIN"), null);
		optionsGroup.append(LocalizedStrings.getString("SECURE_CONNECTION"), null);
	}

	public final void show() {
		super.show();
		addItem(usernameField);
		addItem(passwordField);
		addItem(optionsGroup);

		String lastUser = ConfigStore.loadValue("LAST_USER");
		// Stored names carry the domain suffix; it is stripped for display, and submitLogin adds
		// it back.
		lastUser = StringUtil.removeSuffix(lastUser, "@chat.example");

		setFieldText(usernameField, lastUser);
		setFieldText(passwordField, "");

		// Auto login is checked on every show, whatever was stored; SSL is checked only when the
		// stored value is "1".
		optionsGroup.setSelectedIndex(0, true);
		if (ConfigStore.loadValue("USESSL").equals("1")) {
			optionsGroup.setSelectedIndex(1, true);
		}

		// Called directly because MIDP does not notify item listeners of changes made in code, so
		// the Debug command and the offline choice must be synced by hand.
		itemStateChanged(usernameField);
	}

	/**
	 * Polls every 100 ms off the UI thread until mainMenu is on screen. If it never
	 * appears, this thread never exits.
	 */
	public final void run() {
		// wait until the login controller is on screen before logging in
		while (!midlet.mainMenu.isShown()) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {}
		}
		midlet.login(pendingUser, pendingPassword);
	}

	public final boolean submitLogin() {
		// Lowercased so it matches the key format itemStateChanged uses to look up stored
		// passwords.
		String username = usernameField.getString().toLowerCase();
		String password = passwordField.getString();
		if (StringUtil.isEmpty(username)
				|| StringUtil.isEmpty(password)) {
			MORANGE.instance.display.setCurrent(new InfoAlert(MORANGE.instance, LocalizedStrings.getString("PLEASE_INPUT_USERNAME_AND_PASSWORD"), Screen.navigator));
			return false;
		}
		if (username.indexOf('@') < 0) {
			username = username + "@chat.example";
		}
		ConfigStore.saveValue("LAST_USER", username);
		if (optionsGroup.isSelected(0)) {
			ConfigStore.saveValue("DEFAULT_USER", username);
		} else {
			ConfigStore.saveValue("DEFAULT_USER", "");
		}
		if (optionsGroup.isSelected(1)) {
			ConfigStore.saveValue("USESSL", "1");
		} else {
			ConfigStore.saveValue("USESSL", "0");
		}
		// The offline choice exists only while the group has a third entry; without it, offline
		// mode is stored as "0".
		if (optionsGroup.size() > 2 && optionsGroup.isSelected(2)) {
			ConfigStore.saveValue("OFFLINEMODE", "1");
		} else {
			ConfigStore.saveValue("OFFLINEMODE", "0");
		}

		// The credentials are stored and the form is left before the thread starts; run then polls
		// until mainMenu is shown before calling login.
		pendingUser = username;
		pendingPassword = password;
		back();
		new Thread(this).start();
		return true;
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			submitLogin();

		} else if (c == cancelCommand) {
			back();
			midlet.mainMenu.showWelcome();

		} else if (c == debugCommand) {
			midlet.logScreen.showScreen();
		}
	}

	public final void itemStateChanged(Item item) {
		if (item == usernameField) {
			String uid = usernameField.getString();
			if ("#debug#".equals(uid)) {
				addCommand(debugCommand);
			} else {
				removeCommand(debugCommand);
			}
			if (!StringUtil.isEmpty(uid)) {
				String password;
				// The key is the user name as submitLogin stores it: lower case, with the suffix.
				uid = uid.toLowerCase();
				if (uid.indexOf('@') < 0) {
					uid += "@chat.example";
				}
				// A stored password for this user adds the offline choice, and only once, so the
				// group never grows past 3. Without one, the third choice is removed. A blank
				// username changes nothing.
				if (!StringUtil.isEmpty(password = ConfigStore.loadValue("PASSWORD_" + uid))) {
					if (optionsGroup.size() < 3) {
						optionsGroup.append(LocalizedStrings.getString("WORK_OFFLINE"), null);
					}
				} else {
					if (optionsGroup.size() == 3) {
						optionsGroup.delete(2);
					}
				}
			}
		}
	}
}
