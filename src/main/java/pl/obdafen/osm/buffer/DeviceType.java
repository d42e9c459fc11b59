/*
 * Enumerates device kinds with numeric ids; get maps an id back to its constant.
 */
package pl.obdafen.osm.buffer;

public enum DeviceType {
	UNKNOWN(0), PX(1), AG(2), CS(3), LX(4), CP(5), AT(6), SD(7), FP(8);

	private int id;

	private DeviceType(int id) {
		this.id = id;
	}

	/**
	 * Any id outside 0 to 8 falls back to UNKNOWN, as 0 itself does.
	 */
	public static DeviceType get(int id) {
		switch (id) {
		case 0:
			return UNKNOWN;
		case 1:
			return PX;
		case 2:
			return AG;
		case 3:
			return CS;
		case 4:
			return LX;
		case 5:
			return CP;
		case 6:
			return AT;
		case 7:
			return SD;
		case 8:
			return FP;
		default:
			return UNKNOWN;
		}
	}

	public int getId() {
		return id;
	}
}
