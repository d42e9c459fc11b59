/*
 * Handler that asks the registered server to query its schemas each time its event fires, ignoring
 * the state mask.
 */
package pl.com.quasavan.visual.handlers;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import pl.com.quasavan.logic.server.RegisteredServer;

public class EventHandlerQuerySchemas extends EventHandler {
  EventHandlerQuerySchemas( RegisteredServer rs, Shell shell, Display display ) {
    super( rs, shell, display );
  }

	public void doAction( int state ) {
	  registeredServer.querySchemas();
	}
	
}
