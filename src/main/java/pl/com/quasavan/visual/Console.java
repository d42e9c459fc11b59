/*
 * Builds and runs the main window of a desktop console for registered servers: a server tree on
 * the left, a tab folder for per-server views on the right, a log area below, and a menu bar. main
 * reads an optional config file argument, applies the saved locale, relabels the JFace dialog
 * buttons and shows a splash. It then constructs the Console, which loads servers, settings and
 * templates from the XML config file. Next it builds the shell, menus, contents and log area in
 * that order and runs the SWT event loop until the shell is disposed. State is shared through
 * serversMap, the static settings, templates and two current-server fields: the tree selection
 * drives the File entries, and the tab selection drives the Devices menu.
 */
package pl.com.quasavan.visual;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXB;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import pl.com.quasavan.custom.Settings;
import pl.com.quasavan.logic.DBParameters;
import pl.com.quasavan.logic.Templates;
import pl.com.quasavan.logic.server.RegisteredServer;
import pl.com.quasavan.logic.server.RegisteredServerData;
import pl.com.quasavan.logic.settings.AppSettings;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.tools.ReflectionTools;
import pl.com.quasavan.visual.dialogs.AppSettingsDialog;
import pl.com.quasavan.visual.dialogs.DDFirmwareUpdateDialog;
import pl.com.quasavan.visual.dialogs.EventsHistoryDialog;
import pl.com.quasavan.visual.dialogs.OSMBufferReaderDialog;
import pl.com.quasavan.visual.handlers.EventHandler;
import pl.com.quasavan.visual.handlers.EventHandlerConnect;
import pl.com.quasavan.visual.handlers.EventHandlerDisconnect;
import pl.com.quasavan.visual.handlers.EventHandlerEditRS;
import pl.com.quasavan.visual.handlers.EventHandlerGenerateStateSignal;
import pl.com.quasavan.visual.handlers.EventHandlerPauseAL;
import pl.com.quasavan.visual.handlers.EventHandlerProperties;
import pl.com.quasavan.visual.handlers.EventHandlerRestartOSM;
import pl.com.quasavan.visual.handlers.EventHandlerUnregister;
import pl.com.quasavan.visual.wizard.server.AddNewServerWizard;

public class Console {
	/**
	 * Static and assigned only by loadServersMap, which never leaves it null: a failed load
	 * replaces it with a fresh AppSettings. It stays null until a Console has been constructed,
	 * and the File menu code reads it directly.
	 */
	public static AppSettings settings;

	/**
	 * Formats numbers as at least seven digits with leading zeros and no grouping, e.g. 42 becomes
	 * "0000042"; a value with eight digits is printed in full.
	 */
	public static DecimalFormat decimalFormat = new DecimalFormat("0000000");
	/**
	 * One shared instance; SimpleDateFormat is not thread-safe, so it must not be used from
	 * several threads at the same time.
	 */
	static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Static copy of the display, assigned in the constructor; main works with a local variable of
	 * the same name.
	 */
	static Display display;
	/**
	 * Relative to the working directory unless main replaces it from a configFile=... argument;
	 * loadLocale, loadServersMap and saveServersMap all use it.
	 */
	private static String configFileName = "servers.xml";
	/**
	 * Lets anonymous listeners pass the console itself, since inside them this refers to the
	 * listener.
	 */
	private Console thisConsole;

	/**
	 * Created in the constructor on the shared display and handed to the log area.
	 */
	private final Clipboard clipboard;
	/**
	 * Target of every Devices and Schemas action. It is set by tab selection and by the two
	 * set...ActionsActive methods, so whichever ran last decides which server those menus act on.
	 */
	private RegisteredServer currentRegisteredServer = null;
	/**
	 * Server of the single selected child row in the tree, or null; it decides which server the
	 * Unregister, Edit, Restart and Properties entries of the File menu act on.
	 */
	private RegisteredServer currentTreeSelectedRegisteredServer = null;

	/**
	 * Keyed by server name, so two entries with the same name in the file collapse into the one
	 * read last. The same map instance is passed to the wizard and the handlers so their changes
	 * reach saveServersMap.
	 */
	Map<String, RegisteredServerData> serversMap = new HashMap<>();
	Templates templates;

	private MenuItem fileMenuHeaderDevices;
	private MenuItem fileMenuHeaderSchemas;
	private MenuItem itemHistory;
	private MenuItem itemUnregister;
	private MenuItem itemEdit;
	private MenuItem itemRestart;
	private MenuItem itemProperties;
	private TrayItem appTray = null;

	Shell shell = null;

	/**
	 * Root row of the tree; each registered server is one child row, and the wizard and edit
	 * handler receive it so they can add or change rows.
	 */
	TreeItem serversTreeItem;
	private Tree tree;
	CTabFolder tabFolder;
	private SashForm sashForm;

	static {
		// Applied again in code on top of the pattern, so the output keeps seven digits and no
		// separators whatever the default locale.
		decimalFormat.setMinimumIntegerDigits(7);
		decimalFormat.setGroupingUsed(false);
	}

	/**
	 * Each argument is split on '='; only a two-part configFile=path (key compared
	 * case-insensitively) is used. "configFile=a=b" gives three parts and is ignored, and a later
	 * valid argument overrides an earlier one.
	 */
	public static void main(String[] args) {
		for (String arg : args) {
			String[] parts = arg.split("=");
			if (parts.length == 2 && "configFile".equalsIgnoreCase(parts[0])) {
				configFileName = parts[1];
			}
		}
		// Both steps run before any widget or dialog exists, so every Messages string and dialog
		// button label created afterwards uses the saved locale.
		loadLocale();
		setStaticFinalFieldsInIDialog();

		Display display = Display.getDefault();
		Splash.show(display);
		// The constructor loads the config file, which sets the static settings and templates used
		// by the menu builders below.
		Console shell = new Console(display);

		// Order matters: createSShell creates the sash form that createContents and createLogArea
		// fill, and createMenu creates the menu items that the tree selection listener enables.
		shell.createSShell();
		shell.createMenu();
		shell.createContents();
		shell.createLogArea();

		// pack lays out the children first, then the window is forced to 800 by 600 pixels.
		shell.shell.pack();
		shell.shell.setSize(800, 600);

		try {
			LogDisplayer.addLog("", -1, Messages.getString("CSShell.AppStarted"));
			shell.shell.open();
			try {

				// Runs until the shell is disposed, which only happens after the Close listener
				// lets the close go through.
				while (!shell.shell.isDisposed()) {
					if (!display.readAndDispatch()) {
						display.sleep();
					}
				}
			} catch (SWTException ex) {
				// An SWT exception ends the loop with a stack trace, and the display is still
				// disposed after it.
				ex.printStackTrace();
			}
			display.dispose();
			LogDisplayer.addLog("", -1, Messages.getString("CSShell.AppClosed"));
		} finally {
			// Runs even when an exception leaves main, so the events history dialog is closed and
			// logging stopped on every exit path.
			atApplicationClose();
		}
	}

