/*
 * Descending counterpart of RowComparatorAsc: it runs the same long comparison for column 0 and
 * the same primary-strength Collator for other columns, with the rows swapped, so "10" sorts
 * before "9" and rows differing only in case still tie.
 */
package pl.com.quasavan.logic.server;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

class RowComparatorDesc implements Comparator<VirtualTableEntry> {
	
	private int column;
	
	RowComparatorDesc(int col) {
	    this.column = col;
	}

	@Override
	public int compare(VirtualTableEntry entry1, VirtualTableEntry entry2) {
		String row1[] = entry1.getValues();
		String row2[] = entry2.getValues();
	    if (column == 0) {
			return Long.valueOf(row2[column]).compareTo(Long.valueOf(row1[column]));
	    } else {
			Collator collator = Collator.getInstance(Locale.getDefault());
			collator.setStrength(Collator.PRIMARY);
			return collator.compare(row2[column], row1[column]);
	    }
	}
}
