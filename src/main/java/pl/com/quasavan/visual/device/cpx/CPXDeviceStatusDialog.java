/*
 * Status dialog for a registered server that always opens in device-control-panel mode by passing
 * a fixed true flag.
 */
package pl.com.quasavan.visual.device.cpx;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.visual.device.status.DeviceStatusDialog;

public class CPXDeviceStatusDialog extends DeviceStatusDialog {

	private final static boolean isDeviceControlPanel = true;

	public CPXDeviceStatusDialog(RegisteredServer registeredServer) {
		super(registeredServer, isDeviceControlPanel);
	}

}
