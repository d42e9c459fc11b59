/*
 * Reads the Maven version from the pom.properties bundled at a fixed classpath path, and falls
 * back to DEV when that resource is absent or unreadable.
 */
package pl.com.quasavan.custom;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class VersionInfo {
	
	/**
	 * Computed once when the class is initialized. Settings appends STD to it.
	 */
	public static final String VERSION = getVersion();	
	
	private static String getVersion() {	
		Properties p = new Properties();
		try {			
			InputStream is = VersionInfo.class.getResourceAsStream("/META-INF/maven/com.ebs.osm/cs_console/pom.properties");		
			if (is != null) {
				try {
					p.load(is);
				} finally {
					is.close();
				}
			}
		} catch (IOException e) {			
		}			
		return p.getProperty("version", "DEV");  
	}
}
