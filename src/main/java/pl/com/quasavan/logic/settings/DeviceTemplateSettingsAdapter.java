/*
 * Converts between a name-keyed map of device template settings and an array of descriptors, so
 * JAXB can write the map as a list of elements. marshal wraps each entry with its key, and
 * unmarshal rebuilds the map from each descriptor's own name.
 */
package pl.com.quasavan.logic.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import pl.com.quasavan.logic.DeviceTemplateSettings;

public class DeviceTemplateSettingsAdapter extends
		XmlAdapter<DeviceTemplateSettingsDesc[], Map<String, DeviceTemplateSettings>> {

	@Override
	public DeviceTemplateSettingsDesc[] marshal(Map<String, DeviceTemplateSettings> v) throws Exception {
		ArrayList<DeviceTemplateSettingsDesc> out = new ArrayList<>();
		for(Map.Entry<String, DeviceTemplateSettings> ent : v.entrySet()) {
			out.add(new DeviceTemplateSettingsDesc(ent.getKey(), ent.getValue()));
		}
		// With the zero-length array, toArray allocates a correctly typed array of the list's
		// size; element order follows the map's iteration order.
		return out.toArray(new DeviceTemplateSettingsDesc[0]);
	}

	@Override
	public Map<String, DeviceTemplateSettings> unmarshal(DeviceTemplateSettingsDesc[] v) throws Exception {
		Map<String, DeviceTemplateSettings> out = new HashMap<>();
		for(DeviceTemplateSettingsDesc ent : v) {
			// The descriptor itself becomes the map value. If two descriptors share a name, the
			// later one replaces the earlier.
			out.put(ent.getName(), ent);
		}
		return out;
	}
}
