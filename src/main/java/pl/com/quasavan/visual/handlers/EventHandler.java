package pl.com.quasavan.visual.handlers;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import pl.com.quasavan.logic.server.RegisteredServer;

/**
 * Abstract class of handling server event.
 */
public abstract class EventHandler implements Listener {
  /** Reference to the RegisteredServer object */
  RegisteredServer registeredServer;
  /** reference to shell */
	Shell shell;
	/** Display object */
	Display display;
  /**
   * Constructor 
   * @param rs
   * @param shell
   * @param display
   */
  EventHandler( RegisteredServer rs, Shell shell, Display display ) {
    // These fields are package-visible, so subclasses in this package use them directly.
    this.registeredServer = rs;
    this.display = display;
    this.shell = shell;
  }
  /**
   * Main handling event method
   */
  public void handleEvent( Event event ) {
    // Subclasses receive only the modifier mask of the event, for example the SWT.SHIFT bit.
    doAction(event.stateMask);
  }
	
	/**
	 * Returns reference to RegisteredServer object
	 * @return registeredServer
	 */
	public RegisteredServer getRegisteredServer(){
		return registeredServer;
	}
	
	/**
	 * Main action
	 * @param state state of the handler mask
	 */
	public abstract void doAction( int state );
}
