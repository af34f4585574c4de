/*
 * Empty public class with no fields, constructors or methods.
 */
package com.adventnet.wms.servercommon.cassandra.datastax;

public class WMSBaseCF {}
