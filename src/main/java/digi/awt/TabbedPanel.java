/*
 * Shows one of several components at a time under a strip of clickable tabs, using a CardLayout
 * keyed by each tab's label. Labels are kept in insertion order, and that index is the tab number
 * that choose, findTab and drawTabs use. Tabs are split into rows of count/rows tabs, rounded up.
 * findTab and drawTabs lay tabs out the same way, so mouseDown can hand a hit tab to choose, which
 * flips the card and redraws.
 */
package digi.awt;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Polygon;
import java.util.Vector;

/** A panel that displays a bunch of tabs.
	Each tab has a name and is associated with a Component.
	*/

public class TabbedPanel extends Panel	{
/**
 * Each tab row takes kTabHeight+kVGap = 25 pixels. Each tab is its text width plus 24 wide, with
 * kHGap between tabs, and its text starts kMarginWidth in.
 */
public static final int kTabHeight=20;
public static final int kMarginWidth=12;
public static final int kHGap=3;
public static final int kVGap=5;
private CardLayout		card;
/**
 * Tab labels in tab order; each label is also the CardLayout key for its component.
 */
private Vector			names;
/**
 * Set by setRows; mouseDown ignores clicks at or below this height.
 */
private int				totalTabHeight;
private int				chosen;
private int				topInset,leftInset,rightInset,bottomInset;
private int				rows;
private Insets			insets;

public TabbedPanel(int top,int left,int bottom,int right,int rows)	{
	card=new CardLayout(0,0);
	setLayout(card);
	names=new Vector();
	chosen=0;
	this.rows=rows;
	topInset=top;
	leftInset=left;
	rightInset=right;
	bottomInset=bottom;
	setRows(rows);
	}
	
/** Construct with default insets */

public TabbedPanel()	{
	this(4,4,4,4,1);
	}
	
/** Add a new name, Component pair.
	@param name - name to appear in tab.
	@param component - Component to bring to front when "name" tab is
		selected.
	*/
	
public void addItem(String name,Component component)	{
	names.addElement(name);
	add(name,component);
	}
	
/** Bring to front the Component for the given name.
	@param index - index of tab (zero-based)
	*/

public void choose(int index)	{
	int oldChosen=chosen;
	// Tabs per row is the count divided by rows, rounded up: 7 tabs in 2 rows gives (7+1)/2 = 4.
	int tabsPerRow=(names.size()+rows-1)/rows;
	chosen=index;
	Graphics g=getGraphics();
	if (g!=null)	{
		// Row bands are placed relative to the chosen tab's row, so a change of row moves every
		// tab and needs a full repaint; within a row only the old and new tabs are redrawn.
		if (chosen/tabsPerRow==oldChosen/tabsPerRow)
			drawTabs(g,oldChosen,chosen);
		else
			repaint();
		g.dispose();
		}
	card.show(this,(String)names.elementAt(index));
	}

public Dimension minimumSize()	{
	return preferredSize();
	}
	
public Dimension preferredSize()	{
	int width=0;
	int largestWidth=0;
	int tabsPerRow=(names.size()+rows-1)/rows;
	FontMetrics metrics=getFontMetrics(SystemFonts.systemFontBold);
	for (int counter=0; counter<names.size(); ++counter)		{
		if (counter%tabsPerRow==0)	{
			if (width>largestWidth)
				largestWidth=width;
			width=0;
			}
		int textWidth = metrics.stringWidth(
					(String)names.elementAt(counter));
		// Each tab adds its text width, 24 pixels and one gap; the widest row sets the preferred
		// width.
		width+=(textWidth+kHGap+24);
		}
	if (width>largestWidth)
		largestWidth=width;
	Dimension prefSize=super.preferredSize();
	return new Dimension(
		Math.max(prefSize.width,largestWidth+10),
		Math.max(prefSize.height,40));
	}

public int findTab(int x,int y)	{
	if (names.size()==0)
		return -1;
	int left=kHGap;
	int tabsPerRow=(names.size()+rows-1)/rows;
	int chosenRow=chosen/tabsPerRow;
	FontMetrics metrics=getFontMetrics(SystemFonts.systemFontBold);
	for (int counter=0; counter<names.size(); ++counter)		{
		// Example with 2 rows, 4 tabs per row and chosen tab 5 (row 1): tab 5 gives (1+1)%2 = 0,
		// so top = 25; tab 2 gives (1+0)%2 = 1, so top = 0.
		int top=(rows-1-((chosenRow+counter/tabsPerRow)%rows))*
			(kTabHeight+kVGap);
		if (counter%tabsPerRow==0)
			left=kHGap;
		int textWidth = metrics.stringWidth((String)names.elementAt(counter));
		int right=left+24+textWidth;
		if (getTabPoly(left,top,right,top+kTabHeight-1).inside(x,y))
			return counter;
		left=right+kHGap;
		}
	return -1;
	}

public boolean mouseDown(Event evt,int x,int y)	{
	// Only clicks in the tab strip are hit-tested, and clicking the chosen tab does nothing.
	if (y<totalTabHeight)	{
		int clickedTab=findTab(x,y);
		if (clickedTab!=-1 && clickedTab!=chosen)
			choose(clickedTab);
		}
	return true;
	}
	
private Polygon getTabPoly(int left,int top,int right,int bottom)	{
	// Sixteen points trace the outline: the bottom-left point sits two pixels left of the tab, the
	// bottom-right one pixel right, and the top corners are rounded in small steps.
	int[] xPoints={
		left-kHGap+1,
		left,
		left+4,
		left+5,
		left+6,
		left+7,
		left+8,
		left+9,
		right-9,
		right-8,
		right-7,
		right-6,
		right-5,
		right-4,
		right,
		right+1
		};
	int[] yPoints={
		bottom,
		bottom-1,
		top+5,
		top+4,
		top+2,
		top+1,
		top+1,
		top,
		top,
		top+1,
		top+1,
		top+2,
		top+4,
		top+5,
		bottom-1,
		bottom
		};
	return new Polygon(xPoints,yPoints,xPoints.length);
	}
	
/** Draw necessary tabs.
	@param g - Graphics to draw onto
	@param tabOne - first tab to check for drawing
	@param tabTwo - second tab to check
	If tabOne is -1, all tabs are drawn.
	*/
	
public void drawTabs(Graphics g,int tabOne,int tabTwo)	{
	if (g==null)
		return;
	g.setFont(SystemFonts.systemFontBold);
	FontMetrics metrics = g.getFontMetrics();
	int left=kHGap;
	int tabCount=names.size();
	if (tabCount==0)
		return;
	int textHeight = metrics.getHeight();
	int tabsPerRow=(tabCount+rows-1)/rows;
	int chosenRow=chosen/tabsPerRow;
	
	Color backColor=getBackground();
	if (backColor==null)				// If color not specified
		backColor=SystemFonts.lightGray;
	Color darkColor=backColor.darker();
	Color foreColor=getForeground();
	Color darkerColor=darkColor.darker();
	// Draw the tabs from left to right
	for (int counter=0;
		(tabOne==-1 || counter<=tabOne || counter<=tabTwo) && counter<tabCount;
		++counter)	{
		// The loop also walks tabs it does not draw, up to the higher of tabOne and tabTwo,
		// because each tab's left edge comes from the widths of the tabs before it in its row.
		String str = (String)names.elementAt(counter);
		int textWidth = metrics.stringWidth(str);
		if (counter%tabsPerRow==0)
			left=kHGap;
		int top=(rows-1-((chosenRow+counter/tabsPerRow)%rows))*
			(kTabHeight+kVGap);
		int width=textWidth+24;
		int right=left+width;
		if (tabOne==-1 || counter==tabOne || counter==tabTwo)	{
			Polygon tabPoly=getTabPoly(left,top,right,top+kTabHeight-1);
			// The chosen tab takes the panel background so it reads as part of the body.
			g.setColor((counter==chosen)?backColor:Color.lightGray);
			g.fillPolygon(tabPoly);				// Fill the tab
			g.setColor(Color.black);
			for (int point=0; point<tabPoly.xpoints.length-1; ++point)
				g.drawLine(tabPoly.xpoints[point],tabPoly.ypoints[point],
					tabPoly.xpoints[point+1],tabPoly.ypoints[point+1]);
			g.setColor(Color.white);			// Bevelled highlights
			// Offsets from the left edge trace the highlight up the left side and around the
			// top-left curve. The same table, mirrored from the right edge and without its first
			// and last points, draws the shadow.
			int[] xpoints={
				-2,
				0,
				1,
				5,
				6,
				7,
				8,
				9,
				width-10
				};
			int[] ypoints={
				kTabHeight,		// 0
				kTabHeight,		// 1
				kTabHeight-2,	// 2
				5,				// 3
				4,				// 4
				2,				// 5
				2,				// 6
				1,				// 7
				1				// 8
				};
			for (int point=0; point<xpoints.length-1; ++point)
				g.drawLine(left+xpoints[point],top+ypoints[point],
					left+xpoints[point+1],top+ypoints[point+1]);
			g.setColor((counter==chosen)?darkColor:darkerColor);
			for (int point=1; point<xpoints.length-2; ++point)		{
				g.drawLine(right-xpoints[point],top+ypoints[point],
					right-xpoints[point+1],top+ypoints[point+1]);
				}

			// Under the chosen tab the baseline is painted over in the background color, so the
			// tab opens into the body.
			if (counter==chosen)
				{
				g.setColor(backColor);
				g.drawLine(left,top+kTabHeight,
					right,top+kTabHeight);
				g.drawLine(left+1,top+kTabHeight-1,
					right-1,top+kTabHeight-1);
				}
			else
				{
				g.setColor(Color.white);
				g.drawLine(left,top+kTabHeight,
					right,top+kTabHeight);
				g.setColor(Color.black);
				g.drawLine(left,top+kTabHeight-1,
					right,top+kTabHeight-1);
				}
			
			g.setColor(foreColor);
			g.drawString(str,left+kMarginWidth,top+(kTabHeight+textHeight)/2-4);
			}
		left+=width+kHGap;
		// After the last tab of a row in a full redraw, or after the last tab overall, the
		// baseline runs on to the panel's right edge.
		if ((tabOne==-1 && (counter+1)%tabsPerRow==0) || counter==tabCount-1)	{
			int rightEdge=size().width-1;
			g.setColor(Color.black);
			g.drawLine(rightEdge-1,top+kTabHeight-1,left-kHGap+1,top+kTabHeight-1);
			g.setColor(Color.white);
			g.drawLine(rightEdge-2,top+kTabHeight,left-kHGap+1,top+kTabHeight);
			}
		}
	
	}
	
public void paint(Graphics g)	{
	if (g==null)	{
		return;
		}
	Dimension size=size();
	int height=size.height-1;
	int width=size.width-1;

	Color backColor=getBackground();
	g.setColor(Color.black);
	// The body frame starts at kTabHeight. Its bottom corners are cut by kHGap, and an inner bevel
	// is brighter on the left and darker on the bottom and right.
	g.drawLine(0,kTabHeight,0,height-2);		// Left
	g.drawLine(0,height-2,kHGap-1,height);		// Bottom left
	g.drawLine(kHGap-1,height,width-kHGap+1,height);	// Bottom
	g.drawLine(width-kHGap+1,height,width,height-2);	// Bottom right
	g.drawLine(width,height-2,width,kTabHeight);	// Right

	g.setColor(backColor.brighter());
	g.drawLine(1,kTabHeight,1,height-2);			// Left
	g.setColor(backColor.darker());
	g.drawLine(kHGap-1,height-1,width-kHGap+1,height-1);	// Bottom
	g.drawLine(width-1,height-2,width-1,kTabHeight);	// Right
	
	drawTabs(g,-1,-1);
	}

public void setRows(int rows)	{
	this.rows=rows;
	// One row gives 20; two rows give 25*2-5 = 45.
	totalTabHeight=(kTabHeight+kVGap)*rows-kVGap;
	// The tab strip height is added to the top inset, so the CardLayout places components below
	// it.
	insets=new Insets(
		topInset+totalTabHeight,
		leftInset,bottomInset,rightInset);
	}
	
public Insets insets()		{
	return insets;
	}
	
}
