package digi.digichat;

import digi.util.Password;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A room of a chat site. A room spawned when its parent is full is listed in the parent's
 * children and expires when left empty.
 */
public class ServerRoom {
	private String name;
	protected String topic, greeting;
	protected Password password;
	protected ChatSite site;
	protected boolean moderated;
	protected int maxUsers;
	protected int userCount = 0;
	protected long lastVisit;
	protected long timeToExpire = 0;
	protected ServerRoom parent;
	protected Vector<ServerRoom> children = new Vector<ServerRoom>();
	private int nextChild = 2;
	private LogFile transcript;

	public ServerRoom(String name, String topic, String greeting, Password password, ChatSite site,
			boolean moderated, ServerRoom parent, int maxUsers) {
		this(name, topic, greeting, password, site, System.currentTimeMillis(), moderated, parent, maxUsers);
	}

	public ServerRoom(String name, String topic, String greeting, Password password, ChatSite site,
			long lastVisit, boolean moderated, ServerRoom parent, int maxUsers) {
		this.name = name;
		this.topic = topic;
		this.greeting = greeting;
		this.password = (password == null) ? new Password("") : password;
		this.site = site;
		this.lastVisit = lastVisit;
		this.moderated = moderated;
		this.parent = parent;
		this.maxUsers = maxUsers;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Writes a line with the time, the user's name and the message to the room's transcript.
	 */
	public synchronized void log(String message, Connection connection) {
		if (transcript == null) {
			transcript = new LogFile(new File(site.transcriptsPath, name));
			ChatServer.logger.addLogFile(transcript);
		}
		transcript.log(ChatServer.timeFormat.format(new Date()) + "\t" + connection.name + ": " + message);
	}

	/**
	 * Makes the overflow room for this full room. The caller adds it to the site's room list.
	 */
	public ServerRoom spawnRoom() {
		ServerRoom child = new ServerRoom(name + " " + nextChild++, topic, greeting, password, site,
				moderated, this, maxUsers);
		child.timeToExpire = ChatSite.kMinExpireTime;
		children.addElement(child);
		return child;
	}

	/**
	 * Takes the room out of the site, tells the clients (36), puts its users in no room (-2) and lowers
	 * the room indexes past it.
	 */
	public void close() {
		int index;
		synchronized (site.roomList) {
			index = site.roomList.indexOf(this);
			if (index < 0)
				return;
			site.roomList.removeElementAt(index);
		}
		if (parent != null)
			parent.children.removeElement(this);

		Message m = new Message((byte) 36);
		m.itemNumber = index;
		site.chatWriter.push(m);

		Connection client;
		Enumeration elements = site.connections.elements();
		while (elements.hasMoreElements()) {
			client = (Connection)elements.nextElement();
			if (client.room == index)
				client.room = -2;
			else if (client.room > index)
				client.room--;
		}
		if (site.defaultRoom > index)
			site.defaultRoom--;

		synchronized (this) {
			if (transcript != null) {
				ChatServer.logger.removeLogFile(transcript);
				transcript = null;
			}
		}
	}
}
