/*
 * Modal SWT dialog that edits a DeviceViewSettings object in place. open() builds a shell with
 * three tabs: device filter, refresh period and view options. Each tab is built by a helper that
 * creates widgets, stores them in fields and seeds them from settings. Pressing OK copies every
 * widget value back into the same settings object and sets the return flag. Cancel or the close
 * box only disposes the shell, so the settings stay as they were. open() blocks in its own event
 * loop until the shell is gone and then reports whether OK was pressed.
 */
package pl.com.quasavan.visual.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import pl.com.quasavan.logic.DeviceType;
import pl.com.quasavan.logic.DeviceViewSettings;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;

/**
 * Dialog for setting user preferences
 */
public class DeviceViewSettingsDialog extends Dialog {

	/**
	 * The caller's object. It is read when the tabs are built and written only by the OK listener,
	 * so the caller sees the changes through its own reference.
	 */
	DeviceViewSettings settings;
	/**
	 * These widget fields, and the checkbox fields below, are null until the tab builders called
	 * from open() create them; the OK listener reads all of them.
	 */
	Text sn;
	Text sch;
	Text pn;
	Combo cmbDeviceType;
	Spinner period;
	private Button showGmtAsLocal;
	private Button showDesc;
	private Button showXML;
	private Button showCID;
	private Button showCIDLine;
	private Button showSIA;
	private Button showDTMF;
	private Button showAddr;
	private Button showKnownDevices;
	private Button showUnknownDevices;
	/**
	 * Stays false unless OK is pressed, so closing by Cancel or the window's close box makes
	 * open() return false.
	 */
	boolean bRet = false;
	private Button showLastMessageTime;
	
	/**
	 * Constructor 
	 * @param parent
	 * @param settings
	 */
	public DeviceViewSettingsDialog(Shell parent, DeviceViewSettings settings) {
		super(parent);
		this.settings = settings;
	}

	/**
	 * Process dialog
	 * @return true - settings where changed, false - settings where not changed
	 */
	public boolean open() {

        Shell parent = getParent();
        // APPLICATION_MODAL blocks input to the application's other windows while this shell is
        // open.
        final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL );
		shell.setText(Messages.getString("DeviceViewSettingsDialog.Title")); 
		shell.setImage(ImageProducer.getImage(shell.getDisplay(), "res/conf_dev.png"));
				
		GridLayout gl = new GridLayout(2, false);
		gl.marginLeft = 2;
		gl.marginRight = 2;
		gl.marginBottom = 2;
		gl.marginTop = 2;
		shell.setLayout(gl);
		
		TabFolder tabFolder = new TabFolder (shell, SWT.TOP);
		
		GridData gd1 = new GridData();
		gd1.horizontalSpan = 2;
		gd1.grabExcessHorizontalSpace = true; 
		gd1.grabExcessVerticalSpace = true; 
		gd1.horizontalAlignment = GridData.FILL;
		gd1.verticalAlignment = GridData.FILL;

		// The tab folder's minimum size scales with the system font height in points. For example,
		// a 9-point font gives a minimum of 360 by 270.
		float h = Display.getDefault().getSystemFont().getFontData()[0].getHeight();
		
		gd1.minimumWidth = (int) (40*h);
		gd1.minimumHeight = (int) (30*h);
		
		tabFolder.setLayoutData(gd1);

	
		// The tab builders run here while the shell is being built, so every widget field is set
		// before the OK listener can fire.
		TabItem one = new TabItem(tabFolder, SWT.NULL);
		one.setText(Messages.getString("DeviceViewSettingsDialog.Filter")); //$NON-NLS-1$
		one.setToolTipText(Messages.getString("DeviceViewSettingsDialog.FilterTip"));
		one.setControl(getTabDevicesControl(tabFolder));

