/*
 * Lets the user type a text string, sends it as a hex-encoded RS-232 data command to one device
 * through a registered server, and shows the device's reply. open builds the widgets and runs its
 * own event loop until the shell is disposed. Send converts the text with HexConverter and passes
 * it to the server. On success it clears the answer and disables itself. The reply arrives later
 * through responseReceived, which fills the answer field, puts the status in the title and
 * re-enables Send. The title therefore shows the current stage: typed length, sent, or returned
 * status.
 */
package pl.com.quasavan.visual.device.lx;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.xml.sax.Attributes;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.HexConverter;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;

public class LXSendRS232CommandDialog extends Dialog
{

    Button[] btnLocks;
    Button[] btnStatuses;
    private Shell shell;
    private Button buttonSend;
    RegisteredServer rs;
    String serialNo;
    String deviceType;
    private Text tcommand;
    private Text tanswer;
    /**
     * Cap on characters typed into the command field; the send handler also caps the hex string at
     * twice this, 1024 characters.
     */
    public static final int MAX_CHARS = 512;

    public LXSendRS232CommandDialog(Shell parent, RegisteredServer rs, String serialNo, String deviceType)
    {
        super(parent);
        this.rs = rs;
        this.serialNo = serialNo;
        this.deviceType = deviceType;
    }

    public LXSendRS232CommandDialog(Shell parent, int style, RegisteredServer rs, String serialNo, String deviceType)
    {
        super(parent, style);
        this.rs = rs;
        this.serialNo = serialNo;
        this.deviceType = deviceType;
    }

    public void open()
    {

        Shell parent = getParent();
        shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
        // {0} is the device type in upper case and {1} the serial number; every later title update
        // reuses this pattern.
        shell.setText(Messages.getString("LXSendRS232CommandDialog.Title").replaceAll("\\{0\\}", deviceType.toUpperCase()).replaceAll("\\{1\\}", serialNo));
        shell.setImage(ImageProducer.getImage(shell.getDisplay(), "res/at_dev.png"));
        GridLayout gl = new GridLayout(2, false);
        gl.marginLeft = 5;
        gl.marginRight = 5;
        gl.marginBottom = 5;
        gl.marginTop = 5;
        shell.setLayout(gl);

        GridData gd2 = new GridData();
        gd2.horizontalAlignment = SWT.END;
        gd2.verticalAlignment = SWT.FILL;
        Label l3 = new Label(shell, SWT.NONE);
        l3.setText(Messages.getString("LXSendRS232CommandDialog.StringToSend"));
        l3.setLayoutData(gd2);

        GridData gd3 = new GridData();
        gd3.horizontalAlignment = SWT.FILL;
        gd3.verticalAlignment = SWT.FILL;
        gd3.heightHint = 30;
        gd3.widthHint = 190;
        gd3.grabExcessHorizontalSpace = true;

        // Multi-line, so line breaks typed by the user become part of the data sent.
        tcommand = new Text(shell, SWT.MULTI | SWT.BORDER);
        tcommand.setEnabled(true);
        tcommand.setLayoutData(gd3);
        tcommand.setTextLimit(MAX_CHARS);
        tcommand.addModifyListener(new ModifyListener()
        {

            public void modifyText(ModifyEvent arg0)
            {
                // Each edit rewrites the title with the current character count as {2}; for
                // example, typing "AT" shows 2.
                shell.setText(Messages.getString("LXSendRS232CommandDialog.TitleTextChanged").replaceAll("\\{0\\}", deviceType.toUpperCase()).replaceAll("\\{1\\}", serialNo)
                        .replaceAll("\\{2\\}", String.valueOf(tcommand.getText().length())));
            }
        });

        gd2 = new GridData();
        gd2.horizontalAlignment = SWT.END;
        gd2.verticalAlignment = SWT.FILL;
        Label l4 = new Label(shell, SWT.NONE);
        l4.setText(Messages.getString("Common.Answer"));
        l4.setLayoutData(gd2);

        gd3 = new GridData();
        gd3.horizontalAlignment = SWT.FILL;
        gd3.verticalAlignment = SWT.FILL;
        gd3.grabExcessHorizontalSpace = true;
        gd3.heightHint = 30;
        gd3.widthHint = 190;

        // Read-only and disabled, so only responseReceived changes its contents.
        tanswer = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.READ_ONLY);
        tanswer.setEnabled(false);
        tanswer.setLayoutData(gd3);

        GridData gd4 = new GridData();
        gd4.horizontalAlignment = GridData.CENTER;
        gd4.verticalAlignment = SWT.FILL;
        gd4.grabExcessHorizontalSpace = true;
        gd4.widthHint = 80;

