/*
 * Builds and runs a modal SWT dialog that collects communication parameters and returns them
 * through public fields. Each parameter row pairs an input with a check box, and only checked rows
 * are copied out when OK is pressed. A template bar above the tab can fill the rows from a named
 * template, save the current rows as a new template, or remove one. Template storage goes through
 * the shared Templates library. open blocks in its own event loop until the shell is disposed, so
 * callers read the result fields only after open returns.
 */
package pl.com.quasavan.visual.device.gd;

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

public class GDSettingsDialog extends Dialog {

	/**
	 * Result values, assigned by the OK handler only when the matching check box is selected.
	 * Unchecked parameters keep their previous value, which is null on a fresh instance. tperiod
	 * holds the spinner value as text, with an "s" suffix when it comes from the seconds spinner.
	 */
	public String server;
	public String port;
	public String apn;
	public String un;
	public String pw;
	public String sms;
	public String dns1;
	public String dns2;
	public String tperiod;
	/**
	 * Per-parameter "send" check boxes. All except bkill are created in getCommunicationTab; bkill
	 * is created in open, below the tab folder.
	 */
	public Button bserver;
	public Button bport;
	public Button bapn;
	public Button bun;
	public Button bpw;
	public Button bsms;
	public Button btper;
	public Button btper_s;
	public Button bkill;
	public Button bdns1;
	public Button bdns2;
		
	/**
	 * Number of parameters the OK handler selected for sending. It is reset to 0 at the start of
	 * open, so closing the dialog any other way leaves it at 0.
	 */
	public int paramsSet;
	/**
	 * Copy of the bkill check box state, set on OK whether or not the box is checked.
	 */
	public boolean bKill;
	private Text tsa;
	private Text tdns1;
	private Text tdns2;
	private Text tport;
	private Text tapn;
	private Text tun;
	private Text tpw;
	private Spinner period;
	private Spinner periods;
	private Text tsms;
	
	/**
	 * Template library used to list, add and remove the GD templates shown in the combo.
	 */
	Templates templates;
	
	/**
	 * Only the template library is kept. The parent shell becomes the owner of the modal shell
	 * built in open.
	 */
	public GDSettingsDialog(Shell parent, Templates templates, DeviceType type) {
		super(parent);
		
		this.templates = templates;
	}

	public GDSettingsDialog(Shell parent, int style, Templates templates, DeviceType type) {
		super(parent, style);
		
		this.templates = templates;
	}

	/**
	 * Builds the shell, centres it on the parent and runs a nested event loop. The call returns
	 * only after OK, Cancel or Escape disposes the shell.
	 */
	public void open() {

		paramsSet = 0;		
		Shell parent = getParent();
		final Shell shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.BORDER);
		shell.setText(Messages.getString("AppSettingsDialog.SettingsTitle").replace("{0}", "CP"));
		
		GridLayout gl = new GridLayout(2, false);
		
		gl.marginLeft = 5;
		gl.marginRight = 5;
		gl.marginBottom = 5;
		gl.marginTop = 5;
		
		shell.setLayout(gl);
		
		// Dialog widths scale with the system font height in points. With a 9 point font the tab
		// folder is 360 wide and each template button is 36 wide.
		float h = Display.getDefault().getSystemFont().getFontData()[0].getHeight();

		
		// TEMPLATES
		Composite compTemplates = new Composite(shell, SWT.NONE);
		GridData gdTemplates = new GridData();
		gdTemplates.horizontalSpan = 2;
		gdTemplates.grabExcessHorizontalSpace = true;
		gdTemplates.horizontalAlignment = GridData.FILL;
		compTemplates.setLayoutData(gdTemplates);
		
		GridLayout glTemplates = new GridLayout(3, false);
		
		glTemplates.marginLeft = 0;
		glTemplates.marginRight = 0;
		glTemplates.marginBottom = 0;
		glTemplates.marginTop = 0;
		
		compTemplates.setLayout(glTemplates);
		
		Label tmplInfo = new Label(compTemplates, SWT.NONE);
		tmplInfo.setText(Messages.getString("TemplateSettings.Info"));
		GridData gdCmbTemplateInfo = new GridData();
		gdCmbTemplateInfo.grabExcessHorizontalSpace = true;
		gdCmbTemplateInfo.horizontalAlignment = GridData.FILL;
		gdCmbTemplateInfo.horizontalSpan = 3;
		tmplInfo.setLayoutData(gdCmbTemplateInfo);

