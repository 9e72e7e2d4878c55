/*
 * Callbacks a screen's current dialog provides: pointer and key handlers returning booleans,
 * drawing, and refresh.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface DialogListener {
	public abstract boolean onPointerPressed(int x, int y);

	public abstract boolean onPointerReleased(int x, int y);

	public abstract boolean onKey(int keyCode);

	public abstract void drawContent(Graphics g);

	public abstract void refresh();
}
