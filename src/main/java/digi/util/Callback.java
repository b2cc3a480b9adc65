package digi.util;

/**
 * Receives a call from an object that something happened, such as a Timer that went off.
 */
public interface Callback
{
	public void callback(Object sender, Object data);
}
