/*
 * Holds only a logger and the names of an admin-access table and its keyspace; it has no methods.
 */
package com.adventnet.wms.servercommon.wfs.cassandra;

import java.util.logging.Logger;

public class WFSAdminAccessCF
{
    private static Logger logger = Logger.getLogger(WFSAdminAccessCF.class.getName());
    private static String cfname = "wfsadminaccess";
    private static String keyspacename = "WFS";
  
}
