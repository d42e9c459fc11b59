/*
 * Turns status attributes parsed from a device's XML reply into labels, tooltips and colours on a
 * DeviceStatusDialog. The owner first calls setDeviceModel, then updateDeviceDescription, then one
 * update method per status element. Every conversion and range check branches on the stored model,
 * so the model must be set before any status arrives. updateDeviceDescription moves itself onto
 * the UI thread with syncExec. The other update methods touch widgets directly, so callers must
 * already be on that thread. Voltages arrive as raw numbers and are turned into text such as
 * "12.4V", "OK" or a failure message, depending on the model.
 */
package pl.com.quasavan.visual.device.status;

import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.eclipse.swt.graphics.Color;
import org.xml.sax.Attributes;

import pl.com.quasavan.logic.DeviceModel;
import pl.com.quasavan.tools.Messages;

class DeviceStatusDialogUpdater
{

	private DeviceStatusDialog deviceStatusDialog;
	/**
	 * Starts as UNKNOWN until setDeviceModel is called; every range check and voltage conversion
	 * below reads it.
	 */
	private DeviceModel deviceModel;

	DeviceStatusDialogUpdater(DeviceStatusDialog statusDialog)
	{
		deviceStatusDialog = statusDialog;
		deviceModel = DeviceModel.UNKNOWN;
	}

	void updateDeviceDescription(final String deviceSerialNumber,
			final String deviceFirmwareVersion)
	{
		if (deviceStatusDialog != null)
		{
			// syncExec blocks the calling thread until the widgets are updated on the UI thread.
			// The dialog is checked again inside because the display can be disposed before the
			// runnable runs.
			deviceStatusDialog.getDisplay().syncExec(new Runnable()
			{
				public void run()
				{
					if (deviceStatusDialog != null && !deviceStatusDialog.getDisplay().isDisposed())
					{
						deviceStatusDialog.updateDeviceType(deviceModel
								.getDeviceConnector());
						deviceStatusDialog.updateDeviceSerialNumber(deviceSerialNumber);
						deviceStatusDialog.updateDeviceModel(deviceModel.name());
						deviceStatusDialog.updateDeviceFirmware(deviceFirmwareVersion);
						// For these four models the power row is relabelled as supply voltage and
						// the accumulator label is removed.
						if (deviceModel == DeviceModel.LX2N
								|| deviceModel == DeviceModel.LX2NB
								|| deviceModel == DeviceModel.LX1NB
								|| deviceModel == DeviceModel.WX2NB)
							showSupplyVoltage();
					}
				}
			});
		}
	}

	private void showSupplyVoltage()
	{
		deviceStatusDialog.setPowerAcNameLabel(Messages
				.getString("DeviceStatusDialog.SupplyVoltage"));
		deviceStatusDialog.disposeAccumulatorLabel();
	}

	/**
	 * Reports true only when getValue returns a non-null value; any exception thrown by the lookup
	 * counts as absent.
	 */
	private boolean isAttributePresent(Attributes serverAttributes,
			String attribute)
	{
		boolean result = false;
		try{
		String value = serverAttributes.getValue(attribute);
		if (value == null)
		{
			return false;
		}
		return true;
		}catch(Exception e){
			return false;
		}
	}

