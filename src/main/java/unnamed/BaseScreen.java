package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen drawn on the one shared GameScreenCanvas. It keeps its commands, its title, the screen
 * to go back to and the dialog (current) drawn over it, and turns the canvas's key and pointer
 * events into the hooks its subclasses implement.
 */
public abstract class BaseScreen {

	public static GameScreenCanvas canvas = new GameScreenCanvas();

	/** Set by the canvas on its first paint. */
	public static int screenWidth;
	public static int screenHeight;

	public static Font font = Resources.font;
	public static int fontHeight = Resources.fontHeight;
	public static int fontBaseY = Resources.fontBaseY;
	public static int spacing = 2;

	/** False while the app is blocked, e.g. connecting; the background is then drawn grey. */
	private static boolean backgroundEnabled = true;

	/** Indicators drawn at the top left of every screen; a tap on one calls its dispose(). */
	private static Vector statusIcons = new Vector();

	public String title;
	public Vector commands = new Vector();
	public CommandListener commandListener;

	/** The dialog drawn over this screen, or null. */
	public DialogListener current;

	/** Set when the user cancelled a progress or waiting dialog. */
	public boolean progressCancelled;

	/** Text of the running progress, or null. */
	public String progressText;

	/** How many steps a key does; it grows while the key is held. */
	public int keyRepeatLevel = 1;

	public boolean supportSearch;

	/** Where goBack returns: a BaseScreen, a Displayable, or null for the main menu. */
	public Object previous;

	private String statusText;
	private Dialog progressDialog;
	private int paintedWidth, paintedHeight;

	public abstract void drawContent(Graphics g);

	/** Called each time the screen is put on the canvas. */
	public abstract void load();

	public boolean onKey(int keyCode) {
		return false;
	}

	/** A tap on the screen. */
	public void onTap(int x, int y) {
	}

	public void onSizeChanged() {
	}

	public Image getAvatar() {
		return null;
	}

	public static final void paintBackground(Graphics g) {
		g.setColor(backgroundEnabled ? 0xFFFFFF : 0xE0E0E0);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
	}

	public static final void disableBackground() {
		backgroundEnabled = false;
	}

	public static final void enableBackground() {
		backgroundEnabled = true;
		if (canvas.currentScreen != null) canvas.currentScreen.repaint();
	}

	public static final void addStatusIcon(ImageSource source) {
		if (!statusIcons.contains(source)) statusIcons.addElement(source);
	}

	public void paint(Graphics g) {
		if (paintedWidth != screenWidth || paintedHeight != screenHeight) {
			paintedWidth = screenWidth;
			paintedHeight = screenHeight;
			onSizeChanged();
		}
		paintBackground(g);
		drawContent(g);
		g.setFont(font);
		if (!StringUtil.isEmpty(statusText)) {
			int w = font.stringWidth(statusText);
			int y = screenHeight - fontHeight;
			g.setColor(0xFFFFFF);
			g.fillRect((screenWidth - w) / 2, y, w, fontHeight);
			g.setColor(0x888888);
			g.drawString(statusText, (screenWidth - w) / 2, y, Graphics.TOP | Graphics.LEFT);
		}
		int x = 1;
		for (int i = 0; i < statusIcons.size(); i++) {
			Image icon = ((ImageSource) statusIcons.elementAt(i)).getImage();
			if (icon != null) {
				g.drawImage(icon, x, 1, Graphics.TOP | Graphics.LEFT);
				x += icon.getWidth() + 1;
			}
		}
		DialogListener dialog = current;
		if (dialog != null) dialog.drawContent(g);
	}

	/** The status line drawn at the bottom, or null for none. */
	public void setText(String text) {
		statusText = text;
		repaint();
	}

	public final void repaint() {
		canvas.repaint();
	}

	public final int getGameAction(int keyCode) {
		return canvas.getGameAction(keyCode);
	}

	public final int getWidth() {
		return screenWidth;
	}

	public final int getHeight() {
		return screenHeight;
	}

	public final boolean isShown() {
		return canvas.isCurrent(this);
	}

	// commands

	public final Vector getActiveItems() {
		return commands;
	}

	public void addCommand(Command command) {
		if (command == null || commands.contains(command)) return;
		commands.addElement(command);
		if (canvas.currentScreen == this) canvas.addCommand(command);
	}

	public void removeCommand(Command command) {
		if (command == null) return;
		commands.removeElement(command);
		if (canvas.currentScreen == this) canvas.removeCommand(command);
	}

	public final void setCommandListener(CommandListener listener) {
		commandListener = listener;
	}

	public void setTitle(String title) {
		this.title = title;
		if (canvas.currentScreen == this) canvas.setTitle(title);
	}

	// navigation

	/** Shows this screen; goBack then returns to what was shown before. */
	public void showScreen() {
		Object shown = canvas.isShowing() ? (Object) canvas.currentScreen : MORANGE.instance.display.getCurrent();
		if (shown != this) previous = shown;
		display(1);
	}

	/** Shows this screen; goBack then returns to returnTo (null: the main menu). */
	public final void showScreenWith(Object returnTo) {
		previous = returnTo;
		display(1);
	}

	private void display(int effect) {
		canvas.setScreen(this, canvas.currentScreen == this ? 0 : effect);
		MORANGE.instance.display.setCurrent(canvas);
	}

