/*
 * Handler that, on each event and regardless of the state mask, asks the registered server to
 * generate a state signal.
 */
package pl.com.quasavan.visual.handlers;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import pl.com.quasavan.logic.server.RegisteredServer;

public class EventHandlerGenerateStateSignal extends EventHandler {

	public EventHandlerGenerateStateSignal( RegisteredServer rs,
			Shell shell, Display display) {
		super(rs, shell, display);
	}

	public void doAction(int state) {
		registeredServer.generateStateSignal();			
	}
}
