package pl.com.quasavan.logic.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.com.quasavan.logic.server.StandInConsole.listed;
import static pl.com.quasavan.logic.server.StandInConsole.m;
import static pl.com.quasavan.logic.server.StandInConsole.server;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.TypedListener;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.visual.ConsoleRun;
import pl.com.quasavan.visual.handlers.EventHandlerPauseAL;
import stubs.osm.StandInServer;

/** The status line, the IN/OUT labels, pausing events and the connectors tab, against a stand-in server. */
public class ServerStatusTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static StandInServer osm = new StandInServer(0, null, null, 0, true);
	static StandInConsole c;
	static RegisteredServer rs;

	@BeforeClass
	public static void open() throws Exception {
		c = new StandInConsole(tmp.getRoot(), server("OSM1", osm.start(), "alPort=\"0\""));
		rs = c.server("OSM1");
		// A null node key clicks only the server's row.
		c.open("OSM1", null);
	}

	@AfterClass
	public static void close() {
		c.close();
		osm.stop();
	}

	@Test
	public void devicesTabShowsStatusLineTooltipAndInOutLabels() {
		c.open("OSM1", "RegisteredServer.Devices");
		assertTrue(c.fx.pump(() -> listed(rs, "120001"), 5000));
		// Relies on child order: the IN label is followed by OUT and then by the status line.
		java.util.List<Label> labels = ConsoleRun.find(rs.allDevicesTable.getParent(), Label.class);
		int i = labels.stream().map(Label::getText).toList().indexOf(m("RegisteredServer.IN"));
		Label in = labels.get(i), out = labels.get(i + 1), status = labels.get(i + 2);
		assertEquals(m("RegisteredServer.OUT"), out.getText());
		// Splitting on placeholders keeps only the fixed text, so a message "x{0}y{1}z" gives x, y
		// and z; parts[1] plus the row count plus parts[2] is then the text around the filled
		// second placeholder.
		String[] parts = m("RegisteredServer.StatusBar").split("\\{\\d\\}");
		// The status line must show GPRS1= followed by the number of rows whose fourth column is
		// GPRS1.
		long gprs = Arrays.stream(rs.allDevicesTable.getItems()).filter(t -> t.getText(3).equals("GPRS1")).count();
		String[] tip = m("RegisteredServer.StatusBarTip").split("\\{\\d\\}");
		// The license text is filled with 1001, 50 and 200 and cut before {3}, so only its leading
		// part is compared.
		String license = m("RegisteredServer.LicenseExpireMinutesLeft").replace("{0}", "1001").replace("{1}", "50")
				.replace("{2}", "200").split("\\{3\\}")[0];
		// Matches a timestamp such as 2000-01-31 23:59:59.
		String time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
		// The fixed tooltip pieces are quoted; between them come any first value, the version
		// 1.0.0, two timestamps and the license text. DOTALL lets the wildcards cross line breaks.
		Pattern tooltip = Pattern.compile(Pattern.quote(tip[0]) + ".+" + Pattern.quote(tip[1]) + "1\\.0\\.0"
				+ Pattern.quote(tip[2]) + time + Pattern.quote(tip[3]) + time + Pattern.quote(tip[4])
				+ Pattern.quote(license) + ".*", Pattern.DOTALL);
		assertTrue(c.fx.pump(() -> status.getText().contains(parts[1] + rs.allDevicesTable.getItemCount() + parts[2])
				&& status.getText().contains("GPRS1=" + gprs) && status.getToolTipText() != null
				&& tooltip.matcher(status.getToolTipText()).matches(), 5000));
		// Compared with the display's system colours, since the labels get those exact Color
		// objects.
		assertTrue(c.fx.pump(() -> in.getBackground().equals(c.fx.display.getSystemColor(SWT.COLOR_GREEN))
				&& out.getBackground().equals(c.fx.display.getSystemColor(SWT.COLOR_RED)), 5000));
	}

	@Test
	public void pausedEventsShowInTheRowUntilResumed() {
		TreeItem row = c.fx.row("OSM1");
		// The handler built with 60 and true pauses events and the server row gains the ALPaused
		// suffix; the one built with 0 and false resumes, and the row shows only the name again.
		new EventHandlerPauseAL(rs, c.shell, c.fx.display, 60, true).doAction(0);
		assertTrue(c.fx.pump(() -> row.getText().equals("OSM1 " + m("RegisteredServer.ALPaused")), 5000));
		new EventHandlerPauseAL(rs, c.shell, c.fx.display, 0, false).doAction(0);
		assertTrue(c.fx.pump(() -> row.getText().equals("OSM1"), 5000));
	}

	@Test
	public void connectorsTabDrawsEachConnectorAndTheDropDownSetsThePeriod() throws Exception {
		c.open("OSM1", "Common.Connectors");
		Control tab = ConsoleRun.find(c.shell, CTabFolder.class).get(0).getSelection().getControl();
		assertTrue(c.fx.pump(() -> connector(tab, "GPRS1", "GPRS") != null && connector(tab, "GSM1", "GSM") != null, 5000));
		Control chart = firstChart(tab);
		// Samples every fourth pixel both ways, so a 400 by 200 area gives 5000 samples, of which
		// more than 500 must be black.
		assertTrue("black plot painted", c.fx.pump(() -> {
			ImageData shot = screen(area(chart));
			int black = 0;
			for (int x = 0; x < shot.width; x += 4)
				for (int y = 0; y < shot.height; y += 4)
					black += shot.palette.getRGB(shot.getPixel(x, y)).equals(new RGB(0, 0, 0)) ? 1 : 0;
			return black > 500;
		}, 5000));
		ToolItem period = ConsoleRun.find((Composite) tab, ToolBar.class).get(0).getItem(0);
		// The period item's first Selection listener wraps the drop-down handler, whose private
		// menu field is read by reflection.
		Object dropDown = ((TypedListener) period.getListeners(SWT.Selection)[0]).getEventListener();
		Menu menu = (Menu) field(dropDown, "menu");
		String twoSeconds = m("RegisteredServer.RefreshConnectorsEvery2Seconds");
		for (MenuItem item : menu.getItems())
			if (item.getText().equals(twoSeconds))
				item.notifyListeners(SWT.Selection, new Event());
		assertEquals(twoSeconds, period.getText());
		// Picking the entry must set both the item's text and the refresher thread's period.
		assertEquals(2, field(rs.refresherThread, "refreshSeconds"));
	}

	@Test
	public void hiddenConnectorChartsAreNotPaintedOverTheShownTab() throws Exception {
		c.open("OSM1", "Common.Connectors");
		CTabFolder folder = ConsoleRun.find(c.shell, CTabFolder.class).get(0);
		Control tab = folder.getSelection().getControl();
		assertTrue(c.fx.pump(() -> connector(tab, "GPRS1", "GPRS") != null, 5000));
		Control chart = firstChart(tab);
		// Switching to the first tab hides the connectors; redraw and update paint the window
		// before the first screenshot.
		folder.setSelection(0);
		c.fx.pump(() -> false, 300);
		c.shell.redraw();
		c.shell.update();
		ImageData before = screen(area(chart));
		rs.connectorDataReady();
		c.fx.pump(() -> false, 300);
		// Identical pixels show that connectorDataReady painted nothing over the shown tab.
		assertArrayEquals(before.data, screen(area(chart)).data);
	}

	@Test
	public void connectorsTabClosedWhileItsDataWaitsToBeDrawn() throws Exception {
		c.open("OSM1", "Common.Connectors");
		CTabFolder folder = ConsoleRun.find(c.shell, CTabFolder.class).get(0);
		assertTrue(c.fx.pump(() -> connector(folder.getSelection().getControl(), "GPRS1", "GPRS") != null, 5000));
		// connectorDataReady runs off the UI thread; the loop waits until it ends or blocks, and
		// only then is the tab disposed, so the wait has to end with the tab gone.
		Thread ready = new Thread(rs::connectorDataReady);
		ready.start();
		while (ready.isAlive() && ready.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		folder.getSelection().dispose();
		assertTrue(c.fx.pump(() -> !ready.isAlive(), 5000));
	}

	@Test
	public void chartPaintLeavesTheGcToLaterPaintListeners() {
		c.open("OSM1", "Common.Connectors");
		Control tab = ConsoleRun.find(c.shell, CTabFolder.class).get(0).getSelection().getControl();
		assertTrue(c.fx.pump(() -> connector(tab, "GPRS1", "GPRS") != null, 5000));
		Control chart = firstChart(tab);
		Boolean[] disposed = new Boolean[1];
		// Added after the chart's own listener, so it sees the GC as the chart's painting left it.
		chart.addPaintListener(e -> disposed[0] = e.gc.isDisposed());
		chart.redraw();
		assertTrue(c.fx.pump(() -> disposed[0] != null, 5000));
		assertFalse(disposed[0]);
	}

	private static Group connector(Control tab, String name, String type) {
		// The group title is the Connector message filled with name, type and the working-state
		// text.
		String title = m("SingleConnectorData.Connector").replace("{0}", name).replace("{1}", type).replace("{2}",
				m("SingleConnectorData.WorkingState"));
		return ConsoleRun.find((Composite) tab, Group.class).stream().filter(g -> g.getText().equals(title)).findFirst()
				.orElse(null);
	}

	/** The connections chart of the first connector shown. */
	private static Control firstChart(Control tab) {
		Group first = ConsoleRun.find((Composite) tab, Group.class).get(0);
		// Relies on layout: the chart is the first child of the first group's first child
		// composite.
		return ((Composite) first.getChildren()[0]).getChildren()[0];
	}

	private static Object field(Object o, String name) throws ReflectiveOperationException {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static Rectangle area(Control control) {
		// Maps the control to display coordinates and clips it to the window, so the copied area
		// lies inside the shell.
		return c.fx.display.map(control, null, new Rectangle(0, 0, control.getSize().x, control.getSize().y))
				.intersection(c.shell.getBounds());
	}

	private static ImageData screen(Rectangle area) {
		// Copies screen pixels into an image, disposes the GC and image, and returns only the
		// pixel data.
		GC gc = new GC(c.fx.display);
		Image image = new Image(c.fx.display, area.width, area.height);
		gc.copyArea(image, area.x, area.y);
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		return data;
	}
}
