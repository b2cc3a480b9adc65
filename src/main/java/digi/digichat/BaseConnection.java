/*
 * Implements one client's end of the chat protocol: a reader thread runs run(), which decodes
 * framed messages from the socket, while sendMessage writes replies in the same frame layout (type
 * byte, body, sender int). Subclasses supply the message body codec through createMessage and
 * extend decode; the shared part handles the bad-word list edits, settings saves, text reports for
 * user, site and server status, and logout. The owning BaseSite assigns the ID when processLogin
 * registers the connection. Once the loop ends for any reason, processLogout closes the socket and
 * removes the connection from its site.
 */
package digi.digichat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

public abstract class BaseConnection implements Runnable 
{
	protected static final String newLine = System.getProperty("line.separator");
	
	protected Socket 				socket;
	protected DataInputStream 		in;
	protected DataOutputStream 		out;
	protected int					ID;
	protected long					version;
	protected BaseSite				site;
	protected boolean				done = false;
	
	protected String				name;
	protected Thread				reader;
	
	/**
	 * Linger on with zero time makes close drop unsent data and reset the connection instead of a
	 * graceful shutdown. The read timeout turns ChatServer.inactiveTimeout minutes into
	 * milliseconds (30 minutes gives 1,800,000 ms), so an idle client makes run catch
	 * InterruptedIOException. The reader thread is named with ID 0 here; addConnection renames it
	 * once the real ID is set.
	 */
	public BaseConnection(Socket s, BaseSite theSite) throws IOException
	{
		s.setSoLinger(true, 0);
		s.setTcpNoDelay(true);
		s.setSoTimeout(ChatServer.inactiveTimeout * 60 * 1000);

		reader = new Thread(this, "Connection ID: " + ID);
		site = theSite;
		socket = s;	// save the socket
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}
	public abstract Message createMessage();
	public abstract void transmitBadWords() throws IOException;
	private static int nextID = 0;
	/**
	 * Synchronized so concurrent logins on different sites never share an ID; IDs start at 0 and
	 * increase by one per call.
	 */
	public static final synchronized int nextID() { return nextID++; }
	
