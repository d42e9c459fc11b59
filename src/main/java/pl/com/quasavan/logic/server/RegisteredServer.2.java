package pl.com.quasavan.logic.server;
import java.util.Arrays;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import pl.com.quasavan.custom.Settings;
import pl.com.quasavan.logic.DeviceId;
import pl.com.quasavan.logic.DeviceType;
import pl.com.quasavan.logic.DeviceViewSettings;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.Console;

@XmlRootElement 
public class RegisteredServer {

	DeviceType selectedType = DeviceType.UNK;
	private boolean selected_ag_remote_update = false;

	private Console cshell;

	private MenuItem itemAGRemoteUpdate;

	private DeviceViewSettings deviceViewSettings;

	private Map<DeviceId, VirtualTableEntry> mapDev;
	public Map<String, TableItem> mapSchemas;
	private Map<String, VirtualTableEntry> mapDevByPhoneNo;
	private Map<String, VirtualTableEntry> mapDevByXMLName;
	private Map<String, VirtualTableEntry> mapDevByCIDName;
	private Map<String, VirtualTableEntry> mapDevBySIAName;
	private RegisteredServer registeredServer;
	
	public void setItem(TreeItem item) {
		this.item = item;
	}

	public void setTabFolder(CTabFolder tabFolder) {
		this.tabFolder = tabFolder;
	}
	
	private int additionalDeviceViewColumns = 0;

	private int lastSchemasSortColumn;

	private boolean shiftPressed;

	/**
	 * Starts at 0, so the first click on column 0 is taken as a repeat click and sorts descending.
	 */
	private int lastSortColumn;

	private CTabFolder tabFolder = null;

	private TreeItem item;

	private Table schemasTable;

	Table allDevicesTable;
	
	private CTabItem devicesTabItem = null;

	private ToolItem autoRef;

	private ToolItem editDeviceToolbarItem;

	private ToolItem deleteDeviceToolbarItem;

	private ToolItem itemConfig;

	private ToolItem itemVersion;

	private ToolItem itemCommands;

	private ToolItem itemCustom;

	private ToolItem itemDisc;

	private ToolItem itemEmpty;

	private ToolItem itemMemoryStatus;

	private ToolItem itemSendSoftToDevice;

	private TableColumn deviceAddressTableColumn;

	private TableColumn deviceLastMessageTimeTableColumn;

	private TableColumn deviceXmlNameTableColumn;

	private TableColumn deviceCidNameTableColumn;

	private TableColumn deviceCidLineTableColumn;

	private TableColumn deviceSiaNameTableColumn;

	private TableColumn deviceDtmfTableColumn;

	private TableColumn deviceDescriptionTableColumn;

	private VirtualTableEntry[] virtualListOfDevices;

	private int virtualListOfDevicesIndex;
	
	/**
	 * Sorts the device rows by a column and reloads the table. noChange marks a refresh rather
	 * than a header click: it always takes the ascending branch, records the column and skips the
	 * selection update.
	 */
	private void sort(int column, boolean noChange) {

		// Zero or one row needs no sorting, and the lookup maps are then left untouched.
		if (allDevicesTable.getItemCount() <= 1) { return; }

		mapDev.clear();

		mapDevByPhoneNo.clear();

		mapDevByXMLName.clear();

		mapDevByCIDName.clear();

		mapDevBySIAName.clear();

		VirtualTableEntry[] data = virtualListOfDevices;

		// A second click on the same column sorts descending and resets lastSortColumn to -1, so a
		// third click sorts ascending again.
		if (lastSortColumn == column && !noChange) {

			allDevicesTable.setSortColumn(allDevicesTable.getColumn(column));
			allDevicesTable.setSortDirection(SWT.UP);

			lastSortColumn = -1;
			
			// Only the first virtualListOfDevicesIndex entries hold devices; the rest of the array
			// is left unsorted.
			Arrays.sort(data, 0, virtualListOfDevicesIndex, new RowComparatorDesc(column));

		} else {

			allDevicesTable.setSortColumn(allDevicesTable.getColumn(column));
			allDevicesTable.setSortDirection(SWT.DOWN);

			lastSortColumn = column;
			
			Arrays.sort(data, 0, virtualListOfDevicesIndex, new RowComparatorAsc(column));
		}
		// Each entry's index is rewritten to match its new position before the row is passed to
		// tableItemSet.
		for (int i = 0; i < virtualListOfDevicesIndex; i++) {
			data[i].setIdx(i);
			tableItemSet(data[i]);
		}
		allDevicesTable.clearAll();
		
		if (!noChange) {

			selectionChanged();

		}

	}

