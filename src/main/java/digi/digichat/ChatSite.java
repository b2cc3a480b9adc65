/*
 * Runs one chat site. It loads the site's rooms, icons, banners, broadcast messages, access lists
 * and permissions from versioned binary settings files, decides which connections receive each
 * queued message, and writes changed settings back. The constructor builds the site directories
 * through the superclass, fills every list with the generate methods, then starts the writer
 * thread and a half-hourly rooms timer. Both timers report to callback: the rooms timer expires
 * idle rooms and the optional spam timer queues the next broadcast message on chatWriter. Each
 * list has a changed flag that saveSettings clears only after rewriting that list's file, and
 * roomList and spamList also serve as locks in callback.
 */
package digi.digichat;

import digi.awt.Banner;
import digi.awt.CopyDialog;
import digi.awt.MultiList;
import digi.util.Callback;
import digi.util.FileUtility;
import digi.util.Password;
import digi.util.TempFile;
import digi.util.Timer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * Implements Callback so both Timer instances can report back to the site; callback tells them
 * apart by comparing the sender with each timer field.
 */
public class ChatSite extends BaseSite implements Callback {

    // ------------------------------------------------
    //  Class Constants
    // ------------------------------------------------

    private static final Random random = new Random();
    /**
     * Site names starting with this prefix get rooms that expire after kTimeToExpire; the test is
     * made once in the constructor.
     */
    private static final String kRoomsExpirePrefix = "dcl";
    /**
     * 30 days in milliseconds: 30 × 24 × 3600 × 1000 = 2,592,000,000. That exceeds the int range,
     * which is why the first factor is a long literal.
     */
    protected static final long kTimeToExpire = 30L * 24 * 3600 * 1000;
    /**
     * One hour in milliseconds, 3,600,000.
     */
    protected static final long kMinExpireTime = 3600 * 1000;

    /**
     * Bit 1 of the option flags means the site accepts client connections, as readOptions and the
     * constructor's log message show. The default sets only that bit.
     */
    public static final int kDefaultFlags = 1;

    // ------------------------------------------------
    //  Instance Variables
    // ------------------------------------------------

    protected Vector roomList, iconList;
    /**
     * Banner objects read from banners.digi, or built from the banners directory when that file
     * cannot be read.
     */
    protected Vector bannerList;
    /**
     * spamList holds every ChatSpam entry in order. unusedSpamList holds the entries not yet sent
     * in the current random cycle and is refilled from spamList when it runs empty.
     */
    protected Vector spamList, unusedSpamList;
    /**
     * AllowDeny entries in file order; allowCount counts the ones whose allow flag is set.
     */
    protected Vector allowDenyList;
    /**
     * Permissions entries; when checkAll is set, checkName also treats their names as reserved.
     */
    protected Vector permissionsList;
    /**
     * AllowedHost entries read from hosts.digi.
     */
    protected Vector hostsList;

    /**
     * Dirty flags: each makes saveSettings rewrite the matching settings file, and is cleared only
     * after that file has been swapped in.
     */
    protected boolean roomsChanged = false, iconsChanged = false;
    protected boolean bannersChanged = false;

    protected boolean spamChanged = false;
    protected boolean allowDenyChanged = false;
    protected boolean permissionsChanged = false;
    protected boolean hostsChanged = false;

    /**
     * When true, callback draws broadcast messages at random without repeats within a cycle; when
     * false it steps through spamList in order.
     */
    protected boolean spamRandom = false;

    /**
     * Indexes into iconList and roomList. The generate methods reset each one to 0 when it falls
     * outside its list.
     */
    protected int defaultIcon, defaultRoom;
    /**
     * Under ChatSpam.kMinutes, spamPeriod counts minutes. Under any mode other than kMessages it
     * counts seconds, and kMessages runs no timer at all.
     */
    protected int port, spamMode, spamPeriod;
    /**
     * In ordered mode, the index of the next message to send; in random mode it is reassigned on
     * every draw.
     */
    protected int nextSpam = 0;
    protected int allowCount;
    /**
     * Bit 1 means accept connections and bit 2 means keep transcripts, as readOptions maps them
     * from older files.
     */
    private int flags;

    protected String logoLink;
    /**
     * Sits inside the site's resource directory.
     */
    protected File transcriptsPath;
    /**
     * Set from the site name prefix. When true, every loaded or defaulted room gets kTimeToExpire.
     */
    protected boolean roomsExpire;

    /**
     * roomsTimer runs for the whole life of the site; spamTimer exists only while the spam mode is
     * a timed one.
     */
    private Timer roomsTimer;
    private Timer spamTimer;

    // ------------------------------------------------
    //  Construction and Destruction
    // ------------------------------------------------

    public ChatSite (MultiList list, String siteName, int port)
    throws IOException {

        // Delegates to the four-argument constructor with a null password.
        this (list, siteName, port, null);

    }

