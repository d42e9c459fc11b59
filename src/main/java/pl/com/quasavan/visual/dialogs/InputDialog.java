package pl.com.quasavan.visual.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import pl.com.quasavan.tools.DialogUtility;
import pl.com.quasavan.tools.Messages;

/**
 * Modal dialog that asks for one line of text. The title comes from setText, the prompt from
 * setMessage. open() blocks until the shell is gone. It returns the text accepted with OK or
 * Enter, or null after Cancel or closing the window.
 */
public class InputDialog extends Dialog {

	private String message = "";
	private String value;

	public InputDialog(Shell parent) {
		super(parent);
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String open() {

		value = null;
		Shell parent = getParent();
		final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setLayout(new GridLayout(2, true));

		GridData gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.widthHint = 300;
		gridData.horizontalAlignment = GridData.FILL;
		Label label = new Label(shell, SWT.WRAP);
		label.setText(message);
		label.setLayoutData(gridData);

		gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.horizontalAlignment = GridData.FILL;
		final Text text = new Text(shell, SWT.BORDER | SWT.SINGLE);
		text.setLayoutData(gridData);

		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;

		Button buttonOk = new Button(shell, SWT.PUSH);
		buttonOk.setText(Messages.getString("Common.OK"));
		buttonOk.setLayoutData(gridData);

		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;

		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText(Messages.getString("Common.Cancel"));
		buttonCancel.setLayoutData(gridData);

		buttonOk.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				value = text.getText();
				shell.dispose();
			}
		});

		// value stays null, so Cancel, Escape and the close box all return null.
		buttonCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				shell.dispose();
			}
		});

		// Enter in the text field presses OK.
		shell.setDefaultButton(buttonOk);

		shell.pack();
		shell.setLocation(DialogUtility.calculateDialogWindowLocation(shell, parent));
		shell.open();
		text.setFocus();
		DialogUtility.runReadAndDispatchLoopUntilShellIsDisposed(shell);

		return value;
	}
}
