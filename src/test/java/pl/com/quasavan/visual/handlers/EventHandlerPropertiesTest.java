/*
 * Selects server row OSM1 and fires the Properties menu item. The external OSM_Config tool must
 * then log exactly one line ending with that server's address, port and analyser name from
 * servers.xml. The log is deleted first, so the one-line check covers only this run.
 */
package pl.com.quasavan.visual.handlers;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.visual.ConsoleFixture;

/** The stand-in stubs/OSM_Config.exe is on the tests' PATH and logs to $OSM_CONFIG_LOG (see pom.xml). */
public class EventHandlerPropertiesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void propertiesRunOsmConfigWithTheServersAddressPortAndAnalyserName() throws Exception {
		Path log = Path.of(System.getenv("OSM_CONFIG_LOG"));
		Files.deleteIfExists(log);
		File config = tmp.newFile("servers.xml");
		Files.writeString(config.toPath(), "<settings><server addr=\"127.0.0.1\" name=\"OSM1\" port=\"4000\" alPort=\"0\" alName=\"AL1\"/></settings>");
		ConsoleFixture f = new ConsoleFixture(config);
		try {
			Tree tree = f.row("OSM1").getParent();
			tree.setSelection(f.row("OSM1"));
			// setSelection sends no event, so the selection listener is notified by hand and the
			// handler acts on OSM1.
			tree.notifyListeners(SWT.Selection, new Event());
			// Wakes the handler's wait for the tool, which sleeps until some event comes.
			f.display.timerExec(100, new Runnable() {
				public void run() {
					// This timer re-arms itself every 100 ms and keeps going until the fixture
					// closes.
					f.display.timerExec(100, this);
				}
			});
			f.menuItem("CSShell.Properties").notifyListeners(SWT.Selection, new Event());

			List<String> lines = Files.readAllLines(log);
			assertTrue(lines.toString(), lines.size() == 1 && lines.get(0).endsWith(" address=127.0.0.1 port=4000 analyser=AL1"));
		} finally {
			f.close();
		}
	}
}