    public ChatSite (MultiList list, String siteName, int port, String password)
    throws IOException {

        // createSiteDirectory runs before the superclass constructor, so it has to be static. It
        // supplies the resources directory and copies the template when the site is new; settings
        // live under ChatServer.settingsDir in a folder named after the site.
        super (list, port, ChatServer.kMaxConnections, new File (ChatServer.settingsDir, siteName), createSiteDirectory (siteName), password, siteName);

        this.port = port;

        // Rename old digigram file, if necessary

        File file = new File (settingsPath, "digipost.digi");
        // Renames a settings file kept under its older name so that generateSpamList finds it.
        // Nothing is renamed if the new name already exists.
        if (! file.exists()) {
            File oldFile = new File (settingsPath, "spam.digi");
            if (oldFile.exists()) oldFile.renameTo (file);
        }

        // If "Defaults" exists, copy necessary components

        File source = new File (ChatServer.dataDir, "Defaults");
        if (source.exists()) {
            // When the data directory has a Defaults entry, its contents are copied into this
            // site's settings directory before any settings are read.
            FileUtility.copyFile (source, settingsPath, false, null);
        }

        roomsExpire = siteName.startsWith (kRoomsExpirePrefix);

        transcriptsPath = new File (resourcesPath, "Transcripts");

        // Load the settings

        roomList = generateRoomList ();
        iconList = generateIconList();
        bannerList = generateBannerList();
        spamList = generateSpamList();
        // Vector.clone is shallow: both vectors share the same ChatSpam objects, but removing
        // entries from unusedSpamList leaves spamList intact.
        unusedSpamList = (Vector) spamList.clone();
        allowDenyList = generateAllowDenyList();
        hostsList = generateHostsList();
        permissionsList = generatePermissionsList();

        // Figure out how to handle the logging

        if ((flags & 1) != 0)
            log ("Site initialized on port " + port + ".  Currently accepting client connections.");
        else
            log ("Site initialized on port " + port + ".");

        // Start the chat writer thread and timer

        runner.start();
        // Fires every 30 × 60 × 1000 = 1,800,000 ms (30 minutes) and calls callback with itself as
        // sender. It starts only after all lists are loaded because that callback walks roomList.
        roomsTimer = new Timer ("Rooms Timer", this, 30 * 60 * 1000, true);
        roomsTimer.setPriority (Thread.MIN_PRIORITY);
        roomsTimer.start();

    }

    // ------------------------------------------------
    //  Public Methods
    // ------------------------------------------------

    public int getOptionFlags() {

        return flags;

    }

    public void setOptionFlags (int flags) {

        // Only stores the bits and does not set optionsChanged. They reach disk through
        // saveOptions once something marks the options as changed.
        this.flags = flags;

    }

    /**
     * Stores the mode and manages spamTimer: kMessages stops and drops the timer, while any other
     * mode converts the period to milliseconds and either starts a new timer or resets the running
     * one. spamChanged is not set here.
     */
    public void setSpamMode (int mode, int period, boolean random) {

        spamMode = mode;
        spamPeriod = period;
        spamRandom = random;

        if (mode == ChatSpam.kMessages) {
            if (spamTimer != null) {
                spamTimer.stop();
                spamTimer = null;
            }
        } else {
            // Example: a period of 5 under kMinutes gives 5 × 60000 = 300,000 ms, and under a
            // seconds mode it gives 5,000 ms. The long literals keep the product from overflowing
            // int.
            long time = period * ((mode == ChatSpam.kMinutes) ? 60000L : 1000L);
            if (spamTimer == null) {
                spamTimer = new Timer ("Spam Timer", this, time, true);
                spamTimer.setPriority (Thread.MIN_PRIORITY);
                spamTimer.start();
            } else {
                // Reusing the running timer avoids starting a second timer thread when only the
                // interval changes.
                spamTimer.reset (time);
            }
        }

    }

    /**
     * Forces roomsChanged so the rooms, including their lastVisit times, are rewritten on
     * shutdown. Any exception from saving is ignored so close always finishes.
     */
    public void close() {

        super.close();
        roomsChanged = true;

        try { saveSettings(); } catch (Exception e) {}

    }

    // Create directory for the site

    public static File createSiteDirectory (String siteName) throws IOException {

        // The template is copied only when the site directory did not exist yet; an existing
        // directory is returned untouched.
        File siteDirectory = new File (ChatServer.resourcesDir, siteName);

        // If there was no directory, we need to create it

        if (! siteDirectory.exists()) {
            siteDirectory.mkdirs();

            // Copy over the default files from the template

            File templateDirectory = new File (ChatServer.dataDir, "Template");
            if (templateDirectory.exists()) {
                // A failed copy is ignored and the directory is returned anyway.
                try {
                    // With no console, the copy runs inline with progress printed to standard
                    // output; with a console, it is handed to a CopyDialog.
                    if (ChatServer.console == null) {
                        System.out.print ("Creating \"" + siteName + "\"...");
                        FileUtility.copyFile (templateDirectory, siteDirectory, false, null);
                        System.out.println ("done!");
                    } else
                        new CopyDialog (ChatServer.console, "Creating \"" + siteName + "\"", templateDirectory, siteDirectory, false);
                } catch (IOException e) {}
            }
        }

        return siteDirectory;

    }

