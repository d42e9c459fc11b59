/*
 * Maps short device-type codes and display labels to a fixed set of device kinds, each carrying
 * three feature flags (DTMF, new encoding, custom menu). The two static lookups turn a stored code
 * or a UI label back into a constant. Both fall back to UNK instead of returning null.
 */
package pl.com.quasavan.logic;

public enum DeviceType {

	AG("ag", "Active Guard", false, false, true),
    AT("at", "Active Track", false, true, true),
    GD("cp", "CPX/GD30.2", false, true, true),
	LX("lx", "LX/PXN/EC/TC/SM", true, true, true),
	PX("px", "PX/EX", true, false, false),
	SD("sd", "SDX", true, true, true),
	FP("fp", "FPX", true, true, true),
	UNK("unk", null, false, false, false);
	
	private String name;
	private String description;
	private boolean dtmf;
	private boolean newEnc;
	private boolean customMenu;

	private DeviceType(String name, String description, boolean pDTMF, boolean pNewEnc, boolean pCustomMenu) {
		this.name = name;
		this.description = description;		
		this.dtmf = pDTMF;
		this.newEnc = pNewEnc;
		this.customMenu = pCustomMenu;
	}
	
	/**
	 * The alias check is case-sensitive, while the loop below matches codes ignoring case, so "CP"
	 * resolves to GD but "GD" resolves to UNK; a null name skips both steps and gives UNK.
	 */
	public static DeviceType fromName(String name){
	    
	    // "gd" is accepted as an alias of the "cp" name
	    if (name != null && name.equals("gd"))
	        return GD;
	    
	    for (DeviceType deviceType : DeviceType.values()) {
            if (name != null && name.equalsIgnoreCase(deviceType.getName()))
                return deviceType;
        }		

		return UNK;
	}

	/**
	 * Matching is exact and case-sensitive; UNK is skipped because its description is null, so a
	 * null or unknown label also ends in UNK.
	 */
	public static DeviceType fromDescription(String description) {
		for (DeviceType deviceType : DeviceType.values()) {
			String deviceDescription = deviceType.getDescription();
			if (deviceDescription != null && deviceDescription.equals(description))
				return deviceType;
		}
		
		return UNK;
	}

	public String getName() {
		return name;
	}

    public String getDescription() {
		return description;
	}

    public boolean isDtmf() {
        return dtmf;
    }

    public boolean isNewEnc() {
        return newEnc;
    }

    public boolean isCustomMenu() {
        return customMenu;
    }

}
