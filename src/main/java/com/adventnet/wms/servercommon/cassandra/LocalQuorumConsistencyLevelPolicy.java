/*
 * Declares a public class whose body is empty.
 */
package com.adventnet.wms.servercommon.cassandra;

public class LocalQuorumConsistencyLevelPolicy {}
