/*
 * Drives a modal SWT dialog that discovers the energy counters attached to a device, lists them,
 * and sends state or read commands to a selected counter. Refresh starts a chain of three
 * requests, with each reply handled by responseReceived: capabilities pick the counter type, a
 * parameter gives a memory address and length, and a raw read of that area returns the counter
 * serial numbers. The list and type are cached through ECSettings and reloaded in open. Read
 * results arrive separately through dataChannelResponseReceived. The three waiting flags decide
 * which handler consumes an incoming reply.
 */
package pl.com.quasavan.custom;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.xml.sax.Attributes;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.HexConverter;
import pl.com.quasavan.tools.Messages;

public class ECCommandDialog extends Dialog {
	/**
	 * Bit masks tested against the hex value returned for parameter 2,35; they are checked in the
	 * order EVO, LxFk, EQABP, so the first set bit in that order wins.
	 */
	public final static long EC_OPTIONS_MSK_EVO_ENABLE = 0x000000001;
	public final static long EF_EC_OPTIONS_MSK_LXFK_ENABLE =     0x000000002;
	public final static long EF_EC_OPTIONS_MSK_LXFK_REMOVE_RES = 0x000000004; 
	public final static long EF_EC_OPTIONS_MSK_EQABP_ENABLE =    0x000000008;
	
	/**
	 * Upper bound used when checking the pointers in a serial-number reply.
	 */
	static final int RECV_FRAME_LEN = 0x100;
	/**
	 * Frame type written into byte 1 of the raw read request; a reply is accepted only if its byte
	 * 1 has the same value.
	 */
	static final int RCF = 0x08;
	
	/**
	 * Width hint applied to both groups, so the dialog's width follows from it.
	 */
	private static int width = 400;
	private Shell parent;
	private Shell shell;
	Composite[] composites = null;
	private Button checkCounters;
	private Button getCounters;
	private Label counterTypeLabel;
	private Button refresh;
	private List list;
	private Text tanswer;
	Button buttonOK;
	private Group group1;
	private Group group2;
	final RegisteredServer rs;
	public boolean bOk = false;
	public int paramsSet;
	public String[] params;
	public String[] values;
	private String serialNo;
	/**
	 * Serial of the counter targeted by the last read; a data-channel reply clears
	 * waitingForECRead only when its counter serial equals this.
	 */
	private String currentCounterSerialNumber;
	private boolean isCurrentCfgEncoded = false;
	/**
	 * Address requested in the raw read; the reply's begin pointer must equal it before the serial
	 * numbers are parsed.
	 */
	private int serialNumbersAddress;
	/**
	 * Each operation button clears all three flags before sending, so at most one of them is set
	 * by a new request.
	 */
	private boolean waitingForSerialNumbers = false;
	private boolean waitingForECstate = false;
	private boolean waitingForECRead = false;
	/**
	 * Start of the pending read, used by checkTimeout.
	 */
	private long timeECReadStart;

