/*
 * Exercises TimeSeriesModel on a table whose clustering column is a timeuuid, sorted ascending or,
 * when isreverse is set, descending. The model's add returns the generated column name, which
 * later calls use to read, update, page and delete; each check uses its own row key so the steps
 * don't see each other's data. Range checks build their bounds from time UUIDs taken just before
 * and just after a batch of inserts. Some operations may throw only when the session reports
 * protocol version 1.
 */
package com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.test;

import com.adventnet.wms.servercommon.cassandra.CassandraIDGenerator;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.TimeSeriesModel;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.utils.UUIDs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.logging.Logger;

public class TimeSeriesModelTest extends AbstractModelTest {

    private static final Logger LOGGER = Logger.getLogger(UniqueKeyModelTest.class.getName());

    private final TimeSeriesModel timeseriesmodel;
    private final boolean isreverse;

    public TimeSeriesModelTest(final DatastaxSession dsession, final boolean isthriftsupported, Integer preparetype, boolean isreverse) throws Exception {
        super(dsession, isthriftsupported, preparetype);
        this.isreverse=isreverse;
        // init runs here, after isreverse is set, because getCreateTableQuery reads isreverse to
        // choose the clustering order.
        init();
        if(preparetype==null) {
            timeseriesmodel = TimeSeriesModel.build(this.dsession, table, isreverse, "Key", "Column1", "Value");
        } else {
            timeseriesmodel = TimeSeriesModel.build(this.dsession, table, isreverse, "Key", "Column1", "Value", preparetype, TimeSeriesModel.allPreparableIds());
        }
    }

    @Override
    protected String getCreateTableQuery() {
        String cql = "create table \""+table+"\" (\"Key\" text, \"Column1\" timeuuid, \"Value\" text, primary key (\"Key\", \"Column1\")) with COMPACT STORAGE";
        if(isreverse) {
            cql += " AND CLUSTERING ORDER BY (\"Column1\" DESC)";
        }
        return cql+";";
    }

    @Override
    protected void testAll() throws Exception {
        LOGGER.info("Testing all for "+table+" thriftsupported: "+isthriftsupported+" preparetype: "+preparetype+" isreverse: "+isreverse);
        testGets();
        testPuts();
        testGetRange();
        testGetAllRows();
        testDeletes();
    }

    void testGets() throws Exception {
        LOGGER.info("Testing Gets..");
        final String rowkey = "1234567_tg";
        final int limit = 20;
        ArrayList<String> uuids = new ArrayList<String>();

        // Twenty entries, each a map {"key": i}; the returned column names are kept in insert
        // order, so entry i can be read back and matched to i.
        for(int i=0; i<limit; i++) {
            Hashtable value = new Hashtable();
            value.put("key", i);
            uuids.add(timeseriesmodel.add(rowkey, value, DatastaxTester.DEFAULT_TTL)); // add entities individually
        }

        for(int i=0; i<limit; i++) {
            Hashtable value = timeseriesmodel.getColumn(rowkey, uuids.get(i));
            dieUnless(value!=null);
            dieUnless(value.size()==1);
            dieUnless(Integer.valueOf(i).equals(value.get("key")));
        }

        // A fresh time UUID that was never written, so reading it returns null both in the used
        // row and in a row that doesn't exist.
        final String invalidcolumn = UUIDs.timeBased().toString();
        Hashtable value3 = timeseriesmodel.getColumn(rowkey, invalidcolumn, null);
        dieUnless(value3==null);

        Hashtable value4 = timeseriesmodel.getColumn("invalidrow", invalidcolumn, null);
        dieUnless(value4==null);
    }

