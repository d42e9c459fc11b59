/*
 * Stand-in for the OSM monitoring server and the alarm/telemetry devices behind it, written for
 * this project's tests and manual runs. This part keeps the server's and the devices' state in
 * memory and computes the reply to each console command from it.
 */
package stubs.osm;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

class OsmState {
	static final String VERSION = "v1.0.0";

	private static final List<String> TYPES = List.of("ag", "at", "cp", "lx", "px", "sd", "fp");
	private static final Set<String> NOT_STORED = Set.of("command", "sq", "ttl", "src");
	private static final Set<String> DEVICE_COMMANDS = Set.of("queryDeviceConfig", "setConfig",
			"queryDeviceFirmwareVersion", "setTime", "queryDeviceLocation", "resetDevice", "disconnectDevice",
			"purgeQueue", "Output", "Input", "sendAnyCommand", "sendAnyCommandRaw", "sendATCommand", "sendBinaryData",
			"getDeviceRecvBufferSize", "queryDeviceStatus");
	private static final List<String> SCHEMA_LIST = List.of("name", "type", "netTimeout1", "netTimeout2",
			"smsTimeout", "description");
	private static final Pattern FIRMWARE_VERSION = Pattern.compile("v\\.(\\d+\\.\\d+\\.\\d+)");
	private static final int CF = 1, FF = 2, EN = 4, RCF = 8, EVENTS_PER_PACKET = 10;

	/** One XML element of a reply or an event. */
	static class Node {
		final String name;
		final Map<String, String> attrs = new LinkedHashMap<>();
		final List<Node> children = new ArrayList<>();

		Node(String name) {
			this.name = name;
		}

		Node set(String key, Object value) {
			attrs.put(key, String.valueOf(value));
			return this;
		}

		void appendTo(StringBuilder b) {
			b.append('<').append(name);
			for (Map.Entry<String, String> e : attrs.entrySet())
				b.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
			if (children.isEmpty()) {
				b.append("/>");
			} else {
				b.append('>');
				for (Node child : children)
					child.appendTo(b);
				b.append("</").append(name).append('>');
			}
		}
	}

	static class Connector {
		String name, type, state = "WORKING";
		int gsmRange;
		long messagesIn, messagesOut, bytesIn, bytesOut, connectionCount, errorCount;

		boolean isSms() {
			return type.equals("GSM") || type.equals("SMSC");
		}
	}

	static class Device {
		String type, sn, model, fw, modem, imei, gps, connector, srcAddr, unlockCode;
		int cmiType, csq = 18, accu = 13200, power = 13800, blk, tmpBlk, bufferSize = 1024;
		boolean phoneLine = true, cfgLocked, frmwLocked, cfgUnlocked, frmwUnlocked;
		long connectTime, lastMessage, clockOffset, nextTest;
		boolean[] inputs, zones;
		byte[] cmi, firmware, newFirmware, upload;
		/** Registration attributes; null while the device is connected but not registered. */
		Map<String, String> reg;
		final Map<String, String> config = new LinkedHashMap<>();
		final Map<String, Boolean> outputs = new LinkedHashMap<>();
		final List<String> queue = new ArrayList<>();
	}

	private final Map<String, Device> devices = new LinkedHashMap<>();
	private final Map<String, Map<String, String>> schemas = new TreeMap<>();
	private final Map<String, Connector> connectors = new LinkedHashMap<>();
	private final List<String> groups = new ArrayList<>();
	private final List<Node> events = new ArrayList<>();
	private final SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private long startTime, licenseExpiry, busyUntil, sentAt;
	private int packetSq, inFlight, rep;
	private boolean analyserUp;

	OsmState(boolean seed) {
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		long now = System.currentTimeMillis();
		startTime = now;
		licenseExpiry = now + 30L * 24 * 3600 * 1000;
		connector("GPRS1", "GPRS", 0);
		connector("GSM1", "GSM", 21);
		connector("SMSC1", "SMSC", 0);
		groups.addAll(List.of("default", "alarms", "tracking"));
		if (seed)
			seed(now);
	}

