/*
 * Stand-in for the OSM monitoring server and the alarm/telemetry devices behind it, written for
 * this project's tests and manual runs. It listens for the console's command connections on
 * 127.0.0.1 (optionally AES/CFB8 and CHAP-MD5 login), answers from the state kept by OsmState and
 * pushes the devices' events to the console's analyser port.
 *
 * Usage: java stubs.osm.StandInServer --port N [--key HEX] [--password PW] [--analyser-port N] [--empty]
 */
package stubs.osm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
	private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xml_al>";
	private static final Pattern ATTRIBUTE = Pattern.compile("([^\\s=]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");
	private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|amp|quot|apos);");

	private final int port;
	private final byte[] key;
	private final String password;
	private final int analyserPort;
	private final OsmState state;
	private final SecureRandom random = new SecureRandom();
	private final List<Socket> sockets = new ArrayList<>();
	private ServerSocket serverSocket;
	private volatile boolean running;
	private Socket analyserSocket;
	private volatile Writer analyserOut;

	/** One start tag or end tag of an XML stream. */
	private static class Tag {
		String name;
		boolean end;
		final Map<String, String> attrs = new LinkedHashMap<>();
	}

	/** Per console connection: its writer and its login state. */
	private static class Connection {
		Writer out;
		byte[] challenge;
		boolean authenticated;
	}

	public StandInServer(int port, String keyHex, String password) {
		this(port, keyHex, password, 0, true);
	}

	/**
	 * @param keyHex AES key as 32, 48 or 64 hex digits, or null for plain XML
	 * @param password operator password, or null for no login
	 * @param analyserPort the console's analyser port on 127.0.0.1, 0 for none
	 * @param seed false for a server without devices and schemas
	 */
	public StandInServer(int port, String keyHex, String password, int analyserPort, boolean seed) {
		this.port = port;
		this.key = keyHex == null ? null : OsmState.unhex(keyHex);
		if (keyHex != null && (key == null || key.length != 16 && key.length != 24 && key.length != 32))
			throw new IllegalArgumentException("The key must be 32, 48 or 64 hex digits");
		this.password = password;
		this.analyserPort = analyserPort;
		this.state = new OsmState(seed);
	}

	/** Starts listening on 127.0.0.1 and returns the bound port. */
	public int start() throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		running = true;
		thread("OSM accept", this::acceptLoop);
		thread("OSM events", this::eventLoop);
		return serverSocket.getLocalPort();
	}

	public void stop() {
		running = false;
		close(serverSocket);
		closeConnections();
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = serverSocket.accept();
				synchronized (sockets) {
					sockets.add(s);
				}
				thread("OSM connection " + s.getPort(), () -> serve(s));
			} catch (IOException e) {
				if (running)
					e.printStackTrace();
			}
		}
	}

	private void serve(Socket s) {
		System.out.println("Console connected from port " + s.getPort());
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream os = new BufferedOutputStream(s.getOutputStream());
			in.mark(1);
			boolean preamble = in.read() == 'A';
			in.reset();
			if (preamble != (key != null))
				throw new IOException(key == null ? "Encrypted stream, no key set" : "Plain stream, a key is set");
			if (preamble) {
				// AES/CFB8/NoPadding/K<bits>/IV[0x<32 hex digits>]$ in plain text
				StringBuilder header = new StringBuilder();
				while (header.length() < 100 && !header.toString().endsWith("]$"))
					header.append((char) in.read());
				Matcher m = Pattern.compile("AES/CFB8/NoPadding/K(\\d+)/IV\\[0x(\\p{XDigit}{32})\\]\\$").matcher(header);
				if (!m.matches() || Integer.parseInt(m.group(1)) != key.length * 8)
					throw new IOException("Bad preamble " + header);
				byte[] iv = OsmState.unhex(m.group(2));
				in = new CipherInputStream(in, cipher(iv, false));
				os = new CipherOutputStream(os, cipher(iv, true));
			}
			Connection conn = new Connection();
			conn.out = new OutputStreamWriter(os, StandardCharsets.UTF_8);
			write(conn.out, XML_HEAD);
			Reader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String id = "";
			for (Tag t; (t = nextTag(reader)) != null;) {
				if (t.end)
					continue;
				if (t.name.equals("packet"))
					id = t.attrs.getOrDefault("id", "");
				else if (t.name.equals("msg"))
					command(conn, id, t.attrs);
			}
		} catch (IOException e) {
			if (running)
				System.out.println("Console connection from port " + s.getPort() + ": " + e.getMessage());
		} finally {
			close(s);
			synchronized (sockets) {
				sockets.remove(s);
			}
		}
		System.out.println("Console disconnected from port " + s.getPort());
	}

	private void command(Connection conn, String id, Map<String, String> c) throws IOException {
		String command = c.getOrDefault("command", "");
		OsmState.Node r = new OsmState.Node("msg").set("sq", c.get("sq"));
		if (command.equals("initAuth")) {
			conn.challenge = new byte[16];
			random.nextBytes(conn.challenge);
			r.set("command", "initAuth").set("challenge", "0x" + OsmState.hex(conn.challenge));
			// The console marks its device-list connection as authenticating only after sending.
			sleep(50);
		} else if (command.equals("auth")) {
			conn.authenticated = password == null || conn.challenge != null
					&& chapResponse(id, conn.challenge).equalsIgnoreCase(c.getOrDefault("challengeResponse", ""));
			conn.challenge = null;
			r.set("command", "auth").set("challengeResult", conn.authenticated ? "OK" : "FAILED");
		} else if (password != null && !conn.authenticated) {
			r.set("errorCode", "010").set("errorDesc", "Authentication required");
		} else if (command.equals("exitOrRebootOSM")) {
			reply(conn, List.of(r.set("status", "OK")));
			sleep(200);
			state.restarted();
			closeConnections();
			return;
		} else {
			reply(conn, state.handle(c));
			return;
		}
		reply(conn, List.of(r));
	}

	private String chapResponse(String id, byte[] challenge) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update((id + ":" + password + ":").getBytes(StandardCharsets.UTF_8));
			return "0x" + OsmState.hex(md.digest(challenge));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private void reply(Connection conn, List<OsmState.Node> messages) throws IOException {
		StringBuilder b = new StringBuilder("<packet>");
		for (OsmState.Node n : messages)
			n.appendTo(b);
		write(conn.out, b.append("</packet>").toString());
	}

	/** Connects to the console's analyser, sends due TEST events and the event packets. */
	private void eventLoop() {
		long nextTry = 0;
		while (running) {
			sleep(200);
			long now = System.currentTimeMillis();
			state.tick(now);
			if (analyserPort > 0 && analyserOut == null && now >= nextTry) {
				nextTry = now + 2000;
				connectAnalyser();
			}
			synchronized (state) {
				String packet = analyserOut == null ? null : state.nextPacket(now);
				if (packet != null) {
					try {
						write(analyserOut, packet);
					} catch (IOException e) {
						closeAnalyser(analyserOut);
					}
				}
			}
		}
		synchronized (state) {
			closeAnalyser(analyserOut);
		}
	}

	private void connectAnalyser() {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), analyserPort), 1000);
			OutputStream os = new BufferedOutputStream(s.getOutputStream());
			InputStream in = new BufferedInputStream(s.getInputStream());
			if (key != null) {
				byte[] iv = new byte[16];
				random.nextBytes(iv);
				os.write(("AES/CFB8/NoPadding/K" + key.length * 8 + "/IV[0x" + OsmState.hex(iv) + "]$")
						.getBytes(StandardCharsets.US_ASCII));
				os.flush();
				os = new CipherOutputStream(os, cipher(iv, true));
				in = new CipherInputStream(in, cipher(iv, false));
			}
			Writer out = new OutputStreamWriter(os, StandardCharsets.UTF_8);
			write(out, XML_HEAD);
			synchronized (state) {
				analyserSocket = s;
				analyserOut = out;
				state.analyserConnected(true);
			}
			System.out.println("Connected to the analyser on port " + analyserPort);
			Reader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			thread("OSM analyser", () -> readCommits(reader, out));
		} catch (IOException e) {
			close(s);
		}
	}

	/** The console answers each packet with <packet><msg command="commit" sq=".."/></packet>. */
	private void readCommits(Reader reader, Writer out) {
		try {
			for (Tag t; (t = nextTag(reader)) != null;) {
				if (!t.end && t.name.equals("msg") && "commit".equals(t.attrs.get("command")))
					state.commit(t.attrs.get("sq"));
			}
		} catch (IOException e) {
		}
		synchronized (state) {
			closeAnalyser(out);
		}
	}

	private void closeAnalyser(Writer out) {
		if (out != null && out == analyserOut) {
			close(analyserSocket);
			analyserSocket = null;
			analyserOut = null;
			state.analyserConnected(false);
			System.out.println("Analyser connection closed");
		}
	}

	private void closeConnections() {
		synchronized (sockets) {
			for (Socket s : sockets)
				close(s);
		}
		synchronized (state) {
			closeAnalyser(analyserOut);
		}
	}

	/**
	 * Reads the next start or end tag; declarations are skipped. Duplicate attributes are allowed
	 * (the last wins), as the console may write "key" twice. Text outside tags means the stream is
	 * not XML (for example a wrong key).
	 */
	private static Tag nextTag(Reader r) throws IOException {
		int ch;
		while ((ch = r.read()) != '<') {
			if (ch < 0)
				return null;
			if (!Character.isWhitespace(ch))
				throw new IOException("Not an XML stream");
		}
		StringBuilder b = new StringBuilder();
		int quote = 0;
		while ((ch = r.read()) >= 0 && (quote != 0 || ch != '>')) {
			if (quote == 0 && (ch == '"' || ch == '\''))
				quote = ch;
			else if (ch == quote)
				quote = 0;
			b.append((char) ch);
		}
		if (ch < 0)
			return null;
		if (b.length() == 0 || b.charAt(0) == '?' || b.charAt(0) == '!')
			return nextTag(r);
		Tag t = new Tag();
		String s = b.toString();
		t.end = s.startsWith("/");
		s = s.substring(t.end ? 1 : 0, s.endsWith("/") ? s.length() - 1 : s.length()).trim();
		t.name = s.split("\\s", 2)[0];
		Matcher m = ATTRIBUTE.matcher(s.substring(t.name.length()));
		while (m.find())
			t.attrs.put(m.group(1), unescape(m.group(3) != null ? m.group(3) : m.group(4)));
		return t;
	}

	private static String unescape(String value) {
		value = value.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
		return ENTITY.matcher(value).replaceAll(m -> {
			String e = m.group(1);
			String text = e.startsWith("#x") ? Character.toString(Integer.parseInt(e.substring(2), 16))
					: e.startsWith("#") ? Character.toString(Integer.parseInt(e.substring(1)))
					: Map.of("lt", "<", "gt", ">", "amp", "&", "quot", "\"", "apos", "'").get(e);
			return Matcher.quoteReplacement(text);
		});
	}

	private Cipher cipher(byte[] iv, boolean encrypt) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
					new IvParameterSpec(iv));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static void write(Writer out, String text) throws IOException {
		synchronized (out) {
			out.write(text);
			out.flush();
		}
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void thread(String name, Runnable body) {
		Thread t = new Thread(body, name);
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception {
		int port = -1, analyserPort = 0;
		String key = null, password = null;
		boolean seed = true;
		StandInServer server = null;
		try {
			for (int i = 0; i < args.length; i++) {
				switch (args[i]) {
				case "--port":
					port = Integer.parseInt(args[++i]);
					break;
				case "--key":
					key = args[++i];
					break;
				case "--password":
					password = args[++i];
					break;
				case "--analyser-port":
					analyserPort = Integer.parseInt(args[++i]);
					break;
				case "--empty":
					seed = false;
					break;
				default:
					throw new IllegalArgumentException(args[i]);
				}
			}
			if (port < 0)
				throw new IllegalArgumentException("--port is required");
			server = new StandInServer(port, key, password, analyserPort, seed);
		} catch (RuntimeException e) {
			System.err.println("Usage: java stubs.osm.StandInServer --port N [--key HEX] [--password PW]"
					+ " [--analyser-port N] [--empty]  (" + e.getMessage() + ")");
			System.exit(2);
		}
		System.out.println("OSM stand-in listening on 127.0.0.1:" + server.start());
		new CountDownLatch(1).await();
	}
}
