/*
 * Checks that File > Refresh re-reads the config file: rows whose entries vanished are removed,
 * new ones added, a changed one rebuilt, and the connected server keeps its RegisteredServer
 * object and connection. The file starts with OSM1, pointed at the server from stubs.osm, plus A1
 * to D4, and is rewritten with OSM1, B2 on a new port, D4 and E5 before the menu item fires.
 */
package pl.com.quasavan.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.logic.server.RegisteredServer;

public class RefreshServersListenerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reloadDropsVanishedServersAddsNewOnesAndKeepsTheConnectedOne() throws Exception {
		stubs.osm.StandInServer osm = new stubs.osm.StandInServer(0, null, null, 0, true);
		String connected = server("OSM1", osm.start());
		File config = new File(tmp.getRoot(), "servers.xml");
		Files.writeString(config.toPath(), "<settings>" + connected + server("A1", 4000) + server("B2", 4000)
				+ server("C3", 4000) + server("D4", 4000) + "</settings>");
		ConsoleFixture f = new ConsoleFixture(config);
		try {
			f.click(f.row("OSM1"));
			// Kept to compare by identity after the refresh.
			RegisteredServer rs = f.server("OSM1");
			// The old B2 row is kept to show it is disposed, not updated in place, when its port
			// changes.
			TreeItem b2 = f.row("B2");
			Files.writeString(config.toPath(), "<settings>" + connected + server("B2", 4001) + server("D4", 4000)
					+ server("E5", 4000) + "</settings>");

			f.menuItem("CSShell.MenuFileRefresh").notifyListeners(SWT.Selection, new Event());

			List<String> rows = new ArrayList<>();
			for (TreeItem item : f.console.serversTreeItem.getItems())
				rows.add(item.getText());
			// Rows follow the rewritten file in order; A1 and C3 are gone and E5 is added at the
			// end.
			assertEquals(List.of("OSM1", "B2", "D4", "E5"), rows);
			// Tree rows and serversMap keys must name the same servers, whatever their order.
			assertEquals(new TreeSet<>(rows), new TreeSet<>(f.console.serversMap.keySet()));
			assertSame(rs, f.server("OSM1"));
			assertTrue(rs.isConnected());
			assertTrue(b2.isDisposed());
			// The new B2 entry carries the port 4001 from the rewritten file.
			assertEquals(4001, f.server("B2").getPort());
		} finally {
			f.close();
			osm.stop();
		}
	}

	private static String server(String name, int port) {
		return "<server addr=\"127.0.0.1\" name=\"" + name + "\" port=\"" + port + "\" alPort=\"-1\" alName=\"AL\"/>";
	}
}
