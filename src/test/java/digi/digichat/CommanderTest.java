/*
 * Runs Commander as its own JVM against a demo server subprocess holding one site on PORT, with
 * ann in room 0 and bob in no room, and checks what each command prints and what ann then
 * receives. The server state set up at the start is shared by all the commands, in order.
 */
package digi.digichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** Commander run as a program against a running server. */
public class CommanderTest {
	static final int PORT = 18434;
	/**
	 * The port as text, for Commander's arguments and for matching the port column in its output.
	 */
	static final String P = String.valueOf(PORT);
	private ServerProcess server;

	@After
	public void stop() {
		Client.closeAll();
		if (server != null)
			server.close();
	}

	/** Runs Commander with the arguments and returns what it printed. */
	private static String commander(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "digi.digichat.Commander"));
		command.addAll(Arrays.asList(args));
		File output = File.createTempFile("commander", ".txt");
		// Output goes to a file rather than a pipe, so the child never blocks on a full pipe while
		// this thread waits; stderr is merged in, so error text also shows up in the returned
		// string.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
		try {
			// Closing stdin means any read Commander makes from it sees end of stream at once
			// instead of waiting.
			p.getOutputStream().close();
			assertTrue("Commander did not end", p.waitFor(40, TimeUnit.SECONDS));
			return new String(Files.readAllBytes(output.toPath()));
		}
		finally {
			// Kills the child when the wait timed out and the assertion threw; after a normal exit
			// there is nothing left to end.
			p.destroyForcibly();
			output.delete();
		}
	}

	@Test
	public void commandsAgainstARunningServer() throws Exception {
		server = ServerProcess.startDemo(ServerProcess.newWorkDir());
		Client admin = Client.admin();
		admin.createSite("alpha", PORT, "pw", 0);
		Client ann = Client.user(PORT, "ann");
		ann.enter(0);
		Client.user(PORT, "bob");	// in no room

		assertTrue(commander("help").contains("Valid commands:"));
		String status = commander("status");
		assertTrue(status, status.contains("Running since"));
		// (?s) lets .* run across line breaks; the count's first digit must be 1-9, so a count of
		// 0 fails.
		assertTrue(status, status.matches("(?s).*Maximum connections: [1-9].*"));
		String sites = commander("sites");
		assertTrue(sites, sites.contains(P + "\t") && sites.contains("alpha"));

		String users = commander("users", "port", P, "toRoom", "0");
		assertTrue(users, users.contains("\tann\t"));
		assertFalse(users, users.contains("bob"));
		assertTrue(commander("users").contains("requires that a port"));
		assertTrue(commander("rooms", "port", P).contains("DigiChat Foyer"));
		assertTrue(commander("rooms").contains("requires that a port"));

		commander("broadcast", "toRoom", "0", "text", "hello all");
		assertEquals("hello all", ann.next(45).message);

		String out = commander("post", "port", P, "name", "Tip", "text", "-please");
		assertFalse(out, out.contains("PAUSED"));
		Message post = ann.next(11);
		assertEquals("Tip", post.name);
		assertEquals("-please", post.message);

		commander("createRoom", "port", P, "name", "Den", "topic", "cozy");
		Message room = ann.next(35);
		assertEquals("Den", room.name);
		assertEquals("cozy", room.topic);

		assertTrue(commander("frobnicate").contains("Unknown command."));
	}
}
