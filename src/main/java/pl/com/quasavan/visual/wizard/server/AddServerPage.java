/*
 * Collects a server's name, address, port, analyser name, an act-as-analyser flag with its own
 * port, and an optional hex encryption key. Five boolean flags, one per checked field, are updated
 * by the fields' listeners, and each listener sets page completion to the AND of all five. In edit
 * mode the flags start true and the fields are prefilled; in add mode the page starts incomplete
 * and the port and analyser name get defaults. The analyser port counts only while the checkbox is
 * ticked, and the key check only sets an error message. The getters read the widgets, so
 * createControl must have run first.
 */
package pl.com.quasavan.visual.wizard.server;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.HexConverter;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.controlsListeners.HexFilterWithMaxLengthListener;

class AddServerPage extends WizardPage {

	private RegisteredServer registeredServer;
	private Text address;
	private Text port;
	private Text analyser;
	private Text analyserPort;
	private Text ek;
	private Text name;
	private boolean isAddressOk;
	private boolean isPortOk;
	private boolean isAnalyserOk;
	private boolean isAnalyserPortOk;
	private boolean isNameOk;
	private Button actAsAnalyserButton;
	private Label analyserPortLabel;

	AddServerPage(RegisteredServer registeredServer) {
		super(Messages.getString("AddNewServerWizard.ServerParameters")); //$NON-NLS-1$
		this.registeredServer = registeredServer;
		// Add mode leaves the flags false so the page stays incomplete until fields are filled.
		if (registeredServer == null) {
			setTitle(Messages.getString("AddNewServerWizard.AddingServer")); //$NON-NLS-1$
		} else {
			isNameOk = true;
			isAnalyserPortOk = true;
			isAnalyserOk = true;
			isPortOk = true;
			isAddressOk = true;
			setTitle(Messages.getString("AddNewServerWizard.ServerParameters")); //$NON-NLS-1$
		}
		setDescription(Messages.getString("AddNewServerWizard.PleaseSpecifyConnParameters")); //$NON-NLS-1$
		setImageDescriptor(ImageDescriptor
				.createFromImage(ImageProducer.getImage(Display.getDefault(), "res/ebs_logo_tiny.png"))); //$NON-NLS-1$
		setPageComplete(registeredServer != null);
		// Forced true because the checkbox starts unticked in add mode. This also lets the port
		// listener, which fires before the checkbox exists, skip reading it through the
		// short-circuit &&.
		isAnalyserPortOk = true;
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, true);
		container.setLayout(layout);

		GridData layoutData = new GridData();
		layoutData.horizontalAlignment = GridData.FILL;
		layoutData.verticalAlignment = GridData.FILL;
		layoutData.grabExcessHorizontalSpace = true;

