/*
 * Loads the device schemas once, when the class is first used. For each DeviceType it reads the
 * classpath resource named after the type with "_desc.xml" appended, unmarshals it into a
 * SchemaType, and stores it under the device type declared inside that file. get returns null for
 * any type whose resource is missing or failed to load.
 */
package pl.com.quasavan.visual.schema;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import pl.com.quasavan.logic.DeviceType;

public class SchemaResolver {

    public static final SchemaResolver INSTANCE = new SchemaResolver();

    private Map<DeviceType, SchemaType> schemas;

    private SchemaResolver() {
        try {
            // Section is listed next to the root class so JAXB knows it when it builds the
            // context.
            JAXBContext jaxbContext = JAXBContext.newInstance(SchemaType.class, Section.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

            schemas = new HashMap<DeviceType, SchemaType>();

            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            
            for (DeviceType deviceType : DeviceType.values()) {
                try {
                    InputStream inputStream = classLoader.getResourceAsStream(deviceType.getName() + "_desc.xml");
                    if (inputStream != null) {
                        try {
                            SchemaType schemaType = (SchemaType) unmarshaller.unmarshal(inputStream);
                            // The added Section has neither name nor groups, so validate, which
                            // runs next, removes it along with any other empty section.
                            schemaType.getSections().add(new Section());
                            // The key is the file's own deviceType attribute, not the loop
                            // variable. Because the map entry is stored before validate runs, a
                            // schema whose validate throws is still stored.
                            schemas.put(schemaType.getDeviceType(), schemaType);
                            schemaType.validate();
                        } finally {
                            inputStream.close();
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } catch (JAXBException exception) {
            exception.printStackTrace();
        }
    }

    public SchemaType get(DeviceType deviceType) {
        return schemas.get(deviceType);
    }
}
