package digi.digichat;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

final class SerialInfo {
  protected String name;
  protected long serialNumber;
  protected int orderNumber;

  protected SerialInfo(String name, long serialNumber, int orderNumber) {
    this.name = name;
    this.serialNumber = serialNumber;
    this.orderNumber = orderNumber;
  }

  /**
   * Parses the text form that KeyInfo.serialToString prints: "DC-", 3 digits, "-", 5 digits,
   * "-", two characters, "-", 3 digits. Any other text gives serial number 0.
   */
  protected SerialInfo(String name, String serial, int orderNumber) {
    this.name = name;
    this.orderNumber = orderNumber;
    if (serial != null && serial.length() == 19 && serial.startsWith("DC-") &&
            serial.charAt(6) == '-' && serial.charAt(12) == '-' && serial.charAt(15) == '-' &&
            serial.charAt(13) <= 0xff && serial.charAt(14) <= 0xff) {
      try {
        long number = Integer.parseInt(serial.substring(3, 6)) +
                Integer.parseInt(serial.substring(7, 12)) * 1000L +
                Integer.parseInt(serial.substring(16, 19)) * 100000000L;
        serialNumber = (number << 16) + (serial.charAt(13) << 8) + serial.charAt(14);
      }
      catch (NumberFormatException e) {
        serialNumber = 0L;
      }
    }
  }

  /**
   * Reads name, serial number and order number, in the order that ChatServer.saveRegistration
   * writes them.
   */
  protected SerialInfo(RandomAccessFile file) throws IOException {
    name = file.readUTF();
    serialNumber = file.readLong();
    orderNumber = file.readInt();
  }

  /**
   * True when the serial's 3-digit groups and two characters match the check derived, with the
   * 48-bit LCG of KeyInfo.isValid, from the company name, the order number and the 5-digit group.
   */
  protected boolean isValid() {
    if (serialNumber == 0) {
      return false;
    }
    long number = serialNumber >> 16;
    long seed = ((name.hashCode() + orderNumber + number / 1000 % 100000) ^ 0x5DEECE66DL) &
                 ((1L << 48) - 1);
    seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
    long k1 = seed >> 16;
    seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
    long k2 = seed >> 16;

    return number % 1000 == k1 % 1000 && number / 100000000L == k2 % 1000 &&
            ((serialNumber >> 8) & 0xff) == 'A' + (k1 >> 10) % 26 &&
            (serialNumber & 0xff) == 'A' + (k2 >> 10) % 26;
  }

  /**
   * The 5-digit group of the serial number, as days since 1 January 1970.
   */
  protected Date getExpirationDate() {
    return new Date((serialNumber >> 16) / 1000 % 100000 * 24 * 60 * 60 * 1000L);
  }
}
