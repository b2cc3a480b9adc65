package digi.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtility
{
	/**
	 * Copies a file, or the contents of a folder with its subfolders, into the folder
	 * destination (made if missing). A file that exists there already is replaced only when
	 * replaceOriginals is set. The observer, when not null, is told of each file copied and of
	 * each block.
	 */
	public static void copyFile(File source, File destination, boolean replaceOriginals,
		CopyObserver observer) throws IOException
	{
		destination.mkdirs();
		if (source.isDirectory()) {
			String[] names = source.list();
			for (int i = 0; i < names.length; i++) {
				File file = new File(source, names[i]);
				if (file.isDirectory())
					copyFile(file, new File(destination, names[i]), replaceOriginals, observer);
				else
					copyFile(file, destination, replaceOriginals, observer);
			}
			return;
		}

		File target = new File(destination, source.getName());
		if (target.exists() && !replaceOriginals)
			return;
		if (observer != null)
			observer.updateFile(source);

		FileInputStream in = new FileInputStream(source);
		try {
			FileOutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					if (observer != null)
						observer.updateBytesCopied(count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Returns the total size in bytes of a file, or of the files in a folder and its
	 * subfolders, shifted left 16 bits, plus the number of files in the low 16 bits.
	 */
	public static long countFiles(File file)
	{
		if (!file.isDirectory())
			return (file.length() << 16) + 1;
		long total = 0;
		String[] names = file.list();
		for (int i = 0; i < names.length; i++)
			total += countFiles(new File(file, names[i]));
		return total;
	}
}
