/*
 * Breaks text into display lines no wider than maxWidth, appending one Segment per line to the
 * caller's vector. When parseTags is set, emoticons count as 14 pixels. Tags at the start of a
 * line set flags on that line. A word that overflows moves whole to the next line when the line
 * has an earlier break point. run clears its inputs when it ends, so each call must supply them
 * again; progress and cancel are plain field reads and writes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper implements Runnable {
	private static final TextWrapper instance = new TextWrapper();
	public String text;
	public Vector lines;
	public Font font;
	public int maxWidth;
	public BaseScreen screen;
	public boolean parseTags;
	private static final String[] TAGS = { "[H]", "[SL]", "[ST]", "[C]" };
	/**
	 * Flag ORed into a line's info when the tag at the same index in TAGS starts that line.
	 */
	private static final int[] TAG_FLAGS = { 2, 12, 13, 16 };
	private int length = 0;
	private int position = 0;
	private boolean running = true;

	/**
	 * Matches case-insensitively and returns the index in TAGS of the tag at pos, or -1.
	 */
	public static final int findTag(String text, int pos) {
		for (int i = 0; i < TAGS.length; i++) {
			if (text.regionMatches(true, pos, TAGS[i], 0, TAGS[i].length())) {
				return i;
			}
		}
		return -1;
	}

	public final synchronized void wrap(String text, Vector lines, Font font, int maxWidth, boolean parseTags, BaseScreen screen) {
		this.text = text;
		this.lines = lines;
		this.font = font;
		this.maxWidth = maxWidth;
		this.parseTags = parseTags;
		this.screen = screen;
		run();
	}

	public static final synchronized void wrapText(String text, Vector lines, Font font, int maxWidth, boolean parseTags) {
		instance.text = text;
		instance.lines = lines;
		instance.font = font;
		instance.maxWidth = maxWidth;
		instance.parseTags = parseTags;
		instance.run();
	}

	public final int getProgress() {
		if (this.length > 0) {
			// Percent of characters processed; for example, position 250 of 1000 gives 25.
			return this.position * 100 / this.length;
		}
		return 0;
	}

	public final void cancel() {
		this.running = false;
	}

	/**
	 * running is set to true before layout, so a cancel made before run starts has no effect.
	 * Afterwards the references are cleared to release the text, vector, font and screen.
	 */
	public final void run() {
		this.position = 0;
		this.length = this.text.length();
		this.running = true;
		layoutLines();
		this.position = 0;
		this.length = 0;
		this.running = false;
		this.text = null;
		this.lines = null;
		this.font = null;
		this.maxWidth = 0;
		this.screen = null;
	}

	private synchronized void layoutLines() {
		int i = 0;
		int clusterStart = -1;
		int currWidth = 0;
		int start = 0;
		int beforeR = 0;
		int lineInfo = 0;
		boolean hasSmiley = false;
		// Repaint interval in characters: 2 per 100 characters of text plus one, at least 10. For
		// example, 1000 characters repaint every 21 and 300 characters every 10.
		int cycleSize = text.length() / 100 * 2 + 1;
		if (cycleSize < 10) {
			cycleSize = 10;
		}
		for (i = 0; i < this.text.length(); i++) {
			if (!running) {
				return;
			}
			this.position = i;
			if (((i % cycleSize == 0) && (screen != null))) {
				screen.repaint();
			}
			char c = this.text.charAt(i);
			// Leading spaces are dropped by advancing start while the line is still empty.
			if ((currWidth == 0) && (this.text.charAt(start) == ' ')) {
				start++;
				continue;
			}
			if ((c == '\r') || (c == '\n')) {
				this.lines.addElement(new Segment(this.text, start, i, lineInfo, hasSmiley));
				hasSmiley = false;
				lineInfo = 0;
				clusterStart = -1;
				start = i + 1;
				currWidth = 0;
				// A CR LF pair ends only one line.
				if ((c == '\r') && (start < this.text.length()) && (this.text.charAt(start) == '\n')) {
					start++;
					i++;
				}
				continue;
			}
			int smiley;
			int tag;
			if ((this.parseTags) && ((c == ':') || (c == ';') || (c == '('))
					&& ((smiley = AppController.findEmoticon(this.text, i)) >= 0)) {
				currWidth += 14;
				i += AppController.EMOTICONS[smiley].length() - 1;
				hasSmiley = true;
				continue;
			} else if ((c == '[') && (currWidth == 0)
					&& ((tag = findTag(this.text, i)) >= 0)) {
				// Tags are matched only at a line start, and regardless of parseTags. lineInfo is
				// reset only at a line break, so its flags carry over to wrapped continuation
				// lines.
				lineInfo |= TAG_FLAGS[tag];
				i += TAGS[tag].length() - 1;
				start = i + 1;
				continue;
			}
			if (!StringUtil.isAlphanumeric(c)) {
				// Remembers the last non-alphanumeric character as a possible break point.
				clusterStart = i;
			}
			currWidth += this.font.charWidth(c);
			if (currWidth > this.maxWidth) {
				beforeR = i - 1;
				// If the overflowing character is inside a word that began after a break point in
				// this line, the line ends at that break point instead.
				if ((StringUtil.isAlphanumeric(c)) && (clusterStart > start)) {
					i = clusterStart;
					beforeR = clusterStart - 1;
				}
				this.lines.addElement(new Segment(this.text, start, i, lineInfo,
						hasSmiley));
				hasSmiley = false;
				currWidth = 0;
				clusterStart = -1;
				start = i;
				// Setting i just before the new start makes the loop measure the carried-over
				// characters again. For example, an overflow at i = 40 with no break point gives
				// start = 40 and i = 39, so character 40 opens the next line.
				i = beforeR;
			}
		}
		// The rest of the text, if any, becomes the final line.
		if (i - start > 0) {
			this.lines.addElement(new Segment(this.text, start, i, lineInfo,
					hasSmiley));
		}
		if (this.screen != null)
			this.screen.repaint();
	}
}