	private void seed(long now) {
		for (String type : List.of("lx", "px", "ag", "at", "cp", "fp")) {
			Map<String, String> s = new LinkedHashMap<>();
			String[] values = { "name", type.toUpperCase() + "-Default", "type", type, "description",
					"Default " + type.toUpperCase() + " schema", "netTimeout1", "600", "netTimeout2", "1200", "smsTimeout",
					"86400", "netLimitBytes", "0", "netLimitSeconds", "0", "netLimitConnections", "0", "smsLimitMessages",
					"0", "smsLimitSeconds", "0", "outputGroup", "default", "outputGroup2", "NULL",
					"cidSubsystemsPropagation", "false", "TimeSync", "off", "TimeSyncMaxDifference", "60",
					"TimeSyncTimeOffset", "0", "TimeSyncTimeOffsetMinutesPart", "0", "TimeSyncDayLightSaving", "off" };
			for (int i = 0; i < values.length; i += 2)
				s.put(values[i], values[i + 1]);
			schemas.put(s.get("name"), s);
		}
		Device d = seedDevice("lx", "120001", "+48600100001", "Warehouse north", "GPRS1", 60, now);
		d.unlockCode = "1234";
		d.cfgLocked = true;
		d.frmwLocked = true;
		d.inputs[1] = true;
		d.zones[0] = true;
		seedDevice("lx", "120002", "+48600100002", "Shop", null, 0, now);
		seedDevice("px", "3001", "+48600100003", "Garage", "GSM1", 3600, now).zones[1] = true;
		seedDevice("ag", "70001", "+48600100004", "Car 12", "GPRS1", 120, now).gps = "52.229700,21.012200";
		seedDevice("at", "80001", "+48600100005", "Truck 3", "GPRS1", 180, now).gps = "50.061400,19.936600";
		seedDevice("cp", "90001", "+48600100006", "Office", "GPRS1", 90, now);
		seedDevice("fp", "96001", "+48600100007", "Gate", null, 0, now);
		seedDevice("sd", "95001", null, null, "GPRS1", 300, now).gps = "54.352000,18.646600";
		seedDevice("lx", "120099", null, null, "GPRS1", 60, now);
		seedDevice("px", "3002", "+48600100008", "Kiosk", "SMSC1", 0, now);
		seedDevice("lx", "120003", "+48600100009", "Pharmacy", "GSM1", 0, now);
	}

	/** A device with description null stays unregistered (unknown). */
	private Device seedDevice(String type, String sn, String phone, String description, String connector,
			int testPeriod, long now) {
		Device d = newDevice(type, sn);
		devices.put(type + "#" + sn, d);
		if (testPeriod > 0)
			d.config.put("tperiodSeconds", String.valueOf(testPeriod));
		d.cmi = buildCmi(d);
		if (description != null) {
			boolean dtmf = Set.of("lx", "px", "sd", "fp").contains(type);
			d.reg = new LinkedHashMap<>();
			String[] values = { "type", type, "sn", sn, "phone", phone, "schema", type.toUpperCase() + "-Default",
					"description", description, "XMLObjectName", "OBJ" + sn, "CIDName", "C" + sn, "CIDLine", "1",
					"SIAName", "S" + sn, "SIALine", "1", "DataDecode", dtmf ? "DIRECT" : "", "DataObjNum",
					dtmf ? "SN" : "" };
			for (int i = 0; i < values.length; i += 2)
				d.reg.put(values[i], values[i + 1]);
			if (!type.equals("px"))
				d.reg.put("key", "0x00112233445566778899AABBCCDDEEFF");
		}
		if (connector != null) {
			d.connector = connector;
			d.srcAddr = "127.0.0.1:" + (40000 + devices.size());
			connect(d, now);
			d.nextTest = now;
		}
		return d;
	}

	private Device newDevice(String type, String sn) {
		Device d = new Device();
		d.type = type;
		d.sn = sn;
		switch (type) {
		case "lx":
			model(d, "LX20", 2, 4, 2, "sab", "aux", "aux2", "aux3");
			break;
		case "px":
			model(d, "PX100D", 4, 8, 2, "sab", "aux", "aux2", "aux3");
			break;
		case "cp":
			model(d, "CPX200N", 16, 7, 2, "aux", "aux2", "aux3", "aux4");
			break;
		case "ag":
			model(d, "ActiveGuard", 5, 0, 0);
			break;
		case "at":
			model(d, "ActiveTrack", 15, 0, 0);
			break;
		case "fp":
			model(d, "FPX10", 18, 0, 0);
			break;
		default:
			model(d, "SDX", 0, 0, 0);
		}
		d.fw = "2.10.3";
		d.modem = "M95FAR02A08";
		d.imei = String.format("35%013d", Long.parseLong(sn) % 10000000000000L);
		d.config.put("server", "127.0.0.1");
		d.config.put("port", "7000");
		d.config.put("apn", "internet");
		d.cmi = buildCmi(d);
		return d;
	}

