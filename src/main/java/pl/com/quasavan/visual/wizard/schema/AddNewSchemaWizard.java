/*
 * Two-page wizard that adds or edits a device schema on a registered server: the first page
 * collects the settings and the second shows progress. When the dialog's Next fires nextPressed,
 * the wizard looks up the SchemaType for the chosen device type. It fills parallel title/value
 * arrays from the page widgets, sends them through the server and tells the progress page the
 * message went out. Replies come back through responseReceived, which marks success or failure. In
 * edit mode, schemaEditQueried copies a queried schema entry into the page widgets. A non-null
 * schemaPage.name selects edit behaviour everywhere in this class.
 */
package pl.com.quasavan.visual.wizard.schema;

import java.util.Arrays;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Text;
import org.xml.sax.Attributes;

import pl.com.quasavan.logic.DeviceType;
import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.schema.SchemaResolver;
import pl.com.quasavan.visual.schema.SchemaType;

public class AddNewSchemaWizard extends Wizard  {

	/**
	 * Server the add/edit command is sent through.
	 */
	private RegisteredServer server;

	private SchemaPage schemaPage;

	private SchemaProgressPage schemaProgressPage;

	/**
	 * Re-reads the combo on every call, so the result always follows the current selection on the
	 * first page.
	 */
	protected DeviceType getDeviceType() {
		return DeviceType.fromDescription(schemaPage.deviceTypeCombo.getText());
	}

	public AddNewSchemaWizard(RegisteredServer server) {
		this.server = server;

		setWindowTitle(Messages.getString("AddNewSchemaWizard.AddNewSchemaTitle")); //$NON-NLS-1$
		schemaPage = new SchemaPage(server);
		schemaProgressPage = new SchemaProgressPage();

		addPage(schemaPage);
		addPage(schemaProgressPage);
		setHelpAvailable(true);
	}

	/**
	 * Editing constructor: the schema name goes into the window title and, with the stored
	 * settings as strings, into both pages.
	 */
	public AddNewSchemaWizard(RegisteredServer server, String name, String description, String deviceType, String netTimeout1, String netTimeout2,	String smsTimeout) {
		this.server = server;

		setWindowTitle(Messages.getString("AddNewSchemaWizard.ModifySchemaTitle") + " - " + name); //$NON-NLS-1$ //$NON-NLS-2$
		schemaPage = new SchemaPage(server, name, description,deviceType, netTimeout1, netTimeout2, smsTimeout);
		schemaProgressPage = new SchemaProgressPage(name);

		addPage(schemaPage);
		addPage(schemaProgressPage);
		setHelpAvailable(true);
	}

