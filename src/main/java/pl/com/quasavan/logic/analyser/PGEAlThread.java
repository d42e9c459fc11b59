/*
 * Adds alarm notifications to the analyser server. Events whose name ends in "!!!" or "@" become
 * MessageBean entries queued on a MessageNotification, and a ConnectionNotification tracks whether
 * an analyser is connected. Before the accept loop starts, run loads messages still pending in the
 * server's PGE database extension and queues them first. Queueing happens on the SWT UI thread,
 * while filtering and date parsing run on the network thread.
 */
package pl.com.quasavan.logic.analyser;

import java.io.IOException;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.eclipse.swt.widgets.Display;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import pl.com.quasavan.custom.ConnectionNotification;
import pl.com.quasavan.custom.MessageBean;
import pl.com.quasavan.custom.MessageNotification;
import pl.com.quasavan.logic.PGEDesc;
import pl.com.quasavan.logic.server.RegisteredServer;

public class PGEAlThread extends SimpleALThread {

	private MessageNotification messageNotification;
	private ConnectionNotification connectionNotification;
	/**
	 * inputFormat1 parses csts as GMT; inputFormat2 has no zone set and parses dts in the JVM
	 * default zone.
	 */
	private SimpleDateFormat inputFormat1;
	private SimpleDateFormat inputFormat2;

	public PGEAlThread(RegisteredServer registeredServer, int analyserPort) {
		super(registeredServer, analyserPort);
		// Display.getCurrent gives a display only when called on an SWT UI thread, so the
		// notifications need this constructor to run there.
		messageNotification = new MessageNotification(
				registeredServer, Display.getCurrent());
		connectionNotification = new ConnectionNotification(
				Display.getCurrent());
		inputFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		inputFormat1.setTimeZone(TimeZone.getTimeZone("GMT+0"));

		inputFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	public void run() {

		try {
			// Failures while loading or queueing are reported through showError and do not prevent
			// the server loop below from starting.
			final List<MessageBean> messages = registeredServer
					.getPGEDbExtension().getPendingMessages(
							registeredServer.getAlName());

			// syncExec blocks until every pending message is queued, so they come before any event
			// from a new connection.
			registeredServer.display.syncExec(new Runnable() {
				@Override
				public void run() {
					for (MessageBean message : messages) {
						messageNotification.queueMessage(message);
					}
				}
			});

		} catch (Exception e) {
			registeredServer.showError(e);
		}
		super.run();
	}

	@Override
	public void serveClient(Socket s) throws IOException, XMLStreamException,
			SAXException, ParserConfigurationException {

		try {
			s.setKeepAlive(true);
			connectionNotification.setConnected(true);
			super.serveClient(s);
		} finally {
			// When a session ends while the server should keep running, the state turns
			// disconnected; after stop it is set back to connected.
			if (shouldBeRunning) {
				connectionNotification.setConnected(false);
			} else {
				connectionNotification.setConnected(true);
			}
		}
	}

	protected void syncWriteEvent(Attributes attributes) {
		String evt = attributes.getValue("evt");
		// Command, text and test events are skipped; the rest count only if the name ends in "!!!"
		// or "@".
		if (evt != null && !evt.startsWith("COMMAND") && !evt.startsWith("TXT")
				&& !evt.startsWith("TEST")
				&& (evt.endsWith("!!!") || evt.endsWith("@"))) {
			final MessageBean messageBean = new MessageBean();
			messageBean.setDeviceTime(fetchDate(attributes, inputFormat2, "dts"));
			messageBean.setServerTime(fetchDate(attributes, inputFormat1, "csts"));
			messageBean.setRecvTime(new Date());
			// sn must parse as a long, otherwise the exception leaves this method before anything
			// is queued.
			messageBean.setDeviceSerialNo(Long.parseLong(attributes
					.getValue("sn")));
			messageBean.setDesc(new PGEDesc());
			messageBean.setEvt(evt);
			messageBean.setAnalyzerName(registeredServer.getAlName());
			// Looks up a description by the serial number in decimal text; without a match the
			// empty PGEDesc set above stays.
			String desc = registeredServer.descMap.get(String
					.valueOf(messageBean.getDeviceSerialNo()));
			if (desc != null) {
				messageBean.setDesc(PGEDesc.fromDesc(desc));
			}

			// asyncExec returns at once, so the network thread keeps parsing while the UI thread
			// queues the message.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					messageNotification.queueMessage(messageBean);
				}
			});
			
			for( int i=0; i< attributes.getLength(); ++i) {
				System.out.println(attributes.getQName(i)+"="+attributes.getValue(i));
			}
			System.out.println();
		}
	}

	/**
	 * Returns null when the attribute is missing or cannot be parsed; a parse failure is only
	 * printed.
	 */
	private Date fetchDate(Attributes attributes, SimpleDateFormat dateFormat, String attr) {
		Date result = null;
		String strDate = attributes.getValue(attr);
		if (strDate != null) {
			try {
				result = dateFormat.parse(strDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public void notifyConnectionLost() {
		if (shouldBeRunning) {
			connectionNotification.setConnected(false);
		} else {
			connectionNotification.setConnected(true);
		}
		super.notifyConnectionLost();
	}

	/**
	 * Stops the base server and its sockets first, then both notifications.
	 */
	public void stop() {
		super.stop();
		messageNotification.stop();
		connectionNotification.stop();
	}

}
