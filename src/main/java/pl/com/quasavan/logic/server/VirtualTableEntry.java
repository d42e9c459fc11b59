/*
 * Pairs a row of string values with an index that setIdx can change; the constructor stores the
 * given array itself, without copying it.
 */
package pl.com.quasavan.logic.server;

public class VirtualTableEntry
{
	private String[] values;
	private int idx;

	VirtualTableEntry(int idx, String[] values) {
		this.idx = idx;
		this.values = values;
	}

	int getIdx() {
		return idx;
	}

	void setIdx(int idx) {
		this.idx = idx;
	}

	public String[] getValues() {
		return values;
	}
}
