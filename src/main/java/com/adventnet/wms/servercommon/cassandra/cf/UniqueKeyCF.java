/*
 * Extends BaseCF with only a static logger and no methods.
 */
package com.adventnet.wms.servercommon.cassandra.cf;

import java.util.logging.Logger;

public class UniqueKeyCF extends BaseCF {
    
    private static final Logger LOGGER = Logger.getLogger(TimeSeriesCF.class.getName());
}
