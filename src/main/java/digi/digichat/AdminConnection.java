/*
 * Handles one administrator socket on the admin site. decode routes each parsed AdminMessage by
 * type: login, key registration, creating, changing or removing a site, password change, guardian
 * mode, word-list updates, or a broadcast to the whole server. Any other type goes to the base
 * connection. After a successful login it pushes the current keys, bad words, sites, guardian mode
 * and registration details to the client. Changes land in shared ChatServer state, such as sites,
 * keys, licenses and the sitesChanged and keysChanged flags, and are echoed to admin clients
 * through site.chatWriter.
 */
package digi.digichat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

class AdminConnection extends BaseConnection {
	protected Socket socket;
	protected boolean done = false;
	protected DataInputStream in;
	protected DataOutputStream out;

	public AdminConnection(Socket pSocket, AdminSite pSite) throws IOException	{
		super(pSocket, pSite);

		name = "Admin";
	}

	public Message createMessage() {
		return new AdminMessage();
	}

	public void decode(Message message) throws IOException {
		AdminMessage aMessage = (AdminMessage)message;

		// Types 38 and 40 carry a bad and good word pair and 39 an item number; each is first
		// handled by the base class and then forwarded so every site applies the same change.
		switch (aMessage.type) {
			case 60:
				processLogin(aMessage);
				break;

			case 38:
				super.decode(message);
				ChatServer.sendMessageToAllSites(message);
				break;

			case 39:
				super.decode(message);
				ChatServer.sendMessageToAllSites(message);
				break;

			case 40:
				super.decode(message);
				ChatServer.sendMessageToAllSites(message);
				break;

			case 43:
				ChatServer.processSetGuardianMode(message);
				break;

			case 45:
				ChatServer.server.broadcast(null, message.message, message.toRoom);
				break;

			case 52:
				processChangePassword(aMessage);
				break;

			case 64:
				processNewKey(aMessage);
				break;

			case 63:
				processChangeSite(aMessage);
				break;

			case 61:
				processNewSite(aMessage);
				// The new site is echoed to admin clients even when creating it failed, because
				// processNewSite only logs its IOException.
				site.chatWriter.push(aMessage);
				break;

			case 62:
				// itemNumber is an index into ChatServer.sites, the same index processChangeSite
				// uses; setting sitesChanged lets the admin site's saveSettings rewrite the site
				// list.
				ChatServer.removeSite(aMessage.itemNumber);

				site.chatWriter.push(aMessage);
				ChatServer.sitesChanged = true;

				break;

			// Login types meant for other ports are refused with an error message instead of being
			// processed.
			case 1:
			case 10:
			case 30:
				processIllegalLogin(aMessage);
				break;

			default:
				super.decode(message);
				break;
		}
	}

	/**
	 * Replies with a type 85 error addressed to this connection's ID; the incoming message itself
	 * is not used.
	 */
	public void processIllegalLogin(Message message) {
		AdminMessage errorMessage = new AdminMessage((byte) 85);
		errorMessage.toUser = ID;
		errorMessage.message = "You are not authorized to log-in to this port.";

		sendMessage(errorMessage);
	}

	/**
	 * Login passes three gates in order: the base-class check for the Admin role, then the site
	 * password, then the single-admin rule. Each failure sends a type 85 error to this connection
	 * and returns false, so a rejected client never receives keys or site passwords.
	 */
	public boolean processLogin(Message message) throws IOException {
		if (super.processLogin(message, "Admin") == false) {
			return false;
		}

		AdminMessage login = (AdminMessage)message;

		if (login.password.equals(site.password) == false) {
			AdminMessage error = new AdminMessage((byte) 85);
			error.toUser = ID;
			error.message = "Login failed.  Please make sure you are using the correct password.";

			sendMessage(error);

			return false;
		}

		// More than one connection on the admin site means another administrator is present, so
		// this login is refused.
		if (site.connections.size() > 1) {
			AdminMessage error = new AdminMessage((byte) 85);
			error.toUser = ID;
			error.message = "An administrator is already connected to this DigiChat Server.  Only one administrator may connect at a time.";

			sendMessage(error);

			return false;
		}

		// Initial state goes out in a fixed order: keys, bad words, sites, guardian mode, then
		// registration info.
		transmitKeys();
		transmitBadWords();
		transmitSites();

		AdminMessage wMessage = new AdminMessage((byte) 43);
		wMessage.status = site.guardianMode;

		sendMessage(wMessage);

		wMessage = new AdminMessage((byte) 83);
		wMessage.toUser = ID;
		wMessage.status = site.guardianMode;

		// A serial number of zero marks an unregistered server, so serial keeps its default of -1
		// and only the demo name is sent.
		if (ChatServer.regInfo.serialNumber == 0) {
			wMessage.name = "Unregistered Demo";
		}
		else {
			wMessage.serial = ChatServer.regInfo.serialNumber;
			wMessage.name = ChatServer.regInfo.name;
		}


		sendMessage(wMessage);

		return true;
	}

