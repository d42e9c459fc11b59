/*
 * Wizard dialog that hooks the Next button: it lets the base class move to the next page first,
 * then disables Back on that page, and only then asks the wizard to send its schema command.
 */
package pl.com.quasavan.visual.wizard.schema;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

public class AddNewSchemaDialog extends WizardDialog {
	private AddNewSchemaWizard wizard;

	public AddNewSchemaDialog(Shell shell, AddNewSchemaWizard wizard) {
		super(shell, wizard);

		this.wizard = wizard;
	}

	protected void nextPressed() {
		super.nextPressed();

		Button back = getButton(IDialogConstants.BACK_ID);

		if (back != null)
			back.setEnabled(false);

		wizard.nextPressed();
	}
}
