/*
 * Starts a demo server process, creates the chat site alpha on 18433 through the admin site, then
 * logs users and ChatMasters in on it. The tests check logins, rooms, chat routing, settings kept
 * across a restart, the digipost timer, renames, logouts, the inactivity time-out and the files
 * the server writes. start must run first in each test: it sets dir, server and admin, which the
 * tests and the @After method use.
 */
package digi.digichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import digi.util.Password;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/** A chat site created through the admin site of a server started as a user starts it. */
public class ChatSiteTest {
	static final int PORT = 18433;
	private File dir;
	private ServerProcess server;
	private Client admin;

	/**
	 * args are passed to the server process, as the time-out test's timeout=1 is.
	 */
	private void start(String... args) throws Exception {
		dir = ServerProcess.newWorkDir();
		server = ServerProcess.startDemo(dir, args);
		admin = Client.admin();
		admin.createSite("alpha", PORT, "sitepw", 0);
	}

	@After
	public void stop() {
		Client.closeAll();
		if (server != null)
			server.close();
	}

	@Test
	public void loginAndItsRefusals() throws Exception {
		start();
		Client ann = Client.user(PORT, "ann");
		// The login brings the site name (86), the rooms starting with the foyer (35), and last
		// the 83, with the user's ID in toUser, room 0 and the name Unregistered Demo.
		assertEquals("alpha", ann.first(86).name);
		assertEquals("DigiChat Foyer", ann.first(35).name);
		Message done = ann.last();
		assertTrue(done.toUser >= 0);
		assertEquals(0, done.newRoom);
		assertEquals("Unregistered Demo", done.name);

		// Version 1 is refused with 87; ANN is refused as in use while ann is connected, so names
		// are expected to compare without regard to case.
		Client.chat(PORT, 1, "old", "", 1L).assertRefused(87, null);
		Client.chat(PORT, 1, "ANN", "", Client.VERSION).assertRefused(85, "in use");
		Client.chat(PORT, 30, "boss", "wrong", Client.VERSION).assertRefused(85, "Login failed");

		// a user may name the room to join, but not one with a password
		Client boss = Client.chatMaster(PORT, "boss", "sitepw");
		Message vault = room(1, "Vault", 0);
		vault.password = new Password("secret");
		boss.send(vault);
		boss.send(room(2, "Open", 0));
		// sync makes sure both rooms exist before the logins that name them.
		boss.sync();
		// The 83's newRoom is the room joined: 0 when asking for the passworded Vault, 2 for Open.
		assertEquals(0, Client.chat(PORT, 1, "cy", "", Client.VERSION, "Vault").loginReply().last().newRoom);
		assertEquals(2, Client.chat(PORT, 1, "di", "", Client.VERSION, "Open").loginReply().last().newRoom);

		// a ChatMaster stops new connections (option flag 1), and cannot set the high byte
		Message options = Client.msg(41);
		options.flags = 0x100;
		boss.send(options);
		assertEquals(0, boss.next(41).flags);
		Client.chat(PORT, 1, "bob", "", Client.VERSION).assertRefused(85, "not currently accepting");

		// the site's log says so; it is written out when the site closes
		Matcher applet = Pattern.compile("Applet Location: (.*)").matcher(admin.sync());
		assertTrue(applet.find());
		Message remove = new AdminMessage((byte) 62);
		remove.itemNumber = 0;
		admin.send(remove);
		admin.next(62);
		// The log folder sits under the applet location that the admin status text reports.
		File logs = new File(applet.group(1).trim(), "DigiClasses/Resources/alpha/Logs");
		String log = ServerProcess.text(logs);
		assertTrue(log, log.contains("No longer accepting new client connections."));
	}

