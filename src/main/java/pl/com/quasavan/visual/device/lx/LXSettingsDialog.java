/*
 * Shows a modal SWT dialog for a device's communication parameters: each text field or the period
 * spinner has a matching send checkbox, and a reset checkbox sits below the tab. On OK, only the
 * checked values are copied into the public result fields, and paramsSet counts them. A template
 * row at the top works through the shared Templates object. Choosing a template fills the fields,
 * "+" saves the current fields as a new named template, and "-" deletes the chosen one. open()
 * builds the shell, centres it on the parent and runs its own event loop until the shell is
 * disposed, so callers read the result fields after open() returns.
 */
package pl.com.quasavan.visual.device.lx;

import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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

public class LXSettingsDialog extends Dialog {
	// Return results
	public String server, port, apn, un, pw, sms, dns1, dns2, tperiod;
	/**
	 * Created inside open() and getCommunicationTab(), so they stay null until open() runs; they
	 * are disposed together with the shell.
	 */
	public Button bserver, bport, bapn, bun, bpw, bsms, btper, bkill, bdns1, bdns2;
	/**
	 * Number of parameters ticked when OK was pressed; for example, server, port and reset ticked
	 * gives 3. It stays 0 after Cancel or Escape.
	 */
	public int paramsSet;
	/**
	 * Mirrors the reset checkbox at OK time; reset also adds one to paramsSet but carries no value
	 * of its own.
	 */
	public boolean bKill;
	
	// Controls internal references
	private Text tsa, tdns1, tdns2, tport, tapn, tun, tpw;
	/**
	 * Range 1 to 99, starting at 5; set up in getCommunicationTab().
	 */
	private Spinner period;
	private Text tsms;

	// Templates data
	private Templates templates;
	private DeviceType dt;

	/**
	 * Constructor
	 * 
	 * @param parent parent shell
	 * @param templates templates set
	 * @param dt device type to configure
	 */
	public LXSettingsDialog(Shell parent, Templates templates, DeviceType dt) {
		super(parent);
		this.templates = templates;
		this.dt = dt;
		
	}
	
	/**
	 * Opens dialog
	 */
	public void open() {
		// Reset first so that closing by Cancel or Escape reports no parameters.
		paramsSet = 0;
		final Shell shell, parent;
		
		parent = getParent();
		// The style has no close button, so the shell closes only through OK, Cancel or Escape.
		shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.BORDER);
		// The "{0}" placeholder in the localized title is replaced with the device type's text.
		shell.setText(Messages.getString("AppSettingsDialog.SettingsTitle").replace("{0}", dt.toString()));
		GridLayout gl = new GridLayout(2, false);
		gl.marginLeft = gl.marginRight = gl.marginBottom = gl.marginTop = 5;
		shell.setLayout(gl);
		// The height of the system font in points is used to scale widths. With h = 9 the tab
		// folder is 42 * 9 = 378 wide and the template buttons are 36 wide.
		final float h = Display.getDefault().getSystemFont().getFontData()[0].getHeight();

		Composite compTemplates = new Composite(shell, SWT.NONE);
		GridData gdTemplates = new GridData();
		gdTemplates.horizontalSpan = 2;
		gdTemplates.grabExcessHorizontalSpace = true;
		gdTemplates.horizontalAlignment = GridData.FILL;
		compTemplates.setLayoutData(gdTemplates);
		// Three columns: the info label spans all of them, then the combo (which grabs the spare
		// width), "+" and "-" share one row.
		GridLayout glTemplates = new GridLayout(3, false);
		glTemplates.marginLeft = glTemplates.marginRight = glTemplates.marginBottom = glTemplates.marginTop = 0;
		compTemplates.setLayout(glTemplates);
		Label tmplInfo = new Label(compTemplates, SWT.NONE);
		tmplInfo.setText(Messages.getString("TemplateSettings.Info"));
		GridData gdCmbTemplateInfo = new GridData();
		gdCmbTemplateInfo.grabExcessHorizontalSpace = true;
		gdCmbTemplateInfo.horizontalAlignment = GridData.FILL;
		gdCmbTemplateInfo.horizontalSpan = 3;
		tmplInfo.setLayoutData(gdCmbTemplateInfo);

