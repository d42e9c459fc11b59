/*
 * Drives the px 3001 settings dialog through the Devices tab. The hook types the SMS number and
 * presses OK. Set config sends the number, and Get config reads it back. Both log checks search
 * only entries added after the index taken before the exchange, so earlier lines in the shared log
 * cannot satisfy them.
 */
package pl.com.quasavan.visual.device.px;

import static org.junit.Assert.assertNotNull;

import org.eclipse.swt.widgets.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.logic.server.DevicesTab;
import pl.com.quasavan.tools.Messages;

public class PXSettingsDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String m(String key) {
		return Messages.getString(key);
	}

	@Test
	public void smsNumberSentAndReadBack() throws Exception {
		DevicesTab tab = new DevicesTab(tmp.getRoot(), "");
		try {
			tab.select("3001");
			int from = tab.logSize();
			// The hook is registered before the toolbar press because the dialog opens inside that
			// press.
			tab.onDialog(s -> {
				((Text) DevicesTab.after(s, m("PXSettingsDialog.SMSNumber"))).setText("+48111222333");
				DevicesTab.press(s, m("Common.OK"));
			});
			tab.toolbar(m("RegisteredServer.Config"), m("RegisteredServer.SetConfig"));
			assertNotNull(tab.log(from, "px #3001: sms='+48111222333'"));
			tab.popup(m("RegisteredServer.Config"), m("Dialog.GetConfig"));
			assertNotNull(tab.log(from, "PX#3001;Server response: status='SEND' server='127.0.0.1' port='7000' apn='internet' tperiodSeconds='3600' sms='+48111222333'"));
		} finally {
			tab.close();
		}
	}
}
