/*
 * Copies a local RocksDB to a replacement server in two phases, prepare and then perform, and
 * reports each outcome to ARManager. Prepare stops file deletions and takes a fresh full backup.
 * In MULTI_FILE_STREAM_MODE it then sends the backup files in parallel; in FILE_STREAM_MODE it
 * tars the backup, sends the tar and triggers a remote untar. Perform takes an incremental backup,
 * sends only files newer than the end of the full backup, then asks the remote side to initialise
 * RocksDB. Progress and timing live in static maps shared by all instances, and abort() raises a
 * flag checked before each step.
 */
package com.adventnet.wms.servercommon.rocksdb;

import com.adventnet.wms.servercommon.grid.ar.ARConstants;
import com.adventnet.wms.servercommon.grid.ar.ARManager;
import com.adventnet.wms.servercommon.grid.ar.ARModule;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * module to do active replacement for local database rocksdb
 */
public class RocksDBARModule implements ARModule {

    private static final Logger LOGGER = Logger.getLogger(RocksDBARModule.class.getName());
    /**
     * Values accepted by arMode; perform acts only for these two, so any other value makes perform
     * do nothing and report no status at all.
     */
    public static final int FILE_STREAM_MODE = 2;
    public static final int MULTI_FILE_STREAM_MODE = 3;
    /**
     * Name of the tar returned by createTar, relative to rocksDBTarDirPath; init resets it to an
     * empty string and the remote untar and restore calls receive only this name.
     */
    private static String tarFile;
    /**
     * Holds only the keys "Title" and "Progress", the latter a percentage as text; static, so
     * every instance writes to the same map, and getProgress hands out this live map.
     */
    private static HashMap<String, String> progressMap = new HashMap<>();
    /**
     * Timings keyed by a description such as "backup time"; nothing shown ever clears it.
     */
    private static Hashtable<String, Object> statusMap = new Hashtable<>();
    private long maximumPrepareTimeInMillis = 60000L;
    /**
     * Static, unlike the prepare limit, so setMaximumPerformTime changes the perform budget for
     * every instance.
     */
    private static long maximumPerformTimeInMillis = 30000L;
    /**
     * Pool size for parallel file sends; Executors.newFixedThreadPool throws
     * IllegalArgumentException for values below 1, which the transfer method catches and turns
     * into failure.
     */
    private static int maxThreadForIncrementalBackup = 5;
    private static long tarFileSize = 0;
    private static long numRecordsSent = 0;
    private long tarFileSendTimeTaken = 0;
    /**
     * Set by abort and reset only at the start of prepare; a step already running is not
     * interrupted, only the checks before later steps see it.
     */
    private boolean abortFlag = false;
    /**
     * -1 means no file listing has run yet; perform shows this count in its final progress title.
     */
    private int incrementalBackupFileCount = -1;
    private long incrementalBackupFileTotalSize = 0;
    private long incrementalBackupTransferTime = 0;
    private long backupStartTime = -1;
    /**
     * Taken right after the full backup; perform uses it as the cutoff so only files the
     * incremental backup writes afterwards are sent.
     */
    private long backupEndTime = -1;
    private int arMode = FILE_STREAM_MODE;
    private int executionType = ARConstants.EXECUTION_TYPE_PARALLEL;
    /**
     * Used only by the parallel per-file path; the tar path calls RocksDBCommunicator.transferFile
     * directly with two arguments.
     */
    private TransferFileFunction fileTransferFunction = (filePath) -> RocksDBCommunicator.transferFile(filePath, filePath, true);

    @Override
    public boolean init(int serverMode) {
        // serverMode is ignored and the method always returns true.
        LOGGER.log(Level.INFO, "SNA-- RocksDBARModule init");
        tarFile = "";
        incrementalBackupFileCount = -1;
        return true;
    }

