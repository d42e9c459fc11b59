/*
 * Builds and validates a JFace wizard page that collects a device's parameters, either to add a
 * new device or to modify an existing one. The parameters are type, serial number, phone number,
 * schema, cipher keys, access code, description, and advanced SIA, DTMF and CID settings. Each
 * validator stores a string in one of five error fields and then calls setDevicePageComplete. That
 * method marks the page complete only when all five fields are null, and shows the serial, phone
 * and access code errors joined as one message. Schema names arrive through
 * deviceEditSchemasQueried, are kept per device type in a shared map, and are copied into the
 * schema combo by updateSchemas. Which controls are visible or enabled depends on the selected
 * DeviceType and, for AG, on Settings.isAGProto2 applied to a serial number.
 */
package pl.com.quasavan.visual.wizard.device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.xml.sax.Attributes;

import pl.com.quasavan.custom.Settings;
import pl.com.quasavan.logic.DeviceType;
import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.logic.server.VirtualTableEntry;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.tools.ValidationTools;
import pl.com.quasavan.visual.controlsListeners.DecFilterWithMaxLengthListener;
import pl.com.quasavan.visual.controlsListeners.HexFilterWithMaxLengthListener;
import pl.com.quasavan.visual.controlsListeners.ModifyWithRequiredLengthListener;
import pl.com.quasavan.visual.wizard.ShowWizardError;

/**
 * Wizard page whose widgets are created in createControl; the constructors only set titles and
 * store the values used later to prefill or lock the form.
 */
class DevicePage extends WizardPage {
    Text serialNumberText;
    Text phoneText;
    Text cipherKeyText;
    Text smsCipherKeyText;
    Text accessCodeText;
    Text descriptionText;
    Text xmlNameText;
    Text siaNameText;
    Text cidNameText;
    Text stationName;
    Text stationId;
    Text stationPos;
    Text accountNumber0;
    Text accountNumber1;
    Text accountNumber2;
    Text accountNumber3;
    Text accountNumber4;
    Label cidLogicTitleLabel;
    Combo deviceTypeCombo;
    Combo schemaCombo;
	/**
	 * Filled only by the modification constructor; a non-null serial puts createControl, the
	 * serial modify listener and updateSchemas into edit mode.
	 */
	String  serial, deviceType, phone, schema;
	
    Spinner siaLineSpinner;
    Spinner cidLineSpinner;
    
    Combo dtmfCombo;
    Button dtmfCheckbox;

    /**
     * Schema names known for each device type. Lists are created lazily in
     * getSchemasForDeviceType, filled by deviceEditSchemasQueried and read by updateSchemas.
     */
    private final HashMap<DeviceType, ArrayList<String>> schemaMap = new HashMap<DeviceType, ArrayList<String>>();

    /**
     * Hidden in createControl and shown only for device types whose isDtmf() is true.
     */
    private Label dtmfLabel1;
    private Label dtmfLabel2;

    
    /**
     * Serial and type passed to the add constructor. createControl uses them to preselect the form
     * only when both are non-empty; processWithDeviceType also passes the serial to
     * Settings.isAGProto2 for AG devices.
     */
    private String  addedSerialNumber;
    private String  addedDeviceType;
    private RegisteredServer registeredServer;

    /**
     * Label for account number which is in uneditable Text box
     */
    private Label accountNumber0Label;
    /**
     * Label for account number which is in uneditable Text box
     */
    private Label accountNumber1Label;
    /**
     * Label for account number which is in uneditable Text box
     */
    private Label accountNumber2Label;
    /**
     * Label for account number which is in uneditable Text box
     */
    private Label accountNumber3Label;
    /**
     * Label for account number which is in uneditable Text box
     */
    private Label accountNumber4Label;

    /**
     * Validation state: null means the field is valid. The device type and schema errors are set
     * to an empty string, which blocks completion but adds no visible text to the message.
     */
    private String deviceTypeError = null;
    private String serialNumberError = null;
    private String phoneNumberError = null;
    private String schemaComboError = null;
    private String accessCodeError = null;

    /**
     * Constructor for adding a device, optionally preselected with a serial and type name; the
     * serial field is left null, so the page stays in add mode.
     */
    DevicePage(final RegisteredServer registeredServer, final String serial, final String deviceType) {
        super(Messages.getString("AddNewDeviceWizard.Device"));
        setTitle(Messages.getString("AddNewDeviceWizard.AddingDeviceStep"));
        setDescription(Messages.getString("AddNewDeviceWizard.PleaseEnterParameters"));
        setImageDescriptor(ImageDescriptor.createFromImage(ImageProducer.getImage(Display.getDefault(),"res/ebs_logo_tiny.png")));
        deviceTypeError = null;
        serialNumberError = null;
        phoneNumberError = null;
        schemaComboError = null;
        accessCodeError = null;
        
        // Every error field is null at this point, so the page counts as complete with no message
        // until createControl runs validateAll.
        setDevicePageComplete();
        
   		addedSerialNumber = serial;
        addedDeviceType = deviceType; 
        this.registeredServer = registeredServer;
    }
    
