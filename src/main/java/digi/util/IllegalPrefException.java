package digi.util;

/**
 * Thrown by PreferencePanel.savePrefs when an entry cannot be taken.
 */
public class IllegalPrefException extends Exception
{
	public IllegalPrefException(String message)
	{
		super(message);
	}
}