	private static void loadLocale() {
		try {
			// Reads the config file separately from loadServersMap, only for the locale.
			AppSettings settings = JAXB.unmarshal(new File(configFileName), AppSettings.class);
			// Both country and language must be non-null and non-empty, otherwise the default
			// locale of Messages stays in effect. A missing or unreadable file is printed and also
			// leaves the default.
			if (settings != null && settings.getLocaleCountry() != null && settings.getLocaleLang() != null
					&& settings.getLocaleCountry().length() > 0 && settings.getLocaleLang().length() > 0) {

				Messages.reloadLocale(settings.getLocaleCountry(), settings.getLocaleLang());
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	// Replaces the JFace dialog button labels with localized texts
	private static void setStaticFinalFieldsInIDialog() {
		// Parallel arrays: entry i of the first names a constant field and entry i of the second
		// is the message key for its text, e.g. "OK_LABEL" gets "Common.OK" and "CLOSE_LABEL" gets
		// "Common.Close". Both hold 20 entries and must keep the same order and length.
		String[] iDialogConstantsStrings = { "OK_LABEL", "CANCEL_LABEL", "YES_LABEL", "NO_LABEL", "NO_TO_ALL_LABEL",
				"YES_TO_ALL_LABEL", "SKIP_LABEL", "STOP_LABEL", "ABORT_LABEL", "RETRY_LABEL", "IGNORE_LABEL",
				"PROCEED_LABEL", "OPEN_LABEL", "CLOSE_LABEL", "SHOW_DETAILS_LABEL", "HIDE_DETAILS_LABEL", "BACK_LABEL",
				"NEXT_LABEL", "FINISH_LABEL", "HELP_LABEL" };
		String[] fieldsNames = {
				"Common.OK", "Common.Cancel", "IDialogConstants.YesLabel", "IDialogConstants.NoLabel",
				"IDialogConstants.NoToAllLabel", "IDialogConstants.YesToAllLabel", "IDialogConstants.SkipLabel",
				"IDialogConstants.StopLabel", "IDialogConstants.AbortLabel", "IDialogConstants.RetryLabel",
				"IDialogConstants.IgnoreLabel", "IDialogConstants.ProceedLabel", "IDialogConstants.OpenLabel",
				"Common.Close", "IDialogConstants.ShowDetailsLabel", "IDialogConstants.HideDetailsLabel",
				"IDialogConstants.BackLabel", "IDialogConstants.NextLabel", "IDialogConstants.FinishLabel",
				"IDialogConstants.HelpLabel", };
		ReflectionTools.setStaticFinalFields(iDialogConstantsStrings, fieldsNames);
	}

	/**
	 * Centers the new shell on the primary monitor from its current bounds, then loads the server
	 * data. For example, a monitor 1920 wide at x 0 and a shell 400 wide give x = 0 + (1920 - 400)
	 * / 2 = 760; the same rule gives y.
	 */
	public Console(Display display) {
		thisConsole = this;
		shell = new Shell();

		Monitor primary = display.getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = shell.getBounds();

		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;

		shell.setLocation(x, y);

		// Also resets and reloads the static settings and the templates field as a side effect.
		serversMap = loadServersMap();
		// Writes the loaded map as XML to standard output.
		JAXB.marshal(serversMap, System.out);
		Console.display = display;
		clipboard = new Clipboard(display);
	}

	/**
	 * Copies the current server data and templates into settings and writes the whole settings
	 * object back to the config file. Servers, templates, locale and application settings are
	 * therefore always saved together.
	 */
	public void saveServersMap() {
		try {
			settings.setServers(serversMap.values());
			settings.setTemplates(templates);
			// The temporary file is created in the working directory, so a failed write to it
			// leaves the existing config file untouched. With the default relative config name,
			// both files are in the same directory for the rename.
			File temporaryFile = File.createTempFile("servers", ".xml", new File("."));
			try {
				JAXB.marshal(settings, temporaryFile);
			} catch (Exception e) {
				FileOutputStream configFileStream = new FileOutputStream(configFileName);
				JAXB.marshal(settings, configFileStream);
				configFileStream.close();
				temporaryFile.delete();
				return;
			}
			// renameTo returns false when it cannot replace the target, for example when the
			// target already exists on some platforms. In that case the old config is deleted and
			// the rename tried once more, and if that also fails the settings are written directly
			// to the config file.
			if (!temporaryFile.renameTo(new File(configFileName))) {
				File configFile = new File(configFileName);
				configFile.delete();
				if (!temporaryFile.renameTo(new File(configFileName))) {
					JAXB.marshal(settings, new File(configFileName));
				}
			}

		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Returns the servers from the config file keyed by name, and as side effects replaces the
	 * static settings and the templates field. With a missing or invalid file, the result is an
	 * empty map, a new AppSettings and a new Templates.
	 */
	Map<String, RegisteredServerData> loadServersMap() {
		HashMap<String, RegisteredServerData> map = null;
		settings = null;
		templates = null;
		try {
			settings = JAXB.unmarshal(new File(configFileName), AppSettings.class);
			map = new HashMap<>();
			// An exception inside this loop leaves map partly filled, and that partial map is
			// returned.
			for (RegisteredServerData registeredServerData : settings.getServers()) {
				map.put(registeredServerData.getName(), registeredServerData);
			}
			templates = settings.getTemplates();
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if (settings == null) {
				settings = new AppSettings();
			}
			if (templates == null) {
				templates = new Templates();
			}
		}
		return map == null ? new HashMap<>() : map;
	}

	private static void atApplicationClose() {
		EventsHistoryDialog.close();
		LogDisplayer.stopLogging();
	}

	public void setDevicesActionsActive(RegisteredServer registeredServer) {
		// Shares the field with setSchemasActionsActive, so this call also changes which server
		// the Schemas actions use. A null argument disables the Devices header.
		currentRegisteredServer = registeredServer;
		fileMenuHeaderDevices.setEnabled(currentRegisteredServer != null);
	}

	public void setSchemasActionsActive(RegisteredServer registeredServer) {
		currentRegisteredServer = registeredServer;
		fileMenuHeaderSchemas.setEnabled(currentRegisteredServer != null);
	}

	private void createMenu() {
		// The order of these calls is the left-to-right order of the headers in the menu bar.
		Menu menuBar = new Menu(shell, SWT.BAR);
		createFileMenuControls(menuBar);
		createDevicesMenuControls(menuBar);
		createSchemasMenuControls(menuBar);
		createToolsMenuControls(menuBar);
		createHelpMenuControls(menuBar);
		shell.setMenuBar(menuBar);
	}

	private void createFileMenuControls(Menu menuBar) {
		MenuItem fileMenuHeader = new MenuItem(menuBar, SWT.CASCADE);
		fileMenuHeader.setText(Messages.getString("CSShell.MenuFile"));

		Menu fileMenu = new Menu(shell, SWT.DROP_DOWN);
		fileMenuHeader.setMenu(fileMenu);
		// Unregister and reload dispose server rows without a tree selection event, so the server
		// entries are set again from the tree's current selection whenever the menu opens.
		fileMenu.addMenuListener(new MenuListener() {
			@Override
			public void menuHidden(MenuEvent event) {
			}

			@Override
			public void menuShown(MenuEvent event) {
				// The tree selection listener reads only the tree's current selection and ignores
				// the event's fields, so an empty Event is enough.
				tree.notifyListeners(SWT.Selection, new Event());
			}
		});

		MenuItem fileSaveItem = new MenuItem(fileMenu, SWT.PUSH);
		fileSaveItem.setText(Messages.getString("CSShell.MenuFileRegister"));
		fileSaveItem.setImage(ImageProducer.getImage(display, "res/server_add.png"));

		fileSaveItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// The wizard receives the tree root, tab folder and shared map so it can add the
				// new server to all three.
				AddNewServerWizard wiz = new AddNewServerWizard(thisConsole, shell, templates, serversTreeItem,
						tabFolder, serversMap);

				WizardDialog dlg = new WizardDialog(shell, wiz);
				dlg.open();
			}
		});

		itemUnregister = new MenuItem(fileMenu, SWT.PUSH);
		itemUnregister.setText(Messages.getString("CSShell.Unregister"));
		itemUnregister.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (currentTreeSelectedRegisteredServer != null) {
					new EventHandlerUnregister(thisConsole, currentTreeSelectedRegisteredServer, shell, display,
							serversMap).doAction(event.stateMask);
				}
			}
		});
		// Starts disabled; the tree selection listener enables it once a server row is selected.
		itemUnregister.setEnabled(false);

