/*
 * Drives one device-status dialog from replies sent by a registered server. The constructor picks
 * a dialog class by device type and wraps it in a DeviceStatusDialogUpdater. The expected order is
 * a device description reply, which sets the model and requests status. Status elements then
 * follow, and an end marker completes the exchange. Status callbacks are honoured only when their
 * segment matches the status query number, and each is marshalled onto the dialog's UI thread with
 * syncExec. disposeStatusDialog tears down the display and clears the dialog so later callbacks do
 * nothing.
 */
package pl.com.quasavan.visual.device.status;

import org.eclipse.swt.widgets.Display;
import org.xml.sax.Attributes;

import pl.com.quasavan.logic.DeviceModel;
import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.device.cpx.CPXDeviceStatusDialog;
import pl.com.quasavan.visual.device.lx.LXDeviceStatusDialog;
import pl.com.quasavan.visual.device.px.PXDeviceStatusDialog;

public class DeviceStatusLogic
{
	private DeviceStatusDialog deviceStatusDialog;
	private DeviceStatusDialogUpdater deviceStatusDialogUpdater;
	private RegisteredServer registeredServer;
	private String deviceType;
	private String deviceSerialNumber;
	private boolean responseReceived;

	/**
	 * With a null server the constructor returns early and leaves every field null. An unknown
	 * device type leaves the dialog and updater null.
	 */
	public DeviceStatusLogic(RegisteredServer registeredServer,
			String deviceType, String deviceSerialNumber)
	{
		if (registeredServer == null)
		{

			return;
		}
		responseReceived = false;
		this.registeredServer = registeredServer;
		this.deviceType = deviceType;
		this.deviceSerialNumber = deviceSerialNumber;
		if (deviceType.equalsIgnoreCase("px"))
		{
			deviceStatusDialog = new PXDeviceStatusDialog(registeredServer);
		}
		else if (deviceType.equalsIgnoreCase("lx"))
		{
			deviceStatusDialog = new LXDeviceStatusDialog(registeredServer);
		}
		else if (deviceType.equalsIgnoreCase("cp"))
		{
			deviceStatusDialog = new CPXDeviceStatusDialog(registeredServer);
		}
		if (deviceStatusDialog != null)
			deviceStatusDialogUpdater = new DeviceStatusDialogUpdater(
					deviceStatusDialog);

	}

	public void deviceDescriptionReceived(String deviceModelFullName,
			String deviceFirmwareVersion)
	{
		try{
		// The model is the part of the full name before the first "-". For example, "LX2N-xyz"
		// maps to LX2N. An unknown name makes valueOf throw IllegalArgumentException.
		DeviceModel deviceModel = DeviceModel
				.valueOf(prepareDeviceModel(deviceModelFullName));
		// The model must be set first because updateDeviceDescription reads it.
		deviceStatusDialogUpdater.setDeviceModel(deviceModel);
		deviceStatusDialogUpdater.updateDeviceDescription(deviceSerialNumber,
				deviceFirmwareVersion);
		this.registeredServer.sendGetStatusCommand(deviceType,
				deviceSerialNumber);
		
		// This is set only after the status request was issued without an exception.
		responseReceived = true;
		}catch(Exception e){
			if (deviceStatusDialog != null)
				deviceStatusDialog.showDeviceNotRecognizedError();
		}
	}

	/**
	 * Maps each XML element name, case ignored, to one updater method. Unknown names are ignored.
	 */
	private void statusReceived(final String qualifiedName,
			final Attributes attributes)
	{

		if (qualifiedName.equalsIgnoreCase("input"))
		{
			deviceStatusDialogUpdater.updateInputsStatus(attributes);
		}
		else if (qualifiedName.equalsIgnoreCase("output"))
		{
			deviceStatusDialogUpdater.updateOutputsStatus(attributes);
		}
		else if (qualifiedName.equalsIgnoreCase("zone"))
		{
			deviceStatusDialogUpdater.updatePartitionsStatus(attributes);
		}
		else if (qualifiedName.equalsIgnoreCase("accu"))
		{
			deviceStatusDialogUpdater.updateAccumulatorStatus(attributes);
		}
		else if (qualifiedName.equalsIgnoreCase("power"))
		{
			deviceStatusDialogUpdater.updatePowerAcStatus(attributes);
		}
		else if (qualifiedName.equalsIgnoreCase("phoneLine"))
		{
			deviceStatusDialogUpdater.updatePhoneLineStatus(attributes);
		}
		else if (qualifiedName.equalsIgnoreCase("sabSwitch"))
		{
			deviceStatusDialogUpdater.updateTamperStatus(attributes);
		}

	}

	public void addStatusData(final int segment, final String qualifiedName,
			final Attributes attributes, final int queryStatusSQ)
	{
		// A segment that differs from the current query number belongs to another request and is
		// dropped.
		if (deviceStatusDialog != null
				&& deviceStatusDialog.getDisplay() != null
				&& queryStatusSQ == segment)
		{
			deviceStatusDialog.getDisplay().syncExec(new Runnable()
			{
				public void run()
				{
					if (deviceStatusDialog != null)
					{
						try
						{
							statusReceived(qualifiedName, attributes);
						}
						catch (IllegalArgumentException e)
						{
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	public void endStatusData(final int segment, final int queryStatusSQ)
	{
		if (deviceStatusDialog != null && queryStatusSQ == segment)
		{
			Display display = deviceStatusDialog.getDisplay();
			if (display != null)
			{
				display.syncExec(new Runnable()
				{
					@Override
					public void run()
					{
						String deviceStatusReceivedInfo = Messages.getString("DeviceStatusDialog.DialogTitleMsgReceived");

						if (deviceStatusDialog != null)
						{
							deviceStatusDialog.setShellTitle(deviceStatusReceivedInfo);
						}
					}
				});
			}
		}
	}

	public void getStatusWasNotSend(final Attributes attributes)
	{
		// Reacts to any status other than "SEND", including a missing one, which is rendered as
		// "null" in the title.
		if (deviceStatusDialog != null
				&& deviceStatusDialog.getDisplay() != null
				&& !"SEND".equalsIgnoreCase(attributes.getValue("status")))
		{
			deviceStatusDialog.getDisplay().syncExec(new Runnable()
			{
				public void run()
				{

					// Placeholders {0}, {1} and {2} in the localized template are replaced with
					// the upper-cased device type, the serial number and the status text.
					String notSendInfo = Messages.getString("DeviceStatusDialog.DialogTitle")
							+ " "
							+ Messages.getString("DeviceStatusDialog.TitleFailed").replaceAll("\\{0}",
									deviceType.toUpperCase())
									.replaceAll("\\{1}", deviceSerialNumber).replaceAll("\\{2}",
											String.valueOf(attributes.getValue("status")));

					if (deviceStatusDialog != null)
					{
						deviceStatusDialog.setShellTitle(notSendInfo);

					}
				}
			});

		}
	}

	/**
	 * Disposes the whole Display, not only the dialog. Clearing the field makes the null checks in
	 * later callbacks skip their work.
	 */
	public void disposeStatusDialog()
	{
		deviceStatusDialog.getDisplay().dispose();
		deviceStatusDialog = null;
	}

	private String prepareDeviceModel(String value)
	{
		String[] split = value.split("-");
		return split[0];
	}

	/**
	 * Stays false until a device description has been processed without error.
	 */
	public boolean isResponseReceived()
	{
		return responseReceived;
	}

}
