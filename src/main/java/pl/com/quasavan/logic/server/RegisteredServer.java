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

@XmlRootElement
public class RegisteredServer
{
public  Map<String, String>	descMap	= new HashMap<String, String>();
public  ArrayList<TableItem>	newItems;
DeviceType		selectedType		= DeviceType.UNK;
public  LXSpecialUpdateInfo	lxSpecialUpdateInfo;
public  Display 		display;

private Thread 	settingsThread;
private boolean	shiftPressed;	//true if Shift key pressed - show extended menu items


/**
 * Created lazily on first use. Both setRegisteredServerData() and initSQ() clear the field, so the
 * next call after either one creates a fresh extension.
 */
public synchronized PGEDBExtension getPGEDbExtension()
{
	if( pgedbExtension == null )
		pgedbExtension = new PGEDBExtension(this); 
	return pgedbExtension;
}

private Map<DeviceId, VirtualTableEntry>	mapDev;						//key is a DeviceId
private Map<DeviceId, VirtualTableEntry>	mapDevNew;					//new devices creations - as above


private Map<String, Integer> mapConnectedCounters;
public Map<String, TableItem> mapSchemas;
private Map<String, TableItem> mapSchemasNew;

private Map<String, VirtualTableEntry>				mapDevByPhoneNo;
private Map<String, VirtualTableEntry>				mapDevByXMLName;
private Map<String, VirtualTableEntry>				mapDevByCIDName;
private Map<String, VirtualTableEntry>				mapDevBySIAName;

private int virtualListOfDevicesIndex;

private VirtualTableEntry virtualListOfDevices[];
/**
 * The size is never below 10000, so createVirtualListOfDevices(0) gives a 10000-entry array.
 */
private VirtualTableEntry[] createVirtualListOfDevices(int minSize)
{
	if( minSize < 10000 )
		minSize = 10000;
	return new VirtualTableEntry[minSize];
}
private void appendToVirtualTableListOfDevices(VirtualTableEntry vte)
{
	// The array grows once the index reaches length - 1, so the last slot is never filled before
	// growing. Growth is by half, e.g. 10000 -> 15000. Only the first virtualListOfDevicesIndex
	// entries are copied.
	if( virtualListOfDevicesIndex >= virtualListOfDevices.length - 1 )
	{
		VirtualTableEntry[] tmp = createVirtualListOfDevices((virtualListOfDevices.length*3)/2);
		System.arraycopy(virtualListOfDevices, 0, tmp, 0, virtualListOfDevicesIndex);
		virtualListOfDevices = tmp;
	}
	virtualListOfDevices[virtualListOfDevicesIndex ++] = vte;
}

/**
 * Returns null when the map is missing or the phone number is not a key.
 */
public VirtualTableEntry getDevByPhoneNum(String phone)
{
	if( mapDevByPhoneNo != null )
		if( mapDevByPhoneNo.containsKey(phone) )
			return mapDevByPhoneNo.get(phone);
	
	return null;
}


ImportExport impExp;
private RegisteredServer		 registeredServer;
private Templates			 templates;
private Console			 cshell;
private DeviceViewSettings 		 deviceViewSettings;


public ArrayList<String> groupList;

private String addr;
private int port;
private String name;
private String alName;			//name for Analyser API
private String encryptionKey;
private String defCmdConnector;		//default connector name for commands
private int defCmdTimeout;	//default timeout for commands to server


private int analyserPort;
private int additionalDeviceViewColumns = 0;


private String  connectedInfo;
private boolean connected;
private boolean isAuthQueryDevices = false;
private boolean isAuthInprogress;

private boolean connStateFailure;
private String  errorMsg;

private CommandClient	 cmdClient;
private CommandClient	 cmdClientQueryDevices;
private boolean 	 selected_ag_remote_update = false;			//only AG type devices, if true remote update of packet selected
private String		 currentSchema;

private SimpleALThread analyserThread;

//GUI

Shell shell;
private CTabFolder tabFolder = null;

private CTabItem schemasTabItem 			= null;

private ToolBar   schemasToolbar;
private ToolItem  exportSchemaToolbarItem;
private ToolItem  deleteSchemaToolbarItem;
private ToolItem  editSchemaToolbarItem;
private Table	  schemasTable;


private CTabItem devicesTabItem = null;

Table allDevicesTable;

private ToolBar  devicesToolbar;
private ToolItem autoRef; 


private ToolItem editDeviceToolbarItem;
private ToolItem deleteDeviceToolbarItem;

private ToolItem    itemConfig;
private ToolItem    itemVersion;
private ToolItem    itemCommands;
private ToolItem    itemCustom;
private MenuItem    itemAGRemoteUpdate;
private ToolItem    itemDisc;
private ToolItem    itemEmpty;
private ToolItem    itemMemoryStatus;	
private ToolItem    itemSendSoftToDevice;
private String lastAGCustomCommand;

private Label      labelIn, labelOut;


private Label      allDevicesLabel;

private TableColumn deviceAddressTableColumn;
private TableColumn deviceLastMessageTimeTableColumn;

private TableColumn deviceXmlNameTableColumn;
private TableColumn deviceCidNameTableColumn;
private TableColumn deviceCidLineTableColumn;
private TableColumn deviceSiaNameTableColumn;
private TableColumn deviceDtmfTableColumn;
private TableColumn deviceDescriptionTableColumn;
private Map<String, String> smsConnectors;

private AddNewDeviceWizard addDeviceWizard;
private AddNewSchemaWizard addSchemaWizard;

private ECCommandDialog 	   ecCommandDialog;

private PGEDBExtension 		   pgedbExtension;
ConnectorsRefresher	   refresherThread;

private int queryAllDevicesSQ;
private int querySchemasSQ;
private int queryConnSQ;
private int queryServerLicSQ;
private int queryStatusSQ;
private int sendATCommandSQ;
private int sendECCommandSQ;
private int queryALBusySQ;
private int sendRS232DataCommandSQ;
private int queryALQueueSizeSQ;
private int queryServerStartupTimeSQ;	
private int queryServerCurrentTimeSQ;	
private int addDeviceSQ;
private int addSchemaSQ;
private int importExportSQ;
private int queryVersionSQ;
private int queryBeforeAddDeviceSQ;
private int queryBeforeAddSchemaSQ;
private int querySchemasBeforeAddDeviceSQ;
private int lxRemoteUpdateSQ;
private int authSQ;
private int queryALGroupsSQ;
private int tmpUnlockFirmwareSQ;

PXATCommandDialog pxATCommandDialog;
private LXSendRS232CommandDialog sendRS232CommandDialog;
private LXRemoteUpdateDialog lxRemoteUpdateDlg;
private LXSpecialRemoteUpdateDialog lxSpecialRemoteUpdateDialog;
public EnterUnlockFirmwareCodeDialog unlockFrmDialog;

private CTabItem ALTab = null;		// TAB for AL device, if needed

private List alList;

private MenuItem                       	itemAlFreeze;

private ConnectorsChartData 	conData;

private CTabItem ConnectorsTab;

private Composite inConn;

private int lastSchemasSortColumn;
private DBParameters dbParams;

private final Clipboard cb = new Clipboard( display );
private boolean onlyFirmwareUpdateView = false;

private int lastSortColumn;
private Authenticator authenticator;
private AuthenticationDialog authDlg;

private CommandHandlerManager commandHandlerManager = new CommandHandlerManager();

private Color	colorOrange;

private String serverVer;
private String connectorsStateInfo;
private String queueSize;
private String serverStartup;
private String serverTime;
private String licenseInformation;
private String lastCon;
private String lastPhone;
private String lastMsg;


private ControlAdapter			controlAllDevices;
private ControlListener			columnResizeListener;

public DeviceStatusLogic		deviceStatusLogic;

private Cursor cursorWait = null;


public RegisteredServer()
{
}

public RegisteredServer(Console cshell, Templates templates, RegisteredServerData registeredServerData, Shell shell, Display display) {
	
	// Assigned first because later steps pass registeredServer, or read registeredServer.display,
	// instead of this.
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

	// This must run before setRegisteredServerData(), which calls
	// deviceViewSettings.setDeviceViewSettingsPersist(). It also relies on registeredServer having
	// been set to this above.
	this.deviceViewSettings 	= new DeviceViewSettings(registeredServer, registeredServerData.getDeviceViewSettingsPersist());
	this.dbParams               = registeredServerData.getDbParameters();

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

	// The orange color lives as long as the shell and is released when the shell is disposed.
	this.shell.addListener (SWT.Dispose, new Listener () {
		public void handleEvent (Event e) {
			colorOrange.dispose();				// dispose Color object together with the shell
		}
	});

	// Uses the display field, so it must come after display is assigned.
	cursorWait = new Cursor(this.registeredServer.display, SWT.CURSOR_WAIT);
}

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