	private static void model(Device d, String model, int cmiType, int inputs, int zones, String... outputs) {
		d.model = model;
		d.cmiType = cmiType;
		d.inputs = new boolean[inputs];
		d.zones = new boolean[zones];
		for (String output : outputs)
			d.outputs.put(output, false);
	}

	private void connector(String name, String type, int gsmRange) {
		Connector c = new Connector();
		c.name = name;
		c.type = type;
		c.gsmRange = gsmRange;
		connectors.put(name, c);
	}

	/** Answers one console command; the list holds the reply messages in order. */
	synchronized List<Node> handle(Map<String, String> c) {
		long now = System.currentTimeMillis();
		String command = c.getOrDefault("command", "");
		String sq = c.get("sq");
		List<Node> out = new ArrayList<>();
		Node r = msg(sq);
		out.add(r);
		switch (command) {
		case "getServerVersion":
			r.set("command", "serverVersion").set("version", VERSION);
			break;
		case "getConnectorsState":
			r.set("command", "connectorsState");
			for (Connector k : connectors.values()) {
				Node n = new Node("connector").set("name", k.name).set("type", k.type).set("state", k.state)
						.set("messagesIn", k.messagesIn).set("messagesOut", k.messagesOut).set("bytesIn", k.bytesIn)
						.set("bytesOut", k.bytesOut).set("connectionCount", k.connectionCount)
						.set("errorCount", k.errorCount);
				if (k.isSms())
					n.set("GSMRange", k.gsmRange);
				r.children.add(n);
			}
			break;
		case "getListOfAvailableGroups":
			r.set("command", "getListOfAvailableGroups").set("groupCount", groups.size());
			for (int i = 0; i < groups.size(); i++)
				r.set("group" + (i + 1), groups.get(i));
			break;
		case "getServerLicense":
			r.set("command", "serverLicense").set("clientId", "1001").set("agCount", "50").set("pxCount", "200")
					.set("licenseMinutesLeft", Math.max(0, (licenseExpiry - now) / 60000));
			break;
		case "getALState":
			r.set("command", "getALState").set("queueSize", events.size())
					.set("moreDataInBuffer", events.size() > EVENTS_PER_PACKET)
					.set("state", analyserUp ? "CONNECTED" : "DISCONNECTED");
			break;
		case "isALBusy":
			r.set("command", "isALBusy").set("isBusy", busyUntil > now);
			break;
		case "setALBusy":
			busyUntil = "true".equalsIgnoreCase(c.get("setBusy")) ? now + 1000L * number(c.get("busyTime")) : 0;
			r.set("command", "setALBusy").set("status", "OK").set("isBusy", busyUntil > now);
			break;
		case "getStartupTime":
			r.set("command", "getStartupTime").set("time", time(startTime));
			break;
		case "getCurrentTime":
			r.set("command", "getCurrentTime").set("time", time(now));
			break;
		case "generateStateSignal":
			int count = 0;
			for (Device d : devices.values()) {
				if (d.connectTime != 0) {
					event(d, "STATE", null, now).set("CSQ", d.csq).set("BattVol", d.accu / 1000.0)
							.set("PowerStatus", d.power > 0 ? "OK" : "FAILURE").set("ConnectionStatus", "CONNECTED");
					count++;
				}
			}
			r.set("status", "OK").set("events", count);
			break;
		case "queryDevices":
		case "queryDevicesFull":
			out.clear();
			listDevices(c, sq, command.endsWith("Full"), out);
			break;
		case "querySchemas":
		case "querySchemasFull":
			out.clear();
			for (Map<String, String> s : schemas.values()) {
				if (c.containsKey("name") && !c.get("name").equals(s.get("name"))
						|| c.containsKey("type") && !type(c.get("type")).equals(s.get("type")))
					continue;
				Node n = msg(sq).set("command", "schemaEntry");
				if (command.endsWith("Full"))
					n.attrs.putAll(s);
				else
					for (String key : SCHEMA_LIST)
						n.set(key, s.getOrDefault(key, ""));
				out.add(n);
			}
			out.add(msg(sq).set("command", "schemaEntry").set("type", "").set("name", ""));
			break;
		case "addSchema":
		case "editSchema":
			editSchema(c, command.equals("addSchema"), r);
			break;
		case "delSchema":
			String name = c.getOrDefault("name", "");
			if (!schemas.containsKey(name))
				error(r, "006", "Schema not found");
			else if (devices.values().stream().anyMatch(d -> d.reg != null && name.equals(d.reg.get("schema"))))
				error(r, "007", "Schema in use");
			else
				r.set("status", "OK").set("name", schemas.remove(name).get("name"));
			break;
		case "addDevice":
		case "editDevice":
			out.set(0, editDevice(c, command.equals("addDevice"), sq, now));
			break;
		case "delDevice":
			Device del = find(c);
			if (del == null || del.reg == null) {
				error(r, "003", "Device not found");
			} else {
				del.reg = null;
				if (del.connectTime == 0)
					devices.values().remove(del);
				r.set("status", "OK");
			}
			break;
		case "sendSMS":
			Connector k = connectors.get(c.getOrDefault("src", ""));
			String message = c.getOrDefault("message", "");
			if (k == null || !k.isSms() || !k.state.equals("WORKING")) {
				r.set("status", "NOT SEND").set("errorDesc", "No working SMS connector");
			} else {
				k.messagesOut++;
				k.bytesOut += message.getBytes(StandardCharsets.UTF_8).length;
				r.set("status", "SEND").set("phone", c.getOrDefault("phone", ""));
			}
			break;
		default:
			if (DEVICE_COMMANDS.contains(command))
				deviceCommand(c, command, r, now);
			else
				error(r, "001", "Unknown command " + command);
		}
		return out;
	}

