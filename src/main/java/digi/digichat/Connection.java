/*
 * Serves one chat client socket for a chat site: it decodes incoming messages, runs the login
 * handshake, moves users between rooms and applies ChatMaster edits to the site's shared lists.
 * decode dispatches by message type, either to a process method or by changing a ChatSite list or
 * flag, setting the matching changed flag and passing the message to chatSite.chatWriter.
 * processLogin must succeed before moveToRoom is used, because it sets name, icon and status and
 * then sends every list the client needs. room, status, icon and logInComplete are read by other
 * Connection objects while they send user lists, log output and icon changes.
 */
package digi.digichat;

import digi.awt.Banner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A BaseConnection subclass that keeps the site and room state for one user; type numbers it does
 * not handle go to BaseConnection.decode.
 */
class Connection extends BaseConnection {
  // attributes
  private ChatSite chatSite;
  /**
   * Index into chatSite.roomList of the user's current room; -2 means no room, both before the
   * first move and during moveToRoom.
   */
  protected int room = -2;
  /**
   * Bit 1 marks a ChatMaster login, bit 4 comes from permission bit 0x1000 and bit 2 from
   * permission bit 0x2000; the whole value is sent to clients with each user entry.
   */
  protected int status = 0;
  /**
   * Index into chatSite.iconList; processRemoveIcon shifts it when a lower icon is removed.
   */
  protected int icon;
  /**
   * Set only at the end of a successful processLogin; transmitUsers skips users without it, and
   * processLogout uses it so a room count is lowered only once.
   */
  protected boolean logInComplete;
  /**
   * True when the ChatMaster login password matched the site password, which grants the full
   * permission mask.
   */
  protected boolean headChatMaster;
  /**
   * The permissionsList entry whose name matched at ChatMaster login, or null; processChangeName
   * renames it in place.
   */
  protected Permissions permissions;
  
  public Connection(Socket socket, ChatSite chatSite)
      throws IOException {
    super(socket,chatSite);
    this.chatSite = chatSite;
  }

  /**
   * The new message is already addressed to the room the user is in now.
   */
  public Message createMessage() {
    Message m = new Message();
    m.toRoom = room;
    return m;
  }
  
  /**
   * Builds a text table of rooms and sends it back as a type 100 message. A wildcard of "*" lists
   * every room, "lob*" lists rooms whose names start with "lob", and any other value must match a
   * name exactly. With countOnly set, rooms whose userCount is zero or less are left out.
   */
  protected void processListRooms(String wildcard, boolean countOnly) {
    ServerRoom list[];
    boolean all = false;
    boolean truncate = false;
    
    if (wildcard.equals("*"))
      all = true;
    else if (wildcard.endsWith("*")) {
      truncate = true;
      wildcard = wildcard.substring(0,wildcard.length() - 1);
    }
    
    StringBuffer sb = new StringBuffer(256);
    // Copies the list under the roomList lock so that rooms added while the table is built cannot
    // shift the indexes being read.
    synchronized(chatSite.roomList) {
      list = new ServerRoom[chatSite.roomList.size()];
      chatSite.roomList.copyInto(list);
    }
    sb.append("RoomID\t#Users\tName");
    sb.append(newLine);
    sb.append("--------------------------------------------");
    sb.append(newLine);
    for (int i=0; i < list.length; i++) {
      // The RoomID column is the index in the copied array, the same index used in room switch
      // messages.
      if (countOnly && list[i].userCount <= 0)
        continue;
      
      String name = list[i].getName();
      // A room stays only if all rooms are wanted, its name equals the pattern, or a trailing '*'
      // was given and the name starts with the trimmed prefix.
      if (!(all) && !(name.equals(wildcard)) && 
          !(name.startsWith(wildcard) && truncate))
        continue;
      
      sb.append(String.valueOf(i));
      sb.append("\t\t");
      sb.append(String.valueOf(list[i].userCount));
      sb.append("\t\t");
      sb.append(name);
      sb.append(newLine);
    }
    Message m = new Message((byte) 100);
    m.message = sb.toString();
    sendMessage(m);
  }
  
