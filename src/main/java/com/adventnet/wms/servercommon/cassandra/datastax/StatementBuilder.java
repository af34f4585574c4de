package com.adventnet.wms.servercommon.cassandra.datastax;

import com.adventnet.wms.servercommon.cassandra.datastax.validation.PartitionKeyValidator;
import com.adventnet.wms.servercommon.cassandra.datastax.validation.ValidatorException;
import com.datastax.driver.core.querybuilder.BindMarker;
import com.datastax.driver.core.querybuilder.Delete;
import com.datastax.driver.core.querybuilder.Insert;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.datastax.driver.core.querybuilder.Select;
import com.datastax.driver.core.querybuilder.Update;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Convenience class to build select, insert, update and delete statements.
 */
public final class StatementBuilder {

    /**
     * Builds a wrapped instance of {@link com.datastax.driver.core.querybuilder.Select}
     *
     * @see {@link SelectStatement}
     */
    public static SelectStatement select(DatastaxSession dsession, String table, String partitionkeyname) {
        return new SelectStatement(dsession, table, partitionkeyname);
    }

    /**
     * Builds a wrapped instance of {@link com.datastax.driver.core.querybuilder.Insert}
     *
     * @see {@link InsertStatement}
     */
    public static InsertStatement insert(DatastaxSession dsession, String table, String partitionkeyname) {
        return new InsertStatement(dsession, table, partitionkeyname);
    }

    /**
     * Builds a wrapped instance of {@link com.datastax.driver.core.querybuilder.Update}
     *
     * @see {@link UpdateStatement}
     */
    public static UpdateStatement update(DatastaxSession dsession, String table, String partitionkeyname,
                                        String clusteringkeyname, String valuecolname) {
        return new UpdateStatement(dsession, table, partitionkeyname, clusteringkeyname, valuecolname);
    }

    /**
     * Builds a wrapped instance of {@link com.datastax.driver.core.querybuilder.Delete}
     *
     * @see {@link DeleteStatement}
     */
    public static DeleteStatement delete(DatastaxSession dsession, String table, String partitionkeyname) {
        return new DeleteStatement(dsession, table, partitionkeyname);
    }

    /**
     * Each name is wrapped with QueryBuilder.quote so Cassandra keeps its case. The result is a
     * new array and the input is left untouched. A null array throws NullPointerException.
     */
    public static String[] quoted(String[] columnstoquote) {
        String[] quotedcolumns = new String[columnstoquote.length];
        for (int i = 0; i < columnstoquote.length; i++) {
            quotedcolumns[i] = QueryBuilder.quote(columnstoquote[i]);
        }
        return quotedcolumns;
    }

    private static class Statement {
        final protected DatastaxSession dsession;
        final protected String table;
        final protected String partitionkeyname;
        final protected PartitionKeyValidator pkvalidator;
        final protected QueryExecutor.Operation opr;

        /**
         * The operation tells the validator which kind of access is being checked: GET, PUT, INCR
         * or DEL in the subclasses.
         */
        public Statement(QueryExecutor.Operation opr, DatastaxSession dsession, String table, String partitionkeyname) {
            this.opr = opr;
            this.dsession = dsession;
            this.table = table;
            this.partitionkeyname = partitionkeyname;
            // The validator is looked up once, when the statement object is built. Every statement
            // built from this object then uses that same validator.
            this.pkvalidator = dsession.getPartitionKeyValidator(table);
        }

        /**
         * Only the partition key value passes through the table's validator; clustering values and
         * other columns never do. A BindMarker is skipped because its real value is only bound
         * later, at execution. A null validator means the table has no partition key check, and
         * the value is returned unchanged.
         */
        protected Object validated(Object pkvalue) throws ValidatorException {
            if (pkvalidator != null
                    && !(pkvalue instanceof BindMarker)) {
                pkvalidator.validate(opr, pkvalue);
            }
            return pkvalue;
        }
    }

    /**
     * Wraps the statements of type {@link com.datastax.driver.core.querybuilder.Select}.
     * All the select statements will be constructed from here.
     * <br/>
     * <br/><b>NOTE</b>
     * <br/>
     * <ul> Clients are suggested to note the following:
     * <li>Avoid passing raw values inline for <b>from</b>, <b>cf_names</b> and <b>partition_key</b> - they will be treated as identifiers and case insensitivity will be lost.
     * Use {@link com.datastax.driver.core.querybuilder.QueryBuilder#quote}</li>
     * </ul>
     *
     */
    public final static class SelectStatement extends Statement {

        public SelectStatement(DatastaxSession dsession, String table, String partitionkeyname) {
            super(QueryExecutor.Operation.GET, dsession, table, partitionkeyname);
        }

