package pl.com.quasavan.visual;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

import pl.com.quasavan.tools.DialogUtility;
import pl.com.quasavan.tools.ImageProducer;

/**
 * The Class Splash.
 */
class Splash {

  /**
   * Shows splash window.
   *
   * @param display the display
   */
  static void show(Display display) {
    // Shows a borderless, always-on-top image centred on the primary monitor for about four
    // seconds, then closes it.
    final Shell splash = new Shell(SWT.ON_TOP | SWT.NO_TRIM);
    final Image image = ImageProducer.getImage(display, "res/splash.png");
    splash.setSize(image.getBounds().width, image.getBounds().height);
    Label label = new Label(splash, SWT.NONE);
    label.setImage(image);
    FormLayout layout = new FormLayout();
    splash.setLayout(layout);

    splash.pack();

    final Monitor primary = display.getPrimaryMonitor();

    // Synchronize close time of splash
    display.asyncExec(new Runnable() {

      @Override
      public void run() {
        try {
          Thread.sleep(4000L);
        } catch (Throwable ex) {
        }

        splash.close();
        image.dispose();
      }
    });

    Point location = DialogUtility.calculateDialogWindowLocation(splash, primary);
    splash.setLocation(location);
    splash.open();

    // Blocks the caller until the splash shell is disposed.
    DialogUtility.runReadAndDispatchLoopUntilShellIsDisposed(splash);
  }
}
