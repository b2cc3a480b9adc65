/*
 * Checks that a TempFile over a file holding "old" leaves it as it was when closed, replaces its
 * content when swapped, and leaves the Temp folder empty either way.
 */
package digi.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TempFileTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Reads with readUTF to match the writeUTF calls below.
	 */
	private String read(File file) throws Exception
	{
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			return in.readUTF();
		} finally {
			in.close();
		}
	}

	@Test
	public void swapReplacesTheOriginalAndCloseLeavesIt() throws Exception
	{
		File original = folder.newFile("options.digi");
		RandomAccessFile out = new RandomAccessFile(original, "rw");
		out.writeUTF("old");
		out.close();
		File tempDir = new File(folder.getRoot(), "Temp");

		TempFile dropped = new TempFile(original, tempDir, "rw");
		dropped.getWriteFile().writeUTF("dropped");
		dropped.close();
		assertEquals("old", read(original));
		// list() is null for a missing folder, so this also requires Temp to exist after close.
		assertEquals(0, tempDir.list().length);

		TempFile swapped = new TempFile(original, tempDir, "rw");
		swapped.getWriteFile().writeUTF("new");
		swapped.swap();
		assertEquals("new", read(original));
		assertEquals(0, tempDir.list().length);
	}
}
