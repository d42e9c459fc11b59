/*
 * Shows a modal settings window with one tab for command logging, taking its initial values from
 * the shared Console.settings and writing them back only when OK is pressed. open builds the shell
 * and fills the tab through getLoggingTab, which keeps the checkbox and text field in fields for
 * the OK listener. It then centres the window over its parent and runs its own event loop until
 * the shell is disposed. OK copies both values into the settings and sets result to true, while
 * Cancel disposes the shell without saving, so open returns false.
 */
package pl.com.quasavan.visual.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.Console;

/**
 * Dialog z ustawieniami aplikacji.
 * 
 */
public class AppSettingsDialog extends Dialog {
	/** Referencja do głównego okna. */
	private Shell thisShell;

	/** Komponent checkbox dla włączania/wyłączania logowania. */
	private Button isLoggingCheckbox;

	/** Komponent text dla przechowywania nazwy pliku logowania. */
	private Text logFilenameText;

	/** Logiczna wartość rezultatu. */
	private boolean result = false;

	/**
	 * Konstruktor inicjujący parametry okna.
	 * 
	 * @param shell
	 *            Referencja do głównego okna aplikacji.
	 */
	public AppSettingsDialog (Shell shell) {
		super(shell);
		thisShell = shell;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean open () {
		// Reset so that a second open on the same instance does not report an earlier OK.
		result = false;
		final Shell parent = getParent();

		final Shell shell = new Shell(parent, SWT.BORDER | SWT.TITLE | SWT.APPLICATION_MODAL);
		shell.setText(Messages.getString("AppSettingsDialog.Title"));

		// Ustaw layout
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginLeft = 5;
		gridLayout.marginRight = 5;
		gridLayout.marginBottom = 5;
		gridLayout.marginTop = 5;
		shell.setLayout(gridLayout);
		
		TabFolder tabFolder = new TabFolder(shell, SWT.NONE);
		GridData gd1 = new GridData();
		gd1.horizontalSpan = 2;
		// Tab size scales with the system font height in points: with a 9-point font the folder
		// asks for 450 by 225.
		float h = Display.getDefault().getSystemFont().getFontData()[0].getHeight();
		gd1.widthHint = (int)(50 * h);
		gd1.heightHint = (int)(25 * h);
		tabFolder.setLayoutData(gd1);

		TabItem one = new TabItem(tabFolder, SWT.NONE);
		one.setText(Messages.getString("AppSettingsDialog.Logging"));
		one.setToolTipText(Messages.getString("AppSettingsDialog.Logging"));
		one.setControl(getLoggingTab(tabFolder));
		

		// Utwórz przycisk OK
		final Button buttonOK = new Button(shell, SWT.PUSH);
		final GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gd.widthHint = 50;
		buttonOK.setText(Messages.getString("Common.OK"));
		buttonOK.setLayoutData(gd);
		buttonOK.setEnabled(true);

		// Utwórz przycisk Cancel
		final Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText(Messages.getString("Common.Cancel"));
		buttonCancel.setLayoutData(gd);

		buttonOK.addListener(SWT.Selection, new Listener() {
			public void handleEvent (Event event) {
				// Settings change only here, so edits made in the tab are dropped on Cancel;
				// result is set before dispose because disposing ends the loop in open that
				// returns it.
				Console.settings.setLoggingEnabled(isLoggingCheckbox
						.getSelection());
				Console.settings.setLogFile(logFilenameText.getText());
				result = true;
				shell.dispose();
			}
		});
		buttonCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent (Event event) {
				shell.dispose();
			}
		});

		// Letting the Escape traversal proceed closes the shell without passing through the OK
		// listener, so result stays false.
		shell.addListener(SWT.Traverse, new Listener() {
			public void handleEvent (Event event) {
				if (event.detail == SWT.TRAVERSE_ESCAPE) {
					event.doit = true;
				}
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
		// Blocks the caller until a listener disposes the shell, sleeping whenever no event is
		// pending.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return result;
	}

	/**
	 * Zwraca zawartość zakładki logowania.
	 * 
	 * @param parent
	 *            Folder zawierający tą zakładkę.
	 * @return Control zawierający wszystkie komponenety.
	 */
	private Control getLoggingTab (TabFolder parent) {
		// Three-column grid: the checkbox spans the first row, then the label, the file name field
		// and the browse button share the second.
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		
		// Dana opcja
		GridData gridData = new GridData();
		gridData.horizontalSpan = 3;
		isLoggingCheckbox = new Button(composite, SWT.CHECK);
		isLoggingCheckbox.setText(Messages.getString("AppSettingsDialog.EnableCommandLogging"));
		// Initial state is read from Console.settings each time the tab is built, so reopening the
		// dialog shows the last saved values.
		isLoggingCheckbox.setSelection(Console.settings.isLoggingEnabled());
		isLoggingCheckbox.setLayoutData(gridData);
		isLoggingCheckbox.addSelectionListener(new SelectionListener() {
			// Default selection goes to the same handler, so the field follows the checkbox either
			// way.
			public void widgetDefaultSelected (SelectionEvent event) {
				widgetSelected(event);
			}

			public void widgetSelected (SelectionEvent event) {
				// logFilenameText is assigned further down in this method, but this only runs on a
				// later click, when the field already exists.
				logFilenameText.setEnabled(isLoggingCheckbox.getSelection());
			}
		});

		// Pole i przycisk
		gridData = new GridData();
		gridData.widthHint = 250;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.CENTER;
		new Label(composite, SWT.NONE).setText(Messages.getString("AppSettingsDialog.LogFileName"));

		logFilenameText = new Text(composite, SWT.BORDER | SWT.SINGLE);
		logFilenameText.setLayoutData(gridData);
		logFilenameText.setText(Console.settings.getLogFile());
		// Matches the enable rule of the checkbox listener, so the field starts disabled when
		// logging is off.
		logFilenameText.setEnabled(Console.settings.isLoggingEnabled());

		gridData = new GridData();
		gridData.horizontalAlignment = GridData.CENTER;
		gridData.widthHint = 60;
		Button selectInput = new Button(composite, SWT.PUSH);
		selectInput.setText("...");
		selectInput.setLayoutData(gridData);
		selectInput.addSelectionListener(new SelectionListener() {
			public void widgetSelected (SelectionEvent event) {
				widgetDefaultSelected(event);
			}

			public void widgetDefaultSelected (SelectionEvent event) {
				// Save-style picker parented to the main window rather than the dialog shell;
				// filter names and extensions pair by index, text files first, then all files.
				FileDialog dlg = new FileDialog(thisShell, SWT.SAVE);
				
				dlg.setFilterNames(new String [] { 
						Messages.getString("AppSettingsDialog.TextFilesExt"), 
						Messages.getString("Files.AllFilesExt")
				});
		        dlg.setFilterExtensions(new String []{"*.txt", "*.*"});
				String fn = dlg.open();
				
				// open returns null when the picker is cancelled, leaving the current name
				// untouched.
				if (fn != null) {
					logFilenameText.setText(fn);
				}
			}
		});
		
		composite.pack();

		return composite;
	}
}
