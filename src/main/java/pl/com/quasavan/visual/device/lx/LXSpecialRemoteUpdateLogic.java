/*
 * Runs one device's remote firmware or configuration transfer on a worker thread, driven by
 * replies that other code stores per serial number in the shared LXSpecialUpdateInfo maps. run()
 * starts the operation, polls isResponseReceivedMap and passes each stored Attributes to
 * responseReceived, which hands it to makeUpdateStep; that method advances currentOperation from a
 * buffer-size query through frame-by-frame sending or reading. Each frame has a 10-byte header
 * (type, begin and end offsets), is hex-encoded with a "0x" prefix and goes out through
 * RegisteredServer. UI changes go through Display.asyncExec or syncExec, and results are also
 * appended to a log file. When a device ends or fails, makeNextIteration interrupts this thread
 * and schedules the next queued row onto the same thread slot through the dialog.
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
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.CRC32;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableItem;
import org.xml.sax.Attributes;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.HexConverter;
import pl.com.quasavan.tools.Messages;

/**
 * The fields hold one device's transfer state (stage, byte offset, frame counters), which
 * successive responseReceived calls from run()'s loop read and update.
 */
public class LXSpecialRemoteUpdateLogic implements Runnable {
	/**
	 * Stages held in currentOperation: startRemoteOperation sets OP_BEFORE_CHECK_BUFFER_SIZE,
	 * makeUpdateStep moves it to OP_CHECK_BUFFER_SIZE, and acquireBufferSize then sets
	 * OP_SEND_FIRMW; OP_NOOP marks a finished or aborted transfer.
	 */
	private static final int OP_NOOP = 0;
	private static final int OP_RECV_CONFG = 1;
	private static final int OP_SEND_CONFG = 2;
	private static final int OP_SEND_FIRMW = 3;
	private static final int OP_BEFORE_CHECK_BUFFER_SIZE = 4;
	/**
	 * Also passed as an argument to sendLXRemoteGetDeviceRecvBufferSize when the buffer size is
	 * requested.
	 */
	private static final int OP_CHECK_BUFFER_SIZE = 5;
				
	/**
	 * Byte offset of the big-endian 32-bit length field in a CMI image, so an image needs at least
	 * 16 bytes (offset 12 plus 4) to carry one; checkInputCMIFile and encodeFirmware read it
	 * there.
	 */
	private static final int CMI_LEN_OFFSET = 12;
	
	
	/**
	 * Frame type bits written to byte 1 of the frame header: CF or FF marks a configuration or
	 * firmware data frame, EN is ORed in on the last data frame, and RCF asks the device to return
	 * a range of configuration bytes; the last firmware frame, for example, carries FF|EN = 6.
	 */
	private static final int CF = 1;
	private static final int FF = 2;
	private static final int EN = 4;
	private static final int RCF = 8;
	
	/**
	 * Also the default length of each read request, and the divisor for max_frames when reading: a
	 * confLen of 7680 gives 7680 / 256 + 2 = 32.
	 */
	private static final int RECV_FRAME_LEN = 256;		// maksymalna dlugosc bloku danych w ramce
	
	// klucz XOR konfiguracji/firmware
	private static int random_chain[] =  {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
	
	/**
	 * Slot index of this worker; it selects the dialog's progress bar and the entries in
	 * deviceToThread and isUpdateCheckVersionEnableForThread.
	 */
	private int THREAD_ID_NUMBER = 0;
	
	private String fileName;
	private boolean multipleEnabled;
	private boolean isMultipleLast;
	private StringBuffer messagesToDisplayIfMultipleLast;
	private String serialNo;
	private String type;

	
	/**
	 * Set from the device's ATTRIBUTE(16) reply; when true, an outgoing configuration is encoded
	 * before sending and a received one is decoded for its CRC check.
	 */
	private boolean isConfigurationEncoded;
	/**
	 * These two flags make the encoding query go out once, before the first frame of a
	 * configuration operation, and let the next reply be read as its answer.
	 */
	private boolean isConfigurationEncodedRequestSent;
	private boolean isConfigurationEncodedResponseReceived;
	
	private int currentOperation = OP_NOOP; // see OP_* defines
	/**
	 * Byte offset of the next data in the image; it becomes the begin field of the next frame and
	 * grows by the bytes sent or saved.
	 */
	private int lastPos;
	/**
	 * When sending, set once the input stream has nothing left after a read; the reply to that
	 * frame then completes the transfer instead of sending another.
	 */
	private boolean bLastFrameSent;
	private int frame_no; // numer nadawanej ramki
	private int max_frames; // ilosc ramek do nadania (maksymalnie - bufor moze byc zmniejszony i % ramek moze sie zmniejszyc)
	private int currentFrameLength; // current frame length
	/**
	 * Filled from the first read reply in saveData and capped there at 7680 bytes.
	 */
	private int confLen; // before FF frame confLen == 0
	
	// timeoutCounter in miliseconds
	private int timeoutOccurs = 0;
	/**
	 * Milliseconds spent waiting for the current reply, approximated by counting the sleeps in
	 * run(); reset whenever a reply is handled.
	 */
	private int timeoutCounter = 0;
	/**
	 * Retries already used for this device; it starts from the constructor argument and is passed
	 * on to swapThread, so the count follows the device across workers.
	 */
	private int retryCounter = 0;

	/**
	 * Table row of this device; retryUpdate and the transfer timeout put it back into
	 * devicesInProcess so it can be processed again.
	 */
	private TableItem thisItem;
	private int selectedItemsNumber;

	/**
	 * Source of outgoing frames; for an encoded configuration it is replaced by an in-memory
	 * stream over the encoded bytes before the first frame is read.
	 */
	private BufferedInputStream bufferedInputStream = null;
	private BufferedOutputStream bufferedOutputStream = null;	

	// dodatkowy parametr do updateStep ...
	public boolean getGoing = false;

	private RegisteredServer rs;
	private LXSpecialRemoteUpdateDialog lxDialog;
	private LXSpecialUpdateInfo lxSpecialUpdateInfo;

	/**
	 * Reopened and closed by each writeLog call.
	 */
	private PrintWriter output;

	LXSpecialRemoteUpdateLogic() {
	}

	/**
	 * retry is the number of attempts already made for this device and last marks the final device
	 * of a multiple run, whose finish prints the collected messages.
	 */
	LXSpecialRemoteUpdateLogic(LXSpecialRemoteUpdateDialog lxSpecialDialog, RegisteredServer rs, String fileName, StringBuffer messages, final TableItem  item,final String serialNo,final String type, boolean last, int allSelectedItems, int threadNum, LXSpecialUpdateInfo info, int retry) {
		this.THREAD_ID_NUMBER = threadNum;
		this.rs = rs;
		this.fileName = fileName;
		this.multipleEnabled = true;
		this.isMultipleLast = false;
		this.thisItem = item;
		this.serialNo = serialNo;
		this.type = type;
		this.isMultipleLast = last;
		this.selectedItemsNumber = allSelectedItems;
		this.lxSpecialUpdateInfo = info;
		this.retryCounter = retry;
		lxDialog  = lxSpecialDialog;
		messagesToDisplayIfMultipleLast = messages;
	}

	/**
	 * Moves rows that have text in column 4 from notActiveDevices into the devicesInProcess queue,
	 * starts the operation, then waits for the first reply in 5 ms steps. After that it handles
	 * replies one by one while frame_no <= max_frames, checking the interrupt flag that
	 * makeNextIteration sets to end this worker.
	 */
	@Override
	public void run(){
		try {
			// Removal happens in a second loop so notActiveDevices is not changed while it is
			// being iterated.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					ArrayList<TableItem> itemsToDelete = new ArrayList<TableItem>();
					for (TableItem item : lxSpecialUpdateInfo.notActiveDevices) {
						if (item.getText(4).length() > 0) {
								itemsToDelete.add(item);
								lxSpecialUpdateInfo.devicesInProcess.add(item);
						}
					}
					for (TableItem item : itemsToDelete) {
						lxSpecialUpdateInfo.notActiveDevices.remove(item);
					}
				}
			});

