/*
 * Asks for a server password and passes it to an Authenticator, whose state decides what open
 * returns and how the window reacts to replies. open builds a modal window with a password field
 * and OK and Cancel buttons, then blocks in its event loop. OK or Enter call initAuth, which hands
 * the client and the typed text to the Authenticator. Replies are not read here: responseReceived
 * has to be called from outside with the server's attributes, and it either closes the window on
 * success or lets the user try again once the attempt is finished.
 */
package pl.com.quasavan.visual.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.xml.sax.Attributes;

import pl.com.quasavan.logic.Authenticator;
import pl.com.quasavan.logic.command.CommandClient;
import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.Messages;

/**
 * Dialog uwierzytelniania na serwerze.
 * 
 */
public class AuthenticationDialog extends Dialog {
	private Shell shell;
	private Button buttonOK;
	private Text pass;
	RegisteredServer rs;
	boolean authSend;
	private Authenticator authcor;
	
	public AuthenticationDialog (Shell parentShell, RegisteredServer rs) {
		super(parentShell);
		this.rs = rs;
		// Created in the constructor, so getAuthenticator works both before and after open.
		this.authcor = new Authenticator(rs);
	}

	public Authenticator getAuthenticator() {
		return authcor;
	}
	
	public boolean open (final CommandClient cl) {
		Shell parent = getParent();

		shell = new Shell(parent, SWT.BORDER | SWT.TITLE | SWT.APPLICATION_MODAL);
		shell.setText(Messages.getString("AuthenticationDialog.Title"));

		// Ustaw layout
		GridLayout gl = new GridLayout(2, false);
		gl.marginLeft = 5;
		gl.marginRight = 5;
		gl.marginBottom = 5;
		gl.marginTop = 5;
		shell.setLayout(gl);

		Label label = new Label(shell, SWT.NONE);
		label.setText(Messages.getString("AuthenticationDialog.Info"));
		GridData gd1 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER);
		gd1.horizontalSpan = 2;
		gd1.heightHint = 30;
		label.setLayoutData(gd1);

		Label label0 = new Label(shell, SWT.NONE);
		label0.setText(Messages.getString("AuthenticationDialog.EnterPassword"));
		label0.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		pass = new Text(shell, SWT.PASSWORD | SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gd.widthHint = 100;
		pass.setLayoutData(gd);

		// Dodaj spcje do dopełnienia w layout managerze
		new Label(shell, SWT.NONE);
		new Label(shell, SWT.NONE);

		// Utwórz przycisk OK
		gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gd.widthHint = 50;
		buttonOK = new Button(shell, SWT.PUSH);
		buttonOK.setText(Messages.getString("Common.OK"));
		buttonOK.setLayoutData(gd);
		// Starts disabled; the Modify listener enables it only while the field is non-empty, and
		// the Enter handler checks the same flag, so an empty password is never sent.
		buttonOK.setEnabled(false);

		// Utwórz przycisk Cancel
		final Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText(Messages.getString("Common.Cancel"));
		buttonCancel.setLayoutData(gd);

		pass.addListener(SWT.Modify, new Listener() {
			public void handleEvent (Event event) {
				buttonOK.setEnabled(pass.getText().length() > 0);
			}
		});
		pass.addListener(SWT.KeyDown, new Listener() {
			public void handleEvent (Event event) {
				// '\r' is the character delivered for the Enter key.
				if (event.character == '\r' && buttonOK.isEnabled()) {
					initAuth(cl);
				}
			}
		});
		buttonOK.addListener(SWT.Selection, new Listener() {
			public void handleEvent (Event event) {
				initAuth(cl);
			}
		});
		buttonCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent (Event event) {
				shell.dispose();
			}
		});

		shell.addListener(SWT.Traverse, new Listener() {
			public void handleEvent (Event event) {
				if (event.detail == SWT.TRAVERSE_ESCAPE)
					event.doit = true;
			}
		});

		shell.pack();

		// Oblicz współrzędne okna, tak by okno było umieszczone na środku
		// okna rodzica
		Rectangle parentSize = parent.getBounds();
		Rectangle mySize = shell.getBounds();

		int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

		shell.setLocation(new Point(locationX, locationY));
		shell.open();
		Display display = parent.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		// The outcome comes from the Authenticator and not from the button that closed the window;
		// Cancel only disposes the shell, so the result is whatever isAuthenticated reports at
		// that moment.
		return authcor.isAuthenticated();
	}
	
	private void initAuth(CommandClient cl) {
		authcor.initAuth(cl, pass.getText());
	}

	/**
	 * Requires open to have run first, since shell, buttonOK and pass are created there; a
	 * non-null message from the Authenticator replaces the window title.
	 */
	public void responseReceived(Attributes attributes) {
		String err = authcor.responseReceived(attributes);
		if (err != null) {
			this.shell.setText(err);
		}
		
		// Disposing the shell on success ends the loop in open, which then returns true; a
		// finished but failed attempt clears and refocuses the field for another try.
		if (authcor.isAuthenticated()) {
			this.shell.dispose();
		} else if (authcor.isFinished()) {
			buttonOK.setEnabled(true);
			pass.setEnabled(true);
			pass.setText("");
			pass.setFocus();
		}
	}
	
}
