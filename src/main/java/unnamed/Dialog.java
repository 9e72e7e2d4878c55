/*
 * Draws a popup over a BaseScreen: a title bar, word-wrapped message lines, a column of buttons
 * and an optional progress bar on the bottom edge. show builds the buttons from a bit mask plus
 * any extra commands, sizes the box and makes itself the host's current overlay. When needed, show
 * also schedules the dialog on the shared timer every 50 ms; each tick steps the highlight
 * colours, repaints, and closes a dialog that has no buttons and no progress after two seconds.
 * paintContents both draws and hit-tests, so the pointer handlers call it with null graphics to
 * find the button under a point. Choosing a button hands it to the command listener and then
 * dismisses the dialog, which clears its state and cancels the timer task.
 */
package unnamed;

import Main.MORANGE;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 弹出对话框
 * 
 */
public final class Dialog extends TimerTask implements DialogListener, IntCallback, Runnable {

	public IconCommand okButton;

	public IconCommand yesButton;

	public IconCommand noButton;

	public IconCommand cancelButton;

	public IconCommand notAgainButton;

	public IconCommand hideButton;

	public static Font font = Resources.font;

	public static int rowHeight = Resources.fontHeight;

	public static int textBaseline = Resources.fontBaseY;

	/**
	 * Stepped by run; their values go to selectedColor, which colours message text while progress
	 * is shown, and to focusColor, which outlines the selected button.
	 */
	public static SequenceWalker borderColor = new SequenceWalker(0xCCCCCC, 0);

	public static SequenceWalker backColor = new SequenceWalker(Resources.colorPrimary, 0);

	public static int selectedColor = 0;

	public static int focusColor = Resources.colorPrimary;

	private boolean scheduled;

	private long startTime;

	/**
	 * Time of showing for a dialog with no buttons and no progress, otherwise -1; run dismisses
	 * the dialog once 2000 ms have passed since then.
	 */
	private long autoCloseTime;

	public String title;

	public BaseScreen host;

	public Vector buttons;

	public Vector lines;

	/**
	 * Rows used for the height: one for the title, one per wrapped message line and one per
	 * button.
	 */
	public int lineCount;

	/**
	 * Box width in pixels: the widest wrapped line plus 30, at least 100, or the screen width for
	 * a full-screen dialog.
	 */
	public int messageWidth;

	public boolean hasProgress;

	/**
	 * Percentage set through onIndex; 100 fills the bar and -1 hides it.
	 */
	public int progress;

	public boolean fullScreen;

	public int selectedIndex;

	public int buttonWidth;

	public CommandListener commandListener;

	{
		scheduled = false;
		startTime = System.currentTimeMillis();
		hasProgress = false;
		progress = -1;
		fullScreen = false;
		selectedIndex = 0;
	}

	public final void run() {
		if (autoCloseTime > 0 && System.currentTimeMillis() - autoCloseTime >= 2000) {
			dismiss();
			return;
		}
		// advance the highlight colour animation
		if (System.currentTimeMillis() - startTime > 50) {
			// Each sequence is advanced twice per step, so the colours move two positions at a
			// time.
			selectedColor = borderColor.next();
			focusColor = backColor.next();
			selectedColor = borderColor.next();
			focusColor = backColor.next();
			startTime = System.currentTimeMillis();
		}
		// dismiss() on another thread may clear the host while a last tick runs
		BaseScreen screen = host;
		if (screen != null) {
			screen.repaint();
		}
	}

	public Dialog(BaseScreen screen) {
		buttons = new Vector();
		lines = new Vector();
		host = screen;
	}