	private void listDevices(Map<String, String> c, String sq, boolean full, List<Node> out) {
		boolean known = !"false".equalsIgnoreCase(c.get("getKnown"));
		boolean unknown = !"false".equalsIgnoreCase(c.get("getUnknown"));
		for (Device d : devices.values()) {
			String schema = reg(d, "schema");
			if (c.containsKey("type") && !type(c.get("type")).equals(d.type)
					|| c.containsKey("sn") && !d.sn.equals(serial(c.get("sn")))
					|| c.containsKey("phone") && !c.get("phone").equals(reg(d, "phone"))
					|| c.containsKey("schema") && !c.get("schema").equals(schema)
					|| (schema.isEmpty() ? !unknown : !known))
				continue;
			out.add(entry(d, sq, full));
		}
		// A look-up of one device (edit wizard, remote update) gets no terminator.
		if (!c.containsKey("type") || !c.containsKey("sn") || c.containsKey("getKnown") || c.containsKey("getUnknown"))
			out.add(msg(sq).set("command", "deviceEntry").set("type", "").set("sn", ""));
	}

	private Node entry(Device d, String sq, boolean full) {
		Node n = msg(sq).set("command", d.reg != null ? "deviceEntry" : "unknownDeviceEntry").set("sn", d.sn)
				.set("type", d.type).set("phone", reg(d, "phone")).set("schema", reg(d, "schema"));
		if (d.connectTime != 0)
			n.set("src", d.connector).set("connectTime", time(d.connectTime));
		if (full) {
			if (d.reg != null)
				n.attrs.putAll(d.reg);
			if (d.connectTime != 0)
				n.set("srcAddr", d.srcAddr);
			if (d.lastMessage != 0)
				n.set("lastMessageTime", time(d.lastMessage));
		} else if (d.reg != null && d.reg.containsKey("description")) {
			n.set("description", d.reg.get("description"));
		}
		return n;
	}

	private Node editDevice(Map<String, String> c, boolean add, String sq, long now) {
		String type = type(c.get("type"));
		String sn = serial(c.get("sn"));
		String schema = c.getOrDefault("schema", "");
		Device d = devices.get(type + "#" + sn);
		if (!TYPES.contains(type) || sn == null)
			return error(msg(sq), "002", "Bad device type or serial number");
		if (!schema.isEmpty() && !schemas.containsKey(schema))
			return error(msg(sq), "006", "Schema not found");
		if (add && d != null && d.reg != null)
			return error(msg(sq), "005", "Device already exists");
		if (!add && (d == null || d.reg == null))
			return error(msg(sq), "003", "Device not found");
		if (d == null) {
			d = newDevice(type, sn);
			devices.put(type + "#" + sn, d);
		}
		d.reg = stored(c);
		d.reg.put("type", type);
		d.reg.put("sn", sn);
		return entry(d, sq, true);
	}

