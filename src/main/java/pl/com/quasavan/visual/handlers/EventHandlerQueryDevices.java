/*
 * Handler that records on the registered server whether SHIFT was held during the triggering
 * event, before asking the server to query its devices.
 */
package pl.com.quasavan.visual.handlers;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import pl.com.quasavan.logic.server.RegisteredServer;

public class EventHandlerQueryDevices extends EventHandler {
  EventHandlerQueryDevices( RegisteredServer rs, Shell shell, Display display, boolean isShiftPressed ) {
    super( rs, shell, display );
  }

	public void doAction( int state ) {
    registeredServer.setShiftPressed( (state & SWT.SHIFT) != 0 );
    registeredServer.queryDevices();
	}
}
