/*
 * Checks CounterModel against a counter table keyed by (Key, Column1). It increments by the
 * default step, a positive step and a negative step, reads back after column and row deletes, and
 * confirms that a registered partition-key validator blocks increments on keys that contain a
 * disallowed sequence.
 */
package com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.test;

import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor;
import com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.CounterModel;
import com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.UniqueKeyModel;
import com.adventnet.wms.servercommon.cassandra.datastax.validation.PartitionKeyValidator;
import com.adventnet.wms.servercommon.cassandra.datastax.validation.ValidatorException;
import com.datastax.driver.core.ConsistencyLevel;

import java.util.logging.Logger;

public class CounterModelTest extends AbstractModelTest {

    private static final Logger LOGGER = Logger.getLogger(CounterModelTest.class.getName());

    private static final String INVALIDROWKEYCHARS = "!@#";

    private CounterModel countermodel;

    public CounterModelTest(final DatastaxSession dsession, final boolean isthriftsupported, Integer preparetype) throws Exception {
        super(dsession, isthriftsupported, preparetype);
        // The table is registered with LOCAL_QUORUM and a validator before the table is created
        // and the model is built. The validator rejects only INCR operations whose key, as a
        // string, contains "!@#".
        this.dsession.register(table, new DatastaxSession.TableProps(ConsistencyLevel.LOCAL_QUORUM, null, 3,
                                                                     new PartitionKeyValidator() {
            @Override
            public void validate(QueryExecutor.Operation opr, Object partitionkeyvalue) throws ValidatorException {
                if(opr==QueryExecutor.Operation.INCR && (""+partitionkeyvalue).contains(INVALIDROWKEYCHARS)) { // Test disallowed chars in row key
                    throw new ValidatorException("Contains invalid chars");
                }
            }
        }));
        init();
        // With no prepare type the model is built without prepared ids; otherwise every preparable
        // id is passed along with the given type.
        if(preparetype==null) {
            countermodel = CounterModel.build(this.dsession, table, "Key", "Column1", "Value");
        } else {
            countermodel = CounterModel.build(this.dsession, table, "Key", "Column1", "Value", preparetype, CounterModel.allPreparableIds());
        }
    }

    @Override
    protected String getCreateTableQuery() {
        return "create table \""+table+"\" (\"Key\" text, \"Column1\" text, \"Value\" counter, primary key (\"Key\", \"Column1\")) with COMPACT STORAGE;";
    }

    @Override
    protected void testAll() throws Exception {
        testIncr();
    }

    private void testIncr() throws Exception {
        LOGGER.info("Testing Incr..");
        final String rowkey = "1234567_ti";
        final String cname = getUUID();

        // Trace on one fresh column: 0 + 1 = 1, then + 2 = 3, then - 2 = 1, and after deleteColumn
        // a read gives 0, so get reports a missing counter as 0 rather than null.
        countermodel.increment(rowkey, cname); // auto incr with 1
        long value = countermodel.get(rowkey, cname);
        dieUnless(value==1);

        countermodel.increment(rowkey, cname, 2L); // incr with 2
        dieUnless(countermodel.get(rowkey, cname)==3);

        countermodel.increment(rowkey, cname, -2L); // incr with -2
        dieUnless(countermodel.get(rowkey, cname)==1);

        countermodel.deleteColumn(rowkey, cname);
        dieUnless(countermodel.get(rowkey, cname)==0);

        // Three columns, cname1 to cname3, get 20 each, and then a single deleteRow must bring all
        // of them back to 0.
        for(int i=1; i<=3; i++) {
            countermodel.increment(rowkey, cname + i, 20L); // incr with 20
        }
        countermodel.deleteRow(rowkey);
        for(int i=1; i<=3; i++) {
            dieUnless(countermodel.get(rowkey, cname + i)==0);
        }

        // Reads of an unknown column, or of an unknown row, also yield 0.
        dieUnless(countermodel.get(rowkey, "invaliduuid")==0);
        dieUnless(countermodel.get("invalidrowkey", "invaliduuid")==0);

        // Testing validator
        boolean validated = false;
        try {
            countermodel.increment(rowkey + INVALIDROWKEYCHARS, cname); // incr with 1
            validated=true;
        } catch(ValidatorException e) {
            validated=true;
        }
        dieUnless(validated);
        // The counter under the rejected key must still read 0, which shows the increment was not
        // applied.
        dieUnless(countermodel.get(rowkey + INVALIDROWKEYCHARS, cname)==0);
    }
}
