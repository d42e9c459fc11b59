/*
 * Drives the schema wizard, AddNewSchemaDialog, against the Schemas view of a console connected to
 * a stubs.osm.StandInServer that each test starts. The calls that open the wizard return only once
 * it has closed, so every wizard interaction is queued beforehand with when(). Display timers then
 * replay the queued steps every 50 ms while the wizard is up. A step that fails is stored and
 * rethrown by check() after the opening call returns. Results are read back from the Schemas table
 * through row().
 */
package pl.com.quasavan.visual.wizard.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.com.quasavan.logic.server.StandInConsole.server;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.logic.DeviceType;
import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.logic.server.StandInConsole;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.ConsoleFixture;
import pl.com.quasavan.visual.ConsoleRun;
import pl.com.quasavan.visual.schema.EventDescriptor;
import pl.com.quasavan.visual.schema.Group;
import pl.com.quasavan.visual.schema.SchemaResolver;
import pl.com.quasavan.visual.schema.Section;

public class AddNewSchemaWizardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private stubs.osm.StandInServer osm;
	private ConsoleFixture f;
	private RegisteredServer rs;
	private Table table;
	/**
	 * Pending {condition, action} pairs, taken head first by the timer chain that when() starts; a
	 * failing step empties it.
	 */
	private final Queue<Object[]> steps = new ArrayDeque<>();
	/**
	 * Set on the UI thread by a failing step or a timeout, and rethrown by check() on the test's
	 * side.
	 */
	private Throwable failure;

	@Before
	public void connect() throws Exception {
		osm = new stubs.osm.StandInServer(0, null, null, 0, true);
		// The console gets one server, OSM1, built from what osm.start() returns, with the extra
		// attribute text alPort="0".
		StandInConsole c = new StandInConsole(tmp.getRoot(), server("OSM1", osm.start(), "alPort=\"0\""));
		f = c.fx;
		c.open("OSM1", "RegisteredServer.Schemas");
		rs = f.server("OSM1");
		// The first Table found under the console shell is taken as the Schemas table, so the view
		// opened above must hold it first.
		table = ConsoleRun.find(c.shell, Table.class).get(0);
		// Setup ends only once the LX-Default row is listed and the server has output groups,
		// since both tests pick from those groups.
		assertTrue(f.pump(() -> row("LX-Default") != null && !rs.groupList.isEmpty(), 5000));
	}

	@After
	public void close() {
		f.close();
		osm.stop();
	}

	@Test
	public void addsASchemaOfEachDeviceTypeThroughTheWizard() throws Throwable {
		// UNK is skipped, and every other type gets its own schema, named New- plus the type's
		// name, through a fresh wizard run.
		for (DeviceType type : DeviceType.values()) {
			if (type == DeviceType.UNK)
				continue;
			String name = "New-" + type.getName();
			// Selection is fired by hand because setText on a combo sends no Selection event, and
			// the device type must reach the page before the name and event fields are filled.
			when(() -> page() != null, () -> {
				SchemaPage page = page();
				page.deviceTypeCombo.setText(type.getDescription());
				page.deviceTypeCombo.notifyListeners(SWT.Selection, new Event());
				page.TName.setText(name);
				page.outputGroup1.select(1);
				page.EVENTS_XML[0].setText("X1");
				page.EVENTS_CID[0].setText("1130");
				page.EVENTS_SIA[0].setText("BA");
				dialog().nextPressed();
			});
			// The condition itself presses Finish, so the step keeps failing and is retried until
			// an enabled Finish button exists; the action has nothing left to do.
			when(() -> press(IDialogConstants.FINISH_LABEL), () -> {
			});
			// Opens the wizard, and the two steps queued above run while it is up.
			rs.performAddSchema();
			check();
			assertTrue(type + " not added", f.pump(() -> row(name) != null, 3000));
			// Column 1 of the new row must hold the device type's name.
			assertEquals(type.getName(), row(name).getText(1));
		}
	}

	@Test
	public void editFillsThePagesFromTheServerAndSendsEditSchema() throws Throwable {
		// Creates the AG schema Night directly on the server with an addSchema command, so the
		// edit wizard has known values to load: 300 as first network timeout, alarms as group,
		// time sync on with 90 as maximum difference, offset 2 and P1 as panic code.
		rs.sendCommandEditSchema("Night", "ag",
				new String[] { "command", "type", "name", "netTimeout1", "netTimeout2", "smsTimeout", "outputGroup", "TimeSync", "TimeSyncMaxDifference", "TimeSyncTimeOffset", "XMLPANIC" },
				new String[] { "addSchema", "ag", "Night", "300", "900", "3600", "alarms", "on", "90", "2", "P1" });
		rs.performRefreshSchemas();
		assertTrue(f.pump(() -> row("Night") != null, 3000));
		table.setSelection(row("Night"));
		// Waiting for a complete page as well as the page itself gives the loaded values time to
		// arrive before they are read; for example, offset 2 must show as GMT +2 in the zone
		// combo.
		when(() -> page() != null && page().isPageComplete(), () -> {
			SchemaPage page = page();
			assertEquals(300, page.net1.getSelection());
			assertEquals("alarms", page.outputGroup1.getText());
			assertTrue(page.time_sync.getSelection());
			assertEquals(90, page.maxDifference.getSelection());
			assertEquals("GMT +2", page.combo.getText());
			assertEquals("P1", page.EVENTS_XML[panic()].getText());
			page.TDesc.setText("night shift");
			page.EVENTS_XML[panic()].setText("P2");
			dialog().nextPressed();
		});
		when(() -> press(IDialogConstants.FINISH_LABEL), () -> {
		});
		rs.performEditSchema();
		check();
		// After the edit, column 5 of the Night row must show the new description.
		assertTrue(f.pump(() -> "night shift".equals(row("Night").getText(5)), 3000));
		// The expected line ends with a space and then the EditSchemaLog message, with {0}
		// replaced by ag and {1} by Night; the log line must also contain " OSM1; ".
		String logged = " " + Messages.getString("RegisteredServer.EditSchemaLog").replace("{0}", "ag").replace("{1}", "Night");
		assertTrue(f.pump(() -> Arrays.stream(log().getItems()).anyMatch(line -> line.contains(" OSM1; ") && line.endsWith(logged)), 1000));
		// Reopening the edit wizard shows whether P2 was stored; this time the dialog is closed
		// rather than finished.
		when(() -> page() != null && page().isPageComplete(), () -> {
			assertEquals("P2", page().EVENTS_XML[panic()].getText());
			dialog().close();
		});
		rs.performEditSchema();
		check();
	}

	/** Index of the AG Panic event in the pages' text arrays. */
	private int panic() {
		// One counter runs across every section and group of the AG schema, in order, so the
		// result is the flattened position: 7 when PANIC is the eighth event, and -1 when no event
		// has that code.
		int idx = 0;
		for (Section s : SchemaResolver.INSTANCE.get(DeviceType.AG).getSections())
			for (Group g : s.getGroups())
				for (EventDescriptor e : g.getEvents()) {
					if ("PANIC".equals(e.getCode()))
						return idx;
					idx++;
				}
		return -1;
	}

	private List log() {
		return ConsoleRun.find(table.getShell(), List.class).get(0);
	}

	private TableItem row(String name) {
		for (TableItem item : table.getItems())
			if (item.getText(0).equals(name))
				return item;
		return null;
	}

	private AddNewSchemaDialog dialog() {
		// Returns the first visible shell whose data is an AddNewSchemaDialog, or null while none
		// shows, which the step conditions rely on.
		for (Shell s : f.display.getShells())
			if (s.isVisible() && s.getData() instanceof AddNewSchemaDialog)
				return (AddNewSchemaDialog) s.getData();
		return null;
	}

	private SchemaPage page() {
		AddNewSchemaDialog dialog = dialog();
		// Also null while the current page is not a SchemaPage, so the conditions wait through
		// other pages.
		return dialog != null && dialog.getCurrentPage() instanceof SchemaPage ? (SchemaPage) dialog.getCurrentPage() : null;
	}

	/** Presses the enabled button with that label in the wizard; false while there is none. */
	private boolean press(String label) {
		AddNewSchemaDialog dialog = dialog();
		if (dialog != null)
			for (Button b : ConsoleRun.find(dialog.getShell(), Button.class))
				if (label.equals(b.getText()) && b.isEnabled()) {
					b.notifyListeners(SWT.Selection, new Event());
					return true;
				}
		return false;
	}

	/**
	 * Queues an action run on the UI thread, while a wizard is open, once the condition holds. A
	 * failure or a wait over 5 s closes the wizard and is thrown by check().
	 */
	private void when(BooleanSupplier condition, Runnable action) {
		steps.add(new Object[] { condition, action });
		// Only the first pending step starts a timer chain; later calls queue behind it, and the
		// chain reschedules itself every 50 ms until the queue is empty.
		if (steps.size() == 1)
			f.display.timerExec(50, new Runnable() {
				// Set once per chain, so the 5 s limit covers all steps queued while that chain
				// runs, not each step on its own.
				long end = System.currentTimeMillis() + 5000;

				public void run() {
					Object[] step = steps.peek();
					try {
						if (((BooleanSupplier) step[0]).getAsBoolean()) {
							steps.remove();
							((Runnable) step[1]).run();
						} else if (System.currentTimeMillis() > end) {
							throw new AssertionError("timed out in the wizard");
						}
					} catch (Throwable t) {
						// Clearing the queue and closing the wizard let the blocking call return,
						// so check() can rethrow at once.
						failure = t;
						steps.clear();
						dialog().close();
					}
					if (!steps.isEmpty())
						f.display.timerExec(50, this);
				}
			});
	}

	/**
	 * Must follow each call that opens the wizard; a step that failed or timed out is thrown here.
	 */
	private void check() throws Throwable {
		if (failure != null)
			throw failure;
	}
}
