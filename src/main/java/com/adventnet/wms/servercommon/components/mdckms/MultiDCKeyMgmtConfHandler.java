/*
 * Holds the configuration for the multi-DC key ownership store and pushes it into the WCP and
 * Redis managers. initialize first registers the key-registration servlet mapping and starts
 * WCPManager with it, then loads Redis settings from a properties file under server.home/conf and
 * starts RedisManager. setProps later replaces the Redis cluster address, port and timeout from a
 * serialized map and reinitializes Redis. Both property sets are static and shared by every
 * caller.
 */
package com.adventnet.wms.servercommon.components.mdckms;

import com.adventnet.wms.common.HttpDataWraper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiDCKeyMgmtConfHandler
{

    private static final Logger LOGGER = Logger.getLogger(MultiDCKeyMgmtHandler.class.getName());    
    /**
     * Resolved once at class load from the server.home system property; if that property is unset,
     * the path begins with the text null.
     */
    private static String redisConfFile = System.getProperty("server.home")+ File.separator+"conf"+File.separator+"mdc_kms_redis.properties";
    
    private static Properties redisConfProps = new Properties();
    private static Properties wcpProps = new Properties();
    
    public static final String REDIS_CLUSTERIP = "clusterIP";
    public static final String REDIS_PORT = "port";
    public static final String REDIS_TIMEOUT = "timeout";
    
    public static final String WCP_REGISTER_MDCKEY_SERVLET_NAME = "/registermdckey";
    
    //Servlet class name have to be appended
    private static final String WCP_REGISTER_MDCKEY_SERVLET_MAPPING = "com.adventnet.wms.servercommon.components.mdckms.servlet."+"RegisterMDCKey";
    
    
    /**
     * Order matters: each property set is filled before the manager that reads it is initialized.
     * A missing or unreadable Redis file is only logged, so RedisManager.initialize still runs
     * with whatever properties are present.
     */
    protected static void initialize() throws Exception
    {
        loadWcpServletMapping();
        WCPManager.initialize(wcpProps);
        loadRedisPropsFile();
        RedisManager.initialize(redisConfProps);
    }
    
    private static void initializeRedis() throws Exception
    {
        RedisManager.reInitialize(redisConfProps);
    }
    
    /**
     * props must decode to a Hashtable holding clusterIP, port and timeout. A missing key gives a
     * null value, which Properties rejects with an exception; that is logged, keys set before it
     * stay changed, and Redis is not reinitialized.
     */
    public static void setProps(String props){
        try {
                @SuppressWarnings("unchecked")
				Hashtable<String, String> propsMap = (Hashtable<String, String>)HttpDataWraper.getObject(props);
                redisConfProps.setProperty(REDIS_CLUSTERIP, propsMap.get(REDIS_CLUSTERIP));
                redisConfProps.setProperty(REDIS_PORT, propsMap.get(REDIS_PORT));
                redisConfProps.setProperty(REDIS_TIMEOUT, propsMap.get(REDIS_TIMEOUT));
                
                initializeRedis();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE , "Error while setting props", e);
        }
    }
    
    private static void loadWcpServletMapping()
    {
        wcpProps.setProperty(WCP_REGISTER_MDCKEY_SERVLET_NAME, WCP_REGISTER_MDCKEY_SERVLET_MAPPING);
    }
    
    
    private static void loadRedisPropsFile() {
        
        FileInputStream  fis = null;
        try
        {
            LOGGER.log(Level.INFO, "Loading Configs: {0}", redisConfFile);
            fis = new FileInputStream(redisConfFile);
            // load adds to the existing properties, overwriting keys present in the file and
            // keeping any others.
            redisConfProps.load(fis);
        }
        catch (Exception exp)
        {
            LOGGER.log(Level.SEVERE, "Unable to load Conf File: "+ redisConfFile, exp);
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (Exception exp)
                {
                    LOGGER.log(Level.SEVERE, "Unable to close FIS while loading Redis Conf File: "+ redisConfFile, exp);
                }
            }
        }
    }
}
