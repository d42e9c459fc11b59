/*
 * Registers a new server, or edits an existing one, through three pages for server parameters,
 * command properties and database connection. performFinish reads all three pages, refuses a name
 * already in use by another entry, builds a RegisteredServerData with its database parameters, and
 * either updates the edited RegisteredServer or creates a new one with its own tree item under the
 * servers node. Either way the data is stored in serversMap under its name and the console saves
 * the map.
 */
package pl.com.quasavan.visual.wizard.server;

import java.util.Map;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

import pl.com.quasavan.logic.DBParameters;
import pl.com.quasavan.logic.Templates;
import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.logic.server.RegisteredServerData;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.Console;
import pl.com.quasavan.visual.handlers.EventHandlerConnect;

/**
 * Wizard dodawania nowego serwera
 * 
 */
public class AddNewServerWizard extends Wizard {

	private CommandPropertiesPage commandPropertiesPage;
	private AddServerPage addServerPage;
	private Shell shell;
	private Console csshell;
	/**
	 * Shared with the caller and keyed by server name; performFinish removes and puts entries in
	 * it.
	 */
	private Map<String, RegisteredServerData> serversMap;
	private TreeItem serversTreeItem;
	private CTabFolder tabFolder;
	private DatabaseConnectionPropertiesPage databaseConnectionPropertiesPage;

	/**
	 * Null in add mode; the seven-argument constructor sets it and the pages are prefilled from
	 * it.
	 */
	private RegisteredServer registeredServer;
	private Templates templates;

	public AddNewServerWizard(Console csshell, Shell shell, Templates templates, TreeItem servers,
			CTabFolder tabFolder, Map<String, RegisteredServerData> serversMap) {
		super();
		this.shell = shell;
		this.csshell = csshell;
		this.serversMap = serversMap;
		this.templates = templates;
		this.tabFolder = tabFolder;
		serversTreeItem = servers;
		addServerPage = new AddServerPage(null);
		commandPropertiesPage = new CommandPropertiesPage(null);
		databaseConnectionPropertiesPage = new DatabaseConnectionPropertiesPage(null);
		addPage(addServerPage);
		addPage(commandPropertiesPage);
		addPage(databaseConnectionPropertiesPage);
	}

	public AddNewServerWizard(Console csshell, Shell shell, Templates templates, TreeItem servers,
			CTabFolder tabFolder, Map<String, RegisteredServerData> serversMap, RegisteredServer aThis) {
		super();
		registeredServer = aThis;
		this.shell = shell;
		this.csshell = csshell;
		this.serversMap = serversMap;
		this.tabFolder = tabFolder;
		serversTreeItem = servers;
		addServerPage = new AddServerPage(registeredServer);
		commandPropertiesPage = new CommandPropertiesPage(registeredServer);
		databaseConnectionPropertiesPage = new DatabaseConnectionPropertiesPage(registeredServer);
		addPage(addServerPage);
		addPage(commandPropertiesPage);
		addPage(databaseConnectionPropertiesPage);
	}

	@Override
	public boolean performFinish() {
		// check if a server with the same name already exists
		RegisteredServerData serverDataWithTheSameName = serversMap.get(addServerPage.getServerName());
		// A name collision is accepted only when editing and the name is unchanged: editing "A"
		// and keeping "A" passes, while renaming it to an existing "B" shows the warning and keeps
		// the wizard open.
		if (serverDataWithTheSameName != null
				&& (registeredServer == null || !addServerPage.getServerName().equals(registeredServer.getName()))) {
			int style = SWT.APPLICATION_MODAL | SWT.OK;
			style |= SWT.ICON_WARNING;
			MessageBox messageBox = new MessageBox(shell, style);
			messageBox.setText(Messages.getString("Common.Warning"));
			messageBox.setMessage(Messages.getString("AddNewServerWizard.ServerNameExists"));
			messageBox.open();
			return false;
		}
		// Stays -1 when the server does not act as analyser or its port text is not an integer.
		int analyserPort = -1;
		if (addServerPage.isActingLikeAnalyser()) {
			try {
				analyserPort = Integer.valueOf(addServerPage.getAnalyserPort());
			} catch (NumberFormatException e) {
			}
		}
		// The server port is parsed without a guard; AddServerPage completes only when that text
		// is an integer from 1 to 65535.
		RegisteredServerData serverData = new RegisteredServerData(addServerPage.getServerAddress(),
				addServerPage.getServerName(), addServerPage.getAnalyser(),
				Integer.valueOf(addServerPage.getServerPort()), analyserPort, commandPropertiesPage.connector.getText(),
				commandPropertiesPage.spinner.getSelection(), addServerPage.getEk());
		// Device view settings are carried over, preferring the same-named map entry's, then the
		// edited server's.
		if (serverDataWithTheSameName != null && serverDataWithTheSameName.getDeviceViewSettingsPersist() != null) {
			serverData.setDeviceViewSettingsPersist(serverDataWithTheSameName.getDeviceViewSettingsPersist());
		} else if (registeredServer != null && registeredServer.getDvsp() != null) {
			serverData.setDeviceViewSettingsPersist(registeredServer.getDvsp());
		}
		// An empty database port becomes 0.
		int dbPort = 0;
		if (databaseConnectionPropertiesPage.getPort().trim().length() > 0) {
			dbPort = Integer.valueOf(databaseConnectionPropertiesPage.getPort().trim());
		}
		DBParameters dbParameters = new DBParameters(databaseConnectionPropertiesPage.getHost(), dbPort,
				databaseConnectionPropertiesPage.getUser(), databaseConnectionPropertiesPage.getPass(),
				databaseConnectionPropertiesPage.getDbName());
		serverData.setDbParameters(dbParameters);
		// Edit path: the tree item is renamed and the old key removed, so a renamed server is not
		// left under its previous name.
		if (registeredServer != null) {
			registeredServer.getItem().setText(addServerPage.getServerName());
			serversMap.remove(registeredServer.getName());
			// When the address, port, analyser name or analyser port change, closeAll(false) is
			// called on the server before its data is replaced.
			if (!registeredServer.getAddr().equals(addServerPage.getServerAddress())
					|| registeredServer.getPort() != Integer.valueOf(addServerPage.getServerPort())
					|| !registeredServer.getAlName().equals(addServerPage.getAnalyser())
					|| registeredServer.getAnalyserPort() != analyserPort) {
				registeredServer.closeAll(false);
			}
			registeredServer.setRegisteredServerData(serverData);
			serverData.setRegisteredServer(registeredServer);
		} else {
			// Add path: a new server gets its own tree item whose data is a connect handler, and
			// the servers node is expanded to show it.
			RegisteredServer rs = new RegisteredServer(csshell, templates, serverData, shell, shell.getDisplay());
			serverData.setRegisteredServer(rs);
			TreeItem itemLocal = new TreeItem(serversTreeItem, 0);
			itemLocal.setText(serverData.getName());
			itemLocal.setImage(ImageProducer.getImage(shell.getDisplay(), "res/server_disc.png"));
			itemLocal.setData(new EventHandlerConnect(rs, shell, shell.getDisplay()));
			rs.setItem(itemLocal);
			rs.setTabFolder(tabFolder);
			serversTreeItem.setExpanded(true);
		}
		serversMap.put(serverData.getName(), serverData);
		// The console saves the updated map after each successful finish.
		csshell.saveServersMap();
		return true;
	}

}
