package pl.com.quasavan.logic.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static pl.com.quasavan.logic.server.StandInConsole.listed;
import static pl.com.quasavan.logic.server.StandInConsole.m;
import static pl.com.quasavan.logic.server.StandInConsole.server;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.visual.ConsoleRun;
import pl.com.quasavan.visual.handlers.EventHandlerDisconnect;
import pl.com.quasavan.visual.handlers.EventHandlerRestartOSM;
import stubs.osm.StandInServer;

/** Connecting, logging in, disconnecting and losing the connection, against stand-in servers. */
public class ConnectionTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static final String KEY = "00112233445566778899AABBCCDDEEFF";
	static StandInServer plain = new StandInServer(0, null, null, 0, true);
	static StandInServer keyed = new StandInServer(0, KEY, null, 0, true);
	/**
	 * The password given here is the one the login test types after its wrong attempt.
	 */
	static StandInServer locked = new StandInServer(0, null, "secret", 0, true);
	static StandInServer lost = new StandInServer(0, null, null, 0, true);
	static int closedPort;
	static StandInConsole c;

	@BeforeClass
	public static void open() throws Exception {
		// Nothing is started on this port, so connecting to DOWN is refused.
		closedPort = StandInConsole.freePort();
		int plainPort = plain.start();
		c = new StandInConsole(tmp.getRoot(), server("PLAIN", plainPort, ""),
				server("KEYED", keyed.start(), "encryptionKey=\"" + KEY + "\""), server("LOCKED", locked.start(), ""),
				server("LOST", lost.start(), ""), server("DOWN", closedPort, ""), server("OSM $1", plainPort, ""));
	}

	@AfterClass
	public static void close() {
		c.close();
		for (StandInServer s : new StandInServer[] { plain, keyed, locked, lost })
			s.stop();
	}

	@Test
	public void mouseClickConnectsAndShowsServerNodesAndGroups() {
		TreeItem row = c.fx.row("PLAIN");
		RegisteredServer rs = c.server("PLAIN");
		Tree tree = row.getParent();
		// Rows the other tests expanded may have pushed this one out of sight.
		tree.showItem(row);
		// Waits until hit-testing at the row's corner finds the row, since scrolling it into view
		// may need events processed first.
		c.fx.pump(() -> tree.getItem(new org.eclipse.swt.graphics.Point(row.getBounds().x + 2, row.getBounds().y + 2)) == row, 2000);
		Event up = new Event();
		up.button = 1;
		up.x = row.getBounds().x + 2;
		up.y = row.getBounds().y + 2;
		// A left-button MouseUp at the row is enough to connect it; the expected children are the
		// Devices, Schemas and Connectors nodes.
		tree.notifyListeners(SWT.MouseUp, up);
		assertTrue(rs.isConnected());
		assertEquals(Arrays.asList(m("RegisteredServer.Devices"), m("RegisteredServer.Schemas"), m("Common.Connectors")),
				Arrays.stream(row.getItems()).map(TreeItem::getText).toList());
		assertTrue(c.fx.pump(() -> rs.groupList.size() == 3, 5000));
		assertEquals(Arrays.asList("default", "alarms", "tracking"), rs.groupList);
	}

	@Test
	public void refusedConnectionShowsTheErrorBox() {
		String[] box = new String[1];
		// The error box blocks the open call, so a timer polls every 100 ms. It reads Display's
		// private modalDialog field, records the open MessageBox as title and message, answers it
		// with OK, and otherwise schedules itself again.
		c.fx.display.timerExec(100, new Runnable() {
			public void run() {
				try {
					Field modal = Display.class.getDeclaredField("modalDialog");
					modal.setAccessible(true);
					if (modal.get(c.fx.display) instanceof MessageBox b) {
						box[0] = b.getText() + ": " + b.getMessage();
						c.fx.answerNative(SWT.OK);
						return;
					}
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				c.fx.display.timerExec(100, this);
			}
		});
		TreeItem row = c.open("DOWN", null);
		assertFalse(c.server("DOWN").isConnected());
		assertEquals(0, row.getItemCount());
		// The expected message fills {0} with the loopback address and {1} with the refused port.
		assertEquals(m("Common.Error") + ": " + m("CommandClient.ErrorMessageConnectionFailed")
				.replace("{0}", "127.0.0.1").replace("{1}", String.valueOf(closedPort)), box[0]);
	}

	@Test
	public void enterConnectsWithTheKeyAndListsDevicesOnBothConnections() {
		TreeItem row = c.fx.row("KEYED");
		RegisteredServer rs = c.server("KEYED");
		row.getParent().setSelection(row);
		Event enter = new Event();
		enter.keyCode = SWT.CR;
		// Enter, sent as a KeyUp with the CR key code on the selected row, connects like the
		// mouse.
		row.getParent().notifyListeners(SWT.KeyUp, enter);
		assertTrue(rs.isConnected());
		assertTrue(rs.isEncryptionEnabled());
		// Clicking the Devices node requests the list, which must arrive with the key in use.
		c.fx.click(row.getItem(0));
		assertTrue(c.fx.pump(() -> rs.groupList.size() == 3 && listed(rs, "120001"), 5000));
	}

	@Test
	public void loginRefusesAWrongPasswordThenLogsInBothConnections() throws Exception {
		RegisteredServer rs = c.server("LOCKED");
		String[] refused = new String[1];
		// The first handler answers the login dialog with a wrong password. It then registers a
		// second handler for the same shell once its title reports the failure, which records that
		// title and types the right password.
		c.when(s -> s.getText().equals(m("AuthenticationDialog.Title")), s -> {
			password(s, "wrong");
			c.when(t -> t == s && t.getText().startsWith(m("AuthenticationDialog.AuthFailed")), t -> {
				refused[0] = t.getText();
				password(t, "secret");
			});
		});
		TreeItem row = c.open("LOCKED", null);
		assertTrue(c.fx.pump(() -> rs.groupList.size() == 3, 10000));
		assertEquals(m("AuthenticationDialog.AuthFailed") + "FAILED", refused[0]);
		// The private flag isAuthQueryDevices is polled until it clears before the devices are
		// opened.
		Field queryLogin = RegisteredServer.class.getDeclaredField("isAuthQueryDevices");
		queryLogin.setAccessible(true);
		assertTrue(c.fx.pump(() -> {
			try {
				return !queryLogin.getBoolean(rs);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}, 5000));
		c.fx.click(row.getItem(0));
		assertTrue(c.fx.pump(() -> listed(rs, "120001"), 5000));
	}

	private static void password(org.eclipse.swt.widgets.Shell s, String password) {
		// Types into the first text field of the shell and presses its OK button.
		ConsoleRun.find(s, Text.class).get(0).setText(password);
		StandInConsole.press(s, m("Common.OK"));
	}

	@Test
	public void disconnectClearsTheRow() {
		TreeItem row = c.open("PLAIN", null);
		RegisteredServer rs = c.server("PLAIN");
		assertTrue(rs.isConnected());
		new EventHandlerDisconnect(rs, c.shell, c.fx.display).doAction(0);
		// The closed connections' readers are let end first: ending, they drop the server's connection.
		c.fx.pump(() -> false, 1000);
		assertFalse(rs.isConnected());
		assertEquals(0, row.getItemCount());
	}

	@Test
	public void stoppedServerIsHandledAsALostConnection() {
		c.open("LOST", "RegisteredServer.Devices");
		RegisteredServer rs = c.server("LOST");
		TreeItem row = c.fx.row("LOST");
		assertTrue(c.fx.pump(() -> listed(rs, "120001"), 5000));
		lost.stop();
		// Losing the server must empty the row and disable the devices table, as a disconnect
		// does.
		assertTrue(c.fx.pump(() -> row.getItemCount() == 0 && !rs.allDevicesTable.getEnabled(), 5000));
		assertFalse(rs.isConnected());
	}

	@Test
	public void restartIsAnsweredThenTheServerDropsTheConnections() {
		TreeItem row = c.open("PLAIN", null);
		RegisteredServer rs = c.server("PLAIN");
		int from = c.logSize();
		// The answer is set before the handler runs, because the handler asks with a native box,
		// which blocks until answered.
		c.fx.answerNative(SWT.YES);
		new EventHandlerRestartOSM(rs, c.shell, c.fx.display).doAction(0);
		assertNotNull(c.log(from, m("RegisteredServer.RestartLog")));
		assertNotNull(c.log(from, m("RegisteredServer.ServerResponseDefault") + " status='OK'"));
		assertTrue(c.fx.pump(() -> row.getItemCount() == 0, 5000));
		assertFalse(rs.isConnected());
		// The closed connections' readers are let end first: ending, they drop the server's connection.
		c.fx.pump(() -> false, 1000);
		// Reconnecting after the restart must work with the same server entry.
		c.open("PLAIN", null);
		assertTrue(rs.isConnected());
	}

	@Test
	public void serverNamedWithADollarSignOpensItsDevicesAndAsksToRestart() {
		c.open("OSM $1", "RegisteredServer.Devices");
		RegisteredServer rs = c.server("OSM $1");
		assertTrue(c.fx.pump(() -> listed(rs, "120001"), 5000));
		// Answering No leaves the connection open.
		c.fx.answerNative(SWT.NO);
		new EventHandlerRestartOSM(rs, c.shell, c.fx.display).doAction(0);
		assertTrue(rs.isConnected());
	}
}