	void updateAccumulatorStatus(Attributes serverAttributes)
	{
		String accumulatorState = serverAttributes.getValue("state");
		// When no "voltage" attribute is present, the raw state text is what gets displayed.
		String accumulatorVoltage = serverAttributes.getValue("state");

		// A missing "state" means nothing is shown, and the colour chooser below is never given
		// null.
		if (accumulatorState == null)
		{
			return;
		}

		if (isAttributePresent(serverAttributes, "voltage"))
		{
			accumulatorVoltage = serverAttributes.getValue("voltage");
			if (this.deviceModel == DeviceModel.PX100N
					|| this.deviceModel == DeviceModel.PX200N)
			{
				// The comma is replaced so a value written as "512,0" still parses.
				double voltageValue = Double.valueOf(accumulatorVoltage.replace(",", "."));
				// Traced example: raw 500 gives 500 * 3.3 * 10.4 / 2.2 / 1024 ≈ 7.62, shown as
				// "7.6V". The pattern uses the default HALF_EVEN rounding and the default locale's
				// decimal separator.
				double voltageResult = (voltageValue * 3.3 * 10.399999999999999) / 2.2 / 1024;
				DecimalFormat decimalFormat = new DecimalFormat("####.#");
				accumulatorVoltage = String.valueOf(decimalFormat
						.format(voltageResult) + "V");
			}
			else if (isDeviceWithStatusVoltageValue())
			{
				// For these models the value is only a flag: any positive integer means "OK", and
				// zero or below means failure. A non-integer throws NumberFormatException.
				if (Integer.valueOf(accumulatorVoltage) > 0)
				{
					accumulatorVoltage = "OK";
				}
				else
				{
					accumulatorVoltage = Messages
							.getString("DeviceStatusDialog.Failure");
				}
			}
			else
			{
				accumulatorVoltage = convertMilivoltsToVolts(accumulatorVoltage);
			}
		}
		// The colour always follows the "state" attribute, never the converted voltage text.
		Color accumulatorLabelColor = DeviceStatusColorChooser
				.chooseVoltageLabelColor(accumulatorState);
		deviceStatusDialog.updateAccumulatorStatus(accumulatorVoltage,
				accumulatorLabelColor);
	}

	void updatePowerAcStatus(Attributes serverAttributes)
	{
		String powerAcState = serverAttributes.getValue("state");
		String powerAcVoltage = serverAttributes.getValue("state");
		if (powerAcState == null)
		{
			return;
		}

		if (isAttributePresent(serverAttributes, "voltage"))
		{
			powerAcVoltage = serverAttributes.getValue("voltage");
			if (this.deviceModel == DeviceModel.PX100N
					|| this.deviceModel == DeviceModel.PX200N)
			{
				double voltageValue = Double.valueOf(powerAcVoltage.replace(",", "."));
				// Same scheme as the accumulator but with different constants: raw 500 gives ≈
				// 14.88, shown as "14.9V".
				double voltageResult = voltageValue * 3.3 * 62.8 / 6.8 / 1024;
				DecimalFormat decimalFormat = new DecimalFormat("####.#");
				powerAcVoltage = String.valueOf(decimalFormat
						.format(voltageResult)) + "V";
			}
			else if (isDeviceWithStatusVoltageValue())
			{
				if (Integer.valueOf(powerAcVoltage) > 0)
				{
					powerAcVoltage = "OK";
				}
				else
				{
					powerAcVoltage = Messages
							.getString("DeviceStatusDialog.Failure");
				}
			}
			else
			{
				// LX2N reports this voltage in microvolts, while every other model in this branch
				// reports millivolts.
				if (this.deviceModel == DeviceModel.LX2N)
				{
					powerAcVoltage = convertMicrovoltsToVolts(powerAcVoltage);
				}
				else
				{
					powerAcVoltage = convertMilivoltsToVolts(powerAcVoltage);
				}
			}
		}
		Color powerAcLabelColor = DeviceStatusColorChooser
				.chooseVoltageLabelColor(powerAcState);
		deviceStatusDialog.updatePowerAcStatus(powerAcVoltage, powerAcLabelColor);
	}

	/**
	 * Divides by one million and always rounds up to one decimal. For example, 13210000 gives
	 * 13.21 and is shown as "13.3V". A non-numeric string throws NumberFormatException.
	 */
	private String convertMicrovoltsToVolts(String accumulatorVoltage)
	{
		double voltage = Double.parseDouble(accumulatorVoltage);
		voltage /= 1000000;
		DecimalFormat voltageDecimalFormat = new DecimalFormat("####.#");
		voltageDecimalFormat.setRoundingMode(RoundingMode.CEILING);
		accumulatorVoltage = voltageDecimalFormat.format(voltage) + "V";
		return accumulatorVoltage;
	}

