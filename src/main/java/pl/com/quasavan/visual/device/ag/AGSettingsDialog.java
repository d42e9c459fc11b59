/*
 * Shows a modal SWT dialog where the user edits connection, reporting-period and phone settings
 * for a device, ticks which of them should be sent, and can save or recall the whole form as a
 * named template. open() builds the shell, the template bar and two tabs from getCommunicationTab
 * and getPhonesTab, then runs its own event loop until OK, Cancel or Escape disposes the shell.
 * Each input has a paired checkbox that edits tick automatically. On OK only ticked values are
 * copied into the public result fields and counted in paramsSet. Templates live in the shared
 * Templates object, in the AT list when the device type is AT and in the AG list otherwise.
 */
package pl.com.quasavan.visual.device.ag;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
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
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import pl.com.quasavan.logic.DeviceTemplateSettings;
import pl.com.quasavan.logic.DeviceType;
import pl.com.quasavan.logic.Templates;
import pl.com.quasavan.logic.settings.TemplateSettings;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.dialogs.InputDialog;

public class AGSettingsDialog extends Dialog {
	
	/**
	 * Result fields, written only by the OK handler and only for ticked rows. open() does not
	 * clear them, so an unticked row keeps null or whatever an earlier open() on the same instance
	 * left there.
	 */
	public String server, port;
	public String apn;
	public String un;
	public String pw;
	public String dial1, dialc1;
	public String dial2, dialc2;
	public String dial3, dialc3;
	public String dial4, dialc4;
	public String dial5, dialc5;
	public String dial6, dialc6;
	public String dial7, dialc7;
	public String dial8, dialc8;
	public String sms;
	/**
	 * Holds either the plain PERIOD spinner value, such as "5", or the PERIODS value with an "s"
	 * suffix, such as "300s", depending on which period checkbox was ticked.
	 */
	public String tperiod;
	public String auth;
	public String key;
	public String emergency;
	
	/**
	 * Send checkboxes, one per row. A tick decides whether OK copies the row out, and its state is
	 * what templates store as "enabled".
	 */
	private Button bserver;
	private Button bport;
	private Button bapn;
	private Button bun;
	private Button bpw;
	private Button bdial1;
	private Button bdial2;
	private Button bdial3;
	private Button bdial4;
	private Button bdial5;
	private Button bdial6;
	private Button bdial7;
	private Button bdial8;
	private Button bsms;
	private Button btper;
	private Button btper_s;
	private Button bauth;
	private Button bkey;
	private Button bemergency;
	private Button bkill;
	
	/**
	 * Number of values OK copied out: 1 per ticked single row and 2 per ticked dial row (number
	 * plus count). It stays 0 after Cancel or Escape, and also after OK with nothing ticked.
	 */
	public int paramsSet;
	
	/**
	 * Copied from the reset checkbox on every OK, ticked or not, unlike the string fields.
	 */
	public boolean bKill;
	
	private Text tsa;
	private Text tport;
	private Text tapn;
	private Text tun;
	private Text tpw;
	private Spinner period;
	private Spinner periods;
	private Text tsms;
	private Spinner spdialc1;
	private Spinner spdialc2;
	private Spinner spdialc3;
	private Spinner spdialc4;
	private Spinner spdialc5;
	private Spinner spdialc6;
	private Spinner spdialc7;
	private Spinner spdialc8;
	private Text tdial1;
	private Text tdial2;
	private Text tdial3;
	private Text tdial4;
	private Text tdial5;
	private Text tdial6;
	private Text tdial7;
	private Text tdial8;
	private Text temergency;
	private Text tauth;
	private Text tkey;
	
	/**
	 * Shared template store; both AT and AG lists are read and changed through it.
	 */
	private Templates templates;
	/**
	 * Chooses the template list (AT or AG) and fills the title. It stays null when the
	 * three-argument constructor is used, which selects the AG list and an empty title suffix.
	 */
	private DeviceType dt;
	
	public AGSettingsDialog(final DeviceType dt, Shell parent, final Templates templates) {
		super(parent);
		this.dt = dt;
		this.templates = templates;
	}
	
	/**
	 * Leaves dt null, so this dialog works on AG templates and shows no device type in its title.
	 */
	public AGSettingsDialog(Shell parent, int style, final Templates templates) {
		super(parent, style);
		this.templates = templates;
	}

