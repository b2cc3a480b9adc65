package digi.awt;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Needs a display: run under xvfb-run. */
public class CopyDialogTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 20000)
	public void closesWhenTheCopyEndsBeforeItShows() throws Exception
	{
		File source = folder.newFolder("Template");
		FileOutputStream out = new FileOutputStream(new File(source, "a.txt"));
		out.write(1);
		out.close();
		File destination = new File(folder.getRoot(), "Site");
		Frame frame = new Frame();
		try {
			new CopyDialog(frame, "Copying", source, destination, true) {
				// Shows late, as on a busy machine, so that the copy ends first.
				public void setVisible(boolean visible) {
					try { Thread.sleep(300); } catch (InterruptedException e) {}
					super.setVisible(visible);
				}
			};
			assertTrue(new File(destination, "a.txt").exists());
		} finally {
			frame.dispose();
		}
	}
}
