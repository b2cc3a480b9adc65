package digi.awt;

import digi.util.Helpable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;

/**
 * A subclass of {@link Dialog} with a light gray background, slightly
 * enlarged insets and an optional help panel.
 * <p>
 * If an instance is created with help, the help panel displays the help
 * string for the component under the mouse, taken from the nearest
 * enclosing component implementing {@link Helpable}.
 *
 * @see ShadedFrame
 */
public class ShadedDialog extends Dialog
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
   private Frame parentFrame;
   private Frame dummyFrame = null;

   /**
    * Create a new ShadedDialog.  It will be modal (block input) and will
    * not contain a help display area.
    *
    * @param parent The frame which contains this dialog (the parent).
    */
   public ShadedDialog(Frame parent)
   {
      this(parent, true, false);
   }

   /**
    * Create a new ShadedDialog with the specified title and attributes.
    *
    * @param parent The frame which contains this dialog (the parent).
    * @param title The text to use as a title for the dialog.
    * @param modal Whether the dialog is to be modal, <code>true</code> to 
    * block all other input while this dialog is up.
    * @param helpful <code>true</code> if this dialog is to contain a help
    * display area.
    */
   public ShadedDialog(Frame parent, String title, boolean modal,
	 boolean helpful)
   {
      this(parent, modal, helpful);
      setTitle(title);
   }

   /**
    * Create a new ShadedDialog.  If no parent is given, a new frame is
    * created to own the dialog.
    *
    * @param parent The frame which contains this dialog (the parent).
    * @param modal Whether the dialog is to be modal, <code>true</code> to 
    * block all other input while this dialog is up.
    * @param helpful <code>true</code> if this dialog is to contain a help
    * display area.
    */
   public ShadedDialog(Frame parent, boolean modal, boolean helpful)
   {
      // A Dialog needs an owner frame, so a new frame is created when none is given.
      super(parent == null ? new Frame() : parent, modal);
      if (parent == null)
      {
	 // dummyFrame keeps the frame created for an ownerless dialog.
	 parentFrame = dummyFrame = (Frame) getParent();
      }
      parentFrame = parent;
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
         helpPanel.setFont(SystemFonts.dialogFont);
	 helpLabel.setUsePreferredSize(false);
	 // The help label is 50 pixels wide and two lines of the dialog font tall.
	 helpLabel.resize(50, 2 * getFontMetrics(SystemFonts.dialogFont)
	       .getHeight());
      }
   }

   /**
    * Sets the image displayed at the left of the help panel.  The dialog
    * must have been created with <code>helpful</code> set to
    * <code>true</code>.
    *
    * @param logo The image to display in the corner.
    */
   public void setHelpLogo(Image logo)
   {
      helpLogo.setImage(logo);
   }

   /**
    * Adds a 3 pixel margin on every side of the window insets.
    */
   public Insets insets()
   {
      Insets inset = super.insets();
      return new Insets(inset.top + 3, inset.left + 3, inset.bottom + 3,
	    inset.right + 3);
   }

   /**
    * Center the dialog horizontally on the screen and vertically, placing
    * its top no lower than 100 pixels from the top of the screen.
    */
   public void center()
   {
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension frameSize = size();
      // The top edge is capped at 100. For example, a 768 pixel screen and a 300 pixel dialog give
      // 234, which becomes 100. A dialog taller than the screen gets a negative top.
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
	       // Walks from the target up through its parents and stops at the first Helpable that
	       // returns non-null; if none does, the text is empty.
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
	       // The label is updated only on change. The first entry always updates it, because
	       // lastHelpString starts as null.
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
	    // Help-change events from any component other than the current target are dropped. Null
	    // text is shown as empty, and the event is always consumed.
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
    * Handle showing or hiding the dialog.  Centers it prior to showing.
    *
    * @param visible Whether to show or hide the dialog.
    */
   public void setVisible(boolean visible)
   {
      if (visible)
      {
	 // Centers only when showing; hiding leaves the position unchanged.
	 center();
      }
      show(visible);
   }

   /**
    * Disposes the dialog, and the frame created for it when it was given none.
    */
   public void dispose()
   {
      super.dispose();
      if (dummyFrame != null)
      {
	 dummyFrame.dispose();
      }
   }
}
