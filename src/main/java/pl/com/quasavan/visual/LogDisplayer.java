package pl.com.quasavan.visual;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;

/**
 * Adds event to log window.
 */
public class LogDisplayer implements Runnable {

  /** The file output stream for logging into file. */
  private static FileOutputStream fileOutputStreamLog = null;

  /** The list where events are listed. */
  private static List logList;

  /** The message. */
  private String message;

  /**
   * Instantiates a new displayer of log messages.
   *
   * @param message the message
   */
  private LogDisplayer(String message) {
    // The timestamp is taken when the message is created on the calling thread, so a delay in the
    // UI queue does not shift it.
    this.message = Console.simpleDateFormat.format(new Date()) + "  " + message;
  }

  /**
   * Creates the log area.
   *
   * @param sashForm the sash form in which log area is embedded
   * @param clipboard the clipboard instance used for event copy to clipboard option
   */
  static void createLogArea(SashForm sashForm, final Clipboard clipboard) {
    // logList is static, so a later call replaces the list that every following message is added
    // to.
    logList = new List(sashForm, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
    logList.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        // Each selection change copies all selected lines to the clipboard, each followed by a
        // newline.
        String[] selectedItems = logList.getSelection();
        StringBuilder outString = new StringBuilder();
        for (String selectedItem : selectedItems)
          outString.append(selectedItem).append("\n");
        TextTransfer textTransfer = TextTransfer.getInstance();
        clipboard.setContents(new Object[]{outString.toString()}, new Transfer[]{textTransfer});
      }
    });

    // Create pop-up menu for log window
    Menu clearMenu = new Menu(sashForm.getShell(), SWT.POP_UP);
    logList.setMenu(clearMenu);

    // The menu is rebuilt each time it is shown, and old items are disposed first so entries do
    // not pile up.
    clearMenu.addListener(SWT.Show, new Listener() {
      public void handleEvent(Event event) {
        Menu menu = (Menu) event.widget;

        MenuItem[] menuItems = menu.getItems();
        for (MenuItem item : menuItems)
          item.dispose();

        MenuItem item = new MenuItem(menu, SWT.NONE);
        item.setText(Messages.getString("RegisteredServer.ClearLogDisplay"));
        item.setImage(ImageProducer.getImage(Display.getDefault(), "res/trash_can_16x16.png"));
        item.addSelectionListener(new SelectionListener() {
          @Override
          public void widgetDefaultSelected(SelectionEvent event) {
            widgetSelected(event);
          }

          @Override
          public void widgetSelected(SelectionEvent event) {
            logList.removeAll();
          }
        });
      }
    });
  }

  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {
    // Messages arriving before the list exists or after it is disposed are dropped from the view.
    // The file log still gets them.
    if (logList != null && !logList.isDisposed()) {
      // Trimming happens in bursts. At 2001 lines, 1002 are removed, and the add brings the count
      // back to 1000.
      if (logList.getItemCount() > 2000)
        logList.remove(0, logList.getItemCount() - 1000);
      logList.add(message);
      // Selecting the newest line scrolls it into view and clears the user's previous selection.
      logList.setSelection(logList.getItemCount() - 1);
    }
  }

  /**
   * Adds log message to visual log and log file.
   *
   * @param server the server
   * @param task the task identification
   * @param msg the message
   */
  public static void addLog(String server, long task, String msg) {
    // The setting is checked on every call, so enabling or disabling applies from the next
    // message. The file is opened lazily in append mode.
    if (Console.settings != null)
      if (Console.settings.isLoggingEnabled()) {
        if (fileOutputStreamLog == null) {
          String name = Console.settings.getLogFile().trim();
          // With a blank name, nothing is logged to file and the open is tried again on every
          // message.
          if (name.length() > 0)
            try {
              fileOutputStreamLog = new FileOutputStream(new File(name), true);
              startLogging();
            } catch (FileNotFoundException e) {
              // The stream stays null after a failed open, so the open and this warning repeat
              // with each message.
              if (Console.display != null && !Console.display.isDisposed())
                Console.display.asyncExec(new LogDisplayer(Messages.getString("CSShell.CouldNotWriteToLog").replace("{0}", name)));
            }
        }
      } else if (fileOutputStreamLog != null)
        stopLogging();

    // With server "S1" the line reads "S1; " then the formatted task and ";" then the text. An
    // empty server and a negative task leave just " " plus the text.
    String message = server + (server.length() > 0 ? "; " : "") + getSQ(task) + " " + msg;
    // The file write runs on the calling thread before the UI update is queued.
    addToFileLog(message);
    if (Console.display != null && !Console.display.isDisposed())
      Console.display.asyncExec(new LogDisplayer(message));
  }

  /**
   * Stop logging to file.
   */
  static void stopLogging() {
    if (fileOutputStreamLog != null) {
      try {
        // The stop marker is written before close so that it ends up in the file.
        addToFileLog(Messages.getString("CSShell.LoggingStopped"));
        fileOutputStreamLog.close();
      } catch (IOException exception) {
        exception.printStackTrace();
      }
      // Reset even when close fails, so the next enabled call opens a new stream.
      fileOutputStreamLog = null;
    }
  }

  /**
   * Start logging to file.
   */
  private static void startLogging() {
    addToFileLog(Messages.getString("CSShell.LoggingStarted"));
  }

  /**
   * Gets the identification of task.
   *
   * @param task the task identification
   * @return the task identification
   */
  private static String getSQ(long task) {
    if (task >= 0)
      return Console.decimalFormat.format(task) + ";";
    else
      return "";
  }

  /**
   * Adds the message to file log.
   *
   * @param msg the message
   */
  private static void addToFileLog(String msg) {
    if (fileOutputStreamLog != null)
      try {
        // FileOutputStream is unbuffered, so each line reaches the file at once. It uses the
        // platform default charset.
        fileOutputStreamLog.write((Console.simpleDateFormat.format(new Date()) + ";" + msg + Console.LINE_SEPARATOR).getBytes());
      } catch (IOException e) {
        e.printStackTrace();
      }
  }
}
