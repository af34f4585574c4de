/*
 * Wraps one Tokyo Cabinet B+ tree database handle and passes each key/value, iteration, size and
 * error call straight through to it, so a file must be opened before the other calls are useful.
 */
package com.adventnet.wms.servercommon.wdb.engine;

import tokyocabinet.BDB;

public class WmsDB extends AbstractDB 
{
    private BDB db;
    private int index = 0;

    public WmsDB() 
    {
        this.db = new BDB();
    }

    public WmsDB(int index) 
    {
        // Calls the no-argument constructor first so the BDB handle exists before the index is
        // stored.
        this();
        this.index = index;
    }

    public boolean open(String fname) 
    {
        // Opens the file for writing and creates it when it does not exist yet.
        return this.db.open(fname, BDB.OWRITER | BDB.OCREAT);
    }

    public boolean put(byte[] key, byte[] value) 
    {
        return this.db.put(key, value);
    }

    public byte[] get(byte[] key) 
    {
        return this.db.get(key);
    }

    public boolean out(byte[] key) 
    {
        return this.db.out(key);
    }

    public long rnum() 
    {
        return this.db.rnum();
    }

    public long fsiz() 
    {
        return this.db.fsiz();
    }

    public int ecode() 
    {
        return this.db.ecode();
    }

    public String errmsg() 
    {
        return this.db.errmsg();
    }

    public String errmsg(int ecode) 
    {
        return BDB.errmsg(ecode);
    }

    public boolean sync() 
    {
        return this.db.sync();
    }

    public boolean close() 
    {
        return this.db.close();
    }

    public boolean iterinit() 
    {
        return this.db.iterinit();
    }

    public String nextKeyString() 
    {
        // Advances the iterator reset by iterinit and returns the next key as a String, or null
        // once no keys remain.
        return this.db.iternext2();
    }

    public boolean optimize() 
    {
        return this.db.optimize();
    }

    public int getIndex() 
    {
        return this.index;
    }
}
