package pl.com.quasavan.logic.server;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import pl.com.quasavan.logic.DeviceId;
import pl.com.quasavan.logic.DeviceType;
import pl.com.quasavan.logic.DeviceViewSettings;
import pl.com.quasavan.logic.analyser.Displayer;
import pl.com.quasavan.logic.analyser.SimpleALThread;
import pl.com.quasavan.logic.command.CommandClient;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.Console;
import pl.obdafen.osm.console.CommandHandler;
import pl.obdafen.osm.console.CommandHandlerManager;

@XmlRootElement
public class RegisteredServer {
	private int analyserPort;
	private CommandClient cmdClient;
	private CommandClient cmdClientQueryDevices;
	private Console cshell;
	private int queryAllDevicesSQ;
	private int importExportSQ;
	private SimpleALThread analyserThread;
	private DeviceViewSettings deviceViewSettings;
	private Map<DeviceId, VirtualTableEntry> mapDevNew;
	private Map<String, Integer> mapConnectedCounters;
	private int additionalDeviceViewColumns = 0;
	private final Clipboard cb = new Clipboard(display);
	private CommandHandlerManager commandHandlerManager = new CommandHandlerManager();
	Shell shell;
	private CTabFolder tabFolder = null;
	private TreeItem item;
	private CTabItem devicesTabItem = null;
	private CTabItem ALTab = null;
	private org.eclipse.swt.widgets.List alList;
	private MenuItem itemAlFreeze;

	/**
	 * Send the command to server.
	 * 
	 * @param cmd
	 *            - 1st parameter is a name, 2nd is a value, 3rd is a name, 4th
	 *            is a value etc.
	 **/
	public boolean sendMessage(CommandHandler cmdh, String... cmd) {
		boolean bSend;
		synchronized (cmdClient) {
			// The number is read under the same lock as the send, so another sender cannot take it
			// first. The handler is registered under it before the message goes out.
			int cmdSerNo = cmdClient.getLastCMDSQ();
			String[] cmdParams = new String[cmd.length / 2];
			String[] cmdValues = new String[cmd.length / 2];
			// Arguments are read as name/value pairs, so cmd must have an even length. For
			// example, ("command","x","sn","5") gives names {command, sn} and values {x, 5}. An
			// empty cmd sends empty arrays.
			for (int i = 0, j = 0; i < cmd.length; j++) {
				cmdParams[j] = cmd[i];
				i++;
				cmdValues[j] = cmd[i];
				i++;
			}
			commandHandlerManager.register(cmdSerNo, cmdh);
			bSend = cmdClient.sendMessage(cmdParams, cmdValues);
		}
		return bSend;
	}

	public boolean sendCommandQueryDevicesImpExp() {
		boolean bSend;
		synchronized (cmdClient) {
			// This field is shared with the schema query, so the later call's number is the one
			// kept.
			importExportSQ = cmdClient.getLastCMDSQ();
			bSend = cmdClient.sendMessage(new String[] { "command" }, new String[] { "queryDevicesFull" });
		}
		return bSend;
	}

	public boolean sendCommandQuerySchemasImpExp() {
		boolean bSend;
		synchronized (cmdClient) {
			importExportSQ = cmdClient.getLastCMDSQ();
			bSend = cmdClient.sendMessage(new String[] { "command" }, new String[] { "querySchemasFull" });
		}
		return bSend;
	}

	private boolean sendQueryDevicesCommand() {
		// Without a devices tab, nothing is sent and the maps are kept.
		if (devicesTabItem != null) {
			// The maps are cleared before the query, so replies to this query start from empty
			// maps.
			mapDevNew.clear();
			mapConnectedCounters.clear();
			queryAllDevicesSQ = cmdClientQueryDevices.getLastCMDSQ();
			// The array size must match the entries filled below. For example, with a type and a
			// serial set and the phone and schema empty, count is 4 and the arrays hold 5 entries:
			// command, type, sn, getUnknown and getKnown.
			int count = 2;// get unknown + get known
			if (deviceViewSettings.getDeviceType() != DeviceType.UNK) // all
																		// without
																		// device
																		// type
				count += 1;// type
			if (deviceViewSettings.getSerial().length() > 0) // any serial
				count += 1;// sn
			if (deviceViewSettings.getPhone().length() > 0) // any phone
				count += 1;// phone
			if (deviceViewSettings.getSchema().length() > 0) // any schema
				count += 1;// schema name
			String[] names = new String[1 + count];
			String[] values = new String[1 + count];
			names[0] = "command";
			// Extra device view columns need the full query.
			if (additionalDeviceViewColumns <= 0)
				values[0] = "queryDevices";
			else
				values[0] = "queryDevicesFull";
			int counter = 1;
			if (deviceViewSettings.getDeviceType() != DeviceType.UNK) { // all
																		// without
																		// device
																		// type
				names[counter] = "type";
				values[counter] = deviceViewSettings.getDeviceType().getName();
				counter++;
			}
			if (deviceViewSettings.getSerial().length() > 0) { // any serial
				names[counter] = "sn";
				values[counter] = deviceViewSettings.getSerial();
				counter++;
			}
			if (deviceViewSettings.getPhone().length() > 0) { // any phone
				names[counter] = "phone";
				values[counter] = deviceViewSettings.getPhone();
				counter++;
			}
			if (deviceViewSettings.getSchema().length() > 0) { // any schema
				names[counter] = "schema";
				values[counter] = deviceViewSettings.getSchema();
				counter++;
			}
			names[counter] = "getUnknown";
			values[counter] = String.valueOf(deviceViewSettings.isBShowUnknownDevices());
			counter++;
			names[counter] = "getKnown";
			// The flag is inverted because the setting says which devices to hide.
			values[counter] = String.valueOf(!deviceViewSettings.isBDontShowKnownDevices());
			boolean bSend = cmdClientQueryDevices.sendMessage(names, values);
			return bSend;
		}
		return false;
	}

