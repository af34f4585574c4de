/*
 * Builds version-1 time UUID strings, either for the current time through UUIDGen or for a given
 * millisecond time. Also issues strictly increasing timestamps.
 */
package com.adventnet.wms.servercommon.cassandra;

import com.eaio.uuid.UUIDGen;

import java.util.UUID;

public class CassandraIDGenerator {
	
private static Object lock=new Object();
private static long prev=-1;

	public static String getTimeUUID() {
  	return (new UUID(UUIDGen.newTime(), UUIDGen.getClockSeqAndNode())).toString();
	}
	
	public static String getTimeUUID(long timeMillis) {
  	 // The millisecond time is scaled and offset; the next lines then rearrange its bits into the
  	 // UUID's high word.
  	 long _time = timeMillis * 10000 + 0x01B21DD213814000L;
	 // Bits 0-31 move to the top, bits 32-47 to the middle 16 bits, and bits 48-59 to the low 12
	 // bits under version nibble 1.
	 long time = _time << 32;
  	 time |= (_time & 0xFFFF00000000L) >> 16;
  	time |= 0x1000 | ((_time >> 48) & 0x0FFF); // version 1
  	return (new UUID(time, UUIDGen.getClockSeqAndNode())).toString();
	}
	
	public static long getTimeStamp(){
		// Under the lock, a reading not above the last result becomes last+1, so two calls in the
		// same millisecond at 5000000 return 5000000, then 5000001.
		long cur=System.currentTimeMillis()*1000;
		synchronized(lock){
			if(cur>prev){
				prev=cur;
			}else{
				cur=prev=prev+1;
			}
		}
		return cur;
	}

}
