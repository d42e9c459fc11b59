/*
 * Starts the AL on the registered server right away, with no confirmation and no use of the
 * modifier-key state.
 */
package pl.com.quasavan.visual.handlers;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import pl.com.quasavan.logic.server.RegisteredServer;

public class EventHandlerStartAL extends EventHandler {

	EventHandlerStartAL(RegisteredServer registeredServer, Shell shell, Display display) {
		super(registeredServer, shell, display);
	}

	@Override
	public void doAction(int stateMask) {
		registeredServer.startAL();
	}

}