	/**
	 * Registers a key only when KeyInfo accepts it against the server serial; an invalid key is
	 * dropped without any reply.
	 */
	private void processNewKey(AdminMessage message) {
		KeyInfo info = new KeyInfo(message.serial, message.count);

		if (info.isValid(ChatServer.regInfo.serialNumber)) {
			site.chatWriter.push(message);

			ChatServer.keysChanged = true;

			// A valid key clears the expiry date, and the console, if present, refreshes its
			// status and disables its registration entry.
			if (ChatServer.expires != null) {
				ChatServer.expires = null;
				if (ChatServer.console != null) {
					ChatServer.console.statusPanel.updateExpires();

					ChatServer.console.registerItem.disable();
				}
			}

			ChatServer.keys.addElement(info);

			// the license count is encoded in the low bits of the key
			int licenses = (int)((info.key & 0x01FF) / ((info.key >> 9) % 15 + 1) - 2);
			// A result of -1 sets the license count to -1, and -2 enables moderated rooms. Any
			// other value is added to the count unless the count is already -1. For example, a
			// value of 5 in demo mode sets licenses to 5 and ends demo mode, and a later key
			// giving 3 raises it to 8.
			if (licenses == -1) {
				ChatServer.licenses = licenses;
			}
			else if (licenses == -2) {
				ChatServer.allowModerated = true;
			}
			else if (ChatServer.licenses != -1) {
				if (ChatServer.demoMode) {
					ChatServer.licenses = licenses;
					ChatServer.demoMode = false;
				}
				else {
					ChatServer.licenses += licenses;
				}
			}

			if (ChatServer.console != null) {
				ChatServer.console.infoPanel.updateInfo();
			}
		}
	}

	/**
	 * itemNumber indexes ChatServer.sites directly, so it must be in range or elementAt throws.
	 */
	private void processChangeSite(AdminMessage message) {
		ChatSite aSite = (ChatSite)ChatServer.sites.elementAt(message.itemNumber);
		aSite.password = message.password;
		// OR-ing in the low byte of the current flags keeps those bits set whatever the admin
		// sends. For example, current 0x105 and incoming 0x002 give 0x007, which differs from
		// 0x105, so the change is logged and applied.
		message.flags |= (aSite.getOptionFlags() & 0xFF);

		if (message.flags != aSite.getOptionFlags()) {
			aSite.log("Site options flags changed by Admin. "+Integer.toBinaryString(aSite.getOptionFlags())+" "+Integer.toBinaryString(message.flags));

			aSite.setOptionFlags(message.flags);
		}

		site.chatWriter.push(message);
		aSite.optionsChanged = true;

		// The affected site's own clients get a type 41 message carrying the resulting flags.
		Message response = new Message((byte) 41);
		response.flags = aSite.getOptionFlags();
		aSite.chatWriter.push(response);
		
		// The site's settings are saved at once; a failure is only logged.
		try {
			aSite.saveSettings();
		}
		catch (IOException e) {
			aSite.log("Unabled to save settings." + Logger.kNewLine + "\t" + e.toString());
		}
	}

	private void processNewSite(AdminMessage message) {
		try {
			ChatSite aSite;
			// sitesChanged is set before the site is built, so the list is marked for saving even
			// if construction throws.
			ChatServer.sitesChanged = true;

			if (ChatServer.console != null) {
				aSite = new ChatSite(ChatServer.console.sitesPanel.list, message.name, message.port, message.password.toString());
			}
			else {
				aSite = new ChatSite(null, message.name, message.port, message.password.toString());
			}

			// Flags from the admin are combined with the new site's defaults, so default bits stay
			// on.
			message.flags |= aSite.getOptionFlags();
			aSite.setOptionFlags(message.flags);

			ChatServer.addSite(aSite);
		}
		catch (IOException e) {
			site.log("Could not create new site "+message.name+" on port "+message.port+"." + Logger.kNewLine + "\t" + e);
		}
	}

	private void processChangePassword(AdminMessage message) {
		AdminMessage response = new AdminMessage((byte) 53);

		// The password is replaced only when the old one matches; on success the response flags
		// become 53, otherwise the response goes out with its flags unchanged.
		if (message.oldPassword.equals(site.password)) {
			site.password = message.password;
			// optionsChanged makes AdminSite.saveSettings write the new password to options.digi.
			site.optionsChanged = true;

			response.flags = 53;
		}

		response.toUser = ID;

		site.chatWriter.push(response);
	}

	/**
	 * Each key goes out as a type 64 message with the order number in count and the key in serial,
	 * the layout AdminMessage reads for that type.
	 */
	private void transmitKeys() throws IOException {
		Vector keys = ChatServer.keys;

		for (int counter = 0; counter < keys.size(); counter++) {
			KeyInfo key = (KeyInfo)keys.elementAt(counter);
			AdminMessage message = new AdminMessage((byte) 64);

			message.count = key.orderNumber;
			message.serial = key.key;

			sendMessage(message);
		}
	}

	/**
	 * Sites are sent in list order, each as a type 61 message with its password and option flags,
	 * so a site's position matches the itemNumber later used to change or remove it.
	 */
	private void transmitSites() throws IOException {
		Vector sites = ChatServer.sites;

		for (int counter = 0; counter < sites.size(); counter++) {
			ChatSite aSite = (ChatSite)sites.elementAt(counter);
			AdminMessage message = new AdminMessage((byte) 61);

			message.name = aSite.siteName;
			message.port = aSite.port;
			message.password = aSite.password;
			message.flags = aSite.getOptionFlags();

			sendMessage(message);
		}
	}

	public void transmitBadWords() throws IOException {
		super.transmitBadWords(site.badWordList, true);
	}
}
