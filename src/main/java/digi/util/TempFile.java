package digi.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A new file in a temporary folder that is written in place of an original: swap() puts it
 * where the original was, close() drops it and leaves the original as it was.
 */
public class TempFile
{
	private File original;
	private File file;
	private RandomAccessFile writeFile;

	public TempFile(File original, File tempDir, String mode) throws IOException
	{
		this.original = original;
		tempDir.mkdirs();
		file = File.createTempFile(original.getName(), null, tempDir);
		writeFile = new RandomAccessFile(file, mode);
	}

	public RandomAccessFile getWriteFile()
	{
		return writeFile;
	}

	/** Closes the temporary file and moves it in place of the original. */
	public void swap() throws IOException
	{
		writeFile.close();
		Files.move(file.toPath(), original.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Closes the temporary file and deletes it. */
	public void close() throws IOException
	{
		writeFile.close();
		file.delete();
	}
}
