package pl.com.quasavan.visual.device.lx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.logic.server.DevicesTab;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.ConsoleRun;

public class LXSettingsDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String m(String key) {
		return Messages.getString(key);
	}

	@Test
	public void templateFromServersXmlSentAndNewTemplateSaved() throws Exception {
		DevicesTab tab = new DevicesTab(tmp.getRoot(), "<templates><lx name=\"Site A\"><values>"
				+ "<item name=\"SERVER\" sValue=\"10.0.0.9\" iValue=\"0\" enabled=\"true\"/>"
				+ "<item name=\"PORT\" sValue=\"7009\" iValue=\"0\" enabled=\"true\"/></values></lx></templates>");
		try {
			tab.select("120001");
			int from = tab.logSize();
			String[][] listed = new String[1][];
			boolean[] periodShown = new boolean[1];
			tab.onDialog(s -> {
				Combo templates = ConsoleRun.find(s, Combo.class).get(0);
				listed[0] = templates.getItems();
				periodShown[0] = DevicesTab.shownInTab(DevicesTab.after(s, m("Dialog.TPeriod")));
				templates.setText("Site A");
				((Text) DevicesTab.after(s, m("LXSettingsDialog.APNName"))).setText("corp.apn");
				tab.onDialog(name -> {
					ConsoleRun.find(name, Text.class).get(0).setText("Site B");
					DevicesTab.press(name, m("Common.OK"));
				});
				DevicesTab.press(s, "+");
				DevicesTab.press(s, m("Common.OK"));
			});
			tab.toolbar(m("RegisteredServer.Config"), m("RegisteredServer.SetConfig"));
			assertTrue(periodShown[0]);
			assertArrayEquals(new String[] { "", "Site A" }, listed[0]);
			assertNotNull(tab.log(from, "lx #120001: server='10.0.0.9' port='7009' apn='corp.apn' kill='true'"));
			tab.toolbar(m("RegisteredServer.Config"), m("Dialog.GetConfig"));
			assertNotNull(tab.log(from, "LX#120001;Server response: status='SEND' server='10.0.0.9' port='7009' apn='corp.apn'"));
			String xml = Files.readString(tab.config.toPath());
			assertTrue(xml, xml.matches("(?s).*<lx name=\"Site B\">.*<item name=\"APN\" sValue=\"corp.apn\" iValue=\"0\" enabled=\"true\"/>.*</lx>.*"));
		} finally {
			tab.close();
		}
	}
}