	/**
	 * Style bit 1 adds progress and bit 2 makes the dialog full screen. buttonMask bits 0x1, 0x2,
	 * 0x4, 0x8, 0x10 and 0x20 add OK, Cancel, Yes, No, Not again and Hide in that order, and
	 * extendButtons follow them. The command ids differ from the bits; for example, Cancel gets id
	 * 4 and Yes gets id 2.
	 */
	public final synchronized void show(String title, String msg, int style, int buttonMask,
			Object attachment, CommandListener listener, Vector extendButtons) {
		// Once dismiss has cleared host, show does nothing.
		if (host == null) {
			return;
		}
		BaseScreen screen = host;
		// Reshowing while on screen first wipes the old lines and buttons; host is set again on
		// the next line because clearState nulls it.
		if (screen.current == this) {
			clearState();
		}
		host = screen;
		fullScreen = (style & 2) != 0;
		commandListener = listener;
		// Without an explicit listener, the host receives the chosen command if it is a
		// CommandListener.
		if (listener == null && screen instanceof CommandListener) {
			commandListener = (CommandListener) screen;
		}
		lineCount = 0;
		this.title = title;
		lineCount++;
		setMessage(msg);
		selectedIndex = 0;
		selectedColor = 0;
		buttons.removeAllElements();
		if ((buttonMask & 0x1) != 0) {
			okButton = new IconCommand(0x1, LocalizedStrings.getString("OK"),
					Command.SCREEN, 0, attachment);
			buttons.addElement(okButton);
		}
		if ((buttonMask & 0x2) != 0) {
			cancelButton = new IconCommand(0x4, LocalizedStrings
					.getString("CANCEL"), Command.SCREEN, 0,
					attachment);
			buttons.addElement(cancelButton);
		}
		if ((buttonMask & 0x4) != 0) {
			yesButton = new IconCommand(0x2, LocalizedStrings.getString("YES"),
					Command.SCREEN, 0, attachment);
			buttons.addElement(yesButton);
		}
		if ((buttonMask & 0x8) != 0) {
			noButton = new IconCommand(0x3, LocalizedStrings.getString("NO"),
					Command.SCREEN, 1, attachment);
			buttons.addElement(noButton);
		}
		if ((buttonMask & 0x10) != 0) {
			notAgainButton = new IconCommand(0x5, LocalizedStrings
					.getString("NOT_AGAIN"), Command.SCREEN, 1,
					attachment);
			buttons.addElement(notAgainButton);
		}
		if ((buttonMask & 0x20) != 0) {
			hideButton = new IconCommand(0x6, LocalizedStrings.getString("HIDE"),
					Command.SCREEN, 1, attachment);
			buttons.addElement(hideButton);
		}
		if (extendButtons != null) {
			for (int i = 0; i < extendButtons.size(); i++) {
				buttons.addElement(extendButtons.elementAt(i));
			}
		}
		lineCount += buttons.size();
		// All buttons share one width: the widest label plus its icon, but at least 30 px.
		buttonWidth = 0;
		for (int i = 0; i < buttons.size(); i++) {
			IconCommand iconCommand = (IconCommand) buttons.elementAt(i);
			int width = font.stringWidth(iconCommand.getLabel())
					+ iconCommand.getIcon().getWidth();
			if (width > buttonWidth) {
				buttonWidth = width;
			}
		}
		if (buttonWidth < 30) {
			buttonWidth = 30;
		}
		boolean schedule = false;
		if ((style & 1) != 0) {
			hasProgress = true;
			schedule = true;
		}
		if (!buttons.isEmpty()) {
			schedule = true;
		}
		autoCloseTime = ((hasProgress || !buttons.isEmpty()) ? -1
				: System.currentTimeMillis());
		if (autoCloseTime > 0) {
			schedule = true;
		}
		// The task runs now and then every 50 ms; the scheduled flag keeps a reshow from
		// registering it a second time.
		if (schedule && !scheduled) {
			scheduled = true;
			MORANGE.instance.getTimer().schedule(this, 0L, 50L);
		}
		screen.setCurrent(this);
		screen.repaint();
	}

	private void clearState() {
		host = null;
		title = null;
		lines.removeAllElements();
		buttons.removeAllElements();
		selectedColor = 0;
		messageWidth = 0;
		hasProgress = false;
		autoCloseTime = -1;
	}

	public final synchronized void dismiss() {
		// Only the dialog currently shown on its host can dismiss itself; any other call does
		// nothing.
		if (host == null || host.current != this) {
			return;
		}
		BaseScreen screen = host;
		if (screen != null) {
			screen.setCurrent((DialogListener) null);
			screen.restoreCommands();
			screen.repaint();
		}
		clearState();
		scheduled = false;
		// Cancelling the timer task ends the colour animation and the auto-close checks.
		cancel();
	}

	public final synchronized void onIndex(int index) {
		progress = index;
	}

