/*
 * Runs a modal SWT dialog that drives a remote transfer with one device through a
 * RegisteredServer: it reads the device configuration into a CMI file, writes a CMI file to the
 * device, or writes a firmware file. open builds either the three-option view or the firmware-only
 * view, may start a preset operation at once, and then runs the event loop until the shell is
 * disposed. startRemoteOperation sends the first query, and each later server reply is expected
 * through responseReceived. That method steps a state machine held in current_op, lastPos,
 * frame_no and the two stream fields, sending one hex-encoded frame per reply. When the state
 * returns to OP_NOOP the streams are closed and Start is enabled again; in multiple mode the
 * dialog then either shows the collected results or disposes itself.
 */
package pl.com.quasavan.visual.device.lx;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.CRC32;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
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
import org.xml.sax.Attributes;

import pl.com.quasavan.logic.memory.CMIConfig;
import pl.com.quasavan.logic.memory.CMIDeviceType;
import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.HexConverter;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;

/**
 * Transfer state lives in instance fields that each run rewrites, so one instance handles one
 * operation at a time; the shell exists only from open until it is disposed.
 */
public class LXRemoteUpdateDialog extends Dialog {
	/**
	 * Preset passed to the constructor: NOTHING opens the dialog idle with "set configuration"
	 * chosen, and any other value preselects that option and starts it as soon as the shell opens;
	 * startRemoteOperation(true) overwrites it with the option actually started.
	 */
	public enum OperationType {
		NOTHING,
		READ_CONF,
		WRITE_CONF,
		WRITE_FIRMWARE
	}
	
	/**
	 * Transfer-phase codes for current_op, compared by makeUpdateStep; 0, 4 and 5 below are the
	 * idle and buffer-size phases.
	 */
	public static final int OP_RECV_CONFG = 1;
	public static final int OP_SEND_CONFG = 2;
	public static final int OP_SEND_FIRMW = 3;
	
	/**
	 * OP_BEFORE_CHECK_BUFFER_SIZE means the device query was sent and the next reply triggers the
	 * buffer-size request; OP_CHECK_BUFFER_SIZE means that request was sent and its reply carries
	 * the size.
	 */
	private static final int OP_NOOP = 0;
	private static final int OP_BEFORE_CHECK_BUFFER_SIZE = 4;
	private static final int OP_CHECK_BUFFER_SIZE = 5;
	
	/**
	 * Byte offset of the big-endian total length inside a CMI image; bytes 0 to 3 hold the CRC32
	 * of bytes 4 up to that length.
	 */
	private static final int CMI_LEN_OFFSET = 12;
	
	/**
	 * Attribute id asked for with "GETATTRIBUTE=16"; a reply starting "ATTRIBUTE(16):" tells
	 * whether the device exchanges configurations encoded.
	 */
	static final int SCMD_ID_CONFIG_ENCODED = 16;
	
	/**
	 * Bit flags for the frame type byte: CF marks configuration data, FF marks firmware data, EN
	 * is ORed onto the last frame, and RCF asks the device for data. For example, the last
	 * firmware frame carries FF|EN = 6.
	 */
	private static final int CF = 1;
	private static final int FF = 2;
	private static final int EN = 4;
	private static final int RCF = 8;
	
	/**
	 * Largest payload asked for in one read request when receiving a configuration.
	 */
	static final int RECV_FRAME_LEN = 256;

	private RegisteredServer registeredServer;
	private OperationType operationType;
	private String fileName;
	/**
	 * These three fields describe a run over several devices: when an operation ends, a non-last
	 * dialog disposes itself, and the last one prints a separator, the shared messages buffer and
	 * its own numbered result.
	 */
	private boolean multipleEnabled;
	private boolean isMultipleLast;
	private int multipleIndex;
	private StringBuffer messagesToDisplayIfMultipleLast;
	private String returnMessage;
	private String serialNo;
	private String type;
	
	/**
	 * Current state of the transfer state machine; responseReceived treats any return to OP_NOOP
	 * as the end of the run.
	 */
	private int current_op = OP_NOOP;
	/**
	 * Byte offset in the file of the next frame; it grows after each frame sent or saved and is
	 * reset to 0 when the device-entry reply arrives.
	 */
	private int lastPos;
	private boolean bLastFrameSent;
	/**
	 * Frames sent so far; 0 means none yet, which makeUpdateStep uses to run the first-frame steps
	 * and to accept a reply that has no SEND status.
	 */
	private int frame_no;
	/**
	 * Estimated frame count, used only for the progress bar and log text; startRemoteOperation
	 * sets a placeholder of 1000 until a file size or confLen is known.
	 */
	private int max_frames;
	/**
	 * Payload size of each outgoing data frame, derived from the device buffer size in
	 * acquireBufferSize.
	 */
	private int current_frame_len;
	/**
	 * Total configuration length read from the first received frame; it stays 0 until then, which
	 * keeps read requests at RECV_FRAME_LEN.
	 */
	private int confLen;
	
	private Shell shell;
	private Button getConf;
	private Text getConfFile;
	private Button buttonSend;
	private Button sendConf;
	private Text sendConfFile;
	private Button sendFirmware;
	private Text sendFirmwareFile;
	private Text sendLogFile;
	private Button selectInputFirm;
	private Button selectInputConf;
	private Button selectOutputConf;
	private String logFile;
	private Text tlog;
	private ProgressBar bar;
	/**
	 * In the firmware-only view, Start is enabled only after both a firmware file and a log file
	 * have been picked through their browse dialogs.
	 */
	private boolean isFirmwareFileAdded;
	private boolean isLogFileAdded;
	private TableItem thisItem;
	
	/**
	 * Stream of the file being sent, or of the output being received; the setup steps open it, and
	 * it is closed when the run ends or the shell closes.
	 */
	private BufferedInputStream bufferedInputStream = null;
	private BufferedOutputStream bufferedOutputStream = null;
	
	private boolean getGoing = true;
	
	/**
	 * Flipped each time a configuration send starts. While set, makeUpdateStep sends a comm-lock
	 * request after the buffer-size reply, and a GETCOMMLOCK:1 reply makes responseReceived hand
	 * over to the server's unlock handling.
	 */
	private boolean sendGetCommLock = false;
	/**
	 * Chosen by open. It decides which widgets exist, since the firmware-only view creates none of
	 * the radio buttons or configuration fields, and it turns on writeLog.
	 */
	private boolean isJustFirmwareUpdateView = false;

	/**
	 * Only stores its arguments; no widgets exist until open. messages is the shared text shown by
	 * the last dialog of a multiple run, and thisTableItem is the item added to
	 * registeredServer.newItems on some outcomes.
	 */
	public LXRemoteUpdateDialog(Shell parent, RegisteredServer registeredServer, String serialNo, String type, OperationType operationType,
			String fileName, String logFile, boolean isMultiple, boolean isMultipleLast,
			StringBuffer messages, int multipleIndex, TableItem thisTableItem)
	{
		super (parent);
		this.type = type;
		this.logFile = logFile;
		this.fileName = fileName;
		this.serialNo = serialNo;
		this.returnMessage = null;
		this.isLogFileAdded = false;
		this.thisItem = thisTableItem;
		this.isFirmwareFileAdded = false;
		this.multipleEnabled = isMultiple;
		this.multipleIndex = multipleIndex;
		this.operationType = operationType;
		this.isMultipleLast = isMultipleLast;
		this.registeredServer = registeredServer;
		this.messagesToDisplayIfMultipleLast = messages;
	}
	
