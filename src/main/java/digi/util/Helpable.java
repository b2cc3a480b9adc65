package digi.util;

/**
 * A component that gives the help text shown for the target under the mouse.
 */
public interface Helpable
{
	public String getHelpString(Object target);
}
