/*
 * Opens Tools → OSM update and takes the device list the dialog shows. It then types the image
 * path, confirms and presses Write image, and records the dialog's output text. The timer callback
 * only collects into seen: index 0 holds the combo items and index 1 holds the output. The
 * assertions run after the fixture has closed. Finally, the disk file named by DD_DISK must hold
 * exactly the image bytes.
 */
package pl.com.quasavan.visual.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.ConsoleFixture;
import pl.com.quasavan.visual.ConsoleRun;

/** The stand-in stubs/dd.exe is on the tests' PATH and writes to $DD_DISK (see pom.xml). */
public class DDFirmwareUpdateDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesTheChosenImageToTheDiskDdLists() throws Exception {
		Path disk = Path.of(System.getenv("DD_DISK"));
		// The old disk file is removed so the final byte comparison can only pass on data written
		// during this run.
		Files.deleteIfExists(disk);
		File image = tmp.newFile("osm.img");
		// 1536 bytes make the three full 512-byte records that the check at 310 expects to see
		// reported.
		byte[] bytes = new byte[1536];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) i;
		Files.write(image.toPath(), bytes);
		File config = tmp.newFile("servers.xml");
		Files.writeString(config.toPath(), "<settings/>");
		ConsoleFixture f = new ConsoleFixture(config);
		List<Object> seen = new ArrayList<>();
		f.display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell s : f.display.getShells())
					if (Messages.getString("DDFirmwareUpdateDialog.Title").equals(s.getText()) && s.isVisible()) {
						Combo devices = ConsoleRun.find(s, Combo.class).get(0);
						List<Text> texts = ConsoleRun.find(s, Text.class);
						seen.add(devices.getItems());
						texts.get(0).setText(image.getPath());
						// Yes is queued before the button is pressed, because the write asks its
						// native confirmation inside the press.
						f.answerNative(SWT.YES);
						for (Button b : ConsoleRun.find(s, Button.class))
							if (b.getText().equals(Messages.getString("DDFirmwareUpdateDialog.WriteImage")) && b.getEnabled())
								b.notifyListeners(SWT.Selection, new Event());
						seen.add(texts.get(1).getText());
						// The dialog is disposed on a later timer tick, not inside this callback.
						f.display.timerExec(200, s::dispose);
						return;
					}
				f.display.timerExec(100, this);
			}
		});
		try {
			f.menuItem("CSShell.MenuToolsOSMUpdate").notifyListeners(SWT.Selection, new Event());
		} finally {
			f.close();
		}

		assertArrayEquals(new String[] { "\\\\.\\e: \\\\?\\Device\\Harddisk1" }, (String[]) seen.get(0));
		assertTrue(seen.get(1).toString(), seen.get(1).toString().contains("\n3+0 records out\n"));
		assertArrayEquals(bytes, Files.readAllBytes(disk));
	}
}