	/**
	 * Builds the dialog and blocks in its own event loop until the shell is disposed, so callers
	 * can read the public fields as soon as this returns.
	 */
	public void open() {
		
		// Reset so that closing without OK reports zero changed values.
		paramsSet = 0;
		
		Shell parent = getParent();
		final Shell shell = new Shell(parent, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		final Composite parentComp = parent;
		
		// The {0} placeholder in the title becomes the device type's text, or is removed when dt
		// is null.
		shell.setText(Messages.getString("AppSettingsDialog.SettingsTitle").replace("{0}", this.dt == null ? "" : this.dt.toString()));

		GridLayout gl = new GridLayout(2, false);
		gl.marginLeft = 5;
		gl.marginRight = 5;
		gl.marginTop = 5;
		gl.marginBottom = 5;
		shell.setLayout(gl);
		
		// Height of the system font in points; widths below are scaled by it so the layout grows
		// with larger fonts.
		float h = Display.getDefault().getSystemFont().getFontData()[0].getHeight();
		
		Composite compTemplates = new Composite(shell, SWT.NONE);
		GridData gdTemplates = new GridData();
		gdTemplates.horizontalSpan = 2;
		gdTemplates.grabExcessHorizontalSpace = true;
		gdTemplates.horizontalAlignment = SWT.FILL;
		compTemplates.setLayoutData(gdTemplates);
		GridLayout glTemplates = new GridLayout(3, false);
		glTemplates.marginLeft = 0;
		glTemplates.marginRight = 0;
		glTemplates.marginBottom = 0;
		glTemplates.marginTop = 0;
		compTemplates.setLayout(glTemplates);
		
		final Label tmplInfo = new Label(compTemplates, SWT.NONE);
		tmplInfo.setText(Messages.getString("TemplateSettings.Info"));
		GridData gdCmbTemplateInfo = new GridData();
		gdCmbTemplateInfo.grabExcessHorizontalSpace = true;
		gdCmbTemplateInfo.horizontalAlignment = SWT.FILL;
		gdCmbTemplateInfo.horizontalSpan = 3;
		tmplInfo.setLayoutData(gdCmbTemplateInfo);
		
		// Read-only combo listing template names. Its first entry is an empty string, which stands
		// for no template and is ignored on selection.
		final Combo cmbTemplates = new Combo(compTemplates, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		GridData gdCmbTemplates = new GridData();
		gdCmbTemplates.grabExcessHorizontalSpace = true;
		gdCmbTemplates.horizontalAlignment = SWT.FILL;
		cmbTemplates.setLayoutData(gdCmbTemplates);
		cmbTemplates.removeAll();
		cmbTemplates.add("");
		// Picks the AT list only for DeviceType.AT; any other type, including null, uses the AG
		// list.
		List<TemplateSettings> settings = (dt == DeviceType.AT) ? templates.getAtTemplates() : templates.getAgTemplates();
		for(TemplateSettings template : settings) {
			cmbTemplates.add(template.getName());
		}
		// Fills the form from the chosen template. The listeners reach widget fields that are only
		// created further down in open(), which works because those fields are read when an event
		// fires, not when the listener is registered.
		cmbTemplates.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event event) {
				String templateName = cmbTemplates.getText();
				// Picking the blank entry leaves every widget as it is.
				if (templateName.length() > 0) {
					List<TemplateSettings> settings = (dt == DeviceType.AT) ? templates.getAtTemplates() : templates.getAgTemplates();
					// Each template whose name matches is applied in turn. A template lacking a
					// key leaves that widget unchanged.
					for(TemplateSettings template : settings) {
						if (templateName.equals(template.getName())) {
							provideValue(template, "SERVER", tsa, null, bserver);
							provideValue(template, "PORT", tport, null, bport);
							provideValue(template, "APN", tapn, null, bapn);
							provideValue(template, "UN", tun, null, bun);
							provideValue(template, "PW", tpw, null, bpw);
							provideValue(template, "SMS", tsms, null, bsms);
							provideValue(template, "DIAL1", tdial1, spdialc1, bdial1);
							provideValue(template, "DIAL2", tdial2, spdialc2, bdial2);
							provideValue(template, "DIAL3", tdial3, spdialc3, bdial3);
							provideValue(template, "DIAL4", tdial4, spdialc4, bdial4);
							provideValue(template, "DIAL5", tdial5, spdialc5, bdial5);
							provideValue(template, "DIAL6", tdial6, spdialc6, bdial6);
							provideValue(template, "DIAL7", tdial7, spdialc7, bdial7);
							provideValue(template, "DIAL8", tdial8, spdialc8, bdial8);
							provideValue(template, "PERIOD", null, period, btper);
							provideValue(template, "PERIODS", null, periods, btper_s);
							// The PERIODS spinner unticks btper, so its saved state is set again.
							provideValue(template, "PERIOD", null, null, btper);
							provideValue(template, "EMERGENCY", temergency, null, bemergency);
							provideValue(template, "AUTH", tauth, null, bauth);
							provideValue(template, "KEY", tkey, null, bkey);
							// KILL is applied last because setting the server, port, APN, user or
							// password text fires their modify listeners, which tick the reset
							// box; this restores the saved kill state afterwards.
							provideValue(template, "KILL", null, null, bkill);
						}
					}
				}
			}

			// Writes one stored setting into the widgets passed in; a null widget is skipped. Keys
			// missing from the template do nothing.
			private void provideValue(TemplateSettings template, String key, Text txt, Spinner spin, Button chkBtn) {
				
				if (template.getValues().containsKey(key)) {
					DeviceTemplateSettings setting = template.getValues().get(key);
					if (txt != null) {
						txt.setText(setting.sValue);
					}
					if (spin != null) {
						spin.setSelection(setting.iValue);
					}
					// The checkbox is set after the text and spinner on purpose: their modify
					// listeners tick it, and this puts back the state saved in the template.
					if (chkBtn != null) {
						chkBtn.setSelection(setting.enabled);
					}
				}
			}
		});
		
