package pl.com.quasavan.logic.server;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import pl.com.quasavan.logic.DeviceType;
import pl.com.quasavan.logic.command.CommandClient;
import pl.com.quasavan.logic.structures.Pair;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.LogDisplayer;
import pl.com.quasavan.visual.device.PXATCommandDialog;
import pl.com.quasavan.visual.device.ag.AGAnyCommandDialog;
import pl.com.quasavan.visual.device.lx.LXInputLocksDialog;
import pl.com.quasavan.visual.device.lx.LXRemoteUpdateDialog;
import pl.com.quasavan.visual.device.lx.LXSendRS232CommandDialog;
import pl.com.quasavan.visual.device.lx.LXSpecialRemoteUpdateChooserDialog;
import pl.com.quasavan.visual.device.lx.LXSpecialRemoteUpdateDialog;
import pl.com.quasavan.visual.device.lx.LXSpecialUpdateInfo;

/**
 * Instance klasy przechowuje informacje o zarejestrowanym serwerze
 */
@XmlRootElement
public class RegisteredServer
{
    private RegisteredServer registeredServer;
    /**
     * This is refilled for every device during the update loop. See lxRemoteUpdate.
     */
    public ArrayList<TableItem> newItems;
    public LXSpecialUpdateInfo lxSpecialUpdateInfo;
    /**
     * While this stays UNK, the update loop neither runs in multiple mode nor carries choices from
     * one device to the next.
     */
    DeviceType selectedType = DeviceType.UNK;
    private String name;
    private CommandClient cmdClient;
    private int sendECCommandSQ;
    private int lxRemoteUpdateSQ;
    PXATCommandDialog pxATCommandDialog;
    private LXSendRS232CommandDialog sendRS232CommandDialog;
    private LXRemoteUpdateDialog lxRemoteUpdateDlg;
    private LXSpecialRemoteUpdateDialog lxSpecialRemoteUpdateDialog;
    private Map<String, String> smsConnectors;
    private String lastAGCustomCommand;
    private boolean onlyFirmwareUpdateView = false;
    Shell shell;//nie private, potrzebne do parenta formek wywolywanych
    private TreeItem item;
    Table allDevicesTable;

    /**
     * Metoda wysyla komende użytkownika do serwera.
     */
    private void customCommand()
    {
        boolean shiftPressed = false;

        TableItem[] items = allDevicesTable.getSelection();
        // Only the first selected row's type decides whether the dialog opens. Every selected row
        // then gets the command, whatever its own type.
        if (items.length > 0 && (items[0].getText(1).equalsIgnoreCase("ag") ||
                items[0].getText(1).equalsIgnoreCase("lx") ||
                items[0].getText(1).equalsIgnoreCase("cp") ||
                items[0].getText(1).equalsIgnoreCase("at") ||
                items[0].getText(1).equalsIgnoreCase("sd") ||
                items[0].getText(1).equalsIgnoreCase("fp")))
        {
            AGAnyCommandDialog agCustomCommandDialog = new AGAnyCommandDialog(shell, lastAGCustomCommand);
            String value = agCustomCommandDialog.open();
            // A null value means the dialog was cancelled. A confirmed command is remembered and
            // offered again the next time the dialog opens.
            if (value != null)
            {
                lastAGCustomCommand = value;
                for (TableItem item : items)
                {
                    sendCustomMessage(value, item.getText(1), item.getText(0));
                }
            }
        }
    }

    public boolean sendCustomMessage(String value, String type, String sn)
    {
        int sq;
        boolean sendSuccess;

        // Holding the client's lock keeps reading the sequence number and sending together, so no
        // other send on the same client can slip between them. The logged number then belongs to
        // this command. Logging happens after the lock is released.
        synchronized (cmdClient)
        {
            sq = cmdClient.getLastCMDSQ();
            // This path always sends smsAck as "true". sendECCommand lets the caller choose it.
            sendSuccess = cmdClient.sendMessage(new String[]{"command", "type", "sn", "deviceCommand", "smsAck"},
                    new String[]{"sendAnyCommand", type, sn, value, String.valueOf(true)});
        }

        LogDisplayer.addLog(name,
                sq,
                Messages.getString("RegisteredServer.CustomLog").replace("{0}", value).replace("{1}", type).replace("{2}", sn));
        return sendSuccess;
    }

