/*
 * Collects log lines in an in-memory buffer and appends them to a file whose name is a yyyymmdd
 * date plus an extension. The date is today, the Sunday that starts the current week, or the first
 * of the month, depending on `frequency`. `log` appends a line and flushes once the buffer reaches
 * `maxBuffer` characters; `write` can also be called from outside to flush on demand.
 */
package digi.digichat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

public class LogFile {
  public static final int kDaily = 1;
  public static final int kWeekly = 2;
  public static final int kMonthly = 3;

  public static final int kDefaultBuffer = 4096;

  private int frequency;
  private String filename;
  private String extension;
  private File directory;

  private int lastDate = 0;
  private int maxBuffer;

  private StringBuffer buffer = new StringBuffer();

  /**
   * Set by `Logger.addLogFile` and `removeLogFile` to chain log files into that class's circular
   * list.
   */
  protected LogFile next = null;

  public LogFile(File directory) {
    this(directory, ".txt", kDaily, kDefaultBuffer);
  }

  public LogFile(File directory, int frequency) {
    this(directory, ".txt", frequency, kDefaultBuffer);
  }

  public LogFile(File directory, String extension) {
    this(directory, extension, kDaily, kDefaultBuffer);
  }

  public LogFile(File directory, String extension, int frequency) {
    this(directory, extension, frequency, kDefaultBuffer);
  }

  public LogFile(File directory, String extension, int frequency,
                 int maxBuffer) {
    this.directory = directory;
    this.extension = extension;
    this.frequency = frequency;
    this.maxBuffer = maxBuffer;
  }

  public void log(String data) {
    boolean full;
    synchronized (buffer) {
      buffer.append(data);
      buffer.append(Logger.kNewLine);
      // The size test happens under the buffer lock, but `write` is called after releasing it, so
      // file I/O never holds `buffer`.
      full = buffer.length() >= maxBuffer;
    }
    if (full) {
      write();
    }
  }

  /**
   * Synchronized so two flushes of the same file, such as one from `log` and one from `Logger`,
   * cannot interleave their appends.
   */
  public synchronized void write() {
    String data;
    synchronized (buffer) {
      data = buffer.toString();
      // Taking and clearing the text in one locked step sends each line to exactly one flush.
      buffer.setLength(0);
    }

    Date date = new Date();
    int i;

    // Weekly logs start on Sunday, monthly logs on the first of the month
    if (frequency == kWeekly) {
      // `getDay` is 0 for Sunday, and the deprecated constructor rolls a day of 0 or below into
      // the previous month, so on a Tuesday the 2nd this gives the previous month's last day.
      date = new Date(date.getYear(),
                      date.getMonth(),
                      date.getDate() - date.getDay());
    }
    else if (frequency == kMonthly) {
      date = new Date(date.getYear(),
                      date.getMonth(),
                      1);
    }

    i = date.getYear() + 1900;
    String year = String.valueOf(i);
    i = date.getMonth() + 1;
    // Pads to two digits, so month 3 becomes "03".
    String month = (i >= 10 ? String.valueOf(i) : "0" + String.valueOf(i));
    i = date.getDate();
    String day = (i >= 10 ? String.valueOf(i) : "0" + String.valueOf(i));

    String dateString = year + month + day;
    File file = new File(directory, dateString + extension);

    RandomAccessFile writeFile = null;
    try {
      if (!directory.exists()) {
        directory.mkdirs();
      }
      writeFile = new RandomAccessFile(file, "rw");
      // Seeking to the end makes each flush append rather than overwrite.
      writeFile.seek(writeFile.length());
      // `writeBytes` writes only the low byte of each char.
      writeFile.writeBytes(data);
    }
    catch (IOException e) {
    }
    finally {
      if (writeFile != null) {
        try {
          writeFile.close();
        }
        catch (IOException e) {
        }
      }
    }
  }
}
