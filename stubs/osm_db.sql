-- Stand-in for the OSM server's PostgreSQL database, written for this project: the tables and
-- functions the console reads and writes, with the columns and types its JDBC calls bind.
-- Run with: psql -h 127.0.0.1 -U postgres -d <database> -f osm_db.sql (it can be run again).

-- Events history (EventsHistoryDialog): serial bound with setLong, type with setString.
CREATE TABLE IF NOT EXISTS cs_data (
	id bigserial PRIMARY KEY,
	device_type varchar NOT NULL,
	device_serial_no bigint NOT NULL,
	device_timestamp timestamp,
	server_timestamp timestamp,
	evt_src varchar,
	evt varchar
);
CREATE INDEX IF NOT EXISTS cs_data_device_idx ON cs_data (device_serial_no, device_type, id DESC);

-- find_cs_data(serial, type, skip tests, limit): the newest rows of one device, as the dialog's
-- plain-table query gives them. Only found by pgjdbc getProcedures where it still lists functions.
CREATE OR REPLACE FUNCTION find_cs_data(p_serial bigint, p_type varchar, p_skip_tests boolean, p_limit integer)
	RETURNS SETOF cs_data AS $$
	SELECT * FROM cs_data
		WHERE device_serial_no = p_serial AND device_type = p_type
			AND (NOT p_skip_tests OR evt NOT LIKE 'TEST')
		ORDER BY id DESC LIMIT p_limit;
$$ LANGUAGE sql STABLE;

-- PGE alarms (PGEDBExtension).
CREATE TABLE IF NOT EXISTS cs_pge_data (
	id bigserial PRIMARY KEY,
	analyzer_name varchar NOT NULL,
	ev_location varchar,
	device_type varchar,
	device_serial_no bigint,
	device_timestamp timestamp,
	server_timestamp timestamp,
	evt_src varchar,
	evt varchar,
	recv_timestamp timestamp,
	recv_info varchar,
	accept_timestamp timestamp,
	accept_info varchar
);

-- Parameters in the order of the console's call; the ninth (the analyser name again) is kept
-- as evt_src.
CREATE OR REPLACE FUNCTION insert_pge_cs_data(p_analyzer_name varchar, p_ev_location varchar,
		p_device_type varchar, p_serial bigint, p_device_timestamp timestamp, p_server_timestamp timestamp,
		p_recv_timestamp timestamp, p_recv_info varchar, p_evt_src varchar, p_evt varchar)
	RETURNS bigint AS $$
	INSERT INTO cs_pge_data (analyzer_name, ev_location, device_type, device_serial_no, device_timestamp,
			server_timestamp, recv_timestamp, recv_info, evt_src, evt)
		VALUES (p_analyzer_name, p_ev_location, p_device_type, p_serial, p_device_timestamp,
			p_server_timestamp, p_recv_timestamp, p_recv_info, p_evt_src, p_evt)
		RETURNING id;
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION accept_pge_cs_data(p_id bigint, p_accept_timestamp timestamp, p_accept_info varchar)
	RETURNS void AS $$
	UPDATE cs_pge_data SET accept_timestamp = p_accept_timestamp, accept_info = p_accept_info WHERE id = p_id;
$$ LANGUAGE sql;

-- GPS positions (GPSALTread): ts is the fix time, dt the device type, dts the device time text.
CREATE TABLE IF NOT EXISTS gps_events (
	serialno bigint,
	ts timestamp,
	longitude double precision,
	latitude double precision,
	ev varchar,
	dt varchar,
	dts varchar,
	csts varchar
);
