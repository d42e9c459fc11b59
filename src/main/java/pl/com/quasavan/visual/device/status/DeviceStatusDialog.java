/*
 * Builds and immediately opens an SWT window that shows one device's state in a vertical ExpandBar
 * with five sections. The sections are a description block (connector, model, serial number,
 * firmware), a status block (AC and accumulator voltages, phone line, tamper), and three wrapping
 * rows of coloured buttons for inputs or zones, outputs and partitions. The constructor creates
 * every widget, so the package-private update methods can be called right after it returns. Those
 * methods only change label text, colour and visibility, or append one new button per call.
 * Closing the shell clears the server's deviceStatusLogic reference, and fonts created here are
 * disposed together with the shell.
 */
package pl.com.quasavan.visual.device.status;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.customControls.CustomButton;

public abstract class DeviceStatusDialog {

	/**
	 * Kept only so the Close listener can null its deviceStatusLogic field.
	 */
	private RegisteredServer registeredServer;

	private Label powerAcNameLabel;
	
	private Label accumulatorNameLabel;
	
	private Label deviceTypeLabel;	//connector type

	private Label deviceModelLabel;
	
	private Label deviceSerialNumberLabel;
	
	private Label deviceFirmwareVersionLabel;
	
	private Label powerAcVoltageLabel;

	private Label accumulatorVoltageStatusLabel;

	private Label phoneLineStatusLabel;

	/**
	 * The phone and tamper name labels start hidden, and only the matching update method reveals
	 * them.
	 */
	private Label phoneLabelName;
	
	private Label tamperLabelName;
	
	private Label tamperStateLabel;

	/**
	 * Holds the five items in creation order, with inputs explicitly inserted at index 2.
	 */
	private ExpandBar expandBar;

	private ExpandItem inputsExpandItem;

	private ExpandItem outputsExpandItem;

	private ExpandItem partitionsExpandItem;

	private Composite inputsComposite;

	private Composite outputsComposite;

	private Composite partitionsComposite;

	private Shell shell;

	/**
	 * Decides whether the inputs section is headed as zones or as inputs.
	 */
	private boolean isDeviceControlPanel;

	/**
	 * Creates SWT widgets, so it must run on the UI thread, like every other method here except
	 * showDeviceNotRecognizedError.
	 */
	public DeviceStatusDialog(RegisteredServer registeredServer, boolean isDeviceControlPanel) {
		this.registeredServer = registeredServer;
		this.isDeviceControlPanel = isDeviceControlPanel;
		// Both fields are assigned first because building the window reads isDeviceControlPanel
		// through getInputSectionName.
		initializeWindow();
	}

