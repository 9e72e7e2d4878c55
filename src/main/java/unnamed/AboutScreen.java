/*
 * Draws a singleton about page: the logo placed above the vertical centre, the application name
 * under it, a divider line, then each non-empty value stored with putEntry on its own centred row.
 * Any key press or pointer press calls goBack, so any input closes the page; load and
 * commandAction do nothing.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AboutScreen extends BaseScreen implements CommandListener {
	/**
	 * Set by the private constructor; getInstance creates the object on its first call and is
	 * synchronized, so two concurrent first calls cannot each build one.
	 */
	public static AboutScreen instance;
	private Hashtable entries;

	private AboutScreen()
	{
		instance = this;
		entries = new Hashtable();
	}

	public final static synchronized AboutScreen getInstance()
	{
		if(instance == null) new AboutScreen();
		return instance;
	}

	public final synchronized void putEntry(String key, String value)
	{
		entries.put(key, value);
	}

	public final boolean onKey(int keyCode)
	{
		goBack();
		return true;
	}

	public final void onPointerPressed(int x, int y)
	{
		goBack();
	}

	public final void drawContent(Graphics g)
	{
		int w = g.getClipWidth();
		int h = g.getClipHeight();

		Image logo = Resources.getImage(Resources.logoKey);
		int x = (w - logo.getWidth()) / 2;
		// The logo's top sits 64 pixels plus one font line above the middle, e.g. a 320-high clip
		// with a 16-pixel font gives 160 - 64 - 16 = 80.
		int y = h / 2 - 64 - fontHeight;

		g.drawImage(logo, x, y, Graphics.TOP | Graphics.LEFT);

		g.setColor(0xcccccc);
		g.setFont(font);

		String title = Resources.appName;
		x = (w - font.stringWidth(title)) / 2;
		y += logo.getHeight();
		g.drawString(title, x, y, Graphics.TOP | Graphics.LEFT);
		y += fontHeight;

		g.setColor(0xcccccc);
		g.drawLine(15, y, w - 15, y);
		y += fontHeight;

		// Hashtable key order is unspecified, so rows may appear in a different order from the
		// putEntry calls.
		Enumeration entriesEnum = entries.keys();
		String buildStamp;
		while(entriesEnum.hasMoreElements())
		{
			// Values rejected by StringUtil.isEmpty are skipped and take up no row.
			if(StringUtil.isEmpty(buildStamp = (String)entries.get(entriesEnum.nextElement())))
				continue;
			x = (w - font.stringWidth(buildStamp)) / 2;
			g.setColor(0x000000);
			g.drawString(buildStamp, x, y, Graphics.TOP | Graphics.LEFT);
			y += fontHeight;
		}
	}

	public final void load()
	{
	}

	public final void commandAction(Command cmd, Displayable d)
	{
	}
}
