package digi.digichat;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/** A ChatServer started the way a user starts it: a subprocess in a working folder. */
public class ServerProcess {
	final Process process;
	private final Writer in;
	private final StringBuffer out = new StringBuffer();
	private final Thread reader;

	/** A temporary folder holding a copy of the repository's Data/. */
	public static File newWorkDir() throws IOException {
		Path dir = Files.createTempDirectory("digichat");
		Path data = new File(System.getProperty("user.dir"), "Data").toPath();
		try (Stream<Path> paths = Files.walk(data)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = dir.resolve("Data").resolve(data.relativize(path).toString());
				if (Files.isDirectory(path))
					Files.createDirectories(target);
				else
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return dir.toFile();
	}

	public ServerProcess(File workDir, String... args) throws IOException {
		this(true, workDir, args);
	}

	/** Without noconsole, the server starts with no display, as on a machine that has none. */
	ServerProcess(boolean noconsole, File workDir, String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath(),
			"-cp", System.getProperty("java.class.path"), "digi.digichat.ChatServer"));
		if (noconsole)
			command.add("noconsole");
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true);
		if (!noconsole)
			builder.environment().remove("DISPLAY");
		process = builder.start();
		in = new OutputStreamWriter(process.getOutputStream());
		final Reader reader = new InputStreamReader(process.getInputStream());
		this.reader = new Thread("server output") {
			public void run() {
				char[] buffer = new char[4096];
				try {
					for (int count; (count = reader.read(buffer)) > 0; )
						out.append(buffer, 0, count);
				}
				catch (IOException e) {
				}
			}
		};
		this.reader.setDaemon(true);
		this.reader.start();
	}

	/** Types a line to the server's standard input. */
	public void type(String line) {
		try {
			in.write(line + System.lineSeparator());
			in.flush();
		}
		catch (IOException e) {
			throw new AssertionError("cannot type \"" + line + "\": " + e + "\n" + output());
		}
	}

	/** Waits until the output holds text and returns the output; fails on time-out. */
	public String waitFor(String text, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (output().indexOf(text) < 0) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no \"" + text + "\" within " + millis + " ms in:\n" + output());
			try {
				Thread.sleep(50);
			}
			catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return output();
	}

	public String output() {
		return out.toString();
	}

	/** Destroys the process and waits for it, so that the next server can bind its ports. */
	public void close() {
		process.destroy();
		try {
			if (!process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) {
				process.destroyForcibly();
				process.waitFor();
			}
			reader.join(5000);
		}
		catch (InterruptedException e) {
		}
	}

	/** Has the client save the settings (49), then stops this server and starts it again. */
	public ServerProcess saveAndRestart(Client client, File workDir) throws IOException {
		client.send(Client.msg(49));
		client.sync();
		close();
		return startDemo(workDir);
	}

	/** The text of the files in a folder, one after the other. */
	public static String text(File folder) throws IOException {
		StringBuilder text = new StringBuilder();
		for (File file : folder.listFiles())
			text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
		return text.toString();
	}

	/**
	 * Answers DEMO, then the install prompt, when asked (first start), with a web root folder
	 * inside workDir.
	 */
	public void answerDemo(File workDir) throws InterruptedException {
		waitFor("Company name:", 20000);
		type("DEMO");
		long end = System.currentTimeMillis() + 20000;
		while (!output().contains("Server started at") && !output().contains(">")
				&& process.isAlive() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		if (!output().contains("Server started at") && output().contains("web server root")) {
			File root = new File(workDir, "www");
			root.mkdirs();
			type(root.getAbsolutePath());
		}
	}

	/** Starts a server, answers DEMO and the install prompt, and waits for "Server started at". */
	public static ServerProcess startDemo(File workDir, String... args) throws IOException {
		ServerProcess server = new ServerProcess(workDir, args);
		try {
			server.answerDemo(workDir);
			server.waitFor("Server started at", 20000);
		}
		catch (InterruptedException e) {
			server.close();
			throw new AssertionError(e);
		}
		catch (RuntimeException | Error e) {
			server.close();
			throw e;
		}
		return server;
	}
}
