package pl.com.quasavan.logic.server;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.xml.sax.Attributes;

import pl.com.quasavan.custom.ECCommandDialog;
import pl.com.quasavan.logic.DBParameters;
import pl.com.quasavan.logic.DeviceId;
import pl.com.quasavan.logic.DeviceType;
import pl.com.quasavan.logic.DeviceViewSettings;
import pl.com.quasavan.logic.analyser.SimpleALThread;
import pl.com.quasavan.logic.command.CommandClient;
import pl.com.quasavan.logic.settings.SearchType;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.Console;
import pl.com.quasavan.visual.LogDisplayer;
import pl.com.quasavan.visual.dialogs.AddNewDeviceDialog;
import pl.com.quasavan.visual.dialogs.DeviceViewSettingsDialog;
import pl.com.quasavan.visual.dialogs.FindDeviceDialog;
import pl.com.quasavan.visual.wizard.device.AddNewDeviceWizard;

@XmlRootElement
public class RegisteredServer {

	private RegisteredServer registeredServer;

	public Display display;

	private String name;

	private CommandClient cmdClient;

	private Console cshell;

	private int queryBeforeAddDeviceSQ;
	private int querySchemasBeforeAddDeviceSQ;
	private int authSQ;

	private SimpleALThread analyserThread;
	private ECCommandDialog ecCommandDialog;

	private DeviceViewSettings deviceViewSettings;

	private Map<DeviceId, VirtualTableEntry> mapDev;

	private Map<String, VirtualTableEntry> mapDevByPhoneNo;

	private Map<String, VirtualTableEntry> mapDevByXMLName;

	private Map<String, VirtualTableEntry> mapDevByCIDName;

	private Map<String, VirtualTableEntry> mapDevBySIAName;

	private DBParameters dbParams;

	private ControlAdapter controlAllDevices;

	private ControlListener columnResizeListener;

	private boolean shiftPressed;

	Shell shell;

	private TreeItem item;

	Table allDevicesTable;

	private AddNewDeviceWizard addDeviceWizard;

	private int virtualListOfDevicesIndex;

	private CTabItem ALTab = null;

	private List alList;

	private MenuItem itemAlFreeze;

