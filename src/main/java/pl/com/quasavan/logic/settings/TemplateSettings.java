package pl.com.quasavan.logic.settings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import pl.com.quasavan.logic.DeviceTemplateSettings;

/**
 * A named set of device settings, keyed by parameter name (SERVER, PORT, APN, ...). The name is
 * an attribute; DeviceTemplateSettingsAdapter writes the values as item elements inside a values
 * element. Templates sort by name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TemplateSettings implements Serializable, Comparable<TemplateSettings> {

	private static final long serialVersionUID = -6047330893431536785L;

	@XmlAttribute
	private String name;

	@XmlJavaTypeAdapter(DeviceTemplateSettingsAdapter.class)
	private Map<String, DeviceTemplateSettings> values = new HashMap<String, DeviceTemplateSettings>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// Returns the live map, so put adds to the template.
	public Map<String, DeviceTemplateSettings> getValues() {
		return values;
	}

	@Override
	public int compareTo(TemplateSettings o) {
		return name.compareTo(o.name);
	}
}
