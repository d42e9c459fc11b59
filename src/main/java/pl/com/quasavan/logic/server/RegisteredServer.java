/*
 * Keeps one registered server's settings and live connection, and builds and feeds its SWT tabs
 * for devices, schemas, the analyser and connectors. connect() opens two CommandClient channels:
 * cmdClient for commands and cmdClientQueryDevices for the device list. Each send stores that
 * client's getLastCMDSQ() in one of the *SQ fields while holding the client's lock. dispatch()
 * then routes every answer by client and sequence number to the matching handler, wizard or
 * dialog, and logs the rest. Device rows live in virtualListOfDevices, which a virtual table reads
 * through its SetData listener, while mapDev and the phone, XML, CID and SIA maps index the same
 * entries.
 */
package pl.com.quasavan.logic.server;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;

import pl.com.quasavan.custom.ECCommandDialog;
import pl.com.quasavan.custom.PGEDBExtension;
import pl.com.quasavan.logic.Authenticator;
import pl.com.quasavan.logic.ConnectorsChartData;
import pl.com.quasavan.logic.DBParameters;
import pl.com.quasavan.logic.DeviceId;
import pl.com.quasavan.logic.DeviceType;
import pl.com.quasavan.logic.DeviceViewSettings;
import pl.com.quasavan.logic.ImportExport;
import pl.com.quasavan.logic.Templates;
import pl.com.quasavan.logic.analyser.SimpleALThread;
import pl.com.quasavan.logic.command.CommandClient;
import pl.com.quasavan.logic.settings.DeviceViewSettingsPersist;
import pl.com.quasavan.tools.HexConverter;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.Console;
import pl.com.quasavan.visual.device.PXATCommandDialog;
import pl.com.quasavan.visual.device.lx.LXRemoteUpdateDialog;
import pl.com.quasavan.visual.device.lx.LXSendRS232CommandDialog;
import pl.com.quasavan.visual.device.lx.LXSpecialRemoteUpdateDialog;
import pl.com.quasavan.visual.device.lx.LXSpecialUpdateInfo;
import pl.com.quasavan.visual.device.status.DeviceStatusLogic;
import pl.com.quasavan.visual.dialogs.AuthenticationDialog;
import pl.com.quasavan.visual.dialogs.EnterUnlockFirmwareCodeDialog;
import pl.com.quasavan.visual.wizard.device.AddNewDeviceWizard;
import pl.com.quasavan.visual.wizard.schema.AddNewSchemaWizard;
import pl.obdafen.osm.console.CommandHandlerManager;
import java.util.Arrays;
import org.eclipse.swt.graphics.Rectangle;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;
import pl.com.quasavan.custom.Settings;
import pl.com.quasavan.logic.analyser.Displayer;
import pl.com.quasavan.logic.analyser.GPSALTread;
import pl.com.quasavan.logic.analyser.PGEAlThread;
import pl.com.quasavan.logic.settings.SearchType;
import pl.com.quasavan.logic.structures.Pair;
import pl.com.quasavan.tools.TimeConverter;
import pl.com.quasavan.visual.LogDisplayer;
import pl.com.quasavan.visual.device.ag.AGAnyCommandDialog;
import pl.com.quasavan.visual.device.ag.AGSettingsDialog;
import pl.com.quasavan.visual.device.gd.GDSettingsDialog;
import pl.com.quasavan.visual.device.lx.LXInputLocksDialog;
import pl.com.quasavan.visual.device.lx.LXSettingsDialog;
import pl.com.quasavan.visual.device.lx.LXSpecialRemoteUpdateChooserDialog;
import pl.com.quasavan.visual.device.px.PXSettingsDialog;
import pl.com.quasavan.visual.dialogs.AddNewDeviceDialog;
import pl.com.quasavan.visual.dialogs.DeviceViewSettingsDialog;
import pl.com.quasavan.visual.dialogs.EventsHistoryDialog;
import pl.com.quasavan.visual.dialogs.FindDeviceDialog;
import pl.com.quasavan.visual.dialogs.SMSSendDialog;
import pl.com.quasavan.visual.wizard.schema.AddNewSchemaDialog;
import pl.obdafen.osm.console.CommandHandler;
import pl.obdafen.osm.console.import_export.import_schema.wizard.ImportSchemaWizard;

/**
 * Central receiver for one server: dispatch() routes each SAX response by the client it came on
 * and by its sequence number (sq), compared against the SQ fields below.
 * <p>
 * JAXB root element. It also holds the schemas tab of one server: the tab, its toolbar, the schema
 * table and the commands sent through cmdClient.
 * <p>
 * JAXB can marshal this class as a root XML element.
 * <p>
 * Instance klasy przechowuje informacje o zarejestrowanym serwerze
 * <p>
 * Per-server state: the devices tab UI, lookup maps for the registered devices, and the command
 * connection.
 */
@XmlRootElement
public class RegisteredServer
{
/**
 * Maps serial number to description for every device row of the device-list answer. It is keyed by
 * serial alone, so rows of two types that share a serial share one entry, and the later row wins.
 * Nothing in this class clears it, so descriptions of removed devices stay.
 */
public  Map<String, String>	descMap	= new HashMap<String, String>();
/**
 * Replaced by an empty list before each LXRemoteUpdateDialog opens in lxRemoteUpdate. The rows
 * found in it once the dialog returns are queued again for another attempt, at most
 * REPEAT_FIRMWARE_UPDATE_COUNT times per row.
 */
public  ArrayList<TableItem>	newItems;
/**
 * Device type shared by every selected row, or UNK for an empty or mixed selection.
 * selectionChanged sets it and initSQ and createDeviceTab reset it. MenuKeeperByType, the context
 * menu and lxRemoteUpdate read it to choose type-specific actions.
 */
DeviceType		selectedType		= DeviceType.UNK;
	// informacje o aktualizacji specjalnej LX
public  LXSpecialUpdateInfo	lxSpecialUpdateInfo;
/**
 * Display given to the constructor; used for system colours, images, cursors and the asyncExec
 * calls made from non-UI callbacks.
 */
public  Display 		display;

private Thread 	settingsThread;
/**
 * createDeviceTab reads it to decide whether the SMS button and the memory-status and
 * send-firmware items exist at all. setShiftPressed changes it only while no devices tab is open,
 * so it matches the widgets actually built.
 */
private boolean	shiftPressed;	//true if Shift key pressed - show extended menu items


/**
 * Creates the PGEDBExtension on first use and returns the same one afterwards; synchronized so two
 * threads asking at once cannot each create one. setRegisteredServerData and initSQ close and drop
 * it, so the next call creates a new extension.
 */
public synchronized PGEDBExtension getPGEDbExtension()
{
	if( pgedbExtension == null )
		pgedbExtension = new PGEDBExtension(this); 
	return pgedbExtension;
}

	/**
	 * mapa obiektow devicesa do powiazywania z zapytaniem do serwera o liste
	 * urzadzen
	 */
private Map<DeviceId, VirtualTableEntry>	mapDev;						//key is a DeviceId
	/**
	 * mapa obiektow urzadzen odebranych w trakcie responsu listy
	 * urzadzen
	 */
private Map<DeviceId, VirtualTableEntry>	mapDevNew;					//new devices creations - as above


	/**
	 * liczniki urzadzen dla danego zrodla
	 */
private Map<String, Integer> mapConnectedCounters;
	/**
	 * mapa obiektow schemas do powiazywania z zapytaniem do serwera o liste
	 * schematow
	 */
public Map<String, TableItem> mapSchemas;
	/**
	 * mapa schematow odebranych w trakcie responsu listy
	 * schematow
	 */
private Map<String, TableItem> mapSchemasNew;

	/**
	 * mapa urzadzen po numerze telefonu
	 */
private Map<String, VirtualTableEntry>				mapDevByPhoneNo;
/**
 * Maps XML object name to its row. tableItemSet fills it only while the XML-name column exists and
 * never overwrites a key, so with duplicate names the first row registered keeps the key.
 * toolBarFindDevice looks names up here.
 */
private Map<String, VirtualTableEntry>				mapDevByXMLName;
/**
 * Same rule for CID names: filled only while the CID-name column is shown, first row wins,
 * searched by toolBarFindDevice with BY_CIDN.
 */
private Map<String, VirtualTableEntry>				mapDevByCIDName;
/**
 * Same rule for SIA names, searched with BY_SIAN; removeItem drops a key only while it still
 * points at the removed row.
 */
private Map<String, VirtualTableEntry>				mapDevBySIAName;

	/**
	 * liczba pozycji wirtualnej listy urzadzen
	 */
private int virtualListOfDevicesIndex;

/**
 * Backing array for the virtual devices table; only the first virtualListOfDevicesIndex slots are
 * live. Each entry's idx equals its slot, which sort and removeItem keep true, because the SetData
 * listener and toolBarFindDevice use it as the table row.
 */
private VirtualTableEntry virtualListOfDevices[];
/**
 * Allocates at least 10000 slots: a request for 0 gives 10000, one for 15000 gives 15000.
 */
private VirtualTableEntry[] createVirtualListOfDevices(int minSize)
{
	if( minSize < 10000 )
		minSize = 10000;
	return new VirtualTableEntry[minSize];
}
/**
 * Appends one entry and grows the array by half once the count reaches length - 1. Example: with
 * length 10000 and count 9999, it allocates 15000 slots, copies the 9999 live entries and stores
 * the new one at slot 9999.
 */
private void appendToVirtualTableListOfDevices(VirtualTableEntry vte)
{
	if( virtualListOfDevicesIndex >= virtualListOfDevices.length - 1 )
	{
		VirtualTableEntry[] tmp = createVirtualListOfDevices((virtualListOfDevices.length*3)/2);
		System.arraycopy(virtualListOfDevices, 0, tmp, 0, virtualListOfDevicesIndex);
		virtualListOfDevices = tmp;
	}
	virtualListOfDevices[virtualListOfDevicesIndex ++] = vte;
}

/**
 * Looks up a row by its exact phone column. The key is the whole column text, so a row whose phone
 * column lists several numbers is found only by that whole text. Returns null before the map
 * exists or when nothing matches.
 */
public VirtualTableEntry getDevByPhoneNum(String phone)
{
	if( mapDevByPhoneNo != null )
		if( mapDevByPhoneNo.containsKey(phone) )
			return mapDevByPhoneNo.get(phone);
	
	return null;
}


/**
 * Import/export helper that receives every answer carrying importExportSQ;
 * performExportSelectedSchemasToXml replaces it for each export.
 */
ImportExport impExp;
/**
 * Always this; lets the anonymous listeners below and the dialogs they open receive the server
 * object through a plain field.
 */
private RegisteredServer		 registeredServer;
/**
 * Settings templates handed to the LX, GD and AG settings dialogs.
 */
private Templates			 templates;
	//comunication shell
private Console			 cshell;
	/**
	 * ustawienia widoku urzadzen
	 */
private DeviceViewSettings 		 deviceViewSettings;


/**
 * Group names from the getListOfAvailableGroups answer, appended in order group1 to groupN;
 * connect() clears it before asking.
 */
public ArrayList<String> groupList;

private String addr;
private int port;
	/**
	 * nazwa bazy
	 */
	// *** CONFIGURATION DATA
	// nazwa zdefiniowana w kliencie
private String name;
private String alName;			//name for Analyser API
/**
 * Hex string decoded by getEncKey. A key that decodes to anything but 16, 24 or 32 bytes turns
 * encryption off.
 */
private String encryptionKey;
private String defCmdConnector;		//default connector name for commands
private int defCmdTimeout;	//default timeout for commands to server


/**
 * Port handed to the analyser thread; canActAsAL is true only when it is positive.
 */
private int analyserPort;
	/**
	 * zmienna, ktora wyznacza ilosc dodatkowo zadeklarowanych kolumn do
	 * virtualtableentry
	 */
private int additionalDeviceViewColumns = 0;


	/**
	 * tekst wskazujacy na stan polaczenia
	 */
private String  connectedInfo;
/**
 * True once connect() has opened both channels; disconnect() and cmd_client_disconnected clear it.
 */
private boolean connected;
/**
 * Set after a successful interactive login on cmdClient, while the authenticator repeats the
 * exchange on cmdClientQueryDevices. While it is set, dispatch feeds that channel's answers to the
 * authenticator and, once the login finishes authenticated, sends the device query again.
 */
private boolean isAuthQueryDevices = false;
	// flaga ustawiana na true na czas interaktywnego serwowania autentykacji
private boolean isAuthInprogress;

/**
 * Set by addConnectorData when any connector reports a state other than WORKING, and cleared by
 * sendRefreshInfo. connectorDataReady paints labelIn green only while it is still false.
 */
private boolean connStateFailure;
/**
 * Error message of whichever client failed to connect in connect(), read through getErrorMessage.
 */
private String  errorMsg;

	/**
	 * kanal polaczenia konfiguracyjnego
	 */
	// *** RUNTIME DATA
private CommandClient	 cmdClient;
	/**
	 * kanal polaczenia do zapytywania o liste wszystkich urzadzen
	 */
private CommandClient	 cmdClientQueryDevices;
private boolean 	 selected_ag_remote_update = false;			//only AG type devices, if true remote update of packet selected
/**
 * Schema of the device whose data deviceEditQueried received last. deviceEditSchemasQueried logs
 * only the schema entry whose trimmed name matches it, ignoring case.
 */
private String		 currentSchema;

/**
 * Analyser runnable started by startAL. disconnect and the disposal of the analyser tab stop and
 * clear it, so startAL creates a new one next time.
 */
private SimpleALThread analyserThread;

//GUI

	/*--------------------
	 *       Window
	 */
Shell shell; //nie private, potrzebne do parenta formek wywolywanych
/**
 * Folder that receives the devices, schemas, analyser and connectors tabs; while it is null,
 * queryDevices, querySchemas and queryConnectors build no tab.
 */
private CTabFolder tabFolder = null;

/**
 * Null or disposed means querySchemas must rebuild the schemas tab; the tab's dispose listener
 * sets it back to null.
 */
private CTabItem schemasTabItem 			= null;

private ToolBar   schemasToolbar;
/**
 * Export, delete and edit are enabled only while at least one schema row is selected.
 */
private ToolItem  exportSchemaToolbarItem;
private ToolItem  deleteSchemaToolbarItem;
private ToolItem  editSchemaToolbarItem;
	// schemas
private Table	  schemasTable;


/**
 * Null or disposed means queryDevices must rebuild the devices tab; sendQueryDevicesCommand sends
 * nothing while it is null.
 */
private CTabItem devicesTabItem = null;

	// devices
	// all devices for this server
Table allDevicesTable;

private ToolBar  devicesToolbar;
/**
 * Check item created selected. Its state switches deviceViewSettings on and off, and connect() and
 * queryDevices apply it again.
 */
private ToolItem autoRef; 


private ToolItem editDeviceToolbarItem;
private ToolItem deleteDeviceToolbarItem;

private ToolItem    itemConfig;
private ToolItem    itemVersion;
private ToolItem    itemCommands;
private ToolItem    itemCustom;
/**
 * Remote-update entry of the AG config drop-down. It is enabled for AT selections and for AG
 * selections whose every serial passes Settings.isAGProto2.
 */
private MenuItem    itemAGRemoteUpdate;
private ToolItem    itemDisc;
private ToolItem    itemEmpty;
/**
 * This and itemSendSoftToDevice exist only when createDeviceTab ran with Shift held. Otherwise
 * they stay null, and the code that uses them tests shiftPressed or null first.
 */
private ToolItem    itemMemoryStatus;	
private ToolItem    itemSendSoftToDevice;
/**
 * Last command accepted in the custom-command dialog, offered again the next time the dialog
 * opens.
 */
private String lastAGCustomCommand;

	/**
	 * Labels for various elements in tab pane
	 */
private Label      labelIn, labelOut;


/**
 * Status bar of the devices tab. Its text shows queue size, row count and per-source connection
 * counts, and its tooltip shows server version, times and licence.
 */
private Label      allDevicesLabel;

/**
 * Optional columns, each null while hidden. They are appended to the table in the order the user
 * enabled them, so code always asks allDevicesTable.indexOf for their model index rather than
 * assuming one.
 */
private TableColumn deviceAddressTableColumn;
private TableColumn deviceLastMessageTimeTableColumn;

private TableColumn deviceXmlNameTableColumn;
private TableColumn deviceCidNameTableColumn;
private TableColumn deviceCidLineTableColumn;
private TableColumn deviceSiaNameTableColumn;
private TableColumn deviceDtmfTableColumn;
private TableColumn deviceDescriptionTableColumn;
	// licencja GSM/SMSC
private Map<String, String> smsConnectors;

/**
 * Set only while the add/edit device dialog is open, so dispatch can forward add, edit and schema
 * answers to it; cleared when the dialog returns.
 */
private AddNewDeviceWizard addDeviceWizard;
/**
 * Same rule for the schema wizard: set while its dialog is open and cleared afterwards.
 */
private AddNewSchemaWizard addSchemaWizard;

	// EC command dialog displayed by user
private ECCommandDialog 	   ecCommandDialog;

/**
 * Created lazily by getPGEDbExtension; closed and cleared by setRegisteredServerData and initSQ.
 */
private PGEDBExtension 		   pgedbExtension;
	// watek odpowiedzialny za odswiezanie wykresow dla RegisteredItema
ConnectorsRefresher	   refresherThread;

/**
 * Unlike the other sequence numbers, this one comes from cmdClientQueryDevices. dispatch checks
 * the client as well, so an equal number on cmdClient is not taken for a device row.
 */
private int queryAllDevicesSQ;
/**
 * Set by sendCommandQuerySchemas; dispatch adds the schemaEntry answers with this number to the
 * schemas table.
 */
private int querySchemasSQ;
/**
 * Set only by sendCommandQueryConnectors. dispatch swallows the connectorsState answer with this
 * number instead of logging it.
 */
private int queryConnSQ;
/**
 * Set by queryServerLicense, which runs once the device list ends; its answer rebuilds the status
 * bar and tooltip.
 */
private int queryServerLicSQ;
private int queryStatusSQ;
private int sendATCommandSQ;
private int sendECCommandSQ;
/**
 * Shared by queryALBusy and setBusy. An answer on this number that is not isALBusy makes dispatch
 * ask isALBusy again, so the tree label follows a setBusy call.
 */
private int queryALBusySQ;
private int sendRS232DataCommandSQ;
private int queryALQueueSizeSQ;
private int queryServerStartupTimeSQ;	
private int queryServerCurrentTimeSQ;	
/**
 * Shared by add and edit, so both answers go to deviceAddedResp.
 */
private int addDeviceSQ;
private int addSchemaSQ;
/**
 * Shared by every import/export send, so only the latest request's answers reach impExp.
 */
private int importExportSQ;
	/**
	 * numer sekwencyjny poslanego zapytania o wersje
	 */
private int queryVersionSQ;
/**
 * Set by toolBarEditDevice for a known device. Its answer fills the wizard and triggers the schema
 * query stored in querySchemasBeforeAddDeviceSQ.
 */
private int queryBeforeAddDeviceSQ;
private int queryBeforeAddSchemaSQ;
private int querySchemasBeforeAddDeviceSQ;
/**
 * Holds only the latest remote-update send. Every such number also goes into
 * lxSpecialUpdateInfo.LXRemoteSQList, which the firmware-only route checks.
 */
private int lxRemoteUpdateSQ;
/**
 * Shared by sendInitAuthCommand, sendAuthCommand and restartOSMCommand. dispatch hands answers on
 * it to authDlg only while an interactive login is in progress.
 */
private int authSQ;
	/**
	 * numer sekwencyjny poslanego zapytania o liste dostepnych grup
	 */
private int queryALGroupsSQ;
/**
 * Shared by the firmware and configuration unlock sends, so either answer goes to unlockFrmDialog.
 */
private int tmpUnlockFirmwareSQ;

	// PX AT Visual Dialog displayed by user
PXATCommandDialog pxATCommandDialog;
/**
 * Set only while the RS232 dialog is open, so dispatch can forward answers carrying
 * sendRS232DataCommandSQ to it.
 */
private LXSendRS232CommandDialog sendRS232CommandDialog;
	/**
	 * Obiekt dialogu aktualizacji zdalnej
	 */
private LXRemoteUpdateDialog lxRemoteUpdateDlg;
/**
 * Created when lxRemoteUpdate runs in firmware-only mode. dispatch needs it non-null, together
 * with onlyFirmwareUpdateView, to route answers listed in LXRemoteSQList.
 */
private LXSpecialRemoteUpdateDialog lxSpecialRemoteUpdateDialog;
	/**
	 * Obiekt dialogu odblokowania FRM
	 */
public EnterUnlockFirmwareCodeDialog unlockFrmDialog;

private CTabItem ALTab = null;		// TAB for AL device, if needed

/**
 * Analyser output list; handed to analyserThread each time startAL selects the tab.
 */
private List alList;

/**
 * Pop-up entry whose text toggles between freeze and unfreeze to match analyserThread.isFrozen().
 */
private MenuItem                       	itemAlFreeze;

	// dane do wykresow
private ConnectorsChartData 	conData;

/**
 * Connectors tab. refresherThread runs while it exists, and its dispose listener stops that thread
 * and frees the chart data.
 */
private CTabItem ConnectorsTab;

	/**
	 * Composite containg chart
	 */
private Composite inConn;

/**
 * Column last sorted ascending, or -1 after a descending sort, so clicking the same header
 * alternates between ascending and descending.
 */
private int lastSchemasSortColumn;
	// parametry bazy danych
private DBParameters dbParams;

/**
 * Clipboard filled by the analyser list's selection listener; disposed by the shell's dispose
 * listener and by closeAll(true).
 */
private final Clipboard cb = new Clipboard( display );
/**
 * True only while showLxRemoteUpdate runs lxRemoteUpdate. It selects the special update dialog
 * there and enables the LXRemoteSQList route in dispatch.
 */
private boolean onlyFirmwareUpdateView = false;

/**
 * Same rule as lastSchemasSortColumn for the devices table; starts at -1, so the first click on
 * any header sorts ascending.
 */
private int lastSortColumn;
/**
 * Authenticator taken from the login dialog. It is kept so the query channel can run the same
 * login and dispatch can feed that channel's answers to it.
 */
private Authenticator authenticator;
private AuthenticationDialog authDlg; // visual login dialog

/**
 * Maps sequence numbers to the CommandHandlers registered by sendMessage. dispatch lets it handle
 * cmdClient answers first, and connect() closes all handlers before opening a new connection.
 */
private CommandHandlerManager commandHandlerManager = new CommandHandlerManager();

/**
 * Row background for devices connected through an SMSC connector; disposed with the shell.
 */
private Color	colorOrange;

	/**
	 * wersja serwera
	 */
private String serverVer;
	/**
	 * Variable containing connector state information
	 */
private String connectorsStateInfo;
	/**
	 * rozmiar kolejki
	 */
private String queueSize;
	/**
	 * ostatni czas restartu serwera
	 */
private String serverStartup;
	/**
	 * ostatni czas serwera
	 */
private String serverTime;
	/**
	 * zmienna wyznaczajaca tekst o stanie licencji
	 */
private String licenseInformation;
/**
 * Connector, phone and text of the last SMS sent, used to prefill the next SMS dialog.
 */
private String lastCon;
private String lastPhone;
private String lastMsg;


/**
 * Resize adapter added to the devices table. toolBarViewSettings calls it directly after changing
 * the columns; it only forwards to ControlAdapter.
 */
private ControlAdapter			controlAllDevices;
/**
 * Listener with empty methods added to every column; created once and reused when the devices tab
 * is rebuilt.
 */
private ControlListener			columnResizeListener;

/**
 * Status-dialog logic for one device. showStatusDialog starts a new one only while it is null, and
 * sendGetStatusCommand clears it when the status query cannot be sent.
 */
public DeviceStatusLogic		deviceStatusLogic;

/**
 * Wait cursor shown while a schema edit dialog is open; disposed with the shell or by
 * closeAll(true).
 */
private Cursor cursorWait = null;


/**
 * No-argument constructor, which JAXB needs for a class annotated with XmlRootElement. It leaves
 * the maps, settings and widget references null.
 */
public RegisteredServer()
{
}

/**
 * Order matters here. registeredServer must be set before DeviceViewSettings receives it, and
 * deviceViewSettings must exist before setRegisteredServerData calls setDeviceViewSettingsPersist
 * on it.
 */
public RegisteredServer(Console cshell, Templates templates, RegisteredServerData registeredServerData, Shell shell, Display display) {
	
	this.registeredServer		= this;
	this.cshell					= cshell;
	this.templates				    = templates;
	this.shell					    = shell;
	this.display				    = display;
	this.colorOrange			    = new Color(display, 255, 127, 0);
	this.settingsThread		   		= null;
	this.serverVer			    	= Messages.getString("RegisteredServer.ServerVerUnknown"); //$NON-NLS-1$
	this.queueSize				    = Messages.getString("RegisteredServer.QueueSizeUnknown");
	this.licenseInformation     	= Messages.getString("RegisteredServer.LicenseUnknown");
	this.connectedInfo		   		= ""; //$NON-NLS-1$
	this.serverStartup				= "";
	this.serverTime					= "";
	this.connectorsStateInfo 		= "";
	this.isAuthInprogress    		= false;

	this.lxSpecialUpdateInfo 		= new LXSpecialUpdateInfo();

	// Create a container for new schemas and devices objects
	this.newItems					= new ArrayList<TableItem>();

	this.deviceViewSettings 	= new DeviceViewSettings(registeredServer, registeredServerData.getDeviceViewSettingsPersist());
	this.dbParams               = registeredServerData.getDbParameters();

	// Copies address, port, names, key, analyser port and command defaults from the stored data;
	// dbParams is read again there.
	this.setRegisteredServerData(registeredServerData);

	this.ecCommandDialog    = null;
	this.lastAGCustomCommand= ""; //$NON-NLS-1$

	this.mapDev  			= new HashMap<DeviceId, VirtualTableEntry>();			// devices map
	this.mapDevNew  		= new HashMap<DeviceId, VirtualTableEntry>();			// new devices map
	this.mapConnectedCounters = new HashMap<String, Integer>();
	this.mapSchemas			= new HashMap<String, TableItem>();      
	this.mapSchemasNew		= new HashMap<String, TableItem>(); 

	this.mapDevByPhoneNo = new HashMap<String, VirtualTableEntry>();
	this.mapDevByXMLName = new HashMap<String, VirtualTableEntry>();
	this.mapDevByCIDName = new HashMap<String, VirtualTableEntry>();
	this.mapDevBySIAName = new HashMap<String, VirtualTableEntry>();

	this.lastSortColumn = -1;
	// Starts with 10000 empty slots, because createVirtualListOfDevices raises 0 to that floor,
	// and no live entries.
	this.virtualListOfDevices = createVirtualListOfDevices(0);
	this.virtualListOfDevicesIndex = 0;
	this.smsConnectors = new HashMap<String, String>();

	this.deviceDtmfTableColumn=null;
	this.deviceSiaNameTableColumn=null;
	this.deviceCidLineTableColumn=null;
	this.deviceCidNameTableColumn=null;
	this.deviceXmlNameTableColumn=null;
	this.deviceDescriptionTableColumn=null;
	this.deviceAddressTableColumn=null;
	this.deviceLastMessageTimeTableColumn=null;

	this.conData		= new ConnectorsChartData();	// Chart data for Connectors

	groupList = new ArrayList<String>();

	// Ties the Color, Clipboard and Cursor to the shell's lifetime. cursorWait is read only when
	// the shell is disposed, so creating it after this registration still gets it disposed.
	this.shell.addListener (SWT.Dispose, new Listener () {
		public void handleEvent (Event e) {
			colorOrange.dispose();				// dispose Color object together with the shell
			cb.dispose();
			if (cursorWait != null)
				cursorWait.dispose();
		}
	});

	cursorWait = new Cursor(this.registeredServer.display, SWT.CURSOR_WAIT);
}

/**
 * Applies edited server settings without reconnecting; connect() reads the new address, port and
 * key the next time it opens the channels. An open PGEDBExtension is closed, so getPGEDbExtension
 * builds a fresh one.
 */
public void setRegisteredServerData(RegisteredServerData registeredServerData)
{
	this.addr			= registeredServerData.getAddress();
	this.port			= registeredServerData.getPort();
	this.name			= registeredServerData.getName();
	this.alName			= registeredServerData.getAnalyserName();
	this.encryptionKey	= registeredServerData.getEncryptionKey();
	this.analyserPort	= registeredServerData.getAnalyserPort();
	this.defCmdConnector = registeredServerData.getDefaultCommandConnector();
	// fall back to 60 when no positive timeout is configured
	this.defCmdTimeout	= registeredServerData.getDefaultCommandTimeout() > 0 ? registeredServerData.getDefaultCommandTimeout() : 60;
	this.deviceViewSettings.setDeviceViewSettingsPersist(registeredServerData.getDeviceViewSettingsPersist());
	this.dbParams		= registeredServerData.getDbParameters();

	if( pgedbExtension != null )
	{
		PGEDBExtension _ext = pgedbExtension;
		pgedbExtension = null;
		_ext.close();
	}
}

public DeviceViewSettingsPersist getDvsp()
{
	return deviceViewSettings.getDeviceViewSettingsPersist();
}

public String getAddr()
{
	return this.addr;
}

public String getAlName()
{
	return this.alName;
}

public String getName()
{
	return this.name;
}

public int getPort()
{
	return this.port;
}

public boolean isConnected()
{
	return this.connected;
}

/**
 * Example: analyserPort 5000 gives true; 0 or a negative port gives false.
 */
public boolean canActAsAL()
{
	return analyserPort > 0;
}

public String getEncryptionKey()
{
	return this.encryptionKey;
}

public void setConnected(boolean connected)
{
	this.connected = connected;
}

/**
 * Zeroes every request sequence number, forgetting which requests were in flight. It also resets
 * the selected type to UNK and closes the PGE extension; connect() and disconnect() both call it.
 */
private void initSQ() {
	queryAllDevicesSQ          = 0;
	querySchemasSQ             = 0;		
	queryConnSQ		          = 0;			
	queryServerLicSQ           = 0;
	queryALBusySQ		          = 0;
	queryALQueueSizeSQ         = 0;
	queryServerStartupTimeSQ   = 0;
	queryServerCurrentTimeSQ   = 0;
	addDeviceSQ		          = 0;
	addSchemaSQ		          = 0;
	importExportSQ	          = 0;
	queryVersionSQ		      = 0;
	queryBeforeAddDeviceSQ	  = 0;
	queryBeforeAddSchemaSQ	  = 0;
	querySchemasBeforeAddDeviceSQ = 0;
	queryStatusSQ				  = 0;
	sendATCommandSQ		      = 0;
	sendECCommandSQ		   	  = 0;
	lxRemoteUpdateSQ		  = 0;
	tmpUnlockFirmwareSQ		  = 0;
	sendRS232DataCommandSQ    = 0;
	authSQ					  = 0;
	queryALGroupsSQ			  = 0;
	selectedType  = DeviceType.UNK;
	if( pgedbExtension != null )
	{
		PGEDBExtension _ext = pgedbExtension;
		pgedbExtension = null;
		_ext.close();
	}
}


/**
 * Decodes the hex key and accepts only 16, 24 or 32 bytes. Any other length, or no key at all,
 * gives null, which also means no encryption. Example: a key that decodes to 20 bytes returns
 * null.
 */
public byte[] getEncKey() {
	byte[] secretKey = ( encryptionKey != null ) ? HexConverter.hexToBin(encryptionKey) : null;

	// only 128, 192 and 256 bit keys are accepted
	if (secretKey != null)
		if (secretKey.length!=32 && secretKey.length!=24 && secretKey.length!=16)
			secretKey = null;

	return secretKey;
}

/**
 * True exactly when getEncKey returns a key of an accepted length.
 */
public boolean isEncryptionEnabled() {
	return getEncKey()!=null;
}

/**
 * setEnabled that tolerates null, for items that exist only in some tab states, such as the
 * Shift-only ones or any item before the devices tab is built. It does not check for disposal.
 */
static private void safeSetEnabled(ToolItem i, boolean v)
{
	if (i!=null)
		i.setEnabled(v);
}

/**
 * Closes any live connection and stale handlers and zeroes the sequence numbers, then opens
 * cmdClient and, only if that connected, cmdClientQueryDevices. With both up it asks for server
 * version, connector state and groups, unlocks the view settings and re-enables the widgets of an
 * existing tab. If either channel fails, both client fields are cleared and errorMsg keeps the
 * reason.
 */
public void connect( )
{	
	if( settingsThread != null ) {

		settingsThread = new Thread(deviceViewSettings);
		settingsThread.setDaemon(true);
		settingsThread.setName("fSettings");
		settingsThread.start();

		System.out.println("Thread started");
	}


	isAuthInprogress = false;

	// Reconnecting first drops the old pair of channels.
	if( connected )
		disconnect();

	// Handlers registered under the old connection's sequence numbers are closed, so none of them
	// can claim an answer on the new one.
	this.commandHandlerManager.closeAll();

	initSQ();	// reset query sequence numbers

	byte[] secretKey = getEncKey();

	this.cmdClient = new CommandClient( this.addr, this.port, this.alName, secretKey, this );

	if( cmdClient.isConnected() )
	{
		cmdClientQueryDevices = new CommandClient( this.addr, this.port, this.alName, secretKey, this );
		if ( cmdClientQueryDevices.isConnected() )
		{
			this.connected = true;

			// The lock spans getLastCMDSQ() and sendMessage(), as in every send of this class, so
			// no other thread's send can fall between reading the number and sending the request
			// it is stored for.
			synchronized(cmdClient) {
				queryVersionSQ = cmdClient.getLastCMDSQ();
				cmdClient.sendMessage(new String[] {"command"},new String[] {"getServerVersion"});
			}
			// Sent without recording queryConnSQ, so the connectorsState branch of dispatch does
			// not catch its answer.
			cmdClient.sendMessage(new String[] {"command"}, new String[] {"getConnectorsState"}); 
			
			// Cleared before the request, so the answer does not append to the groups of an
			// earlier connection.
			groupList.clear();
			
			synchronized(cmdClient) {
				queryALGroupsSQ = cmdClient.getLastCMDSQ();
				cmdClient.sendMessage( new String[] {"command"}, new String[] {"getListOfAvailableGroups"} );
			}
			
			deviceViewSettings.unlock();
			
			// Widgets of a devices tab built during an earlier connection are enabled again;
			// cmd_client_disconnected disabled them.
			if (devicesToolbar!=null && !devicesToolbar.isDisposed()) {
				devicesToolbar.setEnabled(true);
				deviceViewSettings.setActive(autoRef.getSelection());
			}
			
			if (allDevicesTable!=null && !allDevicesTable.isDisposed()) {
				allDevicesTable.setEnabled(true);
				
				safeSetEnabled(itemConfig,		selectedType.isCustomMenu());
				safeSetEnabled(itemVersion,		true);
				safeSetEnabled(itemCommands,	true); 
				safeSetEnabled(itemCustom,		selectedType.isCustomMenu());
				
				
				safeSetEnabled(editDeviceToolbarItem, true);
				safeSetEnabled(deleteDeviceToolbarItem, true);
				
				safeSetEnabled(itemDisc,		true);
				safeSetEnabled(itemEmpty,		true);
				
				// These items exist only if the tab was built with Shift held.
				if( shiftPressed )
				{
					safeSetEnabled(itemMemoryStatus,			true);
					safeSetEnabled(itemSendSoftToDevice,			true);
				}
				
				// Same rule as selectionChanged: an AT selection, or an AG selection whose every
				// serial passes isAGProto2.
				if (itemAGRemoteUpdate!=null)
					itemAGRemoteUpdate.setEnabled(
							(selectedType==DeviceType.AG && selected_ag_remote_update) || 
							 selectedType==DeviceType.AT);
	
			}	
			
			if (schemasToolbar!=null && !schemasToolbar.isDisposed())
				schemasToolbar.setEnabled(true);

			if (schemasTable!=null &&  !schemasTable.isDisposed()) 
				schemasTable.setEnabled(true);

		} else {
			// Only the query channel failed: its error is kept, the command channel is closed, and
			// both fields are cleared.
			errorMsg = cmdClientQueryDevices.getErrorMessage();
			// connection could not be opened
			cmdClient.disconnect();
			cmdClientQueryDevices = null;
			cmdClient = null;
		}
	} else {
		// The command channel failed, so no query channel was opened.
		errorMsg = cmdClient.getErrorMessage();
		// connection could not be opened
		cmdClient = null;
	}
}
/**
 * Zeroes the sequence numbers, closes both channels and stops the analyser, disposing its tab. The
 * client fields keep their closed objects, and the other widgets are left as they are.
 */
public void disconnect()
{
	initSQ(); // reset query sequence numbers
	if( cmdClient != null )
		this.cmdClient.disconnect();
	if( cmdClientQueryDevices != null )
		this.cmdClientQueryDevices.disconnect();
	if( analyserThread != null ) {
		analyserThread.stop();
	
		analyserThread = null;
		if (ALTab!=null) {	
			if (!ALTab.isDisposed())
				ALTab.dispose();
			ALTab = null;
		}
	}

	this.connected = false;	
}

/**
 * Callback from a CommandClient whose connection dropped; losing either channel closes the other.
 * Losing cmdClient greys out the tab widgets on the UI thread. Losing cmdClientQueryDevices tells
 * an open analyser that the connection is gone before cmdClient is closed.
 */
public void cmd_client_disconnected( CommandClient cc )
{
	this.connected = false;
	if( cc == cmdClient )
	{
		cmdClient.setConnected( false );
		this.cmdClientQueryDevices.disconnect();
		if( display != null && !display.isDisposed() ) {

			try{
				// asyncExec keeps the callback thread from waiting on the UI. asyncExec throws
				// once the display is disposed, so a disposal between the check and the call ends
				// in the empty catch.
				display.asyncExec(
						new Runnable()
						{
							public void run()
							{
								// The server's tree node loses its children and shows the
								// disconnected icon.
								if (item!=null && !item.isDisposed()) {
									item.removeAll();
									item.setImage( ImageProducer.getImage( display, "res/server_disc.png" ) );
								}

								if (devicesToolbar!=null && !devicesToolbar.isDisposed())
									devicesToolbar.setEnabled(false);

								if (allDevicesTable!=null && !allDevicesTable.isDisposed()) {
									allDevicesTable.setEnabled(false);

									itemVersion.setEnabled( false );
									itemConfig.setEnabled( false );
									itemCommands.setEnabled( false );
									itemCustom.setEnabled( false );
									itemDisc.setEnabled( false );
									itemEmpty.setEnabled( false );

									if( shiftPressed )
									{
										itemMemoryStatus.setEnabled(false);
										itemSendSoftToDevice.setEnabled(false);
									}

								}

								if (labelIn!=null && !labelIn.isDisposed())
									labelIn.setBackground( display.getSystemColor( SWT.COLOR_WIDGET_BACKGROUND ) );

								if (labelOut!=null && !labelOut.isDisposed())
									labelOut.setBackground( display.getSystemColor( SWT.COLOR_WIDGET_BACKGROUND ) );

								if (schemasToolbar!=null && !schemasToolbar.isDisposed())
									schemasToolbar.setEnabled(false);

								if (schemasTable!=null &&  !schemasTable.isDisposed()) 
									schemasTable.setEnabled(false);
							}
						}
				);
			} catch( Throwable t )
			{
			}
		}
	}
	else if( cc == cmdClientQueryDevices ) {
		cmdClientQueryDevices.setConnected(false);
		if( ALOpened() ) {
			analyserThread.notifyConnectionLost();
		}
		cmdClient.disconnect();
	}

}

public String getErrorMessage()
{
	return this.errorMsg;
}


