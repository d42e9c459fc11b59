/*
 * Tests per-device remote update through one RemoteUpdates instance, built once on the class
 * temporary folder and shared by every test: a .cmi written to CP 90001 and read back byte for
 * byte, the device type of missing, empty and damaged files, firmware sent in frames to AT 80001
 * with the version checked afterwards, and the refusal for 120003 on the SMS connector. Each
 * update call returns a log string that the assertions read.
 */
package pl.com.quasavan.visual.device.lx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Label;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.logic.memory.CMIConfig;
import pl.com.quasavan.logic.server.DevicesTab;
import pl.com.quasavan.visual.ConsoleRun;

/** Config → Remote update per device: configuration read and write as .cmi, firmware from .efi. */
public class LXRemoteUpdateDialogTest {
	/**
	 * Class-wide, since the RemoteUpdates instance using it is built once for all tests.
	 */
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
		return RemoteUpdates.m(key);
	}

	@Test
	public void configurationWrittenFromCmiAndReadBackAsCmi() throws Exception {
		// A .cmi with device type 16 and three setting lines.
		File sent = ru.cmi("office.cmi", 16, "server=127.0.0.1\nport=7010\napn=office.apn\n");
		String log = ru.update("90001", RemoteUpdates.WRITE, sent);
		// The success message, with serial 90001 for {0} and kind CP for {1}, must end the log.
		assertTrue(log, log.endsWith(m("LXRemoteUpdateDialog.RemoteUpdateSuccessLog").replace("{1}", "CP").replace("{0}", "90001") + "\n"));
		// Progress must reach 100 after the write.
		assertEquals(100, ru.progress);
		File read = new File(tmp.getRoot(), "read.cmi");
		log = ru.update("90001", RemoteUpdates.READ, read);
		assertTrue(log, log.contains(m("LXRemoteUpdateDialog.RemoteReadSuccessLog").replace("{1}", "CP").replace("{0}", "90001")));
		// The file read back equals the one sent, byte for byte, and keeps device type 16.
		assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(read.toPath()));
		assertEquals(16, new CMIConfig(read).getDeviceType());
	}

	@Test
	public void missingOrEmptyCmiGivesTheUnknownDeviceType() throws Exception {
		// A missing file and an empty one both give device type 0.
		assertEquals(0, new CMIConfig(new File(tmp.getRoot(), "missing.cmi")).getDeviceType());
		assertEquals(0, new CMIConfig(ru.write("empty.cmi", new byte[0])).getDeviceType());
	}

	@Test
	public void cmiWithWrongCrcNotSent() throws Exception {
		byte[] data = Files.readAllBytes(ru.cmi("good.cmi", 15, "apn=truck.apn\n").toPath());
		// Flipping one bit at offset 40 of a valid file breaks its CRC; the update must end with
		// CMI Error before any frame is logged.
		data[40] ^= 1;
		String log = ru.update("80001", RemoteUpdates.WRITE, ru.write("bad.cmi", data));
		assertTrue(log, log.endsWith("CMI Error\n"));
		assertFalse(log, log.contains("Frame"));
	}

	@Test
	public void firmwareSentInFramesAndRunAfterReset() throws Exception {
		String log = ru.update("80001", RemoteUpdates.FIRMWARE, ru.efi("2.12.0"));
		// A frame line filled with 3, 3 and 0x0006 must appear in the log.
		assertTrue(log, log.contains(m("LXRemoteUpdateDialog.UpdateFrameLog").replace("{0}", "3").replace("{1}", "3").replace("{2}", "0x0006")));
		assertTrue(log, log.contains(m("LXRemoteUpdateDialog.RemoteUpdateSuccessLog").replace("{1}", "AT").replace("{0}", "80001")));
		int from = ru.tab.logSize();
		// After the update, GetVersion must report the .efi's version with a v. prefix.
		ru.tab.toolbar(m("RegisteredServer.GetVersion"));
		assertNotNull(ru.tab.log(from, "AT#80001;Server response: status='SEND' version='v.2.12.0'"));
	}

	@Test
	public void deviceOnSmsConnectorRefused() {
		// 120003 is a device on the SMS connector.
		ru.tab.select("120003");
		String[] shown = new String[1];
		ru.tab.onDialog(s -> {
			// Title and label texts are joined with | so one string can be checked.
			shown[0] = s.getText();
			for (Label l : ConsoleRun.find(s, Label.class))
				shown[0] += "|" + l.getText();
			DevicesTab.press(s, m("Common.OK"));
		});
		ru.tab.popup(m("RegisteredServer.Config"), m("RegisteredServer.RemoteUpdate"));
		// The title comes first, then the message filled with kind LX and serial 120003.
		assertTrue(shown[0], shown[0].startsWith(m("RegisteredServer.ErrorDeviceInSMSMode") + "|"));
		assertTrue(shown[0], shown[0].contains("|" + m("RegisteredServer.CannotPerformRemoteUpdateBecauseDeviceIsInSMSMode")
				.replace("{0}", "LX").replace("{1}", "120003")));
	}
}
