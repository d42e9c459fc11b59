/*
 * Runs a two-page JFace wizard that adds a device to a registered server or edits one already
 * there. A DevicePage collects the fields and a ProgressPage reports the outcome. nextPressed
 * reads the page widgets, turns the DTMF and key fields into command values and sends an add or
 * edit command through the RegisteredServer. Server replies come back through the public handlers.
 * responseReceived checks a reply against what was entered and marks the progress page failed or
 * successful. deviceEditQueried copies a stored device entry into the page widgets.
 */
package pl.com.quasavan.visual.wizard.device;

import org.eclipse.jface.wizard.Wizard;
import org.xml.sax.Attributes;

import pl.com.quasavan.custom.Settings;
import pl.com.quasavan.logic.DeviceType;
import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.Messages;

/**
 * The Class AddNewDeviceWizard.
 */
public class AddNewDeviceWizard extends Wizard {

	/** The registered server. */
	private RegisteredServer registeredServer;

	/** The device page. */
	private DevicePage devicePage;

	/** The progress page. */
	private ProgressPage progressPage;

	/**
	 * Instantiates a new adds the new device wizard.
	 *
	 * @param registeredServer  the registered server
	 * @param serial the serial
	 * @param deviceType the device type
	 */
	public AddNewDeviceWizard(RegisteredServer registeredServer, String serial, String deviceType) {
		this.registeredServer = registeredServer;
		// The device type and serial go into the title only when both are given; for example, type
		// "X" and serial "1234" give "<title> - X#1234".
		if (serial != null && deviceType != null) {
			setWindowTitle(Messages.getString("AddNewDeviceWizard.TitleAdd") + " - " + deviceType + "#" + serial);
		} else {
			setWindowTitle(Messages.getString("AddNewDeviceWizard.TitleAdd"));
		}

		devicePage = new DevicePage(registeredServer, serial, deviceType);
		progressPage = new ProgressPage();

		// The order of addPage calls sets the page order, so the device form comes first and the
		// progress page second.
		addPage(devicePage);
		addPage(progressPage);
	}

	/**
	 * Instantiates a new adds the new device wizard.
	 *
	 * @param registeredServer  the registered server
	 * @param serial the serial
	 * @param deviceType the device type
	 * @param phone the phone
	 * @param schema the schema
	 */
	public AddNewDeviceWizard(RegisteredServer registeredServer, String serial, String deviceType, String phone,
			String schema) {
		this.registeredServer = registeredServer;
		if (serial != null && deviceType != null) {
			setWindowTitle(Messages.getString("AddNewDeviceWizard.TitleEdit") + " - " + deviceType + "#" + serial);
		} else {
			setWindowTitle(Messages.getString("AddNewDeviceWizard.TitleEdit"));
		}

		devicePage = new DevicePage(this.registeredServer, serial, deviceType, phone, schema);
		// This progress page gets the serial, so its failure and success texts use the
		// modification wording; ProgressPage upper-cases deviceType here, so deviceType must not
		// be null.
		progressPage = new ProgressPage(serial, deviceType);

		addPage(devicePage);
		addPage(progressPage);
	}

	/**
	 * Perform finish.
	 *
	 * @return true, if successful
	 */
	public boolean performFinish() {
		// Finishing does nothing on its own, because the command is already sent in nextPressed
		// and the reply is handled elsewhere.
		return true;
	}

	/**
	 * Response received.
	 *
	 * @param attributes the attributes
	 */
	public void responseReceived(Attributes attributes) {
		// A reply counts as success only if all of these hold: it is a deviceEntry for the
		// selected type, its serial is numerically equal to the entered one ("0042" and "42" both
		// parse to 42), and phone and schema match where those fields are not blank; a blank phone
		// or schema skips that check.
		if (!"deviceEntry".equals(attributes.getValue("command"))
				|| !getSelectedDeviceType().getName().equals(attributes.getValue("type"))
				|| !Long.valueOf(devicePage.serialNumberText.getText())
						.equals(Long.valueOf(attributes.getValue("sn")))
				|| (devicePage.phoneText.getText().trim().length() != 0
						&& !devicePage.phoneText.getText().equals(attributes.getValue("phone")))
				|| (devicePage.schemaCombo.getText().trim().length() != 0
						&& !devicePage.schemaCombo.getText().equals(attributes.getValue("schema")))) {

			progressPage.setFailed(attributes);
		} else {
			progressPage.setFinishedSuccessfully();
		}
	}

