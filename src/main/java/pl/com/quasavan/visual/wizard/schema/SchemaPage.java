/*
 * Builds a wizard page for adding a new schema or modifying an existing one; a non-null name
 * passed to the constructor puts the page into modify mode. createControl builds a General tab of
 * shared settings, then createControls adds XML, CID and SIA tabs for the chosen device type.
 * Selecting another type in the device combo disposes those three tabs and rebuilds them. The
 * General tab must exist before createControls runs, because createControls changes its time-sync
 * and CID groups. The widgets are package-visible fields, so other code can read the entered
 * values from them.
 */
package pl.com.quasavan.visual.wizard.schema;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import pl.com.quasavan.logic.DeviceType;
import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.DialogUtility;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.schema.SchemaResolver;
import pl.com.quasavan.visual.schema.SchemaType;

/**
 * The name field decides the mode for the whole page: null means adding, non-null means modifying.
 * Several widgets branch on it when they are built.
 */
class SchemaPage extends WizardPage {

	Text TName;
	Text TDesc;
	Spinner net1;
	Spinner net2;
	Spinner sms;
	Combo deviceTypeCombo;

	Button time_sync;
	Spinner maxDifference;
	Combo combo;
	Combo outputGroup1;
	Combo outputGroup2;

	Button dst;
	Spinner netLimitBytes;
	Spinner netLimitSeconds;
	Spinner smsLimitMessages;
	Spinner smsLimitSeconds;
	Spinner netLimitConnections;
	Combo comboMinutes;
	Button cidSubsystemsPropagationCheckBox;
	String name;
	/**
	 * Reused across device-type switches. createControls sets their length, and each array is
	 * passed to SchemaType.createTab for its own tab.
	 */
	Text[] EVENTS_XML, EVENTS_CID, EVENTS_SIA;
	/**
	 * Passed to createTab for the XML, SIA and CID tabs in turn, one constant per tab.
	 */
	private static final int MAX_XML = 64;
	private static final int MAX_SIA = 32;
	private static final int MAX_CID = 52;

	private RegisteredServer server;
	private String description;
	/**
	 * Stored as a name, not a description. It is converted with DeviceType.fromName only when the
	 * page is in modify mode.
	 */
	private String deviceType;
	private String netTimeout1;
	private String netTimeout2;
	private String smsTimeout;

	/**
	 * Kept as a field so createControls can enable or disable its children when the device type
	 * changes.
	 */
	private Group deviceTimeSynchronization;
	private TabFolder tabFolder;
	private TabItem xmlTab;
	private TabItem cidTab;
	private TabItem siaTab;
	/**
	 * Hidden when built. createControls shows it only for DeviceType.GD.
	 */
	Group cidSubsystemsGroup;

	/**
	 * Add-mode constructor. name and the timeout strings stay null, so every widget falls back to
	 * its default value. The page starts incomplete until a non-blank name is typed.
	 */
	SchemaPage(RegisteredServer server) {
		super(Messages.getString("AddNewSchemaWizard.Schema"));
		this.server = server;
		setTitle(Messages.getString("AddNewSchemaWizard.AddingSchema"));
		setDescription(Messages
				.getString("AddNewSchemaWizard.PleaseEnterParameters"));
		setImageDescriptor(ImageDescriptor.createFromImage(ImageProducer
				.getImage(Display.getDefault(), "res/schemat64x50v2.png"))); // $NON-NLS-1$
		setPageComplete(false);
	}

	/**
	 * Modify-mode constructor. The timeout strings are parsed later with Integer.valueOf, so each
	 * must be a decimal integer or null. A non-numeric value throws NumberFormatException when the
	 * General tab is built.
	 */
	SchemaPage(RegisteredServer server, String name, String desc,
			String deviceType, String netTimeout1, String netTimeout2,
			String smsTimeout) {
		super(Messages.getString("AddNewSchemaWizard.Schema"));
		this.server = server;
		setTitle(Messages.getString("AddNewSchemaWizard.ModificationSchema"));
		setDescription(Messages
				.getString("AddNewSchemaWizard.PleaseEnterParameters"));
		setImageDescriptor(ImageDescriptor.createFromImage(ImageProducer
				.getImage(Display.getDefault(), "res/schemat64x50v2.png"))); // $NON-NLS-1$
		setPageComplete(false);
		this.name = name;
		this.description = desc;
		this.deviceType = deviceType;
		this.netTimeout1 = netTimeout1;
		this.netTimeout2 = netTimeout2;
		this.smsTimeout = smsTimeout;
	}

