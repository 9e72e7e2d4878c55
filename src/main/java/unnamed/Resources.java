/*
 * Holds application-wide drawing resources in static fields: the app name and version from the
 * MIDlet properties, colors, a small font with a measured vertical offset, shared images, and a
 * cache mapping Object keys to images. Static initializers run in textual order, so imageCache
 * exists before the second block calls put. A cache entry may be an Image or a resource path
 * string. getImage loads a path on first use and stores the Image in its place, while getGrayImage
 * keeps grayscale copies in a separate cache.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Resources {

	public static final Object overlayKey = new Object();

	public static Image blankImage, squareImage16, squareImage10;
	public static final Object checkedKey = new Object();
	public static final Object uncheckedKey = new Object();
	public static final Object backKey = new Object();
	public static final Object okKey = new Object();
	public static final Object cancelKey = new Object();
	public static final Object lineKey = new Object();
	public static final Object logoKey = new Object();
	public static final Object arrowUpKey = new Object();
	public static final Object arrowDownKey = new Object();
	public static final Object smileysKey = new Object();
	public static int colorPrimary, colorSecondary;
	public static int cornerArc;
	public static String appName, appVersion, fullVersion;

	public static Font font;
	public static int fontHeight;
	public static int fontBaseY;

	static {
		appName = MORANGE.instance.getAppProperty("MIDlet-Name");
		appVersion = MORANGE.instance
				.getAppProperty("MIDlet-Version");
		fullVersion = appVersion;
	}

	private static Hashtable imageCache = new Hashtable();
	private static Hashtable grayImageCache = new Hashtable();

	static {
		colorPrimary = 0xfdd284;
		colorSecondary = 0xd3e2fe;
		cornerArc = 10;
		squareImage16 = Image.createImage(16, 16);
		squareImage10 = Image.createImage(10, 10);

		blankImage = Image.createImage(1, 1);

		font = Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		fontHeight = font.getHeight();

		// measures the blank rows above and below rendered text to centre it vertically
		try {
			String str = "Aghfyj";
			int width = font.stringWidth(str);
			int height = font.getHeight();

			int localBaselineY = 0;
			int i = 0;
			int j = 0;

			Image img = Image.createImage(width, height);
			Graphics g = img.getGraphics();
			g.setColor(0xffffff);
			g.fillRect(0, 0, width, height);
			g.setFont(font);
			g.setColor(0x000000);
			int black = g.getDisplayColor(0x000000);
			g.drawString(str, 0, 0, 0);

			final int argb[] = new int[width * height];
			img.getRGB(argb, 0, width, 0, 0, width, height);

			for (int y = 0; y < height; ++y) {
				boolean blank = true;

				for (int x = 0; x < width; ++x) {
					// Rows are compared with the color the display actually shows for black, using
					// only the low 24 bits so alpha is ignored.
					if ((argb[y * width + x] & 0x00FFFFFF) == black) {
						blank = false;
						break;
					}
				}

				if (blank) {
					if (y < height / 2) {
						++i;
					} else {
						++j;
					}
				}
			}

			// Takes half the difference between blank rows in the lower and upper halves, plus one
			// when the result is not negative. For example, 2 blank rows above and 4 below give
			// (4-2)/2 = 1, then 2.
			localBaselineY += (j - i) / 2;

			if (localBaselineY >= 0) {
				++localBaselineY;
			}

			fontBaseY = localBaselineY;
		} catch (Exception e) {
			// If reading pixels fails, falls back to half the distance between the font height and
			// its baseline.
			fontBaseY = Math.abs(fontHeight - font.getBaselinePosition()) / 2;
		}

		Image o = null;

		// With more than two alpha levels the overlay is a 16x16 image of partly transparent white
		// built in code. Otherwise a PNG is loaded, or the 1x1 blank image is used if that fails.
		if (MORANGE.instance.display.numAlphaLevels() > 2) {
			int[] aa = new int[256];
			for (int i = 0; i < aa.length; ++i) {
				aa[i] = 0xa1ffffff;
			}
			o = Image.createRGBImage(aa, 16, 16, true);
		} else {
			try {
				o = Image.createImage("/misc/oo.png");
			} catch (Exception er) {
				o = blankImage;
			}
		}

		put(Resources.overlayKey, o);

		try {

			// Only paths are stored here; getImage loads each image the first time it is asked
			// for.
			put(backKey, "/misc/back.png");
			put(okKey, "/misc/btnOK.png");
			put(cancelKey, "/misc/btnCancel.png");
			put(checkedKey, "/misc/checked.png");
			put(uncheckedKey, "/misc/unchecked.png");
			put(arrowUpKey, "/misc/ArrowUp.png");
			put(arrowDownKey, "/misc/ArrowDown.png");
			put(lineKey, "/misc/line.png");
			put(logoKey, "/logoBig.png");

		} catch (Exception ee) {
		}

	}

	public static final int[] getPixels(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();

		int[] pixels = new int[width * height];

		image.getRGB(pixels, 0, width, 0, 0, width, height);

		return pixels;
	}

	public static final Image toGrayscale(Image image) {

		int[] rgbData = getPixels(image);

		int[] rgbData2 = new int[rgbData.length];

		for (int i = 0; i < rgbData.length; ++i) {

			// The arithmetic shift makes alpha negative for mostly opaque pixels, but shifting
			// back by 24 restores the same top byte.
			int pixelAlpha = ((rgbData[i] & 0xff000000) >> 24);
			int pixelRed = ((rgbData[i] & 0x00ff0000) >> 16);
			int pixelGreen = ((rgbData[i] & 0x0000ff00) >> 8);
			int pixelBlue = (rgbData[i] & 0x000000ff);

			// The weights sum to 1024, so the shift divides by it. White gives 255, which the byte
			// cast turns negative, but the masks below restore it.
			int luma = (byte) ((pixelRed * 306 + pixelGreen * 601 + pixelBlue * 117) >> 10);

			rgbData2[i] = (pixelAlpha << 24) & 0xff000000;
			rgbData2[i] = rgbData2[i] | ((luma << 16) & 0x00ff0000);
			rgbData2[i] = rgbData2[i] | ((luma << 8) & 0x0000ff00);
			rgbData2[i] = rgbData2[i] | (luma & 0x000000ff);
		}

		return Image.createRGBImage(rgbData2, image.getWidth(), image
				.getHeight(), true);
	}

	public static final Image adjustColor(Image image, int red, int green,
			int blue) {

		int[] rgbData = getPixels(image);

		int[] rgbData2 = new int[rgbData.length];

		for (int i = 0; i < rgbData.length; ++i) {

			int pixelAlpha = ((rgbData[i] & 0xff000000) >> 24);
			int pixelRed = ((rgbData[i] & 0x00ff0000) >> 16);
			int pixelGreen = ((rgbData[i] & 0x0000ff00) >> 8);
			int pixelBlue = (rgbData[i] & 0x000000ff);

			// Each channel is moved by its offset and clamped to 0..255; red 250 with +20 gives
			// 255.
			int red_ = Math.max(0, Math.min(255, pixelRed + red));
			int green_ = Math.max(0, Math.min(255, pixelGreen + green));
			int blue_ = Math.max(0, Math.min(255, pixelBlue + blue));

			rgbData2[i] = (pixelAlpha << 24) + (red_ << 16) + (green_ << 8)
					+ blue_;
		}

		return Image.createRGBImage(rgbData2, image.getWidth(), image
				.getHeight(), true);
	}

	public static final void put(Object key, Object value) {
		imageCache.put(key, value);
	}

	/**
	 * Missing keys, unknown value types and failed loads all return blankImage. A failed load is
	 * not cached, so it is retried on the next call.
	 */
	public static final Image getImage(Object key) {

		Object obj = imageCache.get(key);

		if (obj == null) {
			return Resources.blankImage;
		}

		if (obj instanceof Image) {
			return (Image) obj;
		}

		if (obj instanceof String) {
			String path = (String) obj;

			Image img = null;

			try {
				img = Image.createImage(path);
			} catch (Exception e) {
				return Resources.blankImage;
			}

			imageCache.put(key, img);

			return img;
		}

		return Resources.blankImage;
	}

	public static final Image getGrayImage(Object key) {

		Object obj = grayImageCache.get(key);

		if (obj instanceof Image) {
			return (Image) obj;
		}

		// The grayscale copy is made from whatever getImage returns, so a missing key caches a
		// gray blank image.
		Image img = toGrayscale(getImage(key));

		grayImageCache.put(key, img);

		return img;
	}
}
