package digi.digichat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/** Text-mode registration, the 72-hour demo and the applet install. */
public class RegistrationTest {
	private static final long HOUR = 60 * 60 * 1000L;
	private ServerProcess server;

	@After
	public void stop() {
		Client.closeAll();
		if (server != null)
			server.close();
	}

	/** The Expires line of the admin status list. */
	private static String expires() throws Exception {
		Matcher m = Pattern.compile("Expires: (.*)").matcher(Client.admin().sync());
		assertTrue("no Expires line", m.find());
		Client.closeAll();
		return m.group(1);
	}

	@Test
	public void wrongSerialRefusedThenDemoInstallsTheApplet() throws Exception {
		File dir = ServerProcess.newWorkDir();
		server = new ServerProcess(dir);
		server.waitFor("Company name:", 20000);
		// a made-up serial in the text form, which no check accepts
		server.type("Some Company");
		server.type("12345");
		server.type("DC-123-45678-AB-999");
		String out = server.waitFor("The registration information you entered is incorrect.", 10000);
		assertTrue(out, out.contains("for a 72-hour demo period"));
		// asked again
		for (int i = 0; i < 100 && out.indexOf("Company name:", out.indexOf("incorrect")) < 0; i++) {
			Thread.sleep(100);
			out = server.output();
		}
		assertTrue(out, out.indexOf("Company name:", out.indexOf("incorrect")) > 0);

		server.type("DEMO");
		server.waitFor(">", 10000);
		File root = new File(dir, "www");
		server.type(new File(dir, "missing").getAbsolutePath());
		server.waitFor("The specified directory could not be found.", 10000);
		assertTrue(root.mkdir());
		server.type(root.getAbsolutePath());
		out = server.waitFor("Server started at", 20000);
		assertTrue(out, out.contains("Installing DigiChat Applet...done!"));
		File applet = new File(root, "DigiChat");
		assertTrue(new File(applet, "README.txt").isFile());
		assertTrue(new File(applet, ChatServer.kLocateFile).isFile());

		// the demo runs for 72 hours from now (not since 1957, as a signed expiry gave)
		long left = DateFormat.getDateTimeInstance().parse(expires()).getTime() - System.currentTimeMillis();
		assertTrue("expires in " + left + " ms", left > 71 * HOUR && left <= 72 * HOUR);
	}

	@Test
	public void withNoDisplayTheConsoleFallsBackToTextModeAndQuitExits() throws Exception {
		server = new ServerProcess(false, ServerProcess.newWorkDir());
		assertTrue(server.waitFor("Company name:", 20000).contains("Running in no console mode."));
		server.type("QUIT");
		assertTrue(server.output(), server.process.waitFor(10, TimeUnit.SECONDS));
		assertEquals(0, server.process.exitValue());
	}

	@Test
	public void restartWithin72HoursOffersDemoAndKeepsTheFirstExpiry() throws Exception {
		File dir = ServerProcess.newWorkDir();
		server = ServerProcess.startDemo(dir);
		String first = expires();
		File record = new File(dir, "DigiChatSettings/Server/registration.digi");
		byte[] stored = Files.readAllBytes(record.toPath());
		server.close();
		// past the next whole second, so that a fresh 72 hours would show
		Thread.sleep(1100);

		server = new ServerProcess(dir);
		server.waitFor("Enter \"DEMO\"", 20000);
		server.type("DEMO");
		String out = server.waitFor("Server started at", 20000);
		assertFalse(out, out.contains("web server root"));
		assertEquals(first, expires());
		// and the demo record is the one stored first, so a third start keeps it too
		assertArrayEquals(Files.readAllBytes(record.toPath()), stored);
	}
}
