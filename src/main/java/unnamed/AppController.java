/*
 * Shows a scrolling list of display rows (null for a separator, String, Image, IconFrame strips
 * and Segments) on a BaseScreen canvas. Content added while the screen is hidden goes into the
 * pending queue. showScreen then starts a worker thread whose run method moves it into lines
 * through the same append methods that direct adds use. add on a shown screen joins any running
 * worker first and hands texts over 1024 characters to a fresh worker. drawContent paints the
 * title bar, the rows from scrollOffset on, a progress line along the top while the worker runs,
 * and up and down arrows whose grey level tracks the hidden rows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AppController extends BaseScreen implements CommandListener,
		Runnable {
	/**
	 * When non-null, a title bar takes the top row and computeVisibleLines counts one row fewer.
	 */
	private String title;
	private Image titleIcon;
	private boolean highlightEnabled;
	private boolean autoScroll;
	/**
	 * Checked by the run loop before each queued item; stopWorker clears it and startWorker sets
	 * it again.
	 */
	private boolean running = true;

	/**
	 * Index of the queued item that run is converting, read by computeProgress.
	 */
	private int currentIndex = 0;
	/**
	 * Queue filled while the screen is hidden: null for a separator, a String for an empty line,
	 * an Image, or a Segment carrying text and its style.
	 */
	public Vector pending;
	/**
	 * Non-null from startWorker until run finishes; while set, drawContent shows progress instead
	 * of a full top line.
	 */
	private Thread worker;
	/**
	 * Exists only while run executes, so appendSegment uses its cancellable wrap on the worker and
	 * the static wrapText otherwise.
	 */
	private TextWrapper textWrapper;
	public Vector lines;
	/**
	 * Index of the first row drawn.
	 */
	public int scrollOffset;

	public int visibleLines = 0;
	public static Command backCommand = new Command(LocalizedStrings
			.getString("BACK"), 1, 14);

	public AppController(String title, Image icon, boolean highlight,
			boolean auto) {
		this.title = title;
		titleIcon = icon;
		highlightEnabled = highlight;
		autoScroll = auto;
		super.setTitle(title);
		pending = new Vector();
		addCommand(backCommand);
		setCommandListener(this);
		lines = new Vector();
		scrollOffset = 0;
		computeVisibleLines();
	}

	public AppController() {
		this(null, null, false, false);
	}

	private void computeVisibleLines() {
		// Subtracts seven pixels from the height before dividing by the font height: a 160 pixel
		// screen and a 16 pixel font give (160 - 7) / 16 = 9 rows, or 8 with a title.
		visibleLines = (screenHeight - 4 - 2 - 1) / fontHeight;
		if (title != null) {
			visibleLines--;
		}
	}

	/**
	 * Unless force is set, the index is pulled back so the last page stays full: with 20 rows and
	 * 8 visible, 15 becomes 12. A list shorter than one page yields a negative index, which the
	 * next check turns into 0.
	 */
	public final void scrollTo(int index, boolean force) {
		if (!force && index + visibleLines >= lines.size()) {
			index = lines.size() - visibleLines;
		}
		if (index < 0) {
			index = 0;
		}
		scrollOffset = index;
		repaint();
	}

	public final void scrollTo(int index) {
		scrollTo(index, false);
	}

	public final void scrollToEnd() {
		scrollTo(lines.size() - visibleLines);
	}

	/**
	 * Drops queued and shown content but leaves scrollOffset, which goBack resets itself.
	 */
	public final void clearLines() {
		pending.removeAllElements();
		lines.removeAllElements();
		repaint();
	}

	public final int getLineCount() {
		return lines.size();
	}

	public final int getPendingCount() {
		return pending.size();
	}

	public final synchronized void addImage(Image img) {
		if (isShown()) {
			appendImage(img);
		} else {
			pending.addElement(img);
		}
	}

	/**
	 * Cuts the image into rows one font height tall so it scrolls like text: a 40 pixel image with
	 * a 16 pixel font gives strips at 0 and 16 of 16 pixels and one at 32 of 8 pixels.
	 */
	private void appendImage(Image img) {
		int height = img.getHeight();
		int fullImages = height / fontHeight;
		int yOffset = 0;
		int i;
		for (i = 0; i < fullImages; i++) {
			lines.addElement(new IconFrame(img, yOffset, fontHeight));
			yOffset += fontHeight;
		}
		if (height % fontHeight > 0) {
			lines.addElement(new IconFrame(img, yOffset, height % fontHeight));
		}
	}

	/**
	 * A null row is drawn as a horizontal separator.
	 */
	public final synchronized void addBlank() {
		if (isShown()) {
			appendBlank();
		} else {
			pending.addElement(null);
		}
	}

	private void appendBlank() {
		lines.addElement(null);
	}

	public final synchronized void addEmptyLine() {
		if (isShown()) {
			appendEmptyLine();
		} else {
			pending.addElement("");
		}
	}

	private void appendEmptyLine() {
		lines.addElement("");
	}

	/**
	 * Align 0, colour 0 and no image send the text down the plain wrapping path of appendSegment.
	 */
	public final void addText(String text) {
		add(text, 0, 0, null);
	}

	public final void addText(String text, int align) {
		add(text, align, 0, null);
	}

	public final synchronized void add(String text, int align, int color, Image img) {
		if (isShown()) {
			// A worker still moving the queue into lines ends first, so that its lines and this
			// text neither mix nor lose their order.
			if (worker != null) {
				try {
					worker.join();
				} catch (Exception exception) {
				}
			}
			// Texts over 1024 characters are wrapped on the worker, and the caller waits until the
			// worker ends.
			if (!StringUtil.isEmpty(text) && text.length() > 1024) {
				pending
						.addElement(new Segment(text, 0, 0, color, align, img,
								false));
				startWorker();
				try {
					worker.join();
				} catch (Exception exception) {
				}
			} else {
				appendSegment(text, align, color, img);
			}
		} else {
			// Queued text is not wrapped until showScreen starts the worker.
			pending
					.addElement(new Segment(text, 0, 0, color, align, img, false));
		}
	}

	/**
	 * Wraps text into rows at the screen width less two pixels, then applies any style to the new
	 * rows.
	 */
	private void appendSegment(String text, int align, int color, Image img) {
		boolean scroll = false;
		// Taken before wrapping: the view follows new rows only if it already showed the end. With
		// 20 rows and 8 visible, an offset of 12 follows and 5 stays put.
		if (scrollOffset >= lines.size() - visibleLines) {
			scroll = true;
		}
		if (align == 0 && color == 0 && img == null) {
			if (textWrapper == null) {
				TextWrapper.wrapText(text, lines, font, screenWidth - 2,
						highlightEnabled);
			} else {
				textWrapper.wrap(text, lines, font, screenWidth - 2,
						highlightEnabled, this);
			}
		} else {
			int imgWidth = 0;
			if (img != null) {
				imgWidth = img.getWidth();
			}
			// The row count before wrapping marks the first row this call adds.
			int segIndex = lines.size();
			if (textWrapper == null) {
				TextWrapper.wrapText(text, lines, font, screenWidth - 2,
						highlightEnabled);
			} else {
				textWrapper.wrap(text, lines, font, screenWidth - 2,
						highlightEnabled, this);
			}
			// Only the lines this call added get the alignment, the colour and the
			// image. These lines are assumed to be Segments.
			for (int i = segIndex; i < lines.size(); i++) {
				Segment segment;
				(segment = (Segment) lines.elementAt(i)).align = align;
				segment.color = color;
				segment.image = img;
			}
		}
		if (autoScroll && scroll) {
			scrollToEnd();
		}
	}

	/**
	 * DOWN and UP move one row, RIGHT and LEFT one page; the result is false at the matching edge
	 * or for any other action. scrollTo clamps overshoot, so offset 2 with 8 visible and LEFT goes
	 * to -6 and then 0.
	 */
	public final boolean scrollByAction(int action) {
		if ((action == Canvas.DOWN || action == Canvas.RIGHT)
				&& scrollOffset + visibleLines >= lines.size()
				|| (action == Canvas.UP || action == Canvas.LEFT) && scrollOffset <= 0) {
			return false;
		}
		int i = scrollOffset;
		if (action == Canvas.DOWN) {
			i++;
		} else if (action == Canvas.UP) {
			i--;
		} else if (action == Canvas.RIGHT) {
			i += visibleLines;
		} else if (action == Canvas.LEFT) {
			i -= visibleLines;
		} else {
			return false;
		}
		scrollTo(i);
		return true;
	}

	public final void setTitle(String title) {
		setTitle(title, titleIcon);
	}

	/**
	 * The row count is recomputed because a title takes one row away.
	 */
	public final void setTitle(String title, Image icon) {
		this.title = title;
		titleIcon = icon;
		super.setTitle(title);
		computeVisibleLines();
		repaint();
	}

	/**
	 * Sizes come from the clip rather than the screen fields. The icon is placed just left of the
	 * title's x, which is 0 when there is no title.
	 */
	public final void drawContent(Graphics graphics) {
		int screenW = graphics.getClipWidth();
		int screenH = graphics.getClipHeight();
		int totalLines = getLineCount();
		int usableWidth = screenW - 2;
		int usableHeight = screenH - 2;
		int titleX = 0;
		graphics.setFont(font);
		int curY = 1;
		if (title != null) {
			titleX = 1 + (usableWidth - font.stringWidth(title)) / 2;
			graphics.setColor(Resources.colorSecondary);
			Util.fillRoundBar(graphics, 1, 1, usableWidth, fontHeight,
					Resources.cornerArc, Resources.cornerArc);
			graphics.setColor(0);
			graphics.drawString(title, titleX, 1 + fontBaseY, 0);
			curY += fontHeight;
		}
		Image icon;
		if ((icon = titleIcon) != null) {
			graphics.drawImage(icon, titleX - icon.getWidth(), 0, 20);
		}
		// Each row kind advances curY by the font height, except a whole Image, which advances by
		// its own height, and highlighted text, which advances by what drawText returns.
		for (int lineIdx = scrollOffset; lineIdx < scrollOffset + visibleLines
				&& lineIdx < totalLines; lineIdx++) {
			Object seg;
			if ((seg = lines.elementAt(lineIdx)) == null) {
				graphics.setColor(13421772);
				graphics.drawLine(1, curY + fontHeight / 2, usableWidth, curY
						+ fontHeight / 2);
				curY += fontHeight;
			} else if (seg instanceof String) {
				String line = (String) seg;
				graphics.setColor(0);
				graphics.drawString(line, 1, curY, 20);
				curY += fontHeight;
			} else if (seg instanceof Image) {
				Image img = (Image) seg;
				graphics.drawImage(img, (usableWidth - img.getWidth()) / 2,
						curY, 20);
				curY += img.getHeight();
			} else if (seg instanceof IconFrame) {
				IconFrame sprite;
				Image spriteImg = (sprite = (IconFrame) seg).image;
				graphics.drawRegion(spriteImg, 0, sprite.top, spriteImg
						.getWidth(), sprite.height, 0,
						(usableWidth - spriteImg.getWidth()) / 2, curY, 0);
				curY += fontHeight;
			} else if (seg instanceof Segment) {
				Segment segment;
				// Alignment bits: 16 centres the text, otherwise an image shifts it right past the
				// image plus two pixels. 2 or 4 picks another background colour, 1 narrows the
				// background to the text width, and 8 draws shadowed text instead of the segment
				// colour.
				int start = (segment = (Segment) seg).start;
				int end = segment.end;
				int textWidth = segment.length();
				Image segImg = segment.image;
				int align = segment.align;
				String segText = segment.text;
				int fgColor = segment.color;
				int segW = font.substringWidth(segText, start, textWidth);
				int textStartX = 1;
				if ((align & 16) != 0) {
					textStartX = 1 + (usableWidth - segW) / 2;
				} else if (segImg != null) {
					textStartX = 1 + (segImg.getWidth() + 2);
				}
				int bgColor = 16777215;
				if ((align & 2) != 0) {
					bgColor = 15198183;
				} else if ((align & 4) != 0) {
					bgColor = 8947848;
				}
				int bgWidth = usableWidth;
				if ((align & 1) != 0) {
					bgWidth = segW;
				}
				graphics.setColor(bgColor);
				graphics.fillRect(1, curY, bgWidth, fontHeight);
				if (segImg != null) {
					graphics.drawImage(segImg, 1, curY, 20);
				}
				if ((align & 8) != 0) {
					Util.drawShadowSubstring(segText, start, textWidth,
							graphics, font, textStartX, curY + fontBaseY);
					curY += fontHeight;
				} else {
					graphics.setColor(fgColor);
					// Only highlighted rows on a highlight-enabled screen go through drawText,
					// which can replace emoticon codes with icons and make the row taller.
					if (highlightEnabled && segment.highlighted) {
						int lineH = drawText(graphics, segText, start, end,
								textStartX, curY);
						curY += lineH;
					} else {
						graphics.drawSubstring(segText, start, textWidth,
								textStartX, curY, 20);
						curY += fontHeight;
					}
				}
			}
		}
				/* Worker Thread Progress Bar */
		int progX = usableWidth;
		Thread worker;
		// While the worker runs, the top line shrinks to its percentage of the width: 37 percent
		// of 200 pixels is 74 pixels.
		if ((worker = this.worker) != null) {
			progX = computeProgress() * usableWidth / 100;
		}
		graphics.setColor(0);
		graphics.drawLine(0, 0, progX, 0);
		// The up arrow's grey level falls as the view moves down: 40 rows at offset 10 give (1000
		// - 250) * 255 / 1000 = 191. Once scrolled, it is capped at 230; at offset 0 it stays 255.
		if (totalLines > 0) {
			int brightness;
			if ((brightness = (1000 - scrollOffset * 1000 / totalLines) * 255 / 1000) > 230
					&& scrollOffset > 0) {
				brightness = 230;
			}
			graphics
					.setColor((brightness << 16) + (brightness << 8)
							+ brightness);
			graphics.drawLine(usableWidth / 2, usableHeight - 4 - 4
					- 2, usableWidth / 2 - 4, usableHeight
					- 4 - 2);
			graphics.drawLine(usableWidth / 2, usableHeight - 4 - 4
					- 2, usableWidth / 2 + 4, usableHeight
					- 4 - 2);
		}
		// The down arrow is drawn only while rows remain below, and its grey level falls with how
		// many: 40 rows, offset 10 and 8 visible leave 22, giving 450 * 255 / 1000 = 114.
		if (totalLines - scrollOffset > visibleLines) {
			int brightness;
			if ((brightness = (1000 - (totalLines - scrollOffset - visibleLines)
					* 1000 / totalLines) * 255 / 1000) > 230)
			{
				if (scrollOffset + visibleLines < totalLines) {
					brightness = 230;
				}
			}
			graphics
					.setColor((brightness << 16) + (brightness << 8)
							+ brightness);
			graphics.drawLine(usableWidth / 2, usableHeight - 0,
					usableWidth / 2 - 4, usableHeight - 4);
			graphics.drawLine(usableWidth / 2, usableHeight - 0,
					usableWidth / 2 + 4, usableHeight - 4);
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			goBack();
		}
	}

	/**
	 * Clears running so the loop stops between items and cancels the wrapper so a long wrap can
	 * end early, then waits for the thread. The wrapper is read into a local because run sets the
	 * field to null when it ends.
	 */
	private void stopWorker() {
		running = false;
		TextWrapper wrapper = textWrapper;
		if (wrapper != null) {
			wrapper.cancel();
		}
		try {
			worker.join();
		} catch (Exception exception) {
		}
	}

	/**
	 * Each queued item counts as 100 points, and the wrapper's progress is added for the current
	 * one: 4 items, index 1 and wrapper progress 50 give (100 + 50) / 4 = 37.
	 */
	private int computeProgress() {
		int pendingCount;
		if ((pendingCount = pending.size()) == 0) {
			return 100;
		}
		int wrapProgress = textWrapper == null ? 0 : textWrapper.getProgress();
		int progress = (currentIndex * 100 + wrapProgress) / pendingCount;
		if (pendingCount == 0) {
			progress = 100;
		}
		return progress;
	}

	/**
	 * Creating the wrapper first routes appendSegment through its cancellable wrap. The queue size
	 * is read on every pass, and the queue is emptied at the end even when the loop stopped early.
	 */
	public final void run() {
		textWrapper = new TextWrapper();
		for (int i = 0; i < pending.size() && running; i++) {
			currentIndex = i;
			Object segment;
			if ((segment = pending.elementAt(i)) == null) {
				appendBlank();
			} else if (segment instanceof String) {
				appendEmptyLine();
			} else if (segment instanceof Image) {
				appendImage((Image) segment);
			} else if (segment instanceof Segment) {
				Segment seg = (Segment) segment;
				appendSegment(seg.text, seg.align, seg.color, seg.image);
			}
		}
		pending.removeAllElements();
		textWrapper = null;
		worker = null;
		repaint();
	}

	/**
	 * At most one worker runs, and none starts for an empty queue.
	 */
	public final synchronized void startWorker() {
		if (worker != null) {
			return;
		}
		if (pending.isEmpty()) {
			return;
		}
		running = true;
		worker = new Thread(this);
		worker.start();
	}

	public final void showScreen() {
		super.showScreen();
		startWorker();
	}

	/**
	 * Stops the worker before clearing so it cannot append into the emptied rows, and resets the
	 * view to the top.
	 */
	public void goBack() {
		scrollOffset = 0;
		if (worker != null) {
			stopWorker();
		}
		clearLines();
		super.goBack();
	}

	/**
	 * Lets the worker finish and keeps the rows, unlike goBack.
	 */
	public final void waitAndGoBack() {
		if (worker != null) {
			try {
				worker.join();
			} catch (Exception exception) {
			}
		}
		super.goBack();
	}

	/**
	 * Repeats the scroll keyRepeatLevel times and reports true if any repetition moved the view.
	 */
	public boolean onKey(int keyCode) {
		int gameAction;
		gameAction = getGameAction(keyCode);
		boolean changed;
		int i;
		changed = false;
		for (i = 0; i < keyRepeatLevel; i++) {
			boolean scrolled = scrollByAction(gameAction);
			if (!changed) {
				changed = scrolled;
			}
		}
		return changed;
	}

	/**
	 * Order matters: each code's index selects its icon in the sprite sheet, and findEmoticon
	 * returns the first match in this order.
	 */
	public static final String[] EMOTICONS = { ":)", ":D", ":(", ":S", ":P",
			";)", ":-O", ":$", ":'(", ":@", ":|", "(L)", "(U)", "(F)", "(W)" };
	private static final int EMOTICON_WIDTH = 14;
	private static final int EMOTICON_HEIGHT = 14;
	/**
	 * Horizontal source offsets into the sheet, 14 pixels per icon, so index 3 starts at 42.
	 */
	public static final int[] EMOTICON_OFFSETS;

	static {
		EMOTICON_OFFSETS = new int[EMOTICONS.length];
		for (int i = 0; i < EMOTICONS.length; i++) {
			EMOTICON_OFFSETS[i] = i * EMOTICON_HEIGHT;
		}
	}

	/**
	 * Tries each code at offset without regard to case; -1 when none matches, including when a
	 * code would run past the end.
	 */
	public static final int findEmoticon(String text, int offset) {
		for (int i = 0; i < EMOTICONS.length; i++) {
			if (text.regionMatches(true, offset, EMOTICONS[i], 0,
					EMOTICONS[i].length())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Draws the characters from start up to end one by one from x, y and returns the row height
	 * used.
	 */
	public static final int drawText(Graphics g, String text, int start,
			int end, int x, int y) {
		boolean hasIcons = false;
		for (int i = start; i < end; i++) {
			int emoticonIndex;
			char c;
			// Only ':', ';' and '(' can begin a code, so other characters skip the search.
			if ((c = text.charAt(i)) == ':' || c == ';' || c == '(') {
				if ((emoticonIndex = findEmoticon(text, i)) >= 0) {
					Image placeholder;
					// Icons are used only when the sheet image loaded; otherwise the code is drawn
					// as plain characters. A match draws a 14 by 14 icon, moves x 15 pixels and
					// skips the rest of the code.
					if ((placeholder = Resources.getImage(Resources.smileysKey)) != Resources.blankImage) {
						g.drawRegion(Resources.getImage(Resources.smileysKey),
								EMOTICON_OFFSETS[emoticonIndex], 0,
								EMOTICON_WIDTH, EMOTICON_HEIGHT, 0, x, y, 0);
						x += EMOTICON_WIDTH + 1;
						i += EMOTICONS[emoticonIndex].length() - 1;
						hasIcons = true;
						continue;
					}
				}
			}
			g.drawChar(c, x, y, 0);
			x += font.charWidth(c);
		}
		// A row with icons grows to 14 pixels plus the part of the font below the baseline when
		// the font is shorter: height 12 and baseline 10 give 16.
		if (hasIcons && font.getHeight() < EMOTICON_WIDTH) {
			return EMOTICON_WIDTH
					+ (font.getHeight() - font.getBaselinePosition());
		}
		return font.getHeight();
	}

	public void load() {
	}

	public final void onSizeChanged() {
		computeVisibleLines();
		repaint();
	}
}
