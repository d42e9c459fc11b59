/*
 * Shows how an add or edit device command is progressing: a title, a read-only log, a progress bar
 * from 0 to 10 and a status label. A null serial (the no-argument constructor) means add mode, and
 * a serial means modification mode. That choice sets the wording that setFailed and
 * setFinishedSuccessfully use. createControl must run first, because msgSend and the outcome
 * methods write to the log and status it creates. After that, msgSend moves the bar to 5 and
 * either outcome method moves it to 10. The page starts incomplete and becomes complete only when
 * an outcome is reported.
 */
package pl.com.quasavan.visual.wizard.device;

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

/**
 * The Class ProgressPage.
 */
class ProgressPage extends WizardPage {

	/** The progress bar. */
	private ProgressBar progressBar;

	/** The log area. */
	private StyledText logArea;

	/** The status. */
	private Label status;

	private String serial;

	private String pageTitle;

	/**
	 * Instantiates a new progress page.
	 */
	ProgressPage() {
		super(Messages.getString("Wizard.AddingProgress"));
		setTitle(Messages.getString("AddNewDeviceWizard.AddingDeviceStep"));
		setImageDescriptor(
				ImageDescriptor.createFromImage(ImageProducer.getImage(Display.getDefault(), "res/ebs_logo_tiny.png")));
		// While this page is incomplete the wizard cannot finish, because JFace's default
		// canFinish needs every page complete.
		setPageComplete(false);
		pageTitle = Messages.getString("AddNewDeviceWizard.AddingProgressTitle");
	}

	/**
	 * Instantiates a new progress page.
	 *
	 * @param deviceSerialNumber the serial number of modified device
	 * @param deviceType         the type of modified device
	 */
	ProgressPage(final String deviceSerialNumber, final String deviceType) {
		super(Messages.getString("AddNewDeviceWizard.ModificationProgress"));
		setTitle(Messages.getString("AddNewDeviceWizard.ModificationDeviceStep"));
		setDescription(Messages.getString("AddNewDeviceWizard.Device") + ": " + deviceType.toUpperCase() + "  S/N: "
				+ deviceSerialNumber);
		setImageDescriptor(
				ImageDescriptor.createFromImage(ImageProducer.getImage(Display.getDefault(), "res/ebs_logo_tiny.png")));
		setPageComplete(false);
		serial = deviceSerialNumber;
		// Fills the {0} and {1} placeholders in the message template with the device type and
		// serial.
		pageTitle = Messages.getString("AddNewDeviceWizard.ModificationProgressTitle").replaceAll("\\{0}", deviceType).replaceAll("\\{1}", deviceSerialNumber);
	}

	/**
	 * Creates the control.
	 *
	 * @param parent the parent
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, true));

		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		
		Label pageTitleLabel = new Label(composite, SWT.LEFT | SWT.SINGLE);
		// SWT fonts hold native resources that garbage collection does not free, so the font is
		// disposed together with the label.
		final Font titleFont = new Font(null, "Arial", 15, SWT.BOLD); //$NON-NLS-1$
		pageTitleLabel.setFont(titleFont);
		pageTitleLabel.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				titleFont.dispose();
			}
		});
		pageTitleLabel.setText(pageTitle);
		pageTitleLabel.pack();

		data = new GridData(GridData.FILL_BOTH);
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.horizontalSpan = 1;

		logArea = new StyledText(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		logArea.setEditable(false);
		logArea.setLayoutData(data);

		logArea.append(Messages.getString("AddNewSchemaWizard.PreparingCommand") + "\n");

		data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		progressBar = new ProgressBar(composite, SWT.HORIZONTAL);
		progressBar.setLayoutData(data);
		// The bar uses three points: 0 before sending, 5 after msgSend and 10 once an outcome is
		// known.
		progressBar.setMaximum(10);
		progressBar.setSelection(0);

		status = new Label(composite, SWT.LEFT | SWT.SINGLE);
		status.setText(Messages.getString("AddNewDeviceWizard.PreparingCommand"));

		composite.pack();
		setControl(composite);
	}

	/**
	 * Msg send.
	 */
	void msgSend() {
		// The bar is checked for disposal before use, in case the wizard UI was closed before the
		// reply arrived.
		if (!progressBar.isDisposed())
			progressBar.setSelection(5);
		logArea.append(Messages.getString("AddNewDeviceWizard.CommandSendWaitingForAnswer") + "\n");
		logArea.append(Messages.getString("Wizard.WaitingForServer") + "\n");
	}

	/**
	 * Sets the failed.
	 *
	 * @param attr the new failed
	 */
	void setFailed(Attributes attr) {
		if (!progressBar.isDisposed())
			progressBar.setSelection(10);

		StringBuilder response = new StringBuilder();
		// A null serial means add mode, so the adding message is used; otherwise the modification
		// message is used.
		if (serial == null) {
			response.append(Messages.getString("AddNewDeviceWizard.AddingFailedResponse"));
		} else {
			response.append(Messages.getString("AddNewDeviceWizard.ModificationFailedResponse"));
		}
		
		response.append("\r\n");
		// Writes each reply attribute as a tab-indented "name = value" line ending in CRLF, so the
		// log shows the full server response.
		for (int i = 0; i < attr.getLength(); i++) {
			response.append("\t").append(attr.getQName(i)).append(" = ").append(attr.getValue(i)).append("\r\n");
		}
		logArea.append(response.toString());

		// Dark red (150, 0, 0) marks failure, and setFinishedSuccessfully uses dark green (0, 150,
		// 0).
		status.setForeground(new Color(null, 150, 0, 0));
		if (serial == null) {
			status.setText(Messages.getString("AddNewDeviceWizard.AddingFailedDesc"));
		} else {
			status.setText(Messages.getString("AddNewDeviceWizard.ModificationFailedDesc"));
		}
		status.pack();
		// Marking the page complete on failure too lets the user close the wizard once an outcome
		// is known.
		setPageComplete(true);
	}

	/**
	 * Sets the finished successfully.
	 */
	void setFinishedSuccessfully() {
		if (!progressBar.isDisposed())
			progressBar.setSelection(10);

		status.setForeground(new Color(null, 0, 150, 0));

		// As in setFailed, the serial picks adding or modification wording, and the same text goes
		// to both the log and the status.
		if (serial == null) {
			logArea.append(Messages.getString("AddNewDeviceWizard.AddingSuccessful") + "\n");
			status.setText(Messages.getString("AddNewDeviceWizard.AddingSuccessful"));
		} else {
			logArea.append(Messages.getString("AddNewDeviceWizard.ModificationSuccessful") + "\n");
			status.setText(Messages.getString("AddNewDeviceWizard.ModificationSuccessful"));
		}
		status.pack();
		setPageComplete(true);
	}

}
