/*
 * Runs remote updates on lx 120001 through RemoteUpdates. One Devices tab is opened before the
 * tests and closed after all of them, so the two tests share it. The first writes a configuration:
 * the unlock dialog shows the configuration-blocked text, code 9999 is refused once, and 1234 lets
 * the write succeed, which Get config confirms. The second sends firmware with the right code at
 * once. It then disconnects and reconnects the server and expects every one of 40 version queries
 * to answer.
 */
package pl.com.quasavan.visual.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.device.lx.RemoteUpdates;
import pl.com.quasavan.visual.handlers.EventHandler;
import pl.com.quasavan.visual.handlers.EventHandlerDisconnect;

/** The temporary unlock of a locked device (lx 120001, code 1234 on the stand-in) inside a remote update. */
public class EnterUnlockFirmwareCodeDialogTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static RemoteUpdates ru;

	@BeforeClass
	public static void open() throws Exception {
		ru = new RemoteUpdates(tmp.getRoot(), "");
	}

	@AfterClass
	public static void close() {
		ru.tab.close();
	}

	static String m(String key) {
		return Messages.getString(key);
	}

	@Test
	public void lockedConfigurationAsksCodeRefusesWrongOneAndWritesAfterRightOne() throws Exception {
		// Type 2 lands at byte 34 of the image, and the settings text is what Get config must
		// later echo.
		File sent = ru.cmi("warehouse.cmi", 2, "server=127.0.0.1\nport=7000\napn=north.apn\n");
		String log = ru.update("120001", RemoteUpdates.WRITE, sent, "9999", "1234");
		assertEquals(m("DeviceConfigurationBlockedError"), ru.unlockLabel);
		assertEquals(1, ru.refused);
		// The {0} placeholder becomes the serial number and {1} the device type; endsWith requires
		// the success message to be the last log line.
		assertTrue(log, log.endsWith(m("LXRemoteUpdateDialog.RemoteUpdateSuccessLog").replace("{1}", "LX").replace("{0}", "120001") + "\n"));
		int from = ru.tab.logSize();
		ru.tab.toolbar(m("RegisteredServer.Config"), m("Dialog.GetConfig"));
		assertNotNull(ru.tab.log(from, "LX#120001;Server response: status='SEND' server='127.0.0.1' port='7000' apn='north.apn'"));
	}

	@Test
	public void lockedFirmwareAsksPasswordWhenFrameRefusedUnlockNumberForgottenOnReconnect() throws Exception {
		String log = ru.update("120001", RemoteUpdates.FIRMWARE, ru.efi("2.13.0"), "1234");
		assertEquals(m("DeviceFirmwareBlockedError"), ru.unlockLabel);
		// The single code is accepted at the first try, so nothing counts as refused.
		assertEquals(0, ru.refused);
		assertTrue(log, log.contains(m("LXRemoteUpdateDialog.RemoteUpdateSuccessLog").replace("{1}", "LX").replace("{0}", "120001")));
		TreeItem row = ru.tab.fx.row("OSM1");
		new EventHandlerDisconnect(ru.tab.rs, row.getParent().getShell(), ru.tab.fx.display).doAction(0);
		// The closed connection's reader is let end first: ending, it drops the server's connection.
		ru.tab.fx.pump(() -> false, 1000);
		ru.tab.fx.click(row);
		((EventHandler) row.getItem(0).getData()).doAction(SWT.SHIFT);
		// This waits up to 5 s for the device row to return after the reconnect.
		ru.tab.fx.pump(() -> ru.tab.row("120001") != null, 5000);
		// The new connection numbers its commands from 1 again, past the unlock's number.
		for (int i = 0; i < 40; i++) {
			// Each round selects the device again and searches only the log lines that its own
			// query added.
			ru.tab.select("120001");
			int from = ru.tab.logSize();
			ru.tab.toolbar(m("RegisteredServer.GetVersion"));
			assertNotNull(ru.tab.log(from, "LX#120001;Server response: status='SEND' version='v.2.13.0'"));
		}
	}
}
