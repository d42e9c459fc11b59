/*
 * Tests the settings dialog used by AG, AT, SD and FP devices, with templates loaded into
 * DevicesTab: which templates the combo lists per device kind, the server and port sent, saving a
 * filled dialog as a new template in the config file, the period sent in seconds, and the password
 * masked in the log. apply fills the dialog from a template, sets the port, optionally saves under
 * a new name through the name dialog opened by "+", and confirms with OK. Tests then look for the
 * resulting lines in the log from the index logSize gave before the action.
 */
package pl.com.quasavan.visual.device.ag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.logic.server.DevicesTab;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.ConsoleRun;

public class AGSettingsDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	DevicesTab tab;

	static String m(String key) {
		return Messages.getString(key);
	}

	@Before
	public void open() throws Exception {
		// The ag template Cars and the at template Fleet carry different server addresses, which
		// shows which list each device kind uses.
		tab = new DevicesTab(tmp.getRoot(), "<templates>"
				+ "<ag name=\"Cars\"><values><item name=\"SERVER\" sValue=\"10.0.0.7\" iValue=\"0\" enabled=\"true\"/></values></ag>"
				+ "<at name=\"Fleet\"><values><item name=\"SERVER\" sValue=\"10.0.0.8\" iValue=\"0\" enabled=\"true\"/></values></at>"
				+ "</templates>");
	}

	@After
	public void close() {
		tab.close();
	}

	/** Sets the configuration through the dialog from the template, with a port, saving it under a new name unless null. */
	String[] apply(String template, String port, String newTemplate, Runnable open) {
		// A one-element array lets the handler lambda hand the combo items back.
		String[][] listed = new String[1][];
		tab.onDialog(s -> {
			Combo templates = ConsoleRun.find(s, Combo.class).get(0);
			listed[0] = templates.getItems();
			templates.setText(template);
			((Text) DevicesTab.after(s, m("AGSettingsDialog.ServerPort"))).setText(port);
			if (newTemplate != null) {
				// Registered before "+" is pressed, since that press opens the name dialog.
				tab.onDialog(name -> {
					ConsoleRun.find(name, Text.class).get(0).setText(newTemplate);
					DevicesTab.press(name, m("Common.OK"));
				});
				DevicesTab.press(s, "+");
			}
			DevicesTab.press(s, m("Common.OK"));
		});
		// Opens the dialog only now, after its handler is in place.
		open.run();
		return listed[0];
	}

	@Test
	public void atDeviceListsAndKeepsAtTemplates() throws Exception {
		tab.select("80001");
		// Log lines are searched from this index on, so output from earlier steps is not matched.
		int from = tab.logSize();
		Runnable setConfig = () -> tab.toolbar(m("RegisteredServer.Config"), m("RegisteredServer.SetConfig"));
		// An AT device lists only the empty entry and the at template; Fleet's server and the
		// typed port 7008 are sent.
		assertArrayEquals(new String[] { "", "Fleet" }, apply("Fleet", "7008", "Fleet 2", setConfig));
		assertNotNull(tab.log(from, "at #80001: server='10.0.0.8' port='7008' kill='true'"));
		assertNotNull(tab.log(from, "AT#80001;Server response: status='SEND'"));
		String xml = Files.readString(tab.config.toPath());
		// The new at template must store the typed port as an enabled PORT item.
		assertTrue(xml, xml.matches("(?s).*<at name=\"Fleet 2\">.*<item name=\"PORT\" sValue=\"7008\" iValue=\"0\" enabled=\"true\"/>.*</at>.*"));
		// The template saved in the previous call is listed at the next opening.
		assertArrayEquals(new String[] { "", "Fleet", "Fleet 2" }, apply("Fleet 2", "7018", null, setConfig));
	}

	@Test
	public void sdAndFpUseAgTemplates() {
		tab.select("95001");
		int from = tab.logSize();
		// An SD device lists the ag template Cars.
		assertArrayEquals(new String[] { "", "Cars" },
				apply("Cars", "7095", null, () -> tab.toolbar(m("RegisteredServer.Config"), m("RegisteredServer.SetConfig"))));
		assertNotNull(tab.log(from, "sd #95001: server='10.0.0.7' port='7095' kill='true'"));
		// Reading the configuration back must show the server and port just set.
		tab.popup(m("RegisteredServer.Config"), m("Dialog.GetConfig"));
		assertNotNull(tab.log(from, "SD#95001;Server response: status='SEND' server='10.0.0.7' port='7095'"));
		tab.select("96001");
		// An FP device uses the same Cars template.
		apply("Cars", "7096", null, () -> tab.toolbar(m("RegisteredServer.Config"), m("RegisteredServer.SetConfig")));
		assertNotNull(tab.log(from, "fp #96001: server='10.0.0.7' port='7096' kill='true'"));
	}

	@Test
	public void periodInSecondsSentAsTperiodSecondsAndPasswordMaskedInLog() {
		tab.select("70001");
		int from = tab.logSize();
		boolean[] lastRowsShown = new boolean[2];
		tab.onDialog(s -> {
			// Records what shownInTab reports for the controls after the seconds-period and
			// emergency labels.
			lastRowsShown[0] = DevicesTab.shownInTab(DevicesTab.after(s, m("AGSettingsDialog.TPeriodSeconds")));
			lastRowsShown[1] = DevicesTab.shownInTab(DevicesTab.after(s, m("AGSettingsDialog.Emergency")));
			((Text) DevicesTab.after(s, m("AGSettingsDialog.APNPass"))).setText("secret");
			((Spinner) DevicesTab.after(s, m("AGSettingsDialog.TPeriodSeconds"))).setSelection(120);
			DevicesTab.press(s, m("Common.OK"));
		});
		tab.popup(m("RegisteredServer.Config"), m("RegisteredServer.SetConfig"));
		assertArrayEquals(new boolean[] { true, true }, lastRowsShown);
		// The password is logged as *** and the spinner value as tperiodSeconds.
		assertNotNull(tab.log(from, "ag #70001: pw='***' tperiodSeconds='120' kill='true'"));
		tab.popup(m("RegisteredServer.Config"), m("Dialog.GetConfig"));
		// Reading back shows the seconds period just set and the password as ****.
		assertNotNull(tab.log(from, "AG#70001;Server response: status='SEND' server='127.0.0.1' port='7000' apn='internet' tperiodSeconds='120' pw='****'"));
	}

	@Test
	public void templatePeriodSentWhenItsSecondsVariantIsOff() throws Exception {
		// Closes the tab opened in @Before and starts a new one in a fresh folder holding only the
		// Slow template.
		tab.close();
		// In Slow, PERIOD is enabled with iValue 15 while PERIODS is disabled with 600.
		tab = new DevicesTab(tmp.newFolder(), "<templates><ag name=\"Slow\"><values>"
				+ "<item name=\"PERIOD\" sValue=\"\" iValue=\"15\" enabled=\"true\"/>"
				+ "<item name=\"PERIODS\" sValue=\"\" iValue=\"600\" enabled=\"false\"/></values></ag></templates>");
		tab.select("70001");
		int from = tab.logSize();
		tab.onDialog(s -> {
			ConsoleRun.find(s, Combo.class).get(0).setText("Slow");
			DevicesTab.press(s, m("Common.OK"));
		});
		tab.popup(m("RegisteredServer.Config"), m("RegisteredServer.SetConfig"));
		// Only tperiod with the template's 15 is expected in the sent line.
		assertNotNull(tab.log(from, "ag #70001: tperiod='15'"));
	}
}
