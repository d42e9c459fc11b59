/*
 * Runs the shared template check from DevicesTab for kind lx, serial 120001, with template Site A
 * saved as Site B and the period field keyed Dialog.TPeriod.
 */
package pl.com.quasavan.visual.device.lx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.logic.server.DevicesTab;

public class LXSettingsDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void templateFromServersXmlSentAndNewTemplateSaved() throws Exception {
		DevicesTab.templateSentAndNewTemplateSaved(tmp.getRoot(), "lx", "120001", "Site A", "Site B", "Dialog.TPeriod", false);
	}
}