	// Changing the server data drops the current extension. The field is cleared before close(),
	// so the next getPGEDbExtension() builds a new instance instead of returning the closed one.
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
 * A server can act as an analyser only when a positive analyser port is configured.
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
 * Resets every sequence number listed here to 0. It also resets the selected device type and drops
 * the extension reference.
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
	sendRS232DataCommandSQ    = 0;
	authSQ					  = 0;
	queryALGroupsSQ			  = 0;
	selectedType  = DeviceType.UNK;
	pgedbExtension = null;
}


/**
 * The key is stored as hex, so 32, 48 or 64 hex digits decode to 16, 24 or 32 bytes. Any other
 * length, or a null key, gives null, which turns encryption off. The key is decoded again on every
 * call.
 */
public byte[] getEncKey() {
	byte[] secretKey = ( encryptionKey != null ) ? HexConverter.hexToBin(encryptionKey) : null;

	// only 128, 192 and 256 bit keys are accepted
	if (secretKey != null)
		if (secretKey.length!=32 && secretKey.length!=24 && secretKey.length!=16)
			secretKey = null;

	return secretKey;
}

public boolean isEncryptionEnabled() {
	return getEncKey()!=null;
}

/**
 * Skips a null item. A disposed item is not checked here.
 */
static private void safeSetEnabled(ToolItem i, boolean v)
{
	if (i!=null)
		i.setEnabled(v);
}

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

	// Reconnecting always drops the existing connection first.
	if( connected )
		disconnect();

	this.commandHandlerManager.closeAll();

	// Sequence numbers are reset before the new clients are created, so values recorded in a
	// previous session cannot carry over into this one.
	initSQ();	// reset query sequence numbers

	byte[] secretKey = getEncKey();

	// Two separate clients are opened to the same server. The server counts as connected only if
	// both open.
	this.cmdClient = new CommandClient( this.addr, this.port, this.alName, secretKey, this );

	if( cmdClient.isConnected() )
	{
		cmdClientQueryDevices = new CommandClient( this.addr, this.port, this.alName, secretKey, this );
		if ( cmdClientQueryDevices.isConnected() )
		{
			this.connected = true;

			// Reading the last sequence number and sending happen under the client's lock. No
			// other message sent through cmdClient can slip between them, so queryVersionSQ stays
			// paired with this command.
			synchronized(cmdClient) {
				queryVersionSQ = cmdClient.getLastCMDSQ();
				cmdClient.sendMessage(new String[] {"command"},new String[] {"getServerVersion"});
			}
			// No sequence number is recorded for this request, so it needs no lock.
			cmdClient.sendMessage(new String[] {"command"}, new String[] {"getConnectorsState"}); 
			
			// Old groups are cleared before the new list is requested, so a reconnect does not mix
			// in groups from the previous session.
			groupList.clear();
			
			// Same pairing as above, this time for queryALGroupsSQ and the group list request.
			synchronized(cmdClient) {
				queryALGroupsSQ = cmdClient.getLastCMDSQ();
				cmdClient.sendMessage( new String[] {"command"}, new String[] {"getListOfAvailableGroups"} );
			}
			
			deviceViewSettings.unlock();
			
			if (devicesToolbar!=null && !devicesToolbar.isDisposed()) {
				devicesToolbar.setEnabled(true);
				// Automatic refresh follows the current state of the autoRef toggle.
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
				
				// The extended items are enabled only while Shift is held.
				if( shiftPressed )
				{
					safeSetEnabled(itemMemoryStatus,			true);
					safeSetEnabled(itemSendSoftToDevice,			true);
				}
				
				// Remote update is enabled for AT devices always, and for AG devices only when
				// remote update of a packet was selected.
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
			// The second client failed: its error is kept, the first client is closed, and both
			// references are cleared. connected stays false.
			errorMsg = cmdClientQueryDevices.getErrorMessage();
			// connection could not be opened
			cmdClient.disconnect();
			cmdClientQueryDevices = null;
			cmdClient = null;
		}
	} else {
		// The first client failed, so the second one is never created.
		errorMsg = cmdClient.getErrorMessage();
		// connection could not be opened
		cmdClient = null;
	}
}
/**
 * Sequence numbers are reset and both clients are closed. The AL tab is removed only when an
 * analyser thread was running.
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
 * Called with the client whose connection dropped. connected becomes false whatever the client is.
 * If the main client dropped, the query client is closed as well. If the query client dropped, the
 * analyser is told first and then the main client is closed.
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
				// SWT widgets may only be touched on the UI thread, so the GUI update is queued
				// through asyncExec.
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

								// The traffic labels go back to the default background.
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


private TreeItem item;
public TreeItem getItem() { return this.item; }
}
