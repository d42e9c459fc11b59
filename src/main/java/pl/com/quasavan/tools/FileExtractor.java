package pl.com.quasavan.tools;

/**
 * Utility to extract bytes from files.
 */
public class FileExtractor  {
  /**
   * Extract bytes from specified position and copy them to buffer.
   *
   * @param file the file data
   * @param result the buffer
   * @param index the position
   */
  public static void extractBytes(byte[] file, byte[] result, int index) {
    // Copies exactly result.length bytes starting at index. It throws IndexOutOfBoundsException if
    // file holds fewer.
    System.arraycopy(file, index, result, 0, result.length);
  }
}