	private void editSchema(Map<String, String> c, boolean add, Node r) {
		String name = c.getOrDefault("name", "").trim();
		String type = type(c.get("type"));
		if (name.isEmpty() || !TYPES.contains(type)) {
			error(r, "002", "Bad schema name or type");
		} else if (add == schemas.containsKey(name)) {
			error(r, add ? "005" : "006", add ? "Schema already exists" : "Schema not found");
		} else {
			Map<String, String> s = stored(c);
			s.put("name", name);
			s.put("type", type);
			schemas.put(name, s);
			r.set("command", "schemaEntry").attrs.putAll(s);
		}
	}

	private void deviceCommand(Map<String, String> c, String command, Node r, long now) {
		Device d = find(c);
		if (d == null) {
			error(r, "003", "Device not found");
			return;
		}
		Connector k = connectors.get(d.connector);
		if (command.equals("disconnectDevice")) {
			if (d.connectTime == 0) {
				error(r, "004", "Device not connected");
			} else {
				d.connectTime = 0;
				d.nextTest = now + 1000 * period(d);
				r.set("status", "OK");
			}
			return;
		}
		if (command.equals("purgeQueue")) {
			r.set("status", "OK").set("purged", d.queue.size());
			d.queue.clear();
			return;
		}
		boolean raw = Set.of("sendAnyCommandRaw", "sendBinaryData", "getDeviceRecvBufferSize").contains(command);
		if (d.connectTime == 0 || raw && k.isSms()) {
			if (command.equals("sendAnyCommand"))
				d.queue.add(c.getOrDefault("deviceCommand", ""));
			if (k != null)
				k.errorCount++;
			r.set("status", "NOT SEND");
			if (command.equals("sendAnyCommand"))
				r.set("queued", d.queue.size());
			return;
		}
		k.messagesOut++;
		k.bytesOut += 16 + c.toString().length();
		r.set("status", "SEND");
		switch (command) {
		case "queryDeviceConfig":
			for (Map.Entry<String, String> e : d.config.entrySet())
				r.set(e.getKey(), e.getKey().equals("pw") || e.getKey().equals("key") ? "****" : e.getValue());
			break;
		case "setConfig":
			if (c.containsKey("tperiod"))
				d.config.remove("tperiodSeconds");
			if (c.containsKey("tperiodSeconds"))
				d.config.remove("tperiod");
			Map<String, String> config = stored(c);
			config.keySet().removeAll(Set.of("type", "sn", "kill"));
			d.config.putAll(config);
			d.cmi = buildCmi(d);
			d.nextTest = now + 1000 * period(d);
			if ("true".equalsIgnoreCase(c.get("kill")))
				connect(d, now);
			break;
		case "queryDeviceFirmwareVersion":
			r.set("version", "v." + d.fw).set("modemVersion", d.modem);
			break;
		case "setTime":
			try {
				d.clockOffset = gmt.parse(c.getOrDefault("dts", "")).getTime() - now;
				r.set("dts", time(now + d.clockOffset));
			} catch (ParseException e) {
				error(r, "002", "Bad time");
			}
			break;
		case "queryDeviceLocation":
			if (d.gps == null)
				r.set("status", "NOT SEND").set("errorDesc", "Device has no GPS");
			else
				r.set("gps", d.gps).set("dts", time(now + d.clockOffset));
			break;
		case "resetDevice":
			reset(d, now);
			break;
		case "Output":
			String output = c.getOrDefault("num", "").toLowerCase();
			if (d.outputs.containsKey(output))
				d.outputs.put(output, "ON".equalsIgnoreCase(c.get("state")));
			else
				error(r, "002", "No output " + output);
			break;
		case "Input":
			if (c.containsKey("numblk")) {
				d.blk = (int) number(c.get("numblk"));
			} else {
				String num = c.getOrDefault("num", "");
				int mask = num.equals("sab") ? 1 : num.equals("0") ? (1 << d.inputs.length + 1) - 2 : 1 << number(num);
				d.blk = "ON".equalsIgnoreCase(c.get("blk")) ? d.blk | mask : d.blk & ~mask;
			}
			break;
		case "sendAnyCommand":
			String text = c.getOrDefault("deviceCommand", "");
			event(d, "COMMAND_SENT", text, now);
			r.set("sendAnyCommandResult", textCommand(d, text, now));
			break;
		case "sendAnyCommandRaw":
			byte[] bytes = unhex(c.getOrDefault("deviceCommand", ""));
			if (bytes == null)
				error(r, "002", "Bad hex data");
			else if (bytes.length >= 10 && bytes[0] == 0)
				frame(d, bytes, r);
			else
				r.set("sendAnyCommandResult", "0x" + hex(textCommand(d, new String(bytes, StandardCharsets.ISO_8859_1), now)
						.getBytes(StandardCharsets.ISO_8859_1)));
			break;
		case "sendATCommand":
			byte[] at = unhex(c.getOrDefault("ATRequest", ""));
			r.set("ATResponse", atCommand(d, at == null ? "" : new String(at, StandardCharsets.ISO_8859_1)));
			break;
		case "sendBinaryData":
			// The RS-232 port of a stand-in device is looped back.
			r.set("sendAnyCommandResult", c.getOrDefault("data", "").toUpperCase().replace("0X", "0x"));
			break;
		case "getDeviceRecvBufferSize":
			r.set("size", d.bufferSize);
			break;
		case "queryDeviceStatus":
			for (int i = 0; i < d.inputs.length; i++)
				r.children.add(new Node("input").set("num", i + 1).set("state", onOff(d.inputs[i]))
						.set("blk", onOff((d.blk >> i + 1 & 1) != 0)).set("tmplock", onOff((d.tmpBlk >> i + 1 & 1) != 0)));
			for (Map.Entry<String, Boolean> e : d.outputs.entrySet())
				r.children.add(new Node("output").set("num", e.getKey()).set("state", onOff(e.getValue())));
			for (int i = 0; i < d.zones.length; i++)
				r.children.add(new Node("zone").set("num", i + 1).set("state", d.zones[i] ? "ARMED" : "DISARMED"));
			r.children.add(new Node("accu").set("state", d.accu > 11000 ? "OK" : "LOW").set("voltage", d.accu));
			r.children.add(new Node("power").set("state", d.power > 0 ? "OK" : "FAILURE").set("voltage", d.power));
			if (d.inputs.length > 0) {
				r.children.add(new Node("phoneLine").set("state", onOff(d.phoneLine)));
				r.children.add(new Node("sabSwitch").set("state", "OFF").set("blk", onOff((d.blk & 1) != 0))
						.set("tmplock", onOff((d.tmpBlk & 1) != 0)));
			}
			break;
		}
	}

