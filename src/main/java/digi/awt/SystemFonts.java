package digi.awt;

import java.awt.Color;
import java.awt.Font;

/**
 * The fonts and colours the widgets share, set when the class loads.
 */
public class SystemFonts
{
	public static final Font dialogFont     = new Font("Dialog", Font.PLAIN, 11);
	public static final Font dialogFontBold = new Font("Dialog", Font.BOLD, 11);
	public static final Font systemFont     = new Font("Dialog", Font.PLAIN, 12);
	public static final Font systemFontBold = new Font("Dialog", Font.BOLD, 12);

	public static final Color lightGray = new Color(204, 204, 204);
	public static final Color platinum  = new Color(221, 221, 221);
}
