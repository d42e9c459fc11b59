package pl.com.quasavan.logic.server;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlRootElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.xml.sax.Attributes;
import pl.com.quasavan.logic.Authenticator;
import pl.com.quasavan.logic.DeviceId;
import pl.com.quasavan.logic.DeviceViewSettings;
import pl.com.quasavan.logic.command.CommandClient;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.tools.TimeConverter;
import pl.com.quasavan.visual.LogDisplayer;
import pl.com.quasavan.visual.device.lx.LXRemoteUpdateDialog;
import pl.com.quasavan.visual.device.lx.LXSpecialUpdateInfo;
import pl.com.quasavan.visual.dialogs.AuthenticationDialog;
import pl.com.quasavan.visual.dialogs.EnterUnlockFirmwareCodeDialog;

@XmlRootElement
public class RegisteredServer {

	private RegisteredServer registeredServer;
	// informacje o aktualizacji specjalnej LX
	public LXSpecialUpdateInfo lxSpecialUpdateInfo;
	/**
	 * nazwa bazy
	 */
	private String name;

	/**
	 * tekst wskazujacy na stan polaczenia
	 */
	private String connectedInfo;

	private boolean connected;
	// flaga ustawiana na true na czas interaktywnego serwowania autentykacji
	private boolean isAuthInprogress;

	/**
	 * kanal polaczenia konfiguracyjnego
	 */
	private CommandClient cmdClient;
	/**
	 * kanal polaczenia do zapytywania o liste wszystkich urzadzen
	 */
	private CommandClient cmdClientQueryDevices;
	/**
	 * numer sekwencyjny poslanego zapytania o wersje
	 */
	private int queryVersionSQ;
	/**
	 * numer sekwencyjny poslanego zapytania o liste dostepnych grup
	 */
	private int queryALGroupsSQ;

	/**
	 * ustawienia widoku urzadzen
	 */
	private DeviceViewSettings deviceViewSettings;

	/**
	 * Obiekt dialogu aktualizacji zdalnej
	 */
	private LXRemoteUpdateDialog lxRemoteUpdateDlg;
	/**
	 * Obiekt dialogu odblokowania FRM
	 */
	public EnterUnlockFirmwareCodeDialog unlockFrmDialog;

	/**
	 * mapa obiektow devicesa do powiazywania z zapytaniem do serwera o liste
	 * urzadzen
	 */
	private Map<DeviceId, VirtualTableEntry> mapDev;
	/**
	 * mapa obiektow urzadzen odebranych w trakcie responsu listy
	 * urzadzen
	 */
	private Map<DeviceId, VirtualTableEntry> mapDevNew;
	/**
	 * liczniki urzadzen dla danego zrodla
	 */
	private Map<String, Integer> mapConnectedCounters;
	/**
	 * mapa obiektow schemas do powiazywania z zapytaniem do serwera o liste
	 * schematow
	 */
	public Map<String, TableItem> mapSchemas;
	/**
	 * mapa schematow odebranych w trakcie responsu listy
	 * schematow
	 */
	private Map<String, TableItem> mapSchemasNew;

	/**
	 * mapa urzadzen po numerze telefonu
	 */
	private Map<String, VirtualTableEntry> mapDevByPhoneNo;
	/**
	 * zmienna, ktora wyznacza ilosc dodatkowo zadeklarowanych kolumn do
	 * virtualtableentry
	 */
	private int additionalDeviceViewColumns = 0;

	private AuthenticationDialog authDlg;
	private Authenticator authenticator;
	private boolean isAuthQueryDevices = false;

