/*
 * Drives the console through its menus: About shows the version, Exit asks first and on Yes
 * disposes the shell and disconnects every connected server, and a language picked in the menu is
 * written to the config file given as argument and used at the next start. ConsoleFixture and
 * ConsoleRun start the console; modal windows are answered by a timer, by f.answer before the menu
 * item fires, or by press polling from the test thread.
 */
package pl.com.quasavan.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.custom.Settings;
import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.Messages;

public class ConsoleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aboutShowsTheVersion() throws Exception {
		ConsoleFixture f = new ConsoleFixture(config("<settings/>"));
		StringBuilder shown = new StringBuilder();
		try {
			// The About box is modal, so the menu item's listener does not return until it closes;
			// this timer, set first, runs from the box's event loop, collects its label texts and
			// presses its first button.
			f.display.timerExec(100, new Runnable() {
				public void run() {
					for (Shell s : f.display.getShells())
						if (s != f.console.shell && s.isVisible()) {
							for (Label l : ConsoleRun.find(s, Label.class))
								shown.append(l.getText());
							ConsoleRun.find(s, Button.class).get(0).notifyListeners(SWT.Selection, new Event());
							return;
						}
					// No such window yet, so the check is scheduled again in 100 ms.
					f.display.timerExec(100, this);
				}
			});
			f.menuItem("CSShell.MenuHelpAbout").notifyListeners(SWT.Selection, new Event());
			// The message key's text followed by Settings.VERSION must appear in the joined
			// labels; on failure the assertion shows them.
			assertTrue(shown.toString(), shown.toString().contains(Messages.getString("CSShell.AboutConsoleMessage1") + Settings.VERSION));
		} finally {
			f.close();
		}
	}

	@Test
	public void exitAsksFirstAndThenClosesEveryServer() throws Exception {
		// A server from stubs.osm, shared by both config entries below through the port start
		// returns.
		stubs.osm.StandInServer osm = new stubs.osm.StandInServer(0, null, null, 0, true);
		int port = osm.start();
		ConsoleFixture f = new ConsoleFixture(config("<settings><server addr=\"127.0.0.1\" name=\"OSM1\" port=\"" + port
				+ "\" alPort=\"-1\" alName=\"AL\"/><server addr=\"127.0.0.1\" name=\"OSM2\" port=\"" + port
				+ "\" alPort=\"-1\" alName=\"AL\"/></settings>"));
		try {
			// Clicking a row connects that server, as the assertion below checks for both.
			f.click(f.row("OSM1"));
			f.click(f.row("OSM2"));
			RegisteredServer rs1 = f.server("OSM1");
			RegisteredServer rs2 = f.server("OSM2");
			assertTrue(rs1.isConnected() && rs2.isConnected());
			// With No as the answer, Exit must leave the shell open and both connections up.
			f.answer(Messages.getString("IDialogConstants.NoLabel"));
			f.menuItem("CSShell.MenuFileExit").notifyListeners(SWT.Selection, new Event());
			assertFalse(f.console.shell.isDisposed());
			assertTrue(rs1.isConnected() && rs2.isConnected());

			// With Yes, the shell is disposed and neither server stays connected.
			f.answer(Messages.getString("IDialogConstants.YesLabel"));
			f.menuItem("CSShell.MenuFileExit").notifyListeners(SWT.Selection, new Event());
			assertTrue(f.console.shell.isDisposed());
			assertFalse(rs1.isConnected() || rs2.isConnected());
		} finally {
			f.close();
			osm.stop();
		}
	}

	@Test
	public void languageIsSavedToTheConfigFileArgumentAndLoadedAtTheNextStart() throws Exception {
		File config = config("<settings><server addr=\"127.0.0.1\" name=\"OSM1\" port=\"4000\" alPort=\"-1\" alName=\"AL\"/></settings>");
		// servers.xml in the working directory: an unchanged modification time shows the language
		// was not saved there; a missing file gives 0 both times and also compares equal.
		File workingDirectoryFile = new File("servers.xml");
		long untouched = workingDirectoryFile.lastModified();
		ConsoleRun first = new ConsoleRun(config);
		try {
			// asyncExec rather than ui: the listener opens a modal box, so a syncExec would not
			// return until it closed, and press answers it from this thread.
			first.display.asyncExec(() -> {
				MenuItem polish = ConsoleFixture.menuItem(first.mainShell().getMenuBar(), Messages.getString("CSShell.MenuFileLanguagePL"));
				// Selection is set first, as a real click on the menu item would leave it.
				polish.setSelection(true);
				polish.notifyListeners(SWT.Selection, new Event());
			});
			press(first, "OK");
		} finally {
			first.close();
		}
		String saved = Files.readString(config.toPath());
		// The saved file must carry the Polish locale attributes and still hold the OSM1 entry.
		assertTrue(saved, saved.contains("localeCountry=\"PL\" localeLang=\"pl\"") && saved.contains("name=\"OSM1\""));
		assertEquals(untouched, workingDirectoryFile.lastModified());

		ConsoleRun next = new ConsoleRun(config);
		try {
			// At the next start the Polish menu item is checked and the tree's first item uses the
			// Polish bundle text.
			assertTrue(next.ui(() -> ConsoleFixture.menuItem(next.mainShell().getMenuBar(),
					Messages.getString("CSShell.MenuFileLanguagePL")).getSelection()));
			assertEquals(ResourceBundle.getBundle("pl.com.quasavan.tools.messages", new Locale("pl", "PL")).getString("CSShell.TreeServers"),
					next.ui(() -> ConsoleRun.find(next.mainShell(), Tree.class).get(0).getItem(0).getText()));
		} finally {
			next.close();
		}
	}

	/**
	 * Every test writes the same site.xml name in its own temporary folder.
	 */
	private File config(String xml) throws Exception {
		File config = new File(tmp.getRoot(), "site.xml");
		Files.writeString(config.toPath(), xml);
		return config;
	}

	/** Presses the button with that label in the first other window that shows one, within 5 s. */
	private static void press(ConsoleRun run, String label) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			boolean pressed = run.ui(() -> {
				for (Shell s : run.display.getShells())
					if (s.isVisible() && s.getMenuBar() == null)
						for (Button b : ConsoleRun.find(s, Button.class))
							if (label.equals(b.getText())) {
								b.notifyListeners(SWT.Selection, new Event());
								return true;
							}
				return false;
			});
			if (pressed)
				return;
			Thread.sleep(100);
		}
		// After 5 s with no such button, the test fails.
		throw new AssertionError("no " + label + " button");
	}
}
