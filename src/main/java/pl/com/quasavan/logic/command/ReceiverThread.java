package pl.com.quasavan.logic.command;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.AESCipher;

/**
 * Reads the server's replies on one command connection, one XML document that stays open, and
 * passes them to the SAX handler. When the stream ends or fails, the server is told that this
 * client dropped.
 */
public class ReceiverThread implements Runnable {
	private Socket socket;
	private CommandClient commandClient;
	private RegisteredServer registeredServer;
	private DefaultHandler handler;
	private byte[] encKey;
	private byte[] iv;

	public ReceiverThread(Socket socket, CommandClient commandClient, RegisteredServer registeredServer,
			DefaultHandler handler, byte[] encKey) {
		this.socket = socket;
		this.commandClient = commandClient;
		this.registeredServer = registeredServer;
		this.handler = handler;
		this.encKey = encKey;
	}

	public void setIV(byte[] iv) {
		this.iv = iv;
	}

	@Override
	public void run() {
		try {
			InputStream is = new BufferedInputStream(socket.getInputStream());
			// The replies carry no preamble; they are enciphered with the writer's key and IV. Without
			// an IV the writer fell back to plain XML, and so does the reader.
			if (encKey != null && iv != null)
				is = AESCipher.getInputStream(is, AESCipher.getCipher(encKey, iv, false));

			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Input comes from the network; do not resolve external entities
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			InputSource inputSource = new InputSource(new InputStreamReader(is, "UTF-8"));
			inputSource.setEncoding("UTF-8");
			spf.newSAXParser().parse(inputSource, handler);
		} catch (Exception e) {
			// Closing the socket in CommandClient.disconnect also ends up here.
			e.printStackTrace();
		}
		registeredServer.cmd_client_disconnected(commandClient);
	}
}