	// Reference to node holding information in GUI tree.
private TreeItem item;
public TreeItem getItem() { return this.item; }


	public void setItem(TreeItem item) {
		this.item = item;
	}

	/**
	 * Must be set before queryDevices, querySchemas, startAL or queryConnectors, which all put
	 * their tabs into this folder.
	 */
	public void setTabFolder(CTabFolder tabFolder) {
		this.tabFolder = tabFolder;
	}

	/**
	 * Sorts the live slice of virtualListOfDevices by one column and rebuilds the lookup maps.
	 * Clicking a column already sorted ascending sorts it descending and sets lastSortColumn to
	 * -1, so a third click sorts ascending again. Example: three clicks on header 2 give
	 * ascending, descending, ascending. noChange forces the ascending path and skips
	 * selectionChanged.
	 */
	private void sort(int column, boolean noChange) {

		// With zero or one row there is nothing to reorder, and the maps are left as they are.
		if (allDevicesTable.getItemCount() <= 1) { return; }

		// tableItemSet never overwrites a key, so the maps are emptied first and rebuilt in the
		// new order.
		mapDev.clear();

		mapDevByPhoneNo.clear();

		mapDevByXMLName.clear();

		mapDevByCIDName.clear();

		mapDevBySIAName.clear();

		VirtualTableEntry[] data = virtualListOfDevices;

		if (lastSortColumn == column && !noChange) {

			allDevicesTable.setSortColumn(allDevicesTable.getColumn(column));
			allDevicesTable.setSortDirection(SWT.UP);

			lastSortColumn = -1;
			
			Arrays.sort(data, 0, virtualListOfDevicesIndex, new RowComparatorDesc(column));

		} else {

			allDevicesTable.setSortColumn(allDevicesTable.getColumn(column));
			allDevicesTable.setSortDirection(SWT.DOWN);

			lastSortColumn = column;
			
			Arrays.sort(data, 0, virtualListOfDevicesIndex, new RowComparatorAsc(column));
		}
		// Each entry's idx is reset to its new slot, because SetData and the find action select
		// rows by that index.
		for (int i = 0; i < virtualListOfDevicesIndex; i++) {
			data[i].setIdx(i);
			tableItemSet(data[i]);
		}
		// clearAll makes the virtual table ask for every row again through SetData.
		allDevicesTable.clearAll();
		
		if (!noChange) {

			selectionChanged();

		}

	}

	/**
	 * Sorts the schema rows by copying all cell texts into a matrix, sorting it and writing the
	 * texts back into the same TableItems, in reverse for a descending sort. Rows keep their items
	 * but change text, so mapSchemas is emptied and refilled by SchemaTableItemSet. Example: names
	 * B, C, A become A, B, C; the next click on that column gives C, B, A.
	 */
	private void sortSchemas(int column, boolean noChange) {

		// With zero or one row there is nothing to sort, and the map is kept.
		if (schemasTable.getItemCount() <= 1) { return; }

		mapSchemas.clear();

		TableItem[] items = schemasTable.getItems();

		String[][] data = new String[items.length][schemasTable.getColumnCount()];

		for (int i = 0; i < items.length; i++) {

			for (int j = 0; j < schemasTable.getColumnCount(); j++) {

				data[i][j] = items[i].getText(j);

			}

		}

		// The comparator always sorts ascending; a descending sort comes from writing the rows
		// back in reverse below.
		Arrays.sort(data, new RowSchemaComparator(column));

		if (lastSchemasSortColumn == column && !noChange) {

			schemasTable.setSortColumn(schemasTable.getColumn(column));
			schemasTable.setSortDirection(SWT.UP);

			for (int i = 0, j = data.length - 1; i < data.length; i++, j--) {

				items[i].setText(data[j]);

				SchemaTableItemSet(items[i]);

			}

			lastSchemasSortColumn = -1;

		} else {

			schemasTable.setSortColumn(schemasTable.getColumn(column));
			schemasTable.setSortDirection(SWT.DOWN);

			for (int i = 0; i < data.length; i++) {

				items[i].setText(data[i]);

				SchemaTableItemSet(items[i]);

			}

			lastSchemasSortColumn = column;

		}

	}

	/**
	 * Works out the type common to the selected rows and enables the toolbar to match. Example: AG
	 * and AG give AG; AG then LX gives UNK and stops the scan; no selection gives UNK.
	 * selected_ag_remote_update becomes false when any AG row's serial fails Settings.isAGProto2.
	 */
	private void selectionChanged() {

		TableItem[] items = allDevicesTable.getSelection();

		selected_ag_remote_update = true;

		DeviceType dt = DeviceType.UNK;

		DeviceType it_type;

		for (int i = 0; i < items.length; i++) {

			String item_type_str = items[i].getText(1);

			it_type = DeviceType.fromName(item_type_str);

			if (it_type == DeviceType.AG) {

				if (!Settings.isAGProto2(items[i].getText(0))) {

					selected_ag_remote_update = false;

				}

			}

			if (dt != DeviceType.UNK) {

				if (dt != it_type) {

					// mixed device types in the selection
					dt = DeviceType.UNK;

					break;

				}

			} else {

				dt = it_type;

			}

		}

		selectedType = dt;

		// With no common type every device command is disabled, while send-firmware stays enabled;
		// updateFirmwareInDevices offers a chooser when nothing is selected.
		if (selectedType == DeviceType.UNK) {

			itemCommands.setEnabled(false);

			itemCustom.setEnabled(false);

			editDeviceToolbarItem.setEnabled(false);

			deleteDeviceToolbarItem.setEnabled(false);

			itemConfig.setEnabled(false);
			itemVersion.setEnabled(false);

			itemDisc.setEnabled(false);
			itemEmpty.setEnabled(false);
			itemAGRemoteUpdate.setEnabled(false);
			
			if (shiftPressed) {

				itemMemoryStatus.setEnabled(false);
				itemSendSoftToDevice.setEnabled(true);

			}

		} else {

			if (editDeviceToolbarItem != null) {
				editDeviceToolbarItem.setEnabled(true);
			}
			
			if (deleteDeviceToolbarItem != null) {
				deleteDeviceToolbarItem.setEnabled(true);
			}
			
			if (itemConfig != null) {
				itemConfig.setEnabled(true);
			}
			
			if (itemAGRemoteUpdate != null) {
				itemAGRemoteUpdate.setEnabled((selectedType == DeviceType.AG && selected_ag_remote_update) || selectedType == DeviceType.AT);
			}
			
			if (itemVersion != null) {
				itemVersion.setEnabled(true);
			}
			
			if (itemCommands != null) {
				itemCommands.setEnabled(true);
			}
			
			// The custom command is not offered for PX selections; memoryStatusCommand likewise
			// skips PX rows.
			if (itemCustom != null) {
				itemCustom.setEnabled(selectedType != DeviceType.PX);
			}
			
			if (itemDisc != null) {
				itemDisc.setEnabled(true);
			}
			
			if (itemEmpty != null) {
				itemEmpty.setEnabled(true);
			}
			
			if (shiftPressed) {
				
				if (itemMemoryStatus != null) {
					itemMemoryStatus.setEnabled(selectedType != DeviceType.PX);
				}
				
				if (itemSendSoftToDevice != null) {
					itemSendSoftToDevice.setEnabled(true);
				}
				
			}

			// When no selected row counts as connected, the device commands are disabled again,
			// but edit and delete stay enabled.
			if (!isThereIsAnyConnectedDevice()) {

				if (itemConfig != null) {
					itemConfig.setEnabled(false);
				}
				
				if (itemAGRemoteUpdate != null) {
					itemAGRemoteUpdate.setEnabled(false);
				}

				if (itemVersion != null) {
					itemVersion.setEnabled(false);
				}

				if (itemCommands != null) {
					itemCommands.setEnabled(false);
				}
				
				if (itemCustom != null) {
					itemCustom.setEnabled(false);
				}
				
				if (itemDisc != null) {
					itemDisc.setEnabled(false);
				}
				
				if (itemEmpty != null) {
					itemEmpty.setEnabled(false);
				}

			}

		}

		if (itemEmpty != null) {
			
			// Repacks the command toolbar so its items fit their new state.
			itemEmpty.getParent().pack();
			
		}

	}

	/**
	 * A selected row counts as connected when its connect-time column or its phone column is
	 * non-empty. Returns false for an empty selection.
	 */
	private boolean isThereIsAnyConnectedDevice() {

		TableItem[] items = allDevicesTable.getSelection();

		for (int i = 0; i < items.length; i++) {

			if (items[i].getText(4).length() > 0 ||
				items[i].getText(2).length() > 0) {

				return true;

			}

		}

		return false;

	}

	/**
	 * Shows the devices tab, building it first if needed, and points the console's toolbar actions
	 * at this server. A freshly built tab only applies the auto-refresh state to
	 * deviceViewSettings, while an existing tab sends the device query at once. Queue size and
	 * server times are requested on every call.
	 */
	public void queryDevices() {

		boolean isTabJustCreated = false;

		if (devicesTabItem == null || devicesTabItem.isDisposed()) {

			devicesTabItem = null;

			if (tabFolder != null) {

				createDeviceTab();

				isTabJustCreated = true;

			}

		}

		if (devicesTabItem != null) {

			tabFolder.setSelection(devicesTabItem);

			cshell.setSchemasActionsActive(null);
			cshell.setDevicesActionsActive(this.registeredServer);

			if (isTabJustCreated) {

				deviceViewSettings.setActive(autoRef.getSelection());

			} else {

				sendQueryDevicesCommand();

			}

			queryALQueueSize();

			queryServerStartupTime();
			queryServerCurrentTime();

		}

	}

	/**
	 * Scales every column to its fixed weight relative to the current total width. The two scale
	 * factors cancel, so column i gets width * weight / totalCurrentWidth. Example: usable width
	 * 1000, current total 500 and weight 100 give 200. The fourteen weights cover the six base and
	 * eight optional columns.
	 */
	private void columnResize() {

		Rectangle area = allDevicesTable.getClientArea();

		int width = area.width - 2 * allDevicesTable.getBorderWidth() + 5;

		int[] widths = new int[] {100, 50, 200, 150, 250, 100, 100, 100, 50, 100, 75, 200, 170, 250};

		int scale = 200, allColumnsWidth = 0;

		for (int i = 0; i < allDevicesTable.getColumnCount(); i++) {

			allColumnsWidth += allDevicesTable.getColumn(i).getWidth();

		}

		for (int i = 0; i < allDevicesTable.getColumnCount(); i++) {

			allDevicesTable.getColumn(i).setWidth(scale * width * widths[i] / (scale * allColumnsWidth));

		}

		allDevicesTable.redraw();

	}

	/**
	 * Brings the optional columns in line with deviceViewSettings. It forgets disposed columns,
	 * creates wanted ones at the end of the table, disposes unwanted ones, and counts those shown
	 * into additionalDeviceViewColumns, which sizes new row arrays and selects queryDevicesFull.
	 * Finally a column order puts the six base columns first and the optional ones in a fixed
	 * sequence.
	 */
	private void createAddColumns(ControlListener cl) {

		additionalDeviceViewColumns = 0;

		// References to columns disposed with an earlier devices tab are dropped, so the columns
		// are created again in the new table.
		if (deviceXmlNameTableColumn != null && deviceXmlNameTableColumn.isDisposed()) { deviceXmlNameTableColumn = null; }
		if (deviceCidNameTableColumn != null && deviceCidNameTableColumn.isDisposed()) { deviceCidNameTableColumn = null; }
		if (deviceCidLineTableColumn != null && deviceCidLineTableColumn.isDisposed()) { deviceCidLineTableColumn = null; }
		if (deviceSiaNameTableColumn != null && deviceSiaNameTableColumn.isDisposed()) { deviceSiaNameTableColumn = null; }
		if (deviceDtmfTableColumn != null && deviceDtmfTableColumn.isDisposed()) { deviceDtmfTableColumn = null; }
		if (deviceDescriptionTableColumn != null && deviceDescriptionTableColumn.isDisposed()) { deviceDescriptionTableColumn = null; }
		if (deviceAddressTableColumn != null && deviceAddressTableColumn.isDisposed()) { deviceAddressTableColumn = null; }
		if (deviceLastMessageTimeTableColumn != null && deviceLastMessageTimeTableColumn.isDisposed()) { deviceLastMessageTimeTableColumn = null; }		

		if (deviceViewSettings.isBShowAddr()) {

			additionalDeviceViewColumns++;

			if (deviceAddressTableColumn == null) {

				deviceAddressTableColumn = new TableColumn(allDevicesTable, SWT.NONE);
				deviceAddressTableColumn.setText(Messages.getString("RegisteredServer.Address"));
				deviceAddressTableColumn.setToolTipText(Messages.getString("RegisteredServer.AddressTip"));
				deviceAddressTableColumn.setWidth(60);

				deviceAddressTableColumn.addListener(SWT.Selection, new Listener() {

					@Override
					public void handleEvent(Event e) {

						sort(allDevicesTable.indexOf(deviceAddressTableColumn), false);

					}

				});
				
				deviceAddressTableColumn.addControlListener(cl);

			}

		} else {

			if (deviceAddressTableColumn != null) {

				deviceAddressTableColumn.dispose();

				deviceAddressTableColumn = null;

			}

		}

		if (deviceViewSettings.isBShowLastMessageTime()) {

			additionalDeviceViewColumns++;

			if (deviceLastMessageTimeTableColumn == null) {

				deviceLastMessageTimeTableColumn = new TableColumn(allDevicesTable, SWT.NONE);
				deviceLastMessageTimeTableColumn.setText(Messages.getString("RegisteredServer.LastMessageTime"));
				deviceLastMessageTimeTableColumn.setToolTipText(Messages.getString("RegisteredServer.LastMessageTimeTip"));
				deviceLastMessageTimeTableColumn.setWidth(60);

				deviceLastMessageTimeTableColumn.addListener(SWT.Selection, new Listener() {

					@Override
					public void handleEvent(Event e) {

						sort(allDevicesTable.indexOf(deviceLastMessageTimeTableColumn), false);

					}

				});
				
				deviceLastMessageTimeTableColumn.addControlListener(cl);

			}

		} else {

			if (deviceLastMessageTimeTableColumn != null) {

				deviceLastMessageTimeTableColumn.dispose();

				deviceLastMessageTimeTableColumn = null;

			}

		}

		if (deviceViewSettings.isBShowXML()) {

			additionalDeviceViewColumns++;

			if (deviceXmlNameTableColumn == null) {

				deviceXmlNameTableColumn = new TableColumn(allDevicesTable, SWT.NONE);
				deviceXmlNameTableColumn.setText(Messages.getString("RegisteredServer.XML"));
				deviceXmlNameTableColumn.setToolTipText(Messages.getString("RegisteredServer.XMLTip"));
				deviceXmlNameTableColumn.setWidth(60);

				deviceXmlNameTableColumn.addListener(SWT.Selection, new Listener() {

					@Override
					public void handleEvent(Event e) {

						sort(allDevicesTable.indexOf(deviceXmlNameTableColumn), false);

					}

				});
				
				deviceXmlNameTableColumn.addControlListener(cl);
				
			}

		} else {

			if (deviceXmlNameTableColumn != null) {

				deviceXmlNameTableColumn.dispose();

				deviceXmlNameTableColumn = null;

			}

		}

		if (deviceViewSettings.isBShowCID()) {

			additionalDeviceViewColumns++;

			if (deviceCidNameTableColumn == null) {

				deviceCidNameTableColumn = new TableColumn(allDevicesTable, SWT.NONE);
				deviceCidNameTableColumn.setText(Messages.getString("RegisteredServer.CID"));
				deviceCidNameTableColumn.setToolTipText(Messages.getString("RegisteredServer.CIDTip"));
				deviceCidNameTableColumn.setWidth(60);

				deviceCidNameTableColumn.addListener(SWT.Selection, new Listener() {

					@Override
					public void handleEvent(Event e) {

						sort(allDevicesTable.indexOf(deviceCidNameTableColumn), false);

					}

				});
				
				deviceCidNameTableColumn.addControlListener(cl);

			}

		} else {

			if (deviceCidNameTableColumn != null) {

				deviceCidNameTableColumn.dispose();

				deviceCidNameTableColumn = null;

			}

		}

		if (deviceViewSettings.isBShowCIDLine()) {

			additionalDeviceViewColumns++;

			if (deviceCidLineTableColumn == null) {

				deviceCidLineTableColumn = new TableColumn(allDevicesTable, SWT.NONE);
				deviceCidLineTableColumn.setText(Messages.getString("RegisteredServer.CIDLine"));
				deviceCidLineTableColumn.setToolTipText(Messages.getString("RegisteredServer.CIDLineTip"));
				deviceCidLineTableColumn.setWidth(10);

				deviceCidLineTableColumn.addListener(SWT.Selection, new Listener() {

					@Override
					public void handleEvent(Event e) {

						sort(allDevicesTable.indexOf(deviceCidLineTableColumn), false);

					}

				});
				
				deviceCidLineTableColumn.addControlListener(cl);

			}

		} else {

			if (deviceCidLineTableColumn != null) {

				deviceCidLineTableColumn.dispose();

				deviceCidLineTableColumn = null;

			}

		}

		if (deviceViewSettings.isBShowSIA()) {

			additionalDeviceViewColumns++;

			if (deviceSiaNameTableColumn == null) {

				deviceSiaNameTableColumn = new TableColumn(allDevicesTable, SWT.NONE);
				deviceSiaNameTableColumn.setText(Messages.getString("RegisteredServer.SIA"));
				deviceSiaNameTableColumn.setToolTipText(Messages.getString("RegisteredServer.SIATip"));
				deviceSiaNameTableColumn.setWidth(60);

				deviceSiaNameTableColumn.addListener(SWT.Selection, new Listener() {

					@Override
					public void handleEvent(Event e) {

						sort(allDevicesTable.indexOf(deviceSiaNameTableColumn), false);

					}

				});
				
				deviceSiaNameTableColumn.addControlListener(cl);

			}

		} else {

			if (deviceSiaNameTableColumn != null) {

				deviceSiaNameTableColumn.dispose();

				deviceSiaNameTableColumn = null;

			}

		}

		if (deviceViewSettings.isBShowDTMF()) {

			additionalDeviceViewColumns++;

			if (deviceDtmfTableColumn == null) {

				deviceDtmfTableColumn = new TableColumn(allDevicesTable, SWT.NONE);
				deviceDtmfTableColumn.setText(Messages.getString("RegisteredServer.DTMF"));
				deviceDtmfTableColumn.setToolTipText(Messages.getString("RegisteredServer.DTMFTip"));
				deviceDtmfTableColumn.setWidth(60);

				deviceDtmfTableColumn.addListener(SWT.Selection, new Listener() {

					@Override
					public void handleEvent(Event e) {

						sort(allDevicesTable.indexOf(deviceDtmfTableColumn), false);

					}

				});
				
				deviceDtmfTableColumn.addControlListener(cl);

			}

		} else {

			if (deviceDtmfTableColumn != null) {

				deviceDtmfTableColumn.dispose();

				deviceDtmfTableColumn = null;

			}

		}

		if (deviceViewSettings.isBShowDesc()) {

			additionalDeviceViewColumns++;

			if (deviceDescriptionTableColumn == null) {

				deviceDescriptionTableColumn = new TableColumn(allDevicesTable, SWT.NONE);
				deviceDescriptionTableColumn.setText(Messages.getString("Common.Description"));
				deviceDescriptionTableColumn.setWidth(60);

				deviceDescriptionTableColumn.addListener(SWT.Selection, new Listener() {

					@Override
					public void handleEvent(Event e) {

						sort(allDevicesTable.indexOf(deviceDescriptionTableColumn), false);

					}

				});
				
				deviceDescriptionTableColumn.addControlListener(cl);

			}

		} else {

			if (deviceDescriptionTableColumn != null) {

				deviceDescriptionTableColumn.dispose();

				deviceDescriptionTableColumn = null;

			}

		}

		// base columns keep their positions, optional columns follow in a fixed order
		final int numColumns = 6;

		// The order maps display positions to model indices. Example: Description enabled earlier
		// has index 6 and Address enabled later has index 7; the order 0 to 5, then 7, then 6
		// still shows Address before Description.
		int[] order = new int[numColumns + additionalDeviceViewColumns];

		int i = 0;
		
		for (i = 0; i < numColumns; i++) {
			
			order[i] = i;
			
		}
		
		if (deviceAddressTableColumn != null) {
			order[i++] = allDevicesTable.indexOf(deviceAddressTableColumn);
		}

		if (deviceLastMessageTimeTableColumn != null) {
			order[i++] = allDevicesTable.indexOf(deviceLastMessageTimeTableColumn);
		}
		
		if (deviceXmlNameTableColumn != null) {
			order[i++] = allDevicesTable.indexOf(deviceXmlNameTableColumn);
		}

		if (deviceCidNameTableColumn != null) {
			order[i++] = allDevicesTable.indexOf(deviceCidNameTableColumn);
		}

		if (deviceCidLineTableColumn != null) {
			order[i++] = allDevicesTable.indexOf(deviceCidLineTableColumn);
		}

		if (deviceSiaNameTableColumn != null) {
			order[i++] = allDevicesTable.indexOf(deviceSiaNameTableColumn);
		}

		if (deviceDtmfTableColumn != null) {
			order[i++] = allDevicesTable.indexOf(deviceDtmfTableColumn);
		}

		if (deviceDescriptionTableColumn != null) {
			order[i++] = allDevicesTable.indexOf(deviceDescriptionTableColumn);
		}

		allDevicesTable.setColumnOrder(order);

	}


	/**
	 * Send the command to server.
	 * 
	 * @param cmd
	 *            - 1st parameter is a name, 2nd is a value, 3rd is a name, 4th
	 *            is a value etc.
	 **/
	public boolean sendMessage(CommandHandler cmdh, String... cmd) {
		// Sends name/value pairs given as one flat list, and registers cmdh under the request's
		// sequence number before sending, so dispatch lets it claim the answer even when it comes
		// back at once. Example: command, x, sn, 5 sends the names command and sn with the values
		// x and 5. cmd must hold an even number of strings.
		boolean bSend;
		synchronized (cmdClient) {
			int cmdSerNo = cmdClient.getLastCMDSQ();
			String[] cmdParams = new String[cmd.length / 2];
			String[] cmdValues = new String[cmd.length / 2];
			for (int i = 0, j = 0; i < cmd.length; j++) {
				cmdParams[j] = cmd[i];
				i++;
				cmdValues[j] = cmd[i];
				i++;
			}
			commandHandlerManager.register(cmdSerNo, cmdh);
			bSend = cmdClient.sendMessage(cmdParams, cmdValues);
		}
		return bSend;
	}

	/**
	 * Asks for every device with full data; the answers reach impExp through importExportSQ.
	 */
	public boolean sendCommandQueryDevicesImpExp() {
		boolean bSend;
		synchronized (cmdClient) {
			importExportSQ = cmdClient.getLastCMDSQ();
			bSend = cmdClient.sendMessage(new String[] { "command" }, new String[] { "queryDevicesFull" });
		}
		return bSend;
	}

	/**
	 * Same for schemas. It shares importExportSQ, so only the latest export request is routed.
	 */
	public boolean sendCommandQuerySchemasImpExp() {
		boolean bSend;
		synchronized (cmdClient) {
			importExportSQ = cmdClient.getLastCMDSQ();
			bSend = cmdClient.sendMessage(new String[] { "command" }, new String[] { "querySchemasFull" });
		}
		return bSend;
	}

	/**
	 * Builds the device-list request from the view filters, sends it on the query channel and
	 * returns whether it was sent; returns false when no devices tab exists. mapDevNew and the
	 * per-source counters are cleared first, because the answer refills them and its end marker
	 * removes devices that were not listed again.
	 */
	private boolean sendQueryDevicesCommand() {
		if (devicesTabItem != null) {
			mapDevNew.clear();
			mapConnectedCounters.clear();
			queryAllDevicesSQ = cmdClientQueryDevices.getLastCMDSQ();
			// Example: a type filter of LX and a serial filter, with no phone or schema filter,
			// give count 4, and the arrays hold command, type, sn, getUnknown and getKnown.
			int count = 2;// get unknown + get known
			if (deviceViewSettings.getDeviceType() != DeviceType.UNK) // all
																		// without
																		// device
																		// type
				count += 1;// type
			if (deviceViewSettings.getSerial().length() > 0) // any serial
				count += 1;// sn
			if (deviceViewSettings.getPhone().length() > 0) // any phone
				count += 1;// phone
			if (deviceViewSettings.getSchema().length() > 0) // any schema
				count += 1;// schema name
			String[] names = new String[1 + count];
			String[] values = new String[1 + count];
			names[0] = "command";
			// The full query is used while optional columns are shown, since their cells are
			// filled from the attributes of each answer row.
			if (additionalDeviceViewColumns <= 0)
				values[0] = "queryDevices";
			else
				values[0] = "queryDevicesFull";
			int counter = 1;
			if (deviceViewSettings.getDeviceType() != DeviceType.UNK) { // all
																		// without
																		// device
																		// type
				names[counter] = "type";
				values[counter] = deviceViewSettings.getDeviceType().getName();
				counter++;
			}
			if (deviceViewSettings.getSerial().length() > 0) { // any serial
				names[counter] = "sn";
				values[counter] = deviceViewSettings.getSerial();
				counter++;
			}
			if (deviceViewSettings.getPhone().length() > 0) { // any phone
				names[counter] = "phone";
				values[counter] = deviceViewSettings.getPhone();
				counter++;
			}
			if (deviceViewSettings.getSchema().length() > 0) { // any schema
				names[counter] = "schema";
				values[counter] = deviceViewSettings.getSchema();
				counter++;
			}
			// getUnknown and getKnown always come last; getKnown is the negation of the setting
			// that hides known devices.
			names[counter] = "getUnknown";
			values[counter] = String.valueOf(deviceViewSettings.isBShowUnknownDevices());
			counter++;
			names[counter] = "getKnown";
			values[counter] = String.valueOf(!deviceViewSettings.isBDontShowKnownDevices());
			boolean bSend = cmdClientQueryDevices.sendMessage(names, values);
			return bSend;
		}
		return false;
	}