		final Combo cmbTemplates = new Combo(compTemplates, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		GridData gdCmbTemplates = new GridData();
		gdCmbTemplates.grabExcessHorizontalSpace = true;
		gdCmbTemplates.horizontalAlignment = GridData.FILL;
		cmbTemplates.setLayoutData(gdCmbTemplates);
		cmbTemplates.removeAll();
		// The leading empty entry means "no template"; the Modify handler ignores it, so choosing
		// it leaves the fields as they are.
		cmbTemplates.add("");

		List<TemplateSettings> settings = templates.getLxTemplates();
		for (TemplateSettings template : settings) {
			cmbTemplates.add(template.getName());
		}
		
		// Modify fires on user selection and on setText calls, including the one made after "+"
		// saves a template, which reapplies the same values.
		cmbTemplates.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				String templateName = cmbTemplates.getText();
				// An empty name, from the blank entry or after "-" clears the combo, changes
				// nothing.
				if (templateName.length() > 0) {
					List<TemplateSettings> settings = templates.getLxTemplates();
					for (TemplateSettings template : settings) {
						if (templateName.equals(template.getName())) {
							provideValue(template, "SERVER", tsa, null, bserver);
							provideValue(template, "PORT", tport, null, bport);
							provideValue(template, "APN", tapn, null, bapn);
							provideValue(template, "UN", tun, null, bun);
							provideValue(template, "PW", tpw, null, bpw);
							provideValue(template, "SMS", tsms, null, bsms);
							provideValue(template, "DNS1", tdns1, null, bdns1);
							provideValue(template, "DNS2", tdns2, null, bdns2);
							provideValue(template, "PERIOD", null, period, btper);
							provideValue(template, "KILL", null, null, bkill);
						}
					}
				}
				
			}
			
