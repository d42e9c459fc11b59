package pl.com.quasavan.visual.handlers;

import java.io.IOException;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import pl.com.quasavan.logic.server.RegisteredServer;

/**
 * Event handler launching the external configuration tool for the server
 *
 */
public class EventHandlerProperties extends EventHandler {
	/**
	 * Constructor
	 * @param rs registered server object
	 * @param shell
	 * @param display
	 */
  public EventHandlerProperties( RegisteredServer rs, Shell shell, Display display ) {
    super( rs, shell, display );
  }
	/**
	 * Main job
	 * @see pl.com.quasavan.visual.handlers.EventHandler#doAction(int)
	 */
  public void doAction( int state ) {
    Process p;
    try {
      // Runtime.exec splits this single command string on whitespace, so an address or name that
      // contains spaces becomes several arguments.
      p = Runtime.getRuntime().exec( "OSM_Config.exe " 
          + registeredServer.getAddr() 
          + " " + String.valueOf( registeredServer.getPort() ) 
          + " " + registeredServer.getAlName() );
      
  		// keep the UI responsive until the tool exits
  		do {
  		  try {
  	      // exitValue throws IllegalThreadStateException while the process is still running.
  	      p.exitValue();
  		    break;
  		  } catch( IllegalThreadStateException e ) {
  		    if( !shell.isDisposed() ) {
  		      if( !display.readAndDispatch() )
  		        display.sleep();
  		      continue;
  		    }
  		    // Stops waiting once the shell is disposed, even if the tool is still running.
  		    break;
  		  }
  		} while( true );      
      
      
    } catch( IOException exception ) {
      exception.printStackTrace();
    }
    // Also reached after a failed launch.
    shell.setEnabled( true );
  }
}
