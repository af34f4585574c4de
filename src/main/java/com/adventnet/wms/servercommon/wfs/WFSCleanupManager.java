/*
 * Runs background threads that purge old attic entries. For each configured storage and folder
 * pair, a thread keeps fetching attic rows older than that pair's retention period, deletes each
 * row's DFS file, and then deletes the row itself. initialize() loads the retention map from
 * WFSConfManager and builds the singleton, whose constructor starts the threads. All cleanup
 * threads read the static isShutDown flag as their loop condition.
 */
package com.adventnet.wms.servercommon.wfs;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.wfs.cassandra.WFSAtticCF;
import com.adventnet.wms.servercommon.wfs.cassandra.WFSUtil;
import com.adventnet.wms.servercommon.wfs.dfs.DFS;
import com.adventnet.wms.servercommon.wfs.stats.WFSStats;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WFSCleanupManager
{
    private static Logger logger = Logger.getLogger(WFSCleanupManager.class.getName());
    private static WFSCleanupManager instance = null;
    private static boolean isShutDown = false;
    
    private static Hashtable<String, Long> atticCleanup = new Hashtable<String, Long>();//storage_folderName -> attic retention
    /**
     * Holds one running handler per key and is never cleared, so it outlasts re-initialization.
     */
    private static Hashtable<String, WFSCleanup> cleanupHandler = new Hashtable<String, WFSCleanup>();
    
    private WFSCleanupManager()
    {
        // A key already in cleanupHandler only gets its interval updated, so calling initialize()
        // again does not start a second thread for it.
        for (String key : atticCleanup.keySet())
        {
            // The key is split at the first underscore only, so the storage part cannot contain an
            // underscore but the folder part can. For example, "mail_docs_old" gives storage
            // "mail" and folder "docs_old". A key with no underscore is skipped.
            String[] data = key.split("_", 2);
            if(data.length == 2 && cleanupHandler.get(key) == null)
            {
                WFSCleanup cleanup = new WFSCleanup(data[0], data[1], atticCleanup.get(key));
                cleanup.start();
                cleanupHandler.put(key, cleanup);
            }
            else if(data.length == 2)
            {
                cleanupHandler.get(key).cleanupInterval = atticCleanup.get(key);
            }
        }
    }
    
    public static void close()
    {
        isShutDown = true;
        instance = null;
    }

    public static boolean initialize()
    {
        WFSCleanupManager.close();
        // When the config returns null, the previously loaded retention map is kept.
        if(WFSConfManager.getAtticCleanupConf() != null)
        {
            atticCleanup = WFSConfManager.getAtticCleanupConf();
        }

        WFSCleanupManager cleanup = getInstance();
        if(cleanup != null)
        {
            logger.log(Level.INFO, "WFS--> WFSCleanup initialized");
            return true;
        }
        return false;
    }

    private static WFSCleanupManager getInstance()
    {
        isShutDown = false;
        if (instance == null)
        {
            instance = new WFSCleanupManager();
        }
        return instance;
    }
    
    private class WFSCleanup extends Thread
    {
        private String storage;
        private String folderName;
        /**
         * Volatile because the constructor may update this field from the initializing thread
         * while run() reads it.
         */
        private volatile long cleanupInterval;
        
        WFSCleanup(String storage, String folderName, long cleanupInterval)
        {
            this.storage = storage;
            this.folderName = folderName;
            this.cleanupInterval = cleanupInterval;
        }
        
        @Override
        public void run()
        {
            while(!isShutDown)
            {
                // Uses retention in milliseconds. For example, an interval of 86400000 selects
                // only rows whose time UUID is more than one day old.
                long dTime = System.currentTimeMillis() - cleanupInterval;
                UUID end = WFSUtil.Cassandra.getTimeUUID(dTime);
                int atticCassandraLimit = WFSConfManager.getAtticCassandraLimit();
                ArrayList result = WFSAtticCF.getData(storage, folderName, null, end , null, null, atticCassandraLimit);
                
                // Sleeps one minute only when nothing is due. After a non-empty batch the loop
                // queries again straight away.
                if(result.size()==0)
                {
                    try
                    {
                        Thread.sleep(60 * 1000);
                        continue;
                    }
                    catch(InterruptedException e)
                    {
                        continue;
                    }
                }
                ExecutorService worker_threadPool =  Executors.newFixedThreadPool(WFSConfManager.getAtticThreadCount());
                for ( int i=0;i<result.size();i++)
                {
                    Hashtable<String, String> value = (Hashtable<String,String>) result.get(i);
                    WFD wfd = new WFD(value.get("data"));
                    // Rows missing IDs or either timestamp are not submitted, so they are fetched
                    // again on later passes.
                    if(wfd.getScopeID()!=null && wfd.getEntityID()!=null && (value.get("date")!=null && value.get("dtime")!=null))
                    {
                        worker_threadPool.submit(new AtticClean(wfd, value.get("date"), value.get("dtime")));
                    }
                }
                try
                {
                    // Waits up to ten minutes for the batch. Tasks still running after that are
                    // interrupted before the next query.
                    worker_threadPool.shutdown();
                    // wait for the pool to finish, otherwise stop it
                    if(!worker_threadPool.awaitTermination(10, TimeUnit.MINUTES))
                    {
                        worker_threadPool.shutdownNow();
                    }
                }
                catch(InterruptedException ex)
                {
                    worker_threadPool.shutdownNow();
                }
            }
        }
    }

    /**
     * Submitted to the pool as a plain Runnable, so run() executes on a pool thread rather than on
     * its own thread.
     */
    class AtticClean extends Thread
    {
        WFD wfd =null;
        String date = null, dtime = null;
        AtticClean(WFD wfd, String date, String dtime)
        {
            this.wfd = wfd;
            this.date = date;
            this.dtime =dtime;
        }
        
        public void run()
        {
            long startTime = System.currentTimeMillis();
            // The attic row is removed only after the DFS delete succeeds. If the delete fails,
            // the row remains and is retried on a later pass.
            if(DFS.deleteFile(wfd.getScopeID(), wfd.getBlockID(), wfd.getDfsFilePath()))
            {
                WFSStats.addWFSOverallStat(DC.getServertype(), wfd.getStorage(), wfd.getFolderName(), "DFS", "DELETE", System.currentTimeMillis() - startTime);
                WFSAtticCF.delete(wfd.getStorage(), wfd.getFolderName(), date, UUID.fromString(dtime), wfd.getEntityID(), wfd.getSourcePath());
            }
        }
    }
}
