/*
 * Modal SWT dialog with one Communication tab holding an SMS-number field and a check box that
 * marks the number to be sent. open() builds the shell, centres it on the parent and runs its own
 * event loop, so it returns only once the shell is disposed. On OK, a ticked box copies the text
 * into sms and counts it in paramsSet. Cancel or Escape leaves paramsSet at the 0 set when open()
 * starts, and sms keeps whatever it held before, so callers should check paramsSet first.
 */
package pl.com.quasavan.visual.device.px;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import pl.com.quasavan.tools.Messages;

public class PXSettingsDialog extends Dialog
{

	public String sms;

	public Button bsms;

	/**
	 * Count of parameters the user chose to send: 0 after Cancel, 1 when the SMS number was taken.
	 */
	public int paramsSet;
	private Text tsms;

	public PXSettingsDialog(Shell parent)
	{
		super(parent);

	}

	public void open()
	{
		// Reset on every open, so a cancelled dialog reports no parameters even if an earlier
		// open() set some.
		paramsSet = 0;

		Shell parent = getParent();
		final Shell shell = new Shell(parent, (SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL));
		shell.setText(Messages.getString("AppSettingsDialog.SettingsTitle").replace("{0}", "PX"));

		final GridLayout gl = new GridLayout(2, false);
		gl.marginLeft = 5;
		gl.marginRight = 5;
		gl.marginBottom = 5;
		gl.marginTop = 5;

		shell.setLayout(gl);

		final TabFolder tabFolder = new TabFolder(shell, 0);
		GridData gd1 = new GridData();
		gd1.horizontalSpan = 2;
		// Sizes the tab from the system font height so it scales with the font; a 9-point font
		// gives hints of 42*9 = 378 by 7*9 = 63.
		float h = Display.getDefault().getSystemFont().getFontData()[0].getHeight();
		gd1.widthHint = (int) (42 * h);
		gd1.heightHint = (int) (7 * h);
		tabFolder.setLayoutData(gd1);

		final TabItem one = new TabItem(tabFolder, 0);
		one.setText(Messages.getString("Common.Communication"));
		one.setToolTipText(Messages.getString("PXSettingsDialog.CommunicationTip"));
		one.setControl(getCommunicationTab(tabFolder));

		final Button buttonOK = new Button(shell, SWT.PUSH);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gd.widthHint = 50;
		buttonOK.setText(Messages.getString("Common.OK"));
		buttonOK.setLayoutData(gd);
		buttonOK.setEnabled(true);

		final Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText(Messages.getString("Common.Cancel"));
		GridData gdCancel = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gdCancel.widthHint = 50;
		buttonCancel.setLayoutData(gdCancel);

		buttonOK.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				paramsSet = 0;
				// Only a ticked box copies the text, so an untouched field leaves sms unchanged.
				if (bsms.getSelection())
				{
					sms = tsms.getText();
					paramsSet++;
				}
				shell.dispose();
			}
		});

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
				// Allowing the Escape traversal lets Escape close the shell like Cancel.
				if (event.detail == SWT.TRAVERSE_ESCAPE)
				{
					event.doit = true;
				}
			}
		});

		// center dialog

		shell.pack();

		Rectangle parentSize = parent.getBounds();
		Rectangle mySize = shell.getBounds();

		int locationX, locationY;
		// Centres the dialog on the parent: an 800-wide parent at x=100 and a 400-wide dialog give
		// (800-400)/2 + 100 = 300.
		locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

		shell.setLocation(new Point(locationX, locationY));

		shell.open();

		Display display = parent.getDisplay();
		// Blocks here dispatching events until OK, Cancel or Escape disposes the shell, which is
		// why the results can be read as soon as open() returns.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
	}

	private Control getCommunicationTab(TabFolder tabFolder)
	{
		final Composite composite = new Composite(tabFolder, 0);

		GridLayout gl3 = new GridLayout(3, false);
		composite.setLayout(gl3);

		GridData gdtext = new GridData();
		gdtext.widthHint = 200;
		gdtext.grabExcessHorizontalSpace = true;
		gdtext.horizontalAlignment = SWT.FILL;
		gdtext.verticalAlignment = SWT.FILL;

		final Label lsms = new Label(composite, 0);
		lsms.setText(Messages.getString("PXSettingsDialog.SMSNumber"));

		tsms = new Text(composite, SWT.SINGLE | SWT.BORDER);
		tsms.setLayoutData(gdtext);
		tsms.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent arg0)
			{
				// Editing the number ticks the box automatically, so an edited value is sent
				// unless the user unticks it. This listener refers to bsms, created just below;
				// that works because it only runs on later edits, once both widgets exist.
				bsms.setSelection(true);
			}
		});

		bsms = new Button(composite, SWT.CHECK);
		bsms.setToolTipText(Messages.getString("PXSettingsDialog.SendParameter"));

		composite.pack();
		return composite;
	}
}
