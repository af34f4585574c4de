/*
 * Base for table-model tests: each instance names its own table from the subclass name and the
 * millisecond clock, creates it with the subclass's CQL, runs the subclass's checks and drops the
 * table afterwards. test() drives the order init, testAll, then destroy in a finally block. A flag
 * guards init, so subclass constructors may call it early without a second create. The static
 * helpers fail a check by logging and throwing an Exception that carries a short stack trace.
 */
package com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.test;

import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor;

import java.util.Arrays;
import java.util.UUID;
import java.util.logging.Logger;

public abstract class AbstractModelTest {

    protected final String table;
    protected final DatastaxSession dsession;
    protected final boolean isthriftsupported;

    protected final Integer preparetype;

    private boolean init;

    private static final Logger LOGGER =  Logger.getLogger(AbstractModelTest.class.getName());

    public AbstractModelTest(DatastaxSession dsession, boolean isthriftsupported, Integer preparetype) {
        this.dsession = dsession;
        // Unique per run, e.g. "CounterModelTest_" followed by the clock value, so repeated runs
        // don't share a table; it is quoted in CQL, so its case is kept.
        table = getClass().getSimpleName()+"_"+System.currentTimeMillis();
        this.preparetype = preparetype;
        this.isthriftsupported = isthriftsupported;
    }

    protected abstract void testAll() throws Exception;

    public void test() throws Exception{
        try {
            LOGGER.info("Testing all for table: "+table+" preparetype: "+preparetype+" hector tested?: "+isthriftsupported);
            init();
            testAll();
            LOGGER.info("Testing completed..");
        } catch(Exception e) {
            throw e;
        } finally {
            // Dropping runs even when testAll throws, and destroy swallows its own errors, so the
            // test's exception is the one that propagates.
            destroy();
            LOGGER.info("Cleanup success");
        }
    }

    protected void init() {
        if(init) {
            return;
        }
        try {
            final String cql = getCreateTableQuery();
            LOGGER.info("INIT: "+cql);
            QueryExecutor.execute(dsession, cql);
            init=true;
        } catch(Exception e) {
            LOGGER.warning("Exp: "+e.getMessage());
        }
    }

    protected abstract String getCreateTableQuery();

    private void destroy() {
        try {
            LOGGER.info("Dropping table "+table);
            QueryExecutor.execute(dsession, "drop table \""+table+"\";");
        } catch(Exception e) {
            LOGGER.warning("Exp: "+e.getMessage());
        }
    }

    protected static abstract class TestableCode<T> {
        protected T[] args;
        public TestableCode(T ... args) {
            this.args=args;
        }
        abstract void test() throws Exception;
    }

    public static void dieUnless(boolean expr) throws Exception {
        if(!expr) {
            // The first five frames of the current thread's stack, one per line, so the message
            // points at the failing check.
            final String exp = Arrays.toString(Arrays.copyOfRange(Thread.currentThread().getStackTrace(), 0, 5)).replaceAll(",", "\n");
            LOGGER.severe("Testing failed at: "+exp+"\n\n\n\n");
            throw new Exception(exp);
        }
    }

    public static String getUUID() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    protected static void dieUnlessExceptionThrown(final TestableCode<?> code, final Class<? extends Exception> clazz) throws Exception {
        boolean expthrown=false;
        try {
            code.test();
        } catch(Exception e) {
            // A null class accepts any exception; an exception of another type leaves expthrown
            // false and fails the check, as does no exception at all.
            if(clazz==null || clazz.isInstance(e)) {
                expthrown=true;
            }
        }
        dieUnless(expthrown);
    }

    protected static void dieUnlessExceptionThrown(final TestableCode<?> code) throws Exception {
        dieUnlessExceptionThrown(code, null);
    }
}
