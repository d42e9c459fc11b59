package pl.com.quasavan.logic.server;

import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.xml.sax.Attributes;
import pl.com.quasavan.logic.DeviceType;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.device.status.DeviceStatusLogic;

@XmlRootElement
public class RegisteredServer {
    /**
     * Key of the current status query; status data arriving with any other key is dropped.
     */
    private int queryStatusSQ;

    Shell shell;
    public DeviceStatusLogic deviceStatusLogic;

    class MenuKeeper {
        Menu menu;

        MenuKeeper(Menu menu) {
            this.menu = menu;
        }

        public Menu getMenu() {
            return menu;
        }
    }

    class MenuKeeperByType extends MenuKeeper {
        Menu m_ag;
        Menu m_px;
        Menu m_lx;
        Menu m_gd;

        MenuKeeperByType(Menu m_ag, Menu m_lx, Menu m_px, Menu m_gd) {
            // The base menu stays null because this subclass picks its menu from selectedType each
            // time getMenu is called.
            super(null);
            this.m_ag = m_ag;
            this.m_px = m_px;
            this.m_lx = m_lx;
            this.m_gd = m_gd;
        }

        /**
         * AG, AT, SD and FP share the AG menu; any other type, including the initial UNK, yields
         * null.
         */
        public Menu getMenu() {
            if (selectedType == DeviceType.AG || selectedType == DeviceType.AT || selectedType == DeviceType.SD
                    || selectedType == DeviceType.FP) {
                return m_ag;
            } else if (selectedType == DeviceType.LX) {
                return m_lx;
            } else if (selectedType == DeviceType.GD) {
                return m_gd;
            } else if (selectedType == DeviceType.PX) {
                return m_px;
            }
            return null;
        }
    }

    DeviceType selectedType = DeviceType.UNK;

    private TreeItem item;

    private boolean isDeviceConnected(TableItem deviceItem) {
        return item.getText(4).length() > 0;
    }

    void showStatusDialog(TableItem[] items) {
        for (TableItem item : items) {
            String deviceSerialNumber = item.getText(0);
            String deviceType = item.getText(1);
            // Only one status session exists at a time; while deviceStatusLogic is set, the
            // remaining items are skipped.
            if (deviceStatusLogic == null) {
                // An empty column 4 means the device is disconnected; the message is shown once
                // and the loop ends.
                if (item.getText(4).length() <= 0) {
                    showDisconnectedDeviceMessage(deviceType, deviceSerialNumber);
                    return;
                }
                try {
                    deviceStatusLogic = new DeviceStatusLogic(this, deviceType, deviceSerialNumber);
                    sendGetDeviceDescriptionCommand(deviceType, deviceSerialNumber);
                } catch (Exception exception) {
                    deviceStatusLogic = null;
                    exception.printStackTrace();
                }
            }
        }
    }

    private void showDisconnectedDeviceMessage(String deviceType, String deviceSerialNumber) {
        MessageDialog messageDialog = new MessageDialog(shell,
                Messages.getString("RegisteredServer.ErrorDeviceDisconnected"),
                null,
                Messages.getString("RegisteredServer.ErrorDeviceDisconnectedMessage").replace("{0}", deviceType.toUpperCase()).replace("{1}", deviceSerialNumber),
                MessageDialog.ERROR, new String[]{Messages.getString("Common.OK")}, 0);
        messageDialog.open();
    }

    public void sendGetDeviceDescriptionCommand(String deviceType, String deviceSerialNumber) {
        sendCustomMessage("DESC", deviceType, deviceSerialNumber);
    }

    public void sendGetStatusCommand(String deviceType, String deviceSerialNumber) {
        // If the query cannot be sent, the dialog is closed and the session cleared so another can
        // begin.
        if (!queryStatusSentSuccessfully(deviceType, deviceSerialNumber)) {
            deviceStatusLogic.disposeStatusDialog();
            deviceStatusLogic = null;
        }
    }

    private boolean queryStatusSentSuccessfully(String deviceType, String deviceSerialNumber) {
        return queryStatus(deviceSerialNumber, deviceType);
    }

    public void addStatusData(int key, String qName, Attributes atts) {
        if (deviceStatusLogic != null) {
            // only data belonging to the current status query is forwarded
            if (queryStatusSQ == key) {
                deviceStatusLogic.addStatusData(key, qName, atts, queryStatusSQ);
            }
        }
    }

    public void endStatusData(int key) {
        if (deviceStatusLogic != null) {
            if (queryStatusSQ == key) {
                deviceStatusLogic.endStatusData(key, queryStatusSQ);
            }
        }
    }

    private void getStatusWasNotSend(Attributes atts) {
        deviceStatusLogic.getStatusWasNotSend(atts);
    }

}
