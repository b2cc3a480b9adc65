package digi.awt;

import digi.util.Helpable;
import digi.util.IllegalPrefException;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextComponent;

/**
 * This class is a {@link Panel} containing a user interface for editing a set
 * of preferences.  The panel will arrange all of its components into rows,
 * below a title.  Subclass this to create Preference pages.
 */
public abstract class PreferencePanel extends Panel implements Helpable
{
   private String name;
   private GridBagLayout layout = new GridBagLayout();
   /**
    * This one object is shared by every add call. Each method sets only some fields, so the rest
    * (insets, weightx, gridheight) carry over from earlier calls.
    */
   private GridBagConstraints constraints = new GridBagConstraints();
   private boolean shown = false;

   /**
    * The frame that owns this panel.
    */
   protected Frame parentFrame;

   /**
    * Create a new PreferencePanel, title it with the specified name, and have
    * it use a light gray background.  The name is displayed in bold letters
    * at the top of the panel, with a shaded line below it.
    *
    * @param name The name of this PreferencePanel, as well as its title.
    */
   public PreferencePanel(String name)
   {
      this.name = name;
      setLayout(layout);
      // All components get 1 pixel of vertical and 2 of horizontal spacing, because every add
      // reuses these constraints.
      constraints.insets = new Insets(1, 2, 1, 2);
      // The title leaves weightx at 1.0, so later label rows inherit it until an addItem(item,
      // fill, ...) call resets it to zero.
      addTitle(name, SystemFonts.systemFontBold, true);
      setBackground(SystemFonts.lightGray);
   }

   /**
    * The filler is added only on the first layout, so it comes after the rows added before then.
    * Its tiny weighty takes the spare height, pushing the rows to the top. Components added later
    * inherit its weighty and REMAINDER gridheight.
    */
   public void layout()
   {
      if (!shown)
      {
	 // Filler at the bottom so the rows stay at the top of the panel
	 constraints.weighty = 1.0e-5;
	 constraints.gridheight = GridBagConstraints.REMAINDER;
	 Canvas dummyCanvas = new Canvas();
	 layout.setConstraints(dummyCanvas, constraints);
	 add(dummyCanvas);
	 shown = true;
      }
      super.layout();
   }

   /**
    * Add a single component to the panel (ending the current line), setting
    * the component's <code>fill</code> behavior as specified, using the
    * <code>GridBagConstraints</code> fill values.
    *
    * @param item The component to be added.
    * @param fill The resize behavior to use for the added component.
    */
   public void addItem(Component item, int fill)
   {
      // Adds the component with zero horizontal and vertical weight.
      addItem(item, fill, 0, 0);
   }

   /**
    * Add a single component to the panel (ending the current line),
    * specifying a <code>fill</code> behavior as well as a <code>weightx</code>
    * and <code>weighty</code>.  The <code>fill</code> parameter takes the
    * <code>GridBagConstraints</code> fill values.
    *
    * @param item The component to be added.
    * @param fill The resize behavior to use for the added component.
    * @param weightx The horizontal weight to set in the grid bag constraints.
    * @param weighty The vertial weight to set in the grid bag constraints.
    */
   public void addItem(Component item, int fill, float weightx, float weighty)
   {
      constraints.weightx = weightx;
      constraints.weighty = weighty;
      constraints.anchor = GridBagConstraints.CENTER;
      constraints.fill = fill;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      layout.setConstraints(item, constraints);
      add(item);
      // The weights are reset so they do not spread to later rows; anchor and fill are left as set
      // here.
      constraints.weightx = 0.0f;
      constraints.weighty = 0.0f;
   }

   /**
    * Add a single component, along with its label.  The label will be added
    * on the left end of the current line and the component will be added
    * beside it, ending the line.  Labels are stretched horizontally; text
    * components are given the dialog font and wrapped in a
    * {@link FocusRing}.
    *
    * @param itemLabel The text of the label to be added, or <code>null</code>
    * for no label.
    * @param item The component to add along with its label.
    */
   public void addItem(String itemLabel, Component item)
   {
      // Anchor and fill are reset because the previous call may have left CENTER or a stretching
      // fill.
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.NONE;
      if (itemLabel != null)
      {
	 Label label = new Label(itemLabel);
	 label.setFont(SystemFonts.dialogFontBold);
	 // The label takes a single cell. Without a label, the item fills the row from its start.
	 constraints.gridwidth = 1;
	 layout.setConstraints(label, constraints);
	 add(label);
      }

      if (item instanceof Label)
      {
	 constraints.fill = GridBagConstraints.HORIZONTAL;
      }
      else if (item instanceof TextComponent)
      {
	 item.setFont(SystemFonts.dialogFont);
	 // From here on the FocusRing wrapper, not the text component, receives the constraints and is
	 // added to the panel.
	 item = new FocusRing(item);
      }
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      layout.setConstraints(item, constraints);
      add(item);
   }