	/**
	 * Lists the models whose voltage attributes are pass/fail flags rather than measurements.
	 */
	private boolean isDeviceWithStatusVoltageValue()
	{
		if (deviceModel == DeviceModel.LX20
				|| deviceModel == DeviceModel.LX20S
				|| deviceModel == DeviceModel.LX20G
				|| deviceModel == DeviceModel.LX20GL
				|| deviceModel == DeviceModel.LX10
				|| deviceModel == DeviceModel.EX10
				|| deviceModel == DeviceModel.EX20)
		{
			return true;
		}
		return false;
	}

	void updatePhoneLineStatus(Attributes serverAttributes)
	{
		// Models without a phone line ignore this element entirely.
		if (!deviceModel.isPhoneLine())
		{
			return;
		}
		String phoneLineState = getPhoneLineState(serverAttributes.getValue("state"));
		if (phoneLineState == null)
		{
			return;
		}
		Color phoneLineLabelColor = DeviceStatusColorChooser.chooseStateLabelColor(phoneLineState);
		deviceStatusDialog.updatePhoneLineStatus(phoneLineState, phoneLineLabelColor);
	}

	/**
	 * Passes "ON" through in its received case. Any other value becomes the localized failure
	 * text, and null stays null so the caller can skip the update.
	 */
	private String getPhoneLineState(String state)
	{
		if (state == null)
		{
			return null;
		}
		if (state.equalsIgnoreCase("ON"))
		{
			return state;
		}
		else
		{
			return Messages.getString("DeviceStatusDialog.PhoneLineFailure");
		}
	}

	void updateInputsStatus(Attributes serverAttributes)
	{
		// A missing or non-numeric "num" throws NumberFormatException here, before any range
		// check.
		int inputNumber = Integer.valueOf(serverAttributes.getValue("num"));

		if (inputNumber > deviceModel.getNumberOfInputs())
		{
			return;
		}

		String[] letters = new String[]
		{ "A", "B", "C", "D" };
		String inputName;
		if (deviceModel.isLettersInInputName())
		{
			// Inputs are grouped in blocks of eight under a letter. Input 10 gives block (9 / 8) =
			// 1 and position (9 % 8) + 1 = 2, so "B2". The four letters cover inputs 1 to 32.
			int truncatedToEight = (inputNumber - 1) / 8;
			int modulo = ((inputNumber - 1) % 8) + 1;
			inputName = letters[truncatedToEight] + modulo;
		}
		else
		{
			inputName = String.valueOf(inputNumber);
		}

		String inputState = serverAttributes.getValue("state");
		String inputPermanentLockStatus = serverAttributes.getValue("blk");
		String inputTemporaryLockStatus = serverAttributes.getValue("tmplock");
		Color inputStatusColor;
		String inputTooltip;

		// Lock state is considered only when both lock attributes are present. If either is
		// missing, only "state" decides the colour.
		if (inputPermanentLockStatus != null && inputTemporaryLockStatus != null)
		{
			if (inputPermanentLockStatus.equalsIgnoreCase("ON")
					|| inputTemporaryLockStatus.equalsIgnoreCase("ON"))
			{
				// Orange marks a locked input, dark red a violated one, and dark green a quiet
				// one.
				inputStatusColor = new Color(null, 255, 160, 0);
				inputTooltip = Messages.getString("DeviceStatusDialog.State")
						+ " " + Messages.getString("DeviceStatusDialog.Lock");
			}
			else
			{
				// Any state other than "ON" counts as no violation. A missing "state" throws
				// NullPointerException.
				if (inputState.equalsIgnoreCase("ON"))
				{
					inputTooltip = Messages.getString("DeviceStatusDialog.State")
							+ " "
							+ Messages.getString("DeviceStatusDialog.InputViolation");
					inputStatusColor = new Color(null, 150, 0, 0);
				}
				else
				{
					inputTooltip = Messages.getString("DeviceStatusDialog.State")
							+ " "
							+ Messages.getString("DeviceStatusDialog.InputNoViolation");
					inputStatusColor = new Color(null, 0, 150, 0);
				}
			}
		}
		else
		{
			if (inputState.equalsIgnoreCase("ON"))
			{
				inputTooltip = Messages.getString("DeviceStatusDialog.State")
						+ " "
						+ Messages.getString("DeviceStatusDialog.InputViolation");
				inputStatusColor = new Color(null, 150, 0, 0);
			}
			else
			{
				inputTooltip = Messages.getString("DeviceStatusDialog.State")
						+ " "
						+ Messages.getString("DeviceStatusDialog.InputNoViolation");
				inputStatusColor = new Color(null, 0, 150, 0);
			}
		}
		deviceStatusDialog.updateInputsStatus(inputName, inputTooltip, inputStatusColor);
	}

