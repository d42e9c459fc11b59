/*
 * Lets JAXB write a DeviceType-to-schema map as an array of DeviceSchema elements and read it
 * back, turning each map entry into one array element and each element back into one entry.
 */
package pl.com.quasavan.visual.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import pl.com.quasavan.logic.DeviceType;
import pl.com.quasavan.logic.settings.DeviceSchema;

public class DeviceSchemaAdapter extends XmlAdapter<DeviceSchema[], Map<DeviceType, String>> {

    @Override
    public DeviceSchema[] marshal(Map<DeviceType, String> map) throws Exception {
        ArrayList<DeviceSchema> schemaList = new ArrayList<DeviceSchema>();
        for (Map.Entry<DeviceType, String> entry : map.entrySet()) {
            schemaList.add(new DeviceSchema(entry.getKey(), entry.getValue()));
        }
        
        // The array follows the map's iteration order, so the element order in the written XML is
        // not fixed.
        return schemaList.toArray(new DeviceSchema[0]);
    }

    @Override
    public Map<DeviceType, String> unmarshal(DeviceSchema[] deviceSchemas) throws Exception {
        HashMap<DeviceType, String> map = new HashMap<DeviceType, String>();
        for (DeviceSchema schema : deviceSchemas) {
            // If two elements share a device type, put overwrites, so only the last schema in the
            // array is kept.
            map.put(schema.getDeviceType(), schema.getSchema());
        }
        
        return map;
    }

}
