/*
 * Builds the server's console window and keeps its tabs in step with ChatServer's static state.
 * The panels change only when their update, addSite or removeSite methods are called; none of them
 * polls. The Quit item and window close go to server.confirmQuit, Register... opens a
 * RegistrationDialog, and the Send button passes the broadcast choice's index straight to
 * server.broadcast. addRow and addCell lay out the label rows that the status and registration
 * tabs share.
 */
package digi.digichat;

import digi.awt.FocusRing;
import digi.awt.ImageButton;
import digi.awt.MultiList;
import digi.awt.ShadedFrame;
import digi.awt.SystemFonts;
import digi.awt.TabbedPanel;
import digi.awt.TextColumn;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextField;
import java.io.File;
import java.util.Date;

/**
	The server's main window: the sites with the broadcast control, the status
	and the registration, each in a tab, and the Register... and Quit items.
*/
public class ServerConsole extends ShadedFrame {
	/**
	 * Package-visible so code outside the window can reach the panels' update methods.
	 */
	protected StatusPanel statusPanel = new StatusPanel();
	protected SitesPanel sitesPanel = new SitesPanel();
	protected InfoPanel infoPanel = new InfoPanel();
	protected MenuItem registerItem = new MenuItem("Register...");
	private MenuItem quitItem = new MenuItem("Quit");
	private ChatServer server;

	public ServerConsole(ChatServer server) {
		super("DigiChat Server");
		this.server = server;

		Menu menu = new Menu("File");
		menu.add(registerItem);
		menu.addSeparator();
		menu.add(quitItem);
		MenuBar menuBar = new MenuBar();
		menuBar.add(menu);
		setMenuBar(menuBar);

		TabbedPanel tabs = new TabbedPanel();
		tabs.addItem("Sites", sitesPanel);
		tabs.addItem("Status", statusPanel);
		tabs.addItem("Registration", infoPanel);
		add("Center", tabs);
		resize(580, 360);
		center();
	}

	public boolean handleEvent(Event evt) {
		// Both paths only call server.confirmQuit; the frame itself is not disposed here.
		if (evt.id == Event.WINDOW_DESTROY || (evt.id == Event.ACTION_EVENT && evt.target == quitItem)) {
			server.confirmQuit();
			return true;
		} else if (evt.id == Event.ACTION_EVENT && evt.target == registerItem) {
			// Demo is offered again only while the demo record is still running.
			new RegistrationDialog(server, ChatServer.regInfo.serialNumber == 0 && new Date().before(ChatServer.expires));
			return true;
		}
		return super.handleEvent(evt);
	}

	/**
		Adds a bold name and a value label to a row of a GridBagLayout panel and
		returns the value label.
	*/
	static Label addRow(Panel panel, String name) {
		Label label = new Label(name);
		label.setFont(SystemFonts.dialogFontBold);
		addCell(panel, label, 1, 0, 0);
		Label value = new Label();
		addCell(panel, value, GridBagConstraints.REMAINDER, 1, 0);
		return value;
	}

	/**
	 * Places one component with the given gridwidth and weights; a positive weightx also makes it
	 * fill its cell both ways, so addRow's value label (weightx 1) stretches while its name label
	 * (0) keeps its size.
	 */
	static void addCell(Panel panel, Component component, int width, double weightx, double weighty) {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = (weightx > 0) ? GridBagConstraints.BOTH : GridBagConstraints.NONE;
		constraints.insets = new Insets(2, 6, 2, 6);
		constraints.gridwidth = width;
		constraints.weightx = weightx;
		constraints.weighty = weighty;
		panel.add(component, constraints);
	}

	class StatusPanel extends Panel {
		/**
		 * expires and applet stay blank until updateExpires and updateAppletLocation are first
		 * called; the constructor fills only the connection counts.
		 */
		Label current, maximum, hits, expires, applet;

		StatusPanel() {
			setLayout(new GridBagLayout());
			addRow(this, "Running since:").setText(ChatServer.runningSince.toLocaleString());
			current = addRow(this, "Current connections:");
			maximum = addRow(this, "Maximum connections:");
			hits = addRow(this, "Hits:");
			expires = addRow(this, "Expires:");
			applet = addRow(this, "Applet location:");
			// An empty panel with weightx and weighty 1 takes the spare space, keeping the rows at
			// the top.
			addCell(this, new Panel(), GridBagConstraints.REMAINDER, 1, 1);
			updateConnections();
		}

