/*
 * Gathers string constants used as names for stats: top-level codes and keys, then one nested
 * class per area, each holding a DB name and an MSR class of names. Every field is a public static
 * final String set from a literal, so it is a compile-time constant that Java copies into each
 * class that reads it. After changing a value, recompile those readers or they keep the old text.
 * Nothing here computes or checks anything.
 */
package com.adventnet.wms.servercommon.constants;

public class InfluxConstants
{
     /**
      * These are base platform codes. The variants below reuse a base code and add a suffix, so
      * IOS_SDK is "IOS" plus "_SDK". The Windows code has no variants.
      */
     public static final String PNS_OS_IOS = "IOS";
     public static final String PNS_OS_ANDROID = "AND";
     public static final String PNS_OS_WINDOWS = "WIN";
     public static final String PNS_OS_ANDROID_SDK = "AND_SDK";
     public static final String PNS_OS_ANDROID_ZOHO = "AND_ZOHO";
     public static final String PNS_OS_IOS_SDK = "IOS_SDK";
     public static final String PNS_OS_IOS_ZOHO = "IOS_ZOHO";
    
     /**
      * These three keys share the l_ prefix, apart from the d_ delivery key below. Values are
      * lowercase, so matches against them must use the exact case.
      */
     public static final String PNS_LOAD_IN = "l_in";
     public static final String PNS_LOAD_PROCESSED = "l_processed";
     public static final String PNS_LOAD_DROPPED = "l_dropped";
    
     public static final String PNS_DELIVERY_SUCCESS = "d_success";
     
     /**
      * These five NRS_ keys are plain lowercase words with no qos_ prefix, unlike the names in the
      * nested classes.
      */
     public static final String NRS_BYTES_IN = "bytesin";
     public static final String NRS_BYTES_OUT = "bytesout";
     public static final String NRS_PACKETS_IN = "packetsin";
     public static final String NRS_PACKETS_OUT = "packetsout";
     public static final String NRS_PACKET_OUT_TIME = "packetouttime";
     
     /**
      * These keys sit at top level rather than inside WmsNRS, so they are read as
      * InfluxConstants.NRS_P2P, not through the nested class.
      */
     public static final String NRS_P2P = "p2p";
     public static final String NRS_P2N = "p2n";
     public static final String NRS_N2N = "n2n";
     
     /**
      * The modifiers are written in the order final static, which Java treats the same as static
      * final, so this is also a compile-time constant.
      */
     public final static String RP_DAYS31 = "days31";


    /**
     * Each nested class below has the same shape: a DB string and a static MSR class. Because both
     * are static nested classes, fields are read as InfluxConstants.WmsMsg.MSR.MSGTIME without
     * creating any object.
     */
    public static class WmsMsg
    {
        public static final String DB="qos_wmsmsg";

        public static  class MSR
        {
            public static final String MSGTIME="qos_wmsmsgtime";
            public static final String MSGTIMERANGE="qos_wmsmsgtimerange";
            public static final String MSGLOAD="qos_wmsmsgload";
            public static final String MSGDELIVERY="qos_wmsmsgdelivery";
            /**
             * Each GRP_ name is its own literal, not built from the matching base name, so
             * renaming a base value leaves its group name as it was. Here each group value wraps
             * its base value in a grp_ prefix and an _1m suffix.
             */
            public static final String GRP_MSGTIME_1M = "grp_qos_wmsmsgtime_1m";
            public static final String GRP_MSGTIMERANGE_1M = "grp_qos_wmsmsgtimerange_1m";
            public static final String GRP_MSGLOAD_1M = "grp_qos_wmsmsgload_1m";
            public static final String GRP_MSGDELIVERY_1M = "grp_qos_wmsmsgdelivery_1m";
        }
    }
    public static class WmsZCA
    {
        /**
         * Unlike WmsMsg, this class lists no GRP_ names.
         */
        public static final String DB = "qos_zca";

        public static class MSR
        {
            public static final String CONNECTIONS = "qos_zcaconnections";
            public static final String COMMANDS = "qos_zcacommands";
            public static final String MESSAGES = "qos_zcamessages";
        }
    }
    public static class WmsTasks
    {
        public static final String DB="qos_wmstask";