  public void decode(Message m) throws IOException {
    switch(m.type) {
      // There is no break, so the case sets the ChatMaster bit and then falls through to the same
      // login handling as types 1 and 10.
      case 30:
        // ChatMaster login
        status = 1;
      case 1:
      case 10:
        processLogin(m);
        break;

      case 5:
      case 12:
        chatSite.chatWriter.push(m);
        // monitor option
        if((chatSite.getOptionFlags() & 2) != 0)
          log(m.message);
        break;
            
      case 6:
      case 7:
      case 8:
      case 11:
      case 31:
      case 45:
        chatSite.chatWriter.push(m);
        break;

      case 4:
        processChangeName(m);
        break;
        
      case 2:
        processSwitchRooms(m);
        break;  

      // guardianChanged is set only when the mode really differs; the message is passed on only
      // while the admin site's guardian mode is not 3.
      case 43:
        chatSite.guardianChanged |= 
          (chatSite.guardianMode != m.status);
        chatSite.guardianMode = (int)m.status;
        if(ChatServer.adminSite.guardianMode != 3)
          chatSite.chatWriter.push(m);
        break;

      case 42:
        chatSite.chatWriter.push(m);
        chatSite.logoLink = m.url;
        chatSite.optionsChanged = true;
        break;

      // Example: site flags 0x0301 and requested 0x0000 give 0x0300. The value differs, so the
      // change is logged, and because bit 1 went from 1 to 0 the "No longer accepting" line is
      // written as well.
      case 41:
        // the high byte of the option flags cannot be changed by a ChatMaster
        m.flags = (m.flags & ~0xFF00) | (chatSite.getOptionFlags() & 0xFF00);
        if(m.flags != chatSite.getOptionFlags()) {
          chatSite.log("Site options flags changed by ChatMaster. " +
              Integer.toBinaryString(chatSite.getOptionFlags()) + " " + 
              Integer.toBinaryString(m.flags));
          if((chatSite.getOptionFlags() & 1) !=
              (m.flags & 1))
            if ((m.flags & 1) == 0)
              chatSite.log("No longer accepting new client connections.");
            else	
              chatSite.log("Now accepting client connections.");
          chatSite.setOptionFlags(m.flags);
        }
        // The message goes to chatWriter even when the flags are unchanged.
        chatSite.chatWriter.push(m);

        chatSite.optionsChanged = true;
        break;

      case 52:
        processChangePassword(m);
        break;
      
      case 46:
        chatSite.iconsChanged = true;
        chatSite.iconList.addElement(m.name);
        chatSite.chatWriter.push(m);
        break;

      case 47:
        processRemoveIcon(m);
        break;

      // Replaces the icon file name at itemNumber; an index out of range throws from
      // Vector.setElementAt.
      case 48:
        chatSite.iconsChanged = true;
        chatSite.iconList.setElementAt(m.name,m.itemNumber);
        chatSite.chatWriter.push(m);
        break;

      // iconsChanged is set only when the default icon index really differs.
      case 51:
        chatSite.chatWriter.push(m);
        chatSite.iconsChanged |= 
            (chatSite.defaultIcon != m.itemNumber);
        chatSite.defaultIcon = m.itemNumber;
        break;

      // roomsChanged is set only when the default room index really differs.
      case 50:
        chatSite.chatWriter.push(m);
        chatSite.roomsChanged |= 
            (chatSite.defaultRoom != m.itemNumber);
        chatSite.defaultRoom = m.itemNumber;
        break;

      case 101:
        // Any flags value above zero asks for rooms that have users in them.
        processListRooms(m.name,m.flags > 0);
        break;

      case 34:
        processChangeBanner(m);
        break;

      case 32:
        chatSite.bannersChanged = true;
        chatSite.bannerList.addElement(
          new Banner(m.name,m.message,m.url,null));
        chatSite.chatWriter.push(m);
        break;

      case 33:
        chatSite.bannersChanged = true;
        chatSite.bannerList.removeElementAt(m.itemNumber);
        chatSite.chatWriter.push(m);
        break;
      
      // Flag 0x100 makes the new room moderated, and flag bit 1 also makes itemNumber the default
      // room. New rooms get the expiry time only while chatSite.roomsExpire is set.
      case 35:
        chatSite.roomsChanged = true;
        // the upper 16 bits of count hold the maximum number of users
        ServerRoom newRoom = new ServerRoom(
            m.name,m.topic,m.message,m.password,chatSite,
            (m.flags & 0x100) != 0,
            null,m.count >>> 16);
        if(chatSite.roomsExpire)
          newRoom.timeToExpire = ChatSite.kTimeToExpire;
        chatSite.roomList.addElement(newRoom);
        chatSite.chatWriter.push(m);
        if((m.flags & 1) != 0)
          chatSite.defaultRoom = m.itemNumber;
        break;

      // A room that had a parent is detached first: it leaves the parent's children, gets its own
      // expiry time (0 when rooms do not expire) and an empty child list, so it becomes a
      // standalone room.
      case 37:
        chatSite.roomsChanged = true;
        ServerRoom changedRoom = (ServerRoom)chatSite.roomList.elementAt(m.itemNumber);
        if(changedRoom.parent != null) {
          changedRoom.parent.children.removeElement(changedRoom);
          changedRoom.parent = null;
          changedRoom.timeToExpire = chatSite.roomsExpire ? ChatSite.kTimeToExpire : 0;
          changedRoom.children = new Vector<ServerRoom>();
        }
        changedRoom.setName(m.name);
        changedRoom.topic = m.topic;
        changedRoom.password = m.password;
        changedRoom.moderated = (m.flags & 0x100) != 0;
        changedRoom.maxUsers = m.count >>> 16;
        chatSite.chatWriter.push(m);
        break;
	      
      case 36:
        chatSite.removeRoom(m.itemNumber);
        break;

      // The new entry is added to both spamList and unusedSpamList under the spamList lock, so
      // code that locks spamList sees the two lists change together.
      case 55:
        chatSite.spamChanged = true;
        ChatSpam spam = new ChatSpam(m.name,m.message,m.icon);
        synchronized(chatSite.spamList) {
          chatSite.spamList.addElement(spam);
          chatSite.unusedSpamList.addElement(spam);
        }
        chatSite.chatWriter.push(m);
        break;

      // An index out of range throws from elementAt before anything is removed; it is caught, the
      // message is not passed on, and the stack trace is printed only in debug mode.
      case 56:
        try {
          chatSite.spamChanged = true;
          synchronized(chatSite.spamList) {
            Object temp = chatSite.spamList.elementAt(m.itemNumber);
            chatSite.spamList.removeElementAt(m.itemNumber);
            chatSite.unusedSpamList.removeElement(temp);
            // Keeps nextSpam on the same next entry: with nextSpam 3, removing entry 1 moves it to
            // 2, while removing entry 5 leaves it at 3.
            if (m.itemNumber < chatSite.nextSpam )
              chatSite.nextSpam--;
          }
          chatSite.chatWriter.push(m);
        }
        catch(ArrayIndexOutOfBoundsException e) {
          if (ChatServer.debug) e.printStackTrace();
        }
        break;

      case 57:
        chatSite.spamChanged = true;
        synchronized(chatSite.spamList) {
          spam = (ChatSpam)chatSite.spamList.elementAt(m.itemNumber);
          spam.name = m.name;
          spam.message = m.message;
          spam.icon = m.icon;
        }  
        chatSite.chatWriter.push(m);
        break;
        
      case 58:
        chatSite.spamChanged = true;
        chatSite.setSpamMode((int)m.status, m.count, m.flags > 0);
        chatSite.chatWriter.push(m);
        break;
	      
      case 93:
        chatSite.hostsChanged = true;
        chatSite.hostsList.addElement(new AllowedHost(m.name));
        chatSite.chatWriter.push(m);
        break;
      
      // Clearing the cached address makes processLogin resolve the new host name the next time it
      // checks this entry.
      case 94:
        chatSite.hostsChanged = true;
        AllowedHost host = (AllowedHost)
            chatSite.hostsList.elementAt(m.itemNumber);
        host.host = m.name;
        host.address = null;
        chatSite.chatWriter.push(m);
        break;

      case 95:
        chatSite.hostsChanged = true;
        chatSite.hostsList.removeElementAt(m.itemNumber);
        chatSite.chatWriter.push(m);
        break;
		    
      // flags above zero mark the entry as allow; only deny entries are tested during a client
      // login.
      case 90:
        chatSite.allowDenyChanged = true;
        chatSite.allowDenyList.addElement(new 
          AllowDeny(m.name,m.flags > 0));
        chatSite.chatWriter.push(m);
        break;
		    
      case 91:
        chatSite.allowDenyChanged = true;
        chatSite.allowDenyList.setElementAt(new
          AllowDeny(m.name,m.flags > 0),m.itemNumber);
        chatSite.chatWriter.push(m);
        break;
		    
      case 92:
        chatSite.allowDenyChanged = true;
        chatSite.allowDenyList.removeElementAt(m.itemNumber);
        chatSite.chatWriter.push(m);
        break;

      case 70:
        chatSite.permissionsChanged = true;
        chatSite.permissionsList.addElement(new
          Permissions(m.name,m.password,m.flags));
        chatSite.chatWriter.push(m);
        break;

      case 71:
        chatSite.permissionsChanged = true;
        chatSite.permissionsList.setElementAt(new 
          Permissions(m.name,m.password,m.flags),m.itemNumber);
        chatSite.chatWriter.push(m);
        break;
		    
      case 72:
        chatSite.permissionsChanged = true;
        chatSite.permissionsList.removeElementAt(m.itemNumber);
        chatSite.chatWriter.push(m);
        break;

      default:
        super.decode(m);
    }
  }

