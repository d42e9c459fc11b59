/*
 * Lets the user pick the schema XML file by typing a path or browsing for one. The page is marked
 * complete only when the path names an existing file that is not a directory. Every edit of the
 * text field, including one made by browsing, reruns that check, and getFile returns the path as
 * it is currently typed.
 */
package pl.obdafen.osm.console.import_export.import_schema.wizard.wizard_pages;

import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;

public class SelectFilePage extends WizardPage {
	private Text fileNameText;
	private Label warningLabel;
	
	public SelectFilePage() {
		super(Messages.getString("ImportSchemaWizard.SelectFile"));
		setDescription(Messages.getString("ImportSchemaWizard.SelectFile"));
		setImageDescriptor(ImageDescriptor.createFromImage(ImageProducer.getImage(Display.getDefault(), "res/ebs_logo_tiny.png")));
		// The page starts incomplete, so Next stays disabled until checkInputXmlFile accepts a
		// path.
		setPageComplete(false);
	}

	@Override
	public void createControl(final Composite parent) {
		
		
		final Composite composite = new Composite(parent, SWT.NONE);
		// The three columns hold the label, text field and browse button; the warning label wraps
		// to the first cell of a second row.
		composite.setLayout(new GridLayout(3, false));

		// Matches the 525x430 size that AddSchemasPage sets when it starts sending.
		getShell().setMinimumSize(525,430);
		
		Label fileNameLabel = new Label(composite, SWT.NONE);
		fileNameLabel.setText(Messages.getString("ImportExportWizard.FileName"));

		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = true;
		fileNameText = new Text(composite, SWT.BORDER);
		fileNameText.setLayoutData(gd);
		fileNameText.addModifyListener(new ModifyListener() {
			
			
			public void modifyText(final ModifyEvent modifyEvent) {
				checkInputXmlFile();
			}
		});

		final Button open = new Button(composite, SWT.PUSH);
		open.setText(Messages.getString("ImportExportWizard.FileButton"));
		open.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(final SelectionEvent event) {
				selectFile(parent);
			}
		});
		
		GridData warningLabelGridData = new GridData(GridData.FILL_HORIZONTAL);
		warningLabelGridData.grabExcessHorizontalSpace = true;
		warningLabel = new Label(composite, SWT.NONE);
		warningLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
		warningLabel.setLayoutData(warningLabelGridData);
		
		setControl(composite);
	}
	
	private void selectFile(final Composite parent) {
		FileDialog dialog = new FileDialog(parent.getShell(), SWT.OPEN);
		dialog.setFilterNames(new String[] {Messages.getString("ImportExportWizard.ServerGPRSXMLFilesExt"), Messages.getString("Files.AllFilesExt")});
		dialog.setFilterExtensions(new String[] {"*.xml", "*.*"});
		String fileName = dialog.open();
		if(fileName != null) {
			fileNameText.setText(fileName);
			// setText already fires the modify listener, so the check runs twice here with the
			// same result.
			checkInputXmlFile();
		}
		else {
			// A cancelled dialog only sets the warning; the previous path and completion state
			// stay as they were.
			warningLabel.setText(Messages.getString("ImportSchemaWizard.FileNotSelected"));
		}
	}
	
	private void checkInputXmlFile() {

		// An empty field leaves the warning text untouched and only disables Next.
		if(fileNameText.getText().length() <= 0) {
			setPageComplete(false);
			return;
		}
		// Only existence and not being a directory are checked; whether the file can be read and
		// holds valid XML is first tested when FetchSchemasPage parses it.
		File checkFile = new File(fileNameText.getText());
		if(!checkFile.exists()) {

			warningLabel.setText(Messages.getString("ImportSchemaWizard.SpecifiedFileDoesNotExists"));
			setPageComplete(false);
		}
		else if(checkFile.isDirectory()) {

			warningLabel.setText(Messages.getString("ImportSchemaWizard.SelectedFileIsDirectory"));
			setPageComplete(false);
		} else {
			warningLabel.setText("");
			setPageComplete(true);
		}
		
	}


	/**
	 * A new File is built from the current text on every call, so it reflects edits made after
	 * validation.
	 */
	public File getFile() {
		return new File(fileNameText.getText());
	}
	
	
	public IWizardPage getNextPage() {
 
		return super.getNextPage();
	}
}
