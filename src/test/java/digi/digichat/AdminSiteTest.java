/*
 * Starts a demo server process in a fresh work folder, talks to its admin site and chat sites
 * through Client sockets, and checks replies, broadcasts and what survives saveAndRestart. Each
 * test keeps in server the process it started, or the one a restart returned, and the @After
 * method closes every Client socket and then that process. Message types are written as plain
 * numbers, and the flags and texts checked are those the server is expected to send.
 */
package digi.digichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import digi.util.Password;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/** The admin site (port 8396) of a server started as a user starts it. */
public class AdminSiteTest {
	// BETA is above 32767: the port must not come out negative
	static final int ALPHA = 18431, BETA = 48432;
	private ServerProcess server;

	@After
	public void stop() {
		Client.closeAll();
		if (server != null)
			server.close();
	}

	private static AdminMessage admin(int type) {
		return new AdminMessage((byte) type);
	}

	@Test
	public void adminLoginAndItsRefusals() throws Exception {
		server = ServerProcess.startDemo(ServerProcess.newWorkDir());
		// the first connection of the server: its ID is 0
		Client admin = Client.admin();
		assertEquals(0, admin.first(43).status);
		assertEquals("Unregistered Demo", admin.last().name);

		// The admin from just above is still connected, so a second login with the right password
		// is refused too.
		Client.adminLogin(Client.ADMIN_PASSWORD).assertRefused(85, "already connected");
		Client.adminLogin("wrong").assertRefused(85, "Login failed");

		// an old client (build below 400) sends no password
		Client old = new Client(AdminMessage.kAdminPort);
		old.out.writeByte(60);
		old.out.writeLong(1L);
		old.out.writeInt(-1);
		old.out.flush();
		old.assertRefused(87, null);

		// a chat login on the admin port is refused on that connection, not on the admin's
		Client.chat(AdminMessage.kAdminPort, 1, "ann", "", Client.VERSION).assertRefused(85, "not authorized");
		// Status text arriving on the first admin connection shows that the chat login refused on
		// a separate connection left it working.
		assertTrue(admin.sync().contains("Running since"));
	}