    /**
     * Decides whether one queued message goes to one connection; a connection that has not
     * finished logging in receives nothing. The message types fall into groups by how strictly
     * toRoom and toUser must match.
     */
    public boolean sendOkay (Message message, BaseConnection theConnection) {

        Connection connection = (Connection) theConnection;

        if (! connection.logInComplete) return false;

        // -1 addresses all users or all rooms, -2 addresses a privileged group

        switch (message.type) {

            // These types go only to a broadcast (toUser −1), and only to connections in exactly
            // toRoom. A toRoom of −1 does not widen them to every room.
            case 2:
            case 4:
            case 9:
            case 80:
                if ((message.toUser == -1) && (connection.room == message.toRoom))
                    return true;
                else
                    return false;

            // Room and user must each either match this connection or be the −1 wildcard. Example:
            // toRoom 3 with toUser −1 reaches everyone in room 3, and toRoom −1 with toUser 7
            // reaches connection 7 in whatever room it is.
            case 5:
            case 11:
            case 45:
                if (((message.toRoom != connection.room) && (message.toRoom != -1)) ||
                        ((message.toUser != connection.ID) && (message.toUser != -1)))
                    return false;
                else
                    return true;

            // Type 12 first filters by room in the same way, then by recipient group.
            case 12:

                if ((message.toRoom != connection.room) && (message.toRoom != -1))
                    return false;

                switch (message.toUser) {
                    // −2 reaches connections with status bit 2 or bit 4 set, which is what the
                    // mask 6 tests.
                    case -2:
                        if ((connection.status & 6) == 0)
                            return false;
                        else
                            return true;
                    case -1:
                        return true;
                    // Any other toUser reaches the sender (fromUser) and every connection with
                    // status bit 2, whatever user ID the message names.
                    default:
                        if ((connection.ID != message.fromUser) && ((connection.status & 2) == 0))
                            return false;
                        else
                            return true;
                }

            // These types are delivered only when broadcast, and only to connections with status
            // bit 1 set.
            case 41:
            case 50:
            case 51:
            case 55:
            case 56:
            case 57:
            case 58:
            case 70:
            case 71:
            case 72:
            case 90:
            case 91:
            case 92:

                if ((message.toUser == -1) && ((connection.status & 1) != 0))
                    return true;
                else
                    return false;

            // Every other type reaches all logged-in connections when broadcast and no one
            // otherwise. The broadcast case leaves the switch and reaches the final return.
            default:

                if (message.toUser != -1) return false;

        }

        return true;

    }

    /**
     * Each accepted socket gets a Connection bound to this site; sendOkay and checkName cast
     * BaseConnection back to that type.
     */
    public BaseConnection createConnection (Socket socket) throws IOException {

        return new Connection (socket, this);

    }

    public Message createMessage (byte type) {

        return new Message (type);

    }

    // ------------------------------------------------
    //  Private Methods
    // ------------------------------------------------

    public void setDefaultOptions() {

        // Resets the logo link and option flags to kDefaultFlags and leaves the password
        // unchanged.
        logoLink = "www.chatvendor.example";
        flags = kDefaultFlags;

    }

    /**
     * After the version header, the file holds UTF host pattern and allow boolean pairs until end
     * of file. A missing file gives an empty list and allowCount 0, while read errors propagate to
     * the constructor.
     */
    private Vector generateAllowDenyList() throws IOException {

        Vector list = new Vector();
        File file = new File (settingsPath, "access.digi");
        RandomAccessFile theFile;
        String match;
        boolean allow;

        // Reset first so that a reload does not add onto an earlier count.
        allowCount = 0;

        if (file.exists()) {
            theFile = new RandomAccessFile (file, "r");
            ChatServer.getSettingsVersion (theFile);
            while (theFile.getFilePointer() < theFile.length()) {
                match = theFile.readUTF();
                allow = theFile.readBoolean();
                if (allow == true) allowCount++;
                list.addElement (new AllowDeny (match, allow));
            }
            theFile.close();
            theFile = null;
        }

        return list;

    }

    /**
     * After the version header, the file holds one UTF host string per entry until end of file. A
     * missing file gives an empty list.
     */
    private Vector generateHostsList() throws IOException {

        Vector list = new Vector();
        File file = new File (settingsPath, "hosts.digi");
        RandomAccessFile theFile;
        String match;

        if (file.exists()) {
            theFile = new RandomAccessFile (file, "r");
            ChatServer.getSettingsVersion (theFile);
            while (theFile.getFilePointer() < theFile.length()) {
                match = theFile.readUTF();
                list.addElement (new AllowedHost (match));
            }
            theFile.close();
            theFile = null;
        }

        return list;

    }