    /**
     * Metoda do wykonywania dynamicznych komend serwera.
     *
     * @param serialNumber    Numer seryjny urządzenia
     * @param devType         Typ urządzenia
     * @param data            Komenda w postaci stringa
     * @param smsAck          Wartość parametru smsAck przekazywana do serwera
     * @param isRaw           Czy komenda ma zostać wysłana jako "sendAnyCommandRaw" zamiast "sendAnyCommand"
     * @return Zwraca informację - czy udało się, czy NIE udało się wysłać komendy
     */
    public boolean sendECCommand(String serialNumber, String devType, String data, boolean smsAck, boolean isRaw)
    {
        boolean sendSuccess;

        synchronized (cmdClient)
        {
            // The sequence number is kept in a field and overwritten by every call, so it holds
            // only the most recent EC command.
            sendECCommandSQ = cmdClient.getLastCMDSQ();
            sendSuccess = cmdClient.sendMessage(new String[]{"command", "type", "sn", "deviceCommand", "smsAck"},
                    new String[]{isRaw ? "sendAnyCommandRaw" : "sendAnyCommand", devType, serialNumber, data, String.valueOf(smsAck)});
        }

        LogDisplayer.addLog(name,
                sendECCommandSQ,
                Messages.getString("RegisteredServer.CustomLog").replace("{0}", data).replace("{1}", devType).replace("{2}", serialNumber));
        return sendSuccess;
    }

    /**
     * Metoda która wysyła komendę do serwera, a ten ma wymusić rozłączenie urządzeń
     */
    private void disconnectDevicesCommand()
    {
        TableItem[] items = allDevicesTable.getSelection();

        int sq;
        for (TableItem item : items)
        {
            synchronized (cmdClient)
            {
                sq = cmdClient.getLastCMDSQ();
                cmdClient.sendMessage(new String[]{"command", "type", "sn"}, new String[]{"disconnectDevice", item.getText(1), item.getText(0)});
            }
            LogDisplayer.addLog(name,
                    sq,
                    Messages.getString("RegisteredServer.DisconnectDeviceLog").replaceAll("\\{0}", item.getText(1)).replaceAll("\\{1}", item.getText(0)));
        }
    }

    /**
     * Metoda do usuwania kolejki komend na serwerze - komenda do serwera.
     */
    private void purgeQueueCommand()
    {
        TableItem[] items = allDevicesTable.getSelection();

        int sq;
        for (TableItem item : items)
        {
            synchronized (cmdClient)
            {
                sq = cmdClient.getLastCMDSQ();
                cmdClient.sendMessage(new String[]{"command", "type", "sn"}, new String[]{
                        "purgeQueue",
                        item.getText(1),
                        item.getText(0)});
            }
            LogDisplayer.addLog(name,
                    sq,
                    Messages.getString("RegisteredServer.RemoveQueueLog").replaceAll("\\{0}", item.getText(1)).replaceAll("\\{1}", item.getText(0)));
        }
    }

    /**
     * Uruchamia zdalna aktualizacje.<br>
     * Jesli nie zaznaczono urzadzen pozwala wybrac z jakiej listy urządzen ma korzystac.
     */
    private void updateFirmwareInDevices()
    {
        // With an empty selection, the chooser decides which devices to update. If the user
        // confirms, rows are selected by matching "type:serial" against the returned set; for
        // example, type "lx" with serial "123" gives "lx:123". If nothing matches, lxRemoteUpdate
        // reports that no device is selected.
        if (allDevicesTable.getSelection().length == 0)
        {
            LXSpecialRemoteUpdateChooserDialog chooser = new LXSpecialRemoteUpdateChooserDialog(shell);
            Pair<Boolean, Set<String>> result = chooser.open();
            // A false key means the chooser was dismissed, and nothing is started.
            if (result.getKey())
            {
                allDevicesTable.deselectAll();
                Set<String> csvSet = result.getVal();
                for (int i = 0; i < allDevicesTable.getItemCount(); i++)
                {
                    TableItem item = allDevicesTable.getItem(i);
                    String element = item.getText(1) + ":" + item.getText(0);
                    if (csvSet.contains(element))
                    {
                        allDevicesTable.select(i);
                    }
                }
                showLxRemoteUpdate();
            }
        }
        else
        {
            showLxRemoteUpdate();
        }
    }

    /**
     * Wlacza tryb samej aktualizacji firmware na czas uruchomienia zdalnej aktualizacji.
     */
    private void showLxRemoteUpdate()
    {
        // lxRemoteUpdate reads this flag to choose the single special update dialog instead of the
        // per-device loop. It is cleared again once the call returns.
        onlyFirmwareUpdateView = true;
        lxRemoteUpdate();
        onlyFirmwareUpdateView = false;
    }