	/**
	 * Fills both arrays from index 0 in a fixed order and returns the schema name to send with
	 * them. Event codes come first, then the fixed parameters. The arrays must be large enough for
	 * every slot written here.
	 */
	private String setSchemaParameterValues(String[] parameterTitles, String[] parameterValues, SchemaType configuration) {
		int idx = 0;

		// Each fetchValues call starts at the index the previous one returned, so the CID, SIA and
		// XML blocks sit back to back.
		idx = configuration.fetchValues(parameterTitles, parameterValues, "CID", schemaPage.EVENTS_CID, idx);
		idx = configuration.fetchValues(parameterTitles, parameterValues, "SIA", schemaPage.EVENTS_SIA, idx);
		idx = configuration.fetchValues(parameterTitles, parameterValues, "XML", schemaPage.EVENTS_XML, idx);

		parameterTitles[idx] = "TimeSync";
		parameterValues[idx] = schemaPage.time_sync.getSelection() ? "on" : "off";
		idx++;
		
		parameterTitles[idx] = "TimeSyncMaxDifference";
		parameterValues[idx] = String.valueOf(schemaPage.maxDifference.getSelection());
		idx++;
		
		parameterTitles[idx] = "TimeSyncTimeOffset";
		// Converts a combo position to an hour offset by subtracting 13, e.g. index 10 gives -3
		// and index 15 gives 2.
		parameterValues[idx] = String.valueOf(schemaPage.combo.getSelectionIndex()-13);
		idx++;
		
		parameterTitles[idx] = "TimeSyncTimeOffsetMinutesPart";
		// Each minutes-combo step is 15 minutes: index 2 gives 30.
		parameterValues[idx] = String.valueOf(schemaPage.comboMinutes.getSelectionIndex() * 15);
		idx++;
		
		parameterTitles[idx] = "TimeSyncDayLightSaving";
		parameterValues[idx] = schemaPage.dst.getSelection() ? "on" : "off";
		idx++;
		
		parameterTitles[idx] = "netLimitBytes";
		parameterValues[idx] = String.valueOf(schemaPage.netLimitBytes.getSelection());
		idx++;
		
		parameterTitles[idx] = "netLimitConnections";
		parameterValues[idx] = String.valueOf(schemaPage.netLimitConnections.getSelection());
		idx++;
		
		parameterTitles[idx] = "netLimitSeconds";
		parameterValues[idx] = String.valueOf(schemaPage.netLimitSeconds.getSelection());
		idx++;
		
		parameterTitles[idx] = "smsLimitMessages";
		parameterValues[idx] = String.valueOf(schemaPage.smsLimitMessages.getSelection());
		idx++;
		
		parameterTitles[idx] = "smsLimitSeconds";
		parameterValues[idx] = String.valueOf(schemaPage.smsLimitSeconds.getSelection());
		idx++;
		
		parameterTitles[idx] = "command";
		// Whether the page has a name decides the command, and with it where the name slot is
		// written (here for edit, further down for add).
		parameterValues[idx] = schemaPage.name != null ? "editSchema" : "addSchema";
		idx++;
		
		parameterTitles[idx] = "type";
		parameterValues[idx] = getSelectedType();
		idx++;
		
		if (schemaPage.name != null) {
			parameterTitles[idx] = "name";
			parameterValues[idx] = schemaPage.name;
			idx++;
		}
		
		parameterTitles[idx] = "description";
		parameterValues[idx] = schemaPage.TDesc.getText();
		idx++;
		
		parameterTitles[idx] = "netTimeout1";
		parameterValues[idx] = String.valueOf(schemaPage.net1.getSelection());
		idx++;
		
		parameterTitles[idx] = "netTimeout2";
		parameterValues[idx] = String.valueOf(schemaPage.net2.getSelection());
		idx++;
		
		parameterTitles[idx] = "smsTimeout";
		parameterValues[idx] = String.valueOf(schemaPage.sms.getSelection());
		idx++;

		String schemaName;
		// Add mode: the new name is the trimmed text of the name field, and that same value is
		// returned.
		if (schemaPage.name == null) {
			parameterTitles[idx] = "name";
			parameterValues[idx] = schemaPage.TName.getText().trim();
			schemaName = parameterValues[idx];
			idx++;
		}
		else {
			schemaName = schemaPage.name;
		}
	
		// The first output group is sent only when it is non-empty and its combo is enabled. The
		// second group is checked only for null and enablement, so an empty string can be sent for
		// it.
		if (schemaPage.outputGroup1.getText() != null && schemaPage.outputGroup1.getText().length() > 0
			&& schemaPage.outputGroup1.getEnabled()) {
			parameterTitles[idx] = "outputGroup";
			parameterValues[idx] = schemaPage.outputGroup1.getText();
			idx++;
		}
	
		if (schemaPage.outputGroup2.getText() != null && schemaPage.outputGroup2.getEnabled()) {
			parameterTitles[idx] = "outputGroup2";
			parameterValues[idx] = schemaPage.outputGroup2.getText();
			idx++;
		}	
	
		// Written only when the page created this checkbox.
		if (schemaPage.cidSubsystemsPropagationCheckBox != null) {
			parameterTitles[idx] = "cidSubsystemsPropagation";
			parameterValues[idx] = schemaPage.cidSubsystemsPropagationCheckBox.getSelection() ? "true" : "false";
		}	
		
		return schemaName;
	}

	/**
	 * Sizes the arrays from the resolved configuration, fills them, and sends the command.
	 */
	protected void nextPressed() {

		String schemaName = "";

		DeviceType deviceType = getDeviceType();

		SchemaType configuration = SchemaResolver.INSTANCE.get(deviceType);

		// An unresolvable device type stops the step with an unchecked exception before anything
		// is sent.
		if (configuration == null) {
			throw new RuntimeException("configuration not found for:" + deviceType);
		}

		// three entries (XML, CID, SIA) per event, plus the fixed parameters
		int size = 3 * configuration.getSize();

		// The fixed part adds 21 slots. A configuration of size 4 gives 3*4 + 21 = 33 slots in
		// each array. Slots that are not written stay null.
		size += 9 +
				5 +
				6 +
				1;

		String[] parameterTitles = new String[size];

		String[] parameterValues = new String[size];

		schemaName = setSchemaParameterValues(parameterTitles, parameterValues,configuration);

		sendCommandAddEditSchema(schemaName, parameterTitles, parameterValues);
	}