	/**
	 * Next pressed.
	 */
	public void nextPressed() {
		DeviceType d = getSelectedDeviceType();
		String dtmf;
		String dtmf_obj;

		// Combo index 1 maps to CID and index 2 to FAST42; index 0, or -1 when nothing is
		// selected, falls to DIRECT. The checkbox picks MSG over SN, and non-DTMF types send empty
		// strings for both.
		if (d.isDtmf()) {
			switch (devicePage.dtmfCombo.getSelectionIndex()) {
			case 1:
				dtmf = "CID";
				break;
			case 2:
				dtmf = "FAST42";
				break;
			default:
				dtmf = "DIRECT";
			}
			if (devicePage.dtmfCheckbox.getSelection())
				dtmf_obj = "MSG";
			else
				dtmf_obj = "SN";
		} else {
			dtmf = "";
			dtmf_obj = "";
		}

		String schema = devicePage.schemaCombo.getText();
		// A non-empty schema is stored as the last one used for this device type, and the server
		// map is saved before the command goes out.
		if (schema.length() > 0) {
			registeredServer.getDvsp().setLastSchema(d, schema);
			registeredServer.saveServersMap();
		}

		String desc = devicePage.descriptionText.getText();
		// An empty description is sent as a single space.
		if (desc.length() == 0)
			desc = " ";

		String type = getSelectedDeviceType().getName();
		String sn = devicePage.serialNumberText.getText();
		String phone = devicePage.phoneText.getText();
		String smsKey = devicePage.smsCipherKeyText.getText();
		String cipherKey = devicePage.cipherKeyText.getText();
		String ac = devicePage.accessCodeText.getText();
		String xmlObjName = devicePage.xmlNameText.getText();
		String siaName = devicePage.siaNameText.getText();
		String cidName = devicePage.cidNameText.getText();
		int siaLine = devicePage.siaLineSpinner.getSelection();
		int cidLine = devicePage.cidLineSpinner.getSelection();
		// The page's serial picks edit or add. The cipher key gets a "0x" prefix only for AG or
		// new-encryption types with a non-blank key; otherwise edit sends "" while add sends the
		// text as typed. For AG with a serial that is not proto2, the key "ABCD" gives cipher
		// "0xABCD", SMS key "" and access code null.
		if (devicePage.serial != null) {
			registeredServer.sendCommandEditDevice(type, sn, phone, schema,
					(d == DeviceType.AG || d.isNewEnc()) && cipherKey.trim().length() > 0 ? "0x" + cipherKey : "",
					(d.isNewEnc() || (d == DeviceType.AG && Settings.isAGProto2(sn))) && smsKey.trim().length() > 0 ? "0x" + smsKey : "",
					d == DeviceType.AG && !Settings.isAGProto2(sn) ? null : ac, desc, xmlObjName, siaName,
					String.valueOf(siaLine), cidName, String.valueOf(cidLine), dtmf, dtmf_obj);
		} else {
			registeredServer.sendCommandAddDevice(type, sn, phone, schema,
					(d == DeviceType.AG || d.isNewEnc()) && cipherKey.trim().length() > 0 ? "0x" + cipherKey : cipherKey,
							(d.isNewEnc() || (d == DeviceType.AG && Settings.isAGProto2(sn))) && smsKey.trim().length() > 0 ? "0x" + smsKey : "",
					d == DeviceType.AG && !Settings.isAGProto2(sn) ? null : ac, desc, xmlObjName, siaName,
					String.valueOf(siaLine), cidName, String.valueOf(cidLine), dtmf, dtmf_obj);
		}

		// Moves the progress bar to the halfway mark and logs that the client is waiting for the
		// server.
		progressPage.msgSend();
	}

