/*
 * Builds a modal SWT dialog where the user picks one of three radio options: a +CSQ signal-quality
 * query, a +CGSN IMEI query, or a custom AT command typed by hand. The Send button passes the
 * command to RegisteredServer.sendATCommand. If that call succeeds, the Send button and radio
 * buttons stay disabled until responseReceived is called with the reply attributes. That method
 * fills the signal bar or the IMEI box from the reply, shows the raw answer and re-enables the
 * controls. open() creates every widget and runs its own event loop, so responseReceived depends
 * on open() having created the widgets first; before that, shell and the buttons are still null.
 */
package pl.com.quasavan.visual.device;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.xml.sax.Attributes;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.HexConverter;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;

/**
 * Device AT command dialog.
 */
public class PXATCommandDialog extends Dialog
{
	/**
	 * Button widgets.
	 */
	Button[] btnLocks, btnStatuses;

	/**
	 * Main window.
	 */
	private Shell shell;
	
	/**
	 * Send button widget.
	 */
	private Button buttonSend;

	/** The RegisteredServer object to send AT command to the device using its interface. */ 
	RegisteredServer rs;
	/** Device serial number. */ 
	String serialNo;
	/** Device type. */ 
	String deviceType;
	
	/** Text boxes for the IMEI, the AT command to send (if custom option is selected) and for possible answers. */
	private Text timei, tcommand, tanswer;
	/** Radio button for get gsm range option. */
	private Button gsmRange;
	/** Radio button for get IMEI option. */
	private Button imei;
	/** Radio button for custom AT command option. */
	private Button custom;
	/** Progress bar for the signal power reading. */
	private ProgressBar bar;

	
	/**
	 * Create the dialog.
	 * @param parent a shell which will be the parent of the new instance
	 * @param rs the RegisteredServer object to send AT command to the device using its interface
	 * @param serialNo device serial number
	 * @param deviceType device type
	 */
	public PXATCommandDialog(Shell parent, RegisteredServer rs, String serialNo, String deviceType)
	{
		// Only stores the target device details; no widgets exist until open() is called.
		super(parent);
		
		this.rs = rs;
		this.serialNo = serialNo;
		this.deviceType = deviceType;
		
	}
	
	/**
	 * Create the dialog.
	 * @param parent 
	 * @param style 
	 */
	public PXATCommandDialog(Shell parent, int style, RegisteredServer rs, String serialNo, String deviceType)
	{
		// The style bits are handed to the SWT Dialog base, while open() builds its own shell with
		// fixed DIALOG_TRIM and APPLICATION_MODAL bits.
		super(parent, style);
		
		this.rs = rs;
		this.serialNo = serialNo;
		this.deviceType = deviceType;
	}

