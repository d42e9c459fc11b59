/*
 * Opens a TCP connection to a server and writes one long XML stream to it. If a key is given, a
 * plain-text preamble naming the cipher, key size and IV goes first, and the stream is
 * AES-encrypted after that. The root element is opened once. sendMessage then writes one packet
 * per command, numbers it, and remembers each command's type and sn by sequence. The object is
 * passed to a ReceiverThread, and its SAX callbacks handle incoming elements. They match replies
 * to the remembered commands, hand status and connector data to the RegisteredServer, and log the
 * text of other child elements. commandsCache and the set of suppressed statuses are shared
 * between the sending callers and the receiving thread, so they are guarded by the object lock.
 */
package pl.com.quasavan.logic.command;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.AESCipher;
import pl.com.quasavan.tools.HexConverter;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.LogDisplayer;

public class CommandClient extends DefaultHandler {
	/**
	 * CFB8 encrypts byte by byte, so no padding is needed and each flushed packet can be sent at
	 * once.
	 */
	private static final String encryptionAlgorithmName = "AES/CFB8/NoPadding";

	private RegisteredServer registeredServer;

	private boolean isConnected;

	private Socket socket;

	private String alName;

	private String errorMessage;

	private XMLStreamWriter serializer;

	private int lastSQ;

	private int lastCMDSQ;

	private boolean inConnectorsState = false;

	private StringBuffer inCompoundMessage = new StringBuffer();
	
	private StringBuffer inCompoundMessageParams = new StringBuffer();

	private String currentDeviceCompoundMessage = "";

	private int currentSQCompoundMessage = 0;

	/**
	 * Keyed by sequence number, holding "TYPE#sn". For example, type "arm" with sn "12" sent as sq
	 * 5 is stored as "ARM#12". The entry is removed when a msg with sq 5 arrives.
	 */
	private HashMap<Integer, String> commandsCache = new HashMap<Integer, String>();

	/**
	 * Sequence numbers of commands whose first reply is not dispatched if that reply has status
	 * SEND.
	 */
	private Set<Integer> commandsForWhichDontPrintSendStatus = new TreeSet<Integer>();

	private String hostAddress = null;

