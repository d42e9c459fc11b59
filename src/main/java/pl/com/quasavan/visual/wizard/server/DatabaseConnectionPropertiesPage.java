/*
 * Builds the wizard page for database connection settings: a fixed, disabled database type choice
 * plus host, port, user, password and database name fields. Fields are pre-filled from the
 * server's DBParameters when both exist and are blank otherwise, while the port defaults to 5432.
 * A listener on the port field switches page completion on and off as the typed text is checked.
 * The getters return the raw field text, so they can only be called after createControl has built
 * the widgets.
 */
package pl.com.quasavan.visual.wizard.server;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import pl.com.quasavan.logic.DBParameters;
import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;

class DatabaseConnectionPropertiesPage extends WizardPage 
{
	private RegisteredServer registeredServer; 
		
	private Text host;
	private Text user;
	private Text port;
	private Text pass;
	private Text dbName; 
	
	DatabaseConnectionPropertiesPage(RegisteredServer registeredServer) {
		super(Messages.getString("AddNewServerWizard.DatabaseConnection"));
		this.registeredServer = registeredServer;
		setTitle(Messages.getString("AddNewServerWizard.DatabaseConnection"));
		setDescription(Messages.getString("AddNewServerWizard.PleaseSpecifyDatabaseConnection"));
		setImageDescriptor(ImageDescriptor.createFromImage(ImageProducer.getImage(Display.getDefault(), "res/ebs_logo_tiny.png")));
		setPageComplete(true);				
		
	}

	public void createControl(Composite parent) 
	{
		Composite childParent = new Composite(parent, SWT.NONE);
		// Four columns of unequal width. The first gridData spans three columns with a 150-pixel
		// width hint, so the type combo fills the rest of the first row after its label.
		GridLayout gridLayout = new GridLayout(4, false);
		childParent.setLayout(gridLayout);
		GridData gridData = null;
		
		
		gridData = new GridData();
    gridData.horizontalAlignment = SWT.FILL;
    gridData.verticalAlignment = SWT.FILL;      
    gridData.grabExcessHorizontalSpace = true;
    gridData.widthHint = 150;
    gridData.horizontalSpan = 3;
    
		Label l1 = new Label(childParent, SWT.LEFT);
		l1.setText(Messages.getString("AddNewServerWizard.DatabaseType"));
		// Read-only and disabled with a single entry, so the type is shown but cannot be changed.
		final Combo databaseType = new Combo(childParent, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		databaseType.setToolTipText(Messages.getString("AddNewServerWizard.DatabaseTypeTip"));
		databaseType.setLayoutData(gridData);
		databaseType.add("Postgres SQL 8.x");
		databaseType.setText("Postgres SQL 8.x");
		databaseType.setEnabled(false);
		// This second GridData is set on every text field below and fills one cell. Host and port
		// share one row of four cells, while user and password each pad their rows with two empty
		// labels.
		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
	
   
     	// dbParams is null when there is no server or the server holds no parameters. Each field
     	// then falls back to an empty string, except the port.
     	DBParameters dbParams = registeredServer != null ? registeredServer.getDbParams() : null;
     
		Label l2 = new Label(childParent, SWT.LEFT);
		l2.setText(Messages.getString("AddNewServerWizard.DBHost"));
		host = new Text(childParent, SWT.LEFT | SWT.BORDER);
		host.setText(dbParams != null ? (dbParams.getDb_host() != null ? dbParams.getDb_host() : "") : "");
		host.setLayoutData(gridData);
		host.setFocus();

		Label l3 = new Label(childParent, SWT.LEFT);
		l3.setText(Messages.getString("AddNewServerWizard.DBPort"));
		port = new Text(childParent, SWT.LEFT | SWT.BORDER);
		port.setLayoutData(gridData);
	  // A stored port of 0 counts as unset, so both that case and a missing dbParams show 5432.
	  port.setText(dbParams != null ? (dbParams.getDb_port() != 0 ? String.valueOf(dbParams.getDb_port()) : "5432") : "5432");
		// The listener is attached after the initial text is set, so the pre-filled value is not
		// checked until the user edits the field.
		port.addModifyListener(new ModifyListener() 
		{
			public void modifyText(ModifyEvent e) 
			{
				// Empty text is accepted and clears the error. Otherwise the trimmed text must
				// parse as an integer from 1 to 65535, so "5432" completes the page while "70000",
				// "0" or "54a" shows the error and blocks it.
				if(port.getText().trim().length() > 0)
				{
					try
					{
						int p = Integer.valueOf(port.getText().trim());
						if(p > 0 && p < 65536) {
							setErrorMessage(null);
							setPageComplete(true);
						}
						else							
						{
							setErrorMessage(Messages.getString("AddNewServerWizard.DBPortNotValid"));
							setPageComplete(false);
						}
					}
					catch(NumberFormatException exc)
					{
						setErrorMessage(Messages.getString("AddNewServerWizard.DBPortNotValid"));
						setPageComplete(false);
					}
				}
				else
				{
					setErrorMessage(null);
					setPageComplete(true);
				}
			}
		});
		
		
		Label l4 = new Label(childParent, SWT.LEFT);
		l4.setText(Messages.getString("AddNewServerWizard.DBUserName"));
		user = new Text(childParent, SWT.LEFT | SWT.BORDER);
		user.setLayoutData(gridData);
		user.setText(dbParams != null ? (dbParams.getDb_user() != null ? dbParams.getDb_user() : "") : "");

		// empty cells filling the rest of the grid row
		Label l5 = new Label(childParent, SWT.LEFT);
		Label l6 = new Label(childParent, SWT.LEFT);
		
		Label l7 = new Label(childParent, SWT.LEFT);
		l7.setText(Messages.getString("AddNewServerWizard.DBUserPassword"));
		pass = new Text(childParent, SWT.PASSWORD | SWT.LEFT | SWT.BORDER);
		pass.setLayoutData(gridData);
	  pass.setText(dbParams != null ? (dbParams.getDb_pass() != null ? dbParams.getDb_pass() : "") : "");

		Label l8 = new Label(childParent, SWT.LEFT);
		Label l9 = new Label(childParent, SWT.LEFT);

		Label lA = new Label(childParent, SWT.LEFT);
		lA.setText(Messages.getString("AddNewServerWizard.DBName"));
		dbName = new Text(childParent, SWT.LEFT | SWT.BORDER);
	  dbName.setLayoutData(gridData);
	  dbName.setText(dbParams != null ? (dbParams.getDb_name() != null ? dbParams.getDb_name() : "") : "");

	  childParent.pack();
		setControl(childParent);
	}
	
	/**
	 * Returns the text as typed, untrimmed. Calling it before createControl throws
	 * NullPointerException because the field is still null.
	 */
	String getHost() {
		return host.getText();
	}
	
	String getUser() {
		return user.getText();
	}


	/**
	 * Returns a string, possibly empty, because the listener accepts a blank port field.
	 */
	String getPort() {
		return port.getText();
	}


	String getPass() {
		return pass.getText();
	}


	String getDbName() {
		return dbName.getText();
	} 

}
