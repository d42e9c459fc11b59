/*
 * Exercises the Devices tab's Import/Export drop-down and the Schemas toolbar's export through
 * their wizards, using the devices that DevicesTab sets up. wizard() registers a handler with
 * tab.onDialog before the opening action runs. The handler fills the file field, hands the page's
 * check boxes to the test and presses Next. It then polls every 100 ms until Finish is enabled or
 * 10 s pass, and gathers the progress log before pressing Finish. Tests then assert on that log,
 * on refreshed table rows or on the CSV and XML files written.
 */
package pl.obdafen.osm.console.import_export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pl.com.quasavan.logic.server.DevicesTab;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.ConsoleRun;
import pl.com.quasavan.visual.handlers.EventHandler;

/** Import and export of devices and schemas from the Devices and Schemas toolbars, against the stand-in server. */
public class ImportExportWizardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Created per test over its own temporary folder and closed after it.
	 */
	DevicesTab tab;

	@Before
	public void open() throws Exception {
		tab = new DevicesTab(tmp.getRoot(), "");
	}

	@After
	public void close() {
		tab.close();
	}

	/**
	 * Short form for the translated message of a key, used to match texts shown in the UI.
	 */
	static String m(String key) {
		return Messages.getString(key);
	}

	/** Fills the first page of the wizard that opens, presses Next, and presses Finish once it can; returns the progress page's log and status. */
	String wizard(Consumer<List<Button>> options, File file, Runnable open) {
		StringBuilder result = new StringBuilder();
		// One deadline for the whole run, counted from before the wizard opens.
		long end = System.currentTimeMillis() + 10000;
		tab.onDialog(s -> {
			ConsoleRun.find(s, Text.class).get(0).setText(file.getPath());
			// Only buttons with the SWT.CHECK style are passed, in the order they are found, so
			// tests pick options by their index in that list.
			options.accept(ConsoleRun.find(s, Button.class).stream().filter(b -> (b.getStyle() & SWT.CHECK) != 0).toList());
			DevicesTab.press(s, IDialogConstants.NEXT_LABEL);
			s.getDisplay().timerExec(100, new Runnable() {
				public void run() {
					// Past the deadline the log is still gathered and Finish pressed, so a stalled
					// run returns what it has instead of polling on.
					if (button(s, IDialogConstants.FINISH_LABEL).isEnabled() || System.currentTimeMillis() > end) {
						// StyledText contents come first, then each label's text on its own line;
						// together they hold the log and the status that the tests search.
						ConsoleRun.find(s, StyledText.class).forEach(t -> result.append(t.getText()));
						ConsoleRun.find(s, Label.class).forEach(l -> result.append(l.getText()).append('\n'));
						DevicesTab.press(s, IDialogConstants.FINISH_LABEL);
					} else
						s.getDisplay().timerExec(100, this);
				}
			});
		});
		// Runs after the handler is registered; wizard() returns when this call does, with result
		// filled in by the handler.
		open.run();
		return result.toString();
	}

	static Button button(Shell s, String text) {
		// First button with exactly that text; findFirst().get() throws when there is none.
		return ConsoleRun.find(s, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	static void check(Button b, boolean on) {
		// setSelection sends no event in SWT, so Selection is fired by hand for the wizard to see
		// the change.
		b.setSelection(on);
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** Runs an entry of the Devices toolbar's Import/Export drop-down through its wizard. */
	String devices(String item, Consumer<List<Button>> options, File file) {
		return wizard(options, file, () -> {
			try {
				// The tool item's data object holds the drop-down menu; getMenu is called through
				// reflection, and setAccessible lets the call through even when that object's
				// class is not public.
				Object keeper = tab.tool(m("RegisteredServer.ImportExport")).getData();
				Method menu = keeper.getClass().getMethod("getMenu");
				menu.setAccessible(true);
				for (MenuItem entry : ((Menu) menu.invoke(keeper)).getItems())
					if (entry.getText().equals(m(item)))
						entry.notifyListeners(SWT.Selection, new Event());
			} catch (ReflectiveOperationException e) {
				// A Runnable cannot throw checked exceptions, so reflection errors are rethrown as
				// test failures.
				throw new AssertionError(e);
			}
		});
	}

	void refresh() {
		tab.tool(m("RegisteredServer.Refresh")).notifyListeners(SWT.Selection, new Event());
		// A condition that never holds makes pump use its whole 1500 limit, which gives the
		// refreshed rows time to arrive.
		tab.fx.pump(() -> false, 1500);
	}

	/** Rows of registered devices (those with a schema) in the Devices tab. */
	int registered() {
		int count = 0;
		// The device table is reached through row 120001, so that device must be listed; column 5
		// holds the schema and is empty for rows without one.
		for (TableItem row : tab.row("120001").getParent().getItems())
			if (!row.getText(5).isEmpty())
				count++;
		return count;
	}

	@Test
	public void csvImportAddsLinesAndOverwritesExistingDevice() throws Exception {
		File csv = tmp.newFile("devices.csv");
		// The px line carries every field, while the lx line ends after the description and leaves
		// the fifth field empty.
		Files.writeString(csv.toPath(), "px;3102;+48600200001;PX-Default;1234;New garage;OBJ3102;1;C3102;1;S3102;CID;SN\n"
				+ "lx;120002;+48600200002;LX-Default;;Shop moved\n");
		// Box 1 is ticked here, and 120002 must end up with the number from the file.
		String log = devices("RegisteredServer.ImportFromCSV", b -> check(b.get(1), true), csv);
		assertTrue(log, log.contains(m("ImportExportWizard.ImportExportSuccessful")));
		refresh();
		assertEquals("+48600200001", tab.row("3102").getText(2));
		assertEquals("+48600200002", tab.row("120002").getText(2));
	}

	@Test
	public void csvImportStopsOnFirstErrorOrSkipsIt() throws Exception {
		File csv = tmp.newFile("devices.csv");
		// The first line names the schema Nope, which the server refuses with error code 006.
		Files.writeString(csv.toPath(), "px;3103;+1;Nope\npx;3104;+2;PX-Default\n");
		// With the boxes as they come, the refusal fails the whole import, and 3104 on the next
		// line is not added either.
		String log = devices("RegisteredServer.ImportFromCSV", b -> {}, csv);
		assertTrue(log, log.contains("errorCode = 006"));
		assertTrue(log, log.contains(m("ImportExportWizard.ImportExportFailed")));
		refresh();
		assertNull(tab.row("3104"));
		// With box 0 unticked, the bad line is skipped: 3104 is added and 3103 still is not.
		log = devices("RegisteredServer.ImportFromCSV", b -> check(b.get(0), false), csv);
		assertTrue(log, log.contains(m("ImportExportWizard.ImportExportSuccessful")));
		refresh();
		assertNotNull(tab.row("3104"));
		assertNull(tab.row("3103"));
	}

	@Test
	public void legacyXmlImportAddsAndOverwritesRecords() throws Exception {
		File xml = tmp.newFile("gprs.xml");
		// Serial 003105 must be listed as 3105 after import, and the record for 3001 replaces that
		// device's number and schema.
		Files.writeString(xml.toPath(), "<?xml version=\"1.0\"?>\n<GPRS.GDB><OBIEKTY>\n <OBIEKTY><NRSERYJNY>003105</NRSERYJNY><NRTELEFONU>+48600300005</NRTELEFONU>"
				+ "<KODSERWISOWY>4321</KODSERWISOWY><DEKODUJDTMF>1</DEKODUJDTMF><FORMATDTMF>0</FORMATDTMF><NRSIMS>77</NRSIMS><NRLINI>2</NRLINI>"
				+ "<SCHEMAT>PX-Default</SCHEMAT></OBIEKTY>\n <OBIEKTY><NRSERYJNY>3001</NRSERYJNY><NRTELEFONU>+48600300001</NRTELEFONU>"
				+ "<SCHEMAT>PX-Default</SCHEMAT></OBIEKTY>\n</OBIEKTY></GPRS.GDB>\n");
		String log = devices("RegisteredServer.ImportFromXML", b -> check(b.get(1), true), xml);
		assertTrue(log, log.contains(m("ImportExportWizard.ImportExportSuccessful")));
		refresh();
		assertEquals("+48600300005", tab.row("3105").getText(2));
		assertEquals("+48600300001", tab.row("3001").getText(2));
		assertEquals("PX-Default", tab.row("3001").getText(5));
	}

	@Test
	public void csvExportWritesOneLinePerDeviceInItsTypeFormat() throws Exception {
		File csv = new File(tmp.getRoot(), "out.csv");
		String log = devices("RegisteredServer.ExportToCSV", b -> {}, csv);
		assertTrue(log, log.contains(m("ImportExportWizard.ImportExportSuccessful")));
		List<String> lines = Files.readAllLines(csv.toPath());
		// One line per device that has a schema, so devices without a schema are left out.
		assertEquals(registered(), lines.size());
		// Field counts differ by type: 13 for px, 15 for lx with the key as the 14th field, and 11
		// for ag with the key as the 5th field.
		assertTrue(lines.contains("px;3001;+48600100003;PX-Default;null;Garage;OBJ3001;1;C3001;1;S3001;DIRECT;SN"));
		assertTrue(lines.contains("lx;120001;+48600100001;LX-Default;null;Warehouse north;OBJ120001;1;C120001;1;S120001;DIRECT;SN;0x00112233445566778899AABBCCDDEEFF;null"));
		assertTrue(lines.contains("ag;70001;+48600100004;AG-Default;0x00112233445566778899AABBCCDDEEFF;Car 12;OBJ70001;1;C70001;1;S70001"));
	}

	@Test
	public void csvExportImportedBackKeepsEveryDevicesKey() throws Exception {
		File csv = new File(tmp.getRoot(), "out.csv");
		devices("RegisteredServer.ExportToCSV", b -> {}, csv);
		String log = devices("RegisteredServer.ImportFromCSV", b -> check(b.get(1), true), csv);
		assertTrue(log, log.contains(m("ImportExportWizard.ImportExportSuccessful")));
		File again = new File(tmp.getRoot(), "again.csv");
		devices("RegisteredServer.ExportToCSV", b -> {}, again);
		// Exporting, importing that file with box 1 ticked and exporting again must give identical
		// lines, which shows that each device's key survives the round trip.
		assertEquals(Files.readAllLines(csv.toPath()), Files.readAllLines(again.toPath()));
	}

	@Test
	public void xmlExportWritesSelectedSchemasAndDevices() throws Exception {
		File xml = new File(tmp.getRoot(), "out.xml");
		String log = devices("RegisteredServer.ExportToXML", b -> {}, xml);
		assertTrue(log, log.contains(m("ImportExportWizard.ImportExportSuccessful")));
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
		// The first Schema element is AG-Default, each registered device gets a Device element,
		// and the first NetworkMode has softTimeout 600.
		assertEquals("AG-Default", ((Element) doc.getElementsByTagName("Schema").item(0)).getAttribute("name"));
		assertEquals(registered(), doc.getElementsByTagName("Device").getLength());
		assertEquals("600", ((Element) doc.getElementsByTagName("NetworkMode").item(0)).getAttribute("softTimeout"));
		// Unticking box 2 leaves out the schemas but keeps every device.
		devices("RegisteredServer.ExportToXML", b -> check(b.get(2), false), xml);
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
		assertEquals(0, doc.getElementsByTagName("Schema").getLength());
		assertEquals(registered(), doc.getElementsByTagName("Device").getLength());
	}

	@Test
	public void selectedSchemasExportedFromSchemasToolbar() throws Exception {
		((EventHandler) tab.fx.row("OSM1").getItem(1).getData()).doAction(0);
		Table table = schemasTable();
		// Rows are selected inside the pump condition, since they may not be listed yet, until
		// exactly LX-Default and AG-Default are selected.
		tab.fx.pump(() -> {
			for (int i = 0; i < table.getItemCount(); i++)
				if (table.getItem(i).getText(0).matches("LX-Default|AG-Default"))
					table.select(i);
			return table.getSelectionCount() == 2;
		}, 5000);
		// The Selection event is fired so that the toolbar acts on the rows chosen above.
		table.notifyListeners(SWT.Selection, new Event());
		File xml = new File(tmp.getRoot(), "schemas.xml");
		String log = wizard(b -> {}, xml, () -> schemasTool(m("RegisteredServer.ExportSchema")).notifyListeners(SWT.Selection, new Event()));
		assertTrue(log, log.contains(m("ImportExportWizard.ImportExportSuccessful")));
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
		// Only the two selected schemas are written, and no devices.
		assertEquals(2, doc.getElementsByTagName("Schema").getLength());
		assertEquals(0, doc.getElementsByTagName("Device").getLength());
	}

	Table schemasTable() {
		// Searches the first CTabFolder of the console shell for a table whose first column header
		// is the SchemaName message; returns null when there is none.
		for (Table t : ConsoleRun.find(ConsoleRun.find(tab.fx.row("OSM1").getParent().getShell(), CTabFolder.class).get(0), Table.class))
			if (t.getColumnCount() > 0 && t.getColumn(0).getText().equals(m("RegisteredServer.SchemaName")))
				return t;
		return null;
	}

	ToolItem schemasTool(String text) {
		// Looks in the table's parent for a toolbar item with that text; returns null when there
		// is none.
		for (ToolBar bar : ConsoleRun.find(schemasTable().getParent(), ToolBar.class))
			for (ToolItem item : bar.getItems())
				if (text.equals(item.getText()))
					return item;
		return null;
	}
}
