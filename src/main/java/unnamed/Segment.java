package unnamed;

import javax.microedition.lcdui.Image;

public final class Segment {
	public String text;
	public int x, y;
	public Image image;
	public int start;
	public int end;
	public boolean highlighted;

	/**
	 * Argument order is y before x.
	 */
	public Segment(String text, int start, int end, int y, int x, Image img, boolean highlight) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.image = img;
		this.start = start;
		this.end = end;
		this.highlighted = highlight;
	}
	
	public Segment(String text, int start, int end, int x, boolean highlight) {
		// No image, and y (the colour) is 0.
		this(text, start, end, 0, x, null, highlight);
	}
	
	public final int length() {
		// For example, start 4 and end 10 give 6.
		return end - start;
	}
}
