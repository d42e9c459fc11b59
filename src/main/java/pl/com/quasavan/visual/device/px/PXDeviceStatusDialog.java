/*
 * Status dialog for a PX server, built by the shared status dialog with the control-panel flag
 * fixed to false.
 */
package pl.com.quasavan.visual.device.px;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.visual.device.status.DeviceStatusDialog;

public class PXDeviceStatusDialog extends DeviceStatusDialog
{
	private static final boolean isDeviceControlPanel = false;

	public PXDeviceStatusDialog(RegisteredServer server)
	{
		super(server, isDeviceControlPanel);
	}
}
