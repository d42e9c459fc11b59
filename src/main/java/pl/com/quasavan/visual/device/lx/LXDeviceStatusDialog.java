/*
 * Builds the shared device status dialog for a registered server, always passing false as the base
 * class's device-control-panel flag.
 */
package pl.com.quasavan.visual.device.lx;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.visual.device.status.DeviceStatusDialog;

public class LXDeviceStatusDialog extends DeviceStatusDialog
{
    private static final boolean isDeviceControlPanel = false;

    public LXDeviceStatusDialog(RegisteredServer registeredServer)
    {
        super(registeredServer, isDeviceControlPanel);
    }

}
