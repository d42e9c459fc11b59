/*
 * Modal dialog that asks for a code to temporarily unlock either a device's firmware update
 * (operation 3) or its configuration (any other operation value). Pressing OK or Enter sends the
 * code, with the device type and serial number, through RegisteredServer, and the dialog stays
 * open. The server's reply must then be passed to responseReceived, on the UI thread and while the
 * shell exists. On success responseReceived sets the flag and disposes the shell; otherwise it
 * shows the error label. open() runs its own event loop until the shell is disposed and returns
 * the flag.
 */
package pl.com.quasavan.visual.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.xml.sax.Attributes;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.Messages;

public class EnterUnlockFirmwareCodeDialog extends Dialog {
	RegisteredServer rs;
	private Shell shell;
	private Button buttonOK;
	private Text pass;
    private String serialNo;
	private String type;
	/**
	 * Set to true only by a success reply in responseReceived, for either operation; open()
	 * returns it.
	 */
	private boolean canProcessFirmwareUpdate;
	private Label errorLabel;
	/**
	 * The value 3 selects the firmware texts, command and reply string; every other value selects
	 * the configuration path.
	 */
	private int currrentOperation;
	
	
	public EnterUnlockFirmwareCodeDialog(Shell parent,RegisteredServer rs, String type,String serialNumber, int currentOperation) {
		super(parent);
		this.rs = rs;
		this.type = type;
		serialNo = serialNumber;
		canProcessFirmwareUpdate = false;
		currrentOperation = currentOperation;
	}

	public boolean open() {
        Shell parent = getParent();
        // The style has no close button, so the shell ends only through Cancel, Escape or a
        // success reply.
        shell = new Shell(parent, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL );
        shell.setText(Messages.getString("AuthenticationDialog.Title")); 
        
        GridLayout gl = new GridLayout(2, false);
        gl.marginLeft = 5;
        gl.marginRight = 5;
        gl.marginBottom = 5;
        gl.marginTop = 5;
        shell.setLayout(gl);
        
		Label label = new Label(shell, SWT.NONE);
		if (currrentOperation == 3){
			label.setText(Messages.getString("DeviceFirmwareBlockedError"));
		}
		else{
			label.setText(Messages.getString("DeviceConfigurationBlockedError"));			
		}
		GridData gd1 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER);
		gd1.horizontalSpan = 2;
		gd1.heightHint = 30;
		label.setLayoutData(gd1);
		
		Label label0 = new Label(shell, SWT.NONE);
		if (currrentOperation == 3){
			label0.setText(Messages.getString("AuthenticationDialog.EnterPassword")); //$NON-NLS-1$
		}
		else{
			label0.setText(Messages.getString("EnterServiceCode")); //$NON-NLS-1$
		}
		label0.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
		pass = new Text(shell, SWT.PASSWORD | SWT.SINGLE | SWT.BORDER);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gd.widthHint = 100;
		pass.setLayoutData(gd);
		