		itemEdit = new MenuItem(fileMenu, SWT.PUSH);
		itemEdit.setText(Messages.getString("CSShell.EditRegistration"));
		itemEdit.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (currentTreeSelectedRegisteredServer != null) {
					new EventHandlerEditRS(thisConsole, templates, currentTreeSelectedRegisteredServer, shell, display,
							serversTreeItem, tabFolder, serversMap).doAction(event.stateMask);
				}
			}
		});
		itemEdit.setEnabled(false);

		itemRestart = new MenuItem(fileMenu, SWT.PUSH);
		itemRestart.setText(Messages.getString("CSShell.RestartOSM"));
		itemRestart.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// The tree listener enables Restart for any selected server, connected or not, so
				// this check is what limits the action to connected servers.
				if (currentTreeSelectedRegisteredServer != null && currentTreeSelectedRegisteredServer.isConnected()) {
					new EventHandlerRestartOSM(currentTreeSelectedRegisteredServer, shell, display)
							.doAction(event.stateMask);
				}
			}
		});
		itemRestart.setEnabled(false);

		itemProperties = new MenuItem(fileMenu, SWT.PUSH);
		itemProperties.setText(Messages.getString("CSShell.Properties"));
		itemProperties.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (currentTreeSelectedRegisteredServer != null) {
					new EventHandlerProperties(currentTreeSelectedRegisteredServer, shell, display)
							.doAction(event.stateMask);
				}
			}
		});
		// Enabled only if OSM_Config.exe is present in the working directory.
		itemProperties.setEnabled(new File("OSM_Config.exe").exists());

		new MenuItem(fileMenu, SWT.SEPARATOR);

		MenuItem item = new MenuItem(fileMenu, SWT.PUSH);
		item.setText(Messages.getString("CSShell.MenuFileRefresh"));
		// The listener gets the console so it can rebuild the server list.
		item.addListener(SWT.Selection, new RefreshServersListener(this));
		item.setImage(ImageProducer.getImage(display, "res/reload.png"));

		item = new MenuItem(fileMenu, SWT.PUSH);
		item.setText(Messages.getString("CSShell.MenuFileSettings"));
		item.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				AppSettingsDialog dlg = new AppSettingsDialog(shell);
				// Settings are persisted only when the dialog's open returns true; the save writes
				// the server list too.
				if (dlg.open()) {
					saveServersMap();
				}
			}
		});

		MenuItem lang = new MenuItem(fileMenu, SWT.CASCADE);
		lang.setText(Messages.getString("CSShell.MenuFileLanguage"));
		lang.setImage(ImageProducer.getImage(display, "res/flag.png"));

		Menu submenuLang = new Menu(shell, SWT.DROP_DOWN);
		lang.setMenu(submenuLang);

		// SWT radio items send a Selection event to the item being deselected as well as to the
		// one being selected, so changeLocale checks getSelection before acting.
		final MenuItem enItem = new MenuItem(submenuLang, SWT.RADIO);
		enItem.setText(Messages.getString("CSShell.MenuFileLanguageEN"));
		enItem.setImage(ImageProducer.getImage(display, "res/flag_uk.png"));
		enItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				changeLocale(enItem, "en", "US");
			}
		});
		// The initial check mark follows the saved language; if it is none of the five codes
		// offered here, no item starts selected.
		if ("en".equals(settings.getLocaleLang())) {
			enItem.setSelection(true);
		}

		final MenuItem plItem = new MenuItem(submenuLang, SWT.RADIO);
		plItem.setText(Messages.getString("CSShell.MenuFileLanguagePL"));
		plItem.setImage(ImageProducer.getImage(display, "res/flag_pl.png"));
		plItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				changeLocale(plItem, "pl", "PL");
			}
		});
		if ("pl".equals(settings.getLocaleLang())) {
			plItem.setSelection(true);
		}

		final MenuItem trItem = new MenuItem(submenuLang, SWT.RADIO);
		trItem.setText(Messages.getString("CSShell.MenuFileLanguageTR"));
		trItem.setImage(ImageProducer.getImage(display, "res/flag_tr.png"));
		trItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				changeLocale(trItem, "tr", "TR");
			}
		});
		if ("tr".equals(settings.getLocaleLang())) {
			trItem.setSelection(true);
		}

		final MenuItem esItem = new MenuItem(submenuLang, SWT.RADIO);
		esItem.setText(Messages.getString("CSShell.MenuFileLanguageES"));
		esItem.setImage(ImageProducer.getImage(display, "res/flag_es.png"));
		esItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				changeLocale(esItem, "es", "ES");
			}
		});
		if ("es".equals(settings.getLocaleLang())) {
			esItem.setSelection(true);
		}

		final MenuItem ptItem = new MenuItem(submenuLang, SWT.RADIO);
		ptItem.setText(Messages.getString("CSShell.MenuFileLanguagePT"));
		ptItem.setImage(ImageProducer.getImage(display, "res/flag_pt.png"));
		ptItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				changeLocale(ptItem, "pt", "PT");
			}
		});
		if ("pt".equals(settings.getLocaleLang())) {
			ptItem.setSelection(true);
		}

		new MenuItem(fileMenu, SWT.SEPARATOR);

		MenuItem fileExitItem = new MenuItem(fileMenu, SWT.PUSH);
		fileExitItem.setText(Messages.getString("CSShell.MenuFileExit"));
		fileExitItem.setImage(ImageProducer.getImage(display, "res/exit.png"));
		fileExitItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Goes through the shell's Close listener, so the exit still asks for
				// confirmation.
				shell.close();
			}
		});
	}

	private void createDevicesMenuControls(Menu menuBar) {
		// Every entry in this menu forwards to currentRegisteredServer and does nothing while it
		// is null; the accelerators are Ctrl plus the letter.
		fileMenuHeaderDevices = new MenuItem(menuBar, SWT.CASCADE);
		fileMenuHeaderDevices.setText(Messages.getString("CSShell.MenuDevices"));

		Menu fileMenu = new Menu(shell, SWT.DROP_DOWN);
		fileMenuHeaderDevices.setMenu(fileMenu);

		MenuItem item = new MenuItem(fileMenu, SWT.PUSH);
		item.setText(Messages.getString("CSShell.MenuDevicesSettings"));
		item.setAccelerator(SWT.CTRL + 'S');
		item.setImage(ImageProducer.getImage(display, "res/conf_dev.png"));
		item.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (currentRegisteredServer != null) {
					currentRegisteredServer.toolBarViewSettings();
				}
			}
		});

		item = new MenuItem(fileMenu, SWT.PUSH);
		item.setText(Messages.getString("CSShell.MenuDevicesRefresh"));
		item.setAccelerator(SWT.CTRL + 'R');
		item.setImage(ImageProducer.getImage(display, "res/refresh_dev.png"));
		item.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (currentRegisteredServer != null) {
					currentRegisteredServer.toolBarRefresh();
				}
			}
		});

		item = new MenuItem(fileMenu, SWT.PUSH);
		item.setText(Messages.getString("CSShell.MenuDevicesAdd"));
		item.setAccelerator(SWT.CTRL + 'A');
		item.setImage(ImageProducer.getImage(display, "res/add_dev.png"));
		item.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (currentRegisteredServer != null) {
					currentRegisteredServer.toolBarAddDevice();
				}
			}
		});

		item = new MenuItem(fileMenu, SWT.PUSH);
		item.setText(Messages.getString("CSShell.MenuDevicesEdit"));
		item.setAccelerator(SWT.CTRL + 'E');
		item.setImage(ImageProducer.getImage(display, "res/edit_dev.png"));
		item.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (currentRegisteredServer != null) {
					currentRegisteredServer.toolBarEditDevice();
				}
			}
		});

		item = new MenuItem(fileMenu, SWT.PUSH);
		item.setText(Messages.getString("CSShell.MenuDevicesDelete"));
		item.setAccelerator(SWT.CTRL + 'D');
		item.setImage(ImageProducer.getImage(display, "res/delete_dev.png"));
		item.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (currentRegisteredServer != null) {
					currentRegisteredServer.toolBarDelDevice();
				}
			}
		});

		item = new MenuItem(fileMenu, SWT.PUSH);
		item.setText(Messages.getString("CSShell.MenuDevicesFind"));
		item.setAccelerator(SWT.CTRL + 'F');
		item.setImage(ImageProducer.getImage(display, "res/find_dev.png"));
		item.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (currentRegisteredServer != null) {
					currentRegisteredServer.toolBarFindDevice();
				}
			}
		});

		itemHistory = new MenuItem(fileMenu, SWT.PUSH);
		itemHistory.setText(Messages.getString("CSShell.MenuDevicesEvents"));
		itemHistory.setAccelerator(SWT.CTRL + 'H');
		itemHistory.setImage(ImageProducer.getImage(display, "res/show_db.png"));
		itemHistory.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// The enabled state of this item is only refreshed when the menu opens, so it can
				// be out of date when Ctrl+H is used. The database parameters are therefore
				// checked again here before the history is opened.
				DBParameters dbParams = currentRegisteredServer == null ? null : currentRegisteredServer.getDbParams();
				if (dbParams != null && dbParams.isCorrect()) {
					currentRegisteredServer.toolEventsHistory();
				}
			}
		});

		// Stays disabled until a server tab is selected or setDevicesActionsActive receives a
		// server.
		fileMenuHeaderDevices.setEnabled(false);

		fileMenu.addMenuListener(new MenuListener() {
			@Override
			public void menuHidden(MenuEvent event) {
			}

			@Override
			public void menuShown(MenuEvent event) {
				// Enables the history entry only for a current server whose database parameters
				// exist and report themselves correct.
				DBParameters dbParams = currentRegisteredServer == null ? null : currentRegisteredServer.getDbParams();
				itemHistory.setEnabled(dbParams != null && dbParams.isCorrect());
			}
		});
	}

	private void createSchemasMenuControls(Menu menuBar) {
		// Same pattern as the Devices menu, but with Alt accelerators; only
		// setSchemasActionsActive enables this header, and tab selection does not change it.
		fileMenuHeaderSchemas = new MenuItem(menuBar, SWT.CASCADE);
		fileMenuHeaderSchemas.setText(Messages.getString("CSShell.MenuSchemas"));

		Menu fileMenu = new Menu(shell, SWT.DROP_DOWN);
		fileMenuHeaderSchemas.setMenu(fileMenu);

		MenuItem item = new MenuItem(fileMenu, SWT.PUSH);
		item.setText(Messages.getString("CSShell.MenuSchemasRefresh"));
		item.setAccelerator(SWT.ALT + 'R');
		item.setImage(ImageProducer.getImage(display, "res/refresh_dev.png"));
		item.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (currentRegisteredServer != null) {
					currentRegisteredServer.performRefreshSchemas();
				}
			}
		});

		item = new MenuItem(fileMenu, SWT.PUSH);
		item.setText(Messages.getString("CSShell.MenuSchemasAdd"));
		item.setAccelerator(SWT.ALT + 'A');
		item.setImage(ImageProducer.getImage(display, "res/add_dev.png"));
		item.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (currentRegisteredServer != null) {
					currentRegisteredServer.performAddSchema();
				}
			}
		});

		item = new MenuItem(fileMenu, SWT.PUSH);
		item.setText(Messages.getString("CSShell.MenuSchemasEdit"));
		item.setAccelerator(SWT.ALT + 'E');
		item.setImage(ImageProducer.getImage(display, "res/edit_dev.png"));
		item.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (currentRegisteredServer != null) {
					currentRegisteredServer.performEditSchema();
				}
			}
		});

		item = new MenuItem(fileMenu, SWT.PUSH);
		item.setText(Messages.getString("CSShell.MenuSchemasDelete"));
		item.setAccelerator(SWT.ALT + 'D');
		item.setImage(ImageProducer.getImage(display, "res/delete_dev.png"));
		item.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (currentRegisteredServer != null) {
					currentRegisteredServer.performDeleteSchema();
				}
			}
		});

		// Disabled until setSchemasActionsActive is called with a server.
		fileMenuHeaderSchemas.setEnabled(false);
	}

	private void createToolsMenuControls(Menu menuBar) {
		MenuItem fileMenuHeader = new MenuItem(menuBar, SWT.CASCADE);
		fileMenuHeader.setText(Messages.getString("CSShell.MenuTools"));

		Menu fileMenu = new Menu(shell, SWT.DROP_DOWN);
		fileMenuHeader.setMenu(fileMenu);

		// Both tools open their own dialogs on the main shell and do not depend on the selected
		// server.
		MenuItem item = new MenuItem(fileMenu, SWT.PUSH);
		item.setText(Messages.getString("CSShell.MenuToolsOSMUpdate"));
		item.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				DDFirmwareUpdateDialog dialog = new DDFirmwareUpdateDialog(shell);
				dialog.open();
			}
		});

		item = new MenuItem(fileMenu, SWT.PUSH);
		item.setText(Messages.getString("CSShell.MenuToolsOSMBuffer"));
		item.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				OSMBufferReaderDialog dialog = new OSMBufferReaderDialog(shell);
				dialog.open();
			}
		});
	}

	private void createHelpMenuControls(Menu menuBar) {
		MenuItem fileMenuHeader = new MenuItem(menuBar, SWT.CASCADE);
		fileMenuHeader.setText(Messages.getString("CSShell.MenuHelp"));

		Menu fileMenu = new Menu(shell, SWT.DROP_DOWN);
		fileMenuHeader.setMenu(fileMenu);

		MenuItem item = new MenuItem(fileMenu, SWT.PUSH);
		item.setText(Messages.getString("CSShell.MenuHelpAbout"));
		item.setImage(ImageProducer.getImage(display, "res/console_min_16.png"));
		item.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				showAboutWindow();
			}
		});
	}

	private void showAboutWindow() {
		// Builds the about text from two message strings with the version from Settings.VERSION
		// between them.
		String message = Messages.getString("CSShell.AboutConsoleMessage1") + Settings.VERSION
				+ "\n\n"
				+ Messages.getString("CSShell.AboutConsoleMessage2");

		MessageDialog messageDialog = new MessageDialog(shell, Messages.getString("CSShell.AboutConsole"),
				ImageProducer.getImage(display, "res/console_min.png"), message,
				MessageDialog.INFORMATION, new String[] { Messages.getString("Common.OK") }, 0);
		messageDialog.open();
	}

	private void createSShell() {
		// The regex "\\{0}" matches the literal placeholder {0} in the localized title, which is
		// replaced with the version.
		shell.setText(Messages.getString("CSShell.WelcomeMessageTitle").replaceAll("\\{0}", Settings.VERSION));
		shell.setImage(ImageProducer.getImage(display, "res/console_min.png"));
		shell.setLayout(new GridLayout(1, false));

		// Vertical split: createContents adds the tree and tab pane on top, and createLogArea adds
		// the log area below.
		sashForm = new SashForm(shell, SWT.VERTICAL);
		sashForm.setLayout(new GridLayout(1, false));
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		sashForm.setLayoutData(gridData);

		// Every close request goes through this confirmation, including the Exit menu entry and
		// the window's close button.
		shell.addListener(SWT.Close, new Listener() {

			@Override
			public void handleEvent(Event event) {
				boolean haveActiveServers = false;
				for (RegisteredServerData rds : serversMap.values()) {
					RegisteredServer rs = rds.getRegisteredServer();
					if (rs != null) {
						if (rs.isConnected()) {
							haveActiveServers = true;
							break;
						}
					}
				}

				MessageDialog messageDialog = new MessageDialog(shell, Messages.getString("CSShell.CloseConsoleTitle"),
						ImageProducer.getImage(shell.getDisplay(), "res/exit.png"),
						Messages.getString("CSShell.CloseConsoleMessage"),
						MessageDialog.QUESTION, new String[] { Messages.getString("IDialogConstants.YesLabel"),
								Messages.getString("IDialogConstants.NoLabel"), },
						0);
				// Only button 0, Yes, accepts the close; then every server that has a
				// RegisteredServer gets closeAll(true). Any other result, including dismissing the
				// dialog without a button, sets doit to false and cancels the close.
				if (messageDialog.open() == 0) {
					event.doit = true;
					for (RegisteredServerData rsd : serversMap.values()) {
						if (rsd.getRegisteredServer() != null) {
							rsd.getRegisteredServer().closeAll(true);
						}
					}
				} else {
					event.doit = false;
				}
			}
		});

	}

	/**
	 * The first call creates the tray icon, whose click shows the shell again; later calls only
	 * hide the shell. With no system tray (getSystemTray returns null), nothing happens and the
	 * shell stays visible.
	 */
	private void hideToTray() {
		if (appTray != null) {
			shell.setVisible(false);
		} else {
			Image image = ImageProducer.getImage(display, "res/console_min.png");

			Tray tray = display.getSystemTray();
			if (tray != null) {
				appTray = new TrayItem(tray, SWT.NONE);
				appTray.setImage(image);
				appTray.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(Event event) {
						shell.setVisible(true);
					}
				});
				shell.setVisible(false);
			}
		}
	}

	private void createContents() {
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		GridLayout layout = new GridLayout(1, false);

		// Horizontal split with the tree on the left and the tab folder on the right; the weights
		// set at the end give the tree one fifth of the width.
		SashForm sashForm2 = new SashForm(sashForm, SWT.HORIZONTAL);
		sashForm2.setLayout(layout);
		sashForm2.setLayoutData(gridData);
		tree = new Tree(sashForm2, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		tabFolder = new CTabFolder(sashForm2, SWT.TOP);
		serversTreeItem = new TreeItem(tree, SWT.NONE);
		serversTreeItem.setText(Messages.getString("CSShell.TreeServers"));
		serversTreeItem.setImage(ImageProducer.getImage(display, "res/servers.png"));

		// Sorted by the data's natural ordering, because iteration order over the HashMap is
		// unspecified.
		ArrayList<RegisteredServerData> ar = new ArrayList<>(serversMap.values());
		Collections.sort(ar);
		for (RegisteredServerData rsd : ar) {
			// Links each server both ways: the data object holds the RegisteredServer, and the
			// server gets its tree row and the tab folder.
			RegisteredServer rs = new RegisteredServer(thisConsole, templates, rsd, shell, display);

			rsd.setRegisteredServer(rs);

			TreeItem itemLocal = new TreeItem(serversTreeItem, SWT.NONE);
			itemLocal.setText(rsd.getName());
			itemLocal.setImage(ImageProducer.getImage(display, "res/server_disc.png"));
			// The row's data is the connect handler for this server. The click, Enter, selection
			// and context-menu listeners all cast it to EventHandler to find the server, and the
			// root row carries no data.
			itemLocal.setData(new EventHandlerConnect(rs, shell, display));

			rs.setItem(itemLocal);
			rs.setTabFolder(tabFolder);
		}

		serversTreeItem.setExpanded(true);
		// Only a single selected child row picks a server; selecting the root row, several rows or
		// none clears it and disables the server entries.
		tree.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				currentTreeSelectedRegisteredServer = null;
				if (tree.getSelectionCount() == 1) {
					TreeItem titem = tree.getSelection()[0];
					if (titem.getParentItem() != null) {
						EventHandler eh = (EventHandler) titem.getData();
						currentTreeSelectedRegisteredServer = eh.getRegisteredServer();
					}
				}
				itemUnregister.setEnabled(currentTreeSelectedRegisteredServer != null);
				itemEdit.setEnabled(currentTreeSelectedRegisteredServer != null);
				itemProperties.setEnabled(
						currentTreeSelectedRegisteredServer != null && new File("OSM_Config.exe").exists());

				itemRestart.setEnabled(currentTreeSelectedRegisteredServer != null);
			}
		});
		tree.addListener(SWT.MenuDetect, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Point point = new Point(event.x, event.y);
				// MenuDetect reports display coordinates, so they are converted to tree
				// coordinates before the row lookup.
				TreeItem titem = tree.getItem(tree.toControl(point));
				if (titem != null) {
					Menu menu = new Menu(shell, SWT.POP_UP);

					// The popup is built fresh from the server's state at the time of the click. A
					// disconnected server gets Connect; a connected one gets the pause submenu,
					// Generate State Signal and Disconnect; both then get Unregister, Edit,
					// Restart and Properties.
					if (titem.getParentItem() != null) {
						EventHandler eh = (EventHandler) titem.getData();
						if (eh != null && eh instanceof EventHandlerConnect) {
							RegisteredServer registeredServer = eh.getRegisteredServer();
							if (registeredServer != null) {
								if (!registeredServer.isConnected()) {
									MenuItem item = new MenuItem(menu, SWT.PUSH);
									item.setText(Messages.getString("Common.Connect"));
									item.addListener(SWT.Selection,
											new EventHandlerConnect(registeredServer, shell, display));
								} else {
									if (registeredServer.canActAsAL()) {

									}
									MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
									menuItem.setText(Messages.getString("CSShell.EventsPausing"));
									Menu menu2 = new Menu(shell, SWT.DROP_DOWN);
									menuItem.setMenu(menu2);

									// The pause values are in seconds and match the labels: 60 is
									// one minute, 300 five minutes, 3600 one hour, 86400 one day.
									// The last entry passes 0 with false, where every timed entry
									// passes true.
									menuItem = new MenuItem(menu2, SWT.PUSH);
									menuItem.setText(Messages.getString("CSShell.EventsPausing1Minute"));
									menuItem.addListener(SWT.Selection,
											new EventHandlerPauseAL(registeredServer, shell, display, 60, true));

									menuItem = new MenuItem(menu2, SWT.PUSH);
									menuItem.setText(Messages.getString("CSShell.EventsPausing5Minutes"));
									menuItem.addListener(SWT.Selection,
											new EventHandlerPauseAL(registeredServer, shell, display, 300, true));

									menuItem = new MenuItem(menu2, SWT.PUSH);
									menuItem.setText(Messages.getString("CSShell.EventsPausing10Minutes"));
									menuItem.addListener(SWT.Selection,
											new EventHandlerPauseAL(registeredServer, shell, display, 600, true));

									menuItem = new MenuItem(menu2, SWT.PUSH);
									menuItem.setText(Messages.getString("CSShell.EventsPausing30Minutes"));
									menuItem.addListener(SWT.Selection,
											new EventHandlerPauseAL(registeredServer, shell, display, 1800, true));

									menuItem = new MenuItem(menu2, SWT.PUSH);
									menuItem.setText(Messages.getString("CSShell.EventsPausing1Hour"));
									menuItem.addListener(SWT.Selection,
											new EventHandlerPauseAL(registeredServer, shell, display, 3600, true));

									menuItem = new MenuItem(menu2, SWT.PUSH);
									menuItem.setText(Messages.getString("CSShell.EventsPausing6Hours"));
									menuItem.addListener(SWT.Selection,
											new EventHandlerPauseAL(registeredServer, shell, display, 21600, true));

									menuItem = new MenuItem(menu2, SWT.PUSH);
									menuItem.setText(Messages.getString("CSShell.EventsPausing12Hours"));
									menuItem.addListener(SWT.Selection,
											new EventHandlerPauseAL(registeredServer, shell, display, 43200, true));

									menuItem = new MenuItem(menu2, SWT.PUSH);
									menuItem.setText(Messages.getString("CSShell.EventsPausing1Day"));
									menuItem.addListener(SWT.Selection,
											new EventHandlerPauseAL(registeredServer, shell, display, 86400, true));

									menuItem = new MenuItem(menu2, SWT.PUSH);
									menuItem.setText(Messages.getString("CSShell.EventsPausingStart"));
									menuItem.addListener(SWT.Selection,
											new EventHandlerPauseAL(registeredServer, shell, display, 0, false));

									MenuItem item = new MenuItem(menu, SWT.PUSH);
									item.setText(Messages.getString("CSShell.GenerateStateSignal"));
									item.addListener(SWT.Selection,
											new EventHandlerGenerateStateSignal(registeredServer, shell, display));

									item = new MenuItem(menu, SWT.PUSH);
									item.setText(Messages.getString("Common.Disconnect"));
									item.addListener(SWT.Selection,
											new EventHandlerDisconnect(registeredServer, shell, display));
								}

								MenuItem item = new MenuItem(menu, SWT.PUSH);
								item.setText(Messages.getString("CSShell.Unregister"));
								item.addListener(SWT.Selection, new EventHandlerUnregister(thisConsole,
										registeredServer, shell, display, serversMap));
								// Unregistering is only enabled while the server is disconnected;
								// Restart below is enabled only while it is connected.
								item.setEnabled(!registeredServer.isConnected());

								item = new MenuItem(menu, SWT.PUSH);
								item.setText(Messages.getString("CSShell.EditRegistration"));
								item.addListener(SWT.Selection, new EventHandlerEditRS(thisConsole, templates,
										registeredServer, shell, display, serversTreeItem, tabFolder, serversMap));

								new MenuItem(menu, SWT.SEPARATOR);

								item = new MenuItem(menu, SWT.PUSH);
								item.setText(Messages.getString("CSShell.RestartOSM"));
								item.addListener(SWT.Selection,
										new EventHandlerRestartOSM(registeredServer, shell, display));
								item.setEnabled(registeredServer.isConnected());

								item = new MenuItem(menu, SWT.PUSH);
								item.setText(Messages.getString("CSShell.Properties"));
								item.addListener(SWT.Selection,
										new EventHandlerProperties(registeredServer, shell, display));
								// Properties needs the external config executable in the working
								// directory and a server without encryption enabled.
								item.setEnabled(
										new File("OSM_Config.exe").exists() && !registeredServer.isEncryptionEnabled());
							}
						}
					} else {

						// Right-clicking the root row offers only registering a new server and
						// refreshing the list.
						MenuItem item = new MenuItem(menu, SWT.PUSH);
						item.setText(Messages.getString("CSShell.RegisterNew"));
						item.setImage(ImageProducer.getImage(display, "res/server_add.png"));
						item.addListener(SWT.Selection, new Listener() {
							@Override
							public void handleEvent(Event event) {
								AddNewServerWizard wiz = new AddNewServerWizard(thisConsole, shell, templates,
										serversTreeItem, tabFolder, serversMap);

								WizardDialog dlg = new WizardDialog(shell, wiz);
								dlg.open();
							}
						});

						item = new MenuItem(menu, SWT.PUSH);
						item.setText(Messages.getString("CSShell.RefreshServerList"));
						item.addListener(SWT.Selection, new RefreshServersListener(thisConsole));
						item.setImage(ImageProducer.getImage(display, "res/reload.png"));
					}
					// The nested event loop keeps this listener running until the popup closes, so
					// the menu built for each right-click is disposed afterwards.
					menu.setLocation(event.x, event.y);
					menu.setVisible(true);
					while (!menu.isDisposed() && menu.isVisible()) {
						if (!display.readAndDispatch())
							display.sleep();
					}
					menu.dispose();
				}
			}
		});

		tree.addListener(SWT.MouseUp, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Only the left button counts. MouseUp coordinates are already relative to the
				// tree, and a click on a server row runs its stored handler directly.
				if (event.button == 1) {
					Point point = new Point(event.x, event.y);
					TreeItem treItem = tree.getItem(point);
					if (treItem != null) {
						if (treItem.getParentItem() != null) {
							EventHandler eventHandler = (EventHandler) treItem.getData();
							if (eventHandler != null) {
								eventHandler.handleEvent(event);
							}
						}
					}
				}
			}
		});
		tree.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(KeyEvent keyEvent) {

			}

			@Override
			public void keyReleased(KeyEvent keyEvent) {
				// Enter on a single selected server row runs the row's handler with the key's
				// modifier state; the root row is ignored.
				if (keyEvent.keyCode == SWT.CR && tree.getSelectionCount() == 1) {
					TreeItem treeItem = tree.getSelection()[0];
					if (treeItem != null) {
						if (treeItem.getParentItem() != null) {
							EventHandler eventHandler = (EventHandler) treeItem.getData();
							if (eventHandler != null) {
								eventHandler.doAction(keyEvent.stateMask);
							}
						}
					}
				}
			}
		});

		GridData gridData2 = new GridData();
		gridData2.horizontalAlignment = GridData.FILL;
		gridData2.verticalAlignment = GridData.FILL;
		gridData2.grabExcessHorizontalSpace = true;
		gridData2.grabExcessVerticalSpace = true;
		tabFolder.setBorderVisible(true);
		tabFolder.setLayoutData(gridData2);
		tabFolder.setTabHeight(23);
		tabFolder.setSimple(true);
		tabFolder.setUnselectedImageVisible(false);
		tabFolder.setUnselectedCloseVisible(false);

		// Selected tabs get a gradient between the two title colors changing at 50 percent, drawn
		// vertically because the last argument is true.
		tabFolder.setSelectionBackground(
				new Color[] { tabFolder.getDisplay().getSystemColor(SWT.COLOR_TITLE_BACKGROUND),
						tabFolder.getDisplay().getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT), },
				new int[] { 50 }, true);
		tabFolder.setSelectionForeground(tabFolder.getDisplay().getSystemColor(SWT.COLOR_TITLE_FOREGROUND));

		// The welcome tab is inserted at index 0, and the same index is selected at the end of
		// this method.
		int insertMark = 0;

		// SWT.CLOSE lets the user close the welcome tab.
		final CTabItem welcome = new CTabItem(tabFolder, SWT.CLOSE, insertMark);
		welcome.setText(Messages.getString("CSShell.Welcome"));
		welcome.setToolTipText(Messages.getString("CSShell.WelcomeMessage"));

		welcome.setImage(ImageProducer.getImage(shell.getDisplay(), "res/console_min_16.png"));

		GridData gridData3 = new GridData();
		gridData3.horizontalAlignment = GridData.FILL;
		gridData3.verticalAlignment = GridData.FILL;
		gridData3.grabExcessHorizontalSpace = true;
		gridData3.grabExcessVerticalSpace = true;
		final Composite inWelcome = new Composite(tabFolder, SWT.NONE);

		inWelcome.setLayout(new GridLayout(1, false));
		inWelcome.setLayoutData(gridData3);

		final Image imageBack = ImageProducer.getImage(display, "res/ebs_logo_small.png");

		// Fonts hold native resources that garbage collection does not free, so both are disposed
		// when the shell is disposed.
		FontData fontData1 = new FontData("Tahoma", 14, SWT.BOLD);
		final Font font1 = new Font(display, fontData1);

		FontData fontData2 = new FontData("Tahoma", 10, SWT.NORMAL);
		final Font font2 = new Font(display, fontData2);

		shell.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				font1.dispose();
				font2.dispose();
			}
		});

		inWelcome.setBackground(display.getSystemColor(SWT.COLOR_WHITE));

		// Redraws the welcome content on every paint of the composite.
		inWelcome.addListener(SWT.Paint, new Listener() {
			@Override
			public void handleEvent(Event event) {
				showWelcomeTab(event, inWelcome, imageBack, font1, font2);
			}
		});

		welcome.setControl(inWelcome);

		// Only tabs carrying "registeredServer" data select a server. The welcome tab and any other
		// tab clear currentRegisteredServer and disable the Devices menu; the Schemas header is not
		// updated here.
		tabFolder.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent selectionEvent) {
				widgetSelected(selectionEvent);
			}

			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				// Reset first, so a tab without "registeredServer" data leaves no server current.
				currentRegisteredServer = null;
				if (selectionEvent.item != null) {
					if (selectionEvent.item instanceof CTabItem) {
						CTabItem item = (CTabItem) selectionEvent.item;
						Object rs = item.getData("registeredServer");
						if (rs != null) {
							currentRegisteredServer = (RegisteredServer) rs;
						}
					}
				}
				fileMenuHeaderDevices.setEnabled(currentRegisteredServer != null);
			}

		});

		tabFolder.setSelection(insertMark);

		// Gives the tree and the tab folder a 1:4 split of the width.
		sashForm2.setWeights(new int[] { 1, 4 });
	}

	/**
	 * Draws the title and device list at fixed offsets: lines start at x 25, y 30, with a step of
	 * 15 pixels. For example, the supported-devices heading sits at 30 + 2 * 15 + 5 = 65, and the
	 * series names start at y 105, indented 100 pixels to x 125.
	 */
	private void showWelcomeTab(Event event, Composite inWelcome, final Image imageBack, Font font1, Font font2) {
		final int INITIAL_X = 25;
		final int INITIAL_Y = 30;
		final int INTERLINE = 15;
		final int INDENTATION = 100;
		Rectangle clientArea = inWelcome.getClientArea();
		Rectangle imageRectangle = imageBack.getBounds();
		int imageX = (clientArea.width - imageRectangle.width) / 2;
		if (imageX < 0) {
			imageX = 0;
		}
		int imageY = 3 * (clientArea.height - imageRectangle.height) / 4;
		if (imageY < 0) {
			imageY = 0;
		}
		// Places the logo in the bottom-right corner with a 20 pixel margin from both edges.
		event.gc.drawImage(imageBack, clientArea.width - imageBack.getBounds().width - 20,
				clientArea.height - imageBack.getBounds().height - 20);
		event.gc.setFont(font1);

		event.gc.drawText(Messages.getString("CSShell.WelcomeMessageTitle").replaceAll("\\{0}", Settings.VERSION),
				INITIAL_X, INITIAL_Y, true);
		event.gc.setFont(font2);

		event.gc.drawText(Messages.getString("CSShell.SupportedDevices"), INITIAL_X, INITIAL_Y + 2 * INTERLINE + 5,
				true);
		event.gc.drawText("Active Guard, Active Track", INITIAL_X, INITIAL_Y + 4 * INTERLINE, true);

		event.gc.drawText(Messages.getString("CSShell.DeviceSeries"), INITIAL_X, INITIAL_Y + 5 * INTERLINE, true);

		event.gc.drawText("CPX", INITIAL_X + INDENTATION, INITIAL_Y + 5 * INTERLINE, true);
		event.gc.drawText("LX", INITIAL_X + INDENTATION, INITIAL_Y + 6 * INTERLINE, true);
		event.gc.drawText("PX", INITIAL_X + INDENTATION, INITIAL_Y + 7 * INTERLINE, true);
		event.gc.drawText("EX", INITIAL_X + INDENTATION, INITIAL_Y + 8 * INTERLINE, true);

		event.gc.drawText("FPX10, RPX10", INITIAL_X, INITIAL_Y + 9 * INTERLINE, true);
		event.gc.drawText("GD30, GD30.2/GD30.3", INITIAL_X, INITIAL_Y + 10 * INTERLINE, true);
		event.gc.drawText("EC10, TC10", INITIAL_X, INITIAL_Y + 11 * INTERLINE, true);

		// Anchored near the bottom-right corner, 240 pixels from the right edge and 20 from the
		// bottom.
		event.gc.drawText("(C) Copyright 2006-2019 Northwind Systems", clientArea.width - 240, clientArea.height - 20,
				true);
	}

	private void createLogArea() {
		// Must run after createSShell, because it fills the lower pane of sashForm; the clipboard
		// is passed along for copying log text.
		LogDisplayer.createLogArea(sashForm, clipboard);
	}

	private void changeLocale(MenuItem item, String localeCode, String localeCountry) {
		String currentLocale = settings.getLocaleLang();
		// Acts only when the clicked item is now selected and its language differs from the saved
		// one, so the deselect event and re-picking the current language do nothing.
		if (item.getSelection() && !localeCode.equals(currentLocale)) {
			String[] buttons = { "OK" };
			MessageDialog messageDialog = new MessageDialog(shell,
					Messages.getString("CSShell.MenuFileLanguageSwitchTitle"),
					ImageProducer.getImage(display, "res/console_min.png"),
					Messages.getString("CSShell.MenuFileChangeLanguageText"), MessageDialog.INFORMATION, buttons, 0);

			int chosenButton = messageDialog.open();
			// Selecting Polish with OK stores country "PL" and language "pl" and saves the whole
			// config. The running window keeps its texts, and loadLocale applies the new locale at
			// the next start.
			if (chosenButton == 0) {
				settings.setLocaleCountry(localeCountry);
				settings.setLocaleLang(localeCode);

				saveServersMap();
			}

		}
	}

	/**
	 * Rebuilds a launch command from java.home, the current JVM's input arguments, its class path
	 * and this class's name. The command carries no program arguments. After starting it, the
	 * current JVM exits with status 0, even when starting the new process failed.
	 */
	private void restartApplication() {
		try {
			StringBuilder cmd = new StringBuilder();
			cmd.append(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java ");
			for (String jvmArg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
				cmd.append(jvmArg + " ");
			}
			cmd.append("-cp ").append(ManagementFactory.getRuntimeMXBean().getClassPath()).append(" ");
			cmd.append(Console.class.getName()).append(" ");
			Runtime.getRuntime().exec(cmd.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}

		System.exit(0);
	}
}
