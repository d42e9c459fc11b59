package pl.com.quasavan.logic.server;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.xml.sax.Attributes;
import pl.com.quasavan.logic.DeviceId;
import pl.com.quasavan.logic.DeviceViewSettings;
import pl.com.quasavan.logic.analyser.SimpleALThread;
import pl.com.quasavan.logic.command.CommandClient;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.LogDisplayer;
import pl.com.quasavan.visual.device.status.DeviceStatusLogic;
import pl.com.quasavan.visual.wizard.device.AddNewDeviceWizard;
import pl.com.quasavan.visual.wizard.schema.AddNewSchemaWizard;

@XmlRootElement
public class RegisteredServer  {

	// *** CONFIGURATION DATA

	private String name;

	private int analyserPort;

	private String defCmdConnector;

	private int defCmdTimeout;

	// *** RUNTIME DATA

	private CommandClient cmdClient;
	private int addDeviceSQ;
	private int addSchemaSQ;
	private SimpleALThread analyserThread;
	private DeviceViewSettings deviceViewSettings;
	public DeviceStatusLogic deviceStatusLogic;
	private Map<DeviceId, VirtualTableEntry> mapDev;
	private Map<DeviceId, VirtualTableEntry> mapDevNew;
	public Map<String, TableItem> mapSchemas;
	private Map<String, TableItem> mapSchemasNew;
	/**
	 * These are lookup indexes over the same entries. Keys are non-empty column values, and the
	 * first entry for a value wins.
	 */
	private Map<String, VirtualTableEntry> mapDevByPhoneNo;
	private Map<String, VirtualTableEntry> mapDevByXMLName;
	private Map<String, VirtualTableEntry> mapDevByCIDName;
	private Map<String, VirtualTableEntry> mapDevBySIAName;
	private String currentSchema;
	private TreeItem item;
	private Table schemasTable;
	private AddNewSchemaWizard addSchemaWizard;
	Table allDevicesTable;
	private CTabItem devicesTabItem = null;
	private TableColumn deviceXmlNameTableColumn;
	private TableColumn deviceCidNameTableColumn;
	private TableColumn deviceSiaNameTableColumn;
	private AddNewDeviceWizard addDeviceWizard;
	/**
	 * The first virtualListOfDevicesIndex slots are live, and each live entry's idx equals its
	 * slot. Slots after them are spare capacity.
	 */
	private VirtualTableEntry[] virtualListOfDevices;
	private int virtualListOfDevicesIndex;
	private CTabItem ALTab = null;

	/**
	 * Obsluga notyfikacji i odp. na komendy, dla ktorych nie ma osobnej obslugi
	 * 
	 * @param attr atrybuty XML-owskie
	 * @param device - urzadzenie, ktorego dotyczy odpowiedz
	 */
	private void unkResponse(Attributes attr, String device) {
		// standardowa odpowiedz serwera
		if ((attr.getValue("status") != null) || (attr.getValue("errorCode") != null)) {
			StringBuilder response = new StringBuilder();
			response.append(Messages.getString("RegisteredServer.ServerResponseDefault"));
			for (int i = 0; i < attr.getLength(); i++) {
				// The sq attribute is left out of the text because it is passed to the log as the
				// sequence number.
				if (!"sq".equals(attr.getQName(i))) {
					String value = attr.getValue(i);
					// sprawdz czy to opis urzadzenia
					if (deviceDescriptionResponse(value)) {
						value = convertReceivedDeviceDescriptionToFullDescription(value);
					}
					response.append(" ").append(attr.getQName(i)).append("='").append(value).append("'");
				}
			}

			// A missing or non-numeric sq makes parseInt throw, and the line is then logged with
			// -1.
			try {
				LogDisplayer.addLog(name, Integer.parseInt(attr.getValue("sq")), device+";"+response.toString());
			} catch (Exception exception) {
				LogDisplayer.addLog(name, -1L, device+";"+response.toString());
			}
		}
	}