    @Override
    public void prepare() {

        // Cleared first so an abort from an earlier cycle cannot fail this one at the first check.
        abortFlag = false;

        try
        {
            LOGGER.log(Level.INFO, "SNA-- RocksDBAR -- Prepare : RocksDB for Active Replacement");
            LOGGER.log(Level.INFO, "SNA-- RocksDBAR -- Prepare : Disabling file deletions");
            updateProgress("Disabling file deletions","0");

            // abortFlag is tested first, so on abort the short-circuit skips the RocksDB call and
            // the step is reported as failed.
            if (abortFlag || !RocksDBManager.disableFileDeletions()) {
                LOGGER.log(Level.WARNING, "SNA-- RocksDBAR -- Prepare : Failed because rocksdb failed to disable file deletion");
                ARManager.updateStatus(RocksDBARModule.this, ARConstants.Prepare.FAILED_AND_ABORT, "failed to disable file deletion");
                return;
            }

            LOGGER.log(Level.INFO, "SNA-- RocksDBAR -- Prepare: Creating Backup");
            updateProgress("Creating Backup","5");
            // createBackup times itself with a local variable, so this field stays -1 and the
            // multi-file transfer below sends every backup file whose modification time is above
            // -1.
            backupStartTime = -1;
            if (abortFlag ||!createBackup()) {
                LOGGER.log(Level.WARNING, "SNA-- RocksDBAR -- Prepare : Failed because error in creating rocksdb backup");
                ARManager.updateStatus(RocksDBARModule.this, ARConstants.Prepare.FAILED_AND_ABORT, "unable to create the rocksdb backup");
                return;
            }
            backupEndTime = System.currentTimeMillis();
            LOGGER.log(Level.INFO, "SNA-- RocksDB Prepare: Backup Created");   

            // The two mode blocks are separate ifs; for any other arMode prepare skips all
            // transfer and still reports COMPLETED.
            if(arMode == MULTI_FILE_STREAM_MODE) {
                LOGGER.log(Level.INFO,"SNA-- RocksDB Prepare: Initiating Multiple File Transfer Process");
                updateProgress("Transferring All Backup Files","20");
                if(abortFlag || !transferIncrementalBackupFiles(backupStartTime,maximumPrepareTimeInMillis)) {
                    LOGGER.log(Level.WARNING, "SNA-- RocksDBAR -- Prepare : Failed because all backup files was not transferred");
                    ARManager.updateStatus(RocksDBARModule.this, ARConstants.Prepare.FAILED_AND_ABORT, "all backup files were not transferred");
                    return;
                }
            }

            if(arMode == FILE_STREAM_MODE) {

                LOGGER.log(Level.INFO,"SNA-- RocksDB Prepare: Initiating File Transfer Process");
                updateProgress("Streaming Tar File", "20");
                if (abortFlag || !transferBackupFiles()) {
                    LOGGER.log(Level.WARNING, "SNA-- RocksDBAR -- Prepare : Failed because backup files was not transferred");
                    ARManager.updateStatus(RocksDBARModule.this, ARConstants.Prepare.FAILED_AND_ABORT, "backup files were not transferred");
                    return;
                }
                LOGGER.log(Level.INFO, "SNA-- RocksDBAR -- Prepare: File Transfer Process Completed");

                LOGGER.log(Level.INFO, "SNA-- RocksDBAR --  Prepare : Initiating remote untar");
                updateProgress("Executing remote restore", "80");
                if (abortFlag ||!executeRemoteUntar()) {
                    LOGGER.log(Level.WARNING, "SNA-- RocksDBAR -- Prepare : Failed because remote restore was not successful");
                    ARManager.updateStatus(RocksDBARModule.this, ARConstants.Prepare.FAILED_AND_ABORT, "remote restore was not successful");
                    return;
                }
                LOGGER.log(Level.INFO, "SNA-- RocksDBAR -- Prepare: Restore Process Completed");
            }
            updateProgress("Success", "100");
            LOGGER.log(Level.INFO, "SNA-- RocksDBAR -- Prepare: Finished for Active Replacement");
            // Reports, for example, "[<size>@<duration>] -- Completed -- AR Mode - 2", where the
            // bracket comes from getFileTransferData.
            ARManager.updateStatus(RocksDBARModule.this, ARConstants.Prepare.COMPLETED, String.format("%s -- Completed -- AR Mode - %d",getFileTransferData(),arMode));
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "SNA-- RocksDB Prepare Failed - Exception occurred", e);
            // Nested so a failure while reporting the failure is only logged and never leaves
            // prepare.
            try {
                ARManager.updateStatus(RocksDBARModule.this, ARConstants.Prepare.FAILED_AND_ABORT, "Exception occurred in prepare");
            } catch (Exception ex) {
                LOGGER.log(Level.FINE, "SNA-- Exception occurred in failure update status inside prepare", ex);
            }
        }
    }

    @Override
    public void perform() {
        try {

            LOGGER.log(Level.INFO, "SNA--RocksDBAR -- Perform : Starting in mode : {0}", arMode);
            if (arMode == FILE_STREAM_MODE || arMode == MULTI_FILE_STREAM_MODE) {
                if (abortFlag || !takeIncrementalBackup()) {
                    LOGGER.log(Level.WARNING, "SNA-- RocksDBAR -- Perform : Failed because of incremental backup was not created");
                    ARManager.updateStatus(RocksDBARModule.this, ARConstants.Perform.FAILED_AND_ABORT, "failed because incremental backup was not created");
                    return;
                }
                updateProgress("Took Incremental Backup", "20");
                // Uses backupEndTime rather than backupStartTime so files already present after
                // the full backup are not sent again.
                if (abortFlag || !transferIncrementalBackupFiles(backupEndTime, maximumPerformTimeInMillis)) {
                    LOGGER.log(Level.SEVERE, "SNA-- RockDBAR -- Perform : Incremental backup files has been failed to transferred");
                    ARManager.updateStatus(RocksDBARModule.this, ARConstants.Perform.FAILED_AND_ABORT, "failed because incremental files were not transferred");
                    return;
                }
                LOGGER.log(Level.INFO, "SNA--RocksDBAR - Incremental files has been transferred successfully");
                updateProgress("Initiating RocksDB in AR ip", "80");
                if (abortFlag || !executeRemoteRocksDBInit()) {
                    LOGGER.log(Level.WARNING, "SNA-- RocksDBAR -- Perform : failed because remote rocksdb init and restore was not successful");
                    ARManager.updateStatus(RocksDBARModule.this, ARConstants.Perform.FAILED_AND_ABORT, "remote rocksdb init and restore was not successful");
                    return;
                }
                LOGGER.log(Level.INFO, "SNA-- RocksDBAR -- Perform : Restore Process Completed");
                // With 12 files listed the title reads "12 Incremental backup files Successfully
                // Transfer".
                updateProgress(incrementalBackupFileCount + " Incremental backup files Successfully Transfer", "100");
                ARManager.updateStatus(RocksDBARModule.this, ARConstants.Perform.COMPLETED, "");
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING,"SNA-- RocksDBAR - Perform : Failed - Exception in perform",e);
            try {
                ARManager.updateStatus(RocksDBARModule.this, ARConstants.Perform.FAILED_AND_ABORT, "Exception in perform");
            } catch (Exception ex) {
                LOGGER.log(Level.FINE, "SNA-- RocksDBAR -- Perform : Failure occurred in failure updating the status", ex);
            }
        }
        // Reached only when the try ends normally or through the catch; the early returns on
        // failure leave the last progress entries in place.
        progressMap.clear();
    }

    public void setFileTransferFunction(final TransferFileFunction transferFunction) {
        // Rejects null here so a missing function cannot surface later as an exception inside a
        // worker thread.
        if(transferFunction == null) {
            throw new NullPointerException("file transfer function cannot be null");
        }
        this.fileTransferFunction = transferFunction;
    }

    public void setMaximumPrepareTime(long maximumPrepareTimeInMillis) {
        this.maximumPrepareTimeInMillis = maximumPrepareTimeInMillis;
    }

    /**
     * No check is made; a value other than the two mode constants makes prepare skip transfer and
     * perform skip everything.
     */
    public void setARMode(int arMode){
        this.arMode = arMode;
    }


    @Override
    public long getMaximumPrepareTime() {
        return this.maximumPrepareTimeInMillis;
    }

    public static void setMaximumPerformTime(long maximumPerformTimeInMillis)
    {
        RocksDBARModule.maximumPerformTimeInMillis = maximumPerformTimeInMillis;
    }

    @Override
    public long getMaximumPerformTime()
    {
        return maximumPerformTimeInMillis;
    }

    @Override
    public void onComplete(int serverMode) {
        // Closes the communicator shared by every transfer and remote call of the cycle.
        RocksDBCommunicator.close();
    }

    @Override
    public void abort() {
        LOGGER.log(Level.WARNING, "SNA-- RocksDB - RocksDBARModule Abort Request received");
        // The flag is raised before the cleanup calls so any step that starts after this point
        // fails its abort check.
        abortFlag = true;
        // Undoes the disableFileDeletions done at the start of prepare.
        RocksDBManager.enableFileDeletions();
        RocksDBCommunicator.abortStreaming();
        RocksDBBackupManager.close();
    }

    @Override
    public Map<String, String> getProgress() {
        return progressMap;
    }

    @Override
    public int getExecutionType() {
        return executionType;
    }

    public void setExecutionSequential() {
        this.executionType = ARConstants.EXECUTION_TYPE_SEQUENTIAL;
    }

    public void setExecutionParallel() {
        this.executionType = ARConstants.EXECUTION_TYPE_PARALLEL;
    }

    @Override
    public int getModuleId() {
        return ARConstants.Module.ROCKSDB;
    }

    @Override
    public String getModuleName() {
        return "RocksDB";
    }

    @Override
    public Hashtable<String, Object> getStatus(int serverMode) {
        return statusMap;
    }

    @Override
    public Hashtable<String, Object> getDetailedStatus(final int serverMode) {
        return null;
    }

    /**
     * Empties the backup directory first so the full backup and the later modification-time scan
     * see only files from this cycle.
     */
    private boolean createBackup(){
        LOGGER.log(Level.INFO, "SNA-- RocksDBAR -- Clearing backup dir");
        RocksDBBackupManager.clearDir(new File(RocksDBBackupManager.rocksDBBackupDirPath));
        
        // Initialising the backup manager here is what takeIncrementalBackup relies on later,
        // since that method does not initialise it again.
        if(!RocksDBBackupManager.initialize()) {
            LOGGER.log(Level.INFO, "SNA-- RocksDBAR -- Backup Manager Initialize Failed");
            return false;
        }
        long backupStartTime = System.currentTimeMillis();
        if(!RocksDBBackupManager.createBackup()) {
            LOGGER.log(Level.INFO, "SNA-- RocksDBAR -- Create Backup Failed");
            return false;
        }
        LOGGER.log(Level.INFO, "SNA-- RocksDBAR -- Time taken for creating the backup : {0}", (System.currentTimeMillis()-backupStartTime));
        updateStatus("backup time",(System.currentTimeMillis()-backupStartTime));
        return true;
    }

    /**
     * Writes a new backup into the same directory without clearing it, so the perform transfer
     * finds the new files by modification time alone.
     */
    private boolean takeIncrementalBackup() {
        LOGGER.log(Level.INFO, "SNA-- RocksDBAR -- creating the incremental backup");
        long backupStartTime = System.currentTimeMillis();
        if(!RocksDBBackupManager.createBackup()) {
            LOGGER.log(Level.INFO, "SNA -- RocksDBAR - Incremental backup has been failed");
            return false;
        }
        LOGGER.log(Level.INFO, "SNA -- RocksDBAR - Incremental backup created successfully. Time Taken :{0}",System.currentTimeMillis()-backupStartTime);
        updateStatus("Incremental Backup time",(System.currentTimeMillis()-backupStartTime));
        return true;
    }
    private boolean transferBackupFiles() {

        try {
            LOGGER.log(Level.INFO, "SNA-- RocksDBAR -- Creating tar to send the backup files");
            long tarCreationStartTime=System.currentTimeMillis();
            // The tar is built from the backup created earlier in prepare, so createBackup must
            // have succeeded first.
            tarFile = RocksDBBackupManager.createTar();
            LOGGER.log(Level.INFO,"SNA-- RocksDBAR -- Tar creation completed {0} : Time taken : {1}",new Object[]{tarFile,System.currentTimeMillis()-tarCreationStartTime});
            updateProgress("Tar file created","30");
            LOGGER.log(Level.INFO, "SNA-- RocksDBAR -- Started Sending tar files : {0} ", tarFile);
            long transferStartTime = System.currentTimeMillis();
            // The same full path is passed as both source and destination, so the remote side
            // receives the tar at the same location.
            final String tarFilePath = RocksDBBackupManager.rocksDBTarDirPath + File.separator + tarFile;

            final boolean result = RocksDBCommunicator.transferFile(tarFilePath, tarFilePath);
            // The send time and the "sent" progress are recorded before the result is returned;
            // prepare decides on failure from the returned flag.
            tarFileSendTimeTaken = System.currentTimeMillis() - transferStartTime;
            updateStatus("tar file transfer time",tarFileSendTimeTaken);
            updateProgress("Tar file sent successfully","50");
            LOGGER.log(Level.INFO, "SNA-- RocksDBAR -- Tar file streaming successfully ended : {0} , TimeTaken :{1}", new Object[]{tarFile, tarFileSendTimeTaken});
            return result;
        }
        catch(Exception e) {
            LOGGER.log(Level.WARNING,"SNA-- RocksDB - ARModule - File Transfer failed",e);
            return false;
        }
    }
    /**
     * Returns true only when every listed file is sent within maximumTransferTime. Files are
     * sorted largest first, so sizes 5, 20 and 10 are queued as 20, 10 and 5 and the longest sends
     * start early. invokeAll cancels tasks still running at the deadline, and get() on a cancelled
     * future throws CancellationException, which the catch turns into false. An empty list sends
     * nothing and returns true.
     */
    private boolean transferIncrementalBackupFiles(final long fileSinceTime,final long maximumTransferTime) {
        ExecutorService workers = null;
        try {
            long startTime = System.currentTimeMillis();
            // Throws NullPointerException if the backup directory cannot be listed, which the
            // catch below reports as failure.
            final ArrayList<File> fileList = getFileSince(fileSinceTime);
            incrementalBackupFileCount = fileList.size();
            updateProgress("Got the modified files","40");
            LOGGER.log(Level.INFO,"SNA-- RocksDBAR-- No of files need to backuped from incremental backup filelist:{0}-TimeTaken:{1}-maxThreads :{2}:",new Object[]{fileList.size(),System.currentTimeMillis()-startTime,maxThreadForIncrementalBackup});
            workers = Executors.newFixedThreadPool(maxThreadForIncrementalBackup);
            final List<Future<Object>> futureList;
            List<FileTransferExecutor> joblist = new ArrayList<>();
            // largest files first
            fileList.sort((File o1, File o2) -> {
                if (o1.length() > o2.length()) {
                    return -1;
                } else if (o1.length() < o2.length()) {
                    return 1;
                }
                return 0;
            });
            incrementalBackupFileTotalSize = 0;

            for(File f : fileList) {
                LOGGER.log(Level.INFO,"SNA-- RocksDBAR -- Adding incremental file {0} fileSize {1}",new Object[]{f.getAbsolutePath(),f.length()});
                joblist.add(new FileTransferExecutor(f,this.fileTransferFunction));
                // Summed before sending, so the total includes files that may later fail.
                incrementalBackupFileTotalSize += f.length();
                LOGGER.log(Level.INFO,"SNA-- RocksDBAR -- Added incremental file  {0}",f.getAbsolutePath());
            }
            LOGGER.log(Level.INFO,"SNA-- RocksDBAR -- Size of the jobslist {0}",joblist.size());
            updateProgress("Started Streaming Files","60");
            startTime=System.currentTimeMillis();
            // Blocks until every task is done or the timeout expires; the budget is for the whole
            // batch, not per file.
            futureList = workers.invokeAll(joblist,maximumTransferTime,TimeUnit.MILLISECONDS);
            if (futureList == null) {
                LOGGER.log(Level.INFO, "SNA- RocksDBAR -- Future List is Empty");
                return false;
            }
            LOGGER.log(Level.INFO,"SNA- RocksDBAR -- Size of the Jobs list {0} and Future List :{1}",new Object[]{joblist.size(),futureList.size()});
            if (futureList.size() < joblist.size()) {
                return false;
            }

            for(Future f : futureList) {
                LOGGER.log(Level.INFO,"SNA-- RocksDBAR -- status of the incremental backup status {0}",f.get());
                // Each task returns a Boolean boxed as Object, so the cast is needed; any single
                // false fails the whole transfer.
                if ((Boolean) f.get() == false) {
                    LOGGER.log(Level.INFO,"SNA- RocksDBAR -- Incremental Backup failed due to Rocksdb incremental backup is not transferred");
                    return false;
                }
            }
            // Measured from the start of invokeAll, so listing and sorting time is not included.
            incrementalBackupTransferTime = System.currentTimeMillis() - startTime;
            return true;
        }
        catch(Exception exp) {
            LOGGER.log(Level.SEVERE,"SNA-- RocksDBAR -- Incremental file transfer failed",exp);
            return false;
        }
        finally {
            if (workers != null) {
                // shutdown in finally releases the pool threads on every path; it does not wait
                // for tasks to finish.
                workers.shutdown();
            }
        }
        
    }
    private boolean executeRemoteUntar() {
        try {
            LOGGER.log(Level.INFO,"SNA-- remote untar call tar file: {0}",tarFile);
            // Only the tar name is sent, and it is the one stored by transferBackupFiles, so this
            // must run after that method.
            return RocksDBCommunicator.executeRemoteUntar(tarFile);
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE,"SNA-- Remote untar fail",e);
            return false;
        }
    }
    private boolean executeRemoteRocksDBInit(){
        try
        {
            LOGGER.log(Level.INFO,"SNA-- sending remote rocksdb init call ");
            return RocksDBCommunicator.executeRemoteRocksDBInit();
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE,"SNA-- Remote untar fail",e);
            return false;
        }
    }
    private static ArrayList<File> getFileSince(long time) {
        // Scans the same directory that createBackup cleared and filled.
        return getFiles(new File(RocksDBBackupManager.rocksDBBackupDirPath), time);
    }
    // recursively collects regular files modified after the given time
    private static ArrayList<File> getFiles(File file, final long since) {
        ArrayList<File> list = new ArrayList<>();
        // The filter also applies to subdirectories, so a directory whose own modification time is
        // not above since is skipped with everything inside it; listFiles returns null for a path
        // it cannot list, which makes the loop below throw.
        final File[] files = file.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(final File newfile)
            {
                return newfile.lastModified() > since;
            }
        });
        for (int i = 0; i < files.length; i++) {       
            if (files[i].isDirectory())
            {
                list.addAll(getFiles(files[i], since));
            }
            else
            { 
                // Entries that are neither directory nor regular file are dropped.
                if(files[i].isFile())
                {
                    list.add(files[i]);
                }
            }
        }
        return list;
    }
    private static boolean executeRemoteRestore() {
        try {
            // Exceptions become false so callers need only check the boolean.
            return RocksDBCommunicator.executeRemoteRestore(tarFile);
        }
        catch(Exception e) {
            LOGGER.log(Level.WARNING,"SNA-- RocksDB - Execute Remote Restore failed",e);
            return false;
        }
    }

    private static boolean startStreaming() {
        // Unlike the neighbouring wrappers, exceptions from the communicator pass straight to the
        // caller.
        return RocksDBCommunicator.startStreaming();
    }

    private static boolean endStreaming() {
        try {
            return RocksDBCommunicator.endStreaming();
        }
        catch(Exception e) {
            LOGGER.log(Level.WARNING,"SNA-- RocksDB - End streaming failed",e);
            return false;
        }
    }

    /**
     * Package-private and static; only the FILE_STREAM_MODE summary reads the size it stores.
     */
    static void setFileTransferData(final long tarFileSize) {
        RocksDBARModule.tarFileSize = tarFileSize;
    }
    
    /**
     * Builds the size-and-duration bracket for prepare's completion message; the multi-file mode
     * uses the summed file sizes and invokeAll time, the tar mode the stored tar size and send
     * time.
     */
    private String getFileTransferData() {
        if(arMode == MULTI_FILE_STREAM_MODE) {
            return String.format("[%s@%s]",WMSUtil.HumanReadable.getMemSize(incrementalBackupFileTotalSize),WMSUtil.HumanReadable.getDuration(incrementalBackupTransferTime,true));
        } else if(arMode == FILE_STREAM_MODE) {
            return String.format("[%s@%s]",WMSUtil.HumanReadable.getMemSize(tarFileSize),WMSUtil.HumanReadable.getDuration(tarFileSendTimeTaken,true));
        }
        return "file transfer data";
    }
    
    /**
     * Static, so the pool size applies to every instance and to the next transfer that creates a
     * pool.
     */
    public static void setMaxThreadsForIncrementalBackup(int maxThreads)
    {
        maxThreadForIncrementalBackup = maxThreads;
    }
    public static int getMaxThreadsForIncrementalBackup()
    {
        return maxThreadForIncrementalBackup;
    }

    static void setNumRecordsSent(final long numRecordsSent) {
        RocksDBARModule.numRecordsSent = numRecordsSent;
    }

    /**
     * A null argument leaves that entry's previous value in place, so a caller can update only the
     * title or only the percentage.
     */
    static void updateProgress(final String title,final String progress) {
        if(title != null)progressMap.put("Title",title);
        if(progress != null)progressMap.put("Progress",progress);
    }

    static void updateStatus(final String key, final Object value) {
        // Hashtable rejects null keys and values with NullPointerException.
        statusMap.put(key,value);
    }

    /**
     * Sends one file per task through the supplied function. Any exception is logged and turned
     * into false, so Future.get in the caller sees a result instead of an ExecutionException.
     */
    static class FileTransferExecutor implements Callable<Object> {
        private File file = null;
        private TransferFileFunction transferFileFunction;

        public FileTransferExecutor(final File file, final TransferFileFunction transferFileFunction)
        {
            this.file = file;
            this.transferFileFunction = transferFileFunction;
        }
        @Override
        public Object call() {
            try
            {
                LOGGER.log(Level.INFO, "SNA-- sending incremental file {0} fileSize {1}",new Object[]{file.getAbsolutePath(),file.length()});
                final long transferStartingTime=System.currentTimeMillis();
                // The absolute path is passed so the function does not depend on the worker's
                // current directory.
                if(!transferFileFunction.transferFile(file.getAbsolutePath())) {
                    LOGGER.log(Level.WARNING, "SNA-- failed to transfer incremental file {0}",file.getAbsolutePath());
                    return false;
                }
                LOGGER.log(Level.INFO,"SNA--RocksDBAR -- Incremental backup file has been transferred filePath:{0} fileSize:{1} transferTime:{2}",new Object[]{file.getAbsolutePath(), file.length(), System.currentTimeMillis()-transferStartingTime});
                LOGGER.log(Level.INFO, "SNA-- sent incremental file {0}",file.getAbsolutePath());
            }
            catch(Exception exp) {
                LOGGER.log(Level.SEVERE,"SNA-- unable to transfer the file",exp);
                return false;
            }
            return true;
        }
    }

    @FunctionalInterface
    public interface TransferFileFunction {
        /**
         * @param filePath path of the file to transfer
         * @return true if successful, false if unsuccessful
         */
        boolean transferFile(String filePath);
    }
}
