/*
 * Contract for a task manager that accepts events, reports counters and queue state, and can
 * drain, block, unblock or drop work. That work can be scoped by engine, task, rkey or prd. Most
 * control operations return a String result rather than throwing.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.WmsEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbsTaskManager {

    /**
     * The meaning of the boolean is left to implementations.
     */
    abstract public void delegate(WmsEvent event, boolean flag);

    abstract public boolean chain(WmsEvent event);

    abstract public void printTrace(WmsEvent event, String message);

    abstract public void shutdown();

    abstract public void stopAllEngines();

    abstract public void restart();

    /**
     * Counters are held as AtomicLong values in a concurrent map, so a caller holding the returned
     * map can read them while they change.
     */
    public abstract ConcurrentHashMap<String, AtomicLong> getStats();

    public abstract void resetStats();

    /**
     * enablePrdStats and disablePrdStats toggle collection of the per-prd counters returned by
     * getPrdStats and cleared by resetPrdStats.
     */
    public abstract void enablePrdStats();

    public abstract void disablePrdStats();

    /**
     * Outer key maps to a table of named counters.
     */
    public abstract ConcurrentHashMap<String, Hashtable<String, AtomicLong>> getPrdStats();

    public abstract void resetPrdStats();

    public abstract Hashtable<String, Hashtable<String, String>> getQueStats();

    public abstract Hashtable<String, ArrayList<Hashtable<String, String>>> getWmsQStats();

    public abstract void clearQueStats();

    public abstract boolean isDisabledEvent(WmsEvent event);

    public abstract void setIgnoreTasks(Hashtable ignoreTasks);

    /**
     * initiateDrain starts draining queued work and stopDrain ends it; they are meant to be used
     * as a pair.
     */
    public abstract void initiateDrain();

    public abstract void stopDrain();

    public abstract int getPoolSize();

    public abstract int getCurrentThreadCount();

    public abstract int getTotalQueueSize();

    public abstract int getActiveThreadCount();

    public abstract Hashtable<String, Object> getShutdownStatus();






    public abstract LinkedHashMap<String,Object> getStatus();

    public abstract LinkedHashMap<String,Object> getDetailedStatus();

    public abstract String getName();

    public abstract boolean isAREnabled();

    /**
     * Drains up to count items for the given engine and task; the boolean's meaning is set by the
     * implementation.
     */
    public abstract String drainQueue(String engine, String task, int count, boolean flag);

    public abstract String blockAllEngines();

    public abstract String blockEngine(String engine);

    public abstract String blockTask(String engine, String task);

    public abstract String dropTask(String engine, String task, int count);

    /**
     * The rkey and prd block and unblock overloads narrow in scope from engine plus task, to
     * engine only, to the bare key across everything.
     */
    public abstract String blockRkey(String engine, String task, String rkey);

    public abstract String blockRkey(String engine, String rkey);

    public abstract String blockRkey(String rkey);

    public abstract String blockPrd(String engine, String task, String prd);

    public abstract String blockPrd(String engine, String prd);

    public abstract String blockPrd(String prd);

    /**
     * Each unblock overload mirrors a block overload with the same parameters.
     */
    public abstract String unblockAllEngines();

    public abstract String unblockEngine(String engine);

    public abstract String unblockTask(String engine, String task);

    public abstract String unblockRkey(String engine, String task, String rkey);

    public abstract String unblockRkey(String engine, String rkey);

    public abstract String unblockRkey(String rkey);

    public abstract String unblockPrd(String engine, String task, String prd);

    public abstract String unblockPrd(String engine, String prd);

    public abstract String unblockPrd(String prd);

    /**
     * Reports what is currently blocked, grouped by an outer key.
     */
    public abstract HashMap<String, ConcurrentHashMap<String, Object>> getBlockedStatus();
}