  /**
   * Writes only while room is a valid index, so log calls made before the user enters a room, such
   * as during login, write nothing.
   */
  public void log(String message) {
    if(room >= 0 && room < chatSite.roomList.size())
      ((ServerRoom)chatSite.roomList.elementAt(room)).log(message,this);
  }

  /**
   * Runs the login checks in order and stops at the first failure: base login, license limits,
   * allowed embedding hosts, then ChatMaster password or client deny list, then the name check. On
   * success it sends the site name, the lists, and a final type 83 message with the starting room,
   * and returns true. Each rejection sends a shutdown or failure message and returns false.
   * moveToRoom is not called from here, so room stays -2.
   */
  public boolean processLogin(Message m)
      throws IOException {
    if(!super.processLogin(m,m.name))
      return false;
    
    if((chatSite.getOptionFlags() & 4) != 0)
      socket.setSoTimeout(0);
    
    // The connection is refused when this site's position in ChatServer.sites is at or above the
    // licensed count (-1 means no limit) or the expiry date has passed; the shutdown message also
    // goes to chatWriter.
    if( (ChatServer.licenses != -1 && 
        ChatServer.sites.indexOf(chatSite) >= ChatServer.licenses) ||
        (ChatServer.expires != null && 
         new Date().after(ChatServer.expires))) {
      if(ChatServer.console != null) ChatServer.console.statusPanel.updateExpires();
      Message shutdown = new Message((byte) 31);
      shutdown.message = "You have been disconnected from this DigiChat Server " +
          "because the host's license has expired or been exceeded.";
      sendMessage(shutdown);
      chatSite.chatWriter.push(shutdown);
      return false;
    }   
    
    // When hosts are listed, m.url must equal one host's resolved name (case ignored) or its
    // address. Each address is resolved once and cached in host.address, and a name that cannot be
    // resolved is logged and skipped.
    if(m.url != null && m.url.length() > 0 && chatSite.hostsList.size() > 0) {
      AllowedHost host;
      boolean allow = false;
      for(int i=0; i < chatSite.hostsList.size(); i++) {
        host = (AllowedHost)chatSite.hostsList.elementAt(i);
        try {
          if(host.address == null)
            host.address = InetAddress.getByName(host.host);
          if(m.url.equalsIgnoreCase(host.address.getHostName()) || 
              m.url.equals(host.address.getHostAddress())) {
            allow = true;
            break;
          }
        }
        catch(UnknownHostException e) {
          log(e.toString());
        }
      }
      if(!allow) {
        Message shutdown = new Message((byte) 31);
        shutdown.message = "A connection to the DigiChat Server could not be established. " +
            " Please contact the site's administrator.";
        sendMessage(shutdown);
        return false;
      }
    }
   
    Permissions user;
    // The first permissions entry whose name matches, case ignored, decides. The head password
    // succeeds even without an entry; otherwise the entry's password must match, and a name with
    // no entry fails. A matched entry sets permissions and status bits even if its password is
    // wrong.
    if((status & 1) != 0) {
      socket.setSoTimeout(0);    
    
      headChatMaster = m.password.equals(chatSite.password);
      boolean noError = headChatMaster;
      Enumeration elements = chatSite.permissionsList.elements();
      while(elements.hasMoreElements()) {
        user = (Permissions)elements.nextElement();
        if(!m.name.equalsIgnoreCase(user.name))
          continue;
        
        noError = headChatMaster || m.password.equals(user.password);
        permissions = user;
        if((permissions.permissions & 0x1000) != 0)
          status |= 4;
        if((permissions.permissions & 0x2000) != 0)
          status |= 2;
        break;
      }
      if(!noError) {
        Message shutdown = new Message((byte) 85);
        shutdown.message = "Login failed.  Please make sure you are using the correct password" +
          " and nickname.";
        sendMessage(shutdown);
        return false;
      }
    }
    else {         
      // Option flag bit 1 must be set for ordinary clients to get in; ChatMasters are not subject
      // to it.
      if((chatSite.getOptionFlags() & 1) == 0) {
        Message shutdown = new Message((byte) 85);
        shutdown.message = "This DigiChat site is not currently accepting" +
            " new connections.";
        sendMessage(shutdown);
        return false;
      }
      String host = getHost();
    
      boolean noError = true;
      AllowDeny allowDeny;
      Enumeration elements = chatSite.allowDenyList.elements();
      while(elements.hasMoreElements()) {
        allowDeny = (AllowDeny)elements.nextElement();
        if(allowDeny.allow)
          continue;
        // reject this user
        if(host.indexOf(allowDeny.host) >= 0) {
          noError = false;
          break;
        }
      }

      if(!noError) {
        Message shutdown = new Message((byte) 85);
        shutdown.message = "You are not allowed to access this DigiChat site.";
        sendMessage(shutdown);
        return false;
      }
    }   

    Message hostInfo = new Message((byte) 86);
    hostInfo.name = chatSite.siteName;
    sendMessage(hostInfo);

    // The last argument makes the name check apply only to non-ChatMaster logins.
    if(!chatSite.checkName(this, m.name, (status & 1) == 0)) {
      // exit immediately
      Message shutdown = new Message((byte) 85);
      shutdown.message = "The name \"" + m.name +
        "\" is reserved or in use by another user.  Please choose another" +
        " and login again.";
      sendMessage(shutdown);
      return false;
    }
    name = m.name;


    // Index 0 and any index out of range both fall back to the site's default icon.
    if(m.icon > 0 && m.icon < chatSite.iconList.size())
      icon = m.icon;
    else
      icon = chatSite.defaultIcon;

    // A default room outside the list falls back to room 0, so at least one room must exist.
    int myRoom = chatSite.defaultRoom;
    if(myRoom < 0 || myRoom >= chatSite.roomList.size())
      myRoom = 0;

    // Only ChatMasters receive the site options, the default icon and room, their permission mask
    // and the admin lists.
    if((status & 1) != 0) {
      Message option = new Message((byte) 41);
      option.flags = chatSite.getOptionFlags();
      sendMessage(option);

      option = new Message((byte) 51);
      option.itemNumber = chatSite.defaultIcon;
      sendMessage(option);

      option = new Message((byte) 50);
      option.itemNumber = myRoom;
      sendMessage(option);

      option = new Message((byte) 73);
      if(permissions != null && !headChatMaster)
        option.flags = permissions.permissions;
      else
        option.flags = -12289;
      sendMessage(option);

      transmitSpam();
      transmitAllowDeny();
      transmitAllowedHosts();
      transmitPermissions();
    }
    transmitBadWords();

    transmitRooms();
    transmitIcons();
    transmitBanners();

    // Decides whether rooms with a password may be chosen from the room name the client requested.
    ServerRoom r = (ServerRoom)chatSite.roomList.elementAt(myRoom);
    boolean defaultRoomOpen = r.password.isEmpty();

    // counter follows each room's index; if no name matches, myRoom keeps the default room.
    if(m.message != null && m.message.length() > 0) {
      // attempt to find the room specified in the message buffer
      // this will be set to the default room if it is not found, or if it has a password
      // while the default room has none
      Enumeration elements = chatSite.roomList.elements();
      int counter = 0;
      while(elements.hasMoreElements()) {
        r = (ServerRoom)elements.nextElement();
        if( (defaultRoomOpen && !r.password.isEmpty()) || 
            !m.message.equals(r.getName())) { 
          counter++;
          continue;
        }
        // we are moving to the room requested
        myRoom = counter;
        break;
      }
    }	  

    Message primary = new Message((byte) 83);
    // The client gets the site's guardian mode ORed with the admin site's mode.
    primary.status = chatSite.guardianMode | 
        ChatServer.adminSite.guardianMode;
    primary.newRoom = myRoom;
    primary.icon = icon;
    primary.url = chatSite.logoLink;
    primary.toUser = ID;
    if(ChatServer.regInfo.serialNumber == 0) {
      primary.name = "Unregistered Demo";
    }
    else {
      primary.name = ChatServer.regInfo.name;
    }
    // Set before the final message, so from here other connections list this user as logged in.
    logInComplete = true;
    sendMessage(primary);
    return true;
  }