    void testPuts() throws Exception {
        LOGGER.info("Testing Puts..");
        final String rowkey = "1234567_tp";
        Hashtable test = new Hashtable();
        test.put("abc", 1);
        String cname = timeseriesmodel.add(rowkey, test, DatastaxTester.DEFAULT_TTL, ConsistencyLevel.ONE); // Testing consistency level as well..

        Hashtable value = timeseriesmodel.getColumn(rowkey, cname);
        dieUnless(value!=null && value instanceof Hashtable);
        dieUnless(value.size()==1);
        // The stored Integer must come back as an Integer, not as a string or another number type.
        dieUnless(value.get("abc") instanceof Integer);
        dieUnless(Integer.valueOf(1).equals(value.get("abc")));

        test.put("abc", "hello");
        timeseriesmodel.updateColumn(rowkey, cname, test, DatastaxTester.DEFAULT_TTL);
        dieUnless(timeseriesmodel.getColumn(rowkey, cname).get("abc").equals("hello"));

        final String nonexistentcolumn = UUIDs.timeBased().toString();
        // Updating a column that doesn't exist creates it, even when the map is empty.
        timeseriesmodel.updateColumn(rowkey, nonexistentcolumn, new Hashtable(), DatastaxTester.DEFAULT_TTL);
        dieUnless(timeseriesmodel.getColumn(rowkey, nonexistentcolumn)!=null);

        test = new Hashtable();
        test.put("abc", "hello");
        cname = timeseriesmodel.add(rowkey, test, DatastaxTester.DEFAULT_TTL, null, 2L); // Testing default consistency level as well..
        test.put("abc", "world");
        timeseriesmodel.updateColumn(rowkey, cname, test, DatastaxTester.DEFAULT_TTL, null, 1L); // older timestamp, so the write must not win
        dieUnless(timeseriesmodel.getColumn(rowkey, cname).get("abc").equals("hello"));
    }

    void testGetRange() throws Exception {
        LOGGER.info("Testing Range Gets..");
        // The clock suffix gives a row with no earlier data, so only the 11 columns added below
        // are present.
        final String rowkey = "1234567_trg_"+System.currentTimeMillis();
        final int limit = 5;
        final int maxcols = 11;
        final String oldertimeuid = CassandraIDGenerator.getTimeUUID();
        String cname;

        ArrayList<String> uuids = new ArrayList<String>();
        for(int i=0; i<maxcols; i++) {
            uuids.add(timeseriesmodel.add(rowkey, new Hashtable(), DatastaxTester.DEFAULT_TTL)); // add entities individually
        }
        // oldertimeuid was taken before the inserts and this one after, so the pair brackets every
        // inserted column without being stored itself. A reversed table lists the newer one first,
        // which decides which of the two is the start bound and which is the end.
        final String newertimeuid = CassandraIDGenerator.getTimeUUID();
        final String nonexisstarttimeuid = isreverse?newertimeuid:oldertimeuid;
        final String nonexisendtimeuid = isreverse?oldertimeuid:newertimeuid;

        // getFirstN
        ArrayList arraylist = timeseriesmodel.getFirstN(rowkey, limit, null);
        // With 11 columns, a limit of 5 and a limit of 12 must give different lists, which shows
        // the limit is applied; an unknown row gives null rather than an empty list.
        dieUnless(!arraylist.equals(timeseriesmodel.getFirstN(rowkey, maxcols+1, null)));
        dieUnless(timeseriesmodel.getFirstN("invalidrowkey", limit, null)==null);

        // getNFromColumn
        cname = (String) ((Hashtable) arraylist.get(1)).get("_sys.cname");
        dieUnless(cname!=null);
        dieUnless(uuids.contains(cname));
        ArrayList arraylist2 = timeseriesmodel.getNFromColumn(rowkey, cname, limit, null);
        dieUnless(!arraylist2.equals(timeseriesmodel.getNFromColumn(rowkey, cname, maxcols+1, null)));

        // nonexisting start column
        dieUnless(timeseriesmodel.getNFromColumn(rowkey, nonexisendtimeuid, maxcols+1, null)==null);
        dieUnless(timeseriesmodel.getNFromColumn("invalidrowkey", nonexisendtimeuid, maxcols+1, null)==null);

        // getNTillColumn
        cname = uuids.get(5);
        ArrayList arraylist3 = timeseriesmodel.getNTillColumn(rowkey, cname, limit, null);
        dieUnless(!arraylist3.equals(timeseriesmodel.getNTillColumn(rowkey, cname, maxcols+1, null)));

        // nonexisting end column
        dieUnless(timeseriesmodel.getNTillColumn(rowkey, nonexisstarttimeuid, maxcols+1, null)==null);
        dieUnless(timeseriesmodel.getNTillColumn("invalidrowkey", nonexisstarttimeuid, maxcols+1, null)==null);

        // getInRange
        String startuuid = isreverse?uuids.get(uuids.size()-1):uuids.get(0), enduuid = isreverse?uuids.get(0):uuids.get(uuids.size()-1);
        timeseriesmodel.getInRange(rowkey, startuuid, enduuid, null); // Testing default limit
        dieUnlessExceptionThrown(new TestableCode<String>(rowkey, enduuid, startuuid) {
                @Override
                void test() throws Exception {
                    timeseriesmodel.getInRange(args[0], args[1], args[2], null);
                    if(!dsession.isProtocolVersionV1()) {
                        throw new Exception(); // reversed range must fail unless on protocol V1
                    }
                }
            });
        // No other columns exist, so the bracketing bounds must select exactly the same list as
        // the first and last real ids.
        ArrayList al1 = timeseriesmodel.getInRange(rowkey, startuuid, enduuid, null);
        ArrayList al2 = timeseriesmodel.getInRange(rowkey, nonexisstarttimeuid, nonexisendtimeuid, null);
        dieUnless(al1.equals(al2));
        // A null end bound must raise some exception, and a bound that isn't a UUID must raise
        // IllegalArgumentException in particular.
        dieUnlessExceptionThrown(new TestableCode<String>(rowkey, startuuid) {
                @Override
                public void test() throws Exception {
                    timeseriesmodel.getInRange(args[0], args[1], null, null);
                }
            });
        dieUnlessExceptionThrown(new TestableCode<String>(rowkey) {
                @Override
                void test() throws Exception {
                    timeseriesmodel.getInRange(args[0], "invaliduuidformat", "invaliduuidformat", null);
                }
            }, IllegalArgumentException.class);
        // The result of getNTillColumn, once reversed, must equal getInRange with a null start, so
        // a null start reads from the row's first column.
        ArrayList rresult = timeseriesmodel.getNTillColumn(rowkey, enduuid, Integer.MAX_VALUE, null);
        Collections.reverse(rresult);
        dieUnless(timeseriesmodel.getInRange(rowkey, null, enduuid, null).equals(rresult));
        dieUnless(timeseriesmodel.getInRange("invalidrowkey", startuuid, enduuid, null)==null);
    }

