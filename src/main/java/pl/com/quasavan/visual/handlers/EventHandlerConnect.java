/*
 * Connects a registered server on demand and, on success, fills its tree node with child items
 * whose data are the handlers for devices, schemas, the analyzer and connectors. doAction hands a
 * ConnectThread to BusyIndicator.showWhile, which runs it on the calling UI thread behind a busy
 * cursor instead of starting a new thread, so the tree and message box can be touched directly. A
 * failed connect shows an error box instead.
 */
package pl.com.quasavan.visual.handlers;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;

/**
 * Handler to handle connect event
 *
 */
public class EventHandlerConnect extends EventHandler {
  /**
   * Constructor
   * @param rs registered server object
   * @param shell shell
   * @param display display
   */
  public EventHandlerConnect( RegisteredServer rs, Shell shell, Display display ) {
    super( rs, shell, display );
  }
  /**
   * Main action
   * @see pl.com.quasavan.visual.handlers.EventHandler#doAction(int)
   */
  public void doAction( int state ) {
    // Servers that are already connected are skipped, so repeated clicks do not add duplicate
    // child items.
    if( !registeredServer.isConnected() ) {
      BusyIndicator.showWhile( display, new ConnectThread( registeredServer, state ) );
    }
  }
	/**
	 * Customized connection thread
	 *
	 */
  class ConnectThread extends Thread {
    private RegisteredServer serverReference;
    /**
     * Mask of the event that triggered the connect; its SHIFT bit is passed on to the devices
     * handler.
     */
    int stateMask;
    
    ConnectThread( RegisteredServer serverReference, int stateMask ) {
      this.serverReference = serverReference;
      this.stateMask = stateMask;
    }
    
    public void run( ) {
      serverReference.connect();
      if( !serverReference.isConnected() ) {
		    int icon = SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL;
		    MessageBox messageBox = new MessageBox( shell, icon );
		    messageBox.setText( Messages.getString("Common.Error") );
		    // Falls back to a fixed text when the server supplies no error message.
		    messageBox.setMessage( serverReference.getErrorMessage() == null ? "Unknown error" : serverReference.getErrorMessage() );
		    messageBox.open();
      }else {
        TreeItem parent = serverReference.getItem();
        TreeItem item1 = new TreeItem( parent, 0 );
        item1.setText( Messages.getString("RegisteredServer.Devices") );
        item1.setData( new EventHandlerQueryDevices( serverReference, shell, display, (stateMask & SWT.SHIFT) != 0 ) );
        item1.setImage( ImageProducer.getImage( display, "res/devices.png" ) );
        
        item1 = new TreeItem( parent, 0 );
        item1.setText( Messages.getString("RegisteredServer.Schemas") );
        item1.setImage( ImageProducer.getImage( display, "res/schema_icon.png" ) );
        item1.setData( new EventHandlerQuerySchemas( serverReference, shell, display ) );
        // The schemas item is created grayed; the other children are not.
        item1.setGrayed( true );

        // The analyzer item appears only for servers that can act as an analyzer, and it sits
        // between Schemas and Connectors.
        if( serverReference.canActAsAL() ) {
          item1 = new TreeItem( parent, 0 );
          item1.setText( Messages.getString("EventHandlerConnect.Analyzer") ); //$NON-NLS-1$
          item1.setImage( ImageProducer.getImage( display, "res/analiser.png" ) );
          item1.setData( new EventHandlerStartAL( serverReference, shell, display ) );
        }
        
        item1 = new TreeItem( parent, 0 );
        item1.setText( Messages.getString("Common.Connectors") );
        item1.setImage( ImageProducer.getImage( display, "res/schemas.png" ) );
        item1.setData( new EventHandlerQueryConnectors( serverReference, shell, display ) );
        
        if( serverReference.canActAsAL() ) {
        }

        // The connected icon and expansion are applied only after all the children exist.
        parent.setImage( ImageProducer.getImage( display, "res/server_con.png" ) );
        parent.setExpanded( true );
      }
    }
  }
  
}
