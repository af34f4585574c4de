/*
 * Names a query by identifier and says whether it can be prepared.
 */
package com.adventnet.wms.servercommon.cassandra.datastax;

public interface QueryId {
	public String getIdentifier();
	public boolean isPreparable();
}
