/*
 * A modal SWT dialog that writes an image file to a device by running dd.exe. open builds the
 * widgets, centers the shell over its parent, fills the device combo through scanDeviceList, and
 * then runs its own event loop until the shell is disposed. scanDeviceList parses the stderr of
 * "dd.exe --list" into "mountpoint devicepath" entries. The write button asks for confirmation,
 * then runs dd.exe and copies each stderr line into the log. The fields devices and TLog are
 * created in open and used by scanDeviceList and the listeners, so scanDeviceList must only run
 * after open has created them.
 */
package pl.com.quasavan.visual.dialogs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.tools.OSTools;

public class DDFirmwareUpdateDialog extends Dialog {
	
	/**
	 * Read-only log area; all progress and error messages are inserted here.
	 */
	private Text TLog;
	/**
	 * Read-only combo whose entries have the form "mountpoint devicepath", separated by one space.
	 */
	private Combo devices;
	/**
	 * Enabled only while both the image path and the device text are non-empty; this is rechecked
	 * each time the image path changes.
	 */
	private Button buttonWrite;

	public DDFirmwareUpdateDialog(Shell parent) {
		super(parent);
	}

	/**
	 * Parses in two passes over one stream. The first pass maps link targets to mount points from
	 * the "Win32 Available Volume Information" section. The second pass matches device paths to
	 * those targets. The combo is cleared first, so it stays empty if listing fails.
	 */
	void scanDeviceList() {
		devices.removeAll();
		try {
			Process pr = Runtime.getRuntime().exec(new String[] { "dd.exe", "--list" });

			BufferedReader reader = new BufferedReader(new InputStreamReader(pr.getErrorStream()));
			String line;
			boolean NTBlockDORead = false;
			boolean Win32DORead = false;
			int lastLinkLineNumber = 0;
			int lineNumber = 0;
			String lastDeviceName = "";
			String cmbString = null;
			Map<String, String> links = new HashMap<String, String>();
			// The "NT Block Device Objects" header is flagged before the checks, so the loop ends
			// after that line and the second loop starts on the line below it.
			while (!NTBlockDORead && (line = reader.readLine()) != null) {
				lineNumber++;
				NTBlockDORead = line.startsWith("NT Block Device Objects");
				if (!Win32DORead) {
					// The header line itself only sets the flag and is skipped; every earlier line
					// is ignored.
					Win32DORead = line.startsWith("Win32 Available Volume Information"); 
					continue;
				}
				if (line.startsWith("  link to")) {
					// The two leading spaces produce empty tokens: "  link to X" splits into "",
					// "", "link", "to", "X", which is five parts with the target at index 4.
					String parts[] = line.split(" ");
					if (parts.length == 5) {
						lastDeviceName = parts[4];
						lastLinkLineNumber = lineNumber;
					}
					continue;
				}
				// A mount line counts only when it comes exactly two lines after the last link
				// line, so it pairs with that link's device name.
				if (line.startsWith("  Mounted on") && lineNumber == (lastLinkLineNumber +2)) {
					String parts[] = line.split(" ");
					if (parts.length == 5) {
						links.put(lastDeviceName, parts[4]);
					}
				}
			}
			// lineNumber keeps counting from the first pass, so the adjacency check below compares
			// positions in the same numbering.
			int lastDeviceLineNumber = 0;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				line = line.trim();
				if (line.startsWith("\\\\?\\Device\\")) {
					lastDeviceName = line.trim();
					int pos = lastDeviceName.indexOf("Partition");
					if (pos >= 0) {
						// Cuts the partition suffix together with the separator before it, so
						// "\\?\Device\Harddisk1\Partition1" becomes "\\?\Device\Harddisk1".
						lastDeviceName = lastDeviceName.substring(0, pos-1);
					}
					lastDeviceLineNumber = lineNumber;
					continue;
				}
				// Lines here are trimmed, so "link to X" splits into three parts. It must come
				// directly after the device line.
				if (line.startsWith("link to") && lineNumber == (lastDeviceLineNumber +1)) {
					String parts[] = line.split(" "); 
					if (parts.length == 3) {
						String linkToDeviceName = parts[2];
						if (links.containsKey(linkToDeviceName)) {
							// Only devices whose link target was mounted in the first pass get an
							// entry; cmbString keeps the last one added.
							cmbString = links.get(linkToDeviceName) + " " + lastDeviceName;
							devices.add(cmbString);
						}
					}
				}
			}
			reader.close();
			pr.destroy();
			// Selects the last entry added, if any.
			if (cmbString != null) { devices.setText(cmbString); }
			TLog.insert(Messages.getString("DDFirmwareUpdateDialog.ListingSucces") + "\n");  
		} catch (IOException e) {
			e.printStackTrace();
			TLog.insert(Messages.getString("DDFirmwareUpdateDialog.IOErrorDuringListing")); 
		}

	}

	/**
	 * Blocks until the shell is disposed, by Escape or by the window close.
	 */
	public void open() {

		Shell parent = getParent();
		final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(Messages.getString("DDFirmwareUpdateDialog.Title")); 
		GridLayout layout = new GridLayout(3, false);
		layout.marginLeft = 5;
		layout.marginRight = 5;
		layout.marginBottom = 5;
		layout.marginTop = 5;
		shell.setLayout(layout);

		GridData gd = new GridData();
		gd.horizontalSpan = 3;
		gd.widthHint = 430;

		GridData gdtext = new GridData();
		gdtext.widthHint = 300;
		gdtext.grabExcessHorizontalSpace = true;
		gdtext.horizontalAlignment = GridData.CENTER;

		Label l = new Label(shell, SWT.WRAP);
		l.setText(Messages.getString("DDFirmwareUpdateDialog.Info")); 
		l.setLayoutData(gd);

		// The extra warning row appears only on Vista, with a wider width hint than the info
		// label.
		if (OSTools.isWindowsVista()) {
			gd = new GridData();
			gd.horizontalSpan = 3;
			gd.widthHint = 520;

	        Label warn = new Label(shell, SWT.WRAP);
	        warn.setText(Messages.getString("DDFirmwareUpdateDialog.VistaUACWarning")); 
	        warn.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
	        warn.setLayoutData(gd);
		}

        Label sl = new Label(shell, SWT.NONE);
        sl.setText(Messages.getString("DDFirmwareUpdateDialog.ImageFile")); 

        final Text tsa = new Text(shell, SWT.BORDER | SWT.SINGLE);
        tsa.setLayoutData(gdtext);
        tsa.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
              // Recomputes the write button state from both inputs on every edit of the image
              // path.
              buttonWrite.setEnabled(devices.getText().length() > 0 && tsa.getText().length() > 0);
            }
          });
        gd = new GridData(); gd.horizontalAlignment = GridData.CENTER; gd.widthHint = 60;

        Button selectsa = new Button(shell, SWT.PUSH);
        selectsa.setText("...");  
        selectsa.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        selectsa.addSelectionListener(new SelectionListener() {
          public void widgetSelected(SelectionEvent event) {
            // A click and a default selection both open the file chooser. A cancelled chooser
            // returns null and leaves the path unchanged.
            widgetDefaultSelected(event);
          }

          public void widgetDefaultSelected(SelectionEvent event) {
            FileDialog dlg = new FileDialog(shell, SWT.OPEN);
            dlg.setFilterNames(new String[] {Messages.getString("DDFirmwareUpdateDialog.ImageFilesExt"), Messages.getString("Files.AllFilesExt")}); 
            dlg.setFilterExtensions(new String[] {"*.img", "*.*"}); 
            String fn = dlg.open();
            if (fn != null) {
              tsa.setText(fn);
            }
          }
        });

    	Label ld = new Label(shell, SWT.NONE);
    	ld.setText(Messages.getString("DDFirmwareUpdateDialog.Device")); 
        devices = new Combo(shell, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
        devices.setToolTipText(Messages.getString("DDFirmwareUpdateDialog.DeviceTip"));
        devices.setLayoutData(gdtext); 

        Button rescan = new Button(shell, SWT.PUSH);
        rescan.setText(Messages.getString("DDFirmwareUpdateDialog.Rescan")); 
        rescan.setLayoutData(gd);
        rescan.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        rescan.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent event) {
              widgetDefaultSelected(event);
            }

            public void widgetDefaultSelected(SelectionEvent event) {
              // Reloads the combo entries by running the listing again.
              scanDeviceList();
            }
          });

        gd = new GridData(); gd.horizontalSpan = 3; gd.horizontalAlignment = GridData.CENTER; 
      	GridData gridData2 = new GridData();
  		gridData2.horizontalAlignment = SWT.FILL;
  		gridData2.verticalAlignment = SWT.FILL; 
  		gridData2.heightHint = 100;
  		gridData2.grabExcessHorizontalSpace = true;
  		gridData2.horizontalSpan = 3; 

        TLog = new Text(shell, SWT.BORDER|SWT.MULTI|SWT.V_SCROLL|SWT.READ_ONLY|SWT.LEFT);
        TLog.setLayoutData(gridData2);

        GridData gridData3 = new GridData();
        gridData3.horizontalAlignment = SWT.FILL; gridData3.verticalAlignment = SWT.FILL;
        gridData3.grabExcessHorizontalSpace = true; gridData3.horizontalSpan = 3;

        buttonWrite = new Button(shell, SWT.PUSH);
        buttonWrite.setText(Messages.getString("DDFirmwareUpdateDialog.WriteImage")); 
        buttonWrite.setLayoutData(gridData3);
        buttonWrite.setEnabled(false);
        buttonWrite.addSelectionListener(new SelectionListener() {

          // Runs params as a process and streams its stderr into the log line by line. It waits
          // for the exit code only after stderr reaches end of stream. A nonzero exit, an
          // IOException or an interrupt each log the write error message; an interrupt also
          // restores the thread's interrupt flag.
          class DDWriteThread extends Thread {
			private String[] params;

        	public DDWriteThread(String[] params) {
				super();
				this.params = params;
			}

			public void run() {
				try {
		        	Process pr = Runtime.getRuntime().exec(params);
		        	String line;
					BufferedReader reader = new BufferedReader(new InputStreamReader(pr.getErrorStream()));
		        	while ((line = reader.readLine()) != null) {
			              shell.getDisplay().syncExec(new DDLogger(line)); 
		        	}
		        	reader.close();
		        	if (pr.waitFor() != 0) {
		        		shell.getDisplay().syncExec(new DDLogger(Messages.getString("DDFirmwareUpdateDialog.IOErrorDuringWriting")));
		        	}
				} catch (IOException e) {
					shell.getDisplay().syncExec(new DDLogger(Messages.getString("DDFirmwareUpdateDialog.IOErrorDuringWriting")));
					e.printStackTrace();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					shell.getDisplay().syncExec(new DDLogger(Messages.getString("DDFirmwareUpdateDialog.IOErrorDuringWriting")));
				}
	          }
        }  
          // Wraps one message so it can be handed to syncExec; TLog is an SWT widget and is
          // touched only on the display thread.
          class DDLogger implements Runnable {
        	  String msg;
	          DDLogger(String msg) {this.msg = msg;}
			public void run() {
				TLog.insert(msg + "\n");
			}
          }
          
          public void widgetSelected(SelectionEvent event) {
            widgetDefaultSelected(event);
          }

          public void widgetDefaultSelected(SelectionEvent event) {
        	  if (devices.getText().length() > 0) {
        		  int style = SWT.YES | SWT.NO | SWT.ICON_QUESTION | SWT.APPLICATION_MODAL; 
        		  MessageBox messageBox = new MessageBox(shell, style); 
        		  messageBox.setText(Messages.getString("Common.WarningTitle"));
        		  // The device text is the replacement in replaceAll, where a backslash acts as an
        		  // escape. Each "\" is doubled first, so "E:\" is displayed as "E:\" and not
        		  // mangled.
        		  messageBox.setMessage(Messages.getString("DDFirmwareUpdateDialog.Warning").replaceAll("\\{0\\}", devices.getText().replaceAll("\\\\", "\\\\\\\\")));
        		  if (messageBox.open() == SWT.YES) {
        			  // Takes the token after the first space, which is the device path part of a
        			  // combo entry.
        			  String devicename = devices.getText().split(" ")[1];
        			  if (devicename.length() > 0) {
        				  String realDevicename = devicename +"\\Partition0";
        				  TLog.insert(Messages.getString("DDFirmwareUpdateDialog.WriteStart") +"\n"); 
        				  // This string is only logged. The process itself gets the argument array
        				  // below, so an image path with spaces stays one argument.
        				  final String cmd = "dd.exe if="+tsa.getText()+" of="+realDevicename+" bs=512";
        				  TLog.insert(Messages.getString("DDFirmwareUpdateDialog.ExecInfo").replaceAll("\\{0\\}", cmd.replaceAll("\\\\", "\\\\\\\\"))+"\n");  
        				  // showWhile calls run on the calling UI thread with a busy cursor, so
        				  // dd.exe finishes before this handler returns. The syncExec calls inside
        				  // then run directly.
        				  BusyIndicator.showWhile(shell.getDisplay(), new DDWriteThread(new String[] { "dd.exe", "if="+tsa.getText(), "of="+realDevicename, "bs=512"}));
        			  }
        		  }
        	  }
          }
        });

		shell.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event event) {
				switch (event.detail) {
				case SWT.TRAVERSE_ESCAPE:
					// Allows the Escape traversal to proceed, which closes the dialog shell.
					event.doit = true;
					break;
				}
			}
		});

		shell.pack();

		Rectangle parentSize = parent.getBounds();
		Rectangle mySize = shell.getBounds();

		int locationX, locationY;
		// Centers the dialog on the parent. For example, a parent of 800x600 at (100,50) and a
		// dialog of 440x300 gives x = (800-440)/2+100 = 280 and y = (600-300)/2+50 = 200.
		locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;
		shell.setLocation(new Point(locationX, locationY));
	    
		// Runs after devices and TLog exist, so the first listing is shown before the shell opens.
		scanDeviceList();
		
		shell.open();
		Display display = parent.getDisplay();
		// A private event loop that keeps open from returning while the dialog is showing.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

	}
}