		TabItem two = new TabItem(tabFolder, SWT.NULL);
		two.setText(Messages.getString("DeviceViewSettingsDialog.Refresh")); //$NON-NLS-1$
		two.setToolTipText(Messages.getString("DeviceViewSettingsDialog.RefreshTip"));
		two.setControl(getTabRefreshControl(tabFolder));

		TabItem three = new TabItem(tabFolder, SWT.NULL);
		three.setText(Messages.getString("DeviceViewSettingsDialog.View")); //$NON-NLS-1$
		three.setToolTipText(Messages.getString("DeviceViewSettingsDialog.ViewTip"));
		three.setControl(getTabViewControl(tabFolder));

		// OK and Cancel both use this layout data, so both buttons are 70 wide and aligned to the
		// end of their cells.
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gridData.widthHint = 70;

		Button buttonOK = new Button(shell, SWT.PUSH);
		buttonOK.setText(Messages.getString("Common.OK")); //$NON-NLS-1$
		buttonOK.setLayoutData(gridData);
		buttonOK.setEnabled(true);		
		buttonOK.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				bRet = true;
				// Index 0 is the "any" entry that getTabDevicesControl adds first; it maps to
				// DeviceType.UNK. Other entries are mapped back from their description text.
				if(cmbDeviceType.getSelectionIndex() == 0){
					settings.setDeviceType(DeviceType.UNK);
				}
				else{
					settings.setDeviceType(DeviceType.fromDescription(cmbDeviceType.getText()));
				}
				settings.setSerial(sn.getText().trim());
				settings.setPhone(pn.getText().trim());
				settings.setSchema(sch.getText().trim());
				settings.setRefreshPeriod(period.getSelection());
				settings.setBShowCID(showCID.getSelection());
				settings.setBShowCIDLine(showCIDLine.getSelection());
				settings.setBShowSIA(showSIA.getSelection());
				settings.setBShowXML(showXML.getSelection());
				settings.setBShowDesc(showDesc.getSelection());
				settings.setBShowDTMF(showDTMF.getSelection());
				settings.setBShowGMTAsLocal(showGmtAsLocal.getSelection());
				settings.setBShowAddr(showAddr.getSelection());
				settings.setBShowLastMessageTime(showLastMessageTime.getSelection());
				settings.setBShowUnknownDevices(showUnknownDevices.getSelection());
				// The checkbox means "show known devices", but the setting is stored negated as
				// "don't show".
				settings.setBDontShowKnownDevices(!showKnownDevices.getSelection());
				// Disposing the shell ends the event loop in open(), which then returns true.
				shell.dispose();
			}
		}
		);
		
		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText(Messages.getString("Common.Cancel")); //$NON-NLS-1$
		buttonCancel.setLayoutData(gridData);
		buttonCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
					shell.dispose();
				}
			}
		);
		
		shell.pack();
		
		Rectangle parentSize = parent.getBounds();
		Rectangle mySize = shell.getBounds();

		// Centers the dialog over the parent. For example, a parent at x=100 that is 800 wide and
		// a dialog 400 wide give (800-400)/2+100 = 300. A dialog larger than its parent gets a
		// position to the left of or above the parent.
		int locationX = (parentSize.width - mySize.width)/2 + parentSize.x;	
		int locationY = (parentSize.height - mySize.height)/2 + parentSize.y;
		
		shell.setLocation(new Point(locationX, locationY));
		shell.open();

        Display display = parent.getDisplay();
        
        // Local event loop: it dispatches events until OK, Cancel or the close box disposes the
        // shell, and sleeps when the queue is empty.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        return bRet;
    }

	
	/**
	 * Builds the view tab as a two-column grid of label and checkbox pairs. Each checkbox is
	 * seeded from the matching settings getter and is read back by the OK listener.
	 */
	private Control getTabViewControl(TabFolder tabFolder) {
		
		Composite composite = new Composite(tabFolder, SWT.NULL);
		composite.setLayout(new GridLayout(2, false));
		// One GridData is shared by every checkbox, centering each one in the second column.
		GridData gridData = new GridData();
		
		gridData.horizontalAlignment = GridData.CENTER;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;  

		new Label(composite, SWT.LEFT).setText(Messages.getString("DeviceViewSettingsDialog.ShowGMTAsLocal")); //$NON-NLS-1$
		showGmtAsLocal = new Button(composite, SWT.CHECK);
		showGmtAsLocal.setSelection(settings.isBShowGMTAsLocal());
		showGmtAsLocal.setLayoutData(gridData);
		
		new Label(composite, SWT.LEFT).setText(Messages.getString("DeviceViewSettingsDialog.ShowDesc")); //$NON-NLS-1$
		showDesc = new Button(composite, SWT.CHECK);
		showDesc.setSelection(settings.isBShowDesc());
		showDesc.setLayoutData(gridData);
		
		new Label(composite, SWT.LEFT).setText(Messages.getString("DeviceViewSettingsDialog.ShowAddr")); //$NON-NLS-1$
		showAddr = new Button(composite, SWT.CHECK);
		showAddr.setSelection(settings.isBShowAddr());
		showAddr.setLayoutData(gridData);
		
		new Label(composite, SWT.LEFT).setText(Messages.getString("DeviceViewSettingsDialog.ShowLMT")); //$NON-NLS-1$
		showLastMessageTime = new Button(composite, SWT.CHECK);
		showLastMessageTime.setSelection(settings.isBShowLastMessageTime());
		showLastMessageTime.setLayoutData(gridData);
		
		new Label(composite, SWT.LEFT).setText(Messages.getString("DeviceViewSettingsDialog.ShowXML")); //$NON-NLS-1$
		showXML = new Button(composite, SWT.CHECK);
		showXML.setSelection(settings.isBShowXML());
		showXML.setLayoutData(gridData);

		new Label(composite, SWT.LEFT).setText(Messages.getString("DeviceViewSettingsDialog.ShowCID")); //$NON-NLS-1$
		showCID = new Button(composite, SWT.CHECK);
		showCID.setSelection(settings.isBShowCID());
		showCID.setLayoutData(gridData);
		
		new Label(composite, SWT.LEFT).setText(Messages.getString("DeviceViewSettingsDialog.ShowCIDLine")); //$NON-NLS-1$
		showCIDLine = new Button(composite, SWT.CHECK);
		showCIDLine.setSelection(settings.isBShowCIDLine());
		showCIDLine.setLayoutData(gridData);
		
		new Label(composite, SWT.LEFT).setText(Messages.getString("DeviceViewSettingsDialog.ShowSIA")); //$NON-NLS-1$
		showSIA = new Button(composite, SWT.CHECK);
		showSIA.setSelection(settings.isBShowSIA());
		showSIA.setLayoutData(gridData);

		new Label(composite, SWT.LEFT).setText(Messages.getString("DeviceViewSettingsDialog.ShowDTMF")); //$NON-NLS-1$
		showDTMF = new Button(composite, SWT.CHECK);
		showDTMF.setSelection(settings.isBShowDTMF());
		showDTMF.setLayoutData(gridData);

		new Label(composite, SWT.LEFT).setText(Messages.getString("DeviceViewSettingsDialog.ShowKnown")); //$NON-NLS-1$
		showKnownDevices = new Button(composite, SWT.CHECK);
		// Inverted, to match the negated setting that the OK listener writes back.
		showKnownDevices.setSelection(!settings.isBDontShowKnownDevices());
		showKnownDevices.setLayoutData(gridData);
		
		new Label(composite, SWT.LEFT).setText(Messages.getString("DeviceViewSettingsDialog.ShowUnknown")); //$NON-NLS-1$
		showUnknownDevices = new Button(composite, SWT.CHECK);
		showUnknownDevices.setSelection(settings.isBShowUnknownDevices());
		showUnknownDevices.setLayoutData(gridData);

		composite.pack();
		
		return composite;
	}

	/**
	 * Builds the refresh tab: a single spinner for the refresh period, written back by OK through
	 * getSelection().
	 */
	private Control getTabRefreshControl(TabFolder tabFolder) {

		Composite composite = new Composite(tabFolder, SWT.NULL);
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 15;
		composite.setLayout(layout);
		
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;  
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;  
			
		new Label(composite, SWT.LEFT).setText(Messages.getString("DeviceViewSettingsDialog.AutoRefreshPeriod")); //$NON-NLS-1$
			
		period = new Spinner(composite, SWT.LEFT | SWT.BORDER);
		// SWT adjusts a selection outside the minimum and maximum to fit the range. A stored
		// period of 1 therefore shows, and is saved on OK, as 3.
		period.setMinimum(3);
		period.setMaximum(99999);
		period.setSelection(settings.getRefreshPeriod());
		period.setLayoutData(gridData);
		period.pack();
	
		composite.pack();
		return composite;
	}

	/**
	 * Builds the filter tab: a read-only device-type combo and text fields for serial number,
	 * phone number and schema name, all seeded from settings.
	 */
	private Control getTabDevicesControl(TabFolder tabFolder) {
		
		Composite composite = new Composite(tabFolder, SWT.NULL);
		composite.setLayout(new GridLayout(2, true));
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;  

		new Label(composite, SWT.LEFT).setText(Messages.getString("Common.DeviceType")); //$NON-NLS-1$
		// The combo sits in its own composite with a vertical FillLayout rather than directly in
		// the grid.
		Composite yesNo = new Composite(composite, SWT.NULL);

		yesNo.setLayout(new FillLayout(SWT.VERTICAL));
		cmbDeviceType = new Combo(yesNo, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		
		// The "any" entry must come first, because the OK listener treats index 0 as
		// DeviceType.UNK.
		cmbDeviceType.add(Messages.getString("DeviceViewSettingsDialog.DeviceTypeAny")); //$NON-NLS-1$
		
		// UNK is skipped here, since the "any" entry already stands for it. The remaining types
		// appear in enum declaration order.
		for(DeviceType dt: DeviceType.values()){
			if(dt == DeviceType.UNK){
				continue;
			}
			else{
				cmbDeviceType.add(dt.getDescription());
			}
		}
		
		// On a read-only combo, setText selects the item whose text matches. UNK therefore selects
		// "any", and every other type selects its description.
		if(settings.getDeviceType() == DeviceType.UNK){
			cmbDeviceType.setText(Messages.getString("DeviceViewSettingsDialog.DeviceTypeAny")); //$NON-NLS-1$
		}
		else{
			cmbDeviceType.setText(settings.getDeviceType().getDescription());
		}
				
		new Label(composite, SWT.LEFT).setText(Messages.getString("Common.SerialNumber")+":"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sn = new Text(composite, SWT.LEFT | SWT.BORDER);
		sn.setLayoutData(gridData);
		sn.setText(settings.getSerial());

		new Label(composite, SWT.LEFT).setText(Messages.getString("DeviceViewSettingsDialog.PhoneNumber")); //$NON-NLS-1$
		pn = new Text(composite, SWT.LEFT | SWT.BORDER);
		pn.setLayoutData(gridData);
		pn.setText(settings.getPhone());

		new Label(composite, SWT.LEFT).setText(Messages.getString("DeviceViewSettingsDialog.SchemaName")); //$NON-NLS-1$
		sch = new Text(composite, SWT.LEFT | SWT.BORDER);
		// The OK listener stores the trimmed text, so a blank or whitespace-only entry is saved as
		// an empty schema name.
		sch.setToolTipText(Messages.getString("DeviceViewSettingsDialog.LeaveEmptyForDefault")); //$NON-NLS-1$
		sch.setLayoutData(gridData);
		sch.setText(settings.getSchema());
		composite.pack();
		return composite;
	}
	
	

}