	/**
	 * Dokonuje formatowania opisu urządzenia do wersji bardziej przyjaznej dla
	 * uzytkownika, w postaci:
	 * Device: model | S/N: numer seryjny | Frm. Ver.: wersja firmware
	 *
	 * @param value - opis urzadzenia otrzymany w odp. serwera
	 */
	private String convertReceivedDeviceDescriptionToFullDescription(String value) {
		StringBuilder deviceDescription = new StringBuilder();
		String[] values = value.split(" ");
		String deviceModel = values[0];
		String deviceSerialNumber = "";
		String firmwareVersion = "";
		boolean parseResponse = false;
		// The field count decides the layout. Example: "M a 1.0 b 0x1F" has 5 fields and gives
		// "Device: M | S/N: 31 | Frm. Ver.: 1.0". Long.decode also accepts decimal serials, and a
		// non-numeric serial throws NumberFormatException out of this method.
		if (values.length == 5) {
			deviceSerialNumber = String.valueOf(Long.decode(values[4]));
			firmwareVersion = values[2];
			parseResponse = true;
		} else if (values.length == 6) {
			// With 6 fields the model takes two words.
			deviceModel = deviceModel + " " + values[1];
			deviceSerialNumber = String.valueOf(Long.decode(values[5]));
			firmwareVersion = values[3];
			parseResponse = true;
		} else if (values.length == 4) {
			deviceSerialNumber = String.valueOf(Long.decode(values[3]));
			firmwareVersion = values[1];
			parseResponse = true;
		}

		if (parseResponse) {
			deviceDescription.append("Device: ").append(deviceModel).append(" | S/N: ").append(deviceSerialNumber).append(" | Frm. Ver.: ").append(firmwareVersion);
		} else {
			// Any other field count returns the text unchanged. The status module is still told,
			// with the first field as model and an empty firmware version.
			deviceDescription = new StringBuilder(value);
		}

		// przekaz rozpoznanie urzadzenia do modułu statusu urzadzenia
		if (deviceStatusLogic != null && !deviceStatusLogic.isResponseReceived()) {
			deviceStatusLogic.deviceDescriptionReceived(deviceModel, firmwareVersion);
		}

		return deviceDescription.toString();
	}

	/**
	 * @param value - wartosc która zostala zwrocona w odp. serwera
	 * @return true jak w wartosci znaleziono wskazniki na Opis urzadzenia
	 */
	private boolean deviceDescriptionResponse(String value) {
		// Matches "sn#" in any letter case.
		return value.toLowerCase().contains("sn#");
	}

	private void removeItem(DeviceId key) {
		VirtualTableEntry entry = mapDev.get(key);
		int index = entry.getIdx();
		// Only entries inside the live part of the array (below virtualListOfDevicesIndex) are
		// removed. Any other index leaves the maps and the table untouched.
		if (index < virtualListOfDevicesIndex) {
			String[] columnValues = entry.getValues();

			// uaktualnienie indeksow map (np. po kluczu nr telefonu)
			if (columnValues[2].length() > 0) {
				mapDevByPhoneNo.remove(columnValues[2]);
			}

			if (deviceXmlNameTableColumn != null) {
				int idx = allDevicesTable.indexOf(deviceXmlNameTableColumn);
				// A name key is removed only when it points at this entry. tableItemSet keeps the
				// first entry for each name, so a later entry with the same name never owns the
				// key.
				if (mapDevByXMLName.get(columnValues[idx]) == entry) {
					mapDevByXMLName.remove(columnValues[idx]);
				}
			}
			if (deviceCidNameTableColumn != null) {
				int idx = allDevicesTable.indexOf(deviceCidNameTableColumn);
				if (mapDevByCIDName.get(columnValues[idx]) == entry) {
					mapDevByCIDName.remove(columnValues[idx]);
				}
			}
			if (deviceSiaNameTableColumn != null) {
				int idx = allDevicesTable.indexOf(deviceSiaNameTableColumn);
				if (mapDevBySIAName.get(columnValues[idx]) == entry) {
					mapDevBySIAName.remove(columnValues[idx]);
				}
			}
			// wyjecie z tabeli
			if (index != virtualListOfDevicesIndex - 1) {
				// Copies into a new array of the same capacity and shifts later entries left by
				// one. Example: with 5 live entries and index 2, slots 0-1 are copied, then old
				// slots 3-4 go to 2-3.
				VirtualTableEntry[] tmp = this.createVirtualListOfDevices(virtualListOfDevices.length);
				if (index == 0) {
					System.arraycopy(virtualListOfDevices, 1, tmp, 0, virtualListOfDevicesIndex - 1);
				} else {
					System.arraycopy(virtualListOfDevices, 0, tmp, 0, index);
					System.arraycopy(virtualListOfDevices, index + 1, tmp, index, virtualListOfDevicesIndex - 1 - index);
				}
				// Shifted entries must get their idx updated to their new slot, because removeItem
				// finds a slot through getIdx.
				for (int i = index; i < virtualListOfDevicesIndex - 1; i++) {
					tmp[i].setIdx(i);
				}
				virtualListOfDevices = tmp;
			}

			// korektuj wielkosc tabeli
			this.virtualListOfDevicesIndex = this.virtualListOfDevicesIndex - 1;
			// powiadom GUI o ilosci elementow
			allDevicesTable.setItemCount(this.virtualListOfDevicesIndex);
			// Rows have shifted, so the virtual table must request every row again.
			allDevicesTable.clearAll();
		}
	}

