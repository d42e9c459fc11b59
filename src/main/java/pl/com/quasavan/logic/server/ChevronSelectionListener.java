/*
 * Answers a cool bar chevron click with a pop-up menu that mirrors each tool bar item from the
 * first clipped one onward. Drop-down items get a submenu copied from the menu held by their
 * MenuKeeper. Choosing a mirrored entry fires Selection on the original widget, so the existing
 * listeners do the work.
 */
package pl.com.quasavan.logic.server;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

final class ChevronSelectionListener implements Listener {
	private Menu menu = null;

	private ToolBar toolbar = null;

	private CoolBar coolbar = null;

	ChevronSelectionListener(ToolBar toolbar, CoolBar coolbar) {
		this.toolbar = toolbar;
		this.coolbar = coolbar;
	}

	@Override
	public void handleEvent(Event e) {
		if (e.detail != SWT.ARROW) {
			return;
		}
		ToolItem[] items = toolbar.getItems();
		
		Rectangle client = toolbar.getClientArea();
		int i;
		
		// Stops at the first item whose bounds differ from their clipped part, meaning the client
		// area cuts it off; i equals items.length when every item fits.
		for (i = 0; i < items.length; i++) {
			Rectangle rect1 = items[i].getBounds();
			Rectangle rect2 = rect1.intersection(client);
			if (!rect1.equals(rect2)) {
				break;
			}
		}
		if (i == items.length) {
			return;
		}
		Shell shell = toolbar.getShell();
		
		// Disposing the previous pop-up before building a new one keeps only one menu alive per
		// listener.
		if (menu != null) {
			menu.dispose();
		}
		menu = new Menu(shell, SWT.POP_UP);
		
		for (int j = i; j < items.length; j++) {
			int style = items[j].getStyle();
			if ((style & SWT.DROP_DOWN) == SWT.DROP_DOWN) {
				// Because & binds before |, this yields the original style plus CASCADE, with
				// DROP_DOWN set again.
				style = style & ~SWT.DROP_DOWN | SWT.CASCADE | SWT.DROP_DOWN;
			}
			MenuItem item = new MenuItem(menu, style);
			item.setData(items[j]);
			if ((style & SWT.CASCADE) == SWT.CASCADE && items[j].getData() != null) {
				Menu submenu = new Menu(shell, SWT.DROP_DOWN);
				
				// The data of each drop-down tool item that has data must be a
				// RegisteredServer.MenuKeeper; any other data throws ClassCastException.
				RegisteredServer.MenuKeeper mk = (RegisteredServer.MenuKeeper)items[j].getData();
				
				Menu dropDownMenu = mk.getMenu();
				
				if (dropDownMenu != null) {
					
					for (int m = 0; m < dropDownMenu.getItemCount(); m++) {
						MenuItem origSubItem = dropDownMenu.getItem(m);
						MenuItem subitem = new MenuItem(submenu, origSubItem.getStyle());
						subitem.setText(origSubItem.getText());
						Image img = origSubItem.getImage();
						if (img != null) {
							subitem.setImage(img);
						}
						// Each copy stores its source item so the listener below can forward the
						// selection to it.
						subitem.setData(origSubItem);
						subitem.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent event) {
								MenuItem referer = (MenuItem)event.widget.getData();
								referer.notifyListeners(SWT.Selection, null);
							}
						});
					}
				}
				item.setMenu(submenu);
			}
			Image img = items[j].getImage();
			if (img != null) {
				item.setImage(img);
			}
			item.setText(items[j].getText());
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					ToolItem referer = (ToolItem)event.widget.getData();
					referer.notifyListeners(SWT.Selection, null);
				}
			});
		}
		
		// Maps the event point from cool bar coordinates to display coordinates, which is where
		// pop-up locations are given.
		Point pt = e.display.map(coolbar, null, e.x, e.y);
		
		menu.setLocation(pt);
		menu.setVisible(true);
	}
}
