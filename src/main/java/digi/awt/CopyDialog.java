package digi.awt;

import digi.util.CopyObserver;
import digi.util.FileUtility;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Label;
import java.io.File;
import java.io.IOException;

/**
 * CopyDialog.
 * A modal dialog used to copy a file
 */
public
class CopyDialog
	extends ShadedDialog
implements CopyObserver, Runnable
{

 /* instance fields */
    private long bytesCopied = 0;
    private Label fileName = new Label("Preparing to copy...");
    private File source, destination;
    private ProgressBar progressBar = new ProgressBar();
    private boolean replaceOriginals;
    private volatile boolean showing = true;
    private IOException error;

    public
    CopyDialog(
    	Frame f,String title,
	File source, File destination, boolean replaceOriginals)
    	throws IOException
    {
    	super(f, title, true, false);

	this.source = source;
	this.destination = destination;
	this.replaceOriginals = replaceOriginals;

    	setResizable(false);
	progressBar.resize(250,14);
	setLayout(new BorderLayout(10,10));
	add("Center",progressBar);
	add("North",fileName);
	pack();
	center();
    	// The copy thread must be started before setVisible(true), since a modal show does not
    	// return until the dialog is disposed. The thread disposes it on success and on
    	// IOException alike; the IOException is then thrown here.
    	new Thread(this,"CopyDialog").start();
	setVisible(true);
	showing = false;
	if (error != null)
	    throw error;
    }


/********************************************************************
 * updateBytesCopied() is called by FileUtility; this method updates
 * on the screen the number of kilobytes copied.
 */

    public void
    updateBytesCopied(long i)
    {
	bytesCopied += i;
	// The running total is shown in kilobytes. After 3,145,728 bytes the bar reads 3072.
	progressBar.setValue((int)(bytesCopied/1024));
    }


/********************************************************************
 * updateFile() is called by FileUtility; this method updates
 * on the screen information about which file is currently being
 * copied.
 */
    public void
    updateFile(File f)
    {
	fileName.setText("Copying " + f.getName());
    }


/********************************************************************
 * run() is the method called when we do new Thread of this object.
 * We call FileUtility.copyFile.
 */

    public void
    run()
    {
    	try 		{
	    long bytesToCopy = FileUtility.countFiles(source) >>> 16;
	    // The bar maximum is in kilobytes, matching the units updateBytesCopied uses.
	    progressBar.setValues(0,0,(int)(bytesToCopy/1024));
	    FileUtility.copyFile(source,destination,replaceOriginals,this);
	    }
	catch(IOException x) {
	    error = x;
	    }
	// A dispose() before the modal setVisible(true) has shown the dialog is lost, so it is
	// repeated until setVisible(true) returns.
	while (showing) {
	    dispose();
	    try { Thread.sleep(50); } catch (InterruptedException x) {}
	    }
    }

}
