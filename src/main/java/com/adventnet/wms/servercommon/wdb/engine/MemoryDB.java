/*
 * Keeps records in a concurrent map on the heap, keyed by the key bytes decoded with the platform
 * charset, and writes nothing to the path given to open. WDBManager uses it when constructing the
 * file-backed store throws an Error.
 */
package com.adventnet.wms.servercommon.wdb.engine;

import java.util.concurrent.ConcurrentHashMap;

public class MemoryDB extends AbstractDB
{
   private ConcurrentHashMap<String,byte[]> data;

   public boolean open(String path) {
       // open must run before any other method; until then data is null and every other call
       // except the constant ones throws NullPointerException.
       data = new ConcurrentHashMap();
       return true;
   }

   public boolean put(byte[] key, byte[] value) {
       data.put(new String(key), value);
       return true;
   }

   public byte[] get(byte[] key) {
       return data.get(new String(key));
   }

   public boolean out(byte[] key) {
       data.remove(new String(key));
       return true;
   }

   public long rnum() {
       return (long)data.size();
   }

   public long fsiz() {
       // Reports the record count, not a byte size.
       return (long)data.size();
   }

   public int ecode() {
       return 6;
   }

   public String errmsg() {
       return "I am Local DB";
   }

   public String errmsg(int ecode) {
       return "I am Local DB. ecode:" + ecode;
   }

   public boolean sync() {
       return true;
   }

   public boolean close() {
       data.clear();
       return true;
   }

   public boolean iterinit() {
       // Returning false makes WDBManager call handleFailure instead of reading keys.
       return false;
   }

   public boolean optimize() {
       return false;
   }

   public String nextKeyString() {
       throw new UnsupportedOperationException("Not supported yet.");
   }

   public int getIndex() {
       return 0;
   }
}
