package pl.com.quasavan.logic.server;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.ConsoleFixture;
import pl.com.quasavan.visual.ConsoleRun;

/**
 * Test support: the console with servers registered at stand-in servers on loopback, acting on the
 * server tree, the log and dialogs as a user does.
 */
public class StandInConsole {
	public final File config;
	public final ConsoleFixture fx;
	public final Shell shell;

	/** @param servers server elements of servers.xml, see server() */
	public StandInConsole(File dir, String... servers) throws Exception {
		config = new File(dir, "servers.xml");
		Files.writeString(config.toPath(), "<settings>" + String.join("", servers) + "</settings>");
		fx = new ConsoleFixture(config);
		shell = java.util.Arrays.stream(fx.display.getShells()).filter(s -> s.getMenuBar() != null).findFirst().get();
	}

	public static String server(String name, int port, String attributes) {
		return "<server addr=\"127.0.0.1\" name=\"" + name + "\" port=\"" + port + "\" alName=\"AL\" " + attributes + "/>";
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	static String m(String key) {
		return Messages.getString(key);
	}

	RegisteredServer server(String name) {
		return fx.server(name);
	}

	/** Clicks the server's row, then, if given, its child node with the text of this key. */
	public TreeItem open(String name, String nodeKey) {
		TreeItem row = fx.row(name);
		fx.click(row);
		if (nodeKey == null)
			return row;
		for (TreeItem node : row.getItems())
			if (node.getText().equals(m(nodeKey))) {
				fx.click(node);
				return node;
			}
		throw new AssertionError("No node " + m(nodeKey));
	}

	/** Whether the server's Devices tab lists the device. */
	static boolean listed(RegisteredServer rs, String sn) {
		return rs.allDevicesTable != null
				&& java.util.Arrays.stream(rs.allDevicesTable.getItems()).anyMatch(i -> i.getText(0).equals(sn));
	}

	int logSize() {
		return fx.logSize();
	}

	String log(int from, String text) {
		return fx.log(from, text);
	}

	/** Runs the action, from the event loop, on the first shown window the test accepts. */
	void when(Predicate<Shell> test, Consumer<Shell> action) {
		fx.display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell s : fx.display.getShells())
					if (!s.isDisposed() && s.isVisible() && test.test(s)) {
						action.accept(s);
						return;
					}
				fx.display.timerExec(100, this);
			}
		});
	}

	static void press(Shell s, String text) {
		ConsoleFixture.press(s, text);
	}

	void close() {
		fx.close();
	}
}