  /**
   * A missing message or one of another type is replaced by a type 9 message from this user with
   * an empty text. The room count is lowered and the new count sent only if login had completed
   * and the user is in a room. Clearing logInComplete makes a repeated call skip the decrement.
   */
  public void processLogout(Message m) {
    super.processLogout(m);
    
    if(m == null || m.type != 9) {
      m = new Message((byte) 9);
      m.fromUser = ID;
      m.toRoom = room;
      m.message = "";
    }
    
    chatSite.chatWriter.push(m);
    
    if(logInComplete && room >= 0) {
      logInComplete = false;
      ServerRoom r = (ServerRoom)chatSite.roomList.elementAt(room);
      synchronized (r) { r.userCount--; }
      Message count = new Message((byte) 82);
      count.count = r.userCount;
      count.newRoom = room;
      chatSite.chatWriter.push(count);
    }

    if((chatSite.getOptionFlags() & 2) != 0) 
      log(m.message + " (This user has left DigiChat)");
  }

  /**
   * A change that only alters letter case skips the reserved or in-use check; a refused name gets
   * a type 54 reply and nothing else changes. A new name also renames the user's permissions entry
   * and sends it as a type 71 update with its list index. The icon is updated and the message
   * passed on even when the name is the same.
   */
  private void processChangeName(Message m) 
      throws IOException {
    if(!name.equals(m.name)) {
      boolean noError = true;
      if(!name.equalsIgnoreCase(m.name))
        noError = chatSite.checkName(this,m.name,true);
      
      if(!noError) {
        sendMessage(new Message((byte) 54));
        return;
      }
      
      name = m.name;
      if((chatSite.getOptionFlags() & 2) != 0)
        log("(This user is now known as " + m.name + ")");

      if(permissions != null) {
        int pos;
        pos = chatSite.permissionsList.indexOf(permissions);
        if(pos >= 0) {
          permissions.name = m.name;
          chatSite.permissionsChanged = true;
          Message perm = new Message((byte) 71);
          perm.password = permissions.password;
          perm.name = permissions.name;
          perm.flags = permissions.permissions;
          perm.itemNumber = pos;
          chatSite.chatWriter.push(perm);
        }
      }
    }
    icon = m.icon;
    chatSite.chatWriter.push(m);
  }

