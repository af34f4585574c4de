/*
 * Shared constants: two string keys, success and fail strings, and two groups of integer status
 * codes held in nested classes.
 */
package com.adventnet.wms.servercommon.rocksdb;

public class RocksDBConstants
{

    public static final String ROCKSDB_CONPOOL = "rocksdbconpool";
    public static final String ROCKSDB_CONTEXT = "rocksdbcontext";

    public static final String SUCCESS = "success";
    public static final String FAIL = "fail";

    /**
     * Restore states run from 100 to 104, apart from the 200 range of FileTransfer, so the two
     * groups share no code value.
     */
    public class Restore {
        public static final int STANDBY = 100;
        public static final int INIT = 101;
        public static final int INPROGRESS = 102;
        public static final int SUCCESS = 103;
        public static final int FAIL = 104;
    }

    /**
     * Same five states as Restore, each offset by 100.
     */
    public class FileTransfer {
        public static final int STANDBY = 200;
        public static final int INIT = 201;
        public static final int INPROGRESS = 202;
        public static final int SUCCESS = 203;
        public static final int FAIL = 204;
    }

}
