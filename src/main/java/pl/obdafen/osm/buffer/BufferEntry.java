/*
 * Parses one record of a binary event buffer and writes it as a CSV line. The constructor reads a
 * 40-byte little-endian header at the given offset, whose first four bytes give the record's total
 * length, and copies the remaining bytes as the event payload. write checks the entry against the
 * device, serial and time window held by the shared OSMBufferConverter. When the entry passes,
 * write emits semicolon-separated fields and increments the converter's writtenEvents. getData
 * turns the payload into text as hex, as hex plus UTF-8 text, or as a list of decoded
 * type-length-value modifiers, depending on the event.
 */
package pl.obdafen.osm.buffer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Date;

import pl.com.quasavan.tools.HexConverter;
import pl.com.quasavan.tools.Messages;
import pl.com.quasavan.tools.TimeConverter;
import pl.obdafen.osm.buffer.events.AGEvent;
import pl.obdafen.osm.buffer.events.CPEvent;
import pl.obdafen.osm.buffer.events.EventHelper;
import pl.obdafen.osm.buffer.events.LXEvent;
import pl.obdafen.osm.buffer.events.OSMEvent;
import pl.obdafen.osm.buffer.events.PXEvent;

class BufferEntry 
{

	private OSMBufferConverter osmBufferConverter;
	private DeviceType deviceType;

	private long serialNumber;					// serial number
	private long deviceTimestamp;				// device timestamp
	private long serverTimestamp; 				// packet creation time
	private int eventDataLength;
	private short eventSource;					// type of generator
	private short event;						// Event type 
	private short eventCount;
	private byte[] eventData;
	private Date serverTimestampDate;
	
	/**
	 * raw must hold at least offset + 40 + payload length bytes, or the array reads below throw
	 * ArrayIndexOutOfBoundsException.
	 */
	BufferEntry(OSMBufferConverter converter, byte [] raw, int offset) throws BufferSizeTooBigException {
		this.osmBufferConverter = converter;
		// The stored length includes the 40-byte header, so a total of 56 yields 16 payload bytes.
		// A total under 40 gives a negative length and no payload.
		eventDataLength = (converter.makeIntFromLittleEndian(raw[offset+0], raw[offset+1], raw[offset+2], raw[offset+3]) - 40);
		
		if(eventDataLength > 2000) 
			// event data too large, abort reading this entry
			throw new BufferSizeTooBigException(Messages.getString("OSMBufferReaderDialog.BufferSizeToBigError"));
		

		// Header layout relative to offset: device type at 12, event source at 14, 4-byte serial
		// at 16, device timestamp at 20, server timestamp at 28, event id at 36, event count at
		// 38, payload from 40.
		int deltaCursor = 4;
		converter.makeLongFromLittleEndian(
				raw[offset + deltaCursor + 0], raw[offset + deltaCursor + 1], raw[offset + deltaCursor + 2], raw[offset + deltaCursor + 3],
				raw[offset + deltaCursor + 4], raw[offset + deltaCursor + 5], raw[offset + deltaCursor + 6], raw[offset + deltaCursor + 7]);
		
		deltaCursor+=8;
		deviceType = DeviceType.get(converter.makeShortFromLittleEndian(raw[offset + deltaCursor + 0], raw[offset + deltaCursor + 1]));

		deltaCursor+=2;
		eventSource = converter.makeShortFromLittleEndian(raw[offset + deltaCursor + 0], raw[offset + deltaCursor + 1]);

		deltaCursor+=2;
		serialNumber = converter.makeLongFromLittleEndian(raw[offset + deltaCursor + 0], raw[offset + deltaCursor + 1], raw[offset + deltaCursor + 2], raw[offset + deltaCursor + 3]);

		deltaCursor+=4;
		deviceTimestamp = converter.makeLongFromLittleEndian(
				raw[offset + deltaCursor + 0], raw[offset + deltaCursor + 1], raw[offset + deltaCursor + 2], raw[offset + deltaCursor + 3],
				raw[offset + deltaCursor + 4], raw[offset + deltaCursor + 5], raw[offset + deltaCursor + 6], raw[offset + deltaCursor + 7]);
		
		deltaCursor+=8;
		serverTimestamp = converter.makeLongFromLittleEndian(
				raw[offset + deltaCursor + 0], raw[offset + deltaCursor + 1], raw[offset + deltaCursor + 2], raw[offset + deltaCursor + 3],
				raw[offset + deltaCursor + 4], raw[offset + deltaCursor + 5], raw[offset + deltaCursor + 6], raw[offset + deltaCursor + 7]);
		
		deltaCursor+=8;
		event = converter.makeShortFromLittleEndian(raw[offset + deltaCursor + 0], raw[offset + deltaCursor + 1]);			

		deltaCursor+=2;
		eventCount = converter.makeShortFromLittleEndian(raw[offset + deltaCursor + 0], raw[offset + deltaCursor + 1]);

		deltaCursor+=2;

		
		// A zero or negative length leaves eventData null, which getData reports as an empty
		// string.
		if(eventDataLength > 0)
		{
			MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
			final int MEGABYTE = 1024 * 1024;  
			try 
			{				
				eventData = new byte[eventDataLength];	// normal operation
			}
			catch (OutOfMemoryError e) 	// memory error, print heap usage and rethrow
			{			
				MemoryUsage heapMemUsage = memoryBean.getHeapMemoryUsage();				
				long heapMaxMemory = heapMemUsage.getMax() / MEGABYTE;
	      long heapUsedMemory = heapMemUsage.getUsed() / MEGABYTE;
	      
	      System.out.println(heapMemUsage.toString());

	      throw new OutOfMemoryError();
			}
			System.arraycopy(raw, offset + deltaCursor, eventData, 0, eventDataLength);
		}
		

		// Timestamps are in microseconds. Dividing by 1000 gives the milliseconds Date expects, so
		// 1,500,000,000,000,000 becomes 1,500,000,000,000.
		serverTimestampDate = new Date(serverTimestamp / 1000);

	}

