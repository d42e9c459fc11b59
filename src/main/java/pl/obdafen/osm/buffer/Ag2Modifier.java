package pl.obdafen.osm.buffer;

/**
 * Modifier type codes found in AG2 event data. Each code must be unique, because convert returns
 * the first match.
 */
enum Ag2Modifier {
	AG2_MOD_TIME				(0x00),	// dt 4 bytes
	AG2_MOD_LAST_TIME			(0x01),	// dt 4 bytes
	AG2_MOD_CSQ					(0x02),	// nbr_chars_received nbr_sms_waiting 2 bytes
	AG2_MOD_CONN_STATUS			(0x03),	// conn_status 2 bytes
	AG2_MOD_BATT_VOL			(0x04),	// batt_vol 2 bytes
	AG2_MOD_AC_VOL				(0x05),	// ac_vol 2 bytes
	AG2_MOD_POWER_STATUS		(0x06),	// power status 2 bytes
	AG2_MOD_ACCELERATION		(0x07),	// average acceleration 4 bytes
	AG2_MOD_GRP_EVT_NO			(0x08),	// number of event in grouped event 4 bytes
	AG2_MOD_GRP_EVT				(0x09),	// event table in grouped event nombre * (event_id, time)
	AG2_MOD_DATA				(0x0a),	// additional data (located in string form in records table)
	EVENT_MOD_SOURCE_ID			(0x0c),	// Source ID of events received from GD 1 byte
	EVENT_MOD_PHONE_NUMBER		(0x0d),	// phone number GD or AG which generated event
	EVENT_MOD_GPS				(0x0f),	// Latitude + longitude (8+8 byte)
	EVENT_MOD_ZONE_TYPE			(0x10),	// zone type 1 byte
	EVENT_MOD_PARTITIONS		(0x11),	// partition status 1 byte
	EVENT_MOD_USER_ID			(0x12),	// user id 4 bytes
	;
	private int value;
	
	Ag2Modifier(int v) {
		value = v;
	}
	public int value() {
		return value;
	}
	/**
	 * Linear search. Returns null for any code without a constant, such as 0x0b or 0x0e.
	 */
	public static Ag2Modifier convert(int value) {
		Ag2Modifier result = null;		
		Ag2Modifier[] mods = Ag2Modifier.values();
		for(int i = 0; i < mods.length && result == null; i++) {
			if(mods[i].value == value)
				result = mods[i];		
		}
		return result;
	}
}
