package pl.com.quasavan.tools;

import java.nio.charset.StandardCharsets;

/**
 * The Class HexConverter.
 */
public class HexConverter {
  /** The digits written by binToHex. */
  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  /**
   * Converts bytes to hexadecimal text, two upper-case digits per byte, without "0x".
   *
   * @param data the bytes
   * @return the hexadecimal text
   */
  public static String binToHex(byte[] data) {
    StringBuilder result = new StringBuilder(data.length * 2);
    for (byte b : data) {
      result.append(HEX_DIGITS[(b >> 4) & 0x0F]);
      result.append(HEX_DIGITS[b & 0x0F]);
    }
    return result.toString();
  }

  /**
   * Converts text to hexadecimal, two digits per character.
   *
   * @param text the text
   * @return the hexadecimal text
   */
  public static String binToHex(String text) {
    // ISO-8859-1 maps each character to one byte, so convertHexToAscii gives the text back.
    // Characters above 255 become '?'.
    return binToHex(text.getBytes(StandardCharsets.ISO_8859_1));
  }

  /**
   * Converts hexadecimal text without "0x" to bytes. Both letter cases are accepted.
   *
   * @param hex the hexadecimal text
   * @return the bytes, or null if the text has an odd length or a character that is not a hex digit
   */
  public static byte[] hexToBin(String hex) {
    if (hex.length() % 2 != 0)
      return null;
    byte[] result = new byte[hex.length() / 2];
    for (int i = 0; i < result.length; i++) {
      char high = hex.charAt(2 * i);
      char low = hex.charAt(2 * i + 1);
      if (!ValidationTools.isHexCharacter(high) || !ValidationTools.isHexCharacter(low))
        return null;
      result[i] = (byte) ((Character.digit(high, 16) << 4) | Character.digit(low, 16));
    }
    return result;
  }

  /**
   * Converts hexadecimal text, with or without "0x", to characters, one per byte.
   *
   * @param hex the hexadecimal text
   * @return the characters, or the text itself when it is not hexadecimal
   */
  public static StringBuilder convertHexToAscii(String hex) {
    byte[] data = hexToBin(hex.startsWith("0x") ? hex.substring(2) : hex);
    if (data == null)
      return new StringBuilder(hex);
    return new StringBuilder(new String(data, StandardCharsets.ISO_8859_1));
  }

  /**
   * Pads text with a character up to the given length. Longer text is returned unchanged.
   *
   * @param text the text, null counts as empty
   * @param length the length to reach
   * @param padding the padding character
   * @param paddingLeft true to pad on the left, false on the right
   * @return the padded text
   */
  public static String paddingString(String text, int length, char padding, boolean paddingLeft) {
    StringBuilder result = new StringBuilder(text == null ? "" : text);
    while (result.length() < length) {
      if (paddingLeft)
        result.insert(0, padding);
      else
        result.append(padding);
    }
    return result.toString();
  }

  /**
   * Reads bytes as an unsigned big-endian number, so 00 00 01 02 gives 258.
   *
   * @param data the bytes
   * @return the number
   */
  public static int hexToInt(byte[] data) {
    int result = 0;
    for (byte b : data)
      result = (result << 8) | (b & 0xFF);
    return result;
  }
}
