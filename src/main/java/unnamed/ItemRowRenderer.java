/*
 * Paints one list row for a SelectableItem. setItem copies the item's texts (1 name, 3 right-hand
 * text, 2 detail), takes its badge counts as the colours of those texts and marks the row dirty.
 * paint fills the background, draws an optional checkbox, the icon with the default icon laid over
 * its lower right corner, the name, and the right text, plus the detail line when the row has more
 * than one line. Truncated texts are computed on the first paint after setItem and reused after
 * that.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemRowRenderer {
	private static int mpad = 1;
	private SelectableItem item;
	/**
	 * Set by the constructor and setItem and cleared by paint; while it is set, paint draws even
	 * outside the clip.
	 */
	public boolean dirty;
	private String name;
	private String rightText;
	private String detail;
	private int nameColor;
	private int rightColor;
	private int detailColor;
	private boolean selectable;
	/**
	 * Number of text lines, from the style; above 1 a detail line is drawn under the name.
	 */
	public int lineCount;
	private static Font font;
	private static int lineHeight;
	/**
	 * Empty means not yet truncated; an empty name is truncated again on every paint.
	 */
	private String truncatedName;
	private String truncatedDetail;

	static {
		// Copied once when the class loads, so a later change in Resources does not reach rows.
		font = Resources.font;
		lineHeight = Resources.fontHeight;
	}

	public ItemRowRenderer(int style, int width) {
		item = null;
		dirty = true;
		name = "";
		rightText = "";
		detail = "";
		lineCount = style;
		truncatedName = "";
		truncatedDetail = "";
		selectable = true;
	}

	public final void setItem(SelectableItem item) {
		dirty = true;
		this.item = item;
		if (item == null) {
			name = "";
			rightText = "";
			detail = "";
			nameColor = 0;
			rightColor = 0;
			detailColor = 0;
			truncatedName = "";
			truncatedDetail = "";
			selectable = true;
			return;
		}
		name = item.getText(1);
		rightText = item.getText(3);
		detail = item.getText(2);
		// Badge counts are used directly as RGB colours.
		nameColor = item.getBadgeCount(1);
		rightColor = item.getBadgeCount(3);
		detailColor = item.getBadgeCount(2);
		truncatedName = "";
		truncatedDetail = "";
		selectable = item.isEnabled();
	}

	/**
	 * For example, a line height of 12 and style 2 give 12 * 2 + 1 * 2 = 26.
	 */
	public static final int rowHeight(int style) {
		return lineHeight * style + mpad * 2;
	}

	public final boolean paint(Graphics g, int x, int y, int width, int height, int bgColor, boolean focused, boolean showCheckbox) {
		// nothing to repaint when unchanged and outside the clip area
		if (!dirty && !Util.isVisible(g, x, y, width, height)) {
			return false;
		}
		dirty = false;
		if (item == null) {
			g.setColor(16777215);
			g.fillRect(x, y, width, height);
			return true;
		}
		g.setColor(focused ? Resources.colorPrimary : bgColor);
		g.fillRect(x, y, width, height);
		g.setColor(0);
		g.setFont(font);
		int indent = 1;
		if (showCheckbox) {
			Image check = item.selected ? Resources.getImage(Resources.checkedKey) : Resources.getImage(Resources.uncheckedKey);
			int checkboxImageW = check.getWidth();
			// With a 10-pixel checkbox the indent becomes 1 + 13 = 14; rows that cannot be ticked
			// keep it too, so their text lines up.
			int checkboxOffset = mpad + (checkboxImageW + 3);
			if (selectable) {
				int checkboxY = (height - check.getHeight()) / 2;
				g.drawImage(check, x + mpad, y + mpad + checkboxY, 20);
			}
			indent = checkboxOffset;
		}
		Image icon = item.getIcon();
		int imageW = icon.getWidth();
		int imageH = icon.getHeight();
		int imageY = (height - icon.getHeight()) / 2;
		int iconX = x + indent;
		int contentIndent = indent + (imageW + 3);
		// Placeholder images are not drawn, but their width still sets the text indent.
		if (icon != Resources.squareImage10 && icon != Resources.squareImage16 && icon != Resources.blankImage)
			g.drawImage(icon, iconX, y + mpad + imageY, 0);
		Image def = item.getDefaultIcon();
		if (def != null && def != Resources.squareImage10 && def != Resources.squareImage16 && def != Resources.blankImage) {
			int defX = iconX + imageW - def.getWidth();
			int defY = y + mpad + imageY + imageH - def.getHeight();
			g.drawImage(def, defX, defY, 0);
		}
		// This centres the block of lines: height 26, two lines of 12 give 1.
		int textY = (height - lineHeight * lineCount) / 2;
		String rightTextDisplay = (new StringBuffer()).append(rightText).append(" ").toString();
		int rightTextWidth = font.stringWidth(rightTextDisplay);
		// The name leaves room for the right text plus a space: width 120, indent 20 and right
		// text 30 give 69.
		int nameMaxWidth = width - contentIndent - rightTextWidth - mpad;
		if (StringUtil.isEmpty(truncatedName))
			truncatedName = StringUtil.truncateToWidth(name, font, nameMaxWidth);
		g.setColor(nameColor);
		g.drawString(truncatedName, x + mpad + contentIndent, y + textY + Resources.fontBaseY, 20);
		g.setColor(rightColor);
		// The right text ends at the right edge minus padding, without the extra space.
		int rightX = x + width - mpad - font.stringWidth(rightText);
		g.drawString(rightText, rightX, y + textY + Resources.fontBaseY, 20);
		if (lineCount > 1) {
			textY += lineHeight;
			if (StringUtil.isEmpty(truncatedDetail))
				truncatedDetail = StringUtil.truncateToWidth(detail, font, width - contentIndent);
			g.setColor(detailColor);
			g.drawString(truncatedDetail, x + mpad + contentIndent, y + textY + Resources.fontBaseY, 20);
		}
		if (focused) {
			g.setColor(0);
			g.setStrokeStyle(0);
			// Drawn one pixel inside, so the frame stays within the row.
			g.drawRect(x, y, width - 1, height - 1);
		}
		return true;
	}

}