		// "+" captures the whole form as a new template and asks for a name until a unique,
		// non-blank one is given or the prompt is cancelled.
		Button btnAddTemplate = new Button(compTemplates, SWT.PUSH);
		btnAddTemplate.setText("+");
		GridData gdBtnTemplates = new GridData();
		gdBtnTemplates.widthHint = (int) (h * 4);
		btnAddTemplate.setLayoutData(gdBtnTemplates);
		btnAddTemplate.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {

				// All 20 keys are stored whatever their checkbox state, so ticked and unticked
				// rows alike are kept, with the tick saved as "enabled".
				TemplateSettings template = new TemplateSettings();
				storeValue(template, "SERVER", tsa, null, bserver);
				storeValue(template, "PORT", tport, null, bport);
				storeValue(template, "APN", tapn, null, bapn);
				storeValue(template, "UN", tun, null, bun);
				storeValue(template, "PW", tpw, null, bpw);
				storeValue(template, "SMS", tsms, null, bsms);
				storeValue(template, "DIAL1", tdial1, spdialc1, bdial1);
				storeValue(template, "DIAL2", tdial2, spdialc2, bdial2);
				storeValue(template, "DIAL3", tdial3, spdialc3, bdial3);
				storeValue(template, "DIAL4", tdial4, spdialc4, bdial4);
				storeValue(template, "DIAL5", tdial5, spdialc5, bdial5);
				storeValue(template, "DIAL6", tdial6, spdialc6, bdial6);
				storeValue(template, "DIAL7", tdial7, spdialc7, bdial7);
				storeValue(template, "DIAL8", tdial8, spdialc8, bdial8);
				storeValue(template, "PERIOD", null, period, btper);
				storeValue(template, "PERIODS", null, periods, btper_s);
				storeValue(template, "EMERGENCY", temergency, null, bemergency);
				storeValue(template, "AUTH", tauth, null, bauth);
				storeValue(template, "KEY", tkey, null, bkey);
				storeValue(template, "KILL", null, null, bkill);
				
				String msg = Messages.getString("TemplateSettings.ProvideUniqueTemplateName");
				// Repeats the prompt. Cancelling (null) ends the loop without saving. A blank or
				// whitespace-only name asks again with the plain message, and a duplicate name
				// asks again with the "already exists" message.
				while (true) {
					InputDialog dlg = new InputDialog(shell);
					dlg.setText(Messages.getString("TemplateSettings.CreateTemplate"));
					dlg.setMessage(msg);
					String input = dlg.open();
					if (input == null) {
						break;
					}
					if (input.trim().length() > 0) {
						
						// The name is stored as typed, not trimmed; the trim only rejects blank
						// input. The same template object is reused if this name is rejected and
						// another is tried.
						template.setName(input);
						
						try{
							if (dt == DeviceType.AT) {
								templates.addAtTemplate(template);
							} else {
								templates.addAgTemplate(template);
							}
							cmbTemplates.add(template.getName());
							cmbTemplates.setText(template.getName());
							break;
						} catch(Templates.DuplicateNameException e) {
							// Adding failed because the name is taken; nothing was added, so the
							// loop retries with the error text.
							msg = Messages.getString("TemplateSettings.ProvideUniqueTemplateNameAlreadyExistsError");
						}
					} else {
						msg = Messages.getString("TemplateSettings.ProvideUniqueTemplateName");
						continue;
					}
				}
			}