	@Test
	public void roomsEnterSpawnCreateChangeRemoveList() throws Exception {
		start();
		Client boss = Client.chatMaster(PORT, "boss", "sitepw");
		Client ann = Client.user(PORT, "ann");
		Client bob = Client.user(PORT, "bob");
		assertEquals(0, ann.enter(0));

		boss.send(room(1, "Small", 1));
		assertEquals("Small", ann.next(35).name);
		assertEquals(1, ann.enter(1));
		// Small holds one user: bob goes to a room spawned from it
		assertEquals(2, bob.enter(1));
		Message spawned = ann.next(35);
		assertTrue(spawned.name, spawned.name.startsWith("Small") && !spawned.name.equals("Small"));
		// The spawned room keeps Small's limit of one user in the high 16 bits of count.
		assertEquals(1, spawned.count >>> 16);

		Message change = Client.msg(37);
		change.name = "Lobby";
		change.topic = "Main hall";
		boss.send(change);
		// No itemNumber is set; the rooms list at the end expects index 0 to be named Lobby.
		assertEquals("Lobby", ann.next(37).name);

		boss.send(room(3, "Spare", 0));
		boss.send(room(4, "Last", 0));
		boss.enter(3);
		Message remove = Client.msg(36);
		remove.itemNumber = 3;
		boss.send(remove);
		assertEquals(3, ann.next(36).itemNumber);
		// its user is in no room now: chat to Last, which took index 3, does not reach them
		ann.say(5, -1, 3, "to Last");
		ann.say(5, -1, -1, "end");
		// boss reads only type 5 messages, so getting end first shows that "to Last" never reached
		// it.
		assertEquals(Arrays.asList("end"), boss.texts("end", 5));

		Message list = Client.msg(101);
		list.name = "*";
		ann.send(list);
		String rooms = ann.next(100).message;
		for (String line : new String[] {"0\t\t0\t\tLobby", "1\t\t1\t\tSmall", "2\t\t1\t\t" + spawned.name})
			assertTrue(rooms, rooms.contains(line));
		// The rooms list reply (100) holds one tab-separated line per room, and Spare must be gone
		// from it.
		assertFalse(rooms, rooms.contains("Spare"));
	}

	private static Message room(int index, String name, int maxUsers) {
		Message m = Client.msg(35);
		m.itemNumber = index;
		m.name = name;
		m.topic = name + " topic";
		m.message = "Hello";
		// The user limit goes in the high 16 bits of count: 5 becomes 327680, and >>> 16 reads
		// back 5.
		m.count = maxUsers << 16;
		return m;
	}

	/** A permissions entry (70) for the ChatMaster "mod", password "modpw". */
	private static Message moderator() {
		Message m = Client.msg(70);
		m.name = "mod";
		m.password = new Password("modpw");
		m.flags = 0x2000;
		return m;
	}

	/** The digipost (55) "Tip": "Be nice" with icon 1. */
	private static Message tip() {
		Message m = Client.msg(55);
		m.name = "Tip";
		m.message = "Be nice";
		m.icon = 1;
		return m;
	}

	@Test
	public void chatToRoomPrivateAndChatMasters() throws Exception {
		start();
		Client boss = Client.chatMaster(PORT, "boss", "sitepw");
		boss.send(moderator());
		// Waiting for the echoed 70 makes sure mod exists before it logs in.
		boss.next(70);
		Client ann = Client.user(PORT, "ann");
		Client bob = Client.user(PORT, "bob");
		Client cat = Client.user(PORT, "cat");	// in no room
		Client mod = Client.chatMaster(PORT, "mod", "modpw");
		ann.enter(0);
		bob.enter(0);
		mod.enter(0);

		ann.say(5, -1, 0, "room");
		ann.say(5, bob.id, -1, "private");
		// Sent to toUser -2, masters is expected to reach only mod, the ChatMaster in the room;
		// private reaches bob alone, not even its sender.
		ann.say(12, -2, 0, "masters");
		ann.say(12, bob.id, 0, "master-routed");
		ann.say(5, -1, -1, "end");
		assertEquals(Arrays.asList("room", "master-routed", "end"), ann.texts("end", 5, 12));
		assertEquals(Arrays.asList("room", "private", "master-routed", "end"), bob.texts("end", 5, 12));
		// cat, in no room, gets only end, which was sent with toRoom -1.
		assertEquals(Arrays.asList("end"), cat.texts("end", 5, 12));
		assertEquals(Arrays.asList("room", "masters", "master-routed", "end"), mod.texts("end", 5, 12));
	}

	@Test
	public void chatMasterSettingsSurviveRestart() throws Exception {
		start();
		Client boss = Client.chatMaster(PORT, "boss", "sitepw");
		Message options = Client.msg(41);
		options.flags = 3;
		boss.send(options);
		boss.send(moderator());
		boss.send(tip());
		Message timing = Client.msg(58);
		timing.status = 1;
		timing.count = 7;
		timing.flags = 1;
		// The values 1, 7 and 1 in status, count and flags are read back in that order after the
		// restart.
		boss.send(timing);
		boss.send(room(1, "Kept", 5));
		boss.send(Client.msg(49));
		// sync makes sure the save (49) is handled before the logo change that follows it.
		boss.sync();
		// then the logo alone, saved: its change must be saved too
		Message logo = Client.msg(42);
		logo.url = "http://logo.example/";
		boss.send(logo);
		server = server.saveAndRestart(boss, dir);
		server.waitFor("alpha running on port", 20000);
		boss = Client.chatMaster(PORT, "boss", "sitepw");
		assertEquals(3, boss.first(41).flags);
		assertEquals("mod", boss.first(70).name);
		assertEquals(0x2000, boss.first(70).flags);
		assertEquals("modpw", boss.first(70).password.toString());
		assertEquals("Be nice", boss.first(55).message);
		assertEquals(1, boss.first(55).icon);
		Message t = boss.first(58);
		// status is a long, so count and flags are widened to compare as one list.
		assertEquals(Arrays.asList(1L, 7L, 1L), Arrays.asList(t.status, (long) t.count, (long) t.flags));
		List<String> rooms = new ArrayList<String>();
		for (Message m : boss.all(35))
			rooms.add(m.name + "/" + (m.count >>> 16));
		// The foyer has no user limit (0), while Kept keeps its 5.
		assertEquals(Arrays.asList("DigiChat Foyer/0", "Kept/5"), rooms);
		// The logo URL is expected in the login's last message, the 83.
		assertEquals("http://logo.example/", boss.last().url);
	}

