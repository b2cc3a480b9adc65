/*
 * Runs a dedicated writer thread for one site: `push` queues a message and wakes the thread, and
 * `run` pops each message, copies the site's connection list under its lock, and sends the message
 * to the addressed connection or to every connection that `site.sendOkay` approves. Each send is
 * bracketed by resets of `writeTimer`, whose `callback` closes the connection passed in if the
 * timer fires while that connection is still set. The constructor starts both the timer and the
 * thread, so a `ChatWriter` is live as soon as it exists.
 */
package digi.digichat;

import digi.util.Callback;
import digi.util.Queue;
import digi.util.Timer;

/**
 * Acts as the timer's callback target, so `callback` runs when `writeTimer` fires.
 */
public class ChatWriter extends Thread implements Callback {
  public static final int kSocketTimeout = 6000;
  protected boolean done = false;
  private BaseSite site;
  private Queue dataQueue;
  private Timer writeTimer;

  public ChatWriter(BaseSite site) {
    super("ChatWriter: " + site.siteName);
    setPriority(Thread.NORM_PRIORITY + 2);
    this.site = site;

    dataQueue = new Queue();
    writeTimer = new Timer("writeTimer: " + site.siteName, this,
                           kSocketTimeout, true);
    writeTimer.start();
    start();
  }

  public void run() {
    int i, userCount;
    Message message;
    BaseConnection connection;
    // Reused across messages and grown only when the site has more connections; only the first
    // `userCount` slots are read, so stale entries past that are ignored.
    BaseConnection[] connections = new BaseConnection[10];

    while (!done) {
      try {
        // Checking emptiness and waiting under the same monitor that `push` holds for its `notify`
        // means a message pushed between the check and the wait still wakes the thread.
        synchronized (this) {
          if (dataQueue.isEmpty()) {
            wait();
          }
        }

        message = (Message)dataQueue.pop();

        // The copy is taken under the list's lock, so connections may join or leave while slow
        // writes proceed on the snapshot.
        synchronized (site.connections) {
          userCount = site.connections.size();
          if (userCount > connections.length) {
            connections = new BaseConnection[userCount];
          }
          site.connections.copyInto(connections);
        }

        if (connections != null) {
          for (i = 0; i < userCount; i++) {
            connection = connections[i];
            // A connection is written to only if it is not done and is either the message's
            // addressee or accepted by `site.sendOkay`.
            if (!connection.done &&
                (message.toUser == connection.ID ||
                 site.sendOkay(message, connection))) {
              // Guard the write with a timeout that closes a stalled connection
              writeTimer.reset(kSocketTimeout, connection);
              connection.sendMessage(message);
              // Resetting with a null connection means a later firing reaches `callback` with null
              // data and closes nothing.
              writeTimer.reset(Long.MAX_VALUE, null);
            }
            // Reaching the addressee ends the scan for every type except 12, so later connections
            // are never offered the message; this holds whether or not the write happened.
            if (connection.ID == message.toUser) {
              if (message.type != 12) break;
            }
          }
        }
      }
      catch (Exception e) {
        // Any failure is logged and the loop continues with the next message instead of ending the
        // thread.
        if (ChatServer.debug) e.printStackTrace();
        site.log(e.toString());
      }
    }
  }

  /**
   * Synchronized because `notify` needs this monitor and must pair with the wait in `run`.
   */
  public synchronized void push(Message message) {
    dataQueue.push(message);
    notify();
  }

  /**
   * Ignores firings from other senders and the disarmed state, where `data` is null.
   */
  public void callback(Object sender, Object data) {
    if (sender == writeTimer && data != null) {
      BaseConnection connection = (BaseConnection)data;
      connection.close();
      site.log("Timeout while attempting write to " + connection);
      if (ChatServer.debug) {
        System.err.println("Timeout while attempting write to " + connection);
      }
    }
  }
}