        public static  class MSR
        {
            /**
             * Base names here do not all map to their GRP_ entries by adding a prefix: RSTASKS is
             * "qos_rs_tasks", while GRP_RSTASKS_1M is "grp_qos_wmsrstasks_1m". Look each value up
             * instead of deriving it.
             */
            public static final String RSTASKS="qos_rs_tasks";
            public static final String PSTASKS="qos_wmspstasks";
            public static final String RSHTTPHITS="qos_wms_rs_httphits";
            public static final String PSHTTPHITS="qos_wms_ps_httphits";
            public static final String RSTASKQSIZE="qos_rs_tqbklg";
            public static final String RSDISPQSIZE="qos_rs_dqbklg";
            public static final String PSTASKQSIZE="qos_wms_ps_tq_size";
            public static final String PSDISPQSIZE="qos_wms_ps_dq_size";
            
            
            public static final String GRP_PSTASKS_1M = "grp_qos_wmspstasks_1m";
            public static final String GRP_RSTASKS_1M = "grp_qos_wmsrstasks_1m";
            /**
             * The _BY_PRD_AND_SERVERIP entries sit beside the plain 1m group names, so one base
             * name can have two GRP_ entries.
             */
            public static final String GRP_PSTASKS_1M_BY_PRD_AND_SERVERIP = "grp_qos_wmspstasks_1m_by_prd_and_severip";
            public static final String GRP_RSTASKS_1M_BY_PRD_AND_SERVERIP = "grp_qos_wmsrstasks_1m_by_prd_and_severip";
            public static final String GRP_RSHTTPHITS_1M = "grp_qos_wms_rs_httphits_1m";
            public static final String GRP_RSHTTPHITS_1M_BY_PRD_AND_SERVERIP = "grp_qos_wms_rs_httphits_1m_by_prd_and_severip";
            public static final String GRP_PSHTTPHITS_1M = "grp_qos_wms_ps_httphits_1m";
            public static final String GRP_RSTASKQSIZE_1M ="grp_qos_wms_rs_tq_size_1m";
            public static final String GRP_RSDISPQSIZE_1M ="grp_qos_wms_rs_dq_size_1m";
            public static final String GRP_PSTASKQSIZE_1M ="grp_qos_wms_ps_tq_size_1m";
            public static final String GRP_PSDISPQSIZE_1M ="grp_qos_wms_ps_dq_size_1m";
            
        }
    }

    public static class WmsConn
    {
        public static final String DB="qos_wmsconn";

        public static  class MSR
        {
            public static final String CONNTIME="qos_wmsconntime";
            public static final String CONNTIMERANGE="qos_wmsconntimerange";
            public static final String CONNTYPE="qos_wmsconntype";
            public static final String REGTYPE="qos_wmsregtype";
            public static final String GRP_CONNTIME_1M = "grp_qos_wmsconntime_1m";
            public static final String GRP_CONNTIMERANGE_1M = "grp_qos_wmsconntimerange_1m";
            public static final String GRP_CONNTYPE_1M = "grp_qos_wmsconntype_1m";
            public static final String GRP_REGTYPE_1M = "grp_qos_wmsregtype_1m";
            
            /**
             * These two names drop the qos_ prefix used by the rest of this class and end in _1d
             * and _4w.
             */
            public static final String MAXSESSION_TODAY="maxsessions_1d";
            public static final String MAXSESSION_THISMONTH="maxsessions_4w";

        }
    }

    public static class WmsPns
    {
        public static final String DB="qos_pns";

        public static  class MSR
        {
            /**
             * Unlike NTIME and the backlog names, NLOAD and NDELIVERY hold values with no pns
             * part.
             */
            public static final String NTIME="qos_pns_ntime";
            public static final String NTIMERANGE="qos_pns_ntimerange";
            public static final String NLOAD="qos_load";
            public static final String NDELIVERY="qos_delivery";
            public static final String PNS_DQBKLG="qos_pns_dqbklg";
            public static final String PNS_TQBKLG="qos_pns_tqbklg";
            
            /**
             * These group constants put a _1M_GROUP suffix on the field name instead of the GRP_
             * prefix used elsewhere, though their values still start with grp_.
             */
            public static final String NTIME_1M_GROUP="grp_qos_pns_ntime_1m";
            public static final String NTIMERANGE_1M_GROUP="grp_qos_pns_ntimerange_1m";
            public static final String NLOAD_1M_GROUP="grp_qos_load_1m";
            public static final String NDELIVERY_1M_GROUP="grp_qos_delivery_1m";
            public static final String PNS_DQBKLG_1M_GROUP="grp_qos_pns_dqbklg_1m";
            public static final String PNS_TQBKLG_1M_GROUP="grp_qos_pns_tqbklg_1m";

        }
    }