        Composite c = new Composite(shell, SWT.NONE);
        c.setLayout(new GridLayout(2, true));
        GridData gd5 = new GridData();
        gd5.horizontalAlignment = SWT.FILL;
        gd5.verticalAlignment = SWT.FILL;
        gd5.grabExcessHorizontalSpace = true;
        gd5.horizontalSpan = 2;
        gd5.widthHint = 350;
        c.setLayoutData(gd5);

        buttonSend = new Button(c, SWT.PUSH);
        buttonSend.setText(Messages.getString("LXSendRS232CommandDialog.SendCommand"));
        buttonSend.setLayoutData(gd4);
        buttonSend.addListener(SWT.Selection, new Listener()
        {

            public void handleEvent(Event event)
            {

                String data = tcommand.getText();
                String bytes = HexConverter.binToHex(data);
                // Trims the hex string to at most 1024 characters (2 × MAX_CHARS) before it is
                // sent with a 0x prefix.
                if(bytes.length() > MAX_CHARS * 2)
                {
                    bytes = bytes.substring(0, MAX_CHARS * 2);
                }
                // On a false result the handler returns at once, leaving the title, answer and
                // Send button as they were.
                if(rs.sendRS232dataCommand(serialNo, deviceType, "0x" + bytes))
                {
                    // wyslano
                }
                else
                {
                    return;
                }
                shell.setText(Messages.getString("LXSendRS232CommandDialog.TitleSend").replaceAll("\\{0\\}", deviceType.toUpperCase()).replaceAll("\\{1\\}", serialNo));
                // If the send fails, Send stays enabled; otherwise the dialog enters the
                // waiting state. Only responseReceived turns Send back on, so if no reply arrives
                // Send stays disabled until the dialog is reopened.
                buttonSend.setEnabled(false);
                tanswer.setText("");
            }
        });

        gd4 = new GridData();
        gd4.horizontalAlignment = GridData.CENTER;
        gd4.verticalAlignment = SWT.FILL;
        gd4.grabExcessHorizontalSpace = true;
        gd4.widthHint = 80;
        Button buttonCancel = new Button(c, SWT.PUSH);
        buttonCancel.setText(Messages.getString("Common.Close"));
        buttonCancel.setLayoutData(gd4);
        buttonCancel.addListener(SWT.Selection, new Listener()
        {

            public void handleEvent(Event event)
            {
                shell.dispose();
            }
        });
        shell.addListener(SWT.Traverse, new Listener()
        {

            public void handleEvent(Event event)
            {
                // Cancelling Escape traversal stops the key from closing the dialog, so only Close
                // or the window trim ends it.
                if(event.detail == SWT.TRAVERSE_ESCAPE)
                {
                    event.doit = false;
                }
            }
        });

        shell.pack();
        Rectangle parentSize = parent.getBounds();
        Rectangle mySize = shell.getBounds();
        int locationX, locationY;
        // Centres the dialog over the parent; for example, parent x=100, parent width 800 and
        // dialog width 400 give x = (800 - 400) / 2 + 100 = 300.
        locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
        locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;
        // Only the vertical position is clamped, to between 0 and the primary monitor's height;
        // the horizontal position is used as computed.
        int maxH = shell.getDisplay().getPrimaryMonitor().getBounds().height;
        if(locationY > maxH)
        {
            locationY = maxH;
        }
        if(locationY < 0)
        {
            locationY = 0;
        }
        shell.setLocation(new Point(locationX, locationY));
        shell.open();

        // Standard SWT loop: dispatch pending events, sleep when there are none, and return from
        // open once the shell is disposed.
        Display display = parent.getDisplay();
        while(!shell.isDisposed())
        {
            if(!display.readAndDispatch())
            {
                display.sleep();
            }
        }

    }

    /**
     * Called with the reply's attributes, and it updates widgets, so SWT requires it to run on the
     * display thread; the status attribute fills {2} in the title.
     */
    public void responseReceived(Attributes attributes)
    {
        shell.setText(Messages.getString("LXSendRS232CommandDialog.TitleStatus").replaceAll("\\{0}", deviceType.toUpperCase()).replaceAll("\\{1}", serialNo).replaceAll("\\{2}", attributes.getValue("status")));
        String resp = attributes.getValue("sendAnyCommandResult");
        // When the reply has no sendAnyCommandResult, the answer field keeps its current text,
        // which Send had cleared to empty.
        if(resp != null)
        {
            tanswer.setText(resp);
        }
        buttonSend.setEnabled(true);
    }
}
