package pl.com.quasavan.visual.handlers;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.ImageProducer;

/**
 * Disconnect event handler
 *
 */
public class EventHandlerDisconnect extends EventHandler {
	/**
	 * Constructor
	 * @param rs registered server object
	 * @param shell shell
	 * @param display display
	 */
  public EventHandlerDisconnect( RegisteredServer rs, Shell shell, Display display ) {
    super( rs, shell, display );
  }
	/**
	 * Main job
	 * @see pl.com.quasavan.visual.handlers.EventHandler#doAction(int)
	 */
  public void doAction( int state ) {
    // Disconnects first, then removes every child item added on connect and restores the
    // disconnected icon. The next connect adds the children again.
    registeredServer.disconnect();
    TreeItem parent = registeredServer.getItem();
    parent.removeAll();
    parent.setImage( ImageProducer.getImage( display, "res/server_disc.png" ) ); //$NON-NLS-1$
  }
}
