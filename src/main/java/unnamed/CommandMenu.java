/*
 * Draws and drives an on-canvas command menu for GameScreenCanvas. A left soft key opens a pop-up
 * list of commands, and a right soft key is bound to the last command in the list. Commands are
 * kept in priority order, with the widest label and the summed row height cached for layout.
 * paintMenu both paints and, when given a null Graphics, hit-tests a point, so the pointer
 * handlers share the paint layout. Key and pointer handlers change menuOpen and selectedIndex, and
 * fireSelected closes the menu and passes the chosen command to the current screen's
 * commandAction.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Soft-key bar and pop-up command menu. items stay sorted by ascending priority. Separators are
 * drawn as 3-pixel separator rows instead of labels.
 */
public final class CommandMenu {
	/**
	 * Shared by every instance: it is repainted after state changes, and its currentScreen
	 * receives fired commands, so it must be assigned before any menu method runs.
	 */
	public static GameScreenCanvas canvas;

	private Vector items = new Vector();
	/**
	 * maxLabelWidth is the widest label added, never under 40. totalHeight is the sum of row
	 * heights (3 for separators, fontHeight otherwise) and sizes the pop-up. Only setCommands
	 * resets them.
	 */
	private int maxLabelWidth, totalHeight;
	private boolean menuOpen = false;
	/**
	 * -1 means no row is highlighted; openMenu sets it to 0 and closeMenu back to -1.
	 */
	private int selectedIndex = -1;

	/**
	 * Soft-key hit boxes are recorded by drawSoftKeys while painting and read by
	 * handlePointerReleased. They keep their last painted values when a key is not drawn.
	 */
	public int softKeyLeftX, softKeyLeftY, softKeyLeftWidth, softKeyLeftHeight;
	public int softKeyRightX, softKeyRightY, softKeyRightWidth, softKeyRightHeight;

	/**
	 * When false, the closed menu's soft keys are not drawn; toggleVisible flips it.
	 */
	public boolean visible = true;

	public static final int getReservedHeight() {
		return 0;
	}

	public CommandMenu() {
	}

	/**
	 * Rebuilds from scratch: clears the items and cached sizes, then re-adds each command through
	 * addCommand so that order and sizes are recomputed. A null vector leaves the menu empty.
	 */
	public final synchronized void setCommands(Vector commands) {
		items.removeAllElements();
		maxLabelWidth = 0;
		totalHeight = 0;
		if (commands != null) {
			for (int i = 0; i < commands.size(); i++) {
				Command c = (Command)commands.elementAt(i);
				addCommand(c);
			}
		}
		canvas.repaint();
	}

	public final synchronized void removeCommand(Command cmd) {
		// Height is reduced only when the command was actually in the list.
		if (items.removeElement(cmd)) {
			totalHeight -= (IconCommand.isSeparator(cmd)) ? 3 : Resources.fontHeight;
		}
	}

	public final synchronized void addCommand(Command cmd) {
		// Null and already present commands are ignored, so each command appears once and its
		// height is counted once.
		if ((cmd == null) || items.contains(cmd)) {
			return;
		}
		int txtw = Resources.font.stringWidth(cmd.getLabel());
		if (txtw > maxLabelWidth) {
			maxLabelWidth = txtw;
		}
		// Width floor: with labels 25 and 30 pixels wide the menu is still 40 wide, and 44 with
		// padding.
		if (maxLabelWidth < 40) {
			maxLabelWidth = 40;
		}

		totalHeight += (IconCommand.isSeparator(cmd)) ? 3 : Resources.fontHeight;

		// A priority strictly above the last item's goes at the end; otherwise the command is
		// inserted before the first item with a higher value, so equal priorities keep insertion
		// order. Example: priorities 1,3,3 plus a new 3 gives 1,3,3,3, and a new 2 gives 1,2,3,3.
		if (items.isEmpty() || (((Command)items.elementAt(items.size() - 1)).getPriority() < cmd.getPriority())) {
			items.addElement(cmd);
			return;
		}
		// insert in sorted order
		for (int i = 0; i < items.size(); i++) {
			Command c = (Command)items.elementAt(i);
			if (c.getPriority() > cmd.getPriority()) {
				items.insertElementAt(cmd, i);
				return;
			}
		}
		items.addElement(cmd);
	}

	public final void toggleVisible() {
		visible = !visible;
		canvas.repaint();
	}