	/**
	 * Opens the analyser tab. When the tab is missing it is built and one analyser thread is
	 * started; then the tab is selected and the list handed to the thread. The thread class
	 * follows Settings: PGE_SUPPORT first, then GPS_SUPPORT, otherwise the simple analyser.
	 */
	public void startAL() {
		if (ALTab == null || ALTab.isDisposed()) {
			GridData alGridData = new GridData();
			alGridData.horizontalAlignment = GridData.FILL;
			alGridData.verticalAlignment = GridData.FILL;
			alGridData.grabExcessHorizontalSpace = true;
			alGridData.grabExcessVerticalSpace = true;
			ALTab = new CTabItem(tabFolder, SWT.CLOSE);
			ALTab.setText(Messages.getString("RegisteredServer.SimpleAnalyzer"));
			ALTab.setToolTipText(Messages.getString("RegisteredServer.SimpleAnalyzerTip").replaceAll("\\{0}",
					getName()));
			ALTab.setImage(ImageProducer.getImage(shell.getDisplay(), "res/analiser.png"));
			Composite inAL = new Composite(tabFolder, SWT.NONE);
			inAL.setLayout(new GridLayout(1, false));
			alList = new org.eclipse.swt.widgets.List(inAL, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
			alList.setLayoutData(alGridData);
			// copy the selected lines to the clipboard
			alList.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					String[] selectedItems = alList.getSelection();
					StringBuilder outString = new StringBuilder();
					for (String it : selectedItems)
						outString.append(it).append("\n");
					TextTransfer textTransfer = TextTransfer.getInstance();
					cb.setContents(new Object[] { outString.toString() }, new Transfer[] { textTransfer });
				}
			});
			// Pop-up with freeze, copy, copy-data and clear entries.
			Menu popupMenu = new Menu(alList.getShell(), SWT.POP_UP);
			itemAlFreeze = new MenuItem(popupMenu, SWT.PUSH);
			itemAlFreeze.setText(Messages.getString("RegisteredServer.AnalyzerFreeze"));
			itemAlFreeze.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					handleAlFreezeUnfreeze();
				}

				public void widgetSelected(SelectionEvent event) {
					widgetDefaultSelected(event);
				}
			});
			MenuItem item = new MenuItem(popupMenu, SWT.PUSH);
			item.setText(Messages.getString("RegisteredServer.AnalyzerCopy"));
			item.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					handleCopyListenerFromAlList();
				}

				public void widgetSelected(SelectionEvent event) {
					widgetDefaultSelected(event);
				}
			});
			item = new MenuItem(popupMenu, SWT.PUSH);
			item.setText(Messages.getString("RegisteredServer.AnalyzerCopyData"));
			item.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					handleCopyDataListenerFromAlList();
				}

				public void widgetSelected(SelectionEvent event) {
					widgetDefaultSelected(event);
				}
			});
			item = new MenuItem(popupMenu, SWT.SEPARATOR);
			item = new MenuItem(popupMenu, SWT.PUSH);
			item.setText(Messages.getString("RegisteredServer.AnalyzerClear"));
			item.setImage(ImageProducer.getImage(shell.getDisplay(), "res/trash_can_16x16.png"));
			item.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					clearAnalyserArea();
				}

				public void widgetSelected(SelectionEvent event) {
					widgetDefaultSelected(event);
				}
			});
			// Ctrl+C copy, Ctrl+B freeze/unfreeze, Ctrl+Q copy data
			KeyListener kl = new KeyListener() {
				public void keyPressed(KeyEvent e) {
					// Every key press is consumed so the list's own key handling does not run; the
					// actions happen on key release.
					e.doit = false;
				}

				public void keyReleased(KeyEvent e) {
					if ((e.stateMask & SWT.CTRL) != 0) {
						if (e.keyCode == 'c' || e.keyCode == 'C') {
							handleCopyListenerFromAlList();
						} else if (e.keyCode == 'b' || e.keyCode == 'B') {
							handleAlFreezeUnfreeze();
						} else if (e.keyCode == 'q' || e.keyCode == 'Q') {
							handleCopyDataListenerFromAlList();
						}
					}
					e.doit = false;
				}
			};
			alList.addKeyListener(kl);
			inAL.addKeyListener(kl);
			alList.setMenu(popupMenu);
			ALTab.setControl(inAL);
			// Closing the tab stops the thread and clears the field, so a later startAL creates a
			// new one.
			ALTab.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					if (analyserThread != null) {
						analyserThread.stop();
						analyserThread = null;
					}
				}
			});
			if (analyserThread == null) {
				if (Settings.PGE_SUPPORT)
					analyserThread = new PGEAlThread(this, analyserPort);
				else if (Settings.GPS_SUPPORT)
					analyserThread = new GPSALTread(this, analyserPort);
				else
					analyserThread = new SimpleALThread(this, analyserPort);
				// Daemon thread named after the port, so it does not keep the program alive on
				// exit.
				Thread alThread = new Thread(analyserThread);
				alThread.setName("AL:" + analyserPort);
				alThread.setDaemon(true);
				alThread.start();
			}
		}
		// Runs on every call, so reopening an existing tab only selects it and reattaches the
		// list.
		if (ALTab != null && analyserThread != null) {
			tabFolder.setSelection(ALTab);
			cshell.setDevicesActionsActive(null);
			cshell.setSchemasActionsActive(null);
			analyserThread.setAnalyserList(alList);
			alList.forceFocus();
		}
	}

	/**
	 * Empties the list and restarts numbering at 1. rownum is static in Displayer, so every
	 * Displayer user restarts its numbering, not just this server.
	 */
	private void clearAnalyserArea() {
		alList.removeAll();
		Displayer.rownum = 1;
	}

	// ------------------------------------------------------------
	// Test command
	// ------------------------------------------------------------
	protected void sendCommandTest() {
		// Sends a resetDevice for type px, serial 2, with ttl 60, without recording a sequence
		// number.
		cmdClient.sendMessage(new String[] { "command", "type", "sn", "ttl" },
				new String[] { "resetDevice", "px", "2", "60" });
	}


	/**
	 * Dispatches the SAX2 attributes object received from server while it is knows that
	 * this response in related directly to this RegisteredServer instance.
	 */
	public void dispatch(final CommandClient client, final int sq, final Attributes attributes, String device) {
		
		// The command handler manager gets the first chance at every response of cmdClient, whose
		// sequence numbers its handlers are registered under. If it takes the response, only an
		// error description is logged and no branch below runs.
		if (client == cmdClient && commandHandlerManager.handle(sq, attributes)) {
			// A claimed answer is logged under the device only when it carries an errorCode.
			if (attributes.getValue("errorCode") != null) {
				LogDisplayer.addLog(device, sq, attributes.getValue("errorDesc"));
			}
			return;
		}

		// Device-list rows are recognized by channel, by the stored query number and by the
		// command name. Other answers on the query channel fall through to the block below.
		if (client == cmdClientQueryDevices && sq == queryAllDevicesSQ &&
			("deviceEntry".equals(attributes.getValue("command")) ||
			 "unknownDeviceEntry".equals(attributes.getValue("command")))) {
			String desc = "";
			if (attributes.getValue("description") != null) {
				desc = attributes.getValue("description");
			}
			String sn = attributes.getValue("sn");
			if (sn != null && desc != null)
				descMap.put(sn, desc);
			// The row is added or updated on the UI thread; a row with an empty type ends the
			// list.
			addDeviceToTableResponse(attributes);
			return;
		}
		
		// Remaining query-channel answers. errorCode 010 starts a login on this channel only while
		// an authenticator exists and the channel's login flag is set, and is otherwise dropped.
		// While that login runs, answers go to the authenticator; anything else is logged.
		if (client == cmdClientQueryDevices) {
			if ("010".equals(attributes.getValue("errorCode"))) {
			    if (authenticator != null && isAuthQueryDevices) {
			        handleAuth(cmdClientQueryDevices);
			    }

			} else if (isAuthQueryDevices && authenticator != null) {

			    authenticator.responseReceived(attributes);
			    if (authenticator.isFinished()) {
			        isAuthQueryDevices = false;
			        if (authenticator.isAuthenticated()) {
			            // The device query is sent again once authentication succeeds.
			            sendQueryDevicesCommand();
			        }
			    }
			}  else {
				unkResponse(attributes, device);
			}
			return;
		}

		// All other answers are routed by sequence number. The first matching branch wins, so the
		// order of these tests decides which handler gets an answer whose number is stored in more
		// than one field.
		if (sq == querySchemasSQ && "schemaEntry".equals(attributes.getValue("command"))) {
			addSchemaToTableResp(attributes);
		} else if (queryConnSQ == sq && "connectorsState".equals(attributes.getValue("command"))) {
			// connectors state response is ignored here
		} else if (sq == addDeviceSQ) {
			deviceAddedResp(attributes);
		} else if (sq == addSchemaSQ) {
			schemaAddedResp(attributes);
		} else if (sq == importExportSQ && impExp != null) {
			impExp.respReceived(attributes);
		} else if (queryVersionSQ == sq && "serverVersion".equals(attributes.getValue("command"))) {
    		serverVer = attributes.getValue("version");
		} else if (sq == queryServerLicSQ && "serverLicense".equals(attributes.getValue("command"))
				&& allDevicesLabel != null && !allDevicesLabel.isDisposed()) { // odpowiedź na polecenie pobrania informacji o liczbie licencji use'rów
			// Licence answer: the status bar and its tooltip are rebuilt on the UI thread, and
			// syncExec makes dispatch wait until that is done.
			if (allDevicesTable != null && !allDevicesTable.isDisposed())
				allDevicesTable.getDisplay().syncExec(new Runnable() {
					public void run() {
					    if (allDevicesTable == null || allDevicesTable.isDisposed())
					    	return;
					    String pxCount = "<>";
					    String agCount = "<>";
					    String clientID = "<>";
                        // A clientId that is 0 or absent shows as <>, and so do absent counts.
                        if (attributes.getValue("clientId") != null && !"0".equals(attributes.getValue("clientId")))
                            clientID = attributes.getValue("clientId");
                        if (attributes.getValue("agCount") != null)
                            agCount = attributes.getValue("agCount");
                        if (attributes.getValue("pxCount") != null)
                            pxCount = attributes.getValue("pxCount");
						
                        // The expiry text is used only when minutes left are present and neither
                        // clientId nor the minutes are 0. Example: clientId 12, agCount 5, pxCount
                        // 3 and licenseMinutesLeft 30 fill placeholders 0 to 3 with 12, 5, 3 and
                        // 30.
                        if (attributes.getValue("licenseMinutesLeft") != null &&
                            !"0".equals(attributes.getValue("clientId")) &&
                            !"0".equals(attributes.getValue("licenseMinutesLeft"))) {
                            licenseInformation = pl.com.quasavan.tools.Messages.getString("RegisteredServer.LicenseExpireMinutesLeft");
                            licenseInformation = licenseInformation.replaceAll("\\{0}", clientID);
                            licenseInformation = licenseInformation.replaceAll("\\{1}", agCount);
                            licenseInformation = licenseInformation.replaceAll("\\{2}", pxCount);
                            licenseInformation = licenseInformation.replaceAll("\\{3}", attributes.getValue("licenseMinutesLeft"));
						} else {
                            licenseInformation = pl.com.quasavan.tools.Messages.getString("RegisteredServer.LicenseNoExpire");
                            licenseInformation = licenseInformation.replaceAll("\\{0}", clientID);
                            licenseInformation = licenseInformation.replaceAll("\\{1}", agCount);
                            licenseInformation = licenseInformation.replaceAll("\\{2}", pxCount);
						}
                        
                        // Per-source counts from the last device list, each written as a space
                        // plus key=count, with three spaces between entries.
                        StringBuilder connected = new StringBuilder();
                        Iterator<String> it = mapConnectedCounters.keySet().iterator();
                        while (it.hasNext()) {
                            String key = it.next();
                            connected.append(" ").append(key)
                                .append("=")
                                .append(mapConnectedCounters.get(key));
                            if (it.hasNext())
                                connected.append("   ");
                        }
                        connectedInfo = connected.toString();
                        String msg = pl.com.quasavan.tools.Messages.getString("RegisteredServer.StatusBar");
                        msg = msg.replace("{0}", queueSize);
                        msg = msg.replace("{1}", String.valueOf(allDevicesTable.getItemCount()));
                        msg = msg.replace("{2}", connectedInfo);
                        // SWT labels treat & as a mnemonic marker, so each & is doubled to show
                        // literally.
                        msg = msg.replace("&", "&&");
                        allDevicesLabel.setText(msg);
                        // The v is dropped from the server version, so v2.3.1 becomes 2.3.1 and
                        // can be compared with the client version.
                        if (!serverVer.isEmpty() && serverVer.charAt(0) == 'v') {
                        	serverVer = serverVer.replace("v", "");
                        }
                        // The client version is compared after stripping everything but digits and
                        // dots; when they differ, the tooltip adds the mismatch notice.
                        if (!Settings.VERSION.replaceAll("[^\\d.]", "").equalsIgnoreCase(serverVer)) {
                            allDevicesLabel.setToolTipText(pl.com.quasavan.tools.Messages.getString("RegisteredServer.StatusBarTip")
                            	.replaceAll("\\{0}", TimeConverter.formatDisplayDate.format(new Date()))
                        		.replaceAll("\\{1}", serverVer)
								.replaceAll("\\{2}", serverStartup)
								.replaceAll("\\{3}", serverTime)
								.replaceAll("\\{4}", licenseInformation)
								+ "\n" + pl.com.quasavan.tools.Messages.getString("RegisteredServer.VersionsMismatch"));

                        } else {
                            allDevicesLabel.setToolTipText(pl.com.quasavan.tools.Messages.getString("RegisteredServer.StatusBarTip")
                            	.replaceAll("\\{0}", TimeConverter.formatDisplayDate.format(new Date()))
								.replaceAll("\\{1}", serverVer)
								.replaceAll("\\{2}", serverStartup)
								.replaceAll("\\{3}", serverTime)
								.replaceAll("\\{4}", licenseInformation));
                        }
					}
				});
		} else if (queryALBusySQ == sq) {
			// isALBusy answer: the tree label gets the paused suffix while the server reports
			// busy, and the plain name otherwise.
			if ("isALBusy".equals(attributes.getValue("command"))) {
				if (item != null && !item.isDisposed()) {
					if ("true".equals(attributes.getValue("isBusy"))) {
						item.getDisplay().syncExec(new Runnable() {
							@Override
							public void run() {
								if (item != null && !item.isDisposed()) {
									item.setText(name + " " + pl.com.quasavan.tools.Messages.getString("RegisteredServer.ALPaused"));
								}
							}
						});
					} else {
						item.getDisplay().syncExec(new Runnable() {
							@Override
							public void run() {
								if (item != null && !item.isDisposed()) {
									item.setText(name);
								}
							}
						});
					}
				}
			} else {
				// Any other answer on this number, such as the reply to setBusy, asks isALBusy
				// again so the label catches up.
				queryALBusy();
			}
			
			
		} else if (queryALQueueSizeSQ == sq) {
			if ("getALState".equals(attributes.getValue("command"))) {
				// Queue size gets a trailing * when the server reports more data in its buffer, so
				// 12 becomes 12*.
				queueSize = attributes.getValue("queueSize");
				if ("true".equalsIgnoreCase(attributes.getValue("moreDataInBuffer"))) {
					queueSize = queueSize + "*";
				}
				if (shell != null && !shell.isDisposed() && labelOut != null && !labelOut.isDisposed()) {
					// labelOut turns green for the state CONNECTED, compared ignoring case, and
					// red for any other state.
					if ("CONNECTED".equalsIgnoreCase(attributes.getValue("state"))) {
						shell.getDisplay().syncExec(new Runnable(){
							@Override
							public void run() {
								if (labelOut != null && !labelOut.isDisposed()) {
									labelOut.setBackground(display.getSystemColor(SWT.COLOR_GREEN));
								}
							}
						});
					} else {
						shell.getDisplay().syncExec(new Runnable(){
							@Override
							public void run() {
								if (labelOut != null && !labelOut.isDisposed()) {
									labelOut.setBackground(display.getSystemColor(SWT.COLOR_RED));
								}
							}
						});

					}
				}
			}
		} else if (queryServerStartupTimeSQ == sq) {
			if ("getStartupTime".equals(attributes.getValue("command"))) {
				// Stored as sent, or converted to local time when the view is set to show GMT as
				// local.
				serverStartup = attributes.getValue("time");
				if (serverStartup != null && deviceViewSettings.isBShowGMTAsLocal())
					serverStartup = TimeConverter.getLocalTimeFromGMT(serverStartup);
			}
			
		} else if (queryServerCurrentTimeSQ == sq) {
			if ("getCurrentTime".equals(attributes.getValue("command"))) {
				serverTime = attributes.getValue("time");
				if (serverTime != null && deviceViewSettings.isBShowGMTAsLocal())
					serverTime = TimeConverter.getLocalTimeFromGMT(serverTime);
			}
			
		} else if (querySchemasBeforeAddDeviceSQ == sq) {
			// Schema rows requested for the device wizard.
			deviceEditSchemasQueried(attributes, device);
		} else if (queryBeforeAddDeviceSQ == sq) {
			// Device data for the edit wizard. Each such answer also requests the schema list,
			// whose rows the branch above forwards to the wizard.
			deviceEditQueried(attributes);
			synchronized(cmdClient) {
				querySchemasBeforeAddDeviceSQ = cmdClient.getLastCMDSQ();
				cmdClient.sendMessage(new String[] {"command"}, new String[] {"querySchemas"});
			}
		} else if (queryBeforeAddSchemaSQ == sq) {
			schemaEditQueried(attributes);
		} else if (queryStatusSQ == sq && this.deviceStatusLogic != null) {
			// Taken only while a status dialog is running.
			getStatusWasNotSend(attributes);
		} else if (pxATCommandDialog != null && sendATCommandSQ == sq) {
			// syncExec runs the forward on the UI thread. The field is checked again there because
			// it is cleared when the dialog closes.
			pxATCommandDialog.getParent().getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					if (pxATCommandDialog != null)
						pxATCommandDialog.responseReceived(attributes);
				}
			});
		} else if (sendRS232CommandDialog != null && sendRS232DataCommandSQ == sq) {
			sendRS232CommandDialog.getParent().getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					if (sendRS232CommandDialog != null)
						sendRS232CommandDialog.responseReceived(attributes);
				}
			});
		} else if (lxRemoteUpdateDlg != null && lxRemoteUpdateSQ == sq) {
			lxRemoteUpdateDlg.getParent().getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					if (lxRemoteUpdateDlg != null && !lxRemoteUpdateDlg.getParent().isDisposed())
						lxRemoteUpdateDlg.responseReceived(attributes);
				}
			});
		} else if (lxSpecialRemoteUpdateDialog != null &&
				lxSpecialUpdateInfo.LXRemoteSQList.contains(sq) &&
				onlyFirmwareUpdateView) {
			// Each listed number is removed on its first answer, so a later answer with the same
			// number falls through. The answer is stored per device, keyed by the device string
			// without its first three characters, and flagged as received.
			lxSpecialUpdateInfo.LXRemoteSQList.remove(sq);
			if (!device.equalsIgnoreCase("")) {
				lxSpecialUpdateInfo.responseReceivedMap.put(device.substring(3), new AttributesImpl(attributes));
				lxSpecialUpdateInfo.isResponseReceivedMap.put(device.substring(3), true);
			} else {
				System.out.println("warning: device string empty");
			}
		} else if ("010".equals(attributes.getValue("errorCode"))) {
		    // errorCode 010 on the command channel starts the interactive login. Answers matched
		    // by an earlier branch never reach this test.
		    handleAuth(cmdClient);
		} else if (isAuthInprogress && authDlg != null && authSQ == sq) { // wykonuj poprzez dlg
			authDlg.getParent().getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					if (authDlg != null)
						authDlg.responseReceived(attributes);
				}
			});
		} else if (sq == queryALGroupsSQ && "getListOfAvailableGroups".equals(attributes.getValue("command"))) {
			// groupCount says how many groupN attributes follow; 2 reads group1 and group2.
			int groupCount = Integer.parseInt(attributes.getValue("groupCount"));
			for (int i = 0; i < groupCount; i++)
				groupList.add(attributes.getValue("group"+(i+1)));
		} else if (ecCommandDialog != null && sendECCommandSQ == sq) { // wykonaj poprzez edit dlg
    		ecCommandDialog.getParent().getDisplay().syncExec(new Runnable() {
			public void run() {
				if (ecCommandDialog != null)
					ecCommandDialog.responseReceived(attributes);
			}});
		}

		else if (sq == this.tmpUnlockFirmwareSQ)
			unlockFrmDialog.getParent().getDisplay().syncExec(new Runnable() {
		public void run() {
			if (unlockFrmDialog != null)
				unlockFrmDialog.responseReceived(attributes);
		}});
		
		else {
			// Fallback for answers no branch matched, which include the modem and version checks
			// of the special firmware update.
			boolean wasModemVersionSpecified = !lxSpecialUpdateInfo.FIRMWARE_MODEM_TO_UPDATE.equalsIgnoreCase("");
			// With a modem specified, its answer (CMD=AT+CGMR) goes to the modem step, which asks
			// DESC once the modem matches; the DESC answer, holding "v.", goes to the version step.
			String result = attributes.getValue("sendAnyCommandResult");
			boolean isModemAnswer = wasModemVersionSpecified && (result == null || !result.contains("v."));
			boolean makeUpdateCheckVersion = false;

			// An answer that is not a modem answer consumes the first version-check flag still
			// set, so each flag pays for exactly one answer. Example: flags false, true, true
			// clear the second flag and run the version handler once.
			for (int i = 0; !isModemAnswer && i < lxSpecialUpdateInfo.isUpdateCheckVersionEnableForThread.length; i++) {
				if (lxSpecialUpdateInfo.isUpdateCheckVersionEnableForThread[i] == true) {
					lxSpecialUpdateInfo.isUpdateCheckVersionEnableForThread[i] = false;
					makeUpdateCheckVersion = true;
					break;
				}
			}

			if (isModemAnswer) {
				updateFirmwareResponseWithSpecifiedModem(attributes, device, true);
			}
			if (makeUpdateCheckVersion) {
				updateFirmwareResponseWithSpecifiedFirmwareVersion(attributes, device);
			}
			
			// Every answer that reaches this branch is also logged, even after the update handlers
			// saw it.
			unkResponse(attributes, device);
		}

	}


	/**
	 * Dodaje pojedyncze urzadzenie do listy urzadzen
	 *
	 * @param attributes
	 *            atrybuty kodu XML
	 */
	private void addDeviceToTableResponse(final Attributes attributes) {
		// Adds or refreshes one device row, or ends the list, on the UI thread; syncExec makes
		// dispatch wait, so rows are applied in the order they arrive. Returns at once when the
		// devices tab is gone.
		if (allDevicesTable == null || allDevicesTable.isDisposed()) {
			return;
		}
		allDevicesTable.getDisplay().syncExec(new Runnable() {
			public void run() {
				if (allDevicesTable == null || allDevicesTable.isDisposed()) {
					return;
				}

				String src = attributes.getValue("src");
				if (src != null) {
					// Counts rows per connection source: a second row with src A raises A's count
					// to 2.
					Integer prev = 0;
					if (mapConnectedCounters.containsKey(src)) {
						prev = mapConnectedCounters.get(src);
						mapConnectedCounters.remove(src);
					}
					Integer r = prev + 1;
					mapConnectedCounters.put(src, r);
				}

				// An empty type attribute marks the end of the list.
				if (attributes.getValue("type").length() == 0) {
					// Devices that were not listed again are removed. removeItem reads the entry
					// from mapDev, so it must run before the iterator removes the key.
					Iterator<DeviceId> it = mapDev.keySet().iterator();
					while (it.hasNext()) {
						DeviceId deviceId = it.next();
						if (!mapDevNew.containsKey(deviceId)) {
							removeItem(deviceId);
							it.remove();
						}
					}

					StringBuilder connected = new StringBuilder();
					for (String key : mapConnectedCounters.keySet()) {
						if (connected.length() > 0) {
							connected.append("   ");
						}
						connected.append(" ").append(key).append("=").append(mapConnectedCounters.get(key));
					}
					connectedInfo = connected.toString();

					allDevicesLabel.setText(Messages.getString("RegisteredServer.StatusBar")
							.replace("{0}", queueSize).replace("{1}", String.valueOf(allDevicesTable.getItemCount()))
							.replace("{2}", connectedInfo).replace("&", "&&"));
					allDevicesLabel.setToolTipText(Messages.getString("RegisteredServer.StatusBarTip")
							.replaceAll("\\{0}", TimeConverter.formatDisplayDate.format(new Date()))
							.replaceAll("\\{1}", serverVer).replaceAll("\\{2}", serverStartup)
							.replaceAll("\\{3}", serverTime).replaceAll("\\{4}", licenseInformation));
					// The table learns the final row count here; while rows stream in, the count
					// only grows in steps of 200.
					if (virtualListOfDevicesIndex != allDevicesTable.getItemCount()) {
						allDevicesTable.setItemCount(virtualListOfDevicesIndex);
					}
					allDevicesTable.clearAll();
					// The end of the list chains the licence and analyser-busy queries and unlocks
					// the view settings.
					queryServerLicense();
					// ustawianie pytania o aktualny stan ALa
					queryALBusy();
					// odblokowanie ustawien po zaladowaniu calej listy
					deviceViewSettings.unlock();

				} else {
					// Rows are matched by the DeviceId built from type and serial. A new device
					// gets a row array sized for the six base columns plus the optional columns
					// shown now.
					VirtualTableEntry entry = mapDev.get((DeviceId.fromXmlElement(attributes)));
					boolean added = false;
					String[] columnValues = null;
					if (entry == null) {
						columnValues = new String[6 + additionalDeviceViewColumns];
						// The new entry's idx is its slot at the end of the list.
						entry = new VirtualTableEntry(virtualListOfDevicesIndex, columnValues);
						appendToVirtualTableListOfDevices(entry);
						added = true;
					} else {
						columnValues = entry.getValues();
					}
					// The previous phone is kept so its index entry can be dropped if the number
					// changed; it is null for a new row.
					String oldPhoneNum = columnValues[2];
					// add sn
					int i = 0;
					columnValues[i++] = attributes.getValue("sn");
					// add type
					columnValues[i++] = attributes.getValue("type");
					// add phone
					columnValues[i++] = attributes.getValue("phone") == null ? "" : attributes.getValue("phone");
					// add modem
					columnValues[i++] = attributes.getValue("src") == null ? "" : attributes.getValue("src");
					// add connectime
					columnValues[i++] = attributes.getValue("connectTime") == null ? ""
							: (deviceViewSettings.isBShowGMTAsLocal()
							? TimeConverter.getLocalTimeFromGMT(attributes.getValue("connectTime"))
							: attributes.getValue("connectTime"));
					// add schema
					columnValues[i++] = attributes.getValue("schema") == null ? "" : attributes.getValue("schema");

					if (deviceAddressTableColumn != null) {
						if (attributes.getValue("srcAddr") != null) {
							columnValues[allDevicesTable.indexOf(deviceAddressTableColumn)] = attributes
									.getValue("srcAddr");
						} else {
							columnValues[allDevicesTable.indexOf(deviceAddressTableColumn)] = "";
						}
					}
					if (deviceLastMessageTimeTableColumn != null) {
						if (attributes.getValue("lastMessageTime") != null) {
							columnValues[allDevicesTable.indexOf(deviceLastMessageTimeTableColumn)] = (deviceViewSettings
									.isBShowGMTAsLocal()
									? TimeConverter.getLocalTimeFromGMT(attributes.getValue("lastMessageTime"))
									: attributes.getValue("lastMessageTime"));
						} else {
							columnValues[allDevicesTable.indexOf(deviceLastMessageTimeTableColumn)] = "";
						}
					}
					if (deviceXmlNameTableColumn != null) {
						columnValues[allDevicesTable.indexOf(deviceXmlNameTableColumn)] = attributes
								.getValue("XMLObjectName") == null ? "" : attributes.getValue("XMLObjectName");
					}
					if (deviceCidNameTableColumn != null) {
						columnValues[allDevicesTable.indexOf(deviceCidNameTableColumn)] = attributes
								.getValue("CIDName") == null ? "" : attributes.getValue("CIDName");
					}
					if (deviceCidLineTableColumn != null) {
						columnValues[allDevicesTable.indexOf(deviceCidLineTableColumn)] = attributes
								.getValue("CIDLine") == null ? "" : attributes.getValue("CIDLine");
					}
					if (deviceSiaNameTableColumn != null) {
						columnValues[allDevicesTable.indexOf(deviceSiaNameTableColumn)] = attributes
								.getValue("SIAName") == null ? "" : attributes.getValue("SIAName");
					}
					if (deviceDtmfTableColumn != null) {
						columnValues[allDevicesTable.indexOf(deviceDtmfTableColumn)] = attributes
								.getValue("DataObjNum") == null ? "" : attributes.getValue("DataObjNum");
					}
					if (deviceDescriptionTableColumn != null) {
						columnValues[allDevicesTable.indexOf(deviceDescriptionTableColumn)] = attributes
								.getValue("description") == null ? ""
								: attributes.getValue("description").replaceAll("\r\n", " ");
					}

					// Only an old phone key that points at this row is removed, since the first
					// row registered under a number owns that key.
					if (oldPhoneNum != null && oldPhoneNum.trim().length() > 0
							&& !oldPhoneNum.equals(columnValues[2]) && mapDevByPhoneNo.containsKey(oldPhoneNum)
							&& mapDevByPhoneNo.get(oldPhoneNum) == entry) {
						mapDevByPhoneNo.remove(oldPhoneNum);
						// usuwany jest tylko wpis wskazujacy na ten sam obiekt
						// entry
					}

					// Registers the row in the lookup maps and in mapDevNew, which marks it as
					// listed in this round.
					tableItemSet(entry);
					// zwiekszaj liczbe item co 200 nowych entry
					if (added && virtualListOfDevicesIndex % 200 == 0) {
						// Example: with 399 rows the count is left alone; the 400th new row sets
						// it to 400.
						allDevicesTable.setItemCount(virtualListOfDevicesIndex);
					}
					// While rows stream in, the status bar shows the refreshing text with the
					// count so far.
					allDevicesLabel.setText(Messages.getString("RegisteredServer.StatusBarRefreshing")
							.replaceAll("\\{0}", queueSize).replaceAll("\\{1}", String.valueOf(virtualListOfDevicesIndex))
							.replaceAll("\\{2}", connectedInfo).replace("&", "&&"));
					allDevicesLabel.setToolTipText(Messages.getString("RegisteredServer.StatusBarTip")
							.replaceAll("\\{0}", TimeConverter.formatDisplayDate.format(new Date()))
							.replaceAll("\\{1}", serverVer).replaceAll("\\{2}", serverStartup)
							.replaceAll("\\{3}", serverTime).replaceAll("\\{4}", licenseInformation));

				}
			}
		});

	}

	/**
	 * Otwiera dialog podania kodu odblokowania firmware i po jego
	 * zatwierdzeniu uruchamia operacje zdalna
	 *
	 * @param type
	 *            typ urzadzenia
	 * @param serialNo
	 *            numer seryjny
	 * @param currentOperation
	 *            biezaca operacja
	 */
	public void handleTmpFirwareUnlock(final String type, final String serialNo, final int currentOperation) {
		// Opens the unlock-code dialog on the UI thread without blocking the caller. The dialog
		// stays in unlockFrmDialog so dispatch can route the unlock answer to it. When the dialog
		// returns true, the remote operation of the open update dialog starts again.
		shell.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				unlockFrmDialog = new EnterUnlockFirmwareCodeDialog(shell, registeredServer, type, serialNo,
						currentOperation);
				boolean open = unlockFrmDialog.open();
				if (open)
					lxRemoteUpdateDlg.startRemoteOperation(true);
			}
		});
	}

	/**
	 * Interaktywna autentykacja, ustawia tez flage authquerydevices
	 *
	 * @param cl
	 *            kanal polaczenia, dla ktorego wykonywana jest autentykacja
	 */
	private void handleAuth(final CommandClient cl) {
		// Runs at most one interactive login at a time: while isAuthInprogress is set, further 010
		// answers start nothing. The dialog opens on the UI thread; afterwards groups and the
		// server version are requested again, and on success the same authenticator starts the
		// login on the query channel. A failed login disconnects the server.
		if (!isAuthInprogress) {
			isAuthInprogress = true;
			shell.getDisplay().asyncExec(new Runnable() {
				public void run() {
					// w tym miejscu potrzebna autentykacja
					authDlg = new AuthenticationDialog(shell, registeredServer);
					boolean authenticated = authDlg.open(cl);
					if (!authenticated)
						disconnect();
					synchronized (cmdClient) {
						queryALGroupsSQ = cmdClient.getLastCMDSQ();
						cmdClient.sendMessage(new String[] { "command" },
								new String[] { "getListOfAvailableGroups" });
					}
					// Kept after the dialog closes; dispatch uses it for the query channel's
					// login.
					authenticator = authDlg.getAuthenticator();
					// authDlg is cleared before the flag drops, so dispatch no longer routes
					// authSQ answers to the closed dialog.
					authDlg = null;
					isAuthInprogress = false;
					if (authenticated) {
						authenticator.initAuth(cmdClientQueryDevices);
						isAuthQueryDevices = true;
					}
					synchronized (cmdClient) {
						queryVersionSQ = cmdClient.getLastCMDSQ();
						cmdClient.sendMessage(new String[] { "command" }, new String[] { "getServerVersion" });
					}

				}
			});
		}

	}

	/**
	 * Dodaje pojedynczy obiekt do listy schematow
	 *
	 * @param attributes
	 * 						atrybuty
	 */
	private void addSchemaToTableResp(final Attributes attributes) {
		// Adds or updates one schema row on the UI thread, finding it by name in mapSchemas. An
		// entry with an empty type ends the list and removes rows whose names are absent from
		// mapSchemasNew.
		if (schemasTable == null || schemasTable.isDisposed()) {
			return;
		}
		schemasTable.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				if (schemasTable == null || schemasTable.isDisposed())
					return;
				if (attributes.getValue("type").length() == 0) {
					Iterator<String> it = mapSchemas.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						if (!mapSchemasNew.containsKey(key)) {
							removeSchemasItem(mapSchemas, key);
							it.remove();
						}
					}
				} else {

					TableItem item = mapSchemas.get(attributes.getValue("name"));
					if (item == null) {
						item = new TableItem(schemasTable, SWT.NONE);

					}
					String desc = "";
					if (attributes.getValue("description") != null) {
						// Each carriage return becomes a space, so a CR LF pair leaves a space
						// before the line feed.
						desc = attributes.getValue("description").replaceAll("\r", " ");
					}
					// Column order is name, type, netTimeout1, netTimeout2, smsTimeout,
					// description, which editSchemaDialogOpen relies on when it reads the cells.
					item.setText(new String[] { attributes.getValue("name"), attributes.getValue("type"),
							attributes.getValue("netTimeout1"), attributes.getValue("netTimeout2"),
							attributes.getValue("smsTimeout"), desc });
					SchemaTableItemSet(item);
				}
			}

		});

	}

	/**
	 * Obsluguje odpowiedz serwera na sprawdzenie modemu przy aktualizacji
	 * firmware
	 * @param attributes atrybuty odpowiedzi
	 * @param device nazwa urzadzenia
	 * @param makeUpdateCheckVersion czy po udanym sprawdzeniu modemu sprawdzic wersje firmware
	 */
	private void updateFirmwareResponseWithSpecifiedModem(Attributes attributes, String device,
														  boolean makeUpdateCheckVersion) {
		// Handles the modem-check answer of the special firmware update. A result value containing
		// FIRMWARE_MODEM_TO_UPDATE marks the check successful and, with makeUpdateCheckVersion,
		// sends DESC to the device at the head of the queue. Any other result value rejects the
		// device and marks the log NOT UPDATABLE VERSION. SEND NO ACK or NOT SEND values also
		// reject. Answers without status or errorCode are ignored.
		if (attributes.getValue("status") != null || attributes.getValue("errorCode") != null) {
			StringBuilder response = new StringBuilder();
			response.append(Messages.getString("RegisteredServer.ServerResponseDefault"));
			boolean flag = false;
			for (int i = 0; i < attributes.getLength(); i++) {
				if (!"sq".equals(attributes.getQName(i))) {
					String value = attributes.getValue(i);
					response.append(" ").append(attributes.getQName(i)).append("='").append(value).append("'");
					if (attributes.getQName(i).equalsIgnoreCase("sendanycommandresult")) {
						if (value.contains(lxSpecialUpdateInfo.FIRMWARE_MODEM_TO_UPDATE)) {
							lxSpecialUpdateInfo.updateFirmwareModemCheckSuccessful = true;
							if (makeUpdateCheckVersion) {
								// peek leaves the entry queued; the next
								// makeSendLXRemoteUpdateQueryDevices call polls it.
								String[] info = lxSpecialUpdateInfo.deviceUpdateInfoList.peek();
								if (info != null)
									sendCustomMessage("DESC", info[1], info[0]);
							} else {
								makeSendLXRemoteUpdateQueryDevices(true);
							}
						} else {
							makeSendLXRemoteUpdateQueryDevices(false);
							flag = true;
						}
					} else if (value.equalsIgnoreCase("SEND NO ACK") || value.equalsIgnoreCase("NOT SEND")) {
						makeSendLXRemoteUpdateQueryDevices(false);
					}
				}
			}
			if (flag)
				response.append(" NOT UPDATABLE VERSION");
			try {
				// A non-numeric or absent sq is logged as -1 instead.
				LogDisplayer.addLog(name, Integer.parseInt(attributes.getValue("sq")), device + ";" + response.toString());
			} catch (Exception e) {
				LogDisplayer.addLog(name, -1L, device + ";" + response.toString());
			}
		}
	}

	/**
	 * Obsluguje odpowiedz serwera na sprawdzenie wersji firmware
	 * @param attr atrybuty
	 * @param device nazwa urzadzenia
	 */
	private void updateFirmwareResponseWithSpecifiedFirmwareVersion(Attributes attr, String device) {
		// Handles the DESC answer containing v. and resets the modem flag for the next device.
		// When a target version is set and the device already has it or a newer one, the device is
		// rejected and logged NOT UPDATABLE VERSION; otherwise the update proceeds. Example:
		// v.2.5.0 against target 2.4.9 is rejected; v.2.3.0 against 2.4.0 proceeds.
		if (attr.getValue("status") != null || attr.getValue("errorCode") != null) {
			StringBuilder response = new StringBuilder();
			response.append(Messages.getString("RegisteredServer.ServerResponseDefault"));
			boolean isVersionNotUpdateable = false;
			for (int i = 0; i < attr.getLength(); i++) {
				if (!"sq".equals(attr.getQName(i))) {
					String value = attr.getValue(i);
					response.append(" ").append(attr.getQName(i)).append("='").append(value).append("'");
					if (attr.getQName(i).equalsIgnoreCase("sendanycommandresult") && value.contains("v.")) {
						lxSpecialUpdateInfo.updateFirmwareModemCheckSuccessful = false;
						if (!lxSpecialUpdateInfo.FIRMWARE_VERSION_TO_UPDATE.equalsIgnoreCase("")
								&& compareFirmwareVersions(value, lxSpecialUpdateInfo.FIRMWARE_VERSION_TO_UPDATE)) {
							makeSendLXRemoteUpdateQueryDevices(false);
							isVersionNotUpdateable = true;
						} else
							makeSendLXRemoteUpdateQueryDevices(true);
					} else if (value.equalsIgnoreCase("SEND NO ACK") || value.equalsIgnoreCase("NOT SEND")) {
						makeSendLXRemoteUpdateQueryDevices(false);
					}
				}
			}
			if (isVersionNotUpdateable)
				response.append(" NOT UPDATABLE VERSION");
			try {
				LogDisplayer.addLog(name, Integer.parseInt(attr.getValue("sq")), device + ";" + response.toString());
			} catch (Exception e) {
				LogDisplayer.addLog(name, -1L, device + ";" + response.toString());
			}
		}
	}

	/**
	 * Ustawia decyzje dla oczekujacego watku aktualizacji i wysyla zapytanie
	 * dla nastepnego urzadzenia z kolejki
	 * @param proceed czy kontynuowac aktualizacje
	 */
	private void makeSendLXRemoteUpdateQueryDevices(Boolean proceed) {
		// Gives the decision to the longest-waiting update thread, then sends the device query for
		// the next queued device, whose entry holds the serial at 0 and the type at 1. With no
		// waiting thread, poll() returns null; the NullPointerException is caught and printed, and
		// no further query is sent.
		try {
			lxSpecialUpdateInfo.remoteThreadUpdateQueue.poll().getGoing = proceed;
			String[] info = lxSpecialUpdateInfo.deviceUpdateInfoList.poll();
			if (info != null) {
				sendLXRemoteUpdateQueryDevices(info[1], info[0]);
			}
		} catch (NullPointerException exception) {
			exception.printStackTrace();
		}
	}

	// zwraca true, gdy wersja z val1 jest nowsza lub rowna val2 albo nie da sie jej odczytac
	private boolean compareFirmwareVersions(String val1, String val2) {
		// Example: in ver v.2.10.3 the match is the text after the dot that follows v, giving
		// 2.10.3. Against 2.9.9 the first parts are equal and 10 is greater than 9, so the result
		// is true. Equal versions finish the loop and also return true.
		Pattern pattern = Pattern.compile("[v.](\\d+.\\d+.\\d+)");
		Matcher matcher = pattern.matcher(val1);
		if (matcher.find()) {
			String[] splitVal1 = matcher.group(1).split("\\.");
			String[] splitVal2 = val2.split("\\.");
			for (int i = 0; i < splitVal1.length; i++) {
				if (Integer.parseInt(splitVal1[i]) > Integer.parseInt(splitVal2[i]))
					return true;
				else if (Integer.parseInt(splitVal1[i]) < Integer.parseInt(splitVal2[i]))
					return false;
			}
		}
		return true;
	}


	/**
	 * Obsluga notyfikacji i odp. na komendy, dla ktorych nie ma osobnej obslugi
	 * 
	 * @param attr atrybuty XML-owskie
	 * @param device - urzadzenie, ktorego dotyczy odpowiedz
	 */
	private void unkResponse(Attributes attr, String device) {
		// standardowa odpowiedz serwera
		if ((attr.getValue("status") != null) || (attr.getValue("errorCode") != null)) {
			// Logs server answers that carry status or errorCode as name='value' pairs, leaving sq
			// out; other answers produce nothing. Values containing sn# are rewritten by
			// convertReceivedDeviceDescriptionToFullDescription, which also feeds a running status
			// dialog.
			StringBuilder response = new StringBuilder();
			response.append(Messages.getString("RegisteredServer.ServerResponseDefault"));
			for (int i = 0; i < attr.getLength(); i++) {
				if (!"sq".equals(attr.getQName(i))) {
					String value = attr.getValue(i);
					// sprawdz czy to opis urzadzenia
					if (deviceDescriptionResponse(value)) {
						value = convertReceivedDeviceDescriptionToFullDescription(value);
					}
					response.append(" ").append(attr.getQName(i)).append("='").append(value).append("'");
				}
			}

			try {
				LogDisplayer.addLog(name, Integer.parseInt(attr.getValue("sq")), device+";"+response.toString());
			} catch (Exception exception) {
				LogDisplayer.addLog(name, -1L, device+";"+response.toString());
			}
		}
	}

	/**
	 * Dokonuje formatowania opisu urządzenia do wersji bardziej przyjaznej dla
	 * uzytkownika, w postaci:
	 * Device: model | S/N: numer seryjny | Frm. Ver.: wersja firmware
	 *
	 * @param value - opis urzadzenia otrzymany w odp. serwera
	 */
	private String convertReceivedDeviceDescriptionToFullDescription(String value) {
		// Rewrites a space-separated description as Device, S/N and Frm. Ver. by token count. With
		// 4 tokens the firmware is token 1 and the serial token 3; with 5, tokens 2 and 4; with 6,
		// tokens 0 and 1 form the model, then tokens 3 and 5. Long.decode reads the serial.
		// Example: M1 a 1.0 SN# 0x0A gives model M1, firmware 1.0, serial 10. Other token counts
		// keep the text.
		StringBuilder deviceDescription = new StringBuilder();
		String[] values = value.split(" ");
		String deviceModel = values[0];
		String deviceSerialNumber = "";
		String firmwareVersion = "";
		boolean parseResponse = false;
		if (values.length == 5) {
			deviceSerialNumber = String.valueOf(Long.decode(values[4]));
			firmwareVersion = values[2];
			parseResponse = true;
		} else if (values.length == 6) {
			deviceModel = deviceModel + " " + values[1];
			deviceSerialNumber = String.valueOf(Long.decode(values[5]));
			firmwareVersion = values[3];
			parseResponse = true;
		} else if (values.length == 4) {
			deviceSerialNumber = String.valueOf(Long.decode(values[3]));
			firmwareVersion = values[1];
			parseResponse = true;
		}

		if (parseResponse) {
			deviceDescription.append("Device: ").append(deviceModel).append(" | S/N: ").append(deviceSerialNumber).append(" | Frm. Ver.: ").append(firmwareVersion);
		} else {
			deviceDescription = new StringBuilder(value);
		}

		// przekaz rozpoznanie urzadzenia do modułu statusu urzadzenia
		if (deviceStatusLogic != null && !deviceStatusLogic.isResponseReceived()) {
			// A status dialog still waiting gets model and firmware even when the text could not
			// be split; the model is then the first token and the firmware is empty.
			deviceStatusLogic.deviceDescriptionReceived(deviceModel, firmwareVersion);
		}

		return deviceDescription.toString();
	}

	/**
	 * @param value - wartosc która zostala zwrocona w odp. serwera
	 * @return true jak w wartosci znaleziono wskazniki na Opis urzadzenia
	 */
	private boolean deviceDescriptionResponse(String value) {
		// Case-insensitive, so SN#, sn# and Sn# all mark a description.
		return value.toLowerCase().contains("sn#");
	}

	/**
	 * Removes a device row from the virtual list and the name indexes but not from mapDev; callers
	 * remove the key themselves, and the key must be present. Later rows move up one slot and get
	 * their new idx. Example: with 5 rows, removing idx 1 moves rows 2, 3 and 4 to 1, 2 and 3;
	 * removing the last row only lowers the count.
	 */
	private void removeItem(DeviceId key) {
		VirtualTableEntry entry = mapDev.get(key);
		int index = entry.getIdx();
		if (index < virtualListOfDevicesIndex) {
			String[] columnValues = entry.getValues();

			// uaktualnienie indeksow map (np. po kluczu nr telefonu)
			if (columnValues[2].length() > 0) {
				mapDevByPhoneNo.remove(columnValues[2]);
			}

			if (deviceXmlNameTableColumn != null) {
				int idx = allDevicesTable.indexOf(deviceXmlNameTableColumn);
				if (mapDevByXMLName.get(columnValues[idx]) == entry) {
					mapDevByXMLName.remove(columnValues[idx]);
				}
			}
			if (deviceCidNameTableColumn != null) {
				int idx = allDevicesTable.indexOf(deviceCidNameTableColumn);
				if (mapDevByCIDName.get(columnValues[idx]) == entry) {
					mapDevByCIDName.remove(columnValues[idx]);
				}
			}
			if (deviceSiaNameTableColumn != null) {
				int idx = allDevicesTable.indexOf(deviceSiaNameTableColumn);
				if (mapDevBySIAName.get(columnValues[idx]) == entry) {
					mapDevBySIAName.remove(columnValues[idx]);
				}
			}
			// wyjecie z tabeli
			if (index != virtualListOfDevicesIndex - 1) {
				// The compacted list goes into a fresh array of the same length.
				VirtualTableEntry[] tmp = this.createVirtualListOfDevices(virtualListOfDevices.length);
				if (index == 0) {
					System.arraycopy(virtualListOfDevices, 1, tmp, 0, virtualListOfDevicesIndex - 1);
				} else {
					System.arraycopy(virtualListOfDevices, 0, tmp, 0, index);
					System.arraycopy(virtualListOfDevices, index + 1, tmp, index, virtualListOfDevicesIndex - 1 - index);
				}
				// Only shifted entries need a new idx; those before the removed slot keep theirs.
				for (int i = index; i < virtualListOfDevicesIndex - 1; i++) {
					tmp[i].setIdx(i);
				}
				virtualListOfDevices = tmp;
			}

			// korektuj wielkosc tabeli
			this.virtualListOfDevicesIndex = this.virtualListOfDevicesIndex - 1;
			// powiadom GUI o ilosci elementow
			allDevicesTable.setItemCount(this.virtualListOfDevicesIndex);
			// Every row is fetched again, because each row after the removed one now shows a
			// different entry.
			allDevicesTable.clearAll();
		}
	}

	/**
	 * Removes one schema row from the table; the map parameter is the schemas map given by the
	 * caller, which also removes the key itself. The schema toolbar is disabled when no row stays
	 * selected.
	 */
	private void removeSchemasItem(Map<String, TableItem> mapDev, String key) {
		TableItem item = mapDev.get(key);
		schemasTable.remove(schemasTable.indexOf(item));
		if (schemasTable.getSelectionCount() == 0) {
			this.disableSchemaTabItems();
		}
	}

	/**
	 * Registers a schema row under its name in mapSchemas and in mapSchemasNew, which marks it as
	 * listed in this round. An existing key is not replaced.
	 */
	private void SchemaTableItemSet(TableItem item) {
		if (mapSchemas.get(item.getText(0)) == null)
			mapSchemas.put(item.getText(0), item);
		if (mapSchemasNew.get(item.getText(0)) == null)
			mapSchemasNew.put(item.getText(0), item);
	}

	/**
	 * Registers a device row in mapDev, mapDevNew and the phone and name indexes, never replacing
	 * an existing key, so among duplicates the first row registered keeps the key. A row whose
	 * type and serial give no DeviceId is not indexed at all, and empty phone or name cells are
	 * skipped.
	 */
	private void tableItemSet(VirtualTableEntry entry) {

		String[] columnValues = entry.getValues();

		// uaktualnienie indeksow map
		DeviceId deviceId = null;
		deviceId = DeviceId.fromString(columnValues[1],columnValues[0]);

		if (deviceId == null) {
			return;
		}

		if (mapDev.get(deviceId) == null)
			mapDev.put(deviceId, entry);
		if (mapDevNew.get(deviceId) == null)
			mapDevNew.put(deviceId, entry);

		if (columnValues[2].length() > 0)
			if (mapDevByPhoneNo.get(columnValues[2]) == null)
				mapDevByPhoneNo.put(columnValues[2], entry);

		if (deviceXmlNameTableColumn != null) {
			int idx = allDevicesTable.indexOf(deviceXmlNameTableColumn);
			if (columnValues[idx].length() > 0) {
				if (mapDevByXMLName.get(columnValues[idx]) == null)
					mapDevByXMLName.put(columnValues[idx], entry);
			}
		}
		if (deviceCidNameTableColumn != null) {
			int idx = allDevicesTable.indexOf(deviceCidNameTableColumn);
			if (columnValues[idx].length() > 0) {
				if (mapDevByCIDName.get(columnValues[idx]) == null)
					mapDevByCIDName.put(columnValues[idx], entry);
			}
		}
		if (deviceSiaNameTableColumn != null) {
			int idx = allDevicesTable.indexOf(deviceSiaNameTableColumn);
			if (columnValues[idx].length() > 0) {
				if (mapDevBySIAName.get(columnValues[idx]) == null)
					mapDevBySIAName.put(columnValues[idx], entry);
			}
		}
	}

	/**
	 * Wywoluje dodawanie nowego urzadzenia (wysyla polecenie)
	 * 
	 * @param type - typ (model) urzadzenia (w wersji stringa)
	 * @param sn - numer fizyczny (SN) urzadzenia (w formie stringa)
	 * @param phone - numer telefonu podpietego do urzadzenia
	 * @param schema - nazwa schematu przypisanego do urzadzenia
	 * @param key - opcjonalny parametr definiujacy klucz do autoryzacji komendy od
	 *            strony urzadzenia
	 * @param SMSkey - opcjonalny parametr definiujacy klucz SMS urzadzenia
	 */
	public void sendCommandAddDevice(String type, String sn, String phone, String schema, String key, String SMSkey,
			String ac, String desc, String xmlname, String sianame, String sialine, String cidname, String cidline,
			String dtmf, String dtmf_obj) {

		// Sends addDevice with every field. When key, SMSkey or ac is null, both its name and its
		// value are null at the same position. addDeviceSQ routes the answer to deviceAddedResp
		// and, while the dialog is open, to the wizard.
		synchronized (cmdClient) {
			addDeviceSQ = cmdClient.getLastCMDSQ();
			cmdClient.sendMessage(
					new String[] { "command", "type", "sn", "phone", "schema", key != null ? "key" : null, SMSkey != null ? "SMSkey" : null, ac != null ? "ac" : null, "description", "XMLObjectName", "SIAName", "SIALine", "CIDName", "CIDLine", "DataDecode", "DataObjNum" },
					new String[] { "addDevice", type, sn, phone, schema, key, SMSkey, ac, desc, xmlname, sianame, sialine, cidname, cidline, dtmf, dtmf_obj },
					false);
		}
		LogDisplayer.addLog(name, addDeviceSQ, Messages.getString("RegisteredServer.AddDeviceLog").replaceAll("\\{0}", type).replaceAll("\\{1}", sn));
	}

	/**
	 * Same as sendCommandAddDevice with editDevice and true as the third sendMessage argument. It
	 * uses the same sequence field, so its answer also reaches deviceAddedResp.
	 */
	public void sendCommandEditDevice(String type, String sn, String phone, String schema, String key, String SMSkey,
			String ac, String desc, String xmlname, String sianame, String sialine, String cidname, String cidline,
			String dtmf, String dtmf_obj) {

		synchronized (cmdClient) {
			addDeviceSQ = cmdClient.getLastCMDSQ();
			cmdClient.sendMessage(
					new String[] { "command", "type", "sn", "phone", "schema", key != null ? "key" : null, SMSkey != null ? "SMSkey" : null, ac != null ? "ac" : null, "description", "XMLObjectName", "SIAName", "SIALine", "CIDName", "CIDLine", "DataDecode", "DataObjNum" },
					new String[] { "editDevice", type, sn, phone, schema, key, SMSkey, ac, desc, xmlname, sianame, sialine, cidname, cidline, dtmf, dtmf_obj },
					true);
		}
		LogDisplayer.addLog(name, addDeviceSQ, Messages.getString("RegisteredServer.EditDeviceLog").replaceAll("\\{0}", type).replaceAll("\\{1}", sn));
	}

	/**
	 * Wywoluje edycje schematu via komenda XML
	 * 
	 * @param name - nazwa schematu
	 * @param type - typ schematu = nazwa urzadzenia
	 * @param names - nazewnictwo atrybutow
	 * @param values - wartosci atrybutow
	 */
	public void sendCommandEditSchema(String name, String type, String[] names, String[] values) {

		// Sends names and values built by the caller, which must include the command, and routes
		// the answer to schemaAddedResp through addSchemaSQ. The name parameter hides the server
		// name field, which the log reaches through this.name.
		synchronized (cmdClient) {
			addSchemaSQ = cmdClient.getLastCMDSQ();
			cmdClient.sendMessage(names, values, true);
		}
		LogDisplayer.addLog(this.name, addSchemaSQ, Messages.getString("RegisteredServer.EditSchemaLog").replace("{0}", type).replace("{1}", name));
	}

	/**
	 * Forwards the add/edit answer to an open device wizard on the UI thread, then logs all
	 * attributes except sq. Only an sn equal to the empty string skips the log; an absent sn still
	 * logs.
	 */
	private void deviceAddedResp(final Attributes attributes) {
		if (addDeviceWizard != null) {
			allDevicesTable.getDisplay().syncExec(new Runnable() {
				public void run() {
					if (addDeviceWizard != null) {
						addDeviceWizard.responseReceived(attributes);
					}
				}
			});
		}

		StringBuilder resp = new StringBuilder();
		for (int i = 0; i < attributes.getLength(); i++) {
			if (!"sq".equals(attributes.getQName(i))) {
				resp.append(" ").append(attributes.getQName(i)).append("='").append(attributes.getValue(i)).append("'");
			}
		}

		if (!"".equals(attributes.getValue("sn"))) {
			LogDisplayer.addLog(name, Long.parseLong(attributes.getValue("sq")), Messages.getString("RegisteredServer.AddEditDeviceServerResponseLog") + resp.toString());
		}
	}

	/**
	 * Like deviceAddedResp, for the data of the device being edited; it also remembers that
	 * device's schema for deviceEditSchemasQueried.
	 */
	private void deviceEditQueried(final Attributes attributes) {
		if (addDeviceWizard != null) {
			allDevicesTable.getDisplay().syncExec(new Runnable() {
				public void run() {
					if (addDeviceWizard != null) {
						addDeviceWizard.deviceEditQueried(attributes);
					}
				}
			});
		}

		StringBuilder resp = new StringBuilder();
		for (int i = 0; i < attributes.getLength(); i++) {
			if (!"sq".equals(attributes.getQName(i))) {
				resp.append(" ").append(attributes.getQName(i)).append("='").append(attributes.getValue(i)).append("'");
			}
		}

		if (!"".equals(attributes.getValue("sn"))) {
			LogDisplayer.addLog(name, Long.parseLong(attributes.getValue("sq")), Messages.getString("RegisteredServer.AddEditDeviceServerResponseLog") + resp.toString());
			currentSchema = attributes.getValue("schema");
		}
	}

	/**
	 * Every schema row goes to the wizard, but only the row naming the edited device's schema is
	 * logged.
	 */
	private void deviceEditSchemasQueried(final Attributes attributes, String device) {
		if (addDeviceWizard != null) {
			allDevicesTable.getDisplay().syncExec(new Runnable() {
				public void run() {
					if (addDeviceWizard != null) {
						addDeviceWizard.deviceEditSchemasQueried(attributes);
					}
				}
			});
		}

		StringBuilder resp = new StringBuilder();
		for (int i = 0; i < attributes.getLength(); i++) {
			if (!"sq".equals(attributes.getQName(i))) {
				resp.append(" ").append(attributes.getQName(i)).append("='").append(attributes.getValue(i)).append("'");
			}
		}

		if (attributes.getValue("name").trim().equalsIgnoreCase(currentSchema)) {
			LogDisplayer.addLog(name, Long.parseLong(attributes.getValue("sq")), Messages.getString("RegisteredServer.AddEditDeviceServerResponseLog") + resp.toString());
		}
	}

	/**
	 * Forwards the schema data to an open schema wizard. It logs entries with a non-blank name,
	 * and error answers that carry no name.
	 */
	private void schemaEditQueried(final Attributes attributes) {
		if (addSchemaWizard != null) {
			schemasTable.getDisplay().syncExec(new Runnable() {
				public void run() {
					if (addSchemaWizard != null) {
						addSchemaWizard.schemaEditQueried(attributes);
					}
				}
			});
		}

		StringBuilder resp = new StringBuilder();
		for (int i = 0; i < attributes.getLength(); i++) {
			if (!"sq".equals(attributes.getQName(i))) {
				resp.append(" ").append(attributes.getQName(i)).append("='").append(attributes.getValue(i)).append("'");
			}
		}

		if (attributes.getValue("name") != null) {
			if (!attributes.getValue("name").trim().equalsIgnoreCase("")) {
				LogDisplayer.addLog(name, Long.parseLong(attributes.getValue("sq")), Messages.getString("RegisteredServer.EditSchemaServerResponseLog") + resp.toString());
			}
		} else if (attributes.getValue("errorCode") != null) {
			LogDisplayer.addLog(name, Long.parseLong(attributes.getValue("sq")), Messages.getString("RegisteredServer.EditSchemaServerResponseLog") + resp.toString());
		}
	}

	/**
	 * Forwards the add/edit schema answer to an open schema wizard and logs it unless the name is
	 * the empty string.
	 */
	private void schemaAddedResp(final Attributes attributes) {
		if (addSchemaWizard != null) {
			schemasTable.getDisplay().syncExec(new Runnable() {
				public void run() {
					if (addSchemaWizard != null) {
						addSchemaWizard.responseReceived(attributes);
					}
				}
			});
		}

		StringBuilder resp = new StringBuilder();

		for (int i = 0; i < attributes.getLength(); i++) {
			if (!"sq".equals(attributes.getQName(i))) {
				resp.append(" ").append(attributes.getQName(i)).append("='").append(attributes.getValue(i)).append("'");
			}
		}

		if (!"".equals(attributes.getValue("name"))) {
			LogDisplayer.addLog(name, Integer.parseInt(attributes.getValue("sq")), Messages.getString("RegisteredServer.AddEditSchemaServerResponseLog") + resp.toString());
		}
	}

	/**
	 * Deaktywuje wszystkie watki komunikacyjne dla danego RServer i usuwa
	 * elementy GUI.
	 *
	 * @param bDisposeTreeItem - jak true to finalnie usuwa rowniez element drzewa (item)
	 *            zarejestrowanego serwera
	 */
	public void closeAll(boolean bDisposeTreeItem) {
		// Disconnects, stops auto-refresh, disposes the devices and analyser tabs, and logs the
		// close. With bDisposeTreeItem it also stops the settings worker and disposes the tree
		// node, the clipboard and the wait cursor.
		disconnect();
		deviceViewSettings.setActive(false);
		if (bDisposeTreeItem)
			deviceViewSettings.stop();
		if (analyserThread != null)
			analyserThread.stop();
		if (devicesTabItem != null && !devicesTabItem.isDisposed())
			devicesTabItem.dispose();
		if (ALTab != null && !ALTab.isDisposed())
			ALTab.dispose();
		if (bDisposeTreeItem && !item.isDisposed()) {
			item.dispose();
		}
		if (bDisposeTreeItem) {
			cb.dispose();
			if (cursorWait != null)
				cursorWait.dispose();
		}

		LogDisplayer.addLog(name, -1L, Messages.getString("RegisteredServer.ClosedConnectionsLog"));
	}

	public int getAnalyserPort() {
		return analyserPort;
	}

	public String getDefaultCommandConnector() {
		return defCmdConnector;
	}

	public int getDefaultCommandTimeout() {
		return defCmdTimeout;
	}


	/**
	 * Shows the schemas tab, building its toolbar, table and dispose handling on first use, then
	 * asks the server for the schema list every time. The import button and the add, edit and
	 * delete actions call it again afterwards to refresh the list.
	 */
	public void querySchemas() {
		if (schemasTabItem == null || schemasTabItem.isDisposed()) {
			schemasTabItem = null;
			if (tabFolder!= null) {
				schemasTabItem = new CTabItem(tabFolder, SWT.CLOSE);
				schemasTabItem.setText(Messages.getString("RegisteredServer.Schemas")); //$NON-NLS-1$
				schemasTabItem.setToolTipText(Messages.getString("RegisteredServer.SchemasTip").replaceAll("\\{0}", Matcher.quoteReplacement(this.getName()))); //$NON-NLS-1$ //$NON-NLS-2$
				schemasTabItem.setImage(ImageProducer.getImage(shell.getDisplay(), "res/schema_icon.png")); //$NON-NLS-1$

				Composite inSchemas = new Composite(tabFolder, SWT.NONE);
				inSchemas.setLayout(new GridLayout(1, false));
				GridData gridData = new GridData();
				gridData.horizontalAlignment = GridData.FILL;
				gridData.verticalAlignment = GridData.FILL;
				gridData.grabExcessHorizontalSpace = true;
				schemasToolbar = new ToolBar(inSchemas, SWT.FLAT | SWT.RIGHT | SWT.HORIZONTAL);
				schemasToolbar.setLayoutData(gridData);
				ToolItem item = new ToolItem(schemasToolbar, SWT.PUSH);
				item.setImage(ImageProducer.getImage(display, "res/refresh_dev.png")); //$NON-NLS-1$
				item.setText(Messages.getString("RegisteredServer.Refresh")); //$NON-NLS-1$
				item.setToolTipText(Messages.getString("RegisteredServer.RefreshSchemasTip")); //$NON-NLS-1$
				item.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						performRefreshSchemas();
					}
				});
				new ToolItem(schemasToolbar, SWT.SEPARATOR);
				item = new ToolItem(schemasToolbar, SWT.PUSH);
				item.setText(Messages.getString("RegisteredServer.Add")); //$NON-NLS-1$
				item.setImage(ImageProducer.getImage(display, "res/add_dev.png")); //$NON-NLS-1$
				item.setDisabledImage(ImageProducer.getImage(display, "res/add_dev_dis.png")); //$NON-NLS-1$
				item.setHotImage(ImageProducer.getImage(display, "res/add_dev_hot.png")); //$NON-NLS-1$
				item.setToolTipText(Messages.getString("RegisteredServer.AddSchemaTip")); //$NON-NLS-1$
				item.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						performAddSchema();
					}
				});
				editSchemaToolbarItem = new ToolItem(schemasToolbar, SWT.PUSH);
				editSchemaToolbarItem.setText(Messages.getString("RegisteredServer.Edit")); //$NON-NLS-1$
				editSchemaToolbarItem.setImage(ImageProducer.getImage(display, "res/edit_dev.png")); //$NON-NLS-1$
				editSchemaToolbarItem.setDisabledImage(ImageProducer.getImage(display, "res/edit_dev_dis.png")); //$NON-NLS-1$
				editSchemaToolbarItem.setHotImage(ImageProducer.getImage(display, "res/edit_dev_hot.png")); //$NON-NLS-1$
				editSchemaToolbarItem.setToolTipText(Messages.getString("RegisteredServer.EditSchemaTip")); //$NON-NLS-1$
				editSchemaToolbarItem.setEnabled(false);
				editSchemaToolbarItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						performEditSchema();
					}
				});
				deleteSchemaToolbarItem = new ToolItem(schemasToolbar, SWT.PUSH);
				deleteSchemaToolbarItem.setText(Messages.getString("RegisteredServer.Delete")); //$NON-NLS-1$
				deleteSchemaToolbarItem.setImage(ImageProducer.getImage(display, "res/delete_dev.png")); //$NON-NLS-1$
				deleteSchemaToolbarItem.setDisabledImage(ImageProducer.getImage(display, "res/delete_dev_dis.png")); //$NON-NLS-1$
				deleteSchemaToolbarItem.setHotImage(ImageProducer.getImage(display, "res/delete_dev_hot.png")); //$NON-NLS-1$
				deleteSchemaToolbarItem.setToolTipText(Messages.getString("RegisteredServer.DeleteSchemaTip")); //$NON-NLS-1$
				deleteSchemaToolbarItem.setEnabled(false);
				deleteSchemaToolbarItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						performDeleteSchema();
					}
				});

				item = new ToolItem(schemasToolbar, SWT.PUSH);
				item.setText(Messages.getString("RegisteredServer.ImportSchema")); //$NON-NLS-1$
				item.setImage(ImageProducer.getImage(display, "res/add_dev.png")); //$NON-NLS-1$
				item.setDisabledImage(ImageProducer.getImage(display, "res/add_dev_dis.png")); //$NON-NLS-1$
				item.setHotImage(ImageProducer.getImage(display, "res/add_dev_hot.png")); //$NON-NLS-1$
				item.setToolTipText(Messages.getString("RegisteredServer.ImportSchemaTooltip")); //$NON-NLS-1$
				item.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						// The import wizard is modal; the schema list is requested again when it
						// closes.
						WizardDialog importSchemaWizard = new WizardDialog(shell, new ImportSchemaWizard(RegisteredServer.this));
						WizardDialog.setDefaultImage(ImageProducer.getImage(display, "res/add_dev_hot.png")); //$NON-NLS-1$
						importSchemaWizard.create();
						importSchemaWizard.open();
						querySchemas();
					}
				}); // export schemas
				exportSchemaToolbarItem = new ToolItem(schemasToolbar, SWT.PUSH);
				exportSchemaToolbarItem.setText(Messages.getString("RegisteredServer.ExportSchema")); //$NON-NLS-1$
				exportSchemaToolbarItem.setImage(ImageProducer.getImage(display, "res/ie_csv_e.png")); //$NON-NLS-1$
				exportSchemaToolbarItem.setToolTipText(Messages.getString("RegisteredServer.ExportSchemaTooltip")); //$NON-NLS-1$
				exportSchemaToolbarItem.setEnabled(false);
				exportSchemaToolbarItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						TableItem[] items = schemasTable.getSelection();
						performExportSelectedSchemasToXml(items);
					}
				});

				GridData gridData2 = new GridData();
				gridData2.horizontalAlignment = GridData.FILL;
				gridData2.verticalAlignment = GridData.FILL;
				gridData2.grabExcessHorizontalSpace = true;
				gridData2.grabExcessVerticalSpace = true;
				schemasTable = new Table(inSchemas, SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
				schemasTable.setLayoutData(gridData2);
				// Redraw is off while the columns are added and is turned back on once the table
				// is complete.
				schemasTable.setRedraw(false);
				schemasTable.setHeaderVisible(true);
				schemasTable.setLinesVisible(true);
				
				schemasTable.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(SelectionEvent event) {
						schemaItemSelectionChanged();
					}

					public void widgetSelected(SelectionEvent event) {
						schemaItemSelectionChanged();
					}
				});

				// A double-click opens the editor only when exactly one schema is selected.
				schemasTable.addListener(SWT.MouseDoubleClick, new Listener() {
					public void handleEvent(Event event) {
						editSchemaDialogOpen(1);
					}
				});
				TableColumn column1 = new TableColumn(schemasTable, SWT.NONE);
				column1.setText(Messages.getString("RegisteredServer.SchemaName"));
				column1.setWidth(60);
				column1.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						sortSchemas(0, false);
					}
				});
				TableColumn column2 = new TableColumn(schemasTable,  SWT.NONE);
				column2.setText(Messages.getString("RegisteredServer.SchemaType"));
				column2.setWidth(60);
				column2.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						sortSchemas(1, false);
					}
				});
				TableColumn column3 = new TableColumn(schemasTable,  SWT.NONE );
				column3.setText(Messages.getString("RegisteredServer.DeviceTimeout"));
				column3.setWidth(60);
				column3.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						sortSchemas(2, false);
					}
				});
				
				TableColumn column4 = new TableColumn(schemasTable,  SWT.NONE );
				column4.setText(Messages.getString("RegisteredServer.ConnectionTimeout"));
				column4.setWidth(60);
				column4.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						sortSchemas(3, false);
					}
				});
				TableColumn column5 = new TableColumn(schemasTable,  SWT.NONE);
				column5.setText(Messages.getString("RegisteredServer.SMSTimeout"));
				column5.setWidth(60);
				column5.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						sortSchemas(4, false);
					}
				});
				TableColumn column6 = new TableColumn(schemasTable,  SWT.NONE );
				column6.setText(Messages.getString("Common.Description")); //$NON-NLS-1$
				column6.setWidth(60);
				column6.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						sortSchemas(5, false);
					}
				});
				// Columns 0 to 4 each get 11 % of the inner width, and the description takes the
				// rest of the area width. Example: a width of 1000 gives 110 per column and 450
				// for the description. inResize keeps the handler from running again while it sets
				// the widths.
				schemasTable.addControlListener(new ControlAdapter() {
					boolean inResize = false;
					@Override
					public void controlResized(ControlEvent e) {
						if (inResize) return;
						inResize = true;
						Rectangle area = schemasTable.getClientArea();
						int width = area.width - 2*schemasTable.getBorderWidth();
						schemasTable.getColumn(0).setWidth(width * 1100 / 10000);
						schemasTable.getColumn(1).setWidth(width * 1100 / 10000);
						schemasTable.getColumn(2).setWidth(width * 1100 / 10000);
						schemasTable.getColumn(3).setWidth(width * 1100 / 10000); 
						schemasTable.getColumn(4).setWidth(width * 1100 / 10000);
						schemasTable.getColumn(5).setWidth(area.width- (schemasTable.getColumn(0).getWidth() + schemasTable.getColumn(1).getWidth() + schemasTable.getColumn(2).getWidth() + schemasTable.getColumn(3).getWidth() + schemasTable.getColumn(4).getWidth()));
						schemasTable.redraw();
						inResize = false;
					}
				});
				schemasTable.setRedraw(true);
				// Disposing the tab forgets the rows and widgets, so the next querySchemas builds
				// a new tab.
				schemasTabItem.addDisposeListener(new DisposeListener() {
					public void widgetDisposed(DisposeEvent event) 
					{
						mapSchemas.clear();
						schemasTabItem = null;
						schemasTable = null;
					}
				});
				inSchemas.pack();
				schemasTabItem.setControl(inSchemas);
			}
		}
		if (schemasTabItem != null) {
			tabFolder.setSelection(schemasTabItem);
			cshell.setDevicesActionsActive(null);
			cshell.setSchemasActionsActive(registeredServer);
			// The list is requested every time the tab is shown.
			sendCommandQuerySchemas(); 
		}
	}

	/**
	 * Enables the schema toolbar actions while any row is selected; does nothing once the table is
	 * gone.
	 */
	private void schemaItemSelectionChanged() {
		if (schemasTable == null) { return; }
		TableItem []items = schemasTable.getSelection();
		if(items.length > 0){
			enableSchemaTabItems();
		} else {
			disableSchemaTabItems();
		}
	}

	private void enableSchemaTabItems() {
		if (editSchemaToolbarItem != null)
			editSchemaToolbarItem.setEnabled(true);
		if (deleteSchemaToolbarItem != null)
			deleteSchemaToolbarItem.setEnabled(true);
		if (exportSchemaToolbarItem != null ){
			exportSchemaToolbarItem.setEnabled(true);
		}
	}

	private void disableSchemaTabItems() {
		if (editSchemaToolbarItem != null)
			editSchemaToolbarItem.setEnabled(false);
		if (deleteSchemaToolbarItem != null)
			deleteSchemaToolbarItem.setEnabled(false);
		if (exportSchemaToolbarItem != null){
			exportSchemaToolbarItem.setEnabled(false);
		}
	}

	public void performRefreshSchemas() {
		registeredServer.querySchemas();
	}

	/**
	 * The wizard field is set while the modal dialog is open so dispatch can hand it the add
	 * answer; the list is refreshed afterwards.
	 */
	public void performAddSchema() {
		addSchemaWizard = new AddNewSchemaWizard(registeredServer);
		AddNewSchemaDialog dlg = new AddNewSchemaDialog(shell, addSchemaWizard);
		AddNewSchemaDialog.setDefaultImage(ImageProducer.getImage(display, "res/add_dev_hot.png")); //$NON-NLS-1$
		dlg.open();
		addSchemaWizard = null;
		querySchemas();
	}

	public void performEditSchema() {
		editSchemaDialogOpen(0);
	}

	/**
	 * maxSchemas 0 edits every selected schema in turn, while 1 requires exactly one selected row
	 * (double-click). For each row, the wizard is filled from the cells and querySchemasFull is
	 * sent for the name so schemaEditQueried can fill it; the dialog opens under a wait cursor
	 * only if the request was sent. The wizard is cleared and the list refreshed in every case,
	 * since the if covers only the loop.
	 */
	private void editSchemaDialogOpen(int maxSchemas) {
		TableItem[] items = schemasTable == null ? new TableItem[0] : schemasTable.getSelection();
		if (maxSchemas == 0 || items.length == maxSchemas)
			for (TableItem item : items) {
				addSchemaWizard = new AddNewSchemaWizard(registeredServer,
						item.getText(0), 
						item.getText(5), 
						item.getText(1), 
						item.getText(2), 
						item.getText(3), 
						item.getText(4));
				AddNewSchemaDialog dlg = new AddNewSchemaDialog(shell, addSchemaWizard);
				AddNewSchemaDialog.setDefaultImage(ImageProducer.getImage(display, "res/edit_dev_hot.png")); //$NON-NLS-1$
				boolean sendSuccess = false;
				synchronized(cmdClient) {
					queryBeforeAddSchemaSQ = cmdClient.getLastCMDSQ();
					sendSuccess = cmdClient.sendMessage(new String[]{"command", //$NON-NLS-1$
							"name"}, new String[]{"querySchemasFull", //$NON-NLS-1$
									item.getText(0)});
				}
				if (sendSuccess  ){
					Cursor currentCursor = registeredServer.shell.getCursor();
					registeredServer.shell.setCursor(cursorWait);
					dlg.open();
					registeredServer.shell.setCursor(currentCursor);
				}
			} //for
			addSchemaWizard = null;
			querySchemas();
	}

	/**
	 * Asks once for all selected schemas, sends delSchema for each when the answer is yes, and
	 * refreshes the list whether or not the user confirmed.
	 */
	public void performDeleteSchema() {
		TableItem [] items  = schemasTable == null ? new TableItem[0] : schemasTable.getSelection();
		if (items.length > 0) {
			String message;
			if (items.length == 1)
				message = Messages.getString("RegisteredServer.DeleteSchemaQuestion").replace("{0}", items[0].getText(0)); //$NON-NLS-1$
			else
				message = Messages.getString("RegisteredServer.DeleteSchemasQuestion").replace("{0}", String.valueOf(items.length)); //$NON-NLS-1$ //$NON-NLS-2$
			MessageDialog messageDialog = new MessageDialog(shell, Messages.getString("RegisteredServer.DeleteSchemaMessageDialogTitle"), ImageProducer.getImage(display, "res/delete_dev.png"), //$NON-NLS-1$
					message, MessageDialog.QUESTION, new String[]{Messages.getString("IDialogConstants.YesLabel"), Messages.getString("IDialogConstants.NoLabel")}, 0);  //$NON-NLS-1$ //$NON-NLS-2$
			if (messageDialog.open() == 0){
				for (int i= 0 ; i < items.length; ++i) {
					int sq;
					synchronized(cmdClient) {
						sq = cmdClient.getLastCMDSQ();
						cmdClient.sendMessage(new String[]{"command", //$NON-NLS-1$
								"name"}, new String[]{"delSchema", //$NON-NLS-1$
										items[i].getText(0)});
					}
					LogDisplayer.addLog(name, sq, Messages.getString("RegisteredServer.DeleteSchemaLog").replace("{0}", items[i].getText(0))); 
				}
			}
			querySchemas();
		}
	}

	/**
	 * A new ImportExport is made for every export; it receives the export answers through
	 * importExportSQ.
	 */
	private void performExportSelectedSchemasToXml(TableItem[] selectedItems) {
		impExp= new ImportExport();
		impExp.exportSelectedSchemasToXml(registeredServer.shell,registeredServer,selectedItems);
	}

	/**
	 * Clears mapSchemasNew, so the end marker of the answer removes schemas that are no longer
	 * listed.
	 */
	private void sendCommandQuerySchemas() {
		if (schemasTabItem != null) {
			mapSchemasNew.clear();
			synchronized(cmdClient) {
				querySchemasSQ = cmdClient.getLastCMDSQ();
				cmdClient.sendMessage(new String[]{"command"}, new String[]{"querySchemas"}); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}


	/**
	 * Shows the connectors tab, building it and starting a ConnectorsRefresher thread on first
	 * use, then asks for the connector state. Disposing the tab stops the refresher, frees the
	 * chart data and clears inConn, so connectorDataReady stops drawing.
	 */
	public void queryConnectors(){
		if(ConnectorsTab==null || ConnectorsTab.isDisposed()){
			ConnectorsTab=null;
			// jezeli zakladka nie istnieje lub jest zdisposowana to trzeba ja stworzyc (TABA)
			if(tabFolder!=null){						
				ConnectorsTab = new CTabItem(tabFolder, SWT.NONE);
				ConnectorsTab.setText(Messages.getString("Common.Connectors"));
				ConnectorsTab.setToolTipText(Messages.getString("RegisteredServer.ConnectorsTip").replaceAll("\\{0\\}", Matcher.quoteReplacement(getName())));
				ConnectorsTab.setImage(ImageProducer.getImage(shell.getDisplay(), "res/schemas.png"));
				ConnectorsTab.setShowClose(true);				
								
				/**
				 * GRAF CONNECTONOW - PANEL
				 */
					Composite mainConn = new Composite(tabFolder, SWT.NORMAL);
					mainConn.setLayout(new GridLayout(1, false));					 
					
					/**
					 * GRAF - PASEK Z PRZYCISKAMI
					 */
						GridData gridData = new GridData();
						gridData.horizontalAlignment = GridData.FILL;
						gridData.verticalAlignment = GridData.FILL;
						gridData.grabExcessHorizontalSpace=true;
						ToolBar connToolbar=new ToolBar(mainConn, SWT.HORIZONTAL | SWT.FLAT);
						connToolbar.setLayoutData(gridData);
						
							ToolItem item;
							// czas odpytywania konektorow
							item = new ToolItem(connToolbar, SWT.DROP_DOWN);
							item.setText(Messages.getString("RegisteredServer.RefreshConnectorsEvery5Seconds"));
							item.setToolTipText(Messages.getString("RegisteredServer.RefreshConnectorsTip"));
							// Drop-down with the 2, 5 and 10 second refresh choices; the item
							// starts labelled with the 5 second choice.
							DropdownConnListener listenerTwo=new DropdownConnListener(this, item);
							listenerTwo.add(Messages.getString("RegisteredServer.RefreshConnectorsEvery2Seconds"));
							listenerTwo.add(Messages.getString("RegisteredServer.RefreshConnectorsEvery5Seconds"));
							listenerTwo.add(Messages.getString("RegisteredServer.RefreshConnectorsEvery10Seconds"));
							item.addSelectionListener(listenerTwo);
					
					/**
					 * GRAF CONNECTONOW - PANEL - PANEL
					 */
						gridData = new GridData();
						gridData.horizontalAlignment = GridData.FILL;
						gridData.verticalAlignment = GridData.FILL;
						gridData.grabExcessHorizontalSpace = true;
						gridData.grabExcessVerticalSpace = true;					
						
						/**
						 * 
						SWT.V_SCROLL | - przewijanie pionowe
						SWT.H_SCROLL - przewijanie poziome
						 */	
						ScrolledComposite scrolledComposite = new ScrolledComposite(mainConn, SWT.V_SCROLL | SWT.H_SCROLL);
						scrolledComposite.setAlwaysShowScrollBars(false);
						scrolledComposite.setLayoutData(gridData);
				
						// wlasciwy panel
						inConn = new Composite(scrolledComposite, SWT.NONE); 		
						inConn.setLayout(new GridLayout(1, false));
						// wymuszenie rozmiaru
						inConn.pack();
						// ustawienie panelu w panelu- dynamicznego dzieci
						scrolledComposite.setContent(inConn);			
				
				/**
				 * 
				 * Ustawienie control dla zakladki
				 */
				ConnectorsTab.setControl(mainConn);
				/**
				 * 
				 * Dolaczenie listenera na disposed
				 */			
				ConnectorsTab.addDisposeListener( new DisposeListener(){
		          public void widgetDisposed(DisposeEvent e)
		          {		        	  
		        	  if(refresherThread!=null){
		        		  refresherThread.stop();
		        		  refresherThread=null;
		        	  }
		        	  
		        	  // zwolnienie zasobow dla wykresu
		        	  conData.disposed();
		        	  // ramka ustawiona na null
		        	  inConn=null;
		          }
				});
				
				// wartownik do calkowitego konczenia pracy
				refresherThread = new ConnectorsRefresher(this);
				// start watka do odswierzania i pobierania danych
				new Thread(refresherThread).start();				
			}
		}
		// jezeli zakladka istnieje to ja pokazujemy
		if(ConnectorsTab!=null){
			tabFolder.setSelection(ConnectorsTab);
			
			cshell.setDevicesActionsActive(null);
			cshell.setSchemasActionsActive(null);
			
			// zapytanie o stan konektorow
			sendCommandQueryConnectors();
			
		}		
		
	}	

	/**
	 * Method for drawing device cell background color using gradient
	 */
	private void drawTableItemBackground(GC graphics, int y, int h, Color foregroundColor, Color backgroundColor){
		// Paints a row background: a gradient from foregroundColor to backgroundColor over the
		// left three fifths of the client width, then plain backgroundColor to the right. Example:
		// a width of 500 gets the gradient over 0 to 300. The GC colours are restored afterwards
		// so SWT draws the text as usual.
		int clientWidth = allDevicesTable.getClientArea().width;
		/**
		 * Zachowanie oryginalnych 
		 */
		Color oldForeground = graphics.getForeground();
		Color oldBackground = graphics.getBackground();
		
		/**
		 * kolory danej komorki, stan
		 */		
		graphics.setForeground(foregroundColor);
		graphics.setBackground(backgroundColor);
		
		/**
		 * stan zajmuje 3/5 szerokosci tabeli
		 */
		graphics.fillGradientRectangle(0,y, 3*clientWidth/5, h, false);
		

		/**
		 * puste tlo
		 */
		graphics.setForeground(backgroundColor);
		graphics.setBackground(backgroundColor);
		
		/**
		 * pozostale 2 piatki zajmuje pusty item
		 */
		graphics.fillGradientRectangle(3*clientWidth/5,y, clientWidth , h, false);
		
		/**
		 * przywracanie kolorow oryginalnych dla komorki
		 */
		graphics.setForeground(oldForeground);
		graphics.setBackground(oldBackground);
	}

	/**
	 * Returns false without sending when there is no command channel; otherwise it records
	 * queryConnSQ for the answer.
	 */
	boolean sendCommandQueryConnectors(){
		if(cmdClient!=null){			
			synchronized (cmdClient) {
				queryConnSQ = cmdClient.getLastCMDSQ();
				return cmdClient.sendMessage(new String[]{"command"}, new String[] {"getConnectorsState"});	
			}
			
		}
		return false;
	}

	/**
	 * Requested when the device list ends; dispatch rebuilds the status bar from its answer.
	 */
	private void queryServerLicense() {
		synchronized (cmdClient) {
			queryServerLicSQ = cmdClient.getLastCMDSQ();
			cmdClient.sendMessage(new String[]{"command"}, new String[] {"getServerLicense"});
		}
	}

	/**
	 * Metoda pytajaca czy skrzynka jest zajeta
	 */
	private void queryALBusy() {		
		// The answer sets the tree label to the paused text or to the plain name.
		synchronized (cmdClient) {
			queryALBusySQ = cmdClient.getLastCMDSQ();
			cmdClient.sendMessage(new String[]{"command"}, new String[] {"isALBusy"});
		}
	}	

	/**
	 * Metoda pytajaca o wielkosc kolejki
	 */
	private boolean queryALQueueSize() {
		// Returns whether the request was sent; the answer updates queueSize and colours labelOut.
		synchronized (cmdClient) {
			queryALQueueSizeSQ = cmdClient.getLastCMDSQ();
			return cmdClient.sendMessage(new String[]{"command"}, new String[] {"getALState"});
		}
	}

	/**
	 * The answer's time is shown in the status tooltip.
	 */
	private boolean queryServerStartupTime() {
		synchronized (cmdClient) {
			queryServerStartupTimeSQ = cmdClient.getLastCMDSQ();
			return cmdClient.sendMessage(new String[]{"command"}, new String[] {"getStartupTime"});			
		}
	}

	private boolean queryServerCurrentTime() {
		synchronized (cmdClient) {
			queryServerCurrentTimeSQ = cmdClient.getLastCMDSQ();
			return cmdClient.sendMessage(new String[]{"command"}, new String[] {"getCurrentTime"});	
		}
	}

	/**
	 * Clears the connector state, then sends the refresh queries in a chain that stops at the
	 * first send that fails. Example: without a devices tab the device query returns false and
	 * nothing else is sent.
	 */
	public boolean sendRefreshInfo(){
		connStateFailure=false;
		connectorsStateInfo = "";
		return sendQueryDevicesCommand() && queryALQueueSize() && queryServerCurrentTime() && queryServerStartupTime() && sendCommandQueryConnectors();
	}	

	/**
	 * Shares queryALBusySQ, so the setALBusy answer makes dispatch ask isALBusy and refresh the
	 * tree label.
	 */
	public void setBusy(long period, boolean pause){
		synchronized (cmdClient) {
			queryALBusySQ = cmdClient.getLastCMDSQ();
			cmdClient.sendMessage(new String[]{"command","setBusy", "busyTime"}, 
					new String[] {"setALBusy", String.valueOf(pause), String.valueOf(period)});
		}
		
		LogDisplayer.addLog(name, queryALBusySQ, Messages.getString("RegisteredServer.SetALBusyPeriod").replaceAll("\\{0}", String.valueOf(period)).replaceAll("\\{1}", String.valueOf(pause)));	
	}

	/**
	 * Asks the server to generate a state signal; no sequence field records the request.
	 */
	public void generateStateSignal(){
		int sq;
		synchronized (cmdClient) {
			sq = cmdClient.getLastCMDSQ();
			cmdClient.sendMessage(new String[]{"command"}, 
					new String[] {"generateStateSignal"});
		}
		
		LogDisplayer.addLog(name, sq, Messages.getString("RegisteredServer.GenerateStateSignalLog"));	
	}

	// zasilowanie kolektora danymi dot connectora
	public void addConnectorData(Attributes attributes){
		// Takes one connector's state. A state other than WORKING paints labelIn red and sets
		// connStateFailure; a line is added to connectorsStateInfo, the counters become a chart
		// sample, and GSM and SMSC connectors are tracked in smsConnectors. connectorDataReady
		// finishes the round.
		final String name = attributes.getValue("name");

		final String type = attributes.getValue("type");
		/**
		 * Ustawienie tla konektora - czy dziala
		 */
		if(!"WORKING".equalsIgnoreCase(attributes.getValue("state"))){		
			// wstrzykniecie do watku UI
			
			if(shell!=null && !shell.isDisposed() && labelIn!=null && !labelIn.isDisposed()){
				
				shell.getDisplay().syncExec(new Runnable(){	
					public void run() {
						
						if(labelIn!=null && !labelIn.isDisposed()){
							labelIn.setBackground(display.getSystemColor(SWT.COLOR_RED));
						}
						
					}				
				});
			}
			
			connStateFailure = true;
			
		}
					
		if(connectorsStateInfo.length()>0){
			connectorsStateInfo+="\n";
		}

		connectorsStateInfo  +=
								Messages.getString("RegisteredServer.ConnectorInfo")
								.replace("{0}", name)
								.replace("{1}", type)
								.replace("{2}", getLocalizedConnectorState(attributes.getValue("state")));
		
		if(conData!=null && type!=null && name!=null){
			
			long mIn;
			long mOut;
			long bIn;
			long bOut;
			long co;
			long e;
			long r;
			// An absent or non-numeric counter drops the whole sample; only GSMRange defaults to
			// 0.
			try{
				mIn =  Long.parseLong(attributes.getValue("messagesIn"));
				mOut = Long.parseLong(attributes.getValue("messagesOut"));
				bIn = 	 Long.parseLong(attributes.getValue("bytesIn"));
				bOut = 	 Long.parseLong(attributes.getValue("bytesOut"));
				co = Long.parseLong(attributes.getValue("connectionCount"));
				e = Long.parseLong(attributes.getValue("errorCount"));				
				r = (attributes.getValue("GSMRange")!=null)?Long.parseLong(attributes.getValue("GSMRange")):0;
				conData.addSample(name, type, attributes.getValue("state"), mIn, mOut, bIn, bOut, co, e, r);
			}catch(NullPointerException e1){
				// niepelne dane - probka pomijana
			}catch(NumberFormatException e1){
				// niepoprawne dane - probka pomijana
			}
		}
		
		// gsm, smsc i reszta
		if(smsConnectors!=null && type!=null){
			
			// smsConnectors drives the yellow and orange row colours and blocks remote updates
			// over SMS. A connector whose type is no longer GSM or SMSC is removed.
			if("GSM".equalsIgnoreCase(type) || "SMSC".equalsIgnoreCase(type)){
				if(!smsConnectors.containsKey(name)){
					smsConnectors.put(name, type);
				}
							
			}else{
				if(smsConnectors.containsKey(name)){
					smsConnectors.remove(name);
				}
			}
			
		}
		
	}

	/**
	 * Returns the localized text for WORKING or FAILURE, ignoring case, and UNDEFINED for any
	 * other state.
	 */
	private String getLocalizedConnectorState(String state) {
		if(state.equalsIgnoreCase("WORKING")){
			return Messages.getString("SingleConnectorData.WorkingState");
		}else if(state.equalsIgnoreCase("FAILURE")){
			return Messages.getString("SingleConnectorData.FailureState");
		}
		return "UNDEFINED";
	}

	// wszystkie dane sa zaczytane i rysujemy wykresy itd
	public void connectorDataReady(){
		
		// Runs after all connectors of a round. It draws the chart and releases the refresher on
		// the UI thread, paints labelIn green only if no connector failed, puts the collected
		// state into labelIn's tooltip, and clears the text for the next round.
		if(inConn!=null && !inConn.isDisposed()){			
			inConn.getDisplay().syncExec(new Runnable(){				
				public void run() {					
					// rysujemy
					if(conData!=null && inConn!=null){
						conData.draw(inConn);					
						// The refresher is released only after drawing, and only while the chart
						// panel exists.
						refresherThread.unlock();
					}
				}				
			});			
		}
		
		
		if(!connStateFailure){
			
			if(shell!=null && !shell.isDisposed() && labelIn!=null && !labelIn.isDisposed()){
				
				shell.getDisplay().syncExec(new Runnable(){	
					public void run() {
						
						if(labelIn!=null && !labelIn.isDisposed()){
							labelIn.setBackground(display.getSystemColor(SWT.COLOR_GREEN));
							
							labelIn.setToolTipText(connectorsStateInfo.replace("&", "&&"));
						}
										
					}				
				});
			
			}
			
		}else {
						
			if(shell!=null && !shell.isDisposed() && labelIn!=null && !labelIn.isDisposed()){
				
				shell.getDisplay().syncExec(new Runnable(){	
					public void run() {
						
						if(shell!=null && !shell.isDisposed() && 
								labelIn!=null && !labelIn.isDisposed()){
							labelIn.setToolTipText(connectorsStateInfo.replace("&", "&&"));
						}						
										
					}				
				});
			
			}
		}
		
		connectorsStateInfo = "";
	}

	/**
	 * Opens the database event history for the selected rows; each serial column must parse as a
	 * long.
	 */
	public void toolEventsHistory(){		
		TableItem[] items = allDevicesTable.getSelection();		
		if(items.length>0){		
			String[] types = new String[items.length];
			long[] serialNumbers = new long[items.length];
			
			for(int i=0; i<items.length; i++){
				types[i] = items[i].getText(1);
				serialNumbers[i] = Long.parseLong(items[i].getText(0));
			}
						
			EventsHistoryDialog dlg = new EventsHistoryDialog(shell, dbParams, types, serialNumbers);			
			dlg.open();
		}		
	}	

	public boolean sendCommandAddDeviceImpExp(
			String type, String sn, String phone, String schema, String ac, String dataDecode,
			String SIAName, String CIDName, String SIALine, String CIDLine, String XMLobjectName,
			String dataObjNum, String desc, String gprsKey, String smsKey){
			
		synchronized (cmdClient) {	
			// polecenie utworzenia urzadzenia
			importExportSQ = cmdClient.getLastCMDSQ();
			// The key and value arrays are matched by position, 16 each. For every type but "px"
			// and "lx", in any case, the ac value is sent under the name "key" instead of "ac",
			// as the CSV export puts the key in that column.
			return cmdClient.sendMessage(new String[]{"command","type","sn", "phone", "schema", "px".equalsIgnoreCase(type)||"lx".equalsIgnoreCase(type)?"ac":"key", "DataDecode", "SIAName", "CIDName", "SIALine", "CIDLine", "XMLObjectName", "DataObjNum", "description", "key", "SMSkey"}, 
								new String[]{"addDevice", type, sn, phone, schema, ac, dataDecode, SIAName, CIDName, SIALine, CIDLine, XMLobjectName, dataObjNum, desc, gprsKey, smsKey},false);
		}
	}

	public boolean sendCommandEditDeviceImpExp(
			String type, String sn, String phone, String schema, String ac, String dataDecode,
			String SIAName, String CIDName, String SIALine, String CIDLine, String XMLobjectName,
			String dataObjNum, String desc, String gprsKey, String smsKey){
			
		synchronized (cmdClient) {	
			// polecenie edycji urzadzenia
			importExportSQ = cmdClient.getLastCMDSQ();
			return cmdClient.sendMessage(new String[]{"command","type","sn", "phone", "schema", "px".equalsIgnoreCase(type)||"lx".equalsIgnoreCase(type)?"ac":"key", "DataDecode", "SIAName", "CIDName", "SIALine", "CIDLine", "XMLObjectName", "DataObjNum", "description", "key", "SMSkey"}, 
								new String[]{"editDevice", type, sn, phone, schema, ac, dataDecode, SIAName, CIDName, SIALine, CIDLine, XMLobjectName, dataObjNum, desc, gprsKey, smsKey},false);
		}
	}	

	/**
	 * Funkcja pytajaca serwer o aktualny status podanego urzadzenia
	 * @param serialNumber numer seryjny
	 * @param deviceType typ urzadzenia
	 */
	public boolean queryStatus(String serialNumber, String deviceType) {
		boolean b;
		synchronized (cmdClient) {	
			queryStatusSQ = cmdClient.getLastCMDSQ();
			b = cmdClient.sendMessage(new String[]{"command", "type", "sn"}, new String[] {"queryDeviceStatus", deviceType, serialNumber});
		}
			
		LogDisplayer.addLog(name, queryStatusSQ, Messages.getString("RegisteredServer.GetStatusLog").replaceAll("\\{0}", deviceType).replaceAll("\\{1}", serialNumber));
			
		return b;
	}	

	/**
	 * Funkcja wysylajaca ramke danych do urzadzenia
	 * @param serialNumber numer seryjny
	 * @param devType typ urzadzenia
	 */
	public boolean sendATCommand(String serialNumber, String devType, String data, boolean smsAck) {
		// sendATCommandSQ routes the answer to the open AT dialog. quoteReplacement stops any $ or
		// \ in the AT text from being read as a group reference by replaceAll.
		boolean b;
		synchronized (cmdClient) {	
			// FIXME jakis algorytm zeby wiedziec czy wysylac smsAck
			sendATCommandSQ = cmdClient.getLastCMDSQ();
			b = 
			cmdClient.sendMessage(new String[]{"command", "type", "sn", "ATRequest", "smsAck"}, new String[] {"sendATCommand", devType, serialNumber, data, String.valueOf(smsAck)});
		}
			
		LogDisplayer.addLog(name, sendATCommandSQ, Messages.getString("RegisteredServer.ATCommandLog").replaceAll("\\{0}", Matcher.quoteReplacement(data)).replaceAll("\\{1}", devType).replaceAll("\\{2}", serialNumber));
			
		return b;
	}

	/**
	 * Funkcja wysylajaca ramke danych binarnych do urzadzenia
	 * @param serialNumber numer seryjny
	 * @param devType typ urzadzenia
	 */
	public boolean sendRS232dataCommand(String serialNumber, String devType, String data) {
		// Same pattern for binary data; sendRS232DataCommandSQ routes the answer to the open RS232
		// dialog.
		boolean b;
		synchronized (cmdClient) {	
			sendRS232DataCommandSQ = cmdClient.getLastCMDSQ();
			b = cmdClient.sendMessage(new String[]{"command", "type", "sn", "data"}, new String[] {"sendBinaryData", devType, serialNumber, data});
		}
		LogDisplayer.addLog(name, sendRS232DataCommandSQ, Messages.getString("RegisteredServer.SendRS232DataLog").replaceAll("\\{0}", Matcher.quoteReplacement(data)).replaceAll("\\{1}", devType).replaceAll("\\{2}", serialNumber));
			
		return b;
	}	

	/**
	 * Funkcja wysylajaca przy wyborze wszystkich lx poleceni z weryfikacja
	 */
	public boolean sendLXRemoteUpdateQueryDevices(String type, String serialNumber){
		// Adds the request's number to LXRemoteSQList, so in firmware-only mode dispatch stores
		// the answer for this device.
		boolean b;
		synchronized (cmdClient) {	
			lxRemoteUpdateSQ=cmdClient.getLastCMDSQ();			
			lxSpecialUpdateInfo.LXRemoteSQList.add(lxRemoteUpdateSQ);
			b= cmdClient.sendMessage
			(new String[]{"command", "type", "sn"},
			new String[]{"queryDevices", type, serialNumber});			
		}
		LogDisplayer.addLog(name, lxRemoteUpdateSQ, Messages.getString("RegisteredServer.RemoteUpdateLog").replaceAll("\\{0}", type.toUpperCase()).replaceAll("\\{1}", serialNumber));
		return b;
	}

	/**
	 * Asks the device's modem for its version. No sequence field is recorded, so the answer
	 * reaches the fallback branch of dispatch, where the modem check runs.
	 */
	public boolean sendLXRemoteUpdateCheckModemVersion(String type, String serialNumber){
		int sq;
		boolean b;
		synchronized (cmdClient) {
			sq = cmdClient.getLastCMDSQ();
			b= cmdClient.sendMessage
			(									
					new String[]{"command", "type", "sn", "deviceCommand", "smsAck"},
					new String[]{"sendAnyCommand", type, serialNumber, "CMD=AT+CGMR", String.valueOf(true)});			
		}
		LogDisplayer.addLog(name, sq, 
				Messages.getString("RegisteredServer.CustomLog").replaceAll("\\{0}", "CMD=AT+CGMR").replaceAll("\\{1}", type).replaceAll("\\{2}", serialNumber));
		return b;
	}

	/**
	 * GETCOMMLOCK request, routed like the other remote-update sends through LXRemoteSQList.
	 */
	public boolean sendGetCommLock(String type, String serialNumber){
		boolean b;
		synchronized (cmdClient) {	
			lxRemoteUpdateSQ=cmdClient.getLastCMDSQ();			
			lxSpecialUpdateInfo.LXRemoteSQList.add(lxRemoteUpdateSQ);
			b= cmdClient.sendMessage
			(															// TODO sprawdzic czy naprawde potrzebny jest deviceCommand
					new String[]{"command", "type", "sn", "deviceCommand", "smsAck"},
					new String[]{"sendAnyCommand", type, serialNumber, "GETCOMMLOCK", String.valueOf(true)});			
		}
		LogDisplayer.addLog(name, lxRemoteUpdateSQ, Messages.getString("RegisteredServer.RemoteUpdateLog").replaceAll("\\{0}", type.toUpperCase()).replaceAll("\\{1}", serialNumber));
		return b;
	}

	/**
	 * Asks for the device's receive buffer size with the given ttl; routed through LXRemoteSQList.
	 */
	public boolean sendLXRemoteGetDeviceRecvBufferSize(String type, String serialNumber, int timeout){
		boolean b;
		synchronized (cmdClient) {	
			lxRemoteUpdateSQ=cmdClient.getLastCMDSQ();			
			lxSpecialUpdateInfo.LXRemoteSQList.add(lxRemoteUpdateSQ);
			b= cmdClient.sendMessage
			(															
					new String[]{"command", "type", "sn", "ttl"},
					new String[]{"getDeviceRecvBufferSize", type, serialNumber, String.valueOf(timeout)});			
		}
		LogDisplayer.addLog(name, lxRemoteUpdateSQ, Messages.getString("RegisteredServer.RemoteUpdateLog").replaceAll("\\{0}", type.toUpperCase()).replaceAll("\\{1}", serialNumber)+"...");
		return b;
	}


	// SEND REMOTE UPDATE TO LX
	public boolean sendLXRemoteUpdateSendDataRaw(String type,String sn,String cmd) {
		// Raw variant of sendLXRemoteUpdateSendData; its number also goes into LXRemoteSQList.
		boolean sendSuccess;
		
		synchronized( cmdClient){
			lxRemoteUpdateSQ = cmdClient.getLastCMDSQ();
			lxSpecialUpdateInfo.LXRemoteSQList.add(lxRemoteUpdateSQ);
			
			sendSuccess = cmdClient.sendMessage(new String[]{"command","type","sn","deviceCommand"}, new String[]{"sendAnyCommandRaw",type,sn,cmd});
		}
		LogDisplayer.addLog(name, lxRemoteUpdateSQ,Messages.getString("RegisteredServer.SendUpdateRawLog").replaceAll("\\{0}",type.toUpperCase()).replaceAll("\\{1}",sn));
		
		return sendSuccess;
	}

	// SEND FIRMWARE UNLOCK CODE
	public boolean sendTemporaryUnlockFirmware(String type,String sn,String cmd) {
		
		// Sends TMPUNLOCKFRMW= followed by the code; the answer goes to unlockFrmDialog through
		// tmpUnlockFirmwareSQ. Nothing is logged.
		boolean sendSuccess;
		
		synchronized( cmdClient){
			tmpUnlockFirmwareSQ = cmdClient.getLastCMDSQ();
			String dataPacket = "TMPUNLOCKFRMW=" + cmd;
					
			sendSuccess = cmdClient.sendMessage(new String[]{"command","type","sn","deviceCommand"}, new String[]{"sendAnyCommand",type,sn,dataPacket});
		}
		
		return sendSuccess;
	}

	// SEND CONFIG UNLOCK CODE
	public boolean sendTemporaryUnlockConfig(String type,String sn,String cmd) {
		
		// Same with TMPUNLOCKCFG=, sharing tmpUnlockFirmwareSQ.
		boolean sendSuccess;
		
		synchronized( cmdClient){
			tmpUnlockFirmwareSQ = cmdClient.getLastCMDSQ();
			String dataPacket = "TMPUNLOCKCFG=" + cmd;
					
			sendSuccess = cmdClient.sendMessage(new String[]{"command","type","sn","deviceCommand"}, new String[]{"sendAnyCommand",type,sn,dataPacket});
		}
		
		return sendSuccess;
	}

	// SEND DATA PACKET TO LX
	public boolean sendLXRemoteUpdateSendData(String type,String sn,String cmd) {
		// Sends one update data packet as an ordinary sendAnyCommand;
		// sendLXRemoteUpdateSendDataRaw uses sendAnyCommandRaw instead.
		boolean sendSuccess;
		
		synchronized( cmdClient){
			lxRemoteUpdateSQ = cmdClient.getLastCMDSQ();
			lxSpecialUpdateInfo.LXRemoteSQList.add(lxRemoteUpdateSQ);
			
			sendSuccess = cmdClient.sendMessage(new String[]{"command","type","sn","deviceCommand"}, new String[]{"sendAnyCommand",type,sn,cmd});
		}
		LogDisplayer.addLog(name, lxRemoteUpdateSQ,Messages.getString("RegisteredServer.SendDataLog").replaceAll("\\{0}",type.toUpperCase()).replaceAll("\\{1}",sn));
		return sendSuccess;
	}

	/**
	 * Sends queryDeviceConfig for each selected row and logs each one with its own number.
	 */
	void queryDeviceConfig(){	
		TableItem[] items = allDevicesTable.getSelection();
		for(final TableItem item : items){
			int lastSQ;
			synchronized( cmdClient){
				lastSQ = cmdClient.getLastCMDSQ();
				cmdClient.sendMessage(new String[]{"command","type","sn"}, new String[]{"queryDeviceConfig",item.getText(1),item.getText(0)});
			}
			LogDisplayer.addLog(name, lastSQ,Messages.getString("RegisteredServer.GetConfigLog").replaceAll("\\{0}",item.getText(1)).replaceAll("\\{1}",item.getText(0)));
		}	
	}

	/**
	 * AT falls through into the AG branch with SD and FP; other types do nothing.
	 */
	void setConfiguration(DeviceType type){
		switch(type){
		case PX:
			setPXConfiguration();
			break;
		case LX:
			setLXConfiguration();
			break;
		case GD:
			setGDConfiguration();
			break;
		case AT:
			
		case AG:
		case SD:
		case FP:
			setAGConfiguration();
			break;
		default:
			break;
		}
	}	

	/**
	 * Opens the PX settings dialog when the first selected row is PX, and sends setConfig with
	 * command, type and sn plus the dialog's values to every selected row. The arrays hold 3 fixed
	 * slots plus paramsSet; setConfigurationCommand fills sn for each row.
	 */
	void setPXConfiguration(){	
		TableItem[] items = allDevicesTable.getSelection();	
		if(items.length>0
			&& items[0].getText(1).equalsIgnoreCase("PX")){
			PXSettingsDialog dialog = new PXSettingsDialog(shell);
			dialog.open();

			// Nothing is sent when the dialog set no value.
			if(dialog.paramsSet>0){
				String[] params = new String[dialog.paramsSet+3];
				String[] values = new String[dialog.paramsSet+3];
				int index=0;
				params[index]="command";values[index]="setConfig";index++;
				params[index]="type";values[index]="px";index++;
				params[index]="sn";index++;

				if(dialog.sms!=null){
					params[index]="sms";values[index]=dialog.sms;index++;
				}

				StringBuilder msg = new StringBuilder();
				for(int i=3;i<params.length;i++){
					msg.append(params[i]).append("='").append(values[i]).append("' ");
				}
				setConfigurationCommand(items, params, values, msg);
			}
		}	
	}

	/**
	 * LX settings with the same layout, plus optional server, port, APN, user, password, SMS,
	 * period, kill and DNS values. The servers map is saved after the dialog whether or not
	 * anything was set.
	 */
	void setLXConfiguration(){
		TableItem[] items = allDevicesTable.getSelection();	
		if(items.length>0
			&& items[0].getText(1).equalsIgnoreCase("LX")){

			LXSettingsDialog dlg = new LXSettingsDialog(shell,templates,DeviceType.LX);
			dlg.open();

			cshell.saveServersMap();

			if(dlg.paramsSet>0){
				String[] params = new String[dlg.paramsSet+3];
				String[] values = new String[dlg.paramsSet+3];
				int index=0;
				params[index]="command";values[index]="setConfig";index++;
				params[index]="type";values[index]="lx";index++;
				params[index]="sn";index++;

				if(dlg.server!=null){
					params[index]="server";
					values[index++]=dlg.server;
				}
				if(dlg.port!=null){
					params[index]="port";
					values[index++]=dlg.port;
				}
				if(dlg.apn!=null){
					params[index]="apn";
					values[index++]=dlg.apn;
				}
				if(dlg.un!=null){
					params[index]="un";
					values[index++]=dlg.un;
				}
				if(dlg.pw!=null){
					params[index]="pw";
					values[index++]=dlg.pw;
				}
				if(dlg.sms!=null){
					params[index]="sms";
					values[index++]=dlg.sms;
				}
				if(dlg.tperiod!=null){
					params[index]="tperiod";
					values[index++]=dlg.tperiod;
				}
				if(dlg.bKill){
					params[index]="kill";
					values[index++]="true";
				}
				if(dlg.dns1!=null){
					params[index]="dns1";
					values[index++]=dlg.dns1;
				}
				if(dlg.dns2!=null){
					params[index]="dns2";
					values[index]=dlg.dns2;
				}
				// the password is masked in the log message
				StringBuilder msg = new StringBuilder();
				for(int i=3;i<params.length;i++){
					msg.append(params[i]).append("='").append("pw".equals(params[i]) ? "***" : values[i]).append("' ");
				}
				setConfigurationCommand(items, params, values, msg);
			}
		}
	}

	/**
	 * GD settings for rows whose type text is cp, sent with type cp; same layout as the LX
	 * variant.
	 */
	void setGDConfiguration(){
		TableItem[] items = allDevicesTable.getSelection();	
		if(items.length>0
			&& items[0].getText(1).equalsIgnoreCase("cp")){

			GDSettingsDialog dlg = new GDSettingsDialog(shell,templates,DeviceType.GD);
			dlg.open();

			cshell.saveServersMap();

			if(dlg.paramsSet>0){
				String[] params = new String[dlg.paramsSet+3];
				String[] values = new String[dlg.paramsSet+3];
				int index=0;
				params[index]="command";values[index]="setConfig";index++;
				params[index]="type";values[index]="cp";index++;
				params[index]="sn";index++;

				if(dlg.server!=null){
					params[index]="server";
					values[index++]=dlg.server;
				}
				if(dlg.port!=null){
					params[index]="port";
					values[index++]=dlg.port;
				}
				if(dlg.apn!=null){
					params[index]="apn";
					values[index++]=dlg.apn;
				}
				if(dlg.un!=null){
					params[index]="un";
					values[index++]=dlg.un;
				}
				if(dlg.pw!=null){
					params[index]="pw";
					values[index++]=dlg.pw;
				}
				if(dlg.sms!=null){
					params[index]="sms";
					values[index++]=dlg.sms;
				}
				if(dlg.tperiod!=null){
					params[index]="tperiod";
					values[index++]=dlg.tperiod;
				}
				if(dlg.bKill){
					params[index]="kill";
					values[index++]="true";
				}
				if(dlg.dns1!=null){
					params[index]="dns1";
					values[index++]=dlg.dns1;
				}
				if(dlg.dns2!=null){
					params[index]="dns2";
					values[index]=dlg.dns2;
				}
				// the password is masked in the log message
				StringBuilder msg = new StringBuilder();
				for(int i=3;i<params.length;i++){
					msg.append(params[i]).append("='").append("pw".equals(params[i]) ? "***" : values[i]).append("' ");
				}
				setConfigurationCommand(items, params, values, msg);
			}
		}
	}

	/**
	 * AG-family settings for rows of type ag, at, sd or fp. Besides the network values it sends
	 * auth, emergency, up to eight dial numbers with counts, and a key. A period ending in s is
	 * sent as tperiodSeconds without the suffix, so 30s becomes tperiodSeconds=30.
	 */
	void setAGConfiguration(){
		final TableItem[] items = allDevicesTable.getSelection();
		if(items.length>0
			&& ((items[0].getText(1).equalsIgnoreCase("ag")
					||items[0].getText(1).equalsIgnoreCase("at")	
					||items[0].getText(1).equalsIgnoreCase("sd")
					||items[0].getText(1).equalsIgnoreCase("fp")))){

			DeviceType deviceType=DeviceType.fromName(items[0].getText(1));
			AGSettingsDialog AGSettingsDlg = new AGSettingsDialog(deviceType, shell, templates);
			AGSettingsDlg.open();

			cshell.saveServersMap();

			if(AGSettingsDlg.paramsSet>0){
				String[] params = new String[AGSettingsDlg.paramsSet+3];
				String[] values = new String[AGSettingsDlg.paramsSet+3];
				int index=0;
				params[index]="command";
				values[index]="setConfig";
				index++;
				params[index]="type";
				values[index]=deviceType.getName();
				index++;
				params[index]="sn";
				index++;

				if(AGSettingsDlg.server!=null){
					params[index]="server";
					values[index++]=AGSettingsDlg.server;
				}
				if(AGSettingsDlg.port!=null){
					params[index]="port";
					values[index++]=AGSettingsDlg.port;
				}
				if(AGSettingsDlg.apn!=null){
					params[index]="apn";
					values[index++]=AGSettingsDlg.apn;
				}
				if(AGSettingsDlg.un!=null){
					params[index]="un";
					values[index++]=AGSettingsDlg.un;
				}
				if(AGSettingsDlg.pw!=null){
					params[index]="pw";
					values[index++]=AGSettingsDlg.pw;
				}
				if(AGSettingsDlg.sms!=null){
					params[index]="sms";
					values[index++]=AGSettingsDlg.sms;
				}
				if(AGSettingsDlg.tperiod!=null){
					if(AGSettingsDlg.tperiod.endsWith("s")){
						params[index]="tperiodSeconds";
						values[index++]=AGSettingsDlg.tperiod.substring(0,AGSettingsDlg.tperiod.length()-1);
					}else{
						params[index]="tperiod";
						values[index++]=AGSettingsDlg.tperiod;
					}
				}
				if(AGSettingsDlg.auth!=null){
					params[index]="auth";
					values[index++]=AGSettingsDlg.auth;
				}
				if(AGSettingsDlg.emergency!=null){
					params[index]="emergency";
					values[index++]=AGSettingsDlg.emergency;
				}
				if(AGSettingsDlg.dial1!=null){
					params[index]="dialNo1";
					values[index++]=AGSettingsDlg.dial1;
				}
				if(AGSettingsDlg.dialc1!=null){
					params[index]="dialCount1";
					values[index++]=AGSettingsDlg.dialc1;
				}
				if(AGSettingsDlg.dial2!=null){
					params[index]="dialNo2";
					values[index++]=AGSettingsDlg.dial2;
				}
				if(AGSettingsDlg.dialc2!=null){
					params[index]="dialCount2";
					values[index++]=AGSettingsDlg.dialc2;
				}
				if(AGSettingsDlg.dial3!=null){
					params[index]="dialNo3";
					values[index++]=AGSettingsDlg.dial3;
				}
				if(AGSettingsDlg.dialc3!=null){
					params[index]="dialCount3";
					values[index++]=AGSettingsDlg.dialc3;
				}
				if(AGSettingsDlg.dial4!=null){
					params[index]="dialNo4";
					values[index++]=AGSettingsDlg.dial4;
				}
				if(AGSettingsDlg.dialc4!=null){
					params[index]="dialCount4";
					values[index++]=AGSettingsDlg.dialc4;
				}
				if(AGSettingsDlg.dial5!=null){
					params[index]="dialNo5";
					values[index++]=AGSettingsDlg.dial5;
				}
				if(AGSettingsDlg.dialc5!=null){
					params[index]="dialCount5";
					values[index++]=AGSettingsDlg.dialc5;
				}
				if(AGSettingsDlg.dial6!=null){
					params[index]="dialNo6";
					values[index++]=AGSettingsDlg.dial6;
				}
				if(AGSettingsDlg.dialc6!=null){
					params[index]="dialCount6";
					values[index++]=AGSettingsDlg.dialc6;
				}
				if(AGSettingsDlg.dial7!=null){
					params[index]="dialNo7";
					values[index++]=AGSettingsDlg.dial7;
				}
				if(AGSettingsDlg.dialc7!=null){
					params[index]="dialCount7";
					values[index++]=AGSettingsDlg.dialc7;
				}
				if(AGSettingsDlg.dial8!=null){
					params[index]="dialNo8";
					values[index++]=AGSettingsDlg.dial8;
				}
				if(AGSettingsDlg.dialc8!=null){
					params[index]="dialCount8";
					values[index++]=AGSettingsDlg.dialc8;
				}
				if(AGSettingsDlg.bKill){
					params[index]="kill";
					values[index++]="true";
				}
				if(AGSettingsDlg.key!=null){
					params[index]="key";
					values[index]=AGSettingsDlg.key;
				}

				// the password and the key are masked in the log message
				StringBuilder msg = new StringBuilder();
				for(int i=3;i<params.length;i++){
					msg.append(params[i]).append("='").append("pw".equals(params[i]) || "key".equals(params[i]) ? "***" : values[i]).append("' ");
				}
				// only "AG", "AT", "SD" and "FP" devices
				for(final TableItem item : items){
					// Unlike setConfigurationCommand, each row is sent with its own type, and rows
					// of other types are skipped.
					values[1]=item.getText(1);
					values[2] = item.getText(0);
					if(values[1].equals("at")
						||values[1].equals("ag")
						||values[1].equals("sd")
						||values[1].equals("fp")){

						int lastSQ;
						synchronized( cmdClient){
							lastSQ = cmdClient.getLastCMDSQ();
							cmdClient.sendMessage(params,values);
						}						
						LogDisplayer.addLog(name, lastSQ,Messages.getString("RegisteredServer.SetConfigLog").replaceAll("\\{0}",item.getText(1)).replaceAll("\\{1}",item.getText(0)).replaceAll("\\{2}",msg.toString()));
					}
				}
			}
		}
	}

	/**
	 * Sends the same parameters to each row, writing the row's serial into values[2]; the type in
	 * values[1] stays the one the caller set.
	 */
	private void setConfigurationCommand(TableItem[] items, String[] params, String[] values, StringBuilder msg) {
		for(final TableItem item : items){
			values[2] = item.getText(0);

			int lastSQ;
			synchronized( cmdClient){
				lastSQ = cmdClient.getLastCMDSQ();
				cmdClient.sendMessage(params,values);
			}
			LogDisplayer.addLog(name, lastSQ,Messages.getString("RegisteredServer.SetConfigLog").replaceAll("\\{0}",item.getText(1)).replaceAll("\\{1}",item.getText(0)).replaceAll("\\{2}",msg.toString()));
		}
	}

	/**
	 * Sends queryDeviceFirmwareVersion for each selected row.
	 */
	private void getVersion() {
		/**
		 * Pobiera informacje o urzadzeniach
		 */
		TableItem[] items = allDevicesTable.getSelection();
		for(final TableItem item : items){
			int lastSQ;
			synchronized( cmdClient){
				lastSQ = cmdClient.getLastCMDSQ();
				cmdClient.sendMessage(new String[]{"command","type","sn"}, new String[]{"queryDeviceFirmwareVersion",item.getText(1),item.getText(0)});
			}
			LogDisplayer.addLog(name, lastSQ,Messages.getString("RegisteredServer.GetVersionLog").replaceAll("\\{0}",item.getText(1)).replaceAll("\\{1}",item.getText(0)));
		}
	}

	/**
	 * Sends a fixed raw query to every selected non-PX row; PX rows only get a log line with
	 * sequence 0.
	 */
	private void memoryStatusCommand() {
		/**
		 * Pobiera informacje o urzadzeniach
		 */
		TableItem[] items = allDevicesTable.getSelection();
		for(final TableItem item : items){
			if(!"PX".equalsIgnoreCase(item.getText(1))) {
				int lastSQ;
				synchronized( cmdClient){
					lastSQ = cmdClient.getLastCMDSQ();
					cmdClient.sendMessage(new String[]{"command","type","sn","deviceCommand"}, new String[]{"sendAnyCommandRaw",item.getText(1),item.getText(0), "0x00100000000000000010"});
				}
				LogDisplayer.addLog(name, lastSQ,Messages.getString("RegisteredServer.GetConfigMemoryStatus").replaceAll("\\{0}",item.getText(1)).replaceAll("\\{1}",item.getText(0)));
			} else {
				LogDisplayer.addLog(name, 0L, "Command unsupported by PX. ");
			}
		}
	}

	/**
	 * Sends the client's current local time as yyyy-MM-dd HH:mm:ss to each ag, at or sd row; the
	 * time is formatted anew for each row.
	 */
	void setTimeCommand(TableItem[] items) {
		for(final TableItem item : items){
			SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String msg = simpleFormat.format(new Date()); //aktualna data w formacie yyyy-mm-dd hh:mm:ss

			if(item.getText(1).equalsIgnoreCase("ag")
					||item.getText(1).equalsIgnoreCase("at")	
					||item.getText(1).equalsIgnoreCase("sd")){

				int lastSQ;
				synchronized( cmdClient){
					lastSQ = cmdClient.getLastCMDSQ();
					cmdClient.sendMessage(new String[]{"command","type","sn", "dts"}, new String[]{"setTime",item.getText(1),item.getText(0), msg});
				}
				LogDisplayer.addLog(name, lastSQ,Messages.getString("RegisteredServer.SetTimeLog").replaceAll("\\{0}",msg).replaceAll("\\{1}",item.getText(1)).replaceAll("\\{2}",item.getText(0)));
			}
		}
	}

	/**
	 * queryDeviceLocation for ag, at, sd and fp rows only.
	 */
	void getLocationCommand(TableItem[] items) {
		for(final TableItem item : items){
			if(item.getText(1).equalsIgnoreCase("ag")
					||item.getText(1).equalsIgnoreCase("at")	
					||item.getText(1).equalsIgnoreCase("sd")
					||item.getText(1).equalsIgnoreCase("fp")){

				int lastSQ;
				synchronized( cmdClient){
					lastSQ = cmdClient.getLastCMDSQ();
					cmdClient.sendMessage(new String[]{"command","type","sn"}, new String[]{"queryDeviceLocation",item.getText(1),item.getText(0)});
				}
				LogDisplayer.addLog(name, lastSQ,Messages.getString("RegisteredServer.GetLocationLog").replaceAll("\\{0}",item.getText(1)).replaceAll("\\{1}",item.getText(0)));
			}
		}
	}

	/**
	 * resetDevice for every selected row, whatever its type.
	 */
	void resetDeviceCommand(TableItem[] items) {
		for(final TableItem item : items){
			int lastSQ;
			synchronized( cmdClient){
				lastSQ = cmdClient.getLastCMDSQ();
				cmdClient.sendMessage(new String[]{"command","type","sn"}, new String[]{"resetDevice",item.getText(1),item.getText(0)});
			}
			LogDisplayer.addLog(name, lastSQ,Messages.getString("RegisteredServer.ResetDeviceLog").replaceAll("\\{0}",item.getText(1)).replaceAll("\\{1}",item.getText(0)));
		}
	}


    /**
     * Metoda wysyla komende użytkownika do serwera.
     */
    private void customCommand()
    {
        // Opens the custom-command dialog when the first selected row is ag, lx, cp, at, sd or fp,
        // and sends the accepted text to every selected row through sendCustomMessage.
        boolean shiftPressed = false;

        TableItem[] items = allDevicesTable.getSelection();
        if (items.length > 0 && (items[0].getText(1).equalsIgnoreCase("ag") ||
                items[0].getText(1).equalsIgnoreCase("lx") ||
                items[0].getText(1).equalsIgnoreCase("cp") ||
                items[0].getText(1).equalsIgnoreCase("at") ||
                items[0].getText(1).equalsIgnoreCase("sd") ||
                items[0].getText(1).equalsIgnoreCase("fp")))
        {
            AGAnyCommandDialog agCustomCommandDialog = new AGAnyCommandDialog(shell, lastAGCustomCommand);
            String value = agCustomCommandDialog.open();
            if (value != null)
            {
                lastAGCustomCommand = value;
                for (TableItem item : items)
                {
                    sendCustomMessage(value, item.getText(1), item.getText(0));
                }
            }
        }
    }

    /**
     * Sends a device command as sendAnyCommand with smsAck true. The log uses literal replace, so
     * a command containing $ or \ is logged unchanged.
     */
    public boolean sendCustomMessage(String value, String type, String sn)
    {
        int sq;
        boolean sendSuccess;

        synchronized (cmdClient)
        {
            sq = cmdClient.getLastCMDSQ();
            sendSuccess = cmdClient.sendMessage(new String[]{"command", "type", "sn", "deviceCommand", "smsAck"},
                    new String[]{"sendAnyCommand", type, sn, value, String.valueOf(true)});
        }

        LogDisplayer.addLog(name,
                sq,
                Messages.getString("RegisteredServer.CustomLog").replace("{0}", value).replace("{1}", type).replace("{2}", sn));
        return sendSuccess;
    }

    /**
     * Metoda do wykonywania dynamicznych komend serwera.
     *
     * @param serialNumber    Numer seryjny urządzenia
     * @param devType         Typ urządzenia
     * @param data            Komenda w postaci stringa
     * @param smsAck          Wartość parametru smsAck przekazywana do serwera
     * @param isRaw           Czy komenda ma zostać wysłana jako "sendAnyCommandRaw" zamiast "sendAnyCommand"
     * @return Zwraca informację - czy udało się, czy NIE udało się wysłać komendy
     */
    public boolean sendECCommand(String serialNumber, String devType, String data, boolean smsAck, boolean isRaw)
    {
        // Sends through the EC dialog's number, so dispatch forwards the answer to that dialog;
        // isRaw switches the command to sendAnyCommandRaw.
        boolean sendSuccess;

        synchronized (cmdClient)
        {
            sendECCommandSQ = cmdClient.getLastCMDSQ();
            sendSuccess = cmdClient.sendMessage(new String[]{"command", "type", "sn", "deviceCommand", "smsAck"},
                    new String[]{isRaw ? "sendAnyCommandRaw" : "sendAnyCommand", devType, serialNumber, data, String.valueOf(smsAck)});
        }

        LogDisplayer.addLog(name,
                sendECCommandSQ,
                Messages.getString("RegisteredServer.CustomLog").replace("{0}", data).replace("{1}", devType).replace("{2}", serialNumber));
        return sendSuccess;
    }

    /**
     * Metoda która wysyła komendę do serwera, a ten ma wymusić rozłączenie urządzeń
     */
    private void disconnectDevicesCommand()
    {
        // Asks the server to disconnect each selected device.
        TableItem[] items = allDevicesTable.getSelection();

        int sq;
        for (TableItem item : items)
        {
            synchronized (cmdClient)
            {
                sq = cmdClient.getLastCMDSQ();
                cmdClient.sendMessage(new String[]{"command", "type", "sn"}, new String[]{"disconnectDevice", item.getText(1), item.getText(0)});
            }
            LogDisplayer.addLog(name,
                    sq,
                    Messages.getString("RegisteredServer.DisconnectDeviceLog").replaceAll("\\{0}", item.getText(1)).replaceAll("\\{1}", item.getText(0)));
        }
    }

    /**
     * Metoda do usuwania kolejki komend na serwerze - komenda do serwera.
     */
    private void purgeQueueCommand()
    {
        // Asks the server to empty each selected device's command queue.
        TableItem[] items = allDevicesTable.getSelection();

        int sq;
        for (TableItem item : items)
        {
            synchronized (cmdClient)
            {
                sq = cmdClient.getLastCMDSQ();
                cmdClient.sendMessage(new String[]{"command", "type", "sn"}, new String[]{
                        "purgeQueue",
                        item.getText(1),
                        item.getText(0)});
            }
            LogDisplayer.addLog(name,
                    sq,
                    Messages.getString("RegisteredServer.RemoveQueueLog").replaceAll("\\{0}", item.getText(1)).replaceAll("\\{1}", item.getText(0)));
        }
    }

    /**
     * Uruchamia zdalna aktualizacje.<br>
     * Jesli nie zaznaczono urzadzen pozwala wybrac z jakiej listy urządzen ma korzystac.
     */
    private void updateFirmwareInDevices()
    {
        // Starts a remote update. With nothing selected, a chooser returns type:serial strings
        // such as lx:1234, and the matching rows are selected first; when the chooser's result
        // flag is false nothing happens.
        if (allDevicesTable.getSelection().length == 0)
        {
            LXSpecialRemoteUpdateChooserDialog chooser = new LXSpecialRemoteUpdateChooserDialog(shell);
            Pair<Boolean, Set<String>> result = chooser.open();
            if (result.getKey())
            {
                allDevicesTable.deselectAll();
                Set<String> csvSet = result.getVal();
                for (int i = 0; i < allDevicesTable.getItemCount(); i++)
                {
                    TableItem item = allDevicesTable.getItem(i);
                    String element = item.getText(1) + ":" + item.getText(0);
                    if (csvSet.contains(element))
                    {
                        allDevicesTable.select(i);
                    }
                }
                showLxRemoteUpdate();
            }
        }
        else
        {
            showLxRemoteUpdate();
        }
    }

    /**
     * Wlacza tryb samej aktualizacji firmware na czas uruchomienia zdalnej aktualizacji.
     */
    private void showLxRemoteUpdate()
    {
        // Firmware-only mode lasts exactly as long as lxRemoteUpdate runs.
        onlyFirmwareUpdateView = true;
        lxRemoteUpdate();
        onlyFirmwareUpdateView = false;
    }

    /**
     * Metoda uruchamiająca okno zdalnej aktualizacji zaznaczonych urządzeń.
     */
    void lxRemoteUpdate()
    {
        // Collects the selected rows, refuses the whole run if any row's mode is an SMS connector,
        // and splits the rows into connected (connect time set) and not connected. The connected
        // ones must all share one type. In firmware-only mode one special dialog handles them all;
        // otherwise a dialog opens for each device in turn. Rows the dialog leaves in newItems are
        // tried again.
        lxSpecialUpdateInfo.LXRemoteSQList = new ConcurrentSkipListSet<>();
        lxSpecialUpdateInfo.devicesInProcess = new ConcurrentLinkedQueue<TableItem>();
        lxSpecialUpdateInfo.notActiveDevices = new ConcurrentLinkedQueue<TableItem>();
        lxSpecialUpdateInfo.deviceUpdateInfoList = new ConcurrentLinkedQueue<>();

        ArrayList<TableItem> markedActiveDevices = new ArrayList<TableItem>();
        for (TableItem item : allDevicesTable.getSelection())
        {
            // A row whose mode names a GSM or SMSC connector stops the run with an error.
            String connectMode = item.getText(3);
            if (connectMode != null && smsConnectors.containsKey(connectMode))
            {
                showErrorSMSConnnectType(item.getText(1), item.getText(0));
                return;
            }

            if (item.getText(4).length() > 0)
            {
                markedActiveDevices.add(item);
                lxSpecialUpdateInfo.devicesInProcess.add(item);
            }
            else
            {
                lxSpecialUpdateInfo.notActiveDevices.add(item);
            }
        }
        // Counts only connected rows.
        lxSpecialUpdateInfo.allSelectedDevices = markedActiveDevices.size();
        if (markedActiveDevices.size() > 0)
        {
            // grupa odbiorników
            String firstDeviceType = markedActiveDevices.get(0).getText(1);
            for (TableItem item : markedActiveDevices)
            {
                if (!firstDeviceType.equals(item.getText(1)))
                {
                    int style = SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL;
                    MessageBox messageBox = new MessageBox(shell, style);
                    messageBox.setText(Messages.getString("Common.Error"));
                    messageBox.setMessage(Messages.getString("LXRemoteUpdateDialog.RemoteUpdateDeviceNotTheSame"));
                    messageBox.open();
                    return;
                }
            }

            LXRemoteUpdateDialog.OperationType opType = LXRemoteUpdateDialog.OperationType.NOTHING;
            LXSpecialRemoteUpdateDialog.OperationType opTypeSP = LXSpecialRemoteUpdateDialog.OperationType.NOTHING;
            String fileName = "";
            String logFile = "";
            StringBuffer messages = new StringBuffer();

            Map<TableItem, Integer> repeatFailedCount = new HashMap<TableItem, Integer>();
            if (markedActiveDevices.size() > 0)
            {
                if (onlyFirmwareUpdateView)
                {
                    lxSpecialRemoteUpdateDialog = new LXSpecialRemoteUpdateDialog(
                            shell, registeredServer, opTypeSP, fileName, logFile, messages, lxSpecialUpdateInfo);
                    lxSpecialRemoteUpdateDialog.open();
                }
                else
                {
                    // urzadzenia dodane w trakcie (newItems) trafiaja na koniec listy i sa ponawiane
                    for (int i = 0; i < markedActiveDevices.size(); i++)
                    {
                        try
                        {
                            newItems = new ArrayList<TableItem>();

                            // Multiple mode needs more than one device and a common type; the last
                            // device of the series is flagged separately.
                            boolean isMultiple = markedActiveDevices.size() > 1 && selectedType != DeviceType.UNK;
                            boolean isMultipleLast = isMultiple && i == (markedActiveDevices.size() - 1);

                            lxRemoteUpdateDlg = new LXRemoteUpdateDialog(shell, registeredServer,
                                    markedActiveDevices.get(i).getText(0),
                                    markedActiveDevices.get(i).getText(1),
                                    opType, fileName, logFile, isMultiple, isMultipleLast, messages, i,
                                    markedActiveDevices.get(i));

                            lxRemoteUpdateDlg.open(onlyFirmwareUpdateView);
                        }
                        catch (Exception e)
                        {
                            String message = "Error occurred in device with serial number "
                                    + markedActiveDevices.get(i).getText() + " "
                                    + selectedType + " "
                                    + opType + " using file "
                                    + fileName
                                    + " Stacktrace: "
                                    + Arrays.toString(e.getStackTrace());
                            LogDisplayer.addLog(name,
                                    lxRemoteUpdateSQ,
                                    message);
                            e.printStackTrace();
                        }
                        finally
                        {
                            ArrayList<TableItem> tmpNewItems = new ArrayList<TableItem>();
                            for (TableItem item : newItems)
                            {
                                int count = 0;
                                if (repeatFailedCount.containsKey(item))
                                {
                                    count = repeatFailedCount.get(item);
                                }
                                // Example with REPEAT_FIRMWARE_UPDATE_COUNT 2: a row returned
                                // after every attempt is queued again twice, so it is tried three
                                // times in all.
                                repeatFailedCount.put(item, count + 1);

                                if (count < lxSpecialUpdateInfo.REPEAT_FIRMWARE_UPDATE_COUNT)
                                    tmpNewItems.add(item);
                            }

                            markedActiveDevices.addAll(tmpNewItems);

                            if (selectedType != DeviceType.UNK)
                            {
                                // With a common type, each dialog starts from the previous one's
                                // operation, file and log file.
                                opType = lxRemoteUpdateDlg.getOperationType();
                                fileName = lxRemoteUpdateDlg.getFileName();
                                logFile = lxRemoteUpdateDlg.getLogFile();
                            }
                            lxRemoteUpdateDlg = null;
                        }
                    }
                }
            }
        }
        else
        {
            // error
            int style = SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL;
            MessageBox messageBox = new MessageBox(shell, style);
            messageBox.setText(Messages.getString("Common.Error"));
            messageBox.setMessage(Messages.getString("LXRemoteUpdateDialog.RemoteUpdateDeviceNotSelected"));
            messageBox.open();
        }
    }

    private void showErrorSMSConnnectType(String deviceType, String deviceSerialNumber)
    {
        MessageDialog messageDialog = new MessageDialog(
                shell,
                Messages.getString("RegisteredServer.ErrorDeviceInSMSMode"),
                null,
                Messages.getString("RegisteredServer.CannotPerformRemoteUpdateBecauseDeviceIsInSMSMode")
                        .replace("{0}", deviceType.toUpperCase())
                        .replace("{1}", deviceSerialNumber),
                MessageDialog.ERROR,
                new String[]{Messages.getString("Common.OK")},
                0);
        messageDialog.open();
    }

    /**
     * Pokazuje dialog zmiany i wysyła wartości blokad do urządzenia.<br>
     * Obsługuje zarówno blokady trwale jak i tymczasowe (zamienia je w hex).
     */
    void showLxInputLocksDialog(TableItem[] items)
    {
        // Sends the permanent lock value as a decimal Input numblk and the temporary one as
        // RLIMIT= with a hex value, each only if chosen in the dialog. Example: a temporary value
        // of 255 is sent as RLIMIT=0xff.
        LXInputLocksDialog dialog = new LXInputLocksDialog(shell);
        if (dialog.open())
        {
            String num = String.valueOf(dialog.getValue());
            String numTMP = "0x" + Integer.toHexString(dialog.getValueTmp());
            for (TableItem item : items)
            {
                int sq;
                if (dialog.isSendLocks())
                {
                    synchronized (cmdClient)
                    {
                        sq = cmdClient.getLastCMDSQ();
                        cmdClient.sendMessage(new String[]{"command", "type", "sn", "numblk"},
                                new String[]{"Input", item.getText(1), item.getText(0), num});
                    }
                    LogDisplayer.addLog(name,
                            sq,
                            Messages.getString("RegisteredServer.SetLockLog")
                                    .replaceAll("\\{0}", num)
                                    .replaceAll("\\{1}", item.getText(1))
                                    .replaceAll("\\{2}", item.getText(0)));
                }
                if (dialog.isSendLocksTmp())
                {
                    synchronized (cmdClient)
                    {
                        sq = cmdClient.getLastCMDSQ();
                        cmdClient.sendMessage(new String[]{"command", "type", "sn", "deviceCommand"},
                                new String[]{"sendAnyCommand", item.getText(1), item.getText(0), "RLIMIT=" + numTMP});
                    }
                    LogDisplayer.addLog(name,
                            sq,
                            Messages.getString("RegisteredServer.SetUnlockTmpLog")
                                    .replaceAll("\\{0}", numTMP)
                                    .replaceAll("\\{1}", item.getText(1))
                                    .replaceAll("\\{2}", item.getText(0)));
                }
            }
        }
    }

    /**
     * Pokazuje okno z poleceniami AT dla urządzeń {@link DeviceType#LX}, {@link DeviceType#PX} oraz typu "cp"
     */
    void lxATCommand(TableItem[] items)
    {
        // Opens one AT command dialog per px, lx or cp row, one after another. The field is set
        // while each dialog is open so dispatch can forward its answers.
        for (TableItem item : items)
        {
            if (item.getText(1).equalsIgnoreCase("px") ||
                    item.getText(1).equalsIgnoreCase("lx") ||
                    item.getText(1).equalsIgnoreCase("cp"))
            {
                pxATCommandDialog = new PXATCommandDialog(shell, registeredServer, item.getText(0), item.getText(1));
                pxATCommandDialog.open();
                pxATCommandDialog = null;
            }
        }
    }

    /**
     * Same for RS232 data, on lx and px rows only.
     */
    void lx_px_SendRS232Command(TableItem[] items)
    {
        for (TableItem item : items)
        {
            if (item.getText(1).equalsIgnoreCase("lx") ||
                    item.getText(1).equalsIgnoreCase("px"))
            {
                sendRS232CommandDialog =
                        new LXSendRS232CommandDialog(shell, registeredServer, item.getText(0), item.getText(1));
                sendRS232CommandDialog.open();
                sendRS232CommandDialog = null;
            }
        }
    }

    /**
     * Metoda przekazuje informacje o przelaczeniu wyjscia do odpowiednich innych metod.
     */
    void changeOutputState(DeviceType type, String selectedText)
    {
        // PX and LX share lxOutput; other types send nothing.
        switch (type)
        {
            case PX:
            case LX:
                lxOutput(selectedText);
                break;
            case GD:
                gdOutput(selectedText);
                break;
        }
    }

    /**
     * Metoda która tworzy komende do wysłania do urządzenia {@link DeviceType#LX}
     * @param selectedText tekst wybranej pozycji menu, okreslajacy wyjscie i jego stan
     */
    void lxOutput(String selectedText)
    {
        // Maps the chosen menu text back to an output and a state by comparing it with the same
        // localized texts the menus use; an unknown text sends nothing. The generic and LX names
        // reach the same outputs: Out0 is sab, Out1 aux, Out2 aux2 and Out3 aux3.
        String state;
        String num;
        TableItem[] items = allDevicesTable.getSelection();

        if (selectedText.equals(Messages.getString("RegisteredServer.TurnOnAuxN").replace("{0}", "1")))
        {
            state = "ON";
            num = "aux";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOnAuxN").replace("{0}", "2")))
        {
            state = "ON";
            num = "aux2";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOnSab")))
        {
            state = "ON";
            num = "sab";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOffAuxN").replace("{0}", "1")))
        {
            state = "OFF";
            num = "aux";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOffAuxN").replace("{0}", "2")))
        {
            state = "OFF";
            num = "aux2";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOffSab")))
        {
            state = "OFF";
            num = "sab";
        }
        /* Dzialanie "dla niewtajemniczonych" */
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOnOut0LX")))
        {
            state = "ON";
            num = "sab";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOffOut0LX")))
        {
            state = "OFF";
            num = "sab";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOnOut1LX")))
        {
            state = "ON";
            num = "aux";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOffOut1LX")))
        {
            state = "OFF";
            num = "aux";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOnOut2LX")))
        {
            state = "ON";
            num = "aux2";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOffOut2LX")))
        {
            state = "OFF";
            num = "aux2";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOnOut3LX")))
        {
            state = "ON";
            num = "aux3";
        }
        else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOffOut3LX")))
        {
            state = "OFF";
            num = "aux3";
        }

        else
        {
            return;
        }

        int sq;
        for (TableItem item : items)
        {
            synchronized (cmdClient)
            {
                sq = cmdClient.getLastCMDSQ();
                cmdClient.sendMessage(new String[]{"command", "type", "sn", "num", "state"},
                        new String[]{"Output", item.getText(1), item.getText(0), num, state});
            }

            LogDisplayer.addLog(name,
                    sq,
                    Messages.getString("RegisteredServer.SendToServer")
                            .replaceAll("\\{0}", selectedText)
                            .replaceAll("\\{1}", item.getText(1))
                            .replaceAll("\\{2}", item.getText(0))
            );
        }
    }


	/**
	 * GD variant: outputs 1 and 2 accept both the generic AuxN texts and the GD texts, while
	 * outputs 3 and 4 accept only the GD texts.
	 */
	void gdOutput(String selectedText) {
		TableItem[] items = allDevicesTable.getSelection();
		String state;
		String num;
		if (selectedText.equals(Messages.getString("RegisteredServer.TurnOnAuxN").replace("{0}", "1"))
				|| selectedText.equals(Messages.getString("RegisteredServer.TurnOnOutNGD").replace("{0}", "1"))) {
			state = "ON";
			num = "aux";
		} else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOnAuxN").replace("{0}", "2"))
				|| selectedText.equals(Messages.getString("RegisteredServer.TurnOnOutNGD").replace("{0}", "2"))) {
			state = "ON";
			num = "aux2";
		} else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOffAuxN").replace("{0}", "1"))
				|| selectedText.equals(Messages.getString("RegisteredServer.TurnOffOutNGD").replace("{0}", "1"))) {
			state = "OFF";
			num = "aux";
		} else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOffAuxN").replace("{0}", "2"))
				|| selectedText.equals(Messages.getString("RegisteredServer.TurnOffOutNGD").replace("{0}", "2"))) {
			state = "OFF";
			num = "aux2";
		} else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOffOutNGD").replace("{0}", "3"))) {
			state = "OFF";
			num = "aux3";
		} else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOnOutNGD").replace("{0}", "3"))) {
			state = "ON";
			num = "aux3";
		} else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOffOutNGD").replace("{0}", "4"))) {
			state = "OFF";
			num = "aux4";
		} else if (selectedText.equals(Messages.getString("RegisteredServer.TurnOnOutNGD").replace("{0}", "4"))) {
			state = "ON";
			num = "aux4";
		} else {
			return;
		}
		for (TableItem item : items) {
			int sq;
			synchronized (cmdClient) {
				sq = cmdClient.getLastCMDSQ();
				cmdClient.sendMessage(new String[] { "command", "type", "sn", "num", "state" },
						new String[] { "Output", item.getText(1), item.getText(0), num, state });
			}
			LogDisplayer.addLog(name, sq, Messages.getString("RegisteredServer.SendToServer")
					.replaceAll("\\{0}", selectedText).replaceAll("\\{1}", item.getText(1))
					.replaceAll("\\{2}", item.getText(0)));
		}
	}

	/**
	 * Derives the lock state and zone from the menu text. The state is ON when the text contains
	 * the Lock text; the zone is the first digit from 1 to 8 found, sab for the tamper entries,
	 * and 0 when no digit appears. Example: a text ending in 3 sends num 3.
	 */
	void pxInput(TableItem[] items, String selectedText) {
		String blk = selectedText.contains(Messages.getString("RegisteredServer.Lock")) ? "ON" : "OFF";
		String num = null;
		for (int i = 1; i <= 8; i++) {
			if (selectedText.contains(String.valueOf(i))) {
				num = String.valueOf(i);
				break;
			}
		}
		if (num == null) {
			if (selectedText.equals(Messages.getString("RegisteredServer.LockTamper"))
					|| selectedText.equals(Messages.getString("RegisteredServer.UnlockTamper"))) {
				num = "sab";
			} else {
				num = "0";
			}
		}
		for (TableItem item : items) {
			int sq;
			synchronized (cmdClient) {
				sq = cmdClient.getLastCMDSQ();
				cmdClient.sendMessage(new String[] { "command", "type", "sn", "num", "blk" },
						new String[] { "Input", item.getText(1), item.getText(0), num, blk });
			}
			LogDisplayer.addLog(name, sq, Messages.getString("RegisteredServer.SendToServer")
					.replaceAll("\\{0}", selectedText).replaceAll("\\{1}", item.getText(1))
					.replaceAll("\\{2}", item.getText(0)));
		}
	}

	/**
	 * Wysyła pakiet inicjalizujący proces logowania
	 * 
	 * @return Prawdą, jeżeli powiodło się.
	 */
	public boolean sendInitAuthCommand(CommandClient client) {
		// Starts the chap-md5 login on the given channel; authSQ routes the answer to the login
		// dialog.
		boolean ret;
		synchronized (client) {
			authSQ = client.getLastCMDSQ();
			ret = client.sendMessage(new String[] { "command", "protocol" }, new String[] { "initAuth", "chap-md5" });
		}
		LogDisplayer.addLog(name, authSQ, Messages.getString("RegisteredServer.InithAuthLog"));
		return ret;
	}

	/**
	 * Wysyła pakiet z żądaniem autoryzacji
	 * 
	 * @return Prawdą, jeżeli powiodło się.
	 */
	public boolean sendAuthCommand(CommandClient client, final String resp) {
		// Sends the challenge response; shares authSQ with initAuth.
		boolean ret;
		synchronized (client) {
			authSQ = client.getLastCMDSQ();
			ret = client.sendMessage(new String[] { "command", "protocol", "challengeResponse" },
					new String[] { "auth", "chap-md5", resp });
		}
		LogDisplayer.addLog(name, authSQ, Messages.getString("RegisteredServer.AuthLog"));
		return ret;
	}

	/**
	 * Once the settings dialog is confirmed, it saves the settings, rebuilds the optional columns
	 * and triggers a resize. It then forgets every row, since existing rows were sized for the old
	 * columns, and requests the list again.
	 */
	public void toolBarViewSettings() {
		DeviceViewSettingsDialog dlg = new DeviceViewSettingsDialog(shell, deviceViewSettings);
		if (dlg.open()) {
			saveServersMap();
			createAddColumns(columnResizeListener);
			if (controlAllDevices != null) {
				controlAllDevices.controlResized(null);
			}
			virtualListOfDevicesIndex = 0;
			mapDev.clear();
			mapDevByPhoneNo.clear();
			mapDevByXMLName.clear();
			mapDevByCIDName.clear();
			mapDevBySIAName.clear();
			registeredServer.queryDevices();
		}
	}

	public void toolBarRefresh() {
		registeredServer.queryDevices();
	}

	/**
	 * Requests the schema list first, routed to the wizard through querySchemasBeforeAddDeviceSQ.
	 * The dialog opens only if that request was sent, and the devices are refreshed afterwards.
	 */
	public void toolBarAddDevice() {
		addDeviceWizard = new AddNewDeviceWizard(registeredServer, null, null);
		AddNewDeviceDialog dlg = new AddNewDeviceDialog(shell, addDeviceWizard);
		AddNewDeviceDialog.setDefaultImage(ImageProducer.getImage(display, "res/add_dev_hot.png"));
		boolean sendSuccess;
		synchronized (cmdClient) {
			querySchemasBeforeAddDeviceSQ = cmdClient.getLastCMDSQ();
			sendSuccess = cmdClient.sendMessage(new String[] { "command" }, new String[] { "querySchemas" });
		}
		if (sendSuccess) {
			dlg.open();
		}
		addDeviceWizard = null;
		queryDevices();
	}

	/**
	 * Opens one wizard per selected row. A row with an empty schema column is opened as a new
	 * device with serial and type filled in. Otherwise the wizard gets phone and schema, and the
	 * full device data is requested; its answer chains the schema query.
	 */
	public void toolBarEditDevice() {
		TableItem[] items = allDevicesTable.getSelection();
		for (TableItem item : items) {
			if (item.getText(5).length() == 0) {
				addDeviceWizard = new AddNewDeviceWizard(registeredServer, item.getText(0), item.getText(1));
				AddNewDeviceDialog dlg = new AddNewDeviceDialog(shell, addDeviceWizard);
				AddNewDeviceDialog.setDefaultImage(ImageProducer.getImage(display, "res/add_dev_hot.png"));
				boolean sendSuccess;
				synchronized (cmdClient) {
					querySchemasBeforeAddDeviceSQ = cmdClient.getLastCMDSQ();
					sendSuccess = cmdClient.sendMessage(new String[] { "command" }, new String[] { "querySchemas" });
				}
				if (sendSuccess) {
					dlg.open();
				}
			} else {
				addDeviceWizard = new AddNewDeviceWizard(registeredServer, item.getText(0), item.getText(1),
						item.getText(2), item.getText(5));
				AddNewDeviceDialog dlg = new AddNewDeviceDialog(shell, addDeviceWizard);
				AddNewDeviceDialog.setDefaultImage(ImageProducer.getImage(display, "res/edit_dev_hot.png"));

				boolean sendSuccess;
				synchronized (cmdClient) {
					queryBeforeAddDeviceSQ = cmdClient.getLastCMDSQ();
					sendSuccess = cmdClient.sendMessage(new String[] { "command", "sn", "type" },
							new String[] { "queryDevicesFull", item.getText(0), item.getText(1) });
				}
				if (sendSuccess) {
					dlg.open();
				}
			}
		}
		addDeviceWizard = null;
		queryDevices();
	}

	/**
	 * Asks once, sends delDevice for each row, and refreshes the list only after a yes.
	 */
	public void toolBarDelDevice() {
		TableItem[] items = allDevicesTable.getSelection();
		if (items.length > 0) {
			String message;
			if (items.length == 1) {
				message = Messages.getString("RegisteredServer.DeleteDeviceQuestion")
						.replaceAll("\\{0}", items[0].getText(1)).replaceAll("\\{1}", items[0].getText(0));
			} else {
				message = Messages.getString("RegisteredServer.DeleteDevicesQuestion")
						.replaceAll("\\{0}", String.valueOf(items.length));
			}
			MessageDialog messageDialog = new MessageDialog(shell,
					Messages.getString("RegisteredServer.DeleteDeviceMessageDialogTitle"),
					ImageProducer.getImage(display, "res/delete_dev.png"), message, MessageDialog.QUESTION,
					new String[] { Messages.getString("IDialogConstants.YesLabel"),
							Messages.getString("IDialogConstants.NoLabel") },
					0);
			if (messageDialog.open() == 0) {
				for (TableItem item : items) {
					int sq;
					synchronized (cmdClient) {
						sq = cmdClient.getLastCMDSQ();
						cmdClient.sendMessage(new String[] { "command", "type", "sn" },
								new String[] { "delDevice", item.getText(1), item.getText(0) });
					}
					LogDisplayer.addLog(name, sq,
							Messages.getString("RegisteredServer.DeleteDeviceLog")
									.replaceAll("\\{1}", item.getText(0)).replaceAll("\\{0}", item.getText(1)));
				}
				queryDevices();
			}
		}
	}

	/**
	 * Finds a row by the last search type. Phone keys may list several numbers separated by
	 * commas, and each part is compared ignoring case; XML, SIA and CID names must match exactly.
	 * Otherwise the text is read as a serial and tried with every DeviceType in declaration order,
	 * the first match winning, and non-numeric text finds nothing. The row is selected by its idx.
	 */
	public void toolBarFindDevice() {
		FindDeviceDialog dlg = new FindDeviceDialog(shell, deviceViewSettings);
		String val = dlg.open();
		if (val != null) {
			VirtualTableEntry entry = null;
			if (deviceViewSettings.getLastFindBy() == SearchType.BY_PN) {
				for (Map.Entry<String, VirtualTableEntry> phoneNumbersEntry : mapDevByPhoneNo.entrySet()) {
					// Example: the key 111,222 matches a search for 222.
					String[] phoneNumbers = phoneNumbersEntry.getKey().split(",");
					for (String num : phoneNumbers) {
						if (num.equalsIgnoreCase(val)) {
							entry = phoneNumbersEntry.getValue();
							break;
						}
					}
					if (entry != null) {
						break;
					}
				}
			} else if (deviceViewSettings.getLastFindBy() == SearchType.BY_XMLN) {
				if (mapDevByXMLName.containsKey(val)) {
					entry = mapDevByXMLName.get(val);
				}
			} else if (deviceViewSettings.getLastFindBy() == SearchType.BY_SIAN) {
				if (mapDevBySIAName.containsKey(val)) {
					entry = mapDevBySIAName.get(val);
				}
			} else if (deviceViewSettings.getLastFindBy() == SearchType.BY_CIDN) {
				if (mapDevByCIDName.containsKey(val)) {
					entry = mapDevByCIDName.get(val);
				}
			} else {
				for (DeviceType dt : DeviceType.values()) {
					try {
						DeviceId deviceId = new DeviceId(dt, Long.parseLong(val));
						if (mapDev.containsKey(deviceId)) {
							entry = mapDev.get(deviceId);
							break;
						}
					} catch (NumberFormatException ignored) {
						continue;
					}
				}
			}
			if (entry != null) {
				allDevicesTable.setSelection(entry.getIdx());
			} else {
				MessageBox messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_INFORMATION);
				messageBox.setText(Messages.getString("RegisteredServer.FindDeviceNotFoundTitle"));
				messageBox.setMessage(Messages.getString("RegisteredServer.FindDeviceNotFoundMsg"));
				messageBox.open();
			}
		}
	}

	/**
	 * Procedura wyświetlająca błąd.
	 * 
	 * @param e
	 *            Exceptionem, która spowodowała błąd.
	 */
	public void showError(Exception e) {
		// Shows a generic database error on the UI thread; the exception itself is not shown.
		shell.getDisplay().asyncExec(new Runnable() {
			public void run() {
				MessageBox messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
				messageBox.setText(Messages.getString("Common.Error"));
				messageBox.setMessage(Messages.getString("RegisteredServer.DbError"));
				messageBox.open();
			}
		});
	}

	public DBParameters getDbParams() {
		return dbParams;
	}

	/**
	 * Copies the selected analyser lines as plain text and as RTF, each line wrapped as
	 * {line\par}. Example: lines a and b give {\rtf1\fmodern{a\par}{b\par}}.
	 */
	private void handleCopyListenerFromAlList() {
		String[] allSelected = alList.getSelection();
		if (allSelected.length > 0) {
			StringBuilder sb = new StringBuilder();
			StringBuilder sbRTF = new StringBuilder();
			for (String selection : allSelected) {
				// przygotowanie tekstu normalnego
				sb.append(selection).append("\n");
				// przygotowanie tekstu RTF
				sbRTF.append("{").append(selection).append("\\par}");
			}
			Clipboard clipboard = new Clipboard(display);
			String plainText = sb.toString();
			String rtfText = "{\\rtf1\\fmodern" + sbRTF.toString() + "}";
			TextTransfer textTransfer = TextTransfer.getInstance();
			RTFTransfer rftTransfer = RTFTransfer.getInstance();
			clipboard.setContents(new String[] { plainText, rtfText },
					new Transfer[] { textTransfer, rftTransfer });
			clipboard.dispose();
		}
	}

	/**
	 * Copies only the value after D= up to the next space. Example: 12:00 D=0A1B X=3 copies 0A1B.
	 * Lines without D= are skipped, and nothing is copied when no line has it.
	 */
	private void handleCopyDataListenerFromAlList() {
		String[] allSelected = alList.getSelection();
		if (allSelected.length > 0) {
			StringBuilder sb = new StringBuilder();
			StringBuilder sbRTF = new StringBuilder();
			for (String selection : allSelected) {
				int pos = selection.indexOf("D=");
				if (pos >= 0) {
					int pos2 = selection.indexOf(" ", pos + 2);
					if (pos2 < 0) {
						pos2 = selection.length();
					}
					String s = selection.substring(pos + 2, pos2);
					// przygotowanie tekstu normalnego
					sb.append(s).append("\n");
					// przygotowanie tekstu RTF
					sbRTF.append("{").append(s).append("\\par}");
				}
			}
			if (sb.length() > 0) {
				Clipboard clipboard = new Clipboard(display);
				String plainText = sb.toString();
				String rtfText = "{\\rtf1\\fmodern" + sbRTF.toString() + "}";
				TextTransfer textTransfer = TextTransfer.getInstance();
				RTFTransfer rftTransfer = RTFTransfer.getInstance();
				clipboard.setContents(new String[] { plainText, rtfText },
						new Transfer[] { textTransfer, rftTransfer });
				clipboard.dispose();
			}
		}
	}

	/**
	 * Toggles freezing and relabels the menu entry with the next action.
	 */
	private void handleAlFreezeUnfreeze() {
		if (analyserThread != null && itemAlFreeze != null && !itemAlFreeze.isDisposed()) {
			analyserThread.setFrozen(!analyserThread.isFrozen());
			if (analyserThread.isFrozen()) {
				itemAlFreeze.setText(Messages.getString("RegisteredServer.AnalyzerUnfreeze"));
			} else {
				itemAlFreeze.setText(Messages.getString("RegisteredServer.AnalyzerFreeze"));
			}
		}
	}

	/**
	 * Asks the server to exit or reboot. It shares authSQ, so the answer reaches the login dialog
	 * only if a login is running.
	 */
	public void restartOSMCommand() {
		synchronized (cmdClient) {
			authSQ = cmdClient.getLastCMDSQ();
			cmdClient.sendMessage(new String[] { "command" }, new String[] { "exitOrRebootOSM" });
		}
		LogDisplayer.addLog(name, authSQ, Messages.getString("RegisteredServer.RestartLog"));
	}

	/**
	 * Forwards data-channel counter messages to an open EC dialog on the UI thread.
	 */
	public void checkECCountersMessage(final Attributes attributes) {
		if (ecCommandDialog != null) {
			ecCommandDialog.getParent().getDisplay().syncExec(new Runnable() {
				public void run() {
					if (ecCommandDialog != null) {
						ecCommandDialog.dataChannelResponseReceived(attributes);
					}
				}
			});
		}
	}

	public void setShiftPressed(boolean shiftPressed) {
		// Taken only when the next queryDevices builds the tab, so the flag always matches the
		// Shift-only items that exist.
		if (devicesTabItem == null || devicesTabItem.isDisposed()) {
			this.shiftPressed = shiftPressed;
		}
	}

	/**
	 * True while the analyser tab and its list exist and are not disposed.
	 */
	public boolean ALOpened() {
		return (ALTab != null && !ALTab.isDisposed() && alList != null && !alList.isDisposed());
	}

	public void saveServersMap() {
		cshell.saveServersMap();
	}


  /**
   * Holds the drop-down menu stored as a tool item's data; MenuKeeperByType overrides getMenu to
   * pick a menu by the selection instead.
   */
  class MenuKeeper {
    Menu menu;

    MenuKeeper(Menu m) {
      menu = m;
    }

    public Menu getMenu() {
      return menu;
    }
  }

  /**
   * Tworzy widok do obsługi urządzeń (panel zakładki)
   */
  private void createDeviceTab() {
    // A new table has no selection, so the type starts at UNK.
    selectedType = DeviceType.UNK;
    devicesTabItem = new CTabItem(tabFolder, SWT.CLOSE);
    devicesTabItem.setText(Messages.getString("RegisteredServer.Devices")); //$NON-NLS-1$
    devicesTabItem.setToolTipText(Messages.getString("RegisteredServer.DevicesTip").replaceAll("\\{0}", Matcher.quoteReplacement(getName()))); //$NON-NLS-1$ //$NON-NLS-2$
    devicesTabItem.setImage(ImageProducer.getImage(shell.getDisplay(), "res/devices.png")); //$NON-NLS-1$
    // Stores the server on the tab item, so code holding only the tab can find it.
    devicesTabItem.setData("registeredServer", this); //$NON-NLS-1$

    // tworzymy panel zakładki
    Composite inDevices = new Composite(tabFolder, SWT.NONE);
    GridData gridData = new GridData();
    gridData.horizontalAlignment = GridData.FILL;
    gridData.verticalAlignment = GridData.FILL;
    gridData.grabExcessHorizontalSpace = true;

    // Create a CoolBar
    CoolBar allDevicesCoolBar = new CoolBar(inDevices, SWT.NONE);
    // Create the first CoolItem
    CoolItem coolItem1 = new CoolItem(allDevicesCoolBar, SWT.DROP_DOWN);
    {
      // Create a devicesToolbar with images, put it into a cool item and
      // set the location
      devicesToolbar = new ToolBar(allDevicesCoolBar, SWT.FLAT | SWT.RIGHT | SWT.HORIZONTAL | SWT.WRAP);
      // The chevron listener shows the items that do not fit into the cool item.
      coolItem1.addListener(SWT.Selection, new ChevronSelectionListener(devicesToolbar, allDevicesCoolBar));
      ToolItem item = new ToolItem(devicesToolbar, SWT.PUSH);
      {
        item.setText(Messages.getString("RegisteredServer.Settings")); //$NON-NLS-1$
        item.setImage(ImageProducer.getImage(display, "res/conf_dev.png")); //$NON-NLS-1$
        item.setDisabledImage(ImageProducer.getImage(display, "res/conf_dev_dis.png")); //$NON-NLS-1$
        item.setHotImage(ImageProducer.getImage(display, "res/conf_dev_hot.png")); //$NON-NLS-1$
        item.setToolTipText(Messages.getString("RegisteredServer.SetViewSettings")); //$NON-NLS-1$
        item.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent event) {
            toolBarViewSettings();
          }
        });
      }
      item = new ToolItem(devicesToolbar, SWT.PUSH);
      {
        item.setText(Messages.getString("RegisteredServer.Refresh")); //$NON-NLS-1$
        item.setImage(ImageProducer.getImage(display, "res/refresh_dev.png")); //$NON-NLS-1$
        item.setDisabledImage(ImageProducer.getImage(display, "res/refresh_dev_dis.png")); //$NON-NLS-1$
        item.setHotImage(ImageProducer.getImage(display, "res/refresh_dev_hot.png")); //$NON-NLS-1$
        item.setToolTipText(Messages.getString("RegisteredServer.RefreshTip")); //$NON-NLS-1$
        item.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent event) {
            toolBarRefresh();
          }
        });
      }
      autoRef = new ToolItem(devicesToolbar, SWT.CHECK);
      {
        autoRef.setText(Messages.getString("RegisteredServer.AutoRefresh")); //$NON-NLS-1$
        autoRef.setImage(ImageProducer.getImage(display, "res/arefresh_dev.png")); //$NON-NLS-1$
        autoRef.setDisabledImage(ImageProducer.getImage(display, "res/arefresh_dev_dis.png")); //$NON-NLS-1$
        autoRef.setHotImage(ImageProducer.getImage(display, "res/arefresh_dev_hot.png")); //$NON-NLS-1$
        autoRef.setToolTipText(Messages.getString("RegisteredServer.AutoRefreshTip")); //$NON-NLS-1$
        autoRef.setSelection(true);
        autoRef.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent event) {
            deviceViewSettings.setActive(((ToolItem) event.widget).getSelection());
          }
        });
      }
      new ToolItem(devicesToolbar, SWT.SEPARATOR);
      item = new ToolItem(devicesToolbar, SWT.PUSH);
      {
        item.setText(Messages.getString("RegisteredServer.Add")); //$NON-NLS-1$
        item.setImage(ImageProducer.getImage(display, "res/add_dev.png")); //$NON-NLS-1$
        item.setDisabledImage(ImageProducer.getImage(display, "res/add_dev_dis.png")); //$NON-NLS-1$
        item.setHotImage(ImageProducer.getImage(display, "res/add_dev_hot.png")); //$NON-NLS-1$
        item.setToolTipText(Messages.getString("RegisteredServer.AddDeviceTip")); //$NON-NLS-1$
        item.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent event) {
            toolBarAddDevice();
          }
        });
      }
      editDeviceToolbarItem = new ToolItem(devicesToolbar, SWT.PUSH);
      {
        editDeviceToolbarItem.setText(Messages.getString("RegisteredServer.Edit")); //$NON-NLS-1$
        editDeviceToolbarItem.setImage(ImageProducer.getImage(display, "res/edit_dev.png")); //$NON-NLS-1$
        editDeviceToolbarItem.setDisabledImage(ImageProducer.getImage(display, "res/edit_dev_dis.png")); //$NON-NLS-1$
        editDeviceToolbarItem.setHotImage(ImageProducer.getImage(display, "res/edit_dev_hot.png")); //$NON-NLS-1$
        editDeviceToolbarItem.setToolTipText(Messages.getString("RegisteredServer.EditDeviceTip")); //$NON-NLS-1$
        editDeviceToolbarItem.setEnabled(false);
        editDeviceToolbarItem.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent event) {
            toolBarEditDevice();
          }
        });
      }
      deleteDeviceToolbarItem = new ToolItem(devicesToolbar, SWT.PUSH);
      {
        deleteDeviceToolbarItem.setText(Messages.getString("RegisteredServer.Delete")); //$NON-NLS-1$
        deleteDeviceToolbarItem.setImage(ImageProducer.getImage(display, "res/delete_dev.png")); //$NON-NLS-1$
        deleteDeviceToolbarItem.setDisabledImage(ImageProducer.getImage(display, "res/delete_dev_dis.png")); //$NON-NLS-1$
        deleteDeviceToolbarItem.setHotImage(ImageProducer.getImage(display, "res/delete_dev_hot.png")); //$NON-NLS-1$
        deleteDeviceToolbarItem.setToolTipText(Messages.getString("RegisteredServer.DeleteDeviceTip")); //$NON-NLS-1$
        deleteDeviceToolbarItem.setEnabled(false);
        deleteDeviceToolbarItem.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent event) {
            toolBarDelDevice();
          }
        });
      }
      item = new ToolItem(devicesToolbar, SWT.PUSH);
      {
        item.setText(Messages.getString("RegisteredServer.Find")); //$NON-NLS-1$
        item.setImage(ImageProducer.getImage(display, "res/find_dev.png")); //$NON-NLS-1$
        item.setDisabledImage(ImageProducer.getImage(display, "res/find_dev_dis.png")); //$NON-NLS-1$
        item.setHotImage(ImageProducer.getImage(display, "res/find_dev_hot.png")); //$NON-NLS-1$
        item.setToolTipText(Messages.getString("RegisteredServer.FindDeviceTip")); //$NON-NLS-1$
        item.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent event) {
            toolBarFindDevice();
          }
        });
      }
      new ToolItem(devicesToolbar, SWT.SEPARATOR);
      ToolItem importExportItem = new ToolItem(devicesToolbar, SWT.DROP_DOWN);
      {
        importExportItem.setText(Messages.getString("RegisteredServer.ImportExport")); //$NON-NLS-1$
        importExportItem.setImage(ImageProducer.getImage(display, "res/ie_dev.png")); //$NON-NLS-1$
        importExportItem.setDisabledImage(ImageProducer.getImage(display, "res/ie_dev_dis.png")); //$NON-NLS-1$
        importExportItem.setHotImage(ImageProducer.getImage(display, "res/ie_dev_hot.png")); //$NON-NLS-1$
        importExportItem.setToolTipText(Messages.getString("RegisteredServer.ImportExportTip")); //$NON-NLS-1$

        DropdownSelectionListener listenerTwo = new DropdownSelectionListener(this);
        listenerTwo.add(Messages.getString("RegisteredServer.ImportFromCSV"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ie_csv_i.png")); //$NON-NLS-1$
        listenerTwo.add(Messages.getString("RegisteredServer.ImportFromXML"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ie_gprs.png")); //$NON-NLS-1$
        listenerTwo.add(Messages.getString("RegisteredServer.ExportToCSV"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ie_csv_e.png")); //$NON-NLS-1$
        listenerTwo.add(Messages.getString("RegisteredServer.ExportToXML"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ie_csv_e.png")); //$NON-NLS-1$
        importExportItem.addSelectionListener(listenerTwo);
        // The menu travels with the item as its data.
        importExportItem.setData(new MenuKeeper(listenerTwo.getMenu()));
      }
      // Sending SMS is offered only when the tab is built with Shift held.
      if (shiftPressed) {
        new ToolItem(devicesToolbar, SWT.SEPARATOR);
        item = new ToolItem(devicesToolbar, SWT.PUSH);
        {
          item.setText(Messages.getString("RegisteredServer.SendSMS")); //$NON-NLS-1$
          item.setImage(ImageProducer.getImage(display, "res/sms_dev.png")); //$NON-NLS-1$
          item.setDisabledImage(ImageProducer.getImage(display, "res/sms_dev_dis.png")); //$NON-NLS-1$
          item.setHotImage(ImageProducer.getImage(display, "res/sms_dev_hot.png")); //$NON-NLS-1$
          item.setToolTipText(Messages.getString("RegisteredServer.SendSMSTip")); //$NON-NLS-1$
          item.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
              // Prefilled with the last connector, phone and text; after a send these are
              // remembered.
              SMSSendDialog dlg = new SMSSendDialog(shell, lastCon, lastPhone, lastMsg, conData);
              if (dlg.open()) {
                int sq;
                synchronized (cmdClient) {
                  sq = cmdClient.getLastCMDSQ();
                  cmdClient.sendMessage(
                          new String[]{"command", "phone", "message", "src"},
                      new String[]{"sendSMS", dlg.phone, dlg.msg, dlg.src}); //$NON-NLS-1$ //$NON-NLS-2$
                }
                // log the sent SMS
                {
                  LogDisplayer.addLog(name, sq, Messages.getString("RegisteredServer.SendSMSLog") //$NON-NLS-1$
                          .replaceAll("\\{0}", dlg.phone)); //$NON-NLS-1$
                }
                // update last params
                lastCon = dlg.src;
                lastPhone = dlg.phone;
                lastMsg = dlg.msg;
              }
            }
          });
        }
      }
    }

    // The preferred size is the toolbar's size with 2 extra pixels of height.
    Point size = devicesToolbar.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    // Place the devicesToolbar into the cool item
    coolItem1.setPreferredSize(coolItem1.computeSize(size.x, size.y + 2));
    coolItem1.setControl(devicesToolbar);

    // Create a second CoolItem
    CoolItem coolItem2 = new CoolItem(allDevicesCoolBar, SWT.DROP_DOWN);
    // Create a second devicesToolbar, put it into the second cool item an
    // set the location
    ToolBar deviceCommandsBar = new ToolBar(allDevicesCoolBar, SWT.FLAT | SWT.RIGHT | SWT.HORIZONTAL);
    coolItem2.addListener(SWT.Selection, new ChevronSelectionListener(deviceCommandsBar, allDevicesCoolBar));
    {
      itemConfig = new ToolItem(deviceCommandsBar, SWT.DROP_DOWN);
      {
        itemConfig.setText(Messages.getString("RegisteredServer.Config")); //$NON-NLS-1$
        itemConfig.setImage(ImageProducer.getImage(display, "res/cfg_dev.png")); //$NON-NLS-1$
        itemConfig.setDisabledImage(ImageProducer.getImage(display, "res/cfg_dev_dis.png")); //$NON-NLS-1$
        itemConfig.setHotImage(ImageProducer.getImage(display, "res/cfg_dev_hot.png")); //$NON-NLS-1$
        itemConfig.setToolTipText(Messages.getString("RegisteredServer.ConfigTip")); //$NON-NLS-1$
        itemConfig.setEnabled(false);
        DropdownSelectionListenerConfigs drpConf = new DropdownSelectionListenerConfigs(this);
        drpConf.addAG(Messages.getString("Dialog.GetConfig"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ag_get_cfg.png")); //$NON-NLS-1$
        drpConf.addAG(Messages.getString("RegisteredServer.SetConfig"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ag_set_cfg.png")); //$NON-NLS-1$
        // Kept in a field so the selection and connect rules can enable it.
        itemAGRemoteUpdate = drpConf.addAG(Messages.getString("RegisteredServer.RemoteUpdate"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/lx_remote.png")); //$NON-NLS-1$
        drpConf.addLX(Messages.getString("Dialog.GetConfig"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ag_get_cfg.png")); //$NON-NLS-1$
        drpConf.addLX(Messages.getString("RegisteredServer.SetConfig"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ag_set_cfg.png")); //$NON-NLS-1$
        drpConf.addLX(Messages.getString("RegisteredServer.RemoteUpdate"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/lx_remote.png")); //$NON-NLS-1$
        drpConf.addGD(Messages.getString("Dialog.GetConfig"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ag_get_cfg.png")); //$NON-NLS-1$
        drpConf.addGD(Messages.getString("RegisteredServer.SetConfig"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ag_set_cfg.png")); //$NON-NLS-1$
        drpConf.addGD(Messages.getString("RegisteredServer.RemoteUpdate"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/lx_remote.png")); //$NON-NLS-1$
        drpConf.addPX(Messages.getString("Dialog.GetConfig"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ag_get_cfg.png")); //$NON-NLS-1$
        drpConf.addPX(Messages.getString("RegisteredServer.SetConfig"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ag_set_cfg.png")); //$NON-NLS-1$
        itemConfig.addSelectionListener(drpConf);
        // The config menu shown depends on selectedType when getMenu is called.
        itemConfig.setData(
            new MenuKeeperByType(drpConf.getMenuAG(), drpConf.getMenuLX(), drpConf.getMenuPX(), drpConf.getMenuGD()));
      }
      itemVersion = new ToolItem(deviceCommandsBar, SWT.PUSH);
      {
        itemVersion.setText(Messages.getString("RegisteredServer.GetVersion")); //$NON-NLS-1$
        itemVersion.setImage(ImageProducer.getImage(display, "res/gv_dev.png")); //$NON-NLS-1$
        itemVersion.setDisabledImage(ImageProducer.getImage(display, "res/gv_dev_dis.png")); //$NON-NLS-1$
        itemVersion.setHotImage(ImageProducer.getImage(display, "res/gv_dev_hot.png")); //$NON-NLS-1$
        itemVersion.setToolTipText(Messages.getString("RegisteredServer.GetVersionTip")); //$NON-NLS-1$
        itemVersion.setEnabled(false);
        itemVersion.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent event) {
            getVersion();
          }
        });
      }
      itemCommands = new ToolItem(deviceCommandsBar, SWT.DROP_DOWN);
      {
        itemCommands.setText(Messages.getString("RegisteredServer.Commands")); //$NON-NLS-1$
        itemCommands.setImage(ImageProducer.getImage(display, "res/cmd_dev.png")); //$NON-NLS-1$
        itemCommands.setDisabledImage(ImageProducer.getImage(display, "res/cmd_dev_dis.png")); //$NON-NLS-1$
        itemCommands.setHotImage(ImageProducer.getImage(display, "res/cmd_dev_hot.png")); //$NON-NLS-1$
        itemCommands.setToolTipText(Messages.getString("RegisteredServer.CommandsTip")); //$NON-NLS-1$
        itemCommands.setEnabled(false);
        DropdownSelectionListenerCommands drpComm = new DropdownSelectionListenerCommands(this);
        drpComm.addAG(Messages.getString("RegisteredServer.SetCurrentTime"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ag_time.png")); //$NON-NLS-1$
        drpComm.addAG(Messages.getString("RegisteredServer.GetLocation"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/ag_location.png")); //$NON-NLS-1$
        drpComm.addAG(Messages.getString("RegisteredServer.ResetDevice"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/reset_dev.png")); //$NON-NLS-1$
        drpComm.addLX(Messages.getString("RegisteredServer.LockZones"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/lock_dev.png"), null); //$NON-NLS-1$
        drpComm.addLX(Messages.getString("RegisteredServer.ChangeOutput"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/out_dev.png"), //$NON-NLS-1$
            new String[]{Messages.getString("RegisteredServer.TurnOnOut0LX" //$NON-NLS-1$
            ), Messages.getString("RegisteredServer.TurnOnOut1LX"), //$NON-NLS-1$
            Messages.getString("RegisteredServer.TurnOnOut2LX"), //$NON-NLS-1$
            Messages.getString("RegisteredServer.TurnOnOut3LX"), //$NON-NLS-1$
            Messages.getString("RegisteredServer.TurnOffOut0LX" //$NON-NLS-1$
            ), Messages.getString("RegisteredServer.TurnOffOut1LX"), //$NON-NLS-1$
            Messages.getString("RegisteredServer.TurnOffOut2LX"), //$NON-NLS-1$
            Messages.getString("RegisteredServer.TurnOffOut3LX")}); //$NON-NLS-1$
        drpComm.addLX(Messages.getString("RegisteredServer.GetState"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/getstate_dev.png"), null); //$NON-NLS-1$
        drpComm.addLX(Messages.getString("RegisteredServer.ATCommand"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/at_dev.png"), null); //$NON-NLS-1$
        drpComm.addLX(Messages.getString("RegisteredServer.SendRS232Data"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/send_data.png"), null); //$NON-NLS-1$
        drpComm.addLX(Messages.getString("RegisteredServer.ResetDevice"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/reset_dev.png"), null); //$NON-NLS-1$
        drpComm.addGD(Messages.getString("RegisteredServer.ChangeOutput"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/out_dev.png"), //$NON-NLS-1$
            new String[]{Messages.getString("RegisteredServer.TurnOnOutNGD").replace("{0}", "1"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.TurnOnOutNGD").replace("{0}", "2"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.TurnOnOutNGD").replace("{0}", "3"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.TurnOffOutNGD").replace("{0}", "1"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.TurnOffOutNGD").replace("{0}", "2"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.TurnOffOutNGD").replace("{0}", "3")    //$NON-NLS-1$ //$NON-NLS-2$
            });
        drpComm.addGD(Messages.getString("RegisteredServer.GetState"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/getstate_dev.png"), null); //$NON-NLS-1$
        drpComm.addGD(Messages.getString("RegisteredServer.ATCommand"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/at_dev.png"), null); //$NON-NLS-1$
        drpComm.addGD(Messages.getString("RegisteredServer.ResetDevice"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/reset_dev.png"), null); //$NON-NLS-1$
        drpComm.addPX(Messages.getString("RegisteredServer.LockZones"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/lock_dev.png"), //$NON-NLS-1$
            new String[]{Messages.getString("RegisteredServer.LockAll"), //$NON-NLS-1$
                Messages.getString("RegisteredServer.LockZoneN").replace("{0}", "1"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.LockZoneN").replace("{0}", "2"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.LockZoneN").replace("{0}", "3"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.LockZoneN").replace("{0}", "4"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.LockZoneN").replace("{0}", "5"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.LockZoneN").replace("{0}", "6"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.LockZoneN").replace("{0}", "7"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.LockZoneN").replace("{0}", "8"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.LockTamper"), //$NON-NLS-1$
                Messages.getString("RegisteredServer.UnlockAll"), //$NON-NLS-1$
                Messages.getString("RegisteredServer.UnlockZoneN").replace("{0}", "1"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.UnlockZoneN").replace("{0}", "2"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.UnlockZoneN").replace("{0}", "3"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.UnlockZoneN").replace("{0}", "4"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.UnlockZoneN").replace("{0}", "5"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.UnlockZoneN").replace("{0}", "6"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.UnlockZoneN").replace("{0}", "7"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.UnlockZoneN").replace("{0}", "8"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.UnlockTamper")    //$NON-NLS-1$
            });
        drpComm.addPX(Messages.getString("RegisteredServer.ChangeOutput"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/out_dev.png"), //$NON-NLS-1$
            new String[]{Messages.getString("RegisteredServer.TurnOnAuxN").replace("{0}", "1"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.TurnOnSab"), //$NON-NLS-1$
                Messages.getString("RegisteredServer.TurnOffAuxN").replace("{0}", "1"), //$NON-NLS-1$ //$NON-NLS-2$
                Messages.getString("RegisteredServer.TurnOffSab")    //$NON-NLS-1$
            });
        drpComm.addPX(Messages.getString("RegisteredServer.GetState"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/getstate_dev.png"), null); //$NON-NLS-1$
        drpComm.addPX(Messages.getString("RegisteredServer.ATCommand"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/at_dev.png"), null); //$NON-NLS-1$
        drpComm.addPX(Messages.getString("RegisteredServer.SendRS232Data"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/send_data.png"), null); //$NON-NLS-1$
        drpComm.addPX(Messages.getString("RegisteredServer.ResetDevice"), //$NON-NLS-1$
            ImageProducer.getImage(display, "res/reset_dev.png"), null); //$NON-NLS-1$
        itemCommands.addSelectionListener(drpComm);
        itemCommands.setData(
            new MenuKeeperByType(drpComm.getMenuAG(), drpComm.getMenuLX(), drpComm.getMenuPX(), drpComm.getMenuGD()));
      }
      itemCustom = new ToolItem(deviceCommandsBar, SWT.PUSH);
      {
        itemCustom.setText(Messages.getString("RegisteredServer.Custom")); //$NON-NLS-1$
        itemCustom.setImage(ImageProducer.getImage(display, "res/cst_dev.png")); //$NON-NLS-1$
        itemCustom.setDisabledImage(ImageProducer.getImage(display, "res/cst_dev_dis.png")); //$NON-NLS-1$
        itemCustom.setHotImage(ImageProducer.getImage(display, "res/cst_dev_hot.png")); //$NON-NLS-1$
        itemCustom.setToolTipText(Messages.getString("RegisteredServer.CustomTip")); //$NON-NLS-1$
        itemCustom.setEnabled(false);
        itemCustom.addSelectionListener(new SelectionListener() {
          public void widgetDefaultSelected(SelectionEvent event) {
            customCommand();
          }

          public void widgetSelected(SelectionEvent event) {
            customCommand();
          }
        });
      }
      itemDisc = new ToolItem(deviceCommandsBar, SWT.PUSH);
      {
        itemDisc.setText(Messages.getString("Common.Disconnect")); //$NON-NLS-1$
        itemDisc.setImage(ImageProducer.getImage(display, "res/disc_dev.png")); //$NON-NLS-1$
        itemDisc.setDisabledImage(ImageProducer.getImage(display, "res/disc_dev_dis.png")); //$NON-NLS-1$
        itemDisc.setHotImage(ImageProducer.getImage(display, "res/disc_dev_hot.png")); //$NON-NLS-1$
        itemDisc.setToolTipText(Messages.getString("RegisteredServer.DisconnectTip")); //$NON-NLS-1$
        itemDisc.setEnabled(false);
        itemDisc.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent event) {
            disconnectDevicesCommand();
          }
        });
      }
      itemEmpty = new ToolItem(deviceCommandsBar, SWT.PUSH);
      {
        itemEmpty.setText(Messages.getString("RegisteredServer.RemoveQueue")); //$NON-NLS-1$
        itemEmpty.setImage(ImageProducer.getImage(display, "res/rq_dev.png")); //$NON-NLS-1$
        itemEmpty.setDisabledImage(ImageProducer.getImage(display, "res/rq_dev_dis.png")); //$NON-NLS-1$
        itemEmpty.setHotImage(ImageProducer.getImage(display, "res/rq_dev_hot.png")); //$NON-NLS-1$
        itemEmpty.setToolTipText(Messages.getString("RegisteredServer.RemoveQueueTip")); //$NON-NLS-1$
        itemEmpty.setEnabled(false);
        itemEmpty.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent event) {
            purgeQueueCommand();
          }
        });
      }
      if (shiftPressed) {
        // The separator is created through the field and then replaced by the push item, so the
        // field ends up holding the push item.
        itemMemoryStatus = new ToolItem(deviceCommandsBar, SWT.SEPARATOR);
        {
          itemMemoryStatus = new ToolItem(deviceCommandsBar, SWT.PUSH);
          {
            itemMemoryStatus.setText(Messages.getString("RegisteredServer.GetConfigMemoryStatus")); //$NON-NLS-1$
            itemMemoryStatus.setImage(ImageProducer.getImage(display, "res/cst_dev.png")); //$NON-NLS-1$
            itemMemoryStatus.setDisabledImage(ImageProducer.getImage(display, "res/cst_dev_dis.png")); //$NON-NLS-1$
            itemMemoryStatus.setHotImage(ImageProducer.getImage(display, "res/cst_dev_hot.png")); //$NON-NLS-1$
            itemMemoryStatus.setToolTipText(Messages.getString("RegisteredServer.GetConfigMemoryStatusTip")); //$NON-NLS-1$
            itemMemoryStatus.setEnabled(false);
            itemMemoryStatus.addSelectionListener(new SelectionListener() {

              public void widgetDefaultSelected(SelectionEvent arg0) {
                memoryStatusCommand();
              }

              public void widgetSelected(SelectionEvent arg0) {
                memoryStatusCommand();
              }
            });
          }
        }
      }
        if (shiftPressed) {
          itemSendSoftToDevice = new ToolItem(deviceCommandsBar, SWT.SEPARATOR);
          {
            itemSendSoftToDevice = new ToolItem(deviceCommandsBar, SWT.PUSH);
            {
              itemSendSoftToDevice.setText(Messages.getString("RegisteredServer.SendSoft")); //$NON-NLS-1$
              itemSendSoftToDevice.setImage(ImageProducer.getImage(display, "res/ag_set_cfg.png")); //$NON-NLS-1$
              itemSendSoftToDevice.setDisabledImage(ImageProducer.getImage(display, "res/ag_set_cfg.png")); //$NON-NLS-1$
              itemSendSoftToDevice.setHotImage(ImageProducer.getImage(display, "res/ag_set_cfg.png")); //$NON-NLS-1$
              itemSendSoftToDevice.setToolTipText(Messages.getString("RegisteredServer.SendSoftTip")); //$NON-NLS-1$
              itemSendSoftToDevice.setEnabled(true);
              itemSendSoftToDevice.addSelectionListener(new SelectionListener() {

                public void widgetDefaultSelected(SelectionEvent arg0) {
                  updateFirmwareInDevices();
                }

                public void widgetSelected(SelectionEvent arg0) {
                  updateFirmwareInDevices();
                }
              });
            }
          }
        }
    }

    size = deviceCommandsBar.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    // Place the devicesToolbar into the cool item
    coolItem2.setPreferredSize(coolItem2.computeSize(size.x, size.y + 2));
    coolItem2.setControl(deviceCommandsBar);

    // Set the sizes
    allDevicesCoolBar.setItemLayout(new int[]{0, 1}, new int[]{0, 1},
        new Point[]{coolItem1.getPreferredSize(), coolItem2.getPreferredSize()});

    allDevicesCoolBar.pack();
    // END COOL SELECT BOXES TOOLBAR

    // table of all devices
    {
      GridData gridData2 = new GridData();
      gridData2.horizontalAlignment = GridData.FILL;
      gridData2.verticalAlignment = GridData.FILL;
      gridData2.grabExcessHorizontalSpace = true;
      gridData2.grabExcessVerticalSpace = true;
      gridData2.horizontalSpan = 5;
      // VIRTUAL: the SetData listener fills rows on demand from virtualListOfDevices.
      allDevicesTable = new Table(inDevices, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.VIRTUAL);
      allDevicesTable.setRedraw(false);
      allDevicesTable.setHeaderVisible(true);
      allDevicesTable.setLinesVisible(true);
      allDevicesTable.addListener(SWT.MouseDoubleClick, new Listener() {
        public void handleEvent(Event event) {
          toolBarEditDevice();
        }
      });
      allDevicesTable.addListener(SWT.SetData, new Listener() {
        public void handleEvent(Event event) {
          TableItem item = (TableItem) event.item;
          int tableIndex = allDevicesTable.indexOf(item);
          // The table index equals the array slot, which sort and removeItem keep in step.
          item.setText(virtualListOfDevices[tableIndex].getValues());
          // column 5: schema
          String schema = item.getText(5);
          if (schema == null || schema.length() == 0) {
            // Rows without a schema get red text.
            item.setForeground(tabFolder.getDisplay().getSystemColor(SWT.COLOR_RED));
          }
        }
      });
      // Paints row backgrounds. Connected rows (connect time set) are orange over an SMSC
      // connector, yellow over a GSM connector and green otherwise, darker when selected; all
      // other rows are dark grey.
      allDevicesTable.addListener(SWT.EraseItem, new Listener() {
        public void handleEvent(org.eclipse.swt.widgets.Event event) {
          TableItem item = (TableItem) event.item;
          Color backgroundColor;
          // Passed as the first colour when the row is selected.
          Color selectionColor = display.getSystemColor(SWT.COLOR_LIST_SELECTION);
          // column 3: mode, column 4: connect time
          String mode = item.getText(3);
          String connectTime = item.getText(4);
          if (connectTime.length() > 0) {
            if (mode != null && smsConnectors.containsKey(mode)) {
              String type = smsConnectors.get(mode);
              if ("SMSC".equalsIgnoreCase(type)) { //$NON-NLS-1$
                backgroundColor = colorOrange;
              } else {
                backgroundColor = ((event.detail & SWT.SELECTED) == 0 ? display.getSystemColor(SWT.COLOR_YELLOW)
                    : display.getSystemColor(SWT.COLOR_DARK_YELLOW));
              }
            } else {
              backgroundColor = ((event.detail & SWT.SELECTED) == 0 ? display.getSystemColor(SWT.COLOR_GREEN)
                  : display.getSystemColor(SWT.COLOR_DARK_GREEN));
            }
          } else {
            backgroundColor = display.getSystemColor(SWT.COLOR_DARK_GRAY);
          }

          if ((event.detail & SWT.SELECTED) == 0) {
            drawTableItemBackground(event.gc, event.y, event.height, backgroundColor, backgroundColor);
          } else {
            drawTableItemBackground(event.gc, event.y, event.height, selectionColor, backgroundColor);
            // Clearing SELECTED stops SWT from painting its own selection over the gradient.
            event.detail &= ~SWT.SELECTED;
          }
        }
      });
      allDevicesTable.addKeyListener(new KeyListener() {
        @Override
        public void keyPressed(KeyEvent e) {
          if (e.keyCode == SWT.CR) {
            // Opened after the key event: while it lasts, SWT GTK passes the Enter key to the
            // verify events of the dialog's fields, and the serial number field refuses its text.
            display.asyncExec(new Runnable() {
              public void run() {
                toolBarEditDevice();
              }
            });
          }
        }

        @Override
        public void keyReleased(KeyEvent e) {
        }
      });

      // podmenu dla urządzeń
      Menu allDeviceMenu = new Menu(allDevicesTable.getShell(), SWT.POP_UP);
      allDevicesTable.setMenu(allDeviceMenu);
      // The pop-up is rebuilt every time it opens: old items are disposed, and nothing is added
      // when no row is selected or none is connected.
      allDeviceMenu.addListener(SWT.Show, new Listener() {
        @Override
        public void handleEvent(Event event) {
          MenuItem item;
          Menu menu = (Menu) event.widget;
          MenuItem[] menuItems = menu.getItems();
          for (MenuItem menuItem : menuItems) {
            menuItem.dispose();
          }
          if (allDevicesTable.getSelectionCount() == 0)
            return;

          if (!isThereIsAnyConnectedDevice())
            return;

          item = new MenuItem(menu, SWT.NONE);
          {
            item.setText(Messages.getString("RegisteredServer.GetVersion")); //$NON-NLS-1$
            item.setImage(ImageProducer.getImage(display, "res/gv_dev.png")); //$NON-NLS-1$
            item.addSelectionListener(new SelectionListener() {

              @Override
              public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
              }

              @Override
              public void widgetSelected(SelectionEvent e) {
                getVersion();
              }
            });
          }

          MenuItem configurationMenuItem = new MenuItem(menu, SWT.CASCADE);
          {
            configurationMenuItem.setText(Messages.getString("RegisteredServer.Config")); //$NON-NLS-1$
            configurationMenuItem.setImage(ImageProducer.getImage(display, "res/cfg_dev.png")); //$NON-NLS-1$
            Menu configurationMenu = new Menu(allDevicesTable.getShell(), SWT.DROP_DOWN);
            configurationMenuItem.setMenu(configurationMenu);
            item = new MenuItem(configurationMenu, SWT.NONE);
            {
              item.setText(Messages.getString("Dialog.GetConfig")); //$NON-NLS-1$
              item.setImage(ImageProducer.getImage(display, "res/ag_get_cfg.png")); //$NON-NLS-1$
              item.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                  widgetSelected(e);
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                  queryDeviceConfig();
                }
              });
            }
            item = new MenuItem(configurationMenu, SWT.NONE);
            {
              item.setText(Messages.getString("RegisteredServer.SetConfig")); //$NON-NLS-1$
              item.setImage(ImageProducer.getImage(display, "res/ag_set_cfg.png")); //$NON-NLS-1$
              item.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                  widgetSelected(e);
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                  setConfiguration(selectedType);
                }
              });
            }
            // Remote update is hidden for PX and for AG selections with a serial that fails
            // isAGProto2.
            if (selectedType != DeviceType.PX && selected_ag_remote_update) {
              item = new MenuItem(configurationMenu, SWT.NONE);
              item.setText(Messages.getString("RegisteredServer.RemoteUpdate")); //$NON-NLS-1$
              item.setImage(ImageProducer.getImage(display, "res/lx_remote.png")); //$NON-NLS-1$
              item.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                  widgetSelected(e);
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                  lxRemoteUpdate();
                }
              });
            }
          }

          item = new MenuItem(menu, SWT.CASCADE);
          {
            item.setText(Messages.getString("RegisteredServer.Commands")); //$NON-NLS-1$
            item.setImage(ImageProducer.getImage(display, "res/cmd_dev.png")); //$NON-NLS-1$
            Menu commandMenu = new Menu(allDevicesTable.getShell(), SWT.DROP_DOWN);
            item.setMenu(commandMenu);

            // Time and location are offered only for the AG family.
            if (selectedType == DeviceType.AG || selectedType == DeviceType.AT || selectedType == DeviceType.SD
                || selectedType == DeviceType.FP) {
              item = new MenuItem(commandMenu, SWT.NONE);
              {
                item.setText(Messages.getString("RegisteredServer.SetCurrentTime")); //$NON-NLS-1$
                item.setImage(ImageProducer.getImage(display, "res/ag_time.png")); //$NON-NLS-1$
                item.addSelectionListener(new SelectionListener() {

                  @Override
                  public void widgetDefaultSelected(SelectionEvent e) {
                    widgetSelected(e);
                  }

                  @Override
                  public void widgetSelected(SelectionEvent e) {
                    setTimeCommand(allDevicesTable.getSelection());
                  }
                });
              }

              MenuItem menuItem = new MenuItem(commandMenu, SWT.NONE);
              menuItem.setText(Messages.getString("RegisteredServer.GetLocation")); //$NON-NLS-1$
              menuItem.setImage(ImageProducer.getImage(display, "res/ag_location.png")); //$NON-NLS-1$
              menuItem.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                  widgetSelected(e);
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                  getLocationCommand(allDevicesTable.getSelection());
                }
              });
            }
            if (selectedType == DeviceType.LX) {
              MenuItem lock = new MenuItem(commandMenu, SWT.NONE);
              {
                lock.setText(Messages.getString("RegisteredServer.LockZones")); //$NON-NLS-1$
                lock.setImage(ImageProducer.getImage(display, "res/lock_dev.png")); //$NON-NLS-1$
                lock.addSelectionListener(new SelectionListener() {
                  @Override
                  public void widgetDefaultSelected(SelectionEvent e) {
                    widgetSelected(e);
                  }

                  @Override
                  public void widgetSelected(SelectionEvent e) {
                    showLxInputLocksDialog(allDevicesTable.getSelection());
                  }
                });
              }
            } else {
              if (selectedType == DeviceType.PX) {
                MenuItem lock = new MenuItem(commandMenu, SWT.CASCADE);
                lock.setText(Messages.getString("RegisteredServer.Lock")); //$NON-NLS-1$
                lock.setImage(ImageProducer.getImage(display, "res/lock_dev.png")); //$NON-NLS-1$
                {
                  Menu lockMenu = new Menu(allDevicesTable.getShell(), SWT.DROP_DOWN);
                  lock.setMenu(lockMenu);
                  SelectionListener selectionListener = new SelectionListener() {
                    @Override
                    public void widgetDefaultSelected(SelectionEvent e) {
                      widgetSelected(e);
                    }

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                      MenuItem selected = (MenuItem) e.widget;
                      pxInput(allDevicesTable.getSelection(), selected.getText());
                    }
                  };
                  item = new MenuItem(lockMenu, SWT.NONE);
                  item.setText(Messages.getString("RegisteredServer.LockAll")); //$NON-NLS-1$
                  item.addSelectionListener(selectionListener);
                  // Zone entries are the LockZone text plus the zone number, which pxInput finds
                  // as a digit.
                  for (int i = 0; i < 8; i++) {
                    item = new MenuItem(lockMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.LockZone") + " " + //$NON-NLS-1$ //$NON-NLS-2$
                        (i + 1));
                    item.addSelectionListener(selectionListener);
                  }
                  item = new MenuItem(lockMenu, SWT.NONE);
                  item.setText(Messages.getString("RegisteredServer.LockTamper"));
                  item.addSelectionListener(selectionListener);

                  item = new MenuItem(lockMenu, SWT.NONE);
                  item.setText(Messages.getString("RegisteredServer.UnlockAll")); //$NON-NLS-1$
                  item.addSelectionListener(selectionListener);
                  for (int i = 0; i < 8; i++) {
                    item = new MenuItem(lockMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.UnlockZone") + " " + //$NON-NLS-1$ //$NON-NLS-2$
                        (i + 1));
                    item.addSelectionListener(selectionListener);
                  }
                  item = new MenuItem(lockMenu, SWT.NONE);
                  item.setText(Messages.getString("RegisteredServer.UnlockTamper")); //$NON-NLS-1$
                  item.addSelectionListener(selectionListener);
                }
              }
            }
            if (selectedType == DeviceType.LX || selectedType == DeviceType.GD || selectedType == DeviceType.PX) {
              MenuItem out = new MenuItem(commandMenu, SWT.CASCADE);
              {
                out.setText(Messages.getString("RegisteredServer.ChangeOutput")); //$NON-NLS-1$
                out.setImage(ImageProducer.getImage(display, "res/out_dev.png")); //$NON-NLS-1$
                Menu outMenu = new Menu(allDevicesTable.getShell(), SWT.DROP_DOWN);
                out.setMenu(outMenu);

                SelectionListener selectionListener = new SelectionListener() {
                  @Override
                  public void widgetDefaultSelected(SelectionEvent e) {
                    widgetSelected(e);
                  }

                  @Override
                  public void widgetSelected(SelectionEvent e) {
                    MenuItem selected = (MenuItem) e.widget;
                    changeOutputState(selectedType, selected.getText());
                  }
                };

                switch (selectedType) {
                  case PX :
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOnAuxN").replace("{0}", "1")); //$NON-NLS-1$ //$NON-NLS-2$
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOnSab")); //$NON-NLS-1$ //$NON-NLS-2$
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOffAuxN").replace("{0}", "1")); //$NON-NLS-1$ //$NON-NLS-2$
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOffSab")); //$NON-NLS-1$ //$NON-NLS-2$
                    item.addSelectionListener(selectionListener);
                    break;
                  case LX :
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOnOut0LX"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOnOut1LX"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOnOut2LX"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOnOut3LX"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOffOut0LX"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOffOut1LX"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOffOut2LX"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOffOut3LX"));
                    item.addSelectionListener(selectionListener);
                    new MenuItem(outMenu, SWT.SEPARATOR);
                    item = new MenuItem(outMenu, SWT.NONE);
                    // Fixed informational lines, disabled so they cannot be chosen.
                    item.setText("*II GEN.TRANSMITTERS:LX10,LX20/LX20S,LX20G,LX20G-xC,PX100N,");
                    item.addSelectionListener(selectionListener);
                    item.setEnabled(false);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText("     PX200N/PX200NB,LX2N AND THE EXCEPTION LX1NB/LX2NB");
                    item.addSelectionListener(selectionListener);
                    item.setEnabled(false);
                    break;
                  case GD :
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOnOutNGD").replace("{0}", "1"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOnOutNGD").replace("{0}", "2"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOnOutNGD").replace("{0}", "3"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOnOutNGD").replace("{0}", "4"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOffOutNGD").replace("{0}", "1"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOffOutNGD").replace("{0}", "2"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOffOutNGD").replace("{0}", "3"));
                    item.addSelectionListener(selectionListener);
                    item = new MenuItem(outMenu, SWT.NONE);
                    item.setText(Messages.getString("RegisteredServer.TurnOffOutNGD").replace("{0}", "4"));
                    item.addSelectionListener(selectionListener);
                    break;
                  default :
                    break;
                }
              }
            }
            if (selectedType == DeviceType.LX || selectedType == DeviceType.GD || selectedType == DeviceType.PX) {
              MenuItem getState = new MenuItem(commandMenu, SWT.NONE);
              {
                getState.setText(Messages.getString("RegisteredServer.GetState")); //$NON-NLS-1$
                getState.setImage(ImageProducer.getImage(display, "res/getstate_dev.png")); //$NON-NLS-1$
                getState.addSelectionListener(new SelectionListener() {

                  @Override
                  public void widgetDefaultSelected(SelectionEvent e) {
                    widgetSelected(e);
                  }

                  @Override
                  public void widgetSelected(SelectionEvent e) {
                    showStatusDialog(allDevicesTable.getSelection());
                  }
                });
              }

              MenuItem atCmd = new MenuItem(commandMenu, SWT.NONE);
              {
                atCmd.setText(Messages.getString("RegisteredServer.ATCommand")); //$NON-NLS-1$
                atCmd.setImage(ImageProducer.getImage(display, "res/at_dev.png")); //$NON-NLS-1$
                atCmd.addSelectionListener(new SelectionListener() {

                  @Override
                  public void widgetDefaultSelected(SelectionEvent e) {
                    widgetSelected(e);
                  }

                  @Override
                  public void widgetSelected(SelectionEvent e) {
                    lxATCommand(allDevicesTable.getSelection());
                  }
                });
              }
            }
            if (selectedType == DeviceType.LX || selectedType == DeviceType.PX) {
              MenuItem sendRS232Cmd = new MenuItem(commandMenu, SWT.NONE);
              {
                sendRS232Cmd.setText(Messages.getString("RegisteredServer.SendRS232Data"));
                sendRS232Cmd.setImage(ImageProducer.getImage(display, "res/send_data.png"));
                sendRS232Cmd.addSelectionListener(new SelectionListener() {
                  @Override
                  public void widgetDefaultSelected(SelectionEvent e) {
                    widgetSelected(e);
                  }

                  @Override
                  public void widgetSelected(SelectionEvent e) {
                    lx_px_SendRS232Command(allDevicesTable.getSelection());
                  }
                });
              }
            }

            MenuItem rst = new MenuItem(commandMenu, SWT.NONE);
            {
              rst.setText(Messages.getString("RegisteredServer.ResetDevice")); //$NON-NLS-1$
              rst.setImage(ImageProducer.getImage(display, "res/reset_dev.png")); //$NON-NLS-1$
              rst.addSelectionListener(new SelectionListener() {
                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                  widgetSelected(e);
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                  resetDeviceCommand(allDevicesTable.getSelection());
                }
              });
            }
          }

          // The custom command is offered only for a single-type selection.
          if (selectedType != DeviceType.UNK) {
            MenuItem menuItem = new MenuItem(menu, SWT.NONE);
            {
              menuItem.setText(Messages.getString("RegisteredServer.Custom")); //$NON-NLS-1$
              menuItem.setImage(ImageProducer.getImage(display, "res/cst_dev.png")); //$NON-NLS-1$
              menuItem.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                  widgetSelected(e);
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                  customCommand();
                }
              });
            }
          }
          final MenuItem disconnect = new MenuItem(menu, SWT.NONE);
          {
            disconnect.setText(Messages.getString("Common.Disconnect")); //$NON-NLS-1$
            disconnect.setImage(ImageProducer.getImage(display, "res/disc_dev.png")); //$NON-NLS-1$
            disconnect.addSelectionListener(new SelectionListener() {

              @Override
              public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
              }

              @Override
              public void widgetSelected(SelectionEvent e) {
                disconnectDevicesCommand();
              }
            });
          }
          final MenuItem deleteQueue = new MenuItem(menu, SWT.NONE);
          {
            deleteQueue.setText(Messages.getString("RegisteredServer.RemoveQueue")); //$NON-NLS-1$
            deleteQueue.setImage(ImageProducer.getImage(display, "res/rq_dev.png")); //$NON-NLS-1$
            deleteQueue.addSelectionListener(new SelectionListener() {

              @Override
              public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
              }

              @Override
              public void widgetSelected(SelectionEvent e) {
                purgeQueueCommand();
              }
            });
          }
          // Event history is offered only with valid database parameters.
          if (dbParams != null && dbParams.isCorrect()) {
            final MenuItem history = new MenuItem(menu, SWT.NONE);
            {
              history.setText(Messages.getString("RegisteredServer.EventsHistory")); //$NON-NLS-1$
              history.setImage(ImageProducer.getImage(display, "res/show_db.png")); //$NON-NLS-1$
              history.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                  widgetSelected(e);
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                  toolEventsHistory();
                }
              });
            }
          }

          if (shiftPressed) {
            final MenuItem memoryStatus = new MenuItem(menu, SWT.NONE);
            {
              memoryStatus.setText(Messages.getString("RegisteredServer.GetConfigMemoryStatus")); //$NON-NLS-1$
              memoryStatus.setImage(ImageProducer.getImage(display, "res/cst_dev.png")); //$NON-NLS-1$
              memoryStatus.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                  memoryStatusCommand();
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                  memoryStatusCommand();
                }
              });
            }
          }
        }
      });

      // Created once and reused by rebuilt tabs and by createAddColumns.
      if (columnResizeListener == null) {
        columnResizeListener = new ControlListener() {
          public void controlMoved(ControlEvent e) {
          }

          public void controlResized(ControlEvent e) {
          }
        };
      }
      {
        // Base columns 0 to 5 are serial, type, phone, mode, connect time and schema; code
        // throughout reads cells by these indices.
        int columnPosition = 0;

        {
          TableColumn column = new TableColumn(allDevicesTable, SWT.NONE);
          final int position1 = columnPosition++;
          column.setText(Messages.getString("Common.SerialNumber")); // ser.number //$NON-NLS-1$
          column.setWidth(100);
          column.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
              sort(position1, false);
            }
          });
          column.addControlListener(columnResizeListener);
        }

        {
          TableColumn column = new TableColumn(allDevicesTable, SWT.NONE);
          column.setText(Messages.getString("RegisteredServer.Type"));
          column.setWidth(50);
          final int position2 = columnPosition++;
          column.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
              sort(position2, false);
            }
          });
          column.addControlListener(columnResizeListener);
          column.addControlListener(columnResizeListener);
        }

        {
          TableColumn column = new TableColumn(allDevicesTable, SWT.NONE);
          final int position3 = columnPosition++;
          column.setText(Messages.getString("RegisteredServer.PhoneNumber")); // Telefon
          column.setWidth(150);
          column.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
              sort(position3, false);
            }
          });
          column.addControlListener(columnResizeListener);
        }

        {
          TableColumn column = new TableColumn(allDevicesTable, SWT.NONE);
          final int position4 = columnPosition++;
          column.setText(Messages.getString("RegisteredServer.Mode")); // Mód
          column.setWidth(100);
          column.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
              sort(position4, false);
            }
          });
          column.addControlListener(columnResizeListener);
        }

        {
          TableColumn column = new TableColumn(allDevicesTable, SWT.NONE);
          final int position8 = columnPosition++;
          column.setText(Messages.getString("RegisteredServer.ConnectTime")); // ConnectTime
          column.setWidth(130);
          column.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
              sort(position8, false);
            }
          });
          column.addControlListener(columnResizeListener);
        }

        {
          TableColumn column = new TableColumn(allDevicesTable, SWT.NONE);
          final int position9 = columnPosition;
          column.setText(Messages.getString("RegisteredServer.Schema")); // Schemat
          column.setWidth(110);
          column.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
              sort(position9, false);
            }
          });
          column.addControlListener(columnResizeListener);
        }
        // Optional columns are added after the six base columns, so their indices start at 6.
        createAddColumns(columnResizeListener);

        {
          if (controlAllDevices == null) {
            controlAllDevices = new ControlAdapter() {
              @Override
              public void controlResized(ControlEvent e) {
                super.controlResized(e);
              }
            };
          }
          allDevicesTable.addControlListener(controlAllDevices);

          allDevicesTable.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
              selectionChanged();
            }

            public void widgetSelected(SelectionEvent e) {
              selectionChanged();
            }
          });
        }
      }

      allDevicesTable.setRedraw(true);
    }

    // <<<GIVING THE INPUTS AND OUTPUTS LABELS>>>
    {
      labelIn = new Label(inDevices, SWT.CENTER | SWT.BORDER);
      labelIn.setText(Messages.getString("RegisteredServer.IN")); //$NON-NLS-1$
      labelOut = new Label(inDevices, SWT.CENTER | SWT.BORDER);
      labelOut.setText(Messages.getString("RegisteredServer.OUT")); //$NON-NLS-1$
      allDevicesLabel = new Label(inDevices, SWT.BORDER);
    }

    // <<<ATTACHMENTS OF ALL FROM ALL DEVICES>>>
    {
      // The cool bar sits at the top and the table fills the space down to the status line. The
      // bottom row splits into labelIn (0 to 5 %), labelOut (5 to 10 %) and the status label (10
      // to 100 %), all as high as the status label plus 2 pixels.
      FormLayout layout = new FormLayout();
      inDevices.setLayout(layout);
      FormData coolData = new FormData();
      coolData.left = new FormAttachment(0);
      coolData.right = new FormAttachment(100);
      coolData.top = new FormAttachment(0);
      allDevicesCoolBar.setLayoutData(coolData);
      // A wrapping cool bar changes height, so the panel is laid out again.
      allDevicesCoolBar.addListener(SWT.Resize, new Listener() {
        public void handleEvent(Event event) {
          inDevices.layout();
        }
      });
      FormData devData = new FormData();
      devData.left = new FormAttachment(0);
      devData.right = new FormAttachment(100);
      devData.top = new FormAttachment(allDevicesCoolBar);
      devData.bottom = new FormAttachment(allDevicesLabel);
      allDevicesTable.setLayoutData(devData);

      {
        FormData labelData = new FormData();
        labelData.left = new FormAttachment(0);
        labelData.right = new FormAttachment(5);
        labelData.top = new FormAttachment(100, -2 - allDevicesLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
        labelData.bottom = new FormAttachment(100);
        labelIn.setLayoutData(labelData);

        labelData = new FormData();
        labelData.left = new FormAttachment(5);
        labelData.right = new FormAttachment(10);
        labelData.top = new FormAttachment(100, -2 - allDevicesLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
        labelData.bottom = new FormAttachment(100);
        labelOut.setLayoutData(labelData);

        labelData = new FormData();
        labelData.left = new FormAttachment(10);
        labelData.right = new FormAttachment(100);
        labelData.top = new FormAttachment(100, -2 - allDevicesLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
        labelData.bottom = new FormAttachment(100);
        allDevicesLabel.setLayoutData(labelData);
      }
    }

    inDevices.pack();

    devicesTabItem.addDisposeListener(new DisposeListener() {

      public void widgetDisposed(DisposeEvent arg0) {
        // Closing a tab does not dispose its control. The panel goes with it, so its hidden table
        // cannot ask for rows from the fields a new tab takes over.
        inDevices.dispose();
        // The rows and indexes are forgotten with the table, so a new tab starts empty.
        mapDev.clear();
        mapDevByPhoneNo.clear();
        mapDevByXMLName.clear();
        mapDevByCIDName.clear();
        mapDevBySIAName.clear();
        virtualListOfDevicesIndex = 0;

        // Auto-refresh stops while no devices tab exists.
        deviceViewSettings.setActive(false);

        // Column references are cleared, so createAddColumns creates them again in the next table.
        deviceAddressTableColumn = null;
        deviceLastMessageTimeTableColumn = null;
        deviceDescriptionTableColumn = null;
        deviceXmlNameTableColumn = null;
        deviceCidNameTableColumn = null;
        deviceCidLineTableColumn = null;
        deviceSiaNameTableColumn = null;
        deviceDtmfTableColumn = null;

        allDevicesTable = null;
        devicesTabItem = null;
        labelIn = null;
        labelOut = null;
      }
    });

    devicesTabItem.setControl(inDevices);
  }


    /**
     * Returns the menu for the current selection each time getMenu is called: the AG menu for AG,
     * AT, SD and FP, the matching menu for LX, GD and PX, and null for UNK.
     */
    class MenuKeeperByType extends MenuKeeper {
        Menu m_ag;
        Menu m_px;
        Menu m_lx;
        Menu m_gd;

        MenuKeeperByType(Menu m_ag, Menu m_lx, Menu m_px, Menu m_gd) {
            super(null);
            this.m_ag = m_ag;
            this.m_px = m_px;
            this.m_lx = m_lx;
            this.m_gd = m_gd;
        }

        public Menu getMenu() {
            if (selectedType == DeviceType.AG || selectedType == DeviceType.AT || selectedType == DeviceType.SD
                    || selectedType == DeviceType.FP) {
                return m_ag;
            } else if (selectedType == DeviceType.LX) {
                return m_lx;
            } else if (selectedType == DeviceType.GD) {
                return m_gd;
            } else if (selectedType == DeviceType.PX) {
                return m_px;
            }
            return null;
        }
    }

    private boolean isDeviceConnected(TableItem deviceItem) {
        return item.getText(4).length() > 0;
    }

    /**
     * Starts one status flow. For the first row, when no flow is running, a disconnected row shows
     * a message and stops. Otherwise DeviceStatusLogic is created and DESC is sent; its answer
     * reaches the flow through convertReceivedDeviceDescriptionToFullDescription. Later rows are
     * skipped once a flow exists.
     */
    void showStatusDialog(TableItem[] items) {
        for (TableItem item : items) {
            String deviceSerialNumber = item.getText(0);
            String deviceType = item.getText(1);
            if (deviceStatusLogic == null) {
                if (item.getText(4).length() <= 0) {
                    showDisconnectedDeviceMessage(deviceType, deviceSerialNumber);
                    return;
                }
                try {
                    deviceStatusLogic = new DeviceStatusLogic(this, deviceType, deviceSerialNumber);
                    sendGetDeviceDescriptionCommand(deviceType, deviceSerialNumber);
                } catch (Exception exception) {
                    deviceStatusLogic = null;
                    exception.printStackTrace();
                }
            }
        }
    }

    private void showDisconnectedDeviceMessage(String deviceType, String deviceSerialNumber) {
        MessageDialog messageDialog = new MessageDialog(shell,
                Messages.getString("RegisteredServer.ErrorDeviceDisconnected"),
                null,
                Messages.getString("RegisteredServer.ErrorDeviceDisconnectedMessage").replace("{0}", deviceType.toUpperCase()).replace("{1}", deviceSerialNumber),
                MessageDialog.ERROR, new String[]{Messages.getString("Common.OK")}, 0);
        messageDialog.open();
    }

    public void sendGetDeviceDescriptionCommand(String deviceType, String deviceSerialNumber) {
        sendCustomMessage("DESC", deviceType, deviceSerialNumber);
    }

    /**
     * If the status query cannot be sent, the status dialog is closed and the flow ends.
     */
    public void sendGetStatusCommand(String deviceType, String deviceSerialNumber) {
        if (!queryStatusSentSuccessfully(deviceType, deviceSerialNumber)) {
            deviceStatusLogic.disposeStatusDialog();
            deviceStatusLogic = null;
        }
    }

    private boolean queryStatusSentSuccessfully(String deviceType, String deviceSerialNumber) {
        return queryStatus(deviceSerialNumber, deviceType);
    }

    /**
     * Forwards streamed status data only for the current status query; data for other numbers is
     * dropped.
     */
    public void addStatusData(int key, String qName, Attributes atts) {
        if (deviceStatusLogic != null) {
            // only data belonging to the current status query is forwarded
            if (queryStatusSQ == key) {
                deviceStatusLogic.addStatusData(key, qName, atts, queryStatusSQ);
            }
        }
    }

    /**
     * Ends the status data only for the current query.
     */
    public void endStatusData(int key) {
        if (deviceStatusLogic != null) {
            if (queryStatusSQ == key) {
                deviceStatusLogic.endStatusData(key, queryStatusSQ);
            }
        }
    }

    /**
     * Called by dispatch for a plain answer to the status query.
     */
    private void getStatusWasNotSend(Attributes atts) {
        deviceStatusLogic.getStatusWasNotSend(atts);
    }
}
