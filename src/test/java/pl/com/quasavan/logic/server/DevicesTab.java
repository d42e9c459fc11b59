package pl.com.quasavan.logic.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;

import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.ConsoleFixture;
import pl.com.quasavan.visual.ConsoleRun;
import stubs.osm.StandInServer;

/**
 * Test support: the console connected to an in-process stand-in server on loopback, with the
 * server's Devices tab open in Shift mode (unknown devices shown), acting on it as a user does.
 */
public class DevicesTab {
	public final StandInServer osm = new StandInServer(0, null, null, 0, true);
	public final File config;
	public final ConsoleFixture fx;
	public final RegisteredServer rs;

	/** @param templates the servers.xml templates element, or "" */
	public DevicesTab(File dir, String templates) throws Exception {
		int port = osm.start();
		config = new File(dir, "servers.xml");
		Files.writeString(config.toPath(), "<settings><server addr=\"127.0.0.1\" name=\"OSM1\" port=\"" + port
				+ "\" alPort=\"0\" alName=\"AL\"><view-settings bShowUnknownDevices=\"true\" refereshPeriod=\"60\"/></server>"
				+ templates + "</settings>");
		fx = new ConsoleFixture(config);
		TreeItem server = fx.row("OSM1");
		fx.click(server);
		rs = fx.server("OSM1");
		((pl.com.quasavan.visual.handlers.EventHandler) server.getItem(0).getData()).doAction(SWT.SHIFT);
		fx.pump(() -> rs.allDevicesTable != null && rs.allDevicesTable.getItemCount() >= 9, 10000);
	}

	/** Selects the row with this serial number, as a click does. */
	public void select(String sn) {
		rs.allDevicesTable.setSelection(row(sn));
		rs.allDevicesTable.notifyListeners(SWT.Selection, new Event());
	}

	public TableItem row(String sn) {
		for (TableItem item : rs.allDevicesTable.getItems())
			if (item.getText(0).equals(sn))
				return item;
		return null;
	}

	public ToolItem tool(String text) {
		for (ToolItem item : ConsoleRun.find(rs.allDevicesTable.getParent(), org.eclipse.swt.widgets.ToolBar.class)
				.stream().flatMap(b -> Arrays.stream(b.getItems())).toArray(ToolItem[]::new))
			if (text.equals(item.getText()))
				return item;
		return null;
	}

	/** Presses a toolbar button, or with a path, opens its drop-down and picks the entry from the menu shown. */
	public void toolbar(String text, String... path) {
		ToolItem item = tool(text);
		Event arrow = new Event();
		arrow.detail = SWT.ARROW;
		item.notifyListeners(SWT.Selection, arrow);
		if (path.length == 0)
			return;
		RegisteredServer.MenuKeeperByType menus = (RegisteredServer.MenuKeeperByType) item.getData();
		Menu[] shown = new Menu[1];
		fx.pump(() -> {
			for (Menu menu : new Menu[] { menus.m_ag, menus.m_lx, menus.m_px, menus.m_gd })
				if (menu.isVisible())
					shown[0] = menu;
			return shown[0] != null;
		}, 2000);
		if (shown[0] == null)
			throw new AssertionError("No menu under " + text);
		shown[0].setVisible(false);
		pick(shown[0], path);
	}

	/** Picks an entry of the device table's pop-up menu, through its cascades. */
	public void popup(String... path) {
		Menu menu = rs.allDevicesTable.getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		pick(menu, path);
	}

	private void pick(Menu menu, String... path) {
		for (MenuItem item : menu.getItems())
			if (item.getText().equals(path[0])) {
				if (path.length == 1)
					item.notifyListeners(SWT.Selection, new Event());
				else
					pick(item.getMenu(), Arrays.copyOfRange(path, 1, path.length));
				return;
			}
		throw new AssertionError("No menu entry " + path[0]);
	}

