/*
 * Draws one text cell of a MultiList column. Font, color and strike-through flags come from a
 * TextListItem when the item is one; otherwise the list's font is used, with white text when
 * selected and the list's foreground otherwise. MultiList.drawString then places the text using
 * the column's alignment.
 */
package digi.awt;

import java.awt.Color;
import java.awt.Graphics;

/** Column which draws text items with optional alignment */

public class TextColumn extends Column	{
private int			alignment;

public TextColumn(MultiList list)	{
	super(list);
	alignment=0;
	}
	
public TextColumn(MultiList list,String name)	{
	super(list,name);
	}
	
public int getAlignment()	{
	return alignment;
	}
	
public void setAlignment(int alignment)	{
	this.alignment=alignment;
	list.repaintColumn(this);
	}

public void drawItem(Graphics g,MultiListItem item,Object value,
		int left,int top,int width,int height,boolean selected)	{
	String name=getName();
	int flags;
	
	if (item instanceof TextListItem)	{
		TextListItem textItem=(TextListItem)item;
		flags=textItem.getFlags();
		g.setFont(textItem.getFont(this,name,selected));
		g.setColor(textItem.getColor(this,name,selected));
		}
	else	{
		flags=TextListItem.kPlain;
		g.setFont(list.getFont());
		g.setColor(selected?Color.white:list.getForeground());
		}
	String string=value.toString();
	// The text gets a 5 pixel left margin and the cell width less 8.
	MultiList.drawString(g,string,left+5,
		top,width-8,height,alignment,flags);
	}

}
