/*
 * Shows a modal dialog in which the user picks a search criterion from radio buttons and types a
 * value, and open returns that value. The settings object decides which criteria are offered. The
 * criterion used last time is stored there and is preselected. open builds the widgets, centers
 * the shell over its parent and runs its own event loop until the shell is disposed. okPressed and
 * the Cancel listener set the value field and dispose the shell, which ends that loop.
 */
package pl.com.quasavan.visual.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import pl.com.quasavan.logic.DeviceViewSettings;
import pl.com.quasavan.logic.settings.SearchType;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;

public class FindDeviceDialog extends Dialog {


	/**
	 * Result returned by open: okPressed sets it to the typed text and Cancel sets it to null.
	 */
	private String value;
	/**
	 * Settings that decide which criteria are shown and which is preselected; okPressed writes the
	 * criterion used back into them.
	 */
	private DeviceViewSettings dvs;
	
	
	/**
	 * Constructor
	 * 
	 * @param shell
	 *            window parent
	 * @param viewSettings
	 *            device view settings
	 */
	public FindDeviceDialog(Shell shell, DeviceViewSettings viewSettings) {
		super(shell);
		dvs = viewSettings;
	}

	/**
	 * Opens window dialog which is used to find device in device view
	 * 
	 * @return value of the edit field
	 */
	public String open() {
		Shell shell = getParent();

		Shell findShell = new Shell(shell, SWT.BORDER | SWT.TITLE | SWT.CLOSE
				| SWT.APPLICATION_MODAL);
		findShell.setText(Messages.getString("FindDeviceDialog.Title"));
		findShell.setImage(ImageProducer.getImage(shell.getDisplay(), "res/find_dev_hot.png"));

		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginLeft = 5;
		gridLayout.marginRight = 5;
		gridLayout.marginBottom = 5;
		gridLayout.marginTop = 5;
		findShell.setLayout(gridLayout);

		Group comp_type = new Group(findShell, SWT.SHADOW_IN);
		comp_type.setLayout(new GridLayout(1, false));
		comp_type.setText(Messages.getString("FindDeviceDialog.FindBy"));
		GridData groupData = new GridData();
		groupData.horizontalSpan = 2;
		groupData.grabExcessHorizontalSpace = true;
		groupData.widthHint = 130;
		groupData.horizontalAlignment = SWT.FILL;
		groupData.verticalAlignment = GridData.BEGINNING;
		comp_type.setLayoutData(groupData);
		// Records whether the remembered criterion matched a button that is shown; if none
		// matched, serial number becomes the fallback.
		boolean selected = false;
		final Button sn = new Button(comp_type, SWT.RADIO);
		sn.setText(Messages.getString("Common.SerialNumber"));

		final Button pn = new Button(comp_type, SWT.RADIO);
		pn.setText(Messages.getString("FindDeviceDialog.FindByPhoneNumber"));
		if (dvs.getLastFindBy() == SearchType.BY_PN) {
			pn.setSelection(true);
			selected = true;
		}
		// Each optional button stays null when its settings flag hides it, and okPressed checks
		// for null before reading it.
		final Button xmln;
		if (dvs.isBShowXML()) {
			xmln = new Button(comp_type, SWT.RADIO);
			xmln.setText(Messages.getString("FindDeviceDialog.FindByXML"));
			if (dvs.getLastFindBy() == SearchType.BY_XMLN) {
				xmln.setSelection(true);
				selected = true;
			}
		} else
			xmln = null;
		final Button cidn;
		if (dvs.isBShowCID()) {
			cidn = new Button(comp_type, SWT.RADIO);
			cidn.setText(Messages.getString("FindDeviceDialog.FindByCID"));
			if (dvs.getLastFindBy() == SearchType.BY_CIDN) {
				cidn.setSelection(true);
				selected = true;
			}
		} else
			cidn = null;
		final Button sian;
		if (dvs.isBShowSIA()) {
			sian = new Button(comp_type, SWT.RADIO);
			sian.setText(Messages.getString("FindDeviceDialog.FindBySIA"));
			if (dvs.getLastFindBy() == SearchType.BY_SIAN) {
				sian.setSelection(true);
				selected = true;
			}
		} else
			sian = null;

		// Reached when the remembered criterion is serial number, or when it belongs to a hidden
		// button, e.g. BY_CIDN while CID display is off.
		if (!selected)
			sn.setSelection(true);
		Label label = new Label(findShell, SWT.NONE);
		label.setText(Messages.getString("FindDeviceDialog.EnterValue"));
		label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		final Text val = new Text(findShell, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gd.widthHint = 100;
		val.setLayoutData(gd);
		// Two empty labels fill the next row of the two-column grid, so OK and Cancel land on a
		// row of their own.
		new Label(findShell, SWT.NONE); // filler
		new Label(findShell, SWT.NONE); // filler

		gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gd.widthHint = 50;
		final Button buttonOK = new Button(findShell, SWT.PUSH);
		buttonOK.setText(Messages.getString("Common.OK"));
		buttonOK.setLayoutData(gd);
		// OK starts disabled, and the Modify listener enables it only while the field holds at
		// least one character, so OK never returns an empty value.
		buttonOK.setEnabled(false);

		final Button buttonCancel = new Button(findShell, SWT.PUSH);
		buttonCancel.setText(Messages.getString("Common.Cancel"));
		buttonCancel.setLayoutData(gd);

		// Listeners
		val.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event e) {
				buttonOK.setEnabled(val.getText().length() > 0);
			}
		});

		// Enter takes the same path as OK, but only while OK is enabled, so Enter does nothing on
		// an empty field.
		val.addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event e) {
				if (e.character == SWT.CR && buttonOK.isEnabled()) {
					okPressed(findShell, sn, pn, xmln, cidn, sian, val);
				}
			}
		});
		val.setFocus();
		buttonOK.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				okPressed(findShell, sn, pn, xmln, cidn, sian, val);
			}
		});
		buttonCancel.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				value = null;
				findShell.dispose();
			}
		});

		findShell.addListener(SWT.Traverse, new Listener() {

			public void handleEvent(Event event) {
				if (event.detail == SWT.TRAVERSE_ESCAPE)
					event.doit = true;
			}
		});

		findShell.pack();

		// Center the dialog on the parent shell
		Rectangle parentSize = shell.getBounds();
		Rectangle mySize = findShell.getBounds();

		// Centers on the parent: a parent at x=100 with width 800 and a 200-wide dialog gives
		// (800-200)/2+100 = 400.
		int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

		findShell.setLocation(new Point(locationX, locationY));
		findShell.open();
		Display display = shell.getDisplay();

		// Blocks the caller until OK, Enter, Cancel or closing the window disposes the shell.
		while (!findShell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		return value;
	}

	/**
	 * Handle event ok
	 */
	private void okPressed(Shell findShell, Button sn, Button pn, Button xmln,
			Button cidn, Button sian, Text val) {
		// Stores the text, then records the selected criterion, checking the buttons in display
		// order and skipping hidden (null) ones. Disposing the shell last ends the loop in open,
		// which then returns value.
		value = val.getText();
		if (sn.getSelection())
			dvs.setLastFindBy(SearchType.BY_SN);
		else if (pn.getSelection())
			dvs.setLastFindBy(SearchType.BY_PN);
		else if (xmln != null && xmln.getSelection())
			dvs.setLastFindBy(SearchType.BY_XMLN);
		else if (cidn != null && cidn.getSelection())
			dvs.setLastFindBy(SearchType.BY_CIDN);
		else if (sian != null && sian.getSelection())
			dvs.setLastFindBy(SearchType.BY_SIAN);
		findShell.dispose();
	}

}
