package com.adventnet.wms.servercommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

/**
 * Tracks keys and reports those whose first touch is older than the start delay.
 * Touch and remove requests are applied by a queue thread; a tracker thread
 * collects the expired keys and passes them to handleExpired().
 */
public abstract class ConstantTimeOutListener extends Thread{
    private static Logger logger = Logger.getLogger(ConstantTimeOutListener.class.getName());

    private final Integer put= new Integer(1);
    private final Integer remove = new Integer(2);
    private LinkedBlockingQueue<HashMap> queue= new LinkedBlockingQueue<HashMap>();
    private LinkedHashMap lru = new LinkedHashMap(100, 0.75f, true);  /* LRU Settings */

    private Tracker tracker;

    protected ConstantTimeOutListener(String thdName, long interval, long startdelay){
        super("ConstantTimeOutListener/"+thdName+"-queue");
        start();

        tracker= new Tracker(thdName+"-tracker", interval, startdelay);
        tracker.start();
    }

    protected ConstantTimeOutListener(String thdName, long interval){
        this(thdName, interval, interval);
    }

    public abstract void handleExpired(ArrayList expired);

    public void touch(String key){
        try{
            HashMap entry = new HashMap();
            entry.put("obj",key);
            entry.put("opr", put);
            queue.put(entry);
        }catch(Exception e){
            logger.warning("Error queueing in TimeOutListener - touch");
        }
    }

    public void remove(String key){
        try{
            HashMap entry = new HashMap();
            entry.put("obj",key);
            entry.put("opr", remove);
            queue.put(entry);
        }catch(Exception e){
            logger.warning("Error queueing in TimeOutListener - remove");
        }
    }

    public void run(){
        while(true){
            try{
                HashMap entry = queue.take();
                synchronized(lru){
                    if(((Integer)entry.get("opr")).equals(put)){
                        if(lru.containsKey(entry.get("obj")) == false ){
                            lru.put(entry.get("obj"), System.currentTimeMillis());
                        }
                    }else{
                        lru.remove(entry.get("obj"));
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    class Tracker extends Thread {
        private long interval=0, startdelay=0;
        public Tracker(String thdName, long interval, long startdelay){
            super(thdName);
            this.interval=interval;
            this.startdelay=startdelay;
        }

        public void run() {
            try{
                sleep(startdelay);
            }catch(Exception e){}

            while(true){
                try{
                    ArrayList expList = new ArrayList();
                    synchronized(lru){
                        Iterator it = lru.entrySet().iterator();
                        while(it.hasNext()){
                            Map.Entry entry = (Map.Entry) it.next();
                            try{
                                if(System.currentTimeMillis()-(Long)entry.getValue() >= startdelay){
                                    expList.add(entry.getKey());
                                    it.remove();
                                }else{
                                    break;
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }

                    if(expList.size()>0){
                        handleExpired(expList);
                    }
                    sleep(interval);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }
}
