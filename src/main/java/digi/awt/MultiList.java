package digi.awt;

import digi.util.Helpable;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.util.Vector;

/**
 * A MultiList is similar to a multi-column listbox. It can display
 * any number of columns (with dynamically allocated column widths)
 * and attaches an appropriate scrollbar.
 * <p>
 * Columns are added with addColumn; each column contains information
 * about its own geometry and display properties.
 *
 * @see Column
 */

 public class MultiList extends Panel implements Helpable {
	public static final int LIST_CLICK = 6301;
	public static final int kMinWidth = 15;
	public static final int kListInset = 1;

	/**
	 * items is the display order. unsortedItems keeps insertion order for getUnsortedItem and
	 * unsortedIndex.
	 */
	private Vector items = new Vector();
	private Vector unsortedItems = new Vector();
	private Vector columns = new Vector();
	private MultiListCanvas listCanvas = new MultiListCanvas(this);

	public Color selectedColor    = new Color(0x333399);
	public Color normalColor      = SystemFonts.platinum;
	public Color headerColor      = SystemFonts.lightGray;
	public Color selectedHeaderColor      = new Color(0x8C8C8C);
	public Color sortedColor      = new Color(0xD7D7D7);

	protected int rowHeight;
	/**
	 * Pixel offset of the canvas top into the full list height, not a row index. Row i starts at i
	 * * rowHeight - firstVisible on the canvas.
	 */
	protected int firstVisible  = 0;
	protected int selectedIndex = -1;
	protected int headerHeight;
	public DigiScrollbar scrollbar;

	private String defaultHelpString;
	private String helpString;
	private String lastHelpString;

	private int    mouseDownX;
	private Column resizableColumn;
	private Column clickedColumn;
	private Column sortedColumn;
	private boolean insideColumn;
	private boolean sortAscending = true;
	private boolean sortable = false;
	private static boolean cursorChangeable;
	private static boolean cursorDetermined;
	private Column sortIcon = new TextColumn(null);

	/**
	 * Constructs a MultiList with the supplied header height.
	 */

	public MultiList(int headerHeight) {
		// Sortable so that clicks on the sort icon in the header register.
		sortIcon.setSortable(true);
		sortIcon.setHelpStrings("Click here to reverse the sort order of items in this list.", null);

		// Probed once per JVM; every later MultiList reuses the result. A setCursor that throws
		// marks cursors as unchangeable.
		if (!cursorDetermined) {
			cursorDetermined = true;
			// There seems to no good way of determining if the
			// user can change a dialog's cursor. The value should
			// be constant across the current JVM, so let's get that
			// value now.
			try {
				setCursor(Cursor.getDefaultCursor());
				cursorChangeable = true;
			} catch(Throwable e) {
				cursorChangeable = false;
			}
		}
		this.headerHeight = headerHeight;
		setBackground(Color.white);
		listCanvas.setBackground(Color.white);
		GridBagLayout layout      = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();

		setLayout(layout);
		scrollbar = new DigiScrollbar(Scrollbar.VERTICAL);
		// Must come after the scrollbar is created, since it sets the line increment and calls
		// recalculate().
		setRowHeight(19);
		// Leaves the header strip above the canvas free; paint() draws the header there on the
		// panel itself.
		constraints.insets     = new Insets(1 + headerHeight, 1, 1, 0);
		constraints.weightx     = 1.0;
		constraints.weighty     = 1.0;
		constraints.fill     = GridBagConstraints.BOTH;
		constraints.gridheight = GridBagConstraints.REMAINDER;
		constraints.gridwidth  = GridBagConstraints.RELATIVE;
		layout.setConstraints(listCanvas, constraints);
		add(listCanvas);
		constraints.insets     = new Insets(headerHeight, 0, 0, 0);
		constraints.weightx     = 0;
		constraints.fill     = GridBagConstraints.VERTICAL;
		constraints.gridwidth  = GridBagConstraints.REMAINDER;
		layout.setConstraints(scrollbar, constraints);
		add(scrollbar);
		setFont(SystemFonts.dialogFont);
	}

	/**
	 * Constructs a MultiList with the default header height of 18.
	 */

	public MultiList() {
		this(18);
	}

	public void setSortedColumn(Column sorted) {
		// Ignored unless the list is sortable. Re-selecting the current column does nothing.
		if (sortable && sorted != sortedColumn) {
			sortedColumn = sorted;
			repaint();
			sort();
		}
	}

	public Column getSortedColumn() {
		return sortedColumn;
	}

	public boolean isSortable() {
		return sortable;
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
		// Turning sorting off keeps the current item order.
		if (!sortable) {
			sortedColumn = null;
		}
		repaint();	// Repaint sort icon.
		listCanvas.repaint();	// Repaint backgrounds for selection highlighting.
	}

	public synchronized void sort() {
		if (sortedColumn != null) {
			// The selection is saved as an item and looked up again, so it follows its item
			// through the sort.
			Object item = getSelectedItem();

			sort(items, 0, items.size() - 1, sortedColumn);
			if (item != null) {
				selectedIndex = items.indexOf(item);
			}
			listCanvas.repaint();
		}
	}
	
	private synchronized void reverse() {
		int size = items.size();

		// In-place swap from both ends. The middle item of an odd-sized list stays put.
		for (int counter = 0; counter < size / 2; counter++) {
			Object temp = items.elementAt(counter);

			items.setElementAt(items.elementAt(size - counter - 1), counter);
			items.setElementAt(temp, size - counter - 1);
		}
		if (selectedIndex >= 0) selectedIndex = size - 1 - selectedIndex;	// Keep it on its item.
		listCanvas.repaint();
	}
	
	/**
	 * Compares by the sorted column first, then by each later column in turn, wrapping round, as
	 * tie-breakers. Unsortable columns are skipped. With three columns and the sorted one at index
	 * 1, the order is 1, 2, 0. sortedColumn must be one of columns, since its index anchors the
	 * rotation.
	 */
	private int compare(MultiListItem one, MultiListItem two) {
		int compareValue = 0;
		int columnIndex  = columns.indexOf(sortedColumn);
		int numColumns   = columns.size();

		for (int counter = 0; counter < numColumns; counter++) {
			Column sortColumn = (Column)columns.elementAt((counter + columnIndex) % numColumns);

			if (sortColumn.isSortable()) {
				compareValue = one.compareTo(two,
											 sortColumn,
											 sortColumn.getName());
				if (compareValue != 0) {
					break;
				}
			}
		}
		// Descending order is just the negated comparison.
		if (sortAscending) {
			return compareValue;
		} else {
			return -compareValue;
		}
	}

	/**
	 * Quicksort with a Hoare-style partition around the middle element, using compare() for
	 * ordering. Returns true if any swap happened at any depth.
	 */
	private boolean sort(Vector items, int start, int end, Column sortBy) {
		boolean changed = false;

		if (end > start) {
			int compareValue = 0;
			int mid          = (start + end) / 2;
			int high         = end;
			int low          = start;
			MultiListItem midItem = (MultiListItem)items.elementAt(mid);

			while (low <= high) {
				for (;low<end; low++) {
					compareValue = compare(midItem, (MultiListItem)items.elementAt(low));
					if (compareValue <= 0) {
						break;
					}
				}

				for (;start<high; high--) {
					compareValue = compare(midItem, (MultiListItem)items.elementAt(high));
					if (compareValue >= 0) {
						break;
					}
				}

				if (low < high) {
					Object lowItem  = items.elementAt(low);
					Object highItem = items.elementAt(high);

					items.setElementAt(lowItem, high);
					items.setElementAt(highItem, low);
					changed = true;
					high--;
					low++;
				}
				// When both scans stop on the same element, it is equal to the pivot and already
				// in place. Stepping both past it ends the pass and leaves it out of both halves.
				else if (low == high) {
					low++;
					high--;
				}
			}
			if (start < high) {
				changed = sort(items, start, high, sortBy) || changed;
			}
			if (low < end) {
				changed = sort(items, low, end, sortBy) || changed;
			}
		}
		return changed;
	}

	public String getDefaultHelpString() {
		return defaultHelpString;
	}

	public void setDefaultHelpString(String string) {
		defaultHelpString = string;
	}

	/**
	 * Returns the number of items in the list.
	 */

	public int countItems() {
		return items.size();
	}

	/**
	 * Returns the index of the item appearing at the specified y-coordinate,
	 * where 0 refers to the vertical position of the canvas, not the whole
	 * MultiList (i.e., the index of the item at the bottom of the nineteenth
	 * row is 18, regardless of the header height).
	 */

	public synchronized int itemAt(int y) {
		// Example: rowHeight 19, firstVisible 10, y 30 gives 40 / 19 = 2.
		return  ((y + firstVisible)/rowHeight);
	}

	/**
	 * Returns the column appearing at the specified x-coordinate, the sort
	 * icon if x falls in the scrollbar area, or null if x is negative.
	 * Points to the right of all columns return the last column.
	 */

	public Column columnAt(int x) {
		Dimension size            = size();
		// When sortable, the sort icon occupies the scrollbar's width in the header. Otherwise 2
		// pixels of border are reserved.
		int scrollWidth           = sortable ? scrollbar.size().width : 2;
		int columnCount           = columns.size();

		if (x < 0) {
			return null;
		}
		if ((x > size.width - scrollWidth) && (x < size.width)) {
				return sortIcon;
		}
		int left = -2;
		for (int counter = 0; counter < columnCount - 1; counter++) {
			Column column = (Column)columns.elementAt(counter);
			int right = left + column.getWidth();

			// Both edges are inclusive, so an x on a boundary belongs to the left column.
			if ((x <= right) && (x >= left)) {
				return column;
			} else {
				left = right;
			}
		}
		// The last column takes every x right of the others. At least one column must exist.
		return (Column)columns.elementAt(columnCount - 1);
	}

	/**
	 * Returns the index of the column located at x, with -1 returned if
	 * x does not fall in a column, -2 returned if the x falls in a scrollbar
	 * or MultiList padding.
	 */

	public int columnIndexAt(int x) {
		Dimension size = size();
		int scrollWidth = sortable ? scrollbar.size().width : 2;

		if (x < 0) {
			return -1;
		}
		if ((x > size.width - scrollWidth) && (x < size.width)) {
			return -2;
		}
		int left = -2;
		for (int counter = 0; counter < columns.size() - 1; counter++) {
			Column column = (Column)columns.elementAt(counter);
			int right = left + column.getWidth();

			if ((x <= right) && (x >= left)) {
				return counter;
			} else {
				left = right;
			}
		}
		// With no columns this is -1.
		return columns.size() - 1;
	}

	/**
	 * Returns the top y-coordinate of an item in the MultiList, where 0
	 * refers to the top of the canvas (not the entire MultiList).
	 */

	public synchronized int itemTop(int index) {
		// Example: index 3, rowHeight 19, firstVisible 20 gives 37.
		return (index * rowHeight - firstVisible);
	}

	public Column getColumn(int index) {
		return (Column)columns.elementAt(index);
	}

	/**
	 * Returns the index of the currently selected item (or -1 if none is).
	 */

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Returns the currently selected MultiListItem (or null if none is).
	 */

	public synchronized MultiListItem getSelectedItem() {
		if (selectedIndex >= 0) {
			return getItem(selectedIndex);
		} else {
			return null;
		}
	}

	public void drawItem(MultiListItem item) {
		drawRow(items.indexOf(item));
	}

	public void repaintItem(long time, MultiListItem item) {
		repaintRow(time, items.indexOf(item));
	}
	/**
	 * Redraws the specified row of the MultiList.
	 */

	public synchronized void drawRow(int index) {
		// Out-of-range indices, such as -1 for no selection, are ignored.
		if (index < 0 || index >= items.size()) return;
		Graphics g = listCanvas.getGraphics();

		if (g != null) {
			drawRow(index, g);
			g.dispose();
		}
	}

	/**
	 * Repaints the specified row of the MultiList.
	 */

	public void repaintRow(long time, int index) {
		// Height excludes the white separator line at the bottom of each row.
		listCanvas.repaint(time, 0, itemTop(index), listCanvas.size().width, rowHeight - 1);
	}
	/**
	 * Draws the specified row of the MultiList using the specified graphics
	 * context.
	 */

	protected synchronized void drawRow(int index, Graphics g) {
		if (g == null || !isShowing() || index < 0 || index >= countItems()) {
			return;
		}

		int top                     = itemTop(index);
		int columnCount            = columns.size();
		int scrollWidth              = sortable ? scrollbar.size().width : 2;
		Dimension size              = listCanvas.size();
		MultiListItem item          = (MultiListItem)items.elementAt(index);

		g.setColor(Color.white);
		g.drawLine(0, top + rowHeight - 1, size.width, top + rowHeight - 1);

		int left = 0;
		for (int counter = 0; counter < columnCount; counter++) {
			Column column = (Column)columns.elementAt(counter);
			int width;
			// The last column fills the rest of the canvas. The first is one pixel narrower.
			if (counter == columnCount - 1) {
				width = size.width - left;
			} else {
				width = column.getWidth();
				if (counter == 0) {
					width --;
				}
			}
			if (index == selectedIndex) {
				g.setColor(selectedColor);
			} else {
				if (column == sortedColumn) {
					g.setColor(sortedColor);
				} else {
					g.setColor(normalColor);
				}
			}
			g.fillRect(left, top, width, rowHeight - 1);

			column.drawItem(g,
				            item, item.getValue(column, column.getName()),
							left, top, width, rowHeight, index == selectedIndex);
			left += width;
			// Columns starting beyond the visible width are not drawn.
			if (left > size.width - scrollWidth) {
				break; // Beyond MultiList
			}
		}
	}

	protected int getLeftEdge(Column column) {
		return getLeftEdge(columns.indexOf(column));
	}

	protected int getLeftEdge(int columnIndex) {
		// Starts at the 1-pixel border, matching paint().
		int left = kListInset;
		for (int counter = 0; counter < columnIndex; counter++) {
			Column column =(Column)  columns.elementAt(counter);
			int width                 = column.getWidth();
			left += (width);
		}
		return left;
	}

	public int indexOf(MultiListItem object) {
		return items.indexOf(object);
	}

	/**
	 * If object is contained within the list, the specified item will be
	 * highlighted and the current selection deselected; otherwise, no action
	 * will be taken.
	 */

	public void selectItem(MultiListItem item) {
		int index = indexOf(item);

		if (index >= 0) {
			selectItem(index);
		}
	}

	protected synchronized void scroll(int distance) {
		// Scrolls the list canvas immediately by distance pixels.

		Dimension size = listCanvas.size();

		firstVisible = firstVisible - distance;
		// firstVisible is updated before painting so the exposed strip is drawn at the new offset.
		Graphics g = listCanvas.scroll(0, 0,
						size.width, size.height - 1, distance);
		listCanvas.paint(g);
		g.dispose();
	}

	protected synchronized void scroll(int distance, int stepBy) {
		int absDistance = distance < 0 ? -distance : distance;

		// Example: distance -19, stepBy 2 gives nine steps of -2 and one of -1. stepBy must not be
		// zero.
		for (int counter = 0; counter < absDistance / stepBy; counter++) {
			scroll(distance < 0 ? -stepBy : stepBy);
		}
		if (absDistance % stepBy != 0) {
			scroll(distance < 0 ? -(absDistance % stepBy) : (absDistance % stepBy));
		}
	}

	public MultiListItem getItem(int index) {
		return (MultiListItem)items.elementAt(index);
	}

	public MultiListItem getUnsortedItem(int index) {
		return (MultiListItem)unsortedItems.elementAt(index);
	}

	public void selectItem(int index) {
		// Selects the item at index, scrolling vertically if required.

		if (index >= 0 && index < items.size()) {
			if (selectedIndex != index) {
				int oldSelected = selectedIndex;
				selectedIndex = index;
				drawRow(oldSelected);
				drawRow(index);
			}
			int scrollAmount = 0;
			// Largest row top still treated as visible.
			int lastVisible = listCanvas.size().height - rowHeight + 2;
			int itemY = itemTop(index);

			if (itemY < 0) {
				scrollAmount = -itemY;
			} else if (itemY > lastVisible) {
				scrollAmount = lastVisible - itemY;
			}
			// The scrollbar is set to the new offset after scrolling.
			if (scrollAmount != 0) {
				scroll(scrollAmount);
				scrollbar.setValue(firstVisible);
			}
			// Posted even when the item was already selected.
			postEvent(new Event(this, Event.LIST_SELECT, getItem(index)));
		} else {
			// Any out-of-range index deselects and posts LIST_DESELECT.
			int oldSelected = selectedIndex;
			selectedIndex = -1;
			drawRow(oldSelected);
			postEvent(new Event(this, Event.LIST_DESELECT, null));
		}
	}

	public synchronized void insertItemAt(MultiListItem item, int index, boolean animate) {
		// unsortedItems keeps the caller's position. When a column is sorted, items gets the
		// position that keeps the sort order.
		unsortedItems.insertElementAt(item, index);
		if (sortedColumn != null) {
			index = sortedIndex(item);
		}
		items.insertElementAt(item, index);
		// Keeps the selection on the same item after an insert at or above it.
		if (selectedIndex >= index) {
			selectedIndex++;
		}
		int top = itemTop(index);
		if (isShowing()) {
			// At the bottom of the scroll range, an append shifts the whole list up one row so the
			// new row comes into view.
			if ((firstVisible == scrollbar.getMaximum()) && (firstVisible > 0) && (index == items.size() - 1)) {
				// Scrolled to the end and appending: move the list up one row.

				scroll(-rowHeight, animate ? 2 : rowHeight);
			} else {
				Dimension size = listCanvas.size();

				if ((top >= 0) &&  (top < size.height)) {
					if (animate) {
						// Opens the gap 2 pixels per step. The step after the loop covers an odd
						// row height.
						for (int counter = 0; counter < rowHeight - 1; counter += 2) {
							drawRow(index,
									listCanvas.scroll(0, top + counter - 1,
										size.width, size.height - counter - top, 2));
						}
						if (rowHeight % 2 != 0) {
							drawRow(index,
									listCanvas.scroll(0, top + rowHeight - 1,
										size.width, size.height - rowHeight - top, 1));
						}
					} else {
							drawRow(index,
									listCanvas.scroll(0, top - 1,
										size.width, size.height - top, rowHeight));
					}
				}
			}
		}
		// A row inserted above the view pushes content down, so the offset grows by one row to
		// keep the visible rows still.
		if (top < 0) {
			firstVisible = firstVisible + rowHeight;
		}
		recalculate();
	}

	private Column getResizableColumn(Event evt) {
		if (evt.y < headerHeight) {
			int left = 0;

			for (int counter = 0; counter < columns.size() - 1; counter++) {
				Column column = (Column)columns.elementAt(counter);
				int right = left + column.getWidth();

				// Grab zone is 4 pixels either side of a column's right edge, in the header only.
				// The last column's edge is never offered.
				if ((evt.x > right - 4) && (evt.x < right + 4) && (column.isResizable())) {
					return column;
				} else if (evt.x < right) {
					return null;
				} else {
					left = right;
				}
			}
		}
		return null;
	}

	public String getHelpString(Object object) {
		return helpString;
	}

	public boolean handleEvent(Event evt) {
		switch (evt.id) {
			case Event.KEY_PRESS:
			case Event.KEY_ACTION: {
				int itemCount = items.size();
				if ((evt.key == Event.DOWN) && (selectedIndex < itemCount - 1)) {
					selectItem(selectedIndex + 1);
				} else if ((evt.key == Event.UP) && (selectedIndex > 0)) {
					selectItem(selectedIndex - 1);
				} else if (((evt.key == Event.ENTER) || (evt.key == 13)) && (selectedIndex >= 0)) {
					postEvent(new Event(this, Event.ACTION_EVENT, getSelectedItem()));
				}
				return true;
			}
			case Event.MOUSE_DOWN: {
				requestFocus();

				// Resizing takes priority over a sort click.
				if ((resizableColumn = getResizableColumn(evt)) != null) {
					mouseDownX  = evt.x;
					clickedColumn = null;	// so that the mouse up does not repeat an earlier click
				} else if (sortable) {
					clickedColumn = columnAt(evt.x);
					if (clickedColumn.isSortable()) {
						Graphics g = getGraphics();

						drawHeader(g, clickedColumn, true, clickedColumn == sortedColumn);
						g.dispose();
						insideColumn = true;
					} else {
						clickedColumn = null;
					}
				}
				return true;
			}
			case Event.MOUSE_UP:  {
				if (insideColumn && sortable && (evt.target == this) && (clickedColumn != null)) {
					if ((clickedColumn != sortIcon) && (clickedColumn != sortedColumn)) {
						setSortedColumn(clickedColumn);
					} else {
						// Clicking the sort icon flips direction and reverses the items in place
						// without re-sorting.
						if (clickedColumn == sortIcon) {
							sortAscending = !sortAscending;
							reverse();
						}
						Graphics g = getGraphics();

						drawHeader(g, clickedColumn, false, clickedColumn == sortedColumn);
						g.dispose();
					}
				}
				break;
			}
			case Event.MOUSE_MOVE:
				break;
			case Event.MOUSE_DRAG: {
				if ((evt.target == this) && (resizableColumn != null)) {
					int originalWidth = resizableColumn.getWidth();
					int x             = evt.x;
					int listWidth     = size().width;
					int scrollWidth   = sortable ? scrollbar.size().width : 2;

					if (x > listWidth - scrollWidth) {
						x = listWidth - scrollWidth;
					}
					// Example: width 20, mouseDownX 100, drag to x 90. That gives width 10, which
					// is raised to kMinWidth 15, and x becomes 95. The next drag is then measured
					// from the clamped edge rather than from the pointer.
					int width = originalWidth + (x - mouseDownX);
					if (width < kMinWidth) {
						x += (kMinWidth - width);
						width = kMinWidth;
					}
					if (width != originalWidth) {
						resizableColumn.setWidth(width);
					}
					mouseDownX = x;
				}
				if ((evt.target == this) && (clickedColumn != null)) {
					boolean inSame = (evt.y >= 0) && (evt.y < headerHeight) && (columnAt(evt.x) == clickedColumn);

					if (insideColumn && (!inSame)) {
						insideColumn = false;

						Graphics g = getGraphics();

						drawHeader(g, clickedColumn, false, clickedColumn == sortedColumn);
						g.dispose();
					} else if (!insideColumn && inSame) {
						insideColumn = true;
						Graphics g = getGraphics();
						drawHeader(g, clickedColumn, true, clickedColumn == sortedColumn);
						g.dispose();
					}
				}
				return true;
			}
			case Event.SCROLL_LINE_UP:
			case Event.SCROLL_LINE_DOWN:
			case Event.SCROLL_PAGE_UP:
			case Event.SCROLL_PAGE_DOWN:
			case Event.SCROLL_ABSOLUTE: {
				// Positive delta scrolls content down.
				int delta = firstVisible - scrollbar.getValue();
				if (delta != 0) {
					scroll(delta);
				}
				return true;
			}
			default:
				return super.handleEvent(evt);
		}
		// Mouse up and mouse move: update the header help string and cursor.
		if ((evt.target == this) && (evt.y < headerHeight)) {
			Column column;

			if (sortable && (evt.x > size().width - scrollbar.size().width)) {
				column = sortIcon;
			} else {
				column = columnAt(evt.x);
			}
			if (column != null) {
				helpString = column.getHelpString(sortedColumn == column);
				// A null help string is posted every time; a non-null one only when it changes.
				if ((helpString == null) || !helpString.equals(lastHelpString)) {
					postEvent(new Event(this, 7689, helpString));
					lastHelpString = helpString;
				}
			}
		}
		if (cursorChangeable) {
			if (getResizableColumn(evt) != null) {
				setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
			} else {
				setCursor(Cursor.getDefaultCursor());
			}
		}
		// false lets the event continue to the parent.
		return false;
	}

	protected void recalculate() {
		int visible     = listCanvas.size().height;
		// Example: 10 items at 19 pixels give a maximum of 188.
		int totalHeight = (items.size() * rowHeight) - 2;

		scrollbar.setValues(firstVisible, visible, 0, totalHeight);
		// Reads the value back because the scrollbar may clamp it.
		firstVisible = scrollbar.getValue();	// Scrollbar may have adjusted

		// Post a LIST_DESELECT if there are now no selected items
		if (selectedIndex < 0) {
			// Posted on every recalculation while nothing is selected.
			postEvent(new Event(this, Event.LIST_DESELECT, null));
		}
	}

	public void resize(int width, int height) {
		super.resize(width, height);
		// Example: 300 x 200 with a 16-pixel scrollbar and 18-pixel header gives a 284 x 182
		// canvas.
		listCanvas.resize(width - scrollbar.size().width, height - headerHeight);
	}

	public void resize(Dimension size) {
		resize(size.width, size.height);
	}

	/**
	 * Returns the MultiList's header height as set in the constructor.
	 */

	public int getHeaderHeight() {
		return headerHeight;
	}

	/**
	 * Returns the row height of the MultiList, as set by setRowHeight().
	 * Default value is 19 pixels.
	 */

	public int getRowHeight() {
		return rowHeight;
	}

	/**
	 * Sets the rowHeight of the MultiList. The default is 19 pixels.
	 */

	public void setRowHeight(int height) {
		rowHeight = height;
		// One arrow click scrolls exactly one row.
		scrollbar.setLineIncrement(height);
		recalculate();
		listCanvas.repaint();
	}

	public void addColumn(Column column) {
		columns.addElement(column);
	}

	public void addItem(MultiListItem item, boolean animate) {
		insertItemAt(item, items.size(), animate);
	}

	/**
	 * Replaces an existing item in the list. If a column is sorted, the
	 * list is resorted; otherwise only the row is redrawn.
	 */

	public synchronized void setItemAt(Object item, int index) {
		unsortedItems.setElementAt(item, unsortedItems.indexOf(items.elementAt(index)));
		items.setElementAt(item, index);
		if (sortedColumn != null) {
			sort();
		} else {
			drawRow(index);
		}
	}

	public void removeItem(MultiListItem object, boolean animate) {
		int index = indexOf(object);

		if (index != -1) {
			removeItem(index, animate);
		}
	}

	public void removeItem(int index, boolean animate) {
		if (selectedIndex == index) {
			if (index == items.size() - 1) {
				// Removing the selected last row selects the previous one. If it was the only row,
				// index -1 deselects.
				selectItem(index - 1);
			} else {
				// The next item takes the selection. Decrementing afterwards keeps selectedIndex
				// on that same item once the removed row is gone.
				selectItem(index + 1);
				selectedIndex--;
			}
		} else if (selectedIndex > index) {
			selectedIndex--;
		}
		
		Object removedItem = items.elementAt(index);

		items.removeElementAt(index);
		unsortedItems.removeElement(removedItem);

		int top = itemTop(index);
		Dimension size = listCanvas.size();

		// Only a removed row that was at least partly on the canvas needs scrolling. A partly
		// hidden top row scrolls only its visible height.
		if ((top < size.height) && (top > -rowHeight) && isShowing()) {
			// The removed row was visible: scroll the rows below it into place.

			int scrollAmount;

			if (top < 0) {
				scrollAmount = rowHeight + top;
				top = 0;
			} else {
				scrollAmount = rowHeight;
			}

			int max = scrollbar.getMaximum();

			// Near the bottom of the scroll range the rows above slide down to fill the gap,
			// instead of the rows below sliding up.
			if ((firstVisible > max - rowHeight) && (max != 0) && (firstVisible != 0)) {
				if (firstVisible < rowHeight) {
					top += firstVisible;
					scroll(firstVisible, animate ? 2 : firstVisible);

					int height = size.height - top - 1;


					if (animate) {
						// Dropped a full row up front and added back in 2-pixel steps, so each
						// partial paint sees the offset matching the pixels already scrolled.
						firstVisible -= rowHeight;	// Restored step by step while scrolling
						for (int counter = 0; counter < scrollAmount / 2; counter++) {
							firstVisible += 2;
							listCanvas.paint(listCanvas.scroll(0, top,
								size.width, height, -2));
						}
						if (scrollAmount % 2 != 0) {
							firstVisible++;
							listCanvas.paint(
								listCanvas.scroll(0, top,
									size.width, height, -1));
						}
					} else {
						listCanvas.paint(listCanvas.scroll(0, top,
										size.width, height, -scrollAmount));
					}
				} else {
					if (animate) {
						for (int counter = 0; counter < rowHeight / 2; counter++) {
							firstVisible -= 2;
							listCanvas.paint(listCanvas.scroll(0, 0,
								size.width,
								top + rowHeight, 2));
						}
						if (rowHeight % 2 != 0) {
							firstVisible--;
							listCanvas.paint(
								listCanvas.scroll(0, 0,
										size.width, top + rowHeight, 1));
						}
					} else {
						firstVisible -= rowHeight;
						listCanvas.paint(
							listCanvas.scroll(0, 0, size.width,
											 	top + rowHeight, rowHeight));
					}
				}
			} else {
				int height = size.height - top - 1;

				if (animate) {
					firstVisible -= rowHeight;	// Restored step by step while scrolling
					for (int counter = 0; counter < scrollAmount / 2; counter++) {
						firstVisible += 2;
						listCanvas.paint(
							listCanvas.scroll(0, top,
											size.width,
											height, -2));
					}
					if (scrollAmount % 2 != 0) {
						firstVisible++;
						listCanvas.paint(
							listCanvas.scroll(0, top,
											size.width,
											height, -1));
					}
				} else {
					listCanvas.paint(
						listCanvas.scroll(0, top,
										size.width,
										height, -scrollAmount));
				}
			}
		}
		recalculate();
	}

	public synchronized void removeAllItems() {
		items.removeAllElements();
		unsortedItems.removeAllElements();
		selectedIndex = -1;
		firstVisible  = 0;
		scrollbar.setValues(0, 0, 0, 0);
		listCanvas.repaint();
		postEvent(new Event(this, Event.LIST_DESELECT, null));
	}

	public void repaintColumn(Column column) {
		int index = columns.indexOf(column);
		if (index >= 0) {
			repaintColumn(index);
		}
	}

	public void repaintColumn(int index) {
		int left = 0;

		for (int counter = 0; counter < index; counter++) {
			left += ((Column)columns.elementAt(counter)).getWidth();
		}
		repaintList(left, 0, ((Column)columns.elementAt(index)).getWidth(), listCanvas.size().height);
	}

	/**
	 * If this MultiList is showing (i.e., visible on screen) then this
	 * will send a repaint request to the MultiList canvas. If the
	 * MultiList is not visible, then the repaint will be disregarded.
	 */

	public void repaintList() {
		if (isShowing()) {
			listCanvas.repaint();
		}
	}

	/**
	 * If this MultiList is showing (i.e., visible on screen) then this
	 * will send a repaint request to the MultiList canvas for the specified
	 * bounds. If the MultiList is not visible, the repaint will be
	 * disregarded.
	 * <p>
	 * This method does not check for overlapping areas.
	 *
	 * @see MultiList#repaintList()
	 */
	public void repaintList(int left, int top, int width, int height) {
		if (isShowing()) {
			listCanvas.repaint(left, top, width, height);
		}
	}

	public int sortedIndex(MultiListItem object) {
		int upper = 0;
		int lower = items.size() - 1;
		int mid   = 0;

		if (lower == -1) {
			return 0;
		}
		int cmp = 0;
		MultiListItem last = (MultiListItem)items.elementAt(lower);

		cmp = compare(object, last);
		if (cmp > 0) {
			return lower + 1;
		}
		// Binary search for the insert position. An equal entry returns its own index. An empty
		// list gives 0, and anything after the last item is appended without searching.
		while (upper <= lower) {
			mid   = upper + ((lower - upper) / 2);
			MultiListItem entry = (MultiListItem)items.elementAt(mid);

			cmp = compare(object, entry);
			if (cmp == 0) {
				return mid;
			} else if (cmp < 0) {
				lower = mid - 1;
			} else {
				upper = mid + 1;
			}
		}
		if (cmp < 0) {
			return mid;
		} else {
			return mid + 1;
		}
	}

	public int unsortedIndex(MultiListItem object) {
		return unsortedItems.indexOf(object);
	}

	protected static void drawString(Graphics g, String string,
							  		int left, int top,
							  		int width, int height, int alignment, int flags) {
		int fontHeight = g.getFontMetrics().getAscent();
		// Baseline that centres the ascent vertically. Height 19 and ascent 11 give top + 14.
		int y = top + ((height + fontHeight) / 2) - 1;
		int stringWidth;
		FontMetrics fMetrics = g.getFontMetrics();
		stringWidth  = fMetrics.stringWidth(string);

		if (stringWidth > width) {
			int elipsesWidth = fMetrics.stringWidth("...");
			int length      = string.length();
			int leftPos    = 0;
			int right        = length;
			int mid         = right;
			String subString = string;

			// Binary search for the longest prefix that fits with "..." appended.
			while (right > leftPos) {
				subString   = string.substring(0, mid);
				stringWidth = fMetrics.stringWidth(subString) + elipsesWidth;
				if ((stringWidth <= width) && (mid == length)) {
					break;
				} else if (stringWidth < width) {
					leftPos = mid + 1;
				} else /* (stringWidth > width) */ {
					right = mid;
				}
				mid = (leftPos + right) / 2;
			}
			string = subString + "...";
		}
		int x;
		switch (alignment) {
			case 1: {	// Centre
				x = left + (width - stringWidth) / 2;
				break;
			}
			case 2: {	// Right
				x = left + width - stringWidth;
				break;
			}
			default: {	// Left
				x = left;
				break;
			}
		}
		g.drawString(string, x, y);
		// Bit 1 of flags draws a red strike-through and leaves g's colour set to red.
		if ((flags & TextListItem.kStrikeThrough) > 0) {
			g.setColor(Color.red);
			g.drawLine(x, top + height/2, x + stringWidth, top + height/2);
		}
	}

	protected void drawHeader(Graphics g, Column column, boolean selected, boolean sorted) {
		Dimension size = size();
		int scrollWidth  = sortable ? scrollbar.size().width : 2;	// The unsortable list has a 1-pixel line to the left
																	// and right of the MultiList
		int width;
		int left;

		if (column == sortIcon) {
			width = scrollWidth - 2;
			left  = size.width - scrollWidth + 1;
		} else {
			left = getLeftEdge(column);

			// The last column stretches to the sort-icon area.
			if (column == columns.elementAt(columns.size() - 1)) {	// If it's the last column
				width = size.width - left - scrollWidth + 1;
			} else {
				width = column.getWidth();
			}
		}
		drawHeader(g, column, left, width, headerHeight, selected, sorted);
	}

	protected void drawHeader(Graphics g, Column column, int left, int width, int height, boolean selected, boolean sorted) {
		Color backColor = (selected || sorted) ? selectedHeaderColor : headerColor;
		Color lightColor = backColor.brighter();
		Color darkColor  = backColor.darker();

		g.setColor(backColor);
		g.fillRect(left + 1, 2, width - 2, height - 3);
		// Light top-left and dark bottom-right when raised; the two are swapped when pressed or
		// sorted.
		g.setColor((selected || sorted) ? darkColor : lightColor);
		g.drawLine(left, 1, left, height - 1);
		g.drawLine(left, 1, left + width - 1, 1);
		g.setColor((selected || sorted) ? lightColor : darkColor);
		g.drawLine(left + width - 1, height - 1, left + width - 1, 1);
		g.drawLine(left, height - 1, left + width - 1, height - 1);

		if (column == sortIcon) {
			g.setColor(Color.black);

			// Four lines 2 pixels apart, 1 to 7 pixels wide. They are narrow at the top when
			// ascending and narrow at the bottom when descending. Height 18 ascending uses y = 5,
			// 7, 9, 11.
			for (int counter = 0; counter < 4; counter++) {
				int y = ((height / 2) + (sortAscending ? ((2 * counter) - 4) : -((2 * counter) - 4)));

				g.drawLine(left + (width / 2) - counter - 1, y, left + (width / 2) + counter - 1, y);
			}
		} else {
			column.drawHeader(g, left, width, height, selected, sorted);
		}
	}

	public void paint(Graphics g) {
		Color backColor   = SystemFonts.lightGray;
		Color light       = backColor.brighter();
		Color dark        = backColor.darker();

		int scrollWidth = sortable ? scrollbar.size().width : 2;	// The unsortable list has a 1-pixel line to the left
																	// and right of the MultiList
		Dimension size   = size();

		g.setColor(Color.black);
		g.drawRect(0, 0, size.width - 1, size.height - 1);
		g.drawLine(0, headerHeight, size.width - 1, headerHeight);

		int columnCount = columns.size();
		int width;
		int left = 1;

		for (int counter = 0; counter < columnCount && left < size.width - 1; left += width, counter++) {
			Column column = (Column)columns.elementAt(counter);

			if (counter == columnCount - 1) {
				width = size.width - left - scrollWidth + 1;
			} else {
				width = column.getWidth();
				// Clips a column that would overrun into the scrollbar area.
				if (left + width >= size.width - scrollWidth) {
					width = size.width - left - scrollWidth + 1;
				}
			}
			drawHeader(g, column, left, width, headerHeight, false, column == sortedColumn);
		}
		if (sortable) {
			drawHeader(g, sortIcon, false, false);
		}
	}

	public void update(Graphics g) {

		// Calling paint directly skips Component.update's background clear.
		paint(g);
	}
}