	/** Text commands as a device understands them (sendAnyCommand, and raw commands that are not frames). */
	private String textCommand(Device d, String text, long now) {
		int eq = text.indexOf('=');
		String name = (eq < 0 ? text : text.substring(0, eq)).trim().toUpperCase();
		String arg = eq < 0 ? "" : text.substring(eq + 1).trim();
		switch (name) {
		case "DESC":
			return d.model + " ver v." + d.fw + " SN# 0x" + String.format("%08X", Long.parseLong(d.sn));
		case "GETCOMMLOCK":
			return "GETCOMMLOCK:" + (d.cfgLocked && !d.cfgUnlocked ? 1 : 0);
		case "TMPUNLOCKCFG":
		case "TMPUNLOCKFRMW":
			if (d.unlockCode != null && !d.unlockCode.equals(arg))
				return name + ":EPERMISIONS";
			if (name.equals("TMPUNLOCKCFG"))
				d.cfgUnlocked = true;
			else
				d.frmwUnlocked = true;
			return name + ":EOK";
		case "RLIMIT":
			try {
				d.tmpBlk = Integer.decode(arg);
				return "RLIMIT:EOK";
			} catch (NumberFormatException e) {
				return "RLIMIT:EPARAM";
			}
		case "RESET":
			reset(d, now);
			return "RESET:EOK";
		case "GETATTRIBUTE":
			return "ATTRIBUTE(" + arg + "):0x00000000";
		case "CMD":
			return atCommand(d, arg);
		default:
			return name + ":EUNKNOWN";
		}
	}

	private String atCommand(Device d, String at) {
		switch (at.trim().toUpperCase()) {
		case "AT":
			return "OK";
		case "AT+CSQ":
			return "+CSQ: " + d.csq + ",99\r\n\r\nOK";
		case "AT+CGSN":
			return d.imei + "\r\n\r\nOK";
		case "AT+CGMR":
			return "Revision: " + d.modem + "\r\n\r\nOK";
		case "ATI":
			return d.model + "\r\n\r\nOK";
		default:
			return "ERROR";
		}
	}

