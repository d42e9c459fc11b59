/*
 * Wraps a persisted settings object with a background thread that periodically asks the server for
 * refresh info while the view is active. Getters and setters only delegate to the current persist
 * object, and the thread rereads the refresh period from it on each pass. setActive, unlock and
 * stop wake the thread early, using this object's monitor as the signal.
 */
package pl.com.quasavan.logic;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.logic.settings.DeviceViewSettingsPersist;
import pl.com.quasavan.logic.settings.SearchType;

public class DeviceViewSettings implements Runnable {
	private RegisteredServer registeredServer;
	private volatile boolean		isActive;
	private volatile boolean		shouldSleep;
	private volatile DeviceViewSettingsPersist deviceViewSettingsPersist;

	private volatile Thread thread = null;

	/**
	 * The thread starts before the constructor returns, so both fields and both flags are assigned
	 * first, ahead of start().
	 */
	public DeviceViewSettings(RegisteredServer registeredServer, DeviceViewSettingsPersist deviceViewSettingsPersist) {
		this.registeredServer = registeredServer;
		this.deviceViewSettingsPersist = deviceViewSettingsPersist;
		
		isActive = false;
		shouldSleep = true;
		
		thread = new Thread(this);
		thread.setName("DeviceViewSettings");
		thread.start();
	}

	/**
	 * Clearing the thread ends the run loop at its next check, and unlock wakes it if it is
	 * blocked in wait(); the thread is not joined.
	 */
	public void stop() {
		thread = null;
		unlock();
	}


	public DeviceType getDeviceType() {
		return deviceViewSettingsPersist.getDeviceType();
	}

	public void setDeviceType(DeviceType devicetype) {
		deviceViewSettingsPersist.setDeviceType(devicetype);
	}

	public String getPhone() {
		return deviceViewSettingsPersist.getPhone();
	}

	public void setPhone(String phone) {
		deviceViewSettingsPersist.setPhone(phone);
	}

	public int getRefreshPeriod() {
		return deviceViewSettingsPersist.getRefereshPeriod();
	}

	public void setRefreshPeriod(int refreshPeriod) {
		deviceViewSettingsPersist.setRefereshPeriod(refreshPeriod);
	}

	public String getSchema() {
		return deviceViewSettingsPersist.getSchema();
	}

	public void setSchema(String schema) {
		deviceViewSettingsPersist.setSchema(schema);
	}

	public String getSerial() {
		return deviceViewSettingsPersist.getSerial();
	}

	public void setSerial(String serial) {
		deviceViewSettingsPersist.setSerial(serial);
	}

