/*
 * Keeps a static registry of named DeferredEngine instances that all share one DeferredDispatcher.
 * initialise builds and starts one engine per entry in deferredengine.conf and then starts the
 * dispatcher. startEngine registers more engines later, add routes events by engine name, and the
 * setters retune running engines. drain switches every engine into drain mode and polls engine and
 * dispatcher queue sizes until they are empty or a poll limit passes. stop asks each engine to
 * stop, waits on a condition that stopCompleted signals once every engine has reported back, and
 * then stops the dispatcher.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.ServerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeferredExecutorService {

    private static Logger logger = Logger.getLogger(DeferredExecutorService.class.getName());
    /**
     * Set to a millisecond timestamp by each initialise and used only in log messages.
     */
    private static String version = "";
    private static DeferredDispatcher dispatcher;
    private static boolean isInitialized = false;
    /**
     * Number of engines that have not yet reported through stopCompleted during stop; stop sets it
     * and stopCompleted counts it down.
     */
    private static AtomicLong engineForShutdown = new AtomicLong();
    private static HashMap<String, DeferredEngine> deferredEngineMap = new HashMap<String, DeferredEngine>();
    private static String desConfDir = ServerUtil.serverHome + File.separator + "conf" + File.separator + "des" + File.separator;

    protected final static long MAX_AR_PREPARE_TIME = 10000;
    protected final static long MAX_AR_PERFORM_TIME = 1000;
    /**
     * stop holds this lock while stopping engines and waiting, and stopCompleted takes it to
     * signal, so a callback from another thread cannot signal before stop is waiting.
     */
    private static ReentrantLock shutDownLock = new ReentrantLock();
    private static Condition shutDownCompleted = shutDownLock.newCondition();
    protected static final String DES_THREAD_PREFIX = "DES/";

    /**
     * Returns false if already initialised or if any entry fails; engines started before a failing
     * entry stay in deferredEngineMap while isInitialized stays false.
     */
    public static boolean initialise() {
        if(isInitialized) {
            logger.info("DeferredExecutorService is already initialized version : "+ version);
            return false;
        }
        try {
            version = Long.toString(System.currentTimeMillis());
            dispatcher = new DeferredDispatcher();
            Properties tconf = ServerUtil.getProperties(desConfDir + "deferredengine.conf");
            // Each key is an engine name and each value is
            // deferredTime,interval,maxLimit,tmName,opr with three optional fields after it; a
            // missing or non-numeric required field throws into the outer catch.
            for (String deName : tconf.stringPropertyNames()) {
                String value = tconf.getProperty(deName);

                long deferredTime = 0;
                deferredTime = Long.parseLong(value.split(",")[0]);

                long interval = 0;
                interval = Long.parseLong(value.split(",")[1]);

                int maxLimit = 0;
                maxLimit = Integer.parseInt(value.split(",")[2]);

                String tmName = value.split(",")[3];

                String opr = value.split(",")[4];

                // A missing or non-numeric sixth field falls back to 100, so "5000,1000,50,tm,op"
                // gives a buffer size of 100.
                int inMemBufSize = 0;
                try{
                    inMemBufSize = Integer.parseInt(value.split(",")[5]);
                }
                catch(Exception ex){
                    inMemBufSize = 100;
                }

                boolean isAREnabled;
                // parseBoolean does not throw on bad text, so the default of true applies only
                // when the field is absent; any text other than "true" in any case gives false.
                try{
                    isAREnabled = Boolean.parseBoolean(value.split(",")[6]);
                }
                catch(Exception ex){
                    isAREnabled = true;
                }

                boolean actAsSingleton;
                try{
                    actAsSingleton = Boolean.parseBoolean(value.split(",")[7]);
                }
                catch(Exception ex){
                    actAsSingleton = false;
                }
                
                // Property keys are already unique, so this only triggers for a name that an
                // earlier startEngine or partial initialise left in the map.
                if(deferredEngineMap.containsKey(deName)) {
                    throw new Exception("Differed Engine Name already exists");
                }

                DeferredEngine engine = new DeferredEngine(deName, deferredTime, interval, maxLimit, tmName, opr, inMemBufSize, isAREnabled, actAsSingleton);
                engine.setDispatcher(dispatcher);
                engine.start();
                deferredEngineMap.put(deName, engine);
            }
            
            // The dispatcher starts only after every engine is built, and each engine then
            // receives it again through setDispatcher.
            dispatcher.start();
            for(String deName: deferredEngineMap.keySet()){
            	deferredEngineMap.get(deName).setDispatcher(dispatcher);
            }
            
            logger.info("DeferredExecutorService is initialized version : "+version);
            isInitialized = true;
            return true;
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "VS--> Error while initialising DeferredExecutorService. ", e);
            return false;
        }
    }

    /**
     * Passes whatever dispatcher initialise created and always sets actAsSingleton to false; a
     * name that is already registered returns false and changes nothing.
     */
    public static boolean startEngine(String deName, long deferredTime, long interval, int maxLimit, String tmName, String opr, int inMemBufSize, boolean isAREnabled) {
        if(deferredEngineMap.containsKey(deName)) {
            logger.info("DeferredExecutorService is already initialized version : "+ version);
            return false;
        }
        try {
            DeferredEngine engine = new DeferredEngine(deName, deferredTime, interval, maxLimit, tmName, opr, inMemBufSize, isAREnabled, false);
            engine.setDispatcher(dispatcher);
            engine.start();
            deferredEngineMap.put(deName, engine);
            logger.info("DeferredExecutorService new engine started deName : "+deName+ " version : "+version);
            return true;
        }
        catch(Exception e) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("VS--> Error while initialising DeferredExecutorService. deName : ").append(deName).append(" version : ").append(version);
            logger.log(Level.SEVERE, buffer.toString(), e);
            return false;
        }
    }

    /**
     * needsDuplication is passed straight to the engine; an unregistered name throws instead of
     * dropping the event.
     */
    public static void add(String deName, WmsEvent event, boolean needsDuplication)  throws Exception {
        if(deferredEngineMap.containsKey(deName))
            deferredEngineMap.get(deName).add(event, needsDuplication);
        else
            throw new Exception("Invalid Deferred Engine Name");
    }

    /**
     * Zero or negative times are rejected before the lookup, and the outcome is reported as a
     * status string, not an exception.
     */
    protected static String setDeferredTime(String deName, long time) {
        if(time <= 0)
            return "invalid time";
        if(deferredEngineMap.containsKey(deName)) {
            deferredEngineMap.get(deName).setDeferredTime(time);
            return "Deferred Time is changed";
        }

        return "invalid engine name";
    }

    public static String setIntervalTime(String deName, long time) {
        if(time <= 0)
            return "invalid time";
        if(deferredEngineMap.containsKey(deName)) {
            deferredEngineMap.get(deName).setInterval(time);
            return "Interval Time is changed";
        }
        return "invalid engine name";
    }

    /**
     * Polls at most 6001 times with a 100 ms sleep each, so the drain gives up after roughly ten
     * minutes and returns false.
     */
    public static boolean drain() {
        long counter = 0;
        logger.info("DES_SD --> DeferredExecutorService Drain Started");

        for(String deName: deferredEngineMap.keySet()){
            deferredEngineMap.get(deName).startDrain();
        }

        while(counter++ <= 6000){
            int totalSize = 0;
            for(String deName: deferredEngineMap.keySet()){
                int size = deferredEngineMap.get(deName).getQueueSize();
                if(size > 0){
                    // Per-engine pending counts are logged on every 50th poll, about every five
                    // seconds.
                    if(counter % 50 == 0) {
                        logger.info("DES_SD --> Drain Manager name = "+ deName +" pending count = "+size);
                    }
                    totalSize += size;
                }
            }
            
            totalSize += dispatcher.getQueueSize();
            // When the totals reach zero, the queues are counted again after 50 ms so that a brief
            // empty moment does not end the drain.
            if(totalSize <= 0) {
                try{
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    logger.fine("DES_SD --> InterruptedException in drain");
                }
                totalSize = 0;
                for(String engine: deferredEngineMap.keySet()){
                    int size = deferredEngineMap.get(engine).getQueueSize();
                    if(size > 0){
                        logger.info("DES_SD --> Drain Manager name = "+ engine +" pending count = "+size);
                        totalSize += size;
                    }
                }
                totalSize += dispatcher.getQueueSize();
                if(totalSize == 0) {
                    break;
                }
            }
            logger.info("DES_SD --> Drain Total pending count = "+totalSize + " dispatcher size = "+dispatcher.getQueueSize());
            try{
                Thread.sleep(100);
            } catch (InterruptedException e) {
                logger.fine("DES_SD --> InterruptedException in drain");
            }
        }

        // Drain mode is turned off on every engine whether the drain emptied the queues or timed
        // out.
        for(String deName: deferredEngineMap.keySet()){
            deferredEngineMap.get(deName).stopDrain();
        }
        if(counter > 6000){
            logger.info("DES_SD --> DeferredExecutorService Drain failed");
            return false;
        }
        logger.info("DES_SD --> DeferredExecutorService Drain Completed");
        return true;

    }

  
    /**
     * The counter is set before any engine stops. If stopCompleted runs on this thread, the
     * reentrant lock lets it through and the get() check below sees zero. If it runs on another
     * thread, it blocks until await releases the lock.
     */
    public static boolean stop() {
        boolean result = false;
        if(isInitialized){
            try {
            	shutDownLock.lock();
            	engineForShutdown.set(deferredEngineMap.size());
            	// Iterates over a copy because stopCompleted removes entries from
            	// deferredEngineMap while engines stop.
            	for(DeferredEngine engine: new ArrayList<DeferredEngine>(deferredEngineMap.values())){
                    engine.stop();
                }
                // Waits at most 10 s for the signal; the dispatcher is stopped only if all engines
                // reported in time.
                result = engineForShutdown.get() <= 0 || shutDownCompleted.await(10000, TimeUnit.MILLISECONDS);
                if(result) {
                    result = dispatcher.stop();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "VS_ERR --> DES Exception while shutdown", e);
            } finally {
                shutDownLock.unlock();
            }
            // Cleared even after a timeout or exception, which lets shutDown act on engines that
            // never reported.
            isInitialized = false;
            return result;
        }
        else{
            logger.info("VS --> DES is not initialized");
            return result;
        }
    }

   
    /**
     * Acts only after stop has cleared isInitialized, and shuts down the engines still in the map,
     * which are the ones that never called stopCompleted.
     */
    public static void shutDown() {
        if(!isInitialized) {
            for(String deName: deferredEngineMap.keySet()){
                deferredEngineMap.get(deName).shutdown();
            }
            logger.info("VS --> DES shutdown completed");
        }
    }

    /**
     * Must be called once per registered name; an unknown name makes remove return null and the
     * shutdown call throw.
     */
    protected static void stopCompleted(String engineName){
        deferredEngineMap.remove(engineName).shutdown();
        if(engineForShutdown.decrementAndGet() <= 0){
            try {
            	shutDownLock.lock();
                shutDownCompleted.signal();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "VS_ERR --> Exception while DES shutdown", e);
            } finally {
                shutDownLock.unlock();
            }
            logger.info("VS --> DES stopAllEngines completed");
        }
    }
}
