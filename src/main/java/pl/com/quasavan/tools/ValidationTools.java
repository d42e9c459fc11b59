package pl.com.quasavan.tools;

/**
 * The Class ValidationTools.
 */
public class ValidationTools {
  /**
   * Checks if character is hexadecimal character like 0-9, A-F, a-f.
   *
   * @param insertedCharacter the character to check.
   * @return true, if character is a hexadecimal character.
   */
  public static boolean isHexCharacter(char insertedCharacter) {
    // Accepts ASCII only. Full-width and other Unicode hex digits are rejected.
    return (insertedCharacter >= '0' && insertedCharacter <= '9') || (insertedCharacter >= 'A' && insertedCharacter <= 'F') ||
      (insertedCharacter >= 'a' && insertedCharacter <= 'f');
  }
}
