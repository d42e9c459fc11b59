/*
 * Builds and runs a modal SWT dialog that updates firmware on queued devices using a fixed number
 * of worker threads. The user picks a firmware file and a log file, and can edit the target modem
 * and device version strings. Start takes up to THREAD_COUNT table items from
 * lxSpecialUpdateInfo.devicesInProcess and starts one LXSpecialRemoteUpdateLogic thread per slot,
 * stored in threadArray at the slot's index. swapThread later replaces the thread in a slot with
 * one for another item. Closing clears the shared flags, then interrupts and joins every thread
 * under the threadArray lock before disposing the shell on the UI thread. open blocks in its own
 * event loop until that disposal.
 */
package pl.com.quasavan.visual.device.lx;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;

/**
 * Extends SWT Dialog only to hold the parent shell; open creates its own Shell and runs the event
 * loop itself.
 */
public class LXSpecialRemoteUpdateDialog extends Dialog {

    private RegisteredServer rs;
    private String fileName;
    /**
     * Set true when the queue is empty right after an item was taken, and passed to that item's
     * logic instance.
     */
    private boolean isMultipleLast;
    /**
     * The caller's buffer, handed to every logic instance without being read here.
     */
    private StringBuffer messagesToDisplayIfMultipleLast;
    Text getConfFile;
    private Shell shell;
    private Button sendButton;
    private Text sendFirmwareFile;
    private Text sendLogFile;
    private Text modemVersion;
    private Text deviceVersion;
    private String logFile;
    private Button freezeLogCheckbox;
    /**
     * One progress bar per worker slot, sized THREAD_COUNT. open creates only the first
     * min(THREAD_COUNT, queued items) of them, so later entries stay null.
     */
    private ProgressBar[] bar;
    private Label progressLabel;
    // bufor logu, gdy pole tekstowe jest zamrozone
    private StringBuilder log;
    private Text logArea;
    // czy dodano plik z updatem
    private boolean isFirmwareFileAdded;
    // czy dodano plik logu
    private boolean isLogFileAdded;

    public enum OperationType {
        NOTHING, READ_CONF, WRITE_CONF, WRITE_FIRMWARE
    };

    // Streamy do przerwania zapisu/odczytu
    private BufferedInputStream bufferedInputStream = null;
    private BufferedOutputStream bufferedOutputStream = null;

    /**
     * Indexed by slot number. The constructor fills it with default instances so that
     * ArrayList.set(i, ...) in the Start handler has an element to replace instead of throwing
     * IndexOutOfBoundsException.
     */
    private ArrayList<LXSpecialRemoteUpdateLogic> lxRemoteLogicList;
    /**
     * Its index matches the slot number, because Start adds threads in slot order 0, 1, 2. It is
     * also the lock that the close handler and swapThread share.
     */
    private List<Thread> threadArray;
    private LXSpecialUpdateInfo lxSpecialUpdateInfo;

    public LXSpecialRemoteUpdateDialog(Shell parent, RegisteredServer rs, OperationType opType, String fileName,
                                       String logFile, StringBuffer messages, LXSpecialUpdateInfo lxSpecialUpdateInfo) {
        super(parent);
        this.rs = rs;
        this.fileName = fileName;
        this.isMultipleLast = false;
        this.messagesToDisplayIfMultipleLast = messages;
        this.isFirmwareFileAdded = false;
        this.isLogFileAdded = false;
        this.logFile = logFile;
        this.threadArray = Collections.synchronizedList(new ArrayList<Thread>());
        this.lxSpecialUpdateInfo = lxSpecialUpdateInfo;
        // THREAD_COUNT fixes the size of the bar array and of the logic list, so every slot index
        // from 0 up to THREAD_COUNT - 1 is valid in both.
        bar = new ProgressBar[lxSpecialUpdateInfo.THREAD_COUNT];
        this.lxRemoteLogicList = new ArrayList<LXSpecialRemoteUpdateLogic>();
        for (int i = 0; i < lxSpecialUpdateInfo.THREAD_COUNT; i++) {
            lxRemoteLogicList.add(new LXSpecialRemoteUpdateLogic());
        }

    }

