/*
 * Runs a TCP server that serves one analyser client at a time. It listens on a port, parses a
 * stream of XML documents from the connection, shows progress and events in an SWT List through a
 * Displayer, and answers each packet element with a commit message. When the registered server has
 * an encryption key, the client must first send a text header naming AES/CFB8 and an IV. Both
 * directions are then wrapped in AES streams. Each msg element is passed to syncWriteEvent, the
 * hook that subclasses override. stop clears the running flag and closes the sockets to unblock
 * accept and reads.
 */
package pl.com.quasavan.logic.analyser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.swt.widgets.List;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.tools.AESCipher;
import pl.com.quasavan.tools.HexConverter;
import pl.com.quasavan.tools.Messages;

public class SimpleALThread extends DefaultHandler implements Runnable {

    RegisteredServer registeredServer;
    /**
     * Volatile because stop clears it from another thread while run and the PGE subclass read it.
     */
    volatile boolean shouldBeRunning;

    private List analyserList;
    private Displayer displayer;
    /**
     * Message count of the last packet element; it decides whether the following msg elements are
     * listed one by one.
     */
    private int currentCount = 0;
    /**
     * sq of the last packet, used to log repeats and echoed in the commit reply.
     */
    private String sq;
    private int analyserPort;
    /**
     * Writer for replies to the current client, created by serveClient, used by endElement and
     * closed by stop.
     */
    private XMLStreamWriter serializer;
    private ServerSocket serverSocket;
    private Socket socket;

    public SimpleALThread(RegisteredServer registeredServer, int analyserPort) {
        this.registeredServer = registeredServer;
        this.analyserPort = analyserPort;
        shouldBeRunning = true;
        displayer = new Displayer();
    }


    /**
     * Passes the list on only when it changes, so the displayer's history isn't replayed twice
     * into the same list.
     */
    public void setAnalyserList(List analyserList) {
        if (this.analyserList != analyserList) {
            this.analyserList = analyserList;
            displayer.setAnalyserList(analyserList);
        }
    }

