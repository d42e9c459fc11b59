/*
 * Shows a modal dialog where the user types a command, possibly over several lines, and returns
 * it, or null after Cancel. Each edit of the text field runs onTextFieldModification, which copies
 * the text into value, enables OK only for non-empty text and puts the UTF-8 byte length in the
 * title. A trailing CRLF survives only when the New Line button set its flag just before appending
 * it. open() blocks in the dispatch loop until a button or Return disposes the shell, then reads
 * the fields.
 */
package pl.com.quasavan.visual.device.ag;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import pl.com.quasavan.tools.DialogUtility;
import pl.com.quasavan.tools.Messages;

public class AGAnyCommandDialog extends Dialog {

	/**
	 * Holds the accepted text and is what open() returns; it must not be null, since open() calls
	 * equals and isEmpty on it.
	 */
	String value = "";
	/**
	 * Lets the next Modify event keep the CRLF the New Line button appended; that event then
	 * clears it.
	 */
	private boolean wasNewLineAddedByClick;
	/**
	 * Set only by Cancel, right before disposal, so open() returns null.
	 */
	private boolean wasCancelButtonClicked;

	public AGAnyCommandDialog(Shell parent) {
		super(parent);
	}

	public AGAnyCommandDialog(Shell parent, int style) {
		super(parent, style);
	}

	public AGAnyCommandDialog(Shell parent, String lastAGCustomCommand) {
		super(parent);
		value = lastAGCustomCommand;
	}

	public String open() {

		Shell parent = getParent();
		final Shell shell = new Shell(parent, SWT.TITLE | SWT.BORDER
				| SWT.APPLICATION_MODAL);
		shell.setText(Messages.getString("AgAnyCommandDialog.Title"));
		shell.setLayout(new GridLayout(1, false));

		Label label = new Label(shell, SWT.NONE);
		label.setText(Messages.getString("AgAnyCommandDialog.PleaseEnterCommand"));

		GridData gridData = new GridData();
		gridData.widthHint = 355;
		gridData.heightHint = 63;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;

		final Text text = new Text(shell, SWT.BORDER | SWT.MULTI);
		text.setLayoutData(gridData);

		Composite composite = new Composite(shell, SWT.NONE);
		GridLayout gl = new GridLayout(3, false);
		gl.marginLeft = -6;
		gl.marginRight = -6;
		composite.setLayout(gl);
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		composite.setLayoutData(gridData);

		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;

		final Button buttonOk = new Button(composite, SWT.PUSH);
		buttonOk.setText(Messages.getString("Common.OK"));
		buttonOk.setLayoutData(gridData);
		// Enabled later by onTextFieldModification once the text is non-empty.
		buttonOk.setEnabled(false);

		final Button buttonNewLine = new Button(composite, SWT.PUSH);
		buttonNewLine.setText(Messages.getString("AgAnyCommandDialog.NewLine"));
		buttonNewLine.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		
		Button buttonCancel = new Button(composite, SWT.PUSH);
		buttonCancel.setText(Messages.getString("Common.Cancel"));
		buttonCancel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

		text.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event e) {
				
				String modified = text.getText();
				
				// strip a line break that was not inserted with the "new line" button
				if (modified.endsWith("\r\n") && wasNewLineAddedByClick == false) {
					// Setting the text fires Modify again, e.g. pressing Enter after "ls" gives
					// "ls\r\n", which is cut to "ls", and that second event updates value.
					text.setText(modified.substring(0, modified.length() - 2));
				
				} else {
					
					wasNewLineAddedByClick = false;
					
					// Skips events that change nothing, such as the initial setText of the preset
					// command.
					if (!value.equals(modified)) {
						onTextFieldModification(text, buttonOk, shell);
					}
				}
				
			}

			
		});

		buttonOk.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				shell.dispose();
			}
		});
		
		buttonNewLine.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				wasNewLineAddedByClick = true;
				text.append("\r\n");
				text.setFocus();
			}
		});

		buttonCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				wasCancelButtonClicked = true;
				shell.dispose();
			}
		});

		shell.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event event) {
				switch (event.detail) {
				case SWT.TRAVERSE_ESCAPE:
					// Escape never closes the dialog, so null comes only from Cancel.
					event.doit = false;
					break;
				case SWT.TRAVERSE_RETURN:
					// Return closes with the current value, but only when it is non-empty.
					if (value.isEmpty()) {
						event.doit = false;
					} else {
						shell.dispose();
					}
					break;
				}
			}
		});

		// The Modify this fires is skipped by the equality check, so the call below enables OK and
		// sets the title for a preset command.
		text.setText(value);

		if (!value.isEmpty()) {
			onTextFieldModification(text, buttonOk, shell);
		}

		shell.pack();

		Point location = DialogUtility.calculateDialogWindowLocation(shell, parent);

		shell.setLocation(location);

		shell.open();
		DialogUtility.runReadAndDispatchLoopUntilShellIsDisposed(shell);
		
		if (wasCancelButtonClicked) {
			return null;
		}
		return value;
	}

	/**
	 * The title shows bytes rather than characters: "ąb" is 2 characters but 3 UTF-8 bytes.
	 */
	private void onTextFieldModification(Text text, Button buttonOk, Shell shell) {
		try {
			wasCancelButtonClicked = false;
			value = text.getText();
			if (value.isEmpty()) {
				buttonOk.setEnabled(false);
			} else {
				buttonOk.setEnabled(true);
			}

			shell.setText(Messages.getString("AgAnyCommandDialog.TitleWithLen").replaceAll("\\{0}",
					String.valueOf(text.getText().getBytes("UTF-8").length)));

		} catch (Exception excetion) {
			// Any failure leaves OK disabled, though value has already been updated.
			buttonOk.setEnabled(false);
		}
	}
}