	/**
	 * A gray copy offset 2 pixels right and down is painted first, so it shows as a shadow behind
	 * the colored button.
	 */
	private void drawButton(Graphics g, int x, int y, int width, int height, int color) {
		g.setColor(0x00BBBBBB);
		g.fillRoundRect(x + 2, y + 2, width, height, Resources.cornerArc, Resources.cornerArc);
		g.setColor(color);
		g.fillRoundRect(x, y, width, height, Resources.cornerArc, Resources.cornerArc);
	}

	private void drawSoftKeys(Graphics g) {
		Font f = g.getFont();
		int ht = f.getHeight();
		// Both soft keys sit on the bottom text row of the clip area.
		int y = g.getClipHeight() - ht;

		// left soft key
		if (menuOpen || !items.isEmpty()) {
			// The left key reads SELECT while the menu is open and MENU while it is closed; it is
			// drawn only when the menu is open or has items.
			String label = menuOpen ? LocalizedStrings.getString("SELECT") : LocalizedStrings.getString("MENU");
			softKeyLeftX = 2;
			softKeyLeftY = y;
			softKeyLeftWidth = f.stringWidth(label) + 4;
			softKeyLeftHeight = ht;
			if (!StringUtil.isEmpty(label)) {
				drawButton(g, softKeyLeftX, softKeyLeftY,
						softKeyLeftWidth, softKeyLeftHeight,
						Resources.colorSecondary);
				g.setColor(0);
				g.drawString(label, softKeyLeftX + 2, softKeyLeftY + Resources.fontBaseY, 0);
			}
		}

		// right soft key
		Command lastItem = items.isEmpty() ? (Command)null : 
			(Command)items.elementAt(items.size() - 1);
		// The right key is hidden on mainMenu unless the menu is open. Its label is the
		// last, highest-priority-value command.
		if (menuOpen || canvas.currentScreen != MORANGE.instance.mainMenu) {
			String label = menuOpen ? LocalizedStrings.getString("CANCEL") : (lastItem == null ? "" : lastItem.getLabel());
			// Right-aligned with 2 px margin, 4 px padding and 1 more: a 30-pixel label on a
			// 176-pixel clip starts at x 139.
			softKeyRightX = g.getClipWidth() - 2 - 4 - 1 - f.stringWidth(label);
			softKeyRightY = y;
			softKeyRightWidth = f.stringWidth(label) + 4;
			softKeyRightHeight = ht;
			if (!StringUtil.isEmpty(label)) {
				drawButton(g, softKeyRightX, softKeyRightY,
						softKeyRightWidth, softKeyRightHeight,
						Resources.colorSecondary);
				g.setColor(0);
				g.drawString(label, softKeyRightX + 2, softKeyRightY + Resources.fontBaseY, 0);
			}
		}
	}

	public final void paint(Graphics g) {
		paintMenu(g, -1, -1);
	}

