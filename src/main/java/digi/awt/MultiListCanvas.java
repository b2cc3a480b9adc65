/*
 * Draws the rows of a MultiList and turns mouse input on it into selection changes, list events
 * and help text. The list supplies row geometry, row drawing and the selection; this canvas keeps
 * only whether the list's layout is current, the last mouse-down event and the last help string it
 * posted. Invalidating marks the layout stale, so the next paint asks the list to recalculate
 * before drawing. Mouse-down selects a row or fires an action, mouse-up fires a click, and mouse
 * moves post help changes to the containers.
 */
package digi.awt;

import digi.util.Helpable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * This class is the drawing and event handling canvas for the {@link
 * MultiList} widget.
 *
 * @see MultiList
 */
public class MultiListCanvas extends ScrollingCanvas implements Helpable
{
   private MultiList list;
   /**
    * False until the list has been recalculated for the current layout; invalidate resets it.
    */
   private boolean valid = false;
   private Event mouseDownEvent;
   private String lastHelp;
   private String helpString;
   private int lastSpot = -1;

   /**
    * Create a new MultiListCanvas.
    *
    * @param list The list widget to use as the data source.
    */
   public MultiListCanvas(MultiList list)
   {
      this.list = list;
   }

   public void invalidate()
   {
      super.invalidate();
      valid = false;
   }

   /**
    * Paints straight over the old contents instead of clearing first, because paint draws every
    * visible row and clears the area below the last row itself.
    */
   public void update(Graphics g)
   {
      paint(g);
   }

   public void paint(Graphics g)
   {
      if (!valid)
      {
         list.recalculate();
         valid = true;
      }
      Rectangle clipRect = g.getClipRect();
      Dimension size = size();
      // Only rows touching the clip rectangle are drawn, and the indexes are clamped because
      // itemAt can fall outside 0..count-1: with three rows, an index of 3 or more is cut back to
      // 2.
      int firstItem = list.itemAt(clipRect.y);
      int lastItem = list.itemAt(clipRect.y + clipRect.height);
      int count = list.countItems();
      int bottom = list.itemTop(count);
      if (lastItem >= count)
      {
	 lastItem = count - 1;
      }
      if (firstItem < 0)
      {
	 firstItem = 0;
      }
      for (int counter = firstItem; counter <= lastItem; counter++)
      {
	 list.drawRow(counter, g);
      }
      if (bottom < size.height)
      {
	 g.clearRect(0, bottom, size.width, size.height - bottom);
      }
   }

   public String getHelpString(Object target)
   {
      return helpString;
   }

   public boolean handleEvent(Event evt)
   {
      int newSelection = list.itemAt(evt.y);
      int selectedIndex = list.getSelectedIndex();
      int itemCount = list.countItems();
      int columnIndex = list.columnIndexAt(evt.x);
      Column column = columnIndex < 0 ? null :
	 list.getColumn(columnIndex);
      MultiListItem selectedItem;
      if (newSelection >= 0 && newSelection < itemCount)
      {
	 selectedItem = list.getItem(newSelection);
      }
      else
      {
	 selectedItem = null;
      }

      switch (evt.id)
      {
	 case Event.MOUSE_DOWN:
	 {
	    list.requestFocus();
	    mouseDownEvent = evt;
	    mouseDownEvent.arg = selectedItem;
	    // A repeated click on the row already selected fires an action event, except a triple
	    // click; any other press just selects the row under the mouse.
	    if (evt.clickCount > 1 && evt.clickCount != 3
		   && newSelection == selectedIndex
		   && newSelection >= 0)
	    {
	       Event listEvent = new Event(list, evt.when,
		     Event.ACTION_EVENT, evt.x, evt.y, columnIndex,
		     evt.modifiers, selectedItem);
	       // The column gets the event first; it is posted only when there is no column or the
	       // column does not consume it.
	       if (column == null || !column.handleListEvent(listEvent,
			selectedItem))
	       {
		  postEvent(listEvent);
	       }
	    }
	    else
	    {
	       list.selectItem(newSelection);
	    }
	    return true;
	 }

	 case Event.MOUSE_UP:
	 {
	    // Items are compared by reference, so a press and a release that are both outside the rows
	    // also match and post a click with a null item.
	    if (mouseDownEvent != null && selectedItem == mouseDownEvent.arg)
	    {
	       Event listEvent = new Event(list, evt.when,
		     MultiList.LIST_CLICK, evt.x, evt.y, columnIndex,
		     evt.modifiers, selectedItem);
	       if (column == null || !column.handleListEvent(listEvent,
			selectedItem))
	       {
		  postEvent(listEvent);
	       }
	    }
	    if (lastSpot >= 0)
	    {
	       int width = size().width;
	       int lastY = list.itemTop(lastSpot);
	       Graphics g = getGraphics();
	       g.setColor(lastSpot == list.getSelectedIndex() ? list.selectedColor
		     : list.normalColor);
	       g.drawLine(0, lastY, width, lastY);
	       g.setColor(Color.white);
	       g.drawLine(0, lastY - 1, width, lastY - 1);
	       lastSpot = -1;
	       g.dispose();
	    }
	    break;
	 }

	 case Event.MOUSE_MOVE:
	 case Event.MOUSE_ENTER:
	 {
	    if (selectedItem == null)
	    {
	       helpString = list.getDefaultHelpString();
	    }
	    else
	    {
	       // Outside any column, the previous help string is kept.
	       if (column != null)
	       {
		  helpString = selectedItem.getHelpString(column,
			column.getName());
	       }
	    }
	    // A null help string is always reposted, since equals cannot be called on it.
	    if (helpString == null || !helpString.equals(lastHelp))
	    {
	       // 7689: help text changed event id
	       postEvent(new Event(this, 7689, helpString));
	       lastHelp = helpString;
	    }
	    break;
	 }

	 case Event.MOUSE_DRAG:
	 {
	    // Dragging only moves an existing selection, and the target row is clamped: with five
	    // items, a drag below the last row selects row 4.
	    if (selectedIndex != -1 && selectedIndex != newSelection)
	    {
	       if (newSelection < 0)
	       {
		  newSelection = 0;
	       }
	       else
	       {
		  if (newSelection >= itemCount)
		  {
		     newSelection = itemCount - 1;
		  }
	       }
	       list.selectItem(newSelection);
	       return true;
	    }
	    else
	    {
	       return true;
	    }
	 }
      }
      return super.handleEvent(evt);
   }
}
