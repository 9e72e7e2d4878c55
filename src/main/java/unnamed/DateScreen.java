/*
 * Shows a date picker whose OK command passes the chosen date, as milliseconds, to a TimeListener
 * and then goes back. Callers get a screen from newInstance and then call showDate with a start
 * time and a listener. Back leaves without calling the listener, and Today resets the field to
 * now.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;

public final class DateScreen extends Screen implements CommandListener {

	private DateField dateField;
	private Command todayCommand = new Command(LocalizedStrings
			.getString("TODAY"), 1, 2);
	private TimeListener listener;

	public DateScreen() {
		super(LocalizedStrings.getString("SELECT_A_DATE"));

		super.addCommand(todayCommand);
		super.addCommand(Screen.okCommand);
		super.addCommand(Screen.backCommand);

		this.dateField = new DateField(null, DateField.DATE);
	}

	public final static synchronized DateScreen newInstance() {
		return new DateScreen();
	}

	/**
	 * A time of -1 starts the field at the current moment. showDate must run before OK is pressed,
	 * because OK calls the stored listener.
	 */
	public final void showDate(long time, TimeListener listener) {
		super.addItem(this.dateField);
		this.listener = listener;

		if (time == -1) {
			this.dateField.setDate(new Date());
		} else {
			this.dateField.setDate(new Date(time));
		}
		super.show();
	}

	public final void commandAction(Command c, Displayable d) {

		if (c == Screen.okCommand) {
			this.listener.onTime(this.dateField.getDate().getTime());
			this.listener = null;
			super.back();
			return;
		}

		if (c == Screen.backCommand) {
			super.back();
			return;
		}

		if (c == this.todayCommand) {
			this.dateField.setDate(new Date());
			return;
		}
	}
}