	/**
	 * Walks the same row layout for drawing and hit testing: with g null nothing is drawn, but the
	 * index of the row holding (px, py) is still found. Returns -1 when the menu is empty or
	 * closed, or when no row contains the point; paint passes -1,-1.
	 */
	public final synchronized int paintMenu(Graphics g, int px, int py) {
		if (items.isEmpty()) {
			return -1;
		}

		Font f = Resources.font;
		int ht = Resources.fontHeight;
		int ow = maxLabelWidth + 4;
		int oh = totalHeight + 4;
		int ox = 2;
		// The pop-up sits just above the soft-key row: with screen height 220, font height 16 and
		// totalHeight 48, oh is 52 and oy is 152.
		int oy = GameScreenCanvas.screenHeight - oh - ht;
		if (g != null) {
			g.setFont(f);
		}
		if (!menuOpen) {
			if (visible && (g != null)) {
				drawSoftKeys(g);
			}
			return -1;
		}
		// When currentScreen.current is null, the background is repainted. Except on the progress
		// and main menu screens, the screen's avatar, or else the main menu's current item's
		// avatar, is centered behind the pop-up.
		if ((g != null) && (canvas.currentScreen.current == null)) {
			BaseScreen.paintBackground(g);
			if ((canvas.currentScreen != ProgressScreen.getInstance())
					&& (canvas.currentScreen != MORANGE.instance.mainMenu)) {
				Image img = canvas.currentScreen.getAvatar();
				if (img == null && MORANGE.instance.mainMenu.currentItem() != null) {
					img = MORANGE.instance.mainMenu.currentItem().getAvatar();
				}
				if (img != null) {
					g.drawImage(img, (GameScreenCanvas.screenWidth - img.getWidth()) / 2, (GameScreenCanvas.screenHeight - img.getHeight()) / 2, 0);
				}
			}
		}
		if (g != null) {
			drawButton(g, ox, oy, ow, oh, Resources.colorSecondary);
		}
		int xoy = 0;
		int dch = -1;
		// Rows start 2 px inside the frame, which matches the 4 px added to oh.
		oy += 2;
		for (int i = 0; i < items.size(); i++) {
			Command c = (Command)items.elementAt(i);
			int cht = IconCommand.isSeparator(c) ? 3 : ht;
			// Separator rows can be hit as well; fireSelected ignores them later.
			if (Util.contains(px, py, ox, oy, ow, cht)) {
				dch = i;
			}
			if (i == selectedIndex) {
				if (g != null) {
					g.setColor(Resources.colorPrimary);
					g.fillRect(ox, oy, ow, cht);
				}
			}
			if (g != null) {
				if (IconCommand.isSeparator(c)) {
					g.setColor(0xFFFFFF);
					g.drawLine(ox, oy + 1, ox + ow - 2, oy + 1);
				} else {
					g.setColor(0);
					g.drawString(c.getLabel(), ox + 2, oy + Resources.fontBaseY, 0);
				}
			}
			// Advances by the same per-row height that totalHeight summed, so the rows fill the
			// frame exactly.
			oy += cht;
		}

		if (g != null) {
			drawSoftKeys(g);
		}

		return dch;
	}

	/**
	 * Checks the right key first, then the left key, then the open pop-up. An open menu consumes
	 * every release and closes when the tap misses all rows. Returns false only when the menu is
	 * closed and neither soft key was hit.
	 */
	public final boolean handlePointerReleased(int x, int y) {
		if (Util.contains(x, y, softKeyRightX, softKeyRightY, softKeyRightWidth, softKeyRightHeight)) {
			if (menuOpen) {
				closeMenu();
			} else {
				// With the menu closed, the right key runs the last command directly, except on
				// mainMenu, where that key is not drawn.
				if (!items.isEmpty() && (canvas.currentScreen != MORANGE.instance.mainMenu)) {
					setSelected(items.size() - 1);
					fireSelected();
				}
			}
			return true;
		}
		if (Util.contains(x, y, softKeyLeftX, softKeyLeftY, softKeyLeftWidth, softKeyLeftHeight)) {
			if (menuOpen) {
				fireSelected();
			} else {
				openMenu();
			}
			return true;
		}
		if (menuOpen) {
			int i = paintMenu(null, x, y);
			if (i >= 0) {
				setSelected(i);
				fireSelected();
			} else {
				closeMenu();
			}
			// return true, even if not a highlightable item
			return true;
		}
		return false;
	}

	public final boolean handlePointerDragged(int x, int y) {
		if (menuOpen) {
			int i = paintMenu(null, x, y);
			if (i >= 0) {
				setSelected(i);
			} else {
				// -255 clears the highlight instead of wrapping, so dragging off the list leaves
				// no row selected.
				setSelected(-255);
			}
			// return true, even if no release highlight action
			return true;
		}
		return false;
	}

	/**
	 * A press only highlights the row under the pointer; the command runs on release.
	 */
	public final boolean handlePointerPressed(int x, int y) {
		return handlePointerDragged(x, y);
	}

	public final void openMenu() {
		menuOpen = true;
		selectedIndex = 0;
		canvas.repaint();
	}

	public final void closeMenu() {
		menuOpen = false;
		selectedIndex = -1;
		canvas.repaint();
	}

	/**
	 * Does nothing when the selection is out of range or is a separator. The menu is closed before
	 * dispatch, and the command goes only to a current screen that is a CommandListener, with the
	 * canvas as the displayable.
	 */
	private synchronized void fireSelected() {
		if ((selectedIndex >= 0) && (selectedIndex < items.size())) {
			Command cmd = (Command)items.elementAt(selectedIndex);
			if (IconCommand.isSeparator(cmd)) {
				return;
			}
			closeMenu();
			if (canvas.currentScreen instanceof CommandListener) {
				((CommandListener)canvas.currentScreen).commandAction(cmd, canvas);
			}
		}
	}

