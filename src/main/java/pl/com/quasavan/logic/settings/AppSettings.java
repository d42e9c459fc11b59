/*
 * Holds the application settings that JAXB reads from and writes to a "settings" XML root:
 * logging, locale, registered servers, templates and firmware update options. Plain fields use
 * getter and setter pairs. The server set is exposed directly, so addServer and any caller of
 * getServers change the same set that is later marshalled. The class is also Serializable, so its
 * fields must stay serializable.
 */
package pl.com.quasavan.logic.settings;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import pl.com.quasavan.logic.Templates;
import pl.com.quasavan.logic.server.RegisteredServerData;

@XmlRootElement(name = "settings")
@XmlSeeAlso({ RegisteredServerData.class })
public class AppSettings implements Serializable {
	// Changing this value makes previously serialized instances fail to deserialize.
	private static final long serialVersionUID = 1L;

	private boolean isLoggingEnabled = false;
	private String logFile = "";

	private String localeCountry = "";
	private String localeLang = "";

	// As a HashSet, it drops a server whose equals matches one already present and keeps no
	// insertion order.
	private Set<RegisteredServerData> servers = new HashSet<>();

	private Templates templates;
	private FirmwareUpdateSettings firmwareUpdateSettings;

	@XmlAttribute
	public String getLocaleCountry() {
		return localeCountry;
	}

	public void setLocaleCountry(String localeCountry) {
		this.localeCountry = localeCountry;
	}

	@XmlAttribute
	public String getLocaleLang() {
		return localeLang;
	}

	public void setLocaleLang(String localeLang) {
		this.localeLang = localeLang;
	}

	@XmlAttribute
	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

	@XmlAttribute
	public boolean isLoggingEnabled() {
		return isLoggingEnabled;
	}

	public void setLoggingEnabled(boolean loggingEnabled) {
		this.isLoggingEnabled = loggingEnabled;
	}

	// Each server is written as its own repeated "server" element, not inside a wrapper element.
	@XmlElement(name = "server")
	public Set<RegisteredServerData> getServers() {
		return servers;
	}

	public void addServer(RegisteredServerData server) {
		servers.add(server);
	}

	// It copies the given collection into a new set, so later changes to the caller's collection
	// do not affect the settings; a null argument throws NullPointerException.
	public void setServers(Collection<RegisteredServerData> servers) {
		this.servers = new HashSet<RegisteredServerData>(servers);
	}

	// It carries no annotation, so JAXB maps it by its default rules for public properties.
	public Templates getTemplates() {
		return templates;
	}

	public void setTemplates(Templates templates) {
		this.templates = templates;
	}

	// It stays null unless it is set or present in the XML, so callers must check it before
	// reading thread count or retries.
	@XmlElement(name = "firmware-update-settings")
	public FirmwareUpdateSettings getFirmwareUpdateSettings() {
		return firmwareUpdateSettings;
	}

	public void setFirmwareUpdateSettings(FirmwareUpdateSettings firmwareUpdateSettings) {
		this.firmwareUpdateSettings = firmwareUpdateSettings;
	}

}
