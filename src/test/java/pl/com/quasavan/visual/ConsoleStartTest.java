/*
 * Starts the console with a one-server config in a temporary folder and checks the first screen:
 * the tree's first item is the servers node holding OSM1, the tab folder has a single tab, and
 * within 5 s the log list has a line ending with the started message. Every widget read goes
 * through run.ui, and the console is closed in finally.
 */
package pl.com.quasavan.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.tools.Messages;

public class ConsoleStartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsWithServerTreeWelcomeTabAndStartedLogLine() throws Exception {
		File config = new File(tmp.getRoot(), "site.xml");
		Files.writeString(config.toPath(), "<settings><server addr=\"127.0.0.1\" name=\"OSM1\" port=\"4000\" alPort=\"0\" alName=\"AL\"/></settings>");
		ConsoleRun run = new ConsoleRun(config);
		try {
			// First top-level item of the first Tree in the main shell.
			TreeItem root = run.ui(() -> ConsoleRun.find(run.mainShell(), Tree.class).get(0).getItem(0));
			assertEquals(Messages.getString("CSShell.TreeServers"), run.ui(root::getText));
			assertEquals("OSM1", run.ui(() -> root.getItem(0).getText()));
			assertEquals(1, (int) run.ui(() -> ConsoleRun.find(run.mainShell(), CTabFolder.class).get(0).getItemCount()));
			String started = Messages.getString("CSShell.AppStarted");
			long end = System.currentTimeMillis() + 5000;
			boolean logged = false;
			// The log line may arrive after the shell is up, so the list is re-read every 100 ms
			// until 5 s pass.
			while (!logged && System.currentTimeMillis() < end) {
				for (String line : run.ui(() -> ConsoleRun.find(run.mainShell(), List.class).get(0).getItems()))
					logged |= line.endsWith(started);
				Thread.sleep(100);
			}
			assertTrue(logged);
		} finally {
			run.close();
		}
	}
}
