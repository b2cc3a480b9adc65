package digi.awt;

import java.awt.Color;
import java.awt.Font;

/** Abstract MultiListItem class that tracks text attributes such as font,
	color, flags, etc. */

public abstract class TextListItem implements MultiListItem	{
/**
 * The only flags TextColumn can draw.
 */
public static final int kPlain=0,kStrikeThrough=1;
protected MultiList list;
private int flags=kPlain;
	
public TextListItem(MultiList list)	{
	this.list=list;
	}

public Font getFont(Column column,String columnName,boolean selected)	{
	return SystemFonts.dialogFont;
	}
	
/** Used for TextColumn - can only draw plain or strike-through */
	
public int getFlags()	{
	return flags;
	}
	
/* Set for TextColumn */
	
public void setFlags(int flags)	{
	// Redraws the item at once when it belongs to a list. Without a list the flag only takes
	// effect at the next draw.
	this.flags=flags;
	if (list!=null)	{
		list.drawItem(this);					// Redraw
		}
	}
	
public Color getColor(Column column,String columnName,boolean selected)	{
	return selected?Color.white:Color.black;
	}
	
public abstract void setValue(Column column,String columnName,Object value);
public abstract Object getValue(Column column,String columnName);
public abstract String getHelpString(Column column,String columnName);

/**
 * Case-insensitive order by the text of each value; both values must be non-null.
 */
public int compareTo(MultiListItem item,Column column,String columnName)	{
	return getValue(column,columnName).toString().toLowerCase().
		compareTo(item.getValue(column,columnName).toString().toLowerCase());
	}
	
}
