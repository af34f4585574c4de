/*
 * Declares the key/value store contract the manager drives: byte-array put, get and remove, record
 * and size counts, error codes and messages, sync, close, and key iteration through iterinit then
 * nextKeyString.
 */
package com.adventnet.wms.servercommon.wdb.engine;

public abstract class AbstractDB {
    public abstract boolean open(String path);
    public abstract boolean put(byte[] key, byte[] value);
    public abstract byte[] get(byte[] key);
    public abstract boolean out(byte[] key);

    public abstract long rnum();
    public abstract long fsiz();

    public abstract int ecode();
    public abstract String errmsg();
    public abstract String errmsg(int ecode);

    public abstract boolean sync();
    public abstract boolean close();
    public abstract boolean iterinit();
    public abstract boolean optimize();
    public abstract String nextKeyString();
}