	/**
	 * Entries outside the converter's filters write nothing. Columns in order: activity type,
	 * device type, serial, device time converted to GMT (empty when 0), server time, event, event
	 * count, source, payload length and data. Every column but the last ends with ';' and the last
	 * ends with CRLF.
	 */
	void write(FileWriter out, String activityType) throws IOException 
	{
		if(conditionsMet()) 
		{
			writeCSV(out, activityType);
		  writeCSV(out, getDeviceType());
			writeCSV(out, serialNumber);
			String dts = deviceTimestamp != 0 ? TimeConverter.getGMTWithoutDSTFromLocalTime(getTimeFromAPRTimestamp(deviceTimestamp)) : "";
			writeCSV(out, dts); 	
			writeCSV(out, getTimeFromAPRTimestamp(serverTimestamp));
			writeCSV(out, getEvent());
			writeCSV(out, eventCount);
			writeCSV(out, eventSource);
			writeCSV(out, eventDataLength);
			
			// Encode data before writing to csv file. Every \r or \n char is replaced with '?':
			String data = getData();
			data = data.replace("\r", "?");
			data = data.replace("\n", "?");
			// terminate the line:
			data += "\r\n";
			writeCSV(out, data, false);  			
			osmBufferConverter.writtenEvents++;
		}
	}

	private void writeCSV(FileWriter out, Object value) throws IOException 
	{
		writeCSV(out, value, true);
	}
	private void writeCSV(FileWriter out, Object value, boolean addSemicolon) throws IOException 
	{
		out.write(value + (addSemicolon ? ";" : ""));
	}

	/**
	 * Prints "(null)" when no device type was resolved in the constructor.
	 */
	String getDeviceType() {
		return deviceType == null ? "(null)" : deviceType.name();
	}
	/**
	 * For AT, AG and SD devices, the raw id is first remapped through
	 * EventHelper.getMappedEventFromAg2 and written back into the event field before the AGEvent
	 * lookup. PX, CP and LX look the id up directly in their own event class. Other device types
	 * give null.
	 */
	OSMEvent getEvent() {
		OSMEvent result = null;
		switch(deviceType) {
		 case AT: 	case AG:	case SD:
			 event = EventHelper.getMappedEventFromAg2(event);			
			 result = EventHelper.getEventById(AGEvent.class, event);
		 break;
		 case PX: 
			 result = EventHelper.getEventById(PXEvent.class, event);
		 break;
		 	
		 case CP: 
			 result = EventHelper.getEventById(CPEvent.class, event);
		 break;
		 case LX: 
			 result = EventHelper.getEventById(LXEvent.class, event);
		 break;
		 default: 
			 break;
		}
		return result;
	}

	/**
	 * A device or serial filter of -1 matches anything. The time test is inclusive at both ends,
	 * so an entry exactly at dateStart or dateLimit still passes.
	 */
	private boolean conditionsMet() {
		return 
		(osmBufferConverter.device == -1 || osmBufferConverter.device == deviceType.getId()) && 	// device 
		(osmBufferConverter.serial == -1 || osmBufferConverter.serial == serialNumber) && 		// serial
		(!osmBufferConverter.dateStart.after(serverTimestampDate) && !osmBufferConverter.dateLimit.before(serverTimestampDate) )		// time
		;
	}


