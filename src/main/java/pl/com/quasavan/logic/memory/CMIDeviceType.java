/*
 * Gives each device model a numeric id and a short family tag, and getDeviceFamily returns that
 * tag for a given constant.
 */
package pl.com.quasavan.logic.memory;

public enum CMIDeviceType {
	UNKNOWN(0, "UNKNOWN"), 
	LX10(1, "LX"), 
	LX20(2, "LX"), 
	PX100N(3, "LX"), 
	PX100D(4, "PX"), 
	ActiveGuard(5, "AG"), 
	EX20(6, "PX"), 
	PX200N(7, "LX"), 
	LX20G(8, "LX"), 
	LX20GL(9, "LX"), 
	EX10(10, "PX"), 
	GD30(11, "GD"), 
	LX20S(12, "LX"), 
	GD30v2(13, "GD"), 
	LX2N(14, "LX"), 
	ActiveTrack(15, "AT"), 
	CPX200N(16, "CP"), 
	CPX200NW(17, "CP"), 
	FPX(18, "FP"), 
	RPX(19, "PX"), 
	LX2NB(20, "LX"), 
	LX1NB(21, "LX"), 
	CPX200NWB(22, "CP"), 
	CPX200NB(23, "CP"), 
	PX200NB(24, "LX"), 
	EPX400(25, "LX"), 
	LX20B(26, "LX"), 
	ActiveTrack2(27, "AT"), 
	CPX220NWB(28, "CP"), 
	CPX230NWB(29, "CP"), 
	WX2NB(30, "LX"), 
	CPX300W(31, "CP"), 
	ActiveTrackBP(32, "AT"), 
	/**
	 * Id 33 is skipped, so from here on the id differs from the ordinal: EPX400XC has ordinal 33
	 * but id 34.
	 */
	EPX400XC(34, "LX"), 
	LAST(35, "L");

	private final int id;
	private final String family;

	private CMIDeviceType(int id, String family) {
		this.id = id;
		this.family = family;
	}

	public int getValue() {
		return id;
	}

	/**
	 * A null argument throws NullPointerException.
	 */
	public static String getDeviceFamily(CMIDeviceType devType) {
		return devType.family;
	}
}
