/*
 * Formats analyser traffic into one-line text rows and appends them to an SWT List. It keeps a
 * bounded history so that a newly attached list can be refilled. Callers fill the shared message
 * buffer with setMessage or setData, then hand this Runnable to the widget's Display via syncExec.
 * That way run executes on the UI thread and reads the buffer before it is overwritten. Row
 * numbers come from a static counter shared by every instance, and the frozen flag only stops the
 * list from jumping to the newest row.
 */
package pl.com.quasavan.logic.analyser;

import java.util.LinkedList;

import org.eclipse.swt.widgets.List;
import org.xml.sax.Attributes;

import pl.com.quasavan.tools.CommandFormatter;
import pl.com.quasavan.tools.HexConverter;
import pl.com.quasavan.tools.TimeConverter;
import pl.com.quasavan.visual.Console;

public class Displayer implements Runnable {

	/**
	 * Shared by all instances; setData advances it by one per call in both branches, so numbering
	 * continues across connections and analysers.
	 */
	public static int rownum = 1;
	
	/**
	 * Reused for every row: cleared and refilled by setMessage or setData, then read by run.
	 */
	private StringBuffer message;
	private List analyserList;
	/**
	 * Copy of appended rows, capped at 2001 entries by run, replayed into any list given to
	 * setAnalyserList.
	 */
	private LinkedList<String> backupList = new LinkedList<String>();
	private boolean isFrozen;
	

	Displayer(){
		message = new StringBuffer();
	}

	/**
	 * Appends the backed-up rows to the given list so it starts with the recent history; the list
	 * is not cleared first.
	 */
	void setAnalyserList(List analyserList) {
		this.analyserList = analyserList;

		for (String message : backupList) {
			this.analyserList.add(message);
		}
	}
	
	/**
	 * Must run on the list's UI thread. Once the list exceeds 5000 items, remove(0, count-2000)
	 * drops indices 0 through count-2000 inclusive: with 5001 items that removes 3002, leaving
	 * 1999, and the new row makes 2000.
	 */
	public void run() {
		if (analyserList!=null && !analyserList.isDisposed()){
			if (analyserList.getItemCount()>5000){
				analyserList.remove(0, analyserList.getItemCount()-2000);
	        }
			// Dropping one entry before each add keeps the history at no more than 2001 rows.
			if(backupList.size() > 2000) {
				backupList.removeFirst();
			}
			analyserList.add(message.toString());
			backupList.addLast(message.toString());
			// When frozen the row is still added, but the selection is not moved, so the view
			// stays where the user left it.
			if(!isFrozen) {
				analyserList.setSelection(analyserList.getItemCount()-1);
			}
		}
	}

	boolean isFrozen() {
		return isFrozen;
	}

	void setFrozen(boolean frozen) {
		this.isFrozen = frozen;
	}

	public void setMessage(String message) {
		this.message.setLength(0);
		this.message.append(message);
	}
	
	/**
	 * With isMessage false, builds a summary such as "7.   received 75 messages." from the count
	 * attribute; with true, builds one event row from a msg element's attributes, where dt must be
	 * present.
	 */
	void setData(Attributes attributes, boolean isMessage) {
		this.message.setLength(0);
		if (!isMessage){
			message.append(String.valueOf(rownum++)).append(".   received ")
				.append(attributes.getValue("count")).append(" messages.");
		}else{
			message.append(Console.decimalFormat.format(rownum++)).append(".   ")
				.append(attributes.getValue("dt").toUpperCase())
				.append("  ");
			// A numeric sn is formatted like the row number; any other value is padded with spaces
			// to width 7.
			try{
				message.append(Console.decimalFormat.format(Long.parseLong(attributes.getValue("sn"))));
			}catch (NumberFormatException nfe){
				message.append(HexConverter.paddingString(attributes.getValue("sn"), 7, ' ', true));
			}
			message.append("   RT=");
			message.append(TimeConverter.getLocalTimeFromGMT(attributes.getValue("csts")));
			if (attributes.getValue("dts")!=null){
				message.append("   ET=");
				message.append(attributes.getValue("dts"));
			}else{
				// Blank filler in place of the ET column, so the columns after it keep their
				// position.
				message.append("                                            ");
			}
			String event = attributes.getValue("evt");
			message.append("   E=");
			message.append(event);

			if(attributes.getValue("virtualPortNumber")!=null){
				message.append("   VP=").append(attributes.getValue("virtualPortNumber"));
			}
			
			if(attributes.getValue("gps")!=null){
				message.append("  GPS=").append(attributes.getValue("gps"));
			}
			
			if(attributes.getValue("parts")!=null){
				message.append("  Partitions=").append(attributes.getValue("parts"));
			}
			
			if(attributes.getValue("userId")!=null){
				message.append("  UserId=").append(attributes.getValue("userId"));
			}
			
			String eventData = attributes.getValue("evtData");
			if (eventData!=null){
				message.append("   D=");
				// Call events carry hex-encoded text and are shown as ASCII; other events go
				// through CommandFormatter, which also gets the event name.
				if (event.equals("IN_VOICE_CALL") || event.equals("IN_VOICE_CALL_END") ||
						event.equals("OUT_VOICE_CALL") || event.equals("OUT_VOICE_CALL_END"))
					message.append(HexConverter.convertHexToAscii(eventData));
				else
					message.append(CommandFormatter.getDisplayable(event, eventData));
			}
			message.append("   SRC=");
			message.append(attributes.getValue("src"));
			if(attributes.getValue("extSn")!=null)
				message.append(" extSn=").append(attributes.getValue("extSn"));
			if(attributes.getValue("CSQ")!=null)
				message.append(" CSQ=").append(attributes.getValue("CSQ"));
			if(attributes.getValue("BattVol")!=null)
				message.append(" BattVol=").append(attributes.getValue("BattVol"));
			if(attributes.getValue("ACVol")!=null)
				message.append(" ACVol=").append(attributes.getValue("ACVol"));
			if(attributes.getValue("zoneType")!=null)
				message.append(" zoneType=").append(attributes.getValue("zoneType"));
			if(attributes.getValue("PowerStatus")!=null)
				message.append(" PowerStatus=").append(attributes.getValue("PowerStatus"));
			if (attributes.getValue("ConnectionStatus")!=null)
				message.append(" ConnectionStatus=").append(attributes.getValue("ConnectionStatus"));
			if (attributes.getValue("MovementActivity")!=null)
				message.append(" MovementActivity=").append(attributes.getValue("MovementActivity"));
			if (attributes.getValue("count")!=null){
				message.append("   count=");
				message.append(attributes.getValue("count"));
			}
			if (attributes.getValue("photo")!=null)
				message.append(" Photo=[").append(attributes.getValue("photo")).append("]");
		}
	}
}