			// Builds one DeviceTemplateSettings from the given widgets and stores it under the
			// key, replacing any earlier entry. Null widgets leave the matching setting fields at
			// their defaults.
			private void storeValue(TemplateSettings template, String key, Text txt, Spinner spin, Button chkBtn) {
				
				DeviceTemplateSettings setting = new DeviceTemplateSettings();
				if (txt != null) {
					setting.sValue = txt.getText();
				}
				if (spin != null) {
					setting.iValue = spin.getSelection();
				}
				if (chkBtn != null) {
					setting.enabled = chkBtn.getSelection();
				}
				template.getValues().put(key, setting);
			}
		});
		
		Button btnRemoveTemplate = new Button(compTemplates, SWT.PUSH);
		btnRemoveTemplate.setText("-");
		gdBtnTemplates = new GridData();
		gdBtnTemplates.widthHint = (int) (h * 4);
		btnRemoveTemplate.setLayoutData(gdBtnTemplates);
		// "-" deletes the selected template after a yes/no question; with the blank entry selected
		// it does nothing.
		btnRemoveTemplate.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				
				String name = cmbTemplates.getText();
				if (name.length() > 0) {
					
					int style = SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.APPLICATION_MODAL;
	
					MessageBox messageBox = new MessageBox(shell, style);
					messageBox.setText(Messages.getString("Common.Question"));
					messageBox.setMessage(Messages.getString("TemplateSettings.RemoveTemplateQuestion").replace("{0}", name));
					
					int ok = messageBox.open();
					if (ok == SWT.YES) {
						if (dt == DeviceType.AT) {
							templates.removeAtTemplate(name);
						} else {
							templates.removeAgTemplate(name);
						}
						// The template goes from both the store and the combo. Selecting "" then
						// shows the blank entry while the form keeps its current values.
						cmbTemplates.remove(name);
						cmbTemplates.setText("");
					}
				}
			}
		});
		
		TabFolder tabFolder = new TabFolder(shell, SWT.NONE);
		GridData gd1 = new GridData(); 
		gd1.horizontalSpan = 2;
		// With a 9 point font the tab folder gets a width hint of 360.
		gd1.widthHint = (int) (40 * h);
		tabFolder.setLayoutData(gd1);
		TabItem one = new TabItem(tabFolder, SWT.NONE);
		one.setText(Messages.getString("Common.Communication"));
		one.setToolTipText(Messages.getString("AGSettingsDialog.CommunicationTip"));
		one.setControl(getCommunicationTab(tabFolder));
		
		TabItem two = new TabItem(tabFolder, SWT.NONE);
		two.setText(Messages.getString("AGSettingsDialog.Phones"));
		two.setToolTipText(Messages.getString("AGSettingsDialog.PhonesTip"));
		two.setControl(getPhonesTab(tabFolder));
		
		// Row under the tabs holding the reset checkbox, kept outside both tabs.
		Composite comp = new Composite(shell, SWT.NONE);
		GridData gd2 = new GridData(); 
		gd2.horizontalSpan = 2;
		gd2.widthHint = (int) (40 * h);
		comp.setLayoutData(gd2);
		comp.setLayout(new GridLayout(2, false));
		Label reset = new Label(comp, SWT.NONE);
		reset.setText(Messages.getString("AGSettingsDialog.ResetConnection"));
		bkill = new Button(comp, SWT.CHECK);
		bkill.setToolTipText(Messages.getString("AGSettingsDialog.ResetConnectionTip"));

		// OK and Cancel share one GridData, so both get the right-aligned 50-pixel width hint.
		Button buttonOK = new Button(shell, SWT.PUSH);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gd.widthHint = 50;
		buttonOK.setText(Messages.getString("Common.OK"));
		buttonOK.setLayoutData(gd);
		buttonOK.setEnabled(true);
		
		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText(Messages.getString("Common.Cancel"));
		buttonCancel.setLayoutData(gd);
		
		// Copies ticked rows into the result fields and counts them, then closes. For example,
		// ticking server, dial 1 and the period gives paramsSet = 1 + 2 + 1 = 4.
		buttonOK.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				paramsSet = 0;
				if (bserver.getSelection()) {
					server = tsa.getText();
					paramsSet++;
				}
				if (bport.getSelection()) {
					port = tport.getText();
					paramsSet++;
				}
				if (bapn.getSelection()) {
					apn = tapn.getText();
					paramsSet++;
				}
				if (bun.getSelection()) {
					un = tun.getText();
					paramsSet++;
				}
				if (bpw.getSelection()) {
					pw = tpw.getText();
					paramsSet++;
				}
				if (bsms.getSelection()) {
					sms = tsms.getText();
					paramsSet++;
				}
				// The PERIOD box wins over PERIODS through the else-if, so at most one period
				// value is sent and counted once.
				if (btper.getSelection()) {
					tperiod = String.valueOf(period.getSelection());
					paramsSet++;
				} else if (btper_s.getSelection()) {
					tperiod = String.valueOf(periods.getSelection()) + "s";
					paramsSet++;
				}
				if (bauth.getSelection()) {
					auth = tauth.getText();
					paramsSet++;
				}
				if (bdial1.getSelection()) {
					dial1 = tdial1.getText();
					dialc1 = String.valueOf(spdialc1.getSelection());
					paramsSet+=2;
				}
				if (bdial2.getSelection()) {
					dial2 = tdial2.getText();
					dialc2 = String.valueOf(spdialc2.getSelection());
					paramsSet+=2;
				}
				if (bdial3.getSelection()) {
					dial3 = tdial3.getText();
					dialc3 = String.valueOf(spdialc3.getSelection());
					paramsSet+=2;
				}
				if (bdial4.getSelection()) {
					dial4 = tdial4.getText();
					dialc4 = String.valueOf(spdialc4.getSelection());
					paramsSet+=2;
				}
				if (bdial5.getSelection()) {
					dial5 = tdial5.getText();
					dialc5 = String.valueOf(spdialc5.getSelection());
					paramsSet+=2;
				}
				if (bdial6.getSelection()) {
					dial6 = tdial6.getText();
					dialc6 = String.valueOf(spdialc6.getSelection());
					paramsSet+=2;
				}
				if (bdial7.getSelection()) {
					dial7 = tdial7.getText();
					dialc7 = String.valueOf(spdialc7.getSelection());
					paramsSet+=2;
				}
				if (bdial8.getSelection()) {
					dial8 = tdial8.getText();
					dialc8 = String.valueOf(spdialc8.getSelection());
					paramsSet+=2;
				}
				if (bemergency.getSelection()) {
					emergency = temergency.getText();
					paramsSet++;
				}
				// The reset flag is always recorded and counts as one value only when ticked.
				bKill = bkill.getSelection();
				if (bkill.getSelection()) {
					paramsSet++;
				}
				if (bkey.getSelection()) {
					key = tkey.getText();
					paramsSet++;
				}
				shell.dispose();
			}
		});

		// Cancel closes without touching any result field, so paramsSet keeps the 0 set when
		// open() began.
		buttonCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				shell.dispose();
			}
		});
	    
		// Letting the escape traversal go ahead closes the shell the same way as Cancel.
		shell.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event event) {
				switch(event.detail) {
				case SWT.TRAVERSE_ESCAPE:
					event.doit = true;
					break;
				}
			}
		});
    
		// Packing first gives the shell its preferred size, which the centring below needs.
		shell.pack();
		
		// Center SettingsDialog
		final Rectangle parentSize = parentComp.getBounds();
		Rectangle mySize = shell.getBounds();
		// For example, a parent at x = 100 with width 800 and a dialog 400 wide gives (800 - 400)
		// / 2 + 100 = 300.
		int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;
		shell.setLocation(new Point(locationX, locationY));
		
		shell.open();
	    
		Display display = parent.getDisplay();
		// Runs events until OK, Cancel or Escape disposes the shell, which is what makes open()
		// block.
		while (!shell.isDisposed()) {
			
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
	
	/**
	 * Builds the three-column communication tab (label, input, send checkbox) and assigns the
	 * matching widget fields. Editing any input ticks its own checkbox. Editing the server, port,
	 * APN, user or password also ticks the reset box.
	 */
	private Control getCommunicationTab(TabFolder tabFolder) {
		Composite composite = new Composite(tabFolder, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		// One GridData is shared by all text fields on this tab.
		GridData gdtext = new GridData();
		gdtext.widthHint = 200;
		gdtext.grabExcessHorizontalSpace = true;
		
		Label s = new Label(composite, SWT.NONE);
		s.setText(Messages.getString("AGSettingsDialog.ServerAddress"));
		tsa = new Text(composite, SWT.BORDER | SWT.SINGLE);
		tsa.setLayoutData(gdtext);
		// The listener names bserver before that checkbox exists, which works because it only runs
		// on later edits, after the tab is built.
		tsa.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bserver.setSelection(true);
				bkill.setSelection(true);
			}
		});
		bserver = new Button(composite, SWT.CHECK);
		bserver.setToolTipText(Messages.getString("AGSettingsDialog.SendParameter"));
		
		Label p = new Label(composite, SWT.NONE);
		p.setText(Messages.getString("AGSettingsDialog.ServerPort"));
		tport = new Text(composite, SWT.BORDER | SWT.SINGLE);
		tport.setLayoutData(gdtext);
		tport.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bport.setSelection(true);
				bkill.setSelection(true);
			}
		});
		bport = new Button(composite, SWT.CHECK);
		bport.setToolTipText(Messages.getString("AGSettingsDialog.SendParameter"));
		
		Label ps = new Label(composite, SWT.NONE);
		ps.setText(Messages.getString("AGSettingsDialog.ServerPhone"));
		tsms = new Text(composite, SWT.BORDER | SWT.SINGLE);
		tsms.setLayoutData(gdtext);
		tsms.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bsms.setSelection(true);
			}
		});
		bsms = new Button(composite, SWT.CHECK);
		bsms.setToolTipText(Messages.getString("AGSettingsDialog.SendParameter"));
		
		Label a = new Label(composite, SWT.NONE);
		a.setText(Messages.getString("AGSettingsDialog.APNName"));
		tapn = new Text(composite, SWT.BORDER | SWT.SINGLE);
		tapn.setLayoutData(gdtext);
		tapn.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bapn.setSelection(true);
				bkill.setSelection(true);
			}
		});
		bapn = new Button(composite, SWT.CHECK);
		bapn.setToolTipText(Messages.getString("AGSettingsDialog.SendParameter"));
		
		Label u = new Label(composite, SWT.NONE);
		u.setText(Messages.getString("AGSettingsDialog.APNUser"));
		tun = new Text(composite, SWT.BORDER | SWT.SINGLE);
		tun.setLayoutData(gdtext);
		tun.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bun.setSelection(true);
				bkill.setSelection(true);
			}
		});
		bun = new Button(composite, SWT.CHECK);
		bun.setToolTipText(Messages.getString("AGSettingsDialog.SendParameter"));
		
		Label w = new Label(composite, SWT.NONE);
		w.setText(Messages.getString("AGSettingsDialog.APNPass"));
		tpw = new Text(composite, SWT.BORDER | SWT.SINGLE);
		tpw.setLayoutData(gdtext);
		tpw.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bpw.setSelection(true);
				bkill.setSelection(true);
			}
		});
		bpw = new Button(composite, SWT.CHECK);
		bpw.setToolTipText(Messages.getString("AGSettingsDialog.SendParameter"));
		
		// This local label shadows the public key field; inside this method "key" means the label.
		Label key = new Label(composite, SWT.NONE);
		key.setText(Messages.getString("Common.CipherKey"));
		tkey = new Text(composite, SWT.BORDER | SWT.SINGLE);
		tkey.setLayoutData(gdtext);
		tkey.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bkey.setSelection(true);
			}
		});
		tkey.setToolTipText(Messages.getString("AGSettingsDialog.CipherKeyTip"));
		bkey = new Button(composite, SWT.CHECK);
		bkey.setToolTipText(Messages.getString("AGSettingsDialog.SendParameter"));
		
		Label t = new Label(composite, SWT.NONE);
		t.setText(Messages.getString("Dialog.TPeriod"));
		// Period spinner: 1 to 99, starting at 5.
		period = new Spinner(composite, SWT.LEFT | SWT.BORDER);
		period.setMinimum(1);
		period.setMaximum(99);
		// Setting the start value before adding the listener keeps btper from being ticked, and
		// avoids touching btper while it is still null.
		period.setSelection(5);
		period.pack();
		// Editing this spinner ticks its box and unticks the PERIODS box, so only one period kind
		// is sent.
		period.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				btper.setSelection(true);
				btper_s.setSelection(false);
			}
		});
		btper = new Button(composite, SWT.CHECK);
		btper.setToolTipText(Messages.getString("AGSettingsDialog.SendParameter"));
		// Ticking this box unticks the PERIODS box. Unticking it leaves the other alone, so both
		// may end up off.
		btper.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				if (btper.getSelection()) {
					btper_s.setSelection(false);
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				if (btper.getSelection()) {
					btper_s.setSelection(false);
				}
			}
		});
		
		Label px = new Label(composite, SWT.NONE);
		px.setText(Messages.getString("AGSettingsDialog.TPeriodSeconds"));
		px.setToolTipText(Messages.getString("AGSettingsDialog.Firmware1.0rc2Tip"));
		px.setForeground(composite.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
		// Seconds spinner: 20 to 9999, starting at 300. Its value is sent with an "s" suffix.
		periods = new Spinner(composite, SWT.LEFT | SWT.BORDER);
		periods.setMinimum(20);
		periods.setMaximum(9999);
		periods.setSelection(300);
		periods.setToolTipText(Messages.getString("AGSettingsDialog.Firmware1.0rc2Tip"));
		periods.pack();
		// Mirror of the PERIOD listener: editing here ticks btper_s and unticks btper.
		periods.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				btper_s.setSelection(true);
				btper.setSelection(false);
			}
		});
		btper_s = new Button(composite, SWT.CHECK);
		btper_s.setToolTipText(Messages.getString("AGSettingsDialog.SendParameter"));
		// Ticking this box unticks btper. As with the other box, unticking has no effect on the
		// pair.
		btper_s.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				if (btper_s.getSelection()) {
					btper.setSelection(false);
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				if (btper_s.getSelection()) {
					btper.setSelection(false);
				}
			}
		});
		
		return composite;
	}
	
	/**
	 * Builds the four-column phones tab: label, number text, count spinner and send checkbox per
	 * dial row. The auth and emergency texts span two columns to fill the spinner slot. Editing a
	 * number or its count ticks that row's checkbox.
	 */
	private Control getPhonesTab(TabFolder tabFolder) {
		
		Composite composite = new Composite(tabFolder, SWT.NONE);
		composite.setLayout(new GridLayout(4, false));
		// Shared layout for the auth and emergency texts, spanning the text and spinner columns.
		GridData gdtext = new GridData();
		gdtext.grabExcessHorizontalSpace = true;
		gdtext.widthHint = 200;
		gdtext.horizontalSpan = 2;
		// Shared layout for the dial number texts, half as wide so the count spinner fits beside
		// them.
		GridData gdtext_no_span = new GridData();
		gdtext_no_span.grabExcessHorizontalSpace = true;
		gdtext_no_span.widthHint = 100;
		
		// Local labels named auth, dial1 to dial8 and emergency shadow the public result fields of
		// the same names inside this method.
		Label auth = new Label(composite, SWT.NONE);
		auth.setText(Messages.getString("AGSettingsDialog.AuthSMS"));
		tauth = new Text(composite, SWT.BORDER | SWT.SINGLE);
		tauth.setLayoutData(gdtext);
		tauth.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bauth.setSelection(true);
			}
		});
		bauth = new Button(composite, SWT.CHECK);
		bauth.setToolTipText(Messages.getString("AGSettingsDialog.SendParameter"));

		Label dial1 = new Label(composite, SWT.NONE);
		dial1.setText(Messages.getString("AGSettingsDialog.DialNCount").replace("{0}", "1"));
		tdial1 = new Text(composite, SWT.BORDER | SWT.SINGLE);
		tdial1.setLayoutData(gdtext_no_span);
		tdial1.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bdial1.setSelection(true);
			}
		});
		// Count spinner for dial 1: 0 to 9, starting at 3. It is copied out together with the
		// number when the row is ticked.
		spdialc1 = new Spinner(composite, SWT.LEFT | SWT.BORDER);
		spdialc1.setMinimum(0);
		spdialc1.setMaximum(9);
		// The start value is set before the listener is added, so building the tab does not tick
		// bdial1 or touch it while it is still null.
		spdialc1.setSelection(3);
		spdialc1.pack();
		spdialc1.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bdial1.setSelection(true);
			}
		});
		bdial1 = new Button(composite, SWT.CHECK);
		bdial1.setToolTipText(Messages.getString("AGSettingsDialog.SendParameter"));

		Label dial2 = new Label(composite, SWT.NONE);
		dial2.setText(Messages.getString("AGSettingsDialog.DialNCount").replace("{0}", "2"));
		tdial2 = new Text(composite, SWT.BORDER | SWT.SINGLE);
		tdial2.setLayoutData(gdtext_no_span);
		tdial2.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bdial2.setSelection(true);
			}
		});
		spdialc2 = new Spinner(composite, SWT.LEFT | SWT.BORDER);
		spdialc2.setMinimum(0);
		spdialc2.setMaximum(9);
		spdialc2.setSelection(3);
		spdialc2.pack();
		spdialc2.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bdial2.setSelection(true);
			}
		});
		bdial2 = new Button(composite, SWT.CHECK);
		bdial2.setToolTipText(Messages.getString("AGSettingsDialog.SendParameter"));

		Label dial3 = new Label(composite, SWT.NONE);
		dial3.setText(Messages.getString("AGSettingsDialog.DialNCount").replace("{0}", "3"));
		tdial3 = new Text(composite, SWT.BORDER | SWT.SINGLE);
		tdial3.setLayoutData(gdtext_no_span);
		tdial3.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bdial3.setSelection(true);
			}
		});
		spdialc3 = new Spinner(composite, SWT.LEFT | SWT.BORDER);
		spdialc3.setMinimum(0);
		spdialc3.setMaximum(9);
		spdialc3.setSelection(3);
		spdialc3.pack();
		spdialc3.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bdial3.setSelection(true);
			}
		});
		bdial3 = new Button(composite, SWT.CHECK);
		bdial3.setToolTipText(Messages.getString("AGSettingsDialog.SendParameter"));

		Label dial4 = new Label(composite, SWT.NONE);
		dial4.setText(Messages.getString("AGSettingsDialog.DialNCount").replace("{0}", "4"));
		tdial4 = new Text(composite, SWT.BORDER | SWT.SINGLE);
		tdial4.setLayoutData(gdtext_no_span);
		tdial4.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bdial4.setSelection(true);
			}
		});
		spdialc4 = new Spinner(composite, SWT.LEFT | SWT.BORDER);
		spdialc4.setMinimum(0);
		spdialc4.setMaximum(9);
		spdialc4.setSelection(3);
		spdialc4.pack();
		spdialc4.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bdial4.setSelection(true);
			}
		});
		bdial4 = new Button(composite, SWT.CHECK);
		bdial4.setToolTipText(Messages.getString("AGSettingsDialog.SendParameter"));
		
		// Dials 5 to 8 get an asterisk after their number, a dark green label and an extra
		// tooltip, but otherwise work like dials 1 to 4.
		Label dial5 = new Label(composite, SWT.NONE);
		dial5.setText(Messages.getString("AGSettingsDialog.DialNCount").replace("{0}", "5*"));
		dial5.setToolTipText(Messages.getString("AGSettingsDialog.Firmware1.0rc2Tip"));
		dial5.setForeground(composite.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
		tdial5 = new Text(composite, SWT.BORDER | SWT.SINGLE);
		tdial5.setLayoutData(gdtext_no_span);
		tdial5.setToolTipText(Messages.getString("AGSettingsDialog.Firmware1.0rc2Tip"));
		tdial5.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bdial5.setSelection(true);
			}
		});
		spdialc5 = new Spinner(composite, SWT.LEFT | SWT.BORDER);
		spdialc5.setMinimum(0);
		spdialc5.setMaximum(9);
		spdialc5.setSelection(3);
		spdialc5.pack();
		spdialc5.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bdial5.setSelection(true);
			}
		});
		bdial5 = new Button(composite, SWT.CHECK);
		bdial5.setToolTipText(Messages.getString("AGSettingsDialog.SendParameter"));
		
		Label dial6 = new Label(composite, SWT.NONE);
		dial6.setText(Messages.getString("AGSettingsDialog.DialNCount").replace("{0}", "6*"));
		dial6.setToolTipText(Messages.getString("AGSettingsDialog.Firmware1.0rc2Tip"));
		dial6.setForeground(composite.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
		tdial6 = new Text(composite, SWT.BORDER | SWT.SINGLE);
		tdial6.setLayoutData(gdtext_no_span);
		tdial6.setToolTipText(Messages.getString("AGSettingsDialog.Firmware1.0rc2Tip"));
		tdial6.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bdial6.setSelection(true);
			}
		});
		spdialc6 = new Spinner(composite, SWT.LEFT | SWT.BORDER);
		spdialc6.setMinimum(0);
		spdialc6.setMaximum(9);
		spdialc6.setSelection(3);
		spdialc6.pack();
		spdialc6.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bdial6.setSelection(true);
			}
		});
		bdial6 = new Button(composite, SWT.CHECK);
		bdial6.setToolTipText(Messages.getString("AGSettingsDialog.SendParameter"));
		
		Label dial7 = new Label(composite, SWT.NONE);
		dial7.setText(Messages.getString("AGSettingsDialog.DialNCount").replace("{0}", "7*"));
		dial7.setToolTipText(Messages.getString("AGSettingsDialog.Firmware1.0rc2Tip"));
		dial7.setForeground(composite.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
		tdial7 = new Text(composite, SWT.BORDER | SWT.SINGLE);
		tdial7.setLayoutData(gdtext_no_span);
		tdial7.setToolTipText(Messages.getString("AGSettingsDialog.Firmware1.0rc2Tip"));
		tdial7.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bdial7.setSelection(true);
			}
		});
		spdialc7 = new Spinner(composite, SWT.LEFT | SWT.BORDER);
		spdialc7.setMinimum(0);
		spdialc7.setMaximum(9);
		spdialc7.setSelection(3);
		spdialc7.pack();
		spdialc7.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bdial7.setSelection(true);
			}
		});
		bdial7 = new Button(composite, SWT.CHECK);
		bdial7.setToolTipText(Messages.getString("AGSettingsDialog.SendParameter"));
		
		Label dial8 = new Label(composite, SWT.NONE);
		dial8.setText(Messages.getString("AGSettingsDialog.DialNCount").replace("{0}", "8*"));
		dial8.setToolTipText(Messages.getString("AGSettingsDialog.Firmware1.0rc2Tip"));
		dial8.setForeground(composite.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
		tdial8 = new Text(composite, SWT.BORDER | SWT.SINGLE);
		tdial8.setLayoutData(gdtext_no_span);
		tdial8.setToolTipText(Messages.getString("AGSettingsDialog.Firmware1.0rc2Tip"));
		tdial8.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bdial8.setSelection(true);
			}
		});
		spdialc8 = new Spinner(composite, SWT.LEFT | SWT.BORDER);
		spdialc8.setMinimum(0);
		spdialc8.setMaximum(9);
		spdialc8.setSelection(3);
		spdialc8.pack();
		spdialc8.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bdial8.setSelection(true);
			}
		});
		bdial8 = new Button(composite, SWT.CHECK);
		bdial8.setToolTipText(Messages.getString("AGSettingsDialog.SendParameter"));
		
		Label emergency = new Label(composite, SWT.NONE);
		emergency.setText(Messages.getString("AGSettingsDialog.Emergency"));
		emergency.setToolTipText(Messages.getString("AGSettingsDialog.Firmware0.21rc1Tip"));
		emergency.setForeground(composite.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
		temergency = new Text(composite, SWT.BORDER | SWT.SINGLE);
		// Emergency text spans two columns because this row has no count spinner.
		temergency.setLayoutData(gdtext);
		temergency.setToolTipText(Messages.getString("AGSettingsDialog.Firmware0.21rc1Tip"));
		temergency.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bemergency.setSelection(true);
			}
		});
		bemergency = new Button(composite, SWT.CHECK);
		bemergency.setToolTipText(Messages.getString("AGSettingsDialog.SendParameter"));
		
		return composite;
	}
}
