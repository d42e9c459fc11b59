package pl.com.quasavan.tools;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * The Class DialogUtility.
 */
public class DialogUtility {

  /**
   * Calculate dialog window location.
   *
   * @param dialog the dialog
   * @param monitor the monitor
   * @return the point
   */
  public static Point calculateDialogWindowLocation(Shell dialog, Monitor monitor) {
    return calculateDialogWindowLocation(dialog.getBounds(), monitor.getBounds(), dialog.getDisplay());
  }

  /**
   * Calculate dialog window location.
   *
   * @param dialog the dialog
   * @param parent the parent
   * @return the point
   */
  public static Point calculateDialogWindowLocation(Shell dialog, Shell parent) {
    return calculateDialogWindowLocation(dialog.getBounds(), parent.getBounds(), dialog.getDisplay());
  }

  /**
   * Calculate dialog window location.
   *
   * @param dialogArea the dialog area
   * @param parentArea the parent area
   * @param display the display
   * @return the point
   */
  private static Point calculateDialogWindowLocation(Rectangle dialogArea, Rectangle parentArea, Display display) {
    // Centres the dialog over the parent area. A parent at x=100 with width 800 and a dialog of
    // width 400 gives x=300.
    int locationX = (parentArea.width - dialogArea.width) / 2 + parentArea.x;
    int locationY = (parentArea.height - dialogArea.height) / 2 + parentArea.y;
    // Only Y is clamped, into 0 to the primary monitor height. X is left as calculated even if it
    // falls outside every monitor.
    int maxH = display.getPrimaryMonitor().getBounds().height;
    if (locationY > maxH)
      locationY = maxH;
    if (locationY < 0)
      locationY = 0;
    return new Point(locationX, locationY);
  }

  /**
   * Run read and dispatch loop until dialog is disposed.
   *
   * @param dialog the dialog
   */
  public static void runReadAndDispatchLoopUntilShellIsDisposed(Shell dialog) {
    Display display = dialog.getDisplay();
    // Blocks the caller and runs queued events, including asyncExec runnables, until the shell is
    // disposed. It sleeps while nothing is pending.
    while (!dialog.isDisposed())
      if (!display.readAndDispatch())
        display.sleep();
  }
}
