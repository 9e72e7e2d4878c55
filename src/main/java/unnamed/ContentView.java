package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One component panel of the main menu: its avatar and title, the shared rows it fills, and the
 * calls it gets when a user logs in, goes online or goes offline.
 */
public interface ContentView extends Named {

	/** Opens the stores of the given user. */
	public void openUserStores(String user);

	public void loadFromStore();

	/** Called after a login on the server. */
	public void onLoggedIn();

	/** Called when the connection is gone. */
	public void onDisconnected();

	/** Something new or unread, which makes the indicator blink. */
	public boolean needsAttention();

	/** Not empty. */
	public boolean hasContent();

	public boolean isLoaded();

	public boolean isLoading();

	/** Fills the rows handed over by setItems. */
	public void fillRows();

	public void setItems(Vector rows);

	/** A row of this panel was opened. */
	public void openRow(MenuItem row);

	public Image getAvatar();

	public String getTitle();

	public void showScreen();

}