	/** Remote update frames: 00, flags, begin (u32 BE), end (u32 BE), data. */
	private void frame(Device d, byte[] f, Node r) {
		ByteBuffer in = ByteBuffer.wrap(f);
		int flags = f[1] & 0xFF;
		int begin = in.getInt(2);
		int end = in.getInt(6);
		if ((flags & RCF) == 0 && (flags & (CF | FF)) != 0) {
			boolean config = (flags & CF) != 0;
			if (config ? d.cfgLocked && !d.cfgUnlocked : d.frmwLocked && !d.frmwUnlocked) {
				r.set("status", "REJECT").set("error", "DEV_LOCKED");
				return;
			}
			if (begin == 0)
				d.upload = new byte[0];
			if (d.upload == null || begin != d.upload.length) {
				r.set("status", "REJECT").set("errorDesc", "Frame out of order");
				return;
			}
			d.upload = Arrays.copyOf(d.upload, begin + f.length - 10);
			System.arraycopy(f, 10, d.upload, begin, f.length - 10);
			if ((flags & EN) != 0) {
				if (!config)
					d.newFirmware = d.upload;
				else if (cmiValid(d.upload))
					readCmi(d, d.upload);
				else
					r.set("status", "REJECT").set("errorDesc", "CRC error");
				d.upload = null;
			}
			return;
		}
		int from = Math.min(Math.max(begin, 0), d.cmi.length);
		int to = Math.min(Math.max(end, from), d.cmi.length);
		ByteBuffer out = ByteBuffer.allocate(10 + to - from);
		out.put((byte) 0).put((byte) flags).putInt(from).putInt(to).put(d.cmi, from, to - from);
		r.set("sendAnyCommandResult", "0x" + hex(out.array()));
	}

