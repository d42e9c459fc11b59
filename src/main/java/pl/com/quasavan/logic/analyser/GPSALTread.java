/*
 * Receives analyser packets like its parent and stores one row in the PostgreSQL table gps_events
 * for each msg element that carries a gps attribute. parseGPS turns the serial number and the gps
 * text into a GPSData holder. writeToDb inserts that holder over a single lazily opened JDBC
 * connection built from the server's DBParameters. A failed insert drops that connection, so the
 * next event reconnects.
 */
package pl.com.quasavan.logic.analyser;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

import pl.com.quasavan.logic.DBParameters;
import pl.com.quasavan.logic.server.RegisteredServer;

public class GPSALTread extends SimpleALThread {

	/**
	 * Opened on the first insert and reused; reset to null after any SQL failure.
	 */
	private Connection connection = null;
	
	/**
	 * modyfikacja do odbioru tylko pakietów gps
	 */
	public GPSALTread(RegisteredServer registeredServer, int analyserPort){
		super(registeredServer, analyserPort);
	}
	
	/**
	 * Called once per msg element. Parsing runs outside the try, so a malformed sn or gps value
	 * raises out of this method; only write failures are caught and printed, and that event is
	 * skipped.
	 */
	protected void syncWriteEvent(Attributes attributes) {
		String gps = attributes.getValue("gps");
		if(gps != null) {
			GPSData gpsData = parseGPS(attributes.getValue("sn"), attributes.getValue("dts"),
					attributes.getValue("csts"), attributes.getValue("evt"), attributes.getValue("gps"));
			gpsData.setType(attributes.getValue("dt"));
			try {
				writeToDb(gpsData);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Synchronized so that opening, using and resetting the shared connection don't interleave
	 * between threads.
	 */
	private synchronized void writeToDb(GPSData d) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
		if(connection==null) {
			// Loads the PostgreSQL driver and registers it with DriverManager before the first
			// connect.
			Driver driver = (Driver) Class.forName("org.postgresql.Driver").newInstance();
			DriverManager.registerDriver(driver);
			
			DBParameters params = registeredServer.getDbParams();
			String url = "jdbc:postgresql://"+params.getDb_host()+":"+params.getDb_port()
					+"/"+params.getDb_name();
			connection  = DriverManager.getConnection(url,params.getDb_user(), params.getDb_pass());
		}
		
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement("INSERT INTO  gps_events" +
					"(serialno, ts, longitude, latitude, ev, dt, dts, csts)" +
					" VALUES(?,?,?,?,?,?,?,?)");
			statement.setLong(1,d.getSn());
			statement.setTimestamp(2, new Timestamp(d.getTs().getTime()));
			statement.setDouble(3, d.getLng());
			statement.setDouble(4, d.getLat());
			statement.setString(5, d.getEvt());
			statement.setString(6, d.getType());
			statement.setString(7, d.getDts());
			statement.setString(8, d.getCsts());
			statement.execute();
		} catch (SQLException e) {
			// Closes and forgets the connection before rethrowing, so the next call opens a fresh
			// one instead of reusing a failed link.
			Connection old = connection;
			connection = null;
			try {
				old.close();
			} catch (SQLException ignored) {
			}
			throw e;
		} finally {
			// Closed on both paths; a failure while closing raises SQLException from this method.
			if(statement!=null) {
				statement.close();
			}
		}
	}

	/**
	 * Plain holder for one stored GPS fix: ts is the fix time parsed from the gps text, while dts
	 * and csts keep the raw attribute strings.
	 */
	public static class GPSData {
		String type;
		double lng;
		double lat;
		String dts;
		String csts;
		long sn;
		java.util.Date ts;
		String evt;
		
		
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public double getLng() {
			return lng;
		}
		public void setLng(double lng) {
			this.lng = lng;
		}
		public double getLat() {
			return lat;
		}
		public void setLat(double lat) {
			this.lat = lat;
		}
		public String getDts() {
			return dts;
		}
		public void setDts(String dts) {
			this.dts = dts;
		}
		public String getCsts() {
			return csts;
		}
		public void setCsts(String csts) {
			this.csts = csts;
		}
		public long getSn() {
			return sn;
		}
		public void setSn(long sn) {
			this.sn = sn;
		}
		public java.util.Date getTs() {
			return ts;
		}
		public void setTs(java.util.Date ts) {
			this.ts = ts;
		}
		public String getEvt() {
			return evt;
		}
		public void setEvt(String evt) {
			this.evt = evt;
		}
		@Override
		public String toString() {
			return "GPSData [type=" + type + ", lng=" + lng + ", lat=" + lat + ", dts="
					+ dts + ", csts=" + csts + ", sn=" + sn + ", ts=" + ts + ", evt="
					+ evt + "]";
		}
	}
	
	/**
	 * Splits gps on runs of spaces and commas. Token 0 is ignored, token 1 is a yyyyMMdd date, and
	 * token 2 is a time whose hour, minute and second sit at offsets 0, 3 and 6. Token 3 is the
	 * latitude and token 4 the longitude. sn must parse as a long.
	 */
	public static GPSData parseGPS(String sn, String dts, String csts, String evt, String gps) {
		GPSData result = new GPSData();
		result.setSn(Long.parseLong(sn));
		result.setCsts(csts);
		result.setDts(dts);
		Pattern p = Pattern.compile("(\\s|,)+");
		String[] st = p.split(gps);
		// Starts from the current time in the JVM default zone, so the parsed date and time are
		// read as local time.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, Integer.parseInt(st[1].substring(0,4)));
		// Calendar months are zero-based
		c.set(Calendar.MONTH, Integer.parseInt(st[1].substring(4,6)) - 1);
		c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(st[1].substring(6,8)));
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(st[2].substring(0,2)));
		c.set(Calendar.MINUTE, Integer.parseInt(st[2].substring(3,5)));
		c.set(Calendar.SECOND, Integer.parseInt(st[2].substring(6,8)));
		result.setTs(c.getTime());
		result.setLat(Double.parseDouble(st[3]));
		result.setLng(Double.parseDouble(st[4]));
		result.setEvt(evt);
		return result;
	}
	
}
