/*
 * Shows a pageable, sortable list of SelectableItem objects on a canvas, with a title bar, paging
 * arrows for pointer devices and a multi-select mode used for batch deletion. All items are kept
 * in allItems in sort order, and visibleItems holds the ones that pass the current filter.
 * updateRows maps visibleItems, starting at scrollOffset, onto an array of row renderers that
 * drawContent paints. Keys, taps and commands move selectedRow and scrollOffset, then call
 * updateRows or refreshSelection so the title counter and the command set follow. Deletion runs on
 * its own thread, and items can be saved to and loaded from an optional DataRecordStore.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses decide what opening, creating and updating an item mean; this class owns paging,
 * selection and the command set.
 */
public abstract class ItemListScreen extends BaseScreen implements
		CommandListener, Runnable {
	/**
	 * Shared by every instance; the constructor copies them into per-instance command fields,
	 * which a subclass may replace.
	 */
	private static final Command openAction = new Command(
			LocalizedStrings.getString("OPEN"), Command.ITEM, 1);
	private static final Command newAction = new Command(LocalizedStrings.getString("NEW"),
			Command.SCREEN, 10);
	private static final Command deleteAction = new Command(
			LocalizedStrings.getString("DELETE"), Command.SCREEN, 11);
	private static final Command selectAllAction = new Command(LocalizedStrings.getString("SELECT_ALL"),
			Command.SCREEN, 12);
	private static final Command selectNoneAction = new Command(LocalizedStrings.getString("SELECT_NONE"),
			Command.SCREEN, 13);
	private static final Command backAction = new Command(LocalizedStrings.getString("BACK"),
			Command.SCREEN, 1000);
	
	/**
	 * Identity token, compared only with ==: it is the data of the delete confirmation dialog and
	 * the task handed to runTask.
	 */
	public static final Object deleteMarker = new Object();

	/**
	 * Guards the handoff of pendingTask between runWithTask and run.
	 */
	private Object threadLock = new Object();
	public Object pendingTask;

	/**
	 * Master list in sort order; its monitor also pairs the inserts in addItem and the removals in
	 * removeItem.
	 */
	public Vector allItems;
	/**
	 * The items of allItems that pass filter, or all of them when the filter is empty; rows index
	 * into this list.
	 */
	public Vector visibleItems;
	public SearchQuery filter = null;
	/**
	 * Index in visibleItems of the item shown in row 0; updateRows clamps it to 0..size-rowCount.
	 */
	private int scrollOffset;

	/**
	 * May be longer than rowCount after the screen shrinks, so loops stop at rowCount, not
	 * rows.length.
	 */
	private ItemRowRenderer[] rows;
	private int rowCount;
	/**
	 * Row on screen, not a list index; the selected item is at scrollOffset + selectedRow.
	 */
	private int selectedRow;
	
	public String listTitle;
	public Image icon;
	/**
	 * Sets the row height and is also copied into each renderer's lineCount in updateRows.
	 */
	public int rowType;
	/**
	 * 0 appends in arrival order; -1 and 1 sort by compareByPriority in the two directions, see
	 * insertSorted.
	 */
	public int sortMode;
	private int rowFlags;
	
	/**
	 * When true the title also shows the position of the selection and the list size.
	 */
	public boolean showCount;
	/**
	 * commandAction compares against these fields, so swapping one keeps its handling.
	 */
	public Command defaultCommand;
	public Command newCommand;
	public Command deleteCommand;
	public Command selectAllCommand;
	public Command selectNoneCommand;
	
	public Command backCommand;

	/**
	 * In this mode fire and taps toggle item.selected instead of opening the item, and the command
	 * set changes.
	 */
	public boolean inSelectionMode;
	/**
	 * Row backgrounds alternate by row index, i % 2.
	 */
	private static int[] rowColors = { 0xFFFFFF, 0xE7E7E7 };

	public DataRecordStore store;
	/**
	 * True while loadFromStore runs.
	 */
	public boolean loading = false;
	private Object countLock = new Object();

	/**
	 * Rows are not built here; layoutRows has to run first, which load does while rowCount is 0.
	 */
	public ItemListScreen(String title, int rowType, int sortMode,
			int rowFlags) {
		super();

		this.rowType = rowType;
		this.listTitle = title;
		selectedRow = 0;
		scrollOffset = 0;
		allItems = new Vector();
		visibleItems = new Vector();
		rows = null;

		this.sortMode = sortMode;
		this.rowFlags = rowFlags;
		inSelectionMode = false;
		
		showCount = true;
		defaultCommand = openAction;
		newCommand = newAction;
		deleteCommand = deleteAction;
		selectAllCommand = selectAllAction;
		selectNoneCommand = selectNoneAction;
		backCommand = backAction;

		setCommandListener(this);
	}

	/**
	 * Layout comes first so updateRows clamps against the new rowCount.
	 */
	public final void onSizeChanged() {
		layoutRows();
		updateRows();

		repaint();
	}

	public final void setRowType(int rowType) {
		this.rowType = rowType;

		layoutRows();
		updateRows();
	}

	public final void layoutRows() {
		int rowHeight = ItemRowRenderer.rowHeight(rowType);
		// The title bar takes one font height. Example: 320 high, font 20 and rows 30 give 10
		// rows. The array only grows; a shorter layout reuses the first rowCount renderers.
		// Other threads paint and update the rows meanwhile, so the array is filled before it is
		// set and the count set after it.
		int count = (screenHeight - fontHeight) / rowHeight;

		if (rows == null || count > rows.length) {
			ItemRowRenderer[] filled = new ItemRowRenderer[count];

			for (int i = 0; i < count; i++) {
				filled[i] = new ItemRowRenderer(rowType, rowFlags);
			}
			rows = filled;
		}
		rowCount = count;

		// Keeps the same item selected when the page gets shorter. Example: rowCount 5,
		// selectedRow 7: scrollOffset changes by -(5 - 1 - 7), so it grows by 3, and selectedRow
		// becomes 4, which still points at index offset + 7.
		if (selectedRow >= rowCount) {
			scrollOffset -= (rowCount - 1 - selectedRow);
			selectedRow = rowCount - 1;
		}
	}

	/**
	 * Marks the rows dirty so each one repaints in the selection style.
	 */
	public final void enterSelectionMode() {
		inSelectionMode = true;

		clearMarks();
		repaint();
		updateCommands();
	}

	public final void exitSelectionMode() {
		inSelectionMode = false;
		selectNone();
		clearMarks();

		repaint();
		updateCommands();
	}

	/**
	 * Any open dialog is closed first, and a subclass sees the command first: when handleCommand
	 * returns true, the handling below is skipped.
	 */
	public final void commandAction(Command c, Displayable s) {
		closeDialog();

		if (handleCommand(c, s))
			return;

		if (c == defaultCommand) {
			onItemSelected(getSelectedItem());
			return;
		} else if (c == deleteCommand) {
			// The first delete enters selection mode; a later one asks for confirmation only if
			// something is selected, and otherwise does nothing.
			if (!inSelectionMode)
				enterSelectionMode();
			else if (countSelected() > 0) {
				clearMarks();
				showDialog(LocalizedStrings.getString("CONFIRM"), LocalizedStrings.getString("CONFIRM_DELETION"), 12,
						deleteMarker);
				return;
			}
		} else if (c instanceof IconCommand) {
			IconCommand ic = (IconCommand) c;

			switch (ic.kind) {
			case 2: {
				// Kind 2 with deleteMarker starts the delete thread; requestDelete returns as soon
				// as that thread has taken the task.
				if (ic.data == deleteMarker) {
					requestDelete();
					clearMarks();
				}
				break;
			}
			case 3: {
				clearMarks();
				break;
			}
			// Cancelling the progress sets progressCancelled, which ends the delete loop in runTask, and
			// wakes any thread waiting on the command data.
			case 4: {
				clearProgress();
				progressCancelled = true;
				
				if (ic.data != null) {
					synchronized(ic.data) {
						ic.data.notifyAll();
					}
				}

				break;
			}
			}
			return;
		} else if (c == backCommand) {
			goBack();
			return;
		} else if (c == newCommand) {
			onNewItem();
			return;
		} else if (c == selectAllCommand) {
			selectAll();
			return;
		} else if (c == selectNoneCommand) {
			selectNone();
			return;
		}
	}

	/**
	 * In selection mode, back leaves the mode instead of the screen.
	 */
	public void goBack() {
		if (inSelectionMode) {
			exitSelectionMode();
			return;
		}

		super.goBack();
	}

	/**
	 * Null when the selected row is empty, for example on a short last page or with an empty list.
	 */
	public final SelectableItem getSelectedItem() {
		int index = (scrollOffset + selectedRow);
		if (index >= 0 && index < visibleItems.size())
			return (SelectableItem) visibleItems.elementAt(index);

		return null;
	}

	/** Inserts an item into the vector in sort order and returns its position; sort mode 0 appends */
	public static final int insertSorted(Vector target,
			SelectableItem item, int sortMode) {
		// An empty vector or sort mode 0 takes the append path.
		if (sortMode == 0 || target.isEmpty()) {
			target.addElement(item);
			return target.size() - 1;
		}
		int pos = 0;
		
		synchronized(target) {
			// Binary search
			int hi = target.size() - 1;
			int lo = 0, mid = 0;
			// Halves lo..hi until mid equals lo, which leaves lo and hi adjacent or equal.
			// Example: lo 0, hi 3 gives mid 1; once hi - lo is 1, mid equals lo and the loop ends.
			while (hi > lo && (mid = lo + ((hi - lo) / 2)) != lo) {
				SelectableItem otherItem = (SelectableItem) target
				.elementAt(mid);
	
				// With -1 the item moves right past elements it compares greater than, giving
				// ascending order; with 1 it moves past elements it compares less than, giving
				// descending order.
				if (sortMode == -1
						&& item.compareByPriority(otherItem) > 0) {
					lo = mid;
				}
				else if (sortMode == 1
						&& item.compareByPriority(otherItem) < 0) {
					lo = mid;
				} else {
					hi = mid;
				}
			}
	
			// Compare and make a final decision
			SelectableItem lowItem = (SelectableItem) target.elementAt(lo), highItem = (SelectableItem) target
					.elementAt(hi);
	
			// After the loop mid equals lo, so the last case puts the item between lo and hi; the
			// other cases put it before lo or after hi.
			if (sortMode == -1 && item.compareByPriority(lowItem) <= 0)
				pos = lo;
			else if (sortMode == 1 && item.compareByPriority(lowItem) >= 0)
				pos = lo;
			else if (sortMode == -1 && item.compareByPriority(highItem) >= 0)
				pos = hi + 1;
			else if (sortMode == 1 && item.compareByPriority(highItem) <= 0)
				pos = hi + 1;
			else
				pos = mid + 1;
	
			// The search and the insert hold the vector's monitor together, so another
			// insertSorted on the same vector cannot shift the slots in between.
			target.insertElementAt(item, pos);
		}
		return pos;
	}

	/** Adds an item to the master list and, if it matches the filter, to the visible list */
	public void addItem(SelectableItem t) {
		synchronized (allItems) {
			// Add to the master list
			int insPos = insertSorted(allItems, t, sortMode);

			// Add to the filtered list, if necessary
			if (SearchQuery.isEmpty(filter)) {
				visibleItems.insertElementAt(t, insPos);
			} else if (t.visit(filter)) {
				insertSorted(visibleItems, t, sortMode);
			}
		}
	}
	
	/**
	 * findItem matches by identity and then by match modes 2, 3 and 4, so an equivalent item
	 * already in the list blocks the add.
	 */
	public final void addIfMissing(SelectableItem u) {
		if (findItem(u) == null)
			addItem(u);
	}

	/**
	 * Null is ignored; after removing, updateRows clamps the page and the selection to the shorter
	 * list.
	 */
	public void removeItem(SelectableItem t) {
		if (t == null)
			return;
		
		synchronized (allItems) {
			allItems.removeElement(t);
			visibleItems.removeElement(t);
		}
		
		updateRows();
	}
	
	/**
	 * The rows keep showing the old items until updateRows runs.
	 */
	public final void clearItems() {
		allItems.removeAllElements();
		visibleItems.removeAllElements();
	}

	/**
	 * Flags each laid-out row as dirty so the next paint redraws it; the items' selection flags
	 * are not touched.
	 */
	public final void clearMarks() {
		// Rows are not laid out yet
		if (rows != null) {
			for (int i = 0; i < rowCount; i++) {
				rows[i].dirty = true;
			}
		}
	}

	public final boolean hasPreviousPage() {
		return scrollOffset > 0;
	}

	/**
	 * Example: 12 items, 5 rows, offset 5: 5 + 5 = 10 < 12, so there is a next page.
	 */
	public final boolean hasNextPage() {
		return scrollOffset + rowCount < visibleItems.size();
	}

	/**
	 * A tap on the top-right arrows moves a whole page, and updateRows then clamps the offset.
	 */
	public final void onTap(int x, int y) {
		Image upImg = Resources.getImage(Resources.arrowUpKey);
		Image downImg = Resources.getImage(Resources.arrowDownKey);
		int downImgX = screenWidth - spacing - downImg.getWidth();

		// Right arrow
		if (hasNextPage()
				&& Util.contains(x, y, downImgX, 0, downImg.getWidth(),
						downImg.getHeight()))
			scrollOffset += rowCount;

		// Left arrow
		int upx = downImgX - (upImg.getWidth() + spacing);
		if (hasPreviousPage()
				&& Util.contains(x, y, upx, 0, upImg.getWidth(), upImg.getHeight()))
			scrollOffset -= rowCount;

		updateRows();

		// Select icon / Open item
		int rs = fontHeight;
		// Rows start below the title bar, which is one font height tall. Example: font 20, row
		// height 30, y 85 gives (85 - 20) / 30 = row 2. A tap on the selected row acts on its
		// item; a tap on any other row selects it.
		if (y > rs) {
			int tempRow = (y - rs)
					/ ItemRowRenderer.rowHeight(rowType);

			if (tempRow == selectedRow) {
				SelectableItem item = getSelectedItem();
				if (item != null) {
					if (inSelectionMode) {
						item.selected = !item.selected;
						updateRows();
					} else {
						onItemSelected(item);
					}
				}
				return;
			} else {
				// The tap is on another row
				if (tempRow < 0 || tempRow >= rowCount)
					tempRow = rowCount - 1;

				selectedRow = tempRow;
				updateRows();
			}
		}
	}

	/**
	 * The title is centred in the bar, and the icon is drawn just left of it, anchored top-left
	 * (0x14 is TOP | LEFT).
	 */
	public final void drawContent(Graphics g) {
		int width = getWidth();
		int height = getHeight();

		g.setFont(font);

		// Title bar
		{
			int barx = 0;
			int bary = 0;
			int barWidth = width;

			// Bar
			g.setColor(Resources.colorSecondary);
			Util.fillRoundBar(g, barx, bary, width, fontHeight, Resources.cornerArc, Resources.cornerArc);

			String strTitle = (title != null) ? title : "";
			int tx = (barWidth - font.stringWidth(strTitle)) / 2;
			int ty = bary + fontBaseY;

			// Text
			g.setColor(0);
			g.drawString(strTitle, tx, ty, 0);

			// Icon
			if (icon != null) {
				g.drawImage(icon, tx - icon.getWidth() - 2, bary, 0x14);
			}
		}

		// Pointer navigation arrows
		if (canvas.hasPointer) {
			Image upImg = Resources.getImage(Resources.arrowUpKey);
			Image downImg = Resources.getImage(Resources.arrowDownKey);

			int downImgX = screenWidth - spacing - downImg.getWidth();
			if (hasNextPage()) {
				g.drawImage(downImg, downImgX, 0, 0);
				downImgX -= spacing;
			}

			int upx = downImgX - upImg.getWidth();
			if (hasPreviousPage())
				g.drawImage(upImg, upx, 0, 0);
		}

		// Entries
		int rowHeight = ItemRowRenderer.rowHeight(rowType);
		// Starts one row above so the first increment puts row 0 directly under the title bar.
		int ypos = -rowHeight + fontHeight;

		for (int i = 0; i < rowCount; i++) {
			ypos += rowHeight;
			rows[i].paint(g, 0, ypos, width, rowHeight,
					rowColors[i % 2], i == selectedRow, inSelectionMode);
		}

		// While progress text is set and not cancelled, getEmptyText shows it instead of the
		// placeholder.
		if (visibleItems.size() == 0) {
			g.setColor(0xCCCCCC);
			String str = getEmptyText();
			g.drawString(str, (width - font.stringWidth(str)) / 2,
					(height - fontHeight) / 2, Graphics.TOP
							| Graphics.LEFT);
		}
	}

	/**
	 * Without a filter, allItems is copied in its existing order; with one, each matching item is
	 * sorted in again.
	 */
	public final void rebuildVisible() {
		visibleItems.removeAllElements();

		if (SearchQuery.isEmpty(filter)) {
			for (int i = 0; i < allItems.size(); i++)
				visibleItems.addElement(allItems.elementAt(i));
		} else {
			for (int i = 0; i < allItems.size(); i++) {
				SelectableItem item = (SelectableItem) allItems
						.elementAt(i);
				if (item == null)
					continue;

				if (item.visit(filter))
					insertSorted(visibleItems, item, sortMode);
			}
		}
	}

	public final void updateRows() {
		// Rows are not laid out yet
		if (rows == null)
			return;

		// Check if the scroll position is valid (in a local: another thread may update the rows too)
		int offset = scrollOffset;
		// Example: 12 items, 5 rows, offset 10 becomes 7, so the last page is full whenever there
		// are enough items.
		if (offset > visibleItems.size() - rowCount)
			offset = visibleItems.size() - rowCount;
		if (offset < 0)
			offset = 0;
		scrollOffset = offset;

		// Rows past the end of the list get a null item.
		for (int i = 0; i < rowCount; i++) {
			int index = offset + i;
			SelectableItem item = null;

			if (index < visibleItems.size())
				item = (SelectableItem) visibleItems.elementAt(index);

			rows[i].lineCount = rowType;
			rows[i].setItem(item);
		}

		refreshSelection();
		updateCommands();
	}

	/** Sets the title, with the position of the selection when enabled */
	private void updateTitle() {
		if (visibleItems.size() == 0 || !showCount)
			setTitle(listTitle);
		else {
			setTitle(listTitle + " (" + (scrollOffset + selectedRow + 1) + "/"
					+ visibleItems.size() + ")");
		}

		repaint();
	}

	/**
	 * Clamps selectedRow against the list size, not rowCount. With an empty list it first becomes
	 * -1, the title drops the count, and then it is reset to 0.
	 */
	private void refreshSelection() {
		if (selectedRow >= visibleItems.size())
			selectedRow = visibleItems.size() - 1;

		if (selectedRow < 0) {
			updateTitle();
			repaint();

			selectedRow = 0;
			return;
		}

		// Mark the selected row for repaint
		if (selectedRow >= 0 && selectedRow < rowCount) {
			rows[selectedRow].dirty = true;
		}

		getWidth();

		updateTitle();
		repaint();
	}

	/**
	 * Returns false before layout or when the selection is off the page. Right and left jump to
	 * the last or first row, and a second press there turns the page; down and up step one row and
	 * cross to the next or previous page.
	 */
	public final boolean moveSelection(int key) {
		if (rows == null)
			return false;

		if (selectedRow < 0 || selectedRow >= rowCount)
			return false;

		boolean selectionChanged = false;
		rows[selectedRow].dirty = true;

		// Right key
		if (key == Canvas.RIGHT) {
			if (selectedRow == rowCount - 1) {
				// Next page
				scrollOffset += rowCount;
				updateRows();
			} else {
				// Last row
				selectedRow = rowCount - 1;
				refreshSelection();
			}

			selectionChanged = true;
		}

		// Left key
		else if (key == Canvas.LEFT) {
			// Paging back from row 0 relies on updateRows to clamp a negative offset to 0.
			if (selectedRow == 0) {
				scrollOffset -= rowCount;
				updateRows();
			} else {
				selectedRow = 0;
				refreshSelection();
			}

			selectionChanged = true;
		}

		// Down key
		else if (key == Canvas.DOWN) {
			// If updateRows pulls the offset back, selectedRow takes the difference so the next
			// item is still selected. Example: 12 items, 5 rows, offset 5, row 4: the offset
			// becomes 10, is clamped to 7, and selectedRow becomes 3, which is index 10.
			selectedRow++;
			if (selectedRow == rowCount) {
				if (scrollOffset < visibleItems.size() - rowCount) {
					selectedRow = 0;
					scrollOffset += rowCount;
					int tmpOffset = scrollOffset;
					updateRows();

					if (tmpOffset != scrollOffset)
						selectedRow = tmpOffset - scrollOffset;
				} else
					selectedRow = rowCount - 1;
			}

			refreshSelection();
			selectionChanged = true;
		}

		// Up key
		else if (key == Canvas.UP) {
			// Example: offset 3, row 0, 5 rows: the offset goes to -2 and is clamped to 0, so
			// selectedRow becomes 5 - 2 - 1 = 2, which is index 2, the item just above.
			selectedRow--;
			if (selectedRow == -1) {
				if (scrollOffset > 0) {
					selectedRow = rowCount - 1;
					scrollOffset -= rowCount;
					int tmpOffset = scrollOffset;
					updateRows();

					if (tmpOffset != scrollOffset)
						selectedRow = rowCount
								- (scrollOffset - tmpOffset) - 1;
				} else
					selectedRow = 0;
			}

			refreshSelection();
			selectionChanged = true;
		}

		if (selectionChanged) {
			updateCommands();
		}

		return selectionChanged;
	}

	public void load() {
		// Force the list to fill all screen space
		if (rowCount == 0) {
			layoutRows();
		}

		// Commands and rows are then brought in line with the current lists.
		updateCommands();
		updateRows();		
	}
		
	/**
	 * updateRows clamps the new offset.
	 */
	public final void setScrollOffset(int offset) {
		scrollOffset = offset;
		updateRows();
	}

	/**
	 * refreshSelection clamps the row against the list size and resets negative values to 0.
	 */
	public final void setSelectedRow(int y) {
		selectedRow = y;
		updateRows();
	}

	public final void addItems(Vector v) {
		addItems(v, true);
	}

	/**
	 * Inserts straight into allItems, then rebuilds visibleItems once after the whole batch.
	 */
	public final void addItems(Vector v, boolean clearExisting) {
		if (clearExisting)
			clearItems();

		for (int i = 0; i < v.size(); i++)
			insertSorted(allItems, (SelectableItem) v.elementAt(i), sortMode);
		
		rebuildVisible();
		clearMarks();
		updateRows();
	}
	
	public final void setListTitle(String v) {
		listTitle = v;
		updateTitle();
	}
	
	public final void setIcon(Image v) {
		icon = v;
		updateTitle();
	}

	/**
	 * Fire acts on the selected item and always consumes the key; in selection mode, disabled
	 * items are not toggled. Any other key moves the selection keyRepeatLevel times, and the
	 * method returns true if any of those steps moved it.
	 */
	public boolean onKey(int code) {
		boolean result = false;

		// Action key
		int action = getGameAction(code);
		if (action == Canvas.FIRE) {
			SelectableItem item = getSelectedItem();
			if (item != null) {
				if (inSelectionMode) {
					if (item.isEnabled ()) {
						item.selected = !item.selected;
						refreshSelection();
					}
				} else {
					onItemSelected(item);
				}
			}

			return true;
		}

		for (int i = 0; i < keyRepeatLevel; i++)
			result |= moveSelection(action);

		return result;
	}

	/**
	 * Null is ignored, so a command field set to null is never added.
	 */
	public final void addCommand(Command c) {
		if (c != null)
			super.addCommand(c);
	}
	
	/**
	 * Delete appears only when items are visible. Selection mode swaps open and new for select all
	 * and select none, and onModeChanged learns whether the selected row has an item.
	 */
	public final void updateCommands() {
		addCommand(backCommand);

		if (visibleItems.size() > 0)
			addCommand(deleteCommand);
		else
			removeCommand(deleteCommand);
		
		SelectableItem item = getSelectedItem();

		// Update commands
		if (inSelectionMode) {
			removeCommand(defaultCommand);
			removeCommand(newCommand);

			addCommand(backCommand);
			addCommand(selectAllCommand);
			addCommand(selectNoneCommand);
		} else { 
			removeCommand(selectAllCommand);
			removeCommand(selectNoneCommand);
			addCommand(newCommand);

			if (item != null) 
				addCommand(defaultCommand);				
			else
				removeCommand(defaultCommand);	
		}

		onModeChanged(item != null);
	}

	/**
	 * Returns the first item in allItems whose handleAction accepts u in the given mode.
	 */
	private SelectableItem findMatch(SelectableItem u, int mode) {
		for (int i = 0; i < allItems.size(); i++) {
			SelectableItem item = (SelectableItem) allItems.elementAt(i);
			if (item == null)
				continue;

			if (item.handleAction(u, mode))
				return item;
		}

		return null;
	}

	public final SelectableItem findItem(SelectableItem u) {
		if (u == null)
			return null;
		SelectableItem unum = null, ufullName = null, ushort = null;

		// Same object already in the list
		if (allItems.contains(u))
			return u;
		// Otherwise try the match modes 2, 3 and 4 in turn
		else if ((ushort = findMatch(u, 2)) != null)
			return ushort;
		else if ((unum = findMatch(u, 3)) != null)
			return unum;
		else if ((ufullName = findMatch(u, 4)) != null)
			return ufullName;

		return null;
	}

	/**
	 * Marks only the visible items; selectNone and countSelected cover all items, including those
	 * hidden by the filter.
	 */
	public final void selectAll() {
		for (int i = 0; i < visibleItems.size(); i++) {
			SelectableItem item = (SelectableItem) visibleItems
					.elementAt(i);

			if (item != null)
				item.selected = true;
		}
		
		clearMarks();
		repaint();
	}

	public final void selectNone() {
		for (int i = 0; i < allItems.size(); i++) {
			SelectableItem item = (SelectableItem) allItems.elementAt(i);

			if (item != null)
				item.selected = false;
		}
		
		clearMarks();
		repaint();
	}

	public final int countSelected() {
		int count = 0;

		for (int i = 0; i < allItems.size(); i++) {
			SelectableItem item = (SelectableItem) allItems.elementAt(i);

			if (item != null && item.selected)
				count++;
		}

		return count;
	}

	/**
	 * Removes from the end through onItemUpdated with delete true. That call has to take the item
	 * out of allItems for the size to drop and the loop to end. A maxCount of zero or less does
	 * nothing.
	 */
	public final void trimItems(int maxCount) {
		if (maxCount <= 0)
			return;

		synchronized (countLock) {
			while (allItems.size() > maxCount) {
				int last = allItems.size() - 1;
				onItemUpdated((SelectableItem) allItems.elementAt(last), true);
			}
		}
	}

	/**
	 * The thread is started while threadLock is held, so run cannot notify before this wait
	 * begins; the caller returns once the task has been taken, not when it finishes.
	 */
	public final void runWithTask(Object handler) {
		synchronized(threadLock) {
			pendingTask = handler;
	
			new Thread(this).start();
			
			try {
				threadLock.wait();
			} catch (Exception e) {}
		}
	}

	/**
	 * runTask runs outside the lock, so the waiting caller and later handoffs are not held up by
	 * the task.
	 */
	public final void run() {
		Object h = null;

		synchronized(threadLock) {
			h = pendingTask;
			pendingTask = null;

			threadLock.notifyAll();
		}

		runTask(h);
	}

	public final void requestDelete() {
		runWithTask(ItemListScreen.deleteMarker);
	}

	/**
	 * The selected items are gathered into a separate vector first, so the delete loop does not
	 * index allItems while items are being deleted.
	 */
	public void runTask(Object handler) {
		if (handler == deleteMarker) {
			closeDialog();
			showProgress(LocalizedStrings.getString("DELETING"));

			Vector cache = new Vector();
			for (int i = 0; i < allItems.size(); i++) {
				SelectableItem item = (SelectableItem) allItems.elementAt(i);
				if (item != null && item.selected)
					cache.addElement(item);
			}

			// The record stores are opened once around the whole batch rather than once per item.
			if (store != null)
				store.openStores();
			
			// Stops early once progressCancelled is set by a kind 4 command. The counter shows i before
			// the increment, so the last step reads (n-1)/n.
			for (int i = 0; i < cache.size() && !progressCancelled; i++) {
				SelectableItem item = (SelectableItem) cache.elementAt(i);
				onItemUpdated(item, true);				

				setProgressText(LocalizedStrings.getString("DELETING") + " (" + i + "/" +
						cache.size() + ")");
			}
			
			if (store != null)
				store.closeStores();
			
			// Dismiss the alert
			clearProgress();

			// Leaving selection mode also clears every item's selected flag.
			exitSelectionMode();
			closeDialog();
			clearMarks();
			updateCommands();
		}
	}

	public String getEmptyText() {
		if (progressCancelled || StringUtil.isEmpty(progressText))
			return LocalizedStrings.getString("NO_ITEM_IN_LIST");
		else 
			return StringUtil.nullToEmpty(progressText);
	}
	
	public abstract boolean handleCommand(Command c, Displayable d);

	public abstract void onItemUpdated(SelectableItem u, boolean delete);

	public abstract void onItemSelected(SelectableItem u);

	public abstract void onNewItem();

	public abstract void onModeChanged(boolean hasSelection);

	// loading and saving through the record store
	public final void setStore(DataRecordStore l) {
		// The record stores of the store being replaced are closed first.
		if (store != null)
			store.closeStores();

		store = l;
	}

	/**
	 * Saves first so the item has its header id before it is listed; returns saveRecord's value,
	 * the header id, or -1 with no store.
	 */
	public final int insertItem(SelectableItem t) {
		int recordSize = saveRecord((DataBuffer) t, true);
		addItem(t);

		return recordSize;
	}
	
	public final void loadRecordHeader(DataBuffer t) {
		if (store != null)
			store.loadRecordHeader(t);
	}
	
	public final void loadRecordData(DataBuffer t) {
		if (store != null)
			store.loadRecordData(t);
	}

	public final int[] getRecordIds() {
		return (store != null) ? store.getRecordIds() : null;
	}

	/**
	 * Returns -1 with no store, otherwise the record's header id.
	 */
	public final int deleteRecord(DataBuffer t) {
		if (store == null)
			return -1;

		store.deleteRecord(t);
		return t.getHeaderId();
	}

	/**
	 * A header id of 0 or less means a new record. The store receives allItems, and if its size
	 * changed, visibleItems is rebuilt.
	 */
	public final int saveRecord(DataBuffer t, boolean includeData) {
		if (store == null)
			return -1;
		int count = allItems.size();

		// New record
		if (t.getHeaderId() <= 0)
			store.addRecord(t, allItems);
		// Update record
		else
		if (includeData)
			store.updateRecord(t, allItems);
		else
			store.updateRecordHeader(t);

		if (allItems.size() != count)
			rebuildVisible();

		return t.getHeaderId();
	}

	/**
	 * Records load one by one through loadItem; a failing record is logged and skipped so the rest
	 * still load, and the counter shows i/n before each record.
	 */
	public void loadFromStore() {
		if (store == null)
			return;
		loading = true;
		
		store.openHeaderStore();
		int[] indices = getRecordIds();
		if (indices == null) {
			store.closeHeaderStore();
			loading = false;
			return;
		}

		showProgress(LocalizedStrings.getString("LOADING"));

		for (int i = 0; i < indices.length; i++) {
			int index = indices[i];

			try {
				setProgressText(LocalizedStrings.getString("LOADING") + " (" + i
						+ "/" + indices.length + ")");
				
				SelectableItem t = loadItem(index);
				if (t != null) {
					loadRecordHeader((DataBuffer) t);
					addItem(t);
				}
			} catch (Exception e) {
				MORANGE.instance.logScreen.log("buildFromStore: " + e);
			}
		}
		
		store.closeHeaderStore();
		
		setProgressText(LocalizedStrings.getString("LOADING") + " (" + LocalizedStrings.getString("DONE") + ")");
		loading = false;
		clearProgress();
	}

	/**
	 * The default loads nothing, so loadFromStore adds no items unless a subclass overrides this.
	 */
	public SelectableItem loadItem(int index) { return null; }

	public final boolean isLoading() {
		return loading;
	}

}
