/*
 * Numeric log levels whose first three equal the int values of java.util.logging INFO, WARNING and
 * SEVERE, each mapped to a six-digit hex code.
 */
package com.adventnet.wms.servercommon.logging;

public class WmsLogLevel 
{
    public static final int INFO = 800;
    public static final int WARNING = 900;
    public static final int SEVERE = 1000;
    public static final int OPERATION = 1100;

    public static String getColorCode(int level)
    {
        switch(level)
        {
            case 800: return "666666";
            case 900: return "FF9900";
            case 1000: return "FF0000";
            case 1100: return "00FF00";
        }

        // Any other level value gets this default code.
        return "000000";
    }
}
