package pl.com.quasavan.logic.settings;

import javax.xml.bind.annotation.XmlAttribute;

import pl.com.quasavan.logic.DeviceTemplateSettings;

/**
 * One template value together with its parameter name; all are written as XML attributes.
 */
public class DeviceTemplateSettingsDesc extends DeviceTemplateSettings {

	private static final long serialVersionUID = 2968771236350254817L;

	private String name;

	/**
	 * JAXB needs this no-argument constructor to create instances when reading.
	 */
	public DeviceTemplateSettingsDesc() {
	}

	public DeviceTemplateSettingsDesc(String name, DeviceTemplateSettings settings) {
		this.name = name;
		sValue = settings.sValue;
		iValue = settings.iValue;
		enabled = settings.enabled;
	}

	@XmlAttribute
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
