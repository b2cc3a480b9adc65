/*
 * Runs the chat server: it handles registration and licensing, installs the client applet into a
 * web server directory, and starts the admin and chat sites. The constructor reads
 * registration.digi through checkRegistration(). When a valid record is found it calls
 * initServer(), which reads settings.digi and checks the installed applet. That check either
 * starts services directly or waits for an "Install" callback. Most state is static and shared by
 * every method, including the sites list, the license counts and the console (null in text mode).
 * Every settings file begins with the same tag-and-version stamp.
 */
package digi.digichat;

import digi.awt.AlertDialog;
import digi.awt.CopyDialog;
import digi.util.Callback;
import digi.util.FileUtility;
import digi.util.SystemInfo;
import digi.util.TempFile;

import java.awt.FileDialog;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Acts as the callback target for its own dialogs, as a file-name filter that matches only the
 * locate file, and as the console's broadcaster.
 */
public class ChatServer implements Callback, FilenameFilter, Broadcaster {

	/**
	 * Shared date-time formatter. The static block below pins it to the JVM's default time zone.
	 */
	public static DateFormat timeFormat = DateFormat.getDateTimeInstance();

	static {
		timeFormat.setTimeZone(TimeZone.getDefault());
	}

	/**
		The file that notifies the server of the location of the client applet.
	*/
	public static final String kLocateFile = "DigiChat.digi";

	/**
		The console for this DigiChat Server.
	*/
	public static ServerConsole console;
	/**
		The maximum number of concurrent connections to allow.
	*/
	public static final int kMaxConnections = 999;

	/**
		For use in stamping the settings files.
	*/
	public static final int kSettingsTag = 3728;

	/**
		The file format version of the settings files.
	*/
	public static final int kSettingsVersion = 17;

	/**
	 * Default for inactiveTimeout when no "timeout=" argument is given.
	 */
	public static final int kDefaultInactiveTimeout = 20;

	protected static final String kDefaultPassword = "CHANGE_ME";

	/**
		The current and future chat sites.
	*/
	protected static Vector sites = new Vector();

	/**
		If true, write to System.out whenever necessary.
	*/
	protected static boolean debug = false;

	/**
		A list of bad words.
	*/
	protected static Vector badWords;

	/**
		True if the sites list has changed and should be saved.
	*/
	protected static boolean sitesChanged;

	/**
		True if the keys have changed and should be saved.
	*/
	protected static boolean keysChanged;

	/**
		True if initServer() finished without an exception.
	*/
	protected static boolean serverInit;

	/**
		True if the services have been started.  This flag allows initServer()
		and startServices() to be called multiple times from different places
		without the server actually initializing multiple times.
	*/
	protected static boolean servicesStarted;

	/**
		The Administration Site
	*/
	protected static AdminSite adminSite;

	/**
		The DigiChat working directory.
	*/
	protected final static File workingDir = new File(System.getProperty("user.dir"));

	/**
		The data directory.  Source directories and data files needed during
		installation go here.
	*/
	protected final static File dataDir = new File(workingDir, "Data");

	/**
		The server settings directory.
	*/
	protected final static File settingsDir = new File(workingDir,
			"DigiChatSettings" + File.separator + "Server");

	/**
		The temporary directory.  Partial files and files used to enable
		atomic operations go here.
	*/
	protected final static File tempDir = new File(workingDir, "Temp");

	/**
		The date access expires.  If null, access is unlimited.
	*/
	protected static Date expires = null;

	/**
	 * Registration record, loaded from registration.digi or delivered through callback(). A
	 * serialNumber of 0 marks a demo record, whose orderNumber holds the expiry.
	 */
	protected static SerialInfo regInfo = null;

	/**
		The keys that are registered.
	*/
	protected static Vector keys = new Vector();

	/**
		The total number of registered licenses.
	*/
	protected static int licenses;

	/**
		The number of chat users connected since startup.
	*/
	protected static int hits;

	/**
		The current number of connections.
	*/
	protected static int numConnections;

	/**
		The maximum number of concurrent connections since startup.
	*/
	protected static int maxConnections;

	/**
		The total number of connection errors since startup.
	*/
	protected static int errors;

	/**
	 * Set from a "timeout=N" command-line argument. An unparsable N leaves this default in place.
	 */
	protected static int inactiveTimeout = kDefaultInactiveTimeout;

	/**
	 * True when there is no stored registration, the record is a demo, or the registered keys add
	 * up to zero licenses.
	 */
	protected static boolean demoMode;

	/**
	 * Set when any registered key decodes to the value -2.
	 */
	protected static boolean allowModerated;

