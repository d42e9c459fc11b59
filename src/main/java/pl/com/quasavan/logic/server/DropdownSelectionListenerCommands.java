/*
 * Builds and shows the command drop-down for a tool item, with one menu per device family. The
 * owner calls addLX, addGD, addAG and addPX to fill four pop-up menus owned by its shell.
 * widgetSelected, attached to the tool item, then opens the menu that matches the owner's
 * selectedType just under that item. Each menu item's listener identifies its command by comparing
 * its caption, ignoring case, with localized Messages strings. It then reads the rows currently
 * selected in allDevicesTable and hands them to a RegisteredServer method. registeredServer.shell
 * must already be set at construction, because all four menus are created from it immediately.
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
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolItem;

import pl.com.quasavan.logic.DeviceType;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.device.PXATCommandDialog;

class DropdownSelectionListenerCommands extends SelectionAdapter {
	private RegisteredServer registeredServer;
	/**
	 * One pop-up menu per device family; menuAG also serves AT, SD and FP devices, both in its
	 * item listener and in widgetSelected.
	 */
	private Menu menuLX, menuAG, menuPX, menuGD;

	DropdownSelectionListenerCommands(RegisteredServer owner) {
		this.registeredServer = owner;
		menuLX = new Menu(registeredServer.shell);
		menuGD = new Menu(registeredServer.shell);
		menuAG = new Menu(registeredServer.shell);
		menuPX = new Menu(registeredServer.shell);
	}

	// Adds an item (or a cascade with sub-items) to the LX command menu
	void addLX(String item, Image img, String[] subitems) {
		// Any non-null subitems array, even an empty one, makes a cascade item; an empty array
		// gives a cascade whose drop-down has no entries.
		if (subitems != null) {
			MenuItem menuItem = new MenuItem(menuLX, SWT.CASCADE);
			menuItem.setText(item);
			if (img != null)
				menuItem.setImage(img);
			Menu menu = new Menu(registeredServer.shell, SWT.DROP_DOWN);
			menuItem.setMenu(menu);
			for (String subitem : subitems) {
				MenuItem menuSubItem = new MenuItem(menu, 0);
				menuSubItem.setText(subitem);
				// Sub-item handlers neither check selectedType nor read the table selection; they
				// pass only the clicked caption to lxOutput.
				menuSubItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						MenuItem selected = (MenuItem) event.widget;
						String selectedText = selected.getText();
						registeredServer.lxOutput(selectedText);
					}
				});
			}
		} else {
			MenuItem menuItem = new MenuItem(menuLX, 0);
			menuItem.setText(item);
			if (img != null)
				menuItem.setImage(img);
			menuItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					MenuItem selected = (MenuItem) event.widget;
					// A click is ignored unless LX is still the selected type, so the menu only
					// ever acts on the family it was filled for.
					if (registeredServer.selectedType != DeviceType.LX)
						return;
					TableItem[] items = registeredServer.allDevicesTable.getSelection();
					// Commands are told apart by caption, so an item whose text matches none of
					// these localized strings is added but does nothing when clicked; for example,
					// an item added with the LockZones text opens the input-locks dialog for the
					// selected rows.
					if (Messages.getString("RegisteredServer.LockZones").equalsIgnoreCase(selected.getText())) {
						registeredServer.showLxInputLocksDialog(items);
					} else if (Messages.getString("RegisteredServer.GetState").equalsIgnoreCase(selected.getText()))
						registeredServer.showStatusDialog(items);
					else if (Messages.getString("RegisteredServer.ATCommand").equalsIgnoreCase(selected.getText())) {
						registeredServer.lxATCommand(items);
					} else if (Messages.getString("RegisteredServer.SendRS232Data").equalsIgnoreCase(selected.getText())) {
						registeredServer.lx_px_SendRS232Command(items);
					} else if (Messages.getString("RegisteredServer.ResetDevice").equalsIgnoreCase(selected.getText())) {
						registeredServer.resetDeviceCommand(items);
					}
				}
			});
		}
	}

	// Adds an item (or a cascade with sub-items) to the GD command menu
	void addGD(String item, Image img, String[] subitems) {
		// Same cascade-versus-plain rule as addLX, but GD sub-item captions go to gdOutput.
		if (subitems != null) {
			MenuItem menuItem = new MenuItem(menuGD, SWT.CASCADE);
			menuItem.setText(item);
			if (img != null)
				menuItem.setImage(img);
			Menu menu = new Menu(registeredServer.shell, SWT.DROP_DOWN);
			menuItem.setMenu(menu);
			for (String subitem : subitems) {
				MenuItem menuSubItem = new MenuItem(menu, 0);
				menuSubItem.setText(subitem);
				menuSubItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						MenuItem selected = (MenuItem) event.widget;
						String selectedText = selected.getText();
						registeredServer.gdOutput(selectedText);
					}
				});
			}
		} else {
			MenuItem menuItem = new MenuItem(menuGD, 0);
			menuItem.setText(item);
			if (img != null)
				menuItem.setImage(img);
			menuItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					MenuItem selected = (MenuItem) event.widget;
					if (registeredServer.selectedType != DeviceType.GD)
						return;
					TableItem[] items = registeredServer.allDevicesTable.getSelection();
					// GD offers no lock-zones or RS232 entries, and its AT command goes through
					// the same lxATCommand call that LX uses.
					if (Messages.getString("RegisteredServer.GetState").equalsIgnoreCase(selected.getText()))
						registeredServer.showStatusDialog(items);
					else if (Messages.getString("RegisteredServer.ATCommand").equalsIgnoreCase(selected.getText())) {
						registeredServer.lxATCommand(items);
					} else if (Messages.getString("RegisteredServer.ResetDevice").equalsIgnoreCase(selected.getText())) {
						registeredServer.resetDeviceCommand(items);
					}
				}
			});
		}
	}

	// Adds an item to the AG/AT command menu
	void addAG(String item, Image img) {
		// addAG has no sub-item form; every entry is a plain item.
		MenuItem menuItem = new MenuItem(menuAG, 0);
		menuItem.setText(item);
		if (img != null)
			menuItem.setImage(img);
		menuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				MenuItem selected = (MenuItem) event.widget;
				// AG, AT, SD and FP devices share one command menu.
				if (registeredServer.selectedType != DeviceType.AG && registeredServer.selectedType != DeviceType.AT
						&& registeredServer.selectedType != DeviceType.SD && registeredServer.selectedType != DeviceType.FP)
					return;
				TableItem[] items = registeredServer.allDevicesTable.getSelection();
				if (Messages.getString("RegisteredServer.SetCurrentTime").equalsIgnoreCase(selected.getText())) {
					registeredServer.setTimeCommand(items);
				} else if (Messages.getString("RegisteredServer.GetLocation").equalsIgnoreCase(selected.getText()))
					registeredServer.getLocationCommand(items);
				else if (Messages.getString("RegisteredServer.ResetDevice").equalsIgnoreCase(selected.getText())) {
					registeredServer.resetDeviceCommand(items);
				}
			}

		});
	}

	// Adds an item (or a cascade with sub-items) to the PX command menu
	void addPX(String item, Image img, String[] subitems) {
		if (subitems != null) {
			MenuItem menuItem = new MenuItem(menuPX, SWT.CASCADE);
			menuItem.setText(item);
			if (img != null)
				menuItem.setImage(img);
			Menu menu = new Menu(registeredServer.shell, SWT.DROP_DOWN);
			menuItem.setMenu(menu);
			for (String subitem : subitems) {
				MenuItem menuSubItem = new MenuItem(menu, 0);
				menuSubItem.setText(subitem);
				menuSubItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						MenuItem selected = (MenuItem) event.widget;
						if (registeredServer.selectedType != DeviceType.PX)
							return;
						TableItem[] items = registeredServer.allDevicesTable.getSelection();
						// The test uses contains, not equals, so any sub-item caption that
						// includes the TurnOn or TurnOff text is sent through lxOutput without the
						// table rows; every other caption becomes an input command for the
						// selected rows.
						if (selected.getText().contains(Messages.getString("RegisteredServer.TurnOn")) || selected.getText().contains(Messages.getString("RegisteredServer.TurnOff"))) {
							registeredServer.lxOutput(selected.getText());
						} else {
							String selectedText = selected.getText();
							registeredServer.pxInput(items, selectedText);
						}
					}
				});
			}
		} else {
			MenuItem menuItem = new MenuItem(menuPX, 0);
			menuItem.setText(item);
			if (img != null)
				menuItem.setImage(img);
			menuItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					MenuItem selected = (MenuItem) event.widget;
					if (registeredServer.selectedType != DeviceType.PX)
						return;
					TableItem[] items = registeredServer.allDevicesTable.getSelection();
					if (Messages.getString("RegisteredServer.GetState").equalsIgnoreCase(selected.getText())) {
						registeredServer.showStatusDialog(items);
					} else if (Messages.getString("RegisteredServer.ATCommand").equalsIgnoreCase(selected.getText())) {
						// Opens one AT-command dialog per selected row whose type column (index 1)
						// reads px or lx, ignoring case, and passes that row's column 0 and column
						// 1 texts; other rows are skipped.
						for (TableItem item : items) {
							if (item.getText(1).equalsIgnoreCase("px")
									|| item.getText(1).equalsIgnoreCase("lx")) {
								// The owner's pxATCommandDialog field holds the dialog while
								// open() runs and is reset to null once open() returns.
								registeredServer.pxATCommandDialog = new PXATCommandDialog(registeredServer.shell, registeredServer,
										item.getText(0), item.getText(1));
								registeredServer.pxATCommandDialog.open();
								registeredServer.pxATCommandDialog = null;
							}
						}
					} else if (Messages.getString("RegisteredServer.SendRS232Data").equalsIgnoreCase(selected.getText())) {
						registeredServer.lx_px_SendRS232Command(items);
					} else if (Messages.getString("RegisteredServer.ResetDevice").equalsIgnoreCase(selected.getText())) {
						registeredServer.resetDeviceCommand(items);
					}
				}
			});
		}
	}

	public void widgetSelected(SelectionEvent event) {
		// SWT sets detail to ARROW for a click on a drop-down tool item's arrow and to 0 for a
		// click on its body, so either one opens the menu; other detail values are ignored.
		if (event.detail == SWT.ARROW || event.detail == 0) {
			ToolItem item = (ToolItem) event.widget;
			Rectangle rect = item.getBounds();
			// toDisplay turns toolbar-relative bounds into screen coordinates, and adding the
			// item's height puts the menu's top at the item's bottom; for example, an item at (40,
			// 0) with height 24 in a toolbar at screen (100, 50) gives a menu at (140, 74).
			Point pt = item.getParent().toDisplay(new Point(rect.x, rect.y));
			// If no AG, AT, SD, FP, LX, GD or PX type is selected, no menu opens.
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
			} else if (DeviceType.PX == registeredServer.selectedType) {
				menuPX.setLocation(pt.x, pt.y + rect.height);
				menuPX.setVisible(true);
			}
		}
	}

	/**
	 * The getters return the same Menu instances that the add methods fill.
	 */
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