	public void goBack() {
		returnToPrevious();
	}

	public final void returnToPrevious() {
		Object back = previous;
		if (back instanceof BaseScreen && back != this) {
			((BaseScreen) back).display(2);
		} else if (back instanceof Displayable) {
			MORANGE.instance.display.setCurrent((Displayable) back);
		} else if (back instanceof Screen) {
			Screen.navigator.show((Screen) back);
		} else if (this != MORANGE.instance.mainMenu) {
			((BaseScreen) MORANGE.instance.mainMenu).display(2);
		}
	}

	/** Called by the canvas when it shows this screen. */
	public final void refreshView() {
		load();
	}

	// keys and pointer, as the canvas routes them

	public final void onKeyPressed(int keyCode) {
		keyRepeatLevel = 1;
		dispatchKey(keyCode);
	}

	public final void onKeyRepeat(int keyCode) {
		if (keyRepeatLevel < 3) keyRepeatLevel++;
		dispatchKey(keyCode);
	}

	public final void resetRepeat(int keyCode) {
		keyRepeatLevel = 1;
	}

	private void dispatchKey(int keyCode) {
		DialogListener dialog = current;
		if (dialog != null) {
			dialog.onKey(keyCode);
		} else {
			onKey(keyCode);
		}
		repaint();
	}

	/** Pointer pressed. */
	public void onPointerPressed(int x, int y) {
		DialogListener dialog = current;
		if (dialog != null) dialog.onPointerPressed(x, y);
	}

	/** Pointer dragged. */
	public final void onPointerDragged(int x, int y) {
		onPointerPressed(x, y);
	}

	/** Pointer released: a tap on the dialog, an indicator or the screen. */
	public final void onPointerReleased(int x, int y) {
		DialogListener dialog = current;
		if (dialog != null) {
			dialog.onPointerReleased(x, y);
			return;
		}
		int left = 1;
		for (int i = 0; i < statusIcons.size(); i++) {
			ImageSource source = (ImageSource) statusIcons.elementAt(i);
			Image icon = source.getImage();
			if (icon != null) {
				if (Util.contains(x, y, left, 1, icon.getWidth(), icon.getHeight())) {
					source.dispose();
					return;
				}
				left += icon.getWidth() + 1;
			}
		}
		onTap(x, y);
		repaint();
	}

	// dialogs

	public final void setCurrent(DialogListener dialog) {
		current = dialog;
		repaint();
	}

	/** Called when a dialog over this screen closed: the screen's commands are shown again. */
	public final void restoreCommands() {
		if (canvas.currentScreen == this) canvas.attachCommands();
	}

	/** Closes the dialog shown over this screen. */
	public final void closeDialog() {
		DialogListener dialog = current;
		if (dialog instanceof Dialog) ((Dialog) dialog).dismiss();
	}

	/**
	 * A dialog with the buttons of the mask (1 OK, 2 Cancel, 4 Yes, 8 No, 16 Not again, 32 Hide);
	 * the buttons carry data and go to this screen's commandAction. Without buttons it closes by
	 * itself.
	 */
	public final Dialog showDialog(String title, String message, int buttons, Object data) {
		Dialog dialog = new Dialog(this);
		dialog.show(title, StringUtil.nullToEmpty(message), 0, buttons, data, null, null);
		return dialog;
	}

	public final Dialog showDialog(String title, String message, int buttons) {
		return showDialog(title, message, buttons, null);
	}

	/** A dialog with the given buttons, whose commands go to listener. */
	public final void showWizard(String title, String message, CommandListener listener, Vector buttons, int style) {
		new Dialog(this).show(title, StringUtil.nullToEmpty(message), style, 0, null, listener, buttons);
	}

	/** A progress dialog until clearProgress. */
	public final void showProgress(String text) {
		progressCancelled = false;
		progressText = text;
		progressDialog = new Dialog(this);
		progressDialog.show(text, "", 1, 0, null, null, null);
	}

	/** A progress dialog whose bar follows what source reads. */
	public final void showProgress(String text, Communicator source) {
		showProgress(text);
		source.handleResult(progressDialog);
	}

	/**
	 * A progress dialog with Cancel; Cancel sets progressCancelled and notifies lock (a kind 4 command
	 * with lock as its data).
	 */
	public final void showWaiting(String title, String message, Object lock) {
		progressCancelled = false;
		progressText = title;
		progressDialog = new Dialog(this);
		progressDialog.show(title, StringUtil.nullToEmpty(message), 1, 2, lock, null, null);
	}

	public final void setProgressText(String text) {
		progressText = text;
		Dialog dialog = progressDialog;
		if (dialog != null && current == dialog) {
			dialog.title = text;
			repaint();
		}
	}

	public final void clearProgress() {
		progressText = null;
		Dialog dialog = progressDialog;
		progressDialog = null;
		if (dialog != null) dialog.dismiss();
	}

	/** Makes room for an alert: a running progress is closed. */
	public final void prepareForAlert() {
		clearProgress();
	}

	/** True when logged in on the server; otherwise says so and returns false. */
	public final boolean checkOnline() {
		if (MORANGE.instance.network.state == 1) return true;
		showDialog(LocalizedStrings.getString("INFORMATION"), LocalizedStrings.getString("YOU_ARE_OFFLINE"), 1);
		return false;
	}
}
