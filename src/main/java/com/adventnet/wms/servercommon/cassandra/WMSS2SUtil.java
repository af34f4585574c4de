/*
 * Stores server-to-server domains and accounts as columns under two fixed row keys of one column
 * family, always with the RSERVER server type. Each public method picks a row key and calls a
 * private helper, which adds the fixed table name and server type before calling WMSUniqueKeyCF.
 * Domains can be read singly or in pages, written and deleted; accounts can only be read in pages
 * and written.
 */
package com.adventnet.wms.servercommon.cassandra;

import com.adventnet.wms.servercommon.WMSServerTypes;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;

import java.util.ArrayList;
import java.util.Hashtable;

public class WMSS2SUtil
{

    /**
     * The helpers read these statics on every call, so the table, server type and row keys apply
     * to all the public methods.
     */
    protected static String CFNAME = "S2S_AccountsInfo";
    protected static String sertype = WMSServerTypes.RSERVER.toString();
    protected static String S2SDOMAINS_ROWKEY = "S2SDomains";
    protected static String S2SACCOUNTS_ROWKEY = "S2SAccounts";

    /**
     * Returns a page of columns from one row, passing start_cname and limit through unchanged.
     */
    private static ArrayList get(DatastaxSession session, String key, String start_cname, int limit) throws Exception
    {
        return WMSUniqueKeyCF.get(session, CFNAME, key, sertype, start_cname, limit);
    }

    /**
     * The cast throws ClassCastException if the stored value is not a Hashtable.
     */
    private static Hashtable get(DatastaxSession session, String key, String cname) throws Exception
    {
        return (Hashtable) WMSUniqueKeyCF.get(session, CFNAME,sertype ,key, cname);
    }

    private static void put(DatastaxSession session, String key, String cname, Hashtable data) throws Exception
    {
        WMSUniqueKeyCF.put(session, CFNAME, sertype, key, cname, data);
    }

    /**
     * Passes the list of column names to remove from the given row.
     */
    private static void deleteColumn(DatastaxSession session, String key, ArrayList dellist) throws Exception
    {
        WMSUniqueKeyCF.deleteColumn(session, CFNAME, key, sertype, dellist);
    }

    public static ArrayList getS2SDomains(DatastaxSession session, String start_cname, int limit) throws Exception
    {
        return get(session, S2SDOMAINS_ROWKEY, start_cname, limit);
    }

    public static Hashtable getS2SDomain(DatastaxSession session, String cname) throws Exception
    {
        return get(session, S2SDOMAINS_ROWKEY, cname);
    }

    public static ArrayList getS2SAccounts(DatastaxSession session, String start_cname, int limit) throws Exception
    {
        return get(session, S2SACCOUNTS_ROWKEY, start_cname, limit);
    }

    public static void putS2SDomains(DatastaxSession session, String cname, Hashtable data) throws Exception
    {
        put(session, S2SDOMAINS_ROWKEY, cname, data);
    }

    public static void putS2SAccounts(DatastaxSession session, String cname, Hashtable data) throws Exception
    {
        put(session, S2SACCOUNTS_ROWKEY, cname, data);
    }

    /**
     * No matching delete is offered for the accounts row.
     */
    public static void deleteS2SDomains(DatastaxSession session, ArrayList colnames) throws Exception
    {
        deleteColumn(session, S2SDOMAINS_ROWKEY, colnames);
    }
}
