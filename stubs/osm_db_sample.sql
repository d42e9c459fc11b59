-- Sample data for the stand-in OSM database (osm_db.sql), written for this project: a few
-- events of the lx 120001, px 3001 and ag 70001 the stand-in server starts with, TEST events among
-- them. Running it again replaces these rows.

DELETE FROM cs_data WHERE (device_type, device_serial_no) IN (('lx', 120001), ('px', 3001), ('ag', 70001));

INSERT INTO cs_data (device_type, device_serial_no, device_timestamp, server_timestamp, evt_src, evt) VALUES
	('lx', 120001, localtimestamp(0) - interval '3 days', localtimestamp(0) - interval '3 days', 'GPRS1', 'TEST'),
	('lx', 120001, localtimestamp(0) - interval '2 days 4 hours', localtimestamp(0) - interval '2 days 4 hours', 'GPRS1', 'ALARM'),
	('lx', 120001, localtimestamp(0) - interval '2 days', localtimestamp(0) - interval '2 days', 'GPRS1', 'RESTORE'),
	('lx', 120001, localtimestamp(0) - interval '1 day', localtimestamp(0) - interval '1 day', 'SMS', 'TEST'),
	('lx', 120001, localtimestamp(0) - interval '2 hours', localtimestamp(0) - interval '2 hours', 'GPRS1', 'POWER_FAILURE'),
	('px', 3001, localtimestamp(0) - interval '5 days', localtimestamp(0) - interval '5 days', 'GSM1', 'TEST'),
	('px', 3001, localtimestamp(0) - interval '1 day 3 hours', localtimestamp(0) - interval '1 day 3 hours', 'GSM1', 'ARM'),
	('px', 3001, localtimestamp(0) - interval '1 day', localtimestamp(0) - interval '1 day', 'GSM1', 'DISARM'),
	('ag', 70001, localtimestamp(0) - interval '4 days', localtimestamp(0) - interval '4 days', 'GPRS1', 'TEST'),
	('ag', 70001, localtimestamp(0) - interval '6 hours', localtimestamp(0) - interval '6 hours', 'GPRS1', 'ALARM'),
	('ag', 70001, localtimestamp(0) - interval '30 minutes', NULL, 'GPRS1', 'BATTERY_LOW');
