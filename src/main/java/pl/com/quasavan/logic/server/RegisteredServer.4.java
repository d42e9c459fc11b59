package pl.com.quasavan.logic.server;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TreeItem;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import pl.com.quasavan.custom.ECCommandDialog;
import pl.com.quasavan.custom.Settings;
import pl.com.quasavan.logic.Authenticator;
import pl.com.quasavan.logic.DeviceViewSettings;
import pl.com.quasavan.logic.ImportExport;
import pl.com.quasavan.logic.command.CommandClient;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.tools.TimeConverter;
import pl.com.quasavan.visual.LogDisplayer;
import pl.com.quasavan.visual.device.PXATCommandDialog;
import pl.com.quasavan.visual.device.lx.LXRemoteUpdateDialog;
import pl.com.quasavan.visual.device.lx.LXSendRS232CommandDialog;
import pl.com.quasavan.visual.device.lx.LXSpecialRemoteUpdateDialog;
import pl.com.quasavan.visual.device.lx.LXSpecialUpdateInfo;
import pl.com.quasavan.visual.device.status.DeviceStatusLogic;
import pl.com.quasavan.visual.dialogs.AuthenticationDialog;
import pl.com.quasavan.visual.dialogs.EnterUnlockFirmwareCodeDialog;
import pl.obdafen.osm.console.CommandHandlerManager;

/**
 * Central receiver for one server: dispatch() routes each SAX response by the client it came on
 * and by its sequence number (sq), compared against the SQ fields below.
 */
@XmlRootElement
public class RegisteredServer {

	// EC command dialog displayed by user
	private ECCommandDialog ecCommandDialog;
	
	private DeviceViewSettings deviceViewSettings;
	
	// PX AT Visual Dialog displayed by user
	PXATCommandDialog pxATCommandDialog;
	
	private LXSendRS232CommandDialog sendRS232CommandDialog;
	
	private LXRemoteUpdateDialog lxRemoteUpdateDlg;
	
	private LXSpecialRemoteUpdateDialog lxSpecialRemoteUpdateDialog;

	public LXSpecialUpdateInfo lxSpecialUpdateInfo;

	/**
	 * Gates the special remote update branch in dispatch().
	 */
	private boolean onlyFirmwareUpdateView = false;
	
	public EnterUnlockFirmwareCodeDialog unlockFrmDialog;
	
	public DeviceStatusLogic deviceStatusLogic;
	
	
	private Authenticator authenticator;
	
    /**
     * True while the device-query client is being authenticated. Its responses then go to the
     * authenticator instead of unkResponse.
     */
    private boolean isAuthQueryDevices = false;
	
	Shell shell;
	
    private String licenseInformation;
    private Label labelOut;
    
    private Label allDevicesLabel;
    
    /**
     * Last reported queue size, possibly with a trailing "*". It fills placeholder {0} of the
     * status bar text.
     */
    private String queueSize;
    
	private String serverVer;
	private String serverStartup;
	private String serverTime;

