package pl.com.quasavan.logic.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static pl.com.quasavan.logic.server.StandInConsole.server;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.ConsoleFixture;
import pl.com.quasavan.visual.ConsoleRun;

public class RegisteredServerSchemasTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private stubs.osm.StandInServer osm;
	private ConsoleFixture f;
	private RegisteredServer rs;
	private Shell shell;

	@Before
	public void connect() throws Exception {
		osm = new stubs.osm.StandInServer(0, null, null, 0, true);
		StandInConsole c = new StandInConsole(tmp.getRoot(), server("OSM1", osm.start(), "alPort=\"0\""));
		f = c.fx;
		c.open("OSM1", "RegisteredServer.Schemas");
		rs = f.server("OSM1");
		shell = c.shell;
		// The PX-Default row shows that the schema list has arrived, so each test starts from a
		// filled table.
		assertTrue(f.pump(() -> row("PX-Default") != null, 5000));
	}

	@After
	public void close() {
		f.close();
		osm.stop();
	}

	@Test
	public void schemasNodeMenuAndToolbarShowTheServersSchemas() {
		assertEquals(6, table().getItemCount());
		assertEquals("lx", row("LX-Default").getText(1));
		assertEquals("Default LX schema", row("LX-Default").getText(5));
		// Adding only sends the command; the new row shows after a refresh, first from the main
		// menu, then from the tab's toolbar.
		add("Spare1");
		assertTrue(f.menuItem("CSShell.MenuSchemas").isEnabled());
		select(f.menuItem("CSShell.MenuSchemasRefresh"));
		assertTrue(f.pump(() -> row("Spare1") != null, 3000));
		add("Spare2");
		// Scans every toolbar of the window for the Refresh item, since the tab's toolbar has no
		// handle of its own here.
		for (ToolBar bar : ConsoleRun.find(shell, ToolBar.class))
			for (ToolItem item : bar.getItems())
				if (item.getText().equals(Messages.getString("RegisteredServer.Refresh")))
					select(item);
		assertTrue(f.pump(() -> row("Spare2") != null, 3000));
	}

	@Test
	public void deleteAsksFirstAndSendsDelSchemaForTheSelectedRows() {
		add("Spare1");
		add("Spare2");
		rs.performRefreshSchemas();
		assertTrue(f.pump(() -> row("Spare2") != null, 3000));
		table().setSelection(new TableItem[] { row("Spare1"), row("Spare2") });
		// The timer registered by answer presses No in the confirmation, so nothing is deleted;
		// pump with a false condition just runs the event loop for 500 ms before the rows are
		// checked.
		f.answer(Messages.getString("IDialogConstants.NoLabel"));
		rs.performDeleteSchema();
		f.pump(() -> false, 500);
		assertNotNull(row("Spare1"));
		table().setSelection(new TableItem[] { row("Spare1"), row("Spare2") });
		f.answer(Messages.getString("IDialogConstants.YesLabel"));
		select(f.menuItem("CSShell.MenuSchemasDelete"));
		assertTrue(f.pump(() -> row("Spare1") == null && row("Spare2") == null, 3000));
		// Deleting the two added rows leaves the initial six.
		assertEquals(6, table().getItemCount());
	}

	@Test
	public void closingTheSchemasTabLeavesEditDeleteAndTheConnectionWorking() throws Exception {
		CTabFolder tabs = ConsoleRun.find(shell, CTabFolder.class).get(0);
		rs.performRefreshSchemas();
		// the list arrives and waits for the UI thread, which closes the tab first
		Thread.sleep(300);
		tabs.getSelection().dispose();
		f.pump(() -> false, 300);
		// The connection must survive the reply landing after the tab is gone, and the calls below
		// must not fail with no tab open.
		assertTrue(rs.isConnected());
		rs.performDeleteSchema();
		rs.performEditSchema();
		// One of the two calls above has opened a Schemas tab again, which then fills from the
		// server.
		assertEquals(Messages.getString("RegisteredServer.Schemas"), tabs.getSelection().getText());
		assertTrue(f.pump(() -> row("PX-Default") != null, 3000));
	}

	/** Adds a schema on the server through the console's own command, without a wizard. */
	private void add(String name) {
		// Keys and values are parallel arrays, so "command" goes with "addSchema", "type" with
		// "lx" and "name" with the new schema's name.
		rs.sendCommandEditSchema(name, "lx", new String[] { "command", "type", "name", "netTimeout1", "netTimeout2", "smsTimeout" },
				new String[] { "addSchema", "lx", name, "600", "720", "1800" });
	}

	/**
	 * The schemas table is told apart by its first column's header; with the tab closed this
	 * returns null.
	 */
	private Table table() {
		for (Table t : ConsoleRun.find(shell, Table.class))
			if (t.getColumnCount() > 0 && t.getColumn(0).getText().equals(Messages.getString("RegisteredServer.SchemaName")))
				return t;
		return null;
	}

	/**
	 * Returns null when the table or the row is missing, so pump conditions can poll it after a
	 * delete or a closed tab.
	 */
	private TableItem row(String name) {
		Table table = table();
		if (table != null)
			for (TableItem item : table.getItems())
				if (item.getText(0).equals(name))
					return item;
		return null;
	}

	/**
	 * Fires Selection with an empty event, which works alike for menu items and tool items.
	 */
	private void select(org.eclipse.swt.widgets.Item item) {
		item.notifyListeners(SWT.Selection, new Event());
	}
}
