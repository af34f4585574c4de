/*
 * Holds one backup record as a table of string fields, the form in which it is sent between
 * servers and rebuilt. The service list and additional info live in two places: as strings
 * serialized by HttpDataWraper inside backupData, and as cached collections. Each getter re-parses
 * the string into the cache, and each mutator writes the cache back as a string, so backupData
 * stays authoritative. A record built without a required field has an empty table, and callers
 * detect this through a null getEntityID.
 */
package com.adventnet.wms.servercommon.components.backup.wdb;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

public class BackupObject {

    /**
     * Every value here is a string, because getBkpStringData serializes this table as it stands.
     */
    private Hashtable<String, String> backupData = new Hashtable<>();
    /**
     * A cache that getAddlInfo replaces with the parsed ADDL_INFO string whenever that field
     * exists.
     */
    private Hashtable<String, String> addlInfo = new Hashtable<>();
    private ArrayList<String> serviceList = new ArrayList<>();

    /**
     * BkpClientRecordBinding writes this value first and reads back only records that carry 1.
     */
    private static final long RECORD_VERSION = 1L;
    private static final String SERVERTYPE = "servertype";
    private static final String STORAGE = "storage";
    private static final String FOLDERNAME = "foldername";
    private static final String ENTITY_ID = "entityid";
    private static final String REMOTE_FILEPATH = "remotefilepath";
    private static final String BACKUP_TYPE = "backuptype";
    private static final String LAST_MODIFIED_TIME = "lastmodifiedtime";
    private static final String SERVICE_NAME = "servicename";
    private static final String REMOTE_IP = "remoteip";
    private static final String ADDL_INFO = "addlinfo";

    /**
     * if the attribute is updated then increase the version number by 1
     */
    public long getRecordVersion() {
        return RECORD_VERSION;
    }

    public BackupObject(String serverType, String storage, String folderName, String entityID, String remoteFilePath, int backupType, long lastModifiedTime, String remoteIP) {
        // With null additional info, only the generated ctime entry ends up under ADDL_INFO.
        this(serverType, storage, folderName, entityID, remoteFilePath, backupType, lastModifiedTime, remoteIP, null);
    }

    public BackupObject(String serverType, String storage, String folderName, String entityID, String remoteFilePath, int backupType, long lastModifiedTime, String remoteIP, Hashtable<String, String> addlInfo) {
        this(serverType, storage, folderName, entityID, remoteFilePath, backupType, lastModifiedTime, remoteIP, addlInfo, null);
    }

    public BackupObject(String serverType, String storage, String folderName, String entityID, String remoteFilePath, int backupType, long lastModifiedTime, String remoteIP, Hashtable<String, String> addlInfo, ArrayList<String> serviceList) {

        // With no service list given, the record defaults to a single "DR" entry.
        if (serviceList == null) {
            serviceList = new ArrayList<>();
            serviceList.add("DR");
        }
        // Only these four are checked. If any of them is null, no field is stored and the record
        // stays empty.
        if (serverType != null && entityID != null && remoteFilePath != null && remoteIP != null) {
            backupData.put(SERVERTYPE, serverType);
            backupData.put(STORAGE, storage);
            backupData.put(FOLDERNAME, folderName);
            backupData.put(ENTITY_ID, entityID);
            backupData.put(REMOTE_FILEPATH, remoteFilePath);
            // Numbers are stored as decimal strings, for example backupType 3 becomes "3", and
            // getBackupType parses it back.
            backupData.put(BACKUP_TYPE, "" + backupType);
            backupData.put(LAST_MODIFIED_TIME, "" + lastModifiedTime);
            backupData.put(REMOTE_IP, remoteIP);
            backupData.put(SERVICE_NAME, HttpDataWraper.getString(serviceList));
            if (addlInfo != null) {
                this.addlInfo.putAll(addlInfo);
            }
            // A ctime already present in the caller's info is kept, so a record rebuilt from
            // stored info keeps its creation time. Otherwise the current milliseconds are used.
            if (this.addlInfo.get("ctime") == null) {
                this.addlInfo.put("ctime", Long.toString(System.currentTimeMillis()));
            }
            backupData.put(ADDL_INFO, HttpDataWraper.getString(this.addlInfo));
        }
    }

