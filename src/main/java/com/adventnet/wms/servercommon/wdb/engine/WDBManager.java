/*
 * Registers one store and one record binding for each name listed in wmsdb.conf, then serves put,
 * get and delete calls by converting keys and values through the binding and timing each call.
 * Writes and deletes mark a store unsynced in syncstatus, and the AutoSync thread polls once a
 * second and syncs flagged stores. Iteration runs a WDBIterator over one store, inline or on a new
 * thread, guarded by iterstatus and a pool of thread-name numbers. Per-operation counters gather
 * in wdbcounter and can be read or reset. initialize must finish first, because every lookup
 * expects the maps to be filled.
 */
package com.adventnet.wms.servercommon.wdb.engine;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.zoho.instrument.common.CommonCall;
import com.zoho.instrument.common.TCBCall;

import java.io.File;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class WDBManager
{

    private static Logger logger = Logger.getLogger(WDBManager.class.getName());
    /**
     * Passed as a tag field in every StatsDB.addData call.
     */
    private static final String WDBTYPE = "tc";
    /**
     * One store per configured name, filled only in initialize and read by every operation.
     */
    private static ConcurrentHashMap<String,AbstractDB> dbmap= new ConcurrentHashMap<String,AbstractDB>();
    private static ConcurrentHashMap<String, WDBRecordBinding> binding = new ConcurrentHashMap<String, WDBRecordBinding>();
    /**
     * TRUE while an iteration runs on that store; iterateDB refuses to start a second one.
     */
    private static ConcurrentHashMap<String,Boolean> iterstatus = new ConcurrentHashMap<String,Boolean>();
    /**
     * FALSE after a put or delete on that store; AutoSync syncs it and sets the flag back to TRUE.
     */
    private static ConcurrentHashMap<String,Boolean> syncstatus = new ConcurrentHashMap<String,Boolean>();
    /**
     * Free numbers for naming iterator threads, filled with 0 to 4999 below; guarded by
     * synchronizing on the set itself.
     */
    private static SortedSet<Integer> threadNameSet = new TreeSet<Integer>();
    
    private static String wmsDBConfFile = ServerUtil.serverHome+File.separator+"conf"+File.separator+"wmsdb.conf";
    /**
     * Keyed "db.operation", for example "users.get", each entry holding hits, maxduration,
     * maxdurationtime and totalduration as AtomicLongs, filled by hit.
     */
    private static ConcurrentHashMap<String,java.util.HashMap<String,AtomicLong>> wdbcounter=new ConcurrentHashMap<String,java.util.HashMap<String,AtomicLong>>(50,0.75f,50);
    private static ConcurrentHashMap<String,java.util.HashMap<String,AtomicLong>> wdbcounternew=new ConcurrentHashMap<String,java.util.HashMap<String,AtomicLong>>(50,0.75f,50);

    static
    {
        for ( int i=0; i<5000; i++ )
            threadNameSet.add(i);
    }

    /**
     * Reads wmsdb.conf as name=binding-class pairs, creates the data directory if needed, and for
     * each entry builds the binding, opens a store file and registers both. Any exception returns
     * false; entries registered before the failure stay in the maps, and AutoSync starts only when
     * every entry succeeded.
     */
    public static boolean initialize()
    {
        
        try
        {
            Properties dbconf = ServerUtil.getProperties(wmsDBConfFile);
            String bdbDir = ServerUtil.dataHome + "wdbfiles" + File.separator;
             File dir = new File(bdbDir);
             if(!dir.isDirectory())
             {
             	dir.mkdirs();
             }
             // The result of mkdirs is not checked; this test catches a directory that still does
             // not exist.
             if( !dir.exists() )
            {
                logger.severe("Unable to setup wmsdata home "+ServerUtil.dataHome);
                return false;
            }

            logger.info( "Initializing Database" );
            Enumeration e = dbconf.propertyNames();
            while(e.hasMoreElements())
            {
                String dbname = (String) e.nextElement();
                String bindClass = (String)dbconf.get(dbname);
                // The named class needs a public no-argument constructor and must extend
                // WDBRecordBinding, or newInstance or the cast throws and initialize returns
                // false.
                WDBRecordBinding bindObject = (WDBRecordBinding)Class.forName(bindClass).newInstance();

                // settling up mapping objects
                binding.put(dbname, bindObject );
                AbstractDB db = null;
                // Only an Error from building WmsDB selects the in-memory store; an Exception from
                // it aborts initialize. MemoryDB keeps data only for the life of the process.
                try{
                    db = new WmsDB();
                }
                catch(Error er){
                    er.printStackTrace();
                    logger.severe("Error : Unable to initialise WDB, Starting server with In-Memory DB");
                    db = new MemoryDB();
                }
                
                // Each store lives at dataHome/wdbfiles/<name>.bdb; a failed open logs the error
                // code and aborts the whole initialization.
                if( ! db.open( bdbDir + dbname + ".bdb" ) )
                {
                    showError("create",db);
                    throw new WMSException("Unable create bd " +dbname);
                }
                dbmap.put(dbname, db );
                // Starting flags: nothing waiting to sync and no iteration running.
                syncstatus.put(dbname,Boolean.TRUE);
              
                iterstatus.put( dbname, Boolean.FALSE );
                logger.info( "DB "+ dbname +" done" );

            }
            
            new AutoSync().start();
            logger.info( "DB Initialization completed" );
            return true;
        }
        catch ( Exception exp )
        {
            exp.printStackTrace();
            logger.severe("Unable to setup db");
            return false;
        }
    }
    
    /**
     * Returns null when monitoring is disabled or setup throws; callers hand that null to
     * stopInstrumentation, which then does nothing. The recorded key is "db:key", e.g. "users:42".
     */
    public static TCBCall startInsrumentation(String db, String key,int type)
    {
        TCBCall call = null;
        if (!ServerUtil.isMiDisabled()) {
            try {
                call = getInstrumentation();
                call.start();
                call.setOperation(type);
                call.setKey(db+":"+key);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return call;
    }
    
    
    public static void stopInstrumentation(TCBCall call, Exception e)
    {
       if(!ServerUtil.isMiDisabled()) {
            if(call != null) {
                if (e!=null) {
                    call.complete(e);
                }
                else  {
                    call.complete();
                 }
            }
       }
    }

    /**
     * Serializes value with the store's binding and writes it under the UTF-8 key bytes. A false
     * put, an unknown db name (null binding or store) or a serialization error all land in the
     * catch and are rethrown as WMSException after the call is completed with the cause.
     */
    public static void put(String db,String skey,Object value) throws WMSException
    {
        TCBCall call = null;
        try
        {
            call = startInsrumentation(db, skey, CommonCall.OperationType.WRITE.ordinal());
            WDBRecordBinding rbind = binding.get(db);
            // Millisecond time feeds the hit counters and nanoTime feeds StatsDB; both spans
            // include key encoding and serialization.
            long time=System.currentTimeMillis();
            long timeNano = System.nanoTime();
            if( ! dbmap.get(db).put( rbind.getKey(skey), rbind.serialize(value) ) )
                throw new WMSException("unable to put record for "+db);
            stopInstrumentation(call, null);
            hit(db,"put",System.currentTimeMillis()-time);
            if (StatsConf.isWDBStatsEnabled()) {
                StatsDB.addData("wdbhits", DC.getServertype(), DC.getCluster(), WDBTYPE, db, "none", "put", 1, System.nanoTime()-timeNano);
            }
            // Set only after a successful write, so AutoSync syncs this store on its next pass.
            syncstatus.put(db,Boolean.FALSE);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            stopInstrumentation(call, e);
            logger.warning("Unable to put record ["+db+"] ["+skey+"] => ("+value+")");
            throw new WMSException("Unable to put record ["+db+"] ["+skey+"]");
        }
    }

    /**
     * Returns null when the store has no record for the key, since deserialize maps a null byte
     * array to null. Any failure, including an unknown db name, becomes WMSException.
     */
    public static Object get(String db,String skey) throws WMSException
    {
        TCBCall call = null;
        try
        {
            call = startInsrumentation(db, skey, CommonCall.OperationType.READ.ordinal());
            long time=System.currentTimeMillis();
            long timeNano = System.nanoTime();
            WDBRecordBinding rbind = binding.get(db);
            Object obj = rbind.deserialize( dbmap.get(db).get( rbind.getKey(skey) ) );
            stopInstrumentation(call, null);
            hit(db,"get",System.currentTimeMillis()-time);
            if (StatsConf.isWDBStatsEnabled()) {
                StatsDB.addData("wdbhits", DC.getServertype(), DC.getCluster(), WDBTYPE, db, "none", "get", 1, System.nanoTime()-timeNano);
            }
            return obj ;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            stopInstrumentation(call, e);
            logger.warning("Unable to get record ["+db+"] ["+skey+"]");
            throw new WMSException("Unable to get record ["+db+"] ["+skey+"]");
        }
    }
    
    /**
     * Delegates to the store, whose result is returned as is; MemoryDB answers false. An unknown
     * name fails with NullPointerException, rethrown as WMSException.
     */
    public static boolean optimize(String db) throws WMSException {
        try
        {
            AbstractDB bdb = dbmap.get(db);
            return bdb.optimize();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            logger.warning("Unable to optimize db ["+db+"]");
            throw new WMSException("Unable to optimize db ["+db+"]");
        }
    }

    /**
     * A false return from out is only logged through showError; the call still succeeds, counts a
     * hit and flags the store for sync.
     */
    public static void delete(String db,String skey) throws WMSException
    {
        TCBCall call = null;
        try
        {
            call = startInsrumentation(db, skey, CommonCall.OperationType.DELETE.ordinal());
            AbstractDB bdb = dbmap.get(db);
            long time = System.currentTimeMillis();
            long timeNano = System.nanoTime();
            if(!bdb.out( binding.get(db).getKey(skey) ))
            {
                showError("delete",bdb);
            }
            stopInstrumentation(call, null);
            hit(db,"delete",System.currentTimeMillis()-time);
            if (StatsConf.isWDBStatsEnabled()) {
                StatsDB.addData("wdbhits", DC.getServertype(), DC.getCluster(), WDBTYPE, db, "none", "delete", 1, System.nanoTime()-timeNano);
            }
            syncstatus.put(db,Boolean.FALSE);
        }
        catch ( Exception e )
        {
            stopInstrumentation(call, e);
            e.printStackTrace();
            logger.warning("Unable to delete record ["+db+"] ["+skey+"]");
            throw new WMSException("Unable to delete record ["+db+"] ["+skey+"]");
        }
    }

    /**
     * Deletes keys in order; the first failure throws, earlier deletions stay done and later keys
     * are not touched.
     */
    public static void delete(String db,String[] keys) throws WMSException
    {
        for( String key : keys )
        {
            delete(db,key);
        }
    }

    public static long getAllRecordsCount(String db) throws WMSException
    {
        try
        {
            AbstractDB bdb=(AbstractDB)dbmap.get(db);
            return bdb.rnum();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            logger.warning("Unable to get count ["+db+"] ");
            throw new WMSException("Unable to get count ["+db+"] ");
        }
    }

    static WDBRecordBinding getBindingObject(String dbname)
    {
        return binding.get(dbname);
    }

    static AbstractDB getDB(String dbname)
    {
        return (AbstractDB)dbmap.get(dbname);
    }

    /**
     * These three cache figures return -1; this class tracks no cache statistics.
     */
    public static long getTransNCacheMiss()
    {
        return (long) -1;
    }
    public static long getCachePercent()
    {
        return (long) -1;   
    }

    public static long getCacheSize()
    {
        return (long) -1;
    }

    /**
     * Closes every registered store, printing and skipping an exception from one so the rest still
     * close; the maps and flags are left unchanged.
     */
    public static void close()
    {
        Enumeration e = dbmap.elements();
        while(e.hasMoreElements())
        {
            try
            {
                ((AbstractDB)e.nextElement()).close();
            }
            catch ( Exception e1 )
            {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Defaults to a background thread without null-key retry.
     */
    public static void iterateDB( WDBIterator handler )
    {
        iterateDB(handler,true);
    }

    public static void iterateDB( WDBIterator handler, boolean async )
    {
        iterateDB(handler,async,false);
    }

    /**
     * retry is honored only when async is false; the threaded DBIterator reads keys without retry.
     */
    public static void iterateDB( WDBIterator handler, boolean async, boolean retry )
    {
        // An iteration on the same store that has not reached its finally block makes this throw;
        // an unregistered name has no flag, so unboxing throws NullPointerException.
        if( iterstatus.get( handler.getDBName() ) )
            throw new ConcurrentModificationException("Iteration already in progress. db="+handler.getDBName());
        iterstatus.put( handler.getDBName(), Boolean.TRUE );
        int id;
        synchronized( threadNameSet )
        {
            try
            {
                // Takes the lowest free number; when all 5000 are in use, first() throws and
                // number 1 is used for the name.
                id = threadNameSet.first();
                threadNameSet.remove(id);
            }
            catch( Exception exp )
            {
                id = 1;
            }
        }
        // The async branch names the thread WDB/WDBIterator-<id> and returns immediately; the sync
        // branch runs on the caller's thread.
        if( async )
            new Thread( new DBIterator( handler, id ), "WDB/WDBIterator-"+id ).start();
        else
            dbIterator( handler, retry );
        // Only the synchronous path returns the number here; the async thread returns it in its
        // own finally block.
        if( !async ) synchronized( threadNameSet ) { threadNameSet.add(id); }
    }

    /**
     * Calls handleInitialized, then for each key fetches and deserializes its value and passes
     * both to handleRecord. It ends with handleClose(count), or handleFailure(rnum, count) when
     * iterinit returns false or anything outside the per-record step throws. The finally block
     * clears the iteration flag and records an "iterate" hit whatever the outcome.
     */
    private static void dbIterator( WDBIterator handler, boolean retry )
    {
        long count = 0;
        AbstractDB db = handler.getDB();
        WDBRecordBinding rbind = handler.getDBBinding();
        long time = System.currentTimeMillis();
        long timeNano = System.nanoTime();
        try
        {
            handler.handleInitialized();
            if( db.iterinit() )
            {
                String key;
                while ( (key = getNextKeyString(db,retry)) != null )
                {
                    count++;
                    try
                    {
                        // The value is read again by key, so a key whose get returns null reaches
                        // the handler with a null record; an exception from one record is
                        // swallowed and the loop goes on.
                        handler.handleRecord(key,rbind.deserialize( db.get( rbind.getKey(key) ) ));
                    }
                    catch( Exception exp )
                    {
                        // ignore
                    }
                }
                // count includes records whose handling threw.
                handler.handleClose(count);
            }
            else
            {
                logger.warning("DB IterInit failed for "+handler.getDBName()+" error "+db.errmsg());
                handler.handleFailure(db.rnum(), count);
            }
        }
        catch( Exception exp )
        {
            exp.printStackTrace();
            handler.handleFailure(db.rnum(),count);
        }
        finally
        {
            iterstatus.put( handler.getDBName(), Boolean.FALSE );
            hit(handler.getDBName(),"iterate",System.currentTimeMillis()-time);
            if (StatsConf.isWDBStatsEnabled()) {
                StatsDB.addData("wdbhits", DC.getServertype(), DC.getCluster(), WDBTYPE, handler.getDBName(), "none", "iterate", 1, System.nanoTime()-timeNano);
            }
        }
    }

    /**
     * Without retry returns nextKeyString directly. With retry it asks again on null, up to ten
     * nulls in a row: null, null, "k1" returns "k1", while ten nulls return null and end the
     * iteration.
     */
    private static String getNextKeyString( AbstractDB db, boolean retry )
    {
        if( !retry )
            return db.nextKeyString();
        String key;
        int retrycount = 0;
        while ( (key=db.nextKeyString()) == null )
        {
            retrycount++;
            if( retrycount >= 10 ) break;
        }
        return key;
    }

    /**
     * Thread body for asynchronous iteration, with the same steps as dbIterator but no retry; its
     * finally block also returns the thread-name number to threadNameSet.
     */
    static class DBIterator implements Runnable
    {
        private WDBIterator handler;
        private Integer id;

        public DBIterator( WDBIterator handler, Integer id )
        {
            this.handler = handler;
            this.id = id;
        }

        public void run()
        {
            long count = 0;
            AbstractDB db = handler.getDB();
            WDBRecordBinding rbind = handler.getDBBinding();
            long time = System.currentTimeMillis();
            long timeNano = System.nanoTime();
            try
            {
                handler.handleInitialized();
                if( db.iterinit() )
                {
                    String key;
                    while ( (key = db.nextKeyString()) != null )
                    {
                        count++;
                        try
                        {
                            handler.handleRecord(key, rbind.deserialize( db.get( rbind.getKey(key) ) ));
                        }
                        catch( Exception exp )
                        {
                            // ignore
                        }
                    }
                    handler.handleClose(count);
                }
                else
                {
                    logger.warning("DB IterInit failed for "+handler.getDBName()+" error "+db.errmsg());
                    handler.handleFailure(db.rnum(),count);
                }
            }
            catch( Exception exp )
            {
                exp.printStackTrace();
                handler.handleFailure(db.rnum(),count);
            }
            finally
            {
                iterstatus.put( handler.getDBName(), Boolean.FALSE );
                hit(handler.getDBName(),"iterate",System.currentTimeMillis()-time);
                if (StatsConf.isWDBStatsEnabled()) {
                    StatsDB.addData("wdbhits", DC.getServertype(), DC.getCluster(), WDBTYPE, handler.getDBName(), "none", "iterate", 1, System.nanoTime()-timeNano);
                }
                synchronized( threadNameSet )
                {
                    threadNameSet.add(id);
                }
            }
        }
    }
    
    /**
     * Builds a new instrumentation call for each operation, passing this server's IP in a
     * one-element array.
     */
    private static TCBCall getInstrumentation() {
        String[] asd = {ServerUtil.getServerIP()};
        return TCBCall.newInstance(asd);
    }
    
    /**
     * The first call for a key creates hits=1, maxduration=totalduration=time and
     * maxdurationtime=now. Later calls add one hit and time to the total, and update the max and
     * its timestamp when time equals or beats it. Times 5, 3, 5 give hits 3, total 13 and max 5
     * stamped at the third call.
     */
    private static void hit(String dbname,String opr,long time)
    {
        String key=dbname+"."+opr;
        if(!wdbcounter.containsKey(key))
        {
            java.util.HashMap<String,AtomicLong> m=new java.util.HashMap<String,AtomicLong>();
            m.put("hits", new AtomicLong(1));
            m.put("maxduration", new AtomicLong(time));
            m.put("maxdurationtime", new AtomicLong(System.currentTimeMillis()));
            m.put("totalduration", new AtomicLong(time));
            wdbcounter.put(key,m);
        }
        else
        {
            wdbcounter.get(key).get("hits").incrementAndGet();
            if(time >= wdbcounter.get(key).get("maxduration").longValue())
            {
                wdbcounter.get(key).get("maxduration").set(time);
                wdbcounter.get(key).get("maxdurationtime").set(System.currentTimeMillis());
            }
            wdbcounter.get(key).get("totalduration").addAndGet(time);
        }
    }

    /**
     * Returns the map object itself; resetStats swaps in a new map, so a reference taken earlier
     * keeps the old values.
     */
    public static ConcurrentHashMap getStats()
    {
        return wdbcounter;
    }

    /**
     * Builds name to {size: fsiz, records: rnum, error: errmsg} for each store; a store that
     * throws is printed and left out. For MemoryDB size equals the record count.
     */
    public static java.util.HashMap getInfo()
    {
        java.util.HashMap info=new java.util.HashMap();
        Enumeration e = dbmap.keys();
        while(e.hasMoreElements())
        {
            try
            {
                String dbname = (String) e.nextElement();
                AbstractDB db = dbmap.get(dbname);
                java.util.HashMap details=new java.util.HashMap();
                details.put("size",db.fsiz());
                details.put("records",db.rnum());
                details.put("error",db.errmsg());
                info.put(dbname,details);
            }
            catch ( Exception e1 )
            {
                e1.printStackTrace();
            }
        }
        return info;
    }

    /**
     * Writes one wdbstats point per store at timems with server type, name, error message, size
     * and record count; a store that throws is skipped.
     */
    public static void recordDBInfo(long timems)
    {
        Enumeration e = dbmap.keys();
        while(e.hasMoreElements())
        {
            try
            {
                String dbname = (String) e.nextElement();
                AbstractDB db = dbmap.get(dbname);
                StatsDB.addDataInstant(timems,"wdbstats",DC.getServertype(),dbname,db.errmsg(),db.fsiz(),db.rnum());
            }
            catch ( Exception e1 )
            {
                e1.printStackTrace();
            }
        }
    }

    public static void resetStats()
    {
        wdbcounter=new ConcurrentHashMap<String,HashMap<String,AtomicLong>>(50,0.75f,50);
    }

    /**
     * Logs the store's error code and message at info level, except code 22, which returns without
     * logging.
     */
    private static void showError(String operation,AbstractDB db)
    {
        int ecode=db.ecode();
        if(ecode==22)
            return ;
        logger.info("DB error "+operation+" ["+ecode+"] msg="+db.errmsg(ecode));
    }

    /**
     * Syncs one store, logs a false result through showError and records a "sync" hit with its
     * duration; an unknown name throws NullPointerException.
     */
    private static void syncBDB(String db)
    {
        long lt = System.currentTimeMillis();
        long ltNano = System.nanoTime();
        AbstractDB bdb = dbmap.get(db);
        if(!bdb.sync())
            showError("sync",bdb);
        long stime = System.currentTimeMillis()-lt;
        hit(db,"sync",stime);
        if (StatsConf.isWDBStatsEnabled()) {
            StatsDB.addData("wdbhits", DC.getServertype(), DC.getCluster(), WDBTYPE, db, "none", "sync", 1, System.nanoTime()-ltNano);
        }
    }

    /**
     * Runs forever: sleeps one second, then syncs each store flagged FALSE and sets its flag to
     * TRUE. An exception while syncing one store is printed and the loop moves to the next.
     */
    static class AutoSync extends Thread
    {
        public void run()
        {
            setName("WDB/AutoSync");
            while(true)
            {
                try
                {
                    // An interrupt only cuts the sleep short; the loop carries on.
                    Thread.sleep(1000);
                }
                catch ( Exception e )
                {
                    
                }
                Enumeration e = syncstatus.keys();
                while(e.hasMoreElements())
                {   
                    String dbname = (String) e.nextElement();
                    try
                    {
                        if(!syncstatus.get(dbname))
                        {
                            syncBDB(dbname);
                            syncstatus.put(dbname,Boolean.TRUE);
                        }
                    }
                    catch ( Exception e1 )
                    {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }
}