    // constructor for modification of an existing device
    DevicePage(final RegisteredServer rs, final String serial,
		final String devicetype, final String phone, final String schema) {
	// Constructor for modifying an existing device: it stores the current serial, type name, phone
	// and schema so createControl can prefill them and lock the type and serial.
	super(Messages.getString("AddNewDeviceWizard.Device"));
	setTitle(Messages.getString("AddNewDeviceWizard.ModificationDeviceStep"));
	setDescription(Messages
		.getString("AddNewDeviceWizard.PleaseEnterParameters"));
	setImageDescriptor(ImageDescriptor.createFromImage(ImageProducer.getImage(Display
		.getDefault(), "res/ebs_logo_tiny.png")));
	
	deviceTypeError = null;
    serialNumberError = null;
    phoneNumberError = null;
    schemaComboError = null;
    accessCodeError = null;
    
	setDevicePageComplete();

	// A non-null serial here is what the rest of the page tests to recognise edit mode.
	this.serial = serial;
	this.deviceType = devicetype;
	this.phone = phone;
	this.schema = schema;
	this.registeredServer = rs;
	
    }

    /**
     * Recomputes completion from all five error fields and builds the visible message from three
     * of them. For example, serialNumberError null, phoneNumberError "A" and accessCodeError "B"
     * give the message "A. B"; if all three are null the message is null, which clears it.
     */
    private void setDevicePageComplete()
    {
        boolean ok = deviceTypeError == null && serialNumberError == null &&
                phoneNumberError == null && schemaComboError == null && accessCodeError == null;
        setPageComplete(ok);

        // Starts with the serial error; each later error is prefixed with ". " only when something
        // is already in the message, so no separator leads.
        String message = serialNumberError;     
        
        if(phoneNumberError != null)
        {
            if(message == null)
                message = "";
            else
                message += ". ";
            message += phoneNumberError;
        }

        if(accessCodeError != null)
        {
            if(message == null)
                message = "";
            else
                message += ". ";
            message += accessCodeError;
        }

        setErrorMessage(message);
    }

    private void setSerialNumberError(String msg)
    {
        serialNumberError = msg;
        setDevicePageComplete();
    }

    private void setAccessCodeError(String msg)
    {
        accessCodeError = msg;
        setDevicePageComplete();
    }

    private void setPhoneNumberError(String msg)
    {
        phoneNumberError = msg;
        setDevicePageComplete();
    }

    /**
     * Runs every validator. Each one calls setDevicePageComplete, so the state left after the last
     * call reflects all five fields.
     */
    private void validateAll()
    {
        validateDeviceType();
        validateSchemaCombo();
        validateSerialNumber();
        validatePhoneNumber();
        validateAccessCode();        
    }
    
    /**
     * Lays out a four-column grid where each row is a right-aligned label followed by a control
     * spanning the remaining columns. It then prefills the form for edit mode or a preselected
     * add, and finally validates everything.
     */
    public void createControl(final Composite parent) {

        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(4, false));
        
        GridData gridData;
         
