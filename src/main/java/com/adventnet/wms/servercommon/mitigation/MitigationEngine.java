/*
 * Blocks requests whose attribute values match regex rules assigned to this host, and reports each
 * rule's match count once a minute. initialise keeps only the filter rows whose applicableservers
 * regex matches the local IP. It groups their decoded rule maps by rulekey and enables mitigation
 * only when at least one rule survives, starting the reporter thread if it is not running. process
 * returns false at the first rule under a key whose every field regex matches, and counts that
 * rule id. process and MELogger share mitigationCounter under its own lock; each minute the thread
 * swaps the counts out, writes them to StatsDB and sends a QOSClient notification.
 */
package com.adventnet.wms.servercommon.mitigation;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.qos.QOSClient;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MitigationEngine
{
    private static final Logger LOGGER = Logger.getLogger(MitigationEngine.class.getName());

    private static String cluster;
    private static String localHostIP;

    private static MELogger meLogger = new MELogger();
    private static boolean isMigationEnabled = false;

    /**
     * Hit counts per rule id since the last flush. All reads and writes synchronize on this map,
     * because process and MELogger both change it.
     */
    private static Map<String, AtomicLong> mitigationCounter = new HashMap<String, AtomicLong>();
    /**
     * Maps a rulekey to a list of one-entry maps, one per kept filter row, each from a ruleid to
     * its map of field name to value regex.
     */
    private static Map<String,List<Map<String,Map<String,String>>>> rulesFilterCriteria = new HashMap<String, List<Map<String,Map<String,String>>>>();

    public static boolean initialise(List<Map<String,String>> filterCriteria)
    {
        try
        {
            // If this fails, cluster and localHostIP keep their earlier values, or stay null on
            // the first call, and a null IP keeps no rules.
            MitigationEngine.cluster =  DC.getCluster();
            MitigationEngine.localHostIP = InetAddress.getLocalHost().getHostAddress();
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while getting local host address. ",e);
        }
        try
        {
            // Clearing first makes each call replace the rule set rather than add to it.
            rulesFilterCriteria.clear();
            for(Map<String, String> rulesFilter : filterCriteria)
            {
                if(MitigationEngine.localHostIP != null && MitigationEngine.localHostIP.matches(rulesFilter.get("applicableservers")))
                {
                    Map<String,Map<String,String>> rulesCriteria = new HashMap<String,Map<String,String>>();
                    rulesCriteria.put(rulesFilter.get("ruleid"),(Map<String,String>) HttpDataWraper.getObject(rulesFilter.get("rule")));

                    if(rulesFilterCriteria.containsKey(rulesFilter.get("rulekey")))
                    {
                        rulesFilterCriteria.get(rulesFilter.get("rulekey")).add(rulesCriteria);
                    }else{
                        List<Map<String, Map<String,String>>> rulesCriteriaList = new ArrayList<Map<String, Map<String,String>>>();
                        rulesCriteriaList.add(rulesCriteria);
                        rulesFilterCriteria.put(rulesFilter.get("rulekey"), rulesCriteriaList);
                    }
                }
            }
            if(!rulesFilterCriteria.isEmpty())
            {
                isMigationEnabled = true;
                // A finished Thread cannot be restarted, so a fresh MELogger is created instead.
                if(!meLogger.isAlive())
                    (meLogger = new MELogger()).start();
            }else{
                isMigationEnabled = false;
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while initialising filter criteria.", e);
        }
        // Returns true even when errors were logged above.
        return true;
    }

    public static boolean process(String ruleKey,Map<String, String> ruleValue)
    {
        // True lets the request through; false means a rule matched.
        if(!isMigationEnabled){return true;}
        try
        {
            if(rulesFilterCriteria.containsKey(ruleKey))
            {
                for(Map<String,Map<String,String>> rulesFilterCriteriaMap : rulesFilterCriteria.get(ruleKey))
                {
                    for(Map.Entry<String,Map<String,String>> ruleEntry : rulesFilterCriteriaMap.entrySet())
                    { 
                        // The first matching rule wins, and later rules under the same key are
                        // neither checked nor counted.
                        if(isSubSet(ruleValue, ruleEntry.getValue()))
                        {
                            try
                            {
                                String ruleid = ruleEntry.getKey();

                                synchronized(mitigationCounter)
                                {
                                    // An existing counter is incremented; otherwise a new one
                                    // starts at 1, so three matches of one rule id within a minute
                                    // flush as 3.
                                    if(mitigationCounter.get(ruleid) != null){
                                        mitigationCounter.get(ruleid).incrementAndGet();
                                        return false;
                                    }

                                    AtomicLong count = new AtomicLong(1);
                                    mitigationCounter.put(ruleid,count );
                                    return false;
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while processing. ",e);
        }
        return true;
    }

    private static boolean isSubSet(Map<String, String> rule, Map<String, String> filterCriteria)
    {
        try
        {
            for(Map.Entry<String, String> filterEntry : filterCriteria.entrySet())
            {
                String filterKey = filterEntry.getKey();
                if(rule.containsKey(filterKey))
                {
                    String filterValue = filterEntry.getValue();
                    if(rule.get(filterKey).matches(filterValue)){
                        continue;
                    }else{
                        return false;
                    }
                }else{
                    return false;
                }
            }
            return true;
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while checking whether filter is subset of rule. ",e);
        }
        // After a logged exception, such as a malformed regex, the filter is reported as a subset.
        return true;
    }

    static class MELogger extends Thread{

        /**
         * Each constructor call replaces this shared static with an equal immutable one-entry map.
         */
        private static Map<String,String> notifyTabChange = new HashMap<String,String>();
        public MELogger(){
            super("MELogger/");
            notifyTabChange = Collections.singletonMap("notify", "security/appfirewall");
            notifyTabChange = Collections.unmodifiableMap(notifyTabChange);
        }
        @Override
        public void run(){
            try{
                while(isMigationEnabled)
                {
                    // Sleeping before each flush means the flag is checked only once a minute, so
                    // disabling can take up to a minute to stop the thread.
                    Thread.sleep(60000);
                    try{
                        Map<String, AtomicLong> snapshot;
                        synchronized(mitigationCounter)
                        {
                            // Copying and clearing under the lock sends matches made during the
                            // writes below into the next interval.
                            snapshot = new HashMap<String, AtomicLong>(mitigationCounter);
                            mitigationCounter.clear();
                        }
                        for(Map.Entry<String, AtomicLong> entry : snapshot.entrySet())
                        {
                            String ruleid = entry.getKey();
                            long count = entry.getValue().get();
                            // Writes one point per rule id, stamped with the current time and
                            // cluster.
                            StatsDB.addDataInstant(System.currentTimeMillis(), "mitigate", MitigationEngine.cluster, ruleid,count);
                        }
                        if(!snapshot.isEmpty())
                        {
                            // The notification is sent only for a minute in which at least one
                            // rule matched.
                            QOSClient.send(HttpDataWraper.getString(notifyTabChange));
                        }
                    }catch(Exception e){
                        LOGGER.log(Level.SEVERE, "NS--> Error while storing data in influx db. ",e);
                    }
                }
            }catch(Exception e){
                // An interrupt during sleep lands here and ends the thread.
                LOGGER.log(Level.SEVERE,"NS--> Error inside MELogger thread. ", e);
            }
        }
    }
}
