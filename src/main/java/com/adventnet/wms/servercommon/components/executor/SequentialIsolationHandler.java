/*
 * Runtime handler for isolating sequential task ids. When "opr" is present, it isolates or
 * deisolates comma-separated ids, returns thread status, or starts threads through
 * TaskExecutorService. The scope narrows from global to a task manager to a task engine depending
 * on which names are sent. When "opr" is absent, it builds a report of isolated ids per manager
 * and engine, split into auto-detected and manual, along with isolated-queue stats. Any exception
 * is logged, and whatever has been gathered so far is returned.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SequentialIsolationHandler extends WmsRuntime {
    
    private Logger logger = Logger.getLogger(SequentialIsolationHandler.class.getName());

    @Override
    public Hashtable getInfo(Hashtable prams) {
        Hashtable returnHash = new Hashtable();
        try {
            if(prams != null) {
                String opr = (String) prams.get("opr");
                if(opr != null) {
                    boolean result = false;
                    String tmName = (String) prams.get("taskmanager");
                    String teName = (String) prams.get("taskengine");
                    String id = (String) prams.get("id");
                    // For example, "a,b" gives ["a","b"]. Spaces are not trimmed, so "a, b" gives
                    // " b". A null id gives an empty array, which leaves iso and deiso with an
                    // empty result.
                    String[] seqid = id == null ? new String[0] : id.split(",");
                    switch (opr) {
                        case "iso":
                            for(String sid: seqid) {
                                // The engine name is used only when a manager name is also given.
                                // A taskengine sent without taskmanager falls through to the
                                // global isolate.
                                if(tmName != null) {
                                    if(teName != null) {
                                        result = TaskExecutorService.isolate(tmName, teName, sid);
                                    } else {
                                        result = TaskExecutorService.isolate(tmName, sid);
                                    }
                                } else {
                                    result = TaskExecutorService.isolate(sid);
                                }
                                // Each id gets its own key whose wording carries the outcome, so
                                // the value is always an empty string.
                                if (result) {
                                    returnHash.put(sid + " is isolated", "");
                                } else {
                                    returnHash.put(" unable to  isolate "+sid , "");
                                }
                            }    
                            break;
                        case "deiso":
                            for(String sid: seqid) {
                                if(tmName != null) {
                                    if(teName != null) {
                                        result = TaskExecutorService.deisolate(tmName, teName,sid);
                                    } else {
                                        result = TaskExecutorService.deisolate(tmName, sid);
                                    }
                                } else {
                                    result = TaskExecutorService.deisolate(sid);
                                }
                                if (result) {
                                    returnHash.put(sid + " is deisolated", "");
                                } else {
                                    returnHash.put(" unable to  deisolate " + sid, "");
                                }
                            }
                            break;
                        case "getthreads":
                            returnHash.put("Status",TaskExecutorService.getThreadStatus(tmName, teName));
                            break;
                        case "start":
                            // Unlike iso and deiso, start passes the raw id string without
                            // splitting it.
                            returnHash.put("Status", TaskExecutorService.startThreads(tmName, teName, id));
                            break;
                        default:
                            returnHash.put("invalid opr", "");
                            break;
                    }
                }else {
                    // Nested by manager, then engine, then "auto" or "manual", then sequential id,
                    // mapping to a counter.
                    HashMap<String, HashMap<String, HashMap<String, ConcurrentHashMap<String, AtomicLong>>>> map = TaskExecutorService.getIsolatedSeqIDs();
                    Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, String>>>> queueTable = TaskExecutorService.getSequentialIsolationQueueStats();
                    for(Map.Entry<String, HashMap<String, HashMap<String, ConcurrentHashMap<String, AtomicLong>>>> managerEntry : map.entrySet()) {
                        Hashtable managerTable = new Hashtable();
                        String tmName = managerEntry.getKey();
                        HashMap<String, HashMap<String, ConcurrentHashMap<String, AtomicLong>>> managerMap = managerEntry.getValue();
                        for(Map.Entry<String, HashMap<String, ConcurrentHashMap<String, AtomicLong>>> engineEntry: managerMap.entrySet()){
                            Hashtable seqIDTable = new Hashtable();
                            Hashtable autoTable = new Hashtable();
                            Hashtable manualTable = new Hashtable();
                            String teName = engineEntry.getKey();
                            // Both lists are dereferenced directly. If an engine lacks either key,
                            // the loop throws and the report stops in the outer catch.
                            ConcurrentHashMap<String, AtomicLong> isolatedList = engineEntry.getValue().get("auto");
                            ConcurrentHashMap<String, AtomicLong> manualIsolatedList = engineEntry.getValue().get("manual");
                            // Only the auto list is walked. An id that also appears in the manual
                            // list is shown under Manual with its counter minus one (a count of 5
                            // shows as 4). Any other id is shown under Auto Detected with its raw
                            // count.
                            for(Map.Entry<String, AtomicLong> isoEntry: isolatedList.entrySet()){
                                String seqID = isoEntry.getKey();
                                if(manualIsolatedList.containsKey(seqID)) {
                                    manualTable.put(seqID, isoEntry.getValue().get() - 1);
                                } else {
                                    autoTable.put(seqID, isoEntry.getValue().get());
                                }
                            }
                            // "None" stands in for an empty group so that both keys are always
                            // present.
                            if (!autoTable.isEmpty()) {
                                seqIDTable.put("Auto Detected", autoTable);
                            } else {
                                seqIDTable.put("Auto Detected", "None");
                            }
                            if (!manualTable.isEmpty()) {
                                seqIDTable.put("Manual", manualTable);
                            } else {
                                seqIDTable.put("Manual", "None");
                            }
                            Hashtable engineTable = new Hashtable();
                            engineTable.put("seqids", seqIDTable);
                            // The engine entry is added only when queue stats exist at all. With
                            // an empty stats table, managers are reported with empty tables. A
                            // stats table missing this manager throws in the next line.
                            if(!queueTable.isEmpty()) {
                                engineTable.put("isolatedQueueStats", queueTable.get(tmName).get(teName));
                                managerTable.put(teName,engineTable);
                            }
                        }
                        // Each manager is added even when none of its engines were added.
                        returnHash.put(tmName, managerTable);
                    }
                }
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE,"VS--> Exception in SequentialIsolationHandler command",e);
        }
        return returnHash;
    }
}
