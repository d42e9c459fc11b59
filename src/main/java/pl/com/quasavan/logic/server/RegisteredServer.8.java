package pl.com.quasavan.logic.server;
import java.util.Map;
import java.util.regex.Matcher;

import javax.xml.bind.annotation.XmlRootElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.xml.sax.Attributes;
import pl.com.quasavan.logic.ConnectorsChartData;
import pl.com.quasavan.logic.DBParameters;
import pl.com.quasavan.logic.command.CommandClient;
import pl.com.quasavan.tools.ImageProducer;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.Console;
import pl.com.quasavan.visual.LogDisplayer;
import pl.com.quasavan.visual.device.lx.LXSpecialUpdateInfo;
import pl.com.quasavan.visual.dialogs.EventsHistoryDialog;

@XmlRootElement		
public class RegisteredServer {
	public Display display;
	
	// nazwa zdefiniowana w kliencie
	private String name;
	private boolean connStateFailure;
	

	private CommandClient cmdClient;
	//comunication shell
	private Console cshell;
	/**
	 * Each ...SQ field holds the number read just before the last send of that command kind. It is
	 * overwritten on every send.
	 */
	private int queryConnSQ;
	private int queryServerLicSQ;
	private int queryStatusSQ;
	private int sendATCommandSQ;
	private int queryALBusySQ;
	private int sendRS232DataCommandSQ;
	private int queryALQueueSizeSQ;
	private int queryServerStartupTimeSQ;
	private int queryServerCurrentTimeSQ;
	private int importExportSQ;
	private int lxRemoteUpdateSQ;
	
	// dane do wykresow
	private ConnectorsChartData conData;
	// watek odpowiedzialny za odswiezanie wykresow dla RegisteredItema
	ConnectorsRefresher refresherThread;

	// licencja GSM/SMSC
	private Map<String,String> smsConnectors;

	// parametry bazy danych
	private DBParameters dbParams;
	
	/*--------------------
	 *       Window
	 */
	Shell shell;
	private CTabFolder tabFolder = null;	

	// Reference to node holding information in GUI tree.
	private TreeItem item;	
	
	// all devices for this server
	Table allDevicesTable;

	public LXSpecialUpdateInfo lxSpecialUpdateInfo;

	/**
	 * Labels for various elements in tab pane
	 */
	private Label labelIn;
	
	/**
	 * Variable containing connector state information
	 */
	private String connectorsStateInfo;

	private CTabItem ConnectorsTab;
	/**
	 * Composite containg chart
	 */
	private Composite inConn;
	
