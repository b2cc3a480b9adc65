package digi.util;

import java.nio.charset.StandardCharsets;

/**
 * A password. getBytes() gives the form the settings files and the wire carry, and
 * Password(byte[]) reads it back.
 */
public class Password
{
	private String text;

	public Password(String text)
	{
		this.text = text;
	}

	public Password(byte[] bytes)
	{
		text = new String(bytes, StandardCharsets.UTF_8);
	}

	public byte[] getBytes()
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	public boolean equals(Object object)
	{
		return (object instanceof Password) && text.equals(((Password)object).text);
	}

	public boolean isEmpty()
	{
		return text.length() == 0;
	}

	public String toString()
	{
		return text;
	}
}