	/**
	 * Open the dialog.
	 */
	public void open()
	{
		// ------------------------------------------------------------------------------------
		// Dialog initialization.
		// ------------------------------------------------------------------------------------
		Shell parent = getParent();
		// APPLICATION_MODAL blocks input to the application's other shells while this dialog is
		// open.
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		// The title text carries {0} for the upper-cased device type and {1} for the serial
		// number; the braces are escaped because replaceAll takes a regular expression.
		shell.setText(Messages.getString("PXATCommandDialog.Title").replaceAll("\\{0\\}", deviceType.toUpperCase()).replaceAll("\\{1\\}", serialNo)); //$NON-NLS-1$
		shell.setImage(ImageProducer.getImage(shell.getDisplay(), "res/at_dev.png"));
		
		// ------------------------------------------------------------------------------------
		// Dialog layout.
		// ------------------------------------------------------------------------------------
		GridLayout gl = new GridLayout(2, false);
		// The two columns are shared by every row: radio buttons span both, labels sit in the
		// first column and the value widgets in the second.
		gl.marginLeft = 5;
		gl.marginRight = 5;
		gl.marginBottom = 5;
		gl.marginTop = 5;
		shell.setLayout(gl);

		// ------------------------------------------------------------------------------------
		// GET COMMAND BUTTON AND LABEL AREA.
		// ------------------------------------------------------------------------------------
		GridData gd1 = new GridData();
		gd1.horizontalAlignment = SWT.BEGINNING;
		gd1.verticalAlignment = SWT.FILL;
		gd1.grabExcessHorizontalSpace = true;
		gd1.horizontalSpan = 2;
		gd1.widthHint = 200;
		//----------------------------------------------------------
		gsmRange = new Button(shell, SWT.RADIO);
		gsmRange.setText(Messages.getString("PXATCommandDialog.GetGSMRange")); //$NON-NLS-1$
		gsmRange.setLayoutData(gd1);
		// The signal option starts selected, which matches the IMEI, command and answer boxes
		// being created disabled further down.
		gsmRange.setSelection(true);
		// The handler uses timei, tcommand and tanswer, which are created later in this method;
		// they are assigned before the shell opens, so no selection event can arrive while they
		// are null.
		gsmRange.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetDefaultSelected(SelectionEvent event) { widgetSelected(event); }
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				// SWT sends a Selection event to a radio button both when it gains and when it
				// loses selection, so getSelection() restricts the handler to the newly chosen
				// option.
				if (gsmRange.getSelection())
				{
					timei.setEnabled(false);
					tcommand.setEnabled(false);
					tanswer.setEnabled(false);
				}
			}});

		GridData gd2 = new GridData();
		gd2.horizontalAlignment = SWT.END;
		gd2.verticalAlignment = SWT.FILL;
		gd2.grabExcessHorizontalSpace = true;
		//----------------------------------------------------------
		Label l1 = new Label(shell, SWT.NONE);
		l1.setText(Messages.getString("PXATCommandDialog.GSMRange")); //$NON-NLS-1$
		l1.setLayoutData(gd2);

		GridData gd3 = new GridData();
		gd3.horizontalAlignment = SWT.FILL;
		gd3.verticalAlignment = SWT.FILL;
		gd3.grabExcessHorizontalSpace = true;
		//----------------------------------------------------------
		bar = new ProgressBar(shell, SWT.SMOOTH);
		// The bar works in percent (0 to 100); responseReceived scales the raw 0 to 31 signal
		// reading onto this range.
		bar.setBounds(10, 10, 200, 32);
		bar.setMinimum(0);
		bar.setMaximum(100);
		bar.setLayoutData(gd3);
		
	    
		// ------------------------------------------------------------------------------------
		// GET COMMAND LABEL AND BUTTON AREA.
		// ------------------------------------------------------------------------------------
		gd1 = new GridData();
		gd1.horizontalAlignment = SWT.BEGINNING;
		gd1.verticalAlignment = SWT.FILL;
		gd1.grabExcessHorizontalSpace = true;
		gd1.horizontalSpan = 2;
		gd1.widthHint = 100;
		//----------------------------------------------------------
		imei = new Button(shell, SWT.RADIO);
		imei.setText(Messages.getString("PXATCommandDialog.GetIMEI")); //$NON-NLS-1$
		imei.setLayoutData(gd1);
		imei.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetDefaultSelected(SelectionEvent event) { widgetSelected(event); }
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				if (imei.getSelection())
				{
					timei.setEnabled(true);
					// The old IMEI is cleared so a stale value is not shown as the answer to the
					// next query.
					timei.setText("");
					tcommand.setEnabled(false);
					tanswer.setEnabled(false);
				}
			}});

		gd2 = new GridData();
		gd2.horizontalAlignment = SWT.END;
		gd2.verticalAlignment = SWT.FILL;
		gd2.grabExcessHorizontalSpace = true;
		//----------------------------------------------------------
		Label l2 = new Label(shell, SWT.NONE);
		l2.setText(Messages.getString("PXATCommandDialog.IMEI")); //$NON-NLS-1$
		l2.setLayoutData(gd2);

		gd3 = new GridData();
		gd3.horizontalAlignment = SWT.FILL;
		gd3.verticalAlignment = SWT.FILL;
		gd3.grabExcessHorizontalSpace = true;
		gd3.widthHint = 200;
		//----------------------------------------------------------
		timei = new Text(shell, SWT.READ_ONLY | SWT.BORDER);
		timei.setLayoutData(gd3);
		timei.setEnabled(false);


		// ------------------------------------------------------------------------------------
		// COMMAND BUTTON AND LABEL AREA.
		// ------------------------------------------------------------------------------------
		gd1 = new GridData();
		gd1.horizontalAlignment = SWT.BEGINNING;
		gd1.verticalAlignment = SWT.FILL;
		gd1.grabExcessHorizontalSpace = true;
		gd1.horizontalSpan = 2;
		gd1.widthHint = 150;
		//----------------------------------------------------------
		custom = new Button(shell, SWT.RADIO);
		custom.setText(Messages.getString("PXATCommandDialog.SendCustom")); //$NON-NLS-1$
		custom.setLayoutData(gd1);
		custom.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetDefaultSelected(SelectionEvent event) { widgetSelected(event); }
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				if (custom.getSelection())
				{
					timei.setEnabled(false);
					// Only the custom option lets the user type a command; tanswer is enabled for
					// display but stays read-only.
					tcommand.setEnabled(true);
					tanswer.setEnabled(true);
					tcommand.setText("");
					tanswer.setText("");
				}
			}});

		gd2 = new GridData();
		gd2.horizontalAlignment = SWT.END;
		gd2.verticalAlignment = SWT.FILL;
		gd2.grabExcessHorizontalSpace = true;
		//----------------------------------------------------------
		Label l3 = new Label(shell, SWT.NONE);
		l3.setText(Messages.getString("PXATCommandDialog.Command")); //$NON-NLS-1$
		l3.setLayoutData(gd2);

		gd3 = new GridData();
		gd3.horizontalAlignment = SWT.FILL;
		gd3.verticalAlignment = SWT.FILL;
		gd3.grabExcessHorizontalSpace = true;
		//----------------------------------------------------------
		tcommand = new Text(shell, SWT.BORDER);
		tcommand.setEnabled(false);
		tcommand.setLayoutData(gd3);
		

		// ------------------------------------------------------------------------------------
		// ANSWER AREA.
		// ------------------------------------------------------------------------------------
		gd2 = new GridData();
		gd2.horizontalAlignment = SWT.END;
		gd2.verticalAlignment = SWT.FILL;
		gd2.grabExcessHorizontalSpace = true;
		//----------------------------------------------------------
		Label l4 = new Label(shell, SWT.NONE);
		l4.setText(Messages.getString("Common.Answer")); //$NON-NLS-1$
		l4.setLayoutData(gd2);

		gd3 = new GridData();
		gd3.horizontalAlignment = SWT.FILL;
		gd3.verticalAlignment = SWT.FILL;
		gd3.grabExcessHorizontalSpace = true;
		gd3.heightHint = 40;
		gd3.widthHint = 90;
		//----------------------------------------------------------
		tanswer = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER);
		tanswer.setEnabled(false);
		tanswer.setLayoutData(gd3);
		
		// ------------------------------------------------------------------------------------
		// CANCEL AREA.
		// ------------------------------------------------------------------------------------
		GridData gd4 = new GridData();
		gd4.horizontalAlignment = GridData.CENTER;
		gd4.verticalAlignment = SWT.FILL;
		gd4.grabExcessHorizontalSpace = true;
		gd4.widthHint = 100;
		//----------------------------------------------------------
		Composite c = new Composite(shell, SWT.NONE);
		// Two equal-width columns place Send and Close side by side, and gd5 makes this row span
		// both shell columns.
		c.setLayout(new GridLayout(2, true));
		GridData gd5 = new GridData();
		gd5.horizontalAlignment = SWT.FILL;
		gd5.verticalAlignment = SWT.FILL;
		gd5.grabExcessHorizontalSpace = true;
		gd5.horizontalSpan = 2;
		gd5.widthHint = 300;
		c.setLayoutData(gd5);
		
		buttonSend = new Button(c, SWT.PUSH);
		buttonSend.setText(Messages.getString("PXATCommandDialog.SendCommand")); //$NON-NLS-1$
		buttonSend.setLayoutData(gd4);

		buttonSend.addListener (SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				// The radio buttons decide the command: signal query first, then IMEI query,
				// otherwise the user's custom text taken as typed.
				String data = "";
				if (gsmRange.getSelection())
					data = "AT+CSQ";
				else
					if (imei.getSelection())
						data = "AT+CGSN";
					else
						data = tcommand.getText();
				// Send AT command to the device.
				if (!rs.sendATCommand(serialNo, deviceType, "0x"+HexConverter.binToHex(data), true)) return;
				// After a successful send, the title switches to the sending text, the options and
				// Send are locked, and old results are cleared until responseReceived re-enables
				// them.
				shell.setText(Messages.getString("PXATCommandDialog.TitleSend").replaceAll("\\{0\\}", deviceType.toUpperCase()).replaceAll("\\{1\\}", serialNo)); //$NON-NLS-1$
				buttonSend.setEnabled(false);
				gsmRange.setEnabled(false);
				imei.setEnabled(false);
				custom.setEnabled(false);
				bar.setSelection(0);
				tanswer.setText("");
				timei.setText("");
			}
		});

		gd4 = new GridData();
		gd4.horizontalAlignment = GridData.CENTER;
		gd4.verticalAlignment = SWT.FILL;
		gd4.grabExcessHorizontalSpace = true;
		gd4.widthHint = 100;
		//----------------------------------------------------------
		Button buttonCancel = new Button(c, SWT.PUSH);
		buttonCancel.setText(Messages.getString("Common.Close")); //$NON-NLS-1$
		buttonCancel.setLayoutData(gd4);

		buttonCancel.addListener (SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				// Disposing the shell also ends the event loop at the end of open(), which then
				// returns.
				shell.dispose();
			}
		});

		// ------------------------------------------------------------------------------------
		// Listener to block ESC key from dismissing the dialog.
		// ------------------------------------------------------------------------------------
		shell.addListener(SWT.Traverse, new Listener()
		{
			public void handleEvent(Event event)
			{
				// Only Escape traversal is cancelled; Tab and other traversals go ahead normally.
				if (event.detail==SWT.TRAVERSE_ESCAPE)
					event.doit=false;
			}
		});

		// ------------------------------------------------------------------------------------
		// Start the dialog with center location relative to the parent dialog/frame.
		// ------------------------------------------------------------------------------------
		shell.pack();

		// Centres the packed dialog over the parent, e.g. parent x=100 width=800 and dialog
		// width=300 give locationX=(800-300)/2+100=350.
		Rectangle parentSize = parent.getBounds();
		Rectangle mySize = shell.getBounds();

		int locationX;
		int locationY;
		
		locationX = (parentSize.width-mySize.width)/2+parentSize.x;
		locationY = (parentSize.height-mySize.height)/2+parentSize.y;
		
		//-------------------------------------------------------
	   	// Find if the computed location fits the screen. If not, try to fix it.
	   	//-------------------------------------------------------
		int maxH; //Wysokość najwyżej położonego punktu aktywnego obszaru ekranu.
		// Only the vertical position is clamped, against the primary monitor height; e.g. parent
		// y=0 height=200 and dialog height=400 give -100, which becomes 0.
		maxH = shell.getDisplay().getPrimaryMonitor().getBounds().height;
		if (locationY>maxH) locationY=maxH;
		
		if (locationY<0) locationY=0;
		
		shell.setLocation(new Point(locationX, locationY));
		shell.open();

		// A local event loop makes open() block its caller until the dialog is closed.
		Display display = parent.getDisplay();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
	
	/**
	 * Show the AT command response in the text box.
	 * @param attributes 
	 */
	public void responseReceived(Attributes attributes)
	{
		// status may be missing, in which case an empty string fills the {2} placeholder of the
		// title.
		String status=attributes.getValue("status"); //$NON-NLS-1$
		shell.setText(Messages.getString("PXATCommandDialog.TitleStatus").replaceAll("\\{0\\}", deviceType.toUpperCase()).replaceAll("\\{1\\}", serialNo).replaceAll("\\{2\\}", status==null?"":status)); //$NON-NLS-1$
		
		String resp = attributes.getValue("ATResponse");
		if (resp!=null)
		{
			if (gsmRange.getSelection())
			{
				// The reply is only parsed for a signal value when it contains the "+CSQ: "
				// marker.
				int pos = resp.indexOf("+CSQ: ");
				if (pos>=0)
				{
					// Splitting on whitespace and commas turns "+CSQ: 18,99" into "+CSQ:", "18",
					// "99", so the token after the marker is the signal reading.
					String parts[] = resp.split("[\\s,]");
					for (int i=0; i<parts.length; i++)
						if (parts[i].equalsIgnoreCase("+CSQ:"))
						{
							// Guards against the marker being the last token, which leaves the bar
							// unchanged.
							if (i<parts.length-1)
							{
								// Integer.valueOf throws NumberFormatException on a non-numeric
								// token, and the re-enabling steps at the end of this method are
								// then not reached.
								int signal = Integer.valueOf(parts[i+1]);
								// 99 is the "not known" value of a +CSQ reply and is shown as an
								// empty bar; the valid range is 0 to 31, scaled with integer
								// division, e.g. 18*100/31 = 58.
								if (signal==99) signal = 0;
								bar.setSelection(signal*100/31);
							}
							// Stops at the first marker found, whether or not a value followed it.
							break;
						}
				}
			}
				else
			if (imei.getSelection())
			{
				// The IMEI is taken as the first non-empty token; leading line breaks in the reply
				// produce empty strings after the split, and those are skipped.
				String parts[] = resp.split("\\s");
				for (int i=0; i<parts.length; i++)
					if (parts[i].length()>0)
					{
						timei.setText(parts[i]);
						break;
					}
			}

			// The raw reply is shown for every option, including custom commands, whenever
			// ATResponse is present.
			tanswer.setText(resp);
		}

		// Controls are re-enabled even when the reply has no ATResponse, undoing the lock applied
		// after a successful send.
		buttonSend.setEnabled(true);
		gsmRange.setEnabled(true);
		imei.setEnabled(true);
		custom.setEnabled(true);
	}
}
