package com.adventnet.wms.servercommon.components.backup;

public final class BackupConstant {

    public static final int NOTIFY = 1;
    public static final int WALDATA = 2;
    public static final int VERIFY_RESTORE = 3;

    /**
     * Backup type constants. Currently 3 types are supported. 1. FILE_BACKUP-->
     * Individual files, not merged 2. TRANSCRIPT_FILE_BACKUP--> Transcript files
     * merged in interval and uploaded 3. ADDL_FILE_BACKUP--> Filetransfer ,
     * Screenshot etc.
     */
    public static final class BackupType {

        public static final int FILE_BACKUP = 1;
        public static final int TRANSCRIPT_FILE_BACKUP = 2;
        public static final int ADDL_FILE_BACKUP = 3;
    }
    
    public static final class VerifyRestore {
        public static final int META = 1;
        public static final int TRANSCRIPT = 2;
        public static final int ADDL = 3;
        public static final int HEADER = 4;
    }
}
