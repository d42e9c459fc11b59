/*
 * Runs the shared template check from DevicesTab for kind cp, serial 90001, with template Depot
 * saved as Depot 2 and the period field keyed AGSettingsDialog.TPeriodSeconds.
 */
package pl.com.quasavan.visual.device.gd;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.logic.server.DevicesTab;

public class GDSettingsDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void templateFromServersXmlSentAndNewTemplateSaved() throws Exception {
		DevicesTab.templateSentAndNewTemplateSaved(tmp.getRoot(), "cp", "90001", "Depot", "Depot 2", "AGSettingsDialog.TPeriodSeconds", true);
	}
}