	Shell shell;
	private TreeItem item;
	// schemas
	private Table schemasTable;
	// devices
	Table allDevicesTable;
	private Label allDevicesLabel;
	private TableColumn deviceAddressTableColumn;
	private TableColumn deviceLastMessageTimeTableColumn;
	private TableColumn deviceXmlNameTableColumn;
	private TableColumn deviceCidNameTableColumn;
	private TableColumn deviceCidLineTableColumn;
	private TableColumn deviceSiaNameTableColumn;
	private TableColumn deviceDtmfTableColumn;
	private TableColumn deviceDescriptionTableColumn;
	/**
	 * liczba pozycji wirtualnej listy urzadzen
	 */
	private int virtualListOfDevicesIndex;
	/**
	 * wersja serwera
	 */
	private String serverVer;
	/**
	 * ostatni czas restartu serwera
	 */
	private String serverStartup;
	/**
	 * ostatni czas serwera
	 */
	private String serverTime;
	/**
	 * zmienna wyznaczajaca tekst o stanie licencji
	 */
	private String licenseInformation;
	/**
	 * rozmiar kolejki
	 */
	private String queueSize;

	/**
	 * Dodaje pojedyncze urzadzenie do listy urzadzen
	 *
	 * @param attributes
	 *            atrybuty kodu XML
	 */
	private void addDeviceToTableResponse(final Attributes attributes) {
		if (allDevicesTable == null || allDevicesTable.isDisposed()) {
			return;
		}
		// syncExec blocks this parser thread until the UI thread has applied the record, so
		// records reach the table in arrival order.
		allDevicesTable.getDisplay().syncExec(new Runnable() {
			public void run() {
				// The table can be disposed between the check above and this runnable running on
				// the UI thread, so the check is repeated here.
				if (allDevicesTable == null || allDevicesTable.isDisposed()) {
					return;
				}

				String src = attributes.getValue("src");
				if (src != null) {
					Integer prev = 0;
					// This counts records per source ("src"). A closing record that carries src is
					// counted too.
					if (mapConnectedCounters.containsKey(src)) {
						prev = mapConnectedCounters.get(src);
						mapConnectedCounters.remove(src);
					}
					Integer r = prev + 1;
					mapConnectedCounters.put(src, r);
				}

				// An empty "type" marks the closing record of a device list response. Entries
				// still in mapDev but not received in this pass (absent from mapDevNew) are
				// removed from the table and from mapDev.
				if (attributes.getValue("type").length() == 0) {
					Iterator<DeviceId> it = mapDev.keySet().iterator();
					while (it.hasNext()) {
						DeviceId deviceId = (DeviceId) it.next();
						if (!mapDevNew.containsKey(deviceId)) {
							removeItem(deviceId);
							it.remove();
						}
					}

					StringBuilder connected = new StringBuilder();
					for (String key : mapConnectedCounters.keySet()) {
						if (connected.length() > 0) {
							connected.append("   ");
						}
						connected.append(" ").append(key).append("=").append(mapConnectedCounters.get(key));
					}
					connectedInfo = connected.toString();

					// SWT labels treat '&' as a mnemonic marker, so it is doubled after the
					// placeholders are filled to show it literally.
					allDevicesLabel.setText(Messages.getString("RegisteredServer.StatusBar")
							.replace("{0}", queueSize).replace("{1}", String.valueOf(allDevicesTable.getItemCount()))
							.replace("{2}", connectedInfo).replace("&", "&&"));
					allDevicesLabel.setToolTipText(Messages.getString("RegisteredServer.StatusBarTip")
							.replaceAll("\\{0}", TimeConverter.formatDisplayDate.format(new Date()))
							.replaceAll("\\{1}", serverVer).replaceAll("\\{2}", serverStartup)
							.replaceAll("\\{3}", serverTime).replaceAll("\\{4}", licenseInformation));
					// The closing record sets the final row count, and clearAll makes the virtual
					// table fetch every row again.
					if (virtualListOfDevicesIndex != allDevicesTable.getItemCount()) {
						allDevicesTable.setItemCount(virtualListOfDevicesIndex);
					}
					allDevicesTable.clearAll();
					queryServerLicense();
					// ustawianie pytania o aktualny stan ALa
					queryALBusy();
					// odblokowanie ustawien po zaladowaniu calej listy
					deviceViewSettings.unlock();

				} else {
					VirtualTableEntry entry = mapDev.get((DeviceId.fromXmlElement(attributes)));
					boolean added = false;
					String[] columnValues = null;
					if (entry == null) {
						// There are six fixed columns: sn, type, phone, src, connectTime and
						// schema. Optional columns are written at the index of their TableColumn
						// in the table, so each such index must be below 6 +
						// additionalDeviceViewColumns.
						columnValues = new String[6 + additionalDeviceViewColumns];
						entry = new VirtualTableEntry(virtualListOfDevicesIndex, columnValues);
						appendToVirtualTableListOfDevices(entry);
						added = true;
					} else {
						columnValues = entry.getValues();
					}
					// The previous phone number is read before the column is overwritten, so a
					// stale key in mapDevByPhoneNo can be dropped below.
					String oldPhoneNum = columnValues[2];
					// add sn
					int i = 0;
					columnValues[i++] = attributes.getValue("sn");
					// add type
					columnValues[i++] = attributes.getValue("type");
					// add phone
					columnValues[i++] = attributes.getValue("phone") == null ? "" : attributes.getValue("phone");
					// add modem
					columnValues[i++] = attributes.getValue("src") == null ? "" : attributes.getValue("src");
					// add connectime
					columnValues[i++] = attributes.getValue("connectTime") == null ? ""
							: (deviceViewSettings.isBShowGMTAsLocal()
							? TimeConverter.getLocalTimeFromGMT(attributes.getValue("connectTime"))
							: attributes.getValue("connectTime"));
					// add schema
					columnValues[i++] = attributes.getValue("schema") == null ? "" : attributes.getValue("schema");

					if (deviceAddressTableColumn != null) {
						if (attributes.getValue("srcAddr") != null) {
							columnValues[allDevicesTable.indexOf(deviceAddressTableColumn)] = attributes
									.getValue("srcAddr");
						} else {
							columnValues[allDevicesTable.indexOf(deviceAddressTableColumn)] = "";
						}
					}
					if (deviceLastMessageTimeTableColumn != null) {
						if (attributes.getValue("lastMessageTime") != null) {
							columnValues[allDevicesTable.indexOf(deviceLastMessageTimeTableColumn)] = (deviceViewSettings
									.isBShowGMTAsLocal()
									? TimeConverter.getLocalTimeFromGMT(attributes.getValue("lastMessageTime"))
									: attributes.getValue("lastMessageTime"));
						} else {
							columnValues[allDevicesTable.indexOf(deviceLastMessageTimeTableColumn)] = "";
						}
					}
					if (deviceXmlNameTableColumn != null) {
						columnValues[allDevicesTable.indexOf(deviceXmlNameTableColumn)] = attributes
								.getValue("XMLObjectName") == null ? "" : attributes.getValue("XMLObjectName");
					}
					if (deviceCidNameTableColumn != null) {
						columnValues[allDevicesTable.indexOf(deviceCidNameTableColumn)] = attributes
								.getValue("CIDName") == null ? "" : attributes.getValue("CIDName");
					}
					if (deviceCidLineTableColumn != null) {
						columnValues[allDevicesTable.indexOf(deviceCidLineTableColumn)] = attributes
								.getValue("CIDLine") == null ? "" : attributes.getValue("CIDLine");
					}
					if (deviceSiaNameTableColumn != null) {
						columnValues[allDevicesTable.indexOf(deviceSiaNameTableColumn)] = attributes
								.getValue("SIAName") == null ? "" : attributes.getValue("SIAName");
					}
					if (deviceDtmfTableColumn != null) {
						columnValues[allDevicesTable.indexOf(deviceDtmfTableColumn)] = attributes
								.getValue("DataObjNum") == null ? "" : attributes.getValue("DataObjNum");
					}
					if (deviceDescriptionTableColumn != null) {
						columnValues[allDevicesTable.indexOf(deviceDescriptionTableColumn)] = attributes
								.getValue("description") == null ? ""
								: attributes.getValue("description").replaceAll("\r\n", " ");
					}

					// The old key is removed only when it still points to this same entry. A
					// mapping that another device took over for that number is kept.
					if (oldPhoneNum != null && oldPhoneNum.trim().length() > 0
							&& !oldPhoneNum.equals(columnValues[2]) && mapDevByPhoneNo.containsKey(oldPhoneNum)
							&& mapDevByPhoneNo.get(oldPhoneNum) == entry) {
						mapDevByPhoneNo.remove(oldPhoneNum);
						// usuwany jest tylko wpis wskazujacy na ten sam obiekt
						// entry
					}

					tableItemSet(entry);
					// zwiekszaj liczbe item co 200 nowych entry
					if (added && virtualListOfDevicesIndex % 200 == 0) {
						allDevicesTable.setItemCount(virtualListOfDevicesIndex);
					}
					allDevicesLabel.setText(Messages.getString("RegisteredServer.StatusBarRefreshing")
							.replaceAll("\\{0}", queueSize).replaceAll("\\{1}", String.valueOf(virtualListOfDevicesIndex))
							.replaceAll("\\{2}", connectedInfo).replace("&", "&&"));
					allDevicesLabel.setToolTipText(Messages.getString("RegisteredServer.StatusBarTip")
							.replaceAll("\\{0}", TimeConverter.formatDisplayDate.format(new Date()))
							.replaceAll("\\{1}", serverVer).replaceAll("\\{2}", serverStartup)
							.replaceAll("\\{3}", serverTime).replaceAll("\\{4}", licenseInformation));

				}
			}
		});

	}

