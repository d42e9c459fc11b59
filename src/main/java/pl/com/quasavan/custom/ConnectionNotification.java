/*
 * Shows a borderless, always-on-top banner with a looping alarm sound while a connection is
 * reported as lost, and hides it again when the connection returns. setConnected is the entry
 * point: it reacts only to a change of state and hands the UI work to the display thread, which
 * builds the window and sound clip lazily through initShell. stop releases both the clip and the
 * window.
 */
package pl.com.quasavan.custom;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import pl.com.quasavan.tools.Messages;

public class ConnectionNotification {

    private Display _display = null;
	private Shell _shell = null;
	private Clip _beep = null;
	private Label _title = null;
    /**
     * Starts as connected, so an initial setConnected(true) does nothing and only a first false
     * shows the banner.
     */
    private boolean _status = true;

	public ConnectionNotification(Display display) {
	    _display = display;
	}

	protected synchronized void initShell() {
		// Rebuilds the window when it has been disposed, so closing it on reconnect does not stop
		// a later loss from showing it again.
		if (_shell == null || _shell.isDisposed()) {
			_shell = new Shell(_display, SWT.ON_TOP | SWT.NO_TRIM);
	        _shell.setLayout(new FormLayout());

	        Rectangle r = _display.getClientArea();

	        Group box = new Group(_shell, SWT.SHADOW_OUT);
            FormData data = new FormData();
            // The negative top offset and positive bottom offset push the group's frame past the
            // shell's edges.
            data.top = new FormAttachment(0, -10);
            data.bottom = new FormAttachment(100, 5);
            data.left = new FormAttachment(0, 0);
            data.right = new FormAttachment(100, 0);
            box.setLayoutData(data);

            GridLayout gridLayout = new GridLayout(3, false);
            box.setLayout(gridLayout);

		    final Color boxColor = new Color(_display, 238, 238, 238);
		    final Color titleColor = new Color(_display, 255, 68, 68);
		    final Font titleFont = new Font(_display, "Arial", 16, SWT.BOLD);
		    // Colors and fonts are native resources, so they are freed together with the shell
		    // that uses them.
		    _shell.addListener(SWT.Dispose, e -> {
		        boxColor.dispose();
		        titleColor.dispose();
		        titleFont.dispose();
		    });
		    box.setBackground(boxColor);

            _title = new Label(box, SWT.CENTER | SWT.BORDER | SWT.SHADOW_ETCHED_IN);
            _title.setFont(titleFont);
            _title.setText(Messages.getString("Common.ConnectionLost"));
            _title.setBackground(titleColor);
            GridData titleData = new GridData(SWT.FILL, SWT.TOP, true, true);
            titleData.horizontalSpan = 3;
            _title.setLayoutData(titleData);

			_shell.pack();
	        _shell.setLocation(40, 40);
	        // The width leaves a 40-pixel margin on each side to match the x of 40, for example
	        // 1920 minus 80 gives 1840. The packed height grows by 5 pixels.
	        _shell.setSize(r.width - 80, _shell.getSize().y + 5);
		}

		// The clip is loaded only once and kept across shell rebuilds. Loading errors are only
		// printed, and the banner still shows without sound.
		if (_beep == null) {
            try {
                _beep = AudioSystem.getClip();
                try (InputStream in = new BufferedInputStream(
                        MessageNotification.class.getResourceAsStream("alarm.wav"));
                    AudioInputStream inputStream = AudioSystem.getAudioInputStream(in)) {
                    _beep.open(inputStream);
                }
                // An end point of -1 makes the loop span the whole clip.
                _beep.setLoopPoints(0, -1);
            } catch (LineUnavailableException e) {
                e.printStackTrace();
            } catch (UnsupportedAudioFileException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
	}

	public void setConnected(boolean status) {

	    // Repeated reports of the same state are ignored, so the sound is not restarted and the
	    // window is not reopened.
	    if (status != _status) {
    	    _status = status;
    	    // syncExec runs the UI work on the display thread and blocks the caller until it has
    	    // finished.
    	    _display.syncExec(new Runnable() {
        		@Override
        		public void run() {
        		    if (!status) {
        		        initShell();
        		        _shell.open();

        		        if (_beep != null) {
        		            _beep.loop(Clip.LOOP_CONTINUOUSLY);
        	            }
        		    } else {
        		        if (_shell != null) {
        		            _shell.close();
        		        }
        		        if (_beep != null) {
    	                	_beep.stop();
    	                }
        		    }
        		}
        	});
	    }
   }

	public synchronized void stop() {
		if (_beep != null) {
			_beep.close();
		}
		if (_shell != null && !_shell.isDisposed()) {
			_shell.close();
			_shell = null;
		}
	}
}
