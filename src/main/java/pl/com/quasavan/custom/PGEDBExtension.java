/*
 * Stores and reads event records in a PostgreSQL table through one JDBC connection that is opened
 * lazily and then reused. registerMessage inserts a MessageBean through a stored function and
 * writes the generated id back into it, and registerAccept records its acceptance. The two query
 * methods rebuild beans for one analyzer. Every public method is synchronized on the instance, so
 * calls use the cached connection one at a time; close drops the connection and the next call
 * reconnects.
 */
package pl.com.quasavan.custom;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import pl.com.quasavan.logic.DBParameters;
import pl.com.quasavan.logic.PGEDesc;
import pl.com.quasavan.logic.server.RegisteredServer;

public class PGEDBExtension {
	private RegisteredServer rs;
	/**
	 * Cached across calls. Only getConnection replaces it and close clears it.
	 */
	private Connection connection = null;

	public PGEDBExtension(RegisteredServer rs) {
		this.rs = rs;
	}

	@SuppressWarnings("unchecked")
	private Connection getConnection() throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException {
		if (connection != null) {
			// Toggling auto-commit serves as a liveness probe. If either call throws, the cached
			// connection is closed and cleared, so a new one is opened below.
			try {
				connection.setAutoCommit(false);
				connection.setAutoCommit(true);
			} catch (SQLException e) {
				try { connection.close(); } catch (Exception f) { e.printStackTrace(); };
				connection = null;
			}
		}

		if (connection == null) {
			// The driver class is loaded, instantiated and registered each time a new connection
			// is needed, not only on the first call.
			Class<? extends java.sql.Driver> klass = (Class<? extends java.sql.Driver>) Class
					.forName("org.postgresql.Driver");
			java.sql.Driver drv = klass.newInstance();
			DriverManager.registerDriver(drv);

			DBParameters params = rs.getDbParams();
			String url = "jdbc:postgresql://" + params.getDb_host() + ":"
					+ params.getDb_port() + "/" + params.getDb_name();

			connection = DriverManager.getConnection(url, params.getDb_user(),
					params.getDb_pass());
		}

		return connection;
	}

	/**
	 * Marks an already registered message as accepted, by its id. acceptTime must be non-null, or
	 * building the Timestamp throws NullPointerException before the call runs.
	 */
	public synchronized void registerAccept(MessageBean msg) throws Exception {
		Connection con = getConnection();
		CallableStatement statement = con
				.prepareCall("{call public.accept_pge_cs_data(?, ?, ?)}");

		try {
			statement.setLong(1, msg.getId());
			statement.setTimestamp(2, new Timestamp(msg.getAcceptTime()
					.getTime()));
			// A null accept client is sent as SQL NULL rather than as a string.
			if (msg.getAcceptClient() != null)
				statement.setString(3, msg.getAcceptClient());
			else
				statement.setNull(3, java.sql.Types.VARCHAR);
			statement.execute();
		} finally {
			statement.close();
		}
	}

	/**
	 * Inserts a message once and stores the id returned by the function in the bean, so a second
	 * call on the same bean does nothing.
	 */
	public synchronized void registerMessage(MessageBean msg) throws Exception {
		if (msg.getId() > 0) // already registered
			return;
		
		Connection con = getConnection();

		CallableStatement statement = con
				.prepareCall("{? = CALL public.insert_pge_cs_data(?, ?, ?, ?, ?, ?, ?, ?, ?,?) }");

		try {
			statement.registerOutParameter(1, java.sql.Types.BIGINT);
			statement.setString(2, msg.getAnalyzerName());

			// Without a description, the placeholder NODESC is stored in place of the text from
			// PGEDesc.toDesc.
			if (msg.getDesc() == null)
				statement.setString(3, "NODESC");
			else
				statement.setString(3, msg.getDesc().toDesc());

			// The fourth argument is always the constant LX, whatever the message holds.
			statement.setString(4, "LX");
			statement.setLong(5, msg.getDeviceSerialNo());
			if (msg.getDeviceTime() == null) {
				statement.setNull(6, java.sql.Types.TIMESTAMP);
			} else {
				statement.setTimestamp(6, new Timestamp(msg.getDeviceTime().getTime()));
			}
			
			// Server and receive times are required, since a null in either throws
			// NullPointerException. A null device time, by contrast, is stored as SQL NULL.
			long st = msg.getServerTime().getTime();
			statement.setTimestamp(7, new Timestamp(st ));
			statement.setTimestamp(8, new Timestamp(msg.getRecvTime().getTime()));
			
			if (msg.getRecvClient() != null)
				statement.setString(9, msg.getRecvClient());
			else
				statement.setNull(9, java.sql.Types.VARCHAR);

			// The analyzer name is passed twice, as the second and the tenth argument.
			statement.setString(10, msg.getAnalyzerName());
			statement.setString(11, msg.getEvt());
			statement.execute();

			// The BIGINT out parameter, read after execute, holds the new row id. If that id is
			// positive, a later registerMessage on this bean returns early.
			msg.setId(statement.getLong(1));
		} finally {
			statement.close();
		}
	}

