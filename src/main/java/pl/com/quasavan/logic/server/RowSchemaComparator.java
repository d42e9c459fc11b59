/*
 * Orders table rows, each an array of strings, by one column chosen at construction: columns 2, 3
 * and 4 compare as numbers, largest first, and every other column compares as text.
 */
package pl.com.quasavan.logic.server;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

class RowSchemaComparator implements Comparator<String[]> {

	private int column;

	RowSchemaComparator(int col) {
		column = col;
	}
	
	@Override
	public int compare(String[] row1, String[] row2) {
		// numeric columns are sorted in descending order
		if(column == 2 || column == 3 || column == 4) {
			// Long.valueOf throws NumberFormatException if a cell in a numeric column is empty or
			// not a whole number, so sorting fails instead of placing such rows.
			long r1 = Long.valueOf(row1[column]);
			long r2 = Long.valueOf(row2[column]);
			// The operands are swapped, so 10 sorts before 3.
			return Long.valueOf(r2).compareTo(r1);
		} else {
			Collator collator = Collator.getInstance(Locale.getDefault());
			// PRIMARY strength ignores case and accent differences, so "abc" and "ÁBC" compare as
			// equal under the default locale.
			collator.setStrength(Collator.PRIMARY);
			return collator.compare(row1[column], row2[column]);
		}
	}

}
