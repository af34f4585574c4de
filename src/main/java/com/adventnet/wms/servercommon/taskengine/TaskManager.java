/*
 * A static registry that builds one TaskEngine per entry in taskengine.conf and routes events to
 * them by the part of the operation before the first dot. delegate duplicates the event and queues
 * it on its engine. chain runs the event at once on the caller's thread. Both first check the
 * ignore table set through setIgnoreTasks. Per-operation counters are always kept, and per-product
 * counters are kept after enablePrdStats. Shutdown, restart, drain and stop calls are applied to
 * every engine in turn.
 */
package com.adventnet.wms.servercommon.taskengine;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.TraceLogConfManager;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class TaskManager
{
    private static Logger logger = Logger.getLogger(TaskManager.class.getName());
    private static Logger msgtracelogger = Logger.getLogger("msgtracelogger");
    private static String taskConfDir=ServerUtil.serverHome+File.separator+"conf"+File.separator+"taskengine"+File.separator ;
    /**
     * Filled only by initialize; every later method just reads it, so initialize must finish
     * before events arrive.
     */
    private static HashMap<String,TaskEngine> taskEngine = new HashMap<String,TaskEngine>();
    private static ConcurrentHashMap <String,AtomicLong> taskcounter = new ConcurrentHashMap<String,AtomicLong>(100, 0.75f, 16);
    /**
     * Stays null until enablePrdStats, which also sets the flag that guards all uses.
     */
    private static ConcurrentHashMap <String,Hashtable<String,AtomicLong>> prdtaskcounter = null;
    /**
     * -1 disables the slow-delegate log in delegate.
     */
    private static long timeout = -1 ;
    /**
     * Maps an engine prefix or a full operation to a Hashtable of disabled "prd" values; a null or
     * empty value disables every product.
     */
    private static Hashtable ignoretasks = new Hashtable();
    private static boolean prdstatsenabled = false;
    
    public static boolean initialize()
    {
        return initialize(-1);
    }
    
    /**
     * Each value is "bufSize,threads[,high[,low[,fifo]]]". For example, "500,8,2,1,true" builds a
     * fifo engine with buffer 500 and 8 workers, and "1000,4" builds a non-fifo engine with no
     * priority pools. A non-numeric field throws NumberFormatException, which is not caught here.
     */
    public static boolean initialize(long timelimit)
    {
        java.util.Properties tconf = ServerUtil.getProperties(taskConfDir+"taskengine.conf");
        java.util.Enumeration e = tconf.propertyNames();
        while(e.hasMoreElements())
        {
            String teName = (String) e.nextElement();
            String teParam = (String) tconf.get(teName);
            String[] teParams = teParam.split(",");
            boolean fifo = false;
            int bufSize = new Integer(teParams[0]);
            int mediumprioritythreads = new Integer(teParams[1]);
            int highprioritythreads = 0;
            int lowprioritythreads = 0;
            if(teParams.length > 2)
            {
                highprioritythreads = new Integer(teParams[2]);
                if(teParams.length > 3)
                {
                    lowprioritythreads = new Integer(teParams[3]);
                    if(teParams.length > 4)
                    {
                        fifo = Boolean.parseBoolean(teParams[4]);
                    }
                }
            }
            TaskEngine engine = new TaskEngine(teName,bufSize,mediumprioritythreads,highprioritythreads,lowprioritythreads,fifo);
            engine.start();
            taskEngine.put(teName,engine);
        }
        timeout = timelimit;
        logger.info("Task Manager intialized "+taskEngine);
        return true;
    }
    
    public static void delegate(WmsEvent event)
    {
        try
        {
            if(event==null)
            {
                return;
            }
            if(isDisabledEvent(event))
            {
                logger.fine("disabled event="+event);
                return;
            }
    
            long starttime = System.currentTimeMillis();
            printTrace(event,"delegate");
            if("route.sendchatmsg".equals(event.getOpr()) || "chat.sendmessage".equals(event.getOpr()))
            {
                logger.info("delegate event opr = "+event.getOpr()+"  event = "+event.getData("reqid"));
            }
            else{
                logger.fine("delegate event opr = "+event.getOpr()+"  event = "+event.getData("reqid"));
            }
            // The stamp marks when delegate began; dispatchers use this key to split queue wait
            // from execution time.
            event.putData("inqueuetime",""+starttime);
            // The engine receives a duplicate rather than the caller's object, marked with "d" in
            // its operation trail.
            event = event.duplicate();
            event.trackOpr("d");
            long duplicationtime = System.currentTimeMillis();
            hit(event.getOpr());
            ServerUtil.logExternal(event,"delegate","event_start");
            // An operation whose prefix names no engine causes a NullPointerException, which the
            // catch logs, and the event is dropped.
            taskEngine.get(event.getOpr().split("\\.")[0]).handle(event);
            long totaltime = System.currentTimeMillis();
            // Logs when either the whole call or the time after duplication reaches the limit; the
            // logged duplicationtime is duplication minus start.
            if(timeout != -1 && ((totaltime - starttime >= timeout) || (totaltime - duplicationtime >= timeout)))
            {
                logger.info("Timeout in taskmanager totaltime: "+(totaltime - starttime)+" duplicationtime: "+ (duplicationtime - starttime));
            }
            hit(event);
        }
        catch (Exception e)
        {
            logger.log(java.util.logging.Level.INFO,"Unable to delegate task event : "+event,e);
        }
    }
    
    /**
     * Returns the engine's chain result, or false for a null or disabled event, or when any
     * exception is thrown.
     */
    public static boolean chain(WmsEvent event)
    {
        try
        {
            if(event==null)
            {
                return false;
            }
            if(isDisabledEvent(event))
            {
                return false;
            }
            printTrace(event,"chain");
            event.trackOpr("c");
            ServerUtil.logExternal(event,"chain","event_start");
            logger.fine("chain event opr = "+event.getOpr()+"  event = "+event);
            return (taskEngine.get(event.getOpr().split("\\.")[0]).chain(event));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.info("Unable to chain task "+e.getMessage()+" event="+event);
            return false;
        }
    }
    
    /**
     * When tracing is on for this operation and routing key, logs the event and enables trace on
     * it for later stages.
     */
    public static void printTrace(WmsEvent event,String method)
    {
        if(TraceLogConfManager.isDebugEnabled(event.getOpr(),event.getRKey()))
        {
            msgtracelogger.info("TaskManager ["+method+"] ["+event.getOpr()+"] ["+event.getRKey()+"] [Event] "+event.toString());
            event.enableTrace();
        }        
    }
    
    public static void shutdown()
    {
        for(TaskEngine engine : taskEngine.values())
        {
            engine.shutdown();
        }
    }
    public static void restart()
    {
        for(TaskEngine engine : taskEngine.values())
        {
            engine.restart();
        }
    }
    
    public static ConcurrentHashMap getStats()
    {
        return taskcounter;
    }
    
    public static void resetStats()
    {
        taskcounter.clear();
    }
    
    /**
     * putIfAbsent followed by get lets concurrent first hits share one AtomicLong, so no count is
     * lost.
     */
    private static void hit(String taskName)
    {
        try
        {
            if(taskName == null)
                return;
            taskcounter.putIfAbsent(taskName,new AtomicLong());
            taskcounter.get(taskName).incrementAndGet();
        }
        catch(Exception exp)
        {
            logger.log(java.util.logging.Level.INFO,"Error in adding stats. taskName :"+ taskName, exp);
        }
    }

    public static void enablePrdStats()
    {
        prdstatsenabled = true;
        prdtaskcounter = new ConcurrentHashMap <String,Hashtable<String,AtomicLong>>();
    }

    public static ConcurrentHashMap<String,Hashtable<String,AtomicLong>> getPrdStats()
    {
        return prdtaskcounter;
    }
    
    public static void resetPrdStats()
    {
        prdtaskcounter = new ConcurrentHashMap <String,Hashtable<String,AtomicLong>>();
    }
    
    /**
     * Each event is counted under its own "prd" and again under "wms". addPrdTask skips a null
     * product, so "wms" still counts events that carry no product.
     */
    private static void hit(WmsEvent event)
    {
        if(!prdstatsenabled)
            return;
        String taskname = event.getOpr();
        if(taskname == null)
            return;
        String prd = event.getDataAsString("prd");
        addPrdTask(prd,taskname);
        addPrdTask("wms",taskname);
    }

    /**
     * When StatsConf enables task-engine stats, the count goes to StatsDB tagged with the engine
     * prefix, and the in-memory table is left unused.
     */
    private static void addPrdTask(String prd,String taskname)
    {
        if(prd == null)
            return;
        if(StatsConf.isTaskEngineStatsEnabled())
        {
            StatsDB.addData("tasks","old", prd, taskname, taskname.split("\\.")[0], 1);
            return;
        }
        Hashtable<String,AtomicLong> tcount = prdtaskcounter.get(prd);

        if(tcount == null)
        {
            tcount = new Hashtable<String,AtomicLong>();
            tcount.put(taskname, new AtomicLong());
            prdtaskcounter.put(prd,tcount);
        }

        AtomicLong al = tcount.get(taskname);

        if(al == null)
        {
            al = new AtomicLong();
            tcount.put(taskname,al);
        }

        al.incrementAndGet();
    }


    public static Hashtable getQueStats()
    {
        Hashtable details = new Hashtable();
        for(TaskEngine engine : taskEngine.values())
        {
            details.put(engine.getName(),engine.getStats());
        }
        return details; 
    }
    
    public static Hashtable<String,ArrayList<Hashtable<String,String>>> getWmsQStats()
    {
        Hashtable<String,ArrayList<Hashtable<String,String>>> details = new Hashtable<String,ArrayList<Hashtable<String,String>>>();
        for(TaskEngine engine : taskEngine.values())
        {
            details.put(engine.getName(),engine.getWmsQStats());
        }
        return details;      
    }
    
    public static void clearQueStats()
    {
        for(TaskEngine engine : taskEngine.values())
        {
            engine.clearStats();
        }
    }

    /**
     * The engine prefix is checked first; if it is listed, the full-operation entry is never
     * consulted. For example, {"chat": {}} disables every chat.* event, while {"chat.sendmessage":
     * {"crm": ...}} disables that operation only for events whose prd is "crm".
     */
    public static boolean isDisabledEvent(WmsEvent event)
    {
        if(ignoretasks != null && ignoretasks.size() != 0)
        {
            Hashtable disabledprds = null;
            if(ignoretasks.containsKey(event.getOpr().split("\\.")[0]))
            {
                disabledprds = (Hashtable)ignoretasks.get(event.getOpr().split("\\.")[0]);
                if(disabledprds == null || disabledprds.size() == 0)
                    return true;
            }
            else if(ignoretasks.containsKey(event.getOpr()))
            {
                disabledprds = (Hashtable)ignoretasks.get(event.getOpr());
                if(disabledprds == null || disabledprds.size() == 0)
                    return true;
            }
            if(event.getData("prd") != null && disabledprds != null && disabledprds.containsKey(event.getData("prd")))
                return true;
        }
        return false;
    }

    public static void setIgnoreTasks(Hashtable properties)
    {
        ignoretasks = properties;
    }
    
    /**
     * Sets drain before reopening the queues, so dispatchers send queued events to handleDrain.
     */
    public static void initiateDrain()
    {
        for(TaskEngine engine : taskEngine.values())
        {
            engine.setDrain(true);
            engine.restart();
        }
    }
    
    /**
     * An unknown engine name is silently ignored.
     */
    public static void stopEngine(String engineName)
    {
        TaskEngine engine = taskEngine.get(engineName);
        if(engine != null)
        {
            engine.stop();
        }
    }
    
    public static void stopAllEngines()
    {
        for(TaskEngine engine : taskEngine.values())
        {
            engine.stop();
        }
    }
    
    /**
     * Only clears the drain flag; queues stay as they are, and later events go to handle or
     * handleBounce again.
     */
    public static void stopDrain()
    {
        for(TaskEngine engine : taskEngine.values())
        {
            engine.setDrain(false);
        }
    }
}
