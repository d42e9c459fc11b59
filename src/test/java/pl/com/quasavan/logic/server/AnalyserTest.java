package pl.com.quasavan.logic.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static pl.com.quasavan.logic.server.StandInConsole.listed;
import static pl.com.quasavan.logic.server.StandInConsole.m;
import static pl.com.quasavan.logic.server.StandInConsole.server;

import java.util.Arrays;
import java.util.HexFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.logic.analyser.Displayer;
import pl.com.quasavan.visual.ConsoleRun;
import pl.com.quasavan.visual.handlers.EventHandlerGenerateStateSignal;
import stubs.osm.StandInServer;

/** The analyser window fed by an encrypting stand-in server, and its pop-up menu. */
public class AnalyserTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static final String KEY = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F";
	static StandInServer osm;
	static StandInConsole c;
	static RegisteredServer rs;
	static List events;

	@BeforeClass
	public static void open() throws Exception {
		int alPort = StandInConsole.freePort();
		osm = new StandInServer(0, KEY, null, alPort, true);
		c = new StandInConsole(tmp.getRoot(),
				server("OSM1", osm.start(), "alPort=\"" + alPort + "\" encryptionKey=\"" + KEY + "\""));
		rs = c.server("OSM1");
		c.open("OSM1", "EventHandlerConnect.Analyzer");
		// Opening the analyser selects its tab. The list is the first List in that tab's control.
		CTabItem tab = ConsoleRun.find(c.shell, CTabFolder.class).get(0).getSelection();
		assertEquals(m("RegisteredServer.SimpleAnalyzer"), tab.getText());
		events = ConsoleRun.find((Composite) tab.getControl(), List.class).get(0);
	}

	@AfterClass
	public static void close() {
		c.close();
		osm.stop();
	}

	/**
	 * True when any line of the list contains every given part.
	 */
	private static boolean shown(String... parts) {
		return Arrays.stream(events.getItems()).anyMatch(l -> Arrays.stream(parts).allMatch(l::contains));
	}

	@Test
	public void pushedEventsAreListedAndCommitted() {
		// Waits up to ten seconds for the pushed TEST event of device 0120001 from source GPRS1.
		assertTrue(c.fx.pump(() -> shown("LX  0120001", "E=TEST", "SRC=GPRS1"), 10000));
		c.open("OSM1", "RegisteredServer.Devices");
		assertTrue(c.fx.pump(() -> listed(rs, "120001"), 5000));
		java.util.List<Label> labels = ConsoleRun.find(rs.allDevicesTable.getParent(), Label.class);
		// The OUT label is found by its text; the label right after it shows the status text.
		int i = labels.stream().map(Label::getText).toList().indexOf(m("RegisteredServer.OUT"));
		// Splitting the status format at its {n} placeholders leaves the fixed texts between them.
		// A format "A{0}B{1}" gives A and B, so the check expects the text to start with A0B, that
		// is, with the first value at 0.
		String[] parts = m("RegisteredServer.StatusBar").split("\\{\\d\\}");
		long[] next = { 0 };
		// The toolbar refresh runs at most once per second while the loop pumps events, with next
		// holding the earliest time for the next one.
		assertTrue(c.fx.pump(() -> {
			if (System.currentTimeMillis() > next[0]) {
				rs.toolBarRefresh();
				next[0] = System.currentTimeMillis() + 1000;
			}
			return labels.get(i + 1).getText().startsWith(parts[0] + "0" + parts[1])
					&& labels.get(i).getBackground().equals(c.fx.display.getSystemColor(SWT.COLOR_GREEN));
		}, 10000));
	}

	@Test
	public void stateSignalReachesTheAnalyser() {
		// STATE lines already listed are counted first, so only a new line can pass the final
		// check.
		long before = Arrays.stream(events.getItems()).filter(l -> l.contains("E=STATE")).count();
		int from = c.logSize();
		new EventHandlerGenerateStateSignal(rs, c.shell, c.fx.display).doAction(0);
		assertNotNull(c.log(from, m("RegisteredServer.GenerateStateSignalLog")));
		assertNotNull(c.log(from, m("RegisteredServer.ServerResponseDefault") + " status='OK'"));
		assertTrue(c.fx.pump(() -> Arrays.stream(events.getItems())
				.filter(l -> l.contains("E=STATE") && l.contains("PowerStatus=OK")).count() > before, 5000));
	}

	@Test
	public void popupFreezesCopiesCopiesDataAndClears() {
		// While frozen, the selection stays on row 0 even though a new COMMAND_SENT line is
		// listed.
		MenuItem freeze = item("RegisteredServer.AnalyzerFreeze");
		assertTrue(c.fx.pump(() -> events.getItemCount() > 1, 10000));
		events.setSelection(0);
		pick(freeze);
		assertEquals(m("RegisteredServer.AnalyzerUnfreeze"), freeze.getText());
		rs.sendCustomMessage("GETATTRIBUTE=5", "lx", "120001");
		assertTrue(c.fx.pump(() -> shown("LX  0120001", "E=COMMAND_SENT"), 5000));
		assertEquals(0, events.getSelectionIndex());
		pick(freeze);
		assertEquals(m("RegisteredServer.AnalyzerFreeze"), freeze.getText());

		// Index of the first COMMAND_SENT line, selected together with row 0.
		int sent = Arrays.asList(events.getItems()).indexOf(Arrays.stream(events.getItems())
				.filter(l -> l.contains("E=COMMAND_SENT")).findFirst().get());
		events.setSelection(new int[] { 0, sent });
		pick(item("RegisteredServer.AnalyzerCopy"));
		// Copy puts each selected line on the clipboard followed by a newline.
		assertEquals(events.getItem(0) + "\n" + events.getItem(sent) + "\n", clipboard());
		pick(item("RegisteredServer.AnalyzerCopyData"));
		// The expected text holds only one line: "0x" and the upper-case hex of the sent command's
		// bytes.
		assertEquals("0x" + HexFormat.of().withUpperCase().formatHex("GETATTRIBUTE=5".getBytes()) + "\n", clipboard());

		pick(item("RegisteredServer.AnalyzerClear"));
		assertEquals(0, events.getItemCount());
		// Clearing also resets the shared row counter to 1.
		assertEquals(1, Displayer.rownum);
	}

	private static MenuItem item(String key) {
		return Arrays.stream(events.getMenu().getItems()).filter(i -> i.getText().equals(m(key))).findFirst().get();
	}

	private static void pick(MenuItem item) {
		// Fires the item's Selection listeners directly, without showing the menu.
		item.notifyListeners(SWT.Selection, new Event());
	}

	private static String clipboard() {
		Clipboard clipboard = new Clipboard(c.fx.display);
		try {
			return (String) clipboard.getContents(TextTransfer.getInstance());
		} finally {
			// The clipboard holds native resources, so it is disposed even when reading fails.
			clipboard.dispose();
		}
	}
}