    /**
     * Unlike the other constructors, this one copies the stored strings unparsed and never adds a
     * ctime.
     */
    public BackupObject(String data) {

        // Null or empty input is replaced with "{}" so the parser is never handed null or an empty
        // string.
        if (data == null || data.isEmpty()) {
            data = "{}";
        }

        Hashtable<String, String> stringData = (Hashtable) HttpDataWraper.getObject(data);

        String serverType = stringData.get(SERVERTYPE);
        String storage = stringData.get(STORAGE);
        String folderName = stringData.get(FOLDERNAME);
        String entityID = stringData.get(ENTITY_ID);
        String remoteFilePath = stringData.get(REMOTE_FILEPATH);
        String remoteIP = stringData.get(REMOTE_IP);
        String backupType = stringData.get(BACKUP_TYPE);
        String lastModifiedTime = stringData.get(LAST_MODIFIED_TIME);
        String serviceName = stringData.get(SERVICE_NAME);
        String addlData = stringData.get(ADDL_INFO);

        // All eight of these must be present, or the table stays empty.
        if (serverType != null && entityID != null && remoteFilePath != null && remoteIP != null && backupType != null && lastModifiedTime != null && serviceName != null && addlData != null) {

            backupData.put(SERVERTYPE, serverType);
            backupData.put(STORAGE, storage);
            backupData.put(FOLDERNAME, folderName);
            backupData.put(ENTITY_ID, entityID);
            backupData.put(REMOTE_FILEPATH, remoteFilePath);
            backupData.put(BACKUP_TYPE, backupType);
            backupData.put(LAST_MODIFIED_TIME, lastModifiedTime);
            backupData.put(REMOTE_IP, remoteIP);
            backupData.put(SERVICE_NAME, serviceName);
            backupData.put(ADDL_INFO, addlData);
        }
    }

    public ArrayList<String> getServiceList() {
        if (backupData.get(SERVICE_NAME) != null) {
            // Changes made to the returned list do not reach backupData until addService or
            // setServiceList writes it back.
            serviceList = (ArrayList) HttpDataWraper.getObject(backupData.get(SERVICE_NAME));
        }
        return serviceList;
    }

    public void setServiceList(ArrayList<String> data) {
        // Merging through a HashSet drops duplicates but loses order. For example, ["DR"] merged
        // with ["DR","X"] gives two entries in hash order.
        HashSet<String> set = new HashSet<>(getServiceList());
        set.addAll(data);
        serviceList = new ArrayList<>(set);
        backupData.put(SERVICE_NAME, HttpDataWraper.getString(serviceList));
    }

    public void addService(String data) {
        serviceList = getServiceList();
        // Adding a service that is already listed changes nothing.
        if (!serviceList.contains(data)) {
            serviceList.add(data);
            backupData.put(SERVICE_NAME, HttpDataWraper.getString(serviceList));
        }
    }

    public String getBkpStringData() {
        return HttpDataWraper.getString(backupData);
    }

    public Hashtable<String, String> getBackupData() {
        // Returns the live table, so changes made to it alter this record and its serialized form.
        return backupData;
    }

    public Hashtable<String, String> getAddlInfo() {
        if (backupData.get(ADDL_INFO) != null) {
            // When the record is empty, the cached map is returned instead, so edits still apply
            // to the cache.
            addlInfo = (Hashtable) HttpDataWraper.getObject(backupData.get(ADDL_INFO));
        }
        return addlInfo;
    }

    public String getAddlInfo(String key) {
        if (backupData.get(ADDL_INFO) != null) {
            addlInfo = (Hashtable) HttpDataWraper.getObject(backupData.get(ADDL_INFO));
        }
        return addlInfo.get(key);
    }

    public void addAddlInfo(String key, String value) {
        addlInfo = getAddlInfo();
        addlInfo.put(key, value);
        // Each mutator re-reads, changes and re-serializes, so edits made through the map returned
        // earlier are also written back here.
        backupData.put(ADDL_INFO, HttpDataWraper.getString(addlInfo));
    }

    public void removeAddlInfo(String key) {
        addlInfo = getAddlInfo();
        addlInfo.remove(key);
        backupData.put(ADDL_INFO, HttpDataWraper.getString(addlInfo));
    }

    public void clearAddlInfo() {
        addlInfo = getAddlInfo();
        addlInfo.clear();
        backupData.put(ADDL_INFO, HttpDataWraper.getString(addlInfo));
    }

    public void addAllAddlInfo(Hashtable<String, String> addlInfo) {
        this.addlInfo = getAddlInfo();
        this.addlInfo.putAll(addlInfo);
        backupData.put(ADDL_INFO, HttpDataWraper.getString(this.addlInfo));
    }

    public String getServerType() {
        return backupData.get(SERVERTYPE);
    }

    public String getStorage() {
        return backupData.get(STORAGE);
    }

    public String getFolderName() {
        return backupData.get(FOLDERNAME);
    }

    public String getEntityID() {
        return backupData.get(ENTITY_ID);
    }

    public String getRemoteFilepath() {
        return backupData.get(REMOTE_FILEPATH);
    }

    public int getBackupType() {
        // Returns -1 when the field is absent, for example on an empty record. getLastModifiedTime
        // below does the same.
        return backupData.get(BACKUP_TYPE) != null ? Integer.parseInt(backupData.get(BACKUP_TYPE)) : -1;
    }

    public long getLastModifiedTime() {
        return backupData.get(LAST_MODIFIED_TIME) != null ? Long.parseLong(backupData.get(LAST_MODIFIED_TIME)) : -1;
    }

    public String getRemoteIP() {
        return backupData.get(REMOTE_IP);
    }
}