	public void queryConnectors(){
		// A disposed tab is reset to null. When tabFolder is also null, nothing is built and the
		// block below is skipped.
		if(ConnectorsTab==null || ConnectorsTab.isDisposed()){
			ConnectorsTab=null;
			// jezeli zakladka nie istnieje lub jest zdisposowana to trzeba ja stworzyc (TABA)
			if(tabFolder!=null){						
				ConnectorsTab = new CTabItem(tabFolder, SWT.NONE);
				ConnectorsTab.setText(Messages.getString("Common.Connectors"));
				ConnectorsTab.setToolTipText(Messages.getString("RegisteredServer.ConnectorsTip").replaceAll("\\{0\\}", getName()));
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
							// The button starts with the 5-second label, and the three entries are
							// the choices offered in the drop-down.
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
		        	  // Closing the tab stops the refresher and frees the chart data. Setting
		        	  // inConn to null makes connectorDataReady skip drawing from then on.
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
			// Showing the tab clears device and schema actions, then requests fresh connector
			// state.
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
		// Using the same colour for both ends turns the gradient call into a plain fill for the
		// remaining part.
		graphics.setBackground(backgroundColor);
		
		/**
		 * pozostale 2 piatki zajmuje pusty item
		 */
		graphics.fillGradientRectangle(3*clientWidth/5,y, clientWidth , h, false);
		
		/**
		 * przywracanie kolorow oryginalnych dla komorki
		 */
		graphics.setForeground(oldForeground);
		// The GC's colours are restored so painting that follows on the same GC is unaffected.
		graphics.setBackground(oldBackground);
	}
	
	
	boolean sendCommandQueryConnectors(){
		if(cmdClient!=null){			
			synchronized (cmdClient) {
				// Reading the sequence number and sending happen under one lock on cmdClient, so
				// no other thread can send in between. The stored queryConnSQ therefore pairs with
				// this message. The same pattern recurs in every send method below.
				queryConnSQ = cmdClient.getLastCMDSQ();
				return cmdClient.sendMessage(new String[]{"command"}, new String[] {"getConnectorsState"});	
			}
			
		}
		return false;
	}


	private void queryServerLicense() {
		// cmdClient must be set before this is called, because synchronizing on null throws
		// NullPointerException. Only sendCommandQueryConnectors checks for null.
		synchronized (cmdClient) {
			queryServerLicSQ = cmdClient.getLastCMDSQ();
			cmdClient.sendMessage(new String[]{"command"}, new String[] {"getServerLicense"});
		}
	}

	/**
	 * Metoda pytajaca czy skrzynka jest zajeta
	 */
	private void queryALBusy() {		
		synchronized (cmdClient) {
			queryALBusySQ = cmdClient.getLastCMDSQ();
			cmdClient.sendMessage(new String[]{"command"}, new String[] {"isALBusy"});
		}
	}	
	
	/**
	 * Metoda pytajaca o wielkosc kolejki
	 */
	private boolean queryALQueueSize() {
		synchronized (cmdClient) {
			queryALQueueSizeSQ = cmdClient.getLastCMDSQ();
			return cmdClient.sendMessage(new String[]{"command"}, new String[] {"getALState"});
		}
	}
	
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
	
	public boolean sendRefreshInfo(){
		connStateFailure=false;
		connectorsStateInfo = "";
		// The && short-circuits, so the first send that returns false stops the rest. For example,
		// if the devices query fails, no queue, time, startup or connector query goes out. The
		// failure flag and the state text are cleared first so this round's connector replies
		// start from a clean state.
		return sendQueryDevicesCommand() && queryALQueueSize() && queryServerCurrentTime() && queryServerStartupTime() && sendCommandQueryConnectors();
	}	
	
	public void setBusy(long period, boolean pause){
		synchronized (cmdClient) {
			// The busy command reuses queryALBusySQ, so it overwrites the number stored by the
			// isALBusy query. pause and period are sent as decimal text.
			queryALBusySQ = cmdClient.getLastCMDSQ();
			cmdClient.sendMessage(new String[]{"command","setBusy", "busyTime"}, 
					new String[] {"setALBusy", String.valueOf(pause), String.valueOf(period)});
		}
		
		LogDisplayer.addLog(name, queryALBusySQ, Messages.getString("RegisteredServer.SetALBusyPeriod").replaceAll("\\{0}", String.valueOf(period)).replaceAll("\\{1}", String.valueOf(pause)));	
	}
	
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
		final String name = attributes.getValue("name");

		final String type = attributes.getValue("type");
		/**
		 * Ustawienie tla konektora - czy dziala
		 */
		if(!"WORKING".equalsIgnoreCase(attributes.getValue("state"))){		
			// wstrzykniecie do watku UI
			
			if(shell!=null && !shell.isDisposed() && labelIn!=null && !labelIn.isDisposed()){
				
				// syncExec blocks this thread until the UI thread has run the task. The widget can
				// be disposed between the outer check and the run, so disposal is checked again
				// inside.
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
					
		// The newline goes only between entries, so the text never starts with a blank line.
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
			// A missing attribute or non-numeric text makes parsing throw, and the whole sample is
			// skipped. GSMRange alone is optional and defaults to 0.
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
			
			// smsConnectors keeps only GSM and SMSC connectors, keyed by name. A known name is not
			// overwritten, so its first recorded type stays. A name reported with any other type
			// is dropped.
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
	
	private String getLocalizedConnectorState(String state) {
		if(state.equalsIgnoreCase("WORKING")){
			return Messages.getString("SingleConnectorData.WorkingState");
		}else if(state.equalsIgnoreCase("FAILURE")){
			return Messages.getString("SingleConnectorData.FailureState");
		}
		// Any unknown state is shown as the untranslated text UNDEFINED.
		return "UNDEFINED";
	}

	// wszystkie dane sa zaczytane i rysujemy wykresy itd
	public void connectorDataReady(){
		
		if(inConn!=null && !inConn.isDisposed()){			
			inConn.getDisplay().syncExec(new Runnable(){				
				public void run() {					
					// rysujemy
					if(conData!=null){
						conData.draw(inConn);					
						// The refresher is only unlocked after a draw that actually happened. If
						// inConn is gone or conData is null, it is not released here.
						refresherThread.unlock();
					}
				}				
			});			
		}
		
		
		// The label turns green only when no connector reported a failure this round. Otherwise
		// only the tooltip is updated and the red background stays.
		if(!connStateFailure){
			
			if(shell!=null && !shell.isDisposed() && labelIn!=null && !labelIn.isDisposed()){
				
				shell.getDisplay().syncExec(new Runnable(){	
					public void run() {
						
						if(labelIn!=null && !labelIn.isDisposed()){
							labelIn.setBackground(display.getSystemColor(SWT.COLOR_GREEN));
							
							// Ampersands are doubled so a connector name containing '&' is shown
							// literally rather than taken as a mnemonic marker.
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
		
		// The collected text is cleared after each round so the next round's entries are not
		// appended to old ones.
		connectorsStateInfo = "";
	}


	public void toolEventsHistory(){		
		TableItem[] items = allDevicesTable.getSelection();		
		if(items.length>0){		
			String[] types = new String[items.length];
			long[] serialNumbers = new long[items.length];
			
			for(int i=0; i<items.length; i++){
				types[i] = items[i].getText(1);
				// Column 0 must hold a decimal serial number, or Long.parseLong throws. Column 1
				// holds the type. An empty selection does nothing.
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
			// The key and value arrays are matched by position, 16 each. For type "ag", in any
			// case, the ac value is sent under the name "key" instead of "ac".
			return cmdClient.sendMessage(new String[]{"command","type","sn", "phone", "schema", "ag".equalsIgnoreCase(type)?"key":"ac", "DataDecode", "SIAName", "CIDName", "SIALine", "CIDLine", "XMLObjectName", "DataObjNum", "description", "key", "SMSkey"}, 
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
			// Same field list as addDevice with the editDevice command. Any change to one list
			// must be made in both methods.
			return cmdClient.sendMessage(new String[]{"command","type","sn", "phone", "schema", "ag".equalsIgnoreCase(type)?"key":"ac", "DataDecode", "SIAName", "CIDName", "SIALine", "CIDLine", "XMLObjectName", "DataObjNum", "description", "key", "SMSkey"}, 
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
		boolean b;
		synchronized (cmdClient) {	
			// FIXME jakis algorytm zeby wiedziec czy wysylac smsAck
			sendATCommandSQ = cmdClient.getLastCMDSQ();
			b = 
			cmdClient.sendMessage(new String[]{"command", "type", "sn", "ATRequest", "smsAck"}, new String[] {"sendATCommand", devType, serialNumber, data, String.valueOf(smsAck)});
		}
			
		// The data text goes through Matcher.quoteReplacement because replaceAll treats '$' and
		// '\' in a replacement as group references and escapes. Unquoted, an AT frame containing
		// them would throw or be garbled in the log.
		LogDisplayer.addLog(name, sendATCommandSQ, Messages.getString("RegisteredServer.ATCommandLog").replaceAll("\\{0}", Matcher.quoteReplacement(data)).replaceAll("\\{1}", devType).replaceAll("\\{2}", serialNumber));
			
		return b;
	}

	/**
	 * Funkcja wysylajaca ramke danych binarnych do urzadzenia
	 * @param serialNumber numer seryjny
	 * @param devType typ urzadzenia
	 */
	public boolean sendRS232dataCommand(String serialNumber, String devType, String data) {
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
		boolean b;
		synchronized (cmdClient) {	
			lxRemoteUpdateSQ=cmdClient.getLastCMDSQ();			
			// The number is added to LXRemoteSQList while the lock is held, so it is in the list
			// before the message is sent.
			lxSpecialUpdateInfo.LXRemoteSQList.add(lxRemoteUpdateSQ);
			b= cmdClient.sendMessage
			(new String[]{"command", "type", "sn"},
			new String[]{"queryDevices", type, serialNumber});			
		}
		LogDisplayer.addLog(name, lxRemoteUpdateSQ, Messages.getString("RegisteredServer.RemoteUpdateLog").replaceAll("\\{0}", type.toUpperCase()).replaceAll("\\{1}", serialNumber));
		return b;
	}
	
	public boolean sendLXRemoteUpdateCheckModemVersion(String type, String serialNumber){
		int sq;
		boolean b;
		synchronized (cmdClient) {
			// Unlike the other LX update sends, this number is kept in a local and not added to
			// LXRemoteSQList.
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
	
}
