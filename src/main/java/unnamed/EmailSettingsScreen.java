/*
 * Settings form for new-email alerts and the maximum email count. On show, three checkboxes and a
 * numeric field are loaded from EmailScreen's static settings. OK writes them back to EmailScreen
 * and stores each through ConfigStore: the booleans as "1" or "0", and the count as the typed
 * text. Cancel goes back without saving.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class EmailSettingsScreen extends Screen implements CommandListener {

	private ChoiceGroup alertGroup;
	private TextField maxCountField;

	public static final synchronized EmailSettingsScreen create() {
		return new EmailSettingsScreen();
	}

	public EmailSettingsScreen() {
		super(LocalizedStrings.getString("EMAIL_SETTINGS"));
		addCommand(okCommand);
		addCommand(cancelCommand);
		alertGroup = new ChoiceGroup(LocalizedStrings.getString("NEW_EMAIL_ALERT"), Choice.MULTIPLE);
		alertGroup.append(LocalizedStrings.getString("BRING_APP_TO_FOREGROUND"), null);
		alertGroup.append(LocalizedStrings.getString("ENABLE_VIBRATION"), null);
		alertGroup.append(LocalizedStrings.getString("ENABLE_BACKLIGHT"), null);
		// Numeric-only field that holds at most 4 characters.
		maxCountField = new TextField(LocalizedStrings.getString("MAX_EMAIL_COUNT"), String.valueOf(EmailScreen.maxEmailCount), 4, TextField.NUMERIC);
	}

	public final void show() {
		addItem(alertGroup);
		// Indexes follow the append order: 0 foreground, 1 vibration, 2 backlight.
		alertGroup.setSelectedIndex(0, EmailScreen.bringToForeground);
		alertGroup.setSelectedIndex(1, EmailScreen.enableVibration);
		alertGroup.setSelectedIndex(2, EmailScreen.enableBacklight);
		addItem(maxCountField);
		// The field is reset on every show, so an edit abandoned with Cancel does not reappear.
		Screen.setFieldText(maxCountField, String.valueOf(EmailScreen.maxEmailCount));
		super.show();
	}

	private void saveSettings() {
		EmailScreen.bringToForeground = alertGroup.isSelected(0);
		ConfigStore.saveValue(EmailScreen.bringToForegroundKey, (EmailScreen.bringToForeground) ? "1" : "0");
		EmailScreen.enableVibration = alertGroup.isSelected(1);
		ConfigStore.saveValue(EmailScreen.enableVibrationKey, (EmailScreen.enableVibration) ? "1" : "0");
		EmailScreen.enableBacklight = alertGroup.isSelected(2);
		ConfigStore.saveValue(EmailScreen.enableBacklightKey, (EmailScreen.enableBacklight) ? "1" : "0");
		String val = maxCountField.getString();
		// An empty field gives a count of 0 in memory, while the text is stored exactly as typed.
		EmailScreen.maxEmailCount = Integer.parseInt(StringUtil.defaultIfEmpty(val, "0"));
		ConfigStore.saveValue(EmailScreen.maxEmailCountKey, val);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			saveSettings();
			back();

		} else if (c == cancelCommand) {
			back();
		}
	}
}
