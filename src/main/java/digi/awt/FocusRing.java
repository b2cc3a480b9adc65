package digi.awt;

import digi.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextComponent;

public
class FocusRing
extends Panel
{
  /* instance vars */
    private boolean doFocus;

    private static final Color focusColor = new Color(0x6666CC);

  /* state */
    private boolean hasFocus=false;


  /* ctor */
    public
    FocusRing(Component c)
    {
     /* Text components get fixed black-on-white colors, and only get
        a focus ring on Windows or on the Macintosh with older Java
        versions. Any other component always gets a focus ring. */

        if (c instanceof TextComponent) {
        	c.setForeground(Color.black);
		c.setBackground(Color.white);
		doFocus = ((SystemInfo.javaVersion < 0x00010106) && (SystemInfo.isMacOS)) ||
			SystemInfo.isWindows;
	}
	else doFocus = true;
        setLayout(new BorderLayout());
        add("Center",c);
    }

    
    public boolean
    handleEvent(Event evt)
    {
    	switch(evt.id) {
    	case Event.GOT_FOCUS:
	case Event.LOST_FOCUS:
	    // Only focus changes of the wrapped component change the ring. All focus events are
	    // consumed either way.
	    if(evt.target!=this) {
		hasFocus = evt.id==Event.GOT_FOCUS;
		repaint();
		}
	    return true;
	}
    	return super.handleEvent(evt);
    }


    /**
     * Overridden so the ring is drawn without first clearing the panel.
     */
    public void
    update(Graphics g) { paint(g); }


    public void
    paint(Graphics g)
    {
        if (doFocus)
        {
	    Dimension d = size();

            // Without focus, the ring is drawn in the background colour, which erases a ring drawn
            // earlier.
            if (hasFocus)
                g.setColor (focusColor);
            else
                g.setColor (getBackground());

            g.drawRect      (1,1, d.width - 3, d.height - 3);
            g.drawRoundRect (0,0, d.width - 1, d.height - 1, 4, 4);
        }
    }


  /* insets -- makes room for the ring */

    public Insets
    insets()
    {
        // Two pixels of inset leave room for the two outlines drawn at offsets 0 and 1.
        if (doFocus)
            return new Insets (2,2,2,2);
	else
	    return super.insets();
    }

}
