package digi.awt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

/**
 * This is a {@link Panel} using a {@link BorderLayout}, with a shaded
 * border drawn around it.
 */
public class ShadedPanel extends Panel
{
   private Insets insets;
   private boolean inside;

   /**
    * Create a new ShadedPanel. If <code>inside</code> is <code>false</code>,
    * the panel is displayed with a raised border, otherwise a slightly
    * depressed border is used.
    *
    * @param top The top line inset.
    * @param left The left line inset.
    * @param bottom The bottom line inset.
    * @param right The right line inset.
    * @param inside Whether to use a depressed border.
    */
   public ShadedPanel(int top, int left, int bottom, int right,
	 boolean inside)
   {
      setLayout(new BorderLayout());
      insets = new Insets(top, left, bottom, right);
      this.inside = inside;
   }

   /**
    * Create a new ShadedPanel with all lines 4 pixels from their edges,
    * using a raised border.
    */
   public ShadedPanel()
   {
      this(4, 4, 4, 4, false);
   }

   /**
    * Create a new ShadedPanel with all lines 4 pixels from their edges.  If
    * <code>inside</code> is <code>false</code>, the panel is displayed with
    * a raised border, otherwise a slightly depressed border is used.
    *
    * @param inside Whether to use a depressed border.
    */
   public ShadedPanel(boolean inside)
   {
      this(4, 4, 4, 4, inside);
   }

   public Insets insets()
   {
      // The layout keeps children inside the drawn border, because these are the constructor
      // insets.
      return insets;
   }

   public void paint(Graphics g)
   {
      // Paints nothing while the panel is not showing.
      if (isShowing())
      {
	 Color backColor;
	 Dimension s = size();
	 // These hold the coordinates of the right and bottom pixels.
	 int width = s.width - 1;
	 int height = s.height - 1;

	 // Sunken style: the outer two rings use the parent's background so they blend in. Inside them
	 // a black ring sits between dark top and left edges and bright bottom and right edges, with
	 // diagonal corners.
	 if (inside)
	 {
	    Component parent = getParent();
	    if (parent == null)
	    {
	       backColor = getBackground();
	    }
	    else
	    {
	       backColor = parent.getBackground();
	    }
	    g.setColor(backColor);
	    g.drawRect(0, 0, width, height);
	    g.drawRect(1, 1, width - 2, height - 2);
	    g.setColor(Color.black);
	    g.drawLine(2, 1, width - 2, 1);
	    g.drawLine(width - 1, 2, width - 1, height - 2);
	    g.drawLine(width - 2, height - 1, 2, height - 1);
	    g.drawLine(1, height - 2, 1, 2);
	    g.setColor(backColor.brighter());
	    g.drawLine(2, height, width - 2, height);
	    g.drawLine(width - 1, height - 1, width, height - 2);
	    g.drawLine(width, height - 3, width, 2);
	    g.setColor(backColor.darker());
	    g.drawLine(width - 1, 1, width - 2, 0);
	    g.drawLine(width - 3, 0, 2, 0);
	    g.drawLine(1, 1, 0, 2);
	    g.drawLine(0, 3, 0, height - 3);
	    g.drawLine(0, height - 2, 1, height - 1);
	 }
	 else
	 {
	    // Raised style: a black outline with cut corners, bright inner top and left edges, and
	    // dark inner bottom and right edges.
	    backColor = getBackground();

	    g.setColor(Color.black);
	    g.drawLine(3, 0, width - 2, 0);
	    g.drawLine(width - 1, 1, width, 2);
	    g.drawLine(width, 3, width, height - 2);
	    g.drawLine(width - 1, height - 1, width - 2, height);
	    g.drawLine(width - 3, height, 2, height);
	    g.drawLine(1, height - 1, 0, height - 2);
	    g.drawLine(0, height - 3, 0, 2);
	    g.drawLine(1, 1, 2, 0);
	    g.setColor(backColor.brighter());
	    g.drawLine(1, height - 2, 1, 2);
	    g.drawLine(2, 1, width - 2, 1);
	    g.setColor(backColor.darker());
	    g.drawLine(2, height - 1, width - 2, height - 1);
	    g.drawLine(width - 1, height - 2, width - 1, 2);
	 }
      }
   }
}
