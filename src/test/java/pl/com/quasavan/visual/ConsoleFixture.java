package pl.com.quasavan.visual;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.handlers.EventHandler;

/**
 * Test support: builds the console's main window on the test thread the way Console.main does,
 * with the given config file, and pumps its events while a test waits.
 */
public class ConsoleFixture {
	public final Display display = Display.getDefault();
	public final Console console;

	public ConsoleFixture(File config) throws Exception {
		Field file = Console.class.getDeclaredField("configFileName");
		file.setAccessible(true);
		file.set(null, config.getPath());
		console = new Console(display);
		for (String name : new String[] { "createSShell", "createMenu", "createContents", "createLogArea" }) {
			Method method = Console.class.getDeclaredMethod(name);
			method.setAccessible(true);
			method.invoke(console);
		}
		console.shell.setSize(800, 600);
		console.shell.open();
	}

	/** Runs the event loop until the condition holds; false when the time ran out first. */
	public boolean pump(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			if (!display.readAndDispatch())
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return false;
				}
		}
		return true;
	}

	public RegisteredServer server(String name) {
		return console.serversMap.get(name).getRegisteredServer();
	}

	public TreeItem row(String name) {
		for (TreeItem item : console.serversTreeItem.getItems())
			if (item.getText().equals(name))
				return item;
		return null;
	}

	/** Acts on a tree row as a click does: its handler's doAction. */
	public void click(TreeItem item) {
		((EventHandler) item.getData()).doAction(0);
	}

	/** Presses the button with the given text in the next dialog that opens over the main window. */
	public void answer(String buttonText) {
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell s : display.getShells())
					if (s != console.shell && !s.isDisposed() && s.isVisible())
						for (Button b : ConsoleRun.find(s, Button.class))
							if (buttonText.equals(b.getText())) {
								b.notifyListeners(org.eclipse.swt.SWT.Selection, new Event());
								return;
							}
				display.timerExec(100, this);
			}
		});
	}

	/**
	 * Presses the button with the given SWT id (SWT.YES, SWT.OK) in the next native MessageBox. GTK
	 * runs that box in a loop of its own, so the answer goes through the box's response signal.
	 */
	public void answerNative(int button) {
		answerNative(display, button);
	}

	public static void answerNative(Display display, int button) {
		display.timerExec(100, new Runnable() {
			public void run() {
				try {
					Field modal = Display.class.getDeclaredField("modalDialog");
					modal.setAccessible(true);
					Object box = modal.get(display);
					if (box instanceof MessageBox) {
						Field handle = MessageBox.class.getDeclaredField("handle");
						handle.setAccessible(true);
						org.eclipse.swt.internal.gtk.OS.g_signal_emit_by_name(handle.getLong(box),
								org.eclipse.swt.internal.gtk.OS.response, button);
						return;
					}
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				display.timerExec(100, this);
			}
		});
	}

	/** The item of the main window's menus whose text is the given message key's. */
	public MenuItem menuItem(String key) {
		return menuItem(console.shell.getMenuBar(), Messages.getString(key));
	}

	static MenuItem menuItem(Menu menu, String text) {
		for (MenuItem item : menu.getItems()) {
			MenuItem found = text.equals(item.getText()) ? item
					: item.getMenu() != null ? menuItem(item.getMenu(), text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** The log area at the bottom of the main window. */
	public org.eclipse.swt.widgets.List log() {
		for (org.eclipse.swt.widgets.List list : ConsoleRun.find(console.shell, org.eclipse.swt.widgets.List.class))
			if (list.getParent() instanceof org.eclipse.swt.custom.SashForm)
				return list;
		return null;
	}

	public int logSize() {
		return log().getItemCount();
	}

	/** Waits for a log line that contains the text after the line count given, and returns it, or null. */
	public String log(int from, String text) {
		String[] found = new String[1];
		pump(() -> {
			String[] lines = log().getItems();
			for (int i = from; i < lines.length && found[0] == null; i++)
				if (lines[i].contains(text))
					found[0] = lines[i];
			return found[0] != null;
		}, 5000);
		return found[0];
	}

	/** Presses the button with this text in a window, as a click does. */
	public static void press(Shell s, String text) {
		for (Button b : ConsoleRun.find(s, Button.class))
			if (text.equals(b.getText())) {
				b.setSelection(true);
				b.notifyListeners(org.eclipse.swt.SWT.Selection, new Event());
				return;
			}
		throw new AssertionError("No button " + text);
	}

	public void close() {
		for (pl.com.quasavan.logic.server.RegisteredServerData data : console.serversMap.values())
			if (data.getRegisteredServer() != null)
				data.getRegisteredServer().closeAll(true);
		display.dispose();
	}
}