    /**
     * After the version header, the file holds a short mode, an int period and a boolean random
     * flag, then repeated UTF name, UTF message and int icon. Any IOException, including a missing
     * file, resets the mode to kMinutes with a one-minute period and ordered sending; entries read
     * before the error stay in the list.
     */
    private Vector generateSpamList() {

        Vector list = new Vector();
        File file = new File (settingsPath, "digipost.digi");
        RandomAccessFile theFile = null;
        String name, message;
        int icon;

        if (! file.exists()) {
            File oldFile = new File (settingsPath, "spam.digi");
            if (oldFile.exists()) oldFile.renameTo (file);
        }

        try {
            theFile = new RandomAccessFile (file, "r");
            ChatServer.getSettingsVersion (theFile);
            spamMode = theFile.readShort();
            spamPeriod = theFile.readInt();
            spamRandom = theFile.readBoolean();
            while (theFile.getFilePointer() < theFile.length()) {
                name = theFile.readUTF();
                message = theFile.readUTF();
                icon = theFile.readInt();
                list.addElement (new ChatSpam (name, message, icon));
            }
        } catch (IOException e) {
            spamMode = ChatSpam.kMinutes;
            spamPeriod = 1;
            spamRandom = false;
        } finally {
            if (theFile != null) {
                try {
                    theFile.close();
                    theFile = null;
                } catch (IOException e) {}
            }
        }

        // Applies the loaded or defaulted mode, so a defaulted load starts a spamTimer with a
        // 60,000 ms period.
        setSpamMode (spamMode, spamPeriod, spamRandom);

        return list;

    }

    /**
     * Each entry is a UTF name, int permission bits, an int byte count and that many password
     * bytes. Any IOException, including a missing file, returns the entries read so far, which may
     * be none.
     */
    private Vector generatePermissionsList() {

        Vector list = new Vector();
        File file = new File (settingsPath, "permissions.digi");
        RandomAccessFile theFile = null;
        String name;
        Password password;
        int permissions;

        try {
            theFile = new RandomAccessFile (file, "r");
            ChatServer.getSettingsVersion (theFile);
            while (theFile.getFilePointer() < theFile.length()) {
                name = theFile.readUTF();
                permissions = theFile.readInt();
                byte[] pwBytes = new byte [theFile.readInt()];
                theFile.read (pwBytes);
                password = new Password (pwBytes);
                list.addElement (new Permissions (name, password, permissions));
            }
            return list;
        } catch (IOException e) {
            return list;
        } finally {
            if (theFile != null) {
                try {
                    theFile.close();
                    theFile = null;
                } catch (IOException e) {}
            }
        }

    }

    /**
     * The file starts with the version header and a short default room index, followed by rooms
     * whose fields depend on the version. A failed read, including a missing file, sets
     * defaultRoom to 0, appends a default foyer room and marks rooms as changed so the file is
     * created on the next save.
     */
    private Vector generateRoomList() {

        Vector list = new Vector();
        File file = new File (settingsPath, "rooms.digi");
        RandomAccessFile theFile = null;
        ServerRoom newRoom;
        String name, topic, greeting;
        Password password;
        long lastVisit;
        boolean moderated = false;
        int maxUsers = 0;
        int version;
        long currentTime;

        try {

            theFile = new RandomAccessFile (file, "r");
            version = ChatServer.getSettingsVersion (theFile);
            defaultRoom = theFile.readShort();

            // Rooms from files older than version 3 have no stored lastVisit and take the load
            // time, so their expiry clock starts now.
            currentTime = System.currentTimeMillis();

            while (theFile.getFilePointer() < theFile.length()) {
                name = theFile.readUTF();
                topic = theFile.readUTF();
                // Version 5 added greeting and password, version 7 the moderated flag and version
                // 8 maxUsers.
                greeting = ((version >= 5) ? theFile.readUTF() : "");
                lastVisit = ((version >= 3) ? theFile.readLong() : currentTime);
                if (version >= 5) {
                    byte[] pwBytes = new byte [theFile.readInt()];
                    theFile.read (pwBytes);
                    password = new Password (pwBytes);
                } else {
                    password = new Password ("");
                }
                // moderated and maxUsers are declared outside the loop, so for older versions
                // every room keeps false and 0.
                if (version >= 7) moderated = theFile.readBoolean();
                if (version >= 8) maxUsers = theFile.readInt();
                newRoom = new ServerRoom (name, topic, greeting, password, this, lastVisit, moderated, null, maxUsers);
                if (roomsExpire) {
                    newRoom.timeToExpire = kTimeToExpire;
                }
                list.addElement (newRoom);
            }

        } catch (IOException e) {

            defaultRoom = 0;

            // The settings file probably doesn't exist, create a defaulted file

            newRoom = new ServerRoom ("DigiChat Foyer", "Welcome to DigiChat!", "Welcome to DigiChat!", null, this, false, null, 0);
            if (roomsExpire) {
                newRoom.timeToExpire = kTimeToExpire;
            }
            list.addElement (newRoom);
            roomsChanged = true;

        } finally {

            if (theFile != null) {
                try {
                    theFile.close();
                    theFile = null;
                } catch (IOException e) {}
            }

        }

        // Example: a stored default of 4 with only 3 rooms is out of range and becomes 0, the
        // first room.
        if ((defaultRoom < 0) || (defaultRoom >= list.size()))
            defaultRoom = 0;

        return list;

    }

