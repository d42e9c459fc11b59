package pl.com.quasavan.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The Class TimeConverter.
 */
public class TimeConverter {

  /** The format to display local date and time. */
  public static SimpleDateFormat formatDisplayDate = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss");

  /** The date format for GMT date and time. */
  private static SimpleDateFormat formatInputDate;

  /** The date format for local date and time. */
  private static SimpleDateFormat formatOutputDate;

  /** The date format used to convert local DST date to GMT without DST. */
  private static SimpleDateFormat formatOutputWdstDate;

  static {
    formatInputDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // Input strings are always read as GMT.
    formatInputDate.setTimeZone(TimeZone.getTimeZone("GMT+0"));

    TimeZone wdst = TimeZone.getTimeZone("GMT+0");
    // A custom GMT zone has no daylight saving rules. Giving it the default zone's standard offset
    // yields local time that ignores DST.
    wdst.setRawOffset(TimeZone.getDefault().getRawOffset());
    wdst.getDSTSavings();

    formatOutputWdstDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    formatOutputWdstDate.setTimeZone(wdst);

    formatOutputDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // TimeZone.getDefault returns a copy, so later changes to the default zone are not seen here.
    formatOutputDate.setTimeZone(TimeZone.getDefault());
  }

  /**
   * Method to convert GMT date and time to local date and time.
   *
   * @param deviceGMTTime the GMT date and time string.
   * @return the local date and time string.
   */
  public static synchronized String getLocalTimeFromGMT(String deviceGMTTime) {
    // The methods are synchronized because the shared SimpleDateFormat instances are not
    // thread-safe.
    String result;
    try {
      result = formatOutputDate.format(formatInputDate.parse(deviceGMTTime));
    } catch (ParseException ex) {
      // On any failure, including null input, the input is returned unchanged.
      result = deviceGMTTime;
    } catch (Exception ex) {
      result = deviceGMTTime;
    }
    return result;
  }

  /**
   * Method to convert local date and time to GMT date and time without DST.
   *
   * @param localTime the local date and time.
   * @return the GMT date and time.
   */
  public static synchronized String getGMTWithoutDSTFromLocalTime(String localTime) {
    String result;
    try {
      Date localDate = formatInputDate.parse(localTime);
      // Only times inside daylight saving are shifted. In a zone of +1 standard and +2 summer, a
      // summer 14:00 becomes 13:00. Other times are returned as given.
      if (TimeZone.getDefault().inDaylightTime(localDate))
        result = formatInputDate.format(formatOutputWdstDate.parse(localTime));
      else
        result = localTime;
    } catch (ParseException ex) {
      result = localTime;
    } catch (Exception ex) {
      result = localTime;
    }
    return result;
  }
}