			timeoutCounter = 0;
			
			startRemoteOperation(true);
			// Only an exact FALSE keeps waiting; if the entry is missing, get returns null and the
			// wait ends as well.
			while (Boolean.FALSE.equals(lxSpecialUpdateInfo.isResponseReceivedMap.get(serialNo))){
				makeTimeoutOfTimeExceed(timeoutCounter);
				Thread.sleep(5);
				timeoutCounter += 5 ;
			}

			// The flag is cleared before the reply is handled, so a reply stored during handling
			// sets it again and is picked up on the next pass.
			lxSpecialUpdateInfo.isResponseReceivedMap.put(serialNo,false);
			responseReceived(lxSpecialUpdateInfo.responseReceivedMap.get(serialNo));
			
			timeoutCounter = 0;
			
			// max_frames starts at 1000 and is recomputed once the file size or confLen is known,
			// which tightens this bound.
			while(frame_no <= max_frames){
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				// This overload reads the field timeoutCounter, counted here in 1 ms sleeps.
				makeTimeoutOfTimeExceed();
				if (Thread.currentThread().isInterrupted()) {
					return;
				}				
				if (Boolean.TRUE.equals(lxSpecialUpdateInfo.isResponseReceivedMap.get(serialNo))){
					timeoutCounter = 0;
					lxSpecialUpdateInfo.isResponseReceivedMap.put(serialNo,false);
					responseReceived(lxSpecialUpdateInfo.responseReceivedMap.get(serialNo));
					// makeUpdateStep refuses to send data while getGoing is false; it becomes true
					// after a reply has been handled in this loop, and startRemoteOperation sets
					// it at once when no target firmware version is given.
					getGoing = true;
				} else {
					Thread.sleep(1);
					timeoutCounter ++;
				}
			}//while
		}catch(InterruptedException e) {
			// Restores the interrupt flag that InterruptedException cleared.
			Thread.currentThread().interrupt();
			System.out.println("handledException: "+e);
		}
		return;
	}

	/**
	 * Timeout for the first reply only. The limit is (defaultCommandTimeout + 10) * 1000 ms, e.g.
	 * 30 s gives 40000 ms. Below NUMBER_OF_RETRIES_FOR_PROCESS_TO_START it reports and restarts
	 * the whole run on this instance; timeoutOccurs keeps its value across restarts, which bounds
	 * them. Past that it reports and hands over to the next device.
	 */
	private void makeTimeoutOfTimeExceed(int timeoutCounter) {
		if (timeoutCounter > (rs.getDefaultCommandTimeout() + 10) * 1000) {
			if (timeoutOccurs < lxSpecialUpdateInfo.NUMBER_OF_RETRIES_FOR_PROCESS_TO_START) {
				//wykonaj ten sam watek od poczatku
				timeoutOccurs++;
				try {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							lxDialog.addMessage("#"+serialNo+" "+Messages.getString("LXRemoteUpdateDialog.RemoteDeviceUpdateStartError") + "\n") ;
						}
					});
				} catch (SWTException e1) {
					e1.printStackTrace();
				}
				writeLog("#"+serialNo+" "+Messages.getString("LXRemoteUpdateDialog.RemoteDeviceUpdateStartError") + "\n");
				// run() is entered again on the same thread, so the restart nests inside the
				// current wait loop; the inner run resets the timeoutCounter field.
				run();
			} else {
				//idz do nastepnego urzadzenia
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						lxDialog.addMessage("#"+serialNo+" "+Messages.getString("LXRemoteUpdateDialog.RemoteDeviceUpdateStartErrorExceed") + "\n");
					}
				});
				writeLog("#"+serialNo+" "+Messages.getString("LXRemoteUpdateDialog.RemoteDeviceUpdateStartErrorExceed") + "\n");
				makeNextIteration();
			}
		}
	}
	
	/**
	 * Timeout during the transfer, using the same limit. There is no retry count here: the row is
	 * queued again and its stored reply dropped, so makeNextIteration may pick the same device up
	 * later.
	 */
	private void makeTimeoutOfTimeExceed() {
		if (timeoutCounter > (rs.getDefaultCommandTimeout() + 10) * 1000) {
			
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						lxDialog.addMessage("#"+serialNo+" "+Messages.getString("LXRemoteUpdateDialog.RemoteDeviceRetryDisconnection") + " (no resp. from server)...\n");
					}
				});
				writeLog("#"+serialNo+" "+Messages.getString("LXRemoteUpdateDialog.RemoteDeviceRetryDisconnection") + " (no resp. from server)...\n");
				
				lxSpecialUpdateInfo.devicesInProcess.add(thisItem);
				lxSpecialUpdateInfo.responseReceivedMap.remove(serialNo);
				
				makeNextIteration();
			
		}
	}

	/**
	 * Records the serial under this thread slot, resets the reply state and progress bar, and
	 * reads the firmware path from the dialog when flashing. The first command depends on the
	 * shared targets: no firmware version queries devices, a version with no modem target sends
	 * DESC, and both set checks the modem version. A failed send reports "not connected" and moves
	 * to the next device.
	 */
	private void startRemoteOperation(boolean flashing) {
		// przerzucamy na indeks aktualnego watku urzadzenie, ktore wlasnie przetwarzamy
		lxSpecialUpdateInfo.deviceToThread.get(THREAD_ID_NUMBER).add(serialNo);
		
		if (!lxSpecialUpdateInfo.FIRMWARE_VERSION_TO_UPDATE.equalsIgnoreCase("")) {
			// With a target version the version check is enabled for this slot, this instance is
			// queued in remoteThreadUpdateQueue and the serial and type pair is added to
			// deviceUpdateInfoList.
			lxSpecialUpdateInfo.isUpdateCheckVersionEnableForThread[THREAD_ID_NUMBER] = true;
			lxSpecialUpdateInfo.remoteThreadUpdateQueue.add(this);
			lxSpecialUpdateInfo.deviceUpdateInfoList.add(new String[]{serialNo, type});
		}
		
		// Clears any reply stored by an earlier attempt for this serial so run() waits for a new
		// one.
		lxSpecialUpdateInfo.responseReceivedMap.put(serialNo, null);
		lxSpecialUpdateInfo.isResponseReceivedMap.put(serialNo, false);
		
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
		        lxDialog.getBar(THREAD_ID_NUMBER).setSelection(0);
			}
		});
			
		// Upper bound only until acquireBufferSize or saveData knows the real size.
		max_frames = 1000;
		if (flashing) {
		    Display.getDefault().syncExec(new Runnable() {
			    public void run() {
				    fileName = lxDialog.getSendFirmwareFile().getText();
			    }
		    });
		}

		// The first reply for this device therefore triggers the buffer-size query in
		// makeUpdateStep.
		currentOperation = OP_BEFORE_CHECK_BUFFER_SIZE;

		setFinalResult("#"+serialNo+" "+Messages.getString("LXRemoteUpdateDialog.RemoteUpdateServerResponse")+"\n");
		if (lxSpecialUpdateInfo.FIRMWARE_VERSION_TO_UPDATE.equalsIgnoreCase("")) {
			getGoing = true;// dane tutaj nie musza przechodzic przez makeUpdateStep()
			if (!rs.sendLXRemoteUpdateQueryDevices(type, serialNo)) {
				// {0} and {1} in the message become the serial and the upper-case type; the brace
				// is escaped because replaceAll takes a regular expression.
				setFinalResult(Messages.getString("LXRemoteUpdateDialog.LXNotConnected").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase())+"\n");
				makeNextIteration();
			}
		} else if (lxSpecialUpdateInfo.FIRMWARE_MODEM_TO_UPDATE.equalsIgnoreCase("")) {
			if (!rs.sendCustomMessage("DESC", type, serialNo)) {
				setFinalResult(Messages.getString("LXRemoteUpdateDialog.LXNotConnected").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase())+"\n");
				makeNextIteration();
			}
		} else
		if (!rs.sendLXRemoteUpdateCheckModemVersion(type, serialNo)) {
			lxSpecialUpdateInfo.isUpdateCheckVersionEnableForThread[THREAD_ID_NUMBER] = false;
			setFinalResult(Messages.getString("LXRemoteUpdateDialog.LXNotConnected").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase())+"\n");
			makeNextIteration();
		}
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				lxDialog.getSendButton().setEnabled(false);
			}
		});
	}

	/**
	 * A deviceEntry with an empty sn is ignored. While an operation is active, a deviceEntry for
	 * this serial without src reports "not connected" and stops, while one with src resets the
	 * position counters and runs a step; any other reply goes straight to makeUpdateStep. Once the
	 * stage is OP_NOOP, the streams are closed and the last device of a multiple run prints the
	 * summary and hands over.
	 */
	public void responseReceived(Attributes attributes) {
		// ignoruj events, jesli sn jest pusty
		if ("deviceEntry".equals(attributes.getValue("command")) && "".equalsIgnoreCase(attributes.getValue("sn"))) {
			return;
		}
		if (currentOperation != OP_NOOP) {
			if ("deviceEntry".equals(attributes.getValue("command")) && serialNo.equalsIgnoreCase(attributes.getValue("sn")))  {
				if (attributes.getValue("src") == null) {
					setFinalResult(Messages.getString("LXRemoteUpdateDialog.LXNotConnected").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase())+"\n");
					currentOperation = OP_NOOP;
				} else {
			        // Resetting here makes a restarted device begin again at offset 0 and frame 0.
			        lastPos = 0;
			        frame_no = 0;
			        confLen = 0;
			        makeUpdateStep(attributes);
				}
			} else {
				makeUpdateStep(attributes);
			}
		} else {
			if (currentOperation == OP_NOOP) {// jesli mamy zakonczyc operacje
				closeInputStream();
				if (bufferedOutputStream != null) {
					try {
						bufferedOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					bufferedOutputStream = null;
				}
				if (multipleEnabled) {
					// Only the instance built with last set prints the separator, the log file
					// name and the collected messages.
					if (isMultipleLast) {
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								lxDialog.getSendButton().setEnabled(false);
								// formatowanie...
								lxDialog.addMessage("---------------------------------------------------------------------------------\n");
								setFinalResult(Messages.getString("LXRemoteUpdateDialog.RemoteUpdateSaveLog")+" "+lxDialog.getLogFile()+"\n");
								if (messagesToDisplayIfMultipleLast != null) {
									lxDialog.addMessage(messagesToDisplayIfMultipleLast.toString());
								}
								lxDialog.getBar(THREAD_ID_NUMBER).setSelection(100);
							}
						});
						makeNextIteration();
					}
				}
			}
		}
	}

	/**
	 * syncExec blocks the worker until the UI thread has appended the message.
	 */
	private void setFinalResult(final String message) {
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				lxDialog.addMessage(message);
			}
		});
	}

	/**
	 * The field is set to null after closing, so later calls do nothing.
	 */
	private void closeInputStream() {
		if (bufferedInputStream != null) {
			try {
				bufferedInputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			bufferedInputStream = null;
		}
	}
	
	
	
	/**
	 * Reads all available bytes, needs at least 16, then takes the length at offset 12 and needs
	 * 16 <= len <= size. A CRC32 over bytes 4 to len-1 is compared with the big-endian int at
	 * offset 0; for len 100 that covers 96 bytes. A short read or a length out of range returns
	 * false.
	 */
	protected boolean checkInputCMIFile(BufferedInputStream bufferedInputStream) throws IOException {
		boolean rc = false;
		int configFileSize = bufferedInputStream.available();
		if (configFileSize >= 16) {
			byte[] buf = new byte[configFileSize];
			if (configFileSize == bufferedInputStream.read(buf)) {
				ByteBuffer record1 = ByteBuffer.wrap(buf, CMI_LEN_OFFSET, 4);
				record1.order(ByteOrder.BIG_ENDIAN);		
				IntBuffer intRecordBuffer1 = record1.asIntBuffer();
				int len = intRecordBuffer1.get(0);
				if (len <= configFileSize && len >= 16) {
					CRC32 crc = new CRC32();
					crc.reset();
					crc.update(buf, 4, len - 4);
					ByteBuffer record2 = ByteBuffer.wrap(buf, 0, 4);
					record2.order(ByteOrder.BIG_ENDIAN);
					int crcStored = record2.asIntBuffer().get(0);
					// CRC32.getValue returns an unsigned value in a long; casting to int gives the
					// same bit pattern as the stored signed int.
					rc = (crcStored == (int)crc.getValue());
				}
			}
		}
		return rc;
	}
	
	/**
	 * Keeps frame_len as the data size of each frame, logs the send, opens the firmware file and
	 * switches to OP_SEND_FIRMW; if the file cannot be opened it reports this and sets OP_NOOP.
	 */
	private void acquireBufferSize(int frame_len) {
		currentFrameLength = frame_len;
		// Final copies are captured by the asynchronous runnable.
		final String file = fileName;
		final String sn = serialNo;
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
					// Each backslash in the path is doubled because replaceAll treats a backslash
					// in the replacement as an escape; otherwise Windows paths would lose their
					// separators.
					lxDialog.addMessage(Messages.getString("LXRemoteUpdateDialog.SendFirmwareLog").replaceAll("\\{0}", sn).replaceAll("\\{1}", file.replaceAll("\\\\", "\\\\\\\\")).replaceAll("\\{2}", type.toUpperCase())+"\n");
			}
		});

        writeLog(Messages.getString("LXRemoteUpdateDialog.SendFirmwareLog").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", fileName.replaceAll("\\\\", "\\\\\\\\")).replaceAll("\\{2}", type.toUpperCase()));
		
		try {
			File f = new File(fileName);
		    // Frames sent are at most ceil(size / frame_len), below size / frame_len + 2, so
		    // run()'s loop is still going when the last reply arrives; e.g. 10000 bytes in
		    // 192-byte frames gives 52 + 2 = 54.
		    max_frames = (int) (f.length() / frame_len) + 2;
			FileInputStream fis = new FileInputStream(f);
			bufferedInputStream = new BufferedInputStream(fis);
		    currentOperation = OP_SEND_FIRMW;
		    bLastFrameSent = false;
	    } catch (FileNotFoundException e) {
	    	setFinalResult(Messages.getString("LXRemoteUpdateDialog.IODuringOpeningFileForRead").replaceAll("\\{0\\}", fileName.replaceAll("\\\\", "\\\\\\\\"))+"\n");
	    	currentOperation = OP_NOOP;
	    }		
	}

	/**
	 * Writes the low 32 bits of s big-endian into v[offset] to v[offset+3]; 0x12345678 becomes 12
	 * 34 56 78, and higher bits are dropped.
	 */
	void getU32BEstr(long s, byte[] v, int offset) {
		v[offset+0] = (byte) ((s >> 24) & 0x00ff);
		v[offset+1] = (byte) ((s >> 16) & 0x00ff);
		v[offset+2] = (byte) ((s >> 8) & 0x00ff);
		v[offset+3] = (byte) ((s >> 0) & 0x00ff);
	}
	
	/**
	 * Query for attribute 16, whose ATTRIBUTE(16) reply tells whether the device expects encoded
	 * configuration.
	 */
	byte[] prepare_query_firmware_encoded_frame() {
		return new String("GETATTRIBUTE=16").getBytes();
	}
	
	/**
	 * Layout: byte 0 is 0, byte 1 the frame type, bytes 2-5 begin, bytes 6-9 end = begin + len,
	 * then len data bytes, len + 10 in all. For example, 192 bytes at offset 384 with type FF give
	 * the header 00 02 00 00 01 80 00 00 02 40.
	 */
	byte[] prepareFrame(byte[] dta, int len, int begin, int frame_type) {
		byte[] ret = new byte[len+4+4+2];
		ret[0] = 0;
		ret[1] = (byte) frame_type;
		getU32BEstr(begin, ret, 2);
		getU32BEstr(begin+len, ret, 2+4);
	
		for (int i=0; i<len; i++) {
		ret[i+2+4+4] = dta[i];
		}
	
		return ret;
	}
	
	/**
	 * Header-only variant used for read requests: it asks the device for bytes begin to begin +
	 * len.
	 */
	byte[] prepareFrame(int len, int begin, int frame_type) {
		byte[] ret = new byte[4+4+2]; // header: 2B (type), 4B (begin), 4B (end)
		ret[0] = 0;
		ret[1] = (byte) frame_type;
		getU32BEstr(begin, ret, 2);
		getU32BEstr(begin+len, ret, 2+4);
	
		return ret;
	}

	/**
	 * Handles one reply per call. The first two stages ask for and apply the receive buffer size.
	 * Configuration operations then make a one-time encoding query at frame 0. After that, data
	 * moves only while getGoing is true, and any reply after the first frame must have status SEND
	 * or the device is retried.
	 */
	private void makeUpdateStep(Attributes attributes) {
	    final String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
	    if (currentOperation == OP_CHECK_BUFFER_SIZE) {
	    		int minimal_frame_len = 64;
				int frame_len = minimal_frame_len;
				if (attributes.getValue("size") != null) {
					// The reported size counts base64 characters, so 3 * size / 4 data bytes fit;
					// size 256 gives 192, and anything below 64 is raised to 64.
					frame_len = Integer.parseInt(attributes
							.getValue("size"));
					// rozmiar bufora dotyczy danych w base64 - 3 bajty na 4 znaki
					frame_len = 3 * frame_len / 4;
				} else {
					frame_len = minimal_frame_len;
					System.out.println("warning: no size in reply");
				}
				if (frame_len < minimal_frame_len) {
					frame_len = minimal_frame_len;
				}
			// The call falls through to the checks below, so when allowed the first frame is sent
			// in the same step.
			acquireBufferSize(frame_len);
		} else if (currentOperation == OP_BEFORE_CHECK_BUFFER_SIZE) {
			// The reply to this query arrives in OP_CHECK_BUFFER_SIZE; returning keeps this reply
			// from being handled as data.
			if (!rs.sendLXRemoteGetDeviceRecvBufferSize(type, serialNo, OP_CHECK_BUFFER_SIZE)) {
				setFinalResult(Messages.getString("LXRemoteUpdateDialog.LXNotConnected").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase())+"\n");
				currentOperation = OP_NOOP;
			} else {
				currentOperation = OP_CHECK_BUFFER_SIZE;
			}
			return;
		}
		
		if (frame_no == 0 && 
				(currentOperation == OP_SEND_CONFG ||  currentOperation == OP_RECV_CONFG) &&
				!isConfigurationEncodedResponseReceived) {
			if (!isConfigurationEncodedRequestSent) {
				byte[] frame = prepare_query_firmware_encoded_frame();
				String hex = "0x" + HexConverter.binToHex(frame);
				if (!rs.sendLXRemoteUpdateSendDataRaw(type, serialNo, hex)) {
					setFinalResult(Messages.getString("LXRemoteUpdateDialog.ConnectionLostLog")+"\n");
					currentOperation = OP_NOOP;
					makeNextIteration();
					return;
				} else {
					isConfigurationEncodedRequestSent = true;
					return;
				}
			} else {
				String data = attributes.getValue("sendAnyCommandResult");
				// The hex reply after "0x" is decoded as UTF-8 text; the device counts as encoded
				// when "0x00000001" appears after its first character.
				if (data != null && data.length() > 2 && data.charAt(0) == '0' && data.charAt(1) == 'x') {
					try {
						data = new String(HexConverter.hexToBin(data.substring(2)), "UTF-8");
					} catch (UnsupportedEncodingException ex1) {
						setFinalResult(Messages.getString("LXRemoteUpdateDialog.RemoteUpdateFailedLog").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase())+" UnsupportedEncodingException\n");
						currentOperation = OP_NOOP;
						makeNextIteration();
						return;
					}
					
					if (data.startsWith("ATTRIBUTE(16):")) {
						isConfigurationEncoded = (data.indexOf("0x00000001") > 0);
						isConfigurationEncodedResponseReceived = true;
						// For an encoded outgoing configuration, the whole stream is read into
						// memory and replaced by the encoded bytes before any frame is read from
						// it.
						if (isConfigurationEncoded && currentOperation == OP_SEND_CONFG) {
							try {
								int size = bufferedInputStream.available();
								byte[] buf = new byte[size]; 
								bufferedInputStream.read(buf);
								bufferedInputStream.close();
								bufferedInputStream = new BufferedInputStream(new ByteArrayInputStream(encodeFirmware(buf)));
							} catch (IOException ex1) {
								setFinalResult(Messages.getString("LXRemoteUpdateDialog.IODuringReadingFile").replaceAll("\\{0}", ex1.getLocalizedMessage())+"\n");
								currentOperation = OP_NOOP;
								makeNextIteration();
								return;
							}
						}
					}
				}
				// A reply that is not ATTRIBUTE(16) text ends the operation as failed.
				if (!isConfigurationEncodedResponseReceived) {
					setFinalResult(Messages.getString("LXRemoteUpdateDialog.RemoteUpdateFailedLog").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase())+"configuration encoded response was not received \n");
					currentOperation = OP_NOOP;
					makeNextIteration();
					return;
				}
			}
		}
		
		if (!getGoing) {
			setFinalResult("#"+serialNo+" "+Messages.getString("LXRemoteUpdateDialog.RemoteUpdateNotUpdatable") + "\n");
			writeLog("#"+serialNo+" "+Messages.getString("LXRemoteUpdateDialog.RemoteUpdateNotUpdatable"));
			currentOperation = OP_NOOP;
			makeNextIteration();
			return;
		} else {
			// obsluga encji "REJECT" "SEND" i "RECEIVE"
			if (frame_no != 0 && !"SEND".equalsIgnoreCase(attributes.getValue("status"))) {
				setFinalResult(Messages.getString("LXRemoteUpdateDialog.RemoteUpdateFailedLog").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase())+" "+Messages.getString("LXRemoteUpdateDialog.RemoteDeviceCommunicationError") + " (status '"+attributes.getValue("status")+"')\n");
				writeLog(Messages.getString("LXRemoteUpdateDialog.RemoteUpdateFailedLog").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase())+" "+Messages.getString("LXRemoteUpdateDialog.RemoteDeviceCommunicationError") + " (status '"+attributes.getValue("status")+"')");
				currentOperation = OP_NOOP;
				retryUpdate();
				makeNextIteration();
			} else {
				if (currentOperation == OP_SEND_CONFG || currentOperation == OP_SEND_FIRMW) {
					if (bufferedInputStream != null) {
						// This reply acknowledges the last frame: the device gets RESET, the
						// success counter rises under the shared lock and the bar shows 100.
						if (bLastFrameSent) {
							setFinalResult(Messages.getString("LXRemoteUpdateDialog.RemoteUpdateSuccessLog").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase())+"\n");
							rs.sendLXRemoteUpdateSendData(type, serialNo, "RESET");
				
							currentOperation = OP_NOOP;
							writeLog("#"+serialNo+" "+Messages.getString("LXRemoteUpdateDialog.RemoteUpdateSuccessLog").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase()));
							synchronized (lxSpecialUpdateInfo) {
								lxSpecialUpdateInfo.succeededToUpdateDevices ++;
							}
							updateProgressInfo(100);
							makeNextIteration();
						} else {						
							// Reads up to currentFrameLength bytes; if nothing is left afterwards,
							// this frame carries the EN bit.
							byte[] data = new byte[currentFrameLength];
							try {
								int len = bufferedInputStream.read(data);
								bLastFrameSent = (bufferedInputStream.available() == 0);
								frame_no ++;
								
								Display.getDefault().asyncExec(new Runnable() {
									public void run() {
										try {
											// Progress is frame_no * 100 / max_frames, e.g. frame
											// 27 of 54 gives 50.
											lxDialog.getBar(THREAD_ID_NUMBER).setSelection(frame_no * 100 / max_frames);
										}catch(SWTException e1){
											return;
										}
									}
								});
								
								byte[] frame = prepareFrame(data, len, lastPos, ((currentOperation == OP_SEND_CONFG) ? CF : FF) | (bLastFrameSent ? EN : 0));
								String hex = "0x" + HexConverter.binToHex(frame);
								if (!rs.sendLXRemoteUpdateSendDataRaw(type, serialNo, hex)) {
									setFinalResult(Messages.getString("LXRemoteUpdateDialog.ConnectionLostLog")+"\n");
									currentOperation = OP_NOOP;
									closeInputStream();
									return;
								} else {
									// Only the first 30 characters of the frame go to the display
									// and the log.
									String hexToDisplay = hex.length() > 30 ? hex.substring(0,30) + "..." : hex;
									try {
										if (!lxDialog.getShell().isDisposed()) {
											final String finHex = hexToDisplay;
											Display.getDefault().syncExec(new Runnable() {
												public void run() {
													if (!lxDialog.getShell().isDisposed()) {
														String message = "#"+serialNo+" "+Messages.getString("LXRemoteUpdateDialog.UpdateFrameLog").replaceAll("\\{0}", String.valueOf(frame_no)).replaceAll("\\{1}", String.valueOf(max_frames - 1)).replaceAll("\\{2}", finHex)+"\n";
														lxDialog.addMessage(message);
														writeLog(message);
													}
												}	
											});
										}
									}catch(SWTException e1) {
										e1.printStackTrace();
										return;
									}
									// lastPos moves only after a successful send, so the next
									// frame begins where this one ended.
									lastPos += len;
								}
							} catch (IOException ex1) {
								setFinalResult(Messages.getString("LXRemoteUpdateDialog.IODuringReadingFile").replaceAll("\\{0}", ex1.getLocalizedMessage())+"\n");
								currentOperation = OP_NOOP;
								makeNextIteration();
							}
						}
					} else {
						currentOperation = OP_NOOP;
					}
				} else if (currentOperation == OP_RECV_CONFG) {
					// Reading needs an open output stream; without one the operation stops.
					if (bufferedOutputStream == null) {
						currentOperation = OP_NOOP;
					} else {
						if (bLastFrameSent) { // ostatnie zapisalem
				            setFinalResult(Messages.getString("LXRemoteUpdateDialog.RemoteReadSuccessLog").replaceAll("\\{0\\}", serialNo).replaceAll("\\{1\\}", type.toUpperCase())+"\n");
				            writeLog(Messages.getString("LXRemoteUpdateDialog.RemoteReadSuccessLog").replaceAll("\\{0\\}", serialNo).replaceAll("\\{1\\}", type.toUpperCase()));
				            synchronized (lxSpecialUpdateInfo) {
				            	lxSpecialUpdateInfo.succeededToUpdateDevices ++;
				            }
							Display.getDefault().asyncExec(new Runnable() {
								public void run() {
									lxDialog.setProgressLabel(lxSpecialUpdateInfo.succeededToUpdateDevices, lxSpecialUpdateInfo.failedToUpdateDevices, lxSpecialUpdateInfo.allSelectedDevices);
									rs.newItems.add(thisItem);
								}
							});
				            
							currentOperation = OP_NOOP;
							makeNextIteration();
							return;
						} 
						// At frame 0 nothing has been received yet; later, the previous reply must
						// be saved at the expected offset before the next range is requested.
						if (frame_no == 0 || saveData(attributes)) { // przy pierwszej ramce nie ma jeszcze danych do zapisania
							if (frame_no == 0 || confLen > lastPos) { // jeszcze potrzebuje wiecej danych
									frame_no ++;
									Display.getDefault().syncExec(new Runnable() {
										public void run() {
											lxDialog.getBar(THREAD_ID_NUMBER).setSelection(frame_no * 100 / max_frames);
										}
									});
									// Asks for the bytes still missing when confLen is known and
									// at most 256 remain, otherwise 256; confLen 1000 with lastPos
									// 768 asks for 232.
									byte[] frame = prepareFrame((confLen != 0 && confLen - lastPos <= RECV_FRAME_LEN) ? confLen - lastPos : RECV_FRAME_LEN, lastPos, RCF);
									String hex = "0x" + HexConverter.binToHex(frame);
									if (!rs.sendLXRemoteUpdateSendDataRaw(type, serialNo, hex)) {
										setFinalResult(Messages.getString("LXRemoteUpdateDialog.ConnectionLostLog")+"\n");
										writeLog(Messages.getString("LXRemoteUpdateDialog.ConnectionLostLog"));
										retryUpdate();
										currentOperation = OP_NOOP;
										makeNextIteration();
										return;
									}
				                    final String finalHex = hex;
				                    Display.getDefault().syncExec(new Runnable() { 
				                    	public void run() {
				                    		// At frame 1 the total is shown as "?" because confLen
				                    		// comes from the first reply.
				                    		lxDialog.addMessage(Messages.getString("LXRemoteUpdateDialog.ReadFrame").replaceAll("\\{0}", String.valueOf(frame_no)).replaceAll("\\{1}", (frame_no == 1) ? "?" : String.valueOf(max_frames - 1)).replaceAll("\\{2}", finalHex)+"\n");
				                    	}
				                    });
				    				writeLog(Messages.getString("LXRemoteUpdateDialog.ReadFrame").replaceAll("\\{0}", String.valueOf(frame_no)).replaceAll("\\{1}", (frame_no == 1) ? "?" : String.valueOf(max_frames - 1)).replaceAll("\\{2}", hex));
							} else { // plik zakonczony - trzeba sie rozlaczyc
									try {
										bufferedOutputStream.close();
										// After closing, the written file's CRC is checked, and
										// for an encoded configuration the file is rewritten with
										// a CRC over its raw bytes.
										if (checkOutputCMIFile(lxDialog.getConfFile.getText())) {
										    setFinalResult(Messages.getString("LXRemoteUpdateDialog.RemoteReadSuccessLog").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase())+"\n");
										    writeLog(Messages.getString("LXRemoteUpdateDialog.RemoteReadSuccessLog").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase()));
										} else {
										    setFinalResult("CMI Error\n");
										}
									} catch (IOException ex1) {
										setFinalResult(Messages.getString("LXRemoteUpdateDialog.IODuringReadingFile").replaceAll("\\{0}", ex1.getLocalizedMessage())+"\n");
										writeLog(Messages.getString("LXRemoteUpdateDialog.IODuringReadingFile").replaceAll("\\{0}", ex1.getLocalizedMessage()));
										retryUpdate();
										currentOperation = OP_NOOP;
									}	
									bufferedOutputStream = null;
									currentOperation = OP_NOOP;
									makeNextIteration();
									return;
							} // if/else (confLen
						} else { // nie udalo sie zapisac odebranych danych
								setFinalResult(Messages.getString("LXRemoteUpdateDialog.RemoteReadFailedLog").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase())+"\n");
								writeLog(Messages.getString("LXRemoteUpdateDialog.RemoteReadFailedLog").replaceAll("\\{0}", serialNo).replaceAll("\\{1}", type.toUpperCase()));
								currentOperation = OP_NOOP;
								makeNextIteration();
								return;
						}
					}
				}
			}
		}
	}

	/**
	 * Below NUMBER_OF_RETRIES, the row is queued again and its stored reply removed so a later
	 * makeNextIteration can take it again. Otherwise the failure counter rises under the shared
	 * lock and the bar is set to 0.
	 */
	private void retryUpdate() {
		if (retryCounter < lxSpecialUpdateInfo.NUMBER_OF_RETRIES) {
			retryCounter++;
			lxSpecialUpdateInfo.devicesInProcess.add(thisItem); 
			//jesli devicesInProcess nie dodajemy, to nie da sie zretryowac.
			lxSpecialUpdateInfo.responseReceivedMap.remove(serialNo);
			setFinalResult("#"+serialNo+" "+Messages.getString("LXRemoteUpdateDialog.RemoteDeviceRetryDisconnection")+ " " + retryCounter + "/" +lxSpecialUpdateInfo.NUMBER_OF_RETRIES+"\n");
			writeLog("#"+serialNo+" "+Messages.getString("LXRemoteUpdateDialog.RemoteDeviceRetryDisconnection")+ " " + retryCounter + "/" +lxSpecialUpdateInfo.NUMBER_OF_RETRIES+"\n");
		} else {
			setFinalResult("#"+serialNo+" "+Messages.getString("LXRemoteUpdateDialog.RemoteDeviceExceedDisconnection")+"\n");
			writeLog("#"+serialNo+" "+Messages.getString("LXRemoteUpdateDialog.RemoteDeviceExceedDisconnection")+"\n");
			synchronized (lxSpecialUpdateInfo) {
				lxSpecialUpdateInfo.failedToUpdateDevices ++;
			}
			updateProgressInfo(0);
		}
	}
	
    /**
     * Posts the final bar value and the success, failure and total counters to the UI thread
     * without waiting.
     */
    private void updateProgressInfo(final int barFinalPercent) {
        Display.getDefault().asyncExec(new Runnable() { // in UI thread
            public void run() {
            	lxDialog.getBar(THREAD_ID_NUMBER).setSelection(barFinalPercent);
    			lxDialog.setProgressLabel(lxSpecialUpdateInfo.succeededToUpdateDevices, lxSpecialUpdateInfo.failedToUpdateDevices, lxSpecialUpdateInfo.allSelectedDevices);
            }
        });		
	}

    
	/**
	 * Reads the whole file, which must be longer than 16 bytes. A plain configuration passes when
	 * a CRC32 over bytes 4 to the end equals the big-endian int at 0. An encoded one is decoded in
	 * a copy and passes when the CRC of the decoded bytes matches the stored value from either the
	 * raw or the decoded header; the raw bytes are then written back with a CRC computed over
	 * them.
	 */
	private boolean checkOutputCMIFile(String name) throws IOException {
		boolean ret = false;
		BufferedInputStream b = new BufferedInputStream(new FileInputStream(new File(name)));
		try {
		int sz = b.available();
		if (sz > 16) {
			byte[] buf = new byte[sz];
			boolean readAll = sz == b.read(buf);  
			b.close();
			CRC32 crc = new CRC32();
			crc.reset();
			if (readAll) {
				if (isConfigurationEncoded) {
					// sprawdz crc po zdekodowaniu, zapisz oryginal z przeliczonym crc32
					byte[] bufOrig = new byte[sz]; 
					System.arraycopy(buf, 0, bufOrig, 0, sz);
					// The serial must be a decimal number. sn_xored XORs its four low bytes, e.g.
					// 0x01020304 gives 01 ^ 02 ^ 03 ^ 04 = 04.
					long sn = Long.parseLong(serialNo);
					byte sn_xored = (byte) ((byte) (sn >> 24) ^ (byte) (sn >> 16) ^ (byte) (sn >> 8) ^ (byte) sn);
					ByteBuffer record2 = ByteBuffer.wrap(buf, 0, 4);
					record2.order(ByteOrder.BIG_ENDIAN);
					int crcStored1 = record2.asIntBuffer().get(0);
					
					for (int i=0; i < sz; i++) {
					    buf[i] = (byte) (buf[i] ^ random_chain[i % random_chain.length] ^ sn_xored);
					}
					
					crc.update(buf, 4, sz - 4);
					ByteBuffer record3 = ByteBuffer.wrap(buf, 0, 4);
					record3.order(ByteOrder.BIG_ENDIAN);
					int crcStored2 = record3.asIntBuffer().get(0);

					if (((int)crc.getValue() == crcStored1) || ((int)crc.getValue() == crcStored2)) {
						crc.reset();
						crc.update(bufOrig, 4, sz - 4);
						getU32BEstr(crc.getValue(), bufOrig, 0);
						BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(new File(name)));
						bo.write(bufOrig);
						bo.close();
						ret = true;
					}
				} else {
					crc.update(buf, 4, sz - 4);
					ByteBuffer record2 = ByteBuffer.wrap(buf, 0, 4);
					record2.order(ByteOrder.BIG_ENDIAN);
					int crcStored = record2.asIntBuffer().get(0);
					ret = ((int)crc.getValue() == crcStored);
				}
			}
		}
		} finally {
			b.close();
		}
		return ret;
	}
	
	/**
	 * Buffers shorter than 16 bytes come back unchanged. The length comes from offset 12, and a
	 * value below 4 or past the end means the whole buffer. That many bytes are XORed with the key
	 * and sn_xored, then a CRC32 over bytes 4 to len-1 is written big-endian at offset 0; the
	 * array is changed in place and returned.
	 */
	private byte[] encodeFirmware(byte[] buf) {
		if (buf.length < CMI_LEN_OFFSET + 4) {
			return buf;
		}
		long sn = Long.parseLong(serialNo);
		byte sn_xored = (byte) ((byte) (sn >> 24) ^ (byte) (sn >> 16) ^ (byte) (sn >> 8) ^ (byte) sn);
		ByteBuffer record1 = ByteBuffer.wrap(buf, CMI_LEN_OFFSET, 4);
		record1.order(ByteOrder.BIG_ENDIAN );
		IntBuffer intRecordBuffer1 = record1.asIntBuffer();
		int len = intRecordBuffer1.get(0);
		if (len < 4 || len > buf.length) {
			len = buf.length;
		}
	    
		for (int i=0; i < len; i++) {
		    buf[i] = (byte) (buf[i] ^ random_chain[i % random_chain.length] ^ sn_xored);
		}
		
		CRC32 crc = new CRC32();
		crc.reset();
		crc.update(buf, 4, len - 4);
		getU32BEstr(crc.getValue(), buf, 0);
		return buf;
	}
	
	/**
	 * The reply must be "0x"-prefixed hex of more than 10 bytes starting 00 08 (the RCF type),
	 * with a begin offset equal to lastPos. On frame 1 the length is read from reply bytes 22-25,
	 * i.e. offset 12 of the data after the 10-byte header. The data part is appended and lastPos
	 * advanced; any mismatch or write error returns false.
	 */
	private boolean saveData(Attributes attributes) {
		String data = attributes.getValue("sendAnyCommandResult");
		if (data != null) {
			byte[] bytes = HexConverter.hexToBin(data.substring(2));
			if (bytes.length > 10 && bytes[0] == 0 && bytes[1] == 8) {
			    ByteBuffer record1 = ByteBuffer.wrap(bytes, 2, 8);
				record1.order(ByteOrder.BIG_ENDIAN);
				IntBuffer intRecordBuffer1 = record1.asIntBuffer();
				long begin = intRecordBuffer1.get(0);
				long end = intRecordBuffer1.get(1);
				if ((begin - end <= RECV_FRAME_LEN && begin == lastPos)) {
					if (frame_no == 1) {
						if (bytes.length >= 22 + 4) {
							ByteBuffer record = ByteBuffer.wrap(bytes, 22, 4);
							record.order(ByteOrder.BIG_ENDIAN );
							IntBuffer intRecordBuffer = record.asIntBuffer();
							confLen = intRecordBuffer.get();
						} else {
							confLen = 0;
						}
						lxDialog.addMessage(Messages.getString("LXRemoteUpdateDialog.ConfigLenLog").replaceAll("\\{0}", String.valueOf(confLen)) + "\n");
						// 128 * 60 = 7680 bytes; a missing, non-positive or larger length is
						// replaced by this limit.
						if (confLen <= 0 || confLen > 128 * 60) {		// zapamietajmy maksymalnie 60 bufora (7680 bajtow)
							confLen = 128 * 60;
						}
						max_frames = (confLen / RECV_FRAME_LEN) + 2;
					}
					try {
						// The data starts after the 10-byte header and is bytes.length - 10 long.
						bufferedOutputStream.write(bytes, 10, bytes.length - 2 - 4 - 4);
						lastPos += (bytes.length - 2 - 4 - 4);
						return true;
					}
					catch (IOException ex1) {
						setFinalResult(Messages.getString("LXRemoteUpdateDialog.IODuringWritingFile").replaceAll("\\{0}", ex1.getLocalizedMessage())+"\n");
						currentOperation = OP_NOOP;
					}

				}
			}
		}
		return false;
	}

	/**
	 * Appends one timestamped line in Windows-1250 to the dialog's log file, opening and closing
	 * it on each call so every line is written at once; a write failure stops the current
	 * operation.
	 */
	private void writeLog(String message) {
		String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime());
	    try {
	    	FileOutputStream stream = new FileOutputStream(lxDialog.getLogFile(), true);
    		output = new PrintWriter(new BufferedWriter( new OutputStreamWriter(stream, "Windows-1250")));
    		output.println(timeStamp+" - "+message);
    	    output.close();
	    }
	    catch(IOException exception) {
	      currentOperation = OP_NOOP;
	      setFinalResult("Couldn't write to log file\n");
	      exception.printStackTrace();
	    }
	}
	
	/**
	 * Closes the input and takes the next queued row. If the queue is empty, the bar is set to
	 * 100, the version check is disabled for this slot and this thread is interrupted. Otherwise
	 * the thread is also interrupted and a helper thread calls swapThread for this slot after 5 s,
	 * passing the row, the selection count and retryCounter.
	 */
	private void makeNextIteration() {
		closeInputStream();
		final TableItem newItem = lxSpecialUpdateInfo.devicesInProcess.poll();
		if (newItem == null) {
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					lxDialog.getBar(THREAD_ID_NUMBER).setSelection(100);
				}
			});
			
			// The interrupt only sets a flag: run() sees it at its next check, and a later sleep
			// on this thread throws InterruptedException.
			Thread.currentThread().interrupt();
		   
		   lxSpecialUpdateInfo.isUpdateCheckVersionEnableForThread[THREAD_ID_NUMBER] = false;
		   return;
		} else {
		   Thread.currentThread().interrupt();
			//watek ma sie zatrzymac
		   new Thread(new Runnable() {
			   public void run() {
				   try {
					   // The pause runs on the new thread, so the interrupt just set on the worker
					   // does not cut it short.
					   Thread.sleep(5000);
				   }catch (InterruptedException e1) {

				   }
				   lxDialog.swapThread(THREAD_ID_NUMBER, newItem, selectedItemsNumber, retryCounter);
		   	   }
	       }).start();
		   // watek ktory dal new Thread musi dzialac nadal
		   return;
		}
	}
}