    /**
     * Metoda uruchamiająca okno zdalnej aktualizacji zaznaczonych urządzeń.
     */
    void lxRemoteUpdate()
    {
        // All process collections are replaced at the start of every run, so nothing left from an
        // earlier update is counted again.
        lxSpecialUpdateInfo.LXRemoteSQList = new ConcurrentSkipListSet<>();
        lxSpecialUpdateInfo.devicesInProcess = new ConcurrentLinkedQueue<TableItem>();
        lxSpecialUpdateInfo.notActiveDevices = new ConcurrentLinkedQueue<TableItem>();
        lxSpecialUpdateInfo.deviceUpdateInfoList = new ConcurrentLinkedQueue<>();

        ArrayList<TableItem> markedActiveDevices = new ArrayList<TableItem>();
        for (TableItem item : allDevicesTable.getSelection())
        {
            // Any selected device whose connection mode is a key of smsConnectors aborts the whole
            // update before any dialog opens, even if other selected devices could be updated.
            String connectMode = item.getText(3);
            if (connectMode != null && smsConnectors.containsKey(connectMode))
            {
                showErrorSMSConnnectType(item.getText(1), item.getText(0));
                return;
            }

            // A non-empty fifth column marks the device as active. Only active devices are counted
            // in allSelectedDevices and updated; the rest go to notActiveDevices.
            if (item.getText(4).length() > 0)
            {
                markedActiveDevices.add(item);
                lxSpecialUpdateInfo.devicesInProcess.add(item);
            }
            else
            {
                lxSpecialUpdateInfo.notActiveDevices.add(item);
            }
        }
        lxSpecialUpdateInfo.allSelectedDevices = markedActiveDevices.size();
        if (markedActiveDevices.size() > 0)
        {
            // grupa odbiorników
            String firstDeviceType = markedActiveDevices.get(0).getText(1);
            for (TableItem item : markedActiveDevices)
            {
                // Every active device must have the same type as the first one. Otherwise an error
                // is shown and nothing is updated.
                if (!firstDeviceType.equals(item.getText(1)))
                {
                    int style = SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL;
                    MessageBox messageBox = new MessageBox(shell, style);
                    messageBox.setText(Messages.getString("Common.Error"));
                    messageBox.setMessage(Messages.getString("LXRemoteUpdateDialog.RemoteUpdateDeviceNotTheSame"));
                    messageBox.open();
                    return;
                }
            }

            LXRemoteUpdateDialog.OperationType opType = LXRemoteUpdateDialog.OperationType.NOTHING;
            LXSpecialRemoteUpdateDialog.OperationType opTypeSP = LXSpecialRemoteUpdateDialog.OperationType.NOTHING;
            String fileName = "";
            String logFile = "";
            // This one buffer is passed to every dialog in the run, so whatever they add to it
            // accumulates across devices.
            StringBuffer messages = new StringBuffer();

            Map<TableItem, Integer> repeatFailedCount = new HashMap<TableItem, Integer>();
            if (markedActiveDevices.size() > 0)
            {
                if (onlyFirmwareUpdateView)
                {
                    lxSpecialRemoteUpdateDialog = new LXSpecialRemoteUpdateDialog(
                            shell, registeredServer, opTypeSP, fileName, logFile, messages, lxSpecialUpdateInfo);
                    lxSpecialRemoteUpdateDialog.open();
                }
                else
                {
                    // urzadzenia dodane w trakcie (newItems) trafiaja na koniec listy i sa ponawiane
                    for (int i = 0; i < markedActiveDevices.size(); i++)
                    {
                        try
                        {
                            // newItems is reset before each dialog. Whatever the dialog leaves in
                            // it (it reaches this object through registeredServer) is treated as
                            // the devices to repeat after this one.
                            newItems = new ArrayList<TableItem>();

                            // Multiple mode needs more than one device and a known selectedType.
                            // isMultipleLast compares against the current list size, so a device
                            // appended later can become the last one.
                            boolean isMultiple = markedActiveDevices.size() > 1 && selectedType != DeviceType.UNK;
                            boolean isMultipleLast = isMultiple && i == (markedActiveDevices.size() - 1);

                            lxRemoteUpdateDlg = new LXRemoteUpdateDialog(shell, registeredServer,
                                    markedActiveDevices.get(i).getText(0),
                                    markedActiveDevices.get(i).getText(1),
                                    opType, fileName, logFile, isMultiple, isMultipleLast, messages, i,
                                    markedActiveDevices.get(i));

                            lxRemoteUpdateDlg.open(onlyFirmwareUpdateView);
                        }
                        catch (Exception e)
                        {
                            String message = "Error occurred in device with serial number "
                                    + markedActiveDevices.get(i).getText() + " "
                                    + selectedType + " "
                                    + opType + " using file "
                                    + fileName
                                    + " Stacktrace: "
                                    + Arrays.toString(e.getStackTrace());
                            LogDisplayer.addLog(name,
                                    lxRemoteUpdateSQ,
                                    message);
                            e.printStackTrace();
                        }
                        finally
                        {
                            ArrayList<TableItem> tmpNewItems = new ArrayList<TableItem>();
                            for (TableItem item : newItems)
                            {
                                int count = 0;
                                if (repeatFailedCount.containsKey(item))
                                {
                                    count = repeatFailedCount.get(item);
                                }
                                repeatFailedCount.put(item, count + 1);

                                // The count is read before it is incremented, so a device is
                                // queued again only while its earlier repeats number fewer than
                                // REPEAT_FIRMWARE_UPDATE_COUNT. With a limit of 3, it is re-added
                                // on its first, second and third report and dropped on the fourth.
                                if (count < lxSpecialUpdateInfo.REPEAT_FIRMWARE_UPDATE_COUNT)
                                    tmpNewItems.add(item);
                            }

                            markedActiveDevices.addAll(tmpNewItems);

                            // The operation, file and log file chosen in one dialog are handed to
                            // the next device's dialog only when selectedType is not UNK.
                            // Otherwise every dialog starts from NOTHING and empty names.
                            if (selectedType != DeviceType.UNK)
                            {
                                opType = lxRemoteUpdateDlg.getOperationType();
                                fileName = lxRemoteUpdateDlg.getFileName();
                                logFile = lxRemoteUpdateDlg.getLogFile();
                            }
                            lxRemoteUpdateDlg = null;
                        }
                    }
                }
            }
        }
        else
        {
            // error
            int style = SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL;
            MessageBox messageBox = new MessageBox(shell, style);
            messageBox.setText(Messages.getString("Common.Error"));
            messageBox.setMessage(Messages.getString("LXRemoteUpdateDialog.RemoteUpdateDeviceNotSelected"));
            messageBox.open();
        }
    }

