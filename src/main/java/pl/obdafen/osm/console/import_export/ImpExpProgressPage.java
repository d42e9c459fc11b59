/*
 * Shows the progress of an import or export run with a title, a read-only log area, a progress bar
 * on a 0 to 10 scale and a status line. Once createControl has built the widgets, msgSend moves
 * the bar to half and writeLog appends lines. setFailed or setFinishedSuccessfully then fills the
 * bar, colours the status text and marks the page complete, which it never is before that. Fonts
 * and colours created here are tied to a widget so they are freed when it is disposed.
 */
package pl.obdafen.osm.console.import_export;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Widget;
import org.xml.sax.Attributes;

import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;

class ImpExpProgressPage extends WizardPage {
	
	private ProgressBar progressBar;
	private StyledText logArea;
	private Label status;

	ImpExpProgressPage() {
		super(Messages.getString("ImportExportWizard.ImportExportProgress"));
		setTitle(Messages.getString("ImportExportWizard.ImportExportProgress"));
		setImageDescriptor(ImageDescriptor.createFromImage(ImageProducer.getImage(Display.getDefault(),"res/ebs_logo_tiny.png")));
		setPageComplete(false);
	}
	
	public void createControl(Composite parent) {
		
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, true));
		
		GridData gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		
		// Label title
		Label pageTitleLabel = new Label(composite, SWT.SHADOW_IN|SWT.LEFT);
		// A Font created with new holds a native resource; disposeWith frees it together with the
		// title label.
		Font titleFont = new Font(null, "Arial", 15, SWT.BOLD);
		pageTitleLabel.setFont(titleFont);
		disposeWith(pageTitleLabel, titleFont);
		pageTitleLabel.setText(Messages.getString("ImportExportWizard.ImportExportProgress"));
		pageTitleLabel.pack();
				
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalSpan = 1;
		logArea = new StyledText(composite, SWT.MULTI|SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL);
		logArea.setEditable(false);
		logArea.setLayoutData(gridData);
		
		// The first log line is written as soon as the log area exists. Calling writeLog before
		// createControl would hit the still-null field.
		writeLog(Messages.getString("Wizard.WaitingForServer"));

		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		
		progressBar = new ProgressBar(composite, SWT.HORIZONTAL);
		progressBar.setLayoutData(gridData);
		// A maximum of 10, with msgSend setting 5 and both final states setting 10, gives three
		// visible stages: empty, half and full.
		progressBar.setMaximum(10);
		progressBar.setSelection(0);
		
		status = new Label(composite,SWT.SHADOW_IN|SWT.LEFT);
		
		composite.pack();
		setControl(composite);
	}
	
	void msgSend() {
		// Only the bar is checked for disposal, so this update is skipped if the bar is already
		// gone.
		if (!progressBar.isDisposed())
			progressBar.setSelection(5);
	}
	
	void writeLog(String logMessage) {
		// Appends after the existing text, giving each message its own line.
		logArea.append(logMessage + "\n");
	}
	
	void setFailed(Attributes attr) {
		if (!progressBar.isDisposed())
			progressBar.setSelection(10);
		
		StringBuilder resp = new StringBuilder();
		resp.append(Messages.getString("ImportExportWizard.ImportExportFailedServerResponse")).append("\r\n"); //$NON-NLS-1$
		// Each response attribute becomes one tab-indented line. For example, an attribute code
		// with value 7 gives a tab, then "code = 7", then CRLF.
		for (int i = 0; i < attr.getLength(); i++) {
			resp.append("\t").append(attr.getQName(i)).append(" = ").append(attr.getValue(i)).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		
		writeLog(resp.toString());
		// Dark red. A new Color is made on each call and released with the status label through
		// disposeWith.
		Color failedColor = new Color(null, 150, 0, 0);
		status.setForeground(failedColor);
		disposeWith(status, failedColor);
		status.setText(Messages.getString("ImportExportWizard.ImportExportFailed"));
		status.pack();
		// The page is marked complete on failure as well as on success.
		setPageComplete(true);
	}
	
	void setFinishedSuccessfully() {
		if (!progressBar.isDisposed())
			progressBar.setSelection(10);
		
		Color successColor = new Color(null, 0, 150, 0);
		status.setForeground(successColor);
		disposeWith(status, successColor);
		status.setText(Messages.getString("ImportExportWizard.ImportExportSuccessful"));
		status.pack();
		setPageComplete(true);
	}
	
	/**
	 * Adds a dispose listener that disposes the resource when the widget goes away, binding the
	 * native resource's lifetime to the widget's.
	 */
	private static void disposeWith(Widget widget, final Resource resource) {
		widget.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				resource.dispose();
			}
		});
	}
}