	private String getTimeFromAPRTimestamp(long ts) { 
		return 	osmBufferConverter.dateFormatOut.format(new Date(ts / 1000));		
	}

	/**
	 * Command-sent and text-received events show hex followed by the UTF-8 text in parentheses.
	 * The modifier decoder handles AG events flagged as AG2; the test, connect, mode-change and
	 * location-update events; and CP events other than new-address and connecting. Everything else
	 * is plain hex.
	 */
	String getData() {
		String result = "";
		if(eventData == null) return result;
			OSMEvent eventObj = getEvent();
		if(eventObj == PXEvent.PX_EVENT_COMMAND_SENT || 
				eventObj == PXEvent.PX_EVENT_TEXT_MESSAGE_RECEIVED || 	
				eventObj == LXEvent.LX_EVENT_COMMAND_SENT || 
				eventObj == LXEvent.LX_EVENT_TEXT_MESSAGE_RECEIVED || 
				eventObj == CPEvent.GD_EVENT_COMMAND_SENT ||
				eventObj == CPEvent.GD_EVENT_TEXT_MESSAGE_RECEIVED ||
				eventObj == AGEvent.AG_EVENT_COMMAND_SENT || 
				eventObj == AGEvent.AG_EVENT_TEXT_MESSAGE_RECEIVED) {
			try {
				result = HexConverter.binToHex(eventData) + " (" + new String(eventData, "UTF-8") + ") ";
			} catch (UnsupportedEncodingException e) {
				result = HexConverter.binToHex(eventData);
			}
		} else {
			if((eventObj instanceof AGEvent) && ((AGEvent)eventObj).isAg2()) {
				result = decodeAG2Multi(eventData, eventDataLength);
			} else if(eventObj == AGEvent.AG_EVENT_TEST || eventObj == AGEvent.AG_EVENT_CONNECT || eventObj == AGEvent.AG_EVENT_MODE_CHANGE || eventObj == AGEvent.AG2_EVENT_LOCATION_UPDATE) {
				result = decodeAG2Multi(eventData, eventDataLength);
			} else {
				if(deviceType == DeviceType.CP && ( eventObj != CPEvent.GD_EVENT_NEW_ADDRESS && eventObj != CPEvent.GD_EVENT_CONNECTING ) ) {
					result = decodeAG2Multi(eventData, eventDataLength);
				} else {
					result = HexConverter.binToHex(eventData);
				}																
			}
		}
		return result;
	}

