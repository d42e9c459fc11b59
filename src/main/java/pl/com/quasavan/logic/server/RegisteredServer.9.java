package pl.com.quasavan.logic.server;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import pl.com.quasavan.logic.DeviceType;
import pl.com.quasavan.logic.Templates;
import pl.com.quasavan.logic.command.CommandClient;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.visual.Console;
import pl.com.quasavan.visual.LogDisplayer;
import pl.com.quasavan.visual.device.ag.AGSettingsDialog;
import pl.com.quasavan.visual.device.gd.GDSettingsDialog;
import pl.com.quasavan.visual.device.lx.LXSettingsDialog;
import pl.com.quasavan.visual.device.lx.LXSpecialUpdateInfo;
import pl.com.quasavan.visual.device.px.PXSettingsDialog;

/**
 * JAXB can marshal this class as a root XML element.
 */
@XmlRootElement
public class RegisteredServer {

	private Templates templates;
	public LXSpecialUpdateInfo lxSpecialUpdateInfo;
	private String name;	
	private CommandClient cmdClient;	
	private Console cshell;
	private int lxRemoteUpdateSQ,tmpUnlockFirmwareSQ;
	
	Shell shell;
	private TreeItem item;
	Table allDevicesTable;
	
	// SEND REMOTE UPDATE TO LX
	public boolean sendLXRemoteUpdateSendDataRaw(String type,String sn,String cmd) {
		boolean sendSuccess;
		
		synchronized( cmdClient){
			// The sequence number is read and the message sent under one lock on the client, so no
			// other block locking the same client can send between the two steps. The number is
			// recorded in the list in the same order as the sends.
			lxRemoteUpdateSQ = cmdClient.getLastCMDSQ();
			lxSpecialUpdateInfo.LXRemoteSQList.add(lxRemoteUpdateSQ);
			
			sendSuccess = cmdClient.sendMessage(new String[]{"command","type","sn","deviceCommand"}, new String[]{"sendAnyCommandRaw",type,sn,cmd});
		}
		// replaceAll treats its replacement text as a pattern, so a '$' or a backslash in the type
		// or serial number is read specially rather than copied.
		LogDisplayer.addLog(name, lxRemoteUpdateSQ,Messages.getString("RegisteredServer.SendUpdateRawLog").replaceAll("\\{0}",type.toUpperCase()).replaceAll("\\{1}",sn));
		
		return sendSuccess;
	}
	
	// SEND FIRMWARE UNLOCK CODE
	public boolean sendTemporaryUnlockFirmware(String type,String sn,String cmd) {
		
		boolean sendSuccess;
		
		synchronized( cmdClient){
			// Both unlock methods write this same field, so it holds the number of whichever
			// unlock was sent last. Neither method logs it.
			tmpUnlockFirmwareSQ = cmdClient.getLastCMDSQ();
			// The code is appended to the prefix unchanged: a cmd of "1234" gives
			// "TMPUNLOCKFRMW=1234".
			String dataPacket = "TMPUNLOCKFRMW=" + cmd;
					
			sendSuccess = cmdClient.sendMessage(new String[]{"command","type","sn","deviceCommand"}, new String[]{"sendAnyCommand",type,sn,dataPacket});
		}
		
		return sendSuccess;
	}
	
	// SEND CONFIG UNLOCK CODE
	public boolean sendTemporaryUnlockConfig(String type,String sn,String cmd) {
		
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
		boolean sendSuccess;
		
		synchronized( cmdClient){
			lxRemoteUpdateSQ = cmdClient.getLastCMDSQ();
			lxSpecialUpdateInfo.LXRemoteSQList.add(lxRemoteUpdateSQ);
			
			sendSuccess = cmdClient.sendMessage(new String[]{"command","type","sn","deviceCommand"}, new String[]{"sendAnyCommand",type,sn,cmd});
		}
		LogDisplayer.addLog(name, lxRemoteUpdateSQ,Messages.getString("RegisteredServer.SendDataLog").replaceAll("\\{0}",type.toUpperCase()).replaceAll("\\{1}",sn));
		return sendSuccess;
	}
	
