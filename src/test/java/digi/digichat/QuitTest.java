package digi.digichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import digi.awt.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Under Xvfb: Quit from the console's menu closes every site, saving its settings, and
 * exits. The console runs in a process of its own, driven by main() below, since quit() exits.
 */
public class QuitTest {
	static final int PORT = 18436;
	private ServerProcess server;
	private Process console;

	@After
	public void stop() {
		Client.closeAll();
		if (server != null)
			server.close();
		if (console != null)
			console.destroyForcibly();
	}

	@Test
	public void quitClosesTheSitesSavingTheirSettingsAndExits() throws Exception {
		File dir = ServerProcess.newWorkDir();
		server = ServerProcess.startDemo(dir);
		Client.admin().createSite("alpha", PORT, "pw", 0);
		Client.closeAll();
		server.close();
		server = null;

		console = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), QuitTest.class.getName())
				.directory(dir).inheritIO().start();
		// a room created after the start, and not saved by anybody but the quit
		Client client = new Client(PORT);
		Message room = Client.msg(35);
		room.name = "Den";
		room.itemNumber = 1;
		client.send(room);
		client.sync();
		client.close();
		new File(dir, "go").createNewFile();

		assertTrue("still running", console.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, console.exitValue());
		File rooms = new File(dir, "DigiChatSettings/Server/alpha/rooms.digi");
		assertTrue(new String(Files.readAllBytes(rooms.toPath()), StandardCharsets.ISO_8859_1).contains("Den"));
		File logs = new File(dir, "www/DigiChat/DigiClasses/Resources/alpha/Logs");
		String log = ServerProcess.text(logs);
		assertTrue(log, log.contains("Site closed."));
	}

	/** The console as a user runs it: Demo in the registration dialog, then, on "go", File > Quit. */
	public static void main(String[] args) throws Exception {
		new Thread(() -> ChatServer.main(new String[0])).start();
		ConsoleTest.post(ConsoleTest.waitFor(() -> ConsoleTest.button(RegistrationDialog.class, "Demo")));
		File go = new File("go");
		ConsoleTest.waitFor(() -> go.exists() ? go : null);
		ConsoleTest.post(ChatServer.console.getMenuBar().getMenu(0).getItem(2));
		ConsoleTest.post(ConsoleTest.waitFor(() -> ConsoleTest.button(AlertDialog.class, "Quit")));
	}
}
