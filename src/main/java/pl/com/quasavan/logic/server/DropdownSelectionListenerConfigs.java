/*
 * Builds and shows the configuration drop-down for a tool item, with one pop-up menu per device
 * family owned by the owner's shell. addLX, addGD, addAG and addPX each append a plain item to
 * their menu. widgetSelected opens the menu that matches the owner's selectedType just below the
 * clicked tool item. Each item dispatches on its caption: the GetConfig text calls
 * queryDeviceConfig, the SetConfig text calls the family's own setter, and the RemoteUpdate text
 * calls lxRemoteUpdate.
 */
package pl.com.quasavan.logic.server;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;

import pl.com.quasavan.logic.DeviceType;
import pl.com.quasavan.tools.Messages;

class DropdownSelectionListenerConfigs extends SelectionAdapter {
	private RegisteredServer registeredServer;
	private Menu menuLX, menuAG, menuPX, menuGD;

	DropdownSelectionListenerConfigs(RegisteredServer owner) {
		this.registeredServer = owner;
		menuLX = new Menu(registeredServer.shell);
		menuAG = new Menu(registeredServer.shell);
		menuPX = new Menu(registeredServer.shell);
		menuGD = new Menu(registeredServer.shell);
	}

	// Adds an item to the LX configuration menu
	void addLX(String item, Image img) {
		MenuItem menuItem = new MenuItem(menuLX, 0);
		menuItem.setText(item);
		if (img != null)
			menuItem.setImage(img);
		// No selectedType check here, unlike the command menus: the item acts whenever its menu is
		// shown, and a caption that matches none of the three strings does nothing.
		menuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				MenuItem selected = (MenuItem) event.widget;
				if (Messages.getString("Dialog.GetConfig").equalsIgnoreCase(selected.getText())) {
					registeredServer.queryDeviceConfig();
				} else if (Messages.getString("RegisteredServer.SetConfig").equalsIgnoreCase(selected.getText())) {
					registeredServer.setLXConfiguration();
				} else if (Messages.getString("RegisteredServer.RemoteUpdate").equalsIgnoreCase(selected.getText())) {
					registeredServer.lxRemoteUpdate();
				}
			}
		});
	}

	// Adds an item to the GD configuration menu
	void addGD(String item, Image img) {
		MenuItem menuItem = new MenuItem(menuGD, 0);
		menuItem.setText(item);
		if (img != null)
			menuItem.setImage(img);
		menuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				MenuItem selected = (MenuItem) event.widget;
				if (Messages.getString("Dialog.GetConfig").equalsIgnoreCase(selected.getText())) {
					registeredServer.queryDeviceConfig();
				} else if (Messages.getString("RegisteredServer.SetConfig").equalsIgnoreCase(selected.getText())) {
					registeredServer.setGDConfiguration();
				} else if (Messages.getString("RegisteredServer.RemoteUpdate").equalsIgnoreCase(selected.getText())) {
					// GD, LX and AG all start a remote update through the same lxRemoteUpdate
					// call.
					registeredServer.lxRemoteUpdate();
				}
			}
		});
	}

	// Adds an item to the AG/AT configuration menu
	MenuItem addAG(String item, Image img) {
		// addAG is the only add method here that returns the created item to its caller.
		MenuItem menuItem = new MenuItem(menuAG, 0);
		menuItem.setText(item);
		if (img != null)
			menuItem.setImage(img);
		menuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				MenuItem selected = (MenuItem) event.widget;
				if (Messages.getString("Dialog.GetConfig").equalsIgnoreCase(selected.getText())) {
					registeredServer.queryDeviceConfig();
				} else if (Messages.getString("RegisteredServer.SetConfig").equalsIgnoreCase(selected.getText())) {
					registeredServer.setAGConfiguration();
				} else if (Messages.getString("RegisteredServer.RemoteUpdate").equalsIgnoreCase(selected.getText())) {
					registeredServer.lxRemoteUpdate();
				}
			}

		});
		return menuItem;
	}

	// Adds an item to the PX configuration menu
	void addPX(String item, Image img) {
		MenuItem menuItem = new MenuItem(menuPX, 0);
		menuItem.setText(item);
		if (img != null)
			menuItem.setImage(img);
		menuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				MenuItem selected = (MenuItem) event.widget;
				// PX items handle only get and set config, so a RemoteUpdate caption added here
				// would do nothing.
				if (Messages.getString("Dialog.GetConfig").equalsIgnoreCase(selected.getText())) {
					registeredServer.queryDeviceConfig();
				} else if (Messages.getString("RegisteredServer.SetConfig").equalsIgnoreCase(selected.getText())) {
					registeredServer.setPXConfiguration();
				}
			}
		});
	}

	/**
	 * There is no detail check here, so any selection event on the tool item opens a menu. Because
	 * the last branch is a plain else, a type outside AG, AT, SD, FP, LX and GD, including no
	 * selected type, opens the PX menu.
	 */
	public void widgetSelected(SelectionEvent event) {
		ToolItem item = (ToolItem) event.widget;
		Rectangle rect = item.getBounds();
		Point pt = item.getParent().toDisplay(new Point(rect.x, rect.y));
		if (DeviceType.AG == registeredServer.selectedType || DeviceType.AT == registeredServer.selectedType
				|| DeviceType.SD == registeredServer.selectedType || DeviceType.FP == registeredServer.selectedType) {
			menuAG.setLocation(pt.x, pt.y + rect.height);
			menuAG.setVisible(true);
		} else if (DeviceType.LX == registeredServer.selectedType) {
			menuLX.setLocation(pt.x, pt.y + rect.height);
			menuLX.setVisible(true);
		} else if (DeviceType.GD == registeredServer.selectedType) {
			menuGD.setLocation(pt.x, pt.y + rect.height);
			menuGD.setVisible(true);
		} else {
			menuPX.setLocation(pt.x, pt.y + rect.height);
			menuPX.setVisible(true);
		}
	}

	Menu getMenuAG() {
		return menuAG;
	}

	Menu getMenuPX() {
		return menuPX;
	}

	Menu getMenuLX() {
		return menuLX;
	}
	
	Menu getMenuGD() {
		return menuGD;
	}
}