	/**
	 * Dispatches the SAX2 attributes object received from server while it is knows that
	 * this response in related directly to this RegisteredServer instance.
	 */
	public void dispatch(final CommandClient client, final int sq, final Attributes attributes, String device) {
		
		// The command handler manager gets the first chance at every response. If it takes the
		// response, only an error description is logged and no branch below runs.
		if (commandHandlerManager.handle(sq, attributes)) {
			if (attributes.getValue("errorCode") != null) {
				LogDisplayer.addLog(device, sq, attributes.getValue("errorDesc"));
			}
			return;
		}

		if (client == cmdClientQueryDevices && sq == queryAllDevicesSQ &&
			("deviceEntry".equals(attributes.getValue("command")) ||
			 "unknownDeviceEntry".equals(attributes.getValue("command")))) {
			// A missing description is stored as an empty string, so descMap never holds null for
			// a known serial number.
			String desc = "";
			if (attributes.getValue("description") != null) {
				desc = attributes.getValue("description");
			}
			String sn = attributes.getValue("sn");
			if (sn != null && desc != null)
				descMap.put(sn, desc);
			addDeviceToTableResponse(attributes);
			return;
		}
		
		// Every other response on the device-query client ends here and never reaches the sq chain
		// below, even if its sq equals one of the other SQ fields.
		if (client == cmdClientQueryDevices) {
			// Error code 010 on this client starts authentication, but only when an authenticator
			// exists and this client is the one being authenticated.
			if ("010".equals(attributes.getValue("errorCode"))) {
			    if (authenticator != null && isAuthQueryDevices) {
			        handleAuth(cmdClientQueryDevices);
			    }

			} else if (isAuthQueryDevices && authenticator != null) {

			    authenticator.responseReceived(attributes);
			    // The flag is cleared only once the authenticator reports it has finished. The
			    // device query is resent only on success, so a failed login does not loop.
			    if (authenticator.isFinished()) {
			        isAuthQueryDevices = false;
			        if (authenticator.isAuthenticated()) {
			            sendQueryDevicesCommand();
			        }
			    }
			}  else {
				unkResponse(attributes, device);
			}
			return;
		}

		// The branches below are tested in order and the first match wins. When two SQ fields hold
		// the same value, the earlier branch takes the response.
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
			if (allDevicesTable != null && !allDevicesTable.isDisposed())
				allDevicesTable.getDisplay().syncExec(new Runnable() {
					public void run() {
					    if (allDevicesTable == null || allDevicesTable.isDisposed())
					    	return;
					    String pxCount = "<>";
					    String agCount = "<>";
					    String clientID = "<>";
                        // A clientId of "0" counts as absent, so "<>" is shown instead.
                        if (attributes.getValue("clientId") != null && !"0".equals(attributes.getValue("clientId")))
                            clientID = attributes.getValue("clientId");
                        if (attributes.getValue("agCount") != null)
                            agCount = attributes.getValue("agCount");
                        if (attributes.getValue("pxCount") != null)
                            pxCount = attributes.getValue("pxCount");
						
                        // The "expires" text is used only when minutes are given and neither
                        // clientId nor licenseMinutesLeft is "0". Otherwise the no-expiry text is
                        // used and placeholder {3} is not filled.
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
                        
                        StringBuilder connected = new StringBuilder();
                        Iterator<String> it = mapConnectedCounters.keySet().iterator();
                        while (it.hasNext()) {
                            String key = it.next();
                            // Builds, for example, " A=2    B=5" from counters {A=2, B=5}: a
                            // leading space, and three extra spaces between entries.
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
                        // An SWT Label treats '&' as a mnemonic marker. Doubling it shows a
                        // literal ampersand.
                        msg = msg.replace("&", "&&");
                        allDevicesLabel.setText(msg);
                        // Removes the 'v' prefix so that "v1.4.2" can compare equal to the client
                        // version "1.4.2".
                        if (!serverVer.isEmpty() && serverVer.charAt(0) == 'v') {
                        	serverVer = serverVer.replace("v", "");
                        }
                        // The client version keeps only digits and dots before comparison, e.g.
                        // "1.4.2-b" becomes "1.4.2". Any difference appends the mismatch line to
                        // the tooltip.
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
			// A response with any other command on this sq sends the busy query again.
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
				queryALBusy();
			}
			
			
		} else if (queryALQueueSizeSQ == sq) {
			if ("getALState".equals(attributes.getValue("command"))) {
				queueSize = attributes.getValue("queueSize");
				// A trailing "*" marks that more data waits in the buffer, e.g. queueSize "12" is
				// shown as "12*".
				if ("true".equalsIgnoreCase(attributes.getValue("moreDataInBuffer"))) {
					queueSize = queueSize + "*";
				}
				if (shell != null && !shell.isDisposed() && labelOut != null && !labelOut.isDisposed()) {
					// The output label turns green only for state CONNECTED, in any letter case.
					// Every other state, including a missing one, turns it red.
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
				serverStartup = attributes.getValue("time");
				// Times are converted from GMT only when the view settings ask for local time. A
				// missing time stays null.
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
			deviceEditSchemasQueried(attributes, device);
		} else if (queryBeforeAddDeviceSQ == sq) {
			deviceEditQueried(attributes);
			// Reading the SQ and sending the schema query happen under the client's lock. Other
			// code locking the same client cannot send in between, so the recorded SQ belongs to
			// this query.
			synchronized(cmdClient) {
				querySchemasBeforeAddDeviceSQ = cmdClient.getLastCMDSQ();
				cmdClient.sendMessage(new String[] {"command"}, new String[] {"querySchemas"});
			}
		} else if (queryBeforeAddSchemaSQ == sq) {
			schemaEditQueried(attributes);
		} else if (queryStatusSQ == sq && this.deviceStatusLogic != null) {
			getStatusWasNotSend(attributes);
		} else if (pxATCommandDialog != null && sendATCommandSQ == sq) {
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
			lxSpecialUpdateInfo.LXRemoteSQList.remove(sq);
			if (!device.equalsIgnoreCase("")) {
				// The map key drops the first three characters of the device string, e.g.
				// "ABC0042" becomes "0042". The attributes are copied because a SAX parser may
				// reuse the passed object after the callback returns.
				lxSpecialUpdateInfo.responseReceivedMap.put(device.substring(3), new AttributesImpl(attributes));
				lxSpecialUpdateInfo.isResponseReceivedMap.put(device.substring(3), true);
			} else {
				System.out.println("warning: device string empty");
			}
		} else if ("010".equals(attributes.getValue("errorCode"))) {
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
			// groupCount must be numeric. Attributes group1 to groupN are appended to groupList,
			// which is not cleared here, so repeated responses accumulate.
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
			// An empty modem version means no modem was specified, so the update applies to every
			// firmware version.
			boolean wasModemVersionSpecified = !lxSpecialUpdateInfo.FIRMWARE_MODEM_TO_UPDATE.equalsIgnoreCase("");
			boolean makeUpdateCheckVersion = false;

			// Only the first thread slot with its version check enabled is consumed per response.
			// Each response switches off at most one slot.
			for (int i = 0; i < lxSpecialUpdateInfo.isUpdateCheckVersionEnableForThread.length; i++) {
				if (lxSpecialUpdateInfo.isUpdateCheckVersionEnableForThread[i] == true) {
					lxSpecialUpdateInfo.isUpdateCheckVersionEnableForThread[i] = false;
					makeUpdateCheckVersion = true;
					break;
				}
			}

			if (wasModemVersionSpecified) {
				updateFirmwareResponseWithSpecifiedModem(attributes, device, makeUpdateCheckVersion);
			}
			if (makeUpdateCheckVersion) {
				if (wasModemVersionSpecified) {
					// With a modem specified, the firmware version step runs only after the modem
					// check has succeeded.
					if (lxSpecialUpdateInfo.updateFirmwareModemCheckSuccessful) { // tutaj jak weszlo to znaczy ze ustawilismy SQ i dalismy wywolanie get-a
						updateFirmwareResponseWithSpecifiedFirmwareVersion(attributes, device);
					}
				} else { // jesli wersja firmwaru jakich ma byc update-owane jest nie znana (ALL)
					updateFirmwareResponseWithSpecifiedFirmwareVersion(attributes, device);
				}
			}
			
			// Every response reaching this branch is also passed to unkResponse, whatever the
			// update steps above did.
			unkResponse(attributes, device);
		}

	}

	private String name;
	private String connectedInfo;
	/**
	 * Serial number to description, filled from device entries. A missing description is stored as
	 * "".
	 */
	public Map<String, String> descMap = new HashMap<String, String>();
	private boolean connected;
	private boolean isAuthInprogress;
	private CommandClient cmdClient;
	private CommandClient cmdClientQueryDevices;
	/**
	 * Each SQ field holds the sequence number of a request of that kind. dispatch() routes a
	 * response to its handler when the numbers are equal.
	 */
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
	private int querySchemasBeforeAddDeviceSQ;
	private int queryBeforeAddSchemaSQ;
	private int lxRemoteUpdateSQ;
	private int authSQ;
	private int queryALGroupsSQ;
	private int tmpUnlockFirmwareSQ;
	public ArrayList<String> groupList;


	private AuthenticationDialog authDlg; // visual login dialog
	ImportExport impExp;
    /**
     * Counter name to value, shown in the status bar as name=value pairs.
     */
    private Map<String, Integer> mapConnectedCounters;
    
    private CommandHandlerManager commandHandlerManager = new CommandHandlerManager();
    private TreeItem item;
	public Display display;
    
	Table allDevicesTable;
	
}
