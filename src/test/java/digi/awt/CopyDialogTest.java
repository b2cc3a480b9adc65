/*
 * Two display tests: one copies a folder holding one file through a CopyDialog that is shown late,
 * then expects a copy into an impossible destination to throw IOException; the other paints a
 * ProgressBar into an off-screen image and checks the pixel colours on each side of its midpoint.
 */
package digi.awt;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Needs a display: run under xvfb-run. */
public class CopyDialogTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The 20 s time-out fails the test if the dialog's constructor never returns after the copy
	 * has ended before the dialog shows.
	 */
	@Test(timeout = 20000)
	public void closesWhenTheCopyEndsBeforeItShowsAndReportsAFailedCopy() throws Exception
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
			// The file is expected to exist as soon as the constructor returns, so the copy must
			// be complete by then.
			assertTrue(new File(destination, "a.txt").exists());
			// a copy that fails reports its IOException to the caller
			try {
				// The destination is a path inside the regular file a.txt, which cannot be created
				// as a folder, so this copy must fail.
				new CopyDialog(frame, "Copying", source, new File(new File(source, "a.txt"), "Site"), true);
				fail("no IOException");
			} catch (IOException expected) {
			}
		} finally {
			frame.dispose();
		}
	}

	@Test
	public void progressBarFillsItsShareOfALargeRange()
	{
		ProgressBar bar = new ProgressBar();
		// A range of 50,000,000 is large enough that 25,000,000 times the 200 inner pixels,
		// 5,000,000,000, does not fit in an int.
		bar.resize(204, 14);
		bar.setValues(25000000, 0, 50000000);	// half: 100 of the 200 inner pixels
		BufferedImage image = new BufferedImage(204, 14, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		bar.paint(g);
		g.dispose();
		// Row 7 is the middle of the 14-pixel height; x 90 lies inside the filled first 100 pixels
		// and x 110 beyond them.
		assertEquals(new Color(99, 99, 206).getRGB(), image.getRGB(90, 7));
		assertEquals(new Color(189, 189, 189).getRGB(), image.getRGB(110, 7));
	}
}
