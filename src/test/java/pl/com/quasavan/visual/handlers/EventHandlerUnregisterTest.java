/*
 * Each test starts a console with two registered servers and selects OSM2. It then unregisters
 * through the File menu, answering Yes to the confirmation, and checks both the tree and the saved
 * servers.xml. The second test unregisters twice: the first call removes OSM2, and the second must
 * act on OSM1, which the tree selects by itself. At the end both entries are gone from the file.
 */
package pl.com.quasavan.visual.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.visual.ConsoleFixture;

public class EventHandlerUnregisterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File config;
	private ConsoleFixture f;
	private Tree tree;

	@Before
	public void start() throws Exception {
		config = new File(tmp.getRoot(), "servers.xml");
		// Both servers share the address and differ only in name and port.
		Files.writeString(config.toPath(), "<settings><server addr=\"127.0.0.1\" name=\"OSM1\" port=\"4000\" alPort=\"-1\" alName=\"AL\"/>"
				+ "<server addr=\"127.0.0.1\" name=\"OSM2\" port=\"4001\" alPort=\"-1\" alName=\"AL\"/></settings>");
		f = new ConsoleFixture(config);
		tree = f.row("OSM2").getParent();
		tree.setSelection(f.row("OSM2"));
		// setSelection sends no event, so the listener is notified for the console to track OSM2
		// as the selected row.
		tree.notifyListeners(SWT.Selection, new Event());
	}

	@After
	public void stop() {
		f.close();
	}

	@Test
	public void unregisterAfterConfirmationRemovesTheRowAndTheEntry() throws Exception {
		unregister();
		assertNull(f.row("OSM2"));
		assertNotNull(f.row("OSM1"));
		String saved = Files.readString(config.toPath());
		assertFalse(saved.contains("OSM2"));
		assertTrue(saved.contains("name=\"OSM1\""));
	}

	@Test
	public void fileMenuActsOnTheRowTheTreeSelectsAfterAnUnregister() throws Exception {
		unregister();
		// The tree moves its selection to the remaining row without a selection event.
		assertEquals("OSM1", tree.getSelection()[0].getText());
		unregister();
		assertNull(f.row("OSM1"));
		assertFalse(Files.readString(config.toPath()).contains("OSM1"));
	}

	/** File → Unregister, as the user opens the menu and confirms. */
	private void unregister() {
		// Sending Show to the parent menu runs its show listeners, just as opening the menu would,
		// before the item is chosen.
		f.menuItem("CSShell.Unregister").getParent().notifyListeners(SWT.Show, new Event());
		// Yes is queued first, because the confirmation opens inside the item's selection.
		f.answerNative(SWT.YES);
		f.menuItem("CSShell.Unregister").notifyListeners(SWT.Selection, new Event());
	}
}
