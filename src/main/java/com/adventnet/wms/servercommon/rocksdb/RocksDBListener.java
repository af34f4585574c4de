/*
 * Handles RocksDB restore messages exchanged over WCP between two servers. A server in the new
 * mode receives a restore request, unpacks the message data through RocksDBBackupManager, restores
 * and reinitializes RocksDB, and answers with a status code. A server in the old mode receives
 * that status and passes it to RocksDBCommunicator.
 */
package com.adventnet.wms.servercommon.rocksdb;

import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.grid.ar.ARConstants;
import com.adventnet.wms.servercommon.grid.ar.ARManager;

import java.io.File;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RocksDBListener implements WCPListener {
    private static final Logger LOGGER = Logger.getLogger(RocksDBListener.class.getName());

    @Override
    public Hashtable handleForward(String from, Hashtable obj) {
        return null;
    }

    @Override
    //handle all Datatypes
    public void onMessage(String from, int type, String msg) {
        LOGGER.log(Level.INFO, "SNA-- RocksDBListener.OnMessage dataType:{0}, data:{1}", new Object[]{type, msg});
        switch(type)
        {
            //init Restore at server
            case 101:
                try {
                    // Steps run in this order: empty the backup directory, unpack msg, initialize
                    // the backup manager, execute the restore, then reinitialize RocksDBManager
                    // with true. The first false result sends 104 and returns.
                    if (ARManager.getServerMode() == ARConstants.SERVERMODE_NEW) {
                        RocksDBBackupManager.clearDir(new File(RocksDBBackupManager.rocksDBBackupDirPath));

                        if (!RocksDBBackupManager.unTar(msg)) {
                            LOGGER.log(Level.WARNING, "SNA-- RocksDB - restore init - untar failed");
                            WCPDispatcher.sendData("rocksdbconpool", from.split(":")[0], 104, "data");
                            return;
                        }
                        if (!RocksDBBackupManager.initialize()) {
                            LOGGER.log(Level.WARNING, "SNA-- RocksDB - restore init - backupmanager failed to initialize");
                            WCPDispatcher.sendData("rocksdbconpool", from.split(":")[0], 104, "data");
                            return;
                        }
                        if (!RocksDBBackupManager.executeRestore()) {
                            LOGGER.log(Level.WARNING, "SNA-- RocksDB - restore init - Execute Restore failed");
                            WCPDispatcher.sendData("rocksdbconpool", from.split(":")[0], 104, "data");
                            return;
                        }
                        LOGGER.log(Level.INFO, "SNA-- initializing rocksdb");
                        if (!RocksDBManager.initialize(true)) {
                            LOGGER.log(Level.WARNING, "SNA-- RocksDB - restore init - RocksDB initialize failed");
                            WCPDispatcher.sendData("rocksdbconpool", from.split(":")[0], 104, "data");
                            return;
                        }
                        LOGGER.log(Level.INFO, "SNA-- sending restore success response");
                        // 103 is sent only after every step above returned true.
                        WCPDispatcher.sendData("rocksdbconpool", from.split(":")[0], 103, "data");
                    } else {
                        LOGGER.log(Level.WARNING, "SNA-- RocksDB - restore message sent to wrong machine");
                    }
                }catch(Exception e)
                {
                    // An exception sends no reply, so the requesting server receives neither 103
                    // nor 104.
                    LOGGER.log(Level.WARNING, "SNA-- Exception while handing restore init request", e);
                }
                break;
            //Restore completion                
            case 103:
            case 104:
                // Both codes take the same path, and the received code is passed on unchanged.
                if (ARManager.getServerMode() == ARConstants.SERVERMODE_OLD) {
                    LOGGER.log(Level.INFO, "SNA-- RocksDB - Notifying restore status to Communicator");
                    RocksDBCommunicator.notifyRestoreComplete(type);
                } else {
                    LOGGER.log(Level.WARNING, "SNA-- RocksDB - restore completion message sent to wrong machine");
                }
                break;
            default:
                LOGGER.log(Level.WARNING, "SNA-- RocksDB - Invalid Datatype received by RocksDBListener");
                break;
        }
        
    }

    @Override
    public void onError(String dispatcherName, int type, String data, String error) { 
    }
}
