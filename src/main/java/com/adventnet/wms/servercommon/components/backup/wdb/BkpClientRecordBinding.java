/*
 * Converts a BackupObject to and from a WDB record stream. It writes the record version, then each
 * field in a fixed order that dbEntryToObject reads back in the same order. Reading returns null
 * instead of throwing when the version is not 1, when a field is invalid, or when any exception
 * occurs. The rebuilt record gets its additional info through the constructor and its service list
 * merged in through setServiceList.
 */
package com.adventnet.wms.servercommon.components.backup.wdb;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.wdb.engine.WDBDataInputStream;
import com.adventnet.wms.servercommon.wdb.engine.WDBDataOutputStream;
import com.adventnet.wms.servercommon.wdb.engine.WDBRecordBinding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class BkpClientRecordBinding extends WDBRecordBinding{

    @Override
    public void objectToDBEntry(Object paramObject,WDBDataOutputStream os) throws IOException {

        BackupObject record = (BackupObject)paramObject;

        // The version goes first so that a reader can reject an unknown layout before reading the
        // rest.
        os.writeLong(record.getRecordVersion());    //versioning
        os.writeUTF(record.getServerType());
        os.writeUTF(record.getStorage());
        os.writeUTF(record.getFolderName());
        os.writeUTF(record.getEntityID());
        os.writeUTF(record.getRemoteFilepath());
        // Type and time are written as int and long, not as the strings BackupObject keeps them
        // in.
        os.writeInt(record.getBackupType());
        os.writeLong(record.getLastModifiedTime());
        os.writeUTF(record.getRemoteIP());
        // The service list and additional info are taken from their parsed forms and serialized
        // again.
        os.writeUTF(HttpDataWraper.getString(record.getServiceList()));
        os.writeUTF(HttpDataWraper.getString(record.getAddlInfo()));
        
    }

    @Override
    public Object dbEntryToObject(WDBDataInputStream is) throws IOException {

        try{

            long version = is.readLong();

            if(version != 1L)
            {
                return null;
            }
            
            String serverType = is.readUTF();
            String storage = is.readUTF();
            String folderName = is.readUTF();
            String entityID = is.readUTF();
            String remoteFilePath = is.readUTF();
            int backupType = is.readInt();
            long lastModifiedTime = is.readLong();
            String remoteIP = is.readUTF();
            String serviceName = is.readUTF();
            String addlInfoData = is.readUTF();

            // A type or time of 0 counts as invalid, so a record written with either value reads
            // back as null.
            if(serverType == null || storage == null || folderName == null || entityID == null || remoteFilePath == null || remoteIP == null || addlInfoData == null || backupType == 0 || lastModifiedTime == 0)
            {
                return null;
            }

            Hashtable<String, String> addlInfo = (Hashtable)HttpDataWraper.getObject(addlInfoData);

            ArrayList<String> serviceList = (ArrayList)HttpDataWraper.getObject(serviceName);
            
            // No service list is passed, so the constructor starts from "DR" and setServiceList
            // merges the stored list into it. "DR" is therefore present even when it was not
            // stored. The stored addlInfo keeps its ctime.
            BackupObject record =  new BackupObject(serverType,storage,folderName,entityID,remoteFilePath,backupType,lastModifiedTime,remoteIP,addlInfo);
            record.setServiceList(serviceList);

            return record;
        }
        catch(Exception e)
        {
            // A short stream, a failed parse or a failed cast all end here as null.
            return null;
        }
    }

}
