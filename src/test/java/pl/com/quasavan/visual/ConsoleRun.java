/*
 * Starts the console's main entry on a separate daemon thread with a configFile argument and lets
 * tests reach its UI. The constructor polls every 200 ms, for up to 30 s, until that thread owns a
 * Display with a visible shell carrying a menu bar. Later calls go through ui, which runs a
 * Callable on that thread with syncExec and rethrows its exception wrapped. close disposes the
 * menu-bar shell and waits up to 10 s for the thread to end.
 */
package pl.com.quasavan.visual;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Test support: runs Console.main on its own thread with a config file, as a user starts it, and
 * runs code on its UI thread.
 */
public class ConsoleRun {
	public final Thread thread;
	public final Display display;

	public ConsoleRun(File configFile) throws Exception {
		// The argument is passed as "configFile=<path>", the form a user gives on the command
		// line.
		thread = new Thread(() -> Console.main(new String[] { "configFile=" + configFile.getPath() }), "console");
		// A daemon thread, so a console that never exits does not keep the JVM alive after the
		// tests.
		thread.setDaemon(true);
		thread.start();
		long end = System.currentTimeMillis() + 30000;
		Display d = null;
		while (System.currentTimeMillis() < end) {
			d = Display.findDisplay(thread);
			if (d != null && hasMainShell(d))
				break;
			Thread.sleep(200);
		}
		// If 30 s pass without a main shell, display keeps the last lookup, which may be null.
		display = d;
	}

	/**
	 * The main shell is the visible one with a menu bar; the other windows these tests handle are
	 * told apart by having none.
	 */
	private static boolean hasMainShell(Display d) {
		return ui(d, () -> {
			for (Shell s : d.getShells())
				if (s.isVisible() && s.getMenuBar() != null)
					return true;
			return false;
		});
	}

	/**
	 * Unlike hasMainShell, visibility is not checked; returns null when no shell has a menu bar.
	 */
	public Shell mainShell() {
		return ui(() -> {
			for (Shell s : display.getShells())
				if (s.getMenuBar() != null)
					return s;
			return null;
		});
	}

	public <T> T ui(Callable<T> c) {
		return ui(display, c);
	}

	/**
	 * syncExec blocks until the Callable has run on the UI thread, so result and error are set
	 * before they are read here; a checked exception comes back as a RuntimeException with it as
	 * cause, and a null result is returned as null.
	 */
	static <T> T ui(Display d, Callable<T> c) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		d.syncExec(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw new RuntimeException(error.get());
		return result.get();
	}

	/** All controls of the given type under a composite, depth first. */
	public static <T extends Control> java.util.List<T> find(Composite parent, Class<T> type) {
		// Each match comes before its own matching descendants, e.g. a matching Composite is added
		// and then the matches inside it.
		java.util.List<T> found = new java.util.ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Composite)
				found.addAll(find((Composite) c, type));
		}
		return found;
	}

	public void close() throws Exception {
		// Skipped when the display is already disposed, e.g. after a test has closed the console
		// itself.
		if (!display.isDisposed())
			display.syncExec(() -> mainShell().dispose());
		// Waits at most 10 s and raises no error if the thread is still running.
		thread.join(10000);
	}
}
