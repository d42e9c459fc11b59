/*
 * For every device type except UNK, loads its schema and checks its type, a positive size, unique
 * codes and non-null event codes. It also checks that group and event labels resolve, taking a
 * label that starts with "!" as unresolved.
 */
package pl.com.quasavan.visual.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.com.quasavan.logic.DeviceType;

public class SchemaResolverTest {
	@Test
	public void eachShippedDescriptionResolvesWithUniqueCodesAndBundleLabels() {
		for (DeviceType type : DeviceType.values()) {
			if (type == DeviceType.UNK)
				continue;
			SchemaType schema = SchemaResolver.INSTANCE.get(type);
			// The failure message names the description file that should exist for the type.
			assertNotNull(type + "_desc.xml", schema);
			assertEquals(type, schema.getDeviceType());
			assertTrue(schema.getSize() > 0);
			// validate throws on a code repeated anywhere in the schema
			schema.validate();
			for (Section section : schema.getSections())
				for (Group group : section.getGroups()) {
					assertFalse(group.getName().getMessage().startsWith("!"));
					for (EventDescriptor event : group.getEvents()) {
						assertNotNull(event.getCode());
						// On failure, the type and event code show which label did not resolve.
						assertFalse(type + " " + event.getCode(), event.getName().getMessage().startsWith("!"));
					}
				}
		}
	}
}