    void testGetAllRows() throws Exception {
        LOGGER.info("Testing Get All rows..");
        final String rowkey = "testgetallrows", column ="testcolumn";
        int i=0;
        // Three rows, testgetallrows1 to testgetallrows3, each with one empty entry.
        for(int rowindex=1; rowindex<=3; rowindex++) {
            timeseriesmodel.add(rowkey+rowindex, new Hashtable(), DatastaxTester.DEFAULT_TTL);
        }

        // getRowKeys
        try {
            // Iterating the result must see at least three rows; UnsupportedOperationException is
            // accepted only when the session is on protocol version 1.
            ResultSet resultset = timeseriesmodel.getRowKeys(rowkey+1, 10, null, null);
            for(final Row row : resultset) {
                i++;
            }
            dieUnless(i>=3);
        } catch(UnsupportedOperationException e) {
            dieUnless(dsession.isProtocolVersionV1());
        }

        // getRowKeys limited
        try {
            // The bounded variant, from testgetallrows1 to testgetallrows3, follows the same
            // protocol rule; i carries over the count from the first block.
            ResultSet resultset = timeseriesmodel.getRowKeys(rowkey+1, rowkey+3, 10, null, null);
            for(final Row row : resultset) {
                i++;
            }
            dieUnless(i>=3);
        } catch (UnsupportedOperationException e) {
            dieUnless(dsession.isProtocolVersionV1());
        }
    }

    void testDeletes() throws Exception {
        LOGGER.info("Testing Deletes..");
        final String rowkey = "testdelete";
        final int maxcols = 10;
        final String invalidcolumn = UUIDs.timeBased().toString();

        ArrayList<String> uuids = new ArrayList<String>();
        for(int i=0; i<maxcols; i++) {
            uuids.add(timeseriesmodel.add(rowkey, new Hashtable(), DatastaxTester.DEFAULT_TTL));
        }
        // All 10 inserted columns must be present before anything is deleted.
        int size = timeseriesmodel.getFirstN(rowkey, maxcols, null).size();
        dieUnless(size>=10);

        // deleteColumn
        timeseriesmodel.deleteColumn(rowkey, new ArrayList<String>(Arrays.asList(uuids.get(0), uuids.get(5))));
        // Deleting the columns at indices 0 and 5 in one call must shrink the first-10 read by
        // exactly 2, from 10 before to 8 after.
        dieUnless((size-timeseriesmodel.getFirstN(rowkey, maxcols, null).size())==2);

        // deleteRow
        timeseriesmodel.deleteRow(rowkey);
        // After deleteRow the row has no first column, which is reported as null.
        dieUnless(timeseriesmodel.getFirstColumn(rowkey, null)==null);

        // invalid deletes
        timeseriesmodel.deleteColumn(rowkey, invalidcolumn);
    }
}
