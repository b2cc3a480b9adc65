/*
 * Copies a Template folder holding a.txt and sub/b.txt into a Site folder that already has a.txt,
 * first without and then with replace, checking file contents and what the CopyObserver is told.
 */
package digi.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilityTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private long bytes;
	private Vector files = new Vector();

	private File write(File dir, String name, String text) throws Exception
	{
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes());
		out.close();
		return file;
	}

	private String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void copiesAFolderAndReplacesOnlyWhenAsked() throws Exception
	{
		File source = folder.newFolder("Template");
		write(source, "a.txt", "new a");
		write(new File(source, "sub"), "b.txt", "twenty bytes of text");
		File destination = new File(folder.getRoot(), "Site");
		File a = write(destination, "a.txt", "old");

		// 25 bytes ("new a" is 5, b.txt's text 20) shifted up 16 bits, plus 2 files in the low
		// bits.
		assertEquals((25L << 16) + 2, FileUtility.countFiles(source));

		FileUtility.copyFile(source, destination, false, new CopyObserver() {
			public void updateBytesCopied(long increment) { bytes += increment; }
			public void updateFile(File file) { files.addElement(file.getName()); }
		});
		assertEquals("old", read(a));
		assertEquals("twenty bytes of text", read(new File(destination, "sub/b.txt")));
		// Only b.txt's 20 bytes count, since a.txt was skipped and not reported.
		assertEquals(20, bytes);
		assertEquals("[b.txt]", files.toString());

		// A null observer is accepted.
		FileUtility.copyFile(source, destination, true, null);
		assertEquals("new a", read(a));
	}
}
