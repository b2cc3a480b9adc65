/*
 * Wraps one component in a panel and paints a rounded ring around it: a light-gray rounded fill,
 * an outline that is black when enabled and gray when disabled, and a bevel drawn only when
 * enabled. ImageButton's enableMe and disableMe call setState on this ring.
 */
package digi.awt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

/**
 * DefaultRing.
 * A default ring surrounding some component.
 */
public
class DefaultRing
extends Panel
{
  /* visibility variables */
    public boolean isEnabled = true;
    /**
     * When false, paint draws nothing.
     */
    public boolean isVisible = true;


  /* ctor */
    public
    DefaultRing(Component c)
    {
    	setLayout(new BorderLayout());
        add("Center",c);
    }


    public void
    paint(Graphics g)
    {
    	Dimension d = size();
	int h = d.height - 1;
	int w = d.width - 1;
	Color	backgroundColor = SystemFonts.lightGray,
		darkColor = backgroundColor.darker(),
		brightColor = backgroundColor.brighter();

	if(isVisible) {
	    g.setColor(backgroundColor);
	    g.fillRoundRect(0,0,w,h,7,7);

	    if(isEnabled) g.setColor(Color.black);
	        else g.setColor(Color.gray);
	    // These eight lines trace an octagon whose corners are cut three pixels deep, matching the
	    // three-pixel insets.
	    g.drawLine(0,3,3,0);
	    g.drawLine(3,0,w-3,0);
	    g.drawLine(w-3,0,w,3);
	    g.drawLine(w,3,w,h-3);
	    g.drawLine(w,h-3,w-3,h);
	    g.drawLine(w-3,h,3,h);
	    g.drawLine(3,h,0,h-3);
	    g.drawLine(0,h-3,0,3);

	    if(isEnabled) {
		    g.setColor(brightColor);
		    g.drawLine(1,h-3,1,3);
		    g.drawLine(1,3,3,1);
		    g.drawLine(3,1,w-3,1);
		    g.setColor(darkColor);
		    g.drawLine(3,h-1,w-3,h-1);
		    g.drawLine(w-3,h-1,w-1,h-3);
		    g.drawLine(w-1,h-3,w-1,3);
	        }
	    }
    }


    public void
    setState(boolean visible, boolean enabled)
    {
    	// Repaints only when a flag actually changes.
    	if(isVisible != visible || isEnabled != enabled) {
	    isVisible=visible;
	    isEnabled=enabled;
	    repaint();
	    }
    }


   /**
    * A 60x20 button thus yields a 66x26 ring.
    */
   public Insets insets() { return new Insets(3,3,3,3); }

}
