package digi.util;

import java.io.File;

/**
 * Told by FileUtility.copyFile of each file it starts and of each block it copies.
 */
public interface CopyObserver
{
	public void updateBytesCopied(long increment);
	public void updateFile(File file);
}
