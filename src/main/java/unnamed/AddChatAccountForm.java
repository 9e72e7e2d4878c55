/*
 * Collects an account type, username and password, writes them into either the account passed to
 * setAccount or a new ChatAccount, and has that account verified on a background thread. OK calls
 * saveAccount, which checks the input, stores the values, closes the form and starts run. run
 * holds the account's monitor, asks ChatAccountsList to add the account, and waits to be notified.
 * It then shows the result text and, once that dialog is closed, reopens the form unless the
 * status was 0.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * 
 * 添加帐户表单
 * 
 */
public final class AddChatAccountForm extends Screen implements CommandListener, Runnable {

	private ChoiceGroup accountTypeGroup;

	private TextField usernameField;

	private TextField passwordField;

	/**
	 * The account under verification, set by saveAccount just before the thread starts; run uses
	 * it both as its lock and as the object it waits on.
	 */
	private ChatAccount account;

	/**
	 * Account given to setAccount, or null when adding a new one; saveAccount reuses it so an edit
	 * changes that object in place.
	 */
	private ChatAccount editedAccount;

	public AddChatAccountForm() {
		super(LocalizedStrings.getString("ADD_ACCOUNT"));

		addCommand(Screen.okCommand);
		addCommand(Screen.cancelCommand);

		accountTypeGroup = new ChoiceGroup(LocalizedStrings
				.getString("ACCOUNT_TYPE"), Choice.POPUP,
				ChatAccount.types, ChatAccount.icons);
		usernameField = new TextField(LocalizedStrings.getString("USERNAME"),
				null, 100, TextField.SENSITIVE);
		passwordField = new TextField(LocalizedStrings.getString("PASSWORD"),
				null, 50, TextField.SENSITIVE
						| TextField.PASSWORD);
	}

	public static final synchronized AddChatAccountForm newInstance() {
		return new AddChatAccountForm();
	}

	/**
	 * With null only the form is shown, and the fields keep whatever they already hold.
	 */
	public final void setAccount(ChatAccount account) {
		this.editedAccount = account;
		if (account != null) {
			// byte field 0 = account type, string field 0 = username
			accountTypeGroup.setSelectedIndex(account.contact
					.getByte((byte) 0), true);
			setFieldText(usernameField, account.contact
					.getString((byte) 0));
		}
		show();
	}

	public final void show() {
		addItem(accountTypeGroup);
		addItem(usernameField);
		addItem(passwordField);
		super.show();
	}

	public final void run() {
		// wait() is only legal while this thread owns the account's monitor; without the lock it
		// throws IllegalMonitorStateException.
		synchronized (account) {
			((BaseScreen) ChatAccountsList.getInstance()).showWaiting(
					LocalizedStrings.getString("WAITING_FOR_VERIFICATION"),
					null, account);
			ChatAccountsList.getInstance().requestAddAccount(account);
			try {
				// Blocks until the account is notified; an interrupt or other exception is
				// swallowed and the status is read anyway.
				account.wait();
			} catch (Exception ex) {
			}
			// If the waiting screen was cancelled, no result is shown and the form is not
			// reopened.
			if (((BaseScreen) ChatAccountsList.getInstance()).progressCancelled) {
				return;
			}
			// byte field 1 = verification status
			byte status = account.contact.getByte((byte) 1);
			((BaseScreen) ChatAccountsList.getInstance()).clearProgress();
			((BaseScreen) ChatAccountsList.getInstance()).showDialog(
					LocalizedStrings.getString("INFORMATION"),
					Util.getStringAt(ChatAccount.registrationResults, status),
					1, account);
			// Polls every 100 ms so the form reopens only after the user has closed the result
			// dialog.
			while (((BaseScreen) ChatAccountsList.getInstance()).current != null) {
				try {
					Thread.sleep(100L);
				} catch (Exception ex) {
				}
			}
			// Status 0 ends the flow; any other status reopens the form filled with the account's
			// type and username for another attempt.
			switch (status) {
			case 0:
				break;
			default:
				setAccount(account);
			}
		}
	}

	private void saveAccount() {
		byte type = (byte) accountTypeGroup.getSelectedIndex();
		String username = usernameField.getString();
		String password = passwordField.getString();
		// Index 0 of the type list counts as no choice, so only indices from 1 upward pass.
		if (type <= 0) {
			MORANGE.instance.display.setCurrent(new InfoAlert(
					MORANGE.instance,
					LocalizedStrings.getString("PLEASE_SELECT_ACCOUNT_TYPE"),
					navigator));
			return;
		}
		if (StringUtil.isEmpty(username) || StringUtil.isEmpty(password)) {
			MORANGE.instance
					.display
					.setCurrent(new InfoAlert(
							MORANGE.instance,
							LocalizedStrings
									.getString("PLEASE_INPUT_USERNAME_AND_PASSWORD"),
							navigator));
			return;
		}
		account = editedAccount;
		if (account == null) {
			account = new ChatAccount(new ChatContact());
		}
		// string fields: 0 = username, 1 = password; byte field 0 = type
		account.contact.setString((byte) 0, username);
		account.contact.setString((byte) 1, password);
		account.contact.setByte((byte) 0, type);
		// The form closes before verification starts; from here on, progress and result are shown
		// on ChatAccountsList.
		back();
		new Thread(this).start();
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			saveAccount();
		} else if (command == cancelCommand) {
			back();
		}
	}
}
