/*
 * Opens the import/export dialog in one of five modes, one per public method, by building a wizard
 * with a distinct mode code (1 to 5) and handing it to the dialog. The most recent wizard is kept
 * so server responses can be forwarded to it.
 */
package pl.com.quasavan.logic;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.xml.sax.Attributes;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.visual.dialogs.ImportExportDialog;
import pl.obdafen.osm.console.import_export.ImportExportWizard;

public class ImportExport  {
	private ImportExportWizard importExportWizard;
	

	public void exportToCSV(Shell shell, RegisteredServer registeredServer) {

		importExportWizard = new ImportExportWizard(shell, registeredServer, 3);

		ImportExportDialog dial = new ImportExportDialog(shell, importExportWizard);
		dial.open();
	}
	
    public void exportToXML(Shell shell, RegisteredServer registeredServer) {

        importExportWizard = new ImportExportWizard(shell, registeredServer, 4);

        ImportExportDialog dial = new ImportExportDialog(shell, importExportWizard);
        dial.open();
    }

    /**
     * The selected table rows are passed to the wizard before the dialog opens, so the export sees
     * them from its first page.
     */
    public void exportSelectedSchemasToXml(Shell shell, RegisteredServer registeredServer,  TableItem[] selectedSchemasItems) {

        importExportWizard = new ImportExportWizard(shell, registeredServer, 5);
        importExportWizard.setSelectedSchemas(selectedSchemasItems);

        ImportExportDialog dial = new ImportExportDialog(shell, importExportWizard);
        dial.open();
    }

	public void importFromCSV(Shell shell, RegisteredServer registeredServer) {

		importExportWizard = new ImportExportWizard(shell, registeredServer, 1);

		ImportExportDialog dial = new ImportExportDialog(shell, importExportWizard);
		dial.open();
	}

	public void importFromXml(Shell shell, RegisteredServer registeredServer) {

        importExportWizard = new ImportExportWizard(shell, registeredServer, 2);

        ImportExportDialog dial = new ImportExportDialog(shell, importExportWizard);
        dial.open();
	}



	/**
	 * Forwards to whichever wizard was created last; it needs one of the open methods to have run
	 * first, since the field starts null.
	 */
	public void respReceived(Attributes attributes) {
		importExportWizard.respReceived(attributes);
		
	}
}