    public static class WmsAcs
    {
        public static final String DB="qos_acs";

        public static  class MSR
        {
            public static final String PROCESSTIME="qos_processtime";
            public static final String PENGINEPROCESSTIME="qos_pengine_processtime";
            public static final String PENGINEPROCESSTIMERANGE="qos_pengine_processrange";
            public static final String VIEWTIME="qos_viewtime";
            public static final String VIEWRANGE="qos_viewtimerange";
            public static final String CASSANDRATIME="qos_cassandratime";
            public static final String CASSANDRARANGE="qos_cassandratimerange";
            public static final String BACKLOGS="qos_backlogs";
            public static final String COLLABORATION="qos_collaboration";
            /**
             * This HTTPHITS is "qos_httphits", while WmsGridAndSystemInfo.MSR.HTTPHITS is
             * "httphits". The two fields share a simple name, so always qualify them with their
             * outer class.
             */
            public static final String HTTPHITS="qos_httphits";
            public static final String ACKHITS="qos_acktime";
            public static final String GRP_ACKHITS_1M = "grp_qos_acktime_1m";
            public static final String GRP_PROCESSTIME_1M = "grp_qos_processtime_1m";
            public static final String GRP_PENGINEPROCESSTIME_1M = "grp_qos_pengine_processtime_1m";
            public static final String GRP_PENGINEPROCESSTIMERANGE_1M = "grp_qos_pengine_processrange_1m";
            public static final String GRP_VIEWTIME_1M = "grp_qos_viewtime_1m";
            public static final String GRP_VIEWRANGE_1M = "grp_qos_viewtimerange_1m";
            public static final String GRP_CASSANDRATIME_1M = "grp_qos_cassandratime_1m";
            public static final String GRP_CASSANDRARANGE_1M = "grp_qos_cassandratimerange_1m";
            public static final String GRP_BACKLOGS_1M = "grp_qos_backlogs_1m";
            public static final String GRP_COLLABORATION_1M = "grp_qos_collaboration_1m";
            public static final String GRP_HTTPHITS_1M = "grp_qos_httphits_1m";

        }
    }

    public static class WmsNRS {
        /**
         * The NCX_ names have no GRP_ entries, while each of the four qos_nrs names has one below.
         */
        public static final String DB = "qos_nrs";

        public static class MSR {
            public static final String CONNTIME = "qos_nrsconntime";
            public static final String CONNTIMERANGE = "qos_nrsconntimerange";
            public static final String ACTIVECALLS = "qos_nrsactivecalls";
            public static final String DATATRANSFERED = "qos_nrsdatatransfered";
            public static final String NCX_STATUS = "ncx_status";
            public static final String NCX_SESSIONDATA = "ncx_sessiondata";
            
            public static final String GRP_CONNTIME_1M="grp_qos_nrsconntime_1m";
            public static final String GRP_CONNTIMERANGE_1M="grp_qos_nrsconntimerange_1m";
            public static final String GRP_ACTIVECALLS_1M="grp_qos_nrsactivecalls_1m";
            public static final String GRP_DATATRANSFERED_1M="grp_qos_nrsdatatransfered_1m";

        }
    }

    public static class WmsGridAndSystemInfo {
        public static final String DB = "qos_gridandsysteminfo";

        public static class MSR {
            /**
             * None of these values carry the qos_ prefix that this class's DB string has.
             */
            public static final String BANDWIDTH = "bandwidth";
            public static final String MEMINFO = "meminfo";
            public static final String GC = "gc";
            public static final String HTTPHITS = "httphits";
            public static final String SESSIONS = "wmssessions";
            public static final String WDBSTATS = "wdbstats";
            public static final String WDBHITS = "wdbhits";
        }
    }

    public static class WmsMPMS
    {
        public static final String DB = "qos_mpms";

        public static class MSR
        {
            /**
             * This CONNECTIONS is "qos_connections", not WmsZCA.MSR.CONNECTIONS
             * ("qos_zcaconnections"). Because the simple names are equal, importing the wrong MSR
             * class still compiles and gives the other value.
             */
            public static final String CONNECTIONS = "qos_connections";
            public static final String MESSAGES = "qos_messages";
            public static final String DATABASE = "qos_database";
            public static final String FB_STATS = "qos_facebook_stats";
            public static final String TG_STATS = "qos_telegram_stats";
            public static final String BC_STATS = "qos_applebc_stats";


        }
    }
	
}
