/*
 * Runs one chat site on its own port. The constructor loads options and the bad-word list from the
 * settings directory, opens the listening socket, and prepares the ChatWriter, log file and accept
 * thread, which it does not start. run accepts clients and starts a reader thread for each
 * connection the subclass creates. Connections register through addConnection and leave through
 * removeConnection, which keep the site's and ChatServer's counters and the console display
 * current. The class is also a row in the admin console's site list, with column values, sort
 * order and colour taken from the site's live counts.
 */
package digi.digichat;

import digi.awt.Column;
import digi.awt.MultiList;
import digi.awt.MultiListItem;
import digi.awt.TextListItem;
import digi.util.Password;
import digi.util.UnorderedList;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

public abstract class BaseSite extends TextListItem implements Runnable
{
	protected UnorderedList connections = new UnorderedList();
	protected String siteName;
	protected Vector badWordList;

	private ServerSocket socket;
	protected ChatWriter chatWriter;
	protected boolean guardianChanged = false;	// whether the guardian settings need to be saved
	protected boolean optionsChanged = false;	// whether the options need to be saved

	protected int port;
	protected int guardianMode;
	protected Password password;
	protected File settingsPath, resourcesPath;
	protected int maxConnections = 0, hits = 0, allowedConnections;
	protected Date lastConnection = null;		// The last connection
	protected Thread runner;
	protected LogFile logFile;
	
	public static final Color kActiveColor = new Color(0x000099);
	public static final Color kActiveSelectedColor = new Color(0x99ccff);
	
	/**
	 * If reading the options fails, defaults are applied and optionsChanged is set. The built-in
	 * password is used only when none was passed in, and a passed password overrides whatever
	 * readOptions loaded. The ServerSocket backlog is allowedConnections, which limits only
	 * pending connections that have not yet been accepted. A null sitesList means no console, so
	 * startup is reported on standard output.
	 */
	public BaseSite(MultiList sitesList, int p, int maxC, File settingsDir, File resourcesDir, String pass, String name) throws IOException
	{
		super(sitesList);
		port = p;
		siteName = name;
		allowedConnections = maxC;
		settingsPath = settingsDir;
		resourcesPath = resourcesDir;
		
		// Make sure that the paths exist
		if (!settingsPath.exists())
			settingsPath.mkdirs();
		if (!resourcesPath.exists())
			resourcesPath.mkdirs();
			
		// Load the options.digi file.
		File file = new File(settingsPath, "options.digi");
		try {
			readOptions(file);
		}
		catch (IOException e) {
			if (ChatServer.debug)
				log("Exception while reading options: " + e.toString());
			if (pass == null)
				password = new Password(ChatServer.kDefaultPassword);
			setDefaultOptions();
			optionsChanged = true;
		}
		if (pass != null)
			password = new Password(pass);
		badWordList = generateBadWordList();
		socket = new ServerSocket(port, allowedConnections);
		chatWriter = new ChatWriter(this);
		runner = new Thread(this, name);
		logFile = new LogFile(new File(resourcesPath, "Logs"), LogFile.kWeekly);
		ChatServer.logger.addLogFile(logFile);
		if (sitesList == null)
			System.out.println(name + " running on port " + port);
	}
	public abstract void readOptions(File file) throws IOException;
	public abstract void saveOptions(RandomAccessFile raf) throws IOException;
	public abstract void saveSettings() throws IOException;
	public abstract BaseConnection createConnection(Socket socket) throws IOException;
	public abstract boolean sendOkay(Message m, BaseConnection bc);
	public abstract void setDefaultOptions();
	public abstract Message createMessage(byte type);
	
