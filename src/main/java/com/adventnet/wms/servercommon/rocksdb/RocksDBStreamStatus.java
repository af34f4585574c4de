package com.adventnet.wms.servercommon.rocksdb;

/**
 * RocksDB stream status
 *
 */
public enum RocksDBStreamStatus {

    UNINITIATED("uninitiated"), INPROGRESS("in progress"), SUCCESS("successful"),
    FAIL("failed"), INTERRUPTED("interrupted");

    private final String msg;

    /**
     * constructor for RocksDBStreamStatus
     *
     * @param msg string value of the status
     */
    RocksDBStreamStatus(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return this.msg;
    }

}