	private void removeSchemasItem(Map<String, TableItem> mapDev, String key) {
		TableItem item = mapDev.get(key);
		schemasTable.remove(schemasTable.indexOf(item));
		// When the removal leaves nothing selected, the schema tab items are disabled.
		if (schemasTable.getSelectionCount() == 0) {
			this.disableSchemaTabItems();
		}
	}


	/**
	 * Put-if-absent: the first item for a schema name is kept in both maps.
	 */
	private void SchemaTableItemSet(TableItem item) {
		if (mapSchemas.get(item.getText(0)) == null)
			mapSchemas.put(item.getText(0), item);
		if (mapSchemasNew.get(item.getText(0)) == null)
			mapSchemasNew.put(item.getText(0), item);
	}

	private void tableItemSet(VirtualTableEntry entry) {

		String[] columnValues = entry.getValues();

		// uaktualnienie indeksow map
		DeviceId deviceId = null;
		// Columns 0 and 1 form the device key. If no DeviceId results, the entry is indexed
		// nowhere.
		deviceId = DeviceId.fromString(columnValues[1],columnValues[0]);

		if (deviceId == null) {
			return;
		}

		// The first entry for a device key wins, and a later duplicate is not indexed.
		if (mapDev.get(deviceId) == null)
			mapDev.put(deviceId, entry);
		if (mapDevNew.get(deviceId) == null)
			mapDevNew.put(deviceId, entry);

		// Column 2 holds the phone number. An empty number is not indexed.
		if (columnValues[2].length() > 0)
			if (mapDevByPhoneNo.get(columnValues[2]) == null)
				mapDevByPhoneNo.put(columnValues[2], entry);

		if (deviceXmlNameTableColumn != null) {
			// The name columns may be absent (null). When present, their position is read from the
			// table.
			int idx = allDevicesTable.indexOf(deviceXmlNameTableColumn);
			if (columnValues[idx].length() > 0) {
				if (mapDevByXMLName.get(columnValues[idx]) == null)
					mapDevByXMLName.put(columnValues[idx], entry);
			}
		}
		if (deviceCidNameTableColumn != null) {
			int idx = allDevicesTable.indexOf(deviceCidNameTableColumn);
			if (columnValues[idx].length() > 0) {
				if (mapDevByCIDName.get(columnValues[idx]) == null)
					mapDevByCIDName.put(columnValues[idx], entry);
			}
		}
		if (deviceSiaNameTableColumn != null) {
			int idx = allDevicesTable.indexOf(deviceSiaNameTableColumn);
			if (columnValues[idx].length() > 0) {
				if (mapDevBySIAName.get(columnValues[idx]) == null)
					mapDevBySIAName.put(columnValues[idx], entry);
			}
		}
	}

	/**
	 * Wywoluje dodawanie nowego urzadzenia (wysyla polecenie)
	 * 
	 * @param type - typ (model) urzadzenia (w wersji stringa)
	 * @param sn - numer fizyczny (SN) urzadzenia (w formie stringa)
	 * @param phone - numer telefonu podpietego do urzadzenia
	 * @param schema - nazwa schematu przypisanego do urzadzenia
	 * @param key - opcjonalny parametr definiujacy klucz do autoryzacji komendy od
	 *            strony urzadzenia
	 * @param SMSkey - opcjonalny parametr definiujacy klucz SMS urzadzenia
	 */
	public void sendCommandAddDevice(String type, String sn, String phone, String schema, String key, String SMSkey,
			String ac, String desc, String xmlname, String sianame, String sialine, String cidname, String cidline,
			String dtmf, String dtmf_obj) {

		// Locking cmdClient keeps other senders from running between reading the sequence number
		// and sending, so the logged number belongs to this command.
		synchronized (cmdClient) {
			addDeviceSQ = cmdClient.getLastCMDSQ();
			// Names and values are parallel arrays. When key, SMSkey or ac is null, its name slot
			// is null too, and both arrays keep the same length and order.
			cmdClient.sendMessage(
					new String[] { "command", "type", "sn", "phone", "schema", key != null ? "key" : null, SMSkey != null ? "SMSkey" : null, ac != null ? "ac" : null, "description", "XMLObjectName", "SIAName", "SIALine", "CIDName", "CIDLine", "DataDecode", "DataObjNum" },
					new String[] { "addDevice", type, sn, phone, schema, key, SMSkey, ac, desc, xmlname, sianame, sialine, cidname, cidline, dtmf, dtmf_obj },
					false);
		}
		LogDisplayer.addLog(name, addDeviceSQ, Messages.getString("RegisteredServer.AddDeviceLog").replaceAll("\\{0}", type).replaceAll("\\{1}", sn));
	}


