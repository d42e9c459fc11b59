/*
 * Sets zone and tamper locks and outputs on LX, PX and GD/CPX devices from the Devices tab, then
 * opens the device state window and checks what it shows. All tests share one DevicesTab, opened
 * in a temporary folder before the first test and closed after the last. stateWindow runs the Get
 * State action and waits for a new window with the received-message title. shown reads the label
 * after a named label across every expand item. tip reads the tool tip of one child in a given
 * section, so a test can check the model, tamper text, and input and output states.
 */
package pl.com.quasavan.logic.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.ConsoleRun;
import pl.com.quasavan.visual.customControls.CustomButton;

/**
 * Locks and outputs set from the Devices tab, then read back through the device state window
 * (DESC, queryDeviceStatus, the reply's elements) for LX, PX and GD/CPX devices.
 */
public class DeviceStateTest {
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

	static String m(String key) {
		return Messages.getString(key);
	}

	/** Opens the state window through the action and returns it once the reply has filled it. */
	Shell stateWindow(Runnable action) {
		// Windows open before the action are remembered, so an older window with the same title is
		// never returned.
		Set<Shell> before = new HashSet<>(Arrays.asList(tab.fx.display.getShells()));
		action.run();
		Shell[] window = new Shell[1];
		// Only a new window whose title equals the received-message text counts; a new window with
		// any other title keeps the 5 s poll going.
		String received = m("DeviceStatusDialog.DialogTitleMsgReceived");
		assertTrue(tab.fx.pump(() -> {
			for (Shell s : tab.fx.display.getShells())
				if (!before.contains(s) && s.getText().equals(received))
					window[0] = s;
			return window[0] != null;
		}, 5000));
		return window[0];
	}

	/** The text of the window's label that follows the label with this name. */
	static String shown(Shell window, String name) {
		List<Control> labels = new ArrayList<>();
		// Labels from all expand items are gathered into one ordered list, so a name ending one
		// section pairs with the first label of the next.
		for (ExpandItem item : ConsoleRun.find(window, ExpandBar.class).get(0).getItems())
			labels.addAll(ConsoleRun.find((Composite) item.getControl(), Label.class));
		// The loop stops one short of the end so i+1 stays in range. A name on the last label, or
		// no match at all, gives null.
		for (int i = 0; i < labels.size() - 1; i++)
			if (((Label) labels.get(i)).getText().equals(name))
				return ((Label) labels.get(i + 1)).getText();
		return null;
	}

	/** The tool tip of an input (section 2) or output (section 3), counted from 0 in the order the reply gave them. */
	static String tip(Shell window, int section, int index) {
		ExpandItem item = ConsoleRun.find(window, ExpandBar.class).get(0).getItem(section);
		// The index counts every child control of the section, and the tool tip may be null.
		return ((Composite) item.getControl()).getChildren()[index].getToolTipText();
	}

	@Test
	public void lxInputLocksAndOutputShowInStateWindow() {
		tab.select("120001");
		int from = tab.logSize();
		tab.onDialog(s -> {
			// Buttons are pressed in this order before OK. Each press result is ignored here.
			DevicesTab.press(s, m("PXStatusDialog.LocksPersistent"));
			// The placeholder is filled with 2, as the dialog's own label for zone 2 is.
			DevicesTab.press(s, m("LXZoneLocksDialog.ZoneLock").replace("{0}", "2"));
			DevicesTab.press(s, m("PXStatusDialog.LocksTemporal"));
			DevicesTab.press(s, m("LXZoneLocksDialog.ZoneTamperUnlock"));
			DevicesTab.press(s, m("Common.OK"));
		});
		tab.toolbar(m("RegisteredServer.Commands"), m("RegisteredServer.LockZones"));
		// The lock command is sent as a raw command, and its result RLIMIT:EOK is matched.
		assertNotNull(tab.log(from, "Server response: status='SEND' sendAnyCommandResult='RLIMIT:EOK'"));
		tab.popup(m("RegisteredServer.Commands"), m("RegisteredServer.ChangeOutput"), m("RegisteredServer.TurnOnOut1LX"));
		Shell window = stateWindow(() -> tab.popup(m("RegisteredServer.Commands"), m("RegisteredServer.GetState")));
		assertEquals("LX20", shown(window, m("DeviceStatusDialog.DeviceModel")));
		// Input index 1 shows as locked and index 2 as not violated, with inputs counted from 0.
		assertEquals(m("DeviceStatusDialog.State") + " " + m("DeviceStatusDialog.Lock"), tip(window, 2, 1));
		assertEquals(m("DeviceStatusDialog.State") + " " + m("DeviceStatusDialog.InputNoViolation"), tip(window, 2, 2));
		assertEquals(m("DeviceStatusDialog.Lock") + " (" + m("DeviceStatusDialog.TemporaryLock") + ")",
				shown(window, m("DeviceStatusDialog.Tamper")));
		assertEquals(m("DeviceStatusDialog.State") + " " + m("DeviceStatusDialog.OutputOn"), tip(window, 3, 1));
		// After TurnOnOut1LX, output index 1 is on and index 0 is off.
		assertEquals(m("DeviceStatusDialog.State") + " " + m("DeviceStatusDialog.OutputOff"), tip(window, 3, 0));
		window.close();
	}

