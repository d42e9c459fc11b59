/*
 * Lets the user convert a buffer file into a CSV file, optionally filtered by device type, serial
 * number and a date-time range. open builds a modal three-column form, positions it with
 * DialogUtility and runs the event loop until the shell closes. The Start button parses both
 * date-time pairs, clears the log and builds an OSMBufferConverter from the form values. It runs
 * the converter on the UI thread and passes it the read-only log area for progress output. Start
 * is enabled only while both the input and output paths are non-empty, and conversion errors
 * appear in an error message box.
 */
package pl.com.quasavan.visual.dialogs;

import com.gface.date.DatePickerCombo;
import com.gface.date.HourSelectionCombo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import pl.com.quasavan.tools.DialogUtility;
import pl.com.quasavan.tools.Messages;
import pl.obdafen.osm.buffer.BufferSizeTooBigException;
import pl.obdafen.osm.buffer.OSMBufferConverter;

public class OSMBufferReaderDialog extends Dialog {
	
	/**
	 * Read-only log area that the Start listener writes to and hands to the converter, so both
	 * write into the same widget.
	 */
	private Text logFile;
	private Text output;
	/**
	 * output and buttonWrite are fields because the input listener, created before them, must read
	 * output and enable buttonWrite when it fires.
	 */
	private Button buttonWrite;
	
	public OSMBufferReaderDialog(Shell parent) {
		super(parent);
	}