	/**
	 * Any key not matched above is treated as the last-connection column, showing "N/A" until
	 * someone connects.
	 */
	public Object getValue(Column column, String key)
	{
		if ("Name".equals(key))
			return siteName;
		else if ("Port".equals(key))
			return String.valueOf(port);
		else if ("Current".equals(key))
			return String.valueOf(connections.size());
		else if ("Max".equals(key))
			return String.valueOf(maxConnections);
		else if ("Hits".equals(key))
			return String.valueOf(hits);
		else if (lastConnection == null)
			return "N/A";
		else
			return lastConnection.toLocaleString();
	}
	public void setValue(Column c, String key, Object value)
	{
	}
	/**
	 * The admin port always sorts after every other site. Max, Current and Hits sort largest
	 * first, and Port sorts smallest first. Last Connection puts the newest first and sites never
	 * connected last. For example, this site at 100 s and the other at 160 s gives 60, placing
	 * this one after.
	 */
	public int compareTo(MultiListItem item, Column column, String key)
	{
		BaseSite site = (BaseSite)item;
		
		if (site.port == AdminMessage.kAdminPort)			// Always show this port last
			return this.port == AdminMessage.kAdminPort ? 0 : -1;
		else if (this.port == AdminMessage.kAdminPort)
			return 1;
		else if ("Max".equals(key))
			return site.maxConnections - this.maxConnections;
		else if ("Current".equals(key))
			return site.connections.size() - this.connections.size();
		else if ("Hits".equals(key))
			return site.hits - this.hits;
		else if ("Port".equals(key))
			return this.port - site.port;
		else if ("Last Connection".equals(key))
		{
			if (site.lastConnection == null && lastConnection == null)
				return 0;
			else if (site.lastConnection == null)
				return -1;
			else if (lastConnection == null)
				return 1;
			return (int)(site.lastConnection.getTime()/1000 - lastConnection.getTime()/1000);
		}
		else
			return super.compareTo(item, column, key);
	}
	public Color getColor(Column column, String key, boolean selected)
	{
		if (connections.size() > 0)
		{
			if (selected)
				return kActiveSelectedColor;
			else
				return kActiveColor;
		}
		else
			return super.getColor(column, key, selected);
	}
	public String getHelpString(Column column, String key)
	{
		return null;
	}
	/**
	 * Writes the time on one line and the message on a tab-indented line below it. Calls made
	 * before the constructor assigns logFile, such as the debug messages from reading options and
	 * the guardian file, write nothing.
	 */
	public void log(String message)
	{
		if (logFile != null)
		{
			String timeString = ChatServer.timeFormat.format(new Date());
			StringBuffer sb = new StringBuffer(message.length() + timeString.length() + 2*Logger.kNewLine.length() + 1);
			sb.append(timeString);
			sb.append(Logger.kNewLine);
			sb.append("\t");
			sb.append(message);
			sb.append(Logger.kNewLine);
			logFile.log(sb.toString());
		}
	}
	/**
	 * guardian.digi holds a version header, a short guardian mode with negative values stored as
	 * 0, then badWord/goodWord UTF pairs until the end of the file. On any error the pairs read so
	 * far are kept; a missing file gives an empty list and leaves guardianMode unchanged.
	 */
	protected Vector generateBadWordList()
	{
		Vector list = new Vector();
		File f = new File(settingsPath, "guardian.digi");
		RandomAccessFile raf = null;
		String badWord, goodWord;
		try
		{	
			raf = new RandomAccessFile(f, "r");
			ChatServer.getSettingsVersion(raf);		// the file version
			guardianMode = raf.readShort();
			if (guardianMode < 0)
				guardianMode = 0;
			while (raf.getFilePointer() < raf.length()) {
				badWord = raf.readUTF();
				goodWord = raf.readUTF();
				list.addElement(new BadWord(badWord, goodWord));
			}
		}
		catch (Exception e) {
			if (ChatServer.debug)
				log("Exception while reading ChatWatch: " + e.toString());
		}
		finally {
			if (raf != null) {
				try {
					raf.close();
					raf = null;
				}
				catch (IOException e2) {
					if (ChatServer.debug)
						log("Exception while reading ChatWatch: " + e2.toString());
				}
			}
		}
		return list;
	}
	/**
	 * Saves settings once before accepting clients. A failed accept or connection setup is logged,
	 * and the loop continues until close sets chatWriter.done and closes the socket, which makes a
	 * blocked accept throw.
	 */
	public void run()
	{
		Socket newSocket = null;
		BaseConnection bc = null;
		
		try
		{
			saveSettings();
			while (!chatWriter.done)
			{
				try
				{
					newSocket = socket.accept();
					bc = createConnection(newSocket);
					bc.reader.start();
				}
				catch (Exception e)
				{
					if (ChatServer.debug)
						log("Exception while accepting new connection: " + e.toString());
				}
			}
		}
		catch (Exception e)
		{
			if (ChatServer.debug)
				e.printStackTrace();
			log("Error in ChatWriter: " + e.toString());
		}
	}
	/**
	 * Connections are copied first because each close ends that connection's reader, which then
	 * removes it from the list on its own thread.
	 */
	protected void close() {
		chatWriter.done = true;
		if (socket != null) {
			try {
				socket.close();
			}
			catch (Exception e) { 
				if (ChatServer.debug)
					log("Exception while closing socket: " + e.toString());
			}
		}
		socket = null;
		log("Site closed.");
		ChatServer.logger.removeLogFile(logFile);
		BaseConnection[] closing;
		synchronized (connections) {
			closing = new BaseConnection[connections.size()];
			connections.copyInto(closing);
		}
		for (int i = 0; i < closing.length; i++)
			closing[i].close();
	}
	/**
	 * Synchronized on the site so IDs, counters and the list change together. Both the site and
	 * server peak counts are raised whenever the current count exceeds them.
	 */
	public synchronized void addConnection(BaseConnection bc)
	{
		ChatServer.numConnections++;
		ChatServer.hits++;
		hits++;
		lastConnection = new Date();
		bc.ID = BaseConnection.nextID();
		bc.reader.setName("Connection ID: " + bc.ID);
		connections.addElement(bc);
		if (connections.size() > maxConnections)
			maxConnections = connections.size();
		if (ChatServer.numConnections > ChatServer.maxConnections)
			ChatServer.maxConnections = ChatServer.numConnections;
		if (ChatServer.console != null) {
			ChatServer.console.statusPanel.updateConnections();
			ChatServer.console.sitesPanel.list.repaintItem(5000, this);
		}
	}
	/**
	 * Returns false without changing counters when the connection is not listed, so a second
	 * removal does not lower numConnections again.
	 */
	public synchronized boolean removeConnection(BaseConnection bc)
	{
		if (connections.removeElement(bc)) {
			ChatServer.numConnections--;
			if (ChatServer.console != null) {
				ChatServer.console.statusPanel.updateConnections();
				ChatServer.console.sitesPanel.list.repaintItem(5000, this);
			}
			return true;
		}
		else
			log(bc + " could not be removed.");
		return false;
	}
}
