/*
 * Entry point for registering and looking up which data center owns a key. Reads go first to a
 * local Redis store through RedisManager. register falls back to WCPManager and, failing that,
 * claims ownership for the current DC, then caches the result in Redis. initialize must run first
 * so both managers are configured.
 */
package com.adventnet.wms.servercommon.components.mdckms;

import com.adventnet.wms.servercommon.components.mdckms.stats.MultiDCKeyMgmtStats;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class MultiDCKeyMgmtHandler
{
    private static final Logger LOGGER = Logger.getLogger(MultiDCKeyMgmtHandler.class.getName());
    
    public static void initialize() throws Exception
    {
        MultiDCKeyMgmtConfHandler.initialize();
    }
    
    public static OwnershipObject register(String key) throws Exception
    {
        return register(key, null);
    }
    
    /**
     * A Redis hit is returned as is, without contacting WCPManager or updating Redis. On a miss,
     * the WCP result, or a new object owned by this DC when WCP returns null, is stored under key
     * and returned. dcList may be null, as the one-argument overload passes it.
     */
    public static OwnershipObject register(String key, Set<String> dcList) throws Exception
    {
        OwnershipObject ownershipObject = RedisManager.lookup(key);
        if (ownershipObject == null)
        {
            ownershipObject = WCPManager.register(key, dcList);
            if (ownershipObject == null)
            {
                ownershipObject = createOwnershipObject();
            }
            RedisManager.add(key, ownershipObject);
        }
        return ownershipObject;
    }
    
    
    /**
     * Overwrites any stored entry with a fresh owner record for this DC, with no lookup first.
     */
    public static void forceRegisterAsOwner(String key) throws Exception
    {
        RedisManager.add(key, createOwnershipObject());
    }
    
    public static void forceRegister(String key, OwnershipObject ownershipObject) throws Exception
    {
        RedisManager.add(key, ownershipObject);
    }
    
    public static void forceRegister(String key, Map<String, String> ownershipObject) throws Exception
    {
        RedisManager.add(key, ownershipObject);
    }
    
    public static void remove(String key) throws Exception
    {
        RedisManager.remove(key);
    }
    
    public static OwnershipObject localLookup(String key) throws Exception
    {
        return RedisManager.lookup(key);
    }
    
    public static OwnershipObject getOwnerShipObject(Map<String, String> values)
    {
        return RedisManager.convertMapToOwnershipObject(values);
    }
    
    /**
     * Returns null on a miss and records the lookup time in stats only on a hit; a hit comes back
     * converted to a map rather than as the object.
     */
    public static Map lookup(String key) throws Exception
    {
    	long startTime = System.currentTimeMillis();
        OwnershipObject ownershipObject = RedisManager.lookup(key);
        if (ownershipObject == null)
        {
            return null;
        }
        MultiDCKeyMgmtStats.addLookupRequest(key, System.currentTimeMillis()-startTime);
        return RedisManager.getMapValues(ownershipObject);
    }
    
    /**
     * Sequence 1, current time as the change time, appUUID 0, owner state, this DC and no
     * followers.
     */
    private static OwnershipObject createOwnershipObject()
    {
        return new OwnershipObject(1, System.currentTimeMillis(), 0, OwnershipState.owner, DC.getDCId(), null);
    }
}
