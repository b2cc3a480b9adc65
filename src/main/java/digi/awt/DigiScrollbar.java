package digi.awt;

import java.awt.Scrollbar;

public
class DigiScrollbar
          extends Scrollbar
{
  /* statics */
  /* True when this AWT lets the value reach the maximum even though
     the visible amount is not zero. */
    private static final boolean valueReachesMaximum =
	(new Scrollbar(Scrollbar.VERTICAL, 100, 50, 0, 100).getValue()==100);


  /* ctor */
    public
    DigiScrollbar(int orientation)
    {
        super(orientation);
    }


 /* We have a function for setting all the values at once: */

    public void
    setValues(int value, int visible, int min, int max)
    {
        // Where the AWT lets the value reach the maximum, the visible amount is taken off the
        // maximum first. With visible 20 and max 100, the stored maximum is 80.
        if (valueReachesMaximum)
        {
         /* Don't adjust visible or block increment,
            but fix maximum as necessary. */

            max -= visible;
        }

     /* Adjust the block increment such that blocks overlap
        by one line increment. */

        int blockIncrement = visible - getLineIncrement();
        // Visible 20 with line increment 1 gives a page of 19. A visible amount not larger than
        // the line increment still gives a page of 1.
        if (blockIncrement < 1) blockIncrement = 1;
        setPageIncrement (blockIncrement);

        super.setValues(value, visible, min, max);
    }


 /* setValue calls setValues with the existing minimum, visible amount
    and the maximum as stored by the underlying Scrollbar. */

    public void
    setValue(int value)
    { super.setValues(value, getVisible(), getMinimum(), super.getMaximum()); }



 /* Report the maximum consistently on both kinds of AWT: where the
    stored maximum includes the visible amount, the visible amount
    is subtracted. */

    public int
    getMaximum()
    {
        int maximum = super.getMaximum();

        if (valueReachesMaximum)
        {
         /* setValues() already stored the adjusted maximum. */

            return maximum;
        }
        else
        {
         /* Subtract visible, never going below zero. */

            int visible = getVisible();
            // Stored maximum 100 with visible 20 reports 80. A visible amount at or above the
            // maximum reports 0.
            if (maximum > visible)
                return maximum - visible;
            else return 0;
        }
    }

}
