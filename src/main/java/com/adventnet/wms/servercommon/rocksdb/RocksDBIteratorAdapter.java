/*
 * Wraps a RocksDB iterator that is moved to the first entry on construction, handing out keys as
 * Strings and values as raw bytes.
 */
package com.adventnet.wms.servercommon.rocksdb;

import org.rocksdb.RocksIterator;

public class RocksDBIteratorAdapter {
    RocksIterator iterator;
    RocksDBIteratorAdapter(RocksIterator iterator)
    {
        this.iterator = iterator;
        this.iterator.seekToFirst();
    }
    
    public boolean isValid()
    {
        return iterator.isValid();
    }
    
    public void next()
    {
        iterator.next();
    }
    
    public String getKey()
    {
        
        return new String(iterator.key());
    }
    
    
    public byte[] getValue()
    {
        return iterator.value();
    }
    
    public void seek(String target)
    {
        // Target bytes use the platform default charset, the same one getKey decodes keys with.
        iterator.seek(target.getBytes());    
    }
    
    public void close()
    {
        iterator.close();
    }
}