	/**
	 * Synchronized on the connection so whole frames from different threads never interleave, and
	 * also on the stream, which run never locks. Any write failure closes the connection, which
	 * ends the reader loop.
	 */
	public synchronized void sendMessage(Message m) {
		DataOutputStream out = this.out;	// close() may clear the field on another thread
		if (out != null) {
			try
			{
				synchronized (out)
				{
					out.writeByte(m.type);
					m.send0(out);
					out.writeInt(m.fromUser);
					out.flush();
				}
				
				// these message types end the connection once sent
				switch (m.type) {
					case 31 :
					case 85 :
					case 87 :
						close();
				}
			}
			catch (IOException e) {
				close();
			}
		}
	}
	/**
	 * Runs on the reader thread for every incoming message. Bad-word edits change the site's
	 * shared list and are also handed to the site's ChatWriter. Setting guardianChanged marks the
	 * list for saving.
	 */
	public void decode(Message m) throws IOException
	{
		switch(m.type) 
		{
			case 38 :	// add a bad word
			{
				site.guardianChanged = true;
				site.badWordList.addElement(new BadWord(m.badWord, m.goodWord));
				site.chatWriter.push(m);
				break;
			}
			case 39 :	// delete a bad word
			{
				site.chatWriter.push(m);
				site.guardianChanged = true;
				// An itemNumber outside the list makes Vector throw
				// ArrayIndexOutOfBoundsException, which leaves decode and ends run's loop.
				site.badWordList.removeElementAt(m.itemNumber);
				break;
			}
			case 40 :	// change a bad word
			{
				site.chatWriter.push(m);
				BadWord bw = new BadWord(m.badWord, m.goodWord);
				site.guardianChanged = true;
				site.badWordList.setElementAt(bw, m.itemNumber);
				break;
			}
			// A failed save is only logged, so the connection stays open.
			case 49 :
			{
				try {
					site.saveSettings();
				}
				catch (IOException e) {
					site.log("Unabled to save settings." + Logger.kNewLine + "\t" + e.toString());
				}
				break;
			}
			case 104 :
			{
				// Any positive flags value limits the site list to sites that have connections.
				processListSites(m.name, m.flags > 0);
				break;
			}
			case 103 :
			{
				processListStatus();
				break;
			}
			case 102 :
			{
				processListUsers(m.name, m.toRoom);
				break;
			}
			case 9 :	// logout
			{
				// Setting done makes run leave its loop right after this decode returns.
				done = true;
				break;
			}
		}
	}
	public String getHost() {
		return socket.getInetAddress().toString();
	}
	/**
	 * A pattern of "*" matches every user, "jo*" matches any name starting with "jo" (so "john"
	 * and "jo"), and anything else must match exactly. A roomID of -1 accepts every room. The
	 * connection list is copied under its lock so the rows are built without holding it. The
	 * report goes back to this client as a type 100 message.
	 */
	protected void processListUsers(String matchName, int roomID)
	{
		boolean all = false, wildcard = false;
		if (matchName.equals("*")) {
			all = true;
		}
		else if (matchName.endsWith("*")) {
			wildcard = true;
			matchName = matchName.substring(0, matchName.length() - 1);
		}
		StringBuffer sb = new StringBuffer(256);

		Connection[] array;
		synchronized (site.connections) {
			array = new Connection[site.connections.size()];
			site.connections.copyInto(array);
		}
		
		sb.append("UserID\tRoomID\tName\tConnected from");
		sb.append(newLine);
		sb.append("--------------------------------------------");
		sb.append(newLine);
		
		Message m;
		for (int i = 0; i < array.length; i++) {
			if ((roomID == -1 || roomID == array[i].room) &&
			     (all || array[i].name.equals(matchName) || array[i].name.startsWith(matchName) && wildcard)) {
				sb.append(String.valueOf(array[i].ID));
				sb.append("\t");
				sb.append(String.valueOf(array[i].room));
				sb.append("\t");
				sb.append(array[i].name);
				sb.append("\t");
				sb.append(array[i].socket.getInetAddress().toString());
				sb.append(newLine);
			}
		}
		m = new Message((byte) 100);
		m.message = sb.toString();
		sendMessage(m);
	}
	/**
	 * Uses the same "*" and trailing-"*" rules as processListUsers, applied to site names. With
	 * currentOnly set, sites whose connection count is zero are skipped.
	 */
	protected void processListSites(String matchName, boolean currentOnly)
	{
		boolean all = false, wildcard = false;
		StringBuffer sb = new StringBuffer(256);

		if (matchName.equals("*"))
			all = true;
		else if (matchName.endsWith("*")) {
			wildcard = true;
			matchName = matchName.substring(0, matchName.length() - 1);
		}
		
		BaseSite[] array;
		synchronized (ChatServer.sites) {
			array = new BaseSite[ChatServer.sites.size()];
			ChatServer.sites.copyInto(array);
		}
		sb.append("Port#\tUsers\tMax  \tHits \tName");
		sb.append(newLine);
		sb.append("--------------------------------------------");
		sb.append(newLine);
		
		Message m;
		int current;
		for (int i = 0; i < array.length; i++) {
			current = array[i].connections.size();
			if ((!currentOnly || current > 0) && (all || array[i].siteName.equals(matchName) || array[i].siteName.startsWith(matchName) && wildcard)) {
				sb.append(String.valueOf(array[i].port));
				sb.append("\t");
				sb.append(String.valueOf(current));
				sb.append("\t");
				sb.append(String.valueOf(array[i].maxConnections));
				sb.append("\t");
				sb.append(String.valueOf(array[i].hits));
				sb.append("\t");
				sb.append(array[i].siteName);
				sb.append(newLine);
			}
		}
		m = new Message((byte) 100);
		m.message = sb.toString();
		sendMessage(m);
	}
	/**
	 * Builds a multi-line report from ChatServer's static counters, adding an Expires line only
	 * when an expiry date is set.
	 */
	protected void processListStatus()
	{
		StringBuffer sb = new StringBuffer(256);
		sb.append("Running since: ");
		sb.append(ChatServer.runningSince.toLocaleString());
		sb.append(newLine);
		sb.append("Current connections: ");
		sb.append(String.valueOf(ChatServer.numConnections));
		sb.append(newLine);
		sb.append("Maximum connections: ");
		sb.append(String.valueOf(ChatServer.maxConnections));
		sb.append(newLine);
		sb.append("Total hits: ");
		sb.append(String.valueOf(ChatServer.hits));
		sb.append(newLine);
		sb.append("Active threads: ");
		sb.append(String.valueOf(Thread.activeCount()));
		sb.append(newLine);
		if (ChatServer.expires != null) {
			sb.append("Expires: ");
			sb.append(ChatServer.expires.toLocaleString());
			sb.append(newLine);
		}
		sb.append("Applet Location: ");
		sb.append(ChatServer.appletDir.getAbsolutePath());
		sb.append(File.separator);
		sb.append(newLine);
		Message m = new Message((byte) 100);
		m.message = sb.toString();
		sendMessage(m);
	}
	/**
	 * The null check on socket makes repeated calls do nothing after the first. Close errors are
	 * ignored, and the fields are cleared in finally whether or not closing succeeded.
	 */
	public void close() {
		done = true;
		if (socket != null) {
			try
			{
				socket.close();
				in.close();
				out.close();
			}
			catch (Exception e) { 
			}
			finally
			{
				socket = null;
				in = null;
				out = null;
			}
		}
	}
	/**
	 * m is the last message read, or null. A type 9 message is logged as leaving and anything else
	 * as a disconnect.
	 */
	protected void processLogout(Message m) {
		close();	// close the connection
		site.removeConnection(this);
		if (m != null && m.type == 9)
			site.log(toString() + " has left DigiChat.   " + site.connections.size() + " current connections.");
		else
			site.log(toString() + " has been disconnected.   " + site.connections.size() + " current connections.");
	}
	/**
	 * The site registers the connection, giving it an ID and counting a hit, before the version
	 * check runs. The build is the low 20 bits of status; for example, low bits equal to 500 pass
	 * the 400 minimum. The bits above bit 28 must then equal the constant. On rejection, a type 87
	 * message is sent, and sendMessage closes the socket after sending it.
	 */
	public boolean processLogin(Message m, String nickname) throws IOException {
		name = nickname;
		site.addConnection(this);
		
		int good = 0;
		long version = m.status;
		long build = version & 0xfffffL;

		// the build must be at least 400 and the high bits must carry the expected marker
		if (build >= 400L) {
			version >>>= 28;
			
			if (version == 273695744L) {
				good = 1;
			}
			else
				good = 0;
		}
		else
			good = 0;
			
		if (good != 0) {
			this.version = m.status;
			site.log(this + " connected from " + getHost() + ".   " + site.connections.size() + " current connections.");
		}
		else {
			sendMessage(new Message((byte) 87));
			return false;
		}
		return true;
	}
	/**
	 * Reads fields in the same order sendMessage writes them. Any exception, including end of
	 * stream after close, ends the loop, and finally always logs out. The timeout notice is a type
	 * 31 message, which sendMessage closes the connection after sending.
	 */
	public final void run() {
		Message m = null;
		
		try
		{
			while (true) {
				m = createMessage();
				synchronized (in) {
					m.type = in.readByte();
					
					m.receive0(in);
					m.fromUser = in.readInt();
				}
				
				decode(m);
				if (done) break;
			}
		}
		catch (InterruptedIOException e) {
			Message m2 = new Message((byte) 31);
			m2.message = "You have been inactive for the last " + ChatServer.inactiveTimeout + " minutes.";
			site.log(this + " logged out due to inactivity.");
			m2.toUser = ID;
			sendMessage(m2);
		}
		catch (Exception e) {
		}
		finally {
			try {
				processLogout(m);
			}
			catch (Exception e2) { }
		}
	}
	/**
	 * Gives "name (ID = 5)", or " (ID = 5)" before a name is set.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(40);
		if (name != null)
			sb.append(name);
		sb.append(" (ID = ");
		sb.append(String.valueOf(ID));
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * Sends each entry as its own type 38 message, with flags set to 1 when checkDeleted is true.
	 */
	protected final void transmitBadWords(Vector list, boolean checkDeleted) throws IOException
	{
		Message m;
		BadWord bad;
		for (Enumeration e = list.elements(); e.hasMoreElements();) 
		{
			bad = (BadWord)e.nextElement();
			m = site.createMessage((byte) 38);
			if (checkDeleted)
				m.flags = 1;
			m.badWord = bad.badWord;
			m.goodWord = bad.goodWord;
			sendMessage(m);
		}
	}
}
