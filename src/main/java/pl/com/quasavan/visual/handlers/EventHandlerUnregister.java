/*
 * Asks the user to confirm removing a server, then drops it from the console's server map and
 * saves the map. The map and the Console are passed in by the creator, so the removal changes
 * their shared state.
 */
package pl.com.quasavan.visual.handlers;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.logic.server.RegisteredServerData;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.Console;

public class EventHandlerUnregister extends EventHandler {

	private Map<String, RegisteredServerData> serverMap;
	private Console csshell;

	public EventHandlerUnregister(Console csshell, RegisteredServer registeredServer, Shell shell, Display display, Map<String, RegisteredServerData> serverMap) {
		super(registeredServer, shell, display);
		this.serverMap = serverMap;
		this.csshell = csshell;
	}

	@Override
	public void doAction(int stateMask) {
		int style = SWT.YES | SWT.NO | SWT.APPLICATION_MODAL | SWT.ICON_QUESTION;
		MessageBox messageBox = new MessageBox(shell, style);
		messageBox.setText(Messages.getString("Common.Question"));
		// Plain replace substitutes the literal "{0}", so no regex escaping of the name is needed
		// here.
		messageBox.setMessage(Messages.getString("EventHandlerUnregister.UnregisterQuestion").replace("{0}", registeredServer.getName()));
		if (messageBox.open() == SWT.YES) {
			// The server's connections are closed first. Its entry is then removed by name, so the
			// map key must equal getName(). Finally the reduced map is persisted, so the removal
			// survives a restart.
			registeredServer.closeAll(true);
			serverMap.remove(registeredServer.getName());
			csshell.saveServersMap();
		}
	}
}
