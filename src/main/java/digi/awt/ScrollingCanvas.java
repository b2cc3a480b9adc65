package digi.awt;

import java.awt.Canvas;
import java.awt.Graphics;

/**
 * This is just a slightly extended version of {@link java.awt.Canvas Canvas}
 * that adds a <code>scroll</code> method.  It is a useful superclass for
 * Canvas subclasses used in scrolling panels.
 */
public class ScrollingCanvas extends Canvas
{
   /**
    * Scroll an area of the canvas vertically.  A positive
    * <code>distance</code> moves the contents down, a negative one moves
    * them up.  If a <code>Graphics</code> object is returned, its clip
    * rectangle has been reduced to the strip uncovered by the scroll, which
    * the caller should repaint.
    *
    * @param left The x coordinate of the top left corner of the area.
    * @param top The y coordinate of the top left corner of the area.
    * @param width The width of the area.
    * @param height The height of the area.
    * @param distance The distance to scroll the area.
    * @return The graphics object for use in handling the scroll, or
    * <code>null</code> if the canvas has none.
    */
   public Graphics scroll(int left, int top, int width, int height,
	 int distance)
   {
      Graphics g = getGraphics();
      if (g != null)
      {
	 // Negative distance: the area starts |distance| lower and is copied up. For example, top 0,
	 // height 100 and distance -10 copy rows 10..99 to 0..89 and clip to y 90 with height 11.
	 if (distance < 0)
	 {
	    top -= distance;
	    height += distance;
	    g.copyArea(left, top, width, height, 0, distance);
	    g.clipRect(left, top + height + distance, width,
		  -distance + 1);
	 }
	 else if (distance > 0)
	 {
	    // Positive distance: the copy moves down, and the clip is the top strip of distance + 1
	    // rows.
	    height -= distance - 1;
	    g.copyArea(left, top, width, height, 0, distance);
	    g.clipRect(left, top, width, distance + 1);
	 }
      }
      // The caller must dispose of the returned Graphics.
      return g;
   }
}
