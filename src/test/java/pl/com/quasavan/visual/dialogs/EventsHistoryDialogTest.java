/*
 * Tests the events history dialog against a PostgreSQL database created for this process and
 * filled with cs_data rows. The dialog opens either from a server in the console or directly. The
 * inDialog helper drives it from a timer and records three strings per setting: the row-count
 * label, the listing and the session's last query. Entries 3k to 3k+2 therefore belong to the k-th
 * recorded setting. Cases cover the find_cs_data path, reconnecting after a killed session, the
 * plain SELECT used when the function is dropped, recovery after another database fails, and a
 * wrong database name.
 */
package pl.com.quasavan.visual.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.logic.DBParameters;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.ConsoleFixture;
import pl.com.quasavan.visual.ConsoleRun;

/**
 * Runs against the PostgreSQL on 127.0.0.1:5432 (user postgres, password postgres, or trust) in a
 * scratch database made from stubs/osm_db.sql. The tests share one Display, since ImageProducer keeps
 * the images of the first.
 */
public class EventsHistoryDialogTest {
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";
	/**
	 * The process id in the name keeps concurrent runs on one server from sharing a database.
	 */
	private static final String DB = "cs_console_test_" + ProcessHandle.current().pid();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Connection connect(String db) throws Exception {
		return DriverManager.getConnection(URL + db, "postgres", "postgres");
	}

	/**
	 * Each call opens its own connection to the test database; the whole schema script goes
	 * through here as one string.
	 */
	private static void run(String sql) throws Exception {
		try (Connection c = connect(DB)) {
			c.createStatement().execute(sql);
		}
	}

	/** lx 120001: TEST, 1000 ALARM, RESTORE; px 3001: TEST, ARM (oldest first). */
	@BeforeClass
	public static void createDatabase() throws Exception {
		try (Connection c = connect("postgres")) {
			// CREATE DATABASE cannot be run from inside the database being made, so it goes
			// through the postgres database.
			c.createStatement().execute("CREATE DATABASE " + DB);
		}
		run(Files.readString(Path.of("stubs/osm_db.sql")));
		// generate_series repeats one insert count times, so the 1000 ALARM rows take one round
		// trip; every row gets the same timestamp, cut to whole seconds.
		try (Connection c = connect(DB); PreparedStatement st = c.prepareStatement(
				"INSERT INTO cs_data (device_type, device_serial_no, device_timestamp, evt_src, evt)"
						+ " SELECT ?, ?, localtimestamp(0), 'GPRS1', ? FROM generate_series(1, ?)")) {
			// The totals are 1002 rows for lx and 2 for px, 1004 in all, with one TEST each; the
			// row counts asserted later derive from these.
			Object[][] rows = { { "lx", 120001, "TEST", 1 }, { "lx", 120001, "ALARM", 1000 }, { "lx", 120001, "RESTORE", 1 },
					{ "px", 3001, "TEST", 1 }, { "px", 3001, "ARM", 1 } };
			for (Object[] row : rows) {
				// The placeholders are filled in order: type, serial, event, count.
				for (int i = 0; i < row.length; i++)
					st.setObject(i + 1, row[i]);
				st.execute();
			}
		}
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		Display.getDefault().dispose();
		EventsHistoryDialog.close();
		try (Connection c = connect("postgres")) {
			// WITH (FORCE) ends sessions still attached, such as one the dialog kept open, so the
			// drop can go ahead.
			c.createStatement().execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
		}
	}

	private static DBParameters params(String db) {
		return new DBParameters("127.0.0.1", 5432, "postgres", "postgres", db);
	}

