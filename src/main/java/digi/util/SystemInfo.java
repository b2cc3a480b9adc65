package digi.util;

import java.util.StringTokenizer;

/**
 * What the program runs on, read when the class loads.
 */
public class SystemInfo
{
	public static final boolean isMacOS = System.getProperty("os.name").startsWith("Mac");
	public static final boolean isWindows = System.getProperty("os.name").startsWith("Windows");

	/** The Java version with one byte per component: 1.1.6 is 0x00010106. */
	public static final int javaVersion;

	static {
		StringTokenizer tokens = new StringTokenizer(System.getProperty("java.version"), "._-+");
		int version = 0;
		for (int i = 0; i < 3; i++) {
			int component = 0;
			try {
				if (tokens.hasMoreTokens())
					component = Integer.parseInt(tokens.nextToken());
			} catch (NumberFormatException e) {
			}
			version = (version << 8) | (component & 0xFF);
		}
		javaVersion = version;
	}
}
