/*
 * Exercises UniqueKeyModel against a table whose partition key "Key" holds many "Column1" entries,
 * each with a text "Value". The constructor registers the table with a key validator, calls
 * init(), then builds the model. testAll runs the gets, puts, range reads, full-table scan and
 * deletes in that order. Every check goes through dieUnless or dieUnlessExceptionThrown. Strings
 * such as "{}" are written with putString and read back as Hashtables through get.
 */
package com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.test;

import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor;
import com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.UniqueKeyModel;
import com.adventnet.wms.servercommon.cassandra.datastax.validation.PartitionKeyValidator;
import com.adventnet.wms.servercommon.cassandra.datastax.validation.ValidatorException;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;

class UniqueKeyModelTest extends AbstractModelTest {

    
    private static final Logger LOGGER = Logger.getLogger(UniqueKeyModelTest.class.getName());

    private final UniqueKeyModel uniquekeymodel;

    /**
     * The validator looks for this whole three-character sequence, not for any one of its
     * characters: "1234567_tg!@#" fails, while "a!b" passes.
     */
    private static final String INVALIDROWKEYCHARS = "!@#";

    public UniqueKeyModelTest(final DatastaxSession dsession, final boolean isthriftsupported, final Integer preparetype) throws Exception {
        super(dsession, isthriftsupported, preparetype);
        // The validator is an anonymous raw PartitionKeyValidator, so the key arrives as Object
        // and is turned into text with "" + value; a null key becomes "null" and passes.
        this.dsession.register(table, new DatastaxSession.TableProps(ConsistencyLevel.LOCAL_QUORUM, null, 3, new PartitionKeyValidator(){ //No I18N

            @Override
            public void validate(final QueryExecutor.Operation opr, final Object partitionkeyvalue) throws ValidatorException {
                if(("" + partitionkeyvalue).contains(INVALIDROWKEYCHARS)) { //No I18N
                    throw new ValidatorException("Contains invalid chars"); //No I18N
                }
            }
        }));
        init();
        // A null preparetype builds the model without prepare options; otherwise the model gets
        // that type plus every id from UniqueKeyModel.allPreparableIds().
        if(preparetype == null) {
            uniquekeymodel = UniqueKeyModel.build(this.dsession, table, "Key", "Column1", "Value"); //No I18N
        }
        else {
            uniquekeymodel = UniqueKeyModel.build(this.dsession, table, "Key", "Column1", "Value", preparetype, UniqueKeyModel.allPreparableIds()); //No I18N
        }
    }

    @Override
    protected String getCreateTableQuery() { //No I18N
        // With primary key ("Key", "Column1") under COMPACT STORAGE, one row key holds many
        // columns named by "Column1", which is the shape the range and delete tests rely on.
        return "create table \"" + table + "\" ("+ //No I18N
                "\"Key\" text, \"Column1\" text, \"Value\" text, primary key (\"Key\", \"Column1\")) with COMPACT STORAGE;"; //No I18N
    }

    @Override
    protected void testAll() throws Exception {
        testGets();
        testPuts();
        testGetRange();
        testGetAllRows();
        testDeletes();
    }

    void testGets() throws Exception {

        LOGGER.info("Testing Gets.."); //No I18N

        final String rowkey = "1234567_tg"; //No I18N
        String cname = getUUID();

        uniquekeymodel.putString(rowkey, cname, "{}", 86400, null); //No I18N

        String value = uniquekeymodel.getString(rowkey, cname, null);
        // getString returns the stored text unchanged, while get on the next line parses the same
        // "{}" into an empty Hashtable.
        dieUnless("{}".equals(value)); //No I18N

        Hashtable value2 = uniquekeymodel.get(rowkey, cname, ConsistencyLevel.ONE);
        dieUnless(value2 != null  && value2 instanceof Hashtable);
        dieUnless(value2.size() == 0);

        // An absent column in an existing row gives null from getString, and an absent row gives
        // null from get, not an empty table.
        value = uniquekeymodel.getString(rowkey, "invalidkey", null); //No I18N
        dieUnless(value == null);

        value2 = uniquekeymodel.get("invalidrow", "invalidkey", null); //No I18N
        dieUnless(value2 == null);
    }

