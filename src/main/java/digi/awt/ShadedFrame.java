package digi.awt;

import digi.util.Helpable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;

/**
 * Just like {@link ShadedDialog}, except that the parentmost class is a
 * {@link Frame} instead of a Dialog.
 *
 * @see ShadedDialog
 */
public class ShadedFrame extends Frame
{
   /** This is the panel used to display help text. */
   protected ShadedPanel helpPanel;
   /**
    * This is the component last entered by the mouse; help-change events from any other component
    * are ignored.
    */
   private Component currentTarget = null;
   private String lastHelpString;
   private ImageCanvas helpLogo;
   private WrappingLabel helpLabel;

   /**
    * Create a new ShadedFrame with the specified title and attributes.
    *
    * @param title The text to use as a title for the frame.
    * @param helpful <code>true</code> if this frame is to contain a help
    * display area.
    */
   public ShadedFrame(String title, boolean helpful)
   {
      this(helpful);
      setTitle(title);
   }

   /**
    * Create a new ShadedFrame.
    *
    * @param helpful <code>true</code> if this frame is to contain a help
    * display area.
    */
   public ShadedFrame(boolean helpful)
   {
      setFont(SystemFonts.dialogFont);
      setBackground(SystemFonts.lightGray);
      if (helpful)
      {
	 helpPanel = new ShadedPanel(4, 7, 4, 7, true);
	 helpLabel = new WrappingLabel();
	 helpLogo = new ImageCanvas();
	 helpPanel.setLayout(new BorderLayout(10, 3));
	 helpPanel.add("West", helpLogo);
	 helpPanel.add("Center", helpLabel);
	 helpLabel.setUsePreferredSize(false);
	 // The help label is 50 pixels wide and two lines of the dialog font tall.
	 helpLabel.resize(50, 2 * getFontMetrics(SystemFonts.dialogFont)
	       .getHeight());
      }
   }

   /**
    * Create a new ShadedFrame.  It will not contain a help display area.
    */
   public ShadedFrame()
   {
      this(false);
   }

   /**
    * Create a new ShadedFrame with the specified title.  It will not contain
    * a help display area.
    *
    * @param title The text to use as a title for the frame.
    */
   public ShadedFrame(String title)
   {
      this(title, false);
   }

   /**
    * Sets the image displayed at the left of the help panel.  The frame
    * must have been created with <code>helpful</code> set to
    * <code>true</code>.
    *
    * @param logo The image to display in the corner.
    */
   public void setHelpLogo(Image logo)
   {
      helpLogo.setImage(logo);
   }

   public Insets insets()
   {
      Insets inset = super.insets();
      // Adds a 3 pixel margin on every side of the frame insets.
      return new Insets(inset.top + 3, inset.left + 3, inset.bottom + 3,
	    inset.right + 3);
   }

   /**
    * Center the frame horizontally on the screen and vertically, placing
    * its top no lower than 100 pixels from the top of the screen.
    */
   public void center()
   {
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension frameSize = size();
      // The top edge is capped at 100 pixels; a frame taller than the screen gets a negative top.
      int top = (screenSize.height - frameSize.height) / 2;
      if (top > 100)
      {
	 top = 100;
      }
      move((screenSize.width - frameSize.width) / 2, top);
   }

   public boolean handleEvent(Event evt)
   {
      switch (evt.id)
      {
	 case Event.WINDOW_DESTROY:
	 {
	    dispose();
	    return true;
	 }
	 case Event.MOUSE_ENTER:
	 {
	    if (helpPanel != null)
	    {
	       // Uses the first non-null help string found from the target upward, or empty text if
	       // there is none.
	       Component component = currentTarget = (Component) evt.target;
	       String helpString = "";
	       while (component != null)
	       {
		  if (component instanceof Helpable)
		  {
		     Helpable helpComponent = (Helpable) component;
		     String tempHelpString =
			   helpComponent.getHelpString(evt.target);
		     if (tempHelpString != null)
		     {
			helpString = tempHelpString;
			break;
		     }
		  }
		  component = component.getParent();
	       }
	       if (!helpString.equals(lastHelpString))
	       {
		  lastHelpString = helpString;
		  helpLabel.setText(helpString);
	       }
	    }
	    // Returns false so that mouse-enter processing continues.
	    return false;
	 }
	 // 7689: help text changed event id
	 case 7689:
	 {
	    // Only the current target may change the help text; null is shown as empty.
	    if (helpPanel != null && currentTarget == evt.target)
	    {
	       if (evt.arg == null)
	       {
		  evt.arg = "";
	       }
	       if (lastHelpString == null
		     || !lastHelpString.equals(evt.arg))
	       {
		  lastHelpString = (String) evt.arg;
		  helpLabel.setText((String) evt.arg);
	       }
	    }
	    return true;
	 }
	 default:
	 {
	    return super.handleEvent(evt);
	 }
      }
   }

   /**
    * Handle showing or hiding the frame.
    *
    * @param visible Whether to show or hide the frame.
    */
   public void setVisible(boolean visible)
   {
      // Unlike ShadedDialog, the frame is not centered before showing.
      show(visible);
   }
}
