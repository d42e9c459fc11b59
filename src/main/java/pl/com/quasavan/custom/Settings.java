/*
 * Holds build-wide constants: a version string, feature flags that are all off, a serial-number
 * test and table column positions.
 */
package pl.com.quasavan.custom;

public class Settings {

	public static final String VERSION = VersionInfo.VERSION + "STD";

	public static final boolean EC_SUPPORT = false;
	public static final boolean AUTO_OPEN_AL = false;
	public static final boolean PGE_SUPPORT = false;
	public static final boolean GPS_SUPPORT = false;

	/**
	 * Returns true only for a serial that parses as a long above 65535. So 70000 gives true and
	 * 65535 gives false, while null or non-numeric text gives false because the parse exception is
	 * caught.
	 */
	public static boolean isAGProto2(String serialNumber) {
		try {
			long sn = Long.parseLong(serialNumber);
			return (sn > 65535L);
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Column positions 0 to 5. NUM_OF_COLUMNS equals the count of these indices.
	 */
	public static final int SERIAL_NUMBER_COLUMN_IDX = 0;
	public static final int DEVICE_TYPE_COLUMN_IDX = 1;
	public static final int PHONE_COLUMN_IDX = 2;
	public static final int MODE_COLUMN_IDX = 3;
	public static final int CONNECT_TIME_COLUMN_IDX = 4;
	public static final int SCHEMA_COLUMN_IDX = 5;
	public static final int NUM_OF_COLUMNS = 6;

}