	@Override
	public void run() {
		// Sleeps in one-second steps up to the refresh period, so a period of 30 gives at most 30
		// sleeps. A stop or a setActive call cuts the wait short within a second; a period of 0 or
		// less skips sleeping.
		while (thread != null) {
			try {
				for (int i = 0; i < deviceViewSettingsPersist.getRefereshPeriod() && thread != null && shouldSleep; ++i) {
					Thread.sleep( 1000 );
				}
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Reset here so the next pass sleeps the full period again unless setActive clears it
			// meanwhile.
			shouldSleep = true;

			if ( isActive ) {

				try {
					synchronized (this) {
						// The request is sent while holding the monitor, so wait() releases it and
						// a later unlock() can wake this thread once a response arrives. If
						// sendRefreshInfo returns false, the loop goes straight back to sleeping.
						if (registeredServer.sendRefreshInfo()) {
							try {
								// wait up to 3 minutes for the refresh response
								wait(3*60*1000);

							} catch (InterruptedException event) {
								event.printStackTrace();
							}
						}
					}
				} catch (Exception event) {
					event.printStackTrace();
				}	
			} 
			else
			{
				// While inactive, this one-second wait lets setActive(true) wake the thread
				// through unlock() without waiting out the full sleep.
				synchronized (this) {
					try {
						wait( 1000 );
						
					} catch (InterruptedException event) {
						event.printStackTrace();
					}
				}						
			}

		}

	}
	
	/**
	 * Must be synchronized because notify() throws IllegalMonitorStateException unless the caller
	 * holds this object's monitor.
	 */
	public synchronized void unlock() {
		notify(); 
	}	
	
	public boolean isActive() {
		return isActive;
	}

	/**
	 * Activating wakes a pending wait, and clearing shouldSleep ends the sleep loop early, so a
	 * refresh is attempted within about a second.
	 */
	public void setActive(boolean active) {
		isActive = active;
		if ( isActive )	unlock(); 
		shouldSleep = false;
	}

	public boolean isBShowCID() {
		return deviceViewSettingsPersist.isBShowCID();
	}

	public void setBShowCID(boolean showCID) {
		deviceViewSettingsPersist.setBShowCID(showCID);
	}
	
	public boolean isBShowCIDLine() {
		return deviceViewSettingsPersist.isBShowCIDLine();
	}

	public void setBShowCIDLine(boolean showCID) {
		deviceViewSettingsPersist.setBShowCIDLine(showCID);
	}	

	public boolean isBShowDesc() {
		return deviceViewSettingsPersist.isBShowDesc();
	}

	public void setBShowDesc(boolean showDesc) {
		deviceViewSettingsPersist.setBShowDesc(showDesc);
	}
	
	public boolean isBShowGMTAsLocal() {
		return deviceViewSettingsPersist.isBShowGMTAsLocal();
	}
	
	public void setBShowGMTAsLocal(boolean showGMTAsLocal) {
		deviceViewSettingsPersist.setBShowGMTAsLocal(showGMTAsLocal);
	}
	
	public boolean isBShowSIA() {
		return deviceViewSettingsPersist.isBShowSIA();
	}

	public void setBShowSIA(boolean showSIA) {
		deviceViewSettingsPersist.setBShowSIA(showSIA);
	}
	
	public boolean isBShowXML() {
		return deviceViewSettingsPersist.isBShowXML();
	}

	public void setBShowXML(boolean showXML) {
		deviceViewSettingsPersist.setBShowXML(showXML);
	}
	
	public boolean isBShowDTMF() {
		return deviceViewSettingsPersist.isBShowDTMF();
	}

	public void setBShowDTMF(boolean showDTMF) {
		deviceViewSettingsPersist.setBShowDTMF(showDTMF);
	}
	
	public boolean isBShowAddr() {
		return deviceViewSettingsPersist.isBShowAddr();
	}

	public void setBShowAddr(boolean showAddr) {
		deviceViewSettingsPersist.setBShowAddr(showAddr);
	}
		
	public boolean isBShowLastMessageTime() {
		return deviceViewSettingsPersist.isBShowLastMessageTime();
	}

	public void setBShowLastMessageTime(boolean showLastMessageTime) {
		deviceViewSettingsPersist.setBShowLastMessageTime(showLastMessageTime);
	}

	public DeviceViewSettingsPersist getDeviceViewSettingsPersist() {
		return deviceViewSettingsPersist;
	}

	/**
	 * The field is volatile, so the worker thread sees the new object when it next reads the
	 * refresh period.
	 */
	public void setDeviceViewSettingsPersist(DeviceViewSettingsPersist deviceViewSettingsPersist) {
		this.deviceViewSettingsPersist = deviceViewSettingsPersist;
	}

	public boolean isBDontShowKnownDevices() {
        return deviceViewSettingsPersist.isBDontShowKnownDevices();
    }

    public void setBDontShowKnownDevices(boolean dontShowKnownDevices) {
        deviceViewSettingsPersist.setBDontShowKnownDevices(dontShowKnownDevices);
    }

    public boolean isBShowUnknownDevices() {
        return deviceViewSettingsPersist.isBShowUnknownDevices();
    }

    public void setBShowUnknownDevices(boolean showUnknownDevices) {
        deviceViewSettingsPersist.setBShowUnknownDevices(showUnknownDevices);
    }

    public SearchType getLastFindBy() {
        return deviceViewSettingsPersist.getLastFindBy();
    }

    public void setLastFindBy(SearchType lastFindBy) {
        deviceViewSettingsPersist.setLastFindBy(lastFindBy);
    }
	

}
