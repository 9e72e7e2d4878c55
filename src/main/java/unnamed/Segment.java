/*
 * Plain holder for one styled run of text, marked by start and end offsets, with a colour, an
 * alignment, an optional image and a highlight flag.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Segment {
	public String text;
	public int align, color;
	public Image image;
	public int start;
	public int end;
	public boolean highlighted;

	/**
	 * Argument order is color before align.
	 */
	public Segment(String text, int start, int end, int color, int align, Image img, boolean highlight) {
		this.text = text;
		this.align = align;
		this.color = color;
		this.image = img;
		this.start = start;
		this.end = end;
		this.highlighted = highlight;
	}
	
	public Segment(String text, int start, int end, int align, boolean highlight) {
		// No image, and the colour is 0.
		this(text, start, end, 0, align, null, highlight);
	}
	
	/**
	 * Subtracts start from end, so start 4 and end 10 give 6.
	 */
	public final int length() {
		return end - start;
	}
}
