/*
 * Checks that device commands chosen from the Devices tab's toolbar, its Commands sub-menus and
 * the row pop-up menu reach the server, and that the server's reply is written to the console log.
 * All tests share one DevicesTab, opened in a temporary folder before the first test and closed
 * after the last, so they see the same devices and the same log. Each test selects a device by
 * serial number, notes the log size, triggers entries by their displayed text, and then searches
 * only the log lines written from that point on.
 */
package pl.com.quasavan.logic.server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.ConsoleRun;

/** The device commands of the Devices tab's toolbars and pop-up menu, against the stand-in server. */
public class DeviceCommandsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static DevicesTab tab;

	@BeforeClass
	public static void open() throws Exception {
		tab = new DevicesTab(tmp.getRoot(), "");
	}

	@AfterClass
	public static void close() {
		tab.close();
	}

	/**
	 * Returns the text the interface shows for a message key, so entries are matched by the label
	 * a user sees.
	 */
	static String m(String key) {
		return Messages.getString(key);
	}

	@Test
	public void firmwareVersionFromToolbar() {
		tab.select("120001");
		int from = tab.logSize();
		tab.toolbar(m("RegisteredServer.GetVersion"));
		assertNotNull(tab.log(from, "LX#120001;Server response: status='SEND' version='v.2.10.3' modemVersion='M95FAR02A08'"));
	}

	@Test
	public void configurationFromPopup() {
		tab.select("90001");
		int from = tab.logSize();
		tab.popup(m("RegisteredServer.Config"), m("Dialog.GetConfig"));
		assertNotNull(tab.log(from, "CP#90001;Server response: status='SEND' server='127.0.0.1' port='7000' apn='internet'"));
	}

	@Test
	public void customCommandAnswerInLog() {
		tab.select("70001");
		int from = tab.logSize();
		// The answer is registered before the command that opens the dialog. It fills the first
		// text field with the raw command and presses OK.
		tab.onDialog(s -> {
			ConsoleRun.find(s, Text.class).get(0).setText("GETATTRIBUTE=5");
			DevicesTab.press(s, m("Common.OK"));
		});
		tab.toolbar(m("RegisteredServer.Custom"));
		assertNotNull(tab.log(from, "AG#70001;Server response: status='SEND' sendAnyCommandResult='ATTRIBUTE(5):0x00000000'"));
	}

	@Test
	public void queuedCommandPurged() {
		tab.select("120002");
		int from = tab.logSize();
		tab.onDialog(s -> {
			ConsoleRun.find(s, Text.class).get(0).setText("RLIMIT=0x2");
			DevicesTab.press(s, m("Common.OK"));
		});
		tab.popup(m("RegisteredServer.Custom"));
		// Device 120002 does not take the command at once, so the reply is NOT SEND with one
		// queued entry. RemoveQueue then reports that one entry purged.
		assertNotNull(tab.log(from, "status='NOT SEND' queued='1'"));
		tab.toolbar(m("RegisteredServer.RemoveQueue"));
		assertNotNull(tab.log(from, "status='OK' purged='1'"));
	}

	@Test
	public void disconnectFromToolbarGreysTheRow() {
		tab.select("80001");
		int from = tab.logSize();
		tab.toolbar(m("Common.Disconnect"));
		assertNotNull(tab.log(from, "AT#80001;Server response: status='OK'"));
		// After the disconnect the toolbar is refreshed, and column 4 of row 80001 is polled for
		// up to 5000 ms until it is empty.
		tab.rs.toolBarRefresh();
		assertTrue(tab.fx.pump(() -> tab.row("80001").getText(4).isEmpty(), 5000));
	}

	@Test
	public void resetFromCommandsMenu() {
		tab.select("90001");
		int from = tab.logSize();
		tab.toolbar(m("RegisteredServer.Commands"), m("RegisteredServer.ResetDevice"));
		assertNotNull(tab.log(from, "CP#90001;Server response: status='SEND'"));
	}

	@Test
	public void memoryStatusReadsTheConfigurationMemoryButNotOfPx() {
		tab.select("120001");
		int from = tab.logSize();
		tab.toolbar(m("RegisteredServer.GetConfigMemoryStatus"));
		assertNotNull(tab.log(from, "sendAnyCommandResult='0x00100000000000000010"));
		// The search still starts at the first command's mark. For PX device 3001 the log gets a
		// refusal line instead of a sent command.
		tab.select("3001");
		tab.popup(m("RegisteredServer.GetConfigMemoryStatus"));
		assertNotNull(tab.log(from, "Command unsupported by PX."));
	}

	@Test
	public void clockSetToConsoleTime() throws Exception {
		tab.select("70001");
		int from = tab.logSize();
		tab.toolbar(m("RegisteredServer.Commands"), m("RegisteredServer.SetCurrentTime"));
		String reply = tab.log(from, "AG#70001;Server response: status='SEND' dts=");
		// The quoted dts value is cut out of the reply and parsed as local time to the second. For
		// example, a clock set 3 s before this check gives a diff near -3000 ms, which passes the
		// 5000 ms bound.
		Matcher dts = Pattern.compile("dts='([^']+)'").matcher(reply);
		assertTrue(dts.find());
		long diff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dts.group(1)).getTime() - System.currentTimeMillis();
		assertTrue(Math.abs(diff) < 5000);
	}

	@Test
	public void locationFromPopupAndFromToolbarForSd() {
		tab.select("70001");
		int from = tab.logSize();
		tab.popup(m("RegisteredServer.Commands"), m("RegisteredServer.GetLocation"));
		assertNotNull(tab.log(from, "AG#70001;Server response: status='SEND' gps='52.229700,21.012200'"));
		// One search mark covers both devices. The second reply comes from SD device 95001 with
		// its own position.
		tab.select("95001");
		tab.toolbar(m("RegisteredServer.Commands"), m("RegisteredServer.GetLocation"));
		assertNotNull(tab.log(from, "SD#95001;Server response: status='SEND' gps='54.352000,18.646600'"));
	}
}
