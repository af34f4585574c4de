/*
 * Base for callbacks run by WDBManager.iterateDB: the constructor looks up the store and binding
 * registered under the name, then the manager calls handleInitialized, handleRecord for each key,
 * and finally handleClose with the count or handleFailure with total and processed counts.
 */
package com.adventnet.wms.servercommon.wdb.engine;

import java.util.logging.Logger;

public abstract class WDBIterator
{
    private static Logger logger = Logger.getLogger(WDBIterator.class.getName());
    private AbstractDB db;
    private WDBRecordBinding dbbind;
    private String dbname;

    protected WDBIterator(String dbname)
    {
        this.dbname = dbname;
        // Both lookups return null for a name not loaded by WDBManager.initialize.
        this.db = WDBManager.getDB(dbname);
        this.dbbind = WDBManager.getBindingObject(dbname);
    }

    protected void handleInitialized()
    {
    }

    public abstract void handleRecord(String key,Object record);
    public abstract void handleFailure(long allrecords,long processedrecords);

    protected void handleClose(long totalrecords)
    {
    }

    public String getDBName()
    {
        return this.dbname;
    }

    public AbstractDB getDB()
    {
        return this.db;
    }

    public WDBRecordBinding getDBBinding()
    {
        return this.dbbind;
    }
}