    /**
     * If the userIcons directory is missing, it is created and filled from the template;
     * icons.digi then supplies a short default index and one file name per entry. If reading
     * fails, the directory is scanned instead and iconsChanged is set so the scanned list is
     * written on the next save.
     */
    private Vector generateIconList() {

        Vector list = new Vector();
        File file = new File (settingsPath, "icons.digi");
        RandomAccessFile theFile = null;
        String fileName;

        try {

            // Make sure the user icons directory exists

            File iconsDirectory = new File (resourcesPath, "userIcons");
            if (! iconsDirectory.exists()) {

                // Directory doesn't exist, create it

                try {
                    iconsDirectory.mkdirs();
                    // Get the default icons
                    File templateDirectory = new File (ChatServer.dataDir, "Template" + File.separator + "userIcons");
                    if (templateDirectory.exists()) {
                        if (ChatServer.console == null) {
                            System.out.print ("Copying default icons...");
                            FileUtility.copyFile (templateDirectory, iconsDirectory, false, null);
                            System.out.println ("done!");
                        } else {
                            new CopyDialog (ChatServer.console, "Copying default icons...", templateDirectory, iconsDirectory, false);
                        }
                    }
                } catch (IOException e) {
                    // A failure to prepare the directory is only logged, and loading continues
                    // with the settings file.
                    log ("Error creating icons directory: " + e.toString());
                }

            }

            theFile = new RandomAccessFile (file, "r");
            ChatServer.getSettingsVersion (theFile);
            defaultIcon = theFile.readShort();
            while (theFile.getFilePointer() < theFile.length()) {
                fileName = theFile.readUTF();
                list.addElement (fileName);
            }

        } catch (IOException e) {

            // Add all icons in the icons directory

            File iconsDirectory = new File (resourcesPath, "userIcons");
            String[] files = iconsDirectory.list();

            defaultIcon = 0;

            for (int i = 0; i < files.length; i++) {
                // The match ignores case, so "Smile.GIF" is included; any other extension is
                // skipped.
                String lowercase = files[i].toLowerCase();
                if (lowercase.endsWith (".gif") || lowercase.endsWith (".jpg"))
                    list.addElement (files[i]);
            }

            iconsChanged = true;

        } finally {

            if (theFile != null) {
                try {
                    theFile.close();
                    theFile = null;
                } catch (IOException e) {}
            }

        }

        // Guarantees at least one entry so that defaultIcon 0 is always a valid index.
        if (list.size() == 0) list.addElement ("icon1.gif");

        if ((defaultIcon >= list.size()) || (defaultIcon < 0))
            defaultIcon = 0;

        return list;

    }

    /**
     * Follows the icon pattern: make sure the banners directory exists, then read banners.digi as
     * UTF file name, site name and URL triples. On failure it scans the directory for GIF and JPEG
     * files and sets bannersChanged. Unlike the icon list, an empty result stays empty.
     */
    private Vector generateBannerList() {

        Vector list = new Vector();
        File file = new File (settingsPath, "banners.digi");
        RandomAccessFile theFile = null;
        String fileName, siteName, url;

        try {

            // Make sure the banners directory exists

            File bannerDirectory = new File (resourcesPath, "banners");
            if (! bannerDirectory.exists()) {

                // Directory doesn't exist, create it

                try {
                    bannerDirectory.mkdirs();
                    // Get the default banners
                    File templateDirectory = new File (ChatServer.dataDir, "Template" + File.separator + "banners");
                    if (templateDirectory.exists()) {
                        if (ChatServer.console == null) {
                            System.out.print ("Copying default banners...");
                            FileUtility.copyFile (templateDirectory, bannerDirectory, false, null);
                            System.out.println ("done!");
                        } else {
                            new CopyDialog (ChatServer.console, "Copying default banners...", templateDirectory, bannerDirectory, false);
                        }
                    }
                } catch (IOException e) {
                    log ("Error creating banners directory: " + e.toString());
                }
            }

            theFile = new RandomAccessFile (file, "r");
            ChatServer.getSettingsVersion (theFile);
            while (theFile.getFilePointer() < theFile.length()) {
                fileName = theFile.readUTF();
                siteName = theFile.readUTF();
                url = theFile.readUTF();
                list.addElement (new Banner (fileName, siteName, url, null));
            }

        } catch (IOException e) {

            File bannerDirectory = new File (resourcesPath, "banners");
            String[] files = bannerDirectory.list();

            for (int i = 0; i < files.length; i++) {
                String lowercase = files[i].toLowerCase();
                if (lowercase.endsWith (".gif") || lowercase.endsWith (".jpg")) {
                    // Scanned banners get a site name and link chosen by file name: one known
                    // sample file gets its own pair, and all others share a common pair.
                    if (lowercase.equals ("smalldogbanner.gif")) {
                        url = "http://www.sponsor.example/";
                        siteName = "Sample Sponsor Shop";
                    } else {
                        url = "http://www.chatvendor.example/";
                        siteName = "DigiChat";
                    }
                    list.addElement (new Banner (files[i], siteName, url, null));
                }
            }

            bannersChanged = true;

        } finally {

            if (theFile != null) {
                try {
                    theFile.close();
                    theFile = null;
                } catch (IOException e) {}
            }

        }

        return list;

    }

