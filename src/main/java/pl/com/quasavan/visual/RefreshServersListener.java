/*
 * Reloads the configured servers and merges them into the console's live server map and tree.
 * Entries missing from the new configuration are removed and closed, unless they are connected.
 * Connected entries with a matching name are left untouched. Every other loaded entry replaces any
 * old one and gets a fresh RegisteredServer and tree item.
 */
package pl.com.quasavan.visual;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeItem;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.logic.server.RegisteredServerData;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.visual.handlers.EventHandlerConnect;

/**
 * The listener used to reload configured server list.
 */
final class RefreshServersListener implements Listener {

  private Console console;

  RefreshServersListener(Console console) {
    this.console = console;
  }

  /* (non-Javadoc)
   * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
   */
  @Override
  public void handleEvent(Event event) {
    // Load configured servers
    Map<String, RegisteredServerData> loadedServersMap = console.loadServersMap();
    ArrayList<RegisteredServerData> serverList = new ArrayList<RegisteredServerData>(loadedServersMap.values());
    // Sorting fixes the order in which new tree items are appended under the servers node.
    Collections.sort(serverList);

    RegisteredServerData serverData;
    RegisteredServerData serverDataNew;

    // Close and remove servers from list that are not on new list
    Iterator<RegisteredServerData> it = console.serversMap.values().iterator();
    while (it.hasNext()) {
      serverData = it.next();
      serverDataNew = loadedServersMap.get(serverData.getName());
      // A connected server stays in the map even when its configuration was deleted, so its
      // session is not cut off.
      if (serverDataNew == null)
        if (serverData.getRegisteredServer() == null || (!serverData.getRegisteredServer().isConnected())) {
          it.remove();
          if (serverData.getRegisteredServer() != null)
            serverData.getRegisteredServer().closeAll(true);
        }
    }

    // Merge servers from new list
    it = serverList.iterator();
    while (it.hasNext()) {
      serverData = it.next();

      serverDataNew = console.serversMap.get(serverData.getName());
      if (serverDataNew != null)
        if ((serverDataNew.getRegisteredServer() != null) && (serverDataNew.getRegisteredServer().isConnected())) {
          // A live connection keeps its old data, so any changed settings for it are not applied
          // until a later refresh.
          continue;
        } else {
          console.serversMap.remove(serverData.getName());
          if (serverDataNew.getRegisteredServer() != null)
            serverDataNew.getRegisteredServer().closeAll(true);
        }

      // The loaded data object becomes the map entry and owns the new RegisteredServer. The tree
      // item's data holds the handler that connects that server.
      console.serversMap.put(serverData.getName(), serverData);
      RegisteredServer registeredServer = new RegisteredServer(console, console.templates,
          serverData, console.shell, Console.display);
      serverData.setRegisteredServer(registeredServer);

      TreeItem itemLocal = new TreeItem(console.serversTreeItem, SWT.NONE);
      itemLocal.setText(serverData.getName());
      itemLocal.setImage(ImageProducer.getImage(Console.display, "res/server_disc.png"));
      itemLocal.setData(new EventHandlerConnect(registeredServer, console.shell,
          Console.display));
      registeredServer.setItem(itemLocal);
      registeredServer.setTabFolder(console.tabFolder);
    }

    console.serversTreeItem.setExpanded(true);
  }
}