	/**
	 * The configuration memory image: the .cmi header (CRC32 of bytes 4.., version, length at 12,
	 * device type pointer at 28) followed by the configuration as key=value lines.
	 */
	private static byte[] buildCmi(Device d) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : d.config.entrySet())
			text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		byte[] t = text.toString().getBytes(StandardCharsets.UTF_8);
		ByteBuffer b = ByteBuffer.allocate((36 + t.length + 3) & ~3);
		b.putInt(4, 1).putInt(12, b.capacity()).putInt(28, 32).putShort(34, (short) d.cmiType).put(36, t);
		CRC32 crc = new CRC32();
		crc.update(b.array(), 4, b.capacity() - 4);
		return b.putInt(0, (int) crc.getValue()).array();
	}

	private static boolean cmiValid(byte[] cmi) {
		if (cmi.length < 16)
			return false;
		int len = ByteBuffer.wrap(cmi).getInt(12);
		CRC32 crc = new CRC32();
		if (len < 16 || len > cmi.length)
			return false;
		crc.update(cmi, 4, len - 4);
		return ByteBuffer.wrap(cmi).getInt(0) == (int) crc.getValue();
	}

	/** Stores a written image; the configuration follows it when the image is one of ours. */
	private static void readCmi(Device d, byte[] cmi) {
		d.cmi = cmi;
		ByteBuffer b = ByteBuffer.wrap(cmi);
		if (b.getInt(28) != 32 || b.getInt(12) < 36)
			return;
		String text = new String(cmi, 36, b.getInt(12) - 36, StandardCharsets.UTF_8);
		for (String line : text.split("\n")) {
			int eq = line.indexOf('=');
			if (eq > 0 && line.substring(0, eq).matches("\\w+"))
				d.config.put(line.substring(0, eq), line.substring(eq + 1).replace("\0", ""));
		}
	}

	/** Restart of a device: a firmware image uploaded before takes over and temporary unlocks end. */
	private void reset(Device d, long now) {
		if (d.newFirmware != null) {
			Matcher m = FIRMWARE_VERSION.matcher(new String(d.newFirmware, StandardCharsets.ISO_8859_1));
			if (m.find())
				d.fw = m.group(1);
			d.firmware = d.newFirmware;
			d.newFirmware = null;
		}
		d.cfgUnlocked = false;
		d.frmwUnlocked = false;
		d.tmpBlk = 0;
		d.upload = null;
		connect(d, now);
		event(d, "RESET", null, now);
	}

	private void connect(Device d, long now) {
		Connector k = connectors.get(d.connector);
		d.connectTime = now;
		k.connectionCount++;
		for (String command : d.queue) {
			k.messagesOut++;
			k.bytesOut += command.length();
			event(d, "COMMAND_SENT", command, now);
		}
		d.queue.clear();
	}

	private Node event(Device d, String evt, String data, long now) {
		Node n = new Node("msg").set("dt", d.type).set("sn", d.sn).set("csts", time(now))
				.set("dts", time(now + d.clockOffset)).set("evt", evt);
		if (data != null)
			n.set("evtData", "0x" + hex(data.getBytes(StandardCharsets.ISO_8859_1)));
		if (d.gps != null)
			n.set("gps", d.gps);
		n.set("src", d.connector);
		Connector k = connectors.get(d.connector);
		k.messagesIn++;
		k.bytesIn += 40 + (data == null ? 0 : data.length());
		d.lastMessage = now;
		events.add(n);
		return n;
	}

	/** Devices with a test period connect (if they were not) and send a TEST event when it is due. */
	synchronized void tick(long now) {
		for (Device d : devices.values()) {
			long period = period(d);
			if (d.connector != null && period > 0 && now >= d.nextTest) {
				if (d.connectTime == 0)
					connect(d, now);
				event(d, "TEST", null, now);
				d.nextTest = now + 1000 * period;
			}
		}
	}

	/** The next event packet for the analyser, or null when nothing is due. */
	synchronized String nextPacket(long now) {
		if (busyUntil > now || events.isEmpty() || inFlight > 0 && now - sentAt < 10000)
			return null;
		if (inFlight > 0) {
			rep++;
		} else {
			inFlight = Math.min(EVENTS_PER_PACKET, events.size());
			packetSq++;
			rep = 0;
		}
		sentAt = now;
		StringBuilder b = new StringBuilder("<packet sq=\"" + packetSq + "\" count=\"" + inFlight + "\" rep=\"" + rep + "\">");
		for (Node n : events.subList(0, inFlight))
			n.appendTo(b);
		return b.append("</packet>").toString();
	}

	synchronized void commit(String sq) {
		if (inFlight > 0 && String.valueOf(packetSq).equals(sq)) {
			events.subList(0, inFlight).clear();
			inFlight = 0;
		}
	}

	synchronized void analyserConnected(boolean up) {
		analyserUp = up;
		sentAt = 0;
	}

	synchronized void restarted() {
		startTime = System.currentTimeMillis();
	}

	private Device find(Map<String, String> c) {
		return devices.get(type(c.get("type")) + "#" + serial(c.get("sn")));
	}

	private static long period(Device d) {
		try {
			if (d.config.containsKey("tperiodSeconds"))
				return Long.parseLong(d.config.get("tperiodSeconds"));
			if (d.config.containsKey("tperiod"))
				return 60 * Long.parseLong(d.config.get("tperiod"));
		} catch (NumberFormatException e) {
		}
		return 0;
	}

	private static Map<String, String> stored(Map<String, String> c) {
		Map<String, String> s = new LinkedHashMap<>(c);
		s.keySet().removeAll(NOT_STORED);
		return s;
	}

	private static String reg(Device d, String key) {
		return d.reg == null ? "" : d.reg.getOrDefault(key, "");
	}

	private static String type(String type) {
		type = type == null ? "" : type.toLowerCase();
		return type.equals("gd") ? "cp" : type;
	}

	private static String serial(String sn) {
		try {
			long value = Long.parseLong(sn == null ? "" : sn.trim());
			return value < 0 ? null : String.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static long number(String value) {
		try {
			return Long.parseLong(value == null ? "" : value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String onOff(boolean on) {
		return on ? "ON" : "OFF";
	}

	private String time(long millis) {
		return gmt.format(new Date(millis));
	}

	private static Node msg(String sq) {
		return new Node("msg").set("sq", sq);
	}

	private static Node error(Node r, String code, String description) {
		return r.set("errorCode", code).set("errorDesc", description);
	}

	static String hex(byte[] data) {
		StringBuilder b = new StringBuilder();
		for (byte x : data)
			b.append(String.format("%02X", x));
		return b.toString();
	}

	/** Hex with or without "0x", either case; null when it is not hex. */
	static byte[] unhex(String hex) {
		if (hex.startsWith("0x") || hex.startsWith("0X"))
			hex = hex.substring(2);
		if (hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*"))
			return null;
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return data;
	}

	static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\r", "&#13;").replace("\n", "&#10;").replace("\t", "&#9;");
	}
}