    public void run() {
        try {
            // Counts down retries between error reports.
            int ct = 0;
            do {
                // Retries the bind every second until it works or stop is called. An error shows
                // on the first failure, then ct is set to 50 and must count back down. Failure 1
                // is shown, failures 2 to 51 bring ct to 0, and failure 52 is shown again, roughly
                // once every 51 seconds.
                try {
                    this.serverSocket = new ServerSocket(this.analyserPort);
                } catch (IOException ioe) {
                    Thread.sleep(1000);
                    if (ct <= 0) {
                        if ((this.analyserList != null) &&
                                (!this.analyserList.isDisposed())) {
                            this.displayer.setMessage(
                                    "Exception " + ioe.getLocalizedMessage());
                            this.analyserList.getDisplay().syncExec(this.displayer);
                        }
                        ct = 50;
                    } else {
                        ct--;
                    }
                }
            } while ((this.shouldBeRunning) && (this.serverSocket == null));
            // Serves one client at a time; the next accept happens only after serveClient returns
            // or throws.
            while (this.shouldBeRunning) {
                try {
                    if (this.analyserList != null) {
                        this.displayer.setMessage(
                                Messages.getString("SimpleALThread.Waiting"));
                        this.analyserList.getDisplay().syncExec(this.displayer);
                    }
                    // Blocks until a client connects; closing the server socket in stop makes it
                    // throw, and the cleared flag then ends the loop.
                    this.socket = this.serverSocket.accept();
                    if (this.analyserList != null) {
                        String text = Messages.getString(
                                "SimpleALThread.ConnectionEstablished").replaceAll(
                                "\\{0}", this.socket.getInetAddress().getHostAddress() +
                                        ":" + this.socket.getPort());
                        this.displayer.setMessage(text);
                        this.analyserList.getDisplay().syncExec(this.displayer);
                    }
                    serveClient(this.socket);
                    if (this.analyserList != null) {
                        this.displayer.setMessage(
                                Messages.getString("SimpleALThread.ConnectionLost"));
                        this.analyserList.getDisplay().syncExec(this.displayer);
                    }
                } catch (Exception e) {
                    // Any failure on a connection is shown as a lost connection and printed, and
                    // the loop goes on accepting.
                    if ((this.analyserList != null) &&
                            (!this.analyserList.isDisposed())) {
                        this.displayer.setMessage(
                                Messages.getString("SimpleALThread.ConnectionLost"));
                        this.analyserList.getDisplay().syncExec(this.displayer);
                    }
                    e.printStackTrace();
                } finally {
                    // Closing and clearing the socket here means stop and the next pass never see
                    // a finished connection.
                    if (this.socket != null) {
                        try {
                            this.socket.close();
                            this.socket = null;
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                }
            }
        } catch (InterruptedException ie) {
            // Only the retry sleep above throws this, and it ends the thread.
            ie.printStackTrace();
        }
    }

    public void serveClient(Socket s) throws IOException, XMLStreamException, SAXException, ParserConfigurationException {
        // Reads one plain or encrypted connection to the end, parsing one XML document after
        // another from the same stream.
        s.setKeepAlive(true);
        s.setSoLinger(false, 0);
        // A non-null key switches the connection to AES; without it, both socket streams are used
        // as they are.
        byte[] ka = this.registeredServer.getEncKey();
        BufferedInputStream bufferedInputStream = new BufferedInputStream(
                s.getInputStream());
        InputStream is = null;
        this.serializer = null;
        if (ka != null) {
            String aesHeader = "AES/CFB8/NoPadding/K256/IV[0x00000000000000000000000000000000]$";
            long t = System.currentTimeMillis();
            // Polls every 100 ms until as many bytes as the header template's length are buffered;
            // after 5 seconds the client is dropped with a timeout row.
            while (bufferedInputStream.available() < aesHeader.length()) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
                if (System.currentTimeMillis() - t > 5000L) {
                    this.displayer.setMessage("Timeout (AES header not found)");
                    if ((this.analyserList != null) &&
                            (!this.analyserList.isDisposed())) {
                        this.analyserList.getDisplay().syncExec(this.displayer);
                    }
                    return;
                }
            }
            byte[] aesHeaderData = new byte[aesHeader.length()];
            if (bufferedInputStream.read(aesHeaderData) != aesHeaderData.length) {
                this.displayer.setMessage(
                        "Error occurred during reading AES header");
                return;
            }
            String ah = new String(aesHeaderData);
            // Only checks that these names appear; the IV is taken from the bytes the client sent,
            // not from the template.
            if ((!ah.contains("AES")) ||
                    (!ah.contains("CFB8")) ||
                    (!ah.contains("NoPadding")) ||
                    (!ah.contains("IV[0x"))) {
                this.displayer.setMessage("Incorrect AES header");
                return;
            }
            // The IV hex sits between "IV[0x" and "]$" and must have two hex digits per IV byte.
            int idx = ah.indexOf("IV[0x");
            int sidx = idx + 5;
            idx = ah.indexOf("]$");
            int l = idx - sidx;
            if (l != AESCipher.getIVLength() * 2) {
                this.displayer.setMessage("Incorrect AES IV");
                return;
            }
            byte[] iv = HexConverter.hexToBin(ah.substring(sidx, idx));
            if ((iv == null) || (iv.length != AESCipher.getIVLength())) {
                this.displayer.setMessage("Incorrect AES IV (not hex)");
                return;
            }
            // Decrypting input and encrypting output use the same key and IV; a setup failure is
            // printed and leaves that side null, which the check below catches.
            try {
                is = AESCipher.getInputStream(bufferedInputStream,
                        AESCipher.getCipher(ka, iv, false));
            } catch (NoSuchAlgorithmException nsa) {
                nsa.printStackTrace();
            } catch (NoSuchPaddingException np) {
                np.printStackTrace();
            } catch (InvalidAlgorithmParameterException iap) {
                iap.printStackTrace();
            } catch (InvalidKeyException ik) {
                ik.printStackTrace();
            }
            try {
                OutputStream os = AESCipher.getOutputStream(s.getOutputStream(),
                        AESCipher.getCipher(ka, iv, true));
                this.serializer = XMLOutputFactory.newInstance().
                        createXMLStreamWriter(os, "utf-8");
            } catch (NoSuchAlgorithmException nsa) {
                nsa.printStackTrace();
            } catch (NoSuchPaddingException np) {
                np.printStackTrace();
            } catch (InvalidAlgorithmParameterException iap) {
                iap.printStackTrace();
            } catch (InvalidKeyException ik) {
                ik.printStackTrace();
            }
            if ((is == null) || (this.serializer == null)) {
                this.displayer.setMessage("Error occurred during AES cipher setup");
                return;
            }
        }
        if (is == null) {
            is = bufferedInputStream;
        }
        if (this.serializer == null) {
            this.serializer = XMLOutputFactory.newInstance().createXMLStreamWriter(
                    s.getOutputStream(), "utf-8");
        }
        // Each parse consumes one XML document with a fresh parser. The loop ends only when the
        // socket is closed or parsing throws.
        while (!s.isClosed()) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Input comes from the network; do not resolve external entities
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Reader reader = new InputStreamReader(is, "UTF-8");
            InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(reader);
            inputSource.setEncoding("UTF-8");
            SAXParser saxParser = spf.newSAXParser();
            saxParser.parse(inputSource, this);
        }
    }

