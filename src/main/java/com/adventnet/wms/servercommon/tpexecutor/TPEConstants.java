/*
 * Type codes that select which tpe_rate counter gets incremented, plus one message string.
 */
package com.adventnet.wms.servercommon.tpexecutor;

public class TPEConstants {
    public static final int TPE_IN = 1;
    public static final int TPE_OUT = 2;
    public static final int TPE_FAILED = 3;
    
    public static final String TPE_NEGLECTED_REJ_EXP = "Neglected Rejected Exeception";
    
}
