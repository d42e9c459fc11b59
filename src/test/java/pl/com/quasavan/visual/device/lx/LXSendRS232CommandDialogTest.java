/*
 * Sends "Hello" to the RS232 port of LX device 120001 through the dialog opened from the toolbar
 * and checks the status in the title and the answer shown. The handler waits for the first button
 * to be enabled again before reading the title and the Answer field, then closes the dialog; both
 * values are compared once the toolbar call returns.
 */
package pl.com.quasavan.visual.device.lx;

import static org.junit.Assert.assertArrayEquals;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.logic.server.DevicesTab;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.ConsoleRun;

public class LXSendRS232CommandDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String m(String key) {
		return Messages.getString(key);
	}

	@Test
	public void answerOfTheLoopedBackPortShown() throws Exception {
		DevicesTab tab = new DevicesTab(tmp.getRoot(), "");
		try {
			tab.select("120001");
			String[] shown = new String[2];
			tab.onDialog(s -> {
				((Text) DevicesTab.after(s, m("LXSendRS232CommandDialog.StringToSend"))).setText("Hello");
				DevicesTab.press(s, m("LXSendRS232CommandDialog.SendCommand"));
				// Waits on the first button found in the dialog.
				Button send = ConsoleRun.find(s, Button.class).get(0);
				tab.fx.pump(() -> send.getEnabled(), 5000);
				shown[0] = s.getText();
				shown[1] = ((Text) DevicesTab.after(s, m("Common.Answer"))).getText();
				DevicesTab.press(s, m("Common.Close"));
			});
			tab.toolbar(m("RegisteredServer.Commands"), m("RegisteredServer.SendRS232Data"));
			// The title must show kind LX, serial 120001 and status SEND.
			assertArrayEquals(new String[] { m("LXSendRS232CommandDialog.TitleStatus").replace("{0}", "LX")
					.replace("{1}", "120001").replace("{2}", "SEND"), "0x48656C6C6F" }, shown);
		} finally {
			tab.close();
		}
	}
}
