package pl.com.quasavan.logic.server;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import pl.com.quasavan.logic.ConnectorsChartData;
import pl.com.quasavan.logic.DBParameters;
import pl.com.quasavan.logic.DeviceId;
import pl.com.quasavan.logic.DeviceType;
import pl.com.quasavan.logic.DeviceViewSettings;
import pl.com.quasavan.logic.command.CommandClient;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.LogDisplayer;
import pl.com.quasavan.visual.dialogs.SMSSendDialog;

/**
 * Per-server state: the devices tab UI, lookup maps for the registered devices, and the command
 * connection.
 */
@XmlRootElement
public class RegisteredServer {
  public Display display;

  /**
   * Device type of the current selection, which decides the commands the popup offers. UNK hides
   * the type-specific entries.
   */
  DeviceType selectedType = DeviceType.UNK;

  /**
   * Gates the remote update entry in the popup's configuration submenu.
   */
  private boolean selected_ag_remote_update = false;

  private String name;

  private CommandClient cmdClient;

  private MenuItem itemAGRemoteUpdate;

  private ConnectorsChartData conData;

  private DeviceViewSettings deviceViewSettings;

  private Map<DeviceId, VirtualTableEntry> mapDev;

  private Map<String, VirtualTableEntry> mapDevByPhoneNo;

  private Map<String, VirtualTableEntry> mapDevByXMLName;

  private Map<String, VirtualTableEntry> mapDevByCIDName;

  private Map<String, VirtualTableEntry> mapDevBySIAName;

  /**
   * Keyed by the mode text shown in column 3. A value of "SMSC", ignoring case, paints the row
   * orange.
   */
  private Map<String, String> smsConnectors;

  private DBParameters dbParams;

  private Color colorOrange;

  private ControlAdapter controlAllDevices;

  private ControlListener columnResizeListener;

  /**
   * Read at build time for the toolbar extras, and every time the popup is shown for the memory
   * status entry.
   */
  private boolean shiftPressed;

  Shell shell;

  private CTabFolder tabFolder = null;

  private TreeItem item;

  Table allDevicesTable;

  private CTabItem devicesTabItem = null;

  private ToolBar devicesToolbar;

  private ToolItem itemConfig;

  private ToolItem itemVersion;

  private ToolItem itemCommands;

  private ToolItem itemCustom;

  private ToolItem itemDisc;

  private ToolItem itemEmpty;

  private ToolItem itemMemoryStatus;

  private ToolItem itemSendSoftToDevice;

  /**
   * Holds a dropdown menu so it can be stored as a tool item's data.
   */
  class MenuKeeper {
    Menu menu;

    MenuKeeper(Menu m) {
      menu = m;
    }

    public Menu getMenu() {
      return menu;
    }
  }

