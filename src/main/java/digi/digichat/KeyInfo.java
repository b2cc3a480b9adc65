/*
 * Holds one licence key as a long together with its order number. It converts the key to and from
 * a "DC" text form, stores it in a `RandomAccessFile` as a long followed by an int, and recomputes
 * the expected key from the order number and a serial number to check it. The licence count is
 * packed into the key's low 9 bits and can be read back with `getLicenses`.
 */
package digi.digichat;

import java.io.IOException;
import java.io.RandomAccessFile;

final class KeyInfo {
  protected long key;
  protected int orderNumber;

  protected static final int kUnlimited = -1;
  protected static final int kModeratedChat = -2;

  protected KeyInfo(long key, int orderNumber) {
    this.key = key;
    this.orderNumber = orderNumber;
  }

  protected KeyInfo(String key, int orderNumber) {
    // Accepts only 12-character strings beginning with "DC"; characters 3–5 form the low three
    // digits and 7–11 the thousands, so "DC-123-45678" gives 45678123.
    if (key.length() == 12 && key.startsWith("DC")) {
      try {
        this.key = Integer.parseInt(key.substring(3, 6)) +
                Integer.parseInt(key.substring(7, 12)) * 1000L;
        this.orderNumber = orderNumber;

        return;
      }
      catch (NumberFormatException e) {
      }
    }
    // Any other shape, or a non-numeric group, yields key 0.
    this.key = 0L;
    this.orderNumber = orderNumber;
  }

  protected KeyInfo(RandomAccessFile file) throws IOException {
    key = file.readLong();
    orderNumber = file.readInt();
  }

  public int getLicenses() {
    // Divides the low 9 bits by `(key >> 9) % 15 + 1` and subtracts 2, inverting how `isValid`
    // builds its expected key; with a high part of 10000 and 5 licences, the low bits are 11 × 7 =
    // 77, and 77 / 11 − 2 = 5.
    return (int)((key & 0x01ff) / ((key >> 9) % 15 + 1) - 2);
  }

  protected void save(RandomAccessFile file) throws IOException {
    file.writeLong(key);
    file.writeInt(orderNumber);
  }

  /**
   * Reverses the string constructor, zero-padding the low part to 3 digits and the high part to 5.
   */
  public final String toString() {
    String one = String.valueOf(key / 1000);
    String two = String.valueOf(key % 1000);

    if (two.length() < 3) {
      two = "0000".substring(0, 3 - two.length()) + two;
    }
    if (one.length() < 5) {
      one = "0000".substring(0, 5 - one.length()) + one;
    }

    return "DC-" + two + "-" + one;
  }

  /**
   * Compares only `key`; two entries with different order numbers are equal.
   */
  public boolean equals(Object key) {
    if (key instanceof KeyInfo && this.key == ((KeyInfo)key).key) {
      return true;
    }
    return false;
  }

  /**
   * Drops the low 16 bits, splits the rest into the last 3 digits, the next 5 digits and
   * everything above that, and appends the two low bytes as characters.
   */
  protected static String serialToString(long serialNumber) {
    long number = serialNumber >> 16;

    String one = String.valueOf(number % 1000);
    String two = String.valueOf(number / 1000 % 100000);
    String three = String.valueOf(number / 100000000L);

    if (one.length() < 3) {
      one = "0000".substring(0, 3 - one.length()) + one;
    }
    if (two.length() < 5) {
      two = "0000".substring(0, 5 - two.length()) + two;
    }
    if (three.length() < 3) {
      three = "0000".substring(0, 3 - three.length()) + three;
    }

    // The low 16 bits of the serial number hold two characters
    return "DC-" + one + "-" + two + "-" +
            (char)((serialNumber & 0x000000000000ff00L) >> 8) +
            (char)(serialNumber & 0x00000000000000ffL) +
            "-" + three;
  }

  protected boolean isValid(long serialNumber) {
    // Uses the same decoding as `getLicenses`, applied to `orderNumber`.
    int licenses = ((orderNumber & 0x01ff) /
                              (1 + (orderNumber >> 9) % 15) - 2);
    // Derive the expected key from order and serial number with a 48-bit LCG
    long seed = (((orderNumber + serialNumber) ^ 0x5DEECE66DL) &
                 ((1L << 48) - 1));
    seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);

    long k1 = seed >> 16;
    seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
    long k2 = (long)((k1 << 32) + (int)(seed >> 16));
    // The absolute value reduced modulo 29543 and offset gives values from 8036 to 37578, which
    // are shifted into the key's high bits.
    long expiration = (Math.abs(k2) % 29543L + 8036L);
    int kpu = (int)((((expiration % 15) + 1) * (licenses + 2)));

    if (key != (expiration << 9) + kpu) {
      return false;
    }
    else {
      return true;
    }
  }
}
