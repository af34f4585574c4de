/*
 * Runs the unique-key, counter and time-series model tests against one DatastaxSession, each suite
 * twice with different constructor arguments, and logs whether each suite passed. main builds the
 * session from a cluster id and keyspace given on the command line, runs every suite, and always
 * tears the manager down afterwards.
 */
package com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.test;

import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxManager;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DatastaxTester {

    private static final Logger LOGGER = Logger.getLogger(DatastaxTester.class.getName());
    private final DatastaxSession dsession;
    public static final int DEFAULT_TTL = 86400;
    /**
     * Passed to every test constructor and printed in both log lines of testAll.
     */
    private static final boolean ISTHRIFTSUPPORTED = false;

    public DatastaxTester(final DatastaxSession dsession) {
        this(dsession, ISTHRIFTSUPPORTED);
    }

    public DatastaxTester(final DatastaxSession dsession, final boolean ishectorcluster) {
        this.dsession=dsession;
    }

    /**
     * Suites run in a fixed order; because each rethrows its failure, a failing suite stops the
     * later ones and the completion line is not logged.
     */
    public void testAll() throws Exception {
        LOGGER.info("\n\n\n\n\n\n\n\nTesting Datastax with \n"+dsession+";\ntesting thrift?: "+ISTHRIFTSUPPORTED);

        testUniqueKeyModel();
        testCounterModel();
        testTimeSeriesModel();

        LOGGER.info("\n\n\n\n\n\n\n\nTesting Datastax completed with \n"+dsession+";\ntesting thrift?: "+ISTHRIFTSUPPORTED);
    }

    public void testUniqueKeyModel() throws Exception {
        // Runs the same suite with null and then 1 as the third argument, so both variants must
        // pass.
        try {
            (new UniqueKeyModelTest(dsession, ISTHRIFTSUPPORTED, null)).test();
            (new UniqueKeyModelTest(dsession, ISTHRIFTSUPPORTED, 1)).test();
            LOGGER.info("All UniqueKeyModelTest test cases passed!");
        } catch(Exception e) {
            // Logs, then rethrows so the caller sees the failure.
            LOGGER.log(Level.SEVERE, "Test cases failed"+e.getMessage(), e);
            throw e;
        }
    }

    public void testCounterModel() throws Exception {
        try {
            (new CounterModelTest(dsession, ISTHRIFTSUPPORTED, null)).test();
            (new CounterModelTest(dsession, ISTHRIFTSUPPORTED, 0)).test();
            LOGGER.info("All CounterModelTest test cases passed!");
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Test cases failed"+e.getMessage(), e);
            throw e;
        }
    }

    public void testTimeSeriesModel() throws Exception {
        try {
            (new TimeSeriesModelTest(dsession, ISTHRIFTSUPPORTED, 1, false)).test();
            (new TimeSeriesModelTest(dsession, ISTHRIFTSUPPORTED, 1, true)).test();
            LOGGER.info("All TimeSeriesModelTest test cases passed!");
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Test cases failed"+e.getMessage(), e);
            throw e;
        }
    }

    public static void main(String args[]) throws Exception {
        // Fewer than two arguments throw before the try, so destroy is not reached.
        final String clusterid = args[0], keyspacename = args[1];
        try {
            (new DatastaxTester(DatastaxManager.initialize(clusterid, keyspacename, null, false))).testAll();
        } finally {
            // Also runs when initialize or a test throws, before that exception leaves main.
            DatastaxManager.destroy();
        }
    }
}
