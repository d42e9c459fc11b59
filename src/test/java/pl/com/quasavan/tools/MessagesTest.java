/*
 * Checks each listed translated bundle against every key of the default bundle, comparing its text
 * with what Messages returns once that locale is reloaded, and ends by switching Messages back to
 * English.
 */
package pl.com.quasavan.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Test;

public class MessagesTest {
	private static Properties load(String name) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = Messages.class.getResourceAsStream(name)) {
			assertNotNull(name, in);
			// Read as UTF-8 so non-ASCII translations compare equal to what Messages returns.
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		return properties;
	}

	@Test
	public void everyLanguageOfTheMenuHasEveryKeyOfTheDefaultBundle() throws Exception {
		Properties english = load("messages.properties");
		// The locales File -> Language saves, as (language, country).
		String[][] locales = { { "pl", "PL" }, { "tr", "TR" }, { "es", "ES" }, { "pt", "PT" } };
		for (String[] locale : locales) {
			Properties translated = load("messages_" + locale[0] + "_" + locale[1] + ".properties");
			// Country comes first, language second.
			Messages.reloadLocale(locale[1], locale[0]);
			for (String key : english.stringPropertyNames())
				assertEquals(locale[0] + ": " + key, translated.getProperty(key), Messages.getString(key));
		}
		// Restores English so later tests see the default texts.
		Messages.reloadLocale("US", "en");
		assertEquals(english.getProperty("CSShell.AppStarted"), Messages.getString("CSShell.AppStarted"));
	}
}