	public void sendCommandEditDevice(String type, String sn, String phone, String schema, String key, String SMSkey,
			String ac, String desc, String xmlname, String sianame, String sialine, String cidname, String cidline,
			String dtmf, String dtmf_obj) {

		synchronized (cmdClient) {
			// Edits record their sequence number in addDeviceSQ, like adds.
			addDeviceSQ = cmdClient.getLastCMDSQ();
			cmdClient.sendMessage(
					new String[] { "command", "type", "sn", "phone", "schema", key != null ? "key" : null, SMSkey != null ? "SMSkey" : null, ac != null ? "ac" : null, "description", "XMLObjectName", "SIAName", "SIALine", "CIDName", "CIDLine", "DataDecode", "DataObjNum" },
					new String[] { "editDevice", type, sn, phone, schema, key, SMSkey, ac, desc, xmlname, sianame, sialine, cidname, cidline, dtmf, dtmf_obj },
					true);
		}
		LogDisplayer.addLog(name, addDeviceSQ, Messages.getString("RegisteredServer.EditDeviceLog").replaceAll("\\{0}", type).replaceAll("\\{1}", sn));
	}

	/**
	 * Wywoluje edycje schematu via komenda XML
	 * 
	 * @param name - nazwa schematu
	 * @param type - typ schematu = nazwa urzadzenia
	 * @param names - nazewnictwo atrybutow
	 * @param values - wartosci atrybutow
	 */
	public void sendCommandEditSchema(String name, String type, String[] names, String[] values) {

		synchronized (cmdClient) {
			addSchemaSQ = cmdClient.getLastCMDSQ();
			cmdClient.sendMessage(names, values, true);
		}
		// Here name is the schema name parameter, which hides the server name field.
		LogDisplayer.addLog(name, addSchemaSQ, Messages.getString("RegisteredServer.EditSchemaLog").replace("{0}", type).replace("{1}", name));
	}

	private void deviceAddedResp(final Attributes attributes) {
		if (addDeviceWizard != null) {
			// syncExec runs the callback on the UI thread and blocks until it finishes. The wizard
			// is checked again inside because it can be cleared before the callback runs.
			allDevicesTable.getDisplay().syncExec(new Runnable() {
				public void run() {
					if (addDeviceWizard != null) {
						addDeviceWizard.responseReceived(attributes);
					}
				}
			});
		}

		StringBuilder resp = new StringBuilder();
		for (int i = 0; i < attributes.getLength(); i++) {
			if (!"sq".equals(attributes.getQName(i))) {
				resp.append(" ").append(attributes.getQName(i)).append("='").append(attributes.getValue(i)).append("'");
			}
		}

		// Logs unless sn is exactly empty, so a missing sn still logs. A missing or non-numeric sq
		// makes parseLong throw.
		if (!"".equals(attributes.getValue("sn"))) {
			LogDisplayer.addLog(name, Long.parseLong(attributes.getValue("sq")), Messages.getString("RegisteredServer.AddEditDeviceServerResponseLog") + resp.toString());
		}
	}

	private void deviceEditQueried(final Attributes attributes) {
		if (addDeviceWizard != null) {
			allDevicesTable.getDisplay().syncExec(new Runnable() {
				public void run() {
					if (addDeviceWizard != null) {
						addDeviceWizard.deviceEditQueried(attributes);
					}
				}
			});
		}

		StringBuilder resp = new StringBuilder();
		for (int i = 0; i < attributes.getLength(); i++) {
			if (!"sq".equals(attributes.getQName(i))) {
				resp.append(" ").append(attributes.getQName(i)).append("='").append(attributes.getValue(i)).append("'");
			}
		}

		if (!"".equals(attributes.getValue("sn"))) {
			LogDisplayer.addLog(name, Long.parseLong(attributes.getValue("sq")), Messages.getString("RegisteredServer.AddEditDeviceServerResponseLog") + resp.toString());
			// This schema is remembered so that deviceEditSchemasQueried logs only the answer for
			// the device's own schema. The device query must therefore arrive first.
			currentSchema = attributes.getValue("schema");
		}
	}

