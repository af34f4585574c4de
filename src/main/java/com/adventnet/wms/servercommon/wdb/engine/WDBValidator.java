/*
 * Declares a string key getter and a boolean validity check for a given key.
 */
package com.adventnet.wms.servercommon.wdb.engine;

public interface WDBValidator
{
    String getKey();
    boolean isValid(String key);
}