    /**
     * Queues a type 82 message on chatWriter carrying the room's current user count and the given
     * room number.
     */
    public void transmitUserCount (ServerRoom theRoom, int roomNumber) {

        Message newMessage = new Message ((byte) 82);
        newMessage.count = theRoom.userCount;
        newMessage.newRoom = roomNumber;
        chatWriter.push (newMessage);

    }

    /**
     * Each section is written only when its flag is set. It goes to a TempFile that replaces the
     * real file through swap only after a complete write, so a failure leaves the previous file in
     * place. The flag is cleared only after the swap, so a failed section is written again on the
     * next save.
     */
    public synchronized void saveSettings() throws IOException {

        File goodFile;
        TempFile theFile;
        RandomAccessFile writeFile;

        // Creates the settings directory first so every swapped file has a directory to land in.
        if (! settingsPath.exists()) settingsPath.mkdirs();

        // Save the options

        if (optionsChanged) {
            goodFile = new File (settingsPath, "options.digi");
            theFile = new TempFile (goodFile, ChatServer.tempDir, "rw");
            try {
                writeFile = theFile.getWriteFile();
                ChatServer.writeSettingsVersion (writeFile);
                // The option fields come from saveOptions, in the current layout that readOptions
                // reads back.
                saveOptions (writeFile);
                writeFile.close();
                theFile.swap();
                optionsChanged = false;
            } catch (IOException e) {
                theFile.close();
            }
        }

        // Save the guardian

        if (guardianChanged) {
            goodFile = new File (settingsPath, "guardian.digi");
            theFile = new TempFile (goodFile, ChatServer.tempDir, "rw");
            writeFile = theFile.getWriteFile();
            try {
                ChatServer.writeSettingsVersion (writeFile);
                // Layout: short mode, then pairs of UTF bad word and replacement word.
                writeFile.writeShort (guardianMode);
                for (int i = 0; i < badWordList.size(); i++) {
                    BadWord badWord = (BadWord) badWordList.elementAt (i);
                    writeFile.writeUTF (badWord.badWord);
                    writeFile.writeUTF (badWord.goodWord);
                }
                writeFile.close();
                theFile.swap();
                guardianChanged = false;
            } catch (IOException e) {
                theFile.close();
            }
        }

        // Save the rooms

        if (roomsChanged) {
            goodFile = new File (settingsPath, "rooms.digi");
            theFile = new TempFile (goodFile, ChatServer.tempDir, "rw");
            writeFile = theFile.getWriteFile();
            try {
                ChatServer.writeSettingsVersion (writeFile);
                // Matches the newest branch of generateRoomList: default index, then name, topic,
                // greeting, lastVisit, length-prefixed password, moderated and maxUsers for each
                // room.
                writeFile.writeShort (defaultRoom);
                for (int i = 0; i < roomList.size(); i++) {
                    ServerRoom room = (ServerRoom) roomList.elementAt (i);
                    // Only rooms with no parent are written; rooms that have a parent are not
                    // saved.
                    if (room.parent == null) {
                        writeFile.writeUTF (room.getName());
                        writeFile.writeUTF (room.topic);
                        writeFile.writeUTF (room.greeting);
                        writeFile.writeLong (room.lastVisit);
                        byte[] pwBytes = room.password.getBytes();
                        writeFile.writeInt (pwBytes.length);
                        writeFile.write (pwBytes);
                        writeFile.writeBoolean (room.moderated);
                        writeFile.writeInt (room.maxUsers);
                    }
                }
                writeFile.close();
                theFile.swap();
                roomsChanged = false;
            } catch (IOException e) {
                theFile.close();
            }
        }

        // Save the icons

        if (iconsChanged) {
            goodFile = new File (settingsPath, "icons.digi");
            theFile = new TempFile (goodFile, ChatServer.tempDir, "rw");
            writeFile = theFile.getWriteFile();
            try {
                ChatServer.writeSettingsVersion (writeFile);
                // Matches generateIconList: short default index, then one UTF file name per icon.
                writeFile.writeShort (defaultIcon);
                for (int i = 0; i < iconList.size(); i++) {
                    String icon = (String) iconList.elementAt (i);
                    writeFile.writeUTF (icon);
                }
                writeFile.close();
                theFile.swap();
                iconsChanged = false;
            } catch (IOException e) {
                theFile.close();
            }
        }

        // Save the banners

        if (bannersChanged) {
            goodFile = new File (settingsPath, "banners.digi");
            theFile = new TempFile (goodFile, ChatServer.tempDir, "rw");
            writeFile = theFile.getWriteFile();
            try {
                ChatServer.writeSettingsVersion (writeFile);
                for (int i = 0; i < bannerList.size(); i++) {
                    Banner banner = (Banner) bannerList.elementAt (i);
                    writeFile.writeUTF (banner.fileName);
                    writeFile.writeUTF (banner.siteName);
                    writeFile.writeUTF (banner.url);
                }
                writeFile.close();
                theFile.swap();
                bannersChanged = false;
            } catch (IOException e) {
                theFile.close();
            }
        }

        // Save the digigram

        if (spamChanged) {
            goodFile = new File (settingsPath, "digipost.digi");
            theFile = new TempFile (goodFile, ChatServer.tempDir, "rw");
            writeFile = theFile.getWriteFile();
            try {
                ChatServer.writeSettingsVersion (writeFile);
                // Same field order that generateSpamList reads back.
                writeFile.writeShort (spamMode);
                writeFile.writeInt (spamPeriod);
                writeFile.writeBoolean (spamRandom);
                for (int i = 0; i < spamList.size(); i++) {
                    ChatSpam spam = (ChatSpam) spamList.elementAt (i);
                    writeFile.writeUTF (spam.name);
                    writeFile.writeUTF (spam.message);
                    writeFile.writeInt (spam.icon);
                }
                writeFile.close();
                theFile.swap();
                spamChanged = false;
            } catch (IOException e) {
                theFile.close();
            }
        }

        // Save the Allow/Deny list

        if (allowDenyChanged) {
            goodFile = new File (settingsPath, "access.digi");
            theFile = new TempFile (goodFile, ChatServer.tempDir, "rw");
            writeFile = theFile.getWriteFile();
            try {
                ChatServer.writeSettingsVersion (writeFile);
                for (int i = 0; i < allowDenyList.size(); i++) {
                    AllowDeny access = (AllowDeny) allowDenyList.elementAt (i);
                    writeFile.writeUTF (access.host);
                    writeFile.writeBoolean (access.allow);
                }
                writeFile.close();
                theFile.swap();
                allowDenyChanged = false;
            } catch (IOException e) {
                theFile.close();
            }
        }

        // Save the hosts list

        if (hostsChanged) {
            goodFile = new File (settingsPath, "hosts.digi");
            theFile = new TempFile (goodFile, ChatServer.tempDir, "rw");
            writeFile = theFile.getWriteFile();
            try {
                ChatServer.writeSettingsVersion (writeFile);
                for (int i = 0; i < hostsList.size(); i++) {
                    AllowedHost access = (AllowedHost) hostsList.elementAt (i);
                    writeFile.writeUTF (access.host);
                }
                writeFile.close();
                theFile.swap();
                hostsChanged = false;
            } catch (IOException e) {
                theFile.close();
            }
        }

        // Save the permissions list

        if (permissionsChanged) {
            goodFile = new File (settingsPath, "permissions.digi");
            theFile = new TempFile (goodFile, ChatServer.tempDir, "rw");
            writeFile = theFile.getWriteFile();
            try {
                ChatServer.writeSettingsVersion (writeFile);
                for (int i = 0; i < permissionsList.size(); i++) {
                    Permissions item = (Permissions) permissionsList.elementAt (i);
                    // Matches generatePermissionsList: name, permission bits, then password length
                    // and bytes.
                    writeFile.writeUTF (item.name);
                    writeFile.writeInt (item.permissions);
                    byte[] pwBytes = item.password.getBytes();
                    writeFile.writeInt (pwBytes.length);
                    writeFile.write (pwBytes);
                }
                writeFile.close();
                theFile.swap();
                permissionsChanged = false;
            } catch (IOException e) {
                theFile.close();
            }
        }

    }

