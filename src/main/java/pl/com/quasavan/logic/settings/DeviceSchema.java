/*
 * Binds one device type to a schema string as an XML element whose two values are both attributes.
 */
package pl.com.quasavan.logic.settings;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import pl.com.quasavan.logic.DeviceType;

@XmlRootElement(name = "dev-schema-entry")
public class DeviceSchema {
	private DeviceType deviceType;
	private String schema;

	/**
	 * JAXB needs this no-argument constructor to create an instance before it applies the
	 * attribute values.
	 */
	public DeviceSchema() {
	}

	public DeviceSchema(DeviceType deviceType, String schema) {
		this.deviceType = deviceType;
		this.schema = schema;
	}

	/**
	 * The enum is written as its XML enum value, which is the constant name unless DeviceType
	 * overrides it.
	 */
	@XmlAttribute
	public DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	@XmlAttribute
	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}
}
