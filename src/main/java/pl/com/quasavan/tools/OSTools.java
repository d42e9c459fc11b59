package pl.com.quasavan.tools;

/**
 * The Class OSTools.
 */
public class OSTools {
  /**
   * Checks if the system is Windows Vista or a later Windows, which all have UAC.
   *
   * @return true on Windows 6.0 (Vista) and later
   */
  public static boolean isWindowsVista() {
    String name = System.getProperty("os.name", "");
    String version = System.getProperty("os.version", "");
    if (!name.startsWith("Windows"))
      return false;
    try {
      // The major version is 6 for Vista, 7 and 8, and 10 for Windows 10 and 11.
      return Integer.parseInt(version.split("\\.")[0]) >= 6;
    } catch (NumberFormatException ex) {
      return false;
    }
  }
}
