/*
 * A modal SWT dialog collects lines of text, typed, pasted or loaded from a CSV file, and turns
 * each line into a "first:second" entry in a set. The "..." button picks a file that readCsvFile
 * copies into the multi-line area, whose modify listener rewrites line ends to CRLF. The process
 * button parses the area through processTextAreaContent and disposes the shell. Closing the window
 * instead empties the set and flags the result false. open blocks in a dispatch loop until the
 * shell is disposed, then returns the pair whose value is the same set the parsing filled.
 */
package pl.com.quasavan.visual.device.lx;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import pl.com.quasavan.logic.structures.Pair;
import pl.com.quasavan.tools.DialogUtility;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;

public class LXSpecialRemoteUpdateChooserDialog extends Dialog {

	/**
	 * Tried in this order on each line, and the first one that is present and gives at least two
	 * parts wins; for "a;b,c" the comma comes first, giving "a;b:c".
	 */
	private static final String[] separators = { ",", ";", ":", "#", "$", "@" };
	private Shell shell;
	private Text source;
	private Text area;
	/**
	 * Length of the area text as last seen by the modify listener, used to tell a single typed
	 * character from a larger insertion.
	 */
	private int charactersAmount = 0;
	private Set<String> set = new HashSet<String>();

	/**
	 * The key starts true and only the close listener sets it false; the value is the shared set
	 * field.
	 */
	private Pair<Boolean, Set<String>> result = new Pair<>(true, set);

	public LXSpecialRemoteUpdateChooserDialog(Shell parent) {
		super(parent);
	}

	public LXSpecialRemoteUpdateChooserDialog(Shell parent, int style) {
		super(parent, style);
	}

	public Pair<Boolean, Set<String>> open() {
		final int TEXT_AREA_HEIGHT = 500;
		Shell parent = getParent();
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setSize(1000, 605);
		shell.setText(Messages.getString("UpdateFirmwareChooserDialog.Title"));
		shell.setImage(ImageProducer.getImage(shell.getDisplay(), "res/lx_remote.png"));
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginTop = 5;
		gridLayout.marginBottom = 5;
		gridLayout.marginRight = 5;
		gridLayout.marginLeft = 5;
		shell.setLayout(gridLayout);
		shell.addListener(SWT.Close, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Emptying the set and flagging false lets the caller tell a dismissed dialog from
				// a processed one.
				set.clear();
				result.setKey(false);
			}
		});

		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER, GridData.CENTER, true, false);
		gridData.grabExcessHorizontalSpace = true;
		new Label(shell, SWT.NONE).setText(Messages.getString("UpdateFirmwareChooserDialog.Input"));
		source = new Text(shell, SWT.BORDER);
		source.setLayoutData(gridData);

		gridData = new GridData();
		gridData.horizontalAlignment = GridData.CENTER;
		gridData.widthHint = 60;
		Button button = new Button(shell, SWT.PUSH);
		button.setText("...");
		button.setLayoutData(gridData);
		button.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				widgetDefaultSelected(event);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				dialog.setFilterNames(new String[] { "Comma separated values" });
				dialog.setFilterExtensions(new String[] { "*.csv" });
				String path = dialog.open();
				if (path != null) {
					readCsvFile(path);
				}
			}
		});
		gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
		int h = Display.getDefault().getSystemFont().getFontData()[0].getHeight();
		// Rounds the hint down to a multiple of the system font height; with a height of 9, 500 /
		// 9 = 55 and 55 * 9 = 495.
		gridData.heightHint = TEXT_AREA_HEIGHT / h * h;
		gridData.horizontalSpan = 3;
		area = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		area.setLayoutData(gridData);
		area.addModifyListener(new ModifyListener() {

			private boolean isMethodCalledWithinItself = false;

			@Override
			public void modifyText(ModifyEvent modifyEvent) {
				// The flag swallows the modify event raised by this listener's own setText below,
				// so the rewrite does not run again on its own output.
				if (isMethodCalledWithinItself) {
					isMethodCalledWithinItself = false;
				} else {
					String text = area.getText();
					// Only growth by more than one character, such as a paste or a file load, is
					// normalized; smaller edits just update charactersAmount.
					if (text.length() > (charactersAmount + 1)) {
						int caretPosition = area.getCaretPosition();
						int textLengthAfterCopy = text.length();
						// Remove CR characters. If any are present
						text = text.replaceAll("\r", "");
						// Turn every LF into CRLF
						text = text.replaceAll("\n", "\r\n");
						// Shifts the caret by the characters added; pasting "a\nb" with the caret
						// at 3 gives "a\r\nb" of length 4, so the caret becomes 3 + 4 - 3 = 4.
						caretPosition = caretPosition + text.length() - textLengthAfterCopy;
						isMethodCalledWithinItself = true;
						area.setText(text);
						area.setSelection(caretPosition);
					}
					charactersAmount = text.length();
				}
			}
		});

		gridData = new GridData(GridData.END, GridData.CENTER, true, false);
		gridData.widthHint = 80;
		gridData.horizontalSpan = 3;
		Button processButton = new Button(shell, SWT.PUSH);
		processButton.setText(Messages.getString("UpdateFirmwareChooserDialog.Process"));
		processButton.setLayoutData(gridData);
		processButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				processTextAreaContent();
				shell.dispose();
			}
		});

		Point location = DialogUtility.calculateDialogWindowLocation(shell, parent);
		shell.setLocation(location);
		shell.open();
		DialogUtility.runReadAndDispatchLoopUntilShellIsDisposed(shell);
		return result;
	}

	private void readCsvFile(String path) {
		source.setText(path);
		try {
			BufferedReader reader = new BufferedReader(new FileReader(path));
			try {
				StringBuilder builder = new StringBuilder();
				String currentLine = reader.readLine();
				// Each line is stored with an LF ending, which the area's listener then turns into
				// CRLF.
				for (; currentLine != null; currentLine = reader.readLine()) {
					builder.append(currentLine);
					builder.append("\n");
				}
				area.setText(builder.toString());
			} finally {
				reader.close();
			}
		} catch (Exception exception) {
			area.setText(Messages.getString("UpdateFirmwareChooserDialog.ErrorMessage"));
		}
	}

	private void processTextAreaContent() {
		set.clear();
		String text = area.getText();
		// Because the loop runs while the start is at most the length, text ending in a newline
		// yields a final empty line, which matches no separator and adds nothing.
		for (int newLinePosition, lastLinePosition = 0; lastLinePosition <= text.length(); lastLinePosition = newLinePosition + 1) {
			newLinePosition = text.indexOf("\n", lastLinePosition);
			if (newLinePosition < 0) {
				newLinePosition = text.length();
			}
			// The area holds CRLF line ends (see its modify listener), so the CR is trimmed off.
			String currentLine = text.substring(lastLinePosition, newLinePosition).trim();
			for (String separator : separators) {
				if (currentLine.contains(separator)) {
					// Quoting is needed because "$" is a regex metacharacter. Only the first two
					// fields are kept, so "id,name,x" gives "id:name", and repeated pairs collapse
					// in the set. "x," splits to one part, so the next separator is tried.
					String[] splittedLine = currentLine.split(Pattern.quote(separator));
					if (splittedLine.length > 1) {
						set.add(splittedLine[0] + ':' + splittedLine[1]);
						break;
					}
				}
			}
		}
	}

}
