/*
 * Runs a SelectStatement's query through StatsDB, either returning the result in the requested
 * format or copying the raw stream into a caller's OutputStream.
 */
package com.adventnet.wms.servercommon.stats.influx;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryExecutor {

    private static Logger logger;

    static {
        logger = Logger.getLogger(QueryExecutor.class.getName());
    }

    /**
     * Any format other than STREAM, STAEMENTRESULTS or JSON falls through and yields null.
     */
    public static Object execute(SelectStatement statement, StatsDB.ResultFormat format) throws Exception {
        if (format.equals(StatsDB.ResultFormat.STREAM)) {
            return StatsDB.doFetchAsStream(statement.getStatType(), statement.getDatabase(), statement.getQuery());
        } else if (format.equals(StatsDB.ResultFormat.STAEMENTRESULTS)) {
            return StatsDB.doFetchAsStatement(statement.getStatType(), statement.getDatabase(), statement.getQuery());
        } else if (format.equals(StatsDB.ResultFormat.JSON)) {
            return StatsDB.doFetchAsJSON(statement.getStatType(), statement.getDatabase(), statement.getQuery());
        }
        return null;
    }

    public static Object execute(SelectStatement statement, OutputStream os, int bufferSize) throws Exception {
        InputStream in = StatsDB.doFetchAsStream(statement.getStatType(), statement.getDatabase(), statement.getQuery());
        byte[] buffer;
        // A non-positive bufferSize falls back to a 1024-byte buffer.
        if(bufferSize <= 0) {
            buffer = new byte[1024];
        } else {
            buffer = new byte[bufferSize];
        }
        try {
            int length;
            // Copies until read returns -1; a zero-byte read writes nothing and the loop
            // continues. The output stream is neither flushed nor closed here.
            while((length = in.read(buffer)) > -1) {
                os.write(buffer, 0 , length);
            }
        } catch (Exception e) {
            // The failure is logged and rethrown, and the input stream is still closed in finally.
            logger.log(Level.SEVERE, "Error while transferring data", e);
            throw e;
        } finally {
            try {
                if(in != null){
                    in.close();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error closing input stream", e);
            }
        }
        // Always returns null; the data reaches the caller only through os.
        return null;
    }
}
