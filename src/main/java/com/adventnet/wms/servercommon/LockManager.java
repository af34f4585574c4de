package com.adventnet.wms.servercommon;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * LockManager implements a global set/any semaphore. Or if the key set is of size 1, then it can be considered a 
 * named mutex.
 * <br><br>
 * Thread-Safe class.
 *
 */
public class LockManager{
    private ConcurrentHashMap<String, AtomicInteger> lmap= new ConcurrentHashMap<String, AtomicInteger>();
    private int max=0;

    public synchronized Object lock(String key){
        AtomicInteger lock =  lmap.get(key);
        if(lock==null) {
            lock = new AtomicInteger();
        }
        else {
            lock.incrementAndGet();
        }
        lmap.put(key, lock);
        max =  (lmap.size()>max)?lmap.size():max;
        return lock;
    }

    public synchronized void release(String key){
        AtomicInteger lock = lmap.get(key);
        if(lock!=null){
            if(lock.intValue()==0) { lmap.remove(key); }
            else { lock.decrementAndGet(); }
        }
    }

    public int getMax(){ return max; }
    public int size(){ return lmap.size(); }
}
