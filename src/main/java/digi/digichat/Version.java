package digi.digichat;

final class Version {
  /**
   * The version text of a stamp: its top three bytes are the major, minor and bug-fix numbers,
   * its low 20 bits the build. 73469641845899682L gives "1.5.4 (build 418)".
   */
  protected static String getVersion(long stamp) {
    return ((stamp >>> 56) & 0xff) + "." + ((stamp >> 48) & 0xff) + "." +
            ((stamp >> 40) & 0xff) + " (build " + (stamp & 0xfffffL) + ")";
  }
}
