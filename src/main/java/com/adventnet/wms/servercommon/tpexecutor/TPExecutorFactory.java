package com.adventnet.wms.servercommon.tpexecutor;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.util.CustomRejectedExecutionHandler;
import com.adventnet.wms.servercommon.util.CustomThreadFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code><b>TPExecutorFactory</b></code> class. <br>
 * This class creates thread pools from the names and attributes in the tpexecutor.properties file. Functions to 
 * initialize, update, get, stop the thread pool functionalities are available in the class.
 */
public class TPExecutorFactory {

        private static Logger logger = Logger.getLogger(TPExecutorFactory.class.getName());
        /**
         * The path is computed once, when the class loads, from ServerUtil.serverHome.
         */
        private static String confFile = ServerUtil.serverHome + File.separator + "conf" + File.separator + "tpexecutor.properties";
        /**
         * <code>tpExecutorMap</code> instance is used for mapping the thread pool names as key and array of threadpoolexecutors as 
         * values.
         */
        private static ConcurrentHashMap<String, ArrayList<ThreadPoolExecutor>> tpExecutorMap = new ConcurrentHashMap<String, ArrayList<ThreadPoolExecutor>>(100);
        /**
         * Holds entries only for pools that had more than one executor when they were created.
         */
        private static ConcurrentHashMap<String, Integer> tpCounter = new ConcurrentHashMap<String, Integer>(100);
        private static boolean reinitialize = false;

        static{
            // Runs once when the class is first loaded, before any method here is used.
            TPEStats.initialize();
        }