			// A key missing from the template leaves its controls untouched. Otherwise the value
			// goes to whichever of the text, spinner and checkbox are non-null.
			private void provideValue(TemplateSettings template, String key, Text txt, Spinner spin, Button chkBtn) {
				if (template.getValues().containsKey(key)) {
					DeviceTemplateSettings setting = template.getValues().get(key);
					if (txt != null) {
						// setText fires the field's modify listener, which ticks its checkbox and,
						// for most fields, the reset box. The checkbox step below then overwrites
						// that with the stored flag, and because KILL is applied last in the
						// handler, the stored reset flag wins.
						txt.setText(setting.sValue);
					}
					if (spin != null) {
						spin.setSelection(setting.iValue);
					}
					if (chkBtn != null) {
						chkBtn.setSelection(setting.enabled);
					}
				}
			}
			
		});
		
		Button btnAddTemplate = new Button(compTemplates, SWT.PUSH);
		btnAddTemplate.setText("+");
		GridData gdBtnTemplates = new GridData();
		// Width scales with the system font height: 4 * 9 = 36 for a 9-point font.
		gdBtnTemplates.widthHint = (int)(4 * h);
		btnAddTemplate.setLayoutData(gdBtnTemplates);
		btnAddTemplate.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// The snapshot is taken before the name prompt, so it holds the values as they
				// were when "+" was clicked.
				TemplateSettings template = new TemplateSettings();
				storeValue(template, "SERVER", tsa, null, bserver);
				storeValue(template, "PORT", tport, null, bport);
				storeValue(template, "APN", tapn, null, bapn);
				storeValue(template, "UN", tun, null, bun);
				storeValue(template, "PW", tpw, null, bpw);
				storeValue(template, "SMS", tsms, null, bsms);
				storeValue(template, "DNS1", tdns1, null, bdns1);
				storeValue(template, "DNS2", tdns2, null, bdns2);
				storeValue(template, "PERIOD", null, period, btper);
				storeValue(template, "KILL", null, null, bkill);
				
				String msg = Messages.getString("TemplateSettings.ProvideUniqueTemplateName");
				// Prompts again until the user cancels or a non-blank name is accepted by
				// Templates.
				while (true) {
					InputDialog dlg = new InputDialog(shell);
					dlg.setText(Messages.getString("TemplateSettings.CreateTemplate"));
					dlg.setMessage(msg);
					String input = dlg.open();
					// Cancel drops the snapshot; nothing is added to Templates or the combo.
					if (input == null) { // Cancel pressed, return immediately
						break;
					} else if (input.trim().length() <= 0){ // OK pressed but no value provided
						msg = Messages.getString("TemplateSettings.ProvideUniqueTemplateName");
					} else { // OK pressed and a value provided
						// The name is stored untrimmed; trim() is used only for the blank check,
						// so "  a " is kept with its spaces.
						template.setName(input);
						try {
							templates.addLxTemplate(template);
							cmbTemplates.add(template.getName());
							// Selecting the new entry fires the combo's Modify handler, which
							// loads the just-saved values back into the fields.
							cmbTemplates.setText(template.getName());
						} catch(Templates.DuplicateNameException e) {
							// The duplicate name set above is replaced on the next attempt, and
							// the loop repeats with the error message.
							msg = Messages.getString("TemplateSettings.ProvideUniqueTemplateNameAlreadyExistsError");
							continue;
						}
						break;
					}
				}
			}
			
			// Always puts an entry under the key, even when some controls are null. For KILL only
			// the enabled flag is filled in, and the other members stay as created.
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
		gdBtnTemplates.widthHint = (int)(4 * h);
		btnRemoveTemplate.setLayoutData(gdBtnTemplates);
		btnRemoveTemplate.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				String name = cmbTemplates.getText();
				// With the blank entry or nothing chosen, the button does nothing.
				if (name.length() > 0) {
					MessageDialog messageDialog = new MessageDialog(
							shell, 
							Messages.getString("Common.Question"), null, 
							Messages.getString("TemplateSettings.RemoveTemplateQuestion").replace("{0}", name), 
							MessageDialog.QUESTION, 
							new String[] {
								Messages.getString("IDialogConstants.YesLabel"), 
								Messages.getString("IDialogConstants.NoLabel")
							}, 0);
					int rv = messageDialog.open();
					// open() returns the index of the pressed button, so 0 is Yes; any other
					// result leaves the templates unchanged.
					if (rv == 0) {
						templates.removeLxTemplate(name);
						cmbTemplates.remove(name);
						// Clearing the text fires Modify with an empty name, which is ignored, so
						// the fields keep the removed template's values.
						cmbTemplates.setText("");
					}
				} 

			}

		});

		final TabFolder tabFolder = new TabFolder(shell, SWT.NONE);
		
		GridData gd1 = new GridData();
		gd1.horizontalSpan = 2;
		// The tab folder and the reset row both take 42 * h, so they line up (378 for h = 9).
		gd1.widthHint = (int)(42*h);
		tabFolder.setLayoutData(gd1);

		// Common communication settings tab
		TabItem one = new TabItem(tabFolder, SWT.NONE);
		one.setText(Messages.getString("Common.Communication"));
		one.setToolTipText(Messages.getString("LXSettingsDialog.CommunicationTip"));  //$NON-NLS-1$
		// The tab's modify listeners refer to bkill, created below; they only run after user edits
		// or template loading, when bkill exists.
		one.setControl(getCommunicationTab(tabFolder));
		
		Composite comp = new Composite(shell, SWT.NONE);
		GridData gd2 = new GridData();
		gd2.horizontalSpan = 2;
		gd2.widthHint = (int)(42*h);
		comp.setLayoutData(gd2);
		comp.setLayout(new GridLayout(2, false));
		
		// Reset connection switch
		new Label(comp, SWT.NONE).setText(Messages.getString("LXSettingsDialog.ResetConnection"));
		// Ticked automatically by edits to the server, port, DNS and APN fields, but not by SMS or
		// period edits.
		bkill = new Button(comp, SWT.CHECK);
		bkill.setToolTipText(Messages.getString("LXSettingsDialog.ResetConnectionTip"));
		
		Button buttonOK = new Button(shell, SWT.PUSH);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gd.widthHint = 50;
		buttonOK.setText(Messages.getString("Common.OK"));
		buttonOK.setLayoutData(gd);
		buttonOK.setEnabled(true);
		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText(Messages.getString("Common.Cancel"));
		buttonCancel.setLayoutData(gd);
		
		buttonOK.addListener(SWT.Selection, new Listener () {
			public void handleEvent (Event event) {
				// The count restarts from zero, so it reflects only this press.
				paramsSet = 0;
				if (bserver.getSelection()) { server = tsa.getText(); paramsSet++; }
				if (bport.getSelection()) { port = tport.getText(); paramsSet++; }
				if (bapn.getSelection()) { apn = tapn.getText(); paramsSet++; }
				if (bun.getSelection()) { un = tun.getText(); paramsSet++; }
				if (bpw.getSelection()) { pw = tpw.getText(); paramsSet++; }
				if (bsms.getSelection()) { sms = tsms.getText(); paramsSet++; }
				if (btper.getSelection()) { tperiod = String.valueOf(period.getSelection()); paramsSet++; }
				// Always assigned, whether or not the box is ticked, unlike the string results.
				bKill = bkill.getSelection();
				if (bkill.getSelection()) { paramsSet++; }
				if (bdns1.getSelection()) {dns1 = tdns1.getText(); paramsSet++; }
				if (bdns2.getSelection()) {dns2 = tdns2.getText(); paramsSet++; }
				
				// Disposing the shell ends the event loop in open(), which then returns.
				shell.dispose();
			}
		});
		
		buttonCancel.addListener(SWT.Selection, new Listener () {
			public void handleEvent(Event event) {
				shell.dispose();
			}
		});
		
		shell.addListener(SWT.Traverse, new Listener () {
			public void handleEvent(Event event) {
				// Allowing the Escape traversal lets SWT close the shell; OK's handler does not
				// run, so paramsSet stays 0.
				if (event.detail == SWT.TRAVERSE_ESCAPE)
					event.doit = true;
			}
		});
		
		// Sizes the shell to its contents' preferred sizes; the bounds used for centring below are
		// only known after this.
		shell.pack(); // to fit just elements that fits
		
		// Counting location to place dialog in parent center
		Rectangle parentSize = parent.getBounds();
		Rectangle mySize = shell.getBounds();
		int locationX, locationY;
		// Centres on the parent. For example, a parent at x = 100 with width 800 and a dialog of
		// width 400 give (800 - 400) / 2 + 100 = 300.
		locationX = (parentSize.width - mySize.width)/2 + parentSize.x;
		locationY = (parentSize.height - mySize.height)/2 + parentSize.y;
		shell.setLocation(new Point(locationX, locationY));
		
		/**
		 * Display dialog and wait for return value
		 */
		shell.open();
		Display display = parent.getDisplay();
		// Blocks the caller while events are still dispatched, until OK, Cancel or Escape disposes
		// the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

	}
	
	/**
	 * Communication tab definition
	 * 
	 * @param tabFolder tab holder
	 */
	private Control getCommunicationTab(TabFolder tabFolder) {
		Composite composite = new Composite(tabFolder, SWT.NONE);
		// Three columns per row: label, input, send checkbox, so each row's widgets must be
		// created in that order.
		composite.setLayout(new GridLayout(3, false));
		
		GridData gdtext = new GridData();
		// 200 pixels wide; grabbing spare width keeps the checkboxes in the right-hand column.
		gdtext.widthHint = 200;
		gdtext.grabExcessHorizontalSpace = true;
		
		new Label(composite, SWT.NONE).setText(Messages.getString("LXSettingsDialog.ServerAddress"));
		tsa = new Text(composite, SWT.SINGLE | SWT.BORDER);
		tsa.setLayoutData(gdtext);
		tsa.addModifyListener(new ModifyListener () {
			public void modifyText(ModifyEvent event) {
				// Any edit, including a template load, marks the value for sending and ticks the
				// reset box.
				bserver.setSelection(true);
				bkill.setSelection(true);
			}
		});
		bserver = new Button(composite, SWT.CHECK);
		bserver.setToolTipText(Messages.getString("LXSettingsDialog.SendParameter"));
		
		new Label(composite, SWT.NONE).setText(Messages.getString("LXSettingsDialog.ServerPort"));
		tport = new Text(composite, SWT.SINGLE | SWT.BORDER);
		tport.setLayoutData(gdtext);
		tport.addModifyListener(new ModifyListener () {
			public void modifyText(ModifyEvent event) {
				bport.setSelection(true); 
				bkill.setSelection(true);
			}
		});
		bport = new Button(composite, SWT.CHECK);
		bport.setToolTipText(Messages.getString("LXSettingsDialog.SendParameter"));

		// DNS1
		new Label(composite, SWT.NONE).setText(Messages.getString("LXSettingsDialog.DNS1"));
		tdns1 = new Text(composite, SWT.SINGLE | SWT.BORDER);
		tdns1.setLayoutData(gdtext);
		tdns1.addModifyListener(new ModifyListener () {
			public void modifyText(ModifyEvent event) {
				bdns1.setSelection(true); 
				bkill.setSelection(true);
			}
		});
		bdns1 = new Button(composite, SWT.CHECK);
		bdns1.setToolTipText(Messages.getString("LXSettingsDialog.SendParameter"));

		// DNS2
		new Label(composite, SWT.NONE).setText(Messages.getString("LXSettingsDialog.DNS2"));
		tdns2 = new Text(composite, SWT.SINGLE | SWT.BORDER);
		tdns2.setLayoutData(gdtext);
		tdns2.addModifyListener(new ModifyListener () {
			public void modifyText(ModifyEvent event) {
				bdns2.setSelection(true); 
				bkill.setSelection(true);
			}
		});
		bdns2 = new Button(composite, SWT.CHECK);
		bdns2.setToolTipText(Messages.getString("LXSettingsDialog.SendParameter"));

		// APN settings
		new Label(composite, SWT.NONE).setText(Messages.getString("LXSettingsDialog.APNName"));
		tapn = new Text(composite, SWT.SINGLE | SWT.BORDER);
		tapn.setLayoutData(gdtext);
		tapn.addModifyListener(new ModifyListener () {
			public void modifyText(ModifyEvent event) {
				bapn.setSelection(true); 
				bkill.setSelection(true);
			}
		});
		bapn = new Button(composite, SWT.CHECK);
		bapn.setToolTipText(Messages.getString("LXSettingsDialog.SendParameter"));

		new Label(composite, SWT.NONE).setText(Messages.getString("LXSettingsDialog.APNUser"));
		tun = new Text(composite, SWT.SINGLE | SWT.BORDER);
		tun.setLayoutData(gdtext);
		tun.addModifyListener(new ModifyListener () {
			public void modifyText(ModifyEvent event) {
				bun.setSelection(true); 
				bkill.setSelection(true);
			}
		});
		bun = new Button(composite, SWT.CHECK);
		bun.setToolTipText(Messages.getString("LXSettingsDialog.SendParameter"));

		new Label(composite, SWT.NONE).setText(Messages.getString("LXSettingsDialog.APNPass"));
		tpw = new Text(composite, SWT.SINGLE | SWT.BORDER);
		tpw.setLayoutData(gdtext);
		tpw.addModifyListener(new ModifyListener () {
			public void modifyText(ModifyEvent event) {
				bpw.setSelection(true); 
				bkill.setSelection(true);
			}
		});
		bpw = new Button(composite, SWT.CHECK);
		bpw.setToolTipText(Messages.getString("LXSettingsDialog.SendParameter"));

		// SMS
		new Label(composite, SWT.NONE).setText(Messages.getString("LXSettingsDialog.SMSNumber"));
		tsms = new Text(composite, SWT.SINGLE | SWT.BORDER);
		tsms.setLayoutData(gdtext);
		// SMS edits tick only their own checkbox, not the reset box.
		tsms.addModifyListener(new ModifyListener () {
			public void modifyText(ModifyEvent event) {
				bsms.setSelection(true);
			}
		});
		bsms = new Button(composite, SWT.CHECK);
		bsms.setToolTipText(Messages.getString("LXSettingsDialog.SendParameter"));

		// Transmission period
		new Label(composite, SWT.NONE).setText(Messages.getString("Dialog.TPeriod"));
		period = new Spinner(composite, SWT.LEFT | SWT.BORDER);
		// Limits the period to 1–99, starting at 5 until the user or a template changes it.
		period.setMinimum(1);
		period.setMaximum(99);
		period.setSelection(5);
		period.pack();
		// A period change ticks only its own send checkbox.
		period.addModifyListener(new ModifyListener () {
			public void modifyText(ModifyEvent event) {
				btper.setSelection(true);
			}
		});
		btper = new Button(composite, SWT.CHECK);
		btper.setToolTipText(Messages.getString("LXSettingsDialog.SendParameter"));
		
		// The returned composite becomes the control of the communication tab in open().
		return composite;
	}

}