   /**
    * Add two components, along with an optional label, on the current line.
    * Text components are given the dialog font and wrapped in a
    * {@link FocusRing}.
    *
    * @param itemLabel The text of the label to be added, or <code>null</code>
    * for no label.
    * @param item1 The first component to add.
    * @param item2 The second component to add.
    */
   public void addItem(String itemLabel, Component item1, Component item2)
   {
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.NONE;
      if (itemLabel != null)
      {
	 Label label = new Label(itemLabel);
	 label.setFont(SystemFonts.dialogFontBold);
	 constraints.gridwidth = 1;
	 layout.setConstraints(label, constraints);
	 add(label);
      }

      if (item1 instanceof TextComponent)
      {
	 item1.setFont(SystemFonts.dialogFont);
	 item1 = new FocusRing(item1);
      }
      // RELATIVE makes item1 the next to last cell, so item2 with REMAINDER ends the line.
      constraints.gridwidth = GridBagConstraints.RELATIVE;
      layout.setConstraints(item1, constraints);
      add(item1);

      if (item2 instanceof TextComponent)
      {
	 item2.setFont(SystemFonts.dialogFont);
	 item2 = new FocusRing(item2);
      }
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      layout.setConstraints(item2, constraints);
      add(item2);
   }

   /**
    * Add a line with a bold label followed by a wrapping label that fills
    * the rest of the line.
    *
    * @param mainString The primary label string.
    * @param subString The secondary label string.
    */
   public void addLabels(String mainString, String subString)
   {
      Label label = new Label(mainString);
      label.setFont(SystemFonts.dialogFontBold);
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.NONE;
      // The bold label takes the next to last cell; the wrapping label ends the line and stretches
      // across the rest.
      constraints.gridwidth = GridBagConstraints.RELATIVE;
      layout.setConstraints(label, constraints);
      add(label);

      WrappingLabel subLabel = new WrappingLabel(subString);
      subLabel.setFont(SystemFonts.dialogFont);
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      layout.setConstraints(subLabel, constraints);
      add(subLabel);
   }

   /**
    * Add a centered title line, optionally followed by a shaded line.
    *
    * @param title The string to use for the title of this panel.
    * @param font The font to use for the title string.
    * @param drawLine Whether to draw a line under the title.
    */
   public void addTitle(String title, Font font, boolean drawLine)
   {
      Label label = new Label(title, Label.CENTER);
      ShadedLine line = new ShadedLine();
      // A weight of 1.0 lets the title and line stretch across the full width.
      constraints.weightx = 1.0;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      label.setFont(font);
      layout.setConstraints(label, constraints);
      add(label);

      if (drawLine)
      {
	 // The same constraints are reused, so the line sits on its own row under the title.
	 layout.setConstraints(line, constraints);
	 add(line);
      }
   }

   /**
    * Return the frame that owns this panel.  This is available so that
    * PreferencePanel subclasses can implement modal dialog boxes related
    * to their functionality.
    *
    * @return The frame that owns this panel, or <code>null</code> if it has
    * not been set.
    */
   public Frame getParentFrame()
   {
      return parentFrame;
   }

   public String getHelpString(Object target)
   {
      // Returning null lets the help lookup continue to enclosing components.
      return null;
   }

   /**
    * Do whatever save and validate tasks are needed to store the current
    * settings of the component in the global Preferences.
    *
    * @return <code>true</code> for success.
    * @exception IllegalPrefException If there is a problem (such as bad user
    * data), the subclass should raise an exception.  This exception
    * contains strings appropriate to inform the user of the problem.
    */
   public abstract boolean savePrefs() throws IllegalPrefException;

   /**
    * Do whatever read tasks are needed to update the components from the
    * global Preferences.
    */
   public abstract void readPrefs();

   /**
    * Return the name of this panel.
    *
    * @return The name specified when this panel was created.
    */
   public final String getName()
   {
      return name;
   }
}
