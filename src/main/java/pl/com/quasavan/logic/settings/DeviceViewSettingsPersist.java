/*
 * Keeps the device view preferences, saved as "view-settings" XML through JAXB and also
 * Serializable: display toggles, the last search serial, phone and schema, the refresh period, the
 * search mode, and the last schema used for each device type. The constructor sets the defaults,
 * and JAXB overwrites only the values it finds in the document. setLastSchema links the per-type
 * schema map to lastDeviceType, so the most recent type that received a schema can be recalled
 * with its schema.
 */
package pl.com.quasavan.logic.settings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import pl.com.quasavan.logic.DeviceType;
import pl.com.quasavan.visual.schema.DeviceSchemaAdapter;

@XmlRootElement(name = "view-settings")
@XmlSeeAlso(DeviceSchema.class)
public class DeviceViewSettingsPersist implements Serializable {

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 5513188096059124982L;

	/**
	 * Package-private, so other classes in this package can read and write the flags directly,
	 * bypassing the setters.
	 */
	boolean 	bShowGMTAsLocal;
	boolean 	bShowDesc;
	boolean 	bShowCID;
	boolean 	bShowCIDLine;
	boolean 	bShowXML;
	boolean 	bShowSIA;
	boolean 	bShowDTMF;
	boolean     bShowAddr;
	boolean 	bShowLastMessageTime;
	boolean 	bDontShowKnownDevices;
	boolean 	bShowUnknownDevices;
	
	String		serial;
	String		schema;
	String		phone;
	/**
	 * The spelling "referesh" is part of the bean property name, so renaming the getter or setter
	 * changes the XML attribute name.
	 */
	int			refereshPeriod;

	SearchType	lastFindBy;

	DeviceType  deviceType;
	
	/**
	 * Holds at most one schema per device type; a new schema for the same type replaces the old
	 * one.
	 */
	Map<DeviceType, String> lastSchema = new HashMap<DeviceType, String>();
	
	/**
	 * It is set by setLastSchema and can also be assigned directly through its own setter.
	 */
	DeviceType 			lastDeviceType;

	/**
	 * Everything starts empty or off except GMT-as-local, which starts on; the period starts at 5
	 * and the search mode at BY_SN.
	 */
	public DeviceViewSettingsPersist() {
	deviceType = DeviceType.UNK;
	serial="";
	schema="";
	phone="";
	refereshPeriod = 5;
	lastFindBy = SearchType.BY_SN;
	bShowGMTAsLocal = true;
	bShowSIA 		= false;
	bShowXML 		= false;
	bShowCIDLine 	= false;
	bShowCID 		= false;
	bShowDesc 		= false;
	bShowDTMF       = false;
	bShowAddr       = false;
	bShowLastMessageTime	= false;
	bDontShowKnownDevices = false;
	bShowUnknownDevices = false;
	}


	@XmlAttribute
	public boolean isBShowAddr() {
		return bShowAddr;
	}

	public void setBShowAddr(boolean showAddr) {
		bShowAddr = showAddr;
	}
	@XmlAttribute
	public boolean isBShowCID() {
		return bShowCID;
	}

	public void setBShowCID(boolean showCID) {
		bShowCID = showCID;
	}
	@XmlAttribute
	public boolean isBShowCIDLine() {
		return bShowCIDLine;
	}

	public void setBShowCIDLine(boolean showCIDLine) {
		bShowCIDLine = showCIDLine;
	}

	@XmlAttribute
	public boolean isBShowDesc() {
		return bShowDesc;
	}
	public void setBShowDesc(boolean showDesc) {
		bShowDesc = showDesc;
	}
	@XmlAttribute
	public boolean isBShowDTMF() {
		return bShowDTMF;
	}

	public void setBShowDTMF(boolean showDTMF) {
		bShowDTMF = showDTMF;
	}
	@XmlAttribute
	public boolean isBShowGMTAsLocal() {
		return bShowGMTAsLocal;
	}

	public void setBShowGMTAsLocal(boolean showGMTAsLocal) {
		bShowGMTAsLocal = showGMTAsLocal;
	}
	@XmlAttribute
	public boolean isBShowLastMessageTime() {
		return bShowLastMessageTime;
	}

	public void setBShowLastMessageTime(boolean showLastMessageTime) {
		bShowLastMessageTime = showLastMessageTime;
	}
	@XmlAttribute
	public boolean isBShowSIA() {
		return bShowSIA;
	}

	public void setBShowSIA(boolean showSIA) {
		bShowSIA = showSIA;
	}
	@XmlAttribute
	public boolean isBShowXML() {
		return bShowXML;
	}

	public void setBShowXML(boolean showXML) {
		bShowXML = showXML;
	}

	/**
	 * A null type is reported as UNK, so callers and the marshalled XML never see null here even
	 * after setDeviceType(null).
	 */
	@XmlAttribute
	public DeviceType getDeviceType() {
		if(deviceType == null)
			return DeviceType.UNK;
		return deviceType;
	}

	public void setDeviceType(DeviceType devicetype) {
		this.deviceType = devicetype;
	}

	@XmlAttribute
	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
	@XmlAttribute
	public int getRefereshPeriod() {
		return refereshPeriod;
	}

	public void setRefereshPeriod(int refereshPeriod) {
		this.refereshPeriod = refereshPeriod;
	}

	@XmlAttribute
	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}
	@XmlAttribute
	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	@XmlAttribute
	public boolean isBDontShowKnownDevices() {
		return bDontShowKnownDevices;
	}

	public void setBDontShowKnownDevices(boolean dontShowKnownDevices) {
		bDontShowKnownDevices = dontShowKnownDevices;
	}
	@XmlAttribute
	public boolean isBShowUnknownDevices() {
		return bShowUnknownDevices;
	}

	public void setBShowUnknownDevices(boolean showUnknownDevices) {
		bShowUnknownDevices = showUnknownDevices;
	}
	@XmlAttribute
	public SearchType getLastFindBy()
	{
		return lastFindBy;
	}
	public void setLastFindBy(SearchType	lastFindBy) {
		this.lastFindBy = lastFindBy;
	}

	/**
	 * DeviceSchemaAdapter turns the map into a form JAXB can write, since JAXB cannot bind a Map
	 * directly.
	 */
	@XmlElement(name="last-schemas")
	@XmlJavaTypeAdapter(value = DeviceSchemaAdapter.class)
	public Map<DeviceType, String> getLastSchemas() {
		return lastSchema;
	}

	/**
	 * It copies the argument instead of keeping it, and a null argument throws
	 * NullPointerException.
	 */
	public void setLastSchemas(Map<DeviceType, String> sc) {
		lastSchema = new HashMap<DeviceType, String>(sc);
	}

	/**
	 * It takes a parameter, so JAXB does not treat it as a property. It returns null for a type
	 * with no stored schema.
	 */
	public String getLastSchema(DeviceType deviceType) {
		return lastSchema.get(deviceType);
	}

	/**
	 * Storing a schema for WIRELESS, for example, also makes WIRELESS the last device type, so
	 * getLastSchema(getLastDeviceType()) returns the schema just stored.
	 */
	public void setLastSchema(DeviceType deviceType, String s) {
		lastSchema.put(deviceType, s);
		lastDeviceType = deviceType;
	}
	@XmlAttribute
	public DeviceType getLastDeviceType() {
		return lastDeviceType;
	}

	public void setLastDeviceType(DeviceType lastDeviceType) {
		this.lastDeviceType = lastDeviceType;
	}

}
