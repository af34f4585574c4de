/*
 * Extends BaseCF and holds only a class logger, with no methods.
 */
package com.adventnet.wms.servercommon.cassandra.cf;

import java.util.logging.Logger;

public class TimeSeriesCF extends BaseCF{
    private static Logger logger = Logger.getLogger(TimeSeriesCF.class.getName());
        
}
