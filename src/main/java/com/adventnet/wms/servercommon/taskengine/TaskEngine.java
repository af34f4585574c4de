/*
 * Loads the task handlers listed in a per-engine properties file and runs incoming events on pools
 * of worker threads, each pulling from a TaskQueue that wraps a BufferedQueue. In fifo mode every
 * worker owns its own queue, and events are routed by a hash of their routing key, so events with
 * the same key always reach the same worker thread. Otherwise up to three shared queues (high,
 * normal and low priority) each feed their own pool. start must run before handle, chain or any
 * stats call, since it creates the queues. The dispatchers pick the task from the second
 * dot-separated part of the operation and call handleDrain, handleBounce or handle.
 */
package com.adventnet.wms.servercommon.taskengine;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.common.exception.WMSEventException;
import com.adventnet.wms.common.exception.WMSTaskNotFoundException;
import com.adventnet.wms.servercommon.BufferedQueue;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class TaskEngine
{
    private static Logger logger = Logger.getLogger(TaskEngine.class.getName());
    /**
     * Built once when the class loads; start reads "<engine name>.properties" from this directory
     * to map task names to class names.
     */
    private static String taskConfDir=ServerUtil.serverHome+File.separator+"conf"+File.separator+"taskengine"+File.separator ;
    private final String name;
    private final int inMemBufSize;
    private final int workerThreads;
    private final int lowPriorityWorkerThreads;
    private final int highPriorityWorkerThreads;
    private final boolean fifo;
    /**
     * Read by every dispatcher for each event; while true, each event goes to handleDrain instead
     * of handle or handleBounce.
     */
    private boolean drain;
    /**
     * Set by stop. handle and chain then drop events, and each dispatcher exits once its queue is
     * empty after finishing an event.
     */
    private boolean stopEngine = false;
    private static final int REQUEST_TYPE=121;
    private TaskQueue hpqueue;
    private TaskQueue queue;
    private TaskQueue lpqueue;
    /**
     * Used only in fifo mode and filled by start, with one queue per worker under keys 0 to
     * workerThreads-1, which is the range handle computes.
     */
    private ConcurrentHashMap <Integer,TaskQueue> queueMap;
    /**
     * Filled by start with one handler instance per task name. The dispatchers and chain look
     * tasks up here without locking, after start has finished writing.
     */
    private HashMap<String,WmsTask> taskMap = new java.util.HashMap<String,WmsTask>();
    
    /**
     * Leaves both priority pool sizes at zero, so in non-fifo mode every event goes to the single
     * normal queue.
     */
    public TaskEngine (String name,int bufSize,int threads,boolean fifo)
    {
        this.name=name;
        this.inMemBufSize=bufSize;
        this.workerThreads=threads;
        this.highPriorityWorkerThreads = 0;
        this.lowPriorityWorkerThreads = 0;
        this.fifo = fifo;
    }
    
    public TaskEngine (String name,int bufSize,int threads,int highprioritythreads,int lowprioritythreads,boolean fifo)
    {
        this.name=name;
        this.inMemBufSize=bufSize;
        this.workerThreads=threads;
        this.highPriorityWorkerThreads = highprioritythreads;
        this.lowPriorityWorkerThreads = lowprioritythreads;
        this.fifo = fifo;
    }
    
    public String getName()
    {
        return name;
    }
    
    /**
     * Loads the handlers first and then starts the dispatchers. A class that fails to load is only
     * logged, so later events for it fail with WMSTaskNotFoundException. The method always returns
     * true.
     */
    public boolean start()
    {
        java.util.Properties classMap = ServerUtil.getProperties(taskConfDir+name+".properties");
        java.util.Enumeration e = classMap.propertyNames();
        while(e.hasMoreElements())
        {
            String taskName = (String) e.nextElement();
            String taskClass = (String) classMap.get(taskName);
            try
            {
                // The class needs a public no-argument constructor and must implement WmsTask,
                // otherwise the exception is caught and the task is skipped.
                taskMap.put(taskName, (WmsTask) Class.forName(taskClass).newInstance());
            }
            catch(Exception exp)
            {
                logger.info("Unable to load task "+taskName+" engine="+name);
            }
        }

        if(this.fifo)
        {
            queueMap = new ConcurrentHashMap<Integer,TaskQueue>();
            // workerThreads must be positive here, because handle takes the routing hash modulo
            // workerThreads.
            for(int i=0;i<workerThreads;i++)
            {
                // The index in the queue name gives each worker's BufferedQueue its own on-disk
                // path.
                TaskQueue que = new TaskQueue(this.name+"-"+i);
                queueMap.put(i,que);
                new TaskDispatcher("TaskEngine-"+name,que,i).start();
            }
        }
        else
        {
            // A priority pool and its queue exist only when its thread count is positive; while
            // hpqueue or lpqueue is null, handle sends that priority to the normal queue.
            if(highPriorityWorkerThreads > 0)
            {
                hpqueue = new TaskQueue("h-"+this.name);
                for(int i=0;i<highPriorityWorkerThreads;i++)
                {
                    new TaskDispatcher("TaskEngine-h-"+name,hpqueue,i).start();
                }
            }
            if(lowPriorityWorkerThreads > 0)
            {
                lpqueue = new TaskQueue("l-"+this.name);
                for(int i=0;i<lowPriorityWorkerThreads;i++)
                {
                    new TaskDispatcher("TaskEngine-l-"+name,lpqueue,i).start();
                }
            }
            queue = new TaskQueue(this.name);
            for(int i=0;i<workerThreads;i++)
            {
                new TaskDispatcher("TaskEngine-"+name,queue,i).start();
            }
        }

        return true;
    }

    /**
     * Only closes the underlying buffered queues. Dispatcher threads are not signalled and
     * stopEngine is unchanged, so restart can reopen the same queues.
     */
    public void shutdown()
    {
        if(this.fifo)
        {
            for(TaskQueue que : queueMap.values())
            {
                if(que != null)
                {
                    que.close();
                }
            }
        }
        else
        {
            if(hpqueue != null)
            {
                hpqueue.close();
            }
            if(lpqueue != null)
            {
                lpqueue.close();
            }        
            // The normal queue is always created by start in non-fifo mode, so it is not
            // null-checked.
            queue.close();        
        }
    }
    
    /**
     * TaskManager.initiateDrain also calls this after setting drain, so the queues reopen with
     * dispatchers in drain mode.
     */
    public void restart()
    {
        if(fifo)
        {
            for(TaskQueue que : queueMap.values())
            {
                if(que != null)
                {
                    que.open();
                }
            }
        }
        else
        {
            if(hpqueue != null)
            {
                hpqueue.open();
            }
            if(lpqueue != null)
            {
                lpqueue.open();
            }         
            queue.open();        
        }
    }
    
    public void setDrain(boolean isdrain)
    {
        this.drain = isdrain;
    }
    
    /**
     * Does not close queues or wake blocked dispatchers; each dispatcher checks the flag only
     * after its current remove returns.
     */
    public void stop()
    {
        this.stopEngine = true;
    }
    
    public void handle(WmsEvent event)
    {
        if(this.stopEngine)
        {
            logger.info("TaskEngine has been stopped; Dropping event inside handle; "+event.getOpr());
            return ;
        }
        if(fifo)
        {
            // Events with a routing key share a queue. For example, a key hash of -7 with 4
            // workers gives -7 % 4 = -3, abs gives 3, so the event goes to queue 3. Events without
            // a key are spread by the event's own hashCode.
            int code = event.getRKey() != null ? event.getRKey().hashCode() : event.hashCode();
            queueMap.get(Math.abs(code % workerThreads)).add(event);
        }
        else
        {
            // priority 1 is high, -1 is low
            if(event.getTaskPriority() == 1 && hpqueue != null)
            {
                hpqueue.add(event);
            }
            else if(event.getTaskPriority() == -1 && lpqueue != null)
            {
                lpqueue.add(event);
            }
            else
            {
                // Any priority other than 1 or -1, or a priority whose pool was not configured,
                // lands here.
                queue.add(event);
            }     
        }

    }
    
    /**
     * Runs the task synchronously on the caller's thread and bypasses the queues. It returns true
     * only when task.handle completes. It returns false when the engine is stopped, the event is
     * bounced, or any exception occurs, including an unknown task.
     */
    public boolean chain(WmsEvent event)
    {
        if(this.stopEngine)
        {
            logger.info("TaskEngine has been stopped; Dropping event inside chain; "+event.getOpr());
            return false;
        }
        try
        {
            if(event.getOpr() == null)
            {
                throw new WMSEventException("Operation Not Defined");
            }
            // The task name is the part after the first dot: "chat.sendmessage" gives
            // "sendmessage". An operation with no dot throws ArrayIndexOutOfBoundsException, which
            // the catch turns into false.
            WmsTask task = taskMap.get(event.getOpr().split("\\.")[1]);
            if(task == null)
            {
                throw new WMSTaskNotFoundException("Task "+event.getOpr()+" not found");
            }
            // A bounced event is rejected only after the task lookup succeeds, so an unknown task
            // is reported even for bounced events.
            if(event.isBounced())
            {
                return false;
            }
            event.putData("inqueuetime", ""+System.currentTimeMillis());
            task.handle(event);
            return true;
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
            logger.info("Unable to chain task : "+exp.getMessage()+" : "+event);
            return false;
        }
    }
    
    /**
     * Sums the string counters of every queue into one table. overflow is true when the total size
     * exceeds workerThreads*inMemBufSize; with 4 workers and a buffer of 100, a size of 401 gives
     * "true".
     */
    public Hashtable getStats()
    {
        if(fifo)
        {
            int in=0,out=0,size=0,waiting = 0;
            for(TaskQueue que : queueMap.values())
            {
                if(que != null)
                {
                    Hashtable stats = que.getStats();
                    // BufferedQueue reports counters as Strings; a missing key makes the String
                    // null and parseInt throws NumberFormatException.
                    in+=Integer.parseInt((String)stats.get("in"));
                    out+=Integer.parseInt((String)stats.get("out"));
                    size+=Integer.parseInt((String)stats.get("size"));
                    waiting+=Integer.parseInt((String)stats.get("waitingthreads"));
                }                
            }
            boolean overflow = size > (workerThreads*inMemBufSize);
            Hashtable returnhash=new Hashtable();
            returnhash.put("in",""+in);
            returnhash.put("out",""+out);
            returnhash.put("size",""+size);
            returnhash.put("overflow",""+overflow);
            returnhash.put("waitingthreads",""+waiting);
            returnhash.put("totalthreads",""+workerThreads);
            return returnhash;
        }
        else
        {
            Hashtable stats = queue.getStats();
            int in=Integer.parseInt((String)stats.get("in"));
            int out=Integer.parseInt((String)stats.get("out"));
            int size=Integer.parseInt((String)stats.get("size"));
            int waiting = Integer.parseInt((String)stats.get("waitingthreads"));
            if(hpqueue != null)
            {
                stats = hpqueue.getStats();
                in+=Integer.parseInt((String)stats.get("in"));
                out+=Integer.parseInt((String)stats.get("out"));
                size+=Integer.parseInt((String)stats.get("size"));
                waiting += Integer.parseInt((String)stats.get("waitingthreads"));
            }
            if(lpqueue != null)
            {
                stats = lpqueue.getStats();
                in+=Integer.parseInt((String)stats.get("in"));
                out+=Integer.parseInt((String)stats.get("out"));
                size+=Integer.parseInt((String)stats.get("size"));
                waiting += Integer.parseInt((String)stats.get("waitingthreads"));
            }            
            
            // The threshold counts only the normal worker threads, while size also includes the
            // priority queues.
            boolean overflow = size > (workerThreads*inMemBufSize);
            Hashtable returnhash=new Hashtable();
            returnhash.put("in",""+in);
            returnhash.put("out",""+out);
            returnhash.put("size",""+size);
            returnhash.put("overflow",""+overflow);
            returnhash.put("waitingthreads",""+waiting);
            returnhash.put("totalthreads",""+workerThreads);
            return returnhash;
        }
    }
    
    /**
     * In fifo mode it returns one aggregated table named "fifo-<name>". Otherwise it returns the
     * raw table of each existing queue, in the order normal, high, low.
     */
    public ArrayList<Hashtable<String,String>> getWmsQStats()
    {
        ArrayList<Hashtable<String,String>> qstats = new ArrayList<Hashtable<String,String>>();
        if(fifo)
        {
            long in=0,out=0,size=0,createdfiles=0,proccesdfiles=0,savetofiletime=0,loadfromfiletime=0,remainingfiles=0;
            for(TaskQueue que : queueMap.values())
            {
                if(que != null)
                {
                    Hashtable<String, String> stats = que.getWmsQStats();
                    // The ""+ concatenation turns a missing value into the text "null", which
                    // parseLong rejects with NumberFormatException.
                    in+=Long.parseLong(""+stats.get("in"));
                    out+=Long.parseLong(""+stats.get("out"));
                    size+=Long.parseLong(""+stats.get("size"));
                    createdfiles+=Long.parseLong(""+stats.get("createdfiles"));
                    proccesdfiles+=Long.parseLong(""+stats.get("proccesdfiles"));
                    savetofiletime+=Long.parseLong(""+stats.get("savetofiletime"));
                    loadfromfiletime+=Long.parseLong(""+stats.get("loadfromfiletime"));
                    remainingfiles+=Long.parseLong(""+stats.get("remainingfiles"));
                }
            }
            boolean overflow = size > (workerThreads*inMemBufSize);
            Hashtable<String,String> returnhash=new Hashtable<String, String>();
            returnhash.put("in",""+in);
            returnhash.put("out",""+out);
            returnhash.put("size",""+size);
            returnhash.put("bqname","fifo-"+this.name);
            returnhash.put("overflow",""+overflow);
            returnhash.put("createdfiles",""+createdfiles);
            returnhash.put("proccesdfiles",""+proccesdfiles);
            returnhash.put("savetofiletime",""+savetofiletime);
            returnhash.put("loadfromfiletime",""+loadfromfiletime);
            returnhash.put("remainingfiles",""+remainingfiles);    
            qstats.add(returnhash);
        }
        else
        {
            if(queue != null)
                qstats.add(queue.getWmsQStats());
            if(hpqueue != null)
                qstats.add(hpqueue.getWmsQStats());
            if(lpqueue != null)
                qstats.add(lpqueue.getWmsQStats());            
        }           
        return qstats;
    }
    
    /**
     * Resets the BufferedQueue counters only. waitingThreads is a live count kept by TaskQueue, so
     * it is not affected.
     */
    public void clearStats()
    {
        if(fifo)
        {
            for(TaskQueue que : queueMap.values())
            {
                if(que != null)
                {
                    que.clearStats();
                }
            }
        }
        else
        {
            if(hpqueue != null)
                hpqueue.clearStats();
            if(lpqueue != null)
                lpqueue.clearStats();
            queue.clearStats();
        }
    }
    
    
    
    /**
     * Worker thread that blocks on one queue and runs each event's task, recording timing to
     * StatsDB. Exceptions are caught per event, so a failing event never ends the loop.
     */
    class TaskDispatcher extends Thread
    {
        private TaskQueue queue;
        private int index;
        private String enginename;
        private String enginenameforstats;
        public TaskDispatcher(String enginename,TaskQueue queue,int index)
        {
            super(enginename+"-"+index);
            this.enginename=enginename;
            this.queue=queue;
            this.index = index;
            // Strips the "TaskEngine-" prefix given by start; "TaskEngine-h-chat" becomes
            // "h-chat", which is used as the StatsDB tag.
            this.enginenameforstats=enginename.split("TaskEngine-")[1];
        }
        public void run()
        {
            boolean dispatchTask = true;
            while (dispatchTask)
            {
                WmsEvent event = null;
                try
                {
                    // remove can return after a wake-up without an item, so a null result just
                    // restarts the loop.
                    event=(WmsEvent)queue.remove();
                    if(event == null)
                    {
                        continue;
                    }
                    if("route.sendchatmsg".equals(event.getOpr()) || "chat.sendmessage".equals(event.getOpr()))
                    {
                        logger.info("Started event processing from queue. Opr : " + event.getOpr() + " reqid " + event.getData("reqid"));
                    }
                    // Renames the thread to operation-reqid-bounced-index for diagnostics; the
                    // name is not restored afterwards.
                    Thread.currentThread().setName(event.getOpr()+"-"+event.getDataAsString("reqid")+"-"+event.isBounced()+"-"+index);
                    // Stays -1 when the event was never stamped; otherwise it holds the time
                    // delegate or chain stamped the event.
                    long inqtime = -1;
                    if(event.getData("inqueuetime") != null)
                    {
                        inqtime = Long.parseLong((String)event.getData("inqueuetime"));
                    }
                    if(event.getOpr() == null)
                    {
                        throw new WMSEventException("Operation Not Defined");
                    }
                    WmsTask task = (WmsTask) taskMap.get(event.getOpr().split("\\.")[1]);
                    if(task == null)
                    {
                        throw new WMSTaskNotFoundException("Task "+event.getOpr()+" not found");
                    }
                    long stime = System.currentTimeMillis();
                    // Drain mode takes precedence over bounce handling.
                    if(drain)
                    {
                        task.handleDrain(event);
                    }
                    else
                    {
                        if(event.isBounced())
                        {
                            task.handleBounce(event.getBounceDetails(),event);
                        }
                        else
                        {
                            task.handle(event);
                        }
                    }               
                    long currenttime = System.currentTimeMillis();
                    long executiontime = currenttime - stime;
                    // Records queue wait separately from execution time. If inqueuetime is 1000,
                    // the task starts at 1040 and ends at 1100, execution is 60 and wait is
                    // (1100-1000)-60 = 40.
                    StatsDB.addData("taskenginetime", "old", enginenameforstats, event.getOpr(), 1, (currenttime - inqtime) - executiontime , executiontime);
                    ServerUtil.logExternal(event,"delegate","event_end");
                    if("route.sendchatmsg".equals(event.getOpr()) || "chat.sendmessage".equals(event.getOpr()))
                    {
                        logger.info("Event processed from queue. Opr : " + event.getOpr() + " reqid " + event.getData("reqid"));
                    }
                }
                catch (Exception exp)
                {
                    // Logs and reports the failure, including a missing operation or an unknown
                    // task, and then the loop goes on to the stop check.
                    logger.log(java.util.logging.Level.INFO,"Error in task evt: "+event,exp);
                    exp.printStackTrace();
                    ServerUtil.logExternal(event,"delegate","event_error:"+exp.getMessage());
                }
                // A stopped dispatcher keeps processing until its queue is empty, so queued events
                // are still handled after stop.
                if(stopEngine && this.queue.isEmpty())
                {
                    dispatchTask = false;
                }
            }
        }
    }
    
    /**
     * Monitor-guarded wrapper over a BufferedQueue stored under dataHome/bqueue/<name>_tmp, with
     * an in-memory capacity of inMemBufSize.
     */
    class TaskQueue
    {
        private BufferedQueue bq;
        private int waitingThreads = 0;
        public TaskQueue(String name)
        {
            bq = new BufferedQueue(ServerUtil.dataHome+"bqueue"+File.separator+name+"_tmp",name,inMemBufSize);
        }
        
        public synchronized void add(Object obj)
        {
            bq.add(obj);
            // Wakes one waiting dispatcher for each added item.
            notify();
        }
        
        public synchronized Object remove()
        {
            // Waits once rather than in a loop, so after an interrupt or spurious wake-up bq.get
            // runs anyway; the dispatcher must tolerate a null result.
            if(bq.isEmpty())
            {
                try
                {
                    waitingThreads++;
                    wait();
                }
                catch(InterruptedException e)
                {
                    // Clears the interrupt flag so the dispatcher continues instead of seeing a
                    // pending interrupt later.
                    Thread.interrupted();
                }
                waitingThreads--;
            }
            Object obj=bq.get();
            return obj;
        }
        
        public synchronized int size()
        {
            return bq.size();
        }
        
        public synchronized boolean isEmpty()
        {
            return bq.isEmpty();
        }
        
        /**
         * Not synchronized, so waitingThreads is read without the lock and is only a snapshot.
         */
        public Hashtable getStats()
        {
            Hashtable stats = bq.getStats();
            stats.put("waitingthreads",""+waitingThreads);
            return stats;
        }
        
        public Hashtable<String,String> getWmsQStats()
        {
            return bq.getWmsQStats();
        }
        
        public void clearStats()
        {
            bq.clearStats();
        }
        
        public synchronized void close()
        {
            bq.close();
        }
        
        public synchronized void open()
        {
            bq.open();
        }
    }
    
    public String toString()
    {
        return "Task Engine : "+this.name+" - "+inMemBufSize+" - "+workerThreads;
    }
}