  /**
   * Enters the requested room or, when it is full, an overflow room. A full room is replaced by
   * its parent if it has one, then by the first child with spare room, and only if none has room
   * is a new room spawned from it, added to the list and announced with a type 35 message. The
   * index actually used is sent to this client, the count raised and user lists sent, and finally
   * this user's own entry is passed on with flags 1.
   */
  protected void moveToRoom(int roomNumber) 
      throws IOException {

    // Marks the user as in no room while the move runs, so log and other checks on room do not use
    // the old room.
    room = -2;
    ServerRoom r = (ServerRoom)chatSite.roomList.elementAt(roomNumber);
    if(r.maxUsers > 0 && r.userCount >= r.maxUsers) {
      
      if (r.parent != null)
        r = r.parent;
      
      boolean noSpawn = false;
      if (r.children != null) {
        Enumeration elements = r.children.elements();
        ServerRoom child;
        while(elements.hasMoreElements()) {
          child = (ServerRoom)elements.nextElement();
          // Children with a maxUsers of 0 are never chosen, even though a zero limit means
          // unlimited for the room itself.
          if (child.maxUsers > 0 && child.userCount < child.maxUsers ) {
            noSpawn = true;
            r = child;
            break;
          }
        }
      }

      if(!noSpawn) {
        synchronized(chatSite.roomList) { 
          r = r.spawnRoom();
          chatSite.roomList.addElement(r);
        }
        Message spawn = new Message((byte) 35);
        spawn.name = r.getName();
        spawn.topic = r.topic;
        // Packs the limit into the upper 16 bits: maxUsers 25 with userCount 3 gives 25 * 65536 +
        // 3 = 1638403.
        spawn.count = r.userCount + (r.maxUsers << 16);
        spawn.password = r.password;
        if(r.moderated)
          spawn.flags = 256;
        chatSite.chatWriter.push(spawn);
      }
    }
    // The room may have been replaced by a parent, child or spawned room, so the index is looked
    // up again.
    roomNumber = chatSite.roomList.indexOf(r);

    Message theMessage = new Message((byte) 88);
    theMessage.newRoom = roomNumber;
    sendMessage(theMessage);

    if((chatSite.getOptionFlags() & 2) != 0)
      r.log("(This user has entered " + r.getName() + ")",this);

    room = roomNumber;
    synchronized (r) { r.userCount++; }
    r.lastVisit = System.currentTimeMillis();
    
    chatSite.transmitUserCount(r,roomNumber);
    transmitUsers(roomNumber);
  
    theMessage = new Message((byte) 80);
    InetAddress clientIP = socket.getInetAddress();
    theMessage.status = status;
    theMessage.url = clientIP.getHostAddress();
    theMessage.message = clientIP.getHostName();
    theMessage.name = this.name;
    theMessage.clientID = this.ID;
    theMessage.icon = this.icon;
    theMessage.toRoom = this.room;
    theMessage.flags = 1;
    chatSite.chatWriter.push(theMessage);
  }

