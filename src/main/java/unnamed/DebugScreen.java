/*
 * Provides a log and diagnostics screen. A timer rewrites one status line every 500 ms with free
 * heap and the incoming and outgoing byte counts from MORANGE.instance.network. Log lines are
 * echoed to standard output and appended to the screen. The Info command builds a separate screen
 * listing system properties, display and font data and each record store's statistics. The timer
 * task reaches the shared status buffer through the static getStatusBuffer accessor.
 */
package unnamed;

import Main.MORANGE;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

public final class DebugScreen extends AppController {

	private Timer timer;
	private StringBuffer statusBuffer = new StringBuffer();
	private Command gc = new Command("GC", 1, 0);
	private Command info = new Command("Info", 1, 1);
	private Command clear = new Command("Clear", 1, 2);

	public DebugScreen() {
		super.addCommand(this.gc);
		super.addCommand(this.info);
		super.addCommand(this.clear);

		this.timer = new Timer();

		// refreshes the memory and traffic status line twice a second
		TimerTask task = new TimerTask() {

			// Does nothing while the screen is hidden; otherwise the one reused buffer is emptied
			// and refilled as [free/iIN/oOUT], for example [120000/i512/o64].
			public final void run() {

				if (!DebugScreen.this.isShown()) {
					return;
				}

				DebugScreen.getStatusBuffer(DebugScreen.this).delete(0,
						DebugScreen.getStatusBuffer(DebugScreen.this).length());
				DebugScreen.getStatusBuffer(DebugScreen.this).append("[").append(
						Runtime.getRuntime().freeMemory()).append("/");
				DebugScreen.getStatusBuffer(DebugScreen.this).append("i").append(
						MORANGE.instance.network.getInBytes()).append("/");
				DebugScreen.getStatusBuffer(DebugScreen.this).append("o").append(
						MORANGE.instance.network.getOutBytes()).append("]");

				DebugScreen.this
						.setText(DebugScreen.getStatusBuffer(DebugScreen.this)
								.toString());
				DebugScreen.this.repaint();
			}
		};

		this.timer.schedule(task, 0, 500);
	}

	public final void logException(Exception e) {
		log(e.toString());
	}

	/**
	 * The size check runs before appending, so the list grows to 51 lines and the next message
	 * clears it and becomes the only line.
	 */
	public final void log(String msg) {

		System.out.println(msg);

		if (super.lines.size() > 50) {
			super.clearLines();
		}

		super.addText(msg);
	}

	public final void load() {
	}

	public final void commandAction(Command c, Displayable d) {

		if (c == this.gc) {
			Runtime.getRuntime().gc();
			return;
		}

		if (c == this.clear) {

			super.clearLines();
			return;
		}

		// Builds a new AppController instead of writing into this screen, so the log lines stay as
		// they are.
		if (c == this.info) {

			AppController s = new AppController();
			s.clearLines();
			s.addText("Platform: "
					+ System.getProperty("microedition.platform"));
			s.addText("Configuration: "
					+ System.getProperty("microedition.configuration"));
			s.addText("Profiles: "
					+ System.getProperty("microedition.profiles"));
			s.addText("Encoding: "
					+ System.getProperty("microedition.encoding"));
			s.addText("Locale: " + System.getProperty("microedition.locale"));
			s.addText("Battery: " + System.getProperty("batterylevel"));
			s.addText("MSISDN: " + System.getProperty("MSISDN"));
			s.addText("CellID: " + System.getProperty("CellID"));
			s.addText("IMEI: " + System.getProperty("IMEI"));
			s.addText("Alpha: " + MORANGE.instance.display.numAlphaLevels());
			s.addText("FontBaseY: " + Resources.fontBaseY);
			s.addText("TotalMemory: " + Runtime.getRuntime().totalMemory());

			String[] names = RecordStore.listRecordStores();
			// null when the application has no record stores
			if (names == null) {
				names = new String[0];
			}
			s.addText("Stores: " + names.length);
			s.addBlank();
			for (int i = 0; i < names.length; ++i) {

				// Stores are opened without being created. Any exception for a store silently ends
				// that store's lines, and the numbering still follows its position in the name
				// list.
				try {
					RecordStore rs = RecordStore.openRecordStore(names[i],
							false);
					if (rs != null) {
						s.addText((i + 1) + " " + names[i]);
						s.addText("NumRec: " + rs.getNumRecords());
						s.addText("StoreSize: " + rs.getSize());
						s.addText("SizeToGrow: " + rs.getSizeAvailable());
						s.addBlank();
						rs.closeRecordStore();
					}
				} catch (Exception e) {
				}
			}

			s.showScreen();
			return;
		}

		if (c == AppController.backCommand) {
			this.goBack();
			return;
		}

		// Commands not handled here go to the parent's handler.
		super.commandAction(c, d);
	}

	public final void goBack() {
		this.returnToPrevious();
	}

	/**
	 * Static accessor through which the anonymous timer task reaches the private buffer.
	 */
	public static final StringBuffer getStatusBuffer(DebugScreen screen) {
		return screen.statusBuffer;
	}
}
