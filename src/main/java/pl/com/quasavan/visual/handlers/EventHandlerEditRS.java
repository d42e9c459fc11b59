/*
 * Opens the server wizard for an existing registered server, so its settings are changed through
 * the same wizard used to add one. The constructor stores the console, templates, servers tree
 * item, tab folder and server map. Each time doAction runs, it passes these, along with the
 * inherited shell and server, into a new wizard.
 */
package pl.com.quasavan.visual.handlers;

import java.util.Map;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

import pl.com.quasavan.logic.Templates;
import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.logic.server.RegisteredServerData;
import pl.com.quasavan.visual.Console;
import pl.com.quasavan.visual.wizard.server.AddNewServerWizard;

/**
 * Handler for editing RS event
 *
 */
public class EventHandlerEditRS extends EventHandler {
	/** treeItem reference */
	private TreeItem servers;
	/** Tab folder reference */
	private CTabFolder tabFolder;
	/** Map of servers */
	private Map< String, RegisteredServerData > serversMap;
	/** ref to cssh shell */
  private Console csshell;
  /** Templates object */
  private Templates templates;

  public EventHandlerEditRS( Console csshell, Templates templates, RegisteredServer rs, Shell shell,
      Display display, TreeItem servers, CTabFolder tabFolder,
      Map<String, RegisteredServerData> serversMap ) {
    super( rs, shell, display );
    this.servers = servers;
    this.tabFolder = tabFolder;
    this.serversMap = serversMap;
    this.csshell = csshell;
    this.templates = templates;
  }

  /**
	 * Main job
	 * @see pl.com.quasavan.visual.handlers.EventHandler#doAction(int)
	 */
	public void doAction( int state ) {
    final AddNewServerWizard wiz = new AddNewServerWizard( csshell, shell, templates, servers, tabFolder, serversMap, registeredServer );
    WizardDialog dlg = new WizardDialog( shell, wiz );
    // The wizard dialog is modal, and open() returns only after it is closed; any result it
    // produces is not checked here.
    dlg.open();
	}		
}