    private void showErrorSMSConnnectType(String deviceType, String deviceSerialNumber)
    {
        MessageDialog messageDialog = new MessageDialog(
                shell,
                Messages.getString("RegisteredServer.ErrorDeviceInSMSMode"),
                null,
                Messages.getString("RegisteredServer.CannotPerformRemoteUpdateBecauseDeviceIsInSMSMode")
                        .replace("{0}", deviceType.toUpperCase())
                        .replace("{1}", deviceSerialNumber),
                MessageDialog.ERROR,
                new String[]{Messages.getString("Common.OK")},
                0);
        messageDialog.open();
    }

    /**
     * Pokazuje dialog zmiany i wysyła wartości blokad do urządzenia.<br>
     * Obsługuje zarówno blokady trwale jak i tymczasowe (zamienia je w hex).
     */
    void showLxInputLocksDialog(TableItem[] items)
    {
        LXInputLocksDialog dialog = new LXInputLocksDialog(shell);
        if (dialog.open())
        {
            String num = String.valueOf(dialog.getValue());
            // The permanent lock value is sent in decimal, while the temporary one is sent as
            // lowercase hex without padding. For example, 255 gives "0xff" and the command
            // "RLIMIT=0xff".
            String numTMP = "0x" + Integer.toHexString(dialog.getValueTmp());
            for (TableItem item : items)
            {
                int sq;
                // The permanent and temporary locks are separate commands with separate sequence
                // numbers. Either, both or neither may be sent for each device.
                if (dialog.isSendLocks())
                {
                    synchronized (cmdClient)
                    {
                        sq = cmdClient.getLastCMDSQ();
                        cmdClient.sendMessage(new String[]{"command", "type", "sn", "numblk"},
                                new String[]{"Input", item.getText(1), item.getText(0), num});
                    }
                    LogDisplayer.addLog(name,
                            sq,
                            Messages.getString("RegisteredServer.SetLockLog")
                                    .replaceAll("\\{0}", num)
                                    .replaceAll("\\{1}", item.getText(1))
                                    .replaceAll("\\{2}", item.getText(0)));
                }
                if (dialog.isSendLocksTmp())
                {
                    synchronized (cmdClient)
                    {
                        sq = cmdClient.getLastCMDSQ();
                        cmdClient.sendMessage(new String[]{"command", "type", "sn", "deviceCommand"},
                                new String[]{"sendAnyCommand", item.getText(1), item.getText(0), "RLIMIT=" + numTMP});
                    }
                    LogDisplayer.addLog(name,
                            sq,
                            Messages.getString("RegisteredServer.SetUnlockTmpLog")
                                    .replaceAll("\\{0}", numTMP)
                                    .replaceAll("\\{1}", item.getText(1))
                                    .replaceAll("\\{2}", item.getText(0)));
                }
            }
        }
    }