    void testPuts() throws Exception {

        LOGGER.info("Testing Puts.."); //No I18N

        final String rowkey = "1234567_tg"; //No I18N
        String cname = getUUID();

        final Hashtable test = new Hashtable();
        test.put("abc", 1); //No I18N
        
        // Stores a one-entry map; the checks below require the value to come back as an Integer
        // equal to 1, so the number keeps its type across the write and read.
        uniquekeymodel.put(rowkey, cname, test, 86400, ConsistencyLevel.ONE);

        Hashtable value = uniquekeymodel.get(rowkey, cname);
        dieUnless(value != null && value instanceof Hashtable);
        dieUnless(value.size() == 1);
        dieUnless(value.get("abc") instanceof Integer);
        dieUnless(Integer.valueOf(1).equals(value.get("abc"))); //No I18N
        

        // Overwriting the same column with "{}" replaces the earlier map entirely, so the next
        // read has size 0.
        uniquekeymodel.putString(rowkey, cname, "{}", 86400, ConsistencyLevel.ONE); //No I18N

        value = uniquekeymodel.get(rowkey, cname, null);
        dieUnless(value != null && value instanceof Hashtable);
        dieUnless(value.size() == 0);

        // The key "1234567_tg!@#" contains the forbidden sequence, so the check passes only if
        // putString lets a ValidatorException escape.
        dieUnlessExceptionThrown(new TestableCode<String>(new String[]{rowkey+INVALIDROWKEYCHARS, cname, "{}"}) { //No I18N
            @Override
            void test() throws Exception {
                uniquekeymodel.putString(args[0], args[1], args[2], 86400);
            }
        }, ValidatorException.class);

        //Testing insertion with explicit timestamps, the older write must not win
        cname = getUUID();

        // The "{}" write carries timestamp 2 and the "[]" write carries timestamp 1; the second is
        // older, so the read below must still see "{}" as an empty Hashtable.
        uniquekeymodel.putString(rowkey, cname, "{}", 86400, null, 2L); //No I18N
        uniquekeymodel.putString(rowkey, cname, "[]", 86400, null, 1L); //No I18N

        Hashtable value4 = uniquekeymodel.get(rowkey, cname, null);
        dieUnless(value4 != null && value4 instanceof Hashtable);
        dieUnless(value4.size() == 0);

    }

    void testGetRange() throws Exception {

        LOGGER.info("Testing Range Gets.."); //No I18N

        final String rowkey = "1234567_trg"; //No I18N

        // Ten columns are written, and the first five are then compared with a request for eleven,
        // which returns all ten, so the two lists must differ.
        final int limit = 5, maxcols = 10;
        final ArrayList<String> uuids = new ArrayList<String>();

        for(int i=0;i<maxcols;i++) {
            String uuid = getUUID(); 
            uniquekeymodel.put(rowkey, uuid, new Hashtable(), 86400, null);
            uuids.add(uuid);
        }

        ArrayList arraylist = uniquekeymodel.getFirstN(rowkey, limit, null);
        dieUnless(!arraylist.equals(uniquekeymodel.getFirstN(rowkey, maxcols+1, null)));
        // A row with no columns yields null rather than an empty list.
        dieUnless(uniquekeymodel.getFirstN("invalidrowkey", limit, null) ==  null);

        // Each entry is a Hashtable that carries its column name under "_sys.cname". Index 1 is
        // taken, so reading from it leaves nine columns: a limit of 5 gives five, a limit of 11
        // gives nine, and the comparison below sees them differ.
        String uuid = (String)((Hashtable)arraylist.get(1)).get("_sys.cname"); //No I18N
        dieUnless(uuid != null);
        dieUnless(uuids.contains(uuid));

        ArrayList arraylist2 = uniquekeymodel.getNFromColumn(rowkey, uuid, limit, null);
        dieUnless(!arraylist2.equals(uniquekeymodel.getNFromColumn(rowkey, uuid, maxcols+1, null)));
        dieUnless(uniquekeymodel.getNFromColumn(rowkey, "invaliduuid", maxcols+1, null) == null);
        dieUnless(uniquekeymodel.getNFromColumn("invalidrowkey", "invaliduuid", maxcols+1, null) == null); //No I18N


        ArrayList arraylist3 = uniquekeymodel.getColumnNames(rowkey, uuid, limit, null);
        // getColumnNames returns names only, and with nine columns available from the start
        // column, a limit of 5 yields exactly five.
        dieUnless(arraylist3 != null && arraylist3.size() == limit);
        dieUnless(uniquekeymodel.getFirstNColumnNames(rowkey, limit,null).size() == limit);
        dieUnless(uniquekeymodel.getColumnNames(rowkey, "invaliduuid", limit, null) == null); //No I18N
        dieUnless(uniquekeymodel.getColumnNames("invalidrowkey", "invaliduuid", limit, null) == null); //No I18N

        final String[] cnames = new String[]{uuids.get(0), uuids.get(3), uuids.get(5)};
        ArrayList arraylist4 = uniquekeymodel.get(rowkey, cnames, null);
        dieUnless(arraylist4 != null && arraylist4.size() == 3);

        final List<String> cnameslist = new ArrayList<String>(Arrays.asList(cnames));
        cnameslist.add("invaliduuid"); //No I18N
        final String[] cnames2 = cnameslist.toArray(new String[0]);
        // Adding a name that does not exist leaves the result equal to the three-entry list, so
        // missing names are dropped silently.
        dieUnless(arraylist4.equals(uniquekeymodel.get(rowkey, cnames2, null)));

        // When none of the requested names exist, the result is null rather than an empty list.
        dieUnless(uniquekeymodel.get(rowkey, new String[]{"invaliduuid"}, null) == null); //No I18N
        dieUnless(uniquekeymodel.get("invalidrowkey", new String[]{"invaliduuid"}, null) == null); //No I18N

    }

