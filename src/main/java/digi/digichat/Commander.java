/*
 * Runs a one-shot command-line admin client: it parses a command name and keyword arguments,
 * builds a `Message` whose type and fields depend on the command, sends it over a socket and
 * prints any reply text before exiting. `sendMessage` writes the type byte, the message body and
 * the sender ID, then optionally reads a reply in the same layout. Commands that need a specific
 * port refuse to run without one; the rest fall back to `AdminMessage.kAdminPort`.
 */
package digi.digichat;

import digi.util.Password;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class Commander {
  public static void main(String[] args) {
		String command = null;
		String text = "";
		String name = "*";
		String host = "127.0.0.1";
		String topic = "";
		// -1 marks "no port given"; it is checked per command and only then replaced by the
		// default.
		int port = -1;
		int iconID = 0;
		int roomID = -1;
		int toUser = -1;
		int fromUser = -1;

		boolean waitForResponse = false;
		boolean pause = false;
		boolean suppressEmpty = false;

		if (args.length == 0) {
			command = "help";
		} else {
			// A malformed number or a keyword missing its value throws, which stops parsing at
			// that point but still runs the command with the values read so far.
			try {
				command = args[0];
				for (int i = 1; i < args.length; i++) {
					if (args[i].equalsIgnoreCase("port"))
						port = Integer.parseInt(args[++i]);

					else if (args[i].equalsIgnoreCase("toRoom"))
						roomID = Integer.parseInt(args[++i]);

					else if (args[i].equalsIgnoreCase("host")) {
						// Passing `i` then incrementing makes the loop's own `i++` step past the
						// value, so `host "x"` consumes two arguments.
						host = getQuotedString(args, i++);
						// Only hosts on the local /24 network are accepted
						try {
							byte[] localIP = InetAddress.getLocalHost().getAddress();
							byte[] hostIP = InetAddress.getByName(host).getAddress();
							// Only the first three address bytes are compared, so a host differing
							// from the local machine in the third byte, or one that fails to
							// resolve, is replaced by loopback.
							if (localIP[0] != hostIP[0] ||
									localIP[1] != hostIP[1] ||
									localIP[2] != hostIP[2])
								host = "127.0.0.1";
						}
						catch (Exception e) {
							host = "127.0.0.1";
						}
					} else if (args[i].equalsIgnoreCase("toUser"))
						toUser = Integer.parseInt(args[++i]);

					else if (args[i].equalsIgnoreCase("fromUser"))
						fromUser = Integer.parseInt(args[++i]);

					else if (args[i].equalsIgnoreCase("icon"))
						iconID = Integer.parseInt(args[++i]);

					else if (args[i].equalsIgnoreCase("name")) {
						name = getQuotedString(args, i++);
					} else if (args[i].equalsIgnoreCase("text")) {
						text = getQuotedString(args, i++);
					} else if (args[i].equalsIgnoreCase("topic")) {
						topic = getQuotedString(args, i++);
					} else if (args[i].startsWith("-")) {
						// Switch letters can be combined, so `-pe` sets both `pause` and
						// `suppressEmpty`.
						if (args[i].indexOf("p") != -1)
							pause = true;

						if (args[i].indexOf("e") != -1)
							suppressEmpty = true;

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Message message = null;
		if (command.equalsIgnoreCase("help")) {
			printHelp();
		} else if (command.equalsIgnoreCase("broadcast")) {
			message = new Message((byte) 45);
			message.message = text;
			message.toUser = toUser;
			message.toRoom = roomID;

		} else if (command.equalsIgnoreCase("post")) {
			// post, users and rooms need an explicit port. The other commands fall back to the
			// default port set below.
			if (port == -1)
				System.out.println("This command requires that a port be specified.");
			else {
				message = new Message((byte) 11);
				message.message = text;
				message.toUser = toUser;
				message.toRoom = roomID;
				message.name = name;
				message.icon = iconID;
			}
		} else if (command.equalsIgnoreCase("status")) {
			message = new Message((byte) 103);
			waitForResponse = true;
		} else if (command.equalsIgnoreCase("users")) {
			if (port == -1)
				System.out.println("This command requires that a port be specified.");
			else {
				message = new Message((byte) 102);
				message.name = name;
				message.toRoom = roomID;
				waitForResponse = true;
			}
		} else if (command.equalsIgnoreCase("rooms")) {
			if (port == -1)
				System.out.println("This command requires that a port be specified.");
			else {
				message = new Message((byte) 101);
				message.name = name;
				// Set only by the `-e` switch, which the help text describes as leaving out rooms
				// with no users.
				if (suppressEmpty)
					message.flags = 1;
				waitForResponse = true;
			}
		} else if (command.equalsIgnoreCase("sites")) {
			message = new Message((byte) 104);
			message.name = name;
			if (suppressEmpty)
				message.flags = 1;
			waitForResponse = true;
		} else if (command.equalsIgnoreCase("createRoom")) {
			message = new Message((byte) 35);
			message.name = name;
			message.topic = topic;
			message.password = new Password("");
		} else {
			System.out.println("Unknown command.  Use \"Commander help\" for a " + "list of commands.");
		}

		// Runs after the per-command checks, so `post`, `users` and `rooms` without a port have
		// already left `message` null and send nothing.
		if (port == -1) {
			port = AdminMessage.kAdminPort;
		}

		// `message` stays null for `help`, an unknown command or a rejected missing port.
		if (message != null) {
			message.fromUser = fromUser;
			try {
				String response = sendMessage(message, host, port, waitForResponse);
				if (response != null)
					System.out.println(response);
			} catch (SocketException e) {
				System.out.println("Could not connection to port " + port + ".");
				System.out.println("Verify that the server is running and that");
				System.out.println("the correct port number was entered.");
			} catch (InterruptedIOException e) {
				System.out.println("Operation timedout while waiting for response from" + " server.");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (pause) {
			System.out.println("\nPAUSED.  Hit return or enter to exit");
			try {
				System.in.read();
			} catch (IOException e) {
			}
		}
		// Exits with status 0 whatever happened above.
		System.exit(0);
	}

	/**
	 * Returns the argument after position i. The caller steps its own index past it.
	 */
	public static String getQuotedString(String args[], int i) {
		return args[++i];
	}

	/**
	 * Returns the reply's `message` text when `waitForResponse` is set, otherwise null, opening a
	 * fresh socket each call.
	 */
	public static String sendMessage(Message message, String host, int port, boolean waitForResponse) throws IOException {
		Socket socket = null;
		DataInputStream in = null;
		DataOutputStream out = null;
		String result = null;

		try {
			socket = new Socket(host, port);
			// A response read blocks at most 30 seconds before throwing.
			socket.setSoTimeout(30000);
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			synchronized (out) {
				out.writeByte(message.type);
				message.send0(out);
				// `fromUser` travels after the body rather than inside it, and the reply is read
				// back in the same order.
				out.writeInt(message.fromUser);
				out.flush();
			}

			if (waitForResponse) {
				Message responseMessage = new Message();
				synchronized (in) {
					responseMessage.type = in.readByte();
					responseMessage.receive0(in);
					responseMessage.fromUser = in.readInt();
				}
				result = responseMessage.message;
			}
			return result;
		} finally {
			// Clean up
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Prints usage, including the version looked up through `Version.getVersion`.
	 */
	public static void printHelp() {
		System.out.println("DigiChat Commander " + Version.getVersion(73469641845899682L));
		System.out.println("Valid commands:");
		System.out.println("\t broadcast [-p] [port <port#>] [toRoom <roomID>] text \"<message>\"");
		System.out.println("\t post [-p] port <port#> [icon <iconID>] [toRoom <roomID>] "
				+ "[toUser <userID>] name \"<title>\" text \"<message>\"");
		System.out.println("\t users [-p] port <port#> [toRoom <roomID>] [name \"<user name>[*]" + "\"]");
		System.out.println("\t rooms [-p|e] port <port#> [name \"<room name>[*]\"]");
		System.out.println("\t sites [-p|e] [name \"<site name>[*]\"]");
		System.out.println("\t status");
		System.out.println("\t help");

		System.out.println("Valid switches:");
		System.out.println("\t -p   Pause before quitting.");
		System.out.println("\t -e   Exclude rooms/sites with no users connected.");

		System.out.println("Examples:");
		System.out.println("\t rooms -pe port 8300");
		System.out.println("\t\t List all rooms on port 8300 which are not empty, and pause" + " before quitting.");
		System.out.println("\t users port 8300 name \"J*\"");
		System.out.println("\t\t List all users on port 8300 whose name starts with \"J\".");
		System.out.println("\t users port 8300 name \"Jimbo\"");
		System.out.println("\t\t Find user on port 8300 whose name is \"Jimbo\".");
	}
}