  /**
   * The old room's count is lowered only after the new room is entered, and m.newRoom is rewritten
   * to the room actually joined, which differs from the request when that room was full.
   */
  private void processSwitchRooms(Message m) 
      throws IOException {             
    if (room == m.newRoom )
      return;
    else {                  
      int oldRoom = room;
      moveToRoom(m.newRoom);
      ServerRoom r = (ServerRoom)chatSite.roomList.elementAt(room);
      if (oldRoom >= 0) {
        ServerRoom oldRoomObject = 
          (ServerRoom)chatSite.roomList.elementAt(oldRoom);

        if((chatSite.getOptionFlags() & 2) != 0)
          oldRoomObject.log(
            m.message + " (This user has moved to " + r.getName() + ")",this);
        synchronized (oldRoomObject) { oldRoomObject.userCount--; }
        chatSite.transmitUserCount(oldRoomObject,oldRoom);
      }
      m.newRoom = room;
      chatSite.chatWriter.push(m);
    }
  }

  private void processChangeBanner(Message m) {  
    chatSite.bannersChanged = true;
    Banner newBanner = new Banner(m.name,m.message,m.url,null);
    chatSite.chatWriter.push(m);
    chatSite.bannerList.setElementAt(newBanner,m.itemNumber);
  }

  /**
   * Later icons shift down one place, so user indexes follow them: with icon 2 removed, a user on
   * 2 goes to icon 0 and a user on 5 goes to 4.
   */
  private void processRemoveIcon(Message m) {
    Connection client;
    chatSite.iconList.removeElementAt(m.itemNumber);
    chatSite.iconsChanged = true;
    chatSite.chatWriter.push(m);
    Enumeration elements = chatSite.connections.elements();
    while(elements.hasMoreElements()) {
      client = (Connection)elements.nextElement();
      if(client.icon == m.itemNumber)
        client.icon = 0;
      else if(client.icon > m.itemNumber)
        client.icon--;
    }
  }

