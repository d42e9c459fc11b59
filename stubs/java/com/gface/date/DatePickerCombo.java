// Stand-in for the gface date widget of the same name (no registry serves it), written for this project.
package com.gface.date;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Stand-in for the GFace date picker combo, written for this project, with only the members
 * OSMBufferReaderDialog calls: a text showing the date in the date format, e.g. "05/03/2024" for
 * "dd/MM/yyyy", and an arrow that opens a calendar below it.
 */
public class DatePickerCombo extends Composite {

	private Text text;
	private Calendar date = Calendar.getInstance();
	private DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * @param style SWT.BORDER and SWT.READ_ONLY are passed on to the text
	 * @param pickerStyle GFace picker options, not used by this stand-in
	 */
	public DatePickerCombo(Composite parent, int style, int pickerStyle) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);
		text = new Text(this, SWT.SINGLE | (style & (SWT.BORDER | SWT.READ_ONLY)));
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Label arrow = new Label(this, SWT.NONE);
		arrow.setText("\u25BE");
		arrow.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				openCalendar();
			}
		});
		showDate();
	}

	/**
	 * The calendar follows each click on a day; a double click or a click elsewhere closes it.
	 */
	private void openCalendar() {
		final Shell popup = new Shell(getShell(), SWT.NO_TRIM | SWT.ON_TOP);
		popup.setLayout(new FillLayout());
		final DateTime calendar = new DateTime(popup, SWT.CALENDAR | SWT.BORDER);
		calendar.setDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		Listener listener = new Listener() {
			public void handleEvent(Event event) {
				date.set(calendar.getYear(), calendar.getMonth(), calendar.getDay());
				showDate();
				if(event.type == SWT.DefaultSelection)
					popup.close();
			}
		};
		calendar.addListener(SWT.Selection, listener);
		calendar.addListener(SWT.DefaultSelection, listener);
		popup.addListener(SWT.Deactivate, new Listener() {
			public void handleEvent(Event event) {
				popup.close();
			}
		});
		popup.pack();
		Point location = toDisplay(0, getSize().y);
		popup.setLocation(location);
		popup.open();
	}

	private void showDate() {
		text.setText(dateFormat.format(date.getTime()));
	}

	public void setEditable(boolean editable) {
		text.setEditable(editable);
	}

	public void setDateFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
		showDate();
	}

	public void setDate(Date date) {
		this.date.setTime(date);
		showDate();
	}

	public String getText() {
		return text.getText();
	}
}