	/**
	 * The General tab is built first so that deviceTimeSynchronization and cidSubsystemsGroup
	 * exist when createControls dereferences them. Reversing these steps would cause a
	 * NullPointerException.
	 */
	public void createControl(Composite parent) {
		tabFolder = new TabFolder(parent, SWT.NONE);
		GridData gridData;

		gridData = new GridData();
		gridData.verticalAlignment = SWT.FILL;
		gridData.horizontalSpan = 2;
		gridData.widthHint = 650;
		gridData.minimumHeight = 715;
		gridData.grabExcessVerticalSpace = true;
		tabFolder.setLayoutData(gridData);

		TabItem mainTab = new TabItem(tabFolder, SWT.NONE);
		mainTab.setText(Messages.getString("AddNewSchemaWizard.General"));
		mainTab.setToolTipText(Messages.getString(
				"AddNewSchemaWizard.GeneralTip"));
		Control controlTab = getGeneralTab(tabFolder);
		mainTab.setControl(controlTab);

		// Create device param tabs based on device type
		createControls(name == null ? DeviceType.AG : DeviceType
				.fromName(deviceType));

		setControl(tabFolder);
		// Keeps the wizard dialog from shrinking below a usable size. The scrolled General tab
		// covers anything smaller than its content.
		getShell().setMinimumSize(525, 430);
	}

