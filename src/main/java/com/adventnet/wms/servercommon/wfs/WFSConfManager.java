/*
 * Holds WFS settings as static fields that the static block seeds with defaults and that
 * properties files under the server.home conf folder then override. initialize reads
 * wfs.properties, which is required, and then attic.properties, which is optional and holds a
 * retention value for each storage-folder pair. It then applies the WFS settings, and only when
 * those enable file encryption does it read earservices.properties and hand its token to
 * FileEncryptAgent. The update methods merge new entries into the in-memory Properties and re-run
 * the matching load step. The getters return the current field values.
 */
package com.adventnet.wms.servercommon.wfs;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.wfs.stats.WFSStats;
import com.zoho.ear.fileencryptagent.FileEncryptAgent;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WFSConfManager
{

    private static Logger logger = Logger.getLogger(WFSConfManager.class.getName());
    private static String serverHome = null;
    private static String confFile;
    private static String earservices_conf_file;
    private static String atticFile;
    private static Properties wfsProps;
    private static Properties earservices_conf_properties;
    private static Properties atticProps;
    /**
     * Set true only when every step of initialize succeeds, after which later initialize calls
     * return at once without reloading.
     */
    private static boolean isInitialized;
    //Config values
    private static String cassandraloc;
    private static String cassandrakeyspace;
    private static String cassandradc;
    private static String cassandraUserName;
    private static String cassandraPassword;
    private static String cassandraProtocolVersion;
    private static int writeBufferSize;
    private static int readBufferSize;
    private static int versionCount;
    private static int scopeIDRange;
    private static int atticCassandraLimit;
    private static int atticThreadCount;
    private static final long DEFAULT_ATTIC_RETENTION_DURATION = 28800000l; //Default attic retention for a storage_folder entry
    private static long cleanupInterval;
    private static boolean isCleanup;
    private static boolean isFileEncryptionEnabled;
    
    /**
     * Filled and overwritten only by loadAtticProperties. No code in this class removes entries,
     * so a key dropped from the properties keeps its last value here.
     */
    private static Hashtable<String, Long> atticCleanup = new Hashtable<String, Long>();//storage_folderName -> attic retention

    
    
    static
    {
        // If server.home is unset, string concatenation turns the null into "null", so the paths
        // below start with "null".
        serverHome = System.getProperty("server.home");
        confFile = serverHome + File.separator + "conf" + File.separator + "wfs.properties";
        earservices_conf_file = serverHome + File.separator + "conf" + File.separator + "earservices.properties";
        atticFile = serverHome + File.separator + "conf" + File.separator + "attic.properties";
        wfsProps = new Properties();
        earservices_conf_properties = new Properties();
        atticProps = new Properties();
        isInitialized = false;
        //Set default config values
        cassandrakeyspace = "\"WFS\"";
        cassandradc = "DC1";
        cassandraProtocolVersion = "v4";
        writeBufferSize = 1024;
        readBufferSize = 1024;
        versionCount = 1;
        scopeIDRange = 100;
        atticCassandraLimit = 100;
        atticThreadCount = 5;
        cleanupInterval = -1;
        isCleanup = true;
        isFileEncryptionEnabled = false;
    }

    /**
     * Returns null both when the file is absent and when loading throws, so callers cannot tell
     * the two apart. try-with-resources closes the stream either way.
     */
    public static Properties getProperties(String propsFile)
    {
        try
        {
            if (Files.exists(Paths.get(propsFile)))
            {
                logger.info("WFS-->Loading props " + propsFile);
                Properties props = new Properties();
                try (FileInputStream in = new FileInputStream(propsFile))
                {
                    props.load(in);
                }
                return props;
            }
            logger.info("WFS-->File Not found :" + propsFile);
        }
        catch (Exception exp)
        {
            logger.severe("Unable to load conf file " + propsFile + ":Ex:" + exp);
        }
        return null;
    }

    public static boolean initialize()
    {
        try
        {
            if (isInitialized)
            {
                return true;
            }

            confFile = serverHome + File.separator + "conf" + File.separator + "wfs.properties";
            earservices_conf_file = serverHome + File.separator + "conf" + File.separator + "earservices.properties";
            atticFile = serverHome + File.separator + "conf" + File.separator + "attic.properties";
            WFSConfManager.wfsProps = getProperties(WFSConfManager.confFile);
            if (WFSConfManager.wfsProps == null)
            {
                return false;
            }

            // A missing attic file is not an error; the retention table simply stays as it was.
            WFSConfManager.atticProps = getProperties(WFSConfManager.atticFile);
            if(WFSConfManager.atticProps != null)
            {
                loadAtticProperties();
            }

            if (!initializeWFSConfiguration())
            {
                return false;
            }
            
            // This check must follow initializeWFSConfiguration because isFileEncryptionEnabled is
            // only read from wfs.properties there.
            if(isFileEncryptionEnabled)
            {
                WFSConfManager.earservices_conf_properties = getProperties(WFSConfManager.earservices_conf_file);
                
                // When earservices.properties is absent the null check short-circuits, so
                // initialization still succeeds without setting a token.
                if (WFSConfManager.earservices_conf_properties != null && !initializeWMSEAR())
                {
                    return false;
                }
            }
            // A failure at any earlier step returns before this line, leaving the flag false so
            // the next initialize call retries from the start.
            WFSConfManager.isInitialized = true;
            logger.log(Level.INFO, "WFS--> WFS confManager initialized");
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION] Exception at WFSconf initialization.", e);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CONF_NOTINITIALIZE.getErrorCode(), 1l);
            WFSStats.addErrorStats("WFS_CONF_NOTINITIALIZE");
            return false;
        }
    }
    
    /**
     * A null newConf just re-applies the current properties. Keys absent from newConf keep their
     * earlier values because the merge only adds or replaces entries.
     */
    public static boolean updateWFSConf(Hashtable<String,String> newConf)
    {
        if(newConf != null)
        {
            wfsProps.putAll(newConf);
        }
        
        return initializeWFSConfiguration();
    }
    
   // update attic props
    public static boolean updateAtticProps(Hashtable<String,String> newConf)
    {
        if(newConf != null)
        {
            if(atticProps == null) atticProps = new Properties();
            atticProps.putAll(newConf);
            if(loadAtticProperties())
            {
                WFSCleanupManager.initialize(); // reinitialize attic thread for fresh conf
                return true;
            }
        }
        return false;
    }
    
    public static boolean updateEARConfiguration(Hashtable<String,String> newConf)
    {
        if(newConf != null)
        {
            if(earservices_conf_properties == null) earservices_conf_properties = new Properties();
            earservices_conf_properties.putAll(newConf);
        }
        
        // Short-circuit evaluation skips initializeWMSEAR when encryption is off, so the merged
        // values are stored but false is returned.
        return (isFileEncryptionEnabled && initializeWMSEAR());
    }
    
    
    /**
     * Fields are assigned one by one in this order, so a parse failure part way through leaves a
     * mix. For example, a non-numeric "versioncount" keeps the new Cassandra and buffer settings
     * but leaves attic, scope, cleanup and encryption values unchanged.
     */
    private static boolean initializeWFSConfiguration()
    {
        try
        {
            cassandraloc = WFSConfManager.wfsProps.getProperty("cassandraloc", WFSConfManager.cassandraloc);
            cassandrakeyspace = WFSConfManager.wfsProps.getProperty("cassandrakeyspace", WFSConfManager.cassandrakeyspace);
            cassandradc = WFSConfManager.wfsProps.getProperty("cassandradc", WFSConfManager.cassandradc);
            cassandraUserName = WFSConfManager.wfsProps.getProperty("cassandrausername",WFSConfManager.cassandraUserName); // No I18N
            cassandraPassword = WFSConfManager.wfsProps.getProperty("cassandrapassword",WFSConfManager.cassandraPassword); // No I18N
            cassandraProtocolVersion = WFSConfManager.wfsProps.getProperty("cassandraprotocolversion",WFSConfManager.cassandraProtocolVersion); // No I18N
            writeBufferSize = Integer.parseInt(WFSConfManager.wfsProps.getProperty("writebuffersize", WFSConfManager.writeBufferSize + ""));
            readBufferSize = Integer.parseInt(WFSConfManager.wfsProps.getProperty("readbuffersize", WFSConfManager.readBufferSize + ""));
            versionCount = Integer.parseInt(WFSConfManager.wfsProps.getProperty("versioncount", WFSConfManager.versionCount + ""));
            atticCassandraLimit = Integer.parseInt(WFSConfManager.wfsProps.getProperty("atticcassandralimit", WFSConfManager.atticCassandraLimit + "")); // No I18N
            atticThreadCount = Integer.parseInt(WFSConfManager.wfsProps.getProperty("atticthreadcount", WFSConfManager.atticThreadCount + "")); // No I18N
            scopeIDRange = Integer.parseInt(WFSConfManager.wfsProps.getProperty("scopeidrange", WFSConfManager.scopeIDRange + ""));
            cleanupInterval = Long.parseLong(WFSConfManager.wfsProps.getProperty("cleanupinterval", WFSConfManager.cleanupInterval + ""));
            // parseBoolean treats anything but "true" in any letter case as false, so a value such
            // as "yes" turns cleanup off.
            isCleanup = Boolean.parseBoolean(WFSConfManager.wfsProps.getProperty("iscleanup", WFSConfManager.isCleanup + "")); // No I18N
            isFileEncryptionEnabled = Boolean.parseBoolean(WFSConfManager.wfsProps.getProperty("isfileencryptionenabled",WFSConfManager.isFileEncryptionEnabled +""));//No I18N
            logger.log(Level.INFO, "WFS--> WFSconf initialized");
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "WFSERR--> WFSconf not initialized, Exception:", e);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CONF_ERROR.getErrorCode(), 1l);
            WFSStats.addErrorStats("WFS_CONF_ERROR");
            return false;
        }
    }

    public static String getCassandraloc()
    {
        return cassandraloc;
    }

    public static String getCassandrakeyspace()
    {
        return cassandrakeyspace;
    }

    public static String getCassandradc()
    {
        return cassandradc;
    }
    
    public static String getCassandraUserName()
    {
        return cassandraUserName;
    }
    
    public static String getCassandraPassword()
    {
        return cassandraPassword;
    }
    
    public static String getCassandraProtocolVersion()
    {
        return cassandraProtocolVersion;
    }

    public static int getWriteBufferSize()
    {
        return writeBufferSize;
    }

    public static int getReadBufferSize()
    {
        return readBufferSize;
    }

    public static int getVersionCount()
    {
        return versionCount;
    }

    public static int getScopeIDRange()
    {
        return scopeIDRange;
    }

    public static boolean isCleanupEnabled()
    {
        return isCleanup;
    }

    /**
     * The token is read before the try block, so earservices_conf_properties must be non-null
     * here. Both callers in this class make sure of that, by a null check in initialize and by
     * creating the Properties in updateEARConfiguration.
     */
    public static boolean initializeWMSEAR()
    {
        String key = getWMSEARRefreshToken();
        try
        {
            if (key != null)
            {
                FileEncryptAgent.setAuthToken(key);
                logger.log(Level.INFO, "WFS--> EAR initialized");
                return true;
            }
            else
            {
                logger.log(Level.SEVERE, "WFS--> EAR not initialized");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "WFSERR--> [EXCEPTION WHILE INITIALIZING WMS EARTOKEN]", e);
        }
        return false;
    }

    public static String getWMSEARRefreshToken()
    {
        String key = "eartoken";
        // Returns null when the "eartoken" key is absent, which initializeWMSEAR treats as a
        // failure.
        return earservices_conf_properties.getProperty(key);
    }
    
    private static boolean loadAtticProperties()
    {
        // Each key is expected in the storage_folderName form that isForceDelete builds. Its value
        // is parsed as a long, and a non-numeric value throws NumberFormatException that this
        // method does not catch.
        Iterator propKeys = atticProps.stringPropertyNames().iterator();
        
        while(propKeys.hasNext())
        {
            String key = (String)propKeys.next();
            atticCleanup.put(key, Long.parseLong(atticProps.getProperty(key, DEFAULT_ATTIC_RETENTION_DURATION+"")));
        }
        
        logger.log(Level.INFO, "WFS--> ATTIC initialized");

        return true;
    }
    
    
    public static boolean isFileEncryptionEnabled()
    {
        return isFileEncryptionEnabled;
    }
    
    public static int getAtticCassandraLimit()
    {
        return atticCassandraLimit;
    }
    
    public static int getAtticThreadCount()
    {
        return atticThreadCount;
    }
    
    /**
     * Builds the key as storage + "_" + folder, so storage "s1" and folder "docs" look up
     * "s1_docs". A retention of 5 there returns false, while a missing entry or a value of 0 or
     * below returns true.
     */
    public static boolean isForceDelete(String storage, String folder)
    {
        if(atticCleanup.get(storage+"_"+folder) != null && atticCleanup.get(storage+"_"+folder) > 0)
        {
            return false;
        }
        return true;
    }
    
    public static Hashtable<String, Long> getAtticCleanupConf()
    {
        // Returns the live table, so a caller's changes affect later isForceDelete results.
        return atticCleanup;
    }
}