    /**
     * Builds the three-column layout and centres the shell on its parent, then dispatches events
     * until the shell is disposed. After that it closes any open streams.
     */
    public void open() {
        Shell parent = getParent();
        shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        shell.setText(Messages.getString("UpdateDevicesFirmwareDialog.Title"));
        shell.setImage(ImageProducer.getImage(shell.getDisplay(), "res/lx_remote.png"));
        // Three columns: a label, a field and a browse button. Checkbox rows use one column for
        // the checkbox and let the field span the other two.
        GridLayout gl = new GridLayout(3, false);
        gl.marginTop = 5;
        gl.marginBottom = 5;
        gl.marginRight = 5;
        gl.marginLeft = 5;
        shell.setLayout(gl);
        // Both file fields and, at first, the version fields use this same GridData.
        GridData gd = new GridData(GridData.BEGINNING, GridData.CENTER, true, false);
        gd.widthHint = 300;
        Label label = new Label(shell, SWT.NONE);
        label.setText(Messages.getString("LXRemoteUpdateDialog.InputFile"));
        sendFirmwareFile = new Text(shell, SWT.BORDER);
        sendFirmwareFile.setLayoutData(gd);
        GridData gd5 = new GridData();
        gd5.horizontalAlignment = GridData.CENTER;
        gd5.widthHint = 60;
        Button selectInputConf = new Button(shell, SWT.PUSH);
        selectInputConf.setText("...");
        selectInputConf.setLayoutData(gd5);
        selectInputConf.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                widgetDefaultSelected(event);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {
                FileDialog dlg = new FileDialog(shell, SWT.OPEN);
                dlg.setFilterNames(new String[]{Messages.getString("LXRemoteUpdateDialog.EFIFilesExt")});
                dlg.setFilterExtensions(new String[]{"*.efi*"});
                String fn = dlg.open();
                if (fn != null) {
                    sendFirmwareFile.setText(fn);
                }
                // Once a file has been chosen the flag stays true; cancelling a later dialog does
                // not reset it.
                isFirmwareFileAdded = isFirmwareFileAdded || fn != null;

                // jesli plik logu tez byl dodany to odblokuj przycisk start operacji
                if (fn != null && isFirmwareFileAdded && isLogFileAdded) {

                    sendFirmwareFile.setText(fn);
                    sendButton.setEnabled(true);
                }
            }
        });

        // Plik z logiem
        label = new Label(shell, SWT.NONE);
        label.setText(Messages.getString("LXRemoteUpdateDialog.LogFile"));
        sendLogFile = new Text(shell, SWT.BORDER);
        sendLogFile.setLayoutData(gd);
        GridData gd6 = new GridData();
        gd6.horizontalAlignment = GridData.CENTER;
        gd6.widthHint = 60;
        Button selectLog = new Button(shell, SWT.PUSH);
        selectLog.setText("...");
        selectLog.setLayoutData(gd6);
        selectLog.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                widgetDefaultSelected(event);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {
                FileDialog dlg = new FileDialog(shell, SWT.SAVE);
                dlg.setFilterNames(new String[]{Messages.getString("Files.AllFilesExt")});
                dlg.setFilterExtensions(new String[]{"*.*"});
                String fn = dlg.open();
                // The path is stored only while logFile still holds the empty literal, so a
                // non-empty log path given to the constructor is kept and the text field is left
                // as it is.
                if (fn != null && logFile == "") {
                    sendLogFile.setText(fn);
                    logFile = fn;
                }
                isLogFileAdded = true;
                // jesli plik z updatem tez byl dodany to odblokuj przycisk start operacji
                if (fn != null && isFirmwareFileAdded && isLogFileAdded) {
                    sendButton.setEnabled(true);
                }
            }
        });

        // checkbox do wprowadzenia typu modemu
        Button checkboxModem = new Button(shell, SWT.CHECK);
        checkboxModem.setText(Messages.getString("LXRemoteUpdateDialog.ModemVersion"));
        checkboxModem.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                widgetDefaultSelected(event);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {
                // The checkbox only toggles whether the field can be edited; the field keeps
                // showing its current value either way.
                Button button = (Button) event.getSource();
                if (button.getSelection()) {
                    modemVersion.setEnabled(true);
                } else {
                    modemVersion.setEnabled(false);
                }
            }
        });
        // pole modemu
        modemVersion = new Text(shell, SWT.BORDER);
        modemVersion.setEnabled(false);
        // The initial value is read through rs, not through the lxSpecialUpdateInfo field given to
        // the constructor.
        modemVersion.setText(this.rs.lxSpecialUpdateInfo.FIRMWARE_MODEM_TO_UPDATE);
        modemVersion.setLayoutData(gd);
        modemVersion.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {

                // Every keystroke writes the current text straight back, with no validation; the
                // same happens for the device field below.
                rs.lxSpecialUpdateInfo.FIRMWARE_MODEM_TO_UPDATE = modemVersion.getText();
            }
        });

        // Checkbox
        Button checkboxDevice = new Button(shell, SWT.CHECK);
        checkboxDevice.setText(Messages.getString("LXRemoteUpdateDialog.DeviceVersion"));
        checkboxDevice.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                widgetDefaultSelected(event);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {
                Button btn = (Button) event.getSource();
                if (btn.getSelection()) {
                    deviceVersion.setEnabled(true);
                } else {
                    deviceVersion.setEnabled(false);
                }
            }
        });

        // Pole wersji urzadzenia
        deviceVersion = new Text(shell, SWT.BORDER);
        deviceVersion.setEnabled(false);
        deviceVersion.setText(this.rs.lxSpecialUpdateInfo.FIRMWARE_VERSION_TO_UPDATE);
        deviceVersion.setLayoutData(gd);
        deviceVersion.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {

                rs.lxSpecialUpdateInfo.FIRMWARE_VERSION_TO_UPDATE = deviceVersion.getText();
            }
        });

        // Each version field takes the rest of its checkbox's row.
        GridData tmpGd = new GridData(GridData.BEGINNING, GridData.CENTER, true, false);
        tmpGd.horizontalSpan = 2;
        tmpGd.widthHint = 300;
        // Replaces gd so that each version field spans columns two and three. Both fields share
        // this one GridData object.
        deviceVersion.setLayoutData(tmpGd);
        modemVersion.setLayoutData(tmpGd);

        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        // Spanning all three columns makes the separator cross the full width of the dialog.
        gridData.horizontalSpan = 3;
        gridData.verticalIndent = 10;
        Label separator = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
        separator.setLayoutData(gridData);
        // CheckBox
        gridData = new GridData();
        gridData.horizontalSpan = 3;
        gridData.verticalIndent = 10;
        freezeLogCheckbox = new Button(shell, SWT.CHECK);
        freezeLogCheckbox.setText(Messages.getString("LXRemoteUpdateDialog.FreezeTextField"));
        freezeLogCheckbox.setLayoutData(gridData);
        freezeLogCheckbox.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent selectionEvent) {
                widgetDefaultSelected(selectionEvent);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent selectionEvent) {
                // Checking the box copies the visible text into log, and addMessage then appends
                // to that buffer. Unchecking replaces the text with the buffer and moves the caret
                // to the end so the newest lines show. log is non-null whenever the box is
                // unchecked because the box starts unchecked.
                if (freezeLogCheckbox.getSelection()) {
                    log = new StringBuilder(logArea.getText());
                } else {
                    String logText = log.toString();
                    logArea.setText(logText);
                    logArea.setSelection(logText.length());
                }

            }

        });

        gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        // The height scales with the system font size; for example, a 9-point font gives a hint of
        // 22 * 9 = 198.
        float h = Display.getDefault().getSystemFont().getFontData()[0].getHeight();
        gridData.heightHint = (int) (22 * h);
        gridData.horizontalSpan = 3;
        logArea = new Text(shell, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
        logArea.setLayoutData(gridData);

        GridData gdLabel = new GridData(SWT.FILL, SWT.FILL, true, false);
        gdLabel.horizontalSpan = 3;

        progressLabel = new Label(shell, SWT.CENTER);

        // The counters are reset on every open, so the label starts at 0/allSelectedDevices.
        lxSpecialUpdateInfo.succeededToUpdateDevices = 0;
        lxSpecialUpdateInfo.failedToUpdateDevices = 0;

        setProgressLabel(lxSpecialUpdateInfo.succeededToUpdateDevices, lxSpecialUpdateInfo.failedToUpdateDevices,
                lxSpecialUpdateInfo.allSelectedDevices);
        progressLabel.setLayoutData(gdLabel);

        GridData gd2 = new GridData(SWT.FILL, SWT.FILL, true, false);
        gd2.horizontalSpan = 3;
        gd2.heightHint = 7;
        // This is the queue size when the dialog opens. It is captured once and passed to every
        // logic instance.
        int allSelectedItems = lxSpecialUpdateInfo.devicesInProcess.size();

        // Equals min(THREAD_COUNT, queued items); for example, THREAD_COUNT 4 with 2 items gives 2
        // bars, and with 10 items gives 4.
        int maxBarCount = (lxSpecialUpdateInfo.THREAD_COUNT > allSelectedItems) ? allSelectedItems
                : lxSpecialUpdateInfo.THREAD_COUNT;

        for (int i = 0; i < maxBarCount; i++) {
            bar[i] = new ProgressBar(shell, SWT.SMOOTH);
            bar[i].setMinimum(0);
            bar[i].setMaximum(100);
            bar[i].setLayoutData(gd2);
        }

        GridData gd3 = new GridData(GridData.CENTER, GridData.CENTER, true, false);
        gd3.widthHint = 80;
        gd3.horizontalSpan = 3;
        // Inside the anonymous listener, this would refer to the listener, so the dialog is
        // captured here.
        LXSpecialRemoteUpdateDialog tmpThis = this;
        sendButton = new Button(shell, SWT.PUSH);
        sendButton.setText(Messages.getString("LXRemoteUpdateDialog.Start"));
        sendButton.setEnabled(false);
        sendButton.setLayoutData(gd3);
        sendButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {


                // Before any thread starts, the two version strings are written to the chosen log
                // file.
                writeLog(Messages.getString("LXRemoteUpdateDialog.DeviceVersion") + " "  + deviceVersion.getText());
                writeLog(Messages.getString("LXRemoteUpdateDialog.ModemVersion") + " "  + modemVersion.getText());
                // Stops when the queue runs out or every slot is used; for example, 3 items with 4
                // slots start slots 0 to 2 and leave the queue empty.
                for (int i = 0; (lxSpecialUpdateInfo.devicesInProcess.size() > 0)
                        && (i < lxSpecialUpdateInfo.THREAD_COUNT); i++) {
                    TableItem item = lxSpecialUpdateInfo.devicesInProcess.poll();
                    // True only for the thread that takes the last queued item.
                    isMultipleLast = lxSpecialUpdateInfo.devicesInProcess.size() == 0;
                    // Column 0 and column 1 of the item are passed as the serial number and type,
                    // as swapThread does, with a retry count of 0.
                    lxRemoteLogicList.set(i, new LXSpecialRemoteUpdateLogic(tmpThis, rs, fileName, messagesToDisplayIfMultipleLast, item,
                            item.getText(0), item.getText(1), isMultipleLast, allSelectedItems, i, lxSpecialUpdateInfo, 0));
                    Thread newThread = new Thread(lxRemoteLogicList.get(i));
                    threadArray.add(newThread);
                    newThread.start();
                }

                // Start can be pressed only once per dialog, because nothing in this class enables
                // the button again.
                sendButton.setEnabled(false);

            }
        });
        Button cancelButton = new Button(shell, SWT.PUSH);
        cancelButton.setText(Messages.getString("Common.Close"));
        cancelButton.setLayoutData(gd3);

        // The Close button and the window's close request share this listener. Setting doit to
        // false stops the shell closing at once, so disposal happens only after the threads have
        // ended.
        Listener closeListener = new Listener() {
            public void handleEvent(Event e) {
                // Disabling the shell blocks further input while shutdown runs.
                shell.setEnabled(false);
                e.doit = false;
                // The joins run on a separate thread because blocking the UI thread would stall
                // the event loop that syncExec calls, such as the one in swapThread, wait on.
                new Thread(new Runnable() {
                    public void run() {

                        synchronized (threadArray) {
                            // The flags are cleared on the shared info object that each logic
                            // instance was given, before any thread is interrupted.
                            for (int i = 0; i < lxSpecialUpdateInfo.isUpdateCheckVersionEnableForThread.length; i++) {
                                lxSpecialUpdateInfo.isUpdateCheckVersionEnableForThread[i] = false;
                            }
                            lxSpecialUpdateInfo.updateFirmwareFlag1 = false;

                            // Holding the threadArray lock while interrupting and joining keeps
                            // swapThread, which takes the same lock, from putting new threads into
                            // slots during shutdown.
                            for (Thread thread : threadArray) {
                                thread.interrupt();
                            }

                            for (Thread thread : threadArray) {
                                try {
                                    thread.join();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Swaps in a fresh info object and thread list; the old ones remain
                            // with the logic instances that hold them.
                            lxSpecialUpdateInfo = new LXSpecialUpdateInfo();
                            threadArray = Collections.synchronizedList(new ArrayList<Thread>());

                            Display.getDefault().syncExec(new Runnable() {

                                @Override
                                public void run() {

                                    // Widgets must be disposed on the UI thread, hence syncExec.
                                    // Disposal ends the loop in open.
                                    shell.dispose();

                                }
                            });

                        }
                        // Runs after the lock is released and the shell is gone, because writeLog
                        // needs only the log file path.
                        writeLog(Messages.getString("LXRemoteUpdateDialog.RemoteDeviceWindowClose"));

                    }
                }).start();

            }
        };
        cancelButton.addListener(SWT.Selection, closeListener);
        shell.addListener(SWT.Close, closeListener);
        // Cancelling the Escape traversal means Esc does not close the dialog; only Close or the
        // window's close request do, and both go through the shutdown above.
        shell.addListener(SWT.Traverse, new Listener() {
            @Override
            public void handleEvent(Event event) {
                if (event.detail == SWT.TRAVERSE_ESCAPE) {
                    event.doit = false;
                }
            }
        });

        // Jesli juz podano nazwe pliku jako parametr to ustaw go
        if (fileName != "") {
            sendFirmwareFile.setText(fileName);
        }

        shell.pack();

        Rectangle parentSize = parent.getBounds();
        Rectangle mySize = shell.getBounds();
        // Centres the dialog on the parent; for example, parent x 100 and width 800 with a dialog
        // width of 400 gives x = 200 + 100 = 300.
        int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
        int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

        int maxH = shell.getDisplay().getPrimaryMonitor().getBounds().height;

        // Only Y is clamped, to the range from 0 to the primary monitor's height; X is left as
        // computed.
        if (locationY > maxH) {
            locationY = maxH;
        }

        if (locationY < 0) {
            locationY = 0;
        }

        shell.setLocation(new Point(locationX, locationY));
        shell.open();

        Display display = parent.getDisplay();
        // The usual SWT loop; open returns only after the shell is disposed.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        // A close error is printed and the field is set to null either way.
        if (bufferedInputStream != null) {
            try {
                bufferedInputStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            bufferedInputStream = null;
        }
        if (bufferedOutputStream != null) {
            try {
                bufferedOutputStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            bufferedOutputStream = null;
        }
    }

    /**
     * Touches SWT widgets, so it must run on the UI thread. When frozen, CRLF is added after each
     * message; when live, the text is appended exactly as given.
     */
    public void addMessage(String message) {
        if (freezeLogCheckbox.getSelection()) {
            log.append(message);
            log.append("\r\n");
        } else {
            logArea.append(message);
        }
    }

    /**
     * For example, succeeded 3, failed 1 and end 10 show "Progress 4/10    Failed  1    Succeeded
     * 3", using the localised words.
     */
    void setProgressLabel(int succeededValue, int failedValue, int endValue) {
        progressLabel.setText(Messages.getString("LXRemoteUpdateDialog.Progress") + " "
                + Integer.toString(succeededValue + failedValue) + "/" + endValue + "    "
                + Messages.getString("LXRemoteUpdateDialog.Failed") + "  " + failedValue + "    "
                + Messages.getString("LXRemoteUpdateDialog.Succeeded") + " " + succeededValue);
    }

    /**
     * Reads the item's two columns on the UI thread, then, under the threadArray lock, builds a
     * new logic for the same slot. It waits for the slot's current thread, stores the new one and
     * starts it. Nothing happens when the shell is null or disposed.
     */
    void swapThread(int threadNumber, TableItem item, int allSelectedItems, int retry) {
        if (shell != null) {
            if (!shell.isDisposed()) {
                // These serve as mutable holders that the anonymous Runnable can set; their values
                // are read once syncExec has returned.
                AtomicReference<String> serialNo = new AtomicReference<String>();
                AtomicReference<String> type = new AtomicReference<String>();
                // pobieranie rzeczy na ktorych pracuje GUI musi sie odbywac przez to
                // poniewaz nie mozna z poziomu watku operacyjnego odwolywac sie do GUI
                Display.getDefault().syncExec(new Runnable() {

                    @Override
                    public void run() {
                        serialNo.set(item.getText(0));
                        type.set(item.getText(1));

                    }
                });
                synchronized (threadArray) {

                    // Checked again under the lock, because the close handler may dispose the
                    // shell between the first check and taking the lock.
                    if ((shell != null) && !shell.isDisposed()) {
                        // w celu zamknięcia danego wątku
                        Thread newThread = null;
                        LXSpecialRemoteUpdateDialog tmpThis = this;
                        // The item is passed in rather than taken from the queue here, so the last
                        // flag reflects the queue as it stands now.
                        isMultipleLast = lxSpecialUpdateInfo.devicesInProcess.size() == 0;
                        LXSpecialRemoteUpdateLogic updateLogic = new LXSpecialRemoteUpdateLogic(
                                tmpThis,
                                rs,
                                fileName,
                                messagesToDisplayIfMultipleLast,
                                item, serialNo.get(),
                                type.get(),
                                isMultipleLast,
                                allSelectedItems,
                                threadNumber,
                                lxSpecialUpdateInfo, retry);
                        newThread = new Thread(updateLogic);
                        try {
                            // Any exception from the join or the lookup is ignored, and the slot
                            // is still replaced.
                            threadArray.get(threadNumber).join();
                        } catch (Exception e) {
                        }

                        threadArray.set(threadNumber, newThread);
                        newThread.start();
                    }
                }

            }

        }
    }

    private void writeLog(String message) {

        // A local-time timestamp to the second is placed before each line.
        String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime());
        PrintWriter out;

        try {

            // Opened in append mode for each call and closed afterwards, so every message adds one
            // line encoded in Windows-1250. An unknown charset would raise an IOException subclass
            // and be caught here.
            out = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(getLogFile(), true), "Windows-1250")));
            out.println(timeStamp + " - " + message);
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Shell getShell() {
        return shell;
    }

    public Button getSendButton() {
        return sendButton;
    }

    public Text getSendFirmwareFile() {
        return sendFirmwareFile;
    }

    public String getLogFile() {
        return logFile;
    }

    /**
     * Returns null for slots past the bars created in open, and throws when i is THREAD_COUNT or
     * more.
     */
    public ProgressBar getBar(int i) {
        return bar[i];
    }
}