	public CommandClient(String address, int port, String alName, byte[] encKey, 
			RegisteredServer registeredServer) {
		this.registeredServer = registeredServer;
		this.alName = alName;

		// Both counters start at 1, and each sendMessage call advances both by one, so they stay
		// equal.
		lastSQ = 1;
		lastCMDSQ = 1;
		isConnected = false;
		
		this.clearCache();
		try {
			socket = new Socket(address, port);

			// Becomes the first non-loopback address of the local host name. It stays null if
			// there is none or the lookup throws, and then packets carry no ALNetworkAddress.
			hostAddress = null;
			
			try {
				String hostName = InetAddress.getLocalHost().getHostName();
	            InetAddress[] inetAddresses = InetAddress.getAllByName(hostName);
	            String tmp;
	            for (InetAddress ia : inetAddresses) {
	            	tmp = ia.getHostAddress();
	            	
	            	if (tmp != null && !ia.isLoopbackAddress()) {
	            		hostAddress = tmp;
	            		break;
	            	}
	            }
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The receiver is created before the writer so that setIV can give it the same IV the
			// writer uses.
			ReceiverThread rt = new ReceiverThread(socket, this, registeredServer, this, encKey);
			BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
			
			byte[] iv = null;
			
			if (encKey != null) {
				iv = AESCipher.generateIv();
				
				// plain-text preamble announcing cipher, key size and IV
				String prefix = encryptionAlgorithmName + "/K" + (encKey.length * 8) + "/IV[0x" + HexConverter.binToHex(iv) + "]$";
				
				System.out.println(prefix);

				// The preamble bypasses bos and the cipher, so it reaches the socket unencrypted
				// and before any encrypted byte. A 16-byte key gives
				// "AES/CFB8/NoPadding/K128/IV[0x…]$".
				socket.getOutputStream().write(prefix.getBytes());
				socket.getOutputStream().flush();
			}

			if (encKey != null) {
				try {
					XMLOutputFactory xof = XMLOutputFactory.newInstance();
					Cipher cipher = AESCipher.getCipher(encKey, iv, true);
					rt.setIV(iv);
					
					OutputStream encoder = AESCipher.getOutputStream(bos, cipher);
					this.serializer = xof.createXMLStreamWriter(encoder, "utf-8");
				}catch (NoSuchAlgorithmException e){
					throw new IOException(e);
				}catch (NoSuchPaddingException e){
					throw new IOException(e);
				}catch (InvalidAlgorithmParameterException e){
					throw new IOException(e);
				}catch (InvalidKeyException e){
					throw new IOException(e);
				}				
			}
			
			// Uses an unencrypted writer when there is no key.
			if (this.serializer == null)
			this.serializer = XMLOutputFactory.newInstance().createXMLStreamWriter(bos, "utf-8");

			// The root xml_al is opened here and not closed in this class; every packet becomes
			// its child. The flush sends the header right away.
			serializer.writeStartDocument("utf-8", "1.0");
			serializer.writeStartElement("xml_al");
			serializer.flush();

			Thread rtThread = new Thread(rt);

			// A daemon thread does not keep the JVM running after the other threads end.
			rtThread.setDaemon(true);
			rtThread.setName("RT: " + this.alName);

			rtThread.start();

			// This is set only after every step succeeded; otherwise the finally block closes the
			// socket. An XMLStreamException leaves errorMessage null even though the connection
			// failed.
			isConnected = true;
		} catch (UnknownHostException e) {
			errorMessage = Messages.getString("CommandClient.ErrorMessageUnknownHost").replaceAll("\\{0}", address);
		} catch (IOException e) {
			errorMessage = Messages.getString("CommandClient.ErrorMessageConnectionFailed").replaceAll("\\{0}", address)
					.replaceAll("\\{1}", String.valueOf(port));
		} catch (XMLStreamException e) {
			e.printStackTrace();
		} finally {
			if (!isConnected && socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public int getLastCMDSQ() {
		return lastCMDSQ;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	/**
	 * Clears the cache and the pending suppressions, then closes the socket.
	 */
	public void disconnect() {
		this.clearCache();
		
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Defaults: empty values are kept and send statuses are printed.
	 */
	public boolean sendMessage(String[] names, String[] values) {
		return sendMessage(names, values, true, true);
	}

	public boolean sendMessage(String[] names, String[] values, boolean keepEmptyValues) {
		return sendMessage(names, values, keepEmptyValues, true);
	}
	
	/**
	 * Synchronized so that packets from concurrent callers do not interleave on the serializer and
	 * sequence numbers stay unique. It also guards the cache that startElement reads. Returns
	 * false when not connected or when writing throws, though the counters may already have
	 * advanced.
	 */
	public synchronized boolean sendMessage(String[] names, String[] values, boolean keepEmptyValues, boolean printStatusSend) {
		boolean result = false;

		if (this.isConnected) {
			try {
				int thisLastSQ = lastSQ;
				String thisType = null, thisSn = null;

				serializer.writeStartElement("packet");
				serializer.writeAttribute("sq", String.valueOf(lastSQ++));
				serializer.writeAttribute("id", alName);
				serializer.writeAttribute("count", "1");
				serializer.writeAttribute("rep", "1");
				if (this.hostAddress != null) {
					serializer.writeAttribute("ALNetworkAddress", this.hostAddress + ":" + socket.getLocalPort());
				}

				int thisLastCmdSq = lastCMDSQ;

				serializer.writeStartElement("msg");
				serializer.writeAttribute("sq", String.valueOf(lastCMDSQ++));
				
				String ttl = null;

				if (registeredServer.getDefaultCommandTimeout() > 0) {
					ttl = String.valueOf(registeredServer.getDefaultCommandTimeout());
				}

				String src = registeredServer.getDefaultCommandConnector();

				// The first pass writes only attributes, because StAX requires them before any
				// child content. Names starting with "#" are left for the second pass. The loop
				// stops at the shorter array. With keepEmptyValues false, a null, "" or "  " value
				// drops its pair.
				for (int i = 0; i < names.length && i < values.length; i++) {
					if (names[i] != null && (keepEmptyValues || (values[i] != null && values[i].trim().length() > 0))) {
						if (!names[i].startsWith("#")) {
							serializer.writeAttribute(names[i], values[i] == null ? "" : values[i]);
	
							if (names[i].equals("type")) {
								thisType = values[i];
							} else if (names[i].equals("sn")) {
								thisSn = values[i];
							} else if (names[i].equals("src")) {
								// A caller-supplied src or ttl replaces the server default;
								// nulling the default keeps the attribute from being written
								// twice.
								src = null;
							} else if (names[i].equals("ttl")) {
								ttl = null;
							}
						}
					}
				}

				if (ttl != null && ttl.length() > 0) {
					serializer.writeAttribute("ttl", ttl);
				}

				if (src != null && src.length() > 0) {
					serializer.writeAttribute("src", src);
				}

				for (int i = 0; i < names.length && i < values.length; i++) {
					if (names[i] != null && (keepEmptyValues || (values[i] != null && values[i].trim().length() > 0))) {
						if (names[i].startsWith("#")) {
							// The pair ("#note", "hi") becomes <note>hi</note> inside msg.
							serializer.writeStartElement(names[i].substring(1, names[i].length()));
							
							serializer.writeCharacters(values[i] == null ? "" : values[i]);
							
							serializer.writeEndElement();
						}
					}
				}

				// Closes msg, then packet.
				serializer.writeEndElement();

				serializer.writeEndElement();

				// Cached under the packet sq. Replies are looked up by their msg sq, which matches
				// because both counters advance together.
				addToCache(thisLastSQ, thisType, thisSn);

				// The command is marked before flush, so the mark is in place before the packet
				// reaches the socket.
				if (!printStatusSend) {
					this.commandsForWhichDontPrintSendStatus.add(thisLastSQ);
				}
				
				serializer.flush();

				result = true;
			} catch (XMLStreamException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	private void addToCache(int c_lastsq, String c_type, String c_sn) {
		if (c_type != null && c_sn != null && c_type.length() > 0 && c_sn.length() > 0) {
			if (commandsCache.containsKey(c_lastsq)) {
				commandsCache.remove(c_lastsq);
			}

			commandsCache.put(c_lastsq, c_type.toUpperCase() + "#" + c_sn);
		}
	}

	private void clearCache() {
		this.inCompoundMessage.setLength(0);
		this.inCompoundMessageParams.setLength(0);
		this.currentDeviceCompoundMessage = "";
		this.commandsCache.clear();
		this.commandsForWhichDontPrintSendStatus.clear();
	}

	private boolean inPacket = false, inMsg = false;

	private boolean inStatusBits = false;

	private String messageSegment;

	@Override
	public void startElement(String namespaceUri, String localName, String qualifiedName, Attributes attributes) throws SAXException {
		// Read for every element, but used only for msg.
		String sqnew = attributes.getValue("sq");

		if (qualifiedName.equals("packet")) {
			inPacket = true;
		} else if (qualifiedName.equals("msg") && inPacket) {
			inMsg = true;
			// Text gathered for a previous msg is dropped, so each log entry covers one msg.
			this.inCompoundMessage.setLength(0);
			this.inCompoundMessageParams.setLength(0);

			inConnectorsState = "connectorsState".equalsIgnoreCase(attributes.getValue("command"));
			messageSegment = null;

			if (sqnew != null) {
				int sq = Integer.parseInt(sqnew);

				String device = "";

				// Lookup and removal happen under the lock because sendMessage updates the cache
				// from other threads.
				synchronized (this) {
					if (commandsCache.containsKey(sq)) {
						device = commandsCache.get(sq);
						commandsCache.remove(sq);
					}
				}

				this.currentDeviceCompoundMessage = device;
				this.currentSQCompoundMessage = sq;

				boolean isNotSendStatus = !"SEND".equalsIgnoreCase(attributes.getValue("status"));

				boolean suppressSendStatus;
				synchronized (this) {
					// remove takes the mark away whatever the status. If sq 7 was marked, a first
					// reply with status SEND is skipped, and any later reply for sq 7 is
					// dispatched.
					suppressSendStatus = commandsForWhichDontPrintSendStatus.remove(sq);
				}

				if (!suppressSendStatus || isNotSendStatus) {
					registeredServer.dispatch(this, sq, attributes, device);
				}

				// Kept so that child elements and endElement know which sequence they belong to.
				messageSegment = sqnew;
			}
		} else if (inMsg) {
			inStatusBits = qualifiedName.equals("statusBits");

			if (qualifiedName.equals("connector")) {
				registeredServer.addConnectorData(attributes);
			} else if (qualifiedName.equals("input") ||
					 qualifiedName.equals("output") ||
					 qualifiedName.equals("zone") ||
					 qualifiedName.equals("accu") ||
					 qualifiedName.equals("power") ||
					 qualifiedName.equals("sabSwitch") ||
					 qualifiedName.equals("phoneLine")) {
				// Status children outside a numbered msg are ignored.
				if (messageSegment != null) {
					registeredServer.addStatusData(
							Integer.parseInt(messageSegment),
							qualifiedName,
							attributes);
				}
			} else {
				// Other children are recorded as "name=", and characters appends their text after
				// it.
				inCompoundMessage.append(qualifiedName).append("=");
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);

		if (inMsg) {
			// Each text chunk, including whitespace between elements, is added with a space to the
			// readable form and with a ";" to the parameter list. For example, <a>1</a><b>2</b>
			// yields "a=1 b=2 " and "1;2;".
			this.inCompoundMessage.append(new String(ch, start, length)).append(" ");
			
			if (length > 0) {
				this.inCompoundMessageParams.append(new String(ch, start, length)).append(";");
			}
		}
	}

	@Override
	public void endElement(String namespaceUri, String localName, String qualifiedName) throws SAXException {
		if (qualifiedName.equals("packet")) {
			inPacket = false;
		} else if (qualifiedName.equals("msg")) {
			inMsg = false;

			// A connectorsState msg signals that connector collection is finished; any other
			// numbered msg closes its status data.
			if (inConnectorsState) {
				registeredServer.connectorDataReady();
			} else if (messageSegment != null) {
				registeredServer.endStatusData(Integer.parseInt(messageSegment));
			}

			if (inCompoundMessage.length() > 0) {
				// Logged as "device;text;params", then reset so the next msg starts empty.
				LogDisplayer.addLog(registeredServer.getName(), currentSQCompoundMessage,
						currentDeviceCompoundMessage + ";" + inCompoundMessage.toString() + ";" + this.inCompoundMessageParams.toString());
				inCompoundMessage.setLength(0);
				this.inCompoundMessageParams.setLength(0);
				currentDeviceCompoundMessage = "";
			}
		} else {
			// Cleared once the statusBits element closes; any other closing tag leaves it as it
			// was.
			inStatusBits = inStatusBits && !qualifiedName.equals("statusBits");
		}
	}

}