	/**
	 * Otwiera dialog podania kodu odblokowania firmware i po jego
	 * zatwierdzeniu uruchamia operacje zdalna
	 *
	 * @param type
	 *            typ urzadzenia
	 * @param serialNo
	 *            numer seryjny
	 * @param currentOperation
	 *            biezaca operacja
	 */
	public void handleTmpFirwareUnlock(final String type, final String serialNo, final int currentOperation) {
		// asyncExec returns at once. The remote operation starts only if the unlock dialog was
		// confirmed.
		shell.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				unlockFrmDialog = new EnterUnlockFirmwareCodeDialog(shell, registeredServer, type, serialNo,
						currentOperation);
				boolean open = unlockFrmDialog.open();
				if (open)
					lxRemoteUpdateDlg.startRemoteOperation(true);
			}
		});
	}

	/**
	 * Interaktywna autentykacja, ustawia tez flage authquerydevices
	 *
	 * @param cl
	 *            kanal polaczenia, dla ktorego wykonywana jest autentykacja
	 */
	private void handleAuth(final CommandClient cl) {
		// The flag keeps a second authentication request from opening another dialog while one is
		// shown. It is cleared only after the dialog closes.
		if (!isAuthInprogress) {
			isAuthInprogress = true;
			shell.getDisplay().asyncExec(new Runnable() {
				public void run() {
					// w tym miejscu potrzebna autentykacja
					authDlg = new AuthenticationDialog(shell, registeredServer);
					boolean authenticated = authDlg.open(cl);
					if (!authenticated)
						disconnect();
					// The sequence number is read and the command sent under the same lock, so no
					// other sender on cmdClient can take that number in between. The response is
					// matched by queryALGroupsSQ.
					synchronized (cmdClient) {
						queryALGroupsSQ = cmdClient.getLastCMDSQ();
						cmdClient.sendMessage(new String[] { "command" },
								new String[] { "getListOfAvailableGroups" });
					}
					authenticator = authDlg.getAuthenticator();
					authDlg = null;
					isAuthInprogress = false;
					// The query-devices channel is authenticated and isAuthQueryDevices set only
					// after a successful login.
					if (authenticated) {
						authenticator.initAuth(cmdClientQueryDevices);
						isAuthQueryDevices = true;
					}
					// The server version query is sent whether or not authentication succeeded.
					// Its answer is matched by queryVersionSQ.
					synchronized (cmdClient) {
						queryVersionSQ = cmdClient.getLastCMDSQ();
						cmdClient.sendMessage(new String[] { "command" }, new String[] { "getServerVersion" });
					}

				}
			});
		}

	}

	/**
	 * Dodaje pojedynczy obiekt do listy schematow
	 *
	 * @param attributes
	 * 						atrybuty
	 */
	private void addSchemaToTableResp(final Attributes attributes) {
		if (schemasTable == null || schemasTable.isDisposed()) {
			return;
		}
		schemasTable.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				if (schemasTable.isDisposed())
					return;
				// As with devices, an empty "type" closes the schema list. Schemas that were not
				// received in this pass are removed by name.
				if (attributes.getValue("type").length() == 0) {
					Iterator<String> it = mapSchemas.keySet().iterator();
					while (it.hasNext()) {
						String key = (String) it.next();
						if (!mapSchemasNew.containsKey(key)) {
							removeSchemasItem(mapSchemas, key);
							it.remove();
						}
					}
				} else {

					TableItem item = mapSchemas.get(attributes.getValue("name"));
					if (item == null) {
						item = new TableItem(schemasTable, SWT.NONE);

					}
					String desc = "";
					if (attributes.getValue("description") != null) {
						// Only '\r' is replaced, so "\r\n" becomes " \n" here. Device descriptions
						// instead replace the whole "\r\n" pair with one space.
						desc = attributes.getValue("description").replaceAll("\r", " ");
					}
					item.setText(new String[] { attributes.getValue("name"), attributes.getValue("type"),
							attributes.getValue("netTimeout1"), attributes.getValue("netTimeout2"),
							attributes.getValue("smsTimeout"), desc });
					SchemaTableItemSet(item);
				}
			}

		});

	}

	/**
	 * Obsluguje odpowiedz serwera na sprawdzenie modemu przy aktualizacji
	 * firmware
	 * @param attributes atrybuty odpowiedzi
	 * @param device nazwa urzadzenia
	 * @param makeUpdateCheckVersion czy po udanym sprawdzeniu modemu sprawdzic wersje firmware
	 */
	private void updateFirmwareResponseWithSpecifiedModem(Attributes attributes, String device,
														  boolean makeUpdateCheckVersion) {
		// Only responses carrying status or errorCode are handled. Others are not logged and do
		// not release a waiting update thread.
		if (attributes.getValue("status") != null || attributes.getValue("errorCode") != null) {
			StringBuilder response = new StringBuilder();
			response.append(Messages.getString("RegisteredServer.ServerResponseDefault"));
			boolean flag = false;
			for (int i = 0; i < attributes.getLength(); i++) {
				if (!"sq".equals(attributes.getQName(i))) {
					String value = attributes.getValue(i);
					response.append(" ").append(attributes.getQName(i)).append("='").append(value).append("'");
					if (attributes.getQName(i).equalsIgnoreCase("sendanycommandresult")) {
						// When the modem check passes and a version check is wanted, the next
						// device entry is only peeked. It stays queued until
						// makeSendLXRemoteUpdateQueryDevices consumes it after the version answer.
						if (value.contains(lxSpecialUpdateInfo.FIRMWARE_MODEM_TO_UPDATE)) {
							lxSpecialUpdateInfo.updateFirmwareModemCheckSuccessful = true;
							if (makeUpdateCheckVersion) {
								String[] info = lxSpecialUpdateInfo.deviceUpdateInfoList.peek();
								if (info != null)
									sendCustomMessage("DESC", info[1], info[0]);
							} else {
								makeSendLXRemoteUpdateQueryDevices(true);
							}
						} else {
							makeSendLXRemoteUpdateQueryDevices(false);
							flag = true;
						}
					} else if (value.equalsIgnoreCase("SEND NO ACK") || value.equalsIgnoreCase("NOT SEND")) {
						makeSendLXRemoteUpdateQueryDevices(false);
					}
				}
			}
			if (flag)
				response.append(" NOT UPDATABLE VERSION");
			try {
				// "sq" is left out of the logged text and used as the log id instead. A missing or
				// non-numeric sq falls back to -1.
				LogDisplayer.addLog(name, Integer.parseInt(attributes.getValue("sq")), device + ";" + response.toString());
			} catch (Exception e) {
				LogDisplayer.addLog(name, -1L, device + ";" + response.toString());
			}
		}
	}

	/**
	 * Obsluguje odpowiedz serwera na sprawdzenie wersji firmware
	 * @param attr atrybuty
	 * @param device nazwa urzadzenia
	 */
	private void updateFirmwareResponseWithSpecifiedFirmwareVersion(Attributes attr, String device) {
		if (attr.getValue("status") != null || attr.getValue("errorCode") != null) {
			StringBuilder response = new StringBuilder();
			response.append(Messages.getString("RegisteredServer.ServerResponseDefault"));
			boolean isVersionNotUpdateable = false;
			for (int i = 0; i < attr.getLength(); i++) {
				if (!"sq".equals(attr.getQName(i))) {
					String value = attr.getValue(i);
					response.append(" ").append(attr.getQName(i)).append("='").append(value).append("'");
					if (attr.getQName(i).equalsIgnoreCase("sendanycommandresult") && value.contains("v.")) {
						// The modem-check flag is reset once a version answer arrives.
						lxSpecialUpdateInfo.updateFirmwareModemCheckSuccessful = false;
						// An empty target version means every device proceeds. Otherwise a device
						// already at or above the target, or whose version cannot be parsed, is
						// not updated.
						if (!lxSpecialUpdateInfo.FIRMWARE_VERSION_TO_UPDATE.equalsIgnoreCase("")
								&& compareFirmwareVersions(value, lxSpecialUpdateInfo.FIRMWARE_VERSION_TO_UPDATE)) {
							makeSendLXRemoteUpdateQueryDevices(false);
							isVersionNotUpdateable = true;
						} else
							makeSendLXRemoteUpdateQueryDevices(true);
					} else if (value.equalsIgnoreCase("SEND NO ACK") || value.equalsIgnoreCase("NOT SEND")) {
						makeSendLXRemoteUpdateQueryDevices(false);
					}
				}
			}
			if (isVersionNotUpdateable)
				response.append(" NOT UPDATABLE VERSION");
			try {
				LogDisplayer.addLog(name, Integer.parseInt(attr.getValue("sq")), device + ";" + response.toString());
			} catch (Exception e) {
				LogDisplayer.addLog(name, -1L, device + ";" + response.toString());
			}
		}
	}

	/**
	 * Ustawia decyzje dla oczekujacego watku aktualizacji i wysyla zapytanie
	 * dla nastepnego urzadzenia z kolejki
	 * @param proceed czy kontynuowac aktualizacje
	 */
	private void makeSendLXRemoteUpdateQueryDevices(Boolean proceed) {
		try {
			// Each call takes the head of the waiting-thread queue and the head of the device
			// list. If the thread queue is empty, poll returns null. The resulting
			// NullPointerException is caught, and no next device is queried.
			lxSpecialUpdateInfo.remoteThreadUpdateQueue.poll().getGoing = proceed;
			String[] info = lxSpecialUpdateInfo.deviceUpdateInfoList.poll();
			if (info != null) {
				sendLXRemoteUpdateQueryDevices(info[1], info[0]);
			}
		} catch (NullPointerException exception) {
			exception.printStackTrace();
		}
	}

	// zwraca true, gdy wersja z val1 jest nowsza lub rowna val2 albo nie da sie jej odczytac
	private boolean compareFirmwareVersions(String val1, String val2) {
		// The dots inside the group match any character. For example, "v.2.10.3" yields "2.10.3".
		// Compared with "2.9.0", 2 equals 2 and 10 > 9, so the result is true.
		Pattern pattern = Pattern.compile("[v.](\\d+.\\d+.\\d+)");
		Matcher matcher = pattern.matcher(val1);
		if (matcher.find()) {
			String[] splitVal1 = matcher.group(1).split("\\.");
			// val2 needs at least as many dot-separated numeric parts as the matched version,
			// which is three. Otherwise indexing past its end throws.
			String[] splitVal2 = val2.split("\\.");
			for (int i = 0; i < splitVal1.length; i++) {
				if (Integer.parseInt(splitVal1[i]) > Integer.parseInt(splitVal2[i]))
					return true;
				else if (Integer.parseInt(splitVal1[i]) < Integer.parseInt(splitVal2[i]))
					return false;
			}
		}
		return true;
	}
}
