package digi.digichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import digi.util.Password;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A test client on one socket to the admin site or a chat site, writing and reading messages the
 * way BaseConnection does: type byte, send0/receive0, fromUser.
 */
class Client {
	static final long VERSION = 73469641845899682L;
	static final String ADMIN_PASSWORD = ChatServer.kDefaultPassword;
	private static final List<Client> open = new ArrayList<Client>();

	final boolean admin;
	final Socket socket;
	final DataInputStream in;
	final DataOutputStream out;
	/** The ID that the login complete (83) gave. */
	int id = -1;
	/** What the login brought, up to and including 83. */
	final List<Message> login = new ArrayList<Message>();

	/** Connects, trying for up to 10 s while the port does not answer yet. */
	Client(int port) throws IOException {
		admin = (port == AdminMessage.kAdminPort);
		Socket s = null;
		for (int i = 0; s == null; i++) {
			try {
				s = new Socket("127.0.0.1", port);
			}
			catch (ConnectException e) {
				if (i == 50) throw e;
				sleep(200);
			}
		}
		socket = s;
		socket.setSoTimeout(10000);
		in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		synchronized (open) { open.add(this); }
	}

	static Message msg(int type) {
		return new Message((byte) type);
	}

	/** Sends an admin login (60) with the password, reads nothing. */
	static Client adminLogin(String password) throws IOException {
		Client c = new Client(AdminMessage.kAdminPort);
		AdminMessage m = new AdminMessage((byte) 60);
		m.password = new Password(password);
		c.send(m);
		return c;
	}

	static Client admin() throws IOException {
		return adminLogin(ADMIN_PASSWORD).loginReply();
	}

	/** Sends a chat-site login of the type (1 user, 30 ChatMaster), reads nothing. */
	static Client chat(int port, int type, String name, String password, long version) throws IOException {
		return chat(port, type, name, password, version, null);
	}

	/** The same, naming the room to join (null: none). */
	static Client chat(int port, int type, String name, String password, long version, String room) throws IOException {
		Client c = new Client(port);
		Message m = msg(type);
		m.status = version;
		m.name = name;
		m.password = new Password(password);
		m.message = room;
		c.send(m);
		return c;
	}

	static Client user(int port, String name) throws IOException {
		return chat(port, 1, name, "", VERSION).loginReply();
	}

	static Client chatMaster(int port, String name, String password) throws IOException {
		return chat(port, 30, name, password, VERSION).loginReply();
	}

	/** Reads the login's messages up to the login complete (83); fails on a refusal. */
	Client loginReply() throws IOException {
		Message m;
		do {
			m = read();
			if (m.type == 31 || m.type == 85 || m.type == 87)
				fail("login refused: " + m.type + " " + m.message);
			login.add(m);
		} while (m.type != 83);
		id = m.toUser;
		return this;
	}

	/** Reads the answer to a login that must be refused, and that the server then closes. */
	void assertRefused(int type, String text) throws IOException {
		Message m = next(83, 85, 87);
		assertEquals(type, m.type);
		if (text != null)
			assertTrue(m.message, m.message.contains(text));
		assertTrue("still open", closed());
	}

	/** The first message of the type that the login brought. */
	Message first(int type) {
		for (Message m : login)
			if (m.type == type) return m;
		throw new AssertionError("no " + type + " at login");
	}

	List<Message> all(int type) {
		List<Message> list = new ArrayList<Message>();
		for (Message m : login)
			if (m.type == type) list.add(m);
		return list;
	}

	Message last() {
		return login.get(login.size() - 1);
	}

	/** Creates a chat site, saves the sites list (49) and waits until the site's port answers. */
	void createSite(String name, int port, String password, int flags) throws IOException {
		AdminMessage m = new AdminMessage((byte) 61);
		m.name = name;
		m.port = port;
		m.password = new Password(password);
		m.flags = flags;
		send(m);
		assertEquals(name, next(61).name);
		send(msg(49));
		sync();
		new Client(port).close();
	}

	/** Asks for the status list (103) and returns it: all sent before has been handled. */
	String sync() throws IOException {
		send(msg(103));
		return next(100).message;
	}

	/**
	 * Enters a room (2) and returns the room the server put this user in (88), once the server
	 * lists this user there (80).
	 */
	int enter(int room) throws IOException {
		Message m = msg(2);
		m.newRoom = room;
		m.message = "";
		send(m);
		room = next(88).newRoom;
		while (next(80).clientID != id)
			;
		return room;
	}

	/** Sends a chat message (5, 12) from this user. */
	void say(int type, int toUser, int toRoom, String text) throws IOException {
		Message m = msg(type);
		m.fromUser = id;
		m.toUser = toUser;
		m.toRoom = toRoom;
		m.message = text;
		send(m);
	}

	void send(Message m) throws IOException {
		out.writeByte(m.type);
		m.send0(out);
		out.writeInt(m.fromUser);
		out.flush();
	}

	/** The next message; a SocketTimeoutException after 10 s. */
	Message read() throws IOException {
		byte type = in.readByte();
		Message m = admin ? new AdminMessage(type) : new Message(type);
		m.receive0(in);
		m.fromUser = in.readInt();
		return m;
	}

	/** The next message of one of the types, skipping the others. */
	Message next(int... types) throws IOException {
		for (int n = 0; n < 1000; n++) {
			Message m = read();
			for (int t : types)
				if (m.type == t) return m;
		}
		throw new AssertionError("none of " + Arrays.toString(types));
	}

	/** The texts of the messages of the types, up to and including the text end. */
	List<String> texts(String end, int... types) throws IOException {
		List<String> list = new ArrayList<String>();
		String text;
		do {
			text = next(types).message;
			list.add(text);
		} while (!end.equals(text));
		return list;
	}

	/** True when the server closes the connection within the read time-out. */
	boolean closed() throws IOException {
		try {
			for (int n = 0; n < 1000; n++)
				read();
		}
		catch (EOFException e) {
			return true;
		}
		catch (SocketException e) {
			return true;
		}
		return false;
	}

	void close() {
		try {
			socket.close();
		}
		catch (IOException e) {
		}
	}

	static void closeAll() {
		synchronized (open) {
			for (Client c : open)
				c.close();
			open.clear();
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		}
		catch (InterruptedException e) {
		}
	}
}