	private void deviceEditSchemasQueried(final Attributes attributes, String device) {
		if (addDeviceWizard != null) {
			allDevicesTable.getDisplay().syncExec(new Runnable() {
				public void run() {
					if (addDeviceWizard != null) {
						addDeviceWizard.deviceEditSchemasQueried(attributes);
					}
				}
			});
		}

		StringBuilder resp = new StringBuilder();
		for (int i = 0; i < attributes.getLength(); i++) {
			if (!"sq".equals(attributes.getQName(i))) {
				resp.append(" ").append(attributes.getQName(i)).append("='").append(attributes.getValue(i)).append("'");
			}
		}

		// Logs only the schema that matches the one stored by deviceEditQueried, ignoring case and
		// surrounding spaces.
		if (attributes.getValue("name").trim().equalsIgnoreCase(currentSchema)) {
			LogDisplayer.addLog(name, Long.parseLong(attributes.getValue("sq")), Messages.getString("RegisteredServer.AddEditDeviceServerResponseLog") + resp.toString());
		}
	}

	private void schemaEditQueried(final Attributes attributes) {
		if (addSchemaWizard != null) {
			schemasTable.getDisplay().syncExec(new Runnable() {
				public void run() {
					if (addSchemaWizard != null) {
						addSchemaWizard.schemaEditQueried(attributes);
					}
				}
			});
		}

		StringBuilder resp = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			if (!"sq".equals(attributes.getQName(i))) {
				resp.append(" ").append(attributes.getQName(i)).append("='").append(attributes.getValue(i)).append("'");
			}
		}

		// Logs when a non-blank name is present, or when there is no name but an errorCode is
		// present.
		if (attributes.getValue("name") != null) {
			if (!attributes.getValue("name").trim().equalsIgnoreCase("")) {
				LogDisplayer.addLog(name, Long.parseLong(attributes.getValue("sq")), Messages.getString("RegisteredServer.EditSchemaServerResponseLog") + resp.toString());
			}
		} else if (attributes.getValue("errorCode") != null) {
			LogDisplayer.addLog(name, Long.parseLong(attributes.getValue("sq")), Messages.getString("RegisteredServer.EditSchemaServerResponseLog") + resp.toString());
		}
	}

	private void schemaAddedResp(final Attributes attributes) {
		if (addSchemaWizard != null) {
			schemasTable.getDisplay().syncExec(new Runnable() {
				public void run() {
					if (addSchemaWizard != null) {
						addSchemaWizard.responseReceived(attributes);
					}
				}
			});
		}

		StringBuilder resp = new StringBuilder();

		for (int i = 0; i < attributes.getLength(); i++) {
			if (!"sq".equals(attributes.getQName(i))) {
				resp.append(" ").append(attributes.getQName(i)).append("='").append(attributes.getValue(i)).append("'");
			}
		}

		if (!"".equals(attributes.getValue("name"))) {
			LogDisplayer.addLog(name, Integer.parseInt(attributes.getValue("sq")), Messages.getString("RegisteredServer.AddEditSchemaServerResponseLog") + resp.toString());
		}
	}

	/**
	 * Deaktywuje wszystkie watki komunikacyjne dla danego RServer i usuwa
	 * elementy GUI.
	 *
	 * @param bDisposeTreeItem - jak true to finalnie usuwa rowniez element drzewa (item)
	 *            zarejestrowanego serwera
	 */
	public void closeAll(boolean bDisposeTreeItem) {
		// The connection is closed before the view settings are deactivated. The view settings are
		// stopped, and the tree item disposed, only when bDisposeTreeItem is true.
		disconnect();
		deviceViewSettings.setActive(false);
		if (bDisposeTreeItem)
			deviceViewSettings.stop();
		if (analyserThread != null)
			analyserThread.stop();
		if (devicesTabItem != null && !devicesTabItem.isDisposed())
			devicesTabItem.dispose();
		if (ALTab != null && !ALTab.isDisposed())
			ALTab.dispose();
		if (bDisposeTreeItem && !item.isDisposed()) {
			item.dispose();
		}

		LogDisplayer.addLog(name, -1L, Messages.getString("RegisteredServer.ClosedConnectionsLog"));
	}

	public int getAnalyserPort() {
		return analyserPort;
	}

	public String getDefaultCommandConnector() {
		return defCmdConnector;
	}

	public int getDefaultCommandTimeout() {
		return defCmdTimeout;
	}

}
