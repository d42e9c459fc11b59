package pl.com.quasavan.visual.device.lx;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import pl.com.quasavan.logic.server.DevicesTab;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.ConsoleRun;

/**
 * Test support: remote updates run from the Devices tab against the stand-in server, on .cmi and
 * .efi files made for the test, answering the unlock dialogs that open on the way.
 */
public class RemoteUpdates {
	public static final String READ = m("Dialog.GetConfig"), WRITE = m("LXRemoteUpdateDialog.SetConfig"),
			FIRMWARE = m("LXRemoteUpdateDialog.SendFirmware");
	public final DevicesTab tab;
	private final File dir;
	/** Of the last update: the first line of its unlock dialog, the codes it refused, its progress. */
	public String unlockLabel;
	public int refused, progress;

	/** @param settings servers.xml elements after the server, or "" */
	public RemoteUpdates(File dir, String settings) throws Exception {
		this.dir = dir;
		tab = new DevicesTab(dir, settings);
	}

	static String m(String key) {
		return Messages.getString(key);
	}

	/** A configuration image as the devices keep it: CRC32 of bytes 4.., length at 12, device type at 32+2. */
	public File cmi(String name, int type, String text) throws Exception {
		byte[] t = text.getBytes(StandardCharsets.UTF_8);
		ByteBuffer b = ByteBuffer.allocate((36 + t.length + 3) & ~3);
		b.putInt(4, 1).putInt(12, b.capacity()).putInt(28, 32).putShort(34, (short) type).put(36, t);
		CRC32 crc = new CRC32();
		crc.update(b.array(), 4, b.capacity() - 4);
		return write(name, b.putInt(0, (int) crc.getValue()).array());
	}

	/** A firmware image that names its version, longer than one frame. */
	public File efi(String version) throws Exception {
		return write(version + ".efi", ("EFI v." + version + " " + "x".repeat(2000)).getBytes(StandardCharsets.US_ASCII));
	}

	public File write(String name, byte[] data) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), data);
		return f;
	}

	/** Runs the action on the UI thread once the condition holds, or after 30 s. */
	public void when(BooleanSupplier condition, Runnable action) {
		long end = System.currentTimeMillis() + 30000;
		tab.fx.display.timerExec(100, new Runnable() {
			public void run() {
				if (condition.getAsBoolean() || System.currentTimeMillis() > end)
					action.run();
				else
					tab.fx.display.timerExec(100, this);
			}
		});
	}

	/**
	 * Config → Remote update for the device: picks the operation, types the file, presses Start,
	 * gives each unlock dialog the next code, and returns the dialog's log once Start is back.
	 */
	public String update(String sn, String operation, File file, String... codes) {
		tab.select(sn);
		String[] log = new String[1];
		unlockLabel = null;
		refused = 0;
		tab.onDialog(s -> {
			for (Button b : ConsoleRun.find(s, Button.class))
				if ((b.getStyle() & SWT.RADIO) != 0)
					b.setSelection(b.getText().equals(operation));
			DevicesTab.press(s, operation);
			ConsoleRun.find(s, Text.class).get(List.of(READ, WRITE, FIRMWARE).indexOf(operation)).setText(file.getPath());
			DevicesTab.press(s, m("LXRemoteUpdateDialog.Start"));
			Button start = ConsoleRun.find(s, Button.class).stream()
					.filter(b -> b.getText().equals(m("LXRemoteUpdateDialog.Start"))).findFirst().get();
			int[] next = { 0 };
			when(() -> !unlock(codes, next) && next[0] == codes.length && start.getEnabled(), () -> {
				log[0] = ConsoleRun.find(s, Text.class).get(3).getText();
				progress = ConsoleRun.find(s, ProgressBar.class).get(0).getSelection();
				for (Shell u : tab.fx.display.getShells())
					if (u.getText().equals(m("AuthenticationDialog.Title")))
						u.dispose();
				DevicesTab.press(s, m("Common.Close"));
			});
		});
		tab.popup(m("RegisteredServer.Config"), m("RegisteredServer.RemoteUpdate"));
		return log[0];
	}

	/**
	 * Types the next code into an open unlock dialog, first or after the last one was refused;
	 * whether one is open.
	 */
	private boolean unlock(String[] codes, int[] next) {
		boolean open = false;
		for (Shell u : tab.fx.display.getShells()) {
			if (u.isDisposed() || !u.isVisible() || !u.getText().equals(m("AuthenticationDialog.Title")))
				continue;
			open = true;
			List<Label> labels = ConsoleRun.find(u, Label.class);
			Text code = ConsoleRun.find(u, Text.class).get(0);
			Label error = labels.get(2);
			if ((code.getText().isEmpty() || error.getVisible()) && next[0] < codes.length) {
				unlockLabel = labels.get(0).getText();
				if (error.getVisible())
					refused++;
				error.setVisible(false);
				code.setText(codes[next[0]++]);
				DevicesTab.press(u, m("Common.OK"));
			}
		}
		return open;
	}
}
