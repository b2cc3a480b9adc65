package digi.awt;

import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;

public abstract
class Column
{
  /* instance vars */
    private boolean resizable = false;
    private boolean sortable = false;
    private int width = 50;
    private Image headerImage;
    private String	name,
			sortedHelpString,
			helpString;
    protected MultiList list;


  /* ctor */
    public
    Column(MultiList l)
    {
	// A null name leaves the header blank unless a header image is set.
	this(l,null);
    }


    public
    Column(MultiList l, String n)
    {
    	list = l;
    	setName(n);
    }


 /* Set the strings we use for button help in the column header.
  * The sortedHelpString is used if the column is actually
  * the sort key.
  */

    public final void setHelpStrings(String h, String hs)
    { sortedHelpString = hs; helpString = h; }

    public String getHelpString(boolean isSortKey)
    {
    	// Returns null for whichever string setHelpStrings has not yet set.
    	return isSortKey? sortedHelpString : helpString;
    }


  /* width of the column, never less than 15 */
    public final int getWidth() { return width; }
    public final void setWidth(int w) {
    	// Widths below 15 are raised to 15, so setWidth(10) stores 15. Both the header and the
    	// list rows are repainted.
    	if(w<MultiList.kMinWidth)
	    width = MultiList.kMinWidth;
	else
	    width = w;
	list.repaint();
	list.repaintList();
	}


  /* user visible name */
    public final String getName() { return name; }
    public final void setName(String s) { name=s; }

    public final boolean isResizable() { return resizable; }
    public final void setResizable(boolean b) { resizable=b; }

    public final boolean isSortable() { return sortable; }
    public final void setSortable(boolean b) { sortable=b; }

    public final Image getHeaderImage() { return headerImage; }
    public final void setHeaderImage(Image i) { headerImage=i; }


/* draw the item of a given MultiListItem; drawItem is passed the
 * Graphics g, the MultiListItem, an Object to draw, the rectangle
 * x, y, w, h to draw into, and a boolean indicating whether or not
 * to draw this item selected.
 */
   public abstract void drawItem
    (Graphics g, MultiListItem mlli, Object item,
    int x, int y, int w, int h, boolean sel);


/* draw the column header starting at x, w wide and h high;
 * hit tells whether the header is drawn selected.
 * If headerImage is not null, this method draws it centered,
 * ignoring any name (an image with unknown size is only drawn
 * offscreen to get it loading). Otherwise, if name is not null,
 * it is drawn 7 pixels in from the left edge of the header;
 * subclasses of Column can implement this however they like.
 */
    public void drawHeader(
    	Graphics g, int x, int w, int h, boolean hit, boolean sort)
    {
    	if(headerImage!=null) {
    	    int ih = headerImage.getHeight(list),
	        	iw = headerImage.getWidth(list);
	    if(iw>0 && ih>0)
		g.drawImage(headerImage,x+(w-iw)/2,(h-ih)/2,list);
	    else
		g.drawImage(headerImage,-1,-1,1,1,list);
	    }
	else if(name!=null) {
	    // Selected headers use white text. The text starts 7 pixels in and is limited to w-12,
	    // leaving 5 pixels clear on the right.
	    g.setColor(hit? Color.white : list.getForeground());
	    MultiList.drawString(g,name,x+7,0,w-12,h,0,0);
	    }
    }


/* handle events in the list.
 * For a description of the args, see
 * handleEvents in MultiListItem.
 */

    public boolean handleListEvent(Event e, MultiListItem list)
    {
    	// The default consumes nothing. Subclasses return true for events they handle.
    	return false;
    }

}
