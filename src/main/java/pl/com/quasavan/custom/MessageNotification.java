package pl.com.quasavan.custom;

import java.io.BufferedInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import pl.com.quasavan.logic.PGEDesc;
import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.Messages;

/**
 * Always-on-top list of PGE alarm messages waiting for acceptance, with a looping alarm sound.
 * All methods must run on the UI thread.
 */
public class MessageNotification {

	private RegisteredServer _rs;
	private Display _display;
	private Shell _shell = null;
	private Table _table = null;
	private Clip _beep = null;
	private DateFormat _dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

	public MessageNotification(RegisteredServer rs, Display display) {
		_rs = rs;
		_display = display;
	}

	private void initShell() {
		// Closing a shell disposes it, so the next message builds a new one.
		if (_shell == null || _shell.isDisposed()) {
			_shell = new Shell(_display, SWT.ON_TOP | SWT.TITLE | SWT.RESIZE);
			_shell.setText(Messages.getString("MessageNotification.Title"));
			_shell.setLayout(new GridLayout(1, false));

			_table = new Table(_shell, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL);
			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
			gridData.heightHint = 200;
			_table.setLayoutData(gridData);
			_table.setHeaderVisible(true);
			String[] columns = { "XLS.ServerTS", "XLS.DevSerialNo", "XLS.StationId", "XLS.StationName",
					"XLS.StationPos", "XLS.Event" };
			for (String column : columns) {
				TableColumn col = new TableColumn(_table, SWT.LEFT);
				col.setText(Messages.getString(column));
				col.setWidth(150);
			}

			Button accept = new Button(_shell, SWT.PUSH);
			accept.setText(Messages.getString("MessageNotification.Accept"));
			accept.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
			accept.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					acceptSelected();
				}
			});

			_shell.pack();
			_shell.setLocation(40, 40);

			// The clip is opened once and reused. Without sound (no audio line, no alarm.wav) the
			// shell still appears, and loading is tried again with the next shell.
			if (_beep == null) {
				try {
					Clip clip = AudioSystem.getClip();
					// AudioSystem needs mark and reset, which a jar entry stream lacks.
					clip.open(AudioSystem.getAudioInputStream(
							new BufferedInputStream(MessageNotification.class.getResourceAsStream("alarm.wav"))));
					_beep = clip;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Stores a new message in the database (pending ones loaded from it already have an id) and
	 * shows it.
	 */
	public void queueMessage(MessageBean msg) {
		try {
			_rs.getPGEDbExtension().registerMessage(msg);
		} catch (Exception e) {
			_rs.showError(e);
		}

		initShell();
		PGEDesc desc = msg.getDesc();
		TableItem item = new TableItem(_table, SWT.NONE);
		item.setData(msg);
		item.setText(new String[] {
				msg.getServerTime() == null ? "" : _dateFormat.format(msg.getServerTime()),
				Long.toString(msg.getDeviceSerialNo()),
				desc == null ? "" : desc.getStationId(),
				desc == null ? "" : desc.getStationName(),
				desc == null ? "" : desc.getStationPosition(),
				msg.getEvt() });

		if (!_shell.isVisible()) {
			_shell.open();
			if (_beep != null) {
				_beep.loop(Clip.LOOP_CONTINUOUSLY);
			}
		}
	}

	/**
	 * Accepts the selected messages. An accepted message leaves the list; one whose acceptance
	 * could not be stored stays. With the list empty, the shell closes and the sound stops.
	 */
	private void acceptSelected() {
		String client = null;
		try {
			client = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		for (TableItem item : _table.getSelection()) {
			MessageBean msg = (MessageBean) item.getData();
			msg.setAcceptTime(new Date());
			msg.setAcceptClient(client);
			try {
				_rs.getPGEDbExtension().registerAccept(msg);
				item.dispose();
			} catch (Exception e) {
				_rs.showError(e);
			}
		}

		if (_table.getItemCount() == 0) {
			if (_beep != null) {
				_beep.stop();
			}
			_shell.close();
		}
	}

	public void stop() {
		if (_beep != null) {
			_beep.close();
		}
		if (_shell != null && !_shell.isDisposed()) {
			_shell.close();
			_shell = null;
		}
	}
}
