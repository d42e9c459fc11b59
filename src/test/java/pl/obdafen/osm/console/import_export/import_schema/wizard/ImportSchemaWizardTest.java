/*
 * Drives schema import from an XML file through the Schemas toolbar of OSM1, using the schemas
 * that DevicesTab sets up. importSchemas writes the file and registers a handler with tab.onDialog
 * that enters the path and waits on the selection page until its check boxes appear. It then lets
 * the test tick schemas with choose(), presses Next, copies the StyledText log and presses Finish.
 * Tests check that log and then the Schemas table, read through names().
 */
package pl.obdafen.osm.console.import_export.import_schema.wizard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.logic.server.DevicesTab;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.ConsoleRun;
import pl.com.quasavan.visual.handlers.EventHandler;

/** Import of schemas from an XML file through the Schemas toolbar, against the stand-in server. */
public class ImportSchemaWizardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	DevicesTab tab;
	Table schemas;

	@Before
	public void open() throws Exception {
		tab = new DevicesTab(tmp.getRoot(), "");
		((EventHandler) tab.fx.row("OSM1").getItem(1).getData()).doAction(0);
		// Within the first CTabFolder, the table whose first column header is the SchemaName
		// message becomes schemas; setup then waits until PX-Default is listed, so tests start
		// from the server's own schemas.
		for (Table t : ConsoleRun.find(ConsoleRun.find(tab.fx.row("OSM1").getParent().getShell(), CTabFolder.class).get(0), Table.class))
			if (t.getColumnCount() > 0 && t.getColumn(0).getText().equals(Messages.getString("RegisteredServer.SchemaName")))
				schemas = t;
		tab.fx.pump(() -> names().contains("PX-Default"), 5000);
	}

	@After
	public void close() {
		tab.close();
	}

	List<String> names() {
		return Arrays.stream(schemas.getItems()).map(i -> i.getText(0)).toList();
	}

	/**
	 * Every schema gets description From file, outputGroup alarms and softTimeout 300; an empty
	 * hardTimeout is the case the tests expect to be reported as an error.
	 */
	static String schema(String name, String type, String hardTimeout, String outputGroup2) {
		return "<Schema name=\"" + name + "\" device=\"" + type + "\" description=\"From file\" outputGroup=\"alarms\" outputGroup2=\"" + outputGroup2 + "\">\n"
				+ "<NetworkMode softTimeout=\"300\" hardTimeout=\"" + hardTimeout + "\"/>\n<SMSMode timeout=\"3600\"/></Schema>\n";
	}

	/** Ticks the schema's box on the selection page and, with a new name, types it into the field beside it. */
	static void choose(Shell s, String name, String newName) {
		for (Button b : ConsoleRun.find(s, Button.class))
			if ((b.getStyle() & SWT.CHECK) != 0 && b.getText().equals(name)) {
				b.setSelection(true);
				b.notifyListeners(SWT.Selection, new Event());
				// The new-name field is taken to be the control right after the check box among
				// their parent's children, so the page must keep them in that order.
				List<Control> row = Arrays.asList(b.getParent().getChildren());
				if (newName != null)
					((Text) row.get(row.indexOf(b) + 1)).setText(newName);
			}
	}

	/** Runs the Schemas toolbar's import on a file of these schemas, lets choices tick them, and returns the last page's log. */
	String importSchemas(String schemaElements, Consumer<Shell> choices) throws Exception {
		// TemporaryFolder.newFile fails when the file already exists, so importSchemas can run
		// only once per test.
		File xml = tmp.newFile("schemas.xml");
		Files.writeString(xml.toPath(), "<?xml version=\"1.0\" ?><Config><GPRSSchemas>\n" + schemaElements + "</GPRSSchemas></Config>\n");
		StringBuilder log = new StringBuilder();
		long end = System.currentTimeMillis() + 10000;
		tab.onDialog(s -> {
			ConsoleRun.find(s, Text.class).get(0).setText(xml.getPath());
			DevicesTab.press(s, IDialogConstants.NEXT_LABEL);
			s.getDisplay().timerExec(100, new Runnable() {
				public void run() {
					// After 10 s Cancel is pressed so the test stops waiting; no log is collected
					// in that case.
					if (System.currentTimeMillis() > end) {
						DevicesTab.press(s, IDialogConstants.CANCEL_LABEL);
					} else if (ConsoleRun.find(s, Button.class).stream().noneMatch(b -> (b.getStyle() & SWT.CHECK) != 0)) {
						s.getDisplay().timerExec(100, this);
					} else {
						choices.accept(s);
						DevicesTab.press(s, IDialogConstants.NEXT_LABEL);
						// The log is copied right after Next, from the StyledText controls on the
						// page it leads to.
						ConsoleRun.find(s, StyledText.class).forEach(t -> log.append(t.getText()));
						DevicesTab.press(s, IDialogConstants.FINISH_LABEL);
					}
				}
			});
		});
		// Fires the Schemas toolbar's import item, which returns once the wizard has closed; by
		// then log holds the collected text.
		for (ToolBar bar : ConsoleRun.find(schemas.getParent(), ToolBar.class))
			for (ToolItem item : bar.getItems())
				if (item.getText().equals(Messages.getString("RegisteredServer.ImportSchema")))
					item.notifyListeners(SWT.Selection, new Event());
		return log.toString();
	}

	@Test
	public void importsChosenSchemasRenamedAndReportsExistingIncompleteOrRefusedOnesUnsent() throws Exception {
		// LX-Default is imported under the new name LX-Copy, PX-Default already exists on the
		// server, Broken has no hardTimeout and Odd has device type zz.
		String log = importSchemas(schema("LX-Default", "lx", "900", "") + schema("PX-Default", "px", "900", "") + schema("Broken", "px", "", "")
				+ schema("Odd", "zz", "900", ""), s -> {
			choose(s, "LX-Default", "LX-Copy");
			choose(s, "PX-Default", null);
			choose(s, "Broken", null);
			choose(s, "Odd", null);
		});
		assertTrue(log, log.contains(Messages.getString("ImportSchemaWizard.done") + ": LX-Copy"));
		assertTrue(log, log.contains(Messages.getString("ImportSchemaWizard.SchemaAlreadyExists") + " (PX-Default)"));
		assertTrue(log, log.contains("Broken: " + Messages.getString("ImportSchemaWizard.error")));
		// Odd must be refused with a 002 code and never be reported as done.
		assertTrue(log, log.contains("002 : ") && !log.contains(Messages.getString("ImportSchemaWizard.done") + ": Odd"));
		// LX-Copy must appear in the table, and Broken must not.
		assertTrue(tab.fx.pump(() -> names().contains("LX-Copy"), 5000));
		assertFalse(names().contains("Broken"));
	}

	@Test
	public void secondGroupPassesWhenItIsAnyOfTheServersGroups() throws Exception {
		// Second uses alarms as its second group and must pass; Stray uses nowhere and must be
		// reported as an error and not added.
		String log = importSchemas(schema("Second", "lx", "900", "alarms") + schema("Stray", "lx", "900", "nowhere"), s -> {
			choose(s, "Second", null);
			choose(s, "Stray", null);
		});
		assertTrue(log, log.contains(Messages.getString("ImportSchemaWizard.done") + ": Second"));
		assertTrue(log, log.contains("Stray: " + Messages.getString("ImportSchemaWizard.error")));
		assertTrue(tab.fx.pump(() -> names().contains("Second"), 5000));
		assertFalse(names().contains("Stray"));
	}
}