	public void open() {
		Shell parent = getParent();

		GridData gridData;
		final Shell shell = new Shell(parent, SWT.BORDER | SWT.TITLE | SWT.CLOSE
				| SWT.APPLICATION_MODAL);
		shell.setText(Messages.getString("OSMBufferReaderDialog.Title"));		

		// Three columns: each path row holds a caption, a path field and a browse button; every
		// other widget spans all three.
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginLeft = 5;
		gridLayout.marginRight = 5;
		gridLayout.marginBottom = 5;
		gridLayout.marginTop = 5;
		shell.setLayout(gridLayout);

		gridData = new GridData();
		gridData.horizontalSpan = 3;
		gridData.widthHint = 450;
		gridData.grabExcessHorizontalSpace = true;
		Label label = new Label(shell, SWT.WRAP);
		label.setText(Messages.getString("OSMBufferReaderDialog.Info") +
				"\n");
		label.setLayoutData(gridData);

		label = new Label(shell, SWT.WRAP);
		label.setText(
				Messages.getString("OSMBufferReaderDialog.InfoWarning"));
		label.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
		label.setLayoutData(gridData);
		
		
		gridData = new GridData();
		gridData.widthHint = 280;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.CENTER;
		label = new Label(shell, SWT.NONE);
		label.setText(Messages.getString("OSMBufferReaderDialog.Input"));
		final Text input = new Text(shell, SWT.BORDER | SWT.SINGLE);
		input.setLayoutData(gridData);
		
		input.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				// Same check as the output listener: both paths must be non-empty. output and
				// buttonWrite are assigned later in open, but this only fires once the field is
				// edited.
				buttonWrite.setEnabled(input.getText().length() > 0 && output.getText().length()>0);
			}
		});
		
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.CENTER;
		gridData.widthHint = 60;
		Button selectInput = new Button(shell, SWT.PUSH);		
		selectInput.setText("...");
		selectInput.setLayoutData(gridData);
		selectInput.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent arg0) {
				widgetDefaultSelected(arg0);
			}

			public void widgetDefaultSelected(SelectionEvent arg0) {
				// A chosen path replaces the field text, which fires the Modify listener;
				// cancelling the file dialog leaves the field unchanged.
				FileDialog dlg = new FileDialog(shell, SWT.OPEN);
				dlg.setFilterNames(new String[] { Messages.getString("OSMBufferReaderDialog.BufferFilesExt"),
						Messages.getString("Files.AllFilesExt") });
				dlg.setFilterExtensions(new String[] { "*.buf", "*.*" });
				String fn = dlg.open();
				if (fn != null) {
					input.setText(fn);
				}
			}
		});

		Group filterGroup = new Group(shell, SWT.SHADOW_IN);
		// Four columns: the caption plus three empty labels fill the first row, so the eight radio
		// buttons below form two rows of four.
		filterGroup.setLayout(new GridLayout(4, false));
		filterGroup.setText(Messages.getString("OSMBufferReaderDialog.Filter"));
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		gridData.grabExcessHorizontalSpace = true;
		gridData.widthHint = 470;
		filterGroup.setLayoutData(gridData);
	
		
		label = new Label(filterGroup, SWT.RIGHT);
		label.setText(Messages.getString("Common.DeviceType"));
		label = new Label(filterGroup, SWT.RIGHT);
		label = new Label(filterGroup, SWT.RIGHT);
		label = new Label(filterGroup, SWT.RIGHT);
		
		
		final Button any = new Button(filterGroup, SWT.RADIO);
		any.setText(Messages.getString("OSMBufferReaderDialog.DeviceTypeAny"));
		final Button ag = new Button(filterGroup, SWT.RADIO);
		ag.setText("Active Guard");
		final Button at = new Button(filterGroup, SWT.RADIO);
		at.setText("Active Track");
		final Button sd = new Button(filterGroup, SWT.RADIO);
		sd.setText("SD");
		final Button fp = new Button(filterGroup, SWT.RADIO);
		fp.setText("FP");
		final Button lx = new Button(filterGroup, SWT.RADIO);
		lx.setText("LX");
		final Button gd = new Button(filterGroup, SWT.RADIO);
		gd.setText("CPX/GD");
		final Button px = new Button(filterGroup, SWT.RADIO);
		px.setText("PX/EX");
		// Any is preselected, which sends a null device type to the converter.
		any.setSelection(true);
		
		
		

		gridData = new GridData();
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessHorizontalSpace = true;
		// The serial field spans the three columns after its caption; an empty field is passed to
		// the converter as an empty string.
		gridData.horizontalSpan = 3;
		gridData.widthHint = 151;		
		label = new Label(filterGroup, SWT.RIGHT);
		label.setText(Messages.getString("OSMBufferReaderDialog.SerialNumber"));
		final Text serialNumber = new Text(filterGroup, SWT.BORDER | SWT.LEFT);
		serialNumber.setLayoutData(gridData);


		label = new Label(filterGroup, SWT.RIGHT);
		label.setText(Messages.getString("OSMBufferReaderDialog.DateTimeFrom"));
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.widthHint = 100;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		int pickerNoDayStyle = 228;

		final DatePickerCombo dateComboFrom = new DatePickerCombo(filterGroup,
				SWT.BORDER | SWT.READ_ONLY, pickerNoDayStyle);
		dateComboFrom.setLayoutData(gridData);
		dateComboFrom.setEditable(false);
		dateComboFrom.setDateFormat(sdf);
		// The start date and hour both default to time zero (the epoch), shown in the local time
		// zone.
		dateComboFrom.setDate(new Date(0));
		final HourSelectionCombo hourComboOne = new HourSelectionCombo(
				filterGroup, SWT.BORDER | SWT.READ_ONLY);
		SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
		hourComboOne.setDateFormat(sdf1);
		hourComboOne.setHourRange(0, 23);
		hourComboOne.setTime(new Date(0));

				
		
		// The empty label fills the fourth cell after the caption, date and hour, so the "To"
		// caption starts a new row.
		label = new Label(filterGroup, SWT.RIGHT);
		label.setText("");
		label = new Label(filterGroup, SWT.RIGHT);
		label.setText(Messages.getString("OSMBufferReaderDialog.DateTimeTo"));
		final DatePickerCombo dateComboTo = new DatePickerCombo(filterGroup,
				SWT.BORDER | SWT.READ_ONLY, pickerNoDayStyle);
		dateComboTo.setLayoutData(gridData);
		dateComboTo.setEditable(false);
		dateComboTo.setDateFormat(sdf);
		// The end defaults to one hour from now, computed separately for date and hour; a dialog
		// opened at 23:30 shows the next day at 00:30.
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.add(java.util.Calendar.HOUR,1);		
		dateComboTo.setDate(calendar.getTime());
		final HourSelectionCombo hourComboTwo = new HourSelectionCombo(
				filterGroup, SWT.BORDER | SWT.READ_ONLY);
		hourComboTwo.setDateFormat(sdf1);
		hourComboTwo.setHourRange(0, 23);	
		calendar = java.util.Calendar.getInstance();
		calendar.add(java.util.Calendar.HOUR,1);
		hourComboTwo.setTime(calendar.getTime());



		gridData = new GridData();
		gridData.widthHint = 280;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.CENTER;
		label = new Label(shell, SWT.NONE);
		label.setText(Messages.getString("OSMBufferReaderDialog.Output"));
		output = new Text(shell, SWT.BORDER | SWT.SINGLE);
		output.setLayoutData(gridData);
		output.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				buttonWrite.setEnabled(input.getText().length() > 0 && output.getText().length()>0);
			}
		});

		gridData = new GridData();
		gridData.horizontalAlignment = GridData.CENTER;
		gridData.widthHint = 60;
		Button selectOutput = new Button(shell, SWT.PUSH);
		selectOutput.setText("...");
		selectOutput.setLayoutData(gridData);
		selectOutput.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent arg0) {
				widgetDefaultSelected(arg0);
			}

			public void widgetDefaultSelected(SelectionEvent arg0) {
				FileDialog dlg = new FileDialog(shell, SWT.SAVE);
				dlg.setFilterNames(new String[] { Messages.getString("OSMBufferReaderDialog.CSVFilesExt"),
						Messages.getString("Files.AllFilesExt") });
				dlg.setFilterExtensions(new String[] { "*.csv", "*.*" });
				String fn = dlg.open();
				if (fn != null) {
					// Adds the extension when it is missing, comparing case-insensitively:
					// "report" becomes "report.csv", and "DATA.CSV" stays as it is.
					if (fn.toLowerCase().endsWith(".csv")) {
						output.setText(fn);
					} else {
						output.setText(fn + ".csv");
					}
				}
			}
		});		
		
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalSpan = 3;
		gridData.heightHint = 100;
		logFile = new Text(shell, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.READ_ONLY | SWT.LEFT);		
		logFile.setLayoutData(gridData);

		gridData = new GridData();
		gridData.horizontalSpan = 3;
		label = new Label(shell, SWT.WRAP);
		label.setText(
				Messages.getString("OSMBufferReaderDialog.Warning"));
		label.setLayoutData(gridData);
		
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalSpan = 3;
		buttonWrite = new Button(shell, SWT.PUSH);
		buttonWrite.setText(Messages.getString("OSMBufferReaderDialog.START"));
		buttonWrite.setLayoutData(gridData);
		buttonWrite.setEnabled(false);		
		buttonWrite.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {
				widgetSelected(arg0);				
			}

			public void widgetSelected(SelectionEvent arg0) {							
				// Joins each date text and hour text with a space to match this pattern. A parse
				// failure logs a message and returns before the log is cleared, so the message is
				// appended to the earlier log text.
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				Date dateFrom,dateTo;
				try {
					dateFrom = sdf.parse(dateComboFrom.getText() + " " + hourComboOne.getText());								
				} catch (ParseException e1) {
					logFile.insert(Messages.getString("OSMBufferReaderDialog.DateFromInvalid"));
					return;
				}
				try {
					dateTo = sdf.parse(dateComboTo.getText() + " " + hourComboTwo.getText());				
				} catch (ParseException e2) {
					logFile.insert(Messages.getString("OSMBufferReaderDialog.DateToInvalid"));
					return;
				}
				
				// The log is cleared only once both dates have parsed, just before a new
				// conversion starts.
				logFile.setText("");
				
				// Device type code: null for Any, otherwise the code of the first selected button
				// in the order tested. CPX/GD maps to "cp", and when no earlier button matches the
				// result is "lx".
				OSMBufferConverter converter = new OSMBufferConverter(input.getText(),
					output.getText(),
					any.getSelection() ? null : at.getSelection() ? "at" : ag.getSelection() ? "ag" : sd.getSelection() ? "sd" : fp.getSelection() ? "fp" : px.getSelection() ? "px" : gd.getSelection() ? "cp" : "lx",
					serialNumber.getText(),
					dateFrom,
					dateTo
					);
								
				// doConvert runs synchronously on the UI thread, so the wait cursor stays for the
				// whole conversion; the arrow is restored below after success as well.
				Cursor waiter = Display.getDefault().getSystemCursor(SWT.CURSOR_WAIT);
				shell.setCursor(waiter);
				// The {0} placeholder in the localized text is replaced with the current time,
				// formatted with the converter's output date format.
				logFile.insert(Messages.getString("OSMBufferReaderDialog.ConvertingLog").replaceAll("\\{0}", converter.dateFormatOut.format(new Date())) + "\n");
				try {
					converter.doConvert(logFile);
				} catch (BufferSizeTooBigException e) {
					// A size error is shown in a message box, and other runtime errors are printed
					// and also shown in a message box. In both cases the arrow cursor is restored below.
					MessageBox messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_ERROR |
                            SWT.OK);
					messageBox.setText(Messages.getString("Common.Error"));
					messageBox.setMessage(e.getMessage());
					messageBox.open();  
				} catch (RuntimeException e) {
					// Writes the stack trace to standard error before the message box shows the
					// exception's string form.
					e.printStackTrace();
					MessageBox messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_ERROR |
                            SWT.OK);
					messageBox.setText(Messages.getString("Common.Error"));
					messageBox.setMessage(e.toString());
					messageBox.open();
				}
				Cursor done = Display.getDefault().getSystemCursor(SWT.CURSOR_ARROW);
				shell.setCursor(done);
			}			
		});		

		// allows the use of the "ESC" key
		shell.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail == SWT.TRAVERSE_ESCAPE)
					event.doit = true;
			}
		});

		shell.pack();		
		
		// Positioned after pack, so the final size is known when the location is calculated.
		DialogUtility.calculateDialogWindowLocation(shell, parent);

		shell.open();
		
		// Blocks until the shell is disposed; open returns nothing, and the results are the
		// written CSV file and the log text.
		DialogUtility.runReadAndDispatchLoopUntilShellIsDisposed(shell);
	}

}