	/**
	 * Device edit queried.
	 *
	 * @param attributes the attributes
	 */
	public void deviceEditQueried(Attributes attributes) {
		// Only a deviceEntry for the selected type and the same serial (compared as numbers) fills
		// the form, and any other reply is ignored. Each widget is set only when its attribute is
		// present, so absent attributes keep the current values.
		if ("deviceEntry".equals(attributes.getValue("command"))
				&& DeviceType.fromName(attributes.getValue("type")) == getSelectedDeviceType()
				&& Long.valueOf(devicePage.serialNumberText.getText()).equals(Long.valueOf(attributes.getValue("sn")))) {
			if (attributes.getValue("schema") != null)
				devicePage.schemaCombo.setText(attributes.getValue("schema"));
			if (attributes.getValue("key") != null) {
				// Strips the "0x" that nextPressed adds, so "0xABCD" shows as "ABCD"; a value
				// without the prefix is shown unchanged.
				devicePage.cipherKeyText.setText(attributes.getValue("key").startsWith("0x")
						? attributes.getValue("key").substring(2) : attributes.getValue("key"));
			}
			if (attributes.getValue("SMSkey") != null) {
				devicePage.smsCipherKeyText.setText(attributes.getValue("SMSkey").startsWith("0x")
						? attributes.getValue("SMSkey").substring(2) : attributes.getValue("SMSkey"));
			}
			if (attributes.getValue("ac") != null)
				devicePage.accessCodeText.setText(attributes.getValue("ac"));
			if (attributes.getValue("description") != null)
				devicePage.descriptionText.setText(attributes.getValue("description"));
			if (attributes.getValue("phone") != null)
				devicePage.phoneText.setText(attributes.getValue("phone"));
			if (attributes.getValue("CIDName") != null)
				devicePage.cidNameText.setText(attributes.getValue("CIDName"));
			if (attributes.getValue("CIDLine") != null)
				devicePage.cidLineSpinner
						.setSelection(Integer.valueOf(attributes.getValue("CIDLine").isEmpty() ? "1" : attributes.getValue("CIDLine")));
			if (attributes.getValue("SIAName") != null)
				devicePage.siaNameText.setText(attributes.getValue("SIAName"));
			if (attributes.getValue("SIALine") != null)
				devicePage.siaLineSpinner
						.setSelection(Integer.valueOf(attributes.getValue("SIALine").isEmpty() ? "1" : attributes.getValue("SIALine")));
			if (attributes.getValue("XMLObjectName") != null)
				devicePage.xmlNameText.setText(attributes.getValue("XMLObjectName"));
			if (devicePage.getSelectedDevice().isDtmf()) {
				String decode = attributes.getValue("DataDecode");
				// DataDecode CID selects index 1 and FAST42 index 2; any other value leaves the
				// combo as it was. The checkbox is ticked only for DataObjNum "msg" in any case.
				if ("CID".equals(decode)) {
					devicePage.dtmfCombo.select(1);
				} else if ("FAST42".equals(decode)) {
					devicePage.dtmfCombo.select(2);
				}
				devicePage.dtmfCheckbox
						.setSelection("msg".equalsIgnoreCase(attributes.getValue("DataObjNum")));
			}
			// The account-number widgets can be null, so each is filled only when the page created
			// it and the attribute is present.
			if (devicePage.accountNumber0 != null && attributes.getValue("accountNumber0") != null) {
				devicePage.accountNumber0.setText(attributes.getValue("accountNumber0"));
			}
			if (devicePage.accountNumber1 != null && attributes.getValue("accountNumber1") != null) {
				devicePage.accountNumber1.setText(attributes.getValue("accountNumber1"));
			}
			if (devicePage.accountNumber2 != null && attributes.getValue("accountNumber2") != null) {
				devicePage.accountNumber2.setText(attributes.getValue("accountNumber2"));
			}
			if (devicePage.accountNumber3 != null && attributes.getValue("accountNumber3") != null) {
				devicePage.accountNumber3.setText(attributes.getValue("accountNumber3"));
			}
			if (devicePage.accountNumber4 != null && attributes.getValue("accountNumber4") != null) {
				devicePage.accountNumber4.setText(attributes.getValue("accountNumber4"));
			}
			// Runs after the account numbers are filled, because setLogicText reads those widgets.
			if (devicePage.cidLogicTitleLabel != null && attributes.getValue("accountNumbersLogic") != null) {
				setLogicText(attributes);
			}
		}
	}
	
	/**
	 * Builds the logic summary from the first character of accountNumbersLogic. With '0' it shows
	 * the single-number message and account number 0. With '1' it shows the plural message and
	 * lists the non-empty numbers 0 to 4, separated by commas: "11", "", "33" gives "<msg> 11,
	 * 33". Any other character leaves the label empty.
	 */
	private void setLogicText(Attributes attributes) {
		if (attributes.getValue("accountNumbersLogic").isEmpty() || attributes.getValue("accountNumber0").isEmpty()) {
			devicePage.cidLogicTitleLabel.setText("");
			return;
		}
		String cidLogic = attributes.getValue("accountNumbersLogic");
		StringBuilder cidLogicString = new StringBuilder("");
		if (cidLogic.charAt(0) == '0') {
			cidLogicString.append(Messages.getString("AddNewDeviceWizard.CidLogicSentNumber"));
			cidLogicString.append(" ");
			cidLogicString.append(devicePage.accountNumber0.getText());
		} else if (cidLogic.charAt(0) == '1') {
			cidLogicString.append(Messages.getString("AddNewDeviceWizard.CidLogicSentNumbers"));
			cidLogicString.append(" ");
			cidLogicString.append(devicePage.accountNumber0.getText());
			if (!devicePage.accountNumber1.getText().isEmpty()) {
				cidLogicString.append(", ").append(devicePage.accountNumber1.getText());
			}
			if (!devicePage.accountNumber2.getText().isEmpty()) {
				cidLogicString.append(", ").append(devicePage.accountNumber2.getText());
			}
			if (!devicePage.accountNumber3.getText().isEmpty()) {
				cidLogicString.append(", ").append(devicePage.accountNumber3.getText());
			}
			if (!devicePage.accountNumber4.getText().isEmpty()) {
				cidLogicString.append(", ").append(devicePage.accountNumber4.getText());
			}
		}
		devicePage.cidLogicTitleLabel.setText(cidLogicString.toString());
	}

	/**
	 * Gets the selected device type.
	 *
	 * @return the selected device type
	 */
	private DeviceType getSelectedDeviceType() {
		// Reads the page's current selection, so replies are checked against the type selected
		// when they arrive.
		return devicePage.getSelectedDevice();
	}

	/**
	 * Device edit schemas queried.
	 *
	 * @param attributes the attributes
	 */
	public void deviceEditSchemasQueried(Attributes attributes) {
		// Schema replies are handled by the device page itself.
		devicePage.deviceEditSchemasQueried(attributes);
	}

}