        /**
         * <code>initialize()</code> method is used to initialize the thread pools listed in the properties file,
         * or to update them when reinitializing.
         * @return boolean
         */
        public static boolean initialize(){
            try{
                Properties tpProps = new Properties();
                tpProps.load(new FileInputStream(confFile));
                Enumeration e = tpProps.propertyNames();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    // Each value has the form
                    // min,max,keepAliveMillis[,executorCount,queueSize,customHandler]. A missing
                    // or bad first three fields aborts the whole load and returns false. Keys
                    // handled before that point stay applied.
                    String data[] = tpProps.getProperty(key).split(",");
                    int min_thread = Integer.parseInt(data[0]);
                    int max_thread = Integer.parseInt(data[1]);
                    long kaTime = Long.parseLong(data[2]);
                    int tpexecount = 1;
                    int queueSize = -1;
                    boolean customRejExeHandler = false;
                    // The optional fields are parsed in order and the first failure stops the
                    // rest. If only the count is present, queueSize stays -1 and the handler flag
                    // stays false.
                    try{    //Noncritical code
                        tpexecount = Integer.parseInt(data[3]);
                        queueSize = Integer.parseInt(data[4]);
                        customRejExeHandler = Boolean.parseBoolean(data[5]);
                    }catch(Exception ex){}
                    if(!reinitialize){
                        initTPExecutor(key, min_thread, max_thread, kaTime, tpexecount, queueSize, customRejExeHandler);
                    }else{
                        updateTPExecutorFactory(key, min_thread, max_thread, kaTime, tpexecount, queueSize, customRejExeHandler);
                    }
                }
                // The flag is cleared only after every key succeeds. After a failed reload, the
                // next initialize() still updates existing pools rather than creating them.
                reinitialize = false;
                logger.info("TPExecutorFactory Initialized..");
                return true;
             }
             catch(Exception ex){
                 ex.printStackTrace();
                 return false;
             }
        }

        /**
         * <code>initTPExecutor()</code> method is used to initialize a new thread pool
         *  and maps the thread pool to the name specified.
         * @param key - Thread pool name
         * @param min_thread - minimum number of threads to be put in the thread pool
         * @param max_thread - maximum number of threads to be put in the thread pool
         * @param kaTime - keep alive time of threads
         * @param tpexecount - number of executors to be handled here
         * @param queueSize - size of the queue in ThreadPoolExecutor
         * @param customRejExeHandler - whether to set custom rejection handler for the thread pool executors
         * @return boolean
         */
        public static boolean initTPExecutor(String key, int min_thread, int max_thread, long kaTime, int tpexecount, int queueSize, boolean customRejExeHandler) throws Exception{
            // An existing key is left untouched and the new settings are ignored. True is still
            // returned.
            if(tpExecutorMap.containsKey(key)){
                logger.log(Level.SEVERE,
                        "TPE already initialized for this key : {0}, value : {1}",
                        new Object[]{key, tpExecutorMap.get(key)});
                return true;
            }
            ArrayList<ThreadPoolExecutor> tpexelist = new ArrayList<ThreadPoolExecutor>();
            for(int i=0; i<tpexecount;i++){
                // Each executor gets its own thread factory instance.
                CustomThreadFactory tpexeTF = new CustomThreadFactory(key);
                tpexelist.add(initTPExecutor(key, min_thread, max_thread, kaTime, tpexeTF, queueSize, customRejExeHandler));
            }
            // A counter is only needed when there is more than one executor; getTPExecutor returns
            // early for single-executor pools.
            if(tpexecount > 1){
                tpCounter.put(key, 0);
            }
            // The list is published only after all of its executors are built, so readers never
            // see a partly filled pool. If a constructor throws, no entry is added.
            tpExecutorMap.put(key, tpexelist);
            return true;
        }

        /**
         * <code>initTPExecutor()</code> method is used to initialize a new thread pool.
         *
         * @param key - Thread pool name
         * @param min_thread - Minimum number of threads to be put in the thread pool
         * @param max_thread - Maximum number of threads to be put in the thread pool
         * @param kaTime - Keep alive time of threads
         * @param tpexeTF - thread factory for the thread pool
         * @param queueSize - size of the queue to be initialized for the thread pool
         * @param customRejExeHandler - whether to set custom rejection handler for the thread pool executor
         * @return tpe - The thread pool executor object is returned
         */
        private static ThreadPoolExecutor initTPExecutor(String key, int min_thread, int max_thread, long kaTime, CustomThreadFactory tpexeTF, int queueSize, boolean customRejExeHandler) throws Exception{
            logger.info("[TPExecutor Created]["+key+"]["+min_thread+"]["+max_thread+"]["+kaTime+"]");
            LinkedBlockingQueue queue = null;
            RejectedExecutionHandler handler = null;
            // A queueSize of zero or less gives an unbounded queue. ThreadPoolExecutor adds
            // threads beyond the core size only when the queue refuses a task, so with an
            // unbounded queue the pool never grows past min_thread and max_thread has no effect.
            if(queueSize > 0){
                queue = new LinkedBlockingQueue(queueSize);
            }else{
                queue = new LinkedBlockingQueue();
            }
            // Keep-alive values here are always in milliseconds. The constructor throws
            // IllegalArgumentException if min_thread is negative, if max_thread is zero or below
            // min_thread, or if kaTime is negative.
            ThreadPoolExecutor tpe = new ThreadPoolExecutor(min_thread, max_thread, kaTime, TimeUnit.MILLISECONDS,queue, tpexeTF);
            // Without this handler the executor keeps ThreadPoolExecutor's default policy. That
            // default throws RejectedExecutionException when the queue is full and all max_thread
            // threads are busy.
            if(customRejExeHandler){
                tpe.setRejectedExecutionHandler(new CustomRejectedExecutionHandler(key));
            }
            return tpe;
        }

        /**
         * <code>getTPExecutor()</code> method returns an executor of the named thread pool, rotating
         * among the pool's executors when there are several.
         *
         * @param tpExecutorName
         * @return ThreadPoolExecutor instance
         */
        public static ThreadPoolExecutor getTPExecutor(String tpExecutorName) {
            ArrayList<ThreadPoolExecutor> tplist = tpExecutorMap.get(tpExecutorName);
            // An unknown name returns null here, while the stats getters throw.
            if(tplist == null) return null;
            if(tplist.size() == 1){
                return tplist.get(0);
            }
            // Pools created with a single executor and later grown by an update have no counter
            // entry, so the rotation starts from 0.
            Integer counter = tpCounter.get(tpExecutorName);
            if(counter == null){
                counter = 0;
            }
            int i=0, LIMIT = 3;
            while(i++ < LIMIT ){
                try{
                    // The counter is advanced before use, so the first call on a three-executor
                    // pool returns index 1, and later calls return 2, 0, 1 and so on. The value
                    // read and the value stored are separate map operations.
                    counter = ++counter % tplist.size();
                    tpCounter.put(tpExecutorName, counter);
                    return tplist.get(counter);
                }catch(ArrayIndexOutOfBoundsException ex){
                    continue;
                }
            }
            tpCounter.put(tpExecutorName, 0);
            return tplist.get(0);
        }

        /**
         * <code>reInitializeTPExecutorFactory()</code> method is used to reinitialize the thread pool factory.
         *
         * @return boolean
         */
        public static boolean reInitializeTPExecutorFactory() {
            try{
                logger.info("[TPExecutor][Reinitialization]");
                // The flag makes initialize() update existing pools, or create missing ones,
                // instead of skipping known keys.
                reinitialize = true;
                return initialize();
            }catch(Exception ex){
                ex.printStackTrace();
                return false;
            }
        }

        /**
         * <code>updateTPExecutorFactory()</code> method is used to update the thread pool data.
         *
         * @param key - Thread pool name
         * @param min_thread - Minimum number of threads to be put in the thread pool
         * @param max_thread - Maximum number of threads to be put in the thread pool
         * @param kaTime - Keep alive time of threads
         * @param tpexecount - number of executors in the thread pool
         * @return boolean
         */
        public static boolean updateTPExecutorFactory(String key, int min_thread, int max_thread, long kaTime, int tpexecount) {
            // Added executors get an unbounded queue.
            return updateTPExecutorFactory(key, min_thread, max_thread, kaTime, tpexecount, -1);
        }

        /**
         * <code>updateTPExecutorFactory()</code> method is used to update the thread pool data.
         *
         * @param key - Thread pool name
         * @param min_thread - Minimum number of threads to be put in the thread pool
         * @param max_thread - Maximum number of threads to be put in the thread pool
         * @param kaTime - Keep alive time of threads
         * @param tpexecount - number of executors in the thread pool
         * @param queueSize - size of the task queue
         * @return boolean
         */
        public static boolean updateTPExecutorFactory(String key, int min_thread, int max_thread, long kaTime, int tpexecount, int queueSize) {
            // Added executors keep the default rejection policy.
            return updateTPExecutorFactory(key, min_thread, max_thread, kaTime, tpexecount, queueSize, false);
        }

        /**
         * <code>updateTPExecutorFactory()</code> method is used to update the thread pool data.
         *
         * @param key - Thread pool name
         * @param min_thread - Minimum number of threads to be put in the thread pool
         * @param max_thread - Maximum number of threads to be put in the thread pool
         * @param kaTime - Keep alive time of threads
         * @param tpexecount - number of executors in the thread pool
         * @param queueSize - size of the task queue
         * @param customRejExeHandler - whether to set custom rejection handler for added executors
         * @return boolean
         */
        public static boolean updateTPExecutorFactory(String key, int min_thread, int max_thread, long kaTime, int tpexecount, int queueSize, boolean customRejExeHandler) {
            try{
                // A minimum of 0 passes this check. A maximum of 0 with a minimum of 0 also
                // passes, but setMaximumPoolSize or the constructor then throws. That exception is
                // caught below and false is returned, possibly after earlier executors were
                // already changed.
                if(tpexecount < 1 || min_thread < 0 || max_thread < min_thread || kaTime < 1){
                    logger.info("[TPExecutor][Illegal arguments]");
                    return false;
                }
                ArrayList<ThreadPoolExecutor> tplist = tpExecutorMap.get(key);
                if(tplist == null){
                    // A name that is not yet registered is created with these settings instead of
                    // updated.
                    return initTPExecutor(key, min_thread, max_thread, kaTime, tpexecount, queueSize, customRejExeHandler);
                }
                // Only the first executor's settings are logged as the old values.
                logger.info("[TPExecutor Old Values]["+key+"]["+tplist.get(0).getCorePoolSize()+"]["+tplist.get(0).getMaximumPoolSize()+"]["+tplist.get(0).getKeepAliveTime(TimeUnit.MILLISECONDS)+ "]["+tplist.size()+"]["+tplist.get(0).getQueue().size()+"]");
                logger.info("[TPExecutor To Be Updated]["+key+"]["+min_thread+"]["+max_thread+"]["+kaTime+"]["+tpexecount+"]["+queueSize+"]");
                ArrayList<ThreadPoolExecutor> excesstplist = new ArrayList<ThreadPoolExecutor>();
                // Only executors that remain after resizing are reconfigured. Their queue is kept,
                // because a LinkedBlockingQueue's capacity is fixed when it is built. Only newly
                // added executors use queueSize and customRejExeHandler.
                for(int i=0; i<tplist.size() && i<tpexecount; i++){
                    ThreadPoolExecutor tpexecutor = tplist.get(i);
                    // ThreadPoolExecutor rejects a core size above the current maximum. So when
                    // the new minimum exceeds the old maximum, the maximum is raised first. Core
                    // is then set before maximum so that shrinking also works. With core 5 and max
                    // 10 changed to 20/30, max goes to 30, then core to 20, then max to 30 again.
                    if(min_thread > tpexecutor.getMaximumPoolSize()){
                        tpexecutor.setMaximumPoolSize(max_thread);
                    }
                    tpexecutor.setCorePoolSize(min_thread);
                    tpexecutor.setMaximumPoolSize(max_thread);
                    tpexecutor.setKeepAliveTime(kaTime, TimeUnit.MILLISECONDS);
                    logger.info("[TPExecutor -"+i+"]["+key+"][Updated]");
                }
                if(tplist.size()>tpexecount){
                    while(tplist.size()>tpexecount){
                        // The element at index tpexecount is removed repeatedly, trimming the
                        // tail. Size 5 with count 2 removes the old indices 2, 3 and 4.
                        excesstplist.add(tplist.remove(tpexecount));
                        logger.info("[TPExecutor]["+key+"][Removed]");
                    }
                }else if(tplist.size() < tpexecount){
                    for(int i=tplist.size(); i<tpexecount;i++){
                        CustomThreadFactory tpexeTF = new CustomThreadFactory(key);
                        tplist.add(initTPExecutor(key, min_thread, max_thread, kaTime, tpexeTF, queueSize, customRejExeHandler));
                        logger.info("[TPExecutor "+i+"]["+key+"][Added]");
                    }
                }
                // tplist is the same list object already held in the map, so callers of
                // getTPExecutor see the in-place changes above.
                tpExecutorMap.put(key, tplist);
                //To abandon excess executors after task completion
                while(excesstplist.size() > 0){
                    ThreadPoolExecutor tpexecutor = excesstplist.remove(0);
                    tpexecutor.setCorePoolSize(0);
                }
                return true;
            }catch(Exception ex){
                ex.printStackTrace();
                return false;
            }
        }

        /**
         * <code>updateTPExecutor()</code> method is used to update the thread pool settings.
         *
         * @param threadPoolName - Name of the thread pool
         * @param newCorePoolSize - Integer
         * @param newMaxPoolSize - Integer
         * @return Boolean
         * @throws Exception
         */
        public static boolean updateTPExecutor(String threadPoolName, int newCorePoolSize, int newMaxPoolSize) throws Exception {
            // The keep-alive time is left unchanged, because it is only set when both a positive
            // time and a unit are given.
            return updateTPExecutor(threadPoolName, newCorePoolSize, newMaxPoolSize, -1, null);
        }

        /**
         * <code>updateTPExecutor()</code> method is used to update the thread pool settings.
         *
         * @param threadPoolName - Name of the thread pool
         * @param newCorePoolSize - Integer
         * @param newMaxPoolSize - Integer
         * @param keepaliveTime - long
         * @param timeUnit - TimeUnit
         * @return Boolean
         * @throws Exception
         */
        public static boolean updateTPExecutor(String threadPoolName, int newCorePoolSize, int newMaxPoolSize, long keepaliveTime, TimeUnit timeUnit) throws Exception {
            if (tpExecutorMap.containsKey(threadPoolName)) {
                // A core size of 0 is accepted but the maximum must be positive.
                if (newCorePoolSize >= 0 && newMaxPoolSize > 0) {
                    try {
                        //setCorePoolSize
                        for (ThreadPoolExecutor executor : tpExecutorMap.get(threadPoolName)) {
                            // The maximum is raised first, to the larger of the two new sizes, so
                            // that setCorePoolSize cannot fail. If newMaxPoolSize is below
                            // newCorePoolSize, the maximum keeps its current value. With core 5
                            // and max 10 updated to (8, 4), core becomes 8 and max stays 10.
                            if (newCorePoolSize > executor.getMaximumPoolSize()) {
                                executor.setMaximumPoolSize(Math.max(newMaxPoolSize, newCorePoolSize));
                            }
                            executor.setCorePoolSize(newCorePoolSize);
                            //setMaximumPoolSize
                            if (newMaxPoolSize >= newCorePoolSize) {
                                executor.setMaximumPoolSize(newMaxPoolSize);
                            } else if (newCorePoolSize > executor.getMaximumPoolSize()) {
                                executor.setMaximumPoolSize(newCorePoolSize);
                            }
                            // Both a positive time and a non-null unit are needed to change the
                            // keep-alive.
                            if (keepaliveTime > 0 && timeUnit != null) {
                                //setKeepAliveTime
                                executor.setKeepAliveTime(keepaliveTime, timeUnit);
                            }
                        }
                        return true;
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "[Exception][TPExecutorFactory - Update TPE] [threadPoolName] " + threadPoolName, ex);
                        throw ex;
                    }
                } else {
                    throw new Exception("Pool size should be > 0");
                }
            } else {
                throw new Exception(threadPoolName + " is not registered.");
            }
        }

        /**
         * <code>punchThreadStats()</code> method records the pool size of each executor in TPEStats.
         */
        public static void punchThreadStats() {
            try{
                // Iterating a ConcurrentHashMap key set does not fail on concurrent change. A pool
                // removed meanwhile gives a null list and a NullPointerException, which is logged
                // at INFO and ends this pass.
                for(String key : tpExecutorMap.keySet()){
                    ArrayList<ThreadPoolExecutor> tplist = tpExecutorMap.get(key);
                    for(ThreadPoolExecutor tpe : tplist){
                        // One entry is recorded per executor, all under the pool name.
                        TPEStats.addTPEActiveThreadStats(key, tpe.getPoolSize());
                    }
                }
            }catch(Exception ex){
                logger.log(Level.INFO, "[Exception][TPExecutorFactory - punchThreadStats]", ex);
            }
        }

        /**
         * <code>getStats()</code> returns stats of all threads running in threadpool as a Hashtable of hashtables
         *
         * @return Hashtable containing the stats of threads.
         * @throws Exception Any error while fetching the stats
         */
        public static Hashtable getStats() throws Exception{
            Hashtable stats = new Hashtable();
            try{
                for(String key : tpExecutorMap.keySet()){
                    // The same table is refilled for each executor and cloned, so each result
                    // holds one executor's snapshot. Keys are numbered per pool, as name_0, name_1
                    // and so on.
                    Hashtable tpestat = new Hashtable();
                    int counter = 0;
                    ArrayList<ThreadPoolExecutor> tplist = tpExecutorMap.get(key);

                    for(ThreadPoolExecutor tpe : tplist) {
                        tpestat.put("tpe_stats", tpe.toString());
                        tpestat.put("active_count", tpe.getActiveCount());
                        tpestat.put("task_count", tpe.getTaskCount());
                        tpestat.put("completed_task_count", tpe.getCompletedTaskCount());
                        tpestat.put("largest_pool", tpe.getLargestPoolSize());
                        tpestat.put("pool_size", tpe.getPoolSize());
                        tpestat.put("remaining_queue_capacity", tpe.getQueue().remainingCapacity());
                        stats.put(key + "_" + counter++, tpestat.clone());
                    }
                }
                return stats;
            }catch(Exception ex){
                logger.log(Level.FINE, "[Exception][TPExecutorFactory - getStats]", ex);
                throw ex;
            }
        }

        /**
         * <code>getStats()</code> method returns the stats of the thread pools whose name contains threadPoolName.
         *
         * @param threadPoolName
         * @return Hashtable containing stats
         * @throws Exception
         */
        public static Hashtable getStats(String threadPoolName) throws Exception{
            if( threadPoolName != null && threadPoolName.length() > 0) {
                Hashtable stats = new Hashtable();
                try{
                    for(String key : tpExecutorMap.keySet()){
                        // The match is a case-insensitive substring test, so "mail" selects both
                        // "MailSender" and "inbox_mail".
                        if (key.toLowerCase().contains(threadPoolName.toLowerCase())) {
                            Hashtable tpestat = new Hashtable();
                            int counter = 0;
                            ArrayList<ThreadPoolExecutor> tplist = tpExecutorMap.get(key);
                            for (ThreadPoolExecutor tpe : tplist) {
                                tpestat.put("tpe_stats", tpe.toString());
                                tpestat.put("active_count", tpe.getActiveCount());
                                tpestat.put("task_count", tpe.getTaskCount());
                                tpestat.put("completed_task_count", tpe.getCompletedTaskCount());
                                tpestat.put("largest_pool", tpe.getLargestPoolSize());
                                tpestat.put("pool_size", tpe.getPoolSize());
                                tpestat.put("remaining_queue_capacity", tpe.getQueue().remainingCapacity());
                                stats.put(key + "_" + counter++, tpestat.clone());
                            }
                        }
                    }
                    return stats;
                }catch(Exception ex){
                    logger.log(Level.FINE, "[Exception][TPExecutorFactory - getStats] [ThreadPoolName] " + threadPoolName, ex);
                    stats.put("Exception", ex);
                    throw ex;
                }
            }else{
                logger.log(Level.SEVERE, "[TPExecutorFactory - getStats] ThreadName should not be null. [ThreadPoolName] [{0}]", new Object[]{threadPoolName});
                throw new Exception("threadPoolName should not be null.");
            }
        }
        
        /**
         * <code>getThreadPoolStats()</code> method is used to get the thread pool stats.
         *
         * @param threadPoolName
         * @return ArrayList
         * @throws Exception
         */
        public static ArrayList<String> getThreadPoolStats(String threadPoolName) throws Exception {
            try{
            ArrayList<String> list = new ArrayList<String>();

                // An unregistered name makes map.get return null, and the resulting
                // NullPointerException is logged at FINE and rethrown. The getters below behave
                // the same way.
                Iterator<ThreadPoolExecutor> iterator = tpExecutorMap.get(threadPoolName).iterator();

                while (iterator.hasNext()) {
                    list.add(iterator.next().toString());
                }

                return list;
            } catch (Exception ex) {
                logger.log(Level.FINE, "[Exception][TPExecutorFactory - TPE Stats] ", ex);
                throw ex;
            }
        }

        /**
         * <code>getActiveCount()</code> method is used to get the active thread count.
         *
         * @param threadPoolName
         * @return ArrayList
         * @throws Exception
         */
        public static ArrayList<Integer> getActiveCount(String threadPoolName) throws Exception {
            try{
            ArrayList<Integer> list = new ArrayList<Integer>();

            Iterator<ThreadPoolExecutor> iterator = tpExecutorMap.get(threadPoolName).iterator();

            while (iterator.hasNext()) {

                list.add(iterator.next().getActiveCount());
            }

            return list;
            } catch (Exception ex) {
                logger.log(Level.FINE, "[Exception][TPExecutorFactory - TPE ActiveCount] [ThreadPoolName] " + threadPoolName, ex);
                throw ex;
            }
        }

        /**
         * <code>getTaskCount()</code> method is used to get the task count.
         *
         * @param threadPoolName
         * @return ArrayList
         * @throws Exception
         */
        public static ArrayList<Long> getTaskCount(String threadPoolName) throws Exception {
            try{
            ArrayList<Long> list = new ArrayList<Long>();

            Iterator<ThreadPoolExecutor> iterator = tpExecutorMap.get(threadPoolName).iterator();

            while (iterator.hasNext()) {

                list.add(iterator.next().getTaskCount());
            }

            return list;
            } catch (Exception ex) {
               logger.log(Level.FINE, "[Exception][TPExecutorFactory - TPE TaskCount] [ThreadPoolName] " + threadPoolName, ex);
               throw ex;
               }
        }

        /**
         * <code>getCompletedTaskCount()</code> method is used to get the number of tasks completed.
         *
         * @param threadPoolName
         * @return ArrayList
         * @throws Exception
         */
        public static ArrayList<Long> getCompletedTaskCount(String threadPoolName) throws Exception {
            try{
            ArrayList<Long> list = new ArrayList<Long>();

            Iterator<ThreadPoolExecutor> iterator = tpExecutorMap.get(threadPoolName).iterator();

            while (iterator.hasNext()) {

                list.add(iterator.next().getCompletedTaskCount());
            }

            return list;
            }catch (Exception ex) {
                logger.log(Level.FINE, "[Exception][TPExecutorFactory - TPE CompletedTaskCount] [ThreadPoolName] " + threadPoolName, ex);
                throw ex;
            }
        }

        /**
         * <code>getLargestPoolSize()</code> method is used to get the largest size of the thread pool.
         *
         * @param threadPoolName
         * @return ArrayList
         * @throws Exception
         */
        public static ArrayList<Integer> getLargestPoolSize(String threadPoolName) throws Exception {
            try{
            ArrayList<Integer> list = new ArrayList<Integer>();

            Iterator<ThreadPoolExecutor> iterator = tpExecutorMap.get(threadPoolName).iterator();

            while (iterator.hasNext()) {

                list.add(iterator.next().getLargestPoolSize());
            }

            return list;
            }catch (Exception ex) {
               logger.log(Level.FINE, "[Exception][TPExecutorFactory - TPE LargestPoolSize] [ThreadPoolName] " + threadPoolName, ex);
               throw ex;
            }
        }

        /**
         * <code>getPoolSize()</code> method is used to get the thread pool size.
         *
         * @param threadPoolName
         * @return ArrayList
         * @throws Exception
         */
        public static ArrayList<Integer> getPoolSize(String threadPoolName) throws Exception {
            try{
            ArrayList<Integer> list = new ArrayList<Integer>();

            Iterator<ThreadPoolExecutor> iterator = tpExecutorMap.get(threadPoolName).iterator();

            while (iterator.hasNext()) {

                list.add(iterator.next().getPoolSize());
            }

            return list;
            }catch (Exception ex) {
                logger.log(Level.FINE, "[Exception][TPExecutorFactory - TPE PoolSize] [ThreadPoolName] " + threadPoolName, ex);
                throw ex;
            }
        }

        /**
         * <code>getRemainingQueueCapacity()</code> method is used to get the remaining queue capacity.
         *
         * @param threadPoolName
         * @return ArrayList
         * @throws Exception
         */
        public static ArrayList<Integer> getRemainingQueueCapacity(String threadPoolName) throws Exception {
            try{
            ArrayList<Integer> list = new ArrayList<Integer>();

            Iterator<ThreadPoolExecutor> iterator = tpExecutorMap.get(threadPoolName).iterator();

            while (iterator.hasNext()) {

                // An unbounded queue reports Integer.MAX_VALUE here.
                list.add(iterator.next().getQueue().remainingCapacity());
            }

            return list;
            }catch (Exception ex) {
                logger.log(Level.FINE, "[Exception][TPExecutorFactory - TPE RemainingQueueCapacity] [ThreadPoolName] " + threadPoolName, ex);
                throw ex;
            }
        }

        /**
         * <code>getQueuedTaskCount()</code> method is used to get the queued task count.
         *
         * @param threadPoolName
         * @return ArrayList
         * @throws Exception
         */
        public static ArrayList<Long> getQueuedTaskCount(String threadPoolName) throws Exception {
            try{
            ArrayList<Long> list = new ArrayList<Long>();
            Iterator<ThreadPoolExecutor> iterator = tpExecutorMap.get(threadPoolName).iterator();

            while (iterator.hasNext()) {
                ThreadPoolExecutor executor = iterator.next();
                // This difference includes tasks currently running, not only those waiting. It can
                // therefore exceed getQueueSize for the same executor. Both counts are approximate
                // while tasks are running.
                list.add(executor.getTaskCount() -executor.getCompletedTaskCount());
            }

            return list;
            }catch (Exception ex) {
            logger.log(Level.FINE, "[Exception][TPExecutorFactory - TPE QueuedTaskCount] [ThreadPoolName] " + threadPoolName, ex);
                throw ex;
            }
        }

        /**
         * <code>getQueueSize()</code> method is used to get the size of the queue.
         *
         * @param threadPoolName
         * @return ArrayList
         * @throws Exception
         */
        public static ArrayList<Integer> getQueueSize(String threadPoolName) throws Exception {
            try{
            ArrayList<Integer> list = new ArrayList<Integer>();

            for(ThreadPoolExecutor executor : tpExecutorMap.get(threadPoolName)){
                list.add(executor.getQueue().size());
            }
            return list;
            }catch (Exception ex) {
                logger.log(Level.FINE, "[Exception][TPExecutorFactory - TPE QueueSize] [ThreadPoolName] " + threadPoolName, ex);
                throw ex;
            }
        }

        /**
         * <code>shutDown()</code> method is used to shutdown the thread pool.
         *
         * @param threadPoolName
         * @throws Exception
         */
        public static void shutDown(String threadPoolName) throws Exception {
            try {
                if (!tpExecutorMap.containsKey(threadPoolName)) {
                    throw new Exception("TPE Pool : " + threadPoolName + " not available");
                }
                ArrayList<ThreadPoolExecutor> list = tpExecutorMap.get(threadPoolName);
                Iterator<ThreadPoolExecutor> iterator = list.iterator();

                while (iterator.hasNext()) {
                    ThreadPoolExecutor executor = iterator.next();
                    // shutdown() lets queued and running tasks finish but refuses new ones. Each
                    // executor is also taken out of the shared list, so getTPExecutor no longer
                    // returns it.
                    executor.shutdown();
                    iterator.remove();
                }
                // The entry is dropped only when every executor was shut down and removed without
                // an exception.
                if (list.isEmpty()) {
                    tpExecutorMap.remove(threadPoolName);
                }
            } catch (Exception ex) {
                logger.log(Level.FINE, "[Exception][TPExecutorFactory - TPE ShutDown] [ThreadPoolName] " + threadPoolName, ex);
                throw ex;
            }
        }
}
