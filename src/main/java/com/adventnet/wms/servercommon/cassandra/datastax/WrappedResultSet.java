/*
 * Wraps a Cassandra driver result set so that the number of rows each fetched page brings in is
 * reported to CassandraStats. Each report is tagged with the queried host, cluster, keyspace and
 * the first column's table. All reads go straight to the wrapped set, and only the constructor,
 * fetchMoreResults and the iterator add counting. The constructor counts the first page,
 * fetchMoreResults counts rows an explicit fetch adds, and the iterator counts each later page it
 * pulls in on its own.
 */
package com.adventnet.wms.servercommon.cassandra.datastax;

import com.adventnet.wms.servercommon.cassandra.CassandraStats;
import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.ExecutionInfo;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Iterator;
import java.util.List;

class WrappedResultSet implements ResultSet {

    private final ResultSet rs;
    private final DatastaxSession dsession;

    /**
     * These tags go into every stats call and stay "unknown" when any lookup that sets them
     * throws.
     */
    private String ip = "unknown";
    private String cluster = "unknown";
    private String keyspace = "unknown";
    private String cfname = "unknown";

    public WrappedResultSet(DatastaxSession dsession, ResultSet rs) {
        this.rs = rs;
        this.dsession = dsession;
        // Nothing is counted when the first page is empty; cluster and keyspace come from the
        // default session, not from dsession.
        if (dsession.isInstrumentationEnabled() && rs.getAvailableWithoutFetching() != 0) {
            try {
                ip = rs.getExecutionInfo().getQueriedHost().getAddress().getHostAddress();
                cluster = DatastaxManager.getDefaultSession().getCluster().getClusterName();
                keyspace = DatastaxManager.getDefaultSession().getKeyspace();
                cfname = rs.getColumnDefinitions().getTable(0);
            } catch (Exception e) {
            }

            CassandraStats.statRetrievedResultCount(cluster, keyspace, cfname, ip, rs.getAvailableWithoutFetching());
        }

    }

    public ColumnDefinitions getColumnDefinitions() {
        return rs.getColumnDefinitions();
    }

    public boolean isExhausted() {
        return rs.isExhausted();
    }

    public Row one() {
        return rs.one();
    }

    public List<Row> all() {
        return rs.all();
    }

    public Iterator<Row> iterator() {
        // Each call returns a new iterator with its own page-boundary tracking over the same
        // wrapped result set.
        return new WrappedIterator(rs);
    }

    public int getAvailableWithoutFetching() {
        return rs.getAvailableWithoutFetching();
    }

    public boolean isFullyFetched() {
        return rs.isFullyFetched();
    }

    public ListenableFuture<ResultSet> fetchMoreResults() {
        if (dsession.isInstrumentationEnabled()) {
            int alreadyavailable = rs.getAvailableWithoutFetching();
            ListenableFuture<ResultSet> listenablefuture = rs.fetchMoreResults();
            try {
                ip = rs.getExecutionInfo().getQueriedHost().getAddress().getHostAddress();
            } catch (Exception e) {
            }
            // Reports how many more rows are locally available just after the fetch call than
            // before it, reusing the constructor's tags.
            CassandraStats.statRetrievedResultCount(cluster, keyspace, cfname, ip, rs.getAvailableWithoutFetching() - alreadyavailable);
            return listenablefuture;
        } else {
            return rs.fetchMoreResults();
        }
    }

    public ExecutionInfo getExecutionInfo() {
        return rs.getExecutionInfo();
    }

    public List<ExecutionInfo> getAllExecutionInfo() {
        return rs.getAllExecutionInfo();
    }

    public boolean wasApplied() {
        return rs.wasApplied();
    }

    private static class WrappedIterator implements Iterator<Row> {

        /**
         * Set when the row just returned was the last of its page, so the following next call
         * reports the newly fetched page.
         */
        private boolean iterationStarted = false;
        private Iterator<Row> iterator;
        private ResultSet rs;
        /**
         * Stays 0 until hasNext is first called, then 1; it is the available-row count at which
         * next is returning a page's last row.
         */
        private int checkRemaining = 0;

        private String ip = "unknown";
        private String cluster = "unknown";
        private String keyspace = "unknown";
        private String cfname = "unknown";

        public WrappedIterator(ResultSet rs) {
            this.iterator = rs.iterator();
            this.rs = rs;

            try {
                cluster = DatastaxManager.getDefaultSession().getCluster().getClusterName();
                keyspace = DatastaxManager.getDefaultSession().getKeyspace();
                cfname = rs.getColumnDefinitions().getTable(0);
            } catch (Exception e) {
            }
        }

        public boolean hasNext() {
            if (checkRemaining == 0) {
                // With hasNext in use, the next page is fetched right after a page's last row is
                // taken, so the boundary shows as 1 row left.
                checkRemaining = 1;
            }
            return iterator.hasNext();
        }

        public Row next() {
            if (iterationStarted) {
                iterationStarted = false;
                try {
                    ip = rs.getExecutionInfo().getQueriedHost().getAddress().getHostAddress();
                } catch (Exception e) {
                }

                // Without hasNext, the previous next fetched the page and already took one row, so
                // a 100-row page shows 99 here and 1 is added back; with hasNext all 100 are still
                // available.
                if (checkRemaining == 0) {
                    CassandraStats.statRetrievedResultCount(cluster, keyspace, cfname, ip, rs.getAvailableWithoutFetching() + 1);
                } else {
                    CassandraStats.statRetrievedResultCount(cluster, keyspace, cfname, ip, rs.getAvailableWithoutFetching());
                }
            }
            if (rs.getAvailableWithoutFetching() == checkRemaining) {
                iterationStarted = true;
            }

            return iterator.next();
        }

        /**
         * {@inheritDoc}
         */
        public void remove() {
            iterator.remove();
        }
    }
}
