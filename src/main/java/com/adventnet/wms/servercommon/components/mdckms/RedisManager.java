/*
 * Stores key ownership records as Redis hashes in database 5, through a static Jedis pool that
 * initialize must create before any other call. getMapValues turns an OwnershipObject into string
 * fields, with the follower DCs joined by commas, and add writes them. lookup reads the whole hash
 * back, and convertMapToOwnershipObject rebuilds the object from it. reInitialize assigns the new
 * pool before it destroys the old one, so later getResource calls already go to the new pool.
 */
package com.adventnet.wms.servercommon.components.mdckms;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Transaction;

public class RedisManager {
    private static final Logger LOGGER = Logger.getLogger(RedisManager.class.getName());
    /**
     * Passed to JedisPool as the database index, so every key lives in Redis database 5.
     */
    private static final int DB_NAME = 5;
    /**
     * Stays null until initialize succeeds, so add, remove or lookup called before that throws a
     * NullPointerException.
     */
    private static JedisPool jedisPool = null;
    private static final String SEQUENCE_ID = "SEQUENCEID";
    private static final String STATE_CHANGE_TIME = "STATECHANGETIME";
    private static final String APP_UUID = "APPUUID";
    private static final String STATE = "STATE";
    private static final String OWNER_DC = "OWNERDC";
    private static final String FOLLOWER_DC = "FOLLOWERDC";
    private static final String FOLLOWER_DC_DELIMITER = ",";

    protected static void initialize(Properties jedisProp) throws Exception {
        try {
            JedisPoolConfig jpc = new JedisPoolConfig();
            // The properties clusterIP, port and timeout are required. If port or timeout is
            // missing or not numeric, parseInt throws NumberFormatException, which is logged and
            // rethrown, and jedisPool keeps its earlier value.
            jedisPool = new JedisPool(jpc, jedisProp.getProperty("clusterIP"), Integer.parseInt(jedisProp.getProperty("port")), Integer.parseInt(jedisProp.getProperty("timeout")), null, DB_NAME);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while initializing RedisConnection pool", e);
            throw e;
        }
    }

    protected static void reInitialize(Properties jedisProp) throws Exception {
        JedisPool oldPool = jedisPool;
        // If initialize throws, the old pool is neither replaced nor destroyed and stays in use.
        initialize(jedisProp);
        if (oldPool != null) {
            oldPool.destroy();
        }
    }

    protected static void add(String key, OwnershipObject ownershipObject) throws Exception {
        RedisManager.add(key, getMapValues(ownershipObject));
    }

    protected static void add(String key, Map<String, String> ownershipObject) throws Exception {
        try (Jedis jedis = jedisPool.getResource()) {
            // MULTI queues the optional delete and the write so that they run together at exec.
            Transaction transaction = jedis.multi();
            // hmset only sets the fields it is given, so without this delete a FOLLOWERDC value
            // from an earlier write would survive when the new record has no followers.
            if (!ownershipObject.containsKey(FOLLOWER_DC)) {
                transaction.hdel(key, FOLLOWER_DC);
            }
            transaction.hmset(key, ownershipObject);
            transaction.exec();
        }
    }

    protected static void remove(String key) throws Exception {
        try (Jedis jedis = jedisPool.getResource()) { jedis.del(key); }
    }

    protected static OwnershipObject lookup(String key) throws Exception {
        // Redis returns an empty map for a key that does not exist.
        Map<String, String> mapValues; try (Jedis jedis = jedisPool.getResource()) { mapValues = jedis.hgetAll(key); }
        return convertMapToOwnershipObject(mapValues);
    }

    protected static OwnershipObject convertMapToOwnershipObject(Map<String, String> mapValues) {
        // An empty hash means no record exists, so null is returned instead of an object.
        if (mapValues.size() == 0) {
            return null;
        }
        // If any numeric field is absent, Long.parseLong(null) throws NumberFormatException. A
        // record must therefore hold all three numbers.
        return new OwnershipObject(Long.parseLong(mapValues.get(SEQUENCE_ID)), Long.parseLong(mapValues.get(STATE_CHANGE_TIME)), Long.parseLong(mapValues.get(APP_UUID)), OwnershipObject.getOwnershipState(mapValues.get(STATE)), mapValues.get(OWNER_DC), getFollowerDC(mapValues.get(FOLLOWER_DC)));
    }

    protected static Map<String, String> getMapValues(OwnershipObject ownershipObject) {
        Map<String, String> mapValues = new HashMap<String, String>(6);
        mapValues.put(OWNER_DC, ownershipObject.getOwnerDC());
        mapValues.put(SEQUENCE_ID, String.valueOf(ownershipObject.getSequenceID()));
        mapValues.put(STATE_CHANGE_TIME, String.valueOf(ownershipObject.getStateChangeTime()));
        mapValues.put(APP_UUID, String.valueOf(ownershipObject.getAppUUID()));
        mapValues.put(STATE, ownershipObject.getState().name());
        // A null follower set writes no field, and add then deletes any stored one. An empty set
        // writes "", which getFollowerDC later reads back as null.
        if (ownershipObject.getFollowerDC() != null) {
            mapValues.put(FOLLOWER_DC, getFollowerDcAsString(ownershipObject.getFollowerDC()));
        }
        return mapValues;
    }

    private static Set<String> getFollowerDC(String followerDCList) {
        if (followerDCList != null && !followerDCList.isEmpty()) {
            // For example, "dc1,dc2" becomes {dc1, dc2}, and repeated names collapse into one
            // entry.
            return Stream.of(followerDCList.split(FOLLOWER_DC_DELIMITER)).collect(Collectors.toSet());
        } else {
            return null;
        }
    }

    private static String getFollowerDcAsString(Set<String> followerDC) {
        return String.join(FOLLOWER_DC_DELIMITER, followerDC);
    }
}
