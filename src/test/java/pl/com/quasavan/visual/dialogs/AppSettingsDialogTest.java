/*
 * Checks that enabling logging in the settings dialog writes the choice to servers.xml and that
 * log lines then reach the chosen file. A timer is armed before the menu item fires, because the
 * selection returns only after the dialog has closed. The timer polls every 100 ms for the visible
 * settings shell, then ticks its first check box, types the path and presses OK. When the menu
 * call returns, the file is read straight away.
 */
package pl.com.quasavan.visual.dialogs;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.ConsoleFixture;
import pl.com.quasavan.visual.ConsoleRun;
import pl.com.quasavan.visual.LogDisplayer;

public class AppSettingsDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void enabledLoggingIsSavedAndTheFileReceivesTheLogLines() throws Exception {
		File config = new File(tmp.getRoot(), "servers.xml");
		Files.writeString(config.toPath(), "<settings/>");
		// The file name contains a space, and the saved logFile attribute must keep the path
		// exactly as given.
		File log = new File(tmp.getRoot(), "console log.txt");
		ConsoleFixture f = new ConsoleFixture(config);
		try {
			f.display.timerExec(100, new Runnable() {
				public void run() {
					for (Shell s : f.display.getShells())
						if (s.isVisible() && s.getText().equals(Messages.getString("AppSettingsDialog.Title"))) {
							Button enable = ConsoleRun.find(s, Button.class).get(0);
							enable.setSelection(true);
							// In SWT, setSelection sends no event, so the listener is notified by
							// hand for the dialog to react as it would to a click.
							enable.notifyListeners(SWT.Selection, new Event());
							ConsoleRun.find(s, Text.class).get(0).setText(log.getPath());
							for (Button b : ConsoleRun.find(s, Button.class))
								if (b.getText().equals(Messages.getString("Common.OK"))) {
									b.notifyListeners(SWT.Selection, new Event());
									// Returning stops the polling once OK has been pressed.
									return;
								}
						}
					// The timer re-arms itself while the settings shell is not shown yet.
					f.display.timerExec(100, this);
				}
			});
			f.menuItem("CSShell.MenuFileSettings").notifyListeners(SWT.Selection, new Event());

			String saved = Files.readString(config.toPath());
			assertTrue(saved, saved.contains("loggingEnabled=\"true\"") && saved.contains("logFile=\"" + log.getPath() + "\""));
			LogDisplayer.addLog("OSM1", 42, "first line to the file");
			String logged = Files.readString(log.toPath());
			assertTrue(logged, logged.contains(Messages.getString("CSShell.LoggingStarted")));
			// The expected line shows 42 zero-padded to seven digits, with fields joined by "; ".
			assertTrue(logged, logged.contains("OSM1; 0000042; first line to the file"));
		} finally {
			f.close();
		}
	}
}
