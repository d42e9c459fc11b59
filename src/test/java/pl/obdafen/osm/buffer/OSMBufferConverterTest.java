package pl.obdafen.osm.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.ConsoleRun;
import pl.com.quasavan.visual.dialogs.OSMBufferReaderDialog;

public class OSMBufferConverterTest {
	private static final String HEADER = "send to analyzer;device type;serial number;device timestamp;server timestamp;event;event count;event source number;additional data length;additional data (hex)";
	private static final long NOW = System.currentTimeMillis() / 1000 * 1000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@AfterClass
	public static void disposeDisplay() {
		Display.getDefault().dispose();
	}

	/** One entry: the guard, its length, then the 40-byte header (device time 0) and the data. */
	private static byte[] entry(int type, int source, int serial, long time, int event, String data) {
		byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
		ByteBuffer b = ByteBuffer.allocate(48 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0xAA5500FF).putInt(40 + bytes.length).putInt(40 + bytes.length).putLong(0).putShort((short) type)
				.putShort((short) source).putInt(serial).putLong(0).putLong(time * 1000).putShort((short) event)
				.putShort((short) 1).put(bytes);
		return b.array();
	}

	/**
	 * One active page: an FP entry with data first (before any event name was looked up), an LX
	 * command, a PX input, an LX test of 2001 and another LX's.
	 */
	private File buffer() throws Exception {
		ByteBuffer page = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		page.putInt((int) (NOW / 1000)).putInt(1);
		page.put(entry(8, 3, 5001, NOW - 1800000, 7, "\u0001\u0002"));
		page.put(entry(4, 1, 120001, NOW - 3600000, 152, "ARM\r\n"));
		page.put(entry(1, 2, 3001, NOW - 7200000, 0, ""));
		page.put(entry(4, 1, 120001, 1000000000000L, 0, ""));
		page.put(entry(4, 1, 120002, NOW - 3600000, 0, ""));
		File file = tmp.newFile("osm.buf");
		Files.write(file.toPath(), page.array());
		return file;
	}

	private static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	@Test
	public void readerDialogConvertsBufferToCsvRows() throws Exception {
		File in = buffer();
		File out = new File(tmp.getRoot(), "osm.csv");
		Display display = Display.getDefault();
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell s : display.getShells())
					if (Messages.getString("OSMBufferReaderDialog.Title").equals(s.getText()) && s.isVisible()) {
						List<Text> texts = ConsoleRun.find(s, Text.class);
						texts.get(0).setText(in.getPath());
						texts.get(4).setText(out.getPath());
						for (Button b : ConsoleRun.find(s, Button.class))
							if (b.getText().equals(Messages.getString("OSMBufferReaderDialog.START")))
								b.notifyListeners(SWT.Selection, new Event());
						// Closed from a later turn of the dialog's own event loop, once open() is in it.
						display.timerExec(200, s::dispose);
						return;
					}
				display.timerExec(100, this);
			}
		});
		new OSMBufferReaderDialog(new Shell(display)).open();

		assertEquals(Arrays.asList(HEADER,
				"0;FP;5001;;" + time(NOW - 1800000) + ";null;1;3;2;0102",
				"0;LX;120001;;" + time(NOW - 3600000) + ";COMMAND_SENT;1;1;5;41524D0D0A (ARM??) ",
				"0;PX;3001;;" + time(NOW - 7200000) + ";INPUT1_ON;1;2;0;",
				"0;LX;120001;;" + time(1000000000000L) + ";TEST;1;1;0;",
				"0;LX;120002;;" + time(NOW - 3600000) + ";TEST;1;1;0;"), Files.readAllLines(out.toPath()));
	}

	@Test
	public void filtersByTypeSerialAndServerTime() throws Exception {
		File out = new File(tmp.getRoot(), "lx.csv");
		Text log = new Text(new Shell(Display.getDefault()), SWT.MULTI);
		new OSMBufferConverter(buffer().getPath(), out.getPath(), "lx", "120001", new Date(NOW - 86400000),
				new Date(NOW)).doConvert(log);
		assertEquals(Arrays.asList(HEADER, "0;LX;120001;;" + time(NOW - 3600000) + ";COMMAND_SENT;1;1;5;41524D0D0A (ARM??) "),
				Files.readAllLines(out.toPath()));
		assertTrue(log.getText().endsWith(Messages.getString("OSMBufferConverter.SummaryLog").replaceAll("\\{0}", "")
				.replaceAll("\\{1}", "5").replaceAll("\\{2}", "1")));
	}

	/** LX and CP virtual RS-232 data share id 15 with the reserved FIFO error, and are named as the data. */
	@Test
	public void sharedIdNamedAsVirtualRs232Data() throws Exception {
		ByteBuffer page = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		page.putInt((int) (NOW / 1000)).putInt(1);
		page.put(entry(4, 1, 120001, NOW - 600000, 15, "")).put(entry(5, 1, 7001, NOW - 600000, 15, ""));
		File in = tmp.newFile("rs232.buf");
		File out = new File(tmp.getRoot(), "rs232.csv");
		Files.write(in.toPath(), page.array());
		new OSMBufferConverter(in.getPath(), out.getPath(), null, "", new Date(NOW - 86400000), new Date(NOW))
				.doConvert(new Text(new Shell(Display.getDefault()), SWT.MULTI));
		assertEquals(Arrays.asList(HEADER, "0;LX;120001;;" + time(NOW - 600000) + ";VIRTUAL_RS232_DATA;1;1;0;",
				"0;CP;7001;;" + time(NOW - 600000) + ";VIRTUAL_RS232_DATA;1;1;0;"), Files.readAllLines(out.toPath()));
	}

	/**
	 * A length word below zero is logged as a corrupt offset and only its prefix is skipped, so the
	 * CP entry after it is read, its 4-byte device time item included. The conversion runs on a
	 * thread with a display of its own, so that a scan that never ends fails here.
	 */
	@Test
	public void negativeLengthLoggedAndNextEntryRead() throws Exception {
		ByteBuffer page = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		page.putInt((int) (NOW / 1000)).putInt(1).putInt(0xAA5500FF).putInt(-8);
		page.put(entry(5, 1, 7001, NOW - 600000, 0, "\u0000\u0004\u0000\u0000\u0000\u0000"));
		File in = tmp.newFile("damaged.buf");
		File out = new File(tmp.getRoot(), "damaged.csv");
		Files.write(in.toPath(), page.array());
		if (Display.getCurrent() != null)
			Display.getCurrent().dispose();
		String[] log = new String[1];
		Thread conversion = new Thread(() -> {
			Display display = new Display();
			Text text = new Text(new Shell(display), SWT.MULTI);
			try {
				new OSMBufferConverter(in.getPath(), out.getPath(), null, "", new Date(NOW - 86400000), new Date(NOW))
						.doConvert(text);
			} catch (BufferSizeTooBigException e) {
			}
			log[0] = text.getText();
			display.dispose();
		});
		conversion.setDaemon(true);
		conversion.start();
		conversion.join(10000);
		assertFalse(conversion.isAlive());
		assertTrue(log[0].contains(Messages.getString("OSMBufferConverter.PageCorruptedAtOffset").replaceAll("\\{0}", "8")));
		assertEquals(Arrays.asList(HEADER, "0;CP;7001;;" + time(NOW - 600000) + ";TEST;1;1;6;dt=2000-01-02 00:00:00"),
				Files.readAllLines(out.toPath()));
	}
}