	@Test
	public void sitesCreatedChangedRemovedAndReloaded() throws Exception {
		File dir = ServerProcess.newWorkDir();
		server = ServerProcess.startDemo(dir);
		Client admin = Client.admin();
		admin.createSite("alpha", ALPHA, "pw1", 0);
		admin.createSite("beta", BETA, "pw2", 0);
		admin.createSite("gamma", ALPHA, "pw3", 0);	// a port in use: not added, not saved
		Client.chatMaster(ALPHA, "boss", "pw1");

		// A change request for site 0, alpha: a new password and flags 0x100; the reply is
		// expected with 0x101, and so are the flags after the restart and in the ChatMaster's 41.
		AdminMessage change = admin(63);
		change.itemNumber = 0;
		change.password = new Password("new1");
		change.flags = 0x100;
		admin.send(change);
		assertEquals(0x101, admin.next(63).flags);

		// gamma was never added, so index 1 is beta.
		AdminMessage remove = admin(62);
		remove.itemNumber = 1;
		admin.send(remove);
		assertEquals(1, admin.next(62).itemNumber);
		// its server socket closes (at once, or as soon as its accepting thread wakes)
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", BETA).close();
			}
			catch (ConnectException e) {
				break;
			}
			// Up to 21 tries 100 ms apart: if beta still accepts after 20 waits, about 2 s, the
			// test fails.
			assertTrue("beta still listens", i < 20);
			Client.sleep(100);
		}
		// A restart returns a new ServerProcess; keeping it in server lets stop close the new
		// process.
		server = server.saveAndRestart(admin, dir);
		server.waitFor("alpha running on port", 20000);
		admin = Client.admin();
		List<Message> sites = admin.all(61);
		// Only alpha is left: beta was removed and gamma refused.
		assertEquals(1, sites.size());
		AdminMessage alpha = (AdminMessage) sites.get(0);
		assertEquals("alpha", alpha.name);
		assertEquals(ALPHA, alpha.port);
		assertEquals(0x101, alpha.flags);
		Client boss = Client.chatMaster(ALPHA, "boss", "new1");
		assertEquals(0x101, boss.first(41).flags);
		// The old password pw1 no longer opens alpha after the change.
		Client.chat(ALPHA, 30, "boss2", "pw1", Client.VERSION).assertRefused(85, "Login failed");

		// removing a site closes its users' connections, and they leave the count
		Client.sleep(200);
		int before = currentConnections(admin);
		remove.itemNumber = 0;
		admin.send(remove);
		assertTrue(boss.closed());
		Client.sleep(200);
		assertEquals(before - 1, currentConnections(admin));
	}

	/**
	 * Takes N from the first "Current connections: N" in the status text, failing the test if
	 * there is none.
	 */
	private static int currentConnections(Client admin) throws Exception {
		Matcher m = Pattern.compile("Current connections: (\\d+)").matcher(admin.sync());
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	@Test
	public void busyAdminPortReportedAndQuitOnReturn() throws Exception {
		File dir = ServerProcess.newWorkDir();
		// Holding 8396 open for the whole try block leaves the server unable to take its admin
		// port.
		try (ServerSocket busy = new ServerSocket(AdminMessage.kAdminPort)) {
			server = new ServerProcess(dir);
			server.answerDemo(dir);
			String out = server.waitFor("Press RETURN", 20000);
			// The output must name the port and never reach the started message.
			assertTrue(out, out.contains("port 8396 is") && !out.contains("Server started at"));
			server.type("");
			// An empty line answers the RETURN prompt; the process then has 10 s to exit.
			assertTrue(server.process.waitFor(10, TimeUnit.SECONDS));
		}
	}

	@Test
	public void badWordsAndGuardianModeReachSitesAndAreSaved() throws Exception {
		File dir = ServerProcess.newWorkDir();
		server = ServerProcess.startDemo(dir);
		Client admin = Client.admin();
		admin.createSite("alpha", ALPHA, "pw", 0);
		// ann joins alpha before the changes, so each of them must be pushed to her too.
		Client ann = Client.user(ALPHA, "ann");

		Message add = Client.msg(38);
		add.badWord = "darn";
		add.goodWord = "d*rn";
		admin.send(add);
		add.badWord = "heck";
		add.goodWord = "h*ck";
		admin.send(add);
		Message change = Client.msg(40);
		change.badWord = "drat";
		change.goodWord = "dr*t";
		change.itemNumber = 0;
		admin.send(change);
		Message delete = Client.msg(39);
		delete.itemNumber = 1;
		// Traced: add darn at 0, add heck at 1, change 0 to drat/dr*t, delete 1; one word, drat to
		// dr*t, is left, which the check after the restart expects.
		admin.send(delete);
		Message guardian = Client.msg(43);
		guardian.status = 3;
		admin.send(guardian);

		for (Client c : Arrays.asList(admin, ann)) {
			assertEquals("darn", c.next(38).badWord);
			assertEquals("heck", c.next(38).badWord);
			Message changed = c.next(40);
			assertEquals("drat", changed.badWord);
			assertEquals("itemNumber of the 40 sent on", 0, changed.itemNumber);
			assertEquals(1, c.next(39).itemNumber);
			assertEquals(3, c.next(43).status);
		}
		server = server.saveAndRestart(admin, dir);
		server.waitFor("alpha running on port", 20000);
		admin = Client.admin();
		List<Message> words = admin.all(38);
		assertEquals(1, words.size());
		assertEquals("dr*t", words.get(0).goodWord);
		assertEquals(3, admin.first(43).status);
		ann = Client.user(ALPHA, "ann");
		assertEquals("drat", ann.first(38).badWord);
		// ann.last() is her login's 83, which is expected to carry the saved status 3.
		assertEquals(3, ann.last().status);
	}

	@Test
	public void adminPasswordChangedAndSavedInvalidKeyIgnored() throws Exception {
		File dir = ServerProcess.newWorkDir();
		server = ServerProcess.startDemo(dir);
		Client admin = Client.admin();
		AdminMessage key = admin(64);
		key.serial = 1;
		key.count = 1;
		admin.send(key);
		admin.send(Client.msg(103));
		// read() rather than next(): the very next message must be the status reply (100), so
		// anything sent back for the invalid key ahead of it fails the test.
		assertEquals("the invalid key echoed", 100, admin.read().type);

		AdminMessage change = admin(52);
		change.password = new Password("newpw");
		change.oldPassword = new Password("wrong");
		admin.send(change);
		// A wrong old password gives a 53 with flags 0; the right one gives a 53 whose flags are
		// expected to be 53.
		assertEquals(0, admin.next(53).flags);
		change.oldPassword = new Password(Client.ADMIN_PASSWORD);
		admin.send(change);
		assertEquals(53, admin.next(53).flags);
		admin.send(Client.msg(9));
		assertTrue(admin.closed());
		Client.sleep(200);	// its connection leaves the site just after the socket closes
		admin = Client.adminLogin("newpw").loginReply();
		// No 64 comes at login, so the invalid key was not kept.
		assertEquals(0, admin.all(64).size());
		server = server.saveAndRestart(admin, dir);
		Client.adminLogin("newpw").loginReply();
		// After the restart only the new password logs in.
		Client.adminLogin(Client.ADMIN_PASSWORD).assertRefused(85, "Login failed");
	}

	@Test
	public void broadcastToAllToAdminAndToOneSite() throws Exception {
		server = ServerProcess.startDemo(ServerProcess.newWorkDir());
		Client admin = Client.admin();
		admin.createSite("alpha", ALPHA, "pw", 0);
		admin.createSite("beta", BETA, "pw", 0);
		Client ann = Client.user(ALPHA, "ann");	// the demo's one licence: alpha only

		// toRoom is the index: 0 all sites and admin, 1 admin, n the site n - 2
		String[][] sent = {{"0", "all"}, {"1", "admin"}, {"3", "beta"}, {"2", "alpha"}, {"0", "end"}};
		for (String[] s : sent) {
			Message m = Client.msg(45);
			m.toRoom = Integer.parseInt(s[0]);
			m.message = s[1];
			admin.send(m);
		}
		// Each client reads until end; beta's text must reach neither client, and the admin-only
		// text must not reach ann.
		assertEquals(Arrays.asList("all", "admin", "end"), admin.texts("end", 45));
		assertEquals(Arrays.asList("all", "alpha", "end"), ann.texts("end", 45));
	}
}
