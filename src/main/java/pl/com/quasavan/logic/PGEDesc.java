/*
 * Holds a station name, id and position and converts them to and from a single "pge:" description
 * string. Unset fields stay empty strings, so toDesc never writes "null".
 */
package pl.com.quasavan.logic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PGEDesc  {

	private String stationName = "";
	private String stationId = "";
	private String stationPosition = "";
	
	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public String getStationPosition() {
		return stationPosition;
	}

	public void setStationPosition(String stationPosition) {
		this.stationPosition = stationPosition;
	}
	
	/**
	 * The groups are greedy, so in the main example the name is "nazwa stacji", the id "id stacji"
	 * and the position "12345:3232", with the colon kept in the position.
	 */
	private static final Pattern pattern = Pattern.compile("^pge:\\+sn\\=(.*):\\+snid\\=(.*):\\+snpos\\=(.*)$");

	/**
	 * Input that is null or does not match the whole pattern gives an object with all three fields
	 * empty, not null.
	 */
	public static PGEDesc fromDesc(String desc) { 
		PGEDesc obj = new PGEDesc();
		if (desc == null)
		    return obj;
		
		Matcher m = pattern.matcher(desc);
		if (m.matches()) {
			obj.setStationName(m.group(1));
			obj.setStationId(m.group(2));
			obj.setStationPosition(m.group(3));
		}		
		return obj;
	}
	
	public String toDesc() {
		StringBuilder sb = new StringBuilder();
		sb.append("pge:+sn=").append(stationName).append(":+snid=").append(stationId).append(":+snpos=").append(stationPosition);
		return sb.toString();
	}	
	
	public static void main(String[] args) {
		System.out.println(PGEDesc.fromDesc("pge:+sn=nazwa stacji:+snid=id stacji:+snpos=12345:3232").toDesc());
		
	}	
	
}