	/**
	 * The progress page is notified only after the server call returns.
	 */
	private void sendCommandAddEditSchema(String schemaName, String[] parameterTitles, String[] parameterValues) {
		server.sendCommandEditSchema(schemaName, getSelectedType(),	parameterTitles, parameterValues);

		schemaProgressPage.msgSend();
	}

	/**
	 * Writes three consecutive slots named XML, CID and SIA plus the given suffix, taking trimmed
	 * text from the same position in each field array. With idx 6 it fills slots 6 to 8 and
	 * returns 9.
	 */
	int getTextValues(Text[] t_xml, Text[] t_cid, Text[] t_sia, int txt_idx, int idx, String name, String pn[], String pv[]) {

		pn[idx] = "XML" + name;
		pn[idx + 1] = "CID" + name;
		pn[idx + 2] = "SIA" + name;
		pv[idx] = t_xml[txt_idx].getText().trim();
		pv[idx + 1] = t_cid[txt_idx].getText().trim();
		pv[idx + 2] = t_sia[txt_idx].getText().trim();

		return idx + 3;
	}

	/**
	 * The type is compared case-insensitively here. Any mismatch passes the whole attribute set to
	 * the progress page as the failure detail.
	 */
	public void responseReceived(Attributes attributes) {
		// a successful response to sendCommandAddEditSchema is:
		// command=schemaEntry, type=<selected device type>, name=<schemaPage.TName.getText().trim()>
		// anything else is treated as a failure
		if("schemaEntry".equals(attributes.getValue("command")) && getDeviceType().getName().equalsIgnoreCase(attributes.getValue("type")) && schemaPage.TName.getText().trim().equals(attributes.getValue("name"))) {
			schemaProgressPage.setFinishedSuccessfully();
		}
		else {
			schemaProgressPage.setFailed(attributes);
		}
	}

	protected String getSelectedType() {
		return getDeviceType().getName();
	}