	/**
	 * Multiple argument decoding
	 */
	private String decodeAG2Multi(byte[] ms, int size) {
		// The payload is a sequence of records, each one type byte, one length byte, then that
		// many value bytes. The loop runs only while at least three bytes remain from b.
		int b = 0;
		StringBuilder result = new StringBuilder();
		boolean wasThereUnhandledModifier = false;
		while(b < size && b < size - 2) {
			// convert receives the sign-extended byte, so type bytes of 0x80 and above become
			// negative and match no modifier.
			Ag2Modifier ag2Modifier = Ag2Modifier.convert(ms[b]);
			// The length byte is signed too, so 0x80 or more reads as negative and ends decoding.
			int modifierSize = ms[b + 1];			
			if(modifierSize < 0) {
				System.out.println("invalid command on: " + getEventName());
				break;
			}
			if(ag2Modifier == null && b + modifierSize + 2 <= size){
				b += modifierSize + 2;
				continue;
			}
			
			// A record running past size ends decoding. A known record with an unexpected length
			// is skipped without output, because the cursor still advances at the end of the loop.
			if(b + modifierSize + 2 > size) break; // Protection against invalid MS array 
			assert ag2Modifier != null;
			switch (ag2Modifier) {
				case AG2_MOD_TIME:
					if(modifierSize == 4) {
						int timeFromAG = osmBufferConverter.makeIntFromBigEndian(ms[b + 2], ms[b + 3], ms[b + 4], ms[b + 5]);
			
						// Adding the fixed offset gives Unix seconds: a device value of 0 becomes
						// 946771200, which is multiplied by 1000 for Date and formatted in GMT.
						long unixTime = timeFromAG + 946771200; // 946771200s - epoch time offset
						if(result.length() > 0)   result.append(":");
						result.append("dt=").append(osmBufferConverter.dateFormatOutGMT.format(new Date(unixTime * 1000)));
					}
				break;
				case AG2_MOD_CSQ:
					if(modifierSize == 2) {
						// Both bytes print as signed values, so 0x14 0x00 gives CSQ=20,0.
						String mod = "CSQ=" + ms[b + 2] + "," + ms[b + 3];
						if(result.length() > 0)   result.append(":");
						result.append(mod);
					}
				break;
				case AG2_MOD_CONN_STATUS: 
					if(modifierSize == 2) {
						// Each of the low eight bits maps to one flag, printed either set or with
						// a NO prefix. For example, 0x05 gives
						// GSM|NOGPRS|SRV|NOSMS|NOSVC|NOCSD|NOVOICE|NOGPS.
						int connStatusFlags = osmBufferConverter.makeIntFromBigEndian(ms[b + 2], ms[b + 3]);
						String mod = "ConnectionStatus=" + 
						((connStatusFlags & 1) != 0 ? "GSM" : "NOGSM") + "|" +
						((connStatusFlags & 2) != 0 ? "GPRS" : "NOGPRS") + "|" +
						((connStatusFlags & 4) != 0 ? "SRV" : "NOSRV") + "|" + 
						((connStatusFlags & 8) != 0 ? "SMS" : "NOSMS") + "|" + 
						((connStatusFlags & 0x10) != 0 ? "SVC" : "NOSVC") + "|" +
						((connStatusFlags & 0x20) != 0 ? "CSD" : "NOCSD") + "|" +
						((connStatusFlags & 0x40) != 0 ? "VOICE" : "NOVOICE") + "|" + 
						((connStatusFlags & 0x80) != 0 ? "GPS" : "NOGPS");
						if(result.length() > 0)   result.append(":");
						result.append(mod);
					}
				break;
				case AG2_MOD_BATT_VOL:
					if(modifierSize == 2) {
						// The two bytes are read big-endian, so 0x0E 0x10 gives BattVol=3600mV.
						int vol = osmBufferConverter.makeIntFromBigEndian(ms[b + 2], ms[b + 3]);
						String mod = "BattVol=" +  vol + "mV";
						if(result.length() > 0)   result.append(":");
						result.append(mod);
					}
				break;
				case AG2_MOD_POWER_STATUS:
					if(modifierSize == 2) {
						int ps = osmBufferConverter.makeIntFromBigEndian(ms[b + 2], ms[b + 3]);
						// Only bits 0x02 to 0x10 are reported; bit 0x01 is not checked.
						String mod = "PowerStatus=" + 
						((ps & 2) != 0 ? "LOW_BATT_VOL" : "BATT_VOL_OK") + "|" +
						((ps & 4) != 0 ? "VERY_LOW_BATT" : "NO_VERY_LOW_BATT") + "|" +
						((ps & 8) != 0 ? "CHARGER_CONN" : "NO_CHARGER") + "|" +
						((ps & 0x10) != 0 ? "CHARGING" : "NO_CHARGING");
						if(result.length() > 0)   result.append(":");
						result.append(mod);
					}
				break;
				case AG2_MOD_ACCELERATION:
					if(modifierSize == 4) {
		
						int ps = osmBufferConverter.makeIntFromBigEndian(ms[b + 2], ms[b + 3], ms[b + 4], ms[b + 5]);
			
						String mod = "AverageAcceleration=" + ps;
						if(result.length() > 0)   result.append(":");
						result.append(mod);
					}
				break;
				case AG2_MOD_DATA:
					if(modifierSize > 0) {
						byte[] data = new byte[modifierSize];
						System.arraycopy(ms, b + 2, data, 0, modifierSize);
						String mod = "evtData=0x" + HexConverter.binToHex(data);
						if(result.length() > 0)   result.append(":");
						result.append(mod);
					}
				break;
			
				default:
					// Modifiers that Ag2Modifier knows but this switch does not decode, such as
					// AG2_MOD_LAST_TIME or EVENT_MOD_GPS, set this flag. The whole payload is then
					// appended as hex in brackets after the decoded parts.
					wasThereUnhandledModifier = true;
					break;
			}
			b += modifierSize + 2;
		}
		if(wasThereUnhandledModifier) {
			if(result.length() > 0)  
				result.append(":");
			result.append("[").append(HexConverter.binToHex(ms)).append("]");
		}
		return result.toString();
	}
	
	/**
	 * Falls back to "?" plus the numeric id, such as "?123", when no event object matches.
	 * decodeAG2Multi uses it in its message for a negative length byte.
	 */
	private String getEventName() {
		OSMEvent evtObj = getEvent();
		if(evtObj != null)
			return evtObj.getEventName();
		return "?"+event;
	}

}
