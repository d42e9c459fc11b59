/*
 * Handler that passes a period and a pause flag, both fixed when it is built, to the registered
 * server's setBusy on every event, ignoring the event's state mask.
 */
package pl.com.quasavan.visual.handlers;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import pl.com.quasavan.logic.server.RegisteredServer;

public class EventHandlerPauseAL extends EventHandler {
	
	private long period;
	
	private boolean pause;

	public EventHandlerPauseAL( RegisteredServer rs,
			Shell shell, Display display, long period, boolean pause ) {
		super(rs, shell, display);
		this.period = period;
		this.pause = pause;
	}

	/**
	 * Main job
	 * @see pl.com.quasavan.visual.handlers.EventHandler#doAction(int)
	 */
	public void doAction( int state ) {
		registeredServer.setBusy(period, pause); 			
	}
}