	@Test
	public void digipostTimerPosts() throws Exception {
		start();
		Client boss = Client.chatMaster(PORT, "boss", "sitepw");
		boss.send(tip());
		Message timing = Client.msg(58);
		timing.status = 0;	// period in seconds
		timing.count = 1;
		boss.send(timing);
		// ann logs in after the timer is set, and next waits for the posted 11, each read allowing
		// 10 s.
		Client ann = Client.user(PORT, "ann");
		Message posted = ann.next(11);
		assertEquals("Tip", posted.name);
		assertEquals("Be nice", posted.message);
		assertEquals(1, posted.icon);
	}

	@Test
	public void changeNameAndLogoutReachTheRoom() throws Exception {
		start();
		Client ann = Client.user(PORT, "ann");
		Client bob = Client.user(PORT, "bob");
		ann.enter(0);
		bob.enter(0);
		Message name = Client.msg(4);
		name.fromUser = ann.id;
		name.name = "anna";
		ann.send(name);
		assertEquals("anna", bob.next(4).name);
		Message users = Client.msg(102);
		users.name = "*";
		bob.send(users);
		// The users list (102 with *) is expected to show the new name between tabs.
		assertTrue(bob.next(100).message.contains("\tanna\t"));
		Message logout = Client.msg(9);
		logout.fromUser = ann.id;
		logout.message = "";
		ann.send(logout);
		assertEquals(ann.id, bob.next(9).fromUser);
		bob.send(users);
		String list = bob.next(100).message;
		// Not containing ann also rules out anna, so neither name remains.
		assertTrue(list, list.contains("\tbob\t") && !list.contains("ann"));
	}

	@Test
	public void logoutAfterInactivity() throws Exception {
		start("timeout=1");
		Client ann = Client.user(PORT, "ann");
		// The Client's 10 s read time-out would end the wait for the notice, which must come after
		// more than 50 s.
		ann.socket.setSoTimeout(90000);
		long since = System.currentTimeMillis();
		assertTrue(ann.next(31).message.contains("inactive"));
		assertTrue(System.currentTimeMillis() - since > 50000);
		// After the inactivity notice (31) the server must close the connection.
		assertTrue("still open", ann.closed());
	}

	@Test
	public void monitoredChatWrittenToTheRoomTranscript() throws Exception {
		start();
		Client boss = Client.chatMaster(PORT, "boss", "sitepw");
		boss.send(room(1, "Talk", 0));
		boss.sync();
		Client ann = Client.user(PORT, "ann");
		ann.enter(1);
		// Each say is followed by reading ann's own echo, so it has been handled before the
		// options change or the removal.
		ann.say(5, -1, 1, "unmonitored");
		ann.next(5);
		Message options = Client.msg(41);
		options.flags = 3;
		boss.send(options);
		// flags 3 is the option value under which the next line is expected in the transcript.
		boss.next(41);
		ann.say(5, -1, 1, "monitored");
		ann.next(5);
		// the transcript is written out when its room closes
		Message remove = Client.msg(36);
		remove.itemNumber = 1;
		boss.send(remove);
		boss.sync();
		Matcher applet = Pattern.compile("Applet Location: (.*)").matcher(admin.sync());
		assertTrue(applet.find());
		File talk = new File(applet.group(1).trim(), "DigiClasses/Resources/alpha/Transcripts/Talk");
		assertTrue(talk.getPath(), talk.isDirectory());
		String text = ServerProcess.text(talk);
		// "ann: monitored" cannot match "ann: unmonitored", and the second check keeps the line
		// sent before the change out of the transcript.
		assertTrue(text, text.contains("ann: monitored") && !text.contains("unmonitored"));
	}
}
