package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

/**
 * A queue of serialized stats data for one database and retention policy,
 * backed by a BBQueue.
 */
class StatsDBQueue {

    private BBQueue bq = null;
    
    private String database = "";
    private String rp = "";
    private String key = "";
    private long lastPolledTime = System.currentTimeMillis();

    private static long batchTime = -1;
    private static long batchSize = -1;

    /**
     * Create a StatsDBQueue with the given key.
     * @param key the queue key
     * @param database the database name, prefixed with the influx prefix
     * @param rp the retention policy
     */
    public StatsDBQueue(String key, String database, String rp) {
        this.key = key;
        this.database = StatsDB.getInfluxPrefix() + database;
        this.rp = rp;
        
        bq = new BBQueue(StatsConf.getDirectory()+"/statsqueue/",key,StatsConf.getDispatchQueueSize());
        batchTime = StatsConf.getBatchTime();
        batchSize = StatsConf.getBatchSize();
    }

    /**
     * Add data into this queue.
     * @param obj data to be added
     */
    protected synchronized void add(byte[] obj) {
        bq.add(obj);
    }
   
    protected synchronized void addToNewFile(byte [] obj)
    {
        bq.addToNewFile(obj);
    }
    /**
     * Remove and retrieve data from this queue.
     * @return data
     */
    protected synchronized byte[] remove() {
        return bq.get();
    }

    /**
     * Return the size of this queue.
     * @return size of this queue.
     */
    protected int size() {
        return bq.size();
    }

    /**
     * Close the streams associated with this queue.
     */
    protected void close() {
        bq.close();
    }

    protected String database(){
        return database;
    }

    protected String rp(){
        return rp;
    }

    protected String key(){
        return key;
    }

    protected boolean isBatchWaiting(){
        long timegap = System.currentTimeMillis() - lastPolledTime;
        if((batchTime>0 && (timegap <= batchTime)) || (batchSize>0 && size() <= batchSize)){
            return true;
        }
        return false;
    }

    protected void setLastPolledTime(long lastpolledtime){
        lastPolledTime = lastpolledtime;
    }
}
