/*
 * Checks that Console's private label setup puts Polish texts into the JFace IDialogConstants
 * button labels.
 */
package pl.com.quasavan.tools;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.junit.Test;

import pl.com.quasavan.visual.Console;

public class ReflectionToolsTest {
	@Test
	public void consoleLabelSetupPutsTheChosenLanguageIntoTheDialogButtons() throws Exception {
		Messages.reloadLocale("PL", "pl");
		// The method is private and static, so it is made accessible and invoked with a null
		// receiver.
		Method setup = Console.class.getDeclaredMethod("setStaticFinalFieldsInIDialog");
		setup.setAccessible(true);
		setup.invoke(null);
		assertEquals("&Dalej >", IDialogConstants.NEXT_LABEL);
		assertEquals(Messages.getString("Common.OK"), IDialogConstants.OK_LABEL);
	}
}