	/** The last query of the given server process. */
	private static String lastQuery(int pid) throws Exception {
		// pg_stat_activity keeps a backend's most recent query even when it is idle, which is how
		// the dialog's SQL is seen.
		try (Connection c = connect(DB); PreparedStatement st = c.prepareStatement("SELECT query FROM pg_stat_activity WHERE pid = ?")) {
			st.setInt(1, pid);
			ResultSet rs = st.executeQuery();
			// The result is null once that server process has gone.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static String rows(int count) {
		return Messages.getString("EventsHistoryDialog.NumberOfRows").replaceAll("\\{0\\}", String.valueOf(count));
	}

	/**
	 * Once the dialog is open, sets each "limit skip|all" setting in turn and records the row
	 * count label, the listing and the last query, then closes the dialog. The setting "lost" ends
	 * the dialog's database session instead.
	 */
	private static List<String> inDialog(Display display, Runnable open, String... settings) {
		List<String> seen = new ArrayList<>();
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell s : display.getShells()) {
					List<Label> labels = ConsoleRun.find(s, Label.class);
					// The row count shows once the first listing is done.
					if (Messages.getString("EventsHistoryDialog.Title").equals(s.getText())
							&& !labels.get(labels.size() - 1).getText().isEmpty()) {
						Combo limit = ConsoleRun.find(s, Combo.class).get(0);
						Button skip = ConsoleRun.find(s, Button.class).get(0);
						try {
							// The dialog's own backend id is read once through its class-wide
							// connection; both lastQuery and "lost" rely on it.
							ResultSet pid = EventsHistoryDialog.con.createStatement().executeQuery("SELECT pg_backend_pid()");
							pid.next();
							for (String setting : settings) {
								// "lost" records nothing, so settings after it shift down: for
								// "lost", "1000 all", "1000 all", index 3 belongs to the second
								// listing.
								if (setting.equals("lost")) {
									EventsHistoryDialogTest.run("SELECT pg_terminate_backend(" + pid.getInt(1) + ")");
									continue;
								}
								limit.setText(setting.split(" ")[0]);
								// A setting ending in "skip" ticks the first check box, which
								// hides TEST events: px 3001 then lists only ARM, 2 − 1 = 1 row.
								skip.setSelection(setting.endsWith("skip"));
								// The listing is expected to finish inside this notification,
								// since the label and text are read right after it.
								skip.notifyListeners(SWT.Selection, new Event());
								seen.add(labels.get(labels.size() - 1).getText());
								seen.add(ConsoleRun.find(s, Text.class).get(0).getText());
								seen.add(lastQuery(pid.getInt(1)));
							}
						} catch (Exception e) {
							// An exception is stored as text rather than thrown, so the dialog
							// still closes and the test sees the failure in the list.
							seen.add(e.toString());
						}
						// Disposing the shell lets the blocking open() in the caller return.
						s.dispose();
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
		// The timer is armed before open, because open returns only after the shell is disposed.
		open.run();
		return seen;
	}

	@Test
	public void showsSelectedDeviceEventsThroughFindCsData() throws Exception {
		stubs.osm.StandInServer server = new stubs.osm.StandInServer(0, null, null, 0, true);
		// Port 0 lets the server pick a free port, and start returns it for servers.xml.
		int port = server.start();
		File config = tmp.newFile("servers.xml");
		Files.writeString(config.toPath(), "<settings><server addr=\"127.0.0.1\" name=\"OSM1\" port=\"" + port
				+ "\" alPort=\"0\" alName=\"AL\"><db-params host=\"127.0.0.1\" port=\"5432\" name=\"" + DB
				+ "\" db-user=\"postgres\" pass=\"postgres\"/></server></settings>");
		ConsoleFixture f = new ConsoleFixture(config);
		// The main window is the only shell found with a menu bar.
		Shell main = java.util.Arrays.stream(f.display.getShells()).filter(s -> s.getMenuBar() != null).findFirst().get();
		try {
			f.click(f.row("OSM1"));
			for (TreeItem child : f.row("OSM1").getItems())
				if (child.getText().equals(Messages.getString("RegisteredServer.Devices")))
					f.click(child);
			TableItem[] px = new TableItem[1];
			// This pumps events for up to 10 s until the device table lists px 3001, then selects
			// that row so the history opens for it.
			assertTrue(f.pump(() -> {
				for (Table table : ConsoleRun.find(main, Table.class))
					for (TableItem item : table.getItems())
						if (item.getText(0).equals("3001") && item.getText(1).equals("px")) {
							table.setSelection(item);
							px[0] = item;
						}
				return px[0] != null;
			}, 10000));

			List<String> seen = inDialog(f.display, f.server("OSM1")::toolEventsHistory, "1000 skip", "1000 all");
			assertEquals(rows(1), seen.get(0));
			assertTrue(seen.get(1).contains("ARM") && !seen.get(1).contains("TEST"));
			// The query is expected to pass true for skip and 1000 as the limit to find_cs_data.
			assertTrue(seen.get(2), seen.get(2).contains("FROM find_cs_data($1, $2, true, 1000)"));
			assertEquals(rows(2), seen.get(3));
			assertTrue(seen.get(4).contains("TEST"));
		} finally {
			f.server("OSM1").closeAll(true);
			// Only the main shell is disposed; the Display stays, because the class shares one
			// Display across tests.
			main.dispose();
			server.stop();
		}
	}

	@Test
	public void listingAfterAFailedOneConnectsAgain() throws Exception {
		Display display = Display.getDefault();
		// OK is queued for the native error box shown when the listing on the killed session
		// fails.
		ConsoleFixture.answerNative(display, SWT.OK);
		List<String> seen = inDialog(display, new EventsHistoryDialog(new Shell(display), params(DB), new String[] { "lx" },
				new long[] { 120001 })::open, "lost", "1000 all", "1000 all");
		// The second "1000 all" must list 1000 of the 1002 lx rows, which it can only do after
		// connecting again.
		assertEquals(rows(1000), seen.get(3));
	}

	@Test
	public void withoutFindCsDataShowsLastRowsOfOneOrSeveralDevices() throws Exception {
		// Dropping the function forces the plain SELECT on cs_data; the finally block reruns the
		// schema script to restore it for later tests.
		run("DROP FUNCTION find_cs_data");
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			List<String> one = inDialog(display, new EventsHistoryDialog(shell, params(DB), new String[] { "lx" },
					new long[] { 120001 })::open, "1000 skip", "ALL skip", "ALL all");
			assertEquals(rows(1000), one.get(0));
			assertTrue(one.get(1).contains("RESTORE"));
			assertTrue(one.get(2), one.get(2).startsWith("SELECT device_type, device_serial_no, device_timestamp,"
					+ " server_timestamp, evt_src, evt FROM cs_data WHERE"));
			// For lx, ALL with skip gives 1002 − 1 TEST = 1001 rows, and ALL without skip gives
			// 1002 rows at index 6.
			assertEquals(rows(1001), one.get(3));
			assertEquals(rows(1002), one.get(6));

			List<String> several = inDialog(display, new EventsHistoryDialog(shell, params(DB), new String[] { "lx", "px" },
					new long[] { 120001, 3001 })::open, "1000 all", "ALL skip", "ALL all");
			assertEquals(rows(1000), several.get(0));
			// For both devices, 1004 − 2 TEST = 1002 rows with skip, and 1004 rows without it.
			assertEquals(rows(1002), several.get(3));
			assertEquals(rows(1004), several.get(6));
		} finally {
			run(Files.readString(Path.of("stubs/osm_db.sql")));
			shell.dispose();
		}
	}

	@Test
	public void afterAnotherServersDatabaseFailedTheFirstServersEventsListAgain() throws Exception {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		DBParameters good = params(DB);
		String[] types = { "px" };
		long[] serialNumbers = { 3001 };
		try {
			assertEquals(rows(2), inDialog(display, new EventsHistoryDialog(shell, good, types, serialNumbers)::open, "1000 all").get(0));
			// OK is queued for the error on the missing database, after which open returns without
			// listing anything.
			ConsoleFixture.answerNative(display, SWT.OK);
			new EventsHistoryDialog(shell, params(DB + "_missing"), types, serialNumbers).open();
			assertEquals(rows(2), inDialog(display, new EventsHistoryDialog(shell, good, types, serialNumbers)::open, "1000 all").get(0));
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void wrongDatabaseSettingsGiveTheDialogsError() throws Exception {
		EventsHistoryDialog dialog = new EventsHistoryDialog(new Shell(Display.getDefault()), params(DB + "_missing"),
				new String[] { "lx" }, new long[] { 120001 });
		// connectJDBC is called without opening the window, so only the connection attempt is
		// tested; afterwards the class-wide con is expected to be null.
		dialog.connectJDBC();
		assertEquals(Messages.getString("EventsHistoryDialog.CannotConnectToDatabase"), dialog.connectError);
		assertNull(EventsHistoryDialog.con);
	}
}
