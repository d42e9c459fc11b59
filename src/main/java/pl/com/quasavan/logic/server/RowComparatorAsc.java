/*
 * Orders table rows ascending. Column 0 is compared as a long number, so "9" sorts before "10";
 * other columns use the default-locale Collator at primary strength, which ignores case and accent
 * differences.
 */
package pl.com.quasavan.logic.server;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

class RowComparatorAsc implements Comparator<VirtualTableEntry> {

	private int column;

	RowComparatorAsc(int col) {
		this.column = col;
	}

	@Override
	public int compare(VirtualTableEntry entry1, VirtualTableEntry entry2) {
		String row1[] = entry1.getValues();
		String row2[] = entry2.getValues();
		if (column == 0) {
			return Long.valueOf(row1[column]).compareTo(Long.valueOf(row2[column]));
		} else {
			Collator collator = Collator.getInstance(Locale.getDefault());
			collator.setStrength(Collator.PRIMARY);
			return collator.compare(row1[column], row2[column]);
		}
	}
}
