/*
 * Tracks which product and client IP pairs are connected to this server process, keeping the
 * record in Redis and in an in-memory map. The static block builds this process's hash key from
 * the cluster prefix, this server's IP and the JVM process ID. initialise must run before any add,
 * remove or presence check, because those read the cache entry it creates. Each connection is
 * written twice: a per-connection hash mapping server IP to connect time, and this process's hash
 * mapping "prd_ip" to time. getALSIP reads the per-connection hash to find a server still in the
 * cluster, and clears data left by servers that have left it.
 */
package com.adventnet.wms.servercommon.components.scn.als;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.components.scn.als.redis.SCBRedisUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.DistributionManager;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class WCPConnectionInfo {

    private static final Logger    LOGGER             = Logger.getLogger(WCPConnectionInfo.class.getName());
    /**
     * Every Redis key starts with this, so keys from different data centers and clusters stay
     * apart.
     */
    private static final String    SCB_REDIS_PREFIX = "SCB_WCP_"+DC.getDCId()+"_"+ DC.getCluster() + "_" ;

    private static String currentServerIP;
    private static HashMap <String,HashMap<String,String>> connMap = new HashMap<>();
    private static final String PROCESS_ID;
    private static final String ALS_REDIS_KEY;
    private static String cluster = null;


    static {

        currentServerIP = SCNDistributionManager.getServerIp();
        cluster = DC.getCluster();

        RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
        // The runtime name on common JVMs has the form pid@host, so the part before '@' is the
        // process ID.
        PROCESS_ID =  bean.getName().split("@")[0];

        StringBuffer alsBuffer = new StringBuffer();
        alsBuffer.append(SCB_REDIS_PREFIX).append(currentServerIP).append("_").append(PROCESS_ID);
        ALS_REDIS_KEY = alsBuffer.toString();
    }


    public static void initialise(){

        // Without this entry, the get calls on connMap in add, remove and isConnPresent would
        // throw NullPointerException.
        connMap.put(currentServerIP,new HashMap<>());

        // If the process ID is there delete the previous process ID Data
        String preProcessID = getProcessID(currentServerIP);

        //IN DC or POD we can deploy another process if one exists we need to delete previous data for current ip

        if(preProcessID == null || preProcessID.equals(PROCESS_ID)){ }
        else{
            // A different stored ID means an earlier process on this IP left data behind. This
            // must run before the pid key is overwritten below, since deletePreviousData reads the
            // old ID from it.
            deletePreviousData(currentServerIP);
        }

        StringBuffer pidBuffer = new StringBuffer();
        pidBuffer.append(SCB_REDIS_PREFIX).append("pid_of").append(currentServerIP);
        SCBRedisUtil.set(pidBuffer.toString(),PROCESS_ID);

        LOGGER.info("WCPConnectionInfo initialised successfully");
    }


    public static void addConnectionDetails(String prd, String ip){

        StringBuffer ipBuffer = new StringBuffer();
        ipBuffer.append(SCB_REDIS_PREFIX).append(prd).append("_").append(ip);
        // In the per-connection hash, the field is this server's IP and the value is the connect
        // time in milliseconds.
        SCBRedisUtil.hset(ipBuffer.toString(),currentServerIP,Long.toString(System.currentTimeMillis()));

        StringBuffer prdBuffer = new StringBuffer();
        prdBuffer.append(prd).append("_").append(ip);
        // This is a second clock read, so it can differ slightly from the value written above.
        String time = Long.toString(System.currentTimeMillis());

        SCBRedisUtil.hset(ALS_REDIS_KEY,prdBuffer.toString(),time);
        // The cache mirrors this process's Redis hash, field for field.
        connMap.get(currentServerIP).put(prdBuffer.toString(),time);
    }

    public static void removeConnectionDetails(String prd, String ip){

        StringBuffer ipBuffer = new StringBuffer();
        ipBuffer.append(SCB_REDIS_PREFIX).append(prd).append("_").append(ip);
        // Only this server's field is removed. Other servers' entries for the same product and IP
        // stay.
        SCBRedisUtil.hdel(ipBuffer.toString(),currentServerIP);

        StringBuffer prdBuffer = new StringBuffer();
        prdBuffer.append(prd).append("_").append(ip);
        SCBRedisUtil.hdel(ALS_REDIS_KEY,prdBuffer.toString());
        connMap.get(currentServerIP).remove(prdBuffer.toString());
    }

    public static boolean isConnPresent(String prd, String ip){
        StringBuffer prdBuffer = new StringBuffer();
        prdBuffer.append(prd).append("_").append(ip);
        // Only the in-memory cache is checked, so only connections added by this process since
        // initialise count.
        if(connMap.get(currentServerIP).containsKey(prdBuffer.toString()))
            return true;
        return false;
    }

    public static String getALSIP(String prd, String ip){

        StringBuffer ipBuffer = new StringBuffer();
        ipBuffer.append(SCB_REDIS_PREFIX).append(prd).append("_").append(ip);
        Map<String,String> map = SCBRedisUtil.hgetALL(ipBuffer.toString());
        String alsIP = null;

        // At most three candidates are examined. For example, with entries A and B where A has
        // left the cluster, the first pass clears A's data and the second returns B.
        for (int i = 0; i < 3 ; i++) {

            if(CommonUtil.isEmpty(map))
                return null;

            // Takes whichever entry the map's iterator yields first.
            Map.Entry<String,String> entry = map.entrySet().iterator().next();
            alsIP = entry.getKey();       // Already active in that cluster is returned for reconnecting
            if(DistributionManager.isServerPresent(cluster,alsIP))
                break;

            // This alsIP is no longer in the cluster, so its stale data is removed and the next entry is tried
            deletePreviousData(alsIP);
            map.remove(alsIP);
            alsIP = null;
        }
        return alsIP;
    }

    public static Map<String,String> getALLConnnnectionDetails(){

        return getALLConnnnectionDetails(PROCESS_ID);
    }

    public static Map<String,String> getALLConnnnectionDetails(String processID){

        return getALLConnnnectionDetails(currentServerIP, processID);
    }

    private static Map<String,String> getALLConnnnectionDetails(String alsip, String processID){

        StringBuffer alsBuffer = new StringBuffer();
        alsBuffer.append(SCB_REDIS_PREFIX).append(alsip).append("_").append(processID);
        return SCBRedisUtil.hgetALL(alsBuffer.toString());
    }

    //To get all connections present for this AlsIP
    public static HashMap<String,HashMap<String,String>> getCacheConnectionDetails(){

        // Returns the live map itself, so changes made by callers alter the cache.
        return connMap;
    }


    private static void deletePreviousData(String alsip){

        // Reads the process ID last recorded for that server, which addresses its per-process
        // hash.
        String preProcessID = getProcessID(alsip);
        Map<String,String> map = getALLConnnnectionDetails(alsip, preProcessID);

        // Deleting connections from previous process IDs that are there for the current alsIP
        for(Map.Entry<String,String> entry : map.entrySet()){

            String key = entry.getKey();
            String[] keySplit = key.split("_");
            String prd = keySplit[0];
            String ip = keySplit[1];

            StringBuffer ipBuffer = new StringBuffer();
            ipBuffer.append(SCB_REDIS_PREFIX).append(prd).append("_").append(ip);
            // Removes only the stale server's field from each per-connection hash.
            SCBRedisUtil.hdel(ipBuffer.toString(),alsip);

        }

        // Deleting old process ID data from redis
        StringBuffer alsBuffer = new StringBuffer();
        alsBuffer.append(SCB_REDIS_PREFIX).append(alsip).append("_").append(preProcessID);
        SCBRedisUtil.delete(alsBuffer.toString());
        LOGGER.info("WCPConnectionInfo Deleted previous process id "+preProcessID);
    }

    //To delete the complete data
    protected static void deleteCompleteData(String alsip){

        String preProcessID = getProcessID(alsip);
        Map<String,String> map = getALLConnnnectionDetails(alsip, preProcessID);

        // Deleting the whole connection entry of every product and ip known to the previous process ID
        for(Map.Entry<String,String> entry : map.entrySet()){

            String key = entry.getKey();
            String[] keySplit = key.split("_");
            String prd = keySplit[0];
            String ip = keySplit[1];

            StringBuffer ipBuffer = new StringBuffer();
            ipBuffer.append(SCB_REDIS_PREFIX).append(prd).append("_").append(ip);
            // Unlike deletePreviousData, this drops the whole per-connection hash, including other
            // servers' entries for that product and IP.
            SCBRedisUtil.delete(ipBuffer.toString());
        }

        // Deleting old process ID data from redis
        StringBuffer alsBuffer = new StringBuffer();
        alsBuffer.append(SCB_REDIS_PREFIX).append(alsip).append("_").append(preProcessID);
        SCBRedisUtil.delete(alsBuffer.toString());
    }

    private static String getProcessID(String ip){

        StringBuffer pidBuffer = new StringBuffer();
        pidBuffer.append(SCB_REDIS_PREFIX).append("pid_of").append(ip);
        // initialise treats a null result as no earlier process on that IP.
        return SCBRedisUtil.get(pidBuffer.toString());

    }

}