    /**
     * Pokazuje okno z poleceniami AT dla urządzeń {@link DeviceType#LX}, {@link DeviceType#PX} oraz typu "cp"
     */
    void lxATCommand(TableItem[] items)
    {
        for (TableItem item : items)
        {
            // Rows of other types are skipped without a message. A matching row opens its own
            // dialog, one after another.
            if (item.getText(1).equalsIgnoreCase("px") ||
                    item.getText(1).equalsIgnoreCase("lx") ||
                    item.getText(1).equalsIgnoreCase("cp"))
            {
                pxATCommandDialog = new PXATCommandDialog(shell, registeredServer, item.getText(0), item.getText(1));
                pxATCommandDialog.open();
                // The field is cleared once open returns, so it refers to a dialog only during its
                // open call.
                pxATCommandDialog = null;
            }
        }
    }

    void lx_px_SendRS232Command(TableItem[] items)
    {
        for (TableItem item : items)
        {
            if (item.getText(1).equalsIgnoreCase("lx") ||
                    item.getText(1).equalsIgnoreCase("px"))
            {
                sendRS232CommandDialog =
                        new LXSendRS232CommandDialog(shell, registeredServer, item.getText(0), item.getText(1));
                sendRS232CommandDialog.open();
                sendRS232CommandDialog = null;
            }
        }
    }

    /**
     * Metoda przekazuje informacje o przelaczeniu wyjscia do odpowiednich innych metod.
     */
    void changeOutputState(DeviceType type, String selectedText)
    {
        // Types other than PX, LX and GD fall through the switch without doing anything.
        switch (type)
        {
            case PX:
            case LX:
                lxOutput(selectedText);
                break;
            case GD:
                gdOutput(selectedText);
                break;
        }
    }

    /**
     * Metoda która tworzy komende do wysłania do urządzenia {@link DeviceType#LX}
     * @param selectedText tekst wybranej pozycji menu, okreslajacy wyjscie i jego stan
     */
    void lxOutput(String selectedText)
    {
        String state;
        String num;
        TableItem[] items = allDevicesTable.getSelection();

        // Menu text is matched against the localized strings, so these keys must produce exactly
        // the labels used to build the menu. Both labelling schemes lead to the same outputs: Out0
        // is sab, Out1 and Aux 1 are aux, Out2 and Aux 2 are aux2, and Out3 is aux3.
        if (selectedText.equals(Messages.getString("RegisteredServer.TurnOnAuxN").replace("{0}", "1")))
        {
            state = "ON";
            num = "aux";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOnAuxN").replace("{0}", "2")))
        {
            state = "ON";
            num = "aux2";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOnSab")))
        {
            state = "ON";
            num = "sab";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOffAuxN").replace("{0}", "1")))
        {
            state = "OFF";
            num = "aux";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOffAuxN").replace("{0}", "2")))
        {
            state = "OFF";
            num = "aux2";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOffSab")))
        {
            state = "OFF";
            num = "sab";
        }
        /* Dzialanie "dla niewtajemniczonych" */
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOnOut0LX")))
        {
            state = "ON";
            num = "sab";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOffOut0LX")))
        {
            state = "OFF";
            num = "sab";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOnOut1LX")))
        {
            state = "ON";
            num = "aux";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOffOut1LX")))
        {
            state = "OFF";
            num = "aux";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOnOut2LX")))
        {
            state = "ON";
            num = "aux2";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOffOut2LX")))
        {
            state = "OFF";
            num = "aux2";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOnOut3LX")))
        {
            state = "ON";
            num = "aux3";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOffOut3LX")))
        {
            state = "OFF";
            num = "aux3";
        }

        else
        {
            // Unrecognized text returns before anything is sent or logged.
            return;
        }

        int sq;
        for (TableItem item : items)
        {
            synchronized (cmdClient)
            {
                sq = cmdClient.getLastCMDSQ();
                cmdClient.sendMessage(new String[]{"command", "type", "sn", "num", "state"},
                        new String[]{"Output", item.getText(1), item.getText(0), num, state});
            }

            LogDisplayer.addLog(name,
                    sq,
                    Messages.getString("RegisteredServer.SendToServer")
                            .replaceAll("\\{0}", selectedText)
                            .replaceAll("\\{1}", item.getText(1))
                            .replaceAll("\\{2}", item.getText(0))
            );
        }
    }
}
