package pl.com.quasavan.logic.server;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;

import pl.com.quasavan.tools.Messages;

/**
 * Drop-down of the connectors refresh period. The chosen entry is shown on the tool item and sets
 * the refresher's period.
 */
class DropdownConnListener extends SelectionAdapter {
	private RegisteredServer registeredServer;
	private ToolItem toolItem;
	private Menu menu;

	DropdownConnListener(RegisteredServer registeredServer, ToolItem toolItem) {
		this.registeredServer = registeredServer;
		this.toolItem = toolItem;
		menu = new Menu(registeredServer.shell);
	}

	public void add(String item) {
		MenuItem menuItem = new MenuItem(menu, 0);
		menuItem.setText(item);
		// The period is chosen by comparing the shown text with localized messages; any other
		// text gives the default 5 seconds.
		menuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				String selected = ((MenuItem) event.widget).getText();
				int seconds = 5;
				if (Messages.getString("RegisteredServer.RefreshConnectorsEvery2Seconds").equals(selected))
					seconds = 2;
				else if (Messages.getString("RegisteredServer.RefreshConnectorsEvery10Seconds").equals(selected))
					seconds = 10;
				toolItem.setText(selected);
				registeredServer.refresherThread.setRefreshSeconds(seconds);
			}
		});
	}

	public void widgetSelected(SelectionEvent event) {
		// Display the menu
		if (event.detail == SWT.ARROW || event.detail == 0) {
			Rectangle rect = toolItem.getBounds();
			Point pt = toolItem.getParent().toDisplay(new Point(rect.x, rect.y));
			menu.setLocation(pt.x, pt.y + rect.height);
			menu.setVisible(true);
		}
	}
}
