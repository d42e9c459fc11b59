/*
 * Shows the progress of adding a schema, or of changing one, as a wizard page with a bold title, a
 * read-only log, a progress bar out of 10 and a coloured status line. After createControl has
 * built the widgets, the caller reports each step: msgSend moves the bar to half, then setFailed
 * or setFinishedSuccessfully fills it and writes the outcome. Whether schemaName is null selects
 * the "adding" or "modification" messages throughout. The page becomes complete only on success,
 * so Finish stays disabled after a failure.
 */
package pl.com.quasavan.visual.wizard.schema;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.xml.sax.Attributes;

import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;

class SchemaProgressPage extends WizardPage {

	private ProgressBar progressBar;
	private StyledText logArea;
	private Label status;
	/**
	 * Null means adding mode; only the one-argument constructor sets it.
	 */
	private String schemaName;
	private String pageTitle;
	/**
	 * The page owns this colour: setStatusColor disposes the previous one when replacing it, and
	 * the status label's dispose listener frees the last one.
	 */
	private Color statusColor;

	SchemaProgressPage() {
		super(Messages.getString("Wizard.AddingProgress")); //$NON-NLS-1$
		setTitle(Messages.getString("AddNewSchemaWizard.AddingSchema")); //$NON-NLS-1$
		setImageDescriptor(ImageDescriptor.createFromImage(ImageProducer.getImage(Display.getDefault(),
				"res/schemat64x50v2.png"))); //$NON-NLS-1$
		setPageComplete(false);
		pageTitle = Messages.getString("AddNewSchemaWizard.AddingProgressTitle");
	}

	SchemaProgressPage(String schemaName) {
		super(Messages.getString("AddNewSchemaWizard.ModificationProgress")); //$NON-NLS-1$
		setTitle(Messages.getString("AddNewSchemaWizard.ModificationSchema")); //$NON-NLS-1$
		setImageDescriptor(ImageDescriptor.createFromImage(ImageProducer.getImage(Display.getDefault(),
				"res/schemat64x50v2.png"))); //$NON-NLS-1$
		setPageComplete(false);
		this.schemaName = schemaName;
		// The "{0}" placeholder in the localized title is replaced with the schema name.
		pageTitle = Messages.getString("AddNewSchemaWizard.ModificationProgressTitle").replace("{0}", schemaName);
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, true);
		container.setLayout(layout);

		GridData layoutData = new GridData();
		layoutData.horizontalAlignment = GridData.FILL;
		layoutData.verticalAlignment = GridData.FILL;
		layoutData.grabExcessHorizontalSpace = true;
		Label pageTitleLabel = new Label(container, SWT.LEFT | SWT.SINGLE);
		// A Font is a native resource that garbage collection does not release, so the dispose
		// listener below frees it together with the title label.
		final Font titleFont = new Font(null, "Arial", 15, SWT.BOLD);
		pageTitleLabel.setFont(titleFont);
		pageTitleLabel.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				titleFont.dispose();
			}
		});
		pageTitleLabel.setText(pageTitle);
		pageTitleLabel.pack();

		layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.horizontalAlignment = GridData.FILL;
		layoutData.verticalAlignment = GridData.FILL;
		layoutData.grabExcessHorizontalSpace = true;
		layoutData.grabExcessVerticalSpace = true;
		layoutData.horizontalSpan = 1;
		logArea = new StyledText(container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		logArea.setEditable(false);
		logArea.setLayoutData(layoutData);
		logArea.append(Messages.getString("AddNewSchemaWizard.PreparingCommand") + "\n");

		layoutData = new GridData();
		layoutData.horizontalAlignment = GridData.FILL;
		layoutData.verticalAlignment = GridData.FILL;
		layoutData.grabExcessHorizontalSpace = true;
		progressBar = new ProgressBar(container, SWT.HORIZONTAL);
		progressBar.setLayoutData(layoutData);
		// A maximum of 10 makes msgSend's 5 show half and the final 10 show a full bar.
		progressBar.setMaximum(10);
		progressBar.setSelection(0);

		status = new Label(container, SWT.LEFT | SWT.SINGLE);
		status.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (statusColor != null)
					statusColor.dispose();
			}
		});

		container.pack();
		setControl(container);
	}

	/**
	 * Only the progress bar is checked for disposal; the log is appended to directly.
	 */
	void msgSend() {
		if (!progressBar.isDisposed())
			progressBar.setSelection(5);
		logArea.append(Messages.getString("AddNewSchemaWizard.CommandSendWaitingForServer") + "\n");
		logArea.append(Messages.getString("Wizard.WaitingForServer") + "\n");
	}

	void setFailed(Attributes attr) {
		if (!progressBar.isDisposed())
			progressBar.setSelection(10);

		StringBuilder str = new StringBuilder();
		if (schemaName == null)
			str.append(Messages.getString("AddNewSchemaWizard.AddingFailedServerResponse")).append("\r\n");
		else
			str.append(Messages.getString("AddNewSchemaWizard.ModificationFailedServerResponse")).append("\r\n");
		// Dumps each attribute of the server's response as an indented line; an attribute x with
		// value 1 becomes a tab, then "x = 1" and CRLF.
		for (int i = 0; i < attr.getLength(); i++) {
			str.append("\t").append(attr.getQName(i)).append(" = ").append(attr.getValue(i)).append("\r\n");
		}
		logArea.append(str.toString());
		// Dark red marks failure; the page stays incomplete.
		setStatusColor(150, 0, 0);
		if (schemaName == null)
			status.setText(Messages.getString("AddNewSchemaWizard.AddingFailedTitle"));
		else
			status.setText(Messages.getString("AddNewSchemaWizard.ModificationFailedTitle"));
		// Packing resizes the label to fit its new text.
		status.pack();
	}

	void setFinishedSuccessfully() {
		// Dark green marks success.
		setStatusColor(0, 150, 0);
		if (!progressBar.isDisposed())
			progressBar.setSelection(10);
		if (schemaName == null) {
			status.setText(Messages.getString("AddNewSchemaWizard.AddingSuccessful"));
			logArea.append(Messages.getString("AddNewSchemaWizard.AddingSuccessful") + "\n");
		} else {
			status.setText(Messages.getString("AddNewSchemaWizard.ModificationSuccessful"));
			logArea.append(Messages.getString("AddNewSchemaWizard.ModificationSuccessful") + "\n");
		}
		status.pack();
		setPageComplete(true);
	}

	private void setStatusColor(int red, int green, int blue) {
		Color old = statusColor;
		// The new colour is applied before the old one is disposed, so the label never holds a
		// disposed colour.
		statusColor = new Color(null, red, green, blue);
		status.setForeground(statusColor);
		if (old != null)
			old.dispose();
	}
}
