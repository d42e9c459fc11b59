/*
 * Builds a human-readable form of logged events, masking numeric user codes in sent commands. For
 * a COMMAND_SENT event, the hex payload is decoded to ASCII and split into a command name and
 * comma-separated parameters. The static map says which parameters to mask. If any parameter is
 * masked, the text is rebuilt and re-encoded to hex, so neither form shows the code. Other events
 * pass through unchanged.
 */
package pl.com.quasavan.tools;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class CommandFormatter.
 */
public class CommandFormatter {
  /** Map to store positions of data which are user passwords to be masked when shown. */
  public static Map<String, int[]> commandsWithUserPassword = new HashMap<String, int[]>() {
  {
    // Each array holds pairs of (minimum parameter count, index counted back from the end). For
    // example, CPADDUSER with five parameters masks indices 4, 3 and 2, because all three minimums
    // are met.
    put("CPGETUSERS", new int[]{1, -1});
    put("CPGETUSERID", new int[]{1, -1});
    put("CPSETUSERPARTITIONS", new int[]{3, -1});
    put("CPSETUSERPASSWORD", new int[]{2, -1, 3, -2});
    put("CPADDUSER", new int[]{3, -1, 4, -2, 5, -3});
    put("CPDELUSER", new int[]{2, -1});
    put("CPSETADMINPASSWORD", new int[]{1, -1});
    put("CPGETSTATUS", new int[]{1, -1});
    put("CPGETFAILURES", new int[]{1, -1});
    put("CPSETPARTITIONS", new int[]{2, -1});
    put("CPUNSETPARTITIONS", new int[]{2, -1});
    put("CPZONESLOCK", new int[]{2, -1});
    put("CPZONESUNLOCK", new int[]{2, -1});
    put("CPPARTITIONSGETZONES", new int[]{1, -1});
    put("CPPARTITIONSGETOUTPUTS", new int[]{1, -1});
    put("SETATSPWD", new int[]{1, -1, 2, -2});
  }};

  /**
   * Get displayable data.
   *
   * @param event the event name
   * @param eventData the event data
   * @return the displayable data
   */
  public static String getDisplayable(String event, String eventData) {
    StringBuffer result = new StringBuffer();
    if (event.equals("COMMAND_SENT")) {
      boolean replaced = false;
      StringBuilder commandAscii = HexConverter.convertHexToAscii(eventData);
      // Only the first "=" separates the name from the parameters; any text after a second "=" is
      // dropped from the split.
      String[] commandWithParameters = commandAscii.toString().split("=");
      String commandName = commandWithParameters[0];
      if (commandWithParameters.length > 1) {
        String commandParameters = commandWithParameters[1];
        String[] parameters = commandParameters.split(",");
        int[] maskList = commandsWithUserPassword.get(commandName);

        if (maskList != null)
          for (int index = 0; index < maskList.length; index += 2) {
            int minLength = maskList[index];
            if (parameters.length >= minLength) {
              int codeIndex = maskList[index + 1];
              // A negative index counts from the end: with 3 parameters, -1 gives index 2.
              if (codeIndex < 0)
                codeIndex = parameters.length + codeIndex;
              String code = parameters[codeIndex];
              int codeInt = -1;
              // Only codes are passwords.
              if (code.length() >= 4 && code.length() <= 7) {
                try {
                  codeInt = Integer.parseInt(code);
                } catch (NumberFormatException exc) {
                }
                // A failed parse leaves -1, and a negative code stays below zero, so only digit
                // strings (optionally with a plus sign) are masked.
                if (codeInt > -1) {
                  parameters[codeIndex] = "****";
                  replaced = true;
                }
              }
            }
          }

        if (replaced) {
          commandAscii = new StringBuilder(commandName + "=");
          for (int index = 0; index < parameters.length; index++) {
            if (index > 0)
              commandAscii.append(',');
            commandAscii.append(parameters[index]);
          }
          // The hex data is re-encoded from the masked text, so the hex part of the output hides
          // the code too.
          eventData = HexConverter.binToHex(commandAscii.toString());
        }
      }
      result.append(eventData);
      // The output shows the hex data, then the ASCII form in parentheses, masked when a
      // replacement was made.
      result.append(" (" + commandAscii + ")");
    } else
      result.append(eventData);

    return result.toString();
  }
}
