/*
 * Wizard dialog that makes moving forward one-way: after each Next, the Back button is disabled
 * and the wizard is told about the step.
 */
package pl.com.quasavan.visual.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

import pl.obdafen.osm.console.import_export.ImportExportWizard;

public class ImportExportDialog extends WizardDialog {
    private ImportExportWizard importExportWizard;
    
    public ImportExportDialog(Shell parentShell, ImportExportWizard wizard) {
        super(parentShell,wizard);
        importExportWizard=wizard;        
    }

    /**
     * Runs the normal page change first, because it refreshes the buttons; Back is disabled after
     * that refresh, and then the wizard is notified.
     */
    protected void nextPressed() {
        super.nextPressed();
        Button backButton = this.getButton(IDialogConstants.BACK_ID);
        if (backButton != null) {
            backButton.setEnabled(false);
        }            
        importExportWizard.nextPressed();
    }
    

}
