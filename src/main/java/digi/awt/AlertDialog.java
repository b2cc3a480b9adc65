package digi.awt;

import digi.util.Callback;

import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;

/**
 * AlertDialog.
 * A modal dialog box with a message and some number of buttons.
 * Uses GridBagLayout. Default button is the first button in the list.
 */
public
class AlertDialog
extends ShadedDialog
{
 /* statics */
    public static Image warningIcon = null;
    public static Image noteIcon = null;


 /* instance vars */
    private Callback caller;
    private boolean persistent=false;
    private ImageButton defaultButton;
    private String clickedButton;


/********************************************************************
 * Constructs a warning dialog modal to a given frame containing
 * the given message summarizing the given Throwable.
 */

    public
    AlertDialog(Frame f, String message, Throwable x)
    {
    	// The Throwable must not be null, because its toString() becomes the second paragraph of
    	// the message.
    	this(f,"Error",new String[]{"OK"},new String[]{message,x.toString()},
	     warningIcon,null);
    }


/********************************************************************
 * Constructs a modal note dialog box modal to a given frame containing
 * a single OK button and the given string.
 */

    public
    AlertDialog(Frame f, String title, String message)
    {
	this(f,title,new String[]{"OK"},new String[]{message},
	    noteIcon,null);
    }


/********************************************************************
 * Constructs a modal note dialog box modal to a given frame containing
 * a given button and the given string.
 */

    public
    AlertDialog(Frame f, String title, String b, String message)
    {
    	this(f,title,new String[]{b},new String[]{message},noteIcon,null);
    }


/********************************************************************
 * Constructs a note dialog box modal to a given frame containing
 * a single OK button and the given strings.
 */

    public
    AlertDialog(Frame f, String title, String[] message)
    {
	this(f,title,new String[]{"OK"},message,noteIcon,null);
    }


    /**
     * The buttons array must hold at least one label. The first label becomes the default button
     * that Enter flashes, and with an empty array there is no default button to flash.
     */
    public
    AlertDialog(Frame f, String title, String[] buttons, String[] message,
    	Image icon, Callback caller)
    {
    	super(f,title,true,false);

	this.caller = caller;

     // Use a GridBagLayout.

	GridBagConstraints constraints = new GridBagConstraints();
	GridBagLayout alertDialogLayout = new GridBagLayout();
	setResizable(false);
	setLayout(alertDialogLayout);

        constraints.insets = new Insets(5,5,5,5);
	constraints.anchor = GridBagConstraints.NORTHWEST;

     // Warning icon goes along the left of everything.

	if(icon!=null) {
    	// The icon spans every remaining row, message and buttons alike. It is reset to one row
    	// afterwards so each message paragraph gets a row of its own.
    	constraints.gridheight = GridBagConstraints.REMAINDER;
	    ImageCanvas alertIconCanvas = new ImageCanvas();
	    alertIconCanvas.setImage(icon);
	    alertIconCanvas.resize(32,32);
	    alertDialogLayout.setConstraints(alertIconCanvas,constraints);
	    add(alertIconCanvas);
    	constraints.gridheight = 1;
    	}

     // Message fills the rest of the dialog. The first paragraph uses
     // the system font, any further paragraphs the dialog font.

	constraints.gridwidth = GridBagConstraints.REMAINDER;
	constraints.weightx = 1;

	for(int i=0;i<message.length;i++) {
	    WrappingLabel messageLabel = new WrappingLabel(message[i]);
	    if(i==0)
		messageLabel.setFont(SystemFonts.systemFont);
	    else
		messageLabel.setFont(SystemFonts.dialogFont);
	    // Labels are 30 pixels narrower when the 32-pixel icon takes the left column.
	    if(icon==null)
    		messageLabel.resize(300,20);
		else
		messageLabel.resize(270,20);
	    alertDialogLayout.setConstraints(messageLabel,constraints);
	    add(messageLabel);
	}

     // Buttons. They are widened to accommodate the label at the expense
     // of a larger dialog box, if that is necessary.

	FontMetrics boldFontMetrics =
		getFontMetrics(SystemFonts.systemFontBold);

	constraints.anchor = GridBagConstraints.EAST;
	// REMAINDER height marks the button row as the last row of the dialog.
	constraints.gridheight = GridBagConstraints.REMAINDER;
	constraints.gridwidth = 1;
	constraints.weightx = 0;

	Panel buttonPanel = new Panel();
	buttonPanel.setLayout(alertDialogLayout);

	// Buttons are added in reverse, so the first (default) button is added last. That puts it at
	// the right-hand end of the row.
	for(int i=buttons.length-1;i>=0;i--) {
	    // Label width plus 20 pixels of padding, never under 60. A 30-pixel label gives 60 and a
	    // 70-pixel label gives 90.
	    int buttonWidth = boldFontMetrics.stringWidth(buttons[i]) + 20;
    	    if(buttonWidth<60) buttonWidth = 60;
	    ImageButton b= new ImageButton(buttons[i],buttonWidth,20);

     // Use first button as default. Put it inside a default ring.

	    if(i==0) {
	        defaultButton = b;
	    	DefaultRing defaultRing = new DefaultRing(b);
    		// This REMAINDER is left in place on purpose. Because i==0 is the last pass of the
    		// loop, the button panel added below also ends its row.
    		constraints.gridwidth = GridBagConstraints.REMAINDER;
		alertDialogLayout.setConstraints(defaultRing,constraints);
		buttonPanel.add(defaultRing);
	        }
	    else {
		alertDialogLayout.setConstraints(b,constraints);
		buttonPanel.add(b);
	        }
	}

	alertDialogLayout.setConstraints(buttonPanel,constraints);
	add(buttonPanel);
    }


    public void
    setVisible(boolean b)
    {
    	// Packing on every show sizes the dialog to its final labels and buttons.
    	if(b) pack();
    	super.setVisible(b);
    }


    public void
    setPersistent(boolean b)
    {
	persistent = b;
    }


    public String getClickedButton() { return clickedButton; }


    public boolean
    handleEvent(Event e)
    {
	switch(e.id) {
	    case Event.WINDOW_DESTROY:
		// A persistent dialog ignores the close box but still consumes the event. When it does
		// close, the callback receives null instead of a button label.
		if(!persistent) {
		    dispose();
		    if(caller!=null)
			caller.callback(this,null);
		    }
		return true;

            case Event.KEY_PRESS:
                switch(e.key) {
                case 3: // Enter reported as 3
                case Event.ENTER:
                    // flash() posts an ACTION_EVENT that comes back through the case below, so
                    // Enter behaves exactly like clicking the default button.
                    defaultButton.flash();
                    return true;
                }
                break;

	    case Event.ACTION_EVENT:
    		if(e.target instanceof ImageButton) {
		    String clickedButton = ((ImageButton)e.target).getLabel();
		    // The label is stored before dispose and the callback, so getClickedButton() already
		    // holds it inside the callback. A persistent dialog stays open but still calls back on
		    // every click.
		    this.clickedButton=clickedButton;
		    if(!persistent)
		        dispose();
		    if(caller!=null)
	    	        caller.callback(this,clickedButton);
	            return true;
		    }
	}

	return super.handleEvent(e);
    }

}