	/**
	 * Sorts the schema rows by a column, toggling direction on repeated clicks the same way as
	 * sort.
	 */
	private void sortSchemas(int column, boolean noChange) {

		if (schemasTable.getItemCount() <= 1) { return; }

		mapSchemas.clear();

		// The existing TableItems are reused and only their texts replaced, so no row is created
		// or disposed.
		TableItem[] items = schemasTable.getItems();

		String[][] data = new String[items.length][schemasTable.getColumnCount()];

		for (int i = 0; i < items.length; i++) {

			for (int j = 0; j < schemasTable.getColumnCount(); j++) {

				data[i][j] = items[i].getText(j);

			}

		}

		// Rows are always sorted ascending here; descending order comes from writing them back in
		// reverse below.
		Arrays.sort(data, new RowSchemaComparator(column));

		if (lastSchemasSortColumn == column && !noChange) {

			schemasTable.setSortColumn(schemasTable.getColumn(column));
			schemasTable.setSortDirection(SWT.UP);

			for (int i = 0, j = data.length - 1; i < data.length; i++, j--) {

				items[i].setText(data[j]);

				SchemaTableItemSet(items[i]);

			}

			lastSchemasSortColumn = -1;

		} else {

			schemasTable.setSortColumn(schemasTable.getColumn(column));
			schemasTable.setSortDirection(SWT.DOWN);

			for (int i = 0; i < data.length; i++) {

				items[i].setText(data[i]);

				SchemaTableItemSet(items[i]);

			}

			lastSchemasSortColumn = column;

		}

	}