    /**
     * Freezing only stops auto-scrolling to the newest row; rows are still added.
     */
    public boolean isFrozen() {
        return (this.displayer != null) && (this.displayer.isFrozen());
    }

    public void setFrozen(boolean b) {
        if (this.displayer != null) {
            this.displayer.setFrozen(b);
        }
    }

    /**
     * Called for every msg element after any display; the base class does nothing.
     */
    protected void syncWriteEvent(Attributes attributes) {
    }

    /**
     * Hook with no base behaviour; the PGE subclass overrides it.
     */
    public void notifyConnectionLost() {
    }

    public void stop() {
        // Cleared first, so the loops in run exit once the closes below wake them.
        this.shouldBeRunning = false;
        if (this.serializer != null) {
            try {
                this.serializer.close();
            } catch (XMLStreamException xse) {
                xse.printStackTrace();
            }
        }
        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Read once into a local because the finally in run can set the field to null at the same
        // time.
        Socket currentSocket = this.socket;
        if (currentSocket != null) {
            try {
                currentSocket.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
        // A packet with count of 60 or more is shown as a single summary row. For example,
        // count=75 gives "received 75 messages." and its 75 msg rows are not listed, while count=3
        // lets each of its three msg elements add a row.
        if (qName.equals("packet")) {
            String s = attributes.getValue("sq");
            if ((s != null) && (s.equals(this.sq))) {
                System.out.println("repeat received " + attributes.getValue("rep"));
            }
            // count must be present and numeric, otherwise parsing throws and the connection is
            // treated as lost.
            this.currentCount = Integer.parseInt(attributes.getValue("count"));
            if ((this.currentCount >= 60) && (this.analyserList != null) &&
                    (!this.analyserList.isDisposed())) {
                this.displayer.setData(attributes, false);
                this.analyserList.getDisplay().syncExec(this.displayer);
            }
            this.sq = s;
        } else if (qName.equals("msg")) {
            if ((this.currentCount < 60) && (this.analyserList != null) &&
                    (!this.analyserList.isDisposed())) {
                this.displayer.setData(attributes, true);
                this.analyserList.getDisplay().syncExec(this.displayer);
            }
            // Every msg reaches the hook, whether or not it was shown.
            syncWriteEvent(attributes);
        }
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // At the end of each packet the client gets <packet><msg command="commit"
        // sq="..."/></packet> carrying that packet's sq, flushed at once so it is sent right away.
        if (qName.equals("packet")) {
            try {
                this.serializer.writeStartElement("packet");
                this.serializer.writeEmptyElement("msg");
                this.serializer.writeAttribute("command", "commit");
                this.serializer.writeAttribute("sq", this.sq);
                this.serializer.writeEndElement();
                this.serializer.flush();
            } catch (XMLStreamException ece) {
                ece.printStackTrace();
                // Wrapped in SAXException so parsing stops and serveClient throws, which run
                // reports as a lost connection.
                throw new SAXException(ece);
            }
        }
    }

    public void endDocument() throws SAXException {
    }
}