	/** Runs the action on the next window that opens, once it is shown. */
	public void onDialog(Consumer<Shell> action) {
		Set<Shell> before = new HashSet<>(Arrays.asList(fx.display.getShells()));
		fx.display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell s : fx.display.getShells())
					if (!before.contains(s) && !s.isDisposed() && s.isVisible()) {
						// Not from this timer: it may run while the window is still opening.
						fx.display.asyncExec(() -> action.accept(s));
						return;
					}
				fx.display.timerExec(100, this);
			}
		});
	}

	public static void press(Shell s, String text) {
		ConsoleFixture.press(s, text);
	}

	/** The control that follows the label with this text in a window. */
	public static Control after(Shell s, String label) {
		java.util.List<Control> all = ConsoleRun.find(s, Control.class);
		for (int i = 0; i < all.size() - 1; i++)
			if (all.get(i) instanceof Label && label.equals(((Label) all.get(i)).getText()))
				return all.get(i + 1);
		throw new AssertionError("No label " + label);
	}

	/** Whether the control, on a tab of a tab folder, lies wholly in the folder's client area. */
	public static boolean shownInTab(Control c) {
		return c.getBounds().y + c.getBounds().height <= c.getParent().getParent().getClientArea().height;
	}

	private static String m(String key) {
		return Messages.getString(key);
	}

	/**
	 * The settings dialog of a GD or LX device (tag cp or lx in servers.xml), from Config → Set
	 * configuration on the pop-up menu or the toolbar: the servers.xml template applied, the APN
	 * typed, the values saved as a new template with +, then sent and read back.
	 */
	public static void templateSentAndNewTemplateSaved(File dir, String tag, String sn, String template,
			String newTemplate, String periodKey, boolean fromPopup) throws Exception {
		DevicesTab tab = new DevicesTab(dir, "<templates><" + tag + " name=\"" + template + "\"><values>"
				+ "<item name=\"SERVER\" sValue=\"10.0.0.9\" iValue=\"0\" enabled=\"true\"/>"
				+ "<item name=\"PORT\" sValue=\"7009\" iValue=\"0\" enabled=\"true\"/></values></" + tag + "></templates>");
		try {
			tab.select(sn);
			int from = tab.logSize();
			String[][] listed = new String[1][];
			boolean[] periodShown = new boolean[1];
			tab.onDialog(s -> {
				Combo templates = ConsoleRun.find(s, Combo.class).get(0);
				listed[0] = templates.getItems();
				periodShown[0] = shownInTab(after(s, m(periodKey)));
				templates.setText(template);
				((Text) after(s, m("LXSettingsDialog.APNName"))).setText("corp.apn");
				tab.onDialog(name -> {
					ConsoleRun.find(name, Text.class).get(0).setText(newTemplate);
					press(name, m("Common.OK"));
				});
				press(s, "+");
				press(s, m("Common.OK"));
			});
			if (fromPopup)
				tab.popup(m("RegisteredServer.Config"), m("RegisteredServer.SetConfig"));
			else
				tab.toolbar(m("RegisteredServer.Config"), m("RegisteredServer.SetConfig"));
			assertTrue(periodShown[0]);
			assertArrayEquals(new String[] { "", template }, listed[0]);
			assertNotNull(tab.log(from, tag + " #" + sn + ": server='10.0.0.9' port='7009' apn='corp.apn' kill='true'"));
			tab.toolbar(m("RegisteredServer.Config"), m("Dialog.GetConfig"));
			assertNotNull(tab.log(from, tag.toUpperCase() + "#" + sn + ";Server response: status='SEND' server='10.0.0.9' port='7009' apn='corp.apn'"));
			String xml = Files.readString(tab.config.toPath());
			assertTrue(xml, xml.matches("(?s).*<" + tag + " name=\"" + newTemplate + "\">.*<item name=\"APN\" sValue=\"corp.apn\" iValue=\"0\" enabled=\"true\"/>.*</" + tag + ">.*"));
		} finally {
			tab.close();
		}
	}

	public String log(int from, String text) {
		return fx.log(from, text);
	}

	public int logSize() {
		return fx.logSize();
	}

	public void close() {
		fx.close();
		osm.stop();
	}
}
