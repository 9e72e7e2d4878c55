/*
 * Screen with a single auto-login checkbox. Showing it reads the stored DEFAULT_USER and ticks the
 * box when that name equals the current session username, ignoring case. OK stores the current
 * username as DEFAULT_USER when the box is ticked, or an empty string when it is not, then returns
 * to the previous screen. Cancel returns without saving.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class SettingsForm extends Screen implements CommandListener {
    private ChoiceGroup autoLoginChoice;

    public SettingsForm() {
        super(LocalizedStrings.getString("SETTINGS"));

        addCommand(Screen.okCommand);
        addCommand(Screen.cancelCommand);

        autoLoginChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        autoLoginChoice
                .append(LocalizedStrings.getString("AUTO_LOGIN"), null);
    }

    public final static synchronized SettingsForm create() {

        return new SettingsForm();
    }

    public final void show() {

        String currentUser = ConfigStore.loadValue("DEFAULT_USER");
        ConfigStore.loadValue("PASSWORD" + "_" + currentUser);

        if (StringUtil.compareIgnoreCase(currentUser,
                MORANGE.instance.username) == 0) {
            autoLoginChoice.setSelectedIndex(0, true);
        }
        addItem(autoLoginChoice);
        super.show();
    }

    private void saveSettings() {

        // Unticking stores an empty string rather than removing the key, so the next show compares
        // the username against an empty name.
        ConfigStore.saveValue("DEFAULT_USER",
                autoLoginChoice.isSelected(0) ?
                        MORANGE.instance.username : "");
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == Screen.okCommand) {
            saveSettings();
            back();
        } else if (c == Screen.cancelCommand) {
            back();
        }
    }
}
