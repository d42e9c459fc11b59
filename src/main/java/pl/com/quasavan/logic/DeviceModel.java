/*
 * Lists each known device model with a numeric id, a connector code, its input, output and
 * partition counts, and four capability flags, in the order the column comment gives. The
 * constants only carry data: the getters return these values, and isDeviceControlPanel derives
 * whether the connector code is CP. UNKNOWN and LAST sit at the two ends of the list, with zero
 * counts and every flag false.
 */
package pl.com.quasavan.logic;

public enum DeviceModel {
	//NAME(id, connector, inputs, outputs, partitions, phoneLine?, inTamperPres?, outTamperPres?, lettersInInputName)
	UNKNOWN(            0, "UNKNOWN", 0, 0, 0, false, false, false, false),
	/**
	 * The connector code does not follow the model name: PX100N, PX200N, EPX400 and WX2NB use LX,
	 * while EX10, EX20 and PX100D use PX.
	 */
	LX10(               1,      "LX", 10, 2, 2, true,  true,  true,  false),
	LX20(               2,      "LX", 4,  2, 2, true,  true,  true,  false),
	PX100N(             3,      "LX", 8,  2, 2, true,  true,  true,  false),
	PX100D(             4,      "PX", 8,  3, 2, true,  true,  true,  false),
	/**
	 * ActiveGuard and the ActiveTrack models report no inputs, outputs or partitions.
	 */
	ActiveGuard(        5,      "AG", 0,  0, 0, false, false, false, false),
	EX20(               6,      "PX", 4,  2, 2, true,  true,  false, false),
	PX200N(             7,      "LX", 8,  2, 2, true,  true,  true,  false),
	LX20G(              8,      "LX", 2,  3, 2, true,  true,  true,  false),
	LX20GL(             9,      "LX", 2,  3, 2, true,  true,  true,  false),
	EX10(              10,      "PX", 8,  1, 2, true,  true,  false, false),
	GD30(              11,      "GD", 2,  2, 1, true,  false, false, false),
	LX20S(             12,      "LX", 4,  2, 2, true,  true,  true,  false),
	GD30v2(            13,      "GD", 8,  3, 2, true,  false, false, false),
	LX2N(              14,      "LX", 2,  1, 2, false, false, true,  false),
	ActiveTrack(       15,      "AT", 0,  0, 0, false, false, false, false),
	CPX200(            16,      "CP", 7,  3, 2, false, false, false, false),
	/**
	 * Has the same id, 16, and the same values as CPX200.
	 */
	CPX200N(           16,      "CP", 7,  3, 2, false, false, false, false),
	CPX200NW(          17,      "CP", 16, 3, 2, false, false, false, false),
	FPX10(             18,      "FP", 0,  0, 0, false, false, false, false),
	RPX(               19,      "PX", 0,  0, 0, false, false, false, false),
	LX2NB(             20,      "LX", 4,  1, 2, false, false, true,  false),
	LX1NB(             21,      "LX", 4,  2, 2, false, false, true,  false),
	CPX200NWB(         22,      "CP", 16, 3, 2, false, false, false, false),
	CPX200NB(          23,      "CP", 7,  3, 2, false, false, false, false),
	PX200NB(           24,      "LX", 8,  2, 2, true,  true,  true,  false),
	EPX400(            25,      "LX", 9,  3, 2, true,  false, false, false),
	LX20B(             26,      "LX", 5,  2, 2, true,  false, false, false),
	ActiveTrack2(      27,      "AT", 0,  0, 0, false, false, false, false),
	CPX220NWB(         28,      "CP", 16, 3, 2, false, false, false, false),
	/**
	 * The only model whose input names may contain letters.
	 */
	CPX230NWB(         29,      "CP", 32, 3, 2, false, false, false, true ),
	WX2NB(             30,      "LX", 4,  1, 2, false, false, true,  false),
	/**
	 * The largest configuration, with 64 inputs, 4 outputs and 4 partitions.
	 */
	CPX300W(           31,      "CP", 64, 4, 4, false, false, false, false),
	ActiveTrackBP(     32,      "AT", 0,  0, 0, false, false, false, false),
	/**
	 * Id 33 is not used; the ids jump from 32 to 34.
	 */
	EPX400XC(          34,      "LX", 9,  3, 2, true,  false, false, false),
	LAST(              35,    "XXX",  0,  0, 0, false, false, false, false);// ALWAYS LAST!
	
	private int deviceId;
	private String deviceConnector;
	private int numberOfInputs;
	private int numberOfOutputs;
	private int numberOfPartitions;
	private boolean isPhoneLine;
	private boolean isInputTamperPresent;
	private boolean isOutputTamperPresent;
	private boolean isLettersInInputName;
	
	private DeviceModel(int deviceId, String deviceConnector, int numberOfInputs, int numberOfOutputs, int numberOfPartitions, boolean isPhoneLine, boolean isInputTamperPresent, boolean isOutputTamperPresent, boolean isLettersInInputName) {
		this.deviceId = deviceId;
		this.deviceConnector = deviceConnector;
		this.numberOfInputs=numberOfInputs;
		this.numberOfOutputs=numberOfOutputs;
		this.numberOfPartitions=numberOfPartitions;
		this.isPhoneLine=isPhoneLine;
		this.isInputTamperPresent=isInputTamperPresent;
		this.isOutputTamperPresent=isOutputTamperPresent;
		this.isLettersInInputName=isLettersInInputName;
	}
	public String getDeviceConnector(){
		return deviceConnector;
	}
	public int getNumberOfInputs(){
		return numberOfInputs;
	}
	public int getNumberOfOutputs(){
		return numberOfOutputs;
	}
	public int getNumberOfPartitions(){
		return numberOfPartitions;
	}
	public boolean isPhoneLine(){
		return isPhoneLine;
	}
	public boolean isInputTamperPresent(){
		return isInputTamperPresent;
		
	}
	public boolean isOutputTamperPresent(){
		return isOutputTamperPresent;
	}
	public boolean isLettersInInputName(){
		return isLettersInInputName;
	}
	/**
	 * Tests the connector code without regard to case. It is true for the eight CP models, from
	 * CPX200 to CPX300W.
	 */
	public boolean isDeviceControlPanel() {
		return deviceConnector.equalsIgnoreCase("CP");
	}
}