        // Device type
        { 
            gridData = new GridData();
            gridData.horizontalAlignment = GridData.FILL;
            gridData.verticalAlignment = GridData.FILL;
            // Span 3 so the combo fills the three columns after its label.
            gridData.horizontalSpan = 3;

            // combo label 
            Label comboLabel = new Label(composite, SWT.RIGHT);
            comboLabel.setText(Messages.getString("Common.DeviceType"));
            deviceTypeCombo = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
            deviceTypeCombo.setLayoutData(gridData);
            
            // UNK is never offered, so an empty combo text means no type has been chosen yet.
            for(final DeviceType deviceType : DeviceType.values())
            {
                if(!deviceType.equals(DeviceType.UNK))
                {
                    deviceTypeCombo.add(deviceType.getDescription());
                }
            }

            deviceTypeCombo.addSelectionListener(new SelectionListener() {

                public void widgetDefaultSelected(final SelectionEvent selectionEvent) 
                {
                    widgetSelected(selectionEvent);
                }

                // Reacts to a user choosing a type. It shows the DTMF row for DTMF types, sets
                // which key and code fields are enabled, then revalidates and reloads the schema
                // list.
                public void widgetSelected(final SelectionEvent selectionEvent) {
                    // activate fields for device type
                    DeviceType dt = getSelectedDevice();
                    
                    if (dt.isDtmf()) {
                        dtmfLabel1.setVisible(true);
                        dtmfCombo.setVisible(true);
                        dtmfLabel2.setVisible(true);
                        dtmfCheckbox.setVisible(true);
                    }

                    // AG, AT, SD and FP hide all five read-only account number rows; every other
                    // type shows them.
                    if (dt == DeviceType.AG || dt == DeviceType.AT ||  dt == DeviceType.SD || dt == DeviceType.FP) {
                        accountNumber0Label.setVisible(false);
                        accountNumber1Label.setVisible(false);
                        accountNumber2Label.setVisible(false);
                        accountNumber3Label.setVisible(false);
                        accountNumber4Label.setVisible(false);
                        
                        accountNumber0.setVisible(false);
                        accountNumber1.setVisible(false);
                        accountNumber2.setVisible(false);
                        accountNumber3.setVisible(false);
                        accountNumber4.setVisible(false);
                    } else {
                        accountNumber0Label.setVisible(true);
                        accountNumber1Label.setVisible(true);
                        accountNumber2Label.setVisible(true);
                        accountNumber3Label.setVisible(true);
                        accountNumber4Label.setVisible(true);
                        
                        accountNumber0.setVisible(true);
                        accountNumber1.setVisible(true);
                        accountNumber2.setVisible(true);
                        accountNumber3.setVisible(true);
                        accountNumber4.setVisible(true);
                    }
                    
                    // AG always enables the cipher key, while its SMS key and access code depend
                    // on isAGProto2 of the serial already typed. PX disables both keys, other
                    // types enable both, and every non-AG type enables the access code.
                    if(dt == DeviceType.AG)
                    {
                        cipherKeyText.setEnabled(true);
                        smsCipherKeyText.setEnabled(Settings.isAGProto2(serialNumberText.getText()));
                        accessCodeText.setEnabled(Settings.isAGProto2(serialNumberText.getText()));
                    }
                    else
                    {
                        if(dt == DeviceType.PX)
                        {
                            cipherKeyText.setEnabled(false);
                            smsCipherKeyText.setEnabled(false);
                        }
                        else
                        {
                            cipherKeyText.setEnabled(true);
                            smsCipherKeyText.setEnabled(true);
                        }
                        accessCodeText.setEnabled(true);                            
                    }

                    // Runs after the enablement changes because validateAccessCode skips its
                    // checks when accessCodeText is disabled.
                    validateAll();              
                    
                    // Refills the schema combo with the names stored for the newly selected type.
                    updateSchemas();
                }
            });
                
            // Shared by the serial and phone fields; without a span, label, serial, label and
            // phone fit one row of four columns.
            gridData = new GridData();
            gridData.horizontalAlignment = GridData.FILL;
            gridData.verticalAlignment = GridData.FILL;
            gridData.grabExcessHorizontalSpace = true;
            gridData.widthHint = 100;
            
            // serial number
            Label serialNumberLabel = new Label(composite, SWT.RIGHT);
            // The asterisk marks the serial as required once a device type is chosen, which
            // validateSerialNumber enforces.
            serialNumberLabel.setText(Messages.getString("Common.SerialNumber")+":*");
            serialNumberText = new Text(composite, SWT.LEFT | SWT.BORDER);
            serialNumberText.setLayoutData(gridData);
            serialNumberText.addVerifyListener(new VerifyListener() {
                    public void verifyText(final VerifyEvent e) {
                        // Blocks typed characters other than digits, backspace and delete.
                        // Insertions with character 0, such as from setText, pass this filter, and
                        // validateSerialNumber reports anything that is not numeric.
                        if (e.character != 0 && e.character != SWT.BS && (e.character < '0' || e.character > '9') && e.keyCode != SWT.DEL) {
                            e.doit = false;
                        }
                    }
                }
            );
            serialNumberText.addModifyListener(new ModifyListener() {
                   public void modifyText(final ModifyEvent event) {
                       // Add mode only: revalidates the type, serial and access code, and
                       // re-evaluates AG enablement from the new serial.
                       if(serial == null)
                       {
                           try {
                               // Serials above 0xFFFFFFFF (4294967295) are pushed to the catch
                               // block, as are empty or non-numeric texts. For example
                               // "4294967296" is rejected here.
                               if(Long.parseLong(serialNumberText.getText()) > 0xFFFFFFFFL) throw new NumberFormatException();
                               Long.valueOf(serialNumberText.getText().trim()).intValue();
                               getSelectedDevice();
                               
                               {
                                   validateDeviceType();
                                   validateSerialNumber();
     
                                   // set smscipherkey and accesscode text boxes enable/disable
                                    if(getSelectedDevice() == DeviceType.AG)
                                    {
                                        smsCipherKeyText.setEnabled(Settings.isAGProto2(serialNumberText.getText()));
                                        accessCodeText.setEnabled(Settings.isAGProto2(serialNumberText.getText()));
                                    }
                                    validateAccessCode();
                               }                           
                               
                           } catch (NumberFormatException ex) {
                               // On a parse failure, including empty text, only the serial is
                               // revalidated; the device type and access code errors keep their
                               // previous values.
                               validateSerialNumber();
                           }
                       }
                       else
                       {
                           // In edit mode the serial field is disabled after prefilling, so only
                           // validation is needed.
                           validateSerialNumber();
                       }
                    }
                }
            );			
        }
        
        // Phone number
        {
            new Label(composite, SWT.RIGHT).setText(Messages.getString("AddNewDeviceWizard.PhoneNumber"));
            phoneText = new Text(composite, SWT.LEFT | SWT.BORDER);
            phoneText.setLayoutData(gridData);
            phoneText.addKeyListener(new KeyAdapter() {
                public void keyPressed(final KeyEvent keyEvent) {
                    // Only spaces are blocked while typing; validatePhoneNumber strips any other
                    // disallowed character afterwards.
                    if (keyEvent.character == ' ') {
                    	keyEvent.doit = false;
                    }
                }
            });
            phoneText.addModifyListener(new ModifyListener()
                {
                   public void modifyText(final ModifyEvent event)
                   {
                       validatePhoneNumber();
                   }
                }
            );             
        }