	/**
		The time the server started.
	*/
	protected static Date runningSince = new Date();

	protected static Date lastError = null;

	/*
		Applet Stuff
	*/

	protected static File appletDir = null;

	/**
	 * Resources folder inside the installed applet, set in startServices() as
	 * appletDir/DigiClasses/Resources.
	 */
	protected static File resourcesDir = null;

	/**
	 * Persistent install prompt from checkAppletVersion(). It is disposed once installApplet()
	 * proceeds, or when the source files are missing.
	 */
	private AlertDialog installFrame;

	/**
	 * The single instance, set first thing in the constructor.
	 */
	protected static ChatServer server;

	/**
	 * Stopped by quit() before the process exits.
	 */
	protected static Logger logger = new Logger();

	/**
	 * Recognised arguments are "noconsole", "debug" and "timeout=N", with the word arguments
	 * matched case-insensitively. Anything else is ignored.
	 */
	public static void main(String[] args) {
		// The JIT stays disabled for the whole run when "debug" is given and is re-enabled
		// otherwise.
		Compiler.disable();
		boolean useConsole = true;
		for (int counter = 0; counter < args.length; counter++) {
			if ("noconsole".equalsIgnoreCase(args[counter])) {
				useConsole = false;
			} else if ("debug".equalsIgnoreCase(args[counter])) {
				debug = true;
			} else if (args[counter].startsWith("timeout=")) {
				try {
					// "timeout=" is 8 characters long, so substring(8) yields N. For example,
					// "timeout=45" sets inactiveTimeout to 45.
					inactiveTimeout = Integer.parseInt(args[counter].substring(8));
				} catch (NumberFormatException exception) {
					System.err.println(args[counter].substring(8));
				}
			}
		}
		if (!debug)
			Compiler.enable();
		new ChatServer(useConsole);
	}

	/**
	 * Builds the console if asked, loads the registration, and starts the server when a registered
	 * serial is found. With no stored registration, the prompts go through callback(), which runs
	 * initServer() itself.
	 */
	public ChatServer(boolean useConsole) {
		server = this;

		if (useConsole) {
			try {
				console = new ServerConsole(this);
			}

			catch (Throwable e) {
				// A console that fails, with an Error or with no display (a HeadlessException),
				// drops the server to text mode, and all later prompts go to standard input and
				// output.
				System.out.println("Could not open console.  Running in no console mode.");
				console = null;
			}
		}

		if (console == null) {
			// Prints the version only in text mode, since the console has its own display.
			System.out.println("DigiChat " + Version.getVersion(73469641845899682L));
			System.out.println();
		}

		// Created up front so that the later saves and reads have a directory to use.
		if (!settingsDir.exists())
			settingsDir.mkdirs();


		try {
			SerialInfo regInfo = checkRegistration();

			// The local regInfo shadows the static field, which is filled only if
			// checkRegistration() or callback() has not already set it.
			if (this.regInfo == null) {
				this.regInfo = regInfo;
			}

			// A null record or a demo record stops here. In that case any server start happens
			// through callback() after the user registers or chooses the demo.
			if (regInfo == null || regInfo.serialNumber == 0) {
				return;
			}

			// Reached only with a nonzero serial, so demoMode here means the keys contributed no
			// licenses.
			if (demoMode) {
				expires = regInfo.getExpirationDate();
				long timeToExpire = expires.getTime() - System.currentTimeMillis();
				// The limit is 15 * 24 * 60 * 60 * 1000 = 1,296,000,000 ms, or 15 days, which
				// still fits in an int. An expiry further away than that, or already passed,
				// becomes now, so the copy counts as expired.
				if (timeToExpire > 15 * 24 * 60 * 60 * 1000 || timeToExpire < 0)
					expires = new Date();
			}

			initServer();
		} catch (IOException exception) {
			if (debug)
				exception.printStackTrace();
		}
	}