	/**
	 * Lays out a four-column grid. Most rows are a label followed by a control spanning three
	 * columns, or two label/spinner pairs side by side. The grid is wrapped in a scrolled
	 * composite so a small window still reaches every field.
	 */
	private Composite getGeneralTab(Composite parent) {
		ScrolledComposite scrolledComposite = new ScrolledComposite(parent,
				SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData gridData = new GridData();
		scrolledComposite.setLayoutData(gridData);

		Composite composite = new Composite(scrolledComposite, SWT.NONE);

		GridLayout gridLayout = new GridLayout(4, false);
		composite.setLayout(gridLayout);
		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		composite.setLayoutData(gridData);

		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalSpan = 3;

		Label typeOfDevice = new Label(composite, SWT.LEFT);
		typeOfDevice.setText(Messages.getString("Common.DeviceType"));

		// A vertical FillLayout wrapper lets the combo stretch across the three-column span given
		// by gridData.
		Composite yesNo = new Composite(composite, SWT.NONE);
		FillLayout fillLayout = new FillLayout(SWT.VERTICAL);
		yesNo.setLayout(fillLayout);
		yesNo.setLayoutData(gridData);

		deviceTypeCombo = new Combo(yesNo, SWT.BORDER | SWT.DROP_DOWN
				| SWT.READ_ONLY);
		// UNK is left out, so the user can pick only a known type.
		for (DeviceType dt : DeviceType.values()) {
			if (dt != DeviceType.UNK) {
				deviceTypeCombo.add(dt.getDescription());
			}
		}

		// A plain click and a default selection (for example Enter) share one handler. Each of
		// them rebuilds the protocol tabs.
		deviceTypeCombo.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				widgetDefaultSelected(selectionEvent);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent selectionEvent) {
				DeviceType dt = DeviceType.fromDescription(deviceTypeCombo
						.getText());
				// fromDescription maps the combo text back to a type. UNK is skipped so the
				// existing tabs stay untouched.
				if (dt != DeviceType.UNK) {
					createControls(dt);
					// Re-packs the folder's parent so the dialog resizes to fit the rebuilt tabs.
					tabFolder.getParent().pack();
				}
			}
		});

		// This layout object is also passed to both output-group combos, so all three controls
		// span three columns and are vertically centred.
		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalSpan = 3;

		Label labelNazwa = new Label(composite, SWT.LEFT);
		labelNazwa.setText(Messages.getString("AddNewSchemaWizard.Name"));

		TName = new Text(composite, SWT.LEFT | SWT.BORDER);
		TName.setLayoutData(gridData);

		// In modify mode the name and device type are fixed. Only the other settings can change.
		if (name != null) {
			TName.setText(name);
			TName.setEnabled(false);
			deviceTypeCombo.setEnabled(false);
			deviceTypeCombo.setText(DeviceType.fromName(deviceType)
					.getDescription());
		} else {
			deviceTypeCombo.setText(DeviceType.AG.getDescription());
		}
		// Any edit marks the page complete only when the name has non-whitespace text. For
		// example, "  " gives a trimmed length of 0, so the page stays incomplete.
		TName.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				setPageComplete(TName.getText().trim().length() > 0);
			}
		});

		createOutputGroupsSection(composite, gridData);

		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.heightHint = 36;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalSpan = 3;
		Label labelDescription = new Label(composite, SWT.LEFT);
		labelDescription.setText(Messages.getString("Common.Description")
				.concat(":")); // $NON-NLS-1$

		TDesc = new Text(composite, SWT.LEFT | SWT.MULTI | SWT.BORDER);
		TDesc.setLayoutData(gridData);

		if (description != null) {
			TDesc.setText(description);
		}

		Label label = new Label(composite, SWT.LEFT);
		label.setText(Messages.getString("AddNewSchemaWizard.DeviceTimeout"));
		// Each spinner sits in a four-column row. Its label fills one cell and the spinner the
		// next, so two settings share each row.
		net1 = new Spinner(composite, SWT.LEFT | SWT.BORDER);
		net1.setMinimum(1);
		net1.setMaximum(99999);

		if (netTimeout1 == null) {
			// Default used when no stored value exists. Any parsed value outside 1..99999 is
			// clamped by the Spinner.
			net1.setSelection(600);
		} else {
			net1.setSelection(Integer.valueOf(netTimeout1));
		}
		net1.pack();

		label = new Label(composite, SWT.LEFT);
		label.setText(Messages.getString("AddNewSchemaWizard.NetBytesLimit"));
		netLimitBytes = new Spinner(composite, SWT.LEFT | SWT.BORDER);
		netLimitBytes.setMinimum(0);
		netLimitBytes.setMaximum(Integer.MAX_VALUE);
		if (name == null) {
			netLimitBytes.setSelection(0);
		}
		netLimitBytes.pack();

		label = new Label(composite, SWT.LEFT);
		label.setText(Messages.getString(
				"AddNewSchemaWizard.DisconnectTimeout"));
		net2 = new Spinner(composite, SWT.LEFT | SWT.BORDER);
		net2.setMinimum(1);
		net2.setMaximum(99999);

		if (netTimeout2 == null) {
			net2.setSelection(720);
		} else {
			net2.setSelection(Integer.valueOf(netTimeout2));
		}

		net2.pack();

		label = new Label(composite, SWT.LEFT);
		label.setText(Messages.getString(
				"AddNewSchemaWizard.NetConnectionsLimit"));
		netLimitConnections = new Spinner(composite, SWT.LEFT | SWT.BORDER);
		netLimitConnections.setMinimum(0);
		netLimitConnections.setMaximum(Integer.MAX_VALUE);
		// Always reset to 0, in both add and modify mode.
		netLimitConnections.setSelection(0);
		netLimitConnections.pack();

		label = new Label(composite, SWT.LEFT);
		label.setText(Messages.getString("AddNewSchemaWizard.SMSTimeout"));
		sms = new Spinner(composite, SWT.LEFT | SWT.BORDER);
		sms.setMinimum(1);
		sms.setMaximum(999999);

		if (smsTimeout == null) {
			sms.setSelection(1800);
		} else {
			sms.setSelection(Integer.valueOf(smsTimeout));
		}
		sms.pack();

		label = new Label(composite, SWT.LEFT);
		label.setText(Messages.getString("AddNewSchemaWizard.NetLimitPeriod"));
		netLimitSeconds = new Spinner(composite, SWT.LEFT | SWT.BORDER);
		netLimitBytes.setMinimum(0);
		netLimitSeconds.setMaximum(Integer.MAX_VALUE);
		netLimitSeconds.setSelection(0);
		netLimitSeconds.pack();

		// The first two labels are empty cell fillers. They push the SMS messages limit and its
		// spinner into columns three and four, below the right-hand settings.
		label = new Label(composite, SWT.LEFT);
		label = new Label(composite, SWT.LEFT);
		label = new Label(composite, SWT.LEFT);
		label.setText(Messages.getString(
				"AddNewSchemaWizard.SMSMessagesLimit"));
		smsLimitMessages = new Spinner(composite, SWT.LEFT | SWT.BORDER);
		smsLimitMessages.setMinimum(0);
		smsLimitMessages.setMaximum(Integer.MAX_VALUE);
		if (name == null) {
			smsLimitMessages.setSelection(0);
		}

		smsLimitMessages.pack();

		// Same two-filler pattern as above. It keeps the SMS limit period aligned under the SMS
		// messages limit.
		label = new Label(composite, SWT.LEFT);
		label = new Label(composite, SWT.LEFT);
		label = new Label(composite, SWT.LEFT);
		label.setText(Messages.getString(
				"AddNewSchemaWizard.SMSMessagesLimitPeriod"));
		smsLimitSeconds = new Spinner(composite, SWT.LEFT | SWT.BORDER);
		smsLimitSeconds.setMinimum(0);
		smsLimitSeconds.setMaximum(Integer.MAX_VALUE);
		if (name == null) {
			smsLimitSeconds.setSelection(0);
		}
		smsLimitSeconds.pack();

		// Spans all four columns below the settings grid. Its inner two-column grid pairs each
		// label with its control.
		deviceTimeSynchronization = new Group(composite, SWT.SHADOW_IN);
		deviceTimeSynchronization.setLayout(new GridLayout(2, false));
		deviceTimeSynchronization.setText(Messages.getString(
				"AddNewSchemaWizard.TimeSync"));

		gridData = new GridData();
		gridData.horizontalSpan = 4;
		gridData.grabExcessHorizontalSpace = true;
		gridData.widthHint = 400;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.BEGINNING;
		deviceTimeSynchronization.setLayoutData(gridData);

		Label label1 = new Label(deviceTimeSynchronization, SWT.RIGHT);
		label1.setText(Messages.getString(
				"AddNewSchemaWizard.SynchronizeTime"));

		time_sync = new Button(deviceTimeSynchronization, SWT.CHECK);

		label1 = new Label(deviceTimeSynchronization, SWT.RIGHT);
		label1.setText(Messages.getString("AddNewSchemaWizard.MaxDifference"));

		// Range 3..99999 with a default of 150. It shares its layout data with the two offset
		// combos, so all three are 45 pixels wide.
		maxDifference = new Spinner(deviceTimeSynchronization, SWT.LEFT
				| SWT.BORDER);
		maxDifference.setMaximum(99999);
		maxDifference.setMinimum(3);
		maxDifference.setIncrement(1);
		maxDifference.setSelection(150);
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.verticalAlignment = GridData.FILL;
		gridData.widthHint = 45;
		maxDifference.setLayoutData(gridData);

		label1 = new Label(deviceTimeSynchronization, SWT.RIGHT);
		label1.setText(Messages.getString("AddNewSchemaWizard.TimeOffset"));

		combo = new Combo(deviceTimeSynchronization, SWT.BORDER
				| SWT.DROP_DOWN | SWT.READ_ONLY);
		// Builds 27 entries from "GMT -13" to "GMT +13". Only non-negative offsets get an explicit
		// "+", so zero appears as "GMT +0", the default set below.
		for (int i = -13; i <= 13; i++) {
			combo.add("GMT " + ((i >= 0 ? "+" : "")) + i);
		}
		combo.setText("GMT +0");
		combo.setLayoutData(gridData);

		label1 = new Label(deviceTimeSynchronization, SWT.RIGHT);
		label1.setText(Messages.getString(
				"AddNewSchemaWizard.TimeOffsetMinutes"));

		comboMinutes = new Combo(deviceTimeSynchronization, SWT.BORDER
				| SWT.DROP_DOWN | SWT.READ_ONLY);
		// Adds 0, 15, 30 and 45 as the only minute offsets.
		for (int i = 0; i < 60; i += 15) {
			comboMinutes.add("" + i);
		}
		comboMinutes.setText("0");
		comboMinutes.setLayoutData(gridData);

		label1 = new Label(deviceTimeSynchronization, SWT.RIGHT);
		label1.setText(Messages.getString("AddNewSchemaWizard.DST"));

		dst = new Button(deviceTimeSynchronization, SWT.CHECK);

		cidSubsystemsGroup = new Group(composite, SWT.SHADOW_IN);
		cidSubsystemsGroup.setLayout(new GridLayout(2, false));
		cidSubsystemsGroup.setText(Messages.getString(
				"AddNewSchemaWizard.CidOptions"));
		// Stays hidden until createControls picks GD, so most device types never show it.
		cidSubsystemsGroup.setVisible(false);

		gridData = new GridData();
		gridData.horizontalSpan = 4;
		gridData.grabExcessHorizontalSpace = true;
		gridData.widthHint = 400;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.BEGINNING;
		cidSubsystemsGroup.setLayoutData(gridData);

		Label cidSubsystemsLabel = new Label(cidSubsystemsGroup, SWT.RIGHT);
		cidSubsystemsLabel.setText(Messages.getString(
				"AddNewSchemaWizard.UseCidAccountNumbers"));
		cidSubsystemsPropagationCheckBox = new Button(cidSubsystemsGroup,
				SWT.CHECK);

		// The minimum size is the composite's preferred size. Scrollbars appear only when the
		// viewport is smaller, and the content stretches to fill any extra room.
		composite.pack();
		scrolledComposite.setContent(composite);

		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT,
				SWT.DEFAULT));

		return scrolledComposite;
	}

	/**
	 * Both combos receive the same layout data, so each one spans three columns beside its label.
	 */
	private void createOutputGroupsSection(Composite composite,
			GridData gridData) {
		createOutputGroup1(composite, gridData);
		createOutputGroup2(composite, gridData);
	}

	private void createOutputGroup1(Composite composite, GridData gridData) {
		Label labelOutputGroup = new Label(composite, SWT.LEFT);
		labelOutputGroup.setText(Messages.getString(
				"AddNewSchemaWizard.OutputGroup"));

		outputGroup1 = new Combo(composite, SWT.BORDER | SWT.DROP_DOWN
				| SWT.READ_ONLY);
		// Lists the server's groups in their list order. With an empty list the combo has no
		// items.
		for (int i = 0; i < server.groupList.size(); i++) {
			outputGroup1.add(server.groupList.get(i));
		}

		// A lone group is preselected. With several groups the user must choose one.
		if (server.groupList.size() == 1) {
			outputGroup1.setText(outputGroup1.getItem(0));
		}
		outputGroup1.setLayoutData(gridData);

		// Keeps the two output groups distinct. Choosing in the first combo a group already held
		// by the second clears the second and shows an error. A different choice clears any
		// earlier error.
		outputGroup1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent selectionEvent) {
				String selectedGroup = outputGroup1.getText();
				if (selectedGroup.equals(outputGroup2.getText())) {
					outputGroup2.setText(""); // $NON-NLS-1$
					setErrorMessage(Messages.getString(
							"AddNewSchemaWizard.ErrorTheSameOutputGroups")); // $NON-NLS-1$
				} else {
					setErrorMessage(null);
				}
			}
		});
	}

	private void createOutputGroup2(Composite composite, GridData gridData) {
		Label labelOutputGroup2 = new Label(composite, SWT.LEFT);
		labelOutputGroup2.setText(Messages.getString(
				"AddNewSchemaWizard.OutputGroup2"));

		outputGroup2 = new Combo(composite, SWT.BORDER | SWT.DROP_DOWN
				| SWT.READ_ONLY);
		// An empty first entry lets the second output group stay unset. Selecting it via
		// setText("") picks this entry.
		outputGroup2.add(""); // $NON-NLS-1$
		for (int i = 0; i < server.groupList.size(); i++) {
			outputGroup2.add(server.groupList.get(i));
		}

		outputGroup2.setText(outputGroup2.getItem(0));
		outputGroup2.setLayoutData(gridData);

		// If the second combo matches the first, the second combo itself is reset to the empty
		// entry and an error is shown. The first combo is never changed here.
		outputGroup2.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent selectionEvent) {
				String selectedGroup = outputGroup2.getText();
				if (selectedGroup.equals(outputGroup1.getText())) {
					outputGroup2.setText(""); // $NON-NLS-1$
					setErrorMessage(Messages.getString(
							"AddNewSchemaWizard.ErrorTheSameOutputGroups")); // $NON-NLS-1$
				} else {
					setErrorMessage(null);
				}
			}
		});
	}

	/**
	 * Disposes the previous protocol tabs before building new ones, so switching types never
	 * leaves duplicate tabs. Each TabItem's control is read before the item is disposed and then
	 * disposed on its own.
	 */
	private void createControls(DeviceType deviceType) {
		SchemaType schemaType = SchemaResolver.INSTANCE.get(deviceType);

		if (xmlTab != null && !xmlTab.isDisposed()) {
			Control oldControl = xmlTab.getControl();
			xmlTab.dispose();
			if (oldControl != null && !oldControl.isDisposed()) {
				oldControl.dispose();
			}
		}

		if (cidTab != null && !cidTab.isDisposed()) {
			Control oldControl = cidTab.getControl();
			cidTab.dispose();
			if (oldControl != null && !oldControl.isDisposed()) {
				oldControl.dispose();
			}
		}

		if (siaTab != null && !siaTab.isDisposed()) {
			Control oldControl = siaTab.getControl();
			siaTab.dispose();
			if (oldControl != null && !oldControl.isDisposed()) {
				oldControl.dispose();
			}
		}

		// A type with no resolved schema leaves only the General tab. The time-sync and CID groups
		// keep their earlier state.
		if (schemaType == null) {
			return;
		}

		int size = schemaType.getSize();

		// Each array is reallocated only when missing or shorter than the schema size. A longer
		// array from a previous type is kept as is.
		if (EVENTS_XML == null || EVENTS_XML.length < size) {
			EVENTS_XML = new Text[size];
		}

		if (EVENTS_SIA == null || EVENTS_SIA.length < size) {
			EVENTS_SIA = new Text[size];
		}

		if (EVENTS_CID == null || EVENTS_CID.length < size) {
			EVENTS_CID = new Text[size];
		}

		// The tabs are appended in this order, so the folder reads General, XML, CID, SIA.
		createXmlTab(deviceType, schemaType);
		createCidTab(deviceType, schemaType);
		createSiaTab(deviceType, schemaType);

		// Each child is toggled as well as the group itself, so every time-sync control follows
		// the schema's setting.
		Control[] children = deviceTimeSynchronization.getChildren();
		for (Control child : children) {
			child.setEnabled(schemaType.isTimeSyncEnabled());
		}

		deviceTimeSynchronization.setEnabled(schemaType.isTimeSyncEnabled());
		cidSubsystemsGroup.setVisible(deviceType == DeviceType.GD);
	}

	/**
	 * Tab text combines the protocol with the upper-cased device name. The tooltip fills
	 * placeholders {0} and {1} of a localized template.
	 */
	private void createXmlTab(DeviceType deviceType, SchemaType schemaType) {
		xmlTab = new TabItem(tabFolder, SWT.NONE);
		xmlTab.setText("XML " + deviceType.getName().toUpperCase());

		xmlTab.setToolTipText(Messages
				.getString("AddNewSchemaWizard.SettingsForTip")
				.replace("{0}", deviceType.getName().toUpperCase())
				.replace("{1}", "XML"));
		// The fourth argument is true only in add mode, so the XML tab is built differently when
		// adding than when modifying.
		Control cXml = schemaType.createTab(tabFolder, EVENTS_XML, MAX_XML,
				name == null, false, false);
		xmlTab.setControl(cXml);
	}

	private void createCidTab(DeviceType deviceType, SchemaType schemaType) {
		cidTab = new TabItem(tabFolder, SWT.NONE);
		cidTab.setText("CID | FAST4/2 " + deviceType.getName().toUpperCase());
		cidTab.setToolTipText(Messages
				.getString("AddNewSchemaWizard.SettingsForTip")
				.replace("{0}", deviceType.getName().toUpperCase())
				.replace("{1}", "Contact ID/FAST4/2"));
		// Uses the CID array and limit. Its flags are fixed, unlike the XML tab, and differ from
		// SIA only in the last argument.
		Control cCid = schemaType.createTab(tabFolder, EVENTS_CID, MAX_CID,
				false, true, false);
		cidTab.setControl(cCid);
	}

	private void createSiaTab(DeviceType deviceType, SchemaType schemaType) {
		siaTab = new TabItem(tabFolder, SWT.NONE);
		siaTab.setText("SIA " + deviceType.getName().toUpperCase());

		siaTab.setToolTipText(Messages
				.getString("AddNewSchemaWizard.SettingsForTip")
				.replace("{0}", deviceType.getName().toUpperCase())
				.replace("{1}", "SIA"));
		// The only tab that passes true as the last flag.
		Control cSia = schemaType.createTab(tabFolder, EVENTS_SIA, MAX_SIA,
				false, true, true);
		siaTab.setControl(cSia);
	}

	/**
	 * Opens a separate, non-modal help window with CID and SIA sections. Its width follows the
	 * longest help line, and its height is fixed at 250 pixels.
	 */
	public void performHelp() {
		int max = findLongestString();
		// Allows about 6 pixels per character. For example, a longest line of 80 characters gives
		// a 480-pixel shell and 470-pixel groups.
		int shellWidth = max * 6;
		int shellHeight = 250;
		int groupWidth = shellWidth - 10;

		// A child of the wizard shell, so it is owned by that window rather than standing alone.
		Shell shell = new Shell(getShell());
		shell.setSize(shellWidth, shellHeight);
		shell.setText(Messages.getString("HelpSchemaPage.helpTitle"));
		GridLayout gridLayout = new GridLayout();
		shell.setLayout(gridLayout);
		shell.setLayoutData(new GridData(300, 300));

		Group cidGroup = new Group(shell, SWT.SHADOW_IN);
		cidGroup.setLayout(new GridLayout(1, true));
		cidGroup.setText(Messages.getString("HelpSchemaPage.cidTitle"));
		GridData cidGridData = new GridData();
		cidGridData.horizontalSpan = 8;
		cidGridData.grabExcessHorizontalSpace = true;
		cidGridData.widthHint = groupWidth;
		cidGroup.setLayoutData(cidGridData);

		new Label(cidGroup, SWT.LEFT).setText(Messages.getString(
				"HelpSchemaPage.cidOption1"));
		new Label(cidGroup, SWT.LEFT).setText(Messages.getString(
				"HelpSchemaPage.cidOption2"));
		new Label(cidGroup, SWT.LEFT).setText(Messages.getString(
				"HelpSchemaPage.cidOption3"));
		new Label(cidGroup, SWT.LEFT).setText(Messages.getString(
				"HelpSchemaPage.cidOption4"));
		new Label(cidGroup, SWT.LEFT).setText(Messages.getString(
				"HelpSchemaPage.cidOption5"));

		Group siaGroup = new Group(shell, SWT.SHADOW_IN);
		siaGroup.setLayout(new GridLayout(1, true));
		siaGroup.setText(Messages.getString("HelpSchemaPage.siaTitle"));
		GridData siaGridData = new GridData();
		siaGridData.horizontalSpan = 5;
		siaGridData.grabExcessHorizontalSpace = true;
		siaGridData.widthHint = groupWidth;
		siaGroup.setLayoutData(siaGridData);

		new Label(siaGroup, SWT.LEFT).setText(Messages.getString(
				"HelpSchemaPage.siaOption1"));
		new Label(siaGroup, SWT.LEFT).setText(Messages.getString(
				"HelpSchemaPage.siaOption2"));
		new Label(siaGroup, SWT.LEFT).setText(Messages.getString(
				"HelpSchemaPage.siaOption3"));

		// The position comes from DialogUtility, relative to the wizard shell, and is set before
		// the window opens so it appears in place.
		Point location = DialogUtility.calculateDialogWindowLocation(shell, getShell());
		shell.setLocation(location);
		shell.open();
	}

	/**
	 * Reads the same eight help strings that performHelp shows. This keeps the width estimate in
	 * step with the displayed text.
	 */
	private int findLongestString() {
		String[] points = new String[8];
		points[0] = Messages.getString("HelpSchemaPage.cidOption1");
		points[1] = Messages.getString("HelpSchemaPage.cidOption2");
		points[2] = Messages.getString("HelpSchemaPage.cidOption3");
		points[3] = Messages.getString("HelpSchemaPage.cidOption4");
		points[4] = Messages.getString("HelpSchemaPage.cidOption5");
		points[5] = Messages.getString("HelpSchemaPage.siaOption1");
		points[6] = Messages.getString("HelpSchemaPage.siaOption2");
		points[7] = Messages.getString("HelpSchemaPage.siaOption3");

		int longestSentence = findMax(points);
		return longestSentence;
	}

	/**
	 * Returns the greatest string length. A null array gives 0, and so does an array of empty
	 * strings.
	 */
	private int findMax(String[] options) {
		int max = 0;
		if (options == null) {
			return max;
		}

		for (String option : options) {
			if (option.length() > max) {
				max = option.length();
			}
		}
		return max;
	}
}
