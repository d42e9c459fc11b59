/*
 * Builds the file-selection page of the import/export wizard: a filename field with a browse
 * button, some option checkboxes and an info text. The integer action passed to the constructor
 * controls all of them. It decides whether the browse button opens an open or a save dialog and
 * which filter that dialog offers, which checkboxes are created, and which info text appears. The
 * page counts as complete only while the filename field is non-empty. The created widgets are kept
 * in package-private fields with no accessors.
 */
package pl.obdafen.osm.console.import_export;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;

class ImpExpFilePage extends WizardPage {
	Shell shell;
	/**
	 * Selects the page variant. Only values 1 to 5 are handled, and it is read both while laying
	 * out the controls and on every browse click.
	 */
	int action;
	
	Button stopOnErr;
	/**
	 * Null unless action is 1, 2 or 4, since the overwrite checkbox is only built for those.
	 */
	Button overWrite;
	/**
	 * devices and schemas are only created when action is 4; for any other action both stay null.
	 */
	Button devices;
	Button schemas;
	Text fileName;
	
	protected ImpExpFilePage(String title, Shell shell, int action) {
		super(title);
		setTitle(title);
		
		this.shell = shell;
		this.action = action;
		this.setImageDescriptor(ImageDescriptor.createFromImage(ImageProducer.getImage(Display.getDefault(),"res/ebs_logo_tiny.png")));
		// Starts incomplete, so the wizard cannot advance until a filename is typed or chosen.
		this.setPageComplete(false);
	}
	
	public void createControl(Composite parent) {
		
		Composite fileComposite = new Composite(parent, SWT.NONE);
		// Three columns: the label, filename field and browse button fill the first row, and each
		// later row puts a label in column one and a checkbox spanning the other two.
		fileComposite.setLayout(new GridLayout(3,false));
		
		Label lbl = new Label(fileComposite, SWT.NONE);
		lbl.setText(Messages.getString("ImportExportWizard.FileName"));
		
		fileName = new Text(fileComposite, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = true;
		fileName.setLayoutData(gd);
		// Recomputes completeness on every edit, including the setText done after the dialog, so
		// clearing the field makes the page incomplete again.
		fileName.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent event) {
				setPageComplete(fileName.getText().length() > 0);
			}
		});
		
		
		Button fileBtn = new Button(fileComposite, SWT.PUSH);
		fileBtn.setText(Messages.getString("ImportExportWizard.FileButton"));

		fileBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				FileDialog dlg = null;
				// 1, 2: import (open dialog); 3, 4, 5: export (save dialog)
				switch (action) {
				case 1:
					dlg = new FileDialog(shell, SWT.OPEN);
					dlg.setFilterNames(new String[] {
							Messages.getString("ImportExportWizard.CSVFilesExt"),
							Messages.getString("Files.AllFilesExt") });
					dlg.setFilterExtensions(new String[] { "*.csv", "*.*" });
					break;
				case 2:
					dlg = new FileDialog(shell, SWT.OPEN);
					dlg.setFilterNames(new String[] {
							Messages.getString("ImportExportWizard.ServerGPRSXMLFilesExt"),
							Messages.getString("Files.AllFilesExt") });
					dlg.setFilterExtensions(new String[] { "*.xml", "*.*" });
					break;
				case 3:
					dlg = new FileDialog(shell, SWT.SAVE);
					dlg.setFilterNames(new String[] {
							Messages.getString("ImportExportWizard.CSVFilesExt"),
							Messages.getString("Files.AllFilesExt") });
					dlg.setFilterExtensions(new String[] { "*.csv", "*.*" });
					break;
				case 4:
					dlg = new FileDialog(shell, SWT.SAVE);
					dlg.setFilterNames(new String[] {
							Messages.getString("ImportExportWizard.ServerGPRSXMLFilesExt"),
							Messages.getString("Files.AllFilesExt") });
					dlg.setFilterExtensions(new String[] { "*.xml", "*.*" });
					break;
				case 5:
					dlg = new FileDialog(shell, SWT.SAVE);
					dlg.setFilterNames(new String[] {
							Messages.getString("ImportExportWizard.ServerGPRSXMLFilesExt"),
							Messages.getString("Files.AllFilesExt") });
					dlg.setFilterExtensions(new String[] { "*.xml", "*.*" });
					break;
				default:
					break;
				}
				// open() returns null when the dialog is cancelled, in which case the filename
				// already in the field is kept.
				String fn = dlg.open();
				if (fn != null) {
					fileName.setText(fn);
				}
			}
		});
		
		lbl = new Label(fileComposite, SWT.NONE);
		lbl.setText(Messages.getString("ImportExportWizard.StopOnFirstError"));
		
		gd = new GridData();
		gd.horizontalSpan = 2;
		
		stopOnErr = new Button(fileComposite, SWT.CHECK);
		stopOnErr.setLayoutData(gd);
		// Stop-on-first-error is checked by default for every action.
		stopOnErr.setSelection(true);
		
		// Actions 3 and 5 get no overwrite option; for 1, 2 and 4 it appears unchecked.
		if (action != 3 &&
				action != 5) {
			lbl = new Label(fileComposite, SWT.NONE);
			lbl.setText(Messages.getString("ImportExportWizard.OverwriteData"));
			
			gd = new GridData();
			gd.horizontalSpan = 2;
			
			overWrite = new Button(fileComposite, SWT.CHECK);
			overWrite.setLayoutData(gd);
			overWrite.setSelection(false);
		}
		
		// Only action 4 offers the two XML include options, and both start checked.
		if (action == 4) {

			lbl = new Label(fileComposite, SWT.NONE);
			lbl.setText(Messages.getString("ImportExportWizard.IncludeSchemasIntoXml"));
			
			gd = new GridData();
			gd.horizontalSpan = 2;
			
			schemas = new Button(fileComposite, SWT.CHECK);
			schemas.setLayoutData(gd);
			schemas.setSelection(true);

			lbl = new Label(fileComposite, SWT.NONE);
			lbl.setText(Messages.getString("ImportExportWizard.IncludeDevicesIntoXml"));
			
			gd = new GridData();
			gd.horizontalSpan = 2;
			
			devices = new Button(fileComposite, SWT.CHECK);
			devices.setLayoutData(gd);
			devices.setSelection(true);
		}

		// The info label spans all three columns; for actions 4 and 5 no case sets its text, so it
		// stays empty.
		lbl = new Label(fileComposite, SWT.NONE);
		
		gd = new GridData();
		gd.horizontalSpan = 3;
		lbl.setLayoutData(gd);
		
		switch (action) {
		
		case 1:
			// The CSV info text is four message strings joined with nothing between them, so any
			// spacing or line breaks must be inside the messages themselves.
			lbl.setText(
					Messages.getString("ImportExportWizard.CSVImportInfo") +
					Messages.getString("ImportExportWizard.CSVImportInfoPX") +
					Messages.getString("ImportExportWizard.CSVImportInfoAG") +
					Messages.getString("ImportExportWizard.CSVImportInfoLX"));
			break;
		case 2:
			lbl.setText(Messages.getString("ImportExportWizard.XMLImportInfo"));
			break;
		case 3:
			lbl.setText(
					Messages.getString("ImportExportWizard.CSVExportInfo") +
					Messages.getString("ImportExportWizard.CSVExportInfoPX") +
					Messages.getString("ImportExportWizard.CSVExportInfoAG") +
					Messages.getString("ImportExportWizard.CSVExportInfoLX"));
			break;
		default:
			break;
		}
		
		// Packs to preferred size, then hands the composite to the wizard through setControl.
		fileComposite.pack();
		setControl(fileComposite);
	}
}