	/**
		Handles all the various actions that can be generated.
	*/
	public void callback(Object sender, Object result) {
		// The strings are button labels from this class's alert dialogs. "Cancel" from
		// confirmQuit() matches neither branch and does nothing.
		if (result != null) {
			if (result.equals("Quit")) {
				quit();
			} else if (result.equals("Install")) {
				// Passes the current appletDir, which is null after a failed check, so
				// installApplet() asks for a web root. Services start only if the install
				// succeeds.
				if (installApplet(appletDir))
					startServices();
			}
		}
		// A demo record keeps any expiry already set, so a repeated demo start never extends it. A
		// registered record takes its own expiration date.
		if (result instanceof SerialInfo) {
			boolean registered = false;
			regInfo = (SerialInfo)result;
			if (regInfo.serialNumber == 0) {
				if (expires == null)
					expires = new Date((regInfo.orderNumber & 0xffffffffL) << 9);
			} else {
				expires = regInfo.getExpirationDate();
				registered = true;
			}

			try {
				saveRegistration();
				// The first SerialInfo starts the server. Later ones only refresh the console's
				// info and expiry displays.
				if (!serverInit) {
					initServer();
				} else if (console != null) {
					console.infoPanel.updateInfo();
					console.statusPanel.updateExpires();
				}

				if (!registered)
					return;

				String alertString;
				// The message wording depends on whether the registered expiry has already passed.
				if (new Date().after(expires)) {
					alertString = "The serial number you entered has expired.  DigiChat will not accept client connections";
				} else {
					alertString = "This copy of DigiChat will expire on " + expires.toLocaleString();
				}
				if (console == null) {
					System.out.println("Thank you for registering your copy of DigiChat.");
					System.out.println(alertString);
					System.out.println(" unless a valid key is entered with the DigiChat Admin application.");
					System.out.println("Visit http://www.vendor.example for information on purchasing license");
					System.out.println("keys for your DigiChat Server.");
					return;
				}
				new AlertDialog(console, "Thank you!", new String[] {
					"Thank you for registering your copy of DigiChat.",
					alertString
					+ " unless a valid key is entered with the DigiChat Admin application.  Visit http://www.vendor.example for information on purchasing license keys for your DigiChat Server."
				}).setVisible(true);
			} catch (Exception exception) {
				if (debug)
					exception.printStackTrace();
			}
		}
	}

	/**
		Gets the settings version number from the file.  If the file is not
		stamped, return 0.
	*/
	public static int getSettingsVersion(RandomAccessFile file) throws IOException{
		// Leaves the file pointer past the stamp, or where it was on entry when there is none. A
		// file that is unstamped or shorter than eight bytes yields 0 instead of an exception.
		int version = 0;
		// The pointer is saved so it can be restored when no stamp is found.
		long pointer = file.getFilePointer();
		try {
			if (file.readInt() == kSettingsTag)
				version = file.readInt();
		} catch (EOFException eof) {
		}
		if (version == 0)
			file.seek(pointer);
		return(version);
	}

	/**
		Write the settings version stamp to the specified file.
	*/
	public static void writeSettingsVersion(RandomAccessFile file) throws IOException{
		// Writes the same eight-byte stamp that getSettingsVersion() reads back: the tag, then the
		// version.
		file.writeInt(kSettingsTag);
		file.writeInt(kSettingsVersion);
	}

	/**
	 * Runs the 72-hour demo. An existing demo record is reused, so restarting the demo keeps its
	 * original expiry instead of granting a new 72 hours.
	 */
	protected void startDemo() {
		// A new demo record has serial 0. Its orderNumber is (now + 259,200,000 ms) shifted right
		// by 9, the same 512 ms units that checkRegistration() and callback() shift back.
		if (regInfo == null)
			callback(this, new SerialInfo("", 0, (int)((System.currentTimeMillis() + 72 * 60 * 60 * 1000) >> 9)));
		else
			callback(this, regInfo);
	}

	/**
	 * Prompts on standard input until the user quits, starts the demo (when allowed) or enters a
	 * valid registration. It returns false only when reading input fails.
	 */
	private boolean registerFromCommandLine(boolean allowDemo) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

			String companyName, serialNumber;
			int orderNumber;

