/*
 * Holds a named chat message with an icon number; three int constants name seconds, minutes and
 * messages.
 */
package digi.digichat;

public class ChatSpam
{
	public static final int kSeconds = 0;
	public static final int kMinutes = 1;
	public static final int kMessages = 2;

	public String name, message;
	public int icon;
	
	public ChatSpam(String name, String message, int icon)
	{
		this.name = name;
		this.message = message;
		this.icon = icon;
	}
}
