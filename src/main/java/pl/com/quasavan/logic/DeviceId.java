/*
 * Identifies a device by its type and numeric serial, and can serve as a map key and be sorted.
 * Instances come from the constructor or are parsed from type and serial text, including the type
 * and sn attributes of an XML element.
 */
package pl.com.quasavan.logic;

import java.io.Serializable;

import org.xml.sax.Attributes;

public class DeviceId implements Serializable, Comparable<DeviceId> {

	private static final long serialVersionUID = 1184387522313150537L;
	private DeviceType deviceType;
	private long serial;

	public DeviceId(DeviceType deviceType, long serial) {
		this.deviceType = deviceType;
		this.serial = serial;
	}

	public static DeviceId fromXmlElement(Attributes atts) {

		String deviceType = atts.getValue("type");
		String serial = atts.getValue("sn");
		return fromString(deviceType, serial);
	}

	/**
	 * Returns null, after printing the serial, when the serial is not a valid long. A null serial
	 * fails the same way, since the parse throws NumberFormatException.
	 */
	public static DeviceId fromString(String deviceType, String serial) {

		try {
			DeviceType device = DeviceType.fromName(deviceType);
			Long serialId = Long.parseLong(serial);
			return new DeviceId(device, serialId);
		} catch (NumberFormatException e) {
			System.err.println("invalid sn=" + serial);
		}

		return null;

	}

	/**
	 * Orders by device type first. Within one type it sorts by descending serial: comparing serial
	 * 5 against 9 gives signum(9 - 5) = 1, so 5 sorts after 9.
	 */
	@Override
	public int compareTo(DeviceId deviceId) {

		if (deviceId.deviceType.equals(this.deviceType)) {
			return Long.signum(deviceId.serial - serial);
		} else {
			return this.deviceType.compareTo(deviceId.deviceType);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((deviceType == null) ? 0 : deviceType.hashCode());
		// The cast keeps only the low 32 bits of the serial, and equal ids still get equal hashes.
		result = prime * result + (int) serial;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DeviceId other = (DeviceId) obj;
		// Device types are compared by reference.
		return deviceType == other.deviceType && serial == other.serial;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public long getSerial() {
		return serial;
	}
}