  /**
   * Type 53 reply with flags 0 when the old password does not match the site password and 1 after
   * the change.
   */
  private void processChangePassword(Message m) throws IOException {
    Message reply = new Message((byte) 53);
    if(!m.oldPassword.equals(chatSite.password)) {
      sendMessage(reply);
      return;
    }
    chatSite.password = m.password;
    chatSite.optionsChanged = true;
    reply.flags = 1;
    sendMessage(reply);
  }

  private void transmitBanners() throws IOException {
    Banner banner;
    Enumeration elements = chatSite.bannerList.elements();
    while(elements.hasMoreElements()) {
      banner = (Banner)elements.nextElement();
      Message m = new Message((byte) 32);
      m.message = banner.siteName;
      m.url = banner.url;
      m.name = banner.fileName;
      sendMessage(m);
    }
  }

  private void transmitAllowDeny() throws IOException {
    Enumeration elements = chatSite.allowDenyList.elements();
    AllowDeny allowDeny;
    while(elements.hasMoreElements()) {
      allowDeny = (AllowDeny)elements.nextElement();
      Message m = new Message((byte) 90);
      if(allowDeny.allow)
        m.flags = 1;
      m.name = allowDeny.host;
      sendMessage(m);
    }
  }

  private void transmitAllowedHosts() throws IOException {
    Enumeration elements = chatSite.hostsList.elements();
    while(elements.hasMoreElements()) {
      AllowedHost item = (AllowedHost)elements.nextElement();
      Message m = new Message((byte) 93);
      m.name = item.host;
      sendMessage(m);
    }
  }