	private Command getSelectedCommand() {
		if ((items != null) && (selectedIndex >= 0) && (selectedIndex < items.size())) {
			return (Command)items.elementAt(selectedIndex);
		}
		return null;
	}

	/**
	 * Wraps out-of-range indexes: -1 becomes the last row and size becomes 0, so UP from the top
	 * goes to the bottom. -255 is the only value that clears the selection.
	 */
	private void setSelected(int index) {
		if (index == -255) {
			index = -1;
		} else {
			if (index < 0) {
				index = items.size() - 1;
			}
			if (index >= items.size()) {
				index = 0;
			}
		}
		selectedIndex = index;
		canvas.repaint();
	}

	/**
	 * Steps up or down and repeats while it lands on a separator, so separators are skipped. The
	 * loop also stops once a step wraps, because idx is then out of range.
	 */
	private synchronized void moveSelection(int action) {
		int idx = -1;
		do {
			switch (action) {
			case Canvas.UP:
				idx = selectedIndex - 1;
				break;

			case Canvas.DOWN:
				idx = selectedIndex + 1;
				break;
			}
			setSelected(idx);
		} while ((IconCommand.isSeparator(getSelectedCommand())) && (idx >= 0) && (idx < items.size()));
	}

	private boolean isNavigationKey(int action) {
		return ((action == Canvas.GAME_A) || (action == Canvas.UP)
				|| (action == Canvas.DOWN) || (action == Canvas.LEFT)
				|| (action == Canvas.RIGHT) || (action == Canvas.GAME_B)
				|| (action == Canvas.GAME_C) || (action == Canvas.GAME_D)
				|| (action == Canvas.FIRE));
	}

	/**
	 * Matches the left soft key by several device key codes or key names. -1 counts only when its
	 * action is not a navigation action; the right-key check treats -4 the same way.
	 */
	private boolean isLeftSoftKey(int keycode, int action, String keyName) {
		return ((keycode == -6)
				|| ((keycode == -1) && !isNavigationKey(action))
				|| (keycode == 57345)
				|| (keycode == -21)
				|| (StringUtil.equalsIgnoreCase(keyName, "soft1"))
				|| (StringUtil.equalsIgnoreCase(keyName, "soft 1"))
				|| (StringUtil.equalsIgnoreCase(keyName, "soft_1"))
				|| (StringUtil.equalsIgnoreCase(keyName, "left soft")));
	}

	private boolean isRightSoftKey(int keycode, int action, String keyName) {
		return ((keycode == -7)
				|| ((keycode == -4) && !isNavigationKey(action))
				|| (keycode == 57346)
				|| (keycode == -22)
				|| (StringUtil.equalsIgnoreCase(keyName, "soft2"))
				|| (StringUtil.equalsIgnoreCase(keyName, "soft 2"))
				|| (StringUtil.equalsIgnoreCase(keyName, "soft_2"))
				|| (StringUtil.equalsIgnoreCase(keyName, "right soft")));
	}

	/**
	 * Open menu: UP/DOWN move the selection, LEFT/RIGHT are swallowed, FIRE or the left key runs
	 * the selection, and the right key or -23 closes the menu. Closed menu: UP/DOWN pass through,
	 * the left key or -23 opens the menu, and the right key runs the last command except on
	 * mainMenu. With no items, no key is consumed.
	 */
	public final boolean handleKey(int keycode, int action, String key) {
		if (items.isEmpty()) {
			return false;
		}
		if (menuOpen) {
			if ((action == Canvas.UP) || (action == Canvas.DOWN)) {
				moveSelection(action);
				return true;
			}
			if ((action == Canvas.LEFT) || (action == Canvas.RIGHT)) {
				return true;
			}
			if ((action == Canvas.FIRE) || isLeftSoftKey(keycode, action, key)) {
				fireSelected();
				return true;
			}
			if (isRightSoftKey(keycode, action, key) || (keycode == -23)) {
				closeMenu();
				return true;
			}
			return false;
		}

		if ((action == Canvas.UP) || (action == Canvas.DOWN)) {
			return false;
		}
		if (isLeftSoftKey(keycode, action, key) || (keycode == -23)) {
			openMenu();
			return true;
		}
		if (isRightSoftKey(keycode, action, key)) {
			if (!items.isEmpty() && (canvas.currentScreen != MORANGE.instance.mainMenu)) {
				setSelected(items.size() - 1);
				fireSelected();
				return true;
			}
		}

		return false;
	}
}