		new Label(container, SWT.LEFT).setText(Messages.getString("AddNewServerWizard.ServerName")); //$NON-NLS-1$
		name = new Text(container, SWT.LEFT | SWT.BORDER);
		if (registeredServer != null)
			name.setText(registeredServer.getName());
		name.setLayoutData(layoutData);
		name.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// A name is valid when it is not blank.
				isNameOk = name.getText() != null && name.getText().trim().length() > 0;
				setPageComplete(isAddressOk && isPortOk && isAnalyserOk && isAnalyserPortOk && isNameOk);
			}
		});

		new Label(container, SWT.LEFT).setText(Messages.getString("AddNewServerWizard.ServerAddress")); //$NON-NLS-1$
		address = new Text(container, SWT.LEFT | SWT.BORDER);
		if (registeredServer != null)
			address.setText(registeredServer.getAddr());
		address.setLayoutData(layoutData);
		address.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				isAddressOk = address.getText() != null && address.getText().trim().length() > 0;
				setPageComplete(isAddressOk && isPortOk && isAnalyserOk && isAnalyserPortOk && isNameOk);
			}
		});

		new Label(container, SWT.LEFT).setText(Messages.getString("AddNewServerWizard.ServerPort")); //$NON-NLS-1$
		port = new Text(container, SWT.LEFT | SWT.BORDER);
		port.setLayoutData(layoutData);
		port.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				try {
					// Valid ports are 1 to 65535, so "70000" or "abc" clears isPortOk. The port
					// error is set last, so it wins over an analyser port error when both apply.
					int pr = Integer.valueOf(port.getText().trim());
					isPortOk = pr > 0 && pr <= 65535;
				} catch (NumberFormatException ne) {
					isPortOk = false;
				}
				setErrorMessage(null);
				if (!isAnalyserPortOk && actAsAnalyserButton.getSelection()) {
					setErrorMessage(Messages.getString("AddNewServerWizard.AnalyzerPortNotValid")); //$NON-NLS-1$
				}
				if (!isPortOk) {
					setErrorMessage(Messages.getString("AddNewServerWizard.PortNumberNotValid")); //$NON-NLS-1$
				}
				setPageComplete(isAddressOk && isPortOk && isAnalyserOk && isAnalyserPortOk && isNameOk);
			}
		});
		// The text is set after the listener is attached, so the listener runs once and sets
		// isPortOk; the default "9000" makes it true.
		if (registeredServer != null)
			port.setText(String.valueOf(registeredServer.getPort()));
		else
			port.setText("9000");

		new Label(container, SWT.LEFT).setText(Messages.getString("AddNewServerWizard.AnalyzerName")); //$NON-NLS-1$
		analyser = new Text(container, SWT.LEFT | SWT.BORDER);
		analyser.setLayoutData(layoutData);
		analyser.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				isAnalyserOk = analyser.getText() != null && analyser.getText().trim().length() > 0;
				setPageComplete(isAddressOk && isPortOk && isAnalyserOk && isAnalyserPortOk && isNameOk);
			}
		});
		// Set after the listener is attached, so isAnalyserOk is computed; the default "primary"
		// is not blank and so passes.
		if (registeredServer != null)
			analyser.setText(registeredServer.getAlName());
		else
			analyser.setText("primary");

		new Label(container, SWT.LEFT).setText(Messages.getString("AddNewServerWizard.ActAsAnalyzer")); //$NON-NLS-1$
		actAsAnalyserButton = new Button(container, SWT.CHECK);
		if (registeredServer != null)
			actAsAnalyserButton.setSelection(registeredServer.canActAsAL());
		actAsAnalyserButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				analyserPortLabel.setVisible(actAsAnalyserButton.getSelection());
				analyserPort.setVisible(actAsAnalyserButton.getSelection());
				if (!actAsAnalyserButton.getSelection()) {
					isAnalyserPortOk = true;
				} else {
					try {
						int pr = Integer.valueOf(analyserPort.getText().trim());
						isAnalyserPortOk = pr > 0 && pr <= 65535;
					} catch (NumberFormatException ne) {
						isAnalyserPortOk = false;
					}
				}
				setErrorMessage(null);
				if (!isAnalyserPortOk && actAsAnalyserButton.getSelection()) {
					setErrorMessage(Messages.getString("AddNewServerWizard.AnalyzerPortNotValid")); //$NON-NLS-1$
				}
				if (!isPortOk) {
					setErrorMessage(Messages.getString("AddNewServerWizard.PortNumberNotValid")); //$NON-NLS-1$
				}
				setPageComplete(isAddressOk && isPortOk && isAnalyserOk && isAnalyserPortOk && isNameOk);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				analyserPortLabel.setVisible(actAsAnalyserButton.getSelection());
				analyserPort.setVisible(actAsAnalyserButton.getSelection());
				if (!actAsAnalyserButton.getSelection()) {
					isAnalyserPortOk = true;
				} else {
					try {
						int pr = Integer.valueOf(analyserPort.getText().trim());
						isAnalyserPortOk = pr > 0 && pr <= 65535;
					} catch (NumberFormatException ne) {
						isAnalyserPortOk = false;
					}
				}
				setPageComplete(isAddressOk && isPortOk && isAnalyserOk && isAnalyserPortOk && isNameOk);
			}
		});

		analyserPortLabel = new Label(container, SWT.LEFT);
		analyserPortLabel.setText(Messages.getString("AddNewServerWizard.AnalyzerPort")); //$NON-NLS-1$
		analyserPort = new Text(container, SWT.LEFT | SWT.BORDER);
		// The prefill comes before the listener is attached, so in edit mode isAnalyserPortOk
		// keeps its constructor value until the field is edited or the checkbox toggled.
		if (registeredServer != null)
			analyserPort.setText(String.valueOf(registeredServer.getAnalyserPort()));
		analyserPort.setLayoutData(layoutData);
		analyserPort.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				try {
					// Accepts 1 to 65535, the same range checked when the checkbox is toggled.
					int pr = Integer.valueOf(analyserPort.getText().trim());
					isAnalyserPortOk = pr > 0 && pr <= 65535;
				} catch (NumberFormatException ne) {
					isAnalyserPortOk = false;
				}
				setErrorMessage(null);
				if (!isAnalyserPortOk && actAsAnalyserButton.getSelection()) {
					setErrorMessage(Messages.getString("AddNewServerWizard.AnalyzerPortNotValid")); //$NON-NLS-1$
				}
				setPageComplete(isAddressOk && isPortOk && isAnalyserOk && isAnalyserPortOk && isNameOk);
			}
		});
		// The port row's initial visibility follows the checkbox.
		analyserPortLabel.setVisible(actAsAnalyserButton.getSelection());
		analyserPort.setVisible(actAsAnalyserButton.getSelection());
		
		new Label(container, SWT.LEFT).setText("AES Encryption key"); //$NON-NLS-1$
		ek = new Text(container, SWT.LEFT | SWT.MULTI | SWT.WRAP | SWT.BORDER);
		GridData layoutData2 = new GridData();
		layoutData2.horizontalAlignment = GridData.FILL;
		layoutData2.verticalAlignment = GridData.FILL;
		layoutData2.grabExcessHorizontalSpace = true;
		layoutData2.heightHint = 30;
		layoutData2.widthHint = 150;
		ek.setLayoutData(layoutData2);
		// The verify listener is given a limit of 64, which at two hex digits per byte matches the
		// longest accepted key of 32 bytes.
		ek.addListener(SWT.Verify, new HexFilterWithMaxLengthListener(64));
		ek.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				String text = ((Text) e.widget).getText();
				String errorMessage = null;
				// An empty key is allowed without error. Otherwise the decoded length must be 16,
				// 24 or 32 bytes; a text hexToBin rejects leaves length at 0 and so shows the
				// error. This listener always overwrites the page's error message, clearing any
				// port error shown before, but it never changes page completion.
				if (text.length() > 0) {
					int length = 0;
					try {
						byte[] key = HexConverter.hexToBin(text);
						length = key.length;
					} catch (Exception ex) {
					}
					// only AES-128, AES-192 and AES-256 key sizes are accepted
					if (length != 32 && length != 24 && length != 16) {
						errorMessage = Messages.getString("AddNewServerWizard.KeyLengthIncorrect");
					}
				}
				setErrorMessage(errorMessage);
			}
		});
		
		// Set after the listener is attached, so a stored key is checked as soon as the page is
		// built.
		if (registeredServer != null) {
			ek.setText(registeredServer.getEncryptionKey() == null ? "" : registeredServer.getEncryptionKey());
		} else {
			ek.setText("");
		}
		
		getShell().setMinimumSize(500, 400);
		container.pack();
		setControl(container);
	}

	String getServerName() {
		return name.getText();
	}

	String getServerAddress() {
		return address.getText();
	}

	String getServerPort() {
		return port.getText();
	}

	String getAnalyser() {
		return analyser.getText();
	}

	String getAnalyserPort() {
		return analyserPort.getText();
	}
	
	String getEk() {
		// Returns the trimmed key, or null when createControl has not built the field.
		return ek == null ? null : ek.getText().trim();
	}

	boolean isActingLikeAnalyser() {
		return actAsAnalyserButton.getSelection();
	};

}
