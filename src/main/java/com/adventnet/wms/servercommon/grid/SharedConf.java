/*
 * Holds two static string maps, one for scope "all" and one for "default", reads them locally and
 * sends writes out as messages. initialise replaces the maps with copies of the supplied ones. put
 * and remove only build a message with key, opr, value and sharedconf fields and pass it to
 * QOSClient.send, leaving the local maps unchanged here. get and containsKey read only what
 * initialise last loaded.
 */
package com.adventnet.wms.servercommon.grid;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.qos.QOSClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SharedConf {
    
    private static final Logger LOGGER = Logger.getLogger(SharedConf.class.getName());
    /**
     * Scope selectors for every method; put rejects any other int, containsKey returns false for
     * it, and get and remove return null.
     */
    public static final int SCOPE_ALL = 1;
    public static final int SCOPE_DEFAULT = 2;
    
    private static ConcurrentHashMap<String,String> allClustersMap = new ConcurrentHashMap<String,String>();
    private static ConcurrentHashMap<String,String> defaultClusterMap = new ConcurrentHashMap<String,String>();

    public static boolean initialise(Map<String,Map<String,String>> sharedConfMap){
        try{
            // Each scope is replaced only when its key is present, so a missing key keeps the
            // previous map; the ConcurrentHashMap copy rejects null keys or values, and if "all"
            // succeeds and "default" then throws, "all" stays replaced and false is returned.
            if(sharedConfMap.containsKey("all")){
                allClustersMap = new ConcurrentHashMap<String, String>(sharedConfMap.get("all"));
            }
           
            if(sharedConfMap.containsKey("default")){
                defaultClusterMap = new ConcurrentHashMap<String, String>(sharedConfMap.get("default"));
            }
            return true;
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while initializing SharedConf. ", e);
        }
        return false;
    }
     public static boolean put(String key,String value,int scopeType){
        try{
            if(scopeType == SCOPE_ALL || scopeType == SCOPE_DEFAULT){
                
                // Message carries the key, the operation "add", the value and the target scope
                // name.
                Map<String,String> details = new HashMap<String, String>();
                details.put("key", key);
                details.put("opr", "add");
                details.put("value", value);

                if(scopeType == SCOPE_DEFAULT){
                    details.put("sharedconf", "default");
                }
                else if(scopeType == SCOPE_ALL){
                    details.put("sharedconf", "all");
                }

                // A true result means the message was sent without an exception, not that the
                // value is now readable through get.
                QOSClient.send(HttpDataWraper.getString(details));

                return true;
            }else{
                LOGGER.log(Level.WARNING, "NS--> Invalid scope type. scopeType-->"+scopeType);
            }
        }
        catch(Exception e){
            StringBuilder info = new StringBuilder();
            info.append("NS--> Error while putting ").append("key: "+key).append(" value: "+value).append(" in cluster map. \n");
            LOGGER.log(Level.WARNING, info.toString(),e);
        }
        return false;
    }
    
    public static boolean containsKey(String key,int scopeType){
        try{
            if(scopeType == SCOPE_ALL){
                // ConcurrentHashMap throws on a null key; the exception is caught and reported as
                // false, and get likewise returns null.
                return allClustersMap.containsKey(key);
            }
            else if(scopeType == SCOPE_DEFAULT){
                return defaultClusterMap.containsKey(key);
            }
        }
        catch(Exception e){
            LOGGER.log(Level.WARNING, "NS--> Error while checking key "+key+" in cluster map.",e);
        }
        return false;
    }
    public static String get(String key,int scopeType){
        try{
            if(scopeType == SCOPE_ALL){
                return allClustersMap.get(key);
            }
            else if(scopeType == SCOPE_DEFAULT){
                return defaultClusterMap.get(key);
            }
        }
        catch(Exception e){
            StringBuilder info = new StringBuilder();
            info.append("NS--> Error while getting value for ").append("key: "+key).append(" from cluster map. \n");
            LOGGER.log(Level.WARNING, info.toString(),e);
        }
        return null;
    }
    
    public static String remove(String key,int scopeType){
        try{
            // A key absent from that scope's local map returns null without sending anything.
            if(!containsKey(key, scopeType)){
                return null;
            }
            
            Map<String,String> details = new HashMap<String, String>();
            details.put("key", key);
            details.put("opr", "remove");

            if(scopeType == SCOPE_DEFAULT){
                details.put("sharedconf", "default");
            }
            else if(scopeType == SCOPE_ALL){
                details.put("sharedconf", "all");
            }

            QOSClient.send(HttpDataWraper.getString(details));

            // Returns what get reports for the key from the local map right after sending.
            return get(key, scopeType);
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "NS--> Error while removing key: "+key+" from cluster map. ", e);
        }
        return null;
    }
}