        // Schema
        {            
            gridData = new GridData();
            gridData.horizontalAlignment = GridData.FILL;
            gridData.verticalAlignment = GridData.FILL;
            gridData.grabExcessHorizontalSpace = true;
            gridData.widthHint = 150;
            // Span 3 so the schema combo fills the row after its label.
            gridData.horizontalSpan = 3;
 
            // schema name
            Label schemaNumberLabel = new Label(composite, SWT.RIGHT);
            schemaNumberLabel.setText(Messages.getString("AddNewDeviceWizard.SchemaName"));
            schemaCombo = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
            schemaCombo.setToolTipText(Messages.getString("AddNewDeviceWizard.LeaveEmptyForDefault"));
            schemaCombo.setLayoutData(gridData);
            schemaCombo.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(final ModifyEvent modifyEvent) {
                    // A schema change also revalidates the serial, refreshing the combined message
                    // and completion state.
                    validateSchemaCombo();
                    validateSerialNumber();         
                }
            });
        }
        
        // Cipher Key 
        {            
             gridData = new GridData();
             gridData.horizontalAlignment = GridData.FILL;
             gridData.verticalAlignment = GridData.FILL;
             gridData.minimumWidth = 390;
             gridData.grabExcessHorizontalSpace = true;
             gridData.horizontalSpan = 3;        
             
             Label cipherKeyLabel = new Label(composite, SWT.RIGHT);
             cipherKeyLabel.setText(Messages.getString("Common.CipherKey"));
             cipherKeyText = new Text(composite, SWT.LEFT | SWT.BORDER);
             cipherKeyText.setToolTipText(Messages.getString("AddNewDeviceWizard.LeaveEmptyForDefault"));
             cipherKeyText.setLayoutData(gridData);
             // Filtering of typed characters and the 63-character limit are delegated to
             // HexFilterWithMaxLengthListener.
             cipherKeyText.addListener(SWT.Verify, new HexFilterWithMaxLengthListener(63) );
             // This listener's message goes straight to setErrorMessage and is not kept in any
             // error field. It therefore does not affect setPageComplete, and the next
             // setDevicePageComplete call overwrites it.
             cipherKeyText.addModifyListener(new ModifyWithRequiredLengthListener(63, Messages.getString("AddNewDeviceWizard.PleaseEnterCipherKeyCharacters"),
                     new ShowWizardError() {
                         @Override
                         public void display(final String msg) {
                             setErrorMessage(msg);
                         }
                   }) );
        }
                 
        // SMS cipher key
        {
            gridData = new GridData();
            gridData.horizontalAlignment = GridData.FILL;
            gridData.verticalAlignment = GridData.FILL;
            gridData.minimumWidth = 390;
            gridData.grabExcessHorizontalSpace = true;
            gridData.horizontalSpan = 3;

            Label cipherKeyLabel2 = new Label(composite, SWT.RIGHT);
            cipherKeyLabel2.setText(Messages.getString("AddNewDeviceWizard.SMSCipherKey"));
            
            smsCipherKeyText = new Text(composite, SWT.LEFT | SWT.BORDER);
            smsCipherKeyText.setToolTipText(Messages.getString("AddNewDeviceWizard.LeaveEmptyForDefault"));
            smsCipherKeyText.setLayoutData(gridData);
            smsCipherKeyText.addListener(SWT.Verify, new HexFilterWithMaxLengthListener(63) );
            smsCipherKeyText.addModifyListener(new ModifyWithRequiredLengthListener(63, Messages.getString("AddNewDeviceWizard.PleaseEnterSMSCipherKeyCharacters"),
                    new ShowWizardError() {
                        @Override
                        public void display(final String msg) {
                            setErrorMessage(msg);
                        }
                   }) );
         }
                 
        // Access code
        {            
             gridData = new GridData();
             // BEGINNING alignment with no width hint keeps the access code field at its natural
             // width instead of stretching it.
             gridData.horizontalAlignment = GridData.BEGINNING;
             gridData.verticalAlignment = GridData.FILL;
             gridData.horizontalSpan = 3;        
             
             Label acLbl = new Label(composite, SWT.RIGHT);
             acLbl.setText(Messages.getString("AddNewDeviceWizard.AccessCode"));
             accessCodeText = new Text(composite, SWT.LEFT | SWT.BORDER);
             accessCodeText.setToolTipText(Messages.getString("AddNewDeviceWizard.LeaveEmptyForDefault"));
             accessCodeText.setLayoutData(gridData);
             // Filters input to digits, up to 7 of them, matching the upper bound of the 4-7 rule
             // in validateAccessCode.
             accessCodeText.addListener(SWT.Verify, new DecFilterWithMaxLengthListener(7) );
             accessCodeText.addModifyListener(new ModifyListener()
             {
                 public void modifyText(final ModifyEvent event)
                 {
                     validateAccessCode();
                 }
              });             
        }
        
        // description
        {
             gridData = new GridData();
             gridData.horizontalAlignment = GridData.FILL;
             gridData.verticalAlignment = GridData.FILL;
             gridData.grabExcessHorizontalSpace = true;
             gridData.widthHint = 150;
             gridData.horizontalSpan = 3;
             // The description is multi-line and is never validated.
             gridData.heightHint = 45;             
 
             Label descriptionLabel = new Label(composite, SWT.RIGHT);
             descriptionLabel.setText(Messages.getString("Common.Description").concat(":"));
             descriptionText = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.LEFT);
             descriptionText.setLayoutData(gridData);				
        }
                
        // separator - advanced settings
        GridData gridDataSpinner = new GridData();
        // Layout shared by the SIA and CID line spinners.
        gridDataSpinner.horizontalAlignment = GridData.FILL;
        gridDataSpinner.verticalAlignment = GridData.FILL;
        gridDataSpinner.grabExcessHorizontalSpace = true;
        gridDataSpinner.minimumWidth = 24;

        Group advanced;
        {			
	    	// The group spans all four columns of the outer grid and lays out its own children in
	    	// four columns.
	    	advanced = new Group(composite, SWT.SHADOW_IN);
	    	advanced.setLayout(new GridLayout(4, false));
	    	
	    	advanced.setText(Messages.getString("AddNewDeviceWizard.AdvancedSettings"));
	    	GridData ggd = new GridData();
	    	ggd.horizontalSpan = 4;
	    	ggd.grabExcessHorizontalSpace = true;
	    	ggd.horizontalAlignment = GridData.FILL;
	    	ggd.verticalAlignment = GridData.FILL;
	    	advanced.setLayoutData(ggd);
           
	    	//xml name
            gridData = new GridData();
            // This instance is not reassigned afterwards. It is reused by the XML name, SIA name,
            // DTMF combo, CID name and all five account number fields.
            gridData.horizontalAlignment = GridData.BEGINNING;
            gridData.verticalAlignment = GridData.FILL;
            gridData.widthHint = 100;
            
            Label xmlNameLabel = new Label(advanced, SWT.RIGHT);
            xmlNameLabel.setText(Messages.getString("AddNewDeviceWizard.XMLName"));
            xmlNameText = new Text(advanced, SWT.LEFT | SWT.BORDER);
            xmlNameText.setToolTipText(Messages.getString("AddNewDeviceWizard.LeaveEmptyForDefault"));
      
            xmlNameText.setLayoutData(gridData);
            
            //dummy labels
            new Label(advanced, SWT.LEFT);
            // These two empty labels fill columns three and four, so the SIA name starts a new
            // row.
            new Label(advanced, SWT.LEFT);
           
            //sia name
            Label siaNameLabel = new Label(advanced, SWT.RIGHT);
            siaNameLabel.setText(Messages.getString("AddNewDeviceWizard.SIAName"));
            siaNameText = new Text(advanced, SWT.LEFT | SWT.BORDER);
            siaNameText.setToolTipText(Messages.getString("AddNewDeviceWizard.LeaveEmptyForDefault"));
         	siaNameText.setLayoutData(gridData);
         
            
            //sia line
            Label SIALineLabel = new Label(advanced, SWT.RIGHT);
            SIALineLabel.setText(Messages.getString("AddNewDeviceWizard.SIALine"));
                       
            siaLineSpinner = new Spinner (advanced,SWT.LEFT | SWT.BORDER);
            // The line number can range from 0 to 9 and starts at 1; the CID spinner below uses
            // the same range.
            siaLineSpinner.setMinimum(0);
            siaLineSpinner.setMaximum(9);
            siaLineSpinner.setSelection(1);
            siaLineSpinner.setToolTipText(Messages.getString("AddNewDeviceWizard.LeaveEmptyForDefault"));
            siaLineSpinner.setLayoutData(gridDataSpinner);
          
            
            dtmfLabel1 = new Label(advanced, SWT.RIGHT);
			dtmfLabel1.setText(Messages.getString("AddNewDeviceWizard.DecodeDTMF"));
			dtmfCombo = new Combo(advanced, SWT.READ_ONLY | SWT.DROP_DOWN);
			// Index 0 is an empty entry, so no decoding option is selected by default.
			dtmfCombo.add("", 0);
			dtmfCombo.add("Contact ID",1);
			dtmfCombo.add("FAST 4/2",2);
			dtmfCombo.setLayoutData(gridData);
			dtmfLabel2 = new Label(advanced, SWT.RIGHT | SWT.WRAP);
			dtmfLabel2.setText(Messages.getString("AddNewDeviceWizard.DTMFObjName"));
			dtmfCheckbox = new Button(advanced,SWT.CHECK);
			dtmfCheckbox.setSelection(false);			
         
			// Hidden until processWithDeviceType or the type selection listener finds a DTMF type.
			dtmfLabel1.setVisible(false);
			dtmfCombo.setVisible(false);
			dtmfLabel2.setVisible(false);
			dtmfCheckbox.setVisible(false);
        }
        
        //separator - cid settings
        {	
	        Group cidGroup = new Group(composite, SWT.SHADOW_IN);
	        cidGroup.setText(Messages.getString("AddNewDeviceWizard.CidAccountsGroupTitle"));
	        cidGroup.setLayout(new GridLayout(4, false));
	    	GridData ggd = new GridData();
	    	ggd.horizontalSpan = 4;
	    	ggd.grabExcessHorizontalSpace = true;
	    	ggd.horizontalAlignment = GridData.FILL;
	    	ggd.verticalAlignment = GridData.FILL;
	    	cidGroup.setLayoutData(ggd);
	    	
	    	//cid name
	    	
            Label cidNameLabel = new Label(cidGroup, SWT.RIGHT);
            cidNameLabel.setText(Messages.getString("AddNewDeviceWizard.CIDName"));
            
            cidNameText = new Text(cidGroup, SWT.LEFT | SWT.BORDER);
            cidNameText.setToolTipText(Messages.getString("AddNewDeviceWizard.LeaveEmptyForDefault"));
       	    cidNameText.setLayoutData(gridData);    	    
       	    
            //cid line
            Label CIDLineLabel = new Label(cidGroup, SWT.RIGHT);
            CIDLineLabel.setText(Messages.getString("AddNewDeviceWizard.CIDLine"));
                       
            cidLineSpinner = new Spinner (cidGroup,SWT.LEFT | SWT.BORDER);
            cidLineSpinner.setMinimum(0);
            cidLineSpinner.setMaximum(9);
            cidLineSpinner.setSelection(1);
            cidLineSpinner.setToolTipText(Messages.getString("AddNewDeviceWizard.LeaveEmptyForDefault"));
            cidLineSpinner.setLayoutData(gridDataSpinner);

            //system account number
            {
            	accountNumber0Label = new Label(cidGroup, SWT.RIGHT);
            	accountNumber0Label.setText(Messages.getString("AddNewDeviceWizard.SystemAccountNumber"));
                
            	accountNumber0 = new Text(cidGroup, SWT.LEFT | SWT.BORDER);
            	accountNumber0.setLayoutData(gridData);
            	// Account numbers are shown read-only, and only once a type other than AG, AT, SD
            	// or FP is applied.
            	accountNumber0.setEditable(false);
            	
				accountNumber0.setVisible(false);
            }
            
            //first partition account number
            {
            	accountNumber1Label = new Label(cidGroup, SWT.RIGHT);
            	// Fills the "{0}" placeholder of the shared partition label with the partition
            	// number, 1 to 4 in these blocks.
            	accountNumber1Label.setText(Messages.getString("AddNewDeviceWizard.PartitionAccountNumber").replace("{0}", "1"));
                
            	accountNumber1 = new Text(cidGroup, SWT.LEFT | SWT.BORDER);
            	accountNumber1.setLayoutData(gridData);
            	accountNumber1.setEditable(false);
            	accountNumber1.setVisible(false);
            }
            
            //second partition account number
            {
            	accountNumber2Label = new Label(cidGroup, SWT.RIGHT);
            	accountNumber2Label.setText(Messages.getString("AddNewDeviceWizard.PartitionAccountNumber").replace("{0}", "2"));
                
            	accountNumber2 = new Text(cidGroup, SWT.LEFT | SWT.BORDER);
            	accountNumber2.setLayoutData(gridData);
            	accountNumber2.setEditable(false);
            	accountNumber2.setVisible(false);
            }
            
            //third partition account number
            {
            	accountNumber3Label = new Label(cidGroup, SWT.RIGHT);
            	accountNumber3Label.setText(Messages.getString("AddNewDeviceWizard.PartitionAccountNumber").replace("{0}", "3"));
                
                accountNumber3 = new Text(cidGroup, SWT.LEFT | SWT.BORDER);
            	accountNumber3.setLayoutData(gridData);
            	accountNumber3.setEditable(false);
            	accountNumber3.setVisible(false);
            }
            
            //fourth partition account number
            {
            	accountNumber4Label = new Label(cidGroup, SWT.RIGHT);
            	accountNumber4Label.setText(Messages.getString("AddNewDeviceWizard.PartitionAccountNumber").replace("{0}", "4"));
                
            	accountNumber4 = new Text(cidGroup, SWT.LEFT | SWT.BORDER);
            	accountNumber4.setLayoutData(gridData);
            	accountNumber4.setEditable(false);
            	accountNumber4.setVisible(false);
            }
            
            //cid logic title
            {
            	cidLogicTitleLabel = new Label(cidGroup, SWT.RIGHT);
            	// Spans all four columns of the CID group; its text is not set on this page.
            	cidLogicTitleLabel.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,4,0));
            }
        	
        }
        
        advanced.pack();
        composite.pack();
        setControl(composite);
        
    	// Edit mode: applies the stored type with the combo locked, then fills the serial before
    	// the phone. In this order, the duplicate check in validatePhoneNumber compares against
    	// the device's own serial and accepts its current number.
    	if(serial != null)
    	{
    		DeviceType dt = DeviceType.fromName(deviceType);
    		
    		deviceTypeCombo.setEnabled(false);
		processWithDeviceType(dt);
		serialNumberText.setText(serial);
		phoneText.setText(phone);

		schemaCombo.setText(schema);		
		serialNumberText.setEnabled(false);		
    	}
    	else if( (addedSerialNumber != null && addedSerialNumber.length() > 0) &&
    	    	 (addedDeviceType != null && addedDeviceType.length() > 0) )
	    	{
	    		// Preselected add: the type stays changeable. Setting the serial runs the add-mode
	    		// modify listener, which validates the type, serial and access code.
	    		DeviceType dt = DeviceType.fromName(addedDeviceType);
	    		
	        	deviceTypeCombo.setEnabled(true);
 		    	processWithDeviceType(dt);
	    		serialNumberText.setText(addedSerialNumber);
	    	}
	        // Whichever branch ran, validateAll computes the initial error state for all five
	        // fields.
	        getShell().setMinimumSize(550, 600);
    		validateAll();
    	
    }
    
    private void validateDeviceType()
    {
        // An empty type blocks completion without adding text to the error message.
        deviceTypeError = (!deviceTypeCombo.getText().isEmpty())  ? null : "";
        setDevicePageComplete();
    }
    
    private void validateSchemaCombo()
    {
        // An empty schema blocks completion in the same silent way, even though the combo's
        // tooltip suggests leaving it empty.
        schemaComboError = !schemaCombo.getText().isEmpty() ? null : "";
        setDevicePageComplete();
    }
    
    /**
     * Accepts an empty serial only while no device type is chosen, which is the initial state;
     * otherwise it needs a number no greater than 0xFFFFFFFF. For example, a chosen type with ""
     * fails, "123" passes and "12a" throws in parsing, so ok stays false and the error is set.
     */
    private void validateSerialNumber()
    {
        boolean deviceTypeSelected = !deviceTypeCombo.getText().isEmpty();
        boolean emptySerial = serialNumberText.getText().trim().isEmpty();
        boolean ok = false;
        
        try {
            ok = (!deviceTypeSelected && emptySerial) || (!emptySerial && Long.parseLong(serialNumberText.getText().trim()) <= 0xFFFFFFFFL);
        }
        catch (final NumberFormatException ex) {}
        
        serialNumberError = ok ? null : Messages.getString("AddNewDeviceWizard.SerialNumberNotValid");
        setDevicePageComplete();
    }
    
    /**
     * Strips every character except digits, '+' and ',', writing the cleaned text back when it
     * differs. It then checks the result's format and, for numbers longer than four characters,
     * checks whether another device already uses the number. Empty text gives no error.
     */
    private void validatePhoneNumber()
    {
        String errorMsg = null;

        try
        {
            if(phoneText.getText().trim().length() > 0)
            {
                String phoneNumberOk = "";
                
                for(int i = 0; i < phoneText.getText().length(); i++)
                {
                    char c = phoneText.getText().charAt(i);
                    if((c >= '0' && c <= '9') || c == '+' || c == ',')
                        phoneNumberOk += c;
                }
                
                         
                if(!phoneText.getText().equals(phoneNumberOk))
                {
                    // The caret moves one place back to account for the character just removed,
                    // then is clamped to the range 0 to the cleaned length.
                    int pos = phoneText.getCaretPosition() - 1;
                    if(pos > phoneNumberOk.length())
                        pos = phoneNumberOk.length();
                    else if(pos < 0)
                        pos = 0;
                
                    // This setText fires the modify listener again, so validatePhoneNumber runs on
                    // the cleaned text, finds nothing to strip, and then this call finishes.
                    phoneText.setText(phoneNumberOk);
                    phoneText.setSelection(pos, pos);                         
                }
                   
                // Requires one or more numbers, each with an optional leading '+', separated by
                // commas. For example "+48123,456" passes, while "+,1" and "12," fail.
                if(!phoneNumberOk.matches("\\+?[0-9]+(,\\+?[0-9]+)*"))
                    throw new NumberFormatException();

                if(phoneText.getText().trim().length() > 4)
                {
                    // The entry's first value is taken as the owning serial and the second as its
                    // type name. The number is rejected unless both match what the page currently
                    // holds, so a device may keep its own number.
                    VirtualTableEntry entry = registeredServer.getDevByPhoneNum(phoneText.getText().trim());
                    if(entry != null)
                    {
                        String serial = entry.getValues()[0];
                        String type = entry.getValues()[1];
                        String selectedType = getSelectedDevice().getName();
                        String selectedSerial = serialNumberText.getText();
                            
                        if(!serial.equals(selectedSerial) || !type.equals(selectedType))
                            throw new Exception(Messages.getString("AddNewDeviceWizard.PhoneNumberAlreadyUsed") + " " + type + "#" + serial);
                    }
                }
            }
        }
        catch (NumberFormatException e)
        {
            errorMsg = Messages.getString("AddNewDeviceWizard.PhoneNumberNotValid");
        }
        catch (Exception e)
        {
            errorMsg = e.getMessage();
        }  

        phoneNumberError = errorMsg;
        setDevicePageComplete();
    }
    
    /**
     * Checks only when a serial is present and the access code field is enabled. An empty code is
     * always accepted. PX needs exactly 4 digits. Types with isNewEnc() true, and AG when
     * isAGProto2 holds for the serial, need 4 to 7 digits. Other types are not checked. For
     * example, PX with "123" gets the message with {0} replaced by "4".
     */
    private void validateAccessCode()
    {
        String errorMsg = null;
        DeviceType deviceType = getSelectedDevice();
        int accessCodeLength = accessCodeText.getText().trim().length();
        int serialNumberLength = serialNumberText.getText().trim().length();

        if(serialNumberLength > 0 && accessCodeText.getEnabled())
        {
            if(deviceType == DeviceType.PX)
            {
                if(accessCodeLength != 4 && accessCodeLength != 0)
                    errorMsg = Messages.getString("AddNewDeviceWizard.PleaseEnterAccessCodeCharacters").replaceAll("\\{0}", "4");
            }
            else
            {
                if(accessCodeLength != 0 && (deviceType.isNewEnc() || (deviceType== DeviceType.AG && Settings.isAGProto2(serialNumberText.getText()))))
                {
                    if(accessCodeLength < 4 || accessCodeLength > 7)
                    {
                        // The regex "\\{0}" escapes the brace so replaceAll substitutes the
                        // literal placeholder with the range text.
                        errorMsg = Messages.getString("AddNewDeviceWizard.PleaseEnterAccessCodeCharacters").replaceAll("\\{0}", "4-7");
                    }   
                } 
            }
        }
        accessCodeError = errorMsg;
        setDevicePageComplete();
    }

    /**
     * keyPressed lets through digits and backspace, blocks an eighth digit because the length is
     * checked before the key is applied, and blocks every other key; keyReleased then revalidates
     * the serial and access code.
     */
    KeyAdapter isAccessCodeProperValidator = new KeyAdapter() {
        public void keyReleased(final KeyEvent keyEvent)
        {
            validateSerialNumber();
            validateAccessCode();
        }

    	public void keyPressed(final KeyEvent keyEvent) {
            char pressedCharacter = keyEvent.character;
            Text accessCodeText =  (Text)keyEvent.getSource();
            String currentAccessCode = accessCodeText.getText();

            if (keyEvent.character >= '0' && keyEvent.character <= '9' || keyEvent.character == SWT.BS) {
                // access code is limited to 7 digits
                if (currentAccessCode.length() == 7 && keyEvent.character != SWT.BS) {
                    keyEvent.doit = false;
                }
                validateAccessCode();
                return;
        	}
        	keyEvent.doit = false;
        }
    };

    /**
     * Lets through hexadecimal characters and backspace, but blocks any non-backspace key once the
     * field already holds 63 characters.
     */
    KeyAdapter isHexCharacterValidator = new KeyAdapter() {

        public void keyPressed(final KeyEvent keyEvent) {
            char insertedCharacter = keyEvent.character;
            Text text =  (Text)keyEvent.getSource();
            String strText  = text.getText();
            keyEvent.doit = false;

            if (ValidationTools.isHexCharacter(insertedCharacter) || keyEvent.character == SWT.BS) {
                keyEvent.doit = true;
            }

            if (strText.length() == 63 && keyEvent.character != SWT.BS) {
                keyEvent.doit = false;
            }
        }
    };
    
    /**
     * Maps the combo text back through fromDescription, the reverse of the getDescription text
     * used to fill the combo.
     */
    DeviceType getSelectedDevice() {
    	return DeviceType.fromDescription(deviceTypeCombo.getText());
    }

    /**
     * Handles one parsed schema record. A "schemaEntry" with a non-empty name is appended to the
     * list for its type, and repeated names are stored again. A "schemaEntry" with no name or an
     * empty name refreshes the combo from what has been collected.
     */
    void  deviceEditSchemasQueried(final Attributes attributes) {
        if("schemaEntry".equals(attributes.getValue("command"))) {
            final String name = attributes.getValue("name");

            if(name != null && name.length() > 0) {
                final DeviceType dt = DeviceType.fromName(attributes.getValue("type"));
                final ArrayList<String> schemas = getSchemasForDeviceType(dt);
                schemas.add(name);
            } else {
                updateSchemas();
            }
        }
    }

    /**
     * Creates and stores the list on first request under the map's lock. It returns the stored
     * list itself, so names added later appear in the next updateSchemas call.
     */
    private ArrayList<String> getSchemasForDeviceType(final DeviceType deviceType) {
        synchronized (schemaMap) {
            ArrayList<String> schemas = schemaMap.get(deviceType);
            if(schemas == null) {
                schemas = new ArrayList<>();
                schemaMap.put(deviceType, schemas);
            }
            return schemas;
        }
    }

    /**
     * Clears the combo and, when a type is selected, refills it with that type's schema names. It
     * then selects the stored schema in edit mode, the only name if there is one, or otherwise the
     * server's last-used schema for the type if that name is present.
     */
    private void updateSchemas() {
        schemaCombo.removeAll();
        final int idx = deviceTypeCombo.getSelectionIndex();
        if (idx >= 0) {
            final DeviceType dt = DeviceType.fromDescription(deviceTypeCombo.getText());
            for (final String schema : getSchemasForDeviceType(dt)) {
                schemaCombo.add(schema);
            }

            // Here schema refers to the field again because the loop variable's scope has ended.
            if(serial != null && schema != null)
            {
                schemaCombo.setText(schema);
            }
            else
            {
                final List<String> schemas = getSchemasForDeviceType(dt);
                if(schemas.size() == 1)
                    schemaCombo.setText(schemas.get(0));
                else
                {
                    // The last-used schema is applied only if it appears in the current list.
                    final String last = registeredServer.getDvsp().getLastSchema(dt);
                    if(last != null && last.length() > 0 && schemas.contains(last))
                        schemaCombo.setText(last);
                    schemaCombo.setEnabled(true);
                }
            }
       }
   }
    
    /**
     * Applies a type chosen in code. Unlike the selection listener, it hides the DTMF row for
     * non-DTMF types, and it leaves the combo text unchanged for UNK.
     */
    private void processWithDeviceType(final DeviceType type)
    {
		if (type != DeviceType.UNK) {
		    deviceTypeCombo.setText(type.getDescription());
		}
		if (type.isDtmf()) {
       	  dtmfLabel1.setVisible(true);
       	  dtmfCombo.setVisible(true);
       	  dtmfLabel2.setVisible(true);
       	  dtmfCheckbox.setVisible(true);
        }
		else {
		  dtmfLabel1.setVisible(false);
		  dtmfCombo.setVisible(false);
		  dtmfLabel2.setVisible(false);
		  dtmfCheckbox.setVisible(false);		
        }
		
		if (type == DeviceType.AG || type == DeviceType.AT  ||  type == DeviceType.SD || type == DeviceType.FP)
        {
            accountNumber0Label.setVisible(false);
            accountNumber1Label.setVisible(false);
            accountNumber2Label.setVisible(false);
            accountNumber3Label.setVisible(false);
            accountNumber4Label.setVisible(false);
            
            accountNumber0.setVisible(false);
            accountNumber1.setVisible(false);
            accountNumber2.setVisible(false);
            accountNumber3.setVisible(false);
            accountNumber4.setVisible(false);
        } 
		else
		{
            accountNumber0Label.setVisible(true);
            accountNumber1Label.setVisible(true);
            accountNumber2Label.setVisible(true);
            accountNumber3Label.setVisible(true);
            accountNumber4Label.setVisible(true);
            
            accountNumber0.setVisible(true);
            accountNumber1.setVisible(true);
            accountNumber2.setVisible(true);
            accountNumber3.setVisible(true);
            accountNumber4.setVisible(true);
		}
		
		// PX disables only the cipher key here; for other types the cipher key's enabled state is
		// left as it is.
		if(type == DeviceType.PX)
		{
		    cipherKeyText.setEnabled(false);
		}
		
        // AG tests the serial given to the add constructor rather than the current field text.
        // Other types enable the access code and SMS key only when isNewEnc() is true, and a later
        // user selection re-applies the listener's own rules.
        if(type == DeviceType.AG)
        {
            accessCodeText.setEnabled(Settings.isAGProto2(addedSerialNumber));
            smsCipherKeyText.setEnabled(Settings.isAGProto2(addedSerialNumber));
        }            
        else
        {
            accessCodeText.setEnabled(type.isNewEnc());
            smsCipherKeyText.setEnabled(type.isNewEnc());
        }
    }
    
 }
