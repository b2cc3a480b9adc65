package digi.awt;

import digi.util.Helpable;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/**
 * ImageButton.
 * A button with a distinctive bevel that draws an optional image and
 * an optional centered label. When clicked it posts an ACTION_EVENT
 * carrying its label.
 *
 * The button keeps its own enabled state (see enableMe() and
 * disableMe()); a disabled button is drawn greyed and ignores
 * mouse events.
 */
public
class ImageButton
extends Canvas
implements Helpable
{
  /* instance vars */
    private String label=null;
    private String enabledHelp=null;
    private String disabledHelp=null;


    protected boolean pressed=false;
    protected boolean inButton=false;

    protected boolean imEnabled=true;	//we really do mean im
					//enabled, not isEnabled.

    private Image image=null;

    private int myHeight,myWidth;


  /* ctor. */

    public 
    ImageButton ()
    {
        this (null, 20, 20);
    }


    public 
    ImageButton (int w, int h)
    {
        this (null, w, h);
    }


    public 
    ImageButton(String s, int w, int h)
    { 
        label=s;
        setFont(SystemFonts.systemFontBold);
        resize(w, h);
    }


  /* resize: make sure our instance fields get updated here, too. */

    public void 
    resize (int w, int h)
    {
        // The requested size is kept so minimumSize and preferredSize report it to layout
        // managers.
        super.resize(w,h);
        myHeight = h;
        myWidth = w;
    }


  /* imageupdate -- repaint whenever the image load is complete. */

    public boolean
    imageUpdate(Image im, int flags, int x, int y, int w, int h)
    {
        // Returning false once the image is complete stops further notifications.
        if((flags & ALLBITS) != 0) repaint();
        else return true;
        return false;
    }


  /* Button help. */

    public void
    setHelpStrings(String enabled, String disabled)
    {
        enabledHelp = enabled;
        disabledHelp = disabled;
    }


    public String
    getHelpString(Object o)
    {
        // The argument is ignored; only the enabled state picks the string.
        if(imEnabled)
            return enabledHelp;
        else
            return disabledHelp;
    }


  /* querying and setting the enabled or disabled state
     of the image button. disableMe() greys the button and stops it
     reacting to mouse events and flash(); enableMe() restores it.
     A surrounding DefaultRing is updated to match.
   */

    public boolean
    amIEnabled()
    {
    	return imEnabled;
    }


    public void
    enableMe()
    {
    	if(!imEnabled) {
    	    imEnabled = true;
	    repaint();

		// Only acts on a real change. A surrounding DefaultRing stays visible and follows the
		// enabled state.
		Component parent = getParent();
		if (parent instanceof DefaultRing)
		{
		  ((DefaultRing) parent).setState (true, true);
		}
	    }
    }


    public void
    disableMe()
    {
    	if(imEnabled) {
    	    imEnabled = false;
	    repaint();

		Component parent = getParent();
		if (parent instanceof DefaultRing)
		{
		  ((DefaultRing) parent).setState (true, false);
		}
	    }
    }


  /* getImage and setImage: caution: getImage returns
     a null image until an image is installed. */

    public Image
    getImage()
    {
	return image;
    }


    public void
    setImage(Image i)
    {
        image=i;
        repaint();
    }


  /* setLabel: tell the button what the label string is.
     getLabel returns that string. */

    public void
    setLabel (String s)
    {
    	// Repaints only when the label really changes, including a change from null.
    	if (label==null || !label.equals(s)) {
    	    label = s;
    	    repaint();
    	}
    }


    public String
    getLabel()
    {
	return label;
    }


  /* Layout stuff. */

    public Dimension
    minimumSize()
    {
        return new Dimension (myWidth, myHeight);
    }


    public Dimension
    preferredSize()
    {
    	return minimumSize();
    }


  /* flash: flash the button by showing it pressed, ask for a
     repaint within 100 ms, and post an action event.
  */

    public void
    flash()
    {
        // A disabled button neither draws nor posts. When not showing, no graphics are available,
        // but the action event is still posted.
        if (imEnabled) {
	    Graphics g=getGraphics();

	    if(g!=null) {
		// The pressed frame is drawn directly and the flags cleared at once, so the repaint 100 ms
		// later shows the button raised again.
		pressed = true;
		inButton = true;
		drawFrame(g);
		pressed = false;
		inButton = false;
		repaint(100);
		g.dispose();
	    }

        postEvent(new Event(this,Event.ACTION_EVENT,label));
        }
    }


  /* draw the beveled frame of the button, pressed or raised.
     Helper for paint() and, as necessary, handleEvent.
  */
     
    protected void
    drawFrame(Graphics g)
    {
        // Needs a showing component. All later pixels assume at least a few pixels of width and
        // height.
        if(g == null || !isShowing()) return;

    	Dimension d = size();
            int w = d.width;
            int h = d.height;
            int w1=w-1;
            int h1=h-1;

    	Color lightColor=getBackground().brighter();
    	Color darkColor=getBackground().darker();
    	Color blackColor=darkColor.darker();

	g.setColor (imEnabled? Color.black : Color.gray);

    	g.drawLine(3,0,w1-2,0);
    	g.drawLine(w1-1,1,w1,2);
    	g.drawLine(w1,3,w1,h1-2);
    	g.drawLine(w1-1,h1-1,w1-2,h1);
    	g.drawLine(w1-3,h1,2,h1);
    	g.drawLine(1,h1-1,0,h1-2);
    	g.drawLine(0,h1-3,0,2);
    	g.drawLine(1,1,2,0);

            // The sunken look needs both flags, so a press dragged outside the button shows it
            // raised.
            if (inButton && pressed) {
    	    g.setColor (imEnabled? 
    	    		blackColor : getBackground());
    	    g.drawLine(1,h1-2,1,2);	// black inner left border
    	    g.drawLine(1,2,2,1);	// black top left
    	    g.drawLine(2,1,w1-2,1);	// black inner top

	    g.setColor (imEnabled? darkColor : 
                    getBackground());

    	    g.drawLine(2,h1-2,2,2);	// dark inner left border
    	    g.drawLine(2,2,w1-3,2);	// dark inner top

	    g.setColor (imEnabled? lightColor:
                    getBackground());
    	    g.drawLine(w1-1,2,w1-1,h1-2);
    	    g.drawLine(w1-2,h1-1,2,h1-1);
    	    
	    g.setColor (imEnabled? getBackground() :
                    getBackground());

    	    g.drawLine(w1-2,3,w1-2,h1-2);
    	    g.drawLine(w1-2,h1-2,2,h1-2);
	    }
            else {
	    g.setColor (getBackground());
    	    g.drawLine(1,h1-2,1,2);
    	    g.drawLine(2,1,w1-2,1);

	    g.setColor (imEnabled?
                    lightColor : getBackground());
    	    g.drawLine(2,h1-3,2,2);
    	    g.drawLine(3,2,w1-2,2);

	    g.setColor (imEnabled?
                    blackColor : getBackground());
    	    g.drawLine(2,h1-1,w1-2,h1-1);
    	    g.drawLine(w1-1,h1-2,w1-1,2);

	    g.setColor (imEnabled? darkColor :
                    getBackground());
    	    g.drawLine(2,h1-2,w1-2,h1-2);
    	    g.drawLine(w1-2,h1-3,w1-2,3);
    	    }
    	}


   /* update -- just call paint */

    public void
    update (Graphics g)
    {
        paint (g);
    }


   /* fillFrame -- helper, fills the inside of the frame,
      leaving room for the frame bevel itself.
      Outside a DefaultRing the two outermost pixel rings are
      cleared to the parent's background.
    */

    public void
    fillFrame (Graphics g)
    {
    	Dimension d=size();
            int w1 = d.width - 1;
            int h1 = d.height - 1;

            Component c = getParent();

            // Outside a DefaultRing, the outer two pixel rings take the parent's background so the
            // cut corners blend in. A parent must exist, which holds whenever paint gets here
            // since it returns early when not showing.
            if (!(c instanceof DefaultRing))
            {
	        g.setColor (c.getBackground());
        	g.drawRect (0,0, w1, h1);
	        g.drawRect (1,1, w1-2, h1-2);
            }

	g.setColor (getBackground());
	g.fillRect (2, 2, w1-4, h1-4);
    }


  /* Paint. */

    public void
    paint(Graphics g)
    {
        if(!isShowing()) return;

    	Dimension d = size();
            int w1 = d.width-1;
            int h1 = d.height-1;

        Color backgroundColor = getBackground();
        Color foregroundColor = getForeground();


     /* Fill and Frame the button. */

    	fillFrame(g);
    	drawFrame(g);


  /* Draw the image, if there is one. */

    	if(image!=null) {
	    int iwidth=image.getWidth(this);
	    int iheight=image.getHeight(this);
	    // An image of unknown size is drawn 1x1 just off the button, only so that it starts
	    // loading.
	    if(iwidth>0 && iheight>0)
		g.drawImage(image,(w1-iwidth)/2,(h1-iheight)/2,this);
	    else
		g.drawImage(image,-2,-2,1,1,this);
        }


  /* Draw the label, if there is one (centered). */

    	if(label!=null) {
	    FontMetrics f=g.getFontMetrics();
	    int s=f.stringWidth(label);
	    int h=f.getHeight();
	    // A disabled label uses the average of foreground and background. Black on 192 gray gives
	    // 96 gray.
	    if (imEnabled) g.setColor(foregroundColor);
	    else g.setColor(new Color(
        		(foregroundColor.getRed() + backgroundColor.getRed())/2,
        		(foregroundColor.getGreen() + backgroundColor.getGreen())/2,
        		(foregroundColor.getBlue() + backgroundColor.getBlue())/2));
	    // Centred horizontally. With h1 19 and a font height of 15, the baseline is (19+15)/2-4 =
	    // 13.
	    g.drawString(label, (w1-s) / 2 - 1, (h1+h)/2-4);
    	}
    }


  /* handleEvent: MOUSE_DOWN, MOUSE_UP, MOUSE_EXIT, MOUSE_ENTER, MOUSE_DRAG
     Just sufficient mouse events to achieve the state for the
     button properly. On mouse up inside, we post an ACTION_EVENT. */

    public boolean
    handleEvent(Event evt)
    {
    	// A disabled button ignores the mouse, but every event still goes to super.handleEvent.
    	if (imEnabled) {
	    Graphics g=getGraphics();
	    boolean isIn=inside(evt.x,evt.y);

     	    switch(evt.id) {
    	    case Event.MOUSE_EXIT:
    	    	// Falls through with the pointer counted as outside, so leaving always redraws the
    	    	// button raised.
    	    	isIn=false;
    	    case Event.MOUSE_ENTER:
    	    case Event.MOUSE_DRAG:
            	if(inButton!=isIn) {
            	    inButton=isIn;
    		    if(g!=null) drawFrame(g);
    		    inButton=isIn;
            	}
    		break;
    	    case Event.MOUSE_DOWN:
    	    	inButton=isIn;
            	pressed=true;
		if(g!=null) drawFrame(g);
		break;
    	    case Event.MOUSE_UP:
            	// An action is posted only if the press began on this button and the release is
            	// inside it. The label is the event argument.
            	if(pressed) {
            	    inButton=isIn;
            	    pressed=false;
	    	    if(g!=null) drawFrame(g);

		    if(inButton)
    		        postEvent(new Event(this,evt.when,Event.ACTION_EVENT,evt.x,evt.y,evt.key,evt.modifiers,label));
            	}
		break;
	    }

            if (g!=null) g.dispose();
	    }

        return super.handleEvent (evt);
    }

}