		/**
		 * Reads ChatServer's static counters at the moment of the call, so it must be called again
		 * after they change.
		 */
		void updateConnections() {
			current.setText(String.valueOf(ChatServer.numConnections));
			maximum.setText(String.valueOf(ChatServer.maxConnections));
			hits.setText(String.valueOf(ChatServer.hits));
		}

		void updateExpires() {
			// A null expiry date shows as Never.
			expires.setText((ChatServer.expires == null) ? "Never" : ChatServer.expires.toLocaleString());
		}

		void updateAppletLocation(File directory) {
			applet.setText(directory.getAbsolutePath());
		}
	}

	class SitesPanel extends Panel {
		MultiList list = new MultiList();
		Choice choice = new Choice();
		TextField message = new TextField(30);
		ImageButton send = new ImageButton("Send", 60, 20);

		SitesPanel() {
			setLayout(new BorderLayout(0, 4));
			// keys and widths are parallel arrays: column i is named keys[i] and starts widths[i]
			// pixels wide.
			String[] keys = {"Name", "Port", "Current", "Max", "Hits", "Last Connection"};
			int[] widths = {150, 50, 60, 45, 45, 150};
			for (int counter = 0; counter < keys.length; counter++) {
				TextColumn column = new TextColumn(list, keys[counter]);
				column.setWidth(widths[counter]);
				column.setSortable(true);
				column.setResizable(true);
				list.addColumn(column);
			}
			list.setSortable(true);
			list.setSortedColumn(list.getColumn(0));
			add("Center", list);

			// The choice's index is the one ChatServer.broadcast takes: all sites, admin, then
			// each site in ChatServer.sites order.
			choice.addItem("All Sites");
			choice.addItem("Admin");
			Panel broadcast = new Panel();
			broadcast.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
			broadcast.add(new Label("Broadcast to"));
			broadcast.add(choice);
			broadcast.add(new FocusRing(message));
			broadcast.add(send);
			add("South", broadcast);
		}

		void addSite(BaseSite site) {
			// Every site goes into the list but only a ChatSite goes into the choice, so other
			// BaseSites take no broadcast index.
			list.addItem(site, true);
			if (site instanceof ChatSite)
				choice.addItem(site.siteName);
		}

		void removeSite(ChatSite site) {
			list.removeItem(site, true);
			// Choice.remove by label drops the first item with that name.
			choice.remove(site.siteName);
		}

		public boolean action(Event evt, Object arg) {
			if (evt.target == send) {
				// A null name and the selected index go to broadcast, and the field is cleared
				// even when its text was empty.
				server.broadcast(null, message.getText(), choice.getSelectedIndex());
				message.setText("");
				return true;
			}
			// Returning false lets other action events go on to the parent container.
			return false;
		}
	}

	class InfoPanel extends Panel {
		Label name, serial, licenses;
		List keys = new List();

		InfoPanel() {
			setLayout(new GridBagLayout());
			name = addRow(this, "Registered to:");
			serial = addRow(this, "Serial number:");
			licenses = addRow(this, "Licenses:");
			Label label = new Label("Keys:");
			label.setFont(SystemFonts.dialogFontBold);
			addCell(this, label, 1, 0, 0);
			addCell(this, keys, GridBagConstraints.REMAINDER, 1, 1);
		}

		void updateInfo() {
			SerialInfo info = ChatServer.regInfo;
			name.setText(info.name);
			// A serial number of 0 marks the demo; any other is shown in KeyInfo's text form.
			serial.setText((info.serialNumber == 0) ? "Unregistered Demo" : KeyInfo.serialToString(info.serialNumber));
			// A licenses value of -1 means no limit.
			licenses.setText((ChatServer.licenses == -1) ? "Unlimited" : String.valueOf(ChatServer.licenses));
			// The list is emptied first, so repeated calls do not duplicate keys.
			keys.removeAll();
			for (int counter = 0; counter < ChatServer.keys.size(); counter++)
				keys.add(ChatServer.keys.elementAt(counter).toString());
		}
	}
}
