/*
 * Offers a static counter increment by table, row key, column and TTL. Its body is empty, so calls
 * return at once with no effect.
 */
package com.adventnet.wms.servercommon.cassandra.cf;

import com.adventnet.wms.common.exception.WMSException;

import java.util.logging.Logger;

public class CounterCF extends BaseCF {
    private static Logger logger = Logger.getLogger(CounterCF.class.getName());

    public static void increment(String table_name, String row_key, String column_name, int ttl) throws WMSException {
    }
}
