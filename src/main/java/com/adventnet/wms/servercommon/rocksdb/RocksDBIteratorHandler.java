/*
 * Callbacks for a walk over RocksDB records through a RocksDBManager seek handle, covering
 * initialization, each record, failure and close.
 */
package com.adventnet.wms.servercommon.rocksdb;

public interface RocksDBIteratorHandler {
    public void handleInitialized(RocksDBManager.RocksDBSeekHandle handle);
    public boolean handleRecord(String key, Object value, RocksDBManager.RocksDBSeekHandle handle);
    public void handleFailure();
    public void handleClose();
}
