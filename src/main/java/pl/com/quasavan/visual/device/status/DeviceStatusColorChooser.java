package pl.com.quasavan.visual.device.status;

import org.eclipse.swt.graphics.Color;

/**
 * Class for picking color depending on status
 * 
 */
class DeviceStatusColorChooser
{
	/**
	 * Method for picking color for partition status
	 * @param state - partition status
	 * @return color
	 */
	static Color choosePartitionStatusColor(String state)
	{
		// The match ignores case, and any other state gives green. A null state throws
		// NullPointerException.
		if (state.equalsIgnoreCase("ARMED"))
		{
			// Each call creates a new SWT Color, which the caller must dispose.
			return new Color(null, 150, 0, 0);
		}
		else
		{
			return new Color(null, 0, 150, 0);
		}
	}

	/**
	 * Method for picking color for In/Out status
	 * @param state - in/out status
	 * @return color
	 */
	static Color chooseInOutStatusColor(String state)
	{
		// Here ON maps to red, the opposite of chooseStateLabelColor.
		if (state.equalsIgnoreCase("ON"))
		{
			return new Color(null, 150, 0, 0);
		}
		else
		{
			return new Color(null, 0, 150, 0);
		}
	}

	/**
	 * Method for picking color for state label
	 * @param state - ON/OFF for example
	 * @return color
	 */
	static Color chooseStateLabelColor(String state)
	{
		if (state.equalsIgnoreCase("ON"))
		{
			return new Color(null, 0, 150, 0);
		}
		else
		{
			return new Color(null, 150, 0, 0);
		}
	}

	/**
	 * Method for picking color for voltage label
	 * @param accumulatorState - battery level for example
	 * @return color
	 */
	static Color chooseVoltageLabelColor(String accumulatorState)
	{
		if (accumulatorState.equalsIgnoreCase("OK"))
		{
			return new Color(null, 0, 150, 0);
		}
		else
		{
			return new Color(null, 150, 0, 0);
		}
	}
}
