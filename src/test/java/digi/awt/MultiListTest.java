/*
 * Drives a sortable single-column MultiList inside a shown frame: each test starts from items
 * added as b, c, a, a, sorts or clicks, and reads the displayed order back as one string of the
 * items' texts.
 */
package digi.awt;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Needs a display: run under xvfb-run. */
public class MultiListTest
{
	/**
	 * An item whose value is its text for every column, so sorting compares those texts; setValue
	 * and the help string do nothing.
	 */
	static class Item extends TextListItem
	{
		private String text;

		Item(MultiList list, String text) { super(list); this.text = text; }
		public void setValue(Column column, String columnName, Object value) {}
		public Object getValue(Column column, String columnName) { return text; }
		public String getHelpString(Column column, String columnName) { return null; }
	}

	private Frame frame = new Frame("MultiListTest");
	private MultiList list = new MultiList();
	private TextColumn column = new TextColumn(list, "Name");
	private Item b = new Item(list, "b");

	@Before
	public void setUp()
	{
		column.setSortable(true);
		list.addColumn(column);
		list.setSortable(true);
		// Insertion order b, c, a, a is the unsorted order, and the two a's give the sort equal
		// keys.
		list.addItem(b, false);
		list.addItem(new Item(list, "c"), false);
		list.addItem(new Item(list, "a"), false);
		list.addItem(new Item(list, "a"), false);
		frame.add("Center", list);
		frame.setSize(200, 150);
		// Showing the frame lays the list out, so its size and the scrollbar's are real for the
		// click coordinates below.
		frame.setVisible(true);
	}

	@After
	public void tearDown()
	{
		frame.dispose();
	}

	private String order()
	{
		String order = "";
		for (int i = 0; i < list.countItems(); i++)
			order += list.getItem(i).getValue(column, "Name");
		return order;
	}

	@Test
	public void sortsEqualKeysTogether()
	{
		list.setSortedColumn(column);
		assertEquals("aabc", order());
	}

	@Test
	public void sortIconReversesAndKeepsTheSelectionOnItsItem()
	{
		list.setSortedColumn(column);
		list.selectItem(b);
		// The press falls in the header row (y 5) at the middle of the scrollbar's width, where
		// the test expects the sort icon; the click must flip the order to descending.
		int x = list.size().width - list.scrollbar.size().width / 2;
		list.handleEvent(new Event(list, 0, Event.MOUSE_DOWN, x, 5, 0, 0));
		list.handleEvent(new Event(list, 0, Event.MOUSE_UP, x, 5, 0, 0));
		assertEquals("cbaa", order());
		assertSame(b, list.getSelectedItem());

		// a press and release on a column's resize edge does not click the sort icon again
		column.setResizable(true);
		list.addColumn(new TextColumn(list, "Other"));
		// With a second column added, x equal to the first column's width is the boundary between
		// the two columns.
		int edge = column.getWidth();
		list.handleEvent(new Event(list, 0, Event.MOUSE_DOWN, edge, 5, 0, 0));
		list.handleEvent(new Event(list, 0, Event.MOUSE_UP, edge, 5, 0, 0));
		assertEquals("cbaa", order());
	}

	@Test
	public void setItemAtReplacesTheItemInBothOrders()
	{
		list.setSortedColumn(column);
		Item d = new Item(list, "d");
		// In sorted order aabc, b is at index 2; it was added first, so its unsorted index is 0,
		// and d must take both places.
		list.setItemAt(d, list.indexOf(b));
		assertEquals("aacd", order());
		assertSame(d, list.getUnsortedItem(0));
		assertEquals(0, list.unsortedIndex(d));
	}

	@Test
	public void setSizeResizesTheList()
	{
		list.setSize(120, 90);
		assertEquals(new Dimension(120, 90), list.getSize());
	}
}