	/**
	 * Blocks until the shell is disposed, since both views run their own event loop.
	 */
	public void open (boolean isJustFirmwareUpdateView) {
		this.isJustFirmwareUpdateView = isJustFirmwareUpdateView;
		if(this.isJustFirmwareUpdateView)
			openFirmwareUpdateView();
		else
			openStandardUpdateView();
	}
	/**
	 * Builds three radio options, each with a path field and a browse button, plus a log area, a
	 * progress bar, and Start and Close buttons; choosing a radio enables only its own field and
	 * button and records the matching operationType.
	 */
	private void openStandardUpdateView () {
		Shell parent = getParent();
		shell = new Shell (parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		
		// The title placeholders {0} and {1} receive the serial number and the upper-cased device
		// type.
		shell.setText(Messages.getString("LXRemoteUpdateDialog.Title").replaceAll("\\{0\\}", serialNo).replaceAll("\\{1\\}", type.toUpperCase()));
		shell.setImage (ImageProducer.getImage(shell.getDisplay(), "res/lx_remote.png"));

		GridLayout layout = new GridLayout(3, false);
		layout.marginLeft = 5;
		layout.marginRight = 5;
		layout.marginBottom = 5;
		layout.marginTop = 5;
		shell.setLayout(layout);

		GridData gd1 = new GridData();
		gd1.horizontalAlignment = SWT.BEGINNING;
		gd1.verticalAlignment = SWT.FILL;
		gd1.grabExcessHorizontalSpace = true;
		gd1.horizontalSpan = 3;
		gd1.widthHint = 300;
		
		getConf = new Button(shell, SWT.RADIO);
		getConf.setText(Messages.getString("Dialog.GetConfig"));
		getConf.setLayoutData(gd1);
		getConf.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);
			}
			public void widgetSelected(SelectionEvent event) {
				if(getConf.getSelection()) {
					getConfFile.setEnabled(true);
					selectOutputConf.setEnabled(true);
					sendConfFile.setEnabled(false);
					selectInputConf.setEnabled(false);
					sendFirmwareFile.setEnabled(false);
					selectInputFirm.setEnabled(false);
					operationType = OperationType.READ_CONF;
				}
			}
		});

		new Label(shell, SWT.NONE).setText(Messages.getString("LXRemoteUpdateDialog.OutputFile"));

		GridData gd3 = new GridData();
		gd3.horizontalAlignment = SWT.FILL ;
		gd3.verticalAlignment = GridData.CENTER ;
		gd3.grabExcessHorizontalSpace = true;
		gd3.widthHint = 300;		
		
		getConfFile = new Text (shell, SWT.BORDER);
		getConfFile.setLayoutData(gd3);
		getConfFile.setEnabled(false);

		GridData gd = new GridData();
		gd.horizontalAlignment =  GridData.CENTER;
		gd.widthHint = 60;		

		selectOutputConf = new Button(shell, SWT.PUSH);
		selectOutputConf.setText("...");
		selectOutputConf.setLayoutData(gd);
		selectOutputConf.setEnabled(false);
		selectOutputConf.addSelectionListener(
				 new SelectionListener()
	        {
	            public void widgetSelected(SelectionEvent event)
	            {
	                widgetDefaultSelected(event);
	            }

	            public void widgetDefaultSelected(SelectionEvent event)
	            {
	                // A chosen path replaces the field text; cancelling leaves the field
	                // unchanged.
	                FileDialog dlg = new FileDialog(shell, SWT.SAVE);
	                dlg.setFilterNames(new String [] {Messages.getString("LXRemoteUpdateDialog.CMIFilesExt"), Messages.getString("Files.AllFilesExt")});
	                dlg.setFilterExtensions(new String [] {"*.cmi"});
	                String fn = dlg.open();
	                if (fn != null) {
	                	getConfFile.setText(fn);
	                }
	            }
	        });

		sendConf = new Button(shell, SWT.RADIO);
		sendConf.setText(Messages.getString("LXRemoteUpdateDialog.SetConfig"));
		sendConf.setLayoutData(gd1);
		sendConf.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);
			}
			public void widgetSelected(SelectionEvent event) {
				if(sendConf.getSelection()) {
					getConfFile.setEnabled(false);
					selectOutputConf.setEnabled(false);
					sendConfFile.setEnabled(true);
					selectInputConf.setEnabled(true);
					sendFirmwareFile.setEnabled(false);
					selectInputFirm.setEnabled(false);	
					operationType = OperationType.WRITE_CONF;
				}
			}
		});
		
		new Label(shell, SWT.NONE).setText(Messages.getString("LXRemoteUpdateDialog.InputFile"));

		gd3 = new GridData();
		gd3.horizontalAlignment = SWT.FILL ;
		gd3.verticalAlignment = GridData.CENTER ;
		gd3.grabExcessHorizontalSpace = true;
		gd3.widthHint = 300;		
		
		sendConfFile = new Text (shell, SWT.BORDER);
		sendConfFile.setLayoutData(gd3);
		selectInputConf = new Button(shell, SWT.PUSH);
		selectInputConf.setText("...");
		selectInputConf.setLayoutData(gd);
		selectInputConf.addSelectionListener(
				 new SelectionListener()
	        {
	            public void widgetSelected(SelectionEvent event)
	            {
	                widgetDefaultSelected(event);
	            }

	            public void widgetDefaultSelected(SelectionEvent event)
	            {
	                FileDialog dlg = new FileDialog(shell, SWT.OPEN);
	                dlg.setFilterNames(new String [] {Messages.getString("LXRemoteUpdateDialog.CMIFilesExt"), Messages.getString("Files.AllFilesExt")});
	                dlg.setFilterExtensions(new String [] {"*.cmi"});
	                String fn = dlg.open();
	                if (fn != null) {
	                	sendConfFile.setText(fn);
	                	// The chosen CMI file is checked against this dialog's device type at
	                	// once, and Start stays disabled while the file is for another device
	                	// family.
	                	if(!inputCmiFileIsForProperDevice()) {
	                		setFinalResult(Messages.getString("LXRemoteUpdateDialog.ConfigurationFileForWrongDevice") + "\n");
	                		buttonSend.setEnabled(false);
	                	}
	                	else
	                		buttonSend.setEnabled(true);
	                }
	            }
	        });

		sendFirmware = new Button(shell, SWT.RADIO);
		sendFirmware.setText(Messages.getString("LXRemoteUpdateDialog.SendFirmware"));
		sendFirmware.setLayoutData(gd1);
		sendFirmware.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);
			}
			public void widgetSelected(SelectionEvent event) {
				if(sendFirmware.getSelection()) {
					getConfFile.setEnabled(false);
					selectOutputConf.setEnabled(false);
					sendConfFile.setEnabled(false);
					selectInputConf.setEnabled(false);
					sendFirmwareFile.setEnabled(true);
					selectInputFirm.setEnabled(true);
					operationType = OperationType.WRITE_FIRMWARE;
				}
			}
		});

		new Label(shell, SWT.NONE).setText(Messages.getString("LXRemoteUpdateDialog.InputFile"));

		
	    // Height of the system font, used to size the firmware path field and the log area
	    // relative to the font.
	    float h = Display.getDefault().getSystemFont ().getFontData ()[0].getHeight();
	    gd3 = new GridData();
		gd3.horizontalAlignment = SWT.FILL ;
		gd3.verticalAlignment = GridData.CENTER ;
		gd3.grabExcessHorizontalSpace = true;
		gd3.widthHint = (int)(37 * h);		
		
		sendFirmwareFile = new Text (shell, SWT.BORDER);
		sendFirmwareFile.setLayoutData(gd3);
		sendFirmwareFile.setEnabled(false);
		
		selectInputFirm = new Button(shell, SWT.PUSH);
		selectInputFirm.setText("...");
		selectInputFirm.setLayoutData(gd);
		selectInputFirm.setEnabled(false);
		selectInputFirm.addSelectionListener(
				 new SelectionListener()
	        {
	            public void widgetSelected(SelectionEvent event)
	            {
	                widgetDefaultSelected(event);
	            }

	            public void widgetDefaultSelected(SelectionEvent event)
	            {
	                FileDialog dlg = new FileDialog(shell, SWT.OPEN);
	                dlg.setFilterNames(new String [] {Messages.getString("LXRemoteUpdateDialog.EFIFilesExt")});
	                dlg.setFilterExtensions(new String [] {"*.efi*"});
	                String fn = dlg.open();
	                if (fn != null) 
	                	sendFirmwareFile.setText(fn);
	            }
	        });

		gd3 = new GridData();
		gd3.horizontalAlignment = SWT.FILL ;
		gd3.verticalAlignment = SWT.FILL ;
		gd3.grabExcessHorizontalSpace = true;
	    gd3.heightHint = (int)(11 * h);		
	    gd3.horizontalSpan = 3;

		tlog = new Text (shell, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.READ_ONLY);
		tlog.setLayoutData(gd3);

		gd3 = new GridData();
		gd3.horizontalAlignment = SWT.FILL ;
		gd3.verticalAlignment = SWT.FILL ;
		gd3.grabExcessHorizontalSpace = true;
	    gd3.horizontalSpan = 3;

		bar = new ProgressBar (shell, SWT.SMOOTH);
	    bar.setBounds (10, 10, 200, 32);
	    bar.setMinimum (0);
	    bar.setMaximum (100);
		bar.setLayoutData(gd3);
		
		GridData gd4 = new GridData();
		gd4.horizontalAlignment = GridData.CENTER;
		gd4.verticalAlignment = SWT.FILL ;
		gd4.grabExcessHorizontalSpace = true;
		gd4.widthHint = 80;	

		Composite c = new Composite(shell, SWT.NONE);
		c.setLayout(new GridLayout(2, true));

		GridData gd5 = new GridData();
		gd5.horizontalAlignment = SWT.FILL ;
		gd5.verticalAlignment = SWT.FILL ;
		gd5.grabExcessHorizontalSpace = true;
		gd5.horizontalSpan = 3;
		gd5.widthHint = 300;
		c.setLayoutData(gd5);
		
		buttonSend = new Button(c, SWT.PUSH);
		buttonSend.setText(Messages.getString("LXRemoteUpdateDialog.Start"));
		buttonSend.setLayoutData(gd4);
		buttonSend.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				startRemoteOperation(true);
			}
		});
		
		gd4 = new GridData();
		gd4.horizontalAlignment = GridData.CENTER;
		gd4.verticalAlignment = SWT.FILL ;
		gd4.grabExcessHorizontalSpace = true;
		gd4.widthHint = 80;	

		Button buttonCancel = new Button(c, SWT.PUSH);
		buttonCancel.setText(Messages.getString("Common.Close"));
		buttonCancel.setLayoutData(gd4);
		buttonCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				shell.close();
			}
		});

		// Swallows Escape so the keyboard cannot dismiss the dialog while a transfer runs.
		shell.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event event) {
				if(event.detail == SWT.TRAVERSE_ESCAPE)
					event.doit = false;
			}
		});		
		
		// Preselects the option given by operationType. For READ_CONF the output name gets
		// "_TYPE#serial" before its extension: "conf.cmi" with type "lx" and serial "123" becomes
		// "conf_LX#123.cmi", and a name without a dot also gets ".cmi" appended.
		switch (operationType) {
		case READ_CONF:
			getConf.setSelection(true);
			int extPos = fileName.lastIndexOf('.');
			String tmp;
			if (extPos >= 0)
				tmp = fileName.substring(0, extPos) +"_"+type.toUpperCase()+ "#" + serialNo + fileName.substring(extPos);
			else
				tmp = fileName +"_"+type.toUpperCase()+ "#" + serialNo+".cmi";
			getConfFile.setText(tmp);
			break;
		case WRITE_CONF:
			sendConf.setSelection(true);
			sendConfFile.setText(fileName);
			break;
		case WRITE_FIRMWARE:
			sendFirmware.setSelection(true);
			sendFirmwareFile.setText(fileName);
			break;
		case NOTHING:
		default:
			sendConf.setSelection(true);
			break;
		}

		shell.pack();
		
		Rectangle parentSize = parent.getBounds();
		Rectangle mySize = shell.getBounds();

		// Centres the dialog over its parent and keeps the top edge between 0 and the height of
		// the primary monitor.
		int locationX = (parentSize.width - mySize.width)/2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height)/2 + parentSize.y;
		int maxH = shell.getDisplay().getPrimaryMonitor().getBounds().height;
		if(locationY > maxH)
			locationY = maxH;
		if(locationY < 0)
			locationY = 0;
		
		shell.setLocation(new Point(locationX, locationY));
		shell.open();
		// A preset operation starts at once with its fields locked; startRemoteOperation(false)
		// keeps fileName and operationType as given.
		if(operationType != OperationType.NOTHING) {
			getConfFile.setEnabled(false);
			sendConfFile.setEnabled(false);
			sendFirmwareFile.setEnabled(false);
			selectInputConf.setEnabled(false);
			selectInputFirm.setEnabled(false);
			selectOutputConf.setEnabled(false);
			startRemoteOperation(false);
		}
		// responseReceived runs during this loop, and a non-last dialog in a multiple run ends the
		// loop by disposing the shell.
		Display display = parent.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}

		// Closes any stream a transfer left open when the shell was closed mid-run.
		if(bufferedInputStream != null) {
			try {
				bufferedInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			bufferedInputStream = null;
		}
		if(bufferedOutputStream != null) {
			try {
				bufferedOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			bufferedOutputStream = null;
		}
	}

	/**
	 * Reads the device type from the file named in the input field; the check below logs the type
	 * it found.
	 */
	private boolean inputCmiFileIsForProperDevice() {
		File cmiFile = new File(sendConfFile.getText());
		return this.isConfigurationFileForProperDeviceType(cmiFile);
	}

	/**
	 * Resolves the numeric device type stored in the file to a CMIDeviceType, or UNKNOWN when
	 * nothing matches. It logs that type and returns whether its device family equals this
	 * dialog's type, ignoring case.
	 */
	private boolean isConfigurationFileForProperDeviceType(File cmiFile) {
		CMIConfig cmiConfig = new CMIConfig(cmiFile);
		short deviceTypeId = cmiConfig.getDeviceType();
		// Looked up by id, not by position: the ids skip 33.
		CMIDeviceType deviceType = CMIDeviceType.UNKNOWN;
		for (CMIDeviceType t : CMIDeviceType.values())
			if (t.getValue() == deviceTypeId)
				deviceType = t;
		
		setFinalResult(Messages.getString("LXRemoteUpdateDialog.DeviceConfigurationFileLog") + " " + deviceType + "\n");
		return this.type.equalsIgnoreCase(CMIDeviceType.getDeviceFamily(deviceType));
	}

	/**
	 * Validates a CMI file before it is sent: at least 16 bytes, a length field at CMI_LEN_OFFSET
	 * between 16 and the file size, and a CRC32 over bytes 4 up to that length equal to the
	 * big-endian value in bytes 0 to 3. Any other case returns false. It reuses and closes the
	 * bufferedInputStream field, so the caller must reopen the file. For example, a 40-byte file
	 * with length 32 is checked over bytes 4 to 31.
	 */
	private boolean checkInputCMIFile(File cmiFile) throws IOException {

		bufferedInputStream = new BufferedInputStream (new FileInputStream(cmiFile));
		
		// available() is taken as the whole file size, and a short read makes the check fail.
		int configFileSize = bufferedInputStream.available();
		if(configFileSize >= 16) {
			byte [] buf = new byte[configFileSize];
			if(configFileSize == bufferedInputStream.read(buf)) {
				ByteBuffer record1 = ByteBuffer.wrap(buf,CMI_LEN_OFFSET,4);
				record1.order(ByteOrder.BIG_ENDIAN);
				IntBuffer intRecordBuffer1 = record1.asIntBuffer();
				int len = intRecordBuffer1.get(0);
				if(len > configFileSize || len < 16) {
					bufferedInputStream.close();
					return false;
				}
				CRC32 crc = new CRC32();
				crc.reset();
				crc.update(buf, 4, len - 4);

				ByteBuffer record2 = ByteBuffer.wrap(buf,0,4);
				record2.order(ByteOrder.BIG_ENDIAN);
				IntBuffer intRecordBuffer2 = record2.asIntBuffer();
				int crcStored = intRecordBuffer2.get(0);
				
				bufferedInputStream.close();
				return crcStored == (int)crc.getValue();
			}
		}
		bufferedInputStream.close();

		return false;
	}

	/**
	 * Compares the CRC32 of storedFileSize - 4 bytes starting at offset with storedCrc read as a
	 * big-endian int, which is ByteBuffer's default order.
	 */
	private boolean isChecksumCorrect(byte fileBytes[], int offset, byte[] storedCrc, int storedFileSize) {
		CRC32 crc32 = new CRC32();
		crc32.reset();
		crc32.update(fileBytes, offset, storedFileSize - 4);
	    ByteBuffer crcStored = ByteBuffer.wrap(storedCrc);
	    return (int) crc32.getValue() == crcStored.getInt();
	}
	
	/**
	 * Builds a path field for the firmware file and one for the log file, the log area, the
	 * progress bar, and Start and Close; Start begins disabled and only the two browse buttons
	 * enable it.
	 */
	private void openFirmwareUpdateView () {
		Shell parent = getParent();
		
		shell = new Shell (parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		
		shell.setText(Messages.getString("UpdateDevicesFirmwareDialog.Title"));
		
		shell.setImage (ImageProducer.getImage(shell.getDisplay(), "res/lx_remote.png"));

		GridLayout gl = new GridLayout(3, false);
		gl.marginTop = 5;
		gl.marginBottom = 5;
		gl.marginRight = 5;
		gl.marginLeft = 5;
		shell.setLayout(gl);
		
		GridData gd = new GridData(SWT.BEGINNING, GridData.CENTER, true, false);
		gd.widthHint = 300;
				
		new Label(shell, SWT.NONE).setText(Messages.getString("LXRemoteUpdateDialog.InputFile"));
				
		GridData gd5 = new GridData();
		gd5.horizontalAlignment =  GridData.CENTER;
		gd5.widthHint = 60;			
				
		GridData gdFirm = new GridData(SWT.BEGINNING, GridData.CENTER, true, false);
		gdFirm.widthHint = 300;
		sendFirmwareFile = new Text (shell, SWT.BORDER);
		sendFirmwareFile.setLayoutData(gdFirm);
		
		Button selectInputConf = new Button(shell, SWT.PUSH);
		selectInputConf.setText("...");
		selectInputConf.setLayoutData(gd5);
		
		selectInputConf.addSelectionListener(
				new SelectionListener()
	        {
	            public void widgetSelected(SelectionEvent event)
	            {
	                widgetDefaultSelected(event);
	            }

	            public void widgetDefaultSelected(SelectionEvent event)
	            {
	                FileDialog dlg = new FileDialog(shell, SWT.OPEN);
	                dlg.setFilterNames(new String [] {Messages.getString("LXRemoteUpdateDialog.EFIFilesExt")});
	                dlg.setFilterExtensions(new String [] {"*.efi*"});
	                String fn = dlg.open();
	                if (fn != null) 
	                	sendFirmwareFile.setText(fn);
					// The flag stays set once any file has been picked; Start is enabled only when
					// this pick comes after a log file was chosen.
					isFirmwareFileAdded = isFirmwareFileAdded || fn != null;
					if(fn != null && isFirmwareFileAdded && isLogFileAdded) {
						sendFirmwareFile.setText(fn);
						buttonSend.setEnabled(true);
					}
	                
	            }
	        });
				
		new Label(shell, SWT.NONE).setText(Messages.getString("LXRemoteUpdateDialog.LogFile"));
		sendLogFile =  new Text (shell, SWT.BORDER);
		sendLogFile.setLayoutData(gd);
				
		GridData gd6 = new GridData();
		gd6.horizontalAlignment =  GridData.CENTER;
		gd6.widthHint = 60;					
		
		Button selectLog = new Button(shell, SWT.PUSH);
		selectLog.setText("...");
		selectLog.setLayoutData(gd6);
		
		selectLog.addSelectionListener(
				new SelectionListener()
	        {
	            public void widgetSelected(SelectionEvent event)
	            {
	                widgetDefaultSelected(event);
	            }

	            public void widgetDefaultSelected(SelectionEvent event)
	            {
	                FileDialog dlg = new FileDialog(shell, SWT.SAVE);
	                dlg.setFilterNames(new String [] {Messages.getString("Files.AllFilesExt")});
	                dlg.setFilterExtensions(new String [] {"*.*"});
	                String fn = dlg.open();
	                if (fn != null && logFile=="") {
	                	sendLogFile.setText(fn);
	                	logFile=fn;
	                }
					// Set even when the save dialog is cancelled; Start is enabled here only if a
					// path was returned and a firmware file was picked before.
					isLogFileAdded = true;
	   
	                if(fn != null && isFirmwareFileAdded && isLogFileAdded) 
						buttonSend.setEnabled(true);
	                
	            }
	        });
				
		//LOG
		GridData gd4 = new GridData(SWT.FILL,SWT.FILL, true, false);
		float h = Display.getDefault().getSystemFont ().getFontData ()[0].getHeight();
		gd4.heightHint = (int)(11 * h);				
		gd4.horizontalSpan = 3;		
		
		tlog = new Text (shell, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.READ_ONLY);
		tlog.setLayoutData(gd4);
				
		GridData gd2 = new GridData(SWT.FILL,SWT.FILL, true, false);
		gd2.horizontalSpan = 3;

		bar = new ProgressBar (shell, SWT.SMOOTH);
		bar.setBounds (10, 10, 200, 32);
		bar.setMinimum (0);
		bar.setMaximum (100);
		bar.setLayoutData(gd2);

		GridData gd3 = new GridData(GridData.CENTER,GridData.CENTER, true, false);
		gd3.widthHint = 80;
		gd3.horizontalSpan = 3;
				
		buttonSend = new Button(shell, SWT.PUSH);
		buttonSend.setText(Messages.getString("LXRemoteUpdateDialog.Start"));
		buttonSend.setEnabled(false);
		buttonSend.setLayoutData(gd3);
		buttonSend.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				startRemoteOperation(true);
			}
		});
				
		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText(Messages.getString("Common.Close"));
		buttonCancel.setLayoutData(gd3);
		buttonCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				shell.dispose();
			}
		});

		shell.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event event) {
				if(event.detail == SWT.TRAVERSE_ESCAPE)
					event.doit = false;
			}
		});
		
		// Filling the field here does not set isFirmwareFileAdded, so Start stays disabled unless
		// the operation starts on its own below.
		if(fileName!="") {
			sendFirmwareFile.setText(fileName);
		}
		
		shell.pack();
		
		Rectangle parentSize = parent.getBounds();
		Rectangle mySize = shell.getBounds();

		int locationX = (parentSize.width - mySize.width)/2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height)/2 + parentSize.y;
		int maxH = shell.getDisplay().getPrimaryMonitor().getBounds().height;
		if(locationY > maxH)
			locationY = maxH;
		if(locationY < 0)
			locationY = 0;
		
		shell.setLocation(new Point(locationX, locationY));
		shell.open();
		// Any preset operation starts immediately; in this view startRemoteOperation always takes
		// the firmware route.
		if(operationType != OperationType.NOTHING) 
			startRemoteOperation(false);
		Display display = parent.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}

		if(bufferedInputStream != null) {
			try {
				bufferedInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			bufferedInputStream = null;
		}
		if(bufferedOutputStream != null) {
			try {
				bufferedOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			bufferedOutputStream = null;
		}
	}

	/**
	 * Sets current_op for the chosen option and sends the device query that starts the reply
	 * chain. Reading a configuration opens the output file here and goes straight to
	 * OP_RECV_CONFG; sending a configuration or firmware first goes through the buffer-size phase.
	 * With saveCurrentSetup true, fileName and operationType are taken from the dialog, so the
	 * getters report what was actually run.
	 */
	public void startRemoteOperation (boolean saveCurrentSetup) {
		bar.setSelection(0);
		// Placeholder frame total that keeps the progress bar low until the real size is known.
		max_frames = 1000;
		
		// The firmware-only view has no sendFirmware button, so the isJustFirmwareUpdateView test
		// comes first and short-circuits that call.
		if (!this.isJustFirmwareUpdateView && !sendFirmware.getSelection()) {
			if (sendConf.getSelection()) {
				
				// Toggled rather than set, so each configuration send flips whether the comm-lock
				// request is made.
				sendGetCommLock = !sendGetCommLock;
				if (saveCurrentSetup) {
					fileName = sendConfFile.getText();
					operationType = OperationType.WRITE_CONF;
				}
				
				this.current_op = OP_BEFORE_CHECK_BUFFER_SIZE;
			}
			else if (getConf.getSelection()) {
				if (saveCurrentSetup) {
					fileName = getConfFile.getText();
					operationType = OperationType.READ_CONF;
					if(multipleEnabled) {
						// In a multiple run each device gets its own output name, built the same
						// way as in openStandardUpdateView.
						int extPos = fileName.lastIndexOf('.');
						String tmp;
						if (extPos >= 0)
							tmp = fileName.substring(0, extPos) +"_"+type.toUpperCase()+ "#" + serialNo + fileName.substring(extPos);
						else
							tmp = fileName +"_"+type.toUpperCase()+ "#" + serialNo+".cmi";
						getConfFile.setText(tmp);
					}
				}
				tlog.setText(Messages.getString("LXRemoteUpdateDialog.GetConfigLog").replace("{0}", 
						serialNo).replace("{1}",getConfFile.getText().replace("\\\\", "\\\\\\")).replace("{2}", type.toUpperCase()) + "\n");
				try {
					// The output file is created or truncated before the device is known to
					// answer; a failed query below closes the stream again.
					FileOutputStream fos = new FileOutputStream(new File(getConfFile.getText()));
					bufferedOutputStream = new BufferedOutputStream (fos);
					this.current_op = OP_RECV_CONFG;
					bLastFrameSent = false;
				} catch (FileNotFoundException e) {
					// replaceAll treats backslashes in a replacement as escapes, so each backslash
					// in the path is doubled first so that it comes out as one.
					setFinalResult(Messages.getString("LXRemoteUpdateDialog.IODuringOpeningFileForWrite").
							replaceAll("\\{0}",getConfFile.getText().replaceAll("\\\\", "\\\\\\\\"))+"\n");
					return;
				}
			}
		} else {
			if (saveCurrentSetup) {
				fileName = sendFirmwareFile.getText();
				operationType = OperationType.WRITE_FIRMWARE;
			}
			this.current_op = OP_BEFORE_CHECK_BUFFER_SIZE;
		}
		
		// If the server cannot send the query, the device is reported as not connected and the
		// output stream opened above is closed.
		if(!registeredServer.sendLXRemoteUpdateQueryDevices(type, serialNo)) {
			if(bufferedOutputStream != null) {
				try {
					bufferedOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				bufferedOutputStream = null;
			}
			setFinalResult(Messages.getString("LXRemoteUpdateDialog.LXNotConnected").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase())+"\n");
			return;
		}

		// Start stays disabled until responseReceived sees the run end.
		buttonSend.setEnabled(false);
	}

	/**
	 * Handles each server reply while this dialog is open. A device entry with an empty serial is
	 * ignored. A device entry for this serial ends the run if it has no src, and otherwise resets
	 * lastPos, frame_no and confLen. Any other reply goes to makeUpdateStep. Afterwards, if the
	 * state is OP_NOOP, the end-of-run cleanup below runs, including for replies that arrive while
	 * already idle.
	 */
	public void responseReceived(Attributes attributes) {
		if("deviceEntry".equals(attributes.getValue("command")) && "".equalsIgnoreCase(attributes.getValue("sn"))) {
			return;
		}
		
		// GETCOMMLOCK:1 hands the current state to the server's unlock handling and stops here,
		// leaving current_op and sendGetCommLock unchanged.
		if(this.sendGetCommLock != false 
				&& attributes.getValue("sendAnyCommandResult") != null 
				&& attributes.getValue("sendAnyCommandResult").equals("GETCOMMLOCK:1")) {
			registeredServer.handleTmpFirwareUnlock(this.type, this.serialNo, current_op);

			return;
		}
		
		if (current_op != OP_NOOP) {
			if("deviceEntry".equals(attributes.getValue("command")) && serialNo.equalsIgnoreCase(attributes.getValue("sn"))) {
				if (attributes.getValue("src") == null) {
					setFinalResult(Messages.getString("LXRemoteUpdateDialog.LXNotConnected").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase())+"\n");
					this.current_op = OP_NOOP;
				}
				else {
					lastPos = 0;
					frame_no = 0;
					confLen = 0;
					makeUpdateStep(attributes);
				}
			} else
				makeUpdateStep(attributes);
		}
		// At the end of a run the progress bar is set full, Start is enabled again and both
		// streams are closed.
		if(current_op == OP_NOOP) {
			bar.setSelection(100);
			buttonSend.setEnabled(true);
			if (bufferedInputStream != null) {
				try {
					bufferedInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				bufferedInputStream = null;
			}
			if(bufferedOutputStream != null) {
				try {
					bufferedOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				bufferedOutputStream = null;
			}
			// In a multiple run, the last dialog stays open with Start disabled and prints the
			// shared messages plus its own numbered result, so index 2 prints "3. ..."; every
			// other dialog disposes its shell, which ends its event loop in open.
			if(multipleEnabled) {		
				if(isMultipleLast) {
					buttonSend.setEnabled(false);
					tlog.append("---------------------------------------------------------------------------------\n");
					if(messagesToDisplayIfMultipleLast != null)
						tlog.append(messagesToDisplayIfMultipleLast.toString());
					if(returnMessage != null)
						tlog.append((multipleIndex+1) + ". " + returnMessage);
				} else
					shell.dispose();
			}
		}
	}
		
	/**
	 * returnMessage keeps only the latest result, which getReturnMessage and the multiple-run
	 * summary show.
	 */
	private void setFinalResult(String message) {
		returnMessage = message;
		tlog.append(message);
	}
	
	
	/**
	 * Runs once the device buffer size is known. It opens the file to send, sets current_frame_len
	 * and max_frames, and moves to OP_SEND_CONFG or OP_SEND_FIRMW, or to OP_NOOP when the file
	 * cannot be opened or no send option is chosen.
	 */
	private void acquireBufferSize(int frame_len) {
		current_frame_len = frame_len;
		if (isJustFirmwareUpdateView) {
			tlog.setText(Messages.getString("LXRemoteUpdateDialog.SendFirmwareLog").replaceAll("\\{0\\}",serialNo).
					replaceAll("\\{1\\}",sendFirmwareFile.getText().replaceAll("\\\\", "\\\\\\\\")).replaceAll("\\{2\\}",type.toUpperCase())+"\n");
			writeLog(Messages.getString("LXRemoteUpdateDialog.SendFirmwareLog").replaceAll("\\{0\\}",serialNo).
					replaceAll("\\{1\\}",sendFirmwareFile.getText().replaceAll("\\\\", "\\\\\\\\")).replaceAll("\\{2\\}",type.toUpperCase()));
			try {
				File f = new File(sendFirmwareFile.getText());
				// Frame-total estimate for progress: a 1000-byte file in 96-byte frames gives 1000
				// / 96 + 2 = 12.
				max_frames = (int)(f.length() / frame_len) + 2;
				FileInputStream fis = new FileInputStream(f);
				bufferedInputStream = new BufferedInputStream (fis);
				this.current_op = OP_SEND_FIRMW;
				bLastFrameSent = false;
			} catch (FileNotFoundException e) {
				setFinalResult(Messages.getString("LXRemoteUpdateDialog.IODuringOpeningFileForRead").
						replaceAll("\\{0\\}",sendFirmwareFile.getText().replaceAll("\\\\", "\\\\\\\\"))+"\n");
				this.current_op = OP_NOOP;
				return;
			}
		} else {
			if (sendConf.getSelection()) {
				// Encoding state is reset for each configuration send, so the GETATTRIBUTE query
				// is made again for this run.
				isConfigurationEncodedResponseReceived = false;
				isConfigurationEncodedRequestSent = false;
				isConfigurationEncoded = false; 
				
				tlog.setText(Messages.getString("LXRemoteUpdateDialog.SendConfigLog").replaceAll("\\{0\\}",type.toUpperCase()).
						replaceAll("\\{1\\}",serialNo).replaceAll("\\{2\\}",sendConfFile.getText().replaceAll("\\\\", "\\\\\\\\"))+"\n");
				try {
					File f = new File(sendConfFile.getText());
					max_frames = (int)(f.length() / frame_len) + 2;
					// The file is validated first; a CMI that fails the length or CRC check stops
					// the run with "CMI Error" before anything is sent.
					boolean isValid = checkInputCMIFile(f);
					if(isValid) {
						this.current_op = OP_SEND_CONFG;
						// Reopened because checkInputCMIFile closed the stream it read.
						bufferedInputStream = new BufferedInputStream (new FileInputStream(f));
						bLastFrameSent = false;
					} else {
						setFinalResult("CMI Error" + "\n");
						this.current_op = OP_NOOP;
					}
				} catch (FileNotFoundException e) {
					setFinalResult(Messages.getString("LXRemoteUpdateDialog.IODuringOpeningFileForRead").
							replaceAll("\\{0\\}",sendConfFile.getText().replaceAll("\\\\", "\\\\\\\\"))+"\n");
					this.current_op = OP_NOOP;
					return;
				} catch (IOException e) {
					setFinalResult(Messages.getString("LXRemoteUpdateDialog.IODuringOpeningFileForRead").
							replaceAll("\\{0\\}",sendConfFile.getText().replaceAll("\\\\", "\\\\\\\\"))+"\n");
					this.current_op = OP_NOOP;
					return;
				}
			} else if (sendFirmware.getSelection()) {
				tlog.setText(Messages.getString("LXRemoteUpdateDialog.SendFirmwareLog").replaceAll("\\{0\\}",serialNo).
						replaceAll("\\{1\\}",sendFirmwareFile.getText().replaceAll("\\\\", "\\\\\\\\")).replaceAll("\\{2\\}",type.toUpperCase())+"\n");
				try {
					File f = new File(sendFirmwareFile.getText());
					max_frames = (int)(f.length() / frame_len) + 2;
					FileInputStream fis = new FileInputStream(f);
					bufferedInputStream = new BufferedInputStream (fis);
					this.current_op = OP_SEND_FIRMW;
					bLastFrameSent = false;
				} catch (FileNotFoundException e) {
					setFinalResult(Messages.getString("LXRemoteUpdateDialog.IODuringOpeningFileForRead").
							replaceAll("\\{0\\}",sendFirmwareFile.getText().replaceAll("\\\\", "\\\\\\\\"))+"\n");
					this.current_op = OP_NOOP;
					return;
				}
			} else {
				this.current_op = OP_NOOP;
			}
		}
	}


	/**
	 * Writes the low 32 bits of s big-endian into v at offset, so 0x12345678 becomes 12 34 56 78;
	 * a CRC32 value fits because it is below 2^32.
	 */
	private void getU32BEstr(long s, byte [] v, int offset) {
		v[0 + offset] = (byte) ((s >> 24) & 0xFF);
		v[1 + offset] = (byte) ((s >> 16) & 0xFF);
		v[2 + offset] = (byte) ((s >> 8) & 0xFF);
		v[3 + offset] = (byte) (s & 0xFF);
	}
	
	/**
	 * Raw command asking the device for attribute SCMD_ID_CONFIG_ENCODED; it is sent hex-encoded
	 * like the data frames.
	 */
	private byte [] prepare_query_firmware_encoded_frame() {
		return ("GETATTRIBUTE=" + SCMD_ID_CONFIG_ENCODED).getBytes();
	}

	/**
	 * Builds a data frame: byte 0 is 0, byte 1 holds the type flags, bytes 2 to 5 hold the start
	 * offset and bytes 6 to 9 the end offset, both big-endian, followed by len payload bytes from
	 * dta. For example, len 96 at begin 192 gives offsets 0xC0 and 0x120 and a 106-byte frame.
	 */
	private byte [] prepareFrame (byte [] dta, int len, int begin, int type) {
		byte [] ret = new byte[len + 4 + 4 + 2];
		ret[0] = 0;
		ret[1] = (byte) type;
		getU32BEstr(begin, ret, 2);
		getU32BEstr(begin + len, ret, 6);
		for (int i = 0; i < len; i++)
			ret[i + 2 + 4 + 4] = dta[i];
		return ret;
	}

	/**
	 * Ten-byte request header with no payload, asking for the bytes from begin up to begin + len.
	 */
	private byte [] prepare_frame (int len, int begin, int type) {
		byte [] ret = new byte[10];
		ret[0] = 0;
		ret[1] = (byte) type;
		getU32BEstr(begin, ret, 2);
		getU32BEstr(begin + len, ret, 6);
		return ret;
	}
	
	/**
	 * Advances the transfer by one step for one reply. It runs the buffer-size phases, the
	 * optional comm-lock request and the encoding query. Then, while frame_no is 0 or the reply's
	 * status is SEND, it sends the next frame or finishes; any other status ends the run as
	 * failed.
	 */
	private void makeUpdateStep(Attributes attributes) {
		/* Step 2. After we get path look up for buffer size information */
		String dateString = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
		
		// Uses three quarters of the device's reported buffer as the payload size, never below 64:
		// size 128 gives 96, size 40 gives 30 raised to 64, and a reply without size gives 64. A
		// non-numeric size throws NumberFormatException. There is no return after
		// acquireBufferSize, so the same reply goes on to the steps below.
		if(this.current_op == OP_CHECK_BUFFER_SIZE) {
			int minimal_frame_len = 64;
			int frame_len = minimal_frame_len;
			if (attributes.getValue("size") != null) {
				frame_len = Integer.parseInt(attributes.getValue("size"));
				frame_len = 3 * frame_len / 4;
			}
			if (frame_len < minimal_frame_len)
				frame_len = minimal_frame_len;
			acquireBufferSize(frame_len);
		}
		else if(this.current_op == OP_BEFORE_CHECK_BUFFER_SIZE) {
			// Requests the receive buffer size; the branch above handles the reply.
			if(!registeredServer.sendLXRemoteGetDeviceRecvBufferSize(type, serialNo, OP_CHECK_BUFFER_SIZE)) {
				setFinalResult(Messages.getString("LXRemoteUpdateDialog.LXNotConnected").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase())+"\n");
				this.current_op = OP_NOOP;
			} else {
				this.current_op = OP_CHECK_BUFFER_SIZE;
			}
			return;
		}
		
		/* Step 3. Receive config file or send it onto device */
		if(this.sendGetCommLock && this.current_op != OP_NOOP) {
			// Asked once, after the buffer size, and its answer awaited; GETCOMMLOCK:1 is taken in
			// responseReceived.
			if(attributes.getValue("size") != null) {
				// Only the buffer-size reply carries size, so the lock request is sent on that
				// reply alone; the next reply without size clears the flag and lets the transfer
				// continue.
				registeredServer.sendGetCommLock(type, serialNo);
				return;
			}
			this.sendGetCommLock = false;
		}

		// Only configuration transfers ask whether the device uses encoding, once per run before
		// the first frame. The request is sent and this call returns; the next reply must answer
		// it, or the run fails.
		if (frame_no == 0 && (this.current_op == OP_SEND_CONFG || this.current_op == OP_RECV_CONFG)
				&& !isConfigurationEncodedResponseReceived) {
			if (!isConfigurationEncodedRequestSent) {
				byte[] frame = prepare_query_firmware_encoded_frame();
				// Raw frames go to the server as "0x" followed by their hex digits.
				String hex = "0x" + HexConverter.binToHex(frame);
				if (!registeredServer.sendLXRemoteUpdateSendDataRaw(type, serialNo,
						hex)) {
					setFinalResult(Messages.getString("LXRemoteUpdateDialog.ConnectionLostLog")+"\n");
					this.current_op = OP_NOOP;
					return;
				}
				isConfigurationEncodedRequestSent = true;
				return;
			}
			
			String data = attributes.getValue("sendAnyCommandResult");	
			// Replies arrive as "0x" followed by hex; the decoded text must start with
			// "ATTRIBUTE(16):".
			if (data != null && data.length() > 2
					&& data.charAt(0) == '0' && data.charAt(1) == 'x') {
				try {
					data = new String(HexConverter.hexToBin(data.substring(2)), "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					setFinalResult(Messages.getString("LXRemoteUpdateDialog.RemoteUpdateFailedLog").
							replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase())+"\n");
					this.current_op = OP_NOOP;
		            return;
				}
				if (data.startsWith("ATTRIBUTE(" + SCMD_ID_CONFIG_ENCODED + "):")) {	
					// Counted as encoded when "0x00000001" occurs anywhere after the first
					// character of the text.
					isConfigurationEncoded = data.indexOf("0x00000001") > 0;
					isConfigurationEncodedResponseReceived = true;
					
					// For a send, the whole remaining file is read into memory and the stream is
					// swapped for the encoded copy, so the frames below carry the encoded bytes.
					if(isConfigurationEncoded && current_op == OP_SEND_CONFG) {
						try {
							int size = this.bufferedInputStream.available();
							byte[] buf = new byte[size];
							this.bufferedInputStream.read(buf);
							this.bufferedInputStream.close(); 
							this.bufferedInputStream = new BufferedInputStream (new ByteArrayInputStream(encodeFirmware(buf)));
						} catch (IOException e) {
							setFinalResult(Messages.getString("LXRemoteUpdateDialog.IODuringReadingFile").
									replaceAll("\\{0\\}", e.getLocalizedMessage())+"\n");
							this.current_op = OP_NOOP;
				            return;
						}
					}
				}
			}

			// Fails the run when the reply was not hex or was not the attribute answer.
			if (!isConfigurationEncodedResponseReceived) {
				setFinalResult(Messages.getString("LXRemoteUpdateDialog.RemoteUpdateFailedLog").
						replaceAll("\\{0\\}", serialNo).replaceAll("\\{1\\}", type.toUpperCase())+"\n");
				this.current_op = OP_NOOP;
	            return;
			}
		}
		
		if (getGoing != true) {
			getGoing = true;
			setFinalResult(Messages.getString("LXRemoteUpdateDialog.RemoteUpdateNotUpdatable") + "\n");
			writeLog(Messages.getString("LXRemoteUpdateDialog.RemoteUpdateNotUpdatable"));

			setFinalResult(Messages.getString("LXRemoteUpdateDialog.RemoteUpdateSaveLog") + " " + logFile + "\n");

			this.current_op = OP_NOOP;
            return;
		}
		
		/* Step 3. Check if last operation was completed successfully */
		if (frame_no == 0 || "SEND".equalsIgnoreCase(attributes.getValue("status"))) {
			// Before stepping, a missing stream for the current phase ends the run.
			switch (current_op) {
			case OP_RECV_CONFG:
				if (bufferedOutputStream == null)
					this.current_op = OP_NOOP;
				break;
			case OP_SEND_CONFG:
			case OP_SEND_FIRMW:
				if (bufferedInputStream == null)
					this.current_op = OP_NOOP;
				break;
			}
			
			/* Step 4. Reception of conf until size reached or something goes wrong. */			
			switch (current_op) {
			case OP_RECV_CONFG:
				if (bLastFrameSent == true) {
					String message = Messages.getString("LXRemoteUpdateDialog.RemoteReadSuccessLog").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase());
					setFinalResult(message + "\n");
					writeLog(message);
					registeredServer.newItems.add(thisItem);
					this.current_op = OP_NOOP;
				} else if (frame_no != 0 && !saveData(attributes)) {
					String message = Messages.getString("LXRemoteUpdateDialog.RemoteReadFailedLog").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase());
					setFinalResult(message + "\n");
					writeLog(message);
					registeredServer.newItems.add(thisItem);
					this.current_op = OP_NOOP;
				} else if (frame_no != 0 && confLen <= lastPos) {
					try {
						bufferedOutputStream.close();
						if(checkOutputCMIFile(getConfFile.getText())) {
							String message = Messages.getString("LXRemoteUpdateDialog.RemoteReadSuccessLog").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase());
							setFinalResult(message + "\n");
							writeLog(message);
						} else {
							setFinalResult("CMI Error" + "\n");
						}
					} catch (IOException e) {
						String message = Messages.getString("LXRemoteUpdateDialog.IODuringReadingFile").replaceAll("\\{0}", e.getLocalizedMessage());
						setFinalResult(message + "\n");
						writeLog(message);
						registeredServer.newItems.add(thisItem);
						this.current_op = OP_NOOP;
					}
					// The run ends here even when the check failed, leaving only "CMI Error" in
					// the log.
					bufferedOutputStream = null;
					this.current_op = OP_NOOP;
				} else {
					// Requests the next block: RECV_FRAME_LEN bytes, or only the remainder when
					// fewer are left. With confLen 600 the requests cover 0 to 256, 256 to 512 and
					// 512 to 600.
					frame_no++;
					bar.setSelection(this.frame_no * 100 / this.max_frames);
					byte [] frame = prepare_frame(confLen != 0 && confLen - lastPos <= RECV_FRAME_LEN ? confLen - lastPos : RECV_FRAME_LEN, lastPos, RCF);
					String hex = "0x" + HexConverter.binToHex(frame);
					if(registeredServer.sendLXRemoteUpdateSendDataRaw(this.type, this.serialNo, hex) == false) {
						String message = Messages.getString("LXRemoteUpdateDialog.ConnectionLostLog");
						setFinalResult(message + "\n");
						writeLog(message);
						registeredServer.newItems.add(thisItem);
						this.current_op = OP_NOOP;
						break;
					}

					// The total is unknown until the first block reports confLen, so frame 1 shows
					// "?".
					String message = Messages.getString("LXRemoteUpdateDialog.ReadFrame").
							replaceAll("\\{0}",String.valueOf(frame_no)).replaceAll("\\{1}",frame_no==1?"?":String.valueOf(max_frames-1)).replaceAll("\\{2}",hex);
					tlog.append(message + "\n");
		            writeLog(message);
				}
				break;
			case OP_SEND_CONFG:
			case OP_SEND_FIRMW:
				// The reply to the frame that carried EN confirms the transfer, and the device is
				// then sent RESET.
				if (bLastFrameSent == true) {
					setFinalResult(Messages.getString("LXRemoteUpdateDialog.RemoteUpdateSuccessLog").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase()) + "\n");
					registeredServer.sendLXRemoteUpdateSendData(this.type, this.serialNo, "RESET");
					this.current_op = OP_NOOP;
		            return;
				}
				byte[] data = new byte[this.current_frame_len];
				try {
					int len = bufferedInputStream.read(data);
					// End of file is judged by available() being 0 after the read, and that frame
					// gets EN; for example, 200 bytes in 96-byte frames go out as 96, 96 and 8,
					// the last with EN.
					bLastFrameSent = bufferedInputStream.available() == 0;
					frame_no++;
					bar.setSelection(this.frame_no * 100 / this.max_frames);
					byte [] frame = prepareFrame(data, len, lastPos, (current_op == OP_SEND_CONFG ? CF : FF) | (bLastFrameSent ? EN : 0));
					String hex = "0x" + HexConverter.binToHex(frame);
					if(registeredServer.sendLXRemoteUpdateSendDataRaw(this.type, this.serialNo, hex) == false) {
						setFinalResult(Messages.getString("LXRemoteUpdateDialog.ConnectionLostLog") + "\n");
						this.current_op = OP_NOOP;
			            return;
					}
					// Only the first 30 characters of the hex are shown in the log.
					String hexToDispaly = hex.length() > 30 ? hex.substring(0, 30) + "..." : hex;
					
					String packetMesssage = Messages.getString("LXRemoteUpdateDialog.UpdateFrameLog").replaceAll("\\{0}",String.valueOf(frame_no)).replaceAll("\\{1}",String.valueOf(max_frames-1)).replaceAll("\\{2}",hexToDispaly) + "\n";
					tlog.append(packetMesssage);
		            writeLog(packetMesssage);

		            // The next frame's start offset continues from where this one ended.
		            lastPos += len;
				} catch (IOException e) {
					setFinalResult(Messages.getString("LXRemoteUpdateDialog.IODuringReadingFile").
							replaceAll("\\{0\\}", e.getLocalizedMessage())+"\n");
					this.current_op = OP_NOOP;
		            return;
				}
				break;
			}
		} else {
			// DEV_LOCKED hands over to the server's unlock handling. Any other failure is logged,
			// and the item is added to registeredServer.newItems unless errorCode is "015". The
			// run ends in both cases.
			if(attributes.getValue("error") != null && attributes.getValue("error").equals("DEV_LOCKED")) {
				registeredServer.handleTmpFirwareUnlock(this.type, this.serialNo, current_op);
			}
			else {
				String message = Messages.getString("LXRemoteUpdateDialog.RemoteUpdateFailedLog").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase());
				setFinalResult(message + "\n");
				writeLog(message);
				
				String errorCode = attributes.getValue("errorCode");
				Boolean autoRepeatOnError = true;
				if(errorCode != null && errorCode.equals("015")) {
					autoRepeatOnError = false;
				}
				if(autoRepeatOnError)
					registeredServer.newItems.add(thisItem);
			}
			
			/* Verification that transfer is success failed */
			this.current_op = OP_NOOP;
		}
	}

	/**
	 * Checks a received CMI file of more than 16 bytes over its whole length. Without encoding,
	 * the CRC32 of bytes 4 to the end must equal bytes 0 to 3. With encoding, the data is
	 * XOR-decoded as in encodeFirmware and accepted if the decoded CRC matches either the stored
	 * or the decoded first word; the still-encoded bytes are then written back with a CRC
	 * recomputed over them. Every other case returns false.
	 */
	private boolean checkOutputCMIFile(String name) throws IOException {
		boolean ret = false;
		BufferedInputStream b = new BufferedInputStream(new FileInputStream(new File(name)));
		try {
		int sz = b.available();
		if(sz > 16) {
			byte [] buf = new byte[sz];
			boolean readAll = sz == b.read(buf);
			b.close();
			CRC32 crc = new CRC32();
			crc.reset();
			if(readAll) {
				if(isConfigurationEncoded) {				
					byte [] bufOrig = new byte[sz];
					System.arraycopy(buf, 0, bufOrig, 0, sz);		
					long sn = Long.parseLong(this.serialNo);
					// Low byte of the XOR of the serial's four low bytes: serial 0x01020304 gives
					// 0x01 ^ 0x02 ^ 0x03 ^ 0x04 = 0x04.
					byte sn_xored = (byte)((sn >> 24) ^ (sn >> 16 ) ^ (sn >> 8) ^ sn);
					ByteBuffer record2 = ByteBuffer.wrap(buf,0,4);
					record2.order(ByteOrder.BIG_ENDIAN);
					IntBuffer intRecordBuffer2 = record2.asIntBuffer();
					int crcStored1 = intRecordBuffer2.get(0);
					for (int i = 0; i < sz; i++) 
						buf[i] = (byte)(buf[i] ^ random_chain[i % random_chain.length] ^ sn_xored);
					crc.update(buf, 4, sz - 4);
					ByteBuffer record3 = ByteBuffer.wrap(buf,0,4);
					record3.order(ByteOrder.BIG_ENDIAN);
					IntBuffer intRecordBuffer3 = record3.asIntBuffer();
					int crcStored2 = intRecordBuffer3.get(0);
					// The CRC word is XORed along with the data, so both its encoded and its
					// decoded copy are tried.
					if((int)crc.getValue() == crcStored1 || (int)crc.getValue() == crcStored2) {
						crc.reset();
						crc.update(bufOrig, 4, sz - 4);
						// Bytes 0 to 3 of the saved, still encoded, file receive the CRC32 of that
						// file's own bytes 4 to the end.
						getU32BEstr(crc.getValue(), bufOrig, 0);
						BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(new File(name)));
						bo.write(bufOrig);
						bo.close();
						ret = true;
					}
				}
				else {
					crc.update(buf, 4, sz - 4);
					ByteBuffer record2 = ByteBuffer.wrap(buf,0,4);
					record2.order(ByteOrder.BIG_ENDIAN);
					IntBuffer intRecordBuffer2 = record2.asIntBuffer();
					int crcStored = intRecordBuffer2.get(0);
					if((int)crc.getValue() == crcStored) {
						ret = true;
					}
				}
			}
		}
		} finally {
			b.close();
		}
		return ret;
	}

	/**
	 * Encoding state of the current configuration run: whether the attribute query went out,
	 * whether its answer arrived, and whether the device asked for encoding.
	 */
	private boolean isConfigurationEncodedRequestSent;
	private boolean isConfigurationEncodedResponseReceived;
	private boolean isConfigurationEncoded;
	// XOR key applied to encoded configurations; set the real 64 key bytes here
	public static int [] random_chain = new int[64];
	
	/**
	 * XORs the first len bytes, with len read at CMI_LEN_OFFSET before any change, with the key
	 * entry at i % random_chain.length and the serial-derived byte. It then writes the CRC32 of
	 * encoded bytes 4 to len into bytes 0 to 3, works in place on buf and returns it. A serial
	 * that is not a decimal number throws NumberFormatException.
	 */
	private byte[] encodeFirmware(byte[] buf) {
		long sn = Long.parseLong(this.serialNo);
		byte sn_xored = (byte)((sn >> 24) ^ (sn >> 16 ) ^ (sn >> 8) ^ sn);
		ByteBuffer record1 = ByteBuffer.wrap(buf,CMI_LEN_OFFSET,4);
		record1.order(ByteOrder.BIG_ENDIAN);
		IntBuffer intRecordBuffer1 = record1.asIntBuffer();
		int len = intRecordBuffer1.get(0);
		for (int i = 0; i < len; i++) 
			buf[i] = (byte)(buf[i] ^ random_chain[i % random_chain.length] ^ sn_xored);
		CRC32 crc = new CRC32();
		crc.reset();
		crc.update(buf, 4, len - 4);
		getU32BEstr(crc.getValue(), buf, 0);
		return buf;
	}
	/**
	 * Takes one read reply: it strips "0x" and requires more than 10 bytes, with 0 and RCF as the
	 * first two and a start offset equal to lastPos. On the first frame it reads confLen from the
	 * payload's length field and resets max_frames. The payload after the 10-byte header is
	 * appended to the output, and lastPos advances by its size. It returns false on a null reply,
	 * a bad header or a write error.
	 */
	private boolean saveData(Attributes attributes) {
		String data = attributes.getValue("sendAnyCommandResult");
		if (data != null) {
			byte[] bytes = HexConverter.hexToBin(data.substring(2));
			if (bytes.length <= 10 || bytes[0] != 0 || bytes[1] != 8)
				return false;
			
			ByteBuffer record1 = ByteBuffer.wrap(bytes,2,8);
			record1.order(ByteOrder.BIG_ENDIAN);
			IntBuffer intRecordBuffer1 = record1.asIntBuffer();
			long begin = intRecordBuffer1.get(0);
			long end = intRecordBuffer1.get(1);

			if((begin - end) > RECV_FRAME_LEN || begin != lastPos) 
				return false;

			// The first reply must carry at least 16 payload bytes, or wrap throws
			// IndexOutOfBoundsException. For example, confLen 600 gives max_frames 600 / 256 + 2 =
			// 4.
			if (frame_no == 1) {
				ByteBuffer record = ByteBuffer.wrap(bytes,10 + CMI_LEN_OFFSET,4);
				record.order(ByteOrder.BIG_ENDIAN);
				IntBuffer intRecordBuffer = record.asIntBuffer();
				confLen = intRecordBuffer.get();
				tlog.append(Messages.getString("LXRemoteUpdateDialog.ConfigLenLog").replaceAll("\\{0}", String.valueOf(confLen)) + "\n");
				max_frames = confLen / RECV_FRAME_LEN + 2;
			}

			try {
				// bytes.length - 10 is the payload size after the header.
				bufferedOutputStream.write(bytes, 10, bytes.length - 2 - 4 - 4);
				lastPos += bytes.length - 2 - 4 - 4;
				return true;
			} catch (IOException e) {
				setFinalResult(Messages.getString("LXRemoteUpdateDialog.IODuringWritingFile").
						replaceAll("\\{0\\}", e.getLocalizedMessage())+"\n");
				this.current_op = OP_NOOP;
	            return false;
			}
		}
		return false;
	}

	/**
	 * Writes only in the firmware-only view: it appends a timestamped line to logFile, opening and
	 * closing the file each time, and a failure ends the run.
	 */
	private void writeLog(String message) {
		if(isJustFirmwareUpdateView) {
			String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime());
			try{
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));
				out.println(timeStamp + " - " + message);
				out.close();
			}catch (IOException e) {
				current_op = OP_NOOP;
				setFinalResult("Couldn't write to log file" + "\n");
				e.printStackTrace();
			}
		}
	}
	/**
	 * Operation last started with saveCurrentSetup true, or the preset given to the constructor.
	 */
	public OperationType getOperationType() {
		return operationType;
	}
	
	/**
	 * Latest text passed to setFinalResult, or null until a result is set.
	 */
	public String getReturnMessage() {
		return returnMessage;
	}

	/**
	 * Path last taken by startRemoteOperation(true), or the constructor value.
	 */
	public String getFileName() {
		return fileName;
	}
	
	public String getLogFile() {
		return logFile;
	}
}
