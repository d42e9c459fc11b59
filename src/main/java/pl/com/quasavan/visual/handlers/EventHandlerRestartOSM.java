/*
 * Asks the user to confirm, then sends the registered server its OSM restart command. Answering
 * No, or closing the box, does nothing.
 */
package pl.com.quasavan.visual.handlers;

import java.util.regex.Matcher;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.Messages;

public class EventHandlerRestartOSM extends EventHandler {

	public EventHandlerRestartOSM(RegisteredServer registeredServer, Shell shell, Display display) {
		super(registeredServer, shell, display);
	}

	@Override
	public void doAction(int stateMask) {
		int style = SWT.YES | SWT.NO | SWT.APPLICATION_MODAL | SWT.ICON_QUESTION;
		MessageBox messageBox = new MessageBox(shell, style);
		messageBox.setText(Messages.getString("Common.Question"));
		// replaceAll treats "{0}" as a regex. quoteReplacement keeps any "$" or "\" in the server
		// name from being read as group references or escapes.
		messageBox.setMessage(Messages.getString("EventHandlerRestartOSM.RestartOSMQuestion").replaceAll("\\{0}", Matcher.quoteReplacement(registeredServer.getName())));
		if (messageBox.open() == SWT.YES) {
			registeredServer.restartOSMCommand();
		}
	}
}