	/**
	 * Applies a queried schema entry only when command, exact type and the page's name all match,
	 * and ignores it otherwise. Each numeric field is set only if its attribute is present, and a
	 * non-numeric value makes Integer.valueOf throw NumberFormatException.
	 */
	public void schemaEditQueried(Attributes attributes) {
		if("schemaEntry".equals(attributes.getValue("command")) && getSelectedType().equals(attributes.getValue("type")) && schemaPage.name.equals(attributes.getValue("name"))) {

			if (attributes.getValue("netTimeout1") != null)
				schemaPage.net1.setSelection(Integer.valueOf(attributes.getValue("netTimeout1")));

			if (attributes.getValue("netTimeout2") != null)
				schemaPage.net2.setSelection(Integer.valueOf(attributes.getValue("netTimeout2")));

			if (attributes.getValue("smsTimeout") != null)
				schemaPage.sms.setSelection(Integer.valueOf(attributes.getValue("smsTimeout")));

			if (attributes.getValue("netLimitBytes") != null)
				schemaPage.netLimitBytes.setSelection(Integer.valueOf(attributes.getValue("netLimitBytes")));

			if (attributes.getValue("netLimitConnections") != null)
				schemaPage.netLimitConnections.setSelection(Integer.valueOf(attributes.getValue("netLimitConnections")));

			if (attributes.getValue("netLimitSeconds") != null)
				schemaPage.netLimitSeconds.setSelection(Integer.valueOf(attributes.getValue("netLimitSeconds")));

			if (attributes.getValue("smsLimitMessages") != null)
				schemaPage.smsLimitMessages.setSelection(Integer.valueOf(attributes.getValue("smsLimitMessages")));

			if (attributes.getValue("smsLimitSeconds") != null)
				schemaPage.smsLimitSeconds.setSelection(Integer.valueOf(attributes.getValue("smsLimitSeconds")));

			if (attributes.getValue("outputGroup") != null) {
				// A group not yet among the combo items is added and the combo is disabled, so it
				// is not changed. A group that is already listed is only selected.
				if (schemaPage.outputGroup1.getItems() == null || !Arrays.asList(schemaPage.outputGroup1.getItems()).contains(attributes.getValue("outputGroup"))) {
					schemaPage.outputGroup1.add(attributes.getValue("outputGroup"));
					schemaPage.outputGroup1.setEnabled(false);
				}

				schemaPage.outputGroup1.setText(attributes.getValue("outputGroup"));
			}

			// The literal "NULL" means there is no second output group.
			if (attributes.getValue("outputGroup2") != null && !"NULL".equals(attributes.getValue("outputGroup2"))) {
				if (schemaPage.outputGroup2.getItems() == null || !Arrays.asList(schemaPage.outputGroup2.getItems()).contains(attributes.getValue("outputGroup2"))) {
					schemaPage.outputGroup2.add(attributes.getValue("outputGroup2"));
					schemaPage.outputGroup2.setEnabled(false);
				}
				schemaPage.outputGroup2.setText(attributes.getValue("outputGroup2"));
			}
			
			if (attributes.getValue("cidSubsystemsPropagation") != null)
				schemaPage.cidSubsystemsPropagationCheckBox.setSelection(attributes.getValue("cidSubsystemsPropagation").equals("true"));

			// Resolves the schema type again, because the event widgets are filled through it.
			DeviceType dt = getDeviceType();

			SchemaType st = SchemaResolver.INSTANCE.get(dt);

			if (st == null) {
				throw new RuntimeException("device configuration lost");
			}

			// When time sync is supported, the max-difference and offset attributes must be
			// present and numeric, since they are parsed without a null check.
			if (st.isTimeSyncEnabled()) {
				schemaPage.time_sync.setSelection("on".equals(attributes.getValue("TimeSync")));

				schemaPage.maxDifference.setSelection(Integer.valueOf(attributes.getValue("TimeSyncMaxDifference")));

				int toOffset = Integer.valueOf(attributes.getValue("TimeSyncTimeOffset"));
				// Builds the combo label from the offset: -3 gives "GMT -3", 2 gives "GMT +2" and
				// 0 gives "GMT +0".
				schemaPage.combo.setText("GMT " + (toOffset >= 0 ? "+" : "") + toOffset);
			}
			// A reply without the minutes part disables the minutes combo instead of leaving a
			// stale value selectable.
			if (attributes.getValue("TimeSyncTimeOffsetMinutesPart") != null) {
				schemaPage.comboMinutes.setText(attributes.getValue("TimeSyncTimeOffsetMinutesPart"));
			} else {
				schemaPage.comboMinutes.setEnabled(false);
			}
			
			schemaPage.dst.setSelection("on".equals(attributes.getValue("TimeSyncDayLightSaving")));

			// The event code fields for each protocol prefix are filled from the attributes by the
			// schema type.
			st.updateValues("XML",  schemaPage.EVENTS_XML, attributes );
			st.updateValues("CID",  schemaPage.EVENTS_CID, attributes );
			st.updateValues("SIA",  schemaPage.EVENTS_SIA, attributes );

			// Marks the page complete only after every field has been loaded.
			schemaPage.setPageComplete(true);
		}
	}
	
	/**
	 * Sets each of the three fields at idx only when idx is in range for that array and the field
	 * exists. Each value is looked up under the matching prefix plus name.
	 */
	void setTextValues(Text[] t_xml, Text[] t_cid, Text[] t_sia, int idx, String name, Attributes attributes) {
		if (0 <= idx && idx < t_xml.length && t_xml[idx] != null)
			t_xml[idx].setText(getValueFromXML(attributes, "XML" + name));

		if (0 <= idx && idx < t_cid.length && t_cid[idx] != null)
			t_cid[idx].setText(getValueFromXML(attributes, "CID" + name));

		if (0 <= idx && idx < t_sia.length && t_sia[idx] != null)
			t_sia[idx].setText(getValueFromXML(attributes, "SIA" + name));
	}

	/**
	 * Maps an absent attribute, or one equal to "NULL" in any case, to an empty string, so fields
	 * are cleared rather than showing that marker.
	 */
	String getValueFromXML(Attributes attributes, String name) {
		String v = attributes.getValue(name);

		if (v != null && !"NULL".equalsIgnoreCase(v))
			return v;

		return "";
	}

	/**
	 * Finish does no work, because the command is sent when Next is pressed.
	 */
	public boolean performFinish() {
		return true;
	}
}
