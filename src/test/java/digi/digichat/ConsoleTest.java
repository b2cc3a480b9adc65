package digi.digichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import digi.awt.ImageButton;
import digi.awt.MultiList;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;

/**
 * Under Xvfb and in this JVM: the server started with its console, the registration
 * dialog answered with Demo through its window, then the console's site list, connection count
 * and broadcast control.
 */
public class ConsoleTest {

	@After
	public void stop() {
		Client.closeAll();
		// ChatServer.quit() would exit the JVM: close the sites the way it does, without exiting.
		synchronized (ChatServer.sites) {
			for (int i = 0; i < ChatServer.sites.size(); i++)
				((BaseSite) ChatServer.sites.elementAt(i)).close();
		}
		if (ChatServer.adminSite != null)
			ChatServer.adminSite.close();
		for (Window window : Window.getWindows())
			window.dispose();
	}

	@Test(timeout = 90000)
	public void demoThroughTheDialogThenSitesConnectionsAndBroadcast() throws Exception {
		// A working folder with Data/ and an applet already installed, so no install prompt shows.
		File dir = Files.createTempDirectory("console").toFile();
		Path data = new File("Data").toPath();
		for (Path from : (Iterable<Path>) Files.walk(data)::iterator)
			Files.copy(from, new File(dir, "Data/" + data.relativize(from)).toPath());
		File applet = new File(dir, "www/DigiChat");
		applet.mkdirs();
		File settings = new File(dir, "DigiChatSettings/Server");
		settings.mkdirs();
		try (DataOutputStream out = stamped(new File(settings, "settings.digi"))) {
			out.writeUTF(applet.getAbsolutePath());
		}
		try (DataOutputStream out = stamped(new File(applet, ChatServer.kLocateFile))) {
			out.writeLong(73469641845899682L);
		}
		// ChatServer reads user.dir into static finals when it loads, which is after this.
		System.setProperty("user.dir", dir.getAbsolutePath());
		new Thread(() -> ChatServer.main(new String[0])).start();

		post(waitFor(() -> button(RegistrationDialog.class, "Demo")));
		ServerConsole console = waitFor(() -> ChatServer.console != null && ChatServer.console.isShowing() ? ChatServer.console : null);
		MultiList list = console.sitesPanel.list;
		waitFor(() -> names(list).contains("Admin") ? "" : null);
		assertEquals("Unregistered Demo", console.infoPanel.serial.getText());

		Client admin = Client.admin();
		// AdminMessage carries the port as a short: a free one below 32768.
		int port = 18460;
		while (!free(port))
			port++;
		admin.createSite("Lobby", port, "secret", 1);
		assertTrue(names(list).contains("Lobby"));
		assertEquals("Lobby", console.sitesPanel.choice.getItem(2));

		int before = Integer.parseInt(console.statusPanel.current.getText());
		Client user = Client.user(port, "ann");
		assertEquals(before + 1, Integer.parseInt(console.statusPanel.current.getText()));

		console.sitesPanel.choice.select(2);
		console.sitesPanel.message.setText("Closing at noon");
		post(console.sitesPanel.send);
		assertEquals("Closing at noon", user.next(45).message);
	}

	private static boolean free(int port) {
		try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static DataOutputStream stamped(File file) throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeInt(ChatServer.kSettingsTag);
		out.writeInt(ChatServer.kSettingsVersion);
		return out;
	}

	private static List<String> names(MultiList list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.countItems(); i++)
			names.add((String) list.getItem(i).getValue(list.getColumn(0), "Name"));
		return names;
	}

	/** The showing button with the label in a showing window of the class. */
	static ImageButton button(Class<?> windowClass, String label) {
		for (Window window : Window.getWindows())
			if (windowClass.isInstance(window) && window.isShowing()) {
				ImageButton button = button(window, label);
				if (button != null)
					return button;
			}
		return null;
	}

	private static ImageButton button(Container container, String label) {
		for (Component component : container.getComponents()) {
			if (component instanceof ImageButton && label.equals(((ImageButton) component).getLabel()))
				return (ImageButton) component;
			if (component instanceof Container) {
				ImageButton button = button((Container) component, label);
				if (button != null)
					return button;
			}
		}
		return null;
	}

	/** Clicks the button the way the window system does, through the event queue. */
	static void post(Object source) {
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
				new ActionEvent(source, ActionEvent.ACTION_PERFORMED, null));
	}

	static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			T value = condition.get();
			if (value != null)
				return value;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}
}
