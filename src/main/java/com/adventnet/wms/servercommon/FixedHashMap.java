package com.adventnet.wms.servercommon;

import java.util.LinkedHashMap;
import java.util.Map;

public class FixedHashMap<K,V> extends LinkedHashMap<K,V> {
    
    private int MAX_ENTRIES = 16;
    private long evictcnt=0;
    
    public FixedHashMap(int maxsize){
        // using correct initial capacity and loadfactor avoids re-size of LinkedHashMap
        super(maxsize+1,1.1f);
        
        MAX_ENTRIES = maxsize;
    }
    public FixedHashMap(int maxsize, float loadfactor, boolean accessorder){
        super(maxsize+1,loadfactor,accessorder);
        
        MAX_ENTRIES = maxsize;
    }

    public long getEvictCount(){
        return evictcnt;
    }

    public void clearEvictCount(){
        evictcnt=0;
    }
    
    protected boolean removeEldestEntry(Map.Entry entry){
        boolean status =  (size() > MAX_ENTRIES);

        if(status){
            evictcnt++;
            handleEvict(entry);
        }

        return status;
    }

    protected void handleEvict(Map.Entry entry){
        // overridden by sub-classes
    }
}
