package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row of a list: truncated text, optional icon and badge, plus either a listener or one of the
 * ACTION constants.
 */
public final class MenuItem {

    /** Returns the MenuItem at the given index from the provided vector. */
    public static final MenuItem itemAt(Vector items, int index) {
        return (MenuItem)items.elementAt(index);
    }

    /** Clears every MenuItem in the provided vector. */
    public static final void resetAll(Vector items) {
        for (int i = 0; i < items.size(); i++) {
            itemAt(items, i).clear();
        }
    }

    /** Initializes a new MenuItem by invoking the clear method to reset its state. */
    public MenuItem() {
        clear();
    }

    /** Resets all fields to defaults and clears associated resources. */
    public final synchronized void clear() {
        this.wrappedText = null;
        this.icon = null;
        this.badge = null;
        this.action = null;
        this.listener = null;
        this.style = 0;
    }

    /**
     * Indicates whether this item has no text to display.
     */
    public final boolean hasNoText() {
        if (this.wrappedText == null) {
            return true;
        }
        return false;
    }

    /** Delegates to configure with a null badge to set the item’s properties. */
    public final synchronized void set(String text, Image icon, Object action, ContentView listener, int style) {
        this.configure(text, icon, null, action, listener, style);
    }

    /** Configures the menu item’s presentation by truncating text to fit the item’s width and storing icon, badge, action, listener, and style. */
    public final synchronized void configure(String text, Image icon, Image badge, Object action, ContentView listener, int style) {
        this.icon = icon;
        this.badge = badge;
        this.action = action;
        this.listener = listener;
        this.style = style;
        // Text is cut to fit the screen width minus twice the padding and the icon width, using
        // the width at configure time.
        this.wrappedText = StringUtil.truncateToWidth(text, font, BaseScreen.screenWidth - (MORANGE.instance.mainMenu.textX * 2) - (icon == null ? 0 : icon.getWidth()));
    }

    /** Activates the menu item by either delegating to a listener or performing a predefined action (open or menu). */
    public final void activate() {
        if (this.listener != null) {
            this.listener.openRow(this);
        } else if (this.action == ACTION_OPEN) {
            MORANGE.instance.mainMenu.currentItem().showScreen();
        } else if (this.action == ACTION_MENU) {
            MORANGE.instance.mainMenu.currentItem().fillRows();
        }
    }

    /**
     * Draws a row with optional icon, badge, and text; style 1 draws the text right-aligned in brackets, and a
     * selected row is highlighted; it renders nothing if there is no text.
     */
    public final boolean drawRow(Graphics g, int x, int y, int width, int height, int unused, boolean selected) {
        if (this.hasNoText()) {
            // Returns false and draws nothing when no text is set, including after clear.
            return false;
        }
        if (selected) {
            g.setColor(0x555555);
            g.fillRect(x, y - 1, width + 1, height + 1);
        }
        int leftPadding = 0;

        Image ic = this.icon;
        if (ic != null) {
            g.drawImage(ic, x, y + ((height - ic.getHeight()) / 2), Graphics.TOP | Graphics.LEFT);
            Image bm = this.badge;
            // Only a badge that is not one of the placeholder images is drawn, pinned to the
            // icon's bottom-right corner.
            if (bm != null && bm != Resources.squareImage10 && bm != Resources.squareImage16 && bm != Resources.blankImage) {
                g.drawImage(bm, x + ic.getWidth() - bm.getWidth(), y + ic.getHeight() - bm.getHeight(), 0);
            }

            leftPadding += ic.getWidth() + 3;
        }

        // Draw text
        int textX = x + leftPadding;
        // Text is anchored at its top, shifted down by the font's baseline offset.
        int baselineY = y + baselineOffset;
        g.setFont(font);
        if (selected) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0x000000);
        }
        String text = this.wrappedText;
        if (text != null) {
            if (this.style == 1) {
                int textWidth = font.stringWidth(text);
                int rightPad = 0;

                int rightPadding = 0;
                int bracketWidth = font.charWidth('[');
                // Style 1 right-aligns the text, leaving room for the closing bracket and the same
                // left padding as the icon.
                textX = x + width - textWidth - leftPadding - bracketWidth;

                g.drawChar('[', textX - bracketWidth, baselineY, Graphics.TOP | Graphics.LEFT);
                g.drawChar(']', textX + textWidth, baselineY, Graphics.TOP | Graphics.LEFT);
            }

            g.drawString(text, textX, baselineY, Graphics.TOP | Graphics.LEFT);
        }

        if (selected) {
            // The selection marker is drawn to the left of x, outside the row, in black.
            int indicatorX = x - (font.charWidth('>') + font.charWidth(' '));
            g.setColor(0x000000);
            g.drawChar('>', indicatorX, baselineY, Graphics.TOP | Graphics.LEFT);
        }
        return true;
    }

    public static final Integer ACTION_NONE = new Integer(1);
    public static final Integer ACTION_OPEN = new Integer(2);
    public static final Integer ACTION_MENU = new Integer(3);

    private String wrappedText;
    private Image icon;
    private Image badge;
    public Object action;
    private ContentView listener;
    private int style;

    public static Font font = Resources.font;
    public static int rowHeight = Resources.fontHeight;
    public static int baselineOffset = Resources.fontBaseY;
}
