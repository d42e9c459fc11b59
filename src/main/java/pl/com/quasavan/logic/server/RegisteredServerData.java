/*
 * Persistent record of one registered server. It holds the server's and analyser's names and
 * ports, the default command connector and timeout, an encryption key, device-view settings and
 * database parameters. JAXB writes it as a server element: the scalar fields become short-named
 * attributes and the two nested objects become view-settings and db-params child elements. It is
 * also Serializable, but the live RegisteredServer link is kept only in memory and is null after
 * loading until setRegisteredServer is called.
 */
package pl.com.quasavan.logic.server;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;

import pl.com.quasavan.logic.DBParameters;
import pl.com.quasavan.logic.settings.DeviceViewSettingsPersist;

/**
 * XmlSeeAlso registers the two nested classes with the JAXB context built for this root element.
 */
@XmlRootElement(name = "server")
@XmlSeeAlso({ DeviceViewSettingsPersist.class, DBParameters.class })
public class RegisteredServerData implements Serializable, Comparable<RegisteredServerData> {

	private static final long serialVersionUID = 1L;
	private String address;
	private String name;
	private String analyserName;
	private int port;
	private int analyserPort;
	private String defaultCommandConnector;
	private int defaultCommandTimeout;
	private String encryptionKey;
	private DeviceViewSettingsPersist deviceViewSettingsPersist;
	private DBParameters dbParameters;
	// Marked transient for Java serialization, and its getter is XmlTransient, so neither saved
	// form stores the link to the live server.
	private transient RegisteredServer registeredServer;

	// Used when JAXB reads a record: fields stay null or zero until setters run, which is why the
	// two nested-object getters create defaults lazily.
	public RegisteredServerData() {
	}

	public RegisteredServerData(String address, String name, String analyserName, int port, int analyserPort, String defaultCommandConnector,
			int defaultCommandTimeout, String encryptionKey) {
		this.address = address;
		this.port = port;
		this.name = name;
		this.analyserName = analyserName;
		this.analyserPort = analyserPort;
		this.defaultCommandConnector = defaultCommandConnector;
		this.defaultCommandTimeout = defaultCommandTimeout;
		this.encryptionKey = encryptionKey;
		// The full constructor gives both nested objects fresh defaults right away.
		deviceViewSettingsPersist = new DeviceViewSettingsPersist();
		dbParameters = new DBParameters();
	}

	@Override
	public int compareTo(RegisteredServerData registeredServerData) {
		// Orders by name ignoring case, so "alpha" and "Alpha" compare as 0; a null argument also
		// yields 0 instead of an exception.
		if (registeredServerData != null)
			return this.getName().compareToIgnoreCase(registeredServerData.getName());
		else
			return 0;
	}

	@XmlTransient
	public RegisteredServer getRegisteredServer() {
		return registeredServer;
	}

	public void setRegisteredServer(RegisteredServer registeredServer) {
		this.registeredServer = registeredServer;
	}

	@XmlAttribute(name = "addr")
	String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@XmlAttribute(name = "alPort")
	int getAnalyserPort() {
		return analyserPort;
	}

	public void setAnalyserPort(int analyserPort) {
		this.analyserPort = analyserPort;
	}

	@XmlAttribute(name = "alName")
	String getAnalyserName() {
		return analyserName;
	}

	public void setAnalyserName(String analyserName) {
		this.analyserName = analyserName;
	}

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute(name = "port")
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@XmlAttribute(name = "defCmdConnector")
	String getDefaultCommandConnector() {
		return defaultCommandConnector;
	}

	public void setDefaultCommandConnector(String defaultCommandConnector) {
		this.defaultCommandConnector = defaultCommandConnector;
	}

	@XmlAttribute(name = "defCmdTimeout")
	int getDefaultCommandTimeout() {
		return defaultCommandTimeout;
	}

	public void setDefaultCommandTimeout(int defaultCommandTimeout) {
		this.defaultCommandTimeout = defaultCommandTimeout;
	}

	@XmlElement(name = "view-settings")
	public DeviceViewSettingsPersist getDeviceViewSettingsPersist() {
		// A record read from XML without a view-settings element still returns an empty settings
		// object, and later calls get that same object.
		if (deviceViewSettingsPersist == null)
			deviceViewSettingsPersist = new DeviceViewSettingsPersist();
		return deviceViewSettingsPersist;
	}

	public void setDeviceViewSettingsPersist(DeviceViewSettingsPersist deviceViewSettingsPersist) {
		this.deviceViewSettingsPersist = deviceViewSettingsPersist;
	}

	@XmlElement(name = "db-params")
	DBParameters getDbParameters() {
		// Same lazy default as the view settings, for records loaded without a db-params element.
		if (dbParameters == null)
			dbParameters = new DBParameters();
		return dbParameters;
	}

	public void setDbParameters(DBParameters dbParameters) {
		this.dbParameters = dbParameters;
	}

	// No name is given, so JAXB derives the attribute name from the property, encryptionKey.
	@XmlAttribute
	String getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(String key) {
		encryptionKey = key;
	}
}
