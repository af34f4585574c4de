-- The keyspaces and tables the code expects (nothing in the code creates them).
-- Applied by scripts/cassandra.sh through scripts/ApplySchema.java; every statement may run again.

-- Main keyspace (the caller names it; "wms" here): the config store's tables
CREATE KEYSPACE IF NOT EXISTS wms WITH replication = {'class': 'NetworkTopologyStrategy', 'DC1': 1};
CREATE TABLE IF NOT EXISTS wms."WmsConfig" (key text, column1 text, value text, PRIMARY KEY (key, column1));
CREATE TABLE IF NOT EXISTS wms."S2S_AccountsInfo" (key text, column1 text, value text, PRIMARY KEY (key, column1));
CREATE TABLE IF NOT EXISTS wms."TimeSeries" (key text, column1 timeuuid, value text, PRIMARY KEY (key, column1));

-- WFS: file versions newest first
CREATE KEYSPACE IF NOT EXISTS "WFS" WITH replication = {'class': 'NetworkTopologyStrategy', 'DC1': 1};
CREATE TABLE IF NOT EXISTS "WFS".wfsfilemapping (storage text, entityid text, foldername text, filepath text, ctime timeuuid, value text,
	PRIMARY KEY ((storage, entityid), foldername, filepath, ctime))
	WITH CLUSTERING ORDER BY (foldername DESC, filepath DESC, ctime DESC);
CREATE TABLE IF NOT EXISTS "WFS".wfsatticindex (key text, date text, value text, PRIMARY KEY (key, date));
CREATE TABLE IF NOT EXISTS "WFS".wfsatticmapping (storage text, foldername text, date text, dtime timeuuid, entityid text, filepath text, value text,
	PRIMARY KEY ((storage, foldername, date), dtime, entityid, filepath));
-- the attic look-up by entity (and file path) within a dtime range: served by these indexes
CREATE CUSTOM INDEX IF NOT EXISTS ON "WFS".wfsatticmapping (dtime) USING 'StorageAttachedIndex';
CREATE CUSTOM INDEX IF NOT EXISTS ON "WFS".wfsatticmapping (entityid) USING 'StorageAttachedIndex';
CREATE CUSTOM INDEX IF NOT EXISTS ON "WFS".wfsatticmapping (filepath) USING 'StorageAttachedIndex';

-- WMSLOG: the service log's day tables are created by the code (CassandraUtil)
CREATE KEYSPACE IF NOT EXISTS "WMSLOG" WITH replication = {'class': 'NetworkTopologyStrategy', 'DC1': 1};