	/**
	 * The bar must exist before the section builders run, since each one parents its widgets and
	 * items on it. The shell is opened only after all five sections exist.
	 */
	private void initializeWindow() {
		shell = new Shell(Display.getCurrent());
		shell.setText(Messages.getString("DeviceStatusDialog.DialogTitle"));
		shell.setSize(450, 600);
		shell.setMinimumSize(450, 500);
		FillLayout shellFillLayout = new FillLayout();
		shellFillLayout.type = SWT.VERTICAL;
		shell.setLayout(shellFillLayout);
		shell.setImage(ImageProducer.getImage(Display.getDefault(), "res/electronics-24.png"));
		// Close fires when the user closes the window and also when showDeviceNotRecognizedError
		// calls shell.close(), so both paths drop the server's reference.
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				registeredServer.deviceStatusLogic = null;
			}
		});
		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new FillLayout());
		// V_SCROLL lets the bar scroll once the expanded items are taller than the shell, which
		// starts at 600 pixels high.
		expandBar = new ExpandBar(composite, SWT.V_SCROLL);
		createDeviceDescriptionExpandItem();
		createStatusExpandItem();
		createInputsExpandItem();
		createOutputsExpandItem();
		createPartitionsExpandItem();
		expandBar.setSpacing(5);
		shell.open();
	}

	/**
	 * Lays out two side-by-side columns: connector and model on the left, serial number and
	 * firmware on the right. Each row is a plain name label followed by a bold value label that
	 * starts empty.
	 */
	private void createDeviceDescriptionExpandItem() {
		ScrolledComposite scrolledComposite = new ScrolledComposite (expandBar, SWT.BORDER | SWT.H_SCROLL);
		scrolledComposite.setLayoutData(new GridData());
		Composite composite = new Composite (scrolledComposite, SWT.NONE);
		FillLayout fillLayout = new FillLayout(SWT.HORIZONTAL);
		fillLayout.marginHeight = 5;
		fillLayout.marginWidth = 5;
		fillLayout.spacing = 1;
		composite.setLayout(fillLayout);
		// This font belongs to the dialog, so the Dispose listener frees it with the shell; a new
		// one is made each time a dialog is built.
		final Font valuesFont = new Font (expandBar.getDisplay(), new FontData("Arial", 10, SWT.BOLD));
		shell.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				valuesFont.dispose();
			}
		});
		Composite deviceTypeInfoComposite = new Composite(composite, SWT.NONE);
		FillLayout deviceTypeLayout = new FillLayout(SWT.VERTICAL);
		deviceTypeLayout.marginHeight = 5;
		deviceTypeLayout.marginWidth = 5;
		deviceTypeLayout.spacing = 5;
		deviceTypeInfoComposite.setLayout(deviceTypeLayout);
		Composite deviceTypeComposite = new Composite(deviceTypeInfoComposite, SWT.NONE);
		deviceTypeComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
		Label labelName = new Label(deviceTypeComposite, SWT.NONE);
		labelName.setText(Messages.getString("DeviceStatusDialog.Connector"));
		labelName.pack();
		deviceTypeLabel = new Label(deviceTypeComposite, SWT.NONE);
		deviceTypeLabel.setFont(valuesFont);
		Composite deviceModelComposite = new Composite(deviceTypeInfoComposite, SWT.NONE);
		deviceModelComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
		labelName = new Label(deviceModelComposite, SWT.NONE);
		labelName.setText(Messages.getString("DeviceStatusDialog.DeviceModel"));
		labelName.pack();
		deviceModelLabel = new Label(deviceModelComposite, SWT.NONE);
		deviceModelLabel.setFont(valuesFont);
		Composite deviceInfoComposite = new Composite(composite, SWT.NONE);
		FillLayout deviceInfoLayout = new FillLayout(SWT.VERTICAL);
		deviceInfoLayout.marginHeight = 5;
		deviceInfoLayout.marginWidth = 5;
		deviceInfoLayout.spacing = 5;
		deviceInfoComposite.setLayout(deviceInfoLayout);
		Composite deviceSerialNumberComposite = new Composite(deviceInfoComposite, SWT.NONE);
		deviceSerialNumberComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
		labelName = new Label(deviceSerialNumberComposite, SWT.NONE);
		labelName.setText(Messages.getString("DeviceStatusDialog.SN"));
		labelName.pack();
		deviceSerialNumberLabel = new Label(deviceSerialNumberComposite, SWT.NONE);
		deviceSerialNumberLabel.setFont(valuesFont);
		Composite deviceFirmwareVersionComposite = new Composite(deviceInfoComposite, SWT.NONE);
		deviceFirmwareVersionComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
		labelName = new Label(deviceFirmwareVersionComposite, SWT.NONE);
		labelName.setText(Messages.getString("DeviceStatusDialog.Firmware"));
		labelName.pack();
		deviceFirmwareVersionLabel = new Label(deviceFirmwareVersionComposite, SWT.NONE);
		deviceFirmwareVersionLabel.setFont(valuesFont);
		// Sizes are measured here while the value labels are still empty, and the item height
		// below is fixed from that measurement.
		composite.pack();
		scrolledComposite.setContent(composite);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		// The minimum size lets the horizontal scrollbar appear when the window is narrower than
		// the two columns.
		scrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		ExpandItem item = new ExpandItem(expandBar, SWT.NONE);
		item.setText(Messages.getString("DeviceStatusDialog.DeviceDescription"));
		item.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		item.setImage(ImageProducer.getImage(expandBar.getDisplay(), "res/about-24.png"));
		item.setControl(scrolledComposite);
		item.setExpanded(true);
	}

	/**
	 * Has the same two-column structure as the description section. The AC and accumulator rows
	 * are visible from the start, while the phone and tamper rows stay hidden until their update
	 * methods run.
	 */
	private void createStatusExpandItem() {
		ScrolledComposite scrolledComposite = new ScrolledComposite (expandBar, SWT.BORDER | SWT.H_SCROLL);
		scrolledComposite.setLayoutData(new GridData());
		Composite deviceStatusComposite = new Composite (scrolledComposite, SWT.NONE);
		FillLayout deviceStatusLayout = new FillLayout(SWT.HORIZONTAL);
		deviceStatusLayout.marginHeight = 5;
		deviceStatusLayout.marginWidth = 5;
		deviceStatusLayout.spacing = 1;
		deviceStatusComposite.setLayout(deviceStatusLayout);
		Composite voltageComposite = new Composite(deviceStatusComposite, SWT.NONE);
		FillLayout voltageLayout = new FillLayout(SWT.VERTICAL);
		voltageLayout.marginHeight = 5;
		voltageLayout.marginWidth = 5;
		voltageLayout.spacing = 5;
		voltageComposite.setLayout(voltageLayout);
		Composite powerAcComposite = new Composite(voltageComposite, SWT.NONE);
		powerAcComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
		powerAcNameLabel = new Label(powerAcComposite, SWT.NONE);
		powerAcNameLabel.setText(Messages.getString("DeviceStatusDialog.AC"));
		powerAcVoltageLabel = new Label(powerAcComposite, SWT.NONE);
		// One 11-point bold font is shared by all four status value labels and freed when the
		// shell is disposed.
		final Font statusFont = new Font(expandBar.getDisplay(), new FontData("Arial", 11, SWT.BOLD));
		shell.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				statusFont.dispose();
			}
		});
		powerAcVoltageLabel.setFont(statusFont);
		Composite accumulatorComposite = new Composite(voltageComposite, SWT.NONE);
		accumulatorComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
		accumulatorNameLabel = new Label(accumulatorComposite, SWT.NONE);
		accumulatorNameLabel.setText(Messages.getString("DeviceStatusDialog.Accumulator"));
		accumulatorVoltageStatusLabel = new Label(accumulatorComposite, SWT.NONE);
		accumulatorVoltageStatusLabel.setFont(statusFont);
		Composite phoneAndTamperComposite = new Composite(deviceStatusComposite, SWT.NONE);
		FillLayout phoneAndTamperLayout = new FillLayout(SWT.VERTICAL);
		phoneAndTamperLayout.marginHeight = 5;
		phoneAndTamperLayout.marginWidth = 5;
		phoneAndTamperLayout.spacing = 5;
		phoneAndTamperComposite.setLayout(phoneAndTamperLayout);
		Composite phoneLineComposite = new Composite(phoneAndTamperComposite, SWT.NONE);
		phoneLineComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
		phoneLabelName = new Label(phoneLineComposite, SWT.NONE);
		phoneLabelName.setText(Messages.getString("DeviceStatusDialog.PhoneLine"));
		// The label is hidden rather than left out, so FillLayout still gives the row its share of
		// the column.
		phoneLabelName.setVisible(false);
		phoneLineStatusLabel = new Label(phoneLineComposite, SWT.NONE);
		phoneLineStatusLabel.setFont(statusFont);
		phoneLineStatusLabel.setVisible(false);
		Composite tamperComposite = new Composite(phoneAndTamperComposite, SWT.NONE);
		tamperComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
		tamperLabelName = new Label(tamperComposite, SWT.NONE);
		tamperLabelName.setText(Messages.getString("DeviceStatusDialog.Tamper"));
		tamperLabelName.setVisible(false);
		tamperStateLabel = new Label(tamperComposite, SWT.NONE);
		tamperStateLabel.setFont(statusFont);
		tamperStateLabel.setVisible(false);
		scrolledComposite.setContent(deviceStatusComposite);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setMinSize(deviceStatusComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		ExpandItem expandItem = new ExpandItem(expandBar, SWT.NONE);
		expandItem.setText(Messages.getString("DeviceStatusDialog.Status"));
		expandItem.setHeight(deviceStatusComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		expandItem.setControl(scrolledComposite);
		expandItem.setImage(ImageProducer.getImage(Display.getDefault(), "res/template-24.png"));
		expandItem.setExpanded(true);
	}

	/**
	 * RowLayout with wrap makes the buttons added later flow onto new lines when the row is full.
	 * The item height stays at a fixed 250 pixels and is not recomputed as buttons are added.
	 */
	private void createInputsExpandItem() {
		inputsComposite = new Composite(expandBar, SWT.NONE);
		RowLayout layout = new RowLayout();
		layout.wrap = true;
		inputsComposite.setLayout(layout);
		// Index 2 puts this item third, right after description and status. Since exactly two
		// items exist at this point, the result is the same as appending.
		inputsExpandItem = new ExpandItem(expandBar, SWT.NONE, 2);
		inputsExpandItem.setText(getInputSectionName());
		inputsExpandItem.setHeight(250);
		inputsExpandItem.setImage(ImageProducer.getImage(Display.getDefault(), "res/internal-24.png"));
		inputsExpandItem.setControl(inputsComposite);
		inputsExpandItem.setExpanded(true);
	}

	private void createOutputsExpandItem() {
		outputsComposite = new Composite(expandBar, SWT.NONE);
		RowLayout layout = new RowLayout();
		layout.wrap = true;
		outputsComposite.setLayout(layout);
		outputsExpandItem = new ExpandItem(expandBar, SWT.NONE);
		outputsExpandItem.setText(Messages.getString("DeviceStatusDialog.Outputs"));
		// Like the 70 used for partitions, this fixed height is not recalculated when buttons are
		// added, unlike the first two sections, which size themselves from their content.
		outputsExpandItem.setHeight(35);
		outputsExpandItem.setImage(ImageProducer.getImage(Display.getDefault(), "res/external-24.png"));
		outputsExpandItem.setControl(outputsComposite);
		outputsExpandItem.setExpanded(true);
	}

	private void createPartitionsExpandItem() {
		partitionsComposite = new Composite(expandBar, SWT.NONE);
		RowLayout layout = new RowLayout();
		layout.wrap = true;
		partitionsComposite.setLayout(layout);
		partitionsExpandItem = new ExpandItem(expandBar, SWT.NONE);
		partitionsExpandItem.setText(Messages.getString("DeviceStatusDialog.Partitions"));
		partitionsExpandItem.setHeight(70);
		partitionsExpandItem.setImage(ImageProducer.getImage(Display.getDefault(), "res/data_protection-24.png"));
		partitionsExpandItem.setControl(partitionsComposite);
		partitionsExpandItem.setExpanded(true);
	}

	/**
	 * The guard covers the case where disposeAccumulatorLabel has already run; setText on a
	 * disposed widget throws SWTException. After disposal the call simply does nothing.
	 */
	void updateAccumulatorStatus(String accumulatorVoltage,
			Color accumulatorVoltageColor) {
		if(accumulatorVoltageStatusLabel.isDisposed() == false){
			accumulatorVoltageStatusLabel.setText(accumulatorVoltage);
			accumulatorVoltageStatusLabel.setForeground(accumulatorVoltageColor);
		}
	}

	void updatePowerAcStatus(String powerAcVoltage, Color powerAcVoltageColor) {
		powerAcVoltageLabel.setText(powerAcVoltage);
		powerAcVoltageLabel.setForeground(powerAcVoltageColor);
	}

	/**
	 * The first call reveals the row, and later calls only change its text and colour.
	 */
	void updatePhoneLineStatus(String phoneLineState, Color phoneLineStateColor) {
		phoneLineStatusLabel.setText(phoneLineState);
		phoneLineStatusLabel.setForeground(phoneLineStateColor);
		phoneLabelName.setVisible(true);
		phoneLineStatusLabel.setVisible(true);
	}
	
	/**
	 * Each call creates a new button instead of looking up an existing one by name, so two calls
	 * for the same input show two buttons. pack resizes the composite to the wrapped buttons, and
	 * setControl hands it back to the item so it is laid out again.
	 */
	void updateInputsStatus(String inputName, String inputStatusTooltip, Color inputStatusColor) {
		CustomButton inputButton = getButton(inputsComposite, inputStatusColor);
		inputButton.setText(inputName);
		inputButton.setToolTipText(inputStatusTooltip);
		inputsComposite.pack();
		inputsExpandItem.setControl(inputsComposite);
	}
	
	/**
	 * Works the same way as updateInputsStatus, but adds the button to the outputs row.
	 */
	void updateOutputsStatus(String outputName, String outputStatusTooltip, Color outputStatusColor) {
		CustomButton inputButton = getButton(outputsComposite, outputStatusColor);
		inputButton.setText(outputName);
		inputButton.setToolTipText(outputStatusTooltip);
		outputsComposite.pack();
		outputsExpandItem.setControl(outputsComposite);
	}
	
	/**
	 * The first call reveals the tamper row, and later calls only change its text and colour.
	 */
	void updateTamperStatus(String tamperStatus, Color tamperStatusColor) {
		tamperStateLabel.setText(tamperStatus);
		tamperStateLabel.setForeground(tamperStatusColor);
		tamperStateLabel.setVisible(true);
		tamperLabelName.setVisible(true);
	}

	/**
	 * Works the same way as updateInputsStatus, except the button gets no tooltip.
	 */
	void updatePartitionsStatus(String partitionsStatusName, Color partitionsStatusColor) {
		CustomButton inputButton = getButton(partitionsComposite, partitionsStatusColor);
		inputButton.setText(partitionsStatusName);
		partitionsComposite.pack();
		partitionsExpandItem.setControl(partitionsComposite);
	}
	
	void updateDeviceType(String deviceType){
		deviceTypeLabel.setText(deviceType);
	}

	void updateDeviceSerialNumber(String deviceSerialNumber){
		deviceSerialNumberLabel.setText(deviceSerialNumber);
	}

	void updateDeviceModel(String deviceModel){
		deviceModelLabel.setText(deviceModel);
	}

	/**
	 * The three getParent calls depend on the nesting built in createDeviceDescriptionExpandItem,
	 * from label to row to column to the outer composite. Moving this label to another depth
	 * changes which composite gets packed.
	 */
	void updateDeviceFirmware(String deviceFirmwareVersion){
		deviceFirmwareVersionLabel.setText(deviceFirmwareVersion);
		// The description was packed while its values were empty. Packing it again gives the
		// values their text's size; otherwise GTK draws them cut to the width of empty labels.
		deviceFirmwareVersionLabel.getParent().getParent().getParent().pack();
	}

	void setShellTitle(String title) {
		shell.setText(title);
	}
	
	/**
	 * Returns null once the shell is disposed, so a caller must check the result before posting
	 * work to it.
	 */
	public Display getDisplay() {
		if(shell.isDisposed())
			return null;
		return shell.getDisplay();
	}

	private String getInputSectionName() {
		if(isDeviceControlPanel){
			return Messages.getString("DeviceStatusDialog.Zones");
		}
		return Messages.getString("DeviceStatusDialog.Inputs");
	}

	/**
	 * Replaces only the text of the AC row's name, and its value label is left unchanged.
	 */
	void setPowerAcNameLabel(String name){
		powerAcNameLabel.setText(name);
	}

	/**
	 * @param accumulatorNameLabel the accumulatorNameLabel to set
	 */
	public void setAccumulatorNameLabel(Label accumulatorNameLabel) {
		// Replaces only the field, and the label already in the window stays where it is. A later
		// disposeAccumulatorLabel then disposes the passed label instead of the original one.
		this.accumulatorNameLabel = accumulatorNameLabel;
	}

	/**
	 * Removes both accumulator labels for good; after this, updateAccumulatorStatus skips its work
	 * because of its isDisposed check.
	 */
	void disposeAccumulatorLabel() {
		accumulatorNameLabel.dispose();
		accumulatorVoltageStatusLabel.dispose();
	}
	
	/**
	 * Builds one rounded, padded button with bold text. Every colour set gets the status colour as
	 * its first two arguments and white as its last, so hover, selection and clicks keep the same
	 * look. The inactive set alone uses the button's own background as its third argument.
	 */
	private CustomButton getButton(Composite inputsComposite, Color inputStatusColor) {
		if(inputsComposite == null)
			return null;
		CustomButton button = new CustomButton(inputsComposite, SWT.NONE);
		button.setInnerMarginHeight(5);
		button.setInnerMarginWidth(10);
		button.setRoundedCorners(true);
		FontData fontData[] = JFaceResources.getDialogFont().getFontData();
		// Takes the first FontData of the JFace dialog font and adds bold. For example, a 9-point
		// normal font (style 0) gives style 1, because SWT.BOLD is 1.
		Font font = getSavedFont(fontData[0].getName(), fontData[0].getHeight(), SWT.BOLD | fontData[0].getStyle());
		Color whiteColor = inputsComposite.getDisplay().getSystemColor(SWT.COLOR_WHITE);
		button.setFont(font);
		button.setDefaultColors(inputStatusColor, inputStatusColor, whiteColor, whiteColor );
		button.setHoverColors(inputStatusColor, inputStatusColor, whiteColor, whiteColor );
		button.setSelectedColors(inputStatusColor, inputStatusColor, whiteColor, whiteColor );
		button.setClickedColors(inputStatusColor, inputStatusColor, whiteColor, whiteColor );
		button.setInactiveColors(inputStatusColor, inputStatusColor, button.getBackground(), whiteColor);
		return button;
	}
	
	/**
	 * Builds a registry key from name, size and style, for example "FONT:Sans-9-1", and registers
	 * the FontData only on first use. Every later button in any dialog then gets the same Font
	 * object. The registry owns these fonts, so they are not added to the shell's Dispose
	 * listeners.
	 */
	private Font getSavedFont(String fontName, int fontSize, int fontStyle) {
		String fontString = "FONT:" + fontName + "-" + fontSize + "-" + fontStyle;
		FontRegistry fontRegistry = JFaceResources.getFontRegistry();
		if (!fontRegistry.hasValueFor(fontString))
			fontRegistry.put(fontString, new FontData[] { new FontData(fontName, fontSize, fontStyle) });
		return fontRegistry.get(fontString);
	}

	/**
	 * Uses asyncExec so it can be called from a non-UI thread; the dialog itself is built later on
	 * the UI thread.
	 */
	public void showDeviceNotRecognizedError() {
		shell.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				MessageDialog messageDialog = new MessageDialog(shell, Messages.getString("Common.Error"), ImageProducer.getImage(shell.getDisplay(), "res/console_min.png"), Messages.getString("DeviceNotRecognizedError"), MessageDialog.INFORMATION,
						new String[] { Messages.getString("Common.OK") }, 0);
				// open blocks on the modal message box until the user presses the single OK
				// button.
				messageDialog.open();
				// Closing the shell fires the Close listener, which clears the server's
				// deviceStatusLogic before the window is disposed.
				shell.close();
			}
		});
	}
}
