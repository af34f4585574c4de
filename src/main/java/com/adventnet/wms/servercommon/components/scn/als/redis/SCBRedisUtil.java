/*
 * Static facade over one shared SCBRedisHandler that turns every handler exception into a return
 * value, so callers check for false or null instead of catching. initialize must run first. Until
 * it does, the field is null and each call throws inside its try, so writes return false and reads
 * return null.
 */
package com.adventnet.wms.servercommon.components.scn.als.redis;

import com.adventnet.wms.servercommon.components.scn.als.SCBRedisHandler;

import java.util.Map;

public class SCBRedisUtil {
    /**
     * Set only by initialize, and a later call replaces the handler for every caller at once.
     */
    private static SCBRedisHandler redisHandler;

    public static void initialize(SCBRedisHandler handler) {
        redisHandler = handler;
    }

    public static boolean hset(String key, String field, String value) {
        try {
            redisHandler.hset(key, field, value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null result can mean a missing field or a failed call, and the caller cannot tell the two
     * apart.
     */
    public static String hget(String key, String field) {
        try {
            return redisHandler.hget(key, field);
        } catch (Exception e) {
            return null;
        }
    }

    public static Map<String, String> hgetALL(String key) {
        try {
            return redisHandler.hgetALL(key);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean hdel(String key, String field) {
        try {
            redisHandler.hdel(key, field);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean delete(String key) {
        try {
            redisHandler.delete(key);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean set(String key, String value) {
        try {
            redisHandler.set(key, value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String get(String key) {
        try {
            return redisHandler.get(key);
        } catch (Exception e) {
            return null;
        }
    }
}