        /**
         * Constructs select statement without <b>where</b> clause;
         *
         * @return a new instance of {@link com.datastax.driver.core.querybuilder.Select}
         */
        private Select select(String[] columns, Object limit) throws Exception {
            Select select = QueryBuilder.select(quoted(columns)).from(QueryBuilder.quote(table));
            // The limit must be null, a BindMarker or an Integer. Any other type fails with
            // ClassCastException. Null means the query has no LIMIT.
            if (limit != null) {
                if (limit instanceof BindMarker) {
                    select.limit((BindMarker) limit);
                } else {
                    select.limit(((Integer) limit).intValue());
                }
            }
            return select;
        }

        /**
         * Gets rows, limited to 500.
         */
        public com.datastax.driver.core.querybuilder.Select getAllRowKeys(String[] columns) throws Exception {
            return select(columns, Integer.valueOf(500));
        }

        /**
         * Select by partition key.
         */
        public Select byPartitionKey(String[] columns, Object limit, Object partitionkeyvalue) throws Exception {
            Select select = select(columns, limit);
            select.where(QueryBuilder.eq(QueryBuilder.quote(partitionkeyname), validated(partitionkeyvalue)));
            return select;
        }

        /**
         * Selects the first clustering column. The order in which it appears depends on how it has been constructed
         * for e.g. ORDER BY.
         * <br/>
         * This can yield multiple rows.
         */
        public Select byFirstClusteringColumn(String[] columns, Object partitionkeyvalue, String clusteringkeyname, Object... clusteringkeyvalues) throws Exception {
            // No limit is applied here, so every matching row in the partition is returned.
            Select select = byPartitionKey(columns, null, partitionkeyvalue);
            // Null varargs adds no clustering restriction, so the result is the whole partition.
            // One value becomes "=", and any other count, including an empty array, becomes IN.
            if (clusteringkeyvalues != null) {
                if (clusteringkeyvalues.length == 1) {
                    select.where(QueryBuilder.eq(QueryBuilder.quote(clusteringkeyname), clusteringkeyvalues[0]));
                } else {
                    select.where(QueryBuilder.in(QueryBuilder.quote(clusteringkeyname), clusteringkeyvalues));
                }
            }
            return select;
        }

        /**
         * Select with greater than or equal on the first clustering column. The order in which it appears depends on how it has been constructed
         * for e.g. ORDER BY.
         * <br/>
         * This can yield multiple rows.
         */
        public Select withGTEOnFirstClusteringColumn(String[] columns, Object limit, Object partitionkeyvalue, String clusteringkeyname, Object clusteringkeystartvalue) throws Exception {
            Select select = byPartitionKey(columns, limit, partitionkeyvalue);
            select.where(QueryBuilder.gte(QueryBuilder.quote(clusteringkeyname), clusteringkeystartvalue));
            return select;
        }

        /**
         * Select with less than or equal on the first clustering column. The order in which it appears depends on how it has been constructed
         * for e.g. ORDER BY.
         * <br/>
         * This can yield multiple rows.
         */
        public Select withLTEOnFirstClusteringColumn(String[] columns, Object limit, Object partitionkeyvalue, String clusteringkeyname, Object clusteringkeystartvalue) throws Exception {
            Select select = byPartitionKey(columns, limit, partitionkeyvalue);
            select.where(QueryBuilder.lte(QueryBuilder.quote(clusteringkeyname), clusteringkeystartvalue));
            return select;
        }

        /**
         * Select with between on the first clustering column. The order in which it appears depends on how it has been constructed
         * for e.g. ORDER BY.
         * <br/>
         * This can yield multiple rows.
         */
        public Select withBetweenOnFirstClusteringColumn(String[] columns, Object limit, Object partitionkeyvalue, String clusteringkeyname, Object cluskeystartvalue, Object cluskeyendvalue) throws Exception {
            // The lower bound is added first and the upper bound here. Both are inclusive, so
            // start=10, end=20 matches 10 through 20.
            Select select = withGTEOnFirstClusteringColumn(columns, limit, partitionkeyvalue, clusteringkeyname, cluskeystartvalue);
            select.where(QueryBuilder.lte(QueryBuilder.quote(clusteringkeyname), cluskeyendvalue));
            return select;
        }

        public Select distinctPartitionKeys(Integer limit) throws Exception {
            // This builds its own query instead of using select(), so there is no partition key
            // value to validate.
            Select select = QueryBuilder.select().distinct().column(QueryBuilder.quote(partitionkeyname)).from(QueryBuilder.quote(table));
            if (limit != null) {
                select.limit(limit.intValue());
            }
            return select;
        }
    }

    public final static class InsertStatement extends Statement {

        public InsertStatement(DatastaxSession dsession, String table, String partitionkeyname) {
            super(QueryExecutor.Operation.PUT, dsession, table, partitionkeyname);
        }

