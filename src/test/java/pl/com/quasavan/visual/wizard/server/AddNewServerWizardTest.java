/*
 * Tests the server registration wizard, opened from a menu entry, against a console configured
 * with one server, OSM1, on a stubs.osm.StandInServer. inWizard schedules a 100 ms polling timer
 * before firing the menu item and runs the test's action in the wizard once it shows. It rethrows
 * any failure after the menu call returns. Results are read from the console tree through the
 * fixture and from the config file, whose server elements saved() cuts out with a regex.
 */
package pl.com.quasavan.visual.wizard.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static pl.com.quasavan.logic.server.StandInConsole.server;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.logic.server.StandInConsole;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.ConsoleFixture;
import pl.com.quasavan.visual.ConsoleRun;

public class AddNewServerWizardTest {
	/**
	 * Typed into the key field and then looked for, unchanged, in the saved server element.
	 */
	private static final String KEY = "00112233445566778899aabbccddeeff";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private stubs.osm.StandInServer osm;
	private File config;
	private ConsoleFixture f;
	private Throwable failure;

	@Before
	public void start() throws Exception {
		osm = new stubs.osm.StandInServer(0, null, null, 0, true);
		// OSM1 starts with defCmdTimeout 45, which the edit test expects on the command page and
		// after renaming.
		StandInConsole c = new StandInConsole(tmp.getRoot(), server("OSM1", osm.start(), "alPort=\"-1\" defCmdTimeout=\"45\""));
		config = c.config;
		f = c.fx;
	}

	@After
	public void stop() {
		f.close();
		osm.stop();
	}

	@Test
	public void registersAServerFromTheThreePages() throws Throwable {
		inWizard("CSShell.MenuFileRegister", d -> {
			List<Text> page = texts(d);
			page.get(0).setText("OSM2");
			page.get(1).setText("127.0.0.1");
			page.get(2).setText("4100");
			// The first button on the page is ticked and its Selection event fired, because
			// setSelection alone sends no event.
			Button analyser = ConsoleRun.find((Composite) d.getCurrentPage().getControl(), Button.class).get(0);
			analyser.setSelection(true);
			analyser.notifyListeners(SWT.Selection, new Event());
			page.get(4).setText("4101");
			page.get(5).setText(KEY);
			press(d, IDialogConstants.NEXT_LABEL);
			CommandPropertiesPage command = (CommandPropertiesPage) d.getCurrentPage();
			// A new registration shows 60 on the command page's spinner before the test sets it to
			// 30.
			assertEquals(60, command.spinner.getSelection());
			command.connector.setText("GSM1");
			command.spinner.setSelection(30);
			press(d, IDialogConstants.NEXT_LABEL);
			page = texts(d);
			page.get(0).setText("127.0.0.1");
			page.get(1).setText("5433");
			page.get(2).setText("postgres");
			page.get(3).setText("secret");
			page.get(4).setText("osm");
			press(d, IDialogConstants.FINISH_LABEL);
		});
		assertNotNull(f.row("OSM2"));
		assertFalse(f.server("OSM2").isConnected());
		String saved = saved("OSM2");
		// Each fragment must appear in the saved OSM2 element; alName="primary" is not typed by
		// the test.
		for (String attribute : new String[] { "addr=\"127.0.0.1\"", "port=\"4100\"", "alName=\"primary\"",
				"alPort=\"4101\"", "encryptionKey=\"" + KEY + "\"", "defCmdConnector=\"GSM1\"", "defCmdTimeout=\"30\"",
				"<db-params host=\"127.0.0.1\" name=\"osm\" pass=\"secret\" port=\"5433\" db-user=\"postgres\"/>" })
			assertTrue(attribute, saved.contains(attribute));
		// Registering OSM2 keeps OSM1 in the file.
		assertNotNull(saved("OSM1"));
	}

	@Test
	public void refusesADuplicateNameAndKeepsTheWizardOpen() throws Throwable {
		String before = Files.readString(config.toPath());
		inWizard("CSShell.MenuFileRegister", d -> {
			texts(d).get(0).setText("OSM1");
			texts(d).get(1).setText("10.0.0.1");
			// The SWT.OK answer is set up before Finish, since the duplicate name is refused
			// during that press.
			f.answerNative(SWT.OK);
			press(d, IDialogConstants.FINISH_LABEL);
			// The wizard shell is still alive after Finish, so it is closed by hand for the menu
			// call to return.
			assertFalse(d.getShell().isDisposed());
			d.close();
		});
		// OSM1's parent must still have one child only, and the config text must equal the copy
		// read before the wizard.
		assertEquals(1, f.row("OSM1").getParentItem().getItemCount());
		assertEquals(before, Files.readString(config.toPath()));
	}

