/*
 * Settings form with three chat checkboxes. On show, their states are loaded from
 * ChatAccountsList's static flags. OK copies the states back into those flags and stores each
 * through ConfigStore; Cancel leaves both unchanged and goes back.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ChatSettingsScreen extends Screen implements CommandListener {

	private ChoiceGroup optionsGroup;

	public static final synchronized ChatSettingsScreen create() {
		return new ChatSettingsScreen();
	}

	public ChatSettingsScreen() {
		super(LocalizedStrings.getString("CHAT_SETTINGS"));
		addCommand(okCommand);
		addCommand(cancelCommand);
		optionsGroup = new ChoiceGroup("", Choice.MULTIPLE);
		optionsGroup.append(LocalizedStrings.getString("ENABLE_VIBRATION"), null);
		optionsGroup.append(LocalizedStrings.getString("AUTO_LOGIN"), null);
		optionsGroup.append(LocalizedStrings.getString("SAVE_CHAT_HISTORY"), null);
	}

	public final void show() {
		addItem(optionsGroup);
		// Indexes follow the append order in the constructor: 0 vibration, 1 auto login, 2 saved
		// history.
		optionsGroup.setSelectedIndex(0, ChatAccountsList.vibrateEnabled);
		optionsGroup.setSelectedIndex(1, ChatAccountsList.autoLogin);
		optionsGroup.setSelectedIndex(2, ChatAccountsList.saveHistory);
		super.show();
	}

	private void saveSettings() {
		ChatAccountsList.vibrateEnabled = optionsGroup.isSelected(0);
		// Each flag is set in memory first and then stored as the string "1" or "0" under its
		// ChatAccountsList key.
		ConfigStore.saveValue(ChatAccountsList.vibrateKey, ChatAccountsList.vibrateEnabled ? "1" : "0");
		ChatAccountsList.autoLogin = optionsGroup.isSelected(1);
		ConfigStore.saveValue(ChatAccountsList.autoLoginKey, ChatAccountsList.autoLogin ? "1" : "0");
		ChatAccountsList.saveHistory = optionsGroup.isSelected(2);
		ConfigStore.saveValue(ChatAccountsList.saveHistoryKey, ChatAccountsList.saveHistory ? "1" : "0");
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			// Settings are written before leaving the screen; the cancel branch skips this, so
			// nothing is stored.
			saveSettings();
			back();
		} else if (c == cancelCommand) {
			back();
		}
	}
}