	void updateTamperStatus(Attributes serverAttributes)
	{
		if (deviceModel != null && !deviceModel.isInputTamperPresent())
		{
			return;
		}
		StringBuilder tamperStatusString = new StringBuilder();
		Color tamperStatusColor;
		String tamperState = serverAttributes.getValue("state");
		String tamperPermanentLock = serverAttributes.getValue("blk");
		String tamperTemporaryLock = serverAttributes.getValue("tmplock");

		// As with inputs, both lock attributes must be present for the lock branch to apply.
		if (tamperPermanentLock != null && tamperTemporaryLock != null)
		{
			if (tamperPermanentLock.equalsIgnoreCase("ON")
					|| tamperTemporaryLock.equalsIgnoreCase("ON"))
			{
				tamperStatusString.append(Messages
						.getString("DeviceStatusDialog.Lock"));
				tamperStatusString.append(" (");
				// A permanent lock is named in preference when both locks are on.
				if (tamperPermanentLock.equalsIgnoreCase("ON"))
				{
					tamperStatusString.append(Messages
							.getString("DeviceStatusDialog.PermanentLock"));
				}
				else
				{
					tamperStatusString.append(Messages
							.getString("DeviceStatusDialog.TemporaryLock"));
				}
				tamperStatusString.append(")");

				tamperStatusColor = new Color(null, 255, 160, 0);
			}
			else
			{
				// The test here is inverted compared with inputs: only "OFF" is quiet, and any
				// other state shows a violation.
				if (tamperState.equalsIgnoreCase("OFF"))
				{
					tamperStatusString.append(Messages
							.getString("DeviceStatusDialog.InputNoViolation"));
					tamperStatusColor = new Color(null, 0, 150, 0);
				}
				else
				{
					tamperStatusString.append(Messages
							.getString("DeviceStatusDialog.InputViolation"));
					tamperStatusColor = new Color(null, 150, 0, 0);
				}
			}
		}
		else
		{
			if (tamperState.equalsIgnoreCase("OFF"))
			{
				tamperStatusString.append(Messages
						.getString("DeviceStatusDialog.InputNoViolation"));
				tamperStatusColor = new Color(null, 0, 150, 0);
			}
			else
			{
				tamperStatusString.append(Messages
						.getString("DeviceStatusDialog.InputViolation"));
				tamperStatusColor = new Color(null, 150, 0, 0);
			}
		}

		deviceStatusDialog.updateTamperStatus(tamperStatusString.toString(), tamperStatusColor);
	}

