/*
 * Builds Cassandra time-based UUIDs, either for the current moment or for a given millisecond
 * time. Also produces microsecond-scale timestamp strings that strictly increase within this JVM.
 */
package com.adventnet.wms.servercommon.wfs.cassandra;

import com.eaio.uuid.UUIDGen;

import java.util.UUID;

public class WFSUtil {

    public static class Cassandra {

        private static Object lock = new Object();
        /**
         * Holds the last timestamp handed out; it is guarded by lock and starts at -1, so the
         * first call always takes the clock value.
         */
        private static long prev = -1;

        public static UUID getTimeUUID() {
            return new UUID(UUIDGen.newTime(), UUIDGen.getClockSeqAndNode());
        }

        public static UUID getTimeUUID(long timeMillis) {
            // The time is converted to 100-nanosecond units and offset, then split into the
            // version 1 layout: low 32 bits at the top, middle 16 bits next, and the top 12 bits
            // at the bottom with the version nibble 0x1000.
            long _time = timeMillis * 10000 + 0x01B21DD213814000L;
            long time = _time << 32;
            time = time | (_time & 0xFFFF00000000L) >> 16;
            time = time | 0x1000 | _time >> 48 & 0x0FFF;
            return new UUID(time, UUIDGen.getClockSeqAndNode());
        }

        // microseconds precision
        public static String getTimeStamp() {
            long cur = System.currentTimeMillis() * 1000;
            synchronized (lock) {
                // When two calls land in the same millisecond, the second one returns prev+1
                // instead of a duplicate. For example, two calls at 5 ms give 5000 and then 5001.
                if (cur > prev) {
                    prev = cur;
                } else {
                    cur = ++prev;
                }
            }
            return cur + "";
        }
    }
}
