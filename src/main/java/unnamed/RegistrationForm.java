/*
 * Collects a username, password and email for account registration. The username is shown without
 * the chat domain suffix and gets it back on submit. Each validation failure shows an InfoAlert
 * and keeps the form. Success closes the menu dialog, leaves the form and starts registration.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class RegistrationForm extends Screen implements CommandListener {

	private MORANGE instance;
	private TextField username;
	private TextField password;
	private TextField email;

	public RegistrationForm(String initialUsername, String initialPassword, String initialEmail) {
		super(LocalizedStrings.getString("ACCOUNT_REGISTRATION"));
		instance = MORANGE.instance;
		addCommand(Screen.okCommand);
		addCommand(Screen.cancelCommand);
		// The suffix is stripped only when it follows at least one character, so "bob" plus the
		// suffix shows as "bob". A username made of only the suffix (index 0) is kept whole.
		int domainIndex = initialUsername.indexOf("@chat.example");
		if (domainIndex > 0)
			initialUsername = initialUsername.substring(0, domainIndex);
		username = new TextField(LocalizedStrings.getString("USERNAME"),
				initialUsername, 50, TextField.NON_PREDICTIVE);
		password = new TextField(LocalizedStrings.getString("PASSWORD"),
				initialPassword, 25, TextField.PASSWORD);
		email = new TextField(LocalizedStrings.getString("EMAIL"),
				initialEmail, 50, TextField.EMAILADDR | TextField.NON_PREDICTIVE);
	}

	/**
	 * The fields are added only after super.show(), not in the constructor.
	 */
	public final void show() {
		super.show();
		addItem(username);
		addItem(password);
		addItem(email);
	}

	/**
	 * Username and email are lowercased but the password is not. Username and password are checked
	 * before email. Example: "Bob" becomes "bob" plus the suffix, and a name already ending in the
	 * suffix is not doubled.
	 */
	public final boolean submit() {
		String usernameValue = username.getString().toLowerCase();
		String passwordValue = password.getString();
		String emailValue = email.getString().toLowerCase();
		if (StringUtil.isEmpty(usernameValue) || StringUtil.isEmpty(passwordValue)) {
			MORANGE.instance.display.setCurrent(new InfoAlert(MORANGE.instance, LocalizedStrings.getString("PLEASE_INPUT_USERNAME_AND_PASSWORD"),
							Screen.navigator));
			return false;
		}
		if (StringUtil.isEmpty(emailValue)) {
			MORANGE.instance.display.setCurrent(new InfoAlert(MORANGE.instance, LocalizedStrings.getString("PLEASE_INPUT_EMAIL_ADDRESS"),
							Screen.navigator));
			return false;
		}
		if (!usernameValue.endsWith("@chat.example"))
			usernameValue = (new StringBuffer()).append(usernameValue)
					.append("@chat.example").toString();
		// The dialog closes and the form goes back before registration starts.
		instance.mainMenu.closeDialog();
		back();
		instance.startRegistration(usernameValue, passwordValue, emailValue);
		return true;
	}

	/**
	 * submit's result is ignored, so the form stays open after a failed check. Commands other than
	 * OK and cancel do nothing.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == Screen.okCommand)
			submit();
		else if (command == Screen.cancelCommand) {
			back();
			instance.mainMenu.showWelcome();
		}
	}

}