	void updateOutputsStatus(Attributes serverAttributes)
	{

		// Kept as text so that a non-numeric output id can still be shown, upper-cased, as the row
		// name.
		String outputNameTmp = serverAttributes.getValue("num");
		int outputNumber = 0;
		try
		{
			outputNumber = Integer.valueOf(serverAttributes.getValue("num"));
		}
		catch (NumberFormatException e)
		{
			String outputStatusTooltip = pickOutputStatusTooltip(serverAttributes.getValue("state"));
			Color outputStatusColor = DeviceStatusColorChooser
					.chooseInOutStatusColor(serverAttributes.getValue("state"));

			deviceStatusDialog.updateOutputsStatus(outputNameTmp.toUpperCase(),
					outputStatusTooltip, outputStatusColor);
			return;
		}
		
		// Without an output tamper, output 0 is not a real output and is dropped.
		if (!deviceModel.isOutputTamperPresent())
		{
			if (outputNumber == 0)
				return;
		}

		// With an output tamper, numbers run from 0 to N-1. Otherwise they run from 1 to N, where
		// N is the model's output count.
		if (deviceModel.isOutputTamperPresent())
		{

			if (outputNumber > (deviceModel.getNumberOfOutputs() - 1))
				return;
		}
		else if (outputNumber > deviceModel.getNumberOfOutputs())
		{
			return;
		}

		// These models number outputs from zero, so the shown name is shifted by one. For example,
		// output 0 on a PX100N becomes "OUT1".
		if (deviceModel == DeviceModel.PX100N
				|| deviceModel == DeviceModel.PX200N
				|| deviceModel == DeviceModel.PX200NB
				|| deviceModel == DeviceModel.LX2NB
				|| deviceModel == DeviceModel.LX1NB
				|| deviceModel == DeviceModel.LX20G
				|| deviceModel == DeviceModel.LX2N
				|| deviceModel == DeviceModel.WX2NB)
		{
			outputNumber++;
			
		}

		String outputName = "OUT" + String.valueOf(outputNumber);
		String outputStatusTooltip = pickOutputStatusTooltip(serverAttributes.getValue("state"));
		Color outputStatusColor = DeviceStatusColorChooser
				.chooseInOutStatusColor(serverAttributes.getValue("state"));

		deviceStatusDialog.updateOutputsStatus(outputName, outputStatusTooltip,
				outputStatusColor);
	}

	void updatePartitionsStatus(Attributes serverAttributes)
	{
		// Partitions above the model's count are dropped, with no lower bound check.
		int partitionNumber = Integer.valueOf(serverAttributes.getValue("num"));

		if (partitionNumber > deviceModel.getNumberOfPartitions())
		{
			return;
		}
		// Builds a name such as "2. " followed by the armed or disarmed text.
		String partitionStatusName = String.valueOf(partitionNumber) + ". "
				+ pickPartitionStatusName(serverAttributes.getValue("state"));
		Color partitionStatusColor = DeviceStatusColorChooser
				.choosePartitionStatusColor(serverAttributes.getValue("state"));

		deviceStatusDialog.updatePartitionsStatus(partitionStatusName, partitionStatusColor);
	}

	private String pickPartitionStatusName(String state)
	{
		// Only "ARMED" (case ignored) counts as armed. Every other state, including unknown ones,
		// is shown as disarmed, and a null state throws NullPointerException.
		if (state.equalsIgnoreCase("ARMED"))
		{
			return pickPartitionArmedNameForDeviceType();
		}
		else
		{
			return pickPartitionDisarmedNameForDeviceType();
		}
	}

	private String pickPartitionArmedNameForDeviceType()
	{
		return Messages.getString("DeviceStatusDialog.PartitionFullArmedAway");
	}

	private String pickPartitionDisarmedNameForDeviceType()
	{
		return Messages.getString("DeviceStatusDialog.PartitionDisarmed");
	}

	private String pickOutputStatusTooltip(String outputStatus)
	{
		String outputStatusTooltip;
		// Only "on" (case ignored) counts as on; anything else is shown as off.
		if (outputStatus.equalsIgnoreCase("on"))
		{
			outputStatusTooltip = Messages.getString("DeviceStatusDialog.State")
					+ " " + Messages.getString("DeviceStatusDialog.OutputOn");
		}
		else
		{
			outputStatusTooltip = Messages.getString("DeviceStatusDialog.State")
					+ " "
					+ Messages.getString("DeviceStatusDialog.OutputOff");
		}
		return outputStatusTooltip;
	}

	/**
	 * Divides by one thousand and always rounds up to one decimal. For example, 12345 gives 12.345
	 * and is shown as "12.4V".
	 */
	private String convertMilivoltsToVolts(String accumulatorVoltage)
	{
		double voltage = Double.parseDouble(accumulatorVoltage);
		voltage /= 1000;
		DecimalFormat voltageDecimalFormat = new DecimalFormat("####.#");
		voltageDecimalFormat.setRoundingMode(RoundingMode.CEILING);
		accumulatorVoltage = voltageDecimalFormat.format(voltage) + "V";
		return accumulatorVoltage;
	}

	/**
	 * Must be called before any status element is processed.
	 */
	public void setDeviceModel(DeviceModel deviceModel)
	{
		this.deviceModel = deviceModel;
	}

}