    /**
     * Writes the port and site name as an int followed by a UTF string, in that order.
     */
    public void saveInfo (RandomAccessFile file) throws IOException {

        file.writeInt (port);
        file.writeUTF (siteName);

    }

    /**
     * Reads the options file and converts older layouts to the flag word. Version 16 files carry
     * an extra string after the flags that is read and discarded. The file is closed even when a
     * read fails, and the exception still propagates.
     */
    public void readOptions (File file) throws IOException {

        RandomAccessFile theFile = new RandomAccessFile (file, "r");
        try {
            int version = ChatServer.getSettingsVersion (theFile);
            boolean acceptConnections, keepTranscript;

            if (version >= 9) {
                flags = theFile.readInt();
                if (version == 16) {
                    theFile.readUTF();  // Throw it away
                }
            } else {
                flags = 0;
                acceptConnections = theFile.readBoolean();
                keepTranscript = theFile.readBoolean();
                // Example: an older file with acceptConnections true and keepTranscript false
                // yields flags 1.
                if (acceptConnections) flags |= 1;
                if (keepTranscript) flags |= 2;
            }

            logoLink = theFile.readUTF();
            if (version < 2) {
                // Files older than version 2 store the password as a string. Setting
                // optionsChanged makes the next save rewrite it in the length-prefixed byte form.
                password = new Password (theFile.readUTF());
                optionsChanged = true;
            } else {
                byte[] pwBytes = new byte [theFile.readInt()];
                theFile.read (pwBytes);
                password = new Password (pwBytes);
            }
        } finally {
            theFile.close();
        }

    }

