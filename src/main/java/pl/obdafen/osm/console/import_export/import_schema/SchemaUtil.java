package pl.obdafen.osm.console.import_export.import_schema;

import java.util.HashMap;

/*
 * Klasa przechowuje obiektow wewnetrznego modelu danych i przeksztalcenia dla skladni polecen
 */
public class SchemaUtil {

	/**
	 * Index 0 is the empty segment that holds top-level attributes. getSegments returns this same
	 * array, not a copy.
	 */
	private static final String segments[] = {
		"", "NetworkMode", "SMSMode", "TimeSynchronization", "XMLDictionary", "CIDDictionary", "SIADictionary" //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	};
	
	/**
	 * attributeMap maps an attribute name to its segment, and cmdToName maps a command to an
	 * attribute name. nameToCmd maps "segment.name" to its command and is built from the other
	 * two.
	 */
	private static HashMap<String, String> attributeMap = new HashMap<String, String>();
	private static HashMap<String, String> cmdToName = new HashMap<String, String>();
	private static HashMap<String, String> nameToCmd = new HashMap<String, String>();
	
	static {
		addMap("", "outputGroup", "outputGroup2", "name", "device", "description", "cidSubsystemsPropagation"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$  //$NON-NLS-5$  //$NON-NLS-6$
		addMap("NetworkMode", "softTimeout", "hardTimeout", "limitBytes", "limitSeconds", "limitConnections"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$  //$NON-NLS-5$
		// Keys are attribute names, so a later call overwrites an earlier one. As a result,
		// "limitSeconds" ends up mapped to SMSMode rather than NetworkMode.
		addMap("SMSMode", "timeout", "limitMessages", "limitSeconds"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$ 
		addMap("TimeSynchronization", "sync", "timeOffset", "timeOffsetMinutesPart", "dayLightSaving", "maxDifference"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$ //$NON-NLS-5$

		cmdToName.put("name", "name"); //$NON-NLS-1$ //$NON-NLS-2$
		cmdToName.put("type", "device"); //$NON-NLS-1$ //$NON-NLS-2$
		cmdToName.put("description", "description"); //$NON-NLS-1$ //$NON-NLS-2$
		cmdToName.put("outputGroup", "outputGroup"); //$NON-NLS-1$ //$NON-NLS-2$
		cmdToName.put("outputGroup2", "outputGroup2"); //$NON-NLS-1$ //$NON-NLS-2$
		cmdToName.put("cidSubsystemsPropagation", "cidSubsystemsPropagation"); //$NON-NLS-1$ //$NON-NLS-2$
		
		cmdToName.put("netTimeout1", "softTimeout"); //$NON-NLS-1$ //$NON-NLS-2$
		cmdToName.put("netTimeout2", "hardTimeout"); //$NON-NLS-1$ //$NON-NLS-2$
		cmdToName.put("netLimitBytes", "limitBytes"); //$NON-NLS-1$ //$NON-NLS-2$
		cmdToName.put("netLimitSeconds", "limitSeconds"); //$NON-NLS-1$ //$NON-NLS-2$
		cmdToName.put("netLimitConnections", "limitConnections"); //$NON-NLS-1$ //$NON-NLS-2$
		
		cmdToName.put("smsTimeout", "timeout"); //$NON-NLS-1$ //$NON-NLS-2$
		cmdToName.put("smsLimitMessages", "limitMessages"); //$NON-NLS-1$ //$NON-NLS-2$
		cmdToName.put("smsLimitSeconds", "limitSeconds");  //$NON-NLS-1$ //$NON-NLS-2$
		
		cmdToName.put("TimeSync", "sync");  //$NON-NLS-1$ //$NON-NLS-2$
		cmdToName.put("TimeSyncMaxDifference", "maxDifference");  //$NON-NLS-1$ //$NON-NLS-2$
		cmdToName.put("TimeSyncTimeOffset", "timeOffset"); //$NON-NLS-1$ //$NON-NLS-2$
		cmdToName.put("TimeSyncTimeOffsetMinutesPart", "timeOffsetMinutesPart"); //$NON-NLS-1$ //$NON-NLS-2$
		cmdToName.put("TimeSyncDayLightSaving", "dayLightSaving"); //$NON-NLS-1$ //$NON-NLS-2$
		
		
		// This loop must run after every cmdToName entry is added. For example, "netLimitSeconds"
		// becomes "NetworkMode.limitSeconds" and "type" becomes ".device".
		for (String cmd : cmdToName.keySet()) {
			String segment = fromCommandToSegment(cmd);
			String val = cmdToName.get(cmd);
			nameToCmd.put(segment + "." + val, cmd); //$NON-NLS-1$
		}
	}
	
	private static void addMap(String dst, String ...keys) {
		for (String key : keys) {
			attributeMap.put(key,dst);
		}
	}
	
	/**
	 * Dictionary segments need no table because the name is only prefixed, e.g. ("CIDDictionary",
	 * "12") gives "CID12". Any other pair that has no entry returns null.
	 */
	public static String fromConfigToCommand(String segment, String name) {
		if (segment.equals("XMLDictionary")) return "XML" + name; //$NON-NLS-1$ //$NON-NLS-2$
		if (segment.equals("SIADictionary")) return "SIA" + name; //$NON-NLS-1$ //$NON-NLS-2$
		if (segment.equals("CIDDictionary")) return "CID" + name; //$NON-NLS-1$ //$NON-NLS-2$
		else return nameToCmd.get(segment + "." + name); //$NON-NLS-1$
	}
	
	/**
	 * Prefixes are case-sensitive: "sms" and "net" are lowercase and "TimeSync" is capitalised. A
	 * top-level name returns "" only when attributeMap maps it to the empty segment, which is why
	 * "type" is handled separately. Everything else returns null.
	 */
	public static String fromCommandToSegment(String name) {
		if (name.startsWith("XML")) return "XMLDictionary"; //$NON-NLS-1$ //$NON-NLS-2$
		if (name.startsWith("SIA")) return "SIADictionary"; //$NON-NLS-1$ //$NON-NLS-2$
		if (name.startsWith("CID")) return "CIDDictionary"; //$NON-NLS-1$ //$NON-NLS-2$
		else if (name.startsWith("sms")) return "SMSMode"; //$NON-NLS-1$ //$NON-NLS-2$
		else if (name.startsWith("net")) return "NetworkMode"; //$NON-NLS-1$ //$NON-NLS-2$
		else if (name.startsWith("TimeSync")) return "TimeSynchronization"; //$NON-NLS-1$ //$NON-NLS-2$
		else if (name.equals("type")) return ""; //$NON-NLS-1$ //$NON-NLS-2$
		else if ("".equals(attributeMap.get(name))) return ""; //$NON-NLS-1$ //$NON-NLS-2$
		return null;
	}
	
	public static String fromCommandToName(String name) {
		// Dictionary commands lose their three-letter prefix, e.g. "XMLFoo" gives "Foo". Other
		// commands come from cmdToName and give null when unknown.
		if (name.startsWith("XML") || name.startsWith("SIA") || name.startsWith("CID")) return name.substring(3); //$NON-NLS-1$ //$NON-NLS-2$
		String out = cmdToName.get(name);
		if (out != null) return out;
		else return null;
	}
	
	public static String[] getSegments() {
		return segments;
	}
}
