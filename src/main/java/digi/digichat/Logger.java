package digi.digichat;

/**
 * Background thread that flushes the registered LogFiles one at a time, in rotation.
 */
public class Logger extends Thread {
  public static final String kNewLine =
          System.getProperty("line.separator");

  public static final int kDaily = 1;
  public static final int kWeekly = 2;
  public static final int kMonthly = 3;

  private int sleepTime;
  private int logCount = 0;
  private LogFile head = null;
  private LogFile tail = null;
  private LogFile current = null;

  public Logger(int sleepTime, int priority) {
    super("Logger");
    this.sleepTime = sleepTime;
    setPriority(priority);
  }

  public Logger() {
    this(240000, Thread.MIN_PRIORITY);
  }

  public void run() {
    try {
      while (true) {
        // The count only sets the sleep; the list is read under the lock, since files are added
        // and removed on other threads.
        int count = logCount;
        if (count == 0) {
          Thread.sleep(sleepTime);
        }
        else {
          // Spread the flushes of all log files over one sleep period
          Thread.sleep(sleepTime / count);
        }
        synchronized (this) {
          if (current != null) {
            current.write();
            current = current.next;
          }
        }
      }
    }
    catch (InterruptedException e) {
    }
    finally {
      // An interrupt ends the loop and flushes every file before the thread ends.
      writeAll();
    }
  }

  public synchronized void addLogFile(LogFile log) {
    logCount++;

    // Log files form a circular list
    if (head == null) {
      log.next = log;
      head = tail = current = log;
    }
    else {
      tail.next = log;
      log.next = head;
      tail = log;
    }

    // The first registration starts the thread; a thread that has ended cannot start again.
    if (getState() == Thread.State.NEW) {
      start();
    }
  }

  public synchronized void removeLogFile(LogFile log) {
    LogFile node;

    if (head == tail && log == head) {
      current = head = tail = null;
      logCount--;
    }
    else {
      node = head;
      LogFile previous = tail;

      // Walks from head to tail while tracking the predecessor. A log that is not in the list is
      // left unlinked but is still flushed.
      while (node != log && node != tail) {
        previous = node;
        node = node.next;
      }

      if (node == log) {
        previous.next = log.next;
        logCount--;

        if (log == head) {
          head = log.next;
        }
        if (log == tail) {
          tail = previous;
        }
        if (log == current) {
          current = log.next;
        }
      }
    }
    log.write();
  }

  /**
   * Visits head through tail once. An empty list writes nothing.
   */
  public synchronized void writeAll() {
    LogFile node = head;
    while (node != tail) {
      node.write();
      node = node.next;
    }
    if (tail != null) {
      tail.write();
    }
  }
}