	/**
	 * Works out the common device type of the selection and enables the toolbar items to match.
	 */
	private void selectionChanged() {

		TableItem[] items = allDevicesTable.getSelection();

		// Starts true and is cleared by any selected AG row for which Settings.isAGProto2 is
		// false. An empty selection leaves it true, but selectedType is then UNK.
		selected_ag_remote_update = true;

		DeviceType dt = DeviceType.UNK;

		DeviceType it_type;

		for (int i = 0; i < items.length; i++) {

			String item_type_str = items[i].getText(1);

			it_type = DeviceType.fromName(item_type_str);

			if (it_type == DeviceType.AG) {

				if (!Settings.isAGProto2(items[i].getText(0))) {

					selected_ag_remote_update = false;

				}

			}

			// A row whose type parses to UNK does not fix dt, so the next row's type becomes the
			// reference. Two different known types end as UNK, which disables the device actions.
			if (dt != DeviceType.UNK) {

				if (dt != it_type) {

					// mixed device types in the selection
					dt = DeviceType.UNK;

					// Rows after the break are not checked with Settings.isAGProto2; this has no
					// effect because a mixed selection disables the remote update item anyway.
					break;

				}

			} else {

				dt = it_type;

			}

		}

		selectedType = dt;

		if (selectedType == DeviceType.UNK) {

			itemCommands.setEnabled(false);

			itemCustom.setEnabled(false);

			editDeviceToolbarItem.setEnabled(false);

			deleteDeviceToolbarItem.setEnabled(false);

			itemConfig.setEnabled(false);
			itemVersion.setEnabled(false);

			itemDisc.setEnabled(false);
			itemEmpty.setEnabled(false);
			itemAGRemoteUpdate.setEnabled(false);
			
			// With shift held, sending software stays enabled even for an empty or mixed
			// selection.
			if (shiftPressed) {

				itemMemoryStatus.setEnabled(false);
				itemSendSoftToDevice.setEnabled(true);

			}

		} else {

			if (editDeviceToolbarItem != null) {
				editDeviceToolbarItem.setEnabled(true);
			}
			
			if (deleteDeviceToolbarItem != null) {
				deleteDeviceToolbarItem.setEnabled(true);
			}
			
			if (itemConfig != null) {
				itemConfig.setEnabled(true);
			}
			
			if (itemAGRemoteUpdate != null) {
				// Enabled for AT, or for AG only when every checked AG row passed
				// Settings.isAGProto2.
				itemAGRemoteUpdate.setEnabled((selectedType == DeviceType.AG && selected_ag_remote_update) || selectedType == DeviceType.AT);
			}
			
			if (itemVersion != null) {
				itemVersion.setEnabled(true);
			}
			
			if (itemCommands != null) {
				itemCommands.setEnabled(true);
			}
			
			if (itemCustom != null) {
				itemCustom.setEnabled(selectedType != DeviceType.PX);
			}
			
			if (itemDisc != null) {
				itemDisc.setEnabled(true);
			}
			
			if (itemEmpty != null) {
				itemEmpty.setEnabled(true);
			}
			
			if (shiftPressed) {
				
				if (itemMemoryStatus != null) {
					itemMemoryStatus.setEnabled(selectedType != DeviceType.PX);
				}
				
				if (itemSendSoftToDevice != null) {
					itemSendSoftToDevice.setEnabled(true);
				}
				
			}

			// Must run after the enabling above, because it overrides it: if no selected row shows
			// text in column 2 or 4, the device commands are turned off again. Edit, delete and
			// the shift-only items keep their state.
			if (!isThereIsAnyConnectedDevice()) {

				if (itemConfig != null) {
					itemConfig.setEnabled(false);
				}
				
				if (itemAGRemoteUpdate != null) {
					itemAGRemoteUpdate.setEnabled(false);
				}

				if (itemVersion != null) {
					itemVersion.setEnabled(false);
				}

				if (itemCommands != null) {
					itemCommands.setEnabled(false);
				}
				
				if (itemCustom != null) {
					itemCustom.setEnabled(false);
				}
				
				if (itemDisc != null) {
					itemDisc.setEnabled(false);
				}
				
				if (itemEmpty != null) {
					itemEmpty.setEnabled(false);
				}

			}

		}

		if (itemEmpty != null) {
			
			itemEmpty.getParent().pack();
			
		}

	}

	private boolean isThereIsAnyConnectedDevice() {

		TableItem[] items = allDevicesTable.getSelection();

		for (int i = 0; i < items.length; i++) {

			// A row counts as connected if column 4 or column 2 holds any text; an empty selection
			// gives false.
			if (items[i].getText(4).length() > 0 ||
				items[i].getText(2).length() > 0) {

				return true;

			}

		}

		return false;

	}

	public void queryDevices() {

		boolean isTabJustCreated = false;

		// A disposed tab is treated like a missing one and built again; without a tab folder
		// nothing is created and the rest is skipped.
		if (devicesTabItem == null || devicesTabItem.isDisposed()) {

			devicesTabItem = null;

			if (tabFolder != null) {

				createDeviceTab();

				isTabJustCreated = true;

			}

		}

		if (devicesTabItem != null) {

			tabFolder.setSelection(devicesTabItem);

			cshell.setSchemasActionsActive(null);
			cshell.setDevicesActionsActive(this.registeredServer);

			// A new tab passes the auto-refresh toggle state to deviceViewSettings instead of
			// sending the query command; an existing tab is refreshed with an explicit query.
			if (isTabJustCreated) {

				deviceViewSettings.setActive(autoRef.getSelection());

			} else {

				sendQueryDevicesCommand();

			}

			queryALQueueSize();

			queryServerStartupTime();
			queryServerCurrentTime();

		}

	}

