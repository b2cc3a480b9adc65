package digi.awt;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;

/**
 * ImageCanvas.
 * A Canvas that draws an image, resizing itself to
 * accommodate the image. The image may not be null
 * at the time setImage() is called.
*/

public
class ImageCanvas
extends Canvas
{
 /* instance var */
    protected Image image=null;


  /* ctor -- currently none. setImage must be called */
  /* setImage() sets and draws the image and resizes the image
     canvas to accomodate the image size. The image may not be null. */

    public void
    setImage(Image newImage)
    {
        image = newImage;
	// The image must not be null. Unknown sizes come back as -1, so fixSize does nothing until
	// imageUpdate reports real dimensions.
	fixSize(image.getWidth(this),image.getHeight(this));
        repaint();
    }


  /* getImage simply returns the image or else null. */

    public Image
    getImage()
    {
        return image;
    }


  /* Paint draws image only. */

    public void
    paint(Graphics g)
    {
        if (image!=null) {
            g.drawImage(image,0,0,getBackground(),this);
        }
    }


  /* On mouse up inside, post action event. */

    public boolean
    mouseUp(Event e, int x, int y)
    {
        if (inside(x,y)) {
            postEvent(new Event(this,Event.ACTION_EVENT,null));
        }
        // Mouse-up is always consumed. The action event carries a null argument.
        return true;
    }


  /* Resize the component only if the dimensions have really changed.
     Also, invalidate this canvas and its parents and validate the
     outermost one.
  */

    public void
    fixSize(int w, int h)
    {
        Dimension d=size();
        // Nothing happens if the size is unchanged or either dimension is not positive.
        if (d.height==h && d.width==w || w <= 0 || h <= 0) return;

        resize(w,h);
        Component last=this;
        Component current=this;
        // Every ancestor is invalidated and the outermost one validated, so the whole window lays
        // out again around the new size.
        while(current!=null) {
            current.invalidate();
            last=current;
            current=current.getParent();
        }
        last.validate();
    }


  /* image update. Resize once width and height are known;
     resize again and repaint when the image is complete.
  */

    public boolean
    imageUpdate(Image im, int iFlags, int x, int y, int w, int h)
    {
        if ((iFlags & WIDTH) != 0 && (iFlags & HEIGHT) != 0)
            fixSize(im.getWidth(null),im.getHeight(null));

        if ((iFlags & ALLBITS) != 0) {
            fixSize(im.getWidth(null),im.getHeight(null));
            repaint();
	    // Returning false after the final resize and repaint stops further image notifications.
	    return false;
        }
        if ((iFlags & FRAMEBITS) != 0)
            repaint();	// an animation's next frame

        return true;
    }

}
