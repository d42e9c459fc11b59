/*
 * Holds the shared state for a multi-threaded firmware update run: a queue of update workers,
 * queues of table rows, response maps keyed by string, and per-thread lists and flags. The
 * constructor reads the thread count and retry count from the firmware update settings. It keeps
 * the defaults of 6 threads and 10 retries when the settings are absent or a value is not
 * positive. It then sizes the per-thread map and flag array to the final THREAD_COUNT.
 */
package pl.com.quasavan.visual.device.lx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;

import org.eclipse.swt.widgets.TableItem;
import org.xml.sax.Attributes;

import pl.com.quasavan.logic.settings.FirmwareUpdateSettings;
import pl.com.quasavan.visual.Console;

public class LXSpecialUpdateInfo {
	boolean updateFirmwareFlag1;
	public String FIRMWARE_MODEM_TO_UPDATE = "";
	public String FIRMWARE_VERSION_TO_UPDATE = "";
	public int REPEAT_FIRMWARE_UPDATE_COUNT = 5;
	public int THREAD_COUNT = 6;
	int NUMBER_OF_RETRIES = 10;
	int NUMBER_OF_RETRIES_FOR_PROCESS_TO_START = 10;
	public boolean updateFirmwareModemCheckSuccessful;
	public ConcurrentLinkedQueue<LXSpecialRemoteUpdateLogic> remoteThreadUpdateQueue;
	public ConcurrentLinkedQueue<TableItem> devicesInProcess;
	public ConcurrentLinkedQueue<TableItem> notActiveDevices;
	public ConcurrentLinkedQueue<String[]> deviceUpdateInfoList;
	public ConcurrentSkipListSet<Integer> LXRemoteSQList;
	/**
	 * Maps each thread index from 0 to THREAD_COUNT-1 to a list of strings; the constructor
	 * creates one empty list per index.
	 */
	Map<Integer, ArrayList<String>> deviceToThread = Collections.synchronizedMap(new HashMap<Integer, ArrayList<String>>());
	
	public Map<String, Attributes> responseReceivedMap = Collections.synchronizedMap(new HashMap<String, Attributes>());
	public Map<String, Boolean> isResponseReceivedMap = Collections.synchronizedMap(new HashMap<String, Boolean>());
	/**
	 * One flag per thread, indexed like deviceToThread; the constructor fills it with false so
	 * that unboxing an element never meets null.
	 */
	public Boolean[] isUpdateCheckVersionEnableForThread;
	
	public int allSelectedDevices = 0;
	int failedToUpdateDevices = 0;
	int succeededToUpdateDevices = 0;
	
	public LXSpecialUpdateInfo() {
		FirmwareUpdateSettings firmwareUpdateSettings = Console.settings.getFirmwareUpdateSettings();
		if (firmwareUpdateSettings!=null) {
			// threads count
			int threadCount = firmwareUpdateSettings.getThreadCount();
			// A zero or negative configured count leaves the default of 6.
			if (threadCount > 0)
				THREAD_COUNT = threadCount;

			// number of retries
			int numberOfRetries = firmwareUpdateSettings.getNumberOfRetries();
			// One setting drives both retry limits: a value of 3 sets both to 3, while 0 keeps
			// both at 10.
			if (numberOfRetries > 0) {
				NUMBER_OF_RETRIES = numberOfRetries;
				NUMBER_OF_RETRIES_FOR_PROCESS_TO_START = numberOfRetries;
			}
		}
		updateFirmwareFlag1 = false;
		updateFirmwareModemCheckSuccessful = false;
		remoteThreadUpdateQueue = new ConcurrentLinkedQueue<LXSpecialRemoteUpdateLogic>();
		// Runs after the settings override, so the map and the array below match the final
		// THREAD_COUNT.
		for (int i = 0; i < THREAD_COUNT; i++) {
			deviceToThread.put(i, new ArrayList<String>());
		}
		LXRemoteSQList = new ConcurrentSkipListSet<Integer>();
		isUpdateCheckVersionEnableForThread = new Boolean[THREAD_COUNT];
		Arrays.fill(isUpdateCheckVersionEnableForThread, false);
	}
}
