/*
 * Identifies which master buffer a pooled buffer belongs to by taking the identity hash of the
 * object behind it. For a heap buffer that object is its backing array; for a direct buffer it is
 * its attachment.
 */
package com.adventnet.wms.servercommon.bbpool;

import java.nio.ByteBuffer;

import sun.nio.ch.DirectBuffer;

public class WMSBBPoolUtil {
    
    /**
     * Uses identity, not content, so equal buffers still hash apart.
     */
    public static long computeHash(Object ob){
        return System.identityHashCode(ob);
    }
    
    private static Object getParentBuffer(ByteBuffer buffer){
        if(buffer.isDirect()){
            DirectBuffer directbuffer = (DirectBuffer)buffer;
            // A sliced or duplicated direct buffer keeps the buffer it came from as its
            // attachment, which here is the pooled master.
            DirectBuffer parentbuffer = (DirectBuffer)directbuffer.attachment();
            return parentbuffer;
        }
        else{
            return buffer.array();
        }
    }
    
    public static long getParentHash(ByteBuffer buffer){
        return computeHash(getParentBuffer(buffer));
    }
    
    
}
