/*
 * Collects a company name, order number and serial number, checks them with SerialInfo.isValid,
 * and reports the outcome to the ChatServer. Quit or closing the window sends "Quit" through
 * server.callback, Demo calls server.startDemo, and a valid Register sends the SerialInfo itself
 * through callback, each after disposing the dialog. An invalid entry shows an alert and leaves
 * the dialog open for another try.
 */
package digi.digichat;

import digi.awt.AlertDialog;
import digi.awt.DefaultRing;
import digi.awt.FocusRing;
import digi.awt.ImageButton;
import digi.awt.ShadedDialog;
import digi.awt.SystemFonts;
import digi.awt.WrappingLabel;

import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

/**
	The window form of ChatServer.registerFromCommandLine: company name, order
	number and serial number, with Register, Demo (when allowed) and Quit.
	It shows itself, modal, when constructed.
*/
public class RegistrationDialog extends ShadedDialog {
	private ChatServer server;
	private boolean allowDemo;
	private TextField company = new TextField(30);
	private TextField order = new TextField(12);
	private TextField serial = new TextField(22);
	/**
	 * Kept so that Return in any field can flash it.
	 */
	private ImageButton registerButton;

	public RegistrationDialog(ChatServer server, boolean allowDemo) {
		super(ChatServer.console, "Register DigiChat", true, false);
		this.server = server;
		this.allowDemo = allowDemo;
		setResizable(false);
		setLayout(new GridBagLayout());

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(4, 6, 4, 6);
		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		WrappingLabel intro = new WrappingLabel("Please register your copy of DigiChat."
				+ (allowDemo ? "  Click \"Demo\" to run DigiChat in 72-hour demo mode." : ""));
		intro.setFont(SystemFonts.systemFont);
		intro.resize(340, 20);
		add(intro, constraints);

		String[] names = {"Company name:", "Order number:", "Serial number:"};
		TextField[] fields = {company, order, serial};
		// Each label takes one cell and its FocusRing-wrapped field takes the rest of the row;
		// gridwidth switches back and forth so every pair starts a new row.
		for (int counter = 0; counter < names.length; counter++) {
			Label label = new Label(names[counter]);
			label.setFont(SystemFonts.dialogFontBold);
			constraints.gridwidth = 1;
			add(label, constraints);
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			add(new FocusRing(fields[counter]), constraints);
		}

		Panel buttons = new Panel();
		buttons.setLayout(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		buttons.add(new ImageButton("Quit", 60, 20));
		// handleEvent matches buttons by label, so without this button its Demo branch cannot be
		// reached.
		if (allowDemo)
			buttons.add(new ImageButton("Demo", 60, 20));
		buttons.add(new DefaultRing(registerButton = new ImageButton("Register", 80, 20)));
		constraints.anchor = GridBagConstraints.EAST;
		add(buttons, constraints);

		// The dialog is modal, so setVisible does not return until it is hidden or disposed; the
		// outcome reaches the server through the calls in handleEvent.
		pack();
		setVisible(true);
	}

	public boolean handleEvent(Event evt) {
		// Closing the window is handled exactly like Quit.
		if (evt.id == Event.WINDOW_DESTROY) {
			dispose();
			server.callback(this, "Quit");
			return true;
		}
		if (evt.id != Event.ACTION_EVENT)
			return super.handleEvent(evt);
		// Return in a field is the default button.
		if (evt.target instanceof TextField) {
			registerButton.flash();
			return true;
		}
		if (!(evt.target instanceof ImageButton))
			return super.handleEvent(evt);

		String label = ((ImageButton)evt.target).getLabel();
		if ("Quit".equals(label)) {
			dispose();
			server.callback(this, "Quit");
		} else if ("Demo".equals(label)) {
			dispose();
			server.startDemo();
		} else {
			int orderNumber;
			try {
				// Empty or non-numeric text, such as "12a", becomes 0, which then goes into the
				// serial check like any other number.
				orderNumber = Integer.parseInt(order.getText());
			} catch (NumberFormatException exception) {
				orderNumber = 0;
			}
			// A serial that is not in the 19-character DC- form gives serial number 0, for which
			// isValid returns false.
			SerialInfo regInfo = new SerialInfo(company.getText(), serial.getText(), orderNumber);
			if (regInfo.isValid()) {
				dispose();
				server.callback(this, regInfo);
			} else {
				new AlertDialog(ChatServer.console, "DigiChat", new String[] {
					"The registration information you entered is incorrect.  Please be sure that your company name, order number, and serial number are entered correctly.",
					allowDemo ? "If you do not have a valid serial number, you may run DigiChat for a 72-hour demo period by clicking on \"Demo.\""
						: "Your 72-hour evaluation period has expired.  Please visit http://www.vendor.example for information on obtaining a serial number for DigiChat."
				}).setVisible(true);
			}
		}
		return true;
	}
}
