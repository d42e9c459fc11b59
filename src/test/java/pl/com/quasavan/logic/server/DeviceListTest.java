/*
 * Drives the Devices tab of the console against a server object listening on loopback, acting as
 * the user would. Setup starts that server, writes a servers.xml naming the port that start
 * returns, opens a ConsoleFixture on it, and opens the server's device list in Shift mode. All
 * tests then share that one window, table and log. Helpers find widgets by their displayed text
 * and fire SWT events on them directly. onDialog answers modal windows from a display timer, and
 * reflection reads the server's private query sequence numbers. Tests that change the view
 * settings, refresh period or tab restore them afterwards, so the next test finds the list as
 * setup left it.
 */
package pl.com.quasavan.logic.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.Attributes;

import pl.com.quasavan.logic.DeviceType;
import pl.com.quasavan.logic.command.CommandClient;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.ConsoleFixture;
import pl.com.quasavan.visual.ConsoleRun;
import pl.com.quasavan.visual.handlers.EventHandler;
import pl.obdafen.osm.console.CommandHandler;
import stubs.osm.StandInServer;

/**
 * The Devices tab against the stand-in server on loopback: the list, refresh, view settings, the
 * add and edit wizards, delete, find and SMS, each started where a user starts it.
 */
public class DeviceListTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static StandInServer osm = new StandInServer(0, null, null, 0, true);
	static File config;
	static ConsoleFixture fx;
	static RegisteredServer rs;
	static List log;

	@BeforeClass
	public static void open() throws Exception {
		config = new File(tmp.getRoot(), "servers.xml");
		// The view settings show unknown devices and set a 60 s refresh period, which keeps
		// automatic refreshes out of most tests. Tests that lower the period set it back to 60.
		Files.writeString(config.toPath(), "<settings><server addr=\"127.0.0.1\" name=\"OSM1\" port=\"" + osm.start()
				+ "\" alPort=\"0\" alName=\"AL\"><view-settings bShowUnknownDevices=\"true\" bShowXML=\"true\""
				+ " bShowCID=\"true\" bShowSIA=\"true\" refereshPeriod=\"60\"/></server></settings>");
		fx = new ConsoleFixture(config);
		// The first List widget in the shell serves as the console log, which logged() searches.
		log = ConsoleRun.find(shell(), List.class).get(0);
		fx.click(fx.row("OSM1"));
		rs = fx.server("OSM1");
		// Shift mode is what adds the SendSMS tool item; the first test shows it missing when the
		// list is opened without Shift.
		devices(SWT.SHIFT);
	}

	@AfterClass
	public static void close() {
		fx.close();
		osm.stop();
	}

	static String m(String key) {
		return Messages.getString(key);
	}

	static Shell shell() {
		return fx.row("OSM1").getParent().getShell();
	}

	/** Clicks the server's Devices node with these modifier keys and waits for the list. */
	static void devices(int state) {
		((EventHandler) fx.row("OSM1").getItem(0).getData()).doAction(state);
		assertTrue(fx.pump(() -> row("120001") != null, 10000));
	}

	static TableItem row(String sn) {
		// Before the tab exists the table is null, so row returns null and the pump in devices
		// keeps polling instead of throwing.
		if (rs.allDevicesTable != null)
			for (TableItem item : rs.allDevicesTable.getItems())
				if (sn.equals(item.getText(0)))
					return item;
		return null;
	}

	static void select(String sn) {
		rs.allDevicesTable.setSelection(row(sn));
		// Table.setSelection sends no event in SWT, so Selection is sent by hand for the tab to
		// update its toolbars and menus.
		rs.allDevicesTable.notifyListeners(SWT.Selection, new Event());
	}

	static ToolItem tool(String text) {
		// Every toolbar under the table's parent is searched. Null means no item has that text,
		// which lets tests assert an item is absent.
		for (ToolBar bar : ConsoleRun.find(rs.allDevicesTable.getParent(), ToolBar.class))
			for (ToolItem item : bar.getItems())
				if (text.equals(item.getText()))
					return item;
		return null;
	}

	static MenuItem devicesMenu() {
		for (MenuItem item : shell().getMenuBar().getItems())
			if (item.getText().equals(m("CSShell.MenuDevices")))
				return item;
		return null;
	}

	/** Chooses an entry of the Devices menu, as its accelerator does. */
	static void menu(String text) {
		// notifyListeners runs the listener at once. A modal dialog it opens therefore blocks this
		// call until it closes, which is why tests call onDialog before menu.
		for (MenuItem item : devicesMenu().getMenu().getItems())
			if (item.getText().equals(text))
				item.notifyListeners(SWT.Selection, new Event());
	}

	static void showTab(CTabItem tab) {
		// CTabFolder.setSelection sends no event, so a Selection carrying the tab as its item is
		// sent as well.
		tab.getParent().setSelection(tab);
		Event e = new Event();
		e.item = tab;
		tab.getParent().notifyListeners(SWT.Selection, e);
	}

	static CTabItem devicesTab() {
		for (CTabItem tab : ConsoleRun.find(shell(), CTabFolder.class).get(0).getItems())
			if (tab.getData("registeredServer") == rs)
				return tab;
		return null;
	}

	/** The background the table paints under a row that is not selected. */
	static RGB background(String sn) {
		Image image = new Image(fx.display, 20, 10);
		GC gc = new GC(image);
		Event e = new Event();
		e.item = row(sn);
		e.gc = gc;
		e.height = 10;
		// The table's EraseItem listener paints into the image's GC as it would for the row. Pixel
		// (1,5), inside the 20×10 area, is then read back through the palette, so direct and
		// indexed image data both give an RGB.
		rs.allDevicesTable.notifyListeners(SWT.EraseItem, e);
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		return data.palette.getRGB(data.getPixel(1, 5));
	}

	static RGB color(int id) {
		return fx.display.getSystemColor(id).getRGB();
	}

	/** A private field of the server. */
	static Object field(String name) {
		try {
			// getDeclaredField sees private fields declared on RegisteredServer itself, not
			// inherited ones. Reflection errors become IllegalStateException, so the test fails
			// with the cause.
			Field f = RegisteredServer.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(rs);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The sequence number of the last list query sent. */
	static int querySq() {
		return (Integer) field("queryAllDevicesSQ");
	}

	/** The sequence number the client sends next. */
	static int nextSq(String client) {
		return ((CommandClient) field(client)).getLastCMDSQ();
	}

	/** Waits for a log line that holds all these parts. */
	static boolean logged(String... parts) {
		// Every part must occur in the same log line. The wait lasts up to 5 s and ends with false
		// rather than a failure, so callers assert on the result.
		return fx.pump(() -> Arrays.stream(log.getItems())
				.anyMatch(line -> Arrays.stream(parts).allMatch(line::contains)), 5000);
	}

	/**
	 * Runs the steps in turn on the next window that opens, every 100 ms, each until it returns
	 * true. After 10 s the window is closed, so a failed step cannot hang the test.
	 */
	@SafeVarargs
	static void onDialog(Predicate<Shell>... steps) {
		// Shells already open are remembered, so only a window that opens after this call is
		// driven.
		Set<Shell> before = new HashSet<>(Arrays.asList(fx.display.getShells()));
		long end = System.currentTimeMillis() + 10000;
		// timerExec runs on the UI thread, so the ticks fire inside the modal dialog's own event
		// loop while menu() is blocked.
		fx.display.timerExec(100, new Runnable() {
			// Index of the next step to run. It advances only when that step returns true, so a
			// step waiting for a field to fill returns false and runs again at the next tick.
			int step;

			public void run() {
				for (Shell s : fx.display.getShells())
					if (!before.contains(s) && s.isVisible()) {
						// Once the deadline has passed the window is closed rather than stepped.
						// Because end has passed, the timer is not scheduled again.
						if (System.currentTimeMillis() > end) {
							s.close();
							return;
						}
						// The && means step advances only on success. Example with three steps:
						// tick 1, step 0 succeeds; tick 2, step 1 finds the schema combo empty;
						// tick 3, step 1 succeeds; tick 4, step 2 succeeds, step reaches 3 and the
						// timer stops.
						if (steps[step].test(s) && ++step == steps.length)
							return;
					}
				if (System.currentTimeMillis() < end)
					fx.display.timerExec(100, this);
			}
		});
	}

	/** The control that follows the label with this text. */
	static Control after(Shell s, String label) {
		for (Label l : ConsoleRun.find(s, Label.class))
			if (l.getText().equals(label)) {
				Control[] siblings = l.getParent().getChildren();
				// The value control is taken to be the label's next sibling under the same parent.
				return siblings[Arrays.asList(siblings).indexOf(l) + 1];
			}
		throw new AssertionError("No label " + label);
	}

	static Button button(Shell s, String text) {
		for (Button b : ConsoleRun.find(s, Button.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("No button " + text);
	}

	/** Presses the button as a click does; false while it is disabled. */
	static boolean press(Shell s, String text) {
		Button b = button(s, text);
		// Returning false on a disabled button lets an onDialog step retry until the button
		// enables, for example Next while a wizard page is still invalid.
		if (!b.getEnabled())
			return false;
		// Selection is set first, so listeners of check or radio buttons that read getSelection
		// see the button pressed.
		b.setSelection(true);
		b.notifyListeners(SWT.Selection, new Event());
		return true;
	}

	/** Whether a label or text field of the window contains the text. */
	static boolean shows(Shell s, String text) {
		// Containment rather than equality, so a message followed by a device name, such as the
		// used-phone warning, still matches.
		return ConsoleRun.find(s, Label.class).stream().anyMatch(l -> l.getText().contains(text))
				|| ConsoleRun.find(s, Text.class).stream().anyMatch(t -> t.getText().contains(text));
	}

	@Test
	public void listShowsStateColoursSortsAndFollowsShiftAndTabs() {
		// Only this first colour check is polled, for up to 5 s. The rows checked after it are
		// read at once.
		assertTrue(fx.pump(() -> new RGB(255, 127, 0).equals(background("3002")), 5000));
		assertEquals(color(SWT.COLOR_GREEN), background("120001"));
		assertEquals(color(SWT.COLOR_DARK_GRAY), background("120002"));
		assertEquals(color(SWT.COLOR_YELLOW), background("3001"));
		assertEquals(color(SWT.COLOR_RED), row("95001").getForeground().getRGB());
		assertEquals(color(SWT.COLOR_LIST_FOREGROUND), row("3001").getForeground().getRGB());

		TableColumn type = rs.allDevicesTable.getColumn(1);
		// The first click on the type column puts ag first; a second click reverses the order so
		// sd leads.
		type.notifyListeners(SWT.Selection, new Event());
		assertEquals("ag", rs.allDevicesTable.getItem(0).getText(1));
		type.notifyListeners(SWT.Selection, new Event());
		assertEquals("sd", rs.allDevicesTable.getItem(0).getText(1));

		assertTrue(devicesMenu().getEnabled());
		// Showing the folder's first tab disables the Devices menu, and showing the devices tab
		// again enables it.
		showTab(ConsoleRun.find(shell(), CTabFolder.class).get(0).getItem(0));
		assertFalse(devicesMenu().getEnabled());
		showTab(devicesTab());
		assertTrue(devicesMenu().getEnabled());

		assertNotNull(tool(m("RegisteredServer.SendSMS")));
		devicesTab().dispose();
		// Reopened without Shift, the tab has no SendSMS item.
		devices(0);
		assertNull(tool(m("RegisteredServer.SendSMS")));
		// Shift on the open tab changes nothing, so an empty selection finds no Shift-only items.
		devices(SWT.SHIFT);
		rs.allDevicesTable.deselectAll();
		rs.allDevicesTable.notifyListeners(SWT.Selection, new Event());
		assertNull(tool(m("RegisteredServer.SendSMS")));
		// Reopening with Shift restores the tab as open() made it; the SMS test needs the SendSMS
		// item from Shift mode.
		devicesTab().dispose();
		devices(SWT.SHIFT);
	}

	@Test
	public void refreshFromMenuAndAutoRefreshOnOff() {
		int sq = querySq();
		menu(m("CSShell.MenuDevicesRefresh"));
		// Each refresh sends a list query with a new sequence number.
		assertTrue(querySq() != sq);

		rs.getDvsp().setRefereshPeriod(1);
		int auto = querySq();
		// With a 1 s period an automatic refresh must change the number within 5 s.
		assertTrue(fx.pump(() -> querySq() != auto, 5000));
		ToolItem toggle = tool(m("RegisteredServer.AutoRefresh"));
		toggle.setSelection(false);
		toggle.notifyListeners(SWT.Selection, new Event());
		// The 1.5 s pause lets a refresh already under way finish. The number must then stay the
		// same for 2.5 s, more than two periods.
		fx.pump(() -> false, 1500);
		int off = querySq();
		fx.pump(() -> false, 2500);
		assertEquals(off, querySq());
		toggle.setSelection(true);
		toggle.notifyListeners(SWT.Selection, new Event());
		// The toggle and the 60 s period are put back for later tests.
		rs.getDvsp().setRefereshPeriod(60);
	}

	@Test
	public void listRefreshedWhenAKeptCommandHandlerHoldsTheQuerysNumber() {
		// A one-element array lets the anonymous handler hand the added serial back to the test.
		String[] added = new String[1];
		// Stays registered after its reply, as the schema import's handlers do.
		CommandHandler kept = new CommandHandler() {
			public boolean onResponse(Attributes attributes) {
				added[0] = attributes.getValue("sn");
				return true;
			}

			public void onTimeout() {
			}

			public void onCancel() {
			}
		};
		// The kept handler is registered under the command connection's next number, saved here as
		// held.
		int held = nextSq("cmdClient");
		rs.sendMessage(kept, "command", "queryVersion");
		// A refresh sends more on the command connection than on the list's own, so the list's
		// numbers only catch up with a handler registered earlier.
		while (nextSq("cmdClientQueryDevices") < held) {
			menu(m("CSShell.MenuDevicesRefresh"));
			fx.pump(() -> false, 50);
		}
		// The same handler receives the addDevice reply, whose sn attribute is recorded.
		rs.sendMessage(kept, "command", "addDevice", "type", "lx", "sn", "120555", "phone", "+48600100055");
		assertTrue(fx.pump(() -> "120555".equals(added[0]), 5000));
		menu(m("CSShell.MenuDevicesRefresh"));
		// The list query now carries the kept handler's number. The new row must still appear, so
		// the list reply has to reach the table.
		assertEquals(held, querySq());
		assertTrue(fx.pump(() -> row("120555") != null, 5000));
	}

	@Test
	public void viewSettingsSavedAndAppliedToNextQuery() throws Exception {
		onDialog(s -> {
			ConsoleRun.find(s, Combo.class).get(0).setText(DeviceType.PX.getDescription());
			((Button) after(s, m("DeviceViewSettingsDialog.ShowDesc"))).setSelection(true);
			ConsoleRun.find(s, Spinner.class).get(0).setSelection(7);
			return press(s, m("Common.OK"));
		});
		menu(m("CSShell.MenuDevicesSettings"));
		try {
			String saved = Files.readString(config.toPath());
			assertTrue(saved, saved.contains("deviceType=\"PX\"") && saved.contains("bShowDesc=\"true\"")
					&& saved.contains("refereshPeriod=\"7\""));
			// With the PX filter only two rows remain, 3002 among them.
			assertTrue(fx.pump(() -> rs.allDevicesTable.getItemCount() == 2 && row("3002") != null, 5000));
			int desc = 0;
			// The description column is found by its header text. If no header matches, getColumn
			// fails once the index passes the last column.
			while (!rs.allDevicesTable.getColumn(desc).getText().equals(m("Common.Description")))
				desc++;
			assertEquals("Garage", row("3001").getText(desc));
		} finally {
			// The finally block resets the filter and the 60 s period even when an assertion
			// fails. It then refreshes and waits for 120001, which the PX filter hid.
			rs.getDvsp().setDeviceType(DeviceType.UNK);
			rs.getDvsp().setRefereshPeriod(60);
			rs.toolBarRefresh();
			fx.pump(() -> row("120001") != null, 5000);
		}
	}

	@Test
	public void addWizardRefusesUsedPhoneAndAddsDevice() {
		String[] schemas = new String[1];
		boolean[] refused = new boolean[1];
		onDialog(s -> {
			Combo type = (Combo) after(s, m("Common.DeviceType"));
			type.select(type.indexOf(DeviceType.LX.getDescription()));
			// Combo.select sends no event, so Selection is sent by hand for the wizard to react to
			// the chosen type.
			type.notifyListeners(SWT.Selection, new Event());
			((Text) after(s, m("Common.SerialNumber") + ":*")).setText("120777");
			((Text) after(s, m("AddNewDeviceWizard.PhoneNumber"))).setText("+48600100002");
			return true;
		}, s -> {
			Combo schema = (Combo) after(s, m("AddNewDeviceWizard.SchemaName"));
			// The second step waits until a schema is filled in. It records all schema names and
			// whether Next is disabled with the used-phone message, then enters a free number and
			// presses Next.
			if (schema.getText().isEmpty())
				return false;
			schemas[0] = String.join(",", schema.getItems());
			refused[0] = !button(s, IDialogConstants.NEXT_LABEL).getEnabled()
					&& shows(s, m("AddNewDeviceWizard.PhoneNumberAlreadyUsed") + " lx#120002");
			((Text) after(s, m("AddNewDeviceWizard.PhoneNumber"))).setText("+48600100077");
			return press(s, IDialogConstants.NEXT_LABEL);
		}, s -> shows(s, m("AddNewDeviceWizard.AddingSuccessful")) && press(s, IDialogConstants.FINISH_LABEL));
		menu(m("CSShell.MenuDevicesAdd"));
		// Joining the combo's items gives exactly LX-Default, so LX offers that single schema.
		assertEquals("LX-Default", schemas[0]);
		assertTrue(refused[0]);
		// Column 2 of the new row must show the phone number entered after the refusal.
		assertTrue(fx.pump(() -> row("120777") != null && "+48600100077".equals(row("120777").getText(2)), 5000));
	}

	@Test
	public void enterEditsDeviceFilledFromItsFullEntry() {
		select("120001");
		String[] filled = new String[1];
		onDialog(s -> {
			Text description = (Text) after(s, m("Common.Description") + ":");
			// The step retries until the description is filled, since the fields are filled from
			// the device's full entry after the wizard opens.
			if (description.getText().isEmpty())
				return false;
			filled[0] = description.getText() + "|" + ((Text) after(s, m("AddNewDeviceWizard.XMLName"))).getText();
			description.setText("Warehouse east");
			return true;
		}, s -> press(s, IDialogConstants.NEXT_LABEL),
				s -> shows(s, m("AddNewDeviceWizard.ModificationSuccessful")) && press(s, IDialogConstants.FINISH_LABEL));
		// A real key press: while it lasts, GTK hands the key to the verify events of new fields.
		rs.allDevicesTable.forceFocus();
		// Display.post queues events as if typed, so the key reaches the focused table. Down and
		// up are posted as a pair so no key is left pressed.
		for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
			Event enter = new Event();
			enter.type = type;
			enter.keyCode = SWT.CR;
			enter.character = SWT.CR;
			fx.display.post(enter);
		}
		assertTrue(logged("command='deviceEntry' sn='120001'", "description='Warehouse east'"));
		// The record shows the description and XML name as they were before the edit.
		assertEquals("Warehouse north|OBJ120001", filled[0]);
	}

	@Test
	public void unknownDeviceRegisteredThroughAddWizard() {
		// 120099 is an unknown device, listed because unknown devices are shown. Edit on it opens
		// a wizard that adds it, with the serial already filled.
		select("120099");
		String[] serial = new String[1];
		onDialog(s -> {
			if (((Combo) after(s, m("AddNewDeviceWizard.SchemaName"))).getText().isEmpty())
				return false;
			serial[0] = ((Text) after(s, m("Common.SerialNumber") + ":*")).getText();
			((Text) after(s, m("AddNewDeviceWizard.PhoneNumber"))).setText("+48600100099");
			return press(s, IDialogConstants.NEXT_LABEL);
		}, s -> shows(s, m("AddNewDeviceWizard.AddingSuccessful")) && press(s, IDialogConstants.FINISH_LABEL));
		menu(m("CSShell.MenuDevicesEdit"));
		assertEquals("120099", serial[0]);
		// Column 5 of the registered row must show the schema LX-Default.
		assertTrue(fx.pump(() -> "LX-Default".equals(row("120099").getText(5)), 5000));
	}

	@Test
	public void deleteAsksFirst() {
		select("96001");
		onDialog(s -> press(s, m("IDialogConstants.NoLabel")));
		menu(m("CSShell.MenuDevicesDelete"));
		// After No, the events are pumped for 500 ms and the row must still be there.
		fx.pump(() -> false, 500);
		assertNotNull(row("96001"));
		onDialog(s -> press(s, m("IDialogConstants.YesLabel")));
		menu(m("CSShell.MenuDevicesDelete"));
		// The list query after the delete goes over the other connection and may be answered first.
		assertTrue(logged("FP#96001;Server response: status='OK'"));
		// A refresh sent after the logged reply follows the delete, so the row must disappear.
		menu(m("CSShell.MenuDevicesRefresh"));
		assertTrue(fx.pump(() -> row("96001") == null, 5000));
	}

	static String find(String by, String value) {
		onDialog(s -> {
			for (Button b : ConsoleRun.find(s, Button.class))
				if ((b.getStyle() & SWT.RADIO) != 0)
					b.setSelection(b.getText().equals(by));
			ConsoleRun.find(s, Text.class).get(0).setText(value);
			return press(s, m("Common.OK"));
		});
		menu(m("CSShell.MenuDevicesFind"));
		// The found device is expected to be the table's selected row once menu returns. With no
		// selection, indexing fails the test.
		return rs.allDevicesTable.getSelection()[0].getText(0);
	}

	@Test
	public void findBySerialPhoneAndNames() {
		assertEquals("80001", find(m("Common.SerialNumber"), "80001"));
		assertEquals("70001", find(m("FindDeviceDialog.FindByPhoneNumber"), "+48600100004"));
		assertEquals("3001", find(m("FindDeviceDialog.FindByXML"), "OBJ3001"));
		assertEquals("90001", find(m("FindDeviceDialog.FindByCID"), "C90001"));
		assertEquals("120002", find(m("FindDeviceDialog.FindBySIA"), "S120002"));
	}

	@Test
	public void smsSentThroughConnectorInShiftMode() {
		onDialog(s -> {
			Combo connector = (Combo) after(s, m("SMSSendDialog.ChooseConnector"));
			connector.select(connector.indexOf("GSM1"));
			// Modify is sent by hand because select sends no event, and the dialog must see the
			// chosen connector GSM1.
			connector.notifyListeners(SWT.Modify, new Event());
			((Text) after(s, m("SMSSendDialog.EnterPhoneNumber"))).setText("+48600100003");
			((Text) after(s, m("SMSSendDialog.EnterMessage"))).setText("ARM");
			return press(s, m("Common.OK"));
		});
		// The SendSMS tool item exists only in Shift mode.
		tool(m("RegisteredServer.SendSMS")).notifyListeners(SWT.Selection, new Event());
		assertTrue(logged("status='SEND' phone='+48600100003'"));
	}
}