	void queryDeviceConfig(){	
		// Table column 0 holds the serial number and column 1 the device type. This mapping is
		// used by every command below.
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
		// AT has no body of its own and falls through to the AG settings.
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
	void setPXConfiguration(){	
		TableItem[] items = allDevicesTable.getSelection();	
		// Only the first selected row's type is checked. Every selected row is then sent the "px"
		// type, whatever its own column says.
		if(items.length>0
			&& items[0].getText(1).equalsIgnoreCase("PX")){
			PXSettingsDialog dialog = new PXSettingsDialog(shell);
			dialog.open();

			// The arrays are sized to paramsSet plus three fixed slots: command, type and sn.
			// paramsSet must equal the number of fields actually filled, or the trailing slots
			// stay null.
			if(dialog.paramsSet>0){
				String[] params = new String[dialog.paramsSet+3];
				String[] values = new String[dialog.paramsSet+3];
				int index=0;
				params[index]="command";values[index]="setConfig";index++;
				params[index]="type";values[index]="px";index++;
				// The sn value is left empty here. setConfigurationCommand fills it for each
				// selected row.
				params[index]="sn";index++;

				if(dialog.sms!=null){
					params[index]="sms";values[index]=dialog.sms;index++;
				}

				StringBuilder msg = new StringBuilder();
				// Starting at 3 skips command, type and sn, so the log lists only the settings.
				for(int i=3;i<params.length;i++){
					msg.append(params[i]).append("='").append(values[i]).append("' ");
				}
				setConfigurationCommand(items, params, values, msg);
			}
		}	
	}
	
	void setLXConfiguration(){
		TableItem[] items = allDevicesTable.getSelection();	
		if(items.length>0
			&& items[0].getText(1).equalsIgnoreCase("LX")){

			LXSettingsDialog dlg = new LXSettingsDialog(shell,templates,DeviceType.LX);
			dlg.open();

			// The servers map is saved as soon as the dialog closes, even when nothing was set.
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
					// This is the last optional slot, so index is not advanced.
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
	
	void setAGConfiguration(){
		final TableItem[] items = allDevicesTable.getSelection();
		if(items.length>0
			&& ((items[0].getText(1).equalsIgnoreCase("ag")
					||items[0].getText(1).equalsIgnoreCase("at")	
					||items[0].getText(1).equalsIgnoreCase("sd")
					||items[0].getText(1).equalsIgnoreCase("fp")))){

			// The device type comes from the first selected row only. Rows of other types are
			// filtered out further down.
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
					// A trailing "s" switches the key to seconds and strips the suffix: "30s" is
					// sent as tperiodSeconds='30', while "30" stays tperiod='30'.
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
					// This is the last optional slot, so index is not advanced.
					values[index]=AGSettingsDlg.key;
				}

				// the password and the key are masked in the log message
				StringBuilder msg = new StringBuilder();
				for(int i=3;i<params.length;i++){
					msg.append(params[i]).append("='").append("pw".equals(params[i]) || "key".equals(params[i]) ? "***" : values[i]).append("' ");
				}
				// only "AG", "AT", "SD" and "FP" devices
				for(final TableItem item : items){
					// type and sn are overwritten for each row, so the shared arrays always carry
					// the row being sent.
					values[1]=item.getText(1);
					values[2] = item.getText(0);
					// This check is case-sensitive, unlike the check on the first row. Rows whose
					// type is not exactly lowercase at, ag, sd or fp are skipped with no log
					// entry.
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
	 * Only values[2] changes per row. The type in values[1] stays whatever the caller set, and the
	 * same arrays are reused for every send.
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

	private void memoryStatusCommand() {
		/**
		 * Pobiera informacje o urzadzeniach
		 */
		TableItem[] items = allDevicesTable.getSelection();
		for(final TableItem item : items){
			// PX rows are not sent anything. They get a log entry with sequence number 0 instead.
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

	void setTimeCommand(TableItem[] items) {
		for(final TableItem item : items){
			// A new formatter is made per row, so each row gets its own current local time, in the
			// default time zone, formatted as 19 characters.
			SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String msg = simpleFormat.format(new Date()); //aktualna data w formacie yyyy-mm-dd hh:mm:ss

			// fp is not included here, though it is included for location queries.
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
	
	void getLocationCommand(TableItem[] items) {
		for(final TableItem item : items){
			// The match ignores case. Rows of any other type are skipped with no log entry.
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
	
	void resetDeviceCommand(TableItem[] items) {
		for(final TableItem item : items){
			int lastSQ;
			synchronized( cmdClient){
				lastSQ = cmdClient.getLastCMDSQ();
				// Every selected row is reset regardless of its type.
				cmdClient.sendMessage(new String[]{"command","type","sn"}, new String[]{"resetDevice",item.getText(1),item.getText(0)});
			}
			LogDisplayer.addLog(name, lastSQ,Messages.getString("RegisteredServer.ResetDeviceLog").replaceAll("\\{0}",item.getText(1)).replaceAll("\\{1}",item.getText(0)));
		}
	}
	
}
