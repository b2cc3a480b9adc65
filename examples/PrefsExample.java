import digi.awt.AlertDialog;
import digi.awt.ImageButton;
import digi.awt.PreferencePanel;
import digi.awt.ShadedFrame;
import digi.util.IllegalPrefException;

import java.awt.Event;
import java.awt.GridBagConstraints;
import java.awt.TextField;

/**
 * A ShadedFrame holding a PreferencePanel. Save with an empty field is refused with an
 * AlertDialog. Run from the repository root after a build:
 * java -cp target/classes examples/PrefsExample.java
 */
public class PrefsExample extends PreferencePanel
{
	static String siteName = "Lobby", port = "8000";	// the "stored" preferences
	TextField nameField = new TextField(20), portField = new TextField(6);

	PrefsExample(ShadedFrame frame)
	{
		super("Site Preferences");
		parentFrame = frame;
		addLabels("Note:", "An empty field is refused when you press Save.");
		addItem("Site name:", nameField);	// text fields get a FocusRing
		addItem("Port:", portField);
		addItem(new ImageButton("Save", 60, 20), GridBagConstraints.NONE);
		readPrefs();
	}

	public void readPrefs()
	{
		nameField.setText(siteName);
		portField.setText(port);
	}

	public boolean savePrefs() throws IllegalPrefException
	{
		if (nameField.getText().length() == 0 || portField.getText().length() == 0)
			throw new IllegalPrefException("Please fill in every field.");
		siteName = nameField.getText();
		port = portField.getText();
		return true;
	}

	public boolean action(Event evt, Object arg)
	{
		try {
			savePrefs();
			System.out.println("Saved: " + siteName + ", port " + port);
		} catch (IllegalPrefException e) {
			new AlertDialog(getParentFrame(), "Preferences", e.getMessage()).setVisible(true);
		}
		return true;
	}

	public static void main(String[] args)
	{
		ShadedFrame frame = new ShadedFrame("PrefsExample");
		frame.add("Center", new PrefsExample(frame));
		frame.pack();
		frame.setVisible(true);
	}
}
