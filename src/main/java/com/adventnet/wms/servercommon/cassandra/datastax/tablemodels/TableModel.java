package com.adventnet.wms.servercommon.cassandra.datastax.tablemodels;

// Bind marker and column names shared by the table models
public interface TableModel {
	public static final String BM_LIMIT = "[limit]";
	public static final String BM_TTL = "[ttl]";
	public static final String BM_TIMESTAMP = "[timestamp]";

	public static final String BM_PARTKEY = "partkey";
	public static final String BM_CLUSCOL1 = "cluscol1";
	public static final String BM_COL_VALUE = "value";
}
