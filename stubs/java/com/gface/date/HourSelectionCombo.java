// Stand-in for the gface date widget of the same name (no registry serves it), written for this project.
package com.gface.date;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Stand-in for the GFace hour selection combo, written for this project: a read-only Combo of
 * 30-minute slots with only the members OSMBufferReaderDialog calls. setHourRange(0, 23) gives
 * the slots "00:00", "00:30", ..., "23:30" for the format "HH:mm".
 */
public class HourSelectionCombo extends Composite {

	private static final int SLOT_MINUTES = 30;

	private Combo combo;
	private DateFormat dateFormat = new SimpleDateFormat("HH:mm");
	private int fromHour = 0;

	public HourSelectionCombo(Composite parent, int style) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		combo = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY | (style & SWT.BORDER));
	}

	/**
	 * Takes effect at the next setHourRange, which builds the slot texts.
	 */
	public void setDateFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	/**
	 * Rebuilds the list with the slots from fromHour:00 to the last slot of toHour and selects
	 * the first one.
	 */
	public void setHourRange(int fromHour, int toHour) {
		this.fromHour = fromHour;
		combo.removeAll();
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(Calendar.HOUR_OF_DAY, fromHour);
		for(int i = 0; i < (toHour - fromHour + 1) * 60 / SLOT_MINUTES; i++) {
			combo.add(dateFormat.format(calendar.getTime()));
			calendar.add(Calendar.MINUTE, SLOT_MINUTES);
		}
		combo.select(0);
	}

	/**
	 * Selects the slot the time falls in, e.g. 14:47 selects "14:30"; a time outside the range
	 * selects the first or the last slot.
	 */
	public void setTime(Date time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(time);
		int index = ((calendar.get(Calendar.HOUR_OF_DAY) - fromHour) * 60 + calendar.get(Calendar.MINUTE))
				/ SLOT_MINUTES;
		combo.select(Math.max(0, Math.min(index, combo.getItemCount() - 1)));
	}

	public String getText() {
		return combo.getText();
	}
}
