/*
 * Holds firmware update tuning, the thread count and retry count, as two XML attributes inside the
 * application settings.
 */
package pl.com.quasavan.logic.settings;

import javax.xml.bind.annotation.XmlAttribute;

public class FirmwareUpdateSettings {
	/**
	 * Both values stay 0 when their attributes are absent, because no defaults are assigned.
	 */
	private int threadCount;
	private int numberOfRetries;
	
	@XmlAttribute(name="threadCount")
	public int getThreadCount() {
		return threadCount;
	}
	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}
	
	@XmlAttribute(name="numberOfRetries")
	public int getNumberOfRetries() {
		return numberOfRetries;
	}
	public void setNumberOfRetries(int numberOfRetries) {
		this.numberOfRetries = numberOfRetries;
	}
	
}