	@Test
	public void editedServerStaysLinkedThroughReloadAndExit() throws Throwable {
		// Clicking the row connects OSM1, as asserted next; selecting it in the tree and firing
		// the event then make it the server the edit entry works on.
		f.click(f.row("OSM1"));
		RegisteredServer rs = f.server("OSM1");
		assertTrue(rs.isConnected());
		Tree tree = f.row("OSM1").getParent();
		tree.setSelection(f.row("OSM1"));
		tree.notifyListeners(SWT.Selection, new Event());
		inWizard("CSShell.EditRegistration", d -> {
			assertEquals("OSM1", texts(d).get(0).getText());
			texts(d).get(0).setText("Site A");
			press(d, IDialogConstants.NEXT_LABEL);
			// 45 here comes from OSM1's defCmdTimeout in the config.
			assertEquals(45, ((CommandPropertiesPage) d.getCurrentPage()).spinner.getSelection());
			press(d, IDialogConstants.FINISH_LABEL);
		});
		assertNull(f.row("OSM1"));
		assertNull(saved("OSM1"));
		assertTrue(saved("Site A").contains("defCmdTimeout=\"45\""));
		// After renaming, Site A must map to the same RegisteredServer object, still connected.
		assertSame(rs, f.server("Site A"));
		assertTrue(rs.isConnected());

		f.menuItem("CSShell.MenuFileRefresh").notifyListeners(SWT.Selection, new Event());
		// After the refresh entry, the tree's first item still has one child, and Site A still
		// maps to the same object.
		assertEquals(1, tree.getItem(0).getItemCount());
		assertSame(rs, f.server("Site A"));

		// Answers Yes to the question raised when the shell closes; after that the tree must be
		// disposed and the server disconnected.
		f.answer(Messages.getString("IDialogConstants.YesLabel"));
		tree.getShell().close();
		assertTrue(tree.isDisposed());
		assertFalse(rs.isConnected());
	}

	/** Opens the wizard from the File menu item and runs the action in it once it shows. */
	private void inWizard(String menuKey, Consumer<WizardDialog> action) throws Throwable {
		f.display.timerExec(100, new Runnable() {
			public void run() {
				WizardDialog d = null;
				// Takes the last visible shell whose data is a WizardDialog; while there is none,
				// it tries again in 100 ms, with no time limit.
				for (Shell s : f.display.getShells())
					if (s.isVisible() && s.getData() instanceof WizardDialog)
						d = (WizardDialog) s.getData();
				if (d == null) {
					f.display.timerExec(100, this);
					return;
				}
				try {
					action.accept(d);
				} catch (Throwable t) {
					// The failure is kept and the wizard closed, so the blocking menu call returns
					// and the failure is thrown at the end of inWizard.
					failure = t;
					d.close();
				}
			}
		});
		// Fired only after the timer is scheduled, because this call returns only once the wizard
		// has closed.
		f.menuItem(menuKey).notifyListeners(SWT.Selection, new Event());
		if (failure != null)
			throw failure;
	}

	private static List<Text> texts(WizardDialog d) {
		return ConsoleRun.find((Composite) d.getCurrentPage().getControl(), Text.class);
	}

	private static void press(WizardDialog d, String label) {
		for (Button b : ConsoleRun.find(d.getShell(), Button.class))
			if (label.equals(b.getText()) && b.isEnabled()) {
				b.notifyListeners(SWT.Selection, new Event());
				return;
			}
		// A missing or disabled button fails the action at once.
		throw new AssertionError(label + " is not enabled");
	}

	/** The server element of that name in the config file, or null. */
	private String saved(String name) throws Exception {
		// The name enters the pattern unescaped, so it must hold no regex metacharacters; [^>]*
		// keeps the name match inside the opening tag, and the lazy .*? stops at the first
		// </server> after it. For example, saved("Site A") returns that element from its opening
		// tag to its closing tag.
		Matcher m = Pattern.compile("<server [^>]*name=\"" + name + "\".*?</server>", Pattern.DOTALL)
				.matcher(Files.readString(config.toPath()));
		return m.find() ? m.group() : null;
	}
}
