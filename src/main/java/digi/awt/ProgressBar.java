package digi.awt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/** 
 * A progress bar, which can be used as a component in a dialog.
 */
public class ProgressBar extends Canvas
{
   /**
    * setValues keeps minimum < maximum and minimum <= value <= maximum.
    */
   private int maximum, minimum, value;

   /**
    * Create a new progress bar, using <code>0</code> and <code>100</code>
    * as the minimum and maximum values, and <code>0</code> as the initial
    * value.
    */
   public ProgressBar()
   {
      // Arguments are in the order value, minimum, maximum.
      this(0, 0, 100);
   }

   /**
    * Create a new progress bar, using the specified values as its
    * minimum, maximum, and beginning values.
    *
    * @param value The initial value of the progress bar.
    * @param minimum The minimum value of the progress bar.
    * @param maximum The maximum value of the progress bar.
    */
   public ProgressBar(int value, int minimum, int maximum)
   {
      resize(32, 10);
      setValues(value, minimum, maximum);
   }

   /**
    * Set the minimum value, maximum value, and current value of the
    * progress indicator.
    *
    * @param value The new value of the progress bar.  This value will
    * be adjusted to be within the specified range if necessary.
    * @param minimum The minimum value of the progress bar.
    * @param maximum The maximum value of the progress bar.  If it is not
    * greater than the minimum, one more than the minimum is used.
    */
   public void setValues(int value, int minimum, int maximum)
   {
      // Keeps the divisor in paint positive. For example, minimum 5 and maximum 5 become minimum 5
      // and maximum 6.
      if (maximum <= minimum)
      {
	 maximum = minimum + 1;
      }
      if (value < minimum)
      {
	 value = minimum;
      }
      if (value > maximum)
      {
	 value = maximum;
      }
      this.value = value;
      this.minimum = minimum;
      this.maximum = maximum;
      // getGraphics is null until the canvas is displayable, so the bar repaints immediately only
      // once shown.
      Graphics g = getGraphics();
      if (g != null)
      {
	 paint(g);
	 g.dispose();
      }
   }

   /**
    * Set the value of this progress bar.
    *
    * @param value The new value of the bar.
    */
   public void setValue(int value)
   {
      setValues(value, minimum, maximum);
   }

   /**
    * Set the minimum value of this progress bar.
    *
    * @param minimum The new minimum value of the bar.
    */
   public void setMinimum(int minimum)
   {
      // If the new minimum is not below the current maximum, the maximum moves to minimum + 1 and
      // the value is clamped.
      setValues(value, minimum, maximum);
   }

   /**
    * Set the maximum value of this progress bar.
    *
    * @param maximum The new maximum value of the bar.
    */
   public void setMaximum(int maximum)
   {
      setValues(value, minimum, maximum);
   }

   /**
    * Return the current value.
    *
    * @return The current progress bar value.
    */
   public int getValue()
   {
      return value;
   }

   /**
    * Return the current minimum value.
    *
    * @return The current minimum value.
    */
   public int getMinimum()
   {
      return minimum;
   }

   /**
    * Return the current maximum value.
    *
    * @return The current maximum value.
    */
   public int getMaximum()
   {
      return maximum;
   }

   public void paint(Graphics g)
   {
      Dimension size = size();
      // Length of the filled part within the inner width, which excludes 4 border pixels. For
      // example, width 104 and value 25 in 0..100 give 25 pixels.
      int barLength = (int) ((long) (size.width - 4) * (value - minimum)
	    / (maximum - minimum));
      // Any progress above the minimum shows at least 2 pixels.
      if (value - minimum > 0 && barLength < 2)
      {
	 barLength = 2;
      }

      // Width and height now hold the coordinates of the last pixel.
      size.width--;
      size.height--;
      g.setColor(Color.black);
      g.drawRect(1, 1, size.width - 2, size.height - 2);
      g.setColor(new Color(173, 173, 173));
      g.drawLine(0, size.height - 1, 0, 0);
      g.drawLine(0, 0, size.width - 1, 0);
      g.setColor(Color.white);
      g.drawLine(0, size.height, size.width, size.height);
      g.drawLine(size.width, size.height, size.width, 0);
      if (value - minimum > 0)
      {
	 g.setColor(new Color(156, 156, 255));
	 g.drawLine(2, size.height - 2, 2, 2);
	 g.drawLine(2, 2, barLength, 2);
	 g.setColor(new Color(49, 49, 156));
	 g.drawLine(1 + barLength, 2, 1 + barLength, size.height - 2);
	 g.drawLine(1 + barLength, size.height - 2, 3, size.height - 2);
	 if (barLength > 2)
	 {
	    g.setColor(new Color(99, 99, 206));
	    g.fillRect(3, 3, barLength - 2, size.height - 5);
	 }
      }
      // The unfilled track is drawn only while the bar has not reached the far end.
      if (barLength < size.width - 4)
      {
	 g.setColor(new Color(82, 82, 82));
	 g.drawLine(2 + barLength, 2, 2 + barLength, size.height - 2);
	 g.setColor(new Color(189, 189, 189));
	 g.fillRect(4 + barLength, 3, size.width - barLength - 6,
	       size.height - 5);
	 g.setColor(new Color(140, 140, 140));
	 g.drawLine(3 + barLength, 2, 3 + barLength, size.height - 2);
	 if (barLength < size.width - 6)
	 {
	    g.drawLine(3 + barLength, 2, size.width - 2, 2);
	 }
	 g.setColor(new Color(222, 222, 222));
	 g.drawLine(size.width - 2, size.height - 2, size.width - 2, 3);
	 if (barLength < size.width - 6)
	 {
	    g.drawLine(4 + barLength, size.height - 2, size.width - 3,
		  size.height - 2);
	 }
      }
   }
   
   public void update(Graphics g)
   {
      // Calls paint without the default background clear.
      paint(g);
   }
}