			while (true) {
				System.out.println("Please Register your copy of DigiChat.");
				if (allowDemo)
					System.out.println("Enter \"DEMO\" for company name to run in 72-hour demo mode.");
				System.out.println("Enter \"QUIT\" for company name to quit the DigiChat Server.");
				System.out.print("\nCompany name:  ");

				companyName = in.readLine();
				// The keywords must be typed exactly, in upper case.
				if ("QUIT".equals(companyName)) {
					quit();
					return(true);
				}
				if (allowDemo && "DEMO".equals(companyName)) {
					startDemo();
					return(true);
				}

				System.out.print("Order number:  ");
				try {
					// A non-numeric order number becomes 0, which then fails validation like any
					// other wrong entry.
					orderNumber = Integer.parseInt(in.readLine());
				} catch (NumberFormatException exception) {
					orderNumber = 0;
				}

				System.out.print("Serial number:  ");
				serialNumber = in.readLine();
				System.out.println();

				SerialInfo regInfo = new SerialInfo(companyName, serialNumber, orderNumber);

				if (regInfo.isValid()) {
					callback(this, regInfo);
					return(true);
				} else {
					System.out.println("The registration information you entered is incorrect.");
					System.out.println("Please be sure that your company name, order number,");
					System.out.println("and serial number are entered correctly.");
					System.out.println();
					if (allowDemo) {
						System.out.println("If you do not have a valid serial number, you may run DigiChat");
						System.out.println("for a 72-hour demo period by clicking on \"Demo.\"");
					} else {
						System.out.println("Your 72-hour evaluation period has expired.  Please visit");
						System.out.println("http://www.vendor.examplefor information on obtaining a serial");
						System.out.println("number for DigiChat.");
					}
					System.out.println();
				}
			}
		} catch (IOException exception) {
			if (debug)
				exception.printStackTrace();
			return(false);
		}
	}

	/**
	 * Reads registration.digi and sets demoMode, licenses, expires and keys from it. It prompts
	 * for registration when the file is missing or unreadable, or when it holds a demo record. It
	 * returns the loaded record, or null when none could be read.
	 */
	private SerialInfo checkRegistration() {
		File regFile = new File(settingsDir, "registration.digi");
		SerialInfo regInfo = null;
		try {
			if (regFile.exists()) {
				RandomAccessFile regReadFile = new RandomAccessFile(regFile, "r");
				getSettingsVersion(regReadFile);
				// Assigns both the local and the static field, so the constructor's null check on
				// the static field does not overwrite it.
				regInfo = ChatServer.regInfo = new SerialInfo(regReadFile);
				if (regInfo.serialNumber == 0) {
					demoMode = true;
					licenses = 1;

					// A demo record keeps its expiry in orderNumber as milliseconds shifted right
					// by 9, in units of 512 ms, read as unsigned (it holds until 2039). The check
					// below accepts only an expiry that is still ahead and under 259,200,000 ms
					// away, which is 72 hours.
					expires = new Date((regInfo.orderNumber & 0xffffffffL) << 9);
					long timeToExpire = expires.getTime() - System.currentTimeMillis();
					// When the demo period is over or the expiry is out of range, the prompt
					// offers registration only, with no demo option.
					boolean allowDemo = (timeToExpire > 0 && timeToExpire < 259200000L);
					if (console == null) {
						registerFromCommandLine(allowDemo);
					} else {
						new RegistrationDialog(this, allowDemo);
					}
				} else {
					// An invalid serial, or a key that fails validation or repeats an earlier key,
					// raises an Error. The IOException handler below does not catch it.
					if (!regInfo.isValid())
						throw new Error("Invalid Registration Information");

					licenses = 0;
					// After the stamp and the SerialInfo, the file holds key records up to its
					// end, and the loop reads KeyInfo entries until the pointer reaches the
					// length.
					while (regReadFile.getFilePointer() < regReadFile.length()) {
						KeyInfo keyInfo = new KeyInfo(regReadFile);
						if (!keyInfo.isValid(regInfo.serialNumber) || keys.indexOf(keyInfo) != -1)
							throw new Error("Invalid Registration Information");
						keys.addElement(keyInfo);
						// Once any key yields -1, licenses stays at -1 and later keys are still
						// validated and stored but no longer counted.
						if (licenses != -1) {
							//	decode the license count carried by the key
							int newLicenses = (int)((keyInfo.key & 511) /
									(((keyInfo.key >> 9) % 15) + 1) - 2);
							if (newLicenses == -1)
								licenses = -1;
							else if (newLicenses == -2)
								allowModerated = true;
							else
								licenses += newLicenses;
						}
					}
					// Keys that add up to zero licenses leave the server running as a one-license
					// demo.
					if (licenses == 0) {
						licenses = 1;
						demoMode = true;
					}
				}
				regReadFile.close();
			}
		} catch (IOException exception) {
			if (console == null) {
				System.out.println("DigiChat was unable to read your registration information.\nYou will need to re-enter this information.\n");
			} else {
				new AlertDialog(console,
						"DigiChat was unable to read your registration information.  You will need to re-enter this information.",
						exception).setVisible(true);
			}
		}

		// No readable record, whether the file is missing or a read failed, means a one-license
		// demo state, and registration is offered with the demo option.
		if (regInfo == null) {
			licenses = 1;
			demoMode = true;
			if (console == null) {
				registerFromCommandLine(true);
			} else {
				new RegistrationDialog(this, true);
			}
		}
		return(regInfo);
	}

	/**
	 * Matches only the locate file, regardless of directory.
	 */
	public boolean accept(File dir, String name) {
		return(name.equals(kLocateFile));
	}

	/**
	 * Saves settings and creates the admin site, then shows the server as running and recreates
	 * the chat sites listed in sites.digi. The flag is set first, so later calls from callback()
	 * or initServer() do nothing.
	 */
	protected void startServices() {
		if (!servicesStarted) {
			servicesStarted = true;
			try {
				saveSettings();
				resourcesDir = new File(appletDir, "DigiClasses" + File.separator + "Resources");
				if (console != null) {
					console.infoPanel.updateInfo();
					console.statusPanel.updateExpires();
					if (appletDir != null)
						console.statusPanel.updateAppletLocation(appletDir);
				}

				// Creating the admin site can throw SocketException, which is reported as a port
				// conflict. Startup then stops, either by quitting in text mode or through the
				// dialog's "Quit" button.
				try {
					if (console != null)
						console.sitesPanel.addSite((adminSite = new AdminSite(console.sitesPanel.list)));
					else
						adminSite = new AdminSite(null);
				} catch (SocketException exception) {
					if (console == null) {
						System.out.println("An error occured while initializing the server. \nPlease verify that port 8396 is\nnot in use by another service, and that\nyou are not running more than one copy of\nthe DigiChat Server.");
						System.out.println("Press RETURN or ENTER now to quit.");
						try {
							System.in.read();
						} catch (IOException e) {
						}
						quit();
						return;
					}
					new AlertDialog(console, "Error", new String[] {"Quit"}, new String[] {
						"An error occured while initializing the server.  Please verify that port 8396 is not in use by another service, and that you are not running more than one copy of the DigiChat Server.",
						exception.toString()
					}, null, this).setVisible(true);
					return;
				}

				if (console == null)
					System.out.println("Server started at " + runningSince.toLocaleString());
				else
					console.setVisible(true);

				File sitesFile = new File(settingsDir, "sites.digi");
				if (sitesFile.exists()) {
					RandomAccessFile sitesReadFile = new RandomAccessFile(sitesFile, "r");
					getSettingsVersion(sitesReadFile);
					// Each record is read as an int port followed by a UTF site name. A failed
					// record is logged to the admin site, and the loop keeps reading.
					while (sitesReadFile.getFilePointer() < sitesReadFile.length()) {
						try {
							int port = sitesReadFile.readInt();
							String siteName = sitesReadFile.readUTF();
							//	if there is no console, don't add to the panel
							if (console != null)
								addSite(new ChatSite(console.sitesPanel.list, siteName, port));
							else
								addSite(new ChatSite(null, siteName, port));
						} catch (IOException exception) {
							adminSite.log(exception.toString());
						}
					}
					sitesReadFile.close();
				}
			} catch (IOException exception) {
				if (console == null) {
					System.out.println("An error occured while initializing the server.");
					System.out.println(exception);
					System.out.println("Press RETURN or ENTER now to quit.");
					try {
						System.in.read();
					} catch (IOException e) {
					}
					quit();
					return;
				}
				new AlertDialog(console, "Error", new String[] {"Quit"}, new String[] {
					"An error occured while initializing the server.",
					exception.toString()
				}, null, this).setVisible(true);
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Loads the saved appletDir, if any, disables the register menu item when no registration is
	 * needed, and starts services once the applet is found. serverInit is set even while an
	 * install is pending, so later SerialInfo callbacks do not run this again.
	 */
	protected void initServer() throws IOException {
		File settingsFile = new File(settingsDir, "settings.digi");
		if (settingsFile.exists())
			readSettings(settingsFile);

		//	If access is unlimited or a registration is still valid, disable the register item.
		if (console != null && (expires == null || (expires.after(new Date()) && regInfo.serialNumber != 0)))
			console.registerItem.disable();

		// checkAppletVersion() returns false when it has shown the install prompt. Services then
		// start from callback() after a successful install.
		if (checkAppletVersion()) {
			startServices();
		}
		serverInit = true;
	}

	/**
	 * Returns true when the locate file exists in appletDir, reinstalling first if its stamp does
	 * not match. Otherwise it clears appletDir and either shows an install prompt (console) or
	 * installs at once (text mode), and returns false.
	 */
	protected boolean checkAppletVersion() throws IOException {
		File digiFile = null;
		if (appletDir != null)
			digiFile = new File(appletDir, ChatServer.kLocateFile);

		if (digiFile == null || !digiFile.exists()) {
			appletDir = null;
			if (console != null) {
				if (SystemInfo.isMacOS) {
					installFrame = new AlertDialog(console, "DigiChat", new String[] {"Install", "Quit"}, new String[] {
						"The DigiChat Applet must be installed to your web server root directory.  The web server root is the directory where your HTML files are made available to users on the web (e.g., /Macintosh HD/WebStar).",
						"IMPORTANT:  Please select the root directory of your web server and click \"Choose\"."
					}, null, this);
				} else {
					String example;
					if (SystemInfo.isWindows)
						example = "(e.g., C:\\InetPub\\wwwroot\\).";
					else
						example = "(e.g., /home/httpd/html/).";
					installFrame = new AlertDialog(console, "DigiChat", new String[] {"Install", "Quit"}, new String[] {
						"The DigiChat Applet must be installed to your web server root directory.  The web server root is the directory where your HTML files are made available to users on the web " + example,
						"IMPORTANT: Please navigate to the root directory of your web server and click \"Save\"."
					}, null, this);
				}
				installFrame.setPersistent(true);
				installFrame.setVisible(true);
			} else {
				// In text mode, installation runs immediately through the same path as the
				// dialog's "Install" button.
				callback(null, "Install");
			}
		} else {
			long appletVersion = 0;
			RandomAccessFile readFile = new RandomAccessFile(digiFile, "r");
			// Only files stamped at version 4 or later carry the applet stamp. Older files leave
			// appletVersion at 0, which always triggers a reinstall.
			if (getSettingsVersion(readFile) >= 4)
				appletVersion = readFile.readLong();
			readFile.close();
			// Compared with the same constant that copyApplet() writes. installApplet()'s result
			// is ignored here, and true is returned either way.
			if (appletVersion != 73469641845899682L)
				installApplet(appletDir);
			return(true);
		}

		return(false);
	}

	/**
	 * Closes every site while holding the sites lock, stops the logger and the admin site's
	 * runner, then ends the process.
	 */
	protected void quit() {
		synchronized (sites) {
			for (int counter = 0; counter < sites.size(); counter++)
				((BaseSite)sites.elementAt(counter)).close();
		}
		logger.stop();
		if (adminSite != null)
			adminSite.runner.stop();
		System.exit(0);
	}

	/**
	 * Choosing "Quit" reaches quit() through callback(). "Cancel" does nothing.
	 */
	protected void confirmQuit() {
		new AlertDialog(console, "DigiChat", new String[] {"Cancel", "Quit"}, new String[] {
			"Are you sure you want to quit DigiChat Server?",
			"Quitting DigiChat Server will terminate all current connections immediately, and no new connections will be possible until the Server is restarted."
		}, null, this).setVisible(true);
	}

	/**
	 * Keeps the sites list and the console's panel in step. Only sites added here are written out
	 * by saveSites().
	 */
	protected static void addSite(ChatSite site) {
		sites.addElement(site);
		if (console != null)
			console.sitesPanel.addSite(site);
	}

	protected static void removeSite(int index) {
		ChatSite site = (ChatSite)sites.elementAt(index);
		sites.removeElementAt(index);
		if (console != null)
			console.sitesPanel.removeSite(site);
		// The site is closed only after it has left both the list and the panel.
		site.close();
	}

	/**
	 * The list is copied under the lock, so the pushes run over a fixed snapshot without holding
	 * the lock.
	 */
	public static void sendMessageToAllSites(Message message) {
		BaseSite sites[];
		synchronized(ChatServer.sites) {
			sites = new BaseSite[ChatServer.sites.size()];
			ChatServer.sites.copyInto(sites);
		}
		for (int counter = 0; counter < sites.length; counter++)
			sites[counter].chatWriter.push(message);
	}

	/**
	 * Requires adminSite, which is set in startServices(). Mode 3 sends status 3 to every site.
	 * Any other mode sends each site a message carrying that site's own guardianMode.
	 */
	public static void processSetGuardianMode(Message message) {
		adminSite.chatWriter.push(message);
		adminSite.guardianMode = (int)message.status;
		adminSite.guardianChanged = true;
		if (adminSite.guardianMode == 3) {
			Message newMessage = new Message((byte)43);
			newMessage.status = 3L;
			sendMessageToAllSites(newMessage);
		} else {
			BaseSite[] sites;
			synchronized(ChatServer.sites) {
				sites = new BaseSite[ChatServer.sites.size()];
				ChatServer.sites.copyInto(sites);
			}
			for (int counter = 0; counter < sites.length; counter++) {
				Message newMessage = new Message((byte)43);
				newMessage.status = sites[counter].guardianMode;
				sites[counter].chatWriter.push(newMessage);
			}
		}
	}

	/**
	 * The settings file is the stamp followed by one UTF string, the applet directory path.
	 */
	public void readSettings(File file) throws IOException{
		RandomAccessFile readFile = new RandomAccessFile(file, "r");
		getSettingsVersion(readFile);

		appletDir = new File(readFile.readUTF());
		readFile.close();
	}

	/**
	 * The data is written to a TempFile in tempDir and swapped in only after every write succeeds.
	 * On an IOException the temp file is closed and no swap happens.
	 */
	public void saveSettings() throws IOException {
		if (!settingsDir.exists())
			settingsDir.mkdirs();

		File goodFile = new File(settingsDir, "settings.digi");
		TempFile tempFile = new TempFile(goodFile, tempDir, "rw");
		RandomAccessFile writeFile = tempFile.getWriteFile();
		try {
			writeFile.writeInt(kSettingsTag);
			writeFile.writeInt(kSettingsVersion);

			writeFile.writeUTF(appletDir.getAbsolutePath());
			writeFile.close();
			tempFile.swap();
		} catch (IOException exception) {
			tempFile.close();
		}
	}

	/**
	 * Writes the stamp, the registration (name, serial, order number), and then a long key and int
	 * order number for each registered key.
	 */
	public static void saveRegistration() throws IOException {
		if (!settingsDir.exists())
			settingsDir.mkdirs();

		File goodFile = new File(settingsDir, "registration.digi");
		TempFile tempFile = new TempFile(goodFile, tempDir, "rw");
		RandomAccessFile writeFile = tempFile.getWriteFile();
		try {
			writeFile.writeInt(kSettingsTag);
			writeFile.writeInt(kSettingsVersion);

			SerialInfo regInfo = ChatServer.regInfo;

			writeFile.writeUTF(regInfo.name);
			writeFile.writeLong(regInfo.serialNumber);
			writeFile.writeInt(regInfo.orderNumber);

			for (int counter = 0; counter < keys.size(); counter++) {
				KeyInfo info = (KeyInfo)keys.elementAt(counter);
				writeFile.writeLong(info.key);
				writeFile.writeInt(info.orderNumber);
			}

			writeFile.close();
			tempFile.swap();
		} catch (IOException exception) {
			tempFile.close();
		}

		keysChanged = false;
	}

	/**
	 * sitesChanged is cleared only when the whole file was written and swapped.
	 */
	public static void saveSites() throws IOException {
		if (!settingsDir.exists())
			settingsDir.mkdirs();

		File goodFile = new File(settingsDir, "sites.digi");
		TempFile tempFile = new TempFile(goodFile, tempDir, "rw");
		RandomAccessFile writeFile = tempFile.getWriteFile();
		try {
			writeFile.writeInt(kSettingsTag);
			writeFile.writeInt(kSettingsVersion);

			for (int counter = 0; counter < sites.size(); counter++)
				((ChatSite)sites.elementAt(counter)).saveInfo(writeFile);

			writeFile.close();
			tempFile.swap();
			sitesChanged = false;
		} catch (IOException exception) {
			tempFile.close();
		}
	}

	/**
	 * After copying, it writes the locate file into the destination, stamped with the tag, the
	 * version and the applet stamp that checkAppletVersion() compares.
	 */
	public void copyApplet(String title, File source, File destination) throws IOException {
		if (console == null) {
			System.out.print(title + "...");
			FileUtility.copyFile(source, destination, true, null);
			System.out.println("done!");
		} else {
			new CopyDialog(console, title, source, destination, true);
		}

		RandomAccessFile digiFile = new RandomAccessFile(new File(destination, kLocateFile), "rw");

		digiFile.writeInt(kSettingsTag);
		digiFile.writeInt(kSettingsVersion);
		digiFile.writeLong(73469641845899682L);

		digiFile.close();
	}

	/**
	 * Copies the applet from Data/DigiChat_Applet. A null destination means it first asks for a
	 * web root and installs into root/DigiChat, updating appletDir. It returns false on missing
	 * files, cancellation, an empty file name or a copy failure.
	 */
	public boolean installApplet(File destination) {
		File sourceDir = new File(dataDir, "DigiChat_Applet");

		if (!sourceDir.exists()) {
			if (installFrame != null)
				installFrame.dispose();
			if (console == null) {
				System.out.println("The DigiChat Applet could not be installed because the");
				System.out.println("necessary files could not be found.  Please re-install");
				System.out.println("the Server and try again.  Press RETURN or ENTER to quit.");
				try {
					System.in.read();
				} catch (IOException e) {
				}
				quit();
			} else {
				new AlertDialog(console, "Error", new String[] {"Quit"}, new String[] {
					"The DigiChat Applet could not be installed because the necessary files could not be found.",
					"These installation files were installed with the DigiChat Server.  Please re-install the Server and try again."
				}, null, this).setVisible(true);
			}
			return(false);
		}

		String title;
		if (destination == null) {
			title = "Installing DigiChat Applet";
			String directory;
			if (console == null) {
				System.out.println("The DigiChat Applet must be installed to your web");
				System.out.println("server root directory.  The web server root is");
				System.out.println("the directory where your HTML files are made available");
				System.out.println("to users on the web.  Please enter the complete path");
				if (SystemInfo.isMacOS)
					System.out.println("(e.g., /Macintosh HD/WebStar).\n");
				else if (SystemInfo.isWindows)
					System.out.println("(e.g., C:\\InetPub\\wwwroot\\).\n");
				else
					System.out.println("(e.g., /home/httpd/html/).\n");
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				// Repeats until the entered path names an existing directory.
				while (true) {
					System.out.print(">");
					try {
						directory = in.readLine();
						File webRoot = new File(directory);
						if (!webRoot.exists() || !webRoot.isDirectory()) {
							System.out.println("\nThe specified directory could not be found.");
							System.out.println("Please re-enter your web server root directory.");
							continue;
						}
					} catch (IOException exception) {
						System.out.println("An error occurred processing your input.");
						exception.printStackTrace();
						System.out.println();
						continue;
					}
					break;
				}
				System.out.println();
			} else {
				FileDialog fileDialog;
				if (SystemInfo.isMacOS)
					fileDialog = new FileDialog(console, "Select web server root", 3);
				else
					fileDialog = new FileDialog(console, "Save to web server root", FileDialog.SAVE);
				// The file name chosen here is only a placeholder. Just the directory is used.
				fileDialog.setFile("DigiChat_Applet");
				fileDialog.setVisible(true);
				String fileName = fileDialog.getFile();
				// A cancelled dialog returns false, so callback() does not start services.
				if (fileName == null) {
					return(false);
				} else if (!SystemInfo.isMacOS && fileName.length() == 0) {
					new AlertDialog(console, "Error", new String[] {"OK"}, new String[] {
						"When installing the DigiChat Applet, you must provide a file name.  You may enter any name of your choice, as the name is used just as a place holder."
					}, null, this).setVisible(true);
					return(false);
				}
				directory = fileDialog.getDirectory();
			}

			// The applet always goes into a DigiChat subfolder of the chosen root.
			destination = new File(directory, "DigiChat");
			appletDir = destination;
			if (!destination.exists())
				destination.mkdirs();
			if (console != null)
				console.statusPanel.updateAppletLocation(destination);
		} else {
			title = "Updating DigiChat Applet";
		}

		if (destination != null) {
			if (installFrame != null)
				installFrame.dispose();
			try {
				copyApplet(title, sourceDir, destination);
			} catch (Exception exception) {
				if (console == null) {
					System.out.println("The DigiChat Applet could not be successfully installed.");
					System.out.println("Please verify that you have adequate disk space and permissions");
					System.out.println("to write to the specified directory.  Then restart the DigiChat");
					System.out.println("Server and try again.");
					System.out.println("Press RETURN or ENTER now to quit.");
					try {
						System.in.read();
					} catch (IOException e) {
					}
					quit();
					return(false);
				} else {
					new AlertDialog(console, "Error", new String[] {"Quit"}, new String[] {
						"The DigiChat Applet could not be successfully installed.  Please verify that you have adequate disk space and permissions to write to the specified directory.  Then restart the DigiChat Server and try again.",
						exception.toString()
					}, null, this).setVisible(true);
				}
				return(false);
			}
		}

		return(true);
	}

	/**
		Broadcast a message to all sites, to the admin site only, or to a
		single site selected by index.
	*/
	public void broadcast(String name, String message, int index) {
		Message broadcastMessage = new Message((byte)45);

		broadcastMessage.message = message;
		// A toUser of -1 addresses the message to no single user.
		broadcastMessage.toUser = -1;

		switch (index) {
			case 0:
				sendMessageToAllSites(broadcastMessage);
				//	falls through: the admin site gets it too
			case 1:
				adminSite.chatWriter.push(broadcastMessage);
				break;
			default:
				try {
					BaseSite site = (BaseSite)sites.elementAt(index - 2);
					site.chatWriter.push(broadcastMessage);
				} catch (Exception exception) {
				}
		}
	}
}