	/**
	 * Returns the analyzer's rows that have no accept timestamp, in whatever order the database
	 * yields them, and leaves the accept fields of each bean null. An analyzer with no such rows
	 * gives an empty list.
	 */
	public synchronized List<MessageBean> getPendingMessages(String analyzerName)
			throws Exception {
		Connection con = getConnection();

		ArrayList<MessageBean> l = new ArrayList<MessageBean>();

		CallableStatement statement = con
				.prepareCall("SELECT id, ev_location, device_serial_no, device_timestamp, server_timestamp, evt, recv_timestamp, recv_info FROM cs_pge_data "
						+ " WHERE analyzer_name = ? and accept_timestamp is null");

		try {
			statement.setString(1, analyzerName);
			ResultSet rs = statement.executeQuery();

			try {
				while (rs.next()) {
					MessageBean msg = new MessageBean();

					msg.setAnalyzerName(analyzerName);
					msg.setId(rs.getLong(1));
					// The stored ev_location text is turned back into a PGEDesc through fromDesc.
					msg.setDesc(PGEDesc.fromDesc(rs.getString(2)));
					msg.setDeviceSerialNo(rs.getLong(3));
					msg.setDeviceTime(rs.getTimestamp(4));
					msg.setServerTime(rs.getTimestamp(5));
					msg.setEvt(rs.getString(6));
					msg.setRecvTime(rs.getTimestamp(7));
					msg.setRecvClient(rs.getString(8));

					l.add(msg);
				}
			} finally {
				rs.close();
			}
		} finally {
			statement.close();
		}

		return l;
	}

	/**
	 * Calling this twice is harmless: with no connection it only clears the field, and a close
	 * error is printed and swallowed.
	 */
	public synchronized void close() {
		if (connection != null) {
			try { connection.close(); } catch (SQLException e) { e.printStackTrace(); };
		}
		
		connection = null;
	}

	/**
	 * Works like getPendingMessages but returns every row for the analyzer, accepted or not,
	 * ordered by id (the first column). It also fills in the accept time and accept client.
	 */
	public synchronized ArrayList<MessageBean> getMessages(String analyzerName)
			throws Exception {
		Connection con = getConnection();

		ArrayList<MessageBean> l = new ArrayList<MessageBean>();

		CallableStatement statement = con
				.prepareCall("SELECT id, ev_location, device_serial_no, device_timestamp, server_timestamp, evt, recv_timestamp, recv_info, accept_timestamp, accept_info FROM cs_pge_data "
						+ " WHERE analyzer_name = ? order by 1");

		try {
			statement.setString(1, analyzerName);
			ResultSet rs = statement.executeQuery();

			try {
				while (rs.next()) {
					MessageBean msg = new MessageBean();

					msg.setAnalyzerName(analyzerName);
					msg.setId(rs.getLong(1));
					msg.setDesc(PGEDesc.fromDesc(rs.getString(2)));
					msg.setDeviceSerialNo(rs.getLong(3));
					msg.setDeviceTime(rs.getTimestamp(4));
					msg.setServerTime(rs.getTimestamp(5));
					msg.setEvt(rs.getString(6));
					msg.setRecvTime(rs.getTimestamp(7));
					msg.setRecvClient(rs.getString(8));
					msg.setAcceptTime(rs.getTimestamp(9));
					msg.setAcceptClient(rs.getString(10));
					
					l.add(msg);
				}
			} finally {
				rs.close();
			}
		} finally {
			statement.close();
		}

		return l;
	}
}
