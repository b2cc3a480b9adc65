package digi.awt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.net.URL;

/** A Label that allows you to specify wrapped text.  Also allows text to
	be aligned "left", "center" or "right".
	*/
	
public class WrappingLabel extends Canvas	{
private String				label;
private URL				link;
private int				alignment;
private boolean			usePref=true;
private int				width;

public WrappingLabel()	{
	this("",null);
	}
	
public WrappingLabel(String label)	{
	this(label,null);
	}
	
public WrappingLabel(String label,URL link)	{
	this.label=label;
	this.link=link;
	if (link!=null)
		setForeground(Color.blue);
	alignment=0;
	resize(250,20);
	}

public void resize(int width,int height)	{
	// Kept as the wrapping width used by minimumSize.
	this.width=width;
	super.resize(width,height);
	}
	
public Dimension minimumSize()	{
	// A null Graphics only measures: this is the height of the text wrapped to width.
	if (usePref)
		return new Dimension(width,drawText(null,width));
	else
		return super.minimumSize();
	}

public Dimension preferredSize()	{
	return minimumSize();
	}

public void setAlignment(int alignment)	{
	this.alignment=alignment;
	repaint();
	}
	
/** Instruct that the label should size itself from its wrapped text */

public void setUsePreferredSize(boolean use)	{
	usePref=use;
	}
	
/** Set the label's text.  Takes effect at next paint. */

public void setText(String text)	{
	label=text;
	// Resized to fit the new text when sizing from the wrapped text.
	if (usePref)
		resize(minimumSize());
	repaint();
	}
	
/** Draw the text.  Primary purpose is to simply wrap the text with the
	given width.  Will not write a character past the given width
	and will split lines on words (unless the words are greater than the
	width).
	@param width - maximum width for text
	@returns the height that was actually used.
	*/

private int drawText(Graphics g,int width)	{
	// An empty label reports a height of 10 without measuring.
	if (label!=null && label.length()==0)
		return 10;
	FontMetrics fMetrics=getFontMetrics(getFont());
	if (fMetrics==null)
		return 10;
	int fontHeight=fMetrics.getHeight();
	int counter=0;
	int y=0;
	String largestString=null;

	while (counter!=-1)	{
		// y is the baseline of the current line; the final height adds the maximum descent.
		y+=fontHeight;
		
		char theChar;
		while (counter<label.length() &&
				((theChar=label.charAt(counter))==' ' || theChar=='\n'))	{
			++counter;				// Skip white space
			if (counter>=label.length())
				break;
			}
		int begIndex=counter;
		int endIndex=-1;
		largestString=null;
		// Extends the line one word at a time, splitting at the nearer of the next space or
		// newline. It keeps the longest prefix narrower than width. A newline ends the line even
		// when more would fit.
		for (int pos=begIndex; pos>=begIndex; ++pos)	{
			int returnPos=label.indexOf('\n',pos);
			pos=label.indexOf(' ',pos);
			if (returnPos!=-1 && (returnPos<pos || pos==-1))
				pos=returnPos;
			String string;
			if (pos==-1)
				string=label.substring(begIndex);
			else
				string=label.substring(begIndex,pos);
			if (fMetrics.stringWidth(string)<width)	{
				largestString=string;
				endIndex=pos;
				if (pos==-1)
					break;
				if (pos==returnPos)	{
					++pos;
					break;
					}
				}
			else
				break;
			}
		int stringWidth;
		if (largestString==null)	{		// No word fits - break inside the word
			// Characters are added while the running total stays under width. If even the first
			// character does not fit, 10 is returned as the height.
			int totalWidth=0;
			counter=begIndex;
			while (counter<label.length())	{
				stringWidth=fMetrics.charWidth(label.charAt(counter));
				if ((totalWidth+=stringWidth)<width)	{
					++counter;
					}
				else
					if (counter==begIndex)	{		// Won't even fit 1 char
						return 10;
						}
					else
						break;
				}
			if (g!=null)	
				drawString(g,label.substring(begIndex,counter),y,width,fMetrics);
			}
		else	{
			if (g!=null)
				drawString(g,largestString,y,width,fMetrics);
			// endIndex is -1 when the rest of the label fit, which ends the outer loop. Otherwise
			// the next line starts at the breaking space or newline, which is then skipped as
			// white space.
			counter=endIndex;
			}
		}
	
	return y+fMetrics.getMaxDescent();
	}
	
private void drawString(Graphics g,String string,int y,int width,
			FontMetrics fMetrics)	{
	int stringWidth=fMetrics.stringWidth(string);
	int x;
	// 1 centres, 2 right-aligns, anything else left-aligns within width.
	switch (alignment)	{
case 1:
		x=(width-stringWidth)/2;
		break;
case 2:
		x=width-stringWidth;
		break;
default:
		x=0;
		}

	// Underline one pixel below the baseline, then redraw the text in the background colour
	// shifted a pixel each way so the line breaks around the glyphs. The text is then drawn on
	// top.
	if (link!=null)	{			// Underline it
		g.setColor(getForeground());
		g.drawLine(x,y+1,x+stringWidth,y+1);
		
		g.setColor(getBackground());
		g.drawString(string,x+1,y);
		g.drawString(string,x-1,y);
		g.drawString(string,x,y+1);
		}
	g.setColor(getForeground());
	g.drawString(string,x,y);
	}

public boolean mouseUp(Event evt,int x,int y)	{
	if (inside(x,y))	{
		if (label!=null && label.length()>0)	{
			try	{
				// The event's argument is the link, which is null for a plain label. Any exception
				// is ignored.
				postEvent(new Event(this,Event.ACTION_EVENT,link));
				}
			catch (Exception innerEx)	{
				}
			}
		}
	return true;
	}
	
public void paint(Graphics g)	{
	drawText(g,size().width);
	}

}