		final Combo cmbTemplates = new Combo(compTemplates, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		GridData gdCmbTemplates = new GridData();
		gdCmbTemplates.grabExcessHorizontalSpace = true;
		gdCmbTemplates.horizontalAlignment = GridData.FILL;
		cmbTemplates.setLayoutData(gdCmbTemplates);
		
		// An empty first entry lets the combo show no template. The Modify listener ignores an
		// empty name, so choosing it changes nothing.
		cmbTemplates.removeAll();
		cmbTemplates.add(""); //$NON-NLS-1$
		
		List<TemplateSettings> settings = templates.getGdTemplates();	
		for(TemplateSettings template : settings) {
			cmbTemplates.add(template.getName());
		}
		
		// Finds the chosen template by name and copies each stored key into its widget. Keys
		// missing from the template leave their widget untouched. Setting a Text fires that
		// field's modify listener, which checks its box and bkill. provideValue then sets the box
		// from the stored enabled flag, and KILL is applied last, so the template's own flags win
		// over what the listeners set.
		cmbTemplates.addListener(SWT.Modify, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				String templateName = cmbTemplates.getText();
				if(templateName.length() > 0) {
					List<TemplateSettings> settings = templates.getGdTemplates();
					for(TemplateSettings template : settings) {
						if(templateName.equals(template.getName())) {
							// set values
							provideValue(template, "SERVER", tsa, null, bserver);
							provideValue(template, "PORT", tport, null, bport);
							provideValue(template, "APN", tapn, null, bapn);
							provideValue(template, "UN", tun, null, bun);
							provideValue(template, "PW", tpw, null, bpw);
							provideValue(template, "SMS", tsms, null, bsms);
							provideValue(template, "DNS1", tdns1, null, bdns1);
							provideValue(template, "DNS2", tdns2, null, bdns2);
							provideValue(template, "PERIOD", null, period, btper);
							provideValue(template, "PERIODS", null, periods, btper_s);
							provideValue(template, "PERIOD", null, null, btper);
							provideValue(template, "KILL", null, null, bkill);
						}
					}
				}
			}
			
			// Writes sValue to a Text, iValue to a Spinner and enabled to a check box, skipping
			// any widget passed as null.
			private void provideValue(TemplateSettings template, String key, Text txt, Spinner spin, Button chkBtn) {
				if(template.getValues().containsKey(key)) {
					DeviceTemplateSettings setting = template.getValues().get(key); 
					if(txt != null)
						txt.setText(setting.sValue);
					if(spin != null)
						spin.setSelection(setting.iValue);
					if(chkBtn != null)
						chkBtn.setSelection(setting.enabled);
				}
			}
		});
		
		Button btnAddTemplate = new Button(compTemplates, SWT.PUSH);
		btnAddTemplate.setText("+"); //$NON-NLS-1$
		GridData gdBtnTemplates = new GridData();
		gdBtnTemplates.widthHint = (int) (4*h);
		btnAddTemplate.setLayoutData(gdBtnTemplates);
		
		// Snapshots every row into a new template before asking for a name, so later edits while
		// the prompt is open are not captured. A null result (the prompt was cancelled) discards
		// the snapshot. A blank name re-prompts with the plain message. A duplicate name
		// re-prompts with the "already exists" message. On success the name is added to the combo
		// and selected.
		btnAddTemplate.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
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
				storeValue(template, "PERIODS", null, periods, btper_s);
				storeValue(template, "KILL", null, null, bkill);
								
				String msg = Messages.getString("TemplateSettings.ProvideUniqueTemplateName");
				
				do {					
					InputDialog dlg = new InputDialog(shell);
					dlg.setText(Messages.getString("TemplateSettings.CreateTemplate"));
					dlg.setMessage(msg);
					 
					String input = dlg.open();
					
					if(input == null)
						return;
					
					if(input.trim().length() <= 0) {
						msg = Messages.getString("TemplateSettings.ProvideUniqueTemplateName");
						continue;
					}
					
					template.setName(input);
					
					// save template to library
					try {
						templates.addGdTemplate(template);
						cmbTemplates.add(template.getName());
						cmbTemplates.setText(template.getName());
					} catch(Templates.DuplicateNameException e) {
						msg = Messages.getString("TemplateSettings.ProvideUniqueTemplateNameAlreadyExistsError");
						continue;
					} 
					
					return;
				} while(true);
			}
			
			// Creates a fresh entry per key, so a text row stores only sValue and enabled, and
			// KILL stores only enabled. put replaces any earlier entry for the same key.
			private void storeValue(TemplateSettings template, String key, Text txt, Spinner spin, Button chkBtn) {
				DeviceTemplateSettings setting = new DeviceTemplateSettings();
				if(txt != null)
					setting.sValue = txt.getText();
				if(spin != null)
					setting.iValue = spin.getSelection();
				if(chkBtn != null)
					setting.enabled = chkBtn.getSelection();
				template.getValues().put(key, setting);
			}
		});
		
		Button btnRemoveTemplate = new Button(compTemplates, SWT.PUSH);
		btnRemoveTemplate.setText("-"); //$NON-NLS-1$
		gdBtnTemplates = new GridData();
		gdBtnTemplates.widthHint = (int) (4*h);
		btnRemoveTemplate.setLayoutData(gdBtnTemplates);
		
		// Does nothing when the blank entry is shown. After confirmation it removes the template
		// from the library and the combo, then shows the blank entry again.
		btnRemoveTemplate.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				String name = cmbTemplates.getText();
				if(name.length() > 0) {
					int style = SWT.APPLICATION_MODAL | SWT.ICON_QUESTION | SWT.YES | SWT.NO;
					
					MessageBox messageBox = new MessageBox(shell, style);
					messageBox.setText(Messages.getString("Common.Question"));
					messageBox.setMessage(Messages.getString("TemplateSettings.RemoveTemplateQuestion").replace("{0}", name));

					int buttonID = messageBox.open();
					if (buttonID == SWT.YES) {
						templates.removeGdTemplate(name);
						cmbTemplates.remove(name);
						cmbTemplates.setText(""); //$NON-NLS-1$
					}
				}
			}
		});
		
		
		TabFolder tabFolder = new TabFolder(shell, 0);
		
		GridData gd1 = new GridData();
		gd1.horizontalSpan = 2;
		gd1.widthHint = (int)(40*h);
		tabFolder.setLayoutData(gd1);
		
		TabItem one = new TabItem(tabFolder, SWT.NULL);
		one.setText(Messages.getString("Common.Communication"));
		one.setToolTipText(Messages.getString("LXSettingsDialog.CommunicationTip"));
		one.setControl(getCommunicationTab(tabFolder));

		
		Composite comp = new Composite(shell, 0);
		GridData gd2 = new GridData();
		gd2.horizontalSpan = 2;
		gd2.widthHint = (int)(40*h);
		comp.setLayoutData(gd2);
		comp.setLayout(new GridLayout(2, false));
		Label l = new Label(comp, SWT.NONE);
		l.setText(Messages.getString("LXSettingsDialog.ResetConnection"));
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
		

		// Counts each checked parameter. The two period boxes count at most once because btper is
		// tested first; if both were checked, period wins. For example, with server, port and
		// bkill checked and period at 5, paramsSet becomes 3 and tperiod stays as before. If
		// btper_s is also checked with periods at 300, tperiod becomes "300s" and paramsSet
		// becomes 4.
		buttonOK.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				
				paramsSet = 0;
				
				if(bserver.getSelection()) {
					server = tsa.getText();
					paramsSet++;
				}
				
				if(bport.getSelection()) {
					port = tport.getText();
					paramsSet++;
				}
				
				if(bapn.getSelection()) {
					apn = tapn.getText();
					paramsSet++;
				}
				
				if(bun.getSelection()) {
					un = tun.getText();
					paramsSet++;
				}
				
				if(bpw.getSelection()) {
					pw = tpw.getText();
					paramsSet++;
				}
				
				if(bsms.getSelection()) {
					sms = tsms.getText();
					paramsSet++;
				}
				
				if(btper.getSelection()) {
					tperiod = String.valueOf(period.getSelection());
					paramsSet++;
				} else
					if(btper_s.getSelection()) {
						tperiod = String.valueOf(periods.getSelection()) + "s"; //$NON-NLS-1$
						paramsSet++;
					}
				
				bKill = bkill.getSelection();
				
				if(bkill.getSelection()) {
					paramsSet++;
				}
				
				if(bdns1.getSelection()) {
					dns1 = tdns1.getText();
					paramsSet++;
				}
				
				if(bdns2.getSelection()) {
					dns2 = tdns2.getText();
					paramsSet++;
				}
				
				shell.dispose();
				return;
			}});
		
		buttonCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				shell.dispose();
			}});
		
		// Keeping doit true lets the Escape traversal go ahead. That closes the shell without
		// running the OK handler, so the result fields are not written.
		shell.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail == SWT.TRAVERSE_ESCAPE)
					event.doit = true;
			}});
		
		shell.pack();
		
		// Centres the packed shell on the parent. For a parent at x 100 with width 800 and a
		// dialog 400 wide, locationX is (800 - 400) / 2 + 100 = 300.
		Rectangle parentSize = parent.getBounds();
		Rectangle mySize = shell.getBounds();

		int locationX, locationY;
		locationX = (parentSize.width - mySize.width)/2 + parentSize.x;
		locationY = (parentSize.height - mySize.height)/2 + parentSize.y;

		shell.setLocation(new Point(locationX, locationY));
		
		shell.open();
		Display display = parent.getDisplay();
		// Standard SWT modal loop: dispatch pending events and sleep when none are queued, until
		// OK, Cancel or Escape disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}

	}
	
	/**
	 * Lays out one row per parameter in three columns: label, input, check box. The modify
	 * listeners refer to check boxes created after them, and to bkill, which open creates only
	 * after this method returns. They work because no text is set during construction; they first
	 * run on a later edit or template load.
	 */
	private Control getCommunicationTab(TabFolder tabFolder) {
		Composite composite = new Composite(tabFolder, SWT.NONE);
		composite.setLayout(new GridLayout(3,false));
		GridData gdtext = new GridData();
		gdtext.widthHint = 200;
		gdtext.grabExcessHorizontalSpace = true;
		
		new Label(composite,SWT.NONE).setText(Messages.getString("LXSettingsDialog.ServerAddress"));
		tsa = new Text(composite, SWT.BORDER |  SWT.SINGLE);
		tsa.setLayoutData(gdtext);
		// Editing the field marks it for sending and also checks bkill. The tsms listener is the
		// one text listener that leaves bkill alone.
		tsa.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bserver.setSelection(true);
				bkill.setSelection(true);
			}
			});
		
		bserver = new Button(composite, SWT.CHECK);
		bserver.setToolTipText(Messages.getString("LXSettingsDialog.SendParameter"));

		new Label(composite,SWT.NONE).setText(Messages.getString("LXSettingsDialog.ServerPort"));
		tport = new Text(composite, SWT.BORDER |  SWT.SINGLE);
		tport.setLayoutData(gdtext);
		tport.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bport.setSelection(true);
				bkill.setSelection(true);
			}
			});		
		bport = new Button(composite, SWT.CHECK);
		bport.setToolTipText(Messages.getString("LXSettingsDialog.SendParameter"));	
		
		
		new Label(composite,SWT.NONE).setText(Messages.getString("LXSettingsDialog.DNS1"));
		tdns1 = new Text(composite, SWT.BORDER |  SWT.SINGLE);
		tdns1.setLayoutData(gdtext);
		tdns1.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bdns1.setSelection(true);
				bkill.setSelection(true);
			}
			});		
		bdns1 = new Button(composite, SWT.CHECK);
		bdns1.setToolTipText(Messages.getString("LXSettingsDialog.SendParameter"));	
		
		
		new Label(composite,SWT.NONE).setText(Messages.getString("LXSettingsDialog.DNS2"));
		tdns2 = new Text(composite, SWT.BORDER |  SWT.SINGLE);
		tdns2.setLayoutData(gdtext);
		tdns2.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bdns2.setSelection(true);
				bkill.setSelection(true);
			}
			});		
		bdns2 = new Button(composite, SWT.CHECK);
		bdns2.setToolTipText(Messages.getString("LXSettingsDialog.SendParameter"));
		
		
		new Label(composite,SWT.NONE).setText(Messages.getString("LXSettingsDialog.APNName"));
		tapn = new Text(composite, SWT.BORDER |  SWT.SINGLE);
		tapn.setLayoutData(gdtext);
		tapn.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bapn.setSelection(true);	
				bkill.setSelection(true);
			}
			});		
		bapn = new Button(composite, SWT.CHECK);
		bapn.setToolTipText(Messages.getString("LXSettingsDialog.SendParameter"));
		
		
		new Label(composite,SWT.NONE).setText(Messages.getString("LXSettingsDialog.APNUser"));
		tun = new Text(composite, SWT.BORDER |  SWT.SINGLE);
		tun.setLayoutData(gdtext);
		tun.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bun.setSelection(true);	
				bkill.setSelection(true);
			}
			});		
		bun = new Button(composite, SWT.CHECK);
		bun.setToolTipText(Messages.getString("LXSettingsDialog.SendParameter"));

		
		new Label(composite,SWT.NONE).setText(Messages.getString("LXSettingsDialog.APNPass"));
		tpw = new Text(composite, SWT.BORDER |  SWT.SINGLE);
		tpw.setLayoutData(gdtext);
		tpw.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bpw.setSelection(true);	
				bkill.setSelection(true);
			}
			});		
		bpw = new Button(composite, SWT.CHECK);
		bpw.setToolTipText(Messages.getString("LXSettingsDialog.SendParameter"));

		
		new Label(composite,SWT.NONE).setText(Messages.getString("LXSettingsDialog.SMSNumber"));
		tsms = new Text(composite, SWT.BORDER |  SWT.SINGLE);
		tsms.setLayoutData(gdtext);
		tsms.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				bsms.setSelection(true);
			}
			});		
		bsms = new Button(composite, SWT.CHECK);
		bsms.setToolTipText(Messages.getString("LXSettingsDialog.SendParameter"));

		
		new Label(composite,SWT.NONE).setText(Messages.getString("Dialog.TPeriod"));
		// Period spinner, from 1 to 99 with a default of 5. Editing it selects btper and clears
		// btper_s, so at most one period form is marked.
		period = new Spinner(composite,  SWT.BORDER | SWT.LEFT); 
		period.setMinimum(1);
		period.setMaximum(99);
		period.setSelection(5);
		period.pack();
		period.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				btper.setSelection(true);
				btper_s.setSelection(false);
			}
			});		
		
		btper = new Button(composite, SWT.CHECK);
		btper.setToolTipText(Messages.getString("LXSettingsDialog.SendParameter"));
		// Checking btper clears btper_s. Unchecking leaves btper_s as it is, so both boxes may end
		// up unchecked.
		btper.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				if(btper.getSelection())
					btper_s.setSelection(false);
			}
			public void widgetSelected(SelectionEvent e) {
				if(btper.getSelection())
					btper_s.setSelection(false);
			}});
		
		Label l = new Label(composite, SWT.NONE);
		l.setText(Messages.getString("AGSettingsDialog.TPeriodSeconds"));
		l.setToolTipText(Messages.getString("AGSettingsDialog.Firmware1.0rc2Tip"));
		l.setForeground(composite.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
		
		// Seconds spinner, from 1 to 9999 with a default of 300. Its value is sent with an "s"
		// suffix. Editing it selects btper_s and clears btper, mirroring the period spinner.
		periods = new Spinner(composite,SWT.BORDER | SWT.LEFT);
		periods.setMinimum(1);
		periods.setMaximum(9999);
		periods.setSelection(300);
		periods.pack();
		periods.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				btper_s.setSelection(true);
				btper.setSelection(false);
			}
			});			
				
		btper_s = new Button(composite, SWT.CHECK);
		btper_s.setToolTipText(Messages.getString("AGSettingsDialog.SendParameter"));
		// Mirror of the btper listener: checking btper_s clears btper.
		btper_s.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				if(btper_s.getSelection())
					btper.setSelection(false);
			}
			public void widgetSelected(SelectionEvent e) {
				if(btper_s.getSelection())
					btper.setSelection(false);
			}});
		
		return composite;
	}
}