	void gdOutput(String selectedText) {
		TableItem[] items = allDevicesTable.getSelection();
		String state;
		String num;
		// The chosen menu text is mapped back to an output name and state by comparing it with the
		// localized labels. Outputs 1 and 2 accept both the Aux and the OutNGD labels, while
		// outputs 3 and 4 accept only the OutNGD labels.
		if (selectedText.equals(Messages.getString("RegisteredServer.TurnOnAuxN").replace("{0}", "1"))
				|| selectedText.equals(Messages.getString("RegisteredServer.TurnOnOutNGD").replace("{0}", "1"))) {
			state = "ON";
			num = "aux";
		} else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOnAuxN").replace("{0}", "2"))
				|| selectedText.equals(Messages.getString("RegisteredServer.TurnOnOutNGD").replace("{0}", "2"))) {
			state = "ON";
			num = "aux2";
		} else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOffAuxN").replace("{0}", "1"))
				|| selectedText.equals(Messages.getString("RegisteredServer.TurnOffOutNGD").replace("{0}", "1"))) {
			state = "OFF";
			num = "aux";
		} else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOffAuxN").replace("{0}", "2"))
				|| selectedText.equals(Messages.getString("RegisteredServer.TurnOffOutNGD").replace("{0}", "2"))) {
			state = "OFF";
			num = "aux2";
		} else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOffOutNGD").replace("{0}", "3"))) {
			state = "OFF";
			num = "aux3";
		} else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOnOutNGD").replace("{0}", "3"))) {
			state = "ON";
			num = "aux3";
		} else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOffOutNGD").replace("{0}", "4"))) {
			state = "OFF";
			num = "aux4";
		} else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOnOutNGD").replace("{0}", "4"))) {
			state = "ON";
			num = "aux4";
		} else {
			// Text that matches no output label sends nothing.
			return;
		}
		for (TableItem item : items) {
			int sq;
			// The sequence number is read and the message is sent under one lock on the client, so
			// the logged number belongs to this message even when other threads send too.
			synchronized (cmdClient) {
				sq = cmdClient.getLastCMDSQ();
				cmdClient.sendMessage(new String[] { "command", "type", "sn", "num", "state" },
						new String[] { "Output", item.getText(1), item.getText(0), num, state });
			}
			LogDisplayer.addLog(name, sq, Messages.getString("RegisteredServer.SendToServer")
					.replaceAll("\\{0}", selectedText).replaceAll("\\{1}", item.getText(1))
					.replaceAll("\\{2}", item.getText(0)));
		}
	}

	void pxInput(TableItem[] items, String selectedText) {
		// The lock state depends only on whether the label contains the localized Lock text.
		String blk = selectedText.contains(Messages.getString("RegisteredServer.Lock")) ? "ON" : "OFF";
		String num = null;
		// This takes the lowest digit from 1 to 8 that appears anywhere in the label, not the
		// first one in reading order. A label containing "3" and "1" gives "1".
		for (int i = 1; i <= 8; i++) {
			if (selectedText.contains(String.valueOf(i))) {
				num = String.valueOf(i);
				break;
			}
		}
		// Labels with no digit mean the tamper input if they are exactly the tamper labels, and
		// input "0" otherwise.
		if (num == null) {
			if (selectedText.equals(Messages.getString("RegisteredServer.LockTamper"))
					|| selectedText.equals(Messages.getString("RegisteredServer.UnlockTamper"))) {
				num = "sab";
			} else {
				num = "0";
			}
		}
		for (TableItem item : items) {
			int sq;
			synchronized (cmdClient) {
				sq = cmdClient.getLastCMDSQ();
				cmdClient.sendMessage(new String[] { "command", "type", "sn", "num", "blk" },
						new String[] { "Input", item.getText(1), item.getText(0), num, blk });
			}
			LogDisplayer.addLog(name, sq, Messages.getString("RegisteredServer.SendToServer")
					.replaceAll("\\{0}", selectedText).replaceAll("\\{1}", item.getText(1))
					.replaceAll("\\{2}", item.getText(0)));
		}
	}

	/**
	 * Wysyła pakiet inicjalizujący proces logowania
	 * 
	 * @return Prawdą, jeżeli powiodło się.
	 */
	public boolean sendInitAuthCommand(CommandClient client) {
		boolean ret;
		// authSQ is set under the same lock as the send so that the later log entry and reply
		// handling refer to this request.
		synchronized (client) {
			authSQ = client.getLastCMDSQ();
			ret = client.sendMessage(new String[] { "command", "protocol" }, new String[] { "initAuth", "chap-md5" });
		}
		LogDisplayer.addLog(name, authSQ, Messages.getString("RegisteredServer.InithAuthLog"));
		return ret;
	}

	/**
	 * Wysyła pakiet z żądaniem autoryzacji
	 * 
	 * @return Prawdą, jeżeli powiodło się.
	 */
	public boolean sendAuthCommand(CommandClient client, final String resp) {
		boolean ret;
		synchronized (client) {
			authSQ = client.getLastCMDSQ();
			ret = client.sendMessage(new String[] { "command", "protocol", "challengeResponse" },
					new String[] { "auth", "chap-md5", resp });
		}
		LogDisplayer.addLog(name, authSQ, Messages.getString("RegisteredServer.AuthLog"));
		return ret;
	}

	public void toolBarViewSettings() {
		DeviceViewSettingsDialog dlg = new DeviceViewSettingsDialog(shell, deviceViewSettings);
		if (dlg.open()) {
			// The settings are saved and the columns rebuilt before the lookup maps are emptied.
			// The maps and the row index start again from zero so that no entry points at a row of
			// the old layout before queryDevices fills them again.
			saveServersMap();
			createAddColumns(columnResizeListener);
			// This forces a resize so the new columns take their widths at once.
			if (controlAllDevices != null) {
				controlAllDevices.controlResized(null);
			}
			virtualListOfDevicesIndex = 0;
			mapDev.clear();
			mapDevByPhoneNo.clear();
			mapDevByXMLName.clear();
			mapDevByCIDName.clear();
			mapDevBySIAName.clear();
			registeredServer.queryDevices();
		}
	}

	public void toolBarRefresh() {
		registeredServer.queryDevices();
	}

	public void toolBarAddDevice() {
		addDeviceWizard = new AddNewDeviceWizard(registeredServer, null, null);
		AddNewDeviceDialog dlg = new AddNewDeviceDialog(shell, addDeviceWizard);
		AddNewDeviceDialog.setDefaultImage(ImageProducer.getImage(display, "res/add_dev_hot.png"));
		boolean sendSuccess;
		// The schema query must be sent before the dialog opens, and its sequence number is kept
		// so its reply can be matched to this wizard. The dialog opens only when the send
		// succeeded.
		synchronized (cmdClient) {
			querySchemasBeforeAddDeviceSQ = cmdClient.getLastCMDSQ();
			sendSuccess = cmdClient.sendMessage(new String[] { "command" }, new String[] { "querySchemas" });
		}
		if (sendSuccess) {
			dlg.open();
		}
		// The wizard reference is dropped and the device list is refreshed even when the dialog
		// never opened.
		addDeviceWizard = null;
		queryDevices();
	}

	public void toolBarEditDevice() {
		TableItem[] items = allDevicesTable.getSelection();
		// Each selected row opens its own dialog, one after another.
		for (TableItem item : items) {
			// An empty column 5 opens the row in the add wizard with only its serial number and
			// type. Otherwise the row is edited and its full data is queried first.
			if (item.getText(5).length() == 0) {
				addDeviceWizard = new AddNewDeviceWizard(registeredServer, item.getText(0), item.getText(1));
				AddNewDeviceDialog dlg = new AddNewDeviceDialog(shell, addDeviceWizard);
				AddNewDeviceDialog.setDefaultImage(ImageProducer.getImage(display, "res/add_dev_hot.png"));
				boolean sendSuccess;
				synchronized (cmdClient) {
					querySchemasBeforeAddDeviceSQ = cmdClient.getLastCMDSQ();
					sendSuccess = cmdClient.sendMessage(new String[] { "command" }, new String[] { "querySchemas" });
				}
				if (sendSuccess) {
					dlg.open();
				}
			} else {
				addDeviceWizard = new AddNewDeviceWizard(registeredServer, item.getText(0), item.getText(1),
						item.getText(2), item.getText(5));
				AddNewDeviceDialog dlg = new AddNewDeviceDialog(shell, addDeviceWizard);
				AddNewDeviceDialog.setDefaultImage(ImageProducer.getImage(display, "res/edit_dev_hot.png"));

				boolean sendSuccess;
				synchronized (cmdClient) {
					queryBeforeAddDeviceSQ = cmdClient.getLastCMDSQ();
					sendSuccess = cmdClient.sendMessage(new String[] { "command", "sn", "type" },
							new String[] { "queryDevicesFull", item.getText(0), item.getText(1) });
				}
				if (sendSuccess) {
					dlg.open();
				}
			}
		}
		addDeviceWizard = null;
		queryDevices();
	}

	public void toolBarDelDevice() {
		TableItem[] items = allDevicesTable.getSelection();
		if (items.length > 0) {
			String message;
			if (items.length == 1) {
				message = Messages.getString("RegisteredServer.DeleteDeviceQuestion")
						.replaceAll("\\{0}", items[0].getText(1)).replaceAll("\\{1}", items[0].getText(0));
			} else {
				message = Messages.getString("RegisteredServer.DeleteDevicesQuestion")
						.replaceAll("\\{0}", String.valueOf(items.length));
			}
			MessageDialog messageDialog = new MessageDialog(shell,
					Messages.getString("RegisteredServer.DeleteDeviceMessageDialogTitle"),
					ImageProducer.getImage(display, "res/delete_dev.png"), message, MessageDialog.QUESTION,
					new String[] { Messages.getString("IDialogConstants.YesLabel"),
							Messages.getString("IDialogConstants.NoLabel") },
					0);
			// Index 0 is the Yes button and is also the default button.
			if (messageDialog.open() == 0) {
				for (TableItem item : items) {
					int sq;
					synchronized (cmdClient) {
						sq = cmdClient.getLastCMDSQ();
						cmdClient.sendMessage(new String[] { "command", "type", "sn" },
								new String[] { "delDevice", item.getText(1), item.getText(0) });
					}
					// In this message {0} is the type and {1} is the serial number, the reverse of
					// the column order.
					LogDisplayer.addLog(name, sq,
							Messages.getString("RegisteredServer.DeleteDeviceLog")
									.replaceAll("\\{1}", item.getText(0)).replaceAll("\\{0}", item.getText(1)));
				}
				queryDevices();
			}
		}
	}

	public void toolBarFindDevice() {
		FindDeviceDialog dlg = new FindDeviceDialog(shell, deviceViewSettings);
		String val = dlg.open();
		if (val != null) {
			VirtualTableEntry entry = null;
			if (deviceViewSettings.getLastFindBy() == SearchType.BY_PN) {
				for (Map.Entry<String, VirtualTableEntry> phoneNumbersEntry : mapDevByPhoneNo.entrySet()) {
					// A phone key may list several numbers separated by commas. Each number must
					// match the whole input, ignoring case. Parts are not trimmed, so in "111,
					// 222" the second number is " 222".
					String[] phoneNumbers = phoneNumbersEntry.getKey().split(",");
					for (String num : phoneNumbers) {
						if (num.equalsIgnoreCase(val)) {
							entry = phoneNumbersEntry.getValue();
							break;
						}
					}
					if (entry != null) {
						break;
					}
				}
			} else if (deviceViewSettings.getLastFindBy() == SearchType.BY_XMLN) {
				if (mapDevByXMLName.containsKey(val)) {
					entry = mapDevByXMLName.get(val);
				}
			} else if (deviceViewSettings.getLastFindBy() == SearchType.BY_SIAN) {
				if (mapDevBySIAName.containsKey(val)) {
					entry = mapDevBySIAName.get(val);
				}
			} else if (deviceViewSettings.getLastFindBy() == SearchType.BY_CIDN) {
				if (mapDevByCIDName.containsKey(val)) {
					entry = mapDevByCIDName.get(val);
				}
			} else {
				// A plain search treats the input as a numeric id and tries it with each device
				// type in turn, taking the first type that has a device. Input that is not a
				// number matches nothing, so the not-found box is shown.
				for (DeviceType dt : DeviceType.values()) {
					try {
						DeviceId deviceId = new DeviceId(dt, Long.parseLong(val));
						if (mapDev.containsKey(deviceId)) {
							entry = mapDev.get(deviceId);
							break;
						}
					} catch (NumberFormatException ignored) {
						continue;
					}
				}
			}
			if (entry != null) {
				allDevicesTable.setSelection(entry.getIdx());
			} else {
				MessageBox messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_INFORMATION);
				messageBox.setText(Messages.getString("RegisteredServer.FindDeviceNotFoundTitle"));
				messageBox.setMessage(Messages.getString("RegisteredServer.FindDeviceNotFoundMsg"));
				messageBox.open();
			}
		}
	}

	/**
	 * Procedura wyświetlająca błąd.
	 * 
	 * @param e
	 *            Exceptionem, która spowodowała błąd.
	 */
	public void showError(Exception e) {
		// The error box is posted to the UI thread, so this can be called from any thread. The
		// exception itself is not shown; the message is always the generic database error.
		shell.getDisplay().asyncExec(new Runnable() {
			public void run() {
				MessageBox messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
				messageBox.setText(Messages.getString("Common.Error"));
				messageBox.setMessage(Messages.getString("RegisteredServer.DbError"));
				messageBox.open();
			}
		});
	}

	public DBParameters getDbParams() {
		return dbParams;
	}

	private void handleCopyListenerFromAlList() {
		String[] allSelected = alList.getSelection();
		if (allSelected.length > 0) {
			StringBuilder sb = new StringBuilder();
			StringBuilder sbRTF = new StringBuilder();
			// Each selected line goes to the clipboard twice: as plain text ending in a newline,
			// and as an RTF group ending in \par.
			for (String selection : allSelected) {
				// przygotowanie tekstu normalnego
				sb.append(selection).append("\n");
				// przygotowanie tekstu RTF
				sbRTF.append("{").append(selection).append("\\par}");
			}
			Clipboard clipboard = new Clipboard(display);
			String plainText = sb.toString();
			String rtfText = "{\\rtf1\\fmodern" + sbRTF.toString() + "}";
			TextTransfer textTransfer = TextTransfer.getInstance();
			RTFTransfer rftTransfer = RTFTransfer.getInstance();
			clipboard.setContents(new String[] { plainText, rtfText },
					new Transfer[] { textTransfer, rftTransfer });
			clipboard.dispose();
		}
	}

	private void handleCopyDataListenerFromAlList() {
		String[] allSelected = alList.getSelection();
		if (allSelected.length > 0) {
			StringBuilder sb = new StringBuilder();
			StringBuilder sbRTF = new StringBuilder();
			for (String selection : allSelected) {
				// Only the value after "D=" up to the next space is copied. For "x D=0A1B y" that
				// is "0A1B". Lines without "D=" are skipped.
				int pos = selection.indexOf("D=");
				if (pos >= 0) {
					int pos2 = selection.indexOf(" ", pos + 2);
					if (pos2 < 0) {
						pos2 = selection.length() - 1;
					}
					String s = selection.substring(pos + 2, pos2);
					// przygotowanie tekstu normalnego
					sb.append(s).append("\n");
					// przygotowanie tekstu RTF
					sbRTF.append("{").append(s).append("\\par}");
				}
			}
			// If no line held a value, the clipboard is left unchanged.
			if (sb.length() > 0) {
				Clipboard clipboard = new Clipboard(display);
				String plainText = sb.toString();
				String rtfText = "{\\rtf1\\fmodern" + sbRTF.toString() + "}";
				TextTransfer textTransfer = TextTransfer.getInstance();
				RTFTransfer rftTransfer = RTFTransfer.getInstance();
				clipboard.setContents(new String[] { plainText, rtfText },
						new Transfer[] { textTransfer, rftTransfer });
				clipboard.dispose();
			}
		}
	}

	private void handleAlFreezeUnfreeze() {
		if (analyserThread != null && itemAlFreeze != null && !itemAlFreeze.isDisposed()) {
			// After the toggle, the menu item names the opposite action, so a frozen analyser
			// offers Unfreeze.
			analyserThread.setFrozen(!analyserThread.isFrozen());
			if (analyserThread.isFrozen()) {
				itemAlFreeze.setText(Messages.getString("RegisteredServer.AnalyzerUnfreeze"));
			} else {
				itemAlFreeze.setText(Messages.getString("RegisteredServer.AnalyzerFreeze"));
			}
		}
	}

	public void restartOSMCommand() {
		synchronized (cmdClient) {
			// The restart request stores its sequence number in authSQ too.
			authSQ = cmdClient.getLastCMDSQ();
			cmdClient.sendMessage(new String[] { "command" }, new String[] { "exitOrRebootOSM" });
		}
		LogDisplayer.addLog(name, authSQ, Messages.getString("RegisteredServer.RestartLog"));
	}

	public void checkECCountersMessage(final Attributes attributes) {
		if (ecCommandDialog != null) {
			// syncExec blocks until the dialog thread has handled the counters. ecCommandDialog is
			// checked again inside because it may become null before the runnable runs.
			ecCommandDialog.getParent().getDisplay().syncExec(new Runnable() {
				public void run() {
					if (ecCommandDialog != null) {
						ecCommandDialog.dataChannelResponseReceived(attributes);
					}
				}
			});
		}
	}

	public void setShiftPressed(boolean shiftPressed) {
		this.shiftPressed = shiftPressed;
	}

	public boolean ALOpened() {
		// This is true only while both the analyser tab and its list exist and are not disposed.
		return (ALTab != null && !ALTab.isDisposed() && alList != null && !alList.isDisposed());
	}

	public void saveServersMap() {
		cshell.saveServersMap();
	}
}
