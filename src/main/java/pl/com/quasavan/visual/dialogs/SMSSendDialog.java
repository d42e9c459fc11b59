/*
 * Shows an application-modal form for choosing a working GSM or SMSC connector, entering a phone
 * number and typing a message, and returns the user's choice through the public fields. The
 * constructor seeds the fields. open() builds the widgets and attaches Modify listeners that copy
 * each widget's text back into src, phone and msg. It then runs its own event loop until OK or
 * Cancel disposes the shell. Cancel nulls phone and msg, and that is how open() tells the caller
 * the dialog was cancelled.
 */
package pl.com.quasavan.visual.dialogs;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import pl.com.quasavan.logic.ConnectorsChartData;
import pl.com.quasavan.logic.SingleConnectorData;
import pl.com.quasavan.tools.Messages;

public class SMSSendDialog extends Dialog {
	
	/**
	 * Read by the caller after open() returns. It is null after Cancel; otherwise it holds the
	 * last text typed in the number field.
	 */
	public String phone;
	public String msg;
	/**
	 * Connector name. It starts as the constructor's value and changes only when the combo is
	 * modified.
	 */
	public String src;
	private ConnectorsChartData conData;
	
	/**
	 * Null arguments become empty strings, so open() can call length() and setText() on them
	 * without checks.
	 */
	public SMSSendDialog(Shell parent, String con, String tel, String msg, ConnectorsChartData conData) {
	    super(parent);
	    this.phone = (tel == null) ? "" : tel;
	    this.src = (con == null) ? "" : con;
	    this.msg = (msg == null) ? "" : msg;
	    this.conData = conData;
	}

	public boolean open() {
	    Shell parent = getParent();
	    final Shell shell = new Shell(parent, SWT.BORDER | SWT.TITLE | SWT.APPLICATION_MODAL);
	    
	    shell.setText( Messages.getString("SMSSendDialog.Title") );
	    shell.setLayout(new GridLayout(2, false));
	    
	    Label label0 = new Label(shell, SWT.NONE);
	    label0.setText( Messages.getString("SMSSendDialog.ChooseConnector") );
	    label0.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
	    
	    final Combo con = new Combo(shell, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
	    // Arrays.sort uses natural ordering, so the map values must be mutually comparable. Only
	    // connectors whose state is WORKING and whose type is GSM or SMSC, both compared
	    // case-insensitively, are offered.
	    Object[] samples = conData.getConnectorsSamples().values().toArray();
	    Arrays.sort(samples);
	    for( Object sample : samples ) {
	    	SingleConnectorData dt = (SingleConnectorData)sample;
	    	if( "WORKING".equalsIgnoreCase( dt.getState() ) ) {
	    		if( "GSM".equalsIgnoreCase( dt.getType() ) || "SMSC".equalsIgnoreCase( dt.getType() ) ) {
	    			con.add( dt.getName() );
	    		}
	    	}
	    }
	    GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
	    gd.widthHint = 200;
	    con.setLayoutData(gd);
	    // This runs before the combo's Modify listener is attached, so src keeps the passed value
	    // until the user picks another entry.
	    con.setText(this.src);
	    
	    Label label1 = new Label(shell, SWT.NONE);
	    label1.setText( Messages.getString("SMSSendDialog.EnterPhoneNumber") );
	    label1.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
	    
	    final Text number = new Text(shell, SWT.BORDER | SWT.SINGLE);
	    gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
	    gd.widthHint = 200;
	    number.setLayoutData(gd);
	    number.setText(phone);
	    
	    Label label2 = new Label(shell, SWT.NONE);
	    label2.setText( Messages.getString("SMSSendDialog.EnterMessage") );  
	    label2.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
	    
	    final Text sms = new Text(shell, SWT.BORDER | SWT.MULTI);
	    gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
	    gd.widthHint = 200;
	    gd.heightHint = 80;
	    sms.setLayoutData(gd);
	    
	    gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
	    gd.widthHint = 50;
	    
	    final Button buttonOK = new Button(shell, SWT.PUSH );
	    buttonOK.setText( Messages.getString("Common.OK") );
	    buttonOK.setLayoutData(gd);
	    // OK starts enabled only when a phone number was passed in; the number field's listener
	    // keeps it in sync afterwards.
	    buttonOK.setEnabled( phone.length() > 0 );

	    final Button buttonCancel = new Button(shell, SWT.PUSH);
	    buttonCancel.setText( Messages.getString("Common.Cancel") );
	    buttonCancel.setLayoutData(gd);
	    
	    number.addListener(SWT.Modify, new Listener() {

			public void handleEvent(Event event) {
				try {
					phone = number.getText();
				    buttonOK.setEnabled( phone.length() > 0 );
				} catch (Exception e) {
					buttonOK.setEnabled( false );
				}
			}
	    	
	    });
	    
	    con.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				try {
					src = con.getText();
				} catch (Exception e) {
					buttonOK.setEnabled( false );
				}
			}
	    });
	    
	    sms.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				try {
					msg = sms.getText();
					// The title template's {0} placeholder is replaced by the message length; for
					// example, a 12-character message puts 12 in the title.
					shell.setText( Messages.getString("SMSSendDialog.TitleMsgChanged")
							.replaceAll("\\{0}", String.valueOf(msg.length())) );
				} catch (Exception e) {
					buttonOK.setEnabled( false );
				}
			}
	    });
	    
	    // Unlike the other fields, this is set after the sms listener is registered, so the
	    // initial message also passes through the listener that updates msg and the title's
	    // character count.
	    sms.setText(msg);
	 
	    buttonOK.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				shell.dispose();
			}
	    });
	    
	    buttonCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Nulling phone makes open() return false, and msg is nulled too so the caller
				// gets no message text.
				SMSSendDialog.this.msg = phone = null;
				shell.dispose();
			}
	    });
	    
		// Escape must not close the dialog
		shell.addListener (SWT.Traverse, new Listener () {
			public void handleEvent (Event event) {
				switch (event.detail) {
					case SWT.TRAVERSE_ESCAPE: {
						event.doit = false;
					}
				}
			}
		});
	 
	    shell.pack();
	    
	    Rectangle parentSize = parent.getBounds();
	    Rectangle mySize = shell.getBounds();
	 
	    int locationX, locationY;
	    // Centres the dialog over the parent; for example, an 800x600 parent at (100,50) and a
	    // 300x200 dialog give the location (350,250).
	    locationX = (parentSize.width - mySize.width)/2 + parentSize.x;
	    locationY = (parentSize.height - mySize.height)/2 + parentSize.y;
	 
	    shell.setLocation(new Point(locationX, locationY));
	    shell.open();
	    Display display = parent.getDisplay();
	    // Blocks the caller while still dispatching UI events, until OK or Cancel disposes the
	    // shell.
	    while (!shell.isDisposed()) {
		      if (!display.readAndDispatch()) display.sleep();
	    }
	    return (phone != null);
	}
}