	public void startAL() {
		// The tab is rebuilt only when it is missing or has been closed. Otherwise the existing
		// tab is reused.
		if (ALTab == null || ALTab.isDisposed()) {
			GridData alGridData = new GridData();
			alGridData.horizontalAlignment = GridData.FILL;
			alGridData.verticalAlignment = GridData.FILL;
			alGridData.grabExcessHorizontalSpace = true;
			alGridData.grabExcessVerticalSpace = true;
			ALTab = new CTabItem(tabFolder, SWT.CLOSE);
			ALTab.setText(Messages.getString("RegisteredServer.SimpleAnalyzer"));
			ALTab.setToolTipText(Messages.getString("RegisteredServer.SimpleAnalyzerTip").replaceAll("\\{0}",
					getName()));
			ALTab.setImage(ImageProducer.getImage(shell.getDisplay(), "res/analiser.png"));
			Composite inAL = new Composite(tabFolder, SWT.NONE);
			inAL.setLayout(new GridLayout(1, false));
			alList = new org.eclipse.swt.widgets.List(inAL, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
			alList.setLayoutData(alGridData);
			// copy the selected lines to the clipboard
			alList.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					String[] selectedItems = alList.getSelection();
					StringBuilder outString = new StringBuilder();
					for (String it : selectedItems)
						outString.append(it).append("\n");
					TextTransfer textTransfer = TextTransfer.getInstance();
					cb.setContents(new Object[] { outString.toString() }, new Transfer[] { textTransfer });
				}
			});
			Menu popupMenu = new Menu(alList.getShell(), SWT.POP_UP);
			itemAlFreeze = new MenuItem(popupMenu, SWT.PUSH);
			itemAlFreeze.setText(Messages.getString("RegisteredServer.AnalyzerFreeze"));
			itemAlFreeze.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					handleAlFreezeUnfreeze();
				}

				public void widgetSelected(SelectionEvent event) {
					widgetDefaultSelected(event);
				}
			});
			// This local hides the field item, so the field is not changed here.
			MenuItem item = new MenuItem(popupMenu, SWT.PUSH);
			item.setText(Messages.getString("RegisteredServer.AnalyzerCopy"));
			item.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					handleCopyListenerFromAlList();
				}

				public void widgetSelected(SelectionEvent event) {
					widgetDefaultSelected(event);
				}
			});
			item = new MenuItem(popupMenu, SWT.PUSH);
			item.setText(Messages.getString("RegisteredServer.AnalyzerCopyData"));
			item.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					handleCopyDataListenerFromAlList();
				}

				public void widgetSelected(SelectionEvent event) {
					widgetDefaultSelected(event);
				}
			});
			item = new MenuItem(popupMenu, SWT.SEPARATOR);
			item = new MenuItem(popupMenu, SWT.PUSH);
			item.setText(Messages.getString("RegisteredServer.AnalyzerClear"));
			item.setImage(ImageProducer.getImage(shell.getDisplay(), "res/trash_can_16x16.png"));
			item.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					clearAnalyserArea();
				}

				public void widgetSelected(SelectionEvent event) {
					widgetDefaultSelected(event);
				}
			});
			// Ctrl+C copy, Ctrl+B freeze/unfreeze, Ctrl+Q copy data
			KeyListener kl = new KeyListener() {
				public void keyPressed(KeyEvent e) {
					// Default key handling is blocked on press. The shortcuts act on release.
					e.doit = false;
				}

				public void keyReleased(KeyEvent e) {
					if ((e.stateMask & SWT.CTRL) != 0) {
						if (e.keyCode == 'c' || e.keyCode == 'C') {
							handleCopyListenerFromAlList();
						} else if (e.keyCode == 'b' || e.keyCode == 'B') {
							handleAlFreezeUnfreeze();
						} else if (e.keyCode == 'q' || e.keyCode == 'Q') {
							handleCopyDataListenerFromAlList();
						}
					}
					e.doit = false;
				}
			};
			alList.addKeyListener(kl);
			// The listener is also added to the composite, so the shortcuts work when it has
			// focus.
			inAL.addKeyListener(kl);
			alList.setMenu(popupMenu);
			ALTab.setControl(inAL);
			// Closing the tab stops the analyser and clears the reference, so the next start
			// creates a new thread.
			ALTab.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					if (analyserThread != null) {
						analyserThread.stop();
						analyserThread = null;
					}
				}
			});
			if (analyserThread == null) {
				analyserThread = new SimpleALThread(this, analyserPort);
				Thread alThread = new Thread(analyserThread);
				alThread.setName("AL:" + analyserPort);
				// As a daemon, the analyser thread does not keep the application running on exit.
				alThread.setDaemon(true);
				alThread.start();
			}
		}
		// This also runs when the tab already existed. It brings the tab forward and points the
		// thread at the current list.
		if (ALTab != null && analyserThread != null) {
			tabFolder.setSelection(ALTab);
			cshell.setDevicesActionsActive(null);
			cshell.setSchemasActionsActive(null);
			analyserThread.setAnalyserList(alList);
			alList.forceFocus();
		}
	}

	private void clearAnalyserArea() {
		alList.removeAll();
		// The row counter is static on Displayer, so this resets the numbering for every analyser
		// list.
		Displayer.rownum = 1;
	}

	// ------------------------------------------------------------
	// Test command
	// ------------------------------------------------------------
	protected void sendCommandTest() {
		cmdClient.sendMessage(new String[] { "command", "type", "sn", "ttl" },
				new String[] { "resetDevice", "px", "2", "60" });
	}
}