	private void columnResize() {

		Rectangle area = allDevicesTable.getClientArea();

		int width = area.width - 2 * allDevicesTable.getBorderWidth() + 5;

		// One weight per possible column: six base plus eight optional makes fourteen, so a
		// fifteenth column would run past this array.
		int[] widths = new int[] {100, 50, 200, 150, 250, 100, 100, 100, 50, 100, 75, 200, 170, 250};

		int scale = 200, allColumnsWidth = 0;

		for (int i = 0; i < allDevicesTable.getColumnCount(); i++) {

			allColumnsWidth += allDevicesTable.getColumn(i).getWidth();

		}

		for (int i = 0; i < allDevicesTable.getColumnCount(); i++) {

			// Each column gets its fixed weight's share of the available width, measured against
			// the current total column width; scale cancels out. Example: width 1000,
			// allColumnsWidth 2000, weight 100 gives 200*1000*100/(200*2000) = 50. If all columns
			// are zero wide the division throws ArithmeticException.
			allDevicesTable.getColumn(i).setWidth(scale * width * widths[i] / (scale * allColumnsWidth));

		}

		allDevicesTable.redraw();

	}

	private void createAddColumns(ControlListener cl) {

		// Recounted from the settings on every call; it sizes the order array below.
		additionalDeviceViewColumns = 0;

		// Columns disposed elsewhere are forgotten here so the matching option below builds them
		// again.
		if (deviceXmlNameTableColumn != null && deviceXmlNameTableColumn.isDisposed()) { deviceXmlNameTableColumn = null; }
		if (deviceCidNameTableColumn != null && deviceCidNameTableColumn.isDisposed()) { deviceCidNameTableColumn = null; }
		if (deviceCidLineTableColumn != null && deviceCidLineTableColumn.isDisposed()) { deviceCidLineTableColumn = null; }
		if (deviceSiaNameTableColumn != null && deviceSiaNameTableColumn.isDisposed()) { deviceSiaNameTableColumn = null; }
		if (deviceDtmfTableColumn != null && deviceDtmfTableColumn.isDisposed()) { deviceDtmfTableColumn = null; }
		if (deviceDescriptionTableColumn != null && deviceDescriptionTableColumn.isDisposed()) { deviceDescriptionTableColumn = null; }
		if (deviceAddressTableColumn != null && deviceAddressTableColumn.isDisposed()) { deviceAddressTableColumn = null; }
		if (deviceLastMessageTimeTableColumn != null && deviceLastMessageTimeTableColumn.isDisposed()) { deviceLastMessageTimeTableColumn = null; }		

		if (deviceViewSettings.isBShowAddr()) {

			additionalDeviceViewColumns++;

			if (deviceAddressTableColumn == null) {

				deviceAddressTableColumn = new TableColumn(allDevicesTable, SWT.NONE);
				deviceAddressTableColumn.setText(Messages.getString("RegisteredServer.Address"));
				deviceAddressTableColumn.setToolTipText(Messages.getString("RegisteredServer.AddressTip"));
				deviceAddressTableColumn.setWidth(60);

				deviceAddressTableColumn.addListener(SWT.Selection, new Listener() {

					@Override
					public void handleEvent(Event e) {

						// The index is looked up at click time, because adding or removing
						// optional columns shifts column positions.
						sort(allDevicesTable.indexOf(deviceAddressTableColumn), false);

					}

				});
				
				deviceAddressTableColumn.addControlListener(cl);

			}

		} else {

			// Turning an option off disposes its column so the table's column count matches the
			// order array built below.
			if (deviceAddressTableColumn != null) {

				deviceAddressTableColumn.dispose();

				deviceAddressTableColumn = null;

			}

		}

		if (deviceViewSettings.isBShowLastMessageTime()) {

			additionalDeviceViewColumns++;

			if (deviceLastMessageTimeTableColumn == null) {

				deviceLastMessageTimeTableColumn = new TableColumn(allDevicesTable, SWT.NONE);
				deviceLastMessageTimeTableColumn.setText(Messages.getString("RegisteredServer.LastMessageTime"));
				deviceLastMessageTimeTableColumn.setToolTipText(Messages.getString("RegisteredServer.LastMessageTimeTip"));
				deviceLastMessageTimeTableColumn.setWidth(60);

				deviceLastMessageTimeTableColumn.addListener(SWT.Selection, new Listener() {

					@Override
					public void handleEvent(Event e) {

						sort(allDevicesTable.indexOf(deviceLastMessageTimeTableColumn), false);

					}

				});
				
				deviceLastMessageTimeTableColumn.addControlListener(cl);

			}

		} else {

			if (deviceLastMessageTimeTableColumn != null) {

				deviceLastMessageTimeTableColumn.dispose();

				deviceLastMessageTimeTableColumn = null;

			}

		}

		if (deviceViewSettings.isBShowXML()) {

			additionalDeviceViewColumns++;

			if (deviceXmlNameTableColumn == null) {

				deviceXmlNameTableColumn = new TableColumn(allDevicesTable, SWT.NONE);
				deviceXmlNameTableColumn.setText(Messages.getString("RegisteredServer.XML"));
				deviceXmlNameTableColumn.setToolTipText(Messages.getString("RegisteredServer.XMLTip"));
				deviceXmlNameTableColumn.setWidth(60);

				deviceXmlNameTableColumn.addListener(SWT.Selection, new Listener() {

					@Override
					public void handleEvent(Event e) {

						sort(allDevicesTable.indexOf(deviceXmlNameTableColumn), false);

					}

				});
				
				deviceXmlNameTableColumn.addControlListener(cl);
				
			}

		} else {

			if (deviceXmlNameTableColumn != null) {

				deviceXmlNameTableColumn.dispose();

				deviceXmlNameTableColumn = null;

			}

		}

		if (deviceViewSettings.isBShowCID()) {

			additionalDeviceViewColumns++;

			if (deviceCidNameTableColumn == null) {

				deviceCidNameTableColumn = new TableColumn(allDevicesTable, SWT.NONE);
				deviceCidNameTableColumn.setText(Messages.getString("RegisteredServer.CID"));
				deviceCidNameTableColumn.setToolTipText(Messages.getString("RegisteredServer.CIDTip"));
				deviceCidNameTableColumn.setWidth(60);

				deviceCidNameTableColumn.addListener(SWT.Selection, new Listener() {

					@Override
					public void handleEvent(Event e) {

						sort(allDevicesTable.indexOf(deviceCidNameTableColumn), false);

					}

				});
				
				deviceCidNameTableColumn.addControlListener(cl);

			}

		} else {

			if (deviceCidNameTableColumn != null) {

				deviceCidNameTableColumn.dispose();

				deviceCidNameTableColumn = null;

			}

		}

		if (deviceViewSettings.isBShowCIDLine()) {

			additionalDeviceViewColumns++;

			if (deviceCidLineTableColumn == null) {

				deviceCidLineTableColumn = new TableColumn(allDevicesTable, SWT.NONE);
				deviceCidLineTableColumn.setText(Messages.getString("RegisteredServer.CIDLine"));
				deviceCidLineTableColumn.setToolTipText(Messages.getString("RegisteredServer.CIDLineTip"));
				deviceCidLineTableColumn.setWidth(10);

				deviceCidLineTableColumn.addListener(SWT.Selection, new Listener() {

					@Override
					public void handleEvent(Event e) {

						sort(allDevicesTable.indexOf(deviceCidLineTableColumn), false);

					}

				});
				
				deviceCidLineTableColumn.addControlListener(cl);

			}

		} else {

			if (deviceCidLineTableColumn != null) {

				deviceCidLineTableColumn.dispose();

				deviceCidLineTableColumn = null;

			}

		}

		if (deviceViewSettings.isBShowSIA()) {

			additionalDeviceViewColumns++;

			if (deviceSiaNameTableColumn == null) {

				deviceSiaNameTableColumn = new TableColumn(allDevicesTable, SWT.NONE);
				deviceSiaNameTableColumn.setText(Messages.getString("RegisteredServer.SIA"));
				deviceSiaNameTableColumn.setToolTipText(Messages.getString("RegisteredServer.SIATip"));
				deviceSiaNameTableColumn.setWidth(60);

				deviceSiaNameTableColumn.addListener(SWT.Selection, new Listener() {

					@Override
					public void handleEvent(Event e) {

						sort(allDevicesTable.indexOf(deviceSiaNameTableColumn), false);

					}

				});
				
				deviceSiaNameTableColumn.addControlListener(cl);

			}

		} else {

			if (deviceSiaNameTableColumn != null) {

				deviceSiaNameTableColumn.dispose();

				deviceSiaNameTableColumn = null;

			}

		}

		if (deviceViewSettings.isBShowDTMF()) {

			additionalDeviceViewColumns++;

			if (deviceDtmfTableColumn == null) {

				deviceDtmfTableColumn = new TableColumn(allDevicesTable, SWT.NONE);
				deviceDtmfTableColumn.setText(Messages.getString("RegisteredServer.DTMF"));
				deviceDtmfTableColumn.setToolTipText(Messages.getString("RegisteredServer.DTMFTip"));
				deviceDtmfTableColumn.setWidth(60);

				deviceDtmfTableColumn.addListener(SWT.Selection, new Listener() {

					@Override
					public void handleEvent(Event e) {

						sort(allDevicesTable.indexOf(deviceDtmfTableColumn), false);

					}

				});
				
				deviceDtmfTableColumn.addControlListener(cl);

			}

		} else {

			if (deviceDtmfTableColumn != null) {

				deviceDtmfTableColumn.dispose();

				deviceDtmfTableColumn = null;

			}

		}

		if (deviceViewSettings.isBShowDesc()) {

			additionalDeviceViewColumns++;

			if (deviceDescriptionTableColumn == null) {

				deviceDescriptionTableColumn = new TableColumn(allDevicesTable, SWT.NONE);
				deviceDescriptionTableColumn.setText(Messages.getString("Common.Description"));
				deviceDescriptionTableColumn.setWidth(60);

				deviceDescriptionTableColumn.addListener(SWT.Selection, new Listener() {

					@Override
					public void handleEvent(Event e) {

						sort(allDevicesTable.indexOf(deviceDescriptionTableColumn), false);

					}

				});
				
				deviceDescriptionTableColumn.addControlListener(cl);

			}

		} else {

			if (deviceDescriptionTableColumn != null) {

				deviceDescriptionTableColumn.dispose();

				deviceDescriptionTableColumn = null;

			}

		}

		// base columns keep their positions, optional columns follow in a fixed order
		final int numColumns = 6;

		int[] order = new int[numColumns + additionalDeviceViewColumns];

		int i = 0;
		
		for (i = 0; i < numColumns; i++) {
			
			order[i] = i;
			
		}
		
		// New columns are appended at the end of the table, so their index can differ from their
		// display slot; order maps each display slot to that index.
		if (deviceAddressTableColumn != null) {
			order[i++] = allDevicesTable.indexOf(deviceAddressTableColumn);
		}

		if (deviceLastMessageTimeTableColumn != null) {
			order[i++] = allDevicesTable.indexOf(deviceLastMessageTimeTableColumn);
		}
		
		if (deviceXmlNameTableColumn != null) {
			order[i++] = allDevicesTable.indexOf(deviceXmlNameTableColumn);
		}

		if (deviceCidNameTableColumn != null) {
			order[i++] = allDevicesTable.indexOf(deviceCidNameTableColumn);
		}

		if (deviceCidLineTableColumn != null) {
			order[i++] = allDevicesTable.indexOf(deviceCidLineTableColumn);
		}

		if (deviceSiaNameTableColumn != null) {
			order[i++] = allDevicesTable.indexOf(deviceSiaNameTableColumn);
		}

		if (deviceDtmfTableColumn != null) {
			order[i++] = allDevicesTable.indexOf(deviceDtmfTableColumn);
		}

		if (deviceDescriptionTableColumn != null) {
			order[i++] = allDevicesTable.indexOf(deviceDescriptionTableColumn);
		}

		// SWT requires the order array to hold exactly one entry per table column, so the table
		// must carry the six base columns plus only the optional ones counted above; any other
		// column count makes this throw.
		allDevicesTable.setColumnOrder(order);

	}

}
