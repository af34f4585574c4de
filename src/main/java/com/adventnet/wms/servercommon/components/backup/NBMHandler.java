/*
 * Abstract hook for subclasses that accept a map of string keys to string lists and return a
 * boolean.
 */
package com.adventnet.wms.servercommon.components.backup;

import java.util.List;
import java.util.Map;

public abstract class NBMHandler {

    public abstract boolean updateNBM(Map<String, List<String>> nbmMap);
}
