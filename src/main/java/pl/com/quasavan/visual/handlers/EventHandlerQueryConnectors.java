package pl.com.quasavan.visual.handlers;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import pl.com.quasavan.logic.server.RegisteredServer;

/**
 * Handler to querying connectors available on server
 *
 */
public class EventHandlerQueryConnectors extends EventHandler {
	/**
	 * Constructor
	 * @param rs registered server object
	 * @param shell shell
	 * @param display display
	 */
  EventHandlerQueryConnectors( RegisteredServer rs, Shell shell, Display display ) {
    // Package-private, so only handlers in this package can create it.
    super( rs, shell, display );
  }

	/**
	 * Main job
	 * @see pl.com.quasavan.visual.handlers.EventHandler#doAction(int)
	 */
	public void doAction( int state ) {
	  // Delegates to the server on every trigger; the modifier state is ignored.
	  registeredServer.queryConnectors();
	}
}