    /**
     * Always writes the current layout, so options read through a legacy branch of readOptions are
     * upgraded on the next save.
     */
    public void saveOptions (RandomAccessFile file) throws IOException {

        file.writeInt (flags);
        file.writeUTF (logoLink);
        byte[] pwBytes = password.getBytes();
        file.writeInt (pwBytes.length);
        file.write (pwBytes);

    }

    /**
     * Returns false when the name is taken. With checkAll set, names in permissionsList count as
     * taken too. All comparisons ignore case, so "Guest" clashes with "guest".
     */
    public boolean checkName (BaseConnection connection, String name, boolean checkAll) {

        Connection otherConnection;
        Permissions permission;

        if (checkAll) {

            Enumeration e = permissionsList.elements();

            while (e.hasMoreElements()) {
                permission = (Permissions) e.nextElement();
                if (name.equalsIgnoreCase (permission.name)) return false;
            }

        }

        Enumeration e = connections.elements();

        while (e.hasMoreElements()) {
            otherConnection = (Connection) e.nextElement();
            // The asking connection is skipped so that a user can keep a name it already holds.
            if ((otherConnection != connection) &&
                    (name.equalsIgnoreCase (otherConnection.name))) return false;
        }

        return true;

    }

    /**
     * Marks rooms as changed and closes the room at index; this method does not itself remove the
     * entry from roomList.
     */
    protected void removeRoom (int index) {

        roomsChanged = true;
        ServerRoom oldRoom = (ServerRoom) roomList.elementAt (index);
        oldRoom.close();

    }

    // ------------------------------------------------
    //  Callback Methods
    // ------------------------------------------------

    public void callback (Object sender, Object results) {

        if (sender == roomsTimer) {

            long currentTime = System.currentTimeMillis();
            ServerRoom room;

            // Holding the roomList lock keeps other code synchronized on the list out while
            // indexes shift during closing.
            synchronized (roomList) {

               for (int i = 0; i < roomList.size(); i++) {
                    room = (ServerRoom) roomList.elementAt (i);
                    // A room closes only when it is not the default room, has an expiry, has been
                    // idle at least that long and has no users. Example: with a 30-day expiry, a
                    // room last visited 31 days ago with no users is closed, and the same room
                    // with one user stays open.
                    if ((i != defaultRoom) &&
                            (room.timeToExpire != 0) &&
                            ((currentTime - room.lastVisit) >= room.timeToExpire) &&
                            (room.userCount == 0)) {
                        room.close();
                        i--;	// the next room has moved into slot i
                    }
                }

                // On every tick a type 50 message naming the default room is pushed, and rooms are
                // marked changed so the next save records lastVisit times, whether or not any room
                // closed.
                Message message = new Message ((byte) 50);
                message.itemNumber = defaultRoom;
                roomsChanged = true;
                chatWriter.push (message);

            }

        } else if ((sender == spamTimer) && (connections.size() > 0)) {

            // Ticks that arrive while no one is connected send nothing and leave nextSpam
            // unchanged.
            synchronized (spamList) {

                int spamCount = spamList.size();

                // An empty spamList makes the modulo or elementAt throw. The exception is
                // swallowed, so that tick sends nothing.
                try {

                    ChatSpam spam;

                    if (spamRandom) {
                        // Random mode draws without repeats: with three messages it picks from 3,
                        // then from the 2 left, then takes the last one, then refills from
                        // spamList.
                        if (unusedSpamList.isEmpty()) {
                            unusedSpamList = (Vector) spamList.clone();
                        }
                        nextSpam = Math.abs (random.nextInt()) % unusedSpamList.size();
                        spam = (ChatSpam) unusedSpamList.elementAt (nextSpam);
                        unusedSpamList.removeElementAt (nextSpam++);
                    } else {
                        // Ordered mode wraps around: with three messages the indexes run 0, 1, 2,
                        // 0, and an index left over from a longer list restarts at 0.
                        if (nextSpam >= spamCount) nextSpam = 0;
                        spam = (ChatSpam) spamList.elementAt (nextSpam++);
                    }

                    // Each message is queued as type 11 with the entry's sender name, text and
                    // icon.
                    Message spamMessage = new Message ((byte) 11);
                    spamMessage.message = spam.message;
                    spamMessage.name = spam.name;
                    spamMessage.icon = spam.icon;
                    chatWriter.push (spamMessage);

                } catch (Exception e) {}

            }

        }


    }

}