		errorLabel = new Label(shell, SWT.NONE);
		errorLabel.setText(Messages.getString("WrongPasswordError"));
		GridData errorGd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER);
		errorGd.horizontalSpan = 2;
		errorGd.heightHint = 30;
		errorLabel.setLayoutData(errorGd);
		// The color is an OS resource owned by this dialog. The label's Dispose listener frees it
		// when the shell and its children are disposed.
		final Color errorColor = new Color(shell.getDisplay(), 250, 0, 0);
		errorLabel.setForeground(errorColor);
		errorLabel.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				errorColor.dispose();
			}
		});
		// Hidden until responseReceived handles a reply that is not a success.
		errorLabel.setVisible(false);

		gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gd.widthHint = 50;

		buttonOK = new Button(shell, SWT.PUSH);
		buttonOK.setText(Messages.getString("Common.OK")); //$NON-NLS-1$
		buttonOK.setLayoutData(gd);
		// Starts disabled; the Modify listener enables it only while the field is non-empty.
		buttonOK.setEnabled(false);
		
		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText(Messages.getString("Common.Cancel")); //$NON-NLS-1$
		GridData cancelGd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		cancelGd.widthHint = 50;
		buttonCancel.setLayoutData(cancelGd);
		
		pass.addListener(SWT.Modify, new Listener() {

			public void handleEvent(Event event) {
				buttonOK.setEnabled(pass.getText().length() > 0);					
			}
		});
		
		pass.addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event event) {
				// Character 13 is carriage return, so pressing Enter in the field sends the same
				// request as OK.
				if(event.character == 13){
					if (currrentOperation == 3){
						rs.sendTemporaryUnlockFirmware(type, serialNo, pass.getText());
					}
					else{
						rs.sendTemporaryUnlockConfig(type, serialNo, pass.getText());						
					}
				}
			}
		});
		
		// Sending does not close the dialog; the outcome arrives later through responseReceived.
		buttonOK.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (currrentOperation == 3){
					rs.sendTemporaryUnlockFirmware(type, serialNo, pass.getText());
				}
				else{
					rs.sendTemporaryUnlockConfig(type, serialNo, pass.getText());						
				}
			}
		}
		);
		
		
		buttonCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
					shell.dispose();
				}
			}
		);
		
		shell.addListener(SWT.Traverse, new Listener() {
	        public void handleEvent(Event event) {
	            switch (event.detail) {
	            // Leaving doit true lets SWT close the shell on Escape, so open() returns false.
	            case SWT.TRAVERSE_ESCAPE: 
	            	event.doit = true;
	                break;
	            }
	        }
	    });
		
		shell.pack();
		
		Rectangle parentSize = parent.getBounds();
		Rectangle mySize = shell.getBounds();

		int locationX = (parentSize.width - mySize.width)/2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height)/2 + parentSize.y;
		
		shell.setLocation(new Point(locationX, locationY));
		shell.open();

        Display display = parent.getDisplay();
        
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        // False unless a success reply disposed the shell.
        return canProcessFirmwareUpdate;
    }

	/**
	 * Compares the reply's sendAnyCommandResult with the success string for the current operation.
	 * A match hides the error label, sets the flag and disposes the shell, which ends open()'s
	 * loop. The EPERMISIONS reply, any other value and a missing attribute all show the error and
	 * leave the flag false, so the user can enter another code.
	 */
	public void responseReceived(Attributes attributes) {
		
		if (currrentOperation == 3){
			if (attributes.getValue("sendAnyCommandResult") != null &&
					  attributes.getValue("sendAnyCommandResult").equals("TMPUNLOCKFRMW:EOK")){
					errorLabel.setVisible(false);
					canProcessFirmwareUpdate = true;
					shell.dispose();
			}
			else if(attributes.getValue("sendAnyCommandResult") != null &&
					  attributes.getValue("sendAnyCommandResult").equals("TMPUNLOCKFRMW:EPERMISIONS")){
				errorLabel.setVisible(true);
				canProcessFirmwareUpdate = false;
			}
			else{
				errorLabel.setVisible(true);
				canProcessFirmwareUpdate = false;
			}
		}
		else{
			if (attributes.getValue("sendAnyCommandResult") != null &&
					  attributes.getValue("sendAnyCommandResult").equals("TMPUNLOCKCFG:EOK")){
					errorLabel.setVisible(false);
					canProcessFirmwareUpdate = true;
					shell.dispose();
			}
			else if(attributes.getValue("sendAnyCommandResult") != null &&
					  attributes.getValue("sendAnyCommandResult").equals("TMPUNLOCKCFG:EPERMISIONS")){
				errorLabel.setVisible(true);
				canProcessFirmwareUpdate = false;
			}
			else{
				errorLabel.setVisible(true);
				canProcessFirmwareUpdate = false;
			}
		}
	}
}