	public final synchronized void setMessage(String msg) {
		// Only the old message rows are removed from lineCount, so title and button rows stay
		// counted; for example, title 1 + 3 lines + 2 buttons = 6, and a new 2-line message gives
		// 5.
		lineCount -= lines.size();
		lines.removeAllElements();
		TextWrapper.wrapText(msg, lines, font, BaseScreen.screenWidth - 30,
				false);
		lineCount += lines.size();

		if (fullScreen) {
			messageWidth = BaseScreen.screenWidth;
		} else {
			messageWidth = 0;
			for (int i = 0; i < lines.size(); i++) {
				Segment segment = (Segment) lines.elementAt(i);
				int width = font.substringWidth(segment.text, segment.start,
						segment.length());
				if (width > messageWidth) {
					messageWidth = width;
				}
			}
			// For example, a widest line of 50 px gives 80, which is raised to the 100 px minimum.
			messageWidth += 30;
			if (messageWidth < 100) {
				messageWidth = 100;
			}
		}
		BaseScreen screen = host;
		if (screen != null) {
			screen.repaint();
		}
	}

	public final boolean moveSelection(int direction) {
		// game actions: 1 = up, 6 = down
		if (direction == Canvas.UP) {
			selectedIndex--;
		} else if (direction == Canvas.DOWN) {
			selectedIndex++;
		} else {
			return false;
		}
		// The selection is clamped to the button list; with no buttons it ends at -1, which
		// getSelectedCommand treats as no selection.
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}
		if (selectedIndex >= buttons.size()) {
			selectedIndex = buttons.size() - 1;
		}
		host.repaint();
		return true;
	}

	public final Command getSelectedCommand() {
		if (selectedIndex < 0 || selectedIndex >= buttons.size()) {
			return null;
		}
		return (Command) buttons.elementAt(selectedIndex);
	}

	/**
	 * A press only moves the highlight; the command fires on release over a button.
	 */
	public final boolean onPointerPressed(int x, int y) {
		int index = paintContents(null, x, y);
		if (index >= 0) {
			selectedIndex = index;
			host.repaint();
		}
		return true;
	}

	public final boolean onPointerReleased(int x, int y) {
		int index = paintContents(null, x, y);
		if (index >= 0) {
			selectedIndex = index;
			host.repaint();
			fireSelected();
		}
		return true;
	}

	private void fireSelected() {
		Command command = getSelectedCommand();
		if (command == null) {
			return;
		}
		if (commandListener != null) {
			commandListener.commandAction(command, BaseScreen.canvas);
		}
		dismiss();
	}

	public final boolean onKey(int keyCode) {
		// A plain message dialog closes on any key.
		if (buttons.isEmpty() && !hasProgress) {
			dismiss();
			return true;
		}
		int gameAction = host.getGameAction(keyCode);
		// game action 8 = fire
		if (gameAction == Canvas.FIRE) {
			fireSelected();
		} else {
			// Other keys go to moveSelection, which ignores everything except up and down.
			moveSelection(gameAction);
		}
		return true;
	}

	public final void paintButton(String label, Graphics graphics, Font font,
			int x, int y, int w, int h, boolean selected, Image icon) {

		int btnH = h;
		int btnW = buttonWidth;
		int pad = 5;
		// The button is centred within w and padded by 5 px on each side; for example, w 120 and
		// buttonWidth 60 give bx = x + 25 and a drawn width of 70.
		int bx = x + (w - btnW) / 2 - pad;
		int by = y;
		int actualW = btnW + pad * 2;
		font.stringWidth(label);
		int textX = bx + pad;
		int textY = by + 1;

		if (selected) {
			graphics.setColor(Resources.colorPrimary);
		} else {
			graphics.setColor(0xFFFFFF);
		}
		graphics.fillRect(bx, by, actualW, btnH);

		if (selected) {
			graphics.setColor(focusColor);
			graphics.drawRect(bx, by, actualW, btnH);
		} else {
			graphics.setColor(0xCCCCCC);
			graphics.drawRect(bx, by, actualW, btnH);
		}

		graphics.setColor(0);
		graphics.drawString(label, textX, textY + textBaseline, 0);
		if (icon != null) {
			// The icon sits near the right end of the button and is centred vertically in its
			// height.
			graphics.drawImage(icon, bx + btnW - pad + 3, textY
					+ (btnH - icon.getHeight()) / 2, 0);
		}
	}

	private int paintContents(Graphics graphics, int x, int y) {
		if (host == null) {
			return -1;
		}
		// With null graphics the screen size is used as the clip, so hit testing matches a paint
		// whose clip is the whole screen.
		int clipWidth = graphics == null ? BaseScreen.screenWidth : graphics.getClipWidth();
		int clipHeight = graphics == null ? BaseScreen.screenHeight : graphics
				.getClipHeight();
		int dialogWidth = fullScreen ? BaseScreen.screenWidth : Math.min(messageWidth, clipWidth - 30);

		// One row per counted line, plus 2 px per button and 12 px of padding; for example,
		// rowHeight 20 and lineCount 5 with 2 buttons give 100 + 2 + 4 + 10 = 116.
		int dialogHeight = fullScreen ? BaseScreen.screenHeight : rowHeight
				* lineCount + 2 + buttons.size() * 2 + 10;

		int dialogTop = (clipHeight - dialogHeight) / 2;

		// The box is centred inside a 15 px margin on each side.
		int dialogLeft = 15 + (clipWidth - 30 - dialogWidth) / 2;

		if (graphics != null) {
			// shadow, then the dialog body
			graphics.setColor(0xCCCCCC);
			graphics.fillRoundRect(dialogLeft + 5, dialogTop + 5,
					dialogWidth, dialogHeight, Resources.cornerArc, Resources.cornerArc);
			if (fullScreen) {
				graphics.setColor(0xFFFFFF);
			} else {
				graphics.setColor(0xEEEEEE);
			}
			graphics.fillRoundRect(dialogLeft, dialogTop, dialogWidth,
					dialogHeight, Resources.cornerArc, Resources.cornerArc);
		}
		if (graphics != null) {
			graphics.setFont(font);
		}

		int startY = dialogTop;
		if (graphics != null) {
			int textAreaX = dialogLeft + 1;
			// paint title
			graphics.setColor(Resources.colorSecondary);
			graphics.fillRoundRect(textAreaX, startY, dialogWidth - 1,
					rowHeight, Resources.cornerArc, Resources.cornerArc);

			int titleX = textAreaX + (dialogWidth - font.stringWidth(title))
					/ 2;

			graphics.setColor(0);
			graphics.drawString(title, titleX, startY + textBaseline, 0);

		}
		// The title row and a 5 px gap are added even without graphics, so hit positions line up
		// with the drawn buttons.
		startY += rowHeight;
		startY += 5;
		if (graphics != null) {
			if (hasProgress) {
				graphics.setColor(selectedColor);
			} else {
				graphics.setColor(0);
			}
			int textAreaX = dialogLeft + 1; // padding
			for (int index = 0; index < lines.size(); index++) {
				Segment segment = (Segment) lines.elementAt(index);
				String text = segment.text;
				int start = segment.start;
				int len = segment.length();
				int lineWidth = font.substringWidth(text, start, len);
				int lineX = textAreaX + (dialogWidth - lineWidth) / 2;
				graphics.drawSubstring(text, start, len, lineX, startY,
						Graphics.TOP | Graphics.LEFT);
				startY += rowHeight;
			}
		} else {
			startY += rowHeight * lines.size();
		}
		startY += 2; // separator padding

		int hitIndex = -1;
		int buttonHeight = rowHeight;

		if (fullScreen) {
			// buttons sit at the bottom of a full-screen dialog
			startY = dialogTop + dialogHeight
					- (buttons.size() * (rowHeight + 2) + 5);
		}

		int textAreaX = dialogLeft + 1;
		for (int index = 0; index < buttons.size(); index++) {
			IconCommand command = (IconCommand) buttons.elementAt(index);
			String label = command.getLabel();
			// A button with a null label is neither drawn nor hit-tested and takes no vertical
			// space.
			if (label != null) {
				if(graphics!=null)
					paintButton(label, graphics, font, textAreaX, startY, dialogWidth,
						buttonHeight, index == selectedIndex, command
								.getIcon());
				// The hit test runs on every pass, painted or not, over a row spanning textAreaX
				// and the full dialogWidth rather than only the drawn button.
				if (Util.contains(x, y, textAreaX, startY, dialogWidth, buttonHeight)) {
					hitIndex = index;
				}
				startY += buttonHeight + 2;
			}
		}

		if (hasProgress && progress >= 0 && graphics != null) {
			// A 2 px bar on the bottom edge; for example, progress 40 on a 150 px dialog fills 60
			// px.
			int progressY = dialogTop + (dialogHeight - 2);
			int progressW = progress * dialogWidth / 100;
			graphics.setColor(Resources.colorSecondary);
			graphics.fillRect(dialogLeft, progressY, dialogWidth, 2);
			graphics.setColor(Resources.colorPrimary);
			graphics.fillRect(dialogLeft, progressY, progressW, 2);
		}
		return hitIndex;
	}

	public final synchronized void drawContent(Graphics graphics) {
		// Passing -1, -1 as the point means painting reports no hit.
		paintContents(graphics, -1, -1);
	}

	public final void refresh() {
		host.repaint();
	}
}
