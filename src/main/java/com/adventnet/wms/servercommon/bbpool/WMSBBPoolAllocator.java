/*
 * Hands out ByteBuffers from preallocated pools and takes them back, all through static state
 * shared by every caller. initialize builds the global pools, keyed by master-buffer hash, and
 * prefills queues of spare session pools. get(int) tries each global pool in turn and otherwise
 * allocates a new buffer; put(ByteBuffer) finds the owning pool through the buffer's parent hash.
 * The keyed methods give each key its own pool, taken from a free queue or newly built, until
 * release resets it and queues it again. Pooled results depend on initialize having run first.
 */
package com.adventnet.wms.servercommon.bbpool;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSBBPoolAllocator {
    private static Logger logger = Logger.getLogger(WMSBBPoolAllocator.class.getName());


    /**
     * Global pools keyed by master-buffer hash; put(ByteBuffer) reaches a pool only when the
     * buffer's parent hash equals one of these keys.
     */
    private static Hashtable pooltable = new Hashtable();

    /**
     * Spare heap and direct session pools waiting to be bound to a key; release refills them.
     */
    private static ConcurrentLinkedQueue<WMSBBPool> freebuff= new ConcurrentLinkedQueue<WMSBBPool>();
    private static ConcurrentLinkedQueue<WMSBBPool> directfreebuff= new ConcurrentLinkedQueue<WMSBBPool>();
    /**
     * Session pools currently bound to a key, one heap map and one direct map.
     */
    private static Hashtable<String,WMSBBPool> poolmap = new Hashtable<String,WMSBBPool>();
private static Hashtable<String,WMSBBPool> directpoolmap = new Hashtable<String,WMSBBPool>();
    
    /**
     * Each configuration string is "chunks:chunksize", so "100:4096" builds a pool with chunks 100
     * and chunksize 4096. A malformed entry throws inside the try, like any other failure: pooling
     * is disabled, the error is logged and the exception is rethrown.
     */
    public static void initialize() throws Exception{
    try{
        BBPoolConfManager.initialize();
        ArrayList confList=BBPoolConfManager.getBBPoolConfigurations();
        boolean isDirectBB=BBPoolConfManager.isDirectBBPool();  
        boolean isBestFitBB=BBPoolConfManager.isBestFitBB();
        for(Iterator itr=confList.iterator(); itr.hasNext();){
            String conf=(String)itr.next();
            String [] confarr = conf.split(":");
            int chunks = Integer.parseInt(confarr[0]);
            int chunksize = Integer.parseInt(confarr[1]);
            WMSBBPool bbpool = new WMSBBPool(chunks, chunksize,isDirectBB,isBestFitBB);
            pooltable.put(bbpool.getMasterBufferHash(), bbpool);
        }                
        if(BBPoolConfManager.isSessionPoolEnabled()){
            // Ten heap session pools are prebuilt so the first keys can be served without building
            // a pool.
            for(int i=0;i<10;i++){
            WMSBBPool bbpool = new WMSBBPool(BBPoolConfManager.getSessionPoolChunkCount(),BBPoolConfManager.getSessionPoolChunkSize(), false,false);
            freebuff.add(bbpool);
            }
        }
        
         if(BBPoolConfManager.isDirectSessionPoolEnabled()){
            for(int i=0;i<10;i++){
            WMSBBPool bbpool = new WMSBBPool(BBPoolConfManager.getDirectSessionPoolChunkCount(),BBPoolConfManager.getDirectSessionPoolChunkSize(), true,false);
            directfreebuff.add(bbpool);
            }
        }
    }
    catch(Exception e){
        logger.log(Level.SEVERE,"[WMSBBPoolAllocator][FATAL][ERROR INITIALIZING BB POOL][DISABLING BB POOL]",e);
        BBPoolConfManager.disableBBPool();
        throw e;
    }
    }
    
    /**
     * Switches pooling on or off at runtime without rebuilding pools; get and put read the flag on
     * every call.
     */
    public static boolean setBBPool(boolean isSet){
        if(isSet)
            return BBPoolConfManager.enableBBPool();
        else
            return BBPoolConfManager.disableBBPool();
    }
    public static boolean setBestFitBB(boolean isSet){
        if(isSet)
            return BBPoolConfManager.enableBestFitBB();
        else
            return BBPoolConfManager.disableBestFitBB();
    }
    public static String getStatus(){
        String res="isPoolEnabled - "+BBPoolConfManager.isBBPoolEnabled()+" | isDirect - "+BBPoolConfManager.isDirectBBPool()+" | isBestFit - "+BBPoolConfManager.isBestFitBB()+" | Pool Conf - "+BBPoolConfManager.getBBPoolConfigurations();
        return res;
    }
    
    /**
     * Returns the first non-null buffer from a pool that passes checkAllocationGap, in hash-table
     * iteration order, so which pool serves a size is not fixed.
     */
    public static ByteBuffer get(int requiredsize){
        if(BBPoolConfManager.isBBPoolEnabled()){       
        for(Iterator itr=pooltable.keySet().iterator();itr.hasNext();){
            // The cast requires every key to be a Long, as stored by initialize.
            long hash = (Long)itr.next();
            WMSBBPool bbpool = (WMSBBPool)pooltable.get(hash);
            if(!bbpool.checkAllocationGap()){
                continue;
            }
            ByteBuffer resbuff = bbpool.get(requiredsize);
            if(resbuff != null){
                return resbuff;
            }
        }
        }
        // The fallback is direct or heap according to the direct setting, even while pooling is
        // disabled.
        ByteBuffer unpooled=null;
        if(BBPoolConfManager.isDirectBBPool())
            unpooled=ByteBuffer.allocateDirect(requiredsize);
        else
            unpooled=ByteBuffer.allocate(requiredsize);
        // Logged only while pooling is on and the size is positive, so zero-size requests and
        // disabled pooling stay silent.
        if(requiredsize>0&&BBPoolConfManager.isBBPoolEnabled())
        logger.info("[WMSBBPool ALLOCATOR][FATAL][CAN'T ALLOCATE BUFFER IN POOL][RETURNING UNPOOLED][REQ SIZE]["+requiredsize+"]"+"[HASH]["+WMSBBPoolUtil.computeHash(unpooled)+"]");
        return unpooled;    
    }
    
    public static void put(ByteBuffer buffer){
        if(buffer == null){
            return;
        }
        long parentHash = WMSBBPoolUtil.getParentHash(buffer);
        // Buffers from the fallback path have no pooled parent, so they are only cleared.
        if(!pooltable.containsKey(parentHash)){
            buffer.clear();
            if(buffer.capacity()>0&&BBPoolConfManager.isBBPoolEnabled())
            logger.info("[WMSBBPool ALLOCATOR][FATAL][RETURNING UNPOOLED BUFFER]"+"[SIZE]["+buffer.capacity()+"]"+"[HASH]["+WMSBBPoolUtil.computeHash(buffer)+"]");
            return;
        }
        WMSBBPool bbpool = (WMSBBPool)pooltable.get(parentHash);
        // When the pool refuses the buffer it is dropped after logging.
        if(!bbpool.put(buffer)){
            logger.info("[WMSBBPool ALLOCATOR][FATAL][CANNOT RETURN BUFFER TO THE POOL]"+"[HASH]["+parentHash+"][BUFFER]["+buffer+"]");
        }      
    }
    
    
  /**
   * On the first call for a key, a spare pool is bound to it, or a new one is built. If building
   * fails, the exception is swallowed and the key stays unbound.
   */
  public static ByteBuffer get(String key,int reqsize){
      if(!poolmap.containsKey(key)){
       WMSBBPool pool=freebuff.poll();
       try{
        if(pool==null)
            pool=new WMSBBPool(BBPoolConfManager.getSessionPoolChunkCount(),BBPoolConfManager.getSessionPoolChunkSize(), false,false);
        poolmap.put(key,pool);
        }catch(Exception e){
        
        }
      }
      WMSBBPool pool=poolmap.get(key);
      ByteBuffer resbuff=null;
      if(pool != null){
        // A failed gap check leaves resbuff null, so the caller gets a fresh heap buffer.
        if(!pool.checkAllocationGap()){
        }else{
        resbuff = pool.get(reqsize);
        }
      }
      if(resbuff==null){
          resbuff=ByteBuffer.allocate(reqsize);
      } 
      return resbuff;
  }
  
  public static void put(String key,ByteBuffer buff){
     if(buff == null){
            return;
        }
        // A key with no bound pool, for example one already released, only has the buffer cleared.
        if(!poolmap.containsKey(key)){
            buff.clear();
            return;
        }
        WMSBBPool bbpool = poolmap.get(key);
        bbpool.put(buff);
  }
  
  /**
   * Resetting before queuing lets the next key reuse the pool; an unknown key is a no-op.
   */
  public static void release(String key){
      WMSBBPool pool=poolmap.get(key);
      if(pool!=null){
         pool.reset();
         poolmap.remove(key);
         freebuff.add(pool);
     }
  }
  
    /**
     * Direct counterpart of get(String,int): it uses the direct maps and queue and falls back to
     * allocateDirect.
     */
    public static ByteBuffer getDirect(String key,int reqsize){
      if(!directpoolmap.containsKey(key)){
       WMSBBPool pool=directfreebuff.poll();
       try{
        if(pool==null)
            pool=new WMSBBPool(BBPoolConfManager.getDirectSessionPoolChunkCount(),BBPoolConfManager.getDirectSessionPoolChunkSize(), true,false);
        directpoolmap.put(key,pool);
        }catch(Exception e){
        
        }
      }
      WMSBBPool pool=directpoolmap.get(key);
      ByteBuffer resbuff=null;
      if(pool != null){
        if(!pool.checkAllocationGap()){
        }else{
        resbuff = pool.get(reqsize);
        }
      }
      if(resbuff==null){
          resbuff=ByteBuffer.allocateDirect(reqsize);
      } 
      return resbuff;
  }
  
  /**
   * Direct counterpart of put(String,ByteBuffer).
   */
  public static void putDirect(String key,ByteBuffer buff){
     if(buff == null){
            return;
        }
        if(!directpoolmap.containsKey(key)){
            buff.clear();
            return;
        }
        WMSBBPool bbpool = directpoolmap.get(key);
        bbpool.put(buff);
  }
  
  /**
   * Direct counterpart of release.
   */
  public static void releaseDirect(String key){
      WMSBBPool pool=directpoolmap.get(key);
      if(pool!=null){
         pool.reset();
         directpoolmap.remove(key);
         directfreebuff.add(pool);
      }
  }
}
