/*
 * Callback contract for a stats handler: the object handleStart returns comes back to
 * handleComplete as reference.
 */
package com.adventnet.wms.servercommon.cassandra;

public interface CassandraStatsInterface {
	public Object handleStart(String cfname, String opr);
	public void handleComplete(String cfname, String opr, long diff, boolean success, Object reference);
	public void handleHit(String cfname, String opr);
}
