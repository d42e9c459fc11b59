/*
 * Keeps a pop-up menu for a drop-down tool item and shows it below the item when the item is
 * clicked. Choosing an entry runs an import or export on RegisteredServer.
 */
package pl.com.quasavan.logic.server;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;

import pl.com.quasavan.logic.ImportExport;
import pl.com.quasavan.tools.Messages;

class DropdownSelectionListener extends SelectionAdapter {
	private RegisteredServer registeredServer;
	private Menu menu;

	DropdownSelectionListener(RegisteredServer registeredServer) {
		this.registeredServer = registeredServer;
		menu = new Menu(registeredServer.shell);
	}

	public void add(String item, Image img) {
		MenuItem menuItem = new MenuItem(menu, 0);
		menuItem.setText(item);
		menuItem.setImage(img);
		// The action is chosen by comparing the entry text, ignoring case, with localized strings,
		// so entries must be added with exactly those texts; any other text runs nothing.
		menuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				MenuItem selected = (MenuItem) event.widget;
				if (Messages.getString("RegisteredServer.ImportFromCSV").equalsIgnoreCase(selected.getText())) {
					registeredServer.impExp = new ImportExport();
					registeredServer.impExp.importFromCSV(registeredServer.shell, registeredServer);
				} else if (Messages.getString("RegisteredServer.ImportFromXML").equalsIgnoreCase(selected.getText())) {
					registeredServer.impExp = new ImportExport();
					registeredServer.impExp.importFromXml(registeredServer.shell, registeredServer);
				} else if (Messages.getString("RegisteredServer.ExportToCSV").equalsIgnoreCase(selected.getText())) {
					registeredServer.impExp = new ImportExport();
					registeredServer.impExp.exportToCSV(registeredServer.shell, registeredServer);
				} else if (Messages.getString("RegisteredServer.ExportToXML").equalsIgnoreCase(selected.getText())) {
					registeredServer.impExp = new ImportExport();
					registeredServer.impExp.exportToXML(registeredServer.shell, registeredServer);
				}

				// This runs after every selection, matched or not, so impExp refers to an instance
				// only while an action call is running.
				registeredServer.impExp = null;
			}
		});
	}

	public void widgetSelected(SelectionEvent event) {
		// Display the menu
		if (event.detail == SWT.ARROW || event.detail == 0) {
			ToolItem item = (ToolItem) event.widget;
			Rectangle rect = item.getBounds();
			Point pt = item.getParent().toDisplay(new Point(rect.x, rect.y));
			// The item's top-left corner is converted to display coordinates and the menu opens at
			// its bottom edge: y 10 with height 24 puts it at y 34.
			menu.setLocation(pt.x, pt.y + rect.height);
			menu.setVisible(true);

		}
	}

	Menu getMenu() {
		return menu;
	}
}