	public ECCommandDialog(Shell event, RegisteredServer regs) {
		super(event);
		rs = regs;
		
		parent = getParent();
		shell = new Shell(parent, SWT.CLOSE | SWT.TITLE | SWT.BORDER| SWT.APPLICATION_MODAL);
		shell.setText(Messages.getString("ECCommandDialog.DialogTitle"));

		GridLayout gl = new GridLayout(2, false);
		gl.marginLeft = 10;
		gl.marginRight = 10;
		gl.marginBottom = 10;
		gl.marginTop = 10;
		shell.setLayout(gl);

		GridData gdtext = new GridData();
		gdtext.widthHint = 75;

		GridData gdspan = new GridData();
		gdspan.horizontalSpan = 2;
		gdspan.widthHint = width;
		group1 = new Group(shell, SWT.SHADOW_IN);
		group1.setLayoutData(gdspan);
		group1.setText(Messages.getString("ECCommandDialog.CountersList"));
		group1.setLayout(new GridLayout(3, false));
		
		Label l = new Label(group1, SWT.NONE);
		l.setText(Messages.getString("ECCommandDialog.CountersType"));
		counterTypeLabel = new Label(group1, SWT.NONE);
		counterTypeLabel.setText("");
		new Label(group1, SWT.NONE);
		
		GridData gdlist = new GridData();
		gdlist.grabExcessHorizontalSpace = true;
		gdlist.heightHint = 150;
		gdlist.horizontalAlignment = SWT.FILL;
		gdlist.verticalAlignment = SWT.FILL;
		gdlist.horizontalSpan = 2;
		list = new List(group1, SWT.BORDER | SWT.V_SCROLL);
		list.setLayoutData(gdlist);
		// Both operation buttons need a selected counter, so their enabled state follows the
		// selection count.
		list.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				checkCounters.setEnabled(list.getSelectionCount() > 0);
				getCounters.setEnabled(list.getSelectionCount() > 0);
			}
			public void widgetDefaultSelected(SelectionEvent event) {
				checkCounters.setEnabled(list.getSelectionCount() > 0);
				getCounters.setEnabled(list.getSelectionCount() > 0);
			}
		});
		
		GridData gdbutton = new GridData();
		gdbutton.verticalAlignment = GridData.END;
		gdbutton.horizontalAlignment = 256;
		gdbutton.grabExcessVerticalSpace = true;
		refresh = new Button(group1, SWT.PUSH);
		refresh.setText(Messages.getString("ECCommandDialog.RefreshList"));
		refresh.setEnabled(true);
		refresh.setLayoutData(gdbutton);
		refresh.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Clears any pending state so a reply to an earlier request is no longer matched
				// to a waiting flag.
				waitingForECstate = waitingForECRead = waitingForSerialNumbers = false;
				list.removeAll();
				counterTypeLabel.setText("");
				// request capabilities
				if (rs.sendECCommand(serialNo, "lx", "GETPARAM=2,35", true, false)) {
					setButtonsEnabled(false);
					shell.setText(Messages.getString("ECCommandDialog.WaitingForAnswer"));
				}
			}
		});
		
		group1.pack();
		
		gdspan = new GridData();
		gdspan.horizontalSpan = 2;
		gdspan.widthHint = width;
		group2 = new Group(shell, SWT.SHADOW_IN);
		group2.setLayoutData(gdspan);
		group2.setText(Messages.getString("ECCommandDialog.Operations"));
		group2.setLayout(new GridLayout(2, false));

		gdbutton = new GridData();
		gdbutton.widthHint = 100;
		gdbutton.horizontalAlignment = GridData.CENTER;
		gdbutton.grabExcessHorizontalSpace = true;
		checkCounters = new Button(group2, SWT.PUSH);
		checkCounters.setText(Messages.getString("ECCommandDialog.CheckPersistence"));
		checkCounters.setLayoutData(gdbutton);
		checkCounters.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (list.getSelectionCount() > 0) {
					waitingForECstate = waitingForECRead = waitingForSerialNumbers = false;
					tanswer.setText("");
					// The reply arrives through responseReceived's generic branch, which shows it
					// because waitingForECstate is set.
					if (rs.sendECCommand(serialNo, "lx", "ECstate=" + list.getSelection()[0], true, false)) {
						waitingForECstate = true;
						setButtonsEnabled(false);
						shell.setText(Messages.getString("ECCommandDialog.WaitingForAnswer"));
					}
				}
			}
		});
		
		gdbutton = new GridData();
		gdbutton.widthHint = 100;
		gdbutton.horizontalAlignment = GridData.CENTER;
		gdbutton.grabExcessHorizontalSpace = true;
		getCounters = new Button(group2, SWT.PUSH);
		getCounters.setText(Messages.getString("ECCommandDialog.ReadValue"));
		getCounters.setLayoutData(gdbutton);
		getCounters.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (list.getSelectionCount() > 0) {
					waitingForECstate = waitingForECRead = waitingForSerialNumbers = false;
					tanswer.setText("");
					currentCounterSerialNumber = list.getSelection()[0];
					
					String cmd;
					boolean isRaw;
					String type = counterTypeLabel.getText();
					// The EVO type gets a raw binary frame, while the other types get a text
					// ECread command.
					if(type.equals("EVO")) {
						int serial = Integer.parseInt(currentCounterSerialNumber);
						// The counter serial's low byte goes at index 1 and its high byte at index
						// 2. The last byte is filled with the checksum on the next line.
						byte[] raw = new byte[] {(byte) 0xbb, (byte) (serial & 0xff), (byte) ((serial >> 8) & 0xff), 0x00, 0x01, 0x00, 0x0a, 0x0a, (byte) 0xaa, 0x00};
						raw[raw.length-1] = crc_sum_calc(raw, raw.length-1);
						cmd = "0x" + HexConverter.binToHex(raw);
						isRaw = true;
					} else {
						cmd = "ECread=" + currentCounterSerialNumber;
						isRaw = false;
					}
					if (rs.sendECCommand(serialNo, "lx", cmd, true, isRaw)) {
						waitingForECRead = true;
						timeECReadStart = System.currentTimeMillis();
						setButtonsEnabled(false);
						shell.setText(Messages.getString("ECCommandDialog.WaitingForAnswer"));
						
						// Read results stream in through dataChannelResponseReceived, so this text
						// is only a hint shown until the first data arrives.
						if(!rs.ALOpened()) {
							tanswer.setText(Messages.getString("ECCommandDialog.OpenAnalyzerWindowToSeeResults"));
						}
					}
				}
			}
		});
		checkCounters.setEnabled(false);
		getCounters.setEnabled(false);
		
		GridData gd3 = new GridData();
		gd3.horizontalAlignment = SWT.FILL;
		gd3.verticalAlignment = SWT.FILL;
		gd3.grabExcessHorizontalSpace = true;
		gd3.heightHint = 120;
		gd3.horizontalSpan = 2;

		// Shows the ECstate reply or the accumulated read output.
		tanswer = new Text(group2, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY);
		tanswer.setLayoutData(gd3);
		
		group2.pack();
		
		// Escape closes the shell, which ends the event loop in open.
		shell.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail == SWT.TRAVERSE_ESCAPE) {
					shell.close();
				}
			}
		});
	}

	/**
	 * Adds the first len bytes as signed values and keeps the low 8 bits. The result matches an
	 * unsigned sum mod 256; for example, 0x01, 0x02, 0xFF gives 1 + 2 - 1 = 2.
	 */
	public byte crc_sum_calc(byte[] input, int len) {
		int crc = 0;
		for (int i = 0; i < len; i++)
			crc += input[i];
		return (byte) (crc & 0xff);
	}

	/**
	 * Stores the device serial used by every later command, centers the shell over the parent,
	 * fills the list from the cached settings and then blocks in an event loop until the shell is
	 * closed or hidden.
	 */
	public void open(String serialNo) {
		this.serialNo = serialNo;
		shell.pack();
		// center the dialog within the parent
		Rectangle parentSize = parent.getBounds();
		Rectangle mySize = shell.getBounds();

		int locationX, locationY;
		locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;
		// Keeps the top edge between 0 and the primary monitor's height, while the X position is
		// left unclamped.
		int maxH = shell.getDisplay().getPrimaryMonitor().getBounds().height;
		if(locationY > maxH) locationY = maxH;
		if(locationY < 0) locationY = 0;
		
		shell.setLocation(new Point(locationX, locationY));

		// load configuration, so that users do not need to re-read
		ECSettings settings = ECSettings.load("lx", serialNo);
		if(settings != null) {
			counterTypeLabel.setText(settings.strCounterType);
			counterTypeLabel.pack();
			list.removeAll();
			for(int i = 0; i < settings.aryCountersSerialNumbers.length; i++) {
				list.add(settings.aryCountersSerialNumbers[i]);
			}
		}
		
		shell.open();

		// wait for response
		Display display = parent.getDisplay();
		// checkTimeout runs after each dispatched event or wake-up, so the read timeout is noticed
		// only when the loop wakes.
		while (!shell.isDisposed() && shell.getVisible()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
			checkTimeout();
		}
	}
	
	/**
	 * Abandons a read after 65000 ms (65 s) without the matching counter reply and re-enables the
	 * controls.
	 */
	private void checkTimeout() {
		if(waitingForECRead) {
			long ms = System.currentTimeMillis();
			if(ms - timeECReadStart > 65000) {
				// timeout
				waitingForECRead = false;
				shell.setText(Messages.getString("ECCommandDialog.ECReadTimeout"));
				setButtonsEnabled(true);
			}
		}
	}

	/**
	 * Routes replies by prefix: capabilities, then the memory parameter, then everything else. Any
	 * path that does not return ends with the error title and enabled buttons.
	 */
	public void responseReceived(Attributes attributes) {
		String data = attributes.getValue("sendAnyCommandResult");
		if (data != null) {
			if(data.startsWith("PARAM(2,35)")) {
				// check EC options
				if(data.equals("PARAM(2,35):<unavailable>")) {
					shell.setText(Messages.getString("ECCommandDialog.NotConfiguredForCounters"));
					setButtonsEnabled(true);
					return;
				}
				// For example, "PARAM(2,35):0x5" gives 5. Bits 0x1 and 0x4 are set, and the type
				// becomes EVO because that bit is tested first.
				String[] parts = data.split(":");
				if(parts.length == 2) {
					if(parts[1].length() > 2 && parts[1].charAt(0) == '0' && parts[1].charAt(1) == 'x') {
						try {
							long ec_options = Long.parseLong(parts[1].substring(2), 16);
							if((ec_options & EC_OPTIONS_MSK_EVO_ENABLE) != 0) {
								counterTypeLabel.setText("EVO");
							} else if((ec_options & EF_EC_OPTIONS_MSK_LXFK_ENABLE) != 0) {
								counterTypeLabel.setText("LxFk");								
							} else if((ec_options & EF_EC_OPTIONS_MSK_EQABP_ENABLE) != 0) {
								counterTypeLabel.setText("EQABP");								
							}
							counterTypeLabel.pack();
							
							// Returns only if the next request was sent; a failed send falls
							// through to the error title.
							if(rs.sendECCommand(serialNo, "lx", "GETPARAM=9,18", true, false)) {
								return;
							}
						} catch(NumberFormatException e) { /* eat */ }
					}
				}
			} else if(data.startsWith("PARAM(9,18)")) {
				if(data.contains("restricted")) {
					shell.setText(Messages.getString("ECCommandDialog.NotConfiguredForCounters"));
					setButtonsEnabled(true);
					return;					
				}
				String[] p = data.split(":");
				if(p.length == 2) {
					p = p[1].split(",");
					if(p.length == 4) {
						// The value is expected as address,?,length,coding with hex fields
						// prefixed "0x". For example, "0x1000,x,0x40,1" gives address 0x1000,
						// length 0x40 and the encoded flag set. The second field is not read.
						int address = Integer.parseInt(p[0].substring(2), 16);
						int realLen = Integer.parseInt(p[2].substring(2), 16);
						int coding = Integer.parseInt(p[3]);
						isCurrentCfgEncoded = (1 == coding) ? true : false;
						
						// The serial numbers start 8 bytes past the reported address, so 0x1000
						// gives 0x1008.
						serialNumbersAddress = address+8;
						byte[] frame = prepare_frame(realLen, serialNumbersAddress, RCF);
						String hex = "0x" + HexConverter.binToHex(frame);
						if(rs.sendECCommand(serialNo, "lx", hex, true, true)) {
							waitingForSerialNumbers = true;
							return;
						}
					}						
				}
			} else {
				// Covers the ECstate answer, an ECread acknowledgement and the raw serial-number
				// reply; only the last is parsed.
				if(!waitingForSerialNumbers) {
					if(waitingForECstate) {
						waitingForECstate = false;
						shell.setText(Messages.getString("ECCommandDialog.FinishedECState"));
						tanswer.setText(data);
						setButtonsEnabled(true);
					} else {
						// Results for a pending read come through the data channel, so this reply
						// is ignored without changing the title.
						if(waitingForECRead) {
							// reading still in progress
						} else {
							shell.setText(Messages.getString("ECCommandDialog.FinishedCounters"));
							setButtonsEnabled(true);
						}
					}
					return;
				}
				waitingForSerialNumbers = false;
				
				// Reply layout: type (2 bytes), begin and end pointers (4 bytes each),
				// number of strings N (2 bytes), N string offsets (4 bytes each), string data

				int items, i;
				long begin, end;
				int offset;
				short nrOfStrings;
				ArrayList<String> serialNumbersList = new ArrayList<String>();
				byte[] bytes = HexConverter.hexToBin(data.substring(2));
				
				// Needs more than the 10-byte header, a zero byte 0 and the RCF type in byte 1.
				if(bytes != null && bytes.length > 10 && bytes[0] == 0 && bytes[1] == (byte) 0x08) {
					ByteBuffer record1 = ByteBuffer.wrap(bytes,2,8);
					record1.order(ByteOrder.BIG_ENDIAN);
					IntBuffer intRecordBuffer1 = record1.asIntBuffer();
					// get pointers
					begin = intRecordBuffer1.get(0);
					end = intRecordBuffer1.get(1);
					
					// error checking
					if((begin - end) <= RECV_FRAME_LEN && begin == serialNumbersAddress) {
						// read number of strings
						ByteBuffer record2 = ByteBuffer.wrap(bytes,10,2);
						record2.order(ByteOrder.BIG_ENDIAN);
						ShortBuffer shortRecordBuffer = record2.asShortBuffer();
						nrOfStrings = shortRecordBuffer.get(0);
						
						// Requires a non-negative count and enough bytes for all N four-byte
						// offsets.
						if(nrOfStrings >= 0 && bytes.length - (12 + 4 * nrOfStrings) >= 0) {
							// read offsets
							ByteBuffer record3 = ByteBuffer.wrap(bytes,12,4*nrOfStrings);
							record3.order(ByteOrder.BIG_ENDIAN);
							IntBuffer intRecordBuffer3 = record3.asIntBuffer();
							byte[] temp;
							// iterate through all strings
							temp = new byte[bytes.length];
							for(i = 0; i < nrOfStrings; i++) {
								offset = intRecordBuffer3.get(i);
								// The offsets count from just after that 10-byte header. A
								// negative offset is skipped.
								offset += 2+4+4; // 2 for type + 2x4 for pointers
								if(offset < 0) {
									continue;
								}
								// Copies bytes until a zero byte or the end of the reply. For
								// example, bytes '1','2','3',0 at the offset yield "123".
								for(items = 0; (offset + items < bytes.length) && bytes[offset+items] != 0; items++) {
									temp[items] = bytes[offset+items];
								}
								temp[items] = 0;
								try {
									String value = new String(temp,0,items, "UTF-8");
									serialNumbersList.add(value);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
						}

						// save and add to list
						list.removeAll();
						ECSettings settings = new ECSettings();
						settings.strCounterType = counterTypeLabel.getText();
						settings.aryCountersSerialNumbers = new String[serialNumbersList.size()];
						for(i = 0; i < serialNumbersList.size(); i++) {
							settings.aryCountersSerialNumbers[i] = serialNumbersList.get(i);
							list.add(settings.aryCountersSerialNumbers[i]);
						}
						settings.save("lx", serialNo);
						shell.setText(Messages.getString("ECCommandDialog.FinishedCounters"));
						setButtonsEnabled(true);
						return;
					}
				}
			}
		}		
		// Reached when a reply is null, malformed or fails a send step.
		setButtonsEnabled(true);
		shell.setText(Messages.getString("Common.Error"));
	}
	
	/**
	 * The list and Refresh follow state directly, while the operation buttons also need a selected
	 * counter.
	 */
	public void setButtonsEnabled(boolean state) {
		list.setEnabled(state);
		refresh.setEnabled(state);
		checkCounters.setEnabled(state && (list.getSelectionCount() > 0));
		getCounters.setEnabled(state && (list.getSelectionCount() > 0));		
	}
	
	/**
	 * Builds the 10-byte read request: 0, the frame type, then the begin and end addresses
	 * big-endian. For example, len 0x40 and begin 0x1008 give 00 08 00 00 10 08 00 00 10 48.
	 */
	byte[] prepare_frame(int len, int begin, int frame_type) {
		byte[] ret = new byte[] {0,0,0,0,0,0,0,0,0,0};
		
		ret[0] = 0;
		ret[1] = (byte) (frame_type & 0xff);
		getU32BEstr(begin, ret, 2);
		getU32BEstr(begin+len, ret, 6);
		return ret;
	}
	
	/**
	 * Writes the low 32 bits of s big-endian into v[offset..offset+3].
	 */
	void getU32BEstr(long s, byte[] v, int offset) {
		v[offset + 0] = (byte)((s >> 24) & 0xFF);
		v[offset + 1] = (byte)((s >> 16) & 0xFF);
		v[offset + 2] = (byte)((s >>  8) & 0xFF);
		v[offset + 3] = (byte)((s) & 0xFF);
	}
	
	/**
	 * Handles data only for the "lx" device opened in this dialog and only while a read is
	 * pending. Each accepted chunk is appended to the output, and the controls are re-enabled even
	 * if the read is still pending.
	 */
	public void dataChannelResponseReceived(Attributes attributes) {
		if("lx".equals(attributes.getValue("dt")) && serialNo.equals(attributes.getValue("sn")) && waitingForECRead) {
			String append = null;
			String data = attributes.getValue("evtData");
			if(attributes.getValue("virtualPortNumber") == null) {
				// A framed reply is hex starting with 02 and ending with 03. The "0x02" prefix and
				// the trailing "03" are stripped before decoding.
				if(data.startsWith("0x02") && data.endsWith("03")) {
					byte[] txtInByte = HexConverter.hexToBin(data.substring(4, data.length()-2));
					if(txtInByte != null) {
						try {
							append = new String( txtInByte, "UTF-8" );
							// The text is split at the 0x02 character into a counter serial and
							// its response lines. If that does not give exactly two parts, the
							// whole decoded text is shown as is.
							String[] parts1 = append.split("\\x02");
							if(parts1.length == 2) {
								String counterSerialNo = parts1[0].trim();
								String resp = parts1[1].trim();								
								String[] parts2 = resp.split("\n");
								
								// check if counter has responded
								if(counterSerialNo.equals(currentCounterSerialNumber)) {
									// now can accept another request
									waitingForECRead = false;								
								}
								
								// Each response line gets a tariff label from decodeCounter; for
								// example, "1.8.1(...)" becomes "[T1]     1.8.1(...)".
								append = "Counter: " + counterSerialNo + "\n";
								for(int i = 0; i < parts2.length; i++) {
									append += decodeCounter(parts2[i].trim()) + "\n";
								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				} else if(data.startsWith("0x")) {
					byte[] txtInByte = HexConverter.hexToBin(data.substring(2));
					if(txtInByte != null) {
						try {
							append = new String( txtInByte, "UTF-8" );
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}						
					} else {
						append = data;
					}
				} else {
					// not hex encoded, show as is
					append = data;
				}
			} else {
				// Data from a virtual port skips the framed check and is only hex-decoded or shown
				// as is.
				if(data.startsWith("0x")) {
					byte[] txtInByte = HexConverter.hexToBin(data.substring(2));
					if(txtInByte != null) {
						try {
							append = new String( txtInByte, "UTF-8" );
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}						
					} else {
						append = data;
					}
				} else {
					// not hex encoded, show as is
					append = data;
				}
			}
			
			if(append != null) {
				tanswer.append(append+"\n");
				// Moves the caret to the end so the newest output is visible.
				tanswer.setSelection(tanswer.getCharCount());
			}
			
			if(waitingForECRead) {
				shell.setText(Messages.getString("ECCommandDialog.ECReadReceiving"));
			} else {
				shell.setText(Messages.getString("ECCommandDialog.ECReadFinished"));
			}			
			setButtonsEnabled(true);			
		}
	}
	
	/**
	 * Adds a label to lines whose prefix matches one of four register pairs; any other line is
	 * returned unchanged.
	 */
	private String decodeCounter(String string) {
		if(string.startsWith("1.8.1") || string.startsWith("15.8.1")) {
			return "[T1]     " + string;
		} else if(string.startsWith("1.8.2") || string.startsWith("15.8.2")) {
			return "[T2]     " + string;
		} else if(string.startsWith("1.6.0") || string.startsWith("15.6.0")) {
			return "[Pmax] " + string;
		} else if(string.startsWith("1.36.1") || string.startsWith("15.36.1")) {
			return "[OC]     " + string;
		} else {
			return string;
		}
	}
}
