/*
 * Tests the AT command dialog for devices set up by DevicesTab: for LX serial 120001 the GSM range
 * answer in the title and progress bar, the IMEI and a custom command's answer, and for serial
 * 3001 the IMEI with the dialog opened from the toolbar. Each test registers a handler with
 * onDialog, then opens the dialog from the popup menu or toolbar; the handler drives it through
 * send, collects what it shows and closes it, and the assertions run afterwards on the collected
 * values.
 */
package pl.com.quasavan.visual.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.logic.server.DevicesTab;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.ConsoleRun;

public class PXATCommandDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Looks up a UI text by key, so the expected strings follow the bundle in use.
	 */
	static String m(String key) {
		return Messages.getString(key);
	}

	/** Chooses the option, sends, and waits until the answer has re-enabled Send; returns the title. */
	static String send(DevicesTab tab, Shell s, String option, String command) {
		// All radio buttons are cleared first, so only the chosen option stays selected once press
		// picks it.
		for (Button b : ConsoleRun.find(s, Button.class))
			if ((b.getStyle() & SWT.RADIO) != 0)
				b.setSelection(false);
		DevicesTab.press(s, option);
		if (command != null)
			((Text) DevicesTab.after(s, m("PXATCommandDialog.Command"))).setText(command);
		DevicesTab.press(s, m("PXATCommandDialog.SendCommand"));
		// Found by its label, not by position, to wait on its enabled state.
		Button send = ConsoleRun.find(s, Button.class).stream()
				.filter(b -> b.getText().equals(m("PXATCommandDialog.SendCommand"))).findFirst().get();
		tab.fx.pump(() -> send.getEnabled(), 5000);
		// Read after the wait, so the title shows the status of this answer.
		return s.getText();
	}

	@Test
	public void gsmRangeImeiAndCustomAnswersShownForLx() throws Exception {
		DevicesTab tab = new DevicesTab(tmp.getRoot(), "");
		try {
			tab.select("120001");
			List<Object> shown = new ArrayList<>();
			tab.onDialog(s -> {
				shown.add(send(tab, s, m("PXATCommandDialog.GetGSMRange"), null));
				shown.add(ConsoleRun.find(s, ProgressBar.class).get(0).getSelection());
				send(tab, s, m("PXATCommandDialog.GetIMEI"), null);
				shown.add(((Text) DevicesTab.after(s, m("PXATCommandDialog.IMEI"))).getText());
				send(tab, s, m("PXATCommandDialog.SendCustom"), "AT+CGMR");
				shown.add(((Text) DevicesTab.after(s, m("Common.Answer"))).getText());
				DevicesTab.press(s, m("Common.Close"));
			});
			tab.popup(m("RegisteredServer.Commands"), m("RegisteredServer.ATCommand"));
			// Title pattern filled with kind LX, serial 120001 and status SEND.
			assertEquals(m("PXATCommandDialog.TitleStatus").replace("{0}", "LX").replace("{1}", "120001").replace("{2}", "SEND"), shown.get(0));
			// Integer arithmetic: 18 * 100 = 1800, and 1800 / 31 truncates to 58.
			assertEquals(18 * 100 / 31, shown.get(1));
			assertEquals("350000000120001", shown.get(2));
			// Only the start of the custom command's answer is checked.
			assertTrue((String) shown.get(3), ((String) shown.get(3)).startsWith("Revision: M95FAR02A08"));
		} finally {
			tab.close();
		}
	}

	@Test
	public void imeiShownForPxFromToolbar() throws Exception {
		DevicesTab tab = new DevicesTab(tmp.getRoot(), "");
		try {
			tab.select("3001");
			String[] imei = new String[1];
			tab.onDialog(s -> {
				send(tab, s, m("PXATCommandDialog.GetIMEI"), null);
				imei[0] = ((Text) DevicesTab.after(s, m("PXATCommandDialog.IMEI"))).getText();
				DevicesTab.press(s, m("Common.Close"));
			});
			// The same dialog reached from the toolbar instead of the popup menu.
			tab.toolbar(m("RegisteredServer.Commands"), m("RegisteredServer.ATCommand"));
			assertEquals("350000000003001", imei[0]);
		} finally {
			tab.close();
		}
	}
}
