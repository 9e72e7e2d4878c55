package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen shown while the components load, with the loading step in its status line. Once
 * loading is done it is the last item of the main menu and the About screen.
 */
public final class ProgressScreen extends BaseScreen implements ContentView {

	private static ProgressScreen instance;

	/** Set when all components are loaded. */
	public boolean done;

	private Vector rows;

	public static final synchronized ProgressScreen getInstance() {
		if (instance == null) instance = new ProgressScreen();
		return instance;
	}

	/** The logo, the name and the About entries. */
	public final void drawContent(Graphics g) {
		AboutScreen.getInstance().drawContent(g);
	}

	public final void load() {
	}

	/** After loading, any key leaves. */
	public final boolean onKey(int keyCode) {
		if (done) goBack();
		return true;
	}

	public final String getId() {
		return "About";
	}

	public final String getTitle() {
		return LocalizedStrings.getString("ABOUT");
	}

	public final Image getAvatar() {
		return Resources.getImage(Resources.logoKey);
	}

	public final boolean isLoaded() {
		return done;
	}

	public final boolean isLoading() {
		return !done;
	}

	public final boolean needsAttention() {
		return false;
	}

	public final boolean hasContent() {
		return false;
	}

	public final void setItems(Vector rows) {
		if (rows == null && this.rows != null) MenuItem.resetAll(this.rows);
		this.rows = rows;
	}

	/** The first row shows the name and version. */
	public final void fillRows() {
		if (rows == null) return;
		MenuItem.resetAll(rows);
		MenuItem.itemAt(rows, 0).set(Resources.appName + " " + Resources.appVersion, null, null, this, 0);
	}

	public final void openRow(MenuItem row) {
		showScreen();
	}

	public final void openUserStores(String user) {
	}

	public final void loadFromStore() {
	}

	public final void onLoggedIn() {
	}

	public final void onDisconnected() {
	}
}