  /**
   * Tworzy widok do obsługi urządzeń (panel zakładki)
   */
  private void createDeviceTab() {
    // Needs display, shell and tabFolder set before the call; the listeners below also use
    // deviceViewSettings, smsConnectors and cmdClient. The type is reset on every rebuild, so a
    // new tab offers no type-specific commands, and with UNK the Custom entry is hidden.
    selectedType = DeviceType.UNK;
    devicesTabItem = new CTabItem(tabFolder, SWT.CLOSE);
    devicesTabItem.setText(Messages.getString("RegisteredServer.Devices")); //$NON-NLS-1$
    // The brace is escaped because replaceAll takes a regular expression. Every "{0}" in the
    // tooltip becomes the server name.
    devicesTabItem.setToolTipText(Messages.getString("RegisteredServer.DevicesTip").replaceAll("\\{0}", getName())); //$NON-NLS-1$ //$NON-NLS-2$
    devicesTabItem.setImage(ImageProducer.getImage(shell.getDisplay(), "res/devices.png")); //$NON-NLS-1$
    // Stores this server on the tab item under the key "registeredServer", so code holding only
    // the tab item can reach its owner.
    devicesTabItem.setData("registeredServer", this); //$NON-NLS-1$

    // tworzymy panel zakładki
    Composite inDevices = new Composite(tabFolder, SWT.NONE);
    GridData gridData = new GridData();
    gridData.horizontalAlignment = GridData.FILL;
    gridData.verticalAlignment = GridData.FILL;
    gridData.grabExcessHorizontalSpace = true;

    // Create a CoolBar
    CoolBar allDevicesCoolBar = new CoolBar(inDevices, SWT.NONE);
    // Create the first CoolItem
    CoolItem coolItem1 = new CoolItem(allDevicesCoolBar, SWT.DROP_DOWN);
    {
      // Create a devicesToolbar with images, put it into a cool item and
      // set the location
      devicesToolbar = new ToolBar(allDevicesCoolBar, SWT.FLAT | SWT.RIGHT | SWT.HORIZONTAL | SWT.WRAP);
      // A DROP_DOWN cool item shows a chevron when its toolbar does not fit. This listener
      // receives that selection for this toolbar.
      coolItem1.addListener(SWT.Selection, new ChevronSelectionListener(devicesToolbar, allDevicesCoolBar));
      // Inside this block, this local ToolItem shadows the TreeItem field named item.
      ToolItem item = new ToolItem(devicesToolbar, SWT.PUSH);
      {
        item.setText(Messages.getString("RegisteredServer.Settings")); //$NON-NLS-1$
        item.setImage(ImageProducer.getImage(display, "res/conf_dev.png")); //$NON-NLS-1$
        item.setDisabledImage(ImageProducer.getImage(display, "res/conf_dev_dis.png")); //$NON-NLS-1$
        item.setHotImage(ImageProducer.getImage(display, "res/conf_dev_hot.png")); //$NON-NLS-1$
        item.setToolTipText(Messages.getString("RegisteredServer.SetViewSettings")); //$NON-NLS-1$
        item.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent event) {
            toolBarViewSettings();
          }
        });
      }
      item = new ToolItem(devicesToolbar, SWT.PUSH);
      {
        item.setText(Messages.getString("RegisteredServer.Refresh")); //$NON-NLS-1$
        item.setImage(ImageProducer.getImage(display, "res/refresh_dev.png")); //$NON-NLS-1$
        item.setDisabledImage(ImageProducer.getImage(display, "res/refresh_dev_dis.png")); //$NON-NLS-1$
        item.setHotImage(ImageProducer.getImage(display, "res/refresh_dev_hot.png")); //$NON-NLS-1$
        item.setToolTipText(Messages.getString("RegisteredServer.RefreshTip")); //$NON-NLS-1$
        item.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent event) {
            toolBarRefresh();
          }
        });
      }
      // The check item starts selected. Toggling it switches deviceViewSettings on or off, and
      // closing the tab switches it off.
      autoRef = new ToolItem(devicesToolbar, SWT.CHECK);
      {
        autoRef.setText(Messages.getString("RegisteredServer.AutoRefresh")); //$NON-NLS-1$
        autoRef.setImage(ImageProducer.getImage(display, "res/arefresh_dev.png")); //$NON-NLS-1$
        autoRef.setDisabledImage(ImageProducer.getImage(display, "res/arefresh_dev_dis.png")); //$NON-NLS-1$
        autoRef.setHotImage(ImageProducer.getImage(display, "res/arefresh_dev_hot.png")); //$NON-NLS-1$
        autoRef.setToolTipText(Messages.getString("RegisteredServer.AutoRefreshTip")); //$NON-NLS-1$
        autoRef.setSelection(true);
        autoRef.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent event) {
            deviceViewSettings.setActive(((ToolItem) event.widget).getSelection());
          }
        });
      }
      new ToolItem(devicesToolbar, SWT.SEPARATOR);
      item = new ToolItem(devicesToolbar, SWT.PUSH);
      {
        item.setText(Messages.getString("RegisteredServer.Add")); //$NON-NLS-1$
        item.setImage(ImageProducer.getImage(display, "res/add_dev.png")); //$NON-NLS-1$
        item.setDisabledImage(ImageProducer.getImage(display, "res/add_dev_dis.png")); //$NON-NLS-1$
        item.setHotImage(ImageProducer.getImage(display, "res/add_dev_hot.png")); //$NON-NLS-1$
        item.setToolTipText(Messages.getString("RegisteredServer.AddDeviceTip")); //$NON-NLS-1$
        item.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent event) {
            toolBarAddDevice();
          }
        });
      }
      editDeviceToolbarItem = new ToolItem(devicesToolbar, SWT.PUSH);
      {
        editDeviceToolbarItem.setText(Messages.getString("RegisteredServer.Edit")); //$NON-NLS-1$
        editDeviceToolbarItem.setImage(ImageProducer.getImage(display, "res/edit_dev.png")); //$NON-NLS-1$
        editDeviceToolbarItem.setDisabledImage(ImageProducer.getImage(display, "res/edit_dev_dis.png")); //$NON-NLS-1$
        editDeviceToolbarItem.setHotImage(ImageProducer.getImage(display, "res/edit_dev_hot.png")); //$NON-NLS-1$
        editDeviceToolbarItem.setToolTipText(Messages.getString("RegisteredServer.EditDeviceTip")); //$NON-NLS-1$
        // Edit and delete start disabled because no row is selected when the tab is built.
        editDeviceToolbarItem.setEnabled(false);
        editDeviceToolbarItem.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent event) {
            toolBarEditDevice();
          }
        });
      }
      deleteDeviceToolbarItem = new ToolItem(devicesToolbar, SWT.PUSH);
      {
        deleteDeviceToolbarItem.setText(Messages.getString("RegisteredServer.Delete")); //$NON-NLS-1$
        deleteDeviceToolbarItem.setImage(ImageProducer.getImage(display, "res/delete_dev.png")); //$NON-NLS-1$
        deleteDeviceToolbarItem.setDisabledImage(ImageProducer.getImage(display, "res/delete_dev_dis.png")); //$NON-NLS-1$
        deleteDeviceToolbarItem.setHotImage(ImageProducer.getImage(display, "res/delete_dev_hot.png")); //$NON-NLS-1$
        deleteDeviceToolbarItem.setToolTipText(Messages.getString("RegisteredServer.DeleteDeviceTip")); //$NON-NLS-1$
        deleteDeviceToolbarItem.setEnabled(false);
        deleteDeviceToolbarItem.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent event) {
            toolBarDelDevice();
          }
        });
      }
      item = new ToolItem(devicesToolbar, SWT.PUSH);
      {
        item.setText(Messages.getString("RegisteredServer.Find")); //$NON-NLS-1$
        item.setImage(ImageProducer.getImage(display, "res/find_dev.png")); //$NON-NLS-1$
        item.setDisabledImage(ImageProducer.getImage(display, "res/find_dev_dis.png")); //$NON-NLS-1$
        item.setHotImage(ImageProducer.getImage(display, "res/find_dev_hot.png")); //$NON-NLS-1$
        item.setToolTipText(Messages.getString("RegisteredServer.FindDeviceTip")); //$NON-NLS-1$
        item.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent event) {
            toolBarFindDevice();
          }
        });
      }
      new ToolItem(devicesToolbar, SWT.SEPARATOR);
      ToolItem importExportItem = new ToolItem(devicesToolbar, SWT.DROP_DOWN);
      {
        importExportItem.setText(Messages.getString("RegisteredServer.ImportExport")); //$NON-NLS-1$
        importExportItem.setImage(ImageProducer.getImage(display, "res/ie_dev.png")); //$NON-NLS-1$
        importExportItem.setDisabledImage(ImageProducer.getImage(display, "res/ie_dev_dis.png")); //$NON-NLS-1$
        importExportItem.setHotImage(ImageProducer.getImage(display, "res/ie_dev_hot.png")); //$NON-NLS-1$
        importExportItem.setToolTipText(Messages.getString("RegisteredServer.ImportExportTip")); //$NON-NLS-1$

        DropdownSelectionListener listenerTwo = new DropdownSelectionListener(this);
        listenerTwo.add(Messages.getString("RegisteredServer.ImportFromCSV"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ie_csv_i.png")); //$NON-NLS-1$
        listenerTwo.add(Messages.getString("RegisteredServer.ImportFromXML"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ie_gprs.png")); //$NON-NLS-1$
        listenerTwo.add(Messages.getString("RegisteredServer.ExportToCSV"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ie_csv_e.png")); //$NON-NLS-1$
        listenerTwo.add(Messages.getString("RegisteredServer.ExportToXML"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ie_csv_e.png")); //$NON-NLS-1$
        importExportItem.addSelectionListener(listenerTwo);
        // The menu is kept on the tool item as a MenuKeeper, so it can be fetched from the item's
        // data later.
        importExportItem.setData(new MenuKeeper(listenerTwo.getMenu()));
      }
      // shiftPressed is read only when the tab is built. The SMS button exists only if it was true
      // at that moment; changing it later neither adds nor removes the button.
      if (shiftPressed) {
        new ToolItem(devicesToolbar, SWT.SEPARATOR);
        item = new ToolItem(devicesToolbar, SWT.PUSH);
        {
          item.setText(Messages.getString("RegisteredServer.SendSMS")); //$NON-NLS-1$
          item.setImage(ImageProducer.getImage(display, "res/sms_dev.png")); //$NON-NLS-1$
          item.setDisabledImage(ImageProducer.getImage(display, "res/sms_dev_dis.png")); //$NON-NLS-1$
          item.setHotImage(ImageProducer.getImage(display, "res/sms_dev_hot.png")); //$NON-NLS-1$
          item.setToolTipText(Messages.getString("RegisteredServer.SendSMSTip")); //$NON-NLS-1$
          item.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
              // The dialog is prefilled with the values of the previous send. Before the first
              // confirmed send, all three are null.
              SMSSendDialog dlg = new SMSSendDialog(shell, lastCon, lastPhone, lastMsg, conData);
              if (dlg.open()) {
                int sq;
                // The sequence number is read and the message sent under one lock on cmdClient.
                // Another send that locks the same client cannot come between them, and sq then
                // ties the log entry to this send.
                synchronized (cmdClient) {
                  sq = cmdClient.getLastCMDSQ();
                  // Keys and values are parallel arrays: the key at index i pairs with the value
                  // at index i. Both must keep the same length and order.
                  cmdClient.sendMessage(
                          new String[]{"command", "phone", "message", "src"},
                      new String[]{"sendSMS", dlg.phone, dlg.msg, dlg.src}); //$NON-NLS-1$ //$NON-NLS-2$
                }
                // log the sent SMS
                {
                  // "\\{0}" is a regular expression with the brace escaped. Every literal "{0}" in
                  // the message is replaced by the phone number.
                  LogDisplayer.addLog(name, sq, Messages.getString("RegisteredServer.SendSMSLog") //$NON-NLS-1$
                          .replaceAll("\\{0}", dlg.phone)); //$NON-NLS-1$
                }
                // update last params
                lastCon = dlg.src;
                lastPhone = dlg.phone;
                lastMsg = dlg.msg;
              }
            }
          });
        }
      }
    }

    // The preferred size is the toolbar's natural size plus 2 pixels of height, converted to cool
    // item size by computeSize.
    Point size = devicesToolbar.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    // Place the devicesToolbar into the cool item
    coolItem1.setPreferredSize(coolItem1.computeSize(size.x, size.y + 2));
    coolItem1.setControl(devicesToolbar);

    // Create a second CoolItem
    CoolItem coolItem2 = new CoolItem(allDevicesCoolBar, SWT.DROP_DOWN);
    // Create a second devicesToolbar, put it into the second cool item an
    // set the location
    ToolBar deviceCommandsBar = new ToolBar(allDevicesCoolBar, SWT.FLAT | SWT.RIGHT | SWT.HORIZONTAL);
    coolItem2.addListener(SWT.Selection, new ChevronSelectionListener(deviceCommandsBar, allDevicesCoolBar));
    {
      itemConfig = new ToolItem(deviceCommandsBar, SWT.DROP_DOWN);
      {
        itemConfig.setText(Messages.getString("RegisteredServer.Config")); //$NON-NLS-1$
        itemConfig.setImage(ImageProducer.getImage(display, "res/cfg_dev.png")); //$NON-NLS-1$
        itemConfig.setDisabledImage(ImageProducer.getImage(display, "res/cfg_dev_dis.png")); //$NON-NLS-1$
        itemConfig.setHotImage(ImageProducer.getImage(display, "res/cfg_dev_hot.png")); //$NON-NLS-1$
        itemConfig.setToolTipText(Messages.getString("RegisteredServer.ConfigTip")); //$NON-NLS-1$
        // The device command items start disabled for the same reason.
        itemConfig.setEnabled(false);
        DropdownSelectionListenerConfigs drpConf = new DropdownSelectionListenerConfigs(this);
        drpConf.addAG(Messages.getString("Dialog.GetConfig"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ag_get_cfg.png")); //$NON-NLS-1$
        drpConf.addAG(Messages.getString("RegisteredServer.SetConfig"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ag_set_cfg.png")); //$NON-NLS-1$
        // Kept in a field so this AG menu entry can be reached after the menu is built.
        itemAGRemoteUpdate = drpConf.addAG(Messages.getString("RegisteredServer.RemoteUpdate"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/lx_remote.png")); //$NON-NLS-1$
        drpConf.addLX(Messages.getString("Dialog.GetConfig"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ag_get_cfg.png")); //$NON-NLS-1$
        drpConf.addLX(Messages.getString("RegisteredServer.SetConfig"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ag_set_cfg.png")); //$NON-NLS-1$
        drpConf.addLX(Messages.getString("RegisteredServer.RemoteUpdate"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/lx_remote.png")); //$NON-NLS-1$
        drpConf.addGD(Messages.getString("Dialog.GetConfig"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ag_get_cfg.png")); //$NON-NLS-1$
        drpConf.addGD(Messages.getString("RegisteredServer.SetConfig"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ag_set_cfg.png")); //$NON-NLS-1$
        drpConf.addGD(Messages.getString("RegisteredServer.RemoteUpdate"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/lx_remote.png")); //$NON-NLS-1$
        drpConf.addPX(Messages.getString("Dialog.GetConfig"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ag_get_cfg.png")); //$NON-NLS-1$
        drpConf.addPX(Messages.getString("RegisteredServer.SetConfig"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ag_set_cfg.png")); //$NON-NLS-1$
        itemConfig.addSelectionListener(drpConf);
        // There is one menu per device family. PX gets only get and set configuration, with no
        // remote update.
        itemConfig.setData(
            new MenuKeeperByType(drpConf.getMenuAG(), drpConf.getMenuLX(), drpConf.getMenuPX(), drpConf.getMenuGD()));
      }
      itemVersion = new ToolItem(deviceCommandsBar, SWT.PUSH);
      {
        itemVersion.setText(Messages.getString("RegisteredServer.GetVersion")); //$NON-NLS-1$
        itemVersion.setImage(ImageProducer.getImage(display, "res/gv_dev.png")); //$NON-NLS-1$
        itemVersion.setDisabledImage(ImageProducer.getImage(display, "res/gv_dev_dis.png")); //$NON-NLS-1$
        itemVersion.setHotImage(ImageProducer.getImage(display, "res/gv_dev_hot.png")); //$NON-NLS-1$
        itemVersion.setToolTipText(Messages.getString("RegisteredServer.GetVersionTip")); //$NON-NLS-1$
        itemVersion.setEnabled(false);
        itemVersion.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent event) {
            getVersion();
          }
        });
      }
      itemCommands = new ToolItem(deviceCommandsBar, SWT.DROP_DOWN);
      {
        itemCommands.setText(Messages.getString("RegisteredServer.Commands")); //$NON-NLS-1$
        itemCommands.setImage(ImageProducer.getImage(display, "res/cmd_dev.png")); //$NON-NLS-1$
        itemCommands.setDisabledImage(ImageProducer.getImage(display, "res/cmd_dev_dis.png")); //$NON-NLS-1$
        itemCommands.setHotImage(ImageProducer.getImage(display, "res/cmd_dev_hot.png")); //$NON-NLS-1$
        itemCommands.setToolTipText(Messages.getString("RegisteredServer.CommandsTip")); //$NON-NLS-1$
        itemCommands.setEnabled(false);
        DropdownSelectionListenerCommands drpComm = new DropdownSelectionListenerCommands(this);
        drpComm.addAG(Messages.getString("RegisteredServer.SetCurrentTime"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ag_time.png")); //$NON-NLS-1$
        drpComm.addAG(Messages.getString("RegisteredServer.GetLocation"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ag_location.png")); //$NON-NLS-1$
        drpComm.addAG(Messages.getString("RegisteredServer.ResetDevice"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/reset_dev.png")); //$NON-NLS-1$
        drpComm.addLX(Messages.getString("RegisteredServer.LockZones"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/lock_dev.png"), null); //$NON-NLS-1$
        // Eight labels in a fixed order: outputs 0 to 3 on, then outputs 0 to 3 off.
        drpComm.addLX(Messages.getString("RegisteredServer.ChangeOutput"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/out_dev.png"), //$NON-NLS-1$
            new String[]{Messages.getString("RegisteredServer.TurnOnOut0LX" //$NON-NLS-1$
            ), Messages.getString("RegisteredServer.TurnOnOut1LX"), //$NON-NLS-1$
            Messages.getString("RegisteredServer.TurnOnOut2LX"), //$NON-NLS-1$
            Messages.getString("RegisteredServer.TurnOnOut3LX"), //$NON-NLS-1$
            Messages.getString("RegisteredServer.TurnOffOut0LX" //$NON-NLS-1$
            ), Messages.getString("RegisteredServer.TurnOffOut1LX"), //$NON-NLS-1$
            Messages.getString("RegisteredServer.TurnOffOut2LX"), //$NON-NLS-1$
            Messages.getString("RegisteredServer.TurnOffOut3LX")}); //$NON-NLS-1$
        drpComm.addLX(Messages.getString("RegisteredServer.GetState"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/getstate_dev.png"), null); //$NON-NLS-1$
        drpComm.addLX(Messages.getString("RegisteredServer.ATCommand"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/at_dev.png"), null); //$NON-NLS-1$
        drpComm.addLX(Messages.getString("RegisteredServer.SendRS232Data"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/send_data.png"), null); //$NON-NLS-1$
        drpComm.addLX(Messages.getString("RegisteredServer.ResetDevice"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/reset_dev.png"), null); //$NON-NLS-1$
        drpComm.addGD(Messages.getString("RegisteredServer.ChangeOutput"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/out_dev.png"), //$NON-NLS-1$
            new String[]{Messages.getString("RegisteredServer.TurnOnOutNGD").replace("{0}", "1"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.TurnOnOutNGD").replace("{0}", "2"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.TurnOnOutNGD").replace("{0}", "3"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.TurnOffOutNGD").replace("{0}", "1"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.TurnOffOutNGD").replace("{0}", "2"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.TurnOffOutNGD").replace("{0}", "3")    //$NON-NLS-1$ //$NON-NLS-2$
            });
        drpComm.addGD(Messages.getString("RegisteredServer.GetState"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/getstate_dev.png"), null); //$NON-NLS-1$
        drpComm.addGD(Messages.getString("RegisteredServer.ATCommand"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/at_dev.png"), null); //$NON-NLS-1$
        drpComm.addGD(Messages.getString("RegisteredServer.ResetDevice"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/reset_dev.png"), null); //$NON-NLS-1$
        // Twenty labels: lock all, zones 1 to 8 and tamper, then the same set for unlocking.
        drpComm.addPX(Messages.getString("RegisteredServer.LockZones"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/lock_dev.png"), //$NON-NLS-1$
            new String[]{Messages.getString("RegisteredServer.LockAll"), //$NON-NLS-1$
                Messages.getString("RegisteredServer.LockZoneN").replace("{0}", "1"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.LockZoneN").replace("{0}", "2"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.LockZoneN").replace("{0}", "3"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.LockZoneN").replace("{0}", "4"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.LockZoneN").replace("{0}", "5"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.LockZoneN").replace("{0}", "6"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.LockZoneN").replace("{0}", "7"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.LockZoneN").replace("{0}", "8"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.LockTamper"), //$NON-NLS-1$
                Messages.getString("RegisteredServer.UnlockAll"), //$NON-NLS-1$
                Messages.getString("RegisteredServer.UnlockZoneN").replace("{0}", "1"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.UnlockZoneN").replace("{0}", "2"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.UnlockZoneN").replace("{0}", "3"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.UnlockZoneN").replace("{0}", "4"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.UnlockZoneN").replace("{0}", "5"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.UnlockZoneN").replace("{0}", "6"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.UnlockZoneN").replace("{0}", "7"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.UnlockZoneN").replace("{0}", "8"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.UnlockTamper")    //$NON-NLS-1$
            });
        drpComm.addPX(Messages.getString("RegisteredServer.ChangeOutput"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/out_dev.png"), //$NON-NLS-1$
            new String[]{Messages.getString("RegisteredServer.TurnOnAuxN").replace("{0}", "1"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.TurnOnSab"), //$NON-NLS-1$
                Messages.getString("RegisteredServer.TurnOffAuxN").replace("{0}", "1"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.TurnOffSab")    //$NON-NLS-1$
            });
        drpComm.addPX(Messages.getString("RegisteredServer.GetState"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/getstate_dev.png"), null); //$NON-NLS-1$
        drpComm.addPX(Messages.getString("RegisteredServer.ATCommand"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/at_dev.png"), null); //$NON-NLS-1$
        drpComm.addPX(Messages.getString("RegisteredServer.SendRS232Data"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/send_data.png"), null); //$NON-NLS-1$
        drpComm.addPX(Messages.getString("RegisteredServer.ResetDevice"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/reset_dev.png"), null); //$NON-NLS-1$
        itemCommands.addSelectionListener(drpComm);
        itemCommands.setData(
            new MenuKeeperByType(drpComm.getMenuAG(), drpComm.getMenuLX(), drpComm.getMenuPX(), drpComm.getMenuGD()));
      }
      itemCustom = new ToolItem(deviceCommandsBar, SWT.PUSH);
      {
        itemCustom.setText(Messages.getString("RegisteredServer.Custom")); //$NON-NLS-1$
        itemCustom.setImage(ImageProducer.getImage(display, "res/cst_dev.png")); //$NON-NLS-1$
        itemCustom.setDisabledImage(ImageProducer.getImage(display, "res/cst_dev_dis.png")); //$NON-NLS-1$
        itemCustom.setHotImage(ImageProducer.getImage(display, "res/cst_dev_hot.png")); //$NON-NLS-1$
        itemCustom.setToolTipText(Messages.getString("RegisteredServer.CustomTip")); //$NON-NLS-1$
        itemCustom.setEnabled(false);
        // Both default selection and plain selection run the custom command.
        itemCustom.addSelectionListener(new SelectionListener() {
          public void widgetDefaultSelected(SelectionEvent event) {
            customCommand();
          }

          public void widgetSelected(SelectionEvent event) {
            customCommand();
          }
        });
      }
      itemDisc = new ToolItem(deviceCommandsBar, SWT.PUSH);
      {
        itemDisc.setText(Messages.getString("Common.Disconnect")); //$NON-NLS-1$
        itemDisc.setImage(ImageProducer.getImage(display, "res/disc_dev.png")); //$NON-NLS-1$
        itemDisc.setDisabledImage(ImageProducer.getImage(display, "res/disc_dev_dis.png")); //$NON-NLS-1$
        itemDisc.setHotImage(ImageProducer.getImage(display, "res/disc_dev_hot.png")); //$NON-NLS-1$
        itemDisc.setToolTipText(Messages.getString("RegisteredServer.DisconnectTip")); //$NON-NLS-1$
        itemDisc.setEnabled(false);
        itemDisc.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent event) {
            disconnectDevicesCommand();
          }
        });
      }
      itemEmpty = new ToolItem(deviceCommandsBar, SWT.PUSH);
      {
        itemEmpty.setText(Messages.getString("RegisteredServer.RemoveQueue")); //$NON-NLS-1$
        itemEmpty.setImage(ImageProducer.getImage(display, "res/rq_dev.png")); //$NON-NLS-1$
        itemEmpty.setDisabledImage(ImageProducer.getImage(display, "res/rq_dev_dis.png")); //$NON-NLS-1$
        itemEmpty.setHotImage(ImageProducer.getImage(display, "res/rq_dev_hot.png")); //$NON-NLS-1$
        itemEmpty.setToolTipText(Messages.getString("RegisteredServer.RemoveQueueTip")); //$NON-NLS-1$
        itemEmpty.setEnabled(false);
        itemEmpty.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent event) {
            purgeQueueCommand();
          }
        });
      }
      // The separator is created first so that it sits before the button. The field is then
      // reassigned and ends up holding the button.
      if (shiftPressed) {
        itemMemoryStatus = new ToolItem(deviceCommandsBar, SWT.SEPARATOR);
        {
          itemMemoryStatus = new ToolItem(deviceCommandsBar, SWT.PUSH);
          {
            itemMemoryStatus.setText(Messages.getString("RegisteredServer.GetConfigMemoryStatus")); //$NON-NLS-1$
            itemMemoryStatus.setImage(ImageProducer.getImage(display, "res/cst_dev.png")); //$NON-NLS-1$
            itemMemoryStatus.setDisabledImage(ImageProducer.getImage(display, "res/cst_dev_dis.png")); //$NON-NLS-1$
            itemMemoryStatus.setHotImage(ImageProducer.getImage(display, "res/cst_dev_hot.png")); //$NON-NLS-1$
            itemMemoryStatus.setToolTipText(Messages.getString("RegisteredServer.GetConfigMemoryStatusTip")); //$NON-NLS-1$
            itemMemoryStatus.setEnabled(false);
            itemMemoryStatus.addSelectionListener(new SelectionListener() {

              public void widgetDefaultSelected(SelectionEvent arg0) {
                memoryStatusCommand();
              }

              public void widgetSelected(SelectionEvent arg0) {
                memoryStatusCommand();
              }
            });
          }
        }
      }
        if (shiftPressed) {
          itemSendSoftToDevice = new ToolItem(deviceCommandsBar, SWT.SEPARATOR);
          {
            itemSendSoftToDevice = new ToolItem(deviceCommandsBar, SWT.PUSH);
            {
              itemSendSoftToDevice.setText(Messages.getString("RegisteredServer.SendSoft")); //$NON-NLS-1$
              itemSendSoftToDevice.setImage(ImageProducer.getImage(display, "res/ag_set_cfg.png")); //$NON-NLS-1$
              itemSendSoftToDevice.setDisabledImage(ImageProducer.getImage(display, "res/ag_set_cfg.png")); //$NON-NLS-1$
              itemSendSoftToDevice.setHotImage(ImageProducer.getImage(display, "res/ag_set_cfg.png")); //$NON-NLS-1$
              itemSendSoftToDevice.setToolTipText(Messages.getString("RegisteredServer.SendSoftTip")); //$NON-NLS-1$
              // Unlike the other command items, this one starts enabled, so it reacts even with no
              // row selected.
              itemSendSoftToDevice.setEnabled(true);
              itemSendSoftToDevice.addSelectionListener(new SelectionListener() {

                public void widgetDefaultSelected(SelectionEvent arg0) {
                  updateFirmwareInDevices();
                }

                public void widgetSelected(SelectionEvent arg0) {
                  updateFirmwareInDevices();
                }
              });
            }
          }
        }
    }

    size = deviceCommandsBar.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    // Place the devicesToolbar into the cool item
    coolItem2.setPreferredSize(coolItem2.computeSize(size.x, size.y + 2));
    coolItem2.setControl(deviceCommandsBar);

    // Set the sizes
    allDevicesCoolBar.setItemLayout(new int[]{0, 1}, new int[]{0, 1},
        new Point[]{coolItem1.getPreferredSize(), coolItem2.getPreferredSize()});

    allDevicesCoolBar.pack();
    // END COOL SELECT BOXES TOOLBAR

    // table of all devices
    {
      GridData gridData2 = new GridData();
      gridData2.horizontalAlignment = GridData.FILL;
      gridData2.verticalAlignment = GridData.FILL;
      gridData2.grabExcessHorizontalSpace = true;
      gridData2.grabExcessVerticalSpace = true;
      gridData2.horizontalSpan = 5;
      // SWT.VIRTUAL relies on the SetData listener below. SWT.MULTI allows several rows, and the
      // command handlers receive the whole selection.
      allDevicesTable = new Table(inDevices, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.VIRTUAL);
      // Redraw stays off while listeners and columns are added, and is switched back on at the end
      // of this block.
      allDevicesTable.setRedraw(false);
      allDevicesTable.setHeaderVisible(true);
      allDevicesTable.setLinesVisible(true);
      allDevicesTable.addListener(SWT.MouseDoubleClick, new Listener() {
        public void handleEvent(Event event) {
          toolBarEditDevice();
        }
      });
      // The table is virtual, so rows are filled only when first shown. The row index goes
      // straight into virtualListOfDevices, so the array must hold at least as many entries as the
      // table has items.
      allDevicesTable.addListener(SWT.SetData, new Listener() {
        public void handleEvent(Event event) {
          TableItem item = (TableItem) event.item;
          int tableIndex = allDevicesTable.indexOf(item);
          item.setText(virtualListOfDevices[tableIndex].getValues());
          // column 5: schema
          String schema = item.getText(5);
          // A device without a schema is shown in red text. This handler only ever sets red; it
          // never sets the colour back.
          if (schema == null || schema.length() == 0) {
            item.setForeground(tabFolder.getDisplay().getSystemColor(SWT.COLOR_RED));
          }
        }
      });
      // The background shows connection state. An empty connect time (column 4) gives dark gray.
      // If connected and the mode (column 3) maps to "SMSC" in smsConnectors, the row is orange,
      // selected or not. Any other mapped mode gives yellow, or dark yellow when selected. An
      // unmapped mode gives green, or dark green when selected.
      allDevicesTable.addListener(SWT.EraseItem, new Listener() {
        public void handleEvent(org.eclipse.swt.widgets.Event event) {
          TableItem item = (TableItem) event.item;
          Color backgroundColor;
          // Despite its name, this is the selection colour. It is passed as the first colour when
          // the row is selected.
          Color foregroundColor = display.getSystemColor(SWT.COLOR_LIST_SELECTION);
          // column 3: mode, column 4: connect time
          String mode = item.getText(3);
          String connectTime = item.getText(4);
          // SWT returns an empty string, not null, for a cell without text. So an empty connect
          // time marks a device that is not connected.
          if (connectTime.length() > 0) {
            if (mode != null && smsConnectors.containsKey(mode)) {
              String type = (String) smsConnectors.get(mode);
              if ("SMSC".equalsIgnoreCase(type)) { //$NON-NLS-1$
                backgroundColor = colorOrange;
              } else {
                backgroundColor = ((event.detail & SWT.SELECTED) == 0 ? display.getSystemColor(SWT.COLOR_YELLOW)
                    : display.getSystemColor(SWT.COLOR_DARK_YELLOW));
              }
            } else {
              backgroundColor = ((event.detail & SWT.SELECTED) == 0 ? display.getSystemColor(SWT.COLOR_GREEN)
                  : display.getSystemColor(SWT.COLOR_DARK_GREEN));
            }
          } else {
            backgroundColor = display.getSystemColor(SWT.COLOR_DARK_GRAY);
          }

          if ((event.detail & SWT.SELECTED) == 0) {
            drawTableItemBackground(event.gc, event.y, event.height, backgroundColor, backgroundColor);
          } else {
            drawTableItemBackground(event.gc, event.y, event.height, foregroundColor, backgroundColor);
            // Clearing the SELECTED bit after painting the row ourselves stops SWT from drawing
            // its native selection highlight over the state colours. Without it, selected rows
            // lose their state colour.
            event.detail &= ~SWT.SELECTED;
          }
        }
      });
      // Enter works like a double click and opens the edit dialog.
      allDevicesTable.addKeyListener(new KeyListener() {
        @Override
        public void keyPressed(KeyEvent e) {
          if (e.keyCode == SWT.CR) {
            toolBarEditDevice();
          }
        }

        @Override
        public void keyReleased(KeyEvent e) {
        }
      });

      // podmenu dla urządzeń
      Menu allDeviceMenu = new Menu(allDevicesTable.getShell(), SWT.POP_UP);
      allDevicesTable.setMenu(allDeviceMenu);
      // The popup is rebuilt each time it is shown, and the old items are disposed first. Its
      // entries therefore always follow the current selectedType, selected_ag_remote_update,
      // dbParams and shiftPressed. With no selected row, or no connected device, it stays empty.
      allDeviceMenu.addListener(SWT.Show, new Listener() {
        @Override
        public void handleEvent(Event event) {
          MenuItem item;
          Menu menu = (Menu) event.widget;
          MenuItem[] menuItems = menu.getItems();
          for (MenuItem menuItem : menuItems) {
            menuItem.dispose();
          }
          if (allDevicesTable.getSelectionCount() == 0)
            return;

          if (!isThereIsAnyConnectedDevice())
            return;

          item = new MenuItem(menu, SWT.NONE);
          {
            item.setText(Messages.getString("RegisteredServer.GetVersion")); //$NON-NLS-1$
            item.setImage(ImageProducer.getImage(display, "res/gv_dev.png")); //$NON-NLS-1$
            item.addSelectionListener(new SelectionListener() {

              @Override
              public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
              }

              @Override
              public void widgetSelected(SelectionEvent e) {
                getVersion();
              }
            });
          }

          MenuItem configurationMenuItem = new MenuItem(menu, SWT.CASCADE);
          {
            configurationMenuItem.setText(Messages.getString("RegisteredServer.Config")); //$NON-NLS-1$
            configurationMenuItem.setImage(ImageProducer.getImage(display, "res/cfg_dev.png")); //$NON-NLS-1$
            Menu configurationMenu = new Menu(allDevicesTable.getShell(), SWT.DROP_DOWN);
            configurationMenuItem.setMenu(configurationMenu);
            item = new MenuItem(configurationMenu, SWT.NONE);
            {
              item.setText(Messages.getString("Dialog.GetConfig")); //$NON-NLS-1$
              item.setImage(ImageProducer.getImage(display, "res/ag_get_cfg.png")); //$NON-NLS-1$
              item.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                  widgetSelected(e);
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                  queryDeviceConfig();
                }
              });
            }
            item = new MenuItem(configurationMenu, SWT.NONE);
            {
              item.setText(Messages.getString("RegisteredServer.SetConfig")); //$NON-NLS-1$
              item.setImage(ImageProducer.getImage(display, "res/ag_set_cfg.png")); //$NON-NLS-1$
              item.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                  widgetSelected(e);
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                  setConfiguration(selectedType);
                }
              });
            }
            // Remote update is never offered for PX, just as the toolbar gives PX no remote update
            // entry. It also requires selected_ag_remote_update to be set.
            if (selectedType != DeviceType.PX && selected_ag_remote_update) {
              item = new MenuItem(configurationMenu, SWT.NONE);
              item.setText(Messages.getString("RegisteredServer.RemoteUpdate")); //$NON-NLS-1$
              item.setImage(ImageProducer.getImage(display, "res/lx_remote.png")); //$NON-NLS-1$
              item.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                  widgetSelected(e);
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                  lxRemoteUpdate();
                }
              });
            }
          }

          item = new MenuItem(menu, SWT.CASCADE);
          {
            item.setText(Messages.getString("RegisteredServer.Commands")); //$NON-NLS-1$
            item.setImage(ImageProducer.getImage(display, "res/cmd_dev.png")); //$NON-NLS-1$
            Menu commandMenu = new Menu(allDevicesTable.getShell(), SWT.DROP_DOWN);
            item.setMenu(commandMenu);

            // Time and location commands are offered only for AG, AT, SD and FP devices.
            if (selectedType == DeviceType.AG || selectedType == DeviceType.AT || selectedType == DeviceType.SD
                || selectedType == DeviceType.FP) {
              item = new MenuItem(commandMenu, SWT.NONE);
              {
                item.setText(Messages.getString("RegisteredServer.SetCurrentTime")); //$NON-NLS-1$
                item.setImage(ImageProducer.getImage(display, "res/ag_time.png")); //$NON-NLS-1$
                item.addSelectionListener(new SelectionListener() {

                  @Override
                  public void widgetDefaultSelected(SelectionEvent e) {
                    widgetSelected(e);
                  }

                  @Override
                  public void widgetSelected(SelectionEvent e) {
                    setTimeCommand(allDevicesTable.getSelection());
                  }
                });
              }

              MenuItem menuItem = new MenuItem(commandMenu, SWT.NONE);
              menuItem.setText(Messages.getString("RegisteredServer.GetLocation")); //$NON-NLS-1$
              menuItem.setImage(ImageProducer.getImage(display, "res/ag_location.png")); //$NON-NLS-1$
              menuItem.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                  widgetSelected(e);
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                  getLocationCommand(allDevicesTable.getSelection());
                }
              });
            }
            if (selectedType == DeviceType.LX) {
              MenuItem lock = new MenuItem(commandMenu, SWT.NONE);
              {
                lock.setText(Messages.getString("RegisteredServer.LockZones")); //$NON-NLS-1$
                lock.setImage(ImageProducer.getImage(display, "res/lock_dev.png")); //$NON-NLS-1$
                lock.addSelectionListener(new SelectionListener() {
                  @Override
                  public void widgetDefaultSelected(SelectionEvent e) {
                    widgetSelected(e);
                  }

                  @Override
                  public void widgetSelected(SelectionEvent e) {
                    showLxInputLocksDialog(allDevicesTable.getSelection());
                  }
                });
              }
            } else {
              if (selectedType == DeviceType.PX) {
                MenuItem lock = new MenuItem(commandMenu, SWT.CASCADE);
                lock.setText(Messages.getString("RegisteredServer.Lock")); //$NON-NLS-1$
                lock.setImage(ImageProducer.getImage(display, "res/lock_dev.png")); //$NON-NLS-1$
                {
                  Menu lockMenu = new Menu(allDevicesTable.getShell(), SWT.DROP_DOWN);
                  lock.setMenu(lockMenu);
                  SelectionListener selectionListener = new SelectionListener() {
                    @Override
                    public void widgetDefaultSelected(SelectionEvent e) {
                      widgetSelected(e);
                    }

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                      // pxInput receives the visible label text, so the wording of these entries
                      // is what selects the action. Changing the message texts changes what is
                      // passed.
                      MenuItem selected = (MenuItem) e.widget;
                      pxInput(allDevicesTable.getSelection(), selected.getText());
                    }
                  };
                  item = new MenuItem(lockMenu, SWT.NONE);
                  item.setText(Messages.getString("RegisteredServer.LockAll")); //$NON-NLS-1$
                  item.addSelectionListener(selectionListener);
                  // i runs from 0 to 7, giving zone labels 1 to 8.
                  for (int i = 0; i < 8; i++) {
                    item = new MenuItem(lockMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.LockZone") + " " + //$NON-NLS-1$ //$NON-NLS-2$
                        (i + 1));
                    item.addSelectionListener(selectionListener);
                  }
                  item = new MenuItem(lockMenu, SWT.NONE);
                  item.setText(Messages.getString("RegisteredServer.LockTamper"));
                  item.addSelectionListener(selectionListener);

                  item = new MenuItem(lockMenu, SWT.NONE);
                  item.setText(Messages.getString("RegisteredServer.UnlockAll")); //$NON-NLS-1$
                  item.addSelectionListener(selectionListener);
                  for (int i = 0; i < 8; i++) {
                    item = new MenuItem(lockMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.UnlockZone") + " " + //$NON-NLS-1$ //$NON-NLS-2$
                        (i + 1));
                    item.addSelectionListener(selectionListener);
                  }
                  item = new MenuItem(lockMenu, SWT.NONE);
                  item.setText(Messages.getString("RegisteredServer.UnlockTamper")); //$NON-NLS-1$
                  item.addSelectionListener(selectionListener);
                }
              }
            }
            if (selectedType == DeviceType.LX || selectedType == DeviceType.GD || selectedType == DeviceType.PX) {
              MenuItem out = new MenuItem(commandMenu, SWT.CASCADE);
              {
                out.setText(Messages.getString("RegisteredServer.ChangeOutput")); //$NON-NLS-1$
                out.setImage(ImageProducer.getImage(display, "res/out_dev.png")); //$NON-NLS-1$
                Menu outMenu = new Menu(allDevicesTable.getShell(), SWT.DROP_DOWN);
                out.setMenu(outMenu);

                SelectionListener selectionListener = new SelectionListener() {
                  @Override
                  public void widgetDefaultSelected(SelectionEvent e) {
                    widgetSelected(e);
                  }

                  @Override
                  public void widgetSelected(SelectionEvent e) {
                    MenuItem selected = (MenuItem) e.widget;
                    // changeOutputState likewise receives the label text, together with the
                    // current device type.
                    changeOutputState(selectedType, selected.getText());
                  }
                };

                switch (selectedType) {
                  case PX :
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOnAuxN").replace("{0}", "1")); //$NON-NLS-1$ //$NON-NLS-2$
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOnSab")); //$NON-NLS-1$ //$NON-NLS-2$
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOffAuxN").replace("{0}", "1")); //$NON-NLS-1$ //$NON-NLS-2$
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOffSab")); //$NON-NLS-1$ //$NON-NLS-2$
                    item.addSelectionListener(selectionListener);
                    break;
                  case LX :
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOnOut0LX"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOnOut1LX"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOnOut2LX"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOnOut3LX"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOffOut0LX"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOffOut1LX"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOffOut2LX"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOffOut3LX"));
                    item.addSelectionListener(selectionListener);
                    // A separator is followed by two disabled information lines. Because they are
                    // disabled they can never be selected, so their listener never fires.
                    new MenuItem(outMenu, SWT.SEPARATOR);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText("*II GEN.TRANSMITTERS:LX10,LX20/LX20S,LX20G,LX20G-xC,PX100N,");
                    item.addSelectionListener(selectionListener);
                    item.setEnabled(false);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText("     PX200N/PX200NB,LX2N AND THE EXCEPTION LX1NB/LX2NB");
                    item.addSelectionListener(selectionListener);
                    item.setEnabled(false);
                    break;
                  case GD :
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOnOutNGD").replace("{0}", "1"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOnOutNGD").replace("{0}", "2"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOnOutNGD").replace("{0}", "3"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOnOutNGD").replace("{0}", "4"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOffOutNGD").replace("{0}", "1"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOffOutNGD").replace("{0}", "2"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOffOutNGD").replace("{0}", "3"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOffOutNGD").replace("{0}", "4"));
                    item.addSelectionListener(selectionListener);
                    break;
                  default :
                    break;
                }
              }
            }
            if (selectedType == DeviceType.LX || selectedType == DeviceType.GD || selectedType == DeviceType.PX) {
              MenuItem getState = new MenuItem(commandMenu, SWT.NONE);
              {
                getState.setText(Messages.getString("RegisteredServer.GetState")); //$NON-NLS-1$
                getState.setImage(ImageProducer.getImage(display, "res/getstate_dev.png")); //$NON-NLS-1$
                getState.addSelectionListener(new SelectionListener() {

                  @Override
                  public void widgetDefaultSelected(SelectionEvent e) {
                    widgetSelected(e);
                  }

                  @Override
                  public void widgetSelected(SelectionEvent e) {
                    showStatusDialog(allDevicesTable.getSelection());
                  }
                });
              }

              MenuItem atCmd = new MenuItem(commandMenu, SWT.NONE);
              {
                atCmd.setText(Messages.getString("RegisteredServer.ATCommand")); //$NON-NLS-1$
                atCmd.setImage(ImageProducer.getImage(display, "res/at_dev.png")); //$NON-NLS-1$
                atCmd.addSelectionListener(new SelectionListener() {

                  @Override
                  public void widgetDefaultSelected(SelectionEvent e) {
                    widgetSelected(e);
                  }

                  @Override
                  public void widgetSelected(SelectionEvent e) {
                    lxATCommand(allDevicesTable.getSelection());
                  }
                });
              }
            }
            if (selectedType == DeviceType.LX || selectedType == DeviceType.PX) {
              MenuItem sendRS232Cmd = new MenuItem(commandMenu, SWT.NONE);
              {
                sendRS232Cmd.setText(Messages.getString("RegisteredServer.SendRS232Data"));
                sendRS232Cmd.setImage(ImageProducer.getImage(display, "res/send_data.png"));
                sendRS232Cmd.addSelectionListener(new SelectionListener() {
                  @Override
                  public void widgetDefaultSelected(SelectionEvent e) {
                    widgetSelected(e);
                  }

                  @Override
                  public void widgetSelected(SelectionEvent e) {
                    lx_px_SendRS232Command(allDevicesTable.getSelection());
                  }
                });
              }
            }

            MenuItem rst = new MenuItem(commandMenu, SWT.NONE);
            {
              rst.setText(Messages.getString("RegisteredServer.ResetDevice")); //$NON-NLS-1$
              rst.setImage(ImageProducer.getImage(display, "res/reset_dev.png")); //$NON-NLS-1$
              rst.addSelectionListener(new SelectionListener() {
                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                  widgetSelected(e);
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                  resetDeviceCommand(allDevicesTable.getSelection());
                }
              });
            }
          }

          // Custom commands are offered only when the selection has a known device type.
          if (selectedType != DeviceType.UNK) {
            MenuItem menuItem = new MenuItem(menu, SWT.NONE);
            {
              menuItem.setText(Messages.getString("RegisteredServer.Custom")); //$NON-NLS-1$
              menuItem.setImage(ImageProducer.getImage(display, "res/cst_dev.png")); //$NON-NLS-1$
              menuItem.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                  widgetSelected(e);
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                  customCommand();
                }
              });
            }
          }
          final MenuItem disconnect = new MenuItem(menu, SWT.NONE);
          {
            disconnect.setText(Messages.getString("Common.Disconnect")); //$NON-NLS-1$
            disconnect.setImage(ImageProducer.getImage(display, "res/disc_dev.png")); //$NON-NLS-1$
            disconnect.addSelectionListener(new SelectionListener() {

              @Override
              public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
              }

              @Override
              public void widgetSelected(SelectionEvent e) {
                disconnectDevicesCommand();
              }
            });
          }
          final MenuItem deleteQueue = new MenuItem(menu, SWT.NONE);
          {
            deleteQueue.setText(Messages.getString("RegisteredServer.RemoveQueue")); //$NON-NLS-1$
            deleteQueue.setImage(ImageProducer.getImage(display, "res/rq_dev.png")); //$NON-NLS-1$
            deleteQueue.addSelectionListener(new SelectionListener() {

              @Override
              public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
              }

              @Override
              public void widgetSelected(SelectionEvent e) {
                purgeQueueCommand();
              }
            });
          }
          // Event history appears only when database parameters exist and report themselves
          // correct.
          if (dbParams != null && dbParams.isCorrect()) {
            final MenuItem history = new MenuItem(menu, SWT.NONE);
            {
              history.setText(Messages.getString("RegisteredServer.EventsHistory")); //$NON-NLS-1$
              history.setImage(ImageProducer.getImage(display, "res/show_db.png")); //$NON-NLS-1$
              history.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                  widgetSelected(e);
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                  toolEventsHistory();
                }
              });
            }
          }

          // Unlike the toolbar extras, this entry checks shiftPressed again every time the popup
          // opens.
          if (shiftPressed) {
            final MenuItem memoryStatus = new MenuItem(menu, SWT.NONE);
            {
              memoryStatus.setText(Messages.getString("RegisteredServer.GetConfigMemoryStatus")); //$NON-NLS-1$
              memoryStatus.setImage(ImageProducer.getImage(display, "res/cst_dev.png")); //$NON-NLS-1$
              memoryStatus.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                  memoryStatusCommand();
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                  memoryStatusCommand();
                }
              });
            }
          }
        }
      });

      // Created only once and stored in a field, so a rebuilt tab reuses it. It is shared by every
      // column, including those from createAddColumns.
      if (columnResizeListener == null) {
        columnResizeListener = new ControlListener() {
          public void controlMoved(ControlEvent e) {
          }

          public void controlResized(ControlEvent e) {
          }
        };
      }
      {
        // Fixed column indices are 0 serial number, 1 type, 2 phone, 3 mode, 4 connect time and 5
        // schema. The SetData and EraseItem handlers read columns 3, 4 and 5 by index, so
        // reordering or inserting a fixed column here breaks the row colouring.
        int columnPosition = 0;

        {
          TableColumn column = new TableColumn(allDevicesTable, SWT.NONE);
          final int position1 = columnPosition++;
          column.setText(Messages.getString("Common.SerialNumber")); // ser.number //$NON-NLS-1$
          column.setWidth(100);
          // Clicking a header sorts by that column. The index is captured in a final local because
          // the anonymous listener needs it.
          column.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
              sort(position1, false);
            }
          });
          column.addControlListener(columnResizeListener);
        }

        {
          TableColumn column = new TableColumn(allDevicesTable, SWT.NONE);
          column.setText(Messages.getString("RegisteredServer.Type"));
          column.setWidth(50);
          final int position2 = columnPosition++;
          column.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
              sort(position2, false);
            }
          });
          column.addControlListener(columnResizeListener);
          column.addControlListener(columnResizeListener);
        }

        {
          TableColumn column = new TableColumn(allDevicesTable, SWT.NONE);
          final int position3 = columnPosition++;
          column.setText(Messages.getString("RegisteredServer.PhoneNumber")); // Telefon
          column.setWidth(150);
          column.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
              sort(position3, false);
            }
          });
          column.addControlListener(columnResizeListener);
        }

        {
          TableColumn column = new TableColumn(allDevicesTable, SWT.NONE);
          final int position4 = columnPosition++;
          column.setText(Messages.getString("RegisteredServer.Mode")); // Mód
          column.setWidth(100);
          column.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
              sort(position4, false);
            }
          });
          column.addControlListener(columnResizeListener);
        }

        {
          TableColumn column = new TableColumn(allDevicesTable, SWT.NONE);
          final int position8 = columnPosition++;
          column.setText(Messages.getString("RegisteredServer.ConnectTime")); // ConnectTime
          column.setWidth(130);
          column.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
              sort(position8, false);
            }
          });
          column.addControlListener(columnResizeListener);
        }

        {
          TableColumn column = new TableColumn(allDevicesTable, SWT.NONE);
          // Not incremented, because schema is the last fixed column (index 5). createAddColumns
          // appends its columns after it.
          final int position9 = columnPosition;
          column.setText(Messages.getString("RegisteredServer.Schema")); // Schemat
          column.setWidth(110);
          column.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
              sort(position9, false);
            }
          });
          column.addControlListener(columnResizeListener);
        }
        createAddColumns(columnResizeListener);

        {
          // Also created only once, so a rebuilt tab reuses the same adapter.
          if (controlAllDevices == null) {
            controlAllDevices = new ControlAdapter() {
              @Override
              public void controlResized(ControlEvent e) {
                super.controlResized(e);
              }
            };
          }
          allDevicesTable.addControlListener(controlAllDevices);

          // Both default selection and plain selection go through selectionChanged.
          allDevicesTable.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
              selectionChanged();
            }

            public void widgetSelected(SelectionEvent e) {
              selectionChanged();
            }
          });
        }
      }

      allDevicesTable.setRedraw(true);
    }

    // <<<GIVING THE INPUTS AND OUTPUTS LABELS>>>
    {
      labelIn = new Label(inDevices, SWT.CENTER | SWT.BORDER);
      labelIn.setText(Messages.getString("RegisteredServer.IN")); //$NON-NLS-1$
      labelOut = new Label(inDevices, SWT.CENTER | SWT.BORDER);
      labelOut.setText(Messages.getString("RegisteredServer.OUT")); //$NON-NLS-1$
      allDevicesLabel = new Label(inDevices, SWT.BORDER);
    }

    // <<<ATTACHMENTS OF ALL FROM ALL DEVICES>>>
    {
      FormLayout layout = new FormLayout();
      inDevices.setLayout(layout);
      FormData coolData = new FormData();
      coolData.left = new FormAttachment(0);
      coolData.right = new FormAttachment(100);
      coolData.top = new FormAttachment(0);
      allDevicesCoolBar.setLayoutData(coolData);
      // When the cool bar changes height, for example after its rows wrap in a narrow window, the
      // form is laid out again. This moves the table, which is attached below the cool bar.
      allDevicesCoolBar.addListener(SWT.Resize, new Listener() {
        public void handleEvent(Event event) {
          inDevices.layout();
        }
      });
      FormData devData = new FormData();
      devData.left = new FormAttachment(0);
      devData.right = new FormAttachment(100);
      devData.top = new FormAttachment(allDevicesCoolBar);
      // The table fills the space between the cool bar and the label row, so it shrinks when
      // either of them grows.
      devData.bottom = new FormAttachment(allDevicesLabel);
      allDevicesTable.setLayoutData(devData);

      {
        FormData labelData = new FormData();
        labelData.left = new FormAttachment(0);
        labelData.right = new FormAttachment(5);
        // Each bottom label is pinned to the bottom edge. Its height is the info label's preferred
        // height plus 2 pixels, so a preferred height of 17 puts the top 19 pixels above the
        // bottom. labelIn spans 0–5% of the width, labelOut 5–10%, and the info label the rest.
        labelData.top = new FormAttachment(100, -2 - allDevicesLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
        labelData.bottom = new FormAttachment(100);
        labelIn.setLayoutData(labelData);

        labelData = new FormData();
        labelData.left = new FormAttachment(5);
        labelData.right = new FormAttachment(10);
        labelData.top = new FormAttachment(100, -2 - allDevicesLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
        labelData.bottom = new FormAttachment(100);
        labelOut.setLayoutData(labelData);

        labelData = new FormData();
        labelData.left = new FormAttachment(10);
        labelData.right = new FormAttachment(100);
        labelData.top = new FormAttachment(100, -2 - allDevicesLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
        labelData.bottom = new FormAttachment(100);
        allDevicesLabel.setLayoutData(labelData);
      }
    }

    inDevices.pack();

    // When the tab closes, the lookup maps are cleared in place, the list index is reset and auto
    // refresh is switched off. References to the disposed columns, table, tab item and labels are
    // set to null. virtualListOfDevices itself is kept; only its index goes back to 0.
    devicesTabItem.addDisposeListener(new DisposeListener() {

      public void widgetDisposed(DisposeEvent arg0) {
        // The maps are emptied, not replaced, so every other holder of the same map instance also
        // sees them empty.
        mapDev.clear();
        mapDevByPhoneNo.clear();
        mapDevByXMLName.clear();
        mapDevByCIDName.clear();
        mapDevBySIAName.clear();
        virtualListOfDevicesIndex = 0;

        deviceViewSettings.setActive(false);

        deviceAddressTableColumn = null;
        deviceLastMessageTimeTableColumn = null;
        deviceDescriptionTableColumn = null;
        deviceXmlNameTableColumn = null;
        deviceCidNameTableColumn = null;
        deviceCidLineTableColumn = null;
        deviceSiaNameTableColumn = null;
        deviceDtmfTableColumn = null;

        allDevicesTable = null;
        devicesTabItem = null;
        labelIn = null;
        labelOut = null;
      }
    });

    // The panel is attached to the tab only after it has been fully built and packed.
    devicesTabItem.setControl(inDevices);
  }

  private ToolItem autoRef;

  private ToolItem editDeviceToolbarItem;

  private ToolItem deleteDeviceToolbarItem;

  private Label labelIn;

  private Label labelOut;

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
   * Backing data for the virtual table: the array index equals the table row index.
   */
  private VirtualTableEntry[] virtualListOfDevices;

  private int virtualListOfDevicesIndex;

  /**
   * The last SMS source, phone and message, reused to prefill the SMS dialog. They are null until
   * the first confirmed send.
   */
  private String lastCon;

  private String lastPhone;

  private String lastMsg;
}
