/*
 * Wraps the device wizard in a dialog where each Next press first advances the page, then disables
 * Back so earlier pages cannot be revisited, and finally forwards the press to the wizard.
 */
package pl.com.quasavan.visual.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

import pl.com.quasavan.visual.wizard.device.AddNewDeviceWizard;

/**
 * Kreator dodawania nowego urządzenia.
 * 
 */
public class AddNewDeviceDialog extends WizardDialog {
	private AddNewDeviceWizard wizard;

	/**
	 * {@inheritDoc}
	 */
	protected void nextPressed () {
		super.nextPressed();
		// getButton returns null for a button that was never created, hence the check before
		// disabling.
		Button back = this.getButton(IDialogConstants.BACK_ID);
		if (back != null) {
			back.setEnabled(false);
		}
		wizard.nextPressed();
	}

	/**
	 * Konstruktor.
	 * 
	 * @param shell
	 *            okno główne
	 * @param wizard
	 *            kreator wyświetlany w oknie
	 */
	public AddNewDeviceDialog (Shell shell, AddNewDeviceWizard wizard) {
		super(shell, wizard);
		this.wizard = wizard;
	}
}
