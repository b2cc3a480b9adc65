package digi.awt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * This class implements a component which shows a shaded line.  This can
 * be used to visually separate sections on a panel or dialog.
 */
public class ShadedLine extends Canvas
{
   private int length;

   /**
    * Create a new ShadedLine of the specified length.
    *
    * @param length The length of the line, in pixels.
    */
   public ShadedLine(int length)
   {
      this.length = length;
      // The height is always 2 pixels: one dark row and one light row.
      resize(length, 2);
   }

   /**
    * Create a new ShadedLine of length 50.
    */
   public ShadedLine()
   {
      this(50);
   }

   public void paint(Graphics g)
   {
      Color backColor = getBackground();
      int width = size().width - 1;	// the last pixel

      // A darker top row over a brighter second row draws an etched groove in the background
      // color.
      g.setColor(backColor.darker());
      g.drawLine(1, 0, width, 0);
      g.drawLine(0, 1, 0, 0);
      g.setColor(backColor.brighter());
      g.drawLine(width, 1, 1, 1);
      g.drawLine(width, 0, width, 1);
   }

   /**
    * Preferred and minimum sizes are both length x 2, so only a fill constraint makes the line
    * wider.
    */
   public Dimension minimumSize()
   {
      return new Dimension(length, 2);
   }

   public Dimension preferredSize()
   {
      return minimumSize();
   }
}