    void testDeletes() throws Exception {

        LOGGER.info("Testing Deletes.."); //No I18N

        final String rowkey = "testdelete"; //No I18N
        final String column = "testcolumn"; //No I18N

        final int limit = 20;

        // Two rows, "testdelete0" and "testdelete1", get 20 columns each; each list tracks how
        // many columns its row should still hold.
        final ArrayList<String>[] uuids = new ArrayList[2];
        for(int rowindex=0; rowindex<=1; rowindex++) {
            uuids[rowindex] = new ArrayList<String>();
            for(int i=0; i<limit; i++){ 
                final String uuid = getUUID(); 
                uniquekeymodel.put(rowkey + rowindex, uuid, new Hashtable(), 86400, null);
                uuids[rowindex].add(uuid);
            }
        }

        // A null start column reads from the beginning of the row, so a limit of 20 returns all 20
        // names.
        dieUnless(uniquekeymodel.getColumnNames(rowkey + 0, null, limit, null).size() == uuids[0].size());
        String uuid1 = uuids[0].remove(0);
        uniquekeymodel.deleteColumn(rowkey + 0, uuid1); 
        dieUnless(uniquekeymodel.get(rowkey + 0, uuid1) == null);
        uniquekeymodel.deleteColumn(rowkey + 0, "invaliduuid"); //No I18N
        // Deleting a column that does not exist changes nothing, so the count stays at 19.
        dieUnless(uniquekeymodel.getColumnNames(rowkey + 0, null, limit, null).size() == uuids[0].size());

        //deleting first 2 uuids

        dieUnless(uniquekeymodel.getColumnNames(rowkey + 0, null, limit, null).size() == uuids[0].size());
        // The two remove(0) calls run left to right and take the second and third inserted names,
        // so the row drops to 17 columns.
        uniquekeymodel.deleteColumn(rowkey + 0, new ArrayList<String>(Arrays.asList(new String[]{uuids[0].remove(0), uuids[0].remove(0)})));
        dieUnless(uniquekeymodel.getColumnNames(rowkey + 0, null, limit, null).size() == uuids[0].size());

        //deleting row

        uniquekeymodel.deleteRow(rowkey + 0);
        // After deleteRow, the first row returns null, while the untouched second row must still
        // hold all 20 columns.
        dieUnless(uniquekeymodel.getColumnNames(rowkey + 0, null, limit, null) == null);
        // Comparing row 1 values for cross check.
        dieUnless(uniquekeymodel.getColumnNames(rowkey + 1, null, limit, null).size() == uuids[1].size());
    }

    void testGetAllRows() throws Exception {

        LOGGER.info("Testing Get All rows.."); //No I18N

        final String rowkey = "testgetallrows"; //No I18N
        final String column = "testcolumn"; //No I18N

        ResultSet resultset;
        int i=0;

        // Only three rows are written, yet the scan covers the whole table, which already holds
        // rows from the earlier tests; hence the check is i >= 3, not == 3.
        for(int rowindex=1; rowindex<=3; rowindex++) { 
            uniquekeymodel.putString(rowkey + rowindex, column, "{}", 86400, null);
        }

        try {
            resultset =  uniquekeymodel.getAllRows(null, 1);
            for(Row row : resultset) {
                i++;
            }
            dieUnless(i >= 3);
        }
        catch(UnsupportedOperationException e) {
           // getAllRows may throw UnsupportedOperationException, and that is accepted only when
           // the session reports protocol version 1.
           dieUnless(dsession.isProtocolVersionV1()); //will throw UnsupportedOperationException only for protocol V1
        }

    }
}