  private void transmitPermissions() throws IOException {
    Enumeration elements = chatSite.permissionsList.elements();
    Permissions item;
    while(elements.hasMoreElements()) {
      item = (Permissions)elements.nextElement();
      Message m = new Message((byte) 70);
      m.flags = item.permissions;
      m.name = item.name;
      m.password = item.password;
      sendMessage(m);
    }
  }

  /**
   * The spam settings (random bit, period, mode) go first, then one type 55 message per entry in
   * list order.
   */
  private void transmitSpam() throws IOException {
    Message p = new Message((byte) 58);
    if(chatSite.spamRandom)
      p.flags = 1;
    p.count = chatSite.spamPeriod;
    p.status = chatSite.spamMode;
    sendMessage(p);

    ChatSpam item;
    Enumeration elements = chatSite.spamList.elements();
    while(elements.hasMoreElements()) {
      item = (ChatSpam)elements.nextElement();
      p = new Message((byte) 55);
      p.message = item.message;
      p.icon = item.icon;
      p.name = item.name;
      sendMessage(p);
    }
  }

  private void transmitIcons() throws IOException {
    Enumeration elements = chatSite.iconList.elements();
    while(elements.hasMoreElements()) {
      String fileName = (String)elements.nextElement();
      Message p = new Message((byte) 46);
      p.name = fileName;
      sendMessage(p);
    }
  }

  private void transmitRooms() throws IOException {
    Enumeration rooms = chatSite.roomList.elements();
    while(rooms.hasMoreElements()) {
      ServerRoom room = (ServerRoom)rooms.nextElement();
      Message p = new Message((byte) 35);
      p.name = room.getName();
      p.topic = room.topic;
      // Uses the same packed count as spawned rooms: user count in the low 16 bits, limit in the
      // upper bits.
      p.count = room.userCount + (room.maxUsers << 16);
      p.password = room.password;
      if(room.moderated)
        p.flags = 256;
      sendMessage(p);
    }
  }

  /**
   * The admin site's list is sent first with the flag true, then this site's own list with false.
   */
  public void transmitBadWords() throws IOException {
    transmitBadWords(ChatServer.adminSite.badWordList,true);
    transmitBadWords(chatSite.badWordList,false);
  }

  /**
   * Sends one type 80 entry for each logged-in, not finished user whose room equals roomNumber.
   * The receiver is included, since its room was set just before this call.
   */
  private void transmitUsers(int roomNumber) throws IOException {
    Connection client;
    Message p;
    // send this client the users already in the room
    Enumeration users = chatSite.connections.elements();
    while(users.hasMoreElements()) {
      client = (Connection)users.nextElement();
      if(!client.logInComplete || client.done )
        continue;
      if(client.room != roomNumber)
        continue;
      p = new Message((byte) 80);
      p.status = client.status;
      p.name = client.name;
      p.clientID = client.ID;
      p.icon = client.icon;
      // only ChatMasters see the users' addresses
      if((status & 1) != 0) {
        InetAddress clientIP = client.socket.getInetAddress();
        p.url = clientIP.getHostAddress();
        p.message = clientIP.getHostName();
      }
      else {
        p.url = "";
        p.message = "";
      }
      sendMessage(p);
    }
  }
}