        public Insert values(Object ttlinsecs, Object timestamp,
                              Object partitionkeyvalue, LinkedHashMap<String,Object> values) throws Exception
        {
            // The partition key goes first, then the columns in the map's iteration order. A
            // LinkedHashMap keeps insertion order. The values map must not be null.
            Insert insert = QueryBuilder.insertInto(QueryBuilder.quote(table));
            insert.value(QueryBuilder.quote(partitionkeyname), validated(partitionkeyvalue));
            for(Map.Entry<String,Object> entry : values.entrySet()) {
                insert.value(QueryBuilder.quote(entry.getKey()), entry.getValue());
            }
            // The timestamp must be a BindMarker or a Long. An Integer here fails with
            // ClassCastException.
            if (timestamp != null) {
                if(timestamp instanceof BindMarker) {
                    insert.using(QueryBuilder.timestamp((BindMarker) timestamp));
                } else {
                    insert.using(QueryBuilder.timestamp(((Long) timestamp).longValue()));
                }
            }
            // The TTL is in seconds and must be a BindMarker or an Integer, unlike the Long
            // timestamp.
            if (ttlinsecs != null) {
                if(ttlinsecs instanceof BindMarker) {
                    insert.using(QueryBuilder.ttl((BindMarker) ttlinsecs));
                } else {
                    insert.using(QueryBuilder.ttl(((Integer) ttlinsecs).intValue()));
                }
            }
            return insert;
        }
    }

    public final static class UpdateStatement extends Statement {

        private final String clusteringkeyname;
        private final String valuecolname;

        public UpdateStatement(DatastaxSession dsession, String table, String partitionkeyname, String clusteringkeyname, String valuecolname) {
            super(QueryExecutor.Operation.INCR, dsession, table, partitionkeyname);
            this.clusteringkeyname = clusteringkeyname;
            this.valuecolname = valuecolname;
        }

        public Update incrementValueColumn(Object partitionkeyvalue, Object clusteringkeyvalue, Object delta) throws Exception {
            Update update = QueryBuilder.update(QueryBuilder.quote(table));
            // Both partition and clustering keys are set, so a single counter cell is addressed.
            // Only the partition key value is validated.
            update.where(QueryBuilder.eq(QueryBuilder.quote(partitionkeyname), validated(partitionkeyvalue))).and(QueryBuilder.eq(QueryBuilder.quote(clusteringkeyname), clusteringkeyvalue));
            // The delta must be a BindMarker or a non-null Long. A null delta fails on the
            // unboxing cast.
            if (delta instanceof BindMarker) {
                update.with(QueryBuilder.incr(QueryBuilder.quote(valuecolname), ((BindMarker)delta)));
            } else {
                update.with(QueryBuilder.incr(QueryBuilder.quote(valuecolname), ((Long) delta).longValue()));
            }
            return update;
        }
    }

    public final static class DeleteStatement extends Statement {

        public DeleteStatement(DatastaxSession dsession, String table, String partitionkeyname) {
            super(QueryExecutor.Operation.DEL, dsession, table, partitionkeyname);
        }

        public Delete byPartitionKey(Object timestamp, Object partitionkeyvalue) throws Exception {
            Delete delete = QueryBuilder.delete().from(QueryBuilder.quote(table));
            delete.where(QueryBuilder.eq(QueryBuilder.quote(partitionkeyname), validated(partitionkeyvalue)));

            // The timestamp must be a BindMarker or a Long. Null leaves it to the server.
            if (timestamp != null) {
                if(timestamp instanceof BindMarker) {
                    delete.using(QueryBuilder.timestamp((BindMarker) timestamp));
                } else {
                    delete.using(QueryBuilder.timestamp(((Long) timestamp).longValue()));
                }
            }
            return delete;
        }

        public Delete byFirstClusteringKey(Object timestamp, Object partitionkeyvalue, String clusteringkeyname, Object... clusteringkeyvalues) throws Exception {
            // The partition key is validated before the varargs check, so an invalid key throws
            // even when null is then returned.
            Delete delete = byPartitionKey(timestamp, partitionkeyvalue);
            // Null varargs returns null rather than a partition-wide delete, so callers must check
            // the result.
            if (clusteringkeyvalues == null)
                return null;
            // One value becomes "=", and any other count, including an empty array, becomes IN.
            if (clusteringkeyvalues.length == 1) {
                delete.where(QueryBuilder.eq(QueryBuilder.quote(clusteringkeyname), clusteringkeyvalues[0]));
            } else {
                delete.where(QueryBuilder.in(QueryBuilder.quote(clusteringkeyname), clusteringkeyvalues));
            }
            return delete;
        }
    }
}
