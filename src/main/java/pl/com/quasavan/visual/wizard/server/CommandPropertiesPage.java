/*
 * Builds the wizard page for command settings: a connector name field and a timeout spinner,
 * pre-filled from the given registered server when it holds values. The page is marked complete
 * from the start, so the wizard can move past it without edits. The two widgets are
 * package-visible and exist only after createControl has run.
 */
package pl.com.quasavan.visual.wizard.server;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;

class CommandPropertiesPage extends WizardPage 
{

	Text connector;
	Spinner spinner;
	private RegisteredServer registeredServer;

	/**
	 * registeredServer may be null; createControl then leaves the connector empty and uses the
	 * default timeout of 60.
	 */
	CommandPropertiesPage(RegisteredServer registeredServer) {
		super(Messages.getString("AddNewServerWizard.CommandsProperties"));
		this.registeredServer = registeredServer;
		setTitle(Messages.getString("AddNewServerWizard.CommandsProperties"));
		setDescription(Messages.getString("AddNewServerWizard.PleaseSpecifyCommandsProperties"));
		setImageDescriptor(ImageDescriptor.createFromImage(ImageProducer.getImage(Display.getDefault(), "res/ebs_logo_tiny.png")));
		setPageComplete(true);
	}

	public void createControl(Composite parent) 
	{
		Composite childParent = new Composite(parent, SWT.NONE);
		// Three equal columns: each label takes one cell, and gridData's span of 2 lets the
		// connector field fill the other two.
		GridLayout gridLayout = new GridLayout(3, true);
		childParent.setLayout(gridLayout);
		GridData gridData = null;

		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalSpan = 2;
		Label l0 = new Label(childParent, SWT.LEFT);
		l0.setText(Messages.getString("AddNewServerWizard.ConnectorName"));
		connector = new Text(childParent, SWT.LEFT | SWT.BORDER);
		if(registeredServer != null)
			if(registeredServer.getDefaultCommandConnector() != null)
				connector.setText(registeredServer.getDefaultCommandConnector());
			
		connector.setLayoutData(gridData);
		connector.setToolTipText(Messages.getString("AddNewServerWizard.ConnectorNameTip"));

		Label l1 = new Label(childParent, SWT.LEFT);
		l1.setText(Messages.getString("AddNewServerWizard.CommandTimeout"));//$NON-NLS-1$
		spinner = new Spinner(childParent, SWT.BORDER);
		// The limits are set before the selection because a Spinner clamps setSelection to its
		// current range. With SWT's default maximum of 100, a stored timeout such as 300 would
		// otherwise be cut down.
		spinner.setMinimum(10);
		spinner.setMaximum(99999);

		// A stored timeout of zero or less counts as unset and gives 60. A stored value from 1 to
		// 9 is raised to the minimum of 10 by the clamp.
		if(registeredServer != null && registeredServer.getDefaultCommandTimeout() > 0)
			spinner.setSelection(registeredServer.getDefaultCommandTimeout());
		else
			spinner.setSelection(60);

		spinner.setIncrement(1);
		spinner.pack();
		spinner.setToolTipText(Messages.getString("AddNewServerWizard.CommandTimeoutTip"));
		
		childParent.pack();

		setControl(childParent);
	}
}
