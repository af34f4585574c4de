/*
 * Wraps one parsed statement of a query result (a Hashtable with "statement_id" and "series") and
 * answers lookups on its rows. The constructor files each series' "values" rows into resulttable,
 * under "default" for a plain query or under a key built from the series' tag values for a grouped
 * one. Every accessor then reads rows from that table, taking a column's position from fnames;
 * plain-query accessors throw on grouped results and tag accessors throw on plain ones. Blank or
 * "null" cells are skipped, zeroed or turned into NaN, depending on the method.
 */
package com.adventnet.wms.servercommon.stats.influx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StatementResult {

    private int statementid;
    /**
     * Column names from the first series; a column's index here is its position in every row.
     */
    private List<String> fnames;
    /**
     * True when the first series carries "tags"; fixed at construction and checked by every
     * accessor to pick which result shape it accepts.
     */
    private boolean isgby_by_tagquery;
    private ArrayList<Hashtable> series;
    /**
     * Maps "default" or a "$"-joined tag key to that series' list of rows, each row being a list
     * of cells in fnames order.
     */
    private final Hashtable<Object, ArrayList> resulttable;

    /**
     * Needs a non-empty "series" list, since both the columns and the grouping mode are read from
     * its first element.
     */
    public StatementResult(final Hashtable result) {
        resulttable = new Hashtable<>();
        statementid = (int) result.get("statement_id");
        series = (ArrayList) result.get("series");
        fnames = (List<String>) series.get(0).get("columns");
        isgby_by_tagquery = series.get(0).containsKey("tags");
        // A plain query keeps only the first series' rows; if it has no "values", no "default"
        // entry is made and field accessors later fail on the missing list.
        if (!isgby_by_tagquery) {
            final Hashtable seriesElement = series.get(0);
            final ArrayList value = (ArrayList) seriesElement.get("values");
            if (value != null) {
                resulttable.put("default", value);
            }
        } else {
            for (Hashtable seriesElement : series) {
                final Hashtable<String, String> tags = (Hashtable) seriesElement.get("tags");
                final Iterator<String> itr = tags.values().iterator();
                // Joins the tag values in the Hashtable's own iteration order, so tags a and b
                // give "a$b" or "b$a" as that order falls; callers must build lookup keys the same
                // way.
                final StringBuilder value = new StringBuilder(itr.next());
                while (itr.hasNext()) {
                    value.append("$").append(itr.next());
                }
                // Series whose tag values join to the same key overwrite one another, leaving only
                // the last.
                resulttable.put(value.toString(), (ArrayList) seriesElement.get("values"));
            }
        }
    }

    /**
     * Reads the cell from the first row only; a blank or "null" cell comes back as the Integer 0,
     * not as a Double.
     */
    public Object getFieldValue(String fname) throws Exception {
        if (isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible with group_by query");
        }
        final List<Object> values = (List<Object>) resulttable.get("default").get(0);
        // An unknown name gives -1 here, and get(-1) then throws IndexOutOfBoundsException to the
        // caller.
        int findex = fnames.indexOf(fname);
        Object fvalue = values.get(findex);
        if (isNull(fvalue)) {
            return 0;
        }
        return fvalue;
    }

    /**
     * Builds [time-cell, value] pairs from column 0 and the named column, dropping null cells; any
     * failure, such as an unknown field, yields null instead of an exception.
     */
    public List getFieldSeries(String fname) throws Exception {
        if (isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible with group_by query");
        }
        try {
            final List resultlist = new ArrayList();
            final List<List<Object>> values = resulttable.get("default");
            int findex = fnames.indexOf(fname);
            for (int i = 0; i < values.size(); i++) {
                List valueList = values.get(i);
                Object fvalue = valueList.get(findex);
                if (!isNull(fvalue)) {
                    // Column 0 is taken as the row's timestamp, so pairs stay aligned with their
                    // rows even when null cells are skipped.
                    resultlist.add(Arrays.asList(valueList.get(0), fvalue));
                }
            }
            return resultlist;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Like getFieldSeries but returns the bare values, so positions no longer line up with row
     * times once nulls are dropped.
     */
    public List<Object> getFieldSeriesWithoutTime(String fname) throws Exception {
        if (isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible with group_by query");
        }
        try {
            final List<Object> resultlist = new ArrayList();
            final List<List<Object>> values = resulttable.get("default");
            int findex = fnames.indexOf(fname);
            for (int i = 0; i < values.size(); i++) {
                List<Object> valueList = values.get(i);
                Object fvalue = valueList.get(findex);
                if (!isNull(fvalue)) {
                    resultlist.add(fvalue);
                }
            }
            return resultlist;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sums the named column over all rows by parsing each cell's text; for cells 1, null, 2.5 the
     * result is 3.5, and an all-null column gives 0.0.
     */
    public Double getFieldSeriesSum(String fname) throws Exception {
        if (isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible with group_by query");
        }
        Double sum = 0d;
        final List<List> values = resulttable.get("default");
        int findex = fnames.indexOf(fname);
        for (int i = 0; i < values.size(); i++) {
            List valueList = values.get(i);
            Object fvalue = valueList.get(findex);
            if (!isNull(fvalue)) {
                sum += Double.valueOf("" + fvalue);
            }
        }
        return sum;
    }

    /**
     * Produces [key, value] pairs sorted by value, highest first, from two columns of the plain
     * result.
     */
    public ArrayList getFieldsAsKeyValuePair(String fnamekey, String fnamevalue) throws Exception {
        if (isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible with group_by query");
        }
        final List<List> values = resulttable.get("default");
        int fkeyindex = fnames.indexOf(fnamekey);
        int fvalueindex = fnames.indexOf(fnamevalue);
        ArrayList result = new ArrayList();
        Map<Object, Double> tempmap = new HashMap<>();
        for (int i = 0; i < values.size(); i++) {
            List valueList = values.get(i);
            Object fkey = valueList.get(fkeyindex);
            Object rawvalue = valueList.get(fvalueindex);
            if (!isNull(rawvalue)) {
                Double fvalue = Double.parseDouble("" + rawvalue);
                // A key seen in several rows keeps only the value of the last such row.
                tempmap.put(fkey, fvalue);
            }
        }
        List<Map.Entry<Object, Double>> list = sortMap(tempmap);
        for (int i = 0; i < list.size(); i++) {
            try {
                Map.Entry entry = list.get(i);
                if (entry != null) {
                    ArrayList newlist = new ArrayList();
                    newlist.add(entry.getKey());
                    newlist.add(entry.getValue());
                    result.add(newlist);
                }
            } catch (Exception e) {
                // Reached only if reading an entry fails; returns the pairs built so far.
                return result;
            }
        }
        return result;
    }

    /**
     * Pairs column 0 with column 1 of the series filed under tname, skipping null values; an
     * unknown tag key makes values null, and the catch turns that into a null return.
     */
    public List getTagSeries(String tname) throws Exception {
        if (!isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible WITHOUT group_by query");
        }
        try {
            final List resultlist = new ArrayList();
            final List<List> values = resulttable.get(tname);
            for (int i = 0; i < values.size(); i++) {
                List valueList = values.get(i);
                Object fvalue = valueList.get(1);
                if (!isNull(fvalue)) {
                    resultlist.add(Arrays.asList(valueList.get(0), fvalue));
                }
            }
            return resultlist;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same pairing as above for a named column, but without the catch, so an unknown tag key or
     * field throws.
     */
    public List getTagSeries(String tname, String fname) throws Exception {
        if (!isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible WITHOUT group_by query");
        }
        final List<List> values = resulttable.get(tname);
        int findex = fnames.indexOf(fname);
        List resultlist = new ArrayList();
        for (int i = 0; i < values.size(); i++) {
            List valueList = values.get(i);
            Object fvalue = valueList.get(findex);
            if (!isNull(fvalue)) {
                resultlist.add(Arrays.asList(valueList.get(0), fvalue));
            }
        }
        return resultlist;
    }

    /**
     * Integer.MAX_VALUE as count means every key that has a value is returned.
     */
    public ArrayList getTopTagKeys(String fname) throws Exception {
        return getTopTagKeys(fname, Integer.MAX_VALUE);
    }

    /**
     * Ranks tag keys by the named column in each series' first row, highest first, and keeps up to
     * count of them.
     */
    public ArrayList getTopTagKeys(String fname, int count) throws Exception {
        if (!isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible WITHOUT group_by query");
        }
        int findex = fnames.indexOf(fname);
        ArrayList sortedlist = new ArrayList();
        Map<Object, Double> sortedmap = new HashMap<>();
        final Enumeration<Object> tnames = resulttable.keys();
        while (tnames.hasMoreElements()) {
            Object tname = tnames.nextElement();
            Object objVal = ((List) resulttable.get(tname).get(0)).get(findex);
            // Series whose first-row cell is null are left out of the ranking entirely.
            if (!isNull(objVal)) {
                Double value = Double.parseDouble("" + objVal);
                sortedmap.put(tname, value);
            }
        }
        List<Map.Entry<Object, Double>> list = sortMap(sortedmap);
        // Loops up to count; when fewer entries exist, list.get throws IndexOutOfBoundsException
        // and the catch returns what has been gathered, which is how a large count ends early.
        for (int i = 0; i < count; i++) {
            try {
                Map.Entry entry = list.get(i);
                if (entry != null) {
                    sortedlist.add(entry.getKey());
                }
            } catch (Exception e) {
                return sortedlist;
            }
        }
        return sortedlist;
    }

    public LinkedHashMap getTopTagKeysWithSize(String fname) throws Exception {
        return getTopTagKeysWithSize(fname, Integer.MAX_VALUE);
    }

    /**
     * Same ranking as getTopTagKeys, but returns key-to-value in a LinkedHashMap whose insertion
     * order keeps the descending sort.
     */
    public LinkedHashMap getTopTagKeysWithSize(String fname, int count) throws Exception {
        if (!isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible WITHOUT group_by query");
        }
        int findex = fnames.indexOf(fname);
        LinkedHashMap sortedmap = new LinkedHashMap();
        final Enumeration<Object> tnames = resulttable.keys();
        while (tnames.hasMoreElements()) {
            Object tname = tnames.nextElement();
            Object objVal = ((List) resulttable.get(tname).get(0)).get(findex);
            if (!isNull(objVal)) {
                Double value = Double.parseDouble("" + objVal);
                sortedmap.put(tname, value);
            }
        }
        List<Map.Entry<Object, Double>> list = sortMap(sortedmap);
        // The map is rebuilt because the first one, filled in Hashtable key order, is only the
        // input to sorting.
        sortedmap = new LinkedHashMap();
        for (int i = 0; i < count; i++) {
            try {
                Map.Entry entry = list.get(i);
                if (entry != null) {
                    sortedmap.put(entry.getKey(), entry.getValue());
                }
            } catch (Exception e) {
                return sortedmap;
            }
        }
        return sortedmap;
    }

    /**
     * Sorts entries by value in descending order; Collections.sort is stable, so equal values keep
     * the map's iteration order.
     */
    private static ArrayList sortMap(Map<Object, Double> map) {
        ArrayList<Map.Entry<Object, Double>> list = new ArrayList<>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<Object, Double>>() {
            @Override
            public int compare(Map.Entry<Object, Double> first, Map.Entry<Object, Double> second) {
                return second.getValue().compareTo(first.getValue());
            }
        });
        return list;
    }

    public ArrayList<String> getTagKeys() throws Exception {
        if (!isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible WITHOUT group_by query");
        }
        // Keys come in Hashtable order, not sorted and not in series order.
        return new ArrayList(resulttable.keySet());
    }

    /**
     * Collects column 0 of every row of the first series only; with no "values" the list is empty.
     */
    public ArrayList<String> getDatabases() {
        ArrayList databases = new ArrayList();
        if (series.get(0).get("values") != null) {
            final ArrayList list = (ArrayList) series.get(0).get("values");
            for (int k = 0; k < list.size(); k++) {
                databases.add(((ArrayList) list.get(k)).get(0));
            }
        }
        return databases;
    }

    /**
     * Unlike getDatabases, walks every series and collects column 1 of each row.
     */
    public ArrayList<String> getCQueries() {
        ArrayList cqs = new ArrayList();
        for (int i = 0; i < series.size(); i++) {
            Hashtable databasetable = series.get(i);
            if (databasetable.get("values") != null) {
                final ArrayList list = (ArrayList) databasetable.get("values");
                for (int k = 0; k < list.size(); k++) {
                    cqs.add(((ArrayList) list.get(k)).get(1));
                }
            }
        }
        return cqs;
    }

    public int getStatementId() {
        return statementid;
    }

    /**
     * Treats null, the text "null" and any blank or whitespace-only value as missing, since "" +
     * null yields "null".
     */
    private boolean isNull(final Object o) {
        final String s = "" + o;
        return s.equals("null") || s.trim().isEmpty();
    }

    /**
     * The try/catch cannot fire here; the method returns null only when no "default" entry was
     * filed.
     */
    public ArrayList getDefaultResultValues() {
        try {
            return resulttable.get("default");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the live table, so changes by callers affect every later lookup.
     */
    public Hashtable<Object, ArrayList> getResultMap() {
        try {
            return resulttable;
        } catch (Exception e) {
            return null;
        }
    }

    public List<String> getFieldnames() {
        try {
            return fnames;
        } catch (Exception e) {
            return null;
        }
    }

    public ArrayList<Hashtable> getSeries() {
        try {
            return series;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns two parallel lists, times then values, skipping rows whose field is null in both so
     * that index i of one matches index i of the other.
     */
    public ArrayList getTimeAndFValueAsList(String fname) throws Exception {
        if (isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible with group_by query");
        }
        // Unlike the other series methods, the time column is looked up by the name "time" rather
        // than assumed to be column 0.
        int timeIndex = fnames.indexOf("time");
        int fnameIndex = fnames.indexOf(fname);
        ArrayList result =  new ArrayList();
        ArrayList timeValuesList = new ArrayList();
        ArrayList<Double> fieldValuesList = new ArrayList();
        final List<List> values = resulttable.get("default");
        for (List list : values) {
            Object fvalue = list.get(fnameIndex);
            if (isNull(fvalue)) {
                continue;
            }
            timeValuesList.add(list.get(timeIndex));
            fieldValuesList.add(Double.valueOf(fvalue.toString()));
        }
        result.add(timeValuesList);
        result.add(fieldValuesList);
        return result;
    }

    /**
     * Each time cell is parsed from its text as a long; one array slot per row, in row order.
     */
    public long[] getTimeValuesAsLongArray() throws Exception {
        if (isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible with group_by query");
        }
        int timeIndex = fnames.indexOf("time");
        int pos = 0;
        final List<List> values = resulttable.get("default");
        long[] longArray = new long[values.size()];
        for (List list : values) {
            longArray[pos++] = Long.valueOf(list.get(timeIndex).toString());
        }
        return longArray;
    }

    /**
     * Null cells become NaN rather than being skipped, so the array keeps one slot per row and
     * lines up with getTimeValuesAsLongArray.
     */
    public double[] getFValueAsDoubleArray(String fname) throws Exception {
        if (isgby_by_tagquery) {
            throw new Exception("StatsException: Incompatible with group_by query");
        }
        int fnameIndex = fnames.indexOf(fname);
        int pos = 0;
        final List<List> values = resulttable.get("default");
        double[] doubleArray = new double[values.size()];
        for (List list : values) {
            Object fvalue = list.get(fnameIndex);
            doubleArray[pos++] = isNull(fvalue) ? Double.NaN : Double.valueOf(fvalue.toString());
        }
        return doubleArray;
    }

    public boolean isGroupByQuery() {
        return isgby_by_tagquery;
    }
}
