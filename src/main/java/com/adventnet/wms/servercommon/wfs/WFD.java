/*
 * Holds an entity's storage, path, block, size, scope and encryption details as strings in one
 * Hashtable under fixed key names. The table is either filled field by field from typed
 * constructor arguments, or decoded from text with HttpDataWraper, which is also what toString
 * uses to encode it. Getters read single keys back; size and the encryption flag are parsed from
 * their string form on each call.
 */
package com.adventnet.wms.servercommon.wfs;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.Hashtable;

/**
 * This class used to represent the entity related data
 */
public class WFD
{
    private static final String STORAGEID = "storageID";
    private static final String ENTITYID = "entityID";
    private static final String SOURCEPATH = "sourcePath";
    private static final String FOLDERNAME = "folderName";
    private static final String DFSFILEPATH = "dfsFilePath";
    private static final String BLOCKID = "blockID";
    private static final String SIZE = "size";
    private static final String TUUID = "tuuid";
    private static final String SCOPEID = "scopeID";
    private static final String ISENCRYPT = "isEncrypt";
    
    /**
     * Every value is kept as a string, so a size of 2048 is stored as "2048" and an encrypt flag
     * of true as "true".
     */
    private Hashtable<String,String> data = new Hashtable<String,String>();
    
    /**
     * Hashtable rejects null values, so every String argument must be non-null or this constructor
     * throws NullPointerException.
     */
    public WFD(String storageID,String entityID,String sourcePath,String folderName,String dfsFilePath,String blockID,long size,String tuuid,String scopeID,boolean isEncrypt)
    {
        data.put(STORAGEID, storageID);
        data.put(ENTITYID, entityID);
        data.put(SOURCEPATH, sourcePath);
        data.put(FOLDERNAME, folderName);
        data.put(DFSFILEPATH, dfsFilePath);
        data.put(BLOCKID, blockID);
        data.put(SIZE, Long.toString(size));
        data.put(TUUID, tuuid);
        data.put(SCOPEID, scopeID);
        data.put(ISENCRYPT, Boolean.toString(isEncrypt));
    }
    
    /**
     * If the text is null or does not decode to a Hashtable, data stays an empty table, so the
     * String getters return null, getSize returns 0 and isEncrypt returns false.
     */
    public WFD(String dataString)
    {
        if (dataString != null && HttpDataWraper.getObject(dataString)!=null && HttpDataWraper.getObject(dataString) instanceof Hashtable) {
            this.data = (Hashtable<String,String>) HttpDataWraper.getObject(dataString);
            if (this.data.get(ISENCRYPT) == null) {//Rows without the flag take the current encryption setting
                this.data.put(ISENCRYPT,Boolean.toString(WFSConfManager.isFileEncryptionEnabled()));
            }
        }
    }

    public String toString()
    {
        // Encodes the whole table with HttpDataWraper, the same helper the String constructor
        // decodes with.
        return HttpDataWraper.getString(data);
    }
    
    public Hashtable<String,String> getData()
    {
        // Returns the live table rather than a copy, so a caller's changes alter this instance.
        return data;
    }
    
    public String getStorage()
    {
        return data.get(STORAGEID);
    }
    
    public String getEntityID()
    {
        return data.get(ENTITYID);
    }
    
    public String getSourcePath()
    {
        return data.get(SOURCEPATH);
    }
    
    public String getFolderName()
    {
        return data.get(FOLDERNAME);
    }
    
    public String getDfsFilePath()
    {
        return data.get(DFSFILEPATH);
    }
    
    public long getSize()
    {
        // A missing size reads as 0. A stored "2048" parses to 2048, and a non-numeric value
        // throws NumberFormatException.
        return data.get(SIZE)!=null ? Long.parseLong(data.get(SIZE)) : 0;
    }
    
    public String getTuuid()
    {
        return data.get(TUUID);
    }
    
    public String getScopeID()
    {
        return data.get(SCOPEID);
    }
    
    public String getBlockID()
    {
        return data.get(BLOCKID);
    }
    
    public boolean isEncrypt()
    {
        // parseBoolean gives true only for "true" in any letter case, so a missing or other value
        // reads as false.
        return Boolean.parseBoolean(data.get(ISENCRYPT));
    }
}
