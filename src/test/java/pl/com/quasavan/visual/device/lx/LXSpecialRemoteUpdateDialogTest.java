/*
 * One RemoteUpdates instance, built with two update threads and one retry, serves both tests.
 * rollout nests three steps: the chooser gets the pasted list, the update dialog gets the .efi
 * path, modem and version filters and a log file path, and Start is pressed. A condition
 * registered with ru.when closes the dialog once the progress label plus text area pass the given
 * predicate; the log file is then returned, and version asks a device for its version through
 * GetVersion.
 */
package pl.com.quasavan.visual.device.lx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.logic.server.DevicesTab;
import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.visual.ConsoleRun;

/**
 * The Shift-mode firmware roll-out: device list pasted into the chooser, parallel update threads
 * and retries as servers.xml sets them, optional modem and version checks, the log file.
 */
public class LXSpecialRemoteUpdateDialogTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static RemoteUpdates ru;
	/**
	 * Number of progress bars in the last update dialog.
	 */
	int bars;
	/**
	 * Whether the modem and version fields were visible in the last update dialog.
	 */
	boolean checksShown;
	/**
	 * Progress label text at the moment the last dialog was closed.
	 */
	String progress;

	@BeforeClass
	public static void open() throws Exception {
		ru = new RemoteUpdates(tmp.getRoot(), "<firmware-update-settings threadCount=\"2\" numberOfRetries=\"1\"/>");
	}

	@AfterClass
	public static void close() {
		ru.tab.close();
	}

	static String m(String key) {
		return RemoteUpdates.m(key);
	}

	/**
	 * Send soft with no row selected: pastes the list into the chooser, fills the update dialog,
	 * starts it and closes it once its log passes the test; returns the log file.
	 */
	String rollout(String list, File efi, String modem, String version, Predicate<String> done) throws Exception {
		// nanoTime keeps each rollout's log file apart in the shared folder.
		File logFile = new File(tmp.getRoot(), "rollout" + System.nanoTime() + ".log");
		// row("120001") is only used to reach the tree whose selection is cleared.
		ru.tab.row("120001").getParent().deselectAll();
		ru.tab.onDialog(chooser -> {
			// The second Text of the chooser takes the list; the tests put a comma or a semicolon
			// between kind and serial.
			ConsoleRun.find(chooser, Text.class).get(1).setText(list);
			ru.tab.onDialog(d -> {
				List<Text> texts = ConsoleRun.find(d, Text.class);
				// Text positions used here: 0 the firmware path, 2 the modem filter, 3 the version
				// filter, 4 the log area.
				checksShown = texts.get(2).isVisible() && texts.get(3).isVisible();
				texts.get(0).setText(efi.getPath());
				texts.get(2).setText(modem);
				texts.get(3).setText(version);
				// The file pickers are native dialogs: the log file is set, and Start enabled, as they would.
				try {
					// RegisteredServer's lxSpecialRemoteUpdateDialog field holds the open dialog,
					// whose private logFile is set by reflection.
					Field dialog = RegisteredServer.class.getDeclaredField("lxSpecialRemoteUpdateDialog");
					dialog.setAccessible(true);
					Field log = LXSpecialRemoteUpdateDialog.class.getDeclaredField("logFile");
					log.setAccessible(true);
					log.set(dialog.get(ru.tab.rs), logFile.getPath());
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
				bars = ConsoleRun.find(d, ProgressBar.class).size();
				Label label = ConsoleRun.find(d, Label.class).stream()
						.filter(l -> l.getText().startsWith(m("LXRemoteUpdateDialog.Progress"))).findFirst().get();
				Text area = texts.get(4);
				// Registered before Start, so the close condition is watched while the update
				// runs.
				ru.when(() -> done.test(label.getText() + "\n" + area.getText()), () -> {
					progress = label.getText();
					DevicesTab.press(d, m("Common.Close"));
				});
				ConsoleRun.find(d, Button.class).stream()
						.filter(b -> b.getText().equals(m("LXRemoteUpdateDialog.Start"))).findFirst().get().setEnabled(true);
				DevicesTab.press(d, m("LXRemoteUpdateDialog.Start"));
			});
			DevicesTab.press(chooser, m("UpdateFirmwareChooserDialog.Process"));
		});
		ru.tab.toolbar(m("RegisteredServer.SendSoft"));
		return Files.readString(logFile.toPath(), Charset.forName("windows-1250"));
	}

	String version(String sn) {
		ru.tab.select(sn);
		int from = ru.tab.logSize();
		ru.tab.toolbar(m("RegisteredServer.GetVersion"));
		// The regex keeps only what is inside version='...', e.g. a reply ending
		// version='v.2.14.0' gives v.2.14.0.
		String reply = ru.tab.log(from, "LX#" + sn + ";Server response: status='SEND' version=");
		return reply.replaceAll(".*version='([^']*)'.*", "$1");
	}

	@Test
	public void pastedListUpdatedOnTwoThreadsLockedDeviceRetriedOnce() throws Exception {
		// Two devices on two threads: the run ends at 2/2 with 120099 updated and 120001 retried
		// once and then given up.
		String log = rollout("lx,120099\nlx;120001\n", ru.efi("2.14.0"), "", "", text -> text.contains(" 2/2 "));
		assertEquals(2, bars);
		assertEquals(m("LXRemoteUpdateDialog.Progress") + " 2/2    " + m("LXRemoteUpdateDialog.Failed") + "  1    "
				+ m("LXRemoteUpdateDialog.Succeeded") + " 1", progress);
		assertTrue(log, log.contains("#120099 " + m("LXRemoteUpdateDialog.RemoteUpdateSuccessLog").replace("{1}", "LX").replace("{0}", "120099")));
		assertTrue(log, log.contains("#120001 " + m("LXRemoteUpdateDialog.RemoteDeviceRetryDisconnection") + " 1/1"));
		assertTrue(log, log.contains("#120001 " + m("LXRemoteUpdateDialog.RemoteDeviceExceedDisconnection")));
		assertEquals("v.2.14.0", version("120099"));
		// 120001 keeps the version it had before.
		assertEquals("v.2.10.3", version("120001"));
	}

	@Test
	public void modemAndVersionCheckedBeforeUpdate() throws Exception {
		String skipped = "#120099 " + m("LXRemoteUpdateDialog.RemoteUpdateNotUpdatable");
		// Modem M95 with version filter 9.0.0 lets the update go ahead, and the modem version is
		// logged.
		String log = rollout("lx;120099", ru.efi("2.15.0"), "M95", "9.0.0", text -> text.contains(" 1/1 "));
		assertTrue(checksShown);
		assertTrue(log, log.contains(m("LXRemoteUpdateDialog.ModemVersion") + " M95"));
		assertEquals("v.2.15.0", version("120099"));
		// With version filter 2.15.0, which the device now runs, it is skipped as not updatable.
		log = rollout("lx;120099", ru.efi("2.16.0"), "M95", "2.15.0", text -> text.contains(skipped));
		assertTrue(log, log.contains(skipped));
		// Modem filter Q10 skips the device too.
		log = rollout("lx;120099", ru.efi("2.16.0"), "Q10", "9.0.0", text -> text.contains(skipped));
		assertTrue(log, log.contains(skipped));
		// Neither skipped run changed the installed version.
		assertEquals("v.2.15.0", version("120099"));
	}
}