	@Test
	public void pxZoneAndTamperLocksAndOutputShowInStateWindow() {
		tab.select("3001");
		// All zones are locked, then zone 4 is unlocked, then tamper is locked, and aux 1 is
		// switched on.
		tab.toolbar(m("RegisteredServer.Commands"), m("RegisteredServer.LockZones"), m("RegisteredServer.LockAll"));
		tab.popup(m("RegisteredServer.Commands"), m("RegisteredServer.Lock"), m("RegisteredServer.UnlockZoneN").replace("{0}", "4"));
		tab.popup(m("RegisteredServer.Commands"), m("RegisteredServer.Lock"), m("RegisteredServer.LockTamper"));
		tab.toolbar(m("RegisteredServer.Commands"), m("RegisteredServer.ChangeOutput"), m("RegisteredServer.TurnOnAuxN").replace("{0}", "1"));
		Shell window = stateWindow(() -> tab.toolbar(m("RegisteredServer.Commands"), m("RegisteredServer.GetState")));
		assertEquals("PX100D", shown(window, m("DeviceStatusDialog.DeviceModel")));
		// Input index 2 stays locked while index 3 shows no violation. The tamper lock reads as
		// permanent.
		assertEquals(m("DeviceStatusDialog.State") + " " + m("DeviceStatusDialog.Lock"), tip(window, 2, 2));
		assertEquals(m("DeviceStatusDialog.State") + " " + m("DeviceStatusDialog.InputNoViolation"), tip(window, 2, 3));
		assertEquals(m("DeviceStatusDialog.Lock") + " (" + m("DeviceStatusDialog.PermanentLock") + ")",
				shown(window, m("DeviceStatusDialog.Tamper")));
		assertEquals(m("DeviceStatusDialog.State") + " " + m("DeviceStatusDialog.OutputOn"), tip(window, 3, 1));
		window.close();
	}

	@Test
	public void gdOutputsOnAndOffShowInStateWindow() {
		tab.select("90001");
		tab.toolbar(m("RegisteredServer.Commands"), m("RegisteredServer.ChangeOutput"), m("RegisteredServer.TurnOnOutNGD").replace("{0}", "2"));
		// Output 2 is switched on, and output 1 on and then off. The assertions expect index 1 on
		// and index 0 off.
		tab.popup(m("RegisteredServer.Commands"), m("RegisteredServer.ChangeOutput"), m("RegisteredServer.TurnOnOutNGD").replace("{0}", "1"));
		tab.toolbar(m("RegisteredServer.Commands"), m("RegisteredServer.ChangeOutput"), m("RegisteredServer.TurnOffOutNGD").replace("{0}", "1"));
		Shell window = stateWindow(() -> tab.toolbar(m("RegisteredServer.Commands"), m("RegisteredServer.GetState")));
		assertEquals("CPX200N", shown(window, m("DeviceStatusDialog.DeviceModel")));
		assertEquals(m("DeviceStatusDialog.State") + " " + m("DeviceStatusDialog.OutputOn"), tip(window, 3, 1));
		assertEquals(m("DeviceStatusDialog.State") + " " + m("DeviceStatusDialog.OutputOff"), tip(window, 3, 0));
		window.close();
	}

	@Test
	public void disconnectedDeviceGetsABoxAndNoWindow() {
		tab.select("120002");
		String[] box = new String[1];
		tab.onDialog(s -> {
			// The title of whatever window opens is recorded before OK closes it.
			box[0] = s.getText();
			DevicesTab.press(s, m("Common.OK"));
		});
		tab.popup(m("RegisteredServer.Commands"), m("RegisteredServer.GetState"));
		assertEquals(m("RegisteredServer.ErrorDeviceDisconnected"), box[0]);
		// A disconnected device gets only the message box, and the server's state logic stays
		// null.
		assertNull(tab.rs.deviceStatusLogic);
	}
}
